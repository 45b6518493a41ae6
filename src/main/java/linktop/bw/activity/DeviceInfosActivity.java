/*
 * Shows the current watch's ID and its QR code image. The image is read from a cached file named
 * after the watch ID. If that file is missing and the device database holds a QR reference, a
 * background task downloads the bytes and caches them, and the UI thread then shows them.
 */
package linktop.bw.activity;

import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.kidproject.R;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

import utils.common.Config;
import utils.common.FileUtil;
import utils.db.DeviceDBManager;
import utils.nets.HttpUtils;

/**
 * 手表信息：当前手表的ID和二维码。二维码图片存为 Config.qrimgPath + 手表ID，
 * 本地没有时按设备文档的 qr_code（文件引用）下载。
 */
public class DeviceInfosActivity extends BaseActivity {
	private ImageView iv_qr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_device_infos);
		setToolbar(-1, -11, "default", getDefualtClickListener(this));
		setToolbar(0, 0, "手表信息", null);
		final String pid = BearApplication.deviceId;
		final String qrCode = DeviceDBManager.getInstance(this).getDeviceQRcode(this, pid);
		((TextView) findViewById(R.id.tv_dev_info_id)).setText(String.format(getString(R.string.baby_device_id), pid));
		iv_qr = (ImageView) findViewById(R.id.iv_dev_info_qr);
		// The cache key is the watch ID, so each watch keeps its own image and a later visit skips
		// the download.
		final File qrFile = new File(Config.qrimgPath, pid);
		if (qrFile.exists()) {
			iv_qr.setImageBitmap(BitmapFactory.decodeFile(qrFile.getPath()));
		} else if (!TextUtils.isEmpty(qrCode)) {
			new AsyncTask<Void, Void, byte[]>() {
				@Override
				protected byte[] doInBackground(Void... params) {
					byte[] img = HttpUtils.newInstance(getApplicationContext()).downImg(qrCode);
					// Only non-empty downloads are written, so an empty result leaves no file and
					// the next visit tries again.
					if (img.length > 0) {
						FileUtil.saveFile(qrFile.getPath(), img);
					}
					return img;
				}

				@Override
				protected void onPostExecute(byte[] img) {
					// The bitmap is set here because onPostExecute runs on the UI thread, where
					// the ImageView may be touched.
					if (img.length > 0) {
						iv_qr.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
					}
				}
			}.execute();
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
