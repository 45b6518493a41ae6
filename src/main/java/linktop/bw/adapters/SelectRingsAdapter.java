/*
 * Lists notification ringtones to choose from. Position 0 is a "follow system" entry, and each
 * later position is a title read from the system notification ringtone cursor. Tapping a row makes
 * it the only selection, redraws the list with a check icon on it, stops any preview still playing
 * and plays the tapped sound. The public index field holds the chosen position: the constructor
 * sets it, and binding the selected row updates it.
 */
package linktop.bw.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.kidproject.R;

import java.util.ArrayList;

import utils.viewholders.BaseViewHolder;
import utils.viewholders.SelectRingsViewHolder;

public class SelectRingsAdapter extends RecyclerView.Adapter<SelectRingsViewHolder> {

    /**
     * This is still true when the constructor checks it, so the starting position is always put
     * into selectedList.
     */
    private boolean firstItemState = true;
    /**
     * Changes only when onBindViewHolder binds the row that is in selectedList.
     */
    public int index; // 选中的铃声

    private Context mContext;
    @SuppressLint("UseSparseArrays")
    private ArrayList<Integer> selectedList = new ArrayList<Integer>();
    public ArrayList<String> ringList;

    public SelectRingsAdapter(Context context, int position) {
        this.mContext = context;
        this.index = position;

        if (firstItemState) {
            firstItemState = false;
            selectedList.add(index);
        }

        // The list is filled during construction, so the item count is known before the first
        // layout.
        getRing();
    }

    @Override
    public int getItemCount() {
        return ringList == null ? 0 : ringList.size();
    }

    @Override
    public void onBindViewHolder(SelectRingsViewHolder holder, int position) {
        // After a click selectedList holds one position. The matching row gets the check icon and
        // records itself as index. Every other row has its icon cleared, because recycled holders
        // may still show an old check.
        if (selectedList.contains(position)) {
            index = position;
            holder.ivSelector.setImageResource(R.drawable.icon_chose);
        } else {
            holder.ivSelector.setImageDrawable(null);
        }
        holder.tvRingName.setText(ringList.get(position));
    }

    @Override
    public SelectRingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(mContext).inflate(R.layout.item_select_rings, parent, false);
        // Every holder gets the same click listener, so a click from any row lands in the shared
        // selection and preview logic below.
        return new SelectRingsViewHolder(inflate, mItemCLickListener, null);
    }

    /**
     * Entry 0 is the follow-system label, so list position p matches cursor row p - 1. For
     * example, position 3 is cursor row 2. An empty cursor leaves only the label.
     */
    private void getRing() { // 获取到所有铃声名字的集合
        ringList = new ArrayList<String>();
        ringList.add(mContext.getString(R.string.follow_system));
        rm = new RingtoneManager(mContext);
        rm.setType(RingtoneManager.TYPE_NOTIFICATION); // 铃声管理器,设置查找铃声的类型，这里是通知铃声
        Cursor cursor = rm.getCursor();
        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                ringList.add(name);
            } while (cursor.moveToNext());
        }
    }

    private RingtoneManager rm;//系统铃声管理器
    private BaseViewHolder.RecyclerItemClickListener mItemCLickListener = new BaseViewHolder.RecyclerItemClickListener() {

        // Holds the last preview so the next click can stop it before playing another sound.
        private Ringtone mRingtone;

        @Override
        public void onItemClick(View v, int position) {
            // The old selection is dropped before the redraw, so only the tapped row is marked.
            selectedList.clear();
            selectedList.add(position);
            notifyDataSetChanged();
            if (mRingtone != null) {
                if (mRingtone.isPlaying()) {
                    mRingtone.stop();// 如果该对象正在播放音频，则关闭它
                }
            }
            // The follow-system entry plays the device's current default notification sound.
            if (position == 0) {
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_NOTIFICATION); //获得当前系统的默认通知铃声的Uri
                mRingtone = RingtoneManager.getRingtone(mContext, uri); // 得到默认通知铃声的Ringtone对象
                mRingtone.play(); // 试听铃声
            } else {
                try {
                    // A new manager with the same type is queried so that row position - 1 follows
                    // the same order getRing used. The cursor is opened before getRingtone reads
                    // from it. Any failure is printed and no sound plays.
                    RingtoneManager ringtoneManager = new RingtoneManager(mContext);
                    ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                    ringtoneManager.getCursor(); // 取得系统的游标
                    mRingtone = ringtoneManager.getRingtone(position - 1); // 取得选中的铃声
                    mRingtone.play(); // 试听铃声
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
