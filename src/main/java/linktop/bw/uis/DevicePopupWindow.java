/*
 * Shows a fresh white ListView in a focusable PopupWindow each time windowShow runs, with one row
 * per pid in pidList, in list order. Each row takes the kid's name from deviceMap, shows the pid
 * equal to BearApplication.deviceId in blue, and loads a head bitmap stored for that pid, falling
 * back to defaults for a missing name or image. A tap closes the popup and then hands the row's
 * pid to the listener set with setOnGetCurrentPid. Without a listener, the tap only closes the
 * popup.
 */
package linktop.bw.uis;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.example.kidproject.R;

import java.util.ArrayList;
import java.util.HashMap;

import linktop.bw.activity.BearApplication;
import utils.common.BitmapUtil;
import utils.objects.Device;

/** Popup list of the user's watches under the toolbar; picking one reports its pid. */
public class DevicePopupWindow {

	/**
	 * Receives the pid of the tapped row; the popup has already been dismissed when this is
	 * called.
	 */
	public interface getCurrentPid {
		void changeCurrentPid(String pid);
	}

	private Activity activity;
	private ArrayList<String> pidList;
	private HashMap<String, Device> deviceMap;
	private getCurrentPid onGetCurrentPid;

	public DevicePopupWindow(Activity activity, ArrayList<String> pidList, HashMap<String, Device> deviceMap) {
		this.activity = activity;
		this.pidList = pidList;
		this.deviceMap = deviceMap;
	}

	public void setOnGetCurrentPid(getCurrentPid onGetCurrentPid) {
		this.onGetCurrentPid = onGetCurrentPid;
	}

	public void windowShow(View anchor) {
		ListView listView = new ListView(activity);
		listView.setBackgroundColor(Color.WHITE);
		// The width is 240 dp converted to pixels, for example 480 px at density 2; the last
		// argument makes the popup focusable so it takes touch and key focus.
		final PopupWindow window = new PopupWindow(listView, (int) (240 * activity.getResources().getDisplayMetrics().density),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		listView.setAdapter(new ArrayAdapter<String>(activity, R.layout.shell_item_device, R.id.shell_dev_name, pidList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// Rows are bound from pidList by position. A pid that has no entry in deviceMap
				// still gets a row, with the default name.
				String pid = pidList.get(position);
				Device device = deviceMap.get(pid);
				String name = device == null ? null : device.getNameOfKid();
				TextView tvName = (TextView) row.findViewById(R.id.shell_dev_name);
				tvName.setText(TextUtils.isEmpty(name) ? activity.getString(R.string.name_of_kid_default) : name);
				tvName.setTextColor(pid.equals(BearApplication.deviceId) ? Color.parseColor("#2D9CDB") : Color.parseColor("#333333"));
				Bitmap head = BitmapUtil.getBitmapFromSdCard(pid);
				ImageView ivHead = (ImageView) row.findViewById(R.id.shell_dev_head);
				if (head != null) {
					ivHead.setImageBitmap(head);
				} else {
					ivHead.setImageResource(R.drawable.icon_head_baby_default);
				}
				return row;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				window.dismiss();
				if (onGetCurrentPid != null) {
					onGetCurrentPid.changeCurrentPid(pidList.get(position));
				}
			}
		});
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
		// The x offset centres the popup under the anchor: a 1080 px anchor with a 480 px popup
		// gives (1080 - 480) / 2 = 300.
		window.showAsDropDown(anchor, (anchor.getWidth() - window.getWidth()) / 2, 0);
	}
}
