package fm.wars.gomoku;

import android.content.Context;

import fm.wars.goquest.R;

import java.util.List;

/** A position of the session's game, or of a review branch off it; cells 0 empty, 1 black, 2 white. */
public class KifRecord {
	public static class Header {
		public List<String> lines;
	}

	private static final int[] DX = {1, -1, 0, 0};
	private static final int[] DY = {0, 0, 1, -1};

	public int[][] board;
	public int size;
	public int moveCount;
	public final Header header = new Header();
	private final int[] captured = new int[2];
	private int koX = -1, koY = -1, lastX = -1, lastY = -1, capX, capY;

	/**
	 * Replays handicap, the game's moves up to currentMove (-1 = all) and, from reviewStart on,
	 * the review branch (packed y*64+x), whose position k is played by black when k is even.
	 */
	public void load(GameSession session, int currentMove, int reviewStart, List<Integer> reviewMoves) {
		size = session.boardSize();
		board = new int[size][size];
		header.lines = session.info.header;
		int[] handicap = session.info.position.handicap;
		if (handicap != null) {
			for (int p : handicap) {
				board[p / 64][p % 64] = 1;
			}
		}
		int shown = currentMove < 0 ? Integer.MAX_VALUE : currentMove;
		int n = Math.min(shown, reviewStart < 0 ? session.moveCount() : Math.min(reviewStart, session.moveCount()));
		for (int i = 1; i <= n; i++) {
			String m = session.moveAt(i).notation;
			if (isPass(m)) {
				moveCount++;
				koX = -1;
			} else {
				play(m.charAt(0) == 'B' ? 1 : 2, m.charAt(1) - 'a', m.charAt(2) - 'a');
			}
		}
		for (int k = 0; reviewStart >= 0 && k < reviewMoves.size() && reviewStart + k < shown; k++) {
			int p = reviewMoves.get(k);
			play(1 + (reviewStart + k & 1), p % 64, p / 64);
		}
	}

	/** Stones the side (0 black, 1 white) has captured. */
	public int captureCount(int side) {
		return captured[side];
	}

	public boolean isSuicide(int x, int y, int color) {
		board[y][x] = color;
		boolean suicide = capture(x, y, color, false) == 0 && !free(x, y, color, new boolean[size][size]);
		board[y][x] = 0;
		return suicide;
	}

	/** Retaking at once the single stone that just captured a single stone. */
	public boolean isKo(int x, int y, int color) {
		if (x != koX || y != koY) {
			return false;
		}
		board[y][x] = color;
		boolean ko = capture(x, y, color, false) == 1 && capX == lastX && capY == lastY;
		board[y][x] = 0;
		return ko;
	}

	/** Filling one's own one-point eye: every neighbour on the board is one's own. */
	public boolean isNonsense(int x, int y, int color) {
		for (int d = 0; d < 4; d++) {
			int nx = x + DX[d], ny = y + DY[d];
			if (in(nx, ny) && board[ny][nx] != color) {
				return false;
			}
		}
		return true;
	}

	private void play(int color, int x, int y) {
		moveCount++;
		board[y][x] = color;
		int n = capture(x, y, color, true);
		captured[color - 1] += n;
		koX = n == 1 ? capX : -1;
		koY = capY;
		lastX = x;
		lastY = y;
	}

	/** Counts (and with remove, takes off) the opponent stones left without liberty by a stone at x, y. */
	private int capture(int x, int y, int color, boolean remove) {
		int n = 0, other = 3 - color;
		boolean[][] dead = new boolean[size][size];
		for (int d = 0; d < 4; d++) {
			int nx = x + DX[d], ny = y + DY[d];
			if (in(nx, ny) && board[ny][nx] == other && !dead[ny][nx] && !free(nx, ny, other, new boolean[size][size])) {
				n += mark(nx, ny, other, dead);
			}
		}
		for (int i = 0; remove && i < size; i++) {
			for (int j = 0; j < size; j++) {
				if (dead[i][j]) {
					board[i][j] = 0;
				}
			}
		}
		return n;
	}

	private int mark(int x, int y, int color, boolean[][] seen) {
		if (!in(x, y) || seen[y][x] || board[y][x] != color) {
			return 0;
		}
		seen[y][x] = true;
		capX = x;
		capY = y;
		int n = 1;
		for (int d = 0; d < 4; d++) {
			n += mark(x + DX[d], y + DY[d], color, seen);
		}
		return n;
	}

	private boolean free(int x, int y, int color, boolean[][] seen) {
		if (!in(x, y) || seen[y][x]) {
			return false;
		}
		if (board[y][x] == 0) {
			return true;
		}
		if (board[y][x] != color) {
			return false;
		}
		seen[y][x] = true;
		for (int d = 0; d < 4; d++) {
			if (free(x + DX[d], y + DY[d], color, seen)) {
				return true;
			}
		}
		return false;
	}

	private boolean in(int x, int y) {
		return x >= 0 && y >= 0 && x < size && y < size;
	}

	/** "Bdc" is black at x=3, y=2. */
	public static String notation(int side, int x, int y) {
		return "" + "BW".charAt(side) + (char) ('a' + x) + (char) ('a' + y);
	}

	public static String passNotation(int side) {
		return "BW".charAt(side) + "pass";
	}

	public static boolean isPass(String m) {
		return m.endsWith("pass");
	}

	/** "Black D4": columns A..T without I, rows counted from the bottom of the session's board. */
	public static String formatNotation(Context ctx, String m) {
		String s = ctx.getString(m.charAt(0) == 'B' ? R.string.kif_black : R.string.kif_white) + " ";
		if (isPass(m)) {
			return s + ctx.getString(R.string.kif_pass);
		}
		return s + "ABCDEFGHJKLMNOPQRST".charAt(m.charAt(1) - 'a')
				+ (GameSession.getInstance().boardSize() - (m.charAt(2) - 'a'));
	}
}
