/*
 * Shows a settings screen whose controls are loaded from the shared BusProperties object, plus one
 * flag kept on the application, and write each change straight back. Most controls are set from
 * the stored value first and only then given a listener. Picking a Bluetooth thermometer or NFC
 * reader goes through several steps. A dialog method shows a waiting dialog and starts a search on
 * a BluetoothHandle. The discovery callback packs the devices into a Message for mHandler.
 * searchResult turns them into a pick list, and the select methods check the choice and store it.
 * The last search handle is kept so onDestroy can release it.
 */
package com.velderex.cloud.gps;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.velderex.cloud.gps.utils.BluetoothHandle;
import com.velderex.cloud.gps.utils.BusProperties;
import com.velderex.cloud.gps.utils.Constants;
import com.velderex.cloud.gps.utils.LEBluetoothHandle;
import com.velderex.cloud.gps.utils.NEBluetoothHandle;

import java.io.Serializable;
import java.util.List;

/**
 * NewApi lint warnings are suppressed for the whole class.
 */
@SuppressLint("NewApi")
public class PreferenceActivity extends Activity implements Constants {

	private static final String TAG = "PreferenceActivity";

	/**
	 * TYPE_BODY_TEMP and TYPE_NFC_RECEIVER travel in the search result Bundle under "type" and
	 * tell searchResult which select method handles the pick.
	 */
	private static final int TYPE_BODY_TEMP = 0;
	private static final int TYPE_NFC_RECEIVER = 1;

	/**
	 * Only message code mHandler acts on; other codes are ignored.
	 */
	private static final int MSG_BLUETOOTH_SEARCH = 1;

	private MyApplication app;
	private BusProperties props;

	/**
	 * The "searching" dialog opened by the show dialog methods; searchResult dismisses it when
	 * results arrive.
	 */
	private AlertDialog bluetoothDialog;
	/** The search last started, ended when the screen is destroyed. */
	private BluetoothHandle bluetoothSearch;

	private TextView bodyTempOptionText;
	private TextView nfcReceiverOptionText;
	/**
	 * Shared with initNFCReceiverType's listener, which shows or hides these two sections as the
	 * receiver type changes.
	 */
	private LinearLayout selectNFCLayout;
	private LinearLayout checkCameraLayout;

	private CheckBox allowCheck;
	
	private CheckBox downSiteCheck;
	
	private CheckBox speakNumberCheck;

	private Switch adjustSiteSwitch;

	@SuppressLint("NewApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (MyApplication) getApplication();
		props = app.getProps();

		setContentView(R.layout.preference);

		LinearLayout globalSetting = (LinearLayout) findViewById(R.id.layout_global_settion);
		
		globalSetting.setVisibility(View.VISIBLE);
		
		selectNFCLayout = (LinearLayout) findViewById(R.id.card_address_layout);
		checkCameraLayout = (LinearLayout) findViewById(R.id.camera_enable_layout);

		allowCheck = (CheckBox) findViewById(R.id.allow_check);
		// The stored value is set before the listener is attached, so loading the screen writes
		// nothing back; the two checkboxes below follow the same order.
		allowCheck.setChecked(props.isAllowCheck());
		allowCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				props.setAllowCheck(isChecked);
			}
		});
		
		downSiteCheck = (CheckBox) findViewById(R.id.check_down_site);
		downSiteCheck.setChecked(props.isDownSiteCheck());
		downSiteCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				props.setDownSiteCheck(isChecked);
			}
		});
		
		speakNumberCheck = (CheckBox) findViewById(R.id.check_speak_number);
		speakNumberCheck.setChecked(props.isSpeakNumber());
		speakNumberCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				props.setSpeakNumber(isChecked);
			}
		});
		

		adjustSiteSwitch = (Switch) findViewById(R.id.switch_adjust_site);
		// The switch is loaded here, but its listener is only attached later in initListener, so
		// this initial setChecked does not write the flag back.
		adjustSiteSwitch.setChecked(app.isAdjustSiteFlag());

		// The thermometer, Bluetooth mode and reader address sections are only set up when the
		// device has a Bluetooth adapter. Otherwise bodyTempOptionText and nfcReceiverOptionText
		// stay null and those layouts keep their layout-file visibility.
		if (BluetoothAdapter.getDefaultAdapter() != null) {
			initNFCReceiverSelect();
			initBluetoothMode();
			initBodyTempSelect();
		}

		// These run whether or not Bluetooth exists; initNFCReceiverType still toggles
		// selectNFCLayout and checkCameraLayout.
		initAboardStatusSwitch();
		initCameraEnable();
		initNFCReceiverType();
		initCameraRotate();
		initCameraSize();

		initListener();
	}

	/**
	 * The receiver type is stored only through bluetoothButton: checked stores bluetooth,
	 * unchecked stores base and also turns the camera setting off. baseButton is only set from the
	 * stored type and has no listener of its own.
	 */
	private void initNFCReceiverType() {

		LinearLayout layout = (LinearLayout) findViewById(R.id.nfc_receiver_layout);

		CheckBox baseButton = (CheckBox) findViewById(R.id.nfc_receiver_base);
		CheckBox bluetoothButton = (CheckBox) findViewById(R.id.nfc_receiver_bluetooth);
		// The listener is attached before the initial setChecked below. For type 1 it therefore
		// runs once on load, writes 1 back and shows both layouts; the isPad check then decides
		// the camera layout. Unchecking also forces the camera off.
		bluetoothButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					props.setNFCReceiverType(NFC_RECEIVER_BASE);
					props.setCameraEnable(false);
					selectNFCLayout.setVisibility(View.GONE);
					checkCameraLayout.setVisibility(View.GONE);
				} else {
					props.setNFCReceiverType(NFC_RECEIVER_BLUETOOTH);
					selectNFCLayout.setVisibility(View.VISIBLE);
					checkCameraLayout.setVisibility(View.VISIBLE);
				}
				
			}
		});

		int type = props.getNFCReceiverType();
		if (type == NFC_RECEIVER_BASE) {
			baseButton.setChecked(true);
			selectNFCLayout.setVisibility(View.GONE);
			checkCameraLayout.setVisibility(View.GONE);
		} else if (type == NFC_RECEIVER_BLUETOOTH) {
			bluetoothButton.setChecked(true);
			selectNFCLayout.setVisibility(View.VISIBLE);
			// For a bluetooth receiver this runs after the listener has already made the camera
			// layout visible, so on a non-pad device it is hidden again here.
			checkCameraLayout.setVisibility(app.isPad() ? View.VISIBLE : View.GONE);
		}

		// Stays visible even if the stored type is neither value, in which case neither box is
		// checked.
		layout.setVisibility(View.VISIBLE);
	}

	private void initBluetoothMode() {

		LinearLayout layout = (LinearLayout) findViewById(R.id.bluetooth_mode_layout);

		RadioGroup group = (RadioGroup) findViewById(R.id.bluetooth_mode_group);
		RadioButton neButton = (RadioButton) findViewById(R.id.bluetooth_ne);
		RadioButton leButton = (RadioButton) findViewById(R.id.bluetooth_le);

		// A stored mode that is neither NE nor LE leaves both buttons unchecked, and nothing is
		// saved until the user picks one.
		int bluetoothMode = props.getBluetoothMode();
		if (bluetoothMode == BLUETOOTH_MODE_NE) {
			neButton.setChecked(true);
		} else if (bluetoothMode == BLUETOOTH_MODE_LE) {
			leButton.setChecked(true);
		}

		// Attached after the initial check, so loading does not write the mode back; the same
		// order holds in the camera and status groups below.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Reads the group's current checked id rather than checkedId; both name the same
				// button here.
				int radioButtonId = group.getCheckedRadioButtonId();
				if (radioButtonId == R.id.bluetooth_ne) {
					props.setBluetoothMode(BLUETOOTH_MODE_NE);
				} else if (radioButtonId == R.id.bluetooth_le) {
					props.setBluetoothMode(BLUETOOTH_MODE_LE);
				}
			}
		});
		
		layout.setVisibility(View.VISIBLE);
	}

	private void initCameraEnable() {

		// This is the same view as checkCameraLayout, so the visibility set below can overwrite
		// what initNFCReceiverType set earlier. onCreate calls this first, so initNFCReceiverType
		// has the final say.
		LinearLayout layout = (LinearLayout) findViewById(R.id.camera_enable_layout);

		RadioGroup group = (RadioGroup) findViewById(R.id.camera_enable_group);
		RadioButton trueButton = (RadioButton) findViewById(R.id.camera_enable_true);
		RadioButton falseButton = (RadioButton) findViewById(R.id.camera_enable_false);

		boolean cameraEnable = props.isCameraEnable();
		if (cameraEnable) {
			trueButton.setChecked(true);
		} else {
			falseButton.setChecked(true);
		}

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				int radioButtonId = group.getCheckedRadioButtonId();
				if (radioButtonId == R.id.camera_enable_true) {
					props.setCameraEnable(true);
				} else if (radioButtonId == R.id.camera_enable_false) {
					props.setCameraEnable(false);
				}
			}
		});

		layout.setVisibility(View.VISIBLE);
	}

	private void initAboardStatusSwitch() {

		LinearLayout layout = (LinearLayout) findViewById(R.id.aboard_status_switch_layout);

		RadioGroup group = (RadioGroup) findViewById(R.id.aboard_status_switch_group);
		RadioButton trueButton = (RadioButton) findViewById(R.id.aboard_status_switch_true);
		RadioButton falseButton = (RadioButton) findViewById(R.id.aboard_status_switch_false);

		boolean aboardStatusSwitch = props.isAboardStatusSwitch();
		if (aboardStatusSwitch) {
			trueButton.setChecked(true);
		} else {
			falseButton.setChecked(true);
		}

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				int radioButtonId = group.getCheckedRadioButtonId();
				if (radioButtonId == R.id.aboard_status_switch_true) {
					props.setAboardStatusSwitch(true);
				} else if (radioButtonId == R.id.aboard_status_switch_false) {
					props.setAboardStatusSwitch(false);
				}
			}
		});

		layout.setVisibility(View.VISIBLE);
	}

	private void initCameraRotate() {

		LinearLayout layout = (LinearLayout) findViewById(R.id.camera_rotate_layout);

		RadioGroup group = (RadioGroup) findViewById(R.id.camera_rotate_group);
		RadioButton noneButton = (RadioButton) findViewById(R.id.camera_rotate_none);
		RadioButton leftButton = (RadioButton) findViewById(R.id.camera_rotate_left);
		RadioButton rightButton = (RadioButton) findViewById(R.id.camera_rotate_right);

		// Stored codes map to buttons as 0 for none, 3 for left and 1 for right; any other stored
		// value leaves no button checked.
		int cameraRotate = props.getCameraRotate();
		if (cameraRotate == 0) {
			noneButton.setChecked(true);
		} else if (cameraRotate == 3) {
			leftButton.setChecked(true);
		} else if (cameraRotate == 1) {
			rightButton.setChecked(true);
		}

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {

				// Writes the same codes back: left stores 3 and right stores 1, matching the load
				// mapping above.
				int radioButtonId = group.getCheckedRadioButtonId();
				if (radioButtonId == R.id.camera_rotate_none) {
					props.setCameraRotate(0);
				} else if (radioButtonId == R.id.camera_rotate_left) {
					props.setCameraRotate(3);
				} else if (radioButtonId == R.id.camera_rotate_right) {
					props.setCameraRotate(1);
				}
			}
		});

		layout.setVisibility(View.VISIBLE);

	}

	private void initCameraSize() {

		LinearLayout layout = (LinearLayout) findViewById(R.id.camera_size_layout);
		LinearLayout optionLayout = (LinearLayout) findViewById(R.id.camera_size_option);

		final TextView optionText = (TextView) findViewById(R.id.camera_size_option_value);

		final String[] items = getResources().getStringArray(R.array.camera_size_item);

		// The stored size is shown as a number as it is and is not checked against the resource
		// list.
		int cameraSize = props.getCameraSize();
		optionText.setText(String.valueOf(cameraSize));

		layout.setVisibility(View.VISIBLE);

		optionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCameraSizeDialog(optionText, items);
			}
		});

	}

	/**
	 * Each item is parsed with Integer.valueOf, so an entry in camera_size_item that is not a
	 * whole number would throw NumberFormatException. On success the size is saved, the label
	 * updated, and a toast tells the user to restart the app.
	 */
	private void showCameraSizeDialog(final TextView cameraSizeOptionText, final String[] items) {

		AlertDialog.Builder builder = new AlertDialog.Builder(PreferenceActivity.this).setTitle("请点击选择");
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String selected = items[which];
				props.setCameraSize(Integer.valueOf(selected));
				cameraSizeOptionText.setText(selected);

				Toast.makeText(PreferenceActivity.this, "考勤照片尺寸已选定，请退出应用后重新打开。", Toast.LENGTH_LONG).show();
			}
		});
		builder.show();
	}

	private void initBodyTempSelect() {

		LinearLayout layout = (LinearLayout) findViewById(R.id.body_temp_layout);
		LinearLayout optionLayout = (LinearLayout) findViewById(R.id.body_temp_option);

		bodyTempOptionText = (TextView) findViewById(R.id.body_temp_option_value);
		// The label shows the stored thermometer name, which is set by selectBodyTemp.
		bodyTempOptionText.setText(props.getBluetoothName());

		layout.setVisibility(View.VISIBLE);

		optionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showBodyTempDialog();
			}
		});
	}

	private void initNFCReceiverSelect() {

		LinearLayout layout = (LinearLayout) findViewById(R.id.card_address_layout);
		LinearLayout optionLayout = (LinearLayout) findViewById(R.id.card_address_option);

		nfcReceiverOptionText = (TextView) findViewById(R.id.card_address_option_value);
		nfcReceiverOptionText.setText(props.getNFCReceiverName());

		// The layout is only made visible here for a bluetooth receiver; its later visibility is
		// managed by initNFCReceiverType.
		if (props.getNFCReceiverType() == NFC_RECEIVER_BLUETOOTH) {
			layout.setVisibility(View.VISIBLE);
		}

		optionLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showNFCReceiverDialog();
			}
		});
	}

	/**
	 * Holds one pick-list entry. Index 0 with an empty address is the "not used" choice, and index
	 * n is device n-1 from the discovery list.
	 */
	private class BluetoothItem implements Serializable {

		private int index;
		private String name;
		private String address;

		public BluetoothItem(int index, String name, String address) {
			this.index = index;
			this.name = name;
			this.address = address;
		}
	}

	/**
	 * The waiting dialog is shown before the search starts, so it is open when results come back.
	 * The stored Bluetooth mode picks an LE or NE handle; any other mode closes the dialog, shows
	 * a toast and starts no search.
	 */
	private void showBodyTempDialog() {

		AlertDialog.Builder bluetoothBuilder = new AlertDialog.Builder(this).setTitle("正在搜索蓝牙设备，请稍候...");
		bluetoothDialog = bluetoothBuilder.show();

		BluetoothHandle bluetoothHandle;
		if (props.getBluetoothMode() == BLUETOOTH_MODE_LE) {
			bluetoothHandle = new LEBluetoothHandle(this);
		} else if (props.getBluetoothMode() == BLUETOOTH_MODE_NE) {
			bluetoothHandle = new NEBluetoothHandle(this);
		} else {
			bluetoothDialog.dismiss();
			Toast.makeText(this, "请先设置体温计蓝牙模式。", Toast.LENGTH_LONG).show();
			return;
		}

		// Overwrites any earlier handle, so onDestroy releases only the latest search.
		bluetoothSearch = bluetoothHandle;
		bluetoothHandle.discoverDevice(new BluetoothHandle.DiscoverListener() {

			@Override
			public void onDiscover(List<BluetoothDevice> devices) {

				// The first entry stands for "not used"
				BluetoothItem[] items = new BluetoothItem[devices.size() + 1];
				items[0] = new BluetoothItem(0, "不使用", "");
				for (int i = 0; i < devices.size(); i++) {
					BluetoothDevice device = devices.get(i);
					// Worked case: with two devices the array has length 3, and devices 0 and 1
					// become entries 1 and 2.
					int index = i + 1;
					String name = device.getName();
					String address = device.getAddress();
					// A device with no name is listed as "Unknow", so later name checks never see
					// null.
					name = (name == null) ? "Unknow" : name;
					items[index] = new BluetoothItem(index, name, address);
				}

				Message msg = new Message();
				msg.what = MSG_BLUETOOTH_SEARCH;
				Bundle data = new Bundle();
				data.putSerializable("devices", items);
				data.putInt("type", TYPE_BODY_TEMP);
				msg.setData(data);
				// Results go through mHandler so the pick dialog is built on the thread that
				// created the activity, whatever thread runs the discovery callback.
				mHandler.sendMessage(msg);
			}
		});
	}

	/**
	 * Unlike the thermometer search, this one always uses an LE handle, whatever Bluetooth mode is
	 * stored. The entries are built the same way but tagged TYPE_NFC_RECEIVER.
	 */
	private void showNFCReceiverDialog() {

		AlertDialog.Builder bluetoothBuilder = new AlertDialog.Builder(this).setTitle("正在搜索蓝牙设备，请稍候...");
		bluetoothDialog = bluetoothBuilder.show();

		BluetoothHandle bluetoothHandle = new LEBluetoothHandle(this);
		bluetoothSearch = bluetoothHandle;
		bluetoothHandle.discoverDevice(new BluetoothHandle.DiscoverListener() {

			@Override
			public void onDiscover(List<BluetoothDevice> devices) {

				// The first entry stands for "not used"
				BluetoothItem[] items = new BluetoothItem[devices.size() + 1];
				items[0] = new BluetoothItem(0, "不使用", "");
				for (int i = 0; i < devices.size(); i++) {
					BluetoothDevice device = devices.get(i);
					int index = i + 1;
					String name = device.getName();
					String address = device.getAddress();
					name = (name == null) ? "Unknow" : name;
					items[index] = new BluetoothItem(index, name, address);
				}

				Message msg = new Message();
				msg.what = MSG_BLUETOOTH_SEARCH;
				Bundle data = new Bundle();
				data.putSerializable("devices", items);
				data.putInt("type", TYPE_NFC_RECEIVER);
				msg.setData(data);
				mHandler.sendMessage(msg);
			}
		});
		
		
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the activity. That
	 * is where searchResult runs.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_BLUETOOTH_SEARCH:
				searchResult(msg);
				break;
			}
		};
	};

	private void searchResult(Message msg) {

		// The waiting dialog may already be gone, so it is only dismissed if it is still showing.
		if (bluetoothDialog != null && bluetoothDialog.isShowing()) {
			bluetoothDialog.dismiss();
		}
		Bundle data = msg.getData();
		final BluetoothItem[] items = (BluetoothItem[]) data.get("devices");
		final int type = data.getInt("type");

		final String[] itemNames = new String[items.length];

		for (int i = 0; i < items.length; i++) {
			String name = items[i].name;
			String address = items[i].address;
			String itemName = name;
			// Entries with an address are shown as name(address); the "not used" entry has an
			// empty address and shows its name alone.
			if (address != null && !address.isEmpty()) {
				itemName += "(" + items[i].address + ")";
			}
			itemNames[i] = itemName;
		}

		AlertDialog.Builder bluetoothBuilder = new AlertDialog.Builder(this).setTitle("请选择要使用的蓝牙设备");
		bluetoothBuilder.setItems(itemNames, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the index into itemNames, which lines up one to one with items.
				BluetoothItem item = items[which];
				if (type == TYPE_NFC_RECEIVER) {
					selectNFCReceiver(item);
				} else if (type == TYPE_BODY_TEMP) {
					selectBodyTemp(item);
				} else {
					Log.i(TAG, "not support");
				}
			}

		});
		bluetoothBuilder.show();
	}

	private void selectBodyTemp(BluetoothItem item) {

		// The "not used" entry is always accepted through its empty address. Any other device is
		// accepted only when its name matches one of a fixed set of model names, ignoring case.
		// Accepting it saves the name and address, updates the label and asks for a restart.
		if ("".equals(item.address) || "BF4030".equalsIgnoreCase(item.name)
				|| "bf4030-iphone".equalsIgnoreCase(item.name)
				|| "bf4030-android".equalsIgnoreCase(item.name)
				|| "FSRKB-EWQ01".equalsIgnoreCase(item.name)
				|| "YNF-BT".equalsIgnoreCase(item.name)) {
			props.setBluetoothName(item.name);
			props.setBluetoothAddress(item.address);
			bodyTempOptionText.setText(item.name);

			Toast.makeText(this, "体温计已设定，请退出应用后重新打开。", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "设置失败，目前系统只支持【BF4030】【FSRKB-EWQ01】【YNF-BT】型号的温枪，请重新设定。", Toast.LENGTH_LONG)
					.show();
		}
	}

	private void selectNFCReceiver(BluetoothItem item) {

		// Reader names are checked by case-sensitive prefix, not exact match. Choosing "not used"
		// stores an empty address together with that entry's name.
		if ("".equals(item.address) || item.name.startsWith("BLE_NFC") || item.name.startsWith("ACR1255U-J1")) {
			props.setNFCReceiverAddress(item.address);
			props.setNFCReceiverName(item.name);
			nfcReceiverOptionText.setText(item.name);

			Toast.makeText(this, "NFC读卡器已设定，请退出应用后重新打开。", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "目前系统只支持【BLE_NFC】【ACR1255U-J1】型号的NFC读卡器，请重新设定。", Toast.LENGTH_LONG).show();
		}
	}

	private Drawable getBoundedDrawable(int id) {

		// The bounds are set to the drawable's minimum size, because a Drawable draws into its
		// bounds and a fresh one has empty bounds.
		Drawable drawable = getResources().getDrawable(id);
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		return drawable;
	}

	private void initListener() {

		adjustSiteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Mirrors the switch state onto the application object, not onto props, so it is
				// not stored with the other settings.
				if (isChecked) {
					app.setAdjustSiteFlag(true);
				} else {
					app.setAdjustSiteFlag(false);
				}
			}
		});
	}

	private String[] getDeviceNames(List<BluetoothDevice> devices) {

		// Entries are taken from getName as they are, so a device without a name gives a null
		// entry here.
		String[] names = new String[devices.size()];
		int i = 0;
		for (BluetoothDevice device : devices) {
			names[i++] = device.getName();
		}

		return names;
	}

	@SuppressLint("NewApi") @Override
	protected void onResume() {

		super.onResume();
	}

	@SuppressLint("NewApi") @Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		// Only set once a search has started; if no dialog was ever opened there is nothing to
		// release.
		if (bluetoothSearch != null) {
			bluetoothSearch.release();
		}
	}
}
