/*
 * Runs the app's main screen: four tabs filled by background loader tasks, a collapsible button
 * panel that drives a GPS service through intents, and the editors, map, settings and export
 * screens launched for results. The taskDone array, indexed by tab position, gates loading.
 * refreshTasks starts only the loader for the tab in pendingTab whose flag is false, and
 * markTaskDone sets the flag once that tab is filled. Edits, preference changes and the trip row's
 * "updated" column clear chosen flags so the next refresh reloads those tabs. GPS state lives in
 * loggingActive, loggingScheduled, waypointActive and gpsInitActive2: resume resets the last two,
 * and broadcasts on "ldl_bc-to-main" set them again. Row touches carry route and waypoint ids in
 * view ids offset by fixed bases, and a delayed runnable turns a held touch into a context menu.
 */
package com.aw.ldlogFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * One activity owns all screen state: cached preference values, the current and previous tab, the
 * active and newest route, touch tracking for list rows, and one reference per background task so
 * each can be cancelled later.
 */
public class Amain extends Activity {

	/**************************************************
	 * CONSTANTS
	 **************************************************/
	private static final int REQUEST_LOG_SETTINGS = 1;
	/**
	 * Request codes for startActivityForResult. onActivityResult checks the request code, then the
	 * screen's resultCode (1, 2 or 3), to decide which taskDone flags to clear or which follow-up
	 * to run.
	 */
	private static final int REQUEST_MAIN_SETTINGS = 2;
	private static final int REQUEST_TRIP_EDIT = 3;
	private static final int REQUEST_ROUTE_EDIT = 4;
	private static final int REQUEST_WAYPOINT_EDIT = 5;
	private static final int REQUEST_MAP = 6;
	private static final int REQUEST_DEST_EDIT = 7;
	private static final int REQUEST_LDLOG8LIST = 8;
	/**
	 * Built once in onCreate with the "ldl_bc-to-gpsservice" action and reused, so the
	 * "request_running" extra added by onLoggingStateChanged stays on it for later sends.
	 */
	private Intent loggingIntent;

	/**************************************************
	 * TIMING CONSTANTS (settings in Prefs)
	 **************************************************/
	private long autostartLogTime = 0;
	/**
	 * The minute fields are only defaults for the preference lookups. loadLogPrefs rebuilds the
	 * millisecond values from minutes, e.g. a stored "5" gives 5 * 60 * 1000 = 300000 ms.
	 */
	private int logIntervalMs = 3 * 60 * 1000;  			private int logIntervalMinutes = 3;
	/**
	 * wpTimeoutExtraMs is added to wpTimeoutMs for non-standard waypoint requests, so with
	 * defaults such a request gets 120000 + 120000 = 240000 ms.
	 */
	private int wpTimeoutMs = 2 * 60 * 1000; 			private int wpTimeoutExtraMs = 2 * 60 * 1000;
														private int wpTimeoutMinutes = 2;
	/**
	 * maxAccuracyRadius goes to the service as "GPSaccuracyMin" for waypoints, and skipDistance
	 * goes to LoggingControl when logging starts or is scheduled.
	 */
	private int maxAccuracyRadius = 50;
	private int skipDistance = 100;
	private int logByDistance = 0;
	/**
	 * These GPS filter settings are read from preferences, but loadLogPrefs sets them back to 0
	 * right after, so the service and LoggingControl receive 0 for each.
	 */
	private int gpsFixNr = 0;
	private int gpsMinSatellites = 0;
	private int gpsMinSnr = 0;
	private boolean gpsLedOn = false;
	/**
	 * Used only by startGpsInit: 7 * 60 * 1000 = 420000 ms timeout and an accuracy limit of 150,
	 * separate from the logging values.
	 */
	private int initTimeoutMs = 7 * 60 * 1000;
	private int initAccuracyMin = 150;
	private boolean bluetoothGpsControl = false;

	/**************************************************
	 * MAIN VARIABLES
	 **************************************************/
	private boolean menuHidden = false;
	/**
	 * Overwritten in onCreate with the device's SDK_INT; the 8 is only the value before that.
	 */
	public int sdkVersion = 8;
	/**
	 * Holds the last "update_time" and "update_status" read from the trip row. onCreate seeds it
	 * with 0 and "" so showUpdateStatus has values before the first database read.
	 */
	private ContentValues updateValues = new ContentValues();
	/**
	 * Bounds of the row under the finger in its parent's coordinates. Route and waypoint touches
	 * share it, which works because only one row touch is tracked at a time.
	 */
	private Rect touchBounds;
	/**
	 * Given in dp and converted to pixels in onCreate after density is known.
	 */
	int touchSlop = 20;

	/**************************************************
	 * TASKS
	 **************************************************/
	private TripUpdateTask tripUpdateTask;
	private RouteLoadTask routeLoadTask;
	private RoutesLoadTask routesLoadTask;
	private WaypointsLoadTask waypointsLoadTask;
	private CheckUpdateTask checkUpdateTask;
	private GpxExportTask gpxExportTask;
	private ReportExportTask reportExportTask;
	/**
	 * Hidden in onCreate and onPause; showProgress switches it, and the cancel helpers hide it
	 * when they stop a running loader.
	 */
	public ProgressBar progressBar;

	/**************************************************
	 * MAIN MENU ELEMENTS
	 **************************************************/
	private LinearLayout controlsLayout;
	private LinearLayout showControlsLayout;
	private Button loggingBtn;
	private Button singleWptBtn;
	private Button eventWptBtn;
	private Button blockingBtn;
	private Button menuBtn;
	private TextView titleBar;

	/**************************************************
	 * TAB ELEMENTS
	 **************************************************/
	TabHost tabHost;
	/**
	 * pendingTab is the tab now shown and the one refreshTasks loads for; currentTabIndex is the
	 * tab before it, the target of the back key. tabSwitching marks a tab change made by the back
	 * key, so onTabChanged does not overwrite currentTabIndex.
	 */
	private int savedTabIndex = 2;
	int pendingTab = 2;
	int currentTabIndex = 2;
	boolean tabSwitching = false;
	/**
	 * Set by the first back press and cleared 3 s later by hideTitleRunnable; a second press while
	 * it is set closes the activity.
	 */
	boolean exitPending = false;

	/**************************************************
	 * CONTEXT MENU
	 **************************************************/
	private int contextRowType = -1;
	private static final int CONTEXT_ROW_TRIP = 0;
	private static final int CONTEXT_ROW_WPS = 3;
	/**
	 * True while a context menu was opened from code, so swipeTab ignores swipes.
	 * contextMenuClosed clears it.
	 */
	private boolean contextMenuOpen = false;

	/**************************************************
	 * ROUTES ACTIVITY
	 **************************************************/
	public boolean blockFlag = false;
	/**
	 * activeRouteId is the route being shown. selectedRouteId is the highest route id, set by
	 * loadActiveRouteId, and is the route that logging and waypoints write to. When they differ,
	 * the title bar offers a way back. routeCount stops the last route from being deleted.
	 */
	int activeRouteId = 1;
	private int selectedRouteId = 1;
	public int routeCount = 1;
	public int selectedWaypointId = 0;
	/**
	 * True while a route other than selectedRouteId is shown. refreshAll then leaves the database
	 * update flag unread and the title text untouched.
	 */
	boolean routeActiveTitle = false;

	/**************************************************
	 * LOGGING ACTIVITY
	 **************************************************/
	public String lastStatus = "--";
	public boolean loggingFlag = false;

	/**************************************************
	 * TOUCH ELEMENTS
	 **************************************************/
	private int touchedRow = 0;
	/**
	 * Per-list touch state: the row id taken from the view id, whether the long-press menu already
	 * fired, and whether the finger left the row. ACTION_UP counts as a tap only when neither flag
	 * is set.
	 */
	private boolean rowLongPressed = false;
	private boolean rowMoved = false;
	private int touchedWaypoint = 0;
	private boolean waypointLongPressed = false;
	private boolean waypointMoved = false;

	/**************************************************
	 * WAYPOINTS
	 **************************************************/
	private int waypointShowCount = 20; 	private int waypointDisplayCount = waypointShowCount;
	private int defaultDisplayStart = 1; 	private int displayStart = defaultDisplayStart;
	private boolean showOnlyEntryWps = false;
	private boolean showWpDescriptions = true;
	private boolean showWpDataRow = true;
	private boolean showWpPhotos = true;
	/**
	 * waypointTotal is compared with waypointShowCount to decide whether the show-all/show-last
	 * item appears. refreshNeeded is passed to the waypoints loader and cleared by
	 * markTaskDone(3).
	 */
	public int waypointTotal = 0;
	public boolean refreshNeeded = false;

	/**************************************************
	 * LOGGING VARIABLES
	 **************************************************/
	private Boolean loggingActive = false;
	/**
	 * Boxed Booleans, unboxed in each test. onLoggingStateChanged also sets loggingActive while a
	 * schedule is pending, so tests of loggingActive cover scheduling too. waypointActive and
	 * gpsInitActive2 change only through the receiver, onLoggingStateChanged and their
	 * declarations.
	 */
	Boolean loggingScheduled = false;
	Boolean waypointActive = false;
	Boolean gpsInitActive2 = false;

	/**************************************************
	 * SETTINGS
	 **************************************************/
	int unitDistSpeed = 0;
	/**
	 * Unit codes are stored as integer strings in preferences and passed unchanged to the loaders,
	 * editors and map screen.
	 */
	int unitPosition = 1;
	int unitDateTime = 0;
	int unitForesail = 0;
	int unitWindStrength = 0;
	int unitTemperature = 0;
	String language = "en";
	boolean sailingMode = false;
	/**
	 * Screen density read in onCreate for dp-to-pixel conversions.
	 */
	private float density = 1;

	/**************************************************
	 * REFRESH/UPDATE VARIABLES
	 **************************************************/
	private boolean firstResume = true;
	/**
	 * onActivityResult already refreshes logging status and sets this to false. The next onResume
	 * then only sets it back to true instead of refreshing again, while a plain resume (true)
	 * calls refreshLoggingStatus itself.
	 */
	private boolean skipResume = true;
	/**
	 * One flag per tab index: 0 trip, 1 and 2 the two route tabs, 3 waypoints. A false entry means
	 * that tab is reloaded the next time it is current and refreshTasks runs.
	 */
	boolean[] taskDone = new boolean[4];
	
	/**************************************************
	 * HANDLERS & RUNNABLES
	 **************************************************/
	private Handler handler = new Handler();
	/**
	 * initialShow takes checkDbVersion's result, so startup hints appear only when the database
	 * check passed. blockedByLicense comes from the "block" preference.
	 */
	boolean initialShow = true;
	boolean blockedByLicense = false;

	/**
	 * Posted 3000 ms after the first back press, so the confirming second press must come within
	 * that window.
	 */
	public final Runnable hideTitleRunnable = new Runnable() {
		public void run() {
			exitPending = false;
		}
	};

	/**
	 * Registered in onResume and unregistered in onPause, so service replies are handled only
	 * while the screen is in the foreground. Each reply refreshes the buttons and title, but
	 * refreshAll is called with launchTask false, so no loader starts from here.
	 */
	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Service updates refresh the title and toast the status but start no task; launchTask
			// is false. The service's state sets the waypoint and init flags.
			if (action.equals("ldl_bc-to-main")) {
				String state = intent.getStringExtra("gps_service");
				// "running" sets waypointActive and clears gpsInitActive2; "running_init_gps" does
				// the reverse. The three end states clear both, and any other state leaves both
				// flags as they were, though the buttons and title are still refreshed.
				if ("running".equals(state) || "running_init_gps".equals(state)) {
					waypointActive = state.equals("running");
					gpsInitActive2 = !waypointActive;
				} else if ("updated".equals(state) || "failed".equals(state) || "stopped".equals(state)) {
					waypointActive = false;
					gpsInitActive2 = false;
				}
				refreshSingleWptButton();
				refreshGpsInitButton();
				refreshAll(false, true, false);
			}
		}
	};

	/**
	 * Posted with the system long-press timeout when a route row is touched and removed when the
	 * touch ends. If it runs, the finger is still on the row and the route context menu opens.
	 */
	public final Runnable routeLongPressRunnable = new Runnable() {
		public void run() {
			showRouteRowMenu();
		}
	};

	/**
	 * Same long-press timer as for route rows, but for waypoint rows and their menu.
	 */
	private final Runnable waypointLongPressRunnable = new Runnable() {
		public void run() {
			showWaypointRowMenu();
		}
	};

	/**************************************************
	 * ON CREATE
	 **************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the layout must exist before preferences load, because loadMainPrefs
		// shows or hides table rows, and the database is checked before the hints that depend on
		// initialShow.
		super.onCreate(savedInstanceState);

		// Keeps the soft keyboard closed on start, even though the layout has focusable views.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Find out SDK version
		this.sdkVersion = android.os.Build.VERSION.SDK_INT;

		// Essentials
		setContentView(R.layout.main);
		// Density is read before touchSlop and the tab padding are converted from dp.
		density = getResources().getDisplayMetrics().density;
		touchSlop = ArrayLookup.dpToPx(touchSlop, density);  
		language = getString(R.string.app_language);
		// Seeds the status cache so getAsLong("update_time") returns 0 instead of null before
		// readUpdateFlag has run.
		updateValues.put("update_time", 0);
		updateValues.put("update_status", "");
		// The same intent object is reused for every status request broadcast to the GPS service.
		loggingIntent = new Intent("ldl_bc-to-gpsservice"); 

		// Database
		SQLiteDatabase db = ((App) getApplication()).getDbHelper().getWritableDatabase();
		if (db != null) {
			TripDb.initDatabase(db, "");
			TripDb.checkDatabase(db);
			initialShow = checkDbVersion();
		}

		// Prefs
		loadMainPrefs();
		// Log preferences are loaded once here and again after the log settings screen returns.
		// The button refreshes below then draw the panel from the default flag values until
		// onResume reads the real logging state.
		loadLogPrefs();

		// Menu buttons
		controlsLayout = (LinearLayout) findViewById(R.id.Tcontrols);
		showControlsLayout = (LinearLayout) findViewById(R.id.TshowControls);
		loggingBtn = (Button) findViewById(R.id.Blogging);
		singleWptBtn = (Button) findViewById(R.id.BsingleWPT);
		eventWptBtn = (Button) findViewById(R.id.BeventWPT);
		blockingBtn = (Button) findViewById(R.id.BinitGPS);
		menuBtn = (Button) findViewById(R.id.BshowMenu);
		titleBar = (TextView) findViewById(R.id.VtitleBar);
		// ACTION_DOWN on the menu button opens the button panel at once: setMenuHidden(true) shows
		// controlsLayout. Returning false lets the button still handle its own press and click.
		menuBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					setMenuHidden(true);
				}
				return false;
			}
		});
		refreshLoggingButton();
		refreshSingleWptButton();
		refreshGpsInitButton();

		// Tabs
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();
		int padding = ArrayLookup.dpToPx(getResources().getInteger(R.integer.Tabs_padding_vertical_dp), density);
		// Tabs are added in the order trip, routes, route, waypoints, which fixes indices 0 to 3
		// as used by taskDone, refreshTasks, the context menus and swipeTab.
		TextView tvTrip = new TextView(this);
		tvTrip.setSingleLine(true);
		tvTrip.setText(R.string.Tab_Trip);
		tvTrip.setPadding(0, padding, 0, padding);
		tvTrip.setTextColor(Color.BLACK);
		tvTrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.Text_Standard_sp));
		tvTrip.setGravity(Gravity.CENTER);
		tabHost.addTab(tabHost.newTabSpec("trip").setIndicator(tvTrip).setContent(R.id.TabTrip));
		TextView tvRoutes = new TextView(this);
		tvRoutes.setSingleLine(true);
		tvRoutes.setText(R.string.Tab_Routes);
		tvRoutes.setPadding(0, padding, 0, padding);
		tvRoutes.setTextColor(Color.BLACK);
		tvRoutes.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.Text_Standard_sp));
		tvRoutes.setGravity(Gravity.CENTER);
		tabHost.addTab(tabHost.newTabSpec("routes").setIndicator(tvRoutes).setContent(R.id.TabRoutes));
		TextView tvRoute = new TextView(this);
		tvRoute.setSingleLine(true);
		tvRoute.setText(R.string.Tab_Route);
		tvRoute.setPadding(0, padding, 0, padding);
		tvRoute.setTextColor(Color.BLACK);
		tvRoute.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.Text_Standard_sp));
		tvRoute.setGravity(Gravity.CENTER);
		tabHost.addTab(tabHost.newTabSpec("route").setIndicator(tvRoute).setContent(R.id.TabRoute));
		TextView tvWaypoints = new TextView(this);
		tvWaypoints.setSingleLine(true);
		tvWaypoints.setText(R.string.Tab_Waypoints);
		tvWaypoints.setPadding(0, padding, 0, padding);
		tvWaypoints.setTextColor(Color.BLACK);
		tvWaypoints.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.Text_Standard_sp));
		tvWaypoints.setGravity(Gravity.CENTER);
		tabHost.addTab(tabHost.newTabSpec("waypoints").setIndicator(tvWaypoints).setContent(R.id.TabWaypoints));
		// TabStyler returns the host that is used from here on, so the backgrounds below are set
		// on its indicator children.
		tabHost = TabStyler.apply(tabHost);
		tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.sel_tabs);
		tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.sel_tabs);
		tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.sel_tabs);
		tabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.sel_tabs);
		// Trip tab long click: display options menu
		tabHost.getTabWidget().getChildAt(0).setHapticFeedbackEnabled(false);
		tabHost.getTabWidget().getChildAt(0).setOnLongClickListener(
				new OnLongClickListener() {
					@Override
					public boolean onLongClick(View p1) {
						// The row type must be set before the menu opens, because
						// onCreateContextMenu reads it once and then resets it.
						contextRowType = CONTEXT_ROW_TRIP;
						openViewContextMenu(findViewById(R.id.tripContent));
						return true;
					}
				});
		// Waypoints tab long click: display options menu
		tabHost.getTabWidget().getChildAt(3).setHapticFeedbackEnabled(false);
		tabHost.getTabWidget().getChildAt(3).setOnLongClickListener(
				new OnLongClickListener() {
					@Override
					public boolean onLongClick(View p1) {
						contextRowType = CONTEXT_ROW_WPS;
						openViewContextMenu(findViewById(R.id.WaypointsContainer));
						return true;
					}
				});
		// Tab OnTabChangeListener: remembers the previous tab for onBackPressed
		tabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabTag) {
				if (tabSwitching == false) {
					currentTabIndex = pendingTab;
				}
				tabSwitching = false;
				pendingTab = tabHost.getCurrentTab();
				// Every tab change tries to load the new tab; the taskDone flags stop repeat loads
				// of a tab that is still current.
				refreshTasks();
			}
		});

		// Progress bar
		progressBar = (ProgressBar) findViewById(R.id.PBworking);
		progressBar.setVisibility(View.GONE);

		// Scroll define & show
		bindScrollTouch();

		// GPS check
		checkGpsEnabled();

		// Hints
		showStartupHints();
	}

	/**************************************************
	 * ON RESUME
	 **************************************************/
	@Override
	protected void onResume() {
		// The receiver is registered before onLoggingStateChanged broadcasts its status request,
		// so a reply from the service can already be handled.
		super.onResume();

		// Register receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction("ldl_bc-to-main");
		registerReceiver(updateReceiver, filter);
		hideMenuOnResume();
		// On the first resume the route state is loaded and tab 2 selected. Afterwards, skipResume
		// decides whether this resume refreshes logging status or leaves that to onActivityResult.
		if (firstResume) {
			showRouteTab(true);
			firstResume = false;
		}
		else if (skipResume){
			refreshLoggingStatus(true);
		}
		else {
			skipResume = true;
		}
		onLoggingStateChanged();
	}

	/**************************************************
	 * ON PAUSE
	 **************************************************/
	@Override
	protected void onPause() {
		// Only the four tab loaders are stopped here. The GPX check, GPX export and report export
		// tasks keep running until onDestroy cancels them.
		super.onPause();
		cancelTripUpdate();
		cancelRouteLoad();
		cancelRoutesLoad();
		cancelWaypointsLoad();
		// Matches the registration in onResume, so the receiver is registered at most once at a
		// time.
		unregisterReceiver(updateReceiver);
		progressBar.setVisibility(View.GONE);
	}

	/**************************************************
	 * ON STOP
	 **************************************************/
	@Override
	protected void onStop() {
		super.onStop();
	}

	/**************************************************
	 * ON DESTROY
	 **************************************************/
	@Override
	protected void onDestroy() {
		// Cancels all seven kinds of task. Each helper acts only when its last instance is
		// RUNNING.
		super.onDestroy();
		cancelTripUpdate();
		cancelRouteLoad();
		cancelRoutesLoad();
		cancelWaypointsLoad();
		cancelCheckUpdate();
		cancelGpxExport();
		cancelReportExport();
	}

	/**************************************************
	 * BACK BUTTON
	 **************************************************/
	@Override
	public void onBackPressed(){
		// The back key first closes the button panel, then returns to the previous tab, then shows
		// a warning that names whatever GPS activity keeps running, and only on a second press
		// within 3 s closes the screen.
		if (menuHidden){
			setMenuHidden(false);
		}
		else if (currentTabIndex != pendingTab) {
			tabSwitching = true;
			tabHost.setCurrentTab(currentTabIndex);
		}
		else if (exitPending == false) {
			exitPending = true;
			handler.postDelayed(hideTitleRunnable, 3000);
			if (loggingScheduled) {
				showToast(getString(R.string.T_press_again_to_close_scheduling_continues));
			} else if (loggingActive) {
				showToast(getString(R.string.T_press_again_to_close_logging_continues));
			} else if (waypointActive || gpsInitActive2) {
				showToast(getString(R.string.T_press_again_to_close_gps_service_continues));
			} else {
				showToast(getString(R.string.T_press_again_to_close));
			}
		}
		else {
			// The pending reset is removed so it cannot run after finish.
			handler.removeCallbacks(hideTitleRunnable);
			closeActivity();
		}
	}

	/**************************************************
	 * OPTIONS MENU (DISPATCHER)
	 **************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items, so the menu key still reaches onPrepareOptionsMenu, which
		// toggles the button panel instead of showing a menu.
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Opens the button panel if it is collapsed and collapses it if open; no system menu is
		// filled.
		setMenuHidden(!menuHidden);  // Toggle the menu
		return true;
	}

	private void clearHeaderHint() {
	}

	/**************************************************
	 * CLOSE ACTIVITY
	 **************************************************/
	final void closeActivity() {
		finish();
	}

	/**************************************************
	 * CONTEXT MENU ITEMS
	 **************************************************/
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Opening any context menu collapses the button panel. Item ids are grouped by tab: 1 and
		// 11–20 for the trip, 31–38 and 51–59 for the two route tabs, 71–80 for waypoints, and 101
		// and 171–178 for display options.
		super.onCreateContextMenu(menu, v, menuInfo);
		setMenuHidden(false);
		if (contextRowType >= 0) {
			if (contextRowType == CONTEXT_ROW_TRIP) {
				menu.setHeaderTitle(R.string.CM_Trip_Display_Options);
				menu.add(0, 101, 0, String.format(getString(R.string.CM_Trip_show_saved_trips), String.valueOf(waypointShowCount)));
			}
			if (contextRowType == CONTEXT_ROW_WPS) {
				menu.setHeaderTitle(R.string.CM_WP_Display_Options);
				// A default limit of 0 is shown with the "All" string instead of a number.
				if (waypointShowCount > 0) {
					menu.add(0, 171, 0, String.format(getString(R.string.CM_WP_Config_Default_WP_No), String.valueOf(waypointShowCount)));
				} else {
					menu.add(0, 171, 0, String.format(getString(R.string.CM_WP_Config_Default_WP_No), getString(R.string.All)));
				}
				if (showWpDescriptions) {
					menu.add(0, 172, 0, R.string.CM_WP_Config_Hide_Desc);
				} else {
					menu.add(0, 172, 0, R.string.CM_WP_Config_Show_Desc);
				}
				if (showWpDataRow) {
					menu.add(0, 173, 0, R.string.CM_WP_Config_Hide_DataRow);
				} else {
					menu.add(0, 173, 0, R.string.CM_WP_Config_Show_DataRow);
				}
				// Offered only when a limit is set and more waypoints exist than it allows.
				// Example: limit 20 and 35 waypoints. While 20 are shown the item offers all 35;
				// after showAllWaypoints sets the display count to 0, it offers the last 20 again.
				if (waypointShowCount > 0 && waypointTotal > waypointShowCount) {
					if (waypointDisplayCount != waypointShowCount) {
						menu.add(0, 174, 0, String.format(getString(R.string.CM_WP_Display_only_last_wps), String.valueOf(waypointShowCount)));
					}
					else {
						menu.add(0, 174, 0, String.format(getString(R.string.CM_WP_Display_all_wps), String.valueOf(waypointTotal)));
					}
				}
				if (!showOnlyEntryWps) {
					menu.add(0, 175, 0, R.string.CM_WP_Display_only_entry_wps);
				} else {
					menu.add(0, 175, 0, R.string.CM_WP_Display_entry_and_no_entry_wps);
				}
				if (showWpPhotos) {
					menu.add(0, 176, 0, R.string.CM_WP_Hide_photos);
				} else {
					menu.add(0, 176, 0, R.string.CM_WP_Show_photos);
				}
				menu.add(0, 177, 0, R.string.CM_WP_Display_move_to_list_top);
				menu.add(0, 178, 0, R.string.CM_WP_Display_move_to_list_bottom);
			}
		} else {
			if (tabHost.getCurrentTab() == 0) {
				menu.setHeaderTitle(R.string.CM_Trip_Options);
				menu.add(0, 11, 0, R.string.CM_Edit_Trip);
				menu.add(0, 12, 0, R.string.CM_View_Trip_on_Map);
				menu.add(0, 18, 0, R.string.MB_New_Trip);
				menu.add(0, 1, 0, R.string.CM_Additional_Features);
				// The save item appears only when TripMenuHelper.canSaveTrip allows it.
				if (TripMenuHelper.canSaveTrip(this)) {
					menu.add(0, 16, 0, R.string.CM_Save_Trip);
				}
			}
			if (tabHost.getCurrentTab() == 1) {
				menu.setHeaderTitle(R.string.CM_Routes_Options);
				menu.add(0, 31, 0, R.string.CM_Load_Route);
				menu.add(0, 32, 0, R.string.CM_Edit_Route);
				menu.add(0, 33, 0, R.string.CM_View_Route_on_Map);
				menu.add(0, 35, 0, R.string.CM_Export_Route);
				menu.add(0, 36, 0, R.string.CM_Clear_Route);
				menu.add(0, 37, 0, R.string.CM_Delete_Route);
				menu.add(0, 38, 0, R.string.MB_New_Route);
			}
			if (tabHost.getCurrentTab() == 2) {
				menu.setHeaderTitle(R.string.CM_Route_Options);
				menu.add(0, 51, 0, R.string.CM_Edit_Route);
				menu.add(0, 52, 0, R.string.CM_Edit_Last_Waypoint);
				menu.add(0, 53, 0, R.string.CM_Delete_Last_Waypoint);
				menu.add(0, 54, 0, R.string.CM_View_Route_on_Map);
				menu.add(0, 56, 0, R.string.CM_Export_Route);
				menu.add(0, 57, 0, R.string.CM_Clear_Route);
				menu.add(0, 58, 0, R.string.CM_Delete_Route);
				menu.add(0, 59, 0, R.string.MB_New_Route);
			}
			if (tabHost.getCurrentTab() == 3) {
				menu.setHeaderTitle(R.string.CM_Waypoint_Options);
				menu.add(0, 71, 0, R.string.CM_Edit_Waypoint);
				menu.add(0, 72, 0, R.string.CM_Delete_Waypoint);
				menu.add(0, 73, 0, R.string.CM_View_Waypoint_on_Map);
				menu.add(0, 78, 0, R.string.CM_Export_Waypoint);
				menu.add(0, 79, 0, R.string.CM_Export_All_Waypoints);
			}
		}
		// Reset here so a later menu, such as one from a row long press, is built for the current
		// tab.
		contextRowType = -1;
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Display-option ids pick their tab themselves, because the tab header long press can
		// happen while another tab is current. Example: long-pressing the trip tab while tab 3 is
		// shown and choosing 101 still runs openTripList("display").
		int tab = tabHost.getCurrentTab();
		if (item.getItemId() == 101) {
			tab = 0;
		} else if (item.getItemId() >= 171 && item.getItemId() <= 178) {
			tab = 3;
		}
		if (tab == 0) {
			if (item.getItemId() == 11) {
				editTrip(1);
			} else if (item.getItemId() == 12) {
				showWaypointOnMap(0, 0);
			} else if (item.getItemId() == 13) {
				viewTrip();
			} else if (item.getItemId() == 14) {
				exportTrip();
			} else if (item.getItemId() == 15) {
				showReportOptions();
			} else if (item.getItemId() == 16) {
				saveDbToFile();
			} else if (item.getItemId() == 17) {
				openTripList("load");
			} else if (item.getItemId() == 18) {
				confirmNewTrip();
			} else if (item.getItemId() == 19) {
				editDestination();
			} else if (item.getItemId() == 20) {
				deleteDestination();
			} else if (item.getItemId() == 1) {
				openSettingsHelp();
			} else if (item.getItemId() == 101) {
				openTripList("display");
			} else {
				return false;
			}
		} else if (tab == 1) {
			// Tab-1 actions use touchedRow, the route whose row was last touched, and not the
			// active route.
			if (item.getItemId() == 31) {
				viewRouteDetail(touchedRow);
			} else if (item.getItemId() == 32) {
				editRoute(touchedRow);
			} else if (item.getItemId() == 33) {
				showWaypointOnMap(touchedRow, 0);
			} else if (item.getItemId() == 34) {
				viewRoute(touchedRow);
			} else if (item.getItemId() == 35) {
				exportRoute(touchedRow);
			} else if (item.getItemId() == 36) {
				confirmClearRoute(touchedRow);
			} else if (item.getItemId() == 37) {
				confirmDeleteRoute(touchedRow);
			} else if (item.getItemId() == 38) {
				newRoute();
			} else {
				return false;
			}
		} else if (tab == 2) {
			// Tab-2 actions act on activeRouteId; the last-waypoint items use selectedWaypointId.
			if (item.getItemId() == 51) {
				editRoute(activeRouteId);
			} else if (item.getItemId() == 52) {
				editWaypoint(activeRouteId, selectedWaypointId);
			} else if (item.getItemId() == 53) {
				confirmDeleteWaypoint(activeRouteId, selectedWaypointId);
			} else if (item.getItemId() == 54) {
				showWaypointOnMap(activeRouteId, 0);
			} else if (item.getItemId() == 55) {
				viewRoute(activeRouteId);
			} else if (item.getItemId() == 56) {
				exportRoute(activeRouteId);
			} else if (item.getItemId() == 57) {
				confirmClearRoute(activeRouteId);
			} else if (item.getItemId() == 58) {
				confirmDeleteRoute(activeRouteId);
			} else if (item.getItemId() == 59) {
				newRoute();
			} else {
				return false;
			}
		} else if (tab == 3) {
			// Tab-3 actions use touchedWaypoint from the last waypoint row touch; 171–178 are the
			// display options.
			if (item.getItemId() == 71) {
				editWaypoint(activeRouteId, touchedWaypoint);
			} else if (item.getItemId() == 72) {
				confirmDeleteWaypoint(activeRouteId, touchedWaypoint);
			} else if (item.getItemId() == 73) {
				showWaypointOnMap(activeRouteId, touchedWaypoint);
			} else if (item.getItemId() == 74) {
				viewWaypoint(activeRouteId, touchedWaypoint);
			} else if (item.getItemId() == 75) {
				viewWaypoints(activeRouteId);
			} else if (item.getItemId() == 76) {
				sendPositionOptions(activeRouteId, touchedWaypoint);
			} else if (item.getItemId() == 77) {
				navigateToWaypoint(activeRouteId, touchedWaypoint);
			} else if (item.getItemId() == 78) {
				exportWaypoint(activeRouteId, touchedWaypoint);
			} else if (item.getItemId() == 79) {
				exportWaypoints(activeRouteId);
			} else if (item.getItemId() == 80) {
				renameDestination(activeRouteId, touchedWaypoint);
			} else if (item.getItemId() == 171) {
				chooseWaypointCount();
			} else if (item.getItemId() == 172) {
				toggleDescriptions();
			} else if (item.getItemId() == 173) {
				toggleDataRow();
			} else if (item.getItemId() == 174) {
				showAllWaypoints();
			} else if (item.getItemId() == 175) {
				toggleEntryWaypoints();
			} else if (item.getItemId() == 176) {
				togglePhotos();
			} else if (item.getItemId() == 177) {
				scrollWaypointsTo("top");
			} else if (item.getItemId() == 178) {
				scrollWaypointsTo("bottom");
			} else {
				return false;
			}
		} else {
			// Unknown ids return false, so the item is left to the default handling.
			return false;
		}
		return true;
	}

	/**************************************************
	 * SHOW PROGRESS BAR
	 **************************************************/
	public void showProgress(boolean active){
		if (active){
			progressBar.setVisibility(View.VISIBLE);
		}
		else {
			progressBar.setVisibility(View.GONE);
		}
	}
	
	/**************************************************
	 * ON ACTIVITY RESULT
	 **************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// refreshLoggingStatus(false) refreshes flags without launching tasks, and skipResume =
		// false makes the following onResume skip its own refresh. Branches that set handled
		// already reloaded; otherwise a plain refreshTasks runs at the end.
		boolean handled = false;
		refreshLoggingStatus(false);
		skipResume = false;
		if (requestCode == REQUEST_LOG_SETTINGS && resultCode > 0) {
			loadLogPrefs();
			// Result 1: log settings changed. Only a running, unscheduled logging session is
			// offered a restart, which stops it and starts it again with the reloaded values.
			if (resultCode == 1) {
				if (loggingActive == true && !loggingScheduled) {
					AlertDialog.Builder build = new AlertDialog.Builder(this);
					build.setTitle(R.string.D_T_Log_Settings_changed);
					build.setMessage(R.string.D_M_Log_Settings_changed);
					build.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								stopLogging();
								startLogging();
							}
						});
					build.setNegativeButton(R.string.Cancel, null);
					build.show();
				}
			}
			// Result 2: scheduling is requested only when nothing is logging and the stored start
			// time is still in the future. loggingScheduled then takes whatever scheduleLogging
			// returns.
			if (resultCode == 2) {
				if (!loggingActive) {
					if (autostartLogTime > System.currentTimeMillis()) {
						loggingScheduled = LoggingControl.scheduleLogging
							(this, autostartLogTime, unitDateTime, 
							logIntervalMs, logIntervalMs, logByDistance,
							selectedRouteId, wpTimeoutMs, wpTimeoutMs, 
							maxAccuracyRadius, skipDistance,gpsFixNr, 
							gpsMinSatellites, gpsMinSnr, gpsLedOn, 
							bluetoothGpsControl);
						showToast(getString(R.string.T_Log_Scheduling_started));
					}
				}
			}
		}
		// Main settings changed: units and display preferences are reloaded, so every tab is
		// marked for reload before refreshing.
		if (requestCode == REQUEST_MAIN_SETTINGS && resultCode == 1) {
			loadMainPrefs();
			resetTaskDone();
			refreshTasks();
			handled = true;
		}
		// Trip editor: result 1 reloads tabs 0 and 1. Result 2 resets to the newest route on tab
		// 2, then calls ConfigHelper.onTripReset.
		if (requestCode == REQUEST_TRIP_EDIT) {
			if (resultCode == 1) {
				taskDone[0] = false;
				taskDone[1] = false;
				refreshTasks();
				handled = true;
			}
			if (resultCode == 2) {
				showRouteTab(true);
				handled = true;
				ConfigHelper.onTripReset(this);
			}
		}
		// Route editor: result 1 reloads tabs 1 to 3; result 2 goes back to the newest route on
		// tab 2 and calls ConfigHelper.onRouteReset.
		if (requestCode == REQUEST_ROUTE_EDIT) {
			if (resultCode == 1) {
				taskDone[1] = false;
				taskDone[2] = false;
				taskDone[3] = false;
				refreshTasks();
				handled = true;
			}
			if (resultCode == 2) {
				showRouteTab(true);
				handled = true;
				ConfigHelper.onRouteReset(this);
			}
		}
		if (requestCode == REQUEST_WAYPOINT_EDIT) {
			if (resultCode == 1) {
				taskDone[3] = false;
				refreshTasks();
				handled = true;
			}
			// Result 2 from the waypoint editor starts the GPX check task and, since handled is
			// set, skips the final refresh.
			if (resultCode == 2) {
				handled = true;
				startGpxCheck();
			}
		}
		// Map results: 1 reloads the trip tab, 2 the trip and waypoints tabs, 3 every tab.
		if (requestCode == REQUEST_MAP) {
			if (resultCode == 1) {
				taskDone[0] = false;
				refreshTasks();
				handled = true;
			}
			if (resultCode == 2) {
				taskDone[0] = false;
				taskDone[3] = false;
				refreshTasks();
				handled = true;
			}
			if (resultCode == 3) {
				resetTaskDone();
				refreshTasks();
				handled = true;
			}
		}
		if (requestCode == REQUEST_DEST_EDIT) {
			if (resultCode == 1) {
				taskDone[0] = false;
				refreshTasks();
				handled = true;
			}
		}
		if (requestCode == REQUEST_LDLOG8LIST) {
			if (resultCode == 1) {
				// After the trip list returns 1, the database version is checked again and the
				// route state reloaded without changing the selected tab.
				checkDbVersion();
				showRouteTab(false);
			}
		}
		if (handled == false) {
			refreshTasks();
		}
	}

	/**************************************************
	 * GPS CHECK ENABLED & AVAILABLE
	 **************************************************/
	private boolean checkGpsEnabled() {
		// Returns true only when the device has GPS hardware and the GPS provider is on. Otherwise
		// a dialog appears and false is returned: one dialog offers the location settings, and the
		// no-hardware dialog closes the activity on OK. The callers that start GPS work proceed
		// only on true.
		boolean returnX = true;
		if (getPackageManager().hasSystemFeature("android.hardware.location.gps")) {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				returnX = false;
				AlertDialog.Builder builder = new AlertDialog.Builder(Amain.this);
				builder.setTitle(R.string.D_T_GPS_deactivated);
				builder.setMessage(R.string.D_M_GPS_deactivated);
				builder.setPositiveButton(R.string.Yes,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent gpsOptionsIntent = new Intent(
										android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
								startActivity(gpsOptionsIntent);
							}
						});
				builder.setNegativeButton(R.string.No, null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else {
			returnX = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(Amain.this);
			builder.setTitle(R.string.D_T_No_GPS_device);
			builder.setMessage(R.string.D_M_No_GPS_device);
			builder.setPositiveButton(R.string.OK,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
		return returnX;
	}

	/**************************************************
	 * REFRESH TASKS
	 **************************************************/
	final void refreshTasks() {
		// The tab-1 and tab-3 loaders are cancelled first because they take route parameters that
		// may have just changed. At most one loader starts per call, since pendingTab holds a
		// single index.
		cancelRouteLoad();
		cancelWaypointsLoad();
		// Now launch any task that is on top of tabHost
		// but that hasn't been done yet.  
		if (pendingTab == 0 && !taskDone[0]) {
			startTripUpdate();
		}
		if (pendingTab == 1 && !taskDone[1]) {
			startRouteLoad();
		}
		if (pendingTab == 2 && !taskDone[2]) {
			startRoutesLoad();
		}
		if (pendingTab == 3 && !taskDone[3]) {
			startWaypointsLoad();
		}
	}

	/**************************************************
	 * TASK DONE
	 **************************************************/
	public void markTaskDone(int i) {
		// Called when a tab has been filled. Marking tab 3 also clears refreshNeeded, so the next
		// waypoints load gets false for it unless something sets it again.
		taskDone[i] = true;
		if (i == 3) {
			refreshNeeded = false;
		}
	}

	/**************************************************
	 * START TRIP UPDATE (LOAD TRIP DATA)
	 **************************************************/
	private void startTripUpdate() {
		// A fresh task is created each time with the current language, units and sailing flag;
		// settings changed later need a new start to take effect.
		tripUpdateTask = new TripUpdateTask(this, language,
				unitDistSpeed, unitPosition, unitDateTime, sailingMode);
		tripUpdateTask.execute();
	}

	/**************************************************
	 * CANCEL TRIP UPDATE
	 **************************************************/
	private void cancelTripUpdate() {
		// Only a RUNNING task is cancelled, and the shared progress bar is hidden with it. A task
		// that has not started yet is left alone.
		if (tripUpdateTask != null) {
			if ((tripUpdateTask.getStatus() == AsyncTask.Status.RUNNING)) {
				showProgress(false);
				tripUpdateTask.cancel(true);
			}
		}
	}

	/**************************************************
	 * START ROUTE LOAD
	 **************************************************/
	private void startRouteLoad() {
		routeLoadTask = new RouteLoadTask(this, language, unitDistSpeed,
				unitDateTime, sailingMode);
		// The loader gets the displayed route and the newest route, in that order.
		routeLoadTask.execute(activeRouteId, selectedRouteId);
	}

	/**************************************************
	 * CANCEL ROUTE LOAD
	 **************************************************/
	private void cancelRouteLoad() {
		if (routeLoadTask != null) {
			if ((routeLoadTask.getStatus() == AsyncTask.Status.RUNNING)) {
				showProgress(false);
				routeLoadTask.cancel(true);
			}
		}
	}

	/**************************************************
	 * START ROUTES LOAD
	 **************************************************/
	private void startRoutesLoad() {
		routesLoadTask = new RoutesLoadTask(this, language, unitDistSpeed,
				unitPosition, unitDateTime, sailingMode);
		// The tab-2 loader gets only the displayed route id.
		routesLoadTask.execute(activeRouteId);
	}

	/**************************************************
	 * CANCEL ROUTES LOAD
	 **************************************************/
	private void cancelRoutesLoad() {
		if (routesLoadTask != null) {
			if ((routesLoadTask.getStatus() == AsyncTask.Status.RUNNING)) {
				showProgress(false);
				routesLoadTask.cancel(true);
			}
		}
	}

	/**************************************************
	 * START WAYPOINTS LOAD
	 **************************************************/
	private void startWaypointsLoad() {
		// Display flags go to the constructor; execute gets the route, the current limit, the
		// default limit and the start position, in that order.
		waypointsLoadTask = new WaypointsLoadTask(this, language, refreshNeeded,
				showOnlyEntryWps, showWpDescriptions, showWpDataRow,
				showWpPhotos, unitDistSpeed, unitPosition, unitDateTime,
				unitForesail, unitWindStrength, unitTemperature, sailingMode);
		waypointsLoadTask.execute(activeRouteId, waypointDisplayCount,
				waypointShowCount, displayStart);
	}

	/**************************************************
	 * CANCEL WAYPOINTS LOAD
	 **************************************************/
	private void cancelWaypointsLoad() {
		if (waypointsLoadTask != null) {
			if ((waypointsLoadTask.getStatus() == AsyncTask.Status.RUNNING)) {
				showProgress(false);
				waypointsLoadTask.cancel(true);
			}
		}
	}

	/**************************************************
	 * SHOW & SELECT ROUTE TAB
	 **************************************************/
	private void showRouteTab(boolean setTabForceSet) {
		// Resets the display to the newest route, clears the waypoint filters and marks all tabs
		// for reload. With the force flag it selects the saved tab. Tasks start directly only when
		// that tab is already current, since then setCurrentTab fires no change. Otherwise
		// onTabChanged loads the new tab.
		loadActiveRouteId();
		updateRouteTitle();
		resetWaypointFilters();
		if (setTabForceSet) {
			refreshAll(true, false, (savedTabIndex == pendingTab));
			selectTab(savedTabIndex);
		} else {
			refreshAll(true, false, true);
		}
	}

	/**************************************************
	 * SWITCH ACTIVE ROUTE
	 **************************************************/
	private void switchRoute(int id) {
		// Picking the route already shown changes nothing but the tab. Returning to the newest
		// route reloads through refreshAll, while another route only clears flags 1 to 3.
		// selectTab(2) then loads tab 2 when the call comes from another tab.
		if (id != activeRouteId) {
			activeRouteId = id;
			updateRouteTitle();
			resetWaypointFilters();
			if (activeRouteId == selectedRouteId) {
				refreshAll(true, false, (savedTabIndex == 2));
			} else {
				taskDone[1] = false;
				taskDone[2] = false;
				taskDone[3] = false;
			}
		}
		selectTab(2);
	}

	/**
	 * For the newest route only the background is reset, and showUpdateStatus writes the text
	 * later. For any other route the title invites a tap, which BclickTitleBar turns into a switch
	 * back.
	 */
	private void updateRouteTitle() {
		if (activeRouteId == selectedRouteId) {
			routeActiveTitle = false;
			titleBar.setBackgroundResource(R.drawable.sel_titlebar);
		} else {
			routeActiveTitle = true;
			titleBar.setText(getString(R.string.app_name_titlebar) + " - "
					+ getString(R.string.Click_to_return_to_active_route));
			titleBar.setBackgroundResource(R.drawable.sel_titlebar_active);
		}
	}

	/**************************************************
	 * SELECT TAB
	 **************************************************/
	private void selectTab(int tabId) {
		tabHost.setCurrentTab(tabId);
	}

	/**************************************************
	 * LOAD ACTIVE ROUTE ID
	 **************************************************/
	private void loadActiveRouteId() {
		// Routes are read in descending id order, so the first row is the newest route and becomes
		// both selected and active. An empty table leaves both ids unchanged but sets routeCount
		// to 0. Any exception is swallowed and the previous values stay.
		SQLiteDatabase db = ((App) getApplication()).getDbHelper().getReadableDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				Cursor routeCursor = db.rawQuery("SELECT id, name FROM routes ORDER BY id DESC", null);
				if (routeCursor.moveToFirst()) {
					selectedRouteId = routeCursor.getInt(routeCursor.getColumnIndex("id"));
					activeRouteId = selectedRouteId;
				}
				routeCount = routeCursor.getCount();
				routeCursor.close();
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// Nothing
			} finally {
				db.endTransaction();
			}
		}
	}

	/**************************************************
	 * REFRESH LOGGING STATUS
	 **************************************************/
	private void refreshLoggingStatus(boolean broadcast) {
		// Runs only while some GPS work is active, to pick up results the service wrote while the
		// screen was away; broadcast decides whether tasks launch.
		if (loggingActive || waypointActive || gpsInitActive2) {
			refreshAll(false, false, broadcast);
		}
	}

	/**************************************************
	 * REFRESH CONTROL FUNCTIONS
	 **************************************************/
	private int readUpdateFlag() {
		// Reads the trip row with id 1. When its "updated" value is above 0, the time and status
		// are cached, that value is returned, and the column is set back to 0 in the same
		// transaction, so each update is reported once. Returns 0 when nothing is pending or the
		// query fails.
		int result = 0;
		SQLiteDatabase db = ((App) getApplication()).getDbHelper()
				.getWritableDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				Cursor updCursor = db.rawQuery("SELECT updated, update_status, update_time FROM trip WHERE id=1 LIMIT 1", null);
				if (updCursor.moveToFirst()) {
					if (updCursor.getInt(updCursor.getColumnIndex("updated")) > 0) {
						updateValues.put("update_time", updCursor.getLong(
								updCursor.getColumnIndex("update_time")));
						updateValues.put("update_status", updCursor.getString(
								updCursor.getColumnIndex("update_status")));
						result = updCursor.getInt(
								updCursor.getColumnIndex("updated"));
						db.execSQL("UPDATE trip SET updated=0 WHERE id=1");
					}
				}
				updCursor.close();
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// Nothing
			} finally {
				db.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Called before each logging, waypoint or init start, so a result left from earlier GPS work
	 * is not read as the new one.
	 */
	private void clearUpdateFlag() {
		SQLiteDatabase db = ((App) getApplication()).getDbHelper()
				.getWritableDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				db.execSQL("UPDATE trip SET updated=0 WHERE id=1");
				db.setTransactionSuccessful();
			} catch (Exception e) {
				// Nothing
			} finally {
				db.endTransaction();
			}
		}
	}

	/**************************************************
	 * REFRESH ALL
	 **************************************************/
	private void refreshAll(boolean forceTaskSet, boolean forceNotification, boolean launchTask) {
		// Example: an update flag of 3 or a forced call clears every taskDone flag, and a flag of
		// 2 clears only tab 2. Any other positive value just updates the title. While another
		// route is shown, the database flag is not read and stays pending, and only a forced call
		// clears the flags.
		int updFlag = 0;
		if (routeActiveTitle != true) {
			updFlag = readUpdateFlag();
			showUpdateStatus(forceNotification);
			if (updFlag > 0 || forceTaskSet) {
				if (updFlag == 3 || forceTaskSet) {
					resetTaskDone();
				} else if (updFlag == 2) {
					taskDone[2] = false;
				}
			}
		} else {
			if (forceTaskSet) {
				resetTaskDone();
			}
		}
		if (launchTask) {
			refreshTasks();
		}
	}

	/**************************************************
	 * SHOW UPDATE STATUS
	 **************************************************/
	private void showUpdateStatus(boolean showToast) {
		// Shows a status only if the cached update time is within the last 3600000 ms. Example: an
		// update 30 minutes ago with "wp_taken" gives the app name, the formatted time and the
		// waypoint-taken text. An update 61 minutes ago, or an unknown status, gives the app name
		// alone.
		String returnText = "", returnStatus = "";
		long currTime = System.currentTimeMillis();
		boolean activeTitle = routeActiveTitle;
		try {
			if (activeTitle == false) {
				// Within 60 minutes
				if (currTime < updateValues.getAsLong("update_time") + 3600000L) {
					returnText = ArrayLookup.formatTime(updateValues
							.getAsLong("update_time"), false);

					if (updateValues.getAsString("update_status").equals(
							"wp_taken")) {
						returnStatus = getString(R.string.UM_wp_taken);
					} else if (updateValues.getAsString("update_status")
							.equals("position_taken")) {
						returnStatus = getString(R.string.UM_position_taken);
					} else if (updateValues.getAsString("update_status")
							.equals("wp_skipped")) {
						returnStatus = getString(R.string.UM_wp_skipped);
					} else if (updateValues.getAsString("update_status")
							.equals("wp_missed")) {
						returnStatus = getString(R.string.UM_wp_missed);
					} else if (updateValues.getAsString("update_status")
							.equals("position_missed")) {
						returnStatus = getString(R.string.UM_position_missed);
					} else if (updateValues.getAsString("update_status")
							.equals("position_failed")) {
						returnStatus = getString(R.string.UM_position_failed);
					} else if (updateValues.getAsString("update_status")
							.equals("gps_init_ok")) {
						returnStatus = getString(R.string.UM_gps_init_ok);
					} else if (updateValues.getAsString("update_status")
							.equals("gps_init_failed")) {
						returnStatus = getString(R.string.UM_gps_init_failed);
					} else if (updateValues.getAsString("update_status")
							.equals("missed_gps_off")) {
						returnStatus = getString(R.string.UM_missed_gps_off);
					} else if (updateValues.getAsString("update_status")
							.equals("gps_off")) {
						returnStatus = getString(R.string.UM_gps_off);
					} else if (updateValues.getAsString("update_status")
							.equals("trip_created")) {
						returnStatus = getString(R.string.UM_trip_created);
					}

					if (returnStatus.equals("")) {
						titleBar.setText(getString(R.string.app_name_titlebar));
					} else {
						if (updateValues.getAsLong("update_time") > 0) {
							titleBar.setText(getString(R.string.app_name_titlebar)
									+ " - " + returnText + " " + returnStatus);
						} else {
							titleBar.setText(getString(R.string.app_name_titlebar) + " - " + returnStatus);
						}
						// The toast is shown only for broadcast-driven calls, so reopening the
						// screen does not repeat an old status as a toast.
						if (showToast) {
							String toastCaption = returnStatus;
							showToast(toastCaption);
						}
					}
				} else {
					titleBar.setText(getString(R.string.app_name_titlebar));
				}
			}
		} catch (Exception e) {
			// Nothing
		}
	}

	/**
	 * Clears all four flags, so each tab reloads when it next becomes current.
	 */
	final void resetTaskDone() {
		taskDone[0] = false;
		taskDone[1] = false;
		taskDone[2] = false;
		taskDone[3] = false;
	}

	/**************************************************
	 * LOGGING STATE
	 **************************************************/
	private void onLoggingStateChanged() {
		// Waypoint and init flags are reset here. The service's answer to the broadcast below sets
		// them again in updateReceiver.
		waypointActive = false;
		gpsInitActive2 = false;
		// The logging state is read back from LoggingControl on every resume rather than kept in
		// this object. A pending schedule also sets loggingActive, so the logging button offers to
		// stop the schedule.
		loggingScheduled = LoggingControl.isLoggingScheduled(this);
		loggingActive = LoggingControl.isLoggingActive(this);
		if (loggingScheduled == true) {
			loggingActive = true;
		}
		refreshSingleWptButton();
		refreshGpsInitButton();
		refreshLoggingButton();
		// Asks the service to report whether it is running; its reply arrives on the receiver
		// registered in onResume.
		loggingIntent.putExtra("request_running", true);
		sendBroadcast(loggingIntent);
	}

	/**************************************************
	 * HELP
	 **************************************************/
	private void openSettingsHelp() {
		TripMenuHelper.showAdditionalFeatures(this);
	}

	final void openGpsHelp() {
		TripMenuHelper.showGpsHelp(this);
	}

	final void openDbHelp() {
		TripMenuHelper.showDbHelp(this);
	}

	/**************************************************
	 * SHOW HINT DIALOG (FIRST USE)
	 **************************************************/
	private void showStartupHints() {
		// With no stored value the hint pref reads as "new", so a first start shows the welcome
		// dialog. "update" or "yes" shows the update dialog and "no" shows nothing. When the
		// "block" pref is set, the license dialog replaces both.
		if (initialShow){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			blockedByLicense = prefs.getBoolean("block", false);
			if (blockedByLicense == false) {
				String show = prefs.getString("showHelpHint", "new");
				if (show.equals("new")) {
					showHelpDialog(0);
				}
				if (show.equals("update") || show.equals("yes")) {
					showHelpDialog(1);
				}
			}
			else {
				showHelpDialog(2);  // Show license missing dialog instead
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void showHelpDialog(int type) {
		// The "do not show again" checkbox writes the hint preference on every change. Checking
		// stores "no" and unchecking stores "yes", so unchecking brings the update dialog back on
		// the next start.
		View checkBoxView = getLayoutInflater().inflate(R.layout.alertdialogcheckbox,
				null);

		CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.AdCheckbox);
		checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveHelpHintPref(isChecked);
			}
		});

		((TextView) checkBoxView.findViewById(R.id.AdCheckboxText)).setText(R.string.Do_not_show_again);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (type == 1) {
			builder.setTitle(R.string.D_T_Help_Update_Info);
			builder.setMessage(R.string.D_M_Help_Update_Info);
		} else if (type == 2) {
			builder.setTitle(R.string.D_T_No_License);
			builder.setMessage(R.string.D_M_No_License);
		} else {
			builder.setTitle(R.string.D_T_Help_Info);
			builder.setMessage(R.string.D_M_Help_Info);
		}
		builder.setPositiveButton(R.string.OK, null);
		// The license dialog gets no checkbox, so it cannot be turned off from here.
		if (type != 2) {
			builder.setView(checkBoxView);
		}
		if (type == 1) {
			// Only the update dialog offers the rating button. If no app can open the store link,
			// a failure toast is shown instead.
			builder.setNeutralButton(R.string.Rate_LDLog,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("market://details?id=" + getPackageName())));
							} catch (ActivityNotFoundException e) {
								showToast(getString(R.string.T_Action_failed));
							}
						}
					});
		}
		// Create and show dialog
		AlertDialog alert = builder.create();
		alert.show();
		// Change dialog width
		if (type != 2) {
			try {
				View parent = (View) alert.findViewById(R.id.AdLayout).getParent().getParent();
				if (parent != null) {
					parent.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			} catch (Exception e) {
				// OK - Nothing to do
			}
		}
	}

	private void saveHelpHintPref(boolean isChecked) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		if (isChecked) {
			edit.putString("showHelpHint", "no");
		} else {
			edit.putString("showHelpHint", "yes");
		}
		edit.commit();
	}

	/**************************************************
	 * LOAD PREFERENCES (MAIN)
	 **************************************************/
	private void loadMainPrefs() {
		// A stored "versionNr" of "1", the default, counts as a new install. Example: versionCode
		// 40 over stored "25" stores "update" and runs migrateSettings because 25 < 38. It does
		// not write "wp_show_nr" because 25 is not below 20, then stores "40". Any parse failure
		// toasts, and the fields not yet read keep their values.
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			
			int versionNr = pInfo.versionCode;
			int versionNr_prev = Integer.valueOf(prefs.getString("versionNr", "1"));
			
			if (versionNr > versionNr_prev) {
				// New program version
				SharedPreferences.Editor edit = prefs.edit();
				if (versionNr_prev == 1) {
					edit.putString("showHelpHint", "new");  // New installation
				} else {
					edit.putString("showHelpHint", "update");  // Update from older
				}
				edit.putString("versionNr", String.valueOf(versionNr));
				if (versionNr_prev < 20) {
					edit.putString("wp_show_nr", String.valueOf(waypointShowCount));
				}
				if (versionNr_prev < 38) {
					LoggingControl.migrateSettings(this);
				}
				edit.commit();
				clearHeaderHint();
			}
			// Units are stored as strings. A non-numeric value throws, and the catch skips every
			// setting after it.
			unitDistSpeed = Integer.valueOf(prefs.getString("unit_dist_speed", String.valueOf(unitDistSpeed)));
			unitPosition = Integer.valueOf(prefs.getString("unit_position", String.valueOf(unitPosition)));
			unitDateTime = Integer.valueOf(prefs.getString("unit_datetime", String.valueOf(unitDateTime)));
			
			// Sailing features are switched off regardless of the preference
			if (Integer.valueOf(prefs.getString("enable_sailing_features", String.valueOf(0))) == 1) {
				sailingMode = true;
			} else {
				sailingMode = false;
			}
			sailingMode = false;
			
			// The sailing unit preferences are read only in sailing mode; otherwise the unit
			// fields keep their current values.
			if (sailingMode) {
				unitForesail = Integer.valueOf(prefs.getString("s_unit_foresail", String.valueOf(unitForesail)));
				unitWindStrength = Integer.valueOf(prefs.getString("s_unit_windstrength", String.valueOf(unitWindStrength)));
				unitTemperature = Integer.valueOf(prefs.getString("s_unit_temperature", String.valueOf(unitTemperature)));
			}
			
			// Runs after sailingMode is final, so the trip and route tables match it.
			updateSailingRows();
			
			// When the default limit changes (e.g. from 20 to 50), resetWaypointDisplay makes the
			// current limit follow it and marks the list for refresh.
			if (waypointShowCount != Integer.valueOf(prefs.getString("wp_show_nr", String.valueOf(waypointShowCount)))) {
				waypointShowCount = Integer.valueOf(prefs.getString("wp_show_nr", String.valueOf(waypointShowCount)));
				resetWaypointDisplay();
			}
			
			showWpDescriptions = prefs.getBoolean("waypoints_show_desc", showWpDescriptions);
			showWpDataRow = prefs.getBoolean("waypoints_show_data_row", showWpDataRow);
			// Reads the same "block" key that showStartupHints reads into blockedByLicense.
			blockFlag = prefs.getBoolean("block", blockFlag);
		} catch (Exception e) {
			showToast(getString(R.string.T_Could_not_get_Main_Prefs));
		}
	}

	/**************************************************
	 * LOAD PREFERENCES (LOGGING)
	 **************************************************/
	private void loadLogPrefs() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			autostartLogTime = prefs.getLong("autostart_log_time", 0);
			// Example: "wp_log_interval_time" = "0" gives 0 ms, which the next check raises to
			// 30000 ms. The timeout is then limited against the interval with
			// ArrayLookup.limitTimeout.
			logIntervalMs = (Integer.valueOf(prefs.getString("wp_log_interval_time", String.valueOf(logIntervalMinutes))) * 60 * 1000);
			wpTimeoutMs = (Integer.valueOf(prefs.getString("wp_timeout_time", String.valueOf(wpTimeoutMinutes))) * 60 * 1000);
			if (logIntervalMs < 30000) logIntervalMs = 30000;
			wpTimeoutMs = ArrayLookup.limitTimeout(logIntervalMs, wpTimeoutMs);
			maxAccuracyRadius = Integer.valueOf(prefs.getString("wp_max_accuracy_radius", String.valueOf(maxAccuracyRadius)));
			skipDistance = Integer.valueOf(prefs.getString("wp_skip_distance", String.valueOf(skipDistance)));
			logByDistance = Integer.valueOf(prefs.getString("log_by_distance", String.valueOf(logByDistance)));
			gpsFixNr = Integer.valueOf(prefs.getString("gps_fix_nr", String.valueOf(gpsFixNr)));
			gpsMinSatellites = Integer.valueOf(prefs.getString("gps_min_satellites", String.valueOf(gpsMinSatellites)));
			gpsMinSnr = Integer.valueOf(prefs.getString("gps_min_snr", String.valueOf(gpsMinSnr)));
			// Only the string "1" turns the option on; any other stored number leaves it off.
			if (Integer.valueOf(prefs.getString("gps_led_notification", String.valueOf(0))) == 1) {
				gpsLedOn = true;
			} else {
				gpsLedOn = false;
			}
			
			if (Integer.valueOf(prefs.getString("enable_bluetooth_gps_app_control", String.valueOf(0))) == 1) {
				bluetoothGpsControl = true;
			} else {
				bluetoothGpsControl = false;
			}
			
			// These options are always reset
			autostartLogTime = 0;
			logByDistance = 0;
			gpsFixNr = 0;
			gpsMinSatellites = 0;
			gpsMinSnr = 0;
			bluetoothGpsControl = false;
		} catch (Exception e) {
			showToast(getString(R.string.T_Could_not_get_Log_Prefs));
		}
	}

	/**************************************************
	 * START LOGGING
	 **************************************************/
	final void startLogging() {
		// Logging starts only if the GPS check passes and the license block is off. LoggingControl
		// returns the interval it used. Example: 90000 ms shows as round(1.5) = 2 minutes, and
		// 45000 ms gets the short toast. A first waypoint is then requested at once, with the
		// timeout limited against that interval.
		if (checkGpsEnabled()) {
			if (!blockedByLicense) {
				clearUpdateFlag();
				int interval =
					LoggingControl.startLogging(this, 0, 0L, 
					logIntervalMs, logIntervalMs, logByDistance,
					selectedRouteId, wpTimeoutMs, wpTimeoutMs, 
					maxAccuracyRadius, skipDistance, gpsFixNr,
					gpsMinSatellites, gpsMinSnr, gpsLedOn,
					bluetoothGpsControl);
				loggingActive = true;
				refreshLoggingButton();
				if (interval >= 60000) {
					showToast(String.format(getString(R.string.T_GPS_logging_started),
						String.valueOf(Math.round(interval / 60000.0f))));
				} else {
					showToast(getString(R.string.T_GPS_logging_started_Short));
				}
				int timeout = wpTimeoutMs;
				timeout = ArrayLookup.limitTimeout(interval, timeout);
				startGpsWaypoint(true, false, 0, timeout);
			} else {
				showToast(getString(R.string.T_logging_disabled));
			}
		}
	}

	/**************************************************
	 * STOP LOGGING
	 **************************************************/
	final void stopLogging() {
		// The toast is chosen before the flags are cleared, because it depends on whether a
		// schedule or live logging is being stopped. The GPS service is stopped as well, ending
		// any fix in progress.
		LoggingControl.cancelLogging(this);
		LoggingControl.resetLogging(this);
		stopService(new Intent(getApplicationContext(), Sgps.class));
		if (loggingScheduled != true) {
			showToast(getString(R.string.T_GPS_Logging_stopped));
		} else {
			showToast(getString(R.string.T_Log_Scheduling_stopped));
		}
		loggingActive = false;
		loggingScheduled = false;
		refreshLoggingButton();
	}

	/**************************************************
	 * START/CANCEL WAYPOINT
	 **************************************************/
	private void startGpsWaypoint(boolean standard, boolean event, int id, int timeout) {
		// Timeout choice: a standard request uses the passed timeout when above 0, else
		// wpTimeoutMs. Any other request gets wpTimeoutMs + wpTimeoutExtraMs. Example: a single
		// waypoint is sent as (false, false, 0, 0), so with defaults it gets 240000 ms. An id
		// above 0 is passed as "WP_ID" and changes the toast.
		if (checkGpsEnabled()) { 
			if (!blockedByLicense) {
				clearUpdateFlag();
				Intent serviceIntent = new Intent(getApplicationContext(), Sgps.class);
				serviceIntent.putExtra("Route", selectedRouteId);
				serviceIntent.putExtra("GetPointManually", true);
				serviceIntent.putExtra("GPSaccuracyMin", maxAccuracyRadius);
				if (id > 0) {
					serviceIntent.putExtra("WP_ID", id);
				}
				if (standard == true) {
					if (timeout > 0) {
						serviceIntent.putExtra("GPStimeout", timeout);
					} else {
						serviceIntent.putExtra("GPStimeout", wpTimeoutMs);
					}
				} else {
					serviceIntent.putExtra("GPStimeout", (wpTimeoutMs + wpTimeoutExtraMs));
				}
				serviceIntent.putExtra("GPSskipWPdist", 0);
				serviceIntent.putExtra("GPSfixNr", gpsFixNr);
				serviceIntent.putExtra("GPSminSat", gpsMinSatellites);
				serviceIntent.putExtra("GPSminSNR", gpsMinSnr);
				serviceIntent.putExtra("GPSledON", gpsLedOn);
				serviceIntent.putExtra("ControlBluetoothGPSapp", bluetoothGpsControl);
				startService(serviceIntent);
				if (id == 0) {
					showToast(getString(R.string.T_Getting_manual_waypoint));
				} else {
					showToast(getString(R.string.T_Getting_event_waypoint_position));
				}
			} else {
				showToast(getString(R.string.T_logging_disabled));
			}
		}
	}

	/**************************************************
	 * START/STOP GPS INITIALIZATION
	 **************************************************/
	private void startGpsInit() {
		// The same call toggles init: when init is already running it stops instead of starting.
		// Unlike logging and waypoints, this path does not check the license block.
		if (gpsInitActive2 != true) {
			if (checkGpsEnabled()) { 
				clearUpdateFlag();
				Intent serviceIntent = new Intent(getApplicationContext(), Sgps.class);
				serviceIntent.putExtra("GPStimeout", initTimeoutMs);
				serviceIntent.putExtra("GPSaccuracyMin", initAccuracyMin);
				serviceIntent.putExtra("InitializeGPS", true);
				startService(serviceIntent);
				showToast(getString(R.string.T_Initializing_GPS));
			}
		} else {
			stopGpsInit();
		}
	}

	/**
	 * Stops the GPS service whatever it is doing. The toast depends on gpsInitActive2, so a
	 * waypoint cancel from takeWaypoint, made while init is off, shows the waypoint-cancelled
	 * text.
	 */
	final void stopGpsInit() {
		stopService(new Intent(getApplicationContext(), Sgps.class));
		if (gpsInitActive2 != true) {
			showToast(getString(R.string.T_Current_Waypoint_Canceled));
		} else {
			showToast(getString(R.string.T_GPS_Initialization_stopped));
		}
	}

	/**************************************************
	 * TAKE EVENT WAYPOINT / EDIT WAYPOINT
	 **************************************************/
	private void takeEventWaypoint(String wp_type) {
		// createEventWaypoint returns the new waypoint id when above 0, a negative value on error,
		// or 0 when there is no valid position. On success every tab is marked for reload and the
		// service is restarted to fix the new waypoint with the longer timeout. An entries
		// waypoint also opens in the editor.
		int result =
			TripDb.createEventWaypoint(wp_type, selectedRouteId,
			((App) getApplication()).getDbHelper().getWritableDatabase());
		if (result > 0) {
			resetTaskDone();
			refreshNeeded = true;
			refreshTasks();
			// The service is stopped before the new request is started, so a GPS request already
			// running ends first.
			stopService(new Intent(getApplicationContext(), Sgps.class));
			startGpsWaypoint(false, true, result, 0);
			if (wp_type.equals("with_entries")) {
				editWaypoint(selectedRouteId, result);
			}
		} else if (result < 0) {
			showToast(getString(R.string.T_event_waypoint_error));
		} else if (result == 0) {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(R.string.D_T_WP_no_valid_position);
			build.setMessage(R.string.D_M_WP_no_valid_position);
			build.setPositiveButton(R.string.OK, null);
			build.show();
		}
	}

	/**************************************************
	 * MENU HIDE/SHOW
	 **************************************************/
	private void setMenuHidden(Boolean hidden) {
		// true shows the button panel and hides the small show button; false does the reverse.
		// Nothing happens when the state is unchanged.
		if (hidden != menuHidden) {
			if (hidden) {
				controlsLayout.setVisibility(View.VISIBLE);
				showControlsLayout.setVisibility(View.GONE);
			} else {
				controlsLayout.setVisibility(View.GONE);
				showControlsLayout.setVisibility(View.VISIBLE);
			}
			menuHidden = hidden;
		}
	}

	/**
	 * Sets both views directly instead of calling setMenuHidden, so the panel is collapsed even if
	 * the views and flag disagree.
	 */
	private void hideMenuOnResume() {
		controlsLayout.setVisibility(View.GONE);
		showControlsLayout.setVisibility(View.VISIBLE);
		menuHidden = false;
	}

	/**************************************************
	 * BUTTON ACTIONS
	 **************************************************/
	public void BclickTitleBar(View v) {
		// A tap on the title opens help normally; while another route is shown, it returns to the
		// newest route.
		if (!routeActiveTitle) {
			openHelp();
		} else {
			switchRoute(selectedRouteId);
		}
	}

	public void BclickLogging(View v) {
		// Refused while GPS init runs. While logging or a schedule is active, the tap asks to
		// stop. Live logging also offers a "last" event waypoint from the same dialog. Otherwise
		// logging starts.
		if (gpsInitActive2 != true) {
			if (loggingActive) { // Also for scheduling
				AlertDialog.Builder build = new AlertDialog.Builder(this);
				if (loggingScheduled != true) {
					build.setTitle(R.string.D_T_Stop_Logging);
					build.setMessage(R.string.D_M_Stop_Logging);
				} else {
					build.setTitle(R.string.D_T_Stop_Logging_Schedule);
					build.setMessage(R.string.D_M_Stop_Logging_Schedule);
				}
				build.setPositiveButton(R.string.OK,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								stopLogging();
							}
						});
				if (loggingScheduled != true) {
					build.setNeutralButton(R.string.Last_WP, new
						android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							takeEventWaypoint("last");
						}
					});
				}
				build.setNegativeButton(R.string.Cancel, null);
				build.show();
			} else {
				setMenuHidden(false);
				startLogging();
			}
		} else {
			showToast(getString(R.string.T_Stop_GPS_Initialisation_first));
		}
	}

	public void BclickLogSettings(View v) {
		// Settings are locked while a schedule is pending. The screen gets the date format and
		// whether logging is running, which decides what it returns.
		if (!loggingScheduled) {
			setMenuHidden(false);
			Intent intent = new Intent(this, AprefsLog.class);
			intent.putExtra("unit_datetime", unitDateTime);
			intent.putExtra("LoggingActive", loggingActive);
			startActivityForResult(intent, REQUEST_LOG_SETTINGS);
		} else {
			showToast(getString(R.string.T_Stop_Log_Schedule_first));
		}
	}

	public void BclickSingleWPT(View v) {
		takeWaypoint(v, false);
	}

	public void BclickEventWPT(View v) {
		takeWaypoint(v, true);
	}

	/**
	 * While a waypoint fix is running, either waypoint button offers to cancel it instead, through
	 * stopGpsInit.
	 */
	private void takeWaypoint(View v, boolean event) {
		if (gpsInitActive2 != true) {
			if (waypointActive != true) {
				if (event == false) {
					setMenuHidden(false);
					startGpsWaypoint(false, false, 0, 0);
				} else {
					startEventWP(v);
				}
			} else {
				AlertDialog.Builder build = new AlertDialog.Builder(this);
				build.setTitle(R.string.D_T_Cancel_Waypoint);
				build.setMessage(R.string.D_M_Cancel_Waypoint);
				build.setPositiveButton(R.string.OK,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								stopGpsInit();
							}
						});
				build.setNegativeButton(R.string.Cancel, null);
				build.show();
			}
		} else {
			showToast(getString(R.string.T_Stop_GPS_Initialisation_first));
		}
	}

	/**
	 * Dialog positions map to types: 0 standard, 1 with_entries, 2 engine_on, 3 engine_off.
	 * Without sailing mode only the first two entries are listed, so only standard and entries
	 * waypoints can be chosen.
	 */
	public void startEventWP(android.view.View v) {
		if (!blockedByLicense) {
			CharSequence[] items;
			CharSequence[] items_full = {
				getString(R.string.CM_Event_WP_Standard),
				getString(R.string.CM_Event_WP_Entry),
				getString(R.string.CM_Event_WP_Engine_ON),
				getString(R.string.CM_Event_WP_Engine_OFF)
			};
			CharSequence[] items_full2 = {
				getString(R.string.CM_Event_WP_Standard),
				getString(R.string.CM_Event_WP_Entry)
			};
			if (!sailingMode) {
				items = items_full2;
			} else {
				items = items_full;
			}
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(R.string.CM_Event_WP_take_Event_WP).setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (which == 1) {
						takeEventWaypoint("with_entries");
					} else if (which == 2) {
						takeEventWaypoint("engine_on");
					} else if (which == 3) {
						takeEventWaypoint("engine_off");
					} else {
						takeEventWaypoint("standard");
					}
				}
			});
			build.show();
		} else {
			setMenuHidden(false);
			showToast(getString(R.string.T_logging_disabled));
		}
	}

	public void BclickClearRoute(View v) {
		// Panel buttons collapse the button panel first and then act on the route shown, not on
		// the newest route.
		setMenuHidden(false);
		confirmClearRoute(activeRouteId);
	}

	public void BclickNewTrip(View v) {
		setMenuHidden(false);
		confirmNewTrip();
	}

	public void BclickNewRoute(View v) {
		setMenuHidden(false);
		newRoute();
	}

	public void BclickExportGPX(View v) {
		setMenuHidden(false);
		exportRoute(activeRouteId);
	}

	public void BclickOpenGPX(View v) {
		setMenuHidden(false);
		viewRoute(activeRouteId);
	}

	public void BclickInitGPS(View v) {
		// GPS init is refused while a waypoint fix or logging, including a schedule, is active,
		// because both use the same GPS service.
		if (waypointActive != true && loggingActive != true) {
			setMenuHidden(false);
			startGpsInit();
		} else {
			showToast(getString(R.string.T_Stop_Logging_or_Waypoint_first));
		}
	}

	public void BclickSettings(View v) {
		setMenuHidden(false);
		startActivityForResult(new Intent(this, AprefsMain.class), REQUEST_MAIN_SETTINGS);
	}

	public void BclickHideMenu(View v) {
		setMenuHidden(false);
	}

	public void BclickShowMenu(View v) {
		setMenuHidden(true);
	}

	/**************************************************
	 * CLICK LISTENERS
	 **************************************************/
	public void SCclickRoute(View v) {
		editRoute(activeRouteId);
	}

	public void SCclickTrip(View v) {
		editTrip(1);
	}

	/**************************************************
	 * LONG CLICK LISTENERS (CONTEXT MENU)
	 **************************************************/
	private boolean openViewContextMenu(View v) {
		// The view is registered only while the menu opens and unregistered right after, so a
		// later long press on it does not open a menu by itself.
		contextMenuOpen = true;
		registerForContextMenu(v);
		openContextMenu(v);
		unregisterForContextMenu(v);
		return true;
	}

	// Returns the current tab, or -1 if the button menu was open
	public int contextMenuClosed(){
		// Called when a context menu closes. If the button panel was open, it is collapsed and -1
		// is returned; otherwise the current tab index is returned.
		contextMenuOpen = false;
		int tab;
		if (!menuHidden) {
			tab = tabHost.getCurrentTab();
		} else {
			setMenuHidden(false);
			tab = -1;
		}
		return tab;
	}

	/**************************************************
	 * SWITCH TABS
	 **************************************************/
	public boolean clickCurrentTabContent() {
		// Only tabs 0 and 2 have a content-wide tap action (trip or route editor); other tabs
		// return false so the caller can treat the tap itself.
		boolean result = false;
		if (tabHost.getCurrentTab() == 0 || tabHost.getCurrentTab() == 2) {
			result = true;
			if (tabHost.getCurrentTab() == 0) {
				SCclickTrip(findViewById(R.id.tripContent));
			} else {
				SCclickRoute(findViewById(R.id.routeContent));
			}
		}
		return result;
	}

	public boolean longClickCurrentTabContent() {
		boolean result = false;
		if (tabHost.getCurrentTab() == 0 || tabHost.getCurrentTab() == 2) {
			result = true;
			if (tabHost.getCurrentTab() == 0) {
				openViewContextMenu(findViewById(R.id.tripContent));
			} else {
				openViewContextMenu(findViewById(R.id.routeContent));
			}
		}
		return result;
	}

	/**
	 * A negative direction moves one tab right and any other value one tab left. Example: on tab 3
	 * a negative swipe returns false, and on tab 0 a positive one does too. While a context menu
	 * is open, nothing moves and true is returned.
	 */
	public boolean swipeTab(int direction) {
		boolean result = true;
		int currentTab = tabHost.getCurrentTab();
		if (!contextMenuOpen) {
			if (direction < 0) {
				if (currentTab < 3) {
					tabHost.setCurrentTab(tabHost.getCurrentTab() + 1);
				} else {
					result = false;
				}
			} else if (currentTab > 0) {
				tabHost.setCurrentTab(tabHost.getCurrentTab() - 1);
			} else {
				result = false;
			}
		}
		return result;
	}

	/**************************************************
	 * REFRESH BUTTONS
	 **************************************************/
	final void refreshLoggingButton() {
		// The logging button shows stop-schedule or stop-logging text while loggingActive is set,
		// and the start text with the normal background otherwise.
		if (loggingActive) {
			if (!loggingScheduled) {
				loggingBtn.setText(R.string.MB_Stop_Logging);
			} else {
				loggingBtn.setText(R.string.MB_Stop_Log_Schedule);
			}
			loggingBtn.setBackgroundResource(R.drawable.sel_blogging_active);
		} else {
			loggingBtn.setText(R.string.MB_Start_Logging);
			loggingBtn.setBackgroundResource(R.drawable.sel_blogging);
		}
	}

	final void refreshSingleWptButton() {

		if (waypointActive) {
			singleWptBtn.setText(R.string.MB_Cancel_Current_Waypoint);
			singleWptBtn.setBackgroundResource(R.drawable.sel_bsinglewp_active);
		} else {
			singleWptBtn.setText(R.string.MB_Take_Single_Waypoint);
			singleWptBtn.setBackgroundResource(R.drawable.sel_bsinglewp);
		}
	}

	final void refreshGpsInitButton() {
		if (gpsInitActive2) {
			blockingBtn.setText(R.string.MB_Stop_GPS_Initialization);
			blockingBtn.setBackgroundResource(R.drawable.sel_binitgps_active);
		} else {
			blockingBtn.setText(R.string.MB_Initialize_GPS);
			blockingBtn.setBackgroundResource(R.drawable.sel_binitgps);
		}
	}

	/**************************************************
	 * ON TOUCH (for scrolling ScrollViews) 
	 **************************************************/
	private void bindScrollTouch() {
		// Scrolling any tab hides the menu button and collapses the panel, and lifting the finger
		// shows the button again. Returning false lets the ScrollView scroll as usual.
		OnTouchListener touchListener = new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						menuBtn.setVisibility(View.GONE);
						setMenuHidden(false);
					}
					if (event.getAction() == MotionEvent.ACTION_UP) {
						menuBtn.setVisibility(View.VISIBLE);
					}
					return false;  // Default action executed
				}
		};
		((ScrollView) findViewById(R.id.TripContainer)).setOnTouchListener(touchListener);
		((ScrollView) findViewById(R.id.RouteContainer)).setOnTouchListener(touchListener);
		((ScrollView) findViewById(R.id.RoutesContainer)).setOnTouchListener(touchListener);
		((ScrollView) findViewById(R.id.WaypointsContainer)).setOnTouchListener(touchListener);
	}

	/**************************************************
	 * UPDATE SAILING FEATURES ROWS
	 **************************************************/
	private void updateSailingRows() {
		// Without sailing mode, the six sailing rows in the trip and route tables are hidden and
		// the heading label reads as direction.
		if (!sailingMode) {
			((TableRow) findViewById(R.id.tripSF1)).setVisibility(View.GONE);
			((TableRow) findViewById(R.id.tripSF2)).setVisibility(View.GONE);
			((TableRow) findViewById(R.id.tripSF3)).setVisibility(View.GONE);
			((TableRow) findViewById(R.id.routeSF1)).setVisibility(View.GONE);
			((TableRow) findViewById(R.id.routeSF2)).setVisibility(View.GONE);
			((TableRow) findViewById(R.id.routeSF3)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.TVrouteLastHeading)).setText(getString(R.string.Last_Direction));
		} else {
			((TableRow) findViewById(R.id.tripSF1)).setVisibility(View.VISIBLE);
			((TableRow) findViewById(R.id.tripSF2)).setVisibility(View.VISIBLE);
			((TableRow) findViewById(R.id.tripSF3)).setVisibility(View.VISIBLE);
			((TableRow) findViewById(R.id.routeSF1)).setVisibility(View.VISIBLE);
			((TableRow) findViewById(R.id.routeSF2)).setVisibility(View.VISIBLE);
			((TableRow) findViewById(R.id.routeSF3)).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.TVrouteLastHeading)).setText(getString(R.string.Last_Heading));
		}
	}

	/**************************************************
	 * ROUTES LIST TOUCHES
	 **************************************************/
	public boolean onRouteRowTouch(View v, MotionEvent event) {
		// Every event is consumed so the row handles its own tap and long press. Adding the row's
		// left and top turns row-relative touch points into the parent coordinates of touchBounds.
		// Example: a row at top 200 and 60 px high, touched at y = 70, gives 270 and counts as
		// moved out.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			routes_rowTouchDown(v);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			/*
			 * End the touch once the finger leaves the row area
			 */
			if (!rowMoved && !touchBounds.contains(
					v.getLeft() + (int) event.getX(), 
					v.getTop() + (int) event.getY())) {
				rowMoved = true;
				endRouteTouch(false);
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			endRouteTouch(false);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			endRouteTouch(true);
		}
		return true;
	}

	public void routes_rowTouchDown(View v) {
		// Route row views carry 100000 + route id, so id 100007 is route 7. The same sum finds the
		// view again in the later handlers.
		touchedRow = v.getId() - 100000;
		rowLongPressed = false;  // Set false at touch down
		rowMoved = false;
		touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
		RouteRowView rrv = (RouteRowView) findViewById(touchedRow + 100000);
		if (rrv != null) {
			rrv.setBackgroundColor(getResources().getColor(R.color.c_row_pressed));
			if (rrv.hasLogbookRow()) {
				// The inner logbook row, id 1000, is made transparent so the pressed color shows
				// through it.
				TableRow tr = (TableRow) rrv.findViewById(1000);
				if (tr != null) {
					tr.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
		handler.postDelayed(routeLongPressRunnable, ViewConfiguration.getLongPressTimeout());
	}

	/**
	 * rowLongPressed is set before the menu opens, so the ACTION_UP that follows is not taken as a
	 * tap. endRouteTouch restores the colors. contextRowType is -1 here, so the menu lists the
	 * tab-1 actions.
	 */
	final void showRouteRowMenu() {
		rowLongPressed = true;
		RouteRowView rrv = (RouteRowView) findViewById(touchedRow + 100000);
		if (rrv != null) {
			contextMenuOpen = true;
			registerForContextMenu(rrv);
			openContextMenu(rrv);
			unregisterForContextMenu(rrv);
		}
		endRouteTouch(false);
	}

	/**
	 * Always removes the pending long-press runnable. The logbook row gets the active color only
	 * on the row of the displayed route. A tap, meaning finger up with no long press and no move
	 * out, opens that route.
	 */
	public void endRouteTouch(boolean fromActionUp) {
		handler.removeCallbacks(routeLongPressRunnable);
		RouteRowView rrv = (RouteRowView) findViewById(touchedRow + 100000);
		if (rrv != null) {
			rrv.setBackgroundColor(rrv.getOrigBackgroundColor());
			if (rrv.hasLogbookRow()) {
				TableRow tr = (TableRow) rrv.findViewById(1000);
				if (tr != null) {
					if (touchedRow == activeRouteId) {
						tr.setBackgroundColor(getResources().getColor(R.color.c_wpt_row_logbook));
					} else {
						tr.setBackgroundColor(getResources().getColor(R.color.c_wpt_row_logbook_inactive));
					}
				}
			}
		}
		if (fromActionUp && !rowLongPressed && !rowMoved) { // onClick = ACTION_UP was true
			viewRouteDetail(touchedRow);
		}
	}

	/**************************************************
	 * WAYPOINTS LIST TOUCHES
	 **************************************************/
	public boolean onWaypointRowTouch(View v, MotionEvent event) {
		// Same touch logic as route rows, using the waypoint flags and id base.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			waypoints_rowTouchDown(v);
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			/*
			 * End the touch once the finger leaves the row area
			 */
			if (!waypointMoved && !touchBounds.contains(
					v.getLeft() + (int) event.getX(), 
					v.getTop() + (int) event.getY())) {
				waypointMoved = true;
				endWaypointTouch(false);
			}
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			endWaypointTouch(false);
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			endWaypointTouch(true);
		}
		return true;
	}

	public void waypoints_rowTouchDown(View v) {
		// Waypoint row views carry 200000 + waypoint id; e.g. 200012 is waypoint 12.
		touchedWaypoint = v.getId() - 200000;
		waypointLongPressed = false;  // Set false at touch down
		waypointMoved = false;
		touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
		RouteRowView rrv = (RouteRowView) findViewById(touchedWaypoint + 200000);
		if (rrv != null) {
			rrv.setBackgroundColor(getResources().getColor(R.color.c_row_pressed));
			if (rrv.hasLogbookRow()) {
				TableRow tr = (TableRow) rrv.findViewById(1000);
				if (tr != null) {
					tr.setBackgroundColor(Color.TRANSPARENT);
				}
			}
		}
		handler.postDelayed(waypointLongPressRunnable, ViewConfiguration.getLongPressTimeout());
	}

	final void showWaypointRowMenu() {
		waypointLongPressed = true;
		RouteRowView rrv = (RouteRowView) findViewById(touchedWaypoint + 200000);
		if (rrv != null) {
			contextMenuOpen = true;
			registerForContextMenu(rrv);
			openContextMenu(rrv);
			unregisterForContextMenu(rrv);
		}
		endWaypointTouch(false);
	}

	/**
	 * Unlike route rows, the logbook row always gets the active color back. A tap opens the
	 * waypoint editor for the displayed route.
	 */
	public void endWaypointTouch(boolean fromActionUp) {
		handler.removeCallbacks(waypointLongPressRunnable);
		RouteRowView rrv = (RouteRowView) findViewById(touchedWaypoint + 200000);
		if (rrv != null) {
			rrv.setBackgroundColor(rrv.getOrigBackgroundColor());
			if (rrv.hasLogbookRow()) {
				TableRow tr = (TableRow) rrv.findViewById(1000);
				if (tr != null) {
					tr.setBackgroundColor(getResources().getColor(R.color.c_wpt_row_logbook));
				}
			}
		}
		if (fromActionUp && !waypointLongPressed && !waypointMoved) { // onClick = ACTION_UP was true
			editWaypoint(activeRouteId, touchedWaypoint);
		}
	}

	/**************************************************
	 * WAYPOINTS MENU ACTIONS
	 **************************************************/
	public void setDisplayStart(int dStart) {
		// Only the start position changes. The limit stays, and the waypoints tab is marked and
		// reloaded with refreshNeeded set.
		setMenuHidden(false);
		displayStart = dStart;
		refreshNeeded = true;
		taskDone[3] = false;
		refreshTasks();
	}

	/**
	 * A display count of 0 lifts the limit and the list starts from the default position again.
	 */
	public void setNoWaypointLimit() {
		setMenuHidden(false);
		waypointDisplayCount = 0;
		displayStart = defaultDisplayStart;
		taskDone[3] = false;
		refreshTasks();
	}

	public void setDefaultWaypointLimit() {
		setMenuHidden(false);
		resetWaypointDisplay();
		taskDone[3] = false;
		refreshTasks();
	}

	/**
	 * Clears the entry-only filter and turns photos off, then resets the limit. Route switches and
	 * limit changes go through here, so photos need to be turned on again after them.
	 */
	private void resetWaypointFilters() {
		showOnlyEntryWps = false;
		showWpPhotos = false;
		resetWaypointDisplay();
	}

	/**
	 * Puts the current limit and start back to their defaults and asks the next waypoints load for
	 * a refresh; no load starts here.
	 */
	private void resetWaypointDisplay() {
		waypointDisplayCount = waypointShowCount;
		displayStart = defaultDisplayStart;
		refreshNeeded = true;
	}

	/**
	 * Showing only entry waypoints also lifts the limit (0); switching back restores the default
	 * limit.
	 */
	private void toggleEntryWaypoints() {
		setMenuHidden(false);
		displayStart = defaultDisplayStart;
		showOnlyEntryWps = !showOnlyEntryWps;
		if (showOnlyEntryWps) {
			waypointDisplayCount = 0;
		} else {
			waypointDisplayCount = waypointShowCount;
		}
		taskDone[3] = false;
		refreshNeeded = true;
		refreshTasks();
	}

	/**
	 * Photos are toggled for this screen only, without saving a preference, unlike descriptions
	 * and the data row.
	 */
	private void togglePhotos() {
		setMenuHidden(false);
		showWpPhotos = !showWpPhotos;
		taskDone[3] = false;
		refreshTasks();
	}

	private void scrollWaypointsTo(String direction) {
		setMenuHidden(false);
		ScrollView openingScrollView = (ScrollView) findViewById(R.id.WaypointsContainer);
		if (direction.equals("top")) {
			openingScrollView.fullScroll(ScrollView.FOCUS_UP);
		}
		if (direction.equals("bottom")) {
			openingScrollView.fullScroll(ScrollView.FOCUS_DOWN);
		}
	}

	/**
	 * Toggles between all waypoints and the default limit, and clears the entry-only filter either
	 * way. Example: limit 20 in force gives setNoWaypointLimit; a lifted limit gives
	 * setDefaultWaypointLimit.
	 */
	private void showAllWaypoints() {
		setMenuHidden(false);
		if (waypointDisplayCount != waypointShowCount) {
			showOnlyEntryWps = false;
			setDefaultWaypointLimit();
		} else {
			showOnlyEntryWps = false;
			setNoWaypointLimit();
		}
	}

	/**
	 * Labels and values come from two parallel resource arrays. The current limit is preselected
	 * by finding its value in the value array.
	 */
	private void chooseWaypointCount() {
		setMenuHidden(false);
		String[] values = getResources().getStringArray(R.array.Vwp_show_nr);
		final String[] items = getResources().getStringArray(R.array.wp_show_nr);
		AlertDialog.Builder param = new AlertDialog.Builder(this);
		param.setTitle(getString(R.string.D_T_Config_Default_WP_No));
		param.setSingleChoiceItems(items,
				ArrayLookup.indexOf(values, String.valueOf(waypointShowCount)),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						applyWaypointShowCount(which);
						dialog.dismiss();
					}
				});
		param.setNegativeButton(R.string.Cancel, null);
		param.show();
	}

	/**
	 * The chosen position indexes the value array, which gives both the new limit and the saved
	 * string. Filters are reset so the display count follows the new default before the reload.
	 */
	final void applyWaypointShowCount(int which) {
		String[] values = getResources().getStringArray(R.array.Vwp_show_nr);
		waypointShowCount = Integer.parseInt(values[which]);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("wp_show_nr", (values[which]));
		edit.commit();
		resetWaypointFilters();
		taskDone[3] = false;
		refreshTasks();
	}

	/**
	 * Descriptions and the data row are saved as preferences, so loadMainPrefs restores them on
	 * the next start.
	 */
	private void toggleDescriptions() {
		setMenuHidden(false);
		showWpDescriptions = !showWpDescriptions;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("waypoints_show_desc", showWpDescriptions);
		edit.commit();
		taskDone[3] = false;
		refreshNeeded = true;
		refreshTasks();
	}

	private void toggleDataRow() {
		setMenuHidden(false);
		showWpDataRow = !showWpDataRow;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("waypoints_show_data_row", showWpDataRow);
		edit.commit();
		taskDone[3] = false;
		refreshNeeded = true;
		refreshTasks();
	}

	/**************************************************
	 * TRIP ACTIONS
	 **************************************************/
	final void editTrip(int wp) {
		// Trip 1 is the only trip the shown callers open; result codes come back as
		// REQUEST_TRIP_EDIT.
		Intent intent = new Intent(this, AeditTrip.class);
		intent.putExtra("trip", wp);
		intent.putExtra("sailing_mode", sailingMode);
		startActivityForResult(intent, REQUEST_TRIP_EDIT);
	}

	/**
	 * Route and waypoint 0 with these action strings mean the whole trip. Both go through the GPX
	 * options dialog first.
	 */
	private void viewTrip() {
		exportGpxOptions(0, 0, "viewTrip", true);
	}

	private void exportTrip() {
		exportGpxOptions(0, 0, "exportTrip", true);
	}

	/**
	 * List position plus one is the report type: 1 text file, 2 HTML, 3 HTML with thumbnails, 4
	 * HTML text, 5 CSV. exportReport treats 5 separately.
	 */
	private void showReportOptions() {
		CharSequence[] items = { getString(R.string.CM_Report_Textfile),
				getString(R.string.CM_Report_HTML),
				getString(R.string.CM_Report_HTML_Thumbs),
				getString(R.string.CM_Report_HTML_Text),
				getString(R.string.CM_Report_CSV) };
		AlertDialog.Builder build = new AlertDialog.Builder(this); 
		build.setTitle(R.string.CM_Report_Options)
			.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					exportReport(which + 1, true);
				}
			});
		build.show();
	}

	/**
	 * ReportFiles.saveDatabase returns the written file name, or an empty string on failure; the
	 * toast and result follow that.
	 */
	private boolean saveDbToFile() {
		boolean returnX = false;
		String returnString = ReportFiles.saveDatabase(
				((App) getApplication()).getDbHelper().getWritableDatabase());
		if (!returnString.equals("")) {
			showToast(String.format(getString(R.string.T_Saving_DB_to_Xfile_ok), returnString));
			returnX = true;
		} else {
			showToast(getString(R.string.T_Saving_DB_failed));
		}
		return returnX;
	}

	/**
	 * The event string ("load" or "display") tells the trip list why it was opened. A result of 1
	 * makes onActivityResult recheck the database and reload the route state.
	 */
	private void openTripList(String event) {
		Intent intent = new Intent(this, Atrips.class);
		intent.putExtra("sailing_mode", sailingMode);
		intent.putExtra("language", language);
		intent.putExtra("unit_dist_speed", unitDistSpeed);
		intent.putExtra("unit_datetime", unitDateTime);
		intent.putExtra("LoggingActive", loggingActive);
		intent.putExtra("event", event);
		intent.putExtra("WpActive", waypointActive);
		startActivityForResult(intent, REQUEST_LDLOG8LIST);
	}

	/**************************************************
	 * DATABASE VERSION CHECK
	 **************************************************/
	private boolean checkDbVersion() {
		// Returns true when the database was updated or needed nothing, and also when no database
		// could be opened. It returns false after an update error or when the version is too low.
		// In the latter case the dialog closes the screen however it is dismissed, even after its
		// Update button runs.
		boolean returnX = false;
		SQLiteDatabase db = ((App) getApplication()).getDbHelper().getWritableDatabase();
		if (db != null) {
			String returnMessage = TripDb.updateDatabase(db);
			if (returnMessage.equals("DB_updated")) {
				showToast(getString(R.string.T_DB_Vfree_updated));
			}
			boolean updateOk;
			if (returnMessage.equals("DB_update_error")) {
				showToast(getString(R.string.T_DB_update_error));
				updateOk = false;
			} else {
				updateOk = true;
			}
			if (returnMessage.equals("DB_version_too_low")) {
				AlertDialog.Builder build = new AlertDialog.Builder(this);
				build.setTitle(R.string.D_T_trip_database_version_too_low);
				build.setMessage(R.string.D_M_trip_database_version_too_low);
				build.setPositiveButton(R.string.Update,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								TripDb.updateDatabase(((App) getApplication()).getDbHelper().getWritableDatabase());
							}
						});
				build.setNegativeButton(R.string.Close,
						new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
				AlertDialog dialog = build.create();
				dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();  // Force closure in any case
						}
					});
				dialog.show();
			} else {
				returnX = updateOk;
			}
		} else {
			returnX = true;
		}
		return returnX;
	}

	/**************************************************
	 * CONFIRM NEW TRIP CREATION
	 **************************************************/
	private void confirmNewTrip() {
		// A new trip may not be started while logging, including a schedule, or a waypoint fix is
		// active. NewTripListener handles the confirmation.
		if (loggingActive != true && waypointActive != true) {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(R.string.D_T_Vfree_The_current_trip_will_be_erased);
			build.setMessage(R.string.D_M_Vfree_The_current_trip_will_be_erased);
			build.setPositiveButton(R.string.Yes, new NewTripListener(this));
			build.setNegativeButton(R.string.No,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Nothing happens
						}
					});
			build.show();
		} else {
			showToast(getString(R.string.T_Stop_Logging_or_Waypoint_first));
		}
	}

	public void editDestination() {
		Intent intent = new Intent(this, AeditDest.class);
		intent.putExtra("unit_position", unitPosition);
		intent.putExtra("unit_dist_speed", unitDistSpeed);
		startActivityForResult(intent, REQUEST_DEST_EDIT);
	}

	/**
	 * Deletes the destination without asking and reloads only the trip tab.
	 */
	public void deleteDestination() {
		SQLiteDatabase db = ((App) getApplication()).getDbHelper().getWritableDatabase();
		TripDb.deleteDestination(db);
		taskDone[0] = false;
		refreshTasks();
		showToast(getString(R.string.T_destination_point_deleted));
	}

	/**************************************************
	 * ROUTES ACTIONS
	 **************************************************/
	public void viewRouteDetail(int id) {
		switchRoute(id);
	}

	private void editRoute(int route) {
		Intent intent = new Intent(this, AeditRoute.class);
		intent.putExtra("route", route);
		intent.putExtra("sailing_mode", sailingMode);
		startActivityForResult(intent, REQUEST_ROUTE_EDIT);
	}

	private void viewRoute(int route) {
		exportGpxOptions(route, 0, "viewRoute", true);
	}

	private void exportRoute(int route) {
		exportGpxOptions(route, 0, "exportRoute", true);
	}

	/**************************************************
	 * CONFIRM CLEAR ROUTE DATA
	 **************************************************/
	private void confirmClearRoute(final int route) {
		// Clearing asks first. clearRouteData then marks every tab for reload and reloads the
		// current one.
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(R.string.D_T_Clear_Route_Data);
		build.setMessage(R.string.D_M_Clear_Route_Data);
		build.setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					clearRouteData(route);
				}
			});
		build.setNegativeButton(R.string.Cancel, null);
		build.show();
	}

	final void clearRouteData(int route) {
		SQLiteDatabase db = ((App) getApplication()).getDbHelper().getWritableDatabase();
		if (db != null) {
			TripDb.clearRoute(db, route);
			showToast(getString(R.string.T_Route_Database_cleared));
			refreshAll(true, false, true);
		}
	}

	/**************************************************
	 * CONFIRM DELETE ROUTE
	 **************************************************/
	private void confirmDeleteRoute(final int route) {
		// With fewer than two routes deletion is refused, and OK opens the route editor instead.
		// The newest route cannot be deleted while logging or a waypoint fix writes to it.
		if (routeCount < 2){
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(R.string.D_T_last_route_can_not_be_deleted);
			build.setMessage(R.string.D_M_last_route_can_not_be_deleted);
			build.setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						editRoute(route);
					}
				});
			build.setNegativeButton(R.string.Cancel, null);
			build.show();
		} else {
			if (route == selectedRouteId && (loggingActive || waypointActive)) {
				showToast(getString(R.string.T_Stop_Logging_or_Waypoint_first));
			} else {
				AlertDialog.Builder build = new AlertDialog.Builder(this);
				build.setTitle(R.string.D_T_Delete_this_route);
				build.setMessage(R.string.D_M_Delete_this_route);
				build.setPositiveButton(R.string.OK, new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							deleteRoute(route);
						}
					});
				build.setNegativeButton(R.string.Cancel, null);
				build.show();
			}
		}
	}

	/**
	 * Whatever the outcome, showRouteTab(false) reloads with the newest remaining route as the
	 * active one.
	 */
	final void deleteRoute(int route) {
		SQLiteDatabase db = ((App) getApplication()).getDbHelper().getWritableDatabase();
		if (TripDb.deleteRoute(db, route)) {
			showToast(getString(R.string.T_route_deleted));
		} else {
			showToast(getString(R.string.T_route_delete_error));
		}
		// Refresh routes list in any case
		showRouteTab(false);	
	}

	/**
	 * Refused while GPS work runs. With a single route the editor opens with id 0, and otherwise
	 * TripMenuHelper shows its new-route dialog.
	 */
	private void newRoute() {
		if (loggingActive || waypointActive) {
			showToast(getString(R.string.T_Stop_Logging_or_Waypoint_first));
		} else {
			if (routeCount < 2) {
				editRoute(0);
			} else {
				TripMenuHelper.showNewRouteDialog(this);
			}
		}
	}

	/**************************************************
	 * WAYPOINTS ACTIONS
	 **************************************************/
	public void editWaypoint(int route, int waypoint) {
		// Ids of 0 or below, such as no last waypoint, only show a toast. All unit settings are
		// passed so the editor can format values itself.
		if (waypoint > 0) {
			Intent intent = new Intent(this, AeditWP.class);
			intent.putExtra("unit_position", unitPosition);
			intent.putExtra("unit_dist_speed", unitDistSpeed);
			intent.putExtra("unit_datetime", unitDateTime);
			intent.putExtra("s_unit_foresail", unitForesail);
			intent.putExtra("s_unit_windstrength", unitWindStrength);
			intent.putExtra("s_unit_temperature", unitTemperature);
			intent.putExtra("route", route);
			intent.putExtra("waypoint", waypoint);
			intent.putExtra("sailing_mode", sailingMode);
			startActivityForResult(intent, REQUEST_WAYPOINT_EDIT);
		} else {
			showToast(getString(R.string.T_No_waypoint_to_be_edited));
		}
	}

	/**
	 * Both ids must be above 0. WaypointDeleteListener performs the deletion when OK is chosen.
	 */
	private void confirmDeleteWaypoint(int route, int waypoint) {
		if (waypoint > 0 && route > 0) {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(R.string.D_T_Delete_this_waypoint);
			build.setMessage(R.string.D_M_Delete_this_waypoint);
			build.setPositiveButton(R.string.OK, new WaypointDeleteListener(this, route, waypoint));
			build.setNegativeButton(R.string.Cancel, null);
			build.show();
		} else {
			showToast(getString(R.string.T_No_waypoint_to_be_deleted));
		}
	}

	/**
	 * Single-waypoint and waypoint-list GPX actions skip the options dialog and use mode 0, with
	 * the existence check on.
	 */
	private void viewWaypoint(int route, int waypoint) {
		writeGpx(route, waypoint, "viewWaypoint", true, 0);
	}

	private void viewWaypoints(int route) {
		writeGpx(route, 0, "viewWaypoints", true, 0);
	}

	private void exportWaypoint(int route, int waypoint) {
		writeGpx(route, waypoint, "exportWaypoint", true, 0);
	}

	private void exportWaypoints(int route) {
		writeGpx(route, 0, "exportWaypoints", true, 0);
	}

	/**
	 * Nothing is shown when the second entry of the returned array is empty. The first entry
	 * pre-fills the input, with the cursor at its end. The keyboard is shown or hidden as the
	 * input gains or loses focus.
	 */
	private void renameDestination(int route, int waypoint) {
		String[] renameStrings = TripDb.getDestinationName(((App) getApplication()).getDbHelper().getReadableDatabase(), route, waypoint);
		if (!renameStrings[1].equals("")) {
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(getString(R.string.D_T_enter_destination_name));
			final EditText input = new EditText(this);
			input.setGravity(Gravity.CENTER);
			input.setText(renameStrings[0]);
			input.setSelection(input.getText().length());
			build.setView(input);
			input.setOnFocusChangeListener(new OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							InputMethodManager inputMgr = (InputMethodManager) 
								getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMgr.showSoftInput(input, 2);
						}
						else {
							InputMethodManager inputMgr = (InputMethodManager) 
								getSystemService(Context.INPUT_METHOD_SERVICE);
							inputMgr.hideSoftInputFromWindow(input.getWindowToken(), 0);
						}
					}
				});
			build.setPositiveButton(R.string.OK, new DestinationNameListener(this, input, renameStrings));
			build.setNegativeButton(R.string.Cancel, null);
			build.show();
		}
	}

	/**************************************************
	 * MAP VIEW
	 **************************************************/
	public void showWaypointOnMap(int route, int waypoint) {
		// Route and waypoint 0 open the trip, as trip menu item 12 does. The newest route id and
		// logging state are passed too, and the result returns under REQUEST_MAP.
		Intent intent = new Intent(this, Amap.class);
		intent.putExtra("unit_position", unitPosition);
		intent.putExtra("unit_dist_speed", unitDistSpeed);
		intent.putExtra("unit_datetime", unitDateTime);
		intent.putExtra("s_unit_foresail", unitForesail);
		intent.putExtra("s_unit_windstrength", unitWindStrength);
		intent.putExtra("s_unit_temperature", unitTemperature);
		intent.putExtra("route", route);
		intent.putExtra("waypoint", waypoint);
		intent.putExtra("sailing_mode", sailingMode);
		intent.putExtra("ActiveRoute", selectedRouteId);
		intent.putExtra("LoggingActive", loggingActive);
		startActivityForResult(intent, REQUEST_MAP);
	}

	/**************************************************
	 * SEND POSITION
	 **************************************************/
	public void sendPositionOptions(final int route, final int waypoint) {
		// List position 0 sends by SMS, and any other position by email.
		CharSequence[] items = { getString(R.string.CM_Send_Position_via_SMS),
				getString(R.string.CM_Send_Position_via_Email) };
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(R.string.CM_Send_Position_Options)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0) {
							sendPosition(0, route, waypoint);
						} else {
							sendPosition(1, route, waypoint);
						}
					}
				});
		build.show();
	}

	/**
	 * infoData[0] holds the waypoint time in milliseconds, and empty means not found; [1] and [2]
	 * are the coordinates. For SMS the degree sign is replaced by "d" before formatting. Any parse
	 * or lookup exception ends in the action-failed toast.
	 */
	public void sendPosition(int action, int route, int waypoint) {
		try {
			String[] infoData = TripDb.getWaypointInfo(((App) getApplication()).getDbHelper()
					.getReadableDatabase(), route, waypoint);
			if (!infoData[0].equals("")) {
				String wpDateTime = ArrayLookup.formatDateTime(Long
						.parseLong(infoData[0]), unitDateTime, false, true,
						false);
				String waypointDegree = infoData[1] + "+" + infoData[2];
				String[] posStr = ArrayLookup.formatPosition(Double.parseDouble(infoData[1]),
						Double.parseDouble(infoData[2]), unitPosition, language);
				String waypointPos = posStr[0];
				if (!posStr[1].equals("")) {
					waypointPos += " / " + posStr[1];
				}
				if (action == 0) {
					waypointPos = waypointPos.replace("\u00b0", "d");
					String sms_body = String.format(
							getString(R.string.Send_Position_SMS_Body),
							wpDateTime, waypointPos, waypointDegree);
					try {
						Intent smsIntent = new Intent();
						smsIntent.setAction(Intent.ACTION_VIEW);
						smsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						smsIntent.setType("vnd.android-dir/mms-sms");
						smsIntent.putExtra("sms_body", sms_body);
						startActivity(smsIntent);
					} catch (Exception ex) {
						showToast(getString(R.string.T_No_SMS_App_found));
					}
				} else {
					String email_body = String.format(
							getString(R.string.Send_Position_Email_Body),
							wpDateTime, waypointPos, waypointDegree);
					try {
						Intent emailIntent = new Intent();
						emailIntent.setAction(Intent.ACTION_SENDTO);
						emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						emailIntent.setData(Uri.parse("mailto:"));
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.Send_Position_Email_Subject));
						emailIntent.putExtra(Intent.EXTRA_TEXT, email_body);
						startActivity(emailIntent);
					} catch (Exception ex) {
						showToast(getString(R.string.T_No_Email_App_found));
					}
				}
			} else {
				showToast(getString(R.string.T_Position_Info_not_found));
			}
		} catch (Exception ex) {
			showToast(getString(R.string.T_Action_failed));
		}
	}

	/**
	 * First tries the maps app named in setClassName, then any app that can view the same address.
	 * The destination uses coordinates [1] and [2] with [3] as its label.
	 */
	public void navigateToWaypoint(int route, int waypoint) {
		try {
			String[] infoData = TripDb.getWaypointInfo(((App) getApplication()).getDbHelper().getReadableDatabase(), route, waypoint);
			String uri = String.format("http://maps.google.com/maps?&daddr=%s,%s (%s)", infoData[1], infoData[2], infoData[3]);
			Intent mapIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
			mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mapIntent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
			try {
				startActivity(mapIntent);
			} catch (Exception e) {
				try {
					Intent mapIntent2 = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
					mapIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					mapIntent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(mapIntent2);
				} catch (Exception ex) {
					showToast(getString(R.string.T_no_maps_app_found));
				}
			}
		} catch (Exception ex) {
			showToast(getString(R.string.T_Action_failed));
		}
	}

	/**************************************************
	 * GPX ACTIONS
	 **************************************************/
	final void startGpxCheck() {
		// Starts a new GPX check only when none is running; a call during a running check does
		// nothing.
		if (checkUpdateTask == null || checkUpdateTask.getStatus() != 
				AsyncTask.Status.RUNNING) {
			// New call
			checkUpdateTask = new CheckUpdateTask(this);
			checkUpdateTask.execute();
		}
	}

	private void cancelCheckUpdate() {
		if (checkUpdateTask != null) {
			if ((checkUpdateTask.getStatus() == AsyncTask.Status.RUNNING)) {
				checkUpdateTask.cancel(true);
			}
		}
	}

	/**
	 * List position 0 exports waypoints and path and position 1 waypoints only; the position is
	 * passed to writeGpx as mode.
	 */
	private void exportGpxOptions(final int route, final int waypoint, 
			final String action, final boolean checkExistence) {
		CharSequence[] items = { getString(R.string.CM_GPX_Export_WP_and_Path),
				getString(R.string.CM_GPX_Export_WP_only) };
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(R.string.CM_GPX_Export_Options);
		build.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						writeGpx(route, waypoint, action, checkExistence, which);
					}
				});
		build.show();
	}

	/**
	 * findGpxFile gives an empty string when no file exists, "error" when storage is not
	 * reachable, or the existing file name. With no file, the export task starts unless one is
	 * already running, in which case the request is dropped. An existing file offers update, which
	 * repeats the call without the check, or send, or open.
	 */
	final void writeGpx(final int route, final int waypoint, final String action, 
			boolean checkExistence, final int mode) {
		final String returnString;
		if (checkExistence) {
			returnString = ReportFiles.findGpxFile(this,
				((App) getApplication()).getDbHelper().getReadableDatabase()
				, route, waypoint, action, mode);
		} else {
			returnString = "";
		}
		if (returnString.equals("")) {
			// No existence check, or action without file - launch task
			if (gpxExportTask == null || gpxExportTask.getStatus() != 
					AsyncTask.Status.RUNNING) {
				// New call
				gpxExportTask = new GpxExportTask(this, this);
				gpxExportTask.execute(String.valueOf(route), 
						String.valueOf(waypoint), action, String.valueOf(mode));
			}
		} else if (returnString.equals("error")) {
			showToast(getString(R.string.T_No_access_to_storage));
		} else {  // The file already exists
			AlertDialog.Builder build = new AlertDialog.Builder(this);
			build.setTitle(R.string.D_T_GPX_File_already_exists);
			build.setMessage(String.format(getString(
				R.string.D_M_File_already_exists, returnString)));
			build.setPositiveButton(R.string.B_update, 
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, 
							int which) {
						writeGpx(route, waypoint, 
							action, false, mode);
					}
				});
			build.setNeutralButton(R.string.B_Send, 
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, 
							int which) {
						sendGpxFile(returnString);
					}
				});
			build.setNegativeButton(R.string.B_Open, 
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, 
							int which) {
						openGpxFile(returnString);
					}
				});
			build.show();
		}
	}

	private void cancelGpxExport() {
		if (gpxExportTask != null) {
			if ((gpxExportTask.getStatus() == 
					AsyncTask.Status.RUNNING)) {
				gpxExportTask.cancel(true);
			}
		}
	}

	/**
	 * A chooser opens only if some app can view the file as GPX; otherwise, or on any exception, a
	 * toast says no viewer was found.
	 */
	private void openGpxFile(String fileName) {
		try {
			Intent fileIntent = new Intent();
			fileIntent.setAction(android.content.Intent.ACTION_VIEW);
			fileIntent.setDataAndType(Uri.fromFile(new File(
					fileName)),"application/gpx+xml");
			fileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			fileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (fileIntent.resolveActivity(getPackageManager()) != null) {
				showToast(getString(R.string.IE_opening_GPX_viewer));
				startActivity(Intent.createChooser(fileIntent, 
						getString(R.string.D_T_Chooser_ViewGPX)));
			} else {
				showToast(getString(R.string.IE_No_GPX_viewer_found));
			}
		} catch (Exception ex) {
			showToast(getString(R.string.IE_No_GPX_viewer_found));
		}
	}

	private void sendGpxFile(String fileName) {
		try {
			Intent fileIntent = new Intent();
			fileIntent.setAction(android.content.Intent.ACTION_SEND);
			fileIntent.setType("*/*");
			fileIntent.putExtra(android.content.Intent.EXTRA_STREAM, 
					Uri.fromFile(new File(fileName)));
			fileIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			fileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (fileIntent.resolveActivity(getPackageManager()) != null) {
				startActivity(Intent.createChooser(fileIntent, 
						getString(R.string.D_T_Chooser_SendGPX)));
			} else {
				showToast(getString(R.string.T_No_Sending_App_Found));
			}
		} catch (Exception ex) {
			showToast(getString(R.string.T_No_Sending_App_Found));
		}
	}

	/**************************************************
	 * REPORT ACTIONS
	 **************************************************/
	private void exportReport(final int reportType, boolean checkFirst) {
		// Type 5 looks for the CSV file and the other types for their report file, with the same
		// "", "error" or file name results as GPX. An existing CSV can only be updated or left,
		// while other reports can also be viewed.
		final String returnString;
		if (checkFirst) {
			if (reportType != 5) {
				returnString = ReportFiles.findReportFile(this,
					((App) getApplication()).getDbHelper().getReadableDatabase()
					, reportType);
			} else {
				returnString = ReportFiles.findCsvFile(this,
					((App) getApplication()).getDbHelper().getReadableDatabase());
			}
		} else {
			returnString = "";
		}
		// A request made while a report export is running is dropped instead of queued.
		if (returnString.equals("")) {
			// No existence check, or action without file - launch task
			if (reportExportTask == null || reportExportTask.getStatus() != 
					AsyncTask.Status.RUNNING) {
				// New call
				reportExportTask = new ReportExportTask(this, 
						this, reportType);
				reportExportTask.execute();
			}
		} else if (returnString.equals("error")) {
			showToast(getString(R.string.T_No_access_to_storage));
		} else {  // The file already exists
			if (reportType != 5) {
				AlertDialog.Builder build = new AlertDialog.Builder(this);
				build.setTitle(R.string.D_T_Report_File_already_exists);
				build.setMessage(String.format(getString(
							R.string.D_M_File_already_exists, returnString)));
				build.setPositiveButton(R.string.B_update, 
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int which) {
							exportReport(reportType, false);
						}
					});
				build.setNegativeButton(R.string.B_View,
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int which) {
							showReport(returnString);
						}
					});
				build.show();
			} else {  /* CSV file already exists: option to close */
				AlertDialog.Builder build = new AlertDialog.Builder(this);
				build.setTitle(R.string.D_T_Report_File_already_exists);
				build.setMessage(String.format(getString(
						R.string.D_M_File_CSV_already_exists, returnString)));
				build.setPositiveButton(R.string.B_update, 
					new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, 
								int which) {
							exportReport(reportType, false);
						}
					});
				build.setNegativeButton(R.string.Cancel, null);
				build.show();
			}
		}
	}

	private void cancelReportExport() {
		if (reportExportTask != null) {
			if ((reportExportTask.getStatus() == 
					AsyncTask.Status.RUNNING)) {
				reportExportTask.cancel(true);
			}
		}
	}

	/**
	 * The report screen receives only the file name and reads the file itself.
	 */
	private void showReport(String text) {
		Intent intent = new Intent(this, AshowReport.class);
		intent.putExtra("report_filename", text);
		startActivity(intent);
	}

	/**************************************************
	 * SHOW BRIEF MESSAGE
	 **************************************************/
	private void showToast(String text) {
		// Every message in this screen uses the long toast duration.
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**************************************************
	 * HELP ACTION
	 **************************************************/
	private void openHelp() {
		// Opened from the title bar while the newest route is shown.
		startActivity(new Intent(this, Ahelp.class));
	}

}
