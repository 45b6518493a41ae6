/*
 * Shows and edits the signed-in user's account details (nickname, email, gender and head image) in
 * a list, and handles sign-out and the jump to password change. On creation it loads the locally
 * stored user record and cached head image, shows them, then asks the server for the account
 * document. The reply overwrites the local record and, when it names a head image, starts a
 * download whose completion reaches mHandler as message 60. Edits only change the in-memory
 * userInfo and the adapter until saveAccountInfo runs. That method uploads the held head image
 * first and sends the account document only after upload status 200, then persists locally and
 * finishes the activity. Sign-out unbinds push first when it is bound, then clears caches and
 * returns to login.
 */
package linktop.bw.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.example.kidproject.R;
import com.zendatro.API.CSSApi;
import com.zendatro.oauth.MiscUtil;
import com.zendatro.requestParam.FileEnum;
import com.umeng.analytics.MobclickAgent;

import linktop.bw.activity.BearApplication;
import linktop.bw.activity.MoreSetActivity;
import linktop.bw.activity.SMSFogortActivity;
import linktop.bw.activity.SMSLoginActivity;
import linktop.bw.adapters.AccAndSecRecyclerAdapter;
import linktop.bw.uis.BaseDialog;
import linktop.bw.uis.BottomWindow;
import linktop.bw.uis.HeadImagePopWin;
import linktop.bw.uis.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.BitmapUtil;
import utils.common.CheckUtil;
import utils.common.Config;
import utils.common.DevListUtil;
import utils.common.KeyBoardUtils;
import utils.common.LogUtils;
import utils.common.SPUtils;
import utils.db.UserInfoManager;
import utils.interfaces.OnResultListener;
import utils.interfaces.onGetInfoWithCssResultListenner;
import utils.nets.AccountInfoTask;
import utils.nets.DownloadFileRunnable;
import utils.nets.EventHandlingPoolUtils;
import utils.nets.HttpUtils;
import utils.nets.PushManage;
import utils.nets.UpLoadFileTask;
import utils.objects.CssDocumentObject;
import utils.objects.UserInfo;
import utils.viewholders.BaseViewHolder;

/**
 * Description: 账号与安全
 */

@SuppressLint({"InflateParams", "RtlHardcoded", "HandlerLeak"})
public class AccAndSecFragment extends BaseFragment implements View.OnClickListener, BaseViewHolder.RecyclerItemClickListener, UpLoadFileTask.OnUploadFileListner {

    // Set only in onAttach when the host is a MoreSetActivity, so it stays null under any other
    // host. It is the context for dialogs, tasks and preferences; some methods check it for null
    // and others use it directly.
    private MoreSetActivity moreSetActivity;
    // Replaced in initData by the stored record. It is the shared working copy that the dialogs
    // and gender popup edit and that uplaodAccounInfo sends and setUserInfo persists.
    private UserInfo userInfo = new UserInfo();
    private ProgressDialog progressDialog;
    private HeadImagePopWin headImagePopWin;
    private AccAndSecRecyclerAdapter mAdapter;
    // Holds the text field of the most recently built edit dialog. initView(int, String)
    // overwrites it each time, so the positive button always reads the field of the dialog it
    // belongs to.
    private EditText edText;
    private View viewAnchor;
    // Row titles loaded in onCreateView. They are passed to the adapter and also indexed by dialog
    // position for the dialog title, for example listArrays[2] for the email dialog.
    private String[] listArrays;
    // Non-null here decides in saveAccountInfo whether an image upload happens before the account
    // document is sent. It can come from storage, from a download or from a newly picked image.
    private Bitmap headIconBitmap = null;
    private boolean changeInfo = false; // 用户的头像信息有没有发生改变的标志位
    // Created with the no-argument Handler constructor, so it is bound to the looper of the thread
    // that builds the fragment. DownloadFileRunnable posts its result here.
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Result with the picked image in the "image" extra. A copy of the bitmap is shown
                // and saved under the phone first; the delayed recycle of the message's bitmap runs
                // 300 ms later on this handler. Sets changeInfo.
                case 6:
                    Bundle bundle = msg.getData();
                    final Bitmap bitmap = (Bitmap) bundle.getParcelable("image");
                    if (bitmap != null) {
                        headIconBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                        LogUtils.wtf("handleMessage -headIconBitmap", "" + headIconBitmap);
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }
                        }, 300);

                        mAdapter.setHeadImageBitmap(headIconBitmap);
                        BitmapUtil.saveBitmap(headIconBitmap, userInfo.getPhone());
                        changeInfo = true;
                    }
                    break;
                // arg1 == 1 is the only case handled. The image is read back from storage under
                // the phone number instead of being taken from the message. When nothing is found,
                // the adapter keeps its current image.
                case 60:// 下载文件 id为60
                    if (msg.arg1 == 1) {
                        String account = userInfo.getPhone();
                        headIconBitmap = BitmapUtil.getBitmapFromSdCard(account);
                        if (headIconBitmap != null) {
                            mAdapter.setHeadImageBitmap(headIconBitmap);
                        }
                    }
                    break;
            }
        }
    };

    // Empty body with no super call, so nothing is written to the bundle from this fragment.
    public void onSaveInstanceState(Bundle savedInstanceState) {
    }

    public AccAndSecFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MoreSetActivity) {
            this.moreSetActivity = (MoreSetActivity) activity;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Loaded before initView and initData because both the first setData call and the later
        // dialogs index this array.
        listArrays = getResources().getStringArray(R.array.acc_and_sec); // 左边listTitle
        final View inflate = inflater.inflate(R.layout.fragment_acc_and_sec, container, false);
        initView(inflate);
        initData();
        return inflate;
    }

    private void initView(final View inflate) {
        viewAnchor = inflate.findViewById(R.id.view_anchor);
        inflate.findViewById(R.id.btn_signout).setOnClickListener(this);

        final RecyclerView mRecyclerView = (RecyclerView) inflate.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(moreSetActivity);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);

        mAdapter = new AccAndSecRecyclerAdapter(this);
        mAdapter.setOnItemClickListerner(this);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    // Shows local data immediately (setData with true) and then requests the server copy. The task
    // is built with false as its first flag and no device id, unlike the save path, and only
    // downResult is handled here.
    private void initData() {
        userInfo = getUserInfo();
        final String account = userInfo.getPhone();
        headIconBitmap = BitmapUtil.getBitmapFromSdCard(account);
        final String[] stringArray = userInfo.getStringArray();
        mAdapter.setData(true, listArrays, stringArray);

        if (headIconBitmap != null) {
            mAdapter.setHeadImageBitmap(headIconBitmap);
        }

        // Eleven slots: account phone, name, email, gender, head image reference, then six nulls.
        // uplaodAccounInfo uses the same layout but puts the full stored account string in the
        // first slot.
        final String[] info = {account, userInfo.getName(), userInfo.geteMail(), userInfo.getGender(),
                userInfo.getHeadImgFile() // 头像
                , null, null, null, null, null, null};
        final CssDocumentObject document = CssDocumentObject.newInstance();
        final byte[] buffer = document.getBytearray(true, info);
        final AccountInfoTask infoTask = new AccountInfoTask(false, true, account, buffer, moreSetActivity, null,
                userInfo, new onGetInfoWithCssResultListenner() {

            @Override
            public void upResult(boolean isSus) {
            }

            @Override
            public void downResult(Context context, byte[] result, UserInfo userInfo) {
                if (result != null) {

                    try {
                        // new String(byte[]) decodes with the platform default charset.
                        String json = new String(result);
                        JSONObject jsonObj = new JSONObject(json);
                        LogUtils.wtf("jsonObj", "" + jsonObj);
                        // optString returns "" for a missing key. Fields absent from the reply
                        // therefore overwrite the stored values with empty strings.
                        String name = jsonObj.optString("accName");
                        String gender = jsonObj.optString("gender");
                        String email = jsonObj.optString("email");
                        String iamgR = jsonObj.optString("img_r");
                        /** 网络下载的值 */
                        userInfo.setName(name);
                        userInfo.setGender(gender);
                        userInfo.seteMail(email);
                        userInfo.setHeadImgFile(iamgR);
                        LogUtils.e("downResult", "downResult:" + userInfo.toString());
                        setUserInfo();
                        mAdapter.setData(false, listArrays, userInfo.getStringArray());
                        /** 获取头像并保存本地 **/
                        final String headImgFile = userInfo.getHeadImgFile();
                        // The download starts only when a non-empty reference came back. It runs
                        // on the shared pool, and its outcome reaches mHandler as message 60.
                        if (headImgFile != null && !"".equals(headImgFile)) {
                            final DownloadFileRunnable fileRunnable = new DownloadFileRunnable(moreSetActivity,
                                    mHandler);
                            fileRunnable.setParams(BearApplication.deviceId, userInfo.getPhone(), headImgFile, "0", FileEnum.PRIVATEFILE);
                            fileRunnable.setPrifixPath(Config.imagePath);
                            EventHandlingPoolUtils.newInstance().execute(fileRunnable);
                        }
                    } catch (final JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        infoTask.execute();
    }

    // Offers the first two entries of the gender array in a popup anchored at viewAnchor. Either
    // choice writes into userInfo and refreshes the list; nothing is stored or sent until
    // saveAccountInfo.
    private void changeGender(final View view) {
        if (null != moreSetActivity) {
            final String[] genderArray = getResources().getStringArray(R.array.gender); // 性别
            final BottomWindow bottomWindow = new BottomWindow(moreSetActivity);
            bottomWindow.setOneItem(genderArray[0], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    userInfo.setGender(genderArray[0]);
                    mAdapter.setData(false, listArrays, userInfo.getStringArray());
                    mAdapter.notifyDataSetChanged();
                    bottomWindow.dismiss();
                }
            });
            bottomWindow.setTwoItem(genderArray[1], new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userInfo.setGender(genderArray[1]);
                    mAdapter.setData(false, listArrays, userInfo.getStringArray());
                    mAdapter.notifyDataSetChanged();
                    bottomWindow.dismiss();
                }
            });
            bottomWindow.show(viewAnchor, 0);
        }
    }

    // postion is the list row minus one: 0 edits the nickname and 2 edits the email. For example,
    // tapping row 3 gives postion 2, titles the dialog with listArrays[2], shows the email hint
    // and validates the input before storing it.
    private void showChangeInfoDialog(final int postion, final String insert) {
        final BaseDialog baseDialog = new BaseDialog(moreSetActivity);
        baseDialog.setTitle(listArrays[postion]);
        baseDialog.setCustomView(initView(postion, insert));
        baseDialog.setNegativeButton(null);
        baseDialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String str = edText.getText().toString();
                // Empty input only shows a toast, so the dialog stays open and userInfo is
                // unchanged.
                if (edText.getText().length() == 0) {
                    ToastUtil.show(moreSetActivity, "输入信息不能为空");
                } else {
                    if (postion == 0) {
                        userInfo.setName(str);
                    } else if (postion == 2) {
                        final boolean isEmail = CheckUtil.isEmail(str);
                        // An invalid address returns early, before the keyboard is hidden or the
                        // dialog dismissed, so the user can correct it in place.
                        if (!isEmail) {
                            ToastUtil.show(moreSetActivity, "输入邮箱地址格式错误");
                            return;
                        } else {
                            userInfo.seteMail(str);
                        }
                    }
                    KeyBoardUtils.hideKeybord(moreSetActivity);
                    mAdapter.setData(false, listArrays, userInfo.getStringArray());
                    mAdapter.notifyDataSetChanged();
                    baseDialog.dismiss();
                }
            }
        });

    }

    // Builds the dialog body and stores its field in edText. Position 2 gets the email hint and
    // input variation; every other position gets the nickname hint and a 16-character limit
    // through CheckUtil.
    private View initView(final int pos, final String insert) {
        final View inflate = LayoutInflater.from(moreSetActivity).inflate(R.layout.layout_edittext, null);
        edText = (EditText) inflate.findViewById(R.id.editText1);
        if (insert != null) {
            edText.setText(insert);
        }

        if (pos == 2) {
            edText.setHint("请输入电子邮箱");
            edText.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else {
            edText.setHint("请输入昵称");
            CheckUtil.insertLimit(edText, 16);
        }
        return inflate;
    }

    // Looks up the local record for the account string kept in preferences and falls back to an
    // empty UserInfo when none exists. In both cases the phone is set from that account string
    // through MiscUtil.getNumber.
    private UserInfo getUserInfo() {
        String account = SPUtils.getAccountString(moreSetActivity, "_userI");
        UserInfo userInfo = new UserInfoManager.Builder(moreSetActivity).build().queryUserInfo(account);
        if (userInfo == null) {
            userInfo = new UserInfo();
        }
        String phone = MiscUtil.getNumber(account);
        userInfo.setPhone(phone);
        return userInfo;
    }

    // Updates the record when one exists for the stored account and inserts it otherwise. It does
    // nothing when the host is not a MoreSetActivity.
    private void setUserInfo() {
        if (null != moreSetActivity) {
            final String account = SPUtils.getAccountString(moreSetActivity, "_userI");
            final boolean userInfoExist = new UserInfoManager.Builder(moreSetActivity).build().isUserInfoExist(account);
            final UserInfoManager userInfoManager = new UserInfoManager.Builder(moreSetActivity).build().setUserInfo(userInfo);
            if (userInfoExist) {
                userInfoManager.update(account);
            } else {
                userInfoManager.insert(account);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_head) {
            changeHeadImg();
        }
        if (v.getId() == R.id.btn_signout) {
            signout();
        }
    }

    // 注销
    private synchronized void signout() {
        if (null != moreSetActivity) {
            final boolean isBind = SPUtils.getBindPushBoolean(moreSetActivity);
            if (isBind) {
                final PushManage push = new PushManage();
                push.executeUnBindPush(moreSetActivity, new OnResultListener() {
                    @Override
                    public void onResult(int resultCode, String body) {
                        if (resultCode == 200) {
                            exit();
                        } else if (resultCode == -1) {
                            ToastUtil.show(moreSetActivity, R.string.check_net);
                        } else {
                            ToastUtil.show(moreSetActivity, R.string.signout_fail);
                        }
                    }
                });
            } else {
                exit();
            }
        }
    }

    // Clears cached API and HTTP state, resets the push-binding and login preferences and the
    // device list, then starts the login screen before this host and the tracked activities are
    // finished.
    private void exit() {
        CSSApi.clearCache(moreSetActivity);
        HttpUtils.newInstance(moreSetActivity).nullCssApi();
        SPUtils.setBindPushBoolean(moreSetActivity, false);
        SPUtils.put(moreSetActivity, "isNewLogin", false);
        SPUtils.useropenTips(moreSetActivity);
        DevListUtil.getInstance().clear();
        startActivity(new Intent(moreSetActivity, SMSLoginActivity.class));
        BearApplication.deviceId = "";
        moreSetActivity.finish();
        BearApplication.getInstance().finishActivities();
    }

    // Builds a new popup on each call. onActivityResult reads whichever popup was created last.
    private void changeHeadImg() {
        headImagePopWin = new HeadImagePopWin(moreSetActivity);
        headImagePopWin.setShowLocation(mAdapter.getHeadImg());
        headImagePopWin.setLayout();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.e("AccAndSecFragment", "onActivityResult:" + resultCode);
        // Only RESULT_OK is handled. The popup turns the result into a bitmap; if it yields null,
        // the held image and changeInfo stay as they were.
        if (resultCode == Activity.RESULT_OK) {
            headImagePopWin.setShowView(mAdapter.getHeadImg());
            headImagePopWin.onImageResult(requestCode, data);
            headIconBitmap = headImagePopWin.getBitmap();
            if (headIconBitmap != null) {
                mAdapter.setHeadImageBitmap(headIconBitmap);
                changeInfo = true;
            }
        }
    }

    @Override
    public void onItemClick(View view, int postion) {
        changeInfo(postion, view);
    }

    // Maps list rows to actions: 0 head image, 1 and 3 to dialog positions 0 and 2, 2 gender, 5
    // password change. Row 4 and any other row do nothing.
    private void changeInfo(final int postion, final View view) {
        switch (postion) {
            case 0: // 头像
                changeHeadImg();
                break;
            case 1:
            case 3:
                showChangeInfoDialog(postion - 1, null);
                break;
            case 2: // gender
                changeGender(view);
                break;
            case 5: // changePassword
                final Intent intent = new Intent(moreSetActivity, SMSFogortActivity.class);
                // Takes the part of the stored account before "@". An empty result skips starting
                // the password screen.
                final String userphone = SPUtils.getAccountString(moreSetActivity, "_userI").split("@")[0];
                if (!userphone.equals("")) {
                    intent.putExtra("number", userphone);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    // Recycles the held head image once the fragment is destroyed and drops the reference.
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (headIconBitmap != null) {
            headIconBitmap.recycle();
            headIconBitmap = null;
        }
    }

    // Replaces any earlier progress dialog with a non-cancelable one. The dialog is closed in
    // getUploadResult on upload failure, or in upResult once the account document is sent.
    public void saveAccountInfo() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        progressDialog = new ProgressDialog(moreSetActivity);
        progressDialog.setMessage(moreSetActivity.getString(R.string.waiting));
        progressDialog.setCancelable(false);
        progressDialog.show();

        if (headIconBitmap != null) {
            String phone = userInfo.getPhone();
            UpLoadFileTask fileTask = new UpLoadFileTask(moreSetActivity, 1);
            fileTask.setBitmap(headIconBitmap);
            fileTask.setParams(BearApplication.deviceId, phone, "img", FileEnum.PRIVATEFILE, "0");
            fileTask.setOnUploadFileListner(this);
            fileTask.execute();
        } else {
            uplaodAccounInfo();
        }
    }

    @Override
    public void getUploadResult(int status, String smsTk, String tk, String ref) {
        if (status == 200) {
            userInfo.setHeadImgFile(ref);
            uplaodAccounInfo();
        } else {
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            ToastUtil.show(moreSetActivity, "数据上传失败");
        }
    }

    // Saves the held image locally under the phone number, then sends the same eleven-slot
    // document with true as the first flag and the current device id. On success the record is
    // persisted and the host finishes through finishAndUpdateMainAct; on failure only a toast is
    // shown. The progress dialog is cancelled in both cases.
    private void uplaodAccounInfo() {
        String phone = userInfo.getPhone();
        if (headIconBitmap != null) {
            BitmapUtil.saveBitmap(headIconBitmap, phone);
        }
        final String[] info = {SPUtils.getAccountString(moreSetActivity, "_userI"), userInfo.getName(),
                userInfo.geteMail(), userInfo.getGender(), userInfo.getHeadImgFile() // 头像
                , null, null, null, null, null, null};
        final CssDocumentObject document = CssDocumentObject.newInstance();
        final byte[] buffer = document.getBytearray(true, info);
        final AccountInfoTask infoTask = new AccountInfoTask(true, true, phone, buffer, moreSetActivity,
                BearApplication.deviceId, userInfo, new onGetInfoWithCssResultListenner() {

            @Override
            public void upResult(boolean isSus) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.cancel();
                }
                if (isSus) {
                    setUserInfo();
                    moreSetActivity.finishAndUpdateMainAct();
                } else {
                    ToastUtil.show(moreSetActivity, "上传失败");
                }
            }

            @Override
            public void downResult(Context context, byte[] result, UserInfo userInfo) {
            }
        });
        infoTask.execute();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name so the analytics page span
        // matches the visible period.
        MobclickAgent.onPageStart("accandsecfragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("accandsecfragment");
    }

    // changeInfo is set after a new image is picked.
    public void setChangeInfo(boolean changeInfo) {
        this.changeInfo = changeInfo;
    }

    // Inside this class the flag is set true by message 6 and by a successful image result, and is
    // cleared only through setChangeInfo.
    public boolean getChangeInfo() {
        return changeInfo;
    }

}
