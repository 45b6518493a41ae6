/*
 * Bridges a WebView page and the native screen in both directions. The page's JavaScript calls the
 * @JavascriptInterface methods, which forward to a SquareFragment or a SubSquarePageActivity set
 * through setFragment or setActivity. Each call reaches only the host kind it checks for, and the
 * call is ignored when that host is unset. The native side calls the public methods without the
 * annotation, which run named page functions by loading javascript: URLs into the same WebView.
 * Text passed into those URLs is escaped by escapeJs, and bytes are sent as base64 data URLs.
 */
package utils.interfaces;

import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;

import linktop.bw.activity.SubSquarePageActivity;
import linktop.bw.fragment.SquareFragment;

import utils.common.LogUtils;

public class SquareJsInterface {

    /**
     * Either host may be null. Calls needing a missing host do nothing.
     */
    private SquareFragment squareFrag;
    private SubSquarePageActivity activity;
    private final WebView webView;

    public SquareJsInterface(WebView webView) {
        this.webView = webView;
    }

    public void setFragment(SquareFragment fragment) {
        squareFrag = fragment;
    }

    public void setActivity(SubSquarePageActivity activity) {
        this.activity = activity;
    }

    /**
     * WebView runs these bridge methods off the UI thread, so the dialog is posted through
     * runOnUiThread. The fragment's activity is preferred, and the activity is used when no
     * fragment is set.
     */
    @JavascriptInterface
    public void selectPhoto() {
        LogUtils.e("selectPhoto ", "selectPhoto  ..............");
        AppCompatActivity host = squareFrag != null ? squareFrag.getAttachActivity() : activity;
        if (host != null) {
            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The fragment is checked again inside the runnable, so the dialog comes from
                    // the fragment whenever one is set.
                    if (squareFrag != null)
                        squareFrag.showPhotoChooseDialog();
                    else
                        activity.showPhotoChooseDialog();
                }
            });
        }
    }

    /**
     * Only the activity host can show the share layout. With only a fragment set, the call is
     * dropped.
     */
    @JavascriptInterface
    public void setShareParam(final String txt, final String picUrls, final String url) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.showShareLayout(txt,picUrls,url);
                }
            });
            LogUtils.e("share ", picUrls + "..................share  .............." + url);
        }

    }

    @JavascriptInterface
    public void openNewPage(final String pageUrl) {
        AppCompatActivity attachActivity = squareFrag != null ? squareFrag.getAttachActivity() : null;
        // Nothing runs without a fragment, or if the fragment is not attached to an activity.
        if (attachActivity != null) {
            attachActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    squareFrag.openNewPage(pageUrl,false);
                }
            });
            LogUtils.e("openNewPage", ".......pageUrl......:" + pageUrl);
        }
    }

    /**
     * Unlike the dialog methods, this forwards on the calling thread without posting to the UI
     * thread.
     */
    @JavascriptInterface
    public void setIsSwipe(boolean isSwipe) {
        if (activity != null) {
            activity.setIsSwipe(isSwipe);
        }
    }

    @JavascriptInterface
    public void getAccData() {
        LogUtils.e("getAccData ", "..................getAccData  ..............");
        if (squareFrag != null) {
            squareFrag.setAcc();
        }
    }

    @JavascriptInterface
    public void setWorkId(String workid) {
        LogUtils.e("getAccData ", "..................getAccData  ..............");
        if (squareFrag != null) {
            squareFrag.setWorkId(workid);
        }
    }

    @JavascriptInterface
    public void hasNewMsg(boolean hasNewMsg, int flag) {
        LogUtils.e("hasNewMsg ", "..................hasNewMsg  .............." + hasNewMsg);
        if (squareFrag != null) {
            squareFrag.haNewMsg(hasNewMsg, flag);
        }
    }

    @JavascriptInterface
    public void updateGoodNum(String workid) {
        if (activity != null) {
            activity.updateGoodNum(workid);
        }
    }

    @JavascriptInterface
    public void updateCommentNum(String workId) {
        if  (activity != null) {
            activity.updateCommentNum(workId);
        }
    }

    @JavascriptInterface
    public void submitWorkSuccess() {
        if  (activity != null) {
            activity.submitWorkSuccess();
        }
    }

    @JavascriptInterface
    public void showNoUserInfoDialog() {
        if  (activity != null) {
            activity.showNoUserInfoDialog();
        }
    }

    /**
     * Base64 output holds no quotes or backslashes, so the data URL can go into the quoted JS
     * argument without escaping.
     */
    public void setImage(byte[] bytes) {

        StringBuffer sb = new StringBuffer();

        sb.append("javascript:setImage('");
        sb.append("data:image/png;base64,");
        sb.append(bytesToBase64String(bytes));
        sb.append("')");
        LogUtils.e("", sb.toString().length() + " " + sb.toString() + " ");
        webView.loadUrl(sb.toString());
    }

    /**
     * Returns an empty string for null bytes. Base64.DEFAULT breaks its output into lines, and
     * those newlines are removed because a raw newline would end the JavaScript string literal
     * early.
     */
    String bytesToBase64String(byte[] bytes) {
        if (bytes == null)
            return "";
        String res = "";
        try {
            byte[] encode = Base64.encode(bytes, Base64.DEFAULT);
            res = new String(encode, "UTF-8").replace("\n", "");
            return res;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return res;

    }

    // escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // A null value comes back as null, and string concatenation then writes the text null
        // between the quotes.
        if (value == null)
            return null;
        // Backslashes are doubled first. Otherwise the backslashes added for quotes and newlines
        // would be doubled again.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * The three share callbacks report the share result to page functions of the same names.
     */
    public void onShareCancel() {
        webView.loadUrl("javascript:onShareCancel()");
    }

    public void onShareComplete() {
        webView.loadUrl("javascript:onShareComplete()");
    }

    public void onShareError() {
        webView.loadUrl("javascript:onShareError()");
    }

    /**
     * The four arguments reach setAccInfo as strings, with appVer written as a number inside
     * quotes. A null bytes array yields the bare prefix data:image/png;base64, with no data.
     */
    public void setAccInfo(String strJson, byte[] bytes, String osType, int appVer) {
        webView.loadUrl("javascript:setAccInfo('" + escapeJs(strJson) + "','"
                + "data:image/png;base64," + bytesToBase64String(bytes) + "','" + escapeJs(osType) + "','" + appVer + "')");
    }

    /**
     * The work id is escaped so a quote in it cannot break the generated call.
     */
    public void updateGoodNumByWorkId(String updateWorkId) {
        webView.loadUrl("javascript:updateGoodNumByWorkId('" + escapeJs(updateWorkId) +"')");
    }

    public void updateCommentNumByWorkId(String updateWorkId) {
        webView.loadUrl("javascript:updateCommentNumByWorkId('" + escapeJs(updateWorkId) +"')");
    }

    public void userInfoHasSet() {
        webView.loadUrl("javascript:userInfoHasSet()");
    }

    public void closeVideo() {
        webView.loadUrl("javascript:closeVideo()");
    }

}
