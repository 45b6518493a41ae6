/*
 * After the normal draw, finds the nearest pinned-type row at or above the first visible position
 * and paints a cached copy of it over the top of the list. The copy is rebuilt only when the
 * section changes or the adapter data changes.
 */
package linktop.bw.uis;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/** ListView whose section rows (pinned view types) stay at the top while their section scrolls. */
public class PinnedSectionListView extends ListView {

	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	private View pinned;
	private int pinnedPos = -1;

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void handleDataChanged() {
		super.handleDataChanged();
		// Forces a fresh pinned view after a data change, since the cached one may show stale
		// content.
		pinnedPos = -1;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		ListAdapter adapter = getAdapter();
		if (!(adapter instanceof PinnedSectionListAdapter) || getChildCount() == 0) {
			return;
		}
		PinnedSectionListAdapter pa = (PinnedSectionListAdapter) adapter;
		int first = getFirstVisiblePosition();
		int section = first;
		while (section >= 0 && !pa.isItemViewTypePinned(pa.getItemViewType(section))) {
			section--;
		}
		// Nothing is drawn when no section row precedes the top, or when the section row is itself
		// the first child and has not scrolled past the top.
		if (section < 0 || (section == first && getChildAt(0).getTop() >= 0)) {
			return;
		}
		if (section != pinnedPos) {
			pinned = pa.getView(section, null, this);
			int width = getWidth() - getPaddingLeft() - getPaddingRight();
			pinned.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			pinned.layout(0, 0, width, pinned.getMeasuredHeight());
			pinnedPos = section;
		}
		// the next section row pushes the pinned one up
		int offset = 0;
		for (int i = 1; i < getChildCount() && first + i < pa.getCount(); i++) {
			if (pa.isItemViewTypePinned(pa.getItemViewType(first + i))) {
				// For example, a 60 px pinned view with the next section row at top 40 gives an
				// offset of -20, so the pinned view slides up 20 px; a top of 60 or more gives 0.
				offset = Math.min(0, getChildAt(i).getTop() - pinned.getHeight());
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		pinned.draw(canvas);
		canvas.restore();
	}
}
