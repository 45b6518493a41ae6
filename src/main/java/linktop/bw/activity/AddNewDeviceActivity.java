/*
 * Starts a follow request from either the scanned QR content or a watch id plus check code, and
 * moves on to SetRelationActivity when the request succeeds or a bind push arrives. Both paths end
 * in bound, which acts only on the first non-empty id, because finish() makes later calls return
 * early. When opened from LoadingActivity the screen has no back button, makes the watch current
 * itself and asks SetRelationActivity for its no-back mode.
 */
package linktop.bw.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.example.kidproject.R;
import com.umeng.analytics.MobclickAgent;

import linktop.bw.broadcast.JPushMessageReceiver;
import linktop.bw.uis.ToastUtil;

import utils.interfaces.OnFollowResultListener;
import utils.nets.FollowDeviceRequestAsync;

/**
 * 添加手表：按手表二维码内容，或按手表ID和验证码，绑定/关注手表；成功后（或收到推送bind广播）
 * 进入设置关系。extra type 为 "LoadingActivity" 时后面没有其它界面，设置关系后进入MainActivity。
 */
public class AddNewDeviceActivity extends BaseActivity implements OnFollowResultListener {
	private EditText edit_code, edit_pid, edit_akey;
	private boolean noBack;

	private BroadcastReceiver bindReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			bound(intent.getStringExtra(JPushMessageReceiver.EXTRA_DEVID));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_add_new_device);
		noBack = LoadingActivity.class.getSimpleName().equals(getIntent().getStringExtra("type"));
		if (!noBack) {
			setToolbar(-1, -11, "default", getDefualtClickListener(this));
		}
		setToolbar(0, 0, "添加手表", null);
		edit_code = (EditText) findViewById(R.id.edit_add_code);
		edit_pid = (EditText) findViewById(R.id.edit_add_pid);
		edit_akey = (EditText) findViewById(R.id.edit_add_akey);
		findViewById(R.id.btn_add_device).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String code = edit_code.getText().toString().trim();
				String pid = edit_pid.getText().toString().trim();
				String akey = edit_akey.getText().toString().trim();
				// QR content wins: the id and code fields are read only when the QR field is
				// empty.
				if (code.length() > 0) {
					new FollowDeviceRequestAsync(AddNewDeviceActivity.this, code, null, null,
							AddNewDeviceActivity.this).execute();
				} else if (pid.length() > 0 && akey.length() > 0) {
					new FollowDeviceRequestAsync(AddNewDeviceActivity.this, null, pid, akey,
							AddNewDeviceActivity.this).execute();
				} else {
					ToastUtil.show(AddNewDeviceActivity.this, "请输入手表二维码，或手表ID和验证码");
				}
			}
		});
		IntentFilter filter = new IntentFilter(JPushMessageReceiver.ACTION_BIND_SUCCESS);
		// From Android 13 the registration takes an export flag; not exported limits it to
		// broadcasts from within the app.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(bindReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(bindReceiver, filter);
		}
	}

	@Override
	public void onFollowRequestSuccess(String deviceId, String account, String mobile) {
		bound(deviceId);
	}

	@Override
	public void onFollowRequestFail() {
	}

	// Bound or following (request answered with state 0, or the bind push): the relation to the child is set next.
	private void bound(String devid) {
		// The follow reply and the bind push can both arrive; once the first has called finish(),
		// the second is dropped here.
		if (devid == null || "".equals(devid) || isFinishing()) {
			return;
		}
		if (noBack) {
			// No other screen follows in the no-back flow, so the new watch becomes the current
			// one here.
			BearApplication.getInstance().setCurrentDevice(devid);
		}
		startActivity(new Intent(this, SetRelationActivity.class).putExtra("devid", devid).putExtra("typeIntent",
				noBack ? SetRelationActivity.TYPE_NO_BACK : SetRelationActivity.TYPE_BACK));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver lives as long as the activity.
		unregisterReceiver(bindReceiver);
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
