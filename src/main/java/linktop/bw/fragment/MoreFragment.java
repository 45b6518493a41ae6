/*
 * Builds the "more" screen as a vertical list whose labels come from the more_set string array,
 * and sends each tapped row, by its position, to a login screen, an external app, a web page
 * screen or a settings screen. Row positions are compared with the EXTRA_ constants, so the
 * constants must follow the order of the string array. Login state is read from shared preferences
 * once, when the fragment attaches. When the host is MainActivity, it is told when the message
 * center row is opened. Page start and end analytics bracket resume and pause.
 */
package linktop.bw.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.jpush.android.api.JPushInterface;

import com.example.kidproject.R;
import com.umeng.analytics.MobclickAgent;

import linktop.bw.activity.BearApplication;
import linktop.bw.activity.MainActivity;
import linktop.bw.activity.MoreSetActivity;
import linktop.bw.activity.SMSLoginActivity;
import linktop.bw.activity.SubSquarePageActivity;
import linktop.bw.adapters.MoreRecyclerAdapter;
import linktop.bw.uis.BaseDialog;

import utils.common.NetUtils;
import utils.common.SPUtils;
import utils.viewholders.BaseViewHolder;

/**
 * 更多界面
 * 
 */
public class MoreFragment extends BaseFragment implements BaseViewHolder.RecyclerItemClickListener {

	/**
	 * Created in initView, so it is null until onCreateView has run; showNewPagerNotify depends on
	 * it.
	 */
	private MoreRecyclerAdapter mAdapter;

	/**
	 * Each value is a row index into R.array.more_set, and is also sent to MoreSetActivity as the
	 * "extra" value to pick the page it shows.
	 */
	public static final int EXTRA_ACCANDSEC = 0; // 账号与安全
	public static final int EXTRA_PAGER = 1; // 消息中心
	public static final int EXTRA_BUYFAST = 2; // 充值
	public static final int EXTRA_CARDS = 3;
	public static final int EXTRA_ABOUT = 4; // 关于
	public static final int EXTRA_FEEDBACK = 5; // 反馈
	public static final int EXTRA_AFTER_SALE = 6; // 售后
	public static final int EXTRA_FAQ = 7; // 常见问题

	/**
	 * Stays null when the host activity is not a MainActivity, and then the message center read
	 * tracking is skipped.
	 */
	private MainActivity mainAc;

	/**
	 * A snapshot taken at attach time; a login done later is only seen after the fragment attaches
	 * again.
	 */
	private boolean isLogin;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof MainActivity) {
			mainAc = (MainActivity) activity;
		}
		// Defaults to false, so a missing preference counts as logged out and the account row
		// leads to login.
		isLogin = (Boolean) SPUtils.get(activity, "isNewLogin", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View moremain = inflater.inflate(R.layout.fragment_more, container, false);
		initView(moremain);
		return moremain;
	}

	private void initView(View moremain) {

		RecyclerView mRecyclerView = (RecyclerView) moremain.findViewById(R.id.recyclerView);
		// The row count is fixed by the string resource, so the list size never changes after
		// creation.
		mRecyclerView.setHasFixedSize(true);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(layoutManager);
		// The adapter gets one label per row, in the same order as the EXTRA_ positions.
		mAdapter = new MoreRecyclerAdapter(getActivity().getResources().getStringArray(R.array.more_set));
		mAdapter.setOnItemClickListerner(this);
		mRecyclerView.setAdapter(mAdapter);

	}

	@Override
	public void onItemClick(View view, int position) {
		// 账号与安全没有登录需要登录
		if (position == EXTRA_ACCANDSEC && !isLogin) {
			// Logged-out users get the login screen instead of account settings, and
			// finishActivities is then called on the application instance.
			startActivity(new Intent(getActivity(), SMSLoginActivity.class));
			BearApplication.getInstance().finishActivities();
		}

		// 打开AR奇幻乐园，未安装则提示下载
		else if (position == EXTRA_CARDS) {
			initCards();
		}

		else if (position == EXTRA_AFTER_SALE || position == EXTRA_FAQ) {

			// Both web rows open the same page activity and differ only in the title and pageUrl
			// extras.
			Intent intent = new Intent(getActivity(), SubSquarePageActivity.class);
			String title;
			String url;
			if (position == EXTRA_AFTER_SALE) {
				title = getString(R.string.afterSale);
				url = "http://ass.vendor.example:7777/wechat";
			} else {
				title = getString(R.string.faq);
				url = "http://qzly.vendor.example/api/help/";
			}
			intent.putExtra("title", title);
			intent.putExtra("pageUrl", url);
			getActivity().startActivity(intent);
		}

		// 进入更多单页
		else {

			Intent intent = new Intent(getActivity(), MoreSetActivity.class);
			intent.putExtra("extra", position);
			// Started through the host activity, so the result with request code 0 goes to that
			// activity's onActivityResult and not to this fragment. The account row only reaches
			// this branch when isLogin is true.
			if (position == EXTRA_ACCANDSEC || position == EXTRA_ABOUT) {
				getActivity().startActivityForResult(intent, 0);
			} else {
				// 消息中心记录点击事件
				if (mainAc != null && position == EXTRA_PAGER) {
					// Clears the unread badge on the row and records the read on MainActivity
					// before the page opens.
					mAdapter.hidePagerNotify();
					mainAc.setHasReadPage();
				}
				getActivity().startActivity(intent);
			}
			// Runs for every row that reaches this settings branch; it only logs the push
			// registration id.
			String id = JPushInterface.getRegistrationID(getActivity());
			Log.wtf("registrationID", "" + id);
		}
	}

	private void initCards() {
		// An explicit component in another package, so startActivity throws when that app is not
		// installed.
		ComponentName componetName = new ComponentName("com.Fairland.dwy", "com.unity3d.player.UnityPlayerNativeActivity");
		try {
			Intent intent = new Intent();
			intent.setComponent(componetName);
			startActivity(intent);
		} catch (Exception e) {
			// Any exception from the launch, including the app being absent, falls back to the
			// download prompt.
			showDownloadDialog();
		}
	}

	private void showDownloadDialog() {
		final BaseDialog dialog = new BaseDialog(getActivity());
		dialog.setTitle("下载提示");
		dialog.setMessage("您需要下载“AR奇幻乐园”才能使用该功能！");
		dialog.setNegativeButton(null);
		// The positive button opens the download page in a browser and then closes the dialog.
		dialog.setPositiveButton("点击下载", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://www.vendor.example/appDownload/fairyland.apk";
				NetUtils.openWebByBrowser(getActivity(), url);
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("morefragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("morefragment");
	}

	/**
	 * Needs onCreateView to have run first, because mAdapter is set there.
	 */
	public void showNewPagerNotify() {
		mAdapter.showNewPagerNotify();
	}
}
