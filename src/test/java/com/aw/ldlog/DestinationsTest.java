/*
 * Drives the destination screens under Robolectric: the list activity's option popups, the
 * editor's checks and conversion of an entered position, importing placemarks from a KML file
 * chosen through a picker, and the compass readout. Every test works against trip T1 and one route
 * made in setUp. It writes and reads destination rows directly through TripDatabase and SQL, and
 * it drains the main looper after each UI action, because handlers and dialog callbacks are posted
 * there.
 */
package com.aw.ldlog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.aw.ldlogFree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

// Destinations list, destination editor, KML import within the free limit, and the compass.
@RunWith(RobolectricTestRunner.class)
public class DestinationsTest {

	private Context ctx;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION);
		// Runs each AsyncTask's work on the calling thread, so tasks the screens start have
		// finished by the next assertion.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		db = ((App) ctx).getDatabase().getWritableDatabase();
		TripDatabase.createTrip(db, "T1", "Trip", "");
		TripDatabase.createRoute(db, "Leg", "");
	}

	/**
	 * Builds the list in English and idles the looper so the rows are in place before a test
	 * counts them.
	 */
	private Adestinations openList() {
		Adestinations a = Robolectric.buildActivity(Adestinations.class, new Intent().putExtra("language", "en")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	// picks an item of the options popup of one destination (id > 0) or of the whole list (0)
	private void menu(Adestinations a, int destId, int item) {
		if (destId > 0) a.dests_show_options(a.findViewById(destId)); else a.BclickOptionsDests(a.findViewById(R.id.DestsContainer));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
		shadowOf(Looper.getMainLooper()).idle();
	}

	// presses OK of the latest dialog; its handler runs on the main looper
	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns name, latitude and longitude as stored strings, or null when no row has that id; the
	 * null result is how the tests check a deletion.
	 */
	private String[] dest(int id) {
		try (Cursor c = db.rawQuery("SELECT name, lat, lng FROM destinations WHERE id=?", new String[] {String.valueOf(id)})) {
			return c.moveToFirst() ? new String[] {c.getString(0), c.getString(1), c.getString(2)} : null;
		}
	}

	private AeditDest openEditor(Intent intent) {
		AeditDest e = Robolectric.buildActivity(AeditDest.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return e;
	}

	@Test
	public void listShowsTwoEditsOneDeletesOne() {
		int kiel = TripDatabase.insertDestination(db, "Kiel", "", 54.32, 10.14);
		int fehmarn = TripDatabase.insertDestination(db, "Fehmarn", "", 54.45, 11.19);
		Adestinations a = openList();
		// The view with id 10000 holds one child per destination row.
		ViewGroup table = a.findViewById(10000);
		assertEquals(2, table.getChildCount());

		// Item 2 of a destination's popup starts the editor for a result, with that destination's
		// id as dst_id.
		menu(a, kiel, 2);
		Intent edit = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(kiel, edit.getIntExtra("dst_id", 0));
		// The editor is built from the very intent the list started, so it edits the same row.
		AeditDest e = openEditor(edit);
		((EditText) e.findViewById(R.id.ETname)).setText("Kiel harbour");
		e.BclickOk(e.findViewById(R.id.Bok));
		assertEquals("Kiel harbour", dest(kiel)[0]);
		// Renaming leaves the stored latitude unchanged, checked to 1e-9 degrees.
		assertEquals(54.32, Double.parseDouble(dest(kiel)[1]), 1e-9);

		// Item 4 deletes the row, and the list drops to one child.
		menu(a, fehmarn, 4);
		assertNull(dest(fehmarn));
		assertEquals(1, ((ViewGroup) a.findViewById(10000)).getChildCount());
	}

	@Test
	public void utmEntryIsStoredAsLatLng() {
		// unit_position 4 brings up the UTM entry: two zone spinners plus easting and northing
		// fields.
		AeditDest e = openEditor(new Intent().putExtra("unit_position", 4));
		((Spinner) e.findViewById(R.id.SPdstUtmZeast)).setSelection(31);
		((Spinner) e.findViewById(R.id.SPdstUtmZnorth)).setSelection(NavFormat.indexOfString(e.getResources().getStringArray(R.array.Dst_UTM_Z_North), "U"));
		((EditText) e.findViewById(R.id.ETutmEastVal)).setText("574108");
		((EditText) e.findViewById(R.id.ETutmNorthVal)).setText("6020095");
		e.BclickOk(e.findViewById(R.id.Bok));
		// A valid entry closes the editor, and the new row is destination 1 because setUp adds no
		// destinations.
		assertTrue(e.isFinishing());
		String[] row = dest(1);
		// The converted position is checked to 1e-5 degrees, roughly a metre of latitude.
		assertEquals(54.32333, Double.parseDouble(row[1]), 1e-5);
		assertEquals(10.13944, Double.parseDouble(row[2]), 1e-5);
	}

	@Test
	public void latitudeOutOfRangeIsRefused() {
		AeditDest e = openEditor(new Intent().putExtra("unit_position", 0));
		((EditText) e.findViewById(R.id.ETLatDeg)).setText("95");
		e.BclickOk(e.findViewById(R.id.Bok));
		// A refused entry shows the invalid-values toast and keeps the editor open.
		assertEquals(e.getString(R.string.T_Invalid_values), ShadowToast.getTextOfLatestToast());
		assertFalse(e.isFinishing());
		// 90 degrees and 30 minutes is past the pole as well
		e = openEditor(new Intent().putExtra("unit_position", 1));
		((EditText) e.findViewById(R.id.ETLatDeg)).setText("90");
		((EditText) e.findViewById(R.id.ETLatMin)).setText("30");
		e.BclickOk(e.findViewById(R.id.Bok));
		assertFalse(e.isFinishing());
		// Neither refused attempt wrote a row.
		assertEquals(0, TripDatabase.getDestinationCount(db));
	}

	@Test
	public void secondsRoundedUpToSixtyCarryIntoTheMinutes() {
		// 54.99999 degrees is 54 degrees 59 minutes 59.964 seconds, shown as 55 0 0.0
		int id = TripDatabase.insertDestination(db, "Cape", "", 54.99999, 10.5);
		// unit_position 2 splits the loaded latitude into degree, minute and second fields.
		AeditDest e = openEditor(new Intent().putExtra("unit_position", 2).putExtra("dst_id", id));
		assertEquals("55", ((EditText) e.findViewById(R.id.ETLatDeg)).getText().toString());
		assertEquals("0", ((EditText) e.findViewById(R.id.ETLatMin)).getText().toString());
		assertEquals("0.0", ((EditText) e.findViewById(R.id.ETLatSec)).getText().toString());
		// editing another field makes all of them parsed again
		((EditText) e.findViewById(R.id.ETLngDeg)).setText("11");
		e.BclickOk(e.findViewById(R.id.Bok));
		assertTrue(e.isFinishing());
		// Longitude 10.5 is 10°30'0.0"; with its degrees set to 11, the same 30 minutes give 11.5,
		// and the latitude fields, now parsed, give exactly 55.0 instead of 54.99999.
		assertEquals(55.0, Double.parseDouble(dest(id)[1]), 1e-9);
		assertEquals(11.5, Double.parseDouble(dest(id)[2]), 1e-9);
	}

	@Test
	public void kmlImportWithinFreeLimitThenSixthRefused() throws Exception {
		// Two destinations inserted directly plus three placemarks make the five rows checked
		// below.
		TripDatabase.insertDestination(db, "A", "", 54.0, 10.0);
		TripDatabase.insertDestination(db, "B", "", 54.1, 10.1);
		File kml = new File(ctx.getCacheDir(), "dests.kml");
		try (FileWriter w = new FileWriter(kml)) {
			// KML gives each point as longitude, latitude, altitude.
			w.write("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
					+ "<Placemark><name>Laboe</name><Point><coordinates>10.22,54.40,0</coordinates></Point></Placemark>"
					+ "<Placemark><name>Heiligenhafen</name><Point><coordinates>11.00,54.37,0</coordinates></Point></Placemark>"
					+ "<Placemark><name>Burg</name><Point><coordinates>11.19,54.44,0</coordinates></Point></Placemark>"
					+ "</Document></kml>");
		}
		// Registers an activity for the openable, any-type GET_CONTENT intent so the package
		// manager can resolve the picker that the import starts.
		ResolveInfo files = new ResolveInfo();
		files.activityInfo = new ActivityInfo();
		files.activityInfo.packageName = "org.example.files";
		files.activityInfo.name = "Picker";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), files);
		Adestinations a = openList();
		// Item 15 of the whole-list popup begins the import; OK on the dialog it shows leads to
		// the picker being started.
		menu(a, 0, 15);
		ok();
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		// The picker's result returns the KML file's URI as data; idling lets the result handling
		// finish before the next dialog is confirmed.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(kml)));
		shadowOf(Looper.getMainLooper()).idle();
		// OK on the following dialog carries out the import.
		ok();
		assertEquals(5, TripDatabase.getDestinationCount(db));
		// Placemarks are added in file order after the two existing rows, so the third, Burg, gets
		// id 5.
		assertEquals("Burg", dest(5)[0]);
		// the list shows the imported rows and the free counter counts them
		assertEquals(5, ((ViewGroup) a.findViewById(10000)).getChildCount());
		assertEquals(ctx.getString(R.string.T_Dests_Import_file_import_success), ShadowToast.getTextOfLatestToast());
		// The free counter reads 3: it counts the imported placemarks but not the two rows
		// inserted through TripDatabase.
		assertEquals(3, FreeVersionDialogs.getTripDestCount(ctx));

		// With the counter at its limit, item 10 starts no activity and adds no row.
		menu(a, 0, 10);
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals(5, TripDatabase.getDestinationCount(db));
	}

	@Test
	public void compassShowsHeadingBearingAndDistance() {
		TripDatabase.setTripDestination(db, TripDatabase.insertDestination(db, "South", "", 53.0, 10.0));
		SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager ssm = shadowOf(sm);
		// Accelerometer and magnetometer exist before the activity is built; the events below go
		// to whatever listeners it registered.
		ssm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ssm.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// unit_dist_speed 0 gives distances in km, as the expected 111.2 km shows.
		Acompass c = Robolectric.buildActivity(Acompass.class, new Intent().putExtra("unit_dist_speed", 0)).setup().get();

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(54.0);
		fix.setLongitude(10.0);
		fix.setAccuracy(5);
		// A current, 5 m accurate GPS fix exactly one degree north of the destination.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		// The destination lies due south, bearing 180°; one degree of latitude is π/180 ×
		// 6371.000785 ≈ 111.195 km, shown with one decimal as 111.2 km.
		assertEquals("180\u00B0", ((TextView) c.findViewById(R.id.VcompassDstHeading)).getText().toString());
		assertEquals("111.2 km", ((TextView) c.findViewById(R.id.VcompassDstDistance)).getText().toString());

		// device flat, top pointing a little south of east (azimuth 90.29): magnetic north lies to its left
		ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0f, 0f, 9.81f}).build());
		ssm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] {-20f, -0.1f, -45f}).build());
		double declination = new GeomagneticField(54f, 10f, 0f, System.currentTimeMillis()).getDeclination();
		// atan2(20, -0.1) ≈ 90.29°, shown rounded in brackets as the magnetic heading.
		assertEquals("[90\u00B0]", ((TextView) c.findViewById(R.id.VcompassHeadingMag)).getText().toString());
		// The true heading adds the declination that GeomagneticField gives for the fix's place at
		// the current time, then rounds; computing it here keeps the expected text valid on any
		// date.
		assertEquals(Math.round(Math.toDegrees(Math.atan2(20, -0.1)) + declination) + "\u00B0", ((TextView) c.findViewById(R.id.VcompassHeading)).getText().toString());
	}
}
