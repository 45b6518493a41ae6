/*
 * Binds a fixed array of strings to rows of the shell_item_row layout, one row per entry, and
 * shows a dot on row 1 only. The dot's state lives in newPager; showNewPagerNotify and
 * hidePagerNotify change it and ask RecyclerView to rebind just that row, so onBindViewHolder
 * reads the flag fresh. The click listener must be set before rows are created, because each
 * RowHolder gets the listener current at its creation.
 */
package linktop.bw.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.kidproject.R;

import utils.viewholders.BaseViewHolder;

/** Rows of the "More" tab; row 1 (message centre) can show a "new" dot. */
public class MoreRecyclerAdapter extends RecyclerView.Adapter<MoreRecyclerAdapter.RowHolder> {
	/**
	 * Position of the row whose dot follows newPager; every other row binds with its dot GONE.
	 */
	private static final int PAGER_ROW = 1;
	private String[] items;
	private boolean newPager;
	private BaseViewHolder.RecyclerItemClickListener listener;

	public MoreRecyclerAdapter(String[] items) {
		this.items = items;
	}

	public void setOnItemClickListerner(BaseViewHolder.RecyclerItemClickListener listener) {
		this.listener = listener;
	}

	public void showNewPagerNotify() {
		newPager = true;
		notifyItemChanged(PAGER_ROW);
	}

	public void hidePagerNotify() {
		newPager = false;
		notifyItemChanged(PAGER_ROW);
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated with attachToRoot false, since RecyclerView attaches the row itself.
		return new RowHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.shell_item_row, parent, false),
				listener);
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		holder.title.setText(items[position]);
		holder.dot.setVisibility(position == PAGER_ROW && newPager ? View.VISIBLE : View.GONE);
	}

	@Override
	public int getItemCount() {
		return items.length;
	}

	/** row of layout shell_item_row */
	public static class RowHolder extends BaseViewHolder {
		public TextView title, value;
		public ImageView dot, head;

		public RowHolder(View itemView, RecyclerItemClickListener listener) {
			super(itemView, listener, null);
			title = (TextView) itemView.findViewById(R.id.shell_row_title);
			value = (TextView) itemView.findViewById(R.id.shell_row_value);
			dot = (ImageView) itemView.findViewById(R.id.shell_row_dot);
			head = (ImageView) itemView.findViewById(R.id.img_head);
		}
	}
}
