/*
 * Adds a flag to SwipeRefreshLayout; when it is false, the layout stops intercepting touches, so
 * children get every gesture and no pull starts.
 */
package linktop.bw.uis;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** SwipeRefreshLayout whose pull gesture can be switched off. */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {
	private boolean canSwipe = true;

	public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCanSwipe(boolean canSwipe) {
		this.canSwipe = canSwipe;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// super is not called at all while canSwipe is false.
		return canSwipe && super.onInterceptTouchEvent(ev);
	}
}
