/*
 * Builds the sheet in code each time show runs. It holds a grey title row, one row for each entry
 * of PLATFORMS labelled from the shell_share_names array, and a cancel row, all in a focusable
 * popup at the bottom of the screen. Tapping a platform closes the sheet and passes the platform
 * name to ShareUtil. The view and type are passed as well, except when the type is TYPE_SQUARE.
 */
package linktop.bw.uis;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.kidproject.R;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;
import utils.common.ShareUtil;

/** Bottom sheet of share targets; shares the square work, or the given view for other types. */
public class ShareWindow {
	/**
	 * Order matters here: entry i is labelled with names[i], so the string array needs at least as
	 * many items, in the same order.
	 */
	private static final String[] PLATFORMS = { WechatMoments.NAME, SinaWeibo.NAME };
	private Activity activity;
	private ShareUtil shareUtil;
	private View shareView;
	/**
	 * Stays TYPE_SQUARE until showType changes it. It is read when a platform row is tapped, not
	 * when the sheet is built.
	 */
	private String type = ShareUtil.TYPE_SQUARE;

	public ShareWindow(Activity activity, ShareUtil shareUtil, View shareView) {
		this.activity = activity;
		this.shareUtil = shareUtil;
		this.shareView = shareView;
	}

	/** ShareUtil.TYPE_SQUARE, TYPE_PEDOMETER or TYPE_QR */
	public void showType(String type) {
		this.type = type;
	}

	public void show(View anchor) {
		LinearLayout sheet = new LinearLayout(activity);
		sheet.setOrientation(LinearLayout.VERTICAL);
		sheet.setBackgroundColor(Color.WHITE);
		final PopupWindow window = new PopupWindow(sheet, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		String[] names = activity.getResources().getStringArray(R.array.shell_share_names);
		addItem(sheet, activity.getString(R.string.shell_share_title), null);
		for (int i = 0; i < PLATFORMS.length; i++) {
			final String platform = PLATFORMS[i];
			addItem(sheet, names[i], new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					window.dismiss();
					if (ShareUtil.TYPE_SQUARE.equals(type)) {
						shareUtil.showShare(false, platform);
					} else {
						shareUtil.showShare(false, platform, shareView, type);
					}
				}
			});
		}
		addItem(sheet, activity.getString(R.string.cancel), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				window.dismiss();
			}
		});
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
	}

	private void addItem(LinearLayout sheet, String text, View.OnClickListener listener) {
		TextView item = new TextView(activity);
		item.setText(text);
		item.setTextSize(16);
		// A null listener marks a heading row, which is shown in grey.
		item.setTextColor(listener == null ? Color.GRAY : Color.parseColor("#333333"));
		item.setGravity(Gravity.CENTER);
		// The padding is 14 dp, for example 28 px at density 2.
		int pad = (int) (14 * activity.getResources().getDisplayMetrics().density);
		item.setPadding(pad, pad, pad, pad);
		item.setOnClickListener(listener);
		sheet.addView(item);
	}
}
