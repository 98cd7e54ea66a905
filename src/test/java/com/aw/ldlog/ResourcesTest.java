/*
 * Robolectric checks of the app's resources; each test uses an Amain activity only to get a
 * context. One test inflates every layout declared in R.layout, so each custom view class and
 * onClick name in the XML must resolve. The other compares the lengths of string arrays that the
 * code indexes side by side, and pins a few array lengths and empty first entries.
 */
package com.aw.ldlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import com.aw.ldlogFree.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
	// classes named only in XML, so that the test run compiles them
	static final Class<?>[] XML_CLASSES = { CcustomViews.class, ClogEditTextPreferenceDialog.class, ClogListPreferenceDialog.class };

	/** Every layout inflates (custom views, MapView and onClick names included). */
	@Test
	public void everyLayoutInflates() throws Exception {
		// buildActivity without setup runs none of the activity's lifecycle; the activity only
		// supplies the context the inflater works in.
		LayoutInflater inflater = LayoutInflater.from(Robolectric.buildActivity(Amain.class).get());
		// The public static int fields of R.layout are the layout ids, and getInt(null) reads a
		// static field, so a layout added later is checked without any change to this test.
		for (Field f : R.layout.class.getFields()) {
			// A null root inflates the XML on its own; a view class that cannot be found or
			// constructed throws here and fails the test before the null check runs.
			View v = inflater.inflate(f.getInt(null), null);
			assertNotNull(f.getName(), v);
		}
	}

	/** Stored-value arrays and their display arrays are indexed together, so they must be parallel. */
	@Test
	public void storedAndDisplayArraysAreParallel() {
		Resources r = Robolectric.buildActivity(Amain.class).get().getResources();
		int[][] pairs = {
			{ R.array.Vwp_show_nr, R.array.wp_show_nr }, { R.array.Vtimezones, R.array.timezones },
			{ R.array.route_s_DB_Checks, R.array.route_s_R_Checks }, { R.array.wp_s_DB_engine, R.array.wp_s_R_engine },
			{ R.array.wp_s_DB_ForeSail, R.array.wp_s_R_ForeSail_S }, { R.array.wp_s_DB_ForeSail, R.array.wp_s_R_ForeSail_RG },
			{ R.array.wp_s_DB_ForeSail, R.array.wp_s_R_ForeSail_RJ }, { R.array.wp_s_DB_MainSail, R.array.wp_s_R_MainSail },
			{ R.array.wp_s_DB_WindDir, R.array.wp_s_R_WindDir }, { R.array.wp_s_DB_WindStr, R.array.wp_s_R_WindStr_Bft },
			{ R.array.wp_s_DB_WindStr, R.array.wp_s_R_WindStr_Kn }, { R.array.wp_s_DB_WindStr, R.array.wp_s_R_WindStr_Bft_Kn },
			{ R.array.wp_s_DB_WindStr, R.array.wp_s_R_WindStr_ms }, { R.array.wp_s_DB_WindStrB, R.array.wp_s_R_WindStrB_Bft },
			{ R.array.wp_s_DB_WindStrB, R.array.wp_s_R_WindStrB_Kn }, { R.array.wp_s_DB_WindStrB, R.array.wp_s_R_WindStrB_Bft_Kn },
			{ R.array.wp_s_DB_WindStrB, R.array.wp_s_R_WindStrB_ms }, { R.array.wp_s_DB_SeaState, R.array.wp_s_R_SeaState },
			{ R.array.wp_s_DB_SeaState, R.array.wp_s_D_SeaState }, { R.array.wp_s_DB_Cloudage, R.array.wp_s_R_Cloudage },
			{ R.array.wp_s_DB_Cloudage, R.array.wp_s_D_Cloudage }, { R.array.wp_s_DB_Weather, R.array.wp_s_R_Weather },
			{ R.array.gpx_wp_export_settings_route, R.array.gpx_wp_export_settings_track } };
		for (int[] p : pairs) {
			// The failure message is the display array's entry name. One stored array can pair
			// with several display arrays, such as wp_s_DB_WindStr with its four wind unit
			// variants, and each of them must match its length.
			assertEquals(r.getResourceEntryName(p[1]), r.getStringArray(p[0]).length, r.getStringArray(p[1]).length);
		}
		// index 0 of the waypoint fields is "not applicable", stored as an empty value
		assertEquals("", r.getStringArray(R.array.wp_s_DB_SeaState)[0]);
		// trim lets a first timezone entry made only of spaces count as empty.
		assertEquals("", r.getStringArray(R.array.Vtimezones)[0].trim());
		// the lengths the code indexes
		assertEquals(6, r.getStringArray(R.array.units_position).length);
		assertEquals(8, r.getStringArray(R.array.units_datetime).length);
		assertEquals(60, r.getStringArray(R.array.Dst_UTM_Z_East).length);
		assertEquals(9, r.getStringArray(R.array.gpx_wp_export_settings_route).length);
	}
}
