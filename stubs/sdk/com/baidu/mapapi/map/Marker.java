// Stand-in for the Baidu map SDK's Marker: a point overlay holding its position, icon, title and
// extra info.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public class Marker extends Overlay {
    private volatile LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private final Bundle extraInfo;

    Marker(BaiduMap map, LatLng position, BitmapDescriptor icon, String title, Bundle extraInfo) {
        super(map);
        this.position = position;
        this.icon = icon;
        this.title = title;
        this.extraInfo = extraInfo;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }
}
