/*
 * Shows a centred dialog from layout_item_menu as soon as it is constructed and lets callers
 * append clickable text rows to ll_base_layout. Each row is followed by a 1-pixel grey divider,
 * except rows added with addBottomItem. Rows carry only the caller's listener, so a click closes
 * the menu only if that listener calls dismiss(); touching outside the menu closes it by default.
 */
package linktop.bw.uis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.kidproject.R;

@SuppressLint("InflateParams")
public class ItemMenu {
	private Context mContext;
	private Dialog mDialog;
	private LinearLayout mBaseLayout;
	private int androidOSVersion;

	public ItemMenu(Context context) {
		mContext = context;
		androidOSVersion = getAndroidOSVersion();
		// 创建dialog
		mDialog = new Dialog(mContext);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(true);
		Window window = mDialog.getWindow();
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setGravity(Gravity.CENTER);
		mDialog.setContentView(R.layout.layout_item_menu);
		mBaseLayout = (LinearLayout) window.findViewById(R.id.ll_base_layout);
	}

	/** 隐藏Dialog */
	public void dismiss() {
		// Like BaseDialog, the real dismissal is posted after 50 ms, or 200 ms on API 21 and up.
		int delayTime = 50;
		if (androidOSVersion >= 21) {
			delayTime = 200;
		}
		mBaseLayout.postDelayed(new Runnable() {

			@Override
			public void run() {
				mDialog.dismiss();
			}
		}, delayTime);
	}

	/** 添加选项对象 */
	public void addItem(String txt, View.OnClickListener listener) {
		// Rows stack in call order; add the last row with addBottomItem so that no divider trails
		// it.
		TextView tv = getTextView(txt, listener);
		View line = getLine();
		mBaseLayout.addView(tv);
		mBaseLayout.addView(line);
	}

	/** 添加选项对象, 不带分割线 */
	public void addBottomItem(String txt, View.OnClickListener listener) {
		TextView tv = getTextView(txt, listener);
		mBaseLayout.addView(tv);
	}

	private View getLine() {
		View view = new View(mContext);
		view.setBackgroundColor(Color.parseColor("#c5c5c5"));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		view.setLayoutParams(layoutParams);
		return view;
	}

	private TextView getTextView(String text, View.OnClickListener listener) {
		TextView textView = new TextView(mContext);
		textView.setText(text);
		textView.setTextAppearance(mContext, R.style.menu_text_style);
		// Padding is in pixels (left 36, top 28, right 28, bottom 36). Because setTextColor runs
		// after setTextAppearance, black overrides any colour from menu_text_style.
		textView.setPadding(36, 28, 28, 36);
		textView.setTextColor(Color.BLACK);
		textView.setBackgroundResource(R.drawable.bg_select_rect);
		LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(tlp);
		textView.setOnClickListener(listener);
		return textView;
	}

	private int getAndroidOSVersion() {
		int osVersion;
		try {
			// The API level is used only to choose the dismiss delay.
			osVersion = Build.VERSION.SDK_INT;
		} catch (NumberFormatException e) {
			try {
				osVersion = Integer.valueOf(Build.VERSION.SDK);
			} catch (Exception e2) {
				osVersion = 0;
			}
		}
		return osVersion;
	}

	/*************************** 以下方法跟Dialog的相同 ***********************************/
	public void setCanceledOnTouchOutside(boolean cancel) {
		mDialog.setCanceledOnTouchOutside(cancel);
	}

	public void setCancelable(boolean flag) {
		mDialog.setCancelable(flag);
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}

}
