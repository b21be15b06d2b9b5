package fm.wars.gomoku;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread four times a second until remaining() is read. */
public class ClockTimer {
	private final long startTime;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	public ClockTimer(long startTime, final Runnable tick) {
		this.startTime = startTime;
		loop = new Runnable() {
			public void run() {
				// Posted before the tick, so a tick that stops the timer removes it.
				handler.postDelayed(this, 250);
				tick.run();
			}
		};
		handler.post(loop);
	}

	/** Stops the timer; the ms it has run since startTime, never below 0. */
	public long remaining() {
		handler.removeCallbacks(loop);
		return Math.max(0, System.currentTimeMillis() - startTime);
	}
}
