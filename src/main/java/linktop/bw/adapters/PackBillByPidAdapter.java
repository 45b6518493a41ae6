/*
 * Shows a bill list with pinned month headers. setList keeps only bills whose state is 0 and
 * stores a map from bill number to that bill's ordered goods. Each row's view type is the bill's
 * dateOnly value, and type 1 is the pinned kind, so those rows become month headers while the rest
 * become bill rows showing relation, phone, date and price. setList must run before the list is
 * drawn, because getItem and getView read curDevList and hashMap directly.
 */
package linktop.bw.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.kidproject.R;

import java.util.ArrayList;
import java.util.HashMap;

import linktop.bw.activity.BearApplication;
import linktop.bw.uis.PinnedSectionListView;

import utils.objects.BillInfoBean;
import utils.objects.OrderGoodsBean;

public class PackBillByPidAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
    private Context context;
    private ArrayList<BillInfoBean> curDevList;
    private HashMap<String, ArrayList<OrderGoodsBean>> hashMap;
    private int listSize;

    public PackBillByPidAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies only entries with state 0 into a new list and keeps their order, so states [0, 1, 0]
     * keep the first and third bills. The goods map is stored as given and is looked up by bill
     * number in getView.
     */
    public void setList(ArrayList<BillInfoBean> mlist, HashMap<String, ArrayList<OrderGoodsBean>> hashMap) {
        ArrayList<BillInfoBean> list = new ArrayList<BillInfoBean>();
        for (int i = 0; i < mlist.size(); i++) {
            int state = mlist.get(i).getState();
            if (state == 0) {
                list.add(mlist.get(i));
            }
        }
        this.curDevList = list;
        this.hashMap = hashMap;
    }

    @Override
    public int getCount() {
        // listSize starts at 0, so the count is 0 before setList is called. If the list is null
        // afterwards, the last computed size is returned.
        if (curDevList != null) {
            listSize = curDevList.size();
        }
        return listSize;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public BillInfoBean getItem(int position) {
        return curDevList.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The dateOnly value is used directly as the view type, so it has to be 0 or 1 to fit the
        // two types declared in getViewTypeCount.
        return getItem(position).getDateOnly();
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        return viewType == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootview = null;
        // With an empty list there is no row to build, and null is returned.
        if (curDevList.size() < 1) {
            return null;
        }
        int DateOnly = curDevList.get(position).getDateOnly();
        String month = curDevList.get(position).getMonth();
        String date = curDevList.get(position).getDate();
        String no = curDevList.get(position).getNo();
        String pid = curDevList.get(position).getPid();
        String account = curDevList.get(position).getAccount();

        // The label for a bill row comes from the application's relation lookup for this bill's
        // pid and account.
        String relation = BearApplication.getInstance().getRelation(pid, account);
        ArrayList<OrderGoodsBean> orderList = hashMap.get(no);
        // The price comes from the first goods entry of this bill number. With an empty goods list
        // it stays "", so the money text reads just "+".
        String price = ""; // 套餐价格
        if (orderList.size() > 0) {
            price = orderList.get(0).getPrice();
        }
        // A dateOnly value of 1 inflates the header layout with only the month. Any other value
        // inflates the bill layout.
        if (DateOnly == 1) {
            rootview = LayoutInflater.from(context).inflate(R.layout.fragment_bill_date_item, parent, false);
            TextView tv_month = (TextView) rootview.findViewById(R.id.remotemonitor_tv_date);
            tv_month.setText(month);
        } else {
            rootview = LayoutInflater.from(context).inflate(R.layout.activity_bill_item, parent, false);
            TextView tv_bill_name = (TextView) rootview.findViewById(R.id.tv_bill_name);
            TextView tv_bill_date = (TextView) rootview.findViewById(R.id.tv_bill_date);
            TextView tv_bill_money = (TextView) rootview.findViewById(R.id.tv_bill_money);
            // The shown phone is the part of the account before the first "@", so an account of
            // "abc@host" with relation "Mom" becomes the name "Mom(abc)".
            String phone = account.split("@")[0];
            String packName = relation + "(" + phone + ")";
            tv_bill_name.setText(packName);
            tv_bill_date.setText(date);
            tv_bill_money.setText("+" + price);
            tv_bill_money.setTextSize(18);
        }
        return rootview;

    }
}
