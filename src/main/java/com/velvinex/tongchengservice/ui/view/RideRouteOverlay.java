/*
 * Joins the polyline points of every step of a riding path, in step order, into one list and draws
 * it as a single green line. The start and end markers come from RouteOverlay.addToMap, which
 * calls addRoute after placing them.
 */
package com.velvinex.tongchengservice.ui.view;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.RidePath;
import com.amap.api.services.route.RideStep;

import java.util.ArrayList;
import java.util.List;

/**
 * A riding route on the map: start and end markers and one line through every step's points.
 */
public class RideRouteOverlay extends RouteOverlay {

    private final RidePath path;

    public RideRouteOverlay(Context context, AMap aMap, RidePath path, LatLonPoint start, LatLonPoint end) {
        super(aMap, start, end);
        this.path = path;
    }

    @Override
    protected void addRoute() {
        List<LatLng> line = new ArrayList<>();
        for (RideStep step : path.getSteps()) {
            line.addAll(toLatLngs(step.getPolyline()));
        }
        // If the path has fewer than two points in total, no line is drawn, though its points
        // still widen zoomToSpan.
        addLine(line, 0xFF6DB74D);
    }
}
