/*
 * Caches the ring-name label and selector image of one list row so adapter code can set them
 * without repeated lookups.
 */
package utils.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.kidproject.R;

public class SelectRingsViewHolder extends BaseViewHolder {

    public TextView tvRingName;
    public ImageView ivSelector;

    public SelectRingsViewHolder(View itemView, RecyclerItemClickListener onClickListener, RecyclerItemLongClickListener onLongClickListener) {
        super(itemView, onClickListener, onLongClickListener);
        // Each lookup searches only this row's view tree, and an id missing from the row layout
        // leaves the field null.
        tvRingName = itemView.findViewById(R.id.tv_ring_name);
        ivSelector = itemView.findViewById(R.id.iv_selector);

    }
}
