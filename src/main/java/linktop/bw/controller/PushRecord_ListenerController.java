/*
 * Handles one push message on a worker thread, choosing what to do by its operation string. For
 * "record_loc" it fetches the device location and caches it in BearApplication under tk. For
 * "record" it reuses a recording already on disk when SPUtils reports the token and the timeline
 * row and file exist; otherwise it requests the audio metadata, downloads the file into
 * Config.audioPath and inserts or updates the timeline row. Both record paths then build a LocBean
 * from the cached location, or from a fresh fetch, log it to the remote monitor with the recording
 * name and notify the CmdWatcherFirst and CmdWatcherFirstSms watchers. Failures go through badEnd.
 */
package linktop.bw.controller;

import android.content.Context;
import android.text.TextUtils;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.zendatro.API.CSSResult;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import linktop.bw.activity.BearApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.cmd.CmdWatcherFirst;
import utils.cmd.CmdWatcherFirstSms;
import utils.cmd.CmdWatcherSecond;
import utils.common.Config;
import utils.common.GpsCorrect;
import utils.common.SPUtils;
import utils.db.StoreMonitorLog;
import utils.db.TimeLineDBManager;
import utils.nets.HttpUtils;
import utils.nets.TimeLineServerTaskNew;
import utils.objects.LocBean;
import utils.objects.PushMsgBRObject;
import utils.objects.PushMsgContent;
import utils.objects.TimeLineBean;

/**
 * run() writes reBean and reJsonArray on the instance, so those fields hold the results of the
 * latest processRecordLoc() call.
 */
public class PushRecord_ListenerController extends PushController implements
        Runnable {
    private final Context context;

    /**
     * Kept so that the store calls can pass the operation again as their last argument.
     */
    private final PushMsgContent pushMsgContent;

    private String mCmd;

    private String pid;

    private String tk;

    /**
     * One-element array around the location fetched by processRecordLoc(). It is passed to the
     * remote monitor in place of the cached array when no cached location exists.
     */
    private JSONArray reJsonArray;

    /**
     * Location built by processRecordLoc(). It stays null, its initial value, when that call gets
     * no response body.
     */
    private LocBean reBean;

    /**
     * Passed to searchAdr to look up an address for cached locations. The fresh-fetch path does
     * not use it.
     */
    private GeocodeSearch geocodeSearch;

    /**
     * Copies operation, id and tk out of the message once. mCmd must be non-null, because run()
     * calls equals on it.
     */
    public PushRecord_ListenerController(Context context,
                                         PushMsgContent pushMsgContent, GeocodeSearch geocodeSearch) {
        this.context = context;
        this.pushMsgContent = pushMsgContent;
        mCmd = pushMsgContent.getOperation();
        pid = pushMsgContent.getId();
        tk = pushMsgContent.getTk();
        this.geocodeSearch = geocodeSearch;
    }

    @Override
    public void run() {
        // Caches the device's current location so that a later "record" push with the same tk can
        // find it through getlocBytk.
        if (mCmd.equals("record_loc")) {
            Integer status;
            String resp;
            CSSResult<Integer, String> processLoc = HttpUtils.newInstance(context)
                    .getGPSLoc(pid, true);
            status = processLoc.getStatus();
            resp = processLoc.getResp();

            // Only a 200 status with a body is cached. Any other result leaves the map untouched
            // and reports nothing.
            if (200 == status.intValue() && resp != null) {
                try {
                    JSONObject obj_gpsLoc = new JSONObject(resp);

                    // The response object becomes the only element of a new array, the same shape
                    // that processRecordLoc(JSONArray) reads at index 0.
                    JSONArray body = new JSONArray();
                    if (body.length() == 0) {
                        body.put(obj_gpsLoc);
                    } else {
                        body.put(0, obj_gpsLoc);
                    }

                    BearApplication.getInstance().insertMap(tk, body);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (mCmd.equals("record")) {
            // 通知设备 接收到消息
            CmdWatcherSecond.Instance().notifyWatched(tk);

            // The boolean result decides whether the local-file check runs and, later, whether the
            // timeline row is updated rather than inserted.
            boolean downloadToken = SPUtils.getToken(context, pid, tk);
            if (downloadToken) {
                // Looks up the stored recording for this pid and tk. A null result or a missing
                // file falls through to the download below.
                PushMsgBRObject pmBRObject = TimeLineDBManager.getInstance(
                        context).searchFn(pid, tk, context);
                if (pmBRObject != null) {// 查看本地是否存在录音文件
                    String test_sd_sour = Config.audioPath + pmBRObject.getFn();
                    if (new File(test_sd_sour).exists()) {
                        TimeLineBean timeLineBean = new TimeLineBean();
                        timeLineBean.setCmd(mCmd);
                        timeLineBean.setBy(pmBRObject.getBy());
                        timeLineBean.setToken(tk);
                        timeLineBean.setFn(pmBRObject.getFn());
                        timeLineBean.setRef(pmBRObject.getRef());
                        timeLineBean.setLen(pmBRObject.getLen());
                        timeLineBean.setTs(pmBRObject.getTs());
                        timeLineBean.setSendFailer(false);

                        // 将定位结果存储到远程监护
                        JSONArray getlocBytk = BearApplication.getInstance()
                                .getlocBytk(tk);
                        // Prefers the location cached by a "record_loc" push for this tk. The
                        // result is null when nothing is cached or the entry cannot be parsed.
                        LocBean phoneLocBean = processRecordLoc(getlocBytk);
                        String fn = Config.audioPath + pmBRObject.getFn();

                        if (phoneLocBean != null) {
                            // Integer.valueOf(tk) requires tk to be a decimal int string. A
                            // NumberFormatException here is not caught by run().
                            StoreMonitorLog.getInstance(context)
                                    .storeLocationDataToRemoteMonitor(
                                            pid,
                                            Integer.valueOf(tk),
                                            phoneLocBean.getTimestamp(),
                                            phoneLocBean.getAddress(),
                                            "record_manifest",
                                            pmBRObject.getFn(),
                                            pmBRObject.getRef(),
                                            false,
                                            false,
                                            getlocBytk,
                                            pushMsgContent.getOperation());
                            // Both watchers get the token taken from the location object, not tk,
                            // together with the full file path and true for success.
                            CmdWatcherFirst.Instance().notifyWatched(
                                    phoneLocBean.getToken(), phoneLocBean, fn,
                                    true);
                            CmdWatcherFirstSms.Instance().notifyWatched(
                                    phoneLocBean.getToken(), phoneLocBean, fn,
                                    true);
                        } else {
                            // With no cached location, a location is fetched now. The result lands
                            // in reBean and reJsonArray instead of being returned.
                            processRecordLoc();
                            // If this fetch also yields nothing, no store or notify happens, but
                            // the timeline is still refreshed below.
                            if (reBean != null) {
                                StoreMonitorLog.getInstance(context)
                                        .storeLocationDataToRemoteMonitor(
                                                pid,
                                                Integer.valueOf(tk),
                                                reBean.getTimestamp(),
                                                reBean.getAddress(),
                                                "record_manifest",
                                                pmBRObject.getFn(),
                                                pmBRObject.getRef(),
                                                false,
                                                false,
                                                reJsonArray,
                                                pushMsgContent.getOperation());
                                CmdWatcherFirst.Instance().notifyWatched(
                                        reBean.getToken(), reBean, fn, true);
                                CmdWatcherFirstSms.Instance().notifyWatched(
                                        reBean.getToken(), reBean, fn, true);
                            }
                        }
                        // Refreshes the timeline with the rebuilt row and returns, so nothing is
                        // downloaded for a recording that is already on disk.
                        reflashTimeLine(pid, timeLineBean, context);
                        return;
                    }

                }

            } else {
                // Saves the pid/tk token before downloading. downloadToken stays false, so the row
                // below is inserted rather than updated.
                SPUtils._SavePushToken(context, pid, tk);
            }

            // 请求录音数据
            CSSResult<Integer, String> audioResource = HttpUtils.newInstance(
                    context).getAudioResource(pid, tk, true);
            byte[] rawAudio;
            Integer status = audioResource.getStatus();
            // A non-200 status, a null body or unparsable JSON each end in badEnd, which reports
            // failure to both watchers.
            if (200 == status.intValue()) {
                String resp = audioResource.getResp();
                if (resp != null) {
                    try {
                        JSONObject json_audio = new JSONObject(
                                resp);

                        // fn names a file inside Config.audioPath. An empty name, or one whose
                        // canonical path leaves that directory such as "../x", is rejected before
                        // anything is downloaded.
                        String fn = json_audio.optString("fn");
                        if (TextUtils.isEmpty(fn)
                                || !isInAudioPath(Config.audioPath + fn)) {
                            badEnd();
                            return;
                        }
                        // Missing keys give "" for r and len, and 0 for ts.
                        String ref = json_audio.optString("r");
                        String len = json_audio.optString("len");
                        long ts = json_audio.optLong("ts");

                        // 下载数据

                        DownloadParam downloadParam = new DownloadParam();
                        // The recording is requested with the device id, the file name and the r
                        // value from the metadata. share and src are fixed values.
                        downloadParam.deviId = pid;
                        downloadParam.fn = fn;
                        downloadParam.r = ref;
                        downloadParam.share = FileEnum.SHAREDFILE;
                        downloadParam.src = "16";
                        rawAudio = HttpUtils.newInstance(context).download(
                                downloadParam);
                        // The row's sender comes from the account's stored "_userI" value, not
                        // from the metadata.
                        String _userI = SPUtils.getAccountString(context,
                                "_userI");

                        TimeLineBean timeLineBean = new TimeLineBean();
                        timeLineBean.setCmd(mCmd);
                        timeLineBean.setBy(_userI);
                        timeLineBean.setToken(tk);
                        timeLineBean.setFn(fn);
                        timeLineBean.setRef(ref);
                        timeLineBean.setLen(len);
                        timeLineBean.setTs(ts);
                        timeLineBean.setText(TimeLineServerTaskNew
                                .getTextMsg(mCmd));
                        // A token that was already known updates the existing row; a new token
                        // inserts one.
                        if (!downloadToken) {
                            TimeLineDBManager.getInstance(context).insert(pid,
                                    timeLineBean);
                        } else {
                            TimeLineDBManager.getInstance(context)
                                    .updateDownloadRcordMessage(pid,
                                            timeLineBean);
                        }

                        String fileName = Config.audioPath + fn;
                        // A null or one-byte download is not written. The timeline is still
                        // refreshed and the watchers still receive fileName. A failed write ends
                        // here, after badEnd.
                        if (rawAudio != null && rawAudio.length > 1) {
                            if (!_Write2DownFile(rawAudio, fileName)) {
                                return;
                            }
                        }

                        // The timeline is refreshed before the location lookup, so it updates even
                        // when no location is found.
                        reflashTimeLine(pid, timeLineBean, context);

                        // 将定位结果存储到远程监护
                        JSONArray getlocBytk = BearApplication.getInstance()
                                .getlocBytk(tk);
                        // This is the same location choice as in the local-file branch: the cached
                        // entry first, then a fresh fetch.
                        LocBean phoneLocBean = processRecordLoc(getlocBytk);

                        if (phoneLocBean != null) {
                            StoreMonitorLog.getInstance(context)
                                    .storeLocationDataToRemoteMonitor(
                                            pid,
                                            Integer.valueOf(tk),
                                            phoneLocBean.getTimestamp(),
                                            phoneLocBean.getAddress(),
                                            "record_manifest",
                                            fn,
                                            ref,
                                            false,
                                            false,
                                            getlocBytk,
                                            pushMsgContent.getOperation());
                            CmdWatcherFirst.Instance().notifyWatched(
                                    phoneLocBean.getToken(), phoneLocBean,
                                    fileName, true);
                            CmdWatcherFirstSms.Instance().notifyWatched(
                                    phoneLocBean.getToken(), phoneLocBean,
                                    fileName, true);
                        } else {
                            processRecordLoc();
                            if (reBean != null) {
                                // Unlike the local-file branch, this store uses the recording's ts
                                // instead of the location timestamp, and turns a null address into
                                // "".
                                String address = reBean.getAddress();
                                if (TextUtils.isEmpty(address)) {
                                    address = "";
                                }

                                StoreMonitorLog.getInstance(context)
                                        .storeLocationDataToRemoteMonitor(
                                                pid,
                                                Integer.valueOf(tk),
                                                ts,
                                                address,
                                                "record_manifest",
                                                fn,
                                                ref,
                                                false,
                                                false,
                                                reJsonArray,
                                                pushMsgContent.getOperation());

                                // 将录音文件路径通知位置监听
                                CmdWatcherFirst.Instance().notifyWatched(
                                        reBean.getToken(), reBean, fileName, true);
                                CmdWatcherFirstSms.Instance().notifyWatched(
                                        reBean.getToken(), reBean, fileName, true);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        badEnd();
                    }
                } else {
                    badEnd();
                }
            } else {
                badEnd();
            }

        }
    }

    /**
     * Creates missing parent directories and the file, then overwrites it with rawAudio. Any
     * IOException, including one on close, calls badEnd(); the timeline row written before this
     * call stays. False when writing failed.
     */
    private boolean _Write2DownFile(byte[] rawAudio, String fileName) {
        // 创建目录及文件
        FileOutputStream fileOutputStream = null;
        try {
            File file = new File(fileName);
            // The result of mkdirs is not checked. A failure shows up as an IOException from
            // createNewFile or from opening the stream.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }

            // 写入文件数据
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(rawAudio, 0, rawAudio.length);
            fileOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            badEnd();
            return false;
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A close failure calls badEnd. The method still returns true afterwards
                    // unless the catch above has already returned false.
                    badEnd();
                }
            }
        }
        return true;
    }

    /**
     * Accepts a path only if its canonical form lies under the canonical directory that holds
     * files named Config.audioPath + name. An unresolvable path, or a base with no parent, fails.
     */
    private static boolean isInAudioPath(String fileName) {
        try {
            // Appending "_" and taking the parent gives that directory whether audioPath ends in a
            // separator or not. Example: with "/sdcard/rec/", "a.amr" resolves to
            // /sdcard/rec/a.amr and passes, while "../a.amr" resolves to /sdcard/a.amr and fails.
            File base = new File(Config.audioPath + "_").getCanonicalFile()
                    .getParentFile();
            if (base == null) {
                return false;
            }
            String basePath = base.getPath();
            // The trailing separator keeps a sibling directory such as /sdcard/rec2 from matching
            // the prefix /sdcard/rec.
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            return new File(fileName).getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes the pid/tk token from SPUtils, then notifies both watchers with tk, a null location,
     * a null path and false. It does not delete a timeline row that was already written.
     */
    private void badEnd() {
        SPUtils.removeToken(context, pid, tk);
        // 将文件路径通知位置监听 失败
        CmdWatcherFirst.Instance().notifyWatched(tk, null, null, false);
        CmdWatcherFirstSms.Instance().notifyWatched(tk, null, null, false);
    }

    /**
     * Builds a LocBean from element 0 of a cached location array. It returns null for a null or
     * empty array, or on JSONException. Missing numbers read as 0, missing coordinates as NaN and
     * missing strings as "".
     */
    private LocBean processRecordLoc(JSONArray getlocBytk) {
        LocBean phoneLocBean = null;
        if (getlocBytk != null && getlocBytk.length() >= 1) {
            JSONObject obj_gpsLoc;
            try {
                obj_gpsLoc = getlocBytk.getJSONObject(0);
                if (obj_gpsLoc == null) {
                    return null;
                }
                long timestamp = obj_gpsLoc.optLong("timestamp");
                double longitude = obj_gpsLoc.optDouble("longitude");
                double latitude = obj_gpsLoc.optDouble("latitude");
                String battery = obj_gpsLoc.optString("battery");
                int from = obj_gpsLoc.optInt("from");
                int range = obj_gpsLoc.optInt("range");
                String address = obj_gpsLoc.optString("addr");
                String token = obj_gpsLoc.optString("token");

                // Falls back to this push's operation only when the "cmd" key is absent.
                String command = obj_gpsLoc.optString("cmd", null);
                if (command == null) {
                    command = mCmd;
                }

                LatLonPoint llpoint = null;
                // 坐标纠偏
                if (from == 1) {
                    double[] arr = new GpsCorrect().transform(latitude,
                            longitude);
                    llpoint = new LatLonPoint(arr[0], arr[1]);
                    longitude = arr[1];
                    latitude = arr[0];
                } else {
                    llpoint = new LatLonPoint(latitude, longitude);
                }
                // An empty battery becomes "0", so Integer.valueOf gets 0. A non-numeric value
                // still throws NumberFormatException, which the JSONException catch does not
                // handle.
                if (TextUtils.isEmpty(battery)) {
                    battery = "0";
                }

                phoneLocBean = new LocBean(timestamp, longitude, latitude,
                        Integer.valueOf(battery), address, from, range, pid,
                        command);
                // A non-null geocoder result replaces the pushed "addr" and sets the search flag.
                // A null result keeps the pushed address.
                String searchadr = searchAdr(geocodeSearch, llpoint);
                if (searchadr != null) {
                    phoneLocBean.setAddress(searchadr);
                    phoneLocBean.setSearch(true);
                }
                phoneLocBean.setToken(token);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return phoneLocBean;
    }

    /**
     * Fetches the device location now and stores the results in reJsonArray and reBean instead of
     * returning them. Unlike the array version, it ignores the HTTP status, checks only for a body
     * and does no address lookup, so the address is the pushed "addr".
     */
    private void processRecordLoc() {
        CSSResult<Integer, String> processLoc = HttpUtils.newInstance(context)
                .getGPSLoc(pid, true);
        JSONObject obj_gpsLoc;
        try {
            String resp = processLoc.getResp();
            if (resp != null) {
                obj_gpsLoc = new JSONObject(resp);
                reJsonArray = new JSONArray();
                if (reJsonArray.length() == 0) {
                    reJsonArray.put(obj_gpsLoc);
                } else {
                    reJsonArray.put(0, obj_gpsLoc);
                }
                long timestamp = obj_gpsLoc.optLong("timestamp");
                double longitude = obj_gpsLoc.optDouble("longitude");
                double latitude = obj_gpsLoc.optDouble("latitude");
                String battery = obj_gpsLoc.optString("battery");
                int from = obj_gpsLoc.optInt("from");
                int range = obj_gpsLoc.optInt("range");
                String address = obj_gpsLoc.optString("addr");
                String token = obj_gpsLoc.optString("token");

                String command = obj_gpsLoc.optString("cmd", null);
                if (command == null) {
                    command = mCmd;
                }

                if (from == 1) {
                    double[] arr = new GpsCorrect().transform(latitude,
                            longitude);
                    latitude = arr[0];
                    longitude = arr[1];
                }
                if (TextUtils.isEmpty(battery)) {
                    battery = "0";
                }

                reBean = new LocBean(timestamp, longitude, latitude,
                        Integer.valueOf(battery), address, from, range, pid,
                        command);
                reBean.setToken(token);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A body that is not a JSON object clears reBean. reJsonArray keeps its earlier value,
            // because the exception comes before it is reassigned.
            reBean = null;
        }
    }
}
