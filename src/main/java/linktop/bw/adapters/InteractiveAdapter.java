/*
 * Binds a chat-style timeline of messages and recordings between the admin account and other
 * members for one device into four row layouts, picked by sender and command. onBindViewHolder
 * chooses per-type visibility, then handles audio rows through doRecord, which downloads missing
 * files or plays them with shared playback state (currentPlayingPosition, isPlaying). Resend,
 * download and playback-end events are reported to the outside through the Handler given in
 * setHandler, which must be set before any of those can happen. Long-pressing a message opens a
 * dialog that removes it from the list and the database.
 */
package linktop.bw.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.kidproject.R;
import com.zendatro.oauth.MiscUtil;
import com.zxing.view.MessageWindow;

import java.io.File;
import java.util.ArrayList;

import linktop.bw.activity.BearApplication;
import linktop.bw.fragment.InteractiveFragment;
import linktop.bw.uis.BaseDialog;
import linktop.bw.uis.ToastUtil;

import utils.common.AudioUtils;
import utils.common.Config;
import utils.common.ConvertUtil;
import utils.common.EmotionUtils;
import utils.common.SPUtils;
import utils.common.UserHeadIconUtils;
import utils.db.TimeLineDBManager;
import utils.nets.DownLoadFnRTask;
import utils.objects.TimeLineBean;
import utils.viewholders.InteractiveViewHolder;

public class InteractiveAdapter extends RecyclerView.Adapter<InteractiveViewHolder> {

  /**
   * Positive types are rows sent by the admin account and negative ones by anyone else; magnitude
   * 1 is a plain chat row, 2 a command row.
   */
  public final static int         ADMIN_NOMAL          = 1, ADMIN_COMMAND = 2, // 管理员发的
          FOLLOW_NOMAL = -1, FOLLOW_COMMAND = -2;                                // 围栏人发的
  /**
   * Handler message codes: RESTART_LOOP is sent after playback stops, the resend codes carry the
   * row position in arg1.
   */
  public final static int         RESTART_LOOP         = -10,
          RESEND_MSG_RECORD            = -11,                    // 重发语音
          RESEND_MSG_TEXT              = -12;                                // 重发文本

  public final static String      VOICE_FILE_NAME      = "voice_file_name";

  /**
   * Row index whose recording is playing, or -1 when none; rows at this index show the running
   * play animation.
   */
  private int                     currentPlayingPosition = -1;
  private boolean                 isPlaying            = false;

  private Activity                mContext;
  private String                  mAdminAccount, mPid;
  private ArrayList<TimeLineBean> mList;
  private Handler                 mHandler;

  public InteractiveAdapter(Activity mContext) {
    super();
    this.mContext = mContext;

    // Sender id of the admin account, read once from preferences; a message whose getBy equals it
    // is drawn as an admin row.
    mAdminAccount = SPUtils.getAccountString(mContext, "_userI");
  }

  public void setDeviceId(String deviceId) {
    mPid = deviceId;
  }

  @Override
  public int getItemCount() {
    return mList != null ? mList.size() : 0;
  }

  private TimeLineBean getitem(int position) {
    // Gives null only for an empty or missing list; a position out of range still throws.
    return mList == null || mList.size() == 0 ? null : mList.get(position);
  }

  @Override
  public int getItemViewType(int position) {
    String by = getitem(position).getBy();
    String cmd = getitem(position).getCmd();

    // The sender picks the side and the command picks plain versus command: by equal to the admin
    // account with cmd "record" gives ADMIN_COMMAND (2), another sender with cmd "voice" gives
    // FOLLOW_NOMAL (-1).
    return mAdminAccount.equals(by) ? cmd.equals("hello_lt") || cmd.equals("voice")
            ? ADMIN_NOMAL : ADMIN_COMMAND : cmd.equals("hello_lt") || cmd.equals("voice")
                    ? FOLLOW_NOMAL : FOLLOW_COMMAND;
  }

  @Override
  public InteractiveViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
    int resource = -1;

    if (viewType == FOLLOW_NOMAL)
      resource = R.layout.item_interactive_follow;
    else if (viewType == ADMIN_NOMAL)
      resource = R.layout.item_interactive_admin;
    else if (viewType == FOLLOW_COMMAND)
      resource = R.layout.item_interactive_follow_commad;
    else if (viewType == ADMIN_COMMAND)
      resource = R.layout.item_interactive_admin_command;

    // The layout is chosen from viewType; every value getItemViewType returns has a layout here.
    View view = LayoutInflater.from(mContext).inflate(resource, viewGroup, false);

    return new InteractiveViewHolder(view, viewType, null, null);
  }

  @Override
  public void onBindViewHolder(final InteractiveViewHolder viewHolder, final int position) {
    // 得到要展示的记录
    final TimeLineBean bean = mList.get(position);
    long ts = bean.getTs();
    final String cmd = bean.getCmd();
    final String by = bean.getBy();

    showDate(viewHolder.tvDate, ts, position);// 日期
    viewHolder.tvMsg.setText(EmotionUtils.getInstance().convertToEmoj(mContext, bean.getText()));

    int itemType = getItemViewType(position);
    showRelationship(viewHolder.tvNickName, by);

    // For admin chat rows, the resend button appears only when sending failed and no upload is in
    // progress, and the read state text is shown.
    if (itemType == ADMIN_NOMAL) {
      showOrHideView(viewHolder.ivRecord, cmd.equals("voice"));

      boolean needProgress = bean.isNeedProgress();
      showOrHideView(viewHolder.progress, needProgress);

      boolean isSendFailfer = bean.isSendFailer();
      showOrHideView(viewHolder.ibResend, !needProgress && isSendFailfer);

      // 处理消息重发
      if (!needProgress && isSendFailfer) onResendClick(viewHolder.ibResend, bean, position);
      else viewHolder.ibResend.setOnClickListener(null);

      // 消息状态
      boolean isUserMessage = cmd.equals("hello_lt") || cmd.equals("voice");
      showMessageState(isUserMessage, viewHolder.tvMessageState, bean.getIsRead());
    } else if (itemType == ADMIN_COMMAND) {
      showOrHideView(viewHolder.ivRecord, cmd.equals("record"));

      boolean needProgress = bean.isNeedProgress();
      showOrHideView(viewHolder.progress, needProgress);

    } else if (itemType == FOLLOW_NOMAL) {
      showOrHideView(viewHolder.ivRecord, cmd.equals("voice"));

      // For rows from other members the send-failure flag serves as the read flag: doRecord sets
      // it to true when such a recording is played, which hides the red dot.
      showRedDot(bean.isSendFailer(), viewHolder.tvLen);// 未读标记
    } else if (itemType == FOLLOW_COMMAND) {
      boolean isRecord = cmd.equals("record") ||                      // 自动录音或者响应sos录音
              cmd.equals("hello_record") ||
              cmd.equals("sos_record");
      if (isRecord) {
        showOrHideView(viewHolder.ivRecord, true);

        showRedDot(bean.isSendFailer(), viewHolder.tvLen);// 未读标记
      } else {
        showOrHideView(viewHolder.ivRecord, false);
      }

      showOrHideView(viewHolder.tvSos, cmd.equals("sos_record"));
      boolean needProgress = bean.isNeedProgress();
      showOrHideView(viewHolder.progress, needProgress);
    }

    showHeadIcon(viewHolder.ivHead, by);
    boolean isRecord = cmd.equals("voice") ||                      // 主动发起录音或者响应sos录音
            cmd.equals("record") ||
            cmd.equals("hello_record") ||
            cmd.equals("sos_record");
    // The message width is set on the existing layout params so that recycled rows are reset to
    // wrap-content in the non-voice branches below.
    ViewGroup.LayoutParams lp = viewHolder.tvMsg.getLayoutParams();
    if (isRecord) {
      String fileName = bean.getFn();
      String audioPath = Config.recordPath + fileName;
      File file = new File(audioPath);
      boolean fileExist = file.exists();

      // The reload hint appears only when the audio file is absent from the record folder and no
      // download is running.
      if (!bean.isNeedProgress()) {
        if (!fileExist) showOrHideView(viewHolder.tvReload, true);
        else showOrHideView(viewHolder.tvReload, false);
      } else {
        showOrHideView(viewHolder.tvReload, false);
      }

      String len = bean.getLen();
      // A missing length ("0", "" or null) is measured from the file when it exists, then stored
      // in the bean and the database so later binds skip the measurement.
      if ("0".equals(len) || "".equals(len) || len == null) {
        if (fileExist) {// 统一计算录音时间长度
          len = InteractiveFragment.getRecordLen(mContext, audioPath);
          bean.setLen(len);
          TimeLineDBManager.getInstance(mContext).updateUploadRcordMessage(mPid, bean);
        } else len = "";
      }

      String lenTime = "";
      if (!"".equals(len)) lenTime = len + "s";

      // The length label is hidden on admin chat rows and cleared on all others.
      showOrHideView(viewHolder.tvLen, itemType != ADMIN_NOMAL);
      viewHolder.tvLen.setText("");

      if (cmd.equals("voice")) {// 主动语音
        viewHolder.tvMsg.setText(lenTime);

        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        if (!"".equals(len)) {// 语音长度不为空
          // The voice bubble grows with the length, at least 4 units of 6 dp: a "10" length at
          // density 2 gives 10*6*2 = 120 px, while "2" is raised to 4 and gives 48 px.
          int lenInt = Integer.valueOf(len);
          if (lenInt < 4) lenInt = 4;
          lp.width = (int) (lenInt * 6 * dm.density);
          viewHolder.tvMsg.setGravity(Gravity.CENTER);
        } else {
          lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
          viewHolder.tvMsg.setGravity(Gravity.CENTER_VERTICAL);
        }
        viewHolder.tvMsg.setText(lenTime);
      } else {// 响应命令
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        viewHolder.tvMsg.setGravity(Gravity.CENTER_VERTICAL);
        viewHolder.tvMsg.setText(bean.getText() + " " + lenTime);
      }
      // Command rows show the play icon only when the audio file is present locally, overriding
      // the visibility set above.
      if (itemType == ADMIN_COMMAND || itemType == FOLLOW_COMMAND) showOrHideView(viewHolder.ivRecord, fileExist);
      
      doRecord(bean, viewHolder.llMsg, viewHolder.ivRecord, position, audioPath, fileExist);
    } else {// 命令，非录音
      showOrHideView(viewHolder.tvReload, false);
      viewHolder.tvReload.setOnClickListener(null);

      showOrHideView(viewHolder.tvLen, false);

      viewHolder.llMsg.setOnClickListener(null);

      lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
      viewHolder.tvMsg.setGravity(Gravity.CENTER_VERTICAL);
    }

    // Every row, recording or not, gets the long-press delete action.
    deleItme(viewHolder.llMsg, position, false);
  }

  private void onResendClick(ImageButton ibResend, final TimeLineBean lineBean, final int position) {
    final String cmd = lineBean.getCmd();
    ibResend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The row is switched to its in-progress state and redrawn before the handler is asked to
        // resend, so the resend button disappears at once.
        lineBean.setSendFailer(false);
        lineBean.setNeedProgress(true);

        notifyItemChanged(position);

        Message msg = new Message();
        msg.arg1 = position;
        // Only "voice" commands are resent as recordings; every other command is resent as text,
        // with the row index in arg1.
        if ("voice".equals(cmd)) msg.what = RESEND_MSG_RECORD;
        else msg.what = RESEND_MSG_TEXT;

        mHandler.sendMessage(msg);
      }
    });
  }

  // 消息类型（已读，未读，未回复）
  private void showMessageState(boolean isUserMessage, TextView tvMessageState, String isRead) {
    if (isUserMessage) {
      // The read state text is shown only for hello_lt and voice messages that carry a non-empty
      // value.
      if (!"".equals(isRead) && isRead != null) {
        tvMessageState.setVisibility(View.VISIBLE);
        tvMessageState.setText(isRead);
      } else {
        tvMessageState.setVisibility(View.GONE);
      }
    } else {
      tvMessageState.setVisibility(View.GONE);
    }
  }

  // 显示日期
  private void showDate(TextView tv, long ts, int position) {
    boolean showDate = false;
    if (position == 0) showDate = true;
    else if (position > 0) {
      long lastTs = mList.get(position - 1).getTs();
      // A date header is shown on the first row and on any row whose ts is at least 300 above the
      // previous row's ts: 1000 after 650 shows it, 1000 after 800 does not.
      showDate = ts - lastTs >= 5 * 60 ? true : false;
    }
    showOrHideView(tv, showDate);
    if (showDate) {
      String date = ConvertUtil.convertToTimelineDate(ts);
      tv.setText(date);
    }
  }

  // 显示头像
  private void showHeadIcon(ImageView ivHead, String byWho) {
    int defaultIconRes = R.drawable.icon_head_baby_default;

    String path;
    boolean isDevice = false;
    // Members' pictures are looked up by the number derived from their id; an empty or null sender
    // means the device itself, looked up by device id.
    if (!"".equals(byWho) && byWho != null) {// 其他亲情号
      path = Config.imagePath + MiscUtil.getNumber(byWho);
    } else {// 手表主动发起，用手表的头像代替
      path = Config.imagePath + mPid;
      isDevice = true;
    }

    File file = new File(path);
    if (file.exists()) {
      Bitmap decodeFile = BitmapFactory.decodeFile(path);

      // A file that exists but cannot be decoded falls back to the same default icon as a missing
      // file.
      if (decodeFile == null) {
        int iconRes = isDevice ? defaultIconRes : UserHeadIconUtils.newInstance(mContext).getIcon(byWho);
        decodeFile = BitmapFactory.decodeResource(mContext.getResources(), iconRes);
      }

      ivHead.setImageBitmap(decodeFile);
    } else {
      int iconRes = isDevice ? defaultIconRes : UserHeadIconUtils.newInstance(mContext).getIcon(byWho);
      Bitmap defualtIcon = BitmapFactory.decodeResource(mContext.getResources(), iconRes);

      ivHead.setImageBitmap(defualtIcon);
    }
  }

  // 删除
  private void deleItme(LinearLayout msgLayout, int position, boolean itemMenu) {
    final int intemPos = position;
    msgLayout.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        // The position is captured at bind time, so the dialog acts on the index the row had when
        // it was last bound.
        showMessageDialog(intemPos);
        return true;
      }
    });
  }

  private void showMessageDialog(int position) {
    final int deletePos = position;
    final BaseDialog dialog = new BaseDialog(mContext);
    dialog.setTitle(R.string.comment);
    dialog.setMessage(R.string.comment_detail);
    dialog.setNegativeButton(null);
    dialog.setPositiveButton(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Playback is stopped before removal; releaseRecord(true, true) also sends RESTART_LOOP to
        // the handler.
        if (isPlaying) releaseRecord(true, true);
        final TimeLineBean lineBean = mList.get(deletePos);
        // The item is removed from the shared list, the whole list is redrawn, then the same
        // record is deleted from the device's database table.
        mList.remove(lineBean);
        notifyDataSetChanged();
        // 删除数据库中的相应内容
        TimeLineDBManager.getInstance(mContext).delete(mPid, lineBean);

        dialog.dismiss();
      }
    });
  }

  private void doRecord(final TimeLineBean bean, LinearLayout layoutMsg,
          ImageView imageRecord, final int position, final String path, final boolean isFileExist) {
    final String by = bean.getBy();
    final boolean needProgress = bean.isNeedProgress();
    final AnimationDrawable adRecord = (AnimationDrawable) mContext.getResources().getDrawable(R.drawable.anim_play);
    // Only the row at currentPlayingPosition gets the running animation; a fresh drawable is
    // loaded per bind so rows do not share animation state.
    if (position == currentPlayingPosition) {
      imageRecord.setImageDrawable(adRecord);
      adRecord.start();
    } else {
      imageRecord.setImageResource(R.drawable.anim_play_2);
    }
    layoutMsg.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // 点击时终止录音动画显示
        MessageWindow.stopRecordAnim();
        // Without a local file, a tap either reports that fetching is under way or clears the
        // progress flag, redraws the row and starts a download that reports back through mHandler.
        if (!isFileExist) {// 文件不存在，需下载
          if (needProgress) {
            ToastUtil.show(mContext, "语音获取中...");
          } else {
            TimeLineBean bean = mList.get(position);
            notifyItemChangeState(position);
            DownLoadFnRTask task = new DownLoadFnRTask(mContext, mPid, bean);
            task.setHandler(mHandler);
            task.execute();
          }
        } else {// 录音动画
          // Playing a recording sent by someone other than the admin marks it with the
          // send-failure flag, which these rows treat as read, and stores that in the database.
          if (!mAdminAccount.equals(by)) {// 非管理员发的
            TimeLineBean bean = mList.get(position);
            bean.setSendFailer(true);
            TimeLineDBManager.getInstance(mContext).updateUploadRcordMessage(mPid, bean);
          }

          // Tapping the row that is playing stops it; tapping any other row starts it and redraws
          // both the old and the new playing rows.
          if (position == currentPlayingPosition && isPlaying) {// 点击暂停
            releaseRecord(true, true);
          } else {
            isPlaying = true;
            // 播放录音
            AudioUtils.newIntance().playAudio(mContext, path);

            notifyItemChanged(currentPlayingPosition);

            currentPlayingPosition = position;

            notifyItemChanged(currentPlayingPosition);

            // 播放完成回调
            AudioUtils.mediaplayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
              @Override
              public void onCompletion(MediaPlayer mp) {
                // On natural completion the player is not released here, but state is reset and
                // RESTART_LOOP is sent.
                releaseRecord(false, true);
              }
            });
          }
        }
      }
    });
  }

  public void setList(ArrayList<TimeLineBean> list) {
    mList = list;
    // The device id is replaced with the application's current one, overriding any value given to
    // setDeviceId.
    mPid = BearApplication.deviceId;

    notifyDataSetChanged();
  }

  public void setcurrentPosition(int position) {
    // Shifts the playing index by an offset while one is set: 3 with offset 5 becomes 8; -1 stays
    // -1.
    if (currentPlayingPosition != -1) currentPlayingPosition += position;
  }

  public void setcurrentPlayingPos(int position) {
    // Replaces the playing index only while something is playing; with -1 it has no effect.
    if (currentPlayingPosition != -1) currentPlayingPosition = position;
  }

  public int getcurrentPlayingPos() {
    return currentPlayingPosition;
  }

  public void setHandler(Handler handler) {
    mHandler = handler;
  }

  public void notifyItemChangeState(int position) {
    // Out-of-range positions and a missing list are ignored instead of throwing.
    if (mList == null || position >= mList.size()) return;

    mList.get(position).setNeedProgress(false);
    notifyItemChanged(position);
  }

  public boolean isPlaying() {
    return isPlaying;
  }

  /**
   * needStopAudio releases the shared player; loop sends RESTART_LOOP even when nothing was
   * playing, so mHandler must be set.
   */
  public void releaseRecord(boolean needStopAudio, boolean loop) {
    if (isPlaying) {
      if (needStopAudio) AudioUtils.mediaplayer().release();

      isPlaying = false;
      currentPlayingPosition = -1;
      notifyDataSetChanged();
    }
    // This message is sent whether or not anything was playing.
    if (loop) mHandler.sendEmptyMessage(RESTART_LOOP);
  }

  /**
   * 根据参数对view的显示与消失状态进行设置
   * 当show为true是 显示 否则消失
   *
   * */
  private void showOrHideView(View v, boolean show) {
    if (show) v.setVisibility(View.VISIBLE);
    else v.setVisibility(View.GONE);
  }

  /**
   * 根据参数对tv的红点显示与消失状态进行设置
   * 当isRead为true时 不显示 否则显示
   *
   * */
  private void showRedDot(boolean isRead, TextView tv) {
    if (isRead) {
      tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    } else {
      tv.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.shape_oval, 0, 0);
    }
  }

  /**
   * 根据By显示不用的信息
   * by 为“” 或null是代表此消息为手表发出的 显示手表昵称
   * by 为其他时代表为亲情号发出的 显示详细关系
   *
   * */
  private void showRelationship(TextView tv, String by) {
    // A null text view is skipped; the label is the child's name for device messages and the
    // member's relation otherwise.
    if (tv != null) {
      if ("".equals(by) || by == null) {
        String nameOfKid = BearApplication.getInstance().getNameOfkid(mPid);
        tv.setText(nameOfKid);
      } else {
        String relation = BearApplication.getInstance().getRelation(mPid, by);
        tv.setText(relation);
      }
    }
  }

}
