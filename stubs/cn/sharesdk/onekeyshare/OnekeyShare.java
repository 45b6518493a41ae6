// Stand-in for ShareSDK's cn.sharesdk.onekeyshare.OnekeyShare: show() shares nothing over the network; it lets the
// content callback customise the parameters and calls the listener back with onComplete and what was asked.
package cn.sharesdk.onekeyshare;

import java.util.HashMap;

import android.content.Context;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {

	private final HashMap<String, Object> params = new HashMap<>();
	private String platform;
	private PlatformActionListener callback;
	private ShareContentCustomizeCallback customizeCallback;

	public void setTitle(String title) {
		params.put("title", title);
	}

	public void setText(String text) {
		params.put("text", text);
	}

	public void setTitleUrl(String titleUrl) {
		params.put("titleUrl", titleUrl);
	}

	public void setUrl(String url) {
		params.put("url", url);
	}

	public void setImageUrl(String imageUrl) {
		params.put("imageUrl", imageUrl);
	}

	public void setViewToShare(View view) {
		params.put("viewToShare", view);
	}

	public void setComment(String comment) {
		params.put("comment", comment);
	}

	public void setSite(String site) {
		params.put("site", site);
	}

	public void setSilent(boolean silent) {
		params.put("silent", silent);
	}

	public void setShareFromQQAuthSupport(boolean support) {
	}

	public void setTheme(OnekeyShareTheme theme) {
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		customizeCallback = callback;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setDialogMode() {
	}

	public void disableSSOWhenAuthorize() {
	}

	/** With no platform set (the SDK would let the user pick one), the platform's name is "". */
	public void show(Context context) {
		Platform plat = new Platform(platform != null ? platform : "");
		if (customizeCallback != null) {
			customizeCallback.onShare(plat, new Platform.ShareParams(params));
		}
		if (callback != null) {
			callback.onComplete(plat, Platform.ACTION_SHARE, new HashMap<>(params));
		}
	}
}
