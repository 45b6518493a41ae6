/*
 * Lets an adapter pass its callbacks in at construction instead of wiring views itself. The holder
 * registers itself on the row view and forwards each event with the row's current position.
 */
package utils.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** RecyclerView holder that reports clicks and long clicks on its row with the adapter position. */
public class BaseViewHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnLongClickListener {
	private final RecyclerItemClickListener onClickListener;
	private final RecyclerItemLongClickListener onLongClickListener;

	public BaseViewHolder(View itemView, RecyclerItemClickListener onClickListener,
			RecyclerItemLongClickListener onLongClickListener) {
		super(itemView);
		this.onClickListener = onClickListener;
		this.onLongClickListener = onLongClickListener;
		// Because only a non-null listener is registered, onClick and onLongClick run only when
		// their listener exists.
		if (onClickListener != null) {
			itemView.setOnClickListener(this);
		}
		if (onLongClickListener != null) {
			itemView.setOnLongClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// getAdapterPosition can be RecyclerView.NO_POSITION while an update is pending, so
		// handlers should check it.
		onClickListener.onItemClick(v, getAdapterPosition());
	}

	@Override
	public boolean onLongClick(View v) {
		return onLongClickListener.onItemLongClick(v, getAdapterPosition());
	}

	public interface RecyclerItemClickListener {
		void onItemClick(View view, int position);
	}

	public interface RecyclerItemLongClickListener {
		boolean onItemLongClick(View view, int position);
	}
}
