/*
 * Lets a newly signed-in user set a nickname before going on to LoadingActivity. Confirming a
 * non-empty name packs it with the account into an account document and uploads it through
 * AccountInfoTask. On success the local user record is inserted or updated; on failure a toast
 * keeps the user on this screen. Skip goes on without uploading.
 */
package linktop.bw.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.example.kidproject.R;

import linktop.bw.uis.ToastUtil;

import utils.common.CheckUtil;
import utils.common.SPUtils;
import utils.db.UserInfoManager;
import utils.interfaces.onGetInfoWithCssResultListenner;
import utils.nets.AccountInfoTask;
import utils.objects.CssDocumentObject;
import utils.objects.UserInfo;

/**
 * 注册并登录后填写昵称（账号文档accName），然后进入LoadingActivity。
 */
public class SMSUserNameActivity extends BaseActivity {
	private String account;
	/**
	 * Holds the phone from the intent and the chosen name; it is both sent with the upload and
	 * stored locally on success.
	 */
	private UserInfo userInfo = new UserInfo();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_sms_user_name);
		String phone = getIntent().getStringExtra("phone");
		// The stored account string is slot 0 of the document and the key of the local record.
		account = SPUtils.getAccountString(this, SPUtils.USER);
		userInfo.setPhone(phone);
		setToolbar(0, 0, "设置昵称", null);
		setToolbar(1, 0, "跳过", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goOn();
			}
		});
		final EditText edit = (EditText) findViewById(R.id.edit_user_name);
		CheckUtil.insertLimit(edit, 16);
		findViewById(R.id.btn_user_name_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = edit.getText().toString().trim();
				// The name is trimmed first, so a name of only spaces is rejected.
				if (name.length() == 0) {
					ToastUtil.show(SMSUserNameActivity.this, "请输入昵称");
				} else {
					upload(name);
				}
			}
		});
	}

	// Same eleven-slot account document as AccAndSecFragment.uplaodAccounInfo.
	private void upload(String name) {
		userInfo.setName(name);
		// Only slot 0 (account) and slot 1 (name) are filled; the other nine slots are null.
		String[] info = { account, name, null, null, null, null, null, null, null, null, null };
		byte[] buffer = CssDocumentObject.newInstance().getBytearray(true, info);
		showProgressDialog(getString(R.string.waiting), false);
		new AccountInfoTask(true, true, userInfo.getPhone(), buffer, this, BearApplication.deviceId, userInfo,
				new onGetInfoWithCssResultListenner() {
					@Override
					public void upResult(boolean isSus) {
						dismissProgressDialog();
						if (isSus) {
							UserInfoManager manager = new UserInfoManager.Builder(SMSUserNameActivity.this).build();
							// Existence is checked before setUserInfo, so the record keyed by
							// account is updated when present and inserted otherwise, never
							// duplicated.
							boolean exist = manager.isUserInfoExist(account);
							manager.setUserInfo(userInfo);
							if (exist) {
								manager.update(account);
							} else {
								manager.insert(account);
							}
							goOn();
						} else {
							ToastUtil.show(SMSUserNameActivity.this, "上传失败");
						}
					}

					@Override
					public void downResult(Context context, byte[] result, UserInfo userInfo) {
					}
				}).execute();
	}

	private void goOn() {
		startActivity(new Intent(this, LoadingActivity.class));
		// finish removes this screen, so Back from LoadingActivity does not return here.
		finish();
	}
}
