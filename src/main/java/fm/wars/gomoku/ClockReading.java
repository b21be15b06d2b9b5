package fm.wars.gomoku;

public class ClockReading {
	public final long remainingMs;
	public final long graceMs;

	public ClockReading(long remainingMs, long graceMs) {
		this.remainingMs = remainingMs;
		this.graceMs = graceMs;
	}

	/** A negative elapsed time (a clock that has not started yet) counts as none. */
	public ClockReading withElapsed(long ms) {
		return new ClockReading(remainingMs - Math.max(0, ms), graceMs);
	}

	/** Expired as the server judges it: remaining plus grace below zero. */
	public boolean isExpired() {
		return remainingMs + graceMs < 0;
	}
}
