/*
 * Sets up NFC foreground dispatch so that tags with IsoDep, NfcV or NfcF tech are delivered back
 * to the given activity, and reads the tag id from such intents. init must run before onResume and
 * onPause, because both use the adapter and pending intent that init stores. On a device with no
 * NFC adapter, both calls do nothing.
 */
package com.velderex.cloud.gps.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.provider.Settings;
import android.util.Log;

public class BaseNFCReceiver extends NFCReceiver {
	private static final String TAG = "BaseNFCReceiver";
	public static String[][] TECHLISTS;
	@SuppressLint("NewApi")
	public static IntentFilter[] FILTERS;
	static {
		try {
			// Each inner array is a separate tech list, so a tag that has any one of the three
			// techs matches.
			TECHLISTS = new String[][] { new String[] { IsoDep.class.getName() },
					new String[] { NfcV.class.getName() }, new String[] { NfcF.class.getName() } };
			FILTERS = new IntentFilter[] { new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED, "*/*") };
		} catch (Exception e) {

		}
	}

	protected NfcAdapter nfcAdapter;

	protected PendingIntent pendingIntent;

	private Activity act;

	public BaseNFCReceiver(Activity act) {
		this.act = act;
	}

	@Override
	public void init() {
	    nfcAdapter = NfcAdapter.getDefaultAdapter(act);
	    // FLAG_ACTIVITY_SINGLE_TOP makes a dispatched tag reach the activity already on top,
	    // through onNewIntent, instead of starting a new instance.
	    pendingIntent = PendingIntent.getActivity(act,
						0, new Intent(act, act.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
						0);
	    // 设备支持 NFC 但未开启时，打开 NFC 设置页
	    if (nfcAdapter != null) {
	        // This only opens the settings screen; init returns at once and does not wait for NFC
	        // to be turned on.
	        if (nfcAdapter.isEnabled() == false) {
	        	act.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
	        }
	    }
	}

	@Override
	public void disconnect() {
	}
	
	public void onResume(Activity act) {
		Log.i(TAG, "onResume");
		if (nfcAdapter != null) {
			// Android allows this only while the activity is resumed, so it must be paired with
			// onPause.
			nfcAdapter.enableForegroundDispatch(act, pendingIntent,
					FILTERS, TECHLISTS);
		}
	}

	public void onPause(Activity act) {
		Log.i(TAG, "onPause");
		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(act);
		}
	}

	public byte[] getId(Intent intent){
		byte[] id = null;
		String action = intent.getAction();
		// NDEF-discovered intents are skipped, so getId returns null for them as well as for
		// intents with no tag.
		if(!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)){
			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			if(tag != null){
				id = tag.getId();
			}
		}
		return id;
	}
	
}
