/*
 * Wraps a WebView: init turns on JavaScript, sets a fixed user agent and exposes a
 * SquareJsInterface to page scripts as androidSquareInterface. The other methods forward to the
 * WebView or to that interface. init must therefore run before any of them, except getUrl, which
 * tolerates a missing WebView.
 */
package linktop.bw.controller;

import android.annotation.SuppressLint;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import linktop.bw.activity.SubSquarePageActivity;
import linktop.bw.fragment.SquareFragment;

import utils.interfaces.SquareJsInterface;

/**
 * 社区 webview加载控件
 */
@SuppressLint("SetJavaScriptEnabled")
public class SquareController {
    private WebView mWebView;
    private SquareJsInterface squareJsInterface;

    public void init(WebView webView) {
        this.mWebView = webView;
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString("Android_Square_Linktop");
        squareJsInterface = new SquareJsInterface(webView);
        mWebView.addJavascriptInterface(squareJsInterface,
                "androidSquareInterface");
    }

    public void loadWeb(String url) {
        // clearCache(true) also drops disk-cached files, so every call fetches the page again.
        mWebView.clearCache( true );
        mWebView.loadUrl(url);
    }

    // 菜单，返回键响应
    public boolean goBackWeb() {
        // Returns true when the WebView handles the back press by going back one page. False
        // leaves the press to the caller.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }

    public void webViewClear() {
        mWebView.clearHistory();
        mWebView.clearView();
    }

    public void setWebViewClient(WebViewClient client) {
        mWebView.setWebViewClient(client);
    }

    public void setWebChromeClient(WebChromeClient client) {
        mWebView.setWebChromeClient(client);
    }

    public void setFragment(SquareFragment fragment) {
        squareJsInterface.setFragment(fragment);
    }

    public void setImage(byte[] bitmapByte) {
        squareJsInterface.setImage(bitmapByte);
    }

    public void onShareCancel() {
        squareJsInterface.onShareCancel();
    }

    public void onShareComplete() {
        squareJsInterface.onShareComplete();
    }

    public void onShareError() {
        squareJsInterface.onShareError();
    }

    public void setAcc(String acc, byte[] image, int appVer) {
        // The platform string is fixed to "Android". The account, image and app version go to the
        // page through the interface.
        squareJsInterface.setAccInfo(acc, image, "Android", appVer);
    }

    public String getUrl() {
        // Returns "" rather than null when there is no WebView yet or no page is loaded.
        if (mWebView != null) {
            String url = mWebView.getUrl();
            if (url != null) {
                return url;
            }
        }
        return "";
    }

    public void reload() {
        mWebView.reload();
    }

    public void setActivity(SubSquarePageActivity activity) {
        squareJsInterface.setActivity(activity);
    }

    public void updateGoodNumByWorkId(String updateWorkId) {
        squareJsInterface.updateGoodNumByWorkId(updateWorkId);
    }

    public void updateCommentNumByWorkId(String updateWorkId) {
        Log.wtf("updateCommentNumByWorkId", "updateWorkId:" + updateWorkId);
        squareJsInterface.updateCommentNumByWorkId(updateWorkId);
    }

    public void userInfoHasSet() {
        squareJsInterface.userInfoHasSet();
    }

    public void closeVideo() {
        squareJsInterface.closeVideo();
    }
}
