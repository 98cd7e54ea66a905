/*
 * Settings screen for logging options, built from one preference XML resource. onCreate reads the
 * date-time unit and whether logging is running from the launching intent, locks several options
 * to fixed values, attaches a click handler to the auto-start entry, and fills every summary
 * through updateSummary with initPhase true so no dialogs appear. While the screen is resumed,
 * each stored change goes through onSharedPreferenceChanged, which sets the result to 1 and
 * refreshes that key's summary. updateSummary also clamps numeric values and keeps related
 * preferences consistent. autoStartTime is shared by the back-key check, the auto-start dialog and
 * its summary.
 */
package com.aw.ldlogFree;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;

public class AprefsLog extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private SharedPreferences preferences;
	/**
	 * Makes sure setResult(1) is issued only once, on the first stored change.
	 */
	private boolean resultChanged = false;

	/**
	 * Scheduled auto-start moment in epoch milliseconds; 0 or any time in the past counts as no
	 * schedule. It is set only by saveAutoStartTime.
	 */
	private long autoStartTime = 0;
	/**
	 * Previous stored log distance, so the explanation dialog appears only when the distance moves
	 * from 0 to a non-zero value.
	 */
	private int logDistance = 0;
	/**
	 * Unit code from the intent extra, passed on to DisplayUtils.formatDateTime for the auto-start
	 * summary.
	 */
	private int dateTimeUnit = 0;
	/**
	 * True while a log is running; it blocks the auto-start dialog and the back-key prompt.
	 */
	private boolean loggingActive = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both extras are optional; without them the unit stays 0 and logging counts as inactive.
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			dateTimeUnit = extras.getInt("unit_datetime");
			loggingActive = extras.getBoolean("LoggingActive");
		}

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		addPreferencesFromResource(R.xml.prefslog);

        // Removes the padding of the list and of its parent; any failure, such as a parent that is
        // not a ViewGroup, is ignored and leaves the default layout.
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
            Preference pref = (Preference)getPreferenceScreen().findPreference("autostart_log");
            pref.setSelectable(false);
            pref.setEnabled(false);
        }
        {
            // setValueIndex(0) stores the first entry's value, so each locked list falls back to
            // its first choice. The change listener is registered only in onResume, so these
            // writes do not mark the result as changed.
            ListPreference listPref = (ListPreference)getPreferenceScreen().findPreference("gps_fix_nr");
            listPref.setValueIndex(0);
            listPref.setSelectable(false);
            listPref.setEnabled(false);
        }

        {
            ListPreference listPref = (ListPreference)getPreferenceScreen().findPreference("gps_min_satellites");
            listPref.setValueIndex(0);
            listPref.setSelectable(false);
            listPref.setEnabled(false);
        }
        {
            ListPreference listPref = (ListPreference)getPreferenceScreen().findPreference("gps_min_snr");
            listPref.setValueIndex(0);
            listPref.setSelectable(false);
            listPref.setEnabled(false);
        }
        {
            // Forcing "0" makes updateSummary show OFF and keeps logDistance at 0.
            EditTextPreference editPref = (EditTextPreference)getPreferenceScreen().findPreference("log_by_distance");
            editPref.setText("0");
            editPref.setSelectable(false);
            editPref.setEnabled(false);
        }
        {
            ListPreference listPref = (ListPreference)getPreferenceScreen().findPreference("enable_bluetooth_gps_app_control");
            listPref.setValueIndex(0);
            listPref.setSelectable(false);
            listPref.setEnabled(false);
        }


		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// Result 0 means nothing changed; onSharedPreferenceChanged switches it to 1.
		setResult(0, null);

        Preference pref = findPreference("autostart_log");

        pref.setOnPreferenceClickListener(
        	    new AutoStartClickListener(this)
        );

		// initPhase true fills summaries and clamps values without showing any dialog.
		updateSummary("wp_log_interval_time",true);
		updateSummary("wp_timeout_time",true);
		updateSummary("wp_max_accuracy_radius",true);
		updateSummary("wp_skip_distance",true);
		updateSummary("log_by_distance",true);

		updateSummary("autostart_log", true);
		updateSummary("gps_fix_nr", true);
		updateSummary("gps_min_satellites", true);
		updateSummary("gps_min_snr", true);
		updateSummary("gps_led_notification",true);
		updateSummary("enable_bluetooth_gps_app_control",true);
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Listening only while resumed means writes made in onCreate never reach
		// onSharedPreferenceChanged.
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
	public void onBackPressed() {
		// A future auto-start with no running log asks whether to keep it. Yes and No go to
		// listeners that receive this activity, and Cancel leaves the screen open. Otherwise the
		// screen closes at once.
		if(!loggingActive && autoStartTime > System.currentTimeMillis()){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.D_T_Pref_Request_Auto_Start_Log);
			dialog.setMessage(R.string.D_M_Pref_Request_Auto_Start_Log);
			dialog.setPositiveButton(R.string.Yes, new AutoStartYesListener(this));
			dialog.setNeutralButton(R.string.Cancel, null);
			dialog.setNegativeButton(R.string.No, new AutoStartNoListener(this));
			dialog.show();
		}
		else{
			finish();
		}
	}


	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// The super result is ignored; true is returned only for text entries, which marks the
		// click as handled here.
		super.onPreferenceTreeClick(preferenceScreen, preference);
		boolean flag = false;

		Preference pref = findPreference(preference.getKey());

		if (pref instanceof EditTextPreference) {
			Editable text = ((EditTextPreference) pref).getEditText().getText();
			
			// Puts the cursor at the end of the current text so typing appends to it.
			android.text.Selection.setSelection(text, text.length());
			
			(((EditTextPreference) pref).getEditText()).setOnFocusChangeListener(
					new LogDistanceFocusListener(this)
					);
			flag = true;
		}

		return flag;
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		if (!resultChanged) {
			resultChanged = true;
			setResult(1, null);
		}

		updateSummary(key,false);		
	}


	/**
	 * Refreshes one preference's summary and applies its rules: auto-start shows the scheduled
	 * time or OFF, list entries show their label, and numeric text entries are clamped and given a
	 * unit. initPhase true suppresses the dialogs that a user edit would raise. While the listener
	 * is registered, writes made here through setValue or setText can trigger
	 * onSharedPreferenceChanged again for the written key.
	 */
	public void updateSummary(String key, boolean initPhase) {

		Preference pref = getPreferenceScreen().findPreference(key);

        if(key.equals("autostart_log")){
        	// A time at or before now reads OFF, so a schedule that has passed stops showing.
        	if(autoStartTime > System.currentTimeMillis()){
        		pref.setSummary    (DisplayUtils.formatDateTime(autoStartTime,dateTimeUnit,false,true,false));
        	}
        	else{
        		pref.setSummary(getString(R.string.OFF));
        	}
        }
        else{
			if (pref instanceof ListPreference) {
				ListPreference listPref = (ListPreference) pref;
	
				String summary = String.valueOf(listPref.getEntry());
				String value   = String.valueOf(listPref.getValue());
	
	
				// min SNR is only selectable when a min satellite count is set
				if(key.equals("gps_min_satellites") ){
					ListPreference listPrefSnr = (ListPreference)getPreferenceScreen().findPreference("gps_min_snr");
					if(listPrefSnr!=null){
						// Min satellites "0" locks min SNR and stores "0" for it; any other value
						// unlocks it.
						if(value.equals("0") ){
							listPrefSnr.setEnabled(false);
							listPrefSnr.setSelectable(false);
							listPrefSnr.setValue("0");
						}
						else{
							listPrefSnr.setEnabled(true);	
							listPrefSnr.setSelectable(true);
						}
					}
				}
	
	
				// A non-zero choice falls back to the first entry when the helper package is not
				// installed. Summary and value are read again after the reset so the label matches
				// the stored value.
				if(key.equals("enable_bluetooth_gps_app_control") && !value.equals("0")){
					if(!isBtGpsAppInstalled()){
						(((ListPreference)getPreferenceScreen().findPreference("enable_bluetooth_gps_app_control"))).setValueIndex(0);
						summary = String.valueOf(listPref.getEntry());
						value   = String.valueOf(listPref.getValue());
						if(!initPhase){
					   		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					   		dialog.setTitle(R.string.D_T_Bluetooth_GPS_App_not_found);
					   		dialog.setMessage(R.string.D_M_Bluetooth_GPS_App_not_found);
					   		dialog.setPositiveButton(R.string.OK,null);
					   		dialog.show();
						}
					}
				}
	
				pref.setSummary(summary);
			}
	
			if (pref instanceof EditTextPreference) {
				EditTextPreference editPref = (EditTextPreference) pref;
	
				String text = (String) ((EditTextPreference) editPref).getText();			
	
	
				// adjust log interval
				if (key.equals("wp_log_interval_time")) {
					// updateText is set when the stored text is not a whole number or is below 1,
					// so the clamped value gets written back.
					boolean updateText = false;
					int logInterval = 1;
					try {
						logInterval = Integer.parseInt(text);
					} catch (Exception e) {
						updateText = true;
					}
	
					// Example: text "0" parses to 0, which is raised to 1, written back and,
					// outside init, reported through ShowDialogs.
					if (logInterval < 1) {
						if(!initPhase){
							ShowDialogs.showInvalidLogInterval(this);
						}
						
						updateText = true;
						logInterval = 1;
					}
	
					text = String.valueOf(logInterval);
	
					if (updateText) {
						((EditTextPreference) getPreferenceScreen().findPreference("wp_log_interval_time")).setText(String.valueOf(logInterval));
						text = String.valueOf(logInterval);
					}
	
					//  check timeout
					EditTextPreference EditTextPreferenceToVerify = (EditTextPreference)getPreferenceScreen().findPreference("wp_timeout_time");
					int timeout = 1;
					try {
						timeout = Integer.parseInt(EditTextPreferenceToVerify.getText());
					} catch (Exception e) {
					}
					if(logInterval < timeout){
						if(logInterval > 0){
							EditTextPreferenceToVerify.setText(String.valueOf(logInterval));
						}
						else{
							EditTextPreferenceToVerify.setText("1");
						}
					}
	
	
					if(logInterval > 0){
						text += " " + getString(R.string.PFL_Minutes);
					}
					else{
						text = "30 " + getString(R.string.PFL_Seconds);
					}
				}
	
	
				// adjust timeout
				if (key.equals("wp_timeout_time")) {
					// Same parse-and-clamp rule as the interval: blank or non-numeric text and
					// values below 1 become 1.
					boolean updateText = false;
					int timeout = 1;
					try {
						timeout = Integer.parseInt(text);
					} catch (Exception e) {
						updateText = true;
					}
					if (timeout < 1) {
						updateText = true;
						timeout = 1;
					}
	
					text = String.valueOf(timeout);
	
					if (updateText) {
						((EditTextPreference) getPreferenceScreen().findPreference("wp_timeout_time")).setText(String.valueOf(timeout));
						text = String.valueOf(timeout);
					}
	
					//  check log interval
					EditTextPreference EditTextPreferenceToVerify = (EditTextPreference)getPreferenceScreen().findPreference("wp_log_interval_time");
					int logInterval = 1;
					try {
						logInterval = Integer.parseInt(EditTextPreferenceToVerify.getText());
					} catch (Exception e) {
					}
	
					// A timeout larger than the interval raises the interval to match; for
					// example, timeout 8 with interval 5 stores interval 8. A timeout of 1 never
					// changes it.
					if (timeout > logInterval) {
						if (timeout > 1) {
							EditTextPreferenceToVerify.setText(String.valueOf(timeout));
						}
					}
	
	
					text += " " + getString(R.string.PFL_Minutes);
				}
	
	
				// adjust max accuracy radius (WP)
				if (key.equals("wp_max_accuracy_radius")) {
					boolean belowFloor;
					try {
						// Blank, non-numeric or below-10 text all reset the radius to 10; for
						// example, "7" is shown as "10" plus the metres label.
						belowFloor = text.length() == 0 || Integer.parseInt(text) < 10;
					} catch (NumberFormatException e) {
						belowFloor = true;
					}
					if(belowFloor){
						((EditTextPreference) getPreferenceScreen().findPreference("wp_max_accuracy_radius")).setText("10");
						text = "10";
					}
					text += " " + getString(R.string.PFL_Meters);
				}
	
	
				// adjust skip distance (WP)
				if (key.equals("wp_skip_distance")) {
					// Only blank text is replaced by 0; any other text is shown as given.
					if (text.length() == 0) {
						((EditTextPreference) getPreferenceScreen().findPreference("wp_skip_distance")).setText("0");
						text = "0";
					}
					text += " " + getString(R.string.PFL_Meters);
				}
	
	
				// set Log-Distance (Track)
				if (key.equals("log_by_distance")) {
					if (text.length() == 0) {
						((EditTextPreference) getPreferenceScreen().findPreference("log_by_distance")).setText("0");
						text = "0";
					}
	
					if (text.equals("0")) {
						text = getResources().getString(R.string.OFF);
					} else {
						text += " " + getString(R.string.PFL_Meters);
						// show explanation
						if(logDistance == 0 && !initPhase){
					   		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					   		dialog.setTitle(R.string.D_T_Log_Distance_Setup);
					   		dialog.setMessage(R.string.D_M_Log_Distance_Setup);
					   		dialog.setPositiveButton(R.string.OK,null);
					   		dialog.show();
						}
					}
	
					// Read after any reset, so the stored string is not blank at this point.
					logDistance = Integer.valueOf(preferences.getString("log_by_distance", "0"));
				}
	
				editPref.setSummary(text);
			}
        }
	}


	/**
	 * Opens a dialog with date and time pickers preset to the scheduled auto-start, or to now when
	 * none is pending. OK, Reset and Cancel are wired to listeners that receive this activity, and
	 * OK also receives the two pickers. While logging is active, only a toast is shown.
	 */
	final void showAutoStartDialog() {

		if(!loggingActive){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.PFL_DlgT_Auto_Start);
	
	
	        LayoutInflater inflater = LayoutInflater.from(this);
	        View content = inflater.inflate(R.layout.preflogscheduledialog, null);
	
	        DatePicker datePicker  = (DatePicker) content.findViewById(R.id.datePicker);
	        Calendar calendar      = Calendar.getInstance();
			// A past or zero time is ignored, so the pickers start at the current date and time.
			if(autoStartTime > System.currentTimeMillis()){
		        calendar.setTimeInMillis(autoStartTime);
			}
	
		    final int year  = calendar.get(Calendar.YEAR);
		    final int month = calendar.get(Calendar.MONTH);
		    final int day   = calendar.get(Calendar.DAY_OF_MONTH);
	
		    final int hour   = calendar.get(Calendar.HOUR_OF_DAY);
		    final int minute = calendar.get(Calendar.MINUTE);
	
		    DatePickerHelper.styleDatePicker(datePicker);
		    datePicker.updateDate(year, month, day);
	        datePicker.clearFocus();
	
			TimePicker timePicker = (TimePicker)content.findViewById(R.id.timePicker);
	
			// Follows the device's 12-hour or 24-hour setting.
			if(DateFormat.is24HourFormat(this)){
				timePicker.setIs24HourView(true);
			}
			else{
				timePicker.setIs24HourView(false);
			}
			timePicker.setCurrentHour(hour);
			timePicker.setCurrentMinute(minute);
			timePicker.clearFocus();
	
			/* set buttons and listener */
			dialog.setPositiveButton(R.string.OK,new DateTimeConfirmListener(this,datePicker,timePicker));
			dialog.setNeutralButton(R.string.Reset,new AutoStartResetListener (this));
			dialog.setNegativeButton(R.string.Cancel,null);
	
			/* show dialog */
			AlertDialog alertDialog = dialog.create();
			
			// Setting the view on the created dialog with zero spacing lets the picker layout fill
			// it edge to edge.
			alertDialog.setView(content, 0, 0, 0, 0);
			
			alertDialog.show();
		}
		else{
			showToast(getString(R.string.T_auto_start_not_possible_while_logging));
		}

	}


	/**
	 * Updates the field, stores the schedule under autostart_log_time with a synchronous commit,
	 * and refreshes the auto-start summary.
	 */
	private void saveAutoStartTime(final long dateTimeTarget) {
		SharedPreferences.Editor editor = preferences.edit();
		autoStartTime = dateTimeTarget;
		editor.putLong("autostart_log_time", autoStartTime);
		editor.commit();
		updateSummary("autostart_log", false);
	}


	/**
	 * Looks up the helper package by name; a NameNotFoundException means it is absent.
	 */
	public boolean isBtGpsAppInstalled(){
        boolean installed = false;
          try{
        	   getPackageManager().getApplicationInfo("googoo.android.btgps",0);
        	   installed =  true;
        	 }
          catch(PackageManager.NameNotFoundException e){
        	  installed =  false;
        }
          
        return installed;          
    }


	private void showToast(String text){
		Toast.makeText(this,text, Toast.LENGTH_LONG).show();
	}
}
