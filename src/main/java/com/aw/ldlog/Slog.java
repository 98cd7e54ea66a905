/*
 * Keeps a foreground notification up while logging runs or a log schedule waits. onCreate builds
 * one shared NotificationCompat builder with the reopen intent and fixed styling. Each
 * onStartCommand switches the builder to the logging or schedule look as needed, sets time and
 * text from the intent extras, and reposts it under one id through startForeground. While not
 * scheduled, a receiver for device idle mode changes can post a doze notification from LogAlarms.
 */
package com.aw.ldlog;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import com.aw.ldlogFree.R;

public class Slog extends Service {
	//service used as connection to notification bar, while logging is on
	private boolean started = false;
	/**
	 * Mode of the previous start; the idle receiver also reads it to skip the doze notification
	 * during a schedule.
	 */
	private boolean scheduled = false;
    /**
     * Created in onCreate, so it is ready before the first onStartCommand; both notification
     * styles modify this one instance.
     */
    android.support.v4.app.NotificationCompat.Builder notificationBuilder = null;

    private void showLoggingNotification() {
		Context context = getApplicationContext();


    	int iconResource = R.drawable.log_service_active;
		// The checks run in order, so API 8 and below ends on the dark icon and API 9 to 10 on the
		// grey one.
		if (Build.VERSION.SDK_INT <= 10) iconResource = R.drawable.log_service_active_grey; 
		if (Build.VERSION.SDK_INT <= 8) iconResource = R.drawable.log_service_active_dark;
				
		notificationBuilder.setSmallIcon(iconResource);
		notificationBuilder.setContentTitle(getString(R.string.app_name) + " - " + getString(R.string.Notif_logging_Title));
		notificationBuilder.setTicker(getString(R.string.app_name) + " - " + getString(R.string.Notif_logging_Ticker));
		notificationBuilder.setUsesChronometer(true);
		// Clears earlier buttons so that switching styles leaves exactly one stop button.
		notificationBuilder.mActions.clear();

		Intent intentStopLoggingRequest = new Intent(context, Amain.class);
		intentStopLoggingRequest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intentStopLoggingRequest.putExtra("stop_logging", true); //try to connect to amain already existing intent
		// The schedule notification uses the same request code with FLAG_UPDATE_CURRENT; extras do
		// not count when pending intents are matched, so whichever style was built last decides
		// the extra Amain receives.
		PendingIntent StopLoggingIntent = PendingIntent.getActivity(context, 1587234, intentStopLoggingRequest, PendingIntent.FLAG_UPDATE_CURRENT);
		
		android.support.v4.app.NotificationCompat.Action stopButton = new android.support.v4.app.NotificationCompat.Action.Builder(R.drawable.z_abort, getString(R.string.MB_Stop_Logging), StopLoggingIntent).build();

		notificationBuilder.addAction(stopButton);
	}
    
    
    private void showScheduleNotification() {
		Context context = getApplicationContext();
		
		int iconResource = R.drawable.log_service_schedule;
		if (Build.VERSION.SDK_INT <= 10) iconResource = R.drawable.log_service_schedule_grey; 
		if (Build.VERSION.SDK_INT <= 8) iconResource = R.drawable.log_service_schedule_dark;

		notificationBuilder.setSmallIcon(iconResource);
		notificationBuilder.setContentTitle(getString(R.string.app_name) + " - " + getString(R.string.Notif_log_schedule_Title));
		notificationBuilder.setTicker(getString(R.string.app_name) + " - " + getString(R.string.Notif_log_schedule_Ticker));
		notificationBuilder.setUsesChronometer(false);
		notificationBuilder.mActions.clear();

		Intent intentStopScheduleRequest = new Intent(context, Amain.class);
		intentStopScheduleRequest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		intentStopScheduleRequest.putExtra("stop_schedule", true); //try to connect to amain already existing intent
		PendingIntent StopScheduleIntent = PendingIntent.getActivity(context, 1587234, intentStopScheduleRequest, PendingIntent.FLAG_UPDATE_CURRENT);
		
		android.support.v4.app.NotificationCompat.Action stopButton = new android.support.v4.app.NotificationCompat.Action.Builder(R.drawable.z_abort, getString(R.string.MB_Stop_Log_Schedule), StopScheduleIntent).build();

		notificationBuilder.addAction(stopButton);
	}
    
    private BroadcastReceiver idleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reacts only while logging, not during a schedule; the LogAlarms check decides
			// whether to post.
			if (scheduled == false && LogAlarms.isDeviceIdleMode2(getApplicationContext()) == true) {
				LogAlarms.showDozeWakeUpNotification(getApplicationContext());
			}
		}
	};
	
	public void registerIdleReceiver() {
		// The idle mode broadcast exists from API 23, so older devices register nothing.
		if (Build.VERSION.SDK_INT >= 23) { //API 23 --> Android 6.0
			Context context = getApplicationContext();
			IntentFilter idleModeFilter = new IntentFilter();
			idleModeFilter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED"); //when device idle mode (DOZE) is changing
			// Registered on the application context, so unregisterIdleReceiver must use that same
			// context.
			context.registerReceiver(idleReceiver, idleModeFilter);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		registerIdleReceiver();
		
		Context context = getApplicationContext();
		ApiCompat.createNotificationChannels(context);

        Intent intentReopenRequest = new Intent(context, Amain.class);
        intentReopenRequest.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification brings Amain to the front, reusing the existing instance
        // through these flags.
        PendingIntent ReopenIntent = PendingIntent.getActivity(context, LogAlarms.REOPEN_MAIN_REQUEST, intentReopenRequest, PendingIntent.FLAG_UPDATE_CURRENT);
        
		notificationBuilder = NotificationBuilders.createBuilder(context, "ldlog_channel_note");
		notificationBuilder.setContentIntent(ReopenIntent);
		notificationBuilder.setColor(Color.parseColor("#50617A"));
		notificationBuilder.setOnlyAlertOnce(true);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setOngoing(true);
		// 2 is the maximum priority value.
		notificationBuilder.setPriority(2);
	}
	
	public void unregisterIdleReceiver() { 
		if (Build.VERSION.SDK_INT >= 23 && idleReceiver != null) { //API 23 --> Android 6.0
			// Wrapped because unregistering a receiver that is not registered throws
			// IllegalArgumentException.
			try {
				getApplicationContext().unregisterReceiver(idleReceiver);
			} catch (Exception e) {};

		}
	}
	
	@Override
	public void onDestroy() {
		unregisterIdleReceiver();
		super.onDestroy();
	}
	

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean isScheduled =  intent.getBooleanExtra("scheduled", false);
		long noteTime =  intent.getLongExtra("noteTime", 0);
		long nextLogTime =  intent.getLongExtra("nextLogTime", 0);
		int unit_datetime =  intent.getIntExtra("unit_datetime", 0);
		int alarmCount = intent.getIntExtra("alarmCount", 0);
		
		
		// A missing noteTime makes the notification time the current moment.
		if (noteTime == 0) noteTime = System.currentTimeMillis();
		
		if (isScheduled == true) {
			showScheduleNotification();
		}
		else if (started == false || scheduled == true) { //run at 1st loop and 1st loop after switching from scheduled
			showLoggingNotification();
		}
		// Stored only after the check above, which needs the previous mode.
		scheduled = isScheduled;
		
		notificationBuilder.setWhen(noteTime);
			
		// Without a nextLogTime the content text set by an earlier start stays in place.
		if (nextLogTime > 0) {
			if (scheduled == true) {
					notificationBuilder.setContentText(getString(R.string.Notif_log_schedule_Text) + " " + NavFormat.formatDateTime(nextLogTime, "", unit_datetime, false, true, false));
			}
			else {
					// Prefixes the alarm number, for example "#3" for alarmCount 3.
					notificationBuilder.setContentText("#" + String.valueOf(alarmCount) + ", " + getString(R.string.Notif_logging_Text) + " " + NavFormat.formatTimeOfDay(nextLogTime, true)); //notification text
			}
		}
		
		// The same id every time, so each start replaces the shown notification instead of adding
		// another one.
		startForeground(5647971, notificationBuilder.build()); //notification number used for updating
				
		started = true;
		return START_NOT_STICKY; //not restarted when killed by system
	}
	
}
