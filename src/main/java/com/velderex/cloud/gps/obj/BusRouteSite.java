/*
 * Holds one stop of a route as parsed from JSON: its id, distance, linked site and optional
 * arrival and departure times. It also carries state set later by the owning route and tracker:
 * its position, whether it is the start or end stop, and whether the bus has reached it.
 */
package com.velderex.cloud.gps.obj;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class BusRouteSite {

	private static final int SITE_TYPE_START = 1;
	private static final int SITE_TYPE_END = 2;

	/**
	 * Parses "HH:mm:ss" strings into Dates that carry only a time of day on the formatter's
	 * default epoch date, so times parsed this way compare by clock time alone.
	 */
	private static DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private static DateFormat tf = new SimpleDateFormat("HH:mm");

	private int id;
	private double distance;
	private Date arrivalTime;
	private Date departureTime;
	private BusSite site;
	private int siteId;
	private boolean arrived;
	private int siteType;
	private int position;

	public BusRouteSite(JSONObject routeObj, Map<Integer, BusSite> siteMap) throws Exception {
		this.id = routeObj.getInt("id");
		this.distance = routeObj.getDouble("distance");
		this.siteId = routeObj.getInt("siteId");
		// Yields null when the site id is absent from the map.
		site = siteMap.get(siteId);

		String arrivalTimeStr = routeObj.getString("arrivalTime");
		String departureTimeStr = routeObj.getString("departureTime");

		// An empty string leaves the time null, and getTimesets then renders that side blank.
		if (arrivalTimeStr != null && !arrivalTimeStr.equals("")) {
			arrivalTime = timeFormat.parse(arrivalTimeStr);
		}
		if (departureTimeStr != null && !departureTimeStr.equals("")) {
			departureTime = timeFormat.parse(departureTimeStr);
		}
	}

	public int getId() {
		return id;
	}
	
	public void setArrived(){
		arrived = true;
	}
	
	public boolean isArrived(){
		return arrived;
	}

	public double getDistance() {
		return distance;
	}

	public String getDistanceStr() {
		return distance + "M";
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getSiteId() {
		return siteId;
	}

	public BusSite getSite() {
		return site;
	}

	public Date getArrivalTime() {
		return arrivalTime;
	}

	public Date getDepartureTime() {
		return departureTime;
	}
	
	public void setStart() {
		siteType = SITE_TYPE_START;
	}

	public void setEnd() {
		siteType = SITE_TYPE_END;
	}

	public boolean isStart() {
		return siteType == SITE_TYPE_START;
	}

	public boolean isEnd() {
		return siteType == SITE_TYPE_END;
	}
	
	public String getTimesets(){
		// For an arrival of 07:30:00 and no departure, the result is "07:30 ~ ".
		String timeset = "";
		if(arrivalTime != null){
			timeset += tf.format(arrivalTime);
		}
		timeset += " ~ ";
		if(departureTime != null){
			timeset += tf.format(departureTime);
		}
		return timeset;
	}
}
