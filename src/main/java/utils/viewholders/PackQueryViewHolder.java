package utils.viewholders;

import android.widget.TextView;

/** Tag of a row of the package status list. */
public class PackQueryViewHolder {
	public TextView tv_title;
	public TextView tv_value;
}
