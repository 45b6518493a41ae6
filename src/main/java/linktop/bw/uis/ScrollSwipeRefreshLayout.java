package linktop.bw.uis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** Pull-to-refresh that only starts when the given child (a WebView) is scrolled to its top. */
public class ScrollSwipeRefreshLayout extends MySwipeRefreshLayout {
	private View viewGroup;

	public ScrollSwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setViewGroup(View viewGroup) {
		this.viewGroup = viewGroup;
	}

	@Override
	public boolean canChildScrollUp() {
		return viewGroup != null ? viewGroup.canScrollVertically(-1) : super.canChildScrollUp();
	}
}
