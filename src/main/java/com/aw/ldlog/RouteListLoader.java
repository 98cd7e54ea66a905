/*
 * Reads the current trip name and every stored route from the app's SQLite database on a
 * background thread and builds them into one TableLayout. It then swaps that table into the routes
 * ScrollView on the UI thread. The caller passes the selected route id and the active route id to
 * execute. Those ids decide each route's background and the colours of its logbook row. The result
 * starts with a header row that holds the trip name and a plus button. Below it comes one nested
 * table per route, newest id first, whose row count depends on showLogbook. Amain's progress
 * indicator is switched on in onPreExecute and off in onPostExecute, and attachable decides
 * whether the built table replaces the old one.
 */
package com.aw.ldlog;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.aw.ldlogFree.R;

/**
 * Load the Routes Table Layout in a separate thread.
 */
public class RouteListLoader extends AsyncTask<Integer, Integer, TableLayout> {

	/***************************************************************************************
	 * VARS
	 **************************************************************************************/
	
	/* Global References */
	private Activity activity;
	
	/* Global preferences */
	private int distanceUnit;
	/**
	 * Passed unchanged to NavFormat.formatDateTime for the start and end times of each route.
	 */
	private int dateTimeFormat;
	/**
	 * Handed to the NavFormat duration and distance formatters, while distanceUnit selects the
	 * unit for distances and average speed.
	 */
	private String language;
	/**
	 * When true, each route gets the logbook dashboard row and, if any fuel, water or check values
	 * exist, a logbook notes row.
	 */
	private boolean showLogbook;
	
	/* Flags */
	private boolean attachable = true;
	
	/* Layout values in pixel */
	private float density = 1;
	/**
	 * All pixel sizes below start at 0 and are filled in by the constructor, so they are only
	 * valid once it has run.
	 */
	private int horizontalPaddingTotal = 0;
	private int basicPadding = 0;
	private int listRowPaddingVertical = 0; 
	private int lbEntryPaddingVertical = 0;
	private int borderLineHeight = 0;
	private int basicViewPaddingHorizontal = 0;
	private int standardTextSize = 0;
	private int lbEntryTextSize = 0;
	/**
	 * These four start as dp values and are overwritten by their density-scaled pixel values in
	 * the constructor, so each field holds dp before construction and pixels after.
	 */
	private int buttonHeight = 44;
	private int optionButtonWidth = 36; 
	private int buttonPaddingTop = 12;
	private int buttonPaddingBottom = 13;

    /***************************************************************************************
     * AsyncTask
     **************************************************************************************/
	
	/*
	 * Constructor
	 * Prepare the loading process 
	 */
	RouteListLoader(Activity activity, String language, int distanceUnit, int dateTimeFormat, boolean showLogbook){
		
		/* Save values */
		this.activity = activity;
		// The settings are stored as given for use in doInBackground, because the loader has no
		// other link to the preferences.
		this.distanceUnit = distanceUnit;
		this.dateTimeFormat = dateTimeFormat;
		this.language = language;
		this.showLogbook = showLogbook;
		
		/* Layout values */
		density = activity.getResources().getDisplayMetrics().density;
		// Each dp size comes from an integer resource and is converted with the screen density
		// through NavFormat.roundScaled, so the views built later get pixel values.
		horizontalPaddingTotal = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Screen_padding_horizontal_total_dp), density);
		basicPadding = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Screen_padding_horizontal_basic_dp), density);
		listRowPaddingVertical = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.ListRow_padding_vertical_special_dp), density);
		lbEntryPaddingVertical = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Row_padding_vertical_LBentryDisp_dp), density);
		borderLineHeight = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.BorderLine_vertical_height_dp), density);
		basicViewPaddingHorizontal = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Basic_View_padding_horizontal_dp), density);
		// Text sizes stay in sp and are not scaled here, because setTextSize is later called with
		// COMPLEX_UNIT_SP and Android scales them itself.
		standardTextSize = activity.getResources().getInteger(R.integer.Text_Standard_sp);
		lbEntryTextSize = activity.getResources().getInteger(R.integer.Text_LB_Entry_sp);
		// The field defaults are used as the dp input, so with a density of 2 a height of 44
		// becomes 88 pixels.
		buttonHeight = NavFormat.roundScaled(buttonHeight, density);
		optionButtonWidth = NavFormat.roundScaled(activity.getResources().getInteger(R.integer.Option_button_vertical_width_dp), density);
		buttonPaddingTop = NavFormat.roundScaled(buttonPaddingTop, density);
		buttonPaddingBottom = NavFormat.roundScaled(buttonPaddingBottom, density);
		
	}
	
	/*
	 * onPreExecute
	 * Executed after Constructor and before doInBackground
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {

		/* Signal that loading started */
		((Amain)this.activity).setProgressVisible(true);
		
	}
    
	/*
	 * doInBackground
	 * Executed after onPreExecute
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected TableLayout doInBackground(Integer... values) {
		
		/* Fill the table layout */
		TableLayout resultTable = buildRouteTable(values[0], values[1]);
		
		/* Pass TableLayout to OnPostExecute*/
		return resultTable;
		
	}
	
    /*
     * onProgressUpdate
     * Executed DuringExecution 
     * @see android.os.AsyncTask#onProgressUpdate(Progress[])
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
		
    }
	
    /*
     * onPostExecute
     * Executed after doInBackground()
     * @see android.os.AsyncTask#onPostExecute(Result)
     */
    @Override
    protected void onPostExecute(TableLayout resultTable) {
    	
    	/* If Execution got cancelled dispose TableLayout */
		if (isCancelled()) {
			return;
		}
    	
    	/* Update the GUI */
    	if (attachable == true) { 
	    	/* Discard old table (ID 10000) and attach new one */
	        TableLayout oldTable = (TableLayout)this.activity.findViewById(10000);
	        // The container is found through a fixed resource id, while the old table is found
	        // through the id 10000 that buildRouteTable gives every result table.
	        ScrollView container = (ScrollView)this.activity.findViewById(R.id.RoutesContainer);
	        // On the first load there is no table with id 10000 yet, so nothing is removed.
	        if (oldTable != null) {
	        	// A ScrollView accepts only one direct child, so the previous table must be
	        	// removed before the new one is added.
	        	container.removeView(oldTable);
	        }
	        // Reached only when the database could be opened; otherwise attachable is false and
	        // the old table stays in place.
	        container.addView(resultTable);
	        
	        /* Mark Dialog as shown */
	        ((Amain)this.activity).markTabLoaded(1);
	
    	}
    	
        /* Signal that loading finished */
		((Amain)this.activity).setProgressVisible(false);
        
    }

    /*
     * onCancelled
     * On AsycTask cancel
     * @see android.os.AsyncTask#onCancelled()
     */
    @Override
	protected void onCancelled() {

    } 
     
    /***************************************************************************************
     * Private Methods
     **************************************************************************************/
    
	/*
	 * buildRouteTable
	 * Create the TabelLayout
	 */
	private TableLayout buildRouteTable(int selectedRouteId, int activeRouteId) {
		    	
    	/* TableLayout to be returned */
    	TableLayout resultTable = new TableLayout(this.activity);
    	// FrameLayout params are used because the table's parent is the routes ScrollView, which
    	// is a FrameLayout.
    	resultTable.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    	// This fixed id lets the next onPostExecute find and remove this table.
    	resultTable.setId(10000);
    	// Stretching and shrinking every column makes the rows fill the width while long texts
    	// wrap or clip instead of widening the table.
    	resultTable.setStretchAllColumns(true);
    	resultTable.setShrinkAllColumns(true);
    	resultTable.setBackgroundColor(ApiCompat.getColorCompat(activity, R.color.c_table_background));
    	
    	/* TableLayout of a single route */
    	TableLayout routeTable;
    	
    	/* Singe table row */
    	TableRow row;

    	/* Views */
    	TextView textView;
    	ImageButton imageButton;
    	    	
    	/* Layout Params for single rows */
		LinearLayout.LayoutParams LstandardL;
		LinearLayout.LayoutParams titleTextL;
		LinearLayout.LayoutParams nameDescL;
		LinearLayout.LayoutParams buttonLayout;
		
		TableRow.LayoutParams standardTRW_mediumT;
		TableRow.LayoutParams standardTRW_largeT;
		TableRow.LayoutParams textDistanceL;
		TableRow.LayoutParams expandedL;
		TableRow.LayoutParams textSpeedL;
		
    	/* Column and table row indices */
    	int col_index_id;
    	int col_index_name;
    	int col_index_desc;
    	int col_index_starttime;
    	int col_index_starttzone;
    	int col_index_last_wp_time;
    	int col_index_last_wp_tzone;
    	int col_index_dist;
    	
    	/* DB references */
    	SQLiteDatabase db;
   	  	// Starts as null so the finally block can tell whether a cursor was ever opened.
   	  	Cursor cur = null;
		
    	/* Get Database Connection */
    	db = ((App)activity.getApplication()).getDatabase().getReadableDatabase();
    	
		/*
		 * Build Table
		 */
    	if (db != null) {
            // Both queries run inside one transaction, so the trip name and the route list are
            // read together. The finally block always ends the transaction.
            db.beginTransaction();
            try{
            	
        		/* Get current Trip information */
        		String tripName = "--";
        		
        		// Only the trip row with id 1 is read, and its name becomes the header title.
        		cur = db.rawQuery("SELECT name FROM trip WHERE id=1 LIMIT 1", null);
        		
        		// If no trip row with id 1 exists, the title keeps the placeholder "--".
        		if (cur.moveToFirst() == true){
        			tripName = cur.getString( cur.getColumnIndex("name") );	    			
        		}
        		
        		// The trip cursor is closed before the routes query reuses the same variable, so
        		// it is not left open.
        		cur.close();
        		
        		
        		// Descending id order puts the newest routes at the top of the list.
        		cur = db.rawQuery("SELECT * FROM routes ORDER BY id DESC", null);
            

            	/* Column indices */
	           	col_index_id = cur.getColumnIndex("id");  
	           	// These column indices are found once from the routes cursor and used for every
	           	// route, while the logbook columns are looked up inside the loop instead.
	           	col_index_name = cur.getColumnIndex("name");
	           	col_index_desc = cur.getColumnIndex("desc");
	           	col_index_starttime = cur.getColumnIndex("starttime");
	           	col_index_starttzone = cur.getColumnIndex("starttzone");
	           	col_index_last_wp_time = cur.getColumnIndex("last_wp_time"); 
	           	col_index_last_wp_tzone = cur.getColumnIndex("last_wp_tzone");
	           	col_index_dist = cur.getColumnIndex("dist");
            	
            	/* Database Values */
            	long starttime; 
            	long endtime;

            	double dist; 
            	long duration;
            	
            	String starttzone;
            	String endtzone;
            	
            	String description;
            	
            	
            	/* Default Table Layout parameters */
            	TableLayout.LayoutParams tableLP_fillW_wrapH; 
            	TableLayout.LayoutParams tableLP_fillW_wrapHB1; 

            	
            	/* Special table row for logbook entry */
            	String LBentry_s = "";
            	String LBentry_s_temp_fuel;
            	String LBentry_s_temp_water;
            	String LBentry_s_temp_checks;
            	
            	/* Create BasicLayoutParams */
        		LstandardL = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        		
        		// A zero width with weight 1 gives the title all the space left over after the
        		// fixed-width plus button.
        		titleTextL = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f);
        		
        		nameDescL = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
        		
        		// The bottom margin of borderLineHeight leaves a strip of the parent table's
        		// background below each item, which shows as a separating line.
        		tableLP_fillW_wrapH = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        		tableLP_fillW_wrapH.setMargins(0, 0, 0, borderLineHeight);

        		tableLP_fillW_wrapHB1 = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        		tableLP_fillW_wrapHB1.setMargins(0, 0, 0, borderLineHeight);
        		
            	// The weights divide each row's width by ratio. In the first route row, date 0.4
            	// and the expanded block 0.6 split it 40/60. The second and third rows use 0.4,
            	// 0.3 and 0.3 so their first cells line up with the date column, and the notes row
            	// uses 1 for the full width.
            	standardTRW_mediumT = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.4f);
            	standardTRW_largeT = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            	
            	textDistanceL = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.3f);
            	expandedL = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.6f);
            	textSpeedL = new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, 0.3f);
            	
        		/* Create Table Title HEADER ROW */
        		{
	        		/* H Title */
	        		textView = new TextView(activity);
	            	textView.setLayoutParams(titleTextL);
	            	textView.setText(tripName);
	            	// The 5 dp vertical padding is scaled to pixels with the same density as all
	            	// other sizes.
	            	textView.setPadding(horizontalPaddingTotal, NavFormat.roundScaled(5.0f, density), horizontalPaddingTotal, NavFormat.roundScaled(5.0f, density));
	            	textView.setSingleLine();
	            	textView.setTypeface(null, Typeface.BOLD);
	            	textView.setTextColor(Color.BLACK);
	            	textView.setBackgroundColor(Color.WHITE);
	            	textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, standardTextSize);	            	
	            	
	            	/* H container LinearLayout */
	        		LinearLayout titleLayout = new LinearLayout(activity);
	        		titleLayout.setLayoutParams(tableLP_fillW_wrapHB1);
	        		titleLayout.setOrientation(LinearLayout.HORIZONTAL);
	        		titleLayout.setBackgroundColor(Color.WHITE);
	        		titleLayout.addView(textView);

	        		/* H Plus icon with ImageButton */
	        		buttonLayout = new LinearLayout.LayoutParams(optionButtonWidth, buttonHeight);
	        		imageButton = new ImageButton(activity);
	        		imageButton.setLayoutParams(buttonLayout);
	        		imageButton.setPadding(0, buttonPaddingTop, 0, buttonPaddingBottom);
	        		imageButton.setImageResource(R.drawable.plus_icon);
	        		imageButton.setContentDescription(activity.getString(R.string.IB_route_options));
	        		imageButton.setBackgroundResource(R.drawable.sel_bcontent);
	        		imageButton.setAdjustViewBounds(true);
	        		imageButton.setScaleType(ScaleType.CENTER_INSIDE);
	        		
	        		// The header plus button is tied to no route and only calls
	        		// Amain.startLogging2.
	        		imageButton.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View view) {
							
							((Amain)activity).startLogging2();
							
						}
					});
	        		
	        		/* H Add Icon to container */
	        		titleLayout.addView(imageButton);
	        		
	        		/* Add the title layout to the table */
	        		resultTable.addView(titleLayout);
        		}
        		
        		new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        		
        		/* Options button layout shared by all route rows */
        		buttonLayout = new LinearLayout.LayoutParams(optionButtonWidth, buttonHeight);
	       		
	       		/* Database Table Data */
        		if (cur.moveToFirst() == true){
        			// Each route row of the cursor is visited once. An empty routes table leaves
        			// only the header row in the result.
        			do{
        				
        				/* Check for cancelation */
        				if (isCancelled()) { 			
        					// On cancellation the loop stops and the routes built so far stay in
        					// the table. onPostExecute then checks isCancelled and discards it.
        					break;
        				}
        				
        				/* Create new TableLayout */
        				routeTable = new TableLayout(this.activity);
        				
        				// The same params object is shared by every route table, so each route
        				// gets the same full width and bottom border margin.
        				routeTable.setLayoutParams(tableLP_fillW_wrapH);
        				routeTable.setClickable(true);
        				routeTable.setStretchAllColumns(true);	       			
        				routeTable.setShrinkAllColumns(true);
        				
        				/* Set ID = RouteID */
        				routeTable.setId( cur.getInt(col_index_id) );
        				
        				/* Set Background */
        				if (cur.getInt(col_index_id) == selectedRouteId) {
        	                // --> Selected row
        					routeTable.setBackgroundResource(R.drawable.sel_row_selected);
        				} else {
        					// The selected check runs first, so a route that is both selected and
        					// active shows the selected background.
        					if (cur.getInt(col_index_id) == activeRouteId) {
        		                // --> Active row
        						routeTable.setBackgroundResource(R.drawable.sel_row_routes_active);
        					} else {
        		                // --> UnSelected row
		    					routeTable.setBackgroundResource(R.drawable.sel_row_normal);
        					}
        				}
        				
        				/* Click on listview element to edit routenname / desc */
        				routeTable.setOnClickListener(new OnClickListener() {
							public void onClick(View view) 
							{
								/* Run Routes Edit Info Dialog */
								((Amain)activity).routes_edit_info(view);
								
							}
						});
                		
            	        /*
            	         * Create Table Rows.
            	         */
            			/* CASE 1-n: LogBook Entry Row */
            			if (this.showLogbook == true) {
            			
							// Cleared for every route so the notes row never shows the values of
							// the route before it.
							LBentry_s = "";
							LBentry_s_temp_fuel = cur.getString( cur.getColumnIndex("s_fuel") );
	                		LBentry_s_temp_water = cur.getString( cur.getColumnIndex("s_water") );
	                		LBentry_s_temp_checks = cur.getString( cur.getColumnIndex("s_checked") );
	                		// The stored check values are passed with two string arrays to
	                		// NavFormat.mapOrderedNames, and its result is the checks text shown
	                		// in the notes row.
	                		LBentry_s_temp_checks = NavFormat.mapOrderedNames(LBentry_s_temp_checks,this.activity.getResources().getStringArray(R.array.route_s_DB_Checks),this.activity.getResources().getStringArray(R.array.route_s_R_Checks));
	                		
	                		// Fuel and water are joined with ", ". For example fuel "3/4" and
	                		// water "full" give "<Fuel_short>: 3/4, <Water_short>: full", where
	                		// the labels come from string resources.
	                		if ( LBentry_s_temp_fuel.equals("") == false ) {
	                			LBentry_s_temp_fuel = activity.getString(R.string.Routes_Fuel_short)+": " + LBentry_s_temp_fuel;
	                		};
	                		
	                		if ( LBentry_s_temp_water.equals("") == false ) {
	                			if ( LBentry_s_temp_fuel.length() != 0 ) {
	                				LBentry_s_temp_fuel = LBentry_s_temp_fuel + ", ";
	                			}
	                			LBentry_s_temp_fuel = LBentry_s_temp_fuel + activity.getString(R.string.Routes_Water_short)+": " + LBentry_s_temp_water;
	                		};
	                		
	                		if (LBentry_s_temp_fuel.length() != 0) {
	                			LBentry_s = LBentry_s_temp_fuel;
	                		};
	                		
	                		// Checks are appended after " | " only when fuel or water text exists.
	                		// With no fuel or water, the notes become "<Checks_short>: ..." alone.
	                		if ( LBentry_s_temp_checks.equals("") == false ) {
	                			if (LBentry_s.length() != 0) {
	                				LBentry_s = LBentry_s + " | ";
	                			}
	                			LBentry_s = LBentry_s + activity.getString(R.string.Routes_Checks_short)+": " + LBentry_s_temp_checks;
	                		};

	                	};
            			
            			
            	        /*
            	         * TBR 1: Route Details (starttime, last_wp_time, name, desc , automatic updated )
            	         */
	                	{
	            			row = new TableRow(this.activity);
	            			// Every route's first row has the same top and bottom padding, and the
	            			// rows below use only bottom padding.
	            			row.setPadding(0, listRowPaddingVertical, 0, listRowPaddingVertical);
	            			
	                		/* LL1: Date / Time*/
	                		LinearLayout linearLayout = new LinearLayout(activity);
	                		// Only the left side is padded, so the date column lines up with the
	                		// cells of the rows below, which use basicPadding on their left as
	                		// well.
	                		linearLayout.setPadding(basicPadding, 0, 0, 0);
	                		linearLayout.setLayoutParams(standardTRW_mediumT);
	                		linearLayout.setOrientation(LinearLayout.VERTICAL);
	                		
	                		/* * 4 Values */
	                		starttime = cur.getLong(col_index_starttime);
	                		starttzone = cur.getString(col_index_starttzone);
	                		endtime = cur.getLong(col_index_last_wp_time);
	                		endtzone = cur.getString(col_index_last_wp_tzone);
	                		
    	               		/* Calculate Duration (last point to start point) */
                            duration = endtime - starttime;   
    	               		
                            /* * D Start Time */
                            textView = createTextView(true);
                            textView.setLayoutParams(LstandardL);
                            textView.setText(NavFormat.formatDateTime(starttime, starttzone, dateTimeFormat, false, false, false));
                            linearLayout.addView(textView);
                            
                            /* * D End Time */
                            textView = createTextView(true);
                            // The extra top padding and line spacing set the end time a little
                            // below the start time in the same column.
                            textView.setPadding(basicViewPaddingHorizontal, listRowPaddingVertical, basicViewPaddingHorizontal, 0);
                            textView.setLayoutParams(LstandardL);
                            textView.setText(NavFormat.formatDateTime(endtime, endtzone, dateTimeFormat, false, false, false));
                            textView.setLineSpacing(1.0f, 1.1f);
                            linearLayout.addView(textView);
                            
                            /* Add the layout to the row */
                            row.addView(linearLayout);
	                		
                            /* LL2: Route Name / Description*/
	                		linearLayout = new LinearLayout(activity);
	                		linearLayout.setLayoutParams(nameDescL);
	                		linearLayout.setOrientation(LinearLayout.VERTICAL);

	                    	/* * D Routename */
                            textView = createTextView(true);
                            textView.setLayoutParams(LstandardL);
                            textView.setText(cur.getString(col_index_name));
                            textView.setTypeface(null, Typeface.BOLD);
                            linearLayout.addView(textView);
                            
                            /* * D Description */
                            textView = createTextView(false);
                            textView.setPadding(basicViewPaddingHorizontal, listRowPaddingVertical, basicViewPaddingHorizontal, 0);
                            textView.setLayoutParams(LstandardL);

                            // The description is read from the column index found before the loop.
                            description = cur.getString(col_index_desc);
                            description.length();
                            
                            textView.setMaxLines(2);
                            // Line breaks become " | " and at most two lines are shown, so
                            // "Harbour\nAnchor" is shown as "Harbour | Anchor".
                            textView.setText(description.replace("\n"," | "));
                            textView.setLineSpacing(1.0f, 1.1f);
                            linearLayout.addView(textView);
                            
                    		/* LL4 (LL2 + interactive button) */
                    		LinearLayout expandedLayout = new LinearLayout(activity);
                    		// This horizontal block takes the 0.6 share of the row and holds the
                    		// name and description block next to the fixed-width options button.
                    		expandedLayout.setLayoutParams(expandedL);
                    		expandedLayout.setOrientation(LinearLayout.HORIZONTAL);
                    		expandedLayout.addView(linearLayout);

                    		/* B5: Options icon with ImageButton */
                    		imageButton = new ImageButton(activity);
                    		imageButton.setLayoutParams(buttonLayout);
                    		imageButton.setPadding(0, buttonPaddingTop, 0, buttonPaddingBottom);
                    		imageButton.setImageResource(R.drawable.options_icon);
                    		imageButton.setContentDescription(activity.getString(R.string.IB_route_options));
	                		imageButton.setBackgroundResource(R.drawable.sel_bcontent);
                    		imageButton.setAdjustViewBounds(true);
                    		imageButton.setScaleType(ScaleType.CENTER_INSIDE);
                    		
	                		imageButton.setOnClickListener(new OnClickListener() {
								public void onClick(View view) 
								{
									/* Run Routes Context Menu  */
									((Amain)activity).routes_show_options(view);
									
								}
							});
	                		/* * Set ID = RouteID so the onClick method can get the route */
	                		imageButton.setId(cur.getInt(col_index_id));
	                		
                    		/* B5: Add to Container */
                    		expandedLayout.addView(imageButton);

                    		/* Add the expandedLayout to the main table row */
                    		row.addView(expandedLayout);
                    		
                    		routeTable.addView(row);
	        			}
	        			
        	        	/* 
        	        	 * TBR 2: Route Details (duration, distance...)
        	        	 */
	                	{
	            			row = new TableRow(this.activity);
	            			// Left and right padding match basicPadding so these cells align with
	            			// the date column above.
	            			row.setPadding(basicPadding, 0, basicPadding, listRowPaddingVertical);
	            			
	            			/* * D Duration */
                            textView = createTextView(true);
                            textView.setLayoutParams(standardTRW_mediumT);
                            // Uses the duration worked out from start and last waypoint time in
                            // the first row.
                            textView.setText(NavFormat.formatDuration(duration,language,false));
                            row.addView(textView);
                            
                            /* * D Distance */
                            textView = createTextView(true);
                            textView.setLayoutParams(textDistanceL);

    	               		/* Database Distance */
                            dist = cur.getDouble(col_index_dist);
                            
                            /* Output text */
                            textView.setText(NavFormat.formatDistance(dist, distanceUnit, language));
                            // The same dist value is used next for the average speed, so distance
                            // and speed always come from one reading.
                            row.addView(textView);
                            
                            /* * D Average Speed */
                            textView = createTextView(true);
                            textView.setLayoutParams(textSpeedL);
                            
                            /* Output text */
                            textView.setText("\u00D8 " + NavFormat.formatSpeedAvg(dist, duration, distanceUnit));
                            row.addView(textView);
                            
                    		routeTable.addView(row);
	        			}
	        			
	        			if (this.showLogbook == true) {
	        			
		            		/* TBR 3: Logbook Dashboard and values */
		            		/* This row gets grey out if this is no the route selected for grey logbook values */
		            		{
		            			row = new TableRow(this.activity);
		            			// The dashboard row uses the same padding and weights as the
		            			// second row, so its three cells sit under duration, distance and
		            			// speed.
		            			row.setPadding(basicPadding, 0, basicPadding, listRowPaddingVertical);
		            			
		            			/* Engine title */
		            			textView = createTextView(true);
		            			textView.setLayoutParams(standardTRW_mediumT);
		            			
		            			/* Check if = highlighted route */
		            			if (cur.getInt(col_index_id) == selectedRouteId) {
		            				/* Active values colors */
		            				textView.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_txt_routes_engine_display));
		            			} else {
		    						/* Inactive values colors */
		            				textView.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_txt_routes_engine_display_inactive));
		            			}
		            			
		            			// The engine cells use the active colour only for the selected
		            			// route and the inactive colour for every other route, the active
		            			// route included.
		            			textView.setText(this.activity.getResources().getString(R.string.Under_Engine));
            		
		            			row.addView(textView);
		            			
	                	        /* Engine Distance */
		            			textView = createTextView(true);
		            			textView.setLayoutParams(textDistanceL);
		            			
		            			/* Check if = highlighted route */
		            			if (cur.getInt(col_index_id) == selectedRouteId) {
		            				/* Active values colors */
		            				textView.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_txt_routes_engine_display));
		            			} else {
		    						/* Inactive values colors */
		            				textView.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_txt_routes_engine_display_inactive));
		            			}
		            			
		            			/* Database Distance */
		    					dist = cur.getDouble( cur.getColumnIndex("ext_s_dist_engine") );
		    					textView.setText(NavFormat.formatDistance(dist, distanceUnit, language));
		            		
		    					row.addView(textView);
		    					
	                	        /* Engine Time */
		            			textView = createTextView(true);
		            			textView.setLayoutParams(textSpeedL);
		            			
		            			/* Check if = highlighted route */
		            			if (cur.getInt(col_index_id) == selectedRouteId) {
		            				/* Active values colors */
		            				textView.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_txt_routes_engine_display));
		            			} else {
		    						/* Inactive values colors */
		            				textView.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_txt_routes_engine_display_inactive));
		            			}	            			
		            			
		            			/* Database engineTime */
		    					duration = cur.getLong( cur.getColumnIndex("ext_s_engine_time") );
		    					
		    					/* Format Output */
		    					textView.setText(NavFormat.formatDuration(duration, language, true));
		            		
		    					row.addView(textView);
		    					
		    					routeTable.addView(row);
		            		};
	        			}
	        			
	        			if (this.showLogbook == true) {
	        			
		        			/* 
		        			 * TBR 4: Logbook Entry Notes Row
		        			 */
		        			if (LBentry_s.length() != 0) {
		        				row = new TableRow(this.activity);
		            			// The notes row is built only when the logbook block produced some
		            			// text, so routes without fuel, water or checks get no empty row.
		            			row.setPadding(basicPadding, lbEntryPaddingVertical, basicPadding, lbEntryPaddingVertical);
		            			
		            			/* Check if = highlighted route */
		            			if (cur.getInt(col_index_id) == selectedRouteId) {
		                        	/* Active background */
		            				row.setBackgroundColor(ApiCompat.getColorCompat(activity, R.color.c_wpt_row_logbook));
		            			} else {
		            				/* Inactive background */
		            				row.setBackgroundColor(ApiCompat.getColorCompat(activity, R.color.c_wpt_row_logbook_inactive));
		            			}
		            			
		        				/* * D Logbook Entry */
		        				textView = new TextView(activity);
		        				// A plain TextView is used instead of createTextView because this
		        				// row needs its own text colour and the smaller logbook text size.
		        				textView.setLayoutParams(standardTRW_largeT);
		        				textView.setPadding(basicViewPaddingHorizontal, 0, basicViewPaddingHorizontal, 0); 
		        				textView.setTextColor(ApiCompat.getColorCompat(activity, R.color.c_txt_logbook_display));
		        				textView.setMaxLines(2);
		        				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, lbEntryTextSize);
		        				textView.setText(LBentry_s);
		        				
		                        row.addView(textView);
		                        
		                		routeTable.addView(row);
		        			}
	        			}
	        			
	        			/* End of TableRow Creations */
	        			
        				
        				/* Add this route to the table */
	        			resultTable.addView(routeTable);

	        			
	        			
        			}while (cur.moveToNext() == true);	
        		}
        		
        		// The routes cursor is closed once all rows are built, and the finally block
        		// closes it again when it was not null.
        		cur.close();

                // Reached only when no exception was thrown. After an exception the catch leaves
                // the partly built table, and the transaction ends without being marked
                // successful.
                db.setTransactionSuccessful();
            } catch (Exception e) {
            	/* Return whatever was built so far */
            } finally {
                // Runs after a normal finish and after an exception, so the cursor is closed on
                // both paths.
                if (cur != null) {
                	cur.close();
                }
                // Ends the transaction opened before the queries, whether or not it was marked
                // successful.
                db.endTransaction();
            }
    	} else {
    		/* Do not attach the table if the database can not be opened */
    		this.attachable = false;
        }
    	
    	// When the database could not be opened, this is an empty table and attachable is false,
    	// so onPostExecute leaves the old table in place.
    	return resultTable;
    	
    }
	
	/*
	 * Textview Fabrication like DRY without copy and paste
	 */
	private TextView createTextView(boolean singleLine) {
    	
		// The shared style is black text at the standard sp size with horizontal padding. Callers
		// then override layout params, padding, colour or typeface as each cell needs.
		TextView textView = new TextView(activity);
		
		/* Static values */
		textView.setPadding(basicViewPaddingHorizontal, 0, basicViewPaddingHorizontal, 0);
		textView.setTextColor(Color.BLACK);
		textView.setSingleLine(singleLine);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, standardTextSize);	     

		return textView;
		
	}

}
