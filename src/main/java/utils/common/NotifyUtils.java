/*
 * Plays feedback for an incoming notification according to the per-account settings kept by
 * SPUtils. notify reads the vibrate and voice switches for the account string stored under
 * "_userI", then vibrates with a short pattern and/or plays a sound. voice picks the sound from a
 * stored index: 0 means the system default notification sound, and n means entry n-1 of the
 * device's notification ringtone list.
 */
package utils.common;

import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import com.zendatro.oauth.MiscUtil;

public class NotifyUtils {

	public static void notify(Context context) {

		// A null context skips all feedback silently.
		if (context != null) {
			String accString = SPUtils.getAccountString(context,
					"_userI");

			boolean isvibrate = SPUtils.getSysSetting(context, accString,
					"vibrate");
			boolean isvoice = SPUtils.getSysSetting(context, accString,
					"voice");

			if (isvibrate) {
				// Vibrator treats the first value as a delay and then alternates on and off: wait
				// 100 ms, buzz 200, pause 100, buzz 200, about 600 ms in all.
				long[] pattern = { 100, 200, 100, 200 };
				NotifyUtils.Vibrate(context, pattern, false);
			}

			if (isvoice) {
				voice(context);
			}

		}

	}

	// 震动
	/**
	 * 震动1.5秒
	 * 
	 * @param context
	 */
	public static void vibrate(Context context) {
		Vibrator vib = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		vib.vibrate(1500);
	}

	/**
	 * 震动 长度为pattern.length 成对出现 奇数为关闭 偶数为打开 单位：ms isRepeat 是否循环
	 * 
	 * @param context
	 * @param pattern
	 * @param isRepeat
	 */
	public static void Vibrate(Context context, long[] pattern, boolean isRepeat) {
		Vibrator vib = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		// With isRepeat the pattern loops from index 1, skipping the initial delay, until the
		// Vibrator is cancelled; -1 plays it once.
		vib.vibrate(pattern, isRepeat ? 1 : -1);
	}

	// 铃声
	public static void voice(Context context) {

		String accString = SPUtils.getAccountString(context, "_userI");

		accString = MiscUtil.getNumber(accString);

		// The account number extracted from the account string scopes the key, so each account
		// keeps its own ringtone choice; with nothing stored it defaults to 0.
		int position = (Integer) SPUtils.get(context,
				"ring_index_" + accString, 0);

		if (position == 0) {
			Uri notification = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			if (r != null)
				r.play();
		} else {
			try {
				// The stored index is one-based, so position 3 selects list entry 2. Any failure
				// while looking up or playing the ringtone is only printed, and no sound plays.
				RingtoneManager RingtoneMgr = new RingtoneManager(context);
				RingtoneMgr.setType(RingtoneManager.TYPE_NOTIFICATION);
				// Loads the ringtone list so getRingtone can look up by index; closed once it has.
				Cursor cursor = RingtoneMgr.getCursor();

				// 内置铃声
				Ringtone mRingtone = RingtoneMgr.getRingtone(position - 1);
				cursor.close();
				if (mRingtone != null)
					mRingtone.play();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
