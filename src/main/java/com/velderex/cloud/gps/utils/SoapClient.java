/*
 * Client for SOAP 1.1 web services: each public method packs its arguments into a map, callServer
 * turns the map into request properties and posts the envelope to the endpoint for the named
 * service, and the response's string form is parsed as a JSONObject. Errors from the transport,
 * the response or JSON parsing are not caught and reach the caller.
 */
package com.velderex.cloud.gps.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SoapClient implements Constants {
	private static final String TAG = SoapClient.class.getSimpleName();

	private Object callServer(String soapName, String soapMethod,
			Map<String, Object> params) throws Exception {
		String namespace = "http://www.service.example";

		SoapObject request = new SoapObject(namespace, soapMethod);
		// Properties follow HashMap iteration order, not the order callers put them in; a null or
		// empty map sends a request with no properties.
		if (params != null && params.size() > 0) {
			Iterator<String> iter = params.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next();
				request.addProperty(key, params.get(key));
			}
		}
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.bodyOut = request;
		// soapName picks the service path on the endpoint; the method name travels in the request
		// body.
		String serverUrl = "http://check.service.example:8090/" + soapName
				+ "?wsdl";
		HttpTransportSE httpTransport = new HttpTransportSE(serverUrl);
		// No SOAP action is sent; the call fills the envelope with the reply, which getResponse
		// then reads.
		httpTransport.call(null, envelope);
		return envelope.getResponse();
	}

	private Object callServer(String soapMethod, Map<String, Object> params)
			throws Exception {
		// Defaults to the handleSoap service; the bus and site calls pass gpsSoap instead.
		return callServer("handleSoap", soapMethod, params);
	}

	public JSONObject syncDatas(String serialNo, String lastSyncTime,
			int pageSize) throws Exception {
		String soapMethod = "syncDatas";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serialNo", serialNo);
		params.put("lastSyncTime", lastSyncTime);
		params.put("pageSize", pageSize);
		Object result = callServer(soapMethod, params);
		return new JSONObject(result.toString());
	}

	public JSONObject syncUsers(String serialNo, String lastSyncTime,
			int start, int pageSize) throws Exception {
		String soapMethod = "syncUsers";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serialNo", serialNo);
		params.put("lastSyncTime", lastSyncTime);
		params.put("start", start);
		params.put("pageSize", pageSize);
		Object result = callServer(soapMethod, params);
		return new JSONObject(result.toString());
	}

	public JSONObject updateExtInfo(String serialNo, Map<String, String> extInfos)
			throws Exception {
		String soapMethod = "updateExtInfo";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serialNo", serialNo);
		// Each map entry becomes an object with name and value keys, and the whole array is sent
		// as one jsonData string, e.g. {a=1} becomes [{"name":"a","value":"1"}].
		JSONArray arr = new JSONArray();
		Iterator<String> iter = extInfos.keySet().iterator();
		while(iter.hasNext()) {
			String key = iter.next();
			JSONObject obj = new JSONObject();
			obj.put("name", key);
			obj.put("value", extInfos.get(key));
			arr.put(obj);
		}
		params.put("jsonData", arr.toString());
		Object result = callServer(soapMethod, params);
		return new JSONObject(result.toString());
	}
	
	public JSONObject getRegularBus(String serialNo)
			throws Exception {
		String soapMethod = "getRegularBus";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("serialNo", serialNo);
		Object result = callServer("gpsSoap", soapMethod, params);
		return new JSONObject(result.toString());
	}
	
	public JSONObject getSyncRecords(int busId)
			throws Exception {
		String soapMethod = "getSyncRecords";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("busId", busId);
		// lastSyncTime is always sent empty for this call.
		params.put("lastSyncTime", "");
		Object result = callServer("gpsSoap", soapMethod, params);
		return new JSONObject(result.toString());
	}
	
	public JSONObject adjustSite(int busId, int siteId, double baiduX, double baiduY)
			throws Exception {
		String soapMethod = "adjustSite";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("busId", busId);
		params.put("siteId", siteId);
		JSONObject obj = new JSONObject();
		obj.put("baiduX", baiduX);
		obj.put("baiduY", baiduY);
		// The two coordinates go as one JSON string under jsonData, while the ids stay separate
		// properties.
		params.put("jsonData", obj.toString());
		Object result = callServer("gpsSoap", soapMethod, params);
		return new JSONObject(result.toString());
	}
}
