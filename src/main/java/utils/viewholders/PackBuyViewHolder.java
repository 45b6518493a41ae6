/*
 * Caches the image and name views of one pack row, looked up once at construction so adapter code
 * can fill them directly.
 */
package utils.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.kidproject.R;

public class PackBuyViewHolder extends BaseViewHolder
{
    public ImageView packImage;
    public TextView packName;

    public PackBuyViewHolder(View itemView, RecyclerItemClickListener onClickListener, RecyclerItemLongClickListener onLongClickListener)
    {
        // Listeners go to the base holder before the child views are looked up.
        super(itemView, onClickListener,onLongClickListener);
        packImage = itemView.findViewById(R.id.package_ok);
        packName = itemView.findViewById(R.id.tv_name);
    }
}
