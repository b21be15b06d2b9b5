/*
 * Keeps the logged-in account as one shared instance. attach restores userId, userName, token and
 * board style from the default preferences and must run before anything that reads the context.
 * login stores the server's credentials, fires onSessionReady and then calls load, which fills bot
 * levels, handicaps, flags, profile, password and per-gtype game counts. The setters change the
 * local field first and then send one "set" call, and a refusal only fires onSettingsError. Every
 * reply arrives through ServerClient on the main thread and reaches listeners through fire.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import fm.wars.goquest.R;

/**
 * The account and its settings. Listeners are called on the main thread.
 */
public class SessionManager {
  /**
   * Every method has an empty default, so a listener overrides only the events it needs.
   */
  public interface SessionListener {
    default void onSettingsLoaded(SessionManager s) {}
    default void onSettingsFailed(SessionManager s, String error) {}
    default void onSettingsChanged(SessionManager s) {}
    default void onSettingsSynced(SessionManager s) {}
    default void onSettingsWarning(SessionManager s, String error) {}
    default void onSettingsError(SessionManager s, String error) {}
    default void onSettingsRefreshed(SessionManager s) {}
    default void onSettingsSaved(SessionManager s) {}
    default void onSessionReady(SessionManager s) {}
    default void onSessionError(SessionManager s, String errorMessage) {}
    default void onSessionUpdated(SessionManager s) {}
    default void onSessionMessage(SessionManager s, String message) {}
    default void onSessionClosed(SessionManager s) {}
    default void onSessionNotice(SessionManager s, String message) {}
    default void onSessionPaused(SessionManager s) {}
    default void onSessionResumed(SessionManager s) {}
  }

  private static SessionManager instance;

  public static SessionManager getInstance() {
    if (instance == null) {
      instance = new SessionManager();
    }
    return instance;
  }

  public Context context;
  public String userId, userName, token, password, profile;
  public int boardStyle;
  /**
   * Three slots each, indexed by what GameText.gtypeIndex returns for a gtype.
   */
  public int[] botLevels = new int[3], handicaps = new int[3];
  public boolean hideOpponentStats, hideWatcherCount;
  /**
   * Null until the first successful load, then a map from gtype to game count.
   */
  public Map<String, Integer> gameCounts;
  private final List<SessionListener> listeners = new ArrayList<>();

  public void attach(Context c) {
    // The application context is kept so the shared instance holds no reference to a screen.
    context = c.getApplicationContext();
    SharedPreferences p = prefs();
    userId = p.getString("userId", null);
    userName = p.getString("userName", null);
    token = p.getString("token", null);
    // The password is not stored in the preferences, so after a restart it is known only once load
    // succeeds.
    boardStyle = p.getInt("boardStyle", 0);
  }

  public boolean isLoggedIn() {
    // A token of "" still counts, and login stores "" when the reply lacks a token.
    return token != null;
  }

  public void addListener(SessionListener l) {
    // Duplicates are ignored, so each listener gets every event once.
    if (!listeners.contains(l)) {
      listeners.add(l);
    }
  }

  public void removeListener(SessionListener l) {
    listeners.remove(l);
  }

  public void load() {
    ServerClient.call("settings", json -> {
      String error = refusal(json);
      if (error != null) {
        fire(l -> l.onSettingsFailed(this, error));
        return;
      }
      readInts(json.optJSONArray("botLevels"), botLevels);
      readInts(json.optJSONArray("handicaps"), handicaps);
      hideOpponentStats = json.optBoolean("hideOpponentStats", hideOpponentStats);
      hideWatcherCount = json.optBoolean("hideWatcherCount", hideWatcherCount);
      // isNull is true for a missing key as well as a JSON null, and either keeps the current
      // value.
      profile = json.isNull("profile") ? profile : json.optString("profile");
      password = json.isNull("password") ? password : json.optString("password");
      Map<String, Integer> counts = new HashMap<>();
      JSONObject c = json.optJSONObject("gameCounts");
      if (c != null) {
        for (Iterator<String> it = c.keys(); it.hasNext(); ) {
          String gtype = it.next();
          counts.put(gtype, c.optInt(gtype));
        }
      }
      // Compared with the previous map. The first load always counts as a change, even when the
      // reply has no counts, since gameCounts starts null.
      boolean changed = !counts.equals(gameCounts);
      gameCounts = counts;
      fire(l -> l.onSettingsLoaded(this));
      if (changed) {
        fire(l -> l.onSettingsChanged(this));
      }
    }, "userId", userId, "token", token);
  }

  public void login(String name) {
    ServerClient.call("login", json -> {
      String error = refusal(json);
      if (error != null) {
        fire(l -> l.onSessionError(this, error));
        return;
      }
      // optString turns a missing field into "", not null.
      userId = json.optString("userId");
      userName = json.optString("userName");
      token = json.optString("token");
      password = json.optString("password");
      prefs().edit().putString("userId", userId).putString("userName", userName)
          .putString("token", token).apply();
      fire(l -> l.onSessionReady(this));
      // Loading right after login fills the settings for the new account.
      load();
    }, "name", name);
  }

  public void setBoardStyle(int style) {
    boardStyle = style;
    // Kept only on the device; no server call is made.
    prefs().edit().putInt("boardStyle", style).apply();
  }

  public boolean isDoubleTap(String gtype) {
    // Keys are per gtype, such as "doubleTap_go9", and read as off until set.
    return prefs().getBoolean("doubleTap_" + gtype, false);
  }

  public void setDoubleTap(String gtype, boolean on) {
    prefs().edit().putBoolean("doubleTap_" + gtype, on).apply();
  }

  public void setPreferredGtype(String gtype) {
    prefs().edit().putString("gtype", gtype).apply();
  }

  public void setBotLevel(String gtype, int level) {
    botLevels[GameText.gtypeIndex(gtype)] = level;
    send("botLevel", level, gtype, null);
  }

  public void setHandicap(String gtype, int n) {
    handicaps[GameText.gtypeIndex(gtype)] = n;
    send("handicap", n, gtype, null);
  }

  public void setHideOpponentStats(boolean hide) {
    hideOpponentStats = hide;
    send("hideOpponentStats", hide, null, null);
  }

  public void setHideWatchers(boolean hide) {
    hideWatcherCount = hide;
    send("hideWatcherCount", hide, null, null);
  }

  public void setProfile(String text) {
    profile = text;
    send("profile", text, null, () -> fire(l -> l.onSettingsSynced(this)));
  }

  /**
   * value is sent as text, so true becomes "true" and 3 becomes "3". ServerClient leaves a null
   * gtype out of the request, and stored runs only after an accepted reply.
   */
  private void send(String key, Object value, String gtype, Runnable stored) {
    ServerClient.call("set", json -> {
      String error = refusal(json);
      if (error != null) {
        fire(l -> l.onSettingsError(this, error));
      } else if (stored != null) {
        stored.run();
      }
    }, "userId", userId, "token", token, "key", key, "value", String.valueOf(value), "gtype", gtype);
  }

  /** The text of a refusal or failure, null for an accepted reply. */
  private String refusal(JSONObject json) {
    if (json == null) {
      return context.getString(R.string.account_network_error);
    }
    // A message key wins over error, and a reply with neither is accepted.
    return json.optString("message", json.optString("error", null));
  }

  private static void readInts(JSONArray a, int[] into) {
    // Stops at the end of into. A null array changes nothing, and a missing or non-number entry
    // keeps the old value, so [5] read into {1,2,3} gives {5,2,3}.
    for (int i = 0; a != null && i < into.length; i++) {
      into[i] = a.optInt(i, into[i]);
    }
  }

  private SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(context);
  }

  private void fire(Consumer<SessionListener> call) {
    // A copy is iterated so a listener may remove itself during its callback.
    for (SessionListener l : new ArrayList<>(listeners)) {
      call.accept(l);
    }
  }
}
