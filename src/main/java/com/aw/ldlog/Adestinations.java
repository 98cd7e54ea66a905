package com.aw.ldlog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import java.io.File;
import java.text.DecimalFormat;

/**
 * Activity showing all destination points.
 * 
 */
public class Adestinations extends Activity {

	private ProgressBar progressBar;
	
	// AsyncTasks
	private DestinationListLoader listTask;
	private KmlImportTask importTask;
	private KmlExportTask exportTask;
	
	// Parameters
	private String language = "en";
	private int tripDestId = -1;			// ID of destination point that is actually currently set as active trip destination
	private int destinationCount = 0;		// Number of found destinations in database
	private int defaultPageSize = 50;		// Default page size for limiting SQL SELECT list below
	private int pageSize = defaultPageSize;	// Page size for limiting SQL SELECT list below
	private int firstPage = 1;				// First page of destination list
	private int pageNumber = firstPage;		// Set page number of destination list to display, higher number = older
	private boolean needsScrollToTop = false;
	private int unitDistSpeed = 0;
	private int unitDatetime = 0;
	private int unitPosition = 1;
	private int lastDestId = 0;				// Last found destination ID
	private int clickedId = -1;				// ID of clicked destination used for context menu, i.e. selected destination point
	private double[] currentPosition = {0.0, 0.0};
	private int sortOrder = 0;				// 0 = sorted by ID, 1 = sorted by name
	private int deniedCount = 0;			// Number of repeated permission denials
	private int pendingDestId = 0;			// Deferred destination ID saved while a runtime permission request is in progress
	private boolean pendingShowMap = false;	// Deferred map mode flag matching pendingDestId during a permission request
	
	
	// ********************************
	// *** Creation and destruction ***
	// ********************************
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// ************************************************
		// *** Get application-wide identifying language string ***
		language = getString(R.string.app_language);
		// ************************************************
		
		setContentView(R.layout.destinations);
		
		// Hide the progress bar initially
		progressBar = ((ProgressBar)findViewById(R.id.PBworking));
		progressBar.setVisibility(View.GONE);
		
		// Set the text in title area with the app name
		((TextView)findViewById(R.id.DestsTitleBar)).setText(getString(R.string.Ti_Destinations,getString(R.string.app_name_titlebar)));
		
		// Get position and speed/distance units from the calling activity
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			unitDistSpeed = extras.getInt("unit_dist_speed");
			unitDatetime = extras.getInt("unit_datetime");
			unitPosition = extras.getInt("unit_position");
			// Values from the caller override the defaults; the language from the resources is
			// replaced when extras are present.
			language = extras.getString("language");
		}
		
		// Get the current position from the database in order to show distance to each destination
		currentPosition = TripDatabase.getLastWaypointPosition( ((App)getApplication()).getDatabase().getReadableDatabase() );
		
		// Set default result
		setResult(Activity.RESULT_CANCELED, null);
		
		// Load destinations and show a hint if there are none
		reloadList(false,true);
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
	protected void onDestroy () {
		// Running tasks are cancelled before the activity goes away, so their onPostExecute does
		// not update the list.
		cancelListTask();
		cancelImportTask();
		cancelExportTask();
		super.onDestroy();
	}
	
	
	// *********************************
	// *** Buttons and menu handling ***
	// *********************************
	
	public void BclickClose (View v) {
		hideKeyboard(v);
		finish();
	}
	
	
	public void BclickOptionsDests (View v) {
		// Must be set before the menu is built, because addMenuItems() and the header title choose
		// the list-wide items from it.
		clickedId = -1;	// No special destination point selected
		showOptionsMenu(v);
	}
	
	
	@Override
	public void onBackPressed() {
		finish();
	}

	
	public void dests_show_options (View v) {
		clickedId = v.getId();
		showOptionsMenu(v);
	}
	
	
	public void dests_load_dest (View v) {
		clickedId = v.getId();
		setTripDestination(clickedId);
	}
	
	
	/**
	 * Add menu items
	 * 
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		addMenuItems(menu);
		if (clickedId < 0) {
			menu.setHeaderTitle(R.string.CM_Dests_Options);
		} else {
			menu.setHeaderTitle(R.string.CM_Dest_Options);
		}
    }
	
	
	@Override
    public boolean onContextItemSelected (MenuItem item) {
		return handleMenuItem(item.getItemId());
	}
	
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
	    // Returning from the map with changed destinations
	    if (requestCode == 1 && resultCode >= 1) {
			finishWithResult(1);
			// Reload the list
			reloadList(true,false);
		}
	    
	    // Returning from editing or deleting a destination
	    if (requestCode == 2 && resultCode >= 1) {
	    	finishWithResult(1);
	    	// A result above 1 from the editor resets to the first page in id order and scrolls to
	    	// the top, so a newly created entry is visible.
	    	if (resultCode > 1) {
	    		needsScrollToTop = true;
		    	pageNumber = firstPage;
		    	sortOrder = 0;
	    	}
			// An existing destination point was updated, reload the list
			reloadList(true,false);
	    }
	    
	    // Importing destinations
	    if (requestCode == 101) {
			if (resultCode == Activity.RESULT_OK) {
				// Only reached with RESULT_OK, when the picker supplied data with the picked URI.
				importFromUri(data.getData());
			} else {
				showToast(getString(R.string.T_Dests_Import_file_selection_aborted));
			}
	    }
		
	}
		
	
	// ******************************************
	// ** Handling of destination point display **
	// ******************************************
	
	/**
	 * Load the destination list in the background
	 * 
	 */
	public class DestinationListLoader extends AsyncTask<Integer, Integer, TableLayout> {
		private Activity activity;
		private int unitDistance;
		private String language;
		private boolean active = true;
		private float density = 1;
		private int horizontalPadding = 0;
		private int basicPadding = 0;
		private int rowPadding = 0;
		private int borderHeight = 0;
		private int viewPadding = 0;
		private int textSize = 0;
		private int buttonHeight = 44;
		private int buttonWidth = 36;
		private int iconPaddingTop = 12;
		private int iconPaddingBottom = 13;
		boolean noResults = false;
		boolean showUpdated = false;
		boolean showHint = false;
		String loadError = null;
		
		
		/**
		 * Initialization
		 */
		DestinationListLoader (Activity context, String language, int unit_distance, int unit_datetime, boolean update, boolean newDest) {
			activity = context;
			unitDistance = unit_distance;
			this.language = language;
			
			// Get the screen density scaling factor
			density = activity.getResources().getDisplayMetrics().density;
			
			showUpdated = update;
			showHint = newDest;
			
			// Compute padding values in pixels from available resource definitions in dp or sp
			horizontalPadding = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Screen_padding_horizontal_total_dp),density);
			basicPadding = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Screen_padding_horizontal_basic_dp),density);
			rowPadding = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.ListRow_padding_vertical_special_dp),density);
			NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Row_padding_vertical_LBentryDisp_dp),density);
			borderHeight = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.BorderLine_vertical_height_dp),density);
			viewPadding = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Basic_View_padding_horizontal_dp),density);
			// Kept in sp and applied with COMPLEX_UNIT_SP in createTextView(), so it is not scaled
			// here.
			textSize = activity.getResources().getInteger(R.integer.Text_Standard_sp);
			activity.getResources().getInteger(R.integer.Text_LB_Entry_sp);
			
			buttonHeight = NavFormat.roundScaled(buttonHeight, density);
			buttonWidth = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Option_button_vertical_width_dp), density);
			iconPaddingTop = NavFormat.roundScaled(iconPaddingTop, density);
			iconPaddingBottom = NavFormat.roundScaled(iconPaddingBottom, density);
			
		}

		
		@Override
		protected TableLayout doInBackground(Integer... params) {
			return buildTable();
		}
		
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		
		@Override
		protected void onCancelled() {
		}
		
		
		protected void onPreExecute() {
			setProgressVisible(true);
		}
		
		
		protected void onPostExecute(TableLayout resultTable) {
			// The swap is skipped for a cancelled or failed load or a load without a database, so a newer
			// reloadList() result is never overwritten by an older one.
			if (loadError != null && !isCancelled()) {
				showToast(loadError);
			}
			if (active && !isCancelled()) {
	
				// Replace the previous list table by the new one
				TableLayout existingTable = (TableLayout)activity.findViewById(10000);
				ScrollView destsContainer = ((ScrollView)activity.findViewById(R.id.DestsContainer));
				if (existingTable != null) {
					destsContainer.removeView(existingTable);
				}
				destsContainer.addView(resultTable);
				
				// The "create a destination" hint has priority over the update message and only
				// appears for an empty result.
				if (showHint && noResults) {
					showToast(getString(R.string.T_hint_create_new_destination));
				} else {
					if (showUpdated) {
						// A new or updated destination point shall be shown
						showToast(getString(R.string.T_Dest_List_updated));
					}
				}
				
				// Set by sorting, paging, resets and imports; cleared after use so an ordinary
				// reload keeps the scroll position.
				if (needsScrollToTop) {
					// Scroll up to the top of the list to reset the default scrolling position after sorting or paging
					destsContainer.fullScroll(ScrollView.FOCUS_UP);
					needsScrollToTop = false;
				}
			}
			setProgressVisible(false);
		}
		
		
		/**
		 * Compute and fill the list data
		 *
		 */
		private TableLayout buildTable () {
			
			// Create and initialize dynamic views for each destination entry
			TableLayout resultTable = new TableLayout(activity);
			resultTable.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
			// Fixed id so onPostExecute can find the previous table and swap it for the new one.
			resultTable.setId(10000);
			resultTable.setStretchAllColumns(true);
			resultTable.setShrinkAllColumns(true);
			resultTable.setBackgroundColor(ApiCompat.getColorCompat(activity, R.color.c_table_background));
			
			// Read the destinations from database
			SQLiteDatabase db = ((App)activity.getApplication()).getDatabase().getReadableDatabase();
			if (db != null) {
				// The trip destination, the count and the page query run inside one transaction,
				// so the paging offsets computed from the count are used for the same set of rows
				// read from the list query.
				db.beginTransaction();
				try {
					// See if the trip destination ID is set in database
					Cursor tripDestinationCursor = db.rawQuery("SELECT dst_id FROM trip WHERE id=1 LIMIT 1",null);
					// If the trip table has no row, tripDestId keeps the value from the previous
					// load.
					if (tripDestinationCursor.moveToFirst()) {
						if (tripDestinationCursor.getInt(tripDestinationCursor.getColumnIndex("dst_id")) > 0) {
							tripDestId = tripDestinationCursor.getInt(tripDestinationCursor.getColumnIndex("dst_id"));
						} else {
							tripDestId = -1;
						}
					}
					tripDestinationCursor.close();
					
					// Count all available destinations
					Cursor countCursor = db.rawQuery("SELECT COUNT(*) FROM destinations",null);
					if (countCursor.moveToFirst()) {
						destinationCount = countCursor.getInt(0);
					} else {
						destinationCount = 0;
					}
					countCursor.close();
					
					// Build SQL query string for destinations depending on available points and whether paging is allowed or disabled
					int listState = 0;
					String pageSql = "";
					if (destinationCount > 0) {
						// With pageSize 0 this test holds for any non-empty list, which is how
						// showAllDestinations() reaches listState 3 instead of a LIMIT 0 query.
						if (defaultPageSize > 0 && destinationCount > pageSize) {
							if (pageSize > 0) {
								// Compute query string for output pagination
								int limit = pageSize;
								// Rows are read oldest first (id ascending) and each row is
								// inserted at the top of the table, so page 1 shows the newest
								// entries and higher page numbers count backwards from the end.
								// Example with 120 destinations and page size 50: page 1 gives
								// offset 70, limit 50 (rows 71-120); page 2 gives offset 20 (rows
								// 21-70); page 3 gives offset -30, which becomes limit 20 at
								// offset 0 (rows 1-20).
								int offset = destinationCount - (pageSize*pageNumber);
								if (offset < 0) {
									limit = limit + offset;
									offset = 0;
								}
								pageSql = " LIMIT " + limit + " OFFSET " + offset;
								listState = 2;	// file list is paged
							} else {
								listState = 3;	// paged list showing all records
							}
						}
					} else {
						listState = 1; 				// no destinations available
					}
					String listSql = "SELECT * FROM destinations ORDER BY id ASC" + pageSql;
					if (sortOrder == 1) {
						// Descending by name combined with inserting every row at index 0 puts the
						// names on screen in ascending, case-insensitive order. The same
						// LIMIT/OFFSET window is applied, so paging also counts from the end of
						// this order.
						listSql = "SELECT * FROM destinations ORDER BY name COLLATE NOCASE DESC" + pageSql;
					}
					
					Cursor destsCursor = db.rawQuery(listSql,null);
	
					// Get the column indices
					int idColumn = destsCursor.getColumnIndex("id");
					int nameColumn = destsCursor.getColumnIndex("name");
					int descColumn = destsCursor.getColumnIndex("desc");
					int latColumn = destsCursor.getColumnIndex("lat");
					int lngColumn = destsCursor.getColumnIndex("lng");
					
					// Prepare for adding list entries
					TableLayout.LayoutParams mainRowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					mainRowParams.setMargins(0, 0, 0, borderHeight);
					new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					LinearLayout.LayoutParams rowLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					LinearLayout.LayoutParams rowLayoutParamsWeighted = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
					LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
					TableRow.LayoutParams tableCellParamsEven = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
					TableRow.LayoutParams tableCellParamsHalf04 = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.4f);
					TableRow.LayoutParams tableCellParamsHalf06 = new TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.6f);
					
					// Add an entry view for each destination point found
					if (destsCursor.moveToFirst()) {
						do {
							// Stop processing when the task was cancelled
							if (isCancelled()) {
								// On cancel the loop stops and the partly built table is returned;
								// onPostExecute then discards it because isCancelled() is true.
								break;
							}
							
							lastDestId = destsCursor.getInt(idColumn);
							
							// Add main row
							TableLayout mainRowTable = new TableLayout(activity);
							mainRowTable.setLayoutParams(mainRowParams);
							mainRowTable.setClickable(true);
							mainRowTable.setStretchAllColumns(true);
							mainRowTable.setShrinkAllColumns(true);
							// Save the destination ID to the view to retrieve it when the user clicks on the item
							mainRowTable.setId(destsCursor.getInt(idColumn));
							// Highlights the row that is the current trip destination; tripDestId
							// is -1 when none is set, so no row matches.
							if (destsCursor.getInt(idColumn) == tripDestId) {
								mainRowTable.setBackgroundResource(R.drawable.sel_row_selected);
							} else {
								mainRowTable.setBackgroundResource(R.drawable.sel_row_normal);
							}
							mainRowTable.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									setTripDestination(v.getId());
								}
							});
							
							// First table row
							TableRow tableRowMain = new TableRow(activity);
							tableRowMain.setPadding(0, rowPadding, 0, rowPadding);
							
							// Defining one cell filling all available width and allowing change of accessory content
							LinearLayout rowLayout1 = new LinearLayout(activity);
							LinearLayout rowLayoutMain = new LinearLayout(activity);
							rowLayoutMain.setPadding(basicPadding, 0, 0, 0);
							rowLayoutMain.setLayoutParams(rowLayoutParamsWeighted);
							rowLayoutMain.setOrientation(LinearLayout.VERTICAL);
							
							// Destination name 
							TextView nameTextView = createTextView(true);
							nameTextView.setLayoutParams(rowLayoutParams);
							nameTextView.setText(destsCursor.getString(nameColumn));
							nameTextView.setTypeface(null, Typeface.BOLD);
							rowLayoutMain.addView(nameTextView);
							
							// Destination description if any
							if (!destsCursor.getString(descColumn).equals("")) {
								TextView descTextView = createTextView(false);	// allow several lines
								descTextView.setMaxLines(2);
								descTextView.setLineSpacing(1, 1.1f);
								descTextView.setLayoutParams(rowLayoutParams);
								descTextView.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_ldlog_grey_dark));
								descTextView.setText(destsCursor.getString(descColumn).replace("\n", " | "));
								rowLayoutMain.addView(descTextView);
							}
							
							// Distance to destination point
							TextView distTextView = createTextView(false);	// allow several lines
							distTextView.setPadding(viewPadding,rowPadding,viewPadding,0);
							distTextView.setLayoutParams(rowLayoutParams);
							String destinationDistance = activity.getString(R.string.Destination_distance) + ": ";
							// A zero in either coordinate is treated as no known position and
							// shows "--" instead of a distance.
							if (currentPosition[0] != 0 && currentPosition[1] != 0) {
								destinationDistance += NavFormat.formatDistance(NavFormat.distanceKm(
										destsCursor.getDouble(latColumn),destsCursor.getDouble(lngColumn),
										currentPosition[0],currentPosition[1]),
										unitDistance,language);
							} else {
								destinationDistance += "--";
							}
							distTextView.setText(destinationDistance);
							rowLayoutMain.addView(distTextView);
							
							// Built main row flow
							rowLayout1.setLayoutParams(tableCellParamsEven);
							rowLayout1.setOrientation(LinearLayout.HORIZONTAL);
							rowLayout1.addView(rowLayoutMain);
							
							// Options button on the right side
							ImageButton optionsButton = new ImageButton(activity);
							optionsButton.setLayoutParams(buttonParams);
							optionsButton.setPadding(0, iconPaddingTop, 0, iconPaddingBottom);
							optionsButton.setImageResource(R.drawable.options_icon);
							optionsButton.setContentDescription(activity.getString(R.string.IB_route_options));
							optionsButton.setBackgroundResource(R.drawable.sel_bcontent);
							optionsButton.setAdjustViewBounds(true);
							optionsButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
							// Save the destination ID to the button to retrieve it when the user clicks on the button
							optionsButton.setId(destsCursor.getInt(idColumn));
							optionsButton.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dests_show_options(v);
								}
							});
							rowLayout1.addView(optionsButton);
							
							// Put the created layout into the first row
							tableRowMain.addView(rowLayout1);
							
							// Add first row to the main row table
							mainRowTable.addView(tableRowMain);

							// Add details row
							TableRow tableRowDetails = new TableRow(activity);
							tableRowDetails.setPadding(basicPadding, 0, basicPadding, rowPadding);
							// Get the local-formatted position strings
							String[] positionStrings = NavFormat.formatCoordinates( destsCursor.getDouble(latColumn), destsCursor.getDouble(lngColumn),
									unitPosition, language, true);
							// An empty second string means the position format gives a single
							// combined string, which then takes the full row width; otherwise
							// latitude and longitude share the row 0.4 to 0.6.
							if (positionStrings[1].equals("")) {
								// Geodetic coordinate string only
								TextView coordinateTextView = createTextView(true);
								coordinateTextView.setLayoutParams(tableCellParamsEven);
								coordinateTextView.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_text_wpt_position));
								coordinateTextView.setText(positionStrings[0]);
								tableRowDetails.addView(coordinateTextView);
							} else {
								// Latitude and longitude in two separate columns
								TextView latitudeTextView = createTextView(true);
								latitudeTextView.setLayoutParams(tableCellParamsHalf04);
								latitudeTextView.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_text_wpt_position));
								latitudeTextView.setText(positionStrings[0]);
								tableRowDetails.addView(latitudeTextView);
								TextView longitudeTextView = createTextView(true);
								longitudeTextView.setLayoutParams(tableCellParamsHalf06);
								longitudeTextView.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_text_wpt_position));
								longitudeTextView.setText(positionStrings[1]);
								tableRowDetails.addView(longitudeTextView);
							}
							
							// Add this row to main row table
							mainRowTable.addView(tableRowDetails);
							
							// Add main row to the complete table
							resultTable.addView(mainRowTable,0);
						} while (destsCursor.moveToNext());
					} else {
						noResults = true;
					}
					destsCursor.close();
					
					// Create special rows for paging and a last row with a message or a button
					if (listState > 0 || destinationCount == 0) {
						int smallGap = NavFormat.roundScaled(14f, density);
						TableLayout.LayoutParams lastRowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						lastRowParams.setMargins(0, 0, 0, borderHeight);
						TableLayout.LayoutParams firstRowParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						firstRowParams.setMargins(0, borderHeight, 0, 0);
						if (listState == 2) {
							// Create special rows for paging destinations
							int lastPage = (int)((float)destinationCount/pageSize);
							if (((float)destinationCount/pageSize) - lastPage > 0) {
								lastPage++;	// round up for a partly filled last page
							}
	
							// Get destination number range values
							// Add special table rows with links to newer, older, latest, and first set of destinations, respectively
							if (pageNumber > 2) {
								// Range of the next newer page, numbered from the oldest entry.
								// Example with 120 entries on page 3: from = 120 - 100 + 1 = 21,
								// to = 70. Only offered from page 3 on, because on page 2 the next
								// newer page is the latest one, which has its own link.
								int from = destinationCount - (pageSize * (pageNumber-1)) + 1;
								int to = from + pageSize - 1; 
								final int newerPage = pageNumber - 1;
								TextView newerTextView = createTextView(true);
								newerTextView.setPadding(horizontalPadding, smallGap, horizontalPadding, smallGap);
								newerTextView.setBackgroundResource(R.drawable.sel_bsimple);
								newerTextView.setLayoutParams(lastRowParams);
								newerTextView.setText(String.format(activity.getString(R.string.Dests_show_newer_destinations),
										String.valueOf(pageSize),String.valueOf(from) + "-" + String.valueOf(to)));
								newerTextView.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										setPage(newerPage);
									}
								});
								// Both top links go in at index 0, so the latest link, added after
								// this one, ends up above it.
								resultTable.addView(newerTextView,0);
							}
							if (pageNumber > 1) {
								// The latest page always covers the last pageSize entries.
								// Example: 120 entries give 71-120.
								int to = destinationCount;
								int from = to - pageSize + 1;
								TextView latestTextView = createTextView(true);
								latestTextView.setPadding(horizontalPadding, smallGap, horizontalPadding, smallGap);
								latestTextView.setBackgroundResource(R.drawable.sel_bsimple);
								latestTextView.setLayoutParams(lastRowParams);
								latestTextView.setText(String.format(activity.getString(R.string.Dests_show_latest_destinations),
										String.valueOf(pageSize),String.valueOf(from) + "-" + String.valueOf(to)));
								latestTextView.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										setPage(1);
									}
								});
								resultTable.addView(latestTextView,0);
							}
							// Only offered while the next older page is not the oldest page, which
							// has its own link below. Example with 120 entries on page 1: to = 70,
							// from = 21.
							if (pageNumber < lastPage - 1 && lastPage > 2) {
								int nextOlder = pageNumber + 1;
								int to = destinationCount - (pageSize * pageNumber);
								int from = to - pageSize + 1;
								int limit = pageSize;
								// Clamps the range so it never starts below entry 1 and shrinks
								// the count shown in the label to match.
								if (from <= 0) {
									limit = from + pageSize - 1;
									from = 1;
								}
								TextView olderTextView = createTextView(true);
								olderTextView.setPadding(horizontalPadding, smallGap, horizontalPadding, smallGap);
								olderTextView.setBackgroundResource(R.drawable.sel_bsimple);
								olderTextView.setLayoutParams(firstRowParams);
								olderTextView.setText(String.format(activity.getString(R.string.Dests_show_older_destinations),
										String.valueOf(limit),
										String.valueOf(from) + "-" + String.valueOf(to)));
								olderTextView.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										setPage(nextOlder);
									}
								});
								// Older and oldest links are appended below the entries, using top
								// margins; newer and latest links go above them with bottom
								// margins.
								resultTable.addView(olderTextView);
							}
							if (pageNumber < lastPage && lastPage > 1) {
								// Size of the oldest, partly filled page. Example: 120 - 50 * 2 =
								// 20 entries. A positive value is required, so a list that divides
								// evenly into pages gets no separate link here.
								int to = destinationCount - (pageSize * (lastPage -1));
								if (to > 0) {
									TextView firstTextView = createTextView(true);
									firstTextView.setPadding(horizontalPadding, smallGap, horizontalPadding, smallGap);
									firstTextView.setBackgroundResource(R.drawable.sel_bsimple);
									firstTextView.setLayoutParams(firstRowParams);
									firstTextView.setText(String.format(activity.getString(R.string.Dests_show_first_destinations),
											String.valueOf(to)));
									final int firstPageNumber = lastPage;
									firstTextView.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											setPage(firstPageNumber);
										}
									});
									resultTable.addView(firstTextView);
								}
							}
						}
						
						// Last table row with single cell covering all; either a message or a button item
						TextView lastTextView = createTextView(true);
						lastTextView.setPadding(horizontalPadding, smallGap, horizontalPadding, smallGap);
						if (listState > 1) {
							// Create special last row for loading all destination points or resetting to paged view
							lastTextView.setBackgroundResource(R.drawable.sel_bsimple);
							lastTextView.setLayoutParams(firstRowParams);
							// The footer in state 2 switches paging off and shows everything; in
							// state 3 it restores the default page size. The value is copied into
							// a final local so the listener sees the state of this build.
							final int footerState = listState;
							lastTextView.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (footerState == 2) {
										showAllDestinations();
									} else {
										resetAndReload();
									}
								}
							});
						} else {
							// Empty list built from start
							lastTextView.setBackgroundColor(0xffffffff);	// clear white
						}
						
						// Add a message with some special situations
						if (listState == 1) {
							lastTextView.setText(R.string.Dests_no_destinations_available);
						}
						if (listState == 2) {
							lastTextView.setText(String.format(activity.getString(R.string.Dests_see_all),String.valueOf(destinationCount)));
						}
						if (listState == 3) {
							lastTextView.setText(String.format(activity.getString(R.string.Dests_see_only),String.valueOf(defaultPageSize)));
						}
						
						resultTable.addView(lastTextView);
					}
	
					db.setTransactionSuccessful();
				} catch (Exception e) {
					loadError = e.toString();
					active = false;
				} finally {
					db.endTransaction();
				}
			} else {
				// Without a database onPostExecute leaves the old table in place and only hides
				// the progress bar.
				active = false;
			}
			
			return resultTable;
			
		}
		
		
		/**
		 * Create and initialize a default system text view for entries
		 * 
		 */
		private TextView createTextView (boolean singleLine) {
			TextView textView = new TextView(activity);
			textView.setPadding(viewPadding, 0, viewPadding, 0);
			textView.setTextColor(0xff000000);
			textView.setSingleLine(singleLine);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);
			return textView;
		}
		
	}
	
	
	// ***********************************
	// *** Internals and Miscellaneous ***
	// ***********************************
	
	/**
	 * Set the result returned to the parent activity
	 */
	private void finishWithResult(int code) {
	    setResult(code, null);
	}
	
	
	/**
	 * Cancel any running destination list task
	 */
	private void cancelListTask() {
		if (listTask != null && listTask.getStatus() == AsyncTask.Status.RUNNING) {
			listTask.cancel(true);
		}
	}
	
	
	/**
	 * Does nothing
	 */
	private void doNothing() {
		
	}
	
	
	/**
	 * Show list again after reloading all destinations with load progress feedback
	 */
	public void reloadList (boolean showUpdated, boolean showHint) {
		// A running load is cancelled first so only the newest load replaces the table.
		cancelListTask();
		listTask = new DestinationListLoader(this, language, unitDistSpeed, unitDatetime, showUpdated, showHint);
		listTask.execute();
	}
	
	
	/**
	 * Load all destination points into the list
	 */
	public void showAllDestinations () {
		// Set paging parameter and reload list view
		pageSize = 0;
		pageNumber = firstPage;
		
		reloadList(false,false);
	}
	
	
	/**
	 * Reset pageSize and pageNumber to default values and reload list
	 */
	public void resetAndReload() {
		resetPaging();
		reloadList(false,false);
	}
	
	
	/**
	 * Reset page count parameters
	 */
	private void resetPaging () {
		// Set paging parameter and reload list view
		pageSize = defaultPageSize;
		pageNumber = firstPage;
		// Restores the default page size, so the next load can be paged again.
		needsScrollToTop = true;
	}
	
	
	
	/**
	 * Set value of requested destination page and reload list view
	 * 
	 */
	public void setPage (int newPageNumber) {
		pageNumber = newPageNumber;
		needsScrollToTop = true;
		reloadList(false,false);
	}
	
	
	/**
	 * Set selected destination point for the main activity to navigate to and output with finish
	 * 
	 */
	private void setTripDestination (int destId) {
		// Write destination id into database and then finish this activity
		TripDatabase.setTripDestination(((App)getApplication()).getDatabase().getWritableDatabase(), destId);
		showToast(getString(R.string.T_trip_destination_set));
		finishWithResult(1);
		finish();
	}
	
	
	/**
	 * Open the activity for editing a destination point
	 * 
	 */
	private void openEditDest (int destId) {
		Intent intent = new Intent(Adestinations.this, AeditDest.class);
		intent.putExtra("unit_position", unitPosition);
		intent.putExtra("unit_dist_speed", unitDistSpeed);
		intent.putExtra("unit_datetime", unitDatetime);
		intent.putExtra("dst_id", destId);
		startActivityForResult(intent, 2);
	}
	
	
	/**
	 * Add menu items
	 * 
	 */
	private void addMenuItems(Menu menu) {
		// A negative clickedId means the options button of the whole list was used; list-wide
		// items use IDs 10-16 and single-destination items 1-5, which handleMenuItem() maps back.
		if (clickedId < 0) {
			menu.add(Menu.NONE, 10, 0, R.string.CM_Dests_enter_new_dest);
			menu.add(Menu.NONE, 11, 0, R.string.CM_Dests_set_new_dests_on_map);
			if (sortOrder == 0) {
				menu.add(Menu.NONE, 12, 0, R.string.CM_Dests_order_by_name);
			} else {
				menu.add(Menu.NONE, 13, 0, R.string.CM_Dests_order_by_id);
			}
			menu.add(Menu.NONE, 14, 0, R.string.CM_Dest_delete_all_dests);
			menu.add(Menu.NONE, 15, 0, R.string.CM_Dest_import_dests_kml);
			menu.add(Menu.NONE, 16, 0, R.string.CM_Dest_export_dests_kml);
		} else {
			menu.add(Menu.NONE, 1, 0, R.string.CM_Dest_load_Dest);
			menu.add(Menu.NONE, 2, 0, R.string.CM_Dest_edit_dest);
			menu.add(Menu.NONE, 3, 0, R.string.CM_Dest_show_dest_on_map);
			// Added before delete so export appears above it; all items share order 0 and keep
			// insertion order.
			menu.add(Menu.NONE, 5, 0, R.string.CM_Dest_export_dest_kml);
			menu.add(Menu.NONE, 4, 0, R.string.CM_Dest_delete_dest);
		}
	}
	
	
	/**
	 * Set sort order and reload the destination list
	 * 
	 */
	private void setSortAndReload (int newSortOrder) {
		sortOrder = newSortOrder;
		pageNumber = firstPage;
		needsScrollToTop = true;
		reloadList(false,false);
	}
	

	/**
	 * Show the options as a popup menu
	 *
	 */
	@TargetApi(11)
	private void showPopupMenu (View locationView) {
		PopupMenu popup = new PopupMenu(this, locationView);
		addMenuItems(popup.getMenu());
		doNothing();
		popup.show();
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				return handleMenuItem(item.getItemId());
			}
		});
	}
	
	
	/**
	 * Show context menu either as popup menu (API level 11 and above only) or fall back to classic context menu
	 *
	 */
	private void showOptionsMenu (View v) {
		if (Build.VERSION.SDK_INT >= 11) {
			showPopupMenu(v);
		} else {
			// Registered only for this call so a long press on the view does not open the menu
			// later.
			registerForContextMenu(v);
			openContextMenu(v);
			unregisterForContextMenu(v);
		}
	}
	
	
	/**
	 * Handle selected menu item command
	 * Returns whether the item was handled
	 * 
	 */
	private boolean handleMenuItem (int itemId) {
		if (itemId == 1) {
			setTripDestination(clickedId);
		} else if (itemId == 2) {
			editDestination(clickedId);
		} else if (itemId == 3) {
			openMapPicker(clickedId,false);
		} else if (itemId == 4) {
			deleteDestination(clickedId);
		} else if (itemId == 5) {
			exportDestination(clickedId);
		} else if (itemId == 10) {
			// ID 0 stands for a new destination and goes through the free limit check first.
			editDestination(0);
		} else if (itemId == 11) {
			// With showMap true the passed ID is not used for focusing; the map centres on
			// lastDestId.
			openMapPicker(clickedId,true);
		} else if (itemId == 12) {
			setSortAndReload(1);
		} else if (itemId == 13) {
			setSortAndReload(0);
		} else if (itemId == 14) {
			confirmDeleteAll();
		} else if (itemId == 15) {
			importDestinations();
		} else if (itemId == 16) {
			// ID 0 exports all destinations into one file.
			exportDestination(0);
		} else {
			// Unhandled item
			return false;
		}
		return true;
	}
	
	
	/**
	 * Delete selected trip destination point by ID
	 * 
	 */
	private void deleteDestination (int destId) {
		// Remove selected destination from database
		boolean wasTripDestination = TripDatabase.deleteDestination(((App)getApplication()).getDatabase().getWritableDatabase(), destId);
		// The parent is only told about a change when the deleted point was the trip destination.
		if (wasTripDestination) {
			finishWithResult(1);	// report the changed trip destination
			showToast(getString(R.string.T_trip_destination_deleted));
		} else {
			showToast(getString(R.string.T_destination_point_deleted));
		}
		reloadList(false,false);
	}
	
	
	/**
	 * Ask for confirmation and delete all destination points
	 * 
	 */
	private void confirmDeleteAll () {
		// destinationCount comes from the most recent list load.
		if (destinationCount > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_Dests_delete_all_dests);
			builder.setMessage(R.string.D_M_Dests_delete_all_dests);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					TripDatabase.clearDestinations(((App)getApplication()).getDatabase().getWritableDatabase());
					reloadList(false,false);
					finishWithResult(1);
					showToast(getString(R.string.T_Dests_destinations_deleted));
				}
			});
			builder.setNegativeButton(R.string.Cancel, null);
			builder.show();
		} else {
			showToast(getString(R.string.Dests_no_destinations_available));
		}
	}
	
	
	/**
	 * Edit either selected destination point or a new empty one via the edit activity
	 * 
	 */
	private void editDestination (int destId) {
		if (destId != 0) {
			openEditDest(destId);
		} else {
			checkFreeLimit(0);	// check free limit and either enter new destination point or show the limit dialog
		}
	}
	
	
	// ***************************
	// *** Interface to import ***
	// ***************************
	
	/**
	 * Start calling import workflow by checking free version limit
	 * 
	 */
	public void importDestinations () {
		checkFreeLimit(1);	// check free limit and either import destination point(s) or show the limit dialog
	}
	
	
	/**
	 * Start file picker to select a file for import
	 * 
	 */
	public void startImportPicker () {
		try {
			Intent fileIntent = new Intent();
			fileIntent.setAction(Intent.ACTION_GET_CONTENT);
			fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
			// Any type is offered in the picker; the .kml extension is checked afterwards in
			// importFromUri().
			fileIntent.setType("*/*");
			// Check the compatibility of this request with available apps
			if (fileIntent.resolveActivity(getPackageManager()) != null) {
				// Start selected file picking app and wait for the picked file path
				startActivityForResult(Intent.createChooser(fileIntent, getString(R.string.D_T_Chooser_ImportKMLfile) ), 101);
			} else {
				showToast(getString(R.string.T_No_File_Picking_App_Found));
			}
		} catch (Exception e) {
			showToast(getString(R.string.T_No_File_Picking_App_Found));
		}
	}
	
	
	/**
	 * Check the name of the picked file and start the import of a KML file
	 * 
	 */
	private void importFromUri (Uri uri) {
		try {
			// Get the display name of the picked file
			String fileName = "";
			// "_display_name" is the standard openable column for the user-visible file name;
			// content URIs often carry no usable file name in their path.
			Cursor cursor = getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						fileName = cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
			// Fall back to the last segment of the path
			if (fileName.equals("") && uri.getPath() != null) {
				fileName = uri.getPath();
				int lastSlash = fileName.lastIndexOf('/');
				if (lastSlash != -1) {
					fileName = fileName.substring(lastSlash + 1);
				}
			}
			// Check the file extension
			if (fileName.contains(".")) {
				// The extension comparison is case-insensitive, so ".KML" is accepted; any other
				// extension, including ".kmz", is rejected.
				if (fileName.substring(fileName.lastIndexOf(".")).toLowerCase().equals(".kml")) {
					startImport(uri);
				} else {
					showToast(getString(R.string.T_Dests_Import_file_is_not_kml));
				}
			} else {
				showToast(getString(R.string.T_Dests_Import_file_type_not_recognized));
			}
		} catch (Exception e) {
			showToast(getString(R.string.T_Dests_Import_file_selection_failed));
		}
	}
	
	
	/**
	 * Show a dialog giving information about the free limit
	 * and allow to import destination points or to add a new destination point
	 * depending on passed action code for calling the matching function
	 * 
	 */
	private void showFreeLimitDialog (int destsLeft, final int action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_vFreeDestinationsInfo);
		int maxDestinations = 5;
		builder.setMessage(String.format(getString(R.string.D_M_vFreeDestinationsInfo), String.valueOf(maxDestinations), String.valueOf(destsLeft)));
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Continue with either file picker or destination creation
				if (action == 1) {
					startImportPicker();
				} else {
					openEditDest(0);
				}
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
	}
	
	
	/**
	 * Hide/display progress bar
	 * This method is used by the background tasks
	 * 
	 */
	public void setProgressVisible (boolean show) {
		progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	
	/**
	 * Cancel any running KML import task
	 */
	private void cancelImportTask() {
		if (importTask != null && importTask.getStatus() == AsyncTask.Status.RUNNING) {
			importTask.cancel(true);
		}
	}
	
	
	/**
	 * Start import of a KML file
	 * 
	 */
	private void startImport (Uri uri) {
		// Protect starting task from fast repeated clicks
		if (importTask == null || importTask.getStatus() != AsyncTask.Status.RUNNING) {
			// The application context is enough here because the task only reads the file; the
			// dialog is built later by the activity.
			importTask = new KmlImportTask(getApplicationContext(), uri);
			importTask.execute();
		}
	}
	
	
	/**
	 * Check permissions on API level 23+
	 * @return true if the storage permission is already granted
	 */
	@TargetApi(23)
	public boolean ensureStoragePermission (int requestCode) {
		// Below API 23 permissions are granted at install time.
		if (Build.VERSION.SDK_INT < 23) {
		    return true;
		}

		if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
		        PackageManager.PERMISSION_GRANTED) {
		        shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		        // The result arrives later in onRequestPermissionsResult(); false tells the caller
		        // to stop and wait for it.
		        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
		} else {
		    return true;
		}
		return false;
	}
	
	
	/**
	 * Receive result of setting runtime permissions
	 */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request codes 200-299 belong to the storage permission requests of this activity.
        if (requestCode < 200 || requestCode >= 300) {
        	return;
        }

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permissions granted
        	if (requestCode == 200) {
        		// Tell the user to choose again
        		showToast(getString(R.string.T_Permission_granted_choose_again));
        	} else if (requestCode == 250) {
        		// Map opening: re-invoke with the deferred args now that the permission is granted
        		openMapPicker(pendingDestId, pendingShowMap);
        	} else {
        		showToast(getString(R.string.T_Permission_granted_choose_again));
        	}
        } else {
        	// Permissions not granted - show a dialog allowing to ask again,
        	// with a longer explanation after repeated denials
        	deniedCount = deniedCount + 1;
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.D_T_Permission_Storage);
        	// From the second denial on the longer explanation is shown and a button to the app
        	// settings is added.
        	if (deniedCount > 1) {
        		builder.setMessage(getString(R.string.D_M_Permission_Storage_long, getString(R.string.app_name_dialogs)));
        	} else {
        		builder.setMessage(getString(R.string.D_M_Permission_Storage, getString(R.string.app_name_dialogs)));
        	}
        	// OK asks for the permission again
        	builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				// Repeats the request with the same code, so a later grant still leads to the
    				// matching action.
    				ensureStoragePermission(requestCode);
    			}
    		});
        	if (deniedCount > 1) {
        		// Add an option to go to the app settings after two or more denials
        		final String packageName = getPackageName();
        		builder.setNeutralButton(R.string.B_App_Settings, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int which) {
        				try {
        				    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        				    intent.setData(Uri.parse("package:" + packageName));
        				    startActivity(intent);
        				} catch (Exception e) {
        					// Do nothing but prevent app from crashing
        				}
        			}
        		});
        	}
        	// Cancel shows a message that the permission was denied
    		builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				showToast(getString(R.string.T_Permission_Storage_denied));
    			}
    		});
        	builder.show();
        }
    }
    
    
    /**
     * Start the map activity in the selected mode and destination
     * 
     */
    private void openMapPicker(int destId, boolean showMap) {
    	// Remember the destination and map mode so onRequestPermissionsResult can re-invoke
    	// this method unchanged if the storage permission must first be granted
    	pendingDestId = destId;
    	// Stored before the permission check because a pending request returns false here and the
    	// map is opened later from onRequestPermissionsResult().
    	pendingShowMap = showMap;
    	// The storage permission is needed before opening the map
    	if (ensureStoragePermission(250)) {
    		// Either move to selected destination point or show map only
    		Intent intent = new Intent(Adestinations.this, AmapOsm.class);
			intent.putExtra("unit_position", unitPosition);
			intent.putExtra("unit_dist_speed", unitDistSpeed);
			intent.putExtra("unit_datetime", unitDatetime);
			intent.putExtra("onlyShowDestination", true);
			if (!showMap) {
				intent.putExtra("destination_focus", destId);
			} else {
				// In map-only mode destId is ignored and the map centres on lastDestId, the last
				// row read by the most recent list load.
				intent.putExtra("destination_focus", lastDestId);
				intent.putExtra("show_destination_mark_hint", true);
			}
			// Request code 1 is handled in onActivityResult() as a return from the map.
			startActivityForResult(intent, 1);
    	}
    }
	
	
	/**
	 * Check free limit of destination points (max. 5 in free version)
	 * The higher of the database count and the stored counter is used
	 * @param origin Code of activity/task to be called depending on computation
	 */
	private void checkFreeLimit (int origin) {
		// Get the number of destination points from the database and the stored counter
		int realFcount = TripDatabase.getDestinationCount(((App)getApplication()).getDatabase().getReadableDatabase());
		int appFcount = FreeVersionDialogs.getTripDestCount(this);
		int maxDestinations = 5;
		// The stored counter can be higher than the database count, so the higher one decides.
		// Example: 3 rows and a counter of 5 reach the limit.
		if (appFcount > realFcount) {
			realFcount = appFcount;	// use higher counter
		}
		// Evaluate and pass destination points available
		if ( realFcount < maxDestinations ) {
			// Example: 2 counted destinations leave 5 - 2 = 3.
			int destsLeft = maxDestinations - realFcount;
			showFreeLimitDialog(destsLeft, origin);
		} else {
			FreeVersionDialogs.showDestinationsLimitReached(this);
		}
	}
	
	
	/**
	 * Ask for confirmation of the import depending on the result from import task
	 * 
	 */
	private void confirmImport (final KmlParser.KmlDocument doc) {
		// Check if there are any placemarks
		if (doc.getPlacemarks().size() > 0) {
			// Compute how many destination points may still be added in the free version,
			// using the higher of the database count and the stored counter
			int realFcount = TripDatabase.getDestinationCount(((App)getApplication()).getDatabase().getReadableDatabase());
			int appFcount = FreeVersionDialogs.getTripDestCount(this);
			int totalDestinations = realFcount;
			if (appFcount > realFcount) {
				totalDestinations = appFcount;
			}
			// Remaining free slots out of 5, never below zero. Example: 2 rows in the database and
			// a stored counter of 4 leave 1 slot.
			int destsLeft = 5 - totalDestinations;
			if (destsLeft < 0) {
				destsLeft = 0;
			}
			// Show a dialog to confirm the import of the destination positions or to cancel import
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_Dests_import_destinations);
			final int allowImport = destsLeft;
			// When the file holds more placemarks than allowed, the message states both numbers so
			// the user knows only part is imported.
			if (doc.getPlacemarks().size() > allowImport) {
				builder.setMessage(
						String.format(getString(R.string.D_M_Dests_import_destinations_vFree),
								String.valueOf(doc.getPlacemarks().size()), String.valueOf(allowImport) ));
			} else {
				builder.setMessage(String.format(getString(R.string.D_M_Dests_import_destinations), String.valueOf(doc.getPlacemarks().size())));
			}
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					importWithLimit(doc, allowImport);
				}
			});
			builder.setNeutralButton(R.string.Cancel, null);
			builder.show();
		} else {
			// Tell the user that there is no destination data
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_Dests_no_dest_data);
			String replaceText = getString(R.string.app_name_dialogs);
			builder.setMessage(getString(R.string.D_M_Dests_no_dest_data, replaceText));
			builder.setPositiveButton(R.string.OK, null);
			builder.show();
		}
	}
	
	
	/**
	 * Imports KML data from a document object into the destination database
	 * @param document KML document object parsed and loaded from a source
	 * @param allowImport Maximum number of destination points to import, negative for no limit
	 * 
	 */
	private void importWithLimit (KmlParser.KmlDocument document, int allowImport) {
		// Does the file contain any placemarks?
		if (document.getPlacemarks().size() > 0) {
			
			SQLiteDatabase db = ((App)getApplication()).getDatabase().getReadableDatabase();
			ContentValues values = new ContentValues();
			
			if (db != null) {
				// Execute all database statements inside a transaction or roll back all statements 
				// if an exception is thrown to ensure an atomic operation
				db.beginTransaction();
				boolean imported = false;
				int put = 0;
				try {
					// Read all placemarks and create a database entry for each
					for (int i = 0; i < document.getPlacemarks().size(); i++) {
						
						// Leave the importing loop if there are no more destination points allowed to import
						if (allowImport >= 0 && put >= allowImport) {
							break;
						}
						
						String name = ((KmlParser.Placemark) document.getPlacemarks().get(i)).getName();
						String description = ((KmlParser.Placemark) document.getPlacemarks().get(i)).getDescription();
						String coords = ((KmlParser.Placemark) document.getPlacemarks().get(i)).getCoordinates();
						if (coords != null) {
							// A KML coordinate tuple is "longitude,latitude[,altitude]", so index
							// 0 is longitude and index 1 is latitude. Whitespace around the commas
							// is removed by the split pattern.
							String[] tuple = coords.trim().split("\\s*,\\s*");
							if (tuple.length >= 2) {
								// Transform and check coordinate strings
								try {
									String latitude = tuple[1].trim();
									String longitude = tuple[0].trim();
									// Parsing only validates the numbers; the original strings are
									// stored. A placemark with an unparsable coordinate is skipped
									// and not counted in put.
									Double.parseDouble(latitude);
									Double.parseDouble(longitude);
									// The same ContentValues object is reused for every insert;
									// every key is put again on each pass, so no value carries
									// over from the previous placemark.
									values.put("name", name);
									if (description != null) {
										values.put("desc", description);
									} else {
										values.put("desc", "");
									}
									values.put("lat", latitude);
									values.put("lng", longitude);
									db.insert("destinations", null, values);
									
									put++;
									
								} catch (NumberFormatException e) {
								}
							}
						}
					}
					
					// Set success for commit the transaction to the database 
					db.setTransactionSuccessful();
					imported = true;
					
					// Set result and display success
					needsScrollToTop = true;
					pageNumber = firstPage;	// go to first page for showing newest destinations
					sortOrder = 0;
					
				} catch (Exception e) {
					// Error handling for exception(s) thrown in database insertion code
				} finally {
					// Always finalize using endTransaction
					db.endTransaction();
				}
				// after the commit, since the list loader runs its own transaction
				if (imported) {
					reloadList(false,false);
					showToast(getString(R.string.T_Dests_Import_file_import_success));
					
					// Count destination points added
					FreeVersionDialogs.addTripDestinations(put, this);
				}
			}
		}
	}
	
	
	/**
	 * Get KML import result from import task and handle errors
	 * 
	 */
	public class KmlImportTask extends AsyncTask<Integer, Integer, KmlParser.KmlDocument> {
		
		Uri uri;
		Context context;
		
		KmlImportTask (Context context, Uri uri) {
			this.uri = uri;
			this.context = context;
		}

		@Override
		protected KmlParser.KmlDocument doInBackground(Integer... params) {
			KmlParser.KmlDocument importedKmlDocument = null;
			try {
				importedKmlDocument = KmlParser.loadDocument(context, uri);
			} catch (Exception e) {
			}
			return importedKmlDocument;
		}

		
		@Override
		protected void onCancelled() {
		}
		
		
		protected void onPreExecute() {
			setProgressVisible(true);
		}
		
		
		protected void onPostExecute(KmlParser.KmlDocument document) {
			setProgressVisible(false);
			if (document != null) {
				confirmImport(document);
			} else {
				showToast(getString(R.string.T_Dests_Import_file_import_failure));
			}
		}
		
	}
	
	
	// ***************************
	// *** Interface to export ***
	// ***************************
	
	/**
	 * Start exporting either one selected destination point or all destination points
	 * 
	 */
	public void exportDestination (int destId) {
		// Also based on the count from the last list load; an empty list shows a message instead
		// of starting an export.
		if (destinationCount > 0) {
			exportToFile(destId,true);
		} else {
			showToast(getString(R.string.Dests_no_destinations_available));
		}
	}
	
	
	private void exportToFile (int destId, boolean checkForOverwrite) {
		String fileBodyName = "";
		// A positive ID exports a single point; 0 exports the whole list under a different file
		// name.
		if (destId > 0) {
			fileBodyName = "exportDestination";
		} else {
			fileBodyName = "exportDestinations";
		}
		// Check for file existence
		String existingFileName = "";
		if (checkForOverwrite) {
			existingFileName = ExportFiles.findExportedFileInPhotos(Adestinations.this, ((App)getApplication()).getDatabase().getReadableDatabase(), 0, destId, fileBodyName, 0, 0);
		}
		// If a file with the same name exists, we're asking the user whether to overwrite it
	    if (existingFileName.equals("")) {
	    	startExport(destId,fileBodyName);
	    } else if (existingFileName.equals("error")) {
	    	showToast(getString(R.string.T_No_access_to_storage));
	    } else {
	    	// Confirm overwrite dialog
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.D_T_KML_File_already_exists);
			alert.setMessage(String.format(getString(R.string.D_M_File_already_exists), existingFileName));
			final String existingFilePath = existingFileName;
			alert.setPositiveButton(R.string.B_update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Calls back with the check disabled so the existing file is overwritten
					// without asking again.
					exportToFile(destId,false);
				}
			});
			alert.setNeutralButton(R.string.B_Send, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					sendFile(ExportFiles.joinPath(ExportFiles.getKmlDirectory(),existingFilePath),true);
				}
			});
			alert.setNegativeButton(R.string.B_Open, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					viewKml(ExportFiles.joinPath(ExportFiles.getKmlDirectory(),existingFilePath));
				}
			});
			alert.show();
	    }
	}
	
	
	/**
	 * Start the export task
	 * 
	 */
	private void startExport (int destId, String fileBodyName) {
		// Protect starting task from fast repeated clicks
		if (exportTask == null || exportTask.getStatus() != AsyncTask.Status.RUNNING) {
			// The activity is passed as context because onPostExecute builds an AlertDialog with
			// it.
			exportTask = new KmlExportTask(this);
			exportTask.execute(new String[]{ String.valueOf(destId), fileBodyName });
		}
	}
	
	
	/**
	 * Cancel any running KML export task
	 * 
	 */
	private void cancelExportTask() {
		if (exportTask != null && exportTask.getStatus() == AsyncTask.Status.RUNNING) {
			exportTask.cancel(true);
		}
	}
	
	
	/**
	 * Do KML export and report success and file name
	 * 
	 */
	public class KmlExportTask extends AsyncTask<String, String, String[]> {

		private Context context;
		
		KmlExportTask (Context context) {
			this.context = context;
		}
	
		@Override
		protected String[] doInBackground(String... params) {
			int destId = Integer.parseInt(params[0]);
			String name = params[1];
			return ExportFiles.exportKml(context, ((App)getApplication()).getDatabase().getReadableDatabase(), destId);
		}
		
		
		protected void onPreExecute() {
			setProgressVisible(true);
		}
		
		
		@Override
		protected void onCancelled() {
			
		}
		
		
		protected void onPostExecute(String[] result) {
			setProgressVisible(false);
			// The result array holds a success flag as the string "true" at index 0, the message
			// at 1, the file path at 2 and the display name at 4.
			showToast(result[1]);
			
			// Depending on success, open a dialog offering to send or open the KML file
			if (result[0].equals("true")) {
				final String path = result[2];
				String name = result[4];
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle(R.string.D_T_KML_File_saved_successfully);
				alert.setMessage(String.format(getString(R.string.D_M_File_saved_successfully), name));
				alert.setPositiveButton(R.string.OK, null);
		        alert.setNeutralButton(R.string.B_Send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						sendFile(path,true);
					}
				});
		        alert.setNegativeButton(R.string.B_Open, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						viewKml(path);
					}
				});
		        alert.show();
			}
			
		}

	}
	
	
	/**
	 * After a file has been created successfully, offer to open a KML viewer on it
	 * 
	 */
	private void viewKml (String path) {
		// Offer opening a viewer app using the file-with-view intent
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.fromFile(new File(path)));
			// Check the compatibility of this request with available apps
			if (intent.resolveActivity(getPackageManager()) != null) {
				showToast(getString(R.string.IE_opening_KML_viewer));
				startActivity(Intent.createChooser(intent, getString(R.string.D_T_Chooser_ViewKML)));
			} else {
				showToast(getString(R.string.IE_No_KML_viewer_found));
			}
		} catch (Exception e) {
			showToast(getString(R.string.IE_No_KML_viewer_found));
		}
	}
	
	
	/**
	 * Send file via system's "SEND" intent that allows to pick an app for sending data via e-mail or to a cloud service
	 * 
	 */
	private void sendFile (String path, boolean recheckSize) {
		// Send directly or check the file size first
		if (!recheckSize) {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setType("*/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            // Check the compatibility of this request with available apps
				if (intent.resolveActivity(getPackageManager()) != null) {
					// Start the chooser for the sending app
					if (path.length() > 3 && path.substring((path.length()-3)).equals("kmz")) {
						startActivity(Intent.createChooser(intent, getString(R.string.D_T_Chooser_SendKMZ)) );
					} else {
						startActivity(Intent.createChooser(intent, getString(R.string.D_T_Chooser_SendKML)) );
					}
				} else {
					showToast(getString(R.string.T_No_Sending_App_Found));
				}
			} catch (Exception e) {
				showToast(getString(R.string.T_No_Sending_App_Found));
			}
		} else {
			// With recheckSize true the size check runs first and then calls back into sendFile()
			// with false.
			checkSizeThenSend(path);
		}
	}
	
	private void checkSizeThenSend (final String path) {
		// Check file size to show confirmation dialog with warning when file size exceeds 1 MB
		long bytes = new File(path).length();
		// Bytes to megabytes with 1 MB = 1,048,576 bytes. Example: 1,572,864 bytes give 1.50 MB
		// and trigger the warning.
		double megabytes = (1.0 * bytes) / 1024 / 1024;
		if (megabytes > 1.0) {
			String showMegabytesText = new DecimalFormat("0.00").format(megabytes).concat(" MB");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_Send_check_KMZ_File);
			builder.setMessage(String.format(getString(R.string.D_M_Send_check_File), showMegabytesText));
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Passing false sends without checking the size again, which ends the
					// recursion through sendFile().
					sendFile(path,false);
				}
			});
			builder.setNegativeButton(R.string.Cancel, null);
			builder.show();
		} else {
			sendFile(path,false);
		}
	}
	
	
	// *************************************
	// *** Common toast output functions ***
	// *************************************
	
	private void showToast (String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	
	
	/**
     *Close a keyboard field before leaving an activity
     */
    private void hideKeyboard (View v) {
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
	
}
