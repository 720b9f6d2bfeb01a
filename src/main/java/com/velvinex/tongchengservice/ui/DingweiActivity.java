/*
 * Shows the device's current position on an AMap map. A permission request starts a one-shot
 * location client. Each usable result is stored as the application's shared ChuxingLocation, drawn
 * as a single marker, and written out as an address line plus a time, accuracy and speed line. A
 * compass built from the accelerometer and magnetic sensors rotates that marker. The dingwei
 * button repeats the permission request, which starts a new client, and the zoom field carries the
 * user's zoom so each recentre keeps it.
 */
package com.velvinex.tongchengservice.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.TongchengApplication;
import com.velvinex.tongchengservice.model.ChuxingLocation;
import com.velvinex.tongchengservice.utils.MapUtils;
import com.velvinex.tongchengservice.utils.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("CheckResult")
public class DingweiActivity extends BaseNewActivity implements AMapLocationListener, AMap.OnMarkerClickListener, AMap.InfoWindowAdapter, AMap.OnInfoWindowClickListener
{
    private MapView mapView;
    private TextView address, desc;
    private ImageButton dingwei;
    /**
     * Set to 17 in onCreate, then follows the camera's zoom each time a gesture or move finishes,
     * so recentring keeps the level the user chose.
     */
    private float zoom;
    /**
     * Heading last applied to the marker, in degrees; the sensor listener compares each new
     * reading against it.
     */
    private float lastRotateDegree;
    private AMap aMap;
    /**
     * Non-null only while a location request is running; activate checks it so a second request
     * does not start a second client, and deactivate resets it.
     */
    private AMapLocationClient mlocationClient = null;
    // 位置更新图标
    private Marker MyMarker = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dingwei);
        initTopBar("定位");
        zoom = 17;
        mapView = findViewById(R.id.map);
        address = findViewById(R.id.address);
        desc = findViewById(R.id.desc);
        dingwei = findViewById(R.id.dingwei);
        // MapView must receive onCreate with the saved state before init calls getMap.
        mapView.onCreate(savedInstanceState);
        init();
    }

    private void init()
    {
        // Map setup runs once; aMap then stays set for the life of the activity.
        if (aMap == null)
        {
            aMap = mapView.getMap();
            aMap.setMyLocationEnabled(false);
            aMap.getUiSettings().setMyLocationButtonEnabled(false);
            aMap.getUiSettings().setCompassEnabled(false);
            aMap.getUiSettings().setZoomControlsEnabled(false);
            aMap.getUiSettings().setAllGesturesEnabled(true);
            aMap.getUiSettings().setScaleControlsEnabled(false);
            // With rotate and tilt gestures off the user cannot turn the map, so only the marker's
            // own rotation shows the heading.
            aMap.getUiSettings().setRotateGesturesEnabled(false);
            aMap.getUiSettings().setTiltGesturesEnabled(false);
            aMap.getUiSettings().setZoomPosition(AMapOptions.ZOOM_POSITION_RIGHT_CENTER);

            aMap.setOnMarkerClickListener(this);// 设置点击marker事件监听器
            aMap.setInfoWindowAdapter(this);// 设置自定义InfoWindow样式
            aMap.setOnInfoWindowClickListener(this);// 设置点击infoWindow事件监听器
        }
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener()
        {
            @Override
            public void onCameraChange(CameraPosition cameraPosition)
            {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition)
            {
                zoom = cameraPosition.zoom;
            }
        });

        // Both sensors feed the same listener, which needs a reading from each to build a rotation
        // matrix; onDestroy unregisters it.
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sensorManager.registerListener(listener, magneticSensor, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(listener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);

        // No location is requested until permissions come back granted; a tap on dingwei retries
        // the same path.
        dingwei.setOnClickListener(v -> RequestPermission());
        RequestPermission();
    }

    /**
     * Builds the marker on the first result from the application's stored location, which
     * onLocationChanged sets just before calling this, and on later results moves that same marker
     * instead of adding another. Its info window is disabled, so the title and snippet are not
     * shown on tap.
     */
    private void setMyLocalMarker()
    {
        if (MyMarker == null)
        {
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(TongchengApplication.getmChuxingLocation().getLat(), TongchengApplication.getmChuxingLocation().getLng()));
            options.title("我的位置");
            options.snippet(TongchengApplication.getmChuxingLocation().getAddress());
            options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_my_location));
            // Anchoring at 0.5, 0.5 centres the icon on the point, so rotating it turns it about
            // the location itself.
            options.anchor(0.5f, 0.5f);
            MyMarker = aMap.addMarker(options);
            MyMarker.setAutoOverturnInfoWindow(true);
            MyMarker.setInfoWindowEnable(false);
            MyMarker.setToTop();
        }
        MyMarker.setPosition(new LatLng(TongchengApplication.getmChuxingLocation().getLat(), TongchengApplication.getmChuxingLocation().getLng()));
    }

    /**
     * Keeps the latest accelerometer and magnetic readings between events, since each event
     * carries only one sensor; an array holds zeros until its sensor first reports.
     */
    private SensorEventListener listener = new SensorEventListener()
    {
        float[] magneticValues = new float[3];
        float[] acceleromterValues = new float[3];

        @Override
        public void onSensorChanged(SensorEvent sensorEvent)
        {
            if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                // Copied with clone because the framework may reuse the event's values array for
                // later events.
                acceleromterValues = sensorEvent.values.clone();
            } else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            {
                magneticValues = sensorEvent.values.clone();
            }
            float[] R = new float[9];
            float[] values = new float[3];
            // getOrientation writes azimuth, pitch and roll in radians into values; only the
            // azimuth, values[0], is used below, with its sign flipped for the marker angle.
            SensorManager.getRotationMatrix(R, null, acceleromterValues, magneticValues);
            SensorManager.getOrientation(R, values);
            // 要经过一次数据格式的转换，转换为度
            float rotateDegree = -(float) Math.toDegrees(values[0]);
            // Compared with the last applied angle, so a slow turn of 0°, 3°, 6° turns the marker
            // at 6°.
            if (Math.abs(rotateDegree - lastRotateDegree) > 5)
            {
                if (MyMarker != null)
                {
                    MyMarker.setRotateAngle(rotateDegree);
                }
                // Updated even when no marker exists yet; a marker created later keeps its initial
                // angle until the heading moves more than 5 degrees away from this value.
                lastRotateDegree = rotateDegree;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i)
        {

        }
    };

    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation)
    {
        // Only a fix with no error code and a latitude above 0 is used; anything else is ignored.
        if (aMapLocation != null && aMapLocation.getErrorCode() == 0 && aMapLocation.getLatitude() > 0)
        {
            // Every field is copied into a fresh object with istrace set to 0 and stored
            // application-wide, where setMyLocalMarker reads it back.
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
            TongchengApplication.getInstance().setmChuxingLocation(cl);
            setMyLocalMarker();
            // Uses the stored zoom, so a user who zoomed out stays zoomed out when the next result
            // recentres the map.
            MapUtils.moveToPosition(aMap, aMapLocation.getLatitude(), aMapLocation.getLongitude(), zoom);
            // Province and city names are cut from the full address for display; for example with
            // province "Prov" and city "City", the address "ProvCityRoad 8" is shown as "Road 8".
            address.setText(aMapLocation.getAddress().replace(aMapLocation.getProvince(), "").replace(aMapLocation.getCity(), ""));
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            // Accuracy is in metres and speed in metres per second as the location object reports
            // them; the time shown is the phone clock when the text is set.
            desc.setText(String.format("%s   精确到%s米   %sm/s", formatter.format(curDate), aMapLocation.getAccuracy(), aMapLocation.getSpeed()));
        }
        // The client makes one attempt, a fix or an error. Releasing it lets the next tap on
        // dingwei build a new one.
        deactivate();
    }

    /**
     * 激活定位
     */
    public void activate()
    {
        // A running client is left alone, so grants or taps arriving while a request is in flight
        // do not start a second one.
        if (mlocationClient == null)
        {
            mlocationClient = new AMapLocationClient(this);
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            //设置定位监听
            mlocationClient.setLocationListener(this);
            //设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationOption.setNeedAddress(true);
            // Once-location mode delivers a single result, which is why onLocationChanged releases
            // the client after it.
            mLocationOption.setOnceLocation(true);
            //设置是否强制刷新WIFI
            mLocationOption.setWifiActiveScan(true);
            //设置是否允许模拟位置
            mLocationOption.setMockEnable(false);

            mLocationOption.setInterval(10000);
            // Network requests made by the location client time out after 20000 ms, that is 20
            // seconds.
            mLocationOption.setHttpTimeOut(20000);
            //给定位客户端对象设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            //启动定位
            mlocationClient.startLocation();
        }
    }

    /**
     * 停止定位
     */
    public void deactivate()
    {
        // Stops and destroys the client before dropping the reference; it runs after each result
        // and from onDestroy, and with no client it only clears the field.
        if (mlocationClient != null)
        {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    private void RequestPermission()
    {
        RxPermissions rxPermissions = new RxPermissions(this);
        // requestEach emits one result per permission, so activate can be reached up to three
        // times per request, and its null check keeps that to one client.
        rxPermissions
                .requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE)
                .subscribe(permission ->
                {
                    // Each emission is handled on its own, so any single granted permission, even
                    // storage or phone state alone, calls activate.
                    if (permission.granted)
                    {
                        activate();
                    } else if (permission.shouldShowRequestPermissionRationale)
                    {
                        ToastUtils.error(DingweiActivity.this, "需要授权才能使用，请重新授权。");
                    } else
                    {
                        ToastUtils.error(DingweiActivity.this, "需要授权才能使用，请重新授权。");
                    }
                });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        ((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(listener);
        mapView.onDestroy();
        deactivate();
    }

    /**
     * Returning null from both adapter methods leaves the map's default info window, which these
     * markers have disabled anyway.
     */
    @Override
    public View getInfoWindow(Marker marker)
    {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker)
    {
        return null;
    }

    /**
     * Returning false lets the map run its default marker-click handling.
     */
    @Override
    public boolean onMarkerClick(Marker marker)
    {
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker)
    {

    }
}
