package linktop.bw.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.kidproject.R;

import linktop.bw.fragment.AccAndSecFragment;
import utils.viewholders.BaseViewHolder;

/** Rows of the account page: 0 head image (R.id.img_head, clicks go to the fragment), then row p shows titles[p-1] and values[p-1]. */
public class AccAndSecRecyclerAdapter extends RecyclerView.Adapter<MoreRecyclerAdapter.RowHolder> {
	private AccAndSecFragment fragment;
	private BaseViewHolder.RecyclerItemClickListener listener;
	private String[] titles = {}, values = {};
	private Bitmap headBitmap;
	private View headImg;

	public AccAndSecRecyclerAdapter(AccAndSecFragment fragment) {
		this.fragment = fragment;
	}

	public void setOnItemClickListerner(BaseViewHolder.RecyclerItemClickListener listener) {
		this.listener = listener;
	}

	/** values[i] belongs to titles[i]; initial tells the first fill from later changes (the profile read from the server) */
	public void setData(boolean initial, String[] titles, String[] values) {
		this.titles = titles;
		this.values = values == null ? new String[0] : values;
		notifyDataSetChanged();
	}

	public void setHeadImageBitmap(Bitmap bitmap) {
		headBitmap = bitmap;
		notifyItemChanged(0);
	}

	/** the head image view, once the head row is shown */
	public View getHeadImg() {
		return headImg;
	}

	@Override
	public MoreRecyclerAdapter.RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new MoreRecyclerAdapter.RowHolder(LayoutInflater.from(parent.getContext())
				.inflate(R.layout.shell_item_row, parent, false), listener);
	}

	@Override
	public void onBindViewHolder(MoreRecyclerAdapter.RowHolder holder, int position) {
		boolean head = position == 0;
		holder.head.setVisibility(head ? View.VISIBLE : View.GONE);
		holder.value.setVisibility(head ? View.GONE : View.VISIBLE);
		if (head) {
			holder.title.setText(R.string.acc_head_image);
			headImg = holder.head;
			holder.head.setOnClickListener(fragment);
			holder.head.setImageBitmap(headBitmap);
		} else {
			holder.title.setText(titles[position - 1]);
			holder.head.setOnClickListener(null);
			holder.value.setText(position <= values.length ? values[position - 1] : "");
		}
	}

	@Override
	public int getItemCount() {
		return titles.length + 1;
	}
}
