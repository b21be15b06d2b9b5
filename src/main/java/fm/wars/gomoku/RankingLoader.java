/*
 * Fetches one page of the ranking from the server and keeps it in the shared instance's page field
 * for listeners to read. request sends the "ranking" call with the type and page number. The reply
 * replaces page, leaving it null when the call failed or the answer has no users array. It then
 * calls every registered listener with the loader.
 */
package fm.wars.gomoku;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads pages of the ranking; page is null after a failed request.
 */
public class RankingLoader {
  public interface RankingListener {
    void onRankingLoaded(RankingLoader loader);
  }

  public static class RankingEntry {
    public String name;
    public int score;
  }

  public static class RankingPage {
    public int page, start, total;
    public RankingEntry[] users;
  }

  private static RankingLoader instance;

  public static RankingLoader getInstance() {
    if (instance == null) {
      instance = new RankingLoader();
    }
    return instance;
  }

  public RankingPage page;
  private final List<RankingListener> listeners = new ArrayList<>();

  public void addListener(RankingListener l) {
    // The same listener may be added twice and is then called twice per load.
    listeners.add(l);
  }

  public void removeListener(RankingListener l) {
    listeners.remove(l);
  }

  /** gtype and userId are accepted for callers but the total ranking needs neither. */
  public void request(String type, String gtype, String userId, int pageNo) {
    ServerClient.call("ranking", json -> {
      // Cleared first so a failed reply never leaves the previous page visible to listeners.
      page = null;
      JSONArray a = json == null ? null : json.optJSONArray("users");
      if (a != null) {
        page = new RankingPage();
        // optInt gives 0 for a missing field, so an answer without start or total reads them as 0.
        page.page = json.optInt("page");
        page.start = json.optInt("start");
        page.total = json.optInt("total");
        page.users = new RankingEntry[a.length()];
        for (int i = 0; i < a.length(); ++i) {
          JSONObject u = a.optJSONObject(i);
          page.users[i] = new RankingEntry();
          page.users[i].name = u.optString("name");
          page.users[i].score = u.optInt("score");
        }
      }
      // Iterating a copy lets a listener remove itself inside its callback.
      for (RankingListener l : new ArrayList<>(listeners)) {
        l.onRankingLoaded(this);
      }
    }, "type", type, "page", "" + pageNo);
  }
}
