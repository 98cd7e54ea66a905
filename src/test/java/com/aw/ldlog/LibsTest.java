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
import android.graphics.Color;

import com.aw.ldlogFree.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.MapTileIndex;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

/** The outside libraries under their real names: osmdroid tile sources and providers, mapsforge, NotificationCompat. */
@RunWith(RobolectricTestRunner.class)
public class LibsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final long tile = MapTileIndex.getTileIndex(5, 10, 12);

	@Test
	public void eachTileSourceBuildsTheUrlOfItsScheme() {
		for (String[] names : TileSources.getSourceNames()) {
			String key = names[0];
			String url = ((OnlineTileSourceBase) TileSources.getTileSourceByKey(key)).getTileURLString(tile);
			String path = key.startsWith("USGS") ? "/tile/5/12/10"          // level/row/column
					: key.startsWith("STATKART") ? "&zoom=5&x=10&y=12"
					: key.startsWith("ENIRO") ? "/5/10/19.png"               // TMS row: 32 - 12 - 1
					: key.startsWith("TF_") ? "/5/10/12.png?apikey=YOUR_THUNDERFOREST_API_KEY" : "/5/10/12.png";
			assertTrue(key + ": " + url, url.matches("https?://\\S+") && url.endsWith(path));
		}
		assertTrue(((OnlineTileSourceBase) TileSources.MAPNIK).getTileURLString(tile).startsWith("http://"));
		assertTrue(((OnlineTileSourceBase) TileSources.MAPNIK_SSL).getTileURLString(tile).startsWith("https://"));
		assertEquals(TileSources.MAPNIK, TileSources.getTileSourceByKey("no such key"));
	}

	@Test
	public void tileDatabaseListsAndDeletesProviders() {
		Configuration.getInstance().setOsmdroidTileCache(app.getCacheDir());
		TileDatabase db = new TileDatabase();
		db.saveFile(TileSources.MAPNIK, tile, new ByteArrayInputStream(new byte[] {1}), null);
		db.saveFile(TileSources.OSM_DE, tile, new ByteArrayInputStream(new byte[] {2}), null);
		db.saveFile(TileSources.NOAA, tile, new ByteArrayInputStream(new byte[] {3}), null);
		assertEquals(new HashSet<>(Arrays.asList("Mapnik", "OSM_DE", "NOAA")), new HashSet<>(Arrays.asList(db.getProviders())));
		assertTrue(db.deleteProviders(new String[] {"Mapnik", "NOAA"}));
		assertArrayEquals(new String[] {"OSM_DE"}, db.getProviders());
		db.close();
	}

	@Test
	public void tileNoProviderServesIsNotLeftPending() {
		ProviderTileOverlay overlay = new ProviderTileOverlay(TileSources.MAPNIK, new SimpleRegisterReceiver(app), null,
				new MapTileModuleProviderBase[0]);
		assertNull(overlay.getMapTile(tile));
		assertFalse(overlay.contains(tile));
		assertEquals(0, overlay.getQueueSize());
	}

	@Test
	public void unreadableMapFileIsReported() throws Exception {
		File bad = new File(app.getCacheDir(), "bad.map");
		try (FileOutputStream out = new FileOutputStream(bad)) {
			out.write(new byte[64]);
		}
		LocalMapsforgeProvider.init(app);
		LocalMapsforgeProvider provider = new LocalMapsforgeProvider(new SimpleRegisterReceiver(app), TileSources.MAPSFORGE,
				new File[] {bad}, app.getCacheDir().getPath(), null);
		assertTrue(provider.hasReadError());
		assertEquals(0, provider.getMapCount());
		provider.detach();
	}

	@Test
	public void warningNotificationCarriesTitleTextIconAndIntent() {
		LogAlarms.showWarningNotification(app, 0, 4);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(LogAlarms.int7518623);
		assertEquals(app.getString(R.string.app_name) + " - " + app.getString(R.string.Notif_Warning_GPS_Off_Title),
				n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(app.getString(R.string.Notif_Warning_GPS_Off_Text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(R.drawable.log_service_warning, n.getSmallIcon().getResId());
		assertEquals(Color.parseColor("#B20000"), n.color);
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().hasExtra("gps_off"));
	}
}
