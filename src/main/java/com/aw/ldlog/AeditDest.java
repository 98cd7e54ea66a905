package com.aw.ldlog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.ldlogFree.R;

import java.util.Arrays;

/**
 * Screen for entering or editing one destination: a name, a description and a position shown in
 * one of five formats. The fields latitude and longitude hold the position; the text fields are
 * always rebuilt from them.
 */
public class AeditDest extends Activity {	

	private TableLayout latLonLayout;
	private TableLayout utmLayout;
	private TableRow latMinRow, lngMinRow, latSecRow, lngSecRow;

	private EditText nameEdit, descEdit, latDegEdit, latMinEdit, latSecEdit, 
		lngDegEdit, lngMinEdit, lngSecEdit, utmEastEdit, utmNorthEdit;
	private Spinner latSpinner, lngSpinner, utmEastSpinner, utmNorthSpinner;

	/**
	 * The Input arrays hold the current text of each format's controls. Hemisphere and zone slots
	 * hold the spinner index as text, so changing only a spinner also counts as a change.
	 */
	String [] degInput = new String [] {"", "", "", "" };
	String [] degMinInput = new String [] {"", "", "", "", "", ""};
	String [] degMinSecInput = new String [] {"", "", "", "", "", "", "", ""};
	String [] utmInput = new String [] { "", "", "", "" };
	/**
	 * The Saved arrays hold the baseline last written into or accepted from the fields. "-1" in
	 * slot 0 means there is no baseline yet, and the next storeFields call copies the input over
	 * it.
	 */
	String [] degSaved =  new String [] { "-1", "", "", "" };
	String [] degMinSaved = new String [] { "-1", "", "", "", "", "" };
	String [] degMinSecSaved = new String [] { "-1", "", "", "", "", "", "", "" };
	String [] utmSaved = new String [] { "-1", "", "", "" };

	/**
	 * Format index: 0 is decimal degrees with 5 decimals, 1 is degrees and decimal minutes, 2 is
	 * degrees, minutes and seconds, 3 is decimal degrees with 6 decimals, 4 is UTM. It is passed
	 * on to the map screen.
	 */
	private int unitPosition = 1;
	/**
	 * Stays -1 until the format spinner first reports a selection.
	 */
	private int lastSelectedPosition = -1;
	private String language = "en";
	private int distSpeedUnit = 0;
	private int datetimeUnit = 0;

	/**
	 * Signed decimal degrees, with south and west negative. The sign is taken only from the
	 * hemisphere spinners, never from the typed text.
	 */
	private double latitude = 0.0, longitude = 0.0;
	/**
	 * 0 means a new destination. After the first save it holds the id of the inserted row.
	 */
	private int destinationId = 0;
	// result passed back when the destination was saved (2 for a new destination)
	private int resultCode = 1;

	/**
	 * Counts denials only for this activity instance. From the second denial on, a longer message
	 * and a button to the app settings are shown.
	 */
	private int permissionDenials = 0;	
	
	public void BclickCancel(View v) {
		hideKeyboard(v);
		finish();	
	}

	/**
	 * If validation fails the screen stays open, with the fields reset to their last accepted
	 * values.
	 */
	public void BclickOk(View v) {
		hideKeyboard(v);
		if (validateAndStore()) {
			saveDestination();
			setResult(resultCode, null);
			finish();
		}
	}

	public void BshowOnMap(View v) {
		hideKeyboard(v);
		openMap();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The map screen is started with request code 1. Checking resultCode>0 leaves out
		// RESULT_OK (-1) and RESULT_CANCELED (0), so only positive custom codes cause a reload.
		if ( (requestCode>0) && (resultCode>0) ) {
			// The parameter hides the field, so this.resultCode is used to tell our own caller
			// that the destination changed.
			setResult(this.resultCode, null);
			// reload the destination from the database, in case it was edited or moved
			loadDestination();			
			// refresh the coordinates shown on the screen
			updateFieldsForMode(lastSelectedPosition);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		language = getString(R.string.app_language);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			unitPosition = extras.getInt("unit_position", 1);
			distSpeedUnit = extras.getInt("unit_dist_speed", 0);
			datetimeUnit = extras.getInt("unit_datetime", 0);
			destinationId = extras.getInt("dst_id", destinationId);
			if (destinationId == 0)
				resultCode = 2; 
		}

		// keep the soft keyboard hidden when the activity starts
		getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.editdest);
		// result stays RESULT_CANCELED until the destination is saved
		setResult(Activity.RESULT_CANCELED, null);
		
		Button button = (Button) findViewById(R.id.Bok);

		TextView tv = (TextView) findViewById(R.id.TVtitle);
		nameEdit = (EditText) findViewById(R.id.ETname);
		descEdit = (EditText) findViewById(R.id.ETdstDescription);
		
		latMinRow = (TableRow) findViewById(R.id.TRlatMin);
		latSecRow = (TableRow) findViewById(R.id.TRlatSec);
		lngMinRow = (TableRow) findViewById(R.id.TRlngMin);
		lngSecRow = (TableRow) findViewById(R.id.TRlngSec);
		
		latLonLayout = (TableLayout) findViewById(R.id.TLlatlon);
		utmLayout = (TableLayout) findViewById(R.id.TLutm);		
		
		latSpinner = (Spinner) findViewById(R.id.SPdstLat);
		lngSpinner = (Spinner) findViewById(R.id.SPdstLng);
		utmEastSpinner = (Spinner) findViewById(R.id.SPdstUtmZeast);
		utmNorthSpinner = (Spinner) findViewById(R.id.SPdstUtmZnorth);
		
		latDegEdit = (EditText) findViewById(R.id.ETLatDeg);
		latMinEdit = (EditText) findViewById(R.id.ETLatMin);
		latSecEdit = (EditText) findViewById(R.id.ETLatSec);
		latSecEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		latSecEdit.setFilters(
			new InputFilter[] { new InputFilter.LengthFilter(4) });
		lngDegEdit = (EditText) findViewById(R.id.ETLngDeg);
		lngMinEdit = (EditText) findViewById(R.id.ETLngMin);
		lngSecEdit = (EditText) findViewById(R.id.ETLngSec);
		lngSecEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		lngSecEdit.setFilters(
			new InputFilter[] { new InputFilter.LengthFilter(4) });
		utmEastEdit = (EditText) findViewById(R.id.ETutmEastVal);
		utmNorthEdit = (EditText) findViewById(R.id.ETutmNorthVal);
		utmEastEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		utmNorthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

		// For an existing destination every coordinate control is disabled, and only the name and
		// the description stay editable.
		if (destinationId != 0) {
			latSpinner.setEnabled(false);
			lngSpinner.setEnabled(false);
			utmEastSpinner.setEnabled(false);
			utmNorthSpinner.setEnabled(false);
			latDegEdit.setFocusable(false);
			latDegEdit.setEnabled(false);
			latMinEdit.setFocusable(false);
			latMinEdit.setEnabled(false);
			latSecEdit.setFocusable(false);
			latSecEdit.setEnabled(false);
			lngDegEdit.setFocusable(false);
			lngDegEdit.setEnabled(false);
			lngMinEdit.setFocusable(false);
			lngMinEdit.setEnabled(false);
			lngSecEdit.setFocusable(false);
			lngSecEdit.setEnabled(false);
			utmEastEdit.setFocusable(false);
			utmEastEdit.setEnabled(false);
			utmNorthEdit.setFocusable(false);
			utmNorthEdit.setEnabled(false);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_vFreeDestinationsInfo);
			builder.setMessage(R.string.D_T_vFreeDestinationsInfoNoEdit);
			builder.setPositiveButton(R.string.OK, null);
			builder.show();
		}
					
		Spinner spinPosFormat = (Spinner) findViewById(R.id.SPentryMethod);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
			R.array.units_position_edit_dst, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinPosFormat.setAdapter(adapter);
		// The current format is validated before the spinner opens, so lat/lng are up to date when
		// the new format is filled from them. Returning true consumes ACTION_UP, which keeps the
		// spinner closed while the input is invalid.
		spinPosFormat.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// close keyboard if spinner is selected
					hideKeyboard(v);
					if (!validateAndStore()) return true; // don't propagate event
				}
				return false;
			}
		});
		spinPosFormat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Selecting the same format again changes nothing, so text being edited is not
				// overwritten.
				if (lastSelectedPosition != position) {
					if (position < 4) {
						// all formats except UTM
						utmLayout.setVisibility(View.GONE);
						latLonLayout.setVisibility(View.VISIBLE);
						if ( (position==0) || 
							 (position==3) ) {
							latDegEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
							lngDegEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
							if (position==0) { 
								// The lengths fit 5 decimals, for example "89.12345" is 8
								// characters and "179.12345" is 9.
								latDegEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(8) });
								lngDegEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
							}
							else {
								// The lengths fit 6 decimals, for example "89.123456" is 9
								// characters and "179.123456" is 10.
								latDegEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
								lngDegEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
							}
							latMinRow.setVisibility(View.GONE);
							lngMinRow.setVisibility(View.GONE);
							latSecRow.setVisibility(View.GONE);
							lngSecRow.setVisibility(View.GONE);
						}
						if (position==1) {
							latDegEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
							// Whole degrees: 2 digits for latitude and 3 for longitude. Minutes
							// use 6 characters, for example "59.999", which matches the
							// three-decimal rounding.
							latDegEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
							lngDegEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
							lngDegEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
							latMinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
							latMinEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
							lngMinEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
							lngMinEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
							latMinRow.setVisibility(View.VISIBLE);
							lngMinRow.setVisibility(View.VISIBLE);
							latSecRow.setVisibility(View.GONE);
							lngSecRow.setVisibility(View.GONE);
						}
						if (position==2) {
							latDegEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
							latDegEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
							lngDegEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
							lngDegEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
							// Whole minutes only. The seconds fields keep their 4-character limit,
							// for example "59.9", which matches the one-decimal rounding.
							latMinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
							latMinEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
							lngMinEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
							lngMinEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
							latMinRow.setVisibility(View.VISIBLE);
							lngMinRow.setVisibility(View.VISIBLE);
							latSecRow.setVisibility(View.VISIBLE);
							lngSecRow.setVisibility(View.VISIBLE);
						}
					}
					else { 
						latLonLayout.setVisibility(View.GONE);
						utmLayout.setVisibility(View.VISIBLE);						
					}
					updateFieldsForMode(position);
					lastSelectedPosition = position;
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// The selection listener runs once the spinner is laid out, not during this call.
		spinPosFormat.setSelection(unitPosition);
		
		loadDestination();
		// If the listener has not run yet, pos is -1 and this fills nothing. The listener fills
		// the fields later from the loaded coordinates.
		updateFieldsForMode(lastSelectedPosition);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	protected void onPause() {
	  	super.onPause();
	}
	
	/**
	 * Check  if the storage permission has been granted. If the permission 
	 * is denied, a dialog is shown to grant it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults) {
	    // Only codes 200..299 are handled here. Code 250 comes from openMap and resumes it once
	    // permission is granted.
	    if (requestCode>=200   // not all request codes are handled here
	    		 && requestCode<300 ) {
	    	if (grantResults.length > 0
	    			&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	   	    	if (requestCode==200)  
	   	    		showToast(getString(R.string.T_Permission_granted_choose_again));
	   	    	else if (requestCode==250) 
	   	    		openMap();
	   	    	else 
	   	    		showToast(getString(R.string.T_Permission_granted_choose_again));
	    	}
	    	else {
	    		permissionDenials++;
		   		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		   		builder.setTitle(R.string.D_T_Permission_Storage); 
		   		if (permissionDenials>1)
		   			builder.setMessage(getString(R.string.D_M_Permission_Storage_long,
		   					getString(R.string.app_name_dialogs)));
		   		else 
		   			builder.setMessage(getString(R.string.D_M_Permission_Storage,
		   					getString(R.string.app_name_dialogs)));
			   	builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {  
			   		public void onClick(DialogInterface dialog, int id) {  
			   			// Asks again with the same request code, so a grant still continues the
			   			// action that needed it.
			   			checkStoragePermission(requestCode);		   		
			   	 	} 
			   	});  
			   	// Any failure to open the app settings screen is ignored.
			   	if (permissionDenials>1) {
			   		final String packageName = getPackageName();
				   	builder.setNeutralButton(R.string.B_App_Settings, new DialogInterface.OnClickListener() {  
				   		public void onClick(DialogInterface dialog, int id) {  
			   	    		try { 
			   	        		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			   	        		Uri uri = Uri.parse("package:" + packageName);
			   	        		intent.setData(uri);
			   	        		startActivity(intent);
			   	    		} catch (Exception e) { }
				   	 	} 
				   	});
			   	}
				builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() { 					
			   		public void onClick(DialogInterface dialog, int id) {  			   			
			   			showToast(getString(R.string.T_Permission_Storage_denied));	  
	     	 	    } 
			    });  
			    builder.show(); // show dialogue to grant permission
		   	}
	    }	    
	}	
		
	
	@Override
	protected void onResume() {
	    super.onResume();		
	  }

	@Override
	protected void onStop() {
		super.onStop();  
	}

	/**
	 * Writes latitude/longitude into the controls of format pos and makes that text the new
	 * baseline. It returns false and shows a toast if any conversion throws.
	 */
	private boolean updateFieldsForMode(int pos) {		
		try {
			// fill the fields of the given format from latitude and longitude
			if (pos==0 || pos==3 ) {
				if (latitude<0)
					latSpinner.setSelection(1); 
				else 
					latSpinner.setSelection(0);
				double tmp = Math.abs(latitude);
				// Example: 48.1234567 shows as 48.12346 in format 0 and as 48.123457 in format 3.
				if (pos==0)
					latDegEdit.setText(String.valueOf((double)Math.round(tmp*100000. ) / 100000.));					
				else
					latDegEdit.setText(String.valueOf((double)Math.round(tmp*1000000. ) / 1000000.));
				
				if (longitude<0)
					lngSpinner.setSelection(1); 
				else 
					lngSpinner.setSelection(0);					
				tmp = Math.abs(longitude);
				if (pos==0)
					lngDegEdit.setText(String.valueOf((double)Math.round(tmp*100000. ) / 100000.));
				else
					lngDegEdit.setText(String.valueOf((double)Math.round(tmp*1000000. ) / 1000000.));
			}
			if (pos==1) {
				if (latitude<0)
					latSpinner.setSelection(1); 
				else 
					latSpinner.setSelection(0);
				double tmp = Math.abs(latitude);
				// Example: 12.3456 gives 12 degrees and 0.3456*60 = 20.736 minutes.
				long thousandths = Math.round(tmp*60000.);
				int deg = (int)(thousandths/60000);
				latDegEdit.setText(String.valueOf(deg));
				// minutes rounded to three decimals, 59.9996 carried into the degrees
				latMinEdit.setText(String.valueOf((thousandths%60000)/1000.));

				if (this.longitude<0) 
					lngSpinner.setSelection(1); // West
				else 
					lngSpinner.setSelection(0); // East
				tmp = Math.abs(this.longitude);
				thousandths = Math.round(tmp*60000.);
				deg = (int)(thousandths/60000);
				lngDegEdit.setText(String.valueOf(deg));
				// minutes rounded to three decimals
				lngMinEdit.setText(String.valueOf((thousandths%60000)/1000.));				
			}
			if (pos==2) {
				if (latitude<0)
					latSpinner.setSelection(1); 
				else 
					latSpinner.setSelection(0);
				double tmp = Math.abs(latitude);
				// Example: 12.3456 gives 12 degrees and 20 minutes, then 0.736*60 = 44.16 seconds,
				// shown as 44.2. Rounding to tenths of a second first carries 59.96 seconds into
				// the minutes.
				long tenths = Math.round(tmp*36000.);
				int deg = (int)(tenths/36000);
				latDegEdit.setText(String.valueOf(deg));
				int min = (int)(tenths/600%60);
				latMinEdit.setText(String.valueOf(min));
				// seconds rounded to one decimal
				latSecEdit.setText(String.valueOf((tenths%600)/10.));

				if (this.longitude<0) 
					lngSpinner.setSelection(1); // West
				else 
					lngSpinner.setSelection(0); // East
				tmp = Math.abs(this.longitude);
				tenths = Math.round(tmp*36000.);
				deg = (int)(tenths/36000);
				lngDegEdit.setText(String.valueOf(deg));
				min = (int)(tenths/600%60);
				lngMinEdit.setText(String.valueOf(min));
				// seconds rounded to one decimal
				lngSecEdit.setText(String.valueOf((tenths%600)/10.));
			}
			if (pos==4) { // UTM (Universal Transverse Mercator)
				UtmConverter utm = new UtmConverter();
				String coords = utm.formatUtm(this.latitude, this.longitude);	
				String [] coordsParts = coords.split(" ");
				// formatUtm returns "zone band easting northing" separated by spaces. Zone 1..60
				// maps to spinner index 0..59.
				utmEastSpinner.setSelection(Integer.parseInt(coordsParts[0])-1); // 1..60
				int pos2 = NavFormat.indexOfString(getResources().getStringArray(R.array.Dst_UTM_Z_North), 
					coordsParts[1]);
				utmNorthSpinner.setSelection(pos2);
				utmEastEdit.setText(coordsParts[2]);
				utmNorthEdit.setText(coordsParts[3]);				
			}
			// save values as input, so it is not checked for this entry but only for modifications
			storeFields(pos, true);
		} catch (Exception e) {
			// Covers a malformed UTM string, an unknown band and a number that cannot be parsed.
			showToast(getString(R.string.T_Could_not_convert_position_data));
			return false;
		}
		return true;
	}	
	
	/**
	 * Check permission, save the destination and open the AmapOsm activity 
	 * to show the destination on the map.
	 */
	private void openMap() {
		// False means the request dialog is shown. The action continues in
		// onRequestPermissionsResult under code 250.
		if (checkStoragePermission(250)) {
			if (validateAndStore()) {
				// Saving first makes sure destinationId refers to a stored row before it is passed
				// as destination_focus.
				saveDestination();
				setResult(resultCode, null);

				Intent i = new Intent(this, AmapOsm.class);
				i.putExtra("unit_position", unitPosition);
				i.putExtra("unit_dist_speed", distSpeedUnit);
				i.putExtra("unit_datetime", datetimeUnit);
				i.putExtra("language", language);
				i.putExtra("onlyShowDestination", true);
				i.putExtra("destination_focus", destinationId);
				// Request code 1 makes onActivityResult reload the destination afterwards.
				startActivityForResult(i, 1);
			}
		}
	}
	
	/**
	 * Parses the fields of the format on screen into latitude/longitude, but only if they differ
	 * from the baseline. Unchanged fields are not parsed, so rounded display text never replaces
	 * the more precise stored value. On error the fields are reset and false is returned.
	 */
	private boolean validateAndStore() {
		// with exception -> returns false
		try {
			// From now on the format on screen is the one used and passed on.
			unitPosition = lastSelectedPosition;
			storeFields(unitPosition, false); // do not set values as initial i.e. save
			// check fields for unit position
			boolean updateFields = false;
			// check unit 0, 3 for validity
			if ((unitPosition==0 || unitPosition==3)
					&& !Arrays.equals(degInput, degSaved)) {
				double tmp=parseCoordinate("degLat",latDegEdit.getText().toString());
				// -1 means parsing failed. Typed negative values are rejected the same way,
				// because the sign comes only from the spinner.
				if (tmp<0) throw new Exception();
				if (latSpinner.getSelectedItemPosition()==1)
					latitude = -tmp;
				else
					latitude = tmp;									
				tmp=parseCoordinate("degLng",lngDegEdit.getText().toString());
				if (tmp<0) throw new Exception();
				if (lngSpinner.getSelectedItemPosition()==1)
					longitude = -tmp;
				else
					longitude = tmp;
				// save values as initial
				System.arraycopy(degInput, 0, degSaved, 0, degInput.length);
				updateFields = true;
			}
			// check unit 1 for validity
			if (unitPosition==1 
					&& !Arrays.equals(degMinInput, degMinSaved)) {
				double tmp1=parseCoordinate("degLat",latDegEdit.getText().toString());
				if (tmp1<0) throw new Exception();
				double tmp2=parseCoordinate("degLng",lngDegEdit.getText().toString());
				if (tmp2<0) throw new Exception();
				double tmp3=parseCoordinate("minsec",latMinEdit.getText().toString());
				if (tmp3<0) throw new Exception();
				double tmp4=parseCoordinate("minsec",lngMinEdit.getText().toString());
				if (tmp4<0) throw new Exception();
				// Example: 12° 30.6' = 12 + 30.6/60 = 12.51.
				tmp1=tmp1+tmp3/60.;
				tmp2=tmp2+tmp4/60.;
				if (tmp1>90.) throw new Exception();
				if (latSpinner.getSelectedItemPosition()==1)
					tmp1=-tmp1;
				if (lngSpinner.getSelectedItemPosition()==1)
					tmp2=-tmp2;
				latitude=tmp1;
				longitude=tmp2;
				// save values of this change as input
				System.arraycopy(degMinInput, 0, degMinSaved, 0, degMinInput.length);
				updateFields = true;
			}
			// check unit 2 for validity
			if (unitPosition==2 
					&& !Arrays.equals(degMinSecInput, degMinSecSaved)) { 
				double tmp1=parseCoordinate("degLat",latDegEdit.getText().toString());
				if (tmp1<0) throw new Exception();
				double tmp2=parseCoordinate("degLng",lngDegEdit.getText().toString());
				if (tmp2<0) throw new Exception();
				double tmp3=parseCoordinate("minsec",latMinEdit.getText().toString());
				if (tmp3<0) throw new Exception();
				double tmp4=parseCoordinate("minsec",lngMinEdit.getText().toString());
				if (tmp4<0) throw new Exception();
				double tmp5=parseCoordinate("minsec",latSecEdit.getText().toString());
				if (tmp5<0) throw new Exception();
				double tmp6=parseCoordinate("minsec",lngSecEdit.getText().toString());
				if (tmp6<0) throw new Exception();
				// Example: 12° 30' 36" = 12 + 30/60 + 36/3600 = 12.51.
				tmp1=tmp1+tmp3/60.+tmp5/60./60.;
				tmp2=tmp2+tmp4/60.+tmp6/60./60.;
				if (tmp1>90.) throw new Exception();
				if (latSpinner.getSelectedItemPosition()==1)
					tmp1=-tmp1;
				if (lngSpinner.getSelectedItemPosition()==1)
					tmp2=-tmp2;
				latitude=tmp1;
				longitude=tmp2;
				// save values of this change as input
				System.arraycopy(degMinSecInput, 0, degMinSecSaved, 0, degMinSecInput.length);
				updateFields = true;
			}
			// check unit 4 for validity
			if (unitPosition==4 && !Arrays.equals(utmInput, utmSaved) ) {
				// This only checks that easting and northing are non-negative numbers. Anything
				// else that is wrong makes parseUtm throw, which lands in the catch below.
				double tmp1=parseCoordinate("utm",utmEastEdit.getText().toString());
				if (tmp1<0) throw new Exception();	
				double tmp2=parseCoordinate("utm",utmNorthEdit.getText().toString());
				if (tmp2<0) throw new Exception();	
				// The spinner index selects the zone or band text that parseUtm expects.
				String utmEastSel=getResources().getStringArray(R.array.Dst_UTM_Z_East)[utmEastSpinner.getSelectedItemPosition()];
				String utmNorthSel=getResources().getStringArray(R.array.Dst_UTM_Z_North)[utmNorthSpinner.getSelectedItemPosition()];
				String utm = utmEastSel +" "+utmNorthSel +" "+
						utmEastEdit.getText().toString()+" "+utmNorthEdit.getText().toString();
				UtmConverter utmConverter = new UtmConverter();
				double [] coords = utmConverter.parseUtm(utm);
				this.latitude = coords[0];
				this.longitude = coords[1];
				// save values of this change as input
				System.arraycopy(utmInput, 0, utmSaved, 0, utmInput.length);
				updateFields = true;
			}
			// Rewrites the fields in their rounded form and makes that text the new baseline.
			if (updateFields)
				updateFieldsForMode(unitPosition); // in case rounding etc. occured
		} catch (Exception e) {
			showToast(getString(R.string.T_Invalid_values));
			// reset entries to old values
			restoreFields(unitPosition);
			return false;
		}
		return true;
	}
	
	/**
	 * Parse a double value from a string (i.e. latitude, longitude, etc.).
	 * 
	 * @param field String, which part of the position is to be parsed
	 * (i.e. one of "degLat", "degLng", "minsec", or "utm")
	 * @param value String, which has to be parsed into a double value.
	 * @return a double value (if parsing was successful), or -1 otherwise.
	 */
	private double parseCoordinate(String field, String value) {
		// Returns -1 for empty or non-numeric text, for a value out of range and for an unknown
		// field name. NaN fails every range check and also gives -1. Callers reject every negative
		// result.
		try { 
			if (field.equals("degLat")) {
				double tmp1=Double.parseDouble(value);
				if (tmp1<=90.) return tmp1; // Lat must not exceed 90
			}
			if (field.equals("degLng")) {
				double tmp1=Double.parseDouble(value);
				if (tmp1<180.) return tmp1; // Lng must be below 180
			}
			if (field.equals("minsec")) {
				double tmp1=Double.parseDouble(value);
				if (tmp1<60.) return tmp1; // Min, Sec must be below 60
			}
			if (field.equals("utm")) {
				return Double.parseDouble(value);
			}
		} catch (Exception e) { }
		// otherwise or if an exception occured return -1
		return -1;
	}
	
	/**
	 * Copies the controls of format pos into its Input array. It overwrites the Saved baseline
	 * only when there is none yet or when setAsInitial is true. It returns false for a format
	 * outside 0..4.
	 */
	private boolean storeFields(int pos, boolean setAsInitial) {
		// save fields of current position format, so they are not modified afterwards 
		if (pos==0 || pos==3) {
			degInput[0] = String.valueOf(latSpinner.getSelectedItemPosition());
			degInput[1] = latDegEdit.getText().toString();
			degInput[2] = String.valueOf(lngSpinner.getSelectedItemPosition());
			degInput[3] = lngDegEdit.getText().toString();
			// if field is not modified test outside if the fields don't match
			if (degSaved[0].equals("-1") || setAsInitial) {
				System.arraycopy(degInput, 0, degSaved, 0, degInput.length);
			}
			return true;
		}
		if (pos==1) {
			degMinInput[0] = String.valueOf(latSpinner.getSelectedItemPosition());
			degMinInput[1] = latDegEdit.getText().toString();
			degMinInput[2] = latMinEdit.getText().toString();
			degMinInput[3] = String.valueOf(lngSpinner.getSelectedItemPosition());
			degMinInput[4] = lngDegEdit.getText().toString();
			degMinInput[5] = lngMinEdit.getText().toString();
			// if field is not modified test outside if the fields don't match
			if (degMinSaved[0].equals("-1") || setAsInitial) {
				System.arraycopy(degMinInput, 0, degMinSaved, 0, degMinInput.length);
			}
			return true;
		}
		if (pos==2) {
			degMinSecInput[0] = String.valueOf(latSpinner.getSelectedItemPosition());
			degMinSecInput[1] = latDegEdit.getText().toString();
			degMinSecInput[2] = latMinEdit.getText().toString();
			degMinSecInput[3] = latSecEdit.getText().toString();
			degMinSecInput[4] = String.valueOf(lngSpinner.getSelectedItemPosition());
			degMinSecInput[5] = lngDegEdit.getText().toString();
			degMinSecInput[6] = lngMinEdit.getText().toString();
			degMinSecInput[7] = lngSecEdit.getText().toString();
			// if field is not modified test outside if the fields don't match
			if (degMinSecSaved[0].equals("-1") || setAsInitial) { 
				System.arraycopy(degMinSecInput, 0, degMinSecSaved, 0, degMinSecInput.length);
			}
			return true;
		}
		if (pos==4) {
			utmInput[0] = String.valueOf(utmEastSpinner.getSelectedItemPosition());
			utmInput[1] = String.valueOf(utmNorthSpinner.getSelectedItemPosition());
			utmInput[2] = utmEastEdit.getText().toString();
			utmInput[3] = utmNorthEdit.getText().toString();
			// if field is not modified test outside if the fields don't match
			if (utmSaved[0].equals("-1") || setAsInitial) {
				System.arraycopy(utmInput, 0, utmSaved, 0, utmInput.length);
			}
			return true;
		}
		return false;
	}

	private void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager)   
        getSystemService(Context.INPUT_METHOD_SERVICE);  
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * Reads name, description and position for a positive destinationId. If no row matches, it
	 * uses the defaults of a new destination. If the read throws, the previous values stay.
	 */
	private void loadDestination() {
		if (destinationId>0) { // copy from the database
			SQLiteDatabase db=((App)getApplication()).getDatabase().getReadableDatabase();
			if (db!=null) {
				db.beginTransaction();
				try {
					Cursor c = db.rawQuery("SELECT name, lat, lng, desc FROM destinations WHERE id="+
							String.valueOf(destinationId)+" LIMIT 1", null);
			        if (c.moveToFirst()) {
			        	nameEdit.setText(c.getString(c.getColumnIndex("name")));			           
			        	descEdit.setText(c.getString(c.getColumnIndex("desc")));			           
			            latitude = c.getDouble(c.getColumnIndex("lat"));
			            longitude = c.getDouble(c.getColumnIndex("lng"));
			        }
			        else {
			        	// No row for this id: fall back to the defaults of a new destination.
			        	latitude = 0.;
			        	longitude = 0.;
						nameEdit.setText(getString(R.string.DST_New));			        		
			        }
			        c.close();
				    db.setTransactionSuccessful();
				}
				catch (Exception e) { }
				finally { db.endTransaction(); }
			}
		}
		else { // default text, will be stored in the database as the title later
			latitude = 0.;
			longitude = 0.;
			nameEdit.setText(getString(R.string.DST_New));
		}
	}

	/**
	 * An insert stores the new id in destinationId, so a later save from OK or from the map button
	 * updates the row instead of inserting a second one.
	 */
	private void saveDestination() {
		if (destinationId>0) // update in the database
			TripDatabase.updateDestination(((App)getApplication()).getDatabase().getWritableDatabase(),  
				String.valueOf(nameEdit.getText()),	String.valueOf(descEdit.getText()),
				latitude, longitude, destinationId);
		else {
			destinationId=TripDatabase.insertDestination(((App)getApplication()).getDatabase().getWritableDatabase(),
					String.valueOf(nameEdit.getText()), String.valueOf(descEdit.getText()),
					latitude, longitude);
			// Counts one more destination after every insert.
			FreeVersionDialogs.addTripDestinations(1, this);
		}
	}
	

	/**
	 * Writes the Saved baseline of format pos back into its controls.
	 */
	private boolean restoreFields(int pos) {
		// containing the initial data, to reset the modified data
		// (to be called, if a wrong value was entered -> set values to old ones again)
		if (pos==0 || pos==3) {
			latSpinner.setSelection(Integer.parseInt(degSaved[0]));
			latDegEdit.setText(degSaved[1]) ;
			lngSpinner.setSelection(Integer.parseInt(degSaved[2]));
			lngDegEdit.setText(degSaved[3]);
			return true;
		}
		if (pos==1) {
			latSpinner.setSelection(Integer.parseInt(degMinSaved[0]));
			latDegEdit.setText(degMinSaved[1]); 
			latMinEdit.setText(degMinSaved[2]);
			lngSpinner.setSelection(Integer.parseInt(degMinSaved[3]));
			lngDegEdit.setText(degMinSaved[4]);
			lngMinEdit.setText(degMinSaved[5]);
			return true;
		}
		if (pos==2) {
			latSpinner.setSelection(Integer.parseInt(degMinSecSaved[0]));
			latDegEdit.setText(degMinSecSaved[1]); 
			latMinEdit.setText(degMinSecSaved[2]);
			latSecEdit.setText(degMinSecSaved[3]);
			lngSpinner.setSelection(Integer.parseInt(degMinSecSaved[4]));
			lngDegEdit.setText(degMinSecSaved[5]);
			lngMinEdit.setText(degMinSecSaved[6]);
			lngSecEdit.setText(degMinSecSaved[7]);
			return true;
		}
		if (pos==4) {
			utmEastSpinner.setSelection(Integer.parseInt(utmSaved[0]));
			utmNorthSpinner.setSelection(Integer.parseInt(utmSaved[1]));
			utmEastEdit.setText(utmSaved[2]);
			utmNorthEdit.setText(utmSaved[3]);	
			return true;
		}
		// Reached only for a format outside 0..4, where nothing is restored.
		storeFields(pos, false);
		return false;
	}	
	
	// ------------------------------------------------------------------------
	
	/**
	 * Check if storage permission is granted. From API level 23 on storage
	 * permission must be granted by the user. If the permission is not granted, 
	 * it is requested from the user. The request code is passed to 
	 * onRequestPermissionsResult, where it is checked to continue the action
	 * that needed the permission.
	 * 
	 * @param requestCode int code to identify the permission in onRequestPermissionsResult.
	 * @return boolean value to indicate if the permission is granted, i.e. true, if the 
	 * permission is granted. If the result is false, a request of the user for granting 
	 * the permission is shown.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public boolean checkStoragePermission(int requestCode) {
	    // Below API level 23 this always returns true.
	    boolean permissionOK = true;
	    if (Build.VERSION.SDK_INT >= 23 && 
	    		checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
	    		!= PackageManager.PERMISSION_GRANTED) {
	    	shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	    	requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
	    			requestCode); 
	    	permissionOK = false;
	    }	
		return permissionOK;
	}	
	
	
	
	/**
	 * Show a message bubble (i.e. toast) with the given message.
	 * 
	 * @param message the message text, which is shown as a floating text.
	 */
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

}
