/*
 * Wraps a SharedPreferences store with typed getters and setters for the app settings, each bound
 * to one key constant. Every setter writes one value through its own editor and commits it. Every
 * getter supplies a default when the key is absent: an empty string for text, 0 for numbers unless
 * a DEFAULT_ constant is given, and a boolean default chosen per setting. Each key must always be
 * read with the same type it was written with, because SharedPreferences throws ClassCastException
 * on a type mismatch.
 */
package com.velderex.cloud.gps.utils;

import android.content.SharedPreferences;

public class BusProperties implements Constants {
	
	/**
	 * Returned by getCameraSize while no cameraSize value is stored.
	 */
	public static final int DEFAULT_CAMERA_SIZE = 800;

	/**
	 * Returned by getServerHost only while the serverHost key is absent.
	 */
	public static final String DEFAULT_SERVER_HOST = "gps-server.example";
	
	/**
	 * Returned by getServerPort only while the serverPort key is absent.
	 */
	public static final int DEFAULT_SERVER_PORT = 61005;
	
	/**
	 * These strings are the names stored on the device; changing one makes values saved under the
	 * old name unreachable.
	 */
	public static final String PROPERTY_UPLOAD_URL = "uploadURL";
	public static final String PROPERTY_SYNC_TIME = "syncTime";
	public static final String PROPERTY_SYNC_BUS_DATA = "syncData";
	public static final String PROPERTY_DOMAIN_ID = "domainId";
	public static final String PROPERTY_DOMAIN_NAME = "domainName";
	public static final String PROPERTY_DOMAIN_TYPE = "domainType";
	public static final String PROPERTY_CAMERA_SIZE = "cameraSize";
	public static final String PROPERTY_CAMERA_ROTATE = "cameraRotate";
	public static final String PROPERTY_CAMERA_ENABLE = "cameraEnable";
	public static final String PROPERTY_BLUETOOTH_MODE = "bluetoothMode";
	public static final String PROPERTY_NFC_RECEIVER_TYPE = "nfcReceiverType";
	public static final String PROPERTY_BLUETOOTH_NAME = "bluetoothName";
	public static final String PROPERTY_BLUETOOTH_ADDRESS = "bluetoothAddress";
	public static final String PROPERTY_NFC_RECEIVER_NAME = "nfcReceiverName";
	public static final String PROPERTY_NFC_RECEIVER_ADDRESS = "nfcReceiverAddress";
	public static final String PROPERTY_NOPAYUSER_SHOW_USER_IMAGE = "noPayUserShowUserImage";
	public static final String PROPERTY_NOPAYUSER_SHOW_RELATION_IMAGE = "noPayUserShowRelationImage";
	
	public static final String PROPERTY_SERIAL_NO = "serialNo";
	public static final String PROPERTY_SERVER_HOST = "serverHost";
	public static final String PROPERTY_SERVER_PORT = "serverPort";
	public static final String PROPERTY_NOBUSUSER_ALLOW_CHECK = "noBusUserAllowCheck";
	public static final String PROPERTY_DOWN_SITE_CHECK = "downSiteCheck";
	public static final String PROPERTY_ABOARD_STATUS_SWITCH = "aboardStatusSwitch";
	public static final String PROPERTY_SPEAK_NUMBER = "speakNumber";



	/**
	 * All reads and writes go straight to this store; nothing is cached in this class.
	 */
	private SharedPreferences props;
	
	public BusProperties(SharedPreferences props){
		this.props = props;
	}
	
	public void setOption(String key, String value){
		SharedPreferences.Editor editor = props.edit();
		editor.putString(key, value);
		// commit writes synchronously on the calling thread, so every setter blocks until the
		// write finishes.
		editor.commit();
	}
	
	public void setOption(String key, int value){
		SharedPreferences.Editor editor = props.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	public void setOption(String key, boolean value){
		SharedPreferences.Editor editor = props.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	public String getStringProperty(String key) {
		// A missing key gives "" rather than null.
		return props.getString(key, "");
	}
	
	public String getStringProperty(String key, String defaultValue) {
		return props.getString(key, defaultValue);
	}

	public int getIntProperty(String key) {
		// A result of 0 cannot tell an unset key from a stored zero.
		return props.getInt(key, 0);
	}
	
	public int getIntProperty(String key, int defaultValue) {
		return props.getInt(key, defaultValue);
	}
	
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		return props.getBoolean(key, defaultValue);
	}
	
	public int getDomainId(){
		// Gives 0 until setDomainId stores a value; the key holds an int, matching setDomainId.
		return getIntProperty(PROPERTY_DOMAIN_ID);
	}
	
	public String getDomainName() {
		return getStringProperty(PROPERTY_DOMAIN_NAME);
	}
	
	public void setDomainName(String domainName){
		setOption(PROPERTY_DOMAIN_NAME, domainName);
	}

	public String getDomainType() {
		return getStringProperty(PROPERTY_DOMAIN_TYPE);
	}
	
	public void setDomainType(String domainType){
		setOption(PROPERTY_DOMAIN_TYPE, domainType);
	}	
	
	public String getUploadUrl() {
		return getStringProperty(PROPERTY_UPLOAD_URL);
	}
	
	public void setUploadUrl(String value){
		setOption(PROPERTY_UPLOAD_URL, value);
	}

	public String getSyncTime() {
		return getStringProperty(PROPERTY_SYNC_TIME);
	}
	
	public void setSyncTime(String syncTime){
		setOption(PROPERTY_SYNC_TIME, syncTime);
	}
	
	public String getSyncBusData() {
		return getStringProperty(PROPERTY_SYNC_BUS_DATA);
	}
	
	public void setSyncBusData(String busData){
		setOption(PROPERTY_SYNC_BUS_DATA, busData);
	}
	
	public void setDomainId(int domainId){
		setOption(PROPERTY_DOMAIN_ID, domainId);
	}
	
	public int getCameraSize(){
		// Gives 800 until a size is stored.
		return getIntProperty(PROPERTY_CAMERA_SIZE, DEFAULT_CAMERA_SIZE);
	}
	
	public void setCameraSize(int size){
		setOption(PROPERTY_CAMERA_SIZE, size);
	}
	
	public int getCameraRotate(){
		// Gives 0 until a rotation is stored.
		return getIntProperty(PROPERTY_CAMERA_ROTATE);
	}
	
	public void setCameraRotate(int rotate){
		setOption(PROPERTY_CAMERA_ROTATE, rotate);
	}
	
	public boolean isCameraEnable(){
		// The camera counts as off until it is enabled.
		return getBooleanProperty(PROPERTY_CAMERA_ENABLE, false);
	}
	
	public void setCameraEnable(boolean value){
		setOption(PROPERTY_CAMERA_ENABLE, value);
	}
	
	public int getBluetoothMode(){
		// Gives 0 until a mode is stored, and the same holds for getNFCReceiverType.
		return getIntProperty(PROPERTY_BLUETOOTH_MODE);
	}
	
	public void setBluetoothMode(int value){
		setOption(PROPERTY_BLUETOOTH_MODE, value);
	}

	public int getNFCReceiverType(){
		return getIntProperty(PROPERTY_NFC_RECEIVER_TYPE);
	}
	
	public void setNFCReceiverType(int value){
		setOption(PROPERTY_NFC_RECEIVER_TYPE, value);
	}
	
	public boolean isShowUserImage(){
		// Defaults to true, as does isShowRelationImage, so images are shown unless turned off.
		return getBooleanProperty(PROPERTY_NOPAYUSER_SHOW_USER_IMAGE, true);
	}
	
	public void setShowUserImage(boolean value){
		setOption(PROPERTY_NOPAYUSER_SHOW_USER_IMAGE, value);
	}
	
	public boolean isShowRelationImage(){
		return getBooleanProperty(PROPERTY_NOPAYUSER_SHOW_RELATION_IMAGE, true);
	}
	
	public void setShowRelationImage(boolean value){
		setOption(PROPERTY_NOPAYUSER_SHOW_RELATION_IMAGE, value);
	}
	
	public String getBluetoothName(){
		// Gives "" when no device name is stored; BodyTempParser treats an unmatched name as
		// unknown and returns 0.0.
		return getStringProperty(PROPERTY_BLUETOOTH_NAME);
	}
	
	public void setBluetoothName(String value){
		setOption(PROPERTY_BLUETOOTH_NAME, value);
	}
	
	public String getBluetoothAddress(){
		return getStringProperty(PROPERTY_BLUETOOTH_ADDRESS);
	}
	
	public void setBluetoothAddress(String value){
		setOption(PROPERTY_BLUETOOTH_ADDRESS, value);
	}
	
	public String getNFCReceiverName(){
		return getStringProperty(PROPERTY_NFC_RECEIVER_NAME);
	}
	
	public void setNFCReceiverName(String value){
		setOption(PROPERTY_NFC_RECEIVER_NAME, value);
	}
	
	public String getNFCReceiverAddress(){
		return getStringProperty(PROPERTY_NFC_RECEIVER_ADDRESS);
	}
	
	public void setNFCReceiverAddress(String value){
		setOption(PROPERTY_NFC_RECEIVER_ADDRESS, value);
	}
	
	public int getSerialNo(){
		// Gives 0 until a serial number is stored.
		return getIntProperty(PROPERTY_SERIAL_NO);
	}
	
	public void setSerialNo(int serialNo){
		setOption(PROPERTY_SERIAL_NO, serialNo);
	}
	
	public String getServerHost(){
		// The stored host wins; the default is used only when the key was never written.
		return getStringProperty(PROPERTY_SERVER_HOST, DEFAULT_SERVER_HOST);
	}
	
	public int getServerPort(){
		return getIntProperty(PROPERTY_SERVER_PORT, DEFAULT_SERVER_PORT);
	}
	
	public boolean isAllowCheck(){
		// Defaults to false, unlike isDownSiteCheck, isAboardStatusSwitch and isSpeakNumber, which
		// default to true.
		return getBooleanProperty(PROPERTY_NOBUSUSER_ALLOW_CHECK, false);
	}
	
	public void setAllowCheck(boolean value){
		setOption(PROPERTY_NOBUSUSER_ALLOW_CHECK, value);
	}
	
	public boolean isDownSiteCheck(){
		return getBooleanProperty(PROPERTY_DOWN_SITE_CHECK, true);
	}
	
	public void setDownSiteCheck(boolean value){
		setOption(PROPERTY_DOWN_SITE_CHECK, value);
	}
	
	public boolean isAboardStatusSwitch(){
		return getBooleanProperty(PROPERTY_ABOARD_STATUS_SWITCH, true);
	}
	
	public void setAboardStatusSwitch(boolean value){
		setOption(PROPERTY_ABOARD_STATUS_SWITCH, value);
	}
	
	public boolean isSpeakNumber(){
		// Defaults to true.
		return getBooleanProperty(PROPERTY_SPEAK_NUMBER, true);
	}
	
	public void setSpeakNumber(boolean value){
		setOption(PROPERTY_SPEAK_NUMBER, value);
	}
	
}
