/*
 * Wraps ShareSDK's one-key share dialog and reports each share's result. A caller obtains the
 * shared instance through getInstance, optionally sets text, picture and link, then calls one of
 * the showShare overloads. Each overload builds an OnekeyShare and registers this object as both
 * the result listener and the content customizer. ShareSDK then calls onShare to tag the outgoing
 * parameters with the current shareType, and calls onComplete, onCancel or onError. These forward
 * to the optional SquareController and post a code to mHandler, which turns the code into a toast.
 */
package utils.common;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.OnekeyShareTheme;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.example.kidproject.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import linktop.bw.controller.SquareController;
import linktop.bw.uis.ToastUtil;

@SuppressLint("HandlerLeak")
public class ShareUtil implements PlatformActionListener, ShareContentCustomizeCallback {

	/**
	 * Values for shareType. The current value is both the Umeng event key in shareMap and the
	 * single tag that onShare attaches.
	 */
	public static final String TYPE_SQUARE = "Share_Square";
	public static final String TYPE_PEDOMETER = "Share_Pedometer";
	public static final String TYPE_QR = "Share_Qr";

	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

	/**
	 * Message codes handled by mHandler. WECHAT_APP_NO_FOUND is 0, so a bare sendEmptyMessage(0)
	 * also means the client is missing.
	 */
	private final static int SHARE_SUCCESS = 1;
	private final static int SHARE_CANCELED = 2;
	private final static int SHARE_ERROR = 3;
	private final static int WECHAT_APP_NO_FOUND = 0;

	private SquareController  squareFragmentController;
	/**
	 * This is static and shared by every instance. Each constructor or getInstance call replaces
	 * it, and all toasts and resource lookups use the most recent activity.
	 */
	private static AppCompatActivity mContext;
	private String urlForWechat;
	private String txt = "";
	private String picURIs;// 本地文件需要加上前缀 file:///
	private static ShareUtil mShareUtil;
    /**
     * Shared by showShare and the later callbacks. If a second share starts before the first one's
     * callbacks arrive, those callbacks see the new type. It stays "unKnown" until a showShare
     * runs.
     */
    private String shareType = "unKnown";
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the instance, so
	 * toasts run on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// -1 is a sentinel: any other what value leaves it unchanged, and no toast is shown.
			int toastMsg = -1;
			switch (msg.what) {
				case WECHAT_APP_NO_FOUND:
					toastMsg = R.string.wechat_client_inavailable;
					break;
				case SHARE_SUCCESS:
					toastMsg = R.string.share_completed;
					break;
				case SHARE_CANCELED:
					toastMsg = R.string.share_canceled;
					break;
				case SHARE_ERROR:
					toastMsg = R.string.share_failed;
					break;
				default:
					break;
			}
			if (toastMsg != -1){
				ToastUtil.show(mContext, toastMsg);
			}
		}
	};
	/**
	 * Never cleared, so keys from earlier share types stay in the map. For example, a square share
	 * on one platform followed by a pedometer share on another sends both keys with the second
	 * event.
	 */
	private Map<String, String> shareMap;

	/**
	 * 初始化ShareSDK
	 */
	public ShareUtil(AppCompatActivity context) {
		// The static context is set before initialisation, but the SDK itself receives the
		// application context.
		mContext = context;
		ShareSDK.initSDK(mContext.getApplicationContext());
		shareMap = new HashMap<String, String>();
	}

	/**
	 * 默认单例模式
	 */
	public static ShareUtil getInstance(AppCompatActivity context) {
		// Only the first call creates the object; later calls only swap the static context. txt,
		// picURIs, the URL and the controller therefore carry over from earlier callers.
		if (mShareUtil == null) {
			mShareUtil = new ShareUtil(context);
		}
		mContext = context;
		return mShareUtil;
	}

	/**
	 * 设置分享中的text值
	 */
	public void setTxt(String txt) {
		this.txt = txt;
	}

	/**
	 * 设置分享中的图片
	 * @param picURIs  设置本地文件需要加上前缀 file:///
	 */
	public void setPicURIs(String picURIs) {
		this.picURIs = picURIs;
	}

	/**
	 * 分享的连接将会跳转到的地址
	 */
	public void setUrlForWechat(String urlForWechat) {
		this.urlForWechat = urlForWechat;
	}

	/**
	 * 通过回调来反馈分享时信息
	 * 通过SquareFragment调用分享 需要设置该参数 横竖屏切换时 请重新设置
	 */
	public void setWebViewController(SquareController squareFragmentController) {
		this.squareFragmentController = squareFragmentController;
	}

	/**
	 * 设置微信对于分享的方式的规定
	 * @param isBypassApproval 直接分享 和 以ShareSDK授权页面形式分享
	 */
	public void setWechatShareStyle(boolean isBypassApproval) {
		// Stores the "BypassApproval" flag in the WechatMoments platform settings, so it affects
		// only that platform.
		HashMap<String,Object> map=new HashMap<>();
		map.put("BypassApproval", isBypassApproval);
		ShareSDK.setPlatformDevInfo("WechatMoments", map);
	}

	/**
	 * 广场作品分享
	 */
	public void showShare(boolean silent, String platform) {
		shareType = TYPE_SQUARE;
		OnekeyShare oks = new OnekeyShare();
		LogUtils.wtf("showShare","txt:" + txt);
		// 使用固定的分享文本
		txt = "我在小星星亲子乐园发现了一个不错的作品，快来围观呀！";
		LogUtils.wtf("showShare", "txt:" + txt + " urlForWechat:" + urlForWechat + " picURIs:" + picURIs);
		// WechatMoments uses the sentence as both title and text. SinaWeibo appends the link to
		// the text on a new line. Every other platform uses the app name as the title.
		if (WechatMoments.NAME.equals(platform)) {
			// 下面是设置微信分享
			oks.setTitle(txt);
			oks.setText(txt);
		} else if (SinaWeibo.NAME.equals(platform)) {
		     // 下面是设置微博
			oks.setTitle(mContext.getString(R.string.app_name));
			oks.setText(txt + "\n" + urlForWechat);
		} else {
			// 默认设置
			oks.setTitle(mContext.getString(R.string.app_name));
			oks.setText(txt);
		}
		// 微信分享地址
		if (urlForWechat != null && !"".equals(urlForWechat)) {
			oks.setTitleUrl(urlForWechat);
			oks.setUrl(urlForWechat);
		}

		if (picURIs != null && !"".equals(picURIs)) {
			oks.setImageUrl(picURIs);
		}
		oks.setComment(mContext.getString(R.string.share));
		oks.setSite(mContext.getString(R.string.app_name));
		oks.setSilent(silent);
		oks.setShareFromQQAuthSupport(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.setCallback(this);
		oks.setShareContentCustomizeCallback(this);
		// A null platform skips setPlatform and leaves the choice to OnekeyShare's default.
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();
		oks.show(mContext);
	}

	/**
	 * 通用分享模块
	 */
	public void showShare(boolean silent, String platform, View view, String shareType) {
        // Set before the dialog opens so that onShare and onComplete see this type. A null
        // shareType throws on the equals call below.
        this.shareType = shareType;
        OnekeyShare oks = new OnekeyShare();
        oks.setTitle(mContext.getString(R.string.app_name));
        String text = "";
        // Only TYPE_PEDOMETER gets a text; every other type shares an empty text plus the rendered
        // view.
        if (shareType.equals(TYPE_PEDOMETER)) {
            text = "宝贝带上星辰小星星儿童手表，再也不用担心孩子走丢了。了解小星星儿童手表请访问 http://www.kidwatch.example";
        }
        oks.setText(text);
        oks.setViewToShare(view);
		oks.setComment(mContext.getString(R.string.share));
		oks.setSite(mContext.getString(R.string.app_name));
		oks.setSilent(silent);
		oks.setShareFromQQAuthSupport(false);
		oks.setTheme(OnekeyShareTheme.CLASSIC);
		oks.setCallback(this);
		oks.setShareContentCustomizeCallback(this);
		if (platform != null) {
			oks.setPlatform(platform);
		}
		oks.setDialogMode();
		oks.disableSSOWhenAuthorize();
		oks.show(mContext);
	}

	@Override
	public void onCancel(Platform plat, int action) {
		LogUtils.e("onCancel", "plat:" + plat.getName() + "---action:" + action);
		// Cancellations from WechatMoments are ignored: no controller call and no toast.
		if (!plat.getName().equals(WechatMoments.NAME)) {
			if (squareFragmentController != null) squareFragmentController.onShareCancel();
			mHandler.sendEmptyMessage(SHARE_CANCELED);
		}
	}

	@Override
	public void onComplete(Platform plat, int action, HashMap<String, Object> res) {
		LogUtils.e("onComplete", "plat:" + plat.getName() + "---action:" + action + "----res:" + res.toString());
		// 友盟统计分享次数
		shareMap.put(shareType, plat.getName());
		MobclickAgent.onEvent(mContext, "ShareCount", shareMap);

        if (!plat.getName().equals(WechatMoments.NAME)) {
			if (squareFragmentController != null) {
				squareFragmentController.onShareComplete();
			}
			// HashMap.toString gives "{}" for an empty map, so an empty result map updates the
			// controller but shows no toast.
			if(!"{}".equals(res.toString())) mHandler.sendEmptyMessage(SHARE_SUCCESS);
		}
	}

	@Override
	public void onError(Platform plat, int action, Throwable t) {
		// A missing-client error toasts on any platform, including WechatMoments, and does not
		// notify the controller.
		if (t.toString().equals("cn.sharesdk.wechat.utils.WechatClientNotExistException")) {
			Message msg = new Message();
			msg.what = WECHAT_APP_NO_FOUND;
			mHandler.sendMessage(msg);
		} else {
			if (!plat.getName().equals(WechatMoments.NAME)) {
				if (squareFragmentController != null) squareFragmentController.onShareError();
				mHandler.sendEmptyMessage(SHARE_ERROR);
			}
		}
	}

	/**
	 * 移除所有待处理的消息
	 */
	public void removeHandler() {
		// A null token removes every queued message, so call this when the activity goes away to
		// stop a pending toast from using it.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
		// 以分享类型作为标签
		String[] tags = new String[1];
		// A one-element array: each outgoing share carries just the current share type as its tag.
		tags[0] = shareType;
		LogUtils.wtf("ShareUtil", "tag:[" + shareType + "]");
		paramsToShare.setTags(tags);
	}

}
