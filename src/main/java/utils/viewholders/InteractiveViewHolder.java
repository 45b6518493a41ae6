/*
 * Looks up every view of all four row layouts once, so the adapter binds by field and must check
 * for null wherever a view belongs to only some row types. Click and long-click handling comes
 * from BaseViewHolder.
 */
package utils.viewholders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.kidproject.R;

/**
 * A row of the chat list (layouts item_interactive_admin, _admin_command, _follow, _follow_commad).
 * A view the row type's layout lacks stays null (e.g. ibResend outside the admin text row).
 */
public class InteractiveViewHolder extends BaseViewHolder {
	public TextView tvDate, tvMsg, tvNickName, tvMessageState, tvLen;
	public View tvSos, tvReload, progress;
	public ImageView ivRecord, ivHead;
	public ImageButton ibResend;
	public LinearLayout llMsg;

	public InteractiveViewHolder(View itemView, int viewType, RecyclerItemClickListener onClickListener,
			RecyclerItemLongClickListener onLongClickListener) {
		// Listeners are set on the whole row before any lookup, so a tap anywhere on the row
		// reports its position.
		super(itemView, onClickListener, onLongClickListener);
		tvDate = itemView.findViewById(R.id.tv_date);
		tvMsg = itemView.findViewById(R.id.tv_msg);
		tvNickName = itemView.findViewById(R.id.tv_nick_name);
		tvMessageState = itemView.findViewById(R.id.tv_message_state);
		tvLen = itemView.findViewById(R.id.tv_len);
		// Typed as plain View, so the layouts may use any widget kind for these ids.
		tvSos = itemView.findViewById(R.id.tv_sos);
		tvReload = itemView.findViewById(R.id.tv_reload);
		progress = itemView.findViewById(R.id.progress);
		ivRecord = itemView.findViewById(R.id.iv_record);
		ivHead = itemView.findViewById(R.id.iv_head);
		ibResend = itemView.findViewById(R.id.ib_resend);
		llMsg = itemView.findViewById(R.id.ll_msg);
	}
}
