package com.aw.ldlog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Map screen: a trip written by the test, shown offline (no tile downloads).
@RunWith(RobolectricTestRunner.class)
public class AmapOsmTest {

	private SQLiteDatabase db;

	@Before
	public void offlineTrip() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("mapOfflineOperation", true).putString("showOsmStartHint", "no").commit();
		db = ((App) RuntimeEnvironment.getApplication()).getDatabase().getWritableDatabase();
		assertTrue(TripDatabase.createTrip(db, "T1", "Trip", "desc"));
		assertTrue(TripDatabase.createRoute(db, "Route", "desc"));
		addWp(1, "Start", 54.0, 10.0, 1700000000000L);
		addWp(1, "End", 54.1, 10.2, 1700003600000L);
	}

	private void addWp(int route, String name, double lat, double lng, long time) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("lat", String.valueOf(lat));
		v.put("lng", String.valueOf(lng));
		v.put("time", String.valueOf(time));
		v.put("photos", "");
		db.insert(LogDbHelper.tableNameForId(route), null, v);
	}

	private AmapOsm open(Intent intent) {
		ActivityController<AmapOsm> c = Robolectric.buildActivity(AmapOsm.class, intent).setup();
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return c.get();
	}

	@Test
	public void mapOpensForTheTrip() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AmapOsm.class);
		i.putExtra("route", 1);
		i.putExtra("ActiveRoute", 1);
		AmapOsm map = open(i);
		assertNotNull(map);
	}
}
