/*
 * Shows the award screen by asking IsCMDLondConn about the current device's connection and, in the
 * getState callback, adding one fragment into layout_fragment. State "1" selects
 * AwardNormalFragment and "0" selects AwardCodeFragment. States "-1" and "-2" fall back to
 * checking the device model and its stored profile. The toolbar back button and the back key both
 * go through doFinishActivity.
 */
package linktop.bw.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.example.kidproject.R;
import com.umeng.analytics.MobclickAgent;

import linktop.bw.fragment.AwardCodeFragment;
import linktop.bw.fragment.AwardNormalFragment;
import linktop.bw.uis.ToastUtil;

import utils.cmd.IsCMDLondConn;
import utils.common.LogUtils;
import utils.common.PidJudgeUtils;
import utils.objects.ProfileBean;

public class AwardActivity extends BaseActivity implements IsCMDLondConn.onTcpState {
	/**
	 * Set only by getState's helpers. It stays null until the callback arrives, and in that case
	 * doFinishActivity simply calls finish().
	 */
	private Fragment fragment = null;

	@Override
	protected void onSaveInstanceState(Bundle outState) {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_award);
		// The result is reported to getState, because this activity is passed as the onTcpState
		// listener.
		new IsCMDLondConn(this, BearApplication.deviceId, this)
				.execute(-10000);
		initToolbar();
	}

	private void initToolbar() {
		setToolbar(-1, -11, "default", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doFinishActivity();
			}
		});
		setToolbar(0, 0, getString(R.string.award), null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// For the back key the method returns false after doFinishActivity, without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doFinishActivity();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void doFinishActivity() {
		// When the code fragment is showing, it decides how to close, instead of the activity
		// finishing directly.
		if (fragment instanceof AwardCodeFragment) {
			((AwardCodeFragment) fragment).finish();
		} else {
			finish();
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void getState(Integer viewId, String state) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		LogUtils.wtf("award getState", "state=" + state);
		// Any other state value adds no fragment, and the transaction is left uncommitted.
		if (state.equals("1")) {
			tcpLongc(ft);
		} else if (state.equals("0")) {
			tcpnolongc(ft);
		} else if (state.equals("-1") || state.equals("-2")) {
			noState(ft);
			if (state.equals("-2")) {
				ToastUtil.show(mContext, R.string.netError1);
			}
		}

	}

	/**
	 * 该设备支持TCP长连接
	 */
	private void tcpLongc(FragmentTransaction ft) {
		LogUtils.wtf("tcpLongc", "tcpLongc");
		fragment = new AwardNormalFragment();
		ft.add(R.id.layout_fragment, fragment);
		ft.commit();

	}

	/**
	 * 该设备不支持TCP长连接
	 */
	private void tcpnolongc(FragmentTransaction ft) {
		LogUtils.wtf("tcpnolongc", "tcpnolongc");
		fragment = new AwardCodeFragment();
		ft.add(R.id.layout_fragment, fragment);
		ft.commit();
	}

	/**
	 * 网络超时或者其他
	 */
	private void noState(FragmentTransaction ft) {
		// 先判断机型
		boolean isAnhui = PidJudgeUtils.isAnHuiTel(BearApplication.deviceId);
		ProfileBean currProfile = BearApplication.getInstance().getProfile(
				BearApplication.deviceId);
		// The default of 1 means a device with no stored profile and no Anhui match gets
		// AwardNormalFragment.
		int profi_cmd = 1;

		if (currProfile != null) {
			profi_cmd = currProfile.getCmd();
		}

		// Either condition selects the code fragment. For example, a non-Anhui device whose
		// profile reports cmd 0 still gets AwardCodeFragment.
		if (isAnhui || profi_cmd == 0) {
			fragment = new AwardCodeFragment();
		} else {
			fragment = new AwardNormalFragment();
		}

		ft.add(R.id.layout_fragment, fragment);
		ft.commit();
	}

}
