/*
 * Picks one of four built-in default head icons per account. The current user's index is random
 * and saved in preferences; other accounts fall back to a stable hash of their number.
 */
package utils.common;

import java.util.Random;

import android.content.Context;

import com.example.kidproject.R;
import com.zendatro.oauth.MiscUtil;

/**
 * 没有上传头像的账号使用的默认头像：当前用户登录时随机选一个并记住，其他账号按号码固定取一个
 */
public class UserHeadIconUtils {

	private static final int[] ICONS = { R.drawable.icon_head_user_0, R.drawable.icon_head_user_1,
			R.drawable.icon_head_user_2, R.drawable.icon_head_user_3 };

	private Context context;

	private UserHeadIconUtils(Context context) {
		this.context = context;
	}

	public static UserHeadIconUtils newInstance(Context context) {
		return new UserHeadIconUtils(context);
	}

	/** 当前用户还没有默认头像时随机选一个 */
	public void doRandom() {
		String key = SPUtils.USER_ICON_INDEX + MiscUtil.getNumber(SPUtils.getAccountString(context, SPUtils.USER));
		if (!SPUtils.contains(context, key)) {
			// Saves an index from 0 to 3; the contains check keeps the first pick across later
			// logins.
			SPUtils.put(context, key, new Random().nextInt(ICONS.length));
		}
	}

	/** 当前用户的默认头像 */
	public int getUserIcon() {
		return getIcon(SPUtils.getAccountString(context, SPUtils.USER));
	}

	/** 账号的默认头像 */
	public int getIcon(String account) {
		String number = String.valueOf(MiscUtil.getNumber(account));
		int index = (Integer) SPUtils.get(context, SPUtils.USER_ICON_INDEX + number,
				(number.hashCode() & 0x7fffffff) % ICONS.length);
		return ICONS[index];
	}
}
