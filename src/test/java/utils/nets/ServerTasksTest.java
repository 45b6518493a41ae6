/*
 * Drives the app's network tasks and HttpUtils calls against CssServer, then checks what the
 * server recorded and what the app stored or showed. Setup calls signedIn and followed for account
 * 13800000001 and watch c4401, points BearApplication.deviceId at that watch and builds a fresh
 * Activity for the tasks. Tasks report back either through listener callbacks or through the
 * shared handler, whose messages are collected in msgs. Each test blocks with until on a condition
 * over that state before asserting. Failure paths are reached by changing server state first:
 * stopping it, zeroing the money, or sending an unknown code.
 */
package utils.nets;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.example.kidproject.R;
import com.zendatro.API.CSSApi;
import com.zendatro.API.CSSResult;
import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import cssserver.CssServer;
import linktop.bw.activity.BearApplication;
import support.AppTest;
import utils.db.DeviceDBManager;
import utils.db.GoodsInfoDBManager;
import utils.db.TimeLineDBManager;
import utils.interfaces.OnFollowResultListener;
import utils.interfaces.OnSyncResultListener;
import utils.objects.Device;
import utils.objects.GoodsBean;
import utils.objects.TimeLineBean;

import static org.junit.Assert.*;

/** The present tasks that call the server: what the app sends comes back from the stand-in. */
public class ServerTasksTest extends AppTest {
    /**
     * Filled by handler on the main looper; Message.obtain copies each message because the looper
     * recycles the original once handleMessage returns, so fields read later stay valid.
     */
    private final List<Message> msgs = new ArrayList<Message>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message m) {
            msgs.add(Message.obtain(m));
        }
    };
    private Activity act;

    @Before
    public void bound() throws Exception {
        signedIn("13800000001", "pw1");
        followed(app, "c4401", "k9", "13900000009");
        BearApplication.deviceId = "c4401";
        act = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Waits until at least one message is recorded; a test running a second task must clear msgs
     * first, as the text-message test does, or the old message satisfies the wait at once.
     */
    private void untilMsg() throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() {
                return !msgs.isEmpty();
            }
        });
    }

    /**
     * Runs GetGoodsInfoAsync for c4401 and waits: with expectList the listener's callback ends the
     * wait, otherwise a toast does, for the error path. Returns the list the callback gave, or an
     * empty list if it never ran.
     */
    private ArrayList<GoodsBean> goods(final boolean expectList) throws Exception {
        final ArrayList<GoodsBean> got = new ArrayList<GoodsBean>();
        // A one-element array lets the anonymous callback set a flag that the waiting Callable
        // reads.
        final boolean[] done = {false};
        GetGoodsInfoAsync t = new GetGoodsInfoAsync(act, "c4401", "goods");
        t.setOnGetGoodsInfo(new GetGoodsInfoAsync.onGetGoodsInfo() {
            public void getGoodsInfo(ArrayList<GoodsBean> g) {
                got.addAll(g);
                done[0] = true;
            }
        });
        t.execute();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return expectList ? done[0] : ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return got;
    }

    @Test
    public void goodsComeBackAndAreKeptOncePerCode() throws Exception {
        CssServer.addGoods("g4401", "Talk 100", "100 minutes", 9.9, 100, 5, 1, "", "g1.png");
        // Fetched twice so the second run meets a row already stored for g4401; a count of 1 shows
        // the code is kept once, not inserted again.
        goods(true);
        ArrayList<GoodsBean> g = goods(true);
        assertEquals(1, g.size());
        // The price, added as the double 9.9, comes back from the bean as the string "9.9".
        assertEquals("9.9", g.get(0).getPrice());
        assertEquals(1, GoodsInfoDBManager.getInstance(app).selectByCode("g4401").getCount());
    }

    @Test
    public void serverDownShowsTheNetworkError() throws Exception {
        CssServer.stop();
        // With the server stopped, goods_info gives status -1 instead of throwing; the task then
        // yields no goods and the check_net toast.
        assertEquals(-1, (int) HttpUtils.newInstance(app).goods_info("c4401", "goods").getStatus());
        assertTrue(goods(false).isEmpty());
        assertEquals(act.getString(R.string.check_net), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void textMessageReachesTheWatchUnlessNoMoney() throws Exception {
        TimeLineBean bean = new TimeLineBean();
        bean.setCmd("hello_lt");
        bean.setText("hello baby");
        bean.setTs(1000);
        // Stored first, so the test can later check that the table row carries the bean's token.
        TimeLineDBManager.getInstance(app).insert("c4401", bean);
        SendMsgTask t = new SendMsgTask(act, handler);
        // The second argument comes back as arg1 of the result message: 3 here, 4 below.
        t.setMessageBean(bean, 3);
        t.execute();
        untilMsg();
        assertEquals(SendMsgTask.SEND_SUCCESS, msgs.get(0).what);
        assertEquals(3, msgs.get(0).arg1);
        // The server logs the text as cmd:text in its chat list, and the bean's token as cmd:token
        // in its commands.
        assertEquals(Arrays.asList("hello_lt:hello baby"), CssServer.chatTexts("c4401"));
        assertTrue(CssServer.commands("c4401").contains("hello_lt:" + bean.getToken()));
        assertEquals(bean.getToken(), TimeLineDBManager.getInstance(app).query("c4401").get(0).getToken());

        // With money at 0, the send ends with what -88888 and marks the bean failed; the chat log
        // still holds only the first text.
        CssServer.setMoney("c4401", 0);
        msgs.clear();
        t = new SendMsgTask(act, handler);
        t.setMessageBean(bean, 4);
        t.execute();
        untilMsg();
        assertEquals(-88888, msgs.get(0).what);
        assertTrue(bean.isSendFailer());
        assertEquals(1, CssServer.chatTexts("c4401").size());
    }

    @Test
    public void followByCodeGivesTheWatchAndAnUnknownCodeIsRefused() throws Exception {
        signedIn("13800000002", "pw2");
        // Together with nullCssApi, clearing the cache makes the requests below go out as the
        // newly signed-in 13800000002; the members check at the end looks for that account.
        CSSApi.clearCache(app);
        HttpUtils.newInstance(app).nullCssApi();
        final String[] res = new String[1];
        OnFollowResultListener l = new OnFollowResultListener() {
            public void onFollowRequestSuccess(String id, String account, String mobile) {
                res[0] = id + " " + account + " " + mobile;
            }

            public void onFollowRequestFail() {
                res[0] = "fail";
            }
        };
        Callable<Boolean> answered = new Callable<Boolean>() {
            public Boolean call() {
                return res[0] != null;
            }
        };
        // The code is the watch id and key joined by a comma. Success reports the id, the account
        // 13800000001 that followed in setup, and the mobile given there.
        new FollowDeviceRequestAsync(act, "c4401,k9", null, null, l).execute();
        until(answered);
        assertEquals("c4401 13800000001@accounts.example 13900000009", res[0]);
        // Reset so the next wait needs the second answer.
        res[0] = null;
        // An id and key the server doesn't know: the listener gets onFollowRequestFail and the
        // error_qrcode toast shows.
        new FollowDeviceRequestAsync(act, "c4409,k7", null, null, l).execute();
        until(answered);
        assertEquals("fail", res[0]);
        assertEquals(act.getString(R.string.error_qrcode), ShadowToast.getTextOfLatestToast());
        JSONObject members = new JSONObject(HttpUtils.newInstance(app).getMembers("c4401").getResp());
        assertTrue(members.has("13800000002@accounts.example"));
    }

    /**
     * Pushes d for c4401 through SyncDevice and fails the test unless the listener reports
     * success.
     */
    private void sync(Device d) throws Exception {
        final String[] res = new String[1];
        new SyncDevice(act, "c4401", new OnSyncResultListener() {
            public void onSyncResultSuc() {
                res[0] = "suc";
            }

            public void onSyncResultFail() {
                res[0] = "fail";
            }
        }).setUpdateDevice(d).execute();
        until(new Callable<Boolean>() {
            public Boolean call() {
                return res[0] != null;
            }
        });
        assertEquals("suc", res[0]);
    }

    @Test
    public void childProfileSyncsToTheServerAndTheTable() throws Exception {
        sync(new Device.Builder(act, "c4401").nameOfKid("Tom").sex("boy").build());
        // The second sync sets only the name. The server keeps sex "boy" from the first sync,
        // while both the server and the local table take "Tommy".
        sync(new Device.Builder(act, "c4401").nameOfKid("Tommy").build());
        JSONObject doc = new JSONObject(new String(HttpUtils.newInstance(app).syncFromServer("c4401", "c4401", null, 1).getResp()));
        assertEquals("Tommy", doc.getString("devName"));
        assertEquals("boy", doc.getString("sex"));
        assertEquals("Tommy", DeviceDBManager.getInstance(app).getChildNickName("c4401"));
    }

    @Test
    public void multiFileDownloadSavesEachFile() throws Exception {
        // addFile returns the reference id that goes into DownloadParam.r and keys the map.
        String r1 = CssServer.addFile("apple.png", new byte[]{1, 2, 3});
        String r2 = CssServer.addFile("apple.mp3", new byte[]{4, 5});
        File dir = Files.createTempDirectory("words").toFile();
        ArrayList<DownloadParam> list = new ArrayList<DownloadParam>();
        HashMap<String, DownloadParam> map = new HashMap<String, DownloadParam>();
        // The third entry uses a reference the server never got. The run still reports
        // MULTIFILES_DOWNLOADED and simply writes no pear.png.
        for (String[] f : new String[][]{{r1, "apple.png"}, {r2, "apple.mp3"}, {"rNone", "pear.png"}}) {
            DownloadParam p = new DownloadParam();
            p.deviId = "c4401";
            p.fn = f[1];
            p.r = f[0];
            p.share = FileEnum.SHAREDFILE;
            p.src = "0";
            list.add(p);
            map.put(f[0], p);
        }
        DownLoadMultiFilesRunnable run = new DownLoadMultiFilesRunnable(app, handler);
        run.setParamsList(list);
        run.setRefMap(map);
        // The asserts look for each fn inside dir, so the prefix ends in a separator.
        run.setPrifixPath(dir.getPath() + "/");
        // Runs off the test thread; completion is seen only through the handler message.
        new Thread(run).start();
        untilMsg();
        assertEquals(DownLoadMultiFilesRunnable.MULTIFILES_DOWNLOADED, msgs.get(0).what);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dir, "apple.png").toPath()));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(dir, "apple.mp3").toPath()));
        assertFalse(new File(dir, "pear.png").exists());
        // a reply of one file: its content follows the 6-byte header and the entry's name
        byte[] one = HttpUtils.newInstance(app).downloadMultiFile("t" + r2 + "," + r2 + ",0");
        assertArrayEquals(new byte[]{4, 5}, DownLoadMultiFilesRunnable.getSingleFile(one));
    }

    @Test
    public void watchFetchedFirstWithLocalDataOnIsStored() throws Exception {
        CssServer.setDoc("c4401", "{\"devName\":\"Tom\"}");
        DownloadDevRunnable run = new DownloadDevRunnable(app, "c4401");
        run.setDataLocal(true);
        run.setOnGetDownLoadDevInfo((id, d) -> { });
        // run() is called on the test thread, so the table can be read as soon as it returns. With
        // data-local set, the fetched doc's devName "Tom" is stored as the child's nickname.
        run.run();
        assertEquals("Tom", DeviceDBManager.getInstance(app).getChildNickName("c4401"));
    }

    @Test
    public void loginWithAWrongPasswordFails() throws Exception {
        HttpUtils http = HttpUtils.newInstance(app);
        CSSApi.clearCache(app);
        // The status tells the cases apart: 401 for a wrong password on a known account, 404 for
        // an unknown account, and 200 with a token otherwise.
        assertEquals(401, (int) http.SetUserInfo("13800000001@accounts.example", "bad").getToken().getStatus());
        assertEquals(404, (int) http.SetUserInfo("13800000009@accounts.example", "pw1").getToken().getStatus());
        CSSResult<Integer, String> ok = http.SetUserInfo("13800000001@accounts.example", "pw1").getToken();
        assertEquals(200, (int) ok.getStatus());
        // Only the token's length (over 11 characters) is checked, not its value.
        assertTrue(new JSONObject(ok.getResp()).getString("token").length() > 11);
    }
}
