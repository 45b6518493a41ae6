/*
 * Signs in with a phone number and password. onClick checks the input, copies it into user and
 * psw, and runs the logoin runnable on a new thread. The runnable clears cached API state,
 * requests a token and maps the outcome to a code; handler turns that code either into stored
 * credentials and LoadingActivity, or into a toast. The other links open registration, password
 * reset with the typed number, or browsing without an account.
 */
package linktop.bw.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.example.kidproject.R;
import com.zendatro.API.CSSApi;
import com.zendatro.API.CSSResult;
import com.umeng.analytics.MobclickAgent;

import linktop.bw.uis.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.CheckUtil;
import utils.common.KeyBoardUtils;
import utils.common.SPUtils;
import utils.nets.HttpUtils;

/**
 * 登录：手机号和密码换取授权token，与SMSRegistActivity注册后的登录线程相同。成功后保存账号和密码，
 * 进入LoadingActivity读取手表列表。
 */
@SuppressLint("HandlerLeak")
public class SMSLoginActivity extends BaseActivity implements View.OnClickListener {
	private EditText edit_login_phone;
	private EditText edit_login_psw;
	/**
	 * user and psw are set on the main thread before the thread starts, then read by the runnable
	 * and again by handler on success.
	 */
	private String user;
	private String psw;

	/** what: 200 success, -1 network, 400 server, 201 bad token, 1010 no such user, 1011 wrong password, else try again */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			dismissProgressDialog();
			switch (msg.what) {
			case 200:
				// The account is stored as the phone plus a fixed domain suffix, the same form
				// used for the token. SMSFogortActivity matches it with startsWith(phone + "@").
				SPUtils.storeAccountString(SMSLoginActivity.this, SPUtils.USER, user + "@accounts.example");
				SPUtils.storeAccountString(SMSLoginActivity.this, user + SPUtils.PSW, psw);
				// ISLOGIN is set only after a confirmed token.
				SPUtils.put(SMSLoginActivity.this, SPUtils.ISLOGIN, true);
				startActivity(new Intent(SMSLoginActivity.this, LoadingActivity.class));
				finish();
				break;
			case -1:
				ToastUtil.show(SMSLoginActivity.this, R.string.check_network);
				break;
			case 400:
				ToastUtil.show(SMSLoginActivity.this, R.string.service_check_error);
				break;
			case 201:
				ToastUtil.show(SMSLoginActivity.this, R.string.server_returns_failure);
				break;
			case 1010:
				ToastUtil.show(SMSLoginActivity.this, R.string.username_not_exist);
				break;
			case 1011:
				ToastUtil.show(SMSLoginActivity.this, R.string.psw_error);
				break;
			default:
				ToastUtil.show(SMSLoginActivity.this, R.string.try_agin);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_sms_login);
		// Registration and the More tab finish every tracked activity; this screen is one of them.
		BearApplication.getInstance().activities.add(this);
		setToolbar(0, 0, "登录", null);
		edit_login_phone = (EditText) findViewById(R.id.edit_login_phone);
		edit_login_psw = (EditText) findViewById(R.id.edit_login_psw);
		CheckUtil.insertLimit(edit_login_phone, 11);
		CheckUtil.insertLimit(edit_login_psw, 20);
		// The field is filled with the part before "@"; a stored value with no "@" is used whole,
		// so an empty value gives an empty field.
		edit_login_phone.setText(SPUtils.getAccountString(this, SPUtils.USER).split("@")[0]);
		findViewById(R.id.btn_login).setOnClickListener(this);
		findViewById(R.id.tv_login_regist).setOnClickListener(this);
		findViewById(R.id.tv_login_forget).setOnClickListener(this);
		findViewById(R.id.tv_login_browse).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		String phone = edit_login_phone.getText().toString().trim();
		switch (v.getId()) {
		case R.id.btn_login:
			KeyBoardUtils.hideKeybord(this);
			String password = edit_login_psw.getText().toString().trim();
			// Only the length is checked: 11 characters for the phone and 6 to 20 for the trimmed
			// password.
			if (phone.length() != 11) {
				ToastUtil.show(this, R.string.input_11phone);
			} else if (password.length() < 6 || password.length() > 20) {
				ToastUtil.show(this, R.string.input_6_20_psw);
			} else {
				user = phone;
				psw = password;
				showProgressDialog(getString(R.string.signing), false);
				// The network call runs on a new worker thread so the main thread stays free while
				// the progress dialog shows.
				new Thread(logoin).start();
			}
			break;
		case R.id.tv_login_regist:
			startActivity(new Intent(this, SMSRegistActivity.class));
			break;
		case R.id.tv_login_forget:
			// The typed phone is forwarded as it is, even when it is empty or not 11 characters.
			startActivity(new Intent(this, SMSFogortActivity.class).putExtra("number", phone));
			break;
		case R.id.tv_login_browse:
			startActivity(new Intent(this, NotLoginActivity.class));
			break;
		}
	}

	/** 登录线程：同SMSRegistActivity的登录 */
	private Runnable logoin = new Runnable() {
		@Override
		public void run() {
			// This runs on the worker thread. The cache and the API object are cleared before
			// SetUserInfo, so the token request is made with the credentials just entered.
			CSSApi.clearCache(getBaseContext());
			HttpUtils.newInstance(getBaseContext()).nullCssApi();
			CSSResult<Integer, String> token = HttpUtils.newInstance(getBaseContext())
					.SetUserInfo(user + "@accounts.example", psw).getToken();
			int code = token.getStatus();
			if (code == 200) {
				// A 200 is lowered to 201 unless the body parses and its token is longer than 11
				// characters. For example, {"token":"abc"} gives 201 and the bad-token toast.
				code = 201;
				try {
					if (token.getResp() != null && new JSONObject(token.getResp()).optString("token").length() > 11) {
						code = 200;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else if (code == 401) {// 密码错误
				code = 1011;
			} else if (code == 404) {// 用户不存在
				code = 1010;
			}
			// Statuses that are not remapped pass through unchanged as what: -1 and 400 reach
			// their own cases, and anything else reaches default.
			handler.sendEmptyMessage(code);
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A result still queued when the screen closes is dropped, so it cannot start
		// LoadingActivity afterwards.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
