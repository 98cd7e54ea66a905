/*
 * Edits one waypoint row of a route table, chosen by the route and waypoint ids in the launching
 * intent, and shows its time, timezone, position, name, description, dedicated flag, optional
 * sailing log values and a strip of attached photos. onCreate reads the extras and calls
 * loadWaypoint, which fills the fields and widgets. Most edits stay in memory until OK calls
 * saveWaypoint, but photo list changes, the dedicated flag set by a photo, and timezone changes
 * are written to the database at once. The result code reported to the caller only ever rises
 * through setResultCode. Many actions first call requestPermissionFor; when it returns false,
 * onRequestPermissionsResult later resumes the action by its request code.
 */
package com.aw.ldlog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.LocaleList;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.text.InputFilter;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.ldlogFree.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

//    EditWP -indicates that this activity is for editing waypoint details

public class AeditWP extends Activity
	{
	// context data
	private int routeId = 0;
	/**
	 * Together with routeId this selects the one row being edited; both come from the intent
	 * extras, and if either is not above zero onCreate finishes the activity.
	 */
	private int waypointId = 0;

	// content data
	private double longitude = 0.0;
	/**
	 * Both coordinates are read from the row and written into every photo added here through
	 * BitmapLoader.writeGpsLocation.
	 */
	private double latitude = 0.0;
	/**
	 * Epoch milliseconds from the time column, formatted by updateTimeDisplay together with
	 * timezoneId.
	 */
	private long timeMillis = 0;
	/**
	 * An empty value makes updateTimeDisplay use the device timezone offset at the waypoint's
	 * time; any other value is shown after a UTC prefix.
	 */
	private String timezoneId = "";
	/**
	 * The three unit codes come from the intent and are passed to NavFormat for display and on to
	 * the map activity opened for screenshots.
	 */
	private int positionUnit = 1;
	private int distSpeedUnit = 0;
	private int dateTimeUnit = 0;

	// sailing extension support
	private boolean sailingMode = false;  // true enables sailing editing features
	/**
	 * Read from an app string resource and passed to NavFormat.formatCoordinates.
	 */
	private String language = "en";
	/**
	 * Selects which wind strength names NavFormat.getWindStrings returns for the dialogs and
	 * buttons.
	 */
	private int windStrengthUnit = 0;
	/**
	 * The stored temperature stays in Celsius; this unit only changes what the dialog and button
	 * show.
	 */
	private int temperatureUnit = 0;    // 1=Fahrenheit, otherwise Celsius
	private int foreSailUnit = 0;
	/**
	 * The wp_dedicated column value: any value above zero checks the box, saves write 2, and 3
	 * disables the box, keeps the GPS receiver registered and makes saves leave the column
	 * untouched.
	 */
	private int dedicatedStatus = 0;
	/**
	 * Engine key read from the row; BclickOk compares engineSwitch with it to choose result 2
	 * instead of 1.
	 */
	private int initialEngineSwitch = 0;
	/**
	 * Engine key as an int parsed from the wp_s_DB_engine array; -1 gives the engine-off button
	 * background.
	 */
	private int engineSwitch = 0;
	/**
	 * Sailing values hold keys from the wp_s_DB_ resource arrays, not the display names, and an
	 * empty string means not set.
	 */
	private String foreSail = "";
	/**
	 * Comma separated custom sail names chosen in the multi-choice dialog; saves append them after
	 * the known foresail key.
	 */
	private String foreSailSpecial = "";
	private String mainSail = "";
	private String mainSailSpecial = "";
	private String windDir = "";
	private String windStr = "";
	private String windStrB = "";
	private String seaState = "";
	private String cloudage = "";
	private String weather = "";
	private String temperature = "";
	private String pressure = "";
	// arrays used to handle foresail/mainsail selections, which can be custom
	private ArrayList<String> foreSailSelected = new ArrayList <> ();
	private ArrayList<String> mainSailSelected = new ArrayList <> ();

	//photo support
	private String photoFolder = "";
	/**
	 * Photo file names in stored order, the newest appended last; the slider draws them from last
	 * to first.
	 */
	private ArrayList<String> photos = new ArrayList <> ();
	/**
	 * The photos column form of the list, joined with commas.
	 */
	private String photosText = "";
	/**
	 * Screen density used to turn the dp sizes below into pixels in onCreate.
	 */
	private float displayDensity = 1;
	/**
	 * Given in dp and replaced in onCreate by its pixel value, so the thumbnail keeps the same
	 * physical size on every density.
	 */
	private int thumbSize = 75; // sets size of photo thumbnail
	private int photoPadding = 1;
	private int photoMargin = 8;
	/**
	 * Set at the end of onCreate and cleared by onResume, so the first onResume after creation
	 * skips refreshFromTrip because the row was just read.
	 */
	private boolean dataLoaded = false;
	/**
	 * Keeps registerGpsReceiver and unregisterGpsReceiver from registering twice or unregistering
	 * a receiver that is not registered.
	 */
	private boolean gpsReceiverRegistered = false;
	private boolean showLargePhotos = false;
	/**
	 * Replaced in onCreate by a pixel size derived from the shorter screen side.
	 */
	private int largePhotoSize = 75;  //gets set to be approx 2/3 screen size
	private Button togglePhotoSizeButton;
	/**
	 * Held so that startImportTask can refuse a second import while one is still running.
	 */
	private ImageLoadTask imageLoadTask;

	//custom sailing values from app preferences
	private String customForeSails = "";
	private String customMainSails = "";

	//support for the possibility that the user keeps denying permission
	private int permissionDenials = 0;
	/**
	 * Highest result code passed to setResult so far.
	 */
	private int resultCode = 0;

	/**
	 * Request code matched in onActivityResult to pick out the speech recognizer result.
	 */
	private int speechRequestCode = 87;

	// references to interface elements
	private TableLayout sailingSettingsTable;
	private TableLayout templateOptionsTable;
	private TableLayout photosTable;
	private ProgressBar progressBar;
	private EditText nameEdit;
	private EditText descriptionEdit;
	private TextView timeText;
	private TextView timezoneText;
	private TextView positionText;
	private TextView dedicatedLabel;
	private CheckBox dedicatedCheckBox;
	private LinearLayout photoSliderLayout;
	private TableRow photoDisplayRow;
	private Button takePhotoButton;
	private Button importPhotoButton;
	private Button engineButton;
	private Button windDirButton;
	private Button windStrButton;
	private Button windStrBButton;
	private Button seaStateButton;
	private Button cloudageButton;
	private Button weatherButton;
	private Button tempButton;
	private Button presButton;
	private Button foreSailButton;
	private Button mainSailButton;
	private Button foreSailSpecialButton;
	private Button mainSailSpecialButton;

	// ****************************************************** dialog box response handling functions **********************************************************

	//EditWP: sailing extension settings Button listeners

	public void BclickSEngine (View aView)
		{ showEngineDialog (); }

	/**
	 * These public methods taking a View have the signature Android requires for layout onClick
	 * handlers, and each only opens the matching dialog.
	 */
	public void BclickSForeSail (View aView)
		{ showForeSailDialog (); }

	public void BclickSMainSail (View aView)
		{ showMainSailDialog (); }

	public void BclickSForeSailSpecial (View aView)
		{ showForeSailSpecialDialog (); }

	public void BclickSMainSailSpecial (View aView)
		{ showMainSailSpecialDialog (); }

	public void BclickSWindDir (View aView)
		{ showWindDirDialog (); }

	public void BclickSWindStr (View aView)
		{ showWindStrDialog (); }

	public void BclickSWindStrB (View aView)
		{ showWindStrBDialog (); }

	public void BclickSSeaState (View aView)
		{ showSeaStateDialog (); }

	public void BclickSCloudage (View aView)
		{ showCloudageDialog (); }

	public void BclickSWeather (View aView)
		{ showWeatherDialog (); }

	public void BclickSTemp (View aView)
		{
		// Both text fields give up focus before the dialog with its own number input opens.
		nameEdit.clearFocus ();
		descriptionEdit.clearFocus ();
		showTemperatureDialog ();
		}

	/**
	 * With a barometer the user chooses between an automatic sensor reading and manual entry;
	 * without one the manual dialog opens directly.
	 */
	public void BclickSPres (View aView)
		{
		nameEdit.clearFocus ();
		descriptionEdit.clearFocus ();
		if (hasBarometer ())
			{
			// Stops any earlier sensor run so a new choice starts from fresh counters.
			stopPressureSensor ();
			AlertDialog.Builder pressureDialog = new AlertDialog.Builder (this);
			pressureDialog.setTitle (R.string.D_T_Edit_WP_barometric_sensor_detected);
			pressureDialog.setMessage (R.string.D_M_Edit_WP_barometric_sensor_detected);
			pressureDialog.setPositiveButton (R.string.B_WPedit_pressure_sensor_auto,
						new DialogInterface.OnClickListener ()
							{
							public void onClick (DialogInterface dialog, int whichButton)
								{ startPressureSensor (); }
							}
			);
			pressureDialog.setNeutralButton (R.string.B_WPedit_pressure_sensor_manual,
						new DialogInterface.OnClickListener ()
							{
							public void onClick (DialogInterface dialog, int whichButton)
								{ showPressureDialog (); }
							}
			);
			pressureDialog.setNegativeButton (R.string.Cancel, null);
			pressureDialog.show ();
			}
		else
			showPressureDialog ();
		}

	//Save and Load Template Buttons

	public void BclickSaveAsTemplate (View aView)
		{ exportTemplate (); }

	public void BclickLoadTemplate (View aView)
		{ showLoadTemplateDialog (); }

	//EditWP: Photo Slider and Image Buttons

	public void BclickTakePhoto (View aView)
		{
		// Taking a photo only proceeds after checks that the camera exists and that the edited
		// waypoint is the newest of the newest route; in both negative cases the user may still go
		// on with OK.
		if (getPackageManager ().hasSystemFeature (PackageManager.FEATURE_CAMERA))
			{
			if (TripDatabase.isLastRoute (((App) getApplication ()).getDatabase ().getReadableDatabase (), routeId))
				{
				// A latest id of zero is treated as no other waypoint, so no warning appears and
				// the photo flow goes on.
				final int latestWpId = TripDatabase.getLastWaypointId (((App) getApplication ()).getDatabase ().getReadableDatabase (), routeId);
				if ((latestWpId != waypointId) && (latestWpId != 0))
					{
					AlertDialog.Builder notLatestWaypoint = new AlertDialog.Builder (this);
					notLatestWaypoint.setTitle (R.string.D_T_photo_attention);
					notLatestWaypoint.setMessage (R.string.D_M_photo_this_not_latest_wp);
					notLatestWaypoint.setPositiveButton (R.string.OK,
								new DialogInterface.OnClickListener ()
									{
									public void onClick (DialogInterface dialog, int whichButton)
										{ importPhoto (0) ; }
									}
					);
					notLatestWaypoint.setNeutralButton (R.string.B_photo_go_edit_latest_wp,
								new DialogInterface.OnClickListener ()
									{
									public void onClick (DialogInterface dialog, int whichButton)
										{ loadLatestWaypoint (latestWpId); }
									}
					);
					notLatestWaypoint.setNegativeButton (R.string.Cancel, null);
					notLatestWaypoint.show ();
					}
				else
					importPhoto (0);
				}
			else
				{
				AlertDialog.Builder notLatestRoute = new AlertDialog.Builder (this);
				notLatestRoute.setTitle (R.string.D_T_photo_attention);
				notLatestRoute.setMessage (R.string.D_M_photo_this_not_latest_route);
				notLatestRoute.setPositiveButton (R.string.OK,
							new DialogInterface.OnClickListener ()
								{
								public void onClick (DialogInterface dialog, int whichButton)
									{ importPhoto (0) ; }
								}
				);
				notLatestRoute.setNegativeButton (R.string.Cancel, null);
				notLatestRoute.show ();
				}
			}
		else
			showToast (getString (R.string.T_photo_camera_not_available));
		}

	public void BclickImportPhoto (View aView)
		{ importPhoto (1); }

	public void BclickTogglePhotoDisplaySize (View aView)
		{
		// The slider is rebuilt from scratch so every image is reloaded at the new size.
		showLargePhotos = !showLargePhotos;
		refreshPhotoSlider ();
		}

	// SailingExtension: startSpeechRecognition handling function

	public void BpromptSpeechInput (View aView)
		{ showSpeechHintOrStart (); }

	/**
	 * Asks before erasing because the text is only restored by cancelling the whole edit.
	 */
	public void BclearDescription (View aView)
		{
		AlertDialog.Builder clearDialog = new AlertDialog.Builder (this);
		clearDialog.setTitle ("Clear Description");
		clearDialog.setMessage ("Do you want to erase all text?");
		clearDialog.setPositiveButton (R.string.Yes,
					new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int whichButton)
							{
							descriptionEdit.setText ("");
							// The cursor is moved to the end of the now empty text and the field
							// takes focus so typing can start at once.
							descriptionEdit.setSelection (descriptionEdit.getText ().length ());
							descriptionEdit.requestFocus ();
							}
						}
		);
		clearDialog.setNegativeButton (R.string.Cancel, null);
		clearDialog.show ();
		}

	// EditWP: Dedicated Waypoint Button+label

	public void BclickEditTimezone (View aView)
		{
		// The two arrays are parallel by index: Vtimezones holds the stored values and timezones
		// the names shown in the list.
		final String[] timezones = getResources ().getStringArray (R.array.Vtimezones);
		final String[] timezonesNames = getResources ().getStringArray (R.array.timezones);
		AlertDialog.Builder setTimezone = new AlertDialog.Builder (this);
		setTimezone.setTitle (getString (R.string.WP_S_TimeZone_T));
		int currentTimezonePosition = NavFormat.indexOfString (timezones, timezoneId);
		setTimezone.setSingleChoiceItems (timezonesNames, currentTimezonePosition,
					new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int pos)
							{
							showTimezoneDialog (pos);
							dialog.dismiss ();
							}
						}
		);
		setTimezone.setNegativeButton (R.string.Cancel, null);
		AlertDialog dialog = setTimezone.create ();
		ListView list = dialog.getListView ();
		// The divider is only set on API levels above KITKAT_WATCH.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT_WATCH)
			{
			android.graphics.drawable.ColorDrawable divider = new android.graphics.drawable.ColorDrawable (ApiCompat.getColorCompat (this, R.color.c_alert_dialog_listview_divider));
			list.setDivider (divider);
			list.setDividerHeight (1);
			}
		dialog.show ();
		// Scrolling must happen after show, when the list has its rows; it puts the row before the
		// current one at the top, 30 pixels down, so the current zone is visible near the top.
		if (currentTimezonePosition > 0)
			list.setSelectionFromTop (currentTimezonePosition - 1, 0 + 30);  // hack needed to get list moved to center
		}

	/**
	 * Lets a tap on the label toggle the checkbox as well.
	 */
	public void BclickDedicatedWP (View aView)
		{
		if (dedicatedCheckBox.isChecked ())
			dedicatedCheckBox.setChecked (false);
		else
			dedicatedCheckBox.setChecked (true);
		}

	// EditWP: Cancel/Ok Button Listeners

	public void BclickCancel (View aView)
		{
		// The keyboard is hidden before finishing; nothing is saved, though photo and timezone
		// changes were already written when they were made.
		hideKeyboard (aView);
		finish ();
		}

	/**
	 * Saves all edits, then reports 2 if the engine key changed since loading and 1 otherwise; an
	 * earlier higher code such as 3 from a timezone change stays because setResultCode never
	 * lowers it.
	 */
	public void BclickOk (View aView)
		{
		hideKeyboard (aView);
		saveWaypoint (); 
		if (engineSwitch == initialEngineSwitch)
			setResultCode (1);  //signal parent activity to update waypoint details
		else
			setResultCode (2);  //signal parent activity that route line colours have to be updated
		finish ();
		}


	// ******************************************************** other interface handling functions ***********************************************************

	protected void onActivityResult (int requestCode, int resultCode, Intent data)
		{
		// called when image import, take photo and screenshot actions complete
		if (dedicatedStatus == 3)
			refreshFromTrip (); // needed to check and update trip status
		// Inside this method resultCode is the parameter, not the field of the same name. For a
		// camera result, takePhoto already appended the new file name and stored the list, so the
		// last entry is the capture target; success adds GPS data and a thumbnail, and any failure
		// or cancel removes that entry and its file.
		if (requestCode == BitmapLoader.CAMERA_PIC_REQUEST)  // this is from take photo
			{
			if (photos.isEmpty ())
				showToast (getString (R.string.T_photo_no_waypoint_image_reference_found));
			else
				if (resultCode == Activity.RESULT_OK)
					{
					try
						{
						BitmapLoader.writeGpsLocation (photoFolder, photos.get (photos.size () - 1), latitude, longitude);
						if (BitmapLoader.createThumbnail (photoFolder, photos.get (photos.size () - 1)))
							{
							// The photos column was written before the camera started, so only the
							// dedicated flag is written here.
							savePhotoList (false, true);
							refreshPhotoSlider ();
							showToast (getString (R.string.T_photo_added));
							markDedicated ();
							setResultCode (1);
							BitmapLoader.refreshMediaFiles (this, photoFolder, photos.get (photos.size () - 1));
							}
						else
							{
							discardLastPhoto ();
							showToast (getString (R.string.T_photo_could_not_create_img_thumb));
							}
						}
					catch (Exception e)
						{
						discardLastPhoto ();
						showToast (getString (R.string.T_photo_could_not_access_image_file));
						}
					}
				else
					{
					discardLastPhoto ();
					showToast (getString (R.string.T_photo_dismissed));
					}
			}
		// The picked content Uri goes to importPhotoUri, which copies it off the UI thread.
		if (requestCode == BitmapLoader.PICK_MEDIA_FILE)  // this is from import photo
			{
			if (resultCode == Activity.RESULT_OK)
				importPhotoUri (data.getData ());
			else
				showToast (getString (R.string.T_photo_dismissed));
			}
		// A gallery result of 1 makes the list be read again from the database instead of trusting
		// the in-memory copy.
		if (requestCode == BitmapLoader.OPEN_GALLERY)
			if (resultCode == 1)
				{
				reloadPhotoList ();
				setResultCode (1);  //signal parent activity to update waypoint details
				}
		// Only the first of the recognizer's alternatives is offered to the user.
		if (requestCode == speechRequestCode && resultCode == Activity.RESULT_OK && data != null)
			{
			  //the result is a list of alternative interpretations and only the first one is used
			ArrayList<String> results = data.getStringArrayListExtra (RecognizerIntent.EXTRA_RESULTS);
			showTextResult (results.get (0));
			}
		// Request code 11 is the one openMapForScreenshot uses; result 1 carries the screenshot
		// file name and result 2 means the user dismissed it. The extra key must match the one the
		// map activity writes.
		if (requestCode == 11)   //screenshot taking initiated here
			{
			if (resultCode == 1)
				{
				if (data != null && data.hasExtra ("screenShotFileNmae"))
					{
					if (!data.getStringExtra ("screenShotFileNmae").equals (""))
						{
						importScreenshot (data.getStringExtra ("screenShotFileNmae"));
						setResultCode (1);  //signal parent activity to update waypoint details
						}
					else
						showToast (getString (R.string.T_Could_not_save_screenshot));
					}
				}
			if (resultCode == 2)
				showToast (getString (R.string.T_Screenshot_dismissed));
			}
		}

	public void onBackPressed ()
		{ finish (); }

	/**
	 * Sets sizes from the display, reads the ids and units from the intent and the custom sails
	 * from preferences, finds the views, then loads the waypoint or finishes if no valid ids were
	 * passed.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
		{
		super.onCreate (savedInstanceState);

		language = getString (R.string.app_language);

		displayDensity = getResources ().getDisplayMetrics ().density;
		thumbSize = NavFormat.roundScaled (thumbSize, displayDensity); // converts thumbSize to physical pixels, such that it always is the same physical size
		photoMargin = NavFormat.roundScaled (photoMargin, displayDensity);
		DisplayMetrics metrics = getResources ().getDisplayMetrics ();
		// Worked example for a 1080 by 1920 screen: the shorter side is 1080, two thirds is 720,
		// minus 108 for the ten percent gives a large photo size of 612 pixels.
		int shorterDisplaySide = (metrics.widthPixels > metrics.heightPixels) ? metrics.heightPixels : metrics.widthPixels;
	 	largePhotoSize = (int) (2.0 * shorterDisplaySide / 3.0 - shorterDisplaySide * 10.0 / 100.0);  //2/3 of the shorter display side, minus 10 %

		// Without extras all ids stay zero, so the check further down finishes the activity.
		Bundle extras = getIntent ().getExtras ();
		if (extras != null)
			{
			routeId = extras.getInt ("route");
			waypointId = extras.getInt ("waypoint");
			positionUnit = extras.getInt ("unit_position");
			distSpeedUnit = extras.getInt ("unit_dist_speed");
			dateTimeUnit = extras.getInt ("unit_datetime");
			//SailingExtension setup:
			foreSailUnit = extras.getInt ("s_unit_foresail");
			windStrengthUnit = extras.getInt ("s_unit_windstrength");
			temperatureUnit = extras.getInt ("s_unit_temperature");
			sailingMode = extras.getBoolean ("sailing_mode");
			}

		// Preference read failures leave the custom sail lists empty, which hides the custom sail
		// rows unless the row itself has custom names.
		try
			{
			SharedPreferences sharedPrfs = PreferenceManager.getDefaultSharedPreferences (this);
			customForeSails = sharedPrfs.getString ("s_custom_fore_sails", "");
			customMainSails = sharedPrfs.getString ("s_custom_main_sails", "");
			}
		catch (Exception e)
			{ /*no action needed, default values stay in place*/ }

		getWindow ().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // prevents keyboard from opening until needed by user
		setContentView (R.layout.editwp);
		// Result 0 tells the caller nothing changed until setResultCode raises it.
		setResult (0, null);  // default result is zero
		
		// elements
		
		progressBar = (ProgressBar) findViewById (R.id.PBworking);
		progressBar.setVisibility (View.GONE);
		dedicatedCheckBox = (CheckBox) findViewById (R.id.CBdedicatedWP);
		nameEdit = (EditText) findViewById (R.id.ETwpName);
		descriptionEdit = (EditText) findViewById (R.id.ETwpDescription);
		timeText = (TextView) findViewById (R.id.VwpTime);
		timezoneText = (TextView) findViewById (R.id.VwpTzone);
		positionText = (TextView) findViewById (R.id.VwpPosition);
		dedicatedLabel = (TextView) findViewById (R.id.TVdedicatedWP);
		sailingSettingsTable = (TableLayout) findViewById (R.id.tlSailingSettings);
		photosTable = (TableLayout) findViewById (R.id.tlWpPhotos);
		photoDisplayRow = (TableRow) findViewById (R.id.trPhotoDisplay);
		TableRow takePhotoRow = (TableRow) findViewById (R.id.trTakePhoto);
		photoSliderLayout = (LinearLayout) findViewById (R.id.photoslider);
		togglePhotoSizeButton = (Button) findViewById (R.id.BtogglePhotoSize);
		takePhotoButton = (Button) findViewById (R.id.BtakePhoto);
		importPhotoButton = (Button) findViewById (R.id.BimportPhoto);
		Button okButton = (Button) findViewById (R.id.Bok);
		engineButton = (Button) findViewById (R.id.BsEngine);
		windDirButton = (Button) findViewById (R.id.BsWindDir);
		windStrButton = (Button) findViewById (R.id.BsWindStr);
		windStrBButton = (Button) findViewById (R.id.BsWindStrB);
		cloudageButton = (Button) findViewById (R.id.BsCloudage);
		foreSailButton = (Button) findViewById (R.id.BsForeSail);
		foreSailSpecialButton = (Button) findViewById (R.id.BsForeSailSpecial);
		mainSailButton = (Button) findViewById (R.id.BsMainSail);
		mainSailSpecialButton = (Button) findViewById (R.id.BsMainSailSpecial);
		seaStateButton = (Button) findViewById (R.id.BsSeaState);
		weatherButton = (Button) findViewById (R.id.BsWeather);
		tempButton = (Button) findViewById (R.id.BsTemp);
		presButton = (Button) findViewById (R.id.BsPres);
		templateOptionsTable = (TableLayout) findViewById (R.id.tlTemplateOptions);

		//default view settings
		
		templateOptionsTable.setVisibility (View.VISIBLE); // template options are always visible
		photosTable.setVisibility (View.VISIBLE);

		// Sailing mode reveals the sailing table and switches the dedicated label text; the row is
		// loaded the same way in both modes.
		if (sailingMode)
			{
			descriptionEdit.setMinLines (4);
			sailingSettingsTable.setVisibility (View.VISIBLE);
			dedicatedLabel.setText (getString (R.string.Dedicated_Waypoint_SF)); // this is the label text
			}
		else
			descriptionEdit.setMinLines (4);
		
		// finish does not end onCreate, so dataLoaded is still set below even when the activity is
		// closing.
		if (routeId > 0 && waypointId > 0)
			loadWaypoint ();
		else
			finish ();

		dataLoaded = true;
		}

	@Override
	protected void onDestroy ()
  	{
		super.onDestroy ();
		}

	/**
	 * The GPS receiver and the pressure sensor stop while the activity is not in front; onResume
	 * registers the receiver again only while the status is 3, and the sensor is not restarted.
	 */
	protected void onPause ()
		{
		unregisterGpsReceiver ();
		stopPressureSensor ();
		super.onPause ();
		}

	/**
	 * Each request code names the action that asked for permission, so a grant can resume it: 101
	 * redraws the slider, 102 takes a photo, 103 picks one, 105 opens templates and 106 exports
	 * one. Codes 100, 104 and any code not listed, such as 130 or 242, only ask the user to choose
	 * again.
	 */
	@Override
	public void onRequestPermissionsResult (int requestCode, String permissions[], int[] grantResults)
		{
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
			if (requestCode == 100)
				showToast (getString (R.string.T_Permission_granted_choose_again));
			else if (requestCode == 101)
				refreshPhotoSlider ();
			else if (requestCode == 102)
				takePhoto ();
			else if (requestCode == 103)
				pickPhoto ();
			else if (requestCode == 104)
				showToast (getString (R.string.T_Permission_granted_choose_again));
			else if (requestCode == 105)
				showLoadTemplateDialog ();
			else if (requestCode == 106)
				exportTemplate ();
			else
				showToast (getString(R.string.T_Permission_granted_choose_again));  // default answer if request is not recognised
			}
		else
			{
			// A denial explains the need and its OK button requests again with the same code, so a
			// later grant still reaches the matching branch above.
			permissionDenials += 1;
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder (this);
			dialogBuilder.setTitle (R.string.D_T_Permission_Storage);
			if (permissionDenials > 1)
				dialogBuilder.setMessage (getString(R.string.D_M_Permission_Storage_long, getString (R.string.app_name_dialogs)) );
			else	
				dialogBuilder.setMessage (getString(R.string.D_M_Permission_Storage, getString (R.string.app_name_dialogs)) );
			dialogBuilder.setPositiveButton (R.string.OK,
						new DialogInterface.OnClickListener ()
							{
							public void onClick (DialogInterface dialog, int whichButton)
								{
								requestPermissionFor (requestCode);
								}
							}
			);
			// From the second denial on, the system may no longer show its own prompt, so the
			// dialog offers the app detail settings screen for this package.
			if (permissionDenials > 1)
				{
				final String packageName = this.getPackageName ();
				dialogBuilder.setNeutralButton (R.string.B_App_Settings,
							new DialogInterface.OnClickListener ()
								{
								public void onClick (DialogInterface dialog, int whichButton)
									{
									try
										{
										Intent intent = new Intent (android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										intent.setData (Uri.parse ("package:"+packageName));
										startActivity (intent);
										}
									catch (Exception e)
										{ /*no action needed*/}
									}
								}
				);
				}
			dialogBuilder.setNegativeButton (R.string.Cancel,
						new DialogInterface.OnClickListener ()
							{
							public void onClick (DialogInterface dialog, int whichButton)
								{ showToast (getString (R.string.T_Permission_Storage_denied)); }
							}
			);
			dialogBuilder.show ();
			}
		}

	/**
	 * While the position is still being taken (status 3) the activity listens for GPS broadcasts
	 * and, except right after onCreate, re-reads the trip status in case the position arrived
	 * while it was paused.
	 */
	protected void onResume ()
		{
		super.onResume ();
		if (dedicatedStatus == 3)
			{
			registerGpsReceiver ();
			if (!dataLoaded)
				refreshFromTrip ();
			}
		dataLoaded = false;
		}
	
	@Override
	protected void onStop ()
		{ super.onStop (); };
		
	/**
	 * After the permission check, counts the photos stored for this route and allows a new one
	 * only below five. Example: three stored photos give a dialog telling of two remaining; at
	 * five the limit dialog of FreeVersionDialogs appears instead.
	 */
	private void importPhoto (final int mode)
		{
		if (requestPermissionFor (242))
			{
			SQLiteDatabase database = ((App) getApplication ()).getDatabase ().getReadableDatabase ();
			final int nbrPhotos = TripDatabase.getPhotoCount (database, routeId);
			if (nbrPhotos < 5)
				showImageLimitDialog (5 - nbrPhotos, mode);
			else
				FreeVersionDialogs.showImagesLimitReached (this);
			}
		}

	/**
	 * The message is filled with the limit of five and the remaining count; OK then starts the
	 * capture for mode 0 or the pick options otherwise.
	 */
	private void showImageLimitDialog (int remaining, final int mode)
		{
		AlertDialog.Builder limitDialog = new AlertDialog.Builder (this);
		limitDialog.setTitle (R.string.D_T_vFreeImagesInfo);
		limitDialog.setMessage (String.format (getString (R.string.D_M_vFreeImagesInfo), String.valueOf (5), String.valueOf (remaining)));
		limitDialog.setPositiveButton (R.string.OK,
					new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int whichButton)
							{
							if (mode == 0)
								takePhoto ();
							else
								pickPhoto ();
							}
						}
		);
		limitDialog.setNegativeButton (R.string.Cancel, null);
		limitDialog.show ();
		}

	/**
	 * Checks the limit again because onRequestPermissionsResult can call this directly, bypassing
	 * importPhoto. The chosen list index is passed to onPickPhotoOption.
	 */
	private void pickPhoto ()
		{
		SQLiteDatabase database = ((App) getApplication ()).getDatabase ().getReadableDatabase ();
		if (TripDatabase.getPhotoCount (database, routeId) < 5)
			{
			if (requestPermissionFor (103))
				{
				CharSequence[] photoPickOptions = {getString (R.string.CM_Photo_Pick_Gallery), getString (R.string.CM_Photo_Pick_Browse), getString (R.string.CM_Photo_Pick_Map_screenshot)};
				AlertDialog.Builder photoPickOptionsDialog = new AlertDialog.Builder (this);
				photoPickOptionsDialog.setTitle (R.string.CM_Photo_Pick_Title)
					.setItems (photoPickOptions, new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int what)
							{
							onPickPhotoOption (what);
							dialog.dismiss ();
							}
						}
				);
				photoPickOptionsDialog.show ();
				}
			}
		else
			FreeVersionDialogs.showImagesLimitReached (this);
		}

	/**
	 * Current edits are saved first, then the editor is pointed at the newer waypoint. The intent
	 * extra is updated as well so that a recreated activity, which reads the extras again in
	 * onCreate, opens the same waypoint.
	 */
	private void loadLatestWaypoint (int latestWpId)
		{
		saveWaypoint ();    // included in case user changed settings
		waypointId = latestWpId;
		getIntent ().putExtra ("waypoint", waypointId);
		loadWaypoint ();
		showToast (getString (R.string.T_photo_latest_wp_loaded));
		}

	/**
	 * An empty name from prepareCapture is reported as no camera app. The name is appended and
	 * stored, and the waypoint saved, before the camera starts, so onActivityResult can find the
	 * capture target as the last list entry even if the activity was recreated meanwhile.
	 */
	private void takePhoto ()
		{
		SQLiteDatabase database = ((App) getApplication ()).getDatabase ().getReadableDatabase ();
		if (TripDatabase.getPhotoCount (database, routeId) < 5)
			{
			if (requestPermissionFor (102))
				{
				String pfn = BitmapLoader.prepareCapture (this, routeId, waypointId);
				if (!pfn.equals (""))
					{
					photos.add (pfn);
					savePhotoList (true, false);
					saveWaypoint ();
					if (!BitmapLoader.launchCamera (this, photoFolder, pfn))
						{
						discardLastPhoto ();
						showToast (getString (R.string.T_photo_image_file_could_not_be_created));
						}
					}
				else
					showToast (getString (R.string.T_photo_no_camera_app_found));
				}
			}
		else
			FreeVersionDialogs.showImagesLimitReached (this);
		}

	/**
	 * The gallery picker result comes back through onActivityResult.
	 */
	private void pickFromGallery ()
		{
		if (!BitmapLoader.pickFromGallery (this))
			showToast (getString (R.string.T_photo_no_photo_pick_app_found));
		}

	/**
	 * Offers any app that can return an openable JPEG through a chooser; the result arrives with
	 * request code PICK_MEDIA_FILE and goes to importPhotoUri.
	 */
	public void pickPhotoFile ()
		{
		try
			{
			Intent intent = new Intent ();
			intent.setAction (Intent.ACTION_GET_CONTENT);
			intent.addCategory (Intent.CATEGORY_OPENABLE);
			intent.setType ("image/jpeg");
			if (intent.resolveActivity (getPackageManager ()) != null)
				startActivityForResult (Intent.createChooser (intent, getString (R.string.D_T_Chooser_PickPhotoFile)), BitmapLoader.PICK_MEDIA_FILE);
			else
				showToast (getString (R.string.T_No_File_Picking_App_Found));
			}
		catch (Exception e)
			{ showToast (getString (R.string.T_No_File_Picking_App_Found)); }
		}

	/**
	 * Index 0 opens the map with the trip, 1 with the route and 2 with the route and this
	 * waypoint, as handled by openMapForScreenshot.
	 */
	private void showMapOpenOptions ()
		{
		CharSequence[] mapOptions = {getString (R.string.CM_Screenshot_Open_Map_With_Trip), getString (R.string.CM_Screenshot_Open_Map_With_Route), getString (R.string.CM_Screenshot_Open_Map_With_Waypoint)};
		AlertDialog.Builder mapOptionsDialog = new AlertDialog.Builder (this);
		mapOptionsDialog.setTitle (R.string.CM_Screenshot_Open_Map_With)
			.setItems (mapOptions, new DialogInterface.OnClickListener ()
				{
				public void onClick (DialogInterface dialog, int what)
					{
					openMapForScreenshot (what);
					dialog.dismiss ();
					}
				}
		);
		mapOptionsDialog.show ();
		}

	/**
	 * Mode levels add up: 0 passes no ids, 1 adds the route id, 2 adds route and waypoint ids. The
	 * flag asks the map to return a screenshot under request code 11.
	 */
	private void openMapForScreenshot (int mode)
		{
		Intent intent = new Intent (this, AmapOsm.class);
		intent.putExtra ("unit_position", positionUnit);
		intent.putExtra ("unit_dist_speed", distSpeedUnit);
		intent.putExtra ("unit_datetime", dateTimeUnit);
		intent.putExtra ("s_unit_foresail", foreSailUnit);
		intent.putExtra ("s_unit_windstrength", windStrengthUnit);
		intent.putExtra ("s_unit_temperature", temperatureUnit);
		if (mode > 0)  // map with route
			intent.putExtra ("route", routeId);
		if (mode > 1)  // map with waypoint
			intent.putExtra ("waypoint", waypointId);
		intent.putExtra ("sailing_mode", sailingMode);
		intent.putExtra ("ActiveRoute", TripDatabase.getLastRouteId (((App) getApplication ()).getDatabase ().getReadableDatabase ()));
		intent.putExtra ("takeScreenshotforWPedit", true);
		startActivityForResult (intent, 11);
		}

	// ******************************************************************* data handling functions ************************************************************

	private void loadWaypoint ()
		{
		// Reads the whole row in a transaction and sets fields and widgets from it; any exception
		// ends the load silently, so fields read before the failure keep their new values and the
		// rest keep their defaults.
		SQLiteDatabase database = ((App) getApplication ()).getDatabase ().getReadableDatabase ();
		if (database != null)
			{
			// The trip id names the folder in which all photos of this trip are kept.
			photoFolder = TripDatabase.getTripId (database);
			database.beginTransaction ();
			try
				{
				Cursor wpQuery = database.rawQuery ("SELECT * FROM " + LogDbHelper.tableNameForId (routeId) + " WHERE id=" + String.valueOf (waypointId) + " LIMIT 1", null);
				int wpTimeIndex = wpQuery.getColumnIndex ("time");
				int wpTzoneIndex = wpQuery.getColumnIndex ("tzone");
				int wpLongitudeIndex = wpQuery.getColumnIndex ("lng");
				int wpLatitudeIndex = wpQuery.getColumnIndex ("lat");
				int wpNameIndex = wpQuery.getColumnIndex ("name");
				int wpDescIndex = wpQuery.getColumnIndex ("desc");
				int wpDedicatedIndex = wpQuery.getColumnIndex ("wp_dedicated");
				int wpEngineIndex = wpQuery.getColumnIndex ("ext_s_switch_engine");
				if (wpQuery.moveToFirst ())
					{
					timeMillis = wpQuery.getLong (wpTimeIndex);
					timezoneId = wpQuery.getString (wpTzoneIndex).trim ();
					updateTimeDisplay ();
					longitude = wpQuery.getDouble (wpLongitudeIndex);
					latitude = wpQuery.getDouble (wpLatitudeIndex);
					// The second string is empty for single-line coordinate formats; otherwise the
					// two parts are shown on separate lines.
					final String [] positionStrings = NavFormat.formatCoordinates (latitude, longitude, positionUnit, language, false);
					if (positionStrings [1].equals (""))
						positionText.setText (positionStrings [0]);
					else
						positionText.setText (positionStrings [0] + "\n" + positionStrings [1]);
					nameEdit.setText (wpQuery.getString (wpNameIndex));
					descriptionEdit.setText (wpQuery.getString (wpDescIndex));
					dedicatedStatus = wpQuery.getInt (wpDedicatedIndex);
					// Any positive status checks the box, but only status 3 locks it, which keeps
					// saveWaypoint from changing the flag while the position is pending.
					dedicatedCheckBox.setChecked (dedicatedStatus > 0);
					dedicatedCheckBox.setEnabled (dedicatedStatus != 3);
					photosText = wpQuery.getString (wpQuery.getColumnIndex ("photos"));
					// Splits on commas with any surrounding whitespace: "a.jpg , b.jpg" becomes
					// a.jpg and b.jpg. A blank column leaves photos empty, as in reloadPhotoList.
					if (!photosText.trim ().equals (""))
						photos = new ArrayList <> (Arrays.asList (photosText.split ("\\s*,\\s*")));
					else
						photos = new ArrayList <> ();
					refreshPhotoSlider ();
					// Sailing columns are read only in sailing mode, and saveWaypoint writes them
					// only in that mode, so editing outside sailing mode leaves them untouched in
					// the database.
					if (sailingMode)
						{
						// The loaded engine key is kept apart so BclickOk can tell whether the
						// user changed it.
						initialEngineSwitch = wpQuery.getInt (wpEngineIndex);
						engineSwitch = initialEngineSwitch;
						if (initialEngineSwitch != 0)
							setEngineText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_engine), String.valueOf (initialEngineSwitch)));
						// The stored column holds known keys and custom names together;
						// splitKnownNames returns the known part first and the custom part second.
						String[] foreSailData = NavFormat.splitKnownNames (wpQuery.getString (wpQuery.getColumnIndex ("s_foresail")), getResources ().getStringArray (R.array.wp_s_DB_ForeSail));
						foreSail = foreSailData [0];
						if (!foreSail.equals (""))
							setForeSailText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_ForeSail), foreSail));
						foreSailSpecial = foreSailData [1];
						// The custom row is shown either when this waypoint has custom names or
						// when the preferences define some that could be added.
						if (!foreSailSpecial.trim ().equals ("") || !customForeSails.trim ().equals (""))
							{
							findViewById (R.id.TRforeSailSpecial).setVisibility (View.VISIBLE);
							foreSailSelected = new ArrayList <> (Arrays.asList (foreSailSpecial.split ("\\s*,\\s*")));
							setForeSailSpecialText ();
							}
						String[] mainSailData = NavFormat.splitKnownNames (wpQuery.getString (wpQuery.getColumnIndex ("s_mainsail")), getResources ().getStringArray (R.array.wp_s_DB_MainSail));
						mainSail = mainSailData [0];
						if (!mainSail.trim ().equals (""))
							setMainSailText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_MainSail), mainSail));
						mainSailSpecial = mainSailData [1];
						if (!mainSailSpecial.trim ().equals ("") || !customMainSails.trim ().equals (""))
							{
							findViewById (R.id.TRmainSailSpecial).setVisibility (View.VISIBLE);
							mainSailSelected = new ArrayList <> (Arrays.asList (mainSailSpecial.split ("\\s*,\\s*")));
							setMainSailSpecialText ();
							}
						windDir = wpQuery.getString (wpQuery.getColumnIndex ("s_winddir"));
						if (!windDir.equals (""))
							setWindDirText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_WindDir), windDir));
						windStr = wpQuery.getString (wpQuery.getColumnIndex ("s_windstr"));
						if (!windStr.equals (""))
							setWindStrText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_WindStr), windStr));
						windStrB = wpQuery.getString (wpQuery.getColumnIndex ("s_windstrb"));
						if (!windStrB.equals (""))
							setWindStrBText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_WindStrB), windStrB));
						seaState = wpQuery.getString (wpQuery.getColumnIndex ("s_seastate"));
						if (!seaState.equals (""))
							setSeaStateText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_SeaState), seaState));
						cloudage = wpQuery.getString (wpQuery.getColumnIndex ("s_cloudage"));
						if (!cloudage.equals (""))
							setCloudageText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_Cloudage), cloudage));
						weather = wpQuery.getString (wpQuery.getColumnIndex ("s_weather"));
						if (!weather.equals (""))
							setWeatherText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_Weather), weather));
						temperature = wpQuery.getString (wpQuery.getColumnIndex ("s_temp"));
						if (!temperature.equals (""))
							setTempText (temperature);
						pressure = wpQuery.getString (wpQuery.getColumnIndex ("s_pres"));
						if (!pressure.equals (""))
							setPressureText (pressure);
						}
					}
				// The cursor is closed before the transaction is marked successful and ended in
				// the finally block.
				wpQuery.close ();
				database.setTransactionSuccessful ();
				}
			catch (Exception e)
				{ /*no action needed*/ }
			finally
				{ database.endTransaction (); }
			}
		}

	/**
	 * Re-reads only the photos column, because the gallery may have changed it, then rebuilds the
	 * list with the same comma split as loadWaypoint and redraws.
	 */
	private void reloadPhotoList ()
		{
		SQLiteDatabase database = ((App) getApplication ()).getDatabase ().getWritableDatabase ();
		photosText = "";
		if (database != null)
			{
			database.beginTransaction ();
			try
				{
				Cursor photosQuery = database.rawQuery ("SELECT photos FROM " + LogDbHelper.tableNameForId (routeId) + " WHERE id=" + waypointId, null);
				if (photosQuery.moveToFirst ())
					photosText = photosQuery.getString (photosQuery.getColumnIndex ("photos"));
				photosQuery.close ();
				database.setTransactionSuccessful ();
				}
			catch (Exception e)
				{ /*no action needed*/ }
			finally
				{ database.endTransaction (); }
			}
		if (!photosText.trim ().equals (""))
			photos = new ArrayList <> (Arrays.asList (photosText.split ("\\s*,\\s*")));
		else
			photos = new ArrayList <> ();
		refreshPhotoSlider ();
		}

	/**
	 * Joins the list with plain commas, so a list of a.jpg and b.jpg becomes a.jpg,b.jpg. The
	 * first flag writes that text to the photos column and the second writes dedicated 2 unless
	 * the status is 3 or more; result 1 is reported even when the database is unavailable.
	 */
	private void savePhotoList (boolean savePhotos, boolean setDedicated)
		{
		SQLiteDatabase database = ((App) getApplication ()).getDatabase ().getWritableDatabase ();
		photosText = "";
		if (!photos.isEmpty ())
			{
			for (int i = 0; i < photos.size (); i++)
				{
				// The comma is added only once something has been appended, so the text never
				// starts with a comma.
				if (!photosText.trim ().equals (""))
					photosText = photosText + ",";
				photosText = photosText + photos.get (i);
				}
			}
		if (database != null)
			{
			database.beginTransaction ();
			try
				{
				ContentValues values = new ContentValues ();
				if (savePhotos)
					values.put ("photos", photosText);
				if (setDedicated && dedicatedStatus < 3)
					values.put ("wp_dedicated", "2");
				String [] wWidArguments = {String.valueOf (waypointId)};
				// The id is passed as a bound argument; with empty ContentValues the update has
				// nothing to write.
				database.update (LogDbHelper.tableNameForId (routeId), values, "id=?", wWidArguments);
				database.setTransactionSuccessful ();
				}
			catch (Exception e)
				{ /*no action needed*/ }
			finally
				{ database.endTransaction (); }
			}
		setResultCode (1);
		}

	/**
	 * Examples: after 3 from a timezone change, a later 1 or 2 is ignored; from 1, a 2 is
	 * reported.
	 */
	private void setResultCode (int code)
		{
		// only raises the result reported to the parent activity
		if (code > resultCode)
			{
			setResult (code, null);
			resultCode = code;
			}
		}

	/**
	 * The merged list must be built exactly as in the dialog so that checked index i names the
	 * same sail; foreSailSpecial and customForeSails do not change while the dialog is open.
	 * Example: checked indices 0 and 2 of A, B, C give A, C with comma and space between.
	 */
	private void addSelectionToForeSailSelected ()
		{
		ArrayList bigList = NavFormat.mergeLists (foreSailSpecial, customForeSails);
		foreSailSelected = new ArrayList <> ();
		foreSailSpecial = "";
		for (int i = 0; i < foreSailChecked.length; i++)
			if (foreSailChecked [i])
				{
				foreSailSelected.add ((String) bigList.get (i));
				if (!foreSailSpecial.trim ().equals (""))
					foreSailSpecial = foreSailSpecial + ", ";
				foreSailSpecial = foreSailSpecial + (String) bigList.get (i);
				}
		setForeSailSpecialText ();
		}
	
	/**
	 * Same rebuild as the foresail version, driven by mainSailChecked over the merged main sail
	 * list.
	 */
	private void addSelectionToMainSailSelected ()
		{
		ArrayList bigList = NavFormat.mergeLists (mainSailSpecial, customMainSails);
		mainSailSelected = new ArrayList <> ();
		mainSailSpecial = "";
		for (int i = 0; i < mainSailChecked.length; i++)
			if (mainSailChecked [i])
				{
				mainSailSelected.add ((String) bigList.get (i));
				if (!mainSailSpecial.trim ().equals (""))
					mainSailSpecial = mainSailSpecial + ", ";
				mainSailSpecial = mainSailSpecial + (String)bigList.get (i);
				}
		setMainSailSpecialText ();
		}
		
	/**
	 * Writes the new timezone at once through TripDatabase, then redraws the time and reports 3,
	 * the highest code used here.
	 */
	private void changeTimezone (String tzone)
		{
		TripDatabase.updateTimezone (((App) getApplication ()).getDatabase ().getWritableDatabase (), waypointId, routeId, tzone);
		timezoneId = tzone;
		updateTimeDisplay ();
		showToast (getString (R.string.T_Change_of_timezone_complete));
		setResultCode (3);
		}

	/**
	 * An empty path means the copy failed. Otherwise the file gets the waypoint position and a
	 * thumbnail; only when the thumbnail is made is the list stored with the dedicated flag and
	 * true returned, and when it fails the file and the appended entry are removed again.
	 */
	private boolean addPhotoFromPath (String pfn)
		{
		boolean photoAdded = false;
		if (!pfn.equals (""))
			{
			showToast (getString (R.string.T_photo_file_being_copied));
			photos.add (pfn);
			BitmapLoader.writeGpsLocation (photoFolder, photos.get (photos.size () - 1), latitude, longitude);
			if (BitmapLoader.createThumbnail (photoFolder, photos.get (photos.size () - 1)))
				{
				savePhotoList (true, true);
				refreshPhotoSlider ();
				showToast (getString (R.string.T_image_added));
				markDedicated ();
				setResultCode (1);
				BitmapLoader.refreshMediaFiles (this, photoFolder, photos.get (photos.size () - 1));
				photoAdded = true;
				}
			else
				{
				BitmapLoader.deletePhoto (this, photoFolder, pfn, false);
				photos.remove (photos.size () - 1);
				showToast (getString (R.string.T_photo_could_not_create_img_thumb));
				}
			}
		else
			showToast (getString (R.string.T_photo_could_not_copy_file));
		return photoAdded;
		}

	/**
	 * Checked state of the open multi-choice dialog, one entry per merged list item; created when
	 * the dialog opens, updated on each click and read by the matching addSelection method on OK.
	 */
	private boolean[] foreSailChecked;
	private boolean[] mainSailChecked;

	/**
	 * A first entry of false marks a failed listing. Files whose template name reads empty are
	 * left out, and fileNames and displayNames are filled together so a clicked index picks the
	 * right file.
	 */
	private void showLoadTemplateDialog ()
		{
		if (requestPermissionFor (105))
			{
			String[] templateFiles = ExportFiles.listTemplateNames ("wp", 1);
			if (templateFiles.length > 0)
				{
				if (!templateFiles [0].equals ("false"))
					{
					List<String> templateNames = new ArrayList <> ();
					List<String> templateFileList = new ArrayList <> ();
					for (int i = 0; i < templateFiles.length; i++)
						{
						String templateName = ExportFiles.readTemplateName ("wp", 1, templateFiles [i]);
						if (!templateName.equals (""))
							{
							templateNames.add (templateName);
							templateFileList.add (templateFiles [i]);
							}
						}
					if (templateNames.size () > 0)
						{
						final String[] fileNames = templateFileList.toArray (new String [templateFileList.size ()]);
						String[] displayNames = templateNames.toArray (new String [templateNames.size ()]);
						AlertDialog.Builder loadTemplateDialog = new AlertDialog.Builder (this);
						loadTemplateDialog.setTitle (getString (R.string.D_T_Load_Logbook_Template));
						loadTemplateDialog.setItems (displayNames, new DialogInterface.OnClickListener ()
							{
							public void onClick (DialogInterface dialog, int which)
								{
								loadTemplate (fileNames [which]);
								dialog.dismiss ();
								}
							}
						);
						loadTemplateDialog.setNegativeButton (R.string.Cancel, null);
						// The neutral button leads to the delete list, which reads the template
						// files again.
						loadTemplateDialog.setNeutralButton (R.string.Clean, new DialogInterface.OnClickListener ()
							{
							public void onClick (DialogInterface dialog, int whichButton)
								{
								dialog.dismiss ();
								showDeleteTemplateDialog ();
								}
							}
						);
						loadTemplateDialog.show ();
						}
					else
						showToast (getString (R.string.T_no_templates_available));
					}
				else
					showToast (getString (R.string.T_getting_templates_list_failed));
				}
			else
				showToast (getString (R.string.T_no_templates_available));
			}
		}

	/**
	 * Builds the same filtered name list as the load dialog and hands the chosen file to
	 * confirmDeleteTemplate.
	 */
	private void showDeleteTemplateDialog ()
		{
		String[] templateFiles = ExportFiles.listTemplateNames ("wp", 1);
		if (templateFiles.length > 0)
			{
			if (!templateFiles [0].equals ("false"))
				{
				List<String> templateNames = new ArrayList <> ();
				List<String> templateFileList = new ArrayList <> ();
				for (int i = 0; i < templateFiles.length; i++)
					{
					String templateName = ExportFiles.readTemplateName ("wp", 1, templateFiles [i]);
					if (!templateName.equals (""))
						{
						templateNames.add (templateName);
						templateFileList.add (templateFiles [i]);
						}
					}
				if (templateNames.size () > 0)
					{
					final String[] fileNames = templateFileList.toArray (new String [templateFileList.size ()]);
					String[] displayNames = templateNames.toArray (new String [templateNames.size ()]);
					AlertDialog.Builder deleteTemplateDialog = new AlertDialog.Builder (this);
					deleteTemplateDialog.setTitle (getString (R.string.D_T_Delete_Logbook_Template));
					deleteTemplateDialog.setItems (displayNames, new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int which)
							{
							confirmDeleteTemplate (fileNames [which]);
							dialog.dismiss ();
							}
						}
					);
					deleteTemplateDialog.setNegativeButton (R.string.Cancel, null);
					deleteTemplateDialog.show ();
					}
				else
					showToast (getString (R.string.T_no_templates_available));
				}
			else
				showToast (getString (R.string.T_getting_templates_list_failed));
			}
		else
			showToast (getString (R.string.T_no_templates_available));
		}

	/**
	 * An empty path from findPresetFile means the file was not found. After a deletion the load
	 * dialog opens again with the shortened list.
	 */
	private void confirmDeleteTemplate (String fileName)
		{
		final String pfn = ExportFiles.findPresetFile (fileName, 1);  //1 = waypoint
		if (!pfn.equals (""))
			{
			AlertDialog.Builder confirmDelete = new AlertDialog.Builder (this);
			confirmDelete.setTitle (R.string.D_T_Delete_Template_File);
			confirmDelete.setMessage (R.string.D_M_Delete_Template_File);
			confirmDelete.setPositiveButton (R.string.OK, new DialogInterface.OnClickListener ()
				{
				public void onClick (DialogInterface dialog, int whichButton)
					{
					try
						{
						if (new File (pfn).delete ())
							{
							showToast (getString (R.string.T_template_deleted));
							showLoadTemplateDialog ();
							}
						else
							showToast (getString (R.string.T_could_not_delete_template));
						}
					catch (Exception e)
						{ showToast (getString (R.string.T_could_not_delete_template)); }
					}
				}
			);
			confirmDelete.setNegativeButton (R.string.Cancel, null);
			confirmDelete.show ();
			}
		else
			showToast (getString (R.string.T_could_not_delete_template));
		}

	/**
	 * Reads the template line by line and applies each known prefix. Only non-empty values
	 * overwrite, so blank template entries keep what is in the editor, and sailing lines are
	 * ignored outside sailing mode.
	 */
	private void loadTemplate (String fileName)
		{
		String pfn = ExportFiles.findPresetFile (fileName, 1);  //1 = waypoint
		if (!pfn.equals (""))
			{
			InputStream instream = null;
			try
				{
				instream = new FileInputStream (pfn);
				InputStreamReader inputreader = new InputStreamReader (instream);
				BufferedReader buffreader = new BufferedReader (inputreader, 8192);
				String line;
				do
					{
					line = buffreader.readLine ();
					if (line != null)
						{  //general template data
						if (line.startsWith ("#wpName:"))
							nameEdit.setText (line.replace ("#wpName:", ""));
						if (sailingMode)
							{  //sailing template data
							if (line.startsWith ("#sEngineSwitchState:"))
								{
								// A value that is not an integer throws, which aborts the load
								// with the failure toast after earlier lines were already applied;
								// a key of 0 is ignored.
								int switchState = Integer.parseInt (line.replace ("#sEngineSwitchState:", "").trim ());
								if (switchState != 0)
									{
									engineSwitch = switchState;
									setEngineText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_engine), String.valueOf (engineSwitch)));
									}
								}
							if (line.startsWith ("#sForeSail:"))
								{
								String[] splitData = NavFormat.splitKnownNames (line.replace ("#sForeSail:", "").trim (), getResources ().getStringArray (R.array.wp_s_DB_ForeSail));
								String kValue = splitData [0];
								if (!kValue.equals (""))
									{
									foreSail = kValue;                                                            // known value
									setForeSailText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_ForeSail), foreSail));
									}
								String cValue = splitData [1];
								// The custom row opens when the template carries custom names or
								// when custom sails are defined in the preferences.
								if (!cValue.trim ().equals ("") || !customForeSails.trim ().equals (""))  // custom foresail value was present or custom sails can be set
									{
									foreSailSpecial = cValue;                                                            // custom value
									findViewById (R.id.TRforeSailSpecial).setVisibility (View.VISIBLE);
									foreSailSelected = new ArrayList <> (Arrays.asList (foreSailSpecial.split ("\\s*,\\s*")));  // an array with split elements whose whitespace around [,] has been removed
									setForeSailSpecialText ();
									}
								}
							if (line.startsWith ("#sMainSail:"))
								{
								String[] splitData = NavFormat.splitKnownNames (line.replace ("#sMainSail:", "").trim (), getResources ().getStringArray (R.array.wp_s_DB_MainSail));
								String kValue = splitData [0];
								if (!kValue.trim ().equals (""))
									{
									mainSail = kValue;                                                            // known value
									setMainSailText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_MainSail), mainSail));
									}
								String cValue = splitData [1];
								if (!cValue.trim ().equals ("") || !customMainSails.trim ().equals (""))  // custom mainsail value was present or custom sails can be set
									{
									mainSailSpecial = cValue;                                                            // custom value
									findViewById (R.id.TRmainSailSpecial).setVisibility (View.VISIBLE);
									mainSailSelected = new ArrayList <> (Arrays.asList (mainSailSpecial.split ("\\s*,\\s*")));  // an array with split elements whose whitespace around [,] has been removed
									setMainSailSpecialText ();
									}
								}
							if (line.startsWith ("#sWindDir:"))
								{
								String tempStr = line.replace ("#sWindDir:", "").trim ();
								if (!tempStr.equals (""))
									{
									windDir = tempStr;
									setWindDirText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_WindDir), windDir));
									}
								}
							if (line.startsWith ("#sWindStr:"))
								{
								String tempStr = line.replace ("#sWindStr:", "").trim ();
								if (!tempStr.equals (""))
									{
									windStr = tempStr;
									setWindStrText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_WindStr), windStr));
									}
								}
							if (line.startsWith ("#sWindStrB:"))
								{
								String tempStr = line.replace ("#sWindStrB:", "").trim ();
								if (!tempStr.equals (""))
									{
									windStrB = tempStr;
									setWindStrBText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_WindStrB), windStrB));
									}
								}
							if (line.startsWith ("#sSeaState:"))
								{
								String tempStr = line.replace ("#sSeaState:", "").trim ();
								if (!tempStr.equals (""))
									{
									seaState = tempStr;
									setSeaStateText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_SeaState), seaState));
									}
								}
							if (line.startsWith ("#sCloudage:"))
								{
								String tempStr = line.replace ("#sCloudage:", "").trim ();
								if (!tempStr.equals (""))
									{
									cloudage = tempStr;
									setCloudageText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_Cloudage), cloudage));
									}
								}
							if (line.startsWith ("#sWeather:"))
								{
								String tempStr = line.replace ("#sWeather:", "").trim ();
								if (!tempStr.equals (""))
									{
									weather = tempStr;
									setWeatherText (NavFormat.indexOfString (getResources ().getStringArray (R.array.wp_s_DB_Weather), weather));
									}
								}
							if (line.startsWith ("#sTemp:"))
								{
								String tempStr = line.replace ("#sTemp:", "").trim ();
								if (!tempStr.equals (""))
									{
									temperature = tempStr;
									setTempText (temperature);
									}
								}
							if (line.startsWith ("#sPres:"))
								{
								String tempStr = line.replace ("#sPres:", "").trim ();
								if (!tempStr.equals (""))
									{
									pressure = tempStr;
									setPressureText (pressure);
									}
								}
							}
						// The description swallows every remaining line, including ones starting
						// with a prefix, which is why saveTemplate writes it last.
						if (line.startsWith ("#description:"))
							{  // the description takes all remaining lines
							String tempStr = line.replace ("#description:", "");
							do
								{
								line = buffreader.readLine ();
								if (line != null)
									tempStr = tempStr + "\n" + line;
								} while (line != null);
							descriptionEdit.setText (tempStr);
							}
						}
					} while (line != null);
				// The readers are closed in order here; the finally block closes the stream again
				// when an exception skipped this.
				buffreader.close ();
				inputreader.close ();
				instream.close ();
				// A loaded template checks the dedicated box, so the next save writes the flag if
				// the box is enabled.
				markDedicated ();
				showToast (getString (R.string.T_template_loaded_successfully));
				}
			catch (Exception e)
				{ showToast (getString (R.string.T_could_not_load_template)); }
			finally
				{
				try
					{
					if (instream != null)
						instream.close ();
					}
				catch (Exception e)
					{ /*no action needed*/ }
				}
			}
		else
			showToast (getString (R.string.T_could_not_load_template));
		}

	/**
	 * Indices follow the pick options of pickPhoto: 0 gallery, 1 file browser, 2 map screenshot.
	 */
	private void onPickPhotoOption (int what)
		{
		if (what == 0)
			pickFromGallery ();
		if (what == 1)
			pickPhotoFile ();
		if (what == 2)     // this takes the maps screenshot to use
			showMapOpenOptions ();
		}

	/**
	 * Rebuilds the strip from the newest entry to the oldest, so the latest photo is leftmost.
	 * Each view's id is its list index, which the photo menu passes to its actions. With photos
	 * the two add buttons get weight 0.4 each, without photos 0.5 each and the strip row is
	 * hidden.
	 */
	private void refreshPhotoSlider ()
		{
		photoSliderLayout.removeAllViews ();
		if (!photos.isEmpty ())
			{
			photoDisplayRow.setVisibility (View.VISIBLE);
			((LinearLayout.LayoutParams) takePhotoButton.getLayoutParams ()).weight = (float) 0.4;
			((LinearLayout.LayoutParams) importPhotoButton.getLayoutParams ()).weight = (float) 0.4;
			togglePhotoSizeButton.setVisibility (View.VISIBLE);
			for (int i = photos.size () - 1; i >= 0; --i)
				{
				final CcustomViews.RefImageView aPhotoThumb = new CcustomViews.RefImageView (this);
				Drawable imageToDisplay = null;
				int height, width;
				if (showLargePhotos)
					{
					togglePhotoSizeButton.setText (R.string.B_photo_show_smaller);
					// Large mode sizes each slot to the scaled image plus padding; an image that
					// fails to load gets a square placeholder slot of the large size.
					imageToDisplay = BitmapLoader.loadScaledDrawable (this, photoFolder, photos.get (i), largePhotoSize, 0);
					if (imageToDisplay != null)
						{
						height = imageToDisplay.getIntrinsicHeight () + 2 * photoPadding;
						width = imageToDisplay.getIntrinsicWidth () + 2 * photoPadding;
						}
					else
						height = width = largePhotoSize + 2 * photoPadding; // sets a dummy slot for the dummy display, keeping them squared
					}
				else
					{
					togglePhotoSizeButton.setText (R.string.B_photo_show_larger);
					imageToDisplay = BitmapLoader.loadThumbnailDrawable (photoFolder, photos.get (i));
					// Example at density 2: a 75 dp thumbnail is 150 pixels, so the slot is 152 by
					// 152 with one pixel of padding each side.
					height = width = thumbSize + 2 * photoPadding; // thumbnails use a square slot
					}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (width, height);
				params.setMargins (0, 0, photoMargin, 0);
				aPhotoThumb.setLayoutParams (params);
				aPhotoThumb.setBackgroundColor (0xFF000000);
				aPhotoThumb.setPadding (photoPadding, photoPadding, photoPadding, photoPadding);
				aPhotoThumb.setRefName (photos.get (i));
				if (imageToDisplay == null)
					aPhotoThumb.setImageResource (R.drawable.img_no_thumb);
				else
					aPhotoThumb.setImageDrawable (imageToDisplay);
				// The id is the list index, so any change to photos must be followed by a redraw
				// before the menu is used again.
				aPhotoThumb.setId (i);
				aPhotoThumb.setOnTouchListener (new View.OnTouchListener ()
					{
					@Override
					public boolean onTouch (View v, MotionEvent motionEvent)
						{
						if (motionEvent.getAction () == MotionEvent.ACTION_DOWN)
							aPhotoThumb.setColorFilter (0x44E79B0E, PorterDuff.Mode.SRC_ATOP);
						if (motionEvent.getAction () == MotionEvent.ACTION_UP || motionEvent.getAction () == MotionEvent.ACTION_CANCEL)
							aPhotoThumb.setColorFilter (null);
						// Returning false lets the click listener still receive the tap after the
						// pressed tint is drawn.
						return false;
						}
					}
				);
				aPhotoThumb.setOnClickListener (new View.OnClickListener ()
					{
					public void onClick (View view)
						{
						showPhotoMenu ((CcustomViews.RefImageView) view);
						}
					}
				);
				aPhotoThumb.setHapticFeedbackEnabled (false);
				photoSliderLayout.addView (aPhotoThumb);
				}
			// If storage permission is missing, the request is made now and a grant under code 101
			// redraws the strip so the images can load.
			requestPermissionFor (101);  //101 value has no purpose except being individual for this request to pass different data to function onRequestPermissionsResult
			}
		else
			{
			photoDisplayRow.setVisibility (View.GONE);
			togglePhotoSizeButton.setVisibility (View.GONE);
			((LinearLayout.LayoutParams) takePhotoButton.getLayoutParams ()).weight = (float) 0.5;
			((LinearLayout.LayoutParams) importPhotoButton.getLayoutParams ()).weight = (float) 0.5;
			}
		}

	/**
	 * The menu order maps to actions by index; a missing file leaves only the options that remove
	 * the reference or delete it.
	 */
	private void showPhotoMenu (final CcustomViews.RefImageView photoThumb)
		{
		if (requestPermissionFor (104))
			{
			if (BitmapLoader.checkPhotoExists (this, photoFolder, photoThumb.getRefName ()))
				{
				CharSequence[] photoOptions = {getString (R.string.CM_Photo_view), getString (R.string.CM_Photo_get_info), getString (R.string.CM_Photo_open), getString (R.string.CM_Photo_send_optimized), getString (R.string.CM_Photo_send), getString (R.string.CM_Photo_remove), getString (R.string.CM_Photo_delete), getString (R.string.CM_Photo_order_forward), getString (R.string.CM_Photo_order_backward)};
				AlertDialog.Builder photoOptionsDialog = new AlertDialog.Builder (this);
				photoOptionsDialog.setTitle (R.string.CM_Photo_Options)
					.setItems (photoOptions, new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int what)
							{
							if (what == 0)
								viewPhoto (photoThumb);
							if (what == 1)
								showPhotoInfo (photoThumb.getId ());
							if (what == 2)
								openPhoto (photoThumb);
							if (what == 3)
								sendPhoto (photoThumb.getId (), 2);
							if (what == 4)
								sendPhoto (photoThumb.getId (), 1);
							if (what == 5)
								confirmRemovePhotoRef (photoThumb.getId ());
							if (what == 6)
								confirmDeletePhoto (photoThumb.getId ());
							if (what == 7)
								movePhotoLeft (photoThumb.getId ());
							if (what == 8)
								movePhotoRight (photoThumb.getId ());
							dialog.dismiss ();
							}
						}
				);
				photoOptionsDialog.show ();
				}
			else
				{  // the photo file is missing, so only the reference can be handled
				CharSequence[] photoOptions = {getString (R.string.CM_Photo_remove), getString (R.string.CM_Photo_delete)};
				AlertDialog.Builder photoOptionsDialog = new AlertDialog.Builder (this);
				photoOptionsDialog.setTitle (R.string.CM_Photo_Options)
					.setItems (photoOptions, new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int what)
							{
							if (what == 0)
								confirmRemovePhotoRef (photoThumb.getId ());
							if (what == 1)
								confirmDeletePhoto (photoThumb.getId ());
							dialog.dismiss ();
							}
						}
				);
				photoOptionsDialog.show ();
				}
			}
		}

	/**
	 * The gallery returns under OPEN_GALLERY, and result 1 reloads the photo list from the
	 * database.
	 */
	private void viewPhoto (CcustomViews.RefImageView photoThumb)
		{
		if (requestPermissionFor (130))
			BitmapLoader.openGallery (this, "", photoThumb.getRefName (), dateTimeUnit, routeId, waypointId);
		}

	private void openPhoto (CcustomViews.RefImageView photoThumb)
		{ BitmapLoader.openImageViewer (this, photoFolder, photoThumb.getRefName ()); }

	/**
	 * Mode 2 first creates an optimized copy; getFilePath with the same mode picks the file to
	 * send. Any failure ends in the no sending app toast.
	 */
	private void sendPhoto (int photoIndex, int mode)
		{
		try
			{
			if (mode == 2)  // optimized copy
				BitmapLoader.createOptimizedCopy (this, photoFolder, photos.get (photoIndex));
			String sendPath = BitmapLoader.getFilePath (photoFolder, photos.get (photoIndex), mode);
			Intent intent = new Intent ();
			intent.setAction (Intent.ACTION_SEND);
			intent.setType ("*/*");
			intent.putExtra (Intent.EXTRA_STREAM, Uri.fromFile (new File (sendPath)));
			intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
			if (intent.resolveActivity (getPackageManager ()) != null)
				startActivity (Intent.createChooser (intent, getString (R.string.D_T_Chooser_SendImage)));
			else
				showToast (getString (R.string.T_No_Sending_App_Found));
			}
		catch (Exception e)
			{ showToast (getString (R.string.T_No_Sending_App_Found)); }
		}

	// reloads time, position and dedicated state once the GPS service has taken the position

	private void refreshFromTrip ()
		{
		// Reads the status of trip row 1; only a positive updated value together with status
		// position_taken reloads time, position and dedicated flag from the waypoint row. Errors
		// end the refresh silently.
		SQLiteDatabase database = ((App) getApplication ()).getDatabase ().getWritableDatabase ();
		if (database != null)
			{
			database.beginTransaction ();
			try
				{
				Cursor statusQuery = database.rawQuery ("SELECT updated, update_status, update_time FROM trip WHERE id=1 LIMIT 1", null);
				boolean askForPosition = false;
				// checks if an update with a taken position has been signalled
				if (statusQuery.moveToFirst ())
					if ((statusQuery.getInt (statusQuery.getColumnIndex ("updated")) > 0) && (statusQuery.getString (statusQuery.getColumnIndex ("update_status")).equals ("position_taken")))
						askForPosition = true;
				statusQuery.close ();

				// situation analysis and corresponding actions
				if (askForPosition) // signalled so gets time position and dedicated fields from waypoint table
					{
					// get waypoint data
					Cursor wpQuery = database.rawQuery ("SELECT * FROM " + LogDbHelper.tableNameForId (routeId) + " WHERE id=" + String.valueOf (waypointId) + " LIMIT 1", null);
					int wpTimeIndex = wpQuery.getColumnIndex ("time");
					int wpTzoneIndex = wpQuery.getColumnIndex ("tzone");
					int wpLongitudeIndex = wpQuery.getColumnIndex ("lng");
					int wpLatitudeIndex = wpQuery.getColumnIndex ("lat");
					int wpDedicatedIndex = wpQuery.getColumnIndex ("wp_dedicated");
					if (wpQuery.moveToFirst ())
						{
						timeMillis = wpQuery.getLong (wpTimeIndex);
						timezoneId = wpQuery.getString (wpTzoneIndex).trim ();
						updateTimeDisplay ();
						longitude = wpQuery.getDouble (wpLongitudeIndex);
						latitude = wpQuery.getDouble (wpLatitudeIndex);
						final String [] positionStrings = NavFormat.formatCoordinates (latitude, longitude, positionUnit, language, false);
						if (positionStrings [1].equals (""))
							positionText.setText (positionStrings [0]);
						else
							positionText.setText (positionStrings [0] + "\n" + positionStrings [1]);
						dedicatedStatus = wpQuery.getInt (wpDedicatedIndex);
						// The box is only ever checked here, never cleared, and once the status is
						// no longer 3 it is unlocked and broadcasts are no longer needed.
						if (dedicatedStatus > 0)
							dedicatedCheckBox.setChecked (true);
						if (dedicatedStatus != 3)
							{
							dedicatedCheckBox.setEnabled (true);
							unregisterGpsReceiver (); //receiver no longer needed if GPS not accessed
							}
						showToast (getString (R.string.UM_position_taken));
						}
					wpQuery.close ();
					}
				database.setTransactionSuccessful ();
				}
			catch (Exception e)
				{ /*no action needed*/ }
			finally
				{ database.endTransaction (); }
			}
		}

	/**
	 * The flag prevents a second registration of the same receiver, which would leave one
	 * registration behind after unregisterGpsReceiver.
	 */
	private void registerGpsReceiver ()
		{
		if (!gpsReceiverRegistered)
			{
  		IntentFilter gpsFilter = new IntentFilter ();
			gpsFilter.addAction ("ldl_bc-to-main");
			registerReceiver (gpsReceiver, gpsFilter);
			gpsReceiverRegistered = true;
			}
		}

 	/**
 	 * Only the gps_service extra with the value updated triggers a reload; other broadcasts on the
 	 * same action are ignored.
 	 */
 	private BroadcastReceiver gpsReceiver = new BroadcastReceiver ()
		{
		@Override
		public void onReceive (Context context, Intent intent)
			{
			if (intent.getStringExtra ("gps_service") != null)
				{
				if (intent.getStringExtra ("gps_service").equals ("updated"))
					refreshFromTrip ();
				}
			}
		};

	/**
	 * Name and description are always written. The flag is written only while the box is enabled:
	 * checked writes 2 unless the status is already 3 or more, unchecked writes 0. Sailing columns
	 * are written only in sailing mode.
	 */
	private void saveWaypoint ()
		{
		SQLiteDatabase database = ((App) getApplication ()).getDatabase ().getWritableDatabase ();
		if (database != null)
			{
			database.beginTransaction ();
			try
				{
				ContentValues aWaypoint = new ContentValues ();
				aWaypoint.put ("name", String.valueOf (nameEdit.getText ()));
				aWaypoint.put ("desc", String.valueOf (descriptionEdit.getText ()));
				if (dedicatedCheckBox.isEnabled ())
					{
					if (dedicatedCheckBox.isChecked ())
						{
						if (dedicatedStatus < 3) // else disabled because current existing manual-GPS dedicated flag value has to be synchronised
							aWaypoint.put ("wp_dedicated", "2"); // set state to dedicated and all data fields have been entered
						}
					else
						aWaypoint.put ("wp_dedicated", "0"); // means not dedicated waypoint
					}
				if (sailingMode)
					{
					aWaypoint.put ("ext_s_switch_engine", engineSwitch);
					// when writing selected foresail entries, they are added to foreSail
					String foreSailSum = foreSail;
					if (!foreSailSpecial.trim ().equals (""))
						{
						if (!foreSailSum.trim ().equals (""))
							foreSailSum = foreSailSum + ",";
						foreSailSum = foreSailSum + foreSailSpecial;
						}
					aWaypoint.put ("s_foresail", foreSailSum);
					// when writing selected mainsail entries, they are added to mainSail
					String mainSailSum = mainSail;
					if (!mainSailSpecial.trim ().equals (""))
						{
						if (!mainSailSum.trim ().equals (""))
							mainSailSum = mainSailSum + ",";
						mainSailSum = mainSailSum + mainSailSpecial;
						}
					aWaypoint.put ("s_mainsail", mainSailSum);
					aWaypoint.put ("s_winddir", windDir);
					aWaypoint.put ("s_windstr", windStr);
					aWaypoint.put ("s_windstrb", windStrB);
					aWaypoint.put ("s_seastate", seaState);
					aWaypoint.put ("s_cloudage", cloudage);
					aWaypoint.put ("s_weather", weather);
					aWaypoint.put ("s_temp", temperature);
					aWaypoint.put ("s_pres", pressure);
					}
				String [] wWidArguments = {String.valueOf (waypointId)};
				database.update (LogDbHelper.tableNameForId (routeId), aWaypoint, "id=?", wWidArguments);
				database.setTransactionSuccessful ();
				}
			catch (Exception e)
				{ /*no action needed*/ }
			finally
				{ database.endTransaction (); }
			}
		}

	/**
	 * The chosen list index plus one gives the option number saveTemplate uses: 1 keeps the
	 * waypoint name, 2 leaves it out, and 3, offered only in sailing mode, also leaves out the
	 * description.
	 */
	private void exportTemplate ()
		{
		if (requestPermissionFor (106)) //106 value has no purpose except being individual for this request to pass different data to function onRequestPermissionsResult
			{
			CharSequence[] options = {getString (R.string.CM_Template_Export_All), getString(R.string.CM_Template_Export_Without_Name)};
			CharSequence[] optionsSail = {getString (R.string.CM_Template_Export_All_Sail), getString (R.string.CM_Template_Export_Without_Name_Sail), getString (R.string.CM_Template_Export_Logbook_Only)};
			CharSequence[] usedOptions = options;
			if (sailingMode)
				usedOptions = optionsSail;
			AlertDialog.Builder optionsDialog = new AlertDialog.Builder (this);
			optionsDialog.setTitle (R.string.D_T_Template_Export_Options).setItems (usedOptions, new DialogInterface.OnClickListener ()
				{
				public void onClick (DialogInterface dialog, int what)
					{
					showSaveTemplateDialog (what + 1);
					dialog.dismiss ();
					}
				}
			);
			optionsDialog.setNegativeButton (R.string.Cancel,null);
			optionsDialog.show ();
			}
		}

	/**
	 * Removes the last entry and its file, then stores the shorter list; errors, such as an empty
	 * list, are swallowed.
	 */
	protected void discardLastPhoto ()
		{
		try
			{
			BitmapLoader.deletePhoto (this, photoFolder, photos.get (photos.size () - 1), false);
			photos.remove (photos.size () - 1);
			savePhotoList (true, false);
			}
		catch (Exception e)
			{ /* no action needed */ }
		}

	/**
	 * With an empty timezone the device offset at the waypoint's own time is shown, so daylight
	 * saving at that moment counts. Example: 19800000 ms gives 5 hours and 30 minutes, shown as
	 * UTC+05:30; -12600000 ms gives UTC-03:30.
	 */
	private void updateTimeDisplay ()
		{
		timeText.setText (NavFormat.formatDateTime (timeMillis, timezoneId, dateTimeUnit, false, true, false));
		if (timezoneId.trim ().equals (""))
			{
			int offsetFromUtcInMillisecs = TimeZone.getDefault ().getOffset (timeMillis); // gives the current device timezone offset, including it's daylight savings correction at that moment
			String tzSign = (offsetFromUtcInMillisecs >= 0) ? "+" : "-";
			int tzHours = Math.abs (offsetFromUtcInMillisecs) / 3600000;
			int tzMinutes = Math.abs (offsetFromUtcInMillisecs) / 60000 % 60;
			String tzDigitString = String.format ("%s%02d:%02d", tzSign, tzHours, tzMinutes);
			timezoneText.setText (getString (R.string.WP_Device_Timezone) + " (UTC" + tzDigitString + ")");
			}
		else
			timezoneText.setText ("UTC" + timezoneId);
		}

	/**
	 * Names are limited to 30 characters and start as the waypoint name. The keyboard is forced
	 * open when the field gains focus, since the activity keeps it hidden by default.
	 */
	private void showSaveTemplateDialog (final int what)
		{
		AlertDialog.Builder renderTemplateDialog = new AlertDialog.Builder (this);
		renderTemplateDialog.setTitle (getString (R.string.D_T_Logbook_Template_Name));

		final EditText input = new EditText (this);
		input.setInputType (InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		InputFilter[] filterArray = new InputFilter [1];
		filterArray [0] = new InputFilter.LengthFilter (30);
		input.setFilters (filterArray);
		input.setGravity (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		input.setText (String.valueOf (nameEdit.getText ())); // sets waypoint name as default start point for template naming
		input.setSelection (input.getText ().length ());
		renderTemplateDialog.setView (input);
		input.setOnFocusChangeListener (new View.OnFocusChangeListener ()
			{
			@Override
			public void onFocusChange (View v, boolean hasFocus)
				{
				if (hasFocus)
					((InputMethodManager) v.getContext ().getSystemService (Context.INPUT_METHOD_SERVICE)).toggleSoftInput (InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		);
		renderTemplateDialog.setPositiveButton (R.string.OK, new DialogInterface.OnClickListener ()
			{
			public void onClick (DialogInterface dialog, int whichButton)
				{
				saveTemplate (input.getText ().toString (), what);
				dialog.dismiss ();
				}
			}
		);
		renderTemplateDialog.setNegativeButton (R.string.Cancel, null);
		renderTemplateDialog.show ();
	}

	/**
	 * Key and display arrays are parallel by index; the current key sets the highlighted row and
	 * the clicked index goes to setEngineIndex.
	 */
	private void showEngineDialog ()
		{
		final String[] engineKey = getResources ().getStringArray (R.array.wp_s_DB_engine);
		final String[] engineDisplayNames = getResources ().getStringArray (R.array.wp_s_R_engine);
		AlertDialog.Builder setEngineDialog = new AlertDialog.Builder (this);
		setEngineDialog.setTitle (getString (R.string.WP_S_Engine_T));
		setEngineDialog.setSingleChoiceItems (engineDisplayNames, NavFormat.indexOfString (engineKey, String.valueOf (engineSwitch)),
					new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int which)
							{
							setEngineIndex (which);
							dialog.dismiss ();
							}
						}
		);
		setEngineDialog.setNegativeButton (R.string.Cancel, null);
		setEngineDialog.show ();
		}

	/**
	 * The display names depend on the foresail unit but stay in the same index order as the stored
	 * keys.
	 */
	private void showForeSailDialog ()
		{
		final String[] sailKey = getResources ().getStringArray (R.array.wp_s_DB_ForeSail);
		final String[] retrievedSailNames = NavFormat.getForeSailNames (this, foreSailUnit);  //handles selected unit to return a text rendering of the foresail names
		AlertDialog.Builder setForeSailDialog = new AlertDialog.Builder (this);
		setForeSailDialog.setTitle (getString (R.string.WP_S_ForeSail_T));
		setForeSailDialog.setSingleChoiceItems (retrievedSailNames, NavFormat.indexOfString (sailKey, foreSail),
					new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int which)
							{
							setForeSailIndex (which);
							dialog.dismiss ();
							}
						}
		);
		setForeSailDialog.setNegativeButton (R.string.Cancel, null);
		setForeSailDialog.show ();
		}

	/**
	 * The choices are the current custom names merged with those from the preferences; with none a
	 * toast explains. Entries found in foreSailSelected start checked.
	 */
	private void showForeSailSpecialDialog ()
		{
		ArrayList bigList = NavFormat.mergeLists (foreSailSpecial, customForeSails);
		if (bigList.size () > 0)
			{
			AlertDialog.Builder setForeSailDialog = new AlertDialog.Builder (this);
			setForeSailDialog.setTitle (getString (R.string.WP_S_ForeSailSpecial_T));
			foreSailChecked = new boolean [bigList.size ()]; // prepares to hold the set of booleans for checked dialog items with one true/false state per entry of bigList [i]
			for (int i = 0; i < bigList.size (); i++)
				{
				if (foreSailSelected.contains (bigList.get (i)))
					foreSailChecked [i] = true;
				else
					foreSailChecked [i] = false;
				}
			setForeSailDialog.setMultiChoiceItems ((CharSequence[]) bigList.toArray (new CharSequence [bigList.size ()]), foreSailChecked,
						new DialogInterface.OnMultiChoiceClickListener ()
							{
							@Override
							public void onClick (DialogInterface dialog, int whichButton, boolean isChecked)
								{
								foreSailChecked [whichButton] = isChecked;
								}
							}
			);
			setForeSailDialog.setPositiveButton (R.string.OK,
						new DialogInterface.OnClickListener ()
							{
							@Override
							public void onClick (DialogInterface dialog, int whichButton)
								{ addSelectionToForeSailSelected (); }
							}
			);
			setForeSailDialog.setNegativeButton (R.string.Cancel, null);
			setForeSailDialog.show ();
			}
		else
			showToast (getString (R.string.T_No_Custom_Sails_defined));
		}

	/**
	 * Main sail names come directly from resources, in the same index order as the stored keys.
	 */
	private void showMainSailDialog ()
		{
		final String[] sailKey = getResources ().getStringArray (R.array.wp_s_DB_MainSail);
		final String[] retrievedSailNames = getResources ().getStringArray (R.array.wp_s_R_MainSail);
		AlertDialog.Builder setMainSailDialog = new AlertDialog.Builder (this);
		setMainSailDialog.setTitle (getString (R.string.WP_S_MainSail_T));
		// the next line sets the selection highlight
		setMainSailDialog.setSingleChoiceItems (retrievedSailNames, NavFormat.indexOfString (sailKey, mainSail),
					new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int which)
							{
							setMainSailIndex (which);
							dialog.dismiss ();
							}
						}
		);
		setMainSailDialog.setNegativeButton (R.string.Cancel, null);
		setMainSailDialog.show ();
		}

	/**
	 * Same flow as the foresail custom dialog, for main sails.
	 */
	private void showMainSailSpecialDialog ()
		{
		ArrayList bigList = NavFormat.mergeLists (mainSailSpecial, customMainSails);
		if (bigList.size () > 0)
			{
			AlertDialog.Builder setMainSailDialog = new AlertDialog.Builder (this);
			setMainSailDialog.setTitle (getString (R.string.WP_S_MainSailSpecial_T));
			mainSailChecked = new boolean[bigList.size ()]; // prepares to hold the set of booleans for checked dialog items with one true/false state per entry of bigList [i]
			for (int i = 0; i < bigList.size (); i++)
				{
				if (mainSailSelected.contains (bigList.get (i)))
					mainSailChecked [i] = true;
				else
					mainSailChecked [i] = false;
				}
			setMainSailDialog.setMultiChoiceItems ((CharSequence[]) bigList.toArray (new CharSequence [bigList.size ()]), mainSailChecked,
						new DialogInterface.OnMultiChoiceClickListener()
							{
							@Override
							public void onClick (DialogInterface dialog, int whichButton, boolean isChecked)
								{
								mainSailChecked [whichButton] = isChecked;
								}
							}
			);
			setMainSailDialog.setPositiveButton (R.string.OK,
						new DialogInterface.OnClickListener ()
							{
							@Override
							public void onClick (DialogInterface dialog, int whichButton)
								{ addSelectionToMainSailSelected (); }
							}
			);
			setMainSailDialog.setNegativeButton (R.string.Cancel, null);
			setMainSailDialog.show ();
			}
		else
			showToast (getString (R.string.T_No_Custom_Sails_defined));
		}

	/**
	 * The EXIF date is parsed with the EXIF colon layout in the device timezone; a missing or
	 * unparsable date, or one not after the epoch, leaves a question mark. When the fourth EXIF
	 * entry is non-empty, width and height are swapped before display.
	 */
	private void showPhotoInfo (int photoIndex)
		{
		String[] exifRawData = BitmapLoader.getExifInfo (photoFolder, photos.get (photoIndex));
		String[] photoInfoData = BitmapLoader.getPhotoInfo (photoFolder, photos.get (photoIndex));
		SimpleDateFormat format = new SimpleDateFormat ("yyyy:MM:dd HH:mm:ss");
		Date date = null;
		long recd = 0;
		String recordedDateTime = "?";
		try
			{
			date = format.parse (exifRawData [0]);
			recd = date.getTime ();
			if (recd > 0)
				recordedDateTime = NavFormat.formatDateTime (recd, "", dateTimeUnit, true, true, false);
			}
		catch (Exception e)
			{/*no action needed*/}
		String width = photoInfoData [2];
		String height = photoInfoData [3];
		if (!exifRawData [3].equals (""))
			{
			String tmp = width;
			width = height;
			height = tmp;
			}
		String lineSeparator = "\n";
		String infosMsg = getString (R.string.Gallery_img_infos_rec_date) + ": " + recordedDateTime + lineSeparator;
		infosMsg += getString (R.string.Gallery_img_infos_width) + ": " + width + lineSeparator;
		infosMsg += getString (R.string.Gallery_img_infos_height) + ": " + height + lineSeparator;
		infosMsg += getString (R.string.Gallery_img_infos_filesize) + ": " + photoInfoData [1] + lineSeparator;
		infosMsg += getString (R.string.Gallery_img_infos_photo_folder) + ": " + photoFolder + lineSeparator;
		infosMsg += getString (R.string.Gallery_img_infos_filename) + ": " + photoInfoData [0];		
		AlertDialog.Builder infoDialog = new AlertDialog.Builder (this);
		infoDialog.setTitle (R.string.D_T_photo_infos);
		infoDialog.setMessage (infosMsg);
		infoDialog.setPositiveButton (R.string.OK, null);
		infoDialog.show ();
		}

	/**
	 * Accepts signed whole numbers of at most three characters, such as -12 or 104. Fahrenheit
	 * mode shows the stored Celsius value converted and converts the entry back in setTempValue.
	 */
	private void showTemperatureDialog ()
		{
		AlertDialog.Builder showTemperatureDialog = new AlertDialog.Builder (this);
		InputFilter[] filterArray = new InputFilter [1];
		final EditText input = new EditText (this);
		input.setInputType (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		filterArray [0] = new InputFilter.LengthFilter (3); // at most three characters, sign included
		input.setFilters (filterArray);
		input.setGravity (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		if (temperatureUnit == 1)
			{
			showTemperatureDialog.setTitle (getString (R.string.WP_S_Temp_F_T));
			input.setText (NavFormat.toFahrenheit (temperature));
			}
		else
			{
			showTemperatureDialog.setTitle (getString (R.string.WP_S_Temp_C_T));
			input.setText (NavFormat.roundNumericString (temperature));
			}
		input.setSelection (input.getText ().length ());
		showTemperatureDialog.setView (input);
		input.setOnFocusChangeListener (new View.OnFocusChangeListener ()
			{
			@Override
			public void onFocusChange (View v, boolean hasFocus)
				{
				if (hasFocus)
					((InputMethodManager) v.getContext ().getSystemService (Context.INPUT_METHOD_SERVICE)).toggleSoftInput (InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		);
		showTemperatureDialog.setPositiveButton (R.string.OK, new DialogInterface.OnClickListener ()
			{
			public void onClick (DialogInterface dialog, int whichButton)
				{
				setTempValue (input.getText ().toString ());
				dialog.dismiss ();
				}
			}
		);
		showTemperatureDialog.setNegativeButton (R.string.Cancel, null);
		showTemperatureDialog.show ();
		}

	/**
	 * Accepts up to four digits in hPa, such as 1013, with no sign or decimal point; the text is
	 * stored as typed.
	 */
	private void showPressureDialog ()
		{
		AlertDialog.Builder showPressureDialog = new AlertDialog.Builder (this);
		showPressureDialog.setTitle (getString (R.string.WP_S_Pres_hPa_T));
		final EditText input = new EditText (this);
		input.setInputType (InputType.TYPE_CLASS_NUMBER);
		InputFilter[] filterArray = new InputFilter [1];
		filterArray [0] = new InputFilter.LengthFilter (4);
		input.setFilters (filterArray);
		input.setGravity (Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		input.setText (pressure);
		input.setSelection (input.getText ().length ());
		showPressureDialog.setView (input);
		input.setOnFocusChangeListener (new View.OnFocusChangeListener ()
			{
			@Override
			public void onFocusChange (View v, boolean hasFocus)
				{
				if (hasFocus)
					((InputMethodManager) v.getContext ().getSystemService (Context.INPUT_METHOD_SERVICE)).toggleSoftInput (InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		);
		showPressureDialog.setPositiveButton (R.string.OK, new DialogInterface.OnClickListener ()
			{
			public void onClick (DialogInterface dialog, int whichButton)
				{
				setPressureValue (input.getText ().toString ());
				dialog.dismiss ();
				}
			}
		);
		showPressureDialog.setNegativeButton (R.string.Cancel, null);
		showPressureDialog.show ();
		}
	
	/**
	 * Weather, cloudage and sea state dialogs work alike: parallel key and name arrays, the
	 * current key highlighted, and the clicked index passed to the matching set method.
	 */
	private void showWeatherDialog ()
		{
		final String[] retrievedWeatherKeys = getResources ().getStringArray (R.array.wp_s_DB_Weather);
		final String[] retrievedWeatherNames = getResources ().getStringArray (R.array.wp_s_R_Weather);
		AlertDialog.Builder setWeatherDialog = new AlertDialog.Builder (this);
		setWeatherDialog.setTitle (getString (R.string.WP_S_Weather_T));
		setWeatherDialog.setSingleChoiceItems (retrievedWeatherNames, NavFormat.indexOfString (retrievedWeatherKeys, weather),
					new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int which)
							{
							setWeatherIndex (which);
							dialog.dismiss ();
							}
						}
		);
		setWeatherDialog.setNegativeButton (R.string.Cancel, null);
		setWeatherDialog.show ();
		}
	
	private void showCloudageDialog ()
		{
		final String[] retrievedCloudageKeys = getResources ().getStringArray (R.array.wp_s_DB_Cloudage);
		final String[] retrievedCloudageNames = getResources ().getStringArray (R.array.wp_s_D_Cloudage);
		AlertDialog.Builder setCloudageDialog = new AlertDialog.Builder (this);
		setCloudageDialog.setTitle (getString (R.string.WP_S_Cloudage_T));
		setCloudageDialog.setSingleChoiceItems (retrievedCloudageNames, NavFormat.indexOfString (retrievedCloudageKeys, cloudage),
					new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int which)
							{
							setCloudageIndex (which);
							dialog.dismiss ();
							}
						}
		);
		setCloudageDialog.setNegativeButton (R.string.Cancel, null);
		setCloudageDialog.show ();
		}

	private void showSeaStateDialog ()
		{
		final String[] retrievedSeaStateKeys = getResources ().getStringArray (R.array.wp_s_DB_SeaState);
		final String[] retrievedSeaStateNames = getResources ().getStringArray (R.array.wp_s_D_SeaState);
		AlertDialog.Builder setSeaStateDialog = new AlertDialog.Builder (this);
		setSeaStateDialog.setTitle (getString (R.string.WP_S_SeaState_T));
		setSeaStateDialog.setSingleChoiceItems (retrievedSeaStateNames, NavFormat.indexOfString (retrievedSeaStateKeys, seaState),
					new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int which)
							{
							setSeaStateIndex (which);
							dialog.dismiss ();
							}
						}
		);
		setSeaStateDialog.setNegativeButton (R.string.Cancel, null);
		setSeaStateDialog.show ();
		}

	/**
	 * The clicked index is turned into a stored key by setWindDirIndex.
	 */
	private void showWindDirDialog ()
		{
		final String[] windDirKeys = getResources ().getStringArray (R.array.wp_s_DB_WindDir);
		final String[] windDirNames = getResources ().getStringArray (R.array.wp_s_R_WindDir);
		AlertDialog.Builder setWindDirDialog = new AlertDialog.Builder (this);
		setWindDirDialog.setTitle (getString (R.string.WP_S_WindDir_T));
		// sets the selection highlight
		setWindDirDialog.setSingleChoiceItems (windDirNames, NavFormat.indexOfString (windDirKeys, String.valueOf (windDir)),
					new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int which)
							{
							setWindDirIndex (which);
							dialog.dismiss ();
							}
						}
		);
		setWindDirDialog.setNegativeButton (R.string.Cancel, null);
		setWindDirDialog.show ();
		}

	/**
	 * Display names depend on the wind strength unit; the false flag selects the plain set, while
	 * the gust dialog below asks with true.
	 */
	private void showWindStrDialog ()
		{
		final String[] windStrKeys = getResources ().getStringArray (R.array.wp_s_DB_WindStr);
		final String[] windStrNames = NavFormat.getWindStrings (this, windStrengthUnit, false);
		AlertDialog.Builder setWindStrDialog = new AlertDialog.Builder (this);
		setWindStrDialog.setTitle (getString (R.string.WP_S_WindStr_T));
		setWindStrDialog.setSingleChoiceItems (windStrNames, NavFormat.indexOfString (windStrKeys, windStr),
					new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int which)
							{
							setWindStrIndex (which);
							dialog.dismiss ();
							}
						}
		);
		setWindStrDialog.setNegativeButton (R.string.Cancel, null);
		setWindStrDialog.show ();
		}

	private void showWindStrBDialog ()
		{
		final String[] windStrBKeys = getResources ().getStringArray (R.array.wp_s_DB_WindStrB);
		final String[] windStrBNames = NavFormat.getWindStrings (this, windStrengthUnit, true);
		AlertDialog.Builder setWindStrBDialog = new AlertDialog.Builder (this);
		setWindStrBDialog.setTitle (getString (R.string.WP_S_WindStrB_T));
		setWindStrBDialog.setSingleChoiceItems (windStrBNames, NavFormat.indexOfString (windStrBKeys, windStrB),
					new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int which)
							{
							setWindStrBIndex (which);
							dialog.dismiss ();
							}
						}
		);
		setWindStrBDialog.setNegativeButton (R.string.Cancel, null);
		setWindStrBDialog.show ();
		}

	/**
	 * Choosing the zone already in use does nothing; a different one is applied only after
	 * confirmation and is written at once by changeTimezone.
	 */
	private void showTimezoneDialog (int position)
		{
		final String zone = getResources ().getStringArray (R.array.Vtimezones) [position].trim ();
		if (!zone.equals (timezoneId))
			{
			AlertDialog.Builder setTimezoneDialog = new AlertDialog.Builder (this);
			setTimezoneDialog.setTitle (R.string.D_T_Set_Timezone);
			setTimezoneDialog.setMessage (R.string.D_M_Set_Timezone);
			setTimezoneDialog.setPositiveButton (R.string.OK, new DialogInterface.OnClickListener ()
				{
				public void onClick (DialogInterface dialog, int whichButton)
					{
					changeTimezone (zone);
					}
				}
			);
			setTimezoneDialog.setNegativeButton (R.string.Cancel, null);
			setTimezoneDialog.show ();
			}
		}

	// sailing values: the DB arrays hold the stored keys, index 0 means not applicable

	private void setSeaStateIndex (int value)
		{
		// Index 0 is the not applicable entry: it shows the plain button and, unlike any other
		// choice, does not check the dedicated box.
		seaState = getResources ().getStringArray (R.array.wp_s_DB_SeaState) [value];      // the resource string array MUST be in this case given as a constant to avoid localisations at this place
		setSeaStateText (value);
		if (value != 0)
			markDedicated ();
		}

	private void setSeaStateText (int index)
		{
		if (index == 0)
			{
			seaStateButton.setText (getString (R.string.WP_S_not_applicable));
			seaStateButton.setBackgroundResource (R.drawable.sel_blogbookentry);
			}
		else
			{
			String[] seaStateNames = getResources ().getStringArray (R.array.wp_s_R_SeaState);
			seaStateButton.setText (seaStateNames [index]);
			seaStateButton.setBackgroundResource (R.drawable.sel_blogbookentry_active);
			}
		}

	/**
	 * Engine keys are numeric strings, so the stored value is parsed to an int.
	 */
	private void setEngineIndex (int value)
		{
		engineSwitch = Integer.parseInt (getResources ().getStringArray (R.array.wp_s_DB_engine) [value]);
		setEngineText (value);
		if (value != 0)
			markDedicated ();
		}

	/**
	 * The background shows the on or off state for any index above zero, with -1 counted as off.
	 */
	private void setEngineText (int index)
		{
		if (index == 0)
			{
			engineButton.setText (getString (R.string.WP_S_not_applicable));
			engineButton.setBackgroundResource (R.drawable.sel_blogbookentry);
			}
		else
			{
			String[] engineNames = getResources ().getStringArray (R.array.wp_s_R_engine);
			engineButton.setText (engineNames [index]);
			if (engineSwitch == -1)
				engineButton.setBackgroundResource (R.drawable.sel_blogbookentry_engine_off);
			else
				engineButton.setBackgroundResource (R.drawable.sel_blogbookentry_engine_on);
			}
		}

	/**
	 * The foresail, main sail, wind and cloudage setters follow the same rule: store the key at
	 * the index, redraw the button, and check the dedicated box unless index 0 was chosen.
	 */
	private void setForeSailIndex (int value)
		{
		foreSail = getResources ().getStringArray (R.array.wp_s_DB_ForeSail) [value];
		setForeSailText (value);
		if (value != 0)
			markDedicated ();
		}

	private void setForeSailText (int index)
		{
		if (index == 0)
			{
			foreSailButton.setText (getString (R.string.WP_S_not_applicable));
			foreSailButton.setBackgroundResource (R.drawable.sel_blogbookentry);
			}
		else
			{
			String[] sailNames = NavFormat.getForeSailNames (this, foreSailUnit);
			foreSailButton.setText (sailNames [index]);
			foreSailButton.setBackgroundResource (R.drawable.sel_blogbookentry_active);
			}
		}

	/**
	 * Custom sail buttons show the joined names themselves, since those names have no resource
	 * entry.
	 */
	private void setForeSailSpecialText ()
		{
		if (foreSailSpecial.trim ().equals (""))
			{
			foreSailSpecialButton.setText (getString (R.string.WP_S_not_applicable));
			foreSailSpecialButton.setBackgroundResource (R.drawable.sel_blogbookentry);
			}
		else
			{
			foreSailSpecialButton.setText (foreSailSpecial);
			foreSailSpecialButton.setBackgroundResource (R.drawable.sel_blogbookentry_active);
			}
		}

	private void setMainSailIndex (int value)
		{
		mainSail = getResources ().getStringArray (R.array.wp_s_DB_MainSail) [value];
		setMainSailText (value);
		if (value != 0)
			markDedicated ();
		}

	private void setMainSailText (int index)
		{
		if (index == 0)
			{
			mainSailButton.setText (getString (R.string.WP_S_not_applicable));
			mainSailButton.setBackgroundResource (R.drawable.sel_blogbookentry);
			}
		else
			{
			String[] sailNames = getResources ().getStringArray (R.array.wp_s_R_MainSail);
			mainSailButton.setText (sailNames [index]);
			mainSailButton.setBackgroundResource (R.drawable.sel_blogbookentry_active);
			}
		}

	private void setMainSailSpecialText ()
		{
		if (mainSailSpecial.trim ().equals (""))
			{
			mainSailSpecialButton.setText (getString (R.string.WP_S_not_applicable));
			mainSailSpecialButton.setBackgroundResource (R.drawable.sel_blogbookentry);
			}
		else
			{
			mainSailSpecialButton.setText (mainSailSpecial);
			mainSailSpecialButton.setBackgroundResource (R.drawable.sel_blogbookentry_active);
			}
		}

	/**
	 * Fahrenheit input is converted with NavFormat.toCelsius so the stored value is always
	 * Celsius; a non-empty result checks the dedicated box.
	 */
	private void setTempValue (String temp)
		{
		if (temperatureUnit == 1)
			temperature = NavFormat.toCelsius (temp); // stores all data in Celsius
		else
			temperature = temp; // keeps Celsius as is
		setTempText (temperature);
		if (!temperature.equals (""))
			markDedicated ();
		}

	/**
	 * The shown value is derived from the temperature field, converted to Fahrenheit or rounded
	 * depending on the unit.
	 */
	private void setTempText (String temp)
		{
		if (temp.equals (""))
			{
			tempButton.setText (getString (R.string.WP_S_not_applicable));
			tempButton.setBackgroundResource (R.drawable.sel_blogbookentry);
			}
		else
			{
			if (temperatureUnit == 1)
				tempButton.setText (NavFormat.toFahrenheit (temperature) + " \u00b0F");
			else
				tempButton.setText (NavFormat.roundNumericString (temperature) + " \u00b0C");
			tempButton.setBackgroundResource (R.drawable.sel_blogbookentry_active);
			}
		}
	
	private void setWindDirIndex (int value)
		{
		windDir = getResources ().getStringArray (R.array.wp_s_DB_WindDir) [value];      // the resource string array MUST be in this case given as a constant to avoid localisations at this place
		setWindDirText (value);
		if (value != 0)
			markDedicated ();
		}

	private void setWindDirText (int index)
		{
		if (index == 0)
			{
			windDirButton.setText (getString (R.string.WP_S_not_applicable));
			windDirButton.setBackgroundResource (R.drawable.sel_blogbookentry);
			}
		else
			{
			String[] windDirNames = getResources ().getStringArray (R.array.wp_s_R_WindDir);
			windDirButton.setText (windDirNames [index]);
			windDirButton.setBackgroundResource (R.drawable.sel_blogbookentry_active);
			}
		}

	private void setWindStrIndex (int value)
		{
		windStr = getResources ().getStringArray (R.array.wp_s_DB_WindStr) [value];      // the resource string array MUST be in this case given as a constant to avoid localisations at this place
		setWindStrText (value);
		if (value != 0)
			markDedicated ();
		}

	private void setWindStrText (int index)
		{
		if (index == 0)
			{
			windStrButton.setText (getString (R.string.WP_S_not_applicable));
			windStrButton.setBackgroundResource (R.drawable.sel_blogbookentry);
			}
		else
			{
			String[] windStrNames = NavFormat.getWindStrings (this, windStrengthUnit, false);
			windStrButton.setText (windStrNames [index]);
			windStrButton.setBackgroundResource (R.drawable.sel_blogbookentry_active);
			}
		}

	private void setWindStrBIndex (int value)
		{
		windStrB = getResources ().getStringArray (R.array.wp_s_DB_WindStrB) [value];
		setWindStrBText (value);
		if (value != 0)
			markDedicated ();
		}

	private void setWindStrBText (int index)
		{
		if (index == 0)
			{
			windStrBButton.setText (getString (R.string.WP_S_not_applicable));
			windStrBButton.setBackgroundResource (R.drawable.sel_blogbookentry);
			}
		else
			{
			String[] windStrBNames = NavFormat.getWindStrings (this, windStrengthUnit, true);
			windStrBButton.setText (windStrBNames [index]);
			windStrBButton.setBackgroundResource (R.drawable.sel_blogbookentry_active);
			}
		}

	private void setCloudageIndex (int value)
		{
		cloudage = getResources ().getStringArray (R.array.wp_s_DB_Cloudage) [value];
		setCloudageText (value);
		if (value != 0)
			markDedicated ();
		}

	private void setCloudageText (int index)
		{
		if (index == 0)
			{
			cloudageButton.setText (getString (R.string.WP_S_not_applicable));
			cloudageButton.setBackgroundResource (R.drawable.sel_blogbookentry);
			}
		else
			{
			String[] cloudageNames = getResources ().getStringArray (R.array.wp_s_R_Cloudage);
			cloudageButton.setText (cloudageNames [index]);
			cloudageButton.setBackgroundResource (R.drawable.sel_blogbookentry_active);
			}
		}

	/**
	 * Only checks the box; the flag reaches the database when saveWaypoint runs and the box is
	 * enabled.
	 */
	private void markDedicated ()
		{
		dedicatedCheckBox.setChecked (true); // will set up the dedicated waypoint flag
		}

	private boolean hasBarometer ()
		{
		boolean hasBarometer = false;
		if (getPackageManager ().hasSystemFeature (PackageManager.FEATURE_SENSOR_BAROMETER))
			hasBarometer = true;
		return hasBarometer;
		}

	// pressure sensor handling functions

	private SensorManager sensorManager;
	/**
	 * Counters for one automatic reading run, both reset by startPressureSensor.
	 */
	private int sensorSampleCount = 0;
	private int lastPressureTenths = 0;

	/**
	 * The sensor manager is fetched once and reused; each start clears the counters so a new run
	 * does not compare with an old reading.
	 */
	private void startPressureSensor ()
		{
		if (sensorManager == null)
			sensorManager = (SensorManager) getSystemService (Context.SENSOR_SERVICE);
		sensorSampleCount = 0;
		lastPressureTenths = 0;
		sensorManager.registerListener (pressureListener, sensorManager.getDefaultSensor (Sensor.TYPE_PRESSURE), SensorManager.SENSOR_DELAY_UI);
		}

	private void stopPressureSensor ()
		{
		if (sensorManager != null)
			sensorManager.unregisterListener (pressureListener, sensorManager.getDefaultSensor (Sensor.TYPE_PRESSURE));
		}

	/**
	 * Reads every tenth sample, sample 0 included, shows it rounded to whole hPa and stops once
	 * two of these readings agree to a tenth. Example: 1013.24 gives tenths 10132 and shows 1013;
	 * ten samples later 1013.21 rounds to 10132 again, so the run stops.
	 */
	private SensorEventListener pressureListener = new SensorEventListener ()
		{
		public void onAccuracyChanged (Sensor sensor, int accuracy)
			{/* do nothing */}
		public void onSensorChanged (SensorEvent sensorData)
			{
			float[] values = sensorData.values;
			if (sensorSampleCount % 10 == 0)	// takes the value on every tenth reading
				{
				setPressureValue (String.valueOf (Math.round (values [0])));
				if (lastPressureTenths == Math.round (values [0] * 10))
					{	// stops when two successive readings agree to a tenth
					stopPressureSensor ();
					showToast (getString (R.string.T_barometric_reading_finished));
					}
				else
					lastPressureTenths = Math.round (values [0] * 10);
				}
			sensorSampleCount += 1;
			}
		};

	/**
	 * Used both by the dialog and by the sensor listener; a non-empty value checks the dedicated
	 * box.
	 */
	private void setPressureValue (String pres)
		{
		pressure = pres;
		setPressureText (pressure);
		if (!pressure.equals (""))
			markDedicated ();
		}

	private void setPressureText (String pres)
		{
		if (pres.equals (""))
			{
			presButton.setText (getString (R.string.WP_S_not_applicable));
			presButton.setBackgroundResource (R.drawable.sel_blogbookentry);
			}
		else
			{
			presButton.setText (pres + " hPa");
			presButton.setBackgroundResource (R.drawable.sel_blogbookentry_active);
			}
		}

	private void setWeatherIndex (int value)
		{
		weather = getResources ().getStringArray (R.array.wp_s_DB_Weather) [value];      // the resource string array MUST be in this case given as a constant to avoid localisations at this place
		setWeatherText (value);
		if (value != 0)
			markDedicated ();
		}

	private void setWeatherText (int index)
		{
		if (index == 0)
			{
			weatherButton.setText (getString (R.string.WP_S_not_applicable));
			weatherButton.setBackgroundResource (R.drawable.sel_blogbookentry);
			}
		else
			{
			String[] weatherNames = getResources ().getStringArray (R.array.wp_s_R_Weather);
			weatherButton.setText (weatherNames [index]);
			weatherButton.setBackgroundResource (R.drawable.sel_blogbookentry_active);
			}
		}

	/**
	 * Guarded by the flag, so a second call or a call before registration does nothing.
	 */
	private void unregisterGpsReceiver ()
		{
		if (gpsReceiverRegistered)
			{
			unregisterReceiver (gpsReceiver);
			gpsReceiverRegistered = false;
			}
		}

	/**
	 * Removes the file first and then the reference, showing only the deleted toast rather than
	 * the removed one.
	 */
	private void deletePhoto (int photoIndex)
		{
		BitmapLoader.deletePhoto (this, photoFolder, photos.get (photoIndex), true);
		removePhotoAt (photoIndex, false);
		showToast (getString (R.string.T_photo_deleted));
		}

	private void confirmDeletePhoto (final int photoIndex)
		{
		AlertDialog.Builder confirmDeletePhoto = new AlertDialog.Builder (this);
		confirmDeletePhoto.setTitle (R.string.D_T_photo_delete_photo);
		confirmDeletePhoto.setMessage (R.string.D_M_photo_delete_photo);
		confirmDeletePhoto.setPositiveButton (R.string.OK,
					new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int whichButton)
							{ deletePhoto (photoIndex); }
						}
		);
		confirmDeletePhoto.setNegativeButton (R.string.Cancel, null);
		confirmDeletePhoto.show ();
		}

	private void confirmRemovePhotoRef (final int photoIndex)
		{
		AlertDialog.Builder confirmPhotoRemove = new AlertDialog.Builder (this);
		confirmPhotoRemove.setTitle (R.string.D_T_photo_remove_photo_ref);
		confirmPhotoRemove.setMessage (R.string.D_M_photo_remove_photo_ref);
		confirmPhotoRemove.setPositiveButton (R.string.OK,
					new DialogInterface.OnClickListener ()
						{
						public void onClick (DialogInterface dialog, int whichButton)
							{ removePhotoAt (photoIndex, true); }
						}
		);
		confirmPhotoRemove.setNegativeButton (R.string.Cancel, null);
		confirmPhotoRemove.show ();
		}

	/**
	 * Moves the entry to a lower list index. Since the strip draws the list from last to first,
	 * that entry moves one place to the right on screen. Example: a, b, c with index 2 becomes a,
	 * c, b.
	 */
	private void movePhotoLeft (int photoIndex)
		{
		if (photos.size () > 1 && photoIndex > 0)
			{
			String tempRef = photos.get (photoIndex);
			photos.remove (photoIndex);
			photos.add (photoIndex - 1, tempRef);
			savePhotoList (true, false);
			refreshPhotoSlider ();
			}
		else
			showToast (getString (R.string.T_image_cannot_be_moved));
		}

	/**
	 * The opposite of movePhotoLeft: the entry moves to a higher list index, one place to the left
	 * on screen.
	 */
	private void movePhotoRight (int photoIndex)
		{
		if (photos.size () > 1 && photoIndex < photos.size () - 1)
			{
			String tempPhoto = photos.get (photoIndex);
			photos.remove (photoIndex);
			photos.add (photoIndex + 1, tempPhoto);
			savePhotoList (true, false);
			refreshPhotoSlider ();
			}
		else
			showToast (getString (R.string.T_image_cannot_be_moved));
		}

	/**
	 * Drops only the reference; the file stays in the photo folder unless the caller deletes it.
	 */
	private void removePhotoAt (int idx, boolean showFeedback)
		{
		photos.remove (idx);
		savePhotoList (true, false);
		refreshPhotoSlider ();
		if (showFeedback)
			showToast (getString (R.string.T_photo_removed));
		}

	/**
	 * The screenshot is taken from the screenshots folder under the app folder on external
	 * storage, copied into the photo folder, and deleted from its source only after the copy
	 * succeeded.
	 */
	public void importScreenshot (String pfileName)
		{
		if (!pfileName.equals (""))
			{
			try
				{
				File from = new File (Environment.getExternalStorageDirectory ().getAbsolutePath () + ExportFiles.getFreeAppFolderName () + "/screenshots", pfileName);
				if (from.exists ())
					{
					Uri uri = Uri.parse ("file://" + from.getAbsolutePath ());
					String pfn = BitmapLoader.copyUriToFile (getApplicationContext (), photoFolder, uri, routeId, waypointId);
					if (!pfn.equals (""))
						{
						from.delete ();
						addPhotoFromPath (pfn);
						}
					else
						showToast (getString (R.string.T_photo_could_not_copy_file));
					}
				else
					showToast (getString (R.string.T_screenshot_import_failed));
				}
			catch (Exception e)
				{ showToast (getString (R.string.T_screenshot_import_failed)); }
			}
		else
			showToast (getString (R.string.T_Could_not_save_screenshot));
		}

	/**
	 * The name comes from the DISPLAY_NAME column and, failing that, from the last path segment: a
	 * path ending in /pics/img.jpg gives img.jpg. An import starts only with a non-empty name.
	 */
	public void importPhotoUri (Uri pfuri)
		{
		String name;
		String[] nonNativeProjection = {OpenableColumns.DISPLAY_NAME}; // needed to import from content providers
		Cursor cursor = getContentResolver ().query (pfuri, nonNativeProjection, null, null, null);
		if (cursor != null)
			{
			try
				{
				if (cursor.moveToFirst () && cursor.getString (0) != null)
					name = cursor.getString (0);
				else
					name = "";
				}
			finally
				{ cursor.close (); }
			}
		else
			name = "";
		if (name.equals ("") && pfuri.getPath () != null)
			{
			name = pfuri.getPath ();
			int cut = name.lastIndexOf ('/');
			if (cut != -1)
				name = name.substring (cut + 1); // gets just the file name
			}
		if (!name.equals (""))
			startImportTask (pfuri, name);
		else
			showToast (getString (R.string.T_photo_could_not_access_image_file));
		}

	/**
	 * A new import is ignored while the previous task is still running.
	 */
	private void startImportTask (Uri uri, String name)
		{
		if (imageLoadTask == null || imageLoadTask.getStatus () != AsyncTask.Status.RUNNING)
			{
			imageLoadTask = new ImageLoadTask (getApplicationContext (), uri, name);
			imageLoadTask.execute (new Integer [0]);
			}
		}

	/**
	 * Needs a view attached to the window so that its window token is valid.
	 */
	private void hideKeyboard (View view)
		{
		((InputMethodManager) getSystemService (Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow (view.getWindowToken (), 0);
		}

	private void showToast (String text)
		{
		Toast.makeText (this, text, Toast.LENGTH_LONG).show ();
		}

	// speech input

	private void showSpeechHintOrStart ()
		{
		// The hint is shown while the preference is yes, the default when unset; the checkbox
		// stores the choice as soon as it changes.
		String showHint = "yes";
		try
			{ showHint = PreferenceManager.getDefaultSharedPreferences (this).getString ("showReportSpeechInputHint", "yes"); }
		catch (Exception e)
			{ /*no action needed*/ }
		if (showHint.equals ("yes"))
			{
			View checkBoxView = getLayoutInflater ().inflate (R.layout.alertdialogcheckbox, null);
			((CheckBox) checkBoxView.findViewById (R.id.AdCheckbox)).setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener ()
				{
				@Override
				public void onCheckedChanged (CompoundButton button, boolean isChecked)
					{ saveSpeechHintPref (isChecked); }
				}
			);
			((TextView) checkBoxView.findViewById (R.id.AdCheckboxText)).setText (R.string.Do_not_show_again);
			AlertDialog.Builder hintDialog = new AlertDialog.Builder (this);
			hintDialog.setTitle (R.string.D_T_WP_DESC_Show_Speech_Input_Hint);
			hintDialog.setMessage (R.string.D_M_WP_DESC_Show_Speech_Input_Hint);
			hintDialog.setPositiveButton (R.string.OK, new DialogInterface.OnClickListener ()
				{
				public void onClick (DialogInterface dialog, int whichButton)
					{ startSpeechRecognition (); }
				}
			);
			hintDialog.setNegativeButton (R.string.Cancel, null);
			hintDialog.setView (checkBoxView);
			AlertDialog dialog = hintDialog.create ();
			dialog.show ();
			try
				{  // lets the checkbox layout use the full dialog width
				// Widens the checkbox layout to the dialog width; if the view tree differs, the
				// exception is ignored and the default layout stays.
				View parent = (View) dialog.findViewById (R.id.AdLayout).getParent ().getParent ();
				if (parent != null)
					parent.setLayoutParams (new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			catch (Exception e)
				{ /*no action needed*/ }
			}
		else
			startSpeechRecognition ();
		}

	/**
	 * The locale string is changed to tag form, e.g. en_US becomes en-US, and its first two
	 * letters give the language passed on for the additional languages. A tag shorter than two
	 * characters leaves the prefix empty and that extra unset.
	 */
	private void startSpeechRecognition ()
		{
		Intent intent = new Intent (RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra (RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		String localeTag = Locale.getDefault ().toString ().replace ("_", "-");
		intent.putExtra (RecognizerIntent.EXTRA_LANGUAGE, localeTag);
		String languagePrefix = "";
		try
			{ languagePrefix = localeTag.substring (0, 2); }
		catch (Exception e)
			{ /*no action needed*/ }
		if (!languagePrefix.equals (""))
			intent.putExtra ("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", getAdditionalLanguages (languagePrefix));
		intent.putExtra (RecognizerIntent.EXTRA_PROMPT, "Say something!");
		intent.putExtra (RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
		try
			{ startActivityForResult (intent, speechRequestCode); }
		catch (ActivityNotFoundException e)
			{ showToast ("Sorry! Your device doesn't support speech input"); }
		}

	// returns the two letter codes of the device languages, or the given one on older devices
	@TargetApi (24)
	public String[] getAdditionalLanguages (String defaultLanguage)
		{
		// On API 24 and later each device locale gives its first two characters, so en_GB and
		// de_DE give en and de; a locale too short for that yields an empty entry. Older versions
		// get only the given language.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
			LocaleList locales = LocaleList.getDefault ();
			String[] languages = new String [locales.size ()];
			for (int i = 0; i < locales.size (); i++)
				{
				try
					{ languages [i] = locales.get (i).toString ().substring (0, 2); }
				catch (Exception e)
					{ languages [i] = ""; }
				}
			return languages;
			}
		return new String[] {defaultLanguage};
		}

	/**
	 * The add button appends the text and a full stop, inserting a space if the description does
	 * not already end in one: Wind rising plus reef gives Wind rising reef., and an empty
	 * description gives just reef.
	 */
	private void showTextResult (final String text)
		{
		AlertDialog.Builder resultDialog = new AlertDialog.Builder (this);
		resultDialog.setTitle ("Text Result");
		resultDialog.setMessage (text);
		resultDialog.setPositiveButton ("add", new DialogInterface.OnClickListener ()
			{
			public void onClick (DialogInterface dialog, int whichButton)
				{
				String current = descriptionEdit.getText ().toString ();
				String base = (current.length () >= 1 && !current.substring (current.length () - 1).equals (" ")) ? current + " " : current;
				descriptionEdit.setText (base + text + ".");
				descriptionEdit.setSelection (descriptionEdit.getText ().length ());
				descriptionEdit.requestFocus ();
				}
			}
		);
		resultDialog.setNeutralButton ("again", new DialogInterface.OnClickListener ()
			{
			public void onClick (DialogInterface dialog, int whichButton)
				{ startSpeechRecognition (); }
			}
		);
		resultDialog.setNegativeButton (R.string.Cancel, null);
		resultDialog.show ();
		}

	/**
	 * commit writes the preference synchronously before returning.
	 */
	private void saveSpeechHintPref (boolean isChecked)
		{
		SharedPreferences sharedPrfs = PreferenceManager.getDefaultSharedPreferences (this);
		SharedPreferences.Editor editSharedPrfs = sharedPrfs.edit ();
		if (isChecked)
			editSharedPrfs.putString ("showReportSpeechInputHint", "no");
		else
			editSharedPrfs.putString ("showReportSpeechInputHint", "yes");
		editSharedPrfs.commit ();
		}

	/**
	 * Builds the template text with one #key: line per value, the description last, because
	 * loadTemplate reads everything after its prefix as description. Option 1 includes the
	 * waypoint name and option 3 leaves out the description. writeTemplate returns 1 when the file
	 * exists, 2 when saved; after confirmation the same text is written again with replacing
	 * allowed.
	 */
	private void saveTemplate (String fileName, int what)
		{
		StringBuilder data = new StringBuilder ();
		data.append ("#tpl:" + "wp");
		data.append ('\n');
		data.append ("#name:" + fileName);
		if (what < 2)
			{	//only option 1 includes the waypoint name
			data.append ('\n');
			data.append ("#wpName:" + String.valueOf (nameEdit.getText ()));
			}
		if (sailingMode)
			{
			data.append ('\n');
			data.append ("#sEngineSwitchState:" + String.valueOf (engineSwitch));
			data.append ('\n');
			// when writing selected foresail entries, they are added to foreSail
			String foreSailSum = foreSail;
			if (!foreSailSpecial.trim ().equals (""))
				{
				if (!foreSailSum.trim ().equals (""))
					foreSailSum = foreSailSum + ",";
				foreSailSum = foreSailSum + foreSailSpecial;
				}
			data.append ("#sForeSail:" + foreSailSum);
			data.append ('\n');
			// when writing selected mainsail entries, they are added to mainSail
			String mainSailSum = mainSail;
			if (!mainSailSpecial.trim ().equals (""))
				{
				if (!mainSailSum.trim ().equals (""))
					mainSailSum = mainSailSum + ",";
				mainSailSum = mainSailSum + mainSailSpecial;
				}
			data.append ("#sMainSail:" + mainSailSum);
			data.append ('\n');
			data.append ("#sWindDir:" + windDir);
			data.append ('\n');
			data.append ("#sWindStr:" + windStr);
			data.append ('\n');
			data.append ("#sWindStrB:" + windStrB);
			data.append ('\n');
			data.append ("#sSeaState:" + seaState);
			data.append ('\n');
			data.append ("#sCloudage:" + cloudage);
			data.append ('\n');
			data.append ("#sWeather:" + weather);
			data.append ('\n');
			data.append ("#sTemp:" + temperature);
			data.append ('\n');
			data.append ("#sPres:" + pressure);
			}
		if (what < 3)
			{  // option 3 leaves out the description
				data.append ('\n');
				data.append ("#description:" + descriptionEdit.getText ());
			}
		String writeTemplate = data.toString ();
		int fileReplacePermission = ExportFiles.writeTemplate ("wp", 1, fileName, writeTemplate, false);  //wp=Waypoint template, false=do not replace an existing file
		if (fileReplacePermission == 1)
			{  //template already exists
			final String fName = fileName;
			final String wr = writeTemplate;
			AlertDialog.Builder fileExistsDialog = new AlertDialog.Builder (this);
			fileExistsDialog.setTitle (R.string.D_T_Template_already_exists);
			fileExistsDialog.setMessage (R.string.D_M_Template_already_exists);
			fileExistsDialog.setPositiveButton (R.string.OK, new DialogInterface.OnClickListener ()
				{
				public void onClick (DialogInterface dialog, int whichButton)
					{
					if (ExportFiles.writeTemplate ("wp", 1, fName, wr, true) == 2)
						{  // true=new file may replace existing
						showToast (getString (R.string.T_template_saved_successfully));
						}
					else
						showToast (getString (R.string.T_could_not_save_template));
					}
				}
				);
			fileExistsDialog.setNegativeButton (R.string.Cancel, null);
			fileExistsDialog.show ();
			}
		else
			{
			if (fileReplacePermission == 2)
				showToast (getString (R.string.T_template_saved_successfully));
			else
				showToast (getString (R.string.T_could_not_save_template));
			}
		}

	/**
	 * Copies the picked image into the photo folder on a background thread, using the activity's
	 * photoFolder and ids, and then adds it to the list on the UI thread through addPhotoFromPath.
	 */
	public class ImageLoadTask extends AsyncTask<Integer, Integer, String>
		{
		// Async task to copy a picked image into the photo folder

		Uri uri;

		ImageLoadTask (Context cntx, Uri uri, String name)
			{ this.uri = uri; }

		@Override
		protected void onPreExecute ()
			{ setProgressVisible (true); }

		@Override
		protected String doInBackground (Integer... whatever)
			{
			// An empty path is returned when the copy throws, which addPhotoFromPath reports as a
			// failed copy.
			String pfn = "";
			try
				{ pfn = BitmapLoader.copyUriToFile (getApplicationContext (), photoFolder, uri, routeId, waypointId); }
			catch (Exception e)
				{/*no action needed*/}
			return pfn;
			}

		@Override
		protected void onPostExecute (String pfn)
			{
			setProgressVisible (false);
			addPhotoFromPath (pfn);
			}

		@Override
		protected void onCancelled ()
			{/*do nothing*/}

		}

	// support to manage permissions for newer Android versions
	@TargetApi (23)
	public boolean requestPermissionFor (int code)
		{
		// Returns true when the storage permission is held or the API level is below 23. Otherwise
		// it starts a request under the given code and returns false, so the caller stops and
		// onRequestPermissionsResult resumes by that code.
		boolean permissionAllowed = false;
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (checkSelfPermission (Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
			{
			shouldShowRequestPermissionRationale (Manifest.permission.WRITE_EXTERNAL_STORAGE);
			requestPermissions (new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
			}
		else
			permissionAllowed = true;
		return permissionAllowed;
		}

	/**
	 * Called by the import task before and after the copy, both on the UI thread.
	 */
	public void setProgressVisible (boolean isVisible)
		{
		progressBar.setVisibility (isVisible ? View.VISIBLE : View.GONE);
		}
	}
