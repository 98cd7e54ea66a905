/*
 * Sailing settings screen, opened by the main screen with request code 1. onCreate fills the
 * summaries of its unit lists and custom sail lists. While the screen is resumed, each stored
 * change refreshes that key's summary and sets the result to 1 once, which the caller reads to
 * learn that something changed.
 */
package com.aw.ldlogFree;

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

public class AprefsSail extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences preferences;
	private boolean resultChanged = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getIntent().getExtras();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


		addPreferencesFromResource(R.xml.prefssail);

        try{
      	   	ListView listView = getListView();
        	listView.setPadding(0,0,0,0);
            ((ViewGroup)listView.getParent()).setPadding(0,0,0,0);
        }
        catch(Exception e){
        	;
        }


		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Result 0 tells the caller nothing changed unless a later stored change switches it to 1.
		setResult(0, null);

		updateSummary("s_unit_foresail");
		updateSummary("s_unit_windstrength");
		updateSummary("s_unit_temperature");
		updateSummary("s_custom_fore_sails");
		updateSummary("s_custom_main_sails");
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed, so summary filling in onCreate does not count as a
		// change.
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
			
			// Moves the cursor to the end of the text and attaches a focus listener that receives
			// this activity; returning true marks the click as handled.
			android.text.Selection.setSelection(text, text.length());
			
			(((EditTextPreference) pref).getEditText()).setOnFocusChangeListener(
					new SailFocusListener(this)
					);
			flag = true;
		}

		return flag;
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// resultChanged limits setResult(1) to the first change.
		if (!resultChanged) {
			resultChanged = true;
			setResult(1, null);
		}

		updateSummary(key);
	}


	public void updateSummary(String key) {

		Preference pref = getPreferenceScreen().findPreference(key);

		if (pref instanceof ListPreference) {
			ListPreference listPref = (ListPreference) pref;

			String summary = String.valueOf(listPref.getEntry());
			String value   = String.valueOf(listPref.getValue());

			pref.setSummary(listPref.getEntry());

		}


		if (pref instanceof EditTextPreference) {
			EditTextPreference editPref = (EditTextPreference) pref;

			String text = (String) ((EditTextPreference) editPref).getText();			
			
			// adjust sails list
			if (key.equals("s_custom_fore_sails") ||
				key.equals("s_custom_main_sails")){		
				// Blank or whitespace-only sail lists show the None label; the stored text stays
				// as it is.
				if(text.trim().equals("")){
					text = getString(R.string.None);
				}
			}

			editPref.setSummary(text);
		}
	}

}
