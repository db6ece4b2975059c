// Stand-in for the Baidu map SDK's BaiduMap: no drawing; it keeps the overlays added, the last map
// status set and the marker-click listener, with getters and performMarkerClick for tests.
package com.baidu.mapapi.map;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Overlay> overlays = new ArrayList<>();
    private volatile MapStatusUpdate mapStatus;
    private volatile OnMarkerClickListener markerClickListener;

    public Overlay addOverlay(OverlayOptions options) {
        if (options == null) return null;
        Overlay overlay = options.createOverlay(this);
        synchronized (overlays) {
            overlays.add(overlay);
        }
        return overlay;
    }

    void removeOverlay(Overlay overlay) {
        synchronized (overlays) {
            overlays.remove(overlay);
        }
    }

    public void setMapStatus(MapStatusUpdate update) {
        this.mapStatus = update;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    // Test helpers.

    // Snapshot of the overlays currently on the map, in the order they were added.
    public List<Overlay> getOverlays() {
        synchronized (overlays) {
            return new ArrayList<>(overlays);
        }
    }

    // The last MapStatusUpdate passed to setMapStatus, or null.
    public MapStatusUpdate getMapStatus() {
        // The SDK's getMapStatus returns a MapStatus describing the map's current view; this one
        // returns the last update requested instead.
        return mapStatus;
    }

    public OnMarkerClickListener getOnMarkerClickListener() {
        return markerClickListener;
    }

    // Simulates a tap on the marker; returns the listener's result, false when none is set.
    public boolean performMarkerClick(Marker marker) {
        OnMarkerClickListener listener = markerClickListener;
        return listener != null && listener.onMarkerClick(marker);
    }
}
