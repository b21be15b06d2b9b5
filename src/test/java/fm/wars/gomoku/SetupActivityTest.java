/*
 * Robolectric tests for the settings screen. call sends a request straight to the test server as
 * Sue, appending her id and token, and parses the JSON reply. Each request passed to it must
 * already contain '?' so that the appended parameters join the query. editsSettings seeds server
 * settings and checks the form shows them. It then clicks controls and polls the server, checks
 * kept choices in a second screen, updates the profile and mails the password.
 * asksAboutPersonalisedAds checks the ad request after each answer.
 */
package fm.wars.gomoku;

import static fm.wars.gomoku.LoginActivityTest.lastMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import com.google.ads.mediation.admob.AdMobAdapter;

import fm.wars.goquest.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;
import java.util.Scanner;

public class SetupActivityTest extends AppTest {
    private SessionManager session;

    private JSONObject call(String request) {
        // session must be set by login before any call; asksAboutPersonalisedAds never calls it.
        String url = "http://localhost:" + server.port() + "/" + request + "&userId=sue&token=" + session.token;
        try (Scanner in = new Scanner(new URL(url).openStream())) {
            // With the "\\A" delimiter, next() returns the whole response as one token.
            return new JSONObject(in.useDelimiter("\\A").next());
        } catch (Exception e) {
            // Any failure becomes an AssertionError so that the test fails at the call.
            throw new AssertionError(e);
        }
    }

    private static boolean checked(Activity screen, int id) {
        return ((CompoundButton) screen.findViewById(id)).isChecked();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** J11: the form shows the server's settings; each control stores its own, also after the screen comes back. */
    @Test
    public void editsSettings() {
        session = login("Sue");
        // A bot level of -2 for go13 is expected to show as the go13 "bot no" radio button.
        call("set?key=botLevel&value=-2&gtype=go13");
        call("set?key=handicap&value=2&gtype=go9");
        call("set?key=profile&value=hello");
        ActivityController<SetupActivity> controller = Robolectric.buildActivity(SetupActivity.class).setup();
        SetupActivity setup = controller.get();
        // The form is filled asynchronously, so the test waits for the first seeded value before
        // checking the others.
        waitFor(() -> checked(setup, R.id.radiobutton_go13_bot_no));
        assertTrue(checked(setup, R.id.handicap_checkbox_go9));
        assertEquals("hello", text(setup, R.id.profileEditText));
        // The password field shows the password held in the session.
        assertEquals(session.password, text(setup, R.id.pass));

        // Each control is clicked once.
        for (int id : new int[] {R.id.radiobutton_go9_bot_no, R.id.handicap_checkbox_go19, R.id.hide_opponent_stats_checkbox,
                R.id.radiobutton_board_green, R.id.double_tap_go19}) {
            setup.findViewById(id).performClick();
        }
        waitFor(() -> {
            JSONObject s = call("settings?");
            // Polls until the go9 "bot no" choice, the go19 handicap and the hidden-stats flag
            // reach the server. Board colour and double tap are not in this check; a second screen
            // reads them back instead.
            return s.optJSONArray("botLevels").optInt(0) == -2 && s.optJSONArray("handicaps").optInt(2) == 3
                    && s.optBoolean("hideOpponentStats");
        });
        ActivityController<SetupActivity> second = Robolectric.buildActivity(SetupActivity.class).setup();
        assertTrue(checked(second.get(), R.id.radiobutton_board_green));
        assertTrue(checked(second.get(), R.id.double_tap_go19));
        second.pause().stop();

        // The first screen is stopped and restarted so that the profile update is tested after the
        // screen comes back.
        controller.pause().stop().restart().resume();
        ((EditText) setup.findViewById(R.id.profileEditText)).setText("I play go");
        setup.onClickUpdateProfile(null);
        waitFor(() -> lastMessage().equals(setup.getString(R.string.profile_updated)));
        assertEquals("I play go", call("settings?").optString("profile"));
        ((EditText) setup.findViewById(R.id.profileEditText)).setText("x".repeat(201));
        // 201 characters leave -1, so the limit is 200.
        assertEquals("-1", text(setup, R.id.numLettersView));
        setup.onClickUpdateProfile(null);
        // An over-long profile is not sent, and the session keeps the previous text.
        assertEquals("I play go", session.profile);

        setup.onClickSendPassword(null);
        Intent mail = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail intent's text is exactly the session password.
        assertEquals(session.password, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The personalisation answer enables ads; "No" asks for non-personalised ones. */
    @Test
    public void asksAboutPersonalisedAds() {
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
        // Before any answer, ads are disabled.
        assertFalse(new AdRequestBuilder(app).isEnabled());
        // "No" is tried first, then "Yes". Each answer enables ads, and only "No" puts the npa key
        // into the AdMob extras.
        for (int answer : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            setup.findViewById(R.id.set_personalized_button).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
            // Idling runs the click's handler before the ad request is checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(new AdRequestBuilder(app).isEnabled());
            Bundle extras = new AdRequestBuilder(app).build().getNetworkExtrasBundle(AdMobAdapter.class);
            assertEquals(answer == AlertDialog.BUTTON_NEGATIVE, extras != null && extras.containsKey("npa"));
        }
    }
}
