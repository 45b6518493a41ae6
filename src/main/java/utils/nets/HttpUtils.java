/*
 * Wraps a CSSApi client behind a per-application singleton. Most public methods hand a method name
 * and key/value pairs to the private raw helper, which builds the client from stored credentials
 * on first use. Results are CSSResult pairs of status and body: str decodes the body as UTF-8
 * text, ok reduces it to a success flag, and raw drops the body whenever the status is not 200.
 * SetUserInfo and newCSSApi replace the client, nullCssApi forces a rebuild on the next call, and
 * svs goes through the static CSSApi.callOpen instead.
 */
package utils.nets;

import android.content.Context;

import com.zendatro.API.CSSApi;
import com.zendatro.API.CSSResult;
import com.zendatro.oauth.MiscUtil;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.UploadParam;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import utils.common.SPUtils;

/**
 * The one way to the cloud server: each method is one request (server method of the same name) and answers
 * the HTTP status (-1 = no network) with the body. The credentials are those stored at login.
 */
public class HttpUtils {
    private static HttpUtils instance;
    private Context context;
    private CSSApi cssApi;

    private HttpUtils(Context context) {
        // Only the application context is kept, so the singleton never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    /** One client per application (a new application, as each test starts, gets its own). */
    public static synchronized HttpUtils newInstance(Context context) {
        // Contexts are compared by identity. Activities of one application share the instance,
        // while a different application context gets a fresh client-less instance.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new HttpUtils(context);
        }
        return instance;
    }

    public boolean isCSSApiIsNull() {
        return cssApi == null;
    }

    /** Builds the client from the account and password stored at login. */
    public void newCSSApi() {
        String user = SPUtils.getAccountString(context, "_userI");
        // The password is read under a key made of MiscUtil.getNumber of the account plus _passW.
        // It is found only if login saved it under that same key.
        cssApi = new CSSApi(context, user, SPUtils.getAccountString(context, MiscUtil.getNumber(user) + "_passW"));
    }

    public void nullCssApi() {
        cssApi = null;
    }

    public HttpUtils SetUserInfo(String username, String password) {
        // Replaces any existing client, so later calls use these credentials instead of the stored
        // ones. Returning this lets a call such as getToken follow directly.
        cssApi = new CSSApi(context, username, password);
        return this;
    }

    /** 200 with {"token"}; the server's status (404 no such account, 401 wrong password) or -1 otherwise. */
    public CSSResult<Integer, String> getToken() {
        if (cssApi == null) {
            newCSSApi();
        }
        // t[0] holds the status text, parsed below with Integer.valueOf, and t[1] holds the token.
        String[] t = cssApi.getToken(false);
        String body = null;
        try {
            // A null token is written as an empty string, so the body carries the token key even
            // for failure statuses.
            body = new JSONObject().put("token", t[1] == null ? "" : t[1]).toString();
        } catch (Exception e) {
        }
        return new CSSResult<Integer, String>(Integer.valueOf(t[0]), body);
    }

    // ---------------- generic helpers ----------------
    private CSSResult<Integer, byte[]> raw(String method, byte[] body, String... kv) {
        if (cssApi == null) {
            newCSSApi();
        }
        CSSResult<Integer, byte[]> r = cssApi.call(method, body, kv);
        // Only a 200 keeps its body. Any other status, including -1, returns a null body, which
        // str turns into a null string and download into null bytes.
        return r.getStatus() == 200 ? r : new CSSResult<Integer, byte[]>(r.getStatus(), null);
    }

    private CSSResult<Integer, String> str(String method, String... kv) {
        return text(raw(method, null, kv));
    }

    private static CSSResult<Integer, String> text(CSSResult<Integer, byte[]> r) {
        String s = null;
        try {
            // A null body stays null rather than becoming an empty string.
            s = r.getResp() == null ? null : new String(r.getResp(), "UTF-8");
        } catch (Exception e) {
        }
        return new CSSResult<Integer, String>(r.getStatus(), s);
    }

    private CSSResult<Integer, Boolean> ok(String method, String... kv) {
        int st = raw(method, null, kv).getStatus();
        // The body is discarded; callers learn only whether the status was exactly 200.
        return new CSSResult<Integer, Boolean>(st, st == 200);
    }

    /**
     * String.valueOf gives Java's float text: for example, 12.5f becomes "12.5" and 3f becomes
     * "3.0".
     */
    private static String f(float v) {
        return String.valueOf(v);
    }

    // ---------------- account: registration, password, push ----------------
    /** SMS-code registration calls (svs_sendcode, svs_isregister, svs_register, svs_resetpsw); body {"state"}. */
    public CSSResult<Integer, String> svs(String method, String... kv) {
        // Uses the static CSSApi.callOpen rather than the cssApi field, so no client is built from
        // stored credentials for these calls.
        return text(CSSApi.callOpen(context, method, kv));
    }

    /** Sets a new password with an SMS code from svs_sendcode; {"state"} 0 ok, 1 unknown number, 2 bad code, 3 bad number. */
    public CSSResult<Integer, String> resetPassword(String phone, String psw, String code) {
        return svs("svs_resetpsw", "phone", phone, "psw", psw, "code", code);
    }

    public CSSResult<Integer, String> bindPush(String regId) {
        return str("bindPush", "regid", regId);
    }

    public CSSResult<Integer, String> unbindPush() {
        return str("unbindPush");
    }

    // ---------------- watches ----------------
    /** JSON array [{"id","p"}] (p 1 = binder, 0 = follower). */
    public CSSResult<Integer, String> deviceList() {
        return str("deviceList");
    }

    /** {"<account>":{"relation","p"}}. */
    public CSSResult<Integer, String> getMembers(String pid) {
        return str("getMembers", "id", pid);
    }

    /** Unbinds (binder) or unfollows (follower); {"state"} 0 ok. */
    public CSSResult<Integer, String> unbind(String pid) {
        return str("unbind", "id", pid);
    }

    public CSSResult<Integer, String> follow_req(String barCode) {
        return str("follow_req", "code", barCode);
    }

    public CSSResult<Integer, String> follow_req(String pid, String akey) {
        return str("follow_req", "id", pid, "akey", akey);
    }

    public CSSResult<Integer, String> sendAlias(HashMap<String, String> dict) {
        // Only the id and alias entries of the map are sent and other keys are ignored. A missing
        // key passes null as its value.
        return str("sendAlias", "id", dict.get("id"), "alias", dict.get("alias"));
    }

    public CSSResult<Integer, String> getProfile(String pids) {
        return str("getProfile", "ids", pids);
    }

    public CSSResult<Integer, byte[]> syncFromServer(String pid, String docId, byte[] localDoc, int version) {
        // localDoc travels as the request body and the version as decimal text. The reply comes
        // back as raw bytes without decoding.
        return raw("syncFromServer", localDoc, "id", pid, "doc", docId, "v", "" + version);
    }

    public CSSResult<Integer, Boolean> syncToServer(String pid, String docId, String owner, byte[] doc, int version) {
        // Works like ok, except that the document bytes go along as the request body.
        int st = raw("syncToServer", doc, "id", pid, "doc", docId, "owner", owner, "v", "" + version).getStatus();
        return new CSSResult<Integer, Boolean>(st, st == 200);
    }

    // ---------------- commands ----------------
    /** {"state"} "1" when the watch has a long connection now, "0" when not. */
    public CSSResult<Integer, String> isLongConn(String pid) {
        return str("isLongConn", "id", pid);
    }

    /**
     * A location/record command (normal_loc, urgent_loc, record); {"tk","arr","na","state"} (state 2: no connection).
     * bySms: the app sends it to the watch by SMS itself, the server only waits for the answer under tk.
     */
    public CSSResult<Integer, String> sendCmd(String pid, String cmd, boolean bySms) {
        return str("sendCmd", "id", pid, "cmd", cmd, "sms", bySms ? "1" : "0");
    }

    public CSSResult<Integer, String> setNorSMode(String pid, int mode, int probe) {
        return str("setNorSMode", "id", pid, "mode", "" + mode, "probe", "" + probe);
    }

    public CSSResult<Integer, String> setTimeFormat(String pid, String format) {
        return str("setTimeFormat", "id", pid, "format", format);
    }

    public CSSResult<Integer, String> shutdownDevice(String pid) {
        return str("shutdownDevice", "id", pid);
    }

    public CSSResult<Integer, String> volumeControl(String pid, String ctrl) {
        return str("volumeControl", "id", pid, "ctrl", ctrl);
    }

    public CSSResult<Integer, String> voc_study(String pid, String range) {
        return str("voc_study", "id", pid, "range", range);
    }

    /** The server's vocabulary: [{id,engword,chsmean,symbol,thumbref,thumbfn,orgref,orgfn,soundref,soundfn}]. */
    public CSSResult<Integer, String> voc_list() {
        return str("voc_list");
    }

    /** The watch's daily steps: [{"date","steps","rank"}], rank among the server's watches that day. */
    public CSSResult<Integer, String> getDailySteps(String pid) {
        return str("getDailySteps", "id", pid);
    }

    public CSSResult<Integer, String> getGPSLoc(String pid, boolean b) {
        return str("getGPSLoc", "id", pid);
    }

    public CSSResult<Integer, String> getAudioResource(String pid, String tk, boolean b) {
        return str("getAudioResource", "id", pid, "tk", tk);
    }

    // ---------------- chat ----------------
    public CSSResult<Integer, String> babyInteraction(String pid, String text) {
        return str("babyInteraction", "id", pid, "text", text);
    }

    /** Timeline messages newer than since (epoch s): [{cmd,text,by,tk,fn,r,len,ts}]. */
    public CSSResult<Integer, String> getTimeLine(String pid, long since) {
        return str("getTimeLine", "id", pid, "since", "" + since);
    }

    // ---------------- files ----------------
    public String[] upload(UploadParam p, byte[] file) {
        CSSResult<Integer, String> r = text(raw("upload", file, "id", p.deviId, "fn", p.fn, "usage", p.usage,
                "share", String.valueOf(p.share), "src", p.src));
        // Packs the answer as {status text, body}, with a null body for any status other than 200.
        return new String[]{String.valueOf(r.getStatus()), r.getResp()};
    }

    /** The file's bytes, or null. */
    public byte[] download(DownloadParam p) {
        // Returns null whenever the status is not 200. DownloadFileRunnable.save treats that as a
        // failed download and writes nothing.
        return raw("download", null, "id", p.deviId, "fn", p.fn, "r", p.r, "share", String.valueOf(p.share), "src", p.src).getResp();
    }

    public byte[] downImg(String ref) {
        byte[] b = raw("download", null, "r", ref).getResp();
        // Unlike download, a failure here yields an empty array, so callers must check the length
        // rather than null.
        return b == null ? new byte[0] : b;
    }

    public JSONObject downloadMultiTk(List<DownloadParam> params) {
        StringBuilder refs = new StringBuilder();
        for (DownloadParam p : params) {
            // Joins the refs with commas in list order, so refs a, b and c become "a,b,c". An
            // empty list sends an empty body.
            refs.append(refs.length() > 0 ? "," : "").append(p.r);
        }
        try {
            // The joined refs are the UTF-8 request body, with no key/value pairs. A non-200
            // status or a body that is not a JSON object yields null.
            CSSResult<Integer, String> r = text(raw("downloadMultiTk", refs.toString().getBytes("UTF-8")));
            return r.getResp() == null ? null : new JSONObject(r.getResp());
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] downloadMultiFile(String pack) {
        try {
            // pack is URL-decoded before sending, so %2C becomes a comma. A malformed escape
            // throws and yields null.
            return raw("downloadMultiFile", null, "pack", URLDecoder.decode(pack, "UTF-8")).getResp();
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------- safe zones ----------------
    public CSSResult<Integer, String> getSafeZone(String pid) {
        return str("getSafeZone", "id", pid);
    }

    // ---------------- awards ----------------
    public CSSResult<Integer, byte[]> getAwardTarget(String pid, String s) {
        // Returns the undecoded reply bytes, present only on 200.
        return raw("getAwardTarget", null, "id", pid);
    }

    public CSSResult<Integer, Boolean> setAwardTarget(String pid, String s, String target) {
        return ok("setAwardTarget", "id", pid, "tar", target);
    }

    public CSSResult<Integer, String> getBonusStat(String pid) {
        return str("getBonusStat", "id", pid);
    }

    public CSSResult<Integer, String> setBonusTop(String pid, int top) {
        return str("setBonusTop", "id", pid, "top", "" + top);
    }

    public CSSResult<Integer, byte[]> getAwardInfo(String pid, float total, float count, String award) {
        // total and count are sent as float text through f, and the reply is left as raw bytes.
        return raw("getAwardInfo", null, "id", pid, "total", f(total), "count", f(count), "award", award);
    }

    public CSSResult<Integer, Boolean> setAwardInfo(String pid, float total, float count, String award) {
        return ok("setAwardInfo", "id", pid, "total", f(total), "count", f(count), "award", award);
    }

    // ---------------- goods, status, payment ----------------
    public CSSResult<Integer, String> goods_info(String pid, String type) {
        return str("goods_info", "id", pid, "type", type);
    }

    public CSSResult<Integer, String> query_cms_status(String pid) {
        return str("query_cms_status", "id", pid);
    }

    public CSSResult<Integer, String> trade_info(String type, String pid, String startDate, String endDate) {
        return str("trade_info", "type", type, "id", pid, "start", startDate, "end", endDate);
    }

    public CSSResult<Integer, String> alipay_merchant() {
        return str("alipay_merchant");
    }

    public CSSResult<Integer, String> create_tradeno(String pid, String account, String data) {
        return str("create_tradeno", "id", pid, "account", account, "data", data);
    }

    public CSSResult<Integer, String> alipay_sign(String orderInfo) {
        return str("alipay_sign", "info", orderInfo);
    }

    public CSSResult<Integer, String> alipay_app_report(String pid, String account, String staySign, String sign,
                                                        String totalFee, String outTradeNo) {
        return str("alipay_app_report", "id", pid, "account", account, "stay_sign", staySign, "sign", sign,
                "total_fee", totalFee, "no", outTradeNo);
    }
}
