/*
 * Main settings screen, built by appending two preference XML resources in turn. onCreate locks
 * several list options to their first entry and gives this activity to the click handlers for GPX
 * export, sailing settings and an enable-all entry. gpxExportFlags and trackType are shared by the
 * export summary, the multi-choice dialog and saveGpxExportFlags: trackType picks the route or
 * track label array, and each flag index maps to one stored key. Any stored change, or a changed
 * result from the sailing screen, sets this screen's result to 1 once.
 */
package com.aw.ldlogFree;

import android.app.AlertDialog;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;

public class AprefsMain extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences preferences;
	private boolean resultChanged = false;

    /**
     * Nine export flags; index i matches label i of the chosen array and the i-th key in
     * saveGpxExportFlags, so those label arrays may hold at most nine entries.
     */
    boolean[] gpxExportFlags = new boolean[9];
    /**
     * Stored track type as an int; a value above 0 selects the track label array, otherwise the
     * route labels are used.
     */
    int       trackType = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getIntent().getExtras();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


		addPreferencesFromResource(R.xml.prefsmainfree);
		addPreferencesFromResource(R.xml.prefsmain);

        try{
       	   	ListView listView = getListView();
        	listView.setPadding(0,0,0,0);
            ((ViewGroup)listView.getParent()).setPadding(0,0,0,0);
        }
        catch(Exception e){
        	;
        }


        /* disable PREMIUM functions */
        {
            ListPreference listPref = (ListPreference)getPreferenceScreen().findPreference("enable_sailing_features");
            listPref.setValueIndex(0);
            listPref.setSelectable(false);
            listPref.setEnabled(false);
        }

        {
            Preference pref = (Preference)getPreferenceScreen().findPreference("gpx_export_settings");
            pref.setSelectable(false);
            pref.setEnabled(false);
        }


        {
            ListPreference listPref = (ListPreference)getPreferenceScreen().findPreference("trip_report_export_data");
            listPref.setValueIndex(0);
            listPref.setSelectable(false);
            listPref.setEnabled(false);
        }

        {
            ListPreference listPref = (ListPreference)getPreferenceScreen().findPreference("trip_report_export_data_csv");
            listPref.setValueIndex(0);
            listPref.setSelectable(false);
            listPref.setEnabled(false);
        }


		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Result 0 means no change; it becomes 1 on the first stored change or when the sailing
		// screen reports a change.
		setResult(0, null);

        Preference pref = findPreference("gpx_export_settings");
        pref.setOnPreferenceClickListener(
        	    new GpxExportClickListener(this)
        );

        Preference prefSails = findPreference("sailing_features_settings");
        prefSails.setOnPreferenceClickListener(
        		new SailSettingsClickListener(this)
        );


        Preference prefExit = findPreference("Vfree_enable_all_settings");
        prefExit.setOnPreferenceClickListener(
        	    new EnableAllClickListener(this)
        );


        // The listener is registered only in onResume, so the locked values written above do not
        // change the result.
        updateSummary("unit_dist_speed");
		updateSummary("unit_position");
		updateSummary("unit_datetime");
		updateSummary("gpx_export_track_type");
		updateSummary("gpx_export_settings");
		updateSummary("trip_report_export_data");
		updateSummary("trip_report_export_data_csv");
		updateSummary("enable_sailing_features");
	}


	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}


	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}


	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		super.onPreferenceTreeClick(preferenceScreen, preference);
		boolean flag = false;

		Preference pref = findPreference(preference.getKey());

		if (pref instanceof EditTextPreference) {
			Editable text = ((EditTextPreference) pref).getEditText().getText();
			
			android.text.Selection.setSelection(text, text.length());
			
			(((EditTextPreference) pref).getEditText()).setOnFocusChangeListener(
					new MainFocusListener(this)
					);
			flag = true;
		}

		return flag;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the sailing screen opened by openSailSettings; its result 1 means it
        // stored a change.
        if (requestCode == 1){
        	if(resultCode == 1){
        		if (!resultChanged) {
        			resultChanged = true;
        			setResult(1, null);
        		}
        	}
        }
    }


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		if (!resultChanged) {
			resultChanged = true;
			setResult(1, null);
		}

		updateSummary(key);
		// Export labels depend on trackType, which updateSummary(key) has just set, so the export
		// summary is refreshed after it.
		if(key.equals("gpx_export_track_type")){
			updateSummary("gpx_export_settings");
		}
	}


	public void updateSummary(String key) {

		Preference pref = getPreferenceScreen().findPreference(key);

		// Builds a comma list of checked labels; for example, flags 0 and 2 give the first and
		// third labels joined by ", ". With none checked, a fixed hint string is shown instead.
		if (key.equals("gpx_export_settings")) {
			String []choiceContentA                = getResources().getStringArray(R.array.gpx_wp_export_settings_route);
			if(trackType>0){
				choiceContentA = getResources().getStringArray(R.array.gpx_wp_export_settings_track);
			}
			String summary = "";
			for(int i=0;i<choiceContentA.length;i++){
				if(gpxExportFlags[i]){
					if(!(summary.equals(""))){
						summary += ", ";
					}
					summary += choiceContentA[i];
				}
			}
	       	if(summary.equals("")){
	       		pref.setSummary(getResources().getString(R.string.PFM_GPX_Export_WP_Settings_Summary));
	       	}
	       	else{
	       		pref.setSummary(summary);
	       	}

	        return;
		}


		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;

			String summary = String.valueOf(listPref.getEntry());
			String value   = String.valueOf(listPref.getValue());


			// adjust additional sailing features
			if(key.equals("enable_sailing_features")){
				// Sail settings are usable only when sailing features hold a value other than "0".
				Preference prefSails = getPreferenceScreen().findPreference("sailing_features_settings");
				if(prefSails!=null){
					if(value.equals("0") ){
						prefSails.setEnabled(false);
						prefSails.setSelectable(false);
					}
					else{
						prefSails.setEnabled(true);	
						prefSails.setSelectable(true);
					}
				}
			}


			pref.setSummary(listPref.getEntry());

			if(key.equals("gpx_export_track_type")){
				// Kept in step with the list so the export labels follow the chosen type.
				trackType = Integer.valueOf(value);
			}

			return;

		}

	}


	final void showGpxExportDialog(){

        String [] choiceContentA = getResources().getStringArray(R.array.gpx_wp_export_settings_route);

		if(trackType>0){
			choiceContentA = getResources().getStringArray(R.array.gpx_wp_export_settings_track);
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.PFM_GPX_Export_WP_Settings_Dialog));
		// The dialog works on gpxExportFlags directly; toggles and OK go to listeners that receive
		// this activity.
		dialog.setMultiChoiceItems(choiceContentA,gpxExportFlags,new GpxExportChoiceListener(this));
		dialog.setPositiveButton(R.string.OK,new GpxExportOkListener(this));
		dialog.setNegativeButton(R.string.Cancel,null);
		dialog.show();
	}


	/**
	 * Writes all nine flags under fixed keys in index order, commits synchronously and refreshes
	 * the export summary.
	 */
	final void saveGpxExportFlags(){
		SharedPreferences.Editor preferencesEditor = preferences.edit();
		preferencesEditor.putBoolean("gpx_exp_wp_data",       gpxExportFlags[0]);
		preferencesEditor.putBoolean("gpx_exp_trip_name",     gpxExportFlags[1]);
		preferencesEditor.putBoolean("gpx_exp_trip_desc",     gpxExportFlags[2]);
		preferencesEditor.putBoolean("gpx_exp_trip_data",     gpxExportFlags[3]);
		preferencesEditor.putBoolean("gpx_exp_route_name",    gpxExportFlags[4]);
		preferencesEditor.putBoolean("gpx_exp_route_desc",    gpxExportFlags[5]);
		preferencesEditor.putBoolean("gpx_exp_route_data",    gpxExportFlags[6]);
		preferencesEditor.putBoolean("gpx_exp_routepoint_number",gpxExportFlags[7]);
		preferencesEditor.putBoolean("gpx_exp_routepoint_data",  gpxExportFlags[8]);
		preferencesEditor.commit();
		updateSummary("gpx_export_settings");
	}


	final void showHelp(){

		ShowDialogs.help(this);
	}


	final void openSailSettings(){
		Intent intent =  new Intent(AprefsMain.this, AprefsSail.class);
		// Request code 1 is the code that onActivityResult checks.
		startActivityForResult(intent, 1);
	}
}
