package com.velvinex.tongchengservice;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.amap.api.location.AMapLocation;
import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.User;
import com.velvinex.tongchengservice.standin.ServerStandIn;
import com.velvinex.tongchengservice.utils.PreferencesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in for each test and points the app at it; the app's own code does the rest.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ServerStandIn server;
    protected Application app;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = ServerStandIn.start(0);
        NetworkController.HOST = server.url();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        // PreferencesManager keeps the first test's preferences for the whole run: start each test signed out.
        PreferencesManager pm = PreferencesManager.getInstance(app);
        pm.setLoginUserid(0);
        pm.setVehicleType(0);
        pm.setOrderFeeType(0);
        TongchengApplication.setUserInfo(null);
        TongchengApplication.getInstance().setmChuxingLocation(null);
        TongchengApplication.UserChuxingConfig = null;
        TongchengApplication.shuaxinmoshi = 0;
    }

    @After
    public void stopServer() {
        // Destroying the screens stops their timers.
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
        server.stop();
    }

    /** A field of the object or of its superclasses, read as the screen holds it. */
    protected static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** Runs the main looper until the condition holds: the server's replies come back from OkHttp's threads. */
    protected static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits for this toast text. */
    protected static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        started.add(c);
        return c.get();
    }

    protected <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(app, screen));
    }

    /** The screen that the activity started last, opened with its intent. */
    protected Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("nothing started", next != null);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return open(cls, next);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs a driver up through the app's own calls and signs in as the app does after sign-up. */
    protected User signIn(String mobile, String password) {
        NetworkController.Result[] got = new NetworkController.Result[1];
        NetworkController.getCodeReg(app, mobile, r -> got[0] = r);
        await(() -> got[0] != null);
        got[0] = null;
        NetworkController.Register(app, mobile, server.lastCode(mobile), password, password, "司机" + mobile, r -> got[0] = r);
        await(() -> got[0] != null);
        User user = (User) got[0].retObj;
        PreferencesManager.getInstance(app).setLoginUserid(user.getUserid());
        TongchengApplication.setUserInfo(user);
        return user;
    }

    /** Hands the app a location fix as AMap's location SDK would. */
    protected static AMapLocation fix(double lat, double lng) {
        AMapLocation location = new AMapLocation("gps");
        location.setErrorCode(0);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setProvince("浙江省");
        location.setCity("杭州市");
        location.setAddress("浙江省杭州市西湖区文三路");
        return location;
    }
}
