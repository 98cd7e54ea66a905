package com.aw.ldlog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.ldlogFree.R;

import java.util.Arrays;
import java.util.Comparator;

/*
 * This Activity is used to show the list of trips
 * and run functions for them. 
 */

public class Atrips extends Activity {
	// var declarations
	private ProgressBar progressBar;										//Progress bar
	private String language = "en";											//This set in onCreate by getString
	/**
	 * When the first entry is "false", reading the trip directory failed.
	 */
	private String[] tripFileNames = new String[0];							//Names of all trip files
	/**
	 * Column layout of each row: 0 file name, 1 trip name, 2 description, 3 start time (ms), 4
	 * last waypoint time (ms), 5 distance, 6 number of routes, 7 status ("DB_updated" or "error"),
	 * 8 boat name, 9 call sign, 10 MMSI, 11 start time zone, 12 end time zone, 13 unit string.
	 */
	private String[][] tripRows = new String[0][];							//Data from each trip file in one row
	private String tripName = "";											//Name of trip with id 1 (used to build the default filename)
	private String defaultFileName = "";									//Default_filename of current trip (used in Atrips to identify current trip)
	/**
	 * Index into the sorted tripRows, or -1 when no row matches defaultFileName.
	 */
	private int selectedRow = -1;											//Row that is identified as the current trip
	private int distanceUnit = 0;											//Distance/speed unit
	private int datetimeUnit = 0;											//Date/time unit
	private int positionUnit = 1;											//Position unit
	private int foresailUnit = 0;											//Foresail unit. Required to open map and details view
	private int windStrengthUnit = 0;										//Windstrength unit. Required to open map and details view
	private int temperatureUnit = 0;										//Temperature unit. Required to open map and details view
	/**
	 * -1 selects the list-level menu. Otherwise this is the id of the tapped view, which equals
	 * its row index in tripRows, so a reload or re-sort changes which trip an id points to.
	 */
	private int selectedTripId = -1;										//ID of the selected trip
	private boolean sailingFeatures = false;								//True/false indicator for sailing features enabled/disabled ; Default -> disabled
	private boolean loggingActive = false;									//Is logging active?
	private boolean waypointActive = false;									//Is waypoint mode active?
	private boolean tripsUpdated = false;									//Are trip file DB tables updated to current version?
	/**
	 * tripCount, totalRoutes, earliestStart and totalDistance are filled while the list is built
	 * and handed to UsageTracker after it is shown.
	 */
	private int tripCount = 1;												//Number of trips found in lists
	private int totalRoutes = 1;											//Total number of route segments found in trip files
	private long earliestStart = 0;											//Earliest start of all trips
	private int totalDistance = 0;											//Total distance of all recorded trips
	private boolean firstResume = true;										//Is this the first call to onResume?
	/**
	 * Also indexes columnHeaders in the menu and the sort dialog, so it must stay within 0..5.
	 */
	private int sortMode = 0;												//Order trips by start time (0), last waypoint (1), name (2), distance (3), duration (4), number of routes (5).
	private int sortOrder = 1;												//Order ascending (0) or descending (1)
	private String[] columnHeaders = new String[6];							//Labels for information displayed
	private ImportTask importTask;											//Task that imports trip files
	private TripListLoader listLoader;										//Task that loads data needed to display list of trips.
	
	// Entry point
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		language = getString(R.string.app_language);
		setContentView(R.layout.trips);
		
		// Find views that should not to be created at every list loading instance (-> keep in onCreate)
		progressBar = (ProgressBar) findViewById(R.id.PBworking);
		progressBar.setVisibility(View.GONE);
		
		((TextView)findViewById(R.id.TripsTitleBar)).setText(getString(R.string.Ti_Trips,getString(R.string.app_name_titlebar)));
		
		// Create headers
		columnHeaders[0] = getString(R.string.Starttime);
		columnHeaders[1] = getString(R.string.Last_Waypoint);
		columnHeaders[2] = getString(R.string.Name);
		columnHeaders[3] = getString(R.string.Distance);
		columnHeaders[4] = getString(R.string.Duration);
		columnHeaders[5] = getString(R.string.NoRoutes);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			//Get s-units and language with intent extra
			foresailUnit = extras.getInt("s_unit_foresail");
			windStrengthUnit = extras.getInt("s_unit_windstrength");
			temperatureUnit = extras.getInt("s_unit_temperature");
			// Replaces the language read from resources whenever extras are present.
			language = extras.getString("language");
			//Get active status with intent extra
			loggingActive = extras.getBoolean("LoggingActive");
			waypointActive = extras.getBoolean("WpActive");
			extras.getString("event");
		}
		
		if (loggingActive || waypointActive) {
			showToast(getString(R.string.T_Load_Trip_Stop_Logging_or_Waypoint_first));
		}

		//Are trip file tables upgraded to current version?
		tripsUpdated = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("tripsUpdated", false);
		
		//Get name of trip id 1. This is used to build the default file name of the current trip.
		SQLiteDatabase db = ((App) getApplication()).getDatabase().getReadableDatabase();
		// If no trip has id 1, or the query throws, tripName stays empty and the default file name
		// is built from an empty name.
		if (db != null) {
			db.beginTransaction();
			try {
				final String query = "SELECT name FROM trip WHERE id=1 LIMIT 1";
				Cursor cursor = db.rawQuery(query,null);
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex("name");
					tripName = cursor.getString(index);
				}
				cursor.close();
				db.setTransactionSuccessful();
			} catch (Exception e) {
				//do nothing
			} finally {
				db.endTransaction();
			}
		}
		//Get user preferences (units, sailing features, sorting)
		loadPreferences();
		//Build default file name based on previous/current trip name
		defaultFileName = ExportFiles.buildSafeFileName(tripName, "", ".ldlog");
		
		// setResult is not called anywhere else in this class, so the caller always receives
		// RESULT_CANCELED.
		setResult(RESULT_CANCELED, null);
	}
	
	
	
	/**
	 * This method is called when the contextmenu (for pre-11 android) is created
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		buildMenu(menu);
		
		// The header title follows the same selectedTripId rule as buildMenu.
		if (selectedTripId < 0) {
			menu.setHeaderTitle(R.string.CM_Trips_Options);
		} else {
			menu.setHeaderTitle(R.string.CM_Trip_Options);
		}
	}
	
	/**
	 * This method is called when an item of the contextmenu (for pre-11 android) is clicked
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return runMenuAction(item.getItemId());
	}
	
	/**
	 * This method is called when the popup menu is prepared (only for api >=11).
	 */
	private void prepareMenu() {
		//Nothing to be done at this point
	}
	
	/**
	 * This method is called when the view is removed from the top (probably because another view calls it,
	 * or because the user presses the back button).
	 */
	@Override
	protected void onPause() {
		super.onPause();
		//pass
	}

	/**
	 * This method is called when the view is brought back to the top (probably because another view was
	 * closed (finish()) by the user.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The list is built only on the first resume. Returning from the details or map views
		// keeps the table already shown.
		if (firstResume) {
			reloadTrips(true);
			firstResume = false;
		}
	}
	
	/**
	 * This method is called when the user presses the back button.
	 */
	@Override
	public void onBackPressed() {
        finish();
    }

	/**
	 * This method is called when the view is no longer visible
	 */
	@Override
	protected void onStop() {
		super.onStop();
		//pass
	}
	
	/**
	 * This method is called when the view is destroyed; it aborts list loading
	 */
	@Override
	protected void onDestroy() {
		// Cancelling before destruction means the loader's onPostExecute does not run, so the
		// table is not added to a finished activity.
		cancelListLoader();
		super.onDestroy();
	}
	
	/**
	 * This method is triggered by trip buttons (each trip button has an individualised ID)
	 * and refers the trip id to the next routine which loads that trip.
	 */
	public void trips_load_trip(View v) {
		// The view id is the row index set in buildTripList.
		selectedTripId = v.getId();
		loadTrip(selectedTripId);
	}
	
	/**
	 * This method is triggered by trip option buttons (each trip option button has an individualised ID)
	 */
	public void trips_show_options(View v) {
		selectedTripId = v.getId();
		showOptionsMenu(v);
	}
	
	/**
	 * This method is used to open the gallery to allow the user to view the images of a trip.
	 */
	private void showTripInfo(int id) {
		//open gallery, see PhotoUtils
		BitmapLoader.openGallery(
				this,
				ExportFiles.getTripFilePath(tripRows[id][0]),		//full file path to trip file
				"",
				(parseTripUnits(tripRows[id][13]))[2],				//Date/datetime unit preference
				0,
				0
		);
	}
	
	/**
	 * This method is used to open the map view and display the requested trip.
	 */
	private void openMap(int id) {
		String type;
		String filename = tripRows[id][0];
		int[] parsedTripUnits = parseTripUnits(tripRows[id][13]);
		String filepath = ExportFiles.getTripFilePath(filename);
	    //Open map view here
		Intent i = new Intent(this, AmapOsm.class);
		// Pass on file information
	    i.putExtra("filename", filename);
	    i.putExtra("DBfilepath", filepath);
	    // Check sailing unit
	    if (parsedTripUnits[3] == 1) {		//sailing features
	    	type = "sailing_mode";
		    i.putExtra(type, true);
	    } else {							//no sailing features
	    	type = "sailing_mode";
		    i.putExtra(type, false);
	    }
	    i.putExtra("language", language); //Language
	    // Index 2 is the date/time unit and index 1 the position unit, as returned by
	    // parseTripUnits.
	    i.putExtra("unit_dist_speed", parsedTripUnits[0]);
	    i.putExtra("unit_datetime", parsedTripUnits[2]);
	    i.putExtra("unit_position", parsedTripUnits[1]);
	    // Add the s-units
		i.putExtra("s_unit_foresail", foresailUnit);
	    i.putExtra("s_unit_windstrength", windStrengthUnit);
	    i.putExtra("s_unit_temperature", temperatureUnit);  
	    startActivity(i);
	}
	
	/**
	 * This method is used to load the selected trip into the main DB.
	 * It is not available in the free version.
	 */
	private void loadTrip(int id) {
		FreeVersionDialogs.showNotAvailableLoadTrip(this);
	}
	
	/**
	 * This method is used to send the trip file.
	 * It is not available in the free version.
	 */
	private void sendTrip(int id) {
		FreeVersionDialogs.showNotAvailableInFree(this);
	}
	
	/**
	 * This method changes the sorting mode.
	 */
	private void setSortMode(int newMode) {
		// false only re-sorts the rows in memory and does not reread the files.
		sortMode = newMode;
		reloadTrips(false);
		//Write sorting mode to shared preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = sp.edit();
		e.putInt("tripsListSortMode", sortMode);
		e.commit();
	}
	
	/**
	 * Marks the trip files as uograded to newest table structure, so it is not necesssary to repeat this on every visit to the trips view again and again.
	 */
	private void markTripsUpdated() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = sp.edit();
		e.putBoolean("tripsUpdated", true);
		e.commit();
		tripsUpdated = true;
	}
	
	/**
	 * Build menu (options for each trip, or options to set sorting order for trips)
	 * @param menu
	 */
	private void buildMenu(Menu menu) {
		// These item ids must match runMenuAction: 10–12 are list actions and 1–6 are trip
		// actions.
		if (selectedTripId < 0) {
			// Non-trip-related options
			menu.add(Menu.NONE, 10, Menu.NONE, R.string.CM_Trips_Import_trip_file);
			// columnHeaders[sortMode] throws if sortMode lies outside 0..5.
			menu.add(Menu.NONE, 11, Menu.NONE, String.format(getString(R.string.CM_Trips_SortMode),columnHeaders[sortMode]));
			MenuItem menuItem = menu.add(Menu.NONE, 12, Menu.NONE, R.string.CM_Trips_SortOrder);
			menuItem.setCheckable(true);
			if (sortOrder == 1) {
				menuItem.setChecked(true);
			} else {
				menuItem.setChecked(false);
			}
		} else {
			// Trip-related options
			menu.add(Menu.NONE, 1, Menu.NONE, R.string.CM_Trips_load_Trip);
			menu.add(Menu.NONE, 4, Menu.NONE, R.string.CM_Trips_view_Trip_Details);
			menu.add(Menu.NONE, 5, Menu.NONE, R.string.CM_View_Trip_on_Map);
			menu.add(Menu.NONE, 6, Menu.NONE, R.string.CM_View_Trip_Images);
			menu.add(Menu.NONE, 2, Menu.NONE, R.string.CM_Trips_send_Trip);
			menu.add(Menu.NONE, 3, Menu.NONE, R.string.CM_Trips_delete_Trip);
		}
	}	

	
	/* Start function blocks called from context menu */
	
	/**
	 * This method is used to open the detailed view of the selected trip
	 */
	private void openDetails(int id) {
		String type;
		String filename = tripRows[id][0];
		int[] parsedTripUnits = parseTripUnits(tripRows[id][13]);
		String filepath = ExportFiles.getTripFilePath(filename);
		Intent i = new Intent(this, AtripDetails.class);
		//Pass on file information
		i.putExtra("filename", filename);
		i.putExtra("DBfilepath", filepath);
	    //Check sailing unit
	    if (parsedTripUnits[3] == 1) {		//sailing features
	    	type = "sailing_mode";
		    i.putExtra(type, true);
	    } else {							//no sailing features
	    	type = "sailing_mode";
		    i.putExtra(type, false);
	    }
	    i.putExtra("language", language); //Language
	    i.putExtra("unit_dist_speed", parsedTripUnits[0]);
	    i.putExtra("unit_datetime", parsedTripUnits[2]);
	    i.putExtra("unit_position", parsedTripUnits[1]);
	    // Add the s-units
		i.putExtra("s_unit_foresail", foresailUnit);
	    i.putExtra("s_unit_windstrength", windStrengthUnit);
	    i.putExtra("s_unit_temperature", temperatureUnit);  
	    startActivity(i);
	}
	
	/**
	 * This method opens the dialog to request deleting this trip
	 */
	private void confirmDelete(final int id) {
		AlertDialog.Builder confirmDeleteDialog = new AlertDialog.Builder(this);
		confirmDeleteDialog.setTitle(R.string.D_T_delete_trip_file);
		confirmDeleteDialog.setMessage(R.string.D_M_delete_trip_file);
		
		confirmDeleteDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				deleteTrip(id);
			}
		});
		
		confirmDeleteDialog.setNegativeButton(R.string.Cancel, null);
		
		confirmDeleteDialog.show();
	}
	
	/**
	 * This method triggers removal of the selected trip from memory
	 */
	private void deleteTrip(int id) {
		String filename = "?";
		boolean deleteSuccess = false;
		
		try {
			filename = tripRows[id][0];
			deleteSuccess = ExportFiles.deleteTrip(filename);
		}
		catch (Exception e) {
			// Do nothing
		}
		
		if (deleteSuccess) {
			// Display successful deletion message
			showToast(String.format(getString(R.string.T_Trips_tripfile_deleted),filename));
			// Reset current selected trip id
			selectedTripId = -1;
			reloadTrips(true);
		} else {
			// Display unsuccessful deletion message
			showToast(String.format(getString(R.string.T_Trips_could_not_delete_tripfile),filename));
		}
	}
	
	/**
	 * This method parses the units saved in a trip file
	 * (distance/speed, position, date/time, sailing features)
	 */
	private int[] parseTripUnits(String unitsStr) {
		// Starts from the user preferences. A value from the file replaces one only when the
		// string has exactly four comma-separated parts and that part parses as a non-negative
		// integer. For example, "2,1,0,1" gives {2,1,0,1}, "2,1,0" keeps all the preferences, and
		// "-1,1,0,1" keeps the preference for the first entry. unitsStr must not be null.
		int[] result = {0,1,0,0};
		
		// Result order is distance/speed, position, date/time, sailing flag. Note that index 1 is
		// position and index 2 is date/time.
		result[0] = distanceUnit;
		result[1] = positionUnit;
		result[2] = datetimeUnit;
		if (sailingFeatures) {
			result[3] = 1;
		} else {
			result[3] = 0;
		}

		// An empty or blank string leaves all four preference values.
		unitsStr = unitsStr.trim();
		if (!unitsStr.equals("")) {
			String[] unitValues = unitsStr.split(",");
			if (unitValues.length == 4) {
				// Use units in unitValues, if valid
				try {
					if (Integer.parseInt(unitValues[0].trim()) > -1) {
						result[0] = Integer.parseInt(unitValues[0].trim());
					}
				} catch (NumberFormatException e) {}
				try {
					if (Integer.parseInt(unitValues[1].trim()) > -1) {
						result[1] = Integer.parseInt(unitValues[1].trim());
					}
				} catch (NumberFormatException e) {}
				try {
					if (Integer.parseInt(unitValues[2].trim()) > -1) {
						result[2] = Integer.parseInt(unitValues[2].trim());
					}
				} catch (NumberFormatException e) {}
				try {
					//sailing features used?
					if (Integer.parseInt(unitValues[3].trim()) > -1) {
						result[3] = Integer.parseInt(unitValues[3].trim());
					}
				} catch (NumberFormatException e) {}
			}
		}
		return result;
	}

	
	/**
	 * This method opens a standard android Toast message
	 */
	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shows the dialog to select another sorting order
	 */
	private void showSortDialog() {
		AlertDialog.Builder sortSelector = new AlertDialog.Builder(this);
		sortSelector.setTitle(getString(R.string.D_T_Trips_sort_by));
		
		sortSelector.setSingleChoiceItems(columnHeaders, sortMode, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int selected){
				setSortMode(selected);
				dialog.dismiss();
			}
		});
		
		sortSelector.setNegativeButton(R.string.Cancel, null);
		
		sortSelector.show();
	}
	
	/**
	 * Toggles the sort order to ascending/descending
	 */
	private void toggleSortOrder() {
		if (sortOrder == 1) {
			sortOrder = 0;
		} else {
			sortOrder = 1;
		}
		reloadTrips(false);
		//Write sorting order to shared preferences
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor e = sp.edit();
		e.putInt("tripsListSortOrder", sortOrder);
		e.commit();
	}
	
	/**
	 * Retrieves global variables from shared preferences, such as units and sorting
	 */
	private void loadPreferences() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		//Define units
		distanceUnit = Integer.valueOf(sp.getString("unit_dist_speed", String.valueOf(distanceUnit)));
		positionUnit = Integer.valueOf(sp.getString("unit_position", String.valueOf(positionUnit)));
		datetimeUnit = Integer.valueOf(sp.getString("unit_datetime", String.valueOf(datetimeUnit)));
		//sailing features used?
		sailingFeatures = (Integer.valueOf(sp.getString("enable_sailing_features", String.valueOf(0))) == 1) ? true : false;
		//Load sorting mode
		sortMode = sp.getInt("tripsListSortMode", sortMode);
		//Load sort order
		sortOrder = sp.getInt("tripsListSortOrder", sortOrder);
	}
	
	/**
	 * Called from different methods to update the list of trips
	 * @param reload Reload the trip files (true) or only re-sort them (false)
	 */
	public void reloadTrips(boolean reload) {
		// Only one loader is kept. A new task is created each time because an AsyncTask can
		// execute only once.
		if (listLoader != null && listLoader.reload && listLoader.getStatus() != AsyncTask.Status.FINISHED) {
			reload = true;
		}
		cancelListLoader();
		listLoader = new TripListLoader(this, language, reload);
		listLoader.execute();
	}
	
	/**
	 * This method is called to import a trip file. It is not available in the free version.
	 */
	public void importTrip() {
		FreeVersionDialogs.showNotAvailableInFree(this);
	}
	
	private void importFromUri(final Uri theUri) {
		//Check filetype, filename, and open a confirmation dialog
		String theFilename = "";
		try {
			String[] proj = { OpenableColumns.DISPLAY_NAME };
			ContentResolver cr = getContentResolver();
			Cursor cursor = cr.query(theUri, proj, null, null, null);
			if (cursor == null) {
				//do nothing
			} else {
				try {
					if (cursor.moveToFirst()) {
						theFilename = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
			//If file name still not known, use fall back to path
			if (theFilename.equals("")) {
				if (theUri.getPath() != null) {
					theFilename = theUri.getPath();
					// Fallback is the last segment of the URI path. A path without a slash is used
					// whole.
					int cut = theFilename.lastIndexOf('/');
					if (cut != -1) {
						theFilename = theFilename.substring(cut + 1);
					}
				}
			}
			//Check file extension
			if (theFilename.contains(".")) {
				// The extension is taken from the last dot and compared case-sensitively.
				int period = theFilename.lastIndexOf(".");
				String type = theFilename.substring(period);
				if (type.equals(".ldlog")) {
					//check whether file exists already
					if (!ExportFiles.getTripFilePath(theFilename).equals("")) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
						alertDialog.setTitle(R.string.D_T_Trip_File_already_exists);
						alertDialog.setMessage(R.string.D_M_Trip_File_already_exists);
						final String finalName = theFilename;
						alertDialog.setPositiveButton(R.string.Yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//import file
								startImportTask(theUri, finalName);
							}
						});
						alertDialog.setNeutralButton(R.string.Cancel,null);
						alertDialog.show();
					} else {
						//import file
						startImportTask(theUri, theFilename);
					}
				} else {
					showToast(getString(R.string.T_Trips_Import_file_is_not_ldlog));
				}
			} else {
				showToast(getString(R.string.T_Trips_Import_file_type_not_recognized));
			}
		} catch (Exception e) {
			showToast(getString(R.string.T_Trips_Import_file_selection_failed));
		}
	}
	
	/**
	 * Helper method to abort list loading
	 */
	private void cancelListLoader() {
		if (listLoader != null) {
			// Only a RUNNING loader is cancelled. cancel(true) also interrupts its thread.
			if (listLoader.getStatus() == AsyncTask.Status.RUNNING) {
				listLoader.cancel(true);
			}
		}
	}
	
	/**
	 * Prepares and loads all required data in background
	 */
	public class TripListLoader extends AsyncTask<Integer, Integer, TableLayout> {
		
		TripListLoader(Activity act, String lan, boolean rel) {
			activity = act;
			language = lan;
			density = activity.getResources().getDisplayMetrics().density;
			// Load user interface settings
			paddingHorizontalTotal = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Screen_padding_horizontal_total_dp),density);
			paddingHorizontalBasic = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Screen_padding_horizontal_basic_dp),density);
			rowPaddingVertical = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.ListRow_padding_vertical_special_dp),density);
			logbookPaddingVertical = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Row_padding_vertical_LBentryDisp_dp),density);
			borderHeight = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.BorderLine_vertical_height_dp),density);
			basicViewPaddingHorizontal = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Basic_View_padding_horizontal_dp),density);
			textSizeStandard = activity.getResources().getInteger(R.integer.Text_Standard_sp);
			textSizeLogbook = activity.getResources().getInteger(R.integer.Text_LB_Entry_sp);
			// Field initializers run before this constructor body, so this scales the 44 dp
			// default in place. The button padding below does the same with 12 and 13.
			rowButtonHeight = NavFormat.roundScaled(rowButtonHeight, density);
			optionButtonWidth = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Option_button_vertical_width_dp), density);
			buttonPaddingTop = NavFormat.roundScaled(buttonPaddingTop, density);
			buttonPaddingBottom = NavFormat.roundScaled(buttonPaddingBottom, density);
			reload = rel;
		}
		
		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		protected TableLayout doInBackground(Integer... arg0) {
			TableLayout result = buildTripList();
			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
			//Do nothing (not required for this task)
		}

		protected void onCancelled() {
			//Do nothing (not required for this task)
		}

		protected void onPostExecute(TableLayout newTable) {
			//If run state is not attached, do not update GUI
			if (attached & !this.isCancelled()) {
				Atrips.this.tripRows = tripRows;
				// The previous table is found by its fixed id 10000 and replaced.
				TableLayout oldTable = (TableLayout) activity.findViewById(10000);
				ScrollView container = (ScrollView) activity.findViewById(R.id.TripsContainer);
				if (oldTable != null) {
					container.removeView(oldTable);
				}
				container.addView(newTable);
				// The flag is set only after a successful display. Later reads then pass true to
				// readTripRow.
				if (!tripsUpdated) {
					markTripsUpdated();
				}
				//Update usage counts
				UsageTracker.saveUsageCounts(activity, tripCount, totalRoutes, totalDistance, earliestStart);
			}
			showProgress(false);
			//Display update message if necessary
			if (!updatedKey.equals("")) {
				if (updatedKey.equals("at_least_one_updated")) {
					showToast(activity.getString(R.string.T_Trips_at_least_one_updated));
				}
			}
			if (!errorKey.equals("")) {
				if (errorKey.equals("could_not_read")) {
					//Prompt user to return to main screen
					AlertDialog.Builder readErrorDialog = new AlertDialog.Builder(activity);
					readErrorDialog.setTitle(R.string.D_T_could_not_read_triplist);
					readErrorDialog.setMessage(R.string.D_M_could_not_read_triplist);
					readErrorDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							activity.finish();
						}
					});
					readErrorDialog.show();
				} else if (errorKey.equals("unknown_error")) {
					showToast(activity.getString(R.string.T_Unknown_Error));
				} else if (errorKey.equals("at_least_one_error")) {
					showToast(activity.getString(R.string.T_Trips_at_least_one_error));
				}
			}
		}
		
		private TableLayout buildTripList() {
			if (reload) {
				try {
					String[] temp = ExportFiles.listTripFiles();
					//Reset array
					tripRows = new String[0][];
					tripFileNames = new String [temp.length];
					tripFileNames = ExportFiles.listTripFiles();
					selectedRow = -1;
					if (tripFileNames.length > 0) {
						//Check for filename false (which signals exceptions)
						if (tripFileNames[0].equals("false")) {
							loadFailed = true;
							errorKey = "could_not_read";
						} else {
							//Redefine tripCount and tripRows
							tripCount = tripFileNames.length;
							tripRows = new String[tripFileNames.length][];
							for (int j=0; j<tripFileNames.length; j++) {
								// A cancelled read marks the load as failed, so the partial list
								// is never swapped in.
								if (isCancelled()) {
									loadFailed = true;
									break;
								}
								String[] temp2 = ExportFiles.loadTripInfo(tripFileNames[j], tripsUpdated, true);
								tripRows[j] = temp2;
								// Column 7 carries the per-file status. Either key only triggers a
								// toast after display.
								if (tripRows[j][7].equals("DB_updated")) {
									updatedKey = "at_least_one_updated";
								}
								if (tripRows[j][7].equals("error")) {
									errorKey = "at_least_one_error";
								}
							}
						}
					}
				}
				catch (Exception e) {
					loadFailed = true;
					errorKey = "unknown_error";
		        }
			}
			//Sort the list
			Arrays.sort(tripRows, new Comparator<String[]>() {
	            @Override
	            public int compare(final String[] row1, final String[] row2) {
	            	String[] stringRow1;
	            	String[] stringRow2;
	            	// Descending order swaps the two rows, so one set of comparisons serves both
	            	// orders.
	            	if (sortOrder == 1) {
	            		stringRow1 = row2;
	            		stringRow2 = row1;
	            	} else {
	            		stringRow1 = row1;
	            		stringRow2 = row2;
	            	}
	            	// value types: string =0, integer =1, long =2, double =3
	            	int sortType;
	            	int sortColumn; //Order rows in this column by...
	            	if (sortMode == 0) {
	            		sortType = 2;	//start time
	            		sortColumn = 3;
	            	} else if (sortMode == 1) {
	            		sortType = 2;	//last waypoint time
	            		sortColumn = 4;
	            	} else if (sortMode == 2) {
	            		sortType = 0;	//name
	            		sortColumn = 1;
	            	} else if (sortMode == 3) {
	            		sortType = 3;	//distance
	            		sortColumn = 5;
	            	} else if (sortMode == 4) {
	            		sortType = 2; //but note that order value is duration, not starting time
	            		sortColumn = 3;
	            	} else if (sortMode == 5) {
	            		sortType = 1;	//number of routes
	            		sortColumn = 6;
	            	} else {
	            		//default
	            		sortType = 0;
	            		sortColumn = 3;
	            	}
	            	if (sortType == 1) {
	            		// sort integer - number of routes
	            		int routes1 = 0;
	            		int routes2 = 0;
	            		try {
	            			// A value that does not parse counts as 0, so such rows sort as the
	            			// smallest.
	            			routes1 = Integer.parseInt(stringRow1[sortColumn]);
	            		} catch (Exception e) {
	            			//Use default value
	            		}
	            		try {
	            			routes2 = Integer.parseInt(stringRow2[sortColumn]);
	            		} catch (Exception e) {
	            			//Use default value
	            		}
	                    return routes1 - routes2;
	            	} else if (sortType == 2) {
	            		// sort long - times
	            		long time1 = 0;
	            		long time2 = 0;
	            		try {
	            			time1 = Long.parseLong(stringRow1[sortColumn]);
	            		} catch (Exception e) {
	            			//Use default value
	            		}
	            		try {
	            			time2 = Long.parseLong(stringRow2[sortColumn]);
	            		} catch (Exception e) {
	            			//Use default value
	            		}
	            		if (sortMode == 4) {
	            			long duration1 = 0;
	            			long duration2 = 0;
	            			try {
	                			duration1 = Long.parseLong(stringRow1[4]);
	                		} catch (Exception e) {
	                			//Use default value
	                		}
	                		try {
	                			duration2 = Long.parseLong(stringRow2[4]);
	                		} catch (Exception e) {
	                			//Use default value
	                		}
	            			// Duration is the last waypoint time (column 4) minus the start time
	            			// (column 3), both in milliseconds, compared in whole seconds. For
	            			// example, 3,600,000 ms against 1,800,000 ms returns 1800, and two
	            			// durations less than a second apart return 0.
	            			return (int) ((duration1-time1-(duration2-time2))/1000);
	            		} else {
	            			//return difference as fraction of 100 seconds; integer division
	            			return (int) ((time1-time2)/100000);
	            		}
	            	} else if (sortType == 3) {
	            		// sort double as a string - distance
	            		double double1 = 0.0;
	            		double double2 = 0.0;
	            		try {
	            			double1 = Double.parseDouble(stringRow1[sortColumn]);
	            		} catch (Exception e) {
	            			//Use default value
	            		}
	            		try {
	            			double2 = Double.parseDouble(stringRow2[sortColumn]);
	            		} catch (Exception e) {
	            			//Use default value
	            		}
	            		if (sortColumn == 5) {
	            			// Scaling by 1000 keeps distance differences down to 0.001 from
	            			// truncating to zero. For example, 5.25 against 5.20 returns 50, while
	            			// 5.2504 against 5.2500 returns 0.
	            			return (int) ((double1-double2)*1000.0);
	            		} else {
	            			return (int) (double1-double2);
	            		}
	            	} else {
	            		// sort all else as a string
	            		return stringRow1[sortColumn].toLowerCase().compareTo(stringRow2[sortColumn].toLowerCase());
	            	}
	            }
	        });
			
			TableLayout tableResult = new TableLayout(activity);
			tableResult.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
			tableResult.setId(10000); //positive index above 9999
			tableResult.setStretchAllColumns(true);
			tableResult.setShrinkAllColumns(true);
			tableResult.setBackgroundColor(ApiCompat.getColorCompat(activity, R.color.c_table_background));
			//Build the list
			if (!loadFailed) {
				try {
					//Basic variables for table layout
					StringBuilder sb = new StringBuilder();
					TableLayout.LayoutParams paramTL = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
					paramTL.setMargins(0, 0, 0, borderHeight);		//margin is specified in pixels
					TableLayout.LayoutParams paramFull = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,TableLayout.LayoutParams.WRAP_CONTENT);
					LinearLayout.LayoutParams paramTextWordwrap = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					LinearLayout.LayoutParams paramTVweighted = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
					LinearLayout.LayoutParams paramButton = new LinearLayout.LayoutParams(optionButtonWidth, rowButtonHeight);
					TableRow.LayoutParams paramWp = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.4f);	//times, duration
					TableRow.LayoutParams paramFullWeigted = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0f);	//logbook entry
					TableRow.LayoutParams paramDist = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.3f);	//distance
					TableRow.LayoutParams paramTripName = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.6f);	//name
					TableRow.LayoutParams paramRoutes = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.3f);	//number of route segments

					tripCount = tripRows.length;
					totalRoutes = 0;
					totalDistance = 0;
					earliestStart = 0;
					if (tripRows.length > 0) {
						
						for (int i=0; i<tripRows.length; i++) {
							// Trip information
							totalRoutes = totalRoutes + Integer.parseInt(tripRows[i][6]); //number of route segments
							// A non-numeric value in column 3, 5 or 6 throws and ends the loop.
							// The catch below keeps the rows already added.
							long tempStartTime = Long.parseLong(tripRows[i][3]);
							// A start time of 0 is ignored when finding the earliest start.
							if ((tempStartTime > 0) && ((earliestStart == 0) || (tempStartTime<earliestStart))) {
								earliestStart = tempStartTime;
							}
							// Each trip's distance is truncated before adding. For example, 12.9
							// adds 12.
							totalDistance = totalDistance + (int) Double.parseDouble(tripRows[i][5]);
							// Allow user to abort by pressing back button
							if (isCancelled()) {
								break;
							}
							// Introduce new Table row
							TableLayout trip = new TableLayout(activity);
							trip.setLayoutParams(paramTL);
							trip.setClickable(true);
							trip.setStretchAllColumns(true);
							trip.setShrinkAllColumns(true);
							// The row index doubles as the view id, which trips_load_trip passes
							// on.
							trip.setId(i);
							//Check whether trip is identified (by default_filename) as current trip
							if (tripRows[i][0].equals(defaultFileName)) {
								selectedRow = i;
								trip.setBackgroundResource(R.drawable.sel_row_selected);
							} else {
								trip.setBackgroundResource(R.drawable.sel_row_normal);
							}
							// The error background replaces the selected background even for the
							// current trip.
							if (tripRows[i][7].equals("error")) {
								//Use "not_readable" background
								trip.setBackgroundResource(R.drawable.sel_row_trips_not_readable);
							}
							trip.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
					                	trips_load_trip(v);
					            }
					        });
							int[] parsedUnits = parseTripUnits(tripRows[i][13]);
							int distUnitThisTrip = parsedUnits[0];
							int positionUnitThisTrip = parsedUnits[1];
							int datetimeUnitThisTrip = parsedUnits[2];
							boolean sailingThisTrip = false;
							if (parsedUnits[3] > 0) {
								sailingThisTrip = true;
							}
							// The boat line is shown only for sailing trips where at least one of
							// boat name, call sign or MMSI is non-empty.
							boolean logbookRow = false;
							if (sailingThisTrip) {
								sb = new StringBuilder();
								String boatName = tripRows[i][8];
								String callSign = tripRows[i][9];
								String MMSI = tripRows[i][10];
								if (!boatName.equals("")) {
									sb.append(activity.getString(R.string.Trip_S_BoatName_T));
									sb.append(": ");
									sb.append(boatName);
								}
								if (!callSign.equals("")) {
									// With all three set, the text reads boat label: name / call
									// sign | MMSI label: number. The call sign label appears only
									// when there is no boat name.
									if (sb.length() != 0) {
										sb.append(" / ");
									} else {
										sb.append(activity.getString(R.string.Trip_BoatName_short));
										sb.append(" ");
										sb.append(activity.getString(R.string.Trip_S_CallSign_T));
										sb.append(": ");
									}
									sb.append(callSign);
								}
								if (!MMSI.equals("")) {
									if (sb.length() != 0) {
										sb.append(" | ");
									} else {
										sb.append(activity.getString(R.string.Trip_BoatName_short));
										sb.append(" ");
									}
									sb.append(activity.getString(R.string.Trip_S_MMSI_T));
									sb.append(": ");
									sb.append(MMSI);
								}
								if (sb.length() != 0) {
									// Boat name, call sign or MMSI is set by user, so display it
									logbookRow = true;
								} else {
									logbookRow = false;
								}
							}
							// Create content rows
							TableRow trow = new TableRow(activity);
							trow.setPadding(0, rowPaddingVertical, 0, rowPaddingVertical);
							// Start time and last fix time
							LinearLayout vTimes = new LinearLayout(activity);
							vTimes.setPadding(paddingHorizontalBasic,0,0,0);
							vTimes.setLayoutParams(paramWp);
							vTimes.setOrientation(LinearLayout.VERTICAL);
							long timeStart = Long.parseLong(tripRows[i][3]);
							String zoneStart = tripRows[i][11];
							long timeEnd = Long.parseLong(tripRows[i][4]);
							String zoneEnd = tripRows[i][12];
							double mileage = Double.parseDouble(tripRows[i][5]);
							
							TextView startTime = createTextView(true);
							startTime.setLayoutParams(paramTextWordwrap);
							startTime.setText(NavFormat.formatDateTime(timeStart, zoneStart, datetimeUnitThisTrip, false, false, false));
							vTimes.addView(startTime);
							// Duration in milliseconds from the start to the last waypoint.
							long duration = timeEnd - timeStart;
							
							TextView endTime = createTextView(true);
							endTime.setPadding(basicViewPaddingHorizontal,rowPaddingVertical,basicViewPaddingHorizontal,0);
							endTime.setLayoutParams(paramTextWordwrap);
							endTime.setText(NavFormat.formatDateTime(timeEnd, zoneEnd, datetimeUnitThisTrip, false, false, false));
							endTime.setLineSpacing(1.0f, 1.1f);
							vTimes.addView(endTime);
							trow.addView(vTimes);
							// Name and detail information
							LinearLayout vName = new LinearLayout(activity);
							vName.setLayoutParams(paramTVweighted);
							vName.setOrientation(LinearLayout.VERTICAL);
								
							TextView fileName = createTextView(true);
							fileName.setLayoutParams(paramTextWordwrap);
							String basename = tripRows[i][1];
							fileName.setText(basename);
							fileName.setTypeface(null,Typeface.BOLD);
							vName.addView(fileName);
								
							TextView details = createTextView(false);
							details.setPadding(basicViewPaddingHorizontal,rowPaddingVertical,basicViewPaddingHorizontal,0);
							details.setLayoutParams(paramTextWordwrap);
							String description = tripRows[i][2];
							details.setMaxLines(2);
							// Newlines are joined with " | " so the description fits the two-line
							// limit.
							details.setText(description.replace("\n", " | "));
							details.setLineSpacing(1.0f, 1.1f);
							vName.addView(details);
							LinearLayout ll = new LinearLayout(activity);
							ll.setLayoutParams(paramTripName);
							ll.setOrientation(LinearLayout.HORIZONTAL);
							ll.addView(vName);
							ImageButton tripOptions = new ImageButton(activity);
							tripOptions.setLayoutParams(paramButton);
							tripOptions.setPadding(0,buttonPaddingTop,0,buttonPaddingBottom);
							tripOptions.setImageResource(R.drawable.options_icon);
							tripOptions.setContentDescription(activity.getString(R.string.IB_trip_options));
							tripOptions.setBackgroundResource(R.drawable.sel_bcontent);
							tripOptions.setAdjustViewBounds(true);
							tripOptions.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							// The option button carries the same row index as its row, for
							// trips_show_options.
							tripOptions.setId(i);
							tripOptions.setOnClickListener(new View.OnClickListener() {
					            public void onClick(View v) {
					                	trips_show_options(v);
					            }
					        });
							ll.addView(tripOptions);
							trow.addView(ll);
							trip.addView(trow);
							trow = new TableRow(activity);
							trow.setPadding(paddingHorizontalBasic,0,paddingHorizontalBasic,rowPaddingVertical);
							TextView duration_time = createTextView(true);
							duration_time.setLayoutParams(paramWp);
							duration_time.setText(NavFormat.formatDuration(duration, language, false));
							trow.addView(duration_time);
							//generate trip distance information
							TextView tripDistance = createTextView(true);
							tripDistance.setLayoutParams(paramDist);
							tripDistance.setText(NavFormat.formatDistance(mileage, distUnitThisTrip, language));
							trow.addView(tripDistance);
							//Display the number of routes the trip consists of
							TextView numberOfRoutes = createTextView(true);
							numberOfRoutes.setLayoutParams(paramRoutes);
							//display unit (plural/singular)
							if (Integer.parseInt(tripRows[i][6]) > 1) {
								numberOfRoutes.setText(tripRows[i][6]+" "+activity.getString(R.string.Routes));
							} else {
								numberOfRoutes.setText(tripRows[i][6]+" "+activity.getString(R.string.Route));
							}
							
							trow.addView(numberOfRoutes);
							//append row to trip
							trip.addView(trow);
							//if trip's sailing features used and boat details present, add them as row
							if (sailingThisTrip && logbookRow) {
								trow = new TableRow(activity);
								// Every boat line shares id 1000.
								trow.setId(1000);
								
								trow.setPadding(paddingHorizontalBasic, logbookPaddingVertical, paddingHorizontalBasic, logbookPaddingVertical);
								
								// selectedRow was set earlier in this same iteration, so the
								// current trip gets the active colour.
								if (i == selectedRow) {
									trow.setBackgroundColor(ApiCompat.getColorCompat(activity, R.color.c_wpt_row_logbook));
								} else {
									trow.setBackgroundColor(ApiCompat.getColorCompat(activity, R.color.c_wpt_row_logbook_inactive));
								}
								
								TextView logbookDisplay = new TextView(activity);
								logbookDisplay.setLayoutParams(paramFullWeigted);
								logbookDisplay.setPadding(basicViewPaddingHorizontal, 0, basicViewPaddingHorizontal,0);
								logbookDisplay.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_txt_logbook_display));
								logbookDisplay.setMaxLines(1);
								logbookDisplay.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeLogbook);
								logbookDisplay.setText(sb.toString());
								trow.addView(logbookDisplay);
								trip.addView(trow);
							}
							tableResult.addView(trip);
						}
					}
					else {
						//Display no trips available line
						TableLayout.LayoutParams lParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
						TextView emptyTrips = new TextView(activity);
						emptyTrips.setLayoutParams(lParams);
						// 14 dp of vertical padding, converted to pixels.
						emptyTrips.setPadding(paddingHorizontalTotal, NavFormat.roundScaled(14.0f,density), paddingHorizontalTotal, NavFormat.roundScaled(14.0f,density));
						emptyTrips.setSingleLine();
						emptyTrips.setTextColor(Color.BLACK);
						emptyTrips.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeStandard);
						emptyTrips.setBackgroundColor(Color.WHITE);
						emptyTrips.setText(R.string.Trips_no_trips_available);
						tableResult.addView(emptyTrips);
					}
				}
				catch (Exception e) {
					//catch any unknown errors
				}
			} else {
				//If loading failed earlier, make sure the displayed list is not replaced
				attached = false;
			}
			return tableResult;
		}
		
		private TextView createTextView(boolean noLineBreaks) {
			TextView tv = new TextView(activity);
			tv.setPadding(basicViewPaddingHorizontal, 0, basicViewPaddingHorizontal,0);
			tv.setTextColor(Color.BLACK);
			tv.setSingleLine(noLineBreaks);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeStandard);
			return tv;
		}
		
		private Activity activity;
		private String language;
		// Working copy of the rows; handed to the activity only when the new table is displayed.
		private String[][] tripRows = Atrips.this.tripRows.clone();
		private float density = 1;
		private int paddingHorizontalTotal = 0;
		private int paddingHorizontalBasic = 0;
		private int rowPaddingVertical = 0;
		private int logbookPaddingVertical = 0;
		private int borderHeight = 0;
		private int basicViewPaddingHorizontal = 0;
		private int textSizeStandard = 0;
		private int textSizeLogbook = 0;
		private int rowButtonHeight = 44;
		private int optionButtonWidth = 36;
		private int buttonPaddingTop = 12;
		private int buttonPaddingBottom = 13;
		boolean attached = true;
		boolean loadFailed = false;
		String errorKey = "";
		String updatedKey = "";
		boolean reload = true;
	}
	
	
	/**
	 * Prepares and executes a background task to import trip files
	 * @param theUri Uri of file to import
	 * @param theName Name of the file to import
	 */
	private void startImportTask(Uri theUri, String theName) {
		// Only one import runs at a time. A request made while one is running is dropped without a
		// message.
		if (importTask == null || importTask.getStatus() != AsyncTask.Status.RUNNING) {
			importTask = new ImportTask(getApplicationContext(), theUri, theName);
			importTask.execute();
		}
	}
	
	/**
	 * This task imports trip files in background
	 */
	public class ImportTask extends AsyncTask<Integer, Integer, String> {

		ImportTask(Context c, Uri theUri, String theName) {
			fileUri = theUri;
			fileName = theName;
		}

		protected String doInBackground(Integer... arg0) {
			// An empty result signals failure to onImportResult, including when the import throws.
			String theResult = "";
			try {
				theResult = ExportFiles.importTrip(getApplicationContext(), fileUri, fileName);
			}
			catch (Exception e) {
				// Do nothing
			}
			return theResult;
		}

		@Override
		protected void onCancelled() {
			// Do nothing (not required for this task)
		}
		
		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		@Override
		protected void onPostExecute(String result) {
			showProgress(false);
			onImportResult(result);
		}

		Uri fileUri;
		String fileName;
	}

	/**
	 * Displays result of recent import operation
	 * @param result empty (-> failure) or name of file imported successfully
	 */
	private void onImportResult(String result) {
		// A non-empty result is the imported file name. Only success reloads the list.
		if (!result.equals("")) {
			// Display successful import message
			showToast(getString(R.string.T_Trips_Import_file_import_success));
			reloadTrips(true);
		} else {
			// Display unsuccessful import message
			showToast(getString(R.string.T_Trips_Import_file_import_failure));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// Called upon return from file selection
		if (requestCode == 101) {
			if (resultCode == Activity.RESULT_OK) {
				importFromUri(resultData.getData());
			} else {
				showToast(getString(R.string.T_Trips_Import_file_selection_aborted));
			}
		}
	}
	
	public void showProgress(boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Display the options menu
	 */
	@SuppressWarnings("deprecation")
	private void showOptionsMenu(View v) {
		// PopupMenu needs API 11. Older versions open a context menu instead.
		if (Build.VERSION.SDK_INT >= 11) {
			//Use new method (API >= 11)
			showPopupMenu(v);
		} else {
			//Use old context menu
			registerForContextMenu(v);
			// The view is registered only for this call, so a long press on it does not open the
			// menu.
			openContextMenu(v);
			unregisterForContextMenu(v);
		}
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showPopupMenu(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		// The menu is filled from selectedTripId, which the caller sets before this point.
		buildMenu(popup.getMenu());
		prepareMenu();
		popup.show();
		popup.setOnMenuItemClickListener(
			new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return runMenuAction(item.getItemId());
				}
			}
		);
	}
	
	/**
	 * Run the requested action
	 * @param id
	 * @return true if action has been found
	 */
	private boolean runMenuAction(int id) {
		// For non-trip-specific options
		if (id == 10) {
			importTrip();
		} else if ( id == 11 ) {
			showSortDialog();
		} else if ( id == 12 ) {
			toggleSortOrder();
			// For trip-specific options
		} else if (id == 1) {
			loadTrip(selectedTripId);
		} else if (id == 4) {
			openDetails(selectedTripId);
		} else if (id == 5) {
			openMap(selectedTripId);
		} else if (id == 6) {
			showTripInfo(selectedTripId);
		} else if (id == 2) {
			sendTrip(selectedTripId);
		} else if (id == 3) {
			confirmDelete(selectedTripId);
		} else {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Helper to hide keyboard when view is closed.
	 * @param v
	 */
	private void hideKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * This method triggers display of the options menu for the list of trips
	 */
	public void BclickOptionsTrips (View v) {
		// -1 makes buildMenu show the list-level options.
		selectedTripId = -1;
		showOptionsMenu(v);
	}
	
	/**
	 * This method triggers return to the main view
	 */
	public void BclickClose (View v) {
		hideKeyboard(v);
		finish();
	}
}
