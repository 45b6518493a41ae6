/*
 * A list adapter that shows goods by name and marks one chosen row with a check image; the caller
 * supplies the list with setList and the chosen index with setSeltorPos, and neither setter
 * refreshes the list itself.
 */
package linktop.bw.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.kidproject.R;

import java.util.ArrayList;

import utils.objects.GoodsBean;

public class GoodsAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<GoodsBean> goodsList;
	/**
	 * Index of the marked row; -1 matches no row, so nothing is marked until a position is set.
	 */
	private int seltorPos = -1;
	public GoodsAdapter(Context context) {
		this.context = context;
	}
	public void setList(ArrayList<GoodsBean> goodsList) {
		this.goodsList = goodsList;
	}
	public void setSeltorPos(int seltorPos) {
		this.seltorPos = seltorPos;
	}
	
	@Override
	public int getCount() {
		return goodsList != null ? goodsList.size() : 0;
	}
	
	@Override
	public Object getItem(int position) {
		return goodsList.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		
        // A new row is inflated on every call and the passed-in view is ignored, which is why the
        // view-holder lint check is suppressed.
        v = LayoutInflater.from(context).inflate(R.layout.fragment_pack_buy_item, null);
        
       ImageView package_ok = (ImageView) v.findViewById(R.id.package_ok);
       TextView tv_name = (TextView) v.findViewById(R.id.tv_name);
       
       String name = goodsList.get(position).getName();
       tv_name.setText(name);
       // Only the row whose index equals seltorPos shows the check image; every other row hides
       // it.
       if (seltorPos == position) {
    	   package_ok.setVisibility(View.VISIBLE);
	   }else {
		   package_ok.setVisibility(View.GONE);
	   }
        
        return v;
	}

}
