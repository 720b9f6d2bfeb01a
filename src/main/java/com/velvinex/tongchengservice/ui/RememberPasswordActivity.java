/*
 * Resets a password from a phone number, an SMS code and a new password typed twice, with a
 * 60-second resend countdown for the code. Submit checks the fields in order and sends them
 * through Getpasword. A successful BaseResponse shows 操作成功 and closes the screen. A refused one
 * shows the server message, and a null reply shows a network error. GetCode asks for a code
 * through getCode. On success it starts a one-second daemon Timer whose MyTask decrements time and
 * messages handler, which redraws the getcode button until time reaches 0. onDestroy cancels any
 * running timer.
 */
package com.velvinex.tongchengservice.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.BaseResponse;
import com.velvinex.tongchengservice.utils.ToastUtils;

import java.util.Timer;
import java.util.TimerTask;

public class RememberPasswordActivity extends BaseNewActivity {
	/**
	 * Seconds before another code can be requested.
	 */
	private static final int MAX_RESEND_TIME = 60;
	private EditText mobile, code, user_pass, confirm_password;
	private TextView getcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTopBar("找回密码");

		setContentView(R.layout.activity_remeberpassword);
		getcode = findViewById(R.id.getcode);
		mobile = findViewById(R.id.mobile);
		code = findViewById(R.id.code);
		user_pass = findViewById(R.id.user_pass);
		confirm_password = findViewById(R.id.confirm_password);
		Button submit = findViewById(R.id.submit);
		getcode.setOnClickListener(view -> GetCode());
		submit.setOnClickListener(view -> {
            HideKeyboard(mobile);
            HideKeyboard(code);
            HideKeyboard(user_pass);
            HideKeyboard(confirm_password);

            // Validation stops at the first failure, in this order: phone, code, password, then
            // matching confirmation. These checks use showToast rather than ToastUtils.error.
            if (TextUtils.isEmpty(mobile.getText())) {
                showToast("请填写手机号码");
                return;
            }

            if (TextUtils.isEmpty(code.getText())) {
                showToast("请填写验证码");
                return;
            }

            if (TextUtils.isEmpty(user_pass.getText())) {
                showToast("请填写密码");
                return;
            }

            if (!TextUtils.equals(user_pass.getText(), confirm_password
                    .getText())) {
                showToast("两次密码不一致");
                return;
            }

            showProgressDialog(getString(R.string.submitting));
            // Both password fields are sent along with the phone and code.
            NetworkController.Getpasword(RememberPasswordActivity.this, mobile
                            .getText().toString(), code.getText().toString(),
                    user_pass.getText().toString(), confirm_password.getText()
                            .toString(), result -> {
                        dismissProgressDialog();

                        if (result != null && result.retObj != null) {
                            // Any non-null retObj is read as a BaseResponse, and isResult tells
                            // success from a refusal by the server.
                            BaseResponse response = (BaseResponse) result.retObj;

                            if (response.isResult()) {
                                ToastUtils.success(
                                        RememberPasswordActivity.this, "操作成功");

                                // On success the screen closes and returns to whatever opened it.
                                finish();
                            } else {
                                ToastUtils.error(RememberPasswordActivity.this,
                                        response.getMessage());
                            }
                        } else {
                            ToastUtils.error(RememberPasswordActivity.this,
                                    getString(R.string.network_error));
                        }
                    });
        });

	}

	private void GetCode() {
		HideKeyboard(mobile);
		HideKeyboard(code);
		HideKeyboard(user_pass);
		HideKeyboard(confirm_password);
		String _mobile = mobile.getText().toString();
		// Only an empty number is rejected locally.
		if (_mobile.length() == 0) {
			ToastUtils.error(this, "请填写手机号码");
			return;
		}

		showProgressDialog(getString(R.string.loading));
		NetworkController.getCode(this, _mobile, result -> {
            dismissProgressDialog();

            if (result != null && result.retObj != null) {
                BaseResponse response = (BaseResponse) result.retObj;
                // A refused request starts no countdown, so the button stays clickable.
                if (!response.isResult()) {
                    ToastUtils.error(this, response.getMessage());
                    return;
                }

                ToastUtils.success(this, response.getMessage());

                // With 60, the ticks show "59秒" down to "1秒". The button returns at 0, and the
                // task cancels once the count reaches -1. Set before the task can run.
                time = MAX_RESEND_TIME;
                timerTask = new MyTask();
                // The last request's timer stops, so its thread does not pile up.
                if (timer != null) {
                    timer.cancel();
                }
                // No initial delay: the first tick runs at once, then once a second.
                timer = new Timer(true);
                timer.schedule(timerTask, 0, 1000);
            } else {
                ToastUtils.error(this, getString(R.string.network_error));
            }
        });
	}

	private TimerTask timerTask;
	private Timer timer;
	/**
	 * Seconds left, decremented on the timer thread and read by handler when each message is
	 * handled.
	 */
	private int time;
	private static final int HANDLER_TIMER = 100;
	/**
	 * Bound to the thread that builds the activity, so its callback can update views. Each message
	 * repaints getcode from the value of time at that moment.
	 */
	private Handler handler = new Handler(message -> {
        // At 0 or less the button is enabled again with dark text. From 1 up it shows the seconds
        // in grey and stays disabled.
        if (time < 1) {
            getcode.setEnabled(true);
            getcode.setText("获取验证码");
            getcode.setTextColor(Color.parseColor("#333333"));
        } else {
            getcode.setText(String.format("%d秒", time));
            getcode.setEnabled(false);
            getcode.setTextColor(Color.parseColor("#999999"));
        }

        return true;
    });

	/**
	 * Runs off the main thread, so it only changes time and sends an empty message, leaving the
	 * views to handler.
	 */
	class MyTask extends TimerTask {
		@Override
		public void run() {
			time--;
			if (time < 0) {
				cancel();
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
