/*
 * Tests the route screen and the locating screen with AMap results built by hand. The SDK's route
 * searches here end in error 1804, so the test pulls the screen's route listener out by reflection
 * and feeds it drive and ride results, then checks the description text, the line colours drawn,
 * the navigation dialog or intent, and sensor cleanup. The locating screen is fed a failed fix and
 * then a good one, to check retry and display.
 */
package com.velvinex.tongchengservice;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RideStep;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.TMC;
import com.autonavi.amap.mapcore.interfaces.IPolyline;
import com.velvinex.tongchengservice.ui.DingweiActivity;
import com.velvinex.tongchengservice.ui.RouteSearchActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapScreensTest extends AppTestBase {
    private static final LatLonPoint A = new LatLonPoint(30.27, 120.15), B = new LatLonPoint(30.26, 120.16),
            C = new LatLonPoint(30.25, 120.17);

    /** The colours of the lines on the screen's map (AMap 6.9.2 keeps them in its overlay layer). */
    private static List<Integer> lines(RouteSearchActivity screen) throws Exception {
        List<Integer> colors = new ArrayList<>();
        // Walks private fields of the map down to its overlay list and keeps only polylines, in
        // draw order; the field names are the SDK's own.
        for (Object o : (List<?>) field(field(field(field(screen, "aMap"), "a"), "T"), "e")) {
            if (o instanceof IPolyline) colors.add(((IPolyline) o).getColor());
        }
        return colors;
    }

    private static TMC tmc(String status, LatLonPoint... line) {
        // One traffic segment: status text plus the points it covers.
        TMC t = new TMC();
        t.setStatus(status);
        t.setPolyline(Arrays.asList(line));
        return t;
    }

    private static void awaitToasts(int n) {
        // Waits for a count, not a text, because a repeated toast of the same text would satisfy
        // awaitToast at once.
        await(() -> ShadowToast.shownToastCount() == n);
    }

    @Test
    public void routeIsDrawnAndDescribedAndNavigationNeedsTheApp() throws Exception {
        Intent in = new Intent(app, RouteSearchActivity.class).putExtra("lat", C.getLatitude())
                .putExtra("lng", C.getLongitude()).putExtra("address", "解放路88号").putExtra("title", "取货路线");
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        // An accelerometer is added so the screen has a sensor to register for; the last lines
        // check that it unregisters.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ActivityController<RouteSearchActivity> shown = Robolectric.buildActivity(RouteSearchActivity.class, in).setup();
        RouteSearchActivity screen = shown.get();
        RouteSearch.OnRouteSearchListener listener =
                (RouteSearch.OnRouteSearchListener) field(field(field(screen, "mRouteSearch"), "a"), "a");
        screen.onLocationChanged(fix(A.getLatitude(), A.getLongitude()));
        awaitToast("1804"); // the SDK's own answer here: its route server can't be reached
        DriveStep step = new DriveStep();
        step.setPolyline(Arrays.asList(A, B, C));
        step.setTMCs(Arrays.asList(tmc("拥堵", A, B), tmc("畅通", B, C)));
        DrivePath drive = new DrivePath();
        drive.setDistance(1500);
        // 1500 m is shown as 1.5 km, and 1530 s as 25 min (1530 / 60 = 25.5, with the fraction
        // dropped).
        drive.setDuration(1530);
        drive.setSteps(Arrays.asList(step));
        DriveRouteResult driveResult = new DriveRouteResult();
        driveResult.setPaths(Arrays.asList(drive));
        driveResult.setStartPos(A);
        driveResult.setTargetPos(C);
        // 1000 is the result code that the screen draws and describes; other codes end as toasts
        // like 1804.
        listener.onDriveRouteSearched(driveResult, 1000);
        TextView desc = screen.findViewById(R.id.desc);
        assertEquals("距离：1.5公里  预计用时：25分钟", desc.getText().toString());
        // Each traffic segment is drawn in its own colour: congested (A–B) red and clear (B–C)
        // green.
        assertEquals(Arrays.asList(Color.RED, Color.GREEN), lines(screen));

        // Tapping the ride option starts a new search, whose failure is a second 1804 toast.
        screen.findViewById(R.id.qiche).performClick();
        awaitToasts(2);
        assertEquals("1804", ShadowToast.getTextOfLatestToast());
        RideStep rideStep = new RideStep();
        rideStep.setPolyline(Arrays.asList(A, B, C));
        RidePath ride = new RidePath();
        ride.setDistance(800);
        ride.setDuration(4000);
        ride.setSteps(Arrays.asList(rideStep));
        RideRouteResult rideResult = new RideRouteResult();
        rideResult.setPaths(Arrays.asList(ride));
        rideResult.setStartPos(A);
        rideResult.setTargetPos(C);
        listener.onRideRouteSearched(rideResult, 1000);
        // A distance under 1 km stays in metres, and 4000 s is 66 whole minutes, shown as 1 h 6
        // min.
        assertEquals("距离：800米  预计用时：1小时6分钟", desc.getText().toString());
        // A ride route is one line in a single colour, without traffic segments.
        assertEquals(Arrays.asList(0xFF6DB74D), lines(screen));
        assertEquals("高德地图导航（骑行）", ((TextView) screen.findViewById(R.id.daohang)).getText().toString());

        // With no map app installed, navigation only explains, in a dialog, that the app is
        // needed.
        screen.findViewById(R.id.daohang).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("提示信息", shadowOf(dialog).getTitle().toString());
        assertEquals("您需要下载安装“高德地图”才能使用导航功能。", shadowOf(dialog).getMessage().toString());
        PackageInfo amap = new PackageInfo();
        amap.packageName = "com.autonavi.minimap";
        shadowOf(app.getPackageManager()).installPackage(amap);
        screen.findViewById(R.id.daohang).performClick();
        Intent navi = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", navi.getPackage());
        // The navigation intent goes to the installed map app, with the destination taken from the
        // lat and lng extras (point C).
        assertTrue(navi.getDataString(), navi.getDataString().contains("&lat=30.25&lon=120.17&"));

        assertFalse(sensors.getListeners().isEmpty());
        shown.pause().stop().destroy();
        // Destroying the screen removes its sensor listener.
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void dingweiShowsAGoodFixOnlyAndTriesAgainAfterAnError() throws Exception {
        DingweiActivity screen = open(DingweiActivity.class);
        // The first client is kept so the test can show that the retry replaces it.
        Object client = field(screen, "mlocationClient");
        AMapLocation bad = fix(30.27, 120.15);
        bad.setErrorCode(13);
        // A fix with a non-zero error code is not stored as the app's location.
        screen.onLocationChanged(bad);
        assertNull(TongchengApplication.getmChuxingLocation());
        // Tapping the locate button creates a new location client.
        screen.findViewById(R.id.dingwei).performClick();
        assertNotNull(field(screen, "mlocationClient"));
        assertNotSame(client, field(screen, "mlocationClient"));
        AMapLocation good = fix(30.27, 120.15);
        good.setAccuracy(25);
        good.setSpeed(3.5f);
        screen.onLocationChanged(good);
        // The address is shown without its province and city: "浙江省杭州市西湖区文三路" becomes "西湖区文三路".
        assertEquals("西湖区文三路", ((TextView) screen.findViewById(R.id.address)).getText().toString());
        String desc = ((TextView) screen.findViewById(R.id.desc)).getText().toString();
        // The description is the fix time as HH:mm:ss, then the accuracy in metres and the speed
        // in m/s, separated by three spaces.
        assertTrue(desc, desc.matches("\\d\\d:\\d\\d:\\d\\d   精确到25\\.0米   3\\.5m/s"));
        assertEquals(30.27, TongchengApplication.getmChuxingLocation().getLat(), 1e-9);
        assertEquals(120.15, TongchengApplication.getmChuxingLocation().getLng(), 1e-9);
    }
}
