/*
 * Tests the package screens reached from the main screen's side menu, against the in-process
 * CssServer. packScreen prepares the server (a watch with a balance and one goods entry with an
 * image file), follows the watch over HTTP, makes it current and opens PackActivity through
 * menu_7. buyFirstGoods then walks the purchase from selection to confirmation. Without
 * PaidPayTask, PayTask's real pay runs, the order stays in trade state 5 and the balance is
 * unchanged. The one test that registers the PaidPayTask shadow chooses the payment outcome
 * through its static flags, then calls CheckPayInfoAsync directly through report to reach each of
 * its replies.
 */
package linktop.bw.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.example.kidproject.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import cssserver.CssServer;
import linktop.bw.activity.BearApplication;
import linktop.bw.activity.MainActivity;
import linktop.bw.activity.PackActivity;
import linktop.bw.activity.PackPayActivity;
import support.AppTest;
import utils.common.SPUtils;
import utils.nets.CheckPayInfoAsync;
import utils.nets.HttpUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 45 and 46: the watch's package status and buying a package through the Alipay stand-in. */
public class PackTest extends AppTest {
    /**
     * The watch id used by packScreen and checked against the query tab and the kept pay info.
     */
    public static final String PID = "c1001";

    /** The Alipay app as if the user paid: only these tests set it, through Robolectric's shadow. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        /**
         * Static, so they outlive a test; the test using them sets both first. notify decides
         * whether the server hears of the payment before the app reports it; paid false makes pay
         * return status 6001.
         */
        public static boolean notify = true, paid = true;

        @Implementation
        public String pay(String payInfo) {
            if (!paid) return "resultStatus={6001};memo={};result={}";
            // Takes the quoted out_trade_no value: payInfo containing out_trade_no="T1" yields T1.
            // Without that key the index 1 lookup throws.
            String no = payInfo.split("out_trade_no=\"")[1].split("\"")[0];
            if (notify) CssServer.payNotify(no);
            // The signature is the text between "&sign=" (six characters, hence the +6) and
            // "&sign_type=": "...&sign=abc&sign_type=..." yields abc, which is appended again
            // after the echoed payInfo.
            String sign = payInfo.substring(payInfo.indexOf("&sign=") + 6, payInfo.indexOf("&sign_type="));
            return "resultStatus={9000};memo={};result={" + payInfo + "&sign=" + sign + "}";
        }
    }


    /** After signedIn: a bound watch with the given money and one package on sale; the package screen as the side menu opens it. */
    public static PackActivity packScreen(Application app, double money) throws Exception {
        CssServer.addWatch(PID, "ak1", "13900000009");
        CssServer.setMoney(PID, money);
        // Seven bytes, the length the image test expects once the app has downloaded the file.
        String img = CssServer.addFile("g30.png", new byte[] { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 });
        // 30.0 is the price the pay page shows and the amount a paid purchase adds to the balance
        // (10 becomes 40).
        CssServer.addGoods("G30", "30元套餐", "每月通话30分钟", 30.0, 30, 10, 1, img, "g30.png");
        // The follow must succeed with 200 before the main screen is built, so the watch is bound
        // when the side menu opens the package screen.
        assertEquals(200, (int) HttpUtils.newInstance(app).follow_req(PID, "ak1").getStatus());
        BearApplication.getInstance().setCurrentDevice(PID);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_7).performClick();
        Intent i = nextStarted(main);
        assertEquals(PackActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(PackActivity.class, i).setup().get();
    }

    /**
     * Scrolls to the last row so the balance row is laid out, then searches only the visible
     * children by their title text. Returns null until the rows exist, which lets the waits poll
     * it.
     */
    private static TextView moneyValue(ListView lv) {
        lv.setSelection(lv.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        for (int k = 0; k < lv.getChildCount(); k++) {
            View row = lv.getChildAt(k);
            if ("余额".equals(((TextView) row.findViewById(R.id.pack_item_title)).getText().toString())) {
                return (TextView) row.findViewById(R.id.pack_item_value);
            }
        }
        return null;
    }

    @Test
    public void queryTabShowsStatusWithLowMoneyColoured() throws Exception {
        signedIn("13800000001", "secret1");
        PackActivity p = packScreen(app, 1.5);
        p.findViewById(R.id.btn_pack_query).performClick();
        ListView lv = (ListView) p.findViewById(R.id.listView);
        // The query is asynchronous, so the test polls until the balance row appears.
        until(() -> moneyValue(lv) != null);
        assertEquals("1.5元", moneyValue(lv).getText().toString());
        // A balance of 1.5 uses the lownTown colour; a balance of 0 later uses lownZero.
        assertEquals(p.getResources().getColor(R.color.lownTown), moneyValue(lv).getCurrentTextColor());
        assertEquals(PID, ((TextView) p.findViewById(R.id.tv_query_pid)).getText().toString());

        // The query fragment is taken as the second fragment of the manager; refreshData fetches
        // the status again.
        PackQueryFragment q = (PackQueryFragment) p.getSupportFragmentManager().getFragments().get(1);
        CssServer.setMoney(PID, 0);
        q.refreshData();
        until(() -> moneyValue(lv) != null && "0.0元".equals(moneyValue(lv).getText().toString()));
        assertEquals(p.getResources().getColor(R.color.lownZero), moneyValue(lv).getCurrentTextColor());

        // With the server stopped, the next refresh ends in the check_net toast.
        CssServer.stop();
        q.refreshData();
        until(() -> p.getString(R.string.check_net).equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void buyFirstGoods(PackActivity p) throws Exception {
        ListView lv = (ListView) p.findViewById(R.id.pack_buy_listview);
        // Waits for the goods list to load before selecting, then clicks row 0 through the adapter
        // with a freshly made row view. It taps pay and confirms the dialog's positive button.
        until(() -> lv.getAdapter().getCount() > 0);
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        p.findViewById(R.id.btn_pay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
    }

    @Test
    public void goodsWithTheirImagesAndAnUnpaidPurchaseKeepsItsOrder() throws Exception {
        // The cached image is deleted first so img.isFile proves the app downloaded it again.
        File img = new File(utils.common.Config.imagePath + "g30.png");
        img.delete();
        signedIn("13800000001", "secret1");
        PackActivity p = packScreen(app, 10);
        ListView lv = (ListView) p.findViewById(R.id.pack_buy_listview);
        until(() -> lv.getAdapter().getCount() == 1 && img.isFile());
        assertEquals("30元套餐", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("每月通话30分钟", ((TextView) p.findViewById(R.id.tv_describe)).getText().toString());
        assertEquals(7, img.length());
        // Paying with nothing selected only shows a toast, so no order reaches the server.
        p.findViewById(R.id.btn_pay).performClick();
        assertEquals("请选择充值金额", ShadowToast.getTextOfLatestToast());
        buyFirstGoods(p);
        // One trade and a closed progress dialog mean the order was created and the pay step has
        // returned.
        until(() -> CssServer.tradeNos().size() == 1 && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(5, CssServer.tradeState(CssServer.tradeNos().get(0))); // awaiting payment
        until(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        // The balance stays at 10 because the trade was never paid.
        assertEquals(10.0, CssServer.getMoney(PID), 0.001);
    }

    @Test
    public void aLongPressedPackageOpensItsPayPageWhosePayEndsUnpaid() throws Exception {
        File img = new File(utils.common.Config.imagePath + "g30.png");
        img.delete();
        signedIn("13800000001", "secret1");
        PackActivity p = packScreen(app, 10);
        ListView lv = (ListView) p.findViewById(R.id.pack_buy_listview);
        // A child count of 1 means the row is laid out, which the long click below needs.
        until(() -> lv.getChildCount() == 1 && img.isFile());
        lv.getChildAt(0).performLongClick();
        Intent i = nextStarted(p);
        assertEquals(PackPayActivity.class.getName(), i.getComponent().getClassName());
        PackPayActivity pay = Robolectric.buildActivity(PackPayActivity.class, i).setup().get();
        assertEquals("每月通话30分钟", ((TextView) pay.findViewById(R.id.tv_describe)).getText().toString());
        assertEquals("30.0", ((TextView) pay.findViewById(R.id.tv_pack_pay3)).getText().toString());
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) pay.findViewById(R.id.iv_pack_name)).getDrawable();
        // The pay page's image must come from the file the list downloaded, not from the server
        // again.
        assertEquals(img.getPath(), shadowOf(shown.getBitmap()).getCreatedFromPath());
        pay.findViewById(R.id.btn_pcak_pay).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
        until(() -> CssServer.tradeNos().size() == 1);
        assertEquals(5, CssServer.tradeState(CssServer.tradeNos().get(0))); // awaiting payment
        until(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10.0, CssServer.getMoney(PID), 0.001);
    }

    /**
     * Toasts are reset first so the wait returns this report's own reply. p holds the five kept
     * fields in the order CheckPayInfoAsync takes them.
     */
    private static String report(Activity a, String[] p, String no) throws Exception {
        ShadowToast.reset();
        new CheckPayInfoAsync(a, p[0], p[1], p[2], p[3], p[4], no).execute();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    @Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
    public void paidPurchaseIsReportedAndEachReportStateShowsItsMessage() throws Exception {
        // With notify off the server has no payment notice when the app reports, so the app keeps
        // the synchronous result locally under the trade number.
        PaidPayTask.notify = false;
        PaidPayTask.paid = true;
        signedIn("13800000001", "secret1");
        PackActivity p = packScreen(app, 10);
        buyFirstGoods(p);
        until(() -> "支付宝异步通知未到达，暂时保存同步信息".equals(ShadowToast.getTextOfLatestToast()));
        String no = CssServer.tradeNos().get(0);
        // The kept info is split on ')' into its fields, the first being the watch id.
        String[] kept = SPUtils.getPayInfo(p, no).split("\\)");
        assertEquals(PID, kept[0]);
        // A notice of 1.0 against a 30.0 order gives the total-mismatch reply.
        CssServer.payNotify(no, 1.0);
        assertEquals("总金额与支付宝异步通知的金额不一致", report(p, kept, no));
        CssServer.payNotify(no, 30.0);
        // After the correct 30.0 notice, replacing the fourth field with "forged" fails the
        // signature check, and replacing the fifth with "0.01" fails the amount check. The
        // unchanged fields then succeed: the balance goes from 10 to 40 and the kept info is
        // cleared to "". A repeat report gets the already-processed reply.
        assertEquals("核对签名错误", report(p, new String[] { kept[0], kept[1], kept[2], "forged", kept[4] }, no));
        assertEquals("同步金额与订单内部的商品金额不一致", report(p, new String[] { kept[0], kept[1], kept[2], kept[3], "0.01" }, no));
        assertEquals("充值成功", report(p, kept, no));
        assertEquals(40.0, CssServer.getMoney(PID), 0.001);
        assertEquals("", SPUtils.getPayInfo(p, no));
        assertEquals("订单已被处理", report(p, kept, no));

        PaidPayTask.notify = true; // Alipay's notification arrives before the app reports
        buyFirstGoods(p);
        // A second paid purchase adds another 30, so the balance is 70, which the >69 check
        // accepts.
        until(() -> "充值成功".equals(ShadowToast.getTextOfLatestToast()) && CssServer.getMoney(PID) > 69);
    }
}
