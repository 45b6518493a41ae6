/*
 * Shows the package status of the current device as a list, under a header with the kid's name,
 * device id and a "as of" timestamp, and lets the user refresh it by pulling down. onCreateView
 * looks up the views, builds the list, fills the header and starts a background status query. The
 * map callback replaces the list contents and runs initData again to redraw and update the time.
 * The isSucc callback closes any progress dialog and stops the pull-refresh spinner.
 * Pull-to-refresh is turned on only while the first row is in view. A header link opens the bill
 * screen.
 */
package linktop.bw.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kidproject.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import linktop.bw.activity.BearApplication;
import linktop.bw.activity.PackBillByPidActivity;
import linktop.bw.adapters.PackQueryAdapter;
import linktop.bw.uis.ScrollSwipeRefreshLayout;

import utils.nets.GetQueryDevStatusAsync;
import utils.objects.QueryStatusBean;

public class PackQueryFragment extends Fragment implements GetQueryDevStatusAsync.onGetQueryDevStatus,
        View.OnClickListener {
    private String nameOfKid, pid;
    private TextView tv_query_time;
    private String curTime;
    private ScrollSwipeRefreshLayout refreshLayout;
    private ProgressDialog progressDialog;
    private PackQueryAdapter adapter;
    private TextView tv_query_kidname, tv_query_pid;
    /**
     * Shared by reference with the adapter, so callbacks change it in place and then ask the
     * adapter to redraw.
     */
    private ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_pack_query, container, false);

        // Order matters: initUI sets pid and the header views, initLayout creates the adapter, and
        // initData uses both. refreshData needs pid.
        initUI(layout);
        initLayout(layout);
        initData();

        refreshData();
        return layout;
    }

    private void initLayout(View layout) {
        refreshLayout = (ScrollSwipeRefreshLayout) layout.findViewById(R.id.swipeRefreshlayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        // 列表滚动到顶部时才允许下拉刷新
        ListView mListView = (ListView) layout.findViewById(R.id.listView);

        adapter = new PackQueryAdapter(getActivity());
        adapter.setList(list);
        mListView.setAdapter(adapter);
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstVisibleItem is 0 while the top row is visible. Refresh stays disabled
                // otherwise, so a downward drag inside a scrolled list scrolls it instead of
                // refreshing.
                if (firstVisibleItem == 0) {
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        });
    }

    public void refreshData() {
        // Each call starts a new query task. The result comes back through getQueryDevStatusMap
        // and isSucc.
        GetQueryDevStatusAsync queryDevStatusAsync = new GetQueryDevStatusAsync(getActivity(), pid, this);
        queryDevStatusAsync.setOnGetQueryDevStatus(this);
        queryDevStatusAsync.execute();
    }

    @SuppressLint("SimpleDateFormat")
	public void initData() {

        // Formats year, month and day with Chinese unit characters, then the time on a 24-hour
        // clock.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
        Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
        // Stamped each time initData runs, so the header shows when the data last arrived, not
        // when it was requested.
        curTime = formatter.format(curDate);

        tv_query_time.setText("截止" + curTime);
        tv_query_kidname.setText("【" + nameOfKid + "】");
        tv_query_pid.setText(pid);

        adapter.setList(list);
        adapter.notifyDataSetChanged();

    }

    public void showDialog() {
        // Any earlier dialog is cancelled first, so only one is open at a time. It cannot be
        // cancelled by the user, so only hideDialog closes it.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.waiting));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void hideDialog() {
        // Does nothing if no dialog has been created.
        if (progressDialog != null)
            progressDialog.cancel();
    }

    private void initUI(View layout) {
        tv_query_time = (TextView) layout.findViewById(R.id.tv_query_time);
        tv_query_pid = (TextView) layout.findViewById(R.id.tv_query_pid);
        tv_query_kidname = (TextView) layout.findViewById(R.id.tv_query_kidname);

        layout.findViewById(R.id.tv_query_bill).setOnClickListener(this);
        pid = BearApplication.deviceId;

        BearApplication application = BearApplication.getInstance();
        // An empty or null name falls back to the default label shown in the header.
        nameOfKid = application.getNameOfkid(getActivity(), pid);
        if (nameOfKid == null || "".equals(nameOfKid)) {
            nameOfKid = "宝贝";
        }
    }

    @Override
	public void isSucc(boolean isSuc) {
        hideDialog();

        // Stops the pull-refresh spinner once the query finishes, whether or not it succeeded.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.tv_query_bill) {
            Intent intent = new Intent(getActivity(), PackBillByPidActivity.class);
            startActivity(intent);
        }

    }

    @Override
    public void getQueryDevStatus(ArrayList<QueryStatusBean> mList) {
        if (mList != null && mList.size() < 1) {
            return;
        }

    }

    @Override
    public void getQueryDevStatusMap(ArrayList<HashMap<String, String>> map) {
        // Each result fully replaces the earlier rows, with no merging.
        list.clear();
        list.addAll(map);
        hideDialog();
        // Rerunning initData updates the timestamp and redraws the list with the new rows.
        initData();

    }

}
