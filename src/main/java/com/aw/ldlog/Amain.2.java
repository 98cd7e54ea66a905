package com.aw.ldlog;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;

import com.aw.ldlogFree.R;

//--------------------------------------------------------------------------------------------------------
public class Amain extends Activity {
	public boolean blockEnabled = false;
	private int activeRoute = 1;
	private int activeRoute2 = 1;
	public int displayMode2 = 1;
	public boolean dirty = false;
	private int lastRouteViewId = 0;
	private int lastWaypointViewId = 0;
	private int waypointShowCount = 20;
	/**
	 * Copied back into defaultMaxWaypoints and currentLogId by resetTrackingIfIdle.
	 */
	private int defaultMaxWaypoints = waypointShowCount;
	private int defaultCount = 1;
	private int currentLogId = defaultCount;
	private boolean autoStart = false;
	private boolean gpsRunning = false;
	private boolean autoStart2 = true;
	private boolean firstResume = true;
	private boolean showLoggingHint = true;
	private boolean shortTitle = true;
	private boolean shortDescription = true;
	private boolean narrowDescription = true;
	public boolean isRecording = false;
	private boolean hasActiveRoute = false;
	private boolean loggingActive = false;
	private boolean scheduled = false;
	private boolean waypointActive = false;
	private boolean gpsInitRunning = false;
	private int unitDistSpeed = 0;
	private int unitPosition = 1;
	private int unitDateTime = 0;
	private int unitAltitude = 0;
	private int foresailUnit = 0;
	private int temperatureUnit = 0;
	private String language = "en";
	private boolean sailingMode = false;
	private float zoomFactor = 1;
	private boolean autoScroll = true;
	private boolean autoSave = true;
	/**
	 * One flag per slot, indices 0 to 3. onActivityResult clears them before refreshTabs.
	 */
	private boolean[] destinationSet = {false, false, false, false};
	/**
	 * 180000 ms is 3 minutes.
	 */
	private int logIntervalMs = 180000;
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
	/**
	 * 420000 ms is 7 minutes.
	 */
	private int gpsTimeoutMs = 420000;
	private int gpsAccuracyMin2 = 150;
	private boolean beepEnabled = false;
	private boolean actionModeActive = false;
	
	private ContentValues updateValues = new ContentValues();
	public final Runnable loggingStarter = new Runnable() {
		public void run() { startLogging(); }
	};
	private Handler uiHandler = new Handler();
	private boolean firstRun = true;
	private int animDuration = 200;
	private boolean trackingOn = false;
	private int dialogTimer = 0;
	private int pendingRouteAction = 0;
	private boolean alarmSet = false;
	private RouteDataTask helper = null;
	private ImportTask dataHelper = null;
	private RouteStatusHelper kmzTask = null;
	private RouteListLoader logRouter = null;
	private TabHost tabHost;
	private LinearLayout menuLayout;
	private TextView statusView;
	private Button loggingButton;
	private Button startButton;
	private Button stopButton;
	private Button waypointButton;
	private Button photoButton;
	private Button menuButton;
	private Intent pendingIntent;

//--------------------------------------------------------------------------------------------------------
	private void resetWaypointDisplay() {
		// All six waypoint display flags go back to true and are saved at once.
		showLoggingHint = true;
		shortTitle = true;
		shortDescription = true;
		narrowDescription = true;
		firstResume = true;
		autoStart2 = true;
		saveWaypointPrefs();
	}

//--------------------------------------------------------------------------------------------------------
	private void resetTracking() {
		// With both flags cleared here, the idle check in resetTrackingIfIdle always passes, so
		// this always restores the defaults and sets isRecording.
		autoStart = false;
		gpsRunning = false;
		autoStart = false;
		resetTrackingIfIdle();
	}

	private void resetTrackingIfIdle() {
		// Defaults are restored only when neither flag is set. Other callers that leave either
		// flag true keep the current counts.
		if(!gpsRunning && !autoStart) {
			defaultMaxWaypoints = waypointShowCount;
			currentLogId = defaultCount;
			isRecording = true;
		}
	}

//--------------------------------------------------------------------------------------------------------
	// Stops logging and starts it again after 1.5 s
	private void scheduleRefresh() {
		// Logging is stopped now and restarted by loggingStarter on uiHandler 1500 ms later.
		stopLogging(true);
		uiHandler.postDelayed(loggingStarter, 1500);
	}

//----------------------------------------------------------------------------------------------------------
	private void startTripLoad() {
		// Any running save task is cancelled before a new RouteDataTask is created.
		cancelSaveTask();
		helper = new RouteDataTask(this, language, unitDistSpeed,
			unitPosition, unitDateTime, sailingMode);
		helper.execute(new Integer[] {Integer.valueOf(activeRoute)});
	}

//----------------------------------------------------------------------------------------------------------
	private void startRouteLoad() {
		// Any running log task is cancelled before a new RouteListLoader is created.
		cancelLogTask();
		logRouter = new RouteListLoader(this, language, unitDistSpeed, unitDateTime, sailingMode);
		logRouter.execute(new Integer[] {Integer.valueOf(activeRoute), Integer.valueOf(activeRoute2)});
	}

//----------------------------------------------------------------------------------------------------------
	// Saves the database to a file
	private boolean saveDatabaseToFile() {
		boolean fileSaved = false;
		// Each caller passes its own request code (202 to 205). When permission is not yet
		// granted, nothing is exported and false is returned.
		if(requestStoragePermission(204)) {
			SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
			String fileName = ExportFiles.exportTrip(this, db);
			// An empty file name from exportTrip means the export failed.
			if(!fileName.equals("")) {
				showToast(String.format(getString(R.string.T_Saving_DB_to_Xfile_ok), fileName));
				fileSaved = true;
			} else {
				showToast(getString(R.string.T_Saving_DB_failed));
			}
		}
		return fileSaved;
	}

	private void exportAndReset() {
		if(requestStoragePermission(205)) {
			// The trip is edited with argument 0 only after the file was actually written.
			// saveDatabaseToFile checks permission again, with code 204.
			if(saveDatabaseToFile()) {
				editTrip(0);
			}
		}
	}

	private void openStorageSettings() {
		FreeVersionDialogs.showNotAvailableInFree(this);
	}

//----------------------------------------------------------------------------------------------------------
	private void finalizeTrip() { 
		// Saving the trip is offered only when isAnyAppInstalled is true. Otherwise the
		// not-available dialog is shown.
		if(FreeVersionDialogs.isAnyAppInstalled(this)) {
			if(requestStoragePermission(203)) { 
				if(saveDatabaseToFile()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.D_T_finalize_save_trip_Vfree);
					builder.setMessage(R.string.D_M_finalize_save_trip_Vfree);
					builder.setPositiveButton(R.string.OK, null);
					builder.show();
				}
			}
		} else {
			FreeVersionDialogs.showTripSavingNotAvailable(this);
		}
	}

	private void showReportOptions() {
		if(requestStoragePermission(202)) {
			CharSequence[] items = {
				getString(R.string.CM_Report_Textfile),
				getString(R.string.CM_Report_HTML_Optimized),
				getString(R.string.CM_Report_HTML),
				getString(R.string.CM_Report_HTML_Thumbs),
				getString(R.string.CM_Report_HTML_Text),
				getString(R.string.CM_Report_CSV) };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.CM_Report_Options)
				.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The mapping depends on the item order above. Index 0 gives mode 1, indices 1
					// to 4 give mode 2 with strHTML 2, 1, 3 and 0, and index 5 gives mode 3.
					int mode = 1;   // Textfile
					int strHTML = 0;
					if(which > 0 && which < 5) {
						mode = 2;   // HTML variants
						if(which == 1) strHTML = 2;
						if(which == 2) strHTML = 1;
						if(which == 3) strHTML = 3;
					}
					if(which == 5) {
						mode = 3;  // CSV
					}
					exportReport(mode, strHTML, true);
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

//--------------------------------------------------------------------------------------------------------
	private void saveWaypointPrefs() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor sharedPrefsEdit = sp.edit();
		// Preference keys and fields pair as written here. Keep this in step with
		// showWaypointDisplayOptions and resetWaypointDisplay. commit writes synchronously.
		sharedPrefsEdit.putBoolean("waypoints_show_desc", autoStart2);
		sharedPrefsEdit.putBoolean("waypoints_show_data_row", firstResume);
		sharedPrefsEdit.putBoolean("waypoints_show_photos", showLoggingHint);
		sharedPrefsEdit.putBoolean("waypoints_short_title", shortTitle);
		sharedPrefsEdit.putBoolean("waypoints_short_description", shortDescription);
		sharedPrefsEdit.putBoolean("waypoints_description_narrow", narrowDescription);
		sharedPrefsEdit.commit();
	}

//----------------------------------------------------------------------------------------------------------
	private void showEventWaypointDialog() {
		if(checkGpsAvailable(103)) {
			CharSequence[] items = { getString(R.string.CM_Event_WP_Standard),
				getString(R.string.CM_Event_WP_Photos),
				getString(R.string.CM_Event_WP_Entry),
				getString(R.string.CM_Event_WP_From_Template)
			};
			CharSequence[] items2 = { getString(R.string.CM_Event_WP_Standard),
				getString(R.string.CM_Event_WP_Photos),
				getString(R.string.CM_Event_WP_Entry),
				getString(R.string.CM_Event_WP_From_Template),
				getString(R.string.CM_Event_WP_Engine_ON),
				getString(R.string.CM_Event_WP_Engine_OFF)
			};
			// items2 is items plus the two engine entries, so indices 4 and 5 can only be picked
			// in sailing mode.
			if(sailingMode) {
				items = items2;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.CM_Event_WP_take_Event_WP);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0) {
						addEventWaypoint("standard", "");
					}
					if(which == 1) {
						// Picking photos goes through checkCallQuota instead of addEventWaypoint.
						checkCallQuota();
					}
					if(which == 2) {
						addEventWaypoint("with_entries", "");
					}
					if(which == 3) {
						showTemplatesDialog();
					}
					if(which == 4) {
						addEventWaypoint("engine_on", "");
					}
					if(which == 5) {
						addEventWaypoint("engine_off", "");
					}
					// The menu is hidden after any choice.
					setMenuVisible(false);
					dialog.dismiss();
				}
			});
			AlertDialog d = builder.create();
			d.show();
		}
	}

//--------------------------------------------------------------------------------------------------------
	// Loads the id of the newest route and the number of all routes
	private void loadLastRouteId() {
		int newValue = 1;
		SQLiteDatabase db = ((App) getApplication()).getDatabase().getReadableDatabase();
		if(db != null) {
			db.beginTransaction();
			try {
				// just load the greatest id - which is the last route created
				String curs = "SELECT id, name FROM routes ORDER BY id DESC";
				Cursor c = db.rawQuery(curs, null);
				if(c.moveToFirst()) {
					newValue = c.getInt(c.getColumnIndex("id"));
					activeRoute2 = newValue;
					activeRoute = newValue;
				}
				// Row count of the routes table, 0 when empty. If the query throws, the exception
				// is swallowed and displayMode2 keeps its old value.
				newValue = c.getCount();
				displayMode2 = newValue;
				c.close();
				db.setTransactionSuccessful();
			} catch(Exception e) {
			} finally { db.endTransaction(); }
		}
	}

//--------------------------------------------------------------------------------------------------------
	private void enableAlarmClockFix() {
		alarmFixApplied = true;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor sharedPrefsEdit = sp.edit();
		sharedPrefsEdit.putString("use_alarm_clock_fix", "1");  // "1" enables the fix
		sharedPrefsEdit.commit();
	}

//--------------------------------------------------------------------------------------------------------
	private void updateGpsButton() {
		if(gpsInitRunning) {
			photoButton.setText(R.string.MB_Stop_GPS_Initialization);
			photoButton.setBackgroundResource(R.drawable.sel_binitgps_active);
		} else {
			photoButton.setText(R.string.MB_Initialize_GPS);
			photoButton.setBackgroundResource(R.drawable.sel_binitgps);
		}
	}

	private void updateLoggingButton() {
		if(loggingActive) {
			// During scheduled logging startButton is hidden and the button label offers to stop
			// the schedule.
			if(!scheduled) {
				loggingButton.setText(R.string.MB_Stop_Logging);
				startButton.setVisibility(View.VISIBLE);
			} else {
				loggingButton.setText(R.string.MB_Stop_Log_Schedule);
				startButton.setVisibility(View.GONE);
			}
			loggingButton.setBackgroundResource(R.drawable.sel_blogging_active);
		} else {
			loggingButton.setText(R.string.MB_Start_Logging);
			loggingButton.setBackgroundResource(R.drawable.sel_blogging);
		}
	}

	private void updateRouteRows() {
		TableRow row;
		if(sailingMode == false) {
			row = (TableRow) findViewById(R.id.tripSF1);
			row.setVisibility(View.GONE);
			row = (TableRow) findViewById(R.id.tripSF2);
			row.setVisibility(View.GONE);
			row = (TableRow) findViewById(R.id.tripSF3);
			row.setVisibility(View.GONE);
			row = (TableRow) findViewById(R.id.routeSF1);
			row.setVisibility(View.GONE);
			row = (TableRow) findViewById(R.id.routeSF2);
			row.setVisibility(View.GONE);
			row = (TableRow) findViewById(R.id.routeSF3);
			row.setVisibility(View.GONE);
			TextView tv = (TextView) findViewById(R.id.TVrouteLastHeading);
			tv.setText(getString(R.string.Last_Direction));
		} else {
			row = (TableRow) findViewById(R.id.tripSF1);
			row.setVisibility(View.VISIBLE);
			row = (TableRow) findViewById(R.id.tripSF2);
			row.setVisibility(View.VISIBLE);
			row = (TableRow) findViewById(R.id.tripSF3);
			row.setVisibility(View.VISIBLE);
			row = (TableRow) findViewById(R.id.routeSF1);
			row.setVisibility(View.VISIBLE);
			row = (TableRow) findViewById(R.id.routeSF2);
			row.setVisibility(View.VISIBLE);
			row = (TableRow) findViewById(R.id.routeSF3);
			row.setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.TVrouteLastHeading);
			tv.setText(getString(R.string.Last_Heading));
		}
	}

	private void updateTrackingButton() {
		if(trackingOn) {
			startButton.setText(R.string.MB_track_ON);
			startButton.setBackgroundResource(R.drawable.sel_btracking_active);
		} else {
			startButton.setText(R.string.MB_track_OFF);
			startButton.setBackgroundResource(R.drawable.sel_btracking);
		}
		startButton.setVisibility(View.VISIBLE);
	}

	private void updateWaypointButton() {
		if(waypointActive) {
			stopButton.setText(R.string.MB_Cancel_Current_Waypoint);
			stopButton.setBackgroundResource(R.drawable.sel_bsinglewp_active);
			waypointButton.setVisibility(View.GONE);
			((LinearLayout.LayoutParams) stopButton.getLayoutParams()).weight = 1;
		} else {
			stopButton.setText(R.string.MB_Take_Single_Waypoint);
			stopButton.setBackgroundResource(R.drawable.sel_bsinglewp);
			((LinearLayout.LayoutParams) stopButton.getLayoutParams()).weight = 0.5f;
			waypointButton.setVisibility(View.VISIBLE);
		}
	}

//--------------------------------------------------------------------------------------------------------
	private void showWaypointDisplayOptions() {
		// Multiselection
		CharSequence[] items = {
			getString(R.string.CM_WP_Config_Hide_Desc),
			getString(R.string.CM_WP_Config_Hide_DataRow),
			getString(R.string.CM_WP_Hide_photos),
			getString(R.string.CM_WP_Config_Show_Full_Title),
			getString(R.string.CM_WP_Config_Show_Full_Description),
			getString(R.string.CM_WP_Config_Description_Own_Row)
		};
		// Every item is worded as the opposite of its field, so each field is negated here and
		// again when read back on OK.
		boolean[] checked = {! autoStart2, ! firstResume, ! showLoggingHint, ! shortTitle, ! shortDescription, ! narrowDescription };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.CM_map_display_options);
	   
		builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Item 5 depends on items 3 and 4. Checking 5 checks both, and unchecking 3 or 4
				// unchecks 5. The array and the list view are both updated so the dialog shows the
				// same state it holds.
				if(which == 5 && isChecked) {
					checked[3] = true;
					((AlertDialog) dialog).getListView().setItemChecked(3, true);
					checked[4] = true;
					((AlertDialog) dialog).getListView().setItemChecked(4, true);
				}
				if(which == 3 && ! isChecked) {
					checked[5] = false;
					((AlertDialog) dialog).getListView().setItemChecked(5, false);
				}
				if(which == 4 && ! isChecked) {
					checked[5] = false;
					((AlertDialog) dialog).getListView().setItemChecked(5, false);
				}
			}
	   });
	   
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				ListView lw = ((AlertDialog) dialog).getListView();
				SparseBooleanArray checkedItemPositions = lw.getCheckedItemPositions();
				// Reads the list view's positions, so the field order here must match the item
				// order above.
				autoStart2 = ! checkedItemPositions.get(0);
				firstResume = ! checkedItemPositions.get(1);
				showLoggingHint = ! checkedItemPositions.get(2);
				shortTitle = ! checkedItemPositions.get(3);
				shortDescription = ! checkedItemPositions.get(4);
				narrowDescription = ! checkedItemPositions.get(5);
				saveWaypointPrefs();
				// Index 3 of destinationSet is cleared whenever waypoint display data changes,
				// here and in results for requests 4, 5, 6 and 117, always before refreshTabs.
				destinationSet[3] = false;
				refreshTabs();
			}
		});

		builder.setNegativeButton(R.string.Cancel, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

//--------------------------------------------------------------------------------------------------------
	public void BclickClearRoute(View view) {
		setMenuVisible(false);
		confirmClearRoute(activeRoute);
	}

	public void BclickCompass(View view) {
		if(actionModeActive) {
			setMenuVisible(false);
		} else {
			checkCompassSensors();
		}
	}

	public void BclickDestinations(View view) {
		if(actionModeActive) {
			setMenuVisible(false);
		} else {
			openDestinations();
		}
	}

	public void BclickEditRoute(View view) {
		openRouteEditor(activeRoute);
	}

	public void BclickEditTrip(View view) {
		editTrip(1);
	}

	public void BclickEventWPT(View view) {
		onWaypointAction(view, true);
	}

	public void BclickHideMenu(View view) {
		setMenuVisible(false);
	}

	public void BclickImages(View view) {
		if(actionModeActive) {
			setMenuVisible(false);
		} else {
			openDataViewer();
		}
	}

	public void BclickInitGPS(View view) {
		// GPS initialization is refused while a waypoint or logging is active.
		if(! waypointActive && ! loggingActive) {
			setMenuVisible(false);
			startGps();
		} else {
			showToast(getString(R.string.T_Stop_Logging_or_Waypoint_first));
		}
	}

	public void BclickLogSettings(View view) {
		if(! scheduled) {
			hideInfoBar();
			Intent i = new Intent(this, AprefsLog.class);
			i.putExtra("trackingOn", trackingOn);
			i.putExtra("unit_datetime", unitDateTime);
			i.putExtra("LoggingActive", loggingActive);
			i.putExtra("ActiveRoute", activeRoute2);
			startActivityForResult(i, 1);
		} else {
			showToast(getString(R.string.T_Stop_Log_Schedule_first));
		}
	}

	public void BclickLogging(View view) {
		// Logging cannot be toggled while GPS initialization runs.
		if(! gpsInitRunning) {
			if(loggingActive) {
				confirmStopLogging(scheduled);
			} else {
				setMenuVisible(false);
				// Each check may return false and end the start here. Logging starts only when all
				// three pass.
				if(checkRouteHint("logStart")) {
					boolean startLogging = checkSamsungFix();
					if(startLogging) {
						startLogging = checkLogIntervalWarning();
						if(startLogging) {
							startLogging();
						}
					}
				}
			}
		} else {
			showToast(getString(R.string.T_Stop_GPS_Initialisation_first));
		}
	}

	public void BclickMapRoute(View view) {
		openMapForRoute(activeRoute, 0);
	}

	public void BclickMapTrip(View view) {
		openMapForRoute(0, 0);
	}

	public void BclickNewRoute(View view) {
		hideInfoBar();
		startLogging2();
	}

	public void BclickNewTrip(View view) {
		setMenuVisible(false);
		confirmClearTrip();
	}

	public void BclickOptionsMain(View view) {
		// Only the main options button sets alarmSet before opening the context menu.
		alarmSet = true;
		showContextMenu(view);
	}

	public void BclickOptionsTripRoute(View view) {
		showContextMenu(view);
	}

	public void BclickSettings(View view) {
		openPreferences();
	}

	public void BclickShowHideMenu(View view) {
		if(actionModeActive) {
			setMenuVisible(false);
		} else {
			setMenuVisible(true);
		}
	}

	public void BclickShowMenu(View view) {
		setMenuVisible(true);
	}

	public void BclickSingleWPT(View view) {
		onWaypointAction(view, false);
	}

	public void BclickTitleBar(View view) {
		if(! hasActiveRoute) {
			openHelp();
		} else {
			setMode(activeRoute2);
		}
	}

	public void BclickTracking(View view) {
		if(!trackingOn) {
			App myApp = (App) getApplication();
			SQLiteDatabase db = myApp.getDatabase().getReadableDatabase();
			int nrTWPs = TripDatabase.getUntimedWaypointCount(db, activeRoute2);
			// Tracking allows at most 500 untimed waypoints on activeRoute2. With 320 stored,
			// showTrackingInfo receives 180.
			if(nrTWPs < 500) {
				showTrackingInfo(500 - nrTWPs);
			} else {
				FreeVersionDialogs.showTrackingLimitReached(this);
			}
		} else {
			setTrackingOn(false);
		}
	}

	public void SCclickRoute(View view) {
		openRouteEditor(activeRoute);
	}

	public void SCclickTrip(View view) {
		editTrip(1);
	}

//--------------------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every returning activity first stops logging if it is active and turns off autoSave
		// before the result is handled.
		stopLoggingIfActive(false);
		// Set by every branch that already called refreshTabs; the fallback below refreshes only
		// when no branch did. Requests 115 and 117 are checked after that fallback, so request 117
		// with result 1 refreshes twice.
		boolean reloadMapPrefs = false;  // true once the tabs were refreshed
		autoSave = false;
		
		// reason: log settings returned
		if(requestCode == 1 && resultCode > 0) {
			loadPreferences();
			// Result 1 means the settings changed. The restart prompt appears only for unscheduled
			// logging, and OK restarts logging through scheduleRefresh.
			if(resultCode == 1 && loggingActive && ! scheduled) {
				// Logging is on and the settings were changed
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.D_T_Log_Settings_changed);
				builder.setMessage(R.string.D_M_Log_Settings_changed);
				builder.setPositiveButton(R.string.OK,  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						scheduleRefresh();
					}
				});
				builder.setNegativeButton(R.string.Cancel, null);
				builder.show();
			}
			// Result 2 from log settings starts scheduled logging instead.
			if(resultCode == 2) {
				scheduleLogging();
			}
		}

		if(requestCode == 2 && resultCode == 1) {
			checkVersionAndPrefs();
			clearBusyFlags();
			refreshTabs();
			reloadMapPrefs = true;
		}

		if(requestCode == 3) {
			if(resultCode == 1) {
				if(data != null && data.hasExtra("settingsOverridesChanged")) {
					boolean settingsChanged = data.getBooleanExtra("settingsOverridesChanged", false);
					if(settingsChanged) {
						loadUnits();
						clearBusyFlags();
					}
				}
				destinationSet[0] = false;
				destinationSet[1] = false;
				refreshTabs();
				reloadMapPrefs = true;
			}
			if(resultCode == 2) {
				loadUnits();
				refreshAfterLoad(true);
				UsageTracker.incrementTripCount(this);
				resetWaypointDisplay();
				resetMapDisplayPrefs();
				reloadMapPrefs = true;
			}
		}

		if(requestCode == 4) {
			if(resultCode == 1) {
				destinationSet[1] = false;
				destinationSet[2] = false;
				destinationSet[3] = false;
				refreshTabs();
				reloadMapPrefs = true;
			}
			if(resultCode == 2) {
				refreshAfterLoad(true);
				UsageTracker.incrementRouteCount(this);
				reloadMapPrefs = true;
			}
		}

		if(requestCode == 5) {
			if(resultCode == 1) {
				destinationSet[3] = false;
				refreshTabs();
				reloadMapPrefs = true;
			}
			if(resultCode == 2) {
				startRouteRecalc(activeRoute, false);
				reloadMapPrefs = true;
			}
			if(resultCode == 3) {
				startRouteRecalc(activeRoute, false);
				reloadMapPrefs = true;
			}
		}

		if(requestCode == 6) {
			if(resultCode == 1) {
				destinationSet[0] = false;
				refreshTabs();
				reloadMapPrefs = true;
			}
			if(resultCode == 2) {
				destinationSet[0] = false;
				destinationSet[3] = false;
				refreshTabs();
				reloadMapPrefs = true;
			}
			if(resultCode == 3) {
				clearBusyFlags();
				refreshTabs();
				reloadMapPrefs = true;
			}
			if(resultCode == 4) {
				clearBusyFlags();
				refreshTabs();
				reloadMapPrefs = true;
				// The update time and status are cleared before updateTitle(false) redraws the
				// title.
				updateValues.put("update_time", 0);
				updateValues.put("update_status", "");
				updateTitle(false);
			}
			// For request 6 tracking is reloaded on any result code, as long as loggingActive is
			// still true after the stop above.
			if(loggingActive) {
				reloadTracking();
			}
		}

		if(requestCode == 7 && resultCode == 1) {
			destinationSet[0] = false;
			switchTab2(0);
			refreshTabs();
			reloadMapPrefs = true;
		}

		if(requestCode == 8 && resultCode == 1) {
			checkDatabaseVersion();
			loadUnits();
			switchTab2(0);
			refreshAfterLoad(false);
			resetWaypointDisplay();
			resetMapDisplayPrefs();
		}

		if(! reloadMapPrefs) {
			refreshTabs();
		}
		if(requestCode == 115) {
			if(resultCode == Activity.RESULT_OK) {
				addPhotoToWaypoint();
			} else {
				// When the camera returns without RESULT_OK, the photo dialog is reopened with
				// dialogTimer and the pending photo is saved with false.
				showNewPhotoDialog("", "", dialogTimer, true, false);
				savePendingPhoto(false);
			}
		}
		
		if(requestCode == 117) {
			if(resultCode == 1) {
				destinationSet[3] = false;
				refreshTabs();
			}
			// Cleared after use so the photo dialog opens only once for a pending action.
			if(pendingRouteAction > 0) {
				showNewPhotoDialog("", "", pendingRouteAction, false, false);
				pendingRouteAction = 0;
			}
		}
	}
}
