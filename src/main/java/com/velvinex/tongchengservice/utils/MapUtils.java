package com.velvinex.tongchengservice.utils;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.LatLng;

/**
 * Map camera helpers.
 */
public class MapUtils {

    /** Moves the camera to the given point at the given zoom level. */
    public static void moveToPosition(AMap aMap, double lat, double lng, float zoom) {
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
    }
}
