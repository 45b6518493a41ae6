/*
 * Drives the content child with ViewDragHelper between left 0 and range, which is 70% of the
 * layout width, and tracks the current offset in left. Every position change goes through
 * dispatchDrag, which reports the fraction and fires onOpen or onClose once each time either end
 * is reached. The layout needs at least two children, because onFinishInflate takes child 1 as the
 * content.
 */
package linktop.utils.ui.dragview;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Side drawer: child 0 is the menu, child 1 the main content, which slides right to show the menu.
 * It is dragged open from the left edge, dragged or tapped closed.
 */
public class DragLayout extends FrameLayout {

	public interface DragListener {
		void onOpen();

		void onDrag(float percent);

		void onClose();
	}

	private ViewDragHelper helper;
	private View main;
	private int range, left;
	private boolean opened;
	private DragListener listener;

	public DragLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		helper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
			@Override
			public boolean tryCaptureView(View child, int pointerId) {
				// Direct captures happen only while the drawer is open; a closed drawer can only
				// be grabbed through the left-edge drag below.
				return child == main && left > 0;
			}

			@Override
			public void onEdgeDragStarted(int edgeFlags, int pointerId) {
				helper.captureChildView(main, pointerId);
			}

			@Override
			public int clampViewPositionHorizontal(View child, int l, int dx) {
				return Math.max(0, Math.min(l, range));
			}

			@Override
			public int getViewHorizontalDragRange(View child) {
				return range;
			}

			@Override
			public void onViewPositionChanged(View changedView, int l, int top, int dx, int dy) {
				left = l;
				dispatchDrag();
			}

			@Override
			public void onViewReleased(View releasedChild, float xvel, float yvel) {
				// A rightward fling opens the drawer and any leftward one closes it. Without
				// velocity, the halfway point decides: a width of 1000 gives range 700, so a
				// release at 400 opens and one at 300 closes.
				if (xvel > 0 || (xvel == 0 && left > range / 2)) {
					open();
				} else {
					close();
				}
			}
		});
		helper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
	}

	public void setDragListener(DragListener listener) {
		this.listener = listener;
	}

	private void dispatchDrag() {
		if (listener != null) {
			// The fraction runs from 0 to 1; for example, left 350 of 700 gives 0.5. A zero range
			// reports 0 instead of dividing by zero.
			listener.onDrag(range == 0 ? 0 : left / (float) range);
		}
		// The opened flag stops onOpen and onClose from firing again while the position stays at
		// the same end.
		if (left == range && !opened) {
			opened = true;
			if (listener != null) listener.onOpen();
		} else if (left == 0 && opened) {
			opened = false;
			if (listener != null) listener.onClose();
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		main = getChildAt(1);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		range = (int) (w * 0.7f);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// super places the content back at 0, so the stored offset is reapplied to keep an open
		// drawer open across layouts.
		main.offsetLeftAndRight(left);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// While the drawer is open, touches over the shifted content are taken here, so the
		// content does not react and a tap can close the drawer.
		return helper.shouldInterceptTouchEvent(ev) || (isOpen() && ev.getX() > left);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		helper.processTouchEvent(ev);
		// Only a tap closes the drawer here; an idle drag state means the touch never turned into
		// a drag.
		if (ev.getAction() == MotionEvent.ACTION_UP && isOpen()
				&& helper.getViewDragState() == ViewDragHelper.STATE_IDLE && ev.getX() > left) {
			close();
		}
		return true;
	}

	@Override
	public void computeScroll() {
		if (helper.continueSettling(true)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	public void open() {
		if (helper.smoothSlideViewTo(main, range, 0)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	public void close() {
		if (helper.smoothSlideViewTo(main, 0, 0)) {
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	/** true while any of the menu shows */
	public boolean isOpen() {
		return left > 0;
	}
}
