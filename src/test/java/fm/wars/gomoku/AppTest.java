package fm.wars.gomoku;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import goserver.GoServer;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Each test gets its own server stand-in on a free port, and the app's server_url setting points
 * at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected GoServer server;
    protected Context app;

    @Before
    public void startServer() {
        server = GoServer.start(0);
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("server_url", "http://localhost:" + server.port()).commit();
        SessionManager.getInstance().attach(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, 100 ms of its clock at a time, until the condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 600);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected SessionManager login(String name) {
        SessionManager session = SessionManager.getInstance();
        session.login(name);
        waitFor(() -> name.toLowerCase().equals(session.userId));
        return session;
    }

    /** One request to the server stand-in, for a test's own data. */
    protected JSONObject get(String query) throws Exception {
        try (InputStream in = new URL("http://localhost:" + server.port() + "/" + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /** Logs name in and starts a go9 game with the bot; gives "game=ID&userId=ID&token=T". */
    protected String play(String name) throws Exception {
        JSONObject u = get("login?name=" + name);
        String auth = "userId=" + u.getString("userId") + "&token=" + u.getString("token");
        return "game=" + get("request?gtype=go9&" + auth).getString("game") + "&" + auth;
    }
}
