/*
 * Robolectric tests for the driver's order history. Orders are created on the server and grabbed
 * through the app's own VieOrder call. Then OrderListActivity is opened, and its XListView rows,
 * its footer and an item tap are checked. The list adapter has a header at position 0 and a footer
 * at the last position. The helpers therefore subtract 2 from getCount or skip those two
 * positions, and the footer's first child is the 查看更多 view that loads the next page.
 */
package com.velvinex.tongchengservice;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.standin.ServerStandIn;
import com.velvinex.tongchengservice.ui.OrderInfoActivity;
import com.velvinex.tongchengservice.ui.OrderListActivity;
import com.velvinex.tongchengservice.ui.view.xlistview.XListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class OrderListTest extends AppTestBase {

    /** A customer's order grabbed by the signed-in driver through the app's own call; returns its id. */
    static int grab(ServerStandIn server, ServerStandIn.Order o) {
        int id = server.addOrder(o);
        // A one-element array is used because a lambda cannot assign to a local variable. The
        // await below waits for the callback to fill it, so the order is grabbed before the id is
        // returned.
        NetworkController.Result[] got = new NetworkController.Result[1];
        NetworkController.VieOrder(RuntimeEnvironment.getApplication(), String.valueOf(id), r -> got[0] = r);
        await(() -> got[0] != null);
        return id;
    }

    private int grab(String sname) {
        ServerStandIn.Order o = new ServerStandIn.Order();
        o.sname = sname;
        return grab(server, o);
    }

    private XListView history(int rows) {
        XListView list = open(OrderListActivity.class).findViewById(R.id.pull_refresh_list);
        // getCount includes the header and the footer, so 3 rows means a count of 5.
        await(() -> list.getCount() - 2 == rows);
        return list;
    }

    /** The rows' pick-up names, header and footer left out. */
    private static List<String> rows(XListView list) {
        List<String> names = new ArrayList<>();
        // Positions 1 to getCount()-2 are the data rows. For example, a count of 5 reads positions
        // 1, 2 and 3.
        for (int i = 1; i < list.getCount() - 1; i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.sname)).getText().toString().trim());
        }
        return names;
    }

    /** The footer's 查看更多. */
    static TextView more(XListView list) {
        ListAdapter a = list.getAdapter();
        // The last adapter position is the footer, and its first child is the text view that gets
        // clicked.
        return (TextView) ((ViewGroup) a.getView(a.getCount() - 1, null, list)).getChildAt(0);
    }

    /** Loads more while no server answers, then again once it does. */
    static void loadMoreAfterAFailure(ServerStandIn server, XListView list) {
        // With this host the first load fails. The footer reading 查看更多 again marks the end of that
        // failed attempt, and only then is the real host put back for the second tap.
        NetworkController.HOST = "http://127.0.0.1:1";
        more(list).performClick();
        await(() -> more(list).getText().toString().equals("查看更多"));
        NetworkController.HOST = server.url();
        more(list).performClick();
    }

    @Test
    public void historyShowsTheDriversOrdersNewestFirstAndOpensTheTappedOne() {
        signIn("13800001102", "secret1");
        // An order grabbed by a different driver must not appear in this driver's history.
        grab("别人的");
        signIn("13800001101", "secret1");
        int[] ids = {grab("甲"), grab("乙"), grab("丙")};
        XListView list = history(3);
        assertEquals(Arrays.asList("丙", "乙", "甲"), rows(list));
        assertEquals(View.GONE, more(list).getVisibility());
        // Position 2 counts the header at 0, so it is the second row, 乙, whose id is ids[1].
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        Intent next = shadowOf((OrderListActivity) list.getContext()).getNextStartedActivity();
        assertEquals(OrderInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(ids[1], next.getIntExtra("order_id", 0));
    }

    @Test
    public void aPageOfExactlyTenLoadsMoreEvenAfterAFailedLoadAndAShortPageStops() {
        signIn("13800001103", "secret1");
        List<String> newestFirst = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            grab("点" + i);
            // Inserting at index 0 leaves the list newest first, from 点11 down to 点0.
            newestFirst.add(0, "点" + i);
        }
        // Twelve orders give a full first page of 10, so the footer stays visible.
        XListView list = history(10);
        assertEquals(View.VISIBLE, more(list).getVisibility());
        loadMoreAfterAFailure(server, list);
        await(() -> list.getCount() - 2 == 12);
        assertEquals(newestFirst, rows(list));
        // The second page holds only 2 rows, fewer than 10, so the footer is hidden.
        assertEquals(View.GONE, more(list).getVisibility());
    }
}
