/*
 * Holds the single game the user seeks, plays or watches, and keeps it in step with the server. A
 * seek runs request and then a "seek" call each second until the server names a game. join loads
 * that game, and poll then asks for its state each second until a finished state arrives. Every
 * reply and delayed step goes through call or later, which drop it once gen has moved on, so
 * restart cancels a whole chain at once. apply parses each reply into a fresh GameInfo and
 * compares it with the old one to choose which listener events to fire.
 */
package fm.wars.gomoku;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import fm.wars.goquest.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The one game the user plays or watches, kept in step with the server by polling once a second
 * while waiting or joined. Every listener call is made on the main thread.
 */
public class GameSession {
	public interface GameListener {
		void onGameReady(GameSession session);
		void onWatcherCountChanged(GameSession session, int watchers);
		void onErrorMessage(GameSession session, String error);
		void onJoinResult(GameSession session);
		void onGameFinished(GameSession session);
		void onServerError(GameSession session, String errorCode);
		void onMaintenance(GameSession session);
		void onGameEvent(GameSession session, GameEvent event);
		void onGameClosed(GameSession session);
		void onTournamentScore(GameSession session, Map<String, String> map);
		void onDisconnectCount(GameSession session, int count);
		void onWaitingCount(GameSession session, String gtype, int waiting);
		void onGameStarted(GameSession session);
		void onGameJoined(GameSession session);
		void onOpponentDisconnected(Map<String, String> map);
		void onGameUpdated(GameSession session);
	}

	public static class GameEvent {
	}

	public static class PlayerInfo {
		public String id, name;
		public float rating, oldR, newR;
		public int dan, oldD, newD, oldW, left;
	}

	/**
	 * clocks holds both sides' remaining ms after this move; clockReadings reads it when showing a
	 * past position.
	 */
	public static class MoveRecord {
		public String notation;
		long[] clocks;
	}

	public static class Position {
		public int[] handicap;
	}

	public static class GameInfo {
		public String id, gtype, phrase;
		public boolean finished, local;
		public int tci;
		public PlayerInfo[] players = new PlayerInfo[2];
		public Position position = new Position();
		int size, tcb, turn, result, watchers;
		long grace, elapsed;
		long[] clocks;
		final List<MoveRecord> moves = new ArrayList<>();
		List<String> header;
		String sig;
	}

	private static GameSession instance;

	/**
	 * apply swaps in a new object on each reply it accepts; it never edits this one field by
	 * field.
	 */
	public GameInfo info = new GameInfo();
	/**
	 * 0 is black, 1 is white (the order kifText prints), and -1 when the user is neither player.
	 */
	public int mySide = -1;
	private final List<GameListener> listeners = new ArrayList<>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** Bumped by each request, join and leave; answers and timers of an older one are dropped. */
	private int gen;
	/**
	 * Replies lost in a row since the last good one; each loss is reported through
	 * onDisconnectCount.
	 */
	private int failures;
	private boolean joined;
	/**
	 * Local time of the last accepted reply. clockReadings adds the time since then to the
	 * server's elapsed, so the clock of the side to move keeps running between polls.
	 */
	private long answeredAt;

	public static GameSession getInstance() {
		if (instance == null) {
			instance = new GameSession();
		}
		return instance;
	}

	public void addListener(GameListener l) {
		listeners.add(l);
	}

	public void removeListener(GameListener l) {
		listeners.remove(l);
	}

	/** The last three arguments are not used. */
	public void requestGame(String gtype, String phrase, int tcb, int tci, int unused, String unused2, String unused3) {
		request(restart(), gtype, phrase, tcb, tci);
	}

	public void joinGame(String gtype, String id, String phrase) {
		join(restart(), id);
	}

	/** Stops polling and leaves the game, or the seek when id is null. */
	public void leaveGame(String id, String userId, String token) {
		// Restarts first, so pending polls, seeks and late replies of the old game are dropped.
		// The leave reply is ignored and bypasses call, so it carries the given user and token.
		restart();
		ServerClient.call("leave", json -> {}, "userId", userId, "token", token, "game", id);
	}

	public void submitMove(String notation, String unused, int ms) {
		command("move", "m", notation, "ms", "" + ms);
	}

	public void resign(int ms) {
		command("resign", "ms", "" + ms);
	}

	public void commitClock(int side, int ms) {
		command("clock", "side", "" + side, "ms", "" + ms);
	}

	public boolean isJoined() {
		return joined;
	}

	public boolean isMyTurn() {
		// A watcher (mySide -1) never has the turn, and a finished game has no turn.
		return joined && !info.finished && mySide == info.turn;
	}

	public int currentSide() {
		return info.turn;
	}

	public int boardSize() {
		return info.size;
	}

	public int moveCount() {
		return info.moves.size();
	}

	/** The move that reached position n (-1 = the last); null for 0 or out of range. */
	public MoveRecord moveAt(int n) {
		// -1 becomes moveCount, so moveAt(-1) gives the last move, or null when no move was made.
		if (n == -1) {
			n = moveCount();
		}
		return n < 1 || n > moveCount() ? null : info.moves.get(n - 1);
	}

	public boolean isLastMove(int snap, int x, int y) {
		MoveRecord mr = moveAt(snap);
		// Notation "Bdc" holds x at char 1 and y at char 2, both counted from 'a'; a pass is never
		// the last stone.
		return mr != null && !KifRecord.isPass(mr.notation)
				&& mr.notation.charAt(1) - 'a' == x && mr.notation.charAt(2) - 'a' == y;
	}

	/**
	 * Both clocks after move snap; -1 = now, where the side to move has also lost the time
	 * since its turn began.
	 */
	public ClockReading[] clockReadings(int snap) {
		// The last position and later ones use the live clocks, and position 0 gives both sides
		// tcb seconds. Example for now: clocks {60000, 45000}, turn 1, elapsed 2000, answered 1500
		// ms ago, gives white 41500.
		long[] c = snap < 0 || snap >= moveCount() ? info.clocks.clone()
				: snap == 0 ? new long[]{info.tcb * 1000L, info.tcb * 1000L} : info.moves.get(snap - 1).clocks.clone();
		if (snap < 0 && !info.finished) {
			c[info.turn] -= info.elapsed + System.currentTimeMillis() - answeredAt;
		}
		return new ClockReading[]{new ClockReading(c[0], info.grace), new ClockReading(c[1], info.grace)};
	}

	public int resultCode() {
		return info.result;
	}

	public PlayerInfo player(int i) {
		return info.players[i];
	}

	/** A player of a finished game against a person. */
	public boolean canReport() {
		return joined && info.finished && mySide >= 0 && !"bot".equals(info.players[1 - mySide].id);
	}

	public String mailSubject(Context ctx) {
		return ctx.getString(R.string.kif_mail_subject, GameText.gameTypeName(ctx, info.gtype),
				info.players[0].name, info.players[1].name);
	}

	public String kifText() {
		Context ctx = SessionManager.getInstance().context;
		StringBuilder sb = new StringBuilder(info.gtype).append(' ').append(info.id).append('\n');
		if (info.header != null) {
			for (String line : info.header) {
				sb.append(line).append('\n');
			}
		}
		if (info.position.handicap != null) {
			sb.append("handicap:").append(info.position.handicap.length).append('\n');
		}
		for (int i = 0; i < 2; i++) {
			sb.append(ctx.getString(i == 0 ? R.string.kif_black : R.string.kif_white)).append(": ")
					.append(info.players[i].name).append(" (").append((int) info.players[i].oldR).append(")\n");
		}
		for (int i = 0; i < moveCount(); i++) {
			sb.append(i + 1).append(". ").append(KifRecord.formatNotation(ctx, info.moves.get(i).notation)).append('\n');
		}
		// Example: 10013 gives winner 0 and reason 0, so "B+6.5"; 21000 gives "W+R"; a winner
		// digit other than 1 or 2 prints "0".
		int r = info.result, winner = r / 10000 - 1, reason = r / 1000 % 10;
		sb.append("result:").append(winner < 0 || winner > 1 ? "0" : "BW".charAt(winner) + "+"
				+ (reason == 1 ? "R" : reason == 2 ? "T" : "" + r % 1000 / 2.0)).append('\n');
		return sb.toString();
	}

	private int restart() {
		joined = false;
		failures = 0;
		return ++gen;
	}

	private void request(int g, String gtype, String phrase, int tcb, int tci) {
		call("request", g, json -> {
			if (json == null) {
				// A null reply (no answer) asks again after a second, unless gen has moved on.
				later(g, () -> request(g, gtype, phrase, tcb, tci));
			} else {
				seek(g, gtype, json.optString("seek"), json);
			}
		}, "gtype", gtype, "phrase", phrase, "tcb", "" + tcb, "tci", "" + tci);
	}

	private void seek(int g, String gtype, String seek, JSONObject json) {
		if (json != null) {
			if (refused(json)) {
				return;
			}
			// Once matched, the server answers with "game". Until then it reports how many wait,
			// and the same seek id is asked again a second later.
			if (json.has("game")) {
				join(g, json.optString("game"));
				return;
			}
			int waiting = json.optInt("waiting");
			fire(l -> l.onWaitingCount(this, gtype, waiting));
		}
		later(g, () -> call("seek", g, reply -> seek(g, gtype, seek, reply), "seek", seek));
	}

	private void join(int g, String id) {
		call("join", g, json -> {
			if (json == null) {
				later(g, () -> join(g, id));
			} else if (!refused(json)) {
				// join=true skips apply's staleness checks, so whatever game the server sends is
				// taken, even a finished one.
				apply(json, true);
				poll(g);
			}
		}, "game", id);
	}

	private void poll(int g) {
		later(g, () -> {
			// Polling ends once a finished state has been applied. A game already finished at join
			// gets one scheduled check that does nothing.
			if (!info.finished) {
				call("state", g, json -> {
					if (answer(g, json)) {
						poll(g);
					}
				}, "game", info.id);
			}
		});
	}

	private void command(String path, String... keyValues) {
		int g = gen;
		// The game id goes last; call then adds userId and token.
		String[] kv = Arrays.copyOf(keyValues, keyValues.length + 2);
		kv[keyValues.length] = "game";
		kv[keyValues.length + 1] = info.id;
		// The result of answer is ignored here, so a command neither starts nor stops polling.
		call(path, g, json -> answer(g, json), kv);
	}

	/** Handles a GAME answer to a poll or command; false when polling should stop. */
	private boolean answer(int g, JSONObject json) {
		if (json == null) {
			// Example: three lost polls in a row report 1, 2 and 3. The next good reply sets the
			// count back to 0 and fires onGameReady.
			int n = ++failures;
			fire(l -> l.onDisconnectCount(this, n));
			return true;
		}
		if (failures > 0) {
			failures = 0;
			fire(l -> l.onGameReady(this));
			// A listener of onGameReady may join or leave, which bumps gen; this older chain then
			// stops.
			if (g != gen) {
				return false;
			}
		}
		if (refused(json)) {
			return false;
		}
		apply(json, false);
		return true;
	}

	private boolean refused(JSONObject json) {
		String error = json.optString("error", null);
		String message = json.optString("message", null);
		// message wins over error, and "maintenance" and "finished" get their own events. A reply
		// holding either key counts as refused, which ends a seek, a join or polling.
		if (message != null) {
			fire(l -> l.onErrorMessage(this, message));
		} else if ("maintenance".equals(error)) {
			fire(l -> l.onMaintenance(this));
		} else if ("finished".equals(error)) {
			fire(l -> l.onGameFinished(this));
		} else if (error != null) {
			fire(l -> l.onServerError(this, error));
		}
		return error != null || message != null;
	}

	private void apply(JSONObject json, boolean join) {
		GameInfo old = info, n = parse(json);
		// A late answer must not take back moves or the result.
		if (!join && (!n.id.equals(old.id) || n.moves.size() < old.moves.size() || old.finished && !n.finished)) {
			return;
		}
		info = n;
		answeredAt = System.currentTimeMillis();
		String userId = SessionManager.getInstance().userId;
		// mySide is found again on each accepted reply by matching the session's userId against
		// both players.
		mySide = n.players[0].id.equals(userId) ? 0 : n.players[1].id.equals(userId) ? 1 : -1;
		if (join) {
			joined = true;
			fire(l -> l.onGameJoined(this));
			if (!n.finished) {
				fire(l -> l.onGameUpdated(this));
			}
		} else if (n.finished && !old.finished) {
			// Fires only when finished goes from false to true, together with any "tourn" entries,
			// all read as strings.
			fire(l -> l.onGameStarted(this));
			JSONObject tourn = json.optJSONObject("tourn");
			if (tourn != null) {
				Map<String, String> map = new HashMap<>();
				for (Iterator<String> keys = tourn.keys(); keys.hasNext(); ) {
					String key = keys.next();
					map.put(key, tourn.optString(key));
				}
				fire(l -> l.onTournamentScore(this, map));
			}
		} else if (!n.sig.equals(old.sig)) {
			fire(l -> l.onGameUpdated(this));
		}
		if (join || n.watchers != old.watchers) {
			fire(l -> l.onWatcherCountChanged(this, n.watchers));
		}
		for (int i = 0; i < 2; i++) {
			PlayerInfo p = n.players[i];
			// Reported only when an opponent's left goes from 0 to 1 during an unfinished game,
			// never at join and never for the user's own side.
			if (!join && !n.finished && i != mySide && p.left == 1 && old.players[i].left == 0) {
				Map<String, String> map = new HashMap<>();
				map.put("id", p.id);
				map.put("name", p.name);
				fire(l -> l.onOpponentDisconnected(map));
			}
		}
	}

	private static GameInfo parse(JSONObject json) {
		GameInfo n = new GameInfo();
		n.id = json.optString("id");
		n.gtype = json.optString("gtype");
		// A phrase that is absent or JSON null is kept as null.
		n.phrase = json.isNull("phrase") ? null : json.optString("phrase");
		n.finished = json.optBoolean("finished");
		n.size = json.optInt("size");
		n.tcb = json.optInt("tcb");
		n.tci = json.optInt("tci");
		n.turn = json.optInt("turn");
		n.result = json.optInt("result");
		n.watchers = json.optInt("watchers");
		n.grace = json.optLong("grace");
		n.elapsed = json.optLong("elapsed");
		n.clocks = longs(json.optJSONArray("clocks"));
		JSONArray a = json.optJSONArray("handicap");
		if (a != null) {
			n.position.handicap = new int[a.length()];
			for (int i = 0; i < a.length(); i++) {
				n.position.handicap[i] = a.optInt(i);
			}
		}
		a = json.optJSONArray("players");
		for (int i = 0; i < 2; i++) {
			JSONObject p = a.optJSONObject(i);
			PlayerInfo pi = n.players[i] = new PlayerInfo();
			pi.id = p.optString("id");
			pi.name = p.optString("name");
			pi.rating = (float) p.optDouble("rating");
			pi.oldR = (float) p.optDouble("oldR");
			pi.newR = (float) p.optDouble("newR");
			pi.dan = p.optInt("dan");
			pi.oldD = p.optInt("oldD");
			pi.newD = p.optInt("newD");
			pi.oldW = p.optInt("oldW");
			pi.left = p.optInt("left");
		}
		a = json.optJSONArray("moves");
		for (int i = 0; i < a.length(); i++) {
			MoveRecord mr = new MoveRecord();
			mr.notation = a.optJSONObject(i).optString("m");
			mr.clocks = longs(a.optJSONObject(i).optJSONArray("clocks"));
			n.moves.add(mr);
		}
		a = json.optJSONArray("header");
		if (a != null && a.length() > 0) {
			n.header = new ArrayList<>();
			for (int i = 0; i < a.length(); i++) {
				n.header.add(a.optString(i));
			}
		}
		// Built from the raw JSON text, so any change inside clocks or players changes sig even
		// when the parsed fields match.
		n.sig = n.moves.size() + " " + json.opt("clocks") + json.opt("players");
		return n;
	}

	private static long[] longs(JSONArray a) {
		// Only the first two entries are read; a missing entry reads as 0.
		return new long[]{a.optLong(0), a.optLong(1)};
	}

	private void call(String path, int g, ServerClient.Reply reply, String... keyValues) {
		SessionManager s = SessionManager.getInstance();
		String[] kv = Arrays.copyOf(keyValues, keyValues.length + 4);
		kv[keyValues.length] = "userId";
		kv[keyValues.length + 1] = s.userId;
		kv[keyValues.length + 2] = "token";
		kv[keyValues.length + 3] = s.token;
		ServerClient.call(path, json -> {
			// A reply to a request whose gen has since been bumped is dropped here, before any
			// handler sees it.
			if (g == gen) {
				reply.onReply(json);
			}
		}, kv);
	}

	private void later(int g, Runnable r) {
		// Every retry, seek step and poll waits one second and runs only if no restart came in
		// between.
		handler.postDelayed(() -> {
			if (g == gen) {
				r.run();
			}
		}, 1000);
	}

	private void fire(Consumer<GameListener> event) {
		// A copy is iterated, so a listener may add or remove listeners while an event is being
		// fired.
		for (GameListener l : new ArrayList<>(listeners)) {
			event.accept(l);
		}
	}
}
