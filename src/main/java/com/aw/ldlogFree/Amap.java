/*
 * Shows a trip, a route or a single waypoint on a Google map and lets the user inspect and change
 * it. onCreate scales every size to the display density, builds the paints and marker bitmaps,
 * reads the unit and mode extras and the satellite preference, then starts a RefreshTask that
 * loads the data and overlays in the background. Waypoint, destination and position dialogs build
 * their text from the same unit fields and from the waypoint table, and the context menu
 * dispatches to the centering, refresh, satellite and feature actions. The destination overlays
 * are tracked by their index in the map's overlay list so they can be removed again. Changes made
 * here are reported to the caller through a result code that only ever rises.
 */
package com.aw.ldlogFree;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Map screen activity. Its package-visible fields are shared state read by the overlay, task and
 * listener classes it creates with itself as argument.
 */
public class Amap extends MapActivity {

	// extra keys to be passed between activities
	public static final String ROUTE_ID = "route";
	/**
	 * Intent extra keys. onCreate reads them and openWaypointEditor passes some of them on to the
	 * editor activity, so both sides must use the same strings.
	 */
	public static final String WAYPOINT_ID = "waypoint";
	public static final String UNIT_POSITION = "unit_position";
	public static final String UNIT_DIST_SPEED = "unit_dist_speed";
	public static final String UNIT_DATETIME = "unit_datetime";
	public static final String UNIT_WINDSTR = "s_unit_windstrength";
	public static final String UNIT_TEMP = "s_unit_temperature";
	public static final String SAILING_MODE = "sailing_mode";
	/**
	 * Compared with routeId in onCreate to decide whether the shown route is the one currently
	 * being logged.
	 */
	public static final String ACTIVE_ROUTE_ID = "ActiveRoute";
	public static final String LOGGING_ACTIVE = "LoggingActive";
	public static final String LANGUAGE = "language";
	public static final String ONLY_SHOW_DESTINATION = "onlyShowDestination";
	
	// map
	MapView mapView;
	
	// map overlays
	Paint blackTextPaint;
	/**
	 * All paints are built in onCreate after the sizes they use have been converted to pixels, so
	 * they must not be used before onCreate has run.
	 */
	Paint whiteTextPaint;
	Paint yellowTextPaint;
	Paint haloPaint;
	Paint strokePaint;
	Paint whiteStrokePaint;
	Paint translucentWhitePaint;
	Paint thinWhitePaint;
	Paint highlightPaint;
	Paint orangeTextPaint;
	private Paint orangeFillPaint;
	Paint orangeTransparentPaint;
	private Paint labelPaint;
	/**
	 * Uses the CLEAR transfer mode, so anything drawn with it erases pixels to transparent instead
	 * of painting them.
	 */
	private Paint clearPaint;
	Drawable pointDrawable;
	Drawable activePointDrawable;
	Drawable destinationDrawable;
	/**
	 * Marker drawables rasterized once in onCreate; the matching half widths let a marker be
	 * centred on its point.
	 */
	Bitmap pointBitmap;
	Bitmap activePointBitmap;
	Bitmap destinationBitmap;
	Bitmap iconBitmap;
	/**
	 * tapPoint is what showPositionInfo describes; startPoint and endPoint are the targets of the
	 * move-to menu items and endPoint is the origin of the distance lines in describePoint.
	 */
	GeoPoint markerPoint;
	GeoPoint tapPoint;
	GeoPoint startPoint;
	GeoPoint endPoint;
	/**
	 * Set by loadDestination and cleared by deleteDestination; while it is null, no destination
	 * distance is shown.
	 */
	GeoPoint destinationPoint;

	// preferences
	private boolean zoomControls = false;
	
	// sizes
	private float density = 1.0f;
	public int orientation = Configuration.ORIENTATION_UNDEFINED;
	/**
	 * These sizes start as dp values and are overwritten with pixel values in onCreate; spacing
	 * and thumbnailPadding are the only ones left unconverted.
	 */
	private int textSize = 12;
	private int outlineWidth = 2;
	private int labelTextSize = 12;
	private int marginSmall = 8;
	private int marginMedium = 8;
	private int marginLarge = 24;
	private int iconSpacing = 16;
	int orangeTextSize = 12;
	private int lineWidth = 1;
	int tipOffsetSmall = 8;
	int balloonOffset = 14;
	/**
	 * Negative on purpose: after conversion it is still an upward offset, e.g. -7 dp at density 2
	 * becomes about -14 px.
	 */
	int labelOffsetY = -7;
	int labelPadding = 5;
	int labelHeight = 17;
	private int haloWidth = 6;
	private int strokeWidthThin = 3;
	private int translucentStrokeWidth = 3;
	private int thinStrokeWidth = 1;
	int arrowSize = 10;
	/**
	 * Overwritten in onCreate from integer resources and then converted, so these defaults only
	 * apply before onCreate.
	 */
	int tapAreaDp = 12;
	int tapAreaActiveDp = 16;
	private int thumbnailMaxDp = 40;
	private int thumbnailSize = 75;
	private int spacing = 1;
	private int thumbnailPadding = 1;
	private int sizeSmall = 13;
	private int sizeMedium = 24;
	private int sizeLarge = 45;
	private int thumbnailMargin = 8;
	private int iconSize = 18;
	private int sizeSmallAlt = 13;
	private int sizeMediumAlt = 24;
	
	// miscellaneous
	boolean dialogsDisabled = false;
	/**
	 * Highest result code set so far; raiseResult compares against it so a later, smaller code
	 * cannot replace a larger one.
	 */
	private int maxResultCode = 0;
	/**
	 * Ids of the waypoint whose dialog is open; buildWaypointInfo queries with these fields, not
	 * with its own arguments.
	 */
	int dialogRouteId = 0;
	int dialogWaypointId = 0;

	// intent data and defaults
	private int activeRouteId = 0;
	/**
	 * 0 means a trip is shown and a positive value means a route; waypointId above 0 narrows the
	 * view to a single waypoint.
	 */
	int routeId = 0;
	int waypointId = 0;
	private int distSpeedUnit = 0;
	private int positionUnit = 1;
	int datetimeUnit = 0;

	// sailing mode
	boolean sailingMode = false;
	private int windUnit = 0;
	private int windStrengthUnit = 0;
	private int temperatureUnit = 0;

	// map settings
	private boolean satelliteMode = true;
	int zoomLevel;
	/**
	 * Only set true in onCreate; it decides whether the refresh menu item and the destination line
	 * are offered.
	 */
	private boolean showingRoute = false;
	boolean onlyShowDestination = false;
	boolean showLayerOne = false;
	private boolean showLayerTwo = false;
	private String language = "en";
	private boolean loggingActive = false;
	private String destinationName = "";
	boolean mapReady = false;
	int markerCount = 0;
	
	// scale algorithm
	private GeoPoint centerPoint;
	boolean viewportChanged = false;
	/**
	 * zoomScale is 1/cos(latitude) as computed in updateLatitudeScale, and scaleChanged marks that
	 * it was recomputed.
	 */
	private boolean scaleChanged = false;
	float zoomScale = 1.0f;
	
	// view manipulation
	private int endOverlayIndex = -1;
	private int destinationOverlayIndex = -1;

	// DB
	int selectedTripId = 0;
	String routeName = "";
	String photoFolder = "";
	
	// pictures
	int pointHalfWidth = 0;
	int activePointHalfWidth = 0;
	int destinationHalfWidth = 0;
	
	// visible area
	int minLongitudeE6 = 0;
	int maxLongitudeE6 = 0;
	int minLatitudeE6 = 0;
	int maxLatitudeE6 = 0;
	
	// misc.
	public ProgressBar progressBar;
	/**
	 * Each task runs once; startRefresh and startTripLoad create a new instance whenever none is
	 * running.
	 */
	private TripLoadTask tripLoadTask;
	private RefreshTask refreshTask;
	Handler handler = new Handler();
	/**
	 * Posted through handler; it receives this activity so it can act on its state.
	 */
	public final Runnable refreshRunnable = new RefreshRunnable(this);
	
	/**
	 * Order matters here: the sizes come before the paints that use them, the extras and
	 * preference come before the map view is configured, and the refresh is started last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard closed when the map opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.map);
		
		// sizes scaled to the display density
		density = getResources().getDisplayMetrics().density;
		tapAreaDp = getResources().getInteger(R.integer.map_tap_area_dp);
		tapAreaActiveDp = getResources().getInteger(R.integer.map_tap_area_active_dp);
		// Each value is multiplied by the display density, e.g. textSize 12 dp becomes 24 px at
		// density 2.0.
		textSize = ArrayLookup.dpToPx(textSize, density);
		outlineWidth = ArrayLookup.dpToPx(outlineWidth, density);
		labelTextSize = ArrayLookup.dpToPx(labelTextSize, density);
		marginSmall = ArrayLookup.dpToPx(marginSmall, density);
		marginMedium = ArrayLookup.dpToPx(marginMedium, density);
		marginLarge = ArrayLookup.dpToPx(marginLarge, density);
		iconSpacing = ArrayLookup.dpToPx(iconSpacing, density);
		orangeTextSize = ArrayLookup.dpToPx(orangeTextSize, density);
		lineWidth = ArrayLookup.dpToPx(lineWidth, density);
		tipOffsetSmall = ArrayLookup.dpToPx(tipOffsetSmall, density);
		balloonOffset = ArrayLookup.dpToPx(balloonOffset, density);
		labelOffsetY = ArrayLookup.dpToPx(labelOffsetY, density);
		labelPadding = ArrayLookup.dpToPx(labelPadding, density);
		labelHeight = ArrayLookup.dpToPx(labelHeight, density);
		haloWidth = ArrayLookup.dpToPx(haloWidth, density);
		strokeWidthThin = ArrayLookup.dpToPx(strokeWidthThin, density);
		translucentStrokeWidth = ArrayLookup.dpToPx(translucentStrokeWidth, density);
		thinStrokeWidth = ArrayLookup.dpToPx(thinStrokeWidth, density);
		arrowSize = ArrayLookup.dpToPx(arrowSize, density);
		tapAreaDp = ArrayLookup.dpToPx(tapAreaDp, density);
		tapAreaActiveDp = ArrayLookup.dpToPx(tapAreaActiveDp, density);
		thumbnailMaxDp = ArrayLookup.dpToPx(thumbnailMaxDp, density);		
		thumbnailSize = ArrayLookup.dpToPx(thumbnailSize, density);
		sizeSmall = ArrayLookup.dpToPx(sizeSmall, density);
		sizeMedium = ArrayLookup.dpToPx(sizeMedium, density);
		sizeLarge = ArrayLookup.dpToPx(sizeLarge, density);
		thumbnailMargin = ArrayLookup.dpToPx(thumbnailMargin, density);
		iconSize = ArrayLookup.dpToPx(iconSize, density);
		sizeSmallAlt = ArrayLookup.dpToPx(sizeSmallAlt, density);
		sizeMediumAlt = ArrayLookup.dpToPx(sizeMediumAlt, density);
		
		// paints
		whiteStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whiteStrokePaint.setARGB(128, 255, 255, 255);
		whiteStrokePaint.setStrokeWidth(ArrayLookup.dpToPxFloat(1.0f, density));
		whiteStrokePaint.setStyle(Paint.Style.STROKE);
		
		// No anti-alias flag; a translucent fill colour.
		highlightPaint = new Paint();
		highlightPaint.setARGB(0x40, 0xFF, 0xD7, 0x46);

		// Stroke style with outlineWidth draws the outline of the glyphs, at the same size and
		// face as whiteTextPaint.
		blackTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		blackTextPaint.setColor(Color.parseColor("#000000"));
		blackTextPaint.setTextAlign(Align.LEFT);
		blackTextPaint.setTextSize(textSize);
		blackTextPaint.setStyle(Paint.Style.STROKE);
		blackTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		blackTextPaint.setStrokeWidth(outlineWidth);
		
		whiteTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		whiteTextPaint.setColor(Color.parseColor("#FFFFFF"));
		whiteTextPaint.setTextAlign(Align.LEFT);
		whiteTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		whiteTextPaint.setTextSize(textSize);
		
		yellowTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		yellowTextPaint.setARGB(0xFF, 0xFF, 0xF0, 0xBE);
		yellowTextPaint.setTextAlign(Align.LEFT);
		yellowTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		yellowTextPaint.setTextSize(textSize);
		
		haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		haloPaint.setColor(Color.parseColor("#FFFFFF"));
		haloPaint.setStyle(Paint.Style.STROKE);
		haloPaint.setStrokeWidth(haloWidth);
		
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(strokeWidthThin);		
		
		translucentWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		translucentWhitePaint.setColor(Color.parseColor("#80FFFFFF"));
		translucentWhitePaint.setStrokeWidth(translucentStrokeWidth);
		
		thinWhitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thinWhitePaint.setColor(Color.parseColor("#FFFFFF"));
		thinWhitePaint.setStrokeWidth(thinStrokeWidth);
		
		orangeFillPaint = new Paint();
		orangeFillPaint.setColor(Color.parseColor("#CCFF8000"));
		orangeFillPaint.setStyle(Paint.Style.FILL);
		
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setColor(Color.parseColor("#FFFFFF"));
		labelPaint.setTextSize(labelTextSize);
		
		// Its colour is irrelevant because the CLEAR mode discards it.
		clearPaint = new Paint();
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		
		orangeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		orangeTextPaint.setColor(Color.parseColor("#CCFF8000"));
		orangeTextPaint.setTextAlign(Align.LEFT);
		orangeTextPaint.setTextSize(orangeTextSize);
		
		// Copying orangeTextPaint keeps its anti-alias flag, text size and left alignment; only
		// the colour and the stroke width are changed.
		orangeTransparentPaint = new Paint(orangeTextPaint);
		orangeTransparentPaint.setColor(Color.parseColor("#CCFFFFFF"));
		orangeTransparentPaint.setStrokeWidth(lineWidth);
		
		// pictures
		pointDrawable = getResources().getDrawable(R.drawable.map_point);
		activePointDrawable = getResources().getDrawable(R.drawable.map_point_active);
		destinationDrawable = getResources().getDrawable(R.drawable.map_point_destination);
		
		// Rasterizes the drawable at its intrinsic size: bounds are set to the whole bitmap before
		// drawing. With a 24 px wide drawable, pointHalfWidth becomes 12.
		pointBitmap = Bitmap.createBitmap(pointDrawable.getIntrinsicWidth(), pointDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas pointCanvas = new Canvas(pointBitmap);
		pointDrawable.setBounds(0, 0, pointBitmap.getWidth(), pointBitmap.getHeight());
		pointDrawable.draw(pointCanvas);
		pointHalfWidth = pointBitmap.getWidth() / 2;
		
		activePointBitmap = Bitmap.createBitmap(activePointDrawable.getIntrinsicWidth(), activePointDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas activePointCanvas = new Canvas(activePointBitmap);
		activePointDrawable.setBounds(0, 0, activePointBitmap.getWidth(), activePointBitmap.getHeight());
		activePointDrawable.draw(activePointCanvas);
		activePointHalfWidth = activePointBitmap.getWidth() / 2;
		
		destinationBitmap = Bitmap.createBitmap(destinationDrawable.getIntrinsicWidth(), destinationDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas destinationCanvas = new Canvas(destinationBitmap);
		destinationDrawable.setBounds(0, 0, destinationBitmap.getWidth(), destinationBitmap.getHeight());
		destinationDrawable.draw(destinationCanvas);
		destinationHalfWidth = destinationBitmap.getWidth() / 2;
		
		iconBitmap = ImageUtils.createIconBitmap(this, iconSize);
		
		// application text language
		language = getString(R.string.app_language);

		// get intent extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			routeId = extras.getInt(ROUTE_ID, routeId);
			waypointId = extras.getInt(WAYPOINT_ID, waypointId);
			positionUnit = extras.getInt(UNIT_POSITION, positionUnit);
			distSpeedUnit = extras.getInt(UNIT_DIST_SPEED, distSpeedUnit);
			datetimeUnit = extras.getInt(UNIT_DATETIME, datetimeUnit);
			// Both windUnit, which picks the foresail label set, and windStrengthUnit take the
			// value stored under UNIT_WINDSTR.
			windUnit = extras.getInt(UNIT_WINDSTR, windUnit);
			windStrengthUnit = extras.getInt(UNIT_WINDSTR, windStrengthUnit);
			temperatureUnit = extras.getInt(UNIT_TEMP, temperatureUnit);
			sailingMode = extras.getBoolean(SAILING_MODE, sailingMode);
			activeRouteId = extras.getInt(ACTIVE_ROUTE_ID, activeRouteId);
			loggingActive = extras.getBoolean(LOGGING_ACTIVE, loggingActive);
			onlyShowDestination = extras.getBoolean(ONLY_SHOW_DESTINATION, onlyShowDestination);
		}
		
		// user settings, read before the map view is configured
		loadSatellitePref();
		
		// are we showing a route?
		if (routeId == 0 || (routeId > 0 && routeId == activeRouteId && waypointId == 0 && !onlyShowDestination))
			showingRoute = true;
		
		// get views
		progressBar = (ProgressBar)findViewById(R.id.PBworking);
		mapView = (MapView)findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(zoomControls);
		mapView.setSatellite(satelliteMode);
		mapView.setTraffic(false);
		
		// default action
		setResult(0, null);
		
		// load everything
		startRefresh(true, true, true);
		
	}
	
	@Override
	protected void onResume() {
		
		super.onResume();
		
	}
	
	@Override
	protected void onDestroy() {
		
		// The panel is hidden and both background tasks are cancelled before super.onDestroy, so
		// nothing keeps working against a destroyed activity.
		hideTripPanel();
		cancelTripLoad();
		cancelRefresh();
		
		super.onDestroy();
		
	}

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this override; false reports that no driving route is displayed.
		return false;
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	
        super.onConfigurationChanged(newConfig);
        // Keeps the public orientation field current for code that reads it.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
        }
        
    }	
    
    /**
     * Only raises the code. Example: raiseResult(2) then raiseResult(1) leaves 2.
     * deleteDestination uses 1, a waypoint change 2 and a trip reload 3.
     */
    private void raiseResult(int value) {
    	
		if (value > maxResultCode) {
			setResult(value, null);
			maxResultCode = value;
		}
		
    }
    
	/**
	 * Builds a dialog with OK, Edit and Delete buttons; the Edit and Delete listeners rely on
	 * dialogRouteId and dialogWaypointId set here.
	 */
	public void showWaypointDialog(GeoPoint thisPoint, int routeId, int waypointId, String wpName, String title, boolean isDedicated) {

		// When dialogs are disabled, the ids are not updated either.
		if (dialogsDisabled) return;

		// Must precede buildWaypointInfo, which uses these fields in its query.
		dialogRouteId = routeId;
		dialogWaypointId = waypointId;
		
		// title is passed as the date/time line and isDedicated as the flag that enables the
		// database lookup. wpInfo[0] is the text, wpInfo[1] the comma-separated photos and
		// wpInfo[2] "X" when the flag was set.
		final String[] wpInfo = buildWaypointInfo(thisPoint, wpName, title, isDedicated);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(wpName);
		builder.setPositiveButton(R.string.OK, null);
		builder.setNeutralButton(R.string.Edit, new EditClickListener(this));
		builder.setNegativeButton(R.string.Delete, new DeleteClickListener(this));

		View dialogView = LayoutInflater.from(this).inflate(R.layout.mapdialog, null);
		TextView text = (TextView)dialogView.findViewById(R.id.text);
		text.setText(wpInfo[0]);
		
		boolean showImages = false;
		ScrollView container = (ScrollView)dialogView.findViewById(R.id.wp_info_container);
		// The background colour marks whether the waypoint was looked up in the database ("X") or
		// not.
		if (wpInfo[2].equals("X")) {
			container.setBackgroundColor(getResources().getColor(R.color.c_wpt_row_dedicated));
		} else {
			container.setBackgroundColor(getResources().getColor(R.color.c_wpt_row_normal));
		}
        
		ArrayList<String> wpPhotos = new ArrayList<String>();
		if (!wpInfo[1].equals("")) {
			// The regex also drops spaces around commas: "a.jpg , b.jpg" gives ["a.jpg", "b.jpg"].
			wpPhotos = new ArrayList<String>(Arrays.asList(wpInfo[1].split("\\s*,\\s*")));
			showImages = true;
		}

		if (showImages) {

			HorizontalScrollView scrollView = (HorizontalScrollView)dialogView.findViewById(R.id.images);
			LinearLayout imageContainer = (LinearLayout)dialogView.findViewById(R.id.imageContainer);

			// One params object is shared by every thumbnail. Example: thumbnailSize 150 px with 1
			// px padding gives a 152 px square.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailSize + thumbnailPadding * 2, thumbnailSize + thumbnailPadding * 2);

			// Iterates backwards, so the last photo is added first, while each view's id is still
			// its index in the photo list.
			for (int i = wpPhotos.size() - 1; i >= 0; i--) {
				ThumbnailView thumbView = new ThumbnailView(this);
				params.setMargins(0, 0, thumbnailMargin, 0);
				thumbView.setLayoutParams(params);
				thumbView.setBackgroundColor(Color.BLACK);
				thumbView.setPadding(thumbnailPadding, thumbnailPadding, thumbnailPadding, thumbnailPadding);

				Drawable thumbnail = ImageUtils.loadThumbnail(photoFolder, wpPhotos.get(i));
				// A photo whose thumbnail cannot be loaded still gets a view, showing the
				// placeholder image.
				if (thumbnail == null) {
					thumbView.setImageResource(R.drawable.img_no_thumb);
				} else {
					thumbView.setImageDrawable(thumbnail);
				}

				thumbView.setRefName(wpPhotos.get(i));		
				thumbView.setId(i);
				thumbView.setOnTouchListener(new ThumbnailTouchListener(this));
				thumbView.setOnClickListener(new ThumbnailClickListener(this, this));
		        imageContainer.addView(thumbView);
			}

			scrollView.setVisibility(View.VISIBLE);		

		}

		AlertDialog alert = builder.create();
		// Zero spacing lets the inflated layout fill the dialog edge to edge.
		alert.setView(dialogView, 0, 0, 0, 0);
		alert.show();

	}
	
	/**
	 * The text passes excludeDestination true, since a distance from the destination to itself
	 * says nothing.
	 */
	public void showDestinationDialog(String destName) {
		
		if (dialogsDisabled) return;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.D_T_destination) + ": " + destName);
		builder.setPositiveButton(R.string.OK, null);
		builder.setNegativeButton(R.string.Delete, new DestinationDeleteListener(this));
		  
		View dialogView = LayoutInflater.from(this).inflate(R.layout.mapdialog, null);
		TextView text = (TextView)dialogView.findViewById(R.id.text);
		text.setText(describePoint(destinationPoint, true));
		  
		AlertDialog alert = builder.create();
		alert.setView(dialogView, 0, 0, 0, 0);
		alert.show();		
		
	}
	
	/**
	 * Builds up to three blocks: the formatted position, the bearing and distance from endPoint to
	 * the point, and, unless excluded, from the point to the destination. E6 values are divided by
	 * 1E6, e.g. 52500000 becomes 52.5 degrees.
	 */
	public String describePoint(GeoPoint point, Boolean excludeDestination) {
		
		StringBuilder builder = new StringBuilder();
		
		String[] position = ArrayLookup.formatPosition(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, positionUnit, language);
		builder.append(position[0]);
		
		// The formatter may return a second position string; the slash and second part are only
		// added when it is non-empty.
		if (!position[1].equals("")) {
			builder.append(" / ");						
			builder.append(position[1]);
		}

		if (endPoint != null) {

			builder.append("\n--------------------\n");

			// Label choice: waypointId 0 with routeId 0 means last trip waypoint, waypointId 0
			// with routeId above 0 means last route waypoint, any other waypointId means distance
			// to the waypoint.
			if (waypointId == 0) {
				if (routeId == 0) {
					builder.append(getString(R.string.Distance_from_last_trip_WP));
				} else {
					builder.append(getString(R.string.Distance_from_last_route_WP));
				}
			} else {
				builder.append(getString(R.string.Distance_to_WP));					
			}

			builder.append(":\n\n");

			// Arguments run from endPoint to the point, so the bearing is taken as seen from
			// endPoint.
			builder.append(ArrayLookup.formatBearing(
					endPoint.getLatitudeE6() / 1E6,
					endPoint.getLongitudeE6() / 1E6, 
					point.getLatitudeE6() / 1E6, 
					point.getLongitudeE6() / 1E6
					));

			builder.append(" / ");

			builder.append(ArrayLookup.formatDistance(ArrayLookup.distanceBetween(
					endPoint.getLatitudeE6() / 1E6,
					endPoint.getLongitudeE6() / 1E6, 
					point.getLatitudeE6() / 1E6, 
					point.getLongitudeE6() / 1E6
					), distSpeedUnit, language));

		}
		
		if (!excludeDestination) {
			if (destinationPoint != null) {

				builder.append("\n--------------------\n");

				builder.append(getString(R.string.Distance_Position_to_Destination));

				builder.append(":\n\n");
				// Here the direction is reversed, from the point towards the destination.
				builder.append(ArrayLookup.formatBearing(
						point.getLatitudeE6() / 1E6,
						point.getLongitudeE6() / 1E6,
						destinationPoint.getLatitudeE6() / 1E6,
						destinationPoint.getLongitudeE6() / 1E6				
						));

				builder.append(" / ");

				builder.append(ArrayLookup.formatDistance(ArrayLookup.distanceBetween(
						point.getLatitudeE6() / 1E6,
						point.getLongitudeE6() / 1E6,
						destinationPoint.getLatitudeE6() / 1E6,
						destinationPoint.getLongitudeE6() / 1E6
						), distSpeedUnit, language));

			}
		}
		
		return builder.toString();
		
	}
	
	/**
	 * Returns text, photos and a marker as three strings. Only the formatted header is produced
	 * unless addSailingInfo triggers the database lookup.
	 */
	public String[] buildWaypointInfo(GeoPoint point, String wpName, String dateTimeString, boolean addSailingInfo) {
		
		// All three slots start as "", so callers can call equals on them even when no row was
		// found.
		String[] wpInfo = new String[3];
		wpInfo[0] = "";
		wpInfo[1] = "";
		wpInfo[2] = "";
		
		// persistent fields
		StringBuilder text = new StringBuilder();
		String photos = "";
		
		String[] position = ArrayLookup.formatPosition(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, positionUnit, language);
		text.append(dateTimeString); 
		text.append("\n");
		text.append(position[0]);
		if (!position[1].equals("")) {
			text.append(" / ");						
			text.append(position[1]);
		}
		
		// The marker is set before the lookup, so it appears even if the query yields nothing.
		if (addSailingInfo) {
			wpInfo[2] = "X";
			SQLiteDatabase db = ((App)getApplication()).getDbHelper().getReadableDatabase();
			if (db != null) {
				db.beginTransaction();
				try {
					
					// get variables
					Cursor cursor = db.rawQuery("SELECT * FROM " + TableNames.forRoute(this.dialogRouteId) + " WHERE id=" + String.valueOf(this.dialogWaypointId) + " LIMIT 1", null);
					try {
					
					// With no matching row, the text keeps just the header and photos stays "".
					if (cursor.moveToFirst()) {
						
						// fields
						StringBuilder wpSailingInfo = new StringBuilder();
						StringBuilder wpEngine = new StringBuilder();
						
						// sailing info & engine
						if (sailingMode) {
							
							// 1 adds the engine start line, -1 the engine stop line, and any other
							// value adds nothing.
							if (cursor.getInt(cursor.getColumnIndex("ext_s_switch_engine")) == 1) {
								wpEngine.append("\n");
								wpEngine.append(getString(R.string.ENGINE_START));
							} else if (cursor.getInt(cursor.getColumnIndex("ext_s_switch_engine")) == -1) {
								wpEngine.append("\n");
								wpEngine.append(getString(R.string.ENGINE_STOP));
							}
							
							String s_foresail = cursor.getString(cursor.getColumnIndex("s_foresail"));
							String s_mainsail = cursor.getString(cursor.getColumnIndex("s_mainsail"));
							String s_winddir = cursor.getString(cursor.getColumnIndex("s_winddir"));
							String s_windstr = cursor.getString(cursor.getColumnIndex("s_windstr"));
							String s_windstrb = cursor.getString(cursor.getColumnIndex("s_windstrb"));
							String s_seastate = cursor.getString(cursor.getColumnIndex("s_seastate"));
							String s_cloudage = cursor.getString(cursor.getColumnIndex("s_cloudage"));
							String s_weather = cursor.getString(cursor.getColumnIndex("s_weather"));
							String s_temp = cursor.getString(cursor.getColumnIndex("s_temp"));
							String s_pres = cursor.getString(cursor.getColumnIndex("s_pres"));
							// Every sailing field is shown only when its stored string is
							// non-empty. The stored code is located in a DB_ array and the label
							// at the same index in the matching display array is shown.
							if (!s_foresail.equals("")) {
								wpSailingInfo.append("\n");
								wpSailingInfo.append(getString(R.string.WP_S_ForeSail_T));
								wpSailingInfo.append(": ");
								String[] rValues;
								// windUnit 0, 1 or any other value picks one of three foresail
								// label sets.
								if (windUnit == 0) {
									rValues = getResources().getStringArray(R.array.wp_s_R_ForeSail_S);							
								} else if (windUnit == 1) {
									rValues = getResources().getStringArray(R.array.wp_s_R_ForeSail_RG);
								} else {
									rValues = getResources().getStringArray(R.array.wp_s_R_ForeSail_RJ);
								}
								wpSailingInfo.append(ArrayLookup.lookupLabel(s_foresail, getResources().getStringArray(R.array.wp_s_DB_ForeSail), rValues));
							}
							if (!s_mainsail.equals("")) {
								wpSailingInfo.append("\n");
								wpSailingInfo.append(getString(R.string.WP_S_MainSail_T));
								wpSailingInfo.append(": ");
								String[] rValues = getResources().getStringArray(R.array.wp_s_R_MainSail);
								wpSailingInfo.append(ArrayLookup.lookupLabel(s_mainsail, getResources().getStringArray(R.array.wp_s_DB_MainSail), rValues));
							}
							if (!s_winddir.equals("")) {
								wpSailingInfo.append("\n");
								wpSailingInfo.append(getString(R.string.WP_S_WindDir_T));
								wpSailingInfo.append(": ");
								// The found index is used directly on the display array, so the
								// code and label arrays must stay in the same order and length.
								wpSailingInfo.append(getResources().getStringArray(R.array.wp_s_R_WindDir)[ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_WindDir), s_winddir)]);
							}
							if (!s_windstr.equals("")) {
								wpSailingInfo.append("\n");
								wpSailingInfo.append(getString(R.string.WP_S_WindStr_T));
								String[] rValues;
								// The same windStrengthUnit choice (1, 2, otherwise) selects both
								// the value labels and the unit suffix appended below.
								if (windStrengthUnit == 1) {
									rValues = getResources().getStringArray(R.array.wp_s_R_WindStr_Kn);
								} else if (windStrengthUnit == 2) {
									rValues = getResources().getStringArray(R.array.wp_s_R_WindStr_ms);
								} else {
									rValues = getResources().getStringArray(R.array.wp_s_R_WindStr_Bft);
								}
								wpSailingInfo.append(": ");
								wpSailingInfo.append(rValues[ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_WindStr), s_windstr)]);
								
								wpSailingInfo.append(" ");
								if (windStrengthUnit == 1) {
									wpSailingInfo.append(getString(R.string.U_s_windstrength_kn_s));
								} else if (windStrengthUnit == 2) {
									wpSailingInfo.append(getString(R.string.U_s_windstrength_ms_s));
								} else {
									wpSailingInfo.append(getString(R.string.U_s_windstrength_bft_s));
								}
							}
							if (!s_windstrb.equals("")) {
								wpSailingInfo.append("\n");
								wpSailingInfo.append(getString(R.string.WP_S_WindStrB_T));
								String[] rValues;
								if (windStrengthUnit == 1) {
									rValues = getResources().getStringArray(R.array.wp_s_R_WindStrB_Kn);
								} else if (windStrengthUnit == 2) {
									rValues = getResources().getStringArray(R.array.wp_s_R_WindStrB_ms);
								} else {
									rValues = getResources().getStringArray(R.array.wp_s_R_WindStrB_Bft);
								}
								wpSailingInfo.append(": ");
								wpSailingInfo.append(rValues[ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_WindStrB), s_windstrb)]);							
								
								wpSailingInfo.append(" ");
								if (windStrengthUnit == 1) {
									wpSailingInfo.append(getString(R.string.U_s_windstrength_kn_s));
								} else if (windStrengthUnit == 2) {
									wpSailingInfo.append(getString(R.string.U_s_windstrength_ms_s));
								} else {
									wpSailingInfo.append(getString(R.string.U_s_windstrength_bft_s));
								}
							}
							if (!s_seastate.equals("")) {
								wpSailingInfo.append("\n");
								wpSailingInfo.append(getString(R.string.WP_S_SeaState_T));
								wpSailingInfo.append(": ");
								wpSailingInfo.append(getResources().getStringArray(R.array.wp_s_D_SeaState)[ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_SeaState), s_seastate)]);
							}
							if (!s_cloudage.equals("")) {
								wpSailingInfo.append("\n");
								wpSailingInfo.append(getString(R.string.WP_S_Cloudage_T));
								wpSailingInfo.append(": ");
								wpSailingInfo.append(getResources().getStringArray(R.array.wp_s_D_Cloudage)[ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_Cloudage), s_cloudage)]);
							}
							if (!s_weather.equals("")) {
								wpSailingInfo.append("\n");
								wpSailingInfo.append(getString(R.string.WP_S_Weather_T));
								wpSailingInfo.append(": ");
								wpSailingInfo.append(getResources().getStringArray(R.array.wp_s_R_Weather)[ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_Weather), s_weather)]);
							}
							if (!s_temp.equals("")) {
								wpSailingInfo.append("\n");
								wpSailingInfo.append(getString(R.string.WP_S_Temp_T));
								// 1 means Fahrenheit; any other value formats the stored string as
								// Celsius.
								if (temperatureUnit == 1) {
									wpSailingInfo.append(": ");
									wpSailingInfo.append(ArrayLookup.formatFahrenheit(s_temp));
									wpSailingInfo.append("\u00b0F");
								} else {
									wpSailingInfo.append(": ");
									wpSailingInfo.append(ArrayLookup.formatCelsius(s_temp));
									wpSailingInfo.append("\u00b0C");
								}
							}
							// Pressure is shown exactly as stored, followed by hPa.
							if (!s_pres.equals("")) {
								wpSailingInfo.append("\n");
								wpSailingInfo.append(getString(R.string.WP_S_Pres_T));
								wpSailingInfo.append(": ");
								wpSailingInfo.append(s_pres);
								wpSailingInfo.append(" hPa");
							}
						}
						
						// description
						String description = cursor.getString(cursor.getColumnIndex("desc"));
						
						// photos
						photos = cursor.getString(cursor.getColumnIndex("photos"));
						
						// photo list
						StringBuilder photoList = new StringBuilder();
						if (!photos.equals("")) {							
							ArrayList<String> photoArray = new ArrayList<String>(Arrays.asList(photos.split("\\s*,\\s*")));
							for (int i = 0; i < photoArray.size(); i++) {
								if (photoList.length() != 0) photoList.append("\n");
								photoList.append(ImageUtils.photoLabel(photoArray.get(i), false));
							}							
						}
						
						// trip info
						if (!description.equals("") || wpEngine.length() > 0 || wpSailingInfo.length() > 0 || photoList.length() > 0) {
							boolean hasItem = false;
							
							text.append("\n--------------------");
							
							if (wpEngine.length() > 0) {
								text.append(wpEngine);
								hasItem = true;
							}
							
							if (wpSailingInfo.length() > 0) {
								if (hasItem) {
									text.append("\n--------");
								}
								text.append(wpSailingInfo);
								hasItem = true;
							}
							
							if (!description.equals("")) {
								if (hasItem) {
									text.append("\n--------");
								}
								text.append("\n");
								text.append(description);
								hasItem = true;
							}
							
							// Only a "Photos:" heading is written into the text; the images
							// themselves are shown by showWaypointDialog.
							if (photoList.length() > 0) {
								if (hasItem) {
									text.append("\n--------");
								}
								text.append("\n");
								text.append(getString(R.string.WP_photo_photos));
								text.append(":");
							}
							
						}
						
					}
					} finally {
						cursor.close();
					}
					// Reached only when nothing above threw; endTransaction in the finally block
					// always ends the transaction.
					db.setTransactionSuccessful();					

				}
				catch (Exception e) {
				}
				finally {
					db.endTransaction();
				}
			}
		}

		// photos holds the database value if the row was read, otherwise "".
		wpInfo[0] = text.toString();
		wpInfo[1] = photos;
		
		return wpInfo;
		
	}
	
	/**
	 * Item ids here must match the dispatch in onContextItemSelected: 2 and 3 move, 7 refreshes,
	 * 10 toggles satellite, 11 opens the extra features.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle(R.string.CM_map_options);
		
		// MAP_MOVE
		if (startPoint != null) {

			// In single waypoint view only id 2 is offered; it centres on endPoint under a
			// waypoint label.
			if (waypointId > 0) {
				menu.add(0, 2, 0, R.string.CM_map_move_to_waypoint);
			} else {
				if (routeId > 0) {
					menu.add(0, 2, 0, R.string.CM_map_move_to_route_end);
					menu.add(0, 3, 0, R.string.CM_map_move_to_route_start);
				} else {
					menu.add(0, 2, 0, R.string.CM_map_move_to_trip_end);
					menu.add(0, 3, 0, R.string.CM_map_move_to_trip_start);
				}
			}

		}
		
		// Refresh is offered only while logging is active and the shown data is the live trip or
		// route.
		if (loggingActive && showingRoute) {
			if (routeId > 0) {
				menu.add(0, 7, 0, R.string.CM_map_refresh_route);
			} else {
				menu.add(0, 7, 0, R.string.CM_map_refresh_trip);
			}
		}

		if (startPoint != null) {
		}

		// The label names the action, so it shows OFF while satellite mode is on.
		if (satelliteMode) {
			menu.add(ContextMenu.NONE, 10, Menu.NONE, R.string.CM_map_satellite_OFF);
		} else {
			menu.add(ContextMenu.NONE, 10, Menu.NONE, R.string.CM_map_satellite_ON);
		}
		
		menu.add(ContextMenu.NONE, 11, Menu.NONE, R.string.CM_Additional_Map_Features);
		
	}
	
	/**
	 * Returns true for handled ids and false for any other id, letting the system continue with
	 * the item.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean result = false;
		
		if (item.getItemId() == 1) {
			showPositionInfo();
			result = true;
		} else if (item.getItemId() == 2) {
			centerOnNamedPoint("end");
			result = true;
		} else if (item.getItemId() == 3) {
			centerOnNamedPoint("start");
			result = true;
		} else if (item.getItemId() == 4) {
			centerOnNamedPoint("destination");
			result = true;
		} else if (item.getItemId() == 5) {
			showDestinationNameDialog();
			result = true;
		} else if (item.getItemId() == 6) {
			deleteDestination();
			result = true;
		} else if (item.getItemId() == 7) {
			// Reloads only the trip data, not the trip info or markers.
			startRefresh(false, true, false);
			result = true;
		} else if (item.getItemId() == 8) {
			toggleLayerOne();
			result = true;
		} else if (item.getItemId() == 9) {
			toggleLayerTwo();
			result = true;
		} else if (item.getItemId() == 10) {
			saveSatellitePref(!satelliteMode);
			result = true;
		} else if (item.getItemId() == 11) {
			TripMenuHelper.showAdditionalFeatures(this);
			result = true;
		} else if (item.getItemId() == 12) {
			saveScreenshot();
			result = true;
		}

		return result;
		
	}
	
	/**
	 * The preference is stored as a string; "1", or the default when it is absent, means
	 * satellite. A non-numeric value throws, shows a toast and leaves satelliteMode at its
	 * default.
	 */
	private void loadSatellitePref() {
		
		try {
			int satellite = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("set_mapview_satellite", String.valueOf(1)));
			if (satellite == 1) {
				satelliteMode = true;
			} else {
				satelliteMode = false;
			}
		} catch (Exception e) {
			showToast(getString(R.string.T_Could_not_get_Main_Prefs));				
		}
		
	}
	
	/**
	 * Updates the field, stores "1" or "0" in the same key that loadSatellitePref reads, then
	 * applies the mode to the map.
	 */
	private void saveSatellitePref(boolean isActive) {
		
		SharedPreferences mainPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		satelliteMode = isActive;
	
		SharedPreferences.Editor ed = mainPrefs.edit();
		if (satelliteMode) {
			ed.putString("set_mapview_satellite", "1");
		} else {
			ed.putString("set_mapview_satellite", "0");
		}
		ed.commit();
		
		mapView.setSatellite(satelliteMode);
		
	}
	
	/**
	 * Describes tapPoint including the destination distance; the neutral button can make it the
	 * new destination.
	 */
	private void showPositionInfo() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.D_T_position_info));
		builder.setPositiveButton(R.string.OK, null);
		builder.setNeutralButton(R.string.set_as_destination, new SetDestinationListener(this));
		  
		View dialogView = LayoutInflater.from(this).inflate(R.layout.mapdialog, null);
		TextView text = (TextView)dialogView.findViewById(R.id.text);
		text.setText(describePoint(tapPoint, false));
		  
		AlertDialog alert = builder.create();
		alert.setView(dialogView, 0, 0, 0, 0);
		alert.show();		

	}
	
	/**
	 * The field is prefilled with the default name and the cursor placed at its end; the confirm
	 * listener reads the text from editText.
	 */
	final void showDestinationNameDialog() {
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.D_T_enter_destination_name));
		
		final EditText editText = new EditText(this);
		editText.setGravity(Gravity.CENTER);
		editText.setText(getString(R.string.DST_New));
		editText.setSelection(editText.getText().length());
		dialog.setView(editText);
		editText.setOnFocusChangeListener(new NameFocusListener(this));
		dialog.setPositiveButton(R.string.OK, new NameConfirmListener(this, editText));
		dialog.setNegativeButton(R.string.Cancel, null);

		dialog.show();

	}
	
	/**
	 * Reports code 1 to the caller, deletes the stored destination, then removes its overlays and
	 * clears the field so later descriptions omit it.
	 */
	final void deleteDestination() {

		raiseResult(1);
		
		TripDb.deleteDestination(((App)getApplication()).getDbHelper().getWritableDatabase());
	
		removeDestinationOverlays();
		destinationPoint = null;
	
		showToast(getString(R.string.T_destination_point_deleted));
	
	}
	
	/**
	 * Accepts "destination", "end" or "start"; any other string, or a point that is still null,
	 * does nothing.
	 */
	private void centerOnNamedPoint(String point) {
	
		if (point.equals("destination")) {
			if (destinationPoint != null) animateToPoint(destinationPoint);				
		} else if (point.equals("end")) {
			if (endPoint != null) animateToPoint(endPoint);
		} else if (point.equals("start")) {
			if (startPoint != null) animateToPoint(startPoint);								
		}

	}
	
	/**
	 * The callback receives the target point and runs when the animation finishes.
	 */
	private void animateToPoint(GeoPoint point) {
		
		mapView.getController().animateTo(point, new AnimateToCallback(this, point));

	}
	
	/**
	 * Flipping the flag alone changes nothing on screen; invalidate forces the overlays to redraw
	 * and read it.
	 */
	private void toggleLayerOne() {
		
		showLayerOne = !showLayerOne;
		mapView.invalidate();
		
	}
	
	private void toggleLayerTwo() {
		
		showLayerTwo = !showLayerTwo;
		mapView.invalidate();
		
	}	
	
	/**
	 * Any failure, whether an exception while grabbing the drawing cache or an empty filename from
	 * saveBitmap, ends in the same failure toast.
	 */
	private void saveScreenshot() {

		try {
			mapView.setDrawingCacheEnabled(true);
			Bitmap bitmap = Bitmap.createBitmap(mapView.getDrawingCache());
			mapView.setDrawingCacheEnabled(false);
	
			String filename = ImageUtils.saveBitmap(this, bitmap);
	
			if (!filename.equals("")) {
				showToast(String.format(getString(R.string.T_Screenshot_saved_as), filename));
			} else {
				showToast(getString(R.string.T_Could_not_save_screenshot));
			}
		} catch (Exception e) {
			showToast(getString(R.string.T_Could_not_save_screenshot));				
		}	
	
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
	 */
	public void setProgressVisible(final boolean on) {
		
		if (on) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Request 1 comes from openWaypointEditor. Result 1 raises the code to 2 and refreshes without
	 * reloading trip data; result 2 reloads the trip; other codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// waypoint change
		if (requestCode == 1) {
			if (resultCode == 1) {
				raiseResult(2);
				startRefresh(false, false, false);
			}
			if (resultCode == 2) {
				startTripLoad();
			}
		}
		
	}
	
	/**
	 * A call made while a refresh is running is dropped, not queued. A new task is created each
	 * time because an AsyncTask instance can only be executed once.
	 */
	final void startRefresh(boolean tripInfo, boolean trip, boolean markers) {
		
		if (refreshTask == null || refreshTask.getStatus() != AsyncTask.Status.RUNNING) {
			refreshTask = new RefreshTask(this, this);
			refreshTask.execute(tripInfo, trip, markers);
		}
		
	}
	
	/**
	 * cancel(true) also interrupts the worker thread if it is running.
	 */
	private void cancelRefresh() {
		
		if (refreshTask != null && refreshTask.getStatus() == AsyncTask.Status.RUNNING)
			refreshTask.cancel(true);
			
	}
	
	final void showTripPanel() {
		
		ConfigHelper.show(this, selectedTripId);
		
	}
	
	private void hideTripPanel() {
		
		ConfigHelper.hide();
		
	}
	
	/**
	 * Clears every overlay, then adds the grid and the scale overlay in that order, which is also
	 * the order they are drawn in.
	 */
	final void addOverlays() {
		
		// clear previous overlays
		mapView.getOverlays().clear();
		
		MapGridOverlay grid = new MapGridOverlay(this);		
		mapView.getOverlays().add(grid);
		
		MapScaleOverlay scaleOverlay = new MapScaleOverlay(this, mapView);		
		mapView.getOverlays().add(scaleOverlay);
		
	}
	
	/**
	 * The stored destination holds name, latitude and longitude as strings, and both coordinates
	 * must be non-empty. Degrees are turned into truncated microdegrees, e.g. "52.5" gives
	 * 52500000.
	 */
	final void loadDestination() {
		
		String[] dest = TripDb.getDestination(((App)getApplication()).getDbHelper().getReadableDatabase());
		if (dest != null && !dest[1].equals("") && !dest[2].equals("")) {
			
			removeDestinationOverlays();
			
			destinationName = dest[0];
			
			// The local variable shadows the field, which is only assigned once the overlays are
			// in place.
			GeoPoint destinationPoint = new GeoPoint(
					(int)(Double.parseDouble(dest[1]) * 1E6), 
					(int)(Double.parseDouble(dest[2]) * 1E6)
					);
			
			// The line from the destination to endPoint is added first, so its index is always
			// below the destination overlay's.
			if (endPoint != null && showingRoute) {
				RouteLineOverlay overlay = new RouteLineOverlay(this, destinationPoint, endPoint);
				mapView.getOverlays().add(overlay);
				endOverlayIndex = mapView.getOverlays().size() - 1;
			}
			
			Drawable drawable = this.getResources().getDrawable(R.drawable.map_point_destination);
			DestinationOverlay destinationOverlay = new DestinationOverlay(this, drawable);
			DestinationInfo newDestinationInfo = new DestinationInfo(this, destinationPoint, -1, 4, "", "", destinationName, "", -1, -1, "");
			destinationOverlay.addItem(newDestinationInfo);
			destinationOverlay.populateItems();
			mapView.getOverlays().add(destinationOverlay);
			destinationOverlayIndex = mapView.getOverlays().size() - 1;

			this.destinationPoint = destinationPoint;
			
			mapView.invalidate();
			
		}
		
	}
	
	/**
	 * The destination overlay is removed first because it sits at the higher index. Example: line
	 * at 2 and marker at 3; removing 3 first leaves the line at 2, whereas removing 2 first would
	 * shift the marker to 2.
	 */
	private void removeDestinationOverlays() {
		
		// The size check skips an index that no longer exists in the list.
		if (destinationOverlayIndex >= 0 && destinationOverlayIndex <= mapView.getOverlays().size() - 1) {
			mapView.getOverlays().remove(destinationOverlayIndex);
			destinationOverlayIndex = -1;
		}
		if (endOverlayIndex >= 0 && endOverlayIndex <= mapView.getOverlays().size() - 1) {
			mapView.getOverlays().remove(endOverlayIndex);
			endOverlayIndex = -1;
		}		
		mapView.invalidate();

	}
	
	/**
	 * Only a positive waypointId opens the editor; the units, ids, mode and language go along as
	 * extras, and the result comes back in onActivityResult under request code 1.
	 */
	public void openWaypointEditor(int routeId, int waypointId) {
		
		if (waypointId > 0) {
			Intent intent = new Intent(this, AeditWP.class);
			intent.putExtra(UNIT_POSITION, positionUnit);
			intent.putExtra(UNIT_DIST_SPEED, distSpeedUnit);
			intent.putExtra(UNIT_DATETIME, datetimeUnit);
			intent.putExtra(UNIT_WINDSTR, windStrengthUnit);
			intent.putExtra(UNIT_TEMP, temperatureUnit);
			intent.putExtra(ROUTE_ID, routeId);
			intent.putExtra(WAYPOINT_ID, waypointId);
			intent.putExtra(SAILING_MODE, sailingMode);
			intent.putExtra(LANGUAGE, language);
			startActivityForResult(intent, 1);
		} else {
			showToast(getString(R.string.T_No_waypoint_to_be_edited));
		}		
		
	}
	
	/**
	 * Both ids must be positive; confirmation hands them to DeleteWaypointListener.
	 */
	final void confirmDeleteWaypoint(int routeId, int waypointId) {
		
		if (waypointId > 0 && routeId > 0) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.D_T_Delete_this_waypoint);
			dialog.setMessage(R.string.D_M_Delete_this_waypoint);
			dialog.setPositiveButton(R.string.OK, new DeleteWaypointListener(this, routeId, waypointId));
			dialog.setNegativeButton(R.string.Cancel, null);
			dialog.show();				
		} else {
			showToast(getString(R.string.T_No_waypoint_to_be_deleted));
		}
		
	}
	
	/**
	 * The result is raised to 3 even when a load is already running and no new task starts.
	 */
	final void startTripLoad() {
		
		raiseResult(3);
		
		if (tripLoadTask == null || tripLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
			tripLoadTask = new TripLoadTask(this);
			// The task takes no real parameters; an empty array satisfies execute.
			tripLoadTask.execute(new Integer[0]);
		}
		
	}
	
	private void cancelTripLoad() {
		
		if (tripLoadTask != null && tripLoadTask.getStatus() == AsyncTask.Status.RUNNING)
			tripLoadTask.cancel(true);
			
	}
	
	final void showToast(String text) {
		
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		
	}
	
	/**
	 * The factor grows with latitude: 0 degrees gives 1.0, 60 degrees gives 2.0, and it grows
	 * without bound towards the poles.
	 */
	private void updateLatitudeScale(double latitude) {
		
		zoomScale = (float)(1.0 / Math.cos(Math.toRadians(latitude)));
		scaleChanged = true;
		
	}
	
	/**
	 * Recomputes the visible bounds when the centre or zoom differs from the cached value, and
	 * returns whether it did. The local viewportChanged hides the field, which this method leaves
	 * untouched. Example: centre latitude 52000000 with span 1000000 gives bounds 51500000 to
	 * 52500000.
	 */
	final boolean updateViewport() {
		
		boolean viewportChanged = false;
		
		if (centerPoint != mapView.getMapCenter()) {
			centerPoint = mapView.getMapCenter();
			viewportChanged = true;
		}
		if (mapView.getZoomLevel() != zoomLevel) {
			zoomLevel = mapView.getZoomLevel();
			viewportChanged = true;
		}
		
		if (viewportChanged) {
			
			int spanY = mapView.getLatitudeSpan();
			int spanX = mapView.getLongitudeSpan();
			GeoPoint mapCenter = mapView.getMapCenter();
			
			minLongitudeE6 = mapCenter.getLongitudeE6() - spanX / 2;
			maxLongitudeE6 = mapCenter.getLongitudeE6() + spanX / 2;
			minLatitudeE6 = mapCenter.getLatitudeE6() - spanY/ 2;
			maxLatitudeE6 = mapCenter.getLatitudeE6() + spanY / 2;
			
		}
		
		return viewportChanged;
	        
	}
	
	/**
	 * Strict comparisons, so a point exactly on an edge counts as outside; before updateViewport
	 * has run all bounds are 0 and no point is inside.
	 */
	private boolean isInViewport(GeoPoint point) {
		
		if (	point.getLatitudeE6() > minLatitudeE6
			&& 	point.getLatitudeE6() < maxLatitudeE6
			&&	point.getLongitudeE6() > minLongitudeE6
			&&	point.getLongitudeE6() < maxLongitudeE6
			) {
			return true;
		} else {
			return false;
		}
		
	}
	
}
