/*
 * Base for tests that drive GameActivity. open builds and sets up the activity from an intent and
 * keeps its controller, so that stopGame can pause and stop it after each test. text returns a
 * view's text, or null when the view is absent. session is the shared GameSession instance.
 */
package fm.wars.gomoku;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A GameActivity opened from an intent, stopped after each test. */
public abstract class GameScreenTest extends AppTest {
    protected ActivityController<GameActivity> controller;
    protected GameActivity game;
    protected final GameSession session = GameSession.getInstance();

    @After
    public void stopGame() {
        controller.pause().stop();
    }

    protected void open(Intent intent) {
        controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        game = controller.get();
    }

    protected String text(int id) {
        View v = game.findViewById(id);
        return v == null ? null : ((TextView) v).getText().toString();
    }
}
