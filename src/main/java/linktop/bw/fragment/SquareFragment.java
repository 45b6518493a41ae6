/*
 * Shows the square web pages in a WebView inside a pull-to-refresh layout and connects them to the
 * native app. A SquareController owns the WebView: onCreateView creates it, installs the page and
 * progress clients, loads the start address and passes this fragment to it with setFragment.
 * Photos come either from the camera (request code 1, written to temp.jpg in the temp image
 * folder) or from the gallery (request code 2). Either way they are read back as bytes and passed
 * to the controller's setImage. The isError flag is shared: navigation methods clear it, the page
 * client sets it when a load fails, and it is checked when a page finishes.
 */
package linktop.bw.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.example.kidproject.R;
import com.zendatro.oauth.MiscUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import linktop.bw.activity.MainActivity;
import linktop.bw.activity.NotLoginActivity;
import linktop.bw.activity.SubSquarePageActivity;
import linktop.bw.controller.SquareController;
import linktop.bw.uis.ScrollSwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.AppInfos;
import utils.common.Config;
import utils.common.LogUtils;
import utils.common.PathUtils;
import utils.common.SPUtils;
import utils.common.UserHeadIconUtils;
import utils.db.UserInfoManager;
import utils.nets.EventHandlingPoolUtils;
import utils.objects.UserInfo;

/**
 * The view is inflated without a parent, so the lint warning about inflate parameters is
 * suppressed.
 */
@SuppressLint("InflateParams")
@TargetApi(11)
public class SquareFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Kept from onAttach so callbacks and background work can reach the host. Many methods check
     * it for null, but openNewPage uses it directly and needs the fragment to be attached.
     */
    private AppCompatActivity activity;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AppCompatActivity) activity;
    }

    public AppCompatActivity getAttachActivity() {
        return activity;
    }

    private ProgressBar mProgressWeb;
    private UserInfo mUserInfo;

    private WebView mWebView;
    private SquareController squareFragmentController;
    private View squremain = null;
    /**
     * The camera intent writes its picture to this file, and onActivityResult with request code 1
     * reads the same path back.
     */
    private Uri photoUri = Uri.fromFile(new File(Config.imageTempPath, "temp.jpg"));

    private String url;
    private ImageView ivErrorImg;
    /**
     * Set true by onReceivedError. While it is true, onPageFinished leaves the toolbar alone and
     * keeps the error image visible, so every navigation path resets it first.
     */
    private boolean isError = false;
    private ScrollSwipeRefreshLayout swipeSquare;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        squremain = inflater.inflate(R.layout.fragment_squre, null);
        ButterKnife.inject(this, squremain);
        swipeSquare = (ScrollSwipeRefreshLayout) squremain.findViewById(R.id.swipeRefresh_square);
        mWebView = (WebView) squremain.findViewById(R.id.webView);
        mProgressWeb = (ProgressBar) squremain.findViewById(R.id.progressWeb);
        ivErrorImg = (ImageView) squremain.findViewById(R.id.iv_error_img);
        // Gives the refresh layout the WebView it wraps; what the layout does with it is decided
        // by ScrollSwipeRefreshLayout.
        swipeSquare.setViewGroup(mWebView);

        swipeSquare.setOnRefreshListener(this);
        mWebView.requestFocus();
        squareFragmentController = new SquareController();
        // The controller must be initialised with the WebView before the clients are set and
        // before any page is loaded.
        squareFragmentController.init(mWebView);
        squareFragmentController.setWebViewClient(new MyClient());

        squareFragmentController.setWebChromeClient(new MyWebChromeClient());
        // url is null the first time the view is created, so the start page loads. On a later
        // onCreateView the field is already set, and the page the controller currently shows is
        // reloaded instead.
        if (url == null) {
           url= "http://square.example";
        } else {
            url = getCurrUrl();
        }
        squareFragmentController.loadWeb(url);
        squareFragmentController.setFragment(this);
        // Creates the temp image folder so the camera has somewhere to save temp.jpg.
        File dir = new File(Config.imageTempPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return squremain;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored. Request code 1 matches capturePhoto and code 2
        // matches choosePhto.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                // The camera gives back no data, so the photo is read from the temp file that
                // EXTRA_OUTPUT pointed it to.
                byte[] decodeImage = EventHandlingPoolUtils.newInstance().getimage(Config.imageTempPath + "temp.jpg");

                squareFragmentController.setImage(decodeImage);
            } else if (requestCode == 2) {

                getBm(data.getData());
            }
        }
    }

    /**
     * Builds the user for setAcc. When the "isNewLogin" preference is true, the stored account is
     * looked up in the local database, or an empty UserInfo is used if none is found, and its
     * phone is set from the account. Otherwise the result is an empty UserInfo, so it is never
     * null.
     */
    private UserInfo getUserInfo() {

        String account = SPUtils.getAccountString(activity, "_userI");
        UserInfo userInfo;

        Boolean isLogin = (Boolean) SPUtils.get(activity, "isNewLogin", false);
        if (isLogin) {
            UserInfoManager userInfoManager = new UserInfoManager.Builder(activity).build();
            userInfo = userInfoManager.queryUserInfo(account);
            if (userInfo == null)
                userInfo = new UserInfo();
            String phone = MiscUtil.getNumber(account);
            userInfo.setPhone(phone);
        } else {
            userInfo = new UserInfo();
        }


        return userInfo;

    }

    public Bitmap getBitmapFromSDCard() {

        File file = new File(Config.imageTempPath, "temp.jpg");

        return getBitmap(file);

    }

    /**
     * Returns the user's head icon. It first tries a file under the image folder named after the
     * phone taken from the account, then falls back to the default icon resource. It returns null
     * only when that file is missing and the fragment is detached.
     */
    public Bitmap getUserHeadIconFromSDCard() {

        String account = SPUtils.getAccountString(activity, "_userI");


        String phone = MiscUtil.getNumber(account);
        File file = new File(Config.imagePath, phone);
        Bitmap rcbBitmap = null;

        if (file.exists())
            rcbBitmap = getBitmap(file);
        else {
            if (activity != null) {
                int id = UserHeadIconUtils.newInstance(activity).getUserIcon();
                rcbBitmap = BitmapFactory.decodeResource(activity.getResources(), id);
            }
        }

        return rcbBitmap;

    }

    /**
     * Returns null when the file is missing, cannot be opened or cannot be decoded. The stream is
     * closed right after decoding, and a failure to close is only logged.
     */
    private Bitmap getBitmap(File file) {
        FileInputStream fis;
        Bitmap rcbBitmap = null;
        try {
            if (file.exists()) {
                fis = new FileInputStream(file);
                rcbBitmap = BitmapFactory.decodeStream(fis);
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return rcbBitmap;
    }

    /**
     * 相机拍照
     */
    public void capturePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        /**
         * 指定图片的保存路径。
         */

        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Request code 1 routes the result to the camera branch of onActivityResult.
        startActivityForResult(cameraIntent, 1);
    }

    /**
     * 打开本地相册
     */
    public void choosePhto() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // Request code 2 routes the result to the gallery branch, where the picked content URI is
        // resolved to a file path.
        startActivityForResult(intent, 2);
    }

    /**
     * 显示头像选择Dialog
     */
    public void showPhotoChooseDialog() {

        // Each button closes the dialog after starting its action, and the back button only closes
        // it.
        final Dialog dialog = new Dialog(getActivity(), R.style.squareDialog);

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


    /**
     * Reading the picked image runs on a background thread. onPostExecute then passes the bytes to
     * the controller on the UI thread. A missing file or a detached fragment gives null, and then
     * nothing is sent.
     */
    private void getBm(final Uri uri) {
        new AsyncTask<Void, Void, byte[]>() {

            @Override
            protected byte[] doInBackground(Void... params) {

                byte[] bs = null;
                if (activity != null) {
                    // Turns the content URI from the gallery into a file system path so the image
                    // can be read as a file.
                    String img_path = PathUtils.getPath(activity, uri);
                    LogUtils.e("", "img_path:" + img_path);
                    File file = new File(img_path);

                    if (file.exists()) {
                        bs = EventHandlingPoolUtils.newInstance().getimage(img_path);

                    }
                }


                return bs;
            }

            @Override
            protected void onPostExecute(byte[] result) {
                LogUtils.e("", "onPostExecute Bitmap:" + result);
                if (result != null) {
                    squareFragmentController.setImage(result);
                }
            }
        }.execute();

    }


    /**
     * Loads the user on the calling thread, then builds the account JSON and head icon bytes on
     * the UI thread and passes them to the controller. The email field is always sent as an empty
     * string.
     */
    public void setAcc() {
        if (activity != null) {

            mUserInfo = getUserInfo();

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (mUserInfo != null) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("accName", mUserInfo.getName());
                            jsonObject.put("email", "");
                            jsonObject.put("gender", mUserInfo.getGender());
                            jsonObject.put("accID", mUserInfo.getPhone());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        byte[] decodeImage = null;
                        Bitmap img = getUserHeadIconFromSDCard();
                        // The bitmap is recycled as soon as it has been encoded, so it must not be
                        // used after this block.
                        if (img != null) {

                            decodeImage = EventHandlingPoolUtils.newInstance().decodeImage(img, 100);
                            img.recycle();
                        }

                        LogUtils.e("jsonObject", "" + jsonObject.toString());
                        // The app's version code goes to the page with the account data.
                        int appVer = new AppInfos(activity, null).getVersionCode();
                        squareFragmentController.setAcc(jsonObject.toString(), decodeImage, appVer);
                    }
                }
            });
        }
    }

    public void changeWebViewUrl(String url) {
        LogUtils.e("","squareFragmentController:"+squareFragmentController);
        // Does nothing if called before onCreateView has created the controller.
        if (squareFragmentController != null)
            squareFragmentController.loadWeb(url);
    }

    public View.OnClickListener goBackURL() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogUtils.wtf("changeWebViewUrl", "goBackWeb");
                isError = false;
                goBackWeb();
            }
        };
    }

    public View.OnClickListener toMyURL() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the "my" page in a new activity without the guide.
                toMy(false);

            }
        };
    }

    public void toMy(boolean showGuide) {
        LogUtils.wtf("changeWebViewUrl", "URL_MY");
        isError = false;
        openNewPage("http://square.example/api/my", showGuide);
    }

    public View.OnClickListener toMessageURL() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.wtf("changeWebViewUrl", "URL_MESSAGE");
                // Opening the message page also hides the square red dot on either host activity
                // type.
                openNewPage("http://square.example/api/message", false);
                FragmentActivity activity = getActivity();
                if (activity != null) {

                    if (activity instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) activity;
                        mainActivity.setSquareRedDot(View.GONE);
                    } else if (activity instanceof NotLoginActivity) {
                        NotLoginActivity notLoginActivity = (NotLoginActivity) activity;
                        notLoginActivity.setSquareRedDot(View.GONE);

                    }
                }
            }
        };
    }

    public View.OnClickListener goHomePage() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isError is cleared before loading the home page so the next onPageFinished can
                // update the toolbar and hide the error image.
                isError = false;
                changeWebViewUrl("http://square.example");

            }
        };
    }

    public void goBackWeb() {
        squareFragmentController.goBackWeb();
    }


    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Only logs the id; it has no other effect.
     */
    public void setWorkId(String workid) {

        LogUtils.wtf("setWorkId", "setWorkId" + ":" + workid);
    }

    private class MyClient extends WebViewClient {

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            LogUtils.e("setWebViewClient", "onPageFinished......:" + url);// 页面加载完毕
            // After a load error, onPageFinished still runs, but the toolbar and error image are
            // left unchanged. Only the refresh spinner stops.
            if (!isError) {
                if (activity != null) {
                    if (activity instanceof MainActivity) {
                        MainActivity mainactivity = (MainActivity) activity;
                        // When the host is not showing tab 2, the method returns at once, which
                        // skips hiding the error image and stopping the refresh spinner.
                        if (mainactivity.currentTab != 2) {
                            return;
                        }
                        mainactivity.changeSquareToolbar(url);
                    } else if (activity instanceof NotLoginActivity) {
                        NotLoginActivity notLoginActivity = (NotLoginActivity) activity;
                        if (notLoginActivity.currentTab != 2) {
                            return;
                        }
                        notLoginActivity.changeSquareToolbar(url);
                    }
                }
                // Reached for a successful load when tab 2 is showing or the host is neither
                // activity type.
                ivErrorImg.setVisibility(View.GONE);
            }
            swipeSquare.setRefreshing(false);

        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            LogUtils.e("setWebViewClient", "onPageStarted.....:" + url);// 页面开始加载

        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Marks the failure before showing the error image, so the onPageFinished that follows
            // does not hide the image again.
            isError = true;
            LogUtils.e("onReceivedError", "errorCode=>" + errorCode + "  description=>" + description + "   failingUrl=>" + failingUrl);
            ivErrorImg.setVisibility(View.VISIBLE);
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Progress runs from 0 to 100. For example, 40 shows the bar at 40, and 100 hides it
            // until the next load starts.
            if (newProgress == 100) {
                mProgressWeb.setVisibility(View.GONE);
            } else {
                if (mProgressWeb.getVisibility() == View.GONE) {
                    mProgressWeb.setVisibility(View.VISIBLE);
                }
                mProgressWeb.setProgress(newProgress);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }
    }


    public String getCurrUrl() {
        // Gives an empty string instead of null when no controller exists yet.
        return squareFragmentController != null ? squareFragmentController.getUrl() : "";
    }

    /**
     * Updates the square tab dot on the UI thread. In NotLoginActivity the dot is shown only when
     * the "isNewLogin" preference is true.
     */
    public void haNewMsg(final boolean hasNewMsg, final int flag) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (activity instanceof MainActivity) {
                        MainActivity mainActivity = (MainActivity) activity;
                        mainActivity.showSquareTabDot(hasNewMsg, flag);
                    } else if (activity instanceof NotLoginActivity) {
                        Boolean isLogin = (Boolean) SPUtils.get(activity, "isNewLogin", false);

                        if (isLogin) {
                            NotLoginActivity notLoginActivity = (NotLoginActivity) activity;
                            notLoginActivity.showSquareTabDot(hasNewMsg, flag);
                        }

                    }

                }
            });
        }
    }

    public void onResume() {
        super.onResume();

        // Starts analytics page tracking, paired with onPageEnd in onPause.
        MobclickAgent.onPageStart("squarefragment");
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("squarefragment");
    }

    @Override
    public void onRefresh() {
        reload();
    }

    public void reload() {
        if (squareFragmentController != null) {
            // Clears the error state so a successful reload can hide the error image.
            isError = false;
            squareFragmentController.reload();
        }
    }

    /**
     * Stops the spinner only if it is running.
     */
    public void hideRefresh() {
        if (swipeSquare != null && swipeSquare.isRefreshing()) {
            swipeSquare.setRefreshing(false);
        }
    }

    /**
     * Opens the page in SubSquarePageActivity with request code 0. Because it is started from the
     * host activity, the result goes to that activity and not to this fragment's onActivityResult.
     */
    public void openNewPage(String pageUrl, boolean showGuide) {
        Intent intent = new Intent();
        intent.setClass(activity, SubSquarePageActivity.class);
        intent.putExtra("pageUrl", pageUrl);
        intent.putExtra("showGuide", showGuide);
        activity.startActivityForResult(intent, 0);
    }

    /**
     * Does nothing until the controller exists; the update itself is done by the controller.
     */
    public void updateGoodNumByWorkId(String updateWorkId) {
        if (squareFragmentController != null) {
            squareFragmentController.updateGoodNumByWorkId(updateWorkId);
        }
    }

    public void updateCommentNumByWorkId(String updateWorkId) {
        if (squareFragmentController != null) {
            squareFragmentController.updateCommentNumByWorkId(updateWorkId);
        }
    }

    public void scrollTop() {
        // Scrolls the WebView back to the top left, if the view has been created.
        if (mWebView != null) {
            mWebView.scrollTo(0, 0);
        }
    }
}
