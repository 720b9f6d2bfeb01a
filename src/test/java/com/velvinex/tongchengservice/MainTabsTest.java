/*
 * Tests MainActivity's order tabs: nearby pending orders while on line, the in-progress tabs that
 * step a grabbed order to signed off, paging and timed refresh, and XListView's pull-to-refresh
 * and load-more rules. Orders are put on the test server, a driver is signed in, and a location
 * fix is fed to the screen by hand before rows are read. The small helpers read a tab's XListView
 * by fragment tag and build its rows through the adapter, as the list itself would.
 */
package com.velvinex.tongchengservice;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.BaseResponse;
import com.velvinex.tongchengservice.standin.ServerStandIn;
import com.velvinex.tongchengservice.ui.DingweiActivity;
import com.velvinex.tongchengservice.ui.JiedanShezhiActivity;
import com.velvinex.tongchengservice.ui.MainActivity;
import com.velvinex.tongchengservice.ui.OrderInfoActivity;
import com.velvinex.tongchengservice.ui.OrderListActivity;
import com.velvinex.tongchengservice.ui.QianbaoActivity;
import com.velvinex.tongchengservice.ui.ShezhiActivity;
import com.velvinex.tongchengservice.ui.view.xlistview.XListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTabsTest extends AppTestBase {

    private static XListView list(MainActivity main, int tab) {
        return main.getSupportFragmentManager().findFragmentByTag("tab" + tab).getView().findViewById(R.id.pull_refresh_list);
    }

    private static int rows(XListView list) {
        // The wrapped adapter's count leaves out the pull header and the footer that the header
        // adapter adds.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /** Row i as the list builds it (its pull header is row 0 of the list). */
    private static View row(XListView list, int i) {
        return list.getAdapter().getView(i + 1, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void confirm() {
        // Presses OK on the latest confirm dialog; grabbing and stepping an order each ask for
        // confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void homeTabShowsNearbyOrdersWhileOnLineAndGrabsOne() {
        ServerStandIn.Order near = new ServerStandIn.Order(), far = new ServerStandIn.Order();
        near.amount = 12;
        near.tip = 3;
        // The far order's pickup is 0.018° of latitude north of the fix (30.2921 − 30.2741), about
        // 2.0 km, which is the "2.00公里" checked for row 1.
        far.slat = 30.2921;
        server.addOrder(far);
        int nearId = server.addOrder(near);
        signIn("13800000151", "secret1");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source gets a 1000 ms duration so that the alert sound can be prepared and
        // started; each created player is recorded.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity main = open(MainActivity.class);
        Switch online = main.findViewById(R.id.online);
        XListView pending = list(main, 0);
        // The fix is given while off line: the switch stays off and no orders load until the
        // driver goes on line.
        main.onLocationChanged(fix(30.2741, 120.1551));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(online.isChecked());
        assertEquals(0, rows(pending));

        online.performClick();
        await(() -> rows(pending) == 2);
        View row = row(pending, 0);
        assertEquals("￥12.00", text(row, R.id.dingdanjine));
        assertEquals("小费:￥3.00", text(row, R.id.xiaofeijine));
        // The near order's pickup lies at the fix, giving 0.00 km, while its delivery distance is
        // 2.19 km.
        assertEquals("0.00公里", text(row, R.id.sdistance));
        assertEquals("2.19公里", text(row, R.id.edistance));
        assertEquals("2.00公里", text(row(pending, 1), R.id.sdistance));
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // The arrival of new orders vibrates for 1000 ms and plays voice_assign_notice_2.
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        assertEquals(R.raw.voice_assign_notice_2, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        row.findViewById(R.id.btn_jiedan).performClick();
        confirm();
        // The grab is confirmed by the server before the order screen opens, so the test waits for
        // the start request instead of reading it at once.
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent grabbed = shadowOf(main).getNextStartedActivity();
        assertEquals(OrderInfoActivity.class.getName(), grabbed.getComponent().getClassName());
        assertEquals(nearId, grabbed.getIntExtra("order_id", 0));
        // After the grab the server holds the order at status 2.
        assertEquals(2, server.orderStatus(nearId));
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine's init is fired by hand, and only then is the spoken text checked, so text
        // asked for before init must be held until the engine is ready.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("抢单成功，请尽快前往取货点", tts.getLastSpokenText());

        vibrator.cancel();
        // Going off line empties the list at once; going back on line reloads only the far order,
        // since the near one is now grabbed.
        online.performClick();
        assertEquals(0, rows(pending));
        online.performClick();
        await(() -> rows(pending) == 1);
        assertEquals("￥10.00", text(row(pending, 0), R.id.dingdanjine));
        // The vibration cancelled above stays off, so the reload of an order that was already
        // shown starts no new alert.
        assertFalse(shadowOf(vibrator).isVibrating());

        Class<?>[] screens = {OrderListActivity.class, QianbaoActivity.class, JiedanShezhiActivity.class,
                DingweiActivity.class, ShezhiActivity.class};
        int[] items = {R.id.order_list_action, R.id.qianbao_action, R.id.jiedan_action, R.id.dingwei_action, R.id.shezhi_action};
        // Each menu item opens the screen at the same index in screens.
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }

        // A second driver trying to grab the same order is refused with the server's message that
        // the order is already taken.
        signIn("13800000152", "secret1");
        BaseResponse[] refused = new BaseResponse[1];
        NetworkController.VieOrder(app, String.valueOf(nearId), r -> refused[0] = (BaseResponse) r.retObj);
        await(() -> refused[0] != null);
        assertFalse(refused[0].isResult());
        assertEquals("订单已被抢", refused[0].getMessage());
    }

    private static void step(View row) {
        row.findViewById(R.id.action_btn_1).performClick();
        confirm();
    }

    @Test
    public void inProgressTabsStepAGrabbedOrderToSignedOff() {
        // The order is grabbed through NetworkController before the screen opens, so tab 1 loads
        // it as in progress.
        int id = server.addOrder(new ServerStandIn.Order());
        signIn("13800000161", "secret1");
        NetworkController.Result[] grabbed = new NetworkController.Result[1];
        NetworkController.VieOrder(app, String.valueOf(id), r -> grabbed[0] = r);
        await(() -> grabbed[0] != null);
        MainActivity main = open(MainActivity.class);
        main.onLocationChanged(fix(30.2741, 120.1551));
        main.findViewById(R.id.tab1).performClick();
        XListView tab1 = list(main, 1);
        await(() -> rows(tab1) == 1);
        // stale keeps the row as first built; its data is not refreshed when the tab reloads.
        View stale = row(tab1, 0);
        assertEquals("抵达取货点", text(stale, R.id.action_btn_1));
        NetworkController.HOST = "http://127.0.0.1:1";
        // With the host unreachable, the first step fails with the network error and the order
        // does not move.
        step(stale);
        awaitToast(app.getString(R.string.network_error));
        NetworkController.HOST = server.url();
        step(stale);
        await(() -> text(row(tab1, 0), R.id.action_btn_1).equals("开始配送"));
        // Stepping the stale row again resends the state it was built with, and the server refuses
        // it as a wrong order status.
        step(stale);
        awaitToast("订单状态不正确");
        // A freshly built row steps from "start delivery", which moves the order out of tab 1 and
        // into tab 2.
        step(row(tab1, 0));
        await(() -> rows(tab1) == 0);

        main.findViewById(R.id.tab2).performClick();
        XListView tab2 = list(main, 2);
        await(() -> rows(tab2) == 1);
        assertEquals("抵达收货点", text(row(tab2, 0), R.id.action_btn_1));
        step(row(tab2, 0));
        await(() -> text(row(tab2, 0), R.id.action_btn_1).equals("确认签收"));
        step(row(tab2, 0));
        await(() -> rows(tab2) == 0);
        // The order ends at status 6 after four steps from status 2, the status it had when
        // grabbed.
        assertEquals(6, server.orderStatus(id));
    }

    @Test
    public void pendingTabPagesAndItsTimerRefreshesFromPageOneAtTheChosenPace() throws Exception {
        // shuaxinmoshi picks the pending tab's refresh pace; pace 2 is expected to give a period
        // of one hour.
        TongchengApplication.shuaxinmoshi = 2;
        for (int i = 0; i < 11; i++) {
            server.addOrder(new ServerStandIn.Order());
        }
        signIn("13800000171", "secret1");
        MainActivity main = open(MainActivity.class);
        main.onLocationChanged(fix(30.2741, 120.1551));
        main.findViewById(R.id.online).performClick();
        XListView pending = list(main, 0);
        // The first page holds 10 of the 11 orders.
        await(() -> rows(pending) == 10);
        Object tab = main.getSupportFragmentManager().findFragmentByTag("tab0");
        // the timer's period: its first run is due 5 s after it was set
        long period = System.currentTimeMillis() + 5000 - ((TimerTask) field(tab, "task0")).scheduledExecutionTime();
        assertEquals(60 * 60 * 1000, period, 60 * 1000);
        OrderListTest.more(pending).performClick();
        await(() -> rows(pending) == 11);
        ((Handler) field(tab, "handler0")).sendEmptyMessage(1);
        await(() -> rows(pending) == 10);
    }

    @Test
    public void inProgressTabLoadsTheLostPageAfterAFailedLoad() {
        signIn("13800000181", "secret1");
        for (int i = 0; i < 12; i++) {
            OrderListTest.grab(server, new ServerStandIn.Order());
        }
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.tab1).performClick();
        XListView tab1 = list(main, 1);
        await(() -> rows(tab1) == 10);
        // With 12 orders only page 2 remains; reaching 12 proves that the failed page is asked for
        // again rather than skipped, because skipping to page 3 would leave the list at 10.
        OrderListTest.loadMoreAfterAFailure(server, tab1);
        await(() -> rows(tab1) == 12);
    }

    private static void pull(XListView list, float dy) {
        // A down, a move by dy and an up, 10 ms apart, make one vertical drag at the top of the
        // list.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 10 + dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 10 + dy, 0));
    }

    @Test
    public void listRefreshesOnlyOnAPullPastItsHeaderAndLoadsMoreOnlyWhileEnabled() {
        XListView list = new XListView(app);
        list.setAdapter(new ArrayAdapter<String>(app, 0));
        int[] calls = new int[2];
        list.setXListViewListener(new XListView.IXListViewListener() {
            public void onRefresh() {
                calls[0]++;
            }

            public void onLoadMore() {
                calls[1]++;
            }
        });
        // Scaling by density turns 60 dp into pixels.
        float header = 60 * app.getResources().getDisplayMetrics().density * 1.8f; // the pull that opens the header fully
        // A pull of 90% of that distance does not trigger a refresh.
        pull(list, header * 0.9f);
        assertEquals(0, calls[0]);
        pull(list, header * 1.2f);
        // A second full pull while refreshing is ignored, so the count stays at 1 until
        // stopRefresh.
        pull(list, header * 1.2f);
        assertEquals(1, calls[0]);
        list.stopRefresh();
        pull(list, header * 1.2f);
        assertEquals(2, calls[0]);
        list.stopRefresh();

        // The footer is the adapter's last item, and clicks go to its first child.
        View footer = ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
        list.setPullLoadEnable(false);
        footer.performClick();
        assertEquals(0, calls[1]);
        list.setPullLoadEnable(true);
        footer.performClick();
        // As with refresh, a second click while loading is ignored until stopLoadMore.
        footer.performClick();
        assertEquals(1, calls[1]);
        list.stopLoadMore();
        footer.performClick();
        assertEquals(2, calls[1]);
    }
}
