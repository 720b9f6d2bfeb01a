package com.velvinex.tongchengservice.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Downloads the new APK with Android's DownloadManager into the app's external Downloads folder,
 * and asks Android to install it when the download completes.
 */
public class DownloadApk {
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /** Id of the download that this app started last; -1 before the first. */
    private static long downloadId = -1;
    /** Application context the receiver is registered on. */
    private static Context registeredOn;

    private static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (id == -1 || id != downloadId) {
                return;
            }
            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = dm.getUriForDownloadedFile(id);
            if (uri != null) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(uri, APK_TYPE);
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            }
        }
    };

    /** Listens, once per application, for the download-complete broadcast. */
    public static void registerBroadcast(Context context) {
        Context app = context.getApplicationContext();
        if (registeredOn == app) {
            return;
        }
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The broadcast comes from the download manager's process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(RECEIVER, filter, Context.RECEIVER_EXPORTED);
        } else {
            app.registerReceiver(RECEIVER, filter);
        }
        registeredOn = app;
    }

    /** Deletes APK files of earlier downloads from the app's external Downloads folder. */
    public static void removeFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.getName().endsWith(".apk")) {
                f.delete();
            }
        }
    }

    /** Enqueues the download of url, shown under title, saved as appName + ".apk". */
    public static void downloadApk(Context context, String url, String title, String appName) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setMimeType(APK_TYPE);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, appName + ".apk");
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadId = dm.enqueue(request);
    }
}
