/*
 * Loading screen after login that fetches the account's watch list and routes on the result. A 200
 * status with an empty list opens the add-device screen. Otherwise the main screen opens, and on
 * success the current watch is picked here first. Either way this screen finishes, so back does
 * not return to it.
 */
package linktop.bw.activity;

import android.content.Intent;
import android.os.Bundle;

import com.example.kidproject.R;

import java.util.ArrayList;
import java.util.HashMap;

import linktop.bw.uis.ToastUtil;

import utils.common.DevListUtil;
import utils.common.SPUtils;
import utils.interfaces.OnResultListener;
import utils.nets.GetDevIDList;

/**
 * 登录后的加载页：读取账号的手表列表，有手表进入MainActivity，没有则进入AddNewDeviceActivity。
 */
public class LoadingActivity extends BaseActivity implements OnResultListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_loading);
		new GetDevIDList(getApplicationContext(), this, true).execute();
	}

	@Override
	public void onResult(int resultCode, String body) {
		// GetDevIDList has filled DevListUtil, so MainActivity will not fetch the list again: the
		// current watch is chosen here as MainActivity.onResult would.
		ArrayList<HashMap<String, String>> devList = DevListUtil.getInstance().getDevList();
		if (resultCode == 200 && devList.isEmpty()) {
			startActivity(new Intent(this, AddNewDeviceActivity.class).putExtra("type",
					LoadingActivity.class.getSimpleName()));
		} else {
			if (resultCode != 200) {
				// -1 shows the network hint and any other failure a generic fetch error; the main
				// screen still opens.
				ToastUtil.show(this, resultCode == -1 ? R.string.check_net : R.string.get_data_fail);
			} else {
				String deviceId = SPUtils.getCurrentDeviceId(this, SPUtils.getAccountString(this, SPUtils.USER));
				// The saved watch is kept only if it still appears in the response body; otherwise
				// the first watch in the list becomes current.
				boolean keep = !"".equals(deviceId) && body != null && body.contains(deviceId);
				BearApplication.getInstance().setCurrentDevice(keep ? deviceId : devList.get(0).get("id"));
			}
			startActivity(new Intent(this, MainActivity.class));
		}
		finish();
	}
}
