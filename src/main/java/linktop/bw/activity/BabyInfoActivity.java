/*
 * Fills the form from the head image cached on storage and the watch's Device entry in
 * DevListUtil, all for the watch that was current when the screen was created. Saving runs as a
 * chain. save checks the name, then either uploads a new head image and continues in
 * getUploadResult, or goes straight to sync. sync builds a partial Device, and SyncDevice reports
 * back through onSyncResultSuc or onSyncResultFail. The progress dialog opened in save is closed
 * on upload failure and in both sync callbacks.
 */
package linktop.bw.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.kidproject.R;
import com.zendatro.requestParam.FileEnum;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;
import java.util.Locale;

import linktop.bw.uis.HeadImagePopWin;
import linktop.bw.uis.ToastUtil;

import utils.common.BitmapUtil;
import utils.common.DevListUtil;
import utils.interfaces.OnSyncResultListener;
import utils.nets.SyncDevice;
import utils.nets.UpLoadFileTask;
import utils.objects.Device;

/**
 * 宝贝资料：当前手表设备文档中的头像、姓名、性别、生日、年级。保存时头像先上传，再经SyncDevice合并上传
 * 设备文档；成功返回结果20，MainActivity刷新侧边栏。
 */
public class BabyInfoActivity extends BaseActivity implements UpLoadFileTask.OnUploadFileListner,
		OnSyncResultListener {
	/**
	 * Fixed at construction, so switching the current watch elsewhere doesn't retarget this
	 * screen.
	 */
	private String pid = BearApplication.deviceId;
	private ImageView iv_head;
	private EditText edit_name, edit_grade;
	private RadioButton rb_girl;
	private TextView tv_birthday;
	private HeadImagePopWin headImagePopWin;
	/**
	 * Set only after an image is picked; non-null means save must upload it first.
	 */
	private Bitmap headBitmap;
	/**
	 * Kept between save and onSyncResultSuc, which caches it as the kid's name.
	 */
	private String name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_baby_info);
		setToolbar(-1, -11, "default", getDefualtClickListener(this));
		setToolbar(0, 0, "宝贝资料", null);
		setToolbar(1, 0, "保存", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		iv_head = (ImageView) findViewById(R.id.iv_baby_info_head);
		edit_name = (EditText) findViewById(R.id.edit_baby_name);
		edit_grade = (EditText) findViewById(R.id.edit_baby_grade);
		rb_girl = (RadioButton) findViewById(R.id.rb_baby_girl);
		tv_birthday = (TextView) findViewById(R.id.tv_baby_birthday);
		rb_girl.setText(R.string.girl);
		((RadioButton) findViewById(R.id.rb_baby_boy)).setText(getResources().getStringArray(R.array.gender)[0]);

		Bitmap bitmap = BitmapUtil.getBitmapFromSdCard(pid);
		if (bitmap != null) {
			iv_head.setImageBitmap(bitmap);
		} else {
			iv_head.setImageResource(R.drawable.icon_head_baby_default);
		}
		Device device = DevListUtil.getInstance().deviceMap.get(pid);
		if (device != null) {
			edit_name.setText(device.getNameOfKid());
			edit_grade.setText(device.getGrade());
			((RadioButton) findViewById(getString(R.string.girl).equals(device.getSex()) ? R.id.rb_baby_girl
					: R.id.rb_baby_boy)).setChecked(true);
			// Stored as "1998-10-08T00:00:00"; only the date is edited.
			if (device.getBirthday() != null) {
				tv_birthday.setText(device.getBirthday().split("T")[0]);
			}
		}
		iv_head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				headImagePopWin = new HeadImagePopWin(BabyInfoActivity.this);
				headImagePopWin.setShowLocation(iv_head);
				headImagePopWin.setLayout();
			}
		});
		tv_birthday.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickBirthday();
			}
		});
	}

	private void pickBirthday() {
		Calendar c = Calendar.getInstance();
		// Opens on the shown date when it parses as year-month-day, else on today; Calendar months
		// start at 0, so "2015-03-09" sets month 2.
		String[] ymd = tv_birthday.getText().toString().split("-");
		if (ymd.length == 3) {
			c.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
		}
		new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// The picker's month is 0-based, so month 2 is written as "03"; the zero padding
				// keeps the text parseable by the split in pickBirthday.
				tv_birthday.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
			}
		}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are handled only when OK and after the popup was opened, so a cancelled pick
		// leaves headBitmap and the shown image unchanged.
		if (resultCode == Activity.RESULT_OK && headImagePopWin != null) {
			headImagePopWin.setShowView(iv_head);
			headImagePopWin.onImageResult(requestCode, data);
			if (headImagePopWin.getBitmap() != null) {
				headBitmap = headImagePopWin.getBitmap();
				iv_head.setImageBitmap(headBitmap);
			}
		}
	}

	// A new head image is uploaded first; its ref becomes the document's img_r.
	private void save() {
		name = edit_name.getText().toString().trim();
		// An empty name stops the save before any upload or progress dialog.
		if (name.length() == 0) {
			ToastUtil.show(this, "请输入宝贝的名字");
			return;
		}
		showProgressDialog(getString(R.string.waiting), false);
		if (headBitmap != null) {
			UpLoadFileTask task = new UpLoadFileTask(this, UpLoadFileTask.UPLOAD_TYPE_IMAGE);
			task.setBitmap(headBitmap);
			// Uploaded with private scope; the result comes back in getUploadResult on this
			// activity.
			task.setParams(pid, pid, "img", FileEnum.PRIVATEFILE, "0");
			task.setOnUploadFileListner(this);
			task.execute();
		} else {
			sync(null);
		}
	}

	@Override
	public void getUploadResult(int status, String tk, String tkRcd, String r) {
		if (status == 200) {
			// The image is cached locally only after the server accepted it, under the watch id
			// that onCreate reads it back with.
			BitmapUtil.saveBitmap(headBitmap, pid);
			sync(r);
		} else {
			// On failure the text fields are not synced either.
			dismissProgressDialog();
			ToastUtil.show(this, "头像上传失败");
		}
	}

	// Fields left null keep the server's values (SyncDevice.packUpdateDevice).
	private void sync(String receipt) {
		// An empty birthday is sent as null so the server keeps its date, while "2015-03-09" is
		// sent as "2015-03-09T00:00:00"; the receipt is null when no new image was picked.
		String birthday = tv_birthday.getText().toString();
		Device update = new Device.Builder(this, pid).nameOfKid(name).grade(edit_grade.getText().toString().trim())
				.sex(rb_girl.isChecked() ? getString(R.string.girl) : getResources().getStringArray(R.array.gender)[0])
				.birthday(birthday.length() > 0 ? birthday + "T00:00:00" : null).receipt(receipt).build();
		new SyncDevice(this, pid, this).setUpdateDevice(update).execute();
	}

	@Override
	public void onSyncResultSuc() {
		dismissProgressDialog();
		// Updates the in-memory name at once, ahead of the refresh below.
		BearApplication.getInstance().setNameOfkid(pid, name);
		// Downloads the saved document into DevListUtil, which tells MainActivity when it is done.
		DevListUtil.getInstance().refresh(getApplicationContext(), pid);
		setResult(DevManageActivity.CHANGE_AVA);
		finish();
	}

	@Override
	public void onSyncResultFail() {
		dismissProgressDialog();
		ToastUtil.show(this, "保存失败");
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
