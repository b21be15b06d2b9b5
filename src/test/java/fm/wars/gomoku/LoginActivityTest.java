/*
 * Robolectric tests of the login screen. tryLogin types a name and clicks login, and lastMessage
 * reads the latest alert dialog's message. The first test checks the blank-name refusal and a
 * successful login. It also checks that a fresh SessionManager attached to the app reads back the
 * same token. The second test checks that a server refusal and a network failure each show their
 * text.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.EditText;

import fm.wars.goquest.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginActivityTest extends AppTest {
    static String lastMessage() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private LoginActivity tryLogin(LoginActivity screen, String name) {
        ((EditText) screen.findViewById(R.id.name_input)).setText(name);
        screen.findViewById(R.id.login_button).performClick();
        return screen;
    }

    /** J2: an empty name is refused; a name logs in and the account is kept on the device. */
    @Test
    public void logsIn() {
        // A single space is refused as if no name were given.
        LoginActivity screen = tryLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), " ");
        assertEquals(screen.getString(R.string.login_name_required), lastMessage());
        tryLogin(screen, "Carol");
        waitFor(screen::isFinishing);
        SessionManager session = SessionManager.getInstance();
        assertTrue(session.isLoggedIn());
        // The user id is the lowercased name.
        assertEquals("carol", session.userId);
        SessionManager fresh = new SessionManager();
        fresh.attach(app);
        // A new SessionManager reading the same app storage must find the token saved by the
        // login.
        assertEquals(session.token, fresh.token);
    }

    /** A refused name shows the server's text, an unreachable server the network error. */
    @Test
    public void showsLoginFailures() {
        LoginActivity screen = tryLogin(Robolectric.buildActivity(LoginActivity.class).setup().get(), "Bot");
        // The server's refusal text is shown as is.
        waitFor(() -> lastMessage().equals("name taken"));
        // Pointing server_url at port 1 on localhost makes the next login fail at the network
        // level.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", "http://localhost:1").commit();
        tryLogin(screen, "Dan");
        waitFor(() -> lastMessage().equals(screen.getString(R.string.account_network_error)));
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }
}
