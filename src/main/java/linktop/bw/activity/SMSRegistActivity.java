/*
 * Runs a phone-number registration screen with three server requests: one sends an SMS code, one
 * checks whether the number is registered, and one submits the registration. After a successful
 * registration it signs in with the new account. Each request posts a String reply to a Handler,
 * and the reply is split on "l" into a status part and a result code. The SMS request starts a
 * 120-second countdown: the countdown Runnable feeds what=1 ticks into handler. A registration
 * result of "0" starts the logoin thread, which fetches a token, stores the account through
 * SPUtils and reports a code to loginHandler. The user and psw fields are written when
 * registration is submitted and read later by that thread.
 */
package linktop.bw.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.kidproject.R;
import com.zendatro.API.CSSApi;
import com.zendatro.API.CSSResult;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;

import linktop.bw.uis.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.CheckUtil;
import utils.common.KeyBoardUtils;
import utils.common.LogUtils;
import utils.common.SPUtils;
import utils.nets.APP2SVSrgister;
import utils.nets.HttpUtils;

@SuppressLint("HandlerLeak")
public class SMSRegistActivity extends BaseActivity implements View.OnClickListener {
	private EditText edit_nr_number;
	private EditText edit_nr_code;
	private EditText ed_psw_1;
	private EditText ed_psw_2;
	private TextView tv_aty_phone;
	private TextView tv_aty_phone_answer;
	private View Layout_psw_1;
	private View Layout_psw_2;
	private Button btn_nr_ms;
	private Button bt_regist_next;
	private Button bt_regist_ok;
	/**
	 * Seconds left before the code can be requested again; it is reset to 120 on each request and
	 * again when it reaches zero.
	 */
	private int count = 120;
	/**
	 * The user and psw fields hold the phone number and password of the last submitted
	 * registration, and the logoin thread reads both when it runs.
	 */
	private String user;
	private String psw;
	/**
	 * Receives three message types, each keyed by what: 0 for the reply to the code request, 1 for
	 * a countdown tick, and 10 for the registration reply; for 0 and 10, obj is the reply String.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 获取验证码结果
				String str = (String) msg.obj;
				LogUtils.e("sms_num", "msg:" + str);
				if (str != null) {
					// A reply such as "200l0" splits into {"200", "0"}; a reply that does not
					// split into exactly two parts changes nothing on screen.
					final String[] sendReport = str.split("l");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (sendReport.length == 2) {
								String report = sendReport[0];
								if ("200".equals(report)) {
									btn_nr_ms.setText(R.string.code_time);
									// The countdown starts only after status "200", and the button
									// stays unclickable until count reaches zero.
									countTime();
								} else {
									ToastUtil.show(SMSRegistActivity.this, R.string.check_network);
									btn_nr_ms.setText(R.string.code_get_again);
									// On a failed send, pending ticks are dropped and the button
									// is re-enabled so the user can request a code again at once.
									handler.removeCallbacks(countdown);
									btn_nr_ms.setClickable(true);
									btn_nr_ms.setBackgroundResource(R.drawable.bg_btn_yellow_corn);
								}
							}
						}
					});
				}
				break;
			case 1:
				// Count is decremented here, before the posted Runnable reads it to update the
				// label.
				count = count - 1;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (count > 0) {
							// With count 119, the label shows R.string.second formatted with 119.
							btn_nr_ms.setText(String.format(getString(R.string.second), count));
						} else if (count == 0) {
							// Removing the callback ends the self-reposting loop, and the reset to
							// 120 prepares the next request.
							handler.removeCallbacks(countdown);
							btn_nr_ms.setText(R.string.code_get_again);
							btn_nr_ms.setClickable(true);
							btn_nr_ms.setBackgroundResource(R.drawable.bg_btn_yellow_corn);
							count = 120;
						}
					}
				});
				break;
			case 10:// 注册结果
				String registerResult = (String) msg.obj;
				LogUtils.e("sms_num10", "msg:" + registerResult);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Dismissing this dialog also triggers the dismiss listener from
						// registerDialog, which finishes the register task.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						String[] register_report = registerResult.split("l");
						if (2 == register_report.length) {
							if ("200".equals(register_report[0])) {
								LogUtils.e("SMSRegistActivity", "register_report:" + register_report[1]);
								// Result "0" starts sign-in; results "1" to "5" each show a toast,
								// with "2" and "4" sharing one message, and any other result shows
								// nothing.
								if ("0".equals(register_report[1])) {// 成功
									try {
										waitdialog = new ProgressDialog(SMSRegistActivity.this);
										waitdialog.setMessage(getString(R.string.signing));
										waitdialog.show();
										// A Thread object can be started only once, so logoin runs
										// at most one sign-in per activity instance. Starting it
										// again throws and reaches the catch, which closes the
										// wait dialog and asks to try later before stop(), which
										// throws on Android.
										if (logoin != null && !logoin.isAlive()) {
											logoin.start();
										}
									} catch (Exception e) {
										try {
											waitdialog.dismiss();
											ToastUtil.show(SMSRegistActivity.this, "网络异常，请稍后重试");
											logoin.stop();
										} catch (Exception e2) {
										}
									}
								} else if ("1".equals(register_report[1])) {
									ToastUtil.show(SMSRegistActivity.this, R.string.regist_state1);
								} else if ("2".equals(register_report[1])) {
									ToastUtil.show(SMSRegistActivity.this, R.string.confirm_code);
								} else if ("3".equals(register_report[1])) {
									ToastUtil.show(SMSRegistActivity.this, R.string.confirm_phone_num);
								} else if ("4".equals(register_report[1])) {
									ToastUtil.show(SMSRegistActivity.this, R.string.confirm_code);
								} else if ("5".equals(register_report[1])) {
									ToastUtil.show(SMSRegistActivity.this, R.string.regist_state5);
								}
							} else {
								// The reply had two parts, but its status was not "200".
								ToastUtil.show(SMSRegistActivity.this, R.string.check_network);
							}
						}
					}
				});
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reposts itself every 1000 ms and sends one tick each time. It stops only when
	 * removeCallbacks(countdown) is called.
	 */
	Runnable countdown = new Runnable() {
		@Override
		public void run() {
			handler.postDelayed(this, 1000);
			handler.sendEmptyMessage(1);
		}
	};
	/** 登录线程 **/
	private Thread logoin = new Thread(new Runnable() {
		// These hold the outcome of the single run; reportcode reaches loginHandler as msg.what.
		private boolean logoinissuccessful;
		private int reportcode;

		@Override
		public void run() {
			// Cached API state is cleared and the HttpUtils API reset before the new account is
			// set, so getToken runs with these credentials.
			CSSApi.clearCache(SMSRegistActivity.this.getBaseContext());
			HttpUtils.newInstance(getBaseContext()).nullCssApi();
			// The login name is the phone number plus a fixed suffix, and the same string is
			// stored under SPUtils.USER on success.
			HttpUtils api_http = HttpUtils.newInstance(getBaseContext()).SetUserInfo(user + "@accounts.example", psw);
			// 获取授权信息
			CSSResult<Integer, String> token = api_http.getToken();
			// A status other than 200, -1 or 400 leaves reportcode at its default 0, which
			// loginHandler shows as "try again".
			if (token.getStatus() == 200) {
				if (token.getResp() != null) {
					JSONObject json;
					try {
						json = new JSONObject(token.getResp());
						String token_str = json.optString("token");
						// A token is accepted only if it is longer than 11 characters; an empty,
						// short or missing token is reported as 201.
						if (!"".equals(token_str) && token_str != null && token_str.length() > 11) {
							// 登录成功
							logoinissuccessful = true;
							reportcode = 200;
						} else {
							// 服务器取得的Token有异常
							reportcode = 201;
							logoinissuccessful = false;
						}
					} catch (JSONException e) {
						// 服务器取得的Token有异常
						reportcode = 201;
						logoinissuccessful = false;
						e.printStackTrace();
					}
				} else {
					// 服务器取得的Token有异常
					reportcode = 201;
					logoinissuccessful = false;
				}
			} else if (token.getStatus() == -1) {
				// 网络异常
				logoinissuccessful = false;
				reportcode = -1;
			} else if (token.getStatus() == 400) {
				// 服务器异常
				logoinissuccessful = false;
				reportcode = 400;
			}
			if (logoinissuccessful) {
				// Credentials are persisted only after a successful sign-in, and the password key
				// is the phone number followed by SPUtils.PSW.
				SPUtils.put(SMSRegistActivity.this, "isNewLogin", true);
				SPUtils.storeAccountString(SMSRegistActivity.this, SPUtils.USER, user + "@accounts.example");
				SPUtils.storeAccountString(SMSRegistActivity.this, user + SPUtils.PSW, psw);
			}
			Message msg = new Message();
			msg.what = reportcode;
			loginHandler.sendMessage(msg);

		}
	});
	/**
	 * Turns the sign-in code into UI on the main thread: 200 opens the next screen, while 0, -1,
	 * 400 and 201 each show a toast and close waitdialog.
	 */
	Handler loginHandler = new Handler() {
		public void handleMessage(final Message msg) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					switch (msg.what) {
					case 200:
						if (null != waitdialog && waitdialog.isShowing()) {
							try {
								// Dismiss can throw IllegalArgumentException once the activity's
								// window is gone, so that case is swallowed.
								waitdialog.dismiss();
							} catch (IllegalArgumentException e) {
							}
						}
						// The phone number is passed on as "phone", and finishActivities plus
						// finish close the registration screens behind it.
						Intent intent = new Intent(SMSRegistActivity.this, SMSUserNameActivity.class);// 跳转到用户名填写界面
						intent.putExtra("phone", user);
						startActivity(intent);
						BearApplication.getInstance().finishActivities();
						finish();
						break;
					case 0:
						ToastUtil.show(getBaseContext(), R.string.try_agin);
						if (null != waitdialog && waitdialog.isShowing()) {
							try {
								waitdialog.dismiss();
							} catch (IllegalArgumentException e) {
							}
						}
						break;
					case -1:
						ToastUtil.show(getBaseContext(), R.string.check_network);
						if (null != waitdialog && waitdialog.isShowing()) {
							try {
								waitdialog.dismiss();
							} catch (IllegalArgumentException e) {
							}
						}
						break;
					case 400:
						ToastUtil.show(getBaseContext(), R.string.service_check_error);
						if (null != waitdialog && waitdialog.isShowing()) {
							try {
								waitdialog.dismiss();
							} catch (IllegalArgumentException e) {
							}
						}
						break;
					case 201:
						ToastUtil.show(getBaseContext(), R.string.server_returns_failure);// 服务器返回登录失败
						if (null != waitdialog && waitdialog.isShowing()) {
							try {
								waitdialog.dismiss();
							} catch (IllegalArgumentException e) {
							}
						}
						break;

					case 1010:
						ToastUtil.show(getBaseContext(), R.string.username_not_exist);
						if (null != dialog && dialog.isShowing()) {
							dialog.dismiss();
						}
						break;
					case 1011:
						ToastUtil.show(getBaseContext(), R.string.psw_error);
						if (null != dialog && dialog.isShowing()) {
							dialog.dismiss();
						}
						break;
					}
				}
			});

		};
	};
	/**
	 * Progress dialog used for both the number check and the registration; sign-in uses waitdialog
	 * instead.
	 */
	private ProgressDialog dialog;
	/**
	 * Handle returned by register(), which the registration dialog's dismiss listener passes to
	 * finishRegister2SVSTask.
	 */
	private APP2SVSrgister.Register2SVSTask register;
	@SuppressLint("HandlerLeak")
	private Handler checkHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String result = (String) msg.obj;
			String[] s = result.split("l");
			LogUtils.e("SMSRegistActivity", "s:" + s);
			if (s.length == 2) {
				String report = s[0];
				String state = s[1];
				// The progress dialog is closed on any two-part reply before the result is
				// examined.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if ("200".equals(report)) {
					LogUtils.e("SMSRegistActivity", "state:" + state);
					if ("0".equals(state)) {// 该手机号未被注册
						bt_regist_next.setVisibility(View.GONE);
						bt_regist_ok.setVisibility(View.VISIBLE);
						// The two password rows fade in over 1000 ms and 2000 ms, so they appear
						// one after the other.
						animateTvAnswer(Layout_psw_1, false, 1000);
						Layout_psw_1.setVisibility(View.VISIBLE);
						animateTvAnswer(Layout_psw_2, false, 2000);
						Layout_psw_2.setVisibility(View.VISIBLE);
					} else if ("1".equals(state)) {// 手机号不存在
						ToastUtil.show(getBaseContext(), R.string.phone_num_check);
					} else if ("2".equals(state)) {// 该手机号已经被注册
						ToastUtil.show(getBaseContext(), R.string.phone_has_registered);
					}
				} else if ("400".equals(report)) {
					ToastUtil.show(getBaseContext(), R.string.server_busy);
				} else {
					ToastUtil.show(getBaseContext(), R.string.check_network);
				}
			} else {
				// A reply that does not split into two parts still closes the progress dialog.
				ToastUtil.show(getBaseContext(), R.string.phone_service_error);
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
			}
		}

	};
	private ProgressDialog waitdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_sms_regist);

		initUI();
		initToolbar();
	}

	/**
	 * 初始化toolbar
	 */
	private void initToolbar() {
		setToolbar(0, 0, getString(R.string.Regist), null);
		setToolbar(-1, -11, "default", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 初始化控件
	 */
	private void initUI() {
		Layout_psw_1 = findViewById(R.id.LinearLayout02);
		Layout_psw_2 = findViewById(R.id.LinearLayout03);
		btn_nr_ms = (Button) findViewById(R.id.btn_nr_ms);
		bt_regist_ok = (Button) findViewById(R.id.bt_regist_ok);
		bt_regist_next = (Button) findViewById(R.id.bt_regist_next);
		edit_nr_number = (EditText) findViewById(R.id.edit_nr_number);
		edit_nr_code = (EditText) findViewById(R.id.edit_nr_code);
		// These limits match the checks in onClick: 11 digits for the phone, 6 for the code and up
		// to 20 characters for passwords.
		CheckUtil.insertLimit(edit_nr_number, 11);
		CheckUtil.insertLimit(edit_nr_code, 6);
		ed_psw_1 = (EditText) findViewById(R.id.ed_psw_1);
		ed_psw_2 = (EditText) findViewById(R.id.ed_psw_2);
		CheckUtil.insertLimit(ed_psw_1, 20);
		CheckUtil.insertLimit(ed_psw_2, 20);
		tv_aty_phone = (TextView) findViewById(R.id.tv_aty_phone);
		tv_aty_phone_answer = (TextView) findViewById(R.id.tv_aty_phone_answer);
		tv_aty_phone.setOnClickListener(this);
		btn_nr_ms.setOnClickListener(this);
		bt_regist_ok.setOnClickListener(this);
		bt_regist_next.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown from reposting and drops pending messages on the three Handlers
		// after the activity is destroyed.
		handler.removeCallbacks(countdown);
		checkHandler.removeCallbacksAndMessages(null);
		loginHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_nr_ms:// 获取验证码
			String phone_num = edit_nr_number.getText().toString().trim();
			if (phone_num.length() != 11) {
				ToastUtil.show(getBaseContext(), R.string.input_11phone);
				return;
			}
			// The button is disabled before sending so repeated taps cannot send more requests; a
			// failed reply or the end of the countdown re-enables it.
			btn_nr_ms.setClickable(false);
			btn_nr_ms.setBackgroundResource(R.drawable.btn_bg_round_corner);
			APP2SVSrgister.newInstance(this).sendNum2SVS(phone_num, handler);
			btn_nr_ms.setText(R.string.code_time);
			btn_nr_ms.setClickable(false);
			// Resetting count and removing any running countdown means a new request starts from
			// 120 without a second loop running.
			count = 120;
			handler.removeCallbacks(countdown);
			break;
		case R.id.tv_aty_phone:// 点击了注册问题
			// A visible answer fades out and becomes INVISIBLE; a hidden one is made VISIBLE and
			// fades in.
			if (tv_aty_phone_answer.isShown()) {
				animateTvAnswer(tv_aty_phone_answer, true, 1000);
			} else {
				animateTvAnswer(tv_aty_phone_answer, false, 1000);
				tv_aty_phone_answer.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.bt_regist_next:// 点击了下一步
			KeyBoardUtils.hideKeybord(this);
			String phone = edit_nr_number.getText().toString().trim();
			String num = edit_nr_code.getText().toString().trim();
			if (phone.length() != 11) {
				ToastUtil.show(getBaseContext(), R.string.input_11phone);
				return;
			}
			if (num.length() != 6) {
				ToastUtil.show(this, R.string.input_code);
				return;
			}
			// The request is sent before the dialog is shown, and checkHandler closes the dialog
			// when the reply arrives.
			APP2SVSrgister.newInstance(this).isRegister(phone, checkHandler);
			dialog = new ProgressDialog(this);
			dialog.setMessage(this.getResources().getString(R.string.data_updata));
			dialog.show();
			dialog.setCanceledOnTouchOutside(false);
			break;
		case R.id.bt_regist_ok:// 点击了确定注册
			KeyBoardUtils.hideKeybord(this);
			String psw1 = ed_psw_1.getText().toString().trim();
			String psw2 = ed_psw_2.getText().toString().trim();
			String num1 = edit_nr_code.getText().toString().trim();
			String phone1 = edit_nr_number.getText().toString().trim();
			if (psw1 == null || "".equals(psw1)) {
				ToastUtil.show(this, R.string.input_psw);
			}
			if (psw2 == null || "".equals(psw2)) {
				ToastUtil.show(this, R.string.check_psw);
			}
			if (num1 == null || "".equals(num1)) {
				ToastUtil.show(this, R.string.input_code);
			}
			if (num1.length() != 6) {
				ToastUtil.show(getBaseContext(), R.string.code_must_6);
				return;
			}
			// Registration is sent only when the password is 6 to 20 characters and both entries
			// match; for example, "abc12" has 5 characters and shows input_6_20_psw.
			if ((psw1 != null) && (psw2 != null)) {
				if (psw1.length() < 6 || psw1.length() > 20) {
					ToastUtil.show(this, R.string.input_6_20_psw);
				} else if (!psw1.equals(psw2)) {
					ToastUtil.show(this, R.string.psw_not_match);
				} else {
					LogUtils.e("---注册----", "user:" + phone1 + "  num:" + num1);
					// The registration reply arrives at handler as what 10.
					register = APP2SVSrgister.newInstance(this).register(phone1, psw1, num1, handler);
					// Stored here so the logoin thread signs in with the same number and password
					// that were just registered.
					this.user = phone1;
					this.psw = psw1;
					dialog = registerDialog();
					dialog.show();
				}
			}
			break;
		}
	}

	/**
	 * When isShow is true the view fades from 1 to 0 over a fixed 500 ms and becomes INVISIBLE at
	 * the end; otherwise it fades in over time ms, and the caller sets it VISIBLE.
	 */
	private void animateTvAnswer(final View view, boolean isShow, int time) {
		if (!isShow) {
			ObjectAnimator.ofFloat(view, "alpha", 0F, 1F).setDuration(time).start();
		} else {
			ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", 1F, 0f);
			objectAnimator.setDuration(500);
			objectAnimator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.INVISIBLE);
				}
			});
			objectAnimator.start();
		}

	}

	/**
	 * 注册进度
	 * 
	 * @return
	 */
	protected ProgressDialog registerDialog() {
		// Closing this dialog, whether after a reply or by the user, finishes the register task
		// through the dismiss listener.
		ProgressDialog pDialog = new ProgressDialog(this);
		pDialog.setMessage(getResources().getString(R.string.data_updata));
		pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				APP2SVSrgister.newInstance(SMSRegistActivity.this).finishRegister2SVSTask(register);
			}
		});
		return pDialog;
	}

	/**
	 * 获取短信验证码倒计时
	 */
	private void countTime() {
		// The first tick fires one second after the send succeeds; countdown then reposts itself
		// every second.
		handler.postDelayed(countdown, 1000);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics session calls are paired with the activity's resume and pause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
