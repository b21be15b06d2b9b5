package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fm.wars.goquest.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GameActivityTest extends GameScreenTest {
    /** Opens a game against the bot as TimeSelectActivity does and closes the start dialog. */
    private void openBotGame() {
        login("Alice");
        open(new Intent(app, GameActivity.class).putExtra("gtype", "go9"));
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
    }

    /** Taps intersection x, y; false when the board did not take the touch (locked or unmeasured). */
    private boolean tap(int x, int y) {
        BoardView board = game.findViewById(R.id.board);
        float px = board.getWidth() / 9f * (x + 0.5f), py = board.getHeight() / 9f * (y + 0.5f);
        int views = board.getChildCount();
        board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, px, py, 0));
        boolean taken = board.getChildCount() > views;
        board.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, px, py, 0));
        return taken;
    }

    private void tapWhenReady(int x, int y) {
        boolean[] taken = {false};
        waitFor(() -> taken[0] || (taken[0] = tap(x, y)));
    }

    /** -1 when no pass label shows; else 1 when it stands below the board's middle (White's), 0 above (Black's). */
    private int passLabelsBelowMiddle() {
        BoardView board = game.findViewById(R.id.board);
        for (int i = 0; i < board.getChildCount(); i++) {
            View v = board.getChildAt(i);
            if (v instanceof TextView && game.getString(R.string.pass).equals(((TextView) v).getText().toString())) {
                return ((ViewGroup.MarginLayoutParams) v.getLayoutParams()).topMargin > board.getHeight() / 2 ? 1 : 0;
            }
        }
        return -1;
    }

    /** J5: taps reach the server, the bot passes, an occupied point and an own eye are refused, a pass ends it with the score. */
    @Test
    public void playsAgainstTheBotUntilTheResult() {
        openBotGame();
        tapWhenReady(1, 0);
        waitFor(() -> session.moveCount() == 2);
        assertEquals("Bba", session.moveAt(1).notation);
        assertEquals("Wpass", session.moveAt(2).notation);
        assertEquals("White's pass label, below the middle", 1, passLabelsBelowMiddle());
        tap(1, 0);
        assertEquals(game.getString(R.string.occupied), ShadowToast.getTextOfLatestToast());
        tap(0, 1);
        waitFor(() -> session.moveCount() == 4);
        tap(0, 0);
        assertEquals(game.getString(R.string.nonsense), ShadowToast.getTextOfLatestToast());
        game.findViewById(R.id.pass_button).performClick();
        waitFor(() -> text(R.id.result_str) != null);
        assertEquals(5, session.moveCount());
        assertEquals(game.getString(R.string.you_lose_by, 4.5f), text(R.id.result_str));
    }

    /** J5 with double tap set: the first tap only previews, the second on the same point plays. */
    @Test
    public void doubleTapConfirmsAMove() {
        SessionManager.getInstance().setDoubleTap("go9", true);
        openBotGame();
        tapWhenReady(4, 4);
        int[] steps = {0};
        waitFor(() -> ++steps[0] > 20);
        assertEquals(0, session.moveCount());
        tap(4, 4);
        waitFor(() -> session.moveCount() == 2);
        assertEquals("Bee", session.moveAt(1).notation);
    }

    /** J6: a second user pages a live game, tap zones, reviews a move, then sees the resignation. */
    @Test
    public void watchesAndReviewsAGame() throws Exception {
        String alice = "&userId=alice&token=" + get("login?name=Alice").getString("token");
        String id = get("request?gtype=go9" + alice).getString("game");
        get("move?m=Bee&game=" + id + alice);
        get("move?m=Bdd&game=" + id + alice);
        login("Bob");
        open(new Intent(app, GameActivity.class).putExtra("id", id));
        waitFor(() -> "4. White pass".equals(text(R.id.move_notation)));
        game.findViewById(R.id.kif_first).performClick();
        assertEquals("0. --", text(R.id.move_notation));
        game.findViewById(R.id.kif_next).performClick();
        assertEquals("1. Black E5", text(R.id.move_notation));
        game.findViewById(R.id.kif_last).performClick();
        assertEquals("4. White pass", text(R.id.move_notation));
        tap(0, 4);
        assertEquals("3. Black D6", text(R.id.move_notation));
        game.findViewById(R.id.kif_prev).performClick();
        assertEquals("2. White pass", text(R.id.move_notation));
        game.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_kif));
        tap(2, 2);
        assertEquals("3. Black C7", text(R.id.move_notation));
        get("resign?ms=0&game=" + id + alice);
        waitFor(() -> text(R.id.result_str) != null);
        assertEquals(game.getString(R.string.white_wins_resign), text(R.id.result_str));
    }
}
