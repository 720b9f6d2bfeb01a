/*
 * Drives the sign-up, forgotten-password, change-password and log-in screens through taps and
 * toasts against the test server, and then checks each outcome by logging in directly through
 * NetworkController. The helpers share one rule: each tap that should answer is followed by a wait
 * for its exact toast. A verification code is always requested first, and is then read back from
 * the server for mobile M. noAnswer points NetworkController.HOST at a closed port, so a test that
 * uses it must not need the server afterwards.
 */
package com.velvinex.tongchengservice;

import android.app.Activity;
import android.widget.EditText;

import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.User;
import com.velvinex.tongchengservice.ui.EditpassActivity;
import com.velvinex.tongchengservice.ui.LoginActivity;
import com.velvinex.tongchengservice.ui.MainActivity;
import com.velvinex.tongchengservice.ui.RegisterActivity;
import com.velvinex.tongchengservice.ui.RememberPasswordActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AccountFormsTest extends AppTestBase {
    private static final String M = "13800000010";

    @Test
    public void signUpOpensMainWithTheDriverSavedAndSignedIn() {
        Activity reg = open(RegisterActivity.class);
        set(reg, R.id.mobile, M);
        // codeSent runs before fill, and only after the mobile is entered, because the code is
        // read from what the server issued for M.
        fill(reg, codeSent(reg), "secret1", "secret1");
        set(reg, R.id.user_nickname, "张三");
        reg.findViewById(R.id.checkbox).performClick();
        submitted(reg);
        assertTrue(follow(reg) instanceof MainActivity);
        // Clearing the in-memory user first means the next line passes only if getUserInfo finds
        // the driver that sign-up saved.
        TongchengApplication.setUserInfo(null);
        assertEquals(M, TongchengApplication.getUserInfo().getMobile());
        assertTrue(logsIn("secret1"));
    }

    @Test
    public void forgottenPasswordResetFromLogInLetsTheNewOneLogIn() {
        // signIn registers M with secret1 so that the reset flow has an account to change.
        signIn(M, "secret1");
        LoginActivity login = open(LoginActivity.class);
        login.findViewById(R.id.zhaohuimima).performClick();
        Activity reset = follow(login);
        assertTrue(reset instanceof RememberPasswordActivity);
        set(reset, R.id.mobile, M);
        newPasswordLogsIn(reset);
    }

    @Test
    public void signedInDriverChangesPasswordAndTheNewOneLogsIn() {
        signIn(M, "secret1");
        Activity edit = open(EditpassActivity.class);
        // The change form arrives with the signed-in driver's mobile already filled in, so only
        // the code and the passwords are entered.
        assertEquals(M, ((EditText) edit.findViewById(R.id.mobile)).getText().toString());
        newPasswordLogsIn(edit);
    }

    @Test
    public void logInRefusesInBothModesAndShowsNoAnswer() {
        signIn(M, "secret1");
        LoginActivity login = open(LoginActivity.class);
        shows(login, R.id.email_sign_in_button, "请填写用户名");
        set(login, R.id.username, M);
        set(login, R.id.password, "12345");
        // A five-character password is refused with the same prompt as an empty one.
        shows(login, R.id.email_sign_in_button, "请填写密码");
        set(login, R.id.password, "secret2");
        shows(login, R.id.email_sign_in_button, "密码错误");
        // The login_type toggle switches to code mode, where submit and getcode replace the
        // password button; the second toggle at the end switches back.
        login.findViewById(R.id.login_type).performClick();
        shows(login, R.id.submit, "请填写手机号码");
        set(login, R.id.mobile, "13899999999");
        shows(login, R.id.getcode, "该手机号未注册");
        set(login, R.id.mobile, M);
        set(login, R.id.code, "000000");
        shows(login, R.id.submit, "验证码错误");
        noAnswer(login, R.id.submit);
        login.findViewById(R.id.login_type).performClick();
        // HOST still points at the closed port from noAnswer, so password log-in now also gets the
        // network-error toast.
        shows(login, R.id.email_sign_in_button, login.getString(R.string.network_error));
    }

    @Test
    public void signUpRefusesEmptyMismatchUnagreedRegisteredAndShowsNoAnswer() {
        // Registering M first lets getcode below answer that the number is already registered.
        signIn(M, "secret1");
        Activity reg = open(RegisterActivity.class);
        emptyThenMismatch(reg, "请填写手机号码");
        set(reg, R.id.user_nickname, "张三");
        // With every field valid but the agreement box unchecked, submit is refused before any
        // request is made.
        shows(reg, R.id.submit, "继续注册必须同意《示例配送服务协议》");
        shows(reg, R.id.getcode, "该手机号已注册");
        reg.findViewById(R.id.checkbox).performClick();
        noAnswer(reg, R.id.submit);
    }

    @Test
    public void resetAndChangeRefuseEmptyMismatchWrongCodeAndShowNoAnswer() {
        signIn(M, "secret1");
        // Both forms are opened before the loop, with the server reachable.
        for (Activity form : new Activity[]{open(RememberPasswordActivity.class), open(EditpassActivity.class)}) {
            // HOST is reset at each pass because the previous pass's noAnswer left it pointing at
            // the closed port.
            NetworkController.HOST = server.url();
            // The change form's first missing field is the code, since its mobile is pre-filled;
            // the reset form's is the mobile.
            emptyThenMismatch(form, form instanceof EditpassActivity ? "请填写验证码" : "请填写手机号码");
            shows(form, R.id.submit, "验证码错误");
            noAnswer(form, R.id.submit);
        }
    }

    private static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void fill(Activity form, String code, String password, String repeat) {
        set(form, R.id.code, code);
        set(form, R.id.user_pass, password);
        set(form, R.id.confirm_password, repeat);
    }

    /** Taps the view and waits for the toast it should bring. */
    private static void shows(Activity a, int view, String toast) {
        ShadowToast.reset();
        a.findViewById(view).performClick();
        // On a timeout the assertEquals makes the failure show the toast that did appear; if no
        // mismatch is found, the original timeout is rethrown.
        try {
            awaitToast(toast);
        } catch (AssertionError e) {
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
            throw e;
        }
    }

    private String codeSent(Activity form) {
        shows(form, R.id.getcode, "验证码已发送");
        return server.lastCode(M);
    }

    private static void submitted(Activity form) {
        form.findViewById(R.id.submit).performClick();
        // The form closes itself only on success, so waiting for isFinishing is the proof that the
        // submit was accepted.
        await(form::isFinishing);
    }

    private void newPasswordLogsIn(Activity form) {
        fill(form, codeSent(form), "secret2", "secret2");
        submitted(form);
        assertTrue(logsIn("secret2"));
    }

    private boolean logsIn(String password) {
        NetworkController.Result[] got = new NetworkController.Result[1];
        // The log-in goes straight through NetworkController, not a screen, so the check does not
        // depend on any screen state.
        NetworkController.UserLogin(app, M, password, r -> got[0] = r);
        await(() -> got[0] != null);
        // A rejected log-in still yields a Result, but its retObj is not a User.
        return got[0].retObj instanceof User;
    }

    private static void emptyThenMismatch(Activity form, String firstEmpty) {
        shows(form, R.id.submit, firstEmpty);
        set(form, R.id.mobile, M);
        // The mobile and code are filled with mismatched passwords, so the next submit gets past
        // the empty checks and stops at the mismatch; the confirm field is then corrected so later
        // submits pass both checks.
        fill(form, "000000", "secret1", "secret2");
        shows(form, R.id.submit, "两次密码不一致");
        set(form, R.id.confirm_password, "secret1");
    }

    private static void noAnswer(Activity form, int view) {
        // Nothing listens on port 1 of the loopback address, so the request fails fast, and the
        // form must show the network error and stay open.
        NetworkController.HOST = "http://127.0.0.1:1";
        shows(form, view, form.getString(R.string.network_error));
        assertFalse(form.isFinishing());
    }
}
