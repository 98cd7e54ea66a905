/*
 * Handles each log alarm by reading the logging settings carried in the intent. It schedules the
 * next alarm through LogAlarms.scheduleLogAlarm with those settings and starts the Sgps service
 * with the subset it needs. When the intent carries checkBlockAlarm, it instead sends the
 * ldl_bc_checkAlarm broadcast, which ScheckBlockAlarm waits for so it can stop itself before its
 * 10-second warning.
 */
package com.aw.ldlog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class Ralarm extends BroadcastReceiver{
	@Override
	public void onReceive (Context context, Intent intent) {
		//reschedules the log alarm and starts Sgps to get a fix for location coordinates
		
		if (intent.getBooleanExtra("checkBlockAlarm", false) == false) { //if false, start normal process, otherwise send broadcast for checking alarm blocking
			int alarmCount =  intent.getIntExtra("alarmCount", 0);
			long startTime =  intent.getLongExtra("startTime", 0);
			long lastTime =  intent.getLongExtra("lastTime", 0);		
			int GPSintervalDef = intent.getIntExtra("GPSintervalDef", 3*60*1000);
			int GPSinterval = intent.getIntExtra("GPSinterval", 3*60*1000);
			int GPSlogByDistance = intent.getIntExtra("GPSlogByDistance", 0);
			int Route =  intent.getIntExtra("Route", 1);
			int GPStimeoutDef = intent.getIntExtra("GPStimeoutDef", 2*60*1000);
			int GPStimeout = intent.getIntExtra("GPStimeout", 2*60*1000);
			int GPSaccuracyMin = intent.getIntExtra("GPSaccuracyMin", 50);
			int GPSskipWPdist = intent.getIntExtra("GPSskipWPdist", 100);
			int GPSfixNr = intent.getIntExtra("GPSfixNr", 0);
			int GPSminSat = intent.getIntExtra("GPSminSat", 0);
			int GPSminSNR = intent.getIntExtra("GPSminSNR", 0);
			boolean GPSledON = intent.getBooleanExtra("GPSledON", false);
			boolean useAlarmClockFix = intent.getBooleanExtra("useAlarmClockFix", false);
			boolean useAlarmFix10sec = intent.getBooleanExtra("useAlarmFix10sec", false);
			int alarmFix10secCount = intent.getIntExtra("alarmFix10secCount", 0);
			boolean ControlBluetoothGPSapp = intent.getBooleanExtra("ControlBluetoothGPSapp", false);
			int WPtimestampSource = intent.getIntExtra("WPtimestampSource", 0);
			int BlockedWP = intent.getIntExtra("BlockedWP", 0);
			boolean keepGpsServiceWakeLockOn = intent.getBooleanExtra("keepGpsServiceWakeLockOn", false);
			
			// Cleared only by the 10-second fix check below.
			boolean AppActivated = true; //start Sgps only when the alarm did not fire too early
			
			if (useAlarmFix10sec == true) { //when alarm fired more than 1 sec before expected interval, don't start Sgps service
				long timeBetweenLastAlarm = System.currentTimeMillis() - lastTime;
				// Example: with GPSinterval 180000 and the alarm firing 170000 ms after lastTime,
				// 170000 < 179000, so Sgps is not started and alarmFix10secCount grows by one;
				// firing at 179500 ms resets the count to 0.
				if (timeBetweenLastAlarm < (GPSinterval - 1000)) {
					AppActivated = false;
					alarmFix10secCount++;
				}
				else {
					alarmFix10secCount = 0;
				}
			}
			
			// Runs regardless of the early-fire check, so the alarm chain continues even when this
			// firing is skipped; the updated alarmFix10secCount is passed on to the next alarm.
			LogAlarms.scheduleLogAlarm (context, alarmCount, startTime, lastTime, GPSintervalDef, GPSinterval, GPSlogByDistance, Route, GPStimeoutDef, GPStimeout, GPSaccuracyMin, GPSskipWPdist, GPSfixNr, GPSminSat, GPSminSNR, GPSledON, useAlarmClockFix, useAlarmFix10sec, alarmFix10secCount, ControlBluetoothGPSapp, WPtimestampSource, keepGpsServiceWakeLockOn, BlockedWP);
	
			if (AppActivated == true) {
				Intent serviceIntent = new Intent(context.getApplicationContext(), Sgps.class);
				serviceIntent.putExtra("startMode", "logAlarm");
				serviceIntent.putExtra("Route", Route);
				serviceIntent.putExtra("GPStimeout", GPStimeout);
				serviceIntent.putExtra("GPSaccuracyMin", GPSaccuracyMin);
				serviceIntent.putExtra("GPSlogByDistance", GPSlogByDistance);
				serviceIntent.putExtra("GPSskipWPdist", GPSskipWPdist);
				serviceIntent.putExtra("GPSfixNr", GPSfixNr);
				serviceIntent.putExtra("GPSminSat", GPSminSat);
				serviceIntent.putExtra("GPSminSNR", GPSminSNR);
				serviceIntent.putExtra("GPSledON", GPSledON);
				serviceIntent.putExtra("ControlBluetoothGPSapp", ControlBluetoothGPSapp);
				serviceIntent.putExtra("WPtimestampSource", WPtimestampSource);
				serviceIntent.putExtra("keepGpsServiceWakeLockOn", keepGpsServiceWakeLockOn);
				// A negative alarmCount marks an alarm set by a log schedule; only then are the
				// tracking extras copied across.
				if (alarmCount < 0) {
					serviceIntent.putExtra("startedFromSchedule", true);
					boolean tractingOn = intent.getBooleanExtra("trackingOn", false);
					if (tractingOn == true) {
						int GPSskipTPdist = intent.getIntExtra("GPSskipTPdist", 30);
						int tpInterval = intent.getIntExtra("tpInterval", 5000);

						serviceIntent.putExtra("trackingOn", tractingOn);
						serviceIntent.putExtra("GPSskipTPdist", GPSskipTPdist);
						serviceIntent.putExtra("tpInterval", tpInterval);
					}
				}
				// From API 26 a background start needs startForegroundService, and a service
				// started this way must call startForeground soon after.
				if(Build.VERSION.SDK_INT > 25) {
					context.startForegroundService(serviceIntent); //start prepared intent as Service
				} else {
					context.startService(serviceIntent); //start prepared intent as Service
				}
			}
			
		}
		else { //send a broadcast for checking alarm blocking
			Intent broadcastCheckAlarm = new Intent("ldl_bc_checkAlarm");
			context.sendBroadcast(broadcastCheckAlarm);
		}
		
	}

}
