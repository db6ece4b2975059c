/*
 * Tracks one bus during a trip. initBus loads its sites and routes from JSON and picks the route
 * whose time window contains the current time. Each GPS fix passed to addRoute is stored and
 * matched against that route's stops, and on reaching a new stop the registered listener is told
 * whether riders are boarding or alighting. Every route resolves its stops through the same site
 * map, so a site edited through getBusSite is the one the routes see. A route must be selected
 * before addRoute can match stops.
 */
package com.velderex.cloud.gps.obj;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.velderex.cloud.gps.GPSRecord;
import com.velderex.cloud.gps.utils.BusProperties;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusRoutes {
	public static final int DIRECTION_UNKNOW = -1;
	public static final int DIRECTION_NONE = 0;
	public static final int DIRECTION_UP = 1;
	public static final int DIRECTION_DOWN = 2;
	/**
	 * Match radii in meters for findRouteSite. Ordinary stops need the fix within 80, while the
	 * terminus (the end stop going up, the start stop going down) accepts 200.
	 */
	public static final int SITE_CIRCLE = 80;
	public static final int SCHOOL_CIRCLE = 200;

	public static final int ABOARD_STATUS_GET_UP = 1;
	public static final int ABOARD_STATUS_GET_DOWN = 2;
	public static final int ABOARD_STATUS_UP_DOWN = 3;

	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	private BusProperties props;
	
	private int busId;
	private String busName;
	private int direction = DIRECTION_UNKNOW;
	private boolean running = false;
	private int aboardStatus = ABOARD_STATUS_GET_UP;
	private BusRouteSite curRouteSite;
	private BusRoute curRoute;
	private List<LatLng> routePoints = new ArrayList<LatLng>();
	private Map<Integer, BusSite> siteMap = new HashMap<Integer, BusSite>();
	private List<BusRoute> routes = new ArrayList<BusRoute>();
	private List<BusSite> curSites = new ArrayList<BusSite>();

	private ArrivedSiteListener arrivedListener;

	public BusRoutes(BusProperties props) {
		this.props = props;
	}

	public boolean initBus(JSONObject busObj) throws Exception {
		boolean result = true;
		int curDirection = DIRECTION_UNKNOW;

		busId = busObj.getInt("id");
		busName = busObj.getString("name");
		JSONArray siteObjs = busObj.getJSONArray("sites");
		for (int i = 0; i < siteObjs.length(); i++) {
			JSONObject siteObj = siteObjs.getJSONObject(i);
			BusSite site = new BusSite(siteObj);
			siteMap.put(site.getId(), site);
		}

		// Sites are loaded before routes because each BusRoute resolves its stops through siteMap.
		JSONArray routeObjs = busObj.getJSONArray("routes");
		Date currentTime = new Date();
		for (int i = 0; i < routeObjs.length(); i++) {
			JSONArray routeSiteObjs = routeObjs.getJSONArray(i);
			BusRoute route = new BusRoute(routeSiteObjs, siteMap);
			routes.add(route);
			// Only the first two routes can set a direction: index 0 means up and index 1 means
			// down. If both windows contain the current time, the later one (down) wins. If
			// neither does, initBus returns false without selecting a route.
			if(0 == checkTime(currentTime,route.getStartTime(),route.getEndTime())){
				if(i == 0){
					curDirection = DIRECTION_UP;
				}else if(i == 1){
					curDirection = DIRECTION_DOWN;
				}
			}
		}

		if(curDirection >= 0){
			selectDirection(curDirection,true);
		}else{
			result = false;
		}
		
		return result;
	}
	
	public void selectDirection(int direction, boolean running){
		this.direction = direction;
		this.running = running;
		this.curRoute = getRoute(direction);
		if(curRoute != null){
			Iterator<BusRouteSite> it = curRoute.getRouteSites().iterator();
			while(it.hasNext()){
				BusRouteSite routeSite = it.next();
				BusSite site = routeSite.getSite();
				curSites.add(site);
			}
		}
	}

	// -1 before the route starts, 0 while it runs, 1 after it ends
	private int checkTime(Date currentTime,Date startTime,Date endTime) {
		// Times are compared as zero-padded "HH:mm:ss" strings, so lexical order equals clock
		// order and the date part is ignored. For now 07:45:00, start 07:00:00 and end 08:00:00,
		// the result is 0. The end instant itself counts as 1.
		String currentTimeStr = timeFormat.format(currentTime);
		String startTimeStr = timeFormat.format(startTime);
		String endTimeStr = timeFormat.format(endTime);
		if (currentTimeStr.compareTo(startTimeStr) < 0){
			return -1;
		}else if (currentTimeStr.compareTo(endTimeStr) < 0){
			return 0;
		}
		return 1;
	}

	/**
	 * Any direction other than up or down falls back to the first route; the down direction needs
	 * at least two routes.
	 */
	public BusRoute getRoute(int direction) {
		if(direction == DIRECTION_UP){
			return routes.get(0);
		}else if(direction == DIRECTION_DOWN){
			return routes.get(1);
		}
		
		return routes.get(0);
	}

	private void updateAboardStatus(BusRouteSite routeSite) {
		// Up trips board riders at every stop except the end, where they alight; down trips are
		// the reverse. Any other direction leaves the status unchanged.
		if(direction == DIRECTION_UP){
			if(routeSite != null && routeSite.isEnd()){
				aboardStatus = ABOARD_STATUS_GET_DOWN;
			}else{
				aboardStatus = ABOARD_STATUS_GET_UP;
			}
		}else if(direction == DIRECTION_DOWN){
			if(routeSite != null && routeSite.isStart()){
				aboardStatus = ABOARD_STATUS_GET_UP;
			}else{
				aboardStatus = ABOARD_STATUS_GET_DOWN;
			}
		}
	}
	
	public void changeAboardStatus(int newAboardStatus){
		// A manual value holds until the next arrival, which overwrites it when the aboard status
		// switch in props is on.
		this.aboardStatus = newAboardStatus;
	}

	public List<LatLng> addRoute(GPSRecord record) {
		LatLng point = record.getPoint();
		LatLng lastPoint = getLastPoint();
		
		routePoints.add(point);

		BusRouteSite routeSite = findRouteSite(point);
		if (routeSite != null) {
			routeSite.setArrived();
			
			if(props.isAboardStatusSwitch()){
				updateAboardStatus(routeSite);
			}
			// Only a change of stop notifies the listener. Repeated fixes near the same stop mark
			// it arrived but fire once, while coming back to a stop after visiting another fires
			// again.
			if (curRouteSite == null || curRouteSite.getId() != routeSite.getId()) {
				curRouteSite = routeSite;
				if (arrivedListener != null) {
					arrivedListener.arrived(record.getGpsTime(), routeSite, aboardStatus);
				}
			}
		}
		
		// Returns a drawable segment: just the new point for the first fix, otherwise the previous
		// point followed by the new one.
		List<LatLng> points = new ArrayList<LatLng>();
		if (lastPoint != null) {
			points.add(lastPoint);
		}
		points.add(point);
		return points;
	}
	
	private BusRouteSite findRouteSite(LatLng point) {
		if (curRoute == null) {
			return null;
		}

		BusRouteSite site = null;
		List<BusRouteSite> routeSites = curRoute.getRouteSites();
		// Every stop is tested, and the last one in route order that lies within its radius wins.
		// A terminus also matches at 80 meters through the final branch.
		for (int i = 0; i < routeSites.size(); i++) {
			BusRouteSite routeSite = routeSites.get(i);
			BusSite busSite = routeSite.getSite();
			double distance = DistanceUtil.getDistance(busSite.getPoint(), point);
			if (direction == DIRECTION_UP && routeSite.isEnd() && distance <= SCHOOL_CIRCLE) {
				site = routeSite;
			} else if (direction == DIRECTION_DOWN && routeSite.isStart() && distance <= SCHOOL_CIRCLE) {
				site = routeSite;
			} else if(distance <= SITE_CIRCLE) {
				site = routeSite;
			}
		}
		return site;
	}

	public List<BusSite> getCurSites() {
		return curSites;
	}

	public int getBusId() {
		return busId;
	}

	public String getBusName() {
		return busName;
	}

	public int getDirection() {
		return direction;
	}
	
	public LatLng getLastPoint() {
		return routePoints.size() > 0 ? routePoints.get(routePoints.size() - 1) : null;
	}
	
	public int getAboardStatus() {
		return aboardStatus;
	}

	public BusSite getCurSite() {
		if (curRouteSite != null) {
			return curRouteSite.getSite();
		}
		return null;
	}

	public BusRouteSite getCurRouteSite() {
		return curRouteSite;
	}

	public BusRoute getCurRoute() {
		return curRoute;
	}

	public boolean isRunning() {
		return running;
	}

	public BusSite getBusSite(int siteId){
		return siteMap.get(siteId);
	}
	
	public void setArrivedSiteListener(ArrivedSiteListener listener) {
		arrivedListener = listener;
	}

	public interface ArrivedSiteListener {
		public void arrived(long gpsTime, BusRouteSite routeSite, int aboardStatus);
	}

}
