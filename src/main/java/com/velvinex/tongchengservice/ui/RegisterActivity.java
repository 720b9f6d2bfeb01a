/*
 * Signs up a new account from a phone number, an SMS code, a password typed twice and a real name,
 * and sends the code with a resend countdown. Submit checks the fields in order and stops at the
 * first problem with a toast. When the reply is a User, it is saved locally, made the current
 * user, and the app moves to the main screen. GetCode asks for a code, then starts a one-second
 * Timer. Its MyTask counts time down on the timer thread and hands each tick to handler, which
 * updates the getcode button on the main thread. onDestroy cancels the timer.
 */
package com.velvinex.tongchengservice.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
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

public class RegisterActivity extends BaseNewActivity {
	/**
	 * Seconds the user waits before another code can be requested.
	 */
	private static final int MAX_RESEND_TIME = 120;
	private TextView getcode;

	private EditText mobile, user_pass, confirm_password, user_nickname, code;
	private CheckBox checkbox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTopBar("注册");

		setContentView(R.layout.activity_register);
		mobile = findViewById(R.id.mobile);
		user_pass = findViewById(R.id.user_pass);
		confirm_password = findViewById(R.id.confirm_password);
		user_nickname = findViewById(R.id.user_nickname);
		code = findViewById(R.id.code);
		checkbox = findViewById(R.id.checkbox);
		getcode = findViewById(R.id.getcode);
		getcode.setOnClickListener(view -> GetCode());

		TextView xieyi = findViewById(R.id.xieyi);
		xieyi.setOnClickListener(view -> {
            Intent it = new Intent(RegisterActivity.this, WebviewActivity.class);
            it.putExtra("url", "https://app.example/portal/page/index/id/2.html");
            it.putExtra("title", "示例配送服务协议");
            it.putExtra("canshare", false);
            startActivity(it);
        });

		TextView submit = findViewById(R.id.submit);
		submit.setOnClickListener(view -> {
            HideKeyboard(mobile);
            HideKeyboard(user_pass);
            HideKeyboard(confirm_password);
            HideKeyboard(user_nickname);
            HideKeyboard(code);

            // Checks run in this order and stop at the first failure: phone, code, password,
            // matching confirmation, name, then the agreement box.
            if (TextUtils.isEmpty(mobile.getText())) {
                ToastUtils.error(RegisterActivity.this, "请填写手机号码");
                return;
            }

            if (TextUtils.isEmpty(code.getText())) {
                ToastUtils.error(RegisterActivity.this, "请填写验证码");
                return;
            }

            if (TextUtils.isEmpty(user_pass.getText())) {
                ToastUtils.error(RegisterActivity.this, "请填写密码");
                return;
            }

            // TextUtils.equals compares the characters, so two separate editables holding the same
            // text match.
            if (!TextUtils.equals(user_pass.getText(), confirm_password.getText())) {
                ToastUtils.error(RegisterActivity.this, "两次密码不一致");
                return;
            }

            if (TextUtils.isEmpty(user_nickname.getText())) {
                ToastUtils.error(RegisterActivity.this, "请填写真实姓名");
                return;
            }

            if (!checkbox.isChecked()) {
                ToastUtils.error(RegisterActivity.this, "继续注册必须同意《示例配送服务协议》");
                return;
            }

            showProgressDialog(getString(R.string.submitting));

            // Both password fields are sent, along with the phone, code and name.
            NetworkController.Register(RegisterActivity.this,
                    mobile.getText().toString(), code.getText().toString(),
                    user_pass.getText().toString(), confirm_password.getText()
                            .toString(), user_nickname.getText().toString(),
                    result -> {
                        dismissProgressDialog();
                        if (result != null && result.retObj != null) {
                            // A User means success. Any other non-null retObj is read as a
                            // BaseResponse carrying the server's error message.
                            if (result.retObj instanceof User) {
                                User user = (User) result.retObj;

                                // Stores the user in the local FinalDb database named
                                // tongchengservice. The true flag turns on FinalDb's debug
                                // logging.
                                FinalDb finalDb = FinalDb.create(
                                        RegisterActivity.this,
                                        "tongchengservice", true);
                                finalDb.save(user);

                                PreferencesManager pm = PreferencesManager
                                        .getInstance(RegisterActivity.this);
                                // The saved user id, the application's user info and the device
                                // token upload together make the new account the current one.
                                pm.setLoginUserid(user.getUserid());

                                TongchengApplication.setUserInfo(user);

                                // 上传设备信息
                                TongchengApplication
                                        .getInstance()
                                        .DoUpdateDeviceToken();

                                // Closes any login screen still alive before the main screen
                                // opens.
                                if (LoginActivity.getInstance() != null) {
                                    LoginActivity.getInstance().finish();
                                }

                                Intent intent = new Intent(
                                        RegisterActivity.this,
                                        MainActivity.class);
                                // An existing main screen is brought forward with everything above
                                // it cleared, and this screen then finishes itself.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                                finish();
                            } else {
                                ToastUtils.error(RegisterActivity.this,
                                        ((BaseResponse) result.retObj).getMessage());
                            }
                        } else {
                            ToastUtils.error(RegisterActivity.this,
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
		// Only an empty number is rejected here. Its format is left to the server.
		String _mobile = mobile.getText().toString();
		if (_mobile.length() == 0) {
			ToastUtils.error(this, "请填写手机号码");
			return;
		}

		showProgressDialog(getString(R.string.loading));
		NetworkController.getCodeReg(this, _mobile, result -> {
            dismissProgressDialog();

            if (result != null && result.retObj != null) {
                BaseResponse response = (BaseResponse) result.retObj;
                // A refused request shows the server message and starts no countdown, so the
                // button stays usable.
                if (!response.isResult()) {
                    ToastUtils.error(this, response.getMessage());
                    return;
                }

                ToastUtils.success(this, response.getMessage());

                // With 120, the ticks show "119秒", "118秒" and so on down to "1秒". At 0 the button
                // is enabled again, and the tick after that cancels the task. Set before the task
                // can run on the timer thread.
                time = MAX_RESEND_TIME;
                timerTask = new MyTask();
                // The last request's timer stops, so its thread does not pile up.
                if (timer != null) {
                    timer.cancel();
                }
                // A daemon timer, so its thread does not keep the process alive. A delay of 0
                // makes the first tick run right away.
                timer = new Timer(true);
                timer.schedule(timerTask, 0, 1000);
            } else {
                ToastUtils.error(this, getString(R.string.network_error));
            }
        });
	}

	/**
	 * Holds the task most recently scheduled.
	 */
	private TimerTask timerTask;
	private Timer timer;
	/**
	 * Seconds left. GetCode's callback sets it, MyTask decrements it on the timer thread, and
	 * handler reads it when a tick arrives.
	 */
	private int time;
	/**
	 * The what code of each tick message. handler does not look at it.
	 */
	private static final int HANDLER_TIMER = 100;
	/**
	 * Created in a field initializer, so it belongs to the thread that builds the activity, and
	 * its callback may change views. Each message repaints getcode from the value of time when the
	 * message is handled.
	 */
	private Handler handler = new Handler(message -> {
        // At 0 or less the button is enabled again with dark text. From 1 up it shows the seconds
        // left in grey and stays disabled.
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
	 * Runs on the timer thread, so it only changes time and sends a message, and never touches
	 * views.
	 */
	class MyTask extends TimerTask {
		@Override
		public void run() {
			time--;
			if (time < 0) {
				this.cancel();
			} else
				handler.sendEmptyMessage(HANDLER_TIMER);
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
