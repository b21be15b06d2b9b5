/*
 * Robolectric tests for the list of live games. The first test logs in as P0 and starts 30 games
 * through play, then pages the list and checks the pager buttons. It also opens a player and a
 * game from a row. The second test closes the board size, then stops the server to see the
 * maintenance, retry and failure messages. text reads a TextView, and message reads the latest
 * AlertDialog, returning null before any dialog is shown.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import fm.wars.goquest.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class GamesListActivityTest extends AppTest {

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf keeps a missing message comparable as the text "null" rather than
        // throwing.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void pagesLiveGamesAndOpensPlayersAndGames() throws Exception {
        login("P0");
        String[] games = new String[30];
        for (int i = 0; i < 30; i++)
            games[i] = play("P" + i);
        GamesListActivity list = Robolectric.buildActivity(GamesListActivity.class,
                new Intent(app, GamesListActivity.class).putExtra("gtype", "go9")).setup().get();
        ListAdapter rows = list.getListAdapter();
        // 30 games fill the first page with 25 rows, leaving 5 for page 2.
        waitFor(() -> rows.getCount() == 25);
        // 30 games with two players each make 60.
        assertEquals("60 players", text(list, R.id.num_playing));
        assertTrue(list.findViewById(R.id.next_button).isEnabled());
        list.onClickNextPage(null);
        // On page 2 the last-page button is disabled, since page 2 is already the last.
        waitFor(() -> rows.getCount() == 5);
        assertEquals("2", text(list, R.id.page));
        assertFalse(list.findViewById(R.id.last_button).isEnabled());
        list.onClickPrevPage(null);
        waitFor(() -> rows.getCount() == 25);
        list.onClickLastPage(null);
        // The last page is page 2 here, so the wait checks both the row count and the page label.
        waitFor(() -> rows.getCount() == 5 && text(list, R.id.page).equals("2"));
        list.onClickFirstPage(null);
        waitFor(() -> rows.getCount() == 25);
        assertEquals("1", text(list, R.id.page));
        // On page 1 the previous-page button is disabled.
        assertFalse(list.findViewById(R.id.prev_button).isEnabled());

        // getView builds the row fresh, so clicks on it reach the adapter's own listeners.
        View row = rows.getView(1, null, list.getListView());
        row.findViewById(R.id.sente_name).performClick();
        Intent user = shadowOf(list).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals("go9", user.getStringExtra("gtype"));
        // The player's id is the lowercased name, so the row at index 1 has P1 as sente.
        assertEquals("p1", user.getStringExtra("id"));
        row.findViewById(R.id.button_watch).performClick();
        Intent watch = shadowOf(list).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), watch.getComponent().getClassName());
        // The watch intent's id must equal the second piece of what play returned for P1, split at
        // '=' and '&'.
        assertEquals(games[1].split("[=&]")[1], watch.getStringExtra("id"));
        rows.getView(0, null, list.getListView()).findViewById(R.id.button_watch).performClick();
        // Row 0 is the game of the logged-in P0, so watching it shows the go-back notice instead
        // of opening it.
        assertEquals(app.getString(R.string.go_back_to_your_game), message());
    }

    /** A closed board size shows the maintenance note; a dead server is retried, then reported. */
    @Test
    public void reportsMaintenanceAndFetchFailure() throws Exception {
        get("admin?gtype=go9&open=0");
        GamesListActivity list = Robolectric.buildActivity(GamesListActivity.class).setup().get();
        waitFor(() -> app.getString(R.string.maintenance).equals(message()));
        // Once the server stops, the next fetch fails: first a retry toast appears, then the error
        // dialog.
        server.stop();
        list.onClickFirstPage(null);
        waitFor(() -> app.getString(R.string.fetch_retry).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> app.getString(R.string.fetch_error).equals(message()));
    }
}
