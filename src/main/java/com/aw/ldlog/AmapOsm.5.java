package com.aw.ldlog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;

import base.core.gps.GpsFix;
import base.core.route.GeoPoint;

import com.aw.ldlogFree.R;

public class AmapOsm extends Activity implements LocationListener {

    private boolean busy = false;

    private int defaultZoom = 14;
    private int utcOffset = -7;
    private int freeDestinationLimit = 5;
    private int accuracyThreshold = 10;
    private int maxZoom2 = 16;
    private int iconPadding = 8;
    private int defaultRadius = 75;
    private int counterX = 1;
    private int groupOffsetX = 13;
    private int bearingThreshold = 45;

    private String[] mapFileNames;
    private boolean[] mapSelected;

    private int colorHighlight;
    private int colorAlt;

    // background tasks:
    private DeleteCacheTask archiveTask;
    private ClearRouteTask clearDataTask;
    private LoadTracksTask listTask;

    private boolean dialogBusy = false;
    private int pendingMap = 0;
    public int mapSelection = 0;
    private int cacheZoom = 0;
    private int activeRouteId = 0;
    private int destinationId = 0;
    private int lastPointIndex = -1;
    private int destinationOverlayIndex = -1;
    private int coordFormat = 1;
    private int dbRowCount = 0;
    private boolean followLocation = false;

    private int firstNewPointId = 0;
    private int overlayBaseIndex = -1;

    private boolean firstFixReceived = false;

    private GpsFix currentFix = null;
    private GpsFix lastFix = null;
    private boolean boundsFitted = false;
    private boolean boundsFitPending = false;
    private float accuracy = 0f;
    private ArrayList<Double> latitudes = new ArrayList<>();
    private ArrayList<Double> longitudes = new ArrayList<>();
    private ArrayList<Long> timestamps = new ArrayList<>();

    private Handler handler = new Handler();
    private LocationManager locationManager;

    private GeoPoint startPoint;
    private GeoPoint endPoint;
    private GeoPoint selectedPoint;
    private GeoPoint centerPoint;

    private org.osmdroid.views.MapView mapView;
    private org.osmdroid.views.f.g mapOverlay;

    private TextView infoTextTop;
    private TextView infoTextBottom;
    
    private void resetDestination(){

        // Result code 1 is raised before the database change, so the caller sees a change even if
        // later steps fail.
        updateResultCode(1);
        SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
        WaypointDb.clearTripDestination(db);
        destinationId = 0;
        centerPoint = null;
        loadDestinations(false);
        updateInfoViews(false,false);
        showMessage(getString(R.string.T_trip_destination_removed));
    }



    private void addRouteOverlay() {
        mapView.getOverlays().clear();
        mapView.getOverlays().add(mapOverlay);
        MapTouchOverlay touchOverlay = new MapTouchOverlay( mapView);
        mapView.getOverlays().add(touchOverlay);
        // Overlays are cleared first so repeated calls do not stack copies. The touch overlay is
        // added last, so it sits above the route overlay, and overlayBaseIndex records its
        // position.
        overlayBaseIndex = mapView.getOverlays().size() - 1;
    }

    private void loadSelectedMaps() {

        List<String> maps = new ArrayList<>();
        for (int i = 0; i < mapSelected.length; i++) {
            if (mapSelected[i]) {
                maps.add(mapFileNames[i]);
            }
        }
        if (maps.size() > 0) {
            String[] tmp = maps.toArray(new String[maps.size()]);
            // A new deletion starts only when none is running. A request made while one is running
            // is dropped.
            if (archiveTask == null || archiveTask.getStatus() != AsyncTask.Status.RUNNING) {
                archiveTask = new DeleteCacheTask(tmp);
                archiveTask.execute();
            }
        } else {
            showMessage(getString(R.string.T_map_OSM_no_maps_selected));
        }
    }

    private void cancelWaypoint() {
        // The GPS service receives this broadcast action and reads the "request" extra.
        Intent intent = new Intent("ldl_bc-to-gpsservice");
        intent.putExtra("request", "stop_waypoint");
        sendBroadcast(intent);
        showMessage(getString(R.string.T_Current_Waypoint_Canceled));
    }


    /**
     * Stores the mapUpdatedToV741 flag in the default preferences.
     */
    private void markMapUpdated() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("mapUpdatedToV741", true);
        // commit writes synchronously, so the flag is stored before the method returns.
        ed.commit();
    }


    private void cancelAndFinish() {
        Intent resultIntent = new Intent();
        // The extra key must match the receiver's spelling exactly. Result code 2 comes with an
        // empty file name.
        resultIntent.putExtra("screenShotFileNmae","");
        setResult(2, resultIntent);
        finish();
    }


    private void setGpsTracking(boolean isOn) {

        // Every switch discards the collected samples and the current fix, so readings from an
        // earlier session never mix with new ones.
        firstFixReceived = false;

        currentFix = null;
        accuracy = 0f;
        latitudes = new ArrayList<>();
        longitudes = new ArrayList<>();
        timestamps = new ArrayList<>();

        if (isOn) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Updates are asked for at most every 1200 ms and only after at least 4 m of movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1200, 4f, this);
            showMessage(getString(R.string.T_getting_current_position));
            setProgressVisible(true);
        } else {
            // Turning tracking off uses the locationManager stored by an earlier call with isOn
            // set to true.
            locationManager.removeUpdates(this);
            setProgressVisible(false);
        }

        restartInfoRefresh();
        updateInfoViews(false, false);
    }

    private void showFreeDestinationsInfo(int count) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder. setTitle(R.string.D_T_vFreeDestinationsInfo);
        // The first placeholder gets the free destination limit and the second gets the count
        // passed in.
        dialogBuilder.setMessage(String.format(getString(R.string.D_M_vFreeDestinationsInfo), String.valueOf(5),String.valueOf(count)));
        dialogBuilder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                showNewDestinationDialog();
            }
        });
        dialogBuilder.setNegativeButton(R.string.Cancel, null);
        dialogBuilder.show();
    }


    private void showFreeTrackingInfo(int count) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder. setTitle(R.string.D_T_vFreeTrackingInfo);

        // The first placeholder gets the free tracking limit and the second gets the count passed
        // in.
        dialogBuilder.setMessage(String.format(getString(R.string.D_M_vFreeTrackingInfo), String.valueOf(500),String.valueOf(count)));
        dialogBuilder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // When a tracking hint is due, it is shown instead of toggling tracking.
                if (!shouldShowTrackingHint()) {
                    toggleTracking();
                } else {
                    showTrackingHint();
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.Cancel, null);
        dialogBuilder.show();
    }

    // when the fix has not changed since the last call, keep only the newest sample
    private void resetTrackInfo() {
        // currentFix must be non-null here. The lists keep their oldest sample at index 0, so
        // removing from the front leaves the newest one.
        if (currentFix.equals(lastFix)) {
            while (latitudes.size() > 1) {
                latitudes.remove(0);
            }
            while (longitudes.size() > 1) {
                longitudes.remove(0);
            }
            while (timestamps.size() > 1) {
                timestamps.remove(0);
            }

            ((TextView)findViewById(R.id.map_info_current_data)).setText("-- / --");

        }
        // Storing the fix lets the next call tell whether any new fix arrived in between.
        lastFix = currentFix;
    }

    @TargetApi(21)
    private boolean isPowerSaveMode2() {
        // isPowerSaveMode exists only from API 21. Older devices are always treated as not in
        // power save mode.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return pm.isPowerSaveMode();
        }
        return false;
    }

    private boolean handleMenuAction(int itemId) {
        // Unknown item ids return false so the caller can pass them on to default handling.
        if (itemId == 1) {
            showDisplayOptions();
        } else if (itemId == 2) {
            navigateTo("end");
        } else if (itemId == 3) {
            navigateTo("start");
        } else if (itemId == 4) {
            navigateTo("destination");
        } else if (itemId == 5) {
            ensureStorageSpace();
        } else if (itemId == 6) {
            resetDestination();
        } else if (itemId == 12) {
            saveScreenshot(false);
        } else if (itemId == 13) {
            startPositionWait(true);
        } else if (itemId == 23) {
            showTileExpirationDialog();
        } else if (itemId == 24) {
            toggleOpenSeaMap();
        } else if (itemId == 25) {
            showMapChooser();
        } else if (itemId == 26) {
            toggleOfflineMode();
        } else if (itemId == 27) {
            resetView();
        } else if (itemId == 28) {
            showOfflineMapsDialog();
        } else if (itemId == 29) {
            showStorageLocationDialog();
        } else if (itemId == 30) {
            chooseStorageDirectory();
        } else if (itemId == 31) {
            toggleZoomButtons();
        } else if (itemId == 168) {
            mapView.setTilesScaledToDpi(!mapView.f());
            mapView.invalidate();
        } else {
            return false;
        }
        return true;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupLayoutListener() {
        // The outer instance is captured explicitly so the anonymous listener can call back into
        // the activity.
        final AmapOsm that = this;
        // addOnLayoutChangeListener needs API 11, so on older devices no layout listener is
        // registered.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            mapView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                public void onLayoutChange(View v,
                        int left, int top, int right, int bottom,
                        int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // only react when the bounds actually changed
                    if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                        that.updateZoomAndScale(true);
                    }
                }
            });
        }
    }

    // keeps the highest result code set so far
    private void updateResultCode(int code) {
        // Result codes only ever rise: after 1 and then 3 the activity result stays 3, and a later
        // 1 leaves it there. Since pendingMap starts at 0, a code of 0 or below never gets set.
        if (code > pendingMap) {
            setResult(code, null);
            pendingMap = code;
        }
    }

    private void cancelLoadTask() {
        // cancel(true) may interrupt the worker thread. Tasks that are pending or finished are
        // left alone.
        if (listTask != null && listTask.getStatus() == AsyncTask.Status.RUNNING) {
            listTask.cancel(true);
        }
    }

    private void navigateTo(String target) {
        // Both bounds flags are reset before every move, so only the branch taken decides their
        // new state.
        boundsFitted = false;
        boundsFitPending = false;
        if (target.equals("destination")) {
            if (centerPoint != null) {
                centerOnWaypoint(centerPoint);
            }
        } else if (target.equals("last")) {
            // "last" prefers the live fix. Without one it falls back to the route end and marks a
            // bounds fit as still pending.
            if (currentFix != null) {
                boundsFitted = true;
                centerOnFix(currentFix);
            } else if (endPoint != null) {
                boundsFitPending = true;
                centerOnWaypoint(endPoint);
            }
        } else if (target.equals("end")) {
            if (endPoint != null) {
                centerOnWaypoint(endPoint);
            }
        } else if (target.equals("start")) {
            if (startPoint != null) {
                centerOnWaypoint(startPoint);
            }
        } else if (target.equals("current")) {
            if (currentFix != null) {
                boundsFitted = true;
                centerOnFix(currentFix);
            }
        }
    }

    private boolean checkGpsAvailable(int requestCode) {
        // Returns true only when GPS hardware exists, the location permission check passes, the
        // GPS provider is on and power save mode is off. In every other case a dialog or request
        // is shown and false comes back at once, without waiting for the user.
        boolean hasGps = getPackageManager().hasSystemFeature("android.hardware.location.gps");
        boolean ready = false;
        if (!hasGps) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle(R.string.D_T_No_GPS_device);
            dialogBuilder.setMessage(R.string.D_M_No_GPS_device);
            dialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialogBuilder.create().show();
        } else if (hasLocationPermission(requestCode)) {
            if (!((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.D_T_GPS_deactivated);
                dialogBuilder.setMessage(getString(R.string.D_M_GPS_deactivated, getString(R.string.app_name_dialogs)));
                dialogBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Some devices have no activity for this settings action, so the failure
                        // is reported as a message instead of crashing.
                        try {
                            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                            startActivity(intent);
                        } catch (Exception e) {
                            showMessage(getString(R.string.T_Setting_can_not_be_accessed));
                        }
                    }
                });
                dialogBuilder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showMessage(getString(R.string.T_using_GPS_not_possible));
                    }
                });
                dialogBuilder.create().show();
            } else if (isPowerSaveMode2()) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.D_T_PowerSaveModeApi21Enabled);
                String message = getString(R.string.D_M_PowerSaveModeApi21Enabled);
                // below API 22 there is no power saver settings button, so the hint goes into the text
                if (Build.VERSION.SDK_INT < 22) {
                    message = message + getString(R.string.D_M2_PowerSaveModeApi21Enabled);
                }
                dialogBuilder.setMessage(message);
                dialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        showMessage(getString(R.string.T_PowerSave_Logging_not_possible));
                    }
                });
                // The battery saver settings screen is reached through a neutral button only from
                // API 22.
                if (Build.VERSION.SDK_INT >= 22) {
                    dialogBuilder.setNeutralButton(R.string.B_Power_Saver_Settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent("android.settings.BATTERY_SAVER_SETTINGS");
                                startActivity(intent);
                            } catch (Exception e) {
                                showMessage(getString(R.string.T_Setting_can_not_be_accessed));
                            }
                        }
                    });
                }
                dialogBuilder.create().show();
            } else {
                ready = true;
            }
        }
        return ready;
    }

    private void deleteDestination(int id) {
        updateResultCode(1);
        SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
        // When the call returns true, the trip destination state in the activity is also cleared.
        // The destination list is reloaded in either case.
        if (WaypointDb.deleteDestination(db, id)) {
            centerPoint = null;
            destinationId = 0;
            showMessage(getString(R.string.T_trip_destination_deleted));
            updateInfoViews(false, false);
        } else {
            showMessage(getString(R.string.T_destination_point_deleted));
        }
        loadDestinations(false);
    }

    private void startGpsService(String mode) {
        // While followLocation is set, no service is started and the user only sees the
        // logging-disabled message.
        if (!followLocation) {
            prepareGpsService();
            int maxAccuracy = 50;
            int skipDistance = 100;
            int timeout = 120000;
            int fixNr = 0;
            int minSatellites = 0;
            int minSnr = 0;
            boolean ledOn = false;
            boolean controlBluetoothApp = false;
            int timestampSource = 0;
            boolean canStart = false;
            // A non-numeric preference throws here. canStart then stays false and the service is
            // not started, with only the error message shown.
            try {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // The preferences hold minutes as strings, so "3" becomes 180000 ms. A stored "0"
                // gives 0, which the clamp below raises to 30000 ms.
                int interval = Integer.valueOf(sp.getString("wp_log_interval_time", String.valueOf(3))).intValue() * 60000;
                timeout = Integer.valueOf(sp.getString("wp_timeout_time", String.valueOf(2))).intValue() * 60000;
                if (interval < 30000) {
                    interval = 30000;
                }
                // The timeout is passed through fitTimeout against the clamped interval, so it
                // always fits the interval actually used.
                timeout = LogIntervals.fitTimeout(interval, timeout);
                maxAccuracy = Integer.valueOf(sp.getString("wp_max_accuracy_radius", String.valueOf(50)));
                skipDistance = Integer.valueOf(sp.getString("wp_skip_distance", String.valueOf(100)));
                fixNr = Integer.valueOf(sp.getString("gps_fix_nr", String.valueOf(0)));
                minSatellites = Integer.valueOf(sp.getString("gps_min_satellites", String.valueOf(0)));
                minSnr = Integer.valueOf(sp.getString("gps_min_snr", String.valueOf(0)));
                ledOn = Integer.valueOf(sp.getString("gps_led_notification", String.valueOf(0))).intValue() == 1;
                controlBluetoothApp = Integer.valueOf(sp.getString("enable_bluetooth_gps_app_control", String.valueOf(0))).intValue() == 1;
                timestampSource = Integer.valueOf(sp.getString("waypoint_timestamp_type", String.valueOf(0)));
                canStart = true;
            } catch (Exception e) {
                showMessage(getString(R.string.T_Could_not_get_Log_Prefs));
            }
            Intent intent = new Intent(getApplicationContext(), Sgps.class);
            String message;
            if (mode.equals("singleWP")) {
                intent.putExtra("GetPointManually", true);
                // A manual waypoint allows two minutes on top of the fitted timeout. With a fitted
                // timeout of 120000 ms the extra is 240000 ms.
                intent.putExtra("GPStimeout", timeout + 120000);
                message = getString(R.string.T_Getting_manual_waypoint);
            } else if (mode.equals("TrackingOn")) {
                message = "";
            } else {
                message = "";
                canStart = false;
            }
            if (canStart) {
                intent.putExtra("startMode", mode);
                intent.putExtra("Route", activeRouteId);
                intent.putExtra("GPSaccuracyMin", maxAccuracy);
                intent.putExtra("GPSskipWPdist", skipDistance);
                intent.putExtra("GPSfixNr", fixNr);
                intent.putExtra("GPSminSat", minSatellites);
                intent.putExtra("GPSminSNR", minSnr);
                intent.putExtra("GPSledON", ledOn);
                intent.putExtra("ControlBluetoothGPSapp", controlBluetoothApp);
                intent.putExtra("WPtimestampSource", timestampSource);
                // From API 26 a service started from the app must go through
                // startForegroundService.
                if (Build.VERSION.SDK_INT > 25) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                if (!message.equals("")) {
                    showMessage(message);
                }
            }
        } else {
            showMessage(getString(R.string.T_logging_disabled));
        }
    }

    private void startClearRouteTask(boolean clearAll) {
        // Code 3 is recorded even when a clear task is already running and no new task is started.
        updateResultCode(3);
        if (clearDataTask == null || clearDataTask.getStatus() != AsyncTask.Status.RUNNING) {
            clearDataTask = new ClearRouteTask(clearAll);
            clearDataTask.execute();
        }
    }

    /**
     * Lists the cached tile providers in the background and hands them to the delete dialog.
     */
    public class CacheScanTask extends AsyncTask<Integer, Integer, String[]> {

        private CacheScanTask() {
        }

        @Override
        protected String[] doInBackground(Integer... params) {
            try {
                CacheManager mgr = new CacheManager();
                String[] providers = mgr.getProviders();
                mgr.close();
                return providers;
            } catch (Exception e) {
                return new String[0];
            }
        }

        @Override
        protected void onCancelled() {
            return;
        }

        @Override
        protected void onPostExecute(String[] result) {
            showDeleteMapsDialog(result);
            setProgressVisible(false);
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
            showMessage(getString(R.string.T_map_OSM_scanning_cache));
        }

    }

    /**
     * Deletes the cached tiles of the given providers in the background. Any exception counts as a
     * false result.
     */
    public class DeleteCacheTask extends AsyncTask<Integer, Integer, Boolean> {
        String[] paths;

        private DeleteCacheTask(String[] providers) {
            paths = providers;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                CacheManager mgr = new CacheManager();
                boolean result = mgr.deleteProviders(paths);
                mgr.close();
                return result;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onCancelled() {
            return;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showMessage(getString(R.string.T_map_OSM_tiles_from_cache_deleted));

            setProgressVisible(false);
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
            showMessage(getString(R.string.T_map_OSM_deleting_tiles_from_cache));
        }
    }

    /**
     * Updates route statistics in the background, then starts an update task. clearAll makes that
     * update use 0 instead of cacheZoom.
     */
    public class ClearRouteTask extends AsyncTask<Integer, Integer, Integer> {

        private boolean clearAll = false;

        private ClearRouteTask(boolean clear) {
            clearAll = clear;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // Statistics are updated only when cacheZoom is positive. With 0 the task just passes
            // straight on to the update step.
            if (cacheZoom > 0) {
                SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
                WaypointDb.updateRouteStats(db, cacheZoom, sailingMode);
            }
            return 0;
        }

        @Override
        protected void onCancelled() {
            return;
        }

        @Override
        protected void onPostExecute(Integer result) {
            setProgressVisible(false);
            if (clearAll) {
                startUpdateTask(false, false, false, false, 0);
            } else {
                startUpdateTask(false, false, false, false, cacheZoom);
            }
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }


}
