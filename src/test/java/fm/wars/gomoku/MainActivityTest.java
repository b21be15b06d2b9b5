/*
 * Checks that each main-menu button starts its screen. buttons and screens are parallel lists, and
 * each click's intent must name the class at the same index. That screen is then built from the
 * intent to show it sets up. The test logs in and waits for gameCounts before clicking.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import fm.wars.goquest.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTest {
    @Test
    public void opensEveryScreenFromItsButtons() {
        login("Alice");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicks wait until the counts fetched after MainActivity starts have arrived.
        waitFor(() -> SessionManager.getInstance().gameCounts != null);
        int[] buttons = {R.id.button_play, R.id.button_games, R.id.button_tourn, R.id.button_ranking,
                R.id.button_setup, R.id.button_study, R.id.button_login};
        List<Class<? extends Activity>> screens = Arrays.asList(TimeSelectActivity.class, GamesListActivity.class, CurrentTournActivity.class,
                TotalRankingActivity.class, SetupActivity.class, StudyMenuActivity.class, LoginActivity.class);
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            // Each intent is removed as it is read, so every iteration sees only its own click's
            // intent.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(screens.get(i).getName(), intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens.get(i), intent).setup().get();
            assertNotNull(screen.getWindow().getDecorView());
        }
    }
}
