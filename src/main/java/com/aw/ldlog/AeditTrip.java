/*
 * Edits the single stored trip row (id 1): its name, its description, four settings-override
 * indexes and, in sailing mode, sixteen boat and crew text fields. onCreate reads the "trip" and
 * "sailing_mode" extras. A new trip gets a timestamp ID and default texts, while an edited trip is
 * read back by loadTrip. Each sailing button opens a text dialog whose OK calls a setX method, and
 * that method stores the field and repaints its button through the matching updateXButton. OK runs
 * saveTrip and then finishWithResult, which returns result code 1 or 2 with a
 * "settingsOverridesChanged" extra. Templates are "#key:value" text files listed, read, written
 * and deleted through ExportFiles, behind a storage-permission check whose callback reopens the
 * requested dialog.
 */
package com.aw.ldlog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.ldlogFree.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The private String fields hold the sailing values, and the buttons only display them. Any code
 * that changes a value must also call its updateXButton, or use the setX wrapper, so the button
 * and the field stay in step. saveTrip and saveTemplate read the fields, never the button text.
 */
public class AeditTrip extends Activity {

	// Request codes to request external storage permission
	private static final int PERMISSION_REQUEST_EXPORT_TEMPLATE = 100;
	/**
	 * Request codes come back unchanged in onRequestPermissionsResult. After a grant, the load
	 * code reopens the load dialog and the save code reopens the export options dialog. Any other
	 * code only shows a toast asking the user to choose again.
	 */
	private static final int PERMISSION_REQUEST_LOAD_TEMPLATE = 101;
	private static final int PERMISSION_REQUEST_SAVE_TEMPLATE = 102;
	
	/**
	 * Passed as the category to every ExportFiles template call, and written after "#tpl:" as the
	 * first line of each saved template.
	 */
	private static final String TEMPLATE_CATEGORY = "trip";
	/**
	 * Passed with the category to listTemplateNames, readTemplateName and writeTemplate, and alone
	 * to findPresetFile, so listing, saving, loading and deleting all address the same template
	 * set.
	 */
	private static final int TEMPLATE_TYPE = 1;
	
	/**
	 * Both text inputs are saved directly from their current text. saveTrip reads them at OK time,
	 * and a template load can overwrite them.
	 */
	private EditText nameInput;
	private EditText descriptionInput;
	private TextView titleView;
	private TextView tripIdView;
	/**
	 * Sailing buttons show either the stored value with the active background, or the
	 * not-applicable string with the plain background when the value is empty.
	 */
	private Button boatNameButton;
	private Button callSignButton;
	private Button mmsiButton;
	private Button skipperButton;
	private Button coSkipperButton;
	private Button crewButton;
	private Button boatTypeButton;
	private Button harborFlagButton;
	private Button boatLengthButton;
	private Button boatWidthButton;
	private Button boatDraftButton;
	private Button mastHeightButton;
	private Button sailAreaButton;
	private Button engineTypeButton;
	private Button waterTankButton;
	private Button fuelTankButton;
	
	/**
	 * Also chooses the result code in finishWithResult (1 for edit, 2 for new). It decides whether
	 * saveTrip creates a fresh trip and route or only updates row 1.
	 */
	private int mode = 0;	// Mode: 0=new trip, >0=edit trip
	/**
	 * Starts from the "sailing_mode" extra. For a new trip it is replaced by the preference, and
	 * updateSailingVisibility may change it later. It controls the sailing section's visibility,
	 * whether saveTrip writes the s_ columns, and whether templates write or read sailing lines.
	 */
	private boolean sailingMode = false;
	/**
	 * An empty string means "not set". That is the state every sailing field starts in for a new
	 * trip, and the state that makes its button show the not-applicable text.
	 */
	private String boatName = "";
	private String callSign = "";
	private String mmsi = "";
	private String skipper = "";
	private String coSkipper = "";
	private String crew = "";
	private String boatType = "";
	private String harborFlag = "";
	private String boatLength = "";
	private String boatWidth = "";
	private String boatDraft = "";
	private String mastHeight = "";
	private String sailArea = "";
	private String engineType = "";
	private String waterTank = "";
	private String fuelTank = "";
	/**
	 * For a new trip this comes from NavFormat.formatFileTimestamp. In edit mode it comes from the
	 * trip_id column. It is shown as "ID: …" and is the last fallback for a template name.
	 */
	private String tripId = "";
	/**
	 * Counts storage-permission denials for the life of this activity instance. From the second
	 * denial on, the retry dialog shows the long message and an App Settings button.
	 */
	private int deniedCount = 0;
	
	// Trip settings override variables
	// Each one of these integers is an index into the matching preference
	// array (distance/speed units, position units, date/time units, sailing mode).
	// A value of -1 means no override but use the default value
	private int[] settings = {-1, -1, -1, -1};
	/**
	 * Set to true by every call of updateSettingsLabel, even when all four indexes end up at -1.
	 * It reaches the caller as the "settingsOverridesChanged" extra, and it stays false if no
	 * override was loaded, loaded from a template or chosen.
	 */
	private boolean settingsOverridden = false;
	
	
	/**
	 * Setup order matters: extras first, then layout and a default RESULT_CANCELED, then view
	 * lookups. After that come the new-trip defaults or the edit title, the sailing section's
	 * visibility, and only then loadTrip, since loading fills views that must already be found.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SharedPreferences preferences;
		Bundle b;
		
		super.onCreate(savedInstanceState);
		// With no extras, mode stays 0 and sailingMode false, so the activity behaves as "new
		// trip".
		b = getIntent().getExtras();
		if (b != null) {
			mode = b.getInt("trip", 0);
			sailingMode = b.getBoolean("sailing_mode", false);
		}
		// Keeps the soft keyboard closed when the screen opens, even though the name field is the
		// first editable view. The dialogs later force it open through their own focus listeners.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.edittrip);
		// Back, Cancel and a missing trip row all finish with this canceled result. Only
		// finishWithResult replaces it.
		setResult(RESULT_CANCELED, null);

		// Point pointers to the different UI elements
		nameInput = (EditText) findViewById(R.id.ETname);
		descriptionInput = (EditText) findViewById(R.id.ETdescription);
		titleView = (TextView) findViewById(R.id.TVtitle);
		tripIdView = (TextView) findViewById(R.id.TVtrip_id);
		findViewById(R.id.Bok);
		
		boatNameButton = (Button) findViewById(R.id.BsBoatName);
		callSignButton = (Button) findViewById(R.id.BsCallSign);
		mmsiButton = (Button) findViewById(R.id.BsMMSI);
		skipperButton = (Button) findViewById(R.id.BsSkipper);
		coSkipperButton = (Button) findViewById(R.id.BsCoSkipper);
		crewButton = (Button) findViewById(R.id.BsCrew);
		boatTypeButton = (Button) findViewById(R.id.BsBoatType);
		harborFlagButton = (Button) findViewById(R.id.BsHarborFlag);
		boatLengthButton = (Button) findViewById(R.id.BsBoatLength);
		boatWidthButton = (Button) findViewById(R.id.BsBoatWidth);
		boatDraftButton = (Button) findViewById(R.id.BsBoatDraft);
		mastHeightButton = (Button) findViewById(R.id.BsMastHeight);
		sailAreaButton = (Button) findViewById(R.id.BsSailArea);
		engineTypeButton = (Button) findViewById(R.id.BsEngineType);
		waterTankButton = (Button) findViewById(R.id.BsWaterTank);
		fuelTankButton = (Button) findViewById(R.id.BsFuelTank);
		
		// The template and settings-override rows are made visible in both modes. Only the sailing
		// section's visibility depends on state.
		findViewById(R.id.tlTemplateOptions).setVisibility(View.VISIBLE);
		findViewById(R.id.tlSettingsOverride).setVisibility(View.VISIBLE);
		
		// Init fields
		if (mode == 0) {		// New trip - get default values
			// The cast selects the overload that takes a Long. The resulting string is also used
			// in the default name and in the ID label.
			tripId = NavFormat.formatFileTimestamp((Long) null);
			titleView.setText(R.string.Ti_new_Trip);
			// The default name is the Trip string, a space and the ID. The user can edit it before
			// saving.
			nameInput.setText(getString(R.string.Trip) + " " + tripId);
			descriptionInput.setText(R.string.tripDefDesc);
			
			// Get Sailing Mode preference that determines whether 
			// SAILING Features are enabled for newly created trips.
			// If SAILING features are enabled then Sailing Settings
			// like boatname, crew members, sail area, etc. are shown
			// by default and the user can specify these settings
			// according to their needs.
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The preference is stored as a string and parsed to an int. Only the value 1 enables
			// sailing, so "0" or any other number leaves the sailing section hidden.
			if (Integer.valueOf(preferences.getString("enable_sailing_features", String.valueOf(0))) == 1) {
				sailingMode = true;
			} else {
				sailingMode = false;
			}
			
		} else {				// Edit trip
			// In edit mode sailingMode keeps the value passed in the "sailing_mode" extra, and is
			// not re-read from the preference.
			titleView.setText(R.string.Ti_Edit_Trip);
		}
		
		// Visibility is decided before loadTrip runs. A sailing override loaded from the row
		// changes the settings label but does not re-run updateSailingVisibility.
		if (sailingMode) {
			findViewById(R.id.tlSailingSettings).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.tlSailingSettings).setVisibility(View.GONE);
		}
		
		// loadTrip may replace tripId and may call finish() when row 1 is missing. The ID label is
		// written afterwards so it shows the stored ID.
		if (mode > 0) {
			loadTrip();
		}
		tripIdView.setText("ID: " + tripId);
	}
	
	
	/** Updates background and text of SBoatName button to represent status of selection **/
	private void updateBoatNameButton(String name) {
		if (name.equals("")) {
			boatNameButton.setText(getString(R.string.WP_S_not_applicable));
			boatNameButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			boatNameButton.setText(name);
			boatNameButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SCallSign button to represent status of selection **/
	private void updateCallSignButton(String name) {
		if (name.equals("")) {
			callSignButton.setText(getString(R.string.WP_S_not_applicable));
			callSignButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			callSignButton.setText(name);
			callSignButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SMMSI button to represent status of selection **/
	private void updateMmsiButton(String name) {
		if (name.equals("")) {
			mmsiButton.setText(getString(R.string.WP_S_not_applicable));
			mmsiButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			mmsiButton.setText(name);
			mmsiButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SSkipper button to represent status of selection **/
	private void updateSkipperButton(String name) {
		if (name.equals("")) {
			skipperButton.setText(getString(R.string.WP_S_not_applicable));
			skipperButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			skipperButton.setText(name);
			skipperButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SWaterTank button to represent status of selection **/
	private void updateWaterTankButton(String name) {
		if (name.equals("")) {
			waterTankButton.setText(getString(R.string.WP_S_not_applicable));
			waterTankButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			waterTankButton.setText(name);
			waterTankButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SCoSkipper button to represent status of selection **/
	private void updateCoSkipperButton(String name) {
		if (name.equals("")) {
			coSkipperButton.setText(getString(R.string.WP_S_not_applicable));
			coSkipperButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			coSkipperButton.setText(name);
			coSkipperButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SCrew button to represent status of selection **/
	private void updateCrewButton(String name) {
		if (name.equals("")) {
			crewButton.setText(getString(R.string.WP_S_not_applicable));
			crewButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			// Only the displayed text is tidied; the crew field keeps whatever form setCrew,
			// loadTrip or loadTemplate stored.
			crewButton.setText(ExportFiles.tidyCommas(name));
			crewButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SBoatType button to represent status of selection **/
	private void updateBoatTypeButton(String name) {
		if (name.equals("")) {
			boatTypeButton.setText(getString(R.string.WP_S_not_applicable));
			boatTypeButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			boatTypeButton.setText(name);
			boatTypeButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SHarborFlag button to represent status of selection **/
	private void updateHarborFlagButton(String name) {
		if (name.equals("")) {
			harborFlagButton.setText(getString(R.string.WP_S_not_applicable));
			harborFlagButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			harborFlagButton.setText(name);
			harborFlagButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SLength button to represent status of selection **/
	private void updateBoatLengthButton(String name) {
		if (name.equals("")) {
			boatLengthButton.setText(getString(R.string.WP_S_not_applicable));
			boatLengthButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			boatLengthButton.setText(name);
			boatLengthButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SBoatWidth button to represent status of selection **/
	private void updateBoatWidthButton(String name) {
		if (name.equals("")) {
			boatWidthButton.setText(getString(R.string.WP_S_not_applicable));
			boatWidthButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			boatWidthButton.setText(name);
			boatWidthButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SBoatDraft button to represent status of selection **/
	private void updateBoatDraftButton(String name) {
		if (name.equals("")) {
			boatDraftButton.setText(getString(R.string.WP_S_not_applicable));
			boatDraftButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			boatDraftButton.setText(name);
			boatDraftButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SMastHeight button to represent status of selection **/
	private void updateMastHeightButton(String name) {
		if (name.equals("")) {
			mastHeightButton.setText(getString(R.string.WP_S_not_applicable));
			mastHeightButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			mastHeightButton.setText(name);
			mastHeightButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SSailArea button to represent status of selection **/
	private void updateSailAreaButton(String name) {
		if (name.equals("")) {
			sailAreaButton.setText(getString(R.string.WP_S_not_applicable));
			sailAreaButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			sailAreaButton.setText(name);
			sailAreaButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SEngineType button to represent status of selection **/
	private void updateEngineTypeButton(String name) {
		if (name.equals("")) {
			engineTypeButton.setText(getString(R.string.WP_S_not_applicable));
			engineTypeButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			engineTypeButton.setText(name);
			engineTypeButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Updates background and text of SFuelTank button to represent status of selection **/
	private void updateFuelTankButton(String name) {
		if (name.equals("")) {
			fuelTankButton.setText(getString(R.string.WP_S_not_applicable));
			fuelTankButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			fuelTankButton.setText(name);
			fuelTankButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}

	
	/** Method to set and update sailing mode specific Settings **/
	private void setBoatName(String name) {
		// The dialogs' OK buttons go through these setters, so the stored value and its button
		// change together. loadTrip and loadTemplate assign the fields and call the update methods
		// directly instead.
		boatName = name;
		updateBoatNameButton(boatName);
	}
	private void setCallSign(String name) {
		callSign = name;
		updateCallSignButton(callSign);
	}
	private void setMmsi(String name) {
		mmsi = name;
		updateMmsiButton(mmsi);
	}
	private void setSkipper(String name) {
		skipper = name;
		updateSkipperButton(skipper);
	}
	private void setWaterTank(String name) {
		waterTank = name;
		updateWaterTankButton(waterTank);
	}
	private void setCoSkipper(String name) {
		coSkipper = name;
		updateCoSkipperButton(coSkipper);
	}
	private void setCrew(String name) {
		// Crew typed in the dialog is stored in the form returned by
		// ExportFiles.formatCommaSeparated. That normalized string is what saveTrip and
		// saveTemplate write.
		crew = ExportFiles.formatCommaSeparated(name);
		updateCrewButton(crew);
	}
	private void setBoatType(String name) {
		boatType = name;
		updateBoatTypeButton(boatType);
	}
	private void setHarborFlag(String name) {
		harborFlag = name;
		updateHarborFlagButton(harborFlag);
	}
	private void setBoatLength(String name) {
		boatLength = name;
		updateBoatLengthButton(boatLength);
	}
	private void setBoatWidth(String name) {
		boatWidth = name;
		updateBoatWidthButton(boatWidth);
	}
	private void setBoatDraft(String name) {
		boatDraft = name;
		updateBoatDraftButton(boatDraft);
	}
	private void setMastHeight(String name) {
		mastHeight = name;
		updateMastHeightButton(mastHeight);
	}
	private void setSailArea(String name) {
		sailArea = name;
		updateSailAreaButton(sailArea);
	}
	private void setEngineType(String name) {
		engineType = name;
		updateEngineTypeButton(engineType);
	}
	private void setFuelTank(String name) {
		fuelTank = name;
		updateFuelTankButton(fuelTank);
	}
	
	
	/** Method called when Cancel button is clicked **/
	public void BclickCancel(View view) {
		// Finish, go back to previous page
		hideKeyboard(view);
		// Nothing is written to the database on this path. The result stays RESULT_CANCELED from
		// onCreate.
		finish();
	}

	
	/** Method called when Load Template button is clicked **/
	public void BclickLoadTemplate(View view) {
		// Show load template dialog
		showLoadTemplateDialog();
	}

	
	/** Method called when Ok button is clicked **/
	public void BclickOk(View view) {
		// The keyboard is hidden with the clicked view's window token before saving, because
		// saveAndFinish ends the activity.
		hideKeyboard(view);
		saveAndFinish();		
	}

	
	/** Method called when SBoatDraft button is clicked **/
	public void BclickSBoatDraft(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		// Focus is dropped from both text inputs before the dialog opens, so closing the dialog
		// does not hand focus back to a field and raise the keyboard.
		descriptionInput.clearFocus();
		showBoatDraftDialog();
	}

	
	/** Method called when SBoatLength button is clicked **/
	public void BclickSBoatLength(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		showBoatLengthDialog();
	}

	
	/** Method called when SBoatName button is clicked **/
	public void BclickSBoatName(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		
		showBoatNameDialog();
	}

	
	/** Method called when SBoatType button is clicked **/
	public void BclickSBoatType(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		
		showBoatTypeDialog();
	}

	
	/** Method called when SBoatWidth button is clicked **/
	public void BclickSBoatWidth(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		
		showBoatWidthDialog();
	}

	
	/** Method called when SCallSign button is clicked **/
	public void BclickSCallSign(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		
		showCallSignDialog();
	}

	
	/** Method called when SCoSkipper button is clicked **/
	public void BclickSCoSkipper(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		
		showCoSkipperDialog();
	}

	
	/** Method called when SCrew button is clicked **/
	public void BclickSCrew(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		
		showCrewDialog();
	}

	
	/** Method called when SEngineType button is clicked **/
	public void BclickSEngineType(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		
		showEngineTypeDialog();
	}

	
	/** Method called when SFuelTank button is clicked **/
	public void BclickSFuelTank(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		
		showFuelTankDialog();
	}

	
	/** Method called when SHarborFlag button is clicked **/
	public void BclickSHarborFlag(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		
		showHarborFlagDialog();
	}
	
	
	/** Method called when SMMSI button is clicked **/
	public void BclickSMMSI(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		
		showMmsiDialog();
	}

	
	/** Method called when SMastHeight button is clicked **/
	public void BclickSMastHeight(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		
		showMastHeightDialog();
	}

	
	/** Method called when SSailArea button is clicked **/
	public void BclickSSailArea(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		
		showSailAreaDialog();
	}

	
	@Override
	public void onBackPressed() {
		// Back behaves like Cancel without hiding the keyboard. Unsaved edits are dropped and the
		// canceled result is kept.
		finish();
	}

	
	/** Method called when SSkipper button is clicked **/
	public void BclickSSkipper(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		
		showSkipperDialog();
	}

	
	/** Method called when SWaterTank button is clicked **/
	public void BclickSWaterTank(View view) {
		// Clear focus on input fields that would show keyboard
		nameInput.clearFocus();
		descriptionInput.clearFocus();
		
		showWaterTankDialog();
	}

	
	/** Method called when SaveAsTemplate button is clicked **/
	public void BclickSaveAsTemplate(View view) {
		// Show export options dialog
		showExportOptionsDialog();
	}

	
	/** Method called when Settings button is clicked **/
	public void BclickSettingsOverride(View view) {
		// While the hint is enabled, the hint dialog is shown instead, and its OK button opens the
		// settings dialog. Once the user ticks "do not show again", this click opens the settings
		// dialog directly.
		if (!shouldShowSettingsHint()) {
			// Show settings dialog
			showSettingsDialog();
		}
	}


	/** Method that determines whether to show settings hint dialog **/
	private boolean shouldShowSettingsHint() {
		SharedPreferences preferences;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(AeditTrip.this);
		// The missing-key default "yes" means the hint is shown until saveSettingsHintPref stores
		// "no".
		if ( preferences.getString("changeTripSettingsHint", "yes").equals("yes") ) {
			showSettingsHintDialog();
			return true;
		} else {
			return false;
		}
	}
	
	
	/** Saves or updates current values as a Trip record with ID = 1 **/
	private void saveTrip() {
		// Writes the current screen into row id 1 of the trip table, and for a new trip first
		// creates the trip and route records.
		SQLiteDatabase db;
		ContentValues values;
		
		// For a new trip, resetDatabase is called on the application object before the writable
		// database is fetched, so the creation calls below run on the database as it stands after
		// that call.
		if (mode == 0) {
			((App) getApplication()).resetDatabase();
		}
		db = ((App) getApplication()).getDatabase().getWritableDatabase();
		if (db != null) {
			if (mode == 0) {
				// Create trip and new route upon creation of new Trip
				TripDatabase.createTrip(db, tripId, getString(R.string.Trip), getString(R.string.tripDefDesc));
				TripDatabase.createRoute(db, getString(R.string.Route), getString(R.string.routeDefDesc));
				
				// These two FreeVersionDialogs counters are reset only when a new trip is created,
				// not when an existing trip is edited.
				FreeVersionDialogs.resetTripDestCount(this);
				FreeVersionDialogs.resetCompassCalls(this);
			}
			// setTransactionSuccessful is reached only if the update does not throw.
			// endTransaction in the finally block then commits, or rolls back when that flag was
			// not set.
			db.beginTransaction();
			try {
				values= new ContentValues();
				values.put("name", String.valueOf(nameInput.getText()));
				values.put("desc", String.valueOf(descriptionInput.getText()));
				// Serialized as four comma-joined ints; for example, {-1, 2, -1, 1} becomes
				// "-1,2,-1,1". loadTrip and loadTemplate parse this same form back.
				values.put("settings", String.valueOf(settings[0]) + "," + String.valueOf(settings[1]) + "," + String.valueOf(settings[2]) + "," + String.valueOf(settings[3]));
				// With sailing mode off the s_ columns are left out of the update, so whatever
				// values the row already holds stay in place.
				if (sailingMode) {
					values.put("s_boatname", boatName);
					values.put("s_callsign", callSign);
					values.put("s_mmsi", mmsi);
					values.put("s_skipper", skipper);
					values.put("s_coskipper", coSkipper);
					values.put("s_crew", crew);
					values.put("s_boattype", boatType);
					values.put("s_harborflag", harborFlag);
					values.put("s_boatlength", boatLength);
					values.put("s_boatwidth", boatWidth);
					values.put("s_boatdraft", boatDraft);
					values.put("s_mastheight", mastHeight);
					values.put("s_sailarea", sailArea);
					values.put("s_enginetype", engineType);
					values.put("s_watertank", waterTank);
					values.put("s_fueltank", fuelTank);
				}
				// The row is always addressed by id 1, matching the query in loadTrip, so this
				// screen only ever edits that one trip record.
				db.update("trip", values, "id=?", new String[] { "1" });
				db.setTransactionSuccessful();
				
			} catch (Exception e) {
				
			} finally {
				db.endTransaction();
			}
		}
	}

	/** Loads an existing Trip **/
	private void loadTrip() {
		// Fills the name, description, trip ID, settings overrides and all sixteen sailing fields
		// from row 1. If there is no row it closes the screen.
		SQLiteDatabase db;
		
		// The read is wrapped in a transaction like saveTrip. The empty catch means a failed read
		// leaves the defaults set so far on screen.
		db = ((App) getApplication()).getDatabase().getReadableDatabase();
		if (db != null) {
			db.beginTransaction();
			Cursor q = null;
			try {
				q = db.rawQuery("SELECT * FROM trip WHERE id=1 LIMIT 1", null);
				if (q.moveToFirst()) {
					nameInput.setText(q.getString(q.getColumnIndex("name")));
					descriptionInput.setText(q.getString(q.getColumnIndex("desc")));
					tripId = q.getString(q.getColumnIndex("trip_id"));
					
					// Get settings overrides (if applicable)
					String settingsString = q.getString(q.getColumnIndex("settings")).trim();
					if (!settingsString.equals("")) {
						String[] settingsFromString = settingsString.split(",");
						// A split result of any length other than four leaves the overrides
						// untouched. Because Java's split drops trailing empty strings, "1,2,3,"
						// yields three parts and is ignored in the same way.
						if (settingsFromString.length == 4) {
							for (int i = 0; i < settingsFromString.length; i++) {
								try {
									settings[i] = Integer.parseInt(settingsFromString[i].trim());
								} catch (NumberFormatException e) {
									settings[i] = -1;
								}
							}
							updateSettingsLabel();	// Update settings label and set settings overridden flag to true;
						}
					}
					
					// Try getting Sailing mode specific Settings
					boatName = q.getString(q.getColumnIndex("s_boatname"));
					updateBoatNameButton(boatName);
					callSign = q.getString(q.getColumnIndex("s_callsign"));
					updateCallSignButton(callSign);
					mmsi = q.getString(q.getColumnIndex("s_mmsi"));
					updateMmsiButton(mmsi);
					skipper = q.getString(q.getColumnIndex("s_skipper"));
					updateSkipperButton(skipper);
					coSkipper = q.getString(q.getColumnIndex("s_coskipper"));
					updateCoSkipperButton(coSkipper);
					crew = q.getString(q.getColumnIndex("s_crew"));
					updateCrewButton(crew);
					boatType = q.getString(q.getColumnIndex("s_boattype"));
					updateBoatTypeButton(boatType);
					harborFlag = q.getString(q.getColumnIndex("s_harborflag"));
					updateHarborFlagButton(harborFlag);
					boatLength = q.getString(q.getColumnIndex("s_boatlength"));
					updateBoatLengthButton(boatLength);
					boatWidth = q.getString(q.getColumnIndex("s_boatwidth"));
					updateBoatWidthButton(boatWidth);
					boatDraft = q.getString(q.getColumnIndex("s_boatdraft"));
					updateBoatDraftButton(boatDraft);
					mastHeight = q.getString(q.getColumnIndex("s_mastheight"));
					updateMastHeightButton(mastHeight);
					sailArea = q.getString(q.getColumnIndex("s_sailarea"));
					updateSailAreaButton(sailArea);
					engineType = q.getString(q.getColumnIndex("s_enginetype"));
					updateEngineTypeButton(engineType);
					waterTank = q.getString(q.getColumnIndex("s_watertank"));
					updateWaterTankButton(waterTank);
					fuelTank = q.getString(q.getColumnIndex("s_fueltank"));
					updateFuelTankButton(fuelTank);
					
				} else {
					// No trip found - close the editor
					q.close();
					finish();
				}
				q.close();
				db.setTransactionSuccessful();
			} catch (Exception e) {
				
			} finally {
				db.endTransaction();
			}
		}
	}
	

	/**
	 * Result code 1 tells the caller an existing trip was edited, and 2 that a new one was
	 * created. Both carry the overrides flag, so the caller can tell whether settings were
	 * touched.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("settingsOverridesChanged", settingsOverridden);
		if (mode > 0) {
			setResult(1, intent);
		} else {
			setResult(2, intent);
		}
		finish();		
	}

	
	/** saveAndFinish method simply gets the values stored in the input fields, stores these to the database and finishes the activity */
	private void saveAndFinish() {
		saveTrip();
		finishWithResult();
	}
	

	/**
	 * Shows a dialog displaying the various available trip setting overrides and allows for
	 * a selection for modification, allows for reset to default value and displays current
	 * value.
	 */
	@SuppressWarnings("deprecation")
	private void showSettingsDialog() {
		// Opens the list of the four override settings, each showing its current choice. Tapping
		// one opens that setting's single-choice dialog.
		AlertDialog.Builder alertDialogBuilder;
		
		// Each label starts as the "default" text. It is replaced by the array entry at the stored
		// index when the index is 0 or more; for example, settings[1] = 2 shows the third entry of
		// units_position.
		String unitsDistSpeed = getString(R.string.trip_setting_override_default);
		if (settings[0] > -1) {
			String[] arrayString = getResources().getStringArray(R.array.units_dist_speed);
			unitsDistSpeed = arrayString[settings[0]];
		}
		String unitsPos = getString(R.string.trip_setting_override_default);
		if (settings[1] > -1) {
			String[] arrayString = getResources().getStringArray(R.array.units_position);
			unitsPos = arrayString[settings[1]];
		}
		String unitsDateTime = getString(R.string.trip_setting_override_default);
		if (settings[2] > -1) {
			String[] arrayString = getResources().getStringArray(R.array.units_datetime);
			unitsDateTime = arrayString[settings[2]];
		}
		// This local String shadows the boolean field inside this method and only carries the
		// label for the fourth row.
		String sailingMode = getString(R.string.trip_setting_override_default);
		if (settings[3] > -1) {
			String[] arrayString = getResources().getStringArray(R.array.enable_sailing_features);
			sailingMode = arrayString[settings[3]];
		}
		// Each item is the setting title, a line break and its current value. The list position
		// matches the settings index.
		final CharSequence[] itemsWithSail = {getString(R.string.PFM_Units_Distance_Speed) + "\n" + unitsDistSpeed,
				getString(R.string.PFM_Units_Position) + "\n" + unitsPos,
				getString(R.string.PFM_Units_Date_Time) + "\n" + unitsDateTime,
				getString(R.string.PFM_Sailing_Mode) + "\n" + sailingMode};
		final CharSequence[] itemsNoSail = {getString(R.string.PFM_Units_Distance_Speed) + "\n" + unitsDistSpeed,
				getString(R.string.PFM_Units_Position) + "\n" + unitsPos,
				getString(R.string.PFM_Units_Date_Time) + "\n" + unitsDateTime};

		// Create Dialog
		alertDialogBuilder = new AlertDialog.Builder(this);
		// The tapped position goes straight to showUnitChoiceDialog as its selector: 0
		// distance/speed, 1 position, 2 date/time, 3 sailing mode.
		alertDialogBuilder.setTitle(R.string.CM_Trip_Settings).setItems(itemsWithSail, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showUnitChoiceDialog(which);
				dialog.dismiss();
			}
		});
		// OK only closes the list. Choices are stored as soon as they are picked in the
		// sub-dialog, not here.
		alertDialogBuilder.setPositiveButton(R.string.OK, null);
		alertDialogBuilder.show();
	}


	/** Shows a single choice dialog for the selected settings override, first item being the default value **/
	@SuppressWarnings("deprecation")
	private void showUnitChoiceDialog(final int which) {
		// Builds, for one override index, a choice list whose first entry is "default" and whose
		// other entries are the preference array shifted down by one.
		AlertDialog.Builder builder;
		String[] items;
		int checkedItem;
		
		if (which == 0) {
			// The displayed list has the "default" entry prepended, so the stored index is shifted
			// up by one: -1 checks "default" at 0, and settings[0] = 2 checks position 3.
			checkedItem = settings[0] + 1;
			String[] itemsString = getResources().getStringArray(R.array.units_dist_speed);
			items = new String[itemsString.length + 1];
			items[0] = getString(R.string.trip_setting_override_default);
			// Copies the array one slot down, so array entry i appears at list position i + 1.
			for (int i = 0; i < itemsString.length; i++) {
				items[i + 1] = itemsString[i];
			}
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.PFM_Units_Distance_Speed));
			builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The reverse shift: picking position 0 stores -1 (no override), and picking
					// position 3 stores 2.
					settings[0] = which - 1;
					updateSettingsLabel();
					dialog.dismiss();
					// The settings list is reopened so it shows the new value. Cancel reopens it
					// too, and leaves the stored index unchanged.
					showSettingsDialog();
				}
			});
			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showSettingsDialog();
				}
			});
			builder.show();
		} else if (which == 1) {
			checkedItem = settings[1] + 1;
			String[] itemsString = getResources().getStringArray(R.array.units_position);
			items = new String[itemsString.length + 1];
			items[0] = getString(R.string.trip_setting_override_default);
			for (int i = 0; i < itemsString.length; i++) {
				items[i + 1] = itemsString[i];
			}
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.PFM_Units_Position));
			builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					settings[1] = which - 1;
					updateSettingsLabel();
					dialog.dismiss();
					showSettingsDialog();
				}
			});
			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showSettingsDialog();
				}
			});
			builder.show();
		} else if (which == 2) {
			checkedItem = settings[2] + 1;
			String[] itemsString = getResources().getStringArray(R.array.units_datetime);
			items = new String[itemsString.length + 1];
			items[0] = getString(R.string.trip_setting_override_default);
			for (int i = 0; i < itemsString.length; i++) {
				items[i + 1] = itemsString[i];
			}
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.PFM_Units_Date_Time));
			builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					settings[2] = which - 1;
					updateSettingsLabel();
					dialog.dismiss();
					showSettingsDialog();
				}
			});
			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showSettingsDialog();
				}
			});
			builder.show();
		} else if (which == 3) {
			// Same shift as the other three branches, over the sailing feature array.
			checkedItem = settings[3] + 1;
			String[] itemsString = getResources().getStringArray(R.array.enable_sailing_features);
			items = new String[itemsString.length + 1];
			items[0] = getString(R.string.trip_setting_override_default);
			for (int i = 0; i < itemsString.length; i++) {
				items[i + 1] = itemsString[i];
			}
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.PFM_Sailing_Mode));
			builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					settings[3] = which - 1;
					// The sailing section is shown or hidden before the label refresh, so a change
					// takes effect on screen at once and also decides what saveTrip and
					// saveTemplate write.
					updateSailingVisibility();
					updateSettingsLabel();
					dialog.dismiss();
					showSettingsDialog();
				}
			});
			builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showSettingsDialog();
				}
			});
			builder.show();
		}
	}


	/** Show or hide certain sections based on sailingMode value **/
	private void updateSailingVisibility() {
		// Override 1 turns sailing on and 0 turns it off. -1 falls back to the
		// "enable_sailing_features" preference, parsed as in onCreate; any other value leaves
		// sailingMode and the section as they are.
		if (settings[3] == 1) {
			sailingMode = true;
			findViewById(R.id.tlSailingSettings).setVisibility(View.VISIBLE);
		} else if (settings[3] == 0) {
			sailingMode = false;
			findViewById(R.id.tlSailingSettings).setVisibility(View.GONE);
		} else if (settings[3] == -1) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			if (Integer.valueOf((preferences.getString("enable_sailing_features", String.valueOf(0)))) == 1) {
				sailingMode = true;
				findViewById(R.id.tlSailingSettings).setVisibility(View.VISIBLE);
			} else {
				sailingMode = false;
				findViewById(R.id.tlSailingSettings).setVisibility(View.GONE);
			}
		}
	}

	
	/** Updates the settings override button to represent the current overridden settings */
	private void updateSettingsLabel() {
		// The button shows only one of two fixed labels. The joined list of overridden setting
		// names decides which: an empty list gives the default text and plain background, anything
		// else the custom text and active background. Example: {-1, 0, -1, 1} lists two names, so
		// the button turns active.
		String settingLabel = "";
		String overrideLabel = "";
		Button settingsOverrideButton = (Button) findViewById(R.id.Bsettings);
		
		if (settings[0] >= 0) {
			settingLabel = settingLabel + getString(R.string.PFM_Units_Distance_Speed);
		}
		if (settings[1] >= 0) {
			// A separator is added only when an earlier name is already present, so the list never
			// starts with ", ".
			if (settingLabel.length() > 0) {
				settingLabel = settingLabel + ", ";
			}
			settingLabel = settingLabel + getString(R.string.PFM_Units_Position);
		}
		if (settings[2] >= 0) {
			if (settingLabel.length() > 0) {
				settingLabel = settingLabel + ", ";
			}
			settingLabel = settingLabel + getString(R.string.PFM_Units_Date_Time);
		}
		if (settings[3] >= 0) {
			if (settingLabel.length() > 0) {
				settingLabel = settingLabel + ", ";
			}
			settingLabel = settingLabel + getString(R.string.PFM_Sailing_Mode);
		}
		
		if (settingLabel.equals("")) {
			overrideLabel = getString(R.string.trip_setting_override_default);
			settingsOverrideButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		} else {
			overrideLabel = getString(R.string.Trip_Settings_custom);
			settingsOverrideButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
		settingsOverrideButton.setText(overrideLabel);
		// Set on every call, so loading a trip or template with overrides also reports a change to
		// the caller.
		settingsOverridden = true;
	}

	
	/**
	 * Shows a dialog listing the available trip templates to load, with an option to delete templates
	 */
	private void showLoadTemplateDialog() {
		// When permission is missing, the request runs asynchronously and this returns false. The
		// dialog is then reopened from onRequestPermissionsResult after a grant.
		if (requestStoragePermission(PERMISSION_REQUEST_LOAD_TEMPLATE)) {
			final String[] templateNames;
			// Get list of templates
			templateNames = ExportFiles.listTemplateNames(TEMPLATE_CATEGORY, TEMPLATE_TYPE);
			if (templateNames.length > 0) {
				if (!templateNames[0].equals("false")) {
					// Prepare string arrays
					String[] templateTitles;
					templateTitles = new String[templateNames.length];
					List<String> templateTitlesList = new ArrayList<String>();
					List<String> templateNamesList = new ArrayList<String>();

					// Get template titles
					for (int i = 0; i < templateNames.length; i++) {
						// Entries whose title reads back empty are skipped in both lists together,
						// so positions stay aligned. Example: names [a, b, c] with titles ["A",
						// "", "C"] give titles [A, C] and names [a, c], and tapping the second
						// title loads c.
						templateTitles[i] = ExportFiles.readTemplateName(TEMPLATE_CATEGORY, TEMPLATE_TYPE, templateNames[i]);
						if (!templateTitles[i].equals("")) {
							templateTitlesList.add(templateTitles[i]);
							templateNamesList.add(templateNames[i]);
						}
					}
					// If every title was empty, the "no templates" toast is shown instead of an
					// empty dialog.
					if (templateTitlesList.size() > 0) {
						// Convert lists to Strings arrays for Dialog purposes
						final String[] templateNamesArray = templateNamesList.toArray(new String[templateNamesList.size()]);
						final String[] templateTitlesArray = templateTitlesList.toArray(new String[templateTitlesList.size()]);

						// Create dialog
						AlertDialog alertDialog;
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
						alertDialogBuilder.setTitle(getString(R.string.D_T_Load_Logbook_Template));
						alertDialogBuilder.setItems(templateTitlesArray, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								loadTemplate(templateNamesArray[which]);
								dialog.dismiss();
							}
						});
						alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
						// The neutral button closes this list and opens the delete list. A
						// successful delete comes back here with a fresh listing.
						alertDialogBuilder.setNeutralButton(R.string.Clean, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								showDeleteTemplateDialog();
							}
						});
						alertDialog = alertDialogBuilder.create();
						alertDialog.show();
					} else {
						showToast(getString(R.string.T_no_templates_available));
					}
				} else {
					showToast(getString(R.string.T_getting_templates_list_failed));
				}
			} else {
				showToast(getString(R.string.T_no_templates_available));
			}
		}
	}


	/**
	 * Shows a dialog letting the user choose what a saved template includes
	 */
	@SuppressWarnings("deprecation")
	private void showExportOptionsDialog() {
		// Gated the same way as loading. After a grant, onRequestPermissionsResult calls this
		// method again.
		if (requestStoragePermission(PERMISSION_REQUEST_SAVE_TEMPLATE)) {
			AlertDialog.Builder alertDialogBuilder;
			
			if (sailingMode) {
				final CharSequence[] items = {getString(R.string.CM_Template_Trip_Export_Setting_Desc_Logbook), 
						getString(R.string.CM_Template_Trip_Export_Settings_Logbook), 
						getString(R.string.CM_Template_Trip_Export_Settings_Only)};
				alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(R.string.D_T_Template_Export_Options).setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The list position becomes the template mode: 0 gives 1, 1 gives 2, 2
						// gives 3. saveTemplate writes sailing lines for modes below 3 and the
						// description only for mode 1.
						showTemplateNameDialog(which + 1);
						dialog.dismiss();
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
				alertDialogBuilder.show();
			} else {
				// Without sailing there are two options, mapped to modes 1 and 2. Mode 2 with
				// sailingMode false writes neither sailing lines nor a description, so it saves
				// the settings line only.
				final CharSequence[] items = {getString(R.string.CM_Template_Trip_Export_Setting_Desc), getString(R.string.CM_Template_Trip_Export_Settings_Only)};
				alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(R.string.D_T_Template_Export_Options).setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						showTemplateNameDialog(which + 1);
						dialog.dismiss();
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
				alertDialogBuilder.show();
			}
		}
	}


	/**
	 * Shows dialog asking user to select a template to delete
	 */
	private void showDeleteTemplateDialog() {
		// Repeats the listing and title filtering of the load dialog. No permission check is
		// needed because it is opened only from that dialog, which is shown only after the check
		// passes.
		final String[] templateNames;
		// Get list of templates
		templateNames = ExportFiles.listTemplateNames(TEMPLATE_CATEGORY, TEMPLATE_TYPE);
		if (templateNames.length > 0) {
			if (!templateNames[0].equals("false")) {
				// Prepare string arrays
				String[] templateTitles;
				templateTitles = new String[templateNames.length];
				List<String> templateTitlesList = new ArrayList<String>();
				List<String> templateNamesList = new ArrayList<String>();

				// Get template titles
				for (int i = 0; i < templateNames.length; i++) {
					templateTitles[i] = ExportFiles.readTemplateName(TEMPLATE_CATEGORY, TEMPLATE_TYPE, templateNames[i]);
					if (!templateTitles[i].equals("")) {
						templateTitlesList.add(templateTitles[i]);
						templateNamesList.add(templateNames[i]);
					}
				}
				if (templateTitlesList.size() > 0) {
					// Convert lists to Strings arrays for Dialog purposes
					final String[] templateNamesArray = templateNamesList.toArray(new String[templateNamesList.size()]);
					final String[] templateTitlesArray = templateTitlesList.toArray(new String[templateTitlesList.size()]);

					// Create dialog
					AlertDialog alertDialog;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle(getString(R.string.D_T_Delete_Logbook_Template));
					alertDialogBuilder.setItems(templateTitlesArray, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The chosen file is not deleted yet. deleteTemplate first asks for
							// confirmation.
							deleteTemplate(templateNamesArray[which]);
							dialog.dismiss();
						}
					});
					alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
					alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				} else {
					showToast(getString(R.string.T_no_templates_available));
				}
			} else {
				showToast(getString(R.string.T_getting_templates_list_failed));
			}
		} else {
			showToast(getString(R.string.T_no_templates_available));
		}
	}


	/** Method that loads a template **/
	private void loadTemplate(String fileName) {
		// Reads a template file line by line and applies each recognised "#key:" line to the
		// screen. Lines with no known key, such as the #tpl: and #name: headers, are ignored.
		InputStream inputStream;
		InputStreamReader inputStreamReader;
		BufferedReader bufferedReader;
		String line;
		String filePath;
		
		filePath = ExportFiles.findPresetFile(fileName, TEMPLATE_TYPE);
		// An empty path means the file was not found, and only the failure toast is shown.
		if (!filePath.equals("")) {
			try {
				// Get file contents
				inputStream = new FileInputStream(filePath);
				inputStreamReader = new InputStreamReader(inputStream);
				bufferedReader = new BufferedReader(inputStreamReader, 8192);
				// Every line is tested against every prefix in turn. A line can therefore match at
				// most one key, because the prefixes differ.
				do {
					line = bufferedReader.readLine();
					if (line != null) {
						if (line.startsWith("#tripName:")) {
							nameInput.setText(line.replace("#tripName:", ""));
						}
						// Parsed the same way as the settings column in loadTrip: exactly four
						// parts, bad numbers become -1, and any other count is ignored.
						if (line.startsWith("#settings:")) {
							String settingsString = line.replace("#settings:", "").trim();
							if (!settingsString.equals("")) {
								String[] settingsFromString = settingsString.split(",");
								if (settingsFromString.length == 4) {
									for (int i = 0; i < settingsFromString.length; i++) {
										try {
											settings[i] = Integer.parseInt(settingsFromString[i].trim());
										} catch (NumberFormatException e) {
											settings[i] = -1;
										}
									}
									updateSettingsLabel();	// Update settings label and set settings overridden flag to true;
								}
							}
						}
						// Sailing lines are applied only while sailing mode is currently on. With
						// it off they are skipped, and the current sailing fields stay unchanged.
						if (sailingMode) {
							if (line.startsWith("#sBoatName:")) {
								boatName = line.replace("#sBoatName:", "");
								updateBoatNameButton(boatName);
							}
							if (line.startsWith("#sCallSign:")) {
								callSign = line.replace("#sCallSign:", "");
								updateCallSignButton(callSign);
							}
							if (line.startsWith("#sMMSI:")) {
								mmsi = line.replace("#sMMSI:", "");
								updateMmsiButton(mmsi);
							}
							if (line.startsWith("#sSkipper:")) {
								skipper = line.replace("#sSkipper:", "");
								updateSkipperButton(skipper);
							}
							if (line.startsWith("#sCoSkipper:")) {
								coSkipper = line.replace("#sCoSkipper:", "");
								updateCoSkipperButton(coSkipper);
							}
							// Template values are assigned without going through setCrew, so crew
							// text is kept exactly as it appears in the file.
							if (line.startsWith("#sCrew:")) {
								crew = line.replace("#sCrew:", "");
								updateCrewButton(crew);
							}
							if (line.startsWith("#sBoatType:")) {
								boatType = line.replace("#sBoatType:", "");
								updateBoatTypeButton(boatType);
							}
							if (line.startsWith("#sHarborFlag:")) {
								harborFlag = line.replace("#sHarborFlag:", "");
								updateHarborFlagButton(harborFlag);
							}
							if (line.startsWith("#sBoatLength:")) {
								boatLength = line.replace("#sBoatLength:", "");
								updateBoatLengthButton(boatLength);
							}
							if (line.startsWith("#sBoatWidth:")) {
								boatWidth = line.replace("#sBoatWidth:", "");
								updateBoatWidthButton(boatWidth);
							}
							if (line.startsWith("#sBoatDraft:")) {
								boatDraft = line.replace("#sBoatDraft:", "");
								updateBoatDraftButton(boatDraft);
							}
							if (line.startsWith("#sMastHeight:")) {
								mastHeight = line.replace("#sMastHeight:", "");
								updateMastHeightButton(mastHeight);
							}
							if (line.startsWith("#sSailArea:")) {
								sailArea = line.replace("#sSailArea:", "");
								updateSailAreaButton(sailArea);
							}
							if (line.startsWith("#sEngineType:")) {
								engineType = line.replace("#sEngineType:", "");
								updateEngineTypeButton(engineType);
							}
							if (line.startsWith("#sWaterTank:")) {
								waterTank = line.replace("#sWaterTank:", "");
								updateWaterTankButton(waterTank);
							}
							if (line.startsWith("#sFuelTank:")) {
								fuelTank = line.replace("#sFuelTank:", "");
								updateFuelTankButton(fuelTank);
							}
						}
						// The inner loop leaves line null, which also ends the outer loop, so this
						// must be the last key in the file. saveTemplate writes it last. Lines are
						// joined with "\n": "#description:Day one" followed by "Calm" gives "Day
						// one\nCalm".
						if (line.startsWith("#description:")) {
							// The description runs until the end of the file
							String description = line.replace("#description:", "");
							do {
								line = bufferedReader.readLine();
								if (line != null) {
									description = description + "\n" + line;
								}
							} while (line != null);
							descriptionInput.setText(description);
						}
					}
				} while (line != null);
				bufferedReader.close();
				inputStreamReader.close();
				inputStream.close();
				showToast(getString(R.string.T_template_loaded_successfully));
			} catch (Exception e) {
				showToast(getString(R.string.T_could_not_load_template));
			}
		} else {
			showToast(getString(R.string.T_could_not_load_template));
		}
	}


	/** Method that saves a template **/
	private void saveTemplate(final String templateName, int templateMode) {
		// Builds a template as "#key:value" lines joined by "\n", with no trailing newline. The
		// order is tpl, name, settings, optional sailing lines, then the optional description. The
		// text is written through ExportFiles, with an overwrite prompt if the name exists.
		final String templateContent;
		String settingsToString;
		StringBuilder stringBuilder = new StringBuilder();
		
		// Create template
		stringBuilder.append("#tpl:" + TEMPLATE_CATEGORY);	// Template category: trip
		stringBuilder.append("\n");
		stringBuilder.append("#name:" + templateName);		// Template name
		stringBuilder.append("\n");
		// Same serialization as saveTrip. For example, all four defaults give
		// "#settings:-1,-1,-1,-1".
		settingsToString = String.valueOf(settings[0]) + "," + String.valueOf(settings[1]) + "," + String.valueOf(settings[2]) + "," + String.valueOf(settings[3]);	// Settings
		stringBuilder.append("#settings:" + settingsToString);	// Settings
		// Mode 3 (settings only) and non-sailing trips leave out all sixteen sailing lines.
		if (sailingMode && templateMode < 3) {
			stringBuilder.append("\n");
			stringBuilder.append("#sBoatName:" + boatName);
			stringBuilder.append("\n");
			stringBuilder.append("#sCallSign:" + callSign);
			stringBuilder.append("\n");
			stringBuilder.append("#sMMSI:" + mmsi);
			stringBuilder.append("\n");
			stringBuilder.append("#sSkipper:" + skipper);
			stringBuilder.append("\n");
			stringBuilder.append("#sCoSkipper:" + coSkipper);
			stringBuilder.append("\n");
			stringBuilder.append("#sCrew:" + crew);
			stringBuilder.append("\n");
			stringBuilder.append("#sBoatType:" + boatType);
			stringBuilder.append("\n");
			stringBuilder.append("#sHarborFlag:" + harborFlag);
			stringBuilder.append("\n");
			stringBuilder.append("#sBoatLength:" + boatLength);
			stringBuilder.append("\n");
			stringBuilder.append("#sBoatWidth:" + boatWidth);
			stringBuilder.append("\n");
			stringBuilder.append("#sBoatDraft:" + boatDraft);
			stringBuilder.append("\n");
			stringBuilder.append("#sMastHeight:" + mastHeight);
			stringBuilder.append("\n");
			stringBuilder.append("#sSailArea:" + sailArea);
			stringBuilder.append("\n");
			stringBuilder.append("#sEngineType:" + engineType);
			stringBuilder.append("\n");
			stringBuilder.append("#sWaterTank:" + waterTank);
			stringBuilder.append("\n");
			stringBuilder.append("#sFuelTank:" + fuelTank);
		}
		// Add description if needed
		if (templateMode == 1) {
			stringBuilder.append("\n");
			stringBuilder.append("#description:" + descriptionInput.getText());
		}
		// Get template in final String format
		templateContent = stringBuilder.toString();

		// Save template
		int saveResult = ExportFiles.writeTemplate(TEMPLATE_CATEGORY, TEMPLATE_TYPE, templateName, templateContent, false);
		// A result of 1 is treated as "already exists" and asks before overwriting. 2 counts as
		// saved, any other value as failure.
		if (saveResult == 1) {
			// Template already exists, show confirmation dialog
			AlertDialog alertDialog;
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.D_T_Template_already_exists);
			alertDialogBuilder.setMessage(R.string.D_M_Template_already_exists);
			alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// After the user confirms, the same content is written again with true. Only 2
					// counts as success here.
					int saveResultOverride = ExportFiles.writeTemplate(TEMPLATE_CATEGORY, TEMPLATE_TYPE, templateName, templateContent, true);
					if (saveResultOverride == 2) {
						showToast(getString(R.string.T_template_saved_successfully));
					} else {
						showToast(getString(R.string.T_could_not_save_template));
					}
				}
			});
			alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
			alertDialog = alertDialogBuilder.create();
			alertDialog.show();
		} else if (saveResult == 2) {
			showToast(getString(R.string.T_template_saved_successfully));
		} else {
			showToast(getString(R.string.T_could_not_save_template));
		}
	}


	/** Delete a template **/
	private void deleteTemplate(String fileName) {
		// Resolves the template's path and, after confirmation, deletes that file. A successful
		// delete reopens the load list.
		final String filePath;
		
		filePath = ExportFiles.findPresetFile(fileName, TEMPLATE_TYPE);
		// The path is resolved before the confirmation dialog, so a file that cannot be found gets
		// the failure toast at once.
		if (!filePath.equals("")) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.D_T_Delete_Template_File);
			alertDialogBuilder.setMessage(R.string.D_M_Delete_Template_File);
			alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						File templateFile = new File(filePath);
						// File.delete returns false rather than throwing on most failures. That
						// case and any exception share the same failure toast.
						if (templateFile.delete()) {
							showToast(getString(R.string.T_template_deleted));
							// Reopening the load dialog rebuilds the list, so the deleted template
							// no longer appears.
							showLoadTemplateDialog();
						} else
							showToast(getString(R.string.T_could_not_delete_template));
					} catch (Exception e) {
						showToast(getString(R.string.T_could_not_delete_template));
					}
				}
			});
			alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
			alertDialogBuilder.show();
		} else {
			showToast(getString(R.string.T_could_not_delete_template));
		}
	}

	
	/** Shows a dialog to input a template name **/
	private void showTemplateNameDialog(final int templateMode) {
		// Asks for the template name, capped at 30 characters, and passes it with the chosen mode
		// to saveTemplate.
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.D_T_Logbook_Template_Name));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		InputFilter[] filterArray = new InputFilter[1]; 
		filterArray[0] = new InputFilter.LengthFilter(30); 
		input.setFilters(filterArray);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		// Prefill priority: the boat name when sailing mode is on and it is set, else the trip
		// name if not empty, else the trip ID.
		if (sailingMode && !boatName.equals("")) {
			input.setText(boatName);
		} else if (!nameInput.getText().toString().equals("")) {
			input.setText(nameInput.getText());
		} else {
			input.setText(tripId);
		}
		// The cursor is placed after the prefilled text so typing appends to it.
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		// The activity hides the soft keyboard at start, so this listener forces it open as soon
		// as the dialog's field gains focus. The same listener appears in every input dialog
		// below.
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The typed name goes to saveTemplate as entered, including an empty string.
				saveTemplate(input.getText().toString(), templateMode);
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}
	

	/** Shows a dialog allowing for modification of SName value **/
	private void showBoatNameDialog() {
		// Boat name input: capital letters, no suggestions, at most 30 characters, prefilled with
		// the current value. Cancel leaves the field unchanged.
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_BoatName_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		InputFilter[] filterArray = new InputFilter[1]; 
		filterArray[0] = new InputFilter.LengthFilter(30); 
		input.setFilters(filterArray);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(boatName);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Goes through setBoatName, so the field and the button change together.
				setBoatName(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}	
	
	
	/** Shows a dialog allowing for modification of SCallSign value **/
	private void showCallSignDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_CallSign_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		InputFilter[] filterArray = new InputFilter[1]; 
		// Call sign input is limited to 15 characters and uses capital letters like the boat name.
		filterArray[0] = new InputFilter.LengthFilter(15); 
		input.setFilters(filterArray);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(callSign);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setCallSign(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}	
	
	
	/** Shows a dialog allowing for modification of SMMSI value **/
	private void showMmsiDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_MMSI_T));
		final EditText input = new EditText(this);
		// Number keyboard, at most 10 characters. The value is still kept and saved as a string.
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		InputFilter[] filterArray = new InputFilter[1]; 
		filterArray[0] = new InputFilter.LengthFilter(10); 
		input.setFilters(filterArray);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(mmsi);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setMmsi(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}	
	

	/** Shows a dialog allowing for modification of SSkipper value **/
	private void showSkipperDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_Skipper_T));
		final EditText input = new EditText(this);
		// Skipper, co-skipper, water tank and the other free-text dialogs below set no length
		// filter. Their OK buttons store whatever is typed, and an empty entry returns the button
		// to its not-applicable state.
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(skipper);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setSkipper(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}	
	

	/** Shows a dialog allowing for modification of SWaterTank value **/
	private void showWaterTankDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_WaterTank_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(waterTank);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setWaterTank(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}	
	

	/** Shows a dialog allowing for modification of SCoSkipper value **/
	private void showCoSkipperDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_CoSkipper_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(coSkipper);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setCoSkipper(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}	


	/** Shows a dialog allowing for modification of SCrew value **/
	private void showCrewDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_Crew_T));
		final EditText input = new EditText(this);
		// Crew input is multi-line, two to seven lines tall, and top-aligned for lists of names.
		input.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setSingleLine(false);
		input.setMinLines(2);
		input.setMaxLines(7);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP);
		// The dialog shows the tidied form of the stored crew. On OK, setCrew converts the edited
		// text back to the comma-separated form before storing it.
		input.setText(ExportFiles.tidyCommas(crew));
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setCrew(input.getText().toString());
				dialog.dismiss();
			}		
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}


	/** Shows a dialog allowing for modification of SBoatType value **/
	private void showBoatTypeDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_BoatType_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(boatType);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setBoatType(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}	


	/** Shows a dialog allowing for modification of SHarborFlag value **/
	private void showHarborFlagDialog() {
		AlertDialog.Builder alertDialogBuilder;
		// Declared before assignment but final, so the OK listener can still read it. It behaves
		// like the other single-line dialogs.
		final EditText input;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_HarborFlag_T));
		input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(harborFlag);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setHarborFlag(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}	


	/** Shows a dialog allowing for modification of SBoatLength value **/
	private void showBoatLengthDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_BoatLength_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(boatLength);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setBoatLength(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}	


	/** Shows a dialog allowing for modification of SBoatWidth value **/
	private void showBoatWidthDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_BoatWidth_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(boatWidth);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setBoatWidth(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}	


	/** Shows a dialog allowing for modification of SBoatDraft value **/
	private void showBoatDraftDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_BoatDraft_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(boatDraft);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setBoatDraft(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}	


	/** Shows a dialog allowing for modification of SMastHeight value **/
	private void showMastHeightDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_MastHeight_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(mastHeight);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setMastHeight(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}	


	/** Shows a dialog allowing for modification of SSailArea value **/
	private void showSailAreaDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_SailArea_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(sailArea);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setSailArea(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}	


	/** Shows a dialog allowing for modification of SEngineType value **/
	private void showEngineTypeDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_EngineType_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(engineType);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setEngineType(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}	


	/** Shows a dialog allowing for modification of SFuelTank value **/
	private void showFuelTankDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(getString(R.string.Trip_S_FuelTank_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		input.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.CENTER_VERTICAL);
		input.setText(fuelTank);
		input.setSelection(input.getText().length());
		alertDialogBuilder.setView(input);
		input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						((InputMethodManager) v.getContext().getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				}
		});
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setFuelTank(input.getText().toString());
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.show();
	}

	
	/** Method to store settings override warning hint preferences **/
	private void saveSettingsHintPref(boolean doNotShowAgain) {
		SharedPreferences preferences;
		SharedPreferences.Editor editor;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();
		if (doNotShowAgain) {
			editor.putString("changeTripSettingsHint", "no");
		} else {
			editor.putString("changeTripSettingsHint", "yes");
		}
		editor.commit();
	}
	
	
	/** Shows a dialog displaying a hint regarding settings override warning **/
	private void showSettingsHintDialog() {
		AlertDialog.Builder alertDialogBuilder;
		
		LayoutInflater layoutInflater = getLayoutInflater();
		View checkboxLayout = layoutInflater.inflate(R.layout.alertdialogcheckbox, null);
		CheckBox checkbox = (CheckBox) checkboxLayout.findViewById(R.id.AdCheckbox);
		// The preference is written on every checkbox toggle, not on OK. Ticking the box and then
		// pressing Cancel still stops the hint from showing again.
		checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				saveSettingsHintPref(isChecked);
			}
		});
		TextView textView = (TextView) checkboxLayout.findViewById(R.id.AdCheckboxText);
		textView.setText(R.string.Do_not_show_again);
		
		alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.D_T_ChangeTripSettings_Hint);
		alertDialogBuilder.setMessage(R.string.D_M_ChangeTripSettings_Hint);
		// OK continues to the settings dialog that the click was meant to open. Cancel closes
		// without opening it.
		alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				showSettingsDialog(); 
			}
		});
		alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
		alertDialogBuilder.setView(checkboxLayout); 
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();	
		
		// Make dialog fill more of the width of the screen than default
		try {
			// Walks two parents up from the custom layout to widen the dialog's content to full
			// width. If that view hierarchy does not exist, the resulting exception is caught and
			// the dialog keeps its default width.
			View parent = (View) alertDialog.findViewById(R.id.AdLayout).getParent().getParent();
			if (parent != null) {
				parent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			}
		} catch(Exception e) {
			
		}
	}


	/** 
	 * Request external storage permission on supported devices
	 */
	@TargetApi(23)
	public boolean requestStoragePermission(int requestCode) {
		if (Build.VERSION.SDK_INT >= 23) {
			// Request storage permission
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
				requestPermissions(permissions, requestCode);
				//Permission not granted, request asynchronously (onRequestPermissionsResult will be called upon result)
				return false;
			} else {
				return true;
			}
		} else {
			//Permission is granted at install time
			return true;
		}
	}
	
	
	/** 
	 * Request permissions result for Android Devices version API23 and higher
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String permissions[], int[] grantResults) {
		DialogInterface.OnClickListener alertDialogPositiveOnClickListener;
		DialogInterface.OnClickListener alertDialogNegativeOnClickListener;
		DialogInterface.OnClickListener alertDialogNeutralOnClickListener;
		final int reqCode;
		final String pNm;
		
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == PERMISSION_REQUEST_EXPORT_TEMPLATE) {
				showToast(getString(R.string.T_Permission_granted_choose_again));
			} else if (requestCode == PERMISSION_REQUEST_LOAD_TEMPLATE) {
				showLoadTemplateDialog();
			} else if (requestCode == PERMISSION_REQUEST_SAVE_TEMPLATE) {
				showExportOptionsDialog();
			} else {
				showToast(getString(R.string.T_Permission_granted_choose_again));
			}
		} else {
			//If request is cancelled, the result arrays are empty.
			deniedCount++;
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			//Display retry dialog
			alertDialogBuilder.setTitle(R.string.D_T_Permission_Storage);
			// The first denial gets the short message. From the second one on, the long message
			// appears with an extra button into the app's system settings.
			if (deniedCount > 1) {
				alertDialogBuilder.setMessage(getString(R.string.D_M_Permission_Storage_long, getString(R.string.app_name_dialogs)));
			} else {
				alertDialogBuilder.setMessage(getString(R.string.D_M_Permission_Storage, getString(R.string.app_name_dialogs)));
			}
			// The request code is copied into a final local so the retry listener can pass it back
			// to requestStoragePermission.
			reqCode = requestCode;
			alertDialogPositiveOnClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Retrying with the same code means a later grant resumes the same load or
					// save action.
					requestStoragePermission(reqCode);
				}
			};
			alertDialogBuilder.setPositiveButton(R.string.OK, alertDialogPositiveOnClickListener);
			if (deniedCount > 1) {
				pNm = getPackageName();
				alertDialogNeutralOnClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// Opens the system details page for this app's package, where the user
							// can grant storage access by hand. A failure to start that screen is
							// caught and ignored.
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.parse("package:" + pNm);
							intent.setData(uri);
							startActivity(intent);
						} catch (Exception e) {
							
						}
					}
				};
				alertDialogBuilder.setNeutralButton(R.string.B_App_Settings, alertDialogNeutralOnClickListener);
			}
			alertDialogNegativeOnClickListener = new DialogInterface.OnClickListener() {
				public void onClick (DialogInterface dialog, int id) {
					// Declining the retry only shows a toast, and the requested template action is
					// dropped.
					showToast(getString(R.string.T_Permission_Storage_denied));
				}
			};
			alertDialogBuilder.setNegativeButton(R.string.Cancel, alertDialogNegativeOnClickListener);
			alertDialogBuilder.show();
		}
	}
	

	/** Show a useful toast **/
	private void showToast(String message) {
		// Long duration is used for every message shown on this screen.
		Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
		toast.show();
	}
	
	
	/** Hide keyboard for view **/
	private void hideKeyboard(View view) {
		// Uses the clicked view's window token, so it closes the keyboard only for the window that
		// view belongs to.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}


	/**
	 * These lifecycle overrides only call the superclass. No field or entered value is saved to a
	 * Bundle or restored here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
    
}
