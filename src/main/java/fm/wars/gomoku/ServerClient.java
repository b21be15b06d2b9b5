/*
 * Builds the request URL on the calling thread from the server_url setting, runs the HTTP GET on a
 * shared cached thread pool and posts the parsed reply back through a main-looper Handler.
 * SessionManager.attach must have run first, since its context supplies the settings.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONObject;

import fm.wars.goquest.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends one request to the game server off the main thread and hands the JSON answer, or null
 * when the server could not be reached, to the reply on the main thread.
 */
final class ServerClient {
    interface Reply {
        void onReply(JSONObject json);
    }

    private static final ExecutorService pool = Executors.newCachedThreadPool();

    /** keyValues alternate names and values; null values are left out. */
    static void call(String path, final Reply reply, String... keyValues) {
        Context context = SessionManager.getInstance().context;
        final StringBuilder url = new StringBuilder(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("server_url", context.getString(R.string.server_url)));
        // Each pair adds "key=value&", so call("tourns", r, "gtype", "go9") on base B requests
        // "B/tourns?gtype=go9&"; with no pairs the URL ends in "?".
        url.append('/').append(path).append('?');
        try {
            // An odd trailing key has no value and is dropped; keys themselves are sent unencoded.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                if (keyValues[i + 1] != null) {
                    url.append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8")).append('&');
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            // UTF-8 support is required of every Java platform, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
        // Bound to the main looper, so the reply runs on the main thread whichever thread called.
        final Handler handler = new Handler(Looper.getMainLooper());
        pool.execute(new Runnable() {
            public void run() {
                JSONObject json = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(10000);
                    try (InputStream in = connection.getInputStream()) {
                        // The \A delimiter makes the whole body one token; an empty body throws,
                        // which lands in the catch below.
                        json = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    }
                } catch (Exception e) {
                    // Timeouts, HTTP error statuses (getInputStream throws for them) and bodies
                    // that are not a JSON object all give the reply null.
                    json = null;
                }
                final JSONObject answer = json;
                handler.post(new Runnable() {
                    public void run() {
                        reply.onReply(answer);
                    }
                });
            }
        });
    }
}
