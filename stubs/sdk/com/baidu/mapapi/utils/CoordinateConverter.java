// Stand-in for the Baidu map SDK's CoordinateConverter. The real SDK shifts GPS (WGS-84) and
// COMMON (GCJ-02) points into Baidu's BD-09 datum; that shift is NOT rebuilt here: convert()
// returns the input point unchanged, whatever the source type.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    public enum CoordType { GPS, COMMON }

    private CoordType from = CoordType.GPS;
    private LatLng coord;

    public CoordinateConverter from(CoordType type) {
        this.from = type;
        return this;
    }

    public CoordinateConverter coord(LatLng point) {
        this.coord = point;
        return this;
    }

    public LatLng convert() {
        return coord;
    }
}
