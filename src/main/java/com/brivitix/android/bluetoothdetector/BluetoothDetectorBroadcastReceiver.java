package com.brivitix.android.bluetoothdetector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 *  Specific function: get the broadcast messages and forward them to BluetoothDetectorService
 */
public class BluetoothDetectorBroadcastReceiver extends BroadcastReceiver
{
	public void onReceive(Context context, Intent intent)
    {
		MyDebuggingClass.LogMessage("BluetoothDetectorBroadcastReceiver", "onReceive");
		
		// The retargeted intent keeps its action and extras, so the service dispatches on the
		// original broadcast action.
		intent.setClass(context, BluetoothDetectorService.class);
    	context.startService(intent);
    }
}
