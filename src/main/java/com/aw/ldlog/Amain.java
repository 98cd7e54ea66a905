package com.aw.ldlog;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.aw.ldlogFree.R;

/**
 * Main activity of the app.
 */
public class Amain extends Activity {

	/** Recalculates the statistics of a route in the background. */
	public class RouteRecalcTask extends AsyncTask<Integer, Integer, Integer> {
		int tripId = 0;
		boolean notify = false;

		RouteRecalcTask(int id, boolean wasNeeded) {
			super();
			tripId = id;
			notify = wasNeeded;
		}

		@Override
		protected Integer doInBackground(Integer... unused) {
			// A tripId of zero or less skips the update, but onPostExecute still clears the flags
			// and reloads the current tab.
			if (tripId > 0) {
				TripDatabase.updateRouteStats(
						((App) Amain.this.getApplication()).getDbHelper().getWritableDatabase(), tripId, sailingMode);
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer x) {
			// All four tab flags are cleared before refreshTabs, otherwise refreshTabs would see
			// the current tab as loaded and skip the reload.
			clearBusyFlags();
			setProgressVisible(false);
			refreshTabs();
			// The toast is shown only when the caller passed wasNeeded as true.
			if (notify) {
				showToast(getString(R.string.T_Recalculating_Route));
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/** Creates a zip file in the background and shares it afterwards. */
	public class ZipExportTask extends AsyncTask<Integer, Integer, String> {
		String sourcePath;
		String fileName;

		ZipExportTask(String dir, String fName) {
			super();
			sourcePath = dir;
			fileName = fName;
		}

		@Override
		protected String doInBackground(Integer... unused) {
			String zipPath = "";
			try {
				// Any exception leaves zipPath as the empty string, which onPostExecute takes as
				// failure.
				zipPath = ZipExporter.zipDirectory(sourcePath, fileName);
			} catch (Exception ignored) {
			}
			return zipPath;
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}

		@Override
		protected void onPostExecute(String filePath) {
			setProgressVisible(false);
			// An empty path means the zip could not be created; only a non-empty path is shared.
			if (!filePath.equals("")) {
				showToast(getString(R.string.T_CSV_Zip_File_created));
				shareFile(filePath);
			}
			else {
				showToast(getString(R.string.T_CSV_Zip_File_could_not_be_created));
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	public ProgressBar progressBar;
	private RouteRecalcTask recalcTask;
	private LoadListTask listTask;
	private LoadNamesTask namesTask;
	private LoadPathsTask pathsTask;
	private ZipExportTask exportTask;
	private TripSummaryTask loadTask;
	private KmlExportTask dataHelper;
	private ReportExportTask kmzTask;
	private WaypointTableLoader exportTask2;
	private View currentView;
	private View nextView;
	private TabHost tabHost;
	/** The state bar. */
	private TextView statusView;
	private LinearLayout mainLayout;
	private Intent pendingIntent;
	public String selectedPath;
	private LinearLayout buttonBar;
	private Button firstButton;
	private Button secondButton;
	private Button thirdButton;
	private Button fourthButton;
	private Button fifthButton;
	private Button sixthButton;
	private int lastTabIndex = 2;
	private int currentTabIndex = 2;
	private int savedTabIndex = 2;
	private boolean tabSwitched = false;
	private boolean clickGuard = false;
	private int contextTabIndex = -1;
	public boolean refreshNeeded = false;
	private int activeRoute = 1;
	private int activeRoute2 = 1;
	public int currentRoute = 1;
	public int selectedTab = 0;
	public boolean dataChanged = false;
	private int listPosition = 0;
	private int listOffset = 0;
	private int waypointShowCount = 20;
	/**
	 * Starts equal to waypointShowCount (20). toggleAutoStart sets it to 0 and
	 * restoreWaypointLimit resets it.
	 */
	private int defaultMaxWaypoints = waypointShowCount;
	private int defaultLogId = 1;
	private int currentLogId = defaultLogId;
	private boolean autoStart = false;
	private boolean gpsRunning = false;
	private boolean autoStart2 = true;
	private boolean firstResume = true;
	private boolean showLoggingHint = true;
	private boolean shortTitle = true;
	private boolean shortDescription = true;
	private boolean narrowDescription = true;
	public int selectedItem = 0;
	public boolean isRecording = false;
	private boolean resetOnUpdate = false;
	private boolean loggingActive = false;
	private boolean scheduled = false;
	private boolean waypointActive = false;
	private boolean gpsInitRunning = false;
	private int unitDistSpeed = 0;
	private int unitPosition = 1;
	private int unitDateTime = 0;
	private int unitAltitude = 0;
	private int unitDepth = 1;
	private int unitCourse = 0;
	private int foresailUnit = 0;
	private int unitWindStrength = 0;
	private int temperatureUnit = 0;
	/** language, used for exports. */
	private String language = "en";
	private boolean sailingMode = false;
	private float zoomFactor = 1.0f;
	private boolean hintsEnabled = true;
	private boolean introEnabled = true;

	/** Marks the data of a tab as loaded. */
	private boolean[] destinationSet = { false, false, false, false };

	/** holds start time for logging. Used to schedule auto start. */
	private long autostartLogTime = 0L;
	/** The default interval for logging. In milliseconds. */
	private int logIntervalMs = 1000 * 60 * 3;// 3 min
	private int timeoutMs = 1000 * 60 * 2; // 2 min
	/** Minimum gps signal accuracy for a waypoint. */
	private int gpsAccuracyMin = 50;
	/** Minimum distance from current position for creating a waypoint. */
	private int gpsSkipWpDist = 100;
	private int fixCount = 0;
	private int gpsFixNr = 0;
	private int altitudeMode = 0;
	private int gpsMinSnr = 0;
	private boolean gpsLedNotification = false;
	private boolean alarmFixApplied = false;
	private boolean alarm10SecFix = true;
	private boolean autoSaved = false;
	private int gpsErrorCount = 0;
	private int gpsTimeoutMs = 1000 * 60 * 7; // 7 min
	private int gpsAccuracyMin2 = 150;
	private boolean beepEnabled = false;
	private boolean actionModeActive = false;
	private ContentValues pendingValues = new ContentValues();
	private int listLimit = 20;
	private Handler handler = new Handler();
	private boolean firstLoad = true;
	private boolean blockPref = false;
	private int compassCalls = 0;
	private int pendingAction = 0;
	private AlertDialog activeDialog = null;
	private int animDuration = 200;
	private int animDuration2 = 200;
	private boolean animationRunning = false;
	private boolean trackingOn = false;
	private int alarmInterval = 30;
	private int gpsTimeout = 5000;
	private int dialogTimer = 0;
	private int pendingRouteAction = 0;
	private String pendingPhotoPath = "";
	private boolean alarmSet = false;
	private int errorCount = 0;
	private int exportRouteId = 0;

	public final Runnable releaseClickGuard = new Runnable() {
		@Override
		public void run() {
			// Clears the guard so clicks are handled again.
			clickGuard = false;
		}
	};

	/** Receives the state broadcasts of the gps service and the log alarms. */
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("gps_service") != null) {
				String state = intent.getStringExtra("gps_service");
				int wpStatus = intent.getIntExtra("wp_status", 0);
				int trackingStatus = intent.getIntExtra("tracking_status", 0);
				// Each state sets checkTracking (whether trackingStatus is applied) and initDone
				// (whether the init state ends).
				boolean checkTracking;
				boolean initDone;
				if (state.equals("updated")) {
					// Clearing the flags of tabs 0 and 1 makes refreshTabs load them again instead
					// of keeping old data.
					if (resetOnUpdate) {
						destinationSet[0] = false;
						destinationSet[1] = false;
					}
					updateViews(false, true, true);
					checkTracking = false;
					initDone = true;
				} else if (state.equals("busy")) {
					showToast(getString(R.string.UM_GPS_Service_busy));
					checkTracking = true;
					initDone = false;
				} else if (state.equals("single_wp")) {
					checkTracking = false;
					initDone = false;
				} else if (state.equals("init_gps")) {
					gpsInitRunning = true;
					updateInitState();
					checkTracking = false;
					initDone = false;
				} else if (state.equals("wp_stopped")) {
					checkTracking = true;
					initDone = true;
				} else if (state.equals("stopped")) {
					checkTracking = false;
					initDone = true;
				} else if (state.equals("failed")) {
					showToast(getString(R.string.UM_GPS_Service_failed));
					checkTracking = true;
					initDone = true;
				} else if (state.equals("last_trackpoint")) {
					if (resetOnUpdate) {
						destinationSet[0] = false;
						destinationSet[1] = false;
					}
					updateViews(false, false, true);
					checkTracking = true;
					initDone = false;
				} else {
					if (state.equals("forceTrackingOff")) {
						openPowerSettings();
					}
					checkTracking = true;
					initDone = false;
				}
				// A wp_status of 0 means the extra is missing and the button stays as it is; 1
				// means inactive, and any larger value means active.
				if (wpStatus > 0) {
					if (wpStatus == 1) {
						waypointActive = false;
					} else {
						waypointActive = true;
					}
					updateWaypointButton();
				}
				// trackingStatus uses the same 0 / 1 / larger rule, but only for states that set
				// checkTracking.
				if (checkTracking && trackingStatus > 0) {
					if (trackingStatus == 1) {
						trackingOn = false;
					} else {
						trackingOn = true;
					}
					updateTrackingButton();
				}
				if (initDone) {
					gpsInitRunning = false;
					updateInitState();
				}
			} else if (intent.getStringExtra("log_alarm") != null) {
				String alarm = intent.getStringExtra("log_alarm");
				if (alarm.equals("started_after_schedule")) {
					scheduled = false;
					updateLoggingButton();
					showToast(getString(R.string.T_GPS_logging_started_by_schedule));
				}
				if (alarm.equals("warn_missing_log_times")) {
					openPowerSettings();
				}
				if (alarm.equals("warn_no_alarm")) {
					openPowerSettings();
				}
			}
		}
	};

	public final Runnable startLoggingRunnable = new Runnable() {
		@Override
		public void run() {
			startLogging();
		}
	};

	private void showNoLicenseDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.D_T_No_License_vFree);
		dialog.setMessage(R.string.D_M_No_License_vFree);
		getString(R.string.Buy_LDLog, getString(R.string.app_name_dialogs));
		dialog.setNeutralButton(getString(R.string.Buy_LDLog_vFree), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				String appPackageName = getPackageName();
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});
		dialog.setPositiveButton(R.string.OK, null);
		AlertDialog dlg = dialog.create();
		dlg.show();
	}

	private void showStartupHintDialog() {
		final View checkBoxView = getLayoutInflater().inflate(R.layout.alertdialogcheckbox, null);
		CheckBox alertCheckBox = (CheckBox) checkBoxView.findViewById(R.id.AdCheckbox);
		alertCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// The choice is saved on every change of the checkbox, whichever button closes the
				// dialog.
				saveSamsungInstallNotified(isChecked);
			}
		});
		TextView alertMessageService = (TextView) checkBoxView.findViewById(R.id.AdCheckboxText);
		alertMessageService.setText(R.string.Do_not_show_again);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.D_T_StartUpHint_Samsung_AlarmClockFix);
		dialog.setMessage(R.string.D_M_StartUpHint_Samsung_AlarmClockFix);
		// Yes and No both start logging; Yes enables the alarm clock fix first. Cancel only shows
		// a toast.
		dialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				enableAlarmClockFix();
				startLogging();
			}
		});
		dialog.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startLogging();
			}
		});
		dialog.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showToast(getString(R.string.T_Logging_Canceled));
			}
		});
		dialog.setView(checkBoxView);
		AlertDialog dlg = dialog.create();
		dlg.show();
		// stretch the dialog content to the full width
		try {
			View parent = (View) dlg.findViewById(R.id.AdLayout)
					.getParent().getParent();
			if (parent != null)
				parent.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		} catch (Exception ignored) {
		}

	}

	private void showTrackingHintDialog() {
		final View checkBoxView = getLayoutInflater().inflate(R.layout.alertdialogcheckbox, null);
		CheckBox alertCheckBox = (CheckBox) checkBoxView.findViewById(R.id.AdCheckbox);
		alertCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				saveTrackingHint(isChecked);
			}
		});
		TextView alertMessageService = (TextView) checkBoxView.findViewById(R.id.AdCheckboxText);
		alertMessageService.setText(R.string.Do_not_show_again);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.D_T_Tracking_Hint);
		dialog.setMessage(R.string.D_M_Tracking_Hint);
		dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Tracking is switched on only through OK; Cancel closes the dialog and changes
				// nothing.
				setTrackingOn(true);
			}
		});
		dialog.setNegativeButton(R.string.Cancel, null);
		dialog.setView(checkBoxView);
		AlertDialog dlg = dialog.create();
		dlg.show();
		// stretch the dialog content to the full width
		try {
			View parent = (View) dlg.findViewById(R.id.AdLayout)
					.getParent().getParent();
			if (parent != null)
				parent.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		} catch (Exception ignored) {
		}

	}

	private void openPowerSettings(){
		LogAlarms.sendWarningIntent(Amain.this);
	}

	private void startLogging() {
		if (checkGpsAvailable(101)) {
			// When blockPref is set, the license dialog is shown instead of starting logging.
			if (!blockPref) {
				// The trip update flag is reset before the alarm starts, so logging begins from a
				// cleared state.
				endTripUpdate();
				int minUsedInterval = LogAlarms.startLogAlarm(this, 0, 0L, 0L, logIntervalMs, logIntervalMs, fixCount,
						activeRoute2, timeoutMs, timeoutMs, gpsAccuracyMin, gpsSkipWpDist, gpsFixNr,
						altitudeMode, gpsMinSnr, gpsLedNotification, alarmFixApplied, alarm10SecFix, 0, autoSaved,
						gpsErrorCount, beepEnabled, 0);
				loggingActive = true;
				updateLoggingButton();
				// Intervals of a minute or more are shown in whole minutes, rounded to the nearest
				// one: 150000 ms gives 2.5 and shows 3. Shorter intervals get a message without a
				// number.
				if (minUsedInterval >= 60000) { // show whole minutes
					showToast(String.format(
							getString(R.string.T_GPS_logging_started),
							String.valueOf(Math.round(minUsedInterval / 60000f))
					));
				} else {
					showToast(getString(R.string.T_GPS_logging_started_Short));
				}
				startGpsService("logStart", 0, NavFormat.adjustLimit(minUsedInterval, timeoutMs));
				LogAlarms.scheduleBlockCheck(Amain.this);
				startService(new Intent(getApplicationContext(), ScheckBlockAlarm.class));
			} else {
				showNoLicenseDialog();
			}
		}
	}

	/** schedule logging alarm. */
	private void scheduleLogging() {
		if (!blockPref) {
			// Runs only when logging is not already active and the start time is still in the
			// future. checkGpsAvailable is evaluated last, so it runs only when both of these
			// hold.
			if (!loggingActive && autostartLogTime > System.currentTimeMillis() && checkGpsAvailable(105)) {
				scheduled = LogAlarms.scheduleLogAlarm(this, autostartLogTime, unitDateTime, logIntervalMs,
						logIntervalMs, fixCount, activeRoute2, timeoutMs, timeoutMs, gpsAccuracyMin,
						gpsSkipWpDist, gpsFixNr, altitudeMode, gpsMinSnr, gpsLedNotification,
						alarmFixApplied, alarm10SecFix, autoSaved, gpsErrorCount, beepEnabled, trackingOn,
						alarmInterval, gpsTimeout
				);
				showToast(getString(R.string.T_Log_Scheduling_started));
				LogAlarms.scheduleBlockCheck(Amain.this);
				startService(new Intent(getApplicationContext(), ScheckBlockAlarm.class));
			}
		} else {
			showNoLicenseDialog();
		}
	}

	private void confirmCancelInit() {
		AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(this);
		confirmationDialog.setTitle(R.string.D_T_Cancel_Initialization);
		confirmationDialog.setMessage(R.string.D_M_Cancel_Initialization);
		confirmationDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				// OK hides the menu and stops the waypoint with true; confirmCancelWaypoint does
				// the same with false.
				setMenuVisible(false);
				stopWaypoint(true);
			}
		}).setNegativeButton(R.string.Cancel, null);
		confirmationDialog.show();
	}

	private void confirmCancelWaypoint() {
		// Shows the dialog only while a waypoint is active.
		if (waypointActive) {
			AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(this);
			confirmationDialog.setTitle(R.string.D_T_Cancel_Waypoint);
			confirmationDialog.setMessage(R.string.D_M_Cancel_Waypoint);
			confirmationDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					setMenuVisible(false);
					stopWaypoint(false);
				}
			}).setNegativeButton(R.string.Cancel, null);
			confirmationDialog.show();
		}
	}

	private void clearBusyFlags() {
		destinationSet[0] = false;
		destinationSet[1] = false;
		destinationSet[2] = false;
		destinationSet[3] = false;
	}

	/** Shows the remaining free uses, or the limit dialog once they are used up. */
	private void checkEntryQuota() {
		if (requestStoragePermission(242)) {
			int counter = TripDatabase.getEntryCount(
					((App) getApplication()).getDbHelper().getReadableDatabase(), activeRoute2);
			// Five free entries: a counter of 3 shows 2 remaining, and from 5 on the limit dialog
			// is shown instead.
			if (counter < 5) {
				showFreeEntryInfo(5 - counter);
			} else {
				FreeVersionDialogs.showEntryLimitReached(this);
			}
		}
	}

	private void toggleGps() {
		setMenuVisible(false);
		if (gpsRunning) {
			stopGps();
		} else {
			startGps();
		}
	}

	private void toggleAutoStart() {
		setMenuVisible(false);
		currentLogId = defaultLogId;
		// XOR with true flips the flag.
		autoStart ^= true;
		if (autoStart) {
			// A limit of 0 is passed to the waypoint loader while autoStart is on. Switching it
			// off restores the limit.
			defaultMaxWaypoints = 0;
		} else {
			restoreWaypointLimit();
		}
		// Clearing the flag of tab 3 makes refreshTabs reload it.
		destinationSet[3] = false;
		isRecording = true;
		refreshTabs();
	}

	private void startReport() {
		// A running summary task is cancelled before the new one starts, so only one runs at a
		// time.
		cancelLoadTask();
		loadTask = new TripSummaryTask(this, "", language, unitDistSpeed, unitPosition, unitDateTime, sailingMode);
		loadTask.execute();

	}

	/** Stops the running loaders and reloads the data of the current tab. */
	private void refreshTabs(){
		// The running loaders are cancelled first so an older result does not arrive after the new
		// one.
		cancelLogTask();
		cancelExportTask2();
		// Only the loader of the current tab (0 to 3) starts, and only while its flag in
		// destinationSet is false.
		if (currentTabIndex == 0 && !destinationSet[0]) {
			startReport();
		}
		if (currentTabIndex == 1 && !destinationSet[1]) {
			startRouteLoad();
		}
		if (currentTabIndex == 2 && !destinationSet[2]) {
			startTripLoad();
		}
		if (currentTabIndex == 3 && !destinationSet[3]) {
			startTrackingTask();
		}
	}

	private void markUpgradeWarned() {

		// The fields and the stored preferences are set to the same values so they agree before
		// the next read. The preference values are written as strings "0" and "1".
		alarm10SecFix = false;
		alarmFixApplied = true;
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(Amain.this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("updateToV741SamsungFixWarned", true);
		editor.putString("use_alarm_10sec_fix", "0");
		editor.putString("use_alarm_clock_fix", "1");
		editor.commit();
	}

	private boolean checkCompassQuota() {
		boolean allow = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The counter is only read here. Below 5 the call is allowed and the rest is shown: a
		// counter of 1 shows 4.
		int counter = prefs.getInt("vFreeCompassCalls", 0);

		if (counter < 5) {
			showFreeCompassInfo(5 - counter);
			allow = true;
		} else {
			FreeVersionDialogs.showCompassLimitReached(this);
		}
		return allow;
	}

	private void openMap() {
		FreeVersionDialogs.showAdditionalFeatures(this);
	}

	private void stopTracking() {
		// The field and the stored tracking_on flag are both set to false before the limit dialog
		// is shown.
		trackingOn = false;
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);

		updateTrackingButton();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("tracking_on", false);
		editor.commit();
		FreeVersionDialogs.showTrackingLimitReached(this);
	}

	private void openDataViewer() {
		if (!requestStoragePermission(208)) {
			return;
		}
		// The gallery is limited to the active route only on tabs 2 and 3; on other tabs 0 is
		// passed.
		int photoRouteId = currentTabIndex == 2 || currentTabIndex == 3 ? activeRoute : 0;
		PhotoUtils.openGallery(this, "", "", unitDateTime, photoRouteId, 0);
	}

	private void startTrackingTask(){
		// Cancels the previous loader so only one waypoint table load runs at a time.
		cancelExportTask2();
		exportTask2 = new WaypointTableLoader(this, language, isRecording, autoStart, autoStart2, firstResume,
				showLoggingHint, shortTitle, shortDescription, narrowDescription,
				unitDistSpeed, unitPosition, unitDateTime, foresailUnit, unitWindStrength, temperatureUnit, sailingMode
		);
		exportTask2.execute(activeRoute, defaultMaxWaypoints, waypointShowCount, currentLogId);
	}

	private void openDestinations() {
		Intent intent = new Intent(this, Adestinations.class);
		intent.putExtra("language", language);
		intent.putExtra("unit_dist_speed", unitDistSpeed);
		intent.putExtra("unit_datetime", unitDateTime);
		intent.putExtra("unit_position", unitPosition);
		startActivityForResult(intent, 7);
	}

	private void openPreferences(){
		hideInfoBar();
		startActivityForResult(new Intent(this, AprefsMain.class), 2);
	}

	private Animation slideOutLeft() {
		// Slides the view from its place to one parent width to the left; y does not change.
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		setupAnimation(animation);
		return animation;
	}

	private Animation slideOutRight() {
		// Slides the view one parent width to the right; y does not change.
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		setupAnimation(animation);
		return animation;
	}

	private void enableTracking() {
		// The fields match the stored values: 3 minutes here and "3" in wp_log_interval_time,
		// 30000 ms here and "30" seconds in tp_interval.
		logIntervalMs = 1000 * 60 * 3;
		gpsTimeout = 30000;
		trackingOn = true;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("wp_log_interval_time", "3");
		editor.putString("tp_interval", "30");
		editor.putBoolean("tracking_on", true);
		updateTrackingButton();
		editor.commit();
	}

	private void resetMapDisplayPrefs(){
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("mapDisplay_show_only_entry_wps", false);
		editor.putBoolean("mapDisplay_hide_all_wp", false);
		editor.putBoolean("mapDisplay_display_photos_always", false);
		editor.putBoolean("mapDisplay_hide_photos", false);
		editor.putBoolean("mapDisplay_hide_times", false);
		editor.putBoolean("mapDisplay_hide_wp_info", false);
		editor.putBoolean("mapDisplay_hide_acc_radius", false);
		editor.putBoolean("mapDisplay_hide_track_path", false);
		editor.putBoolean("mapDisplay_hide_destinations", false);
		editor.commit();
	}

	private void resetWaypointSelection() {
		alarmSet = false;
		contextTabIndex = -1;
	}

	private void endTripUpdate(){
		SQLiteDatabase db = ((App) getApplication()).getDbHelper().getWritableDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				// Resets the updated flag of the trip row with id 1 inside a transaction. Any
				// exception skips setTransactionSuccessful, so endTransaction rolls the update
				// back and the error is dropped.
				db.execSQL("UPDATE trip SET updated=0 WHERE id=1");
				db.setTransactionSuccessful();
			} catch(Exception exc) {
			} finally {
				db.endTransaction();
			}
		}
	}
}
