/*
 * Edits one waypoint row of a route table in the app's SQLite database: its name, description, a
 * dedicated flag, a list of attached photos and, in sailing mode, engine, sail, wind, sea, cloud,
 * weather, temperature and pressure values. onCreate reads the route, the waypoint and the display
 * units from intent extras. loadWaypoint then fills the views and the in-memory fields, the
 * selection dialogs change only those fields and their buttons, and saveWaypoint writes them back
 * when OK is pressed. Photo actions (camera, import, remove, delete) write the photos column at
 * once through savePhotos. While the waypoint's dedicated state is 3, a broadcast receiver and
 * onResume re-read time and position once the trip row reports a taken position.
 */
package com.aw.ldlogFree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The activity's state lives in the fields below. Each dialog callback updates one field and its
 * button, and nothing reaches the database until saveWaypoint or savePhotos runs. The reply to the
 * caller is RESULT_CANCELED by default. It becomes 1 after any photo save or when OK is pressed
 * with the engine unchanged, and 2 when OK is pressed with a changed engine value.
 */
public class AeditWP extends Activity
{

// Member variables

	// UI items
	private CheckBox checkDedicated;
	private EditText nameEdit;
	private EditText descEdit;
	private TextView timeView;
	private TextView positionView;
	private TextView dedicatedLabel;
	private TextView windStrLabel;
	private TextView windStrBLabel;
	private TextView tempLabel;
	private TableLayout sailingTable;
	private TableLayout photosTable;
	private TableRow takePhotoRow;
	private TableRow photoDisplayRow;
	private LinearLayout photoSlider;
	private Button btnOk;
	private Button btnEngine;
	private Button btnForeSail;
	private Button btnForeSailSpecial;
	private Button btnMainSail;
	private Button btnMainSailSpecial;
	private Button btnWindDir;
	private Button btnWindStr;
	private Button btnWindStrB;
	private Button btnSeaState;
	private Button btnCloudage;
	private Button btnWeather;
	private Button btnTemp;
	private Button btnPres;
	private Button btnTakePhoto;
	private Button btnImportPhoto;
	private Button btnTogglePhotoSize;

	// Variables from values passed by intent extras
	private int route = 0;
	/**
	 * Row id in the route table. switchWaypoint can replace it while the activity is open, so
	 * every query builds its WHERE clause from the current value.
	 */
	private int waypoint = 0;
	/**
	 * These are overwritten whenever the intent carries extras, and Bundle.getInt returns 0 for a
	 * missing key. positionFormat therefore keeps its default of 1 only when there are no extras
	 * at all.
	 */
	private int positionFormat = 1;
	private int distSpeedFormat = 0;
	private int datetimeFormat = 0;
	private int foreSailUnit = 0;
	private int windStrengthUnit = 0;
	private int tempUnit = 0;
	/**
	 * Decides whether the sailing table is shown, whether loadWaypoint reads the sailing columns
	 * and whether saveWaypoint writes them.
	 */
	private boolean sailingMode = false;

	// Other global variables
	// Locale
	private String language = "en";
	// Values of the time/position in edit fields
	private double lng = 0;
	private double lat = 0;
	private long time = 0;
	// Values of Button selections
	private int dedicatedState = 0;  // 0 = not dedicated, > 0 = dedicated, 3 = dedicated state not editable
	/**
	 * engineDbValue is the value loaded from the row and engineValue is the current choice;
	 * BclickOk compares the two to pick result code 1 or 2. An engine value of -1 selects the
	 * engine-off button background.
	 */
	private int engineDbValue = 0, engineValue = 0;
	/**
	 * Each *Db string holds the stored code from the matching wp_s_DB_* array, not the label shown
	 * to the user. An empty string means the value is not set and leaves the button at its
	 * not-applicable text.
	 */
	private String foreSailDb = "", foreSailSpecialStr = "";
	private String mainSailDb = "", mainSailSpecialStr = "";
	private String windDirDb = "", windStrDb = "", windStrBDb = "";
	private String seaStateDb = "", cloudageDb = "", weatherDb = "";
	private String tempValue = "", pressureValue = "";
	/**
	 * Per-item check states for the open multi-choice dialog. They are indexed like the list
	 * returned by ArrayLookup.buildCustomSailList, and the apply methods read them after OK.
	 */
	boolean[] foreSailSpecialChecked;
	boolean[] mainSailSpecialChecked;
	/**
	 * Sail names currently selected, used only to pre-check dialog items. The apply methods
	 * rebuild this list together with the matching string joined by comma and space.
	 */
	private ArrayList foreSailSpecialSelected = new ArrayList();
	private ArrayList mainSailSpecialSelected = new ArrayList();
	// Photo variables
	private String photoFolder = "", photosString = "";
	/**
	 * Photo file names in stored order. Each thumbnail's view id is its index in this list, so
	 * removing by id depends on refreshPhotoStrip rebuilding the strip after every change.
	 */
	private ArrayList photoList = new ArrayList();
	// Customization option for sails
	private String customForeSails = "", customMainSails = "";
	// Screen density and pixel constants
	private float density = 1.0f;
	/**
	 * Given in dp and converted to pixels in onCreate, as thumbMargin is. thumbPadding is used as
	 * a raw pixel value and is not converted.
	 */
	private int thumbSize = 75;
	private int thumbPadding = 1;
	private int thumbMargin = 8;
	// Helper variables for special conditions occuring on resume() 
	private boolean resumeSkip = false;
	/**
	 * Guards against registering the receiver twice, or unregistering it when it is not
	 * registered, because Context.unregisterReceiver throws IllegalArgumentException for an
	 * unknown receiver.
	 */
	private boolean receiverRegistered = false;
	/**
	 * Toggled by the size button. It chooses between the stored thumbnails and images loaded at
	 * thumbLargeSize.
	 */
	private boolean showLargeThumbs = false;
	/**
	 * Placeholder only; onCreate replaces it with a pixel size derived from the screen.
	 */
	private int thumbLargeSize = thumbSize; 


// Overriding activity events

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);

    	// Get string resource for locale
    	language = getString(R.string.app_language);

		// Get screen density and adapt view density
        density = getResources().getDisplayMetrics().density;
		thumbSize = ArrayLookup.dpToPx(thumbSize, density);
		thumbMargin = ArrayLookup.dpToPx(thumbMargin, density);
		// Calculate large preview thumbnail size in thirds
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int dispWidth = metrics.widthPixels;
		if (dispWidth >  metrics.heightPixels) dispWidth = metrics.heightPixels;   // Fallback: use smaller dim (portrait)
		// The size is two thirds of the shorter screen side minus ten percent of that side, about
		// 56.7 percent in all. For a 1080 x 1920 screen this gives 720 - 108 = 612 pixels.
		thumbLargeSize = (int)((dispWidth*2.0/3.0) - (dispWidth*10.0/100.0));

        // Get values from calling activity
		Bundle bundle = this.getIntent().getExtras();
        // Without extras, route and waypoint stay 0, and the activity finishes below instead of
        // loading.
        if(bundle!=null) 
        {
			route = bundle.getInt("route");
			waypoint = bundle.getInt("waypoint");
			positionFormat = bundle.getInt("unit_position");
			distSpeedFormat = bundle.getInt("unit_dist_speed");
			datetimeFormat = bundle.getInt("unit_datetime");
			foreSailUnit = bundle.getInt("s_unit_foresail");
			windStrengthUnit = bundle.getInt("s_unit_windstrength");
			tempUnit = bundle.getInt("s_unit_temperature");
            sailingMode = bundle.getBoolean("sailing_mode");
	    }
		// Get preference data in custom arrays
		try
		{
			// Both preferences default to "1", which is non-empty, so the special sail rows are
			// shown unless the stored preference is empty. If reading the preferences fails, both
			// strings stay empty.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// Read preferences for select extra options
			customForeSails = prefs.getString("s_custom_fore_sails", "1");
			customMainSails = prefs.getString("s_custom_main_sails", "1");
		} 
		catch (Exception eP) {}

		// Activity setup
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.editwp);
        // Defaults the reply to RESULT_CANCELED, so leaving by Cancel or Back reports no change
        // unless a photo save has since set 1.
        setResult(RESULT_CANCELED, null);
        
    	// Association of UI items
        checkDedicated = (CheckBox) findViewById(R.id.CBdedicatedWP);
        nameEdit = (EditText) findViewById(R.id.ETwpName);
        descEdit = (EditText) findViewById(R.id.ETwpDescription);
        timeView = (TextView) findViewById(R.id.VwpTime);
        positionView = (TextView)findViewById(R.id.VwpPosition);
        dedicatedLabel = (TextView)findViewById(R.id.TVdedicatedWP);
		windStrLabel = (TextView) findViewById(R.id.TvWindStr);
		windStrBLabel = (TextView) findViewById(R.id.TvWindStrB);
		tempLabel = (TextView) findViewById(R.id.TvTemp);
		sailingTable = (TableLayout) findViewById(R.id.tlSailingSettings);
		photosTable = (TableLayout) findViewById(R.id.tlWpPhotos);
		photoDisplayRow = (TableRow) findViewById(R.id.trPhotoDisplay);
		takePhotoRow = (TableRow) findViewById(R.id.trTakePhoto);
		photoSlider = (LinearLayout) findViewById(R.id.photoslider);

		btnTogglePhotoSize = (Button) findViewById(R.id.BtogglePhotoSize);
		btnTakePhoto = (Button) findViewById(R.id.BtakePhoto);
		btnImportPhoto = (Button) findViewById(R.id.BimportPhoto);
		btnOk = (Button) findViewById(R.id.Bok);
		btnEngine = (Button) findViewById(R.id.BsEngine);
		btnWindDir = (Button) findViewById(R.id.BsWindDir);
		btnWindStr = (Button) findViewById(R.id.BsWindStr);
		btnWindStrB = (Button) findViewById(R.id.BsWindStrB);
		btnCloudage = (Button) findViewById(R.id.BsCloudage);
		btnForeSail = (Button) findViewById(R.id.BsForeSail);
		btnForeSailSpecial = (Button) findViewById(R.id.BsForeSailSpecial);
		btnMainSail = (Button) findViewById(R.id.BsMainSail);
		btnMainSailSpecial = (Button) findViewById(R.id.BsMainSailSpecial);
		btnSeaState = (Button) findViewById(R.id.BsSeaState);
		btnWeather = (Button) findViewById(R.id.BsWeather);
		btnTemp = (Button) findViewById(R.id.BsTemp);
		btnPres = (Button) findViewById(R.id.BsPres);

		// Adapt layout according to preferences or file status
		photosTable.setVisibility(View.GONE);
		// In sailing mode the description grows to four lines and the wind labels switch to knots
		// or m/s. Any other windStrengthUnit keeps the layout's default labels, and tempUnit 1
		// selects the Fahrenheit label.
		if (sailingMode)
		{
			descEdit.setMinLines(4);
			sailingTable.setVisibility(View.VISIBLE);
			dedicatedLabel.setText(getString(R.string.Dedicated_Waypoint_SF));
			if (windStrengthUnit == 1)
			{
				windStrLabel.setText(getString(R.string.WP_S_WindStr_Kn_T));
				windStrBLabel.setText(getString(R.string.WP_S_WindStrB_Kn_T));
			} else if (windStrengthUnit == 2)
			{
				windStrLabel.setText(getString(R.string.WP_S_WindStr_ms_T));
				windStrBLabel.setText(getString(R.string.WP_S_WindStrB_ms_T));
			}
			if (tempUnit == 1) tempLabel.setText(getString(R.string.WP_S_Temp_F_T));
		}
		// Fill elements with file values and set values globally
		if (route > 0 && waypoint > 0) loadWaypoint();
		else finish();
		// Set after loading, so the onResume that directly follows onCreate does not run
		// refreshFromTrip on data that was just read.
		resumeSkip=true;
    }

    @Override
    protected void onStop() { 
        super.onStop(); 
    }

    @Override 
    protected void onResume() 
    {     
        super.onResume();
        // Only a waypoint in dedicated state 3 listens for the main activity's broadcast. For such
        // a waypoint the trip row is also re-checked on every resume except the first one after
        // onCreate.
        if (dedicatedState == 3)
        {
        	registerPhotoReceiver();
            if (resumeSkip == false) refreshFromTrip();
        }
        resumeSkip=false;
    }
    @Override 
    protected void onPause() 
    {    
        super.onPause();
        // Mirrors onResume. If refreshFromTrip has moved the row out of state 3, it has already
        // unregistered the receiver, and this branch is skipped.
        if (dedicatedState == 3) unregisterPhotoReceiver();
    }

    protected void onDestroy() 
    {
    	super.onDestroy();
    }

    @Override
    public void onBackPressed() 
    {
    	// Finishes without saving, so edits to the name, description and sailing values are
    	// discarded. Photo changes were already written when they were made.
    	finish();
    }


    private void registerPhotoReceiver()
    {
    	if (!receiverRegistered)
    	{
	    	// Matches only this action string, the same one checked again in onReceive.
	    	IntentFilter filter = new IntentFilter();
	    	filter.addAction("ldl_bc-to-main");
	    	registerReceiver(photoReceiver, filter);
	    	receiverRegistered=true;
    	}
    }
    private void unregisterPhotoReceiver()
    {
    	if (receiverRegistered)
    	{
    		unregisterReceiver(photoReceiver);
    		receiverRegistered = false;
    	}
    }

    /**
     * Held as a single instance so the same object can later be passed to unregisterReceiver.
     */
    private BroadcastReceiver photoReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive(Context context, Intent intent)  // Reload waypoint data on broadcast from main activity
        {
            String action = intent.getAction();
            if (action.equals("ldl_bc-to-main"))
            {
            	refreshFromTrip();
            }
        }
    };

    /**
     * Reads the trip row with id 1 and goes on only when its updated column is above 0 and
     * update_status equals position_taken. It then reloads time, position and dedicated state from
     * this waypoint's row and leaves name, description, photos and sailing values untouched. Any
     * exception is swallowed, and the transaction then ends without being marked successful.
     */
    final void refreshFromTrip()
    // Get actual blogbook data
    {
        SQLiteDatabase theDB = ((App)getApplication()).getDbHelper().getWritableDatabase();
        if (theDB != null)
        {
	        theDB.beginTransaction();
	        try
	        {
	   	    	boolean isPositionTaken = false;
	    		Cursor cursor = theDB.rawQuery("SELECT updated, update_status, update_time FROM trip WHERE id=1 LIMIT 1", null);
	            if (cursor.moveToFirst())
	            {
	            if (cursor.getInt(cursor.getColumnIndex("updated")) > 0
	   			 && cursor.getString(cursor.getColumnIndex("update_status")).equals("position_taken"))
	   			 	isPositionTaken = true;
	            }
	            cursor.close();
            	if (isPositionTaken)
            	{
	            	// Reload the current waypoint
	         	   	cursor = theDB.rawQuery("SELECT * FROM "+TableNames.routeTable(route)+" WHERE id="+String.valueOf(waypoint)+" LIMIT 1", null);
	         	   	// The column indexes are resolved once from the cursor before it moves to the
	         	   	// row. The route table name comes from TableNames.routeTable.
	         	   	int colTime = cursor.getColumnIndex("time");
	         	    int colLng = cursor.getColumnIndex("lng");
	         	    int colLat = cursor.getColumnIndex("lat");
	         	    int colDedicated = cursor.getColumnIndex("wp_dedicated");
	   	            if (cursor.moveToFirst())
	   	            {
		        	    // Refresh time and position fields 
		        	    time = cursor.getLong(colTime);
		        		timeView.setText(ArrayLookup.formatDateTime(cursor.getLong(colTime), datetimeFormat, false, true, false));
		        	    lng = cursor.getDouble(colLng);
		        	    lat = cursor.getDouble(colLat);
		   	   	   		String[] positionFmt = ArrayLookup.formatPosition(lat, lng, positionFormat, language);
		   	   	   		// formatPosition returns two lines. When the second line is empty only the
		   	   	   		// first is shown; otherwise both are joined with a newline.
		   	   	   		if (positionFmt[1].equals(""))
		   	   	   		    positionView.setText(positionFmt[0]);
		   	   	   		else
		   	   	   			positionView.setText(positionFmt[0]+"\n"+positionFmt[1]);
		        	    // Set dedicated state and possibly enable edition of control
		   	            dedicatedState = cursor.getInt(colDedicated);
		   	            // This only sets the check. A state of 0 leaves the checkbox as it was.
		   	            if (dedicatedState > 0) checkDedicated.setChecked(true);
		        		// Once the row leaves state 3, the checkbox becomes editable and the
		        		// receiver is dropped. Later resumes stop refreshing as well, because
		        		// onResume tests dedicatedState == 3.
		        		if (dedicatedState != 3)
		        		{
		        			checkDedicated.setEnabled(true);
		        			unregisterPhotoReceiver();
		        		}
		        		showToast(getString(R.string.UM_position_taken));                	   	   		
	         	    }
	         	   	cursor.close();
            	}
	            theDB.setTransactionSuccessful();
	        }
	        catch (Exception e)
	        {
	        }
	        finally
	        {
	            theDB.endTransaction();
	        }
        }
    }


 // Handle activity result (camera capture requestCode 115, image import requestCode 116)

    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) 
    {
    	// Check on photo dedicated waypoint for added photo reference
        if (dedicatedState == 3) refreshFromTrip();

        // Handle photo taken with camera
        if (aRequestCode == 115)
        {
	        // takePhotoFromCamera appends the new file name to photoList and saves it before
	        // launching the camera, so the captured photo is the last entry. An empty list means
	        // that step did not happen.
	        if (!photoList.isEmpty())
	        {
	        	if (aResultCode == Activity.RESULT_OK)
	        	{
	        	    try
	        	    {
	        	    	// Store waypoint position with the image
	        	        ImageUtils.setImagePosition(photoFolder, (String) photoList.get(photoList.size()-1), lat, lng);
	        	        // Create thumbnail file and display
	        	    	if (ImageUtils.createThumbnail(photoFolder, (String) photoList.get(photoList.size()-1)))
	        	    	{
	        	            // The photos column already holds the file name, so only the dedicated
	        	            // flag is written here. The strip is then rebuilt, the checkbox ticked
	        	            // and the image passed to ImageUtils.registerImage.
	        	            savePhotos(false, true);
	        	            refreshPhotoStrip();
	        	            showToast(getString(R.string.T_photo_added));
	        	            markDedicated();
	        	            setResult(1, null);
	        	            ImageUtils.registerImage(this, photoFolder, (String) photoList.get(photoList.size()-1));
	        	    	} else
	        	    	{
	        	    		// Without a thumbnail, the file and its list entry are removed again,
	        	    		// so the column does not keep a reference that cannot be shown.
	        	    		removeLastPhoto();
		        	        showToast(getString(R.string.T_photo_could_not_create_img_thumb));        	    		
	        	    	}
	        	    } catch (Exception e) 
	        	    {
	        	    	removeLastPhoto();
	        	        showToast(getString(R.string.T_photo_could_not_access_image_file));
	        	    }
	        	} else 
	        	{
	        	  	// A cancelled camera returns a code other than RESULT_OK. The reserved file is
	        	  	// deleted and its name is dropped from the saved list.
	        	  	removeLastPhoto();
	        		showToast(getString(R.string.T_photo_dismissed));
	        	}
	        } else {
	            // No reference added to photoslist (Error)
	        	showToast(getString(R.string.T_photo_no_waypoint_image_reference_found));
	        }
        }

        // Handle photo imported (gallery or similar)
        if (aRequestCode == 116)
        {
	        if (aResultCode == Activity.RESULT_OK)
	        {
	        	try
	        	{
					Uri selectedFile = aData.getData();
					showToast(getString(R.string.T_photo_file_being_copied));
					// For imports, the name is added to photoList only after importImage has
					// copied the file and returned a non-empty name. savePhotos must therefore
					// write the list as well as the dedicated flag, unlike the camera path.
					String url = ImageUtils.importImage(this, photoFolder, selectedFile, route, waypoint);
					if (!url.equals(""))
					{
   	            		photoList.add(url);
	        	        ImageUtils.setImagePosition(photoFolder, (String) photoList.get(photoList.size()-1), lat, lng);
	        	    	if (ImageUtils.createThumbnail(photoFolder, (String) photoList.get(photoList.size()-1)))
	        	    	{
	        	            savePhotos(true, true);
	        	            refreshPhotoStrip();
	        	            showToast(getString(R.string.T_image_added));
	        	            markDedicated();
	        	            setResult(1, null);
	        	            ImageUtils.registerImage(this, photoFolder, (String) photoList.get(photoList.size()-1));
	        	    	} else {
	        	    		ImageUtils.deleteImage(photoFolder, url, false);		// Delete file without reference
		        	        showToast(getString(R.string.T_photo_could_not_create_img_thumb));
	        	    	}
					} else {
						showToast(getString(R.string.T_photo_could_not_copy_file));
					}
			    } catch (Exception e)
			    {
			    	showToast(getString(R.string.T_photo_could_not_access_image_file));
			    }
	        } else 
	        {
	            showToast(getString(R.string.T_image_dismissed));
	        }
        }
    }


// UI event handling

	public void BclickOk(View v) 
	{
    	hideKeyboard(v);
		saveWaypoint();
		// Result 2 reports that the engine value differs from the loaded one, for example
		// engineDbValue 0 with a newly chosen non-zero code; otherwise the result is 1.
		if (engineValue == engineDbValue) setResult(1, null);
		else setResult(2, null);
		finish();
    }
	public void BclickCancel(View v) 
	{
    	hideKeyboard(v);
    	// Leaves without calling saveWaypoint, so the result stays as it was last set.
    	finish();
    }
	public void BclickDedicatedWP(View v)
	{
		// Toggles the checkbox from its label. This works even while the checkbox is disabled,
		// because only setChecked is called, but saveWaypoint ignores the check state while the
		// box is disabled.
		if (checkDedicated.isChecked()) checkDedicated.setChecked(false);
		else checkDedicated.setChecked(true);
	}


// CRUD

	private void hideKeyboard(View v)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

    /**
     * Reads the waypoint row once and pushes every column into both the views and the fields that
     * saveWaypoint later writes back. The photo folder is fetched before the transaction starts.
     * If the row is missing, views and fields keep their previous values, and a swallowed
     * exception can leave only part of them filled.
     */
    private void loadWaypoint()
	// Load waypoint data from dB
	{
        // Open a readable database
        SQLiteDatabase theDB = ((App)getApplication()).getDbHelper().getReadableDatabase();
        if (theDB != null)
        {
            photoFolder = TripDb.getPhotoFolder(theDB);
            theDB.beginTransaction();
			try
			{
	            // Get waypoint data from DB
		   	   	Cursor cursor = theDB.rawQuery("SELECT * FROM "+TableNames.routeTable(route)+" WHERE id="+String.valueOf(waypoint)+" LIMIT 1", null);
		   	   	int colTime = cursor.getColumnIndex("time");
		   	    int colLng = cursor.getColumnIndex("lng");
		   	    int colLat = cursor.getColumnIndex("lat");
		   	    int colID = cursor.getColumnIndex("id");
		   	    int colName = cursor.getColumnIndex("name");
		   	    int colDesc = cursor.getColumnIndex("desc");
		   	    int colType = cursor.getColumnIndex("wp_type");
		   	    int colDedicated = cursor.getColumnIndex("wp_dedicated");
		   	    int colEngine = cursor.getColumnIndex("ext_s_switch_engine");
	            if (cursor.moveToFirst())
	            {
	        	    // Refresh time and position fields 
	        	    time = cursor.getLong(colTime);
	        		timeView.setText(ArrayLookup.formatDateTime(cursor.getLong(colTime), datetimeFormat, false, true, false));
	        	    lng = cursor.getDouble(colLng);
	        	    lat = cursor.getDouble(colLat);
	   	   	   		String[] positionFmt = ArrayLookup.formatPosition(lat, lng, positionFormat, language);
	   	   	   		if (positionFmt[1].equals(""))
	   	   	   		    positionView.setText(positionFmt[0]);
	   	   	   		else
	   	   	   			positionView.setText(positionFmt[0]+"\n"+positionFmt[1]);

	  	   	   		// Set text and description
	        	    nameEdit.setText(cursor.getString(colName));
	        	    descEdit.setText(cursor.getString(colDesc));
	        	    
	        	    // The checkbox mirrors the stored state and is locked when the state is 3.
	        	    // saveWaypoint tests that same lock through isEnabled.
	        	    dedicatedState = cursor.getInt(colDedicated);
	   	            checkDedicated.setChecked(dedicatedState > 0);
	        		checkDedicated.setEnabled(dedicatedState != 3);

	   	   	   		// Fill photos infolist
    	   	 	   photosString = cursor.getString(cursor.getColumnIndex("photos"));        		
   		   	       if (!photosString.equals("")) 
   		   	       {
   		   	    	   // The photos column is comma separated; whitespace around commas is
   		   	    	   // dropped. For example, "a.jpg, b.jpg" gives [a.jpg, b.jpg]. An empty
   		   	    	   // column gives an empty list.
   		   	    	   photoList = new ArrayList<String >(Arrays.asList(photosString.split("\\s*,\\s*")));
   		   	       }
   		   	       else
   		   	       {
   		   	    	   photoList = new ArrayList();
   		   	       }
   		   	       // Rebuilds the thumbnails immediately, so switching to another waypoint also
   		   	       // replaces the strip.
   		   	       refreshPhotoStrip();
	        		
	        	    // Set values of sailing options button texts and variables (if sailing mode set)
	        	    if (sailingMode)
	        	    {
						// Both engine values start out equal, so BclickOk reports 2 only after a
						// dialog change. indexOf maps the stored number to its position in
						// wp_s_DB_engine, which is also the label's index in wp_s_R_engine.
						engineDbValue = cursor.getInt(colEngine);
						engineValue = engineDbValue;
	        	    	if (engineDbValue != 0)
	        	    		updateEngineButton(ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_engine), String.valueOf(engineDbValue)));
							
	        	    	// The result is used as two parts: element 0 is the standard fore sail
	        	    	// code looked up in wp_s_DB_ForeSail, and element 1 is the special sail
	        	    	// text.
	        	    	String[] foresail = ArrayLookup.splitSailValue(cursor.getString(cursor.getColumnIndex("s_foresail")), getResources().getStringArray(R.array.wp_s_DB_ForeSail));
	        	    	foreSailDb = foresail[0];
	        	    	if (!foreSailDb.equals(""))
	        	    		updateForeSailButton(ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_ForeSail), foreSailDb));
	        	    	foreSailSpecialStr = foresail[1];
	        	    	// The special row is shown when this waypoint already has special sails or
	        	    	// the custom list preference is non-empty. The split turns "A, B" into [A,
	        	    	// B] for pre-checking the dialog.
	        	    	if (!foreSailSpecialStr.equals("") || !customForeSails.equals(""))
	        	    	{
	        	    		((TableRow)findViewById(R.id.TRforeSailSpecial)).setVisibility(View.VISIBLE);
	        	    		foreSailSpecialSelected = new ArrayList<String>(Arrays.asList(foreSailSpecialStr.split("\\s*,\\s*")));
	        	    		updateForeSailSpecialButton();
	        	    	}

	        	    	// Handled the same way as the fore sail, but with the main sail code array
	        	    	// and the main sail preference.
	        	    	String[] mainsail = ArrayLookup.splitSailValue(cursor.getString(cursor.getColumnIndex("s_mainsail")), getResources().getStringArray(R.array.wp_s_DB_MainSail));
	        	    	mainSailDb = mainsail[0];
	        	    	if (!mainSailDb.equals(""))
	        	    		updateMainSailButton(ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_MainSail), mainSailDb));
	        	    	mainSailSpecialStr = mainsail[1];
	        	    	if (!mainSailSpecialStr.equals("") || !customMainSails.equals(""))
	        	    	{
	        	    		((TableRow)findViewById(R.id.TRmainSailSpecial)).setVisibility(View.VISIBLE);
	        	    		mainSailSpecialSelected = new ArrayList<String>(Arrays.asList(mainSailSpecialStr.split("\\s*,\\s*")));
	        	    		updateMainSailSpecialButton();
	        	    	}

	        	    	// Each remaining column is stored as a code. Its index in the wp_s_DB_*
	        	    	// array selects the label from the matching display array.
	        	    	windDirDb = cursor.getString(cursor.getColumnIndex("s_winddir"));
	        	    	if (!windDirDb.equals(""))
	        	    		updateWindDirButton(ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_WindDir), windDirDb));
	
	        	    	windStrDb = cursor.getString(cursor.getColumnIndex("s_windstr"));
	        	    	if (!windStrDb.equals(""))
	        	    		updateWindStrButton(ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_WindStr), windStrDb));
	
	        	    	windStrBDb = cursor.getString(cursor.getColumnIndex("s_windstrb"));
	        	    	if (!windStrBDb.equals(""))
	        	    		updateWindStrBButton(ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_WindStrB), windStrBDb));
	
	        	    	seaStateDb = cursor.getString(cursor.getColumnIndex("s_seastate"));
	        	    	if (!seaStateDb.equals(""))
	        	    		updateSeaStateButton(ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_SeaState), seaStateDb));
	
	        	    	cloudageDb = cursor.getString(cursor.getColumnIndex("s_cloudage"));
	        	    	if (!cloudageDb.equals(""))
	        	    		updateCloudageButton(ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_Cloudage), cloudageDb));
	
	        	    	weatherDb = cursor.getString(cursor.getColumnIndex("s_weather"));
	        	    	if (!weatherDb.equals(""))
	        	    		updateWeatherButton(ArrayLookup.indexOf(getResources().getStringArray(R.array.wp_s_DB_Weather), weatherDb));

	        	    	// Temperature and pressure are kept as raw text rather than codes, and
	        	    	// each is formatted by its own button method.
	        	    	tempValue = cursor.getString(cursor.getColumnIndex("s_temp"));
	        	    	if (!tempValue.equals("")) updateTempButton(tempValue);

	        	    	pressureValue = cursor.getString(cursor.getColumnIndex("s_pres"));
	        	    	if (!pressureValue.equals("")) updatePresButton(pressureValue);
	        	    }
	            }
	        	cursor.close();
	            theDB.setTransactionSuccessful();
	        }
	        catch (Exception e)
	        {
	            // Nothing...
 	        }
	        finally
	        {
	            theDB.endTransaction();
	        }
        }    	
	}

	/**
	 * Joins photoList with plain commas, so [a.jpg, b.jpg] becomes "a.jpg,b.jpg", and updates only
	 * the requested columns. photos is written when updatePhotoList is true, and wp_dedicated
	 * becomes 2 when updateDedicatedValue is true and the state is below 3. The in-memory
	 * dedicatedState is not changed, and result 1 is set even if the update failed.
	 */
	private void savePhotos(boolean updatePhotoList, boolean updateDedicatedValue)
	// Update waypoint dedicated or photo list data in dB
	{
        SQLiteDatabase theDB = ((App)getApplication()).getDbHelper().getWritableDatabase();
        photosString = "";
        if (!photoList.isEmpty()) 
        {
            for (int i=0;i<photoList.size();i++) 
	        {
	            // A separator goes before every item except the first. One photo yields just its
	            // name, and an empty list yields an empty string.
	            if (!photosString.equals("")) photosString = photosString+",";
	            photosString = photosString+(String) photoList.get(i);
	        }
        }
        if (theDB != null)
        {
	        theDB.beginTransaction();
			try 
			{
				ContentValues cv = new ContentValues();
				if (updatePhotoList) cv.put("photos", photosString);
				if (updateDedicatedValue == true && dedicatedState < 3) cv.put("wp_dedicated", "2");
				String[] whereArgs = {String.valueOf(waypoint)};
				theDB.update(TableNames.routeTable(route), cv, "id=?", whereArgs);
				theDB.setTransactionSuccessful();
			} 
			catch (Exception ex) 
			{
				// Nothing...
			} 
			finally 
			{
				theDB.endTransaction();
			}
		}
        setResult(1, null);
	}
	
    /**
     * Writes the name, the description and, in sailing mode, every sailing field to the current
     * waypoint row in one transaction. Failures are swallowed, so the caller gets no signal.
     */
    private void saveWaypoint()
	// Update waypoint data in dB
	{
        SQLiteDatabase theDB = ((App)getApplication()).getDbHelper().getWritableDatabase();
        if (theDB != null)
        {
	        theDB.beginTransaction();
			try 
			{
				ContentValues cv = new ContentValues();
				cv.put("name", String.valueOf(nameEdit.getText()));
				cv.put("desc", String.valueOf(descEdit.getText()));
				// A disabled checkbox, as in state 3, leaves wp_dedicated untouched. When the box
				// is enabled, a checked row below state 3 becomes 2 and an unchecked row becomes
				// 0.
				if (checkDedicated.isEnabled())
				{
					if (checkDedicated.isChecked()) { if (dedicatedState < 3) cv.put("wp_dedicated", "2"); }
					else cv.put("wp_dedicated", "0");
				}
	    	    if (sailingMode)
	    	    {
    	    		cv.put("ext_s_switch_engine", engineValue);
    	    		// The stored value joins the standard code and the special text with a comma.
    	    		// For example, code X with specials "A, C" gives "X,A, C"; with no code it is
    	    		// just the specials, and with no specials just the code.
    	    		String stmp = foreSailDb;
    	    		if (!foreSailSpecialStr.equals(""))
    	    		{
    	    			if (!stmp.equals("")) stmp=stmp+",";
    	    			stmp = stmp+foreSailSpecialStr;
    	    		}
    	    		cv.put("s_foresail", stmp);
    	    		stmp = mainSailDb;
    	    		if (!mainSailSpecialStr.equals(""))
    	    		{
    	    			if (!stmp.equals("")) stmp=stmp+",";
    	    			stmp = stmp+mainSailSpecialStr;
    	    		}
    	    		cv.put("s_mainsail", stmp);
    	    		cv.put("s_winddir", windDirDb);
    	    		cv.put("s_windstr", windStrDb);
    	    		cv.put("s_windstrb", windStrBDb);
    	    		cv.put("s_seastate", seaStateDb);
    	    		cv.put("s_cloudage", cloudageDb);
    	    		cv.put("s_weather", weatherDb);
    	    		cv.put("s_temp", tempValue);
    	    		cv.put("s_pres", pressureValue);
	    	    }
				String[] whereArgs = {String.valueOf(waypoint)};
				theDB.update(TableNames.routeTable(route), cv, "id=?", whereArgs);
				theDB.setTransactionSuccessful();
			} 
			catch (Exception ex) 
			{
				// Nothing...
			} 
			finally 
			{
				theDB.endTransaction();
			}
		}
	}


// Event handling and dialogs for photo button clicks

    public void BclickTakePhoto(View v)
    {
		// Check if camera is available. If not show warning and return.
    	if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
    	{
    		// Check if the route based on is the latest modified route
    		if (TripDb.isLatestRoute(((App)getApplication()).getDbHelper().getReadableDatabase(), route) == true)
    		{
    			// Get latest modified waypoint of this route
    			final int latestWP = TripDb.getLatestWaypoint(((App)getApplication()).getDbHelper().getReadableDatabase(), route);
    			// If not the same as the actual waypoint show confirmation
    			if (latestWP != waypoint && latestWP != 0)
    			{
					// The current waypoint is not the newest one of this route, and latestWP is
					// non-zero. The user can take the photo anyway, switch to the latest waypoint
					// first, or cancel.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.D_T_photo_attention);
					builder.setMessage(R.string.D_M_photo_this_not_latest_wp);
					builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							takePhotoFromCamera();
						}
					});
					builder.setNeutralButton(R.string.B_photo_go_edit_latest_wp, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// Switch to this latest waypoint
							switchWaypoint(latestWP);
						}
					});
					builder.setNegativeButton(R.string.Cancel, null);
					builder.show();
    			} else takePhotoFromCamera(); 
    		} else {
				// This route is not the latest modified route, so the only choices are to take the
				// photo anyway or to cancel.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.D_T_photo_attention);
				builder.setMessage(R.string.D_M_photo_this_not_latest_route);
				builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						takePhotoFromCamera();
					}
				});
				builder.setNegativeButton(R.string.Cancel, null);
				builder.show();
    		}
    	} else showToast(getString(R.string.T_photo_camera_not_available));
    }

    public void BclickImportPhoto(View v)
    {
    	// onActivityResult handles imported images under request code 116. A false return is
    	// reported as no picking app found.
    	if (!ImageUtils.pickImage(this)) showToast(getString(R.string.T_photo_no_photo_pick_app_found));
    }

    public void BclickTogglePhotoDisplaySize(View v)
    {
    	// Only the display size changes; refreshPhotoStrip also flips the button text to match.
    	showLargeThumbs = !showLargeThumbs;
        refreshPhotoStrip();    		
    }

    /**
     * Saves the current edits before the id changes, so nothing typed is lost, and then reloads
     * the new row. The intent extra is rewritten so that a recreated activity opens the new
     * waypoint.
     */
    private void switchWaypoint(int targetWaypoint)
    {
    	// Save data of current edited waypoint
    	saveWaypoint();
    	// Change active waypoint to latest modified waypoint and reload all data
    	waypoint = targetWaypoint;
    	getIntent().putExtra("waypoint", waypoint);  	
    	loadWaypoint();
    	// Display toast 
		showToast(getString(R.string.T_photo_latest_wp_loaded));
    }

    /**
     * The file name is appended and saved to the photos column, and the other fields are saved
     * too, before the camera starts. This order matters because the camera result handler expects
     * the name as the last list entry. An empty name from createPhotoName is reported as no camera
     * app found.
     */
    final void takePhotoFromCamera()
    {
    	// Get a new photo reference and start the camera app with it
        String url = ImageUtils.createPhotoName(this, route, waypoint);
		if (!url.equals(""))
		{
    		photoList.add(url);
            savePhotos(true, false);
            saveWaypoint();
	        if (!ImageUtils.startCamera(this, photoFolder, url)) showToast(getString(R.string.T_photo_image_file_could_not_be_created));
		} else {
			showToast(getString(R.string.T_photo_no_camera_app_found));
		}
    }

    /**
     * Undoes the reservation made by takePhotoFromCamera: it deletes the file, drops the last name
     * and rewrites the photos column. Any exception, such as an index error on an empty list, is
     * swallowed.
     */
    protected void removeLastPhoto()
    {
		try
		{
	    	// Delete file and take from reference list
			ImageUtils.deleteImage(photoFolder, (String) photoList.get(photoList.size()-1), false);
			photoList.remove(photoList.size()-1);
    		savePhotos(true, false);
		} catch (Exception e) {}  	
    }

    /**
     * Clears the strip and creates one ThumbnailView per photo, newest first. With photos, the
     * take and import buttons get a weight of 0.4 each and the size toggle appears. Without
     * photos, the row and the toggle are hidden and the two buttons get 0.5 each.
     */
    private void refreshPhotoStrip()
    {
    	photoSlider.removeAllViews();
        if (!photoList.isEmpty())
        {      	
        	photoDisplayRow.setVisibility(View.VISIBLE);
        	((LinearLayout.LayoutParams)btnTakePhoto.getLayoutParams()).weight = (float) 0.4;
        	((LinearLayout.LayoutParams)btnImportPhoto.getLayoutParams()).weight = (float) 0.4;
        	btnTogglePhotoSize.setVisibility(View.VISIBLE);
        	// Each view gets id i, its index in photoList. So [a, b, c] is shown as c, b, a with
        	// ids 2, 1, 0, and the options dialog can remove a photo by its id.
        	for (int i = photoList.size()-1; i >= 0; i--) // show in reverse order, last photo first
		    {
		        ThumbnailView thumbView = new ThumbnailView(this);
		        Drawable imageDraw = null;
		        // Small thumbnails are square: thumbSize plus 1 pixel of padding on each side. In
		        // large mode the loaded image's own size plus padding is used, with a square of
		        // thumbLargeSize when loading fails.
		        int thumbHeight = thumbSize+(thumbPadding*2);
		        int thumbWidth = thumbHeight;
		        if (showLargeThumbs)
		        {
		        	btnTogglePhotoSize.setText(R.string.B_photo_show_smaller);
		        	imageDraw = ImageUtils.loadImage(this, photoFolder, (String) photoList.get(i), thumbLargeSize);
		        	if (imageDraw==null)
		        	{
		        		thumbWidth = thumbLargeSize+(thumbPadding*2);
		        		thumbHeight = thumbWidth;
		        	} else
		        	{
		        		thumbHeight = imageDraw.getIntrinsicHeight()+(thumbPadding*2);
		        		thumbWidth = imageDraw.getIntrinsicWidth()+(thumbPadding*2);
		        	}
		        } else
		        {
		        	btnTogglePhotoSize.setText(R.string.B_photo_show_larger);
		        	imageDraw = ImageUtils.loadThumbnail(photoFolder, (String) photoList.get(i));
		        }
		        LinearLayout.LayoutParams thumbViewParams = new LinearLayout.LayoutParams(thumbWidth, thumbHeight);
		        thumbViewParams.setMargins(0,0,thumbMargin,0); // margin between thumbs
		        thumbView.setLayoutParams(thumbViewParams);
		        // The black background shows through the padding as a 1-pixel frame.
		        thumbView.setBackgroundColor(0xFF000000);
		        thumbView.setPadding(thumbPadding, thumbPadding, thumbPadding, thumbPadding);
		        thumbView.setRefName((String) photoList.get(i));
		        if (imageDraw == null) thumbView.setImageResource(R.drawable.img_no_thumb);
		        else thumbView.setImageDrawable(imageDraw);
		        thumbView.setId(i);
		        // Returning false lets the touch go on to the click and long-click listeners
		        // below.
		        thumbView.setOnTouchListener(new View.OnTouchListener() 
		        {
            	    public boolean onTouch(View currentThumb, MotionEvent event) 
            	    {
            	    	return false;
            	    }
            	});
	            thumbView.setOnClickListener(new Button.OnClickListener()
            	{
         	        public void onClick(View currentThumb)
         	        { 
         	           	openPhoto((ThumbnailView)currentThumb);
         	        }
            	});
	            thumbView.setOnLongClickListener(new View.OnLongClickListener() 
	            {
            	    public boolean onLongClick(View currentThumb) 
            	    {
            	        showPhotoOptions((ThumbnailView)currentThumb);
            	        return true;
            	    }
            	});
	            thumbView.setHapticFeedbackEnabled(false);  // disable vibration on long click				
		        photoSlider.addView(thumbView);
		    }
        } else {
        	photoDisplayRow.setVisibility(View.GONE);
        	btnTogglePhotoSize.setVisibility(View.GONE);
        	((LinearLayout.LayoutParams)btnTakePhoto.getLayoutParams()).weight = (float) 0.5;
        	((LinearLayout.LayoutParams)btnImportPhoto.getLayoutParams()).weight = (float) 0.5;
        }
    }

	private void openPhoto(ThumbnailView thumbView)
	{
    	ImageUtils.viewImage(this, photoFolder, thumbView.getRefName());
	}

    /**
     * The item order must match the switch below: 0 view, 1 send, 2 remove reference, 3 delete
     * file. The id passed on is the list index set in refreshPhotoStrip.
     */
    private void showPhotoOptions(ThumbnailView thumbView)
    {
    	final ThumbnailView currentThumb = thumbView;
    	final CharSequence[] options = { getString(R.string.CM_Photo_view), getString(R.string.CM_Photo_send), getString(R.string.CM_Photo_remove), getString(R.string.CM_Photo_delete) };
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle(R.string.CM_Photo_Options).setItems(options, new DialogInterface.OnClickListener()
    	{
    	    public void onClick(DialogInterface dialog, int which) 
    	    {
    	        int currentID = currentThumb.getId();
    	        switch (which)
    	        {
    	        case 0:
    	        	openPhoto(currentThumb);
    	        	break;
    	        case 1:
    	        	sharePhoto(currentID);
    	        	break;
    	        case 2:
    	        	confirmRemovePhoto(currentID);
    	        	break;
    	        case 3:
    	        	confirmDeletePhoto(currentID);
    	        }
    	    }
    	});
        builder.show();
    }

    /**
     * Removing drops only the reference; the file stays in the photo folder.
     */
    private void confirmRemovePhoto(final int photoID)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_photo_remove_photo_ref);
		builder.setMessage(R.string.D_M_photo_remove_photo_ref);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				removePhoto(photoID, true);
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
    }

    /**
     * Writes the shortened list immediately and rebuilds the strip, so view ids again match list
     * indexes.
     */
    private void removePhoto(int photoID, boolean showRemoveToast)
    {
		photoList.remove(photoID);
        savePhotos(true, false);
        refreshPhotoStrip();
        if (showRemoveToast) showToast(getString(R.string.T_photo_removed));
    }

    private void confirmDeletePhoto(final int photoID)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_photo_delete_photo);
		builder.setMessage(R.string.D_M_photo_delete_photo);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				deletePhoto(photoID);
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
    }

    /**
     * The file is deleted before the reference is removed, because the file name is read from
     * photoList at the same index.
     */
    private void deletePhoto(int photoID)
    {
    	// Remove thumbnail file and display, remove file
    	ImageUtils.deleteImage(photoFolder, (String) photoList.get(photoID), true);
		// Clean up and save changes
		removePhoto(photoID, false);
        showToast(getString(R.string.T_photo_deleted));
    }

	/**
	 * Sends the file by ACTION_SEND with a file Uri and any MIME type, after checking that some
	 * activity can receive it. Both the no-receiver case and any exception show the same
	 * no-sending-app toast.
	 */
	private void sharePhoto(int photoID)
	{
		try 
		{
			String url = (String) photoList.get(photoID);
	      	String path = ImageUtils.getImagePath(photoFolder, url, false);
			Intent sender = new Intent();
			sender.setAction(Intent.ACTION_SEND);
			sender.setType("*/*");
			sender.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			sender.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			sender.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (sender.resolveActivity(getPackageManager()) != null)
				startActivity(Intent.createChooser(sender, getString(R.string.D_T_Chooser_SendGPX)));
			else
				showToast(getString(R.string.T_No_Sending_App_Found));
		}
		catch (Exception e) 
		{
       	showToast(getString(R.string.T_No_Sending_App_Found));
		}
	}


// Select buttons event and change handling

    // Engine
    private void updateEngineButton(int buttonIndex)
    { 
    	// Index 0 is the not-applicable entry. Any other index picks the label at the same
    	// position in wp_s_R_engine, so the display array and the code array must share order and
    	// length.
    	if (buttonIndex == 0)
    	{
    		btnEngine.setText(getString(R.string.WP_S_not_applicable));
    		btnEngine.setBackgroundResource(R.drawable.sel_blogbookentry);
    	} else {
    		String[] engineOptions = getResources().getStringArray(R.array.wp_s_R_engine);
    		btnEngine.setText(engineOptions[buttonIndex]);
			// engineValue -1 picks the engine-off background; every other non-zero choice shows
			// engine-on.
			if (engineValue == -1)
				btnEngine.setBackgroundResource(R.drawable.sel_blogbookentry_engine_off);
			else
	    		btnEngine.setBackgroundResource(R.drawable.sel_blogbookentry_engine_on);
    	}
    }
    private void showEngineDialog()
    {
		String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_engine);
    	String[] options = getResources().getStringArray(R.array.wp_s_R_engine);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.WP_S_Engine_T));
        // The dialog preselects the entry whose code equals the current engineValue.
        builder.setSingleChoiceItems(options, ArrayLookup.indexOf(optionsDB, String.valueOf(engineValue)), new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int item) 
	        {
	        	setEngineChoice(item);
	        	dialog.dismiss();
	        }
	    });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }
    /**
     * Stores the code from wp_s_DB_engine parsed as an int. Choosing index 0 resets the button but
     * leaves the dedicated checkbox alone, while any other choice ticks it.
     */
    final void setEngineChoice(int item)
    {
		String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_engine);
		engineValue = Integer.parseInt(optionsDB[item]);
		updateEngineButton(item);
		if (item != 0) markDedicated();				
    }
    public void BclickSEngine(View v) { showEngineDialog(); }

    // Fore Sail
	private void updateForeSailButton(int buttonIndex)
    { 
    	// foreSailUnit 0 and 1 each pick their own label array, and every other value falls back
    	// to the third. Each array must line up index for index with wp_s_DB_ForeSail.
    	if (buttonIndex == 0)
    	{
    		btnForeSail.setText(getString(R.string.WP_S_not_applicable));
    		btnForeSail.setBackgroundResource(R.drawable.sel_blogbookentry);
    	} else {
    		String[] foreSailOptions;
    		if (foreSailUnit == 0)
        		foreSailOptions = getResources().getStringArray(R.array.wp_s_R_ForeSail_S);
    		else if (foreSailUnit == 1)
    			foreSailOptions = getResources().getStringArray(R.array.wp_s_R_ForeSail_RG);
    		else
    			foreSailOptions = getResources().getStringArray(R.array.wp_s_R_ForeSail_RJ);
    			
    		btnForeSail.setText(foreSailOptions[buttonIndex]);
    		btnForeSail.setBackgroundResource(R.drawable.sel_blogbookentry_active);
    	}
    }
    private void showForeSailDialog()
    {
		String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_ForeSail);
		String[] options;
		if (foreSailUnit == 0)
			options = getResources().getStringArray(R.array.wp_s_R_ForeSail_S);
		else if (foreSailUnit == 1)
			options = getResources().getStringArray(R.array.wp_s_R_ForeSail_RG);
		else
			options = getResources().getStringArray(R.array.wp_s_R_ForeSail_RJ);

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.WP_S_ForeSail_T));
        builder.setSingleChoiceItems(options, ArrayLookup.indexOf(optionsDB, foreSailDb), new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int item) 
	        {
	        	setForeSailChoice(item);
	        	dialog.dismiss();
	        }
	    });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }
    /**
     * The stored field takes the code from the DB array and the button takes the label at the same
     * index. Only a non-zero choice marks the waypoint dedicated.
     */
    final void setForeSailChoice(int item)
    {
    	String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_ForeSail);
    	foreSailDb = optionsDB[item];   	
    	updateForeSailButton(item);
		if (item != 0) markDedicated();
    }
    public void BclickSForeSail(View v) { showForeSailDialog(); }

    // Fore Sail Special
	private void updateForeSailSpecialButton()
    { 
    	// An empty special string shows not applicable; otherwise the button text is the joined
    	// names themselves.
    	if (foreSailSpecialStr.equals(""))
    	{
    		btnForeSailSpecial.setText(getString(R.string.WP_S_not_applicable));
    		btnForeSailSpecial.setBackgroundResource(R.drawable.sel_blogbookentry);
    	} else {
    		btnForeSailSpecial.setText(foreSailSpecialStr);
    		btnForeSailSpecial.setBackgroundResource(R.drawable.sel_blogbookentry_active);
    	}
    }
    private void showForeSailSpecialDialog()
    {
		// The selectable list is built from the current special string and the custom preference.
		// An empty list shows a toast instead of a dialog.
		ArrayList foreSailSpecialList = ArrayLookup.buildCustomSailList(foreSailSpecialStr, customForeSails);
		if (foreSailSpecialList.size() > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);   	
			builder.setTitle(getString(R.string.WP_S_ForeSailSpecial_T));
			foreSailSpecialChecked = new boolean[foreSailSpecialList.size()];

			// Fill and initialize array with elements of string list
			for (int i=0;i<foreSailSpecialList.size();i++) 
			{
				// Items already in the selected list start checked, so reopening the dialog shows
				// the earlier choice.
				if (foreSailSpecialSelected.contains(foreSailSpecialList.get(i)))
					foreSailSpecialChecked[i]=true;
				else
					foreSailSpecialChecked[i]=false;
			}
			builder.setMultiChoiceItems((CharSequence[]) foreSailSpecialList.toArray(new CharSequence[foreSailSpecialList.size()]), foreSailSpecialChecked, new DialogInterface.OnMultiChoiceClickListener()
			{
	        	public void onClick(DialogInterface dlg, int position, boolean checked)
	            {
	        		// Only records the toggle. Nothing changes until OK, so Cancel keeps the
	        		// previous selection.
	        		foreSailSpecialChecked[position] = checked;
	            }
			});
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int id) 
			    {
			    	applyForeSailSpecialSelection();
			    }
			});
			builder.setNegativeButton(R.string.Cancel, null);
			builder.show();
    	} else {
    		showToast(getString(R.string.T_No_Custom_Sails_defined));
    	}
    }
    final void applyForeSailSpecialSelection()
    {
    	// Rebuilds the same list the dialog showed. Indexes match the checked array only because
    	// foreSailSpecialStr and customForeSails do not change between showing the dialog and
    	// pressing OK.
    	ArrayList foreSailSpecialList = ArrayLookup.buildCustomSailList(foreSailSpecialStr, customForeSails);
    	foreSailSpecialSelected = new ArrayList();
    	foreSailSpecialStr = "";
    	for (int i=0; i<foreSailSpecialChecked.length; i++)
		{
			if (foreSailSpecialChecked[i]==true)
			{
				foreSailSpecialSelected.add(foreSailSpecialList.get(i));
				// Names are joined with a comma and a space: checks [true, false, true] over [A,
				// B, C] give "A, C", and no checks give an empty string. Unlike the single-choice
				// setters, this does not call markDedicated.
				if (!foreSailSpecialStr.equals("")) foreSailSpecialStr = foreSailSpecialStr+", ";
				foreSailSpecialStr = foreSailSpecialStr+(String)foreSailSpecialList.get(i);
			}
		}
	    updateForeSailSpecialButton();
    }
    public void BclickSForeSailSpecial(View v) { showForeSailSpecialDialog(); }


	// Main Sail
	private void updateMainSailButton(int buttonIndex)
    { 
    	// The main sail uses a single label array whatever the units.
    	if (buttonIndex == 0)
    	{
    		btnMainSail.setText(getString(R.string.WP_S_not_applicable));
    		btnMainSail.setBackgroundResource(R.drawable.sel_blogbookentry);
    	} else {
    		String[] mainSailOptions = getResources().getStringArray(R.array.wp_s_R_MainSail);
    		btnMainSail.setText(mainSailOptions[buttonIndex]);
    		btnMainSail.setBackgroundResource(R.drawable.sel_blogbookentry_active);
    	}
    }
    private void showMainSailDialog()
    {
		String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_MainSail);
		String[] options = getResources().getStringArray(R.array.wp_s_R_MainSail);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.WP_S_MainSail_T));
        builder.setSingleChoiceItems(options, ArrayLookup.indexOf(optionsDB, mainSailDb), new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int item) 
	        {
	        	setMainSailChoice(item);
	        	dialog.dismiss();
	        }
	    });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }
    /**
     * Same pattern as the fore sail setter: the code goes to mainSailDb, and only indexes above 0
     * tick the dedicated checkbox.
     */
    final void setMainSailChoice(int item)
    {
    	String optionsDB[] = getResources().getStringArray(R.array.wp_s_DB_MainSail);
    	mainSailDb = optionsDB[item];    	
    	updateMainSailButton(item);
		if (item != 0) markDedicated();				
    }
    public void BclickSMainSail(View v) { showMainSailDialog(); }

    // Main Sail Special
	private void updateMainSailSpecialButton()
    { 
    	if (mainSailSpecialStr.equals(""))
    	{
    		btnMainSailSpecial.setText(getString(R.string.WP_S_not_applicable));
    		btnMainSailSpecial.setBackgroundResource(R.drawable.sel_blogbookentry);
    	} else {
    		btnMainSailSpecial.setText(mainSailSpecialStr);
    		btnMainSailSpecial.setBackgroundResource(R.drawable.sel_blogbookentry_active);
    	}
    }
    private void showMainSailSpecialDialog()
    {
		// Mirrors the fore sail special dialog, using mainSailSpecialChecked and the main sail
		// preference.
		ArrayList mainSailSpecialList = ArrayLookup.buildCustomSailList(mainSailSpecialStr, customMainSails);
		if (mainSailSpecialList.size() > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);   	
			builder.setTitle(getString(R.string.WP_S_MainSailSpecial_T));
			mainSailSpecialChecked = new boolean[mainSailSpecialList.size()];

			// Fill and initialize array with elements of string list
			for (int i=0;i<mainSailSpecialList.size();i++) 
			{
				if (mainSailSpecialSelected.contains(mainSailSpecialList.get(i)))
					mainSailSpecialChecked[i]=true;
				else
					mainSailSpecialChecked[i]=false;
			}
			builder.setMultiChoiceItems((CharSequence[]) mainSailSpecialList.toArray(new CharSequence[mainSailSpecialList.size()]), mainSailSpecialChecked, new DialogInterface.OnMultiChoiceClickListener()
			{
	        	public void onClick(DialogInterface dlg, int position, boolean checked)
	            {
	        		mainSailSpecialChecked[position] = checked;
	            }
			});
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
			{
			    public void onClick(DialogInterface dialog, int id) 
			    {
			    	applyMainSailSpecialSelection();
			    }
			});
			builder.setNegativeButton(R.string.Cancel, null);
			builder.show();
    	} else {
    		showToast(getString(R.string.T_No_Custom_Sails_defined));
    	}
    }
    final void applyMainSailSpecialSelection()
    {
    	// Same index coupling as the fore sail version: mainSailSpecialStr must be unchanged since
    	// the dialog opened.
    	ArrayList mainSailSpecialList = ArrayLookup.buildCustomSailList(mainSailSpecialStr, customMainSails);
    	mainSailSpecialSelected = new ArrayList();
    	mainSailSpecialStr = "";
    	for (int i=0;i<mainSailSpecialChecked.length; i++)
		{
			if (mainSailSpecialChecked[i]==true)
			{
				mainSailSpecialSelected.add(mainSailSpecialList.get(i));
				if (!mainSailSpecialStr.equals("")) mainSailSpecialStr = mainSailSpecialStr+", ";
				mainSailSpecialStr = mainSailSpecialStr+(String)mainSailSpecialList.get(i);
			}
		}
	    updateMainSailSpecialButton();
    }
    public void BclickSMainSailSpecial(View v) { showMainSailSpecialDialog(); }

    // Wind Direction
    private void updateWindDirButton(int buttonIndex)
    { 
    	if (buttonIndex == 0)
    	{
    		btnWindDir.setText(getString(R.string.WP_S_not_applicable));
    		btnWindDir.setBackgroundResource(R.drawable.sel_blogbookentry);
    	} else {
    		String[] windDirOptions = getResources().getStringArray(R.array.wp_s_R_WindDir);
    		btnWindDir.setText(windDirOptions[buttonIndex]);
    		btnWindDir.setBackgroundResource(R.drawable.sel_blogbookentry_active);
    	}
    }
    private void showWindDirDialog()
    {
		String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_WindDir);
		String[] options = getResources().getStringArray(R.array.wp_s_R_WindDir);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.WP_S_WindDir_T));
        builder.setSingleChoiceItems(options, ArrayLookup.indexOf(optionsDB, String.valueOf(windDirDb)), new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int item) 
	        {
	        	setWindDirChoice(item);
	        	dialog.dismiss();
	        }
	    });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }
    /**
     * The wind direction code is stored from wp_s_DB_WindDir, and its label comes from
     * wp_s_R_WindDir at the same index.
     */
    final void setWindDirChoice(int item)
    {
		String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_WindDir);
		windDirDb = optionsDB[item];
		updateWindDirButton(item);
		if (item != 0) markDedicated();				
    }
    public void BclickSWindDir(View v) { showWindDirDialog(); }

    // Wind Strength
	private void updateWindStrButton(int buttonIndex)
    { 
    	// windStrengthUnit 1 and 2 select the knot and m/s labels, and anything else selects
    	// Beaufort. All three arrays share indexes with wp_s_DB_WindStr.
    	if (buttonIndex == 0)
    	{
    		btnWindStr.setText(getString(R.string.WP_S_not_applicable));
    		btnWindStr.setBackgroundResource(R.drawable.sel_blogbookentry);
    	} else {
    		String[] windStrOptions;
    		if (windStrengthUnit == 1)  // kn
        		windStrOptions = getResources().getStringArray(R.array.wp_s_R_WindStr_Kn);
    		else if (windStrengthUnit == 2)  // m/s
    			windStrOptions = getResources().getStringArray(R.array.wp_s_R_WindStr_ms);
    		else // bft
    			windStrOptions = getResources().getStringArray(R.array.wp_s_R_WindStr_Bft);
    			
    		btnWindStr.setText(windStrOptions[buttonIndex]);
    		btnWindStr.setBackgroundResource(R.drawable.sel_blogbookentry_active);
    	}
    }
    private void showWindStrDialog()
    {
		String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_WindStr);
		String[] options;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog title follows the same unit choice as the labels, so the title and the
        // entries always agree.
        if (windStrengthUnit == 1)  // kn
        {
    		options = getResources().getStringArray(R.array.wp_s_R_WindStr_Kn);
    		builder.setTitle(getString(R.string.WP_S_WindStr_Kn_T));
        }
        else if (windStrengthUnit == 2)  // m/s
        {
        	options = getResources().getStringArray(R.array.wp_s_R_WindStr_ms);
        	builder.setTitle(getString(R.string.WP_S_WindStr_ms_T));
        }
        else // bft
        {
    		options = getResources().getStringArray(R.array.wp_s_R_WindStr_Bft);
    		builder.setTitle(getString(R.string.WP_S_WindStr_Bft_T));
        }
        builder.setSingleChoiceItems(options, ArrayLookup.indexOf(optionsDB, windStrDb), new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int item) 
	        {
	        	setWindStrChoice(item);
	        	dialog.dismiss();
	        }
	    });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }
    final void setWindStrChoice(int item)
    {
    	String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_WindStr);
    	windStrDb = optionsDB[item];    	
    	updateWindStrButton(item);
		if (item != 0) markDedicated();				
    }
    public void BclickSWindStr(View v) { showWindStrDialog(); }

    // Wind Strength B
	private void updateWindStrBButton(int buttonIndex)
    { 
    	// Same unit switch as for wind strength, but with the B label arrays indexed like
    	// wp_s_DB_WindStrB.
    	if (buttonIndex == 0)
    	{
    		btnWindStrB.setText(getString(R.string.WP_S_not_applicable));
    		btnWindStrB.setBackgroundResource(R.drawable.sel_blogbookentry);
    	} else {
    		String[] windStrOptions;
    		if (windStrengthUnit == 1)  // kn
        		windStrOptions = getResources().getStringArray(R.array.wp_s_R_WindStrB_Kn);
    		else if (windStrengthUnit == 2)  // m/s
    			windStrOptions = getResources().getStringArray(R.array.wp_s_R_WindStrB_ms);
    		else // bft
    			windStrOptions = getResources().getStringArray(R.array.wp_s_R_WindStrB_Bft);
    			
    		btnWindStrB.setText(windStrOptions[buttonIndex]);
    		btnWindStrB.setBackgroundResource(R.drawable.sel_blogbookentry_active);
    	}
    }
    private void showWindStrBDialog()
    {
		String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_WindStrB);
		String[] options;
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (windStrengthUnit == 1)  // kn
        {
    		options = getResources().getStringArray(R.array.wp_s_R_WindStrB_Kn);
    		builder.setTitle(getString(R.string.WP_S_WindStrB_Kn_T));
        }
        else if (windStrengthUnit == 2)  // m/s
        {
        	options = getResources().getStringArray(R.array.wp_s_R_WindStrB_ms);
        	builder.setTitle(getString(R.string.WP_S_WindStrB_ms_T));
        }
        else // bft
        {
    		options = getResources().getStringArray(R.array.wp_s_R_WindStrB_Bft);
    		builder.setTitle(getString(R.string.WP_S_WindStrB_Bft_T));
        }

        builder.setSingleChoiceItems(options, ArrayLookup.indexOf(optionsDB, windStrBDb), new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int item) 
	        {
	        	setWindStrBChoice(item);
	        	dialog.dismiss();
	        }
	    });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }
    final void setWindStrBChoice(int item)
    {
    	String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_WindStrB);
    	windStrBDb = optionsDB[item];
     	updateWindStrBButton(item);
        if (item != 0) markDedicated();	
    }
    public void BclickSWindStrB(View v) { showWindStrBDialog(); }

    // Sea state
    private void updateSeaStateButton(int buttonIndex)
    { 
    	if (buttonIndex == 0)
    	{
    		btnSeaState.setText(getString(R.string.WP_S_not_applicable));
    		btnSeaState.setBackgroundResource(R.drawable.sel_blogbookentry);
    	} else {
    		String[] seaStateOptions = getResources().getStringArray(R.array.wp_s_R_SeaState);
    		btnSeaState.setText(seaStateOptions[buttonIndex]);
    		btnSeaState.setBackgroundResource(R.drawable.sel_blogbookentry_active);
    	}
    }
    private void showSeaStateDialog()
    {
		String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_SeaState);
		// The dialog lists the wp_s_D_SeaState texts, while the button shows the wp_s_R_SeaState
		// labels; both are indexed like wp_s_DB_SeaState.
		String[] options = getResources().getStringArray(R.array.wp_s_D_SeaState);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.WP_S_SeaState_T));
        builder.setSingleChoiceItems(options, ArrayLookup.indexOf(optionsDB, seaStateDb), new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int item) 
	        {
	        	setSeaStateChoice(item);
	        	dialog.dismiss();
	        }
	    });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }
    final void setSeaStateChoice(int item)
    {
		String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_SeaState);
		seaStateDb = optionsDB[item];
		updateSeaStateButton(item);
		if (item != 0) markDedicated();
    }
    public void BclickSSeaState(View v) { showSeaStateDialog(); }

    // Cloudage
    private void updateCloudageButton(int buttonIndex)
    { 
    	if (buttonIndex == 0)
    	{
    		btnCloudage.setText(getString(R.string.WP_S_not_applicable));
    		btnCloudage.setBackgroundResource(R.drawable.sel_blogbookentry);
    	} else {
    		String[] cloudageOptions = getResources().getStringArray(R.array.wp_s_R_Cloudage);
    		btnCloudage.setText(cloudageOptions[buttonIndex]);
    		btnCloudage.setBackgroundResource(R.drawable.sel_blogbookentry_active);
    	}
    }
    private void showCloudageDialog()
    {
		String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_Cloudage);
		// As with sea state, the dialog uses the wp_s_D_Cloudage texts and the button the shorter
		// wp_s_R_Cloudage labels, both indexed like the code array.
		String[] options = getResources().getStringArray(R.array.wp_s_D_Cloudage);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.WP_S_Cloudage_T));
        builder.setSingleChoiceItems(options, ArrayLookup.indexOf(optionsDB, cloudageDb), new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int item) 
	        {
	        	setCloudageChoice(item);
	        	dialog.dismiss();
	        }
	    });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }
    final void setCloudageChoice(int item)
    {
    	String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_Cloudage);
    	cloudageDb = optionsDB[item];     	
		updateCloudageButton(item);
		if (item != 0) markDedicated();
    }
    public void BclickSCloudage(View v) { showCloudageDialog(); }

    // Weather
    private void updateWeatherButton(int buttonIndex)
    { 
    	if (buttonIndex == 0)
    	{
    		btnWeather.setText(getString(R.string.WP_S_not_applicable));
    		btnWeather.setBackgroundResource(R.drawable.sel_blogbookentry);
    	} else {
    		String[] weatherOptions = getResources().getStringArray(R.array.wp_s_R_Weather);
    		btnWeather.setText(weatherOptions[buttonIndex]);
    		btnWeather.setBackgroundResource(R.drawable.sel_blogbookentry_active);
    	}
    }
    private void showWeatherDialog()
    {
		String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_Weather);
		// Unlike sea state and cloudage, the dialog and the button share the same wp_s_R_Weather
		// labels.
		String[] options = getResources().getStringArray(R.array.wp_s_R_Weather);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.WP_S_Weather_T));
        builder.setSingleChoiceItems(options, ArrayLookup.indexOf(optionsDB, weatherDb), new DialogInterface.OnClickListener() 
	    {
	        public void onClick(DialogInterface dialog, int item) 
	        {
	        	setWeatherChoice(item);
	        	dialog.dismiss();
	        }
	    });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }
    final void setWeatherChoice(int item)
    {
		String[] optionsDB = getResources().getStringArray(R.array.wp_s_DB_Weather);
		weatherDb = optionsDB[item];
		updateWeatherButton(item);
		if (item != 0) markDedicated();
    }
    public void BclickSWeather(View v) { showWeatherDialog(); }

    // Temperature
	private void updateTempButton(String whichTemp)
    { 
		// The argument only decides between empty and set; the shown text is formatted from
		// tempValue, which is what every caller passes in. tempUnit 1 formats as Fahrenheit, any
		// other value as Celsius.
		if (whichTemp.equals(""))
    	{
    		btnTemp.setText(getString(R.string.WP_S_not_applicable));
    		btnTemp.setBackgroundResource(R.drawable.sel_blogbookentry);
    	} else {
    		if (tempUnit == 1)
    			btnTemp.setText(ArrayLookup.formatTempFahrenheit(tempValue));  // show °F
    		else
    			btnTemp.setText(ArrayLookup.formatTempCelsius(tempValue));  // show °C
    		btnTemp.setBackgroundResource(R.drawable.sel_blogbookentry_active);
    	}
    }

	private void showTempDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final EditText input = new EditText(this);
		// Set title and default value according to tempUnit (0 = °C, 1 = °F)
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		// Accepts signed numbers of up to three characters, such as -12 or 105. The current value
		// is pre-filled in the display unit.
		input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
		input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		if (tempUnit == 1)
		{
			builder.setTitle(getString(R.string.WP_S_Temp_F_T));
			input.setText(ArrayLookup.formatTempFahrenheit(tempValue));
		} else {
			builder.setTitle(getString(R.string.WP_S_Temp_C_T));
			input.setText(ArrayLookup.formatTempCelsius(tempValue));
		}
		// Set cursor to end of text and display keyboard
		input.setSelection(input.getText().length());
		builder.setView(input);
		input.setOnFocusChangeListener(new OnFocusChangeListener() 
		    {
		        @Override
		        public void onFocusChange(View v, boolean hasFocus) 
		        {
		            // The activity starts with the keyboard hidden, so the soft input mode is
		            // switched to visible once the dialog's field gains focus.
		            if (hasFocus) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		        }
		    });
		// Set result listener and display dialog
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				applyTemp(input.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
	}

	/**
	 * Fahrenheit input goes through ArrayLookup.parseFahrenheit before it is stored, while Celsius
	 * input is stored as typed. An empty input stores an empty string, shows not applicable and
	 * leaves the checkbox unchanged.
	 */
	private void applyTemp(String inputVal)
	{
		if (tempUnit == 1)
		{
			tempValue = ArrayLookup.parseFahrenheit(inputVal);
		} else {
			tempValue = inputVal;
		}
		updateTempButton(tempValue);
		if (!tempValue.equals("")) markDedicated();
	}

	public void BclickSTemp(View v)
	// Show input box for temp values in °C or °F
	{
		// Focus is taken from both text fields before the dialog opens.
		nameEdit.clearFocus();
		descEdit.clearFocus();
		showTempDialog();
	}

    // Pressure
	private void updatePresButton(String whichPress)
    { 
		// Pressure is shown exactly as typed, without unit formatting.
		if (whichPress.equals(""))
    	{
    		btnPres.setText(getString(R.string.WP_S_not_applicable));
    		btnPres.setBackgroundResource(R.drawable.sel_blogbookentry);
    	} else {
    		btnPres.setText(whichPress);
    		btnPres.setBackgroundResource(R.drawable.sel_blogbookentry_active);
    	}
    }

	private void showPresDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.WP_S_Pres_hPa_T));
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Accepts unsigned digits only, up to four of them, such as 1013.
		input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
		input.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		input.setText(pressureValue);
		// Set cursor to end of text and display keyboard
		input.setSelection(input.getText().length());
		builder.setView(input);
		input.setOnFocusChangeListener(new OnFocusChangeListener() 
		    {
		        @Override
		        public void onFocusChange(View v, boolean hasFocus) 
		        {
		            if (hasFocus) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		        }
		    });
		// Set result listener and display dialog
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				applyPres(input.getText().toString());
			}
		});
		builder.setNegativeButton(R.string.Cancel, null);
		builder.show();
	}

	/**
	 * Stores the typed hPa text as it is. Only a non-empty value ticks the dedicated checkbox.
	 */
	private void applyPres(String pressValue)
	{
		pressureValue = pressValue;
		updatePresButton(pressureValue);
   		if (!pressureValue.equals("")) markDedicated();
	}

	public void BclickSPres(View v)
		// Show input box for pressure value in hPa
	{
		nameEdit.clearFocus();
		descEdit.clearFocus();
		showPresDialog();
	}


    // Auxillary methods

  	private void showToast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

  	/**
  	 * Only ticks the checkbox; the flag reaches the database through saveWaypoint on OK. The photo
  	 * paths also write wp_dedicated themselves through savePhotos.
  	 */
  	private void markDedicated() { checkDedicated.setChecked(true); }
	
}
