/*
 * Resets an account password with an SMS code. The code button sends the number to the
 * registration service; its reply reaches handler as what 0 and starts a 120-second countdown that
 * keeps the button disabled. The confirm button checks the code and both passwords, then
 * resetPassword posts the server reply as what 10. Both replies are "<status>l<state>" strings,
 * split on "l". phone and psw are fields because the handler still needs them after the request
 * returns.
 */
package linktop.bw.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.example.kidproject.R;
import com.zendatro.API.CSSApi;
import com.zendatro.API.CSSResult;

import linktop.bw.uis.ToastUtil;

import org.json.JSONObject;

import utils.common.CheckUtil;
import utils.common.KeyBoardUtils;
import utils.common.SPUtils;
import utils.nets.APP2SVSrgister;
import utils.nets.HttpUtils;

/**
 * 找回/修改密码：经注册服务向手机号发送验证码，再用验证码和新密码重设密码（结果同注册："<status>l<state>"）。
 */
@SuppressLint("HandlerLeak")
public class SMSFogortActivity extends BaseActivity implements View.OnClickListener {
	private EditText edit_phone, edit_code, edit_psw1, edit_psw2;
	private Button btn_code;
	private String phone, psw;
	/**
	 * The countdown runs 120000 ms in 1000 ms ticks. The button is re-enabled only in onFinish or
	 * on a failed send, so a second code cannot be requested sooner. The shown seconds are
	 * truncated, so 119500 ms shows 119.
	 */
	private CountDownTimer timer = new CountDownTimer(120000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			btn_code.setText(String.format(getString(R.string.second), (int) (millisUntilFinished / 1000)));
		}

		@Override
		public void onFinish() {
			btn_code.setText(R.string.code_get_again);
			btn_code.setEnabled(true);
		}
	};

	/** what 0: send-code result; what 10: password result */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// String.valueOf turns a null obj into "null", which splits into one part and so
			// counts as a failure.
			String[] result = String.valueOf(msg.obj).split("l");
			// Success needs exactly two parts with status "200". For example, "200l0" is ok with
			// state "0", and "500l-1" is not ok.
			boolean ok = result.length == 2 && "200".equals(result[0]);
			if (msg.what == 0) {
				if (ok) {
					timer.start();
				} else {
					ToastUtil.show(SMSFogortActivity.this, R.string.check_network);
					btn_code.setText(R.string.code_get_again);
					btn_code.setEnabled(true);
				}
			} else if (msg.what == 10) {
				// Only the reset path shows the progress dialog, so only what 10 dismisses it.
				dismissProgressDialog();
				if (!ok) {
					ToastUtil.show(SMSFogortActivity.this, R.string.check_network);
				} else if ("0".equals(result[1])) {
					// Keep the stored password in step when it is the signed-in account's; the next call signs in with it.
					if (SPUtils.getAccountString(SMSFogortActivity.this, SPUtils.USER).startsWith(phone + "@")) {
						// The key is phone + SPUtils.PSW, the same key SMSLoginActivity writes
						// after a successful login.
						SPUtils.storeAccountString(SMSFogortActivity.this, phone + SPUtils.PSW, psw);
						// Cached API state is dropped along with the password change, so later
						// calls do not go on with what was cached for the old password.
						CSSApi.clearCache(SMSFogortActivity.this);
						HttpUtils.newInstance(SMSFogortActivity.this).nullCssApi();
					}
					ToastUtil.show(SMSFogortActivity.this, "密码已重设");
					finish();
				} else if ("1".equals(result[1])) {
					ToastUtil.show(SMSFogortActivity.this, R.string.username_not_exist);
				} else if ("3".equals(result[1])) {
					ToastUtil.show(SMSFogortActivity.this, R.string.confirm_phone_num);
				} else if ("2".equals(result[1]) || "4".equals(result[1])) {
					// States 2 and 4 both show the confirm-code message.
					ToastUtil.show(SMSFogortActivity.this, R.string.confirm_code);
				} else {
					// Any other state lands here, including -1 from a reply that could not be
					// parsed.
					ToastUtil.show(SMSFogortActivity.this, R.string.try_agin);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_sms_forgot);
		setToolbar(-1, -11, "default", getDefualtClickListener(this));
		setToolbar(0, 0, "重设密码", null);
		edit_phone = (EditText) findViewById(R.id.edit_forgot_phone);
		edit_code = (EditText) findViewById(R.id.edit_forgot_code);
		edit_psw1 = (EditText) findViewById(R.id.edit_forgot_psw1);
		edit_psw2 = (EditText) findViewById(R.id.edit_forgot_psw2);
		btn_code = (Button) findViewById(R.id.btn_forgot_code);
		// The inputs are limited to 11 characters for the phone, 6 for the code and 20 for each
		// password.
		CheckUtil.insertLimit(edit_phone, 11);
		CheckUtil.insertLimit(edit_code, 6);
		CheckUtil.insertLimit(edit_psw1, 20);
		CheckUtil.insertLimit(edit_psw2, 20);
		// The login screen passes the phone it had typed, which may be empty.
		String number = getIntent().getStringExtra("number");
		if (number != null) {
			edit_phone.setText(number);
		}
		btn_code.setOnClickListener(this);
		findViewById(R.id.btn_forgot_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The phone is read and checked before the button is told apart, so both buttons need an
		// 11-character number.
		KeyBoardUtils.hideKeybord(this);
		phone = edit_phone.getText().toString().trim();
		if (phone.length() != 11) {
			ToastUtil.show(this, R.string.input_11phone);
			return;
		}
		if (v.getId() == R.id.btn_forgot_code) {
			// The button is disabled before sending so repeated taps cannot send twice; the
			// countdown or a failed reply re-enables it.
			btn_code.setEnabled(false);
			btn_code.setText(R.string.code_time);
			APP2SVSrgister.newInstance(this).sendNum2SVS(phone, handler);
			return;
		}
		String code = edit_code.getText().toString().trim();
		psw = edit_psw1.getText().toString().trim();
		// The trimmed code must be exactly 6 characters, the password 6 to 20, and the second
		// password must match the first.
		if (code.length() != 6) {
			ToastUtil.show(this, R.string.code_must_6);
		} else if (psw.length() < 6 || psw.length() > 20) {
			ToastUtil.show(this, R.string.input_6_20_psw);
		} else if (!psw.equals(edit_psw2.getText().toString().trim())) {
			ToastUtil.show(this, R.string.psw_not_match);
		} else {
			showProgressDialog(getString(R.string.data_updata), false);
			resetPassword(code);
		}
	}

	// The registration service's password reset (svs_resetpsw), answered like register: what 10, "<status>l<state>".
	private void resetPassword(final String code) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				CSSResult<Integer, String> r = HttpUtils.newInstance(getApplicationContext()).resetPassword(phone, psw, code);
				// state stays -1 when the body is null, is not JSON or has no "state"; the broad
				// catch covers all three cases.
				int state = -1;
				try {
					state = new JSONObject(r.getResp()).optInt("state", -1);
				} catch (Exception e) {
				}
				// For example, status 200 with body {"state":0} gives "200l0".
				return r.getStatus() + "l" + state;
			}

			@Override
			protected void onPostExecute(String result) {
				// onPostExecute already runs on the main thread; the message only routes the
				// result through the same handler as the code reply.
				handler.obtainMessage(10, result).sendToTarget();
			}
		}.execute();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops onTick from writing to the button after destroy. Removing
		// messages drops replies that are still queued.
		timer.cancel();
		handler.removeCallbacksAndMessages(null);
	}
}
