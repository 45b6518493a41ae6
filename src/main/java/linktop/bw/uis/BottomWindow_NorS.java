/*
 * Shows a full-screen, dimmed popup from layout_bottom_window_nors holding an optional prompt, two
 * caller-defined items and a cancel entry. The constructor inflates and wires everything through
 * initUi. Callers then set the items and call show with a height for the bottom spacer view.
 */
package linktop.bw.uis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.kidproject.R;

public class BottomWindow_NorS {
	private Context context;
	private PopupWindow popupWindow;
	private TextView tvPrompt, tvItemOne, tvItemTwo;
	private View viewBottom;

	public BottomWindow_NorS(Context context) {
		this.context = context;
		initUi();
	}

	@SuppressLint("InflateParams")
	public void initUi() {
		View popView = LayoutInflater.from(context).inflate(R.layout.layout_bottom_window_nors, null);
		popupWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#ac000000")));
		popupWindow.setAnimationStyle(R.style.window_anim_style_alpha);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();

		tvPrompt = (TextView) popView.findViewById(R.id.tv_window_prompt);
		tvItemOne = (TextView) popView.findViewById(R.id.tv_item_1);
		tvItemTwo = (TextView) popView.findViewById(R.id.tv_item_2);

		// A tap on the popup's root, or on the cancel entry, dismisses the popup.
		popView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		popView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		viewBottom = popView.findViewById(R.id.viwe_bottom);
	}

	/**
	 * The caller's listener is not wrapped, so it must call dismiss itself if the popup should
	 * close after the item is chosen.
	 */
	public void setOneItem(String txt, View.OnClickListener clickListener) {
		tvItemOne.setText(txt);
		tvItemOne.setOnClickListener(clickListener);
	}

	public void setTwoItem(String txt, View.OnClickListener clickListener) {
		tvItemTwo.setText(txt);
		tvItemTwo.setOnClickListener(clickListener);
	}

	public void show(View parent, int bottomHeight) {
		// 设置底部视图
		ViewGroup.LayoutParams params = viewBottom.getLayoutParams();
		// Set on every show, in pixels; for example, 120 makes the spacer 120 px tall.
		params.height = bottomHeight;
		params.width = ViewGroup.LayoutParams.MATCH_PARENT;
		viewBottom.setLayoutParams(params);

		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		// getHeight returns MATCH_PARENT (-1) as set in initUi, so for a parent at y = 300 the
		// popup is placed at y = 301.
		popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, location[0], location[1] - popupWindow.getHeight());
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	/** 显示提示文字 */
	public void showNotify(String msg) {
		// Empty or null text keeps the prompt's current text but still makes the prompt visible.
		if (!TextUtils.isEmpty(msg)) {
			tvPrompt.setText(msg);
		}
		tvPrompt.setVisibility(View.VISIBLE);
	}
}
