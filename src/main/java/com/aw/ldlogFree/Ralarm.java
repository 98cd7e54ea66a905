/*
 * Handles each logging alarm. It schedules the next alarm with the same settings through
 * AlarmScheduler, then starts the Sgps service with the values it needs for the GPS work. Every
 * value comes from an intent extra, with a default used for any extra that is missing.
 */
package com.aw.ldlogFree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Ralarm extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		
		// get values from intent
		int count       = intent.getIntExtra("alarmCount", 0);
		long start      = intent.getLongExtra("startTime", 0);
		int defInterval = intent.getIntExtra("GPSintervalDef", 180000);
		int interval    = intent.getIntExtra("GPSinterval", 180000);
		int distance    = intent.getIntExtra("GPSlogByDistance", 0);
		int route       = intent.getIntExtra("Route", 1);
		int timeoutDef     = intent.getIntExtra("GPStimeoutDef", 120000);
		int timeout        = intent.getIntExtra("GPStimeout", 120000);
		int accuracyMin = intent.getIntExtra("GPSaccuracyMin", 50);
		int skipWPdist  = intent.getIntExtra("GPSskipWPdist", 100);
		int fixNr       = intent.getIntExtra("GPSfixNr", 0);
		int minSat      = intent.getIntExtra("GPSminSat", 0);
		int minSNR      = intent.getIntExtra("GPSminSNR", 0);
		boolean GPSledON    = intent.getBooleanExtra("GPSledON", false);
		
		boolean controlBluetoothGPSapp    = intent.getBooleanExtra("ControlBluetoothGPSapp", false);
		
		// The next alarm is scheduled before the service is started, so the chain of alarms is
		// already set up even if starting the service fails.
		AlarmScheduler.scheduleAlarm(context, count, start, defInterval, interval, distance, route, timeoutDef, timeout, accuracyMin, skipWPdist, fixNr, minSat, minSNR, GPSledON, controlBluetoothGPSapp);
		
		// start service
		Intent gpsInt = new Intent(context.getApplicationContext(), Sgps.class);
		gpsInt.putExtra("Route", route);
		gpsInt.putExtra("GPStimeout", timeout);
		gpsInt.putExtra("GPSaccuracyMin", accuracyMin);
		gpsInt.putExtra("GPSskipWPdist", skipWPdist);
		gpsInt.putExtra("GPSfixNr", fixNr);
		gpsInt.putExtra("GPSminSat", minSat);
		gpsInt.putExtra("GPSminSNR", minSNR);
		gpsInt.putExtra("GPSledON", GPSledON);
		
		gpsInt.putExtra("ControlBluetoothGPSapp", controlBluetoothGPSapp);
		
		context.startService(gpsInt);
	}
	
}
