/*
 * Runs Agallery under Robolectric against the app database. Setup writes trip G1 with one route
 * and two waypoints, each referencing one photo backed by an empty original file. open builds the
 * intent the gallery reads and runs the activity through to resumed. The tests check which rows
 * are listed, that a confirmed delete removes file, reference and row with result 1, and that a
 * saved trip without waypoints opens empty with result 0.
 */
package com.aw.ldlog;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aw.ldlogFree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

// The photo gallery as BitmapLoader.openGallery starts it, on a trip whose two waypoints hold photo files.
@RunWith(RobolectricTestRunner.class)
public class AgalleryTest {

	private SQLiteDatabase db;

	@Before
	public void tripWithPhotos() throws Exception {
		db = ((App) RuntimeEnvironment.getApplication()).getDatabase().getWritableDatabase();
		TripDatabase.createTrip(db, "G1", "Trip", "desc");
		TripDatabase.createRoute(db, "Route", "desc");
		addWp(db, "Kiel", "p1");
		addWp(db, "Fehmarn", "p2");
	}

	private static void addWp(SQLiteDatabase db, String name, String photo) throws Exception {
		ContentValues v = new ContentValues();
		v.put("name", name);
		// The time is stored as milliseconds in text form.
		v.put("time", "1700000000000");
		v.put("photos", photo);
		// Route 1 is the route created in setup.
		db.insert(LogDbHelper.tableNameForId(1), null, v);
		File f = new File(BitmapLoader.getFilePath("G1", photo, BitmapLoader.PHOTO_FILETYPE_ORIGINAL));
		f.getParentFile().mkdirs();
		// Fails if the file already existed.
		assertTrue(f.createNewFile());
	}

	private static Agallery open(String dbFilePath, int waypoint) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), Agallery.class);
		if (dbFilePath != null) i.putExtra("DBfilepath", dbFilePath);
		// An empty imgRefName and route 0 ask for every photo of every route.
		i.putExtra("imgRefName", "");
		i.putExtra("route", 0);
		i.putExtra("waypoint", waypoint);
		i.putExtra("unit_datetime", 0);
		return Robolectric.buildActivity(Agallery.class, i).setup().get();
	}

	private static ViewGroup list(Agallery a) {
		return (ViewGroup) a.findViewById(R.id.galleryList);
	}

	private static String label(Agallery a, int row) {
		// Child 1 of a row is its TextView; child 0 is the thumbnail.
		return ((TextView) ((ViewGroup) list(a).getChildAt(row)).getChildAt(1)).getText().toString();
	}

	@Test
	public void showsThePhotosOfTheTripOrOfOneWaypoint() {
		Agallery trip = open(null, 0);
		assertEquals(2, list(trip).getChildCount());
		assertTrue(label(trip, 0).startsWith("Kiel\n"));
		assertTrue(label(trip, 1).startsWith("Fehmarn\n"));
		// Waypoint id 2 is the second row written, Fehmarn.
		Agallery wp = open(null, 2);
		assertEquals(1, list(wp).getChildCount());
		assertTrue(label(wp, 0).startsWith("Fehmarn\n"));
	}

	@Test
	public void deletingAPhotoRemovesFileAndReferenceAndReturns1() {
		Agallery a = open(null, 0);
		// Row 0 is Kiel with photo p1.
		list(a).getChildAt(0).performLongClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted to the main looper before anything is checked.
		shadowOf(getMainLooper()).idle();
		assertFalse(new File(BitmapLoader.getFilePath("G1", "p1", BitmapLoader.PHOTO_FILETYPE_ORIGINAL)).exists());
		// Only p2 is still referenced in route 1.
		assertEquals(1, TripDatabase.getPhotoCount(db, 1));
		assertEquals(1, list(a).getChildCount());
		assertEquals(1, shadowOf(a).getResultCode());
	}

	@Test
	public void savedTripWithoutPhotosShowsEmptyGallery() {
		SQLiteDatabase saved = SQLiteDatabase.openOrCreateDatabase(new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.ldlog"), null);
		TripDatabase.createTrip(saved, "S1", "Saved", "desc");
		TripDatabase.createRoute(saved, "Route", "desc");
		// Closed so the gallery can open the file read-only itself.
		saved.close();
		Agallery a = open(new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.ldlog").getPath(), 0);
		assertEquals(0, list(a).getChildCount());
		a.finish();
		// Nothing was deleted, so the result set in onCreate stays 0.
		assertEquals(0, shadowOf(a).getResultCode());
	}
}
