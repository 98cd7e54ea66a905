/*
 * Calls the app's classes built on osmdroid, mapsforge and notifications under Robolectric and
 * checks the results through those libraries' own types. The tests cover tile URLs for every
 * listed source, the tile cache database's list of providers, an overlay with no provider modules,
 * a map file that cannot be read, the GPS-off warning notification, and native rendering of a
 * small mapsforge file written by the test. The URL test builds its expected paths from the one
 * shared tile index.
 */
package com.aw.ldlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import com.aw.ldlogFree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.BiPredicate;

/** The outside libraries under their real names: osmdroid tile sources and providers, mapsforge, NotificationCompat. */
@RunWith(RobolectricTestRunner.class)
public class LibsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Zoom 5, x 10, y 12; at zoom 5 the rows run 0 to 31, which gives the flipped TMS row 32 − 12
	 * − 1 = 19.
	 */
	private final long tile = MapTileIndex.getTileIndex(5, 10, 12);

	@Test
	public void eachTileSourceBuildsTheUrlOfItsScheme() {
		// Each row's first element is the key that getTileSourceByKey resolves.
		for (String[] names : TileSources.getSourceNames()) {
			String key = names[0];
			String url = ((OnlineTileSourceBase) TileSources.getTileSourceByKey(key)).getTileURLString(tile);
			// The key prefix picks the expected URL layout; every other source must end in the
			// plain zoom/x/y.png form.
			String path = key.startsWith("USGS") ? "/tile/5/12/10"          // level/row/column
					: key.startsWith("STATKART") ? "&zoom=5&x=10&y=12"
					: key.startsWith("ENIRO") ? "/5/10/19.png"               // TMS row: 32 - 12 - 1
					: key.startsWith("TF_") ? "/5/10/12.png?apikey=YOUR_THUNDERFOREST_API_KEY" : "/5/10/12.png";
			assertTrue(key + ": " + url, url.matches("https?://\\S+") && url.endsWith(path));
		}
		assertTrue(((OnlineTileSourceBase) TileSources.MAPNIK).getTileURLString(tile).startsWith("http://"));
		assertTrue(((OnlineTileSourceBase) TileSources.MAPNIK_SSL).getTileURLString(tile).startsWith("https://"));
		// An unknown key falls back to MAPNIK instead of returning null.
		assertEquals(TileSources.MAPNIK, TileSources.getTileSourceByKey("no such key"));
	}

	@Test
	public void tileDatabaseListsAndDeletesProviders() {
		// The cache location must be set before TileDatabase is constructed, so its database goes
		// under the app's cache directory.
		Configuration.getInstance().setOsmdroidTileCache(app.getCacheDir());
		TileDatabase db = new TileDatabase();
		db.saveFile(TileSources.MAPNIK, tile, new ByteArrayInputStream(new byte[] {1}), null);
		db.saveFile(TileSources.OSM_DE, tile, new ByteArrayInputStream(new byte[] {2}), null);
		db.saveFile(TileSources.NOAA, tile, new ByteArrayInputStream(new byte[] {3}), null);
		// Providers are listed by source name, compared as sets because getProviders gives no
		// fixed order.
		assertEquals(new HashSet<>(Arrays.asList("Mapnik", "OSM_DE", "NOAA")), new HashSet<>(Arrays.asList(db.getProviders())));
		assertTrue(db.deleteProviders(new String[] {"Mapnik", "NOAA"}));
		assertArrayEquals(new String[] {"OSM_DE"}, db.getProviders());
		db.close();
	}

	@Test
	public void tileNoProviderServesIsNotLeftPending() {
		// An empty module array means no provider can serve a tile, so the request must come back
		// null and leave nothing queued or pending.
		ProviderTileOverlay overlay = new ProviderTileOverlay(TileSources.MAPNIK, new SimpleRegisterReceiver(app), null,
				new MapTileModuleProviderBase[0]);
		assertNull(overlay.getMapTile(tile));
		assertFalse(overlay.contains(tile));
		assertEquals(0, overlay.getQueueSize());
	}

	@Test
	public void unreadableMapFileIsReported() throws Exception {
		// 64 zero bytes, which the map reader cannot parse as a map file.
		File bad = new File(app.getCacheDir(), "bad.map");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			out.write(new byte[64]);
		}
		// init is called once before any provider is constructed.
		LocalMapsforgeProvider.init(app);
		LocalMapsforgeProvider provider = new LocalMapsforgeProvider(new SimpleRegisterReceiver(app), TileSources.MAPSFORGE,
				new File[] {bad}, app.getCacheDir().getPath(), null);
		// The unreadable file is reported through hasReadError and is not counted among the loaded
		// maps.
		assertTrue(provider.hasReadError());
		assertEquals(0, provider.getMapCount());
		provider.detach();
	}

	@Test
	public void warningNotificationCarriesTitleTextIconAndIntent() {
		// With these arguments the notification is the GPS-off warning, posted under the
		// WARNING_NOTIFICATION id.
		LogAlarms.showWarningNotification(app, 0, 4);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(LogAlarms.WARNING_NOTIFICATION);
		assertEquals(app.getString(R.string.app_name) + " - " + app.getString(R.string.Notif_Warning_GPS_Off_Title),
				n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.Notif_Warning_GPS_Off_Text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.log_service_warning, n.getSmallIcon().getResId());
		assertEquals(Color.parseColor("#B20000"), n.color);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().hasExtra("gps_off"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void localMapFileTileIsRenderedInTheThemeColours() throws Exception {
		File map = new File(app.getCacheDir(), "lake.map");
		// Each coordinate array lists latitude,longitude pairs, and each is written as one way
		// with the tag at the same index.
		MapFileWriter.write(map, new String[] {"natural=water", "highway=primary"}, new double[][] {
				{60.14, 24.93, 60.15, 24.93, 60.15, 24.95, 60.14, 24.95, 60.14, 24.93},   // a lake (closed way)
				{60.145, 24.93, 60.145, 24.97}});                                           // a road across it
		// initialize must run before createFromFile.
		CachedTileSource.initialize(app);
		CachedTileSource source = CachedTileSource.createFromFile(map, null, "lake");
		byte zoom = 14;
		// Compares blue, green and red (shifts 0, 8 and 16) within 8 each, because RGB_565 keeps 5
		// bits of red and blue, steps of 8, and 6 of green. For example, blue 0xf1 = 241 may read
		// back as 240, a difference of 1.
		BiPredicate<String, Integer> isNear = (colour, pixel) -> {   // within the steps of the tiles' RGB_565 pixels
			int c = Color.parseColor(colour);
			for (int shift = 0; shift < 24; shift += 8)
				if (Math.abs((c >> shift & 0xff) - (pixel >> shift & 0xff)) > 8)
					return false;
			return true;
		};
		// The tile covers lon 24.94, lat 60.145 at zoom 14, the middle of the lake, at 256 pixels
		// a side.
		Bitmap in = ((BitmapDrawable) source.loadDrawable(new Tile((int) MercatorProjection.longitudeToTileX(24.94, zoom),
				(int) MercatorProjection.latitudeToTileY(60.145, zoom), zoom, 256))).getBitmap();
		// the default theme, OSMARENDER: water, map-background, map-background-outside (north of the file's area), road
		assertTrue(isNear.test("#b5d6f1", in.getPixel(60, 200)));
		assertTrue(isNear.test("#f8f8f8", in.getPixel(200, 200)));
		assertTrue(isNear.test("#dddddd", in.getPixel(128, 10)));
		boolean road = false;
		// The whole column x = 200 is scanned, since the road's exact pixel row within the tile is
		// not computed.
		for (int y = 0; y < 256; y++)
			road |= isNear.test("#e46d71", in.getPixel(200, y));
		assertTrue(road);
		// a tile outside the file's area is all of the theme's fixed map-background-outside colour
		Bitmap out = ((BitmapDrawable) source.loadDrawable(new Tile(8000, 4000, zoom, 256))).getBitmap();
		// Samples every 51 pixels, at 0, 51 … 255, for 6 × 6 = 36 points.
		for (int y = 0; y < 256; y += 51)
			for (int x = 0; x < 256; x += 51)
				assertTrue(isNear.test("#dddddd", out.getPixel(x, y)));
		source.release();
	}
}
