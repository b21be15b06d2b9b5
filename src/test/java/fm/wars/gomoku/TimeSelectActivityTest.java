/*
 * Drives the board-size screen under Robolectric through a closed 13x13 type, then a phrase game
 * on 9x9 and the advanced settings button.
 */
package fm.wars.gomoku;

import static fm.wars.gomoku.LoginActivityTest.lastMessage;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import fm.wars.goquest.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TimeSelectActivityTest extends AppTest {
    /** J3: a closed size shows its maintenance note and a dimmed button; a valid phrase starts a game. */
    @Test
    public void picksBoardSizeAndStartsGame() throws Exception {
        TimeSelectActivity screen = Robolectric.buildActivity(TimeSelectActivity.class).setup().get();
        get("admin?gtype=go13&open=0");
        SessionManager session = SessionManager.getInstance();
        session.load();
        // Only once the loaded counts show go13 at 0 do the maintenance note and dimmed button
        // below apply.
        waitFor(() -> session.gameCounts != null && session.gameCounts.get("go13") == 0);
        View closed = screen.findViewById(R.id.maintenance_13x13);
        assertEquals(View.VISIBLE, closed.getVisibility());
        // 0.25 is the dimmed alpha, and the zero delta demands that value exactly.
        assertEquals(0.25f, screen.button13x13.getAlpha(), 0);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.maintenance_9x9).getVisibility());
        assertEquals(1f, screen.button9x9.getAlpha(), 0);
        // Tapping the note itself repeats the maintenance message.
        closed.performClick();
        assertEquals(screen.getString(R.string.maintenance), lastMessage());

        screen.phraseCheckBox.performClick();
        // A two-character phrase with a symbol must be refused with the requirements message.
        screen.phraseInput.setText("a!");
        screen.button9x9.performClick();
        assertEquals(screen.getString(R.string.phrase_requirements), lastMessage());
        // The spaces around ab12 are trimmed before it reaches the intent and the saved
        // preference.
        screen.phraseInput.setText(" ab12 ");
        screen.button9x9.performClick();
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("go9", game.getStringExtra("gtype"));
        assertEquals("ab12", game.getStringExtra("phrase"));
        assertEquals("ab12", PreferenceManager.getDefaultSharedPreferences(app).getString("phrase", null));
        // The advanced button opens the friend match settings rather than a game.
        screen.findViewById(R.id.advanced_button).performClick();
        assertEquals(FriendMatchSetting.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
