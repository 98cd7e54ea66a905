/*
 * Before each test a trip is written into the app's database through TripDatabase, with two
 * routes, named waypoints, one trackpoint and one photo whose thumbnail file is put under external
 * storage. Each test then runs one ExportFiles export and checks the text of the written file. It
 * also checks that the matching lookup method, called with the same arguments, returns the name
 * the export reported. The returned array is read by position: r[0] is "true" on success, r[2] the
 * written path, r[3] a format label, and r[4] the name that the lookups must return.
 */
package com.aw.ldlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

// Exports through ExportFiles as Amain/Adestinations/Atrips/AeditWP call it, on a trip written with
// TripDatabase: two routes, named waypoints with times and sailing data, one photo (thumbnail file).
@RunWith(RobolectricTestRunner.class)
public class ExportFilesTest {

	/**
	 * Stored in the first waypoint's photos column; reports and CSV name the photo PHOTO + ".jpg",
	 * while KML, KMZ and HTML point at the thumbnail PHOTO + "_t.jpg" written in the setup.
	 */
	private static final String PHOTO = "r01_wp0001_1700000000";
	private Context ctx;
	private SQLiteDatabase db;

	@Before
	public void writeTrip() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		// One writable database handle shared by the helpers below and passed unchanged to every
		// ExportFiles call, so exports read exactly what was inserted.
		db = ((App) ctx).getDatabase().getWritableDatabase();
		// The exports show this trip as "Baltic T7", and the saved trip file takes its name from
		// that, lower-cased and hyphenated as "baltic-t7.ldlog".
		TripDatabase.createTrip(db, "T7", "Baltic", "Summer trip");
		TripDatabase.createRoute(db, "Leg", "First leg");
		// insertRoute takes no name and returns the new route id, so the name is set afterwards by
		// updating that row of the routes table.
		int route2 = TripDatabase.insertRoute(db);
		ContentValues rv = new ContentValues();
		rv.put("name", "Leg #2");
		db.update("routes", rv, "id=?", new String[] {String.valueOf(route2)});
		// 1700000000 s is 2023-11-14 22:13:20 UTC
		addWp(1, "Kiel", "54.32", "10.14", 1700000000000L, "20", PHOTO);
		// Time 0 makes this row a trackpoint (wp_dedicated 0); the GPX test expects it as a
		// <trkpt>, and the CSV test expects its latitude 54.4.
		addWp(1, "", "54.4", "10.6", 0L, "", "");
		addWp(1, "Fehmarn", "54.45", "11.19", 1700007200000L, "", "");
		addWp(route2, "Warnemuende", "54.18", "12.08", 1700090000000L, "18", "");
		addWp(route2, "Rostock", "54.09", "12.14", 1700093600000L, "", "");
		// Stats are computed only after all waypoints are inserted, so the route and trip
		// summaries read by the exports cover every point.
		TripDatabase.updateRouteStats(db, 1, true);
		TripDatabase.updateRouteStats(db, route2, true);
		TripDatabase.updateTripStats(db);
		// The path must match the relative link "../photos/trip_T7/thumbs/" that the KML and HTML
		// exports write, and the KMZ export copies the file from here.
		File thumbs = new File(Environment.getExternalStorageDirectory(), "LD-Log_FREE/photos/trip_T7/thumbs");
		thumbs.mkdirs();
		try (FileOutputStream o = new FileOutputStream(new File(thumbs, PHOTO + "_t.jpg"))) {
			// Three bytes are enough because the tests only check that the thumbnail is linked or
			// packed, never what it shows.
			o.write(new byte[] {1, 2, 3});
		}
	}

	/**
	 * Writes one row into the route's own table, named by LogDbHelper.tableNameForId. A time above
	 * 0 marks a dedicated waypoint; 0 marks a trackpoint. The description "At <name>" is set only
	 * for named points, and pressure 1013 only when a temperature is given, which yields the "20
	 * °C, 1013 hPa" weather text in the GPX.
	 */
	private void addWp(int route, String name, String lat, String lng, long time, String temp, String photos) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("desc", name.isEmpty() ? "" : "At " + name);
		v.put("lat", lat);
		v.put("lng", lng);
		v.put("time", String.valueOf(time));
		v.put("tzone", "+01:00");
		v.put("wp_dedicated", time > 0 ? 1 : 0);
		v.put("s_temp", temp);
		v.put("s_pres", temp.isEmpty() ? "" : "1013");
		v.put("photos", photos);
		db.insert(LogDbHelper.tableNameForId(route), null, v);
	}

	/**
	 * Decoded as UTF-8 so that the "°" in the expected strings compares equal.
	 */
	private static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
	}

	private static void assertHolds(String text, String... parts) {
		for (String p : parts)
			assertTrue("missing: " + p, text.contains(p));
	}

	@Test
	public void gpxExportOfTheTrip() throws Exception {
		// Before any export the lookup returns the empty string, which is what the later equality
		// checks compare against.
		assertEquals("", ExportFiles.findExportedFile(ctx, db, 0, 0, "exportTrip", 1));
		String[] r = ExportFiles.exportGpx(ctx, db, 0, 0, "exportTrip", 1, "en", 0, 0, 0, 0, 0, 0, true);
		assertEquals("true", r[0]);
		// The <time> is the stored UTC instant shifted into the waypoint's +01:00 zone, so
		// 22:13:20 UTC becomes 23:13:20+01:00.
		assertHolds(read(r[2]), "<wpt lat=\"54.32\" lon=\"10.14\"><time>2023-11-14T23:13:20+01:00</time>", "<name>Kiel</name>",
				"<name>Rostock</name>", "20 °C, 1013 hPa", "<name>Leg #1</name>", "<name>Leg #2</name>", "<trkpt lat=\"54.4\" lon=\"10.6\">");
		// Amain's "file already exists" check finds the same name
		assertEquals(r[4], ExportFiles.findExportedFile(ctx, db, 0, 0, "exportTrip", 1));
	}

	@Test
	public void kmlExportOfTheTripWithThumbnails() throws Exception {
		// The false flag asks for plain KML rather than KMZ, which r[3] confirms as "KML".
		String[] r = ExportFiles.exportKml(ctx, db, 0, 0, "exportTrip", 2, false, 3, "en", 0, 0, 0, 0, 0, 0, true);
		assertEquals("KML", r[3]);
		String kml = read(r[2]);
		// KML writes coordinates as longitude,latitude,altitude, so Rostock at 54.09, 12.14
		// appears as "12.14,54.09,0".
		assertHolds(kml, "<name>Baltic T7</name>", "<name>Leg #2</name>", "<name>Fehmarn</name>", "<coordinates>12.14,54.09,0 </coordinates>",
				"src=\"../photos/trip_T7/thumbs/" + PHOTO + "_t.jpg\"");
		// Celsius mode shows the stored Celsius value
		assertHolds(kml, ": 20 °C<br />", ": 18 °C<br />");
		// Plain KML is found through findExportedFileInPhotos, whereas the KMZ test uses
		// findExportedFile.
		assertEquals(r[4], ExportFiles.findExportedFileInPhotos(ctx, db, 0, 0, "exportTrip", 2, 3));
	}

	@Test
	public void kmzExportHoldsDocIconsAndPhoto() throws Exception {
		String[] r = ExportFiles.exportKml(ctx, db, 0, 0, "exportTrip", 2, true, 3, "en", 0, 0, 0, 0, 0, 0, true);
		assertEquals("KMZwithImages", r[3]);
		List<String> entries = new ArrayList<>();
		String doc;
		// The entry names are collected and sorted so the check does not depend on the order in
		// which the archive was written.
		try (ZipFile zip = new ZipFile(r[2])) {
			zip.stream().forEach(e -> entries.add(e.getName()));
			doc = new String(zip.getInputStream(zip.getEntry("doc.kml")).readAllBytes(), "UTF-8");
		}
		Collections.sort(entries);
		// Exactly five entries: doc.kml, the one thumbnail and three icons, with nothing else
		// packed.
		assertEquals(Arrays.asList("doc.kml", "files/photos/" + PHOTO + "_t.jpg", "files/res/photo_icon.png",
				"files/res/rp_icon.png", "files/res/wp_icon.png"), entries);
		assertHolds(doc, "<name>Warnemuende</name>", "src=\"files/photos/" + PHOTO + "_t.jpg\"", "<href>files/res/wp_icon.png</href>");
		// No doc.kml may remain in the KMZ working directory once the archive is written.
		assertFalse(new File(ExportFiles.getKmzDirectory(), "doc.kml").exists());
		assertEquals(r[4], ExportFiles.findExportedFile(ctx, db, 0, 0, "exportTrip", 2, 3));
	}

	@Test
	public void tripReportAsTextAndHtml() throws Exception {
		// The (1, 0) pair gives plain text, checked by the absence of <strong>; the (2, 3) pair
		// below gives HTML with headings, a table cell and a thumbnail link.
		String[] t = ExportFiles.exportTripReport(ctx, db, 1, 0, "en", 0, 0, 0, 0, 0, 0, true);
		String text = read(t[2]);
		assertHolds(text, "Baltic T7", "Summer trip", "Leg #1", "Leg #2", "Kiel", "At Rostock", PHOTO + ".jpg");
		assertFalse(text.contains("<strong>"));
		String[] h = ExportFiles.exportTripReport(ctx, db, 2, 3, "en", 0, 0, 0, 0, 0, 0, true);
		assertHolds(read(h[2]), "<h2>Leg #2</h2>", "<h3 class=\"event_wp\">", "<h3 class=\"all_wp\">", "<strong>Kiel</strong>",
				"<td>20 °C</td>", "<img class=\"imgthumb\" src=\"../photos/trip_T7/thumbs/" + PHOTO + "_t.jpg\"");
		// Each report is found again by findExistingPhotoFile called with its own pair of numbers.
		assertEquals(t[4], ExportFiles.findExistingPhotoFile(ctx, db, 1, 0));
		assertEquals(h[4], ExportFiles.findExistingPhotoFile(ctx, db, 2, 3));
	}

	@Test
	public void csvExportWritesFourFiles() throws Exception {
		// a route with one waypoint only, and one with none, leave their time columns blank
		int single = TripDatabase.insertRoute(db);
		// Gedser is the route's only waypoint, so it has no separate start and end times; the next
		// insertRoute adds a route with no points at all.
		addWp(single, "Gedser", "54.57", "11.93", 1700100000000L, "", "");
		TripDatabase.updateRouteStats(db, single, true);
		TripDatabase.insertRoute(db);
		String[] r = ExportFiles.exportReports(ctx, db, 0, 3, "en", 0, 0, 0, 0, 0, 0, true);
		assertEquals("true", r[0]);
		File[] csv = new File(r[2]).listFiles();
		// The export writes a directory at r[2] holding exactly four CSV files.
		assertEquals(4, csv.length);
		StringBuilder all = new StringBuilder();
		for (File f : csv) {
			all.append(read(f.getPath()));
			if (f.getName().startsWith("routes_")) {
				// every route row has as many cells as the header
				String[] rows = read(f.getPath()).split("\r\n");
				// One header row plus four routes (the two from the setup, the single-point one
				// and the empty one), split on the CRLF row ends.
				assertEquals(5, rows.length);
				for (String row : rows)
					assertEquals(row, rows[0].split("\",\"", -1).length, row.split("\",\"", -1).length);
			}
		}
		assertHolds(all.toString(), "\"Baltic T7\"", "\"Leg #2\"", "\"Kiel\"", "\"Rostock\"", PHOTO + ".jpg", "54.4");
		assertEquals(r[4], ExportFiles.findExistingTripFile(ctx, db));
		// getReportFilePath maps the reported name back to the directory that was written.
		assertEquals(r[2], ExportFiles.getReportFilePath(r[4]));
	}

	@Test
	public void destinationsKmlExport() throws Exception {
		TripDatabase.insertDestination(db, "Visby", "Gotland", 57.64, 18.29);
		// The three-argument overload exports the destinations into getKmlDirectory, and r[4] is
		// the file name within that directory.
		String[] r = ExportFiles.exportKml(ctx, db, 0);
		assertHolds(read(ExportFiles.joinPath(ExportFiles.getKmlDirectory(), r[4])),
				"<name>Baltic T7 - Destinations</name>", "<coordinates>18.29,57.64,0 </coordinates></Point><name>Visby</name>", "Gotland");
		// Adestinations' overwrite check looks where the export wrote
		assertEquals(r[4], ExportFiles.findExportedFileInPhotos(ctx, db, 0, 0, "exportDestinations", 0, 0));
	}

	@Test
	public void tripFileSavedListedReadAndDeleted() {
		String name = ExportFiles.exportTrip(ctx, db);
		// The file name comes from the trip name "Baltic T7", lower-cased with a hyphen and the
		// .ldlog extension.
		assertEquals("baltic-t7.ldlog", name);
		assertArrayEquals(new String[] {name}, ExportFiles.listTripFiles());
		String[] row = ExportFiles.loadTripInfo(name, true, true);
		// row[1] of the loaded trip info holds the trip name; row[6] is checked as "2", matching
		// the setup's two routes.
		assertEquals("Baltic T7", row[1]);
		assertEquals("2", row[6]);
		assertTrue(ExportFiles.deleteTrip(name));
		// After deletion the path lookup returns the empty string and the listing is empty.
		assertEquals("", ExportFiles.getTripFilePath(name));
		assertEquals(0, ExportFiles.listTripFiles().length);
	}

	@Test
	public void templateWrittenAndReadByName() {
		// Template text is made of "#key:value" lines; readTemplateName returns the #name value.
		String tpl = "#tpl:wp\n#name:Harbour entry\n#wpName:Harbour\n";
		// A first write returns 2; writing again with the same name and the overwrite flag false
		// returns 1 and leaves the stored #name unchanged.
		assertEquals(2, ExportFiles.writeTemplate("wp", 1, "Harbour entry", tpl, false));
		String[] files = ExportFiles.listTemplateNames("wp", 1);
		assertArrayEquals(new String[] {"harbour-entry.ldtpl"}, files);
		assertEquals("Harbour entry", ExportFiles.readTemplateName("wp", 1, files[0]));
		assertTrue(ExportFiles.findPresetFile(files[0], 1).endsWith("/LD-Log_FREE/logbook-templates/harbour-entry.ldtpl"));
		// a second template with the same name is not written over unless asked
		assertEquals(1, ExportFiles.writeTemplate("wp", 1, "Harbour entry", "#tpl:wp\n#name:Other\n", false));
		assertEquals("Harbour entry", ExportFiles.readTemplateName("wp", 1, files[0]));
	}
}
