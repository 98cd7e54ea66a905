/*
 * Robolectric tests of the saved trips list (Atrips) and the trip details screen, built on trip
 * files the app's own export writes. Before each test two trips are exported in turn from a
 * freshly reset database, so the list reads two files, and the live database is left holding the
 * second trip. Helpers open Atrips with its intent extras, join the texts of a view tree, and pick
 * popup menu items by id, idling the main looper after each step so background list building has
 * finished before the asserts run.
 */
package com.aw.ldlog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TableLayout;
import android.widget.TextView;

import com.aw.ldlogFree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

// Saved trips list and details; the .ldlog files are written by the app's own export (Amain.saveDatabaseToFile).
@RunWith(RobolectricTestRunner.class)
public class TripsTest {

	private App app;
	/**
	 * The names exportTrip returns; tests pass them to ExportFiles.getTripFilePath and compare
	 * them with the file name shown in the details.
	 */
	private String alpha, beta;

	@Before
	public void twoSavedTrips() {
		app = (App) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Alpha starts later than Beta, so the default newest-first order puts it on top. The
		// distances add up to 12.5 + 3.25 = 15.75 km, which the km_count check expects as "15".
		alpha = saveTrip("Alpha", 12.5, 1710000000000L);
		beta = saveTrip("Beta", 3.25, 1700000000000L);
	}

	private String saveTrip(String name, double km, long start) {
		// Resetting first means each export holds one trip and one route, and route id 1 is the
		// route just created.
		app.resetDatabase();
		SQLiteDatabase db = app.getDatabase().getWritableDatabase();
		TripDatabase.createTrip(db, name, "Trip", "About " + name);
		TripDatabase.createRoute(db, "Route", "");
		ContentValues v = new ContentValues();
		// Times are stored as strings of epoch milliseconds; the last waypoint is one hour
		// (3,600,000 ms) after the start.
		v.put("starttime", String.valueOf(start));
		v.put("last_wp_time", String.valueOf(start + 3600000));
		v.put("dist", String.valueOf(km));
		db.update("routes", v, "id=1", null);
		return ExportFiles.exportTrip(app, db);
	}

	// Amain.openTrips
	private Atrips open() {
		// Sailing mode off, English, and no logging or waypoint active, so the list is built in
		// its plain mode.
		Intent i = new Intent(app, Atrips.class).putExtra("sailing_mode", false).putExtra("language", "en")
				.putExtra("LoggingActive", false).putExtra("event", "").putExtra("WpActive", false);
		Atrips a = Robolectric.buildActivity(Atrips.class, i).setup().get();
		idle();
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static TableLayout list(Atrips a) {
		// The trips table is looked up by the fixed view id 10000.
		return (TableLayout) a.findViewById(10000);
	}

	/**
	 * Walks the tree depth-first and appends each TextView's text followed by "|". Adjacent fields
	 * then read as "Trip Alpha|About Alpha|", and views that are neither TextViews nor groups add
	 * nothing.
	 */
	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "|";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/**
	 * A null row opens the options menu of the whole list; any other row opens that row's own
	 * menu. The item is then fired straight through the latest popup's click listener.
	 */
	private static void menu(Atrips a, View row, int item) {
		if (row == null)
			a.BclickOptionsTrips(a.findViewById(R.id.TripsContainer));
		else
			a.trips_show_options(row);
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(p).getOnMenuItemClickListener().onMenuItemClick(p.getMenu().findItem(item));
		idle();
	}

	@Test
	public void listsSortsAndDeletesSavedTrips() {
		Atrips a = open();
		String km = NavFormat.formatDistance(12.5, 0, "en");
		assertEquals(2, list(a).getChildCount());
		// default: newest start first
		assertTrue(texts(list(a).getChildAt(0)).contains("Trip Alpha|About Alpha|"));
		assertTrue(texts(list(a).getChildAt(0)).contains(km));
		assertTrue(texts(list(a).getChildAt(1)).contains("Trip Beta|"));
		assertTrue(texts(list(a).getChildAt(1)).contains(NavFormat.formatDistance(3.25, 0, "en")));
		// Item 11 of the list menu opens the sort dialog; choice 2 sorts by name in descending
		// order, which puts Beta first.
		menu(a, null, 11);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);  // by name, descending
		idle();
		assertTrue(texts(list(a).getChildAt(0)).contains("Trip Beta|"));
		// the usage counts hold the totals of the list, however often it is built
		assertEquals("15", PreferenceManager.getDefaultSharedPreferences(app).getString("km_count", ""));

		// Item 3 of a row menu deletes that trip after the dialog is confirmed. Its file path then
		// comes back empty, and the list is rebuilt with one row.
		menu(a, list(a).getChildAt(0), 3);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", ExportFiles.getTripFilePath(beta));
		assertEquals(1, list(a).getChildCount());
		assertTrue(texts(list(a).getChildAt(0)).contains("Trip Alpha|"));
	}

	@Test
	public void detailsShowTheSavedTripSummary() {
		Atrips a = open();
		// Item 4 of the top row's menu starts the details screen with the file path in DBfilepath.
		// Robolectric does not launch it, so it is built from that intent.
		menu(a, list(a).getChildAt(0), 4);
		Intent details = shadowOf(a).getNextStartedActivity();
		assertEquals(ExportFiles.getTripFilePath(alpha), details.getStringExtra("DBfilepath"));
		AtripDetails d = Robolectric.buildActivity(AtripDetails.class, details).setup().get();
		idle();
		assertEquals(alpha, ((TextView) d.findViewById(R.id.VtripFilename)).getText().toString());
		assertEquals("Trip Alpha", ((TextView) d.findViewById(R.id.VtripName)).getText().toString());
		assertEquals(NavFormat.formatDistance(12.5, 0, "en"), ((TextView) d.findViewById(R.id.VtripDistance)).getText().toString());
		// Each saved trip was given exactly one route.
		assertEquals("1", ((TextView) d.findViewById(R.id.VtripNumRoutes)).getText().toString());
	}

	@Test
	public void loadingATripIsRefusedInTheFreeVersion() {
		Atrips a = open();
		// In the free version loading only shows a refusal dialog. No activity starts, the live
		// database still holds Beta from the last save, and Alpha's file stays in place.
		a.trips_load_trip(list(a).getChildAt(0));
		AlertDialog refusal = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.D_M_not_available_in_Vfree_load_trip), shadowOf(refusal).getMessage().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
		android.database.Cursor c = app.getDatabase().getReadableDatabase().rawQuery("SELECT name FROM trip WHERE id=1", null);
		c.moveToFirst();
		assertEquals("Trip Beta", c.getString(0));
		c.close();
		assertFalse(ExportFiles.getTripFilePath(alpha).isEmpty());
	}

	@Test
	public void unreadableTripFileIsListedUnderItsFileName() throws Exception {
		File broken = new File(Environment.getExternalStorageDirectory(), "LD-Log_FREE/trips/broken.ldlog");
		// A file with the .ldlog extension that is not a database still gets a row, under its file
		// name, and the list shows an error toast.
		try (FileOutputStream o = new FileOutputStream(broken)) { o.write("not a database".getBytes()); }
		Atrips a = open();
		assertEquals(3, list(a).getChildCount());
		String all = texts(list(a));
		assertTrue(all.contains("broken.ldlog|"));
		assertEquals(app.getString(R.string.T_Trips_at_least_one_error), ShadowToast.getTextOfLatestToast());
	}
}
