/*
 * Checks the total ranking's paging and its link to a player page, then a player's profile screen
 * after a lost game, polling each activity until the expected rows or text arrive.
 */
package fm.wars.gomoku;

import static fm.wars.gomoku.GamesListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import fm.wars.goquest.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TotalRankingActivityTest extends AppTest {
    @Test
    public void pagesTheRankingAndOpensAPlayer() throws Exception {
        // Twenty-five users fill one page of 20 and a second of 5, so both ends of the paging are
        // reached.
        for (int i = 0; i < 25; i++)
            get("login?name=User" + i);
        TotalRankingActivity ranking = Robolectric.buildActivity(TotalRankingActivity.class).setup().get();
        ListAdapter rows = ranking.getListAdapter();
        waitFor(() -> rows.getCount() == 20);
        // On the first page only the next button may be enabled.
        assertFalse(ranking.findViewById(R.id.first_button).isEnabled());
        assertFalse(ranking.findViewById(R.id.prev_button).isEnabled());
        assertTrue(ranking.findViewById(R.id.next_button).isEnabled());
        ranking.onClickNext(null);
        waitFor(() -> rows.getCount() == 5);
        // The last page disables next, and its fifth row carries rank 25.
        assertFalse(ranking.findViewById(R.id.next_button).isEnabled());
        View row = rows.getView(4, null, ranking.getListView());
        assertEquals("25.", ((TextView) row.findViewById(R.id.rank)).getText().toString());
        row.performClick();
        // Tapping a row starts the user screen with the player's id, which is the login name in
        // lower case.
        Intent intent = shadowOf(ranking).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("user24", intent.getStringExtra("id"));
    }

    /** A player's profile after a lost game. */
    @Test
    public void showsAPlayersProfile() throws Exception {
        String game = play("Kim");
        get("set?key=profile&value=Hello&" + game);
        get("move?m=Bpass&ms=0&" + game);
        UserActivity user = Robolectric.buildActivity(UserActivity.class, new Intent(app, UserActivity.class)
                .putExtra("gtype", "go9").putExtra("id", "kim")).setup().get();
        waitFor(() -> text(user, R.id.user_name).equals("Kim"));
        // 1484 is the starting 1500 less a 16-point loss, and the record counts that one loss.
        assertEquals("1484", text(user, R.id.user_rating));
        assertEquals("1 kyu", text(user, R.id.user_dan));
        assertEquals("0 wins 1 losses", text(user, R.id.user_record));
        assertEquals("Hello", text(user, R.id.user_profile));
    }
}
