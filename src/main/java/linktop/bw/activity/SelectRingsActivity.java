/*
 * Shows a list of notification rings, restores the ring saved for the current account and saves a
 * new choice. On open, the saved index is read from SPUtils under "ring_index_" plus the number
 * from the stored account, given to SelectRingsAdapter and scrolled into view. Save writes the
 * adapter's index and ring name under the same account keys, then returns the name to the caller
 * with result code SAVE_RING.
 */
package linktop.bw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.example.kidproject.R;
import com.zendatro.oauth.MiscUtil;

import linktop.bw.adapters.SelectRingsAdapter;

import utils.common.SPUtils;

public class SelectRingsActivity extends BaseActivity {

	private SelectRingsAdapter mAdapter;
	/**
	 * Returned as the result code on every save, even when no data Intent is attached.
	 */
	public static final int SAVE_RING = 0xa5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_select_rings);

		initUI();
		initToolbar();
	}

	private void initToolbar() {
		setToolbar(-1, -11, "default", getDefualtClickListener(this));
		setToolbar(0, 0, getString(R.string.setting_notify_voice), null);
		setToolbar(1, 0, getString(R.string.save), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent data = null;
				// initUI runs before initToolbar in onCreate, so the adapter is set by the time
				// Save can be tapped; if it were null, the result would carry no data.
				if (mAdapter != null) {
					int index = mAdapter.index;
					String ringName = mAdapter.ringList.get(index);
					String account = SPUtils.getAccountString(getBaseContext(), "_userI");
					// Uses the same key suffix that initUI reads, so the saved index is restored
					// the next time the screen opens.
					account = MiscUtil.getNumber(account);
					SPUtils.put(getBaseContext(), "ring_index_" + account, index);
					SPUtils.put(getBaseContext(), "ring_name_" + account, ringName);
					// 将名字传出去
					data = new Intent();
					data.putExtra("ring_name_", ringName);
				}
				setResult(SAVE_RING, data);
				finish();
			}
		});
	}

	private void initUI() {
		RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		LinearLayoutManager llm = new LinearLayoutManager(this);
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		mRecyclerView.setLayoutManager(llm);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());
		mRecyclerView.setHasFixedSize(true); // 设置该参数可以让RecyclerView不去测RecyclerView的宽或高
		String acc = SPUtils.getAccountString(this, "_userI");
		// Defaults to index 0, the first ring, when nothing has been saved for this account.
		int index = (Integer) SPUtils.get(this, "ring_index_" + MiscUtil.getNumber(acc), 0);
		mAdapter = new SelectRingsAdapter(this, index);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView.scrollToPosition(index);
	}

}
