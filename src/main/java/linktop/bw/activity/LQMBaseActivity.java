package linktop.bw.activity;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.kidproject.R;

/**
 * Fills a Toolbar with three slots (left -1, centre 0, right 1), each an optional icon and a text,
 * plus an anchor under the toolbar, a message red dot and the in-call (earpiece) mark.
 */
public class LQMBaseActivity {
	public Context mContext;
	public View viewToolAnchor;
	private View[] slots = new View[3];
	private ImageView[] icons = new ImageView[3];
	private TextView[] texts = new TextView[3];
	private View msgRedot, inCall;

	public void findAndRegisterView(Toolbar toolbar) {
		View v = LayoutInflater.from(mContext).inflate(R.layout.shell_toolbar_items, toolbar, false);
		toolbar.setContentInsetsAbsolute(0, 0);
		toolbar.addView(v, new Toolbar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		int[] slotIds = { R.id.shell_tb_left, R.id.shell_tb_center, R.id.shell_tb_right };
		int[] iconIds = { R.id.shell_tb_left_icon, R.id.shell_tb_center_icon, R.id.shell_tb_right_icon };
		int[] textIds = { R.id.shell_tb_left_text, R.id.shell_tb_center_text, R.id.shell_tb_right_text };
		for (int i = 0; i < 3; i++) {
			slots[i] = v.findViewById(slotIds[i]);
			icons[i] = (ImageView) v.findViewById(iconIds[i]);
			texts[i] = (TextView) v.findViewById(textIds[i]);
		}
		msgRedot = v.findViewById(R.id.shell_tb_msg_dot);
		inCall = v.findViewById(R.id.shell_tb_in_call);
		viewToolAnchor = v.findViewById(R.id.shell_tb_anchor);
	}

	/**
	 * icon: 0 none, a drawable id, or -11 with text "default" for the back button (which finishes
	 * activity when listener is null). Empty text and no icon hide the slot.
	 */
	public void setToolbar(int position, int icon, String text, View.OnClickListener listener, Context activity) {
		int i = position + 1;
		boolean back = icon == -11 && "default".equals(text);
		if (back) {
			text = mContext.getString(R.string.shell_back);
			if (listener == null && activity instanceof Activity) {
				listener = finishListener((Activity) activity);
			}
		}
		icons[i].setVisibility(icon > 0 ? View.VISIBLE : View.GONE);
		if (icon > 0) {
			icons[i].setImageResource(icon);
		}
		texts[i].setText(text);
		slots[i].setOnClickListener(listener);
		slots[i].setClickable(listener != null);
		slots[i].setVisibility(icon > 0 || !TextUtils.isEmpty(text) ? View.VISIBLE : View.INVISIBLE);
	}

	static View.OnClickListener finishListener(final Activity a) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				a.finish();
			}
		};
	}

	public void isModeInCall(boolean inCall) {
		this.inCall.setVisibility(inCall ? View.VISIBLE : View.GONE);
	}

	public void showMsgRedot() {
		msgRedot.setVisibility(View.VISIBLE);
	}

	public void hideMsgRedot() {
		msgRedot.setVisibility(View.GONE);
	}
}
