// Stand-in for ShareSDK OnekeyShare's cn.sharesdk.onekeyshare.OnekeyShareTheme.
package cn.sharesdk.onekeyshare;

public enum OnekeyShareTheme {
	CLASSIC, SKYBLUE
}
