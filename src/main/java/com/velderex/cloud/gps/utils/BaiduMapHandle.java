/*
 * Draws bus routes, site markers and a current-position marker on a BaiduMap and moves its camera.
 * addSitesToMap and resetOverlay keep one replaceable route line plus a marker lookup by site id,
 * and setCurrentPosition keeps a single replaceable position marker; drawRouteToMap and
 * drawSitesToMap add overlays that nothing here tracks or removes.
 */
package com.velderex.cloud.gps.utils;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.velderex.cloud.gps.R;
import com.velderex.cloud.gps.obj.BusSite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaiduMapHandle {
	/**
	 * ARGB opaque green; the site routes use opaque blue 0xFF0000FF.
	 */
	private static final int ROUTE_COLOR = 0xFF00FF00;
	private static final int ROUTE_WIDTH = 5;
	
	/**
	 * Filled by addSitesToMap keyed by site id; a repeated id keeps the last marker, and entries
	 * are never removed.
	 */
	private Map<Integer, Marker> siteMarkers = new HashMap<Integer, Marker>();
	
	private BaiduMap mBaiduMap;
	
	private Overlay routeOverlay = null;
	private Overlay currentPosition = null;
	
	public BaiduMapHandle(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}
	
	public void drawRouteToMap(List<LatLng> points, boolean center) {
		// A polyline needs two points; a single point can still center the map, and an empty list
		// does nothing.
		if (points.size() > 1) {
			// 添加绿色线
			OverlayOptions ooPolyline = new PolylineOptions().width(ROUTE_WIDTH).color(ROUTE_COLOR).points(points);
			mBaiduMap.addOverlay(ooPolyline);
		}
		if (center && points.size() > 0) {
			// 地图中心放在终点
			LatLng point = points.get(points.size() - 1);
			setMapCenter(point);
		}
	}

	public void setMapCenterAndZoom(LatLng point) {
		// 地图设置中心点并缩放到合适的级别
        MapStatusUpdate mapStatus = MapStatusUpdateFactory
        		.newLatLngZoom(point, 15);
		mBaiduMap.setMapStatus(mapStatus);
	}

	public void setMapCenter(LatLng point) {
		MapStatusUpdate mapStatus = MapStatusUpdateFactory
				.newLatLng(point);
		mBaiduMap.setMapStatus(mapStatus);
	}

	public void drawSitesToMap(List<BusSite> sites) {
		BitmapDescriptor bitmap;
		
		List<LatLng> points = new ArrayList<LatLng>();
		for (int i=0; i<sites.size(); i++) {
			BusSite site = sites.get(i);
			LatLng point = site.getPoint();
			points.add(point);
			
			// The first index is tested first, so a one-site list gets the start icon and the
			// camera zooms to it; the end icon needs at least two sites.
			if (i == 0) {
				// 地图设置中心点并缩放到合适的级别
				setMapCenterAndZoom(point);
				bitmap = BitmapDescriptorFactory.fromResource(R.drawable.start);
			} else if (i == sites.size() -1) {
				bitmap = BitmapDescriptorFactory.fromResource(R.drawable.end);
			} else {
				bitmap = BitmapDescriptorFactory.fromResource(R.drawable.current);
			}
			
			// Marker extra info carries siteId and siteName for code that later reads the marker.
			Bundle bundle = new Bundle();
			bundle.putInt("siteId", site.getId());
			bundle.putString("siteName", site.getName());
			OverlayOptions option = new MarkerOptions().position(point).icon(bitmap)
					.title(site.getName()).extraInfo(bundle);
			mBaiduMap.addOverlay(option);
		}
		if (points.size() >= 2) {
			// 添加蓝色线
			OverlayOptions ooPolyline = new PolylineOptions().width(ROUTE_WIDTH)
					.color(0xFF0000FF).points(points);
			mBaiduMap.addOverlay(ooPolyline);
		}

	}

	public void resetOverlay(List<LatLng> points) {
		// Only one route overlay is kept; each call removes the previous one. A polyline needs at
		// least two points, so a route of one site gets none.
		if (routeOverlay != null) {
			routeOverlay.remove();
		}
		if (points.size() > 1) {
			OverlayOptions ooPolyline = new PolylineOptions().width(ROUTE_WIDTH)
					.color(0xFF0000FF).points(points);
			routeOverlay = mBaiduMap.addOverlay(ooPolyline);
		}
	}

	public BaiduMap getBaiduMap() {
		return mBaiduMap;
	}
	
	public void addSitesToMap(List<BusSite> sites) {
		BitmapDescriptor bitmap;
		
		List<LatLng> points = new ArrayList<LatLng>();
		for (int i=0; i<sites.size(); i++) {
			BusSite site = sites.get(i);
			LatLng point = site.getPoint();
			points.add(point);
			
			if (i == 0) {
				// 地图设置中心点并缩放到合适的级别
				setMapCenterAndZoom(point);
				bitmap = BitmapDescriptorFactory.fromResource(R.drawable.start);
			} else if (i == sites.size() -1) {
				bitmap = BitmapDescriptorFactory.fromResource(R.drawable.end);
			} else {
				bitmap = BitmapDescriptorFactory.fromResource(R.drawable.current);
			}
			
			Bundle bundle = new Bundle();
			bundle.putInt("siteId", site.getId());
			bundle.putString("siteName", site.getName());
			OverlayOptions option = new MarkerOptions().position(point).icon(bitmap)
					.title(site.getName()).extraInfo(bundle);
			// addOverlay returns an Overlay; the cast relies on MarkerOptions producing a Marker.
			Marker marker = (Marker)mBaiduMap.addOverlay(option);
			siteMarkers.put(site.getId(), marker);
		}
		
		// Unlike drawSitesToMap, the route goes through resetOverlay so it replaces the previous
		// one.
		resetOverlay(points);
	}

	public void setCurrentPosition(LatLng point) {
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.aboard);
		// One position marker at a time: the old one is removed before the new one is added.
		if (currentPosition != null) {
			currentPosition.remove();
		}
		OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
		currentPosition = mBaiduMap.addOverlay(option);
	}

	public Marker getMarker(int siteId) {
		// null for an id that addSitesToMap never added.
		return siteMarkers.get(siteId);
	}

}
