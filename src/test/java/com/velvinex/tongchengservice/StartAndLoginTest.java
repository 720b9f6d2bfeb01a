/*
 * Robolectric tests for start-up and both login modes. The splash screen's next activity depends
 * on whether a user is signed in. Each login test first calls signIn so the account exists on the
 * server, then clears the stored login. It then logs in through the form and checks that
 * MainActivity follows and that the same user id is kept. The password test also checks that a
 * device token reaches the server.
 */
package com.velvinex.tongchengservice;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvinex.tongchengservice.ui.LoginActivity;
import com.velvinex.tongchengservice.ui.MainActivity;
import com.velvinex.tongchengservice.ui.SplashAcitvity;
import com.velvinex.tongchengservice.utils.PreferencesManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartAndLoginTest extends AppTestBase {

    @Test
    public void freshInstallOpensLoginAndSignedInOpensMain() {
        // Before any signIn, the splash screen leads to LoginActivity. After signIn, the same
        // screen leads to MainActivity.
        assertTrue(follow(open(SplashAcitvity.class)) instanceof LoginActivity);
        signIn("13800000001", "secret1");
        assertTrue(follow(open(SplashAcitvity.class)) instanceof MainActivity);
    }

    @Test
    public void passwordLogInOpensMainAndKeepsTheUser() {
        int userid = signIn("13800000002", "secret1").getUserid();
        // The user id is taken from the earlier signIn. Clearing the session makes the form's
        // login the one the asserts check against.
        LoginActivity login = signedOutLogin();
        set(login, R.id.username, "13800000002");
        set(login, R.id.password, "secret1");
        loggedIn(login, R.id.email_sign_in_button, userid);
        assertEquals("13800000002", TongchengApplication.getUserInfo().getMobile());
        // The server is expected to record a device token for the user after the form login.
        await(() -> server.deviceToken(userid) != null);
    }

    @Test
    public void smsCodeLogInSwitchesModeCountsDownAndOpensMain() {
        int userid = signIn("13800000003", "secret1").getUserid();
        LoginActivity login = signedOutLogin();
        TextView type = login.findViewById(R.id.login_type);
        // The label names the mode the tap switches back to, so 密码登录 means the SMS-code form is
        // now showing.
        type.performClick();
        assertEquals("密码登录", type.getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.mobile_login).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.username_login).getVisibility());
        set(login, R.id.mobile, "13800000003");
        TextView getcode = login.findViewById(R.id.getcode);
        getcode.performClick();
        awaitToast("验证码已发送");
        // After the code is sent, the button shows a countdown such as 59 秒 and is disabled.
        await(() -> "59 秒".equals(getcode.getText().toString()));
        assertFalse(getcode.isEnabled());
        set(login, R.id.code, server.lastCode("13800000003"));
        // The code comes from server.lastCode for this number, so the SMS route logs in without a
        // real message.
        loggedIn(login, R.id.submit, userid);
    }

    private LoginActivity signedOutLogin() {
        // Both the in-memory user and the stored login id are cleared, so LoginActivity opens
        // signed out.
        TongchengApplication.setUserInfo(null);
        PreferencesManager.getInstance(app).setLoginUserid(0);
        return open(LoginActivity.class);
    }

    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private void loggedIn(LoginActivity login, int button, int userid) {
        login.findViewById(button).performClick();
        // isFinishing shows that the login screen closed itself after success. follow then returns
        // the activity it started.
        await(login::isFinishing);
        assertTrue(follow(login) instanceof MainActivity);
        assertEquals(userid, TongchengApplication.getInstance().getUserid());
    }
}
