package com.aw.ldlog;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.osmdroid.views.MapView;

import com.aw.ldlogFree.R;
import mapkit.base.geo.GeoPoint;
import mapkit.base.overlay.LocationFix;
import mapkit.base.overlay.MapOverlay;

/**
 * Map screen built on an osmdroid MapView. The activity itself receives location updates as the
 * LocationListener.
 */
public class AmapOsm
        extends Activity
        implements LocationListener {

    public class DeleteCacheTask
            extends AsyncTask<Integer, Integer, Boolean> {
        String[] onyx;

        @Override
        protected Boolean doInBackground(Integer... drawables) {
            try {
                TileDatabase onyxs = new TileDatabase();
                boolean onyxscopy = onyxs.deleteProviders(onyx);
                onyxs.close();
                return onyxscopy;
            } catch (Exception exception) {
                // Any failure in opening or deleting is reported as false.
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // These callbacks run on the UI thread, so the progress bar and messages can be
            // touched here but not in doInBackground.
            setProgressVisible(true);
            showMessage(getString(R.string.T_map_OSM_deleting_tiles_from_cache));
        }

        private DeleteCacheTask(String[] mapList) {
            this.onyx = mapList;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            showMessage(getString(R.string.T_map_OSM_tiles_from_cache_deleted));
            setProgressVisible(false);
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class CacheScanTask extends AsyncTask<Integer, Integer, String[]> {
        private CacheScanTask() {
        }

        @Override
        protected String[] doInBackground(Integer... params) {
            String[] providers;
            try {
                TileDatabase imageDir = new TileDatabase();
                providers = imageDir.getProviders();
                imageDir.close();
            } catch (Exception e) {
                // A failed scan yields an empty array rather than null, so the delete dialog
                // always receives a list.
                providers = new String[0];
            }
            return providers;
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
            showMessage(getString(R.string.T_map_OSM_scanning_cache));
        }

        @Override
        protected void onPostExecute(String[] cacheList) {
            showDeleteMapsDialog(cacheList);
            setProgressVisible(false);
        }

        @Override
        protected void onCancelled() {
        }
    }

    public class ClearRouteTask
            extends AsyncTask<Integer, Integer, Integer> {
        private boolean clearAll = false;

        @Override
        protected Integer doInBackground(Integer... bgInfo) {
            int result = 0;
            // With no active group (id 0 or less), nothing is recalculated, and onPostExecute
            // still starts the update. The recalculation flag comes from the activity's
            // recalculateAll, not from clearAll.
            if (activeGroupId > 0) {
                SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
                TripDatabase.updateRouteStats(db, activeGroupId, recalculateAll);
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        private ClearRouteTask(boolean allRoutes) {
            clearAll = allRoutes;
        }

        @Override
        protected void onPostExecute(Integer bgResult) {
            setProgressVisible(false);
            // With clearAll set, the update task gets 0 instead of activeGroupId.
            if (clearAll) {
                startUpdateTask(false, false, false, false, 0);
            } else {
                startUpdateTask(false, false, false, false, activeGroupId);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private GeoPoint downCenter;
    private GeoPoint startPoint;
    private GeoPoint endPoint;
    private GeoPoint lastPoint;
    private Paint trackPaint;
    private GeoPoint centerPoint;
    private Paint strokePaint;
    private GeoPoint destinationPoint;
    private Paint blackTextPaint;
    private org.osmdroid.views.f.g mapOverlay;
    private Paint greyTextPaint;
    private Paint halfWhitePaint;
    private MapView mapView;
    private Paint blueFillPaint;
    private String[] cacheList;
    private TextView infoTextTop;
    private Paint yellowStrokePaint;
    private boolean[] cacheSelected;
    private TextView infoTextBottom;
    private Paint labelStrokePaint;
    public ProgressBar progressBar;
    private Paint radiusPaint;
    private ClearRouteTask clearDataTask;
    private Paint radiusLabelPaint;
    private CacheScanTask cacheTask;
    private Paint radiusHaloPaint;
    private DeleteCacheTask archiveTask;
    private Paint locationCirclePaint;
    private LoadTracksTask listTask;
    private Paint highlightPaint;
    private Drawable markerDrawable;
    private Bitmap pointBitmap;
    private Bitmap activePointBitmap;
    private Bitmap destinationBitmap;
    private Bitmap startBitmap;
    private Bitmap endBitmap;
    private int screenWidth;
    private int screenHeight;
    private int statusBarHeight;
    private AlertDialog alertDialog;
    private LocationManager locationManager;
    private boolean initialized = false;
    /**
     * Zoom is kept between minZoom 2.0 and maxZoom 19.99, with startZoom 13.0 inside that range.
     */
    private double startZoom = 13.0;
    private double maxZoom = 19.99;
    private double minZoom = 2.0;
    private boolean isTracking = false;
    private boolean zoomButtonsVisible = false;
    private float density = 1.0F;
    private int textSize = 12;
    private int strokeWidth = 2;
    private int defaultZoom = 14;
    private int labelOffsetY = -7;
    private int labelMargin = 5;
    private int photoIconSize = 17;
    private int pointRadius = 6;
    private int trackWidth = 3;
    private int routeWidth = 3;
    private int outlineWidth = 1;
    private int smallTextSize = 10;
    private int mediumTextSize = 12;
    private int largeTextSize = 16;
    private int arrowWidth = 8;
    private int infoBoxMargin = 40;
    private int infoBoxWidth = 75;
    private int minLineWidth = 1;
    private int minPointRadius = 1;
    private int groupOffsetX = 13;
    private int dialogPadding = 24;
    private int bearingThreshold = 45;
    private int gridSpacing = 8;
    private int arrowSize = 18;
    private int destinationIconSize = 13;
    private int currentIconSize = 24;
    private int centerMode = 0;
    private boolean mapMoved = false;
    private int selectedPointIndex = 0;
    public int mapSelection = 0;
    private int activeGroupId = 0;
    private int displayMode = 0;
    private int activeRouteId = 0;
    private int firstRouteId = 0;
    private int secondRouteId = 0;
    private int thirdRouteId = 0;
    private String overrideLabel = "";
    private int selectedRouteIndex = -1;
    private int selectedPointId = -1;
    private int trackCount = 0;
    private int pageNumber = 1;
    private int waypointCount = 0;
    private int photoCount = 0;
    private int noteCount = 0;
    private int pointCount = 0;
    private boolean recalculateAll = false;
    private String language = "en";
    private boolean hasPhotos = false;
    private boolean takeWpActive = false;
    private boolean trackingOn = false;
    private boolean hasRoute = false;
    private boolean followPosition = false;
    private int waypointIndex = 0;
    private GeoPoint selectedPoint = null;
    private boolean showLabels = false;
    private boolean showPhotos = false;
    private boolean showWaypoints = false;
    private boolean showNotes = false;
    private boolean showScale = false;
    private boolean showCompass = false;
    private boolean showAccuracy = false;
    private boolean showTracks = false;
    private boolean nightMode = false;
    private boolean centerCheckPending = false;
    private float densityScale = 1.0F;
    private int mapRotation = 0;
    private double lastCenterLat = 0.0;
    private String databaseTitle = "";
    private String routeTitle = "";
    int drawnRoutes = 0;
    int drawnPoints = 0;
    int drawnPhotos = 0;
    private int touchStartX = 0;
    private int touchStartY = 0;
    private Point touchPoint = new Point();
    private boolean touchMoved = false;
    private int dragOffsetX = 0;
    private int dragOffsetY = 0;
    private int selectedTrackIndex = 0;
    private int selectedPhotoIndex = 0;
    private int selectedNoteIndex = 0;
    private ArrayList<Integer> selectedIds = new ArrayList<>();
    private int highlightedId = -1;
    private boolean dataConnectionDisabled = false;
    private boolean infoVisible = false;
    private boolean firstStart = true;
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    private LocationFix currentFix = null;
    private LocationFix previousFix = null;
    private boolean hasBearing = false;
    private boolean hasAccuracy = false;
    private float accuracy = 0.0F;
    private ArrayList<Double> latitudes = new ArrayList<>();
    private ArrayList<Double> longitudes = new ArrayList<>();
    private ArrayList<Long> timestamps = new ArrayList<>();
    private Handler uiHandler = new Handler();
    private boolean offlineMode = false;
    private String tileSourceName = "";
    private String mapName = "MAPNIK";
    private boolean useOfflineMaps = false;
    private ArrayList<String> offlineMapNames = new ArrayList<>();
    private ArrayList<String> offlineMapPaths = new ArrayList<>();
    private String additionalMapPath = "";
    private double lastMapUpdateLat = 0.0;
    private double lastMapUpdateLon = 0.0;
    private double lastTouchLat = 0.0;
    private double lastTouchLon = 0.0;
    MapOverlay boundingBox = null;
    boolean dialogShown = false;

    public final Runnable periodicRedraw = new Runnable() {
        @Override
        public void run() {
            resetTrackInfo();
            // It re-posts itself, so once started it repeats every 6.2 s on uiHandler until its
            // callback is removed.
            uiHandler.postDelayed(periodicRedraw, 6200);
        }
    };
    private final android.content.BroadcastReceiver invalidateReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(final Context pContext, final Intent pIntent) {
            try {
                // A broadcast that arrives while mapView is still null is swallowed instead of
                // crashing the receiver.
                mapView.invalidate();
            } catch (NullPointerException e) {
            }
        }
    };

    private BroadcastReceiver gpsStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored while no route is active, and also when the gps_service extra
            // is absent.
            if (hasRoute) {
                if (intent.getStringExtra("gps_service") != null) {
                    String gpsService = intent.getStringExtra("gps_service");
                    int wpStatus = intent.getIntExtra("wp_status", 0);
                    int trackingStatus = intent.getIntExtra("tracking_status", 0);
                    boolean reset = false;

                    if (gpsService.equals("updated")) {
                        checkTripUpdates(true, false, false);
                    } else if (gpsService.equals("busy")) {
                        showMessage(getString(R.string.UM_GPS_Service_busy));
                        reset = true;
                    } else if (gpsService.equals("single_wp") || gpsService.equals("init_gps") || gpsService.equals("stopped")) {
                        // nothing
                    } else {
                        // Any unrecognised status also resets the tracking state, but only
                        // "failed" shows a message.
                        if (gpsService.equals("failed")) {
                            showMessage(getString(R.string.UM_GPS_Service_failed));
                        }
                        reset = true;
                    }

                    // update TakeWaypoint Button
                    if (wpStatus > 0) {
                        // A wpStatus of 1 means inactive and any other positive value means
                        // active. A status of 0 leaves the button as it is.
                        boolean active = wpStatus != 1;
                        updateTakeWpButton(active);
                    }

                    // Tracking state is only touched on a reset status with a positive
                    // trackingStatus. A value of 1 switches it off and any higher value switches
                    // it on.
                    if (reset && trackingStatus > 0) {
                        if (trackingStatus == 1) {
                            trackingOn = false;
                        } else {
                            trackingOn = true;
                        }
                        refreshTrackingState();
                    }
                }
            }
        }
    };

    private Handler centerCheckHandler = new Handler();
    // runs the idle handling only if the map center has not moved since it was scheduled
    public final Runnable centerCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // downCenter must be set before this runnable is posted. The isFinishing check keeps
            // the idle handling from running on a closing activity.
            if (!isFinishing() && downCenter.equals(mapView.getMapCenter())) {
                onMapCenterSettled();
            }
            // This is cleared whether or not the handling ran, so the next gesture can schedule a
            // fresh check.
            centerCheckPending = false;
        }
    };
    private Handler delayedHandler = new Handler();
    public final Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
            refreshDelayed();
        }
    };

    public void BclickMapOptions(View view) {
        // centerMode records which button opened the shared options menu: 1 for map options, 0 for
        // general options.
        centerMode = 1;
        showOptionsMenu(view);
    }

    public void BclickMoveToLastPoint(View view) {
        // Either a last waypoint or a current location fix is enough to navigate.
        if (lastPoint != null || currentFix != null) {
            navigateTo("last");
        } else {
            showMessage(getString(R.string.T_no_last_wp_to_go_to));
        }
    }

    public void BclickOptions(View view) {
        centerMode = 0;
        showOptionsMenu(view);
    }

    public void BclickRefresh(View view) {
        startUpdateTask(false, true, false, false, activeRouteId);
    }

    public void BclickShowCurrentPos(View view) {
        // Position display toggles only when shouldShowCurrentPositionHint returns false.
        if (!shouldShowCurrentPositionHint()) {
            toggleCurrentPosition();
        }
    }

    public void BclickShowInfo(View view) {
        toggleMapInfos();
    }

    public void BclickTakeWaypoint(View view) {
        // A second tap while a single waypoint is being taken asks to cancel it rather than
        // starting another.
        if (!takeWpActive) {
            takeSingleWaypoint();
        } else {
            confirmCancelWaypoint();
        }
    }

    public void BclickToggleTracking(View view) {
        if (hasRoute) {
            if (hasPhotos) {
                if (!trackingOn) {
                    // This local shadows the pointCount field. The free limit is 500 untimed
                    // waypoints, so with 120 used the info dialog offers 380.
                    int pointCount = TripDatabase.getUntimedWaypointCount(((App) getApplication()).getDatabase().getReadableDatabase(), activeRouteId);
                    if (pointCount < 500) {
                        pointCount = 500 - pointCount;
                        showFreeTrackingInfo(pointCount);
                    } else {
                        // At 500 or more, tracking is never switched on from here.
                        FreeVersionDialogs.showTrackingLimitReached(this);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.D_T_Map_SwitchTracking);
                    // switch off?
                    builder.setMessage(R.string.D_M_Map_SwitchTrackingOff);
                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            toggleTracking();
                        }
                    });
                    builder.setNegativeButton(
                            R.string.Cancel,
                            null);
                    builder.show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.D_T_Map_SwitchTracking);
                builder.setMessage(R.string.D_M_Map_SwitchTrackingInfo);
                builder.setPositiveButton(R.string.OK, null);
                builder.show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.D_T_Map_SwitchTracking);
            builder.setMessage(R.string.D_M_Map_Function_Not_Current_Route_Info);
            builder.setPositiveButton(R.string.OK, null);
            builder.show();
        }
    }

    public void BclickWakeLock(View view) {
        // When dataConnectionDisabled is true, the keep-screen-on window flag is set and the
        // button shows map_screen_on. The two always flip together.
        if (dataConnectionDisabled) {
            dataConnectionDisabled = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ImageButton wakelock = (ImageButton) findViewById(R.id.Screen_bright);
            wakelock.setImageResource(R.drawable.map_screen_off);
        } else {
            dataConnectionDisabled = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ImageButton wakelock = (ImageButton) findViewById(R.id.Screen_bright);
            wakelock.setImageResource(R.drawable.map_screen_on);
            showMessage(getString(R.string.T_Map_keep_screen_on));
        }
    }

    public void BclickZoomIn(View view) {
        if (mapView.a()) {
            mapView.getController().a();
        }
    }

    public void BclickZoomOut(View view) {
        if (mapView.b()) {
            mapView.getController().b();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // From request 1, result 1 reloads the active group, while results 2 and 3 both start a
        // non-clearing ClearRouteTask.
        if (requestCode == 1) {
            if (resultCode == 1) {
                updateResultCode(2);
                startUpdateTask(false, false, false, false, activeGroupId);
            }
            if (resultCode == 2) {
                startClearTask(false);
            }
            if (resultCode == 3) {
                startClearTask(false);
            }
        }
        // On success, any open alertDialog is dismissed before the update starts, so the stale
        // dialog is not left over the refreshed map.
        if (requestCode == 117) {
            if (resultCode == 1) {
                updateResultCode(2);
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                startUpdateTask(false, false, false, false, activeGroupId);
            }
        }
        if (requestCode == 1005) {// directory browser
            if (resultCode == Activity.RESULT_OK) {
                String additionalMapFolder = data.getStringExtra("RESULT_PATH");
                // The path is saved and the tile sources rebuilt only when the chosen folder
                // differs from the current one. commit() writes synchronously, so the stored value
                // is in place before the rebuild.
                if (!additionalMapFolder.equals(additionalMapPath)) {
                    additionalMapPath = additionalMapFolder;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putString("offlineMapsAdditionalFilePath", additionalMapPath);
                    editor.commit();
                    rebuildTileSources(false);
                }
            }

            // This runs for every result of the directory browser, including cancel, and then
            // reopens the offline maps dialog.
            if (additionalMapPath.equals("")) {
                showMessage(getString(R.string.T_no_additional_map_folder_selected));
            } else {
                File file = new File(additionalMapPath);
                showMessage(getString(R.string.T_external_maps_folder) + ": '" + file.getName() + "'");
            }
            showOfflineMapsDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the info panel. Only after that does it finish the activity, or show
        // the end dialog when dialogShown is set.
        if (infoVisible) {
            toggleMapInfos();
        } else {
            if (!dialogShown) {
                finish();
            } else {
                showScreenshotEndDialog();
            }
        }
    }

    @Override
    public void onConfigurationChanged(
            final Configuration config
    ) {
        super.onConfigurationChanged(config);
        int orientation = config.orientation;
        // mapSelection holds the last orientation, so the map is only reset when the orientation
        // actually changes.
        if (orientation != mapSelection) {
            mapSelection = orientation;
            // only needed below SDK 11
            if (Build.VERSION.SDK_INT < 11) {
                updateZoomAndScale(true);
            }
            // The two bounds are ±85.05112877980659, the latitude limits of the Web Mercator
            // projection, so they must stay symmetric and must not be rounded up to 90.
            mapView.a(85.05112877980659, -85.05112877980659, mapView.getWidth() / 2);
            // The current center is set as the expected center, so it is kept after the layout
            // change.
            mapView.setExpectedCenter(mapView.getMapCenter());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return handleMenuItem(item.getItemId());
    }
}
