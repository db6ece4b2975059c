// Stand-in for the Baidu map SDK's MapStatusUpdate: a requested map centre and optional zoom.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
    private final LatLng target;
    private final float zoom;

    MapStatusUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public LatLng getTarget() {
        return target;
    }

    // The requested zoom level, or NaN when the update does not change the zoom.
    public float getZoom() {
        return zoom;
    }

    public boolean hasZoom() {
        return !Float.isNaN(zoom);
    }
}
