package com.aw.ldlog;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.aw.ldlogFree.R;

public class Amain extends Activity {

    private BackgroundTask backgroundTask;
    private LoadTask loadTask;
    private SaveTask helper;
    private LogRouterTask logRouter;
    private ExportTask exportTask2;
    private TabHost tabHost;
    private TextView statusView;
    private LinearLayout mainLayout;
    private Intent currentIntent;
    public boolean blockEnabled = false;

    private int activeRoute = 1;       // angezeigte Route
    private int activeRoute2 = 1;    // Route, in der gegenwaertig aufgezeichnet wird
    public int displayMode2 = 1;
    public int lastState = 0;     // Ziel waypoint fuer die Wegpunkt-Funktionen
    public boolean dirty = false;
    private int lastRouteViewId = 0;
    private int lastWaypointViewId = 0;

    private int waypointShowCount = 20;
    private int current_log_id = initialLogId;
    private boolean autoStart2 = true, shortTitle = true, shortDescription = true, narrowDescription = true;

    public int selectedTab = 0;

    public boolean isRecording = false;
    private boolean hasActiveRoute = false;
    private boolean loggingActive = false;
    private boolean scheduled = false;
    private boolean waypointActive = false;
    private boolean gpsInitRunning = false;
    private int routeCount = 0;
    private String language = "en";
    private float zoomFactor = 1;
    private boolean autoScroll = true;
    /**
     * Four slots, and only slot 3 is touched in this class.
     */
    private boolean destinationSet[] = {false,false,false,false};
    private long autostartLogTime = 0;
    /**
     * 180000 ms is 3 minutes.
     */
    private int log_interval_ms = 180000;
    private boolean autoSaved = false;
    private int gpsErrorCount = 0;
    /**
     * 420000 ms is 7 minutes.
     */
    private int gpsTimeoutMs = 420000;
    private boolean actionModeActive = false;
    private ContentValues updateValues = new ContentValues();
    private int pageSize = 20;

    private boolean firstRun = true;
    private int pendingAction = 0;

    // zuletzt angezeigter Warndialog
    private AlertDialog activeDialog = null;
    private int animDuration = 200;
    private int dialogTimer = 0;
    private String pendingPhotoPath = "";


    /**
     * Reads the single trip row with id 1 and clears its updated flag, so each positive flag is
     * handed out once. It returns 0 when there is no database, no row, a zero flag or an
     * exception, and then updateValues keeps the values it last took.
     */
    private int consumeUpdatedCount() {
        int result = 0;
        SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
        if (db == null) return 0;
        // The read and the reset share one transaction. An exception before
        // setTransactionSuccessful rolls back the reset, so the same flag is read again on the
        // next call.
        db.beginTransaction();
        try {
            Cursor c = db.rawQuery("SELECT updated, update_status, update_time FROM trip WHERE id = 1 LIMIT 1", null);
            if (c.moveToFirst()) {
                int updatedFlag = c.getInt(c.getColumnIndex("updated"));
                if (updatedFlag > 0) {
                    updateValues.put("update_time", c.getLong(c.getColumnIndex("update_time")));
                    updateValues.put("update_status", c.getString(c.getColumnIndex("update_status")));
                    // Returns the stored value itself, not just 1, so any positive count passes
                    // through to the caller.
                    result = c.getInt(c.getColumnIndex("updated"));
                    db.execSQL("UPDATE trip SET updated = 0 WHERE id = 1");
                }
            }
            c.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
        return result;
    }

    /**
     * Only a RUNNING task is cancelled, and PENDING or FINISHED tasks are left alone. The progress
     * display is hidden before cancel(true), which may interrupt the worker thread.
     */
    private void cancelLogTask() {
        if (logRouter != null && logRouter.getStatus() == AsyncTask.Status.RUNNING) {
            setProgressVisible(false);
            logRouter.cancel(true);
        }
    }

    private void cancelLoadTask() {
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            setProgressVisible(false);
            loadTask.cancel(true);
        }
    }

    private void cancelExportTask2() {
        if (exportTask2 != null && exportTask2.getStatus() == AsyncTask.Status.RUNNING) {
            setProgressVisible(false);
            exportTask2.cancel(true);
        }
    }

    /**
     * Recalculation is refused only for the route being recorded, and only while logging or
     * waypoint capture runs. Any other route always passes.
     */
    private void handleLogAction(int routeId) {
        if (routeId == activeRoute2 && (loggingActive || waypointActive)) {
            showToast(getString(R.string.T_Stop_Logging_or_Waypoint_first));
        } else {
            startRouteRecalc(routeId, true);
        }
    }

    /**
     * position indexes R.array.Vwp_show_nr, whose entries must parse as int. A bad entry throws
     * before the preference is written. The value is stored as a string, not an int.
     */
    private void setWaypointShowNr(int position) {
        String[] nrs = getResources().getStringArray(R.array.Vwp_show_nr);
        waypointShowCount = Integer.parseInt(nrs[position]);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Amain.this).edit();
        editor.putString("wp_show_nr", nrs[position]);
        editor.commit();

        // Slot 3 is cleared before refreshTabs, as is also done after attaching a photo.
        destinationSet[3] = false;
        refreshTabs();
    }

    private void clearRouteDatabase(int routeId) {
        SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
        if (db != null) {
            TripDatabase.clearRoute(db, routeId);
            showToast(getString(R.string.T_Route_Database_cleared));
            refreshTabState(true, false, true);
        }
    }

    /**
     * Needs a non-empty pendingPhotoPath and a positive dialogTimer. Every failure path calls
     * savePendingPhoto(false) before its toast. Media files are refreshed only after a thumbnail
     * was created.
     */
    private void addPhotoToWaypoint() {
        if (pendingPhotoPath.equals("") || dialogTimer <= 0) {
            savePendingPhoto(false);
            showToast(getString(R.string.T_photo_could_not_be_added));
            return;
        }

        try {
            SQLiteDatabase db = ((App) getApplication()).getDatabase().getReadableDatabase();
            String tripId = TripDatabase.getTripId(db);

            if (PhotoUtils.createThumbnail(tripId, pendingPhotoPath)) {
                attachPhotoToWaypoint(tripId);
                PhotoUtils.refreshMediaFiles(this, tripId, pendingPhotoPath);
            } else {
                savePendingPhoto(false);
                showToast(getString(R.string.T_photo_could_not_create_img_thumb));
            }
        } catch (Exception e) {
            savePendingPhoto(false);
            showToast(getString(R.string.T_photo_could_not_access_image_file));
        }
    }

    private void switchTab2(int index) {
        tabHost.setCurrentTab(index);
    }

    /**
     * hasActiveRoute is true when the displayed route differs from the one being recorded. The
     * title text is set only in that case, so the other branch keeps whatever text was there
     * before.
     */
    private void updateTitleBar() {
        if (activeRoute == activeRoute2) {
            hasActiveRoute = false;
            mainLayout.setBackgroundResource(R.drawable.sel_titlebar);
        } else {
            hasActiveRoute = true;
            statusView.setText(getString(R.string.app_name_titlebar) + " - " + getString(R.string.Click_to_return_to_active_route));
            mainLayout.setBackgroundResource(R.drawable.sel_titlebar_active);
        }
    }

    /**
     * Inverted mapping: true stores "no" and false stores "yes". The value is kept as a string,
     * not a boolean.
     */
    private void saveTrackingHint(boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (enabled) {
            editor.putString("showTrackingHint", "no");
        } else {
            editor.putString("showTrackingHint", "yes");
        }
        editor.commit();
    }

    /**
     * The checks run in a fixed order: hardware, permission, provider enabled, power save. The
     * first one that fails shows its dialog and returns false, so one call shows at most one
     * dialog. The method returns true only when all four pass.
     */
    private boolean checkGpsAvailable(final int options) {
        // 1. Hardware-Check
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.D_T_No_GPS_device);
            alert.setMessage(R.string.D_M_No_GPS_device);
            alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
            alert.create().show();
            return false;
        }

        // 2. Berechtigungs-Check
        if (!requestLocationPermission(options)) return false;

        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // 3. GPS-Aktivierung prüfen
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.D_T_GPS_deactivated);
            alert.setMessage(R.string.D_M_GPS_deactivated);
            alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        showToast(getString(R.string.T_Setting_can_not_be_accessed));
                    }
                }
            });
            alert.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showToast(getString(R.string.T_using_GPS_not_possible));
                }
            });
            alert.create().show();
            return false;
        }

        // 4. PowerSaveMode Check
        if (isPowerSaveOn()) {
            AlertDialog.Builder psp_alert = new AlertDialog.Builder(this);
            psp_alert.setTitle(R.string.D_T_PowerSaveModeApi21Enabled);
            String dialogtext = getString(R.string.D_M_PowerSaveModeApi21Enabled);
            // Settings.ACTION_BATTERY_SAVER_SETTINGS exists from API 22 on. Below that the message
            // is extended and no settings button is added.
            if (Build.VERSION.SDK_INT < 22) {
                dialogtext += getString(R.string.D_M2_PowerSaveModeApi21Enabled);
            }
            psp_alert.setMessage(dialogtext);
            psp_alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showToast(getString(R.string.T_PowerSave_Logging_not_possible));
                }
            });

            if (Build.VERSION.SDK_INT >= 22) {
                psp_alert.setNeutralButton(R.string.B_Power_Saver_Settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Starting the settings screen can still fail on some devices, so the
                        // catch turns that into a toast.
                        try {
                            Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                            startActivity(intent);
                        } catch (Exception e) {
                            showToast(getString(R.string.T_Setting_can_not_be_accessed));
                        }
                    }
                });
            }
            psp_alert.create().show();
            return false;
        }
        return true;
    }

    /**
     * Does nothing unless logging, waypoint capture or GPS startup is running.
     */
    private void stopLoggingIfActive(boolean refreshHeader){
        if (loggingActive || waypointActive || gpsInitRunning) {
            refreshTabState(false, false, refreshHeader);
        }
    }

    /**
     * Only one warning is shown at a time, because a dialog still on screen is dismissed first.
     * Reasons 0 to 5 are known, and any other value gives a dialog with only OK and no title. The
     * value argument is used only by reason 0.
     */
    private void showWarningDialog(int reason, int value) {
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        boolean autoStopAfterPositiveClick = false;

        switch (reason) {
            case 0: // logging was blocked
                alert.setTitle(R.string.D_T_Warning_Logging_Was_Blocked);
                alert.setMessage(String.format(getString(R.string.D_M_Warning_Logging_Was_Blocked),
                        getString(R.string.app_name_dialogs), String.valueOf(value)));
                // The stop button is added only if logging runs while the dialog is built. It is
                // not checked again at click time.
                if(loggingActive){
                    alert.setNeutralButton(R.string.MB_Stop_Logging, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopLogging(true);
                        }
                    });
                }
                break;

            case 1: // GPS was blocked
                alert.setTitle(R.string.D_T_Warning_GPS_Was_Blocked);
                alert.setMessage(getString(R.string.D_M_Warning_GPS_Was_Blocked,
                        getString(R.string.app_name_dialogs)));

                if (Build.VERSION.SDK_INT >= 22) {
                    alert.setNeutralButton(R.string.B_Power_Saver_Settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                                startActivity(intent);
                                boolean wasLogging = loggingActive;
                            } catch (Exception e){
                                showToast(getString(R.string.T_Setting_can_not_be_accessed));
                            }
                        }
                    });
                } else {
                    if(loggingActive){
                        alert.setNeutralButton(R.string.MB_Stop_Logging, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopLogging(true);
                            }
                        });
                    }
                }
                break;

            case 2: // GPS was off
                alert.setTitle(R.string.D_T_Warning_GPS_Was_Off);
                alert.setMessage(R.string.D_M_Warning_GPS_Was_Off);
                alert.setNeutralButton(R.string.B_Location_Settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            boolean wasLogging = loggingActive;
                        } catch (Exception e){
                            showToast(getString(R.string.T_Setting_can_not_be_accessed));
                        }
                    }
                });
                break;

            case 3: // alarm was blocked
                alert.setTitle(R.string.D_T_Warning_Alarm_wasBlocked);
                alert.setMessage(getString(R.string.D_M_Warning_Alarm_wasBlocked, getString(R.string.app_name_dialogs)));

                // A running schedule takes precedence. Both buttons call stopLogging(true), and
                // only the label differs.
                if (scheduled) {
                    alert.setNeutralButton(R.string.MB_Stop_Log_Schedule, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            stopLogging(true);
                        }
                    });
                } else if (loggingActive) {
                    alert.setNeutralButton(R.string.MB_Stop_Logging, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            stopLogging(true);
                        }
                    });
                }
                break;

            case 4: // power save mode on
                alert.setTitle(R.string.D_T_Warning_PowerSaveOn);
                String dialogtext = getString(R.string.D_M_Warning_PowerSaveOn);
                // Battery saver settings can only be opened from API 22 on, so older versions get
                // extra text instead of a button.
                if (Build.VERSION.SDK_INT < 22) {
                    dialogtext += getString(R.string.D_M2_Warning_PowerSaveOn);
                }
                alert.setMessage(dialogtext);
                if (Build.VERSION.SDK_INT >= 22) {
                    alert.setNeutralButton(R.string.B_Power_Saver_Settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                                startActivity(intent);
                                boolean wasLogging = loggingActive;
                            } catch (Exception e){
                                showToast(getString(R.string.T_Setting_can_not_be_accessed));
                            }
                        }
                    });
                } else if(loggingActive){
                    alert.setNeutralButton(R.string.MB_Stop_Logging, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopLogging(true);
                        }
                    });
                }
                break;

            case 5: // no GPS permission
                alert.setTitle(R.string.D_T_Warning_No_GPS_Permission);
                alert.setMessage(R.string.D_M_Warning_No_GPS_Permission);
                // Case 5 stops logging on any dismissal: OK, back, or being replaced by the next
                // warning through the dismiss at the top.
                autoStopAfterPositiveClick = true;
                break;
        }

        // A null listener means OK only closes the dialog.
        alert.setPositiveButton(R.string.OK, null);
        activeDialog = alert.create();

        if (autoStopAfterPositiveClick) {
            activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (loggingActive) {
                        stopLogging(true);
                    }
                }
            });
        }
        activeDialog.show();
    }

    // --- MENÜ-ROUTING ---

    private boolean dispatchMenuAction(int id) {
        // Global Handler
        if (id < 10) {
            if (id == 1) openTripsActivity("display");
            else if (id == 2) confirmClearTrip();
            else if (id == 3) openPreferences();
            else if (id == 4) openHelp();
            else if (id == 5) showFeedbackDialog();
            else if (id == 6) FreeVersionDialogs.showEnableAllSettings(this);
            return true;
        }

        // Page-Specific Handler
        if (tabHost.getCurrentTab() == 0) {
            if (id == 10) openMap();
            else if (id == 11) editTrip(1);
            else if (id == 12) openMapForRoute(0, 0);
            else if (id == 14) exportTrip();
            else if (id == 15) showReportOptions();
            else if (id == 16) finalizeTrip();
            else if (id == 17) openTripsActivity("load");
            else if (id == 18) confirmClearTrip();
            else if (id == 19) openDestinations();
            else if (id == 20) removeTripDestination();
            else if (id == 21) openStorageSettings();
            else if (id == 101) openTripsActivity("display");
            else if (id == 102) openDestinations();
            else if (id == 103) openDataViewer();
            else return false;
        } else if (tabHost.getCurrentTab() == 1) {
            // Route actions on tab 1 target the route last picked in the list, not the displayed
            // route.
            if (id == 31) selectMode(lastRouteViewId);
            else if (id == 32) openRouteEditor(lastRouteViewId);
            else if (id == 33) openMapForRoute(lastRouteViewId, 0);
            else if (id == 35) exportRouteFromRoutes();
            else if (id == 36) confirmClearRoute(lastRouteViewId);
            else if (id == 37) confirmDeleteRoute(lastRouteViewId);
            else if (id == 38) startLogging2();
            else if (id == 39) handleLogAction(lastRouteViewId);
            else return false;
        } else if (tabHost.getCurrentTab() == 2) {
            if (id == 51) openRouteEditor(activeRoute);
            else if (id == 52) editWaypoint(activeRoute, lastState);
            else if (id == 53) confirmDeleteWaypoint(activeRoute, lastState);
            else if (id == 54) openMapForRoute(activeRoute, 0);
            else if (id == 60) handleLogAction(activeRoute);
            else if (id == 59) startLogging2();
            else if (id == 56) exportRouteFromTrip();
            else if (id == 57) confirmClearRoute(activeRoute);
            else if (id == 58) confirmDeleteRoute(activeRoute);
            else return false;
        } else if (tabHost.getCurrentTab() == 3) {
            // Tab 3 works on lastWaypointViewId, while tab 2 uses lastState for the same kinds of
            // action.
            if (id == 71) editWaypoint(activeRoute, lastWaypointViewId);
            else if (id == 72) confirmDeleteWaypoint(activeRoute, lastWaypointViewId);
            else if (id == 73) openMapForRoute(activeRoute, lastWaypointViewId);
            else if (id == 76) showSendPositionDialog(activeRoute, lastWaypointViewId);
            else if (id == 77) openInMaps(activeRoute, lastWaypointViewId);
            else if (id == 78) exportWaypoint();
            else if (id == 79) exportWaypoints();
            else if (id == 80) checkTrialLimit(activeRoute, lastWaypointViewId);
            else if (id == 170) showWaypointDisplayOptions();
            else if (id == 171) showDefaultWaypointDialog();
            else if (id == 174) toggleTrackingView();
            else if (id == 175) toggleRoute();
            else if (id == 177) scrollWaypoints("top");
            else if (id == 178) scrollWaypoints("bottom");
            else return false;
        } else {
            return false;
        }
        return true;
    }

    // --- FOTO-LOGIK ---

    private void attachPhotoToWaypoint(String trip_id) {
        SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
        if (db != null) {
            db.beginTransaction();
            try {
                String tableName = LogDbHelper.tableNameForId(activeRoute2);
                String query = "SELECT photos, lat, lng FROM " + tableName + " WHERE id=" + dialogTimer + " LIMIT 1";
                Cursor c = db.rawQuery(query, null);
                if (c.moveToFirst()) {
                    String photosStr = c.getString(c.getColumnIndex("photos"));
                    double lat = c.getDouble(c.getColumnIndex("lat"));
                    double lng = c.getDouble(c.getColumnIndex("lng"));
                    // Paths are joined by commas, with no leading comma on an empty or blank
                    // value. For example, "a.jpg" plus "b.jpg" gives "a.jpg,b.jpg".
                    if (!photosStr.trim().equals(""))
                        photosStr += ",";
                    photosStr += pendingPhotoPath;
                    ContentValues values = new ContentValues();
                    values.put("photos", photosStr);
                    String photoWhere = "id=?";
                    String[] photoWhereArgs = {String.valueOf(dialogTimer)};
                    db.update(tableName, values, photoWhere, photoWhereArgs);
                    PhotoUtils.writeGpsLocation(trip_id, pendingPhotoPath, lat, lng);
                    destinationSet[3] = false;
                    refreshTabs();
                    showNewPhotoDialog(trip_id, pendingPhotoPath, dialogTimer, false, true);
                    // Both fields are reset only after success. Until they are set again,
                    // addPhotoToWaypoint fails its precondition.
                    dialogTimer = 0;
                    pendingPhotoPath = "";
                } else {
                    savePendingPhoto(true);
                    showToast(getString(R.string.T_photo_could_not_be_added));
                }
                c.close();
                // The transaction commits even when no row matched, but nothing has been written
                // in that case.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                savePendingPhoto(true);
                showToast(getString(R.string.T_photo_could_not_be_added));
            } finally {
                db.endTransaction();
            }
        }
    }
    /**
     * Same rule as the other cancel methods: only a RUNNING task is hidden and cancelled.
     */
    private void cancelSaveTask() {
        if (helper != null && helper.getStatus() == AsyncTask.Status.RUNNING) {
            setProgressVisible(false);
            helper.cancel(true);
        }
    }

    /**
     * Intervals below 60000 ms (one minute) show a dialog and return false. OK then starts logging
     * from the dialog itself, so a caller must not start logging on false.
     */
    private boolean checkLogIntervalWarning() {
        if (log_interval_ms < 60000) {
            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
            alert.setTitle(R.string.D_T_30secLogIntervalDetected);
            alert.setMessage(R.string.D_M_30secLogIntervalDetected);
            alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    enableTrackingDefaults();
                    startLogging();
                }
            });
            alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showToast(getString(R.string.T_Logging_Canceled));
                }
            });
            alert.show();
            return false;
        }
        return true;
    }

    private void saveSamsungInstallNotified(boolean yESorNO) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("newSamsungInstallNotified", yESorNO);
        editor.commit();
    }
}
