package com.velvinex.tongchengservice.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.velvinex.tongchengservice.utils.TtsManager;

/**
 * Base of the app's screens: title bar with a back arrow, progress dialog, toasts, keyboard,
 * speech.
 */
public class BaseNewActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    /** Speaks texts; created on first use (MainActivity creates its own at once). */
    public TtsManager ttsManager;

    /** Shows the title with a back arrow that closes the screen. */
    public void initTopBar(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgressDialog(String message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /** Shows the number, e.g. a route search's error code. */
    public void showToast(int code) {
        showToast(String.valueOf(code));
    }

    public void HideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Speaks the text aloud. */
    public void PlayText(String text) {
        if (ttsManager == null) {
            ttsManager = new TtsManager(this);
        }
        ttsManager.startSpeaking(text);
    }

    /** Whether the app with this package name is installed. */
    public boolean isAvilible(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        dismissProgressDialog();
        if (ttsManager != null) {
            ttsManager.shutdown();
        }
        super.onDestroy();
    }
}
