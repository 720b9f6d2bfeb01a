package com.velvinex.tongchengservice;

import android.app.Application;
import android.provider.Settings;

import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.ChuxingConfig;
import com.velvinex.tongchengservice.model.ChuxingLocation;
import com.velvinex.tongchengservice.model.User;
import com.velvinex.tongchengservice.utils.PreferencesManager;

import net.tsz.afinal.FinalDb;

/**
 * The application: holds the signed-in user, the last location fix and the settings the screens
 * share.
 */
public class TongchengApplication extends Application {

    private static TongchengApplication instance;
    private static User mUser;
    private static ChuxingLocation mChuxingLocation;
    /** Width of the display in pixels, read at start. */
    public static int screenWidth;
    /** The server's settings (cancel reasons), loaded by MainActivity. */
    public static ChuxingConfig UserChuxingConfig;
    /** Refresh mode of the pending list: 0 every 5 s, 1 every 30 s, else every 10 s. */
    public static int shuaxinmoshi;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    public static TongchengApplication getInstance() {
        return instance;
    }

    /** The signed-in user's id, 0 when nobody is signed in. */
    public int getUserid() {
        return PreferencesManager.getInstance(this).getLoginUserid();
    }

    public static void setUserInfo(User user) {
        mUser = user;
    }

    /**
     * The signed-in user; after a restart it is read back from the database where log-in saved it
     * (the last row with the signed-in id).
     */
    public static User getUserInfo() {
        int userid = instance.getUserid();
        if (mUser == null && userid > 0) {
            for (User user : FinalDb.create(instance, "tongchengservice", true).findAll(User.class)) {
                if (user.getUserid() == userid) {
                    mUser = user;
                }
            }
        }
        return mUser;
    }

    /** Sends this device's id as the signed-in user's device token. */
    public void DoUpdateDeviceToken() {
        String token = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        NetworkController.UpdateDeviceToken(this, token, result -> {
        });
    }

    public static ChuxingLocation getmChuxingLocation() {
        return mChuxingLocation;
    }

    public void setmChuxingLocation(ChuxingLocation location) {
        mChuxingLocation = location;
    }
}
