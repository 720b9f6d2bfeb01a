/*
 * Changes the password by SMS code. The mobile field is filled from the logged-in user and locked,
 * a tap on getcode requests a code and starts a 120 second countdown, and submit checks the inputs
 * before sending the code and both passwords to the server. The countdown runs on a Timer thread
 * that decrements time and messages handler, which updates the getcode label on the main thread.
 */
package com.velvinex.tongchengservice.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.TongchengApplication;
import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.BaseResponse;
import com.velvinex.tongchengservice.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("InflateParams")
public class EditpassActivity extends BaseNewActivity
{
    private EditText mobile, code, user_pass, confirm_password;
    private TextView getcode;
    private static final int HANDLER_TIMER = 100;
    /**
     * Seconds left before another code can be requested; written by the timer thread and read by
     * handler.
     */
    private int time;
    private static final int MAX_RESEND_TIME = 120;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(new Handler.Callback() {
        @SuppressLint("DefaultLocale")
        @Override
        public boolean handleMessage(Message msg) {
            if(time < 1) {
                getcode.setEnabled(true);
                getcode.setText("获取验证码");
                getcode.setTextColor(Color.parseColor("#333333"));
            } else {
                getcode.setText(String.format("%d秒", time));
                getcode.setEnabled(false);
                getcode.setTextColor(Color.parseColor("#999999"));
            }
            return true;
        }
    });
    private Timer timer;
    private MyTask timerTask;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initTopBar("修改密码");
        setContentView(R.layout.activity_editpassword);
        getcode = findViewById(R.id.getcode);
        mobile = findViewById(R.id.mobile);
        code = findViewById(R.id.code);
        user_pass = findViewById(R.id.user_pass);
        confirm_password = findViewById(R.id.confirm_password);
        Button submit = findViewById(R.id.submit);
        mobile.setText(TongchengApplication.getUserInfo().getMobile());
        // The three flags make the field read-only, so the user cannot change the number the code
        // goes to.
        mobile.setFocusable(false);
        mobile.setClickable(false);
        mobile.setFocusableInTouchMode(false);
        getcode.setOnClickListener(view -> GetCode());
        submit.setOnClickListener(view -> {
            HideKeyboard(mobile);
            HideKeyboard(code);
            HideKeyboard(user_pass);
            HideKeyboard(confirm_password);
            if (TextUtils.isEmpty(mobile.getText()))
            {
                showToast("请填写手机号码");
                return;
            }
            if (TextUtils.isEmpty(code.getText()))
            {
                showToast("请填写验证码");
                return;
            }
            if (TextUtils.isEmpty(user_pass.getText()))
            {
                showToast("请填写密码");
                return;
            }

            // TextUtils.equals compares the text of both fields, so an empty confirmation against
            // a filled password stops here.
            if(!TextUtils.equals(user_pass.getText(), confirm_password.getText())){
                showToast("两次密码不一致");
                return;
            }
            showProgressDialog(getString(R.string.submitting));
            // Only the code and the two passwords are sent; the mobile number is not passed.
            NetworkController.Editpasword(this, code.getText().toString(), user_pass.getText().toString(), confirm_password.getText().toString(), result -> {
                dismissProgressDialog();
                if (result != null && result.retObj != null)
                {
                    BaseResponse info = (BaseResponse) result.retObj;

                    if (info.isResult()){
                        ToastUtils.success(EditpassActivity.this, "密码设置成功");
                        // The screen closes only after success; a failure keeps it open with the
                        // server's message.
                        finish();
                    }else{
                        ToastUtils.error(EditpassActivity.this, info.getMessage());
                    }
                } else
                {
                    ToastUtils.error(EditpassActivity.this, getString(R.string.network_error));
                }
            });
        });
    }

    private void GetCode()
    {
        HideKeyboard(mobile);
        HideKeyboard(code);
        HideKeyboard(user_pass);
        HideKeyboard(confirm_password);
        String mobilephone = mobile.getText().toString();
        // Since the field is not editable, this can only be empty when the user record has no
        // mobile number.
        if (mobilephone.length() == 0) {
            ToastUtils.error(this, "请填写手机号码");
            return;
        }

        showProgressDialog(getString(R.string.loading));

        NetworkController.getCode(this, mobilephone, result -> {
            dismissProgressDialog();
            if (result != null && result.retObj != null) {
                BaseResponse info = (BaseResponse) result.retObj;

                if (!info.isResult()) {
                    ToastUtils.error(this, info.getMessage());
                } else {
                    ToastUtils.success(this, info.getMessage());
                    // 先设置倒计时再启动任务，避免任务先于赋值运行
                    time = MAX_RESEND_TIME;
                    timerTask = new MyTask();
                    // The last request's timer stops, so its thread does not pile up.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer(true);
                    // The task runs at once and then every 1000 ms on a daemon thread; the first
                    // run takes time from 120 to 119, so the label reads 119秒 first, and getcode
                    // re-enables on the run that reaches 0.
                    timer.schedule(timerTask, 0, 1000);
                }
            } else {
                ToastUtils.error(this, getString(R.string.network_error));
            }
        });
    }

    /**
     * Runs on the timer thread, decrementing time and asking handler to redraw, and cancels itself
     * once time drops below 0, one tick after the label has been reset.
     */
    class MyTask extends TimerTask {
        @Override
        public void run() {
            time--;
            if(time < 0) {
                this.cancel();
            } else {
                handler.sendEmptyMessage(HANDLER_TIMER);
            }
        }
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
