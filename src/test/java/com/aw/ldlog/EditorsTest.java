/*
 * Tests the trip, route and waypoint editor activities by building each from the extras its caller
 * passes, then pressing buttons, answering the dialogs they open and reading back the database.
 * setUp creates trip T1 with route 1 and one waypoint whose id the waypoint tests reuse. The
 * helpers idle the main looper so dialogs and their click handlers run before the test inspects
 * them. A media-store provider and a registered camera activity let the photo flow start a capture
 * intent.
 */
package com.aw.ldlog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Button;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aw.ldlogFree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

// Trip, route and waypoint editors, each started with the intent its caller in Amain builds.
@RunWith(RobolectricTestRunner.class)
public class EditorsTest {

	private App app;
	private SQLiteDatabase db;
	/**
	 * Row id of the waypoint created in setUp, in route 1's table.
	 */
	private int wpId;

	@Before
	public void trip() {
		app = (App) RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		db = app.getDatabase().getWritableDatabase();
		TripDatabase.createTrip(db, "T1", "Trip", "Old trip");
		TripDatabase.createRoute(db, "Route", "First");
		wpId = addWp(1, "Kiel", "");
	}

	/**
	 * Inserts a waypoint with a fixed time and position and the given photos string, and returns
	 * the insert's row id as the waypoint id.
	 */
	private int addWp(int route, String name, String photos) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("time", "1700000000000");
		v.put("lat", "54.3");
		v.put("lng", "10.1");
		v.put("photos", photos);
		return (int) db.insert(LogDbHelper.tableNameForId(route), null, v);
	}

	/**
	 * Returns the first column of the first row as a string; callers query only rows that exist.
	 */
	private String q(String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		String s = c.getString(0);
		c.close();
		return s;
	}

	/**
	 * Idles first, so a dialog shown from a posted handler exists before it is fetched as the
	 * latest one.
	 */
	private static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void ok(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Casts the dialog's view to EditText, so this fits only dialogs whose custom view is a single
	 * text field.
	 */
	private static void enter(String text) {
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(text);
		ok(d);
	}

	/**
	 * Clicks a list item of the latest dialog by position, then idles so its handler runs.
	 */
	private static void pick(int item) {
		shadowOf(dialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Amain.confirmClearTrip → editTrip(0)
	private static Intent tripIntent(int trip, boolean sailing) {
		return new Intent(RuntimeEnvironment.getApplication(), AeditTrip.class).putExtra("trip", trip).putExtra("sailing_mode", sailing);
	}

	// Amain.editWaypoint
	private Intent wpIntent(int wp) {
		return new Intent(app, AeditWP.class).putExtra("unit_position", 0).putExtra("unit_dist_speed", 0).putExtra("unit_datetime", 0)
				.putExtra("s_unit_foresail", 0).putExtra("s_unit_windstrength", 0).putExtra("s_unit_temperature", 0)
				.putExtra("route", 1).putExtra("waypoint", wp).putExtra("sailing_mode", true);
	}

	@Test
	public void newTripResetsDatabaseAndFreeCounters() {
		// The counters are set nonzero first so the reset to 0 can be seen.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("vFreeTripDestNr", 3).putInt("vFreeCompassCalls", 4).commit();
		AeditTrip a = Robolectric.buildActivity(AeditTrip.class, tripIntent(0, false)).setup().get();
		((EditText) a.findViewById(R.id.ETname)).setText("Baltic");
		a.BclickOk(a.findViewById(R.id.Bok));
		// Opened with trip 0, the editor finishes with result code 2.
		assertEquals(2, shadowOf(a).getResultCode());
		// The handle is fetched again after the new trip has reset the database.
		db = app.getDatabase().getWritableDatabase();
		assertEquals("Baltic", q("SELECT name FROM trip WHERE id=1"));
		// After the reset exactly one route remains and route 1's table is empty, although setUp
		// had added a waypoint.
		assertEquals("1", q("SELECT count(*) FROM routes"));
		assertEquals("0", q("SELECT count(*) FROM wpts_1"));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("vFreeTripDestNr", -1));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("vFreeCompassCalls", -1));
	}

	@Test
	public void editTripStoresCrewLinesAndCancelStoresNothing() {
		AeditTrip a = Robolectric.buildActivity(AeditTrip.class, tripIntent(1, true)).setup().get();
		// createTrip with T1 and Trip produces the stored name Trip T1.
		assertEquals("Trip T1", ((EditText) a.findViewById(R.id.ETname)).getText().toString());
		a.BclickSCrew(a.findViewById(R.id.BsCrew));
		// Crew entered one name per line is stored as Anna, Ben, Carl and shown on the button
		// again with a line break after each comma.
		enter("Anna\nBen\nCarl");
		a.BclickSBoatName(a.findViewById(R.id.BsBoatName));
		enter("SEA WIND");
		a.BclickOk(a.findViewById(R.id.Bok));
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals("Anna, Ben, Carl", q("SELECT s_crew FROM trip WHERE id=1"));
		assertEquals("SEA WIND", q("SELECT s_boatname FROM trip WHERE id=1"));

		a = Robolectric.buildActivity(AeditTrip.class, tripIntent(1, true)).setup().get();
		assertEquals("Anna,\nBen,\nCarl", ((Button) a.findViewById(R.id.BsCrew)).getText().toString());
		((EditText) a.findViewById(R.id.ETname)).setText("Changed");
		// Cancel returns RESULT_CANCELED and leaves the stored name as it was, even though the
		// field was changed.
		a.BclickCancel(a.findViewById(R.id.Bok));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		assertEquals("Trip T1", q("SELECT name FROM trip WHERE id=1"));
	}

	@Test
	public void tripTemplateIsSavedAndLoadedAgain() {
		AeditTrip a = Robolectric.buildActivity(AeditTrip.class, tripIntent(1, true)).setup().get();
		// Handlers are called with a null view; the test relies only on the dialogs they open.
		a.BclickSBoatName(null);
		enter("SEA WIND");
		((EditText) a.findViewById(R.id.ETdescription)).setText("Two weeks");
		// Saving a template first asks what to include, then asks for a name, and confirms with a
		// toast.
		a.BclickSaveAsTemplate(null);
		pick(0);   // settings, description and logbook
		enter("Sea Wind crew");
		assertEquals(app.getString(R.string.T_template_saved_successfully), ShadowToast.getTextOfLatestToast());
		a = Robolectric.buildActivity(AeditTrip.class, tripIntent(1, true)).setup().get();
		// In a fresh editor, item 0 of the load list restores the boat name and description, which
		// shows that both were saved.
		a.BclickLoadTemplate(null);
		pick(0);
		assertEquals("SEA WIND", ((Button) a.findViewById(R.id.BsBoatName)).getText().toString());
		assertEquals("Two weeks", ((EditText) a.findViewById(R.id.ETdescription)).getText().toString());
	}

	@Test
	public void newAndEditedRoute() {
		// Amain.openRouteEditor(0)
		Intent i = new Intent(app, AeditRoute.class).putExtra("route", 0).putExtra("sailing_mode", true);
		// Route 0 creates a route; with route 1 present it becomes id 2 with the default name
		// Route #2 and result code 2.
		AeditRoute a = Robolectric.buildActivity(AeditRoute.class, i).setup().get();
		a.BclickSFuel(a.findViewById(R.id.BsFuel));
		enter("40 l");
		a.BclickOk(a.findViewById(R.id.Bok));
		assertEquals(2, shadowOf(a).getResultCode());
		assertEquals("Route #2", q("SELECT name FROM routes WHERE id=2"));
		assertEquals("40 l", q("SELECT s_fuel FROM routes WHERE id=2"));

		// The same intent, now with route 2, edits the row just made and returns result code 1.
		a = Robolectric.buildActivity(AeditRoute.class, i.putExtra("route", 2)).setup().get();
		assertEquals("Route #2", ((EditText) a.findViewById(R.id.ETname)).getText().toString());
		((EditText) a.findViewById(R.id.ETname)).setText("Harbour day");
		a.BclickSChecks(a.findViewById(R.id.BsChecks));
		AlertDialog d = dialog();
		// Item 1 is ticked, and OK stores the matching entry of route_s_DB_Checks.
		shadowOf(d).clickOnItem(1);
		ok(d);
		a.BclickOk(a.findViewById(R.id.Bok));
		assertEquals(1, shadowOf(a).getResultCode());
		assertEquals("Harbour day", q("SELECT name FROM routes WHERE id=2"));
		assertEquals(app.getResources().getStringArray(R.array.route_s_DB_Checks)[1], q("SELECT s_checked FROM routes WHERE id=2"));
	}

	@Test
	public void editWaypointSailingFieldsAndTimezone() {
		AeditWP a = Robolectric.buildActivity(AeditWP.class, wpIntent(wpId)).setup().get();
		// Item 2 of the wind-direction list is stored as element 2 of wp_s_DB_WindDir.
		a.BclickSWindDir(null);
		pick(2);
		a.BclickSTemp(null);
		enter("18");
		a.BclickEditTimezone(null);
		// Picking zone 3 and confirming the next dialog writes the trimmed entry to tzone right
		// away, before the editor's own OK.
		pick(3);
		ok(dialog());
		String zone = app.getResources().getStringArray(R.array.Vtimezones)[3].trim();
		assertEquals(zone, q("SELECT tzone FROM wpts_1 WHERE id=" + wpId));
		((EditText) a.findViewById(R.id.ETwpDescription)).setText("Fresh breeze");
		a.BclickOk(a.findViewById(R.id.Bok));
		// Saving returns result code 3 and stores wp_dedicated 2 along with the sailing fields and
		// the description.
		assertEquals(3, shadowOf(a).getResultCode());
		Cursor c = db.rawQuery("SELECT s_winddir, s_temp, desc, wp_dedicated FROM wpts_1 WHERE id=" + wpId, null);
		c.moveToFirst();
		assertEquals(app.getResources().getStringArray(R.array.wp_s_DB_WindDir)[2], c.getString(0));
		assertEquals("18", c.getString(1));
		assertEquals("Fresh breeze", c.getString(2));
		assertEquals(2, c.getInt(3));
		c.close();
	}

	@Test
	public void goingOnToTheLatestWaypointShowsItsOwnPhotosAndFlag() {
		ContentValues v = new ContentValues();
		// The first waypoint gets a photo and wp_dedicated 2, then a second waypoint becomes the
		// route's last_wp_id.
		v.put("photos", "r01_wp0001_1700000000");
		v.put("wp_dedicated", 2);
		db.update("wpts_1", v, "id=" + wpId, null);
		int latest = addWp(1, "Fehmarn", "");
		db.execSQL("UPDATE routes SET last_wp_id=? WHERE id=1", new Object[] {latest});
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		AeditWP a = Robolectric.buildActivity(AeditWP.class, wpIntent(wpId)).setup().get();
		a.BclickTakePhoto(null);
		// The neutral button of the take-photo dialog switches the editor to the latest waypoint.
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();   // edit the latest waypoint
		shadowOf(Looper.getMainLooper()).idle();
		// The photo slider now belongs to the latest waypoint, which has no photos, so it is
		// empty.
		assertEquals(0, ((ViewGroup) a.findViewById(R.id.photoslider)).getChildCount());
		a.BclickOk(a.findViewById(R.id.Bok));
		// Saving writes 0 to the latest waypoint and leaves the first waypoint's 2 as it was.
		assertEquals("0", q("SELECT wp_dedicated FROM wpts_1 WHERE id=" + latest));
		assertEquals("2", q("SELECT wp_dedicated FROM wpts_1 WHERE id=" + wpId));
	}

	@Test
	public void emptyWaypointNameIsStoredAsEntered() {
		AeditWP a = Robolectric.buildActivity(AeditWP.class, wpIntent(wpId)).setup().get();
		((EditText) a.findViewById(R.id.ETwpName)).setText("");
		a.BclickOk(a.findViewById(R.id.Bok));
		// An empty name is kept as an empty string rather than being replaced.
		assertEquals("", q("SELECT name FROM wpts_1 WHERE id=" + wpId));
	}

	// The media store: it knows the file the camera is to write into.
	public static class Media extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Every query, whatever its URI or selection, gets one row with _ID 7.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media._ID});
			c.addRow(new Object[] {7});
			return c;
		}
		/**
		 * Writes change nothing: insert returns null, and update and delete report zero rows.
		 */
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public String getType(Uri u) { return null; }
	}

	@Test
	public void cameraPhotoIsAddedUntilRouteHoldsFive() throws Exception {
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "com.example.camera.Capture";
		// The camera feature plus a resolvable ACTION_IMAGE_CAPTURE activity let the capture
		// intent be started.
		shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		AeditWP a = Robolectric.buildActivity(AeditWP.class, wpIntent(wpId)).setup().get();
		// The provider takes the media-store authority, so the app's media-store queries reach it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		a.BclickTakePhoto(null);
		ok(dialog());   // images info: 5 allowed
		ShadowActivity.IntentForResult shot = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
		// The photos column holds the new reference before the camera returns; a JPEG is written
		// at that reference's original-photo path, where the camera would write.
		String ref = q("SELECT photos FROM wpts_1 WHERE id=" + wpId);
		try (FileOutputStream o = new FileOutputStream(BitmapLoader.getFilePath("T1", ref, BitmapLoader.PHOTO_FILETYPE_ORIGINAL))) {
			Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, o);
		}
		// RESULT_OK with no data keeps the reference, sets wp_dedicated to 2 and gives result code
		// 1.
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
		assertEquals(ref, q("SELECT photos FROM wpts_1 WHERE id=" + wpId));
		assertEquals("2", q("SELECT wp_dedicated FROM wpts_1 WHERE id=" + wpId));
		assertEquals(1, shadowOf(a).getResultCode());

		// A new waypoint with four references brings the route to five photos, counting the one
		// just taken.
		addWp(1, "Fehmarn", "a,b,c,d");
		a.BclickTakePhoto(null);
		// OK on the not-latest-waypoint dialog goes on, but the limit dialog follows and no
		// capture is started.
		ok(dialog());   // not the latest waypoint: take it anyway
		assertEquals(app.getString(R.string.D_T_vFreeDemoImagesLimitReached), shadowOf(dialog()).getTitle().toString());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
	}
}
