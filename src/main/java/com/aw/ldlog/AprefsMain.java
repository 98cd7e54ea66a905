/*
 * Settings screen that builds one preference list from three XML resources and keeps each list
 * preference's summary showing its chosen entry. Two groups of export switches are edited through
 * multi-choice dialogs. Their values live in boolean arrays that are loaded from SharedPreferences
 * in onCreate, changed by the dialogs, and written back when OK is pressed. The chosen GPX track
 * type, stored by updateSummary, decides which label set those dialogs and summaries use. The
 * activity result starts as 0 and becomes 1 on the first change, whether made here or reported
 * back from the sailing settings screen it opens.
 */
package com.aw.ldlog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.aw.ldlogFree.R;

//main preferences class
public class AprefsMain extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Default shared preferences; assigned in onCreate before the flag arrays are read, and used
	 * by both save methods.
	 */
	private SharedPreferences prefs;
	/**
	 * Guards setResult so the result switches to 1 at most once per activity instance.
	 */
	private boolean settingsChanged = false;
	
	/**
	 * Start values only; onCreate replaces both arrays with ones sized from the label resources.
	 */
	boolean[] gpxExportFlags =  new boolean[] {
		    false, false, false, false, false, false, false, false, false
		};
	
	boolean[] kmlExportFlags =  new boolean[] {
		    false, false
		};


	/**
	 * Integer value of the gpx_export_track_type list. Above 0 it selects the track label array
	 * instead of the route one. It is set only in updateSummary.
	 */
	int gpxTrackType = 0;

	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
	    // Request code 1 is the one openSailSettings uses, and AprefsSail sets result 1 once any
	    // of its preferences changes, so sailing edits count as a change of this screen too.
	    if (requestCode == 1 && resultCode==1) {
	    	//report changed settings to the caller
	    	if (!this.settingsChanged) {
	    		this.settingsChanged = true;
	    		this.setResult(1, null);
	    	}
	    }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		///do the activity thing for starters
		super.onCreate(savedInstanceState);
		//the event
		Intent intent=getIntent();
		@SuppressWarnings("unused")
		Bundle b = intent.getExtras();
		
		//keep the keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

	    // The three resources are added in this order and appear as one list. Every key looked up
	    // below must exist in one of them, because the click listeners are attached to the results
	    // without a null check.
	    this.addPreferencesFromResource(R.xml.prefsmainfree);
	    this.addPreferencesFromResource(R.xml.prefsmain);
	    this.addPreferencesFromResource(R.xml.prefsmainsailfeatures);
	    
		//remove all padding on the preference screen
	    try {
	        ListView lst = getListView(); 
	        lst.setPadding(0, 0, 0, 0);
	        ((ViewGroup) lst.getParent()).setPadding(0, 0, 0, 0);
	    } catch(Exception e) { }
	    
	    //instance of preferences manager
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    
	    //return code if something changes
	    this.setResult(0, null);
	    
	    //set up the click events
	    Preference buttonGpxExport = (Preference)findPreference("gpx_export_settings");
        buttonGpxExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
            	showGpxExportDialog();
                return true;
            }
        });
        
        // The same local variable is reused for each clickable preference; every listener returns
        // true to mark the click as handled.
        buttonGpxExport = (Preference)findPreference("kml_kmz_export_settings");
        buttonGpxExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
            	showKmlExportDialog();
                return true;
            }
        });
        
        buttonGpxExport = (Preference)findPreference("sailing_features_settings");
        buttonGpxExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
				openSailSettings();
                return true;
            }
        });  

        buttonGpxExport = (Preference)findPreference("Vfree_enable_all_settings");
        buttonGpxExport.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference arg0) {
            	enableAllVfree();
                return true;
            }
        });   
        
	    //read array of settings for gpx export both for the settings dialog and the preference dialog itself
	    String[] tagsGpxExportSettings = getResources().getStringArray(R.array.gpx_wp_export_settings_route);
	    // The array is sized from the route label array but filled at indices 0 to 8, so that
	    // array must hold at least nine entries. Keys not yet stored read as false.
	    this.gpxExportFlags = new boolean[tagsGpxExportSettings.length];
	    this.gpxExportFlags[0] = this.prefs.getBoolean("gpx_exp_wp_data", false);
	    this.gpxExportFlags[1] = this.prefs.getBoolean("gpx_exp_trip_name", false);
	    this.gpxExportFlags[2] = this.prefs.getBoolean("gpx_exp_trip_desc", false);
	    this.gpxExportFlags[3] = this.prefs.getBoolean("gpx_exp_trip_data", false);
	    this.gpxExportFlags[4] = this.prefs.getBoolean("gpx_exp_route_name", false);
	    this.gpxExportFlags[5] = this.prefs.getBoolean("gpx_exp_route_desc", false);
	    this.gpxExportFlags[6] = this.prefs.getBoolean("gpx_exp_route_data", false);
	    this.gpxExportFlags[7] = this.prefs.getBoolean("gpx_exp_routepoint_number", false);
	    this.gpxExportFlags[8] = this.prefs.getBoolean("gpx_exp_routepoint_data", false);

        tagsGpxExportSettings = getResources().getStringArray(R.array.kml_kmz_export_settings);
	    // Filled at indices 0 and 1, so the KML label array needs at least two entries.
	    this.kmlExportFlags = new boolean[tagsGpxExportSettings.length];
	    this.kmlExportFlags[0] = this.prefs.getBoolean("kml_kmz_exp_route_data", false);
	    this.kmlExportFlags[1] = this.prefs.getBoolean("kml_kmz_exp_trip_data", false);

		//set the summary fields for the list preferences and lat/lon and time formats
        updateSummary("unit_dist_speed");
        updateSummary("unit_position");
        updateSummary("unit_datetime");
        // Must run before gpx_export_settings, because this call stores gpxTrackType and the GPX
        // summary needs it to pick track or route labels.
        updateSummary("gpx_export_track_type");
        updateSummary("gpx_export_settings");
        updateSummary("kml_kmz_export_settings");
        updateSummary("trip_report_export_data");
        updateSummary("trip_report_export_data_csv");
        updateSummary("enable_sailing_features");
        
	}
	
	/**
	 * Paired with the registration in onResume, so changes are observed only while this screen is
	 * in front. Edits made on the sailing screen reach this screen through onActivityResult
	 * instead.
	 */
	@Override
    protected void onPause() {
        // unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

	//this is necessary to get the cursor in the field in edittext preferences 
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
	    // After the base handling, an EditTextPreference gets its caret moved to the end of the
	    // text and the keyboard forced up when the field gains focus, because onCreate set the
	    // window to keep the keyboard hidden. Returns true only for EditTextPreference keys.
	    super.onPreferenceTreeClick(preferenceScreen, preference);
	    Preference preference1 = (Preference) findPreference(preference.getKey());
	    if (preference1 instanceof EditTextPreference) {
	        EditTextPreference editTextPref = (EditTextPreference) preference1;
	        Editable etext = editTextPref.getEditText().getText();
            Selection.setSelection(etext, etext.length());
            editTextPref.getEditText().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
            });
	        return true;
	    }
	    return false;
        
	}
    
	@Override
    protected void onResume() {
        super.onResume();
        
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

	//capture changes to prefs and call update for summary fields
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    	// Only the first change during this activity calls setResult(1); later changes just
    	// refresh summaries.
    	if (!this.settingsChanged) {
    		this.settingsChanged = true;
    		this.setResult(1, null);
    	}
	    updateSummary(key);
	    // A new track type changes which labels the GPX summary uses, so that summary is rebuilt
	    // too; the call above has already stored the new gpxTrackType.
	    if (key.equals("gpx_export_track_type"))
	        updateSummary("gpx_export_settings");
	}
    
    private void openSailSettings() {
		startActivityForResult(new Intent(this, AprefsSail.class), 1);    	
    }
    
    /**
     * Writes all nine flags in one synchronous commit, then rebuilds the GPX summary from the
     * array.
     */
    private void saveGpxSettings() {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putBoolean("gpx_exp_wp_data", this.gpxExportFlags[0]);
		editor.putBoolean("gpx_exp_trip_name", this.gpxExportFlags[1]);
		editor.putBoolean("gpx_exp_trip_desc", this.gpxExportFlags[2]);
		editor.putBoolean("gpx_exp_trip_data", this.gpxExportFlags[3]);
		editor.putBoolean("gpx_exp_route_name", this.gpxExportFlags[4]);
		editor.putBoolean("gpx_exp_route_desc", this.gpxExportFlags[5]);
		editor.putBoolean("gpx_exp_route_data", this.gpxExportFlags[6]);
		editor.putBoolean("gpx_exp_routepoint_number", this.gpxExportFlags[7]);
		editor.putBoolean("gpx_exp_routepoint_data", this.gpxExportFlags[8]);
		editor.commit();
	    updateSummary("gpx_export_settings");
    }

    private void saveKmlSettings() {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putBoolean("kml_kmz_exp_route_data", this.kmlExportFlags[0]);
		editor.putBoolean("kml_kmz_exp_trip_data", this.kmlExportFlags[1]);
		editor.commit();
	    updateSummary("kml_kmz_export_settings");
    }

	private void showGpxExportDialog() {
		String[] tagsGpxExportSettings = getResources().getStringArray(R.array.gpx_wp_export_settings_route);
		// Example: track type 1 shows the track labels and 0 shows the route labels. Both label
		// arrays index the same flags, so position i toggles gpxExportFlags[i] either way.
		if (this.gpxTrackType > 0)
			tagsGpxExportSettings = getResources().getStringArray(R.array.gpx_wp_export_settings_track);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.PFM_GPX_Export_WP_Settings_Dialog));
		builder.setMultiChoiceItems(tagsGpxExportSettings, this.gpxExportFlags, new DialogInterface.OnMultiChoiceClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			// The dialog was given this same array, so each check edits the in-memory flags
			// directly; nothing is stored until OK calls saveGpxSettings.
			gpxExportFlags[which] = isChecked;
		}
		});
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveGpxSettings();
			}
		});
		// Cancel only closes the dialog; no preference is written.
		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
	}

	private void showKmlExportDialog() {
		String[] tagsKmlExportSettings = getResources().getStringArray(R.array.kml_kmz_export_settings);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.PFM_KML_KMZ_Export_WP_Settings_Dialog));
		builder.setMultiChoiceItems(tagsKmlExportSettings, this.kmlExportFlags, new DialogInterface.OnMultiChoiceClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
			kmlExportFlags[which] = isChecked;
		}
		});
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveKmlSettings();
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
	}

	//generic method to update the summary fields for the list preferences and the gpx export
    public void updateSummary(String Key) {
    
	    // May be null for keys not on this screen. The list branch then skips through the
	    // instanceof test, while the two export keys expect their preference to exist.
	    Preference updatePref = (Preference) getPreferenceScreen().findPreference(Key);
	    if (Key.equals("gpx_export_settings") || (Key.equals("kml_kmz_export_settings"))) {
	    	if (Key.equals("gpx_export_settings")) {
			    String[] tagsGpxExportSettings = getResources().getStringArray(R.array.gpx_wp_export_settings_route);
			    if (this.gpxTrackType > 0)
			    	tagsGpxExportSettings = getResources().getStringArray(R.array.gpx_wp_export_settings_track);
			    
			    String summary = "";
			    // Joins the labels of set flags with a comma and space. Example: flags true,
			    // false, true with labels A, B, C give "A, C". If no flag is set, the fixed hint
			    // string is shown instead.
			    for(int i=0; i < tagsGpxExportSettings.length; i++){
			        if (this.gpxExportFlags[i]) {
			        	if (!summary.equals(""))
			        		summary += ", ";
			        	summary += tagsGpxExportSettings[i];
			        }
			    }
			    if (summary.equals(""))
			    	updatePref.setSummary(getResources().getString(R.string.PFM_GPX_Export_WP_Settings_Summary));
			    else
			    	updatePref.setSummary(summary);
	    	}
	    	if (Key.equals("kml_kmz_export_settings")) {
			    String[] tagsKmlExportSettings = getResources().getStringArray(R.array.kml_kmz_export_settings);
			    String summary = "";
			    for(int i=0; i < tagsKmlExportSettings.length; i++){
			        if (this.kmlExportFlags[i]) {
			        	if (!summary.equals(""))
			        		summary += ", ";
			        	summary += tagsKmlExportSettings[i];
			        }
			    }
			    if (summary.equals(""))
			    	updatePref.setSummary(getResources().getString(R.string.PFM_KML_KMZ_Export_WP_Settings_Summary));
			    else
			    	updatePref.setSummary(summary);
	    	}
	    }
	    else {
		    if (updatePref instanceof ListPreference) {
	            ListPreference listPref = (ListPreference) updatePref;
	            String l = String.valueOf(listPref.getEntry());
	            String v = String.valueOf(listPref.getValue());
	            
	            // With value "0" the sailing settings button is greyed out and cannot be clicked,
	            // and any other value enables it; this step is skipped if that button is absent.
	            if (Key.equals("enable_sailing_features")) {
	            	Preference buttonEnableSail = getPreferenceScreen().findPreference("sailing_features_settings");
	        	    if (buttonEnableSail != null) {
	        	    	if (v.equals("0")) {
	        	    		buttonEnableSail.setEnabled(false);
	        	    		buttonEnableSail.setSelectable(false);
	        	    	}
	        	    	else {
	        	    		buttonEnableSail.setEnabled(true);
	        	    		buttonEnableSail.setSelectable(true);
	        	    	}
	        	    }
	            }

	            // Shows the readable entry rather than the stored value.
	            updatePref.setSummary(listPref.getEntry());
	            // The stored value must parse as an integer; for example, "1" gives gpxTrackType
	            // 1, which switches to the track labels.
	            if (Key.equals("gpx_export_track_type"))
	                this.gpxTrackType = Integer.valueOf(v);
	        }
	    }
    }

	/**
	 * Delegates to FreeVersionDialogs.showEnableAllSettings with this activity as context.
	 */
	private void enableAllVfree(){
		FreeVersionDialogs.showEnableAllSettings(this);
	}
    
}
