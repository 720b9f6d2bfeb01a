/*
 * Stand-in for the phone: the device's part of starting the app, nothing more. Under Robolectric it starts the server
 * stand-in with a few customer orders, points the app at it, launches SplashAcitvity as the launcher does, prints which
 * screen opened and saves a screenshot of it to target/screen.png.
 * Run: mvn -q test -Dtest=PhoneStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.velvinex.tongchengservice.standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.ui.SplashAcitvity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneStart {

    @Test
    public void start() throws Exception {
        ServerStandIn server = ServerStandIn.start(0);
        String[][] orders = {
                {"万达广场", "中山路18号", "人民医院", "12", "3"},
                {"火车站", "站前路1号", "大学城", "25", "0"},
                {"市政府", "解放路100号", "滨江公园", "60", "5"},
        };
        for (String[] o : orders) {
            ServerStandIn.Order order = new ServerStandIn.Order();
            order.sname = o[0];
            order.saddress = o[1];
            order.ename = o[2];
            order.amount = Double.parseDouble(o[3]);
            order.tip = Double.parseDouble(o[4]);
            server.addOrder(order);
        }
        NetworkController.HOST = server.url();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity splash = Robolectric.buildActivity(SplashAcitvity.class, launch).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen opened: " + screenClass.getSimpleName());

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        server.stop();
    }
}
