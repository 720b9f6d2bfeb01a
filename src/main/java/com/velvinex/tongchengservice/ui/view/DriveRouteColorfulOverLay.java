/*
 * Builds the overlay for one driving path when RouteOverlay.addToMap calls addRoute after placing
 * the start and end markers. Each step gives a node marker at its first point. The step's points
 * either join one blue line for the whole path or, in colourful mode, split into one line per
 * traffic stretch coloured by its status. Through-point markers come last. Markers are also kept
 * in group lists so the visibility setters can reach them.
 */
package com.velvinex.tongchengservice.ui.view;

import android.graphics.Color;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.amap.api.services.route.TMC;

import java.util.ArrayList;
import java.util.List;

/**
 * A driving route on the map: start and end markers, a line through every step (or, colourful,
 * one line per stretch coloured by its traffic), a marker per step and the through points.
 */
public class DriveRouteColorfulOverLay extends RouteOverlay {

    private final DrivePath path;
    private final List<LatLonPoint> throughPoints;
    private final List<Marker> nodeMarkers = new ArrayList<>();
    private final List<Marker> throughMarkers = new ArrayList<>();
    private boolean nodeIconVisible = true;
    private boolean throughPointIconVisible = true;
    /**
     * Read only inside addRoute, so it must be set before addToMap to take effect; the default
     * false gives the single blue line.
     */
    private boolean colorful;

    /** throughPoints may be null (no through points). */
    public DriveRouteColorfulOverLay(AMap aMap, DrivePath path, LatLonPoint start, LatLonPoint end,
                                     List<LatLonPoint> throughPoints) {
        super(aMap, start, end);
        this.path = path;
        this.throughPoints = throughPoints;
    }

    public void setNodeIconVisibility(boolean visible) {
        // Changes the markers already placed, while the flag covers those that addRoute makes
        // later, so the setter works before or after addToMap.
        nodeIconVisible = visible;
        for (Marker m : nodeMarkers) {
            m.setVisible(visible);
        }
    }

    public void setThroughPointIconVisibility(boolean visible) {
        throughPointIconVisible = visible;
        for (Marker m : throughMarkers) {
            m.setVisible(visible);
        }
    }

    /** Whether the line is drawn per stretch in the colour of its traffic status. */
    public void setIsColorfulline(boolean colorful) {
        this.colorful = colorful;
    }

    @Override
    public void removeFromMap() {
        super.removeFromMap();
        // The base call has already taken these markers off the map; emptying the groups stops the
        // setters from reaching removed markers and stops stale ones piling up after another
        // addToMap.
        nodeMarkers.clear();
        throughMarkers.clear();
    }

    @Override
    protected void addRoute() {
        List<LatLng> line = new ArrayList<>();
        for (DriveStep step : path.getSteps()) {
            List<LatLng> stepPoints = toLatLngs(step.getPolyline());
            if (!stepPoints.isEmpty()) {
                addMarker(nodeMarkers, stepPoints.get(0), step.getInstruction(),
                        BitmapDescriptorFactory.HUE_AZURE, nodeIconVisible);
            }
            List<TMC> tmcs = step.getTMCs();
            if (!colorful) {
                line.addAll(stepPoints);
            } else if (tmcs == null || tmcs.isEmpty()) {
                addLine(stepPoints, colorOf(null));
            } else {
                // A stretch with fewer than two points draws no line, but addLine still counts its
                // points for zoomToSpan.
                for (TMC tmc : tmcs) {
                    addLine(toLatLngs(tmc.getPolyline()), colorOf(tmc.getStatus()));
                }
            }
        }
        // In plain mode the steps join into one line: for example, steps of 3 and 4 points give
        // one line of 7 points.
        if (!colorful) {
            addLine(line, colorOf(null));
        }
        if (throughPoints != null) {
            for (LatLonPoint p : throughPoints) {
                addMarker(throughMarkers, toLatLng(p), "途经点",
                        BitmapDescriptorFactory.HUE_VIOLET, throughPointIconVisible);
            }
        }
    }

    /** The colour of a traffic status; unknown statuses are blue. */
    private static int colorOf(String status) {
        // A null status, as passed for steps without traffic data, matches none of the labels and
        // ends up blue.
        if ("畅通".equals(status)) {
            return Color.GREEN;
        } else if ("缓行".equals(status)) {
            return Color.YELLOW;
        } else if ("拥堵".equals(status)) {
            return Color.RED;
        } else if ("严重拥堵".equals(status)) {
            return 0xFF990033;
        }
        return Color.BLUE;
    }
}
