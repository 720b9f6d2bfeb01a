package com.velvinex.tongchengservice.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

/**
 * Checks whether Android's download manager is enabled, and opens its settings page when not.
 */
public class DownLoadUtils {
    private static final String DOWNLOAD_PACKAGE = "com.android.providers.downloads";
    private final Context context;

    private DownLoadUtils(Context context) {
        this.context = context;
    }

    /** A helper bound to the application context. */
    public static DownLoadUtils getInstance(Context context) {
        return new DownLoadUtils(context.getApplicationContext());
    }

    /** Whether the download manager's package is there and not disabled. */
    public boolean canDownload() {
        try {
            int state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOAD_PACKAGE);
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (IllegalArgumentException e) {
            // The package is not installed.
            return false;
        }
    }

    /** Opens the download manager's app settings, where the user can enable it. */
    public void skipToDownloadManager() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + DOWNLOAD_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
