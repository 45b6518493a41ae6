/*
 * Shows the package screen with a buy tab and a query tab. Both fragments are added to one
 * container once in onCreate; after that, showTab only hides one and shows the other, so each
 * keeps its state when the tab changes. The tab is chosen by the intent's "type" extra (at
 * creation and in onNewIntent) or by the two tab buttons. A long press on the buy list opens
 * PackPayActivity with the pressed GoodsBean.
 */
package linktop.bw.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.example.kidproject.R;
import com.umeng.analytics.MobclickAgent;

import linktop.bw.fragment.PackBuyFragment;
import linktop.bw.fragment.PackQueryFragment;
import utils.objects.GoodsBean;

/**
 * 套餐：充值（PackBuyFragment）和查询（PackQueryFragment）两个标签；extra type "Query" 打开查询标签。
 * 右上角进入账户账单 PackBillActivity；长按一个套餐进入 PackPayActivity（图片、说明、价格和付款）。
 */
public class PackActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemLongClickListener {
	private Fragment buyFragment = new PackBuyFragment();
	private Fragment queryFragment = new PackQueryFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentLayout(R.layout.activity_pack);
		setToolbar(-1, -11, "default", getDefualtClickListener(this));
		setToolbar(0, 0, "套餐", null);
		setToolbar(1, 0, "账单", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(PackActivity.this, PackBillActivity.class));
			}
		});
		// Both fragments are added in one transaction so showTab can switch with hide/show alone;
		// adding them again would stack a second copy in the container.
		getSupportFragmentManager().beginTransaction().add(R.id.pack_container, buyFragment)
				.add(R.id.pack_container, queryFragment).commit();
		findViewById(R.id.btn_pack_buy).setOnClickListener(this);
		findViewById(R.id.btn_pack_query).setOnClickListener(this);
		// Any other value, including a missing extra, opens the buy tab.
		showTab("Query".equals(getIntent().getStringExtra("type")));
	}

	// A goto_PackAty notification reaches a PackActivity already on top here (FLAG_ACTIVITY_SINGLE_TOP).
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent() in step with the newest request, not the one that created
		// the activity.
		setIntent(intent);
		showTab("Query".equals(intent.getStringExtra("type")));
	}

	@Override
	public void onClick(View v) {
		// Only the two tab buttons use this listener, so any id other than the query button means
		// the buy tab.
		showTab(v.getId() == R.id.btn_pack_query);
	}

	private void showTab(boolean query) {
		getSupportFragmentManager().beginTransaction().hide(query ? buyFragment : queryFragment)
				.show(query ? queryFragment : buyFragment).commit();
		// The button of the shown tab is disabled and the other enabled. For example, query=true
		// disables btn_pack_query and enables btn_pack_buy.
		findViewById(R.id.btn_pack_buy).setEnabled(query);
		findViewById(R.id.btn_pack_query).setEnabled(!query);
	}

	// 充值标签的列表在 onStart 里才建好
	@Override
	protected void onStart() {
		super.onStart();
		((ListView) findViewById(R.id.pack_buy_listview)).setOnItemLongClickListener(this);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The item is cast to GoodsBean, so the buy list's adapter must hold GoodsBean items.
		startActivity(new Intent(this, PackPayActivity.class).putExtra("GoodsInfo", (GoodsBean) parent.getItemAtPosition(position)));
		// Returning true consumes the long press, so no ordinary item click follows it.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The analytics resume and pause calls must stay paired across onResume and onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
