/*
 * Feeds a pinned-section bill list in which date header rows and bill rows share one list, told
 * apart by each bill's getDateOnly flag. setList must run first: it stores the bills and the
 * order-goods map keyed by trade number, and for bills in state 4 starts a background pay-info
 * check from data saved in preferences. getView then builds either a month header or a bill row
 * whose amount text depends on the bill state.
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

import utils.common.SPUtils;
import utils.nets.CheckPayInfoAsync;
import utils.objects.BillInfoBean;
import utils.objects.OrderGoodsBean;

public class PackBillAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
	private Context context;
	/**
	 * Last computed size; getCount keeps returning it while the bill list is null, which is 0
	 * until a list is set.
	 */
	private int listSize = 0;
	private ArrayList<BillInfoBean> curDevList;
	private HashMap<String, ArrayList<OrderGoodsBean>> hashMap;
	
	public PackBillAdapter(Context context) {
		this.context = context;
	}
	
	public void setList(ArrayList<BillInfoBean> mlist,
			HashMap<String, ArrayList<OrderGoodsBean>> hashMap ) {
		
		for (int i = 0; i < mlist.size(); i++) {
			int state = mlist.get(i).getState();
			String teadeNo = mlist.get(i).getNo();
			// Only state 4 bills are checked; the stored string must split on ")" into at least
			// five pieces, such as "a)b)c)d)e", or the indexing below throws.
			if (state == 4) {
				String payInfoStr = SPUtils.getPayInfo(context, teadeNo);
				if (payInfoStr.length()>2) {
					String[] payInfo = payInfoStr.split("\\)");
					new CheckPayInfoAsync(context, payInfo[0],
							payInfo[1],payInfo[2],payInfo[3],payInfo[4],teadeNo).execute();
				}
			}
		}
		
		
		this.curDevList = mlist;
		this.hashMap = hashMap;
	}
	
	@Override
	public int getCount() {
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
		// Two view types, so getDateOnly must return 0 or 1 for every bill.
		return 2;
	}
	
	@Override
	public BillInfoBean getItem(int position) {
		return curDevList.get(position);
	}
	
	@Override
	public int getItemViewType(int position) {
		return getItem(position).getDateOnly();
	}
	
	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Type 1 rows are the date headers that stay pinned at the top while scrolling.
		return viewType == 1;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rootview = null;
		
		if (curDevList.size()<1) {
			rootview = null;
		}else {
			int DateOnly = curDevList.get(position).getDateOnly();
			String month = curDevList.get(position).getMonth();
			String date  = curDevList.get(position).getDate();
			String no = curDevList.get(position).getNo();
			int state = curDevList.get(position).getState();
			String pid = curDevList.get(position).getPid();
			
			String nameOfkid = BearApplication.getInstance().
					getNameOfkid(context, pid);
			
			// The map must hold an entry for every bill number; the price comes from its first
			// goods item and stays empty when that list is empty.
			ArrayList<OrderGoodsBean> orderList = hashMap.get(no); 
			String price = "";
			if (orderList.size()>0) {
				price = orderList.get(0).getPrice();
			}
			
			// Header rows show only the month; all other fields read above are used by bill rows
			// only.
			if (DateOnly == 1) {
				rootview = LayoutInflater.from(context).inflate(R.layout.fragment_bill_date_item, parent, false);
				TextView tv_month = (TextView) rootview.findViewById(R.id.remotemonitor_tv_date);
				tv_month.setText(month);
			}else {
				rootview = LayoutInflater.from(context).inflate(R.layout.activity_bill_item, parent, false);
				TextView tv_bill_name = (TextView) rootview.findViewById(R.id.tv_bill_name);
				TextView tv_bill_date = (TextView) rootview.findViewById(R.id.tv_bill_date);
				TextView tv_bill_money = (TextView) rootview.findViewById(R.id.tv_bill_money);
				View layout_wait_pay = rootview.findViewById(R.id.layout_wait_pay);
				TextView tv_bill_money2 = (TextView) rootview.findViewById(R.id.tv_bill_money2);
				
				String packName = nameOfkid + "(" + pid+")";
				tv_bill_name.setText(packName);
				tv_bill_date.setText(date);
				
				// State 0 shows "+price" at 16 sp; states 1-4, 6 and 7 show fixed status texts at
				// 13 sp; state 5 hides the single amount and shows the waiting-for-payment layout
				// with the price; any other state leaves the layout as inflated.
				if (state == 0) {
					tv_bill_money.setVisibility(View.VISIBLE);
					layout_wait_pay.setVisibility(View.GONE);
					tv_bill_money.setText("+" + price);
					tv_bill_money.setTextSize(16);
				}else if (state == 1 || state == 2) {
					tv_bill_money.setVisibility(View.VISIBLE);
					layout_wait_pay.setVisibility(View.GONE);
					tv_bill_money.setText("订单金额有误");
					tv_bill_money.setTextSize(13);
				}else if (state == 3 || 
						  state == 4) {
					tv_bill_money.setVisibility(View.VISIBLE);
					layout_wait_pay.setVisibility(View.GONE);
					tv_bill_money.setText("审核订单中");
					tv_bill_money.setTextSize(13);
				}else if (state == 7) {
					tv_bill_money.setVisibility(View.VISIBLE);
					layout_wait_pay.setVisibility(View.GONE);
					tv_bill_money.setText("订单已过期");
					tv_bill_money.setTextSize(13);
				}else if (state == 5) {
					tv_bill_money.setVisibility(View.GONE);
					layout_wait_pay.setVisibility(View.VISIBLE);
					tv_bill_money2.setText("+" + price);
				}else if (state == 6) {
					tv_bill_money.setVisibility(View.VISIBLE);
					layout_wait_pay.setVisibility(View.GONE);
					tv_bill_money.setText("已退款");
					tv_bill_money.setTextSize(13);
				}
				
			}
		}
		
		return rootview;
	}
	
}
