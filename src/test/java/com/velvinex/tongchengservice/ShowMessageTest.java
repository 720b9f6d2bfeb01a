/*
 * A Robolectric test for the message screen, which is opened with title, message, url and
 * isshowaction extras. It checks that the action button's visibility follows isshowaction. It also
 * checks that the button opens WebviewActivity on the given URL under the same title. Finally, it
 * checks that the account-switch button clears the stored login and leads on to LoginActivity.
 */
package com.velvinex.tongchengservice;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velvinex.tongchengservice.ui.ChuxingShowMessageActivity;
import com.velvinex.tongchengservice.ui.LoginActivity;
import com.velvinex.tongchengservice.ui.WebviewActivity;
import com.velvinex.tongchengservice.utils.PreferencesManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShowMessageTest extends AppTestBase {

    private ChuxingShowMessageActivity show(boolean action) {
        return open(ChuxingShowMessageActivity.class, new Intent(app, ChuxingShowMessageActivity.class)
                .putExtra("title", "账号提示").putExtra("message", "您的账号已在其他设备登录")
                .putExtra("url", server.url() + "/notice").putExtra("isshowaction", action));
    }

    @Test
    public void messageShowsItsActionPageAndSwitchOfAccountSignsOut() {
        signIn("13800000171", "secret1");
        // With isshowaction false the action button is GONE. A second screen is then opened with
        // it set to true.
        assertEquals(View.GONE, show(false).findViewById(R.id.actionbtn).getVisibility());
        ChuxingShowMessageActivity screen = show(true);
        assertEquals("账号提示", ((TextView) screen.findViewById(R.id.titleview)).getText().toString());
        assertEquals("您的账号已在其他设备登录", ((TextView) screen.findViewById(R.id.messageview)).getText().toString());
        screen.findViewById(R.id.actionbtn).performClick();
        Activity web = follow(screen);
        assertTrue(web instanceof WebviewActivity);
        assertEquals(server.url() + "/notice", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("账号提示", ((AppCompatActivity) web).getSupportActionBar().getTitle());

        screen.findViewById(R.id.qiehuanzhanghao).performClick();
        assertTrue(screen.isFinishing());
        // Switching accounts resets the stored login id to 0 and also clears the user held in
        // memory.
        assertEquals(0, PreferencesManager.getInstance(app).getLoginUserid());
        assertNull(TongchengApplication.getUserInfo());
        // There are two hops: LoginActivity is started by the activity the message screen started,
        // not by the message screen itself.
        assertTrue(follow(follow(screen)) instanceof LoginActivity);
    }
}
