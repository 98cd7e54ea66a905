/*
 * Starts the main screen through Launch.start on trip T1 with one route of two waypoints, on a
 * device with GPS present and enabled and with location and storage permissions granted. Helpers
 * switch tabs and read the screen text, drain Robolectric's queue of started services, open the
 * current tab's options popup and click dialog items or buttons. Each helper idles the main looper
 * so posted work runs before the checks. The tests cover the tabs, logging through Sgps and an
 * alarm, the notification's stop intent, the licence block, single and event waypoints, the route
 * limit, route deletion, GPX export, the text report and leaving with back.
 */
package com.aw.ldlog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.widget.PopupMenu;
import android.widget.TabHost;

import com.aw.ldlogFree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

// The main screen, started as the launcher does, on a trip written here.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Launch.RealTabHost.class, Launch.RealTabSpec.class})
public class AmainTest {

	private Application app;
	private SQLiteDatabase db;

	@Before
	public void writeTrip() {
		app = RuntimeEnvironment.getApplication();
		db = ((App) app).getDatabase().getWritableDatabase();
		TripDatabase.createTrip(db, "T1", "Baltic", "Summer");
		TripDatabase.createRoute(db, "Leg", "First leg");
		// Two hours apart (7,200,000 ms), so the route has a duration.
		addWp(1, "Kiel", 54.32, 10.14, 1700000000000L);
		addWp(1, "Fehmarn", 54.45, 11.19, 1700007200000L);
		// Route and trip statistics are recomputed after the direct inserts, since the tabs show
		// them.
		TripDatabase.updateRouteStats(db, 1, false);
		TripDatabase.updateTripStats(db);
		// A device with GPS switched on and the permissions granted.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private void addWp(int route, String name, double lat, double lng, long time) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("lat", String.valueOf(lat));
		v.put("lng", String.valueOf(lng));
		v.put("time", String.valueOf(time));
		db.insert(LogDbHelper.tableNameForId(route), null, v);
	}

	private Amain start() throws Exception {
		return (Amain) Launch.start();
	}

	// Selects a tab by index, lets its content load and returns the screen's text lines joined by
	// line breaks.
	private String tab(Amain a, int index) {
		((TabHost) a.findViewById(android.R.id.tabhost)).setCurrentTab(index);
		shadowOf(getMainLooper()).idle();
		return String.join("\n", Launch.screen(a));
	}

	private List<Intent> startedServices() {
		List<Intent> list = new ArrayList<>();
		// Each call empties the queue, so calling it before an action discards services started
		// earlier.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) list.add(i);
		return list;
	}

	private Intent sgps(List<Intent> services) {
		for (Intent i : services) {
			// Returns null when no Sgps start is in the list.
			if (i.getComponent().getClassName().equals(Sgps.class.getName())) return i;
		}
		return null;
	}

	private int count(String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		// Reads the single number the query returns; the query must produce a row.
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Picks an item of the options menu of the current tab. */
	private void menu(Amain a, int tab, int item) {
		tab(a, tab);
		// Opens the popup through the title bar button, then calls its listener directly with the
		// item of the given id.
		a.BclickOptionsTripRoute(a.findViewById(R.id.VtitleBar));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		shadowOf(getMainLooper()).idle();
	}

	private void clickItem(int index) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(getMainLooper()).idle();
	}

	private void clickButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void tabsShowTripRoutesAndWaypoints() throws Exception {
		Amain a = start();
		String route = String.join("\n", Launch.screen(a));
		// The brackets mark the selected tab, so the screen opens on the route tab.
		assertTrue(route, route.contains("Tabs: Trip  Routes  [Route]  Waypoints"));
		assertTrue(route, route.contains("Leg #1"));
		assertTrue(tab(a, 0).contains("Baltic T1"));
		assertTrue(tab(a, 1).contains("Leg #1"));
		String wps = tab(a, 3);
		assertTrue(wps, wps.contains("Kiel") && wps.contains("Fehmarn"));
	}

	@Test
	public void loggingButtonStartsAndStopsLogging() throws Exception {
		Amain a = start();
		// Discards the services started while the screen was starting.
		startedServices();
		a.findViewById(R.id.Blogging).performClick();
		shadowOf(getMainLooper()).idle();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Starting logging schedules an alarm and starts Sgps in mode logStart.
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
		Intent gps = sgps(startedServices());
		assertEquals("logStart", gps.getStringExtra("startMode"));
		// A second click asks for confirmation before logging stops.
		a.findViewById(R.id.Blogging).performClick();
		clickButton(AlertDialog.BUTTON_POSITIVE);
		List<String> stopped = new ArrayList<>();
		// Collects the class names of all stopped services.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
		assertTrue(stopped.toString(), stopped.contains(Sgps.class.getName()));
		// Stopping also cancels the alarm.
		assertNull(shadowOf(am).getNextScheduledAlarm());
	}

	@Test
	public void notificationStopActionStopsLoggingAfterTheScreenWasClosed() throws Exception {
		Amain first = start();
		first.findViewById(R.id.Blogging).performClick();
		shadowOf(getMainLooper()).idle();
		// The alarm survives the finished screen, so logging goes on without it.
		first.finish();
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNotNull(shadowOf(am).getNextScheduledAlarm());
		// the intent of Slog's "Stop logging" action
		Amain a = Robolectric.buildActivity(Amain.class, new Intent(app, Amain.class).putExtra("stop_logging", true)).setup().get();
		shadowOf(getMainLooper()).idle();
		assertEquals(a.getString(R.string.D_T_Stop_Logging),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowOf(am).getNextScheduledAlarm());
	}

	@Test
	public void licenceBlockRefusesLogging() throws Exception {
		// Written before the start so the screen reads it while it is created.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("block", true).commit();
		Amain a = start();
		startedServices();
		a.findViewById(R.id.Blogging).performClick();
		shadowOf(getMainLooper()).idle();
		// Neither Sgps nor an alarm starts; a licence dialog appears instead.
		assertNull(sgps(startedServices()));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertNull(shadowOf(am).getNextScheduledAlarm());
		assertEquals(a.getString(R.string.D_T_No_License_vFree),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void singleWaypointStartsGpsService() throws Exception {
		Amain a = start();
		startedServices();
		a.findViewById(R.id.BsingleWPT).performClick();
		assertEquals("singleWP", sgps(startedServices()).getStringExtra("startMode"));
	}

	@Test
	public void eventWaypointWithEntriesIsStored() throws Exception {
		Amain a = start();
		startedServices();
		a.findViewById(R.id.BeventWPT).performClick();
		// Item 2 of the event list stores a third waypoint in route 1, starts Sgps in mode eventWP
		// and opens AeditWP for waypoint 3.
		clickItem(2);
		assertEquals(3, count("SELECT count(*) FROM wpts_1"));
		assertEquals("eventWP", sgps(startedServices()).getStringExtra("startMode"));
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(AeditWP.class.getName(), edit.getComponent().getClassName());
		assertEquals(3, edit.getIntExtra("waypoint", 0));
	}

	@Test
	public void newRouteCreatesRowAndTableOnlyOnce() throws Exception {
		Amain a = start();
		a.BclickNewRoute(null);
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		// Route 0 tells the editor to create a new route.
		assertEquals(0, edit.getIntExtra("route", -1));
		AeditRoute editor = Robolectric.buildActivity(AeditRoute.class, edit).setup().get();
		editor.BclickOk(editor.findViewById(android.R.id.content));
		// Hands the editor's result code back to the main screen as if the editor had finished.
		shadowOf(a).receiveResult(edit, shadowOf(editor).getResultCode(), null);
		shadowOf(getMainLooper()).idle();
		// Exactly one routes row and one waypoint table exist for route 2.
		assertEquals(1, count("SELECT count(*) FROM routes WHERE id=2"));
		assertEquals(1, count("SELECT count(*) FROM sqlite_master WHERE name='wpts_2'"));
		// The free version keeps to two routes: no editor opens for a third.
		a.BclickNewRoute(null);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}

	@Test
	public void deleteRoute() throws Exception {
		// Inserted before the start so the routes tab already lists the second route.
		int route2 = TripDatabase.insertRoute(db);
		Amain a = start();
		tab(a, 1);
		// The view only carries the route id that the options popup reads from it.
		a.routes_show_options(viewWithId(a, route2));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Item 37 is the delete entry; confirming removes the routes row and drops the route's
		// waypoint table.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(37));
		clickButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, count("SELECT count(*) FROM routes WHERE id=" + route2));
		assertEquals(0, count("SELECT count(*) FROM sqlite_master WHERE name='wpts_" + route2 + "'"));
	}

	private android.view.View viewWithId(Amain a, int id) {
		android.view.View v = new android.view.View(a);
		v.setId(id);
		return v;
	}

	@Test
	public void exportMenuWritesGpxFile() throws Exception {
		Amain a = start();
		// Item 56 of the route tab's menu, then the first choice of two lists, writes exactly one
		// .gpx file.
		menu(a, 2, 56);
		clickItem(0);
		clickItem(0);
		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "LD-Log_FREE/gpx-files");
		String[] files = dir.list();
		assertNotNull(files);
		assertEquals(1, files.length);
		assertTrue(files[0].endsWith(".gpx"));
	}

	@Test
	public void reportMenuOpensTextReport() throws Exception {
		Amain a = start();
		// Item 15 of the trip tab's menu, the first choice and OK open AshowReport with exportType
		// 1 and a report file that exists.
		menu(a, 0, 15);
		clickItem(0);
		clickButton(AlertDialog.BUTTON_POSITIVE);
		Intent report = shadowOf(a).getNextStartedActivity();
		assertEquals(AshowReport.class.getName(), report.getComponent().getClassName());
		assertEquals(1, report.getIntExtra("exportType", 0));
		assertTrue(new File(report.getStringExtra("report_filename")).exists());
	}

	@Test
	public void backTwiceClosesTheApp() throws Exception {
		Amain a = start();
		a.onBackPressed();
		// The first back press leaves the screen open.
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}
}
