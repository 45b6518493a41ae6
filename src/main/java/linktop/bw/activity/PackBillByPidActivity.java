/*
 * Shows the bills stored for the current device under month headers and then refreshes them from
 * the server. onCreate starts a plain thread that reads the local rows into new lists, hands them
 * to getPidTrade, and queues a GetPidTradeAsync download on a single-thread executor. getPidTrade
 * and isSucc both post to the UI thread and close the progress dialog, and getPidTrade refills
 * list in place for the adapter. Taps on items do nothing.
 */
package linktop.bw.activity;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kidproject.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import linktop.bw.adapters.PackBillByPidAdapter;
import linktop.bw.uis.MySwipeRefreshLayout;
import linktop.bw.uis.PinnedSectionListView;

import utils.common.LogUtils;
import utils.common.OrderToJson;
import utils.db.BillInfoDBManager;
import utils.nets.GetPidTradeAsync;
import utils.objects.BillInfoBean;
import utils.objects.OrderGoodsBean;

public class PackBillByPidActivity extends BaseActivity implements
		AdapterView.OnItemClickListener, GetPidTradeAsync.onGetPidTrade {

	// 查询结果
	private ArrayList<BillInfoBean> list = new ArrayList<BillInfoBean>();
	private HashMap<String, ArrayList<OrderGoodsBean>> hashMap = new HashMap<String, ArrayList<OrderGoodsBean>>();
	private ImageView ivEmptyPrompt;
	private PackBillByPidAdapter adapter;
	private String pid;
	private String nameOfkid;
	// 网络进度条
	private ProgressDialog progressDialog;
	private ExecutorService executorService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_bill_pid);
		executorService = Executors.newSingleThreadExecutor();
		pid = BearApplication.deviceId;
		// The child's name for this device, shown above the list by initView.
		nameOfkid = BearApplication.getInstance().getNameOfkid(this, pid);
		initToolbar();
		// 在后台线程读取本地账单
		new Thread(new Runnable() {

			@Override
			public void run() {
				initBillInfo();
			}
		}).start();
		initView();
	}

	/**
	 * Runs on the background thread. A header entry precedes each change of month compared with
	 * the previous row, so months A, A, B give header A, bill, bill, header B, bill.
	 */
	private synchronized void initBillInfo() {
		Cursor cur = BillInfoDBManager.getInstance(this).selectByPid(pid);
		LogUtils.e("---PackBill", "cur: " + cur.getCount());
		// This runs on its own thread: the rows go to lists of its own, which getPidTrade hands to
		// the main thread, and the fields stay the main thread's.
		ArrayList<BillInfoBean> list = new ArrayList<BillInfoBean>();
		HashMap<String, ArrayList<OrderGoodsBean>> hashMap = new HashMap<String, ArrayList<OrderGoodsBean>>();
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
						// The header reuses the first bill's no, with state -1, empty info and
						// setDateOnly(1).
						BillInfoBean month_bean = new BillInfoBean(no, pid,
								account, -1, "", month, "");
						month_bean.setDateOnly(1);
						list.add(month_bean);
					}
					BillInfoBean info_bean = new BillInfoBean(no, pid, account,
							state, info, "", date);
					list.add(info_bean);
					ArrayList<OrderGoodsBean> order = OrderToJson
							.getOrder(info);
					// Keyed by bill number; a repeated number keeps only the last row's order.
					hashMap.put(no, order);
				} while (cur.moveToNext());
			}
		}
		cur.close();
		// Calls the download callback directly; the stored bills reach the UI the same way the
		// server's do.
		getPidTrade(list, hashMap);
		// Queued after the stored bills are handed over, so the download's result replaces them
		// when it arrives.
		downloadBillInfo();

	}

	/**
	 * Every call queues a new download; the single worker starts them one after another in queue
	 * order.
	 */
	private void downloadBillInfo() {
		executorService.execute(new Runnable() {
			@Override
			public void run() {
				GetPidTradeAsync pidAsync = new GetPidTradeAsync(
						PackBillByPidActivity.this, pid);
				pidAsync.setOnGetPidTrade(PackBillByPidActivity.this);
				pidAsync.execute();
			}
		});

	}

	private void initView() {
		PinnedSectionListView refreshListView = (PinnedSectionListView) findViewById(R.id.pinnedSectionListView);
		ivEmptyPrompt = (ImageView) findViewById(R.id.iv_empty);
		TextView tv_kidname = (TextView) findViewById(R.id.tv_kidname);
		TextView tv_pid = (TextView) findViewById(R.id.tv_pid);
		tv_kidname.setText(nameOfkid);
		tv_pid.setText("设备id: " + pid);
		ivEmptyPrompt.setImageResource(R.drawable.not_bill_bear);
		refreshListView.setTextFilterEnabled(true);
		refreshListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		final MySwipeRefreshLayout swipLayout = (MySwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipLayout.setCanSwipe(true);
		swipLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				Log.e("", "onRefresh");
				// The layout is already refreshing when it calls this: its spinner is stopped and the
				// download queued. The non-cancelable dialog stays until getPidTrade or isSucc
				// closes it.
				if (swipLayout.isRefreshing()) {
					swipLayout.setRefreshing(false);
				}
				downloadBillInfo();
				showDialog();
			}
		});
		adapter = new PackBillByPidAdapter(this);
		// The adapter keeps this list object; getPidTrade fills it later.
		adapter.setList(list, hashMap);
		refreshListView.setAdapter(adapter);
		refreshListView.setOnItemClickListener(this);
		// Judged on list as it stands when initView runs on the main thread, normally still empty;
		// getPidTrade sets the prompt again once data arrives.
		if (list.size() > 0) {
			ivEmptyPrompt.setVisibility(View.GONE);
		} else {
			ivEmptyPrompt.setVisibility(View.VISIBLE);
		}
	}

	private void showDialog() {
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
		setToolbar(-1, -11, "default",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PackBillByPidActivity.this.finish();
					}
				});
		setToolbar(0, 0, "手表充值记录", null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

	}

	@Override
	public void getPidTrade(final ArrayList<BillInfoBean> arraylist,
			final HashMap<String, ArrayList<OrderGoodsBean>> goodsMap) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideDialog();
				// Refilled in place because the adapter holds this same list object.
				list.clear();
				list.addAll(arraylist);
				hashMap = goodsMap;
				adapter.setList(list, goodsMap);
				if (list.size() > 0) {
					LogUtils.e("---XXX", list.size() + list.get(0).toString());
				}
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

}
