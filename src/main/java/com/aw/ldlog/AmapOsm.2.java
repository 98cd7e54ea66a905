package com.aw.ldlog;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aw.ldlogFree.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.osmdroid.views.MapView;

/**
 * Map screen that shows the current fix, the recorded fix samples and the destination items on an
 * osmdroid MapView. Size constants below are given in dp and become pixels in onCreate.
 */
public class AmapOsm extends Activity implements LocationListener {
    private MapView mapView;
    private int destinationFocus = 0;
    private LocationManager locationManager;
    int markerCenterX = 0;
    int activePointCenterX = 0;
    int destinationCenterX = 0;
    private Bitmap pointBitmap;
    private Bitmap activePointBitmap;
    private Bitmap destinationBitmap;
    private Bitmap currentBitmap;
    private Bitmap arrowBitmap;
    private Paint blackTextPaint;
    private Paint labelStrokePaint;
    private TextView scaleBar;
    private Paint blueFillPaint;
    private Paint radiusPaint;
    private Paint radiusHaloPaint;
    private Paint halfWhitePaint;
    private Paint radiusLabelPaint;
    private Paint greyTextPaint;
    private Paint locationCirclePaint;
    private Paint routeLineStrokePaint;
    private Paint yellowStrokePaint;
    private Paint strokePaint;
    private Paint trackPaint;
    private TextView infoTextBottom;
    public ProgressBar progressBar;
    private Drawable markerDrawable;
    private boolean busy = false;
    private boolean zoomButtonsVisible = false;
    private boolean followLocation = false;
    private boolean pendingTrackingUpdate = false;

    private boolean firstFixReceived = false;
    private b.c.f.e currentFix = null;
    private boolean boundsFitted = false;
    private float accuracy = 0;
    /**
     * These three lists run in parallel: index i of each belongs to the same fix. Every add or
     * remove must touch all three so their sizes stay equal.
     */
    private ArrayList<Double> latitudes = new ArrayList<>();
    private ArrayList<Double> longitudes = new ArrayList<>();
    private ArrayList<Long> timestamps = new ArrayList<>();
    private boolean useExternalDb = false;
    private String externalDbPath = "";
    private String mapName = "MAPNIK";
    private String additionalMapPath = "";
    private int activeRouteId = 0;
    private int routeId = 0;
    private int indexB = 0;
    private int distanceUnit = 0;
    private int coordFormat = 1;
    private int datetimeUnit = 0;
    private int unitForesail = 0;
    private int unitWindStrength = 0;
    private int temperatureUnit = 0;
    private boolean sailingMode = false;
    private boolean followLocation2 = false;
    private boolean trackingOn = false;
    private boolean hasRoute = false;
    private boolean displayOptionsHidden = false;
    private boolean mapInfoVisible = false;
    private boolean dialogShown = false;
    private int centerMode = 0;
    private int routeColor;
    private int colorHighlight;
    private int colorAlt;

    /**
     * mapView is null until onCreate has found it, so a broadcast that arrives earlier is dropped
     * rather than crashing.
     */
    private final BroadcastReceiver invalidateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent Receiverintent) {
            try {
                mapView.invalidate();
            } catch (NullPointerException ignored) {
            }
        }
    };
    /**
     * Screen density from onCreate; until then 1, so the dp values below count as pixels.
     */
    private float density = 1;

    private int textSize = 12;
    private int strokeWidth = 2;
    private int defaultZoom = 14;
    private int utcOffset = -7;
    private int freeDestinationLimit = 5;
    private int countOffsetY = 17;
    private int lineWidthThick = 6;
    private int lineWidth = 3;
    private int lineWidthThin = 3;
    private int isLocationAvailable = 1;
    private int accuracyThreshold = 10;
    private int maxZoomLevel = 12;
    private int maxZoom2 = 16;
    private int iconPadding = 8;
    private int iconSize = 40;
    private int defaultRadius = 75;
    private int counterY = 1;
    private int groupOffsetX = 13;
    private int dialogPadding = 24;
    private int bearingThreshold = 45;
    private int gridSpacing = 8;
    private int arrowSize = 18;
    private int destinationIconSize = 13;
    private int currentIconSize = 24;
    private String language = "en";
    private Handler handler = new Handler();
    private Handler refreshHandler = new Handler();
    public final Runnable refreshAction = new Runnable() {
        @Override
        public void run() {
            refreshTick();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.getInt("addOsmMapTileExpirationDays", 0);
        mapName = sharedPrefs.getString("OSMcurrentMapSource", mapName);
        additionalMapPath = sharedPrefs.getString("offlineMapsAdditionalFilePath", additionalMapPath);
        Context context = getApplicationContext();
        File externalStorage = Environment.getExternalStorageDirectory();
        File maps = new File(externalStorage.getAbsolutePath() + AppPaths.getBasePath() + "/maps");
        File mapCache = new File(externalStorage.getAbsolutePath() + AppPaths.getBasePath() + "/maps/cache");
        try {
            maps.mkdirs();
            mapCache.mkdirs();
        } catch (Exception ignored) {
        }
        b.c.b.a_2.a().a(true);
        b.c.b.a_2.a().b(maps);
        b.c.b.a_2.a().a(mapCache);
        b.c.b.a_2.a().a(getPackageName());
        b.c.b.a_2.a().a((short) 40);
        b.c.b.a_2.a().b(context, PreferenceManager.getDefaultSharedPreferences(context));
        b.c.b.a_2.a().a(context, PreferenceManager.getDefaultSharedPreferences(context));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.maposm);
        density = getResources().getDisplayMetrics().density;

        // Tiers are tested in rising order and each later match overwrites the earlier one, so the
        // highest tier passed wins. The tests are strict, so density 2.0 gets 20/24, not 22/26.
        // These values are scaled again by density below.
        maxZoomLevel = 14;
        maxZoom2 = 18;
        if (density > 0.75) {
            maxZoomLevel = 16;
            maxZoom2 = 20;
        }
        if (density > 1) {
            maxZoomLevel = 18;
            maxZoom2 = 22;
        }
        if (density > 1.5) {
            maxZoomLevel = 20;
            maxZoom2 = 24;
        }
        if (density > 2) {
            maxZoomLevel = 22;
            maxZoom2 = 26;
        }
        if (density > 3) {
            maxZoomLevel = 24;
            maxZoom2 = 28;
        }

        // Turns every dp constant into pixels. This has to run before the Paint setup and bitmap
        // sizing below, which read these fields.
        textSize = NavFormat.multiplyRound(textSize, density);
        strokeWidth = NavFormat.multiplyRound(strokeWidth, density);
        defaultZoom = NavFormat.multiplyRound(defaultZoom, density);
        utcOffset = NavFormat.multiplyRound(utcOffset, density);
        freeDestinationLimit = NavFormat.multiplyRound(freeDestinationLimit, density);
        countOffsetY = NavFormat.multiplyRound(countOffsetY, density);
        lineWidthThick = NavFormat.multiplyRound(lineWidthThick, density);
        lineWidth = NavFormat.multiplyRound(lineWidth, density);
        lineWidthThin = NavFormat.multiplyRound(lineWidthThin, density);
        isLocationAvailable = NavFormat.multiplyRound(isLocationAvailable, density);
        accuracyThreshold = NavFormat.multiplyRound(accuracyThreshold, density);
        maxZoomLevel = NavFormat.multiplyRound(maxZoomLevel, density);
        maxZoom2 = NavFormat.multiplyRound(maxZoom2, density);
        iconPadding = NavFormat.multiplyRound(iconPadding, density);
        iconSize = NavFormat.multiplyRound(iconSize, density);
        defaultRadius = NavFormat.multiplyRound(defaultRadius, density);
        groupOffsetX = NavFormat.multiplyRound(groupOffsetX, density);
        dialogPadding = NavFormat.multiplyRound(dialogPadding, density);
        bearingThreshold = NavFormat.multiplyRound(bearingThreshold, density);
        gridSpacing = NavFormat.multiplyRound(gridSpacing, density);
        arrowSize = NavFormat.multiplyRound(arrowSize, density);
        destinationIconSize = NavFormat.multiplyRound(destinationIconSize, density);
        currentIconSize = NavFormat.multiplyRound(currentIconSize, density);

        radiusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        radiusPaint.setARGB(0x80, 0xFF, 0xFF, 0xFF);
        radiusPaint.setStrokeWidth(NavFormat.scale(1.0F, density));
        radiusPaint.setStyle(Paint.Style.STROKE);

        radiusHaloPaint = new Paint();
        radiusHaloPaint.setARGB(0x40, 0xFF, 0xD7, 0x46);

        locationCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        locationCirclePaint.setARGB(0x80, 0xFF, 0xFF, 0xFF);
        locationCirclePaint.setStrokeWidth(NavFormat.scale(1.0F, density));
        locationCirclePaint.setStyle(Paint.Style.STROKE);

        blueFillPaint = new Paint();
        blueFillPaint.setARGB(0x40, 100, 100, 0xFF);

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

        trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        trackPaint.setColor(android.graphics.Color.parseColor("#FFFFFF"));
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(lineWidthThick);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(lineWidth);

        halfWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        halfWhitePaint.setColor(android.graphics.Color.parseColor("#80FFFFFF"));
        halfWhitePaint.setStrokeWidth(lineWidthThin);

        routeLineStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        routeLineStrokePaint.setColor(android.graphics.Color.parseColor("#FFFFFF"));
        routeLineStrokePaint.setStrokeWidth(isLocationAvailable);

        yellowStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        yellowStrokePaint.setStyle(Paint.Style.STROKE);
        yellowStrokePaint.setStrokeWidth(lineWidth);
        yellowStrokePaint.setColor(android.graphics.Color.parseColor("#FFFFFF00"));

        // The marker gets tiny fixed bounds rather than its own size.
        markerDrawable = ApiCompat.getDrawableCompat(this, R.drawable.map_marker_default);
        markerDrawable.setBounds(0, 0, 2, 2);

        // Each icon is drawn once into a bitmap sized to the drawable's intrinsic size. A drawable
        // with no intrinsic size reports -1, and createBitmap would throw.
        Drawable dPoint = ApiCompat.getDrawableCompat(this, R.drawable.map_point);
        pointBitmap = Bitmap.createBitmap(dPoint.getIntrinsicWidth(), dPoint.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pointBitmap);
        dPoint.setBounds(0, 0, pointBitmap.getWidth(), pointBitmap.getHeight());
        dPoint.draw(canvas);
        // Integer half width used to center the icon horizontally, e.g. width 25 gives 12.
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
        destinationCenterX = activePointBitmap.getWidth() / 2;
        Drawable dCurrentPoint = ApiCompat.getDrawableCompat(this, R.drawable.map_point_current);
        currentBitmap = Bitmap.createBitmap(dCurrentPoint.getIntrinsicWidth(), dCurrentPoint.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas currentCanvas = new Canvas(currentBitmap);
        dCurrentPoint.setBounds(0, 0, currentBitmap.getWidth(), currentBitmap.getHeight());
        dCurrentPoint.draw(currentCanvas);
        arrowBitmap = PhotoUtils.createCameraIconBitmap(this, arrowSize);

        routeColor = ApiCompat.getColorCompat(this, R.color.c_map_color_path);
        colorHighlight = ApiCompat.getColorCompat(this, R.color.c_map_color_path_engine);
        colorAlt = ApiCompat.getColorCompat(this, R.color.c_map_color_path_sail);

        language = getString(R.string.app_language);

        // Every extra falls back to the current field value, so a missing key keeps the default
        // set above.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            routeId = bundle.getInt("route", routeId);
            indexB = bundle.getInt("waypoint", indexB);
            coordFormat = bundle.getInt("unit_position", coordFormat);
            distanceUnit = bundle.getInt("unit_dist_speed", distanceUnit);
            datetimeUnit = bundle.getInt("unit_datetime", datetimeUnit);
            unitForesail = bundle.getInt("s_unit_foresail", unitForesail);
            unitWindStrength = bundle.getInt("s_unit_windstrength", unitWindStrength);
            temperatureUnit = bundle.getInt("s_unit_temperature", temperatureUnit);
            sailingMode = bundle.getBoolean("sailing_mode", sailingMode);
            activeRouteId = bundle.getInt("ActiveRoute", activeRouteId);
            followLocation2 = bundle.getBoolean("LoggingActive", followLocation2);
            trackingOn = bundle.getBoolean("trackingOn", trackingOn);
            displayOptionsHidden = bundle.getBoolean("onlyShowDestination", displayOptionsHidden);
            dialogShown = bundle.getBoolean("takeScreenshotforWPedit", dialogShown);
            destinationFocus = bundle.getInt("destination_focus", destinationFocus);
            mapInfoVisible = bundle.getBoolean("inst_blocked", mapInfoVisible);
            boolean showDestinationMarkHint = bundle.getBoolean("show_destination_mark_hint", false);
            // An external database is used only when the path is present and not empty.
            if (bundle.getString("DBfilepath") != null) {
                externalDbPath = bundle.getString("DBfilepath");
                if (externalDbPath.length() > 0) useExternalDb = true;
            }
            if (showDestinationMarkHint) {
                showMessage(getString(R.string.T_destination_mark_hint));
            }
        }

        loadDisplayPreferences();

        // Route updates are followed only when the shown route is the active one (or none was
        // given), no single waypoint is selected, and neither destination-only mode nor an
        // external database is in use. onPause reads this flag to decide whether to unregister
        // routeReceiver.
        if ((routeId == 0 || routeId == activeRouteId) && indexB == 0 && !displayOptionsHidden && !useExternalDb) {
            hasRoute = true;
        }

        progressBar = (ProgressBar) findViewById(R.id.PBworking);

        // In view-only modes (external database, destination only, screenshot for waypoint edit)
        // the controls that change logging or waypoints are hidden.
        if (useExternalDb || displayOptionsHidden || dialogShown) {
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

        mapView.setBuiltInZoomControls(busy);
        mapView.setVerticalMapRepetitionEnabled(false);
        mapView.setMultiTouchControls(true);
        mapView.setTilesScaledToDpi(true);
        scaleBar = (TextView) findViewById(R.id.scalebar);
        infoTextBottom = (TextView) findViewById(R.id.zoomlevel);

        ImageButton optionsButton = (ImageButton) findViewById(R.id.options_button);

        initMapState();

        // Cancelled is the default result, so leaving without an explicit choice reports no
        // selection to the caller.
        setResult(RESULT_CANCELED, null);
        rebuildTileSources(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        populateMenu(menu);

        // The header depends on centerMode: 0 uses the general map options title, any other value
        // the OSM options title.
        if (centerMode == 0) {
            menu.setHeaderTitle(R.string.CM_map_options);
        } else {
            menu.setHeaderTitle(R.string.CM_map_OSM_options);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops location updates and background tasks and drops any queued refreshAction, so none
        // of them runs against a destroyed activity.
        stopUpdates();
        cancelDeleteTask();
        cancelLoadTask();
        cancelScanTask();
        cancelScan();
        refreshHandler.removeCallbacks(refreshAction);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each fix replaces currentFix and accuracy and redraws the map before the bookkeeping
        // below.
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        long currentFixTimeMillis = System.currentTimeMillis();
        currentFix = new b.c.f.e(lat, lon);
        accuracy = location.getAccuracy();
        mapView.invalidate();

        // Runs for the first fix only, because firstFixReceived is set after this branch. It hides
        // the progress bar, centers on the fix, starts a fresh sample window and restarts the info
        // refresh. Later fixes recenter only while boundsFitted is true.
        if (!firstFixReceived) {
            setProgressVisible(false);
            boundsFitted = true;
            navigateTo("current");
            latitudes = new ArrayList<>();
            longitudes = new ArrayList<>();
            timestamps = new ArrayList<>();
            restartInfoRefresh();
        } else if (boundsFitted) {
            navigateTo("current");
        }
        firstFixReceived = true;

        // The test reads index 1, so the window keeps one older fix just outside the 0.02 span as
        // its start. With a single stored fix nothing is removed.
        if (followLocation) {
            // keep only the fixes within 0.02 of the newest one
            while (latitudes.size() > 1 && NavFormat.distanceKm(latitudes.get(1), longitudes.get(1), lat, lon) > 0.02) {
                latitudes.remove(0);
                longitudes.remove(0);
                timestamps.remove(0);
            }
            latitudes.add(lat);
            longitudes.add(lon);
            timestamps.add(currentFixTimeMillis);
        }

        updateInfoViews(false, true);
    }

    @Override
    protected void onPause() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. invalidateReceiver must therefore be registered on every path that reaches
        // onPause, and routeReceiver whenever hasRoute is true.
        handler.removeCallbacks(longPressAction);
        unregisterReceiver(invalidateReceiver);
        // GPS tracking is switched off here only when a tracking update is pending.
        if (pendingTrackingUpdate) {
            setGpsTracking(false);
        }
        if (hasRoute) {
            unregisterReceiver(routeReceiver);
        }
        mapView.i();
        super.onPause();
    }

    // Overlay item carrying the extra data of one destination entry.
    public class DestinationItem extends org.osmdroid.views.f.e {
        private String address, note;
        private int accuracy, color, radius, index;
        private ArrayList<String> tags = null;

        public DestinationItem(b.c.f.e point, int Accuracy, int Color, String Title, String Address,
                               String Snippet, String Note, int RadiusMeters, int Index, String Tags) {
            super(Title, Snippet, point);
            address = Address;
            note = Note;
            accuracy = Accuracy;
            color = Color;
            radius = RadiusMeters;
            index = Index;
            // Tags must not be null. An empty string leaves tags null, so getTags returns null
            // rather than an empty list. Otherwise the split removes whitespace around commas,
            // e.g. "a , b,c" gives [a, b, c]. Whitespace at the very start or end of the string is
            // kept.
            if (!Tags.equals("")) tags = new ArrayList<>(Arrays.asList(Tags.split("\\s*,\\s*")));
        }

        public ArrayList<String> getTags() {
            return tags;
        }

        public int getAccuracy() {
            return accuracy;
        }

        public int getIndex() {
            return radius;
        }

        public String getAddress() {
            return address;
        }

        public String getNote() {
            return note;
        }

        public int getGroup() {
            return index;
        }

        public int getColor() {
            return color;
        }
    }

    /**
     * Deletes the given cache providers from the tile database off the UI thread and shows the
     * progress bar while it runs.
     */
    public class DeleteCacheTask extends AsyncTask<Integer, Integer, Boolean> {
        String[] cachePaths;

        private DeleteCacheTask(String[] cachePaths) {
            this.cachePaths = cachePaths;
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
            showMessage(getString(R.string.T_map_OSM_deleting_tiles_from_cache));
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            // Any exception during deletion results in false.
            try {
                TileDatabase database = new TileDatabase();
                boolean result = database.deleteProviders(cachePaths);
                database.close();
                return result;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showMessage(getString(R.string.T_map_OSM_tiles_from_cache_deleted));
            setProgressVisible(false);
        }

        @Override
        protected void onCancelled() {
        }
    }
}
