/*
 * Holds the process-wide state of a bus terminal. onCreate loads stored options and gets or
 * derives a serial number; initData then builds the service objects, syncs grades, users, the
 * highest card record and domain settings from the SOAP service into RecordDao and BusProperties,
 * and loads route data, falling back to a cached copy. It then starts a 30-second timer that
 * resends the highest card record. onCreate must run before initData, and initService must succeed
 * before the methods that use soapClient, recordDao, socketHandle or uploadManager.
 */
package com.velderex.cloud.gps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.velderex.cloud.gps.db.RecordDao;
import com.velderex.cloud.gps.obj.CardRecord;
import com.velderex.cloud.gps.utils.BusProperties;
import com.velderex.cloud.gps.utils.Constants;
import com.velderex.cloud.gps.utils.ImageManager;
import com.velderex.cloud.gps.utils.LogCatHelper;
import com.velderex.cloud.gps.utils.RecordUtils;
import com.velderex.cloud.gps.utils.SoapClient;
import com.velderex.cloud.gps.utils.UploadManager;

import java.io.File;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing Constants lets PACKET_SIZE and GPS_SEND_PERIOD be used unqualified.
 */
public class MyApplication extends Application implements Constants {
	
	/**
	 * initData returns 0 on success or one of these negative codes; confirmExit turns codes -1 to
	 * -4 into exit messages.
	 */
	private static final int ERR_SERVICE = -1;//本地服务初始化失败
	private static final int ERR_NOT_CONNECT = -2;//无法连接云服务且本地无校车数据
	private static final int ERR_NOT_BIND = -3;//尚未绑定终端序列号
	private static final int ERR_NO_ROUTE = -4;//本终端尚未设置校车线路，数据为空
	public static final int ERR_HAS_UPDATE = -99;
	
	private static final String TAG = "MyApplication";
	public static final String LOGS_PATH = "velderex/logs/bus";
	/**
	 * Sets the size of both the first user page from syncDatas and each later page, so page
	 * offsets are multiples of it.
	 */
	private static final int USER_PAGE_SIZE = 100;//请求用户表数据默认的每页请求个数
	private static final int REUPLOAD_DAYS = 1;//重新上传未发送图片的天数
	
	private LogCatHelper log;
	private int serialNo;//终端序列号，由wifi mac地址生成，保存到本地配置中，以后每次启动都读取本地配置
	
	private String versionName;
	private int versionCode;
	
	private SocketHandle socketHandle;
	private GPSHandle gpsHandle;
	
	private boolean inited;
	
	private SoapClient soapClient;
	
	/**
	 * Starts at 0 in each process and is not stored; it advances only when sendLocation actually
	 * queues a packet.
	 */
	private int recordNo;//发送定位信息的序号
	
	protected DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private RecordDao recordDao;
	private ImageManager imageManager;
	private UploadManager uploadManager;
	
	private boolean adjustSiteFlag;//是否校准站点
	
	/**
	 * The card record with the highest idx known here; updateLocalData seeds it, sendRecord raises
	 * it and the timer thread reads it.
	 */
	private CardRecord maxRecord;
	
	private Timer timer = new Timer();
	
	private BusProperties props;
	
	private JSONArray busObjs;
	
	/**
	 * Starting at 0 means the first sendLocation call always passes the throttle.
	 */
	private long lastSendTime = 0;
	
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  

	
	public String getWifiMacAddress() {
	    return getMacAddress("wlan0");
	}
	
	public String getEthMacAddress() {
	    return getMacAddress("eth0");
	}
	
	/**
	 * Writes each byte as two lowercase hex digits joined by colons, e.g. bytes 0x0A and 0xFF give
	 * "0a:ff". Returns null when the interface is absent, has no hardware address or throws.
	 */
	private String getMacAddress(String interfaceName) {
	    try {
	        NetworkInterface intf = NetworkInterface.getByName(interfaceName);
	        if (intf != null) {
	            byte[] buf = intf.getHardwareAddress();
	            if (buf == null) return null;
	            StringBuilder mac = new StringBuilder();
	            for (int idx=0; idx<buf.length; idx++) {
	                if(mac.length()>0) mac.append(':');
	                mac.append(String.format("%02x", buf[idx]));
	            }
	            return mac.toString();
	        }
	    } catch (SocketException ex){
	        ex.printStackTrace();
	    }
	    return null;
	}
	
	//初始化终端序列号（由wifi mac地址生成），并读取版本信息
	private void initSerialNo() throws Exception {
		// A stored serial number always wins. Only when none is stored is one derived from the
		// wlan0 MAC and saved, so it stays the same across restarts. Without a MAC it stays 0.
		if (serialNo<=0) {
			serialNo = props.getSerialNo();
			if (serialNo<=0) {
				String wlanMac= getWifiMacAddress();
				if (wlanMac != null) {
					serialNo =  Math.abs(wlanMac.hashCode());
					props.setSerialNo(serialNo);
				}
			}
			// Version data is read only inside this branch, which runs while serialNo is still 0;
			// a failure here propagates to onCreate, which logs it.
			PackageInfo info = getPackageManager().getPackageInfo("com.velderex.cloud.gps", 0);
			versionName = info.versionName;
			versionCode = info.versionCode;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.i(TAG, "onConfigurationChanged");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i(TAG, "onCreate");
		
		// props must exist before initSerialNo, which reads and stores the serial number through
		// it.
		props = new BusProperties(getSharedPreferences("options", MODE_PRIVATE));
		
		try {
			initSerialNo();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * If SocketHandle.init throws, initData returns ERR_SERVICE and the later fields stay null.
	 * resetDebug uses the domain id stored by an earlier sync.
	 */
	public void initService() throws Exception {
		socketHandle = new SocketHandle(this);
		socketHandle.init();
		soapClient = new SoapClient();
		gpsHandle = new GPSHandle();
		recordDao = new RecordDao(this);
		imageManager = new ImageManager(this);
		uploadManager = new UploadManager(this);
		
		//根据配置重置日志开关
		resetDebug();
	}
	
	/**
	 * Fetches one page of users starting at offset and adds each to recordDao. On a non-success
	 * reply it logs the server message and returns false; network and JSON errors propagate.
	 */
	public boolean updateUserData(String syncTime, int offset) throws Exception{
		JSONObject result = soapClient.syncUsers(String.valueOf(serialNo), syncTime, offset, USER_PAGE_SIZE);
		if ("success".equals(result.get("result"))) {
			JSONArray arr = result.getJSONArray("users");
			for (int i=0; i<arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				recordDao.addUser(obj);
			}
			Log.i(TAG, "add user " + arr.length());
			return true;
		} else {
			Log.i(TAG, result.getString("msg"));
		}
		return false;
	}
	
	/**
	 * One syncDatas call returns grades, the first user page, userCount, maxRecord and domain
	 * settings. It returns true on a success reply even if a follow-up user page failed.
	 */
	public boolean updateLocalData() throws Exception{
		String serialNoStr = String.valueOf(serialNo);
		
		String syncTime = props.getSyncTime();
		JSONObject resultObj = soapClient.syncDatas(serialNoStr, syncTime, USER_PAGE_SIZE);
		if ("success".equals(resultObj.get("result"))) {
			int userCount = resultObj.getInt("userCount");
			
			Log.i(TAG, "user count " + userCount);
			
			JSONArray arr = resultObj.getJSONArray("grades");
			for (int i=0; i<arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				recordDao.addGrade(obj);
			}
			
			arr = resultObj.getJSONArray("users");
			for (int i=0; i<arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				recordDao.addUser(obj);
			}
			Log.i(TAG, "add user " + arr.length());
			
			// The first page of up to USER_PAGE_SIZE users came with syncDatas; this loop fetches
			// the rest by offset. For example, 250 users gives total 3, so pages at offsets 100
			// and 200 are requested. If a page fails, the old sync time is kept.
			boolean usersDone = true;
			if (userCount > USER_PAGE_SIZE) {
				int total = userCount/USER_PAGE_SIZE;
				if (userCount%USER_PAGE_SIZE>0) total++;
				for (int i=1; i<total; i++) {
					usersDone &= updateUserData(syncTime, i * USER_PAGE_SIZE);
				}
			}
			
			JSONObject maxRecordObj = resultObj.getJSONObject("maxRecord");
			// If the server idx is higher than the local maximum, the server record is stored and
			// used; otherwise the local record is used. E.g. server 120, local 118 stores the
			// server record; local 125 gives getRecord(125).
			if (maxRecordObj!=null && !maxRecordObj.isNull("idx")) {
				int index = maxRecordObj.getInt("idx");
				int maxIndex = recordDao.getMaxIndex();
				
				if (maxIndex < index) {
					maxRecord = recordDao.addRecord(maxRecordObj);
				} else if (maxIndex >= index) {
					maxRecord = recordDao.getRecord(maxIndex);
				}
			}
			
			// org.json getString throws when a key is absent, so a missing key ends the method
			// with an exception, which initData logs before carrying on.
			String domainId = resultObj.getString("domainId");
			if (domainId!=null) {
				// parseInt throws NumberFormatException if domainId is not numeric.
				props.setDomainId(Integer.parseInt(domainId));
			}
			
			String domainName = resultObj.getString("domainName");
			if (domainName!=null) {
				props.setDomainName(domainName);
			}
			
			String domainType = resultObj.getString("domainType");
			if (domainType!=null) {
				props.setDomainType(domainType);
			}
			
			String syncTimeStr = resultObj.getString("syncTime");
			// The sync time advances only when every extra page succeeded, so a partial sync is
			// requested again from the old time.
			if (syncTimeStr!=null && usersDone) {
				props.setSyncTime(syncTimeStr);
			}
			
			String url = resultObj.getString("uploadURL");
			if (url!=null) {
				props.setUploadUrl(url);
			}
			return true;
		} else {
			Log.i(TAG, resultObj.getString("msg"));
		}
		return false;
	}
	
	/**
	 * An exception from updateLocalData, such as no network, is only logged, so startup goes on to
	 * the cached route data; only an explicit non-success reply gives ERR_NOT_BIND.
	 */
	public int initData() {
		try {
			initService();
		}catch (Exception ex) {
			ex.printStackTrace();
			return ERR_SERVICE;
		}
		try {
			boolean result = updateLocalData();
			if (!result) return ERR_NOT_BIND;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		try {
			// A successful fetch overwrites the cache, even with an empty array from a non-success
			// reply, which then leads to ERR_NO_ROUTE. If the fetch throws, the cached JSON is
			// parsed, and an empty or unparsable cache gives ERR_NOT_CONNECT.
			busObjs = syncRegularBus();
			//获取成功后，保存校车数据到本地
			props.setSyncBusData(busObjs.toString());
		}catch (Exception ex) {
			ex.printStackTrace();
			//无网络情况下，读取本地保存的校车数据
			String busData = props.getSyncBusData();
			if (busData==null || busData.equals("")) return ERR_NOT_CONNECT;
			try {
				busObjs = new JSONArray(busData);
			} catch (JSONException e) {
				e.printStackTrace();
				return ERR_NOT_CONNECT;
			}
		}
		
		//无数据，直接退出
		if (busObjs==null || busObjs.length()==0) return ERR_NO_ROUTE;
		
		// The first run is immediate, then every 30000 ms on the Timer's thread. With no max
		// record, a CardRecord(0, 0, now) is sent instead. Each initData call schedules another
		// task on this timer.
		timer.schedule(new TimerTask() {
			
			@Override 
			public void run() {
				if (maxRecord!=null) {
					sendRecord(maxRecord);
				} else {
					sendRecord(new CardRecord(0, 0, new Date()));
				}
			}
		}, 0, 30000);//三十秒钟发送一次最大刷卡记录到服务器
		
		try{
			// A failure to requeue images is logged and does not change the result of 0.
			initLosenImage();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Each record that RecordDao returns for REUPLOAD_DAYS is passed to UploadManager's losen
	 * queue.
	 */
	private void initLosenImage() throws Exception {
		List<CardRecord> list = recordDao.getNotSendImage(REUPLOAD_DAYS);
		Log.i(TAG, "losen count " + list.size());
		for (CardRecord obj : list) {
			uploadManager.addLosenQueue(obj);
		}
	}
	
	/**
	 * Gathers device and package details as strings, with times formatted as yyyy-MM-dd HH:mm:ss,
	 * and sends them. Any exception is logged and the result is ignored.
	 */
	public void updateExtInfo() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo("com.velderex.cloud.gps", 0);
			
			Map<String, String> extInfos = new HashMap<String, String>();
			
			extInfos.put("type", "MOBILE");
			extInfos.put("model", getModel());
			extInfos.put("firstInstallTime", dateFormat.format(new Date(info.firstInstallTime)));
			extInfos.put("lastUpdateTime", dateFormat.format(new Date(info.lastUpdateTime)));
			extInfos.put("packageName", info.packageName);
			extInfos.put("versionCode", String.valueOf(info.versionCode));
			extInfos.put("versionName", info.versionName);
			
			updateExtInfo(extInfos);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Skips the call for a null or empty map; returns true only on a success reply, and false on
	 * an error reply or an exception.
	 */
	private boolean updateExtInfo(Map<String, String> extInfos) {
		boolean result = false;
		if (extInfos!=null && extInfos.size()!=0) {
			try {
				JSONObject response = soapClient.updateExtInfo(String.valueOf(serialNo), extInfos);
				if ("success".equals(response.get("result"))) {
					result = true;
				} else {
					String msg = response.getString("msg");
					Log.i(TAG, "listenRecord error " + msg);
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Only queues the file in UploadManager; the upload happens there.
	 */
	public void syncUploadFile(int userId, int cardNo, int idx, Date pictureTime, String fileName) {
		uploadManager.addQueue(userId, cardNo, idx, pictureTime, fileName);
	}
	
	public File getSavePath(String fileName) {
		// Returns velderex/<fileName> on external storage, creating it and its parents when absent.
		String path = Environment.getExternalStorageDirectory().getPath();
		
		File rootPath = new File(path, "velderex/" + fileName);
		if (!rootPath.exists()) rootPath.mkdirs();
		
		return rootPath;
	}
	
	/**
	 * Code 0 opens the main screen; any other code shows a dialog whose single button finishes
	 * act. A code outside the switch leaves the message empty.
	 */
	public void confirmExit(final Activity act, int result) {
		if (result == 0) {
			startMainActivity(act);
		} else {
			String msg = "";
			switch (result) {
			case MyApplication.ERR_NO_ROUTE:
				msg = "本序列号：" + serialNo + "未初始化校车线路";
				break;
			case MyApplication.ERR_NOT_BIND:
				msg = "本序列号：" + serialNo + "尚未注册到云服务";
				break;
			case MyApplication.ERR_NOT_CONNECT:
				msg = "无法连接云帆云服务，请检查网络";
				break;
			case MyApplication.ERR_SERVICE:
				msg = "本地服务初始化失败";
				break;
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(act);
			
			builder.setMessage(msg);
			
			builder.setTitle("退出提示");
			
			builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					act.finish();
				}
			});
			
			builder.create().show(); 
		}
	}
	
	/**
	 * Does nothing when already in MainActivity; otherwise it finishes the caller after starting
	 * MainActivity, so Back does not return to it.
	 */
	private void startMainActivity(Activity act) {
		if (!(act instanceof MainActivity)) {
			Intent intent = new Intent();
			intent.setClass(act, MainActivity.class);
			act.startActivity(intent);
			act.finish();
		}
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i(TAG, "onLowMemory");
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i(TAG, "onTerminate");
	}
	
	public void sendLocation(int busId, int direction, GPSRecord record) {
		//至少间隔5秒发送
		long current = System.currentTimeMillis();
		if(current - lastSendTime >= GPS_SEND_PERIOD ) {
			Log.i(TAG, "send location");
			socketHandle.addQueue(record.createData(getSerialNo(), recordNo++, busId, direction));
			lastSendTime = current;
		}
	}
	
	public void sendArrivedSite(long gpsTime, int busId, int direction, int routeSiteId) {
		Log.i(TAG, "send site");
		socketHandle.addQueue(createSiteData(gpsTime, busId, direction, routeSiteId));
	}
	
	/**
	 * Layout: header, serial, gpsTime, busId, routeSiteId, then direction, which is not the
	 * parameter order. Unwritten bytes up to PACKET_SIZE stay zero, and the whole backing array is
	 * returned.
	 */
	private byte[] createSiteData(long gpsTime, int busId, int direction, int routeSiteId) {
		ByteBuffer buffer = ByteBuffer.allocate(PACKET_SIZE);
		
		buffer.put(RecordUtils.TYPE_BUS_SITE_HEADER);
		buffer.put(RecordUtils.convertIntToByte(serialNo));
		buffer.put(RecordUtils.convertLongToByte(gpsTime));
		buffer.put(RecordUtils.convertIntToByte(busId));
		buffer.put(RecordUtils.convertIntToByte(routeSiteId));
		buffer.put(RecordUtils.convertIntToByte(direction));
		
		return buffer.array();
	}
	
	public int getSerialNo() {
		return serialNo;
	}
	
	public String getVersionName() {
		return versionName;
	}
	
	public int getVersionCode() {
		return versionCode;
	}
	
	public SocketHandle getSocketHandle() {
		return socketHandle;
	}
	
	public GPSHandle getGpsHandle() {
		return gpsHandle;
	}
	
	public boolean isInited() {
		return inited;
	}
	
	/**
	 * maxRecord is replaced only by a record with a higher idx, but every record is sent,
	 * including the timer's repeats.
	 */
	public void sendRecord(CardRecord record) {
		if (maxRecord==null || record.getIdx()>maxRecord.getIdx()) {
			maxRecord = record;
		}
		socketHandle.sendCard(serialNo, record);
	}
	
	public String getModel() {
		return Build.MODEL;
	}
	
	public UploadManager getUploadManager() {
		return uploadManager;
	}
	
	public SoapClient getSoapClient() {
		return soapClient;
	}
	
	public ImageManager getImageManager() {
		return this.imageManager;
	}
	
	public JSONArray getRegularBus() {
		return this.busObjs;
	}
	
	public boolean isAdjustSiteFlag() {
		return adjustSiteFlag;
	}
	
	public void setAdjustSiteFlag(boolean adjustSiteFlag) {
		this.adjustSiteFlag = adjustSiteFlag;
	}
	
	private static final String[] MODEL_PAD = {"HR707", "AMG7A07", "HR735", "S8-701u", "HR737", "HR737A", "POL3V07", "7A07H"};
	
	/**
	 * True when the model equals an entry ignoring case or starts with one case-sensitively, e.g.
	 * "hr707" and "HR707X" match but "hr707x" does not.
	 */
	public boolean isPad() {
		String model = getModel();
		return isInArray(MODEL_PAD, model);
	}
	
	private boolean isInArray(String[] arr, String str) {
		boolean result = false;
		for (int i=0; i<arr.length; i++) {
			if (str.equalsIgnoreCase(arr[i]) || str.startsWith(arr[i])) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Reads keys bus, bus1, bus2 and so on, and stops at the first missing key, so if bus2 is
	 * absent bus3 is never read. A non-success reply gives an empty array.
	 */
	private JSONArray syncRegularBus() throws Exception {
		String serialNo = String.valueOf(getSerialNo());
		JSONArray objList = new JSONArray();
		
		JSONObject ret = soapClient.getRegularBus(serialNo);
		if ("success".equals(ret.getString("result"))) {
			//键依次为bus、bus1、bus2...
			int i = 0;
			String key = "bus";
			while (ret.has(key)) {
				objList.put(ret.getJSONObject(key));
				key = "bus" + (++i);
			}
		}
		return objList;
	}
	
	/**
	 * Returns the server's data array, or null on a non-success reply; network and JSON errors
	 * propagate.
	 */
	public JSONArray getSyncRecords(int busId) throws Exception {
		JSONObject request = soapClient.getSyncRecords(busId);
		if ("success".equals(request.getString("result"))) {
			return request.getJSONArray("data");
		}
		return null;
	}
	
	public RecordDao getRecordDao() {
		return this.recordDao;
	}
	
	public BusProperties getProps() {
		return this.props;
	}
	
	/**
	 * Returns true on a success reply; otherwise it toasts the server message, or a parse or
	 * connection error, and returns false.
	 */
	public boolean adjustSite(int busId, int siteId, double baiduX, double baiduY) {
		boolean result = false;
		try {
			JSONObject json = soapClient.adjustSite(busId, siteId, baiduX, baiduY);
			if ("success".equals(json.get("result"))) {
				result = true;
			} else {
				String msg = json.getString("msg");
				showToast(msg);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			showToast("校准站点失败，服务器运行错误，返回数据解析失败！");
		} catch (Exception ex) {
			ex.printStackTrace();
			showToast("校准站点失败，无法连接启学云服务！");
		}
		return result;
	}
	
	/**
	 * adjustSite runs in an AsyncTask's background thread, which has no Looper to toast from.
	 */
	private void showToast(final String msg) {
		// Posting to the main looper lets this be called from any thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MyApplication.this, msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * 日志开关
	 */
	public void resetDebug(){
		// Logging runs only while the stored domain id equals 489. A non-null log marks it as
		// running, so repeated calls with the same setting do nothing.
		boolean debug = props.getDomainId() == 489;
		if (debug && log == null) {
			log = LogCatHelper.getInstance(this, LOGS_PATH);
			log.startService();
		} else if(!debug && log != null){
			log.stopService();
			log = null;
		}
	}
}
