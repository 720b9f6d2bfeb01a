/*
 * Hides the keyboard, refuses an empty text, shows a progress dialog, then sends the appeal. It
 * handles the reply on the main thread, where NetworkController delivers its callback.
 */
package com.velvinex.tongchengservice.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.BaseResponse;
import com.velvinex.tongchengservice.utils.ToastUtils;

/**
 * An appeal about the order of the "order_id" extra: a text sent to the server; success closes
 * the screen.
 */
public class ChuxingShensuActivity extends BaseNewActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chuxing_shensu);
        initTopBar("订单申诉");
        // With no extra the id is 0, and the appeal is still sent with order_id 0.
        int order_id = getIntent().getIntExtra("order_id", 0);
        EditText content = findViewById(R.id.content);
        Button submit = findViewById(R.id.submit);
        submit.setOnClickListener(v -> {
            HideKeyboard(content);
            // Only an empty field is refused; text of spaces alone passes and is sent.
            if (TextUtils.isEmpty(content.getText())) {
                showToast("请填写申诉内容");
                return;
            }
            showProgressDialog(getString(R.string.submitting));
            NetworkController.ChuxingShensu(this, order_id, content.getText().toString(), result -> {
                dismissProgressDialog();
                if (result != null && result.retObj != null) {
                    // The cast matches the reply. This call passes no data type, so
                    // NetworkController puts a BaseResponse in retObj whenever it parses a reply
                    // and leaves it null otherwise.
                    BaseResponse res = (BaseResponse) result.retObj;
                    if (res.isResult()) {
                        ToastUtils.success(this, res.getMessage());
                        finish();
                    } else {
                        ToastUtils.error(this, res.getMessage());
                    }
                } else {
                    // A null retObj covers no connection, a non-2xx status and unreadable JSON
                    // alike.
                    ToastUtils.error(this, getString(R.string.network_error));
                }
            });
        });
    }
}
