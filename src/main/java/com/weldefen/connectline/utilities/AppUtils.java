/*
 * Static helpers: they read this package's version name and label, find a paired Bluetooth device
 * by part of its name, start BluetoothChatActivity in connection or take-control mode, and build
 * RelativeLayout parameters from a table of rules.
 */
package com.weldefen.connectline.utilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.widget.RelativeLayout;

import com.weldefen.connectline.activity.BluetoothChatActivity;

import java.util.Set;

public final class AppUtils
{
	public static String getVersionName(Context context)
	{
		// Returned unchanged when the package lookup throws NameNotFoundException.
		String versionName = "1.0.0";

		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		}
		catch (NameNotFoundException e)
		{
			// nothing to be done; using default value already set as return value
		}

		return versionName;
	}
	
	public static String getAppLabel(Context context)
	{
		PackageManager pm = context.getPackageManager();
		ApplicationInfo ai = context.getApplicationInfo();
		String label = ai.loadLabel(pm).toString();
		
		return label;
	}
	
	public static BluetoothDevice findBondedDevice(String deviceNameSubstring)
	{
		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = ba.getBondedDevices();
		   
		if(!pairedDevices.isEmpty())
		{    		
			// The first bonded device in set iteration order whose name contains the substring
			// wins; the match is case sensitive. Null comes back when nothing is paired or nothing
			// matches.
			for(BluetoothDevice deviceIterator : pairedDevices)
			{
				if(deviceIterator.getName().contains(deviceNameSubstring))
					return deviceIterator;
			}
		}
		
		return null;
	}
	
	public static void startConnectionActivity(Context context)
	{
		Intent intent = new Intent(context, BluetoothChatActivity.class);
		
		
		// With SINGLE_TOP added, an existing BluetoothChatActivity in the task is brought to the
		// top and receives this intent instead of being created again; activities above it are
		// finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("connection", false);
		context.startActivity(intent); 
	}
	
	public static void startTakeControlActivity(Context context)
	{
		Intent intent2 = new Intent(context, BluetoothChatActivity.class);

		intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The two start helpers differ only in this extra: "connection" false there, "takecontrol"
		// true here.
		intent2.putExtra("takecontrol", true);
		context.startActivity(intent2); 
	}
	
	public static RelativeLayout.LayoutParams createLayoutParams(int width, int height, int[][] rule)
	{
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		
		if(rule != null)
		{
			// Each row is one rule: one element calls addRule(verb), two call addRule(verb, anchor
			// id). Null rows and rows of any other length are skipped, so {{CENTER_IN_PARENT},
			// {BELOW, id}} adds two rules.
			for(int i = 0; i < rule.length; i++)
			{
				if(rule[i] != null)
				{
					if(rule[i].length == 1)
						params.addRule(rule[i][0]);
					if(rule[i].length == 2)
						params.addRule(rule[i][0], rule[i][1]);
				}	
			}
		}
		
		return params;
	}
	
}
