/*
 * Robolectric tests of the account's bill list (PackBillActivity) and a watch's top-up records
 * (PackBillByPidActivity), using orders placed through PackActivity's buy flow against CssServer.
 * PaidPayTask, installed as a shadow, replaces the payment step, and its static paid flag decides
 * whether each purchase is paid or left waiting. A pending bill can be paid again from the list,
 * and each list refreshes on a pull. Both lists are also checked to show from the local table
 * while the server is stopped.
 */
package linktop.bw.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kidproject.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import cssserver.CssServer;
import linktop.bw.fragment.PackTest;
import linktop.bw.fragment.PackTest.PaidPayTask;
import support.AppTest;
import utils.nets.HttpUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 47 and 48: the account's bills (a pending one paid again) and the watch's top-up records. */
@Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk.app")
public class PackBillTest extends AppTest {

    /**
     * The PaidPayTask flags are static and keep their values between tests, so notify is set again
     * before each test.
     */
    @Before
    public void paymentsNotified() throws Exception {
        PaidPayTask.notify = true;
    }

    /**
     * Builds the row view for position i straight from the adapter, so no layout pass is needed to
     * read it.
     */
    private static View row(ListView lv, int i) {
        return lv.getAdapter().getView(i, null, lv);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A pull on the list, as the layout ends one: refreshing already on when it calls its listener. */
    private static void pull(Activity a) {
        SwipeRefreshLayout s = (SwipeRefreshLayout) a.findViewById(R.id.swipeRefreshLayout);
        s.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(s, "mListener")).onRefresh();
    }

    /** A second paid top-up, bought on the package screen; the open list shows it once pulled. */
    private static void pulledAfterASecondTopUp(PackActivity p, Activity a, ListView lv, int rows) throws Exception {
        // The toast is reset so that the wait below matches the new success toast, not one left
        // over from an earlier purchase.
        ShadowToast.reset();
        PaidPayTask.paid = true;
        PackTest.buyFirstGoods(p);
        until(() -> "充值成功".equals(ShadowToast.getTextOfLatestToast()));
        pull(a);
        // rows is the expected adapter count after the refresh, month headers included where the
        // list shows them.
        until(() -> lv.getAdapter().getCount() == rows);
    }

    @Test
    public void billsByMonthAndAPendingBillPaidAgain() throws Exception {
        signedIn("13800000001", "secret1");
        PackActivity p = PackTest.packScreen(app, 10);
        // The order is created but left unpaid, so it appears in the bill list as waiting for
        // payment.
        PaidPayTask.paid = false; // the user leaves Alipay unpaid: the order waits for payment
        PackTest.buyFirstGoods(p);
        until(() -> CssServer.tradeNos().size() == 1);
        p.findViewById(R.id.shell_tb_right).performClick();
        Intent i = nextStarted(p);
        PackBillActivity b = Robolectric.buildActivity(PackBillActivity.class, i).setup().get();
        ListView lv = (ListView) b.findViewById(R.id.pinnedSectionListView);
        // Two rows: the month header and the one pending bill.
        until(() -> lv.getAdapter().getCount() == 2);
        String no = CssServer.tradeNos().get(0);
        // The first ten characters of the trade number are read as epoch seconds and formatted as
        // yyyy-MM; the header must contain the month part after the dash.
        String month = new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date(Long.parseLong(no.substring(0, 10)) * 1000));
        assertTrue(text(row(lv, 0), R.id.remotemonitor_tv_date), text(row(lv, 0), R.id.remotemonitor_tv_date).contains(month.substring(5)));
        // A pending row shows the wait-for-payment layout, with the amount in tv_bill_money2.
        assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.layout_wait_pay).getVisibility());
        assertEquals("+30.0", text(row(lv, 1), R.id.tv_bill_money2));

        ShadowToast.reset();
        // Paying the pending bill again while paid is false fails with a toast; with paid true it
        // succeeds, and the row then shows the amount in tv_bill_money and its trade state becomes
        // 0.
        lv.performItemClick(row(lv, 1), 1, 0); // paid again, still unpaid
        until(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
        PaidPayTask.paid = true;
        lv.performItemClick(row(lv, 1), 1, 0);
        until(() -> "充值成功".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> lv.getAdapter().getCount() == 2 && "+30.0".equals(text(row(lv, 1), R.id.tv_bill_money)));
        assertEquals(0, CssServer.tradeState(no));
        assertEquals(40.0, CssServer.getMoney(PackTest.PID), 0.001);
        pulledAfterASecondTopUp(p, b, lv, 3); // the month's header and its two bills

        // the bills are kept in the local table: with the server down they still show
        CssServer.stop();
        PackBillActivity again = Robolectric.buildActivity(PackBillActivity.class, i).setup().get();
        ListView lv2 = (ListView) again.findViewById(R.id.pinnedSectionListView);
        assertEquals(3, lv2.getAdapter().getCount());
        assertEquals(View.GONE, again.findViewById(R.id.iv_empty_prompt).getVisibility()); // no "no bills" picture over them
        assertEquals("+30.0", text(row(lv2, 1), R.id.tv_bill_money));
    }

    @Test
    public void billsAreAskedForTheSignedInAccount() throws Exception {
        signedIn("13800000001", "secret1");
        followed(app, PackTest.PID, "ak1", "13900000009");
        // The order is created directly over HttpUtils for the signed-in account, and the current
        // device is set by hand, because the bill screen is started with no intent extras here.
        HttpUtils.newInstance(app).create_tradeno(PackTest.PID, "13800000001@accounts.example",
                "[{\"code\":\"G30\",\"price\":\"30.0\",\"minute\":\"30\",\"rec_num\":\"10\",\"month_num\":\"1\",\"num\":\"1\"}]");
        BearApplication.deviceId = PackTest.PID;
        PackBillActivity b = Robolectric.buildActivity(PackBillActivity.class).setup().get();
        ListView lv = (ListView) b.findViewById(R.id.pinnedSectionListView);
        until(() -> lv.getAdapter().getCount() == 2);
        assertEquals("+30.0", text(row(lv, 1), R.id.tv_bill_money2));
    }

    @Test
    public void watchTopUpRecordsFromTheQueryTab() throws Exception {
        signedIn("13800000001", "secret1");
        PackActivity p = PackTest.packScreen(app, 10);
        // Of the two orders only the paid one counts, so the records list starts with a single row
        // and no header.
        PaidPayTask.paid = false; // one order left unpaid, one paid: only the paid one is a top-up
        PackTest.buyFirstGoods(p);
        until(() -> CssServer.tradeNos().size() == 1);
        PaidPayTask.paid = true;
        PackTest.buyFirstGoods(p);
        until(() -> "充值成功".equals(ShadowToast.getTextOfLatestToast()));
        p.findViewById(R.id.btn_pack_query).performClick();
        p.findViewById(R.id.tv_query_bill).performClick();
        Intent i = nextStarted(p);
        assertEquals(PackBillByPidActivity.class.getName(), i.getComponent().getClassName());
        PackBillByPidActivity r = Robolectric.buildActivity(PackBillByPidActivity.class, i).setup().get();
        assertTrue(((TextView) r.findViewById(R.id.tv_pid)).getText().toString().endsWith(PackTest.PID));
        ListView lv = (ListView) r.findViewById(R.id.pinnedSectionListView);
        until(() -> lv.getAdapter().getCount() > 0);
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("+30.0", text(row(lv, 0), R.id.tv_bill_money));
        // The record's name carries the buyer's account number in parentheses.
        assertTrue(text(row(lv, 0), R.id.tv_bill_name).contains("(13800000001)"));
        pulledAfterASecondTopUp(p, r, lv, 2);
        CssServer.stop(); // the record is kept in the local table: with the server down it still shows
        PackBillByPidActivity again = Robolectric.buildActivity(PackBillByPidActivity.class, i).setup().get();
        ListView lv2 = (ListView) again.findViewById(R.id.pinnedSectionListView);
        // The local records are waited for instead of asserted at once; the check needs both rows
        // present and the empty picture hidden.
        until(() -> lv2.getAdapter().getCount() == 2 && again.findViewById(R.id.iv_empty).getVisibility() == View.GONE);
    }
}
