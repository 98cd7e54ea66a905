/*
 * Lists saved trip files and lets the user load, send or delete one. onCreate reads the current
 * trip's name from row 1 of the trip table, derives its file name, and then starts a
 * TripListLoadTask that is handed this activity. The package-visible fields such as tripRows and
 * activeRow hold the list state that the row handlers read. A short tap on a row asks to load that
 * trip. Holding a row for the long-press timeout opens a context menu for load, send or delete,
 * and each choice goes through a confirmation dialog whose listener is given the row. The result
 * code stays 0 unless a trip loads, which returns 1 and closes the screen.
 */
package com.aw.ldlogFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TableRow;
import android.widget.Toast;

import java.io.File;

public class Atrips extends Activity {
	
	private String language = "en";

	private Rect touchRect; 
	 
	private ProgressBar progressBar;
	/**
	 * One entry per listed trip, indexed by row like tripRows.
	 */
	String[]   tripNames  = new String[0];
	/**
	 * Indexed by row. Column 0 is the trip file name, and column 7 holds "error" for a trip file
	 * that is broken, which blocks loading it.
	 */
	String[][] tripRows = new String[0][];
	
	private String currentTripName = "";
	String currentTripFile = "";
	/**
	 * -1 means no row is marked; in endRowTouch the row whose index matches gets the active colour
	 * instead of the inactive one.
	 */
	int    activeRow = -1;
	
	private int unitDistSpeed = 0;
	private int unitDateTime = 0;
	
	/**
	 * Index of the last row touched. The context menu and the dialogs act on it after the touch
	 * has ended.
	 */
	private int selectedRow = 0; // for context menu
	
	/**
	 * Set by showRowContextMenu and reset on each touch down, so a release after a long press does
	 * not count as a click.
	 */
	private boolean longPressed = false;
	/**
	 * Set when the finger leaves the row's bounds during a touch, and reset on the next touch
	 * down.
	 */
	private boolean rowMoved = false;
	
	boolean sailingMode = false;
	
	private boolean loggingActive = false;
	private boolean waypointActive = false;
	
	/**
	 * Used when no extras arrive. The value "load" combined with active logging or an active
	 * waypoint triggers the warning in onCreate.
	 */
	private String eventName = "display"; // event, that triggered this activity
	
	boolean tripsUpdated = false;
	
	int displayMode = 1;
	int sortMode = 1;
	
	long lastRefreshTime = 0;
	
	private TripListLoadTask loadTask;
		
	int tripCount = 0;
	
	private Handler handler = new Handler();
	/**
	 * Posted on touch down with the long-press delay and removed again by endRowTouch, so it only
	 * runs when the finger stays down and inside the row for that long.
	 */
	public final Runnable longPressAction = new LongPressRunnable(this);
	
	/****** Activity Methods ******/
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        
        language = getString(R.string.app_language);
        
        setContentView(R.layout.trips);
        
        // get globally used layout elements
        progressBar = (ProgressBar)findViewById(R.id.PBworking);
        progressBar.setVisibility(View.GONE);
		
        // get extras
      	Bundle extras = this.getIntent().getExtras();
      	if (extras != null) {
      		sailingMode = extras.getBoolean("sailing_mode");
      		unitDistSpeed = extras.getInt("unit_dist_speed");
      		unitDateTime = extras.getInt("unit_datetime");
      		
      		language = extras.getString("language");
      		
      		loggingActive = extras.getBoolean("LoggingActive");
      		waypointActive = extras.getBoolean("WpActive");
      		
      		eventName = extras.getString("event");
      	}
		
		// show info if trip loading is not allowed while logging or Wp is active
      	if (eventName.equals("load") && (loggingActive || waypointActive)) {
			showToast(getString(R.string.T_Load_Trip_Stop_Logging_or_Waypoint_first));
		}
		
		SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Read once here; markTripsUpdated later sets both the stored flag and this field.
		tripsUpdated = defaultSharedPrefs.getBoolean("tripsUpdated", false);
		
		// load current trip details
		App globalVariable = (App) getApplication();
		SQLiteDatabase db = globalVariable.getDbHelper().getReadableDatabase();
		
		if (db != null) {
			
			// Any error during the query is swallowed and leaves currentTripName empty.
			// endTransaction runs in every case.
			db.beginTransaction();
	    	try {
	    		// get trip name
	    		Cursor cursor = db.rawQuery("SELECT name FROM trip WHERE id=1 LIMIT 1", null);
	    		if (cursor.moveToFirst()) {
	    			currentTripName = cursor.getString(cursor.getColumnIndex("name"));
	    		}
							
	    		cursor.close();
				
				db.setTransactionSuccessful();
	    	} catch (Exception e)	{
	    		
	    	} finally {
	    		db.endTransaction();
	    	}
		} 
		
		// confirmSendTrip compares this name with a row's file name to recognise the current trip.
		currentTripFile = TripFileUtils.buildFileName(currentTripName, "", ".ldlog");
		
		// set the default result and load the trip list
		setResult(0, null);
    	LoadTripList();
		return;
		
    }
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onResume() {
		super.onResume(); 
	}
	
	@Override
	protected void onPause() {
		super.onPause(); 
	}
	
	@Override 
	protected void onDestroy() {
		super.onDestroy(); 
		
		// cancel trip list loading task
		if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
			loadTask.cancel(true);
		}
        
        return;
	}
	
	@Override 
	public void onBackPressed() { 
		finish();
	}
	
	private void setResultCode(int resultCode) {
		setResult(resultCode, null);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item ids 1 to 3 are the ones onContextItemSelected matches to load, send and delete.
		menu.setHeaderTitle(R.string.CM_Trips_Options);  
		menu.add(0, 1, 0, R.string.CM_Trips_load_Trip);
		menu.add(0, 2, 0, R.string.CM_Trips_send_Trip);
		menu.add(0, 3, 0, R.string.CM_Trips_delete_Trip);
		
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		boolean returnOK = true;
		
	   if (item.getItemId() == 1) {
		   // load trip
		   
		   confirmLoadTrip(selectedRow);
		   
		   
	   } else if (item.getItemId() == 2) {
		   // send trip
		   
		   confirmSendTrip(selectedRow);
		   
	   } else if (item.getItemId() == 3) {
		   // delete trip
		   
		   confirmDeleteTrip(selectedRow);
		  
	   } else {
		   // Any other id returns false so the selection is not reported as handled.
		   returnOK = false;
	   }
	   
	   return returnOK;
	}






	/****** Button Click Methods ******/
	
	public void BclickClose(View target) {
		//close activity
		
		hideKeyboard (target);
		
		finish();
	}
	
	
	//***** Functions *****
	
	// Hide the keyboard
	private void hideKeyboard (View target) {
		InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(target.getWindowToken(),0);
	}
	
	// mark trips as recently updated in the shared prefs
	final void markTripsUpdated () {
		SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = defaultSharedPrefs.edit();
		// commit writes synchronously, so the flag is stored before this method returns; the field
		// then mirrors it.
		editor.putBoolean("tripsUpdated", true);
	    // Commit the edits
		editor.commit();
		
		tripsUpdated = true;
	}
	
	
	/****** Trip Load *******/
	
	private void confirmLoadTrip(int selectedRow) {
		
		// Column 7 is checked first, so a broken file is never offered for loading, whatever the
		// logging state.
		if (tripRows[selectedRow][7].equals("error")) {
			
			// trip file was broken, do not allow loading
			showToast(getString(R.string.T_trip_loading_not_possible_broken));
		
		} else {
			
			// A load erases the current trip, so it is refused while logging or a waypoint is
			// active. Both the Yes and No listeners receive the row, and Cancel does nothing.
			if (!loggingActive && !waypointActive) {
				
				AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle(R.string.D_T_The_current_trip_will_be_erased_LoadTrip);
				adb.setMessage(R.string.D_M_The_current_trip_will_be_erased);
				adb.setPositiveButton(R.string.Yes, new LoadTripYesListener(this, selectedRow));
				adb.setNeutralButton(R.string.Cancel, null);
				adb.setNegativeButton(R.string.No, new LoadTripNoListener(this, selectedRow));
				adb.show();
	        
			} else {
				// show info if recording is still active
				
				showToast(getString(R.string.T_Load_Trip_Stop_Logging_or_Waypoint_first));
			}
		}
		
	}
	
	final void loadTrip(int selectedRow) {
		
		String tripFileName = tripRows[selectedRow][0];
		
		App globalVariable = (App) getApplication();
		// load trip file
		String error = TripFileUtils.loadTripFile(globalVariable.getDbHelper().getReadableDatabase(), tripFileName);
		
		if (error.equals("true")) {
			showToast(String.format(getString(R.string.T_trip_loaded), tripFileName));
		} else {
			if (error.equals("db_too_new")) {
				showToast(getString(R.string.T_trip_loading_failed_app_version_old));
			} else {
				showToast(String.format(getString(R.string.T_trip_loading_failed), tripFileName));
			}
		}
		// close activity on success so that all GUI elements are reloaded,
		if (error.equals("true")) {
			setResultCode(1);
	    	finish();
		}
	}
	
	
	/****** Trip Save current Database to File *******/
	
	final boolean saveCurrentDatabase () {
		
		boolean saveOK = false;
		
		App globalVariable = (App) getApplication();
		// TripFileUtils returns the saved file's name, or an empty string on failure; only a
		// non-empty name counts as success and is shown in the toast.
		String fileName = TripFileUtils.saveDatabaseToFile(globalVariable.getDbHelper().getWritableDatabase());
	    
	    if (!fileName.equals("")) {
	    	saveOK = true;
	    
	    	showToast(String.format(getString(R.string.T_Saving_DB_to_Xfile_ok), fileName));
	    	    	
	    } else {
	    	showToast(getString(R.string.T_Saving_DB_failed));
	    }
		
		return saveOK;
	}
	
	/****** Trip Send *******/
	
	private void confirmSendTrip(int selectedRow) {
		
		// Only the row matching the current trip's file asks about saving first, since the open
		// database may hold newer data. Any other row is sent as it is.
		if (tripRows[selectedRow][0].equals(currentTripFile)) {
			
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle(R.string.D_T_Send_Current_Trip_Save);
			adb.setMessage(R.string.D_M_Send_Current_Trip_Save);
			adb.setPositiveButton(R.string.Yes, new SendTripYesListener(this, selectedRow));
			adb.setNeutralButton(R.string.Cancel, null);
			adb.setNegativeButton(R.string.No, new SendTripNoListener(this, selectedRow));
			adb.show();
			
		} else {
			
			// send current file
			sendTrip(selectedRow);
		}
		
	}
	
	final void sendTrip(int selectedRow) {
		
		String fileName = tripRows[selectedRow][0];
		
		// An empty path means the file could not be found, which leads to the file-not-found
		// toast.
		String fullPath = TripFileUtils.getFilePath(fileName);
		
		if (!fullPath.equals("")) {
			
			// send trip file
        	
        	try {
            	Intent intentActivity = new Intent();
            	intentActivity.setAction(android.content.Intent.ACTION_SEND);

            	intentActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	// addFlags keeps the FLAG_ACTIVITY_CLEAR_TOP set just above and adds
            	// FLAG_ACTIVITY_NEW_TASK to it.
            	intentActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	
            	intentActivity.setType("*/*");
            	
            	Uri fileUri = Uri.fromFile(new File(fullPath));
            	
            	intentActivity.putExtra(Intent.EXTRA_STREAM, fileUri);
        		
            	
            	// use resolveActivity to find a suitable app
              	if (intentActivity.resolveActivity(getPackageManager()) != null) {
              		// Apps Available -> show Chooser
              		
                	startActivity(Intent.createChooser(intentActivity, getString(R.string.D_T_Chooser_SendTripFile)));
  	
              		
              	} else {
              		// no App for sending trip file found
            		showToast(getString(R.string.T_No_Sending_App_Found));
              	}
           
            } catch (Exception e) {
            	showToast(getString(R.string.T_No_Sending_App_Found));
            }
        	
		} else {
			showToast(getString(R.string.T_File_does_not_exist)); 
		}
        
	}
	
	
	/****** Trip Delete *******/
	
	private void confirmDeleteTrip(int selectedRow) {
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.D_T_delete_trip_file);
		adb.setMessage(R.string.D_M_delete_trip_file);
		// Only OK goes on to DeleteTripListener with the row; Cancel closes the dialog.
		adb.setPositiveButton(R.string.OK, new DeleteTripListener(this, selectedRow));
		adb.setNegativeButton(R.string.Cancel, null);
		adb.show();
	}
	
	final void deleteTrip(int selectedRow) {
		
		// Stays false on any exception, including a row index outside tripRows. In that case
		// fileName stays "?" in the failure toast.
		Boolean deleteOK = false;
		String fileName = "?";
		
		try {
			// get file name
			fileName = tripRows[selectedRow][0];
			
			// delete trip file
			deleteOK = TripFileUtils.deleteTripFile(fileName);
			
		} catch (Exception e) {
			deleteOK = false;
        }
		
		if (deleteOK) {
    		showToast(String.format(getString(R.string.T_Trips_tripfile_deleted), fileName));
    		
    		// Reset before the reload because the old index may no longer exist once the list is
    		// shorter.
    		this.selectedRow = 0;
			
			// refresh trip list
			LoadTripList();
			
    	} else {
    		showToast(String.format(getString(R.string.T_Trips_could_not_delete_tripfile), fileName));
    	}
	
	}
	
	
	
	
	// show or hide loading indicator
	public void setLoading (boolean loading) {
		if (loading) {
			progressBar.setVisibility(View.VISIBLE);
		} else {
			progressBar.setVisibility(View.GONE);
		}
	}
	
    // Show a content toast message
	private  void showToast (String txt) {
		Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
    	toast.show();
	}
	
	
	/****** Row Touch *******/
	
	public boolean onRowTouch (View target, MotionEvent motion) {
		
    	// Returns true for every event so this row keeps receiving the MOVE and UP events of the
    	// same gesture.
    	if (motion.getAction() == MotionEvent.ACTION_DOWN) {
    		trips_rowTouchDown(target);
    		
    	} else if (motion.getAction() == MotionEvent.ACTION_MOVE) {
    			
   			// touchRect is in the parent's coordinates while the event is relative to the row, so
   			// the row's left and top are added. For example, a row with top 200 and bottom 260 and
   			// a finger at y 70 gives 270, which is outside, so the touch ends without a click.
   			if (!rowMoved && !touchRect.contains(target.getLeft() + (int)motion.getX(), target.getTop() + (int)motion.getY())) {
   				// row was moved out of button
   				
   				// remove callback and reset row
   				rowMoved = true;
   				
   				endRowTouch(false);
   			}
    			
    	} else if (motion.getAction() == MotionEvent.ACTION_CANCEL) {
   			endRowTouch(false);
   			
    	} else if (motion.getAction() == MotionEvent.ACTION_UP) {
    		endRowTouch(true);
    	}
		
		return true;
	}
	
	public void trips_rowTouchDown (View target) {
		
		// get row index
		selectedRow = target.getId() - 100000;
		
		longPressed = false;
		rowMoved = false;
		
		// The row bounds are captured at touch down, and onRowTouch uses them for the moved-out
		// test.
		touchRect = new Rect (target.getLeft(), target.getTop(), target.getRight(), target.getBottom());
		
		// highlight row
    	TouchTableRow row = (TouchTableRow)findViewById(selectedRow + 100000);
    	if (row != null) {
    		row.setBackgroundColor(getResources().getColor(R.color.c_row_pressed));
    		
    		if (row.hasContentRow()) {
    			// change background of inner table row to transparent, to make sure background of outer row is really changed
    			TableRow rowContent = (TableRow)row.findViewById(1000);
    			if (rowContent != null) {
    				rowContent.setBackgroundColor(0);
    			}
    		}
    	}
		
		// postDelayed -> handler works on ui thread, so no trouble when modifying gui elements in runnable
		handler.postDelayed(longPressAction, ViewConfiguration.getLongPressTimeout());
		
	}
	
	final void showRowContextMenu () {
		
		// Set before the menu opens so that the UP event arriving after it does not also ask to
		// load the trip.
		longPressed = true;
		// show context menu for trip
		
		TouchTableRow row = (TouchTableRow)findViewById(selectedRow + 100000);
    	if (row != null) {
	  		// The row is registered only for this call and unregistered right after, so nothing
	  		// but this handler opens a context menu for it.
	  		registerForContextMenu(row);
	  		openContextMenu(row);
	  		// immediately unregister context menu to avoid unwanted context menus
	  		unregisterForContextMenu(row);
    	}
  		
  		// reset
  		endRowTouch(false);
	}
	
	public void endRowTouch (boolean rowTouched) {
		
		// Removing the pending long press first means it can never fire after the finger has been
		// lifted or has left the row.
		handler.removeCallbacks(longPressAction);
		
		// unhighlight row
    	TouchTableRow row = (TouchTableRow)findViewById(selectedRow + 100000);
    	if (row != null) {
    		
    		// reset background to original color
    		row.setBackgroundColor(row.getOrigBackgroundColor());
    		
    		if (row.hasContentRow()) {
    			TableRow rowContent = (TableRow)row.findViewById(1000);
    			if (rowContent != null) {
	    			// Restores the inner row's colour, using the active colour for the row at
	    			// activeRow and the inactive one for every other row.
	    			if (selectedRow == activeRow) {
	    				// highlight active trip
	    				rowContent.setBackgroundColor(getResources().getColor(R.color.c_wpt_row_logbook));
	    			} else {
	    				rowContent.setBackgroundColor(getResources().getColor(R.color.c_wpt_row_logbook_inactive));
	    			}
    			}
    		}
    	}
    	
	  	// if only clicked, ask to load the trip
		if (rowTouched && !longPressed && !rowMoved) {
			confirmLoadTrip(selectedRow);
		}
	
	}
	
	
	/**
	 * Cancels a list task that is still running before starting a new one, so only the newest load
	 * is active. The new task is given this activity twice, plus the language and unit settings.
	 */
	public void LoadTripList() {
    	
		// cancel existing task and start new task
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
        	loadTask.cancel(true);
		}
        loadTask = new TripListLoadTask (this, this, language, unitDistSpeed, unitDateTime);
        loadTask.execute();   
    }
	
}
