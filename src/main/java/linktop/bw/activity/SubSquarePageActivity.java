/*
 * Hosts a web page in a WebView inside a pull-to-refresh layout, and hands loading, reload, back
 * navigation, video and image upload to a SquareController. onCreate reads the title, URL and
 * guide flag from the launching intent, wires the controller to the WebView and its two clients,
 * and loads the URL. Each time a page finishes, MyClient retitles the toolbar from the URL and
 * hides the error image, unless isError was set by onReceivedError; refresh and the toolbar back
 * button clear that flag. Camera and gallery results are read into bytes and passed to the
 * controller. Work ids recorded during the visit are sent back to the caller by finish.
 */
package linktop.bw.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.example.kidproject.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import linktop.bw.controller.SquareController;
import linktop.bw.fragment.MoreFragment;
import linktop.bw.uis.GuiderWindow;
import linktop.bw.uis.ScrollSwipeRefreshLayout;
import linktop.bw.uis.ShareWindow;

import utils.common.Config;
import utils.common.KeyBoardUtils;
import utils.common.LogUtils;
import utils.common.PathUtils;
import utils.common.SPUtils;
import utils.common.ShareUtil;
import utils.nets.EventHandlingPoolUtils;

/**
 * 广场子页面（网页）
 *
 */
public class SubSquarePageActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Besides setting the toolbar, onPause compares it with the FAQ string to decide whether to
     * stop video.
     */
    private String title;
    /**
     * While true, onPageFinished leaves the toolbar and the error image as they are; only
     * onRefresh and the toolbar back listener reset it, not the hardware back key.
     */
    private boolean isError;
    private WebView mWebView;
    /**
     * True when the intent asks for it, or, for URLs containing "my", when the stored "guide_"
     * preference is still true; a finished page then opens the guide window.
     */
    private boolean showGuide;
    private ShareUtil mShareUtil;
    private View mAnchor;
    /**
     * Set in onDestroy so that page callbacks arriving later are dropped.
     */
    private boolean isOndestroy;
    /**
     * Once set by a message URL it is never cleared, so every later back press closes the activity
     * instead of stepping back in the page history.
     */
    private boolean isMessagePage;
    /**
     * Created in onPageFinished; hideGuideWindow cancels it.
     */
    private GuiderWindow mGuiderWindow;
    private ProgressBar mProgressWeb;
    private SquareController squareController;
    private ImageView ivErrorImg;

    private ScrollSwipeRefreshLayout swipeSquare;
    // 更新
    public static final int UPDATE_RESULT = 530;
    // 引导结束
    public static final int FINISH_GGUIDE = 531;
    /**
     * Result code set by submitWorkSuccess.
     */
    public static final int UPDATE_HOMEPAGE = 533;
    // 更新作品的点赞数和评论数
    public static final String UPDATE_WORK_GOOD = "updateWork_good";
    /**
     * Extra keys under which finish returns the work ids recorded by updateGoodNum and
     * updateCommentNum.
     */
    public static final String UPDATE_WORK_COMM = "updateWork_comm";

    /**
     * Output target for the camera intent; request 1 in onActivityResult reads back temp.jpg under
     * the same directory.
     */
    private Uri fromFile = Uri.fromFile(new File(Config.imageTempPath, "temp.jpg"));

    /**
     * Empty means nothing to report; a later call overwrites the earlier id, so only the last work
     * is returned.
     */
    private String goodNumWorkid = "";
    private String commentNumWorkid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.activity_squarepage);

        Intent mIntent = this.getIntent();
        title = mIntent.getStringExtra("title");
        String pageUrl = mIntent.getStringExtra("pageUrl");
        showGuide = mIntent.getBooleanExtra("showGuide", false);
        // The stored guide preference is consulted only when the intent flag is false and the URL
        // contains the lowercase text "my".
        if (!showGuide && pageUrl.contains("my")) {
            checkshowGuidePage();
        }

        // 设置标题
        if (TextUtils.isEmpty(title)) {
            // With no title extra, the title comes from matching the URL. A title that was given
            // can still be replaced later, because onPageFinished calls changeToolbar for every
            // successful page.
            changeToolbar(pageUrl);
        } else {
            initTitleBar(title);
        }

        swipeSquare = (ScrollSwipeRefreshLayout) findViewById(R.id.swipeRefresh_square);
        mWebView = (WebView) findViewById(R.id.webView);
        mProgressWeb = (ProgressBar) findViewById(R.id.progressWeb);
        ivErrorImg = (ImageView) findViewById(R.id.iv_error_img);
        mAnchor = findViewById(R.id.view_anchor);

        //设置子View
        swipeSquare.setViewGroup(mWebView);
        swipeSquare.setOnRefreshListener(this);

        mWebView.requestFocus();

        mShareUtil = ShareUtil.getInstance(this);

        // The controller is bound to the WebView before its clients are set, and both clients are
        // set before loadWeb, so the first page's progress and finish events reach this activity.
        squareController = new SquareController();
        squareController.init(mWebView);
        // The share helper gets the same controller the page runs on.
        mShareUtil.setWebViewController(squareController);
        squareController.setWebViewClient(new MyClient());
        squareController.setWebChromeClient(new MyWebChromeClient());

        squareController.loadWeb(pageUrl);
        squareController.setActivity(this);
    }

    /**
     * 设置正常标题
     *
     * @param title
     */
    private void initTitleBar(String title) {
        // The left slot gets the text "default" and the back listener; 0 leaves the right slot
        // without an icon or listener.
        initToolBar(-11, "default", title, 0, goBackURL(), null);
    }

    @Override
    public void onRefresh() {
        // Clearing the flag lets the next finished page retitle the toolbar and hide the error
        // image.
        isError = false;
        squareController.reload();
    }


    /**
     * 当页面加载成功，设置相应的标题和图标
     *
     * @param url
     */
    private void changeToolbar(String url) {
        // The first matching substring wins and URLs matching none leave the toolbar unchanged. A
        // URL containing "findTaskList" gets the square title with no right icon; one containing
        // "viewWork" gets the same title plus a share icon. Matching is case-sensitive, so
        // "viewMyWork" does not hit the "my" branch.
        if (url.contains("my")) {
            // 我主页标题
            initToolBar(-11, "default", getString(R.string.mine), 0, goBackURL(), null);

        } else if (url.contains("viewMyWork")) {
            // 作品的主页
            initToolBar(-11, "default", getString(R.string.my_work), 0, goBackURL(), null);

        } else if (url.contains("workList")) {
            // 我的作品
            initToolBar(-11, "default", getString(R.string.view_my_work), 0, goBackURL(), null);

        } else if (url.contains("viewTask")) {
            // 任务主页
            initToolBar(-11, "default", getString(R.string.view_task), 0, goBackURL(), null);

        } else if (url.contains("publicWork")) {
            // 提交作品
            initToolBar(-11, "default", getString(R.string.commit_work), 0, goBackURL(), null);

        } else if (url.contains("findTaskList")) {
            // 广场列表
            initToolBar(-11, "default", getString(R.string.square), 0, goBackURL(), null);

        } else if (url.contains("viewWork")) {
            // 广场列表作品预览
            initToolBar(-11, "default", getString(R.string.square), R.drawable.icon_share, goBackURL(), toShareURL());

        } else if (url.contains("message") || url.contains("systemMessage")) {
            // 我的留言
            isMessagePage = true;
            // Both message URLs are titled the same; the flag changes back handling in goBackWeb.
            initToolBar(-11, "default", getString(R.string.message_management), 0, goBackURL(), null);
        }
    }

    /**
     * 公用该方法设置toolbar（左边 -1，中间 0，右边 1）
     *
     * @param l
     * @param lText
     * @param m
     * @param r
     * @param listener_L
     * @param listener_R
     */
    public void initToolBar(int l, String lText, String m, int r, View.OnClickListener listener_L,
            View.OnClickListener listener_R) {
        // Writes the left (-1), middle (0) and right (1) slots in turn; the middle slot gets only
        // the title text, and the right slot's text is always empty.
        setToolbar(-1, l, lText, listener_L);
        setToolbar(0, 0, m, null);
        // 右边的文本默认为空，先保留接口
        setToolbar(1, r, "", listener_R);
    }

    private View.OnClickListener toShareURL() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new window is built on every click and reads whatever showShareLayout last
                // stored in mShareUtil.
                ShareWindow mShareWindow = new ShareWindow(SubSquarePageActivity.this, mShareUtil, null);
                mShareWindow.showType("Share_Square");
                mShareWindow.show(mAnchor);
            }
        };
    }

    public View.OnClickListener goBackURL() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving a failed page through the toolbar resets the error state for the next
                // page.
                isError = false;
                goBackWeb();
            }
        };
    }

    /**
     * 返回页面
     */
    private void goBackWeb() {
        // The activity finishes when the controller reports false, or on a message page no matter
        // what it reports.
        boolean goBackWeb = squareController.goBackWeb();
        if(!goBackWeb || isMessagePage){
            finish();
        }
    }

    /**
     * Only stores the text, picture URLs and link in the share helper; nothing is shown until the
     * share icon is tapped.
     */
    public void showShareLayout(String txt, String picUrls, String urlForShare) {
        LogUtils.wtf("showShareLayout", "text:" + txt + "\npicUrls:" + picUrls + "\nurlForShare:" + urlForShare);
        mShareUtil.setUrlForWechat(urlForShare);
        mShareUtil.setPicURIs(picUrls);
        mShareUtil.setTxt(txt);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;
        switch (keyCode) {
        // Back is routed to goBackWeb and super is skipped, so the default back handling never
        // closes the activity directly; other keys go to super.
        case KeyEvent.KEYCODE_BACK:
            goBackWeb();
            flag = false;
            break;

        default:
            flag = super.onKeyDown(keyCode, event);
            break;
        }

        return flag;
    }

    @Override
    public void finish() {
        KeyBoardUtils.hideKeybord(this);
        // A result is set only if at least one id was recorded, and both extras are sent even when
        // one is empty. Because this runs inside finish, it replaces a result code set just before
        // finish, such as FINISH_GGUIDE or UPDATE_HOMEPAGE.
        if (!TextUtils.isEmpty(goodNumWorkid) || !TextUtils.isEmpty(commentNumWorkid)) {
            Intent data = new Intent();
            data.putExtra(UPDATE_WORK_GOOD, goodNumWorkid);
            data.putExtra(UPDATE_WORK_COMM, commentNumWorkid);
            setResult(UPDATE_RESULT, data);
        }
        super.finish();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        // Video is stopped only when the title given at launch equals the FAQ string.
        if (!TextUtils.isEmpty(title)) {
            // FAQ页面pause时停止播放视频
            if (getString(R.string.faq).equals(title)) {
                squareController.closeVideo();
            }
        }

        super.onPause();
    }

    // 记录需要刷新点赞数的作品
    public void updateGoodNum(String workid) {
        goodNumWorkid = workid;
    }

    // 记录需要刷新评论数的作品
    public void updateCommentNum(String workid) {
        commentNumWorkid = workid;
    }

    /**
     * 设置引导窗口不可见
     */
    public void hideGuideWindow() {
        // Storing false for "guide_" makes checkshowGuidePage return false on later launches, and
        // the caller receives FINISH_GGUIDE unless finish replaces it.
        mGuiderWindow.cancel();
        SPUtils.put(this, "guide_", false);
        setResult(FINISH_GGUIDE);
        finish();
    }

    private void checkshowGuidePage() {
        // A preference that was never written counts as true, so the guide shows until
        // hideGuideWindow stores false.
        showGuide = (Boolean) SPUtils.get(this, "guide_", true);
    }

    @Override
    protected void onDestroy() {
        isOndestroy = true;
        super.onDestroy();
    }

    /*********************** 设置头像 ****************************/
    /**
     * 显示选择照片界面
     * 
     */
    public void showPhotoChooseDialog() {
        // Camera, gallery and back buttons each dismiss the dialog; the first two also start their
        // pickers with request codes 1 and 2.
        final Dialog dialog = new Dialog(this, R.style.squareDialog);
        dialog.setContentView(R.layout.layout_choose_head);
        dialog.findViewById(R.id.babyhead_btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                capturePhoto();
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.babyhead_btn_choosephoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choosePhto();
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.babyhead_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void capturePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fromFile);
        // Request code 1: the image goes to fromFile, so no bitmap is expected in the result
        // intent.
        startActivityForResult(intent, 1);
    }

    public void choosePhto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Request code 2: the chosen image's Uri comes back as the result data.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(intent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For RESULT_OK, request 1 reads temp.jpg on the UI thread, while request 2 resolves and
        // reads the file in the background. Result code 733 is handled for any request code,
        // including the settings screen opened with request 0.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                byte[] decodeImage = EventHandlingPoolUtils.newInstance().getimage(Config.imageTempPath + "temp.jpg");
                squareController.setImage(decodeImage);
            } else if (requestCode == 2) {
                getBm(data.getData());
            }
        } else if (resultCode == 733) {
            // 用户信息已设置
            squareController.userInfoHasSet();
        }
    }

    private void getBm(final Uri uri) {

        new AsyncTask<Void, Void, byte[]>() {

            @Override
            protected byte[] doInBackground(Void... params) {
                // The Uri is turned into a file path; if that file does not exist, null is
                // returned and onPostExecute sends nothing to the controller.
                String img_path = PathUtils.getPath(SubSquarePageActivity.this, uri);
                LogUtils.e("", "img_path:" + img_path);
                File file = new File(img_path);
                if (file.exists()) {
                    return EventHandlingPoolUtils.newInstance().getimage(img_path);
                }
                return null;
            }

            @Override
            protected void onPostExecute(byte[] result) {
                LogUtils.e("", "onPostExecute Bitmap:" + result);
                if (result != null) {
                    squareController.setImage(result);
                }
            }

        }.execute();
    }

    /*********************** 设置头像结束 ****************************/

    /**
     * 提交作品成功后返回结果,finish提交页面
     */
    public void submitWorkSuccess() {
        setResult(UPDATE_HOMEPAGE);
        finish();
    }

    /**
     * 打开设置页面
     */
    public void showNoUserInfoDialog() {
        Intent mIntent = new Intent();
        mIntent.setClass(this, MoreSetActivity.class);
        mIntent.putExtra("extra", MoreFragment.EXTRA_ACCANDSEC);
        // Request code 0; a 733 result from this screen calls userInfoHasSet in onActivityResult.
        startActivityForResult(mIntent, 0);
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);

            // At 100 the bar hides; any lower value, for example 40, shows it again if hidden and
            // sets it to 40.
            if (newProgress == 100) {
                mProgressWeb.setVisibility(View.GONE);

            } else {
                if (mProgressWeb.getVisibility() == View.GONE)
                    mProgressWeb.setVisibility(View.VISIBLE);
                mProgressWeb.setProgress(newProgress);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

    }

    private class MyClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtils.e("setWebViewClient", "onPageStarted.....:" + url);
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            // 页面销毁后不再处理加载回调
            if (!isOndestroy) {
                LogUtils.e("setWebViewClient", "onPageFinished......:" + url);
                // The refresh spinner is stopped whether or not the page failed.
                if (!isError) {
                    changeToolbar(url);
                    ivErrorImg.setVisibility(View.GONE);
                }
                swipeSquare.setRefreshing(false);

                // 显示引导窗口
                if (showGuide) {
                    // If a guide window is already showing, this returns early, so it is not
                    // stacked and super.onPageFinished is skipped.
                    if (mGuiderWindow != null && mGuiderWindow.isShowing()) {
                        return;
                    }
                    mGuiderWindow = new GuiderWindow(SubSquarePageActivity.this, 0);
                    mGuiderWindow.show().startStepMy();
                }
                super.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            isError = true;
            LogUtils.e("onReceivedError", "errorCode=>" + errorCode + "  description=>" + description + "   failingUrl=>"
                    + failingUrl);
            // The error image stays visible until a page finishes after isError has been cleared.
            ivErrorImg.setVisibility(View.VISIBLE);

            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * Does nothing if called before onCreate has bound the layout.
     */
    public void setIsSwipe(boolean isCanSwipe) {
        if (swipeSquare != null) {
            swipeSquare.setCanSwipe(isCanSwipe);
        }
    }

}
