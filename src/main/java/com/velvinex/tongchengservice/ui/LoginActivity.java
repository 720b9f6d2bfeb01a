/*
 * Login screen offering username and password sign-in or mobile verification-code sign-in, with a
 * resend countdown on the code button. Both login paths send the input through NetworkController.
 * On a User result they save it to the FinalDb store, record its id in preferences, set it on
 * TongchengApplication, refresh the device token and open MainActivity before finishing. A
 * successful code request starts a Timer whose MyTask decrements the shared time field once a
 * second and posts to handler, which redraws the button on the main thread. The static instance,
 * set in onCreate, lets getInstance return this screen.
 */
package com.velvinex.tongchengservice.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.TongchengApplication;
import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.BaseResponse;
import com.velvinex.tongchengservice.model.User;
import com.velvinex.tongchengservice.utils.PreferencesManager;
import com.velvinex.tongchengservice.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalDb;

public class LoginActivity extends BaseNewActivity {
    /**
     * Countdown length in seconds. With one tick per second the button becomes usable again 59
     * seconds after the first tick, when time reaches 0.
     */
    private static final int MAX_RESEND_TIME = 60;

    @SuppressLint("StaticFieldLeak")
    private static LoginActivity instance;
    private Timer timer;
    private MyTask timerTask;
    /**
     * Seconds left in the countdown. GetCode sets it on the main thread and MyTask decrements it
     * on the timer thread.
     */
    private int time;
    private TextView login_type;
    private LinearLayout mobile_login;
    private LinearLayout username_login;

    private EditText username;
    private EditText password;
    private TextView getcode;
    private EditText mobile;
    private EditText code;

    private static final int HANDLER_TIMER = 100;
    /**
     * The handler is created while the activity is constructed on the main thread, so this
     * callback runs there and may touch views, which MyTask on its timer thread does not do.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @SuppressLint("DefaultLocale")
        @Override
        public boolean handleMessage(Message msg) {

            // A time below 1 means the countdown is over, so the button is restored with its
            // normal label and dark text. Otherwise it shows the seconds left, such as "59 秒",
            // greyed out and disabled so no second request starts mid-countdown.
            if (time < 1) {
                getcode.setEnabled(true);
                getcode.setText("获取验证码");
                getcode.setTextColor(Color.parseColor("#333333"));
            } else {
                getcode.setText(String.format("%d 秒", time));
                getcode.setEnabled(false);
                getcode.setTextColor(Color.parseColor("#999999"));
            }
            return true;
        }

    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle("登录");
        }
        setContentView(R.layout.activity_login);

        // Stored so that getInstance can hand this screen to other code.
        LoginActivity.instance = this;

        username = findViewById(R.id.username);
        password = findViewById(R.id.password);

        getcode = findViewById(R.id.getcode);
        mobile = findViewById(R.id.mobile);
        code = findViewById(R.id.code);

        login_type = findViewById(R.id.login_type);

        mobile_login = findViewById(R.id.mobile_login);
        username_login = findViewById(R.id.username_login);

        getcode.setOnClickListener(v -> GetCode());

        TextView btnLogin = findViewById(R.id.email_sign_in_button);
        btnLogin.setOnClickListener(v -> attemptLogin());

        TextView zhaohuimima = findViewById(R.id.zhaohuimima);
        // Both link buttons hide the keyboard for all four fields first. CLEAR_TOP with SINGLE_TOP
        // reuses an instance of the target already on the back stack instead of stacking a new
        // one.
        zhaohuimima.setOnClickListener(v -> {
            HideKeyboard(username);
            HideKeyboard(password);
            HideKeyboard(mobile);
            HideKeyboard(code);
            Intent intent = new Intent(LoginActivity.this, RememberPasswordActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });

        TextView zhucezhanghao = findViewById(R.id.zhucezhanghao);
        zhucezhanghao.setOnClickListener(v -> {
            HideKeyboard(username);
            HideKeyboard(password);
            HideKeyboard(mobile);
            HideKeyboard(code);
            Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });

        Button submit = findViewById(R.id.submit);
        // Mobile-code login requires both fields to be non-empty; the number and code are sent
        // without any format check.
        submit.setOnClickListener(v -> {
            HideKeyboard(username);
            HideKeyboard(password);
            HideKeyboard(mobile);
            HideKeyboard(code);

            if (TextUtils.isEmpty(mobile.getText())) {
                showToast("请填写手机号码");
                return;
            }

            if (TextUtils.isEmpty(code.getText())) {
                showToast("请填写验证码");
                return;
            }

            showProgressDialog(getString(R.string.submitting));
            // The callback dismisses the progress dialog first, so it closes on every outcome.
            NetworkController.MobileLogin(LoginActivity.this,
                    mobile.getText().toString(),
                    code.getText().toString(),
                    result -> {
                        dismissProgressDialog();
                        // A null result or retObj counts as a network failure. Any retObj that is
                        // not a User is read as a BaseResponse carrying the server's message.
                        if (result != null && result.retObj != null) {
                            if (result.retObj instanceof User) {
                                User user = (User) result.retObj;
                                // Success path, the same as in attemptLogin: the user is saved in
                                // the "tongchengservice" database, its id is remembered and it
                                // becomes the application-wide user, the device token is
                                // refreshed, then MainActivity opens and finish drops this screen.
                                FinalDb db = FinalDb.create(LoginActivity.this, "tongchengservice", true);
                                db.save(user);
                                PreferencesManager.getInstance(LoginActivity.this).setLoginUserid(user.getUserid());
                                TongchengApplication.setUserInfo(user);
                                TongchengApplication.getInstance().DoUpdateDeviceToken();
                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                               finish();
                            } else {
                                ToastUtils.error(this, ((BaseResponse) result.retObj).getMessage());
                            }
                        } else {
                            ToastUtils.error(this, getString(R.string.network_error));
                        }
                    });
        });

        // The label text doubles as the mode flag. While it reads "手机登录", a click shows the mobile
        // panel, hides the username panel and relabels it "密码登录". Any other text switches back.
        login_type.setOnClickListener(v -> {
            HideKeyboard(username);
            HideKeyboard(password);
            HideKeyboard(mobile);
            HideKeyboard(code);
            if (login_type.getText().toString().equals("手机登录")) {
                login_type.setText("密码登录");
                mobile_login.setVisibility(View.VISIBLE);
                username_login.setVisibility(View.GONE);
            } else {
                login_type.setText("手机登录");
                mobile_login.setVisibility(View.GONE);
                username_login.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Password login rejects an empty username. It also rejects a password that is empty or
     * shorter than 6 characters, such as "12345", with the same fill-in message.
     */
    private void attemptLogin() {
        HideKeyboard(username);
        HideKeyboard(password);
        HideKeyboard(mobile);
        HideKeyboard(code);
        String userName = username.getText().toString();
        String userPassword = password.getText().toString();

        if (TextUtils.isEmpty(userName)) {
            ToastUtils.error(this, "请填写用户名");
            return;
        }

        if (TextUtils.isEmpty(userPassword) || userPassword.length() < 6) {
            ToastUtils.error(this, "请填写密码");
            return;
        }

        showProgressDialog(getString(R.string.submitting));
        // The result is handled as on the mobile path: User means success, another retObj is shown
        // as a BaseResponse message, and null means a network error.
        NetworkController.UserLogin(LoginActivity.this, userName, userPassword, result -> {
            dismissProgressDialog();
            if (result != null && result.retObj != null) {
                if (result.retObj instanceof User) {
                    User user = (User) result.retObj;
                    FinalDb db = FinalDb.create(LoginActivity.this, "tongchengservice", true);
                    db.save(user);
                    PreferencesManager.getInstance(LoginActivity.this).setLoginUserid(user.getUserid());
                    TongchengApplication.setUserInfo(user);
                    TongchengApplication.getInstance().DoUpdateDeviceToken();
                    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    ToastUtils.error(this, ((BaseResponse) result.retObj).getMessage());
                }
            } else {
                ToastUtils.error(this, getString(R.string.network_error));
            }
        });
    }

    /**
     * Requests a verification code for the entered number; the only local check is that the field
     * is not empty.
     */
    private void GetCode() {
        HideKeyboard(username);
        HideKeyboard(password);
        HideKeyboard(mobile);
        HideKeyboard(code);

        String phone = mobile.getText().toString();
        if (phone.length() == 0) {
            ToastUtils.error(this, "请填写手机号码");
            return;
        }

        showProgressDialog(getString(R.string.loading));
        NetworkController.getCode(LoginActivity.this, phone, result -> {
            dismissProgressDialog();
            if (result != null && result.retObj != null) {
                // Unlike the login callbacks, retObj is cast straight to BaseResponse, and
                // isResult decides whether the countdown starts.
                BaseResponse baseResponse = (BaseResponse) result.retObj;
                if (baseResponse.isResult()) {
                    timerTask = new MyTask();
                    // The last request's timer stops, so its thread does not pile up.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer(true);
                    // Set the countdown before the task can run on the timer thread.
                    time = MAX_RESEND_TIME;
                    // With zero delay the first tick runs at once, so the button reads "59 秒"
                    // right away and then updates every 1000 ms.
                    timer.schedule(timerTask, 0, 1000);
                    ToastUtils.success(this, baseResponse.getMessage());
                } else {
                    ToastUtils.error(this, baseResponse.getMessage());
                }
            } else {
                ToastUtils.error(this, getString(R.string.network_error));
            }
        });
    }

    /**
     * One countdown tick. Starting from 60, ticks 1 to 60 post time values 59 down to 0, and the
     * handler re-enables the button on 0. Tick 61 takes time to -1 and cancels only this task,
     * leaving the Timer itself to GetCode or onDestroy.
     */
    class MyTask extends TimerTask {

        @Override
        public void run() {
            time--;
            if (time < 0) {
                this.cancel();
            } else {
                handler.sendEmptyMessage(HANDLER_TIMER);
            }
        }
    }

    /**
     * Returns whatever onCreate last stored, or null before any LoginActivity has been created.
     */
    public static LoginActivity getInstance() {
        return LoginActivity.instance;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a countdown still running when the screen closes.
        if (timer != null) {
            timer.cancel();
        }
    }
}
