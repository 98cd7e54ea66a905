/*
 * Robolectric tests that drive the settings screens, the log settings presets, the help page, the
 * report viewer and the file picker through their own click handlers and dialogs. setUp grants
 * storage permission and runs each AsyncTask's background work inline, so files exist as soon as a
 * handler returns. The dialog helpers always act on the most recently shown AlertDialog, so each
 * test opens a dialog before it calls ok() or clicks an item. Test files and app output are looked
 * up under the external storage directory, in LD-Log_FREE and maps folders.
 */
package com.aw.ldlog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.zip.ZipFile;

// Settings, log settings with presets, help, report viewer and file picker.
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Presets, reports and picker folders are all resolved against this directory, the same one
	 * the app writes to.
	 */
	private final File ext = Environment.getExternalStorageDirectory();

	@Before
	public void setUp() {
		// Without this grant, app code that checks WRITE_EXTERNAL_STORAGE would not go on to write
		// presets or reports.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Runnable::run makes each AsyncTask's background part run on the calling thread; anything
		// it posts to the main looper still needs an idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private SharedPreferences prefs() {
		// The preference screens store their values in the default shared preferences, so tests
		// read the stored strings back from here.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static AlertDialog dialog() {
		// ShadowAlertDialog tracks the last dialog shown anywhere in the app, not one tied to a
		// given activity.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	// presses OK of the latest dialog; its handler runs on the main looper
	private static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Creates any missing parent folders and overwrites an existing file of the same name.
	 */
	private File write(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileWriter w = new FileWriter(f)) { w.write(text); }
		return f;
	}

	@Test
	public void mainSettingsUnitGpxFlagsAndSailing() {
		AprefsMain a = Robolectric.buildActivity(AprefsMain.class).setup().get();
		ListPreference unit = (ListPreference) a.findPreference("unit_dist_speed");
		// After the value changes, the summary must show the chosen entry. The stored string "1"
		// then parses to unit 1, and formatDistance with that unit gives a result that ends in "
		// mi".
		unit.setValue("1");
		assertEquals(unit.getEntry(), a.findPreference("unit_dist_speed").getSummary());
		int stored = Integer.valueOf(prefs().getString("unit_dist_speed", "0"));
		assertTrue(NavFormat.formatDistance(10.0, stored, "en").endsWith(" mi"));
		// The settings activity sets result code 1 once a value has changed.
		assertEquals(1, shadowOf(a).getResultCode());

		// The click listener is called directly with a null preference. Item 0 of the dialog it
		// opens is expected to map to gpx_exp_wp_data, which is true after OK.
		a.findPreference("gpx_export_settings").getOnPreferenceClickListener().onPreferenceClick(null);
		shadowOf(dialog()).clickOnItem(0);
		ok();
		assertTrue(prefs().getBoolean("gpx_exp_wp_data", false));

		((ListPreference) a.findPreference("enable_sailing_features")).setValue("0");
		// Sailing set to "0" disables the link to the sailing settings. Set to "1", clicking the
		// link starts AprefsSail for a result.
		assertFalse(a.findPreference("sailing_features_settings").isEnabled());
		((ListPreference) a.findPreference("enable_sailing_features")).setValue("1");
		a.findPreference("sailing_features_settings").getOnPreferenceClickListener().onPreferenceClick(null);
		assertEquals(AprefsSail.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// Robolectric does not launch the started activity, so AprefsSail is built separately
		// here.
		AprefsSail s = Robolectric.buildActivity(AprefsSail.class).setup().get();
		ListPreference wind = (ListPreference) s.findPreference("s_unit_windstrength");
		wind.setValueIndex(1);
		assertEquals(wind.getEntries()[1], s.findPreference("s_unit_windstrength").getSummary());
		assertEquals(1, shadowOf(s).getResultCode());
	}

	@Test
	public void logIntervalStoredAndPresetSavedAndLoaded() {
		AprefsLog a = Robolectric.buildActivity(AprefsLog.class).setup().get();
		ClogEditTextPreferenceDialog interval = (ClogEditTextPreferenceDialog) a.findPreference("wp_log_interval_time");
		// entered as a user does: tap the setting, type into its dialog, OK
		ListView list = a.getListView();
		// Finds the interval preference's row by identity in the list adapter and clicks it, so
		// its dialog opens the same way a tap opens it.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == interval) list.performItemClick(null, i, 0);
		assertEquals(a.getString(R.string.PFL_Minutes), ((TextView) dialog().findViewById(R.id.unit)).getText().toString());
		((EditText) dialog().findViewById(R.id.edit)).setText("7");
		ok();
		assertEquals("7", prefs().getString("wp_log_interval_time", ""));
		// The value is stored as the bare number "7", while the summary adds a space and the
		// minutes unit.
		assertEquals("7 " + a.getString(R.string.PFL_Minutes), interval.getSummary().toString());
		ClogListPreferenceDialog sats = (ClogListPreferenceDialog) a.findPreference("gps_min_satellites");
		sats.setValue("4");

		// The handler ignores its view argument. It asks for a preset name, and after OK exactly
		// one preset file exists.
		a.BclickSaveAsPreset(null);
		((EditText) shadowOf(dialog()).getView()).setText("Boat");
		ok();
		assertEquals(1, new File(ext, "LD-Log_FREE/presets").list().length);

		// Both values are changed before loading, so the asserts below show that the preset
		// restores each of them.
		interval.setText("2");
		sats.setValue("0");
		a.BclickLoadPreset(null);
		assertEquals("Boat", shadowOf(dialog()).getItems()[0].toString());
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("7", prefs().getString("wp_log_interval_time", ""));
		// Loading updates the stored preference and also the preference object already on screen.
		assertEquals("4", sats.getValue());
	}

	@Test
	public void emptyPresetNameIsNotSaved() {
		AprefsLog a = Robolectric.buildActivity(AprefsLog.class).setup().get();
		// OK is pressed without typing a name, so the save is refused with a toast and no presets
		// folder is created.
		a.BclickSaveAsPreset(null);
		ok();
		assertEquals(a.getString(R.string.T_could_not_save_preset), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(ext, "LD-Log_FREE/presets").exists());
	}

	@Test
	public void helpLoadsPageAndHandsLinksOut() throws Exception {
		Ahelp a = Robolectric.buildActivity(Ahelp.class).setup().get();
		WebView web = a.findViewById(R.id.TVhelp);
		// In English the help page is loaded from the app's assets.
		assertEquals("file:///android_asset/help_en.html", shadowOf(web).getLastLoadedUrl());
		// Opening the asset throws if help_en.html is not packaged, which catches a URL that
		// points at a missing page.
		a.getAssets().open("help_en.html").close();
		// Robolectric's WebView never finishes loading, so onPageFinished is called directly; it
		// must hide the progress bar.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, a.findViewById(R.id.PBworking).getVisibility());

		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "Browser";
		// Registers an activity that resolves ACTION_VIEW for the link, so a handler for the
		// intent is found.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")), browser);
		// true means the WebView does not load the link itself. The app instead starts a chooser
		// whose EXTRA_INTENT carries the link's URI.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Uri.parse("https://example.org/"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
	}

	@Test
	public void reportViewerShowsTextAndHtmlAndZipsHtml() throws Exception {
		File dir = new File(ext, "LD-Log_FREE/report-files");
		File txt = write(dir, "trip.txt", "Trip Kiel\nDay 1\n");
		// exportType 1 shows the report as plain text; exportType 2 below shows it as HTML in a
		// WebView.
		AshowReport t = Robolectric.buildActivity(AshowReport.class, new Intent()
				.putExtra("exportType", 1).putExtra("report_filename", txt.getPath()).putExtra("local_filename", "trip.txt")).setup().get();
		// The text is read in the background and shown through the main looper, so the view holds
		// it only after idle().
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Trip Kiel\nDay 1\n", ((TextView) t.findViewById(R.id.TVreport)).getText().toString());

		// A trip row is put into the app database before the HTML report, so the zip step runs
		// with a trip present.
		TripDatabase.createTrip(((App) RuntimeEnvironment.getApplication()).getDatabase().getWritableDatabase(), "T1", "Trip", "");
		File html = write(dir, "trip.html", "<html><body>Trip Kiel</body></html>");
		AshowReport h = Robolectric.buildActivity(AshowReport.class, new Intent()
				.putExtra("exportType", 2).putExtra("report_filename", html.getPath()).putExtra("local_filename", "trip.html")).setup().get();
		assertEquals("file://" + html.getPath(), shadowOf((WebView) h.findViewById(R.id.WVreport)).getLastLoadedUrl());
		// After the confirm dialog's OK and an idle, trip.zip sits next to the report and holds
		// one entry.
		h.BclickZipReport(null);
		ok();
		shadowOf(Looper.getMainLooper()).idle();
		try (ZipFile zip = new ZipFile(new File(dir, "trip.zip"))) {
			assertEquals(1, zip.size());
		}
	}

	@Test
	public void filePickerListsFilteredFolderAndReturnsIt() throws Exception {
		File maps = new File(ext, "maps");
		// The sea folder holds a .map file and a .txt file, so the ".map" filter decides what is
		// listed.
		write(new File(maps, "sea"), "baltic.map", "x");
		write(new File(maps, "sea"), "notes.txt", "x");
		AfileDialog a = Robolectric.buildActivity(AfileDialog.class, new Intent()
				.putExtra("START_PATH", maps.getPath()).putExtra("FORMAT_FILTER", new String[] {".map"})
				.putExtra("CAN_SELECT_DIR", true)).setup().get();
		ListView list = a.getListView();
		// The sea folder is expected as the last row of the start folder.
		int sea = list.getCount() - 1;
		assertEquals("sea", listText(list, sea));
		// Clicking the folder enters it. With the filter applied, the last two rows are then the
		// "../" parent link and baltic.map.
		list.performItemClick(list.getAdapter().getView(sea, null, list), sea, sea);
		assertEquals("baltic.map", listText(list, list.getCount() - 1));
		assertEquals("../", listText(list, list.getCount() - 2));
		// With CAN_SELECT_DIR set, select returns RESULT_OK and the current folder's path in
		// RESULT_PATH.
		a.BclickSelect(null);
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals(new File(maps, "sea").getPath(), shadowOf(a).getResultIntent().getStringExtra("RESULT_PATH"));
	}

	private static String listText(ListView list, int pos) {
		// Each row of the adapter is a map whose "key" entry holds the shown text.
		return ((java.util.Map<?, ?>) list.getAdapter().getItem(pos)).get("key").toString();
	}
}
