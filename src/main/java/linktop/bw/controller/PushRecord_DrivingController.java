/*
 * Runnable for a recording the watch sends on its own: after skipping a repeated push, it asks the
 * server where the audio for token tk is and downloads it into Config.audioPath when the name is a
 * plain file name. It then builds a timeline row, saves the push token and inserts the row. Last
 * it broadcasts "recordMessage" to MainActivity and posts a notification, using the push's title
 * and description or else the child's name and the command's stock text.
 */
package linktop.bw.controller;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.zendatro.API.CSSResult;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.Config;
import utils.common.FileUtil;
import utils.common.SPUtils;
import utils.db.TimeLineDBManager;
import utils.nets.HttpUtils;
import utils.nets.TimeLineServerTaskNew;
import utils.objects.PushMsgBRObject;
import utils.objects.PushMsgContent;
import utils.objects.TimeLineBean;

/**
 * 手表主动发来的录音 (hello_record, sos_record): downloads it, adds it to the timeline and tells
 * MainActivity ("recordMessage") by broadcast and notification.
 */
public class PushRecord_DrivingController extends PushController implements Runnable {
    private final Context context;
    private final PushMsgContent pushMsgContent;
    private final String pid;
    private final String tk;
    private final String mCmd;

    public PushRecord_DrivingController(Context context, PushMsgContent pushMsgContent) {
        this.context = context;
        this.pushMsgContent = pushMsgContent;
        pid = pushMsgContent.getId();
        tk = pushMsgContent.getTk();
        mCmd = pushMsgContent.getOperation();
    }

    @Override
    public void run() {
        if (!isNewPush(context, pushMsgContent)) {
            return;
        }
        String fn = null, ref = null, len = null;
        // Fallback timestamp in seconds, used when the server sends no "ts" or the request fails.
        long ts = System.currentTimeMillis() / 1000;
        CSSResult<Integer, String> audioResource = HttpUtils.newInstance(context).getAudioResource(pid, tk, true);
        Integer status = audioResource.getStatus();
        // Anything but a 200 with a body leaves fn, ref and len null.
        if (status != null && 200 == status.intValue() && audioResource.getResp() != null) {
            try {
                JSONObject json = new JSONObject(audioResource.getResp());
                fn = json.optString("fn");
                ref = json.optString("r");
                len = json.optString("len");
                ts = json.optLong("ts", ts);
                // fn comes from the server: only a plain file name inside audioPath is written.
                if (!TextUtils.isEmpty(fn) && fn.equals(new File(fn).getName()) && !fn.startsWith(".")) {
                    DownloadParam downloadParam = new DownloadParam();
                    downloadParam.deviId = pid;
                    downloadParam.fn = fn;
                    downloadParam.r = ref;
                    downloadParam.share = FileEnum.SHAREDFILE;
                    downloadParam.src = "16";
                    byte[] rawAudio = HttpUtils.newInstance(context).download(downloadParam);
                    // A null or one-byte download writes nothing, while fn stays set on the row.
                    if (rawAudio != null && rawAudio.length > 1) {
                        FileUtil.saveFile(Config.audioPath + fn, rawAudio);
                    }
                } else {
                    fn = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Without the file the row still shows; the message window fetches it by token.
        TimeLineBean timeLineBean = new TimeLineBean();
        timeLineBean.setCmd(mCmd);
        timeLineBean.setBy("");
        timeLineBean.setToken(tk);
        timeLineBean.setFn(fn);
        timeLineBean.setRef(ref);
        timeLineBean.setLen(len);
        timeLineBean.setTs(ts);
        String text = TimeLineServerTaskNew.getTextMsg(mCmd);
        timeLineBean.setText(text);
        SPUtils._SavePushToken(context, pid, tk);
        TimeLineDBManager.getInstance(context).insert(pid, timeLineBean);

        // The broadcast carries the same fields as the timeline row, by reference and token.
        PushMsgBRObject brObject = new PushMsgBRObject(pid, mCmd, tk, fn, ref, len, ts, "");
        String title = pushMsgContent.getTitle();
        String des = pushMsgContent.getDes();
        // Title falls back to the child's name (or the app name), the description to the command's
        // text from getTextMsg.
        sendToMain(context, new Intent("recordMessage").putExtra("data", brObject).putExtra("pid", pid),
                TextUtils.isEmpty(title) ? kidName(context, pid) : title, TextUtils.isEmpty(des) ? text : des, true);
    }
}
