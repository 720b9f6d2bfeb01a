/*
 * Process-wide wrapper over one private SharedPreferences file that stores the logged-in user id,
 * vehicle type and order fee filter as ints. getInstance creates the single instance lazily. Each
 * setter writes one key with commit, and each getter returns 0 when its key is absent.
 */
package com.velvinex.tongchengservice.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用偏好管理类
 */
public class PreferencesManager {
	
	public static final String PREFER_NAME = "sports_cool_prefer";
	private static PreferencesManager instance;

	private SharedPreferences mPrefer;

	private PreferencesManager(Context context) {
		mPrefer = context.getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Synchronized so that concurrent first calls create just one instance; the first caller's
	 * context opens the file, and later contexts are ignored.
	 */
	public final synchronized static PreferencesManager getInstance(Context context) {
		if (instance == null) {
			instance = new PreferencesManager(context);
		}
		return instance;
	}

	/**
	 * 设置登陆的用户id
	 */
	public void setLoginUserid(int userid) {

        SharedPreferences.Editor editor = mPrefer.edit();
        editor.putInt("userid",userid);
        // commit writes on the calling thread and returns only after the write finishes.
        editor.commit();
	}


	/**
	 * 获取登录的用户id
	 */
	public int getLoginUserid() {
        int ret = 0;
        // getInt throws ClassCastException if the key holds a non-int value; the catch then
        // overwrites the key with 0, and ret stays 0.
        try {
            ret = mPrefer.getInt("userid", 0);
        } catch (Exception ex) {
            SharedPreferences.Editor editor = mPrefer.edit();
            editor.putInt("userid", 0);
            editor.commit();
        }
        return  ret;
	}

	/**
	 * 设置车辆类型 (0 小轿车, 3 电瓶车)
	 */
	public void setVehicleType(int vehicletype) {
        SharedPreferences.Editor editor = mPrefer.edit();
        editor.putInt("vehicletype", vehicletype);
        editor.commit();
	}

	/**
	 * 获取车辆类型, 0 by default
	 */
	public int getVehicleType() {
        return mPrefer.getInt("vehicletype", 0);
	}

	/**
	 * 设置订单费用筛选 (the position in the orderfeetype array)
	 */
	public void setOrderFeeType(int orderfeetype) {
        SharedPreferences.Editor editor = mPrefer.edit();
        editor.putInt("orderfeetype", orderfeetype);
        editor.commit();
	}

	/**
	 * 获取订单费用筛选, 0 (不限) by default
	 */
	public int getOrderFeeType() {
        return mPrefer.getInt("orderfeetype", 0);
	}
}
