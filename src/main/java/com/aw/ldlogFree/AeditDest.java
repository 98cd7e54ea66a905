package com.aw.ldlogFree;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

public class AeditDest extends Activity
{
  private Button okButton;
  private TextView titleView;
  private EditText nameEdit, latSecEdit;
  private EditText utmEastEdit, utmNorthEdit, lngSecEdit;
  private Spinner latHemiSpinner, lngHemiSpinner;
  private Spinner utmEastZoneSpinner, utmNorthZoneSpinner;
  TableRow latMinRow, latSecRow, lngMinRow, lngSecRow;
  TableLayout latLonTable, utmTable;
  EditText latDegEdit, latMinEdit, lngDegEdit, lngMinEdit;
  
  // current field values and last validated field values for the entry methods
  // deg, deg min, deg min sec and UTM; hemisphere positions: 0=N/E, 1=S/W
  String[] degValues    = {"", "", "", ""};
  String[] minValues      = {"", "", "", "", "", ""};
  String[] secValues  = {"", "", "", "", "", "", "", ""};
  String[] utmValues    = {"", "", "", ""};
  /**
   * Position 0 holding "-1" marks that no validated values exist yet, so saveFields takes the
   * first reading as the baseline.
   */
  String[] lastDegValues   = {"-1", "", "", ""};
  String[] lastMinValues     = {"-1", "", "", "", "", ""};
  String[] lastSecValues = {"-1", "", "", "", "", "", "", ""};
  String[] lastUtmValues   = {"-1", "", "", ""};

  private int unitPosition = 0;
  /**
   * -1 matches no entry method, so displayPosition, saveFields and restoreFields do nothing for
   * it.
   */
  int pendingUnitPosition = -1;
  private String language = "en";
  private int distSpeed = 0;
  // destination latitude and longitude in degrees
  private double destLat = 0.0, destLng = 0.0;
  private boolean dirty = false;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    language = getString(R.string.app_language);   
    Bundle extras = getIntent().getExtras();
    if(extras!=null)
    {
      unitPosition = extras.getInt("unit_position");
      distSpeed = extras.getInt("unit_dist_speed");            
    }
    // The keyboard stays hidden when the screen opens until the user taps a field.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    setContentView(R.layout.editdest);
    // Leaving without saving, by back or cancel, returns result 0. It becomes 1 only after a save.
    setResult(0, null); // set result code preliminarily

    okButton = (Button) findViewById(R.id.Bok);
    titleView = (TextView) findViewById(R.id.TVtitle);
    nameEdit = (EditText) findViewById(R.id.ETname);
    // table rows and layouts of the entry methods
    latMinRow = (TableRow) findViewById(R.id.TRlatMin);
    latSecRow = (TableRow) findViewById(R.id.TRlatSec);
    lngMinRow = (TableRow) findViewById(R.id.TRlngMin);
    lngSecRow = (TableRow) findViewById(R.id.TRlngSec);
    latLonTable = (TableLayout) findViewById(R.id.TLlatlon);
    utmTable = (TableLayout) findViewById(R.id.TLutm); 
    latHemiSpinner = (Spinner) findViewById(R.id.SPdstLat);
    lngHemiSpinner = (Spinner) findViewById(R.id.SPdstLng);  
    utmEastZoneSpinner = (Spinner) findViewById(R.id.SPdstUtmZeast);
    utmNorthZoneSpinner = (Spinner) findViewById(R.id.SPdstUtmZnorth);
      
    latDegEdit = (EditText) findViewById(R.id.ETLatDeg);
    latMinEdit = (EditText) findViewById(R.id.ETLatMin); 
    latSecEdit = (EditText) findViewById(R.id.ETLatSec); 
    latSecEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    // Four characters fit seconds with one decimal, for example "59.9".
    latSecEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)}); // limit to 4 characters
    lngDegEdit = (EditText) findViewById(R.id.ETLngDeg);
    lngMinEdit = (EditText) findViewById(R.id.ETLngMin);
    lngSecEdit = (EditText) findViewById(R.id.ETLngSec);
    lngSecEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
    lngSecEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)}); // limit to 4 characters
    utmEastEdit = (EditText) findViewById(R.id.ETutmEastVal);
    utmNorthEdit = (EditText) findViewById(R.id.ETutmNorthVal);
    utmEastEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
    utmNorthEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
    
    // add unit positions to spinner (selection of position display units)
    final Spinner UnitPositionSpinner = (Spinner) findViewById(R.id.SPentryMethod);
    ArrayAdapter<CharSequence> unitPositionAdapter = ArrayAdapter.createFromResource(this,
        R.array.units_position_edit_dst, android.R.layout.simple_spinner_item);
    unitPositionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    UnitPositionSpinner.setAdapter(unitPositionAdapter);
    UnitPositionSpinner.setOnTouchListener(new SpinnerTouchListener(this));  
    UnitPositionSpinner.setOnItemSelectedListener(new SpinnerItemListener(this)); 
    UnitPositionSpinner.setSelection(unitPosition);
    
    // transfer values
    loadDestination();       
    // This fills the fields for the entry method selected so far. While pendingUnitPosition is -1,
    // nothing is filled.
    displayPosition(pendingUnitPosition);
  }

  /** Called when the activity is no longer visible. */
  @Override
  protected void onStop()
  {
    super.onStop();
  }
  
  /** Called when the activity start interacting with the user. */
  @Override protected void onResume() {super.onResume();}

  /** Called when the system is about to start resuming another activity. */
  @Override protected void onPause() {super.onPause();}

  /** Called before the activity is destroyed. */
  @Override protected void onDestroy() {super.onDestroy();}
  
  /** Called when user clicks back button */
  @Override
  public void onBackPressed() 
  {
      finish(); 
  }

  /** Called when an activity you launched exits, giving you the requestCode you started it with
   *  the resultCode it returned, and any additional data from it. */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Request code 1 is the map started from BshowOnMap. The destination is reloaded from the
    // database and the fields are redrawn from it.
    if(requestCode == 1 && resultCode >= 1)
    {
      setResult(1, null); // set result code
      loadDestination();
      displayPosition(pendingUnitPosition);
    }
  }
    
  
  /**
   * Fills the fields of one entry method from destLat and destLng and makes them the validated
   * baseline. Returns false and shows a toast if the conversion throws.
   */
  private boolean displayPosition(int pendingUnitPosition)
  {
    boolean success = false;
    try
    { 
      // fill the text boxes with the values of the current location, respecting the choice of methods  
      if(pendingUnitPosition == 0 || pendingUnitPosition == 3) // "deg" or UTMdeg
      {
        // latitude hemisphere
        if(destLat < 0)
          latHemiSpinner.setSelection(1);
        else
          latHemiSpinner.setSelection(0);   
        // latitude degrees
        double lat = Math.abs(destLat);
        if(pendingUnitPosition == 0) // "deg"
          latDegEdit.setText(String.valueOf((int)(lat * 100000) / 100000.0)); // 5 digits after decimal point
        else // UTMdeg
          latDegEdit.setText(String.valueOf((int)(lat * 1000000) / 1000000.0)); // 6 digits after decimal point
        // longitude hemisphere
        if(destLng < 0)
          lngHemiSpinner.setSelection(1);
        else
          lngHemiSpinner.setSelection(0);   
        // longitude degrees
        double lng = Math.abs(destLng);
        if(pendingUnitPosition == 0) // "deg"
          lngDegEdit.setText(String.valueOf((int)(lng * 100000) / 100000.0)); // 5 digits after decimal point
        else // UTMdeg
          lngDegEdit.setText(String.valueOf((int)(lng * 1000000) / 1000000.0)); // 6 digits after decimal point
      }
      if(pendingUnitPosition == 1) //  "deg min"
      {
        // latitude hemisphere and entire degrees
        if(destLat < 0)
          latHemiSpinner.setSelection(1);
        else
          latHemiSpinner.setSelection(0);        
        double lat = Math.abs(destLat);
        int latDegTemp = (int)lat; // cut off the decimals
        latDegEdit.setText(String.valueOf(latDegTemp));
        // latitude minutes (cut to 3 decimals)
        latMinEdit.setText(String.valueOf((int)((lat-latDegTemp)*60*1000) / 1000.0)); 
        // longitude hemisphere and entire degrees
        if(destLng < 0)
          lngHemiSpinner.setSelection(1);
        else
          lngHemiSpinner.setSelection(0);   
        double lng = Math.abs(destLng);
        int lngDegTemp = (int)lng; // cut off the decimals
        lngDegEdit.setText(String.valueOf(lngDegTemp));
        // longitude minutes (cut to 3 decimals)
        lngMinEdit.setText(String.valueOf((int)((lng-lngDegTemp)*60*1000) / 1000.0)); 
      } 
      if(pendingUnitPosition == 2)  // "deg min sec"
      {
        // latitude hemisphere and entire degrees
        if(destLat < 0)
          latHemiSpinner.setSelection(1);
        else
          latHemiSpinner.setSelection(0);        
        double lat = Math.abs(destLat);
        int latDegTemp = (int)lat; // cut off the decimals
        latDegEdit.setText(String.valueOf(latDegTemp));       
        // For example, 48.5125 gives 48 degrees and 30.75 minutes, shown as minutes 30 and seconds
        // 45.0.
        double latMinTemp = (lat-latDegTemp)*60; // min                                                      
        // latitude minutes (cut decimals) and seconds (cut to 1 decimal)
        latMinEdit.setText(String.valueOf((int)latMinTemp)); 
        latSecEdit.setText(String.valueOf((int)((latMinTemp-(int)latMinTemp)*60*10) / 10.0));
        // longitude hemisphere and entire degrees
        if(destLng < 0)
          lngHemiSpinner.setSelection(1);
        else
          lngHemiSpinner.setSelection(0);   
        double lng = Math.abs(destLng);
        int lngDegTemp = (int)lng; // cut off the decimals
        lngDegEdit.setText(String.valueOf(lngDegTemp));        
        double lngMinTemp = (lng-lngDegTemp)*60; // min                                                                  
        // longitude minutes (cut decimals) and seconds (cut to 1 decimal)
        lngMinEdit.setText(String.valueOf((int)lngMinTemp)); 
        lngSecEdit.setText(String.valueOf((int)((lngMinTemp-(int)lngMinTemp)*60*10) / 10.0));                
      }
      if(pendingUnitPosition == 4) // UTM
      {
        PositionConverter pc = new PositionConverter();
        String newDistText;
        newDistText = pc.latLngToUtm(destLat, destLng);
        // newDistText has the format "zEast zNorth east_value north_value" with space separators
        String[] utmString = newDistText.split(" ");     
        // east zone: subtract 1 to get the spinner position
        utmEastZoneSpinner.setSelection(Integer.parseInt(utmString[0])-1);
        // The north zone is matched by its text in R.array.Dst_UTM_Z_North, the same array
        // readAndValidate indexes by spinner position.
        utmNorthZoneSpinner.setSelection(ArrayLookup.indexOf(getResources().getStringArray(R.array.Dst_UTM_Z_North), utmString[1]));
        // UTM coordinates
        utmEastEdit.setText(utmString[2]);
        utmNorthEdit.setText(utmString[3]);
      }
      // Storing permanently makes the displayed text the validated baseline, so later unchanged
      // fields are not re-parsed.
      saveFields(pendingUnitPosition, true);
      success = true;
    }
    catch(Exception ex)
      {showToast(getString(R.string.T_Could_not_convert_position_data));} 
    return success;
  }

  /**
   * Reads the fields of the selected entry method into destLat and destLng, then redraws them if
   * anything changed. On bad input, returns false, shows a toast and restores the last validated
   * fields.
   */
  final boolean readAndValidate()
  {
    boolean anyChange = false, success = false;    
    try
    {    
      // remember current unit position
      unitPosition = pendingUnitPosition;            
      // This captures the current field text without overwriting the last validated values, unless
      // none exist yet. That also guarantees restoreFields below finds parsable hemisphere and
      // zone positions.
      saveFields(unitPosition, false);

      // check if the visible components have changed; if yes, tentatively read them
      if(unitPosition == 0 || unitPosition == 3) // "deg" or UTMdeg
        if(!Arrays.equals(degValues, lastDegValues))
        {     
          double lat = parseBoundedDouble("degLat", latDegEdit.getText().toString());
          if(lat >= 0)
          {
            if(latHemiSpinner.getSelectedItemPosition() == 1) // South
              destLat = -lat;
            else
              destLat = lat;
          }
          else
            throw new Exception();
          double lng = parseBoundedDouble("degLng", lngDegEdit.getText().toString());
          if(lng >= 0)
          {
            if(lngHemiSpinner.getSelectedItemPosition() == 1) // West
              destLng = -lng;
            else
              destLng = lng;    
          }
          else
            throw new Exception();      
          System.arraycopy(degValues, 0, lastDegValues, 0, degValues.length); 
          anyChange = true;
        }
      if(unitPosition == 1) //  "deg min"
        // if at least one of the edit boxes has changed
        if(!Arrays.equals(minValues, lastMinValues))
        {   
          double latDeg, lngDeg, latMin, lngMin, lat, lng;  
          latDeg = parseBoundedDouble("degLat", latDegEdit.getText().toString());
          if(latDeg < 0)
            throw new Exception();
          lngDeg = parseBoundedDouble("degLng", lngDegEdit.getText().toString());
          if(lngDeg < 0)
            throw new Exception();
          latMin = parseBoundedDouble("minsec", latMinEdit.getText().toString());
          if(latMin < 0)
            throw new Exception();
          lngMin = parseBoundedDouble("minsec", lngMinEdit.getText().toString());
          if(lngMin < 0)
            throw new Exception();          
          lat = (latDeg + latMin/60.0);
          lng = (lngDeg + lngMin/60.0); 
          if(latHemiSpinner.getSelectedItemPosition() == 1) // South
            destLat = -lat;
          else
            destLat = lat;
          if(lngHemiSpinner.getSelectedItemPosition() == 1) // West
            destLng = -lng;
          else
            destLng = lng;  
          System.arraycopy(minValues, 0, lastMinValues, 0, minValues.length); 
          anyChange = true;
        }
      if(unitPosition == 2) //  "deg min sec"
        // if at least one of the edit boxes has changed
        if(!Arrays.equals(secValues, lastSecValues))
        {     
          double latDeg, lngDeg, latMin, lngMin, latSec, lngSec, lat, lng;  
          latDeg = parseBoundedDouble("degLat", latDegEdit.getText().toString());
          if(latDeg < 0)
            throw new Exception();
          lngDeg = parseBoundedDouble("degLng", lngDegEdit.getText().toString());
          if(lngDeg < 0)
            throw new Exception();
          latMin = parseBoundedDouble("minsec", latMinEdit.getText().toString());
          if(latMin < 0)
            throw new Exception();
          lngMin = parseBoundedDouble("minsec", lngMinEdit.getText().toString());
          if(lngMin < 0)
            throw new Exception();
          latSec  =parseBoundedDouble("minsec", latSecEdit.getText().toString());
          if(latSec < 0)
            throw new Exception();      
          lngSec = parseBoundedDouble("minsec", lngSecEdit.getText().toString());
          if(lngSec < 0)
            throw new Exception();  
          lat = (latDeg + latMin/60.0 + latSec/60.0/60.0);
          lng = (lngDeg + lngMin/60.0 + lngSec/60.0/60.0);
          if(latHemiSpinner.getSelectedItemPosition() == 1)  // South
            destLat = -lat;
          else
            destLat = lat;
          if(lngHemiSpinner.getSelectedItemPosition() == 1)  // West
            destLng = -lng;
          else
            destLng = lng;     
          System.arraycopy(secValues, 0, lastSecValues, 0, secValues.length); 
          anyChange = true;
        }
      if(unitPosition == 4) // "UTM"
        // if at least one of the edit boxes has changed
        if(!Arrays.equals(utmValues, lastUtmValues))
        {     
          double eastVal, northVal; 
          eastVal = parseBoundedDouble("utm", utmEastEdit.getText().toString());
          if(eastVal < 0)
            throw new Exception();
          northVal = parseBoundedDouble("utm", utmNorthEdit.getText().toString());
          if(northVal < 0)
            throw new Exception();
        // convert zone values from position into string 
          String[] utmEastZ = getResources().getStringArray(R.array.Dst_UTM_Z_East);
          String[] utmNorthZ = getResources().getStringArray(R.array.Dst_UTM_Z_North);
          // The string is built in the same space-separated "zEast zNorth east north" layout that
          // latLngToUtm returns.
          String utmString = utmEastZ[utmEastZoneSpinner.getSelectedItemPosition()] + " ";
          utmString += utmNorthZ[utmNorthZoneSpinner.getSelectedItemPosition()] + " ";
          // The raw text, not eastVal, is passed on. The parse above only checks it.
          utmString += utmEastEdit.getText().toString() + " ";
          utmString += utmNorthEdit.getText().toString();
          PositionConverter pc = new PositionConverter();
          double [] newCoords = pc.utmToLatLng(utmString);  
          destLat = newCoords[0];
          destLng = newCoords[1];
          System.arraycopy(utmValues, 0, lastUtmValues, 0, utmValues.length); 
          anyChange = true;
        }     
      if(anyChange)
        displayPosition(unitPosition); // new arrangement of position coordinate units
      success = true; // did not find bad data anywhere
    } 
    catch (Exception ex)  // could not generate numeric value
     {
      showToast(getString(R.string.T_Invalid_values));
      // The visible fields are reverted to the last validated text so the user can correct them.
      restoreFields(unitPosition);   
     }
    return success; 
  } // end of readAndValidate()
    
  /** 
   * parse the value in the string; numbers beyond the upper limit and junk will return "-1" 
   * 
   * @param checkID kind of value: "degLat", "degLng", "minsec" or "utm"
   * @param sValue text to parse
   * @return the parsed value or -1
   */
  private double parseBoundedDouble(String checkID, String sValue)
  {
    // -1 doubles as the error marker, so every caller must treat any negative result as invalid.
    // An unknown checkID also yields -1.
    double returnVal = -1;
    try
    {
      if(checkID.equals("degLat"))
      {
        returnVal = Double.parseDouble(sValue); 
        // The negated test also rejects NaN, which fails every comparison. Exactly 90 is allowed.
        // Negative input passes here and is rejected by the caller's "< 0" check.
        if(!(returnVal <= 90))
          returnVal = -1;
      }
      if(checkID.equals("degLng"))
      {
        returnVal = Double.parseDouble(sValue); 
        // Unlike latitude, 180 itself is excluded, so the largest accepted longitude is just below
        // 180.
        if(!(returnVal < 180))
          returnVal = -1;
      }        
      if(checkID.equals("minsec"))
      {
        returnVal = Double.parseDouble(sValue); 
        if(!(returnVal < 60))
          returnVal = -1;
      }
      if(checkID.equals("utm"))
      {
        // UTM values get no upper bound here. Only junk is turned into -1, and negatives are left
        // to the caller.
        returnVal = Double.parseDouble(sValue); 
      }
    } 
    catch (Exception ex)
    {
    }
    return returnVal;
  }
  
  /**
   * Store the values of the currently relevant (visible) fields into an array for comparison  
   * with those from the last reading. Store if none was stored before or if a permanent store
   * is requested.
   *    
   * @param storeForUnitPosition selected position unit
   * @param storeIfRequested store as last validated values as well
   * @return false if the position unit is unknown
   */
  private boolean saveFields(int storeForUnitPosition, boolean storeIfRequested)
  {
    boolean fieldsCanBeStored = true;      
    if(storeForUnitPosition == 0 || storeForUnitPosition == 3) // "deg" and UTMdeg
    {
      // components of degree coordinates
      degValues[0] = String.valueOf(latHemiSpinner.getSelectedItemPosition());
      degValues[1] = latDegEdit.getText().toString();
      degValues[2] = String.valueOf(lngHemiSpinner.getSelectedItemPosition());
      degValues[3] = lngDegEdit.getText().toString();
      // save these components into an array for comparison with those from the last reading,
      // if none was stored before (i.e. the component [0] = "-1") or if a permanent store 
      // is requested.
      if(lastDegValues[0].equals("-1") || storeIfRequested)
        System.arraycopy(degValues, 0, lastDegValues, 0, degValues.length); 
    }
    else if(storeForUnitPosition == 1) // "deg min"
    {
      // components of deg min coordinates    
      minValues[0] = String.valueOf(latHemiSpinner.getSelectedItemPosition());
      minValues[1] = latDegEdit.getText().toString();
      minValues[2] =latMinEdit.getText().toString();
      minValues[3] = String.valueOf(lngHemiSpinner.getSelectedItemPosition());
      minValues[4] = lngDegEdit.getText().toString();
      minValues[5] = lngMinEdit.getText().toString();
      if(lastMinValues[0].equals("-1") || storeIfRequested)
        System.arraycopy(minValues, 0, lastMinValues, 0, minValues.length);    
    }     
    else if(storeForUnitPosition == 2) // "deg min sec"
    {     
      // components of deg min sec coordinates    
      secValues[0] = String.valueOf(latHemiSpinner.getSelectedItemPosition());
      secValues[1] = latDegEdit.getText().toString();
      secValues[2] =latMinEdit.getText().toString();
      secValues[3] = latSecEdit.getText().toString();
      secValues[4] = String.valueOf(lngHemiSpinner.getSelectedItemPosition());
      secValues[5] = lngDegEdit.getText().toString();
      secValues[6] = lngMinEdit.getText().toString();
      secValues[7] = lngSecEdit.getText().toString();
      if(lastSecValues[0].equals("-1") || storeIfRequested)
        System.arraycopy(secValues, 0, lastSecValues, 0, secValues.length);    
    }  
    else if(storeForUnitPosition == 4) // "UTM"
    {
      // components of UTM coordinates    
      utmValues[0] = String.valueOf(utmEastZoneSpinner.getSelectedItemPosition());
      utmValues[1] = String.valueOf(utmNorthZoneSpinner.getSelectedItemPosition());
      utmValues[2] = utmEastEdit.getText().toString();
      utmValues[3] = utmNorthEdit.getText().toString();
      if(lastUtmValues[0].equals("-1") || storeIfRequested)
        System.arraycopy(utmValues, 0, lastUtmValues, 0, utmValues.length);    
    }
    else
      fieldsCanBeStored = false;
    return fieldsCanBeStored; 
  }
  
  /**
   * Restore the most recent fields (which have previously been validated) 
   * for the selected position unit. 
   * 
   * @param unitPosition selected position unit
   */
  private boolean restoreFields(int unitPosition)
  {
    boolean fieldsRestored = true;
    if(unitPosition == 0 || unitPosition == 3) // "deg" or UTMdeg
    {
      latHemiSpinner.setSelection(Integer.parseInt(lastDegValues[0]));
      latDegEdit.setText(lastDegValues[1]);
      lngHemiSpinner.setSelection(Integer.parseInt(lastDegValues[2]));
      lngDegEdit.setText(lastDegValues[3]);
    }
    else if(unitPosition == 1) // "deg min"
    {     
      latHemiSpinner.setSelection(Integer.parseInt(lastMinValues[0]));
      latDegEdit.setText(lastMinValues[1]);
      latMinEdit.setText(lastMinValues[2]);
      lngHemiSpinner.setSelection(Integer.parseInt(lastMinValues[3]));
      lngDegEdit.setText(lastMinValues[4]);
      lngMinEdit.setText(lastMinValues[5]);
    }     
    else if(unitPosition == 2) // "deg min sec"
    {     
      latHemiSpinner.setSelection(Integer.parseInt(lastSecValues[0]));
      latDegEdit.setText(lastSecValues[1]);
      latMinEdit.setText(lastSecValues[2]);
      latSecEdit.setText(lastSecValues[3]);
      lngHemiSpinner.setSelection(Integer.parseInt(lastSecValues[4]));
      lngDegEdit.setText(lastSecValues[5]);
      lngMinEdit.setText(lastSecValues[6]);
      lngSecEdit.setText(lastSecValues[7]);
    }     
    else if(unitPosition == 4) // "UTM"
    {     
      utmEastZoneSpinner.setSelection(Integer.parseInt(lastUtmValues[0]));
      utmNorthZoneSpinner.setSelection(Integer.parseInt(lastUtmValues[1]));
      utmEastEdit.setText(lastUtmValues[2]);
      utmNorthEdit.setText(lastUtmValues[3]);
    }
    else
    {
      fieldsRestored = false;
      // Unknown positions store nothing either, since saveFields returns false for them.
      saveFields(unitPosition, false);
    }
    return fieldsRestored;
  }

  /**
   * Validates and saves the destination, then opens the map with request code 1 to show only the
   * destination.
   */
  public void BshowOnMap(View v)
  {
    hideKeyboard(v);
    // read values and validate fields   
    if(readAndValidate())
    {
      saveDestination();
      // The save has already happened, so the result stays 1 even if the user later cancels here.
      setResult(1, null); // set result code preliminarily
      // call the Amap activity
      Intent intent = new Intent(AeditDest.this, Amap.class);
      intent.putExtra("unit_position", unitPosition);
      intent.putExtra("unit_dist_speed", distSpeed);
      intent.putExtra("language", language);
      intent.putExtra("onlyShowDestination", true);
      startActivityForResult(intent, 1); // with requestCode "1"
    }
  }

  
  /**
   * Closes only when validation passes. Otherwise the toast is shown and the user stays to correct
   * the fields.
   */
  public void BclickOk(View v)
  {
    hideKeyboard(v);
    if(readAndValidate()) // if validation passed
    {         
      saveDestination();
      setResult(1, null); // set result code
      finish();
    }  
    // else we stay for correction
  }
  
  public void BclickCancel(View v)
  {
    hideKeyboard(v);
    finish();
  }

  /* Hides the soft keyboard */
  private void hideKeyboard(View v)
  {
      InputMethodManager imm = 
          (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
  }
  
  /**
   * Read the name and position of the destination from the trip entry in the database and 
   * store the position in destLat and destLng. If the destination is not defined,
   * enter a default name and position. 
   */
  private void loadDestination()
  {
    App myApp = (App) getApplication();
    SQLiteDatabase db = myApp.getDbHelper().getReadableDatabase();
    if(db != null)
    {
      // Exceptions in the query are swallowed, and the transaction is then ended without being
      // marked successful.
      db.beginTransaction();
      try
      {
        // get the destination of trip 1
        String query = "SELECT dst_name, dst_lat, dst_lng"
          + " FROM trip"
          + " WHERE id=1 LIMIT 1";
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst())
        { 
          // An empty coordinate string means no destination is set, so the default name and
          // position 0,0 are used. If no row with id 1 exists, the name and coordinates are left
          // unchanged.
          if(cursor.getString(cursor.getColumnIndex("dst_lat")).equals("") // not available
              || cursor.getString(cursor.getColumnIndex("dst_lng")).equals(""))
          {
            // set to default values
            destLat = 0.0;
            destLng = 0.0;
            nameEdit.setText(getString(R.string.DST_New));
          }
          else
          {
            // get name and location for latitude and longitude values
            nameEdit.setText(cursor.getString(cursor.getColumnIndex("dst_name")));
            destLat = cursor.getDouble(cursor.getColumnIndex("dst_lat"));
            destLng = cursor.getDouble(cursor.getColumnIndex("dst_lng"));
          }
        }
        cursor.close();
        db.setTransactionSuccessful();
      } catch (Exception ex)
      {} 
      finally
      {
        db.endTransaction();
      }
    }
  }
  
  /**
   * Save the destination information to the trip entry in the database.
   */
  private void saveDestination()
  {
    App myApp = (App) getApplication();
    SQLiteDatabase db = myApp.getDbHelper().getWritableDatabase();
    if(db != null)
    {
      db.beginTransaction();
      try
      {
          ContentValues promoValues = new ContentValues();
          promoValues.put("dst_name", String.valueOf(nameEdit.getText()));
          // Coordinates are written as text and read back with getDouble in loadDestination.
          promoValues.put("dst_lat", String.valueOf(destLat));
          promoValues.put("dst_lng", String.valueOf(destLng));
          // Only an existing row with id 1 is updated. If none exists, nothing is written and no
          // error is reported.
          db.update("trip", promoValues, "id=?", new String[] { "1" });
        db.setTransactionSuccessful();
      }
      catch (Exception ex)
      {} 
      finally
      {
        db.endTransaction();
      }
    }
  }

  private void showToast(String msg) 
    {Toast.makeText(this, msg, Toast.LENGTH_LONG).show();}
  
} // end of class AeditDest
