/*
 * Builds one bus route from an ordered JSON array of stops, resolving each stop's site through a
 * shared id-to-site map. The first stop's departure time becomes the route start and the last
 * stop's arrival time becomes the route end. The user ids of every stop's site are gathered into
 * one list, so a membership check does not need to walk the stops.
 */
package com.velderex.cloud.gps.obj;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BusRoute {
	private Date startTime;
	private Date endTime;
	private DateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private List<BusRouteSite> routeSites = new ArrayList<BusRouteSite>();
	private List<Integer> users = new ArrayList<Integer>();

	public BusRoute(JSONArray routeSiteObjs, Map<Integer, BusSite> siteMap) throws Exception {
		init(routeSiteObjs, siteMap);
	}

	private void init(JSONArray routeSiteObjs, Map<Integer, BusSite> siteMap)
			throws Exception {
		for (int i = 0; i < routeSiteObjs.length(); i++) {
			JSONObject routeSiteObj = routeSiteObjs.getJSONObject(i);

			BusRouteSite routeSite = new BusRouteSite(routeSiteObj, siteMap);
			routeSite.setPosition(i);

			// A one-stop route passes through both branches, and setEnd then overwrites setStart,
			// so that stop reports isEnd but not isStart.
			if (i == 0) {
				routeSite.setStart();
				startTime = routeSite.getDepartureTime();
			}

			if (i == routeSiteObjs.length() - 1) {
				routeSite.setEnd();
				endTime = routeSite.getArrivalTime();
			}

			routeSites.add(routeSite);
			// Copies the ids present at construction time. A user listed at two stops appears
			// twice, and ids added to a site later are not seen here.
			users.addAll(routeSite.getSite().getUsers());
		}
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public List<BusRouteSite> getRouteSites() {
		return routeSites;
	}

	public String getTimesets() {
		return timeFormat.format(startTime) + " ~ " + timeFormat.format(endTime);
	}

	public List<Integer> getUsers() {
		return users;
	}

	public boolean isInSite(int userId) {
		return users.contains(userId);
	}
}
