/*
 * Shows a route on an AMap map from the device's current location to a destination passed in the
 * launching Intent, and can hand the trip to the AMap app for navigation. Once permission is
 * granted, activate() starts a one-shot location request. onLocationChanged then stores the fix in
 * TongchengApplication, recenters the map and calls Planningpath, which sends a driving or riding
 * query chosen by routetype. The RouteSearch listener clears the map, redraws the own-position
 * marker and draws the first returned path with its distance and time. A sensor listener turns
 * that marker toward the phone's heading, and mapView receives the lifecycle callbacks it needs.
 */
package com.velvinex.tongchengservice.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.velvinex.tongchengservice.R;
import com.velvinex.tongchengservice.TongchengApplication;
import com.velvinex.tongchengservice.model.ChuxingLocation;
import com.velvinex.tongchengservice.ui.view.DriveRouteColorfulOverLay;
import com.velvinex.tongchengservice.ui.view.RideRouteOverlay;
import com.velvinex.tongchengservice.utils.AMapUtil;
import com.velvinex.tongchengservice.utils.MapUtils;
import com.velvinex.tongchengservice.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements AMapLocationListener so that activate() can register this activity with the location
 * client, which then delivers each fix here.
 */
public class RouteSearchActivity extends BaseNewActivity implements AMapLocationListener {

    private TextView desc;
    private Button daohang;
    private MapView mapView;
    private AMap aMap;
    /**
     * Set back to null whenever aMap.clear() removes the marker, so that setMyLocalMarker builds a
     * new one instead of reusing a removed marker.
     */
    private Marker MyMarker = null;// 定位原点的 marker
    private ImageButton dingwei;
    private RouteSearch mRouteSearch;
    private AMapLocationClient mlocationClient;
    /**
     * Destination coordinates from the Intent, used as the route end point and in the navigation
     * URI; each is 0 when its extra is missing.
     */
    private double lat, lng;
    private RideRouteResult mRideRouteResult;
    /**
     * Marker angle last applied by the sensor listener; starts at 0.
     */
    private float lastRotateDegree;
    /**
     * 0 requests a driving route and 1 a riding route; Planningpath sends nothing for any other
     * value.
     */
    private int routetype;
    private TextView jiache;
    private TextView qiche;
    /**
     * Destination name, sent to the AMap app as poiname.
     */
    private String address;
    /**
     * Zoom used when centering on a new fix; it starts at 13 and then follows the user's zooming
     * through onCameraChangeFinish.
     */
    private float zoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lujingguihua);

        lat = getIntent().getDoubleExtra("lat", 0);
        lng = getIntent().getDoubleExtra("lng", 0);
        address = getIntent().getStringExtra("address");

        initTopBar(getIntent().getStringExtra("title"));

        zoom = 13f;
        routetype = 0;

        desc = findViewById(R.id.desc);
        daohang = findViewById(R.id.daohang);
        mapView = findViewById(R.id.map);
        dingwei = findViewById(R.id.dingwei);
        jiache = findViewById(R.id.jiache);
        qiche = findViewById(R.id.qiche);

        // Each mode button records the mode before planning because Planningpath reads routetype
        // to pick the query; the result arrives later through the RouteSearch listener, which
        // redraws the route and description.
        jiache.setOnClickListener(v -> {
            routetype = 0;
            Planningpath();// 规划路径
            daohang.setText("高德地图导航（驾车）");
        });
        qiche.setOnClickListener(v -> {
            routetype = 1;
            Planningpath();// 规划路径
            daohang.setText("高德地图导航（骑行）");
        });
        // The MapView must receive onCreate before init() calls getMap, so these two lines keep
        // this order.
        mapView.onCreate(savedInstanceState);
        init();

    }

    /**
     * 初始化AMap对象
     */
    private void init() {
        // The null guard applies the map settings only once, even if init runs again.
        if (aMap == null) {
            aMap = mapView.getMap();
            aMap.setMyLocationEnabled(false);// 不启用默认定位层
            UiSettings settings = aMap.getUiSettings();
            // 不显示定位，因为有自定义定位图标
            settings.setMyLocationButtonEnabled(false);
            settings.setCompassEnabled(false);
            settings.setZoomControlsEnabled(false);
            settings.setAllGesturesEnabled(true);
            settings.setScaleControlsEnabled(false);// 比例尺
            settings.setRotateGesturesEnabled(false);
            settings.setTiltGesturesEnabled(false);
            settings.setZoomPosition(AMapOptions.ZOOM_POSITION_RIGHT_CENTER);
        }

        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Stored so the next recentering in onLocationChanged keeps the user's zoom rather
                // than going back to 13.
                zoom = cameraPosition.zoom;
            }
        });

        /**
         * 初始化规划线路搜索对象
         *
         */
        mRouteSearch = new RouteSearch(this);
        mRouteSearch.setRouteSearchListener(new RouteSearch.OnRouteSearchListener() {
            @Override
            public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {
            }

            @Override
            public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {
                // clear() removes every overlay, the own-position marker included, so the old
                // reference is dropped and the marker is rebuilt before the route is drawn.
                aMap.clear();// 清理地图上的所有覆盖物
                MyMarker = null;
                setMyLocalMarker();
                if (i == AMapException.CODE_AMAP_SUCCESS) {
                    if (driveRouteResult != null && driveRouteResult.getPaths() != null) {
                        if (driveRouteResult.getPaths().size() > 0) {
                            // Only the first returned path is drawn, even when the service returns
                            // several.
                            final DrivePath drivePath = driveRouteResult.getPaths().get(0);
                            DriveRouteColorfulOverLay drivingRouteOverlay = new DriveRouteColorfulOverLay(aMap, drivePath,
                                    driveRouteResult.getStartPos(),
                                    driveRouteResult.getTargetPos(), null);
                            drivingRouteOverlay.setNodeIconVisibility(false);//设置节点marker是否显示
                            drivingRouteOverlay.setIsColorfulline(true);//是否用颜色展示交通拥堵情况
                            // Removing before adding clears anything this overlay drew earlier,
                            // and zoomToSpan then fits the camera to the new route.
                            drivingRouteOverlay.removeFromMap();
                            drivingRouteOverlay.addToMap();
                            drivingRouteOverlay.setThroughPointIconVisibility(true);//经过点的图标设置
                            drivingRouteOverlay.zoomToSpan();

                            // Distance and duration are truncated to int before formatting; for
                            // example, a path of 12345.6 metres is passed on as 12345.
                            int dis = (int) drivePath.getDistance();
                            int dur = (int) drivePath.getDuration();
                            String des = "距离：" + AMapUtil.getFriendlyLength(dis) + "  预计用时："
                                    + AMapUtil.getFriendlyTime(dur);
                            desc.setText(des);
                        } else {
                            showToast("没有规划结果");
                        }
                    } else {
                        showToast("没有规划结果");
                    }
                } else {
                    // A failure code goes to showToast as a number, while the ride callback below
                    // shows its code as text through ToastUtils.error.
                    showToast(i);
                }
            }

            @Override
            public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {
                aMap.clear();// 清理地图上的所有覆盖物
                MyMarker = null;
                setMyLocalMarker();
                if (i == AMapException.CODE_AMAP_SUCCESS) {
                    if (rideRouteResult != null && rideRouteResult.getPaths() != null) {
                        if (rideRouteResult.getPaths().size() > 0) {
                            // Kept in a field, and the overlay below reads its start and target
                            // positions from it.
                            mRideRouteResult = rideRouteResult;
                            final RidePath ridePath = rideRouteResult.getPaths()
                                    .get(0);
                            RideRouteOverlay rideRouteOverlay = new RideRouteOverlay(RouteSearchActivity.this, aMap,
                                    ridePath, mRideRouteResult.getStartPos(),
                                    mRideRouteResult.getTargetPos());
                            rideRouteOverlay.removeFromMap();
                            rideRouteOverlay.addToMap();
                            rideRouteOverlay.zoomToSpan();
                            int dis = (int) ridePath.getDistance();
                            int dur = (int) ridePath.getDuration();
                            String des = "距离：" + AMapUtil.getFriendlyLength(dis) + "  预计用时："
                                    + AMapUtil.getFriendlyTime(dur);
                            desc.setText(des);
                        } else {
                            showToast("没有规划结果");
                        }
                    } else {
                        showToast("没有规划结果");
                    }
                } else {
                    ToastUtils.error(RouteSearchActivity.this, String.valueOf(i));
                }
            }

            @Override
            public void onWalkRouteSearched(WalkRouteResult walkRouteResult, int i) {

            }
        });

        // The locate button repeats the permission request, which starts a new one-shot fix once
        // deactivate has released the previous client.
        dingwei.setOnClickListener(v -> {
            RequestPermission();
        });

        daohang.setOnClickListener(v -> {
            // Navigation starts only if the AMap app package is reported as installed; the URI
            // carries the destination name encoded with Uri.encode and the raw lat and lng
            // doubles.
            boolean isInstall = isAvilible(getApplicationContext(), "com.autonavi.minimap");
            if (isInstall) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("androidamap://navi?sourceApplication=" + "示例配送" + "&poiname=" + Uri.encode(address) + "&lat=" + lat + "&lon=" + lng + "&dev=1&style=2"));
                // Setting the package means only the AMap app can receive this Intent.
                intent.setPackage("com.autonavi.minimap");
                startActivity(intent);
            } else {
                PlayText("您需要下载安装高德地图后才能使用导航功能");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示信息");
                builder.setMessage("您需要下载安装“高德地图”才能使用导航功能。");
                builder.setPositiveButton("确认", (dialogInterface, which) -> dialogInterface.dismiss());
                builder.show();
            }
        });

        // The request also runs when the screen opens, which leads to the first fix and the first
        // route.
        RequestPermission();
    }

    /**
     * Builds a route from the position stored in TongchengApplication to the Intent destination;
     * the search runs asynchronously and the listener set in init draws the result.
     */
    private void Planningpath() {
        List<LatLonPoint> throughPointList = new ArrayList<>();
        // The start point is also passed as the only through point of the driving query.
        throughPointList.add(new LatLonPoint(TongchengApplication.getmChuxingLocation().getLat(), TongchengApplication.getmChuxingLocation().getLng()));

        final RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                new LatLonPoint(TongchengApplication.getmChuxingLocation().getLat(), TongchengApplication.getmChuxingLocation().getLng()), new LatLonPoint(lat,
                lng));// 终点

        // Driving uses the default single-route strategy with no avoid areas, and riding uses the
        // default riding mode.
        if (routetype == 0) {
            RouteSearch.DriveRouteQuery query = new RouteSearch.DriveRouteQuery(fromAndTo,
                    RouteSearch.DRIVING_SINGLE_DEFAULT, throughPointList, null, "");
            mRouteSearch.calculateDriveRouteAsyn(query);// 异步路径规划驾车模式
        } else if (routetype == 1) {
            RouteSearch.RideRouteQuery query = new RouteSearch.RideRouteQuery(fromAndTo,
                    RouteSearch.RIDING_DEFAULT);
            mRouteSearch.calculateRideRouteAsyn(query);
        }
    }
    /**
     * 设置我的位置图标
     */
    private void setMyLocalMarker() {
        // A marker is created only when none exists, so later calls just move the current one.
        if (MyMarker == null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(new LatLng(TongchengApplication.getmChuxingLocation().getLat(), TongchengApplication.getmChuxingLocation().getLng()));
            markerOptions.title("我的位置");
            markerOptions.snippet(TongchengApplication.getmChuxingLocation().getAddress());
            //初始定位的图标
            markerOptions.icon(BitmapDescriptorFactory
                    .fromResource(R.drawable.ic_my_location));
            //锚点设为图标中心
            markerOptions.anchor(0.5f, 0.5f);

            MyMarker = aMap.addMarker(markerOptions);
        }
        // Both sensors are registered at UI rate on each call; they feed the listener that rotates
        // MyMarker.
        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor magneticSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometerSensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        sm.registerListener(listener, magneticSensor, SensorManager.SENSOR_DELAY_UI);
        sm.registerListener(listener, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        // Moves the marker to the stored fix, which matters when the marker already existed and
        // the fix has changed since.
        MyMarker.setPosition(new LatLng(TongchengApplication.getmChuxingLocation().getLat(), TongchengApplication.getmChuxingLocation().getLng()));
    }

    @SuppressLint("CheckResult")
    private void RequestPermission() {
        // requestEach emits one result per permission, so activate may run up to three times, and
        // its null check lets only the first grant start a client. Each denied permission shows
        // its own toast, even when location was granted.
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.requestEach(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE)
                .subscribe(permission -> {
                    if (permission.granted) {
                        activate();
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        // Denied permission without ask never again
                        ToastUtils.error(this, "需要授权才能使用，请重新授权。");
                    } else {
                        // Denied permission with ask never again
                        ToastUtils.error(this, "需要授权才能使用，请重新授权。");
                    }
                });
    }

    /**
     * 激活定位
     */
    public void activate() {
        // Only one client exists at a time; deactivate sets the field back to null so that a later
        // request can start a new one.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
            //初始化定位
            //设置定位回调监听
            mlocationClient.setLocationListener(this);
            mLocationOption.setNeedAddress(true);
            //单次定位
            mLocationOption.setOnceLocation(true);
            mLocationOption.setWifiActiveScan(true);
            //设置是否允许模拟位置
            mLocationOption.setMockEnable(false);
            //设置定位间隔和连接超时时间
            mLocationOption.setInterval(10 * 1000);
            // The HTTP timeout is 20000 ms, which is 20 seconds.
            mLocationOption.setHttpTimeOut(20000);
            //设置定位模式为高精度模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            //启动定位
            mlocationClient.startLocation();
        }
    }

    /**
     * 定位成功后回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (amapLocation != null) {
            // A fix is accepted only with error code 0 and a latitude above 0. Any other result
            // stores nothing and leaves the map and route unchanged, but the client is still
            // released below.
            if (amapLocation.getErrorCode() == 0 && amapLocation.getLatitude() > 0) {
                ChuxingLocation chuxingLocation = new ChuxingLocation();
                chuxingLocation.setProvince(amapLocation.getProvince());
                chuxingLocation.setSpeed(amapLocation.getSpeed());
                chuxingLocation.setBearing(amapLocation.getBearing());
                chuxingLocation.setAccuracy(amapLocation.getAccuracy());
                chuxingLocation.setLat(amapLocation.getLatitude());
                chuxingLocation.setLng(amapLocation.getLongitude());
                chuxingLocation.setAddress(amapLocation.getAddress());
                chuxingLocation.setAltitude(amapLocation.getAltitude());
                chuxingLocation.setCity(amapLocation.getCity());
                chuxingLocation.setCitycode(amapLocation.getCityCode());
                chuxingLocation.setDistrict(amapLocation.getDistrict());
                chuxingLocation.setStreetnumber(amapLocation.getStreetNum());
                chuxingLocation.setStreet(amapLocation.getStreet());
                chuxingLocation.setIstrace(0);
                // Stored application-wide because Planningpath and setMyLocalMarker read the
                // current position from there, not from this callback.
                TongchengApplication.getInstance().setmChuxingLocation(chuxingLocation);
                //移动到定位位置
                MapUtils.moveToPosition(aMap, amapLocation.getLatitude(), amapLocation.getLongitude(), zoom);

                // Replans with the current routetype, so a new fix redraws the mode the user chose
                // last.
                Planningpath();
            }
        }
        // One attempt per start, a fix or an error: releasing the client lets dingwei start a new one.
        deactivate();
    }

    /**
     * 停止定位
     */
    public void deactivate() {
        // Stopping and then destroying releases the SDK client; clearing the field afterwards lets
        // activate create a new one.
        if (null != mlocationClient) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView needs these lifecycle calls forwarded so it can pause, resume and save its
        // state along with the activity.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Besides the map, this releases the location client and unregisters the heading listener
        // from both sensors that setMyLocalMarker added.
        mapView.onDestroy();
        deactivate();
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(listener);
    }

    /**
     * Turns MyMarker toward the phone's heading using the latest reading of each of the two
     * sensors.
     */
    private SensorEventListener listener = new SensorEventListener() {
        // Each array holds the last reading of its own sensor, so an event from one sensor is
        // combined with the stored value of the other.
        float[] magneticValues = new float[3];
        float[] acceleromterValues = new float[3];

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The values are cloned rather than referenced because the framework may reuse the
                // event object.
                acceleromterValues = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = event.values.clone();
            }
            // This local R is a 3x3 rotation matrix and hides the app's resource class R inside
            // this method.
            float[] R = new float[9];
            float[] values = new float[3];
            //调用getRotaionMatrix获得变换矩阵R[]
            SensorManager.getRotationMatrix(R, null, acceleromterValues, magneticValues);
            //经过SensorManager.getOrientation(R, values);得到的values值为弧度
            //values[0]: azimuth，即绕Z轴的旋转弧度
            //values[1]: pitch，即绕X轴的旋转弧度
            //values[2]: roll，即绕Y轴的旋转弧度
            SensorManager.getOrientation(R, values);
            //提取出values[0]即可求得设备绕着Z轴旋转的方位角（设备绕着Z轴只旋转时，X轴与正北方向的夹角）,也就是手机指向。
            float rotateDegree = -(float) Math.toDegrees(values[0]);
            // Compared with the last applied angle, so a slow turn still turns the marker.
            if (Math.abs(rotateDegree - lastRotateDegree) > 5) {
                // The azimuth is negated before use: facing east gives 90° and an angle of -90. If
                // the last angle was -90, a reading of -93 differs by 3 and is skipped, while -96
                // differs by 6 and is applied and stored.
                if (MyMarker != null) {
                    MyMarker.setRotateAngle(rotateDegree);
                }
                lastRotateDegree = rotateDegree;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };
}
