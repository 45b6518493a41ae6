/*
 * Opens one entry of the More menu, chosen by an int extra. Two entries only redirect to another
 * activity and finish at once. The others share one layout and show the about panel, the feedback
 * form, or the account fragment with its own back and save buttons. The account fragment ties in
 * through onBackPressed, which asks before dropping an unsaved head image, and through
 * onActivityResult, which passes it picker results. Feedback is appended to a local log file that
 * is then uploaded, and getUploadResult closes the screen on success.
 */
package linktop.bw.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.kidproject.R;
import com.zendatro.requestParam.FileEnum;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import linktop.bw.fragment.AccAndSecFragment;
import linktop.bw.fragment.MoreFragment;
import linktop.bw.uis.BaseDialog;
import linktop.bw.uis.ToastUtil;

import utils.common.Config;
import utils.common.SPUtils;
import utils.nets.UpLoadFileTask;

/**
 * 更多单页：int extra "extra" 为MoreFragment的位置。0 账号与安全（AccAndSecFragment），1 消息中心，
 * 2 充值（PackActivity），4 关于（结果654重看引导），5 反馈（上传日志）。
 */
public class MoreSetActivity extends BaseActivity implements UpLoadFileTask.OnUploadFileListner {
	private AccAndSecFragment accAndSecFragment;
	private EditText edit_feedback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra falls back to the account page.
		int extra = getIntent().getIntExtra("extra", MoreFragment.EXTRA_ACCANDSEC);
		if (extra == MoreFragment.EXTRA_PAGER) {
			startActivity(new Intent(this, SubSquarePageActivity.class).putExtra("title", "消息中心")
					.putExtra("pageUrl", Config.WEB_URL_PAGE));
			// Finishing right after starting leaves no blank page behind, and return skips the
			// layout below.
			finish();
			return;
		} else if (extra == MoreFragment.EXTRA_BUYFAST) {
			startActivity(new Intent(this, PackActivity.class));
			finish();
			return;
		}
		setContentLayout(R.layout.activity_more_set);
		setToolbar(-1, -11, "default", getDefualtClickListener(this));
		if (extra == MoreFragment.EXTRA_ABOUT) {
			setToolbar(0, 0, "关于", null);
			findViewById(R.id.layout_more_about).setVisibility(View.VISIBLE);
			try {
				// If the package lookup fails, the version line keeps its layout text.
				String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				((TextView) findViewById(R.id.tv_more_version)).setText(getString(R.string.app_name) + " V" + version);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			findViewById(R.id.btn_more_guide).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// MainActivity replays the first-run guide on 654.
					setResult(654);
					finish();
				}
			});
		} else if (extra == MoreFragment.EXTRA_FEEDBACK) {
			setToolbar(0, 0, "反馈", null);
			findViewById(R.id.layout_more_feedback).setVisibility(View.VISIBLE);
			edit_feedback = (EditText) findViewById(R.id.edit_more_feedback);
			findViewById(R.id.btn_more_feedback).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendFeedback();
				}
			});
		} else {
			setToolbar(0, 0, "账号与安全", null);
			// The back slot is set a second time so that it goes through onBackPressed and its
			// unsaved-image check instead of the default listener.
			setToolbar(-1, -11, "default", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
			// The fragment is created below in this same call, so it exists before any save tap
			// can reach it.
			setToolbar(1, 0, "保存", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					accAndSecFragment.saveAccountInfo();
				}
			});
			accAndSecFragment = new AccAndSecFragment();
			getSupportFragmentManager().beginTransaction().replace(R.id.more_set_container, accAndSecFragment).commit();
		}
	}

	/** 账号信息上传成功后返回733，通知主界面/广场页更新用户信息 */
	public void finishAndUpdateMainAct() {
		setResult(733);
		finish();
	}

	@Override
	public void onBackPressed() {
		// A newly picked head image is only kept by saving.
		if (accAndSecFragment != null && accAndSecFragment.getChangeInfo()) {
			final BaseDialog dialog = new BaseDialog(this);
			dialog.setTitle(R.string.comment);
			dialog.setMessage("头像已修改，是否保存？");
			dialog.setPositiveButton(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					accAndSecFragment.saveAccountInfo();
				}
			});
			// Discarding finishes directly and bypasses super.onBackPressed.
			dialog.setNegativeButton("不保存", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					finish();
				}
			});
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// HeadImagePopWin starts camera/gallery from this activity, the fragment consumes the result.
		if (accAndSecFragment != null && (requestCode & 0xffff0000) == 0) {
			accAndSecFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	// The text is added to the log file that UPLOAD_TYPE_LOG sends.
	private void sendFeedback() {
		// The input is trimmed, so whitespace-only input counts as empty.
		String text = edit_feedback.getText().toString().trim();
		if (text.length() == 0) {
			ToastUtil.show(this, "请输入反馈内容");
			return;
		}
		// The file is opened for append, so earlier log lines stay and each feedback line carries
		// a millisecond timestamp.
		File log = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/BBBcrash/normal_Log");
		log.getParentFile().mkdirs();
		try {
			FileWriter writer = new FileWriter(log, true);
			writer.write("feedback " + System.currentTimeMillis() + ": " + text + "\n");
			writer.close();
		} catch (IOException e) {
			// A write failure is only printed, and the upload still runs.
			e.printStackTrace();
		}
		showProgressDialog(getString(R.string.waiting), false);
		// The account part before @ names the upload; for example, user@host gives user_log.
		String phone = SPUtils.getAccountString(this, SPUtils.USER).split("@")[0];
		UpLoadFileTask task = new UpLoadFileTask(this, UpLoadFileTask.UPLOAD_TYPE_LOG);
		task.setParams(BearApplication.deviceId, phone + "_log", "log", FileEnum.PRIVATEFILE, "0");
		task.setOnUploadFileListner(this);
		task.execute();
	}

	@Override
	public void getUploadResult(int status, String tk, String tkRcd, String r) {
		// The progress dialog closes on every status. Only 200 finishes the screen, and any other
		// status keeps the typed text for a retry.
		dismissProgressDialog();
		if (status == 200) {
			ToastUtil.show(this, "反馈已提交，谢谢！");
			finish();
		} else {
			ToastUtil.show(this, "提交失败，请稍后重试");
		}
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
