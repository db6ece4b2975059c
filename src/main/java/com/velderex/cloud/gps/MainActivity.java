/*
 * Runs the on-board screen for one school bus trip. It loads the bus and its route, then starts
 * the camera, card readers, GPS and Bluetooth thermometer once a running direction is chosen. Card
 * taps arrive from either the built-in NFC intent path or a Bluetooth reader. Each tap is checked
 * against the current route and boarding state, stored through RecordDao, sent through
 * MyApplication, announced by speech and optionally photographed. GPS fixes move the map and feed
 * BusRoutes, whose arrival callback updates the site buttons and spoken announcements. Callbacks
 * from device listeners reach the UI by posting messages to the shared handler.
 */
package com.velderex.cloud.gps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.velderex.cloud.gps.db.RecordDao;
import com.velderex.cloud.gps.obj.BusRoute;
import com.velderex.cloud.gps.obj.BusRouteSite;
import com.velderex.cloud.gps.obj.BusRoutes;
import com.velderex.cloud.gps.obj.BusSite;
import com.velderex.cloud.gps.obj.CardRecord;
import com.velderex.cloud.gps.obj.User;
import com.velderex.cloud.gps.obj.UserRelation;
import com.velderex.cloud.gps.utils.BLENFCReceiver;
import com.velderex.cloud.gps.utils.BaiduMapHandle;
import com.velderex.cloud.gps.utils.BaseNFCReceiver;
import com.velderex.cloud.gps.utils.BluetoothHandle;
import com.velderex.cloud.gps.utils.BusProperties;
import com.velderex.cloud.gps.utils.CameraHandle;
import com.velderex.cloud.gps.utils.Constants;
import com.velderex.cloud.gps.utils.ImageManager;
import com.velderex.cloud.gps.utils.LEBluetoothHandle;
import com.velderex.cloud.gps.utils.NEBluetoothHandle;
import com.velderex.cloud.gps.utils.NFCReceiver;
import com.velderex.cloud.gps.utils.RecordUtils;
import com.velderex.cloud.gps.utils.SpeechHandle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity implements Constants {
	
	private static final String TAG = "MainActivity";
	
	private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Message codes handled by the handler's switch at the end of the class; each listener posts
	 * one of these instead of touching views directly.
	 */
	private static final int MSG_CARD_CHECKING = 1;
	
	private static final int MSG_ABOARD_STATUS_CHANGED = 5;
	private static final int MSG_BLUETOOTH_CONNECTED = 6;
	private static final int MSG_BODY_TEMP = 7;
	private static final int MSG_NFC_RECEIVER_CONNECTED = 8;
	private static final int MSG_ADJUST_SITE_RESULT = 9;
	
	/**
	 * Request code for CameraActivity, matched again in onActivityResult to route the returned
	 * photo to cameraResult.
	 */
	private static final int REQUEST_CAMERA = 1;
	
	/**
	 * Window in milliseconds (120000 ms, two minutes) after a card tap during which a thermometer
	 * reading is attached to that tap's user in BodyTempListener.
	 */
	private static final int BODY_TEMP_PERIOD = 120000;
	
	private ImageManager imageManager =  null;
	
	private BusRoutes busRoutes;
	
	/**
	 * Pages for the relations ViewPager; initRelations refills this list and MyAdapter serves
	 * pages from it by index.
	 */
	private List<View> mImageViews = new ArrayList<View>();
	
	private MyApplication app;
	
	private MapView mapView;
	private LinearLayout userListLayout;
	private LinearLayout userLayout;
	private LinearLayout busSiteLayout;
	
	protected LinearLayout relationLayout;
	private LinearLayout studentLayout;
	
	private BaiduMapHandle mapHandle;
	
	private BluetoothHandle bluetoothHandle;
	private SpeechHandle speechHandle;
	
	private RecordDao recordDao;
	private GPSHandle gpsHandle;
	
	private CameraHandle cameraHandle;
	private NFCReceiver nfcReceiver;
	private NFCReceiver blueNFCReceiver;
	
	private BusProperties props;
	
	private ViewPager viewPager;
	
	private TextView headerLogoText;
	private TextView headerAboardStatusText;
	
	protected TextView optionsText;
	protected TextView exitText;
	
	protected TextView relationCountText;
	
	private Button checkText;
	private Button exitButton;
	private Button cameraButton;
	
	private Button curSiteText;
	private Button nextSiteText;
	private Button bodyTempText;
	
	private Button nfcReceiverText;
	protected LinearLayout buttonLayout;
	
	private ImageView returnBtn;
	
	private boolean isPad;
	
	/**
	 * Maps a site id to its row view in the site list, filled by addSiteToView so arriveSite can
	 * later restyle the row for the site just reached.
	 */
	private Map<Integer, View> siteViews;
	
	/**
	 * Zero-padded 24-hour "HH:mm:ss" text, so comparing two formatted strings lexicographically
	 * orders them the same way as the times of day.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The application object owns the shared services (properties, record DAO, image manager,
		// GPS handle, network sends) that this activity reads but does not create.
		app = (MyApplication) getApplication();
		
		props = app.getProps();
		
		try {
			// A failure to start the service is only printed, so the screen still opens even if
			// background sending is unavailable.
			app.initService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		recordDao = app.getRecordDao();
		
		speechHandle = new SpeechHandle();
		speechHandle.init(this);
		
		imageManager = app.getImageManager();
		
		// The map SDK must be initialised before setContentView inflates a layout containing the
		// MapView.
		SDKInitializer.initialize(getApplicationContext());
		// The custom title feature has to be requested before setContentView; setFeatureInt below
		// then installs the titlebar layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		
		isPad = app.isPad();
		if (isPad) {
			setContentView(R.layout.main_pad);
		} else {
			setContentView(R.layout.main);
		}
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.titlebar);
		
		mapView = (MapView)findViewById(R.id.bmapView);
		
		siteViews = new HashMap<Integer,View>();
		
		mapHandle = new BaiduMapHandle(mapView.getMap());
		
		headerLogoText = (TextView)findViewById(R.id.text_header_logo);
		headerAboardStatusText = (TextView)findViewById(R.id.text_header_aboard_status);
		optionsText = (TextView)findViewById(R.id.text_options);
		exitText = (TextView)findViewById(R.id.text_exit);
		
		userLayout = (LinearLayout)findViewById(R.id.user_layout);
		busSiteLayout = (LinearLayout)findViewById(R.id.bus_site_layout);
		userListLayout = (LinearLayout)findViewById(R.id.user_list_layout);
		studentLayout = (LinearLayout)findViewById(R.id.layout_student);
		buttonLayout = (LinearLayout)findViewById(R.id.layout_button);
		
		relationLayout = (LinearLayout)findViewById(R.id.layout_relation);
		relationCountText = (TextView)findViewById(R.id.relation_count);
		
		returnBtn = (ImageView)findViewById(R.id.image_return);
		
		checkText = (Button)findViewById(R.id.button_check);
		curSiteText = (Button)findViewById(R.id.button_current_site);
		nextSiteText = (Button)findViewById(R.id.button_next_site);
		nfcReceiverText = (Button)findViewById(R.id.button_nfc_receiver);
		bodyTempText = (Button)findViewById(R.id.button_body_temp);
		exitButton = (Button)findViewById(R.id.button_exit);
		cameraButton = (Button)findViewById(R.id.button_camera);
		
		// On a tablet the student panel stays visible beside the map and the bottom button row is
		// hidden; on a phone the panels replace each other.
		if (isPad) {
			buttonLayout.setVisibility(View.GONE);
			studentLayout.setVisibility(View.VISIBLE);
		}
		
		// initBus may open a selection dialog, so listeners are wired afterwards without waiting
		// for the choice; device start-up happens later in selectDirection.
		initViewPager();
		initBus();
		initListener();
		
		getPowerStatus();
	}
	
	/**
	 * Creates the camera preview only when the layout contains the preview surface. On a tablet it
	 * also fits the preview into its container while keeping the aspect ratio.
	 */
	private void initSurface(int facing) {
		final SurfaceView surfaceView = (SurfaceView)findViewById(R.id.camera_surfaceview);
		
		if (surfaceView != null) {
			Log.i(TAG, "initSurface");
			int cameraRotate = props.getCameraRotate();
			cameraHandle = new CameraHandle(this, cameraRotate, facing);
			
			CameraHandle.CameraInitResult initResult = null;
			if (isPad) {
				initResult = new CameraHandle.CameraInitResult() {
					
					@Override
					public void onSuccess(int vWidth, int vHeight) {
						LinearLayout linearLayout = (LinearLayout) findViewById(R.id.layout_camera);
						
						int lw = linearLayout.getWidth();
						int lh = linearLayout.getHeight();
						
						// Scale by the larger ratio so both sides fit. Example: a 1280x720 preview
						// in a 640x480 layout gives ratios 2.0 and 1.5; dividing by 2.0 yields a
						// 640x360 surface.
						float wRatio = (float)vWidth / lw;
						float hRatio = (float)vHeight / lh;
						
						float ratio = Math.max(wRatio, hRatio);
						
						int width = (int) Math.ceil(vWidth / ratio);
						int height = (int) Math.ceil(vHeight / ratio);
						
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								width, height);
						lp.gravity = Gravity.CENTER;
						surfaceView.setLayoutParams(lp);
					}
				};
			}
			
			cameraHandle.initCamera(surfaceView, initResult);
			surfaceView.setVisibility(View.VISIBLE);
			// With a camera handle present, photos are taken automatically on each tap, and
			// showCameraButton leaves the manual button alone.
			cameraButton.setText(R.string.button_camera_auto);
		}
	}
	
	/**
	 * Always creates the built-in NFC receiver, whose tags arrive through onNewIntent. A Bluetooth
	 * reader is added only when the configured type is Bluetooth, an address is set and the device
	 * name starts with "BLE_NFC".
	 */
	private void initNFCReceiver() {
		int nfcReceiverType = props.getNFCReceiverType();
		String bluetoothName = props.getNFCReceiverName();
		String bluetoothAddress = props.getNFCReceiverAddress();
		
		nfcReceiver = new BaseNFCReceiver(this);
		nfcReceiver.init();
		
		if (nfcReceiverType == NFC_RECEIVER_BLUETOOTH && bluetoothAddress != null && !bluetoothAddress.equals("")) {
			nfcReceiverText.setVisibility(View.VISIBLE);
			
			if (bluetoothName.startsWith("BLE_NFC")) {
				blueNFCReceiver = new BLENFCReceiver(this, bluetoothAddress);
				blueNFCReceiver.setReceiveDataListener(new NFCReceiver.ReceiveDataListener() {
					
					// Remembers the last link state so that speech plays only on a real change,
					// while a UI message is still posted on every callback.
					private boolean connected = false;
					
					@Override
					public void received(int cardNo) {
						// The card number is passed through the handler so that checking runs on
						// the handler's thread rather than on the reader's callback thread.
						Message msg = new Message();
						msg.what = MSG_CARD_CHECKING;
						Bundle data = new Bundle();
						data.putInt("cardNo", cardNo);
						msg.setData(data);

						handler.sendMessage(msg);
					}
					
					@Override
					public void disconnect() {
						connected(false);
					}
					
					@Override
					public void connected() {
						connected(true);
					}
					
					private void connected(boolean connected) {
						if (!this.connected && connected) {
							speechHandle.speak("读卡器已连接");
						} else if (this.connected && !connected) {
							speechHandle.speak("读卡器已断开");
						}
						this.connected = connected;
						
						Message msg = new Message();
						msg.what = MSG_NFC_RECEIVER_CONNECTED;
						Bundle data = new Bundle();
						data.putBoolean("connected", connected);
						msg.setData(data);
						
						handler.sendMessage(msg);
					}

					@Override
					public void power(int power) {
						// Battery at or below 20 percent gets a low-battery warning; above that,
						// the percentage is spoken.
						if (power <= 20) {
							speechHandle.speak("读卡器电池电量不足，请及时充电");
						} else {
							speechHandle.speak("读卡器电池电量百分之" + power);
						}
					}
				});
				
				blueNFCReceiver.init();
			} else {
				Log.w(TAG, "not support " + bluetoothName);
			}
		}
	}

	private void initListener() {
		// Leaves the user list and returns to the map; on a phone the student panel is hidden too,
		// because it shares the same space.
		returnBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!isPad) {
					studentLayout.setVisibility(View.GONE);
				}
				userListLayout.setVisibility(View.GONE);
				mapView.setVisibility(View.VISIBLE);
			}
		});
		headerLogoText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The splash activity is reopened with isSplash set to false, which tells it this
				// is not the start-up launch.
				intent.setClass(MainActivity.this, SplashActivity.class);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isSplash", false);
				intent.putExtras(bundle);
				
				startActivity(intent);
			}
		});
		optionsText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showOptions(v);
			}
		});
		checkText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showCheckStudent();
			}
		});
		exitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showExitDialog();
			}
		});
		exitText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showExitDialog();
			}
		});
	}
	
	/**
	 * Registers a listener on the shared GPS handle. Each fix is remembered, drawn on the map, fed
	 * into BusRoutes and sent with the bus id and direction.
	 */
	private void initGPS() {
		gpsHandle = app.getGpsHandle();
		gpsHandle.init(this);
		
		GPSHandle.GPSListener listener = new GPSHandle.GPSListener() {
			
			@Override
			public void onProviderEnabled(Location location) {
			}
			
			@Override
			public void onProviderDisabled(Location location) {
			}
			
			@Override
			public void onLocationChanged(GPSRecord record) {
				// lastPoint is read later by card checks and site adjustment, so it must be
				// updated before anything else uses the fix.
				lastPoint = record.getPoint();
				addRoute(record);
				
				app.sendLocation(busRoutes.getBusId(), busRoutes.getDirection(), record);
			}
			
			@Override
			public void onSatelliteStatusChanged(int count) {
			}

			@Override
			public void onChangeStatus(int status) {
				// A negative status means failure; a positive status shows the current site and
				// its rider count. Zero keeps whatever text was set when this listener was
				// registered.
				if (status < 0) {
					curSiteText.setText("GPS连接失败");	
				} else if (status > 0) {
					BusSite curSite = busRoutes.getCurSite();
					if (curSite != null) {
						curSiteText.setText(curSite.getName() + "(" + curSite.getUserCount() + "位)");
					} else {
						curSiteText.setText("");
					}
				}
			}
		};
		gpsHandle.addListener(listener);
		
		// The handle may already hold a status before the listener was added, so the initial text
		// is set from it here.
		int gpsStatus = gpsHandle.getStatus();
		if (gpsStatus == 0) {
			curSiteText.setText("GPS连接中...");
		} else if (gpsStatus < 0) {
			curSiteText.setText("无GPS信号");
		}
	} 

	private void initViewPager() {
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		
		if(viewPager != null){
			viewPager.setAdapter(new MyAdapter());
		}
	}
	
	/**
	 * Starts the Bluetooth thermometer only when an address is configured. LE or classic mode
	 * selects the handle class; any other mode leaves bluetoothHandle null, and nothing is
	 * monitored.
	 */
	private void initBluetooth() {
		String address = props.getBluetoothAddress();
		if (address != null && !address.equals("")) {
			Log.i(TAG, "bluetooth address " + address);
			
			bodyTempText.setVisibility(View.VISIBLE);
			
			int bluetoothMode = props.getBluetoothMode();
			if (bluetoothMode == BLUETOOTH_MODE_LE) {
				bluetoothHandle = new LEBluetoothHandle(this);
			} else if (bluetoothMode == BLUETOOTH_MODE_NE) {
				bluetoothHandle = new NEBluetoothHandle(this);
			}
			
			if (bluetoothHandle != null) {
				bluetoothHandle.addListener(new BodyTempListener());
				bluetoothHandle.monitor(address);
			}
		}
	}
	
	/**
	 * 设备当前时间和班线具体出发时间 和 班线截至时间做对比
	 * @param currentTime 设备时间
	 * @param startTime 班线出发时间
	 * @param endTime 班线结束时间
	 */
	private int checkTime(Date currentTime,Date startTime,Date endTime){
		// Returns -1 when the time of day is before the start, 0 from the start up to but not
		// including the end, and 1 at or after the end. Example: start 16:00:00, end 18:00:00 and
		// now 17:10:00 give 0; 15:59:59 gives -1.
		int flag = 1;
		String currentTimeStr = timeFormat.format(currentTime);
		String startTimeStr = timeFormat.format(startTime);
		String endTimeStr = timeFormat.format(endTime);
		if (currentTimeStr.compareTo(startTimeStr) < 0) {
			flag = -1;
		} else if(currentTimeStr.compareTo(endTimeStr) < 0) {
			flag = 0;
		}
		return flag;
	}

	/**
	 * Builds BusRoutes from the properties and hooks its arrival callback. That callback reports
	 * the site and refreshes the header and site panel.
	 */
	private void initBus() {
		busRoutes = new BusRoutes(props);
		busRoutes.setArrivedSiteListener(new BusRoutes.ArrivedSiteListener() {
			
			@Override
			public void arrived(long gpsTime, BusRouteSite curRouteSite, int aboardStatus) {
				// A null route site means no site was reached, so nothing is sent or redrawn.
				if (curRouteSite != null) {
					app.sendArrivedSite(gpsTime, busRoutes.getBusId(), busRoutes.getDirection(), curRouteSite.getId());
					updateAboardStatus(aboardStatus);
					arriveSite(curRouteSite);
				}
			}
		});
		
		try {
			JSONArray busObjs = app.getRegularBus();
			
			// With exactly one bus the choice is skipped; initBus returns false when no direction
			// could be chosen automatically, and the direction dialog is shown instead.
			if (busObjs.length() == 1) {
				boolean selected = busRoutes.initBus(busObjs.getJSONObject(0));
				if (selected) {
					selectDirection(busRoutes.getBusId(), busRoutes.getDirection(),busRoutes.isRunning());
				}else{
					showSelectDirection();
				}
			} else {
				showSelectBus(busObjs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Marker taps feed site calibration; returning false leaves the map's default marker handling
	 * in place.
	 */
	private void initAdjustSite() {
		BaiduMap mBaiduMap = mapHandle.getBaiduMap();
		mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
			
			@Override
			public boolean onMarkerClick(Marker marker) {
				adjustSite(marker);
				return false;
			}
		});
	}
	
	/**
	 * Calibration runs only while the application's adjust-site flag is on. The marker must carry
	 * a siteId extra that matches a known site, and a GPS fix must already exist.
	 */
	private void adjustSite(Marker siteMarker) {
		if (app.isAdjustSiteFlag()) {
			Bundle bundle = siteMarker.getExtraInfo();

			if (bundle != null && bundle.containsKey("siteId")) {
				int siteId = bundle.getInt("siteId");
				BusSite site = busRoutes.getBusSite(siteId);
				if (site != null) {
					LatLng newPoint = lastPoint;
					if (newPoint != null) {
						showAdjustDialog(site, newPoint, siteMarker);
					} else {
						Toast.makeText(getApplicationContext(), "GPS位置信息尚未取到，无法校准站点", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * When running is true, the devices start, the start of the trip is reported with site id 0,
	 * and the boarding-status header and check button become active. In every case the current
	 * route's sites are listed and put on the map.
	 */
	private void selectDirection(int busId, int direction, boolean running) {
		if (running) {
			boolean cameraEnable = props.isCameraEnable();
			if (isPad || cameraEnable) {
				initSurface(Camera.CameraInfo.CAMERA_FACING_FRONT);
			}
			
			initNFCReceiver();
			initGPS();
			initBluetooth();
			
			// Site id 0 stands for no site yet, reported with the current wall-clock time as the
			// trip starts.
			app.sendArrivedSite(System.currentTimeMillis(), busId, direction, 0);
			headerAboardStatusText.setVisibility(View.VISIBLE);
			headerAboardStatusText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					confirmAboardStatus();
				}
			});
			
			checkText.setEnabled(true);
			checkText.setTextColor(getResources().getColor(R.color.button_color_enable));
			
			initAdjustSite();
		}
		
		BusRoute curRoute;
		List<BusRouteSite> routeSites;
		List<BusSite> sites = new ArrayList<BusSite>();

		curRoute = busRoutes.getCurRoute();
		routeSites = curRoute.getRouteSites();

		for (BusRouteSite routeSite : routeSites) {
			BusSite site = routeSite.getSite();
			sites.add(site);
			addSiteToView(busSiteLayout, routeSite);
		}

		mapHandle.addSitesToMap(sites);
	}
	
	/**
	 * Lists the buses by their "name" field. Picking one goes through the same initBus and
	 * direction path as the single-bus case, and cancelling closes the activity.
	 */
	private void showSelectBus(final JSONArray busObjs) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.bus_on_white_32);
		builder.setTitle("本校车运行" + busObjs.length() + "条路线");

		String[] names = new String[busObjs.length()];
		try {
			for (int i = 0; i < busObjs.length(); i++) {
				names[i] = busObjs.getJSONObject(i).getString("name");
			}
			
			builder.setItems(names, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						boolean selected = busRoutes.initBus(busObjs.getJSONObject(which));
						if (selected) {
							selectDirection(busRoutes.getBusId(), busRoutes.getDirection(),busRoutes.isRunning());
						}else{
							showSelectDirection();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			});

			Dialog noticeDialog = builder.create();
			noticeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			noticeDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Offers the up and down routes with their time sets. Either button selects that direction as
	 * running; the neutral button only shows a route without starting any devices.
	 */
	private void showSelectDirection() {
		final BusRoute upRoute = busRoutes.getRoute(DIRECTION_UP);
		final BusRoute downRoute = busRoutes.getRoute(DIRECTION_DOWN);
		
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setIcon(R.drawable.route_32);
        builder.setTitle("选择校车路线");
        builder.setMessage("请选择本校车的线路" + "\n上学时间：" + upRoute.getTimesets() 
        					    + "\n放学时间：" + downRoute.getTimesets());
        builder.setPositiveButton("上学", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				busRoutes.selectDirection(DIRECTION_UP,true);
				selectDirection(busRoutes.getBusId(), busRoutes.getDirection(),busRoutes.isRunning());
			}
		});
        
        builder.setNegativeButton("放学", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				busRoutes.selectDirection(DIRECTION_DOWN,true);
				selectDirection(busRoutes.getBusId(), busRoutes.getDirection(),busRoutes.isRunning());
			}
		});
        builder.setNeutralButton("查看线路",new DialogInterface.OnClickListener() {
			
        	@Override
			public void onClick(DialogInterface dialog, int which) {
				// Shows the down route if the current time is at or past the down route's start
				// (checkTime of 0 or 1), otherwise the up route. Example: a down start of 16:00 at
				// 17:10 selects down.
				BusRoute downRoute = busRoutes.getRoute(DIRECTION_DOWN);
				int direction = DIRECTION_UP;

				Date currentTime = new Date();
				int downCheckTime = checkTime(currentTime, downRoute.getStartTime(), downRoute.getEndTime());
				if (downCheckTime >= 0 ) {
					direction = DIRECTION_DOWN;
				}
				
				busRoutes.selectDirection(direction,false);
				selectDirection(busRoutes.getBusId(), busRoutes.getDirection(),busRoutes.isRunning());
				
			}
		});

        Dialog noticeDialog = builder.create();
        noticeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
        noticeDialog.show();
	}
	
	/**
	 * Centres the map on the fix and redraws the trail once BusRoutes holds at least two points,
	 * since one point cannot form a line.
	 */
	private void addRoute(GPSRecord record) {
		LatLng point = record.getPoint();
		
		mapHandle.setMapCenter(point);
		
		List<LatLng> points = busRoutes.addRoute(record);
		
		if (points.size() >= 2) {
			mapHandle.drawRouteToMap(points, true);
		}
		
		mapHandle.setCurrentPosition(point);
	}
	
	/**
	 * Most recent GPS fix, or null before the first one; card records fall back to coordinates 0,0
	 * and calibration refuses to run while it is null.
	 */
	private LatLng lastPoint;
	/**
	 * Posts the new boarding status through the handler so the header text and icon change on the
	 * handler's thread.
	 */
	private void updateAboardStatus(int aboardStatus) {
		Message msg = new Message();
		msg.what = MSG_ABOARD_STATUS_CHANGED;
		Bundle data = new Bundle();
		data.putInt("aboardStatus", aboardStatus);
		msg.setData(data);
		
		handler.sendMessage(msg);
	}
	
	/**
	 * Asks before flipping between boarding and alighting. Any other status returns without a
	 * dialog.
	 */
	private void confirmAboardStatus() {
		if (busRoutes != null) {
			final int aboardStatus = busRoutes.getAboardStatus();
			String title = "";
			if (aboardStatus == BusRoutes.ABOARD_STATUS_GET_UP) {
				title = "目前为上车状态，确定要切换为下车状态么？";
			} else if (aboardStatus == BusRoutes.ABOARD_STATUS_GET_DOWN) {
				title = "目前为下车状态，确定要切换为上车状态么？";
			} else {
				return;
			}
			
			new AlertDialog.Builder(this)
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The captured old status decides the new one, and BusRoutes is changed
						// first so that later card records use the new status.
						if (aboardStatus == BusRoutes.ABOARD_STATUS_GET_UP) {
							int newAboardStatus = BusRoutes.ABOARD_STATUS_GET_DOWN;
							busRoutes.changeAboardStatus(newAboardStatus);
							updateAboardStatus(newAboardStatus);
						} else if (aboardStatus == BusRoutes.ABOARD_STATUS_GET_DOWN) {
							int newAboardStatus = BusRoutes.ABOARD_STATUS_GET_UP;
							busRoutes.changeAboardStatus(newAboardStatus);
							updateAboardStatus(newAboardStatus);
						}

					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.show();
		}
	}
	
	/**
	 * Marks the reached site's row with the alternate ("_1") start, end or middle icon. It updates
	 * the current and next site buttons, opens that site's user list and speaks an arrival
	 * message.
	 */
	private void arriveSite(final BusRouteSite curRouteSite) {
		BusRoute curRoute = busRoutes.getCurRoute();
		int aboardStatus = busRoutes.getAboardStatus();
		
		BusSite curSite = curRouteSite.getSite();
		
		// Relies on addSiteToView having registered this site's row during selectDirection; a site
		// without a row would fail here.
		TextView nameView = (TextView)siteViews.get(curSite.getId()).findViewById(R.id.site_name);
		int userCount = curSite.getUserCount();
		 
		Drawable userDraw = null;
		if(userCount > 0){
		userDraw = getBoundedDrawable(R.drawable.blue_point_32);
		}
		 
		if (curRouteSite.isStart()) {
		nameView.setCompoundDrawables(null, getBoundedDrawable(R.drawable.site_start_1),
		 null, userDraw);
		} else if (curRouteSite.isEnd()) {
		nameView.setCompoundDrawables(null, getBoundedDrawable(R.drawable.site_end_1), null,
		 userDraw);
		} else {
		nameView.setCompoundDrawables(null,
		 getBoundedDrawable(R.drawable.site_middle_1), null, userDraw);
		}
		
		curSiteText.setText(curSite.getName() + "(" + userCount + "位)");
		curSiteText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showUserList(curRouteSite);
			}
		});
		
		int position = curRouteSite.getPosition();
		List<BusRouteSite> routeSites = curRoute.getRouteSites();
		// The next site is the entry at position + 1; at the last site the next button is cleared
		// and made inert.
		if (position < routeSites.size() - 1) {
			final BusRouteSite nextRoute = routeSites.get(position + 1);
			BusSite nextSite = nextRoute.getSite();

			nextSiteText.setText(nextSite.getName() + "(" + nextRoute.getDistanceStr() + ")");
			nextSiteText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showUserList(nextRoute);
				}
			});
		} else {
			nextSiteText.setText("");
			nextSiteText.setOnClickListener(null);
		}
		
		showUserList(curRouteSite);
		
		// The announcement is built as site name, then a rider count or a yes/no note depending on
		// the speak-number setting, then boarding or alighting. No suffix is added for other
		// statuses.
		String speakMsg = curSite.getName() + "到了";
		if (userCount > 0) {
			if (props.isSpeakNumber()) {
				speakMsg += "，本站共有" + userCount + "位小朋友";
			} else {
				speakMsg += "，本站有小朋友"; 
			}
		} else {
			speakMsg += "，本站没有小朋友";
		}
		
		if (aboardStatus == BusRoutes.ABOARD_STATUS_GET_UP) {
			speakMsg += "上车";
		} else if (aboardStatus == BusRoutes.ABOARD_STATUS_GET_DOWN) {
			speakMsg += "下车";
		}
		
		speechHandle.speak(speakMsg);
	}
	
	private void speakBodyTemp(User user, float bodyTemp) {
		String msg = "";
		if (user != null) {
			msg += user.getSpeakName();
		}
		msg += "体温" + bodyTemp + "度";
		// Thresholds: below 37.5 is normal, from 37.5 up to but not including 38.5 is a low fever,
		// and 38.5 or above is a fever. Example: 38.0 falls in the middle band.
		if (bodyTemp < 37.5) {
			msg += "，体温正常";
		} else if (bodyTemp < 38.5) {
			msg += "，低热";
		} else {
			msg += "，发烧";
		}
		
		speechHandle.speak(msg);
	}
	
	/**
	 * Shows the distance in metres, rounded, between the stored site position and the current fix.
	 * On confirmation it sends the new position from a background task and applies it locally only
	 * if the server call returned true.
	 */
	private void showAdjustDialog(final BusSite site, final LatLng newPoint, final Marker siteMarker) {
		LatLng oldPoint = site.getPoint();
		final int siteId = site.getId();
		final String siteName = site.getName();
		
		long distance = Math.round(DistanceUtil.getDistance(oldPoint, newPoint));
		
		String msg = siteName + "的预设位置距离当前位置" + distance + "米，确认要校准站点位置？";
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setTitle("校准站点提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new AsyncTask<Void,Void,Boolean>() {

					@Override
					protected Boolean doInBackground(Void... params) {
						// Longitude is sent as the X value and latitude as the Y value.
						int busId = busRoutes.getBusId();
						double baiduX = newPoint.longitude;
						double baiduY = newPoint.latitude;
						
						return app.adjustSite(busId, siteId, baiduX, baiduY);
					}
					
					@Override
					protected void onPostExecute(final Boolean result) {
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								if (result) {
									double baiduX = newPoint.longitude;
									double baiduY = newPoint.latitude;
									
									// The local site, marker and overlay change only after
									// success, so a failed call leaves the map at the old
									// position.
									site.updatePoint(baiduX, baiduY);
									
									updateSite(siteMarker, newPoint);
									
									Toast.makeText(MainActivity.this, "校准站点成功，站点已经更新到新的位置！", Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(MainActivity.this, "校准站点失败！", Toast.LENGTH_LONG).show();
								}
							}
						});
					}
					
				}.execute();
				
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
			
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Moves the tapped marker and rebuilds the route overlay from every site's current point, so
	 * the line follows the calibrated position.
	 */
	private void updateSite(Marker siteMarker, LatLng newPoint) {
		BusRoute curRoute = busRoutes.getCurRoute();
		
		siteMarker.setPosition(newPoint);
		
		List<LatLng> points = new ArrayList<LatLng>();
		List<BusRouteSite> routeSites = curRoute.getRouteSites();
		for (BusRouteSite routeSite : routeSites) {
			points.add(routeSite.getSite().getPoint());
		}
		mapHandle.resetOverlay(points);
	}
	
	/**
	 * Inflates one site row with start, end or middle icons and a dot when the site has riders,
	 * and registers the row in siteViews.
	 */
	private void addSiteToView(LinearLayout siteLayout, final BusRouteSite routeSite) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(
			      Context.LAYOUT_INFLATER_SERVICE);
			   View view = inflater.inflate(R.layout.bus_site_item, null);
		
		TextView nameView = (TextView)view.findViewById(R.id.site_name);
		
		BusSite site = routeSite.getSite();
		
		String siteName = site.getName();
		nameView.setText(siteName);
		int userCount = site.getUserCount();
		 
		Drawable userDraw = null;
		if(userCount > 0){
		userDraw = getBoundedDrawable(R.drawable.blue_point_32);
		}
		if (routeSite.isStart()) {
		nameView.setCompoundDrawables(null, getBoundedDrawable(R.drawable.site_start), null, userDraw);
		} else if (routeSite.isEnd()) {
		nameView.setCompoundDrawables(null, getBoundedDrawable(R.drawable.site_end), null, userDraw);
		} else {
		nameView.setCompoundDrawables(null, getBoundedDrawable(R.drawable.site_middle), null, userDraw);
		}
		
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app.isAdjustSiteFlag()) {
					Marker marker = mapHandle.getMarker(routeSite.getSiteId());
					
					if (marker != null) {
						adjustSite(marker);
					}
				} else {
					// The terminal site of a direction (end of the up route, start of the down
					// route) shows every user on the route instead of one site's riders.
					if (busRoutes.getDirection() == DIRECTION_UP && routeSite.isEnd() ||
							busRoutes.getDirection() == DIRECTION_DOWN && routeSite.isStart()) {
						showAllUserList();
					} else {
						showUserList(routeSite);
					}
				}
			}
		});
		
		siteLayout.addView(view);
		
		siteViews.put(site.getId(), view);
	}
	
	/**
	 * Compound drawables need explicit bounds; the drawable's minimum size is used.
	 */
	private Drawable getBoundedDrawable(int id) {
		Drawable drawable = getResources().getDrawable(id);

		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		
		return drawable;
	}
	
	private void showCheckStudent() {
		Intent intent = new Intent();
		intent.setClass(this, CheckStudentActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("busId", busRoutes.getBusId());
		bundle.putString("busName", busRoutes.getBusName());
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	/**
	 * Fills the user list with all users of the current route, looked up for the current
	 * direction. Ids with no matching user are logged and skipped.
	 */
	private void showAllUserList() {
		List<Integer> users;
		BusRoute curRoute = busRoutes.getCurRoute();
		String busName = busRoutes.getBusName();
		
		int direction = busRoutes.getDirection();
		
		userLayout.removeAllViews();
		
		users = curRoute.getUsers();
		TextView siteNameText = (TextView)findViewById(R.id.site_name);
		siteNameText.setText(busName + "(" + users.size() + "位)");
		
		TextView timesetText = (TextView)findViewById(R.id.site_timeset);
		String timeset = curRoute.getTimesets();
		timesetText.setText(timeset);
		
		for (int userId : users) {
			User user = recordDao.getUserById(userId, direction);
			
			if (user != null) {
				showUser(userLayout, user);
			} else {
				Log.i(TAG, "userId: " + userId);
			}
		}
		
		mapView.setVisibility(View.GONE);
		if (!isPad) {
			studentLayout.setVisibility(View.GONE);
		}
		userListLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same panel as the all-users list, but limited to one site's users with that stop's time set;
	 * missing users are skipped silently.
	 */
	private void showUserList(BusRouteSite route) {
		int direction = busRoutes.getDirection();

		BusSite site = route.getSite();
		
		TextView siteNameText = (TextView)findViewById(R.id.site_name);
		siteNameText.setText(site.getName() + "(" + site.getUserCount() + "位)");
		
		TextView timesetText = (TextView)findViewById(R.id.site_timeset);
		timesetText.setText(route.getTimesets());
		
		userLayout.removeAllViews();
		
		List<Integer> users = site.getUsers();
		for (int userId : users) {
			User user = recordDao.getUserById(userId, direction);
			if (user != null) {
				showUser(userLayout, user);
			}
		}
		
		mapView.setVisibility(View.GONE);
		if (!isPad) {
			studentLayout.setVisibility(View.GONE);
		}
		userListLayout.setVisibility(View.VISIBLE);
	}
	
	private void showUser(LinearLayout listView, final User user) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.user_list_item, null);
		
		ImageView imageView = (ImageView)view.findViewById(R.id.image_user);
		TextView nameView = (TextView)view.findViewById(R.id.user_name);
		nameView.setText(user.getName());
		
		TextView blockView = (TextView)view.findViewById(R.id.user_block);
		blockView.setText(user.getGradeName());
		//根据状态显示上车标志
		switch (user.getAboardStatus()) {
		case BusRoutes.ABOARD_STATUS_GET_UP:
			blockView.setCompoundDrawables(null, null,getBoundedDrawable(R.drawable.aboard_up_32), null);
			break;
		case BusRoutes.ABOARD_STATUS_GET_DOWN:
			blockView.setCompoundDrawables(null, null,getBoundedDrawable(R.drawable.aboard_down_32), null);
			break;
		case BusRoutes.ABOARD_STATUS_UP_DOWN:
			blockView.setCompoundDrawables(null, null,getBoundedDrawable(R.drawable.aboard_up_down_32), null);
			break;
		default:
			break;
		}
		
		listView.addView(view);
		
		String image = user.getShowImage();
		
		if(image != null && !image.equals("")){
			imageManager.loadBitmap(imageView, image);
		}	
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showUserItem(user);
			}
		});
	}
	
	/**
	 * Fills the shared student panel for one user. The camera button is disabled here every time
	 * and re-enabled only by showCameraButton after a stored card record.
	 */
	private void showUserItem(final User user) {
		if (user != null) {
			if (!isPad) {
				userListLayout.setVisibility(View.GONE);
				mapView.setVisibility(View.GONE);
			}
			studentLayout.setVisibility(View.VISIBLE);
			
			final ImageView imageView = (ImageView)findViewById(R.id.image_user);
			final TextView nameView = (TextView)findViewById(R.id.user_name);
			
			cameraButton.setEnabled(false);
			cameraButton.setTextColor(getResources().getColor(R.color.button_color_disable));
			
			nameView.setText(user.getName());
			final String mobile = user.getMobile();
			// The phone icon and dial action appear only with a non-empty mobile number; otherwise
			// both are removed, so an earlier user's handler does not carry over.
			if (mobile != null && !mobile.equals("")) {
				nameView.setCompoundDrawables(null, null, getBoundedDrawable(R.drawable.phone_32), null);
				
				nameView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dial(mobile);
					}
				});
			} else {
				nameView.setCompoundDrawables(null, null, null, null);
				nameView.setOnClickListener(null);
			}
			
			TextView blockView = (TextView)findViewById(R.id.user_block);
			blockView.setText(user.getGradeName());
			TextView aboardStatusView = (TextView)findViewById(R.id.text_aboard_status);
			switch (user.getAboardStatus()) {
			case BusRoutes.ABOARD_STATUS_GET_UP:
				aboardStatusView.setCompoundDrawables(null, null,getBoundedDrawable(R.drawable.aboard_up_32), null);
				break;
			case BusRoutes.ABOARD_STATUS_GET_DOWN:
				aboardStatusView.setCompoundDrawables(null, null,getBoundedDrawable(R.drawable.aboard_down_32), null);
				break;
			case BusRoutes.ABOARD_STATUS_UP_DOWN:
				aboardStatusView.setCompoundDrawables(null, null,getBoundedDrawable(R.drawable.aboard_up_down_32), null);
				break;
			default:
				break;
			}
			
			String image = user.getShowImage();
			if(image != null && !image.equals("")){
				imageManager.loadBitmap(imageView, image);
			}
			
			initRelations(user);
		}
	}
	
	/**
	 * Manual photos are offered only without an automatic camera and only when a record exists to
	 * attach the photo to.
	 */
	private void showCameraButton(final User user, final CardRecord record) {
		if (record != null) {
			if (cameraHandle == null) {
				cameraButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showCamera(user, record);
					}
				});
				cameraButton.setEnabled(true);
				cameraButton.setTextColor(getResources().getColor(R.color.button_color_enable));
			}
		}
	}
	
	private void dial(String mobile) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == REQUEST_CAMERA) {
			cameraResult(resultCode, data);
		}
	}
	
	/**
	 * CameraActivity returns the saved file name plus the record index, user and card, which
	 * updates the stored record and uploads the file.
	 */
	private void cameraResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String fileName = bundle.getString("fileName");
            int userId = bundle.getInt("userId");
            int cardNo = bundle.getInt("cardNo");
            int lastIdx = bundle.getInt("lastIdx");
            Date pictureTime = (Date)bundle.getSerializable("pictureTime");
            
            recordDao.updateRecordImage(lastIdx, fileName);
            app.syncUploadFile(userId, cardNo, lastIdx, pictureTime, fileName);
		}
	}
	
	private void showOptions(View parent) {
		Intent intent = new Intent();
		intent.setClass(this, PreferenceActivity.class);
		startActivity(intent);
	}
	
	private void showCamera(User user, CardRecord record) {
		Intent intent = new Intent();
		intent.setClass(this, CameraActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("userId", user.getId());
		if (record != null) {
			bundle.putInt("cardNo", record.getCardNo());
			bundle.putInt("lastIdx", record.getIdx());
			
		} else {
			bundle.putInt("lastIdx", 0);
			bundle.putInt("cardNo", 0);
		}
		intent.putExtras(bundle);
		
		startActivityForResult(intent, REQUEST_CAMERA);
	}
	
	/**
	 * Splits the user's relations into pages of three per table. Example: five relations give a
	 * full page for items 0 to 2, and a page holding items 3 and 4 that is added after the loop.
	 */
	private void initRelations(User user) {
		int relationColumn = 3;
		
		List<UserRelation> relations = user.getRelations();
		if (relations != null) {
			// The pager and page list are cleared before rebuilding, and notifyDataSetChanged
			// relies on getItemPosition returning POSITION_NONE to drop the old pages.
			viewPager.removeAllViews();
			mImageViews.clear();

			int relationCount = relations.size();

			relationCountText.setText(String.valueOf(relationCount));

			View relationView;
			View tableView = null;

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			for (int i = 0; i < relationCount; i++) {
				UserRelation relation = relations.get(i);

				relationView = createRelationView(user, relation);

				int position = i % relationColumn;
				if (position == 0) {
					tableView = inflater.inflate(R.layout.relation_table, null);
					TableRow row = (TableRow) tableView.findViewById(R.id.relation_0);
					row.addView(relationView);
				} else if (position == relationColumn - 1) {
					TableRow row = (TableRow) tableView.findViewById(R.id.relation_0);
					if (position / relationColumn == 1) {
						row = (TableRow) tableView.findViewById(R.id.relation_1);
						row.setVisibility(View.VISIBLE);
					}
					row.addView(relationView);

					mImageViews.add(tableView);
					tableView = null;
				} else {
					TableRow row = (TableRow) tableView.findViewById(R.id.relation_0);
					if (position / relationColumn == 1) {
						row = (TableRow) tableView.findViewById(R.id.relation_1);
						row.setVisibility(View.VISIBLE);
					}
					row.addView(relationView);
				}
			}
			if (tableView != null) {
				mImageViews.add(tableView);
			}

			viewPager.getAdapter().notifyDataSetChanged();

			relationLayout.setVisibility(View.VISIBLE);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Tags read by the built-in NFC reader arrive as new intents; the receiver extracts the id
		// bytes and RecordUtils turns them into the card number used everywhere else.
		if (nfcReceiver != null && nfcReceiver instanceof BaseNFCReceiver) {
			byte[] id = ((BaseNFCReceiver)nfcReceiver).getId(intent);
			if (id != null) {
				int cardNo = RecordUtils.convertCardNo(id);
				try {
					checking(cardNo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Picks a greeting from four daily bands: before 08:30, before 12:00, before 17:30, and from
	 * 17:30 on. Example: "09:15:00" returns index 1.
	 */
	private String getHelloMsg(String timeStr, String[] helloStr) {
		if (timeStr.compareTo("08:30:00") < 0) {
			return helloStr[0];
		} else if (timeStr.compareTo("08:30:00") >= 0 && timeStr.compareTo("12:00:00") < 0) {
			return helloStr[1];
		} else if (timeStr.compareTo("12:00:00") >= 0 && timeStr.compareTo("17:30:00") < 0) {
			return helloStr[2];
		} else if (timeStr.compareTo("17:30:00") >= 0) {
			return helloStr[3];
		}
		return "";
	}
	
	/**
	 * True when the name holds only ASCII letters, hyphens and spaces; such names get the English
	 * greeting placed before the name.
	 */
	private boolean isEnglish(String str) {
		return str.matches("^[a-zA-Z\\- ]*$");
	}
	
	private long lastSpeakTime = 0;
	/**
	 * Minimum gap of 4000 ms between full greetings; a tap inside the gap speaks only the name.
	 */
	private static final int SPEAK_TIME_PERIOD = 4*1000;
	
	private void speakMsg(User user) {
		Date currentTime = new Date();
		
		BusRoute curRoute = busRoutes.getCurRoute();
		long currentSpeakTime = currentTime.getTime();
		String currentTimeStr = timeFormat.format(currentTime);
		
		String name;
		boolean isEnglish;
		String msg = "";
		boolean isError = false;
		
		// Error cases are tested in order (unknown card, disabled user, disabled card, not on this
		// route when open check is off); each is spoken and also shown as a toast.
		if (user == null) {
			msg = "此卡尚未登记";
			isError = true;
		} else if (user.getStatus() < 0) {
			msg = "用户已停用";
			isError = true;
		} else if (user.getCardStatus() <= 0) {
			msg = "此卡已停用";
			isError = true;
		} else if (!props.isAllowCheck() && !curRoute.isInSite(user.getId())) {
			msg = "用户不是本线路学生";
			isError = true;
		} else if (currentSpeakTime - lastSpeakTime < SPEAK_TIME_PERIOD) { // 4秒不重复说话
			msg = user.getSpeakName();
		} else {
			name = user.getSpeakName();
			isEnglish = isEnglish(name);
			
			if (isEnglish) {
				msg = getHelloMsg(currentTimeStr, HELLO_MSG_EN) + "," + name;
			} else {
				String titleMsg = name;
				
				String domainType = props.getDomainType();
				// The title suffix depends on the domain type: student or teacher in a school
				// domain, and a separate student word for the nursery type.
				if (domainType.startsWith("school.")) {
					if (user.isStudent()) {
						if (domainType.equals("school.nurserySchool")) {
							titleMsg += "小朋友";
						} else {
							titleMsg += "同学";
						}
					} else {
						titleMsg += "老师";
					}
				}
				
				int aboardStatus = busRoutes.getAboardStatus();
				
				if (aboardStatus == BusRoutes.ABOARD_STATUS_GET_UP) {
					msg = titleMsg + getHelloMsg(currentTimeStr, HELLO_MSG_CH);
				} else if (aboardStatus == BusRoutes.ABOARD_STATUS_GET_DOWN) {
					msg = titleMsg + "再见";
				}
			}
		}
		
		// lastSpeakTime advances only when something is spoken, so the gap is measured from the
		// last actual speech.
		if (msg != null && !msg.equals("")) {
			lastSpeakTime = currentSpeakTime;
			
			speechHandle.speak(msg);
			
			if (isError) {
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * Handles one card tap, only while the route is running and for positive card numbers. Valid
	 * route users are recorded, or a confirmation is asked first when alighting at a site they are
	 * not assigned to. Everyone else only hears a message and sees their details.
	 */
	private void checking(int cardNo) throws Exception {
		boolean running = busRoutes.isRunning();
		int direction = busRoutes.getDirection();
		int aboardStatus = busRoutes.getAboardStatus();
		final BusSite curSite = busRoutes.getCurSite();
		final BusRoute curRoute = busRoutes.getCurRoute();
		
		if (running && cardNo > 0) {
			final User user = recordDao.getUserByCardNo(cardNo, direction);
			
			if (user != null && user.getStatus() >= 0
					&& user.getCardStatus() > 0) { //有卡用户
				if (props.isAllowCheck() || curRoute.isInSite(user.getId())) { // 开放所有用户上车，或者用户是本条线路的学生
					// The extra check applies only with down-site checking on, on the down
					// direction, while alighting, at a known site that does not list this user.
					if (props.isDownSiteCheck() && direction == DIRECTION_DOWN &&
							aboardStatus == BusRoutes.ABOARD_STATUS_GET_DOWN &&
							curSite != null && !curSite.isInSite(user.getId())) { // 下学校时，不是本站学生，进行提示是否要下车
						showConfirmDown(user, cardNo);
						
					} else {
						double baiduX = 0;
						double baiduY = 0;
						if (lastPoint != null) {
							baiduX = lastPoint.longitude;
							baiduY = lastPoint.latitude;
						}
						// Order matters: the record must exist before takePicture, which attaches
						// the photo file to that record's index.
						final CardRecord record = sendCardRecord(user, cardNo, baiduX, baiduY);
						speakMsg(user);
						takePicture(record);
						showUserItem(user);
						showCameraButton(user,record);
					}
				} else {
					speakMsg(user);
					showUserItem(user);
				}
			} else { //无卡用户,显示提示
					speakMsg(user);
					showUserItem(user);
			} 

		}
	}
	
	/**
	 * Takes an automatic photo when a camera handle exists. The saved file name is written to the
	 * record and uploaded; a null file name shows a toast with the record index instead.
	 */
	private void takePicture(final CardRecord record) {
		if (cameraHandle != null) {
			try {
				cameraHandle.takePicture(new CameraHandle.PreviewCallback() {
					@Override
					public void onPreview(Bitmap bitmap, Date pictureTime) {
						String imageFileName = cameraHandle.savePicture();
						onPreview(imageFileName,pictureTime);
					}
					@Override
					public void onPreview(String imageFileName, Date pictureTime) {
						if (imageFileName == null) { //文件保存失败
							Toast.makeText(MainActivity.this, "文件保存失败 " + record.getIdx(),
									Toast.LENGTH_LONG).show();
					
						} else {
							recordDao.updateRecordImage(record.getIdx(), imageFileName);
							app.syncUploadFile(record.getUserId(), record.getCardNo(), record.getIdx(), pictureTime,
									imageFileName);
							
						}
					}
				},true);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Cancel and "do not alight" both just show the user; only the confirm button stores and sends
	 * a record, without taking an automatic photo.
	 */
	private void showConfirmDown(final User user, final int cardNo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.aboard_down_32);
		builder.setTitle(user.getName() + "计划不在本站下车");
		builder.setMessage("确认要下车吗？");
		builder.setPositiveButton("确定下车", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				double baiduX = 0;
				double baiduY = 0;
				if (lastPoint != null) {
					baiduX = lastPoint.longitude;
					baiduY = lastPoint.latitude;
				}
				final CardRecord record = sendCardRecord(user, cardNo, baiduX, baiduY);
				speakMsg(user);
				showUserItem(user);
				showCameraButton(user, record);
			}
		});
		builder.setNegativeButton("不下车", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showUserItem(user);
			}
		});
		Dialog noticeDialog = builder.create();
        noticeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				showUserItem(user);
			}
		});
        noticeDialog.show();
	}
	
	/**
	 * Most recent card record, read by BodyTempListener to attach a temperature to the user who
	 * tapped last.
	 */
	private CardRecord lastRecord;
	
	/**
	 * Stores a card record with the current boarding state, bus, direction and site (0 when none).
	 * It updates the user's boarding status, sends the record and returns it for photo linking.
	 */
	private CardRecord sendCardRecord(final User user, int cardNo, double baiduX, double baiduY) {
		Date currentTime = new Date();
		
		int aboardStatus = busRoutes.getAboardStatus();
		int busId = busRoutes.getBusId();
		int direction = busRoutes.getDirection();
		BusSite curSite = busRoutes.getCurSite();
		BusRoute curRoute = busRoutes.getCurRoute();
		
		// Stays 0 when the boarding status is neither boarding nor alighting.
		int recordType = 0;
		if (aboardStatus == BusRoutes.ABOARD_STATUS_GET_UP) {
			recordType = CardRecord.RECORD_TYPE_UP;
		} else if (aboardStatus == BusRoutes.ABOARD_STATUS_GET_DOWN) {
			recordType = CardRecord.RECORD_TYPE_DOWN;
		}
		
		int siteId = 0;
		if (curSite != null) {
			siteId = curSite.getId();
		}
		
		int flag = 0;
		
		// user is not assigned to the current route
		if (!curRoute.isInSite(user.getId())) {
			flag |= 1;
		}
		
		CardRecord record = recordDao.addRecord(cardNo, currentTime, user.getId(), recordType
			, direction,aboardStatus, baiduX, baiduY, busId, siteId, flag);
		
		// Set before sending so that a thermometer reading right after the tap can find this
		// record.
		lastRecord = record;

		user.addAboardStatus(aboardStatus);
		
		app.sendRecord(record);
		
		return record;
	}
	
	/**
	 * Releases each device handle that was created; fields left null because the route never ran
	 * are skipped.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (cameraHandle != null) {
			cameraHandle.release();
		}
		
		if (gpsHandle != null) {
			gpsHandle.release();
		}
		
		if (speechHandle != null) {
			speechHandle.release();
		}
		
		if (bluetoothHandle != null) {
			bluetoothHandle.release();
		}
		
		if (nfcReceiver != null) {
			nfcReceiver.disconnect();
		}
		
		if (blueNFCReceiver != null) {
			blueNFCReceiver.disconnect();
		}
		
		System.exit(0);
	}
	
	/**
	 * Receives thermometer events, speaks connection changes only on transitions and posts UI
	 * updates through the handler.
	 */
	private class BodyTempListener implements BluetoothHandle.BluetoothListener {
		
		private boolean connected = false;
		
		@Override
		public void onConnect() {
			onConnect(true);
		}

		@Override
		public void onDisconnect() {
			onConnect(false);
		}
		
		private void onConnect(boolean connected) {
			if (!this.connected && connected) {
				speechHandle.speak("体温计已连接");
			} else if (this.connected && !connected) {
				speechHandle.speak("体温计已断开");
			}
			this.connected = connected;
			
			Message msg = new Message();
			msg.what = MSG_BLUETOOTH_CONNECTED;
			Bundle data = new Bundle();
			data.putBoolean("connected", connected);
			msg.setData(data);
			
			handler.sendMessage(msg);
		}

		@Override
		public void onBattery(int power) {
			speechHandle.speak("体温计电量百分之" + power);
		}
		
		@Override
		public void onDataReceived(float bodyTemp) {
			Message msg = new Message();
			msg.what = MSG_BODY_TEMP;
			Bundle data = new Bundle();
			
			// A positive reading within BODY_TEMP_PERIOD of the last tap is stored as a
			// temperature record for that tap's user. Otherwise it is only spoken, with no name; a
			// reading of zero or less posts a message with no text.
			if (bodyTemp > 0) {
				long currentTime = System.currentTimeMillis();
				User user = null;
				if (lastRecord != null) {
					if (lastRecord.getCardNo() > 0) {
						if (currentTime - lastRecord.getCheckTime().getTime() <= BODY_TEMP_PERIOD) {
							int cardNo = lastRecord.getCardNo();
							Date checkTime = lastRecord.getCheckTime();
							int userId = lastRecord.getUserId();
							
							user = recordDao.getUserById(userId);
							
							CardRecord record = recordDao.addRecord(cardNo, checkTime, userId, bodyTemp);
							app.sendRecord(record);
						}
					}
				}
				speakBodyTemp(user, bodyTemp);
				data.putString("dataStr", String.valueOf(bodyTemp));
			}
			msg.setData(data);
			
			handler.sendMessage(msg);
		}
		
	}
	
	/**
	 * Serves relation pages from mImageViews; the position is taken modulo the page count, and an
	 * empty list yields no page.
	 */
	public class MyAdapter extends PagerAdapter {

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getCount() {
			return mImageViews != null ? mImageViews.size() : 0;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
		}

		@Override
		public Object instantiateItem(View container, int position) {
			View view = null;
			int count = mImageViews.size();
			if (count == 0) {
				return null;
			} else {
				int index = position % count;
				view = mImageViews.get(index);
				try {
					((ViewPager) container).addView(view, 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return view;
		}

		/**
		 * 始终返回 POSITION_NONE，notifyDataSetChanged 时重建所有页面
		 */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}

	}
	
	/**
	 * Builds one relation tile with photo and display name; a non-empty mobile number adds the
	 * phone icon and a dial action.
	 */
	private View createRelationView(final User user,final UserRelation relation){
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View relationView = inflater.inflate(R.layout.relation_item, null);
		
		ImageView imageView = (ImageView)relationView.findViewById(R.id.imageview_relation);
		
		String image = relation.getShowImage();
		
		if(image != null && !image.equals("")){
			imageManager.loadBitmap(imageView, image);
		}
		
		TextView relationTitleText = (TextView)relationView.findViewById(R.id.relation_title);
		relationTitleText.setText(relation.getShowName());
		
		final String mobile = relation.getMobile();
		if (mobile != null && !mobile.equals("")) {
			relationTitleText.setCompoundDrawables(null, null, getBoundedDrawable(R.drawable.phone_32), null);
			relationTitleText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dial(mobile);
				}
			});
		}
		return relationView;
	}
	
	@SuppressLint("NewApi")
	@Override
    protected void onResume()
    {
		Log.i(TAG, "onResume");
        super.onResume();
        // instanceof is also false for null, so this is skipped until initNFCReceiver has run;
        // onPause makes the matching call.
        if (nfcReceiver instanceof BaseNFCReceiver) {
            ((BaseNFCReceiver) nfcReceiver).onResume(this);
        }
    }
	
	@SuppressLint("NewApi")
	@Override
    protected void onPause()
    {
		Log.i(TAG, "onPause");
        if (nfcReceiver instanceof BaseNFCReceiver) {
            ((BaseNFCReceiver) nfcReceiver).onPause(this);
        }
        super.onPause();
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Only the first back-key event opens the exit dialog and is consumed; repeated events and
		// other keys go to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			showExitDialog();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	protected void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("确定要退出吗?");
		builder.setTitle("退出提示");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				MainActivity.this.finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Created in a field initializer during activity construction, so it runs messages on the main
	 * thread, where the view updates below are allowed.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			switch (msg.what) {
			case MSG_CARD_CHECKING:
				try {
					int cardNo = data.getInt("cardNo");
					
					checking(cardNo);
					
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				break;
			case MSG_ABOARD_STATUS_CHANGED:
				int aboardStatus = data.getInt("aboardStatus");
				
				if (aboardStatus == BusRoutes.ABOARD_STATUS_GET_UP) {
					headerAboardStatusText.setCompoundDrawables(getBoundedDrawable(R.drawable.aboard_up_32), null, null, null);
					headerAboardStatusText.setText(R.string.aboard_status_up);
				} else if (aboardStatus == BusRoutes.ABOARD_STATUS_GET_DOWN) {
					headerAboardStatusText.setCompoundDrawables(getBoundedDrawable(R.drawable.aboard_down_32), null, null, null);
					headerAboardStatusText.setText(R.string.aboard_status_down);
				}
				break;
			case MSG_BLUETOOTH_CONNECTED:
				boolean connected = data.getBoolean("connected");
				
				if (connected) {
					bodyTempText.setTextColor(getResources().getColor(R.color.button_color_enable));
					bodyTempText.setText("已连接");
				} else {
					bodyTempText.setTextColor(getResources().getColor(R.color.button_color_disable));
					bodyTempText.setText("未连接");
				}
				break;
			case MSG_BODY_TEMP:
				String bodyTemp = data.getString("dataStr");
				
				bodyTempText.setText(bodyTemp);
				break;
			case MSG_NFC_RECEIVER_CONNECTED:
				// Reuses the connected variable declared in the Bluetooth case, since switch cases
				// share one scope.
				connected = data.getBoolean("connected");
				
				if (connected) {
					nfcReceiverText.setTextColor(getResources().getColor(R.color.button_color_enable));
					nfcReceiverText.setText("已连接");
				} else {
					nfcReceiverText.setTextColor(getResources().getColor(R.color.button_color_disable));
					nfcReceiverText.setText("未连接");
				}
				break;
			}
		};

	};
	
	/**
	 * Passing a null receiver returns the current sticky battery intent without registering
	 * anything; the charging state and plug type are only logged.
	 */
	private void getPowerStatus(){
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED); 
		Intent batteryStatus = registerReceiver(null, ifilter);
		
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1); 
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL; 
		
		int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1); 
		boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB; 
		boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
		
		Log.i(TAG,"isCharging = " +isCharging);
		Log.i(TAG,"usbCharge = " +usbCharge);
		Log.i(TAG,"acCharge = " +acCharge);
		
		
	}
}
