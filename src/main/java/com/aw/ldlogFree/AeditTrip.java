/*
 * Lets the user set up a new trip or edit the current one. Name and description are always
 * editable; in sailing mode boat name, call sign and MMSI are editable too. Trip data is read from
 * and written to row 1 of the trip table; a new trip gets its id from DisplayUtils.createTripId in
 * onCreate. The three sailing dialogs only change fields and button labels. BclickOk calls
 * saveTrip, which for a new trip first has App prepare a new trip and RouteDatabase create and
 * initialise the trip table, then updates row 1 in a transaction. The activity finishes with
 * result 1 for an edited trip or 2 for a new one.
 */
package com.aw.ldlogFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

public class AeditTrip extends Activity {
	
	// Components
	private EditText editName;
	private EditText editDescription;
	private TextView titleView;
	private TextView tripIdView;
	private Button okButton;
	private Button boatNameButton;
	private Button callSignButton;
	private Button mmsiButton;
	private TableLayout sailingSettings;
	
	// Globals
	private int tripIndex=0;
	private boolean sailingMode=false;
	/**
	 * Up to 30 characters from the boat-name dialog; empty shows the not-applicable label.
	 */
	private String boatName="";
	/**
	 * Up to 15 characters from the call-sign dialog.
	 */
	private String callSign="";
	/**
	 * Up to 10 characters typed on a numeric keyboard in the MMSI dialog.
	 */
	private String mmsi="";
	/**
	 * Shown as "ID: ..." under the title. It is generated in onCreate for a new trip or read from
	 * trip_id for an existing one, and on save it is passed to createTripTable.
	 */
	private String tripId="";
	
    @Override
    public void onCreate(Bundle savedInstanceState) {   		
    	super.onCreate(savedInstanceState);
    	
    	// 1. Get parameters passed in
    	Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
		    // Bundle.getInt returns 0 for a missing key, so a missing trip extra also opens the
		    // new-trip form.
		    tripIndex = extras.getInt("trip");
		    sailingMode = extras.getBoolean("sailing_mode");
		}

       	// 2. Configure Window
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.edittrip);
        // The cancel result is preset here, so Back, Cancel, or a load that finds no row report
        // RESULT_CANCELED; only BclickOk overwrites it.
        setResult(RESULT_CANCELED, null);
        
        // 3. Configure Components
        editName=(EditText)findViewById(R.id.ETname);
        editDescription=(EditText)findViewById(R.id.ETdescription);
        titleView=(TextView)findViewById(R.id.TVtitle);
        tripIdView=(TextView)findViewById(R.id.TVtrip_id);
        okButton=(Button)findViewById(R.id.Bok);
        boatNameButton=(Button)findViewById(R.id.BsBoatName);
        callSignButton=(Button)findViewById(R.id.BsCallSign);
        mmsiButton=(Button)findViewById(R.id.BsMMSI);
        sailingSettings=(TableLayout)findViewById(R.id.tlSailingSettings);
        
        // 4. Enable Sailing Settings?
        if (sailingMode) {
        	sailingSettings.setVisibility(View.VISIBLE);
        }
        
        // 5. Enable/Disable some things for new or existing trip
    	if (tripIndex == 0) {
    		titleView.setText(R.string.Ti_new_Trip);
    		editName.setText(R.string.tripDefName);
            editDescription.setText(R.string.tripDefDesc);
            // The id is created now rather than on save, so it can be shown before the trip
            // exists. The same value is later handed to createTripTable.
            tripId=DisplayUtils.createTripId(null);
    	}    	 
    	else {
    		titleView.setText(R.string.Ti_Edit_Trip);
    		loadTrip();
    	}
    	// Runs after both branches. If loadTrip failed before reading trip_id, tripId is still
    	// empty and the label reads just "ID: ".
    	tripIdView.setText("ID: "+tripId);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Nothing to do
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Nothing to do
    }    
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Nothing to do
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Nothing to do
    }
    
	@Override
	public void onBackPressed() {
  		finish();
	}    

    /**************************************************************************************
     * OK Button 
     **************************************************************************************/
	public void BclickOk(View view) {

		// Hide Keyboard and store data
		hideKeyboard(view);
		// saveTrip never changes tripIndex, so a new trip still takes the result-2 branch after
		// saving.
		saveTrip();
		
		// Close activity (1 = edited record, 2 = new record)
		if (tripIndex>0) {
			setResult(1, null);
		} else {
			setResult(2, null);
		}
		finish();
	}

    /**************************************************************************************
     * Cancel Button 
     **************************************************************************************/
	public void BclickCancel(View view) {
		
		// Hide Keyboard
		hideKeyboard(view);

		// Close activity
		finish();		
	}

    /**************************************************************************************
     * Hide keyboard 
     **************************************************************************************/
	private void hideKeyboard(View view) {
				
    	InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Uses the clicked view's window token with no special flags.
    	mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}    


    /**************************************************************************************
     * Load Trip from Database 
     **************************************************************************************/
	private void loadTrip()
	{
        SQLiteOpenHelper my_openHelper=((App) getApplication()).getDbHelper();
        SQLiteDatabase db = my_openHelper.getReadableDatabase();

        if(db != null)
        {
        	// The read runs in a transaction that the finally block always ends; exceptions are
        	// caught and ignored, keeping whatever fields were filled so far.
        	db.beginTransaction();
        	try {

        		// 1. Read Trip from database
        		String query = "SELECT name, desc, s_boatname, s_callsign, s_mmsi, trip_id FROM trip WHERE id=1 LIMIT 1";
        		Cursor cursor = db.rawQuery(query, null);

        		// 2. Store Trip data locally
        		if (cursor.moveToFirst()) {

        			editName.setText(cursor.getString(cursor.getColumnIndex("name")));
        			editDescription.setText(cursor.getString(cursor.getColumnIndex("desc")));
        			// trip_id is read in every mode, so the ID label is filled even when the
        			// sailing settings are off.
        			tripId=cursor.getString(cursor.getColumnIndex("trip_id"));

        			// Outside sailing mode the three sailing values stay empty and their buttons
        			// are not relabelled.
        			if (sailingMode) {

        				boatName=cursor.getString(cursor.getColumnIndex("s_boatname"));
        				setBoatNameLabel(boatName);

        				callSign=cursor.getString(cursor.getColumnIndex("s_callsign"));
        				setCallSignLabel(callSign);

        				mmsi=cursor.getString(cursor.getColumnIndex("s_mmsi"));
        				setMmsiLabel(mmsi);

        			}
        		}

        		// 3. Close cursor if needed
        		else {
        			cursor.close();
        			// No row 1 exists, so the activity finishes with the cancel result from
        			// onCreate.
        			finish();
        		}		        		

        		// 4. Close and commit
        		cursor.close();
        		db.setTransactionSuccessful();

        	}
        	// If anything goes wrong, do nothing
        	catch (Exception e) {}

        	// Finally commit ALL-OR-NOTHING SQL statements
        	finally
        	{
        		db.endTransaction();
        	}
        }
	}
	
    /**************************************************************************************
     * Save Trip to Database 
     **************************************************************************************/
	private void saveTrip()
	{		
		// For a new trip, App.prepareNewTrip runs before the helper hands out the writable
		// database used below.
		if (tripIndex==0) ((App) getApplication()).prepareNewTrip();
		
		SQLiteOpenHelper my_openHelper=((App) getApplication()).getDbHelper();
        SQLiteDatabase db = my_openHelper.getWritableDatabase();

        if(db != null)
        {
        	// 1. Set up database for a new trip
        	
        	if (tripIndex==0) {
        		// Both calls run before beginTransaction, so their changes are not undone if the
        		// update below throws.
        		RouteDatabase.createTripTable(db,tripId);
        		RouteDatabase.initTrip(db);
        	}
        	db.beginTransaction();
        	try {
        		// 1. Fill Values
        		ContentValues values = new ContentValues();
        		values.put("name", String.valueOf(editName.getText()));
        		values.put("desc", String.valueOf(editDescription.getText()));
        		// Outside sailing mode the s_ columns are left out of values, so their stored
        		// contents stay as they were.
        		if (sailingMode) {
        			values.put("s_boatname", boatName);
        			values.put("s_callsign", callSign);
        			values.put("s_mmsi", mmsi);
        		}       	
        		// Targets row 1, the same row loadTrip reads.
        		db.update("trip", values, "id=?", new String[]{"1"});
        		// Reached only if update did not throw; otherwise the finally block ends the
        		// transaction without committing.
        		db.setTransactionSuccessful();

        	}
        	// If anything goes wrong, do nothing
        	catch (Exception e) {}

        	// Finally commit ALL-OR-NOTHING SQL statements
        	finally
        	{
        		db.endTransaction();
        	}
        }
	}	
	
    /**************************************************************************************
     * Set boat name label 
     **************************************************************************************/
	private void setBoatNameLabel(String value)
	{
		// An empty value shows the not-applicable text on the plain background; anything else
		// shows the value on the active background.
		if (value.equals("")){
			boatNameButton.setText(getString(R.string.WP_S_not_applicable));
			boatNameButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		}
		else {				
			boatNameButton.setText(value);
			boatNameButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}
    /**************************************************************************************
     * Show boat name dialog
     **************************************************************************************/
	private void showBoatNameDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);    		
		EditText editText;
		alert.setTitle(getString(R.string.Trip_S_BoatName_T));
		editText = new EditText(this);
		// Text input with the capital-characters flag asks the keyboard for capitals and turns off
		// suggestions. The filter below caps entry at 30 characters.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(30)});
		editText.setGravity(Gravity.CENTER);
		editText.setText(boatName);
		editText.setSelection(editText.getText().length());
		alert.setView(editText);				
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean arg1) {
				// Switches the activity window from the hidden keyboard mode set in onCreate to
				// visible once this field has focus.
				if (arg1) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		});

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {       				 
				// OK stores the text and relabels the button; Cancel only dismisses, leaving
				// boatName as it was.
				setBoatName(editText.getText().toString());
			}
		});

		alert.setNegativeButton(R.string.Cancel, null);
		alert.show();	    				
	}

    /**************************************************************************************
     * Set boat name in Trip 
     **************************************************************************************/
    final void setBoatName(String boatName) {
        // The parameter shadows the field, so this. is needed for the assignment to reach the
        // field.
        this.boatName=boatName;
        setBoatNameLabel(this.boatName);
    }
    
	/**************************************************************************************
     * Button: boat name
     **************************************************************************************/
	public void BclickSBoatName(View view) {
		// Clears focus from both text fields before the dialog opens.
		editName.clearFocus();
		editDescription.clearFocus();
		showBoatNameDialog();
	} 
	
    /**************************************************************************************
     * Set call sign label 
     **************************************************************************************/
	private void setCallSignLabel(String value)
	{
		if (value.equals("")){
			callSignButton.setText(getString(R.string.WP_S_not_applicable));
			callSignButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		}
		else {				
			callSignButton.setText(value);
			callSignButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}
    /**************************************************************************************
     * Show call sign dialog
     **************************************************************************************/
	private void showCallSignDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);    		
		EditText editText;
		alert.setTitle(getString(R.string.Trip_S_CallSign_T));
		editText = new EditText(this);
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Same capital-letters keyboard as the boat name, with a 15-character cap.
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
		editText.setGravity(Gravity.CENTER);
		editText.setText(callSign);
		editText.setSelection(editText.getText().length());
		alert.setView(editText);				
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		});

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {       				 
				// OK stores the text and relabels the call-sign button; Cancel leaves callSign
				// untouched.
				setCallSign(editText.getText().toString());
			}
		});

		alert.setNegativeButton(R.string.Cancel, null);
		alert.show();	    				
	}

    /**************************************************************************************
     * Set call sign in Trip 
     **************************************************************************************/
    final void setCallSign(String callSign) {
        this.callSign=callSign;
        setCallSignLabel(this.callSign);
    }
    
	/**************************************************************************************
     * Button: call sign
     **************************************************************************************/
	public void BclickSCallSign(View view) {
		editName.clearFocus();
		editDescription.clearFocus();
		showCallSignDialog();
	} 
	
    /**************************************************************************************
     * Set MMSI label 
     **************************************************************************************/
	private void setMmsiLabel(String value)
	{
		if (value.equals("")){
			mmsiButton.setText(getString(R.string.WP_S_not_applicable));
			mmsiButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		}
		else {				
			mmsiButton.setText(value);
			mmsiButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}
    /**************************************************************************************
     * Show MMSI dialog
     **************************************************************************************/
	private void showMmsiDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);    		
		EditText editText;
		alert.setTitle(getString(R.string.Trip_S_MMSI_T));
		editText = new EditText(this);
		// The number class brings up a numeric keyboard, and the filter below caps entry at 10
		// characters.
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
		editText.setGravity(Gravity.CENTER);
		editText.setText(mmsi);
		editText.setSelection(editText.getText().length());
		alert.setView(editText);				
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		});

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {       				 
				// OK stores the text and relabels the MMSI button; Cancel leaves mmsi untouched.
				setMmsi(editText.getText().toString());
			}
		});

		alert.setNegativeButton(R.string.Cancel, null);
		alert.show();	    				
	}

    /**************************************************************************************
     * Set MMSI in Trip 
     **************************************************************************************/
    final void setMmsi(String mmsi) {
        this.mmsi=mmsi;
        setMmsiLabel(this.mmsi);
    }
    
	/**************************************************************************************
     * Button: MMSI
     **************************************************************************************/
	public void BclickSMMSI(View view) {
		editName.clearFocus();
		editDescription.clearFocus();
		showMmsiDialog();
	} 
		
}
