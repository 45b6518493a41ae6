package linktop.bw.uis;

import android.content.Context;

/** Bottom sheet with a prompt line, two items and cancel: the same window as BottomWindow_NorS. */
public class BottomWindow extends BottomWindow_NorS {

	public BottomWindow(Context context) {
		super(context);
	}
}
