/*
 * Shows a trip's routes, waypoints, destinations and, on request, the live GPS position on an
 * osmdroid MapView. Its base tiles come from an online source, a local tile cache and offline
 * archive files found in one or two folders, with an optional OpenSeaMap seamark layer on top.
 * Background AsyncTasks read the SQLite trip database. LoadTracksTask builds track and marker
 * overlays, ClearRouteTask recomputes route statistics, and two cache tasks scan and delete cached
 * tiles. Their results are applied on the UI thread by inserting or replacing overlays at indices
 * remembered in fields. Status broadcasts exchanged with the GPS logging service, together with
 * the trip row's updated flag, drive incremental reloads of the route being logged. onCreate
 * builds the tile sources, onResume registers the receivers that onPause unregisters, and the
 * first resume starts the initial full load.
 */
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

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapView;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.modules.DatabaseFileArchive;
import org.osmdroid.tileprovider.modules.GEMFFileArchive;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileApproximater;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.MapTileSqlCacheProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.modules.ZipFileArchive;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.tileprovider.util.StorageUtils;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Toast;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.aw.ldlogFree.R;

/**
 * The activity is its own LocationListener: setGpsTracking registers it with the GPS provider, and
 * onLocationChanged feeds currentFix and the sample lists that the info panel reads.
 */
public class AmapOsm
        extends Activity
        implements LocationListener {

    /**
     * Removes the cached tiles of the provider names chosen in showDeleteMapsDialog, off the UI
     * thread. deleteSelectedMaps starts it, and skips starting while an earlier delete is still
     * running.
     */
    public class DeleteCacheTask
            extends AsyncTask<Integer, Integer, Boolean> {
        String[] mapList;

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                // A TileDatabase is opened for this run and closed again after deleteProviders.
                // Any exception turns the result into false, so onPostExecute shows no success
                // toast.
                TileDatabase tileDatabase = new TileDatabase();
                boolean deleted = tileDatabase.deleteProviders(mapList);
                tileDatabase.close();
                return deleted;
            } catch (Exception exception) {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
            showMessage(getString(R.string.T_map_OSM_deleting_tiles_from_cache));
        }

        /**
         * The private constructor keeps the provider names for doInBackground. The array is used
         * as given.
         */
        private DeleteCacheTask(String[] mapList) {
            this.mapList = mapList;
        }

        /**
         * The success toast appears for a true result only. The progress bar is hidden in both
         * cases.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean) {
                showMessage(getString(R.string.T_map_OSM_tiles_from_cache_deleted));
            }
            setProgressVisible(false);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Lists the tile providers stored in the cache database in the background, then hands the
     * names to showDeleteMapsDialog. Menu item 27 reaches it through resetView and startCacheScan.
     */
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
                // On any exception the scan returns an empty array, and showDeleteMapsDialog
                // answers that with the "no maps available" toast instead of a dialog.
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
            // The dialog is built before the progress bar is hidden. The chosen entries then go
            // through confirmDeleteTiles and deleteSelectedMaps.
            showDeleteMapsDialog(cacheList);
            setProgressVisible(false);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Recomputes the stored statistics of a route after a waypoint was edited or deleted, then
     * reloads the map through startUpdateTask. startClearRouteTask raises the activity result code
     * to 3 before starting it.
     */
    public class ClearRouteTask
            extends AsyncTask<Integer, Integer, Integer> {
        private boolean clearAll = false;

        @Override
        protected Integer doInBackground(Integer... bgInfo) {
            int result = 0;
            // With no route (dialogRouteId 0 or less), nothing is recalculated, and onPostExecute
            // still starts the update. The engine-distance flag comes from the activity's
            // sailingMode, not from clearAll.
            if (dialogRouteId > 0) {
                // The application's shared database helper is used. A writable handle is requested
                // because updateRouteStats is given the database to update.
                SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
                TripDatabase.updateRouteStats(db, dialogRouteId, sailingMode);
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        /**
         * allRoutes is true when confirmDeleteWaypoint found nav flag 0 or 1 set on the deleted
         * waypoint. The reload then covers every route instead of only dialogRouteId.
         */
        private ClearRouteTask(boolean allRoutes) {
            clearAll = allRoutes;
        }

        @Override
        protected void onPostExecute(Integer bgResult) {
            setProgressVisible(false);
            // With clearAll set, the update task gets 0 instead of dialogRouteId.
            if (clearAll) {
                startUpdateTask(false, false, false, false, 0);
            } else {
                startUpdateTask(false, false, false, false, dialogRouteId);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Map center captured on ACTION_DOWN by MapTouchOverlay. longPressAction compares it with the
     * current center to tell a still long press from a drag, so it must be set before that
     * runnable runs.
     */
    private IGeoPoint downCenter;
    /**
     * Geo position under the finger at the last ACTION_DOWN. showPositionInfo describes it, and
     * the new-destination dialog stores its coordinates.
     */
    private IGeoPoint startPoint;
    /**
     * First timed point of the first route in a full load. It is the target of "move to start" and
     * gates the trip and route entries in populateMenu.
     */
    private IGeoPoint firstPoint;
    /**
     * Last timed point of the most recent route that qualified in LoadTracksTask. It is used by
     * "move to end", by the distance lines in describePoint and by the info panel.
     */
    private IGeoPoint lastPoint;
    private Paint trackPaint;
    /**
     * The trip's active destination, or null when none is set. It controls the destination line,
     * menu entries 4 and 6, and the bearing and distance texts.
     */
    private IGeoPoint centerPoint;
    private Paint strokePaint;
    private IGeoPoint destinationPoint;
    private Paint blackTextPaint;
    /**
     * Seamark tile overlay created once by rebuildTileSources(true). addRouteOverlay puts it back
     * at index 0 on every full reload, and toggleOpenSeaMap switches it with setEnabled.
     */
    private TilesOverlay mapOverlay;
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
    /**
     * Shared spinner shown while tasks run and while waiting for the first GPS fix.
     * setProgressVisible is the single place that changes it.
     */
    public ProgressBar progressBar;
    private Paint radiusPaint;
    /**
     * Task handles are kept so that a new start can be skipped while one is running, and so
     * onDestroy can cancel whatever is still running.
     */
    private ClearRouteTask clearRouteTask;
    private Paint radiusLabelPaint;
    private CacheScanTask cacheTask;
    private Paint radiusHaloPaint;
    private DeleteCacheTask cacheDeleteTask;
    private Paint locationCirclePaint;
    private LoadTracksTask listTask;
    private Paint highlightPaint;
    private Drawable markerDrawable;
    /**
     * These bitmaps are rendered once in onCreate from drawables, so the draw loops only call
     * drawBitmap.
     */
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
    private double startZoom = 13.0;
    /**
     * maxZoom is the normal upper zoom limit. zoomToTrack lowers the limit to restrictedMaxZoom
     * for the fit and then restores this value.
     */
    private double maxZoom = 19.99;
    /**
     * minZoom is both the initial zoom and the lower limit set in rebuildTileSources(true).
     * LoadTracksTask changes the zoom only when its target is above this value.
     */
    private double minZoom = 2.0;
    /**
     * OpenSeaMap layer state, loaded from the "showOpenSeaMapLayer" preference and flipped by
     * toggleOpenSeaMap.
     */
    private boolean seaMapShown = false;
    /**
     * Whether the extra zoom buttons are shown. It is persisted as "showZoomButtons" and also
     * reflected as a checkable menu item.
     */
    private boolean zoomButtonsVisible = false;
    private float density = 1.0F;
    private int textSize = 12;
    private int strokeWidth = 2;
    private int labelOffsetX = 14;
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
    private int photoOffsetY = 24;
    private int photoSpacingY = 45;
    private int thumbMargin = 8;
    private int cameraIconSize = 18;
    private int cameraOffsetX = 13;
    private int cameraOffsetY = 24;
    /**
     * Selects which menu populateMenu builds: 0 for the map options and 1 for the OSM options. The
     * two option buttons set it just before opening the menu.
     */
    private int centerMode = 0;
    private boolean mapMoved = false;
    private int selectedPointIndex = 0;
    /**
     * Last orientation seen by onConfigurationChanged. It starts at 0, which matches no portrait
     * or landscape value, so the first reported orientation counts as a change.
     */
    public int mapSelection = 0;
    private int activeGroupId = 0;
    private int displayMode = 0;
    /**
     * Route the GPS service logs into, taken from the "ActiveRoute" extra. With an external
     * database, LoadTracksTask overwrites it with the last route id of that file.
     */
    private int activeRouteId = 0;
    private int firstRouteId = 0;
    private int secondRouteId = 0;
    private int thirdRouteId = 0;
    /**
     * Trip name read by LoadTracksTask when all routes are shown. It replaces the address label of
     * kind-4 markers below zoom 4.
     */
    private String tripName = "";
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
    /**
     * True while a single waypoint is pending in the GPS service. BclickTakeWaypoint then offers
     * to cancel instead of taking a new one.
     */
    private boolean takeWpActive = false;
    /**
     * Tracking state mirrored from the intent, the user's toggle and the service's tracking_status
     * extra. updateTrackingButton draws it.
     */
    private boolean trackingOn = false;
    /**
     * Set in onCreate when this map shows the live, logged route. It gates the GPS status
     * receiver, the status requests, checkTripUpdates and incremental reloads.
     */
    private boolean followsActiveRoute = false;
    private boolean followPosition = false;
    private int waypointIndex = 0;
    private IGeoPoint selectedPoint = null;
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
    /**
     * Mercator stretch factor for the band of integer latitude around the map center. Accuracy
     * radii given in metres are multiplied by it.
     */
    private float mercatorScale = 1.0F;
    private int mapRotation = 0;
    /**
     * Integer part of the center latitude at the last scale update. It is stored as a double but
     * compared with an int cast, so only a change of whole degrees counts.
     */
    private double lastCenterLat = 0.0;
    /**
     * Trip id from TripDatabase.getTripId. BitmapLoader uses it to find the photo files and
     * thumbnails of this trip.
     */
    private String tripId = "";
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
    /**
     * True while FLAG_KEEP_SCREEN_ON is set on the window.
     */
    private boolean keepScreenOn = false;
    private boolean infoVisible = false;
    private boolean firstStart = true;
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;
    /**
     * Latest GPS fix from onLocationChanged. setGpsTracking clears it on both switching on and
     * switching off, so a stale position is not drawn.
     */
    private GeoPoint currentFix = null;
    private GeoPoint previousFix = null;
    private boolean hasBearing = false;
    private boolean hasAccuracy = false;
    /**
     * Horizontal accuracy in metres of currentFix. LocationOverlay draws the accuracy circle only
     * when it is above 0.
     */
    private float accuracy = 0.0F;
    /**
     * latitudes, longitudes and timestamps are parallel lists of recent fixes. They are always
     * added to or cleared together, and updateInfoViews reads course and speed from the first to
     * the last entry.
     */
    private ArrayList<Double> latitudes = new ArrayList<>();
    private ArrayList<Double> longitudes = new ArrayList<>();
    private ArrayList<Long> timestamps = new ArrayList<>();
    /**
     * Handler bound to the UI thread's looper, on which periodicRedraw and statusRunnable are
     * posted.
     */
    private Handler uiHandler = new Handler();
    /**
     * Offline operation state persisted as "mapOfflineOperation". When true, the map view, the
     * tile provider and the seamark overlay are told not to use the data connection.
     */
    private boolean offlineMode = false;
    private String tileSourceName = "";
    /**
     * Key of the base map source, persisted as "OSMcurrentMapSource". A "BING_" prefix selects one
     * of three cached Bing sources in rebuildTileSources.
     */
    private String mapName = "MAPNIK";
    private boolean useOfflineMaps = false;
    private ArrayList<String> offlineMapNames = new ArrayList<>();
    private ArrayList<String> offlineMapPaths = new ArrayList<>();
    /**
     * Extra folder scanned for offline archives, persisted as "offlineMapsAdditionalFilePath".
     * Archives from it get an " (ext)" suffix in the archive lists.
     */
    private String additionalMapPath = "";
    private double lastMapUpdateLat = 0.0;
    private double lastMapUpdateLon = 0.0;
    private double lastTouchLat = 0.0;
    private double lastTouchLon = 0.0;
    /**
     * Extent of all timed track points of the last load. It stays null when the points do not span
     * both latitude and longitude.
     */
    BoundingBox boundingBox = null;
    /**
     * Set by the "takeScreenshotforWPedit" extra. Back then offers to save a screenshot, and
     * editing controls are left out of the dialogs.
     */
    boolean screenshotMode = false;

    /**
     * Every 6.2 s this clears the speed window when no new fix arrived since the last run.
     * restartInfoRefresh removes pending runs before posting, so a single chain is active.
     */
    public final Runnable periodicRedraw = new Runnable() {
        @Override
        public void run() {
            resetTrackInfo();
            // Reposting itself keeps the loop running until restartInfoRefresh removes it from
            // uiHandler.
            uiHandler.postDelayed(periodicRedraw, 6200);
        }
    };
    /**
     * Redraws the map on each connectivity-change broadcast. onResume registers it and onPause
     * unregisters it.
     */
    private final android.content.BroadcastReceiver invalidateReceiver = new android.content.BroadcastReceiver() {
        @Override
        public void onReceive(final Context pContext, final Intent pIntent) {
            try {
                // The catch covers a broadcast arriving while mapView is still null.
                mapView.invalidate();
            } catch (NullPointerException e) {
            }
        }
    };

    /**
     * Handles "ldl_bc-to-main" status broadcasts from the GPS service while this map follows the
     * live route. Broadcasts without a "gps_service" extra are ignored.
     */
    private BroadcastReceiver gpsStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (followsActiveRoute) {
                if (intent.getStringExtra("gps_service") != null) {
                    String gpsService = intent.getStringExtra("gps_service");
                    // For wp_status, 0 means no information, 1 means no waypoint is pending (plus
                    // icon), and any other positive value means a pending waypoint (cancel icon).
                    int wpStatus = intent.getIntExtra("wp_status", 0);
                    // For tracking_status, 1 means tracking off and any higher value means on. It
                    // is applied only when a reset was decided below.
                    int trackingStatus = intent.getIntExtra("tracking_status", 0);
                    boolean reset = false;

                    if (gpsService.equals("updated")) {
                        // checkTripUpdates(true, false, false) reads and clears the trip's update
                        // flag, shows the status toast, and reloads only for update codes above 2.
                        checkTripUpdates(true, false, false);
                    } else if (gpsService.equals("busy")) {
                        showMessage(getString(R.string.UM_GPS_Service_busy));
                        reset = true;
                    } else if (gpsService.equals("single_wp") || gpsService.equals("init_gps") || gpsService.equals("stopped")) {
                        // nothing
                    } else {
                        if (gpsService.equals("failed")) {
                            showMessage(getString(R.string.UM_GPS_Service_failed));
                        }
                        reset = true;
                    }

                    // update TakeWaypoint Button
                    if (wpStatus > 0) {
                        boolean active = wpStatus != 1;
                        updateTakeWpButton(active);
                    }

                    // After a busy, failed or unrecognised status, trackingOn is taken from the
                    // service's tracking_status so the button matches the service again.
                    if (reset && trackingStatus > 0) {
                        if (trackingStatus == 1) {
                            trackingOn = false;
                        } else {
                            trackingOn = true;
                        }
                        updateTrackingButton();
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
            if (!isFinishing() && downCenter.equals(mapView.getMapCenter())) {
                showPositionInfo();
            }
            centerCheckPending = false;
        }
    };
    private Handler delayedHandler = new Handler();
    public final Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
            noOpReset();
        }
    };

    /**
     * Layout onClick handler. centerMode is set to 1 before the menu opens, so populateMenu builds
     * the OSM map options.
     */
    public void BclickMapOptions(View view) {
        centerMode = 1;
        showContextMenuForView(view);
    }

    public void BclickMoveToLastPoint(View view) {
        // navigateTo("last") prefers the live fix and keeps following it, and otherwise jumps to
        // the last track point. The toast appears only when neither exists.
        if (lastPoint != null || currentFix != null) {
            navigateTo("last");
        } else {
            showMessage(getString(R.string.T_no_last_wp_to_go_to));
        }
    }

    public void BclickOptions(View view) {
        // centerMode 0 makes populateMenu build the general map options, such as display settings,
        // navigation targets, destination and screenshot.
        centerMode = 0;
        showContextMenuForView(view);
    }

    public void BclickRefresh(View view) {
        // Reloads the route currently logged with moveToLocation set, so afterwards the map moves
        // to lastPoint or to the last known GPS location.
        startUpdateTask(false, true, false, false, activeRouteId);
    }

    public void BclickShowCurrentPos(View view) {
        // shouldShowCurrentPositionHint shows the hint itself and returns true, and the hint's OK
        // button then calls toggleCurrentPosition. Otherwise the position is toggled right away.
        if (!shouldShowCurrentPositionHint()) {
            toggleCurrentPosition();
        }
    }

    public void BclickShowInfo(View view) {
        toggleMapInfos();
    }

    public void BclickTakeWaypoint(View view) {
        // Without a pending waypoint this asks to take one. With a pending one it asks to cancel
        // it in the service.
        if (!takeWpActive) {
            takeSingleWaypoint();
        } else {
            confirmCancelWaypoint();
        }
    }

    public void BclickToggleTracking(View view) {
        // Three gates apply in order: the map must follow the live route, logging must be active,
        // and then the current tracking state picks between switching on and confirming a
        // switch-off.
        if (followsActiveRoute) {
            if (loggingActive) {
                if (!trackingOn) {
                    // Switching on is allowed while the active route has fewer than 500 untimed
                    // waypoints. For example, 120 existing untimed points make the dialog report
                    // 380 remaining.
                    int pointCount = TripDatabase.getUntimedWaypointCount(((App) getApplication()).getDatabase().getReadableDatabase(), activeRouteId);
                    if (pointCount < 500) {
                        pointCount = 500 - pointCount;
                        showFreeTrackingInfo(pointCount);
                    } else {
                        FreeVersionDialogs.showTrackingLimitReached(this);
                    }
                } else {
                    // Switching tracking off needs a confirmation. OK calls toggleTracking, which
                    // sends "tracking_off" to the service.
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
        // When keepScreenOn is true, the keep-screen-on window flag is set and the
        // button shows map_screen_on. The two always flip together.
        if (keepScreenOn) {
            keepScreenOn = false;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ImageButton wakelock = (ImageButton) findViewById(R.id.Screen_bright);
            wakelock.setImageResource(R.drawable.map_screen_off);
        } else {
            keepScreenOn = true;
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            ImageButton wakelock = (ImageButton) findViewById(R.id.Screen_bright);
            wakelock.setImageResource(R.drawable.map_screen_on);
            showMessage(getString(R.string.T_Map_keep_screen_on));
        }
    }

    public void BclickZoomIn(View view) {
        // canZoomIn and canZoomOut keep the button from stepping past the limits set in
        // rebuildTileSources.
        if (mapView.canZoomIn()) {
            mapView.getController().zoomIn();
        }
    }

    public void BclickZoomOut(View view) {
        if (mapView.canZoomOut()) {
            mapView.getController().zoomOut();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == 1) {
                updateResultCode(2);
                startUpdateTask(false, false, false, false, dialogRouteId);
            }
            if (resultCode == 2) {
                startClearRouteTask(false);
            }
            if (resultCode == 3) {
                startClearRouteTask(false);
            }
        }
        if (requestCode == 117) {
            // For request 117, an accepted result also closes the waypoint dialog kept in
            // alertDialog before reloading that route.
            if (resultCode == 1) {
                updateResultCode(2);
                if (alertDialog != null) {
                    alertDialog.dismiss();
                }
                startUpdateTask(false, false, false, false, dialogRouteId);
            }
        }
        // Request 1005 is the folder browser started by chooseStorageDirectory. Its result carries
        // the chosen path in "RESULT_PATH".
        if (requestCode == 1005) {// directory browser
            if (resultCode == Activity.RESULT_OK) {
                String additionalMapFolder = data.getStringExtra("RESULT_PATH");
                // Only a folder different from the stored one is saved, and only then is
                // rebuildTileSources(false) called to rescan both folders.
                if (!additionalMapFolder.equals(additionalMapPath)) {
                    additionalMapPath = additionalMapFolder;
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putString("offlineMapsAdditionalFilePath", additionalMapPath);
                    editor.commit();
                    rebuildTileSources(false);
                }
            }

            // Whatever the outcome, the current folder is reported and the offline maps dialog
            // opens again, so the user returns to the archive list.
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
        // the end dialog when screenshotMode is set.
        if (mapInfoVisible) {
            toggleMapInfos();
        } else {
            if (!screenshotMode) {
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
        // An orientation change reapplies the latitude scroll limit with half the new view width
        // as margin, then asks the view to keep the same center.
        int orientation = config.orientation;
        if (orientation != mapSelection) {
            mapSelection = orientation;
            // only needed below SDK 11
            if (Build.VERSION.SDK_INT < 11) {
                // Below API 11 no layout-change listener is installed in setupLayoutListener, so
                // the scale and zoom texts are refreshed here instead.
                updateZoomAndScale(true);
            }
            // ±85.05112877980659 degrees is the latitude limit of the Web Mercator projection, so
            // panning stops at the map's top and bottom edges.
            mapView.setScrollableAreaLimitLatitude(85.05112877980659, -85.05112877980659, mapView.getWidth() / 2);
            mapView.setExpectedCenter(mapView.getMapCenter());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu used below API 11 and the popup menu share handleMenuAction, so the
        // item ids in populateMenu serve both paths.
        return handleMenuAction(item.getItemId());
    }

    /**
     * Destination row id to center on in destinationOnly mode. With 0, LoadTracksTask centers on
     * the trip's active destination.
     */
    private int destinationFocus = 0;
    /**
     * Half of each marker bitmap's width. It is subtracted from both x and y, which centers a
     * square bitmap on its point.
     */
    int markerCenterX = 0;
    int activePointCenterX = 0;
    int destinationCenterX = 0;
    private Bitmap currentBitmap;
    private Bitmap cameraBitmap;
    /**
     * Text view showing the ground distance of half the screen width, written by
     * updateZoomAndScale.
     */
    private TextView scaleBar;
    private Paint routeLineStrokePaint;
    /**
     * Passed to setBuiltInZoomControls. It is false here, so osmdroid's own zoom controls stay off
     * and the optional layout buttons take their place.
     */
    private boolean busy = false;
    /**
     * Read from the "inst_blocked" extra. When true, startGpsService refuses to start the service
     * and shows the "logging disabled" toast.
     */
    private boolean followLocation = false;
    /**
     * Whether the live position overlay is shown. While true, the LocationOverlay is the last
     * entry in the overlay list.
     */
    private boolean currentPosVisible = false;

    /**
     * Cleared by setGpsTracking and set after the first fix, which lets onLocationChanged treat
     * the first fix differently. LocationOverlay draws only after it is set.
     */
    private boolean firstFixReceived = false;
    /**
     * While true, each new fix recenters the map. navigateTo clears it first, and a drag detected
     * in MapTouchOverlay clears it too.
     */
    private boolean followFix = false;
    /**
     * True when a database file path came in the "DBfilepath" extra. Reads then go to that file,
     * and editing functions are hidden.
     */
    private boolean useExternalDb = false;
    private String externalDbPath = "";
    private int routeId = 0;
    /**
     * Route requested by the caller. 0 means the whole trip, and a positive value restricts
     * LoadTracksTask's route query to that id.
     */
    private int shownRouteId = 0;
    /**
     * Distance unit: 0 for km, 1 for statute miles and 2 for nautical miles, as converted in
     * updateZoomAndScale.
     */
    private int distanceUnit = 0;
    private int coordFormat = 1;
    private int datetimeUnit = 0;
    private int unitForesail = 0;
    private int unitWindStrength = 0;
    private int temperatureUnit = 0;
    private boolean sailingMode = false;
    private boolean loggingActive = false;
    private boolean destinationOnly = false;
    private boolean mapInfoVisible = false;
    private int routeColor;
    private int colorHighlight;
    private int colorAlt;
    /**
     * The following sizes are in density-independent units, and onCreate scales them with the
     * screen density through NavFormat.roundScaled.
     */
    private int addressOffsetY = -7;
    private int noteOffsetY = 5;
    private int titleOffsetY = 17;
    private int lineWidthThick = 6;
    private int lineWidth = 3;
    private int lineWidthThin = 3;
    private int destLineWidth = 1;
    /**
     * Spacing filter in pixels. Markers and track vertices closer than this to the previously
     * drawn one are skipped, except where the draw code makes an exception.
     */
    private int minPixelSpacing = 10;
    /**
     * Half the side of the square tap box for plain points. markerHitRadius is the larger box for
     * marker kinds above 1.
     */
    private int pointHitRadius = 12;
    private int markerHitRadius = 16;
    private int iconPadding = 8;
    private int iconSize = 40;
    /**
     * Side of a waypoint thumbnail in the waypoint dialog, without the thumbBorder on each side.
     */
    private int thumbSize = 75;
    private int thumbBorder = 1;
    /**
     * handler carries longPressAction, and refreshHandler carries refreshAction from
     * requestLocation.
     */
    private Handler handler = new Handler();
    private Handler refreshHandler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored number of days becomes milliseconds. For example, 7 days gives 7 × 86,400,000
        // = 604,800,000 ms, and the 24L keeps the product in long arithmetic.
        org.osmdroid.config.Configuration.getInstance().setExpirationExtendedDuration(sharedPrefs.getInt("addOsmMapTileExpirationDays", 0) * 24L * 60 * 60 * 1000);
        mapName = sharedPrefs.getString("OSMcurrentMapSource", mapName);
        additionalMapPath = sharedPrefs.getString("offlineMapsAdditionalFilePath", additionalMapPath);
        Context context = getApplicationContext();
        File externalStorage = Environment.getExternalStorageDirectory();
        // Tiles and archives live in a "maps" folder under the app's folder on external storage,
        // with the tile cache in its "cache" subfolder.
        File maps = new File(externalStorage.getAbsolutePath() + ExportFiles.getFreeAppFolderName() + "/maps");
        File mapCache = new File(externalStorage.getAbsolutePath() + ExportFiles.getFreeAppFolderName() + "/maps/cache");
        // Failures to create the folders are ignored, and the later osmdroid calls work with
        // whatever exists.
        try {
            maps.mkdirs();
            mapCache.mkdirs();
        } catch (Exception ignored) {
        }
        // osmdroid's global configuration is set before setContentView inflates the MapView, so
        // the view starts with these paths, the user agent and the 40-tile memory cache.
        org.osmdroid.config.Configuration.getInstance().setMapViewHardwareAccelerated(true);
        org.osmdroid.config.Configuration.getInstance().setOsmdroidBasePath(maps);
        org.osmdroid.config.Configuration.getInstance().setOsmdroidTileCache(mapCache);
        org.osmdroid.config.Configuration.getInstance().setUserAgentValue(getPackageName());
        org.osmdroid.config.Configuration.getInstance().setCacheMapTileCount((short) 40);
        // save writes these values into the default preferences, and load reads them back so the
        // global instance and the stored values agree.
        org.osmdroid.config.Configuration.getInstance().save(context, PreferenceManager.getDefaultSharedPreferences(context));
        org.osmdroid.config.Configuration.getInstance().load(context, PreferenceManager.getDefaultSharedPreferences(context));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.maposm);
        density = getResources().getDisplayMetrics().density;

        // Tap radii are picked from density buckets before scaling. At density 2.0, for example,
        // the "> 1.5" branch applies but "> 2" does not, giving 20 and 24 before roundScaled.
        pointHitRadius = 14;
        markerHitRadius = 18;
        if (density > 0.75) {
            pointHitRadius = 16;
            markerHitRadius = 20;
        }
        if (density > 1) {
            pointHitRadius = 18;
            markerHitRadius = 22;
        }
        if (density > 1.5) {
            pointHitRadius = 20;
            markerHitRadius = 24;
        }
        if (density > 2) {
            pointHitRadius = 22;
            markerHitRadius = 26;
        }
        if (density > 3) {
            pointHitRadius = 24;
            markerHitRadius = 28;
        }

        // Each dimension is passed through roundScaled with the screen density. The defaults above
        // are the values for density 1.
        textSize = NavFormat.roundScaled(textSize, density);
        strokeWidth = NavFormat.roundScaled(strokeWidth, density);
        labelOffsetX = NavFormat.roundScaled(labelOffsetX, density);
        addressOffsetY = NavFormat.roundScaled(addressOffsetY, density);
        noteOffsetY = NavFormat.roundScaled(noteOffsetY, density);
        titleOffsetY = NavFormat.roundScaled(titleOffsetY, density);
        lineWidthThick = NavFormat.roundScaled(lineWidthThick, density);
        lineWidth = NavFormat.roundScaled(lineWidth, density);
        lineWidthThin = NavFormat.roundScaled(lineWidthThin, density);
        destLineWidth = NavFormat.roundScaled(destLineWidth, density);
        minPixelSpacing = NavFormat.roundScaled(minPixelSpacing, density);
        pointHitRadius = NavFormat.roundScaled(pointHitRadius, density);
        markerHitRadius = NavFormat.roundScaled(markerHitRadius, density);
        iconPadding = NavFormat.roundScaled(iconPadding, density);
        iconSize = NavFormat.roundScaled(iconSize, density);
        thumbSize = NavFormat.roundScaled(thumbSize, density);
        groupOffsetX = NavFormat.roundScaled(groupOffsetX, density);
        photoOffsetY = NavFormat.roundScaled(photoOffsetY, density);
        photoSpacingY = NavFormat.roundScaled(photoSpacingY, density);
        thumbMargin = NavFormat.roundScaled(thumbMargin, density);
        cameraIconSize = NavFormat.roundScaled(cameraIconSize, density);
        cameraOffsetX = NavFormat.roundScaled(cameraOffsetX, density);
        cameraOffsetY = NavFormat.roundScaled(cameraOffsetY, density);

        // radiusPaint outlines the accuracy circle of waypoints, and radiusHaloPaint below fills
        // it with a translucent tint.
        radiusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        radiusPaint.setARGB(0x80, 0xFF, 0xFF, 0xFF);
        radiusPaint.setStrokeWidth(NavFormat.roundScaled(1.0F, density));
        radiusPaint.setStyle(Paint.Style.STROKE);

        radiusHaloPaint = new Paint();
        radiusHaloPaint.setARGB(0x40, 0xFF, 0xD7, 0x46);

        locationCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        locationCirclePaint.setARGB(0x80, 0xFF, 0xFF, 0xFF);
        locationCirclePaint.setStrokeWidth(NavFormat.roundScaled(1.0F, density));
        locationCirclePaint.setStyle(Paint.Style.STROKE);

        blueFillPaint = new Paint();
        blueFillPaint.setARGB(0x40, 100, 100, 0xFF);

        // blackTextPaint is a stroked outline drawn first. labelStrokePaint, radiusLabelPaint or
        // greyTextPaint then fill the same text on top, which keeps labels readable on any
        // background.
        blackTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackTextPaint.setColor(android.graphics.Color.parseColor("#000000"));
        blackTextPaint.setTextAlign(Paint.Align.LEFT);
        blackTextPaint.setTextSize(textSize);
        blackTextPaint.setStyle(Paint.Style.STROKE);
        blackTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        blackTextPaint.setStrokeWidth(strokeWidth);

        labelStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelStrokePaint.setColor(android.graphics.Color.parseColor("#FFFFFF"));
        labelStrokePaint.setTextAlign(Paint.Align.LEFT);
        labelStrokePaint.setTypeface(Typeface.DEFAULT_BOLD);
        labelStrokePaint.setTextSize(textSize);

        radiusLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        radiusLabelPaint.setARGB(255, 255, 240, 190);
        radiusLabelPaint.setTextAlign(Paint.Align.LEFT);
        radiusLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
        radiusLabelPaint.setTextSize(textSize);

        greyTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        greyTextPaint.setColor(android.graphics.Color.parseColor("#BCBCBC"));
        greyTextPaint.setTextAlign(Paint.Align.LEFT);
        greyTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        greyTextPaint.setTextSize(textSize);

        // trackPaint is the wide white halo under each track segment, and strokePaint the thinner
        // colored line drawn on top. TrackOverlay works on copies of both.
        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(android.graphics.Color.parseColor("#FFFFFF"));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(lineWidthThick);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(lineWidth);

        // halfWhitePaint is the wide translucent underlay of the destination line, and
        // routeLineStrokePaint the thin white line drawn over it.
        halfWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        halfWhitePaint.setColor(android.graphics.Color.parseColor("#80FFFFFF"));
        halfWhitePaint.setStrokeWidth(lineWidthThin);

        routeLineStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        routeLineStrokePaint.setColor(android.graphics.Color.parseColor("#FFFFFF"));
        routeLineStrokePaint.setStrokeWidth(destLineWidth);

        yellowStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        yellowStrokePaint.setStyle(Paint.Style.STROKE);
        yellowStrokePaint.setStrokeWidth(lineWidth);
        yellowStrokePaint.setColor(android.graphics.Color.parseColor("#FFFFFF00"));

        markerDrawable = ApiCompat.getDrawableCompat(this, R.drawable.map_marker_default);
        // markerDrawable only serves as ItemizedOverlay's default marker with tiny bounds.
        // MarkerOverlay draws its own bitmaps instead.
        markerDrawable.setBounds(0, 0, 2, 2);

        Drawable dPoint = ApiCompat.getDrawableCompat(this, R.drawable.map_point);
        // Each drawable is painted once into an ARGB bitmap of its intrinsic size, so the overlays
        // can blit it cheaply on every frame.
        pointBitmap = Bitmap.createBitmap(dPoint.getIntrinsicWidth(), dPoint.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pointBitmap);
        dPoint.setBounds(0, 0, pointBitmap.getWidth(), pointBitmap.getHeight());
        dPoint.draw(canvas);
        markerCenterX = pointBitmap.getWidth() / 2;
        Drawable dActivePoint = ApiCompat.getDrawableCompat(this, R.drawable.map_point_active);
        activePointBitmap = Bitmap.createBitmap(dActivePoint.getIntrinsicWidth(), dActivePoint.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas activeCanvas = new Canvas(activePointBitmap);
        dActivePoint.setBounds(0, 0, activePointBitmap.getWidth(), activePointBitmap.getHeight());
        dActivePoint.draw(activeCanvas);
        activePointCenterX = activePointBitmap.getWidth() / 2;
        Drawable dDestinationPoint = ApiCompat.getDrawableCompat(this, R.drawable.map_point_destination);
        destinationBitmap = Bitmap.createBitmap(dDestinationPoint.getIntrinsicWidth(), dDestinationPoint.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas destinationCanvas = new Canvas(destinationBitmap);
        dDestinationPoint.setBounds(0, 0, destinationBitmap.getWidth(), destinationBitmap.getHeight());
        dDestinationPoint.draw(destinationCanvas);
        destinationCenterX = destinationBitmap.getWidth() / 2;
        Drawable dCurrentPoint = ApiCompat.getDrawableCompat(this, R.drawable.map_point_current);
        currentBitmap = Bitmap.createBitmap(dCurrentPoint.getIntrinsicWidth(), dCurrentPoint.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas currentCanvas = new Canvas(currentBitmap);
        dCurrentPoint.setBounds(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
        dCurrentPoint.draw(currentCanvas);
        // The camera icon marks photo groups when thumbnails are not shown, at the scaled
        // cameraIconSize.
        cameraBitmap = BitmapLoader.createCameraIconBitmap(this, cameraIconSize);

        // routeColor is the normal track color. colorAlt is used in sailing mode and after an
        // engine-stop point, and colorHighlight after an engine-start point.
        routeColor = ApiCompat.getColorCompat(this, R.color.c_map_color_path);
        colorHighlight = ApiCompat.getColorCompat(this, R.color.c_map_color_path_engine);
        colorAlt = ApiCompat.getColorCompat(this, R.color.c_map_color_path_sail);

        language = getString(R.string.app_language);

        // The caller's extras override the defaults above. Missing keys keep the field's current
        // value.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            shownRouteId = bundle.getInt("route", shownRouteId);
            shownWaypointId = bundle.getInt("waypoint", shownWaypointId);
            coordFormat = bundle.getInt("unit_position", coordFormat);
            distanceUnit = bundle.getInt("unit_dist_speed", distanceUnit);
            datetimeUnit = bundle.getInt("unit_datetime", datetimeUnit);
            unitForesail = bundle.getInt("s_unit_foresail", unitForesail);
            unitWindStrength = bundle.getInt("s_unit_windstrength", unitWindStrength);
            temperatureUnit = bundle.getInt("s_unit_temperature", temperatureUnit);
            sailingMode = bundle.getBoolean("sailing_mode", sailingMode);
            activeRouteId = bundle.getInt("ActiveRoute", activeRouteId);
            loggingActive = bundle.getBoolean("LoggingActive", loggingActive);
            trackingOn = bundle.getBoolean("trackingOn", trackingOn);
            destinationOnly = bundle.getBoolean("onlyShowDestination", destinationOnly);
            screenshotMode = bundle.getBoolean("takeScreenshotforWPedit", screenshotMode);
            destinationFocus = bundle.getInt("destination_focus", destinationFocus);
            followLocation = bundle.getBoolean("inst_blocked", followLocation);
            boolean showDestinationMarkHint = bundle.getBoolean("show_destination_mark_hint", false);
            // A non-empty "DBfilepath" switches reads to that file through useExternalDb.
            if (bundle.getString("DBfilepath") != null) {
                externalDbPath = bundle.getString("DBfilepath");
                if (externalDbPath.length() > 0) useExternalDb = true;
            }
            if (showDestinationMarkHint) {
                showMessage(getString(R.string.T_destination_mark_hint));
            }
        }

        // Preferences are read after the extras because loadDisplayPreferences depends on
        // sailingMode, destinationOnly and useExternalDb.
        loadDisplayPreferences();

        // Route updates are followed only when the shown route is the active one (or none was
        // given), no single waypoint is selected, and neither destination-only mode nor an
        // external database is in use. onPause reads this flag to decide whether to unregister
        // gpsStatusReceiver.
        if ((shownRouteId == 0 || shownRouteId == activeRouteId) && shownWaypointId == 0 && !destinationOnly && !useExternalDb) {
            followsActiveRoute = true;
        }

        progressBar = (ProgressBar) findViewById(R.id.PBworking);

        // External-database, destination-only and screenshot sessions hide the logging and
        // live-position controls.
        if (useExternalDb || destinationOnly || screenshotMode) {
            findViewById(R.id.Screen_bright).setVisibility(View.GONE);
            findViewById(R.id.Move_lastWP).setVisibility(View.GONE);
            findViewById(R.id.Toggle_Tracking).setVisibility(View.GONE);
            findViewById(R.id.Take_WP).setVisibility(View.GONE);
            findViewById(R.id.Show_Info).setVisibility(View.GONE);
            findViewById(R.id.Show_Current_Pos).setVisibility(View.GONE);
        }

        if (zoomButtonsVisible) {
            findViewById(R.id.zoom_in_button).setVisibility(View.VISIBLE);
            findViewById(R.id.zoom_out_button).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.zoom_in_button).setVisibility(View.GONE);
            findViewById(R.id.zoom_out_button).setVisibility(View.GONE);
        }

        mapView = (MapView) findViewById(R.id.mapview);

        setupLayoutListener();

        // Multi-touch zoom stays on. Tiles are scaled to the screen density, which menu item 168
        // can toggle.
        mapView.setBuiltInZoomControls(busy);
        mapView.setVerticalMapRepetitionEnabled(false);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        scaleBar = (TextView) findViewById(R.id.scalebar);
        infoTextBottom = (TextView) findViewById(R.id.zoomlevel);

        ImageButton optionsButton = (ImageButton) findViewById(R.id.options_button);

        // The tracking icon starts from the "trackingOn" extra.
        updateTrackingButton();

        // The default result is canceled. updateResultCode later raises it as changes happen.
        setResult(RESULT_CANCELED, null);
        // The argument true also loads the deactivated archive list, builds the seamark overlay
        // and sets the zoom limits.
        rebuildTileSources(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        populateMenu(menu);

        // centerMode picks the header to match the items populateMenu added.
        if (centerMode == 0) {
            menu.setHeaderTitle(R.string.CM_map_options);
        } else {
            menu.setHeaderTitle(R.string.CM_map_OSM_options);
        }
    }

    @Override
    protected void onDestroy() {
        // Scheduled refreshes and background tasks are stopped before the activity goes away, so
        // none of them touch its views afterwards.
        stopUpdates();
        cancelClearRouteTask();
        cancelLoadTask();
        cancelScanTask();
        cancelCacheDeleteTask();
        refreshHandler.removeCallbacks(refreshAction);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        // The sample time is the device clock at delivery, not the fix time reported by the
        // location.
        long currentFixTimeMillis = System.currentTimeMillis();
        currentFix = new GeoPoint(lat, lon);
        accuracy = location.getAccuracy();
        mapView.invalidate();

        // Runs for the first fix only, because firstFixReceived is set after this branch. It hides
        // the progress bar, centers on the fix, starts a fresh sample window and restarts the info
        // refresh. Later fixes recenter only while followFix is true.
        if (!firstFixReceived) {
            setProgressVisible(false);
            followFix = true;
            navigateTo("current");
            latitudes = new ArrayList<>();
            longitudes = new ArrayList<>();
            timestamps = new ArrayList<>();
            restartInfoRefresh();
        } else if (followFix) {
            navigateTo("current");
        }
        firstFixReceived = true;

        // Samples are collected only while the info panel is open. updateInfoViews derives course
        // and speed from the first and last sample.
        if (mapInfoVisible) {
            // keep only the fixes within 0.02 of the newest one
            while (latitudes.size() > 1 && NavFormat.distanceKm(latitudes.get(1), longitudes.get(1), lat, lon) > 0.02) {
                // The loop checks the second-oldest sample, so the oldest one is dropped while its
                // successor still lies beyond the limit from the new fix. The window therefore
                // starts with the last sample before the ones within the limit.
                latitudes.remove(0);
                longitudes.remove(0);
                timestamps.remove(0);
            }
            latitudes.add(lat);
            longitudes.add(lon);
            timestamps.add(currentFixTimeMillis);
        }

        // The second argument true skips the last-waypoint block, which reads the database. Only
        // the live-position rows are refreshed per fix.
        updateInfoViews(false, true);
    }

    @Override
    protected void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. invalidateReceiver must therefore be registered on every path that reaches
        // onPause, and gpsStatusReceiver whenever followsActiveRoute is true.
        handler.removeCallbacks(longPressAction);
        unregisterReceiver(invalidateReceiver);
        if (currentPosVisible) {
            // While the current position is shown, GPS updates stop during the pause. onResume
            // restarts them under the same condition.
            setGpsTracking(false);
        }
        if (followsActiveRoute) {
            unregisterReceiver(gpsStatusReceiver);
        }
        // mapView.onPause is called after the receivers are removed and before the superclass.
        mapView.onPause();
        super.onPause();
    }

	  /**
	   * Last timed point of the actively logged route, set by LoadTracksTask. LineOverlay starts
	   * the destination line from it when there is no live fix.
	   */
	  private IGeoPoint currentFix2;
	  private TextView infoView;

	  /**
	   * While true, the waypoint and destination dialogs are not opened. Every ACTION_DOWN in
	   * MapTouchOverlay clears it.
	   */
	  private boolean dialogBusy = false;
	  /**
	   * Highest result code set so far. updateResultCode compares against it.
	   */
	  private int pendingMap = 0;
	  /**
	   * Single waypoint requested by the caller. A positive value loads only that row and keeps
	   * the track line off the map.
	   */
	  private int shownWaypointId = 0;
	  /**
	   * Row id of the trip's active destination, or 0. It decides whether the destination dialog
	   * offers Load or Remove and which destination label is white.
	   */
	  private int destinationId = 0;

	  /**
	   * The nine display flags match the nine checkboxes of showDisplayOptions by position and are
	   * persisted under the "mapDisplay_" keys. hideLowZoomA hides marker kinds up to 1, and
	   * hideAllWp hides kinds up to 2.
	   */
	  private boolean hideLowZoomA = false;
	  private boolean hideLabels = false;
	  private boolean hideAllWp = false;
	  private boolean hideDetails = false;
	  private boolean hideAccRadius = false;
	  private boolean displayPhotosAlways = false;
	  private boolean hidePhotos = false;
	  private boolean hideTrackPath = false;
	  private boolean hideDestinations = false;

	  // permission request counts
	  private int pendingCount = 0;
	  /**
	   * Counts denied location requests, separately from pendingCount for storage. From the second
	   * denial on, the dialog uses the long text and offers the app settings button.
	   */
	  private int dbRowCount = 0;

	  //state management
	  private boolean firstResume = true;
	  /**
	   * Archive names found by the last scan, with " (ext)" on those from the additional folder.
	   * Positions in this list match the rows of the offline maps dialog.
	   */
	  private ArrayList<String> activeArchives = new ArrayList<String>();
	  /**
	   * Archive names the user unchecked. They are persisted as one comma-joined string under
	   * "mapDeativatedOfflineArchives".
	   */
	  private ArrayList<String> deactivatedArchives = new ArrayList<String>();

	    @Override
		public void onRequestPermissionsResult(int requestCode,
		                                       String[] permissions, int[] p) {
	        // File storage request code
	        if ((requestCode >= 200) && (requestCode < 300)) {
	            // Each request asks for a single permission, so the first grant result decides.
	            // Code 200 asks the user to choose again, 201 redraws to show photo icons, and 202
	            // retries the screenshot.
	            if ((p.length > 0) && p[0] == PackageManager.PERMISSION_GRANTED) {
	                if (requestCode == 200) {
	                    showMessage(getString(R.string.T_Permission_granted_choose_again));
	                } else if (requestCode == 201) {
	                    mapView.invalidate();
	                } else if (requestCode == 202) {
	                    saveScreenshot(screenshotMode);
	                } else {
	                    showMessage(getString(R.string.T_Permission_granted_choose_again));
	                }
	            } else {
	                // The denial count grows with each refusal. From the second one on, the dialog
	                // uses the long text and an app settings button.
	                pendingCount++;
	                AlertDialog.Builder alert = new AlertDialog.Builder(this);
	                alert.setTitle(R.string.D_T_Permission_Storage);
	                if (pendingCount > 1)
	                    alert.setMessage(getString(R.string.D_M_Permission_Storage_long, getString(R.string.app_name_dialogs)));
	                else
	                    alert.setMessage(getString(R.string.D_M_Permission_Storage, getString(R.string.app_name_dialogs)));
	                alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        // OK asks again with the same request code, so a later grant resumes
	                        // the same action through this callback.
	                        requestWritePermission(requestCode);
	                    }
	                });
	                if (pendingCount > 1) {
	                    final String packageName = getPackageName();
	                    alert.setNeutralButton(R.string.B_App_Settings, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                            try {
	                                Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
	                                i.setData(Uri.parse("package:" + packageName));
	                                startActivity(i);
	                            } catch (Exception e) {
	                                return;
	                            }
	                        }
	                    });
	                }
	                alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        showMessage(getString(R.string.T_Permission_Storage_denied));
	                    }
	                });
	                alert.show();
	            }
	            // Location request code
	        } else if ((requestCode >= 100) && (requestCode < 200)) {
	            // For location, code 101 resumes taking a single waypoint and 102 shows the
	            // current position. Code 100 asks the user to choose again.
	            if ((p.length > 0) && p[0] == PackageManager.PERMISSION_GRANTED) {
	                if (requestCode == 100) {
	                    showMessage(getString(R.string.T_Permission_granted_choose_again));
	                } else if (requestCode == 101) {
	                    takeSingleWaypoint();
	                } else if (requestCode == 102) {
	                    toggleCurrentPosition();
	                }
	            } else {
	                dbRowCount++;
	                AlertDialog.Builder alert = new AlertDialog.Builder(this);
	                alert.setTitle(R.string.D_T_Permission_GPS);
	                if (dbRowCount > 1)
	                    alert.setMessage(getString(R.string.D_M_Permission_GPS_long,
	                            getString(R.string.app_name_dialogs)));
	                else
	                    alert.setMessage(getString(R.string.D_M_Permission_GPS,
	                            getString(R.string.app_name_dialogs)));
	                alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        ensureLocationPermission(requestCode);
	                    }
	                });
	                if (dbRowCount > 1) {
	                    final String packageName = getPackageName();
	                    alert.setNeutralButton(R.string.B_App_Settings, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                            try {
	                                Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
	                                i.setData(Uri.parse("package:" + packageName));
	                                startActivity(i);
	                            } catch (Exception e) {
	                                return;
	                            }
	                        }
	                    });
	                }
	                alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        showMessage(getString(R.string.T_Permission_GPS_denied));
	                    }
	                });
	                alert.show();
	            }
	        }
	    }// end onRequestPermissionsResult

	    @Override
	    protected void onResume() {
	        super.onResume();
	        // mapView.onResume pairs with the mapView.onPause call in onPause.
	        mapView.onResume();
	        Context applicationContext = getApplicationContext();
	        // osmdroid's settings are reloaded from the default preferences on each resume.
	        org.osmdroid.config.Configuration.getInstance().load(applicationContext, PreferenceManager.getDefaultSharedPreferences(applicationContext));
	        registerReceiver(invalidateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	        // gpsStatusReceiver is registered only when followsActiveRoute is set, and the status request
	        // further down is sent under the same condition.
	        if (followsActiveRoute) {
	            IntentFilter filter = new IntentFilter();
	            filter.addAction("ldl_bc-to-main");
	            registerReceiver(gpsStatusReceiver, filter);
	        }
	        // The scale and zoom texts are refreshed with the clear flag off, so they are
	        // rewritten only when the zoom or the whole-degree center latitude changed.
	        updateZoomAndScale(false);
	        if (firstResume) {
	            // center once the map has been laid out
	            mapView.post(new Runnable() {
	                @Override
	                public void run() {
	                    // centerMapOnWorld needs the laid-out height for the scroll limit. It also
	                    // starts the first full load, which places the route and destination
	                    // overlays.
	                    centerMapOnWorld();
	                }
	            });
	            if (screenshotMode)
	                showScreenshotStartDialog();
	            if (shouldShowOsmStartHint())
	                showOsmStartHint();
	            // From now on, resumes take the else branch and only pick up changes logged while
	            // the activity was away.
	            firstResume = false;
	        } else {
	            // checkTripUpdates(false, true, true) reloads on any positive update code, fits
	            // the bounds and shows no toast.
	            checkTripUpdates(false, true, true);
	        }
	        if (followsActiveRoute) {
	            // Asks the GPS service to report its state. The reply reaches gpsStatusReceiver,
	            // which updates the waypoint and tracking buttons.
	            Intent request = new Intent("ldl_bc-to-gpsservice");
	            request.putExtra("request", "running");
	            sendBroadcast(request);
	        }
	        if (currentPosVisible)
	            setGpsTracking(true);
	        mapView.invalidate();
	    }

	    private void startCacheScan() {
	    	// A scan is not started while another scan or a tile delete is running, because both
	    	// work on the same cache database.
	    	if (cacheTask == null || cacheTask.getStatus() != AsyncTask.Status.RUNNING)
	    		if(cacheDeleteTask == null || cacheDeleteTask.getStatus() != AsyncTask.Status.RUNNING) {
	    			cacheTask = new CacheScanTask();
	    			cacheTask.execute();
	    		}
	    }
	    private void showMapChooser() {
	        AlertDialog.Builder adb = new AlertDialog.Builder(this);
	        adb.setTitle(R.string.CM_map_OSM_choose_map);
	        // Each entry is a pair of source key and display label. The current mapName is
	        // preselected, and position 0 is used when no key matches.
	        final List<String[]> sourceNames = TileSources.getSourceNames();
	        int position = 0;
	        final String[] items = new String[sourceNames.size()];
	        for (int i = 0; i < sourceNames.size(); i++) {
	            items[i] = sourceNames.get(i)[1];
	            if(sourceNames.get(i)[0].equals(mapName))
	                position = i;
	        }

	        adb.setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int arg1) {
	                // The click index refers to the same getSourceNames list, and selectMapSource
	                // reads the key at that index.
	                selectMapSource(arg1);
	                dialog.dismiss();
	            }
	        });
	        adb.setNegativeButton(R.string.Cancel, null);
	        adb.show();
	    }

	    private void showPositionInfo() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(getString(R.string.D_T_position_info));
	        builder.setPositiveButton(R.string.OK, null);
	        // Outside external-database sessions, the neutral button starts setting a destination.
	        // ensureStorageSpace first checks the free-version limit and then opens the name
	        // dialog.
	        if (!useExternalDb)
	            builder.setNeutralButton(R.string.set_as_destination,
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            ensureStorageSpace();
	                        }
	                    });

	        LayoutInflater inflater = LayoutInflater.from(this);
	        View selectView = inflater.inflate(R.layout.mapdialog, null);
	        TextView text = (TextView) selectView.findViewById(R.id.text);
	        // onlyPos false adds the bearing and distance to the active destination when one is
	        // set.
	        text.setText(describePoint(startPoint, false));

	        AlertDialog dialog = builder.create();
	        dialog.setView(selectView, 0, getResources().getInteger(R.integer.Alert_dialog_custom_view_margin_top), 0, 0);
	        dialog.show();
	    }

	    @SuppressWarnings("deprecation")
		private void loadDisplayPreferences() {
	        // Any parse error jumps to the catch and shows a toast. Fields not yet read keep their
	        // current values.
	        try {
	            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	            // The seamark setting is stored as a string, and -1 stands for "not set".
	            int state = Integer.valueOf(prefs.getString("showOpenSeaMapLayer", String.valueOf(-1)));
	            zoomButtonsVisible = prefs.getBoolean("showZoomButtons", false);
	            // seaMapShown holds the OpenSeaMap overlay state: 0 turns it
	            // off, any positive value turns it on, and an unset preference falls back to
	            // sailingMode.
	            if (state >= 0) {
	                // an explicit setting overrides the default
	                if (state == 0)
	                    seaMapShown = false;
	                else
	                    seaMapShown = true;
	            } else
	                seaMapShown = sailingMode;

	            // ** display panel checkbox item states
	            offlineMode = prefs.getBoolean("mapOfflineOperation", false);

	            // Display flags are restored only in the normal internal-database map, and
	            // saveDisplayPreferences skips the same sessions.
	            if (!destinationOnly && !useExternalDb) {
	                hideLowZoomA = prefs.getBoolean("mapDisplay_show_only_entry_wps", hideLowZoomA);
	                hideAllWp = prefs.getBoolean("mapDisplay_hide_all_wp", hideAllWp);
	                displayPhotosAlways = prefs.getBoolean("mapDisplay_display_photos_always", displayPhotosAlways);
	                hidePhotos = prefs.getBoolean("mapDisplay_hide_photos", hidePhotos);
	                hideLabels = prefs.getBoolean("mapDisplay_hide_times", hideLabels);
	                hideDetails = prefs.getBoolean("mapDisplay_hide_wp_info", hideDetails);
	                hideAccRadius = prefs.getBoolean("mapDisplay_hide_acc_radius", hideAccRadius);
	                hideTrackPath = prefs.getBoolean("mapDisplay_hide_track_path", hideTrackPath);
	                hideDestinations = prefs.getBoolean("mapDisplay_hide_destinations", hideDestinations);
	            }
	        } catch (Exception e) {
	            showMessage(getString(R.string.T_Could_not_get_Main_Prefs));
	        }
	    }

	    private IFilesystemCache createTileSource() {
	        // Returns the tile cache writer used by the downloaders and Mapsforge: SQLite-based
	        // from API 10 and file-based below.
	        return Build.VERSION.SDK_INT >= 10 ? new SqlTileWriter() : new TileWriter();
	    }

	    private String getStorageBasePath() {
	        // An empty string means no base path was chosen. showStorageLocationDialog then
	        // preselects its first entry.
	        return PreferenceManager.getDefaultSharedPreferences(this).getString("OSMtilesStorageBasePath", "");
	    }

	    private void centerMapOnWorld() {
	        // Limits vertical panning to the Mercator latitude range, with half the view height as
	        // margin.
	        mapView.setScrollableAreaLimitLatitude(85.05112877980659,
	                -85.05112877980659,
	                mapView.getHeight() / 2);
	        // The initial full load runs with fitToLocation, moveToLocation and trackMode set, for
	        // all routes (route 0).
	        startUpdateTask(true, true, true, false, 0);
	    }


	    private void loadDeactivatedArchives() {
	        String sequence = PreferenceManager.getDefaultSharedPreferences(AmapOsm.this).getString("mapDeativatedOfflineArchives", "");
	        // An empty stored string splits into one empty entry, which matches no archive name.
	        String[] arr = sequence.split(",");
	        deactivatedArchives = new ArrayList<String>();
	        for (int i = 0; i < arr.length; i++) {
	            deactivatedArchives.add(arr[i]);
	        }
	    }


	    private void resetTripUpdated() {
	        // Clears the trip row's update flag before the GPS service starts, so checkTripUpdates
	        // sees only updates written after this start.
	        SQLiteDatabase db = ((App) this.getApplication()).getDatabase().getWritableDatabase();
	        if (db != null) {
	            db.beginTransaction();
	            try {
	                // A failed statement is swallowed. The transaction then ends without success
	                // and the change is rolled back.
	                db.execSQL("UPDATE trip SET updated=0 WHERE id=1");
	                db.setTransactionSuccessful();
	            } catch (Exception e) {
	            } finally {
	                db.endTransaction();
	            }
	        }
	    }

	    /**
	     * Stores the deactivated archives that are also listed in activeArchives.
	     */
	    private void saveDeactivatedArchives() {
	        ArrayList<String> all = deactivatedArchives;
	        String[] allNames = all.toArray(new String[all.size()]);
	        String sequence = "";
	        for (int i = 0; i < allNames.length; i++) {
	            if (activeArchives.contains(allNames[i])) {
	                if (i > 0) sequence = sequence + ",";
	                sequence = sequence + allNames[i];
	            }
	        }
	        // Filtering by activeArchives drops names of archives that are no longer in either
	        // folder, so the stored list does not grow with stale entries.
	        SharedPreferences.Editor appPrefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
	        appPrefs.putString("mapDeativatedOfflineArchives", sequence);
	        appPrefs.commit();
	    }


	    /**
	     * Saves the map display options.
	     */
	    private void saveDisplayPreferences() {
	        // Saving is skipped under the same conditions that skip loading in
	        // loadDisplayPreferences, and also while screenshotMode is set, so those sessions never
	        // overwrite the user's stored choices.
	        if (destinationOnly || useExternalDb || screenshotMode) return;
	        SharedPreferences.Editor appPrefs =
	                PreferenceManager.getDefaultSharedPreferences(this).edit();
	        appPrefs.putBoolean("mapDisplay_show_only_entry_wps", hideLowZoomA);
	        appPrefs.putBoolean("mapDisplay_hide_all_wp", hideAllWp);
	        appPrefs.putBoolean("mapDisplay_display_photos_always", displayPhotosAlways);
	        appPrefs.putBoolean("mapDisplay_hide_photos", hidePhotos);
	        appPrefs.putBoolean("mapDisplay_hide_times", hideLabels);
	        appPrefs.putBoolean("mapDisplay_hide_wp_info", hideDetails);
	        appPrefs.putBoolean("mapDisplay_hide_acc_radius", hideAccRadius);
	        appPrefs.putBoolean("mapDisplay_hide_track_path", hideTrackPath);
	        appPrefs.putBoolean("mapDisplay_hide_destinations", hideDestinations);
	        appPrefs.commit();
	    }

	    private void showDisplayOptions() {
	        // Nine options in fixed order. Their positions must match the reads in the OK handler
	        // and the order of the hide fields.
	        int ss = 9;
	        String[] s = new String[ss];
	        boolean[] checked = new boolean[ss];

	        s[0] = getString(R.string.CM_WP_Display_only_entry_wps);
	        checked[0] = hideLowZoomA;

	        s[1] = getString(R.string.CM_WP_Display_Hide_all_wp);
	        checked[1] = hideAllWp;

	        s[2] = getString(R.string.CM_WP_Display_photos_always);
	        checked[2] = displayPhotosAlways;

	        s[3] = getString(R.string.CM_WP_Hide_photos);
	        checked[3] = hidePhotos;

	        s[4] = getString(R.string.CM_WP_Display_Hide_wp_time);
	        checked[4] = hideLabels;

	        s[5] = getString(R.string.CM_WP_Display_Hide_wp_info);
	        checked[5] = hideDetails;

	        s[6] = getString(R.string.CM_WP_Display_Hide_acc_radius);
	        checked[6] = hideAccRadius;

	        s[7] = getString(R.string.CM_map_hide_track_path);
	        checked[7] = hideTrackPath;

	        s[8] = getString(R.string.CM_map_hide_destinations);
	        checked[8] = hideDestinations;

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.CM_map_display_options);
	        builder.setMultiChoiceItems(s, checked, new DialogInterface.OnMultiChoiceClickListener() {

	            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	                // Positions 0 and 1 exclude each other, as do 2 and 3. Checking one unchecks
	                // its partner both in the array and in the visible list.
	                if (isChecked) {
	                    // prevent invalid combinations
	                    if (which == 0) {
	                        checked[1] = false;
	                        ((AlertDialog) dialog).getListView().setItemChecked(1, false);
	                    }
	                    if (which == 1) {
	                        checked[0] = false;
	                        ((AlertDialog) dialog).getListView().setItemChecked(0, false);
	                    }
	                    if (which == 2) {
	                        checked[3] = false;
	                        ((AlertDialog) dialog).getListView().setItemChecked(3, false);
	                    }
	                    if (which == 3) {
	                        checked[2] = false;
	                        ((AlertDialog) dialog).getListView().setItemChecked(2, false);
	                    }
	                }
	            }
	        });

	        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                // The OK handler reads the list view's checked positions rather than the
	                // checked array, so both sources must agree.
	                SparseBooleanArray sparseBooleanArray = ((AlertDialog) dialog).getListView()
	                        .getCheckedItemPositions();
	                // turn these options on/off then save and invalidate the map
	                hideLowZoomA = sparseBooleanArray.get(0);
	                hideAllWp = sparseBooleanArray.get(1);
	                displayPhotosAlways = sparseBooleanArray.get(2);
	                hidePhotos = sparseBooleanArray.get(3);
	                hideLabels = sparseBooleanArray.get(4);
	                hideDetails = sparseBooleanArray.get(5);
	                hideAccRadius = sparseBooleanArray.get(6);
	                hideTrackPath = sparseBooleanArray.get(7);
	                hideDestinations = sparseBooleanArray.get(8);
	                saveDisplayPreferences();
	                mapView.invalidate();
	            }
	        });//End PositiveButton

	        builder.setNegativeButton(R.string.Cancel, null);
	        builder.show();
	    }
	    private void updateCopyrightText() {
	    	// The base map's notice comes first, with the seamark notice on a second line when
	    	// that layer is shown. saveScreenshot splits this text at newlines.
	    	String s = TileSources.getTileSourceByKey(mapName).getCopyrightNotice();// base map
	    	String os = TileSources.OPEN_SEA_MAP.getCopyrightNotice();// overlay map
	    	if(seaMapShown) {
	    		s = s + "\n" + os;
	    	}
	    	final TextView text = (TextView) findViewById(R.id.mapcopyright);
	    	text.setText(s);
	    }
	    /**
	     * Shows how many free destinations remain, or that the limit is reached.
	     */
	    private void ensureStorageSpace() {
	    	int dest = TripDatabase.getDestinationCount(((App) getApplication()).getDatabase().getReadableDatabase());
	    	int pts = FreeVersionDialogs.getTripDestCount(this);
	    	// The larger of the stored destination count and the free-version counter is compared
	    	// with the limit of 5. For example, 3 leaves 2 free, and 5 or more shows the limit
	    	// dialog.
	    	if(pts > dest) dest = pts;
	        if (dest < 5) showFreeDestinationsInfo(5 - dest);
	        else
	        	FreeVersionDialogs.showDestinationsLimitReached(this);
	    }

	    private void chooseStorageDirectory() {
	        // The browser starts in the current extra folder and filters the same five extensions
	        // that rebuildTileSources scans. Its result returns as request 1005.
	        Intent i = new Intent(getBaseContext(), AfileDialog.class);
	        i.putExtra("START_PATH", additionalMapPath);

	        String[] fmtFilter = {".gemf", ".mbtiles", ".zip", ".sqlite", ".map"};
	        i.putExtra("FORMAT_FILTER", fmtFilter);
	        i.putExtra("CAN_SELECT_DIR", true);
	        startActivityForResult(i, 1005);
	    }
	    private void showTileExpirationDialog() {
	        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	        // Stored extra tile expiration in days, 0 by default. Yes opens the number input
	        // prefilled with it.
	        final int days = appPrefs.getInt("addOsmMapTileExpirationDays", 0);

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.D_T_map_OSM_Extend_Tile_Expiration);
	        builder.setMessage(String.format(getString(R.string.D_M_map_OSM_Extend_Tile_Expiration),
	                String.valueOf(days)));
	        builder.setPositiveButton(R.string.Yes,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        showExpirationDialog(days);
	                    }
	                });
	        builder.setNegativeButton(R.string.No, null);
	        builder.show();
	    }
	    private void updateTrackingButton() {
	    	// The icon reflects trackingOn only, and callers change the flag before calling this.
	    	if(trackingOn)
	    		((ImageButton) findViewById(R.id.Toggle_Tracking)).setImageResource(R.drawable.map_tracking_on);
	    	else
	    		((ImageButton) findViewById(R.id.Toggle_Tracking)).setImageResource(R.drawable.map_tracking_off);
	    }

	private int markerBorder = 1;

	/**
	 * Route of the waypoint dialog opened last. ClearRouteTask, onActivityResult and
	 * buildWaypointInfo read it instead of a parameter.
	 */
	private int dialogRouteId = 0;

	private int dialogWaypointId = 0;

	/**
	 * Scratch value holding the name of the destination row being read in loadDestinations2.
	 */
	private String destinationName = "";

	/**
	 * Positions of the destination line and destination marker overlays in mapView's list. -1
	 * makes loadDestinations2 append new ones instead of replacing.
	 */
	private int lineOverlayIndex = -1;

	private int destinationOverlayIndex = -1;

	/**
	 * Fix seen at the previous resetTrackInfo run. It is null when the refresh loop is stopped.
	 */
	private GeoPoint lastFix = null;

	/**
	 * requestLocation posts this after 5000 ms. stopUpdates and onDestroy remove it.
	 */
	public final Runnable refreshAction = new Runnable() {

		@Override
		public void run() {
			noOpReset();
		}

	};

	private void showOfflineMapsDialog() {
		// Rows appear in activeArchives order and start checked unless the name is in
		// deactivatedArchives.
		if (activeArchives.size() > 0) {
			final String[] value = new String[activeArchives.size()];
			final boolean[] selected = new boolean[activeArchives.size()];
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_OSM_Choose_Offline_Maps);
			int i = 0;
			while (i < activeArchives.size()) {
				value[i] = activeArchives.get(i);
				if (deactivatedArchives.contains(activeArchives.get(i))) {
					selected[i] = false;
				} else {
					selected[i] = true;
				}
				i++;
			}
			builder.setMultiChoiceItems(value, selected, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// The checked states are edited in place. applyArchiveSelection maps them back
					// to activeArchives by index.
					selected[which] = isChecked;
				}
			});
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					applyArchiveSelection(selected);
				}
			});
			// The neutral button opens the folder browser. Its result reopens this dialog from
			// onActivityResult.
			builder.setNeutralButton(R.string.B_osm_set_custom_offline_maps_folder, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					chooseStorageDirectory();
				}
			});
			builder.setNegativeButton(R.string.Cancel, null);
			builder.show();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_OSM_No_Offline_Maps_Available);
			builder.setMessage(R.string.D_M_OSM_No_Offline_Maps_Available);
			builder.setPositiveButton(R.string.OK, null);
			builder.setNeutralButton(R.string.B_osm_set_custom_offline_maps_folder, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					chooseStorageDirectory();
				}
			});
			builder.show();
		}
	}

	private void showCurrentPositionHint() {
		LayoutInflater factory = getLayoutInflater();
		final View alertDialogView = factory.inflate(R.layout.alertdialogcheckbox, null);
		// The checkbox writes its preference on every change, so it takes effect even when the
		// dialog is canceled.
		CheckBox adCheckbox = (CheckBox) alertDialogView.findViewById(R.id.AdCheckbox);

		adCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setPositionHintShown(isChecked);
			}
		});
		TextView adCheckboxText = (TextView) alertDialogView.findViewById(R.id.AdCheckboxText);
		adCheckboxText.setText(R.string.Do_not_show_again);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_MapShowCurrentPosition_Hint);
		builder.setMessage(R.string.D_M_MapShowCurrentPosition_Hint);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				toggleCurrentPosition();
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.setView(alertDialogView);
		AlertDialog alert = builder.create();
		alert.show();
		// initialize LayoutParams
		try {
			// Widens the checkbox layout's grandparent to full width. If the view tree differs,
			// the exception is ignored and the dialog keeps its default layout.
			View parent = (View) alert.findViewById(R.id.AdLayout).getParent().getParent();
			if (parent != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parent.setLayoutParams(lp);
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	private void showCacheIndexUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_MapCacheIndexUpdate);
		builder.setMessage(R.string.D_M_MapCacheIndexUpdate);
		builder.setPositiveButton(R.string.OK, null);
		builder.show();
		// The flag is stored when the dialog is shown, so this index hint appears once.
		markMapUpdated();
	}

	private void showOsmStartHint() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The message depends on the "updateToV90" preference.
		boolean updateToV90 = prefs.getBoolean("updateToV90", false);

		LayoutInflater factory = getLayoutInflater();
		final View alertDialogView = factory.inflate(R.layout.alertdialogcheckbox, null);
		CheckBox adCheckbox = (CheckBox) alertDialogView.findViewById(R.id.AdCheckbox);
		
		adCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				hideStartHint(isChecked);
			}
		});
		TextView adCheckboxText = (TextView) alertDialogView.findViewById(R.id.AdCheckboxText);
		adCheckboxText.setText(R.string.Do_not_show_again);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_OSM_Start_Hint);
		if(updateToV90){
			builder.setMessage(R.string.D_M_OSM_Start_Hint_Update);
		} else{
			builder.setMessage(R.string.D_M_OSM_Start_Hint);
		}
		builder.setPositiveButton(R.string.OK, null);
		builder.setView(alertDialogView);
		AlertDialog alert = builder.create();
		alert.show();
		// initialize LayoutParams
		try {
			View parent = (View) alert.findViewById(R.id.AdLayout).getParent().getParent();
			if (parent != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parent.setLayoutParams(lp);
			}
		} catch (Exception e) {
			// do nothing
		}
	}

	private void showScreenshotEndDialog() {
		// Dialog asking whether to save a screenshot of the current view
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_Map_Screenshot_End);
		builder.setMessage(R.string.D_M_Map_Screenshot_End);
		builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Yes saves using the current screenshotMode flag. No leaves via cancelAndFinish(),
				// and the neutral Cancel simply closes the dialog and keeps the map open.
				saveScreenshot(screenshotMode);
			}
		});
		builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancelAndFinish();
			}
		});
		builder.setNeutralButton(R.string.Cancel, null);
		builder.show();
	}

	private void showScreenshotStartDialog() {
		// Info dialog for starting the screenshot of the current view
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_Map_Screenshot_Start);
		builder.setMessage(R.string.D_M_Map_Screenshot_Start);
		builder.setPositiveButton(R.string.OK, null);
		builder.show();
	}

	private void showTrackingHint() {
		LayoutInflater factory = getLayoutInflater();
		final View alertDialogView = factory.inflate(R.layout.alertdialogcheckbox, null);
		CheckBox adCheckbox = (CheckBox) alertDialogView.findViewById(R.id.AdCheckbox);
		
		adCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Unchecking writes "yes" again, so the hint returns.
				setTrackingHintShown(isChecked);
			}
		});
		TextView adCheckboxText = (TextView) alertDialogView.findViewById(R.id.AdCheckboxText);
		adCheckboxText.setText(R.string.Do_not_show_again);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_Tracking_Hint);
		builder.setMessage(R.string.D_M_Tracking_Hint);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				toggleTracking();
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.setView(alertDialogView);
		AlertDialog alert = builder.create();
		alert.show();
		// initialize LayoutParams
		try {
			View parent = (View) alert.findViewById(R.id.AdLayout).getParent().getParent();
			if (parent != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parent.setLayoutParams(lp);
			}
		} catch (Exception e) {
			// do nothing
		}
	}
	
	private void showGoogleMapsHint() {
		LayoutInflater factory = getLayoutInflater();
		final View alertDialogView = factory.inflate(R.layout.alertdialogcheckbox, null);
		CheckBox adCheckbox = (CheckBox) alertDialogView.findViewById(R.id.AdCheckbox);
		
		adCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// A checked box stores lastMapView 0, which isLegacyMapView reads as not legacy,
				// so this hint stops appearing.
				setLastMapView(isChecked);
			}
		});
		TextView adCheckboxText = (TextView) alertDialogView.findViewById(R.id.AdCheckboxText);
		adCheckboxText.setText(R.string.Do_not_show_again);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_Was_GoogleMaps_Hint);
		builder.setMessage(R.string.D_M_Was_GoogleMaps_Hint);
		builder.setPositiveButton(R.string.OK, null);
		builder.setView(alertDialogView);
		AlertDialog alert = builder.create();
		alert.show();
		// initialize LayoutParams
		try {
			View parent = (View) alert.findViewById(R.id.AdLayout).getParent().getParent();
			if (parent != null) {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				parent.setLayoutParams(lp);
			}
		} catch (Exception e) {
			// do nothing
		}
	}
	
	private void restartInfoRefresh() {
		
		// Any pending run is removed first. Without an open panel or a fix, lastFix is cleared and
		// nothing is rescheduled.
		uiHandler.removeCallbacks(periodicRedraw);
		if (!mapInfoVisible || currentFix == null) {
			lastFix = null;
			return;
		}
		// With a panel and a fix, the loop is posted and one resetTrackInfo runs right away.
		uiHandler.postDelayed(periodicRedraw, 6200);
		resetTrackInfo();
	}

	private void updateInfoVisibility() {

		// With the live position shown, the current-position row appears, plus the row to the
		// destination when one exists. Otherwise the row from the last logged point to the
		// destination shows only for the live route with a destination.
		if (currentPosVisible) {
			View currentLayout = findViewById(R.id.map_info_current);
			currentLayout.setVisibility(View.VISIBLE);
			View lastDestinationLayout = findViewById(R.id.map_info_dest_last);
			lastDestinationLayout.setVisibility(View.GONE);
			if (centerPoint != null) {
				View currentDestinationLayout = findViewById(R.id.map_info_dest_current);
				currentDestinationLayout.setVisibility(View.VISIBLE);
			} else {
				View currentDestinationLayout = findViewById(R.id.map_info_dest_current);
				currentDestinationLayout.setVisibility(View.GONE);
			}
		} else {
			View currentLayout = findViewById(R.id.map_info_current);
			currentLayout.setVisibility(View.GONE);
			View currentDestinationLayout = findViewById(R.id.map_info_dest_current);
			currentDestinationLayout.setVisibility(View.GONE);
			if (centerPoint != null && followsActiveRoute) {
				View lastDestinationLayout = findViewById(R.id.map_info_dest_last);
				lastDestinationLayout.setVisibility(View.VISIBLE);
			} else {
				View lastDestinationLayout = findViewById(R.id.map_info_dest_last);
				lastDestinationLayout.setVisibility(View.GONE);
			}
		}
	}

	private void toggleCurrentPosition() {
		if (!currentPosVisible) {
			// checkGpsAvailable shows its own dialog or permission request when something is
			// missing. The permission callback re-runs this with code 102.
			if (checkGpsAvailable(102)) {
				currentPosVisible = true;
				// Appended at the end so the switch-off branch can find it by index; nothing else
				// may add overlays while currentPosVisible is true.
				mapView.getOverlays().add(new LocationOverlay()); // index 'size-1'
				mapView.invalidate();
				((ImageButton) findViewById(R.id.Show_Current_Pos)).setImageResource(R.drawable.map_show_current_on);
				setGpsTracking(true);
				updateInfoVisibility();
			}
		} else {
			currentPosVisible = false;
			// Switching off removes the last overlay, which holds the LocationOverlay under the
			// rule in the comment above.
			mapView.getOverlays().remove(mapView.getOverlays().size() - 1);
			mapView.invalidate();
			((ImageButton) findViewById(R.id.Show_Current_Pos)).setImageResource(R.drawable.map_show_current_off);
			setGpsTracking(false);
			updateInfoVisibility();
		}
	}

	private void takeSingleWaypoint() {
		if (followsActiveRoute) {
			// Without location permission the request is made with code 101, and
			// onRequestPermissionsResult calls this method again after a grant.
			if (ensureLocationPermission(101)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.D_T_Map_Take_Single_Waypoint);
				builder.setMessage(R.string.D_M_Map_Take_Single_Waypoint);
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						confirmSingleWaypoint();
					}
				});
				builder.setNegativeButton(R.string.Cancel, null);
				builder.show();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_Map_Take_Single_Waypoint);
			builder.setMessage(R.string.D_M_Map_Function_Not_Current_Route_Info);
			builder.setPositiveButton(R.string.OK, null);
			builder.show();
		}
	}

	private void confirmSingleWaypoint() {
		// The GPS service gets "singleWP" mode with a longer timeout. See startGpsService.
		startGpsService("singleWP");
	}

	private void toggleOfflineMode() {
		// The new state is persisted and applied to the view, the base tile provider and the
		// seamark overlay.
		offlineMode = !offlineMode;
		Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("mapOfflineOperation", offlineMode);
		editor.commit();
		mapView.setUseDataConnection(!offlineMode);
		mapView.getTileProvider().setUseDataConnection(!offlineMode);
		mapOverlay.setUseDataConnection(!offlineMode);
		if (offlineMode) {
			showMessage(getString(R.string.T_map_OSM_is_now_in_offline_mode));
		} else {
			showMessage(getString(R.string.T_map_OSM_is_now_in_online_mode));
		}
		mapView.invalidate();
	}

	private void toggleOpenSeaMap() {
		// The OpenSeaMap layer state is kept in seaMapShown. It is persisted as the string "1" or
		// "0" rather than a boolean.
		seaMapShown = !seaMapShown;
		Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		if (seaMapShown) {
			editor.putString("showOpenSeaMapLayer", "1");
		} else {
			editor.putString("showOpenSeaMapLayer", "0");
		}
		editor.commit();
		mapOverlay.setEnabled(seaMapShown);
		updateCopyrightText();
		mapView.invalidate();
		Double draggableAnchorPointX = mapView.getWidth() / 2.0;
		Double draggableAnchorPointY = mapView.getHeight() / 2.0;
		mapView.getController().animateTo(draggableAnchorPointX.intValue(), draggableAnchorPointY.intValue());
	}

	private void toggleMapInfos() {
		if (mapInfoVisible) {
			mapInfoVisible = false;
			((ImageButton) findViewById(R.id.Show_Info)).setImageResource(R.drawable.map_info_off);
			((LinearLayout) findViewById(R.id.Map_Infos)).setVisibility(View.GONE);
			// Hiding the panel discards the samples, so reopening starts a fresh window.
			latitudes = new ArrayList<Double>();
			longitudes = new ArrayList<Double>();
			timestamps = new ArrayList<Long>();
		} else {
			mapInfoVisible = true;
			// update info also immediately
			updateInfoViews(false, false);
			((ImageButton) findViewById(R.id.Show_Info)).setImageResource(R.drawable.map_info_on);
			((LinearLayout) findViewById(R.id.Map_Infos)).setVisibility(View.VISIBLE);
		}
		restartInfoRefresh();
	}

	private void toggleZoomButtons() {
		// Toggle the zoom buttons on and off
		zoomButtonsVisible = !zoomButtonsVisible;
		Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("showZoomButtons", zoomButtonsVisible);
		editor.commit();
		if (zoomButtonsVisible) {
			findViewById(R.id.zoom_in_button).setVisibility(View.VISIBLE);
			findViewById(R.id.zoom_out_button).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.zoom_in_button).setVisibility(View.GONE);
			findViewById(R.id.zoom_out_button).setVisibility(View.GONE);
		}
	}

	private void stopUpdates() {
		// Cancels the pending refreshAction and stops UsageTracker reporting started by
		// requestLocation.
		refreshHandler.removeCallbacks(refreshAction);
		UsageTracker.stopReporting();
		noOpReset();
	}

	private void showNewDestinationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.D_T_enter_destination_name));
		final EditText nameInput = new EditText(this);
		nameInput.setGravity(Gravity.CENTER);
		nameInput.setText(getString(R.string.DST_New));
		// The default name is preselected with the cursor at its end, and gaining focus forces the
		// soft keyboard open.
		nameInput.setSelection(nameInput.getText().length());
		builder.setView(nameInput);

		nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager inputMgr = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});

		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// Result code 1 tells the caller that destinations changed.
				updateResultCode(1);
				// This uses startPoint, which must be non-null when OK is pressed. The destination
				// is stored before loadDestinations2 reloads the list, so the new entry is
				// included.
				TripDatabase.insertDestination(((App) getApplication()).getDatabase().getWritableDatabase(), nameInput.getText().toString(), "",
						startPoint.getLatitude(), startPoint.getLongitude());
				// openMapSettings adds one to the free-version destination counter that
				// ensureStorageSpace checks.
				openMapSettings();
				loadDestinations2(false);
				showMessage(getString(R.string.T_destination_point_set));
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
	}

	private boolean shouldShowOsmStartHint() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean updateToV741 = prefs.getBoolean("updateToV741", false);
		boolean mapUpdatedToV741 = prefs.getBoolean("mapUpdatedToV741", false);

		// The index dialog shows once after that update and then sets "mapUpdatedToV741" itself.
		if (updateToV741 && !mapUpdatedToV741) {
			// Show dialog for updating the index after the update
			showCacheIndexUpdateDialog();
		}
		
		// Check if the GoogleMaps view was used before
		if(isLegacyMapView()) {
			// After the old map view, the start hint is switched off for good and a different
			// one-time hint is shown instead.
			Editor editor = prefs.edit();
			editor.putString("showOsmStartHint", "no");
			editor.commit();
			showGoogleMapsHint();
			return false;
		}
		
		String showOsmStartHint = prefs.getString("showOsmStartHint", "yes");
		if (showOsmStartHint.equals("yes")) {
			return true;
		}
		return false;
	}

	private boolean shouldShowCurrentPositionHint() {
		// The hint is considered only while the position is off. When shown, it returns true and
		// its OK button does the toggle.
		if (!currentPosVisible) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String showCurrentPositionHint = prefs.getString("mapShowCurrentPositionHint", "yes");
			if (showCurrentPositionHint.equals("yes")) {
				showCurrentPositionHint();
				return true;
			}
		}
		return false;
	}

	private boolean shouldShowTrackingHint() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String showTrackingHint = prefs.getString("showTrackingHint", "yes");
		if (showTrackingHint.equals("yes")) {
			return true;
		}
		return false;
	}

	/**
	 * Returns whether the last selected map view was the old GoogleMaps map view.
	 */
	private boolean isLegacyMapView() {
		return PreferenceManager.getDefaultSharedPreferences(this).getInt("lastMapView", 0) == 1;
	}

    /**
     * Provider names in dialog order, known maps first and then unknown names. mapSelected holds
     * the matching checkbox states.
     */
    private String[] mapFileNames;
    private boolean[] mapSelected;

    /**
     * Row id of the last timed point of the logged route. An incremental reload queries rows with
     * id >= this, so that row is read again.
     */
    private int firstNewPointId = 0;
    /**
     * Index of the touch overlay after addRouteOverlay. Route overlays follow as track and marker
     * pairs from the next index on.
     */
    private int overlayBaseIndex = -1;
    /**
     * Set when a later reload should fit the track bounds instead of only recentering. Navigation,
     * a drag and zoomToTrack clear it.
     */
    private boolean boundsFitPending = false;
    
    private void resetDestination(){

        updateResultCode(1);
        // The destination reference is cleared in the database first, and then the overlays are
        // rebuilt without an active one.
        SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
        TripDatabase.clearTripDestination(db);
        destinationId = 0;
        centerPoint = null;
        loadDestinations2(false);
        updateInfoViews(false,false);
        showMessage(getString(R.string.T_trip_destination_removed));
    }



    private void addRouteOverlay() {
        // A full reload starts from the seamark overlay at 0 and the touch overlay at 1.
        // LoadTracksTask appends the route pairs after them.
        mapView.getOverlays().clear();
        mapView.getOverlays().add(mapOverlay);
        MapTouchOverlay touchOverlay = new MapTouchOverlay( mapView);
        mapView.getOverlays().add(touchOverlay);
        overlayBaseIndex = mapView.getOverlays().size() - 1;
    }

    private void deleteSelectedMaps() {

        List<String> maps = new ArrayList<>();
        for (int i = 0; i < mapSelected.length; i++) {
            if (mapSelected[i]) {
                maps.add(mapFileNames[i]);
            }
        }
        // The delete task is not restarted while a previous one runs, and the selection then has
        // no effect.
        if (maps.size() > 0) {
            String[] tmp = maps.toArray(new String[maps.size()]);
            if (cacheDeleteTask == null || cacheDeleteTask.getStatus() != AsyncTask.Status.RUNNING) {
                cacheDeleteTask = new DeleteCacheTask(tmp);
                cacheDeleteTask.execute();
            }
        } else {
            showMessage(getString(R.string.T_map_OSM_no_maps_selected));
        }
    }

    private void cancelWaypoint() {
        // The GPS service is asked to stop the pending single waypoint. The button icon changes
        // when its status broadcast arrives.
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
        ed.commit();
    }


    private void cancelAndFinish() {
        Intent resultIntent = new Intent();
        // Result code 2 with an empty screenshot name tells the caller that no screenshot was
        // taken. The extra key is spelled as the caller reads it.
        resultIntent.putExtra("screenShotFileNmae","");
        setResult(2, resultIntent);
        finish();
    }


    private void setGpsTracking(boolean isOn) {

        // Both directions reset the fix, the accuracy and the sample window, so the next fix is
        // treated as the first.
        firstFixReceived = false;

        currentFix = null;
        accuracy = 0f;
        latitudes = new ArrayList<>();
        longitudes = new ArrayList<>();
        timestamps = new ArrayList<>();

        if (isOn) {
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Fixes come from the GPS provider at most every 1200 ms or after 4 m of movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1200, 4f, this);
            showMessage(getString(R.string.T_getting_current_position));
            setProgressVisible(true);
        } else {
            // Switching off uses the locationManager kept from the earlier switch-on.
            locationManager.removeUpdates(this);
            setProgressVisible(false);
        }

        restartInfoRefresh();
        updateInfoViews(false, false);
    }

    private void showFreeDestinationsInfo(int count) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder. setTitle(R.string.D_T_vFreeDestinationsInfo);
        // The message gets the limit 5 and the remaining count. OK continues to the name dialog.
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

        // The message gets the limit 500 and the remaining count. OK shows the tracking hint first
        // unless the user turned it off.
        dialogBuilder.setMessage(String.format(getString(R.string.D_M_vFreeTrackingInfo), String.valueOf(500),String.valueOf(count)));
        dialogBuilder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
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
        // Callers keep currentFix non-null here: restartInfoRefresh schedules this only with a
        // fix, and setGpsTracking calls restartInfoRefresh right after clearing the fix.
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
        lastFix = currentFix;
    }

    @TargetApi(21)
    private boolean isPowerSaveMode2() {
        // Power-save mode exists from API 21. Older devices report false.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            return pm.isPowerSaveMode();
        }
        return false;
    }

    private boolean handleMenuAction(int itemId) {
        // Ids match those added in populateMenu. Unknown ids return false so the menu framework
        // can handle them.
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
            zoomToTrack(true);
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
            mapView.setTilesScaledToDpi(!mapView.isTilesScaledToDpi());
            mapView.invalidate();
        } else {
            return false;
        }
        return true;
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupLayoutListener() {
        final AmapOsm that = this;
        // The listener exists from API 11. onConfigurationChanged covers older devices.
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
        // The result code only rises. Calls with 1, 3 and then 2 leave the result at 3.
        if (code > pendingMap) {
            setResult(code, null);
            pendingMap = code;
        }
    }

    private void cancelLoadTask() {
        // cancel(true) also interrupts doInBackground, and onPostExecute then does not run.
        if (listTask != null && listTask.getStatus() == AsyncTask.Status.RUNNING) {
            listTask.cancel(true);
        }
    }

    private void navigateTo(String target) {
        // Any jump stops following the fix. Targets that need it turn following back on.
        followFix = false;
        boundsFitPending = false;
        if (target.equals("destination")) {
            if (centerPoint != null) {
                centerOn2(centerPoint);
            }
        } else if (target.equals("last")) {
            if (currentFix != null) {
                // "last" prefers the live fix and keeps following it. Without one it jumps to
                // lastPoint and leaves boundsFitPending set for the next status update.
                followFix = true;
                centerOn(currentFix);
            } else if (lastPoint != null) {
                boundsFitPending = true;
                centerOn2(lastPoint);
            }
        } else if (target.equals("end")) {
            if (lastPoint != null) {
                centerOn2(lastPoint);
            }
        } else if (target.equals("start")) {
            // the track loader keeps the first timed point in firstPoint
            if (firstPoint != null) {
                centerOn2(firstPoint);
            }
        } else if (target.equals("current")) {
            if (currentFix != null) {
                followFix = true;
                centerOn(currentFix);
            }
        }
    }

    private boolean checkGpsAvailable(int requestCode) {
        // Returns true only with GPS hardware, location permission, an enabled GPS provider and
        // power saving off. Each failing check shows its own dialog.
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
        } else if (ensureLocationPermission(requestCode)) {
            if (!((LocationManager) getSystemService(LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.D_T_GPS_deactivated);
                dialogBuilder.setMessage(getString(R.string.D_M_GPS_deactivated, getString(R.string.app_name_dialogs)));
                dialogBuilder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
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
        // A true result is treated as the active destination having been removed, which clears
        // centerPoint and destinationId. Either way the destination overlays are rebuilt.
        if (TripDatabase.deleteDestination(db, id)) {
            centerPoint = null;
            destinationId = 0;
            showMessage(getString(R.string.T_trip_destination_deleted));
            updateInfoViews(false, false);
        } else {
            showMessage(getString(R.string.T_destination_point_deleted));
        }
        loadDestinations2(false);
    }

    private void startGpsService(String mode) {
        // When "inst_blocked" was set, the service is not started at all.
        if (!followLocation) {
            resetTripUpdated();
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
            try {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // Logging preferences are stored as strings of minutes. "3" gives 180,000 ms, and
                // intervals below 30,000 ms are raised to 30,000.
                int interval = Integer.valueOf(sp.getString("wp_log_interval_time", String.valueOf(3))).intValue() * 60000;
                timeout = Integer.valueOf(sp.getString("wp_timeout_time", String.valueOf(2))).intValue() * 60000;
                if (interval < 30000) {
                    interval = 30000;
                }
                // The timeout is passed through adjustLimit against the clamped interval, so it
                // always fits the interval actually used.
                timeout = NavFormat.adjustLimit(interval, timeout);
                maxAccuracy = Integer.valueOf(sp.getString("wp_max_accuracy_radius", String.valueOf(50)));
                skipDistance = Integer.valueOf(sp.getString("wp_skip_distance", String.valueOf(100)));
                fixNr = Integer.valueOf(sp.getString("gps_fix_nr", String.valueOf(0)));
                minSatellites = Integer.valueOf(sp.getString("gps_min_satellites", String.valueOf(0)));
                minSnr = Integer.valueOf(sp.getString("gps_min_snr", String.valueOf(0)));
                ledOn = Integer.valueOf(sp.getString("gps_led_notification", String.valueOf(0))).intValue() == 1;
                controlBluetoothApp = Integer.valueOf(sp.getString("enable_bluetooth_gps_app_control", String.valueOf(0))).intValue() == 1;
                timestampSource = Integer.valueOf(sp.getString("waypoint_timestamp_type", String.valueOf(0)));
                // canStart becomes true only after every preference was read. A parse failure
                // leaves it false and shows a toast.
                canStart = true;
            } catch (Exception e) {
                showMessage(getString(R.string.T_Could_not_get_Log_Prefs));
            }
            Intent intent = new Intent(getApplicationContext(), Sgps.class);
            String message;
            if (mode.equals("singleWP")) {
                intent.putExtra("GetPointManually", true);
                // A manual waypoint gets 120,000 ms more than the adjusted timeout.
                intent.putExtra("GPStimeout", timeout + 120000);
                message = getString(R.string.T_Getting_manual_waypoint);
            } else if (mode.equals("TrackingOn")) {
                message = "";
            } else {
                message = "";
                // Modes other than "singleWP" and "TrackingOn" do not start the service.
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
                // Above API 25 the service must be started as a foreground service.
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
        // Result code 3 reports that route data changed, even when a running task makes this start
        // a no-op.
        updateResultCode(3);
        if (clearRouteTask == null || clearRouteTask.getStatus() != AsyncTask.Status.RUNNING) {
            clearRouteTask = new ClearRouteTask(clearAll);
            clearRouteTask.execute();
        }
    }
    private double shownZoom = 0;
    private int trackOverlayIndex = 0;

    /**
     * Shows the details of one waypoint with its thumbnails. The call is ignored while dialogBusy
     * is set. wpRouteId and wpId are copied into fields because the Edit and Delete listeners read
     * them from there.
     */
    public void showMapDialog(IGeoPoint geoPoint, int wpRouteId, int wpId, String destName, String destDesc, boolean planningMode)
    {
        if (dialogBusy) return;

        dialogRouteId = wpRouteId;
        dialogWaypointId = wpId;

        // info[0] is the dialog text, and info[1] the comma-separated photo list of the waypoint.
        String[] info = buildWaypointInfo(geoPoint, wpRouteId, wpId, destName, destDesc, planningMode);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(destName);
        builder.setPositiveButton(R.string.OK,  null);

        // Edit and Delete are offered only for the internal database, and only while screenshotMode
        // is false.
        if ((!useExternalDb) && (!screenshotMode))
        {
            builder.setNeutralButton(R.string.Edit, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    openWaypointEditor(dialogRouteId, dialogWaypointId);
                }
            });

            builder.setNegativeButton(R.string.Delete, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {

                    confirmDeleteWaypoint(dialogRouteId, dialogWaypointId);
                }
            });
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogLayout = inflater.inflate(R.layout.mapdialog, null);
        final TextView textView = (TextView) dialogLayout.findViewById(R.id.text);
        textView.setText(info[0]);
        ArrayList<String> imgs = new ArrayList<>();
        boolean img_exist = false;
        // An empty photo field gives no thumbnails. Otherwise the names are split on commas with
        // optional spaces around them.
        if (!info[1].equals(""))
        {
            img_exist = true;
            List<String> items = Arrays.asList(info[1].split("\\s*,\\s*"));
            imgs = new ArrayList<>(items);
        }
        if (img_exist)
        {
            final HorizontalScrollView scrollView = (HorizontalScrollView) dialogLayout.findViewById(R.id.images);
            final LinearLayout imageContainer = (LinearLayout) dialogLayout.findViewById(R.id.imageContainer);
            // The side is 75 + 2 * 1 = 77 px. The padding of thumbBorder on every side leaves a 1 px
            // black frame around a 75 px image. The same params object is shared by all
            // thumbnails.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbSize + (2 * thumbBorder), thumbSize + (2 * thumbBorder));
            // Thumbnails are added from the last name to the first. Each view's id is its position
            // in the name list.
            for (int i = imgs.size() - 1; i >= 0; i--)
            {
                CcustomViews.RefImageView imageView = new CcustomViews.RefImageView(this);
                lp.setMargins(0, 0, thumbMargin, 0);
                imageView.setLayoutParams(lp);
                imageView.setBackgroundColor(Color.BLACK);
                imageView.setPadding(thumbBorder, thumbBorder, thumbBorder, thumbBorder);
                // A thumbnail that cannot be loaded shows the placeholder image instead.
                Drawable d = BitmapLoader.loadThumbnailDrawable(tripId, imgs.get(i));
                if (d == null)
                {
                    imageView.setImageResource(R.drawable.img_no_thumb);
                }
                else
                {
                    imageView.setImageDrawable(d);
                }

                imageView.setRefName(imgs.get(i));

                imageView.setId(i);

                imageView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Pressing tints the thumbnail, and lifting or cancelling clears the tint.
                        // Returning false lets the click listener still fire.
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            ((CcustomViews.RefImageView) v).setColorFilter(0x44E79B0E, PorterDuff.Mode.SRC_ATOP);
                        }
                        if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
                        {
                            ((CcustomViews.RefImageView) v).setColorFilter(null);
                        }

                        return false;
                    }
                });
                final AmapOsm owner = this;
                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Opening the gallery needs storage permission. A refusal goes through
                        // request code 130, which asks the user to choose again.
                        if (requestWritePermission(130))
                        {
                            // This uses the wpRouteId and wpId passed to this call, not the dialogRouteId
                            // and dialogWaypointId fields.
                            BitmapLoader.openGallery(owner, externalDbPath, ((CcustomViews.RefImageView) v).getRefName(), datetimeUnit, wpRouteId, wpId);
                        }
                    }
                });
                imageContainer.addView(imageView);
            }
            scrollView.setVisibility(View.VISIBLE);
        }

        // The dialog is kept in alertDialog so that request 117 in onActivityResult can dismiss
        // it.
        alertDialog = builder.create();
        alertDialog.setView(dialogLayout, 0, getResources().getInteger(R.integer.Alert_dialog_custom_view_margin_top), 0, 0);
        alertDialog.show();

    }

    private void rebuildTileSources(boolean setMapOverlayCollection) {
        // Builds the base tile provider chain and, on the first call, the seamark overlay. It then
        // installs the provider on the map, replacing and detaching the old one.
        Context ctx = getApplicationContext();

        // The old provider is detached first, so its loaders stop before the new chain takes over.
        if (mapView.getTileProvider() != null) mapView.getTileProvider().detach();

        // tileCache is the receiver registrar and tileWriter the network-availability check handed
        // to every provider below.
        final SimpleRegisterReceiver tileCache = new SimpleRegisterReceiver(ctx);
        final NetworkAvailabliltyCheck tileWriter = new NetworkAvailabliltyCheck(ctx);
        ITileSource onlineTileSource = null;

        // The three Bing styles are stored in App's primary, secondary and tertiary slots. Each
        // tile source object is then built once per process and reused on later rebuilds.
        if (mapName.startsWith("BING_"))
        {
            BingMapTileSource bingTileSource;

            if (mapName.endsWith("AERIAL"))
            {
                onlineTileSource = ((App) getApplication()).getPrimary();
                if (onlineTileSource == null)
                {
                    BingMapTileSource.setBingKey("YOUR_BING_MAPS_KEY");
                    bingTileSource = new BingMapTileSource(null);
                    onlineTileSource = bingTileSource;
                    bingTileSource.setStyle("Aerial");
                    ((App) getApplication()).setPrimary(bingTileSource);
                }
            }

            if (mapName.endsWith("ROAD"))
            {
                onlineTileSource = ((App) getApplication()).getSecondary();
                if (onlineTileSource == null)
                {
                    BingMapTileSource.setBingKey("YOUR_BING_MAPS_KEY");
                    bingTileSource = new BingMapTileSource(null);
                    onlineTileSource = bingTileSource;
                    bingTileSource.setStyle("Road");
                    ((App) getApplication()).setSecondary(bingTileSource);
                }
            }

            if (mapName.endsWith("HYBRID"))
            {
                onlineTileSource = ((App) getApplication()).getTertiary();
                if (onlineTileSource == null)
                {
                    BingMapTileSource.setBingKey("YOUR_BING_MAPS_KEY");
                    bingTileSource = new BingMapTileSource(null);
                    onlineTileSource = bingTileSource;
                    bingTileSource.setStyle("AerialWithLabels");
                    ((App) getApplication()).setTertiary(bingTileSource);
                }
            }
        }

        // Other names are looked up in TileSources by key.
        ITileSource tileSource = (onlineTileSource == null) ? TileSources.getTileSourceByKey(mapName) : onlineTileSource;

        //Offline Map Functions start here

        OnlineTileSourceBase incompatibleStaticTileSource = TileSources.ARCHIVE;
        MapTileFileStorageProviderBase protocolStaticTileProvider;
        if (Build.VERSION.SDK_INT >= 10) {
            // The cache provider reads previously downloaded tiles of the chosen source. From API
            // 10 it uses the SQLite cache.
            protocolStaticTileProvider = new MapTileSqlCacheProvider(tileCache, tileSource);
        }
        else {
            protocolStaticTileProvider = new MapTileFilesystemProvider(tileCache, tileSource);
        }

        // init master maps list on first load
        if (setMapOverlayCollection) {
            loadDeactivatedArchives();
        }

        final List<IArchiveFile> files = new ArrayList<>();
        final List<File> compatibleMapsList = new ArrayList<>();
        final List<String> allMapsList = new ArrayList<String>();
        activeArchives = new ArrayList<>();
        String defaultAndroidDir = org.osmdroid.config.Configuration.getInstance().getOsmdroidBasePath().getAbsolutePath();
        File dirAndroid = new File(defaultAndroidDir);
        File dirAndroidExt = null;
        // The extra folder is scanned only when set and different from the default folder, so the
        // same files are not listed twice.
        if ((!additionalMapPath.equals("")) && (!additionalMapPath.equals(defaultAndroidDir))) dirAndroidExt = new File(additionalMapPath);

        if (dirAndroid.exists() || ((dirAndroidExt != null) && dirAndroidExt.exists()))
        {
            FilenameFilter filter = new FilenameFilter()
            {
                public boolean accept(final File pDir, final String pFilename)
                {
                    // Extensions are compared in lower case, so ".ZIP" and ".zip" are both
                    // accepted.
                    return pFilename.toLowerCase().endsWith(".gemf") || pFilename.toLowerCase().endsWith(".mbtiles") || pFilename.toLowerCase().endsWith(".zip") || pFilename.toLowerCase().endsWith(".sqlite") || pFilename.toLowerCase().endsWith(".map");
                }
            };

            List<String> filesList = new ArrayList<>();
            if (dirAndroid.exists())
            {
                String gemfFiles[] = dirAndroid.list(filter);
                if (gemfFiles != null)
                {
                    for (String gemfFile1 : gemfFiles)
                    {
                        filesList.add(gemfFile1);
                    }
                }
            }
            if ((dirAndroidExt != null) && dirAndroidExt.exists())
            {
                String gemfFiles[] = dirAndroidExt.list(filter);
                if (gemfFiles != null)
                {
                    for (String gemfFile : gemfFiles)
                    {
                        filesList.add(gemfFile + "#"); // # means additional path
                    }

                }
            }

            if (filesList.size() > 0)
            {
                // After a case-insensitive sort, the loop runs backwards, so activeArchives fills
                // in reverse order. The reverse further down restores ascending order, so [a.zip,
                // B.mbtiles] ends up listed as a, then B.
                Collections.sort(filesList, String.CASE_INSENSITIVE_ORDER);

                for (int j = filesList.size() - 1; j >= 0; j--)
                {
                    String gemf = filesList.get(j);
                    String onOff = "";
                    File dirAdd;
                    if (gemf.endsWith("#"))
                    {
                        // The marker is stripped before opening. The " (ext)" suffix keeps equal
                        // names from the two folders apart in the lists.
                        gemf = gemf.substring(0, gemf.length() - 1);
                        onOff = " (ext)";
                        dirAdd = dirAndroidExt;
                    }
                    else {
                        dirAdd = dirAndroid;
                    }

                    if (gemf.toLowerCase().endsWith(".sqlite"))
                    {
                        DatabaseFileArchive sqliteArchive;
                        try
                        {
                            sqliteArchive = DatabaseFileArchive.getDatabaseFileArchive(new File(dirAdd, gemf));
                            // Tiles are served whatever source name the archive declares.
                            sqliteArchive.setIgnoreTileSource(true);
                            activeArchives.add(gemf + onOff);
                            // A deactivated archive is still opened and listed so it appears in
                            // the dialog, then closed right away and not added to files.
                            if (deactivatedArchives.contains(gemf + onOff))
                            {
                                sqliteArchive.close();
                            }
                        }
                        catch (Exception e)
                        {
                            sqliteArchive = null;
                        }
                        if ((sqliteArchive != null) && (!deactivatedArchives.contains(gemf + onOff)))
                        {
                            files.add(sqliteArchive);
                        }
                    }
                    if (gemf.toLowerCase().endsWith(".zip"))
                    {
                        ZipFileArchive zipArchive;
                        try
                        {
                            zipArchive = ZipFileArchive.getZipFileArchive(new File(dirAdd, gemf));
                            zipArchive.setIgnoreTileSource(true);
                            activeArchives.add(gemf + onOff);
                            if (deactivatedArchives.contains(gemf + onOff))
                            {
                                zipArchive.close();
                            }
                        }
                        catch (Exception e)
                        {
                            zipArchive = null;
                        }
                        if ((zipArchive != null) && (!deactivatedArchives.contains(gemf + onOff)))
                        {
                            files.add(zipArchive);
                        }
                    }
                    if (gemf.toLowerCase().endsWith(".mbtiles"))
                    {
                        MBTilesFileArchive mbTilesArchive;
                        try
                        {
                            mbTilesArchive = MBTilesFileArchive.getDatabaseFileArchive(new File(dirAdd, gemf));
                            activeArchives.add(gemf + onOff);
                            if (deactivatedArchives.contains(gemf + onOff))
                            {
                                mbTilesArchive.close();
                            }
                        }
                        catch (Exception e)
                        {
                            mbTilesArchive = null;
                        }

                        if ((mbTilesArchive != null) && (!deactivatedArchives.contains(gemf + onOff)))
                        {
                            files.add(mbTilesArchive);
                        }
                    }
                    if (gemf.toLowerCase().endsWith(".gemf"))
                    {
                        GEMFFileArchive gemfArchive;
                        try
                        {
                            gemfArchive = GEMFFileArchive.getGEMFFileArchive(new File(dirAdd, gemf));
                            activeArchives.add(gemf + onOff);
                            if (deactivatedArchives.contains(gemf + onOff))
                            {
                                gemfArchive.close();
                            }
                        }
                        catch (Exception e)
                        {
                            gemfArchive = null;
                        }
                        if ((gemfArchive != null) && (!deactivatedArchives.contains(gemf + onOff)))
                        {
                            files.add(gemfArchive);
                        }
                    }

                    //MAPSFORGE

                    if ((Build.VERSION.SDK_INT >= 14) && (gemf.toLowerCase().endsWith(".map")))
                    {
                        File file;
                        try
                        {
                            file = new File(dirAdd, gemf);
                            if (!file.exists() || !file.canRead()) {
                                file = null;
                            }

                            allMapsList.add(gemf + onOff);

                        }
                        catch (Exception e)
                        {
                            file = null;
                        }

                        if ((file != null) && (!deactivatedArchives.contains(gemf + onOff))) {
                            compatibleMapsList.add(new File(dirAdd, gemf));
                        }
                    }
                    //end mapsforge
                }
            }
        }
        //now handle these files

        final MapTileFileArchiveProvider archiveTileProvider;
        // The archive provider exists only when at least one archive opened and is active.
        if (files.size() > 0)
        {
            final IArchiveFile[] providersArray = files.toArray(new IArchiveFile[files.size()]);
            archiveTileProvider = new MapTileFileArchiveProvider(tileCache,
                    incompatibleStaticTileSource, providersArray);
        }
        else
        {
            archiveTileProvider = null;
        }

        Collections.reverse(activeArchives);

        List<MapTileModuleProviderBase> tileLoaders = new ArrayList<>();

        // The approximater builds missing tiles from other zoom levels of the archive and cache
        // providers added to it.
        MapTileApproximater dempf = new MapTileApproximater();

        if (files.size() > 0)
        {
            tileLoaders.add(archiveTileProvider);
            dempf.addProvider(archiveTileProvider);
        }

        if (compatibleMapsList.size() > 0)
        {
            final File[] compatibleMapsArray = compatibleMapsList.toArray(new File[compatibleMapsList.size()]);
            LocalMapsforgeProvider.init(getApplication());
            LocalMapsforgeProvider mapsForgeTileProviderun = new LocalMapsforgeProvider(
                    tileCache, TileSources.MAPSFORGE,
                    compatibleMapsArray,
                    defaultAndroidDir,
                    createTileSource());
            // A read error is reported but does not stop the rest of the chain. A Mapsforge
            // provider without usable maps is detached and left out.
            if (mapsForgeTileProviderun.hasReadError()) showMessage(getString(R.string.T_mapsforgeMap_could_not_be_read));
            if (mapsForgeTileProviderun.getMapCount() > 0)
            {
                tileLoaders.add(mapsForgeTileProviderun);
            }
            else
            {
                mapsForgeTileProviderun.detach();
            }
        }

        //incompatible archives list
        if (allMapsList.size() > 0)
        {
            // allMapsList was filled in descending order, so walking it backwards appends the
            // ".map" names in ascending order after the other archives.
            for (int k = allMapsList.size() - 1; k >= 0; k--)
            {
                activeArchives.add(allMapsList.get(k));
                deactivatedArchives.contains(allMapsList.get(k));
            }
        }
        saveDeactivatedArchives();

        // osmdroid's provider array tries these loaders in list order: archives, Mapsforge, cache,
        // approximater and, last, the network downloader.
        tileLoaders.add(protocolStaticTileProvider);
        dempf.addProvider(protocolStaticTileProvider);
        tileLoaders.add(dempf);
        tileLoaders.add(new MapTileDownloader(tileSource, createTileSource(), tileWriter));

        final MapTileProviderBase tileProvider2 = new ProviderTileOverlay(tileSource, tileCache, tileWriter,
                tileLoaders.toArray(new MapTileModuleProviderBase[tileLoaders.size()]));

        // Set map offline mode

        mapView.setUseDataConnection(!offlineMode);
        // The data connection setting is applied to the new provider, so offline mode survives a
        // rebuild.
        tileProvider2.setUseDataConnection(!offlineMode);

        // Only add the seamarks layer on first load:
        if (setMapOverlayCollection)
        {
            // The seamark chain has its own registrar and only a cache provider and a downloader,
            // without archives.
            final SimpleRegisterReceiver tileCache2 = new SimpleRegisterReceiver(ctx);
            OnlineTileSourceBase SEAMARKS_TILE_SOURCE = TileSources.OPEN_SEA_MAP;

            List<MapTileModuleProviderBase> tileLoaders2 = new ArrayList<>();

            if (Build.VERSION.SDK_INT >= 10) {
                tileLoaders2.add(new MapTileSqlCacheProvider(tileCache2, SEAMARKS_TILE_SOURCE));
            }
            else {
                tileLoaders2.add(new MapTileFilesystemProvider(tileCache2, SEAMARKS_TILE_SOURCE));
            }
            tileLoaders2.add(new MapTileDownloader(SEAMARKS_TILE_SOURCE, createTileSource(), tileWriter));

            final ProviderTileOverlay seafience = new ProviderTileOverlay(SEAMARKS_TILE_SOURCE, tileCache2, tileWriter,
                        tileLoaders2.toArray(new MapTileModuleProviderBase[tileLoaders2.size()]));

            mapOverlay = new TilesOverlay(seafience, this);
            // Transparent loading tiles let the base map show through while seamark tiles load.
            mapOverlay.setLoadingBackgroundColor(0);
            mapOverlay.setLoadingLineColor(0);
            mapOverlay.setEnabled(seaMapShown);
        }

        // mapOverlay comes from the first call with true, so a call with false requires that
        // earlier call.
        mapOverlay.setUseDataConnection(!offlineMode);

        updateCopyrightText();

        if (setMapOverlayCollection)
        {
            // The zoom limits and the initial zoom are set on the first build only. Later rebuilds
            // keep the user's view.
            mapView.getController().setZoom(minZoom);
            mapView.setMinZoomLevel(minZoom);
            mapView.setMaxZoomLevel(maxZoom);
        }
        mapView.setTileProvider(tileProvider2);

        if (offlineMode) showMessage(getString(R.string.T_map_OSM_is_in_offline_mode));
    }

    private void updateTakeWpButton(boolean active)
    {
        takeWpActive = active;
        ImageButton pointKindIcon = (ImageButton)findViewById(R.id.Take_WP);
        if (active) {
            pointKindIcon.setImageResource(R.drawable.cancel_icon_white);
        }
        else {
            pointKindIcon.setImageResource(R.drawable.plus_icon_white);
        }
    }

    private void updateZoomAndScale(boolean clear) {

        boolean zoomChanged = false;

        if (shownZoom != mapView.getZoomLevelDouble()) {
            zoomChanged = true;
        }

        if ((zoomChanged)
                || clear) {
            double zoom = mapView.getZoomLevelDouble();
            shownZoom = zoom;
            // The zoom label shows the integer part: a zoom of 12.7 reads "Zoom 12".
            String mapOszoom = "Zoom " + String.valueOf((int)zoom);
            infoTextBottom.setText(mapOszoom);
        }

        boolean centerLatChanged = false;

        IGeoPoint midpoint = mapView.getMapCenter();

        double centerLat = midpoint.getLatitude();

        // Latitude is tracked in whole degrees. A center at 47.9 stores 47, and mercatorScale is
        // computed at 47.5, the middle of that band.
        if (lastCenterLat != (int)centerLat) {
            centerLatChanged = true;
        }

        if ((zoomChanged)
                || centerLatChanged
                || (clear)) {
            if (centerLatChanged) {
                lastCenterLat = (int)centerLat;
                setMercatorScale(lastCenterLat + 0.5);
            }
        }
        else {
            return;
        }

        // The point at the right edge and half the height of the view. Its distance from the
        // centre is the ground span of half the screen width along the centre row.
        IGeoPoint rightMiddle = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight() / 2);

        double ww = midpoint.getLatitude();
        double lon = midpoint.getLongitude();
        double ui = rightMiddle.getLatitude();
        double yy = rightMiddle.getLongitude();
        // This ground distance becomes the scale text, in the configured unit.
        double distance = NavFormat.distanceKm(ww, lon, ui, yy);

        String unit = " km";
        // Kilometres become statute miles with factor 0.6213712 or nautical miles with 0.5398938.
        // German text uses "sm" for the nautical mile.
        if (distanceUnit == 1) {
            distance *= 0.6213712;
            unit = " mi";
        }
        else if (distanceUnit == 2) {
            distance *= 0.5398938;
            if (language.equals("de")) {
                unit = " sm"; // nautical mile
            }
            else {
                unit = " nm";
            }
        }

        String distanceStr = "";

        // Precision grows as the distance shrinks: 12.4 gives "12", 3.456 gives "3.5", 0.456 gives
        // "0.46" and 0.0456 gives "0.046". The formatted variants use the default locale's decimal
        // sign.
        if (distance > 10) {
            distanceStr = String.valueOf(Math.round(distance)) + unit;
        }
        else if (distance > 1) {
            distanceStr = String.format("%.1f", distance) + unit;
        }
        else if (distance > 0.1){
            distanceStr = String.format("%.2f", distance) + unit;
        }
        else {
            distanceStr = String.format("%.3f", distance) + unit;
        }

        if (!distanceStr.equals("")) scaleBar.setText(distanceStr);
    }

	private IGeoPoint storedPoint;
	private TextView textView;
	/**
	 * Zoom cap for zoomToTrack and for loads with fitToLocation, so short tracks are not shown at
	 * street level.
	 */
	private double restrictedMaxZoom = 13;
	private int mapMode;
	/**
	 * The destination whose id equals destinationFocus in destinationOnly mode. LoadTracksTask
	 * centers on it.
	 */
	private IGeoPoint replayPoint = null;
	private int updateCount = 0;
	private Point screenPoint = new Point();
	
	private void saveScreenshot(boolean forResult) {
		String result = "";
		// Nothing happens without write permission, not even finishWithScreenshot. With forResult
		// the toasts are suppressed, and the caller gets the saved path, or "" on any failure.
		if (requestWritePermission(202)) {
			try {
				boolean drawingCacheWasEnabled = mapView.isDrawingCacheEnabled();

				mapView.setDrawingCacheEnabled(true);
				// The drawing cache holds what the map view currently shows, including the
				// overlays.
				Bitmap mapBitmap = mapView.getDrawingCache();
				// Copy the cache bitmap before the cache setting is restored, because the cache
				// bitmap belongs to the view. All drawing goes onto the copy, so it must be mutable.
				Bitmap mapBitmap2 = mapBitmap.copy(Bitmap.Config.ARGB_8888, true);
				mapView.setDrawingCacheEnabled(drawingCacheWasEnabled);
				Canvas canvas = new Canvas(mapBitmap2);
				final int textSizeScaled = NavFormat.roundScaled(12, density);
				final int lineSizeScaled = NavFormat.roundScaled(1, density);
				Paint black = new Paint(Paint.ANTI_ALIAS_FLAG);
				black.setColor(Color.parseColor("#000000"));
				black.setTextAlign(Paint.Align.LEFT);
				black.setTextSize(textSizeScaled);
				Paint white = new Paint(black);
				white.setColor(Color.parseColor("#CCFFFFFF"));
				white.setStrokeWidth(lineSizeScaled);
				String newLineCharacter = "\n";
				String copyrightText = ((TextView) findViewById(R.id.mapcopyright)).getText().toString();
				String[] cText = copyrightText.split(newLineCharacter);
				Rect bounds = new Rect();
				// Padding is a third of the scaled text size: 36 px text gives 12 px of padding.
				int padding = textSizeScaled / 3;

				// Find the longest copyright line to measure
				int maxLength = 0;
				String longestLine = "";
				for (String line : cText) {
					if (line.length() > maxLength) {
						maxLength = line.length();
						longestLine = line;
					}
				}
				white.getTextBounds(longestLine, 0, maxLength, bounds);
				int w = (bounds.width()) + padding * 2;
				int h = (bounds.height() * cText.length) + (cText.length * padding) + padding * 2;

				Bitmap textbmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas2 = new Canvas(textbmp);
				Paint p = new Paint();
				p.setColor(Color.parseColor("#A0FFFFFF"));
				p.setStyle(Paint.Style.FILL);
				canvas2.drawPaint(p);

				// The first baseline sits one text size plus padding below the top, and each
				// further line moves down by the same amount.
				int yTextPosition = textSizeScaled + padding;
				for (String line : cText) {
					canvas2.drawText(line, padding, yTextPosition, black);
					yTextPosition += textSizeScaled + padding;
				}

				canvas.drawBitmap(textbmp, mapBitmap2.getWidth() - textbmp.getWidth(),
						mapBitmap2.getHeight() - textbmp.getHeight(), null);

				// Watermark in the top-left corner
				Rect textBounds = new Rect();
				String watermarkText = "Created by " + getString(R.string.app_name) + " - mapapp.example";
				white.getTextBounds(watermarkText, 0, watermarkText.length(), textBounds);
				int w2 = textBounds.width() + padding * 2;
				// The watermark box adds one more padding below the text.
				int h2 = textBounds.height() + padding + padding * 2;

				Bitmap textbmp2 = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
				Canvas canvas3 = new Canvas(textbmp2);
				canvas3.drawPaint(p);
				canvas3.drawText(watermarkText, padding, textSizeScaled + padding, black);
				canvas.drawBitmap(textbmp2, 0, 0, null);

				// An empty result means saving failed. The same "" goes back to the caller in
				// screenshot mode.
				result = BitmapLoader.saveScreenshot(this, mapBitmap2);
				if (!result.equals("")) {
					if (!forResult) {
						showMessage(String.format(getString(R.string.T_Screenshot_saved_as), result));
					}
				} else {
					if (!forResult) {
						showMessage(
								getString(R.string.T_Could_not_save_screenshot));
					}
				}
			} catch (Exception ex) {
				if (!forResult) {
					showMessage(
							getString(R.string.T_Could_not_save_screenshot));
				}
			}
			if (forResult) {
				// In screenshot mode the activity ends here with result 1 and the saved path, even
				// when the path is empty.
				finishWithScreenshot(result);
			}
		}

	}

	private void confirmDeleteTiles() {
		// The confirmation is shown only when at least one cache entry is checked.
		boolean atLeastOne = false;
		for (int i=0;i< mapSelected.length;i++) {
			if (mapSelected[i]) {
				atLeastOne = true;
				break;
			}
		}	
		if (atLeastOne) {
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(
					this);
			confirmDialog.setTitle(R.string.D_T_OSM_Ask_Delete_Tiles_from_Cache);
			confirmDialog.setMessage(R.string.D_M_OSM_Ask_Delete_Tiles_from_Cache);
			confirmDialog.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							deleteSelectedMaps();
						}
					});
			confirmDialog.setNegativeButton(R.string.Cancel, null);
			confirmDialog.show();
		} else {
			showMessage(getString(R.string.T_map_OSM_no_maps_selected));
		}
	}

	private void resetView() {
		// Menu item 27 ("clean cache") lands here. It only starts the scan, and deletion follows
		// from the dialogs.
		startCacheScan();
	}

	private void loadDestinations2(boolean addOnly) {

		final MarkerOverlay infoOverlay;
		SQLiteDatabase dbl = null;
		Cursor rs = null;
		infoOverlay = new MarkerOverlay(markerDrawable);
		if (useExternalDb) {
			// An external database is opened read-write for this call and closed in the finally
			// block.
			dbl = SQLiteDatabase.openDatabase(externalDbPath, null,
					SQLiteDatabase.OPEN_READWRITE);
		} else {
			dbl = ((App) getApplication()).getDatabase().getReadableDatabase();
		}
		if (dbl != null) {
			dbl.beginTransaction();
			try {
				rs = dbl.rawQuery("SELECT dst_id FROM trip WHERE id=" + 1
						+ " LIMIT 1", null);
				if (rs.moveToFirst()) {
					// A dst_id of 0 means no active destination and clears centerPoint.
					if (rs.getInt(rs.getColumnIndex("dst_id")) > 0) {
						destinationId = rs.getInt(rs.getColumnIndex("dst_id"));
					} else {
						destinationId = 0;
						centerPoint = null;
					}
				}
				rs.close();
				rs = dbl.rawQuery("SELECT * FROM destinations ORDER BY id DESC",
						null);
				if (rs.moveToFirst()) {
					do {
						destinationName = rs.getString(rs
								.getColumnIndex("name"));
						GeoPoint geopoint = new GeoPoint(rs.getDouble(rs.getColumnIndex("lat")),
										   				rs.getDouble(rs.getColumnIndex("lng")));
						if (destinationId > 0) {
							if (rs.getInt(rs.getColumnIndex("id")) == destinationId) {
								centerPoint = geopoint;			
							}
						}
						if (destinationOnly) {
							if (destinationFocus > 0) {
								if (rs.getInt(rs.getColumnIndex("id")) == destinationFocus) {
									replayPoint = geopoint;			
								}
							}
						}
						// Destinations become kind-6 markers with accuracy -1 and route id -1,
						// their name as the note and no photo tags. The tap handler relies on the
						// negative route id.
						DestinationItem marker = new DestinationItem(geopoint, -1,
										   6, "", "",
												destinationName, "", -1, rs.getInt(rs.getColumnIndex("id")), "");
						infoOverlay.addItem(marker);
					} while (rs.moveToNext());
				}
				rs.close();
				dbl.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				dbl.endTransaction();
				if (useExternalDb) {
					dbl.close();
				}
			}
		}
		// populate must run after the last addItem, so ItemizedOverlay knows the item count.
		infoOverlay.refresh();
		// Append the line and marker overlays on first load, else replace them in their slots
		if (addOnly || 
			(destinationOverlayIndex< 0) || (lineOverlayIndex< 0) ||  
			(destinationOverlayIndex > mapView.getOverlays().size()-1) ||
			(lineOverlayIndex > mapView.getOverlays().size()-1)) {
			// The line overlay is added just before the marker overlay, so destination markers
			// draw over the line.
			mapView.getOverlays().add(new LineOverlay());
			lineOverlayIndex= mapView.getOverlays().size()-1;
			mapView.getOverlays().add(infoOverlay);
			destinationOverlayIndex = (mapView.getOverlays().size()-1);
		} else {
			// Remove the destination overlay before the line overlay. When both were appended
			// together the destination overlay has the higher index, so removing it first leaves
			// lineOverlayIndex pointing at the line overlay.
			mapView.getOverlays().remove(destinationOverlayIndex);
			mapView.getOverlays().remove(lineOverlayIndex);
			mapView.getOverlays().add(lineOverlayIndex, new LineOverlay());
			mapView.getOverlays().add(destinationOverlayIndex, infoOverlay);
		}
		mapView.invalidate();
		updateInfoVisibility();
	}
	
	public void toggleTracking () {
		// The new state is stored before the service is told. The service is only started or sent
		// the tracking_off broadcast while loggingActive is set.
		trackingOn = !trackingOn;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditorPrefuse = settings.edit();
		// The new state is persisted as "tracking_on".
		prefEditorPrefuse.putBoolean("tracking_on", trackingOn);
		prefEditorPrefuse.commit();
		updateTrackingButton();
		if (loggingActive) {
			if (trackingOn) {
				startGpsService("TrackingOn");
				showMessage(getString(R.string.T_Switch_tracking_on ));
			} else {
				Intent intent = new Intent(
						"ldl_bc-to-gpsservice");
				intent.putExtra("request", "tracking_off");
				sendBroadcast(intent);
				showMessage(getString(R.string.T_Switch_tracking_off ));
			}
		}
	}
	
	private void confirmCancelWaypoint() {
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
		confirmDialog.setTitle(R.string.D_T_Cancel_Waypoint);
		confirmDialog.setMessage(R.string.D_M_Cancel_Waypoint);
		confirmDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				cancelWaypoint();
			}
		});
		confirmDialog.setNegativeButton(R.string.Cancel, null);
		confirmDialog.show();
	}
	
	private void openMapSettings() {
		// Adds one to the free-version destination counter that ensureStorageSpace reads.
		FreeVersionDialogs.addTripDestinations(1, this);
	}

	private void selectMapSource(int index) {
		String sourceName = "";
		// The index refers to the same getSourceNames list shown in showMapChooser.
		sourceName = ((String[]) TileSources.getSourceNames().get(index))[0];
		mapName = sourceName;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditorPrefuse = settings.edit();
		prefEditorPrefuse.putString("OSMcurrentMapSource", mapName);
		prefEditorPrefuse.commit();
		// rebuildTileSources(false) keeps the seamark overlay and the zoom limits and swaps only
		// the base provider chain.
		rebuildTileSources(false);
	}
	
	private void zoomToTrack(boolean animate){	
        if (boundingBox != null) {
    		// The maximum zoom is capped during the fit, so small tracks stop at
    		// restrictedMaxZoom. The margin is 50 dp scaled to pixels.
    		mapView.setMaxZoomLevel(restrictedMaxZoom);
    		mapView.zoomToBoundingBox(boundingBox,animate,NavFormat.roundScaled(50.0F,density));
    		mapView.setMaxZoomLevel(maxZoom);
    		boundsFitPending = false;
    		// After a fit, new fixes recenter the map again.
    		followFix = true;
    	}
	}

	private void setTileExpirationDays(int days) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt("addOsmMapTileExpirationDays", days);
		editor.commit();
		// Applied right away to osmdroid with the same day-to-millisecond conversion as in
		// onCreate. Negative values from the signed input are stored as entered.
		org.osmdroid.config.Configuration.getInstance().setExpirationExtendedDuration(days * 24L * 60 * 60 * 1000);	
		showMessage(getString(R.string.T_map_OSM_extended_expiration_time_set));
	} 
	
	private void centerOn2(IGeoPoint agpt) {
		// Jumps without animation. centerOn animates instead.
		mapView.getController().setCenter(agpt);				
	}
	
	public void showDestinationDialog(final int dstIndex, final IGeoPoint dstPoint, String dstName) {
		// dstIndex is the destination's row id. Comparing it with destinationId decides between
		// Load and Remove.
		if (!dialogBusy) {
			AlertDialog.Builder alertDialog= new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.D_T_destination)+": " + dstName);
		    alertDialog.setPositiveButton(R.string.OK, null);
		    // With an external database, or while screenshotMode is set, only the OK button is
		    // offered. Otherwise the neutral button loads this destination, or removes it if it is
		    // already the current one.
		    if (!useExternalDb) {
			    if (!screenshotMode) {
			    	if (dstIndex!= destinationId) {
			    		alertDialog.setNeutralButton(getString(R.string.Load), new DialogInterface.OnClickListener(){
			    			public void onClick(DialogInterface dialog, int which) {
			    				setDestination(dstIndex, dstPoint);	      
			    			} 
				    	});
			    	} else {
			    		alertDialog.setNeutralButton(getString(R.string.Remove), 
				    			new DialogInterface.OnClickListener(){
				    				public void onClick(DialogInterface dialog, int which) {
				    					resetDestination();     
				    				} 
					    	});
			    	}
			    	alertDialog.setNegativeButton(R.string.Delete, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							deleteDestination(dstIndex);
						}
					});
			    }
		    }
		    // onlyPos true leaves out the distance to the destination, since this point may be the
		    // destination itself.
		    String msg = describePoint(dstPoint, true);
		    String destinationInfo = getDestinationInfo(dstIndex);
		    if (!destinationInfo.trim().equals("")) {
		    	msg += "\n--------------------\n"+destinationInfo;
		    }  
		    LayoutInflater factory = LayoutInflater.from(this);
		    final View textEntryView = factory.inflate(R.layout.mapdialog, null);
		    ((TextView) textEntryView.findViewById(R.id.text)).setText(msg);
		    AlertDialog dlg = alertDialog.create();
		    dlg.setView(textEntryView,0, getResources().getInteger(R.integer.Alert_dialog_custom_view_margin_top), 0, 0);
		    dlg.show();
		}
	}
	
	private void requestLocation(int aSailingMode, int anAccuracyCode) {
		NetworkAvailabliltyCheck lh = new NetworkAvailabliltyCheck(getApplicationContext());
		// Reporting and the refresh scheduled after 5000 ms only happen when lh.getNetworkAvailable() returns true.
		if (lh.getNetworkAvailable()) {
			UsageTracker.startReport(getApplicationContext(), aSailingMode, anAccuracyCode, sailingMode, 1);
			refreshHandler.postDelayed(refreshAction, 5000);		
		}
	}

	private void showMessage(String aMessage) {
		// Toasts use the long duration and are shown on the calling thread, which is the UI thread
		// for every caller here.
		Toast toast = Toast.makeText(this, aMessage,
				Toast.LENGTH_LONG);
		toast.show();	
	}
	
	private void setTrackingHintShown(boolean dontShowAgain) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor prefEditor = settings.edit();
    	if (dontShowAgain) {
        	// The hint preferences are strings "yes" and "no", not booleans, and
        	// shouldShowTrackingHint compares with "yes".
        	prefEditor.putString("showTrackingHint", "no");
    	} else {
        	prefEditor.putString("showTrackingHint", "yes");
    	}
    	prefEditor.commit();
	}
	
	private void cancelClearRouteTask() {
		// Only a running task is cancelled. A finished one needs nothing.
		if (clearRouteTask != null) {
			if (clearRouteTask.getStatus() == AsyncTask.Status.RUNNING) {
				clearRouteTask.cancel(true);
			}
		}
	}
	
	private void onStoragePathChanged(String filename) {
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor prefEditorPrefuse = settings.edit();
		// The path is stored and the activity ends on OK. getStorageBasePath reads the stored
		// value afterwards.
		prefEditorPrefuse.putString("OSMtilesStorageBasePath", filename);
		prefEditorPrefuse.commit();
    	final AlertDialog.Builder offlineDialog = new AlertDialog.Builder(this);
    	offlineDialog.setTitle(R.string.D_T_OSM_Tiles_Storage_Change);
    	offlineDialog.setMessage(R.string.D_M_OSM_Tiles_Storage_Change);
    	offlineDialog.setPositiveButton(R.string.OK,
    			new DialogInterface.OnClickListener() {

    				public void onClick(DialogInterface dialog, int which) {
    					finish();
    				}
    			});
    	offlineDialog.setNegativeButton(R.string.Cancel, null);
    	offlineDialog.show();
	}

	private void cancelScanTask() {
		if (cacheTask != null) {
			if (cacheTask.getStatus() == AsyncTask.Status.RUNNING) {
				cacheTask.cancel(true);
			}
		}
	}

	private void showExpirationDialog(int previousDays) {
		AlertDialog.Builder setExpirationDialog = new AlertDialog.Builder(
				this);
		setExpirationDialog.setTitle(R.string.D_T_map_OSM_Additional_Tile_Expiration_Days);
		final EditText inputDays = new EditText(this);
		inputDays.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		// At most three characters in signed number input, so values from -99 to 999.
		inputDays.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		inputDays.setGravity(Gravity.CENTER);
		inputDays.setText(String.valueOf(previousDays));
		inputDays.setSelection(inputDays.getText().length());
		setExpirationDialog.setView(inputDays);
		inputDays.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
							InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}

		});
		setExpirationDialog.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// Empty or unparsable input stores 0 days, so no extra expiration.
						int days = 0;
						try {
							days = Integer.parseInt(inputDays.getText()
									.toString());
						} catch (Exception ex) {
						}
						setTileExpirationDays(days);
						dialog.dismiss();
					}
				});
		setExpirationDialog.setNegativeButton(R.string.Cancel, null);
		setExpirationDialog.show();
	}
	
	private void setPositionHintShown(boolean dontShowAgain) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor prefEditor = settings.edit();
    	if (dontShowAgain) {
        	prefEditor.putString("mapShowCurrentPositionHint", "no");
    	} else {
        	prefEditor.putString("mapShowCurrentPositionHint", "yes");
    	}
    	prefEditor.commit();
	}

	private void setLastMapView(boolean classic) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor prefEditor = settings.edit();
    	if (classic) {
        	// classic true stores 0, which isLegacyMapView does not treat as the old map view.
        	prefEditor.putInt("lastMapView",0);
    	} else {
        	prefEditor.putInt("lastMapView",1);    		
    	}
    	prefEditor.commit();
	}
	
	public String getDestinationInfo(int destinationId) {
		// Reads the stored description text of a destination. showDestinationDialog appends it
		// when it is not blank.
		return TripDatabase.getDestinationDesc(((App) getApplication()).getDatabase()
				.getReadableDatabase(), destinationId);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showPopupMenu(View showAt) {
		PopupMenu mymenu = new PopupMenu(this, showAt);
		populateMenu(mymenu.getMenu());
		// noOpInit runs after the items are added and before the menu is shown.
		noOpInit();
		mymenu.show();
		mymenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				return handleMenuAction(arg0.getItemId());
			}
		});

	}	

	private TextView infoText;
	
	boolean updatePending = false;
	
	// repeats itself every 6.2 seconds
	public final Runnable statusRunnable = new Runnable() {
		@Override
		public void run() {
			resetTrackInfo();
			// The loop keeps rescheduling itself until statusRunnable is removed from
			// uiHandler. resetTrackInfo runs before the next post, so a slow update pushes every
			// later run back.
			uiHandler.postDelayed(statusRunnable, 6200L);
		}
	};
	
	private Handler mainHandler = new Handler();
	
	public String describePoint(IGeoPoint p, boolean onlyPos){
		StringBuilder content = new StringBuilder();
		
		// list[0] is the main coordinate text. list[1] is a second form that may be empty, and it
		// is then left out with its separator.
		String[] list=NavFormat.formatCoordinates(p.getLatitude(), p.getLongitude(), coordFormat, language, onlyPos);
		content.append(list[0]);
		
		if(!list[1].equals(""))
		{
			content.append(" / ");
			content.append(list[1]);
		}
		
			
		if(lastPoint != null){
			content.append("\n--------------------\n");
			// The wording depends on what was loaded: a single waypoint, a single route or the
			// whole trip.
			if(shownWaypointId==0){
				if(shownRouteId==0)
					content.append(getString(R.string.Distance_from_last_trip_WP));
				else
					content.append(getString(R.string.Distance_from_last_route_WP));
			}
			else{
				content.append(getString(R.string.Distance_to_WP));
			}
			
			content.append(":\n\n");
			// The bearing runs from lastPoint to the described point, and the distance goes
			// through formatDistance in the chosen unit.
			content.append(NavFormat.formatBearing(lastPoint.getLatitude(), lastPoint.getLongitude(), p.getLatitude(), p.getLongitude()));
			content.append(" / ");
			content.append(NavFormat.formatDistance(NavFormat.distanceKm(lastPoint.getLatitude(), lastPoint.getLongitude(), p.getLatitude(), p.getLongitude()), distanceUnit, language));
		}
		
		if(!onlyPos){
			// The destination block is skipped when p is the centerPoint object itself, which a
			// reference comparison detects.
			if(centerPoint != null && centerPoint != p){
				content.append("\n--------------------\n");
				content.append(getString(R.string.Distance_Position_to_Destination));
				content.append(":\n\n");
				content.append(NavFormat.formatBearing(p.getLatitude(), p.getLongitude(), centerPoint.getLatitude(), centerPoint.getLongitude()));
				content.append(" / ");
				content.append(NavFormat.formatDistance(NavFormat.distanceKm(p.getLatitude(), p.getLongitude(), centerPoint.getLatitude(), centerPoint.getLongitude()), distanceUnit, language));
			}
		}
		
		return content.toString();
	}
	
	@TargetApi(23)
	private boolean ensureLocationPermission(int requestResult)
	{
		// Below API 23 the permission comes at install time, so the method returns true there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
			// The rationale result is not used. The request always goes out, and false is returned
			// until the callback arrives.
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,}, requestResult);
			return false;
		}
		else
		{
			return true;
		}
	}
	
	private void centerOn(IGeoPoint p)
	{
		// Animated move. Used for live fixes and non-track reloads so the view glides to the
		// point.
		mapView.getController().animateTo(p);	
	}
	
	private Bitmap loadIcon(String photoX){		
		// Builds the photo marker bitmap from a photo tag of this trip, at iconSize with
		// markerBorder. MarkerOverlay calls it while drawing photo groups.
		return BitmapLoader.createMarkerBitmap(this, tripId, photoX, iconSize, markerBorder);
	}	
	
	private void confirmDeleteWaypoint(final int routeId, final int wpId){		
		// Row ids start at 1, so zero or negative ids mean no waypoint is selected.
		if(wpId <= 0 || routeId <= 0){
			showMessage(getString(R.string.T_No_waypoint_to_be_deleted));
			return;
		}
		
		SQLiteDatabase db = ((App)getApplication()).getDatabase().getWritableDatabase();			
		final boolean[] flags = TripDatabase.getWaypointNavFlags(db, routeId, wpId);
		
		// Flag 1 on the active route blocks deletion while logging and tracking run there.
		if(flags[1] && loggingActive && trackingOn && (routeId == activeRouteId))
		{
			// not allowed to delete last waypoint while track is recorded
			showMessage(getString(R.string.T_last_WP_can_not_be_deleted_while_track));
		}
		else
		{
			// build questions on deletion depending on  
			// nav relevance of this waypoint
			StringBuilder message = new StringBuilder();
			message.append(getString(R.string.D_M_Delete_this_waypoint));
			boolean m2Asked=false;
			boolean m3Asked=false;	
			boolean doubleCorrection = false;
			
			// Flags 0 and 2 together add the second question, and flags 1 and 3 the third. When
			// neither question was added, but flag 2 or 3 is set, doubleCorrection is passed
			// instead.
			if(flags[0] && flags[2]){
				message.append("\n\n");
				message.append(getString(R.string.D_M2_Delete_this_waypoint));
				m2Asked=true;
			}
			if(flags[1] && flags[3]){
				message.append("\n\n");
				message.append(getString(R.string.D_M3_Delete_this_waypoint));
				m3Asked=true;
			}
			else if(!m2Asked && !m3Asked && (flags[2] || flags[3])){
				doubleCorrection = true;
			}
			
			final boolean m2Answer = m2Asked;
			final boolean m3Answer = m3Asked;
			final boolean dA = doubleCorrection;
			
			// Flag 0 or 1 makes the statistics task reload every route afterwards rather than only
			// dialogRouteId.
			final boolean clearTrack = flags[0] || flags[1];
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);		
			alert.setTitle(R.string.D_T_Delete_this_waypoint);
			alert.setMessage(message.toString());	
			alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int whichButton) {
					SQLiteDatabase db = ((App)getApplication()).getDatabase().getWritableDatabase();	
					
					// The answers go to deleteWaypoints as booleans, and the reload runs whether
					// or not the delete succeeded.
					if(TripDatabase.deleteWaypoints(db, routeId, wpId, m2Answer, m3Answer, dA))
					{
						showMessage(getString(R.string.T_waypoint_deleted));
					}
					else
					{
						showMessage(getString(R.string.T_waypoint_delete_error));
					}
					startClearRouteTask(clearTrack);		
				}
			});
			alert.setNegativeButton(R.string.Cancel, null);		
			alert.show();
		}		
	}
	
	private void cancelCacheDeleteTask()
	{
		if (cacheDeleteTask != null 
				&& cacheDeleteTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			cacheDeleteTask.cancel(true);
		}
	}
	
	private void hideStartHint(boolean hide)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		  
    	if(hide)
    	{
    		editor.putString("showOsmStartHint","no");
    	}
    	else
    	{
    		editor.putString("showOsmStartHint","yes");
    	}
		  editor.commit();
	}		
	
	public String[] buildWaypointInfo(IGeoPoint p, int clRouteId, int clWpId, String titleX, String hint, boolean withDetails){
		// Returns the dialog text, the raw photo list and "X" when details were requested.
		String[] ret = {"","",""};
		StringBuilder content = new StringBuilder();			
			
		double long0m = p.getLongitude();
		double lat0m = p.getLatitude();							

		String[] list=NavFormat.formatCoordinates(lat0m, long0m, coordFormat, language, false);
		content.append(hint);
		content.append("\n");
		content.append(list[0]);
		if(!list[1].equals(""))
		{
			content.append(" / ");
			content.append(list[1]);
		}
				
		SQLiteDatabase db;
		
		if(!useExternalDb){
			db = ((App)getApplication()).getDatabase().getReadableDatabase();	
		}				
		else{
				// With an external database, the file is opened read-write and closed below, on
				// either path.
				db = SQLiteDatabase.openDatabase(externalDbPath, null, SQLiteDatabase.OPEN_READWRITE);
		}

		// The strings from getWaypointInfo are parsed here. The leg distance and time come from
		// the database and are not computed from the coordinates.
		String[] si = TripDatabase.getWaypointInfo( db,  clRouteId,  clWpId, true);		
		// si[0] greater than zero means a previous waypoint exists. si[1] is its latitude and
		// si[2] its longitude, so the bearing runs from that point to p.
		if(Long.parseLong(si[0]) > 0){							
			// found	
					
			double prevLng = Double.parseDouble(si[2]);		
			double prevLat = Double.parseDouble(si[1]);				
			double legDistKm = Double.parseDouble(si[3]);		
			long legTimeMs = Long.parseLong(si[4]);
							
			StringBuilder lastInfo = new StringBuilder();				
													
			if(!sailingMode){
				lastInfo.append(getString(R.string.IE_lastDirection));
			}
			else{
				lastInfo.append(getString(R.string.IE_lastHeading));
			}
			
			lastInfo.append(": ");
			lastInfo.append(NavFormat.formatBearing(prevLat, prevLng, lat0m, long0m));
			lastInfo.append("\n");				
			lastInfo.append(getString(R.string.IE_lastDistance));
			lastInfo.append(": ");							
			lastInfo.append(NavFormat.formatDistance(legDistKm, distanceUnit, language));
			lastInfo.append("\n");
			lastInfo.append(getString(R.string.IE_lastSpeed));
			lastInfo.append(": ");
			lastInfo.append(NavFormat.formatSpeedAvg(legDistKm, legTimeMs, distanceUnit));				
				
			content.append("\n--------\n");
			content.append(lastInfo);
		}

		String photo = "";
		String desc = "";
		
		// Details are read for dialogRouteId and dialogWaypointId, which showMapDialog sets to the
		// same ids just before calling this.
		if (withDetails) {
			ret[2] = "X";
			
			if(db != null)
			{	
				Cursor c = null;
				db.beginTransaction();					
				
				try{
					c = db.rawQuery("SELECT * FROM " + LogDbHelper.tableNameForId(dialogRouteId)
							+ " WHERE id=" + String.valueOf(dialogWaypointId) + " LIMIT 1", null);
					if (c.moveToFirst()) {
						StringBuilder extAppend = new StringBuilder();
						StringBuilder extEngine = new StringBuilder();						
						
						if(sailingMode){
							int column_engine = c.getColumnIndex("ext_s_switch_engine");
								
							// The engine column holds 1 for an engine start and -1 for a stop.
							// Other values add no line.
							if( c.getInt(column_engine) == 1){
								extEngine.append("\n");
								extEngine.append(getString(R.string.ENGINE_START));
							}
							else if( c.getInt(column_engine) == -1){
								extEngine.append("\n");
								extEngine.append(getString(R.string.ENGINE_STOP));
							}
							
							String foresail = c.getString(c.getColumnIndex("s_foresail"));
							String mainsail = c.getString(c.getColumnIndex("s_mainsail"));
							String winddir = c.getString(c.getColumnIndex("s_winddir"));
							String windstr = c.getString(c.getColumnIndex("s_windstr"));
							String windstrb = c.getString(c.getColumnIndex("s_windstrb"));
							String seastate = c.getString(c.getColumnIndex("s_seastate"));
							String cloudage = c.getString(c.getColumnIndex("s_cloudage"));
							String weather = c.getString(c.getColumnIndex("s_weather"));
							String temp = c.getString(c.getColumnIndex("s_temp"));
							String pressure = c.getString(c.getColumnIndex("s_pres"));
							
							if(!foresail.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_ForeSail_T));
								extAppend.append(": ");
								// Stored sail codes map to display names through parallel arrays.
								// Foresail names also depend on the chosen foresail unit.
								final String[] databaseValuesFs = getResources().getStringArray(R.array.wp_s_DB_ForeSail);
								String[] foresailArray = NavFormat.getForeSailNames(this, unitForesail);
								extAppend.append(NavFormat.translateList(foresail, databaseValuesFs, foresailArray));	
							}
							
							if(!mainsail.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_MainSail_T));
								extAppend.append(": ");
								
								final String[] databaseValuesMs = getResources().getStringArray(R.array.wp_s_DB_MainSail);
								final String[] mainsailArray = getResources().getStringArray(R.array.wp_s_R_MainSail);
								extAppend.append(NavFormat.translateList(mainsail, databaseValuesMs, mainsailArray));
							}
							
							if(!winddir.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_WindDir_T));
								extAppend.append(": ");
								
								// indexOfString finds the stored code in the database array. The
								// same position in the display array gives the text, so both
								// arrays must keep the same order.
								final int pos = NavFormat.indexOfString(getResources().getStringArray(R.array.wp_s_DB_WindDir),winddir);
								extAppend.append(getResources().getStringArray(R.array.wp_s_R_WindDir)[pos]);							
							}
							
							if(!windstr.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_WindStr_T));
								extAppend.append(": ");
								
								final int pos = NavFormat.indexOfString(getResources().getStringArray(R.array.wp_s_DB_WindStr), windstr );
								String[] windstrArray = NavFormat.getWindStrings(this, unitWindStrength, false);
								extAppend.append(windstrArray[pos]);							
							}
							
							if(!windstrb.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_WindStrB_T));
								extAppend.append(": ");
								
								final int pos = NavFormat.indexOfString(getResources().getStringArray(R.array.wp_s_DB_WindStrB), windstrb );
								String[] windstrbArray = NavFormat.getWindStrings(this, unitWindStrength, true);
								extAppend.append(windstrbArray[pos]);							
							}
							
							if(!seastate.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_SeaState_T));
								extAppend.append(": ");
								
								final String[] displaySeaState = getResources().getStringArray(R.array.wp_s_D_SeaState);
								final int pos = NavFormat.indexOfString(getResources().getStringArray(R.array.wp_s_DB_SeaState),seastate);
								extAppend.append(displaySeaState[pos]);
							}
							
							if(!cloudage.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_Cloudage_T));
								extAppend.append(": ");
								
								final String[] displayCloudage = getResources().getStringArray(R.array.wp_s_D_Cloudage);
								final int pos = NavFormat.indexOfString(getResources().getStringArray(R.array.wp_s_DB_Cloudage),cloudage);
								extAppend.append(displayCloudage[pos]);
							}
							
							if(!weather.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_Weather_T));
								extAppend.append(": ");
								
								final int pos = NavFormat.indexOfString(getResources().getStringArray(R.array.wp_s_DB_Weather),weather);
								extAppend.append(getResources().getStringArray(R.array.wp_s_R_Weather)[pos]);
							}
							
							if(!temp.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_Temp_T));

								// Temperatures are stored in Celsius. Unit 1 converts to
								// Fahrenheit, and otherwise the stored value is rounded.
								if(temperatureUnit == 1){
									extAppend.append(": ");
									extAppend.append(NavFormat.toFahrenheit(temp));
									extAppend.append(" \u00b0F");
								}
								else{
									extAppend.append(": ");
									extAppend.append(NavFormat.roundNumericString(temp));
									extAppend.append(" \u00b0C");
								}
							}
							
							if(!pressure.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_Pres_T));
								extAppend.append(": ");
								extAppend.append(pressure);
								extAppend.append(" hPa");
							}								
						}	// sailingMode
						
						
						desc = c.getString(c.getColumnIndex("desc"));						

						photo = c.getString(c.getColumnIndex("photos"));
						
						StringBuilder thumbnails = new StringBuilder();
						// The file names collected here are used only to decide whether the photos
						// heading is needed. The thumbnails themselves come from ret[1].
						if (!photo.equals("")) {
							ArrayList<String> list1 = new ArrayList<String>(
									Arrays.asList(photo.split("\\s*,\\s*")));

							for (int i = 0; i < list1.size(); i++) 
							{
								if(thumbnails.length() != 0)
								{
									thumbnails.append("\n");
								}								
								thumbnails.append(BitmapLoader.buildFileName(list1.get(i), BitmapLoader.PHOTO_FILETYPE_ORIGINAL));
							}
														
						}
						
						// Present sections are separated by short rules. The first one gets the
						// long rule, and the following ones a short rule when something came
						// before.
						if (!desc.equals("") || extEngine.length()>0 || extAppend.length() > 0 || thumbnails.length()>0) {
							content.append("\n--------------------");
							
							boolean updated = false;
							
							if(extEngine.length()>0)
							{
								content.append(extEngine);
								updated = true;
							}
							
							if(extAppend.length() > 0)
							{
								if(updated){
									content.append("\n--------");
								}
								content.append(extAppend);
								updated = true;
							}
							
							if (!desc.equals("")) {
								
								if(updated){
									content.append("\n--------");
								}
								content.append("\n");
								content.append(desc);
								updated = true;
							}
							if (thumbnails.length() > 0) {
								if(updated){
									content.append("\n--------");
								}
								content.append("\n");
								content.append(getString(R.string.WP_photo_photos));
								content.append(":");
							}
						}
					}	

					db.setTransactionSuccessful();
				}catch (Exception e) {}
				finally{
					// Errors in the detail query are swallowed. The cursor and transaction are
					// still closed, and an external database file is closed.
					if (c != null) c.close();
					db.endTransaction();
					if(useExternalDb){
						db.close();
					}
				}
			}				
		}
		
		// Without details the external database is closed here, since the finally block above did
		// not run.
		if (!withDetails && useExternalDb && db != null) {
			db.close();
		}
		ret[0] = content.toString();
		ret[1] = photo;
		
		return ret;
	}	

    private boolean paused = false;
    private int zoomOffset = -7;
    private int selectedIndex = 0;
    /**
     * Scratch point written by isOnScreen on every call.
     */
    private Point projectedPixel = new Point();
    /**
     * Row id of lastPoint in its route. updateInfoViews uses it to look up the previous leg.
     */
    private int lastPointId = 0;

    private void showStorageLocationDialog() {
        List<StorageUtils.StorageInfo> rootDirList = StorageUtils.getStorageList();
        List<StorageUtils.StorageInfo> sdcards = new ArrayList<StorageUtils.StorageInfo>();

        for (int i = 0; i < rootDirList.size(); i++) {
            // Only entries whose readonly is false are offered. The current base path is preselected when
            // it matches an entry, otherwise the first entry is.
            if (!rootDirList.get(i).readonly) {
                sdcards.add(rootDirList.get(i));
                System.out.println(rootDirList.get(i).path);
            }
        }
 
        String[] items = new String[sdcards.size()];

        String cbp = getStorageBasePath();
        int currPos = 0;
        for (int j = 0; j < items.length; j++) {
        	items[j] = sdcards.get(j).path;
            if (cbp.equals(sdcards.get(j).path))
                currPos = j;
        }
       
        if (items.length > 0) {
        	final String[] finalItems = items;
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.D_T_OSM_Storage_Location);
        	builder.setSingleChoiceItems(items, currPos,
        			new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					String newBasePath = finalItems[which];
        					// The chosen path is stored at once, and onStoragePathChanged offers
        					// to close the map.
        					onStoragePathChanged(newBasePath);
        					dialog.dismiss();
        				}
        			}
        			);
        	builder.setNegativeButton(R.string.Cancel, null);
        	builder.show();
        }
    }
    
    private void noOpInit() {
    	
    }

    private void noOpReset() {

    }
    
    private void showContextMenuForView(View paramView) {
        // From API 11 a popup menu anchored to the button is used. Older versions open and
        // unregister a context menu.
        if (Build.VERSION.SDK_INT >= 11) {
        	showPopupMenu(paramView);
        } else {
            registerForContextMenu(paramView);
            openContextMenu(paramView);
            unregisterForContextMenu(paramView);
        }
    }
    
    private void populateMenu(Menu paramMenu) {
    	// Ids must match handleMenuAction. Items appear only when their target exists, for example
    	// navigation only after a load set firstPoint.
    	if (centerMode == 0) {
	  		if (!destinationOnly)
	  			paramMenu.add(Menu.NONE, 1,
	  					Menu.NONE, R.string.CM_map_display_options);
	  		if (firstPoint != null) {
	  			if (shownWaypointId > 0) {
	  				paramMenu.add(Menu.NONE, 2, Menu.NONE,
	  						R.string.CM_map_move_to_waypoint);
	  			} else {
	  				// shownRouteId above 0 selects the route wording instead of the trip wording. The
	  				// same ids 2, 3 and 13 are used either way.
	  				if (shownRouteId > 0) {
	  					paramMenu.add(Menu.NONE, 2, Menu.NONE,
	  							R.string.CM_map_move_to_route_end);
	  				} else {
	  					paramMenu.add(Menu.NONE, 2, Menu.NONE,
	  							R.string.CM_map_move_to_trip_end);
	  				}
	  				if (shownRouteId > 0) {
	  					paramMenu.add(Menu.NONE, 3, Menu.NONE,
	  							R.string.CM_map_move_to_route_start);
	  				} else {
	  					paramMenu.add(Menu.NONE, 3, Menu.NONE,
	  							R.string.CM_map_move_to_trip_start);
	  				}
	  				if (boundingBox != null) {
	  					if (shownRouteId > 0) {
	  						paramMenu.add(Menu.NONE, 13,
	  								Menu.NONE, R.string.CM_map_zoom_to_route);
	  					} else {
	  						paramMenu.add(Menu.NONE, 13,
	  								Menu.NONE, R.string.CM_map_zoom_to_trip);
	  					}
	  				}
	  			}
	  		}
	  		if (centerPoint != null)
	  			paramMenu.add(Menu.NONE, 4, Menu.NONE,
	  					R.string.CM_map_move_to_destination);
	  		if (centerPoint != null)
	  			paramMenu.add(Menu.NONE, 6, Menu.NONE,
	  					R.string.CM_map_clear_destination);
	  		// Screenshot mode leaves out this entry, because Back already offers saving there.
	  		if (!screenshotMode)
	  			paramMenu.add(Menu.NONE, 12, Menu.NONE,
	  					R.string.CM_map_Take_Screenshot);
    	} else {
	  		paramMenu.add(Menu.NONE, 25, Menu.NONE,
	  					R.string.CM_map_OSM_choose_map);
	  		paramMenu.add(Menu.NONE, 28, Menu.NONE,
	  					R.string.CM_map_OSM_offline_maps);
    		// Cache cleaning is offered from API 10, where the tile cache is the SQLite database
    		// that CacheScanTask reads.
    		if (Build.VERSION.SDK_INT >= 10) {
		  		paramMenu.add(Menu.NONE, 27, Menu.NONE,
		  					R.string.CM_map_OSM_clean_cache);
    		}
      		// The checkable items show the current offline, seamark and zoom button states.
      		MenuItem offlinemenuitem = paramMenu.add(Menu.NONE,
	  					26, Menu.NONE,
	  					R.string.CM_map_OSM_offline_operation);
       		offlinemenuitem.setCheckable(true);
       		if (!offlineMode) {
       			offlinemenuitem.setChecked(false);
       		} else {
       			offlinemenuitem.setChecked(true);
       		}
      		MenuItem openseamapmenuitem = paramMenu.add(Menu.NONE,
	  					24, Menu.NONE,
	  					R.string.CM_map_OSM_show_openseamaps);
     		openseamapmenuitem.setCheckable(true);
       		if (!seaMapShown) {
       			openseamapmenuitem.setChecked(false);
       		} else {
       			openseamapmenuitem.setChecked(true);
       		}
      		MenuItem zoombuttonsmenuitem = paramMenu.add(Menu.NONE,
	  					31, Menu.NONE,
	  					R.string.CM_map_OSM_show_zoombuttons);
      		zoombuttonsmenuitem.setCheckable(true);
       		if (!zoomButtonsVisible) {
       			zoombuttonsmenuitem.setChecked(false);
       		} else {
       			zoombuttonsmenuitem.setChecked(true);
       		}
    	}
    }

    private void setDestination(int paramInt, IGeoPoint paramGeoPoint)
    {
        updateResultCode(1);
        // The database reference changes first, then centerPoint and destinationId, so the reload
        // marks the new destination as active.
        TripDatabase.setTripDestination(((App)
                      getApplication()).getDatabase().getWritableDatabase(), paramInt);
        centerPoint = paramGeoPoint;
  		destinationId = paramInt;
  		loadDestinations2(false);
  		updateInfoViews(false, false);
  		showMessage(getString(R.string.T_trip_destination_set));
    }
  
    private void finishWithScreenshot(String paramString) {
        Intent localIntent = new Intent();
        // Result 1 carries the saved file path under the extra key the caller reads.
        localIntent.putExtra("screenShotFileNmae", paramString);
        setResult(1, localIntent);
        finish();
  	}
	
    public void setProgressVisible(boolean visible) {
        // Views must be changed on the UI thread, and tasks call this from onPreExecute and
        // onPostExecute.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
    
    private void startUpdateTask(boolean extentMapTracksData, boolean myLocation, boolean extentResultCode, boolean extentLastTrack, int routeId) {
    	// The arguments map to fitToLocation, moveToLocation, trackMode and incremental, in that
    	// order. A request arriving while a load runs is dropped.
    	if (listTask == null || listTask.getStatus() != AsyncTask.Status.RUNNING) {
    		listTask = new LoadTracksTask(this, extentMapTracksData, myLocation, extentResultCode, extentLastTrack, routeId);
    		listTask.execute();
    	}
  	}

    
    public void openWaypointEditor(int routeId, int wpId) {
  		if (wpId > 0) {
  			Intent localIntent = new Intent(this, AeditWP.class);
            localIntent.putExtra("unit_position", coordFormat);
    		localIntent.putExtra("unit_dist_speed", distanceUnit);
    		localIntent.putExtra("unit_datetime", datetimeUnit);
    		localIntent.putExtra("s_unit_windstrength",
    				unitWindStrength);
    		localIntent.putExtra("s_unit_temperature",
    				temperatureUnit);
    		localIntent.putExtra("route", routeId);
    		localIntent.putExtra("waypoint", wpId);
    		localIntent.putExtra("sailing_mode", sailingMode);
    		localIntent.putExtra("language", language);
    		// Request code 1 brings the editor's result back to onActivityResult.
    		startActivityForResult(localIntent, 1);
  		} else {
  			showMessage(getString(R.string.T_No_waypoint_to_be_edited));
  		}
  	}

    private void setMercatorScale(double paramDouble) {
    	// Mercator stretches distances by 1/cos(latitude). For example, at 60 degrees cos is 0.5,
    	// so mercatorScale becomes 2.0. At 0 degrees it stays 1.0, and it grows without bound
    	// toward the poles.
    	mercatorScale = (float) (1.0D / Math.cos(Math.toRadians(paramDouble)));
    }
    
    private void checkTripUpdates(boolean paramBoolean1,
    		boolean paramBoolean2, boolean paramBoolean3) {
    	// Reads and clears the trip row's update flag. The arguments are: show a toast, fit bounds
    	// on reload, and handle codes 1 and 2 too.
    	if (followsActiveRoute) {
    		int updateCode = 0;
			String updateStatusMessage = "";
    		SQLiteDatabase localSQLiteDatabase;
    		localSQLiteDatabase = ((App) getApplication()).getDatabase().getWritableDatabase();
    		if (localSQLiteDatabase != null) {
    			localSQLiteDatabase.beginTransaction();
    			try {
    				Cursor localCursor = localSQLiteDatabase.rawQuery(
    						"SELECT updated, update_status, update_time FROM trip WHERE id=1 LIMIT 1",
    						null);
    				if ((localCursor.moveToFirst()) &&
    						(localCursor.getInt(localCursor
    								.getColumnIndex("updated")) > 0)) {
    					updateStatusMessage = localCursor.getString(localCursor
    							.getColumnIndex("update_status"));
    					updateCode = localCursor.getInt(localCursor
    							.getColumnIndex("updated"));
            			// Reset DB Table value
    					localSQLiteDatabase
    							.execSQL("UPDATE trip SET updated=0 WHERE id=1");
    				}
    				localCursor.close();
    				localSQLiteDatabase.setTransactionSuccessful();

    			}catch (Exception localException) {
    			} finally {
    				localSQLiteDatabase.endTransaction();
    			}
    		}
    		
	    	// Codes above 2 are handled in all cases, codes 1 and 2 only with the third argument.
	    	// Any positive code raises the result to 4.
	    	if ((updateCode > 2) || ((updateCode > 0) && paramBoolean3)) {
	    		handleUpdateStatus (updateCode, updateStatusMessage, paramBoolean2, paramBoolean3);
	    	}
    		if (updateCode > 0) {
	    		updateResultCode(4);
	    		if (paramBoolean1) {
	    			showStatusMessage(updateStatusMessage, true);
	    		}
    		}
    	}
    }
    
    private void handleUpdateStatus (int paramInt,
    		String paramString,
    		boolean paramBoolean1,
    		boolean paramBoolean2) {
    	// The force flag (last argument) skips the check for "wp_taken" or "position_taken".
    	if (followsActiveRoute && ((paramInt > 2) || (paramBoolean2)) &&
				(paramString.equals("wp_taken") ||
	        	paramString.equals("position_taken") ||
		        paramBoolean2)) {
    		boolean fitBounds = false;
    		if (paramBoolean1 || boundsFitPending) {
    			fitBounds = true;
    		}
    		if (lastPoint != null) {
    			// A taken waypoint triggers an incremental reload. Other statuses reload the
    			// active route, and without lastPoint a full-route load moves to the location.
    			if (paramString.equals("wp_taken")) {
    				startUpdateTask(false, fitBounds, false, true, 0);
    			} else {
    				startUpdateTask(false, fitBounds, false, false, activeRouteId);
    			}
    		} else {
    			startUpdateTask(false, true, false, false, activeRouteId);
    		}
		}
    }

    private void showStatusMessage(String paramString, boolean paramBoolean) {
    	// Messages belong to the live route and are suppressed elsewhere. Unknown status strings
    	// show nothing.
    	if (!followsActiveRoute) {
    		return;
    	}
  		
        try {
  			String message = "";
  			if (paramString.equals("wp_taken")) {
  				message = getString(R.string.UM_wp_taken);
  			} else if (paramString.equals("position_taken")) {
  				message = getString(R.string.UM_position_taken);
  			} else if (paramString.equals("wp_skipped")) {
  				message = getString(R.string.UM_wp_skipped);
  			} else if (paramString.equals("wp_missed")) {
  				message = getString(R.string.UM_wp_missed);
  			} else if (paramString.equals("position_missed")) {
  				message = getString(R.string.UM_position_missed);
  			} else if (paramString.equals("position_failed")) {
  				message = getString(R.string.UM_position_failed);
  			} else if (paramString.equals("last_trackpoint")) {
  				message = getString(R.string.UM_last_trackpoint);
  			} else if (paramString.equals("gps_init_ok")) {
  				message = getString(R.string.UM_gps_init_ok);
  			} else if (paramString.equals("gps_init_failed")) {
  				message = getString(R.string.UM_gps_init_failed);
  			} else if (paramString.equals("missed_gps_off")) {
  				message = getString(R.string.UM_missed_gps_off);
  			} else if (paramString.equals("missed_gps_no_change")) {
  				message = getString(R.string.UM_missed_gps_no_change);
  			} else if (paramString.equals("missed_no_signal")) {
  				message = getString(R.string.UM_missed_no_signal);
  			} else if (paramString.equals("gps_off")) {
  				message = getString(R.string.UM_gps_off);
  			} else if (paramString.equals("missed_no_gps_permission")) {
  				message = getString(R.string.UM_missed_no_gps_permission);
  			} else if (paramString.equals("no_gps_permission")) {
  				message = getString(R.string.UM_no_gps_permission);
  			} else if (paramString.equals("missed_powersave_on")) {
  				message = getString(R.string.UM_missed_powersave_on);
  			} else if (paramString.equals("powersave_on")) {
  				message = getString(R.string.UM_powersave_on);
  			} else if (paramString.equals("trip_created")) {
  				message = getString(R.string.UM_trip_created);
  			} else {
  				message = "";
  			}
  			if ((!message.equals("")) && (paramBoolean)) {
  				showMessage(message);
  			}
        } catch (Exception localException) {
        	// just in case getString fails
       }
	}
    
    private boolean isOnScreen(IGeoPoint paramGeoPoint) {
		// The projection writes into the shared projectedPixel, so its previous value is overwritten.
		// A point counts as visible up to iconPadding pixels (8 by default) beyond any edge, so
		// icons partly off screen still qualify.
		mapView.getProjection().toPixels(paramGeoPoint, projectedPixel);
      	return (projectedPixel.x>-iconPadding)
      			&& (projectedPixel.y>-iconPadding)
      			&& (projectedPixel.x<mapView.getWidth()+iconPadding)
      			&& (projectedPixel.y<mapView.getHeight()+iconPadding);
    }
	
    private void updateInfoViews(boolean paramBoolean1,
    		boolean paramBoolean2) {
        // The first argument skips the live-position rows, and the second the last-waypoint rows.
        // Nothing is computed while the panel is hidden.
        if (mapInfoVisible) {
            if ((!paramBoolean2)
                    && (lastPoint != null) && (shownWaypointId <= 0)) {
                    int infoRouteId = shownRouteId;

                    if (followsActiveRoute) {
                         infoRouteId = activeRouteId;
                        }

                    // With an info route above 0, the previous leg of lastPointId gives the course
                    // and speed shown for the last logged point.
                    if (infoRouteId > 0) {
                      TextView localTextView = (TextView)findViewById(R.id.map_info_last_data);
                      String[] data = TripDatabase.getWaypointInfo(((App)
                              getApplication()).getDatabase().getReadableDatabase(),
                              infoRouteId, lastPointId, true);
                      // data[0] is the time of the previous waypoint. When it is 0 or less, there
                      // is no previous leg and placeholders are shown. All fields come back as strings and
                      // are parsed here.
                      long prevWpTime = Long.parseLong(data[0]);
                      if (prevWpTime > 0L) {
                         double prevLng = Double.parseDouble(data[2]);
                          double prevLat = Double.parseDouble(data[1]);
                          double legDistKm = Double.parseDouble(data[3]);
                          long legTimeMs = Long.parseLong(data[4]);
                          String speedText = NavFormat.formatBearing(prevLat, prevLng, lastPoint.getLatitude(), lastPoint.getLongitude()) + " / ";
                          speedText = speedText + NavFormat.formatSpeedAvg(legDistKm,legTimeMs, distanceUnit);
                          localTextView.setText(speedText);
                        } else {
                          localTextView.setText("-- / --");
                        }

                      // The live-route destination row is computed from currentFix2, the last
                      // logged point, not from the GPS fix.
                      if ((followsActiveRoute) && (centerPoint != null)) {
                          localTextView = (TextView) findViewById(R.id.map_info_dest_last_data);
                          if (currentFix2 != null) {
                              String bearingDistText = NavFormat.formatBearing(currentFix2.getLatitude(), currentFix2.getLongitude(), centerPoint.getLatitude(), centerPoint.getLongitude()) + " / ";
                              bearingDistText = bearingDistText + NavFormat.formatDistance(
                                      NavFormat.distanceKm(currentFix2.getLatitude(), currentFix2.getLongitude(), centerPoint.getLatitude(), centerPoint.getLongitude()), distanceUnit, language);
                              localTextView.setText(bearingDistText);
                            } else {
                              localTextView.setText("-- / --");
                            }

                       }

                     }
                   }

            if (!paramBoolean1) {
               TextView localTextView = (TextView) findViewById(R.id.map_info_current_data);
               TextView localTextView2 = (TextView) findViewById(R.id.map_info_dest_current_data);
               if ((currentFix != null) && (timestamps.size() > 0))
                 {
                   if (timestamps.size() > 1) {
                       // Course and speed span the whole sample window. For example, samples 60 s
                       // apart covering 0.1 km give formatSpeedAvg(0.1, 60000, unit).
                       long timeDifference = timestamps.get(timestamps.size() - 1).longValue() - timestamps.get(0).longValue();
                       double targetDistance = NavFormat.distanceKm(latitudes.get(0), longitudes.get(0),
                              latitudes.get(latitudes.size() - 1), longitudes.get(longitudes.size() - 1));
                       String wayText = NavFormat.formatBearing(latitudes.get(0), longitudes.get(0),
                               latitudes.get(latitudes.size() - 1), longitudes.get(longitudes.size() - 1)) + " / ";
                       localTextView.setText(wayText + NavFormat.formatSpeedAvg(targetDistance, timeDifference, distanceUnit));
                     } else {
                       localTextView.setText("-- / --");
                     }

                   // The distance to the destination starts at the newest sample.
                   if (centerPoint != null) {
                       String targetText = NavFormat.formatBearing(latitudes.get(latitudes.size() - 1), longitudes.get(longitudes.size() - 1),
                               centerPoint.getLatitude(), centerPoint.getLongitude()) + " / ";
                       targetText = targetText + NavFormat.formatDistance(
                        		   NavFormat.distanceKm(latitudes.get(latitudes.size() - 1), longitudes.get(longitudes.size() - 1),
                                       centerPoint.getLatitude(), centerPoint.getLongitude()), distanceUnit, language);
                       localTextView2.setText(targetText);
                     } else {
                       localTextView2.setText("-- / --");
                     }
                 } else {
                   localTextView.setText("-- / --");
                   localTextView2.setText("-- / --");
                 }
           }
         }

       }
    
	private void showDeleteMapsDialog(final String[] paramArrayOfString) {
        // Known providers get their display name and come first. Unknown ones follow under their
        // raw name, and mapFileNames keeps the raw names in the same order.
        if (paramArrayOfString.length > 0) {
            String[] strings = new String[paramArrayOfString.length];
            List<String> unknownMaps = new ArrayList<String>();
        	AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
            int knownMaps = 0;
        	localBuilder.setTitle(R.string.D_T_OSM_Delete_Maps_From_Cache);
        	mapFileNames = new String[paramArrayOfString.length];
            mapSelected = new boolean[paramArrayOfString.length];
            
        	for (int i = 0; i < mapSelected.length; i++) {
            	mapSelected[i] = false;
        		String str1 = TileSources.getDisplayName(paramArrayOfString[i]);
                if (str1 != null) { // map our map file name to some known map
        			// For scanned names [x, K, y], where only K is known, the rows become [name of
        			// K, x, y] and mapFileNames [K, x, y].
        			mapFileNames[knownMaps] = paramArrayOfString[i];
        			strings[knownMaps++] = str1;
        		} else {
                    unknownMaps.add(paramArrayOfString[i]);
        		}
        	}
            if (unknownMaps.size() > 0) {
                for (int i = 0; i < unknownMaps.size(); i++) {
                	strings[knownMaps + i] = unknownMaps.get(i);
                	mapFileNames[knownMaps + i] = unknownMaps.get(i);
                }
            }
        	
        	localBuilder.setMultiChoiceItems(strings, mapSelected, new DialogInterface.OnMultiChoiceClickListener() {
        		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        			mapSelected[which] = isChecked;
        		}
        	});
        		localBuilder.setPositiveButton(
        				R.string.OK,
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
                                confirmDeleteTiles();
        					}
        				});
        		localBuilder.setNegativeButton(R.string.Cancel, null);
        		localBuilder.show();
        }
        else {
        	showMessage(getString(R.string.T_map_OSM_no_maps_available));
        }
	}
	
    private void applyArchiveSelection(final boolean[] selections) {
        // Row i of the dialog is activeArchives.get(i). Unchecked rows become the new deactivated
        // list before the rebuild.
        deactivatedArchives = new ArrayList<String>();
        for (int i = 0; i < activeArchives.size(); i++) {
            if (!selections[i]) {
                deactivatedArchives.add(activeArchives.get(i));
            }
        }
        rebuildTileSources(false);
    }
    
    @TargetApi(23)
    public boolean requestWritePermission(int requestCode) {
      // Returns true when the permission is held or not needed. Otherwise the request goes out
      // with the caller's code and false is returned.
      if ((Build.VERSION.SDK_INT >= 23) &&
              (checkSelfPermission(
                      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
          shouldShowRequestPermissionRationale(
                  Manifest.permission.WRITE_EXTERNAL_STORAGE);

          // The result of the request arrives in the permission callback.
          requestPermissions(
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
      } else
          return true;
      return (Build.VERSION.SDK_INT < 23);
    }

	private boolean longPressPending = false; // used to check if a long press was initiated

	/** Runs after a long press on the map */
	public final Runnable longPressAction = new Runnable() {
		@Override
		public void run() {
			// The dialog opens only when the map center has not moved since the finger went down.
			if (!isFinishing() && downCenter.equals(mapView.getMapCenter())) {
				showPositionInfo();
			}
			longPressPending = false;
		}
	};

	/**
	 * The provider callbacks are required by LocationListener. GPS state is checked in
	 * checkGpsAvailable instead.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * Draws waypoint and destination markers with zoom and spacing filters. visibleIndices records
	 * what was drawn in the last frame, and taps test only those.
	 */
	public class MarkerOverlay extends ItemizedOverlay<OverlayItem> {

		private ArrayList<DestinationItem> items = new ArrayList<DestinationItem>();
		private ArrayList<Integer> visibleIndices = new ArrayList<Integer>(); // Point indices for visible items (only these will be checked for touch)
		private ArrayList<Integer> labelIndices = new ArrayList<Integer>(); // Point indices for visible items that can display a label

		public MarkerOverlay(Drawable defaultMarker) {
			super(defaultMarker);
		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		public int size() {
			return items.size();
		}

		/** (Re)Synchronize overlays after list changes */
		public void refresh() {
			populate();
		}

		/** Check if a point should be visible at the given color and zoom level */
		private boolean isVisibleAtZoom(int color, int zoomLevelDouble) {

			// Marker kinds: 1 plain, 2 dedicated, 3 first or last of a route, 4 final, 5 trip
			// start and 6 destination. At zoom 6, kind 2 is hidden while kind 3 shows.
			if (hideLowZoomA && color <= 1 || hideAllWp && color <= 2 || hideDestinations && color == 6) {
				return false;
			}

			if (zoomLevelDouble < 9) {
				if (color < 2)
					return false;
			}

			if (zoomLevelDouble < 7) {
				if (color < 3)
					return false;
			}

			if (zoomLevelDouble < 5) {
				if (color < 4)
					return false;
			}

			return true;

		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			if (shadow) {
				return;
			}

			// The zoom is truncated, so 8.9 counts as 8 for the thresholds.
			int zoom = (int) mapView.getZoomLevelDouble();

			Point screenPoint = new Point(-1, -1); // Create at every draw
			Point lastPoint = new Point(-1, -1);

			visibleIndices = new ArrayList<Integer>(); // Re-created on each draw
			labelIndices = new ArrayList<Integer>(); // Re-created on each draw

			canvas.save();

			for (int i = 0; i < items.size(); i++) { // Items in main list

				DestinationItem destinationItem = items.get(i);
				// isOnScreen projects into projectedPixel, and the point is then projected again
				// into screenPoint for drawing.
				if (isVisibleAtZoom(destinationItem.getMarkerKind(), zoom) && isOnScreen(destinationItem.getPoint())) {
					mapView.getProjection().toPixels(destinationItem.getPoint(), screenPoint);
					// Speed it up, only draw points that are more than x pixels from previous point
					if (destinationItem.getMarkerKind() > 1 // display all custom markers
							|| Math.abs(Math.abs(screenPoint.x) - Math.abs(lastPoint.x)) > minPixelSpacing
							|| Math.abs(Math.abs(screenPoint.y) - Math.abs(lastPoint.y)) > minPixelSpacing) {

						// Draw accuracy - greater than 13
						if (!hideAccRadius && zoom > 13 && destinationItem.getAccuracy() > 0) {
							// The accuracy in metres is converted to pixels by the projection and
							// then scaled by mercatorScale.
							float accuracyRadius = mapView.getProjection().metersToEquatorPixels(destinationItem.getAccuracy()) * mercatorScale;
							// The translucent fill goes first, then the outline over it.
							canvas.drawCircle(screenPoint.x, screenPoint.y, accuracyRadius, radiusHaloPaint);
							canvas.drawCircle(screenPoint.x, screenPoint.y, accuracyRadius, radiusPaint);
						}

						// Kind 1 uses the small point bitmap, kind 6 the destination bitmap, and
						// other kinds the active point bitmap.
						if (destinationItem.getMarkerKind() == 1) {
							canvas.drawBitmap(pointBitmap, screenPoint.x - markerCenterX, screenPoint.y - markerCenterX, null);
						} else {
							if (destinationItem.getMarkerKind() == 6) { // Destination
								canvas.drawBitmap(destinationBitmap, screenPoint.x - destinationCenterX, screenPoint.y - destinationCenterX, null);
							} else {
								canvas.drawBitmap(activePointBitmap, screenPoint.x - activePointCenterX, screenPoint.y - activePointCenterX, null);
							}
						}

						visibleIndices.add(i);

						if (hasLabelAtZoom(destinationItem.getMarkerKind(), zoom)) { // display appropriate labels
							labelIndices.add(i);
						}
						// Spacing is measured from the last drawn marker, not the last one tested,
						// so a dense run still shows a marker every minPixelSpacing pixels.
						lastPoint.x = screenPoint.x; // set really drawn points as last
						lastPoint.y = screenPoint.y;
					}
				}
			}

			// Labels are drawn in a second pass, so text lies above every marker.
			for (int i = 0; i < labelIndices.size(); i++) {

				DestinationItem destinationItem = items.get(labelIndices.get(i));
				mapView.getProjection().toPixels(destinationItem.getPoint(), screenPoint);
				if (destinationItem.getMarkerKind() > 1 && destinationItem.getTags() != null) { // Point Group - Marker is photo

					// Photos show above zoom 15, or at any zoom with displayPhotosAlways.
					// Otherwise a camera icon hints at the photos unless details are hidden.
					if (!hidePhotos && (displayPhotosAlways || zoom > 15)) {
						ArrayList<String> tags = destinationItem.getTags();
						// Tag j is placed at y + photoOffsetY + (size-1-j)*photoSpacingY. With
						// 3 tags this gives offsets 24, 69 and 114, and tag 0 is drawn last so it
						// lies on top.
						for (int j = tags.size() - 1; j >= 0; j--) { // Draw last photo first so first will be on top
							canvas.drawBitmap(loadIcon(tags.get(j)), screenPoint.x + groupOffsetX, screenPoint.y + photoOffsetY + ((tags.size() - 1 - j) * photoSpacingY), null);
						}
					} else {
						if (!hideDetails) {
							canvas.drawBitmap(cameraBitmap, screenPoint.x + cameraOffsetX, screenPoint.y + cameraOffsetY, null);
						}
					}

				}

				// Draw text
				if (!destinationItem.getAddress().equals("")) {
					String addressText = destinationItem.getAddress();
					// The shorter label is used only for color 4, below zoom 4, and only when
					// tripName is not empty.
					if (destinationItem.getMarkerKind() == 4 && zoom < 4 && !tripName.equals("")) { // Use shorter label
						addressText = tripName;
					}
					// Labels sit labelOffsetX (14) px right of the point. The address is at y-7,
					// the note at y+5 and the details at y+17.
					canvas.drawText(addressText, screenPoint.x + labelOffsetX, screenPoint.y + addressOffsetY, blackTextPaint);
					canvas.drawText(addressText, screenPoint.x + labelOffsetX, screenPoint.y + addressOffsetY, labelStrokePaint);
				}

				// The note shows when labels are not hidden, or for marker kinds above 1 with
				// details visible.
				if (!destinationItem.getNote().equals("") && (!hideLabels || destinationItem.getMarkerKind() > 1 && !hideDetails)) {

					canvas.drawText(destinationItem.getNote(), screenPoint.x + labelOffsetX, screenPoint.y + noteOffsetY, blackTextPaint);
					// Waypoints have accuracy 0 or more and get light yellow text. Destinations
					// have -1: the active one is white and the others grey.
					if (destinationItem.getAccuracy() >= 0) {
						canvas.drawText(destinationItem.getNote(), screenPoint.x + labelOffsetX, screenPoint.y + noteOffsetY, radiusLabelPaint);
					} else {
						if (destinationItem.getMarkerKind() == 6) { // Destination
							if (destinationItem.getRowId() == destinationId) { // Active
								canvas.drawText(destinationItem.getNote(), screenPoint.x + labelOffsetX, screenPoint.y + noteOffsetY, labelStrokePaint);
							} else {
								canvas.drawText(destinationItem.getNote(), screenPoint.x + labelOffsetX, screenPoint.y + noteOffsetY, greyTextPaint);
							}
						}
					}
				}

				// Detailed data only when above normal color
				if (destinationItem.getMarkerKind() > 1 && !destinationItem.getTitle().equals("") && !hideDetails) {
					canvas.drawText(destinationItem.getTitle(), screenPoint.x + labelOffsetX, screenPoint.y + titleOffsetY, blackTextPaint);
					canvas.drawText(destinationItem.getTitle(), screenPoint.x + labelOffsetX, screenPoint.y + titleOffsetY, labelStrokePaint);
				}
			}
			canvas.restore();
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) { // Tap

			final Point touchPoint = new Point(-1, -1);
			final Point screenPoint = new Point(-1, -1);

			// The tap is turned into a geo point, checked against the screen and later projected
			// back to pixels for the box test.
			IGeoPoint tap = mapView.getProjection().fromPixels((int) event.getX(), (int) event.getY());
			if (isOnScreen(tap)) {

				int zoom = (int) mapView.getZoomLevelDouble();

				for (int i = visibleIndices.size() - 1; i >= 0; i--) { // Check from last point to first (last drawn is on top)

					try {

						DestinationItem mapItem = items.get(visibleIndices.get(i));
						// Visibility is checked again because the zoom may have changed since the
						// last draw.
						if (isVisibleAtZoom(mapItem.getMarkerKind(), zoom)) {

							mapView.getProjection().toPixels(tap, touchPoint); // Touch point
							mapView.getProjection().toPixels(mapItem.getPoint(), screenPoint); // Item point

							// Reads as (color > 1 && within ±markerHitRadius = 16 px) || within
							// ±pointHitRadius = 12 px. The bounds are strict, so colored items get
							// the larger hit box.
							if (mapItem.getMarkerKind() > 1 && (touchPoint.x + markerHitRadius > screenPoint.x && touchPoint.x - markerHitRadius < screenPoint.x && touchPoint.y + markerHitRadius > screenPoint.y && touchPoint.y - markerHitRadius < screenPoint.y) || (touchPoint.x + pointHitRadius > screenPoint.x && touchPoint.x - pointHitRadius < screenPoint.x && touchPoint.y + pointHitRadius > screenPoint.y && touchPoint.y - pointHitRadius < screenPoint.y)) {

								boolean group = false;

								if (mapItem.getMarkerKind() > 1) {
									group = true;
								}

								// Destinations are built with route id -1, so a negative value sends
								// the tap to the destination dialog.
								if (mapItem.getRouteId() >= 0) {
									showMapDialog(mapItem.getPoint(), mapItem.getRouteId(), mapItem.getRowId(), mapItem.getTitle(), mapItem.getSnippet(), group);
								} else { // Destination
									showDestinationDialog(mapItem.getRowId(), mapItem.getPoint(), mapItem.getNote());
								}

								// Returning true consumes the tap, so lower overlays do not see
								// it.
								return true;
							}
						}
					} catch (Exception e) {

					}
				}
			}

			return false;
		}

		@Override
		public boolean onSnapToItem(int i, int i1, Point point, IMapView mapView) {
			// Snapping is turned off.
			return false;
		}

		/** Add a marker to the overlay */
		public void addItem(DestinationItem item) {
			items.add(item);
		}

		/** Check if a point should be labeled at specific color and zoom levels */
		private boolean hasLabelAtZoom(int color, int zoom) {

			// Labels use stricter thresholds than markers: at zoom 7 a destination is drawn but
			// gets no label, while kind 3 is labeled.
			if (hideLowZoomA && color <= 1 || hideAllWp && color <= 2 || hideDestinations && color == 6) {
				return false;
			}

			if (zoom < 10) {
				if (color < 2)
					return false;
			}

			if (zoom < 8) {
				if (color < 3 || color == 6)
					return false;
			}

			if (zoom < 6) {
				if (color < 4)
					return false;
			}

			if (zoom < 4) {
				if (color < 5)
					return false;
			}

			return true;
		}
	}

	/**
	 * OverlayItem with the extra fields this map needs. It is built by LoadTracksTask for
	 * waypoints and by loadDestinations2 for destinations.
	 */
	public class DestinationItem extends OverlayItem {

		private ArrayList<String> tags = null;
		private String address;
		private String note;
		private int accuracy;
		private int markerKind;
		private int itemRouteId;
		private int rowId; // waypoint row id, or destination id

		public DestinationItem(GeoPoint location, int accuracy, int markerKind, String title, String address, String note, String date, int itemRouteId, int rowId, String tag) {
			// title and date become OverlayItem's title and snippet. The tap handler passes the
			// snippet on as the hint line of the waypoint dialog.
			super(title, date, location);
			this.address = address;
			this.note = note;
			this.accuracy = accuracy;
			this.markerKind = markerKind;
			this.itemRouteId = itemRouteId;
			this.rowId = rowId;

			// A non-empty tag string is split on commas with optional spaces. An empty one leaves
			// tags null, which the label pass checks.
			if (!tag.equals("")) {
				this.tags = new ArrayList<String>(Arrays.asList(tag.split("\\s*,\\s*")));
			}
		}

		public ArrayList<String> getTags() {
			return tags;
		}

		public int getAccuracy() {
			return accuracy;
		}

		public int getRouteId() {
			return itemRouteId;
		}

		public String getAddress() {
			return address;
		}

		public String getNote() {
			return note;
		}

		/** Waypoint row id, or destination id */
		public int getRowId() {
			return rowId;
		}

		public int getMarkerKind() {
			return markerKind;
		}
	}

	/** Generate track polyline */
	class TrackOverlay extends Overlay {

		/* Geopoints */
		private ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		/* Weight of each point */
		private ArrayList<Integer> weights = new ArrayList<Integer>();
		/**
		 * Copies of the shared paints, so the color changes made while drawing do not touch the
		 * originals.
		 */
		private Paint linePaint = new Paint(strokePaint);
		private Paint lineHaloPaint = new Paint(trackPaint);

		public TrackOverlay() {
			super();
		}

		/** Draw tracks */
		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			if (shadow) {
				return;
			}

			final Point screenPoint = new Point(-1, -1);
			int itemCount = points.size();
			int lastX = -1, lastY = -1;

			// Each draw restarts from the base color, so the color changes below apply within one
			// frame.
			if (sailingMode) {
				linePaint.setColor(colorAlt);
			} else {
				linePaint.setColor(routeColor); // Default.
			}

			canvas.save();

			for (int i = 0; i < itemCount; i++) {

				mapView.getProjection().toPixels(points.get(i), screenPoint);

				int x = screenPoint.x;
				int y = screenPoint.y;

				// With hideTrackPath set, untimed points (weight 0) are skipped.
				if (!hideTrackPath || weights.get(i) > 0) {
					// A vertex is used when it is far enough from the last used one, marks an
					// engine change (weight above 1), or is the final point.
					if (Math.abs(Math.abs(lastX) - Math.abs(x)) > minPixelSpacing || Math.abs(Math.abs(lastY) - Math.abs(y)) > minPixelSpacing || weights.get(i) > 1
							|| i == itemCount - 1) { // Last point, draw the line to that point
						if (i > 0) { // If there is something before
							canvas.drawLine(lastX, lastY, x, y, lineHaloPaint);
							canvas.drawLine(lastX, lastY, x, y, linePaint);
						}
						lastX = x;
						lastY = y;
					}
				}
				// The color changes after the segment ending at the switch point. Segments after
				// an engine start (weight 3) use the highlight color, and segments after a stop
				// (weight 2) the sailing color.
				if (sailingMode && weights.get(i) > 1) {
					if (weights.get(i) > 2) {
						linePaint.setColor(colorHighlight); // Highlight
					} else {
						linePaint.setColor(colorAlt);
					}
				}
			}
			canvas.restore();
		}

		/** Add a track point */
		public void addPoint(GeoPoint point, int weight) {
			points.add(point);
			weights.add(weight);
		}

	}

	/** Draw a line to the destination */
	class LineOverlay extends Overlay {

		/**
		 * Draws a straight line from the live fix, or from the last logged point, to the active
		 * destination.
		 */
		public LineOverlay() {
			super();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			if (shadow) {
				return;
			}

			// The line is drawn when destinations are not hidden, a destination exists and a start
			// point is known.
			if (!hideDestinations && centerPoint != null && (currentFix2 != null || currentFix != null)) {

				Point startPoint = new Point();
				Point screenPoint = new Point();

				canvas.save();

				// A live fix is preferred, with the last logged point of the active route as
				// fallback.
				if (currentFix != null) {
					mapView.getProjection().toPixels(currentFix, startPoint);
				} else {
					mapView.getProjection().toPixels(currentFix2, startPoint);
				}

				mapView.getProjection().toPixels(centerPoint, screenPoint);

				// Main line
				canvas.drawLine(startPoint.x, startPoint.y, screenPoint.x, screenPoint.y, halfWhitePaint);
				canvas.drawLine(startPoint.x, startPoint.y, screenPoint.x, screenPoint.y, routeLineStrokePaint);

				canvas.restore();
			}
		}
	}

	/** Draw location icon on top */
	class LocationOverlay extends Overlay {

		/**
		 * Draws the live GPS position and its accuracy circle. toggleCurrentPosition appends it
		 * last so it lies above the other overlays.
		 */
		public LocationOverlay() {
			super();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {

			if (shadow) {
				return;
			}

			if (firstFixReceived && currentFix != null) {

				canvas.save();

				int zoom = (int) mapView.getZoomLevelDouble();

				Point screenPoint = new Point(-1, -1); // Create at every draw

				mapView.getProjection().toPixels(currentFix, screenPoint);

				// The accuracy circle appears above zoom 13 with a known accuracy, scaled like the
				// waypoint circles.
				if (zoom > 13 && accuracy > 0) {
					float accuracyRadius = mapView.getProjection().metersToEquatorPixels(accuracy) * mercatorScale;
					canvas.drawCircle(screenPoint.x, screenPoint.y, accuracyRadius, blueFillPaint);
					canvas.drawCircle(screenPoint.x, screenPoint.y, accuracyRadius, locationCirclePaint);
				}

				// The current-position bitmap is centered with the active point's offset.
				canvas.drawBitmap(currentBitmap, screenPoint.x - activePointCenterX, screenPoint.y - activePointCenterX, null);

				canvas.restore();
			}
		}
	}

	public class MapTouchOverlay extends Overlay {

		/**
		 * Uses the per-frame draw to refresh the scale and zoom texts, and the touch stream to
		 * detect long presses. It keeps no state of its own.
		 */
		public MapTouchOverlay(MapView mapView) {
			super();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			if (shadow) {
				return;
			}
			// Drawing happens after every pan or zoom, so the scale follows without extra
			// listeners.
			updateZoomAndScale(false);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e, MapView mapView) {

			if (e.getAction() == MotionEvent.ACTION_DOWN) {

				// Keep track of where user pressed, to see if any movement happened. If they moved, don't continue with long press action
				downCenter = mapView.getMapCenter();

				// Tapped point
				startPoint = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
				longPressPending = true;
				// A new touch clears dialogBusy, so the next tap may open a dialog.
				dialogBusy = false;

				// The long press fires after the platform's long-press timeout unless lifting, a
				// second finger or a map move cancels it.
				handler.postDelayed(longPressAction, ViewConfiguration.getLongPressTimeout()); // Check if a long press was initiated
			}

			if (e.getAction() == MotionEvent.ACTION_UP) { // Lifted. Remove
				handler.removeCallbacks(longPressAction);
				longPressPending = false;
			}

			// Cancel if more than 1 pointer-finger, or map slighty moved
			if (longPressPending && (e.getPointerCount() > 1 || e.getAction() == MotionEvent.ACTION_MOVE && !downCenter.equals(mapView.getMapCenter()))) {
				handler.removeCallbacks(longPressAction);
				// Moving the map by hand stops following the fix and clears the pending bounds
				// fit.
				followFix = false;
				boundsFitPending = false;
				longPressPending = false;
			}

			// Returning false leaves panning and zooming to the map view and the other overlays.
			return false;
		}
	}

    private boolean zoomRestricted = false;
    private int tapGroups = 8;
    /**
     * Row id of the last point added to the live route's track line. Incremental reloads add only
     * rows above it.
     */
    private int lastTrackPointId = 0;
    /**
     * markerOverlayIndex and trackOverlayIndex locate the live route's overlay pair for
     * incremental replacement. markerOverlayIndex is trackOverlayIndex + 1.
     */
    private int markerOverlayIndex = 0;
    /**
     * Route ids in full-load order. onPostExecute finds a route's overlay pair from its position
     * in this list.
     */
    private ArrayList<Integer> routeIds = new ArrayList<Integer>();

    /**
     * Builds track and marker overlays from the trip database and places them on the map. A load
     * is full (all routes), single-route or incremental (new rows of the live route appended to
     * copies of its overlays).
     */
    public class LoadTracksTask extends AsyncTask<Boolean, Integer, List<Overlay>> {

        private boolean fitToLocation = false;
        private boolean moveToLocation = false;
        private boolean trackMode = false;
        private boolean incremental = false;
        private int fromRouteId = 0;
        private boolean hasPhotos = false;

        private MarkerOverlay routeOverlay = null;
        private TrackOverlay trackOverlay = null;
        private int validPointCount = 0;
        private int pointCount = 0;

        LoadTracksTask(Context context, boolean fitToLocation, boolean moveToLocation, boolean trackMode, boolean incremental, int fromRouteId) {
            this.fitToLocation = fitToLocation;
            this.moveToLocation = moveToLocation;
            this.trackMode = trackMode;
            this.incremental = incremental;
            this.fromRouteId = fromRouteId;
        }

        @Override
        protected void onPreExecute() {

            setProgressVisible(true);
            // Records whether a live-route incremental reload was asked for, before the checks
            // below may downgrade it.
            boolean reloadActive = incremental && followsActiveRoute && (!trackMode);

            // An incremental load needs the live route, known row ids and a non-track request.
            // Otherwise it becomes a full or route load.
            if (!followsActiveRoute || lastTrackPointId == 0 || firstNewPointId == 0 || trackMode) {
                incremental = false;
            }

            // The live overlays are copied, so the background thread extends copies while the
            // originals keep drawing.
            if (incremental && trackOverlayIndex > 0 && markerOverlayIndex > 0) {
                try {
                    TrackOverlay liveTrack = (TrackOverlay) mapView.getOverlays().get(trackOverlayIndex);
                    MarkerOverlay liveRoute = (MarkerOverlay) mapView.getOverlays().get(markerOverlayIndex);
                    trackOverlay = new TrackOverlay();
                    trackOverlay.points.addAll(liveTrack.points);
                    trackOverlay.weights.addAll(liveTrack.weights);
                    routeOverlay = new MarkerOverlay(markerDrawable);
                    routeOverlay.items.addAll(liveRoute.items);
                    if (routeOverlay.items.size() > 1) {
                        // The last marker is dropped, because its row is read again (id >=
                        // firstNewPointId) and gets a new marker kind. With one marker or none, a
                        // full route load runs instead.
                        routeOverlay.items.remove(routeOverlay.items.size() - 1);
                    } else {
                        incremental = false;
                    }
                } catch (Exception e) {
                    incremental = false;
                }
            } else {
                incremental = false;
            }
            if (trackOverlay == null || routeOverlay == null) {
                incremental = false;
            }

            // A failed incremental request falls back to reloading the whole active route.
            if (reloadActive && !incremental) {
                this.fromRouteId = activeRouteId;
            }

            // Only an all-routes load clears the overlay list. Single-route loads replace their
            // pair later.
            if (!incremental && this.fromRouteId == 0) {
                addRouteOverlay();
            }

        }

        @Override
        protected List<Overlay> doInBackground(Boolean... params) {

            String query, check;

            List<Overlay> overlays = new ArrayList<Overlay>();

            // Destination-only sessions load no routes, and onPostExecute then adds just the
            // destination overlays.
            if (destinationOnly) {
                return overlays;
            }
            SQLiteDatabase db;
            if (!useExternalDb) {
                db = ((App) getApplication()).getDatabase().getReadableDatabase();
            } else {
                db = SQLiteDatabase.openDatabase(externalDbPath, null, SQLiteDatabase.OPEN_READWRITE);
                // For an external database, the last route in that file is treated as the active
                // one.
                activeRouteId = TripDatabase.getLastRouteId(db);
            }

            if (db == null) {
                return overlays;
            }
            // The bounds and end points are reset only when all routes, or only the shownRouteId route,
            // are being rebuilt. Partial reloads widen the existing bounds.
            if (!incremental && (this.fromRouteId == 0 || this.fromRouteId == shownRouteId)) {
                firstPoint = null;
                lastPoint = null;
                maxLat = 0;
                minLat = 0;
                maxLng = 0;
                minLng = 0;
                boundingBox = null;
            }
            // tripId is read before the transaction. Photo markers and thumbnails use it.
            tripId = TripDatabase.getTripId(db);
            db.beginTransaction();
            try {
                Cursor cursor = db.rawQuery("SELECT name FROM trip WHERE id=1 LIMIT 1", null);
                if (cursor.moveToFirst() && shownRouteId == 0) {
                    tripName = cursor.getString(cursor.getColumnIndex("name"));
                }
                cursor.close();
                query = "SELECT id, name, last_wp_time FROM routes ORDER BY id ASC";
                // Later conditions override earlier ones. The priority is incremental, then
                // fromRouteId (only when shownWaypointId is 0), then shownRouteId, then all routes.
                if (shownRouteId > 0) {
                    query = "SELECT id, name, last_wp_time FROM routes WHERE id=" + String.valueOf(shownRouteId) + " LIMIT 1";
                }
                if (this.fromRouteId > 0 && shownWaypointId == 0) {
                    query = "SELECT id, name, last_wp_time FROM routes WHERE id=" + String.valueOf(this.fromRouteId) + " LIMIT 1";
                }
                if (incremental) {
                    query = "SELECT id, name, last_wp_time FROM routes WHERE id=" + String.valueOf(activeRouteId) + " LIMIT 1";
                }
                cursor = db.rawQuery(query, null);
                // j is the route count and k the 1-based position of the current route, so the
                // last route of a full load can be told apart.
                int j = cursor.getCount(), k = 0;

                if (cursor.moveToFirst()) {
                    do {

                        k++;
                        String routeName = cursor.getString(cursor.getColumnIndex("name"));

                        int routeId = cursor.getInt(cursor.getColumnIndex("id"));
                        // validRows counts the timed rows, and the last timed row is the one where
                        // t equals validRows.
                        query = "SELECT count(*) FROM " + LogDbHelper.tableNameForId(routeId) + " WHERE time > 0";
                        if (incremental) {
                            query = "SELECT count(*) FROM " + LogDbHelper.tableNameForId(routeId) + " WHERE time > 0 AND id>=" + String.valueOf(firstNewPointId);
                        }
                        Cursor m = db.rawQuery(query, null);
                        m.moveToFirst();
                        int validRows = m.getInt(0);
                        m.close();
                        query = "SELECT id, name, time, tzone, lat, lng, acc, wp_dedicated, ext_s_switch_engine, photos FROM " + LogDbHelper.tableNameForId(routeId) + " ORDER BY id ASC";
                        if (shownWaypointId > 0) {
                            query = "SELECT id, name, time, tzone, lat, lng, acc, wp_dedicated, ext_s_switch_engine, photos FROM " + LogDbHelper.tableNameForId(routeId) + " WHERE id=" + String.valueOf(shownWaypointId) + " LIMIT 1";
                        }
                        if (incremental) {
                            query = "SELECT id, name, time, tzone, lat, lng, acc, wp_dedicated, ext_s_switch_engine, photos FROM " + LogDbHelper.tableNameForId(routeId) + " WHERE id>=" + String.valueOf(firstNewPointId);
                        }

                        Cursor c = db.rawQuery(query, null);
                        int rowCount = c.getCount();

                        String timeZone = "", wpName = "";
                        double lat = 0, lng = 0;
                        int t = 0, wpRowId, lastTimedRowId = 0, lastTrackRowId = 0, wpDedicated, segmentStyle = 0;
                        long itime = 0;

                        // Create an overlay that we'll use to display the waypoints
                        if (!incremental) {
                            routeOverlay = new MarkerOverlay(markerDrawable);
                            trackOverlay = new TrackOverlay();
                        }
                        GeoPoint lastPointLoop = null;
                        if (c.moveToFirst()) {
                            do {
                                lat = c.getDouble(c.getColumnIndex("lat"));
                                lng = c.getDouble(c.getColumnIndex("lng"));
                                itime = c.getLong(c.getColumnIndex("time"));
                                wpRowId = c.getInt(c.getColumnIndex("id"));
                                GeoPoint wpPoint = new GeoPoint(lat, lng);

                                // segmentStyle is 0 for untimed rows, 1 for timed rows, and in
                                // sailing mode 2 after an engine stop or 3 after an engine start.
                                if (itime > 0) {

                                    if (sailingMode && (c.getInt(c.getColumnIndex("ext_s_switch_engine")) != 0)) {
                                        segmentStyle = (c.getInt(c.getColumnIndex("ext_s_switch_engine")) < 0 ? 2 : 3);
                                    } else {
                                        segmentStyle = 1;
                                    }
                                } else {
                                    segmentStyle = 0;
                                }

                                // The test comes before t is incremented. Rows up to the last
                                // timed row join the track, and untimed rows after it are left
                                // out.
                                if(t < validRows) {
                                    if(incremental) {
                                        // Only rows newer than lastTrackPointId extend the line, so
                                        // the point already at the end of the track is not added a
                                        // second time.
                                        if (wpRowId > lastTrackPointId && lastTrackPointId > 0) {
                                            trackOverlay.addPoint(wpPoint,segmentStyle);
                                        }
                                    } else {
                                        trackOverlay.addPoint(wpPoint,segmentStyle);
                                    }
                                    if (routeId == activeRouteId) {
                                        lastTrackRowId = wpRowId;
                                    }
                                }

                                if (itime > 0) {

                                    t++;

                                        // The first timed point starts the bounds, then each later
                                        // point widens them.
                                        if (maxLat == 0 && maxLng == 0) {
                                            maxLat = lat;
                                            minLat = lat;
                                            maxLng = lng;
                                            minLng = lng;
                                        } else {
                                            if (lat > maxLat) {
                                                maxLat = lat;
                                            }
                                            if (lat < minLat) {
                                                minLat = lat;
                                            }
                                            if (lng > maxLng) {
                                                maxLng = lng;
                                            }
                                            if (lng < minLng) {
                                                minLng = lng;
                                            }
                                        }


                                    timeZone = c.getString(c.getColumnIndex("tzone"));
                                    wpName = c.getString(c.getColumnIndex("name"));

                                    // The marker kind is 2 for dedicated waypoints and 1
                                    // otherwise. The checks below raise it for first, last, final
                                    // and trip-start points.
                                    wpDedicated = (c.getInt(c.getColumnIndex("wp_dedicated")) > 0 ? 2 : 1);

                                    String timedate = NavFormat.formatDateTime(itime, timeZone, datetimeUnit, false, false, true);
                                    String timedateTrack = NavFormat.formatDateTime(itime, timeZone, datetimeUnit, false, false, false);
                                    check = "";
                                    // In a full or route load, the first timed point of a route
                                    // gets kind 3 and shows the route name as its address label.
                                    if (t == 1 && (!incremental)) {
                                        wpDedicated = 3;
                                        check = routeName;
                                        timedate = timedateTrack;
                                    }

                                    if (t == validRows) {
                                        timedate = timedateTrack;
                                        wpDedicated = 3;
                                    }
                                    // Kind 4 goes to the final point of the last route in an
                                    // all-routes load, or to the last point of the active route
                                    // and of incremental loads when there is more than one timed
                                    // row.
                                    if (t == validRows && k == j && !incremental && this.fromRouteId == 0) {
                                        wpDedicated = 4;
                                    } else if (t == validRows && validRows > 1 && (this.fromRouteId == activeRouteId || incremental)) {
                                        wpDedicated = 4;
                                    }

                                    // The trip's very first timed point gets kind 5 and becomes
                                    // firstPoint. It is reset above only by full or shown-route
                                    // loads.
                                    if (firstPoint == null && t == 1 && !incremental && (this.fromRouteId == 0 || this.fromRouteId == shownRouteId)) {
                                        wpDedicated = 5;
                                        firstPoint = wpPoint;
                                    }
                                    if(!hasPhotos) {
                                        if (!c.getString(c.getColumnIndex("photos")).trim().equals("")) {
                                            hasPhotos = true;
                                        }
                                    }
                                    // Accuracy, kind, name as title, route-name label, date with
                                    // or without track format, route id, row id and photo tags go
                                    // into the marker.
                                    routeOverlay.addItem(new DestinationItem(wpPoint, c.getInt(c.getColumnIndex("acc")), wpDedicated, wpName, check, timedate, timedateTrack, routeId, wpRowId, c.getString(c.getColumnIndex("photos"))));
                                    lastPointLoop = wpPoint;
                                    lastTimedRowId = wpRowId;
                                }
                            } while (c.moveToNext());
                            // The counts are summed over routes, and requestLocation receives them
                            // after a track load.
                            validPointCount += validRows;
                            pointCount += rowCount;
                        }
                        c.close();

                        // lastPoint follows the route that was loaded last among those matching
                        // these conditions. In an all-routes load that is the highest route id.
                        if (lastPointLoop != null && ((this.fromRouteId == 0 || this.fromRouteId == activeRouteId || this.fromRouteId == shownRouteId) && (!incremental || (routeId == activeRouteId || shownRouteId > 0)))) {
                            lastPoint = lastPointLoop;
                            lastPointId = lastTimedRowId;
                        }
                        // The live route's last logged point, track end and incremental start row
                        // are kept for the next reload.
                        if (followsActiveRoute && routeId == activeRouteId) {
                            currentFix2 = lastPointLoop;
                            lastTrackPointId = lastTrackRowId;
                            firstNewPointId = lastTimedRowId;
                        }
                        // When shownWaypointId is set, only marker overlays are added, so the pair
                        // layout that onPostExecute indexes no longer holds.
                        if (shownWaypointId == 0) {
                            // Without a single waypoint, the overlays list holds a track and
                            // marker pair per route, in query order. onPostExecute depends on that
                            // layout.
                            overlays.add(trackOverlay);
                        }
                        routeOverlay.refresh();
                        overlays.add(routeOverlay);
                        if (trackMode) {
                            // Route ids are recorded for track loads only, because those rebuild
                            // the overlay list from scratch.
                            routeIds.add(routeId);
                        }

                    } while (cursor.moveToNext());

                }

                cursor.close();


                db.setTransactionSuccessful();
            } catch (Exception e) {
                // The overlays built so far are returned
            } finally {
                db.endTransaction();
                if (useExternalDb) {
                    db.close();
                }
            }

            return overlays;

        }

        @Override
        protected void onPostExecute(List<Overlay> overlays) {

            boolean fit = true;
            IGeoPoint loc = null;
            if (incremental) {
                List<Overlay> mapOverlays = mapView.getOverlays();
                // Remove the higher index first, because markerOverlayIndex is trackOverlayIndex + 1.
                // Removing the lower one first would shift the other. Re-inserting the lower index
                // first puts the track and the markers back in their old slots.
                mapOverlays.remove(markerOverlayIndex);
                mapOverlays.remove(trackOverlayIndex);
                // overlays holds one track and one marker overlay here, put back into the live
                // route's slots.
                mapOverlays.add(trackOverlayIndex, overlays.get(0));
                mapOverlays.add(markerOverlayIndex, overlays.get(1));
            } else if (fromRouteId > 0 && shownWaypointId == 0) {
                int idx = routeIds.indexOf(fromRouteId);
                if (idx >= 0) {
                    // Pairs start after overlayBaseIndex. With the touch overlay at 1 and the
                    // route at list position 1, the track goes to 4 and the markers to 5.
                    int trackIndex = overlayBaseIndex + idx * 2 + 1;
                    List<Overlay> mapOverlays = mapView.getOverlays();
                    // The higher slot is removed first so the lower index stays valid, and then
                    // both are inserted back in order.
                    mapOverlays.remove(trackIndex + 1);
                    mapOverlays.remove(trackIndex);
                    mapOverlays.add(trackIndex, overlays.get(0));
                    mapOverlays.add(trackIndex + 1, overlays.get(1));
                }
            } else {
                mapView.getOverlays().addAll(overlays);
                // For the live route, the last appended pair belongs to the route loaded last and
                // is remembered for incremental updates.
                if (followsActiveRoute && trackMode) {
                    markerOverlayIndex = mapView.getOverlays().size() - 1;
                    trackOverlayIndex = markerOverlayIndex - 1;
                }
                // Resetting the indices makes loadDestinations2 append fresh destination overlays
                // above the routes.
                destinationOverlayIndex = -1;
                lineOverlayIndex = -1;
                loadDestinations2(trackMode);
                if (currentPosVisible) {
                    mapView.getOverlays().add(new LocationOverlay());
                }
            }


            // A bounding box needs extent on both axes. A single point or a straight north-south
            // or east-west track gives none, and zoomToTrack then does nothing.
            if (maxLat != minLat && maxLng != minLng) {
                boundingBox = new BoundingBox(maxLat, maxLng, minLat, minLng);
            }

            // The zoom target is minZoom, or restrictedMaxZoom for a fit to location. It is
            // applied only when above minZoom.
            double zm = minZoom;
            if (fitToLocation) {
                zm = restrictedMaxZoom;
            }
            // With a loaded track, a track load fits the bounds when they exist. Without a track,
            // the last known GPS position is used, or zoom 3 when there is none.
            if (moveToLocation) {
                if (lastPoint != null) {
                    loc = lastPoint;
                    if (trackMode) {
                        boundsFitPending = true;
                        if (boundingBox != null) {
                            fit = true;
                        } else {
                            fit = false;
                        }
                    } else {
                        fit = false;
                    }
                } else {
                    try {
                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            loc = new GeoPoint(location.getLatitude(), location.getLongitude());
                        } else {
                            zm = 3;
                        }
                    } catch (Exception e) {
                        zm = 3;
                    }
                    fit = false;
                }

            } else {
                fit = false;
            }
            // Destination-only sessions center on the active destination, or on the one requested
            // through destinationFocus.
            if (destinationOnly && centerPoint != null && destinationFocus == 0) {
                loc = centerPoint;
            } else if (destinationOnly && (destinationFocus > 0) && (replayPoint != null)) {
                loc = replayPoint;
            }

            // While logging, or when no fit applies, the map centers on loc. A track load jumps
            // there, while other loads animate.
            if (loggingActive || (!fit)) {
                if (zm > minZoom) {
                    mapView.getController().setZoom(zm);
                }
                if (loc != null) {
                    if (trackMode) {
                        centerOn2(loc);
                    } else {
                        centerOn(loc);
                    }
                }
            } else {
                zoomToTrack(false);
            }

            mapView.invalidate();

            updateInfoViews(false, false);

            setProgressVisible(false);
            if (trackMode) {
                // A full track load reports the valid and total point counts through
                // requestLocation.
                requestLocation(validPointCount, pointCount);
            }
            if (hasPhotos) {
                // Photos need storage permission for thumbnails, and a grant (code 201) redraws
                // the map.
                requestWritePermission(201);
            }
        }

        @Override
        protected void onCancelled() {

        }

    }

    /**
     * Bounds of the timed track points. All four at zero means no point has been seen since the
     * last reset in doInBackground.
     */
    private double maxLat = 0;
    private double minLat = 0;
    private double maxLng = 0;
    private double minLng = 0;
}
