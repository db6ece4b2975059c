/*
 * Describes one bus stop parsed from JSON: its id, name, Baidu map coordinates and the ids of the
 * users assigned to it.
 */
package com.velderex.cloud.gps.obj;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusSite {

	private int id;
	private String name;
	private double baiduX;
	private double baiduY;
	private LatLng point;
	private List<Integer> users = new ArrayList<Integer>();

	public BusSite(JSONObject siteObj) throws JSONException {
		id = siteObj.getInt("id");
		name = siteObj.getString("name");

		baiduX = siteObj.getDouble("baiduX");
		baiduY = siteObj.getDouble("baiduY");
		// LatLng takes latitude first, so baiduY serves as latitude and baiduX as longitude.
		// updatePoint rebuilds the point the same way to keep the three fields in step.
		point = new LatLng(baiduY, baiduX);
		
		JSONArray arr = siteObj.getJSONArray("users");
		for(int i=0; i<arr.length(); i++){
			// Each users entry is an object whose userId is kept, with order and duplicates
			// preserved.
			int userId = arr.getJSONObject(i).getInt("userId");
			users.add(userId);
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public double getBaiduX() {
		return baiduX;
	}

	public double getBaiduY() {
		return baiduY;
	}

	public LatLng getPoint() {
		return point;
	}
	
	public void updatePoint(double baiduX,double baiduY){
		this.baiduX = baiduX;
		this.baiduY = baiduY;
		this.point = new LatLng(baiduY, baiduX);
	}
	
	public void addUser(int userId){
		users.add(userId);
	}
	
	public List<Integer> getUsers(){
		return users;
	}
	
	public boolean isInSite(int userId){
		return users.contains(userId);
	}
	
	public int getUserCount(){
		return users.size();
	}
}
