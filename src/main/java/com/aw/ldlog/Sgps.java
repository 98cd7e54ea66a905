/*
 * Runs as a started foreground service that takes GPS fixes and writes them into a route's SQLite
 * table, either as single waypoints or, while tracking, as untimed trackpoints. onStartCommand
 * reads the settings extras and calls startLogging, which leads through startLocating to
 * requestLocation. Fixes then arrive in onLocationChanged, which filters them by accuracy and
 * satellite counts, may average several, and hands them to saveWaypoint or logTrackpoint.
 * finishWaypoint and resetTracking either stop the service or return it to trackpoint mode. A
 * Handler timeout records a missed fix, commands arrive through the commandReceiver broadcast
 * receiver, and status is broadcast back on "ldl_bc-to-main"; onDestroy turns a trailing
 * trackpoint into a final waypoint.
 */
package com.aw.ldlog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.aw.ldlogFree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

public class Sgps extends Service implements LocationListener {

	private LocationManager locationManager;
	private PowerManager powerManager;
	private String provider;
	private PowerManager.WakeLock wakeLock;
	private Intent broadcastIntent;
	private Location lastLocation = null;

	/**
	 * Milliseconds that scheduleMissed waits for an accepted fix before missedRunnable records the
	 * waypoint as missed.
	 */
	private int gpsTimeout = 50000;
	/**
	 * Accuracy limit in metres; onLocationChanged ignores fixes with a larger accuracy radius, and
	 * 0 turns the filter off. saveWaypoint also uses it for the log-by-distance threshold (50
	 * gives 0.15 km).
	 */
	private int gpsAccuracyMin = 50;
	/**
	 * Minimum distance in metres between waypoints; a closer automatic waypoint is counted in
	 * wp_count_skipped instead of inserted, and 0 turns the check off.
	 */
	private int gpsSkipWpDist = 100;
	private int gpsLogByDistance = 0;
	/**
	 * Number of fixes averaged into one waypoint; 0 or 1 saves the first acceptable fix.
	 */
	private int gpsFixNr = 0;
	/**
	 * Minimum used satellites; the satellite filter only works when this is at least 3, because
	 * the status callback unregisters itself for smaller values.
	 */
	private int gpsMinSat = 0;
	private int gpsMinSnr = 0;
	private boolean gpsLedOn = false;

	/**
	 * Selects the per-route table through LogDbHelper.tableNameForId and the matching row in the
	 * routes table.
	 */
	private int routeId = 0;
	/**
	 * 0 makes saveWaypoint insert a new row; a positive id from an eventWP intent makes it update
	 * that existing row instead.
	 */
	private int wpId = 0;
	
	private boolean notificationReady = false;
	/**
	 * True while a waypoint fix is being acquired; tracking alone leaves it false.
	 */
	private boolean logging = false;
	private boolean locationUpdatesOn = false;
	private boolean getPointManually = false;
	/**
	 * In initialization mode an accepted fix only updates the notification and trip status;
	 * nothing is written as a waypoint.
	 */
	private boolean initializeGps = false;
	private boolean permissionGranted = true;
	private boolean finished = false;
	private boolean initNotified = false;
	private boolean gpsStatusValid = false;
	
	/**
	 * Counts filled in by gpsStatusListener and read by the filter in onLocationChanged and by
	 * saveRouteSummary.
	 */
	private int satellitesVisible = 0;
	private int satellitesUsed = 0;
	private int avgSnr = 0;		
	private int satsAboveMinSnr = 0;
	
	/**
	 * Running sums used to average gpsFixNr fixes; resetTracking clears them after each waypoint
	 * attempt.
	 */
	private int sampleCount = 0;
	private double sumLongitude = 0.0;
	private double sumLatitude = 0.0;
	private float sumAccuracy = 0;
	private int sumSatVisible = 0;
	private int sumSatUsed = 0;
	private int sumAvgSnr = 0;		
	private boolean gpsEnabled = false;
	private boolean controlBluetoothGps = false;

	private int wpTimestampSource = 0;

	private int retryDelay = 1000;
	private int pollDelay = 1000;
	private int restartExtraDelay = 5000;
	private boolean mockLocation = false;
	private boolean gpsStatusListening = false;
	private boolean powerSaveOn = false;

	private boolean gpsStatusReceived = false;
	private boolean locationReceived = false;

	/**
	 * lastLat/lastLng hold the newest stored point of either kind; prevLat/prevLng anchor the
	 * distance that is added into distAccum.
	 */
	private boolean tracking = false;
	private double lastLat = 0.0, lastLng = 0.0;
	private double prevLat = 0.0, prevLng = 0.0;
	/**
	 * False while a waypoint is outstanding; once true, further fixes take the trackpoint path in
	 * onLocationChanged.
	 */
	private boolean pendingStart = false;

	private int tpSkipDist = 30;
	/**
	 * Trackpoint gate in km, recomputed as 90% of tpSkipDist when tracking starts; 30 m gives
	 * 0.027 km.
	 */
	private double skipDistKm = 0.029999999329447746;
	/**
	 * Trackpoint interval in ms; it is passed to requestLocationUpdates, and logTrackpoint drops
	 * points that arrive sooner than 90% of it.
	 */
	private int tpInterval = 5000;
	/**
	 * Kilometres travelled through trackpoints since the last route summary; saveRouteSummary
	 * clears it.
	 */
	private double distAccum = 0.0;

	/**
	 * Time, accuracy and row id of the last stored point; saveTrackpoint uses them to promote the
	 * last trackpoint.
	 */
	private long lastWpTime = 0;
	private int lastWpAcc = 0;
	private int lastWpDbId = 0;
	/**
	 * Points stored during this service run, both trackpoints and waypoints; 0 marks that nothing
	 * has been stored yet.
	 */
	private int wpCount = 0;
	/**
	 * Trackpoints added in this run; checkTrackingLimit adds them to routeTpCount.
	 */
	private int tpCount = 0;
	/**
	 * -1 means the stored trackpoint count has not been read yet; checkTrackingLimit loads it
	 * once.
	 */
	private int routeTpCount = -1;

	/**
	 * Trackpoints stored since the last route summary; a non-zero value makes saveRouteSummary add
	 * the distance from the anchor.
	 */
	private int pendingPoints = 0;
	private long lastFixMillis = 0L;

	NotificationCompat.Builder notificationBuilder = null;

	boolean startWpFlag = false;
	boolean trackStartFlag = false;
	boolean lastLogWpFlag = false;

	// Handles requests sent to the GPS service.
	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The command is in the "request" extra; intents without it are ignored.
			String command = intent.getStringExtra("request");
			if (command != null) {
				// Status query: the reply is single_wp or init_gps while a waypoint is being
				// acquired, otherwise tracking.
				if (command.equals("running")) {
					if (logging) {
						if (!initializeGps) {
							broadcastStatus("single_wp");
						} else {
							broadcastStatus("init_gps");
						}
					} else {
						broadcastStatus("tracking");
					}
				} else if ((command.equals("stop_waypoint"))) {
					// Stops the whole service unless tracking continues outside last-log-waypoint
					// mode; in that case only the current waypoint is abandoned.
					if (!tracking || lastLogWpFlag) {
						stopSelf();
					} else {
						stopWaypoint();
					}
				} else if ((command.equals("tracking_off"))) {
					// Turns tracking off and stops the service, unless a waypoint is still being
					// acquired.
					tracking = false;
					if (!logging) {
						stopSelf();
					} else {
						broadcastStatus("running");
					}
				}
			}
		}
	};

	/**
	 * Satellite status callback; registered by requestLocation and removed by
	 * removeLocationUpdates or by itself.
	 */
	public GnssStatus.Callback gpsStatusListener = new GnssStatus.Callback() {
		@Override
		public void onStarted() {
			gpsStatusReceived = true;
		}

		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			// Counts visible and used satellites

			int cnt_available = 0;
			int cnt_used = 0;
			gpsStatusReceived = true;
			
			// Outside initialization the counts are only needed for the satellite filter, so when
			// gpsMinSat is below 3 the callback removes itself.
			if (!initializeGps) {
				
				if (gpsMinSat >= 3) {
		            gpsStatusValid = true;
		    		float snr_sum = 0;

					satellitesUsed = 0;
					satellitesVisible = 0;
					satsAboveMinSnr = 0;
					
					// Every reported satellite counts as visible, but only satellites used in the
					// fix count as used. Only used satellites at or above gpsMinSnr add to the SNR
					// sum.
					for (int sat = 0; sat < status.getSatelliteCount(); sat++) {
						if (status.usedInFix(sat)) {
							satellitesUsed++;
							if (gpsMinSnr > 0 && status.getCn0DbHz(sat) >= gpsMinSnr) {
								satsAboveMinSnr++;
								snr_sum += status.getCn0DbHz(sat);
							}
						}
						satellitesVisible++;
					}

					if (satsAboveMinSnr > 0) {
						// Average over qualifying satellites only: with 30 and 40 dB-Hz at a
						// minimum of 25, the result is 70 / 2 = 35.
						avgSnr = (int)(snr_sum / satsAboveMinSnr); 
					} else {
						avgSnr = 0;
					}
				} else {
		            locationManager.unregisterGnssStatusCallback(gpsStatusListener);
		            gpsStatusListening = false;
				}

			} else {

				// Initialization mode only counts satellites for the notification, and it
				// refreshes only when either count exceeds the stored value.
				for (int sat = 0; sat < status.getSatelliteCount(); sat++) {
					if (status.usedInFix(sat)) {
						cnt_used++;
					}
					cnt_available++;
				}
				if (cnt_available > satellitesVisible || cnt_used > satellitesUsed) {

					satellitesVisible = cnt_available;
					satellitesUsed = cnt_used;

					updateNotificationFix(false);
				}
			}
		}
	};

	final Handler handler = new Handler();
	/**
	 * Fires gpsTimeout ms after a waypoint request that got no accepted fix. Location updates stay
	 * on only while tracking continues.
	 */
	final Runnable missedRunnable = new Runnable() {
		public void run() {
			if (!tracking) {
				removeLocationUpdates();
			}
			boolean success = recordStatus("missed");
			finishWaypoint(success, false);
		}
	};
	/**
	 * Starts locating retryDelay ms after the start broadcast, so the external source has time to
	 * begin.
	 */
	final Runnable startUpdateRunnable = new Runnable() {
		public void run() {
			startLocating(false);
		}
	};
	/**
	 * Watchdog posted retryDelay + restartExtraDelay ms (6000 by default) after start; any fix
	 * cancels it. When it fires it drops updates, sends the stop broadcast and re-requests
	 * location after pollDelay.
	 */
	final Runnable restartRunnable = new Runnable() {
		public void run() {
			removeLocationUpdates();
			sendBtGpsStop();
			schedulePoll();
		}
	};
	final Runnable pollRunnable = new Runnable() {
		public void run() {
			startLocation();
		}
	};
	final Runnable stopRunnable = new Runnable() {
		public void run() {
			stopSelf();
		}
	};

	/**
	 * Has an effect only if updates are on; it also clears logging so later start requests are not
	 * rejected as busy.
	 */
	private void pauseUpdates() {
		if (locationUpdatesOn) {
			if (controlBluetoothGps) {
				cancelStartUpdate();
				cancelPoll();
				cancelRestart();
			}
			cancelMissed();
			removeLocationUpdates();
			locationUpdatesOn = false;
			logging = false;
			if (controlBluetoothGps) {
				sendBtGpsStop();
			}
		}
	}

	private void removeLocationUpdates() {
		locationManager.removeUpdates(this);
		locationManager.unregisterGnssStatusCallback(gpsStatusListener);
	}

	/**
	 * Pure tracking requests updates at tpInterval and tpSkipDist and needs no satellite data.
	 * Waypoint acquisition asks for 1 s / 1 m updates and registers the satellite callback when
	 * not tracking, before the first point, or when the satellite filter is active.
	 */
	private void requestLocation() {
		if ((tracking) && (!logging)) {
			
			locationManager.unregisterGnssStatusCallback(gpsStatusListener);
			gpsStatusListening = false;

			locationManager.requestLocationUpdates(provider, tpInterval, tpSkipDist, this);
		} else {
			locationReceived = false;
			if (!tracking || wpCount == 0 || gpsMinSat >= 3){
				gpsStatusReceived = false;
				// Records whether registration succeeded; the filter in onLocationChanged only
				// applies when this is true.
				gpsStatusListening = locationManager.registerGnssStatusCallback(gpsStatusListener);
			}
			locationManager.requestLocationUpdates(provider, 1000, 1.0f, this);
		}
	}

	private boolean saveTrackpoint() {
		// Turns the last trackpoint into a waypoint when the service stops

		boolean ret = false;

		// Needs at least one trackpoint since the last summary and a stored row id and time for
		// it.
		if ((pendingPoints > 0) && (lastWpDbId > 0) && (lastWpTime > 0)) {
			SQLiteDatabase db;
			try {
				db = ((App) getApplication()).getDatabase().getWritableDatabase();
				if (db == null) {
					return ret;
				}
				db.beginTransaction();
			} catch (Exception ex) {
				return ret;
			}
			try {
				boolean trackpointSaved = false;
				int dbWpId = 0;
				long dbWpTime = 0;
				// The newest row must be the trackpoint this run wrote last and must still have
				// time 0; otherwise nothing is changed.
				Cursor myCursor = db.rawQuery("SELECT id, time FROM " + LogDbHelper.tableNameForId(routeId) + " ORDER BY id DESC LIMIT 1", null);
				if (myCursor.moveToFirst()) {
					dbWpId = myCursor.getInt(myCursor.getColumnIndex("id"));
					dbWpTime = myCursor.getLong(myCursor.getColumnIndex("time"));
				}
				myCursor.close();

				if ((dbWpId == lastWpDbId) && (dbWpTime == 0)) {
					int updCount = 0;
					int engineOn = -1;
					String updTimeZone = "";
					// The latest timed row is the previous waypoint. Its engine switch gives the
					// engine state: positive 1, negative 0, zero -1 (leave unchanged).
					myCursor = db.rawQuery("SELECT id, time, wp_dedicated, lat, lng, ext_s_switch_engine FROM " +
							LogDbHelper.tableNameForId(routeId) + " WHERE time > 0 ORDER BY id DESC LIMIT 1", null);
					int realWpId = 0;
					int realWpDedicated = 0;
					double realLat = 0, realLng = 0;
					long updTimestamp = 0;
					int switchEngine = 0;

					if (myCursor.moveToFirst()) {
						realWpId = myCursor.getInt(myCursor.getColumnIndex("id"));
						realWpDedicated = myCursor.getInt(myCursor.getColumnIndex("wp_dedicated"));
						realLat = myCursor.getDouble(myCursor.getColumnIndex("lat"));
						realLng = myCursor.getDouble(myCursor.getColumnIndex("lng"));
						updTimestamp = myCursor.getLong(myCursor.getColumnIndex("time"));
						switchEngine = myCursor.getInt(myCursor.getColumnIndex("ext_s_switch_engine"));
                        if (switchEngine > 0) {
							engineOn = 1;
						} else if (switchEngine < 0) {
							engineOn = 0;
						} else {
							engineOn = -1;
						}
					}
					myCursor.close();

					// Clears the dedicated flag of the previous waypoint before the trackpoint
					// takes value 1.
					if (realWpDedicated == 1) {
						db.execSQL("UPDATE " + LogDbHelper.tableNameForId(routeId) + " SET wp_dedicated=0 WHERE id=" + realWpId);
					}

					// The name uses the count of timed rows plus one, so 7 existing waypoints give
					// "WP 0008".
					myCursor = db.rawQuery("SELECT count(*) FROM " + LogDbHelper.tableNameForId(routeId) + " WHERE time > 0", null);
					myCursor.moveToFirst();
					updCount = myCursor.getInt(0);
					myCursor.close();

					// Formats the offset as ±hh:mm; +19800000 ms gives "+05:30", and -12600000 ms
					// gives "-03:30" because abs is taken after each division.
					long timeZoneOffset = TimeZone.getDefault().getOffset(lastWpTime);
					updTimeZone = String.format("%s%02d:%02d",(timeZoneOffset>=0) ? "+" : "-",
							Math.abs(timeZoneOffset/3600000), Math.abs(timeZoneOffset/60000) % 60);

					db.execSQL("UPDATE " + LogDbHelper.tableNameForId(routeId) +
							" SET time=" + lastWpTime +
							", tzone='" + updTimeZone +
							"', name='WP " + String.format("%04d", updCount + 1) +
							"', desc='" + getString(R.string.WP_DESC_track_stop)  +
							"', wp_dedicated=1" +
							", acc=" + lastWpAcc +
							" WHERE id=" + lastWpDbId);

					// Accuracy -1 keeps the existing last_wp_acc, and the satellite values are
					// unused.
					saveRouteSummary(db, updCount + 1, lastWpTime, updTimeZone, lastLat, lastLng,
							distAccum, updTimestamp, engineOn, lastWpDbId, -1, -1, -1, -1);

					updateTripStatus(db, "last_trackpoint", lastWpTime, 3);
					trackpointSaved = true;
				}

				// The transaction is committed even when no row qualified; the result is true only
				// when the trackpoint was promoted.
				db.setTransactionSuccessful();
				ret = trackpointSaved;
			} catch (Exception ex) {
			} finally {
				try {
					db.endTransaction();
					db.close();
				} catch (Exception ex) {
					// A failure while ending or closing the database makes the result false.
					ret = false;
				}
			}
		}
		return ret;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// Not reference counted, so a single release frees the lock however often onStartCommand
		// acquired it.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LDlog:GpsWL");
		wakeLock.setReferenceCounted(false);

		broadcastIntent = new Intent("ldl_bc-to-main");

		System.currentTimeMillis();
		// The location manager is only obtained when permission is granted and power save is not
		// active; those states are reported later through failureStatus.
		if (!hasLocationPermission()) {
			permissionGranted = false;
		} else if (!isPowerSaveOn()) {
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			provider = LocationManager.GPS_PROVIDER;
		} else {
			powerSaveOn = true;
		}

		// Receives commands on "ldl_bc-to-gpsservice"; onDestroy unregisters the receiver.
		IntentFilter cmdIntentFilter = new IntentFilter();
		cmdIntentFilter.addAction("ldl_bc-to-gpsservice");
		registerReceiver(commandReceiver, cmdIntentFilter);
		Context context = getApplicationContext();

        ApiCompat.createNotificationChannels(context);

        Intent mainIntent = new Intent(context, Amain.class);
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent piMain = PendingIntent.getActivity(context, 3542565, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Older API levels get darker or grey icon variants.
		int smallIcon = R.drawable.gps_service_active;
		if (Build.VERSION.SDK_INT <= 8) {
			smallIcon =  R.drawable.gps_service_active_dark;
		} else if (Build.VERSION.SDK_INT <= 10) {
			smallIcon = R.drawable.gps_service_active_grey;
		}
		// Ongoing notification whose chronometer starts at service creation; onStartCommand fills
		// in its icon, ticker, text and actions.
		notificationBuilder = NotificationBuilders.createBuilder(context, "ldlog_channel_gps");
		notificationBuilder.setContentIntent(piMain);
		notificationBuilder.setSmallIcon(smallIcon);
		notificationBuilder.setOnlyAlertOnce(true);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setOngoing(true);
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setUsesChronometer(true);
		notificationBuilder.setContentTitle(getString(R.string.app_name)+ " - " + getString(R.string.Notif_log_gps_service_Title));
		notificationBuilder.setColor(Color.parseColor("#50617A"));
		notificationBuilder.setPriority(2);
	}

	@Override
	public void onDestroy() {
		// Pending callbacks are cancelled first so none of them fires after teardown.
		// resetTracking(true) then clears state without refreshing the notification or requesting
		// location again.
		cancelStartUpdate();
		cancelRestart();
		cancelPoll();
		pauseUpdates();

		resetTracking(true);
		// A promoted last trackpoint counts as a finishing broadcast; "stopped" is sent only when
		// no finishing status was broadcast earlier.
		if (saveTrackpoint()) {
			broadcastStatus("last_trackpoint");
			finished = true;
		}
		if (!finished) {
			broadcastStatus("stopped");
		}
		unregisterReceiver(commandReceiver);

		if (wakeLock.isHeld()) {
			wakeLock.release();
		}

		super.onDestroy();
	}

	public void onLocationChanged(Location location) {

		if (location != null) {

			final boolean finishTracking;
			lastFixMillis = System.currentTimeMillis();
			locationReceived = true;
			lastLocation = location;

			// Any fix shows the external source is working, so the restart watchdog is cancelled.
			if (controlBluetoothGps) {
				cancelRestart();
			}

			// Filter out according to precision
			if ((lastLocation.getAccuracy() <= gpsAccuracyMin) || (gpsAccuracyMin == 0)) {
				// Reaching the trackpoint limit turns tracking off; the fix then goes to the
				// waypoint path and is saved as a forced last waypoint.
				finishTracking = checkTrackingLimit();

				// With no waypoint outstanding, fixes become trackpoints. trackStartFlag sends the
				// first fix of a tracking start down the waypoint path instead.
				if (pendingStart && !trackStartFlag && !finishTracking) {
					if (tracking) {
						logTrackpoint(location);
					}
				} else if (!((gpsStatusListening && gpsStatusValid) &&
						(satellitesUsed < gpsMinSat ||
							(gpsMinSnr != 0) && (satsAboveMinSnr < gpsMinSat))) || initializeGps) {
					// Example gpsFixNr 3: the first two accepted fixes only accumulate, and the
					// third makes sampleCount 3 and saves the average.
					if (gpsFixNr > 1) {
						sumLongitude += lastLocation.getLongitude();
						sumLatitude += lastLocation.getLatitude();
						sumAccuracy += lastLocation.getAccuracy();
						sumSatUsed += satellitesUsed;
						sumSatVisible += satellitesVisible;
						sumAvgSnr += avgSnr;
						
						sampleCount++;
					}

					if ((gpsFixNr <= 1) || (sampleCount >= gpsFixNr) || initializeGps) {
						boolean success;
						// Marks the waypoint as done, so fixes after this one become trackpoints.
						pendingStart = true;

						// While tracking, updates continue and only the timeout is cancelled;
						// otherwise updates stop now.
						if (tracking) {
							cancelMissed();
						} else {
							removeLocationUpdates();
						}

						if (!initializeGps) {
							if (Build.VERSION.SDK_INT >= 18) {
								mockLocation = isMockLocation(lastLocation);
							}
							if (sampleCount > 1) {
								// Coordinates are truncated to 6 decimals: 12.3456789 becomes
								// 12345678 and then 12.345678. Averages use float division and are
								// then truncated to int.
								success = saveWaypoint((int)(sumLongitude / (double)sampleCount * 1e6)/1e6, (int)(sumLatitude / (double)sampleCount * 1e6)/1e6, (int)(sumAccuracy / sampleCount),
										(int)((float)sumSatVisible/(float)sampleCount),
										(int)((float)sumSatUsed/(float)sampleCount),
										(int)((float)sumAvgSnr/(float)sampleCount),
										lastLocation.getTime(), "", finishTracking);
							} else {
								success = saveWaypoint((int)(lastLocation.getLongitude() * 1e6)/1e6, (int)(lastLocation.getLatitude() * 1e6)/1e6, (int)lastLocation.getAccuracy(), satellitesVisible, satellitesUsed, avgSnr,
										lastLocation.getTime(), "", finishTracking);
							}
						} else {
							// Marks the fix as OK in the notification, after which
							// updateNotificationFix stops changing it.
							updateNotificationFix(true);
							success = recordStatus("init_ok");
						}
						
						finishWaypoint(success, false);
					}
				}
			}
		}
	}

	public void onProviderDisabled(String arg0) {
		// Losing the provider ends the service even while tracking, because toggleTracking is
		// passed as true.
		boolean success = recordStatus("gps_off");
		finishWaypoint(success, true);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		boolean extBtGpsWakelock = false;
		String notificationText = null;
		String failureStatus = null;
		String startMode;
		boolean serviceStop = true;

		// The wake lock covers the processing of this command; it is released at the end unless
		// the keepGpsServiceWakeLockOn extra is set.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire();
		}

		// Without a startMode the command only puts the service in the foreground and then stops
		// it.
		startMode = intent.getStringExtra("startMode");

		if (startMode != null) {
			routeId = intent.getIntExtra("Route", routeId);

			// On later starts the permission, power-save and GPS state are checked again; the
			// first start uses the values from onCreate.
			if (notificationReady) {
				if (!hasLocationPermission()) {
					permissionGranted = false;
				} else if (!isPowerSaveOn()) {
					gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				} else {
					powerSaveOn = true;
				}
			}

			if (permissionGranted) {
				if (!powerSaveOn) {
					if (gpsEnabled) {
						boolean singlePoint = false;
						boolean failStart = false;

						// eventWP with a positive WP_ID updates that row instead of adding a new
						// waypoint.
						if (startMode.equals("eventWP")) {
							wpId = intent.getIntExtra("WP_ID", wpId);
							if (wpId > 0) {
								singlePoint = true;
							}
						}

						if (startMode.equals("TrackingOn")) {
							tracking = true;
							// If the trackpoint limit is already reached, the tracking start
							// fails.
							if (checkTrackingLimit()) {
								failStart = true;
							} else {
								trackStartFlag = true;
								tpInterval = intent.getIntExtra("tpInterval", tpInterval);
								tpSkipDist = intent.getIntExtra("GPSskipTPdist", tpSkipDist);
							}
						}

						// Rejects the request when tracking cannot start, or when a waypoint is
						// being acquired and the request is not a tracking start, an eventWP or
						// lastLoggingWP.
						if (failStart || (logging && !tracking && !singlePoint && !startMode.equals("lastLoggingWP"))) {
							if (!failStart) {
								// "busy" is reported unless the caller only asked to stop;
								// serviceStop false keeps the running service alive.
								if (!intent.getBooleanExtra("stop", false)) {
									if (!startMode.equals("TrackingOn")) {
										broadcastStatus("busy");
									}
									serviceStop = false;
								}
							} else if (logging) {
								serviceStop = false;
							}
						}

						else {
							if (startMode.equals("logStart")) {
								tracking = intent.getBooleanExtra("trackingOn", tracking);
								if (!checkTrackingLimit()) {
									tpInterval = intent.getIntExtra("tpInterval", tpInterval);
									tpSkipDist = intent.getIntExtra("GPSskipTPdist", tpSkipDist);
								}
								intent.getIntExtra("GPSinterval", 0);
								startWpFlag = true;
							}

							if ((startMode.equals("logAlarm")) && (intent.getBooleanExtra("startedFromSchedule", false))) {
								tracking = intent.getBooleanExtra("trackingOn", tracking);
								if (tracking) {
									if (!checkTrackingLimit()) {
										tpInterval = intent.getIntExtra("tpInterval", tpInterval);
										tpSkipDist = intent.getIntExtra("GPSskipTPdist", tpSkipDist);
									}
								}
							}
							if (tracking) {
								// 90% of the trackpoint distance in km, so points 30 m apart give
								// 0.027 km and still pass a distance that is slightly short.
								skipDistKm = ((double) tpSkipDist / 1000.0) * 0.9;
							}

							if ((startMode.equals("lastLoggingWP"))) {
								lastLogWpFlag = true;
							}

							// Each setting keeps its current value when its extra is absent.
							gpsTimeout = intent.getIntExtra("GPStimeout", gpsTimeout);
							gpsAccuracyMin = intent.getIntExtra("GPSaccuracyMin", gpsAccuracyMin);
							gpsSkipWpDist = intent.getIntExtra("GPSskipWPdist", gpsSkipWpDist);
							gpsLogByDistance = intent.getIntExtra("GPSlogByDistance", gpsLogByDistance);
							gpsMinSat = intent.getIntExtra("GPSminSat", gpsMinSat);
							gpsMinSnr = intent.getIntExtra("GPSminSNR", gpsMinSnr);
							gpsLedOn = intent.getBooleanExtra("GPSledON", gpsLedOn);
							gpsFixNr = intent.getIntExtra("GPSfixNr", gpsFixNr);
							getPointManually = intent.getBooleanExtra("GetPointManually", getPointManually);
							initializeGps = intent.getBooleanExtra("InitializeGPS", initializeGps);
                            controlBluetoothGps = intent.getBooleanExtra("ControlBluetoothGPSapp", controlBluetoothGps);
                            wpTimestampSource = intent.getIntExtra("WPtimestampSource", wpTimestampSource);
                            extBtGpsWakelock = intent.getBooleanExtra("keepGpsServiceWakeLockOn", false);

							// Without a route and outside initialization nothing is started, so
							// the service stops.
							if ((routeId != 0) || (initializeGps)) {
								// The first start sets the icon, ticker, text and actions for the
								// mode; later non-tracking starts switch the notification to the
								// waypoint look.
								if (!notificationReady) {
									Context context = getApplicationContext();
									int smallIcon;

									if (initializeGps) {
										if (Build.VERSION.SDK_INT > 10) {
											smallIcon = R.drawable.gps_service_init;
										} else {
											if (Build.VERSION.SDK_INT > 8) {
												smallIcon = R.drawable.gps_service_init_grey;
											} else {
												smallIcon =  R.drawable.gps_service_init_dark;
											}
										}
									} else {
										if (startMode.equals("TrackingOn")) {
											if (Build.VERSION.SDK_INT > 10) {
												smallIcon = R.drawable.gps_service_tracking;
											} else {
												if (Build.VERSION.SDK_INT > 8) {
													smallIcon =  R.drawable.gps_service_tracking_grey;
												} else {
													smallIcon =  R.drawable.gps_service_tracking_dark;
												}
											}
										} else {
											if (Build.VERSION.SDK_INT > 10) {
												smallIcon = R.drawable.gps_service_active;
											} else {
												if (Build.VERSION.SDK_INT > 8) {
													smallIcon =  R.drawable.gps_service_active_grey;
												} else {
													smallIcon =  R.drawable.gps_service_active_dark;
												}
											}
										}
									}

									notificationBuilder.setSmallIcon(smallIcon);

									if (initializeGps) {
										notificationBuilder.setTicker(getString(R.string.app_name) + " - " + getString(R.string.Notif_log_gps_service_Init_Ticker));
										if (Build.VERSION.SDK_INT >= 16) {
											String notifText = buildInitText(false);
											NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
											textStyle.bigText(notifText);
											notificationBuilder.setStyle(textStyle);
										} else {
											notificationText = getString(R.string.Notif_log_gps_service_Init_Text);
										}

										// The action list is cleared before the single stop action
										// is added, so actions do not pile up across starts.
										notificationBuilder.mActions.clear();
										Intent notifIntent = new Intent(context, Amain.class);
										notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
										notifIntent.putExtra("stop_init", true);

										// Both action PendingIntents use the same request code and
										// target, so FLAG_UPDATE_CURRENT replaces the extras of
										// the existing one.
										PendingIntent piNotif = PendingIntent.getActivity(context, 7938463, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
										NotificationCompat.Action action = new NotificationCompat.Action.Builder(
												R.drawable.z_abort,
												getString(R.string.MB_Stop_GPS_Initialization),
												piNotif).build();
										notificationBuilder.addAction(action);

									} else {
										if (startMode.equals("TrackingOn")) {
											notificationBuilder.setTicker(getString(R.string.app_name) + " - " + getString(R.string.Notif_log_gps_service_tracking_Ticker));
											notificationText = getString(R.string.Notif_log_gps_service_tracking_Text);
											notificationBuilder.mActions.clear();
										} else {
											notificationBuilder.setTicker(getString(R.string.app_name) + " - " + getString(R.string.Notif_log_gps_service_WP_Ticker));
											notificationText = getString(R.string.Notif_log_gps_service_WP_Text);
											notificationBuilder.mActions.clear();
											Intent notifIntent = new Intent(context, Amain.class);
											notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
											notifIntent.putExtra("stop_waypoint", true);

											PendingIntent piNotif = PendingIntent.getActivity(context, 7938463, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
											NotificationCompat.Action action = new NotificationCompat.Action.Builder(
													R.drawable.z_abort,
													getString(R.string.MB_Cancel_Current_Waypoint),
													piNotif).build();
											notificationBuilder.addAction(action);

										}
									}

									if (gpsLedOn) {
										if (!startMode.equals("TrackingOn")) {
											// Yellow LED flashing with a 1 ms on and 0 ms off
											// time; tracking starts do not set it.
											notificationBuilder.setLights(Color.parseColor("#FFFF00"), 1, 0);
										}
									}
									notificationReady = true;
								} else {
									if (!startMode.equals("TrackingOn")) {
										if (notificationBuilder != null) {
											int smallIcon;

											if (Build.VERSION.SDK_INT > 10) {
												smallIcon = R.drawable.gps_service_active;
											} else {
												if (Build.VERSION.SDK_INT > 8) {
													smallIcon =  R.drawable.gps_service_active_grey;
												} else {
													smallIcon =  R.drawable.gps_service_active_dark;
												}
											}

											notificationBuilder.setSmallIcon(smallIcon);
											notificationBuilder.setTicker(getString(R.string.app_name) + " - " + getString(R.string.Notif_log_gps_service_WP_Ticker));
											notificationText = getString(R.string.Notif_log_gps_service_WP_Text);
											if (gpsLedOn) {
												notificationBuilder.setLights(Color.parseColor("#FFFF00"), 1, 0);
											}
											notificationBuilder.mActions.clear();
											Context context = getApplicationContext();
											Intent notifIntent = new Intent(context, Amain.class);
											notifIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
											notifIntent.putExtra("stop_waypoint", true);

											PendingIntent piNotif = PendingIntent.getActivity(context, 7938463, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
											NotificationCompat.Action action = new NotificationCompat.Action.Builder(
													R.drawable.z_abort,
													getString(R.string.MB_Cancel_Current_Waypoint),
													piNotif).build();
											notificationBuilder.addAction(action);
										}
									}
								}

								if (notificationText != null) {
									notificationBuilder.setContentText(notificationText);
								}

								// startLogging(true) starts updates without the missed-fix timer
								// and leaves logging false.
								if (startMode.equals("TrackingOn")) {
									startLogging(true);
								} else {
									startLogging(false);
								}

								if (!startMode.equals("TrackingOn")){
									if (!initializeGps) {
										broadcastStatus("single_wp");
									} else {
										broadcastStatus("init_gps");
									}
								} else {
									if (logging) {
										broadcastStatus("running");
									} else {
										broadcastStatus("tracking");
									}
								}

								serviceStop = false;
							}
						}
					} else {
						failureStatus = "gps_off";
					}
				} else {
					failureStatus = "powersave_on";
				}
			} else {
				failureStatus = "no_gps_permission";
			}
		}

		// The service enters the foreground on every command, including failures, before any
		// stopSelf.
		startForeground(8647919, notificationBuilder.build());

		// A failure is recorded and the service is finished with toggleTracking true, so it stops
		// even while tracking.
		if (failureStatus != null) {
			boolean success = recordStatus(failureStatus);
			finishWaypoint(success, true);
		} else if (serviceStop) {
			stopSelf();
		}

		// Releasing here also undoes the acquire at the top of this command.
		if (wakeLock.isHeld() && !extBtGpsWakelock) {
			wakeLock.release();
		}

		return Service.START_NOT_STICKY;
	}

	private void cancelRestart() {
		handler.removeCallbacks(restartRunnable);
	}

	private void cancelStartUpdate() {
		handler.removeCallbacks(startUpdateRunnable);
	}

	private void cancelMissed() {
		handler.removeCallbacks(missedRunnable);
	}

	/**
	 * Used only by restartRunnable, to request location again after pollDelay.
	 */
	private void schedulePoll() {
		handler.postDelayed(pollRunnable, pollDelay);
	}

	private void scheduleRestart() {
		handler.postDelayed(restartRunnable, retryDelay + restartExtraDelay);
	}

	private void scheduleStartUpdate() {
		handler.postDelayed(startUpdateRunnable, retryDelay);
	}

	private void scheduleMissed() {
		handler.postDelayed(missedRunnable, gpsTimeout);
	}

	/**
	 * Initialization mode finishes through this 2 s delay instead of an immediate stopSelf.
	 */
	private void scheduleStop() {
		handler.postDelayed(stopRunnable, 2000);
	}

	/**
	 * Any exception from sending the broadcast is swallowed.
	 */
	private void sendBtGpsStart() {
		try {
			Intent btGpsIntent = new Intent("bluetooth_gps");
			btGpsIntent.setAction("googoo.android.btgps.action.SERVICE_START");
			sendBroadcast(btGpsIntent);
		} catch (Exception e) {
		}
	}

	private void startLocation() {
		requestLocation();
	}

	private void sendBtGpsStop() {
		try {
			Intent btGpsIntent = new Intent("bluetooth_gps");
			btGpsIntent.setAction("googoo.android.btgps.action.SERVICE_STOP");
			sendBroadcast(btGpsIntent);
		} catch (Exception e) {
		}
	}

	/**
	 * Untimed rows in the route table, counted by TripDatabase.getUntimedWaypointCount.
	 */
	private int getTrackpointCount() {
		SQLiteDatabase db = ((App)getApplication()).getDatabase().getReadableDatabase();

		return(TripDatabase.getUntimedWaypointCount(db, routeId));
	}

	private void cancelPoll() {
		handler.removeCallbacks(pollRunnable);
	}

	@TargetApi(23)
	private boolean hasLocationPermission() {
		// Before API 23 permissions are granted at install time, so the method returns true.
		if (Build.VERSION.SDK_INT >= 23) {
			return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
					== PackageManager.PERMISSION_GRANTED;
		} else {
			return true;
		}
	}

	/**
	 * Start-only service; binding is not supported.
	 */
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * While tracking, only the current waypoint is dropped. If nothing has been stored yet,
	 * trackStartFlag makes the next fix a waypoint again.
	 */
	private void stopWaypoint() {
		if (tracking) {
			if (wpCount==0){
				trackStartFlag = true;
			}
			resetTracking(false);
			broadcastStatus("wp_stopped");
		} else {
			stopSelf();
		}

	}

	/**
	 * Refreshes the notification text with the satellite counts until a fix is reported OK. The
	 * text is only rebuilt on API 16 and above.
	 */
	private void updateNotificationFix(boolean gpsFixOK) {

		if (!initNotified) {
			if (Build.VERSION.SDK_INT >= 16) {
				String notifText = buildInitText(gpsFixOK);
				NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
				textStyle.bigText(notifText);
				notificationBuilder.setStyle(textStyle);
				NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nManager.notify(8647919, notificationBuilder.build());
			}
			if (gpsFixOK) {
				initNotified = true;
			}
		}
	}

	public void onProviderEnabled(String arg0) {
	}

	/**
	 * Stores a trackpoint as a row that has only lng and lat set; its time stays 0, which is how
	 * trackpoints differ from timed waypoints.
	 */
	private boolean logTrackpoint(Location location) {
		boolean ret = false;

		// Time gate: with tpInterval 5000, more than 4500 ms must have passed since the last
		// stored point.
		if (System.currentTimeMillis() > lastWpTime + tpInterval * 0.9) {
			double tpLng = 0.0, tpLat = 0.0, tpDist = 0.0;
			boolean tpSkipFirst = false;

			tpLng = (double) ((int) (location.getLongitude() * 1e6)) / 1e6;
			tpLat = (double) ((int) (location.getLatitude() * 1e6)) / 1e6;
			// The first point of a run is always stored; later points must be farther than
			// skipDistKm from the last one, unless tpSkipDist is 0.
			if (wpCount > 0) {
				tpDist = NavFormat.distanceKm(lastLat, lastLng, tpLat, tpLng);
			} else {
				tpSkipFirst = true;
			}
			if ((tpSkipDist == 0) || (tpSkipFirst) || (tpDist > skipDistKm)) {
				SQLiteDatabase db;
				try {
					db = ((App)getApplication()).getDatabase().getWritableDatabase();
					if (db == null) {
						return ret;
					}
					db.beginTransaction();
				} catch (Exception ex) {
					return ret;
				}
				try {
					ContentValues tpValues = new ContentValues();

					tpValues.put("lng", String.valueOf(tpLng));
					tpValues.put("lat", String.valueOf(tpLat));
					int tpId = (int)db.insert(LogDbHelper.tableNameForId(routeId), null, tpValues);
					db.setTransactionSuccessful();

					if (wpCount > 0) {
						// If the previous point moved the anchor, the leg counts once it is over
						// 25 m. Otherwise the distance is measured from the anchor: with 20 m
						// steps from anchor A, B adds nothing, and C is 40 m from A, so 0.04 km is
						// added and C becomes the anchor.
						if ((tpDist > 0.025) && (lastLat == prevLat) && (lastLng == prevLng)) {
							distAccum = distAccum + tpDist;
							prevLat = tpLat;
							prevLng = tpLng;
						} else if ((lastLat != prevLat) || (lastLng != prevLng)) {
							tpDist = NavFormat.distanceKm(prevLat, prevLng, tpLat, tpLng); // skippeddist
							if (tpDist > 0.025) {
								distAccum = distAccum + tpDist;
								prevLat = tpLat;
								prevLng = tpLng;
							}
						}
					} else {
						prevLat = tpLat;
						prevLng = tpLng;
					}
					lastLat = tpLat;
					lastLng = tpLng;
					// saveTrackpoint uses this row id and time to turn the last trackpoint into a
					// waypoint.
					lastWpDbId = tpId;
					lastWpTime = System.currentTimeMillis();
					lastWpAcc = (int) location.getAccuracy();
					wpCount++;
					tpCount++;
					pendingPoints++;

					ret = true;
				} catch (Exception ex) {
				} finally {
					try {
						db.endTransaction();
						db.close();
					} catch (Exception ex) {
						ret = false;
					}
				}
			}
		}
		return ret;
	}

	/**
	 * The one intent is reused, so each call overwrites the extras. tracking_status is 2 while
	 * tracking and 1 otherwise; wp_status is 2 while a waypoint is being acquired outside
	 * initialization.
	 */
	private void broadcastStatus(String status) {
		broadcastIntent.putExtra("gps_service", status);

		if (tracking) {
			broadcastIntent.putExtra("tracking_status", 2);
		} else {
			broadcastIntent.putExtra("tracking_status", 1);
		}

		if ((logging) && (!initializeGps)) {
			broadcastIntent.putExtra("wp_status", 2);
		} else {
			broadcastIntent.putExtra("wp_status", 1);
		}

		sendBroadcast(broadcastIntent);
	}

	/**
	 * Clears all per-waypoint state. pendingStart true sends later fixes to the trackpoint path.
	 */
	private void resetTracking(boolean toggleTracking) {
		logging = false;
		pendingStart = true;
		wpId = 0;
		sumLongitude = 0.0;
		sumLatitude = 0.0;
		sumAccuracy = 0;
		sumSatUsed = 0;
		sumSatVisible = 0;
		sumAvgSnr = 0;
		sampleCount = 0;
        locationReceived = false;
        gpsStatusValid = false;

		cancelMissed();
		// While tracking continues, the notification returns to the tracking look and location is
		// requested again with the tracking interval and distance.
		if ((tracking) && (!toggleTracking)) {
			if (notificationBuilder != null) {
				int smallIcon;

				if (Build.VERSION.SDK_INT > 10) {
					smallIcon = R.drawable.gps_service_tracking;
				} else {
					if (Build.VERSION.SDK_INT > 8) {
						smallIcon =  R.drawable.gps_service_tracking_grey;
					} else {
						smallIcon =  R.drawable.gps_service_tracking_dark;
					}
				}

				notificationBuilder.setSmallIcon(smallIcon);
				notificationBuilder.setTicker(null);
				notificationBuilder.setContentText(getString(R.string.Notif_log_gps_service_tracking_Text));
				if (gpsLedOn) {
					notificationBuilder.setLights(Color.parseColor("#FFFF00"), 0, 0);
				}
				notificationBuilder.mActions.clear();

				NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				nManager.notify(8647919, notificationBuilder.build());
			}
			if (locationUpdatesOn) {
				requestLocation();
			}
		}
	}

	private void startLogging(boolean startTracking) {
		// Has no effect while a waypoint is already being acquired. A waypoint request sets
		// logging and clears pendingStart so the next fixes are treated as a waypoint.
		if (!logging) {
			if (!startTracking) {
				pendingStart = false;
				logging = true;
			}
			// With external GPS control and no tracking, locating starts after the start
			// broadcast, and the restart watchdog is armed.
			if (controlBluetoothGps && !tracking) {
				sendBtGpsStart();
				scheduleStartUpdate();
				scheduleRestart();
			} else {
				startLocating(startTracking);
			}
		}
	}

	private void finishWaypoint(boolean success, boolean toggleTracking) {

		// Last-log-waypoint mode always ends the service after this waypoint.
		if (lastLogWpFlag) {
			toggleTracking = true;
		}

		resetTracking(toggleTracking);
		if (success) {
			broadcastStatus("updated");
		} else {
			broadcastStatus("failed");
		}
		// Tracking continues only when it is on and the caller did not ask to stop; initialization
		// mode stops after a 2 s delay.
		if (!tracking || toggleTracking) {
			finished = true;
			if (!initializeGps) {
				stopSelf();
			} else {
				scheduleStop();
			}
		}
	}

	private void startLocating(boolean startTracking) {
		// Later calls request location again, which applies the new interval and distance to the
		// existing listener.
		if (!locationUpdatesOn) {
			startLocation();
			locationUpdatesOn = true;
		} else {
			requestLocation();
		}

		// Only waypoint requests get the missed-fix timeout.
		if (!startTracking) {
			scheduleMissed();
		}
	}

	@TargetApi(18)
	private boolean isMockLocation(Location l) {
		return l.isFromMockProvider();
	}

	private boolean saveWaypoint(double longitude, double latitude,
								 int accuracy, int sats_visible, int sats_used, int avg_snr,
								 long fixTime, String additionalDesc, boolean isLastWp) {
		boolean result = false;
		SQLiteDatabase db;

		long nowMillis = System.currentTimeMillis();
		long tempTimestamp = nowMillis;
		// Source 1 stamps the waypoint with the fix time; any other value uses the current clock.
		if (wpTimestampSource == 1) {
			tempTimestamp = fixTime;
		}
        long timeZoneOffset = TimeZone.getDefault().getOffset(tempTimestamp);
        String wpTimeZone = String.format("%s%02d:%02d",(timeZoneOffset>=0) ? "+" : "-",
				Math.abs(timeZoneOffset/3600000), Math.abs(timeZoneOffset/60000) % 60);

		try {
			db = ((App) getApplication()).getDatabase().getWritableDatabase();
			if (db == null) {
				return result;
			}
			db.beginTransaction();
		} catch (Exception ex) {
			return result;
		}
		try {
			// Filter out according to distance
			int wpCount = 0;
			double wpDistance = 0.0;

			// This local count of timed rows shadows the field of the same name; firstWp means
			// exactly one timed row exists.
			Cursor myCursor = db.rawQuery("SELECT count(*) FROM " + LogDbHelper.tableNameForId(routeId) + " WHERE time > 0", null);
			myCursor.moveToFirst();
			wpCount = myCursor.getInt(0);
			myCursor.close();

            boolean firstWp = (wpCount == 1);

			int lastWpId = 0;
			int lastWpDedicated = 0;
			double lastWpLng = 0;
			double lastWpLat = 0;
			String lastWpTimeZone = "";

			long lastTimestamp = 0;
			int engineOn = -1;
			int switchEngine = 0;
			String wpPhotos = "";

			boolean emptyTable = true;

			myCursor = db.rawQuery("SELECT id, lat, lng, time, tzone, wp_dedicated, ext_s_switch_engine, photos FROM " +
					LogDbHelper.tableNameForId(routeId) + " WHERE time > 0 " +
					" ORDER BY id DESC LIMIT 1", null);
			if (myCursor.moveToFirst()) {
				lastWpId = myCursor.getInt(myCursor.getColumnIndex("id"));
				lastWpLat = myCursor.getDouble(myCursor.getColumnIndex("lat"));
				lastWpLng = myCursor.getDouble(myCursor.getColumnIndex("lng"));
				lastTimestamp = myCursor.getLong(myCursor.getColumnIndex("time"));
				lastWpTimeZone = myCursor.getString(myCursor.getColumnIndex("tzone"));
				lastWpDedicated = myCursor.getInt(myCursor.getColumnIndex("wp_dedicated"));
				switchEngine = myCursor.getInt(myCursor.getColumnIndex("ext_s_switch_engine"));
				wpPhotos = myCursor.getString(myCursor.getColumnIndex("photos"));
				emptyTable = false;

                if (switchEngine < 0) {
					engineOn = 0;
				} else if (switchEngine > 0) {
					engineOn = 1;
				} else {
					engineOn = -1;
				}

				// Distance is only measured when the previous waypoint has non-zero coordinates.
				if ((lastWpLat != 0) && (lastWpLng != 0)) {
					wpDistance = NavFormat.distanceKm(lastWpLat, lastWpLng, latitude, longitude);
				}
			}
			myCursor.close();

			// When the distance travelled along the trackpoints is longer than the straight line,
			// it counts as the waypoint distance.
			if (distAccum > wpDistance) {
				wpDistance = distAccum;
			}

			// Skips an automatic, non-special waypoint that is closer than gpsSkipWpDist (100
			// gives 0.1 km). Log-by-distance exempts the first timed rows when the distance
			// exceeds three times the accuracy limit, and an update request or a previous row
			// marked 3 is never skipped.
			if (!getPointManually && (gpsSkipWpDist != 0) && (!emptyTable) &&
                    (!startWpFlag) && (!trackStartFlag) && (!isLastWp) && (!lastLogWpFlag) &&
					!((gpsLogByDistance>0) && (wpCount<4) && (wpDistance > gpsAccuracyMin * 3.0f / 1000f)) &&
                    !(wpDistance > gpsSkipWpDist/1000f) &&
					((wpId<=0) && (lastWpDedicated != 3))) {
				myCursor = db.rawQuery("SELECT wp_count_skipped FROM routes WHERE id=" + String.valueOf(routeId) + " LIMIT 1", null);
				int cntMissed = 0;
				if (myCursor.moveToFirst()) {
					cntMissed = myCursor.getInt(myCursor.getColumnIndex("wp_count_skipped"));
				}
				myCursor.close();
				// A skipped waypoint only increments wp_count_skipped and still counts as a
				// success.
				db.execSQL("UPDATE routes SET wp_count_skipped=" + String.valueOf(cntMissed + 1) + " WHERE id=" + String.valueOf(routeId));
				updateTripStatus(db, "wp_skipped", nowMillis, 2);
				result = true;
			} else {
				boolean updateARoute = false;
				int wpIdForUpdate = 0;

				if (wpId == 0) {
					ContentValues wpValues = new ContentValues();

					wpValues.put("time", String.valueOf(tempTimestamp));
					wpValues.put("tzone", wpTimeZone);

					wpValues.put("lng", String.valueOf(longitude));
					wpValues.put("lat", String.valueOf(latitude));
					wpValues.put("acc", String.valueOf(accuracy));

					// Named from the timed-row count plus one, e.g. "WP 0005" after four
					// waypoints.
					wpValues.put("name", "WP " + String.format("%04d", wpCount + 1));
					String wpDesc = getString(R.string.WP_DESC_auto_wp);
					if (getPointManually) {
						wpDesc = getString(R.string.WP_DESC_manual_wp);
						wpValues.put("wp_type", "1");
					} else {
                        wpValues.put("wp_type", "0");
                        if (startWpFlag) {
                            wpDesc = getString(R.string.WP_DESC_log_start);
                            if (tracking) {
                                wpDesc = getString(R.string.WP_DESC_log_start_with_track);
                            }
                        } else if (trackStartFlag) {
                            wpDesc = getString(R.string.WP_DESC_track_start);
                        } else if (isLastWp) {
                            wpDesc = getString(R.string.WP_DESC_force_track_end);
                        } else if (lastLogWpFlag) {
                            wpDesc = getString(R.string.WP_DESC_last_log_wp);
                        }
					}
					if (mockLocation) {
						wpDesc = wpDesc + " (EXT)";
					}
					// A non-empty additionalDesc is put before the automatic description,
					// separated by " / ".
					wpValues.put("desc", additionalDesc.equals("") ? wpDesc : additionalDesc + " / " + wpDesc);

					// The first row of an empty table gets 2, and other new waypoints get 1.
					if (!(emptyTable)) {
						wpValues.put("wp_dedicated", "1");
					} else {
						wpValues.put("wp_dedicated", "2");
					}

					updateARoute = true;
					wpIdForUpdate = (int) db.insert(LogDbHelper.tableNameForId(routeId), null, wpValues);

					ContentValues updValues = new ContentValues();
					// The previous waypoint's value 1 is reset to 0, unless it is the only timed
					// row.
					if ((lastWpDedicated == 1) && (!firstWp) && (lastWpId > 0)) {
						updValues.put("wp_dedicated", "0");
						String whereCondition = "id=?";
						db.update(LogDbHelper.tableNameForId(routeId), updValues, whereCondition, new String[]{String.valueOf(lastWpId)});
					} else if ((lastWpDedicated == 3) && (lastWpId > 0)) {
						updValues.put("wp_dedicated", "4");
						updValues.put("time", String.valueOf(tempTimestamp));
						updValues.put("tzone", wpTimeZone);
						updValues.put("lng", String.valueOf(longitude));
						updValues.put("lat", String.valueOf(latitude));
						updValues.put("acc", String.valueOf(accuracy));
						String whereCondition = "id=?";
						db.update(LogDbHelper.tableNameForId(routeId), updValues, whereCondition, new String[]{String.valueOf(lastWpId)});
						if (!wpPhotos.equals("")) {
							String tripId = TripDatabase.getTripId(db);
							ArrayList<String> photos = new ArrayList<>(Arrays.asList(wpPhotos.split("\\s*,\\s*")));
							for (int e = 0; e < photos.size(); e++) {
								BitmapLoader.writeGpsLocation(tripId, photos.get(e), latitude, longitude);
							}
						}
					}
					result = true;

					wpCount++;
				} else {
					// An update only applies while the requested row is still the latest timed
					// row; otherwise position_failed is recorded, and that counts as a success.
					if (lastWpId != wpId) {
						updateTripStatus(db, "position_failed", nowMillis, 1);
						result = true;
					} else {
						wpIdForUpdate = wpId;

						ContentValues wpValues = new ContentValues();
						wpValues.put("time", String.valueOf(tempTimestamp));
						wpValues.put("tzone", wpTimeZone);
						wpValues.put("lng", String.valueOf(longitude));
						wpValues.put("lat", String.valueOf(latitude));
						wpValues.put("acc", String.valueOf(accuracy));
						wpValues.put("wp_dedicated", "2");

						String whereCondition = "id=?";
						db.update(LogDbHelper.tableNameForId(routeId), wpValues, whereCondition, new String[]{String.valueOf(wpIdForUpdate)});

						if (!wpPhotos.equals("")) {
							String tripId = TripDatabase.getTripId(db);
							ArrayList<String> photos = new ArrayList<>(Arrays.asList(wpPhotos.split("\\s*,\\s*")));
							for (int e = 0; e < photos.size(); e++) {
								BitmapLoader.writeGpsLocation(tripId, photos.get(e), latitude, longitude);
							}
						}
						updateARoute = true;
						result = true;
					}
				}

				// Reached by both the insert and the update branch, so the start markers apply
				// only to the first saved waypoint.
				startWpFlag = false;
				trackStartFlag = false;

				if (updateARoute) {
					// After an insert, the local count includes the new row; the summary then
					// resets distAccum and moves the distance anchor to this waypoint.
					saveRouteSummary(db, wpCount, tempTimestamp, wpTimeZone, latitude, longitude,
							wpDistance, lastTimestamp, engineOn, wpIdForUpdate, accuracy, sats_used, sats_visible, avg_snr);
					lastLat = latitude;
					lastLng = longitude;
					lastWpTime = tempTimestamp;
					this.wpCount++;
					if (wpId == 0) {
						updateTripStatus(db, "wp_taken", nowMillis, 3);
					} else {
						updateTripStatus(db, "position_taken", nowMillis, 3);
					}

				}
			}

			db.setTransactionSuccessful();

		} catch (Exception ex) {
			result = false;
		} finally {
			try {
				db.endTransaction();
				db.close();
			} catch (Exception ex) {
				result = false;
			}
		}
		// A manual point request applies to one waypoint only while tracking.
		try {
			if (tracking) {
				if (getPointManually) {
					getPointManually = false;
				}
			}
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * Returns true only when the body completes and the transaction closes. A failure inside
	 * returns false, because the later assignment in finally does not change a value already
	 * returned.
	 */
	private boolean recordStatus(String status) {
		boolean ret = false;
		long errTime = System.currentTimeMillis();
		SQLiteDatabase db;
		try {
			db = ((App) getApplication()).getDatabase().getWritableDatabase();
			if (db == null) {
				return ret;
			}
			db.beginTransaction();
		} catch (Exception ex) {
			return ret;
		}
		try {
			if ((status.equals("missed")) || (status.equals("gps_off")) || (status.equals("no_gps_permission")) ||
					(status.equals("powersave_on"))) {
				// Outside initialization, each failure on a new-waypoint request adds one to
				// wp_count_missed.
				if (!initializeGps) {
					if (wpId == 0) {
						int cntMissed = 0;
						Cursor myCursor = db.rawQuery("SELECT wp_count_missed FROM routes WHERE id=" + String.valueOf(routeId) + " LIMIT 1", null);
						if (myCursor.moveToFirst()) {
							cntMissed = myCursor.getInt(myCursor.getColumnIndex("wp_count_missed"));
						}
						myCursor.close();
						db.execSQL("UPDATE routes SET wp_count_missed=" + String.valueOf(cntMissed + 1) + " WHERE id=" + String.valueOf(routeId));
					}

					if (status.equals("missed")) {
						// A timeout is classified by what arrived: a location gives wp_missed or
						// position_missed; only satellite status or earlier points give
						// missed_no_signal; nothing at all raises a warning and
						// missed_gps_no_change.
						if (gpsStatusReceived || locationReceived || wpCount>0) {

							if (locationReceived) {
								if (wpId == 0) {
									updateTripStatus(db, "wp_missed", errTime, 3);
								} else {
									updateTripStatus(db, "position_missed", errTime, 3);
								}
							} else {
								updateTripStatus(db, "missed_no_signal", errTime, 3);
							}
						} else {
							LogAlarms.showWarningNotification(this, 1, 3);
							updateTripStatus(db, "missed_gps_no_change", errTime, 3);
						}

					}
					if (status.equals("gps_off")) {
						LogAlarms.showWarningNotification(this, 1, 4);
						updateTripStatus(db, "missed_gps_off", errTime, 2);
					}
					if (status.equals("powersave_on")) {
						LogAlarms.showWarningNotification(this, 1, 5);
						updateTripStatus(db, "missed_powersave_on", errTime, 2);
					}
					if (status.equals("no_gps_permission")) {
						LogAlarms.showWarningNotification(this, 1, 6);
						updateTripStatus(db, "missed_no_gps_permission", errTime, 2);
					}
				} else {
					if (status.equals("missed")) {
						updateTripStatus(db, "gps_init_failed", errTime, 1);
					}
					if (status.equals("gps_off")) {
						LogAlarms.showWarningNotification(this, 1, 3);
						updateTripStatus(db, "gps_off", errTime, 1);
					}
					if (status.equals("powersave_on")) {
						LogAlarms.showWarningNotification(this, 1, 5);
						updateTripStatus(db, "powersave_on", errTime, 1);
					}
					if (status.equals("no_gps_permission")) {
						LogAlarms.showWarningNotification(this, 1, 6);
						updateTripStatus(db, "no_gps_permission", errTime, 1);
					}
				}
			}
			if ((status.equals("init_ok"))) {
				updateTripStatus(db, "gps_init_ok", errTime, 1);
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			return ret;
		} finally {
			try {
				db.endTransaction();
				db.close();
				ret = true;
			} catch (Exception ex) {
			}
		}
		return ret;
	}

	/**
	 * Multi-line notification text: header, visible and used satellite counts, then the fix state.
	 */
	private String buildInitText(boolean fix) {
		String notifText = getString(R.string.Notif_log_gps_service_Init_Text) + "\n";
		notifText = notifText + getString(R.string.Notif_Init_sat_available) + " " + String.valueOf(satellitesVisible) + "\n";
		notifText = notifText + getString(R.string.Notif_Init_sat_used) + " " + String.valueOf(satellitesUsed) + "\n";
		notifText = notifText + getString(R.string.Notif_Init_fix) + " ";

		if (!fix) {
			notifText = notifText + getString(R.string.Notif_Init_fix_waiting);
		} else {
			notifText = notifText + getString(R.string.Notif_Init_fix_OK);
		}

		return(notifText);
	}

	@TargetApi(21)
	private boolean isPowerSaveOn() {
		boolean powerSave = false;
		try {
			if (Build.VERSION.SDK_INT >= 21) {
				powerSave = powerManager.isPowerSaveMode();
				if (powerSave) {
					if (Build.VERSION.SDK_INT >= 20) {
						powerSave = powerManager.isInteractive() ? false : true;
					} else {
						powerSave = powerManager.isScreenOn() ? false : true;
					}
				}
			}
		} catch (Exception ex) {}
		return(powerSave);
	}

	private boolean saveRouteSummary(SQLiteDatabase db, int updCount, long updTimestamp, String updTimeZone,
									 double updLat, double updLng, double updDistance, long updPrevTimestamp,
									 int engineOn, int wpId, int wpAcc, int satsUsed, int satsVisible, int avgSnr) {
		boolean result = false;

		try {
			int updTpCount = 0;

			// With trackpoints pending, the leg from the anchor to this point is added, and the
			// accumulated distance replaces updDistance if it is longer.
			if (pendingPoints > 0) {
				if ((prevLat != 0.0) && (prevLng != 0.0)) {
					if ((prevLat != updLat) || (prevLng != updLng)) {
						distAccum = distAccum + NavFormat.distanceKm(prevLat, prevLng, updLat, updLng); // skippeddist
					}
				}
				if (distAccum > updDistance) {
					updDistance = distAccum;
				}
			}

			// tp_count counts every row in the route table, timed and untimed.
			Cursor myCursor = db.rawQuery("SELECT count(*) FROM " + LogDbHelper.tableNameForId(routeId), null);
			myCursor.moveToFirst();
			updTpCount = myCursor.getInt(0);
			myCursor.close();

			double currDistance = 0, currEngineDistance = 0;
			long currEngineTime = 0;
			float maxSpeed = 0;
			int currEngineOn = 0;

			myCursor = db.rawQuery("SELECT dist, max_speed, ext_s_state_engine , ext_s_dist_engine, ext_s_engine_time FROM routes WHERE id="
					+ String.valueOf(routeId) + " LIMIT 1", null);
			if (myCursor.moveToFirst()) {
				currDistance = myCursor.getDouble(myCursor.getColumnIndex("dist"));
				currEngineOn = myCursor.getInt(myCursor.getColumnIndex("ext_s_state_engine"));
				currEngineDistance = myCursor.getDouble(myCursor.getColumnIndex("ext_s_dist_engine"));
				currEngineTime = myCursor.getLong(myCursor.getColumnIndex("ext_s_engine_time"));
				maxSpeed = myCursor.getFloat(myCursor.getColumnIndex("max_speed"));
			}
			myCursor.close();

			ContentValues wpSummary = new ContentValues();

			// The first waypoint sets the start fields. Later ones add the distance, derive the
			// speed from distance and leg duration, and raise max_speed only when it is higher.
			if (updCount == 1) {
				wpSummary.put("starttime", String.valueOf(updTimestamp));
				wpSummary.put("starttzone", updTimeZone);
				wpSummary.put("start_wp_lat", String.valueOf(updLat));
				wpSummary.put("start_wp_lng", String.valueOf(updLng));
			} else {
				wpSummary.put("dist", String.valueOf(currDistance + updDistance));

				long legDuration = updTimestamp - updPrevTimestamp;
				float currSpeed = NavFormat.calcSpeedKmh(updDistance, legDuration);

				if (currSpeed > maxSpeed) {
					wpSummary.put("max_speed", String.valueOf(currSpeed));
				}

				// Engine distance and time grow only while the stored engine state is 1.
				if (currEngineOn == 1) {
					wpSummary.put("ext_s_dist_engine", String.valueOf(currEngineDistance + updDistance));
					wpSummary.put("ext_s_engine_time", String.valueOf(currEngineTime + legDuration));
				}
			}
			// -1 leaves the stored engine state unchanged.
			if (engineOn > -1) {
				wpSummary.put("ext_s_state_engine", String.valueOf(engineOn));
			}
			wpSummary.put("last_wp_id", String.valueOf(wpId));
			wpSummary.put("last_wp_lat", String.valueOf(updLat));
			wpSummary.put("last_wp_lng", String.valueOf(updLng));
			wpSummary.put("last_wp_time", String.valueOf(updTimestamp));
			wpSummary.put("last_wp_tzone", updTimeZone);

			String accString = String.valueOf(wpAcc) + " m";

			// Example: 8 m, 6 of 9 satellites, average SNR 31 with both filters set gives "8 m, S
			// 6/9, SNR 31"; without valid satellite data "?" is shown instead.
			if (gpsMinSat > 0) {
				if ((gpsStatusListening && gpsStatusValid)) {
					accString = accString + ", S " + String.valueOf(satsUsed) + "/" + String.valueOf(satsVisible);
				} else {
					accString = accString + ", S ?/?";
				}
			}

			if (gpsMinSnr > 0) {
				if ((gpsStatusListening && gpsStatusValid)) {
					accString = accString + ", SNR " + String.valueOf(avgSnr);
				} else {
					accString = accString + ", SNR ?";
				}
			}


			// Callers passing -1 keep the previous accuracy text.
			if (wpAcc > 0) {
				wpSummary.put("last_wp_acc", accString);
			}

			wpSummary.put("wp_count", String.valueOf(updCount));
			wpSummary.put("tp_count", String.valueOf(updTpCount));

			String whereCondition_R = "id=?";
			db.update("routes", wpSummary, whereCondition_R, new String[]{String.valueOf(routeId)});

			result = true;
			// On success the anchor moves to this point and the trackpoint accumulators restart;
			// if an exception is thrown, they keep their values.
			prevLat = updLat;
			prevLng = updLng;
			distAccum = 0.0;
			pendingPoints = 0;
		} catch (Exception ex) {
		}

		return result;
	}

	private void updateTripStatus(SQLiteDatabase db, String status,
								  long updTime, int updValue) {
		int valueTest;

		// Values below 3 never lower the stored value: with 2 stored, a call with 1 writes 2. A
		// value of 3 is always written.
		if (updValue < 3) {
			Cursor myCursor = db.rawQuery("SELECT updated FROM trip WHERE id=1 LIMIT 1", null);
			valueTest = updValue;

			if (myCursor.moveToFirst()) {
				if (myCursor.getInt(myCursor.getColumnIndex("updated")) > updValue){
					valueTest = myCursor.getInt(myCursor.getColumnIndex("updated"));
				}
			}
			myCursor.close();
		} else {
			valueTest = updValue;
		}

		ContentValues updValues = new ContentValues();
		updValues.put("update_time", String.valueOf(updTime));
		updValues.put("updated", valueTest);
		// Every status update resets saved to 0 on the trip row with id 1.
		updValues.put("saved", 0);
		updValues.put("update_status", status);

		String whereCondition = "id=?";
		db.update("trip", updValues, whereCondition, new String[]{"1"});
	}

	/**
	 * Once the stored trackpoints plus this run's trackpoints reach 500, tracking is switched off,
	 * a warning is shown and forceTrackingOff is broadcast; the result is true only in that case.
	 */
	private boolean checkTrackingLimit() {
		boolean result = false;
		if (tracking) {
			if (routeTpCount < 0) {
				routeTpCount = getTrackpointCount();
			}

			if ((routeTpCount + tpCount) >= 500) {
				tracking = false;
				result = true;
				LogAlarms.showWarningNotification(this, 1, 7);
				broadcastStatus("forceTrackingOff");
			}
		}
		return(result);
	}

	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}
}
