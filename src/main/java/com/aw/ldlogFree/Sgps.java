/*
 * Runs a started foreground location service that waits for one acceptable GPS position. It then
 * stores the position as a new route waypoint, writes it into an existing waypoint, or only
 * records that GPS initialization succeeded. onStartCommand reads the settings from the start
 * intent, posts the ongoing notification and calls startTracking. In bluetooth mode, startTracking
 * first asks the external bluetooth GPS app to start and waits for confirm_yes on controlReceiver.
 * onLocationChanged filters fixes by accuracy and by the satellite counts kept by statusListener,
 * may average several, and passes the result to saveWaypoint or recordEvent. onDestroy cancels the
 * Handler tasks and listeners and releases the wake lock taken in onCreate.
 */
package com.aw.ldlogFree;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Is registered with LocationManager as the listener for GPS updates, so each accepted fix arrives
 * in onLocationChanged; a single instance holds all state for one run, from start command to
 * destroy.
 */
public class Sgps extends Service implements LocationListener {

        private int gpsTimeout = 50000; //duration of no positioning after which we give up and turn off gps (milliseconds)
        private int accuracyMin = 50; //preferred accuracy in in meters (0 = no preference)
        private int skipWpDistance = 100; //skip waypoint if last waypoint is closer than this (meters)
        private int fixCount = 0; //number of fixes averaged into one waypoint (1 or less = no averaging)
        private int minSatellites = 0; //if min. nr of satellites is required (3 or more), we wait for gps status information
        /**
         * Compared per satellite in statusListener; 0 lets every satellite used in the fix count
         * toward satellitesUsed and disables the SNR part of the fix test.
         */
        int minSnr = 0; //limit on mimimum signal strength for used satellites
        private boolean ledEnabled = false;

        //route and waypoint are set by activity when service is started:
        private int routeId = 0;
        /**
         * 0 means a new waypoint row is inserted; a positive value means the fix is written into
         * that existing row, which must be the last row of the table.
         */
        private int wpId = 0;
        /**
         * Becomes true only in startGps, so in bluetooth mode it stays false until confirm_yes
         * arrives; stopTracking and startTracking branch on it.
         */
        private boolean running = false;
        /**
         * Makes an inserted waypoint use wp_type 1 and the description "manual WP" instead of
         * wp_type 0 and "automatic WP".
         */
        private boolean manualPoint = false;
        /**
         * When true, the first fix that passes the filters ends the run with a gps_init_ok trip
         * status and no waypoint; it also bypasses the satellite test and averaging.
         */
        boolean initializeGps = false;
        /**
         * Set by finishWithResult so that onDestroy does not send a second, "stopped" broadcast
         * after the "updated" or "failed" one.
         */
        private boolean stopped = false;
        boolean unusedFlag = false;

        //set by the gps status listener while satellites give a fix:
        boolean satelliteFixed = false;

        //number of satellites in view (shown as the second number of "S x/y")
        int snr = 0;
        //number of satellites used in fix
        int satellites = 0;
        //average SNR of satellites used in fix
        int snrExtra = 0;
        //number of used satellites with SNR of at least 'minSnr'
        int satellitesUsed = 0;

        /**
         * Running sums of accepted fixes, filled only when fixCount is above 1; saveWaypoint
         * receives them divided by sampleCount.
         */
        private int sampleCount = 0;
        private double longitudeSum = 0;
        private double latitudeSum = 0;
        private float accuracySum = 0;

        private int snrSum = 0;
        private int satelliteSum = 0;
        private int snrExtraSum = 0;

        /**
         * Seeded with the last known GPS position in onCreate and replaced by every non-null
         * update; onLocationChanged reads it only after replacing it.
         */
        private Location lastLocation;
        LocationManager locationManager;
        private String provider;

        private PowerManager powerManager;
        /**
         * Partial wake lock acquired in onCreate and released in onDestroy, keeping the CPU
         * running while the screen is off so fixes and timeouts are still handled.
         */
        private PowerManager.WakeLock wakeLock;

        /**
         * Sampled once in onCreate; if GPS is off at that point onStartCommand records gps_off and
         * finishes without tracking.
         */
        private boolean gpsEnabled = false;

        private boolean bluetoothGps = false;

        /**
         * Delays in ms: ask_retry is broadcast 1000 ms after startTracking in bluetooth mode,
         * ask_restart after 1000 + 5000 = 6000 ms, and fixTask runs 1000 ms after scheduleFix.
         */
        private int notifyDelay = 1000;
        private int notifyRetryDelay = 1000;
        private int retryTimeout = 5000;

        /**
         * One shared broadcast intent; each status overwrites its gps_service extra before
         * sending, so only the latest value is carried.
         */
        Intent statusIntent;

        /**
         * Set from isMockLocation on API 18 and above; when true the inserted waypoint description
         * gets " (EXT)" appended. On older versions it stays false.
         */
        private boolean extPosition = false;

        /**
         * Holds the result of addGpsStatusListener; while false the satellite conditions in
         * onLocationChanged are treated as met and the route info shows "?" for satellites.
         */
        private boolean statusListenerAdded = false;

        /**
         * Listens on the ldl_bc-to-gpsservice action, registered in onStartCommand on the first
         * start and unregistered in onDestroy.
         */
        private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                        String command = intent.getStringExtra("command");

                        // Any other command, including a missing extra, stops the service.
                        // startGps is reached this way only in the bluetooth flow, after the user
                        // confirms. Amain's request_running is answered with the running state.
                        if (intent.getBooleanExtra("request_running", false)) {
                                statusIntent.putExtra("gps_service", initializeGps ? "running_init_gps" : "running");
                                sendBroadcast(statusIntent);
                        } else if ("confirm_yes".equals(command)) {
                                //start listening for positions:
                                startGps();
                        } else {
                                //if no, we just quit service, so next time user can retry from app:
                                stopSelf();
                        }

                }

        };

        /**
         * Only started, never bound, so no binder is returned.
         */
        @Override
        public IBinder onBind(Intent intent) {
                return null;
        }

        @Override
        public void onCreate() {

                // Acquired first so the CPU stays awake during the rest of setup and the whole
                // run.
                powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LDlogGpsWL");
                wakeLock.acquire();

                statusIntent = new Intent("ldl_bc-to-main");

                locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                // The provider state is checked here and acted upon later in onStartCommand, after
                // the settings are read.
                gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                provider = LocationManager.GPS_PROVIDER;

                //fetch last known loc
                lastLocation = locationManager.getLastKnownLocation(provider);

        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

                // The first start command configures and starts a run; any later command while
                // running either stops the service on a stop extra or answers "busy".
                if (!running) {

                        IntentFilter controlIntentFilter = new IntentFilter();
                        controlIntentFilter.addAction("ldl_bc-to-gpsservice");
                        registerReceiver(controlReceiver, controlIntentFilter);

                        // Each setting falls back to the field default when the extra is absent,
                        // e.g. no GPStimeout extra keeps 50000 ms.
                        gpsTimeout = intent.getIntExtra("GPStimeout", gpsTimeout);

                        routeId = intent.getIntExtra("Route", routeId);
                        wpId = intent.getIntExtra("WP_ID", wpId);

                        accuracyMin = intent.getIntExtra("GPSaccuracyMin", accuracyMin);
                        skipWpDistance = intent.getIntExtra("GPSskipWPdist", skipWpDistance);
                        minSatellites = intent.getIntExtra("GPSminSat", minSatellites);
                        minSnr = intent.getIntExtra("GPSminSNR", minSnr);
                        ledEnabled = intent.getBooleanExtra("GPSledON", ledEnabled);
                        fixCount = intent.getIntExtra("GPSfixNr", fixCount);

                        manualPoint = intent.getBooleanExtra("GetPointManually", manualPoint);
                        initializeGps = intent.getBooleanExtra("InitializeGPS", initializeGps);
                        bluetoothGps = intent.getBooleanExtra("ControlBluetoothGPSapp", bluetoothGps);

                        if (!gpsEnabled) {
                                // With GPS disabled the run ends at once: gps_off is recorded,
                                // "updated" or "failed" is broadcast depending on that write, and
                                // the service stops.
                                finishWithResult(recordEvent("gps_off"));

                        } else if (routeId == 0 && !initializeGps) {
                                // No route and no initialization request means there is nothing to
                                // save; onDestroy then broadcasts "stopped" because stopped is
                                // still false.
                                stopSelf();

                        } else {

                                if (!initializeGps) {
                                        // Tells the activity which kind of run is active before
                                        // tracking begins.
                                        statusIntent.putExtra("gps_service", "running");
                                } else {
                                        statusIntent.putExtra("gps_service", "running_init_gps");
                                }
                                sendBroadcast(statusIntent);

                                Intent notificationIntent = new Intent(this, Amain.class);
                                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                PendingIntent pendingNotificationIntent = PendingIntent.getActivity(this, 3542565, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                                int gpsserviceActiveIcon = R.drawable.gps_service_active;

                                // Devices below Honeycomb get the dark icon variant.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                        gpsserviceActiveIcon = R.drawable.gps_service_active_dark;
                                }

                                android.support.v4.app.av notificationBuilder = new android.support.v4.app.av(this);

                                notificationBuilder.a(pendingNotificationIntent).a(gpsserviceActiveIcon).a(System.currentTimeMillis()).a(true).c(true).d(false).b(true).a(getString(R.string.Notif_log_gps_service_Title)).b(Color.parseColor("#50617A"));

                                // Initialization runs use the Init ticker and text strings,
                                // waypoint runs the WP strings.
                                if (initializeGps) {
                                        notificationBuilder.c(getString(R.string.Notif_log_gps_service_Init_Ticker));
                                        notificationBuilder.b(getString(R.string.Notif_log_gps_service_Init_Text));
                                } else {
                                        notificationBuilder.c(getString(R.string.Notif_log_gps_service_WP_Ticker));
                                        notificationBuilder.b(getString(R.string.Notif_log_gps_service_WP_Text));
                                }

                                Notification notification = notificationBuilder.a();

                                // FLAG_NO_CLEAR keeps the notification from being removed by the
                                // user's clear-all while the service runs.
                                notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;

                                if (ledEnabled) {
                                        notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
                                        notification.ledARGB = Color.parseColor("#FFFF00");
                                        notification.ledOnMS = 1; //keep it ON as long as possible
                                        notification.ledOffMS = 0; //disable blinking
                                }

                                // Running in the foreground with this notification lowers the
                                // chance that the system kills the service while it waits for a
                                // fix.
                                startForeground(8647919, notification);

                                startTracking();
                        }

                } else {

                        // A second start command cannot change the settings of an active run; it
                        // can only stop it.
                        if (intent.getBooleanExtra("stop", false)) {
                                stopSelf();
                        } else {
                                statusIntent.putExtra("gps_service", "busy");
                                sendBroadcast(statusIntent);
                        }

                }

                // START_NOT_STICKY: if the system kills the process the service is not recreated,
                // so a lost run must be restarted from the app.
                return Service.START_NOT_STICKY;
        }

        @Override
        public void onDestroy() {
                // finishWithResult already sent "updated" or "failed"; only runs ending another
                // way report "stopped".
                if (!stopped) {
                        statusIntent.putExtra("gps_service", "stopped");
                        sendBroadcast(statusIntent);
                }
                // Cleanup of callbacks, location updates and the bluetooth app happens here, so
                // every path through stopSelf reaches it.
                stopTracking();
                unregisterReceiver(controlReceiver);
                wakeLock.release();
        }

        /**
         * Maps the result of a database write to the "updated" or "failed" broadcast and ends the
         * service; onDestroy then does the cleanup.
         */
        private void finishWithResult(boolean result) {
                if (result) {
                        statusIntent.putExtra("gps_service", "updated");
                } else {
                        statusIntent.putExtra("gps_service", "failed");
                }
                sendBroadcast(statusIntent);
                stopped = true;
                stopSelf();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /**
         * Posts timeoutTask gpsTimeout ms from now; with the default 50000 ms a run without an
         * accepted fix is given up after 50 s.
         */
        private void scheduleTimeout() {
                handler.postDelayed(timeoutTask, gpsTimeout);
        }

        private void cancelTimeout() {
                handler.removeCallbacks(timeoutTask);
        }

        private void scheduleNotify() {
                handler.postDelayed(notifyTask, notifyDelay);
        }

        private void cancelNotify() {
                handler.removeCallbacks(notifyTask);
        }

        /**
         * Runs retryTask at notifyDelay + retryTimeout, 6000 ms with the defaults, 5 s after the
         * ask_retry prompt.
         */
        private void scheduleRetry() {
                handler.postDelayed(retryTask, notifyDelay + retryTimeout);
        }

        private void cancelRetry() {
                handler.removeCallbacks(retryTask);
        }

        /**
         * Posts fixTask, which records gps_off and ends the run after notifyRetryDelay ms.
         */
        final void scheduleFix() {
                handler.postDelayed(fixTask, notifyRetryDelay);
        }

        private void cancelFix() {
                handler.removeCallbacks(fixTask);
        }

        /**
         * Starts listening at once for the device GPS; in bluetooth mode only the external app is
         * started and the user prompts scheduled, and listening begins on confirm_yes.
         */
        private void startTracking() {
                //no need to add listeners again if we are already running
                if (!running) {

                        if (bluetoothGps) {
                                startBluetoothGps();
                                scheduleNotify();
                                scheduleRetry();
                        } else {
                                startGps();
                        }

                }
        }

        /**
         * Requests updates before arming the timeout, so the timeout period counts from when
         * listening began.
         */
        final void startGps() {
                requestUpdates();
                running = true;
                scheduleTimeout();
        }

        /**
         * Broadcasts the start action to the bluetooth GPS app; any exception from sending is
         * ignored and the run continues.
         */
        private void startBluetoothGps() {
                //ask the bluetooth gps app to start its service
                try {
                        Intent btGpsControlIntent = new Intent("bluetooth_gps");
                        btGpsControlIntent.setAction("googoo.android.btgps.action.SERVICE_START");
                        sendBroadcast(btGpsControlIntent);
                } catch (Exception ex) {
                }
        }

        /**
         * The status listener is added only when at least 3 satellites are required, since its
         * counts are used only then.
         */
        final void requestUpdates() {

                if (minSatellites >= 3) {
                        statusListenerAdded = locationManager.addGpsStatusListener(statusListener);
                }

                // Asks for GPS updates at intervals of about 1000 ms and 1 m, delivered to
                // onLocationChanged.
                locationManager.requestLocationUpdates(provider, 1000, 1, this);
        }

        private void stopTracking() {

                // A service that started listening cancels its callbacks and updates; one still
                // waiting for the bluetooth confirmation cancels its prompts. This runs from
                // onDestroy on every exit path.
                if (running) {

                        // In bluetooth mode the prompt tasks may still be pending and are
                        // cancelled along with fixTask.
                        if (bluetoothGps) {
                                cancelNotify();
                                cancelFix();
                                cancelRetry();
                        }

                        cancelTimeout();
                        removeUpdates();
                        // Cleared so a repeated call does not remove updates or stop the bluetooth
                        // app a second time.
                        running = false;

                        if (bluetoothGps) {
                                stopBluetoothGps();
                        }
                } else if (bluetoothGps) {
                        // Still waiting for "confirm_yes": the prompts are posted and the
                        // bluetooth gps app was asked to start.
                        cancelNotify();
                        cancelRetry();
                        stopBluetoothGps();
                }

        }

        /**
         * Broadcasts the stop action to the bluetooth GPS app; exceptions from sending are
         * ignored.
         */
        final void stopBluetoothGps() {
                //ask the bluetooth gps app to stop its service
                try {
                        Intent btGpsControlIntent = new Intent("bluetooth_gps");
                        btGpsControlIntent.setAction("googoo.android.btgps.action.SERVICE_STOP");
                        sendBroadcast(btGpsControlIntent);
                } catch (Exception ex) {
                }
        }

        /**
         * Removes the status listener whether or not it was added, then the location listener;
         * called on acceptance, on timeout and from stopTracking.
         */
        final void removeUpdates() {
                locationManager.removeGpsStatusListener(statusListener);
                locationManager.removeUpdates(this);
        }

        /**
         * Calls the API 18 method isFromMockProvider; onLocationChanged only calls it when SDK_INT
         * is at least 18.
         */
        @TargetApi(18)
        private boolean isMockLocation(Location loc) {
                boolean isMock = loc.isFromMockProvider();
                return isMock;
        }

        @Override
        public void onLocationChanged(Location location) {

                if (location != null) {

                        // Kept as the latest position; every later check and saved value reads
                        // from it.
                        lastLocation = location;

                        //in bluetooth gps mode, a position cancels the retry:
                        if (bluetoothGps) {
                                // A position from the bluetooth receiver shows that it works, so
                                // the 6 s ask_restart prompt is dropped.
                                cancelRetry();
                        }

                        //check if we have received required accuracy - location listener will call us repeatedly until we get to wanted accuracy (if it can)
                        if ((!(lastLocation.getAccuracy() > accuracyMin) || accuracyMin == 0) && (!statusListenerAdded || !satelliteFixed || (satellites >= minSatellites && (minSnr == 0 || satellitesUsed >= minSatellites)) || initializeGps)) {

                                // Only accepted fixes enter the sums; with fixCount 3 the first
                                // two accepted fixes are stored and the third completes the
                                // average.
                                if (fixCount > 1) { //dont sample if only 1 fix count requested
                                        longitudeSum += lastLocation.getLongitude();
                                        latitudeSum += lastLocation.getLatitude();
                                        accuracySum += lastLocation.getAccuracy();
                                        satelliteSum += satellites;
                                        snrSum += snr;
                                        snrExtraSum += snrExtra;
                                        sampleCount++;
                                }

                                // Initialization ends on its first accepted fix whatever fixCount
                                // says.
                                if (fixCount <= 1 || sampleCount >= fixCount || initializeGps) {

                                        // Updates are removed before the database write so no
                                        // further fix can arrive and save again during this run.
                                        removeUpdates();

                                        boolean saved = false;

                                        if (!initializeGps) {

                                                if (Build.VERSION.SDK_INT >= 18) {
                                                        // A position from a mock provider is marked so the
                                                        // waypoint description shows " (EXT)".
                                                        extPosition = isMockLocation(lastLocation);
                                                }

                                                //saving averaged WP if multi-sampling:
                                                if (sampleCount > 1) {
                                                        // Averages are truncated toward zero to 6 decimals,
                                                        // e.g. a mean longitude of 14.4213379 gives 14421337
                                                        // and then 14.421337; accuracy and satellite values
                                                        // are averaged and truncated to int.
                                                        saved = saveWaypoint((double) ((int) ((longitudeSum / sampleCount) * 1000000)) / 1000000, (double) ((int) ((latitudeSum / sampleCount) * 1000000)) / 1000000, (int) (accuracySum / sampleCount), (int) ((float) snrSum / sampleCount), (int) ((float) satelliteSum / sampleCount), (int) ((float) snrExtraSum / sampleCount)); //clipping to 6 decimal places
                                                } else {
                                                        // Single fix: same 6-decimal truncation; the
                                                        // satellite values are the current statusListener
                                                        // counts.
                                                        saved = saveWaypoint((double) ((int) (lastLocation.getLongitude() * 1000000)) / 1000000, (double) ((int) (lastLocation.getLatitude() * 1000000)) / 1000000, (int) lastLocation.getAccuracy(), snr, satellites, snrExtra); //clipping to 6 decimal places
                                                }
                                        } else {
                                                // Initialization writes only the gps_init_ok trip
                                                // status, and its result decides between "updated"
                                                // and "failed".
                                                saved = recordEvent("init_ok");
                                        }

                                        finishWithResult(saved);
                                }

                        }

                }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
                // Losing the GPS provider ends the run with a gps_off record, whether or not a fix
                // was pending.
                finishWithResult(recordEvent("gps_off"));
        }

        /**
         * Writes one fix inside a single transaction: inserts or updates the waypoint row, updates
         * the route totals and sets the trip status. Any exception leaves the transaction
         * unmarked, so all its changes roll back and false is returned. The snr, satellites and
         * snrExtra parameters shadow the fields, so the route info shows the averaged values when
         * averaging.
         */
        private boolean saveWaypoint(double longitude, double latitude, int accuracy, int snr, int satellites, int snrExtra) {
                boolean saved = true;

                long time = System.currentTimeMillis();

                try {
                        App mApp = ((App) getApplication());

                        SQLiteDatabase db = null;

                        db = mApp.getDbHelper().getWritableDatabase();

                        if (db != null) {

                                db.beginTransaction();

                                try {

                                        double previousLat = 0;
                                        double previousLon = 0;
                                        long previousTime = 0;
                                        double distance = 0;
                                        boolean newFirstWPextension;
                                        int engineStatus = -1;
                                        String previousWpPhotos = "";

                                        // Counts rows before the insert; exactly one existing row
                                        // sets newFirstWPextension, which stops that row from
                                        // being reset to wp_dedicated 0.
                                        Cursor c = db.rawQuery("SELECT count(*) FROM " + TableNames.waypointTable(routeId), null);
                                        c.moveToFirst();
                                        int wpCount = c.getInt(0);
                                        c.close();

                                        if (wpCount == 1) {
                                                newFirstWPextension = true;
                                        } else {
                                                newFirstWPextension = false;
                                        }

                                        int lastWpId = 0;
                                        int lastWpDedicated = 0;
                                        int lastEngineSwitch = 0;
                                        boolean forceWP = false;

                                        // Reads the newest row by id; its id also numbers the next
                                        // name, e.g. last id 41 gives "WP 0042".
                                        c = db.rawQuery("SELECT id, lat, lng, time, wp_dedicated, ext_s_switch_engine, photos FROM " + TableNames.waypointTable(routeId) + " ORDER BY id DESC LIMIT 1", null);
                                        if (c.moveToFirst()) {
                                                lastWpId = c.getInt(c.getColumnIndex("id"));
                                                previousLat = c.getDouble(c.getColumnIndex("lat"));
                                                previousLon = c.getDouble(c.getColumnIndex("lng"));
                                                previousTime = c.getLong(c.getColumnIndex("time"));
                                                lastWpDedicated = c.getInt(c.getColumnIndex("wp_dedicated"));
                                                lastEngineSwitch = c.getInt(c.getColumnIndex("ext_s_switch_engine"));
                                                previousWpPhotos = c.getString(c.getColumnIndex("photos"));

                                                // A positive engine switch on the last row stores
                                                // engine state 1, a negative one state 0, and 0
                                                // leaves the route's state untouched (engineStatus
                                                // stays -1).
                                                if (lastEngineSwitch > 0) {
                                                        engineStatus = 1;
                                                }
                                                if (lastEngineSwitch < 0) {
                                                        engineStatus = 0;
                                                }

                                                if (previousLat != 0 && previousLat != 0) {
                                                        //distance in km:
                                                        distance = DisplayUtils.distance(
                                                                previousLat,
                                                                previousLon,
                                                                latitude,
                                                                longitude);
                                                }
                                        } else {
                                                // An empty table always takes the first waypoint,
                                                // however close it is to anything.
                                                forceWP = true;
                                        }

                                        c.close();

                                        //the new WP is skipped if it's too close to the previous one, unless it's the first WP, a position for an existing WP or follows an extension WP
                                        if ((distance > (float) skipWpDistance / 1000) || forceWP || wpId > 0 || lastWpDedicated == 3) {

                                                boolean allowUpdate = true;
                                                int savedWpId = 0;

                                                if (wpId == 0) { //if this is automatic/new manually marked WP (does not exist yet in db)
                                                        ContentValues newValues = new ContentValues();
                                                        newValues.put("time", String.valueOf(time));
                                                        newValues.put("lng", String.valueOf(longitude));
                                                        newValues.put("lat", String.valueOf(latitude));
                                                        newValues.put("acc", String.valueOf(accuracy));
                                                        // Names pad to four digits: an empty table gives "WP
                                                        // 0001".
                                                        newValues.put("name", "WP " + String.format("%04d", lastWpId + 1));
                                                        String name = "automatic WP";
                                                        if (manualPoint) {
                                                                name = "manual WP";
                                                                newValues.put("wp_type", "1");
                                                        } else {
                                                                newValues.put("wp_type", "0");
                                                        }
                                                        if (extPosition) {
                                                                name += " (EXT)";
                                                        }
                                                        newValues.put("desc", name);
                                                        newValues.put("wp_dedicated", "1");
                                                        // wpCount is raised to include the new row, so it
                                                        // becomes the route's wp_count and a value of 1
                                                        // marks the route start below.
                                                        savedWpId = (int) db.insert(TableNames.waypointTable(routeId), null, newValues);
                                                        wpCount++;

                                                        ContentValues updValues = new ContentValues();
                                                        // The previous row drops from wp_dedicated 1 to 0
                                                        // once a newer row exists, except when it was the
                                                        // only row before this insert.
                                                        if (lastWpDedicated == 1 && !newFirstWPextension && lastWpId > 0) {
                                                                updValues.put("wp_dedicated", "0");
                                                                String[] updArgs = {String.valueOf(lastWpId)};
                                                                db.update(TableNames.waypointTable(routeId), updValues, "id=?", updArgs);
                                                        } else if (lastWpDedicated == 3 && lastWpId > 0) { // extension
                                                                //add position that way too
                                                                updValues.put("wp_dedicated", "4");
                                                                updValues.put("time", String.valueOf(time));
                                                                updValues.put("lng", String.valueOf(longitude));
                                                                updValues.put("lat", String.valueOf(latitude));
                                                                updValues.put("acc", String.valueOf(accuracy));
                                                                String[] updArgs = {String.valueOf(lastWpId)};
                                                                db.update(TableNames.waypointTable(routeId), updValues, "id=?", updArgs);
                                                                //add position to photo files, if there are any:
                                                                if (!previousWpPhotos.equals("")) {
                                                                        //photo files in the string are separated by comma
                                                                        String dirPath = RouteDatabase.photoDirectory(db);
                                                                        // Splits on commas with any surrounding whitespace,
                                                                        // e.g. "a.jpg , b.jpg" gives "a.jpg" and "b.jpg";
                                                                        // each file gets the new coordinates.
                                                                        String[] splitPhotos = previousWpPhotos.split("\\s*,\\s*");
                                                                        ArrayList<String> photoFilesArrList = new ArrayList<String>(Arrays.asList(splitPhotos));
                                                                        int photoCount = photoFilesArrList.size();
                                                                        for (int i = 0; i < photoCount; i++) {
                                                                                ImageUtils.writeLocation(dirPath, photoFilesArrList.get(i), latitude, longitude);
                                                                        }

                                                                }
                                                        }

                                                } else { //this is a manual marking of existing wp

                                                        // Only the newest waypoint can receive a position;
                                                        // its row gets wp_dedicated 2 and no new row is
                                                        // added, so wpCount stays unchanged.
                                                        if (lastWpId == wpId) { //we just marked this wp (same as last added)
                                                                savedWpId = wpId;

                                                                ContentValues newValues = new ContentValues();
                                                                newValues.put("time", String.valueOf(time));
                                                                newValues.put("lng", String.valueOf(longitude));
                                                                newValues.put("lat", String.valueOf(latitude));
                                                                newValues.put("acc", String.valueOf(accuracy));
                                                                newValues.put("wp_dedicated", "2");
                                                                String[] whereArgs = {String.valueOf(savedWpId)};
                                                                db.update(TableNames.waypointTable(routeId), newValues, "id=?", whereArgs);
                                                                //add position to photo files, if there are any:
                                                                if (!previousWpPhotos.equals("")) {
                                                                        //photo files in the string are separated by comma
                                                                        String dirPath = RouteDatabase.photoDirectory(db);
                                                                        String[] splitPhotos = previousWpPhotos.split("\\s*,\\s*");
                                                                        ArrayList<String> photoFilesArrList = new ArrayList<String>(Arrays.asList(splitPhotos));
                                                                        int photoCount = photoFilesArrList.size();
                                                                        for (int i = 0; i < photoCount; i++) {
                                                                                ImageUtils.writeLocation(dirPath, photoFilesArrList.get(i), latitude, longitude);
                                                                        }
                                                                }


                                                        } else { //we manually marked some old wp that is not our last wp
                                                                // Marking an older waypoint writes position_failed
                                                                // with code 1 and leaves the route untouched; the
                                                                // transaction still commits and true is returned.
                                                                updateTripStatus(db, "position_failed", time, 1);
                                                                allowUpdate = false;
                                                        }
                                                }

                                                if (allowUpdate) {
                                                        double dist = 0;
                                                        double distEngine = 0;
                                                        int tmpActiveEngine = 0;
                                                        int engineTime = 0;
                                                        // Current route totals, added to below; a missing
                                                        // route row leaves them at 0.
                                                        c = db.rawQuery("SELECT dist, wp_count, ext_s_state_engine , ext_s_dist_engine, ext_s_engine_time FROM routes WHERE id=" + String.valueOf(routeId) + " LIMIT 1", null);
                                                        if (c.moveToFirst()) {
                                                                dist = c.getDouble(c.getColumnIndex("dist"));
                                                                tmpActiveEngine = c.getInt(c.getColumnIndex("ext_s_state_engine"));
                                                                distEngine = c.getDouble(c.getColumnIndex("ext_s_dist_engine"));
                                                                engineTime = c.getInt(c.getColumnIndex("ext_s_engine_time"));
                                                        }
                                                        c.close();

                                                        ContentValues newValues = new ContentValues();

                                                        // The first waypoint sets the route start time and
                                                        // position; later ones add the step distance, e.g. a
                                                        // stored dist 2.5 plus 0.3 gives 2.8.
                                                        if (wpCount == 1) {
                                                                newValues.put("starttime", String.valueOf(time));
                                                                newValues.put("start_wp_lat", String.valueOf(latitude));
                                                                newValues.put("start_wp_lng", String.valueOf(longitude));
                                                        } else {
                                                                newValues.put("dist", String.valueOf(dist + distance));
                                                                // Engine distance and time grow only while the
                                                                // stored engine state is 1; the time added is the ms
                                                                // since the previous waypoint.
                                                                if (tmpActiveEngine == 1) {
                                                                        newValues.put("ext_s_dist_engine", String.valueOf(distEngine + distance));
                                                                        newValues.put("ext_s_engine_time", String.valueOf(engineTime + (time - previousTime)));
                                                                }
                                                                newValues.put("prev_wp_lat", String.valueOf(previousLat));
                                                                newValues.put("prev_wp_lng", String.valueOf(previousLon));
                                                                newValues.put("prev_wp_time", String.valueOf(previousTime));
                                                        }
                                                        // The engine state from the last row is written
                                                        // after the engine totals were computed with the old
                                                        // state.
                                                        if (engineStatus > -1) {
                                                                newValues.put("ext_s_state_engine", String.valueOf(engineStatus));
                                                        }
                                                        newValues.put("last_wp_id", String.valueOf(savedWpId));
                                                        newValues.put("last_wp_lat", String.valueOf(latitude));
                                                        newValues.put("last_wp_lng", String.valueOf(longitude));
                                                        newValues.put("last_wp_time", String.valueOf(time));

                                                        //accuracy, and satellite info if satellite limits are set
                                                        String gpsExtraInfo = String.valueOf(accuracy) + " m";
                                                        if (minSatellites > 0) {
                                                                // Without the status listener or before a first fix
                                                                // the counts are not known, so "?" is shown.
                                                                if (statusListenerAdded && satelliteFixed) {
                                                                        gpsExtraInfo += ", S " + String.valueOf(satellites) + "/" + String.valueOf(snr);
                                                                } else {
                                                                        gpsExtraInfo += ", S ?/?";
                                                                }
                                                        }

                                                        if (minSnr > 0) {
                                                                if (statusListenerAdded && satelliteFixed) {
                                                                        gpsExtraInfo += ", SNR " + String.valueOf(snrExtra);
                                                                } else {
                                                                        gpsExtraInfo += ", SNR ?";
                                                                }
                                                        }

                                                        newValues.put("last_wp_acc", gpsExtraInfo);
                                                        //add number of waypoints to route information
                                                        newValues.put("wp_count", String.valueOf(wpCount));
                                                        String[] whereArgs = {String.valueOf(routeId)};
                                                        db.update("routes", newValues, "id=?", whereArgs);

                                                        // Code 3 always overwrites the trip status; a new
                                                        // waypoint reports wp_taken, a positioned existing
                                                        // one position_taken.
                                                        if (wpId == 0) {
                                                                updateTripStatus(db, "wp_taken", time, 3);
                                                        } else {
                                                                updateTripStatus(db, "position_taken", time, 3);
                                                        }
                                                }
                                        } else {

                                                // A skipped fix only increments wp_count_skipped on
                                                // the route by a read followed by a write, and
                                                // reports wp_skipped with code 2.
                                                c = db.rawQuery("SELECT wp_count_skipped FROM routes WHERE id=" + String.valueOf(routeId) + " LIMIT 1", null);
                                                int wpCountSkipped = 0;
                                                if (c.moveToFirst()) {
                                                        wpCountSkipped = c.getInt(c.getColumnIndex("wp_count_skipped"));
                                                }
                                                c.close();
                                                wpCountSkipped++;
                                                db.execSQL("UPDATE routes SET wp_count_skipped=" + String.valueOf(wpCountSkipped) + " WHERE id=" + String.valueOf(routeId));
                                                updateTripStatus(db, "wp_skipped", time, 2);
                                        }

                                        // Marks the transaction to commit; the finally block ends
                                        // it and closes the database on every path.
                                        db.setTransactionSuccessful();
                                } catch (Exception ex) {
                                        // An exception here skips setTransactionSuccessful, so
                                        // endTransaction rolls back all of this call's changes.
                                        saved = false;
                                } finally {
                                        db.endTransaction();
                                        db.close();
                                }


                        } else {
                                saved = false;
                        }

                } catch (Exception ex) {
                        saved = false;
                }



                return saved;
        }

        /**
         * Records a non-waypoint outcome (missed, gps_off or init_ok) as trip status, and for
         * missed new waypoints also raises the route's missed count. Returns true only when the
         * transaction committed; any other eventType commits without changes and also returns
         * true.
         */
        private boolean recordEvent(String eventType) {

                boolean saved = false;

                long time = System.currentTimeMillis();

                App mApp = ((App) getApplication());

                SQLiteDatabase db = null;

                db = mApp.getDbHelper().getWritableDatabase();

                if (db != null) {

                        db.beginTransaction();

                        try {

                                // Both a timeout and a disabled GPS count as a missed point for a
                                // waypoint run.
                                if (eventType.equals("missed") || eventType.equals("gps_off")) {

                                        if (!initializeGps) {

                                                // Only a new waypoint counts as missed; a failed
                                                // positioning of an existing waypoint changes only
                                                // the trip status.
                                                if (wpId == 0) {
                                                        Cursor c = db.rawQuery("SELECT wp_count_missed FROM routes WHERE id=" + String.valueOf(routeId) + " LIMIT 1", null);
                                                        int wpCountMissed = 0;
                                                        if (c.moveToFirst()) {
                                                                wpCountMissed = c.getInt(c.getColumnIndex("wp_count_missed"));
                                                        }
                                                        c.close();
                                                        wpCountMissed++;
                                                        db.execSQL("UPDATE routes SET wp_count_missed=" + String.valueOf(wpCountMissed) + " WHERE id=" + String.valueOf(routeId));
                                                }

                                                //different status if we missed a new wp or the position of an existing wp:
                                                if (eventType.equals("missed")) {
                                                        if (wpId == 0) {
                                                                updateTripStatus(db, "wp_missed", time, 3);
                                                        } else {
                                                                updateTripStatus(db, "position_missed", time, 3);
                                                        }
                                                }

                                                if (eventType.equals("gps_off")) {
                                                        // Code 2 does not replace a stored code 3, but the
                                                        // status text still changes to missed_gps_off.
                                                        updateTripStatus(db, "missed_gps_off", time, 2);
                                                }
                                        } else {
                                                // For initialization runs failures use code 1, so
                                                // they never replace a higher stored code.
                                                if (eventType.equals("missed")) {
                                                        updateTripStatus(db, "gps_init_failed", time, 1);
                                                }
                                                if (eventType.equals("gps_off")) {
                                                        updateTripStatus(db, "gps_off", time, 1);
                                                }
                                        }

                                }

                                if (eventType.equals("init_ok")) {
                                        updateTripStatus(db, "gps_init_ok", time, 1);
                                }

                                db.setTransactionSuccessful();

                                saved = true;

                        } catch (Exception ex) {
                                saved = false;
                        } finally {
                                db.endTransaction();
                                db.close();
                        }

                }

                return saved;
        }

        /**
         * Writes trip row 1 with the status text, time and a code, and resets its saved column to
         * 0. A code below 3 cannot lower the stored code: stored 3 with new 1 keeps 3 but still
         * stores the new status text; stored 1 with new 2 gives 2. A missing trip row leaves the
         * update with nothing to change.
         */
        private void updateTripStatus(SQLiteDatabase db, String status, long time, int statusCode) {

                int periodicUpdate = 0;
                if (statusCode < 3) {
                        //keep a higher status that is already stored
                        Cursor c = db.rawQuery("SELECT updated FROM trip WHERE id=1 LIMIT 1", null);
                        if (c.moveToFirst() && c.getInt(c.getColumnIndex("updated")) > statusCode) {
                                periodicUpdate = c.getInt(c.getColumnIndex("updated"));
                        } else {
                                periodicUpdate = statusCode;
                        }
                        c.close();
                } else {
                        periodicUpdate = statusCode;
                }

                ContentValues values = new ContentValues();
                values.put("update_time", String.valueOf(time));
                values.put("updated", periodicUpdate);
                values.put("saved", 0);
                values.put("update_status", status);

                String[] updArgs = {"1"};
                db.update("trip", values, "id=?", updArgs);
        }

        /**
         * Keeps satellite counts for the fix test and route info; it is added in requestUpdates
         * only when minSatellites is at least 3.
         */
        public GpsStatus.Listener statusListener = new GpsStatus.Listener() {

                /* Callback method for the GPS status.  */
                public void onGpsStatusChanged(int event) {

                        switch (event) {
                                case GpsStatus.GPS_EVENT_FIRST_FIX:
                                        // Until the first fix the satellite conditions in
                                        // onLocationChanged are skipped, so fixes are judged by
                                        // accuracy alone.
                                        satelliteFixed = true;
                                        break;
                                case GpsStatus.GPS_EVENT_STOPPED:
                                        satelliteFixed = false;
                                        break;
                                case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                                        GpsStatus gpss = locationManager.getGpsStatus(null);
                                        if (gpss != null) {
                                                int cnt = 0;
                                                int cntUsed = 0;
                                                int cntMinSnr = 0;
                                                float snrTotal = 0;

                                                // Counts satellites in view, those used in the fix
                                                // and their SNR total. Example: 10 in view, 3 used
                                                // with SNR 20, 30, 40 and minSnr 25 gives snr 10,
                                                // satellites 3, snrExtra 30 and satellitesUsed 2.
                                                for (GpsSatellite satellite : gpss.getSatellites()) {
                                                        cnt++;
                                                        if (satellite.usedInFix()) {
                                                                cntUsed++;
                                                                snrTotal += satellite.getSnr();
                                                                if (satellite.getSnr() >= minSnr) {
                                                                        cntMinSnr++;
                                                                }
                                                        }
                                                }

                                                snr = cnt;
                                                satellites = cntUsed;
                                                // The average SNR is truncated to int and is 0 when
                                                // no satellite is used, avoiding division by zero.
                                                snrExtra = cntUsed > 0 ? (int) (snrTotal / cntUsed) : 0;
                                                satellitesUsed = cntMinSnr;
                                        }
                                        break;
                                default:
                                        break;
                        }
                }
        };

        /**
         * Created when the service is constructed on the main thread, so all four tasks run on the
         * main looper alongside the location callbacks.
         */
        final Handler handler = new Handler();

        /*
         * Timer that gives up if no GPS fix is obtained within the timeout
         */
        final Runnable timeoutTask = new Runnable() {
                // Runs gpsTimeout ms after startGps unless the service was destroyed first; the
                // run then ends as missed.
                public void run() {
                        removeUpdates();
                        finishWithResult(recordEvent("missed"));
                }
        };

        /**
         * Asks the activity whether to retry, 1000 ms after the bluetooth GPS app was asked to
         * start.
         */
        final Runnable notifyTask = new Runnable() {
                public void run() {
                        statusIntent.putExtra("gps_service", "ask_retry");
                        sendBroadcast(statusIntent);
                }
        };

        /**
         * Sent only if no position arrived within 6000 ms, since onLocationChanged cancels it in
         * bluetooth mode.
         */
        final Runnable retryTask = new Runnable() {
                public void run() {
                        statusIntent.putExtra("gps_service", "ask_restart");
                        sendBroadcast(statusIntent);
                }
        };

        /**
         * Ends the run as gps_off once its delay passes after scheduleFix.
         */
        final Runnable fixTask = new Runnable() {
                public void run() {
                        finishWithResult(recordEvent("gps_off"));
                }
        };

}
