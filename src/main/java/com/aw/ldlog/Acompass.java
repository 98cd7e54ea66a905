package com.aw.ldlog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.ldlogFree.R;

public class Acompass extends Activity implements SensorEventListener, LocationListener {
    private static final long ALARM_DELAY = 5 * 60 * 1000;				// delay to periodic checks for position staleness
    private static final long AUTO_REFRESH_DELAY = 3 * 60 * 1000;		// delay before auto refresh of GPS position [ms]
    private static final long GPS_TIMEOUT = 2 * 60 * 1000;				// delay of GPS refresh timeout [ms]
    private static final long RELEASE_DELAY = 7 * 60 * 1000;			// delay of GPS and WakeLock disabling [ms]

    private static final long GPS_MIN_TIME = 1000;						// minimum time for GPS updates [ms]
    private static final float GPS_MIN_DIST = 1;						// minimum distance for GPS updates [m]

    /**
     * Fixes at or above 80 m are never taken.
     */
    private static final float BEST_ACCURACY_START = 80;				// initial best accuracy of GPS fix [m]
    /**
     * A fix under 30 m ends refreshing and sets hasFix.
     */
    private static final float BEST_ACCURACY_GOOD_FIX = 30;				// accuracy for starting position refreshing [m]

    private static final long STALE_PERIOD = 5 * 60 * 1000;				// period for position staleness [ms]
    private static final String SHOW_START_HINT = "yes";				// initial state of showing start dialog

    /**
     * After this many starts, the activity closes itself while starting.
     */
    private static final int MAX_FREE_CALLS = 5;						// number of maximum Compass activity calls in free version

    private SensorManager sensorManager;								// sensor manager
    private LocationManager locationManager;							// location manager

    private Sensor accelerometer;
    private Sensor magnetometer;

    private float[] accelValues;
    private float[] magValues;

    private String locationProvider;

    private PowerManager.WakeLock wakeLock;
    private PowerManager powerManager;

    private boolean accelReady = false;
    private boolean magReady = false;

    private Location lastLocation = null;
    private boolean hasFix = false;

    private float declination = 0;
    private float previousDeclination = 0;

    private double[] destCoords = {0, 0};				// coordinates of destination of route (from database)
    private int lastRouteHeading = -1;

    private int activeRoute = 1;              		// active route
    private int positionUnit = 1;
    private int distSpeedUnit = 1;
    private int datetimeUnit = 1;
    private boolean sailingMode = false;

    private RelativeLayout compassLayout;
    private RelativeLayout circleLayout;
    private ImageView dstPointer;
    private ImageView magPointer;
    private ImageView headingPointer;
    private TextView lastPositionText;
    private TextView lastPositionTimeText;
    private TextView headingText;
    private TextView headingMagText;
    private TextView dstHeadingText;
    private TextView dstDistanceText;
    private TextView lastRouteHeadingText;

    private ImageButton refreshButton;
    private ImageView gpsFixIcon;
    private Animation blinkAnimation;

    private boolean refreshing = false;
	
    private float[] rotationMatrix;
    private float[] inclinationMatrix;
    private float[] orientationAngles;

    private AngleAverager headingAverager;

    OrientationEventListener orientationListener;

    double previousDstHeading = 0.0;

    float bestAccuracy = BEST_ACCURACY_START;

    boolean hasDestination = true;
    
    boolean firstResume = true;
    boolean refreshPending  = false;

	String language = "en";

    private float screenRotationOffset = 0;
    private int lastScreenRotation = -1;

    private double azimuth = Double.NaN;
    private double displayedHeading = Double.NaN;
    private double previousDisplayedHeading = Double.NaN;
    private double angleThreshold;
    private long updateIntervalMs;
    private long lastHeadingUpdate = -1;

    @Override
    public void onSensorChanged (SensorEvent event) {
        if (event.sensor == accelerometer) {
            // The values are copied because the platform may reuse the event's array after this
            // callback returns.
            System.arraycopy(event.values, 0, accelValues, 0, event.values.length);
            accelReady = true;
        } else if (event.sensor == magnetometer) {
            System.arraycopy(event.values, 0, magValues, 0, event.values.length);
            magReady = true;
        }

        if (accelReady && magReady) {
            // Both sensors must have reported at least once. If getRotationMatrix returns false
            // for unusable readings, the event is dropped and the heading stays as it was.
            boolean ok = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magValues);

            if (ok) {
                SensorManager.getOrientation(rotationMatrix, orientationAngles);

                headingAverager.addSample(orientationAngles[0]);
                // getOrientation gives the azimuth in radians in [-π, π]. The mean is converted to
                // degrees and mapped to [0, 360), for example -π/2 → -90 → 270.
                azimuth = (Math.toDegrees(headingAverager.getMean()) + 360.0) % 360.0;

                updateHeadingDisplay(false);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
        // do nothing here
    }

	final Handler gpsTimeoutHandler = new Handler();
	
	/**
	 * This runs only if no accurate fix cancelled it first. It stops refreshing with the "aborted"
	 * notice.
	 */
	final Runnable gpsTimeoutTask = new Runnable() { 
		public void run() {  
			// stop showing of refreshing of GPS position
			setRefreshing(false, true, true);
		}
	};

    final Handler autoRefreshHandler = new Handler();

    /**
     * This re-runs a refresh, with a toast, AUTO_REFRESH_DELAY after each stop.
     */
    final Runnable autoRefreshTask = new Runnable() {
        public void run() {
            refreshPosition(true);
        }
    };

    final Handler wakeLockHandler = new Handler();

    final Runnable releaseWakeLockTask = new Runnable() {
        public void run() {
            // releases wake lock
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    };

    final Handler handler = new Handler();

    final Runnable staleCheckTask = new Runnable() {
        public void run() {
            updateLastPositionRow(lastLocation);
        }
    };

	@Override
	public void onProviderDisabled(String provider) {
        // Losing GPS ends a running refresh as "not found". It does nothing when no refresh is
        // running.
        setRefreshing(false, true, true);
    }

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // setup layout of view
        setContentView(R.layout.compass);

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        locationProvider = LocationManager.GPS_PROVIDER;

        // check number of calls
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        int freeCompassCalls = preferences.getInt("vFreeCompassCalls", 0);
        // finish() does not return from onCreate, so the rest of the setup still runs and the
        // activity closes afterwards. The counter stops at MAX_FREE_CALLS (5), so from the sixth
        // start on the activity closes at once.
        if (freeCompassCalls < MAX_FREE_CALLS) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("vFreeCompassCalls", freeCompassCalls+1);
            editor.commit();
        } else {
            // finish if number of calls is greater than maximum
            finish();
        }

        // setup titlebar
        TextView tvHelpText = (TextView) findViewById(R.id.TVtitleText);
        tvHelpText.setText(getString(R.string.Ti_Compass, getString(R.string.app_name_titlebar)));

        // get wake lock manager
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "LDlog:CompassWL");

        // This is called with false because the pointers and texts are looked up only further
        // down. Here just the offset is stored.
        updateRotation(false);

        orientationListener = new OrientationEventListener(this,
                SensorManager.SENSOR_DELAY_NORMAL) {
            public void onOrientationChanged(int orientation) {
                // This listener fires on small tilts too. updateRotation acts only when the
                // display rotation has actually changed.
                updateRotation(true);
            }
        };

        orientationListener.enable();

        accelValues = new float[3];
        magValues = new float[3];

        // get extras
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            activeRoute = extras.getInt("ActiveRoute", 1);
            positionUnit = extras.getInt("unit_position", 1);
            distSpeedUnit = extras.getInt("unit_dist_speed", 1);
            datetimeUnit = extras.getInt("unit_datetime", 1);
            sailingMode = extras.getBoolean("sailing_mode", false);

            extras.getBoolean("LoggingActive", false);
        }

        rotationMatrix = new float[9];
        inclinationMatrix = new float[9];
        orientationAngles = new float[3];

        // Every event from either sensor adds one sample once both have reported, so this smooths
        // over the last 40 readings of the two sensors combined.
        headingAverager = new AngleAverager(40);

        // connect layout
        compassLayout = (RelativeLayout) findViewById(R.id.Compass);

        setupLayoutListener();
        
        circleLayout = (RelativeLayout) findViewById(R.id.circle);
        dstPointer = (ImageView) findViewById(R.id.pointer_dst);
        headingPointer = (ImageView) findViewById(R.id.pointer_heading);
        magPointer = (ImageView) findViewById(R.id.pointer_mag);

        refreshButton = (ImageButton) findViewById(R.id.refresh_button);
        gpsFixIcon = (ImageView) findViewById(R.id.gps_fix);
    	blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);

        lastPositionText = (TextView) findViewById(R.id.VcompassLastPosition);
        lastPositionTimeText = (TextView) findViewById(R.id.VcompassLastPositionTime);
        headingText = (TextView) findViewById(R.id.VcompassHeading);
        headingMagText = (TextView) findViewById(R.id.VcompassHeadingMag);
        dstHeadingText = (TextView) findViewById(R.id.VcompassDstHeading);
        dstDistanceText = (TextView) findViewById(R.id.VcompassDstDistance);
        lastRouteHeadingText = (TextView) findViewById(R.id.VcompassLastRouteHeading);

        // adjust texts for sailing mode
        if (sailingMode) {
            TextView tvHeadingText = (TextView) findViewById(R.id.VcompassHeadingText);
            tvHeadingText.setText(R.string.Co_Heading_sail);

            TextView tvDstHeadingText = (TextView) findViewById(R.id.VcompassDstHeadingText);
            tvDstHeadingText.setText(R.string.Co_Destination_Heading_sail);

            TextView tvLastRouteHeadingText = (TextView) findViewById(R.id.VcompassLastRouteHeadingText);
            tvLastRouteHeadingText.setText(R.string.Co_Last_Route_Heading_sail);
        }

        destCoords = loadDestination();
        lastRouteHeading = loadRouteHeading();

        // A destination at exactly latitude 0, longitude 0 counts as unset. loadDestination also
        // returns zeros when nothing is stored or parsing fails.
        if (destCoords[0] == 0 && destCoords[1] == 0) {
            // hide destination pointer if destination not set
            dstPointer.setVisibility(View.GONE);
            hasDestination = false;
        }

        // A negative route heading means none is stored.
        if (lastRouteHeading < 0) {
            // hide heading pointer if last route heading is not set
            headingPointer.setVisibility(View.GONE);
        } else {
            // heading which has been stored last time
            updateRouteHeadingPointer(true);
        }

        angleThreshold = 1.0;
        updateIntervalMs = 100L;

        language = getString(R.string.app_language);
    }

    @Override
    protected void onDestroy() {
    	// The listener is enabled in onCreate and disabled only here, so it keeps running while
    	// the activity is paused.
    	orientationListener.disable();
    	super.onDestroy();
    }

    public void BclickHelp(View view) {
        // opens help for refreshing position data of compass
        showCalibrationDialog(true);
    }

    /**
     * Both branches offer a refresh only when none is running. Otherwise the dialog just has an OK
     * button.
     */
    public void BclickPositionDetails(View view) {
        // shows details about last fixed position
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        if (lastLocation != null) {
            dialog.setTitle(R.string.D_T_Compass_Position_out_of_date);

            String message = getString(R.string.D_M_Compass_Position_out_of_date);

            if (!refreshing) {
                message += "\n\n" + getString(R.string.D_M2_Compass_Position_out_of_date);

                dialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // start acquisition of GPS position
                        refreshPosition(true);
                    }
                });

                dialog.setNegativeButton(R.string.No, null);
            } else {
                message += "\n\n" + getString(R.string.D_M3_Compass_Position_out_of_date);

                dialog.setPositiveButton(R.string.OK, null);
            }

            dialog.setMessage(message);
        } else {
            dialog.setTitle(R.string.D_T_Compass_No_GPS_Position);

            String message = getString(R.string.D_M_Compass_No_GPS_Position);

            if (!refreshing) {
                message += "\n\n" + getString(R.string.D_M2_Compass_No_GPS_Position);

                dialog.setPositiveButton(R.string.Yes, new
                        DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // start acquisition of GPS position
                                refreshPosition(true);
                            }
                        });

                dialog.setNegativeButton(R.string.No, null);
            } else {
                message += "\n\n" + getString(R.string.D_M3_Compass_No_GPS_Position);

                dialog.setPositiveButton(R.string.OK, null);
            }

            dialog.setMessage(message);
        }

        dialog.create().show();
    }
    
    /**
     * This button toggles refreshing. An abort sets refreshPending so onResume does not restart
     * acquisition, but the stop still schedules the 3-minute auto refresh.
     */
    public void BclickRefresh(View view) {
        // handles click on refresh button
        if (refreshing) {
            // GPS position is currently refreshing: abort refreshing ...

            // stop showing of refreshing of GPS position
            setRefreshing(false, true, true);

            // set change of data of GPS position as pending
            refreshPending  = true;
        } else {
            // GPS position is currently not refreshing
            refreshPosition(true);
        }
    }

    @Override
    protected void onPause() {
        // stops sensor and position data listeners
        sensorManager.unregisterListener(this, accelerometer);
        sensorManager.unregisterListener(this, magnetometer);

        // stop showing of refreshing of GPS position if fix is not found, yet
        if (!hasFix) setRefreshing(false, true, false);

        // stop automatic refreshing of GPS position
        cancelAutoRefresh();

        // release wake lock
        releaseWakeLock();

        // give up regular checking of age of last GPS position
        cancelStaleCheck();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);

        // A position found earlier, or a refresh aborted by the user, is not restarted on return;
        // only the timers resume. Otherwise, the last known location is shown first and a refresh
        // starts without a toast.
        if (!hasFix && !refreshPending) {
        	// GPS position not yet found and no pending changes of settings of GPS:
            // refresh GPS position
            updateLocation(null);
            refreshPosition(false);
        } else {
            // GPS position found earlier: start 3-minute timer to refresh GPS position
            scheduleAutoRefresh();

            // start regular checking of age of last GPS position
            scheduleStaleCheck();
        }

        // acquire wake lock
        acquireWakeLock();

    	// The hints are shown only on the first resume, not when returning to the activity.
    	if (firstResume) {
    		showCalibrationHintIfNeeded();
            showStartHintIfNeeded();
    	}
    	
    	firstResume = false;
    }

    private void cancelGpsTimeout() {
        gpsTimeoutHandler.removeCallbacks(gpsTimeoutTask);
    }

    private void scheduleGpsTimeout() {
        // start 2-minute timer to stop refreshing of GPS position
        gpsTimeoutHandler.postDelayed(gpsTimeoutTask, GPS_TIMEOUT);
    }

    private void cancelAutoRefresh() {
        // stops automatic refresh of GPS data
        autoRefreshHandler.removeCallbacks(autoRefreshTask);
    }

    private void scheduleAutoRefresh() {
        autoRefreshHandler.postDelayed(autoRefreshTask, AUTO_REFRESH_DELAY);
    }

    private void cancelStaleCheck() {
        // stop regular checking of age of last GPS position
        wakeLockHandler.removeCallbacks(staleCheckTask);
    }

    private void scheduleStaleCheck() {
        // start regular checking of age of last GPS position
        updateLastPositionRow(lastLocation);
        // The row is recoloured now and once more after ALARM_DELAY (5 min). The task does not
        // repost itself, so later checks come only from the next stop of refreshing or the next
        // resume.
        wakeLockHandler.postDelayed(staleCheckTask, ALARM_DELAY);
    }

    private void acquireWakeLock() {
        wakeLock.acquire();
        // The wake lock is released after RELEASE_DELAY (7 min) even while the activity stays in
        // front.
        wakeLockHandler.postDelayed(releaseWakeLockTask, RELEASE_DELAY);
    }

    private void releaseWakeLock() {
        if (wakeLock.isHeld())
            wakeLock.release();
        // Removing the pending release keeps it from firing after the next acquire in onResume.
        wakeLockHandler.removeCallbacks(releaseWakeLockTask);
    }

    @Override
    public void onLocationChanged(Location location) {
        // new GPS location received
        if (location.getAccuracy() < bestAccuracy) {
            // save new best value of accuracy
            bestAccuracy = location.getAccuracy();
            // Stopping removes location updates, so no further fixes arrive until the next
            // refresh. This call shows the success toast.
            if (location.getAccuracy() < BEST_ACCURACY_GOOD_FIX) {
                // location has sufficient accuracy: stop refreshing
                setRefreshing(false, false, true);
                // at least one accurate position fixed
                hasFix = true;
            }
            // update location on screen
            updateLocation(location);
            updateHeadingDisplay(false);
        }
    }
    
    private void updateLastPositionRow(Location location) {
        TableRow trLastPosition = (TableRow) findViewById(R.id.TRcompassLastPosition);
    	TableRow trLastPositionTime = (TableRow) findViewById(R.id.TRcompassLastPositionTime);

    	// A position older than STALE_PERIOD (5 min), or no position at all, marks both rows red
    	// and makes them clickable. A fresh position clears both rows.
    	if (location != null) {
            // age of time of location data
            if (location.getTime() < (System.currentTimeMillis() - STALE_PERIOD)) {
                // GPS location is older than mark: colour row to red again
                trLastPosition.setBackgroundColor(Color.parseColor("#FFAA9D"));
                trLastPosition.setClickable(true);
                trLastPositionTime.setBackgroundColor(Color.parseColor("#FFAA9D"));
                trLastPositionTime.setClickable(true);
            } else {
                // GPS location not older than mark: set the row without background colour
                trLastPosition.setBackgroundColor(Color.parseColor("#FFFFFF"));
                trLastPosition.setClickable(false);
                trLastPositionTime.setBackgroundColor(Color.parseColor("#FFFFFF"));
                trLastPositionTime.setClickable(false);
            }
    	} else {
    		// no location found: colour row to red again
    		trLastPosition.setBackgroundColor(Color.parseColor("#FFAA9D"));
            trLastPosition.setClickable(true);
    		trLastPositionTime.setBackgroundColor(Color.parseColor("#FFAA9D"));
            trLastPositionTime.setClickable(true);
    	}
    }
    
    private void refreshPosition(boolean notify) {
        // start acquisition of GPS position
        bestAccuracy = BEST_ACCURACY_START;
        hasFix = false;

        // clear last location
        updateLocation(null);

        // reset refresh pending
        refreshPending = false;

        // set to refreshing
        setRefreshing(true, false, notify);
    }

    private void updateMagPointer(boolean magChanged) {
        // update pointer for magnetic north

        // just needed if location has been determined
        if (lastLocation != null) {
            if (magChanged) {
                // declination changed
                GeomagneticField geomagneticField = createGeomagneticField(lastLocation);
                declination = geomagneticField.getDeclination();
            }
            // With magChanged false, previousDeclination already equals declination, so this
            // re-applies the current angle without motion. fillAfter keeps the pointer there.
            RotateAnimation rotAnimation = new RotateAnimation(
                    previousDeclination,
                    declination,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);

            rotAnimation.setDuration(250);
            rotAnimation.setFillAfter(true);
            magPointer.startAnimation(rotAnimation);

            if (magChanged) {
                // save as previous declination of magnetic north
                previousDeclination = declination;
            }

            // update pointer for destination
            updateDstPointer(magChanged);
        }
    }
    
    /**
     * startRefresh switches GPS updates on or off. fixNotFound picks the "aborted" or "OK" toast,
     * and giveNotice false suppresses toasts.
     */
    private void setRefreshing(boolean startRefresh, boolean fixNotFound, boolean giveNotice) {
        // set to (not) refreshing GPS position

        // check if refreshing status really changes
        if (refreshing != startRefresh) {
            // status changes really
            if (startRefresh) {
                // start refreshing GPS position
                locationManager.requestLocationUpdates(locationProvider, GPS_MIN_TIME, GPS_MIN_DIST, this);

                refreshButton.setImageResource(R.drawable.abort_refresh);

                gpsFixIcon.setVisibility(View.VISIBLE);
                gpsFixIcon.startAnimation(blinkAnimation);

                if (giveNotice) {
                    showToast(getString(R.string.T_compass_refreshing_GPS_Position));
                }

                // If no fix under 30 m arrives within GPS_TIMEOUT (2 min), refreshing ends with
                // the "aborted" notice.
                scheduleGpsTimeout();
            } else {
                // stop refreshing of GPS position
                locationManager.removeUpdates(this);

                refreshButton.setImageResource(R.drawable.refresh_gps);

                gpsFixIcon.clearAnimation();
                gpsFixIcon.setVisibility(View.GONE);

                if (giveNotice) {
                    if (fixNotFound) {
                        // refreshing stopped by timeout
                        showToast(getString(R.string.T_compass_GPS_Position_aborted));
                    } else {
                        // refreshing stopped by accurate GPS position
                        showToast(getString(R.string.T_compass_GPS_Position_OK));
                    }
                }

                cancelGpsTimeout();

                // Every stop restarts the 3-minute auto refresh and the stale check. Cancelling
                // first leaves only one pending copy of each. The resulting cycle is: stop → 3 min
                // → refresh → fix or 2-minute timeout → stop.
                cancelAutoRefresh();
                scheduleAutoRefresh();

                cancelStaleCheck();
                scheduleStaleCheck();
            }

            refreshing = startRefresh;
        }
    }

    /**
     * null means redisplay the held location, or the provider's last known one if none is held
     * yet. With neither, the destination pointer is hidden.
     */
    private void updateLocation(Location location) {
        // update location

        if (location == null) {
            // no new location given

            if (lastLocation != null) {
                // use last valid location
                location = lastLocation;
            } else {
                // try to get last location
                location = locationManager.getLastKnownLocation(locationProvider);
            }
        }

        if (location != null) {
            // This is an identity check. Passing the held lastLocation again skips reformatting
            // and the declination update, but the row colour below is still refreshed.
            if (location != lastLocation) {
                // new position received

                // update display of current location
                lastLocation = location;

                String position[] = NavFormat.formatCoordinates(location.getLatitude(),
                        location.getLongitude(), positionUnit,
                        language, false);

                String posString = position[0];
                // The second line is added only when the formatter returns a non-empty second
                // part.
                if (!position[1].equals(""))
                    posString += "\n" + position[1];

                lastPositionText.setText(posString);

                lastPositionTimeText.setText(NavFormat.formatDateTime(location
                        .getTime(), "", datetimeUnit, true,
                        true, false));

                // A new location recomputes the declination and, through updateMagPointer, the
                // destination bearing and distance.
                updateMagPointer(true);
            }
        } else {
            // unknown position
            dstPointer.setVisibility(View.GONE);
        }

       // update colour of row of last GPS position
       updateLastPositionRow(location);
    }
    
    private void updateDstPointer(boolean calculateHeading) {
    	// update pointer to destination

    	if (lastLocation != null) {
    		// just show pointer if destination is defined
    		if (hasDestination) {
    			dstPointer.setVisibility(View.VISIBLE);
    		
	    		// calculate heading to destination
    			double dstHeading = previousDstHeading;

	    		if (calculateHeading) {
	    			dstHeading = NavFormat.initialBearing(
                            lastLocation.getLatitude(),
                            lastLocation.getLongitude(),
                            destCoords[0], destCoords[1]);
	    		}
	    		
	    		// update heading to destination
                RotateAnimation rotAnimation = new RotateAnimation(
                		(float)previousDstHeading,
                		(float)dstHeading,
	                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
	                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                
                rotAnimation.setDuration(250);
                rotAnimation.setFillAfter(true);
                dstPointer.startAnimation(rotAnimation);

                if (calculateHeading) {
                	// save new heading to destination and update text
                	previousDstHeading = dstHeading;
                	// The heading text and distance change only when the heading is recomputed,
                	// that is, on a new location.
                	dstHeadingText.setText(String.valueOf(Math.round(previousDstHeading)) + "\u00B0");

                    // update distance to destination
                    dstDistanceText.setText(NavFormat.formatDistance(
                            NavFormat.distanceKm(
                                    lastLocation.getLatitude(),
                                    lastLocation.getLongitude(),
                                    destCoords[0], destCoords[1]),
                            distSpeedUnit, language));
                }
    		}
    	}
    }

    private void updateRouteHeadingPointer(boolean initialSetup) {
        // update heading pointer to destination

        // just use if last route heading is defined
        if (lastRouteHeading >= 0) {
            // do a very short animation from 0 degrees if initial setup
            float from = (initialSetup) ? 0.0f : (float) lastRouteHeading;

            // update heading to destination
            RotateAnimation rotAnimation = new RotateAnimation(
                    from,
                    (float) lastRouteHeading,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);

            // A 1 ms animation with fillAfter sets the angle almost at once. On initial setup it
            // starts from 0.
            rotAnimation.setDuration(1);
            rotAnimation.setFillAfter(true);
            headingPointer.startAnimation(rotAnimation);

            if (initialSetup) {
                // The text is written only on initial setup. Later calls just re-pose the pointer.
                lastRouteHeadingText.setText(String.valueOf(lastRouteHeading) + "\u00B0");
            }
        }
    }

    private void showCalibrationDialog(boolean helpRequest) {
    	// shows dialog to inform about need of calibration

        // create view with checkbox
        final View alertDialogView = getLayoutInflater().inflate(R.layout.alertdialogimgcheckbox, null);

        // The checkbox writes the preference on every toggle, not when the dialog closes. On a
        // help request it is hidden, so the stored choice is left unchanged.
        CheckBox adCheckBox = (CheckBox) alertDialogView.findViewById(R.id.AdCheckbox);
        adCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

        	@Override
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		setCalibrationHintDismissed(isChecked);
        	}
        });
        
        TextView adCheckBoxText = (TextView) alertDialogView.findViewById(R.id.AdCheckboxText);

        // define layout of message box depending if starting or user request
        if (helpRequest) {
        	// help request from user
        	
        	// hide checkbox
        	adCheckBox.setVisibility(View.GONE);
        	
        	// set message of dialog
        	adCheckBoxText.setText(R.string.D_M2_Compass_Calibration);
        } else {
        	// compass started by user
        	
        	// set text of checkbox
        	adCheckBoxText.setText(R.string.Do_not_show_again);
        }
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
        // set title of dialog

    	builder.setTitle(R.string.D_T_Compass_Calibration);
        
        // set message of dialog
        builder.setMessage(R.string.D_M_Compass_Calibration);
        
        // add buttons to dialog
        builder.setPositiveButton(R.string.OK, null);
        
        // add checkbox view
        builder.setView(alertDialogView);  
        
        // create and show dialog
        AlertDialog helpAlertDialog = builder.create();
        helpAlertDialog.show();
        
        // set width of dialog to match parent
	    try {
	       	// get parent of content
	       	View parent = (View) helpAlertDialog.findViewById(R.id.AdLayout).getParent().getParent();
	       	
	       	// findViewById or the casts throw if the view hierarchy differs. The catch then leaves
	       	// the dialog at its default width.
	       	if (parent != null) {
	       		// set layout parameters of parent
	       		parent.setLayoutParams(new LinearLayout.LayoutParams(
	       				LinearLayout.LayoutParams.MATCH_PARENT,
	       				LinearLayout.LayoutParams.WRAP_CONTENT));
	       	}
	    } catch (Exception ex) {
	    	// nothing to do
	    }
    }

    @TargetApi(11)
    private void setupLayoutListener() {
        // The layout listener exists from API 11. On older versions the pointers are not re-posed
        // after layout changes.
        if (Build.VERSION.SDK_INT >= 11) {

            View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    Acompass.this.updateMagPointer(false);
                    Acompass.this.updateRouteHeadingPointer(false);
                    updateHeadingDisplay(true);
                }
            };

            compassLayout.addOnLayoutChangeListener(layoutListener);
        }
    }

    private void setCalibrationHintDismissed(boolean dismissed) {
		// change preferences for hint about calibration

    	// get preferences
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	// get editor
    	SharedPreferences.Editor editor = preferences.edit();

    	if (dismissed) {
    		// don't show again
    		editor.putString("showCompassCalibrationHint", "no");
    	} else {
    		// show again
    		editor.putString("showCompassCalibrationHint", "yes");
    	}
    	
    	// commit writes synchronously before returning.
    	editor.commit();
	}

    private GeomagneticField createGeomagneticField(Location location) {
        // GeomagneticField takes the position, altitude in metres and time in ms. The declination
        // it returns is in degrees, positive to the east.
        return new GeomagneticField((float)location.getLatitude(), (float)location.getLongitude(),
                (float)location.getAltitude(), System.currentTimeMillis());
    }

	private double[] loadDestination() {
        // load coordinates of destination from database

        double[] coords = {0, 0};

        SQLiteDatabase dbRoute = ((App) getApplication()).getDatabase().getReadableDatabase();

        String[] routeData = TripDatabase.getTripDestination(dbRoute);

        // Index 1 and 2 hold latitude and longitude as strings. Empty or unparseable values leave
        // zeros.
        if ((!routeData[1].equals("")) && (!routeData[2].equals(""))) {
            // coordinates set
            try {
                // set values
                coords[0] = Double.parseDouble(routeData[1]);
                coords[1] = Double.parseDouble(routeData[2]);
            } catch (Exception e) {
                // do nothing in case of an exception, just return all zeros
            }
        }

        return coords;
    }

    private int loadRouteHeading() {
        // load last route heading from database

        SQLiteDatabase dbRoute = ((App) getApplication()).getDatabase().getReadableDatabase();

        // The result may be negative when no heading is stored. onCreate treats that as none.
        return TripDatabase.getWaypointCourse(dbRoute, activeRoute);
    }

    private void showCalibrationHintIfNeeded() {
        // shows dialog with hint about need of calibration if not disabled by user

    	// load preferences
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The preference is stored as "yes" or "no". A missing key reads as "yes", so the hint is
        // shown until the user dismisses it.
        if (preferences.getString("showCompassCalibrationHint", "yes").equals("yes")) {
            // show dialog with hint about calibration
            showCalibrationDialog(false);
        }
    }

    private void showToast(String message) {
        // shows toast message

        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);

        toast.show();
    }

    private void showStartHintIfNeeded() {
        // shows dialog with start hint if not disabled by user

    	// load preferences
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences.getString("showCompassStartHint", SHOW_START_HINT).equals("yes")) {
            showStartHintDialog();
        }
    }

    private void showStartHintDialog() {
        // shows dialog with start hint

        // create view with checkbox
        final View alertDialogView = getLayoutInflater().inflate(R.layout.alertdialogcheckbox, null);

        CheckBox adCheckBox = (CheckBox) alertDialogView.findViewById(R.id.AdCheckbox);
        adCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setStartHintDismissed(isChecked);
            }
        });

        TextView adCheckBoxText = (TextView) alertDialogView.findViewById(R.id.AdCheckboxText);

        // set text of checkbox
        adCheckBoxText.setText(R.string.Do_not_show_again);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // set title of dialog

        String title = getString(R.string.D_T_Compass_Start_Hint, getString(R.string.app_name_dialogs));
        builder.setTitle(title);

        // set message of dialog
        builder.setMessage(R.string.D_M_Compass_Start_Hint);

        // add buttons to dialog
        builder.setPositiveButton(R.string.OK, null);

        // add checkbox view
        builder.setView(alertDialogView);

        // create and show dialog
        AlertDialog helpAlertDialog = builder.create();
        helpAlertDialog.show();

        // set width of dialog to match parent
        try {
            // get parent of content
            View parent = (View) helpAlertDialog.findViewById(R.id.AdLayout).getParent().getParent();

            // This works as in showCalibrationDialog: any failure keeps the default width.
            if (parent != null) {
                // set layout parameters of parent
                parent.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
            }
        } catch (Exception ex) {
            // nothing to do
        }
    }

    private void setStartHintDismissed(boolean dismissed) {
        // change preferences for start hint

        // get preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // get editor
        SharedPreferences.Editor editor = preferences.edit();

        if (dismissed) {
            // don't show again
            editor.putString("showCompassStartHint", "no");
        } else {
            // show again
            editor.putString("showCompassStartHint", "yes");
        }

        editor.commit();
    }
    
    private void updateRotation(boolean withUpdate) {
        // evaluates rotation of display
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int rotation = display.getRotation();

        // For example, ROTATION_90 gives an offset of 90, which is added to the displayed heading.
        if (lastScreenRotation != rotation) {
            switch (rotation) {
                case Surface.ROTATION_270:
                    screenRotationOffset = 270.0f;
                    break;
                case Surface.ROTATION_180:
                    screenRotationOffset = 180.0f;
                    break;
                case Surface.ROTATION_90:
                    screenRotationOffset = 90.0f;
                    break;
                case Surface.ROTATION_0:
                    screenRotationOffset = 0.0f;
                    break;
            }

            lastScreenRotation = rotation;

            // All pointers are re-posed and the heading redraw is forced, so the new offset shows
            // without waiting for the 1-degree threshold.
            if (withUpdate) {
                updateMagPointer(false);
                updateRouteHeadingPointer(false);
                updateHeadingDisplay(true);
            }
        }
    }

    /**
     * This turns the dial and texts to the averaged azimuth plus the screen offset, and adds the
     * declination once a location is known.
     */
    private void updateHeadingDisplay(boolean forceUpdate) {
        // update display of heading
        if (!Double.isNaN(azimuth)) {
            // averaged azimuth value is available
            long now = System.currentTimeMillis();

            // Sensor events evaluate the heading at most once per updateIntervalMs (100 ms).
            // lastHeadingUpdate starts at -1, so the first event always passes.
            if ((now - lastHeadingUpdate > updateIntervalMs) || forceUpdate) {
                // Without a location there is no declination, so the magnetic azimuth plus the
                // screen offset turns the dial, and the heading text shows "-".
                if (lastLocation == null) {
                    // no location has been fixed: no reliable heading
                    // just rotate heading pointer
                    displayedHeading = (double)Math.round(azimuth) + screenRotationOffset;
                } else {
                    // location has been fixed: reliable heading
                    // add declination to azimuth value
                    displayedHeading = (double)Math.round(azimuth + (double)declination) + screenRotationOffset;

                    // Only this branch wraps into [0, 360). Declination can push the sum below 0
                    // and the screen offset above 360. For example, azimuth 2, declination -5 and
                    // offset 0 give -3, which becomes 357.
                    if (displayedHeading < 0) displayedHeading += 360.0;

                    if (displayedHeading >= 360.0) displayedHeading -= 360.0;
                }

                // The dial is redrawn only when the rounded heading moved by at least
                // angleThreshold (1 degree), on the first value (previous is still NaN), or when a
                // layout or rotation change forces it.
                if ((Math.abs(previousDisplayedHeading - displayedHeading) >= angleThreshold)
                        || Double.isNaN(previousDisplayedHeading)
                        || forceUpdate) {

                    // effect that Android uses range [180, -180]
                    float from = (float)previousDisplayedHeading;
                    float to = (float)displayedHeading;

                    // RotateAnimation turns linearly between the two angles. When crossing north,
                    // for example from 350 to 10, from becomes -10, so the dial turns 20 degrees
                    // instead of 340 degrees the long way round.
                    if ((from > 270) && (to < 90)) from -= 360;
                    // This handles the other direction: from 10 to 350 becomes 10 to -10.
                    if ((to > 270) && (from < 90)) to -= 360;

                    // update of display of heading angle needed: animate heading pointer
                    RotateAnimation rotAnimation = new RotateAnimation(
                            360f - from,
                            360f - to,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                            RotateAnimation.RELATIVE_TO_SELF, 0.5f);

                    // The dial is turned by 360 minus the heading, opposite to the device, so
                    // north on the dial stays at north. For example, heading 90 puts the dial at
                    // 270.
                    rotAnimation.setDuration(200);
                    rotAnimation.setFillAfter(true);
                    circleLayout.startAnimation(rotAnimation);

                    // store new previous heading
                    previousDisplayedHeading = displayedHeading;

                    if (lastLocation == null)
                        headingText.setText("-");
                    else {
                        // location has been fixed: reliable heading
                        // update display of heading
                        headingText.setText(
                                String.valueOf((int) displayedHeading) + "\u00B0");
                    }
                    
                    // The bracketed value is the averaged magnetic azimuth without declination or
                    // screen offset, truncated rather than rounded.
                    headingMagText.setText("[" + String.valueOf((int) azimuth) + "\u00B0" + "]");
                }

                // store point in time of last update of heading display
                lastHeadingUpdate = System.currentTimeMillis();
            }
        }
    }

    /**
     * This is a moving circular mean over the last capacity angles in radians, used to smooth the
     * compass azimuth.
     */
    private class AngleAverager {

        private double mean = Double.NaN;
        private boolean filled;
        private int capacity;
        private double[] samples;
        private int index;

        private AngleAverager(int capacity) {
            // struct to store values
            this.capacity = capacity;
            index = 0;
            samples = new double[capacity];
        }

        private void updateMean() {
            // update mean value
            double sumY = 0.0;
            double sumX = 0.0;
            // Until the ring buffer wraps for the first time, only the first index slots hold
            // samples.
            int totalSamples = filled ? capacity : index;

            // A single sample is returned as it is. updateMean runs only after addSample, so
            // totalSamples is never 0.
            if (totalSamples == 1) mean = samples[0];
            else {
                // calculate circular mean of angles using sums of unit vectors
                for (int i = 0; i < totalSamples; i++) {
                    sumY += Math.sin(samples[i]);
                    sumX += Math.cos(samples[i]);
                }

                // The atan2 of the summed sines and cosines gives the circular mean in [-π, π]. A
                // plain average fails at the ±π seam: 179° and -179° average to 0° arithmetically
                // but to 180° here.
                mean = Math.atan2(sumY, sumX);
            }
        }

        private void addSample(double angle) {
            // use ring buffer

            samples[index] = angle;

            // After capacity samples the index wraps, and from then on the oldest sample is
            // overwritten. filled never resets.
            if (index == capacity - 1) {
                index = 0;
                filled = true;
            } else index++;

            updateMean();
        }

        private double getMean() {
            // returns mean value
            return mean;
        }
    }
}
