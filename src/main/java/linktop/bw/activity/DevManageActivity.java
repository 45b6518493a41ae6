/*
 * Shows and edits the settings of one watch at a time from the shared device list, with arrows to
 * step through the list, plus per-account notification switches. Time format, volume and shutdown
 * each start with an IsCMDLondConn check. Its getState callback passes a state string that picks
 * either a command task or an SMS sent through sendCodeBySms. SMS outcomes return through
 * SmsResultReceiver to sendSmsResult, which reads sendTag to know which command was pending.
 * Unbind or unfollow runs on a thread pool and reports to mHandler, which clears local data, edits
 * the shared lists and finishes with a result code. setCurrentDevInfos reloads devID, devInfo,
 * simCode and isCmdSMS whenever the shown watch changes, and the other handlers read those fields.
 */
package linktop.bw.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.kidproject.R;
import com.zendatro.oauth.MiscUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import linktop.bw.broadcast.SleepSetReceiver;
import linktop.bw.broadcast.SmsResultReceiver;
import linktop.bw.broadcast.SmsResultReceiver.OnSmsResult;
import linktop.bw.fragment.RealTimeTrackFragment;
import linktop.bw.uis.BaseDialog;
import linktop.bw.uis.BottomWindow;
import linktop.bw.uis.BottomWindow_NorS;
import linktop.bw.uis.ShSwitchView;
import linktop.bw.uis.ShSwitchView.OnSwitchStateChangeListener;
import linktop.bw.uis.ToastUtil;

import utils.cmd.IsCMDLondConn;
import utils.cmd.IsCMDLondConn.onTcpState;
import utils.common.DelDevInfo;
import utils.common.DevListUtil;
import utils.common.LogUtils;
import utils.common.NotifyUtils;
import utils.common.SPUtils;
import utils.common.TelUtils;
import utils.common.TextSpanUtls;
import utils.nets.EventHandlingPoolUtils;
import utils.nets.HttpUtils;
import utils.nets.RemoteShutdown;
import utils.nets.SelectNorSModeTask;
import utils.nets.SelectTimeModeTask;
import utils.nets.UnBindDeviceRunnable;
import utils.nets.UploadDevInfoRunnable;
import utils.nets.VolumeCtrl;
import utils.objects.Device;
import utils.objects.ProfileBean;

@SuppressLint({ "InflateParams", "HandlerLeak" })
public class DevManageActivity extends BaseActivity implements OnClickListener, OnSmsResult, onTcpState {

	// Result code set on leaving when the app-wide current device differs from comingPid, meaning
	// the user switched watches here.
	public static final int CHANGE_AVA = 20;
	// Result code set by AdapterUpdate after a watch has been unbound or unfollowed.
	public static final int UNBINDE_DEV = 21;
	private ShSwitchView dev_manage_voice, dev_manage_vibrate, dev_manage_line;
	private View dev_manage_sleeping, dev_manage_shutdown, dev_manage_mors, view_anchor, item_voice, dev_change_volume;
	private Button dev_manage_unbind;
	private ImageView dev_manage_left, dev_manage_right;
	// inTime, isToday and outTime are parsed by initSleepMessage and passed to
	// SleepingModeActivity. comingPid is the current device id when the screen opened and is
	// compared with BearApplication.deviceId on leaving.
	private String isToday, inTime, outTime, account, relation, currentId, nameOfKid, devID, simCode, comingPid;
	private TextView dev_manage_who, dev_manage_name, dev_manage_time, tv_nors_mode, tv_sleeping_mode, tv_ringName;
	// These point to the very list and map held by DevListUtil, so the removals in AdapterUpdate
	// change the shared data rather than a copy.
	private ArrayList<String> pidList;
	private HashMap<String, Device> deviceMap;
	private boolean isBindDev;
	// position is the index of the shown watch in pidList; mode is the first field of the
	// sleep-mode string.
	private int position, mode;
	private SmsResultReceiver mSmsResultReceiver;
	private Device devInfo;
	public static final String SMS_TAG = "devmanage";
	private static final String TAG_POWER_OFF = "power_off";
	private static final String TAG_TIME_FORMAT = "time_format";
	/**
	 * 判断命令连接状态
	 */
	private boolean isCmdSMS = false;
	// Holds TAG_POWER_OFF or TAG_TIME_FORMAT while that SMS command is pending, otherwise empty.
	// sendSmsResult reads it to pick its toasts and clears it on delivery.
	private String sendTag = "";

	private SleepSetReceiver receiver;
	// True from onResume until onDestroy; getState checks it so that a connection check finishing
	// after destroy opens no window.
	private boolean isActivityAlive = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_dev_manage);
		BearApplication.getInstance().activities.add(this);
		// Captured before any arrow press can call setCurrentDevice, so both back paths can detect
		// a switch.
		comingPid = BearApplication.deviceId;
		initToolbar();
		// initUI must run first: initSystemSetting and later steps use the views it finds, and it
		// also registers the SMS result receiver.
		initUI();
		initSystemSetting();
		initBroadcast();
	}

	// Reads the stored connection mode for devID, or for comingPid while devID is unset. Values
	// other than 0 and 1 leave the label unchanged.
	private void setDevModeText() {
		int devMode;
		if (devID != null) {
			devMode = SPUtils.getDevMode(this, devID);
		} else {
			devMode = SPUtils.getDevMode(this, comingPid);
		}
		// 设备连接模式 N 表示工作模式， S 表示低功耗模式
		if (devMode == 0) {
			tv_nors_mode.setText(getString(R.string.nors_n));
		} else if (devMode == 1) {
			tv_nors_mode.setText(getString(R.string.nors_s));
		}
	}

	private void initBroadcast() {
		receiver = new SleepSetReceiver(this);
		IntentFilter filter = receiver.getFilter();
		// Unregistered in onDestroy together with the SMS result receiver.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so relation and sleep-mode text are read again when the user
		// returns from the screens this one opens.
		initData();
		MobclickAgent.onResume(this);
		isActivityAlive = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActivityAlive = false;
		unregisterReceiver(mSmsResultReceiver);
		unregisterReceiver(receiver);
		// Drops the delayed progress-dialog runnable and any unbind reply still queued, so neither
		// runs against the finished activity.
		mHandler.removeCallbacksAndMessages(null);
	}

	private void initToolbar() {
		setToolbar(-1, -11, "default", new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as onKeyDown: CHANGE_AVA is set only when arrow navigation changed the
				// current device.
				if (!BearApplication.deviceId.equals(comingPid)) {
					setResult(CHANGE_AVA);
				}
				finish();
			}
		});
		setToolbar(0, 0, getString(R.string.devmanage), null);
	}

	private void initUI() {
		tv_sleeping_mode = (TextView) findViewById(R.id.tv_sleeping_mode);
		dev_manage_name = (TextView) findViewById(R.id.dev_manage_name);
		dev_manage_left = (ImageView) findViewById(R.id.dev_manage_left);
		dev_manage_right = (ImageView) findViewById(R.id.dev_manage_right);
		dev_manage_who = (TextView) findViewById(R.id.dev_manage_who);
		dev_manage_time = (TextView) findViewById(R.id.dev_manage_time);
		tv_ringName = (TextView) findViewById(R.id.tv_ring_name);

		dev_manage_voice = (ShSwitchView) findViewById(R.id.dev_manage_voice);
		dev_manage_vibrate = (ShSwitchView) findViewById(R.id.dev_manage_vibrate);
		dev_manage_line = (ShSwitchView) findViewById(R.id.dev_manage_line);

		dev_manage_sleeping = findViewById(R.id.dev_manage_sleeping);
		dev_manage_shutdown = findViewById(R.id.dev_manage_shutdown);
		dev_change_volume = findViewById(R.id.dev_change_volume);
		item_voice = findViewById(R.id.item_voice);
		view_anchor = findViewById(R.id.view_anchor);
		tv_nors_mode = (TextView) findViewById(R.id.tv_nors_mode);

		dev_manage_unbind = (Button) findViewById(R.id.dev_manage_unbind);
		dev_manage_mors = findViewById(R.id.dev_manage_mors);

		findViewById(R.id.dev_layout_who).setOnClickListener(this);
		findViewById(R.id.dev_manage_code).setOnClickListener(this);
		findViewById(R.id.dev_time_layout).setOnClickListener(this);
		dev_manage_mors.setOnClickListener(this);
		dev_manage_left.setOnClickListener(this);
		dev_manage_right.setOnClickListener(this);
		dev_manage_shutdown.setOnClickListener(this);
		dev_manage_sleeping.setOnClickListener(this);
		dev_change_volume.setOnClickListener(this);
		dev_manage_unbind.setOnClickListener(this);

		// Each switch previews its effect when turned on and then persists the value under the
		// account through SPstore. The voice switch also enables or greys out the ring item.
		dev_manage_voice.setOnSwitchStateChangeListener(new OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChange(boolean isOn) {
				if (isOn) {
					NotifyUtils.voice(getBaseContext());
				}
				initVoiceItem(isOn);
				SPstore("voice", isOn);
			}
		});

		dev_manage_vibrate.setOnSwitchStateChangeListener(new OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChange(boolean isOn) {
				if (isOn) {
					long[] pattern = { 100, 200, 100, 200 }; // OFF/ON/OFF/ON...
					NotifyUtils.Vibrate(getBaseContext(), pattern, false);
				}
				SPstore("vibrate", isOn);
			}
		});

		dev_manage_line.setOnSwitchStateChangeListener(new OnSwitchStateChangeListener() {
			@Override
			public void onSwitchStateChange(boolean isOn) {
				int strRes;
				if (isOn) {
					strRes = R.string.open_trajectory;
				} else {
					strRes = R.string.close_trajectory;
				}
				SPstore("trajectory", isOn);
				ToastUtil.show(DevManageActivity.this, strRes);
			}
		});

		/**
		 * 注册发送短信消息广播
		 * */
		mSmsResultReceiver = new SmsResultReceiver();
		// This activity receives send and delivery results in sendSmsResult; the receiver is
		// unregistered in onDestroy.
		mSmsResultReceiver.setOnSendSmsResultListener(this);
		IntentFilter filter = mSmsResultReceiver.getIntentFilter();
		registerReceiver(mSmsResultReceiver, filter);
	}

	private void initData() {
		if (TextUtils.isEmpty(account)) {
			account = SPUtils.getAccountString(this, "_userI");
		}
		currentId = BearApplication.deviceId;
		pidList = DevListUtil.getInstance().pidList;
		deviceMap = DevListUtil.getInstance().deviceMap;
		// Every match overwrites position, so the last equal entry wins. If nothing matches,
		// position keeps its previous value, which is 0 on the first resume.
		for (int i = 0; i < pidList.size(); i++) {
			if (pidList.get(i).equals(currentId)) {
				position = i;
			}
		}
		setCurrentDevInfos(position);
	}

	private void setCurrentDevInfos(int pos) {
		// An empty or null list leaves every device field as it was.
		if (pidList == null || pidList.size() == 0)
			return;
		// devID and position take the new device only after the map check, so on the early return
		// below they still name the device the screen shows.
		String pid = pidList.get(pos);
		if (deviceMap.get(pid) == null || pid == null || "".equals(pid)) {
			ToastUtil.show(DevManageActivity.this, "正在努力搬运数据中...");
			return;
		}
		devID = pid;
		position = pos;
		// Making the shown watch the app-wide current device is what lets the back handlers see a
		// change against comingPid.
		BearApplication.getInstance().setCurrentDevice(devID);
		setDevModeText();
		devInfo = deviceMap.get(pidList.get(pos));
		nameOfKid = devInfo.getNameOfKid();
		isBindDev = BearApplication.getInstance().isBindDev(devID);
		relation = SPUtils.getUserNDevRelation(DevManageActivity.this, this.account, devID, "家长");
		ProfileBean profile = BearApplication.getInstance().getProfile(devID);

		// A stored value of 2 hides the N/S mode row; any other value shows it.
		int devMode = SPUtils.getCanDevMode(getApplicationContext(), devID);
		if (2 == devMode) {
			dev_manage_mors.setVisibility(View.GONE);
		} else {
			dev_manage_mors.setVisibility(View.VISIBLE);
		}
		// A missing profile counts as cmd -1. So isCmdSMS is true only for a bound watch whose
		// profile cmd is 0, and the volume row is visible only then.
		int profi_cmd = profile == null ? -1 : profile.getCmd();
		if (isBindDev && profi_cmd == 0) {
			isCmdSMS = true;
			dev_change_volume.setVisibility(View.VISIBLE);
		} else {
			isCmdSMS = false;
			dev_change_volume.setVisibility(View.GONE);
		}
		// simCode is the shown watch's: it prefers the profile's tel and falls back to tid.
		simCode = "";
		if (profile != null) {
			/*
			 * sim卡号如果为空，去tel，仍为空去tid。
			 */
			String tel = profile.getTel();
			// 去tel，如果可用，那么用tel，如果不可用，再取tid
			if (null == tel || "".equals(tel)) {
				simCode = profile.getTid();
			} else {
				simCode = tel;
			}
		}
		// The same number is also published on BearApplication; sendCodeBySms sends to this
		// field's value.
		BearApplication.simCode = simCode;
		LogUtils.e("---DevManage", "devID: " + devID + " ,currentId: " + currentId + " ,account: " + account
				+ " ,relation" + relation + ", nameOfKid: " + nameOfKid + ", simCode: " + simCode);
		if (isBindDev) {
			dev_manage_sleeping.setVisibility(View.VISIBLE);
			dev_manage_sleeping.setVisibility(View.VISIBLE);
			dev_manage_shutdown.setVisibility(View.VISIBLE);
			dev_manage_unbind.setText("解除绑定");
		} else {
			dev_manage_sleeping.setVisibility(View.GONE);
			dev_manage_sleeping.setVisibility(View.GONE);
			dev_manage_shutdown.setVisibility(View.GONE);
			dev_manage_unbind.setText("解除关注");
		}

		// A null name shows the placeholder "宝贝".
		dev_manage_name.setText((nameOfKid == null) ? "宝贝" : nameOfKid);
		dev_manage_who.setText(relation);
		setIConSrc(pos);
		String timeFormat = devInfo.getTimeFormat();
		// Only the exact string "12" selects the 12-hour label; null or any other value shows
		// 24-hour.
		if ("12".equals(timeFormat)) {
			dev_manage_time.setText(R.string.time_12);
		} else {
			dev_manage_time.setText(R.string.time_24);
		}
		isSetSleeping();
	}

	private void initSystemSetting() {
		account = SPUtils.getAccountString(this, "_userI");
		boolean isvibrate = SPUtils.getSysSetting(this, account, "vibrate");
		boolean isvoice = SPUtils.getSysSetting(this, account, "voice");
		boolean istrajectory = SPUtils.getSysSetting(this, account, "trajectory");

		initVoiceItem(isvoice);
		dev_manage_voice.setOn(isvoice);
		dev_manage_vibrate.setOn(isvibrate);
		dev_manage_line.setOn(istrajectory);
	}

	private void initVoiceItem(boolean isVoice) {
		if (isVoice) {
			tv_ringName.setTextColor(Color.BLACK);
			item_voice.setOnClickListener(this);
		} else {
			tv_ringName.setTextColor(Color.parseColor("#c0c0c0"));
			item_voice.setOnClickListener(null);
		}
		String acc = SPUtils.getAccountString(this, "_userI");
		acc = MiscUtil.getNumber(acc);
		String ringName = (String) SPUtils.get(this, "ring_name_" + acc, getString(R.string.follow_system));
		tv_ringName.setText(ringName);
	}

	/**
	 * @function: 初始化状态
	 */
	public void initSleepMessage() {
		// Source order: the value stored for devID; devInfo's sleep time when that is null or "0";
		// the built-in default when the result is still null or empty.
		String sleepMode = SPUtils.getSleepMode(this, devID);
		if (sleepMode == null || "0".equals(sleepMode)) {
			sleepMode = devInfo.getSleepTime();
		}
		if (sleepMode == null || "".equals(sleepMode)) {
			sleepMode = "3-22:00-次日-06:00-0";
		}
		/*
		 * 是否设置了睡眠模式,如果没有默认数值
		 */
		String[] split = sleepMode.split("-");
		// The string holds dash-separated fields: mode, inTime, day word, outTime. For example,
		// the default gives mode 3, inTime "22:00", isToday "次日", outTime "06:00", and mode 3
		// shows "默认". A value with fewer than four fields, or a non-numeric first field, throws
		// here.
		mode = Integer.valueOf(split[0]);
		inTime = split[1];
		isToday = split[2];
		outTime = split[3];
		// Mode 2 shows inTime, a dash, then outTime, with the day word before outTime unless it is
		// "今日". For example, 22:00, 次日, 06:00 becomes "22:00-次日06:00".
		if (mode == 2) {
			String today = "";
			if (!"今日".equals(isToday)) {
				today = isToday;
			}
			SpannableStringBuilder spanString = TextSpanUtls.getSpanString(inTime + "-" + today + outTime, today, 0, 10);
			tv_sleeping_mode.setText(spanString);
		} else if (mode == 1) {
			tv_sleeping_mode.setText("从不休眠");
		} else {
			tv_sleeping_mode.setText("默认");
		}
	}

	// Only delegates to initSleepMessage.
	public void isSetSleeping() {
		initSleepMessage();
	}

	/**
	 * @function 根据list.size设置箭头的使用
	 **/
	private void setIConSrc(int pos) {
		// Both arrows are reset first, then the ends are greyed out. With three watches, position
		// 0 greys left, 2 greys right and 1 keeps both; a single watch greys both.
		dev_manage_left.setImageResource(R.drawable.icon_left);
		dev_manage_right.setImageResource(R.drawable.icon_right);
		if (pos - 1 < 0) {
			dev_manage_left.setImageResource(R.drawable.icon_left_empty);
		}
		if (pos + 1 >= pidList.size()) {
			dev_manage_right.setImageResource(R.drawable.icon_right_empty);
		}
		if (pos > 0 && pos + 1 < pidList.size()) {
			dev_manage_left.setImageResource(R.drawable.icon_left);
			dev_manage_right.setImageResource(R.drawable.icon_right);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dev_manage_left:// 左
			// Switching is refused while RealTimeTrackFragment reports a running command.
			if (RealTimeTrackFragment.isStartCmd()) {
				ToastUtil.show(this, "命令正在执行，请稍后切换");
				break;
			}
			if (pidList.size() != 0) {
				// Steps one index. At the first or last watch nothing happens. setCurrentDevInfos
				// updates position only if the target's data is already in deviceMap.
				int pos = position - 1;
				if (pos >= 0) {
					setCurrentDevInfos(pos);
				}
			}
			break;

		case R.id.dev_manage_right:// 右
			if (RealTimeTrackFragment.isStartCmd()) {
				ToastUtil.show(this, "命令正在执行，请稍后切换");
				break;
			}
			if (pidList.size() != 0) {
				int pos = position + 1;
				if (pos < pidList.size()) {
					setCurrentDevInfos(pos);
				}
			}
			break;

		case R.id.dev_layout_who: // 监护关系
			SetRelation();
			break;

		case R.id.dev_time_layout:// 时间格式
			// sendTag is set before the asynchronous check so that a later SMS result knows its
			// command. The clicked view id travels through IsCMDLondConn and comes back in
			// getState to pick the window.
			sendTag = TAG_TIME_FORMAT;
			new IsCMDLondConn(this, devID, this).execute(v.getId());
			break;

		case R.id.dev_manage_code:// devInfo
			startActivity(new Intent(this, DeviceInfosActivity.class));
			break;

		case R.id.dev_change_volume: // 调节音量
			// Volume clears sendTag, so delivering a volume SMS shows no extra toast.
			sendTag = "";
			new IsCMDLondConn(this, devID, this).execute(v.getId());
			break;

		case R.id.dev_manage_shutdown:// 关机
			sendTag = TAG_POWER_OFF;
			new IsCMDLondConn(this, devID, this).execute(v.getId());
			break;

		case R.id.dev_manage_sleeping: // 休眠模式
			// Passes the values parsed by initSleepMessage as the starting state of the sleep
			// screen.
			Intent intent = new Intent(this, SleepingModeActivity.class);
			intent.putExtra("mode", mode);
			intent.putExtra("intime", inTime);
			intent.putExtra("isToday", isToday);
			intent.putExtra("outtime", outTime);
			startActivity(intent);
			break;

		case R.id.dev_manage_mors:// NS模式
			SelevtNorSMode();
			break;

		case R.id.item_voice: // 切换铃声.
			Intent in = new Intent();
			in.setClass(this, SelectRingsActivity.class);
			// The chosen ring name comes back through onActivityResult with
			// SelectRingsActivity.SAVE_RING.
			startActivityForResult(in, 0);
			break;

		case R.id.dev_manage_unbind:// 解除绑定
			UnbindDev();
			break;

		default:
			break;
		}
	}

	/**
	 * NS模式
	 */
	private void SelevtNorSMode() {
		// The N item passes mode value 1 and the S item passes 0 to SelectNorSModeTask, which also
		// receives tv_nors_mode and devInfo for the shown watch.
		BottomWindow_NorS window_NorS = new BottomWindow_NorS(this);
		window_NorS.setOneItem(getString(R.string.nors_n), new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectNorSModeTask task = new SelectNorSModeTask(DevManageActivity.this, devID, 1, tv_nors_mode,
						devInfo);
				task.execute();
				window_NorS.dismiss();
			}
		});

		window_NorS.setTwoItem(getString(R.string.nors_s), new OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectNorSModeTask task = new SelectNorSModeTask(DevManageActivity.this, devID, 0, tv_nors_mode,
						devInfo);
				task.execute();
				window_NorS.dismiss();
			}
		});

		window_NorS.show(tv_nors_mode, 0);
	}

	// The title depends on whether the watch is bound or only followed. Confirming runs
	// UnBindDeviceRunnable on the pool, which reports back to mHandler as message 7.
	private void UnbindDev() {
		final BaseDialog baseDialog = new BaseDialog(this);
		if (isBindDev) {
			baseDialog.setTitle("解除绑定");
		} else {
			baseDialog.setTitle("解除关注");
		}
		baseDialog.setMessage("即将清除所有与宝贝的手表绑定的号码和数据，请谨慎操作!");
		baseDialog.setPositiveButton(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				UnBindDeviceRunnable runnable = new UnBindDeviceRunnable(DevManageActivity.this, isBindDev, devID,
						mHandler);
				EventHandlingPoolUtils.newInstance().execute(runnable);
				baseDialog.dismiss();
				// The progress dialog appears 2000 ms after the unbind starts. The reply or onDestroy
				// removes this runnable if it comes first.
				mHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						showProgressDialog("解绑中...",false);
					}
				}, 2000);
			}
		});
	}

	// The no-argument Handler binds to the looper of the thread that builds the activity, the main
	// thread. An unbind reply carries arg1 0 for unbind or 1 for unfollow, plus unbindDevice
	// (status) and unbindDevId in its data bundle.
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 7:
				int unbindStatus = msg.getData().getInt("unbindDevice");
				String unbindDevId = msg.getData().getString("unbindDevId");
				// A status of 200 takes the success path; any other value shows the failure toast
				// that matches arg1. On success, the stored tips and command mode for that id are
				// cleared first.
				if (unbindStatus == 200) {
					SPUtils.useropenTips(getApplicationContext(), unbindDevId);
					SPUtils.cleanCmdMode(getApplicationContext(), unbindDevId);
					// 取消绑定成功
					if (msg.arg1 == 0) {
						unbindDeviceSuccess(unbindDevId);
					}
					// 取消关注成功
					else if (msg.arg1 == 1) {
						unfollowSuccess(unbindDevId);
					}
				} else {
					// 解绑失败
					if (msg.arg1 == 0) {
						ToastUtil.show(DevManageActivity.this, "解绑失败");
					}
					// 取消关注失败
					if (msg.arg1 == 1) {
						ToastUtil.show(DevManageActivity.this, "取消关注失败");
					}
				}
				// Runs on both success and failure, so the dialog never stays up after a reply. The
				// progress runnable still pending is dropped first, so it cannot show the dialog later.
				removeCallbacksAndMessages(null);
				dismissProgressDialog();
				break;
			}
		}
	};

	/** 取消绑定成功 */
	protected void unbindDeviceSuccess(String devID) {
		/*
		 * 清除所有绑定手表相关的设置
		 */
		DelDevInfo.del(getApplicationContext(), devID);
		// Local settings for the id are deleted, the device list is requested again, and
		// auto-blocking is turned off before success is shown.
		HttpUtils.newInstance(getApplicationContext()).deviceList();
		SPUtils.setWhiteList(getApplicationContext(), devID, false);// 取消自动拉黑模式
		String currentID = BearApplication.deviceId;
		LogUtils.e("--DevManage--", "unbindDevId: " + devID + ", currentID: " + currentID);
		ToastUtil.show(getApplicationContext(), "解绑成功");
		// Builds a Device for the unbound id with null profile fields and timeFormat "24", cmdmode
		// "1", cmdtime "0", and uploads it on the pool without waiting.
		Device.Builder builder = new Device.Builder(getApplicationContext(), devID);
		Device device = builder.admin(null).birthday(null).grade(null).nameOfKid(null).qrCode(null).receipt(null)
				.sex(null).timeFormat("24").cmdmode("1").cmdtime("0").build();
		EventHandlingPoolUtils.newInstance().execute(
				new UploadDevInfoRunnable(getApplicationContext(), device, null));
		AdapterUpdate(devID, currentID);
	}

	/** 取消关注成功 */
	protected void unfollowSuccess(String devID) {
		// Unfollow only clears local data and requests the list again; unlike unbind, it uploads
		// nothing and leaves the white-list setting alone.
		DelDevInfo.del(getApplicationContext(), devID);
		HttpUtils.newInstance(getApplicationContext()).deviceList();
		String currentID = BearApplication.deviceId;
		LogUtils.e("--DevManage--", "unbindDevId: " + devID + ", currentID: " + currentID);
		ToastUtil.show(getApplicationContext(), "取消关注");
		AdapterUpdate(devID, currentID);
	}

	private void AdapterUpdate(String unbindDevId, String currentID) {
		// Removes the id from the shared list and map, so other screens using DevListUtil see it
		// gone.
		pidList.remove(unbindDevId);
		deviceMap.remove(unbindDevId);
		// If the removed watch was the current one and others remain, the first remaining watch
		// becomes current.
		if (pidList.size() > 0 && unbindDevId.equals(currentID)) {
			/**
			 * 设置全局当前手表唯一编号
			 */
			BearApplication.getInstance().setCurrentDevice(pidList.get(0));
		}
		/**
		 * 当手表列表数量为零时，跳转到添加手表
		 */
		if (pidList != null && pidList.size() == 0) {
			// With no watches left, opens AddNewDeviceActivity with LoadingActivity's simple name
			// as type, then calls finishActivities.
			startActivity(new Intent(this, AddNewDeviceActivity.class).putExtra("type",
					LoadingActivity.class.getSimpleName()));
			BearApplication.getInstance().finishActivities();
		}
		/**
		 * 重新加载列表，刷新列表
		 */
		DevListUtil.getInstance().refresh(this, false);
		// The caller gets UNBINDE_DEV after every successful removal, whether or not watches
		// remain.
		setResult(UNBINDE_DEV);
		finish();
	}

	// The state comes from IsCMDLondConn. "1" runs SelectTimeModeTask; "0" asks to confirm an SMS;
	// "-1" and "-2" choose by isCmdSMS, and "-2" first shows a network error. Any other state only
	// closes the window.
	private void SelectTimeMode(final String state) {
		final BottomWindow bottomWindow = new BottomWindow(this);
		bottomWindow.setOneItem("24小时", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state.equals("1")) {
					SelectTimeModeTask task = new SelectTimeModeTask(DevManageActivity.this, devID, 24, dev_manage_time,
							devInfo);
					task.execute();
				} else if (state.equals("0")) {
					showPromptDialog("24");
				} else if (state.equals("-1") || state.equals("-2")) {
					if (state.equals("-2")) {
						ToastUtil.show(mContext, R.string.netError1);
					}
					if (isCmdSMS) {
						showPromptDialog("24");
					} else {
						LogUtils.e("---Dev_SelectTimeMode", isCmdSMS + " 24");
						SelectTimeModeTask task = new SelectTimeModeTask(DevManageActivity.this, devID, 24,
								dev_manage_time, devInfo);
						task.execute();
					}
				}
				bottomWindow.dismiss();
			}
		});

		bottomWindow.setTwoItem("12小时", new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state.equals("1")) {
					SelectTimeModeTask task = new SelectTimeModeTask(DevManageActivity.this, devID, 12, dev_manage_time,
							devInfo);
					task.execute();
				} else if (state.equals("0")) {
					showPromptDialog("12");
				} else if (state.equals("-1") || state.equals("-2")) {
					if (state.equals("-2")) {
						ToastUtil.show(mContext, R.string.netError1);
					}
					if (isCmdSMS) {
						showPromptDialog("12");
					} else {
						LogUtils.e("---SelectTimeMode", isCmdSMS + " 12");
						SelectTimeModeTask task = new SelectTimeModeTask(DevManageActivity.this, devID, 12,
								dev_manage_time, devInfo);
						task.execute();
					}
				}
				bottomWindow.dismiss();
			}
		});

		bottomWindow.show(dev_manage_time, 0);

	}

	/**
	 * 短信提示框
	 */
	private void showPromptDialog(final String timeFormat) {

		// Confirming sends "TIME_FORMAT:12" or "TIME_FORMAT:24" by SMS and passes the format
		// along, so sendSmsResult can apply it once the SMS is sent.
		final BaseDialog baseDialog = new BaseDialog(this);
		baseDialog.setTitle(R.string.comment);
		baseDialog.setMessage(R.string.time_format_warn);
		baseDialog.setPositiveButton(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String msg = "TIME_FORMAT:" + timeFormat;
				sendCodeBySms(msg, timeFormat);
				baseDialog.dismiss();
			}
		});
	}

	// Opens the relation screen for the shown watch; onResume reads the relation again on return.
	private void SetRelation() {
		Intent intent = new Intent(this, SetRelationActivity.class);
		intent.putExtra("devid", devID);
		intent.putExtra("relation", relation);
		intent.putExtra("typeIntent", "back");
		startActivity(intent);
	}

	private void showVolumeWindow(final String state) {
		final BottomWindow bottomWindow = new BottomWindow(this);
		// The notice is the command hint for "1", the SMS hint for "0", and empty for the other
		// states.
		if (state.equals("0")) {
			bottomWindow.showNotify(getString(R.string.change_volume_notify));
		} else if (state.equals("1")) {
			bottomWindow.showNotify(getString(R.string.change_volume_notify_lc)); // 命令连接
		} else {
			bottomWindow.showNotify("");
		}
		bottomWindow.setOneItem("增大音量   +", new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (state.equals("1")) {
					// "1" adjusts through VolumeCtrl; "0" sends "Volume:Add" or "Volume:Reduce" by
					// SMS; "-1" and "-2" fall back on isCmdSMS. The timeFormat argument is null,
					// so no format is applied afterwards.
					VolumeCtrl vc = new VolumeCtrl(getApplicationContext(), devID, "Add");
					vc.execute();
				} else if (state.equals("0")) {
					sendCodeBySms("Volume:Add", null);
				} else if (state.equals("-1") || state.equals("-2")) {// 命令状态未知或者网络超时
					if (state.equals("-2")) {
						ToastUtil.show(mContext, R.string.netError1);
					}
					if (isCmdSMS) {// 该设备短信连接
						sendCodeBySms("Volume:Add", null);
					} else {// 命令连接
						VolumeCtrl vc = new VolumeCtrl(getApplicationContext(), devID, "Add");
						vc.execute();
					}
				}

				bottomWindow.dismiss();
			}
		});

		bottomWindow.setTwoItem("减小音量   -", new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (state.equals("1")) {
					// 使用命令连接调节音量
					VolumeCtrl vc = new VolumeCtrl(getApplicationContext(), devID, "Reduce");
					vc.execute();
				} else if (state.equals("0")) {
					sendCodeBySms("Volume:Reduce", null);
				} else if (state.equals("-1") || state.equals("-2")) {// 命令状态未知或者网络超时状态
					if (state.equals("-2")) {
						ToastUtil.show(mContext, R.string.netError1);
					}
					if (isCmdSMS) {// 该设备短信连接
						sendCodeBySms("Volume:Reduce", null);
					} else {// 命令连接
						VolumeCtrl vc = new VolumeCtrl(getApplicationContext(), devID, "Reduce");
						vc.execute();
					}
				}

				bottomWindow.dismiss();
			}
		});

		bottomWindow.show(view_anchor, 0);

	}

	private void Shutdown(final String state) {
		final BaseDialog baseDialog = new BaseDialog(this);
		baseDialog.setTitle(R.string.shut_down);
		// "1" confirms and runs RemoteShutdown; "0" confirms and sends "POWER_OFF:NOW" by SMS;
		// "-1" and "-2" pick message and action by isCmdSMS. Other states set neither message nor
		// button.
		if (state.equals("1")) {
			baseDialog.setMessage(R.string.shut_down_warn);
			baseDialog.setPositiveButton(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new RemoteShutdown(DevManageActivity.this, devID).execute();
					baseDialog.dismiss();
				}
			});
		} else if (state.equals("0")) {
			baseDialog.setMessage(R.string.shut_down_sms_warn);
			baseDialog.setPositiveButton(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					sendCodeBySms("POWER_OFF:NOW", null);
					baseDialog.dismiss();
				}
			});
		} else if (state.equals("-1") || state.equals("-2")) {
			if (state.equals("-2")) {
				ToastUtil.show(mContext, R.string.netError1);
			}
			if (isCmdSMS) {
				baseDialog.setMessage(R.string.shut_down_sms_warn);
			} else {
				baseDialog.setMessage(R.string.shut_down_warn);
			}
			baseDialog.setPositiveButton(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// 使用短信
					if (isCmdSMS) {
						sendCodeBySms("POWER_OFF:NOW", null);
					} else {
						// 使用命令方式
						new RemoteShutdown(DevManageActivity.this, devID).execute();
					}

					baseDialog.dismiss();
				}
			});
		}

	}

	public void sendCodeBySms(String msg, String timeFormat) {

		// The bundle carries SMS_TAG and the time format, which is null for volume and shutdown.
		// It is handed to TelUtils.sendMsmToWatch with simCode from setCurrentDevInfos.
		Bundle bundle = new Bundle();
		bundle.putString("tag", SMS_TAG);
		bundle.putString("tf", timeFormat);
		// An IllegalArgumentException from TelUtils.sendMsmToWatch (an empty SIM number) shows the
		// failure instead of the "sending" toast below.
		try {
			LogUtils.e("---sendMsmToWatch", "simCode: " + simCode + "msg: " + msg);
			TelUtils.sendMsmToWatch(this, simCode, msg, bundle);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			ToastUtil.show(getBaseContext(), "指令发送失败");
			return;
		}

		ToastUtil.show(getBaseContext(), "指令发送中...");

	}

	private void SPstore(String type, boolean value) {
		// Stores under the account read in initSystemSetting, so each user keeps their own
		// switches.
		SPUtils.storeSysSetting(this, account, type, value);
	}

	/**
	 * 发送状态结果回调
	 * */
	@Override
	public void sendSmsResult(boolean sendSuccess, String action, Bundle bundle) {
		String tag = bundle.getString("tag");
		// Results whose bundle lacks SMS_TAG, the tag sendCodeBySms puts in, belong to other
		// senders and are ignored.
		if (!SMS_TAG.equals(tag)) {
			return;
		}
		if (sendSuccess) {
			if ("action_msm_send".equals(action)) {

				// Only a time format SMS writes its format to devInfo and uploads it.
				String timeFormat = "24";
				// For example, tf "12" stores 12 and shows "12小时"; "24", null or anything else
				// stores 24.
				if (TAG_TIME_FORMAT.equals(sendTag)) {
					timeFormat = bundle.getString("tf");
					if ("12".equals(timeFormat)) {
						dev_manage_time.setText("12小时");
						SPUtils.storeTimeFormat(this, devID, 12);
					} else {
						dev_manage_time.setText("24小时");
						SPUtils.storeTimeFormat(this, devID, 24);
					}
					devInfo.setTimeFormat(timeFormat);
					EventHandlingPoolUtils.newInstance().execute(new UploadDevInfoRunnable(this, devInfo, null));
				}

				ToastUtil.show(getBaseContext(), "指令发送成功");

			}

			// On the delivered action, a pending shutdown or time format gets its own toast and
			// sendTag is cleared. A send-only result leaves sendTag set.
			if ("action_msm_delivered".equals(action)) {
				if (TAG_POWER_OFF.equals(sendTag)) {
					ToastUtil.show(getBaseContext(), "手表关机成功");
					sendTag = "";
				}
				if (TAG_TIME_FORMAT.equals(sendTag)) {
					ToastUtil.show(getBaseContext(), "时间格式设置成功");
					sendTag = "";
				}
			}
		} else {
			// Any failed result, whether send or delivery, shows the failure toast and keeps
			// sendTag unchanged.
			ToastUtil.show(getBaseContext(), "指令发送失败");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back follows the toolbar rule: CHANGE_AVA only after a switch, then finish. Returning
		// false stops further handling of the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!BearApplication.deviceId.equals(comingPid)) {
				setResult(CHANGE_AVA);
			}
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a SAVE_RING result that carries data updates the label; initVoiceItem reads the
		// stored name again on later toggles.
		if (SelectRingsActivity.SAVE_RING == resultCode) {
			if (null != data) {
				String ringName = data.getStringExtra("ring_name_");
				tv_ringName.setText(ringName);
			}
		}
	}

	/**
	 * 判断当前命令是使用哪种连接方式 IsCMDLondConn
	 */
	@Override
	public void getState(Integer viewId, String state) {
		// viewId is the id passed to IsCMDLondConn.execute in onClick; ids not listed below are
		// ignored.
		if (!isActivityAlive) {
			return;
		}
		switch (viewId) {
		case R.id.dev_time_layout:
			SelectTimeMode(state);
			break;
		case R.id.dev_change_volume:
			showVolumeWindow(state);
			break;
		case R.id.dev_manage_shutdown:
			Shutdown(state);
			break;
		}
	}
}
