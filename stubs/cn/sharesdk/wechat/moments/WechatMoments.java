// Stand-in for ShareSDK's cn.sharesdk.wechat.moments.WechatMoments (WeChat Moments platform): only its name.
package cn.sharesdk.wechat.moments;

public class WechatMoments {

	public static final String NAME = "WechatMoments";
}
