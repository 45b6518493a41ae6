/*
 * Shows a list of title and value pairs, one map per row. An optional "tvcolor" entry picks one of
 * two value-text colours and is then removed from the map. The first key left in the map becomes
 * the title, and its value is shown beside it. Row views are reused through a view holder kept in
 * each view's tag.
 */
package linktop.bw.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.example.kidproject.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import utils.viewholders.PackQueryViewHolder;

public class PackQueryAdapter extends BaseAdapter {
    private ArrayList<HashMap<String, String>> list;
    private Context context;

    public PackQueryAdapter(Context context) {
        this.context = context;
    }

    public void setList(ArrayList<HashMap<String, String>> list) {
        this.list = list;
    }

    @Override
    public int getCount() {
        // Returns 0 until setList has given a list.
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PackQueryViewHolder viewHolder;
        // A new row view gets its holder built once and stored as the tag; a recycled view gets
        // its holder back from that tag.
        if (convertView == null) {
            viewHolder = new PackQueryViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.fragment_pack_query_item, null);
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.pack_item_title);
            viewHolder.tv_value = (TextView) convertView.findViewById(R.id.pack_item_value);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PackQueryViewHolder) convertView.getTag();
        }

        // The row's map is changed in place below, so the caller's list loses the colour entry on
        // the first bind.
        HashMap<String, String> hashMap = list.get(position);
        // Only the values "lownTown" and "lownZero" change the colour. Once the entry has been
        // removed, later binds of this row skip this step.
        if (hashMap.containsKey("tvcolor")) {
            String color = hashMap.get("tvcolor");
            if ("lownTown".equals(color)) {
                viewHolder.tv_value.setTextColor(context.getResources().getColor(R.color.lownTown));
            } else if ("lownZero".equals(color)) {
                viewHolder.tv_value.setTextColor(context.getResources().getColor(R.color.lownZero));
            }
            hashMap.remove("tvcolor");
        }

        // Only the first key from the iterator is shown. HashMap order is not defined, so each map
        // is expected to hold a single pair once "tvcolor" has been removed.
        Iterator<String> iterator = hashMap.keySet().iterator();
        String title = iterator.next();
        String value = hashMap.get(title);
        viewHolder.tv_title.setText(title);
        viewHolder.tv_value.setText(value);
        return convertView;
    }

}
