package com.aw.ldlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import com.aw.ldlogFree.R;
import java.util.ArrayList;
import java.util.List;

public class Amain extends Activity {
	
	//UI / Menu
	private TabHost tabHost;
	private Button startButton, stopButton, waypointButton, photoButton, menuButton;
	public ProgressBar progressBar;
	private TextView statusView;
	private LinearLayout menuLayout;
	private Intent pendingIntent;
	private KmlExportTask dataHelper;
	private GpxExportTask checkTask;
	private RouteRecalcTask recalcTask;
	private ZipExportTask exportTask;
	public boolean blockEnabled = false;
	private int activeRoute=1;
	private int activeRoute2=1;
	private int waypointShowCount=20;
	/**
	 * Field initializers run in order, so this takes the initial 20 and does not follow later
	 * changes to waypointShowCount.
	 */
	private int defaultMaxWaypoints=waypointShowCount;
	private int currentLogId=defaultCount;
	private boolean autoStart=false;
	private boolean gpsRunning=false;
	private boolean autoStart2=true;
	private boolean firstResume=true;
	private boolean showLoggingHint=true;
	private boolean shortTitle=true;
	private boolean shortDescription=true;
	private boolean narrowDescription=true;
	
	private boolean loggingActive=false;
	private boolean scheduled=false;
	private boolean waypointActive=false;
	private boolean gpsInitRunning=false;
	private int unitDistSpeed=0;
	private int unitPosition=1;
	private int unitDateTime=0;
	private int defaultDistSpeedUnit=0;
	private int defaultPositionUnit=1;
	private int defaultDateTimeUnit=0;
	private int foresailUnit=0;
	private int unitWindStrength=0;
	private int temperatureUnit=0;
	private String language="en";
	private boolean sailingMode=false;
	
	private long autostartLogTime=0;
	/**
	 * Defaults are 180000 ms (log interval) and 120000 ms (timeout), used when preferences cannot
	 * be read.
	 */
	private int logIntervalMs=3*60*1000;
	private int timeoutMs=2*60*1000;
	private int gpsAccuracyMin=50;
	private int gpsSkipWpDist=100;
	private int fixCount=0;
	private int gpsFixNr=0;
	private int altitudeMode=0;
	private int gpsMinSnr=0;
	private boolean gpsLedNotification=false;
	private boolean alarmFixApplied=false;
	private boolean alarm10SecFix = true;
	private boolean autoSaved=false;
	private int gpsErrorCount=0;
	/**
	 * 7 minutes = 420000 ms, passed to the GPS service as its init timeout.
	 */
	private int gpsTimeoutMs=7*60*1000;
	private int gpsAccuracyMin2=150;
	private boolean beepEnabled = false;
	
	private boolean actionModeActive=false;
	
	 private boolean firstRun=true;
	 private boolean blockPref=false;
	private int pendingAction=0;
	private boolean trackingOn=false;
	private int alarmInterval=30;
	private int gpsTimeout=5000;
	
	private void showFeedbackDialog() {
		 CharSequence[] items = {
			 	String.format(getString(R.string.CM_Feedback_rate), getString(R.string.app_name)),
				String.format(getString(R.string.CM_Feedback_recommend), getString(R.string.app_name)),
				getString(R.string.CM_Feedback_goto_facebook, getString(R.string.app_name_dialogs)),
				getString(R.string.CM_Feedback_goto_website, getString(R.string.app_name_dialogs)),
				getString(R.string.CM_Feedback_online_help)};
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle(R.string.CM_Feedback_Title).setItems(items, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int item) {
				 // The item index is passed straight through, so the order of the items array
				 // fixes which action each row triggers (0 to 4).
				 handleMenuAction(item);
			 }
		 });
		 AlertDialog alert = builder.create();
		 alert.show();
	}

	private void hideInfoBar() {
		menuLayout.setVisibility(menuLayout.GONE);
		actionModeActive=false;
	}
	
	private void loadPreferences() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			autostartLogTime=prefs.getLong("autostart_log_time", 0);
			// Preference holds minutes as a string, so "3" gives 3*60*1000 = 180000 ms; a
			// non-numeric value throws and drops to the catch, leaving every later field at its
			// previous value.
			logIntervalMs=Integer.valueOf(prefs.getString("wp_log_interval_time", String.valueOf(3)))*60*1000;
			timeoutMs=Integer.valueOf(prefs.getString("wp_timeout_time", String.valueOf(2)))*60*1000;
			// Floor of 30000 ms is applied before the timeout is derived, so the timeout is always
			// computed from the clamped interval.
			if (logIntervalMs<30000) logIntervalMs=30000;
			timeoutMs=NavFormat.adjustLimit(logIntervalMs,timeoutMs);
			gpsAccuracyMin=Integer.valueOf(prefs.getString("wp_max_accuracy_radius", String.valueOf(gpsAccuracyMin)));
			gpsSkipWpDist=Integer.valueOf(prefs.getString("wp_skip_distance", String.valueOf(gpsSkipWpDist)));
			fixCount=Integer.valueOf(prefs.getString("log_by_distance", String.valueOf(fixCount)));
			gpsFixNr=Integer.valueOf(prefs.getString("gps_fix_nr", String.valueOf(gpsFixNr)));
			altitudeMode=Integer.valueOf(prefs.getString("gps_min_satellites", String.valueOf(altitudeMode)));
			gpsMinSnr=Integer.valueOf(prefs.getString("gps_min_snr", String.valueOf(gpsMinSnr)));
			// Stored as a string; only "1" enables the option, any other number disables it.
			if (Integer.valueOf(prefs.getString("gps_led_notification", String.valueOf(0)))==1) {
				gpsLedNotification=true;
			} else {gpsLedNotification=false;}
			trackingOn=prefs.getBoolean("tracking_on",trackingOn);
			alarmInterval=Integer.valueOf(prefs.getString("tp_skip_distance", String.valueOf(alarmInterval)));
			// Seconds to milliseconds: the default "5" gives 5000.
			gpsTimeout=Integer.valueOf(prefs.getString("tp_interval", String.valueOf(5)))*1000;
			if (Integer.valueOf(prefs.getString("enable_bluetooth_gps_app_control", String.valueOf(0)))==1) {
				autoSaved=true;
			} else {autoSaved=false;}
			gpsErrorCount=Integer.valueOf(prefs.getString("waypoint_timestamp_type", String.valueOf(gpsErrorCount)));
			if (Integer.valueOf(prefs.getString("use_alarm_clock_fix", String.valueOf(0)))==1) {
				alarmFixApplied=true;
			} else {alarmFixApplied=false;}
			if (Integer.valueOf(prefs.getString("use_alarm_10sec_fix", String.valueOf(0)))==1) {
				alarm10SecFix=true;
			} else {alarm10SecFix=false;}
			if (Integer.valueOf(prefs.getString("keep_gps_service_wakelock_on", String.valueOf(0)))==1) {
				beepEnabled=true;
			} else {beepEnabled=false;}
			// One-shot preset flag: it is cleared to false whichever branch runs, so the tracking
			// default is applied only once per loaded preset.
			if (prefs.getBoolean("preset_loaded",false)) {
				int trackingPref=Integer.valueOf(prefs.getString("tracking_on_by_default", String.valueOf(0)));
				// Value 1 turns tracking on only while the route has fewer than 500 untimed
				// waypoints, the same limit showTrackingInfo shows; 2 forces it off; any other
				// value keeps the stored tracking_on.
				if (trackingPref==1) {
					int untimedNr=WaypointDb.getUntimedWaypointCount(((App)getApplication()).getDbHelper().getReadableDatabase(),activeRoute2);
					if (untimedNr<500) {
						trackingOn=true;
						SharedPreferences.Editor editor=prefs.edit();
						editor.putBoolean("tracking_on",trackingOn);
						editor.commit();
						updateTrackingButton();
					} else {
						trackingOn=false;
						SharedPreferences.Editor editor=prefs.edit();
						editor.putBoolean("tracking_on",trackingOn);
						editor.commit();
						updateTrackingButton();
					}
				} else if (trackingPref==2) {
					trackingOn=false;
					SharedPreferences.Editor editor=prefs.edit();
					editor.putBoolean("tracking_on",trackingOn);
					editor.commit();
					updateTrackingButton();
				}
				SharedPreferences.Editor editor=prefs.edit();
				editor.putBoolean("preset_loaded",false);
				editor.commit();
			}
		} catch (Exception e) {
			showToast(getString(R.string.T_Could_not_get_Log_Prefs));
		}
	}
    
	private void checkVersionAndPrefs() {
		try {
			SharedPreferences defaultprefs = PreferenceManager.getDefaultSharedPreferences(this);
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			int currentVersion = info.versionCode;
			int oldVersion = Integer.valueOf(defaultprefs.getString("versionNr", "1"));
			String showHelpHint = defaultprefs.getString("showHelpHint", "");
			// A missing versionNr reads as "1", so a first install and every upgrade both pass
			// here; only oldVersion 1 is marked "new".
			if (currentVersion > oldVersion) {
				SharedPreferences.Editor editor = defaultprefs.edit();
				// The previous hint value is kept so showHelpHints can see whether the user had
				// turned hints off ("no") before this upgrade.
				editor.putString("showHelpHintPrev", showHelpHint);
				if (oldVersion == 1) {
					editor.putString("showHelpHint", "new");
				} else {
					editor.putString("showHelpHint", "update");
				}
				editor.putString("prevVersionNr", String.valueOf(oldVersion));
				editor.putString("versionNr", String.valueOf(currentVersion));
				// Version-gated migrations run only when crossing those versions, and all edits
				// are committed before clearState runs.
				if (oldVersion<20) {
					editor.putString("wp_show_nr", String.valueOf(waypointShowCount));
				}
				if (oldVersion < 38) {
					LogAlarms.cancelLogAlarm(this);
				} 
				editor.commit();
				clearState();
			}
			// loadUnits must run first because it sets sailingMode, which decides whether the
			// sailing units below are read at all.
			loadUnits();
			if (sailingMode) {
				foresailUnit = Integer.valueOf(defaultprefs.getString("s_unit_foresail", String.valueOf(foresailUnit)));
				unitWindStrength = Integer.valueOf(defaultprefs.getString("s_unit_windstrength", String.valueOf(unitWindStrength)));
				temperatureUnit = Integer.valueOf(defaultprefs.getString("s_unit_temperature", String.valueOf(temperatureUnit)));
			}
			// Only a changed count triggers resetTrackingIfIdle; an unchanged value leaves
			// tracking alone.
			int tmp = Integer.valueOf(defaultprefs.getString("wp_show_nr", String.valueOf(waypointShowCount)));
			if (waypointShowCount!=tmp) {
				waypointShowCount=tmp;
				resetTrackingIfIdle();
			}
			autoStart2 = defaultprefs.getBoolean("waypoints_show_desc", autoStart2);
			firstResume = defaultprefs.getBoolean("waypoints_show_data_row", firstResume);
			showLoggingHint = defaultprefs.getBoolean("waypoints_show_photos", showLoggingHint);
			shortTitle = defaultprefs.getBoolean("waypoints_short_title", shortTitle);
			shortDescription = defaultprefs.getBoolean("waypoints_short_description", shortDescription);
			narrowDescription = defaultprefs.getBoolean("waypoints_description_narrow", narrowDescription);
			blockEnabled = defaultprefs.getBoolean("block", blockEnabled);
		} catch (Exception e) {
			showToast(getString(R.string.T_Could_not_get_Main_Prefs));
		}
	}

	private void reloadTracking() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		trackingOn=prefs.getBoolean("tracking_on",trackingOn);
		updateTrackingButton();
	}


	private void loadUnits() {
		int[] a=WaypointDb.getTripSettings(((App)getApplication()).getDbHelper().getReadableDatabase());
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		// A trip setting of -1 means the trip has none, so the global preference is used; any
		// value from 0 upward overrides it.
		if (a[0]>-1) {unitDistSpeed=a[0];} else {unitDistSpeed= Integer.valueOf(prefs.getString("unit_dist_speed", String.valueOf(defaultDistSpeedUnit)));}
		if (a[1]>-1) {unitPosition=a[1];} else {unitPosition= Integer.valueOf(prefs.getString("unit_position", String.valueOf(defaultPositionUnit)));}
		if (a[2]>-1) {unitDateTime=a[2];} else {unitDateTime= Integer.valueOf(prefs.getString("unit_datetime", String.valueOf(defaultDateTimeUnit)));}
		if (a[3]>-1) {
			if (a[3]==1) {sailingMode=true;} else {sailingMode=false;}
		} else {
			if (Integer.valueOf(prefs.getString("enable_sailing_features", String.valueOf(0)))==1) {
				sailingMode=true;
			} else {sailingMode=false;}
		}
		updateRouteRows();
	}


	private Animation slideFromLeft() {
	    // Starts one parent width to the left (-1) and ends in place; the vertical position does
	    // not change.
	    TranslateAnimation anim = new TranslateAnimation(
	            Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0, 
	            Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
	    applyAnimation(anim);
	    return anim;
	}

	private Animation slideFromRight() {
	    // Mirror of slideFromLeft: starts one parent width to the right.
	    TranslateAnimation anim = new TranslateAnimation(
	            Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, 
	            Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
	    applyAnimation(anim);
	    return anim;
	}

	private void restorePendingPhotos() {
		int newWpId=addEventWaypoint("photos","");
		// A photo is taken only when the waypoint was created (id above 0).
		if (newWpId>0) takePhoto(newWpId);
	}
		
	private void startGps() {
		// A second press while GPS is still initializing asks to cancel instead of starting
		// another init.
		if (!gpsInitRunning) {
			if (checkGpsAvailable(104)) {
				endTripUpdate();
				Intent gpsService = new Intent(getApplicationContext(), Sgps.class);
				gpsService.putExtra("startMode", "init");
				gpsService.putExtra("GPStimeout", gpsTimeoutMs);
				gpsService.putExtra("GPSaccuracyMin", gpsAccuracyMin2);
				gpsService.putExtra("InitializeGPS",true);
				gpsService.putExtra("keepGpsServiceWakeLockOn", beepEnabled);
				// From API 26 a service started while the app may be in the background must be
				// started with startForegroundService.
				if (Build.VERSION.SDK_INT>25) {
					startForegroundService(gpsService);
				} else {
					startService(gpsService);
				}
				String text=getString(R.string.T_Initializing_GPS);
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {text+="\n"+getString(R.string.T_Initializing_GPS_follow);}
				showToast(text);
			}
		} else {confirmCancelInit();}
	}

	private void openCompass() {
		Intent intent = new Intent(this, Acompass.class);
		intent.putExtra("unit_position",unitPosition);
		intent.putExtra("unit_dist_speed",unitDistSpeed);
		intent.putExtra("unit_datetime",unitDateTime);
		intent.putExtra("sailing_mode",sailingMode);
		intent.putExtra("ActiveRoute",activeRoute2);
		intent.putExtra("LoggingActive", loggingActive);
		startActivity(intent);
	}
	
	private void showTemplatesDialog() {
		if (requestStoragePermission(241)) {
			String[] files=ExportFiles.listTemplateNames("wp",1);
			// The template list signals failure with "false" as its first entry; an empty array
			// means there are no templates.
			if (files.length>0 && !files[0].equals("false")) {
				String[] fileLabels= new String[files.length];
				List<String> fileLabelsTmp=new ArrayList<String>();
				List<String> filesTmp=new ArrayList<String>();
				for (int i=0;i<files.length;i++) {
					String label=ExportFiles.readTemplateName("wp",1,files[i]);
					// Templates with an empty label are dropped from both lists together, so a
					// dialog index always maps to the matching file.
					if (!label.equals("")) {
						fileLabelsTmp.add(label);
						filesTmp.add(files[i]);
					}
				}
				if (fileLabelsTmp.size()>0) {
					final String[] names=(String[])filesTmp.toArray(new String[filesTmp.size()]);
					String[] labels=(String[])fileLabelsTmp.toArray(new String[fileLabelsTmp.size()]);
				
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.D_T_Load_Logbook_Template));
					builder.setItems(labels, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							addEventWaypoint("from_template",names[item]);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.Cancel,null);
					builder.show();
				} else {
					showToast(getString(R.string.T_no_templates_available_event_wp));
				}
			} else {
				if (files.length>0) {showToast(getString(R.string.T_getting_templates_list_failed));} else {showToast(getString(R.string.T_no_templates_available_event_wp));}
			}
		}
	}

	private void confirmClearTrip() {
		// Clearing is refused while logging or a waypoint is active.
		if (!loggingActive && !waypointActive) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_Vfree_The_current_trip_will_be_erased);
			builder.setMessage(R.string.D_M_Vfree_The_current_trip_will_be_erased);
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					editTrip(0);
				}
			});
			builder.setNeutralButton(R.string.Vfull_more_info, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openMap();
				}
			});
			builder.setNegativeButton(R.string.Cancel,null);
			builder.show();
		} else {showToast(getString(R.string.T_Stop_Logging_or_Waypoint_first));}
	}	

	private boolean checkDatabaseVersion() {
		boolean go=true;
		SQLiteDatabase db=((App)getApplication()).getDbHelper().getWritableDatabase();
		if (db!=null) {
			String dbMsg=WaypointDb.migrate(db);
			// Only the three known result strings are handled; any other message lets startup
			// continue with go still true.
			if (dbMsg.equals("DB_updated")) {
				showToast(getString(R.string.T_DB_Vfree_updated));
			}
			if (dbMsg.equals("DB_update_error")) {
				showToast(getString(R.string.T_DB_update_error));
				go=false;
			}
			if (dbMsg.equals("DB_version_too_low")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.D_T_trip_database_version_too_low);
				builder.setMessage(getString(R.string.D_M_trip_database_version_too_low,getString(R.string.app_name_dialogs)));
				builder.setPositiveButton(R.string.Update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String myPackageName = getPackageName();
						try {
							// Falls back to the web store page when no app handles the market:
							// scheme.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+myPackageName)));
						}
						catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + myPackageName)));
						}			
					}
				});
				builder.setNegativeButton(getString(R.string.Close, getString(R.string.app_name_dialogs)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog dialog=builder.create();
				// Any way of closing this dialog, including Update and Close, ends the activity;
				// the version is too low to continue.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						closeActivity();
					}
				});
				dialog.show();
				// Returns false when the database could not be updated or is too old, so the
				// caller stops startup.
				go=false;
			}
		}
		return go;
	}
	
	private void showHelpHints() {
		if (firstRun) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// blockPref is set only here and only on the first run; restoreState relies on it, so
			// it stays false if this has not run yet.
			blockPref = prefs.getBoolean("block", false);
			int oldVersion = Integer.valueOf(prefs.getString("prevVersionNr", "1"));
			if (blockPref==false) {
				String showHelpHint = prefs.getString("showHelpHint", "new");
				boolean showFirstHelpHint=true;
				// A hint value of "no" saved before the upgrade suppresses the first help hint;
				// hint values other than "new", "update" or "yes" show nothing.
				if (prefs.getString("showHelpHintPrev", "").equals("no")) showFirstHelpHint=false;
				if (showHelpHint.equals("new")) {//Start of first run
					showUpdateDialogs(0,oldVersion,showFirstHelpHint);
				}
				if (showHelpHint.equals("update") || showHelpHint.equals("yes")) {//Start of update
					showUpdateDialogs(1,oldVersion,showFirstHelpHint);
				}
			} else {
				showUpdateDialogs(2,oldVersion,false);
			}
		}
	}
	
	private void showTrackingInfo(int untimedNr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_vFreeTrackingInfo);
		builder.setMessage(String.format(getString(R.string.D_M_vFreeTrackingInfo),String.valueOf(500),String.valueOf(untimedNr)));
		builder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (!shouldShowTrackingHint()) {
					setTrackingOn(true);
				} else {
					showTrackingHintDialog();
				}
			}
		});
		builder.setNegativeButton(R.string.Cancel,null);
		builder.show();
	}

	/**
	 * Returns true when logging may start right away; false means a dialog has taken over, and its
	 * OK button starts logging itself.
	 */
	private boolean checkSamsungFix() {
		boolean go=true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean was741fixed=prefs.getBoolean("updateToV741",false);
		boolean was741fixWarned=prefs.getBoolean("updateToV741SamsungFixWarned",false);
		String oldVersion= prefs.getString("prevVersionNr", "1");
		boolean newSamsungWarned = prefs.getBoolean("newSamsungInstallNotified",false);
		int version=Build.VERSION.SDK_INT;
		// prevVersionNr "1" means a fresh install, as written by checkVersionAndPrefs, so the
		// Samsung startup hint appears only on new installs.
		boolean startGo=oldVersion.equals("1");
		if (alarm10SecFix && !UsageTracker.getDeviceModel().contains("GT-I9505")) {
			if (version>=21) {
				if (was741fixed && !was741fixWarned) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.D_T_v741SamsungS4FixDetected);
					builder.setMessage(R.string.D_M_v741SamsungS4FixDetected);
					builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							markUpgradeWarned();
							startLogging();
						}
					});
					builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showToast(getString(R.string.T_Logging_Canceled));
						}
					});
					builder.show();
					go=false;
				}
			} else {
				// Below API 21 the 10-second fix is switched off and stored as "0", so it stays
				// off on later starts.
				alarm10SecFix=false;
				SharedPreferences.Editor editor=prefs.edit();
				editor.putString("use_alarm_10sec_fix", "0");
				editor.commit();
			}
		}
		// Reached when the fix was applied but no warning dialog was needed here, so the warning
		// is marked as shown and never repeats.
		if (go && was741fixed && !was741fixWarned) {//mark the fix warning as shown
			SharedPreferences.Editor editor=prefs.edit();
			editor.putBoolean("updateToV741SamsungFixWarned",true);
			editor.commit();
		}
		if (go && !alarmFixApplied && startGo && !newSamsungWarned && version>=21 && UsageTracker.getDeviceModel().toLowerCase().contains("samsung")) {
			showStartupHintDialog();
			go=false;
		}
		return go;
	}

	//---restore logging state from the alarms that are set---
	private void restoreState() {
		// No alarm records waypoint or GPS-init state, so both are reset; logging counts as active
		// if either the log or the tracking alarm is set.
		waypointActive=false;
		gpsInitRunning=false;
		scheduled=LogAlarms.isTrackingAlarmSet(this);
		boolean logRunning=LogAlarms.isLogAlarmSet(this);
		loggingActive = (logRunning || scheduled);
		updateWaypointButton();
		updateGpsButton();
		updateLoggingButton();
		pendingIntent.putExtra("request", "running");
		sendBroadcast(pendingIntent);
		if (logRunning) {
			if (LogAlarms.isWarningIntentActive(this)) {
				openPowerSettings();
			}
			// With the block preference on, a log found running on restore is stopped.
			if (blockPref) {
				stopLogging(true);
			}
		}
	}

}
