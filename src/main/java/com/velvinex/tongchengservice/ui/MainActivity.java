/*
 * Builds the three order tabs once and takes them back after the activity is recreated. Picking a
 * tab button swaps which tab shows and reloads it each time. The on-line switch sets isonline and
 * then either reloads or clears the pending-order tab. Once fine-location permission is granted, a
 * location client feeds onLocationChanged, which writes each good fix to TongchengApplication.
 * Separately, the server's settings are loaded into TongchengApplication.UserChuxingConfig.
 * getInstent hands the last created instance to other code.
 */
package com.velvinex.tongchengservice.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.TongchengApplication;
import com.velvinex.tongchengservice.controller.NetworkController;
import com.velvinex.tongchengservice.model.ChuxingConfig;
import com.velvinex.tongchengservice.model.ChuxingLocation;
import com.velvinex.tongchengservice.ui.fragment.IndexOrderList2Fragment;
import com.velvinex.tongchengservice.ui.fragment.IndexOrderListFragment;
import com.velvinex.tongchengservice.ui.fragment.IndexPendingOrderListFragment;
import com.velvinex.tongchengservice.ui.view.xlistview.XListView;
import com.velvinex.tongchengservice.utils.ToastUtils;
import com.velvinex.tongchengservice.utils.TtsManager;

/**
 * The home screen: tabs 新订单, 待取货 and 配送中, the on-line switch, and a location client that
 * keeps the application's position up to date every 10 s.
 */
@SuppressLint("CheckResult")
public class MainActivity extends BaseNewActivity implements AMapLocationListener {

    /**
     * Set in each onCreate and never cleared in onDestroy, so it is null only before the first
     * onCreate.
     */
    @SuppressLint("StaticFieldLeak")
    private static MainActivity instance;
    /** 1 while the driver is on line and takes new orders, else 0. */
    public int isonline = 0;
    /**
     * Index 0 is the pending-order tab, and 1 and 2 are the two order-list tabs; each fragment's
     * tag is "tab" plus its index.
     */
    private final Fragment[] tabs = new Fragment[3];
    private final RadioButton[] tabButtons = new RadioButton[3];
    private AMapLocationClient mlocationClient;

    public static MainActivity getInstent() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        instance = this;
        ttsManager = new TtsManager(this);

        FragmentManager fm = getSupportFragmentManager();
        // After a recreation the fragment manager has already restored the tagged fragments, so
        // they are taken back here instead of being added a second time.
        for (int i = 0; i < tabs.length; i++) {
            tabs[i] = fm.findFragmentByTag("tab" + i);
        }
        // Only tab 0 is checked: the three are added in one transaction, so either all exist or
        // none.
        if (tabs[0] == null) {
            tabs[0] = IndexPendingOrderListFragment.newInstance(0);
            tabs[1] = IndexOrderListFragment.newInstance(1);
            tabs[2] = IndexOrderList2Fragment.newInstance(2);
            fm.beginTransaction().add(R.id.content, tabs[0], "tab0").add(R.id.content, tabs[1], "tab1")
                    .add(R.id.content, tabs[2], "tab2").hide(tabs[1]).hide(tabs[2]).commit();
        }
        tabButtons[0] = findViewById(R.id.tab0);
        tabButtons[1] = findViewById(R.id.tab1);
        tabButtons[2] = findViewById(R.id.tab2);
        colorTabs(0);
        RadioGroup tabGroup = findViewById(R.id.tabs);
        // Each selection commits a show/hide transaction, recolours the buttons and calls
        // onRefresh on the shown fragment. Every tab fragment must therefore implement
        // XListView.IXListViewListener, or the cast throws ClassCastException.
        tabGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // Any checked id other than tab0 and tab1 counts as tab 2.
            int index = checkedId == R.id.tab0 ? 0 : checkedId == R.id.tab1 ? 1 : 2;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            for (int i = 0; i < tabs.length; i++) {
                if (i == index) {
                    ft.show(tabs[i]);
                } else {
                    ft.hide(tabs[i]);
                }
            }
            ft.commit();
            colorTabs(index);
            // Orders move between the tabs, so the tab shown is loaded afresh.
            ((XListView.IXListViewListener) tabs[index]).onRefresh();
        });

        Switch online = findViewById(R.id.online);
        online.setOnCheckedChangeListener((button, checked) -> {
            isonline = checked ? 1 : 0;
            // getInstance can return null before the pending fragment exists; then only isonline
            // changes.
            IndexPendingOrderListFragment pending = IndexPendingOrderListFragment.getInstance();
            if (pending != null) {
                if (checked) {
                    pending.onRefresh();
                } else {
                    pending.setoffline();
                }
            }
        });

        // Location starts only after the grant. On refusal no client is made, and the
        // application's position stays as it was, which is null on a fresh start.
        new RxPermissions(this).request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe(granted -> {
            if (granted) {
                startLocation();
            } else {
                ToastUtils.error(MainActivity.this, "需要授权才能使用，请重新授权。");
            }
        });

        // The instanceof test drops both a failed call (null) and a refusal (BaseResponse). Either
        // way the previous settings stay, null at first.
        NetworkController.GetChuxingConfig(this, result -> {
            if (result != null && result.retObj instanceof ChuxingConfig) {
                TongchengApplication.UserChuxingConfig = (ChuxingConfig) result.retObj;
            }
        });
    }

    private void colorTabs(int index) {
        for (int i = 0; i < tabButtons.length; i++) {
            // The selected tab uses the theme's primary colour and the others mid grey.
            tabButtons[i].setTextColor(i == index ? ContextCompat.getColor(this, R.color.colorPrimary) : Color.parseColor("#666666"));
        }
    }

    /** Starts a high-accuracy location client that reports a fix every 10 s. */
    private void startLocation() {
        // The null test keeps a second call from starting a second client.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            mlocationClient.setLocationListener(this);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationOption.setNeedAddress(true);
            mLocationOption.setOnceLocation(false);
            mLocationOption.setWifiActiveScan(true);
            // Fixes from a mock location provider are not accepted.
            mLocationOption.setMockEnable(false);
            // 10000 ms gives the 10 s update period; the timeout for the service's network lookups
            // is 20000 ms, that is 20 s.
            mLocationOption.setInterval(10000);
            mLocationOption.setHttpTimeOut(20000);
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();
        }
    }

    /** Stores each good fix (no error code, latitude above 0) as the application's position. */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A fix must carry error code 0 and a latitude above 0. A fix at latitude -33.9 is dropped
        // just like one at 0.0, and a dropped fix leaves the last stored position in place.
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0 && aMapLocation.getLatitude() > 0) {
            ChuxingLocation cl = new ChuxingLocation();
            cl.setProvince(aMapLocation.getProvince());
            cl.setSpeed(aMapLocation.getSpeed());
            cl.setBearing(aMapLocation.getBearing());
            cl.setAccuracy(aMapLocation.getAccuracy());
            cl.setLat(aMapLocation.getLatitude());
            cl.setLng(aMapLocation.getLongitude());
            cl.setAddress(aMapLocation.getAddress());
            cl.setAltitude(aMapLocation.getAltitude());
            cl.setCity(aMapLocation.getCity());
            cl.setCitycode(aMapLocation.getCityCode());
            cl.setDistrict(aMapLocation.getDistrict());
            cl.setStreetnumber(aMapLocation.getStreetNum());
            cl.setStreet(aMapLocation.getStreet());
            cl.setIstrace(0);
            // Each good fix replaces the application's position outright; nothing is averaged or
            // kept.
            TongchengApplication.getInstance().setmChuxingLocation(cl);
        }
    }

    /** Vibrates for the given milliseconds. */
    public void Vibrator(long ms) {
        // Nothing happens when the vibrator service is not available.
        android.os.Vibrator vibrator = (android.os.Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(ms);
        }
    }

    /** Plays a raw sound resource once. */
    public void PlayVoice(int rawRes) {
        // create returns null when the resource can't be played, and then nothing sounds. Each
        // call makes its own player and releases it on completion, so quick repeated calls play
        // over each other.
        MediaPlayer player = MediaPlayer.create(this, rawRes);
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each menu id maps to the screen it opens; any other id goes to BaseNewActivity's
        // handling.
        Class<?> screen = id == R.id.order_list_action ? OrderListActivity.class
                : id == R.id.qianbao_action ? QianbaoActivity.class
                : id == R.id.jiedan_action ? JiedanShezhiActivity.class
                : id == R.id.dingwei_action ? DingweiActivity.class
                : id == R.id.shezhi_action ? ShezhiActivity.class : null;
        if (screen != null) {
            startActivity(new Intent(this, screen));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The client is stopped and destroyed before the activity goes. It is also set to null, so
        // the startLocation guard would build a new one.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
            mlocationClient = null;
        }
        super.onDestroy();
    }
}
