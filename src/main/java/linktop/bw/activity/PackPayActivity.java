/*
 * Shows one goods package passed in the intent and pays for it through Alipay after the user
 * confirms. initData reads the package fields, builds the Alipay object with the device id,
 * account and mHandler, and looks up the child's name. initView shows the package image,
 * description and price. The buy button leads to a confirmation dialog whose positive button calls
 * alipay.pay(). The result comes back through mHandler, which sends a successful payment to
 * CheckPayInfoAsync with the trade number from alipay.TeadeNo().
 */
package linktop.bw.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.kidproject.R;

import java.util.HashMap;

import linktop.bw.uis.Alipay;
import linktop.bw.uis.BaseDialog;

import utils.common.BitmapUtil;
import utils.common.DevListUtil;
import utils.common.SPUtils;
import utils.nets.CheckPayInfoAsync;
import utils.objects.Device;
import utils.objects.GoodsBean;
import utils.objects.PayResult;

@SuppressLint("HandlerLeak")
public class PackPayActivity extends BaseActivity implements View.OnClickListener {

	private String name, price, month_num, code, describe, minute, rec_num,
			img_fn;
	private String account, pid;
	private String nameOfKid;
	private Alipay alipay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_pack_pay);
		initToolbar();
		// Must run before initView, which shows img_fn, describe and price read here.
		initData();
		initView();
	}

	private void initData() {
		// The starting intent must carry a GoodsBean under "GoodsInfo".
		GoodsBean goodsBean = (GoodsBean) getIntent().getSerializableExtra(
				"GoodsInfo");
		name = goodsBean.getName();
		price = goodsBean.getPrice();
		month_num = goodsBean.getMonth_num();
		code = goodsBean.getCode();
		describe = goodsBean.getDescribe();
		minute = goodsBean.getMinute();
		rec_num = goodsBean.getRec_num();
		img_fn = goodsBean.getImg_fn();
		pid = BearApplication.deviceId;
		account = SPUtils.getAccountString(PackPayActivity.this, "_userI");
		// mHandler is a field initializer, so it already exists here although it is declared
		// further down.
		alipay = new Alipay(PackPayActivity.this, pid, account, name, describe,
				code, price, minute, rec_num, month_num, mHandler);
		String currPid = BearApplication.deviceId;
		HashMap<String, Device> deviceMap = DevListUtil.getInstance().deviceMap;
		Device device = deviceMap.get(currPid);
		// nameOfKid stays unset when the device map has no entry for the current id.
		if (device != null) {
			nameOfKid = device.getNameOfKid();
		}
	}

	private void initView() {
		ImageView iv_pack_name = (ImageView) findViewById(R.id.iv_pack_name);
		TextView tv_describe = (TextView) findViewById(R.id.tv_describe);
		TextView tv_pack_pay3 = (TextView) findViewById(R.id.tv_pack_pay3);
		findViewById(R.id.btn_pcak_pay).setOnClickListener(this);
		// The package image is read from the SD card using the file name from the goods.
		Bitmap bitmap = BitmapUtil.getBitmapFromSdCard(img_fn);
		iv_pack_name.setImageBitmap(bitmap);
		tv_describe.setText(describe);
		tv_pack_pay3.setText(price);
	}

	private void initToolbar() {
		setToolbar(-1, -11, "default",
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						PackPayActivity.this.finish();
					}
				});
		setToolbar(0, 0, "购买套餐", null);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_pcak_pay) {
			ShowDialog();
		}
	}

	/**
	 * The message names the child being charged, and the positive button starts the payment and
	 * dismisses the dialog.
	 */
	private void ShowDialog() {

		final BaseDialog baseDialog = new BaseDialog(PackPayActivity.this);
		baseDialog.setTitle(R.string.comment);
		baseDialog.setMessage("是否确认为 '"+nameOfKid+"'充值");
		baseDialog.setPositiveButton(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if(alipay!=null)
					alipay.pay();
				baseDialog.dismiss();
			}
		});
	}

	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on that thread and may
	 * show toasts.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签
				String result = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// The text before "&sign_type=" is the signed content. The text after "&sign=",
					// with its quotes removed, is the signature. Without "&sign_type=", a paid
					// result shows nothing.
					String[] split = result.split("&sign_type=");
					if (!(split.length >= 2)) {
						return;
					}
					String Staysign = split[0];
					String[] split3 = split[1].split("&sign=");
					// The signature with its double quotes removed, sent to the server check
					// together with the signed text.
					String Sign = split3[1].replace("\"", "");
					Toast.makeText(PackPayActivity.this, "支付成功",	Toast.LENGTH_SHORT).show();
					// 支付成功后通知服务器校验支付信息
					CheckPayInfoAsync checkPayInfoAsync = new CheckPayInfoAsync(
							PackPayActivity.this, pid, account, Staysign, Sign,
							price, alipay.TeadeNo());
					checkPayInfoAsync.execute();
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(PackPayActivity.this, "支付结果确认中",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PackPayActivity.this, "支付失败",
							Toast.LENGTH_SHORT).show();

				}
				break;
			}
			case SDK_CHECK_FLAG: {
				// Shows the check result carried in msg.obj as text.
				Toast.makeText(PackPayActivity.this, "检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};

}
