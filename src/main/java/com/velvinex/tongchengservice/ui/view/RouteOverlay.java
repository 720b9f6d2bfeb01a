package com.velvinex.tongchengservice.ui.view;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * What the route overlays share: start and end markers, the lines and markers they put on the
 * map (kept so that removeFromMap takes them off), and the camera move that shows them all.
 */
public abstract class RouteOverlay {

    protected final AMap aMap;
    private final LatLng start;
    private final LatLng end;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    /** Every point of the drawn lines, for zoomToSpan. */
    private final List<LatLng> points = new ArrayList<>();

    protected RouteOverlay(AMap aMap, LatLonPoint start, LatLonPoint end) {
        this.aMap = aMap;
        this.start = toLatLng(start);
        this.end = toLatLng(end);
    }

    /** Puts the start and end markers and the route's lines (see addRoute) on the map. */
    public void addToMap() {
        addMarker(null, start, "起点", BitmapDescriptorFactory.HUE_GREEN, true);
        addMarker(null, end, "终点", BitmapDescriptorFactory.HUE_RED, true);
        addRoute();
    }

    /** Adds the route's own lines and markers. */
    protected abstract void addRoute();

    /** Takes off the map everything that addToMap put on it. */
    public void removeFromMap() {
        for (Marker m : markers) {
            m.remove();
        }
        for (Polyline p : polylines) {
            p.remove();
        }
        markers.clear();
        polylines.clear();
        points.clear();
    }

    /** Moves the camera to show the start, the end and every point of the route. */
    public void zoomToSpan() {
        LatLngBounds.Builder b = LatLngBounds.builder().include(start).include(end);
        for (LatLng p : points) {
            b.include(p);
        }
        aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 50));
    }

    /** Adds a marker, kept in markers and, when given, in group too. */
    protected void addMarker(List<Marker> group, LatLng position, String title, float hue, boolean visible) {
        Marker m = aMap.addMarker(new MarkerOptions().position(position).title(title)
                .icon(BitmapDescriptorFactory.defaultMarker(hue)).visible(visible));
        if (m == null) { // the SDK gives null when it can't make the marker's icon
            return;
        }
        markers.add(m);
        if (group != null) {
            group.add(m);
        }
    }

    /** Draws one line through the given points in the given colour (a line needs two points). */
    protected void addLine(List<LatLng> line, int color) {
        points.addAll(line);
        if (line.size() < 2) {
            return;
        }
        polylines.add(aMap.addPolyline(new PolylineOptions().addAll(line).color(color).width(18)));
    }

    protected static LatLng toLatLng(LatLonPoint p) {
        return new LatLng(p.getLatitude(), p.getLongitude());
    }

    protected static List<LatLng> toLatLngs(List<LatLonPoint> list) {
        List<LatLng> out = new ArrayList<>();
        if (list != null) {
            for (LatLonPoint p : list) {
                out.add(toLatLng(p));
            }
        }
        return out;
    }
}
