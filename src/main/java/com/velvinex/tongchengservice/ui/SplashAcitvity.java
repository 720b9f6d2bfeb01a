/*
 * Launch screen that only routes the user: a user id above 0 in TongchengApplication opens
 * MainActivity, any other value opens LoginActivity, and the splash finishes in both cases.
 */
package com.velvinex.tongchengservice.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.TongchengApplication;

public class SplashAcitvity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        if (TongchengApplication.getInstance().getUserid() > 0) {
            Intent intent = new Intent(SplashAcitvity.this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing target instance and removes the
            // activities above it, and finish keeps Back from returning to the splash.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        } else {
            Intent intent = new Intent(SplashAcitvity.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
        }
    }
}
