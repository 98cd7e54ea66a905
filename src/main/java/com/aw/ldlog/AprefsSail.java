/*
 * Settings screen for the sailing options, loaded from one XML resource, that keeps each list and
 * text preference's summary in step with its current value. Like the main settings screen, it
 * starts with result 0 and switches to 1 on the first change, which the main screen reads when
 * this one closes. A blank custom fore sail or main sail list shows the None string as its summary
 * and is reset to empty text.
 */
package com.aw.ldlog;

import android.content.Context;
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

//sailing feature preferences
public class AprefsSail extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Ensures setResult(1) is called only once, however many preferences change.
	 */
	private boolean settingsChanged = false;

    /**
     * Handles both list and text preferences; a key that is neither, or is not on this screen,
     * changes no summary.
     */
    public void updateSummary(String Key) {
	    Preference updatePref = (Preference) getPreferenceScreen().findPreference(Key);
	    
	    if (updatePref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) updatePref;
            String l = String.valueOf(listPref.getEntry());
            String v = String.valueOf(listPref.getValue());

            updatePref.setSummary(listPref.getEntry());
        }

	    if (updatePref instanceof EditTextPreference) {
	        EditTextPreference listText = (EditTextPreference) updatePref;
	        String t = listText.getText();
	        
	        //the summary of the fore sail and main sail list should always show None if it is empty
	        if (Key.equals("s_custom_fore_sails") || Key.equals("s_custom_main_sails")) {
	        	// Example: a fore sail list of three spaces trims to empty, so the summary reads
	        	// None and the stored text is set back to an empty string. Nothing is reset if the
	        	// None string itself is empty.
	        	if (t.trim().equals("")) {
		        	t = getString(R.string.None);
	        		if (!t.equals("")) {
	        			if (Key.equals("s_custom_fore_sails")) {
	        				EditTextPreference editTextPrefForesails = (EditTextPreference) getPreferenceScreen().findPreference("s_custom_fore_sails");
	        				editTextPrefForesails.setText("");
	        			}
	        			if (Key.equals("s_custom_main_sails")) {
	        				EditTextPreference editTextPrefMainsails = (EditTextPreference) getPreferenceScreen().findPreference("s_custom_main_sails");
	        				editTextPrefMainsails.setText("");
	        			}
	        		}
	        	}
	        }
	        
	        // For any other text preference, the summary is the raw text as entered.
	        updatePref.setSummary(t);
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

	    this.addPreferencesFromResource(R.xml.prefssail);
	        
		//remove all padding on the preference screen
	    try {
	        ListView lst = getListView(); 
	        lst.setPadding(0, 0, 0, 0);
	        ((ViewGroup) lst.getParent()).setPadding(0, 0, 0, 0);
	    } catch(Exception e) { }

	    //instance of preferences manager
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      
	    //return code if something changes
	    this.setResult(0, null);
    
		//set the summary fields
        updateSummary("s_unit_foresail");
        // Summaries are filled once here; later changes arrive through onSharedPreferenceChanged
        // while the screen is resumed.
        updateSummary("s_unit_windstrength");
        updateSummary("s_unit_temperature");
        updateSummary("s_custom_fore_sails");
        updateSummary("s_custom_main_sails");
	}
	
	@Override
    protected void onPause() {
        // unregister the listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

	//this is necessary to get the cursor in the field in edittext preferences 
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
	    // As on the main settings screen, moves the caret to the end of the text and forces the
	    // keyboard up when the field gains focus, since the window keeps it hidden.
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
    	if (!this.settingsChanged) {
    		this.settingsChanged = true;
    		this.setResult(1, null);
    	}
	    // Refreshes only the summary of the changed key; no other summary on this screen depends
	    // on it.
	    updateSummary(key);
	}
}
