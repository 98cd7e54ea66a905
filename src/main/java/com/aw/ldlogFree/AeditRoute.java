/*
 * Lets the user create a route or edit one row of the routes table. Name and description are
 * always editable; in sailing mode fuel, water and a set of checks are editable too. onCreate
 * reads the route id and sailing flag from the intent extras, loads the row when the id is
 * non-zero, and fills the text fields and the three sailing buttons. The fuel, water and checks
 * dialogs only change fields and button labels in memory. Nothing is written until BclickOk calls
 * saveRoute, which updates the row inside a transaction and finishes with result 1 for an edited
 * route or 2 for a new one.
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

import java.util.ArrayList;
import java.util.Arrays;

public class AeditRoute extends Activity {
	
	// Components
	private EditText editName;
	private EditText editDescription;
	private TextView titleView;
	private Button okButton;
	private Button fuelButton;
	private Button waterButton;
	private Button checksButton;
	private TableLayout sailingSettings;
	
	// Globals
	private int routeId=0;
	/**
	 * Comes from the sailing_mode extra. When false, the sailing table is not made visible and the
	 * s_ columns are neither read nor written.
	 */
	private boolean sailingMode=false;
	/**
	 * Free text from the fuel dialog, at most 20 characters when typed there. An empty string
	 * makes the fuel button show the not-applicable label.
	 */
	private String fuel="";
	/**
	 * Free text from the water dialog, with the same 20-character cap and the same empty-string
	 * rule as fuel.
	 */
	private String water="";
	/**
	 * Selected keys from route_s_DB_Checks joined with ", ", in the form stored in s_checked. For
	 * chosen keys A and C it holds "A, C"; it is empty when nothing is chosen.
	 */
	private String checksDb="";
	/**
	 * The same selection built from the parallel route_s_R_Checks labels and shown on the checks
	 * button. Its emptiness, not that of checksDb, picks the not-applicable label.
	 */
	private String checksDisplay="";
	/**
	 * Keys currently chosen. They are used to pre-tick the checks dialog, and the list is rebuilt
	 * by loadRoute and replaced by applyChecks.
	 */
	private ArrayList selectedChecks=new ArrayList();
    @Override
    public void onCreate(Bundle savedInstanceState) {   		
    	super.onCreate(savedInstanceState);
    	
    	// 1. Get parameters passed in
    	Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			// Bundle.getInt returns 0 for a missing key, so a missing route extra opens the
			// new-route form just like an explicit 0.
			routeId     = extras.getInt("route");
			sailingMode = extras.getBoolean("sailing_mode");
		}

       	// 2. Configure Window
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.editroute);
        // The cancel result is preset here, so Back, Cancel, or a load that finds no row all
        // report RESULT_CANCELED; only BclickOk replaces it with 1 or 2.
        setResult(RESULT_CANCELED, null);
        
        // 3. Configure Components
        editName=(EditText)findViewById(R.id.ETname);
        editDescription=(EditText)findViewById(R.id.ETdescription);
        titleView=(TextView)findViewById(R.id.TVtitle);
        okButton=(Button)findViewById(R.id.Bok);
        fuelButton=(Button)findViewById(R.id.BsFuel);
        waterButton=(Button)findViewById(R.id.BsWater);
        checksButton=(Button)findViewById(R.id.BsChecks);
        sailingSettings=(TableLayout)findViewById(R.id.tlSailingSettings);
        
        // 4. Enable Sailing Settings?
        if (sailingMode) {
        	sailingSettings.setVisibility(View.VISIBLE);
        }
        
        // 5. Enable/Disable some things for new or existing route
    	if (routeId == 0) {
    		titleView.setText(R.string.Ti_new_Route);
    		editName.setText(R.string.routeDefName);
            editDescription.setText(R.string.routeDefDesc);
    	}    	 
    	else {
    		titleView.setText(R.string.Ti_Edit_Route);
    		// Only an existing route is loaded; the new-route branch above uses default texts from
    		// resources instead.
    		loadRoute();
    	}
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
		// saveRoute works on a local copy of the id and never changes routeId. A new route
		// therefore still takes the result-2 branch after saving.
		saveRoute();
		
		// Close activity (1 = edited record, 2 = new record)
		if (routeId>0) {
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
    	// The token comes from the clicked view, which lives in this activity's window; flag 0
    	// asks for no special hide behaviour.
    	mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}    


    /**************************************************************************************
     * Load Route from Database 
     **************************************************************************************/
	private void loadRoute()
	{
        // The database helper is shared through the App object rather than created per activity.
        SQLiteOpenHelper my_openHelper=((App) getApplication()).getDbHelper();
        SQLiteDatabase db = my_openHelper.getReadableDatabase();

        if(db != null)
        {
        	Cursor cursor = null;
        	// The read runs inside a transaction that the finally block always ends. Any exception
        	// is caught and ignored, leaving whatever fields were already filled.
        	db.beginTransaction();
        	try {

        		// 1. Read Route from database
        		String query = "SELECT name, desc, s_fuel, s_water, s_checked FROM routes WHERE id="+String.valueOf(routeId)+" LIMIT 1";
        		cursor = db.rawQuery(query, null);

        		// 2. Store Route data locally
        		if (cursor.moveToFirst()) {

        			editName.setText(cursor.getString(cursor.getColumnIndex("name")));
        			editDescription.setText(cursor.getString(cursor.getColumnIndex("desc")));

        			// Outside sailing mode, fuel, water and checksDb keep their empty defaults and
        			// the sailing buttons are not relabelled from the database.
        			if (sailingMode) {

        				fuel=cursor.getString(cursor.getColumnIndex("s_fuel"));
        				setFuelLabel(fuel);

        				water=cursor.getString(cursor.getColumnIndex("s_water"));
        				setWaterLabel(water);

        				checksDb=cursor.getString(cursor.getColumnIndex("s_checked"));
        				// An empty s_checked means no checks were chosen. checksDisplay and
        				// selectedChecks then stay empty, and refreshChecksLabel shows
        				// not-applicable.
        				if (!checksDb.equals("")) {

        					// Refresh label and checkedItems array

        					checksDisplay=DisplayUtils.mapToDisplay(checksDb,getResources().getStringArray(R.array.route_s_DB_Checks),getResources().getStringArray(R.array.route_s_R_Checks));

        					// The pattern undoes the ", " join made in applyChecks and tolerates
        					// other spacing: "A, C" and "A ,C" both give [A, C]. Copying into a
        					// new ArrayList gives a resizable list, since Arrays.asList returns a
        					// fixed-size one.
        					selectedChecks=new ArrayList(Arrays.asList(checksDb.split("\\s*,\\s*")));

        				}

        				// Runs whether or not checks were found, so the button always matches
        				// checksDisplay after a load.
        				refreshChecksLabel();

        			}
        		}

        		// 3. Close cursor if needed
        		else {
        			cursor.close();
        			// No row has this id, so the activity finishes with the cancel result set in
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
        		if (cursor != null) cursor.close();
        		db.endTransaction();
        	}
        }
	}
	
    /**************************************************************************************
     * Save Route to Database 
     **************************************************************************************/
	private void saveRoute()
	{		
		SQLiteOpenHelper my_openHelper=((App) getApplication()).getDbHelper();
        SQLiteDatabase db = my_openHelper.getWritableDatabase();

        if(db != null)
        {
        	// 1. Generate id if this is a new route
        	
        	int tempRoute=routeId;
        	if (routeId==0) {
        		// A new route gets its row from RouteDatabase.createRoute, whose returned id is
        		// the target of the update below. This call comes before beginTransaction, so it
        		// is not part of that transaction.
        		tempRoute=RouteDatabase.createRoute(db);
        	}
        	db.beginTransaction();
        	try {
        		// 1. Fill Values
        		ContentValues values = new ContentValues();
        		// String.valueOf on the Editable gives its current text, including any edits made
        		// since loading.
        		values.put("name", String.valueOf(editName.getText()));
        		values.put("desc", String.valueOf(editDescription.getText()));
        		// Outside sailing mode the s_ columns are left out of values, so the update keeps
        		// their stored contents unchanged.
        		if (sailingMode) {
        			values.put("s_fuel", fuel);
        			values.put("s_water", water);
        			values.put("s_checked", checksDb);
        		}       	
        		// Matches the row by id through a bound argument. If no row has that id, nothing
        		// changes and no error is raised.
        		db.update("routes", values, "id=?", new String[]{String.valueOf(tempRoute)});
        		// Reached only if update did not throw. Otherwise endTransaction in the finally
        		// block ends the transaction without committing this update.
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
     * Set fuel label 
     **************************************************************************************/
	private void setFuelLabel(String value)
	{
		// An empty value shows the not-applicable text on the plain background; anything else
		// shows the value itself on the active background.
		if (value.equals("")){
			fuelButton.setText(getString(R.string.WP_S_not_applicable));
			fuelButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		}
		else {				
			fuelButton.setText(value);
			fuelButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}
    /**************************************************************************************
     * Show fuel dialog
     **************************************************************************************/
	private void showFuelDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);    		
		EditText editText;
		alert.setTitle(getString(R.string.Route_S_Fuel_T));
		editText = new EditText(this);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		// Caps what can be typed in this dialog at 20 characters.
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
		editText.setGravity(Gravity.CENTER);
		editText.setText(fuel);
		// Places the cursor after the existing text so typing appends to it.
		editText.setSelection(editText.getText().length());
		alert.setView(editText);				
		// onCreate set the activity window to keep the keyboard hidden. When this field gains
		// focus, the mode switches to visible so the keyboard can appear for typing.
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		});

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {       				 
				// OK copies the text into fuel and relabels the button. Cancel has a null listener
				// and only dismisses, leaving fuel as it was.
				setFuel(editText.getText().toString());
			}
		});

		alert.setNegativeButton(R.string.Cancel, null);
		alert.show();	    				
	}

    /**************************************************************************************
     * Set fuel in Route 
     **************************************************************************************/
    final void setFuel(String boatFuel) {
        fuel=boatFuel;
        setFuelLabel(fuel);
    }
    
	/**************************************************************************************
     * Button: fuel
     **************************************************************************************/
	public void BclickSFuel(View view) {
		// Both text fields lose focus before the dialog opens, so neither keeps focus behind it.
		editName.clearFocus();
		editDescription.clearFocus();
		showFuelDialog();
	}   
	
    /**************************************************************************************
     * Set water label 
     **************************************************************************************/
	private void setWaterLabel(String value)
	{
		if (value.equals("")){
			waterButton.setText(getString(R.string.WP_S_not_applicable));
			waterButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		}
		else {				
			waterButton.setText(value);
			waterButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}
    /**************************************************************************************
     * Show water dialog
     **************************************************************************************/
	private void showWaterDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);    		
		EditText editText;
		alert.setTitle(getString(R.string.Route_S_Water_T));
		editText = new EditText(this);
		editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
		editText.setGravity(Gravity.CENTER);
		// Pre-fills the current water value so the dialog edits rather than replaces it; the
		// cursor is then moved to the end.
		editText.setText(water);
		editText.setSelection(editText.getText().length());
		alert.setView(editText);				
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View arg0, boolean arg1) {
				if (arg1) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			}
		});

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {       				 
				// Same flow as fuel: OK stores the text and relabels, and Cancel leaves water
				// untouched.
				setWater(editText.getText().toString());
			}
		});

		alert.setNegativeButton(R.string.Cancel, null);
		alert.show();	    				
	}

    /**************************************************************************************
     * Set water in Route 
     **************************************************************************************/
    final void setWater(String boatWater) {
        water=boatWater;
        setWaterLabel(water);
    }
    
	/**************************************************************************************
     * Button: water
     **************************************************************************************/
	public void BclickSWater(View view) {
		editName.clearFocus();
		editDescription.clearFocus();
		showWaterDialog();
	} 
	
    /**************************************************************************************
     * Set checks label 
     **************************************************************************************/
	private void refreshChecksLabel()
	{
		// Tests checksDisplay, so the button label depends on the display string built by
		// loadRoute or applyChecks.
		if (checksDisplay.equals("")){
			checksButton.setText(getString(R.string.WP_S_not_applicable));
			checksButton.setBackgroundResource(R.drawable.sel_blogbookentry);
		}
		else {				
			checksButton.setText(checksDisplay);
			checksButton.setBackgroundResource(R.drawable.sel_blogbookentry_active);
		}
	}
    
    /**************************************************************************************
     * Show checks dialog
     **************************************************************************************/
    boolean[] checkedItems;
	private void showChecksDialog() {

		// The two arrays are parallel: index i of dbList is the stored key and index i of rList is
		// the label shown for it. They must have the same length and order.
		final String[] dbList = getResources().getStringArray(R.array.route_s_DB_Checks);
		final String[] rList = getResources().getStringArray(R.array.route_s_R_Checks);
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(getString(R.string.Route_S_Checks_T));

		// Rebuilt from selectedChecks on every open. Ticks left by a cancelled dialog are
		// therefore dropped, and the dialog reopens in the last applied state.
		checkedItems= new boolean[dbList.length];			
		for (int i = 0; i < dbList.length; i++) {
			if (selectedChecks.contains(dbList[i])) checkedItems[i]=true;
			else checkedItems[i]=false;
		}

		alert.setMultiChoiceItems(rList, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
			}
		});

		alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				applyChecks();
			}
		});

		alert.setNegativeButton(R.string.Cancel, null);
		alert.show();    				
	}

    /**************************************************************************************
     * Process Checks Dialog 
     **************************************************************************************/
    final void applyChecks() {
        final String[] dbList = getResources().getStringArray(R.array.route_s_DB_Checks);
        final String[] rList = getResources().getStringArray(R.array.route_s_R_Checks);
    	// The state is cleared first, so unticking everything yields empty strings and the
    	// not-applicable label.
    	selectedChecks=new ArrayList();
    	checksDb="";
    	checksDisplay="";

        // Walks indices in resource order, so both strings follow array order rather than click
        // order: ticking C and then A still gives "A, C".
        for (int i = 0; i < checkedItems.length; i++) { 
            if (checkedItems[i]==true) {
            	selectedChecks.add(dbList[i]);
            	
            	// The separator goes in only before the second and later entries, so there is no
            	// leading ", ".
            	if (!checksDb.equals("")) checksDb=checksDb+", ";
            	checksDb=checksDb+dbList[i];
            	
            	if (!checksDisplay.equals("")) checksDisplay=checksDisplay+", ";
            	checksDisplay=checksDisplay+rList[i];
            }
        } 
        
    	refreshChecksLabel();
    }
    
	/**************************************************************************************
     * Button: checks
     **************************************************************************************/
	public void BclickSChecks(View view) {
		showChecksDialog();
	} 
		
}
