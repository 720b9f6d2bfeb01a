package com.velvinex.tongchengservice;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvinex.tongchengservice.ui.LoginActivity;
import com.velvinex.tongchengservice.ui.MainActivity;
import com.velvinex.tongchengservice.ui.SplashAcitvity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartAndLoginTest extends AppTestBase {

    @Test
    public void freshInstallOpensLoginAndSignedInOpensMain() {
        assertTrue(follow(open(SplashAcitvity.class)) instanceof LoginActivity);
        signIn("13800000001", "secret1");
        assertTrue(follow(open(SplashAcitvity.class)) instanceof MainActivity);
    }

    @Test
    public void passwordLogInOpensMainAndKeepsTheUser() {
        int userid = signIn("13800000002", "secret1").getUserid();
        TongchengApplication.setUserInfo(null);
        LoginActivity login = open(LoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText("13800000002");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        await(login::isFinishing);
        Activity main = follow(login);
        assertTrue(main instanceof MainActivity);
        assertEquals(userid, TongchengApplication.getInstance().getUserid());
        assertEquals("13800000002", TongchengApplication.getUserInfo().getMobile());
        await(() -> server.deviceToken(userid) != null);
    }
}
