/*
 * Runs as a thread. run sends the command, and once it has a token, watch registers the thread
 * under that token and loops until a deadline. Each round waits up to 3 s for a push delivered
 * through onWatched, then either uses the pushed result or polls the server for the latest
 * location or the recording. onAnswered can move the deadline later. The finally block removes the
 * token from both registries, however the loop ends.
 */
package utils.cmd;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.example.kidproject.R;
import com.zendatro.API.CSSResult;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import linktop.bw.activity.MainActivity;
import linktop.bw.fragment.RealTimeTrackFragment;
import utils.common.Config;
import utils.common.GpsCorrect;
import utils.nets.HttpUtils;
import utils.objects.LocBean;

/**
 * One map command (view_once: normal_loc, view_more: urgent_loc, view_linsten: record) sent through the server.
 * It waits for the watch's answer under the command token (a push through CmdWatcherFirst, or the server's
 * latest location/recording) and posts to the fragment's handler: 1 location (end), 2 location (more to come),
 * 4 end of the repeated run, 3 recording (arg1 1 + Bundle "uri"/"locBean", or -2), -13 timeout, -1 network,
 * -12 other error, -88888 no money.
 */
public class CmdWatchedFirst extends Thread {
    protected Context context;
    protected Handler handler;
    protected String deviceId, cmd, tk;
    private int viewId;
    private Boolean pushOk;
    private LocBean pushLoc;
    private String pushPath;
    private long deadline;

    public CmdWatchedFirst(int viewId, MainActivity activity, Handler handler, String deviceId, GeocodeSearch geocodeSearch) {
        this.viewId = viewId;
        this.context = activity.getApplicationContext();
        this.handler = handler;
        this.deviceId = deviceId;
        // Any view id other than view_once or view_more maps to the record command.
        cmd = viewId == R.id.view_once ? RealTimeTrackFragment.cmdNormalLoc
                : viewId == R.id.view_more ? RealTimeTrackFragment.cmdUrgentLoc : RealTimeTrackFragment.cmdRecord;
    }

    protected CmdWatcherFirst registry() {
        return CmdWatcherFirst.Instance();
    }

    /** Sends the command through the server; the token, or null after posting the failure. */
    protected String send(boolean bySms) {
        CSSResult<Integer, String> r = HttpUtils.newInstance(context).sendCmd(deviceId, cmd, bySms);
        if (r.getStatus() != 200) {
            // Status -1 is reported as a network failure; any other non-200 status is reported as
            // a general error.
            post(r.getStatus() == -1 ? RealTimeTrackFragment.net : RealTimeTrackFragment.otherError, 0, null);
            return null;
        }
        try {
            JSONObject json = new JSONObject(r.getResp());
            // An "arr" of "1" posts -88888, and a non-zero "state" posts a timeout; only state 0
            // returns the token.
            if ("1".equals(json.optString("arr"))) {
                post(-88888, 0, null);
            } else if (json.optInt("state") != 0) {
                post(RealTimeTrackFragment.timeout, 0, null);
            } else {
                return json.optString("tk");
            }
        } catch (Exception e) {
            post(RealTimeTrackFragment.otherError, 0, null);
        }
        return null;
    }

    protected void post(int what, int arg1, Object obj) {
        handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
    }

    @Override
    public void run() {
        tk = send(false);
        if (tk != null) {
            // Without a token, the failure has already been posted, so the thread simply ends.
            watch();
        }
    }

    protected void watch() {
        boolean record = viewId == R.id.view_linsten, more = viewId == R.id.view_more;
        registry().add(tk, this);
        CmdWatcherSecond.Instance().add(tk, this);
        // The deadline is 120 s for the repeated run and 90 s otherwise; onAnswered may extend it.
        deadline = System.currentTimeMillis() + (more ? 120000 : 90000);
        long lastTs = 0;
        int got = 0;
        try {
            while (System.currentTimeMillis() < deadline) {
                synchronized (this) {
                    // If a push arrived before this check, the wait is skipped, so the push is not
                    // missed. Otherwise a push wakes the thread early, or the 3 s timeout starts
                    // the next poll.
                    if (pushOk == null) {
                        wait(3000);
                    }
                }
                // For a recording, a pushed result of either outcome ends the run.
                if (pushOk != null && record) {
                    postRecord(pushOk, pushLoc, pushPath);
                    return;
                }
                if (record) {
                    if (fetchRecording()) {
                        return;
                    }
                    // fetchRecording returns false only when the server request does not return
                    // 200, so polling goes on.
                    continue;
                }
                // A successful push supplies the location; otherwise the server is polled.
                // Clearing pushOk lets the next round wait again.
                LocBean loc = pushOk != null && pushOk ? pushLoc : location();
                pushOk = null;
                // Only a location tagged with this token and newer than the last one counts, so
                // repeated polls do not post the same fix twice.
                if (loc != null && tk.equals(loc.getToken()) && loc.getTimestamp() > lastTs) {
                    lastTs = loc.getTimestamp();
                    got++;
                    if (!more) {
                        post(RealTimeTrackFragment.handler_getOnceLoc, 0, loc);
                        return;
                    }
                    post(RealTimeTrackFragment.handler_getMoreLoc, 0, loc);
                }
            }
            // A repeated run that received at least one location ends normally; any run that
            // received none is reported as a timeout.
            post(more && got > 0 ? RealTimeTrackFragment.handler_getMoreLocEnd : RealTimeTrackFragment.timeout, 0, null);
        } catch (InterruptedException e) {
            post(RealTimeTrackFragment.otherError, 0, null);
        } finally {
            registry().remove(tk);
            CmdWatcherSecond.Instance().remove(tk);
        }
    }

    /** The watch's latest location from the server (GPS corrected), or null. */
    private LocBean location() {
        CSSResult<Integer, String> r = HttpUtils.newInstance(context).getGPSLoc(deviceId, true);
        if (r.getStatus() != 200) {
            return null;
        }
        try {
            JSONObject j = new JSONObject(r.getResp());
            double[] p = {j.optDouble("latitude"), j.optDouble("longitude")};
            if (j.optInt("from") == 1) {// 坐标纠偏
                p = new GpsCorrect().transform(p[0], p[1]);
            }
            LocBean loc = new LocBean(j.optLong("timestamp"), p[1], p[0],
                    j.optInt("battery"), j.optString("addr"), j.optInt("from"), j.optInt("range"), deviceId, j.optString("cmd"));
            loc.setToken(j.optString("token"));
            return loc;
        } catch (Exception e) {
            return null;
        }
    }

    /** The recording answering tk, once the server has it: saved under Config.audioPath and posted. */
    private boolean fetchRecording() {
        HttpUtils http = HttpUtils.newInstance(context);
        CSSResult<Integer, String> r = http.getAudioResource(deviceId, tk, true);
        if (r.getStatus() != 200) {
            return false;
        }
        try {
            JSONObject j = new JSONObject(r.getResp());
            // Only the last segment of the server's "fn" path is kept; it serves as the local file
            // name and as the name for the download.
            String fn = new File(j.optString("fn")).getName();
            DownloadParam p = new DownloadParam();
            p.deviId = deviceId;
            p.fn = fn;
            p.r = j.optString("r");
            p.share = FileEnum.SHAREDFILE;
            p.src = "16";
            byte[] data = http.download(p);
            File file = new File(Config.audioPath + fn);
            file.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
            // The watch's current location is fetched to go with the recording, and it may be
            // null.
            postRecord(true, location(), file.getPath());
        } catch (Exception e) {
            postRecord(false, null, null);
        }
        // Any 200 answer ends the run, with either a success or a failure post.
        return true;
    }

    private void postRecord(boolean ok, LocBean loc, String path) {
        // arg1 is 1 on success and -2 on failure. The Bundle carries the path and the location,
        // both null on failure.
        Message msg = handler.obtainMessage(RealTimeTrackFragment.handler_getRec, ok ? 1 : -2, 0);
        Bundle bundle = new Bundle();
        bundle.putString("uri", path);
        bundle.putSerializable("locBean", loc);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    /** The record push's result for this command. */
    public synchronized void onWatched(LocBean loc, String recordFilePath, boolean success) {
        pushLoc = loc;
        pushPath = recordFilePath;
        pushOk = success;
        notifyAll();
    }

    /** The watch answered (a record push arrived): allow the recording another minute. */
    public synchronized void onAnswered() {
        // This never shortens the deadline: if the watch answers 80 s into a 90 s run, the
        // deadline moves from 90 s to 140 s.
        deadline = Math.max(deadline, System.currentTimeMillis() + 60000);
    }
}
