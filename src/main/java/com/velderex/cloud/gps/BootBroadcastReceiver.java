/*
 * Listens for system broadcasts and, once boot has completed on a device whose model string is
 * exactly "HR707", launches SplashActivity; package-replaced and connectivity-change broadcasts
 * are matched but take no action.
 */
package com.velderex.cloud.gps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velderex.cloud.gps.utils.Constants;

public class BootBroadcastReceiver extends BroadcastReceiver implements Constants{
	private static final String TAG = "BootBroadcastReceiver";
    private static final String ACTION_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            String model = getModel();
            // Comparing the literal against the model keeps a null Build.MODEL from throwing.
            if("HR707".equals(model)) {
                Intent gpsIntent = new Intent(context, SplashActivity.class);
                // A receiver has no activity task of its own, so starting an activity from it
                // needs FLAG_ACTIVITY_NEW_TASK.
                gpsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(gpsIntent);
            }
        
        }else if(action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
        }else if (action.equals(ACTION_CONNECTIVITY_CHANGE)) {
        }
    }
    
    public String getModel() {
        return Build.MODEL;
    }

}
