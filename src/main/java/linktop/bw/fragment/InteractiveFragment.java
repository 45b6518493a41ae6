/*
 * Shows the chat history with the currently selected watch and lets the user send text and
 * emoticon messages or hold-to-record voice messages. Records are loaded from the local timeline
 * table for BearApplication.deviceId into mList, which the adapter renders directly. A new message
 * is appended to mList and inserted into the database first, then sent. Text goes through
 * SendMsgTask, whose results come back to mHandler with the list position in arg1. Voice goes
 * through UpLoadFileTask, whose listener updates the bean and its database row. Other screens feed
 * incoming events in through the public methods, and onResume and visibility changes reload when
 * needReFresh is set or the selected watch differs from loadedPid.
 */
package linktop.bw.fragment;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.kidproject.R;
import com.zendatro.requestParam.FileEnum;

import java.io.File;
import java.util.ArrayList;

import linktop.bw.activity.BearApplication;
import linktop.bw.activity.MainActivity;
import linktop.bw.activity.VoiceToWordsActivity;
import linktop.bw.adapters.InteractiveAdapter;
import linktop.bw.uis.BaseDialog;
import linktop.bw.uis.ItemMenu;
import linktop.bw.uis.ToastUtil;

import utils.common.Config;
import utils.common.EmotionUtils;
import utils.common.KeyBoardUtils;
import utils.common.SPUtils;
import utils.db.SQLiteDBHelper;
import utils.db.TimeLineDBManager;
import utils.nets.SendMsgTask;
import utils.nets.TimeLineServerTaskNew;
import utils.nets.UpLoadFileTask;
import utils.objects.TimeLineBean;
import utils.viewholders.InteractiveViewHolder;

/**
 * 互动页：与手表的聊天记录（table_timeline），发送文字/表情与语音，重发、删除、清空。
 */
public class InteractiveFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Global reload request: checkRefresh reloads from the database while it is true, and
     * refrshDataFromDB resets it to false.
     */
    public static boolean needReFresh;
    /**
     * Each token becomes one tappable button in the emoticon strip, in this order. The raw token
     * text, not the rendered emoji, is what gets inserted into the message.
     */
    private static final String[] EMOTIONS = {"[大笑]", "[笑哭]", "[色]", "[亲亲]", "[哭]", "[生气]", "[赞]", "[玫瑰]", "[爱心]", "[庆祝]"};

    /**
     * Backing list shared with the adapter. Positions in it are passed to tasks and come back in
     * msg.arg1, so they refer to this list as it was when the send started.
     */
    private ArrayList<TimeLineBean> mList = new ArrayList<TimeLineBean>();
    private InteractiveAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private EditText etMsg;
    private View btnRecord, llEmotion;
    private TextView btnVoice;
    private MediaRecorder mRecorder;
    private String recordFn;
    /**
     * Wall-clock start of the current recording in milliseconds, used by stopRecord to compute the
     * duration.
     */
    private long recordStart;
    /**
     * Device id whose records mList currently holds; checkRefresh compares it with
     * BearApplication.deviceId to detect a switch of watch.
     */
    private String loadedPid;

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages can arrive after the view is gone or the fragment is detached; they are
            // dropped then.
            if (mAdapter == null || getActivity() == null) return;
            switch (msg.what) {
                case InteractiveAdapter.RESTART_LOOP:
                    if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).looping();
                    return;
                case InteractiveAdapter.RESEND_MSG_TEXT:
                    sendText(msg.arg1);
                    return;
                case InteractiveAdapter.RESEND_MSG_RECORD:
                    uploadVoice(msg.arg1);
                    return;
                case SendMsgTask.SEND_SUCCESS:
                    mAdapter.notifyItemChangeState(msg.arg1);
                    return;
                case SendMsgTask.SEND_FAILER:
                // -88888 takes the failure path but shows the no-balance string instead of the
                // network error.
                case -88888:
                    ToastUtil.show(getActivity(), msg.what == -88888 ? R.string.nomoney : R.string.netError1);
                    // The position came from the send request. If records were deleted or cleared
                    // meanwhile it can be past the end, so the database write is skipped.
                    if (msg.arg1 < mList.size())
                        TimeLineDBManager.getInstance(getActivity()).updateTextMessage(BearApplication.deviceId, mList.get(msg.arg1));
                    mAdapter.notifyItemChangeState(msg.arg1);
                    return;
                case TimeLineServerTaskNew.HANDLER_TIMELINE:
                    showNew();
                    return;
                default:
                    // Any other message code only redraws the list.
                    mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sb_fragment_interactive, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.sb_rv_chat);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps a short chat against the bottom edge, as in a messenger.
        manager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(manager);
        // Subclassed inline only to attach the long-press menu. The bean is captured when the row
        // is bound, so the menu acts on that object even if positions shift later.
        mAdapter = new InteractiveAdapter(getActivity()) {
            @Override
            public void onBindViewHolder(InteractiveViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                final TimeLineBean bean = mList.get(position);
                holder.llMsg.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showItemMenu(bean);
                        return true;
                    }
                });
            }
        };
        // The adapter posts RESTART_LOOP and the two RESEND codes to this handler, where they are
        // dispatched like task results.
        mAdapter.setHandler(mHandler);
        mAdapter.setDeviceId(BearApplication.deviceId);
        mRecyclerView.setAdapter(mAdapter);
        etMsg = (EditText) view.findViewById(R.id.sb_et_msg);
        btnVoice = (TextView) view.findViewById(R.id.sb_btn_voice);
        btnRecord = view.findViewById(R.id.sb_btn_record);
        llEmotion = view.findViewById(R.id.sb_ll_emotion);
        btnVoice.setOnClickListener(this);
        etMsg.setOnClickListener(this);
        view.findViewById(R.id.sb_btn_emotion).setOnClickListener(this);
        view.findViewById(R.id.sb_btn_send).setOnClickListener(this);
        for (final String emotion : EMOTIONS) {
            TextView tv = new TextView(getActivity());
            tv.setText(EmotionUtils.getInstance().convertToEmoj(getActivity(), emotion));
            tv.setTextSize(24);
            tv.setPadding(12, 12, 12, 12);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Inserts at the cursor rather than appending, so an emoticon can go
                    // mid-sentence.
                    etMsg.getText().insert(etMsg.getSelectionStart(), emotion);
                }
            });
            ((LinearLayout) llEmotion).addView(tv);
        }
        btnRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press starts recording, release sends, and a cancelled gesture discards.
                // Returning false lets the view's own touch handling still run.
                if (event.getAction() == MotionEvent.ACTION_DOWN) startRecord();
                else if (event.getAction() == MotionEvent.ACTION_UP) stopRecord(true);
                else if (event.getAction() == MotionEvent.ACTION_CANCEL) stopRecord(false);
                return false;
            }
        });
        // Loads here as well because checkRefresh does nothing until mAdapter exists.
        refrshDataFromDB();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both onResume and a visibility change check for reloads. A paged fragment can become
        // visible without resuming, and can resume while hidden.
        checkRefresh();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) checkRefresh();
    }

    /** 换了手表或有待刷新的记录时重新读取 */
    private void checkRefresh() {
        // With no adapter the view is not built yet, and onCreateView will load anyway.
        if (mAdapter != null && (needReFresh || !BearApplication.deviceId.equals(loadedPid))) refrshDataFromDB();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sb_btn_send) {
            String text = etMsg.getText().toString().trim();
            // Whitespace-only input is trimmed to empty and ignored; the field is left unchanged.
            if (TextUtils.isEmpty(text)) return;
            etMsg.setText("");
            addBean(newBean("hello_lt", text, null, ""));
            // The new bean is always last, so its index is size minus one.
            sendText(mList.size() - 1);
        } else if (id == R.id.sb_btn_voice) {
            // One button toggles between voice and keyboard mode. Voice mode hides the text field
            // and the emoticon strip and closes the soft keyboard.
            boolean toVoice = btnRecord.getVisibility() != View.VISIBLE;
            btnRecord.setVisibility(toVoice ? View.VISIBLE : View.GONE);
            etMsg.setVisibility(toVoice ? View.GONE : View.VISIBLE);
            btnVoice.setText(toVoice ? "键盘" : "语音");
            hideEmotionView();
            if (toVoice) KeyBoardUtils.hideKeybord(getActivity());
        } else if (id == R.id.sb_btn_emotion) {
            boolean show = llEmotion.getVisibility() != View.VISIBLE;
            // Opening the emoticons forces text mode back on, since emoticons go into the text
            // field.
            if (show) {
                KeyBoardUtils.hideKeybord(getActivity());
                btnRecord.setVisibility(View.GONE);
                etMsg.setVisibility(View.VISIBLE);
                btnVoice.setText("语音");
            }
            llEmotion.setVisibility(show ? View.VISIBLE : View.GONE);
        } else if (id == R.id.sb_et_msg) {
            hideEmotionView();
        }
    }

    /**
     * Text messages pass a null file name and an empty length. The sender is the stored account,
     * which showItemMenu compares to decide whether resend is offered, and the timestamp is in
     * seconds.
     */
    private TimeLineBean newBean(String cmd, String text, String fn, String len) {
        TimeLineBean bean = new TimeLineBean();
        bean.setCmd(cmd);
        bean.setText(text);
        bean.setFn(fn);
        bean.setLen(len);
        bean.setBy(SPUtils.getAccountString(getActivity(), "_userI"));
        bean.setTs(System.currentTimeMillis() / 1000);
        return bean;
    }

    private void addBean(TimeLineBean bean) {
        // Memory and database are written together, so the database row exists before any send
        // result tries to update it.
        mList.add(bean);
        TimeLineDBManager.getInstance(getActivity()).insert(BearApplication.deviceId, bean);
    }

    private void showNew() {
        mAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(mList.size() - 1);
    }

    /**
     * Used for first sends and resends alike. The progress flag is set and drawn before the task
     * starts, and SendMsgTask reports back to mHandler.
     */
    private void sendText(int position) {
        TimeLineBean bean = mList.get(position);
        bean.setNeedProgress(true);
        showNew();
        SendMsgTask task = new SendMsgTask(getActivity(), mHandler);
        task.setMessageBean(bean, position);
        task.execute();
    }

    private void startRecord() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Without microphone permission this press only asks for it (request code 1) and
            // records nothing; the user must press again after granting.
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        // Stops any voice playback so the microphone recording is not mixed with playback.
        stopPlayRecord(false);
        new File(Config.recordPath).mkdirs();
        // A millisecond timestamp gives each recording its own file name under Config.recordPath.
        recordFn = System.currentTimeMillis() + ".amr";
        try {
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mRecorder.setOutputFile(Config.recordPath + recordFn);
            mRecorder.prepare();
            mRecorder.start();
            recordStart = System.currentTimeMillis();
            ((TextView) btnRecord).setText("松开 发送");
        } catch (Exception e) {
            // Leaving mRecorder null makes the following release or cancel a no-op in stopRecord.
            mRecorder = null;
            ToastUtil.show(getActivity(), "无法录音");
        }
    }

    private void stopRecord(boolean send) {
        // Null after a failed start, a permission request, or an earlier stop, so repeated calls
        // are harmless.
        if (mRecorder == null) return;
        // Measured before stop so the release time, not the teardown time, ends the recording.
        long duration = System.currentTimeMillis() - recordStart;
        try {
            mRecorder.stop();
        } catch (Exception e) {
            // MediaRecorder.stop throws when nothing usable was captured; that is treated as a
            // cancel.
            send = false;
        }
        mRecorder.release();
        mRecorder = null;
        ((TextView) btnRecord).setText("按住 说话");
        // Under one second is rejected. For example 800 ms is discarded, while 1200 ms is sent.
        if (send && duration < 1000) {
            ToastUtil.show(getActivity(), "录音时间太短");
            send = false;
        }
        if (!send) {
            // Discarded or failed recordings are deleted so only sent voice files stay in the
            // record folder.
            new File(Config.recordPath + recordFn).delete();
            return;
        }
        // Rounds to the nearest second: 1499 ms gives (1499+500)/1000 = 1, and 1500 ms gives 2.
        addBean(newBean("voice", "", recordFn, String.valueOf((duration + 500) / 1000)));
        uploadVoice(mList.size() - 1);
    }

    private void uploadVoice(int position) {
        // The device id and context are captured now, so the result is stored against the watch
        // the message went to even if the user switches watch before the upload finishes.
        final TimeLineBean bean = mList.get(position);
        final String pid = BearApplication.deviceId;
        final Context ctx = getActivity();
        bean.setNeedProgress(true);
        showNew();
        UpLoadFileTask task = new UpLoadFileTask(ctx, UpLoadFileTask.UPLOAD_TYPE_AUDIO);
        task.setPrifixPath(Config.recordPath);
        task.setParams(pid, bean.getFn(), "voice", FileEnum.SHAREDFILE, "16");
        task.setOnUploadFileListner(new UpLoadFileTask.OnUploadFileListner() {
            @Override
            public void getUploadResult(int status, String tk, String tkRcd, String r) {
                bean.setNeedProgress(false);
                // On status 200 the returned tokens are stored and the push token is saved per
                // device. -6226 shows the no-balance message, and any other status the network
                // error. The row is written back to the database either way.
                bean.setSendFailer(status != 200);
                if (status == 200) {
                    bean.setToken(tkRcd);
                    bean.setSmsToken(tk);
                    bean.setRef(r);
                    savePushTk(ctx, pid, tkRcd);
                } else {
                    ToastUtil.show(ctx, status == -6226 ? R.string.nomoney : R.string.netError1);
                }
                TimeLineDBManager.getInstance(ctx).updateUploadRcordMessage(pid, bean);
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
            }
        });
        task.execute();
    }

    private void showItemMenu(final TimeLineBean bean) {
        final ItemMenu menu = new ItemMenu(getActivity());
        final String account = SPUtils.getAccountString(getActivity(), "_userI");
        // Resend is offered only for the user's own failed messages that are not already in
        // progress.
        if (account.equals(bean.getBy()) && bean.isSendFailer() && !bean.isNeedProgress()) {
            menu.addItem("重发", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                    // The position is looked up again at tap time because the list may have
                    // changed since the menu was built.
                    int pos = mList.indexOf(bean);
                    bean.setSendFailer(false);
                    if ("voice".equals(bean.getCmd())) uploadVoice(pos);
                    else sendText(pos);
                }
            });
        }
        // Voice-to-text needs the audio file on this device, so the option appears only when it
        // exists.
        if (!TextUtils.isEmpty(bean.getFn()) && new File(Config.recordPath + bean.getFn()).exists()) {
            menu.addItem("语音转文字", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.dismiss();
                    Intent intent = new Intent(getActivity(), VoiceToWordsActivity.class);
                    intent.putExtra(InteractiveAdapter.VOICE_FILE_NAME, bean.getFn());
                    startActivity(intent);
                }
            });
        }
        menu.addBottomItem("删除", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.dismiss();
                // Stops playback first because the row being deleted may be the one playing.
                if (mAdapter.isPlaying()) mAdapter.releaseRecord(true, false);
                mList.remove(bean);
                mAdapter.notifyDataSetChanged();
                TimeLineDBManager.getInstance(getActivity()).delete(BearApplication.deviceId, bean);
                TimeLineServerTaskNew.forget(getActivity(), BearApplication.deviceId, bean);
            }
        });
    }

    public Handler getHandler() {
        return mHandler;
    }

    public ArrayList<TimeLineBean> getList() {
        // Returns the live list, not a copy; callers that change it must notify the adapter
        // themselves.
        return mList;
    }

    /** 从本地 table_timeline 重新读取当前手表的聊天记录 */
    public void refrshDataFromDB() {
        needReFresh = false;
        loadedPid = BearApplication.deviceId;
        mList.clear();
        // Falls back to the application context so the reload also works when the fragment is not
        // attached.
        Context ctx = getActivity() != null ? getActivity() : BearApplication.getInstance();
        mList.addAll(TimeLineDBManager.getInstance(ctx).query(BearApplication.deviceId));
        if (mAdapter != null) {
            // Without an adapter only mList is filled; onCreateView later binds it.
            mAdapter.setList(mList);
            mRecyclerView.scrollToPosition(mList.size() - 1);
        }
    }

    public void notifyListDataChange() {
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    /** 消息状态反馈（cmd_report）：extras pid、tk、des */
    public void updateMessageStatus(Intent intent) {
        // The status applies to every loaded bean whose token equals tk, and each one is saved
        // back to the database. A null tk matches nothing.
        String tk = intent.getStringExtra("tk");
        String isRead = intent.getStringExtra("des");
        // A report without a description is shown as read.
        if (TextUtils.isEmpty(isRead)) isRead = "已读";
        for (TimeLineBean bean : mList) {
            if (tk != null && tk.equals(bean.getToken())) {
                bean.setIsRead(isRead);
                TimeLineDBManager.getInstance(getActivity()).updateUploadRcordMessage(BearApplication.deviceId, bean);
            }
        }
        notifyListDataChange();
    }

    public void addRecordToList_tlb(Intent intent, boolean isBroadcast) {
        // Broadcast intents carry the bean directly as an extra; other intents carry it inside the
        // extras bundle.
        TimeLineBean tlb = (TimeLineBean) (isBroadcast ? intent.getSerializableExtra("data")
                : intent.getExtras().getSerializable("data"));
        // Without a usable bean or a built view, everything is reloaded from the database instead.
        if (tlb == null || mAdapter == null) {
            refrshDataFromDB();
            return;
        }
        for (TimeLineBean bean : mList) {
            // An incoming bean whose token equals one already listed is ignored, so the same
            // message delivered twice is shown once.
            if (bean.getToken() != null && bean.getToken().equals(tlb.getToken())) return;
        }
        mList.add(tlb);
        showNew();
    }

    /** 环境监听失败：结束等待中的录音行 */
    public void dofailListen() {
        for (TimeLineBean bean : mList) {
            // Only listening rows still waiting are marked failed; finished rows and other
            // commands keep their state.
            if ("record".equals(bean.getCmd()) && bean.isNeedProgress()) {
                bean.setNeedProgress(false);
                bean.setSendFailer(true);
            }
        }
        notifyListDataChange();
    }

    public void cleanList() {
        // Nothing to clear means no confirmation dialog.
        if (mList.isEmpty()) return;
        final BaseDialog dialog = new BaseDialog(getActivity());
        dialog.setTitle("清空");
        dialog.setMessage("清空与手表的全部聊天记录？");
        dialog.setNegativeButton(null);
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopPlayRecord(false);
                // Deletes every stored row for the current watch in one statement, then hands all
                // beans to TimeLineServerTaskNew.forget before the list is emptied.
                SQLiteDBHelper.getInstance(getActivity()).getWritableDatabase().execSQL(
                        "delete from table_timeline where pid=?", new Object[]{BearApplication.deviceId});
                TimeLineServerTaskNew.forget(getActivity(), BearApplication.deviceId, mList.toArray(new TimeLineBean[0]));
                mList.clear();
                notifyListDataChange();
                dialog.dismiss();
            }
        });
    }

    public boolean isRecordPlaying() {
        return mAdapter != null && mAdapter.isPlaying();
    }

    public void stopPlayRecord(boolean alsoStopRecording) {
        if (mAdapter != null) mAdapter.releaseRecord(true, false);
        // With true, an ongoing recording is also stopped and its file discarded.
        if (alsoStopRecording) stopRecord(false);
    }

    public void sendSmsResult(boolean sendSuccess, String action, Bundle bundle) {
        // Only the action_msm_send action produces a toast; other actions are ignored.
        if ("action_msm_send".equals(action)) {
            ToastUtil.show(getActivity(), sendSuccess ? "短信已发送" : "短信发送失败");
        }
    }

    public void hideEmotionView() {
        if (llEmotion != null) llEmotion.setVisibility(View.GONE);
    }

    /** 录音时长（秒） */
    public static String getRecordLen(Context ctx, String audioPath) {
        MediaPlayer player = MediaPlayer.create(ctx, Uri.fromFile(new File(audioPath)));
        // MediaPlayer.create returns null when the file cannot be opened, which yields "0".
        if (player == null) return "0";
        int duration = player.getDuration();
        player.release();
        // Same rounding as recordings: 2600 ms gives (2600+500)/1000 = 3.
        return String.valueOf((duration + 500) / 1000);
    }

    public static void savePushTk(Context context, String deviceId, String tk) {
        SPUtils._SavePushToken(context, deviceId, tk);
    }
}
