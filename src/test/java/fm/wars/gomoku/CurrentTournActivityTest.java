/*
 * Exercises the current-tournament screen against the test server that AppTest starts. The first
 * test logs in and creates a tournament from that screen, then follows it to the ongoing list and
 * the tournament screen. It then plays a game and checks the new rating, and each step waits on
 * the main looper for the server's reply. The second test skips the server by putting a
 * TournamentInfo into TournamentManager and calling onTournamentUpdated, then checks the schedule
 * text and the create and view buttons.
 */
package fm.wars.gomoku;

import static fm.wars.gomoku.GamesListActivityTest.message;
import static fm.wars.gomoku.GamesListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import fm.wars.goquest.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CurrentTournActivityTest extends AppTest {
    private <T extends Activity> T open(Class<T> screen, Activity from) {
        // Takes the intent that the from screen last started, so each call consumes one launch;
        // the extras it carries reach the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void createsListsViewsAndScoresATournament() throws Exception {
        login("Tom");
        CurrentTournActivity current = Robolectric.buildActivity(CurrentTournActivity.class,
                new Intent(app, CurrentTournActivity.class).putExtra("userName", "Tom")).setup().get();
        // Before any tournament exists, the screen shows the not-in-tournament text.
        waitFor(() -> text(current, R.id.name).equals(app.getString(R.string.not_in_tournament)));
        assertTrue(current.findViewById(R.id.create_button).isEnabled());
        current.findViewById(R.id.create_button).performClick();
        TournCreateActivity create = open(TournCreateActivity.class, current);
        ((EditText) create.findViewById(R.id.tourn_name_input)).setText("Cup");
        create.onClickCreate(null);
        waitFor(() -> app.getString(R.string.tournament_created).equals(message()));
        // Dismissing the confirmation is what finishes the create screen.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        waitFor(create::isFinishing);

        current.onClickGtype(null);
        waitFor(() -> text(current, R.id.position).equals("Position 1 of 1"));
        assertEquals("Cup (9x9)", text(current, R.id.name));
        assertEquals("0 wins 0 losses 0 draws (-)", text(current, R.id.win_loss));
        // formatDuration shows days only from a full day, so "6d" means the end lies between 6 and
        // 7 days ahead.
        assertTrue(text(current, R.id.schedule).startsWith("Ends in 6d"));
        assertFalse(current.findViewById(R.id.create_button).isEnabled());

        current.onClickOngoing(null);
        TournsListActivity ongoing = open(TournsListActivity.class, current);
        waitFor(() -> ongoing.getListAdapter().getCount() == 1);
        ongoing.getListView().performItemClick(null, 0, 0);
        TournActivity tourn = open(TournActivity.class, ongoing);
        waitFor(() -> text(tourn, R.id.tourn_name).equals("Cup"));
        // The score "1500/0/0/0" has its first slash replaced by a space in TournActivity.
        assertEquals("1. Tom 1500 0/0/0\n", text(tourn, R.id.tourn_standings));

        get("move?m=Bpass&ms=0&" + play("Tom"));
        current.onClickGtype(null);
        // A single loss moves the rating from 1500 to 1484, and winRate(0, 1, 0) gives "0.0%".
        waitFor(() -> text(current, R.id.rating).equals("1484"));
        assertEquals("0 wins 1 losses 0 draws (0.0%)", text(current, R.id.win_loss));
    }

    /** Schedule text and create button: ended, running, not started; no tournament when logged out. */
    @Test
    public void schedulesAndCreateRules() throws Exception {
        CurrentTournActivity current = Robolectric.buildActivity(CurrentTournActivity.class).setup().get();
        // An error of "none" leaves the schedule empty, so the name text is returned, and create
        // stays disabled.
        assertEquals("Not in a tournament-", show(current, "{error:none}"));
        assertFalse(current.findViewById(R.id.view_button).isEnabled());
        login("Ann");
        // org.json accepts unquoted keys and single quotes. Score 1500/7/2/1 gives 7 wins, 2
        // losses, 1 draw and 70.0%.
        String t = "{name:X,gtype:go9,userName:Ann,score:'1500/7/2/1',rank:1,n:3,";
        assertEquals("This tournament has ended.+", show(current, t + "start:-100,end:-1}"));
        assertEquals("7 wins 2 losses 1 draws (70.0%)", text(current, R.id.win_loss));
        // rank 1 with n 3 shows position 2, so rank counts from 0.
        assertEquals("Position 2 of 3", text(current, R.id.position));
        assertTrue(current.findViewById(R.id.view_button).isEnabled());
        // start 0 counts as running: formatDuration(3600) is "1h 0m", and create is disabled.
        assertEquals("Ends in 1h 0m-", show(current, t + "start:0,end:3600}"));
        assertEquals("Starts in 1d 1h 1m-", show(current, t + "start:90061,end:700000}"));
    }

    /** Gives the schedule or name shown and "+" when create is enabled. */
    private String show(CurrentTournActivity current, String info) throws Exception {
        // Replaces the manager's info directly and calls the listener as a fetch reply would, so
        // no request is made.
        TournamentManager manager = TournamentManager.getInstance();
        manager.info = new TournamentManager.TournamentInfo(new JSONObject(info));
        current.onTournamentUpdated(manager);
        String shown = text(current, R.id.schedule);
        return (shown.isEmpty() ? text(current, R.id.name) : shown)
                + (current.findViewById(R.id.create_button).isEnabled() ? "+" : "-");
    }
}
