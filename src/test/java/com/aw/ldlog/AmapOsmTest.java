/*
 * Exercises the osmdroid map screen under Robolectric. Setup removes the active network, runs
 * AsyncTasks inline, turns on offline mode, sets the start hint to "no" and writes trip T1 with
 * one empty route. The tests add waypoints directly and open the map with at most one extra. They
 * then idle the looper for two seconds and inspect overlays, the map centre and the latest dialog.
 * Covered are track and marker overlays per route, moving to trip points, tapping and deleting a
 * waypoint, long-press destinations within the free limit of five, the tracking limit of 500
 * points, the installation block, a read-only saved trip, the tile source choice, the screenshot
 * request and an empty trip.
 */
package com.aw.ldlog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// Map screen on a trip the test writes. Offline mode and no active network: no tile is fetched, no report is sent.
@RunWith(RobolectricTestRunner.class)
public class AmapOsmTest {

	private Context ctx;
	private SQLiteDatabase db;

	@Before
	public void offlineTrip() {
		ctx = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// AsyncTasks run at once on the calling thread, so their results exist when the test
		// continues.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Committed before any map opens, so onCreate reads these values.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit()
				.putBoolean("mapOfflineOperation", true).putString("showOsmStartHint", "no").commit();
		db = ((App) ctx).getDatabase().getWritableDatabase();
		trip(db);
	}

	private static void trip(SQLiteDatabase db) {
		// Both calls return true on success; a false stops the test before a map opens.
		assertTrue(TripDatabase.createTrip(db, "T1", "Trip", "desc"));
		assertTrue(TripDatabase.createRoute(db, "Route", "desc"));
	}

	private static void addWp(SQLiteDatabase db, String name, double lat, double lng, long time) {
		addWp(db, 1, name, lat, lng, time);
	}

	private static void addWp(SQLiteDatabase db, int route, String name, double lat, double lng, long time) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("lat", String.valueOf(lat));
		v.put("lng", String.valueOf(lng));
		v.put("time", String.valueOf(time));
		// An empty photo list, as for waypoints without photos.
		v.put("photos", "");
		db.insert(LogDbHelper.tableNameForId(route), null, v);
	}

	/**
	 * One hour apart; the route stats are recomputed so the routes row matches the waypoints.
	 */
	private void twoWaypoints() {
		addWp(db, "Start", 54.0, 10.0, 1700000000000L);
		addWp(db, "Kiel", 54.1, 10.2, 1700003600000L);
		TripDatabase.updateRouteStats(db, 1, false);
	}

	private AmapOsm open(String key, Object value) {
		Intent i = new Intent(ctx, AmapOsm.class).putExtra("route", 0).putExtra("ActiveRoute", 1);
		// Only Integer, String and Boolean values are added, so open("x", null) adds nothing and
		// shows the whole trip.
		if (value instanceof Integer) i.putExtra(key, (Integer) value);
		if (value instanceof String) i.putExtra(key, (String) value);
		if (value instanceof Boolean) i.putExtra(key, (Boolean) value);
		AmapOsm map = Robolectric.buildActivity(AmapOsm.class, i).setup().get();
		idle();
		return map;
	}

	private static void idle() {
		// Idling for two seconds also runs work posted with a delay up to that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private static MapView mapView(AmapOsm map) {
		return (MapView) map.findViewById(com.aw.ldlogFree.R.id.mapview);
	}

	private static <T> List<T> overlays(AmapOsm map, Class<T> type) {
		List<T> found = new ArrayList<>();
		// Keeps the map's overlay order, so index 0 is the first route's overlay.
		for (Overlay o : mapView(map).getOverlays()) if (type.isInstance(o)) found.add(type.cast(o));
		return found;
	}

	private static void click(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		idle();
	}

	private static String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TextView text = (TextView) d.findViewById(com.aw.ldlogFree.R.id.text);
		return text != null ? text.getText().toString() : shadowOf(d).getMessage().toString();
	}

	@Test
	public void mapShowsATrackAndMarkersPerRouteAroundTheTrip() {
		twoWaypoints();
		// addRouteOrZero returns the new route's id, 2 here, and that route gets one waypoint.
		addWp(db, TripDatabase.addRouteOrZero(db), "Route 2", 54.05, 10.1, 1700007200000L);
		AmapOsm map = open("x", null);
		// One track and one marker overlay per route: two markers for route 1, one for route 2.
		assertEquals(2, overlays(map, AmapOsm.TrackOverlay.class).size());
		List<AmapOsm.MarkerOverlay> markers = overlays(map, AmapOsm.MarkerOverlay.class);
		assertEquals(2, markers.get(0).size());
		assertEquals(1, markers.get(1).size());
		GeoPoint c = (GeoPoint) mapView(map).getMapCenter();
		// The centre lies strictly inside the box of the route 1 points, 54.0 to 54.1 and 10.0 to
		// 10.2.
		assertTrue(c.toString(), c.getLatitude() > 54.0 && c.getLatitude() < 54.1 && c.getLongitude() > 10.0 && c.getLongitude() < 10.2);
		AmapOsm route2 = open("route", 2);		// Amain's route map: that route only
		assertEquals(1, overlays(route2, AmapOsm.TrackOverlay.class).size());
		assertEquals(1, overlays(route2, AmapOsm.MarkerOverlay.class).get(0).size());
	}

	private void tapWaypoint(AmapOsm map, double lat, double lng) {
		MapView mv = mapView(map);
		mv.getController().setCenter(new GeoPoint(lat, lng));
		// The view is drawn once so its projection matches the new centre before the point is
		// converted to pixels.
		mv.draw(new Canvas(Bitmap.createBitmap(mv.getWidth(), mv.getHeight(), Bitmap.Config.ARGB_8888)));
		Point p = mv.getProjection().toPixels(new GeoPoint(lat, lng), null);
		MotionEvent tap = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p.x, p.y, 0);
		// A single ACTION_UP at the marker's pixel is the tap, and the first marker overlay must
		// report it handled.
		assertTrue(overlays(map, AmapOsm.MarkerOverlay.class).get(0).onSingleTapConfirmed(tap, mv));
	}

	@Test
	public void moveToTripEndStartAndLastPoint() {
		twoWaypoints();
		AmapOsm map = open("x", null);
		// Menu item 2 moves to the trip end and item 3 to the trip start, each checked to 0.001
		// degree.
		double[][] moves = {{2, 54.1, 10.2}, {3, 54.0, 10.0}};	// trip end: Kiel; trip start: Start
		for (double[] m : moves) {
			map.onContextItemSelected(new RoboMenuItem((int) m[0]));
			assertEquals(m[1], mapView(map).getMapCenter().getLatitude(), 1e-3);
			assertEquals(m[2], mapView(map).getMapCenter().getLongitude(), 1e-3);
		}
		// The last point is Kiel, the last waypoint written.
		map.BclickMoveToLastPoint(null);
		assertEquals(54.1, mapView(map).getMapCenter().getLatitude(), 1e-3);
	}

	@Test
	public void markerTapShowsTheWaypointAndDeleteUpdatesTheRoute() {
		twoWaypoints();
		// A third waypoint, so the deleted one, Kiel, sits between two others.
		addWp(db, "Laboe", 54.4, 10.22, 1700007200000L);
		TripDatabase.updateRouteStats(db, 1, false);
		AmapOsm map = open("x", null);
		tapWaypoint(map, 54.1, 10.2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Kiel", shadowOf(d).getTitle().toString());
		// The message holds the coordinates in format 1 as NavFormat gives them.
		assertTrue(latestMessage(), latestMessage().contains(NavFormat.formatCoordinates(54.1, 10.2, 1, "en", false)[0]));

		click(DialogInterface.BUTTON_NEGATIVE);		// Delete
		click(DialogInterface.BUTTON_POSITIVE);		// confirm
		// After the delete the table and wp_count both fall from 3 to 2, and the marker overlay is
		// rebuilt with 2 markers.
		assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT count(*) FROM wpts_1", null));
		assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT wp_count FROM routes WHERE id=1", null));
		assertEquals(2, overlays(map, AmapOsm.MarkerOverlay.class).get(0).size());
	}

	@Test
	public void longPressSetsADestinationWithinTheFreeLimit() {
		twoWaypoints();
		AmapOsm map = open("x", null);
		MapView mv = mapView(map);
		// The press is at the view's centre, so the info dialog shows the centre's coordinates.
		longPress(map);
		String info = latestMessage();
		GeoPoint c = (GeoPoint) mv.getMapCenter();
		assertTrue(info, info.contains(NavFormat.formatCoordinates(c.getLatitude(), c.getLongitude(), 1, "en", false)[0]));

		click(DialogInterface.BUTTON_NEUTRAL);		// set as destination
		assertTrue(latestMessage().contains("5"));	// free destinations left
		click(DialogInterface.BUTTON_POSITIVE);
		click(DialogInterface.BUTTON_POSITIVE);		// name
		// Both the trip's destinations and the free-version counter rise to 1.
		assertEquals(1, TripDatabase.getDestinationCount(db));
		assertEquals(1, FreeVersionDialogs.getTripDestCount(ctx));

		// 1 + 4 = 5 used, so the next attempt shows the limit dialog and stores nothing.
		FreeVersionDialogs.addTripDestinations(4, ctx);		// free limit of 5 reached
		longPress(map);
		click(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(ctx.getString(com.aw.ldlogFree.R.string.D_T_vFreeDemoDestinationsLimitReached),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(1, TripDatabase.getDestinationCount(db));
	}

	private void longPress(AmapOsm map) {
		MapView mv = mapView(map);
		long t = SystemClock.uptimeMillis();
		// Only a DOWN event is sent; the idle that follows lets the screen react to the held
		// press.
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mv.getWidth() / 2f, mv.getHeight() / 2f, 0);
		overlays(map, AmapOsm.MapTouchOverlay.class).get(0).onTouchEvent(down, mv);
		idle();
	}

	@Test
	public void trackingStaysWithinTheFreeLimitOf500Points() {
		// One transaction around the 499 inserts keeps the setup quick.
		db.beginTransaction();
		for (int i = 0; i < 499; i++) addWp(db, "", 54.0, 10.0, 0);
		db.setTransactionSuccessful();
		db.endTransaction();
		AmapOsm map = open("LoggingActive", true);
		map.BclickToggleTracking(null);
		// 499 of the 500 points are used, so one is left.
		assertTrue(latestMessage(), latestMessage().endsWith("Points left: 1."));
		// The 500th point reaches the limit, so the next toggle shows the limit dialog instead.
		addWp(db, "", 54.0, 10.0, 0);
		map.BclickToggleTracking(null);
		assertEquals(ctx.getString(com.aw.ldlogFree.R.string.D_T_vFreeDemoTrackingLimitReached),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void blockedInstallationStartsNoWaypointService() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Opened once unblocked and once blocked; a waypoint service starts only in the unblocked
		// case.
		for (boolean blocked : new boolean[] {false, true}) {
			AmapOsm map = open("inst_blocked", blocked);
			map.BclickTakeWaypoint(null);
			// Confirms the take-waypoint dialog.
			click(DialogInterface.BUTTON_POSITIVE);
			assertEquals(blocked, shadowOf(map).getNextStartedService() == null);
		}
	}

	@Test
	public void savedTripOpensReadOnly() {
		File file = new File(ctx.getFilesDir(), "saved.ldlog");
		SQLiteDatabase saved = SQLiteDatabase.openOrCreateDatabase(file, null);
		trip(saved);
		addWp(saved, "Saved", 55.0, 11.0, 1700000000000L);
		addWp(saved, "Saved2", 55.2, 11.3, 1700003600000L);
		// Closed before the map opens the file by its path.
		saved.close();
		AmapOsm map = open("DBfilepath", file.getAbsolutePath());
		// A saved trip hides taking waypoints and tracking but still shows both markers, and its
		// waypoint dialog hides Delete.
		assertEquals(View.GONE, map.findViewById(com.aw.ldlogFree.R.id.Take_WP).getVisibility());
		assertEquals(View.GONE, map.findViewById(com.aw.ldlogFree.R.id.Toggle_Tracking).getVisibility());
		assertEquals(2, overlays(map, AmapOsm.MarkerOverlay.class).get(0).size());
		tapWaypoint(map, 55.0, 11.0);
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());	// no Delete
	}

	@Test
	public void tileSourceChoiceSwitchesTheMapSource() {
		AmapOsm map = open("x", null);
		// Menu item 25 opens the tile source list; item 4 is OPEN_TOPOMAP, which becomes the
		// provider's source and is saved as OSMcurrentMapSource.
		map.onContextItemSelected(new RoboMenuItem(25));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertSame(TileSources.getTileSourceByKey("OPEN_TOPOMAP"), mapView(map).getTileProvider().getTileSource());
		assertEquals("OPEN_TOPOMAP", PreferenceManager.getDefaultSharedPreferences(ctx).getString("OSMcurrentMapSource", ""));
	}

	@Test
	public void screenshotRequestReturnsTheFileName() {
		// Writing the screenshot needs storage permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		twoWaypoints();
		AmapOsm map = open("takeScreenshotforWPedit", true);
		// With takeScreenshotforWPedit, back asks for the screenshot. OK returns result 1 with the
		// file name, relative to the screenshots folder, in the extra screenShotFileNmae.
		map.onBackPressed();
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, shadowOf(map).getResultCode());
		String path = shadowOf(map).getResultIntent().getStringExtra("screenShotFileNmae");
		assertTrue(path, new File(android.os.Environment.getExternalStorageDirectory(), ExportFiles.getFreeAppFolderName() + "/screenshots/" + path).isFile());
	}

	@Test
	public void emptyTripShowsTheWorld() {
		AmapOsm map = open("x", null);
		// With no waypoints the marker overlay is empty and the map stays at zoom 3.
		assertEquals(0, overlays(map, AmapOsm.MarkerOverlay.class).get(0).size());
		assertEquals(3.0, mapView(map).getZoomLevelDouble(), 0.01);
	}
}
