/*
 * Implements the logging-settings screen as a preference activity that loads its entries from an
 * XML resource, writes each summary from the current value, and corrects values that are out of
 * range. The launching screen passes logging state, date format and active route as extras. Every
 * preference change goes through onSharedPreferenceChanged into updatePreferenceSummary, which may
 * write corrected values back and so trigger further change callbacks. Presets come either from
 * the built-in presetValues table or from "#key:value" text files handled by ExportFiles; storage
 * permission is requested first and the request resumes in onRequestPermissionsResult. The
 * activity result code tells the caller whether settings changed or an automatic log start was
 * requested.
 */
package com.aw.ldlog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.aw.ldlogFree.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Listens for shared-preference changes only between onResume and onPause, so values written while
 * paused get no summary or range check until applyPreferenceDefaults runs again in onCreate.
 */
public class AprefsLog extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	// variables
	private SharedPreferences prefs;
	/**
	 * Mirrors the "autostart_log_time" preference; any value not in the future is treated as "no
	 * scheduled start" by the summary, the back-press prompt and the schedule dialog.
	 */
	private long autoStartTime = 0l; // in milliseconds
	/**
	 * Last known "log_by_distance" value, kept so the summary code can detect a change from 0 to
	 * non-zero and warn only in that case.
	 */
	private int logByDistance = 0;
	/**
	 * Date/time format selector from the launching intent, passed unchanged to
	 * NavFormat.formatDateTime for the auto-start summary.
	 */
	private int unitDateTime = 0;
	/**
	 * Route id from the launching intent; loadPreset uses it to count untimed waypoints when a
	 * preset switches tracking on.
	 */
	private int activeRoute = 0;
	/**
	 * When true, the auto-start schedule cannot be opened and onCreate clears any stored start
	 * time.
	 */
	private boolean loggingActive = false;

	/**
	 * Set just before the timestamp-type Cancel handler writes the reverted value, so the change
	 * callback that write causes skips the warning once and clears the flag again.
	 */
	private boolean timestampChangeIgnored = false;

	/**
	 * Counts denied storage-permission requests in this activity instance; from the second denial
	 * on, the dialog uses the longer message and offers an app-settings button.
	 */
	private int permissionDenialCount = 0;
	private boolean loadingPreset = false; // is set to true while a preset is loaded and back to false at the end of the preset loading method
									// used to suppress dialogs while the preset values are applied

	// setting result code
	// 0 = unknown result
	// 1 = preference changed
	// 2 = automatic logging requested
	private int resultCode = 0;

	/**
	 * Name of the last preset loaded from a file or the table; pre-filled in the save-name dialog,
	 * so saving right after a load suggests that name.
	 */
	private String presetName = "";
	// pre install presets
	private String[] presetNames = new String[] { "Default", "Hike", "Walk", "Run", "BikeTour", "BikeCity", "Car", "CarEfficient", "OffshoreSailing", "HighPrecision" };
	// Width { Min_Log_Interval_Time, Min_Log_Distance, Absolute_Accuracy_Radius, Timeout_Time, Automatic_Logging_Distance, GPX_Track_Interval, GPX_Track_Skip_Distance, Tracking_on_by_default, GpsFixComboView, GpsMinSatellitesView, GpsMinSNRView, vFullOnly }
	// 0 = off, 1 = on
	private final int presetValues[][] = new int[][] { 
			{ 3, 100, 50, 2, 0, 5, 30, 0, 0, 0, 0, 0 }, // Default
			{ 2, 60, 30, 1, 0, 20, 30, 2, 0, 0, 0, 0 }, // Hike
			{ 1, 60, 30, 1, 0, 20, 30, 2, 0, 0, 0, 0 }, // Walk
			{ 3, 60, 30, 1, 0, 5, 15, 1, 0, 0, 0, 0 }, // Run
			{ 1, 100, 50, 1, 0, 5, 30, 2, 0, 0, 0, 0 }, // Bike Tour
			{ 2, 60, 30, 1, 0, 2, 10, 1, 0, 0, 0, 0 }, // Bike City
			{ 2, 60, 30, 2, 0, 2, 15, 1, 0, 0, 0, 0 }, // Car
			{ 1, 60, 30, 1, 0, 2, 15, 2, 0, 0, 0, 0 }, // Car Efficient
			{ 8, 60, 30, 2, 0, 10, 30, 2, 0, 0, 0, 0 }, // Offshore Sailing
			{ 2, 60, 30, 1, 0, 1, 10, 1, 0, 0, 0, 0 }, // High Precision
	};

	/**
	 * The View argument is not used; this only opens the preset picker, which first checks storage
	 * permission.
	 */
	public void BclickLoadPreset(View v) {
		showLoadPresetDialog();
	}

	/**
	 * The View argument is not used; this opens the save flow, which first checks storage
	 * permission.
	 */
	public void BclickSaveAsPreset(View v) {
		showSavePresetDialog();
	}

	@Override
	public void onBackPressed() {
		// Prompts only when no log is running and a start time lies in the future; otherwise the
		// screen closes at once.
		if (!loggingActive && autoStartTime > System.currentTimeMillis()) {
			AlertDialog.Builder dg = new AlertDialog.Builder(this);
			dg.setTitle(R.string.D_T_Pref_Request_Auto_Start_Log);
			dg.setMessage(R.string.D_M_Pref_Request_Auto_Start_Log);

			// Yes raises the result code to 2 before finishing, so the caller sees that an
			// automatic start was requested.
			dg.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResultCode(2);
					finish();
				}
			});

			// Cancel has no listener, so the dialog closes and the user stays on the settings
			// screen.
			dg.setNeutralButton(R.string.Cancel, null);

			// No closes the screen without touching the result code; any earlier change still
			// reports 1.
			dg.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			dg.show();
		} else {
			finish();
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order here matters: preferences must be inflated before findPreference works, and
		// prefs must be set before applyPreferenceDefaults reads from it.
		super.onCreate(savedInstanceState);

		// get extra params
		Bundle extras = getIntent().getExtras();
		
		// Set pre install preset names
		presetNames[0] = this.getString(R.string.presetNameLocalDefault);
		// Replaces the fixed English names with localized strings; the array position still
		// matches the row of presetValues, and position + 1 is the number the picker passes to
		// loadPreset.
		presetNames[1] = this.getString(R.string.presetNameLocalHike);
		presetNames[2] = this.getString(R.string.presetNameLocalWalk);
		presetNames[3] = this.getString(R.string.presetNameLocalRun);
		presetNames[4] = this.getString(R.string.presetNameLocalBikeTour);
		presetNames[5] = this.getString(R.string.presetNameLocalBikeCity);
		presetNames[6] = this.getString(R.string.presetNameLocalCar);
		presetNames[7] = this.getString(R.string.presetNameLocalCarEfficient);
		presetNames[8] = this.getString(R.string.presetNameLocalOffshoreSailing);
		presetNames[9] = this.getString(R.string.presetNameLocalHighPrecision);
		
		// Without extras every field keeps its default: not logging, route 0, date format 0.
		if (extras != null) {
			unitDateTime = extras.getInt("unit_datetime");
			loggingActive = extras.getBoolean("LoggingActive");
			extras.getBoolean("trackingOn");
			activeRoute = extras.getInt("ActiveRoute");
		}
		
		// Call to setContentView() is not needed
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		
		//and the preferences
		addPreferencesFromResource(R.xml.prefslog);
		// Layout tweak only; any exception from the cast or parent lookup is ignored so the screen
		// still opens.
		try {
			// remove padding around the list
			ListView listview = this.getListView();
			listview.setPadding(0, 0, 0, 0);
			((ViewGroup) listview.getParent()).setPadding(0, 0, 0, 0);
		} catch (Exception ex) {
		}

		// Default shared preferences are the same store that backs the preference screen, so
		// values read here match what the entries show.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// set default result code
		setResult(0, null);
		
		// if automatic log start time clicked, open auto start dialog
		Preference prefAutoStart = (Preference) findPreference("autostart_log");
		// The auto-start entry stores no value of its own; clicking it opens a date/time dialog
		// that writes "autostart_log_time" directly.
		prefAutoStart.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showAutoStartDialog();
				return true;
			}
		});

		// Passing true fills every summary and clamps stored values without showing any warning
		// dialog.
		applyPreferenceDefaults(true);
		
	}

	@Override
	protected void onPause() {
		// Unregistered before super.onPause to pair with the registration in onResume, so
		// callbacks stop as soon as the screen leaves the foreground.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Note:
		// If request is cancelled, the result arrays are empty.

		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Permission granted
			if (requestCode == 100) {
				// tell user to retry
				showToast(getString(R.string.T_Permission_granted_choose_again));
			} else if (requestCode == 101) {
				// user had tried to load a preset
				showLoadPresetDialog();
			} else if (requestCode == 102) {
				// user had tried to save a preset
				showSavePresetDialog();
			} else {
				// tell user to retry
				showToast(getString(R.string.T_Permission_granted_choose_again));
			}
		} else {
			// An empty result array (cancelled request) also lands here and counts as a denial.
			permissionDenialCount++;
			// Permission denied: show dialog with instructions
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.D_T_Permission_Storage);
			// First denial gets the short message; from the second on, the longer text explains
			// how to grant access manually.
			if (permissionDenialCount > 1) {
				dialog.setMessage(getString(R.string.D_M_Permission_Storage_long, getString(R.string.app_name_dialogs)));
			} else {
				dialog.setMessage(getString(R.string.D_M_Permission_Storage, getString(R.string.app_name_dialogs)));
			}
			dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Re-asks with the same request code, so a later grant resumes the same action
					// (101 load, 102 save).
					requestStoragePermission(requestCode);
				}
			});
			// The settings button is added only after repeated denials, when the system request
			// alone may no longer help.
			if (permissionDenialCount > 1) {
				// normally hidden, show if more than one denial: show button to get to app settings
			    final String packageName = getPackageName();
			    dialog.setNeutralButton(R.string.B_App_Settings, new DialogInterface.OnClickListener() {
				      public void onClick(DialogInterface dialog, int which) {
				    	  try {
						        // Opens the system details page for this package; any failure to
						        // start it is ignored and the dialog just closes.
						        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						        intent.setData(Uri.parse("package:" + packageName));
						        startActivity(intent);
				    	  } catch (Exception ex) {
				    	  }
				      }
				   });
			}
			dialog.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel leaves the action abandoned and only tells the user that storage
					// access was denied.
					showToast(getString(R.string.T_Permission_Storage_denied));
				}
			});
			dialog.show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registered after super.onResume so summaries and range checks run for every change made
		// while the screen is visible.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Any change, even one later reverted by a dialog, reports result 1; setResultCode never
		// lowers a 2 set by the back-press prompt.
		setResultCode(1);
		// update preference summary if changed
		updatePreferenceSummary(key, loadingPreset);
	}

	/**
	 * Called from loadPreset when a preset turns tracking on; remaining is 500 minus the route's
	 * untimed waypoint count, e.g. 120 stored gives 380.
	 */
	private void showFreeTrackingLimitDialog(int remaining) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.D_T_vFreeTrackingInfo);
		// The message template gets the limit and the remaining count as two string arguments.
		dialog.setMessage(String.format(getString(R.string.D_M_vFreeTrackingInfo),
				String.valueOf(500), String.valueOf(remaining)));
		dialog.setPositiveButton(R.string.OK, null);
		AlertDialog alertDialog = dialog.create();
		// The tracking hint is chained on dismissal, so it appears only after this dialog closes,
		// and only while the hint is not disabled.
		alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (shouldShowTrackingHint()) {
					showTrackingHintDialog();
				}
			}
		});
		alertDialog.show();
	}

	private void showTrackingHintDialog() {
		// The check box in the inflated layout writes "showTrackingHint" at once on every toggle,
		// so unchecking again before OK restores "yes".
		View dialogCheckbox = getLayoutInflater().inflate(R.layout.alertdialogcheckbox, null);
		CheckBox dontShowAgain = (CheckBox) dialogCheckbox.findViewById(R.id.AdCheckbox);
		dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton p1, boolean isChecked) {
				setTrackingHintShown(isChecked);
			}
		});

		TextView label = (TextView) dialogCheckbox.findViewById(R.id.AdCheckboxText);
		label.setText(R.string.Do_not_show_again);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_Tracking_Hint);
		builder.setMessage(R.string.D_M_Tracking_Hint);
		builder.setPositiveButton(R.string.OK, null);
		builder.setView(dialogCheckbox);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		try {
			// Stretches the row holding the check box to full width after show(), once the
			// dialog's views exist; any lookup or cast failure is swallowed and the dialog keeps
			// its default layout.
			View checkBoxRow = (View) alertDialog.findViewById(R.id.AdLayout).getParent().getParent();
			if (checkBoxRow != null) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				checkBoxRow.setLayoutParams(params);
			}

		} catch (Exception ex) {
		}
	}

	// show vFull dialog
	private void showVfullInfo() {
		// Delegates to the shared helper that presents the additional-features information.
		FreeVersionDialogs.showAdditionalFeatures(this);
	}

	// method to delete preset (called from preset management dialog)
	private void showDeletePresetDialog() {
		// get presets array
		String[] presets = ExportFiles.listTemplateNames("log", 2);
		// do something if file has been created
		if (presets.length > 0) {
			// check if first item is true
			if (!presets[0].equals("false")) {
				// Not used below; the dialog works from the two lists that follow.
				final String[] presetsFiles = new String[presets.length];

				List<String> fileContent = new ArrayList<String>();
				List<String> presetEntries = new ArrayList<String>();

				// Builds two index-aligned lists: display names for the dialog and file entries
				// for deletion, skipping any entry whose name reads back empty so both lists stay
				// aligned.
				for (int o = 0; o < presets.length; o++) {
					String preset = ExportFiles.readTemplateName("log", 2, presets[o]);
					if (!preset.equals("")) {
						fileContent.add(preset);
						presetEntries.add(presets[o]);
					}
				}

				// All entries can be skipped even when the listing returned items, which gives the
				// same "no presets" toast as an empty listing.
				if (fileContent.size() > 0) {
					final String[] presetEntriesArray = presetEntries.toArray(new String[presetEntries.size()]);
					final String[] items = fileContent.toArray(new String[fileContent.size()]);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.D_T_Delete_Preset));
					// The tapped row index picks the matching file entry; deletePreset then asks
					// for confirmation before removing anything.
					builder.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// get selected preset number
							deletePreset(presetEntriesArray[which]);
							dialog.dismiss();
						}

					});
					builder.setNegativeButton(R.string.Cancel, null);
					builder.show();
				} else {
					showToast(getString(R.string.T_no_presets_available));
				}
			} else {
				showToast(getString(R.string.T_getting_presets_list_failed));
			}
		} else {
			// told the user that there are no files to load
			showToast(getString(R.string.T_no_presets_available));
		}
	}

	/**
	 * Method to load a preset (called from preset management dialog)
	 */
	private void showLoadPresetDialog() {

		// Request code 101 lets onRequestPermissionsResult reopen this dialog after a grant;
		// without permission nothing is shown now.
		if (requestStoragePermission(101)) {

			// get presets array
			String[] presets = ExportFiles.listTemplateNames("log", 2);
			List<String> fileContent = new ArrayList<String>();
			List<String> presetEntries = new ArrayList<String>();
			// do something if file has been created
			if (presets.length > 0) {
				// check if first item is true
				if (!presets[0].equals("false")) {

					// Display name for each saved preset; the file entry itself goes into
					// presetEntries at the same index.
					String session = "";

					for (int o = 0; o < presets.length; o++) {
						session = ExportFiles.readTemplateName("log", 2, presets[o]);
						// check if something has been fetched
						if (!session.equals("")) {
							fileContent.add(session);
							presetEntries.add(presets[o]);
						}
					}

				} else {
					// showing that there has been a problem by getting the presets list
					showToast(getString(R.string.T_getting_presets_list_failed));
				}
			}

			// add local default presets
			for (int i = 0; i < presetNames.length; i++) {
				// Column 11 of presetValues flags presets not available in this build; in the
				// table as written every row has 0 there, so no star is added.
				if (presetValues[i][11] == 1) {
					// mark preset with a star because it is for vFull only
					fileContent.add("\u00B7 " + presetNames[i] + " *");
				} else {
					fileContent.add("\u00B7 " + presetNames[i]);
				}
				// Built-in presets are identified by their 1-based number as a string, e.g. "Run"
				// at index 3 becomes "4"; loadPreset treats one- or two-digit entries as such
				// numbers.
				presetEntries.add(String.valueOf(i + 1));
			}

			// do something if file has been created (including local default presets)
			if (fileContent.size() > 0) {

				final String[] items = fileContent.toArray(new String[fileContent.size()]);
				final String[] presetEntriesArray = presetEntries.toArray(new String[presetEntries.size()]);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.D_T_Load_Preset));
				// Saved files come first, then built-ins, so a tap's index maps straight into
				// presetEntriesArray.
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// get selected preset number
						loadPreset(presetEntriesArray[which]);
						dialog.dismiss();
					}
				});
				builder.setNegativeButton(R.string.Cancel, null);
				// if preset present, add clean button
				if (presets.length > 0) {
					// Clean appears whenever the listing returned anything, including a failed
					// listing whose first item is "false"; it opens the delete picker.
					builder.setNeutralButton(R.string.Clean, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showDeletePresetDialog();
						}
					});
				}
				builder.show();
			} else {
				showToast(getString(R.string.T_no_presets_available));
			}

		}
	}

	// set result code for this activity (update if appropriate)
	private void setResultCode(int newResultCode) {
		// The code only rises: with resultCode 1, a request for 2 sets 2, and a later request for
		// 1 is ignored, so the caller gets the strongest reason.
		if (newResultCode > resultCode) {
			setResult(newResultCode, null);
			resultCode = newResultCode;
		}
	}

	@SuppressWarnings("deprecation")
	private void applyPreferenceDefaults(boolean firstStart) {
		// if logging not active then recall auto start time, otherwise reset to zero
		if (!loggingActive) {
			// A running log clears the schedule through setAutoStartTime, which also writes 0 to
			// the preference and refreshes that summary.
			autoStartTime = prefs.getLong("autostart_log_time", 0);
		} else {
			setAutoStartTime(0l);
		}
		// get automatic logging distance to determine if warning should be shown before saving new value
		logByDistance = Integer.valueOf(prefs.getString("log_by_distance", "0"));
		// reset summary (to show contents)
		updatePreferenceSummary("wp_log_interval_time", firstStart);
		// Each key goes through the same summary path; when firstStart is true the warning dialogs
		// stay hidden but clamping and write-backs still happen.
		updatePreferenceSummary("wp_timeout_time", firstStart);
		updatePreferenceSummary("wp_max_accuracy_radius", firstStart);
		updatePreferenceSummary("tp_interval", firstStart);
		updatePreferenceSummary("wp_skip_distance", firstStart);
		updatePreferenceSummary("tp_skip_distance", firstStart);
		updatePreferenceSummary("log_by_distance", firstStart);
		updatePreferenceSummary("autostart_log", firstStart);
		updatePreferenceSummary("gps_fix_nr", firstStart);
		updatePreferenceSummary("gps_min_satellites", firstStart);
		updatePreferenceSummary("gps_min_snr", firstStart);
		updatePreferenceSummary("gps_led_notification", firstStart);
		updatePreferenceSummary("waypoint_timestamp_type", firstStart);
		updatePreferenceSummary("enable_bluetooth_gps_app_control", firstStart);
		updatePreferenceSummary("use_alarm_clock_fix", firstStart);
		updatePreferenceSummary("use_alarm_10sec_fix", firstStart);
		updatePreferenceSummary("keep_gps_service_wakelock_on", firstStart);
		updatePreferenceSummary("tracking_on_by_default", firstStart);
	}

	private void showSavePresetDialog() {
		// Request code 102 lets a later grant reopen the save flow through
		// onRequestPermissionsResult.
		if (requestStoragePermission(102)) {
			// The argument is passed on to savePreset and not written into the preset data.
			showSavePresetNameDialog(1);
		}
	}

	public void updatePreferenceSummary(String key, boolean firstStart) {

		// Returns the entry for key; the text-edit branch rewrites values through the preference
		// itself, so a correction causes a nested change callback for the same key.
		final Preference pref = (Preference) getPreferenceScreen().findPreference(key);

		// The auto-start entry has no stored value of its own, so it takes the else branch that
		// formats autoStartTime.
		if (!key.equals("autostart_log")) {

			String defaultEntry = "";
			String currentValue = "";

			// handle list preferences
			if (pref instanceof ListPreference) {
				// set default summary
				ListPreference listPref = (ListPreference) pref;
				defaultEntry = String.valueOf(listPref.getEntry());
				currentValue = String.valueOf(listPref.getValue());

				// check and disable/enable min SNR preference if applicable
				if (key.equals("gps_min_satellites")) {
					// Min-SNR is only meaningful with a satellite minimum: "0" satellites disables
					// the SNR entry and forces it to "0"; any other value re-enables it without
					// changing it.
					final ListPreference pref2 = (ListPreference) getPreferenceScreen().findPreference("gps_min_snr");
					if (pref2 != null) {
						if (currentValue.equals("0")) {
							pref2.setEnabled(false);
							pref2.setSelectable(false);
							pref2.setValue("0");
						} else {
							pref2.setEnabled(true);
							pref2.setSelectable(true);
						}
					}
				}

				// if Bluetooth control is selected but not available, reset to zero and show message
				if (key.equals("enable_bluetooth_gps_app_control") && !currentValue.equals("0") && !isBluetoothGpsAppInstalled()) {

					// If a non-zero choice is made while the required app is missing, the value is
					// reset to the first entry and entry and value are re-read so the summary
					// shows the reset value.
					final ListPreference pref2 = (ListPreference) getPreferenceScreen().findPreference("enable_bluetooth_gps_app_control");
					pref2.setValueIndex(0);
					defaultEntry = String.valueOf(listPref.getEntry());
					currentValue = String.valueOf(listPref.getValue());

					// show message if not firstStart call
					if (!firstStart) {
						AlertDialog.Builder dg = new AlertDialog.Builder(this);
						dg.setTitle(R.string.D_T_Bluetooth_GPS_App_not_found);
						dg.setMessage(R.string.D_M_Bluetooth_GPS_App_not_found);
						dg.setPositiveButton(R.string.OK, null);
						dg.show();
					}
				}

				// show message if time stamp type gets changed, and offer two possibilities
				if (key.equals("waypoint_timestamp_type")) {
					// Warns only on a user change: skipped at first start, and skipped once right
					// after the Cancel handler's own revert.
					if (!firstStart && !timestampChangeIgnored) {
						defaultEntry = String.valueOf(listPref.getEntry());
						currentValue = String.valueOf(listPref.getValue());
						AlertDialog.Builder dg = new AlertDialog.Builder(this);
						dg.setTitle(R.string.D_T_Warning_Timestamp_Change);
						dg.setMessage(R.string.D_M_Warning_Timestamp_Change);
						dg.setPositiveButton(R.string.OK, null);

						// Holds the value just selected; Cancel writes the other of "0" and "1",
						// which restores the earlier choice when these are the only two values.
						final String previousValue = currentValue;
						dg.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final ListPreference pref2 = (ListPreference) getPreferenceScreen().findPreference("waypoint_timestamp_type");
								// Must be set before setValue, because that write triggers this
								// method again for the same key.
								timestampChangeIgnored = true;
								if (previousValue.equals("0")) {
									pref2.setValue("1");
								} else {
									pref2.setValue("0");
								}
							}
						});
						dg.show();
					} else {
						timestampChangeIgnored = false;
					}
				}

				// show warning if alarm clock fix is enabled
				if (key.equals("use_alarm_clock_fix") && !currentValue.equals("0") && !firstStart) {
					// A non-zero selection made by the user shows a notice; Cancel resets the
					// value to "0", which re-enters this method and shows no second notice.
					AlertDialog.Builder dg = new AlertDialog.Builder(this);
					dg.setTitle(R.string.D_T_Alarm_Clock_Fix_Notice);
					dg.setMessage(R.string.D_M_Alarm_Clock_Fix_Notice);
					dg.setPositiveButton(R.string.OK, null);

					dg.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ListPreference pref2 = (ListPreference) getPreferenceScreen().findPreference("use_alarm_clock_fix");
							pref2.setValue("0");
						}
					});
					dg.show();
				}

				// show warning if alarm 10 sec fix is enabled
				if (key.equals("use_alarm_10sec_fix") && !currentValue.equals("0") && !firstStart) {
					// Same pattern as the alarm-clock notice: OK keeps the setting, Cancel writes
					// "0".
					AlertDialog.Builder dg = new AlertDialog.Builder(this);
					dg.setTitle(R.string.D_T_Alarm_10sec_Fix_Notice);
					dg.setMessage(getString(R.string.D_M_Alarm_10sec_Fix_Notice, getString(R.string.app_name_dialogs)));
					dg.setPositiveButton(R.string.OK, null);

					dg.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ListPreference pref2 = (ListPreference) getPreferenceScreen().findPreference("use_alarm_10sec_fix");
							pref2.setValue("0");
						}
					});
					dg.show();
				}

				// show warning if keep GPS service wake lock on is enabled (at all times)
				if (key.equals("keep_gps_service_wakelock_on") && !currentValue.equals("0") && !firstStart) {
					// Same pattern: OK keeps the always-on wake lock, Cancel writes "0".
					AlertDialog.Builder dg = new AlertDialog.Builder(this);
					dg.setTitle(R.string.D_T_Keep_GPS_Wakelock_On);
					dg.setMessage(R.string.D_M_Keep_GPS_Wakelock_On);
					dg.setPositiveButton(R.string.OK, null);

					dg.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final ListPreference pref2 = (ListPreference) getPreferenceScreen().findPreference("keep_gps_service_wakelock_on");
							pref2.setValue("0");
						}
					});
					dg.show();
				}

				// tracking by default needs no extra handling here
				if (key.equals("tracking_on_by_default")) {
				}

				// update summary
				pref.setSummary(defaultEntry);

			}

			// handle text edit preferences
			if (pref instanceof EditTextPreference) {
				// Each branch below validates one key, writes a corrected value back only when
				// needed, and builds the display text with its unit.
				EditTextPreference editTextPref = (EditTextPreference) pref;

				// check if the new value has changed and set appropriate default value
				int outputValueInt = 0;
				boolean outputValueChanged = false;
				String outputValue = editTextPref.getText();

				// Non-numbers and values below 1 become 3 minutes; only the below-1 case shows the
				// dialog, e.g. "abc" becomes 3 silently, "0" becomes 3 with a warning.
				if (key.equals("wp_log_interval_time")) { // valid values: from at least 1 on

					try {
						outputValueInt = Integer.parseInt(outputValue);
					} catch (Exception ex) {
						outputValueChanged = true;
						outputValueInt = 3;
					}
					if (outputValueInt < 1) {
						outputValueInt = 3;
						outputValueChanged = true;
						// show alert dialog
						AlertDialog.Builder dg = new AlertDialog.Builder(this);
						dg.setTitle(R.string.D_T_Min_Log_Time_Zero);
						dg.setMessage(R.string.D_M_Min_Log_Time_Zero);
						dg.setPositiveButton(R.string.OK, null);
						dg.show();
					}

					// if value change detected, save new value
					outputValue = String.valueOf(outputValueInt);
					// Writing back triggers a nested callback for this key, which then sees a
					// valid value and changes nothing more.
					if (outputValueChanged) {
						final EditTextPreference pref2 = (EditTextPreference) getPreferenceScreen().findPreference("wp_log_interval_time");
						pref2.setText(String.valueOf(outputValueInt));
						// value was corrected
						setResultCode(1);
					}

					// compare with timeout and increment, if necessary
					final EditTextPreference pref3 = (EditTextPreference) getPreferenceScreen().findPreference("wp_timeout_time");
					// Keeps timeout no longer than the interval: interval 2 with timeout 5 lowers
					// timeout to 2; an unreadable timeout counts as 1.
					int timeoutTime = 1;
					try {
						timeoutTime = Integer.parseInt(pref3.getText());
					} catch (Exception ex) {
					}
					if (outputValueInt < timeoutTime) {
						// increment only if valid time is given
						if (outputValueInt > 0) {
							pref3.setText(String.valueOf(outputValueInt));
						} else {
							pref3.setText("1");
						}
					}

					// last step: add minutes to display value
					outputValue = outputValue + " " + getString(R.string.PFL_Minutes);
				}
				// Non-numbers and values below 1 become 1 minute, without a dialog.
				if (key.equals("wp_timeout_time")) { // valid values: from at least 1 on
					try {
						outputValueInt = Integer.parseInt(outputValue);
					} catch (Exception ex) {
						outputValueChanged = true;
						outputValueInt = 1;
					}
					if (outputValueInt < 1) {
						outputValueInt = 1;
						outputValueChanged = true;
					}

					// if value change detected, save new value
					outputValue = String.valueOf(outputValueInt);
					if (outputValueChanged) {
						final EditTextPreference pref4 = (EditTextPreference) getPreferenceScreen().findPreference("wp_timeout_time");
						pref4.setText(String.valueOf(outputValueInt));
						// value was corrected
						setResultCode(1);
					}

					// compare with LogMinTime and increment, if necessary
					final EditTextPreference pref5 = (EditTextPreference) getPreferenceScreen().findPreference("wp_log_interval_time");
					// Keeps the interval at least as long as the timeout: timeout 4 with interval
					// 3 raises the interval to 4. A timeout of 1 never changes the interval, and
					// an unreadable interval counts as 0.
					int logTime = 0;
					try {
						logTime = Integer.parseInt(pref5.getText());
					} catch (Exception ex) {
					}
					if (outputValueInt > logTime) {
						// if valid time is given
						if (outputValueInt > 1) {
							pref5.setText(String.valueOf(outputValueInt));
						} else {
							// nothing to do, editTextPref is already reset to 1
						}
					}

					// last step: add minutes to display value
					outputValue = outputValue + " " + getString(R.string.PFL_Minutes);
				}
				// The minimum radius is 10: "5" is written back as "10", and empty text becomes
				// "10".
				if (key.equals("wp_max_accuracy_radius")) {
					// valid values: from at least 10 on
					if (!(outputValue.length() == 0)) {
						if (Integer.parseInt(outputValue) < 10) {
							final EditTextPreference pref2 = (EditTextPreference) getPreferenceScreen().findPreference("wp_max_accuracy_radius");
							pref2.setText("10");
							outputValue = "10";
							outputValueChanged = true;
						}
					} else {
						outputValueChanged = true;
						outputValue = "10";
						final EditTextPreference pref2 = (EditTextPreference) getPreferenceScreen().findPreference("wp_max_accuracy_radius");
						pref2.setText(outputValue);
					}
					// The small-radius warning shows only for a value the user typed (not one just
					// clamped), e.g. 20 warns while 5 clamped to 10 does not; Cancel sets 30.
					if (!firstStart) {
						if ((Integer.parseInt(outputValue) < 30) && (!outputValueChanged)) {
							// show alert dialog
							AlertDialog.Builder dg = new AlertDialog.Builder(this);
							dg.setTitle(R.string.D_T_Extreme_Accuracy_Radius);
							dg.setMessage(R.string.D_M_Extreme_Accuracy_Radius);
							dg.setPositiveButton(R.string.OK, null);
							// back to default value
							dg.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									final EditTextPreference pref2 = (EditTextPreference) getPreferenceScreen()
											.findPreference("wp_max_accuracy_radius");
									pref2.setText("30");
								}
							});
							dg.show();
						}
					}

					// adjust display summary
					if (outputValue.length() == 0 || Integer.parseInt(outputValue) < 10) {
						// Second clamp on the final value, so the stored text and summary agree
						// even when earlier steps left it below 10.
						outputValue = "10";
						final EditTextPreference pref2 = (EditTextPreference) getPreferenceScreen().findPreference("wp_max_accuracy_radius");
						pref2.setText(outputValue);
					}
					outputValue = outputValue + " " + getString(R.string.PFL_Meters);
				}
				// Empty means 0 (off); any non-empty text is shown unchanged with the meters unit.
				if (key.equals("wp_skip_distance")) { // valid values: from 0 on (=off)
					if (outputValue.length() == 0) {
						final EditTextPreference pref2 = (EditTextPreference) getPreferenceScreen().findPreference("wp_skip_distance");
						pref2.setText("0");
						outputValue = "0";
					}
					outputValue = outputValue + " " + getString(R.string.PFL_Meters);
				}
				// Empty becomes "0" and is always written back, then shown as OFF.
				if (key.equals("log_by_distance")) {
					if (outputValue.length() == 0) {
						outputValue = "0";
					}

					// Writing the same text back still reaches setText, so the stored string
					// matches what the summary shows.
					final EditTextPreference pref7 = (EditTextPreference) getPreferenceScreen().findPreference("log_by_distance");
					pref7.setText(outputValue);

					if (outputValue.equals("0")) {
						// if no distance between points (=0) then show "off"
						outputValue = getResources().getString(R.string.OFF);
					} else {
						// add meters to summary distance value
						outputValue = outputValue + " " + getString(R.string.PFL_Meters);

						// show warning if automatic logging was previously turned off (only if not first start)
						if (logByDistance == 0 && !firstStart) {
							// Warns only on a change from off to on, e.g. 0 then 50; going from 50
							// to 80 gives no dialog because logByDistance is already non-zero.
							AlertDialog.Builder dg2 = new AlertDialog.Builder(this);
							dg2.setTitle(R.string.D_T_Log_Distance_Setup);
							dg2.setMessage(R.string.D_M_Log_Distance_Setup);
							dg2.setPositiveButton(R.string.OK, null);
							dg2.show();
						}
					}

					// save new value
					logByDistance = Integer.valueOf(prefs.getString("log_by_distance", "0"));
				}
				// Allowed range is 1 to 59 seconds: "75" becomes 59 with a dialog, "0" becomes 1,
				// "abc" becomes 5, empty becomes 1.
				if (key.equals("tp_interval")) {
					// valid values: from 1 to 59
					if (!(outputValue.length() == 0)) {
						outputValueChanged = true;
						try {
							outputValueInt = Integer.parseInt(outputValue);
							outputValueChanged = false;
						} catch (Exception ex) {
							outputValueInt = 5;
						}
						// The branch runs after the parse attempt, so a failed parse keeps
						// outputValueChanged true and stores 5.
						if (outputValueInt > 59) {
							outputValueInt = 59;
							if (!firstStart) {
								// show alert dialog
								AlertDialog.Builder dg = new AlertDialog.Builder(this);
								dg.setTitle(R.string.D_T_Max_Track_Interval);
								dg.setMessage(R.string.D_M_Max_Track_Interval);
								dg.setPositiveButton(R.string.OK, null);
								dg.show();
							}
							outputValueChanged = true;
						} else {
							if (outputValueInt < 1) {
								outputValueInt = 1;
								outputValueChanged = true;
							}
						}
					} else {
						// Empty text is stored as 1 and reported as a change.
						outputValueInt = 1;
						outputValueChanged = true;
					}

					// if value change detected, save new value
					outputValue = String.valueOf(outputValueInt);
					if (outputValueChanged) {
						final EditTextPreference pref2 = (EditTextPreference) getPreferenceScreen().findPreference("tp_interval");
						pref2.setText(outputValue);
						// value was corrected
						setResultCode(1);
					}

					// last step: add seconds text to summary value
					outputValue = outputValue + " " + getString(R.string.PFL_Seconds);
				}
				// Minimum is 10 meters: "5" becomes 10, empty becomes 10, and unparsable text
				// becomes 30.
				if (key.equals("tp_skip_distance")) { // valid values: from 10 on
					if (!(outputValue.length() == 0)) {
						outputValueChanged = false;
						// A failed parse leaves the fallback 30, which passes the minimum check
						// and is written back.
						try {
							outputValueInt = Integer.parseInt(outputValue);
						} catch (Exception ex) {
							outputValueChanged = true;
							outputValueInt = 30;
						}
						if (outputValueInt < 10) {
							outputValueInt = 10;
							outputValueChanged = true;
						}
					} else {
						outputValueInt = 10;
						outputValueChanged = true;
					}

					// if value change detected, save new value
					outputValue = String.valueOf(outputValueInt);
					if (outputValueChanged) {
						final EditTextPreference pref2 = (EditTextPreference) getPreferenceScreen().findPreference("tp_skip_distance");
						pref2.setText(outputValue);
						// value was corrected
						setResultCode(1);
					}

					outputValue = outputValue + " " + getString(R.string.PFL_Meters);
				}

				// update preference summary
				editTextPref.setSummary(outputValue);
			}
		} else {
			// Shows the formatted start only while it lies ahead; a past or zero time reads as
			// OFF.
			if (autoStartTime > System.currentTimeMillis()) {
				pref.setSummary(NavFormat.formatDateTime(autoStartTime, "", unitDateTime, false, true, false));
			} else {
				pref.setSummary(getString(R.string.OFF));
			}
		}
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * A missing key counts as "yes", so the hint shows until the check box has stored "no".
	 */
	private boolean shouldShowTrackingHint() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String show = prefs.getString("showTrackingHint", "yes");
		if (show.equals("yes")) {
			return true;
		} else {
			return false;
		}
	}

	@SuppressWarnings("deprecation")
	private void showAutoStartDialog() {
		// Scheduling is blocked while a log runs, matching applyPreferenceDefaults, which clears
		// the schedule in that state.
		if (!loggingActive) {
			AlertDialog.Builder dg = new AlertDialog.Builder(this);
			dg.setTitle(R.string.PFL_DlgT_Auto_Start);
			LayoutInflater factory = LayoutInflater.from(this);
			View view = factory.inflate(R.layout.preflogscheduledialog, null);

			final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
			Calendar cal = Calendar.getInstance();
			// if preference AutoStartTime is present, use that time
			if (autoStartTime > System.currentTimeMillis()) {
				// Without a future schedule the pickers start at the current date and time.
				cal.setTimeInMillis(autoStartTime);
			}
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);
			ApiCompat.configureDatePicker(datePicker);
			datePicker.updateDate(year, month, day);
			datePicker.clearFocus();

			final TimePicker timePicker = (TimePicker) view.findViewById(R.id.timePicker);
			timePicker.setIs24HourView(DateFormat.is24HourFormat(this));
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			timePicker.clearFocus();

			// OK builds the start from the pickers; the month goes straight from picker to
			// Calendar because both count January as 0.
			dg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// clear focus first, otherwise last manual keyed in value is being used
					datePicker.clearFocus();
					timePicker.clearFocus();
					// create new autostart time
					Calendar cal = Calendar.getInstance();
					cal.set(Calendar.YEAR, datePicker.getYear());
					cal.set(Calendar.MONTH, datePicker.getMonth());
					cal.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
					cal.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
					cal.set(Calendar.MINUTE, timePicker.getCurrentMinute());
					// Seconds and milliseconds are zeroed so the start falls on the chosen minute,
					// e.g. 07:30 gives 07:30:00.000.
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					// set auto start
					setAutoStartTime(cal.getTimeInMillis());
				}
			});
			// reset button
			dg.setNeutralButton(R.string.Reset, new DialogInterface.OnClickListener() {
				// Reset writes 0, which every check treats as no scheduled start.
				@Override
				public void onClick(DialogInterface dialog, int which) {
					setAutoStartTime(0l);
				}
			});
			// cancel button
			dg.setNegativeButton(R.string.Cancel, null);
			AlertDialog dialog = dg.create();
			// Set on the created dialog so the custom view has zero padding.
			dialog.setView(view, 0, 0, 0, 0);
			dialog.show();
		} else {
			showToast(getString(R.string.T_auto_start_not_possible_while_logging));
		}

	}

	/**
	 * This method loads preset settings into the logging preferences activity.
	 * 
	 * @param preset
	 *            : local default preset or preset file name
	 */
	private void loadPreset(String preset) {

		// Set for the whole load; while it is true onSharedPreferenceChanged passes it as
		// firstStart, so the many writes below clamp values but raise no dialogs.
		loadingPreset = true;
		int filenumber = 0;
		
		// check if integer and get number
		// possible values: none 0, 1 to 9, 10 to 99
		if (preset.length() == 1 || preset.length() == 2) {
			// Only one- or two-digit names are parsed, e.g. "4" selects built-in index 3 and "10"
			// selects index 9; any other name, or a failed parse, is looked up as a file.
			try {
				filenumber = Integer.parseInt(preset);
			} catch (Exception ex) {
			}
		}
			
		// Stays empty unless the preset sets tracking; only "1" triggers the waypoint-limit check
		// after loading.
		String newTrackingState = "";
		// check filenumber (0=normal preset file, >0 = local default presets)
		if (filenumber == 0) {
			// get full file name
			String fname = ExportFiles.findPresetFile(preset, 2);
			// check if filename is not empty
			if (!fname.equals("")) {
				// Opened here so the catch block can close it if reading fails.
				InputStream instream = null;
				try {
					instream = new FileInputStream(fname);
					InputStreamReader inputreader = new InputStreamReader(instream);
					BufferedReader buffreader = new BufferedReader(inputreader, 8192);
					newTrackingState = "";
					String line ="";
					// Reads line by line; each recognised "#key:" prefix is stripped and the
					// trimmed rest is written to that preference, unknown lines are ignored and
					// missing keys keep their current values.
					do {

						line = buffreader.readLine();
						if (line != null) {
							
							// name
							if (line.startsWith("#name:")) {
								// The name is set only when the file has a "#name:" line;
								// otherwise the previous presetName stays and appears in the
								// success toast.
								presetName = line.replace("#name:", "").trim();
							}
							// Min_Log_Interval_Time
							if (line.startsWith("#wp_log_interval_time:")) {
								final EditTextPreference pref2 = (EditTextPreference) getPreferenceScreen().findPreference("wp_log_interval_time");
								pref2.setText(line.replace("#wp_log_interval_time:", "").trim());
							}
							// Min_Log_Distance
							if (line.startsWith("#wp_skip_distance:")) {
								final EditTextPreference pref3 = (EditTextPreference) getPreferenceScreen().findPreference("wp_skip_distance");
								pref3.setText(line.replace("#wp_skip_distance:", "").trim());
							}
							// Absolute_Accuracy_Radius
							if (line.startsWith("#wp_max_accuracy_radius:")) {
								final EditTextPreference pref4 = (EditTextPreference) getPreferenceScreen().findPreference("wp_max_accuracy_radius");
								pref4.setText(line.replace("#wp_max_accuracy_radius:", "").trim());
							}
							// Timeout_Time
							if (line.startsWith("#wp_timeout_time:")) {
								final EditTextPreference pref5 = (EditTextPreference) getPreferenceScreen().findPreference("wp_timeout_time");
								pref5.setText(line.replace("#wp_timeout_time:", "").trim());
							}
							// Automatic_Logging_Distance
							if (line.startsWith("#log_by_distance:")) {
								final EditTextPreference pref6 = (EditTextPreference) getPreferenceScreen().findPreference("log_by_distance");
								pref6.setText(line.replace("#log_by_distance:", "").trim());
							}
							
							// GPX_Track_Interval
							if (line.startsWith("#tp_interval:")) {
								final EditTextPreference pref21 = (EditTextPreference) getPreferenceScreen().findPreference("tp_interval");
								pref21.setText(line.replace("#tp_interval:", "").trim());
							}
							// GPX_Track_Skip_Distance
							if (line.startsWith("#tp_skip_distance:")) {
								final EditTextPreference pref22 = (EditTextPreference) getPreferenceScreen().findPreference("tp_skip_distance");
								pref22.setText(line.replace("#tp_skip_distance:", "").trim());
							}
							// Tracking on by default
							if (line.startsWith("#tracking_on_by_default:")) {
								// The value is kept so the tracking check after loading can see
								// it.
								final ListPreference pref31 = (ListPreference) getPreferenceScreen().findPreference("tracking_on_by_default");
								newTrackingState = line.replace("#tracking_on_by_default:", "").trim();
								pref31.setValue(newTrackingState);
							}
							
							// gps_fix_nr
							if (line.startsWith("#gps_fix_nr:")) {
								final ListPreference pref31 = (ListPreference) getPreferenceScreen().findPreference("gps_fix_nr");
								pref31.setValue(line.replace("#gps_fix_nr:", "").trim());
							}
							// gps_min_satellites
							if (line.startsWith("#gps_min_satellites:")) {
								final ListPreference pref31 = (ListPreference) getPreferenceScreen().findPreference("gps_min_satellites");
								pref31.setValue(line.replace("#gps_min_satellites:", "").trim());
							}
							// gps_min_snr
							if (line.startsWith("#gps_min_snr:")) {
								final ListPreference pref31 = (ListPreference) getPreferenceScreen().findPreference("gps_min_snr");
								pref31.setValue(line.replace("#gps_min_snr:", "").trim());
							}
							

						}

					} while (line != null);

					// Readers and stream are closed only on the success path; on failure the catch
					// block closes just the stream.
					buffreader.close();
					inputreader.close();
					instream.close();

					// tell the user that preset has been loaded successfully
					showToast(String.format(getString(R.string.T_preset_loaded_successfully), presetName));

				} catch (Exception ex) {
					// Any read error, after some keys may already be applied, falls back to
					// built-in preset "1"; that nested call sets loadingPreset false itself when
					// done.
					try {
						if (instream != null) {
							instream.close();
						}
					} catch (Exception ex2) {
					}
					// error message
					showToast(getString(R.string.T_could_not_load_preset));
					// try to load local preset "1" (Default) instead
					loadPreset("1");
				}
			} else {
				// error message
				showToast(getString(R.string.T_could_not_load_preset));
			}
		} else {
			// Clean (zero) preset number (e.g. 1 will be index 0)
			filenumber = filenumber - 1;

			// Column 11 marks presets not offered in this build; such a row shows an info dialog
			// and changes no setting.
			if (presetValues[filenumber][11] == 1) {
				       
				// preset is for vFull only

	            AlertDialog.Builder dg = new AlertDialog.Builder(this);
	            dg.setTitle(R.string.D_T_Preset_not_available_in_vFree);
	            dg.setMessage(R.string.D_M_Preset_not_available_in_vFree);
	            dg.setPositiveButton(R.string.OK, null);
	            // more info
	            dg.setNeutralButton(R.string.Vfull_more_info, new DialogInterface.OnClickListener() {
	                  public void onClick(DialogInterface dialog, int whichButton) {
	                      showVfullInfo();
	                  }
	              });
	            dg.show();
				
			} else {
			
				// Set preset name from array
				presetName = presetNames[filenumber];
				// Set preset values from preset array
				// Min_Log_Interval_Time
				final EditTextPreference pref1 = (EditTextPreference) getPreferenceScreen().findPreference("wp_log_interval_time");
				// The interval is written before the timeout, so the interval's range check sees
				// the old timeout; the timeout write then re-applies the interval/timeout
				// ordering.
				pref1.setText(String.valueOf(presetValues[filenumber][0]));
				// Min_Log_Distance
				final EditTextPreference pref2 = (EditTextPreference) getPreferenceScreen().findPreference("wp_skip_distance");
				pref2.setText(String.valueOf(presetValues[filenumber][1]));
				// Absolute_Accuracy_Radius
				final EditTextPreference pref3 = (EditTextPreference) getPreferenceScreen().findPreference("wp_max_accuracy_radius");
				pref3.setText(String.valueOf(presetValues[filenumber][2]));
				// Timeout_Time
				final EditTextPreference pref4 = (EditTextPreference) getPreferenceScreen().findPreference("wp_timeout_time");
				pref4.setText(String.valueOf(presetValues[filenumber][3]));
				// Automatic_Logging_Distance
				final EditTextPreference pref5 = (EditTextPreference) getPreferenceScreen().findPreference("log_by_distance");
				pref5.setText(String.valueOf(presetValues[filenumber][4]));
				// GPX_Track_Interval
				final EditTextPreference pref6 = (EditTextPreference) getPreferenceScreen().findPreference("tp_interval");
				pref6.setText(String.valueOf(presetValues[filenumber][5]));
				// GPX_Track_Skip_Distance
				final EditTextPreference pref7 = (EditTextPreference) getPreferenceScreen().findPreference("tp_skip_distance");
				pref7.setText(String.valueOf(presetValues[filenumber][6]));
				// Tracking on by default
				final ListPreference pref31 = (ListPreference) getPreferenceScreen().findPreference("tracking_on_by_default");
				// Column 7 holds the tracking value as stored; only a value of 1 leads to the
				// waypoint-limit check below.
				newTrackingState = String.valueOf(presetValues[filenumber][7]);
				pref31.setValue(newTrackingState);
				// gps_fix_nr
				final ListPreference pref32 = (ListPreference) getPreferenceScreen().findPreference("gps_fix_nr");
				pref32.setValue(String.valueOf(presetValues[filenumber][8]));
				// gps_min_satellites
				final ListPreference pref33 = (ListPreference) getPreferenceScreen().findPreference("gps_min_satellites");
				pref33.setValue(String.valueOf(presetValues[filenumber][9]));
				// gps_min_snr
				final ListPreference pref34 = (ListPreference) getPreferenceScreen().findPreference("gps_min_snr");
				pref34.setValue(String.valueOf(presetValues[filenumber][10]));

				showToast(String.format(getString(R.string.T_preset_loaded_successfully), presetName));
			}
		}
		// Cleared before the flag write below, so that change is handled like any other and
		// reports result 1.
		loadingPreset = false;

		
		// Set preferences only after load of preset has finished
		SharedPreferences.Editor editor = prefs.edit();
		// Committed even when loading failed or the row was unavailable.
		editor.putBoolean("preset_loaded", true);
		editor.commit();
		
		// check if user has switched to Tracking
		if (newTrackingState.equals("1")) { 
			
			// check if POI limit (500) reached
			// Get count of untimed waypoints for route
            int countWaypoints = TripDatabase.getUntimedWaypointCount(((App) getApplication()).getDatabase().getReadableDatabase(), activeRoute);

            // Preset tracking active, check points
            if (countWaypoints < 500) {

                // There are more waypoints available
                int countWaypointsLeft = 500 - countWaypoints;
                // With fewer than 500 untimed waypoints the remaining count is shown, e.g. 480
                // stored gives 20; at 500 or more the limit-reached dialog is shown instead.
                showFreeTrackingLimitDialog(countWaypointsLeft);

            } else {
            	
                // There are no waypoints left
            	FreeVersionDialogs.showTrackingLimitReached(this);
                
            }
            
		}
		
	}

	/**
	 * Asks for the name; nothing is written until OK, and Cancel discards the input.
	 */
	private void showSavePresetNameDialog(int preset) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.D_T_Preset_Name));

		// Limited to 30 characters and pre-filled with the last preset name, with the cursor
		// placed after it.
		final EditText input = new EditText(this);
		// this disables (non dictionary) suggestions
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// set field to 30 characters
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(30) });
		input.setGravity(Gravity.CENTER);
		input.setText(presetName);
		input.setSelection(input.getText().length());
		alert.setView(input);

		// show keyboard immediately
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Asks the input method to show the keyboard as soon as the field gains focus,
					// so the user can type without tapping first.
					imm.toggleSoftInput(2, 1);
				}
			}
		});

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The text is passed unchanged, so an empty name also reaches writeTemplate.
				savePreset(input.getText().toString(), preset);
				dialog.dismiss();
			}
		});

		alert.setNegativeButton(R.string.Cancel, null);

		alert.show();
	}

	/**
	 * Single path for changing the schedule: field, stored preference and summary are updated
	 * together; while the listener is registered, the commit also raises the result code to 1
	 * through onSharedPreferenceChanged.
	 */
	private void setAutoStartTime(long newAutoStartTime) {
		// saving value
		SharedPreferences.Editor editor = prefs.edit();
		autoStartTime = newAutoStartTime;
		editor.putLong("autostart_log_time", newAutoStartTime);
		editor.commit();
		// show summary
		updatePreferenceSummary("autostart_log", false);

		// message
		if (autoStartTime > System.currentTimeMillis()) {
			// The hint appears only for a future time; Reset (0) or a chosen past time updates
			// silently and the summary shows OFF.
			showToast(getString(R.string.T_log_settings_hint_scheduling_will_start));
		}
	}

	/**
	 * Looks up the package by name; NameNotFoundException leaves the result false and any other
	 * outcome of the lookup sets it true.
	 */
	public boolean isBluetoothGpsAppInstalled() {
		PackageManager pm = getPackageManager();
		boolean installed = false;
		String packagename = "googoo.android.btgps";
		try {
			pm.getApplicationInfo(packagename, 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return installed;
	}

	/**
	 * Resolves the entry to a path first; an empty result gives the failure toast and no
	 * confirmation dialog.
	 */
	private void deletePreset(final String preset) {
		// get preset file name
		final String pName = ExportFiles.findPresetFile(preset, 2);

		if (!pName.equals("")) {
			AlertDialog.Builder dg = new AlertDialog.Builder(this);
			dg.setTitle(R.string.D_T_Delete_Preset_File);
			dg.setMessage(R.string.D_M_Delete_Preset_File);

			dg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						File sdFile = new File(pName);
						if (sdFile.delete()) {
							showToast(getString(R.string.T_preset_deleted));
							// After a successful delete the load dialog is rebuilt, so the removed
							// preset no longer appears.
							showLoadPresetDialog();
						} else {
							showToast(getString(R.string.T_could_not_delete_preset));
						}

					} catch (Exception ex) {
						showToast(getString(R.string.T_could_not_delete_preset));
					}
				}
			});

			dg.setNegativeButton(R.string.Cancel, null);

			dg.show();
		} else {
			showToast(getString(R.string.T_could_not_delete_preset));
		}
	}

	private void savePreset(final String name, final int preset) {
		// One "#key:value" line per setting, read back by loadPreset using the same prefixes; the
		// string defaults fill in for keys missing from prefs.
		final String rawData = "#preset:" + "log" + "\n" + "#name:" + name + "\n" + "#wp_log_interval_time:" + prefs.getString("wp_log_interval_time", "3")
				+ "\n" + "#wp_skip_distance:" + prefs.getString("wp_skip_distance", "100") + "\n" + "#wp_max_accuracy_radius:"
				+ prefs.getString("wp_max_accuracy_radius", "50") + "\n" + "#wp_timeout_time:" + prefs.getString("wp_timeout_time", "2") + "\n"
				+ "#log_by_distance:" + prefs.getString("log_by_distance", "0") + "\n" + "#tp_interval:" + prefs.getString("tp_interval", "5") + "\n"
				+ "#tp_skip_distance:" + prefs.getString("tp_skip_distance", "30") + "\n" + "#tracking_on_by_default:"
				+ prefs.getString("tracking_on_by_default", "0") + "\n" + "#gps_fix_nr:" + prefs.getString("gps_fix_nr", "0") + "\n" + "#gps_min_satellites:"
				+ prefs.getString("gps_min_satellites", "0") + "\n" + "#gps_min_snr:" + prefs.getString("gps_min_snr", "0");

		// get result to determine follow up process
		int result = ExportFiles.writeTemplate("log", 2, name, rawData, false);
		// As used here, writeTemplate returns 1 when a file of that name exists and overwriting
		// was not allowed, and 2 on success. Any other value counts as failure. The retry passes
		// true to overwrite.
		if (result == 1) {
			// preset with same name already exists
			AlertDialog.Builder dg = new AlertDialog.Builder(this);
			dg.setTitle(R.string.D_T_Preset_already_exists);
			dg.setMessage(R.string.D_M_Preset_already_exists);

			// Confirming the overwrite repeats the write with overwrite allowed; anything other
			// than 2 is reported as a failure.
			dg.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// overwrite anyhow
					int result2 = ExportFiles.writeTemplate("log", 2, name, rawData, true);
					if (result2 == 2) {
						showToast(getString(R.string.T_preset_saved_successfully));
					} else {
						showToast(getString(R.string.T_could_not_save_preset));
					}
				}
			});

			dg.setNegativeButton(R.string.Cancel, null);

			dg.show();

		} else {
			// Any result other than 1 or 2 gives the failure toast.
			if (result == 2) {
				showToast(getString(R.string.T_preset_saved_successfully));
			} else {
				// unable to save
				showToast(getString(R.string.T_could_not_save_preset));
			}
		}

	}

	/**
	 * Returns true when the caller may go ahead now; false means a system request is pending and
	 * the caller's action resumes through onRequestPermissionsResult with the same request code.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean requestStoragePermission(int permissionRequestCode) {
		boolean permissionAlreadyGranted = true;
		// Below API 23 runtime permissions do not exist, so true is returned with no check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				// The dialog is asynchronous: this method returns false right away and does not
				// wait for the user's answer.
				requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
				// to be continued in onRequestPermissionsResult call
				
				permissionAlreadyGranted = false;
			} else {
				// Permission has already been granted
				permissionAlreadyGranted = true;
			}
		}
		return permissionAlreadyGranted;
	}

	/**
	 * Stores "no" while the check box is checked and "yes" when it is cleared, the two values
	 * shouldShowTrackingHint compares against.
	 */
	private void setTrackingHintShown(boolean dontShowAgain) {
		SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(AprefsLog.this);
		SharedPreferences.Editor edit = prefs.edit();
		if (dontShowAgain == true) {
			edit.putString("showTrackingHint", "no");
		} else {
			edit.putString("showTrackingHint", "yes");
		}
		edit.commit();
	}

}
