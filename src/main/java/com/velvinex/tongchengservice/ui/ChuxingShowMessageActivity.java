/*
 * Shows a title and message taken from the launching intent, with an optional action button that
 * opens the given url in WebviewActivity and a link that logs the user out and returns to
 * SplashAcitvity. The title and url are kept in fields because the click listener reads them after
 * onCreate has returned.
 */
package com.velvinex.tongchengservice.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.TongchengApplication;
import com.velvinex.tongchengservice.utils.PreferencesManager;

public class ChuxingShowMessageActivity extends BaseNewActivity {

    private String title;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chuxing_showmessage);
        initTopBar("提示信息");
        title = getIntent().getStringExtra("title");
        String message = getIntent().getStringExtra("message");
        url = getIntent().getStringExtra("url");
        // The action button stays hidden unless the caller sets isshowaction to true; a missing
        // extra counts as false.
        boolean isshowaction = getIntent().getBooleanExtra("isshowaction", false);
        TextView titleview = findViewById(R.id.titleview);
        TextView messageview = findViewById(R.id.messageview);
        titleview.setText(title);
        messageview.setText(message);
        TextView actionbtn = findViewById(R.id.actionbtn);
        if (isshowaction) {
            actionbtn.setVisibility(View.VISIBLE);
        } else {
            actionbtn.setVisibility(View.GONE);
        }
        actionbtn.setOnClickListener(v -> {
            Intent intent = new Intent(ChuxingShowMessageActivity.this, WebviewActivity.class);
            // CLEAR_TOP together with SINGLE_TOP reuses a WebviewActivity already in the back
            // stack and closes the screens above it, instead of stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            startActivity(intent);
        });

        TextView qiehuanzhanghao = findViewById(R.id.qiehuanzhanghao);
        qiehuanzhanghao.setOnClickListener(v -> {
            finish();
            // Logging out clears the in-memory user and stores a login user id of 0 before the
            // splash screen starts.
            TongchengApplication.setUserInfo(null);
            PreferencesManager.getInstance(ChuxingShowMessageActivity.this).setLoginUserid(0);
            Intent intent = new Intent(ChuxingShowMessageActivity.this, SplashAcitvity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        });
    }
}
