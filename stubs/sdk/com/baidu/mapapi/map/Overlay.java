// Stand-in for the Baidu map SDK's Overlay: something on a BaiduMap; remove() takes it off.
package com.baidu.mapapi.map;

public class Overlay {
    private BaiduMap map;

    Overlay(BaiduMap map) {
        this.map = map;
    }

    public void remove() {
        BaiduMap m = map;
        map = null;
        if (m != null) m.removeOverlay(this);
    }

    public boolean isRemoved() {
        return map == null;
    }
}
