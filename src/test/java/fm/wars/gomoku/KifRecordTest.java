/*
 * Unit tests for board replay in KifRecord and for the clock classes. replay resets the info of
 * one GameSession to a 9x9 board with the given handicap and notations. It then loads a KifRecord
 * with -1, -1, null, which replays the whole game with no review branch. Cells hold 0 for empty, 1
 * for black and 2 for white. A notation such as "Bfg" places black at board[5][6], with columns
 * and rows counted from 'a'.
 */
package fm.wars.gomoku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

public class KifRecordTest extends AppTest {
    private final GameSession game = new GameSession();

    private KifRecord replay(int[] handicap, String... moves) {
        game.info = new GameSession.GameInfo();
        game.info.size = 9;
        game.info.position.handicap = handicap;
        for (String m : moves) {
            GameSession.MoveRecord move = new GameSession.MoveRecord();
            move.notation = m;
            game.info.moves.add(move);
        }
        KifRecord kif = new KifRecord();
        kif.load(game, -1, -1, null);
        return kif;
    }

    /** A corner capture and a ko capture: counts, suicide, simple ko and the own-eye rule. */
    @Test
    public void capturesAndRefusals() {
        // Black's "Bab" captures the corner white stone, and "Bgf" captures white "Wff", so black
        // has 2 captures and white none. Two black moves in a row are replayed as written.
        KifRecord kif = replay(null, "Waa", "Bba", "Bab",
                "Bfe", "Wge", "Bef", "Wff", "Whf", "Bfg", "Wgg", "Bgf");
        assertEquals(11, kif.moveCount);
        assertEquals(0, kif.board[0][0]);
        assertEquals(0, kif.board[5][5]);
        assertEquals(1, kif.board[5][6]);
        assertEquals(2, kif.captureCount(0));
        assertEquals(0, kif.captureCount(1));
        // White at the empty corner has no liberty and captures nothing, so it is suicide. White
        // at (5,5) captures the black stone "Bgf", so it is not. Black filling its own corner is
        // not suicide.
        assertTrue(kif.isSuicide(0, 0, 2));
        assertFalse(kif.isSuicide(5, 5, 2));
        assertFalse(kif.isSuicide(0, 0, 1));
        // Retaking at (5,5) at once is ko, but after two passes the same point is no longer ko.
        assertTrue(kif.isKo(5, 5, 2));
        assertFalse(replay(null, "Waa", "Bba", "Bab",
                "Bfe", "Wge", "Bef", "Wff", "Whf", "Bfg", "Wgg", "Bgf", "Wpass", "Bpass").isKo(5, 5, 2));
        // Only black filling its own single-point eye counts as nonsense; the same point for white
        // is a suicide case instead.
        assertTrue(kif.isNonsense(0, 0, 1));
        assertFalse(kif.isNonsense(0, 0, 2));
        assertFalse(kif.isNonsense(2, 0, 1));
    }

    /** Handicap stones are black; review moves cut the game's later moves and alternate by position. */
    @Test
    public void handicapStonesAndReviewBranch() {
        // Handicap points are x * 64 + y, so 2 * 64 + 6 becomes black at board[2][6].
        KifRecord kif = replay(new int[]{2 * 64 + 6, 6 * 64 + 2}, "Wee");
        assertEquals(1, kif.board[2][6]);
        assertEquals(1, kif.board[6][2]);
        assertEquals(2, kif.board[4][4]);
        replay(null, "Bee", "Wdd", "Bcc");
        kif = new KifRecord();
        // With 3 and 1, the first game move "Bee" is kept and the later "Wdd" is cut. Review
        // points 0 and 64 then land at (0,0) as white and (1,0) as black. With 2 instead of 3,
        // only the first review move shows.
        kif.load(game, 3, 1, Arrays.asList(0, 64));
        assertEquals(1, kif.board[4][4]);
        assertEquals(0, kif.board[3][3]);
        assertEquals(2, kif.board[0][0]);
        assertEquals(1, kif.board[1][0]);
        kif = new KifRecord();
        kif.load(game, 2, 1, Arrays.asList(0, 64));
        assertEquals(0, kif.board[1][0]);
    }

    /** A clock runs out only past its grace; the timer ticks until read and reports time since its start. */
    @Test
    public void clocks() {
        // Expiry needs elapsed time beyond 1000 + 2000 = 3000, so 2500 is not expired and 3001 is.
        // A negative elapsed time leaves the remaining time at 1000.
        ClockReading clock = new ClockReading(1000, 2000);
        assertFalse(clock.withElapsed(2500).isExpired());
        assertTrue(clock.withElapsed(3001).isExpired());
        assertEquals(1000, clock.withElapsed(-500).remainingMs);
        int[] ticks = {0};
        // The timer starts 500 ms in the past. After one second of looper time it has ticked at
        // least 4 times and reports at least 500.
        ClockTimer timer = new ClockTimer(System.currentTimeMillis() - 500, () -> ticks[0]++);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(ticks[0] >= 4);
        assertTrue(timer.remaining() >= 500);
        int n = ticks[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After remaining() has been read, further looper time adds no ticks.
        assertEquals(n, ticks[0]);
        // For a start 5 seconds ahead, remaining() reports 0.
        assertEquals(0, new ClockTimer(System.currentTimeMillis() + 5000, () -> {}).remaining());
    }
}
