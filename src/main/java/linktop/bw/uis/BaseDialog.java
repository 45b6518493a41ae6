/*
 * Builds a centred, title-less dialog from layout_base_dialog and shows it during construction, so
 * callers set the title, message, custom view and buttons on a dialog that is already visible.
 * Positive and negative buttons start with the ok and cancel strings and a listener that
 * dismisses. setNeutralButton makes the neutral button and its divider visible. Every button
 * dismissal goes through dismiss(), which delays the real Dialog.dismiss by an amount chosen from
 * the API level read once in the constructor; the last three methods forward to the wrapped
 * Dialog.
 */
package linktop.bw.uis;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.kidproject.R;

@SuppressLint("InflateParams")
public class BaseDialog {
	private Context mContext;
	private Dialog mDialog;
	private TextView tvTitle;
	private LinearLayout dialogView;
	private Button btnPos, btnNeu, btnNag;
	private View viewMid1, viewMid2;
	private int androidOSVersion;

	public BaseDialog(Context context) {
		mContext = context;
		androidOSVersion = getAndroidOSVersion();
		// 创建dialog
		mDialog = new Dialog(mContext);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The dialog becomes visible here, inside the constructor; every later setter changes a
		// dialog that is already on screen.
		mDialog.show();
		mDialog.setCanceledOnTouchOutside(false);
		Window window = mDialog.getWindow();
		// Colour 0 is fully transparent, so only the layout's own background shows.
		window.setBackgroundDrawable(new ColorDrawable(0));
		window.setGravity(Gravity.CENTER);
		mDialog.setContentView(R.layout.layout_base_dialog);
		tvTitle = (TextView) window.findViewById(R.id.tv_dialog_title);
		dialogView = (LinearLayout) window.findViewById(R.id.ll_dialog_view);
		btnPos = (Button) window.findViewById(R.id.btn_pos);
		btnNeu = (Button) window.findViewById(R.id.btn_neu);
		btnNag = (Button) window.findViewById(R.id.btn_nag);
		viewMid1 = window.findViewById(R.id.view_mid1);
		viewMid2 = window.findViewById(R.id.view_mid2);

		// 默认设置确定和取消按钮
		setPositiveButton(null, null);
		setNegativeButton(null, null);
	}

	/** 设置确定按钮 */
	public void setPositiveButton(String txt, View.OnClickListener listener) {

		// Empty or null text falls back to the ok string; a null listener falls back to
		// dismissing.
		if ("".equals(txt) || txt == null) {
			txt = mContext.getString(R.string.ok);
		}
		btnPos.setText(txt);

		if (listener == null) {
			listener = this.getDismissListener();
		}
		btnPos.setOnClickListener(listener);
	}

	/** 设置正中间按钮 */
	public void setNeutralButton(String txt, View.OnClickListener listener) {
		btnNeu.setVisibility(View.VISIBLE);
		viewMid1.setVisibility(View.VISIBLE);
		// Unlike the positive and negative setters, null text is not replaced by a default here.
		btnNeu.setText(txt);

		if (listener == null) {
			listener = this.getDismissListener();
		}
		btnNeu.setOnClickListener(listener);
	}

	/** 设置取消按钮 */
	public void setNegativeButton(String txt, View.OnClickListener listener) {

		if ("".equals(txt) || txt == null) {
			txt = mContext.getString(R.string.cancel);
		}
		btnNag.setText(txt);

		if (listener == null) {
			listener = this.getDismissListener();
		}
		btnNag.setOnClickListener(listener);
	}

	/** 设置确定按钮 */
	public void setPositiveButton(View.OnClickListener listener) {
		String txt = mContext.getString(R.string.ok);
		btnPos.setText(txt);

		if (listener == null) {
			listener = this.getDismissListener();
		}
		btnPos.setOnClickListener(listener);
	}

	/** 设置取消按钮 */
	public void setNegativeButton(View.OnClickListener listener) {
		String txt = mContext.getString(R.string.cancel);
		btnNag.setText(txt);

		if (listener == null) {
			listener = this.getDismissListener();
		}
		btnNag.setOnClickListener(listener);
	}

	/** 隐藏确定按钮 */
	public void hidePositiveButton() {
		// Hiding one button also hides viewMid2 and gives the remaining button the single-button
		// background: ripple on API 21 and up, plain below.
		viewMid2.setVisibility(View.GONE);
		int bg_btnStyle = R.drawable.bg_btn_base_dialog;
		if (androidOSVersion >= 21) {
			bg_btnStyle = R.drawable.ripple_btn_base_dialog;
		}
		btnNag.setBackgroundResource(bg_btnStyle);
		btnPos.setVisibility(View.GONE);
	}

	/** 隐藏取消按钮 */
	public void hideNagativeButton() {
		viewMid2.setVisibility(View.GONE);
		int bg_btnStyle = R.drawable.bg_btn_base_dialog;
		if (androidOSVersion >= 21) {
			bg_btnStyle = R.drawable.ripple_btn_base_dialog;
		}
		btnPos.setBackgroundResource(bg_btnStyle);
		btnNag.setVisibility(View.GONE);
	}

	/** 隐藏dialog */
	public void dismiss() {
		// The real dismissal is posted on the content layout after 50 ms, or 200 ms from API 21,
		// rather than run at once.
		int delayTime = 50;
		if (androidOSVersion >= 21) {
			delayTime = 200;
		}
		dialogView.postDelayed(new Runnable() {

			@Override
			public void run() {
				mDialog.dismiss();
			}
		}, delayTime);
	}

	/** 设置标题 */
	public void setTitle(String title) {
		tvTitle.setText(title);
	}

	/** 设置标题 */
	public void setTitle(int title) {
		tvTitle.setText(title);
	}

	/** 设置消息内容 */
	public void setMessage(String msg) {
		// Clears any earlier content, including a custom view or checkboxes; empty or null text
		// shows the literal null.
		dialogView.removeAllViews();
		TextView textView = new TextView(mContext);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		textView.setTextColor(Color.parseColor("#676767"));
		textView.setText(TextUtils.isEmpty(msg) ? "null." : msg);
		dialogView.addView(textView);
	}

	/** 设置消息内容 */
	public void setMessage(int msg) {
		dialogView.removeAllViews();
		TextView textView = new TextView(mContext);
		// The resource-id overload uses 16 sp, while the String overload uses 18 sp.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		textView.setTextColor(Color.parseColor("#676767"));
		textView.setText(msg);
		dialogView.addView(textView);
	}

	/** 添加复选框 */
	public void setCheckBox(String text,
			CompoundButton.OnCheckedChangeListener l) {
		// The checkbox is appended without clearing, so add it after setMessage or setCustomView,
		// which remove existing children.
		CheckBox chbox = new CheckBox(mContext);
		chbox.setText(text);
		chbox.setPadding(0, 0, 0, 0);
		chbox.setGravity(Gravity.CENTER_VERTICAL);
		if (null != l) {
			chbox.setOnCheckedChangeListener(l);
		}
		dialogView.addView(chbox);
	}

	/** 设置自定义视图 */
	public void setCustomView(View view) {
		dialogView.removeAllViews();
		if (null != view) {
			dialogView.addView(view);
		}
	}

	private int getAndroidOSVersion() {
		int osVersion;
		try {
			// Build.VERSION.SDK holds the API level as a string. A value that does not parse
			// counts as 0, which selects the pre-21 backgrounds and the 50 ms delay.
			osVersion = Integer.valueOf(Build.VERSION.SDK);
		} catch (NumberFormatException e) {
			osVersion = 0;
		}
		return osVersion;
	}

	/**
	 * Each call returns a new listener that goes through dismiss(), so button clicks get the
	 * delayed dismissal.
	 */
	private View.OnClickListener getDismissListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		};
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
