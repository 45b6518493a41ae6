/*
 * Main screen for users who are not logged in, with a square tab and a more tab sharing one
 * container. Both fragments are added once and switched by hiding and showing, so each keeps its
 * state. The toolbar follows the tab: the more tab shows a plain title, while changeSquareToolbar
 * derives the square toolbar from the web page URL. Results from square sub pages and from the
 * account screen are passed on to the square fragment.
 */
package linktop.bw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.example.kidproject.R;
import com.umeng.analytics.MobclickAgent;

import linktop.bw.fragment.MoreFragment;
import linktop.bw.fragment.SquareFragment;

/**
 * 未登录时的主界面：广场和更多两个标签（标签号同MainActivity：2 广场，4 更多）。
 */
public class NotLoginActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Starts on the square, matching the fragment left visible in onCreate.
	 */
	public int currentTab = MainActivity.TAB_SQUE;
	private SquareFragment squareFragment = new SquareFragment();
	private MoreFragment moreFragment = new MoreFragment();
	/**
	 * Set by showSquareTabDot and cleared when the dot is hidden.
	 */
	private boolean hasNewSquareMsg;
	private View squareDot;

	// Square toolbar titles by URL keyword, tested in this order as MainActivity.changeSquareToolbar does.
	private static final String[] URL_KEYS = { "my", "viewMyWork", "workList", "viewTask", "publicWork", "message",
			"findTaskList" };
	/**
	 * Paired by index with URL_KEYS, so both arrays must keep the same length and order.
	 */
	private static final int[] URL_TITLES = { R.string.mine, R.string.my_work, R.string.view_my_work,
			R.string.view_task, R.string.commit_work, R.string.message_management, R.string.square };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_not_login);
		// MoreFragment finishes every tracked activity when it opens the login screen.
		BearApplication.getInstance().activities.add(this);
		squareDot = findViewById(R.id.iv_not_login_square_dot);
		findViewById(R.id.tab_not_login_square).setOnClickListener(this);
		findViewById(R.id.tab_not_login_more).setOnClickListener(this);
		// moreFragment is hidden at once so that the square shows first.
		getSupportFragmentManager().beginTransaction().add(R.id.not_login_container, squareFragment)
				.add(R.id.not_login_container, moreFragment).hide(moreFragment).commit();
		changeSquareToolbar(null);
	}

	@Override
	public void onClick(View v) {
		// Any clicked view other than the more tab counts as the square tab.
		currentTab = v.getId() == R.id.tab_not_login_more ? MainActivity.TAB_MORE : MainActivity.TAB_SQUE;
		boolean square = currentTab == MainActivity.TAB_SQUE;
		getSupportFragmentManager().beginTransaction().hide(square ? moreFragment : squareFragment)
				.show(square ? squareFragment : moreFragment).commit();
		// The selected tab is disabled, so tapping it again does nothing.
		findViewById(R.id.tab_not_login_square).setEnabled(!square);
		findViewById(R.id.tab_not_login_more).setEnabled(square);
		if (square) {
			changeSquareToolbar(squareFragment.getCurrUrl());
		} else {
			// Empty text with no icon hides the side slots.
			setToolbar(-1, 0, "", null);
			setToolbar(0, 0, getString(R.string.more), null);
			setToolbar(1, 0, "", null);
		}
	}

	public void changeSquareToolbar(String url) {
		// Home-like URLs, the square root address and task lists keep the default square toolbar.
		if (!TextUtils.isEmpty(url) && !url.contains("homePage") && !url.contains("initHomePage")
				&& !url.equals("http://square.example") && !url.contains("taskList")) {
			for (int i = 0; i < URL_KEYS.length; i++) {
				// The first key found wins. For example, a URL containing both message and my gets
				// the mine title, because my is tested first.
				if (url.contains(URL_KEYS[i])) {
					// The message page's back button returns to the home page, while other pages
					// use the fragment's back listener.
					setToolbar(-1, -11, "default", "message".equals(URL_KEYS[i]) ? squareFragment.goHomePage()
							: squareFragment.goBackURL());
					setToolbar(0, 0, getString(URL_TITLES[i]), null);
					setToolbar(1, 0, "", null);
					return;
				}
			}
		}
		// Default square toolbar, with the message icon on the left and the user icon on the
		// right, each opening a square page.
		setToolbar(-1, R.drawable.icon_message, "", squareFragment.toMessageURL());
		setToolbar(0, 0, getString(R.string.square), null);
		setToolbar(1, R.drawable.icon_user, "", squareFragment.toMyURL());
	}

	/** flag 0: new square message (tab dot); flag 1: new page notice on the More list */
	public void showSquareTabDot(boolean hasMsg, int flag) {
		// Flag 0 only ever turns the dot on; hiding goes through setSquareRedDot.
		if (flag == 0) {
			hasNewSquareMsg = hasMsg;
			if (hasMsg) {
				setSquareRedDot(View.VISIBLE);
			}
		} else if (flag == 1 && hasMsg) {
			moreFragment.showNewPagerNotify();
		}
	}

	public void setSquareRedDot(int visibility) {
		squareDot.setVisibility(visibility);
		// Hiding the dot also clears the pending flag, while showing it leaves the flag as it is.
		if (visibility == View.GONE) {
			hasNewSquareMsg = false;
		}
	}

	// Results of the square's sub pages and of MoreSetActivity, as in MainActivity.onActivityResult.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Work ids in the result update like and comment counts in place, and either id may be
		// absent.
		if (resultCode == SubSquarePageActivity.UPDATE_RESULT && data != null) {
			if (!TextUtils.isEmpty(data.getStringExtra("updateWork_good"))) {
				squareFragment.updateGoodNumByWorkId(data.getStringExtra("updateWork_good"));
			}
			if (!TextUtils.isEmpty(data.getStringExtra("updateWork_comm"))) {
				squareFragment.updateCommentNumByWorkId(data.getStringExtra("updateWork_comm"));
			}
		} else if (resultCode == SubSquarePageActivity.UPDATE_HOMEPAGE) {
			squareFragment.reload();
		} else if (resultCode == 733) {
			squareFragment.setAcc();
			squareFragment.changeWebViewUrl("http://square.example");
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
