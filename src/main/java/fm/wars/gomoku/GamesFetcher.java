/*
 * Fetches one page of the live games list for a single listener. Each fetch takes a new serial, so
 * a reply or retry timer from an earlier fetch, or from before reset, finds the serial moved on
 * and does nothing. The loaded page stays in gamesPage, where the listener and belongsTo read it.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import fm.wars.goquest.R;

/**
 * Fetches one page of live games. A failed fetch is retried up to three times; a reply to an
 * older fetch, or one that arrives after the listener was removed, is dropped.
 */
public class GamesFetcher {
	public interface GamesListener {
		void onGamesLoaded(GamesFetcher fetcher);
		void onFetchFailed(GamesFetcher fetcher);
		void onFetchRetry(GamesFetcher fetcher);
		void onMaintenance(GamesFetcher fetcher);
	}

	public static class GamesPage {
		public String gtype;
		public int page;
		public int length;
		public JSONObject[] games;
	}

	public static class GameRow {
		public String id, gtype, id0, id1, name0, name1;
		public float rating0, rating1;
		public int dan0, dan1;
		private int moves;

		public GameRow(JSONObject entry) {
			id = entry.optString("id");
			gtype = entry.optString("gtype");
			id0 = entry.optString("id0");
			id1 = entry.optString("id1");
			name0 = entry.optString("name0");
			name1 = entry.optString("name1");
			rating0 = (float) entry.optDouble("rating0");
			rating1 = (float) entry.optDouble("rating1");
			dan0 = entry.optInt("dan0");
			dan1 = entry.optInt("dan1");
			moves = entry.optInt("moves");
		}

		public String makeLengthString(Context ctx) {
			return ctx.getString(R.string.moves_format, moves);
		}
	}

	public GamesPage gamesPage;
	private GamesListener listener;
	/**
	 * Failures since the last successful load. It carries over between fetches until reset or a
	 * success.
	 */
	private int retries;
	private int serial;

	public void start(String gtype, int page, GamesListener listener) {
		this.listener = listener;
		fetch(gtype, page);
	}

	public void removeListener(GamesListener listener) {
		if (this.listener == listener)
			this.listener = null;
	}

	public void reset() {
		retries = 0;
		// Bumping serial makes any reply in flight and any pending retry be ignored.
		serial++;
	}

	public void fetch(String gtype, int page) {
		int n = ++serial;
		ServerClient.call("games", json -> {
			if (n != serial || listener == null)
				return;
			if (json == null) {
				// Example: retries of 0, 1 and 2 pass, giving three retries 2 s apart; the fourth
				// lost reply calls onFetchFailed.
				if (retries++ < 3) {
					listener.onFetchRetry(this);
					new Handler(Looper.getMainLooper()).postDelayed(() -> {
						if (n == serial)
							fetch(gtype, page);
					}, 2000);
				} else
					listener.onFetchFailed(this);
			} else if ("maintenance".equals(json.optString("error")))
				listener.onMaintenance(this);
			else if (json.has("error") || json.has("message"))
				listener.onFetchFailed(this);
			else {
				GamesPage p = new GamesPage();
				// The server's gtype and page win, and the requested ones are the fallback; a
				// missing "games" array gives an empty page.
				p.gtype = json.optString("gtype", gtype);
				p.page = json.optInt("page", page);
				p.length = json.optInt("length");
				JSONArray a = json.optJSONArray("games");
				p.games = new JSONObject[a == null ? 0 : a.length()];
				for (int i = 0; i < p.games.length; ++i)
					p.games[i] = a.optJSONObject(i);
				gamesPage = p;
				retries = 0;
				listener.onGamesLoaded(this);
			}
		}, "gtype", gtype, "page", "" + page);
	}

	/**
	 * True only when the game is on the loaded page and userId is one of its two players.
	 * Otherwise false, including before any page has loaded.
	 */
	public boolean belongsTo(String userId, String gameId) {
		if (gamesPage != null)
			for (JSONObject g : gamesPage.games)
				if (g.optString("id").equals(gameId))
					return userId.equals(g.optString("id0")) || userId.equals(g.optString("id1"));
		return false;
	}
}
