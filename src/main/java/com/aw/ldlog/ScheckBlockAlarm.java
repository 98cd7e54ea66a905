package com.aw.ldlog;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

public class ScheckBlockAlarm extends Service {
	private Handler handler = new Handler();
	private PowerManager.WakeLock wakeLock;
	private PowerManager powerManager;

	@Override
	public void onCreate() {
		super.onCreate();

		//start after alarm listener, if after elapsed amount of sec it did not received broadcast, show warning message about alarm blocking
		powerManager = ((PowerManager)getSystemService(POWER_SERVICE));
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LDlog:CheckAlarmBlockWL"); //this must keep CPU awake to detect when broadcast received by listener
		// Held with no timeout and released only in onDestroy, so every exit must go through
		// stopSelf.
		wakeLock.acquire();
		
		IntentFilter intentFilterStopRunner = new IntentFilter();
		intentFilterStopRunner.addAction("ldl_bc_checkAlarm"); //when alarm is received in listener then it must send this broadcast
		registerReceiver(stopReceiver, intentFilterStopRunner);
			
		// If no broadcast arrives within 10000 ms, stopAfterCheck posts the warning.
		handler.postDelayed(stopRunnable, 10000);
	}
	

	final Runnable stopRunnable = new Runnable() {
		@Override public void run() {
			stopAfterCheck();
		}
	};
	
	
	private void stopAfterCheck() {
		LogAlarms.showWarningNotification(this, 1, 2);
		stopSelf();
	}


	private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			stopSelf(); //cancel this service, because alarm was listened correctly
		}
	};

	
	@Override
	public void onDestroy() {
		// Removing the callback keeps an early stop from still posting the warning later.
		handler.removeCallbacks(stopRunnable);
		// Paired with registerReceiver in onCreate.
		unregisterReceiver(stopReceiver);
		wakeLock.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		//do not restart the service when it's terminated by system
		return START_NOT_STICKY;
	}

}
