/*
 * Robolectric tests for how a game ends on GameActivity while the app is logged in as Alice. The
 * opponent is driven through raw server requests via get(...), with Bob's token appended. The
 * first test follows a game against a person: disconnect notice, resignation result with ratings
 * and ranks, report, tweet, kif send, then a new game. The second shows how an unknown token and a
 * closed board size surface as dialogs. dialogText reads the latest dialog and clickOk confirms
 * it, idling the main looper so the click's effects run before the next assertion.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import fm.wars.goquest.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

public class GameResultTest extends GameScreenTest {
    private void open() {
        // Each call builds a new GameActivity for a go9 request and replaces controller and game
        // in GameScreenTest.
        open(new Intent(app, GameActivity.class).putExtra("gtype", "go9"));
    }

    /**
     * Returns null while no dialog exists or it has no standard message view, so waitFor can poll
     * this before any dialog appears.
     */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView v = d == null ? null : d.findViewById(android.R.id.message);
        return v == null ? null : v.getText().toString();
    }

    private static void clickOk() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** J5 against a person: disconnect notice, result with ratings and dan, report, tweet, mail, play again vs the bot (no report). */
    @Test
    public void finishesAGameAgainstAPerson() throws Exception {
        String bob = "&userId=bob&token=" + get("login?name=Bob").getString("token");
        get("set?key=botLevel&value=-2&gtype=go9" + bob);
        get("request?gtype=go9" + bob);
        login("Alice");
        open();
        waitFor(() -> session.isJoined());
        // The first game's id addresses Bob's leave and resign requests, and at the end tells the
        // next game apart from this one.
        String id = session.info.id;
        get("leave?game=" + id + bob);
        String notice = game.getString(R.string.opponent_is_disconnected);
        waitFor(() -> notice.equals(dialogText()));
        get("resign?ms=0&game=" + id + bob);
        waitFor(() -> text(R.id.result_str) != null);
        assertEquals(game.getString(R.string.you_win_resign), text(R.id.result_str));
        // Both players start at 1500, as the tweet text shows. Bob, as sente, resigned and drops
        // 16 to 1484, while Alice gains 16 to reach 1516.
        assertEquals("1484(-16.0)", text(R.id.sente_rating));
        assertEquals("1516(+16.0)", text(R.id.gote_rating));
        // 1484 is shown as 1 kyu and 1516 as 1 dan.
        assertEquals(game.getString(R.string.kyu_format, 1), text(R.id.sente_dan));
        assertEquals(game.getString(R.string.dan_format, 1), text(R.id.gote_dan));
        assertEquals(View.VISIBLE, game.findViewById(R.id.report_button).getVisibility());

        game.onClickReport(null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        // The four extras are joined into one string, so a single assertion checks opponent id,
        // name, board type and game id.
        assertEquals("bob Bob go9 " + id, intent.getStringExtra("opponentId") + " "
                + intent.getStringExtra("opponentName") + " " + intent.getStringExtra("gtype") + " "
                + intent.getStringExtra("gameId"));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        ((EditText) report.findViewById(R.id.reason_input)).setText("rude");
        report.onClickSend(null);
        String sent = game.getString(R.string.report_sent);
        // The confirmation is read from the latest dialog shown by any activity, hence the poll.
        waitFor(() -> sent.equals(dialogText()));

        game.onClickTweetGame(null);
        intent = shadowOf(game).getNextStartedActivity();
        String tweet = intent.getStringExtra("tweet");
        assertTrue(tweet, tweet.startsWith("Bob (1500) vs Alice (1500)"));
        TwitterClientActivity twitter = Robolectric.buildActivity(TwitterClientActivity.class, intent).setup().get();
        twitter.onClickTweet(null);
        // The started intent wraps the share intent under EXTRA_INTENT, as a chooser does; the
        // inner one must carry the tweet text unchanged.
        Intent send = shadowOf(twitter).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(tweet, send.getStringExtra(Intent.EXTRA_TEXT));

        // Only checks that the menu item is handled, not what it sends.
        assertTrue(game.onOptionsItemSelected(new RoboMenuItem(R.id.action_send_kif)));

        game.onClickPlayNow(null);
        // Waits for a join to a game whose id differs from the finished one, so a stale joined
        // state cannot pass.
        waitFor(() -> session.isJoined() && !id.equals(session.info.id));
        assertNull(text(R.id.result_str));
        get("resign?ms=0&userId=alice&token=" + SessionManager.getInstance().token + "&game=" + session.info.id);
        waitFor(() -> text(R.id.result_str) != null);
        // After a game against the bot, the report button stays hidden.
        assertEquals(View.INVISIBLE, game.findViewById(R.id.report_button).getVisibility());
    }

    /** J5 refusals: a token the server does not know asks to log in again; a closed board size tells of maintenance. */
    @Test
    public void showsServerRefusals() throws Exception {
        SessionManager account = login("Alice");
        String token = account.token;
        open();
        waitFor(() -> session.isJoined());
        // The token is changed only after joining, so the next server call is refused and not the
        // join itself.
        account.token = "wrong";
        String invalid = game.getString(R.string.invalid_user);
        waitFor(() -> invalid.equals(dialogText()));
        clickOk();
        // Confirming the invalid-user dialog opens LoginActivity.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // Stops the first activity here, because open below replaces controller and @After stops
        // only the last one.
        controller.pause().stop();

        // Restores the real token so that only the closed board size can cause the second refusal.
        account.token = token;
        get("admin?gtype=go9&open=0");
        open();
        String closed = game.getString(R.string.maintenance);
        waitFor(() -> closed.equals(dialogText()));
        clickOk();
        // Confirming the maintenance dialog finishes the game screen.
        assertTrue(game.isFinishing());
    }
}
