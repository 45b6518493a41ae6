/*
 * Shows the signed-in account's bills under month headers and lets a bill in state 5 be paid again
 * through Alipay. onCreate fills goodsInfo from the goods table and list and hashMap from the
 * stored bills, then queues a server download on a single-thread executor; getTradeInfo later
 * replaces the list on the UI thread. A tap on a payable bill stores its number and price in
 * teadeNo and price, finds its goods through the first order item's code and calls Alipay.rePay.
 * The payment result reaches mHandler, which reads those two fields, so they must still describe
 * the bill that was tapped.
 */
package linktop.bw.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.example.kidproject.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import linktop.bw.adapters.PackBillAdapter;
import linktop.bw.uis.Alipay;
import linktop.bw.uis.MySwipeRefreshLayout;
import linktop.bw.uis.PinnedSectionListView;

import utils.common.LogUtils;
import utils.common.OrderToJson;
import utils.common.SPUtils;
import utils.db.BillInfoDBManager;
import utils.db.GoodsInfoDBManager;
import utils.nets.CheckPayInfoAsync;
import utils.nets.GetAccountTradeAsync;
import utils.objects.BillInfoBean;
import utils.objects.GoodsBean;
import utils.objects.OrderGoodsBean;
import utils.objects.PayResult;

public class PackBillActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, GetAccountTradeAsync.onGetTradeInfo {

	// 查询结果
	private ArrayList<BillInfoBean> list = new ArrayList<BillInfoBean>();
	/**
	 * Bill number to the order items parsed from that bill's info; getTradeInfo replaces the whole
	 * map with the downloaded one.
	 */
	private HashMap<String, ArrayList<OrderGoodsBean>> hashMap = new HashMap<String, ArrayList<OrderGoodsBean>>();
	/**
	 * Goods code to a one-element list; a later row with the same code replaces the earlier entry.
	 */
	private HashMap<String, ArrayList<GoodsBean>> goodsInfo = new HashMap<String, ArrayList<GoodsBean>>();
	private ImageView ivEmptyPrompt;
	private PackBillAdapter adapter;
	/**
	 * teadeNo and price are set by onItemClick and read by mHandler when the payment result
	 * arrives, so a result is checked against the most recently tapped bill.
	 */
	private String teadeNo, pid, account, price;
	// 网络进度条
	private ProgressDialog progressDialog;
	/**
	 * One worker thread, so queued downloads start one after another in queue order.
	 */
	private ExecutorService executorService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before initBillInfo, which queues the first download on it.
		executorService = Executors.newSingleThreadExecutor();
		setContentLayout(R.layout.activity_bill);
		account = SPUtils.getAccountString(PackBillActivity.this, "_userI");
		pid = BearApplication.deviceId;
		initToolbar();
		initView();
		initGoodsInfo();
		initBillInfo();
		// After the stored bills are read, so the prompt follows them.
		if (list.size() > 0) {
			ivEmptyPrompt.setVisibility(View.GONE);
		} else {
			ivEmptyPrompt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each cursor row becomes a GoodsBean keyed by its code; onItemClick reads name, describe and
	 * price from here.
	 */
	private synchronized void initGoodsInfo() {
		Cursor cur = GoodsInfoDBManager.getInstance(this)
		.selectWithQuery(this, null, null, null, null);
		// With no rows goodsInfo stays empty, every tap on a bill returns early, and the cursor is
		// still closed below.
		if (cur.getCount() > 0) {
			if (cur.moveToFirst()) {
				do {
					String code = cur.getString(cur.getColumnIndex("code"));
					String describe = cur.getString(cur
							.getColumnIndex("describe"));
					String img_fn = cur.getString(cur.getColumnIndex("img_fn"));
					String img_ref = cur
							.getString(cur.getColumnIndex("img_ref"));
					String minute = cur.getString(cur.getColumnIndex("minute"));
					String name = cur.getString(cur.getColumnIndex("name"));
					String price = cur.getString(cur.getColumnIndex("price"));
					String rec_num = cur
							.getString(cur.getColumnIndex("rec_num"));
					String month_num = cur.getString(cur
							.getColumnIndex("month_num"));
					GoodsBean bean = new GoodsBean(code, month_num, name,
							describe, price, minute, rec_num, img_ref, img_fn);
					ArrayList<GoodsBean> goodslist = new ArrayList<GoodsBean>();
					goodslist.add(bean);
					goodsInfo.put(code, goodslist);
				} while (cur.moveToNext());
			}
		}
		cur.close();
	}

	/**
	 * Rows become list entries in cursor order, with a header entry before each change of month.
	 * For example, rows with months A, A, B give header A, bill, bill, header B, bill, while
	 * months A, B, A give three headers, because only the previous row is compared.
	 */
	private synchronized void initBillInfo() {
		Cursor cur = BillInfoDBManager.getInstance(this).selectByAccount(
				account);
		// Holds the previous row's month; it starts empty so the first row gets a header.
		String dateRecord = "";
		if (cur.getCount() > 0) {
			if (cur.moveToFirst()) {
				do {
					String no = cur.getString(cur.getColumnIndex("no"));
					String pid = cur.getString(cur.getColumnIndex("pid"));
					String account = cur.getString(cur
							.getColumnIndex("account"));
					String month = cur.getString(cur.getColumnIndex("month"));
					String date = cur.getString(cur.getColumnIndex("date"));
					int state = cur.getInt(cur.getColumnIndex("state"));
					String info = cur.getString(cur.getColumnIndex("info"));
					if (!dateRecord.equals(month)) {
						dateRecord = month;
						// The header reuses the row's no with state -1 and empty info, and is
						// marked with setDateOnly(1). Tapping it finds that bill's order in
						// hashMap but never pays, since its state is not 5.
						BillInfoBean month_bean = new BillInfoBean(no, pid,
								account, -1, "", month, "");
						month_bean.setDateOnly(1);
						list.add(month_bean);
					}
					BillInfoBean info_bean = new BillInfoBean(no, pid, account,
							state, info, "", date);
					list.add(info_bean);
					// Keyed by bill number, so a repeated number keeps only the last row's order.
					ArrayList<OrderGoodsBean> order = OrderToJson
							.getOrder(info);
					hashMap.put(no, order);
				} while (cur.moveToNext());
			}
		}
		cur.close();
		// Queued after the stored bills are in list, so they show first and the download's result
		// replaces them.
		executorService.execute(downloadBillInfo());
	}

	/**
	 * Reads the account again on every run and registers this activity for getTradeInfo and
	 * isSucc.
	 */
	private Runnable downloadBillInfo() {
		return new Runnable() {
			@Override
			public void run() {
				String account = SPUtils.getAccountString(
						PackBillActivity.this, "_userI");
				GetAccountTradeAsync async = new GetAccountTradeAsync(
						PackBillActivity.this, account);
				async.setOnGetTradeInfo(PackBillActivity.this);
				async.execute();
			}
		};
	}

	private void initView() {
		PinnedSectionListView refreshListView = (PinnedSectionListView) findViewById(R.id.pinnedSectionListView);
		ivEmptyPrompt = (ImageView) findViewById(R.id.iv_empty_prompt);
		ivEmptyPrompt.setImageResource(R.drawable.not_bill_bear);
		refreshListView.setTextFilterEnabled(true);
		refreshListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		final MySwipeRefreshLayout swipLayout = (MySwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipLayout.setCanSwipe(true);
		// A pull both stops the swipe spinner and opens a blocking dialog, so only one progress
		// indicator stays visible.
		swipLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Log.e("", "onRefresh");
				// The layout is already refreshing when it calls this: its spinner is stopped, a
				// download is queued and a non-cancelable dialog is shown. getTradeInfo or isSucc
				// closes it.
				if (swipLayout.isRefreshing()) {
					swipLayout.setRefreshing(false);
				}
				executorService.execute(downloadBillInfo());
				showDialog();
			}
		});
		// The adapter keeps this same list object; getTradeInfo clears and refills it in place
		// instead of assigning a new one.
		adapter = new PackBillAdapter(this);
		adapter.setList(list, hashMap);
		refreshListView.setAdapter(adapter);
		refreshListView.setOnItemClickListener(this);
	}

	private void showDialog() {
		// Cancels any earlier dialog so repeated pulls do not stack dialogs.
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.waiting));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	public void hideDialog() {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
	}

	private void initToolbar() {
		// The listener passed in the first call finishes the activity; the second call sets the
		// title.
		setToolbar(-1, -11, "default", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PackBillActivity.this.finish();
			}
		});
		setToolbar(0, 0, "账单查询", null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		
		LogUtils.e("  pos="+pos+"  "+list.toString());
		// pos is used as an index into list directly, so headers and bills share one index range.
		if (list == null || list.size() == 0) {
			return;
		}
		int state = list.get(pos).getState();
		teadeNo = (list.get(pos)).getNo();
		// The first order item's code selects the goods whose name, description and price go to
		// Alipay.
		String code = hashMap.get(teadeNo).get(0).getCode();
		LogUtils.e(" state="+state+"   "+goodsInfo.toString());
		// A bill whose goods code is missing from the local table cannot be paid here, so the tap
		// is ignored.
		if(goodsInfo.get(code) == null){
			return;
		}
		
		GoodsBean goodsBean = goodsInfo.get(code).get(0);
		String name = goodsBean.getName();
		String describe = goodsBean.getDescribe();
		price = goodsBean.getPrice();
		// 等于5是待支付的订单
		if (state == 5) {
			// 待支付点击开始检查是否有支付信息，
			String payInfoStr = SPUtils.getPayInfo(this, teadeNo);
			// Only a stored string longer than two characters counts as pay info.
			boolean hasPayInfo = payInfoStr.length() > 2 ? true : false;
			// 有支付信息
			if (hasPayInfo) {
				// The string is split on ")", and the fourth part, the stored sign, is used.
				String[] payInfo = payInfoStr.split("\\)");
				LogUtils.e(" name="+name+"  describe="+describe+"   price="+price+"   payInfo[3]="+payInfo[3]);
				// The stored sign is given to Alipay, and rePay is told pay info exists.
				Alipay alipay = new Alipay(PackBillActivity.this, name,
						describe, price, payInfo[3], mHandler);
				alipay.rePay(teadeNo, hasPayInfo);
			}
			// 没有支付信息
			else {
				LogUtils.e(" name="+name+"  describe="+describe+"   price="+price);
				// Without stored pay info Alipay is built without a sign, and rePay receives
				// false.
				Alipay alipay = new Alipay(PackBillActivity.this, name,
						describe, price, mHandler);
				alipay.rePay(teadeNo, hasPayInfo);
			}
		}
	}

	@Override
	public void getTradeInfo(final ArrayList<BillInfoBean> arraylist,
			final HashMap<String, ArrayList<OrderGoodsBean>> goodsMap) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				hideDialog();
				list.clear();
				list.addAll(arraylist);
				// onItemClick looks up orders in this map from now on, so it must match the
				// numbers in the refilled list.
				hashMap = goodsMap;
				adapter.setList(list, goodsMap);
				adapter.notifyDataSetChanged();
				if (list.size() > 0) {
					ivEmptyPrompt.setVisibility(View.GONE);
				} else {
					ivEmptyPrompt.setVisibility(View.VISIBLE);
				}
			}

		});
	}

	@Override
	public void isSucc(boolean isSuc) {
		// Closes the dialog whether or not the download succeeded.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideDialog();
			}
		});
	}

	/**
	 * mHandler chooses its branch by these msg.what values.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// msg.obj must be the result String.
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签
				String result = payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// For example, a="1"&sign_type="RSA"&sign="xyz" gives Staysign a="1" and Sign xyz.
					// A paid result with no "&sign_type=" is dropped without a toast. "&sign=" must
					// follow it.
					String[] split = result.split("&sign_type=");
					if (!(split.length >= 2)) {
						return;
					}
					String Staysign = split[0];
					String[] split3 = split[1].split("&sign=");
					String Sign = split3[1].replace("\"", "");
					/****************************** 支付成功 ******************************/

					// 支付成功后通知服务器校验支付信息
					CheckPayInfoAsync checkPayInfoAsync = new CheckPayInfoAsync(
							PackBillActivity.this, pid, account, Staysign,
							Sign, price, teadeNo);
					// After the check is started, the bills are downloaded again so the paid
					// bill's new state replaces the old one.
					checkPayInfoAsync.execute();
					// 重新获取账单
					executorService.execute(downloadBillInfo());
				} else if (TextUtils.equals(resultStatus, "8000")) {
					Toast.makeText(PackBillActivity.this, "支付结果确认中",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PackBillActivity.this, "支付失败",
							Toast.LENGTH_SHORT).show();

				}
				break;
			}
			case SDK_CHECK_FLAG: {
				// Shows the check result carried in msg.obj as text.
				Toast.makeText(PackBillActivity.this,
						"检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};

}
