/*
 * Tests the core layer under Robolectric: route statistics computed from waypoint rows written
 * straight into the route tables, coordinate formatting and UTM parsing, and thumbnail creation
 * from a photo file. Each test builds its own input and then checks the stored columns, returned
 * strings or written file.
 */
package com.aw.ldlog;

import static org.junit.Assert.*;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

// Core layer: trip database, position formats (UTM/MGRS reference values from GeographicLib's GeoConvert), photo thumbnails.
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

	/**
	 * Writes a bare row into one route's waypoint table, with latitude and time as strings and
	 * longitude always 0, so every distance between rows is a pure north-south arc; time 0 gives
	 * the untimed rows the statistics test relies on.
	 */
	private static void addWp(SQLiteDatabase db, int route, double lat, long time) {
		ContentValues v = new ContentValues();
		v.put("lat", String.valueOf(lat));
		v.put("lng", "0");
		v.put("time", String.valueOf(time));
		db.insert(LogDbHelper.tableNameForId(route), null, v);
	}

	@Test
	public void tripWithTwoRoutesGetsItsRouteStatistics() {
		SQLiteDatabase db = ((App) RuntimeEnvironment.getApplication()).getDatabase().getWritableDatabase();
		assertTrue(TripDatabase.createTrip(db, "T1", "Trip", "desc"));
		assertTrue(TripDatabase.createRoute(db, "Route", "desc"));
		int route2 = TripDatabase.addRouteOrZero(db);
		// route 1: timed, untimed track point, timed one hour later, 0.1 degrees of latitude north
		addWp(db, 1, 50.0, 1700000000000L);
		addWp(db, 1, 50.05, 0);
		addWp(db, 1, 50.1, 1700003600000L);
		addWp(db, route2, 51.0, 1700010000000L);
		TripDatabase.updateRouteStats(db, 1, false);
		TripDatabase.updateRouteStats(db, route2, false);

		// Worked value: 0.1 × π / 180 ≈ 0.0017453 rad, times 6371.000785 km ≈ 11.1195 km; the
		// untimed middle point lies on the same meridian, so it adds nothing beyond that.
		double km = 0.1 * Math.PI / 180 * 6371.000785;		// meridian arc on the app's sphere
		Cursor c = db.rawQuery("SELECT dist, max_speed, wp_count, tp_count, starttime, last_wp_time FROM routes ORDER BY id", null);
		assertTrue(c.moveToFirst());
		assertEquals(km, c.getDouble(0), 1e-6);
		assertEquals(km, c.getDouble(1), 1e-3);			// km/h over one hour
		// From the three rows the expected counts are two waypoints, from the timed rows, and
		// three track points; start and last times also come from the two timed rows.
		assertEquals(2, c.getInt(2));
		assertEquals(3, c.getInt(3));
		assertEquals(1700000000000L, c.getLong(4));
		assertEquals(1700003600000L, c.getLong(5));
		assertTrue(c.moveToNext());
		// A route with a single row has no segment, so its distance is exactly 0 and its start
		// time is that row's time.
		assertEquals(0, c.getDouble(0), 0);
		assertEquals(1, c.getInt(2));
		assertEquals(1700010000000L, c.getLong(4));
		c.close();
	}

	@Test
	public void positionFormats() {
		// Indices 0 to 5 each give a pair: 48.5 is 48°30' N and -2.25 is 2°15' W, shown as
		// five-decimal degrees, as minutes, as seconds or signed with six decimals; the two grid
		// formats put the whole reference in the first element and leave the second empty.
		String[][] expected = {
				{"48.50000°N", "02.25000°W"}, {"48°30.000'N", "02°15.000'W"}, {"48°30'00.0''N", "02°15'00.0''W"},
				{"48.500000", "-2.250000"}, {"30 U 555404 5372147", ""}, {"30U WU 55403 72147", ""}};
		for (int f = 0; f < expected.length; f++) {
			assertArrayEquals(expected[f], NavFormat.formatCoordinates(48.5, -2.25, f, "en", false));
		}
		// well-known reference point and the Norway zone exception
		assertEquals("31N AA 66021 00000", new GridFormat().formatGridA(0, 0));
		assertEquals("32V KN 97230 00510", new GridFormat().formatGridA(60.39, 5.32));
		assertEquals("56 H 334901 6252289", new UtmConverter().formatUtm(-33.8568, 151.2153));
	}

	@Test
	public void utmParsesBackWithinAMetre() {
		double[][] points = {{48.5, -2.25}, {-33.8568, 151.2153}};
		for (double[] p : points) {
			double[] back = new UtmConverter().parseUtm(new UtmConverter().formatUtm(p[0], p[1]));
			assertTrue(NavFormat.distanceKm(p[0], p[1], back[0], back[1]) < 0.001);
		}
	}

	@Test
	public void malformedUtmIsRejected() {
		// Each string breaks one rule: a missing northing, zone 61 beyond the 60 UTM zones, band
		// letter I, which UTM leaves out, a non-digit in the easting, and empty input.
		String[] bad = {"30 U 555404", "61 U 555404 5372147", "30 I 555404 5372147", "30 U 55x404 5372147", ""};
		for (String s : bad) {
			try {
				new UtmConverter().parseUtm(s);
				// fail throws an AssertionError, which is not an Exception, so the catch below
				// lets it through whenever a bad string parses.
				fail(s);
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void thumbnailForAPhotoFile() throws Exception {
		File photo = new File(BitmapLoader.getFilePath("T1", "r01_wp0001_x", BitmapLoader.PHOTO_FILETYPE_ORIGINAL));
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		assertTrue(BitmapLoader.createThumbnail("T1", "r01_wp0001_x"));
		File thumb = new File(BitmapLoader.getFilePath("T1", "r01_wp0001_x", BitmapLoader.PHOTO_FILETYPE_THUMB));
		assertTrue(thumb.getPath().endsWith("/photos/trip_T1/thumbs/r01_wp0001_x_t.jpg"));
		Bitmap t = BitmapFactory.decodeFile(thumb.getPath());
		// A 400×300 source gives a 120×120 thumbnail, so the thumbnail is square whatever the
		// source's aspect ratio.
		assertEquals(120, t.getWidth());
		assertEquals(120, t.getHeight());
	}
}
