/*
 * Robolectric tests for the order detail page, run against the test server. page() signs in,
 * stores the config reply in the static TongchengApplication.UserChuxingConfig, sets a device
 * position and grabs a prepared order through the app's own calls. Each test then taps the page's
 * buttons, menu items and dialogs. It checks both the text on screen and the status the server
 * records for the order. confirm() presses a dialog's positive button and idles the main looper
 * before the next check, and static NetworkController.HOST is changed to test replies that never
 * arrive.
 */
package com.velvinex.tongchengservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.ChuxingConfig;
import com.velvinex.tongchengservice.model.ChuxingLocation;
import com.velvinex.tongchengservice.standin.ServerStandIn;
import com.velvinex.tongchengservice.ui.OrderInfoActivity;
import com.velvinex.tongchengservice.ui.RouteSearchActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class OrderInfoTest extends AppTestBase {
    /**
     * Id of the order that page() grabbed. The server-side checks read it, so page() has to run
     * before them in each test that uses it.
     */
    private int id;

    /** Signs in with the reasons loaded and a position, grabs an order and opens its page once loaded. */
    private OrderInfoActivity page() {
        signIn("13800001201", "secret1");
        // The reply's retObj is written to a static field. The await on the next line holds the
        // flow until that field is non-null, so the page never opens without the config.
        NetworkController.GetChuxingConfig(app, r -> TongchengApplication.UserChuxingConfig = (ChuxingConfig) r.retObj);
        await(() -> TongchengApplication.UserChuxingConfig != null);
        ChuxingLocation here = new ChuxingLocation();
        here.setLat(30.27);
        here.setLng(120.15);
        TongchengApplication.getInstance().setmChuxingLocation(here);
        ServerStandIn.Order o = new ServerStandIn.Order();
        o.smenpai = "3号楼";
        o.remark = "轻放";
        o.tip = 2;
        // grab adds the order to the server and has the signed-in driver take it with VieOrder, so
        // the page opens on an order that is already grabbed.
        id = OrderListTest.grab(server, o);
        OrderInfoActivity a = show(id);
        // The first step button reading 抵达取货点 marks the loaded state that every page() test starts
        // from.
        await(() -> text(a, R.id.action_btn_1).equals("抵达取货点"));
        return a;
    }

    private OrderInfoActivity show(int order) {
        return open(OrderInfoActivity.class, new Intent(app, OrderInfoActivity.class).putExtra("order_id", order));
    }

    private static String text(Activity a, int... views) {
        StringBuilder s = new StringBuilder();
        // Joins the views' texts with | between them. The first text gets no separator because the
        // builder is still empty, so views reading 待取货 and 轻放 give 待取货|轻放.
        for (int v : views) s.append(s.length() == 0 ? "" : "|").append(((TextView) a.findViewById(v)).getText());
        return s.toString();
    }

    /** Presses the latest dialog's positive button; its listener runs from the main looper. */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void cancelWithReason(OrderInfoActivity a, int reason) {
        shadowOf(a).clickMenuItem(R.id.cancel_action);
        // reason is a zero-based index into the list in the cancel dialog, so 2 picks the third
        // entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(reason);
        confirm();
    }

    @Test
    public void grabbedOrderIsSteppedToSignedOffWithCallAndNavigation() {
        OrderInfoActivity a = page();
        // 3号楼 and 轻放 come from the order built in page(). The six views are joined in the order
        // they are passed here.
        assertEquals("待取货|订单金额：￥12.00元|取货点 3号楼|寄件人 13900000001|解放路88号|用户备注：轻放",
                text(a, R.id.status, R.id.order_amount, R.id.sname, R.id.struename, R.id.eaddress, R.id.user_beizhu));
        // action_btn_2 opens a list dialog. Confirming its first entry is expected to start an
        // ACTION_CALL intent to the sender number shown above.
        a.findViewById(R.id.action_btn_2).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        confirm();
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:13900000001", call.getAction() + " " + call.getDataString());
        a.findViewById(R.id.daohanganniu1).performClick();
        Intent nav = shadowOf(a).getNextStartedActivity();
        assertEquals(RouteSearchActivity.class.getName(), nav.getComponent().getClassName());
        // These extras differ from the device position set in page() (30.27, 120.15), so
        // navigation does not reuse that position. A delta of 0 demands exact values.
        assertEquals(30.2741, nav.getDoubleExtra("lat", 0), 0);
        assertEquals(120.1551, nav.getDoubleExtra("lng", 0), 0);
        // Each pass taps the step button, confirms, and expects the next label. The empty last
        // entry means the button is gone after the final step. These four steps take the order
        // from grabbed to status 6.
        for (String next : new String[]{"开始配送", "抵达收货点", "确认签收", ""}) {
            a.findViewById(R.id.action_btn_1).performClick();
            confirm();
            await(() -> next.isEmpty() ? a.findViewById(R.id.action_btn_1).getVisibility() == View.GONE
                    : text(a, R.id.action_btn_1).equals(next));
        }
        assertEquals(6, server.orderStatus(id));
        assertEquals("已完成", text(a, R.id.status));
    }

    @Test
    public void aReloadThatFindsTheOrderGrabbedShowsTheStepButtonAgain() {
        signIn("13800001203", "secret1");
        // addOrder alone leaves the order untaken, so the page shows 待接单 and hides the step
        // button.
        int open = server.addOrder(new ServerStandIn.Order());
        OrderInfoActivity a = show(open);
        await(() -> text(a, R.id.status).equals("待接单"));
        assertEquals(View.GONE, a.findViewById(R.id.action_btn_1).getVisibility());
        // The same driver grabs the order outside the page. The test waits for server status 2
        // before calling onRefresh, so the reload cannot read the old state.
        NetworkController.VieOrder(app, String.valueOf(open), r -> { });
        await(() -> server.orderStatus(open) == 2);
        a.onRefresh();
        await(() -> a.findViewById(R.id.action_btn_1).getVisibility() == View.VISIBLE);
        assertEquals("抵达取货点", text(a, R.id.action_btn_1));
    }

    @Test
    public void cancellingWithoutTappingAReasonSendsTheOneShownChecked() {
        OrderInfoActivity a = page();
        // No list item is clicked before confirming, so the reason shown checked when the dialog
        // opens is the one sent. Status 7 is the cancelled state, the same one the appeal test
        // reaches.
        shadowOf(a).clickMenuItem(R.id.cancel_action);
        confirm();
        await(a::isFinishing);
        assertEquals(7, server.orderStatus(id));
    }

    @Test
    public void appealIsFiledAndOrderCancelledWithTheChosenReason() {
        OrderInfoActivity a = page();
        shadowOf(a).clickMenuItem(R.id.shensu_action);
        // follow returns the activity the appeal menu item started, which holds the content field
        // and the submit button.
        Activity appeal = follow(a);
        // An empty submit is refused with a toast. server.appeals later holds exactly the one text
        // submitted after it.
        appeal.findViewById(R.id.submit).performClick();
        assertEquals("请填写申诉内容", ShadowToast.getTextOfLatestToast());
        ((EditText) appeal.findViewById(R.id.content)).setText("收件人拒收");
        appeal.findViewById(R.id.submit).performClick();
        await(appeal::isFinishing);
        assertEquals(Collections.singletonList("收件人拒收"), server.appeals(id));
        // The appeal alone leaves the order open. Cancelling afterwards with reason index 2
        // finishes the page and sets status 7.
        cancelWithReason(a, 2);
        await(a::isFinishing);
        assertEquals(7, server.orderStatus(id));
    }

    @Test
    public void refusalsShowTheServersMessageAndNoAnswerTheNetworkError() {
        OrderInfoActivity a = page();
        a.findViewById(R.id.action_btn_1).performClick();
        // another call advances the order while the page's confirm dialog is open
        NetworkController.ChangeOrderToArrivals(app, id, 0, 0, r -> { });
        await(() -> server.orderStatus(id) == 3);
        // Confirming now sends the arrival step for an order the server already has at status 3.
        // The server's refusal text appears as a toast.
        confirm();
        awaitToast("订单状态不正确");
        NetworkController.ChangeOrderToStart(app, id, 0, 0, r -> { });
        await(() -> server.orderStatus(id) == 4);
        // That refusal text was already shown once, so only a higher toast count proves the cancel
        // produced a new toast.
        int toasts = ShadowToast.shownToastCount();
        cancelWithReason(a, 0);
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("订单状态不正确", ShadowToast.getTextOfLatestToast());
        // A refused cancel keeps the page open and leaves the server status at 4.
        assertFalse(a.isFinishing());
        assertEquals(4, server.orderStatus(id));
        // A second driver opening the same order is expected to get the server's 这不是您的订单 refusal.
        signIn("13800001202", "secret1");
        show(id);
        awaitToast("这不是您的订单");
        // No server answers at this address, so the next step request fails. The app's own
        // network_error string is shown instead of a server message.
        NetworkController.HOST = "http://127.0.0.1:1";
        a.findViewById(R.id.action_btn_1).performClick();
        confirm();
        awaitToast(app.getString(R.string.network_error));
    }
}
