package utils.objects;

import java.util.Timer;

/**
 * The process-wide timer of the periodic location task. A cancelled Timer cannot schedule again,
 * so cancel also drops the instance and the next getInstanse hands out a fresh one.
 */
public class CmdTimer extends Timer {
	private static CmdTimer instance;

	public static synchronized CmdTimer getInstanse() {
		if (instance == null) {
			instance = new CmdTimer();
		}
		return instance;
	}

	@Override
	public void cancel() {
		super.cancel();
		synchronized (CmdTimer.class) {
			if (instance == this) {
				instance = null;
			}
		}
	}
}
