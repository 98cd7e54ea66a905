/*
 * Runs the main screen of a GPS logbook: four tabs (trip, routes, route, waypoints) filled by
 * background loaders, and a control panel that starts logging, tracking, waypoints and GPS
 * initialization through LogAlarms and the Sgps service. Code that changes data clears entries of
 * tabLoaded and calls refreshTabs, which starts the loader of the visible tab only. Broadcasts
 * with action ldl_bc-to-main reach serviceReceiver, which updates the run-state flags and buttons.
 * Exports run in inner AsyncTasks that toggle the progress bar and then offer open or send
 * dialogs. Permission requests carry codes that onRequestPermissionsResult maps back to the action
 * to repeat.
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
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.ldlogFree.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Main activity of the app.
 */
public class Amain extends Activity {

	/** Recalculates the statistics of a route in the background. */
	public class RouteRecalcTask extends AsyncTask<Integer, Integer, Integer> {
		/**
		 * Route id whose statistics are recomputed. A value of 0 or less skips the database work,
		 * yet onPostExecute still clears every tab flag and refreshes the visible tab, so a
		 * recalculation with id 0 acts as a plain reload.
		 */
		int tripId = 0;
		/**
		 * Whether a toast follows the refresh. handleLogAction passes true when recalculation is
		 * picked from a menu; the waypoint edit result and the waypoint delete pass false, so
		 * those recalculations finish without a message.
		 */
		boolean notify = false;

		RouteRecalcTask(int id, boolean wasNeeded) {
			super();
			tripId = id;
			notify = wasNeeded;
		}

		@Override
		protected Integer doInBackground(Integer... unused) {
			if (tripId > 0) {
				// Runs on the worker thread with the writable database. sailingMode is read from
				// the activity field at this moment, not copied in the constructor, so it reflects
				// the value current when the work starts.
				TripDatabase.updateRouteStats(
						((App) Amain.this.getApplication()).getDatabase().getWritableDatabase(), tripId, sailingMode);
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer x) {
			// All four flags are cleared so every tab reloads the next time it is shown;
			// refreshTabs then starts the loader of the tab on screen right away.
			clearTabLoadedFlags();
			setProgressVisible(false);
			refreshTabs();
			if (notify) {
				showToast(getString(R.string.T_Recalculating_Route));
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/** Creates a zip file in the background and shares it afterwards. */
	public class ZipExportTask extends AsyncTask<Integer, Integer, String> {
		String sourcePath;
		String fileName;

		/**
		 * startZipTask passes its two arguments straight through, first into sourcePath and second
		 * into fileName. Both callers hand over the report file name first and a path built from
		 * it second.
		 */
		ZipExportTask(String dir, String fName) {
			super();
			sourcePath = dir;
			fileName = fName;
		}

		@Override
		protected String doInBackground(Integer... unused) {
			// An empty string is the failure marker: it stays empty when zipDirectory throws,
			// because the exception is swallowed here, and onPostExecute tests for it to choose
			// the failure toast.
			String zipPath = "";
			try {
				zipPath = ZipExporter.zipDirectory(sourcePath, fileName);
			} catch (Exception ignored) {
			}
			return zipPath;
		}

		@Override
		protected void onPreExecute() {
			// Shown on the UI thread before the worker runs; onPostExecute hides it again in both
			// the success and the failure branch.
			setProgressVisible(true);
		}

		@Override
		protected void onPostExecute(String filePath) {
			setProgressVisible(false);
			if (!filePath.equals("")) {
				showToast(getString(R.string.T_CSV_Zip_File_created));
				// Sharing starts only after the success toast; the path returned by zipDirectory
				// is the file placed in the send chooser.
				shareZipFile(filePath);
			}
			else {
				showToast(getString(R.string.T_CSV_Zip_File_could_not_be_created));
			}
		}

		@Override
		protected void onCancelled() {
		}
	}


    // create trip report or CSV reports task
    public class ReportExportTask extends AsyncTask<String, String, String[]> { // arguments: input, progress, output , 

        private Context context;
        private int format;
		private int tripId;


        /**
         * format 3 selects the CSV export; any other value selects the trip report, where tripId
         * is handed to ExportFiles. exportReport passes its report type as format and its second
         * argument, the HTML option, as tripId.
         */
        ReportExportTask(Context context, int format, int tripId) {
            this.context=context;
            this.format=format; // 3: CSV
            this.tripId=tripId; // not used for CSV
        }

        // returns array of results { 0-result(true|false) 1-message 2-full path 3-mime type 4-file name only }
        @Override
        protected String[] doInBackground(String... params) {
           
            // The default is replaced by one of the two branches below. onPostExecute reads index
            // 1 in every case and indexes 2 and 4 when index 0 is "true", so the exporters must
            // return at least five elements on success.
            String[] result={"false","false","false"};
            // Both exporters use the readable database and read the language and unit fields
            // straight from the activity; the CSV branch passes 0 where the trip branch passes
            // tripId.
            if( format != 3)
            	result=ExportFiles.exportTripReport(this.context, ((App)getApplication()).getDatabase().getReadableDatabase(),format, tripId, language, unitDistSpeed, unitPosition, unitDateTime,foresailUnit,unitWindStrength,temperatureUnit,sailingMode);            		
            else
            	result=ExportFiles.exportReports(this.context, ((App)getApplication()).getDatabase().getReadableDatabase(), 0, format, language, unitDistSpeed, unitPosition, unitDateTime,foresailUnit,unitWindStrength,temperatureUnit,sailingMode);
            

            return result;
        }

        protected void onPreExecute() {
            // show spinner
            setProgressVisible(true);
        }

        protected void onPostExecute(final String[] result) {
            // hide spinner
            setProgressVisible(false);
            // The exporter's message is shown whether or not the export worked; the dialogs below
            // follow only when index 0 holds the string "true".
            showToast(result[1]);

            if( result[0].equals("true")) {
                final String filefull=result[2];
                final String filename=result[4];
                final int fmt=format;
                final int tripid=tripId;

                // Reports other than CSV offer to open the file in AshowReport through
                // openReportView; CSV offers to zip and send it. Both dialogs share the same title
                // string.
                if(format != 3) { // text format -> ask to open
	                AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                builder.setTitle(R.string.D_T_Trip_Report_saved_successfully);
	                // open message
	                String message=String.format (getString(R.string.D_M_Trip_Report_saved_successfully),filename);
	                builder.setMessage(message);
	                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        // fmt and tripid were captured as finals above; openReportView stores
	                        // them as the exportType and imgType extras.
	                        openReportView(filename,filefull,fmt,tripid);
	                    }
	                });
	                builder.setNegativeButton(R.string.No, null);
	                builder.show();
                }
                else {// CSV format -> ask to share
	                AlertDialog.Builder builder = new AlertDialog.Builder(context);
	                builder.setTitle(R.string.D_T_Trip_Report_saved_successfully);
	                // open message
	                String message=String.format (getString(R.string.D_M_Trip_Report_CSV_saved_successfully),getString(R.string.app_name_dialogs),filename);
	                builder.setMessage(message);
	                builder.setPositiveButton(R.string.OK, null);
	                builder.setNeutralButton(R.string.B_Send, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        // Sending goes through ZipExportTask, which zips in the background and
	                        // then opens the share chooser; a second tap while it runs is ignored
	                        // by startZipTask.
	                        startZipTask(filename, filefull);
	                    }
	                });
	                builder.show();
                }
            }
        }

        protected void onCancelled() {
        };
    }

    
    
    // create a KML Report task
    public class KmlExportTask extends AsyncTask<String, String, String[]> { // arguments: input, progress, output , 

        private Context context;

        KmlExportTask(Context context) {
            this.context=context;
        }

        // params: 0 trip type, 1 route, 2 file name, 3 format kml/kmz, 4 pictures, 5 boat details
        protected String[] doInBackground(String... params) {
            
         
            // Values arrive as strings in the order startKmlExport builds them: tripId, routeId,
            // the start mode, optimizePhoto, createKMZ and kmzInsertImages. They land here as
            // typeTrip, routeRef, fileName, format, pictures and boatDetails, so fileName holds
            // the start mode, for example exportTrip.
            int routeRef=0;
            int typeTrip=0;
            int format=0;
            boolean pictures=false;
            int boatDetails=0;
            String fileName="";

            typeTrip=Integer.parseInt(params[0]);
            routeRef=Integer.parseInt(params[1]);
            fileName=params[2];
            format=Integer.parseInt(params[3]);
            // pictures comes from String.valueOf(createKMZ), so Boolean.parseBoolean gets "true"
            // or "false"; the Integer.parseInt calls rely on startKmlExport having written numbers
            // into the other slots.
            pictures=Boolean.parseBoolean(params[4]);
            boatDetails=Integer.parseInt(params[5]);
            // returns array of results { 0-result(true|false) 1-message 2-full path 3-mime type 4-file name only }
            String[] result=ExportFiles.exportKml(this.context, ((App)getApplication()).getDatabase().getReadableDatabase(), typeTrip, routeRef, fileName, format, pictures, boatDetails,
            		language,  unitDistSpeed, unitPosition, unitDateTime, foresailUnit,  unitWindStrength, temperatureUnit, sailingMode);


            return result;
        }

        protected void onPreExecute() {
            // show spinner
            setProgressVisible(true);
        }

        protected void onPostExecute(String[] result) {
            // hide spinner
            setProgressVisible(false);
            showToast(result[1]);

            if( result[0].equals("true")) {
                final String filefull=result[2];
                final String mimetype=result[3];
                final String filename=result[4];

	            AlertDialog.Builder builder = new AlertDialog.Builder(context);
	            // The title checks the last three characters of the full path: a path ending in
	            // kmz gets the KMZ title, any other path, including one of three characters or
	            // fewer, gets the KML title.
	            if(filefull.length()>3 && filefull.substring(filefull.length()-3).equals("kmz"))
	            	builder.setTitle(R.string.D_T_KMZ_File_saved_successfully);
	            else
	            	builder.setTitle(R.string.D_T_KML_File_saved_successfully);
	            // open message
	            String message=String.format (getString(R.string.D_M_File_saved_successfully),filename);

	            builder.setMessage(message);
	            builder.setPositiveButton(R.string.OK, null);
	            // Send calls shareFile with checkSize true, which goes through
	            // sendFileWithSizeCheck and asks first for files above 1 MB.
	            builder.setNeutralButton(R.string.B_Send, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        shareFile(filefull,true);
	                    }
	                });

	            builder.setNegativeButton(R.string.B_Open, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        // The mime type from index 3 is passed as viewKmlFile's type; only the
	                        // value KMZwithImages changes what viewKmlFile does, any other value
	                        // opens the viewer chooser directly.
	                        viewKmlFile(filefull,mimetype);
	                    }
	                });
	            builder.show();
	            


            }

        }

        protected void onCancelled() {
        };
    }

    // create a GPX Report task
    public class GpxExportTask extends AsyncTask<String, String, String[]> { // arguments: input, progress, output , 

        private Context context;

        GpxExportTask(Context context) {
            this.context=context;
        }

        protected String[] doInBackground(String... params) {
            int routeRef=0;
            int typeTrip=0;
            int format=0;
            String fileName="";

            // Parameters follow the array exportFile builds: trip id, route id, start mode and the
            // GPX option, here named typeTrip, routeRef, fileName and format.
            typeTrip=Integer.parseInt(params[0]);
            routeRef=Integer.parseInt(params[1]);
            fileName=params[2];
            format=Integer.parseInt(params[3]);

            String[] result=ExportFiles.exportGpx(this.context, ((App)getApplication()).getDatabase().getReadableDatabase(), typeTrip, routeRef, fileName, format,
            		language,  unitDistSpeed, unitPosition, unitDateTime, foresailUnit,  unitWindStrength, temperatureUnit, sailingMode);
 
            return result;
        }

        protected void onPreExecute() {
            // show spinner
            setProgressVisible(true);
        }

        // { 0-result(true|false) 1-message 2-full path 3-mime type 4-file name only }
        protected void onPostExecute(String[] result) {
            // hide spinner
            setProgressVisible(false);
            showToast(result[1]);

            if( result[0].equals("true")) {
                final String filefull=result[2];
                final String filename=result[4];

	            AlertDialog.Builder builder = new AlertDialog.Builder(context);
	            builder.setTitle(R.string.D_T_GPX_File_saved_successfully);
	            // open message
	            String message=String.format (getString(R.string.D_M_File_saved_successfully),filename);
	            builder.setMessage(message);
	            builder.setPositiveButton(R.string.OK, null);
	            builder.setNeutralButton(R.string.B_Send, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        shareGpxFile(filefull);
	                    }
	                });

	            builder.setNegativeButton(R.string.B_Open, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        // viewGpxFile asks for a viewer with the application/gpx+xml type and
	                        // a chooser.
	                        viewGpxFile(filefull);
	                    }
	                });
	            builder.show();
	            
            }

        }

        protected void onCancelled() {
        };
    }

	/** Called after a file has been handed to the share chooser. */
	static class ShareHelper {
		static void onFileShared(Context context, String filePath) {
		}
	}

	/**
	 * Toggled by setProgressVisible, which the export tasks and the cancel helpers call; onCreate
	 * and onPause hide it directly.
	 */
	public ProgressBar progressBar;
	/**
	 * Each task field keeps the last instance started. recalcTask, exportTask, kmlExportTask,
	 * gpxExportTask and reportExportTask are not restarted while RUNNING, and the cancel helpers
	 * act only on a RUNNING task.
	 */
	private RouteRecalcTask recalcTask;
	private ZipExportTask exportTask;
	private TripSummaryTask tripSummaryTask;
	private KmlExportTask kmlExportTask;
	private ReportExportTask reportExportTask;
	private WaypointTableLoader waypointLoader;
	/**
	 * currentView and previousView hold the content views of the new and the old tab so the tab
	 * listener can animate both during a swipe; previousView is moved forward after every tab
	 * change.
	 */
	private View currentView;
	private View previousView;
	private TabHost tabHost;
	/** The state bar. */
	private TextView statusView;
	private LinearLayout mainLayout;
	/**
	 * One reused broadcast intent with action ldl_bc-to-gpsservice. Each sender sets the request
	 * extra (running, stop_waypoint, tracking_off) just before sendBroadcast, overwriting the
	 * value left by the previous send.
	 */
	private Intent pendingIntent;
	public String statusMessage;
	private LinearLayout menuLayout;
	private Button loggingButton;
	private Button trackingButton;
	private Button singleWaypointButton;
	private Button eventWaypointButton;
	private Button initGpsButton;
	private Button menuButton;
	/**
	 * lastTab, currentTabIndex and savedTabIndex start at 2, the route tab. lastTab is the tab
	 * Back returns to, currentTabIndex mirrors the TabHost after each change, and savedTabIndex is
	 * read by setMode and refreshAll but not reassigned in this class.
	 */
	private int lastTab = 2;
	private int currentTabIndex = 2;
	private int savedTabIndex = 2;
	/**
	 * Set by onBackPressed right before it changes the tab, so the tab listener skips copying
	 * currentTabIndex into lastTab for that one change and clears the flag again.
	 */
	private boolean ignoreUpdates = false;
	/**
	 * True for three seconds after the first Back press on the home tab; a second press inside
	 * that time finishes the activity.
	 */
	private boolean exitPending = false;
	/**
	 * -1 means the next menu lists the tab's actions. waypoints_show_view_options sets 3 to get
	 * the waypoint display options, buildOptionsMenu also handles 0, and resetWaypointSelection
	 * returns it to -1 once a menu is built.
	 */
	private int contextTabIndex = -1;
	public boolean refreshNeeded = false;
	/**
	 * Route shown on the route and waypoint tabs. It differs from activeRoute2 after another route
	 * is opened; updateTitleBar then marks the title bar and sets otherRouteShown.
	 */
	private int displayedRouteId = 1;
	/**
	 * Route that logging, tracking, photos and new waypoints write to. loadLastRouteId sets it and
	 * displayedRouteId to the highest id in the routes table.
	 */
	private int activeRoute2 = 1;
	/**
	 * After loadLastRouteId this holds the number of rows in the routes table. startLogging2 opens
	 * the route editor only while it is below 2, and confirmDeleteRoute then offers to clear
	 * instead of delete.
	 */
	public int displayMode2 = 1;
	/**
	 * Read by buildOptionsMenu: the show-all item appears only when this count exceeds
	 * waypointShowCount and the entry filter is off.
	 */
	public int timedWaypointCount = 0;
	/**
	 * Chooses between the remove-destination item (true) and the load-destination item (false) in
	 * the trip tab menu.
	 */
	public boolean dirty = false;
	private int lastRouteViewId = 0;
	private int lastWaypointViewId = 0;
	/**
	 * Default number of waypoints per page, loaded from wp_show_nr by checkVersionAndPrefs and
	 * changed by setWaypointShowNr. A value of 0 makes the menu label read All and suppresses the
	 * show-all item.
	 */
	private int waypointShowCount = 20;
	/**
	 * Starts equal to waypointShowCount (20). toggleEntryWaypointsOnly sets it to 0 and
	 * resetWaypointPaging resets it.
	 */
	private int waypointPageSize = waypointShowCount;
	/**
	 * waypointPage is the page passed to the waypoint loader; the filter toggles and
	 * resetWaypointPaging put it back to firstWaypointPage, while showWaypointPage sets any other
	 * page.
	 */
	private int firstWaypointPage = 1;
	private int waypointPage = firstWaypointPage;
	/**
	 * entryWaypointsOnly and allWaypointsShown are the two list filters. While either is on,
	 * resetWaypointPaging leaves waypointPageSize and waypointPage as the filter set them.
	 */
	private boolean entryWaypointsOnly = false;
	private boolean allWaypointsShown = false;
	/**
	 * Display switches for the waypoint list, persisted by saveWaypointPrefs under the waypoints_*
	 * keys and read back in checkVersionAndPrefs; the options dialog shows each one inverted as a
	 * check box.
	 */
	private boolean showDescriptions = true;
	private boolean showDataRow = true;
	private boolean showPhotos = true;
	private boolean shortTitle = true;
	private boolean shortDescription = true;
	private boolean narrowDescription = true;
	public int selectedItem = 0;
	public boolean scrollWaypointsToTop = false;
	/**
	 * When true, the updated and last_trackpoint broadcasts also clear the trip and routes tab
	 * flags before updateDisplay runs. It starts false.
	 */
	private boolean resetOnUpdate = false;
	/**
	 * The four run-state flags behind the button labels. restoreState rebuilds loggingActive and
	 * scheduled from the alarms in LogAlarms on every resume and resets waypointActive and
	 * gpsInitRunning to false.
	 */
	private boolean loggingActive = false;
	private boolean scheduled = false;
	private boolean waypointActive = false;
	private boolean gpsInitRunning = false;
	/**
	 * Unit selections passed to loaders, exporters and child activities. loadUnits fills
	 * distance/speed, position, date-time and sailingMode from trip settings or preferences; the
	 * foresail, wind and temperature units are read from preferences only in sailing mode.
	 */
	private int unitDistSpeed = 0;
	private int unitPosition = 1;
	private int unitDateTime = 0;
	private int unitAltitude = 0;
	private int unitDepth = 1;
	private int unitCourse = 0;
	private int foresailUnit = 0;
	private int unitWindStrength = 0;
	private int temperatureUnit = 0;
	/** language, used for exports. */
	private String language = "en";
	private boolean sailingMode = false;
	/**
	 * Display density, set in onCreate; pageSize and the tab padding are scaled by it through
	 * NavFormat.roundScaled.
	 */
	private float zoomFactor = 1.0f;
	private boolean hintsEnabled = true;
	private boolean introEnabled = true;

	/** Marks the data of a tab as loaded. */
	private boolean[] tabLoaded = { false, false, false, false };

	/** holds start time for logging. Used to schedule auto start. */
	private long autostartLogTime = 0L;
	/** The default interval for logging. In milliseconds. */
	private int logIntervalMs = 1000 * 60 * 3;// 3 min
	/**
	 * GPS timeout per fix in milliseconds. loadPreferences reads it in minutes and passes it
	 * through NavFormat.adjustLimit together with logIntervalMs.
	 */
	private int timeoutMs = 1000 * 60 * 2; // 2 min
	/** Minimum gps signal accuracy for a waypoint. */
	private int gpsAccuracyMin = 50;
	/** Minimum distance from current position for creating a waypoint. */
	private int gpsSkipWpDist = 100;
	/**
	 * logByDistance through wpTimestampSource come from preferences in loadPreferences and are
	 * passed unchanged to LogAlarms and to the Sgps service extras.
	 */
	private int logByDistance = 0;
	private int gpsFixNr = 0;
	private int gpsMinSatellites = 0;
	private int gpsMinSnr = 0;
	private boolean gpsLedNotification = false;
	private boolean alarmFixApplied = false;
	private boolean alarm10SecFix = true;
	private boolean controlBluetoothGpsApp = false;
	private int wpTimestampSource = 0;
	/**
	 * gpsTimeoutMs and gpsAccuracyMin2 are used only by startGps for GPS initialization; logging
	 * and manual waypoints use timeoutMs and gpsAccuracyMin instead.
	 */
	private int gpsTimeoutMs = 1000 * 60 * 7; // 7 min
	private int gpsAccuracyMin2 = 150;
	private boolean keepGpsWakeLock = false;
	private boolean actionModeActive = false;
	/**
	 * Holds update_time and update_status copied from trip row 1 by consumeUpdatedCount and read
	 * by updateTitle. onCreate seeds both keys so getAsLong and getAsString find values before the
	 * first update.
	 */
	private ContentValues updateValues = new ContentValues();
	/**
	 * Swipe threshold in pixels for the upward gesture that opens the control panel; onCreate
	 * scales the starting 20 by screen density.
	 */
	private int pageSize = 20;
	private Handler uiHandler = new Handler();
	/**
	 * Result of checkDatabaseVersion in onCreate; it is false after a migration error or a
	 * database that is too old, and showHelpHints then shows nothing.
	 */
	private boolean firstRun = true;
	/**
	 * Read from the block preference in showHelpHints at the end of onCreate. While true, starting
	 * logging, scheduling, GPS service starts and event waypoints show the no-license dialog, and
	 * restoreState stops running logging.
	 */
	private boolean blockPref = false;
	/**
	 * Denial counters for this activity instance; from the second denial of a kind the longer text
	 * and an App Settings button are shown.
	 */
	private int locationDenialCount = 0;
	private int storageDenialCount = 0;
	/**
	 * The warning dialog last shown by showWarningDialog; a new warning dismisses it first so only
	 * one is on screen.
	 */
	private AlertDialog activeDialog = null;
	/**
	 * Duration in milliseconds for the panel slide animations and, through applyAnimation, for the
	 * tab slides.
	 */
	private int animDuration = 200;
	private int animDuration2 = 200;
	private boolean animationRunning = false;
	/**
	 * Tracking switch, mirrored in the tracking_on preference by setTracking, enableTracking,
	 * stopTracking and loadPreferences.
	 */
	private boolean trackingOn = false;
	private int trackSkipDistance = 30;
	/**
	 * Track point interval in milliseconds; loadPreferences reads tp_interval in seconds, so the
	 * default "5" gives 5000.
	 */
	private int trackPointIntervalMs = 5000;
	/**
	 * photoWaypointId and pendingPhotoPath describe the capture in progress: takePhoto sets them
	 * once the camera launched, and attachPhotoToWaypoint or savePendingPhoto clear them.
	 * galleryWaypointId remembers which waypoint's photo dialog reopens after the gallery returns.
	 */
	private int photoWaypointId = 0;
	private int galleryWaypointId = 0;
	private String pendingPhotoPath = "";
	/**
	 * Set true by BclickOptionsMain so buildOptionsMenu builds the main menu instead of the tab
	 * menu; resetWaypointSelection clears it after the menu is built.
	 */
	private boolean alarmSet = false;
	/**
	 * Route and waypoint of the last openMapForRoute call, kept so the storage grant for request
	 * 250 can repeat the call.
	 */
	private int pendingMapRouteId = 0;
	private int pendingMapWaypointId = 0;
	/**
	 * Loaded from the block preference by checkVersionAndPrefs; blockPref, read from the same key
	 * in showHelpHints, is the flag the logging code checks.
	 */
	public boolean blockEnabled = false;
	/**
	 * True while displayedRouteId differs from activeRoute2. updateDisplay then skips consuming
	 * updates, updateTitle leaves the title text alone, and a title bar tap returns to the active
	 * route.
	 */
	private boolean otherRouteShown = false;
	/**
	 * When true, the next onResume calls refreshAll(true) and clears it. It starts true so the
	 * first resume loads everything, and handleIntentExtras sets it again whenever an intent
	 * carried extras.
	 */
	private boolean autoScroll = true;
	/**
	 * onActivityResult sets it false so the onResume that follows skips stopLoggingIfActive(true)
	 * once and sets it back to true.
	 */
	private boolean autoSave = true;
	/**
	 * Posted by scheduleRefresh 1.5 s after stopLogging, so logging restarts with the settings
	 * just loaded.
	 */
	public final Runnable loggingStarter = new Runnable() {
		public void run() { startLogging(); }
	};
	private RouteDataTask routeDataTask = null;
	private RouteListLoader routeListLoader = null;
	private int defaultDistSpeedUnit = 0;
	private int defaultPositionUnit = 1;
	private int altitudeUnit = 0;
	
	// Resets the press-again-to-close state
	public final Runnable clearExitPending = new Runnable() {
		@Override
		public void run() {
			exitPending = false;
		}
	};
	private GpxExportTask gpxExportTask;
	private int defaultDateTimeUnit=0;
    private Intent currentIntent;
    /**
     * Used as the waypoint id by menu items 52 and 53 on the route tab. No code in this class
     * assigns it, so it keeps 0 unless set from outside, and editWaypoint and
     * confirmDeleteWaypoint then show their no-waypoint toast.
     */
    public int lastState = 0;     // Ziel waypoint fuer die Wegpunkt-Funktionen
    private int routeCount = 0;

	private static final int REQUEST_EDIT_TRIP = 3;
	private static final int REQUEST_MAP = 6;

	/**
	 * Launch intent saved in onCreate only on a fresh start; onResume handles its extras once,
	 * after restoreState, and then drops it so later resumes do not repeat the action.
	 */
	private Intent gIntent;
  private int waypointCount = 0;

  // activity results
  private static final int REQUEST_EDIT_ROUTE = 4;
    private TextView headerText;
    private Button mainButton;
    private int unitSetting = 0;
    private boolean initialStart = true;
    private boolean tabSwiped = false;

	// setup
	private int routeState=0;
    private int unitReserved=0;

	/** Receives the state broadcasts of the gps service and the log alarms. */
	private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Two kinds of broadcast arrive: gps_service carries a service state plus optional
			// wp_status and tracking_status, log_alarm carries an alarm event. An intent with
			// neither extra is ignored.
			if (intent.getStringExtra("gps_service") != null) {
				String state = intent.getStringExtra("gps_service");
				// For both status extras 0 means no news, 1 means off and any larger value means
				// on; the default 0 leaves the flags untouched.
				int wpStatus = intent.getIntExtra("wp_status", 0);
				int trackingStatus = intent.getIntExtra("tracking_status", 0);
				// checkTracking decides whether tracking_status is applied and initDone whether
				// GPS initialization counts as ended; every branch below sets both.
				boolean checkTracking;
				boolean initDone;
				if (state.equals("updated")) {
					// With resetOnUpdate the trip and routes tabs reload too; updateDisplay clears
					// further flags from the trip row's updated counter.
					if (resetOnUpdate) {
						tabLoaded[0] = false;
						tabLoaded[1] = false;
					}
					// The reload argument is true here, so updateTitle also shows the status as a
					// toast; the last_trackpoint branch passes false and only updates the title.
					updateDisplay(false, true, true);
					checkTracking = false;
					initDone = true;
				} else if (state.equals("busy")) {
					showToast(getString(R.string.UM_GPS_Service_busy));
					checkTracking = true;
					initDone = false;
				} else if (state.equals("single_wp")) {
					checkTracking = false;
					initDone = false;
				} else if (state.equals("init_gps")) {
					gpsInitRunning = true;
					updateGpsButton();
					checkTracking = false;
					initDone = false;
				} else if (state.equals("wp_stopped")) {
					checkTracking = true;
					initDone = true;
				} else if (state.equals("stopped")) {
					checkTracking = false;
					initDone = true;
				} else if (state.equals("failed")) {
					showToast(getString(R.string.UM_GPS_Service_failed));
					checkTracking = true;
					initDone = true;
				} else if (state.equals("last_trackpoint")) {
					if (resetOnUpdate) {
						tabLoaded[0] = false;
						tabLoaded[1] = false;
					}
					updateDisplay(false, false, true);
					checkTracking = true;
					initDone = false;
				} else {
					if (state.equals("forceTrackingOff")) {
						openPowerSettings();
					}
					checkTracking = true;
					initDone = false;
				}
				// wp_status 1 clears waypointActive and 2 or more sets it; the waypoint button is
				// redrawn only when a status was sent.
				if (wpStatus > 0) {
					if (wpStatus == 1) {
						waypointActive = false;
					} else {
						waypointActive = true;
					}
					updateWaypointButton();
				}
				if (checkTracking && trackingStatus > 0) {
					if (trackingStatus == 1) {
						trackingOn = false;
					} else {
						trackingOn = true;
					}
					updateTrackingButton();
				}
				// Initialization ends on updated, wp_stopped, stopped and failed; busy, single_wp,
				// init_gps, last_trackpoint and unlisted states leave gpsInitRunning as it was,
				// except init_gps, which sets it.
				if (initDone) {
					gpsInitRunning = false;
					updateGpsButton();
				}
			} else if (intent.getStringExtra("log_alarm") != null) {
				String alarm = intent.getStringExtra("log_alarm");
				// The scheduled start fired: the schedule flag is cleared while loggingActive is
				// left as it was, so with logging on the button switches from the schedule label
				// to the stop-logging label.
				if (alarm.equals("started_after_schedule")) {
					scheduled = false;
					updateLoggingButton();
					showToast(getString(R.string.T_GPS_logging_started_by_schedule));
				}
				if (alarm.equals("warn_missing_log_times")) {
					openPowerSettings();
				}
				if (alarm.equals("warn_no_alarm")) {
					openPowerSettings();
				}
			}
		}
	};

	/**
	 * Shown when blockPref is set. The buy button opens the store page for this package through a
	 * market: URI and falls back to the web store page when no app handles that scheme.
	 */
	private void showNoLicenseDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.D_T_No_License_vFree);
		dialog.setMessage(R.string.D_M_No_License_vFree);
		getString(R.string.Buy_LDLog, getString(R.string.app_name_dialogs));
		dialog.setNeutralButton(getString(R.string.Buy_LDLog_vFree), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				String appPackageName = getPackageName();
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + appPackageName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
				}
			}
		});
		dialog.setPositiveButton(R.string.OK, null);
		AlertDialog dlg = dialog.create();
		dlg.show();
	}

	private void showStartupHintDialog() {
		// The dialog body is the shared check-box layout; ticking it stores the notified flag,
		// which the pre-logging device check reads so this hint is not shown again.
		final View checkBoxView = getLayoutInflater().inflate(R.layout.alertdialogcheckbox, null);
		CheckBox alertCheckBox = (CheckBox) checkBoxView.findViewById(R.id.AdCheckbox);
		alertCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				saveSamsungInstallNotified(isChecked);
			}
		});
		TextView alertMessageService = (TextView) checkBoxView.findViewById(R.id.AdCheckboxText);
		alertMessageService.setText(R.string.Do_not_show_again);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.D_T_StartUpHint_Samsung_AlarmClockFix);
		dialog.setMessage(R.string.D_M_StartUpHint_Samsung_AlarmClockFix);
		// Yes turns on the alarm clock fix and then starts logging, No starts logging unchanged,
		// Cancel only reports that logging was cancelled; the check that opened this dialog held
		// logging back.
		dialog.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				enableAlarmClockFix();
				startLogging();
			}
		});
		dialog.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startLogging();
			}
		});
		dialog.setNeutralButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showToast(getString(R.string.T_Logging_Canceled));
			}
		});
		dialog.setView(checkBoxView);
		AlertDialog dlg = dialog.create();
		dlg.show();
		// stretch the dialog content to the full width
		try {
			View parent = (View) dlg.findViewById(R.id.AdLayout)
					.getParent().getParent();
			if (parent != null)
				parent.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		} catch (Exception ignored) {
		}

	}

	private void showTrackingHintDialog() {
		final View checkBoxView = getLayoutInflater().inflate(R.layout.alertdialogcheckbox, null);
		CheckBox alertCheckBox = (CheckBox) checkBoxView.findViewById(R.id.AdCheckbox);
		alertCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				saveTrackingHint(isChecked);
			}
		});
		TextView alertMessageService = (TextView) checkBoxView.findViewById(R.id.AdCheckboxText);
		alertMessageService.setText(R.string.Do_not_show_again);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.D_T_Tracking_Hint);
		dialog.setMessage(R.string.D_M_Tracking_Hint);
		// OK turns tracking on through setTracking; the check box only stores whether this hint
		// appears again.
		dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setTracking(true);
			}
		});
		dialog.setNegativeButton(R.string.Cancel, null);
		dialog.setView(checkBoxView);
		AlertDialog dlg = dialog.create();
		dlg.show();
		// stretch the dialog content to the full width
		try {
			View parent = (View) dlg.findViewById(R.id.AdLayout)
					.getParent().getParent();
			if (parent != null)
				parent.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		} catch (Exception ignored) {
		}

	}

	private void openPowerSettings(){
		// Only sends the warning intent through LogAlarms; no settings screen is opened in this
		// method.
		LogAlarms.sendWarningIntent(Amain.this);
	}

	private void startLogging() {
		// checkGpsAvailable may open a dialog or a permission request and return false; when the
		// permission is granted for request 101, onRequestPermissionsResult calls startLogging
		// again.
		if (checkGpsAvailable(101)) {
			if (!blockPref) {
				// Clears the trip's updated flag first, so a status stored before this start is
				// not taken as new by consumeUpdatedCount.
				endTripUpdate();
				// scheduleLogAlarm returns the shortest interval it used in milliseconds; it
				// drives both the toast text and the timeout handed to the service below.
				int minUsedInterval = LogAlarms.scheduleLogAlarm(this, 0, 0L, 0L, logIntervalMs, logIntervalMs, logByDistance,
						activeRoute2, timeoutMs, timeoutMs, gpsAccuracyMin, gpsSkipWpDist, gpsFixNr,
						gpsMinSatellites, gpsMinSnr, gpsLedNotification, alarmFixApplied, alarm10SecFix, 0, controlBluetoothGpsApp,
						wpTimestampSource, keepGpsWakeLock, 0);
				loggingActive = true;
				updateLoggingButton();
				if (minUsedInterval >= 60000) { // show whole minutes
					// Example: 180000 ms gives 180000/60000f = 3.0, shown as 3; 150000 ms gives
					// 2.5, rounded to 3. Below one minute the short text without a number is used.
					showToast(String.format(
							getString(R.string.T_GPS_logging_started),
							String.valueOf(Math.round(minUsedInterval / 60000f))
					));
				} else {
					showToast(getString(R.string.T_GPS_logging_started_Short));
				}
				// The service gets the timeout from NavFormat.adjustLimit applied to the used
				// interval and timeoutMs, the same adjustment loadPreferences makes to the
				// configured interval.
				startGpsService("logStart", 0, NavFormat.adjustLimit(minUsedInterval, timeoutMs));
				LogAlarms.scheduleBlockCheck(Amain.this);
				// The block check alarm and the ScheckBlockAlarm service run while logging;
				// stopLogging stops that service again.
				startService(new Intent(getApplicationContext(), ScheckBlockAlarm.class));
			} else {
				showNoLicenseDialog();
			}
		}
	}

	/** schedule logging alarm. */
	private void scheduleLogging() {
		if (!blockPref) {
			// Scheduling needs logging off, an autostart time still in the future and a usable
			// GPS. If any fails nothing happens and no message is shown; request 105 repeats this
			// method after a location grant.
			if (!loggingActive && autostartLogTime > System.currentTimeMillis() && checkGpsAvailable(105)) {
				// scheduled keeps the alarm call's result, and the toast and block check below run
				// whatever it returns.
				scheduled = LogAlarms.scheduleTrackingAlarm(this, autostartLogTime, unitDateTime, logIntervalMs,
						logIntervalMs, logByDistance, activeRoute2, timeoutMs, timeoutMs, gpsAccuracyMin,
						gpsSkipWpDist, gpsFixNr, gpsMinSatellites, gpsMinSnr, gpsLedNotification,
						alarmFixApplied, alarm10SecFix, controlBluetoothGpsApp, wpTimestampSource, keepGpsWakeLock, trackingOn,
						trackSkipDistance, trackPointIntervalMs
				);
				showToast(getString(R.string.T_Log_Scheduling_started));
				LogAlarms.scheduleBlockCheck(Amain.this);
				startService(new Intent(getApplicationContext(), ScheckBlockAlarm.class));
			}
		} else {
			showNoLicenseDialog();
		}
	}

	private void confirmCancelInit() {
		// OK closes the panel and sends the stop_waypoint request; stopWaypoint picks its toast
		// from gpsInitRunning, so here it reports that initialization stopped.
		AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(this);
		confirmationDialog.setTitle(R.string.D_T_Cancel_Initialization);
		confirmationDialog.setMessage(R.string.D_M_Cancel_Initialization);
		confirmationDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int whichButton) {
				setMenuVisible(false);
				stopWaypoint(true);
			}
		}).setNegativeButton(R.string.Cancel, null);
		confirmationDialog.show();
	}

	private void confirmCancelWaypoint() {
		// Does nothing when no waypoint is active, so a stop extra from an old notification opens
		// no dialog.
		if (waypointActive) {
			AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(this);
			confirmationDialog.setTitle(R.string.D_T_Cancel_Waypoint);
			confirmationDialog.setMessage(R.string.D_M_Cancel_Waypoint);
			confirmationDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int whichButton) {
					setMenuVisible(false);
					stopWaypoint(false);
				}
			}).setNegativeButton(R.string.Cancel, null);
			confirmationDialog.show();
		}
	}

	private void clearTabLoadedFlags() {
		tabLoaded[0] = false;
		tabLoaded[1] = false;
		tabLoaded[2] = false;
		tabLoaded[3] = false;
	}

	/** Shows the remaining free uses, or the limit dialog once they are used up. */
	private void checkEntryQuota() {
		// Photo waypoints need storage; request 242 repeats this method after a grant. The limit
		// is five photos on the active route: with 3 photos the info dialog says 2 are left, and
		// its OK creates a photo waypoint and opens the camera.
		if (requestStoragePermission(242)) {
			int counter = TripDatabase.getPhotoCount(
					((App) getApplication()).getDatabase().getReadableDatabase(), activeRoute2);
			if (counter < 5) {
				showFreeImagesLimit(5 - counter);
			} else {
				FreeVersionDialogs.showImagesLimitReached(this);
			}
		}
	}

	private void toggleAllWaypoints() {
		setMenuVisible(false);
		// Switching back from all waypoints restores the page size from waypointShowCount through
		// showLimitedWaypoints.
		if (allWaypointsShown) {
			showLimitedWaypoints();
		} else {
			showAllWaypoints();
		}
	}

	private void toggleEntryWaypointsOnly() {
		setMenuVisible(false);
		// Toggling starts over on the first page, whichever way the filter goes.
		waypointPage = firstWaypointPage;
		entryWaypointsOnly ^= true;
		if (entryWaypointsOnly) {
			// A limit of 0 is passed to the waypoint loader while entryWaypointsOnly is on.
			// Switching it off restores the limit.
			waypointPageSize = 0;
		} else {
			resetWaypointPaging();
		}
		// Only the waypoint tab flag is cleared, so refreshTabs reloads the list now only when
		// that tab is on screen.
		tabLoaded[3] = false;
		scrollWaypointsToTop = true;
		refreshTabs();
	}

	private void startReport() {
		// The previous trip summary task is cancelled before a new one starts, so a cancelled
		// older task does not deliver its result through onPostExecute.
		cancelLoadTask();
		tripSummaryTask = new TripSummaryTask(this, "", language, unitDistSpeed, unitPosition, unitDateTime, sailingMode);
		tripSummaryTask.execute();

	}

	/** Stops the running loaders and reloads the data of the current tab. */
	private void refreshTabs(){
		// Cancels the routes-list and waypoint loaders here; the trip summary and route loaders
		// are cancelled inside startReport and startTripLoad, so each loader start stops its
		// predecessor.
		cancelLogTask();
		cancelExportTask2();
		// Only the loader of the current tab (0 to 3) starts, and only while its flag in
		// tabLoaded is false.
		if (currentTabIndex == 0 && !tabLoaded[0]) {
			startReport();
		}
		if (currentTabIndex == 1 && !tabLoaded[1]) {
			startRouteLoad();
		}
		if (currentTabIndex == 2 && !tabLoaded[2]) {
			startTripLoad();
		}
		if (currentTabIndex == 3 && !tabLoaded[3]) {
			startTrackingTask();
		}
	}

	/**
	 * Switches from the 10-second alarm fix to the alarm clock fix in the fields and in
	 * preferences, and records that the upgrade warning was shown. The fixes are stored as the
	 * strings "0" and "1" because loadPreferences parses them with Integer.valueOf.
	 */
	private void markUpgradeWarned() {

		alarm10SecFix = false;
		alarmFixApplied = true;
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(Amain.this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("updateToV741SamsungFixWarned", true);
		editor.putString("use_alarm_10sec_fix", "0");
		editor.putString("use_alarm_clock_fix", "1");
		editor.commit();
	}

	private boolean checkCompassQuota() {
		// The counter is read from vFreeCompassCalls but not changed here. With 5 or more calls
		// the limit dialog appears and false is returned; with 2 the info dialog says 3 remain and
		// its OK opens the compass.
		boolean allow = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int counter = prefs.getInt("vFreeCompassCalls", 0);

		if (counter < 5) {
			showFreeCompassInfo(5 - counter);
			allow = true;
		} else {
			FreeVersionDialogs.showCompassLimitReached(this);
		}
		return allow;
	}

	private void openMap() {
		// Shows the feature dialog from FreeVersionDialogs; menu item 10 and the more-info button
		// of the new-trip dialog lead here.
		FreeVersionDialogs.showAdditionalFeatures(this);
	}

	private void stopTracking() {
		// Reached through the vfree_tracking_demo_end extra: turns tracking off in the field and
		// the preference, then shows the tracking limit dialog.
		trackingOn = false;
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);

		updateTrackingButton();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("tracking_on", false);
		editor.commit();
		FreeVersionDialogs.showTrackingLimitReached(this);
	}

	private void openDataViewer() {
		// Request 208 repeats this method after a storage grant.
		if (!requestStoragePermission(208)) {
			return;
		}
		// On the route and waypoint tabs the viewer is limited to the displayed route; on the trip
		// and routes tabs 0 is passed.
		int photoRouteId = currentTabIndex == 2 || currentTabIndex == 3 ? displayedRouteId : 0;
		BitmapLoader.openGallery(this, "", "", unitDateTime, photoRouteId, 0);
	}

	private void startTrackingTask(){
		// The previous waypoint loader is cancelled first. Arguments are, in order,
		// displayedRouteId, waypointPageSize (0 for unpaged lists), waypointShowCount and
		// waypointPage.
		cancelExportTask2();
		waypointLoader = new WaypointTableLoader(this, language, scrollWaypointsToTop, entryWaypointsOnly, showDescriptions, showDataRow,
				showPhotos, shortTitle, shortDescription, narrowDescription,
				unitDistSpeed, unitPosition, unitDateTime, foresailUnit, unitWindStrength, temperatureUnit, sailingMode
		);
		waypointLoader.execute(displayedRouteId, waypointPageSize, waypointShowCount, waypointPage);
	}

	private void openDestinations() {
		// Returns with request code 7; result 1 reloads the trip tab and switches to it.
		Intent intent = new Intent(this, Adestinations.class);
		intent.putExtra("language", language);
		intent.putExtra("unit_dist_speed", unitDistSpeed);
		intent.putExtra("unit_datetime", unitDateTime);
		intent.putExtra("unit_position", unitPosition);
		startActivityForResult(intent, 7);
	}

	private void openPreferences(){
		// Closes the panel without animation first. AprefsMain returns with request code 2; result
		// 1 re-reads preferences and reloads every tab.
		hideInfoBar();
		startActivityForResult(new Intent(this, AprefsMain.class), 2);
	}

	private Animation slideOutLeft() {
		// Moves the view from its place one parent width to the left; slideOutRight mirrors it to
		// the right. applyAnimation sets the duration and an accelerating curve.
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		applyAnimation(animation);
		return animation;
	}

	private Animation slideOutRight() {
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f);
		applyAnimation(animation);
		return animation;
	}

	private void enableTracking() {
		// Used when the log interval was below one minute: logging drops to every 3 minutes while
		// track points are taken every 30 seconds. Preferences keep minutes and seconds as
		// strings, matching how loadPreferences reads them.
		logIntervalMs = 1000 * 60 * 3;
		trackPointIntervalMs = 30000;
		trackingOn = true;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("wp_log_interval_time", "3");
		editor.putString("tp_interval", "30");
		editor.putBoolean("tracking_on", true);
		updateTrackingButton();
		editor.commit();
	}

	private void resetMapDisplayPrefs(){
		// Clears every map display filter so a new or loaded trip starts with the full map view.
		SharedPreferences prefs =
				PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("mapDisplay_show_only_entry_wps", false);
		editor.putBoolean("mapDisplay_hide_all_wp", false);
		editor.putBoolean("mapDisplay_display_photos_always", false);
		editor.putBoolean("mapDisplay_hide_photos", false);
		editor.putBoolean("mapDisplay_hide_times", false);
		editor.putBoolean("mapDisplay_hide_wp_info", false);
		editor.putBoolean("mapDisplay_hide_acc_radius", false);
		editor.putBoolean("mapDisplay_hide_track_path", false);
		editor.putBoolean("mapDisplay_hide_destinations", false);
		editor.commit();
	}

	private void resetWaypointSelection() {
		// Called once a menu has been built, so the next menu falls back to the tab's own actions.
		alarmSet = false;
		contextTabIndex = -1;
	}

	private void endTripUpdate(){
		// Sets updated=0 on trip row 1 inside a transaction. An exception leaves the transaction
		// unmarked, so endTransaction rolls it back and the flag stays as it was.
		SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
		if (db != null) {
			db.beginTransaction();
			try {
				db.execSQL("UPDATE trip SET updated=0 WHERE id=1");
				db.setTransactionSuccessful();
			} catch(Exception exc) {
			} finally {
				db.endTransaction();
			}
		}
	}

//--------------------------------------------------------------------------------------------------------
	private void resetWaypointDisplay() {
		// Restores all six display switches to true and persists them; called after a new or
		// loaded trip.
		showPhotos = true;
		shortTitle = true;
		shortDescription = true;
		narrowDescription = true;
		showDataRow = true;
		showDescriptions = true;
		saveWaypointPrefs();
	}

//--------------------------------------------------------------------------------------------------------
	private void resetWaypointFilters() {
		// With both flags cleared here, the idle check in resetWaypointPaging always passes, so
		// this always restores the defaults and sets scrollWaypointsToTop.
		entryWaypointsOnly = false;
		allWaypointsShown = false;
		resetWaypointPaging();
	}

	private void resetWaypointPaging() {
		// Only acts while neither filter is on; with a filter active the page size and page stay
		// as the filter set them.
		if(!allWaypointsShown && !entryWaypointsOnly) {
			waypointPageSize = waypointShowCount;
			waypointPage = firstWaypointPage;
			scrollWaypointsToTop = true;
		}
	}

//--------------------------------------------------------------------------------------------------------
	// Stops logging and starts it again after 1.5 s
	private void scheduleRefresh() {
		stopLogging(true);
		uiHandler.postDelayed(loggingStarter, 1500);
	}

//----------------------------------------------------------------------------------------------------------
	private void startTripLoad() {
		// Stops a running route loader first; the new one loads displayedRouteId.
		cancelSaveTask();
		routeDataTask = new RouteDataTask(this, language, unitDistSpeed,
			unitPosition, unitDateTime, sailingMode);
		routeDataTask.execute(new Integer[] {Integer.valueOf(displayedRouteId)});
	}

//----------------------------------------------------------------------------------------------------------
	private void startRouteLoad() {
		// Stops a running routes-list loader first; the new one gets the displayed and the active
		// route id, in that order.
		cancelLogTask();
		routeListLoader = new RouteListLoader(this, language, unitDistSpeed, unitDateTime, sailingMode);
		routeListLoader.execute(new Integer[] {Integer.valueOf(displayedRouteId), Integer.valueOf(activeRoute2)});
	}

//----------------------------------------------------------------------------------------------------------
	// Saves the database to a file
	private boolean saveDatabaseToFile() {
		boolean fileSaved = false;
		// Without storage permission this returns false after issuing request 204, and the grant
		// reruns only this method, not the caller. exportAndReset and finalizeTrip ask for their
		// own permission first, so by then this check passes. An empty name from
		// ExportFiles.exportTrip means failure.
		if(requestStoragePermission(204)) {
			SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
			String fileName = ExportFiles.exportTrip(this, db);
			if(!fileName.equals("")) {
				showToast(String.format(getString(R.string.T_Saving_DB_to_Xfile_ok), fileName));
				fileSaved = true;
			} else {
				showToast(getString(R.string.T_Saving_DB_failed));
			}
		}
		return fileSaved;
	}

	private void exportAndReset() {
		// The trip editor with trip id 0 opens only after the database file was written; a failed
		// save leaves the trip alone.
		if(requestStoragePermission(205)) {
			if(saveDatabaseToFile()) {
				editTrip(0);
			}
		}
	}

	private void openStorageSettings() {
		// Shows the not-available dialog; menu item 21 and request 207 lead here.
		FreeVersionDialogs.showNotAvailableInFree(this);
	}

//----------------------------------------------------------------------------------------------------------
	private void finalizeTrip() { 
		// Saving needs one of the apps FreeVersionDialogs.isAnyAppInstalled checks for; otherwise
		// the not-available dialog shows. Request 203 repeats this method after a storage grant.
		if(FreeVersionDialogs.isAnyAppInstalled(this)) {
			if(requestStoragePermission(203)) { 
				if(saveDatabaseToFile()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.D_T_finalize_save_trip_Vfree);
					builder.setMessage(R.string.D_M_finalize_save_trip_Vfree);
					builder.setPositiveButton(R.string.OK, null);
					builder.show();
				}
			}
		} else {
			FreeVersionDialogs.showTripSavingNotAvailable(this);
		}
	}

	private void showReportOptions() {
		if(requestStoragePermission(202)) {
			CharSequence[] items = {
				getString(R.string.CM_Report_Textfile),
				getString(R.string.CM_Report_HTML_Optimized),
				getString(R.string.CM_Report_HTML),
				getString(R.string.CM_Report_HTML_Thumbs),
				getString(R.string.CM_Report_HTML_Text),
				getString(R.string.CM_Report_CSV) };
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.CM_Report_Options)
				.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					int mode = 1;   // Textfile
					int strHTML = 0;
					// Item to export mapping: 0 (text) gives mode 1; 1, 2 and 3 give mode 2 with
					// HTML option 2, 1 and 3; 4 gives mode 2 with option 0; 5 gives mode 3, the
					// CSV format.
					if(which > 0 && which < 5) {
						mode = 2;   // HTML variants
						if(which == 1) strHTML = 2;
						if(which == 2) strHTML = 1;
						if(which == 3) strHTML = 3;
					}
					if(which == 5) {
						mode = 3;  // CSV
					}
					// The HTML option reaches ReportExportTask as its tripId, while the mode
					// becomes its format.
					exportReport(mode, strHTML, true);
					dialog.dismiss();
				}
			});
			builder.show();
		}
	}

//--------------------------------------------------------------------------------------------------------
	private void saveWaypointPrefs() {
		// commit writes synchronously, so the next checkVersionAndPrefs reads these values.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor sharedPrefsEdit = sp.edit();
		sharedPrefsEdit.putBoolean("waypoints_show_desc", showDescriptions);
		sharedPrefsEdit.putBoolean("waypoints_show_data_row", showDataRow);
		sharedPrefsEdit.putBoolean("waypoints_show_photos", showPhotos);
		sharedPrefsEdit.putBoolean("waypoints_short_title", shortTitle);
		sharedPrefsEdit.putBoolean("waypoints_short_description", shortDescription);
		sharedPrefsEdit.putBoolean("waypoints_description_narrow", narrowDescription);
		sharedPrefsEdit.commit();
	}

//----------------------------------------------------------------------------------------------------------
	private void showEventWaypointDialog() {
		// Request 103 reopens this dialog after a location grant.
		if(checkGpsAvailable(103)) {
			CharSequence[] items = { getString(R.string.CM_Event_WP_Standard),
				getString(R.string.CM_Event_WP_Photos),
				getString(R.string.CM_Event_WP_Entry),
				getString(R.string.CM_Event_WP_From_Template)
			};
			CharSequence[] items2 = { getString(R.string.CM_Event_WP_Standard),
				getString(R.string.CM_Event_WP_Photos),
				getString(R.string.CM_Event_WP_Entry),
				getString(R.string.CM_Event_WP_From_Template),
				getString(R.string.CM_Event_WP_Engine_ON),
				getString(R.string.CM_Event_WP_Engine_OFF)
			};
			// In sailing mode the list gains the engine on and off items, so indexes 4 and 5 only
			// occur then.
			if(sailingMode) {
				items = items2;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.CM_Event_WP_take_Event_WP);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which == 0) {
						createEventWaypoint("standard", "");
					}
					if(which == 1) {
						// Picking photos goes through checkEntryQuota instead of createEventWaypoint.
						checkEntryQuota();
					}
					if(which == 2) {
						createEventWaypoint("with_entries", "");
					}
					if(which == 3) {
						showTemplatesDialog();
					}
					if(which == 4) {
						createEventWaypoint("engine_on", "");
					}
					if(which == 5) {
						createEventWaypoint("engine_off", "");
					}
					// The panel closes after any choice, including the template list and the photo
					// quota dialog that open from here.
					setMenuVisible(false);
					dialog.dismiss();
				}
			});
			AlertDialog d = builder.create();
			d.show();
		}
	}

//--------------------------------------------------------------------------------------------------------
	// Loads the id of the newest route and the number of all routes
	private void loadLastRouteId() {
		int newValue = 1;
		SQLiteDatabase db = ((App) getApplication()).getDatabase().getReadableDatabase();
		if(db != null) {
			db.beginTransaction();
			try {
				// just load the greatest id - which is the last route created
				String curs = "SELECT id, name FROM routes ORDER BY id DESC";
				Cursor c = db.rawQuery(curs, null);
				// The first row holds the greatest id; it becomes both the active and the
				// displayed route. With an empty table both ids keep their values.
				if(c.moveToFirst()) {
					newValue = c.getInt(c.getColumnIndex("id"));
					activeRoute2 = newValue;
					displayedRouteId = newValue;
				}
				// The row count goes into displayMode2, so with one route it is 1; exceptions are
				// swallowed and leave earlier values.
				newValue = c.getCount();
				displayMode2 = newValue;
				c.close();
				db.setTransactionSuccessful();
			} catch(Exception e) {
			} finally { db.endTransaction(); }
		}
	}

//--------------------------------------------------------------------------------------------------------
	private void enableAlarmClockFix() {
		// Only the alarm clock fix is turned on; the 10-second fix setting is left as it is.
		alarmFixApplied = true;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor sharedPrefsEdit = sp.edit();
		sharedPrefsEdit.putString("use_alarm_clock_fix", "1");  // "1" enables the fix
		sharedPrefsEdit.commit();
	}

//--------------------------------------------------------------------------------------------------------
	private void updateGpsButton() {
		// Label and background follow gpsInitRunning; called after each change of that flag.
		if(gpsInitRunning) {
			initGpsButton.setText(R.string.MB_Stop_GPS_Initialization);
			initGpsButton.setBackgroundResource(R.drawable.sel_binitgps_active);
		} else {
			initGpsButton.setText(R.string.MB_Initialize_GPS);
			initGpsButton.setBackgroundResource(R.drawable.sel_binitgps);
		}
	}

	private void updateLoggingButton() {
		// The tracking button is hidden during scheduled logging and shown during normal logging;
		// when logging is off its visibility is not touched here. updateTrackingButton always sets
		// it visible, so whichever of the two runs last decides.
		if(loggingActive) {
			// During scheduled logging trackingButton is hidden and the button label offers to stop
			// the schedule.
			if(!scheduled) {
				loggingButton.setText(R.string.MB_Stop_Logging);
				trackingButton.setVisibility(View.VISIBLE);
			} else {
				loggingButton.setText(R.string.MB_Stop_Log_Schedule);
				trackingButton.setVisibility(View.GONE);
			}
			loggingButton.setBackgroundResource(R.drawable.sel_blogging_active);
		} else {
			loggingButton.setText(R.string.MB_Start_Logging);
			loggingButton.setBackgroundResource(R.drawable.sel_blogging);
		}
	}

	private void updateRouteRows() {
		// Hides or shows the six sailing rows and switches the last-heading label; loadUnits calls
		// this after every reload of sailingMode.
		TableRow row;
		if(sailingMode == false) {
			row = (TableRow) findViewById(R.id.tripSF1);
			row.setVisibility(View.GONE);
			row = (TableRow) findViewById(R.id.tripSF2);
			row.setVisibility(View.GONE);
			row = (TableRow) findViewById(R.id.tripSF3);
			row.setVisibility(View.GONE);
			row = (TableRow) findViewById(R.id.routeSF1);
			row.setVisibility(View.GONE);
			row = (TableRow) findViewById(R.id.routeSF2);
			row.setVisibility(View.GONE);
			row = (TableRow) findViewById(R.id.routeSF3);
			row.setVisibility(View.GONE);
			TextView tv = (TextView) findViewById(R.id.TVrouteLastHeading);
			tv.setText(getString(R.string.Last_Direction));
		} else {
			row = (TableRow) findViewById(R.id.tripSF1);
			row.setVisibility(View.VISIBLE);
			row = (TableRow) findViewById(R.id.tripSF2);
			row.setVisibility(View.VISIBLE);
			row = (TableRow) findViewById(R.id.tripSF3);
			row.setVisibility(View.VISIBLE);
			row = (TableRow) findViewById(R.id.routeSF1);
			row.setVisibility(View.VISIBLE);
			row = (TableRow) findViewById(R.id.routeSF2);
			row.setVisibility(View.VISIBLE);
			row = (TableRow) findViewById(R.id.routeSF3);
			row.setVisibility(View.VISIBLE);
			TextView tv = (TextView) findViewById(R.id.TVrouteLastHeading);
			tv.setText(getString(R.string.Last_Heading));
		}
	}

	private void updateTrackingButton() {
		// Sets the tracking label and background and forces the button visible.
		if(trackingOn) {
			trackingButton.setText(R.string.MB_track_ON);
			trackingButton.setBackgroundResource(R.drawable.sel_btracking_active);
		} else {
			trackingButton.setText(R.string.MB_track_OFF);
			trackingButton.setBackgroundResource(R.drawable.sel_btracking);
		}
		trackingButton.setVisibility(View.VISIBLE);
	}

	private void updateWaypointButton() {
		// While a waypoint is taken the single-waypoint button gets weight 1 and the event button
		// is hidden; otherwise it gets weight 0.5 and the event button is shown beside it.
		if(waypointActive) {
			singleWaypointButton.setText(R.string.MB_Cancel_Current_Waypoint);
			singleWaypointButton.setBackgroundResource(R.drawable.sel_bsinglewp_active);
			eventWaypointButton.setVisibility(View.GONE);
			((LinearLayout.LayoutParams) singleWaypointButton.getLayoutParams()).weight = 1;
		} else {
			singleWaypointButton.setText(R.string.MB_Take_Single_Waypoint);
			singleWaypointButton.setBackgroundResource(R.drawable.sel_bsinglewp);
			((LinearLayout.LayoutParams) singleWaypointButton.getLayoutParams()).weight = 0.5f;
			eventWaypointButton.setVisibility(View.VISIBLE);
		}
	}

//--------------------------------------------------------------------------------------------------------
	private void showWaypointDisplayOptions() {
		// Multiselection
		CharSequence[] items = {
			getString(R.string.CM_WP_Config_Hide_Desc),
			getString(R.string.CM_WP_Config_Hide_DataRow),
			getString(R.string.CM_WP_Hide_photos),
			getString(R.string.CM_WP_Config_Show_Full_Title),
			getString(R.string.CM_WP_Config_Show_Full_Description),
			getString(R.string.CM_WP_Config_Description_Own_Row)
		};
		// Each check box means the opposite of its flag, so checked means hidden or full-length.
		boolean[] checked = {! showDescriptions, ! showDataRow, ! showPhotos, ! shortTitle, ! shortDescription, ! narrowDescription };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.CM_map_display_options);
	   
		builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Rule kept while the dialog is open: showing the description in its own row (item
				// 5) requires full title and full description (items 3 and 4). Checking 5 checks 3
				// and 4; unchecking 3 or 4 unchecks 5. Both the array and the list view are
				// updated.
				if(which == 5 && isChecked) {
					checked[3] = true;
					((AlertDialog) dialog).getListView().setItemChecked(3, true);
					checked[4] = true;
					((AlertDialog) dialog).getListView().setItemChecked(4, true);
				}
				if(which == 3 && ! isChecked) {
					checked[5] = false;
					((AlertDialog) dialog).getListView().setItemChecked(5, false);
				}
				if(which == 4 && ! isChecked) {
					checked[5] = false;
					((AlertDialog) dialog).getListView().setItemChecked(5, false);
				}
			}
	   });
	   
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The result is read from the list view's checked positions, which hold the user's
				// clicks plus the forced changes above.
				ListView lw = ((AlertDialog) dialog).getListView();
				SparseBooleanArray checkedItemPositions = lw.getCheckedItemPositions();
				showDescriptions = ! checkedItemPositions.get(0);
				showDataRow = ! checkedItemPositions.get(1);
				showPhotos = ! checkedItemPositions.get(2);
				shortTitle = ! checkedItemPositions.get(3);
				shortDescription = ! checkedItemPositions.get(4);
				narrowDescription = ! checkedItemPositions.get(5);
				saveWaypointPrefs();
				// Index 3 of tabLoaded is cleared whenever waypoint display data changes,
				// here and in results for requests 4, 5, 6 and 117, always before refreshTabs.
				tabLoaded[3] = false;
				refreshTabs();
			}
		});

		builder.setNegativeButton(R.string.Cancel, null);
		AlertDialog alert = builder.create();
		alert.show();
	}

//--------------------------------------------------------------------------------------------------------
	public void BclickClearRoute(View view) {
		// Clears the displayed route's data after a confirmation dialog.
		setMenuVisible(false);
		confirmClearRoute(displayedRouteId);
	}

	public void BclickCompass(View view) {
		// While the panel is open a tap only closes it; the destination and image buttons follow
		// the same pattern.
		if(actionModeActive) {
			setMenuVisible(false);
		} else {
			checkCompassSensors();
		}
	}

	public void BclickDestinations(View view) {
		if(actionModeActive) {
			setMenuVisible(false);
		} else {
			openDestinations();
		}
	}

	public void BclickEditRoute(View view) {
		openRouteEditor(displayedRouteId);
	}

	public void BclickEditTrip(View view) {
		editTrip(1);
	}

	public void BclickEventWPT(View view) {
		onWaypointAction(view, true);
	}

	public void BclickHideMenu(View view) {
		setMenuVisible(false);
	}

	public void BclickImages(View view) {
		if(actionModeActive) {
			setMenuVisible(false);
		} else {
			openDataViewer();
		}
	}

	public void BclickInitGPS(View view) {
		// GPS initialization is refused while logging or a waypoint runs; request 104 repeats
		// startGps after a location grant.
		if(! waypointActive && ! loggingActive) {
			setMenuVisible(false);
			startGps();
		} else {
			showToast(getString(R.string.T_Stop_Logging_or_Waypoint_first));
		}
	}

	public void BclickLogSettings(View view) {
		// Log settings cannot be opened while a schedule is set. AprefsLog returns with request
		// code 1: result 1 means settings changed, result 2 asks to schedule logging.
		if(! scheduled) {
			hideInfoBar();
			Intent i = new Intent(this, AprefsLog.class);
			i.putExtra("trackingOn", trackingOn);
			i.putExtra("unit_datetime", unitDateTime);
			i.putExtra("LoggingActive", loggingActive);
			i.putExtra("ActiveRoute", activeRoute2);
			startActivityForResult(i, 1);
		} else {
			showToast(getString(R.string.T_Stop_Log_Schedule_first));
		}
	}

	public void BclickLogging(View view) {
		// Start checks run in order: route hint, device check, short-interval warning. Each check
		// that opens a dialog returns false, and that dialog's button starts logging itself.
		if(! gpsInitRunning) {
			if(loggingActive) {
				confirmStopLogging(scheduled);
			} else {
				setMenuVisible(false);
				if(checkRouteHint("logStart")) {
					boolean startLogging = checkSamsungFix();
					if(startLogging) {
						startLogging = checkLogIntervalWarning();
						if(startLogging) {
							startLogging();
						}
					}
				}
			}
		} else {
			showToast(getString(R.string.T_Stop_GPS_Initialisation_first));
		}
	}

	public void BclickMapRoute(View view) {
		// Opens the map for the displayed route; BclickMapTrip passes 0 for the whole trip.
		openMapForRoute(displayedRouteId, 0);
	}

	public void BclickMapTrip(View view) {
		openMapForRoute(0, 0);
	}

	public void BclickNewRoute(View view) {
		// Closes the panel without animation before the route checks.
		hideInfoBar();
		startLogging2();
	}

	public void BclickNewTrip(View view) {
		setMenuVisible(false);
		confirmClearTrip();
	}

	public void BclickOptionsMain(View view) {
		// Marks the next menu as the main menu before building it.
		alarmSet = true;
		showContextMenu(view);
	}

	public void BclickOptionsTripRoute(View view) {
		showContextMenu(view);
	}

	public void BclickSettings(View view) {
		openPreferences();
	}

	public void BclickShowHideMenu(View view) {
		if(actionModeActive) {
			setMenuVisible(false);
		} else {
			setMenuVisible(true);
		}
	}

	public void BclickShowMenu(View view) {
		setMenuVisible(true);
	}

	public void BclickSingleWPT(View view) {
		onWaypointAction(view, false);
	}

	public void BclickTitleBar(View view) {
		// With the active route shown the title opens help; while another route is shown a tap
		// switches back to the active route.
		if(! otherRouteShown) {
			openHelp();
		} else {
			setMode(activeRoute2);
		}
	}

	public void BclickTracking(View view) {
		// Turning tracking on is limited to 500 untimed waypoints on the active route: with 480
		// the info dialog says 20 remain, with 500 or more the limit dialog appears. Turning it
		// off needs no check.
		if(!trackingOn) {
			App myApp = (App) getApplication();
			SQLiteDatabase db = myApp.getDatabase().getReadableDatabase();
			int nrTWPs = TripDatabase.getUntimedWaypointCount(db, activeRoute2);
			if(nrTWPs < 500) {
				showTrackingInfo(500 - nrTWPs);
			} else {
				FreeVersionDialogs.showTrackingLimitReached(this);
			}
		} else {
			setTracking(false);
		}
	}

	public void SCclickRoute(View view) {
		openRouteEditor(displayedRouteId);
	}

	public void SCclickTrip(View view) {
		editTrip(1);
	}

//--------------------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs first for every result: while logging, a waypoint or init runs, the status is
		// refreshed from the trip row without starting loaders.
		stopLoggingIfActive(false);
		boolean reloadMapPrefs = false;  // true once the tabs were refreshed
		// Makes the onResume that follows skip its own status refresh, since this method has just
		// done it.
		autoSave = false;
		
		// reason: log settings returned
		if(requestCode == 1 && resultCode > 0) {
			loadPreferences();
			// Changed settings during normal logging offer a restart through scheduleRefresh;
			// during a schedule no dialog is shown.
			if(resultCode == 1 && loggingActive && ! scheduled) {
				// Logging is on and the settings were changed
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.D_T_Log_Settings_changed);
				builder.setMessage(R.string.D_M_Log_Settings_changed);
				builder.setPositiveButton(R.string.OK,  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						scheduleRefresh();
					}
				});
				builder.setNegativeButton(R.string.Cancel, null);
				builder.show();
			}
			if(resultCode == 2) {
				// Result 2 from the log settings starts a scheduled logging run when the autostart
				// time lies ahead.
				scheduleLogging();
			}
		}

		if(requestCode == 2 && resultCode == 1) {
			// Preferences returned with changes: reload units and display settings, then
			// invalidate and refresh every tab.
			checkVersionAndPrefs();
			clearTabLoadedFlags();
			refreshTabs();
			reloadMapPrefs = true;
		}

		if(requestCode == REQUEST_EDIT_TRIP) {
			if(resultCode == 1) {
				// Trip-level unit overrides changed: reload units and invalidate every tab before
				// the refresh below.
				if(data != null && data.hasExtra("settingsOverridesChanged")) {
					boolean settingsChanged = data.getBooleanExtra("settingsOverridesChanged", false);
					if(settingsChanged) {
						loadUnits();
						clearTabLoadedFlags();
					}
				}
				// Otherwise only the trip and routes tabs are marked for reload.
				tabLoaded[0] = false;
				tabLoaded[1] = false;
				refreshTabs();
				reloadMapPrefs = true;
			}
			if(resultCode == 2) {
				// Result 2 reloads units, re-reads the newest route and refreshes, counts a trip
				// in UsageTracker and resets the waypoint and map display preferences.
				loadUnits();
				refreshAll(true);
				UsageTracker.incrementTripCount(this);
				resetWaypointDisplay();
				resetMapDisplayPrefs();
				reloadMapPrefs = true;
			}
		}

		if(requestCode == REQUEST_EDIT_ROUTE) {
			// Result 1 reloads the routes, route and waypoint tabs; result 2 re-reads the newest
			// route through refreshAll and counts a route.
			if(resultCode == 1) {
				tabLoaded[1] = false;
				tabLoaded[2] = false;
				tabLoaded[3] = false;
				refreshTabs();
				reloadMapPrefs = true;
			}
			if(resultCode == 2) {
				refreshAll(true);
				UsageTracker.incrementRouteCount(this);
				reloadMapPrefs = true;
			}
		}

		// Request 5 is the waypoint editor: result 1 reloads the waypoint list, results 2 and 3
		// recalculate the displayed route, which marks every tab for reload when done.
		if(requestCode == 5) {
			if(resultCode == 1) {
				tabLoaded[3] = false;
				refreshTabs();
				reloadMapPrefs = true;
			}
			if(resultCode == 2) {
				startRouteRecalc(displayedRouteId, false);
				reloadMapPrefs = true;
			}
			if(resultCode == 3) {
				startRouteRecalc(displayedRouteId, false);
				reloadMapPrefs = true;
			}
		}

		if(requestCode == REQUEST_MAP) {
			if(resultCode == 1) {
				tabLoaded[0] = false;
				refreshTabs();
				reloadMapPrefs = true;
			}
			if(resultCode == 2) {
				tabLoaded[0] = false;
				tabLoaded[3] = false;
				refreshTabs();
				reloadMapPrefs = true;
			}
			if(resultCode == 3) {
				clearTabLoadedFlags();
				refreshTabs();
				reloadMapPrefs = true;
			}
			// Result 4 also resets the stored status to time 0 and an empty text, so updateTitle
			// shows the plain app name.
			if(resultCode == 4) {
				clearTabLoadedFlags();
				refreshTabs();
				reloadMapPrefs = true;
				updateValues.put("update_time", 0);
				updateValues.put("update_status", "");
				updateTitle(false);
			}
			// While logging, the tracking button is redrawn from the tracking_on preference after
			// every map result.
			if(loggingActive) {
				reloadTracking();
			}
		}

		if(requestCode == 7 && resultCode == 1) {
			// After picking a destination the trip tab is reloaded and brought to the front.
			tabLoaded[0] = false;
			switchTab2(0);
			refreshTabs();
			reloadMapPrefs = true;
		}

		if(requestCode == 8 && resultCode == 1) {
			// A trip picked or loaded from the list: check the database version, reload units,
			// show the trip tab, reload everything and reset the display preferences.
			checkDatabaseVersion();
			loadUnits();
			switchTab2(0);
			refreshAll(false);
			resetWaypointDisplay();
			resetMapDisplayPrefs();
		}

		// Requests whose branch did not set reloadMapPrefs, such as 8, the camera and the gallery,
		// refresh the visible tab here.
		if(! reloadMapPrefs) {
			refreshTabs();
		}
		if(requestCode == BitmapLoader.CAMERA_PIC_REQUEST) {
			// A photo taken successfully is attached to photoWaypointId.
			if(resultCode == Activity.RESULT_OK) {
				addPhotoToWaypoint();
			} else {
				// When the camera returns without RESULT_OK, the photo dialog is reopened with
				// photoWaypointId and the pending photo is saved with false.
				showNewPhotoDialog("", "", photoWaypointId, true, false);
				savePendingPhoto(false);
			}
		}
		
		if(requestCode == BitmapLoader.OPEN_GALLERY) {
			if(resultCode == 1) {
				tabLoaded[3] = false;
				refreshTabs();
			}
			// galleryWaypointId is set by the photo dialog's View button; the dialog for that
			// waypoint reopens once and the id is cleared.
			if(galleryWaypointId > 0) {
				showNewPhotoDialog("", "", galleryWaypointId, false, false);
				galleryWaypointId = 0;
			}
		}
	}
	
	//------------------------------------------------------------------------------
    //  Lifecycle and system callbacks
	//------------------------------------------------------------------------------
	@Override
	public void onBackPressed() {
		
		// Back first closes the panel, then returns to the previous tab, and only then starts the
		// two-press exit.
		if (actionModeActive == true) {
			setMenuVisible(false);
			return;
		}
		
		if (lastTab != currentTabIndex) {
			// ignoreUpdates keeps the tab listener from storing the tab being left in lastTab.
			// Example: going from tab 1 to tab 3 sets lastTab to 1; Back returns to 1 with lastTab
			// still 1, so the next Back starts the exit.
			ignoreUpdates = true;
			tabHost.setCurrentTab(lastTab);
		} else {
			if (exitPending) {
				uiHandler.removeCallbacks(clearExitPending);
				finish();
			} else {
				exitPending = true;
				// clearExitPending clears exitPending after 3000 ms, so the second press must come
				// within 3 s.
				uiHandler.postDelayed(clearExitPending,3000);
				// The toast names what keeps running after exit, checked from the schedule down to
				// a waypoint or GPS initialization.
				if (scheduled) {
					showToast(getString(R.string.T_press_again_to_close_scheduling_continues,getString(R.string.app_name_dialogs)));
				} else {
					if (loggingActive) {
						showToast(getString(R.string.T_press_again_to_close_logging_continues,getString(R.string.app_name_dialogs)));
					} else {
						if (waypointActive == true ||  gpsInitRunning) {
							showToast(getString(R.string.T_press_again_to_close_gps_service_continues,getString(R.string.app_name_dialogs)));
						} else {
							showToast(getString(R.string.T_press_again_to_close,getString(R.string.app_name_dialogs)));
						}
					}
				}
			}
		}
	}
	
	//------------------------------------------------------------------------------
    // OnContextItemSelected
	//------------------------------------------------------------------------------
    @Override
	public boolean onContextItemSelected(MenuItem item)  {
    	// Context menu picks go to the same dispatcher as popup menu picks.
    	return dispatchMenuAction(item.getItemId());
    }
	
	//------------------------------------------------------------------------------
    //  onCreate 
	//------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		    	
		// keep the soft keyboard hidden
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setContentView(R.layout.main);
		
		// Density scales pageSize here and the tab sizes below, so it is set before either use.
		zoomFactor = getResources().getDisplayMetrics().density;		
		pageSize = NavFormat.roundScaled(pageSize, zoomFactor);
		// The export language comes from a string resource, so it follows the app's locale
		// resources.
		language = getString(R.string.app_language);
		
		// Inits
    	updateValues.put("update_time", 0);
		updateValues.put("update_status","");
		// All requests to the GPS service go out on this one intent; the request extra is set per
		// send.
		pendingIntent = new Intent("ldl_bc-to-gpsservice");
		// a notification's extras are handled once, after the first onResume has restored the state
		if (savedInstanceState == null) gIntent = getIntent();
		SQLiteDatabase database = ((App) getApplication()).getDatabase().getWritableDatabase();
		
		if (database != null) {
			// add defaults on startup
			TripDatabase.createTrip(database, NavFormat.formatFileTimestamp(null), getString(R.string.Trip), getString(R.string.tripDefDesc));
			TripDatabase.createRoute(database, getString(R.string.Route), getString(R.string.routeDefDesc));
			// firstRun becomes false when the migration failed or the database is too old; with a
			// null database it stays true.
			firstRun = checkDatabaseVersion();
		}
		
		menuLayout = (LinearLayout) findViewById(R.id.Tcontrols);
		
		loggingButton = (Button) findViewById(R.id.Blogging);
    	trackingButton = (Button) findViewById(R.id.Btracking);
    	singleWaypointButton = (Button) findViewById(R.id.BsingleWPT);
    	eventWaypointButton = (Button) findViewById(R.id.BeventWPT);
    	initGpsButton = (Button) findViewById(R.id.BinitGPS);
    	menuButton = (Button) findViewById(R.id.BshowMenu);
    	statusView = (TextView) findViewById(R.id.VtitleBar);
    	mainLayout = (LinearLayout) findViewById(R.id.TVtitle);
    	
    	LinearLayout.LayoutParams cP =  (LinearLayout.LayoutParams) loggingButton.getLayoutParams();
    	cP.weight = 0.5f;
    	
    	// swipe up opens the menu
    	View.OnTouchListener otlISC = new View.OnTouchListener() {
    		// Y of the last ACTION_DOWN; reset to 0 on ACTION_UP.
    		private float startY = 0;
    		
    		//--------------------------------------------------------------------------
    		@Override
    		public boolean onTouch(View v, MotionEvent ev) {
    			// Once the panel is open the listener lets every event through unhandled.
    			if (actionModeActive == true) return false;
    			
    			switch (ev.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startY = ev.getY();
						break;
					case MotionEvent.ACTION_MOVE:
						float currentY = ev.getY();
						// Opens the panel when the finger moved up by more than pageSize pixels.
						// Example: pageSize 40 and a press at y 300 open it as soon as y drops
						// below 260; returning true consumes that move.
						if (currentY < (startY - pageSize)) {
							setMenuVisible(true);
							return true;
						}
						break;
					case MotionEvent.ACTION_UP:
						startY = 0;
						break;
				}
    			
				// Other events return false so the buttons still receive their clicks.
				return false;
			}
    	};
    	
    	menuButton.setOnTouchListener(otlISC);
           
    	cP =  (LinearLayout.LayoutParams) menuButton.getLayoutParams();
    	cP.weight = 0.5f;

    	// The tracking button and extras row start visible; the update calls below set their final
    	// state.
    	trackingButton.setVisibility(View.VISIBLE);
    	((LinearLayout) findViewById(R.id.TextrasViews)).setVisibility(View.VISIBLE);
    	((ImageButton) findViewById(R.id.IBmainCompass)).setOnTouchListener(otlISC);
    	((ImageButton) findViewById(R.id.IBmainDestinations)).setOnTouchListener(otlISC);
    	((ImageButton) findViewById(R.id.IBmainImages)).setOnTouchListener(otlISC);
    	
    	// checkVersionAndPrefs loads units and display settings before loadPreferences reads the
    	// logging values; both run before the button updates and the tab setup use them.
    	checkVersionAndPrefs();
        loadPreferences();
    	         	    	
        // Main button display state
    	updateLoggingButton();
		updateTrackingButton();
		updateWaypointButton();
		updateGpsButton();

    	tabHost =(TabHost) findViewById(android.R.id.tabhost);         
        // TabHost.setup is required before addTab when the host is looked up by id.
        tabHost.setup();
        
        // Vertical tab padding from an integer resource in dp, converted with the screen density.
        int tabV = NavFormat.roundScaled(getResources().getInteger(R.integer.Tabs_padding_vertical_dp), zoomFactor);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(NavFormat.roundScaled(18.0f, zoomFactor), tabV);    
        lp.gravity = 0x01;

        // Tab: trip
        TextView tabView = new TextView(this);
        tabView.setSingleLine(true);
        tabView.setText(R.string.Tab_Trip);
        tabView.setPadding(0, tabV, 0, tabV);
        tabView.setTextColor(Color.BLACK);
    	tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.Text_Standard_sp));
        tabView.setGravity(Gravity.CENTER);
    	// content page, view
        tabHost.addTab(tabHost.newTabSpec("trip").setIndicator(tabView).setContent(R.id.TabTrip));
        		
        // Tab: routes
        tabView = new TextView(this);
        tabView.setSingleLine(true);
        tabView.setText(R.string.Tab_Routes);
        tabView.setPadding(0, tabV, 0, tabV);
        tabView.setTextColor(Color.BLACK);
    	tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.Text_Standard_sp));
        tabView.setGravity(Gravity.CENTER);
    	// content page, view
        tabHost.addTab(tabHost.newTabSpec("routes").setIndicator(tabView).setContent(R.id.TabRoutes));

      	// Tab: route
        tabView = new TextView(this);
        tabView.setSingleLine(true);
        tabView.setText(R.string.Tab_Route);
        tabView.setPadding(0, tabV, 0, tabV);
        tabView.setTextColor(Color.BLACK);
    	tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.Text_Standard_sp));
        tabView.setGravity(Gravity.CENTER);
    	// content page, view
        tabHost.addTab(tabHost.newTabSpec("route").setIndicator(tabView).setContent(R.id.TabRoute));

        // Tab: waypoints
        tabView = new TextView(this);
        tabView.setSingleLine(true);
        tabView.setText(R.string.Tab_Waypoints);
        tabView.setPadding(0, tabV, 0, tabV);
        tabView.setTextColor(Color.BLACK);
    	tabView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getResources().getInteger(R.integer.Text_Standard_sp));
        tabView.setGravity(Gravity.CENTER);
    	// content page, view
        tabHost.addTab(tabHost.newTabSpec("waypoints").setIndicator(tabView).setContent(R.id.TabWaypoints));
		
        
        ApiCompat.hideTabDividers(tabHost);

    	// getChildAt needs all four tabs added above; each gets the same selector background.
    	tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.sel_tabs);
    	tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.sel_tabs);
    	tabHost.getTabWidget().getChildAt(2).setBackgroundResource(R.drawable.sel_tabs);
    	tabHost.getTabWidget().getChildAt(3).setBackgroundResource(R.drawable.sel_tabs);
    	
    	// Starts as the first tab's view so the first swipe has a view to slide out.
    	previousView = tabHost.getCurrentView();
    	
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        	
           @Override
			public void onTabChanged(String tabId) {
			
        	   	// A normal change records the tab being left; a change from Back clears the flag
        	   	// instead.
        	   	if (ignoreUpdates == false) {
					lastTab = currentTabIndex;
				} else {
					ignoreUpdates = false;
				}
        	    
				currentView = tabHost.getCurrentView();
				
				int tabIdx = tabHost.getCurrentTab();				
				
				// Slide animations run only while tabSwiped is set, and only for that one switch.
				// The direction follows whether the new tab index is higher or lower than the old
				// one.
				if (tabSwiped == true) {
					if (tabHost.getCurrentTab() > currentTabIndex) {
						previousView.setAnimation(slideOutLeft());
						currentView.setAnimation(slideFromRight());
					} else {
						previousView.setAnimation(slideOutRight());
						currentView.setAnimation(slideFromLeft());
					}
						
					tabSwiped = false;
				}
				
				// currentTabIndex is updated only after the animation choice, because the
				// direction compares the new tab with the old index.
				previousView = currentView;
				currentTabIndex = tabIdx;
				
				// Every tab change closes the panel and loads the new tab if its flag is false.
				setMenuVisible(false);
				refreshTabs(); 
           }
       });   
        
        progressBar = (ProgressBar) findViewById(R.id.PBworking);
        progressBar.setVisibility(View.GONE);
      	
        // Runs last; it also loads blockPref, which the logging methods check.
        showHelpHints();
    }
	
	//------------------------------------------------------------------------------
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The items come from buildOptionsMenu, which reads alarmSet and contextTabIndex; the
		// header is chosen from the same flags before resetWaypointSelection clears them.
		buildOptionsMenu(menu);
		
		if (alarmSet == true) {
			menu.setHeaderTitle(R.string.CM_Main_Options);
		} else if(contextTabIndex >= 0) {
			
			if (contextTabIndex == 0) {
				menu.setHeaderTitle(R.string.CM_Trip_Display_Options);	
			}
			
			if (contextTabIndex == 3) {
				menu.setHeaderTitle(R.string.CM_WP_Header_Display_Options);		
			}
			
		} else {
			
			if (tabHost.getCurrentTab() == 0) {
				menu.setHeaderTitle(R.string.CM_Trip_Options);	
			}
			
			if (tabHost.getCurrentTab() == 1) {
				menu.setHeaderTitle(R.string.CM_Routes_Options);	
			}
			
			if (tabHost.getCurrentTab() == 2) {
				menu.setHeaderTitle(R.string.CM_Route_Options);	
			}
			
			if (tabHost.getCurrentTab() == 3) {
				menu.setHeaderTitle(R.string.CM_Waypoint_Options);	
			}
		}
		
		resetWaypointSelection();
	}
	
	//------------------------------------------------------------------------------
    // Main Menu
	//------------------------------------------------------------------------------
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
    }
	
	//------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		
		// Stops running loaders and export tasks; each helper acts only on a RUNNING task.
		cancelLoadTask();
		cancelLogTask();
		cancelSaveTask();
		cancelExportTask2();
		cancelIntegerResultTask();
		cancelFileTask();
		cancelKmzTask();
		cancelStringResultTask();
		
		super.onDestroy();
	}
    
	//------------------------------------------------------------------------------
    @Override
	public void onNewIntent (Intent intent) {
    	// A notification tap while the activity exists arrives here; its extras are handled at
    	// once, and the next onResume reloads because autoScroll was set.
    	super.onNewIntent(intent);
    	handleIntentExtras(intent);    	
    }
    
    //------------------------------------------------------------------------------
    // onOptionsItemSelected
  	//------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	//------------------------------------------------------------------------------
 	@Override
    protected void onPause() {
		
		// Loaders are cancelled and the receiver unregistered here, pairing with the registration
		// in onResume.
		cancelLoadTask();
		cancelLogTask();
		cancelSaveTask();
		cancelExportTask2();
		
		unregisterReceiver(serviceReceiver);
		progressBar.setVisibility(View.GONE);
		
		super.onPause();
	}
    
	//------------------------------------------------------------------------------
    // Options Menu
	//------------------------------------------------------------------------------
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
	    // The menu key toggles the control panel instead of showing an options menu; no items are
	    // added to the menu.
	    setMenuVisible(!actionModeActive);
	    return true;
    }
    
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults) {
		
		// 100 - 199
		if (requestCode >= 100 && requestCode < 200) {
		     if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		            if (requestCode == 100) {
		            	showToast(getString(R.string.T_Permission_granted_choose_again));
		            } else if (requestCode == 101) {
		            	startLogging();
		            } else if (requestCode == 102) {
		            	startGpsService("singleWP",0,0);
		            } else if (requestCode == 103) {
		            	showEventWaypointDialog();
		            } else if (requestCode == 104) {
		            	startGps();
		            } else if (requestCode == 105) {
		            	scheduleLogging();
		            } else if (requestCode == 110) {
		            	checkCompassSensors();
		            } else {
		            	showToast(getString(R.string.T_Permission_granted_choose_again));
		            }
		            
		     } else {
		    	 // locationDenialCount counts location denials for the life of this activity. From the
		    	 // second denial on, the longer message and an App Settings button are shown.
		    	 locationDenialCount++;
		    	 // if permission denied
		    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    	    
		    	 builder.setTitle(R.string.D_T_Permission_GPS);
		    	 
		    	 if (locationDenialCount > 1) {
		    		 builder.setMessage(getString(R.string.D_M_Permission_GPS_long,getString(R.string.app_name_dialogs)));
		    	 } else {
		    		 builder.setMessage(getString(R.string.D_M_Permission_GPS,getString(R.string.app_name_dialogs))); 
		    	 }
		    	  
		    	 builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
		    		     
		    		 @Override
					public void onClick(DialogInterface dialog, int which) {
		    			 // OK repeats the request with the same code, so a later grant runs the
		    			 // original action.
		    			 requestLocationPermission(requestCode);
		    		 }
		    		 });
		    		 
		    	if (locationDenialCount > 1) {
		    		final String packageName = getPackageName();
			    	builder.setNeutralButton(R.string.B_App_Settings,
			    	new DialogInterface.OnClickListener() {
			    		     
			    			@Override
			    	        public void onClick(DialogInterface dialog, int which) {
			    				
			    				try {
			    					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			    					// Opens this app's details page in system settings; a missing
			    					// settings screen is ignored.
			    					intent.setData(Uri.parse("package:" + packageName));
			    					startActivity(intent);
			    				} catch (Exception e) {
			    				}
			    			}
		    		 });
		    	}
				    		 
			    builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener(){
			    		 
			        public void onClick(DialogInterface dialog, int which) {
			            showToast(getString(R.string.T_Permission_GPS_denied));
			        }
			     });
					    	    	 
			    builder.show();
		    	 
		     }
		}
		
	    // 200-299
	    if (!(requestCode >= 200)) return;
	    if (requestCode >= 300) return;
		        
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // if permission granted
        	if (requestCode == 200) {
            	showToast(getString(R.string.T_Permission_granted_choose_again));
	        } else if (requestCode == 201) {
	        	exportTrip();
	        } else if (requestCode == 202) { 
	        	showReportOptions();
	        } else if (requestCode == 203) { 
	        	finalizeTrip();
	        } else if (requestCode == 204) { 
	        	saveDatabaseToFile();
	        } else if (requestCode == 205) { 
	        	exportAndReset();
	        } else if (requestCode == 206) { 
	        	openTrips("display");
	        } else if (requestCode == 207) { 
	        	openStorageSettings();
	        } else if (requestCode == 208) { 
	        	openDataViewer();
	        } else if (requestCode == 211) { 
	        	exportRouteFromTrip();
	        } else if (requestCode == 212) { 
	        	exportRouteFromRoutes();
	        } else if (requestCode == 221) { 
	        	exportWaypoint();
	        } else if (requestCode == 222) { 
	        	exportWaypoints();
	        } else if (requestCode == 231) { 
	        	// Request 231 marks the waypoint tab as loaded, so the refresh that follows skips
	        	// the waypoint loader.
	        	markTabLoaded(3);
				refreshTabs();
	        } else if (requestCode == 241) { 
	        	showTemplatesDialog();
	        } else if (requestCode == 242) { 
	        	checkEntryQuota();
	        } else if (requestCode == 250) { 
	        	// Reopens the map with the route and waypoint saved by openMapForRoute before it
	        	// asked.
	        	openMapForRoute(pendingMapRouteId,pendingMapWaypointId);
	        } else {
	        	showToast(getString(R.string.T_Permission_granted_choose_again));
	        }
        } else {
     
        	// storageDenialCount counts storage denials the same way locationDenialCount counts location
        	// denials. The second one brings the long text and App Settings button.
        	storageDenialCount++;
        	
        	// if permission denied
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
               
            builder.setTitle(R.string.D_T_Permission_Storage);
            
            if(storageDenialCount > 1) {
            	builder.setMessage(getString(R.string.D_M_Permission_Storage_long,getString(R.string.app_name_dialogs)));
            } else {
                builder.setMessage(getString(R.string.D_M_Permission_Storage,getString(R.string.app_name_dialogs)));
            }
                    
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                
                @Override
				public void onClick(DialogInterface dialog, int which) {
                	// OK asks again with the same code; requestStoragePermission issues the
                	// request because the permission is still missing.
                	requestStoragePermission(requestCode);
                }
                });
            
            if(storageDenialCount > 1) {
            	final String packageName = getPackageName();
            	builder.setNeutralButton(R.string.B_App_Settings,
            	new DialogInterface.OnClickListener() {
            		     
            			@Override
            	        public void onClick(DialogInterface dialog, int which) {
            				
            				try {
            					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            					intent.setData(Uri.parse("package:" + packageName));
            					startActivity(intent);
            				} catch (Exception e) {
            				}
            			}
            	 });
            }
            	 
            builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            
                public void onClick(DialogInterface dialog, int which) {
                    showToast(getString(R.string.T_Permission_Storage_denied));
                }
             });
            
            builder.show();        	
        }
	}

    @Override
	protected void onResume() {
    	// The receiver registered here is unregistered in onPause, so broadcasts sent while paused
    	// are not received.
    	super.onResume();
    	
        IntentFilter i = new IntentFilter();
        
        i.addAction("ldl_bc-to-main");            
        registerReceiver(serviceReceiver , i);
        
        hideInfoBar();
        
        // The first resume, and the one after handled extras, reloads the newest route and
        // refreshes; other resumes refresh the status unless an activity result has just done so.
        if (autoScroll) {
        	refreshAll(true);
        	autoScroll = false;
        } else {
        	if (autoSave) {
        		stopLoggingIfActive(true);
        	} else {
        		autoSave = true;
       	 	}
        }
        
        // restoreState runs before the saved launch intent so its confirm dialogs see the current
        // logging flags.
        restoreState();
        if (gIntent != null) {
        	handleIntentExtras(gIntent);
        	gIntent = null;
        }
    }
    
    //------------------------------------------------------------------------------
    @Override
	protected void onStop() {
    	super.onStop();
   	}

    //------------------------------------------------------------------------------
    //  Menu and option handlers
	//------------------------------------------------------------------------------
    public void routes_edit_info(View view) {
    	// The tapped row's view id is used as the route id; it is kept for the routes menu items.
    	lastRouteViewId = view.getId();
    	setMode(lastRouteViewId);
	}
    
    //------------------------------------------------------------------------------
    public void routes_show_options(View view) {
    	// store view id for details
    	lastRouteViewId = view.getId();
    	// Keeps the row's route id for the routes menu, then opens the menu at the row.
    	showContextMenu(view);
    }

    //------------------------------------------------------------------------------
    public void startEventWP(View view) {
    	
    	// Also reached from the event waypoint button through onWaypointAction. The route hint may
    	// stop here; its OK button opens the event dialog itself.
    	if (!blockPref) {
    		if (!checkRouteHint("eventWP")) return;
    		showEventWaypointDialog();
    	} else {
    		setMenuVisible(false);
    		showNoLicenseDialog();
    	}
    }

    //------------------------------------------------------------------------------
    public void waypoints_edit_info(View view) {
    	
    	// The row's view id is used as the waypoint id; it is kept for the waypoint menu items.
    	lastWaypointViewId = view.getId();
    	editWaypoint(displayedRouteId, lastWaypointViewId);
	}

    //------------------------------------------------------------------------------
    public void waypoints_show_options(View view) {
    	lastWaypointViewId = view.getId();
    	showContextMenu(view);
    }
    
    //------------------------------------------------------------------------------
    public void waypoints_show_view_options(View view) { 
    	// Index 3 makes the next menu the waypoint display options.
    	contextTabIndex = 3;
    	showContextMenu(view);
    }
    
    //------------------------------------------------------------------------------
	//  Utility methods
	//------------------------------------------------------------------------------
    private boolean shouldShowTrackingHint() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	// A missing key counts as yes, so the hint shows until its check box stores no.
    	if (prefs.getString("showTrackingHint", "yes").equals("yes")) {
    		return true;
    	}
    	
    	return false;
    }
    
    //------------------------------------------------------------------------------
    private void closeActivity() {	
		finish();
	}
    
    //------------------------------------------------------------------------------
    private void showDefaultWaypointDialog() {
		    	
    	setMenuVisible(false);
    	
    	// Two parallel arrays: Vwp_show_nr holds the values and wp_show_nr the labels. The current
    	// value's index marks the selected item, and setWaypointShowNr reads the value at the
    	// picked index.
    	String[] wp_views = getResources().getStringArray(R.array.Vwp_show_nr);
    	String[] wp_items = getResources().getStringArray(R.array.wp_show_nr);
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	
    	builder.setTitle(getString(R.string.D_T_Config_Default_WP_No));
    	builder.setSingleChoiceItems(wp_items, NavFormat.indexOfString(wp_views,String.valueOf(waypointShowCount)), new DialogInterface.OnClickListener() {
    	
    	    @Override
			public void onClick(DialogInterface dialog, int item) {
    	  		    	  	
    	    	setWaypointShowNr(item);
    	    	dialog.dismiss();
    	    }
    	});
    	
    	builder.setNegativeButton(R.string.Cancel, null);
    	builder.show();
    }

    //------------------------------------------------------------------------------
    private void openHelp() {
    	Intent intent = new Intent(this, Ahelp.class);
		startActivity(intent);
		return;
	}
    
    //------------------------------------------------------------------------------
    private void exportWaypoints() {
    	// Each export helper asks for storage under its own code (222, 211, 212, 221, 201), which
    	// onRequestPermissionsResult maps back to the same helper.
    	if (requestStoragePermission(222)) {
	    	showExportOptions(displayedRouteId, 0, "exportWaypoints");
    	}
    }
    
    //------------------------------------------------------------------------------
    private void exportRouteFromTrip() {
    	if (requestStoragePermission(211)) {
    		showExportOptions(displayedRouteId, 0, "exportRoute");
    	}
	}
    
    //------------------------------------------------------------------------------
    private void exportRouteFromRoutes() {
    	if (requestStoragePermission(212)) {
    		// The route comes from the last tapped row in the routes list, not from displayedRouteId.
    		showExportOptions(lastRouteViewId, 0, "exportRoute");
    	}
	}
    
    //------------------------------------------------------------------------------
    private void exportWaypoint() {
		// export a single waypoint
    	if (requestStoragePermission(221)) {
    		// Exports the waypoint from the last tapped row of the displayed route.
    		showExportOptions(displayedRouteId, lastWaypointViewId, "exportWaypoint");
    	}
	}

    //------------------------------------------------------------------------------
    private void exportTrip() {
    	if (requestStoragePermission(201)) {
    		// Trip export passes 0 for both ids.
    		showExportOptions(0, 0, "exportTrip");
    	}
    }
	
	private void showFeedbackDialog() {
		 CharSequence[] items = {
			 	String.format(getString(R.string.CM_Feedback_rate), getString(R.string.app_name)),
				String.format(getString(R.string.CM_Feedback_recommend), getString(R.string.app_name)),
				getString(R.string.CM_Feedback_goto_facebook, getString(R.string.app_name_dialogs)),
				getString(R.string.CM_Feedback_goto_website, getString(R.string.app_name_dialogs)),
				getString(R.string.CM_Feedback_online_help)};
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 // The item index is passed to handleMenuAction, so the order here must match its cases 0
		 // to 4.
		 builder.setTitle(R.string.CM_Feedback_Title).setItems(items, new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int item) {
				 handleMenuAction(item);
			 }
		 });
		 AlertDialog alert = builder.create();
		 alert.show();
	}

	private void hideInfoBar() {
		// Hides the panel without animation and without resetting the menu button label, which
		// setMenuVisible would change.
		menuLayout.setVisibility(menuLayout.GONE);
		actionModeActive=false;
	}
	
	private void loadPreferences() {
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			autostartLogTime=prefs.getLong("autostart_log_time", 0);
			// Interval and timeout are stored in minutes as strings. Example: "3" gives 180000 ms;
			// "0" gives 0, raised to the 30000 floor below. A non-numeric value throws, the toast
			// appears and the fields after that point keep their old values.
			logIntervalMs=Integer.valueOf(prefs.getString("wp_log_interval_time", String.valueOf(3)))*60*1000;
			timeoutMs=Integer.valueOf(prefs.getString("wp_timeout_time", String.valueOf(2)))*60*1000;
			if (logIntervalMs<30000) logIntervalMs=30000;
			// The timeout is adjusted against the interval through NavFormat.adjustLimit, after
			// the interval floor is applied.
			timeoutMs=NavFormat.adjustLimit(logIntervalMs,timeoutMs);
			gpsAccuracyMin=Integer.valueOf(prefs.getString("wp_max_accuracy_radius", String.valueOf(gpsAccuracyMin)));
			gpsSkipWpDist=Integer.valueOf(prefs.getString("wp_skip_distance", String.valueOf(gpsSkipWpDist)));
			logByDistance=Integer.valueOf(prefs.getString("log_by_distance", String.valueOf(logByDistance)));
			gpsFixNr=Integer.valueOf(prefs.getString("gps_fix_nr", String.valueOf(gpsFixNr)));
			gpsMinSatellites=Integer.valueOf(prefs.getString("gps_min_satellites", String.valueOf(gpsMinSatellites)));
			gpsMinSnr=Integer.valueOf(prefs.getString("gps_min_snr", String.valueOf(gpsMinSnr)));
			// Switches stored as "0"/"1" strings become booleans; any value other than 1 means
			// off.
			if (Integer.valueOf(prefs.getString("gps_led_notification", String.valueOf(0)))==1) {
				gpsLedNotification=true;
			} else {gpsLedNotification=false;}
			trackingOn=prefs.getBoolean("tracking_on",trackingOn);
			trackSkipDistance=Integer.valueOf(prefs.getString("tp_skip_distance", String.valueOf(trackSkipDistance)));
			trackPointIntervalMs=Integer.valueOf(prefs.getString("tp_interval", String.valueOf(5)))*1000;
			if (Integer.valueOf(prefs.getString("enable_bluetooth_gps_app_control", String.valueOf(0)))==1) {
				controlBluetoothGpsApp=true;
			} else {controlBluetoothGpsApp=false;}
			wpTimestampSource=Integer.valueOf(prefs.getString("waypoint_timestamp_type", String.valueOf(wpTimestampSource)));
			if (Integer.valueOf(prefs.getString("use_alarm_clock_fix", String.valueOf(0)))==1) {
				alarmFixApplied=true;
			} else {alarmFixApplied=false;}
			if (Integer.valueOf(prefs.getString("use_alarm_10sec_fix", String.valueOf(0)))==1) {
				alarm10SecFix=true;
			} else {alarm10SecFix=false;}
			if (Integer.valueOf(prefs.getString("keep_gps_service_wakelock_on", String.valueOf(0)))==1) {
				keepGpsWakeLock=true;
			} else {keepGpsWakeLock=false;}
			// preset_loaded is a one-shot flag. Default tracking 1 turns tracking on when the
			// active route has fewer than 500 untimed waypoints, else off; 2 turns it off; any
			// other value leaves it. The flag is then cleared.
			if (prefs.getBoolean("preset_loaded",false)) {
				int trackingPref=Integer.valueOf(prefs.getString("tracking_on_by_default", String.valueOf(0)));
				if (trackingPref==1) {
					int untimedNr=TripDatabase.getUntimedWaypointCount(((App)getApplication()).getDatabase().getReadableDatabase(),activeRoute2);
					if (untimedNr<500) {
						trackingOn=true;
						SharedPreferences.Editor editor=prefs.edit();
						editor.putBoolean("tracking_on",trackingOn);
						editor.commit();
						updateTrackingButton();
					} else {
						trackingOn=false;
						SharedPreferences.Editor editor=prefs.edit();
						editor.putBoolean("tracking_on",trackingOn);
						editor.commit();
						updateTrackingButton();
					}
				} else if (trackingPref==2) {
					trackingOn=false;
					SharedPreferences.Editor editor=prefs.edit();
					editor.putBoolean("tracking_on",trackingOn);
					editor.commit();
					updateTrackingButton();
				}
				SharedPreferences.Editor editor=prefs.edit();
				editor.putBoolean("preset_loaded",false);
				editor.commit();
			}
		} catch (Exception e) {
			showToast(getString(R.string.T_Could_not_get_Log_Prefs));
		}
	}
    
	private void checkVersionAndPrefs() {
		try {
			SharedPreferences defaultprefs = PreferenceManager.getDefaultSharedPreferences(this);
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			// versionCode is compared with the stored versionNr; the default "1" marks a first
			// install.
			int currentVersion = info.versionCode;
			int oldVersion = Integer.valueOf(defaultprefs.getString("versionNr", "1"));
			String showHelpHint = defaultprefs.getString("showHelpHint", "");
			if (currentVersion > oldVersion) {
				SharedPreferences.Editor editor = defaultprefs.edit();
				editor.putString("showHelpHintPrev", showHelpHint);
				// A first install sets showHelpHint to new, an update to update; the old value is
				// kept in showHelpHintPrev for showHelpHints.
				if (oldVersion == 1) {
					editor.putString("showHelpHint", "new");
				} else {
					editor.putString("showHelpHint", "update");
				}
				editor.putString("prevVersionNr", String.valueOf(oldVersion));
				editor.putString("versionNr", String.valueOf(currentVersion));
				// Upgrades from below 20 get wp_show_nr written from the current default; upgrades
				// from below 38 have their log alarm cancelled.
				if (oldVersion<20) {
					editor.putString("wp_show_nr", String.valueOf(waypointShowCount));
				}
				if (oldVersion < 38) {
					LogAlarms.cancelLogAlarm(this);
				} 
				editor.commit();
				clearState();
			}
			// Units are reloaded on every call, whether or not the version changed.
			loadUnits();
			if (sailingMode) {
				foresailUnit = Integer.valueOf(defaultprefs.getString("s_unit_foresail", String.valueOf(foresailUnit)));
				unitWindStrength = Integer.valueOf(defaultprefs.getString("s_unit_windstrength", String.valueOf(unitWindStrength)));
				temperatureUnit = Integer.valueOf(defaultprefs.getString("s_unit_temperature", String.valueOf(temperatureUnit)));
			}
			// Only a changed count triggers resetWaypointPaging; an unchanged value leaves
			// tracking alone.
			int tmp = Integer.valueOf(defaultprefs.getString("wp_show_nr", String.valueOf(waypointShowCount)));
			if (waypointShowCount!=tmp) {
				waypointShowCount=tmp;
				resetWaypointPaging();
			}
			// Display switches keep their current value when a key is missing.
			showDescriptions = defaultprefs.getBoolean("waypoints_show_desc", showDescriptions);
			showDataRow = defaultprefs.getBoolean("waypoints_show_data_row", showDataRow);
			showPhotos = defaultprefs.getBoolean("waypoints_show_photos", showPhotos);
			shortTitle = defaultprefs.getBoolean("waypoints_short_title", shortTitle);
			shortDescription = defaultprefs.getBoolean("waypoints_short_description", shortDescription);
			narrowDescription = defaultprefs.getBoolean("waypoints_description_narrow", narrowDescription);
			blockEnabled = defaultprefs.getBoolean("block", blockEnabled);
		} catch (Exception e) {
			showToast(getString(R.string.T_Could_not_get_Main_Prefs));
		}
	}

	private void reloadTracking() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		trackingOn=prefs.getBoolean("tracking_on",trackingOn);
		updateTrackingButton();
	}


	private void loadUnits() {
		// Trip settings override preferences: an entry above -1 is used, -1 falls back to the
		// preference. Example: {2, -1, 0, 1} gives distance unit 2, position from preferences,
		// date-time 0 and sailing mode on.
		int[] a=TripDatabase.getTripSettings(((App)getApplication()).getDatabase().getReadableDatabase());
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		if (a[0]>-1) {unitDistSpeed=a[0];} else {unitDistSpeed= Integer.valueOf(prefs.getString("unit_dist_speed", String.valueOf(defaultDistSpeedUnit)));}
		if (a[1]>-1) {unitPosition=a[1];} else {unitPosition= Integer.valueOf(prefs.getString("unit_position", String.valueOf(defaultPositionUnit)));}
		if (a[2]>-1) {unitDateTime=a[2];} else {unitDateTime= Integer.valueOf(prefs.getString("unit_datetime", String.valueOf(defaultDateTimeUnit)));}
		if (a[3]>-1) {
			if (a[3]==1) {sailingMode=true;} else {sailingMode=false;}
		} else {
			if (Integer.valueOf(prefs.getString("enable_sailing_features", String.valueOf(0)))==1) {
				sailingMode=true;
			} else {sailingMode=false;}
		}
		// Sailing rows are updated here so every unit reload also switches them.
		updateRouteRows();
	}


	private Animation slideFromLeft() {
	    // Moves the view in from one parent width to the left into place; slideFromRight comes
	    // from the right.
	    TranslateAnimation anim = new TranslateAnimation(
	            Animation.RELATIVE_TO_PARENT, -1, Animation.RELATIVE_TO_PARENT, 0, 
	            Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
	    applyAnimation(anim);
	    return anim;
	}

	private Animation slideFromRight() {
	    TranslateAnimation anim = new TranslateAnimation(
	            Animation.RELATIVE_TO_PARENT, 1, Animation.RELATIVE_TO_PARENT, 0, 
	            Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
	    applyAnimation(anim);
	    return anim;
	}

	private void restorePendingPhotos() {
		// A photo event waypoint is created first; the camera opens only when it got a positive
		// id.
		int newWpId=createEventWaypoint("photos","");
		if (newWpId>0) takePhoto(newWpId);
	}
		
	private void startGps() {
		// A second tap while initialization runs asks to cancel it instead.
		if (!gpsInitRunning) {
			if (checkGpsAvailable(104)) {
				// Clears the trip's updated flag before the service starts.
				endTripUpdate();
				Intent gpsService = new Intent(getApplicationContext(), Sgps.class);
				gpsService.putExtra("startMode", "init");
				gpsService.putExtra("GPStimeout", gpsTimeoutMs);
				gpsService.putExtra("GPSaccuracyMin", gpsAccuracyMin2);
				gpsService.putExtra("InitializeGPS",true);
				gpsService.putExtra("keepGpsServiceWakeLockOn", keepGpsWakeLock);
				// From API 26 the service is started as a foreground service.
				if (Build.VERSION.SDK_INT>25) {
					startForegroundService(gpsService);
				} else {
					startService(gpsService);
				}
				String text=getString(R.string.T_Initializing_GPS);
				// The follow-up text is added on API 16 and later.
				if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {text+="\n"+getString(R.string.T_Initializing_GPS_follow);}
				showToast(text);
			}
		} else {confirmCancelInit();}
	}

	private void openCompass() {
		Intent intent = new Intent(this, Acompass.class);
		intent.putExtra("unit_position",unitPosition);
		intent.putExtra("unit_dist_speed",unitDistSpeed);
		intent.putExtra("unit_datetime",unitDateTime);
		intent.putExtra("sailing_mode",sailingMode);
		intent.putExtra("ActiveRoute",activeRoute2);
		intent.putExtra("LoggingActive", loggingActive);
		startActivity(intent);
	}
	
	private void showTemplatesDialog() {
		// Request 241 repeats this method after a storage grant.
		if (requestStoragePermission(241)) {
			String[] files=ExportFiles.listTemplateNames("wp",1);
			// listTemplateNames signals an error with "false" as the first entry; an empty array
			// means no templates.
			if (files.length>0 && !files[0].equals("false")) {
				String[] fileLabels= new String[files.length];
				List<String> fileLabelsTmp=new ArrayList<String>();
				List<String> filesTmp=new ArrayList<String>();
				// Templates with an empty label are skipped; names and labels are collected side
				// by side so the picked index maps to the right file.
				for (int i=0;i<files.length;i++) {
					String label=ExportFiles.readTemplateName("wp",1,files[i]);
					if (!label.equals("")) {
						fileLabelsTmp.add(label);
						filesTmp.add(files[i]);
					}
				}
				if (fileLabelsTmp.size()>0) {
					final String[] names=filesTmp.toArray(new String[filesTmp.size()]);
					String[] labels=fileLabelsTmp.toArray(new String[fileLabelsTmp.size()]);
				
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.D_T_Load_Logbook_Template));
					builder.setItems(labels, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							createEventWaypoint("from_template",names[item]);
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.Cancel,null);
					builder.show();
				} else {
					showToast(getString(R.string.T_no_templates_available_event_wp));
				}
			} else {
				if (files.length>0) {showToast(getString(R.string.T_getting_templates_list_failed));} else {showToast(getString(R.string.T_no_templates_available_event_wp));}
			}
		}
	}

	private void confirmClearTrip() {
		// Refused while logging or a waypoint runs. Yes opens the trip editor with id 0.
		if (!loggingActive && !waypointActive) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.D_T_Vfree_The_current_trip_will_be_erased);
			builder.setMessage(R.string.D_M_Vfree_The_current_trip_will_be_erased);
			builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					editTrip(0);
				}
			});
			builder.setNeutralButton(R.string.Vfull_more_info, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					openMap();
				}
			});
			builder.setNegativeButton(R.string.Cancel,null);
			builder.show();
		} else {showToast(getString(R.string.T_Stop_Logging_or_Waypoint_first));}
	}	

	private boolean checkDatabaseVersion() {
		// Returns false after a migration error or when the version is too low; the result becomes
		// firstRun in onCreate.
		boolean go=true;
		SQLiteDatabase db=((App)getApplication()).getDatabase().getWritableDatabase();
		if (db!=null) {
			String dbMsg=TripDatabase.migrate(db);
			if (dbMsg.equals("DB_updated")) {
				showToast(getString(R.string.T_DB_Vfree_updated));
			}
			if (dbMsg.equals("DB_update_error")) {
				showToast(getString(R.string.T_DB_update_error));
				go=false;
			}
			if (dbMsg.equals("DB_version_too_low")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.D_T_trip_database_version_too_low);
				builder.setMessage(getString(R.string.D_M_trip_database_version_too_low,getString(R.string.app_name_dialogs)));
				builder.setPositiveButton(R.string.Update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String myPackageName = getPackageName();
						try {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+myPackageName)));
						}
						catch (ActivityNotFoundException anfe) {
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + myPackageName)));
						}			
					}
				});
				builder.setNegativeButton(getString(R.string.Close, getString(R.string.app_name_dialogs)), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog dialog=builder.create();
				// Any way of closing the too-low dialog finishes the activity, including after the
				// update button opened the store.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						closeActivity();
					}
				});
				dialog.show();
				go=false;
			}
		}
		return go;
	}
	
	private void showHelpHints() {
		// Only runs when the database check passed. blockPref is loaded here, before the hints.
		if (firstRun) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			blockPref = prefs.getBoolean("block", false);
			int oldVersion = Integer.valueOf(prefs.getString("prevVersionNr", "1"));
			if (blockPref==false) {
				String showHelpHint = prefs.getString("showHelpHint", "new");
				boolean showFirstHelpHint=true;
				// A previous showHelpHint of no turns off the extended notice range in
				// showStartupDialogs.
				if (prefs.getString("showHelpHintPrev", "").equals("no")) showFirstHelpHint=false;
				if (showHelpHint.equals("new")) {//Start of first run
					showStartupDialogs(0,oldVersion,showFirstHelpHint);
				}
				// Mode 1 covers updates and the yes value stored when the check box was cleared; a
				// value of no shows nothing.
				if (showHelpHint.equals("update") || showHelpHint.equals("yes")) {//Start of update
					showStartupDialogs(1,oldVersion,showFirstHelpHint);
				}
			} else {
				showStartupDialogs(2,oldVersion,false);
			}
		}
	}
	
	private void showTrackingInfo(int untimedNr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.D_T_vFreeTrackingInfo);
		// The message shows the limit 500 and the remaining count. OK turns tracking on directly
		// when the hint is off, otherwise shows the hint first.
		builder.setMessage(String.format(getString(R.string.D_M_vFreeTrackingInfo),String.valueOf(500),String.valueOf(untimedNr)));
		builder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (!shouldShowTrackingHint()) {
					setTracking(true);
				} else {
					showTrackingHintDialog();
				}
			}
		});
		builder.setNegativeButton(R.string.Cancel,null);
		builder.show();
	}

	private boolean checkSamsungFix() {
		// Returns true when logging may start now, false when it opened a dialog whose button
		// starts logging itself.
		boolean go=true;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean was741fixed=prefs.getBoolean("updateToV741",false);
		boolean was741fixWarned=prefs.getBoolean("updateToV741SamsungFixWarned",false);
		String oldVersion= prefs.getString("prevVersionNr", "1");
		boolean newSamsungWarned = prefs.getBoolean("newSamsungInstallNotified",false);
		int version=Build.VERSION.SDK_INT;
		// startGo is true only when no previous version was recorded, that is, on a fresh install.
		boolean startGo=oldVersion.equals("1");
		// The 10-second fix is checked except on one device model. From API 21 an upgraded install
		// not yet warned gets a dialog; below 21 the fix is turned off in the field and the
		// preference.
		if (alarm10SecFix && !UsageTracker.getDeviceModel().contains("GT-I9505")) {
			if (version>=21) {
				if (was741fixed && !was741fixWarned) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.D_T_v741SamsungS4FixDetected);
					builder.setMessage(R.string.D_M_v741SamsungS4FixDetected);
					builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							markUpgradeWarned();
							startLogging();
						}
					});
					builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showToast(getString(R.string.T_Logging_Canceled));
						}
					});
					builder.show();
					go=false;
				}
			} else {
				alarm10SecFix=false;
				SharedPreferences.Editor editor=prefs.edit();
				editor.putString("use_alarm_10sec_fix", "0");
				editor.commit();
			}
		}
		// The warning is marked as shown when logging goes ahead without the dialog.
		if (go && was741fixed && !was741fixWarned) {//mark the fix warning as shown
			SharedPreferences.Editor editor=prefs.edit();
			editor.putBoolean("updateToV741SamsungFixWarned",true);
			editor.commit();
		}
		// A fresh install on API 21 or later from one device maker, without the alarm clock fix
		// and not yet notified, gets the startup hint instead of starting.
		if (go && !alarmFixApplied && startGo && !newSamsungWarned && version>=21 && UsageTracker.getDeviceModel().toLowerCase().contains("samsung")) {
			showStartupHintDialog();
			go=false;
		}
		return go;
	}

	//---restore logging state from the alarms that are set---
	private void restoreState() {
		// waypointActive and gpsInitRunning are reset to false on every resume and stay false
		// until a broadcast to serviceReceiver sets them. Logging and schedule state come from the
		// alarms.
		waypointActive=false;
		gpsInitRunning=false;
		scheduled=LogAlarms.isTrackingAlarmSet(this);
		boolean logRunning=LogAlarms.isLogAlarmSet(this);
		loggingActive = (logRunning || scheduled);
		updateWaypointButton();
		updateGpsButton();
		updateLoggingButton();
		// Sends the running request to the GPS service over the shared broadcast intent.
		pendingIntent.putExtra("request", "running");
		sendBroadcast(pendingIntent);
		// While logging runs, a pending warning intent is sent again and a blocked install stops
		// logging.
		if (logRunning) {
			if (LogAlarms.isWarningIntentActive(this)) {
				openPowerSettings();
			}
			if (blockPref) {
				stopLogging(true);
			}
		}
	}


    /**
     * Reads and clears the trip row's updated counter in one transaction, so each update is
     * handled once. Example: updated 2 returns 2, copies the status and time into updateValues and
     * writes 0. A missing row, a null database or an exception returns 0.
     */
    private int consumeUpdatedCount() {
        int result = 0;
        SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
        if (db == null) return 0;
        db.beginTransaction();
        try {
            Cursor c = db.rawQuery("SELECT updated, update_status, update_time FROM trip WHERE id = 1 LIMIT 1", null);
            if (c.moveToFirst()) {
                int updatedFlag = c.getInt(c.getColumnIndex("updated"));
                if (updatedFlag > 0) {
                    updateValues.put("update_time", c.getLong(c.getColumnIndex("update_time")));
                    updateValues.put("update_status", c.getString(c.getColumnIndex("update_status")));
                    result = c.getInt(c.getColumnIndex("updated"));
                    db.execSQL("UPDATE trip SET updated = 0 WHERE id = 1");
                }
            }
            c.close();
            db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
            db.endTransaction();
        }
        return result;
    }

    private void cancelLogTask() {
        // Hides the progress bar before cancelling the routes-list loader; the other cancel
        // helpers follow the same pattern.
        if (routeListLoader != null && routeListLoader.getStatus() == AsyncTask.Status.RUNNING) {
            setProgressVisible(false);
            routeListLoader.cancel(true);
        }
    }

    private void cancelLoadTask() {
        if (tripSummaryTask != null && tripSummaryTask.getStatus() == AsyncTask.Status.RUNNING) {
            setProgressVisible(false);
            tripSummaryTask.cancel(true);
        }
    }

    private void cancelExportTask2() {
        if (waypointLoader != null && waypointLoader.getStatus() == AsyncTask.Status.RUNNING) {
            setProgressVisible(false);
            waypointLoader.cancel(true);
        }
    }

    private void handleLogAction(int routeId) {
        // Recalculating the active route is refused while logging or a waypoint runs; any other
        // route is recalculated with a toast at the end.
        if (routeId == activeRoute2 && (loggingActive || waypointActive)) {
            showToast(getString(R.string.T_Stop_Logging_or_Waypoint_first));
        } else {
            startRouteRecalc(routeId, true);
        }
    }

    private void setWaypointShowNr(int position) {
        // The stored value is the string from the array, so checkVersionAndPrefs parses it back;
        // the waypoint tab reloads at once.
        String[] nrs = getResources().getStringArray(R.array.Vwp_show_nr);
        waypointShowCount = Integer.parseInt(nrs[position]);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Amain.this).edit();
        editor.putString("wp_show_nr", nrs[position]);
        editor.commit();

        tabLoaded[3] = false;
        refreshTabs();
    }

    private void clearRouteDatabase(int routeId) {
        // Clears the route in TripDatabase, then forces a reload of every tab flag and refreshes
        // the visible tab.
        SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
        if (db != null) {
            TripDatabase.clearRoute(db, routeId);
            showToast(getString(R.string.T_Route_Database_cleared));
            updateDisplay(true, false, true);
        }
    }

    /**
     * Needs a non-empty pendingPhotoPath and a positive photoWaypointId. Every failure path calls
     * savePendingPhoto(false) before its toast. Media files are refreshed only after a thumbnail
     * was created.
     */
    private void addPhotoToWaypoint() {
        // Without a pending path or waypoint there is nothing to attach; savePendingPhoto(false)
        // clears the state before the toast.
        if (pendingPhotoPath.equals("") || photoWaypointId <= 0) {
            savePendingPhoto(false);
            showToast(getString(R.string.T_photo_could_not_be_added));
            return;
        }

        try {
            SQLiteDatabase db = ((App) getApplication()).getDatabase().getReadableDatabase();
            // The trip id string is passed to every BitmapLoader call below.
            String tripId = TripDatabase.getTripId(db);

            if (BitmapLoader.createThumbnail(tripId, pendingPhotoPath)) {
                attachPhotoToWaypoint(tripId);
                BitmapLoader.refreshMediaFiles(this, tripId, pendingPhotoPath);
            } else {
                savePendingPhoto(false);
                showToast(getString(R.string.T_photo_could_not_create_img_thumb));
            }
        } catch (Exception e) {
            savePendingPhoto(false);
            showToast(getString(R.string.T_photo_could_not_access_image_file));
        }
    }

    private void switchTab2(int index) {
        // TabHost calls the change listener only when the index differs from the current tab, so
        // switching to the tab already shown loads nothing.
        tabHost.setCurrentTab(index);
    }

    /**
     * otherRouteShown is true when the displayed route differs from the one being recorded. The
     * title text is set only in that case, so the other branch keeps whatever text was there
     * before.
     */
    private void updateTitleBar() {
        if (displayedRouteId == activeRoute2) {
            otherRouteShown = false;
            mainLayout.setBackgroundResource(R.drawable.sel_titlebar);
        } else {
            otherRouteShown = true;
            statusView.setText(getString(R.string.app_name_titlebar) + " - " + getString(R.string.Click_to_return_to_active_route));
            mainLayout.setBackgroundResource(R.drawable.sel_titlebar_active);
        }
    }

    private void saveTrackingHint(boolean enabled) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // A checked box stores no, an unchecked one yes, matching shouldShowTrackingHint.
        if (enabled) {
            editor.putString("showTrackingHint", "no");
        } else {
            editor.putString("showTrackingHint", "yes");
        }
        editor.commit();
    }

    /**
     * Runs four checks in order: GPS hardware, location permission, GPS provider on, power save
     * off. Each failure shows a dialog or permission request and returns false; options is the
     * request code used for the permission, so a grant repeats the caller.
     */
    private boolean checkGpsAvailable(final int options) {
        // 1. Hardware-Check
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.D_T_No_GPS_device);
            alert.setMessage(R.string.D_M_No_GPS_device);
            alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {}
            });
            alert.create().show();
            return false;
        }

        // 2. Berechtigungs-Check
        if (!requestLocationPermission(options)) return false;

        // Reached only with the permission, so the provider check can run.
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // 3. GPS-Aktivierung prüfen
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.D_T_GPS_deactivated);
            alert.setMessage(R.string.D_M_GPS_deactivated);
            alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    } catch (Exception e) {
                        showToast(getString(R.string.T_Setting_can_not_be_accessed));
                    }
                }
            });
            alert.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showToast(getString(R.string.T_using_GPS_not_possible));
                }
            });
            alert.create().show();
            return false;
        }

        // 4. PowerSaveMode Check
        if (isPowerSaveOn()) {
            AlertDialog.Builder psp_alert = new AlertDialog.Builder(this);
            psp_alert.setTitle(R.string.D_T_PowerSaveModeApi21Enabled);
            String dialogtext = getString(R.string.D_M_PowerSaveModeApi21Enabled);
            if (Build.VERSION.SDK_INT < 22) {
                dialogtext += getString(R.string.D_M2_PowerSaveModeApi21Enabled);
            }
            psp_alert.setMessage(dialogtext);
            psp_alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showToast(getString(R.string.T_PowerSave_Logging_not_possible));
                }
            });

            if (Build.VERSION.SDK_INT >= 22) {
                psp_alert.setNeutralButton(R.string.B_Power_Saver_Settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                            startActivity(intent);
                        } catch (Exception e) {
                            showToast(getString(R.string.T_Setting_can_not_be_accessed));
                        }
                    }
                });
            }
            psp_alert.create().show();
            return false;
        }
        return true;
    }

    private void stopLoggingIfActive(boolean refreshHeader){
        // Refreshes the title and tab flags from the trip row, without forcing a reload, while
        // logging, a waypoint or GPS initialization runs; otherwise nothing happens.
        if (loggingActive || waypointActive || gpsInitRunning) {
            updateDisplay(false, false, refreshHeader);
        }
    }

    private void showWarningDialog(int reason, int value) {
        // Only one warning at a time: a dialog still showing is dismissed first.
        if (activeDialog != null && activeDialog.isShowing()) {
            activeDialog.dismiss();
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        boolean autoStopAfterPositiveClick = false;

        // reason values come from handleIntentExtras: 0 logging blocked, 1 GPS blocked, 2 GPS off,
        // 3 alarm blocked, 4 power save on, 5 no GPS permission. value is used only by reason 0.
        switch (reason) {
            case 0: // logging was blocked
                alert.setTitle(R.string.D_T_Warning_Logging_Was_Blocked);
                alert.setMessage(String.format(getString(R.string.D_M_Warning_Logging_Was_Blocked),
                        getString(R.string.app_name_dialogs), String.valueOf(value)));
                if(loggingActive){
                    alert.setNeutralButton(R.string.MB_Stop_Logging, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopLogging(true);
                        }
                    });
                }
                break;

            case 1: // GPS was blocked
                alert.setTitle(R.string.D_T_Warning_GPS_Was_Blocked);
                alert.setMessage(getString(R.string.D_M_Warning_GPS_Was_Blocked,
                        getString(R.string.app_name_dialogs)));

                // From API 22 the neutral button opens battery saver settings; below it a stop
                // button is offered while logging.
                if (Build.VERSION.SDK_INT >= 22) {
                    alert.setNeutralButton(R.string.B_Power_Saver_Settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                                startActivity(intent);
                                boolean wasLogging = loggingActive;
                            } catch (Exception e){
                                showToast(getString(R.string.T_Setting_can_not_be_accessed));
                            }
                        }
                    });
                } else {
                    if(loggingActive){
                        alert.setNeutralButton(R.string.MB_Stop_Logging, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                stopLogging(true);
                            }
                        });
                    }
                }
                break;

            case 2: // GPS was off
                alert.setTitle(R.string.D_T_Warning_GPS_Was_Off);
                alert.setMessage(R.string.D_M_Warning_GPS_Was_Off);
                alert.setNeutralButton(R.string.B_Location_Settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                            boolean wasLogging = loggingActive;
                        } catch (Exception e){
                            showToast(getString(R.string.T_Setting_can_not_be_accessed));
                        }
                    }
                });
                break;

            case 3: // alarm was blocked
                alert.setTitle(R.string.D_T_Warning_Alarm_wasBlocked);
                alert.setMessage(getString(R.string.D_M_Warning_Alarm_wasBlocked, getString(R.string.app_name_dialogs)));

                // A schedule gets the stop-schedule label, plain logging the stop-logging label;
                // stopLogging ends either.
                if (scheduled) {
                    alert.setNeutralButton(R.string.MB_Stop_Log_Schedule, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            stopLogging(true);
                        }
                    });
                } else if (loggingActive) {
                    alert.setNeutralButton(R.string.MB_Stop_Logging, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            stopLogging(true);
                        }
                    });
                }
                break;

            case 4: // power save mode on
                alert.setTitle(R.string.D_T_Warning_PowerSaveOn);
                String dialogtext = getString(R.string.D_M_Warning_PowerSaveOn);
                if (Build.VERSION.SDK_INT < 22) {
                    dialogtext += getString(R.string.D_M2_Warning_PowerSaveOn);
                }
                alert.setMessage(dialogtext);
                if (Build.VERSION.SDK_INT >= 22) {
                    alert.setNeutralButton(R.string.B_Power_Saver_Settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                                startActivity(intent);
                                boolean wasLogging = loggingActive;
                            } catch (Exception e){
                                showToast(getString(R.string.T_Setting_can_not_be_accessed));
                            }
                        }
                    });
                } else if(loggingActive){
                    alert.setNeutralButton(R.string.MB_Stop_Logging, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            stopLogging(true);
                        }
                    });
                }
                break;

            case 5: // no GPS permission
                alert.setTitle(R.string.D_T_Warning_No_GPS_Permission);
                alert.setMessage(R.string.D_M_Warning_No_GPS_Permission);
                autoStopAfterPositiveClick = true;
                break;
        }

        alert.setPositiveButton(R.string.OK, null);
        activeDialog = alert.create();

        // Only reason 5 stops logging when the dialog closes, however it is closed.
        if (autoStopAfterPositiveClick) {
            activeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (loggingActive) {
                        stopLogging(true);
                    }
                }
            });
        }
        activeDialog.show();
    }

    // --- MENÜ-ROUTING ---

    private boolean dispatchMenuAction(int id) {
        // Global Handler
        if (id < 10) {
            // Ids below 10 are main menu items and work on any tab. Higher ids are checked against
            // the current tab, so an id from another tab's menu returns false; 101 to 103 come
            // from the trip display menu. buildOptionsMenu sets the same ids.
            if (id == 1) openTrips("display");
            else if (id == 2) confirmClearTrip();
            else if (id == 3) openPreferences();
            else if (id == 4) openHelp();
            else if (id == 5) showFeedbackDialog();
            else if (id == 6) FreeVersionDialogs.showEnableAllSettings(this);
            return true;
        }

        // Page-Specific Handler
        if (tabHost.getCurrentTab() == 0) {
            if (id == 10) openMap();
            else if (id == 11) editTrip(1);
            else if (id == 12) openMapForRoute(0, 0);
            else if (id == 14) exportTrip();
            else if (id == 15) showReportOptions();
            else if (id == 16) finalizeTrip();
            else if (id == 17) openTrips("load");
            else if (id == 18) confirmClearTrip();
            else if (id == 19) openDestinations();
            else if (id == 20) removeTripDestination();
            else if (id == 21) openStorageSettings();
            else if (id == 101) openTrips("display");
            else if (id == 102) openDestinations();
            else if (id == 103) openDataViewer();
            else return false;
        } else if (tabHost.getCurrentTab() == 1) {
            if (id == 31) setMode(lastRouteViewId);
            else if (id == 32) openRouteEditor(lastRouteViewId);
            else if (id == 33) openMapForRoute(lastRouteViewId, 0);
            else if (id == 35) exportRouteFromRoutes();
            else if (id == 36) confirmClearRoute(lastRouteViewId);
            else if (id == 37) confirmDeleteRoute(lastRouteViewId);
            else if (id == 38) startLogging2();
            else if (id == 39) handleLogAction(lastRouteViewId);
            else return false;
        } else if (tabHost.getCurrentTab() == 2) {
            if (id == 51) openRouteEditor(displayedRouteId);
            else if (id == 52) editWaypoint(displayedRouteId, lastState);
            else if (id == 53) confirmDeleteWaypoint(displayedRouteId, lastState);
            else if (id == 54) openMapForRoute(displayedRouteId, 0);
            else if (id == 60) handleLogAction(displayedRouteId);
            else if (id == 59) startLogging2();
            else if (id == 56) exportRouteFromTrip();
            else if (id == 57) confirmClearRoute(displayedRouteId);
            else if (id == 58) confirmDeleteRoute(displayedRouteId);
            else return false;
        } else if (tabHost.getCurrentTab() == 3) {
            if (id == 71) editWaypoint(displayedRouteId, lastWaypointViewId);
            else if (id == 72) confirmDeleteWaypoint(displayedRouteId, lastWaypointViewId);
            else if (id == 73) openMapForRoute(displayedRouteId, lastWaypointViewId);
            else if (id == 76) showSendPositionDialog(displayedRouteId, lastWaypointViewId);
            else if (id == 77) openInMaps(displayedRouteId, lastWaypointViewId);
            else if (id == 78) exportWaypoint();
            else if (id == 79) exportWaypoints();
            else if (id == 80) checkTrialLimit(displayedRouteId, lastWaypointViewId);
            else if (id == 170) showWaypointDisplayOptions();
            else if (id == 171) showDefaultWaypointDialog();
            else if (id == 174) toggleAllWaypoints();
            else if (id == 175) toggleEntryWaypointsOnly();
            else if (id == 177) scrollWaypoints("top");
            else if (id == 178) scrollWaypoints("bottom");
            else return false;
        } else {
            return false;
        }
        return true;
    }

    // --- FOTO-LOGIK ---

    private void attachPhotoToWaypoint(String trip_id) {
        // Appends pendingPhotoPath to the photos column of photoWaypointId. Example: "a.jpg"
        // becomes "a.jpg,b.jpg", an empty value becomes "b.jpg". The photo's position is then
        // written from the waypoint's lat and lng.
        SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
        if (db != null) {
            db.beginTransaction();
            try {
                // The table name comes from LogDbHelper for activeRoute2, not for
                // displayedRouteId.
                String tableName = LogDbHelper.tableNameForId(activeRoute2);
                String query = "SELECT photos, lat, lng FROM " + tableName + " WHERE id=" + photoWaypointId + " LIMIT 1";
                Cursor c = db.rawQuery(query, null);
                if (c.moveToFirst()) {
                    String photosStr = c.getString(c.getColumnIndex("photos"));
                    double lat = c.getDouble(c.getColumnIndex("lat"));
                    double lng = c.getDouble(c.getColumnIndex("lng"));
                    if (!photosStr.trim().equals(""))
                        photosStr += ",";
                    photosStr += pendingPhotoPath;
                    ContentValues values = new ContentValues();
                    values.put("photos", photosStr);
                    String photoWhere = "id=?";
                    String[] photoWhereArgs = {String.valueOf(photoWaypointId)};
                    db.update(tableName, values, photoWhere, photoWhereArgs);
                    BitmapLoader.writeGpsLocation(trip_id, pendingPhotoPath, lat, lng);
                    tabLoaded[3] = false;
                    refreshTabs();
                    // The follow-up dialog offers another photo and a View button, then the
                    // pending state is cleared.
                    showNewPhotoDialog(trip_id, pendingPhotoPath, photoWaypointId, false, true);
                    photoWaypointId = 0;
                    pendingPhotoPath = "";
                } else {
                    // No matching row, like any exception below, deletes the image through
                    // savePendingPhoto(true).
                    savePendingPhoto(true);
                    showToast(getString(R.string.T_photo_could_not_be_added));
                }
                c.close();
                db.setTransactionSuccessful();
            } catch (Exception e) {
                savePendingPhoto(true);
                showToast(getString(R.string.T_photo_could_not_be_added));
            } finally {
                db.endTransaction();
            }
        }
    }
    private void cancelSaveTask() {
        // Same cancel pattern for the route loader started by startTripLoad.
        if (routeDataTask != null && routeDataTask.getStatus() == AsyncTask.Status.RUNNING) {
            setProgressVisible(false);
            routeDataTask.cancel(true);
        }
    }

    private boolean checkLogIntervalWarning() {
        // Intervals are whole minutes after loadPreferences, so below 60000 means the 30-second
        // floor. OK switches to 3-minute logging with tracking and starts; Cancel reports that
        // logging was cancelled.
        if (logIntervalMs < 60000) {
            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
            alert.setTitle(R.string.D_T_30secLogIntervalDetected);
            alert.setMessage(R.string.D_M_30secLogIntervalDetected);
            alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    enableTracking();
                    startLogging();
                }
            });
            alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showToast(getString(R.string.T_Logging_Canceled));
                }
            });
            alert.show();
            return false;
        }
        return true;
    }

    private void saveSamsungInstallNotified(boolean yESorNO) {
        // Stores the check-box state read by the pre-logging device check.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putBoolean("newSamsungInstallNotified", yESorNO);
        editor.commit();
    }

	private void editDestination(final int dId, final int rId) {

		// fields holds name, latitude and longitude; an empty latitude means no position, and no
		// dialog opens.
		final String[] fields = TripDatabase.getWaypointNameLatLng(
				((App) getApplication()).getDatabase().getReadableDatabase(), dId, rId);

		if (!fields[1].equals("")) {
			AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
			altDialog.setTitle(getString(R.string.D_T_enter_destination_name));

			final EditText inDestinationName = new EditText(this);

			inDestinationName.setGravity(Gravity.CENTER);
			inDestinationName.setText(fields[0]);
			inDestinationName.setSelection(inDestinationName.getText().length());

			altDialog.setView(inDestinationName);

			inDestinationName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						InputMethodManager imm = (InputMethodManager) v.getContext()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// Forces the keyboard up when the name field gets focus.
						imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				}
			});

			altDialog.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {

							// The destination gets the typed name, an empty second field and the
							// waypoint's coordinates; the upgrade dialog follows and the trip tab
							// reloads.
							TripDatabase.insertDestination(
									((App) getApplication()).getDatabase().getWritableDatabase(),
									inDestinationName.getText()
											.toString(),
									"",
									Double.parseDouble(fields[1]),
									Double.parseDouble(fields[2]));

							Amain.this.showUpgradeDialog();

							Amain.this.showToast(Amain.this.getString(R.string.T_destination_point_set));

							tabLoaded[0] = false;

							refreshTabs();

							dialog.dismiss();
						}
					});

			altDialog.setNegativeButton(R.string.Cancel, null);

			altDialog.show();
		}
	}

	private void confirmStopLogging(final boolean schedule) {

		AlertDialog.Builder altDialog = new AlertDialog.Builder(this);

		// schedule picks the title and whether the last-waypoint button appears.
		if (!schedule) {
			altDialog.setTitle(R.string.D_T_Stop_Logging);
			altDialog.setMessage(R.string.D_M_Stop_Logging);
		} else {
			altDialog.setTitle(R.string.D_T_Stop_Logging_Schedule);
			altDialog.setMessage(R.string.D_M_Stop_Logging_Schedule);
		}

		altDialog.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

							setMenuVisible(false);
							if (schedule) {
								// Stopping a schedule brings back the tracking button hidden by
								// updateLoggingButton.
								trackingButton.setVisibility(View.VISIBLE);
							}

							Amain.this.stopLogging(true);

					}
				});

		if (!schedule) {
			altDialog.setNeutralButton(R.string.Last_WP,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {

							setMenuVisible(false);

								// Last waypoint: logging stops without stopping the service, then
								// the service is asked for one more waypoint.
								Amain.this.stopLogging(false);
								Amain.this.startGpsService("lastLoggingWP", 0, 0);

						}
					});
		}

		altDialog.setNegativeButton(R.string.Cancel, null);

		altDialog.show();

	}

	private void savePendingPhoto(boolean deleteImage) {
		// deleteImage is passed to BitmapLoader.deletePhoto; the pending state is cleared after it
		// returns.
		try {
			BitmapLoader.deletePhoto(this,
					TripDatabase.getTripId(((App) getApplication()).getDatabase().getReadableDatabase()),
					pendingPhotoPath, deleteImage);
			// The photo state is cleared only when the delete returns normally. On an exception
			// photoWaypointId and pendingPhotoPath keep their values.
			photoWaypointId = 0;
			pendingPhotoPath = "";
		} catch (Exception e) {
		}

	}

	public void setMode2(int i) {
		setMode(i);
	}

	public void showWaypointPage(int i){

		 setMenuVisible(false);

			waypointPage = i;
			scrollWaypointsToTop=true;
			tabLoaded[3] = false;
			refreshTabs();

	}

	private Animation createSlideDownAnimation() {
		// Starts one own height below its place and moves up while slowing; the hide animation
		// moves down one height while speeding up.
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		a.setDuration(animDuration);
		a.setInterpolator(new DecelerateInterpolator());
		return a;
	}

	private Animation createSlideUpAnimation() {
		Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
		a.setDuration(animDuration);
		a.setInterpolator(new AccelerateInterpolator());

		return a;
	}

	/**
	 * index must be 0 to 3, the size of tabLoaded. Slot 3 also clears scrollWaypointsToTop;
	 * showWaypointPage and showLimitedWaypoints clear the slot again.
	 */
	public void markTabLoaded(int index) {
		tabLoaded[index] = true;
		if (index == 3) {
			scrollWaypointsToTop = false;
		}
	}

	private void handleMenuAction(int id) {

		if (id == 0) {
			// Rate
			String appPackageName = getPackageName();
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + appPackageName)));
			} catch (android.content.ActivityNotFoundException anfe) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/details?id="
								+ appPackageName)));
			}
		}

		if (id == 1) {
			// Recommend the app
			try {
				String appPackageName = "https://play.google.com/store/apps/details?id="
						+ getPackageName();

				Intent shareIntent = new Intent();

				shareIntent.setAction(Intent.ACTION_SEND);

				shareIntent.setType("text/plain");
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				shareIntent
						.putExtra(
								Intent.EXTRA_SUBJECT,
								String.format(
										getString(R.string.Recommend_LDlog_Subject),
										getString(R.string.app_name)));
				shareIntent
						.putExtra(
								Intent.EXTRA_TEXT,
								String.format(
										getString(R.string.Recommend_LDlog_Body),
										getString(R.string.app_name_static_Play_Store),
										appPackageName,
										getString(R.string.app_name)));

				startActivity(Intent.createChooser(shareIntent,
						getString(R.string.D_T_Chooser_Recommend_LDlog)));

			} catch (Exception e) {
				showToast(getString(R.string.T_No_App_Found));
			}

		}

		if (id == 2) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("https://www.facebook.com/example-app-page/")));
			} catch (Exception e) {
				showToast(getString(R.string.T_No_App_Found));
			}

		}

		if (id == 3) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://app-site.example")));
			} catch (Exception e) {
				showToast(getString(R.string.T_No_App_Found));
			}
		}

		if (id == 4) { // Help

			try {
				if (language.equals("de")) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://app-site.example/help/manual_DE.html")));
				}else{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("http://app-site.example/help/manual_EN.html")));
				}
			} catch (Exception e) {
				showToast(getString(R.string.T_No_App_Found));
			}

		}

	}

	private void setMode(int i) {

		// Same route: no reload, just the route tab. A different route resets the list filters;
		// returning to the active route refreshes from the trip row, any other route marks tabs 1
		// to 3 for reload.
		if (i != displayedRouteId) {
			displayedRouteId = i;
			updateTitleBar();
			resetWaypointFilters();

			if (displayedRouteId == activeRoute2) {

				// savedTabIndex keeps 2 in this class, so this refreshes the visible tab now.
				updateDisplay(true, false, savedTabIndex == 2);

			} else {
				tabLoaded[1] = false;
				tabLoaded[2] = false;
				tabLoaded[3] = false;
			}
		}

		switchTab2(2);

	}

	private void stopLogging(boolean stopGps) {

		// Cancels both the schedule alarm and the log alarm with its service, so one call ends
		// either mode.
		LogAlarms.cancelTrackingAlarm(this);
		LogAlarms.cancelLogAlarmAndService(this);

		Intent stopGpsIntent = new Intent(getApplicationContext(), Sgps.class);

		if (stopGps) {
			stopService(stopGpsIntent);
		}

		// The toast is chosen before scheduled is cleared below.
		if (!scheduled) {
			showToast(getString(R.string.T_GPS_Logging_stopped));
		} else {
			showToast(getString(R.string.T_Log_Scheduling_stopped));
		}

		loggingActive = false;
		scheduled = false;

		stopService(new Intent(getApplicationContext(), ScheckBlockAlarm.class));

		updateLoggingButton();

	}

	private void showUpgradeDialog() {

		// Shows a FreeVersionDialogs dialog after a destination was added; the 1 is passed through
		// unchanged.
		FreeVersionDialogs.addTripDestinations(1, this);

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showPopupMenu(View v) {
		// The menu is built from the current flags, which are then reset; picks go to
		// dispatchMenuAction through the listener set after show.
		PopupMenu popup = new PopupMenu(this, v);

		buildOptionsMenu(popup.getMenu());

		resetWaypointSelection();

		popup.show();

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return Amain.this.dispatchMenuAction(item.getItemId());
			}
		});
	}

	private void setHelpHintHidden(boolean hide) {
		// Checked stores no, which showHelpHints treats as no hint; unchecked stores yes.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		SharedPreferences.Editor ed = prefs.edit();

		if (hide) {
			ed.putString("showHelpHint", "no");
		} else {
			ed.putString("showHelpHint", "yes");

		}
		ed.commit();

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean isPowerSaveOn(){

		// Power save mode can only be queried from API 21; older versions report false.
		boolean isOn = false;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);

					isOn = powerManager.isPowerSaveMode();

	    }

		return isOn;

	}

	private void takePhoto(int wpId) {

		// The limit counts photos on the active route; five or more opens the limit dialog.
		int imageCount = TripDatabase.getPhotoCount(
				((App) getApplication()).getDatabase().getReadableDatabase(), activeRoute2);

		// the free version allows at most 5 images per route
		if (imageCount < 5) {
			// prepareCapture returns an empty path in the no-camera-app case.
			String photoFile = BitmapLoader.prepareCapture(this, activeRoute2,
					wpId);

			if (!photoFile.equals("")) {

				if (!BitmapLoader.launchCamera(this,
						TripDatabase.getTripId(((App) getApplication()).getDatabase().getReadableDatabase()),
						photoFile)) {
					showToast(getString(R.string.T_photo_image_file_could_not_be_created));
					photoWaypointId = 0;
					pendingPhotoPath = "";
				} else {
					// photoWaypointId and pendingPhotoPath are set only after the camera launched, and both
					// are cleared on either failure.
					photoWaypointId = wpId;
					pendingPhotoPath = photoFile;
				}
			} else {
				showToast(getString(R.string.T_photo_no_camera_app_found));
				photoWaypointId = 0;
				pendingPhotoPath = "";
			}
		} else {

			FreeVersionDialogs.showImagesLimitReached(this);

		}

	}

	public void openMapForRoute(int v, int wp) {
		// Map
		pendingMapRouteId=v;
		// Ids are kept so request 250 can repeat this call after a storage grant; without the
		// permission nothing opens now. Route 0 shows the whole trip.
		pendingMapWaypointId=wp;

		if(requestStoragePermission(250)){

		Intent mapIntent = new Intent(this, AmapOsm.class);

		mapIntent.putExtra("unit_position", unitPosition);
		mapIntent.putExtra("unit_dist_speed", unitDistSpeed);
		mapIntent.putExtra("unit_datetime", unitDateTime);
		mapIntent.putExtra("s_unit_foresail", foresailUnit);
		mapIntent.putExtra("s_unit_windstrength", unitWindStrength);
		mapIntent.putExtra("s_unit_temperature", temperatureUnit);

		mapIntent.putExtra("route", v);

		mapIntent.putExtra("waypoint", wp);
		mapIntent.putExtra("sailing_mode", sailingMode);

		mapIntent.putExtra("ActiveRoute", activeRoute2);

		mapIntent.putExtra("LoggingActive", loggingActive);
		mapIntent.putExtra("trackingOn", trackingOn);
		mapIntent.putExtra("inst_blocked", blockPref);

		// The result comes back with request code REQUEST_MAP (6).
		startActivityForResult(mapIntent, REQUEST_MAP);

		}
	}

	/**
	 * mode 0 is the welcome dialog, 1 the update dialog plus version notices, 2 only the
	 * no-license dialog. lastVersion is the previous versionCode and extended widens one notice
	 * range.
	 */
	private void showStartupDialogs(int mode, int lastVersion, boolean extended) {

		if (mode != 2) {
			View checkView = getLayoutInflater().inflate(R.layout.alertdialogcheckbox, null);
			((CheckBox) checkView.findViewById(R.id.AdCheckbox))
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							Amain.this.setHelpHintHidden(isChecked);
						}
					});
			((TextView) checkView.findViewById(R.id.AdCheckboxText))
					.setText(R.string.Do_not_show_again);

			AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
			int subVersion = 0;

			if (mode == 1) {
				altDialog.setTitle(R.string.D_T_Update_Info);
				altDialog.setMessage(getString(R.string.D_M_Update_Info,
						getString(R.string.app_name_dialogs)));
			} else {
				altDialog.setTitle(R.string.D_T_Welcome_Info);
				altDialog.setMessage(getString(R.string.D_M_Welcome_Info));
			}
			altDialog.setPositiveButton(R.string.OK, null);
			altDialog.setView(checkView);

			if (mode == 1) {
				altDialog.setNeutralButton(getString(R.string.Rate_LDLog,
						getString(R.string.app_name_dialogs)), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String appPackageName = Amain.this.getPackageName();
						try {
							Amain.this.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + appPackageName)));
						} catch (ActivityNotFoundException anfe) {
							Amain.this.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
						}
					}
				});
			}

			AlertDialog alertDialog = altDialog.create();
			alertDialog.show();

			// let the dialog content fill the width
			try {
				View parent = (View) alertDialog.findViewById(R.id.AdLayout).getParent().getParent();
				if (parent != null) {
					parent.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
				}
			} catch (Exception e) {
			}

			// notices depending on the version the update came from
			if (mode == 1) {
				// Each notice fires for updates from a range of versions; a fresh install has
				// lastVersion 1 and gets none.
				if (lastVersion > 1 && lastVersion < 51) {
					AlertDialog.Builder noticeDialog = new AlertDialog.Builder(this);
					noticeDialog.setTitle(R.string.D_T_Update_Attention_v50);
					noticeDialog.setMessage(R.string.D_M_Update_Attention_v50);
					noticeDialog.setPositiveButton(R.string.OK, null);
					noticeDialog.show();
				}

				// && binds before ||: updates from 2 to 57 get this notice, and with extended also
				// 58 and 59.
				if (lastVersion > 1 && lastVersion < 58 || extended && lastVersion > 1 && lastVersion < 60) {
					AlertDialog.Builder noticeDialog = new AlertDialog.Builder(this);
					noticeDialog.setTitle(R.string.D_T_Update_Attention_v56);
					noticeDialog.setMessage(R.string.D_M_Update_Attention_v56_vFree);
					noticeDialog.setPositiveButton(R.string.OK, null);
					noticeDialog.show();
				}

				if (lastVersion > 1 && lastVersion < 85) {
					AlertDialog.Builder noticeDialog = new AlertDialog.Builder(this);
					noticeDialog.setTitle(R.string.D_T_Update_Attention_v85_FREE);
					noticeDialog.setMessage(R.string.D_M_Update_Attention_v85_FREE);
					noticeDialog.setPositiveButton(R.string.OK, null);
					noticeDialog.setNeutralButton(getString(R.string.B_visit_LD_Log_facebook_page,
							getString(R.string.app_name_dialogs)),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								Amain.this.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://www.facebook.com/example-app-page/")));
							} catch (Exception e) {
							}
						}
					});
					noticeDialog.show();
				}

				if (lastVersion > 1 && lastVersion < 90) {
					SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
					ed.putBoolean("updateToV90", true);
					ed.commit();

					AlertDialog.Builder noticeDialog = new AlertDialog.Builder(this);
					noticeDialog.setTitle(R.string.D_T_Update_Attention_v90);
					noticeDialog.setMessage(R.string.D_M_Update_Attention_v90);
					noticeDialog.setPositiveButton(R.string.OK, null);
					noticeDialog.setNeutralButton(getString(R.string.B_visit_LD_Log_facebook_page,
							getString(R.string.app_name_dialogs)),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								Amain.this.startActivity(new Intent(Intent.ACTION_VIEW,
										Uri.parse("https://www.facebook.com/example-app-page/")));
							} catch (Exception e) {
							}
						}
					});
					noticeDialog.show();
				}

				// version codes above 8000 / 14000 carry an offset
				if (lastVersion < 14000 && lastVersion > 8000) {
					// Example: 8741 gives subVersion 741, 14600 gives 600, 120 gives 0. The flag
					// below is set for any lastVersion of 90 or more whose subVersion is under
					// 741, so 14600 and 120 set it and 8741 does not.
					subVersion = lastVersion - 8000;
				} else if (lastVersion > 14000) {
					subVersion = lastVersion - 14000;
				}

				if (lastVersion >= 90 && subVersion < 741) {
					SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
					ed.putBoolean("updateToV741", true);
					ed.commit();
				}
			}

			// Updates from below 54 get a notice when the app folder exists in external storage;
			// an error reading storage is ignored.
			if (mode == 1 && lastVersion > 1 && lastVersion < 54) {
				try {
					File externalStorageDirectory = Environment.getExternalStorageDirectory();
					if (new File(externalStorageDirectory.getAbsolutePath() + ExportFiles.getAppFolderName()).exists()) {
						AlertDialog.Builder noticeDialog = new AlertDialog.Builder(this);
						noticeDialog.setTitle(R.string.D_T_Update_Attention_v54_FREE);
						noticeDialog.setMessage(R.string.D_M_Update_Attention_v54_FREE);
						noticeDialog.setPositiveButton(R.string.OK, null);
						noticeDialog.show();
					}
				} catch (Exception e) {
				}
			}
		} else {
			showNoLicenseDialog();
		}
	}

	public void startLogging2() {

		// Refused while logging or a waypoint runs.
		if (!loggingActive && !waypointActive) {

			// With fewer than two routes the route editor opens with id 0; otherwise the route
			// limit dialog shows.
			if (displayMode2 < 2) {

				openRouteEditor(0);
			} else {
				FreeVersionDialogs.showRoutesExceeded(this);
			}
		} else {
			showToast(getString(R.string.T_Stop_Logging_or_Waypoint_first));
		}
	}

	private void deleteRoute(int i) {

		// Whatever the outcome, refreshAll(false) re-reads the newest route and reloads every tab.
		if (TripDatabase.deleteRoute(((App) getApplication()).getDatabase().getWritableDatabase(), i)) {

			showToast(getString(R.string.T_route_deleted));
		} else {
			showToast(getString(R.string.T_route_delete_error));
		}
		refreshAll(false);

	}

	public void showLimitedWaypoints() {

		setMenuVisible(false);
		// allWaypointsShown is cleared before resetWaypointPaging runs.
		allWaypointsShown=false;
		resetWaypointPaging();
		tabLoaded[3] = false;
		refreshTabs();
	}

	private void editTrip(int id){
			// Returns with REQUEST_EDIT_TRIP; callers pass 1 from the edit buttons and 0 from the
			// new-trip and save-and-reset paths.
			Intent editTripIntent = new Intent(this, AeditTrip.class);
			editTripIntent.putExtra("trip", id);
			editTripIntent.putExtra("sailing_mode", sailingMode);
			startActivityForResult(editTripIntent, REQUEST_EDIT_TRIP);
	}

	private void showFreeImagesLimit(int count){

		    // The message shows the limit 5 and the remaining count; OK creates the photo waypoint
		    // and opens the camera.
		    AlertDialog.Builder altDialog = new AlertDialog.Builder(this);
			altDialog.setTitle(R.string.D_T_vFreeImagesInfo);
			altDialog.setMessage(String.format(getString(R.string.D_M_vFreeImagesInfo), String.valueOf(5), String.valueOf(count)));
			altDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					Amain.this.restorePendingPhotos();

				}
			});

		altDialog.setNegativeButton(R.string.Cancel, null);

		altDialog.show();
	}

  private void updateTitle(boolean shoutst) {

    // The stored status shows for one hour after update_time. Example: stored 10:00, now 10:59
    // shows it; at 11:01 the plain name returns. A time of 0, as seeded in onCreate, lies outside
    // the hour.
    long now = System.currentTimeMillis();
    if(!otherRouteShown) {
      try {
        // Missing keys throw when unboxed, and the catch leaves the title unchanged.
        if (now < updateValues.getAsLong("update_time") + 1000 * 60 * 60) {
          String time = NavFormat.formatTimeOfDay(updateValues.getAsLong("update_time"), false);
          String shouttext = "";

          if (updateValues.getAsString("update_status").equals("wp_taken")) {
            shouttext = getString(R.string.UM_wp_taken);
          } else if (updateValues.getAsString("update_status").equals("position_taken")) {
            shouttext = getString(R.string.UM_position_taken);
          } else if (updateValues.getAsString("update_status").equals("wp_skipped")) {
            shouttext = getString(R.string.UM_wp_skipped);
          } else if (updateValues.getAsString("update_status").equals("wp_missed")) {
            shouttext = getString(R.string.UM_wp_missed);
          } else if (updateValues.getAsString("update_status").equals("position_missed")) {
            shouttext = getString(R.string.UM_position_missed);
          } else if (updateValues.getAsString("update_status").equals("position_failed")) {
            shouttext = getString(R.string.UM_position_failed);
          } else if (updateValues.getAsString("update_status").equals("last_trackpoint")) {
            shouttext = getString(R.string.UM_last_trackpoint);
          } else if (updateValues.getAsString("update_status").equals("gps_init_ok")) {
            shouttext = getString(R.string.UM_gps_init_ok);
          } else if (updateValues.getAsString("update_status").equals("gps_init_failed")) {
            shouttext = getString(R.string.UM_gps_init_failed);
          } else if (updateValues.getAsString("update_status").equals("missed_gps_off")) {
            // Some statuses also send the warning intent through openPowerSettings, each time the
            // title is updated within that hour.
            shouttext = getString(R.string.UM_missed_gps_off);
            openPowerSettings();
          } else if (updateValues.getAsString("update_status").equals("missed_gps_no_change")) {
            shouttext = getString(R.string.UM_missed_gps_no_change);
            openPowerSettings();
          } else if (updateValues.getAsString("update_status").equals("missed_no_signal")) {
            shouttext = getString(R.string.UM_missed_no_signal);
          } else if (updateValues.getAsString("update_status").equals("gps_off")) {
            shouttext = getString(R.string.UM_gps_off);
            openPowerSettings();
          } else if (updateValues.getAsString("update_status").equals("missed_no_gps_permission")) {
            shouttext = getString(R.string.UM_missed_no_gps_permission);
            openPowerSettings();
          } else if (updateValues.getAsString("update_status").equals("no_gps_permission")) {
            shouttext = getString(R.string.UM_no_gps_permission);
            openPowerSettings();
          } else if (updateValues.getAsString("update_status").equals("missed_powersave_on")) {
            shouttext = getString(R.string.UM_missed_powersave_on);
            openPowerSettings();
          } else if (updateValues.getAsString("update_status").equals("powersave_on")) {
            shouttext = getString(R.string.UM_powersave_on);
            openPowerSettings();
          } else if (updateValues.getAsString("update_status").equals("trip_created")) {
            shouttext = getString(R.string.UM_trip_created);
          }

          if (!shouttext.equals("")) {
            if (updateValues.getAsLong("update_time") > 0) {
              statusView.setText(getString(R.string.app_name_titlebar) + " - " + time + " " + shouttext);
            } else {
              statusView.setText(getString(R.string.app_name_titlebar) + " - " + shouttext);
            }
            // shoutst comes from updateDisplay's reload argument, true for the updated broadcast.
            if(shoutst){
              showToast(shouttext);
              }
          } else {
            statusView.setText(getString(R.string.app_name_titlebar));
          }
        } else {
          statusView.setText(getString(R.string.app_name_titlebar));
        }
      }catch (Exception e) {
      //nothing
      }
    }
  }

  private void showFreeCompassInfo(int calls){
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setTitle(R.string.D_T_vFreeCompassInfo);
    dialog.setMessage(String.format(getString(R.string.D_M_vFreeCompassInfo), String.valueOf(5), String.valueOf(calls)
    ));
    dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        openCompass();
      }
    });
    dialog.setNegativeButton(R.string.Cancel, null);
    dialog.show();
  }

  public void showSendPositionDialog(final int triptype, final int id) {

    // Item index 0 sends by SMS, 1 by email, 2 through the share chooser; triptype is used as the
    // route id.
    final CharSequence[] items = {
        getString(R.string.CM_Send_Position_via_SMS),
        getString(R.string.CM_Send_Position_via_Email),
        getString(R.string.CM_Send_Position_Other)};
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.CM_Send_Position_Options)
            .setItems(items, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                sharePosition(which,triptype,id);
                dialog.dismiss();
              }
            });
    builder.show();
  }

  private void checkTrialLimit(final int screenVersion, final int routeId) {
    App app = (App) getApplication();
    // The higher of the database count and the FreeVersionDialogs count is used. Example: 2 in the
    // database and 3 recorded gives 3, so 2 remain; at 5 the limit dialog appears. Both ids pass
    // on in order to editDestination.
    int destinations = TripDatabase.getDestinationCount(app.getDatabase().getReadableDatabase());
    int tripDestinations = FreeVersionDialogs.getTripDestCount(this);
    if(tripDestinations > destinations){
      destinations = tripDestinations;
    }
    if(destinations < 5){
      showFreeDestinationsInfo(5 - destinations, screenVersion, routeId);
    } else {
      FreeVersionDialogs.showDestinationsLimitReached(this);
    }
  }

  // TASKS

  private void cancelFileTask() {
    if (gpxExportTask != null && gpxExportTask.getStatus() == AsyncTask.Status.RUNNING) {
      // Cancels a running GPX export; onDestroy calls this.
      gpxExportTask.cancel(true);
    }
  }

  private void scrollWaypoints(String dir) {
    setMenuVisible(false);
    // Jumps the waypoint scroll view to the top or bottom; any other value only closes the panel.
    ScrollView wpsView = (ScrollView)findViewById(R.id.WaypointsContainer);
    if (dir.equals("top")) {
      wpsView.fullScroll(View.FOCUS_UP);
    }
    if (dir.equals("bottom")) {
      wpsView.fullScroll(View.FOCUS_DOWN);
    }
  }

  public void handleIntentExtras(Intent makeIntent) {
    boolean relaunched = false;
    if (makeIntent != null) {
      // An intent relaunched from the recent-apps history carries the extras of its original
      // launch; those are skipped.
      if ((makeIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
        relaunched = true;
      }
    }
    // an intent relaunched from history carries stale extras
    if (!relaunched) {
      Bundle extras = makeIntent.getExtras();
      if (extras != null) {
        // Only the first matching key is handled. The stop keys open the confirm dialogs; the
        // warning keys cancel the warning notification and show the matching warning.
        if (extras.containsKey("stop_waypoint")) {
          confirmCancelWaypoint();
        } else if (extras.containsKey("stop_logging")) {
          confirmStopLogging(false);
        } else if (extras.containsKey("stop_init")) {
          confirmCancelInit();
        } else if (extras.containsKey("stop_schedule")) {
          confirmStopLogging(true);
        } else if (extras.containsKey("logging_blocked")) {
          int request = extras.getInt("logging_blocked", 0);
          LogAlarms.cancelWarningNotification(this);
          showWarningDialog(0, request);
        } else if (extras.containsKey("gps_blocked")) {
          LogAlarms.cancelWarningNotification(this);
          showWarningDialog(1, 0);
        } else if (extras.containsKey("gps_off")) {
          LogAlarms.cancelWarningNotification(this);
          showWarningDialog(2, 0);
        } else if (extras.containsKey("alarm_blocked")) {
          LogAlarms.cancelWarningNotification(this);
          showWarningDialog(3, 0);
        } else if (extras.containsKey("powersave_on")) {
          LogAlarms.cancelWarningNotification(this);
          showWarningDialog(4, 0);
        } else if (extras.containsKey("no_gps_permission")) {
          LogAlarms.cancelWarningNotification(this);
          showWarningDialog(5, 0);
        } else if (extras.containsKey("vfree_tracking_demo_end")) {
          LogAlarms.cancelWarningNotification(this);
          stopTracking();
        }
        // Any intent with extras, handled or not, makes the next onResume reload everything.
        autoScroll = true;
      }
    }
  }

  // ROUTE SHARE METHODS

  private void shareGpxFile(String fileName) {
    try {
      Intent emailIntent = new Intent();
      emailIntent.setAction(Intent.ACTION_SEND);
      emailIntent.setType("*/*");
      emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fileName)));
      emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (emailIntent.resolveActivity(getPackageManager()) != null) {
        startActivity(Intent.createChooser(emailIntent, getString(R.string.D_T_Chooser_SendGPX)));
      } else {
        showToast(getString(R.string.T_No_Sending_App_Found));
      }
    } catch (Exception e) {
      showToast(getString(R.string.T_No_Sending_App_Found));
    }
  }

  private void showKmzCheckDialog(final String file) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setTitle(R.string.D_T_Open_check_KMZ_images_File);
    dialog.setMessage(R.string.D_M_Open_check_KMZ_images_File);

    dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        // The empty type sends viewKmlFile to its normal open path, so this dialog does not
        // reopen.
        viewKmlFile(file,"");
      }
    });
    dialog.setNegativeButton(R.string.Cancel, null);
    dialog.show();
  }

  private void viewGpxFile(String fileName) {
    try {
      Intent emailIntent = new Intent();
      emailIntent.setAction(Intent.ACTION_VIEW);
      emailIntent.setDataAndType(Uri.fromFile(new File(fileName)), "application/gpx+xml");
      emailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      if (emailIntent.resolveActivity(getPackageManager()) != null) {
        showToast(getString(R.string.IE_opening_GPX_viewer));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.D_T_Chooser_ViewGPX)));
      } else {
        showToast(getString(R.string.IE_No_GPX_viewer_found));
      }
    } catch (Exception e) {
      showToast(getString(R.string.IE_No_GPX_viewer_found));
    }
  }

  // ROUTE INTENTS

  private void openRouteEditor(int id) {
    // Id 0 comes from startLogging2.
    Intent routeIntent = new Intent(this, AeditRoute.class);
    routeIntent.putExtra("route", id);
    // pass sailingMode to AeditRoute
    routeIntent.putExtra("sailing_mode", sailingMode);
    // The result comes back in onActivityResult with REQUEST_EDIT_ROUTE as the request code.
    startActivityForResult(routeIntent, REQUEST_EDIT_ROUTE);
  }

  public void checkCompassSensors() {
    PackageManager packageManager = getPackageManager();
    // Needs accelerometer and compass; the toast names whichever is missing, the accelerometer
    // first. Request 110 repeats this after a location grant.
    if (packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) &&
        packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS)) {
      if (checkGpsAvailable(110)) {
        checkCompassQuota();
      }
    } else if (!packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER)) {
      showToast(getString(R.string.T_no_accelerometer_detected));
    } else {
      showToast(getString(R.string.T_no_magnetic_field_sensor_detected));
    }
  }

  private void startZipTask(String path, String file) {
    // Ignored while a zip task runs.
    if (exportTask == null || exportTask.getStatus() != AsyncTask.Status.RUNNING) {
      exportTask = new ZipExportTask(path, file);
      exportTask.execute();
    }
  }

  private void stopWaypoint(boolean query) {
    // The toast depends on the state, but the stop request is broadcast in every case.
    if (gpsInitRunning) {
      showToast(getString(R.string.T_GPS_Initialization_stopped));
    } else if (waypointActive) {
      showToast(getString(R.string.T_Current_Waypoint_Canceled));
    }
    pendingIntent.putExtra("request", "stop_waypoint");
    sendBroadcast(pendingIntent);
  }

  // request location permission for Android Api 23 or above if necessary
  @TargetApi(23)
  private boolean requestLocationPermission(int permissionCase) {
    // Returns true below API 23 or when already granted. Otherwise it issues the request with
    // permissionCase as code and returns false; the answer arrives in onRequestPermissionsResult.
    boolean permissionGranted = false;
    if (Build.VERSION.SDK_INT >= 23
        && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
          != PackageManager.PERMISSION_GRANTED) {
      shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
      requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
          permissionCase);
    } else {
      permissionGranted = true;
    }
    return permissionGranted;
  }

  private void setMenuVisible(boolean visible) {
    // Does nothing when the panel is already in the requested state, so repeated calls start no
    // animation; actionModeActive tracks the state.
    if (visible != actionModeActive) {
      if (visible) {
        menuLayout.setAnimation(createSlideDownAnimation());
        menuLayout.setVisibility(View.VISIBLE);
        menuButton.setText(R.string.MB_Hide_Menu);
      } else {
        menuLayout.setAnimation(createSlideUpAnimation());
        menuLayout.setVisibility(View.GONE);
        menuButton.setText(R.string.MB_Show_Menu);
      }
      actionModeActive = visible;
    }
  }

  // asks for confirmation before sending files larger than 1 MB
  private void sendFileWithSizeCheck(final String file) {
    // Example: 1572864 bytes is 1.5 MB, shown as 1.50 MB with a confirm dialog; exactly 1 MB or
    // less is sent at once. shareFile is called with checkSize false, so the check does not
    // repeat.
    double sizeInMb = new File(file).length() / 1024.0 / 1024.0;
    if (sizeInMb > 1) {
      final String size = new DecimalFormat("0.00").format(sizeInMb).concat(" MB");
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setTitle(R.string.D_T_Send_check_KMZ_File);
      dialog.setMessage(String.format(getString(R.string.D_M_Send_check_File), size));
      dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          shareFile(file, false);
        }
      });
      dialog.setNegativeButton(R.string.Cancel, null);
      dialog.show();
    } else {
      shareFile(file, false);
    }
  }

  public void showAllWaypoints() {
    setMenuVisible(false);
    // Shows every waypoint: the page size goes to 0 and the page back to the first.
    allWaypointsShown = true;
    waypointPageSize = 0;
    waypointPage = firstWaypointPage;
    tabLoaded[3] = false;
    refreshTabs();
  }

private void confirmDeleteRoute(final int id) {
  // With fewer than two routes the route cannot be deleted; the dialog's OK clears its data
  // instead.
  if (displayMode2 < 2) {
    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
    dialog.setTitle(R.string.D_T_last_route_can_not_be_deleted);
    dialog.setMessage(R.string.D_M_last_route_can_not_be_deleted);
    dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        clearRouteDatabase(id);
      }
    });
    dialog.setNegativeButton(R.string.Cancel, null);
    dialog.show();
  } else {
    // The active route cannot be deleted while logging or a waypoint runs.
    if (id == activeRoute2 && (loggingActive || waypointActive)) {
      showToast(getString(R.string.T_Stop_Logging_or_Waypoint_first));
    } else {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setTitle(R.string.D_T_Delete_this_route);
      dialog.setMessage(R.string.D_M_Delete_this_route);
      dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id1) {
          deleteRoute(id);
        }
      });
      dialog.setNegativeButton(R.string.Cancel, null);
      dialog.show();
    }
  }
}

  private void showNotActiveRouteHint(final String what) {
      // create new dialog with checkbox
      LayoutInflater inflater = getLayoutInflater();
      // The check box stores through saveRouteHintSetting whether this hint appears again.
      View checkboxLayout = inflater.inflate(R.layout.alertdialogcheckbox, null);
      CheckBox showCheckBox = (CheckBox) checkboxLayout.findViewById(R.id.AdCheckbox);
      showCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          saveRouteHintSetting(isChecked);
        }
      });
      TextView cbtext = (TextView) checkboxLayout.findViewById(R.id.AdCheckboxText);
      cbtext.setText(R.string.Do_not_show_again);
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      alertDialogBuilder.setTitle(R.string.D_T_NotActiveRoute_Hint);
      String textMessage =
          getString(R.string.D_M_NotActiveRoute_Hint,
                  getString(R.string.app_name_dialogs));
      alertDialogBuilder.setMessage(textMessage);
      alertDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
          // OK continues the action that was held back, named by what.
          if (what.equals("singleWP")) {
            startGpsService("singleWP", 0,0);
          }
          if (what.equals("eventWP")) {
            showEventWaypointDialog();
          }
          if (what.equals("logStart")) {
            startLogging();
          }
        }
      });
      alertDialogBuilder.setNegativeButton(R.string.Cancel, null);
      alertDialogBuilder.setView(checkboxLayout);
      AlertDialog alertDialog = alertDialogBuilder.create();
      alertDialog.show();
      // get the layout root, go up by two parents and let it fill the dialog width
      try {
        final View layoutGrandParent =
            (View) alertDialog.findViewById(R.id.AdLayout).getParent().getParent();
        if (null != layoutGrandParent) {
          layoutGrandParent.setLayoutParams(new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT));
        }
      } catch (Exception e) {
        //nothing
      }

  }

  private void confirmDeleteWaypoint(final int triptype, final int id) {
    // Route and waypoint ids must be positive; otherwise a toast says there is nothing to delete.
    if (id > 0 && triptype > 0) {
      final App app = (App) getApplication();

        // The four flags from getWaypointNavFlags decide the text and delete options. With info[1]
        // set during logging with tracking on the active route, the delete is refused.
        boolean[] info = TripDatabase.getWaypointNavFlags(app.getDatabase().getWritableDatabase(), triptype, id);
        if (info[1] && loggingActive && trackingOn && triptype == activeRoute2) {
          showToast(getString(R.string.T_last_WP_can_not_be_deleted_while_track));
        } else {
          AlertDialog.Builder dialog = new AlertDialog.Builder(this);
          dialog.setTitle(R.string.D_T_Delete_this_waypoint);


          String text = getString(R.string.D_M_Delete_this_waypoint);
          boolean finish = false;
          if (info[0] && info[2]) {
            finish = true;
            text += "\n\n" + getString(R.string.D_M2_Delete_this_waypoint);
          }
          boolean lwp = false;
          if (info[1] && info[3]) {
            lwp = true;
            text += "\n\n" + getString(R.string.D_M3_Delete_this_waypoint);
          }
          // Example: {false, false, true, false} gives finish false, lwp false and reorder true;
          // {true, false, true, false} gives finish true and no reorder.
          boolean reorder = (!finish) && (!lwp) && (info[2] || info[3]);
          // no need to reorder, if last or finish was deleted
          dialog.setMessage(text);
          final boolean finishFinal = finish;
          final boolean lwpFinal = lwp;
          final boolean reorderFinal = reorder;
          dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int myid) {
              if (TripDatabase.deleteWaypoints(app.getDatabase().getWritableDatabase(), triptype, id, finishFinal, lwpFinal, reorderFinal)) {
                showToast(getString(R.string.T_waypoint_deleted));
              } else {
                showToast(getString(R.string.T_waypoint_delete_error));
              }
              // Refreshes displayedRouteId, which may differ from triptype.
              startRouteRecalc(displayedRouteId, false);
            }
          });
          dialog.setNegativeButton(R.string.Cancel, null);
          dialog.show();
        }
      }else{
        showToast(getString(R.string.T_No_waypoint_to_be_deleted));
      }

  }

  private void showContextMenu(View view) {
    // From API 11 a popup menu is used; older versions register the view just long enough to open
    // its context menu.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // show new popup menu
      showPopupMenu(view);
    } else { // old style context menu
      registerForContextMenu(view);
      openContextMenu(view);
      unregisterForContextMenu(view);
    }
  }

  private void cancelKmzTask() {
    // Cancels a running report export; onDestroy calls this.
    if (reportExportTask != null && reportExportTask.getStatus() == AsyncTask.Status.RUNNING) {
      reportExportTask.cancel(true);
    }
  }

  	
    /**
	 * Dynamische Optionsmenüauswahl
	 * 
	 * @param menu = Das Menüobjekt
	 * 
	 * Die Items werden zur Laufzeit eingefügt.
	 */
    private void buildOptionsMenu(Menu menu) {
    	
        // Closes the panel first. Three menus are built from the flags: the main menu when
        // alarmSet, display options when contextTabIndex is 0 or 3, otherwise the action menu of
        // the current tab. The ids must match dispatchMenuAction.
        setMenuVisible(false);
        
        // ####################
        // HAUPTMENÜ
        // ####################
        if (alarmSet) {
            menu.add(0, 2, 0, R.string.CM_Main_new_trip);
            menu.add(0, 1, 0, R.string.CM_Main_show_saved_trips);
            menu.add(0, 3, 0, R.string.CM_Main_settings);
            menu.add(0, 4, 0, R.string.CM_Main_show_help);
            menu.add(0, 5, 0, R.string.CM_Main_feedback_and_contact);
            menu.add(0, 6, 0, R.string.Vfull_upgrade_info);
        }
        else {
            int contextTab = contextTabIndex;
        	if (contextTab >= 0) {
                // ####################
                // KONTEXTMENÜ
                // ####################
                if (contextTab == 0) {
                    menu.add(0, 101, 0, R.string.CM_Trip_show_saved_trips);
                    menu.add(0, 102, 0,R.string.CM_Trip_manage_destinations);
                    menu.add(0, 103, 0, R.string.CM_View_Trip_Images);
                }

                if (contextTabIndex == 3) {
                    menu.add(0, 170, 0, R.string.CM_WP_display_options);
                    // A limit of 0 shows the All label.
                    if (waypointShowCount > 0) {
                        menu.add(0, 171, 0, String.format(this.getString(R.string.CM_WP_Config_Default_WP_No), String.valueOf(waypointShowCount))); 
                    } else {
                        menu.add(0, 171, 0, String.format(this.getString(R.string.CM_WP_Config_Default_WP_No), this.getString(R.string.All)));
                    }
                    MenuItem item_1_1 = menu.add(0, 175, 0, R.string.CM_WP_Display_only_entry_wps);
                    item_1_1.setCheckable(true);
                    if (!entryWaypointsOnly) {
                        item_1_1.setChecked(false);
                    } else {
                        item_1_1.setChecked(true);
                    }
                    // The extra "display all" item appears only when the list is limited, not
                    // filtered to entry waypoints, and timedWaypointCount is above the limit. With a
                    // limit of 20 and a timedWaypointCount of 35, the label shows 35. Its check mark
                    // follows allWaypointsShown.
                    if (!entryWaypointsOnly && waypointShowCount > 0 && timedWaypointCount > waypointShowCount) {
                        MenuItem item_1_2 = menu.add(0, 174, 0, String.format(this.getString(R.string.CM_WP_Display_all_wps), String.valueOf(timedWaypointCount)));
                        item_1_2.setCheckable(true);
                        if (allWaypointsShown) {
                            item_1_2.setChecked(true);
                        } else {
                            item_1_2.setChecked(false);
                        }
                    }
                }
	    	}
	    	else {
                // ###############
                // ACTIONMENÜ
                // ###############
                if (tabHost.getCurrentTab() == 0) {
                    menu.add(0, 11, 0, R.string.CM_Edit_Trip);
                    if (dirty) {
                        menu.add(0, 20, 0, R.string.CM_Remove_Destination);
                    } else {
                        menu.add(0, 19, 0, R.string.CM_Load_Destination);
                    }
                    menu.add(0, 14, 0, R.string.CM_Export_Trip);
                    menu.add(0, 15, 0, R.string.CM_Save_Trip_Report);
                    menu.add(0, 16, 0, R.string.CM_Save_Trip);
                    menu.add(0, 21, 0, R.string.CM_Save_Trip_And_Send);
                    menu.add(0, 17, 0, R.string.CM_Load_Trip);
                    menu.add(0, 18, 0, R.string.MB_New_Trip);
                }
                if (tabHost.getCurrentTab() == 1) {
                    menu.add(0, 31, 0, R.string.CM_Load_Route);
                    menu.add(0, 32, 0, R.string.CM_Edit_Route);
                    menu.add(0, 33, 0, R.string.CM_View_Route_on_Map);
                    menu.add(0, 35, 0, R.string.CM_Export_Route);
                    menu.add(0, 39, 0, R.string.CM_Recalc_Route);
                    menu.add(0, 36, 0, R.string.CM_Clear_Route);
                    menu.add(0, 37, 0, R.string.CM_Delete_Route);
                    menu.add(0, 38, 0, R.string.MB_New_Route);
                }
                if (tabHost.getCurrentTab() == 2) {
                    menu.add(0, 51, 0, R.string.CM_Edit_Route);
                    menu.add(0, 56, 0, R.string.CM_Export_Route);
                    menu.add(0, 60, 0, R.string.CM_Recalc_Route);
                    menu.add(0, 57, 0, R.string.CM_Clear_Route);
                    menu.add(0, 58, 0, R.string.CM_Delete_Route);
                    menu.add(0, 59, 0, R.string.MB_New_Route);
                }
                if (tabHost.getCurrentTab() == 3) {
                    menu.add(0, 71, 0, R.string.CM_Edit_Waypoint);
                    menu.add(0, 72, 0, R.string.CM_Delete_Waypoint);
                    menu.add(0, 73, 0, R.string.CM_View_Waypoint_on_Map);
                    menu.add(0, 76, 0, R.string.CM_Send_Waypoint_Position);
                    menu.add(0, 77, 0, R.string.CM_Navigate_To_Waypoint);
                    menu.add(0, 78, 0, R.string.CM_Export_Waypoint);
                    menu.add(0, 79, 0, R.string.CM_Export_All_Waypoints);
                    menu.add(0, 80, 0, R.string.CM_Set_Waypoint_As_Destination);
                }
	    	}
        }
    }

    
    /**
     * Speichert die Einstellung für den Hinweis auf eine inaktive Route.
     * 
     * @param show true schaltet den Hinweis ab, false schaltet ihn ein
     */
    private void saveRouteHintSetting(boolean show) {
        SharedPreferences prefs = PreferenceManager.
                getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefEditor =  prefs.edit();
        // Checked stores no, which checkRouteHint treats as off.
        if (show) {
            prefEditor.putString("showInActiveRouteHint", "no");
        } else {
            prefEditor.putString("showInActiveRouteHint", "yes");
        }
        prefEditor.commit();
    }


    /**
     * Eine Datei über eine andere App versenden.
     * 
     * @param filePath Pfad der Datei
     */
    private void shareZipFile(String filePath) {
        try {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("*/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // ShareHelper.onFileShared is called after the chooser starts; an exception shows the
            // no-app toast.
            startActivity(Intent.createChooser(sendIntent, getString(R.string.D_T_Chooser_SendZIP)));
            ShareHelper.onFileShared(this, filePath);
        } catch (Exception e) {
            showToast(getString(R.string.T_No_Sending_App_Found));
        }
    }


    /**
     * Einstellungen und Ansichten neu laden.
     * 
     * @param selectRoute true, wenn die gewählte Route zusätzlich ausgewählt werden soll
     */
    private void refreshAll(boolean selectRoute) {
        // loadLastRouteId runs first because it resets both route ids, which updateTitleBar then
        // compares.
        loadLastRouteId();
        updateTitleBar();
        resetWaypointFilters();
        if (selectRoute) {
            // With selectRoute, views refresh here only if savedTabIndex is already shown;
            // otherwise switchTab2 changes the tab and the listener refreshes.
            updateDisplay(true, false, savedTabIndex == currentTabIndex);
            switchTab2(savedTabIndex);
        } else {
            updateDisplay(true, false, true);
        }
    }


    /**
     * Nachfrage, bevor die Daten einer Route gelöscht werden.
     */
    private void confirmClearRoute(final int routeId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.D_T_Clear_Route_Data);
        builder.setMessage(R.string.D_M_Clear_Route_Data);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                clearRouteDatabase(routeId);
            }
        });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }


    /**
     * Laufenden Hintergrund-Task abbrechen.
     */
    private void cancelIntegerResultTask() {
        // Cancels a running recalculation; onDestroy calls this.
        AsyncTask task = recalcTask;
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            recalcTask.cancel(true);
        }
    }


    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }


    /**
     * Laufenden Hintergrund-Task abbrechen.
     */
    private void cancelStringResultTask() {
        // Cancels a running zip task; onDestroy calls this.
        AsyncTask task = exportTask;
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            exportTask.cancel(true);
        }
    }


    /**
     * Einen Ereignis-Waypoint anlegen und seine Position über den GPS-Service holen.
     * 
     * @return Id des Waypoints, 0 ohne gültige Position, negativ bei Fehler
     */
    private int createEventWaypoint(String mode, String eventName) {
        int waypointId = TripDatabase.addWaypoint(mode, eventName, sailingMode, activeRoute2,
                ((App) getApplication()).getDatabase().getWritableDatabase(),
                getString(R.string.WP_DESC_event_wp));
        // Success invalidates every tab, scrolls the list to the top and asks the service for the
        // position; with_entries also opens the editor on the active route.
        if (waypointId > 0) {
            clearTabLoadedFlags();
            scrollWaypointsToTop = true;
            refreshTabs();
            startGpsService("eventWP", waypointId, 0);
            if (mode.equals("with_entries")) {
                editWaypoint(activeRoute2, waypointId);
            }
        } else if (waypointId < 0) {
            showToast(getString(R.string.T_event_waypoint_error));
        } else if (waypointId == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.D_T_WP_no_valid_position);
            builder.setMessage(R.string.D_M_WP_no_valid_position);
            builder.setPositiveButton(R.string.OK, null);
            builder.show();
        }
        return waypointId;
    }


    /**
     * Tracking ein- oder ausschalten und die Einstellung speichern.
     */
    public void setTracking(boolean on) {
        // The preference is written first; while logging, on starts the service's tracking mode
        // and off broadcasts tracking_off.
        trackingOn = on;
        SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefEditor.putBoolean("tracking_on", trackingOn);
        prefEditor.commit();
        updateTrackingButton();
        if (loggingActive) {
            if (trackingOn) {
                startGpsService("TrackingOn", 0, 0);
                showToast(getString(R.string.T_Switch_tracking_on));
            } else {
                pendingIntent.putExtra("request", "tracking_off");
                sendBroadcast(pendingIntent);
                showToast(getString(R.string.T_Switch_tracking_off));
            }
        }
    }


    /**
     * Schließt das Menü, wenn es sichtbar ist.
     * 
     * @return true, wenn das Menü geschlossen wurde
     */
    public boolean handleBackPressed() {
        // Closes the panel and reports true when it was open, else false.
        if (actionModeActive) {
            setMenuVisible(false);
            return true;
        }
        return false;
    }


    /**
     * Zum nächsten (direction < 0) oder vorherigen Tab wechseln.
     * 
     * @return true, wenn der Tab gewechselt wurde
     */
    public boolean switchTab(int direction) {
        int currentTab = tabHost.getCurrentTab();
        // direction below 0 moves to the next tab up to 3, anything else to the previous down to
        // 0. tabSwiped tells the listener to animate this change.
        if (direction < 0) {
            if (currentTab < 3) {
                tabSwiped = true;
                tabHost.setCurrentTab(tabHost.getCurrentTab() + 1);
                return true;
            }
            return false;
        }
        if (currentTab > 0) {
            tabSwiped = true;
            tabHost.setCurrentTab(tabHost.getCurrentTab() - 1);
            return true;
        }
        return false;
    }


    /**
     * Die Liste der gespeicherten Trips öffnen.
     */
    private void openTrips(String event) {
        // Nothing opens when requestStoragePermission(206) fails. The result comes back under request code 8.
        if (requestStoragePermission(206)) {
            Intent tripsIntent = new Intent(this, Atrips.class);
            tripsIntent.putExtra("sailing_mode", sailingMode);
            tripsIntent.putExtra("language", language);
            tripsIntent.putExtra("unit_dist_speed", unitDistSpeed);
            tripsIntent.putExtra("unit_datetime", unitDateTime);
            tripsIntent.putExtra("unit_position", unitPosition);
            tripsIntent.putExtra("s_unit_foresail", foresailUnit);
            tripsIntent.putExtra("s_unit_windstrength", unitWindStrength);
            tripsIntent.putExtra("s_unit_temperature", temperatureUnit);
            tripsIntent.putExtra("LoggingActive", loggingActive);
            tripsIntent.putExtra("event", event);
            tripsIntent.putExtra("WpActive", waypointActive);
            startActivityForResult(tripsIntent, 8);
        }
    }


    /**
     * Hinweis zur begrenzten Zahl der Ziele in der freien Version.
     */
    private void showFreeDestinationsInfo(int count, final int routeId, final int destinationId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The message shows the limit 5 and the count left; OK opens the destination name dialog.
        builder.setTitle(R.string.D_T_vFreeDestinationsInfo);
        builder.setMessage(String.format(getString(R.string.D_M_vFreeDestinationsInfo),
                String.valueOf(5), String.valueOf(count)));
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                editDestination(routeId, destinationId);
            }
        });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }


    public void setProgressVisible(boolean visible) {
        ProgressBar bar;
        int visibility;
        if (visible) {
            bar = progressBar;
            // 0 and 8 are the values of View.VISIBLE and View.GONE.
            visibility = 0;
        } else {
            bar = progressBar;
            visibility = 8;
        }
        bar.setVisibility(visibility);
    }


    /**
     * Listen und Anzeige aktualisieren.
     */
    private void updateDisplay(boolean forceRefresh, boolean reload, boolean refreshView) {
        if (!otherRouteShown) {
            // consumeUpdatedCount clears the database flag, so each update is acted on once. State
            // 3 or forceRefresh clears every tab flag, state 2 only the route tab, state 1 only
            // updates the title.
            int state = consumeUpdatedCount();
            updateTitle(reload);
            if (state > 0 || forceRefresh) {
                if (state != 3 && !forceRefresh) {
                    if (state == 2) {
                        tabLoaded[2] = false;
                    }
                } else {
                    clearTabLoadedFlags();
                }
            }
        } else if (forceRefresh) {
            clearTabLoadedFlags();
        }
        // refreshView starts the loader of the visible tab if its flag is now false.
        if (refreshView) {
            refreshTabs();
        }
    }
    
    
    /**
     * Geokoordinaten unter Google Maps anzeigen.
     */
    public void openInMaps(int routeId, int waypointId) {
        try{
            SQLiteDatabase db_track = ((App)getApplication()).getDatabase().getReadableDatabase();
            // details[2] and [3] are latitude and longitude and [4] the label placed in the
            // destination address.
            String[] wpDetails = TripDatabase.getWaypointDetails(db_track, 
            routeId, waypointId);
            String uri = String.format(
                "http://maps.google.com/maps?" + "&daddr=%s,%s (%s)" , 
                   wpDetails[2], wpDetails[3], wpDetails[4]);

            
            // Standard
            Intent callMapsIntent = new Intent(android.content.Intent.ACTION_VIEW, 
                   Uri.parse(uri));
            callMapsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            callMapsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The maps activity is targeted by package and class first; if that fails, a plain
            // view intent lets any app answer.
            callMapsIntent.setClassName("com.google.android.apps.maps", 
                   "com.google.android.maps.MapsActivity");

              try {
                    startActivity(callMapsIntent);
                } catch (Exception e) {
                        // 2. Auswahl
                        callMapsIntent = new Intent(android.content.Intent.ACTION_VIEW,
                               Uri.parse(uri));
                        callMapsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        callMapsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(callMapsIntent);
                        } catch (Exception e2) {
                        	try {
                        		showToast
                        		(getString(R.string.T_no_maps_app_found));
                        	 } catch (Exception e3) {
                        		 showToast
                        		 (getString(R.string.T_Action_failed));
                        	 }
                        }
                }
        } catch (Exception e) {
        	showToast
			 (getString(R.string.T_Action_failed));
        }
      }

    
    /**
     * Service starten mit Hilfe des entsprechenden 
     * Triggers. 
     * 
     * @param startMode Puffer der Trigger
     * @param wpId Die Waypoint-Identifikation
     * @param timeMillis GPS-Timeout für logStart, sonst der Standardwert
     */
    private void startGpsService(String startMode, int wpId, int timeMillis) {
        
        // GPS checks use request code 102 for every mode, and a grant for 102 restarts with
        // singleWP whatever mode asked.
        if (!checkGpsAvailable(102)) {
            return;
        }
        
        // Blocked installs get the no-license dialog instead.
        if ( blockPref == false ) 
        {
          String msg = ""; 
          // The trip's updated flag is cleared before every service start.
          endTripUpdate();

          boolean startService = false;
          Intent gpsIntent = new Intent(getApplicationContext(), Sgps.class);
          
          if ( startMode.equals("logStart")) {        // Start der Trip-Aufzeichnung 
            startService = true;
             
            gpsIntent.putExtra("trackingOn", trackingOn);
            gpsIntent.putExtra("GPSskipTPdist", trackSkipDistance);   
            gpsIntent.putExtra("tpInterval", trackPointIntervalMs);
            
            // logStart callers pass the adjusted timeout; 0 falls back to timeoutMs.
            if (timeMillis > 0) {
              gpsIntent.putExtra("GPStimeout", timeMillis);
            } else {
              gpsIntent.putExtra("GPStimeout", timeoutMs);
            }
            gpsIntent.putExtra("GPSinterval", logIntervalMs);
          } else if ( startMode.equals("singleWP")) {
            startService = true;
            gpsIntent.putExtra("GetPointManually", true);
            gpsIntent.putExtra("GPStimeout", 
                    timeoutMs + 120000);  
            msg = this.getString(R.string.T_Getting_manual_waypoint);
            
          } else if ( startMode.equals("TrackingOn")) {      // Tracking
        	    
            	startService = true;
            	
                gpsIntent.putExtra("trackingOn", trackingOn);
                gpsIntent.putExtra("GPSskipTPdist", trackSkipDistance);   
                gpsIntent.putExtra("tpInterval", trackPointIntervalMs);
                 
          } else if ( startMode.equals("lastLoggingWP")) {
            startService = true;
            gpsIntent.putExtra("GPStimeout", 
                    timeoutMs + 120000);
            msg = this.getString(R.string.T_Getting_manual_waypoint);
          } else if ( startMode.equals("eventWP")) {  // Event-WP 
            // An event waypoint without a positive id starts nothing and reaches the
            // undefined-function toast.
            if (wpId > 0) {
              gpsIntent.putExtra("WP_ID", wpId);
              gpsIntent.putExtra("GetPointManually", true);
              gpsIntent.putExtra("GPStimeout", 
                      timeoutMs + 120000);
              
              msg = this.getString(R.string.T_Getting_event_waypoint_position);
              startService = true;
            }
          }
         // Settings common to every mode are added last; startMode tells the service what to do.
         if (startService == true) {
               gpsIntent.putExtra("startMode", startMode);
               gpsIntent.putExtra("Route", activeRoute2);
               gpsIntent.putExtra("GPSaccuracyMin", gpsAccuracyMin);
               gpsIntent.putExtra("GPSskipWPdist", gpsSkipWpDist);
               gpsIntent.putExtra("GPSfixNr", gpsFixNr);
               gpsIntent.putExtra("GPSminSat", gpsMinSatellites);
               gpsIntent.putExtra("GPSminSNR", gpsMinSnr);
               gpsIntent.putExtra("GPSledON", gpsLedNotification);
               gpsIntent.putExtra("ControlBluetoothGPSapp", controlBluetoothGpsApp);
               gpsIntent.putExtra("WPtimestampSource", wpTimestampSource);
               gpsIntent.putExtra("keepGpsServiceWakeLockOn", keepGpsWakeLock);
               
               // N_MR1 is API 25, so API 26 and later get a foreground service, as in startGps.
               if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                   this.startForegroundService(gpsIntent);
               }
               else {
                   this.startService(gpsIntent);
               }
           
            if (!msg.equals("")) {
              this.showToast(msg);
            }
          } else {
            showToast("The selected GPS Service function is not defined");
          }
      }
      else {
        showNoLicenseDialog();
      }
    }
    
    
    /**
     * Auswahl der Optionen für den GPX-Export.
     */
    private void showExportOptions2(final int trip_id, final int route_id, 
            final String export_mode) {

        
       // Waypoint exports skip the dialog and use option 0. The other modes pass the picked item
       // plus one, so 1 means waypoints with path and 2 means the path only.
       if (export_mode.equals("exportWaypoint") || export_mode.equals("exportWaypoints")) {
            exportFile(trip_id, route_id, export_mode, true, 0);
        } else {
        	
            CharSequence[] items = {
              this.getString(R.string.CM_GPX_Export_WP_and_Path),
              this.getString(R.string.CM_GPX_Export_WP_only)
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.CM_GPX_Export_Options);
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                  exportFile(trip_id, route_id, export_mode, true, item + 1);
                  dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }  
    }
    
    /**
     * Auswahl der Optionen für den KML- bzw. KMZ-Export.
     */
    private void showKmlExportOptions(final int trip_id, final int route_id, 
            final String export_mode, final boolean kmz_format, final int exportType) {

        // Waypoint exports skip the choice and use option 0. Otherwise exportType 0 offers four
        // items and other types two; the picked index plus one is the option.
        if (export_mode.equals("exportWaypoint") || export_mode.equals("exportWaypoints")) {
           exportKmlOrKmz(trip_id, route_id, export_mode, true, 0, kmz_format, exportType);
        } 
        else {
        	
           CharSequence[] items = null;

           if (exportType == 0) {
              items = new CharSequence[] {
               this.getString(R.string.CM_KML_KMZ_Export_Event_WP),
               this.getString(R.string.CM_KML_KMZ_Export_All_WP),
               this.getString(R.string.CM_KML_KMZ_Export_Path_Only),
               this.getString(R.string.CM_KML_KMZ_Export_MyMaps)
              };
           } else {
               items = new CharSequence[] {
                this.getString(R.string.CM_KML_KMZ_Export_Event_WP),
                this.getString(R.string.CM_KML_KMZ_Export_All_WP)
               };
           }
          
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            
            if (kmz_format == true) {
              builder.setTitle(R.string.CM_KMZ_Export_Options);
            } else {
              builder.setTitle(R.string.CM_KML_Export_Options);
            }
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                  
                    exportKmlOrKmz(trip_id, route_id, export_mode, true, item + 1, 
                    kmz_format, exportType);
                  
                  dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    /**
     * Einen Bericht anzeigen lassen.
     */
    private void openReportView(String fileName, String reportFile, int export_mode, int language) {
        // The last argument goes into the imgType extra.
        Intent i = new Intent(this, AshowReport.class);
        i.putExtra("local_filename", fileName);
        i.putExtra("report_filename", reportFile);
        i.putExtra("exportType", export_mode);
        i.putExtra("imgType", language);
        startActivity(i);
    }    
    
    
    /**
     * Prüfen, ob eine andere Route als die aktive gewählt ist. 
     * Ist der Hinweis eingeschaltet, wird er angezeigt und 
     * false zurückgegeben.
     */
    private boolean checkRouteHint(String event) {
        // Returns true at once for the active route or when the hint is off; otherwise the hint
        // shows and false is returned, and its OK continues the action.
        if (displayedRouteId != activeRoute2) {
            SharedPreferences prefs = 
             PreferenceManager.getDefaultSharedPreferences(this);
            String display = prefs.getString(
                    "showInActiveRouteHint", "yes");
            if (display.equals("yes")) {
                showNotActiveRouteHint(event);
                return false;
            }
        }
        
        return true;
    }

	private void showNewPhotoDialog(final String photo, final String photoPath, final int routeId,final boolean fromTabAcitivity, boolean showView) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		// fromTabAcitivity picks the title used when the camera was dismissed; showView adds the
		// View button.
		if (!fromTabAcitivity) alert.setTitle(R.string.D_T_NewPhotoForEventWP);
		else alert.setTitle(R.string.D_T_NewPhotoForEventWP_dismissed);
		alert.setMessage(R.string.D_M_NewPhotoForEventWP);
		alert.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// routeId here is the waypoint id that takePhoto and galleryWaypointId receive.
				takePhoto(routeId);
			}
		});
		alert.setNegativeButton(R.string.No, null);
		if (showView) {
			alert.setNeutralButton(R.string.B_View, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// galleryWaypointId makes the gallery result reopen this dialog.
					galleryWaypointId=routeId;
					openWaypointPhoto(photo,photoPath,routeId);
				}
			});
		}
		alert.show();
	}

	private void openWaypointPhoto(String photo, String photoPath, int routeId) {
		// Opens the gallery on the active route's photos at waypoint routeId and photoPath.
		BitmapLoader.openGallery(this,"",photoPath,unitDateTime,activeRoute2,routeId);
	}

	private void onWaypointAction(View view, boolean eventWaypoint) {
		// Refused during GPS initialization; with a waypoint running, a tap offers to cancel it.
		if (!gpsInitRunning) {
			if (!waypointActive) {
				if (!eventWaypoint) {
					setMenuVisible(false);
					if (checkRouteHint("singleWP")) startGpsService("singleWP",0,0);
				} else {
					startEventWP(view);
				}
			} else {
				confirmCancelWaypoint();
			}
		} else {
			showToast(getString(R.string.T_Stop_GPS_Initialisation_first));
		}
	}

	public void openPhoto(String photo, String photoPath, int tripId, int routeId) {
		// Request 228 has no entry in onRequestPermissionsResult, so a grant only asks to choose
		// again.
		if (requestStoragePermission(228)) {
			BitmapLoader.openGallery(this,"",photoPath,unitDateTime,tripId,routeId);
		}
	}
	
	public void removeTripDestination() {
		// Removes the trip destination and reloads the trip tab.
		TripDatabase.clearTripDestination(((App) getApplication()).getDatabase().getWritableDatabase());
		tabLoaded[0]=false;
		refreshTabs();
		showToast(getString(R.string.T_trip_destination_removed));
	}
	
	public void editWaypoint(int route, int waypoint) {
		// AeditWP returns with request code 5; waypoint ids of 0 or below get a toast instead.
		if (waypoint>0) {
			Intent editWP=new Intent(this,AeditWP.class);
			editWP.putExtra("unit_position", unitPosition);
			editWP.putExtra("unit_dist_speed", unitDistSpeed);
			editWP.putExtra("unit_datetime", unitDateTime);
			editWP.putExtra("s_unit_foresail", foresailUnit);
			editWP.putExtra("s_unit_windstrength", unitWindStrength);
			editWP.putExtra("s_unit_temperature", temperatureUnit);
			editWP.putExtra("route", route);
			editWP.putExtra("waypoint", waypoint);
			editWP.putExtra("sailing_mode", sailingMode);
			startActivityForResult(editWP,5);
		} else {
			showToast(getString(R.string.T_No_waypoint_to_be_edited));
		}
	}

	public void sharePosition(int type, int route, int waypoint) {
		try {
			// get wp detail data
			String[] details=TripDatabase.getWaypointDetails(((App) getApplication()).getDatabase().getReadableDatabase(),route,waypoint);
			// An empty timestamp means no waypoint was found.
			if (!details[0].equals("")) {
				// format position data
				String datetime=NavFormat.formatDateTime(Long.parseLong(details[0]),details[1],unitDateTime,false,true,false);
				// The raw form joins latitude and longitude with a plus; the SMS text replaces the
				// degree sign with d.
				String coordinatesRaw=details[2]+"+"+details[3];
				String[] coordinates=NavFormat.formatCoordinates(Double.parseDouble(details[2]),Double.parseDouble(details[3]),unitPosition,this.language,false);
				String coordinates2=coordinates[0];
				if (!coordinates[1].equals("")) coordinates2=coordinates2+" / "+coordinates[1];
				// assemble message & start next activity
				if (type==0) { // sms
					String text=String.format(getString(R.string.Send_Position_SMS_Body),datetime,coordinates2.replace("°", "d"),coordinatesRaw,getString(R.string.app_name));
					try {
						Intent sms=new Intent();
						sms.setAction(Intent.ACTION_VIEW);
						sms.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						sms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						sms.setType("vnd.android-dir/mms-sms");
						sms.putExtra("sms_body",text);
						startActivity(sms);
					} catch (Exception e) {
						showToast(getString(R.string.T_No_SMS_App_found));
					}
				} else if (type==1) { // email
					String text=String.format(getString(R.string.Send_Position_Email_Body),datetime,coordinates2,coordinatesRaw,getString(R.string.app_name));
					try {
						Intent email=new Intent();
						email.setAction(Intent.ACTION_SENDTO);
						email.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						email.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						email.setData(Uri.parse("mailto:"));
						email.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.Send_Position_Email_Subject));
						email.putExtra(Intent.EXTRA_TEXT,text);
						startActivity(email);
					} catch (Exception e) {
						showToast(getString(R.string.T_No_Email_App_found));
					}
				} else { // share
					String text=String.format(getString(R.string.Send_Position_Share_Body),datetime,coordinates2,coordinatesRaw,getString(R.string.app_name));
					try {
						Intent send=new Intent();
						send.setAction(Intent.ACTION_SEND);
						send.setType("text/plain");
						send.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						send.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						send.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.Send_Position_Email_Subject));
						send.putExtra(Intent.EXTRA_TEXT,text);
						startActivity(Intent.createChooser(send, getString(R.string.D_T_Chooser_Share_Position)));
					} catch (Exception e) {
						showToast(getString(R.string.T_No_App_Found));
					}
				}
			} else {
				showToast(getString(R.string.T_Position_Info_not_found));
			}
		} catch (Exception e) {
			showToast(getString(R.string.T_Action_failed));
		}
	}

	private void startRouteRecalc(int tripId, boolean notify) {
		// Ignored while a recalculation runs.
		if (recalcTask==null || recalcTask.getStatus()!=RouteRecalcTask.Status.RUNNING) {
			recalcTask=new RouteRecalcTask(tripId,notify);
			recalcTask.execute();
		}
	}

	// export

	private void showExportOptions(final int tripId, final int routeId, final String start) {
		final CharSequence[] items={
				getString(R.string.IE_select_Export_GPX),
				getString(R.string.IE_select_Export_KML),
				getString(R.string.IE_select_Export_KML_optimized),
				getString(R.string.IE_select_Export_KML_images),
				getString(R.string.IE_select_Export_KML_thumbs),
				getString(R.string.IE_select_Export_KMZ),
				getString(R.string.IE_select_Export_KMZ_optimized),
				getString(R.string.IE_select_Export_KMZ_images),
				getString(R.string.IE_select_Export_KMZ_thumbs)
		};
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		if (start.equals("exportTrip")) alert.setTitle("Trip Export Options");
		else if (start.equals("exportRoute")) alert.setTitle("Route Export Options");
		else if (start.equals("exportWaypoint")) alert.setTitle("Waypoint Export Options");
		else if (start.equals("exportWaypoints")) alert.setTitle("Waypoints Export Options");
		else alert.setTitle("Export Options");
		alert.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Item mapping: 0 GPX; 1 to 4 KML and 5 to 8 KMZ, each with exportType 0, 2, 1, 3
				// in that order.
				if (which==0) showExportOptions2(tripId,routeId,start);
				else {
					if (which==1) showKmlExportOptions(tripId,routeId,start,false,0);
					if (which==2) showKmlExportOptions(tripId,routeId,start,false,2);
					if (which==3) showKmlExportOptions(tripId,routeId,start,false,1);
					if (which==4) showKmlExportOptions(tripId,routeId,start,false,3);
					if (which==5) showKmlExportOptions(tripId,routeId,start,true,0);
					if (which==6) showKmlExportOptions(tripId,routeId,start,true,2);
					if (which==7) showKmlExportOptions(tripId,routeId,start,true,1);
					if (which==8) showKmlExportOptions(tripId,routeId,start,true,3);
				}
				dialog.dismiss();
			}
		});
		alert.show();
	}
	
	private void exportFile(final int tripId, final int routeId, final String start, boolean fileCheck, final int optimizePhoto) {
		String path="";
		// findExportedFile returns "" when no file exists, "error" when storage cannot be read,
		// else the file name. Update calls back with fileCheck false to export anew.
		if (fileCheck) path=ExportFiles.findExportedFile(this,((App) getApplication()).getDatabase().getReadableDatabase(),tripId,routeId,start,optimizePhoto);
		if (path.equals("")) {
			// Ignored while a GPX export runs.
			if (gpxExportTask==null || gpxExportTask.getStatus()!=GpxExportTask.Status.RUNNING) {
				gpxExportTask=new GpxExportTask(this);
				gpxExportTask.execute(new String[]{String.valueOf(tripId),String.valueOf(routeId),start,String.valueOf(optimizePhoto)});
			}
		} else if (path.equals("error")) {
			showToast(getString(R.string.T_No_access_to_storage));
		} else {
			final String file=path;
			AlertDialog.Builder alert=new AlertDialog.Builder(this);
			alert.setTitle(R.string.D_T_GPX_File_already_exists);
			alert.setMessage(String.format(getString(R.string.D_M_File_already_exists),file));
			alert.setPositiveButton(R.string.B_update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					exportFile(tripId,routeId,start,false,optimizePhoto);
				}
			});
			alert.setNeutralButton(R.string.B_Send, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					shareGpxFile(ExportFiles.joinPath(ExportFiles.getGpxDirectory(),file));
				}
			});
			alert.setNegativeButton(R.string.B_Open, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					viewGpxFile(ExportFiles.joinPath(ExportFiles.getGpxDirectory(),file));
				}
			});
			alert.show();
		}
	}

	private void exportKmlOrKmz(final int tripId, final int routeId, final String start, boolean fileCheck, final int optimizePhoto, final boolean createKMZ, final int kmzInsertImages) {
		String path="";
		if (fileCheck) {
			// KML looks for an existing file with findExportedFileInPhotos, KMZ with
			// findExportedFile; both follow the same return convention as exportFile.
			if (!createKMZ) path=ExportFiles.findExportedFileInPhotos(this,((App) getApplication()).getDatabase().getReadableDatabase(),tripId,routeId,start,optimizePhoto,kmzInsertImages);
			else path=ExportFiles.findExportedFile(this,((App) getApplication()).getDatabase().getReadableDatabase(),tripId,routeId,start,optimizePhoto,kmzInsertImages);
		}
		if (path.equals("")) {
			// KMZ with original images (1) warns about the size first.
			if (createKMZ && kmzInsertImages==1) {
				AlertDialog.Builder alert=new AlertDialog.Builder(this);
				alert.setTitle(R.string.D_T_KMZ_with_original_images_file_size);
				alert.setMessage(R.string.D_M_KMZ_with_original_images_file_size);
				alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						startKmlExport(tripId,routeId,start,optimizePhoto,createKMZ,kmzInsertImages);
					}
				});
				alert.setNegativeButton(R.string.Cancel, null);
				alert.show();
			} else {
				startKmlExport(tripId,routeId,start,optimizePhoto,createKMZ,kmzInsertImages);
			}
		} else if (path.equals("error")) {
			showToast(getString(R.string.T_No_access_to_storage));
		} else {
			final String file=path;
			AlertDialog.Builder alert=new AlertDialog.Builder(this);
			if (!createKMZ) alert.setTitle(R.string.D_T_KML_File_already_exists);
			else alert.setTitle(R.string.D_T_KMZ_File_already_exists);
			alert.setMessage(String.format(getString(R.string.D_M_File_already_exists),file));
			alert.setPositiveButton(R.string.B_update, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					exportKmlOrKmz(tripId,routeId,start,false,optimizePhoto,createKMZ,kmzInsertImages);
				}
			});
			alert.setNeutralButton(R.string.B_Send, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (createKMZ) shareFile(ExportFiles.joinPath(ExportFiles.getKmzDirectory(),file),true);
					else shareFile(ExportFiles.joinPath(ExportFiles.getKmlDirectory(),file),true);
				}
			});
			alert.setNegativeButton(R.string.B_Open, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (createKMZ) {
						if (kmzInsertImages>0) viewKmlFile(ExportFiles.joinPath(ExportFiles.getKmzDirectory(),file),"KMZwithImages");
						else viewKmlFile(ExportFiles.joinPath(ExportFiles.getKmzDirectory(),file),"KMZ");
					} else viewKmlFile(ExportFiles.joinPath(ExportFiles.getKmlDirectory(),file),"KML");
				}
			});
			alert.show();
		}
	}

	private void startKmlExport(final int tripId, final int routeId, final String start, final int optimizePhoto, final boolean createKMZ, final int kmzInsertImages) {
		// kmlExportTask holds the KML/KMZ export task. Only one runs at a time.
		if (kmlExportTask==null || kmlExportTask.getStatus()!=KmlExportTask.Status.RUNNING) {
			kmlExportTask=new KmlExportTask(this);
			kmlExportTask.execute(new String[]{String.valueOf(tripId),String.valueOf(routeId),start,String.valueOf(optimizePhoto),String.valueOf(createKMZ),String.valueOf(kmzInsertImages)});
			// The optimize toast shows for trip exports with type 2 when BitmapLoader reports
			// cached photos.
			if (kmzInsertImages==2 && tripId==0 && BitmapLoader.hasCachedPhotos(TripDatabase.getTripId(((App) getApplication()).getDatabase().getReadableDatabase()))) {
				this.showToast(getString(R.string.T_Images_will_be_optimized));
			}   
		}
	}

	private void viewKmlFile(String path, String type) {
		try {
			Intent openIntent=new Intent(Intent.ACTION_VIEW,Uri.fromFile(new File(path)));
			if (openIntent.resolveActivity(getPackageManager())!=null) {
				// KMZwithImages first shows a check dialog, which calls back with an empty type.
				if (type.equals("KMZwithImages")) {
					showKmzCheckDialog(path);
				} else {
					// The kmz test looks at the last three characters; other paths get the KML
					// chooser.
					if (path.length()>3 && path.substring(path.length()-3).equals("kmz")) {
						showToast(getString(R.string.IE_opening_KMZ_viewer));
						startActivity(Intent.createChooser(openIntent,getString(R.string.D_T_Chooser_ViewKMZ)));
					} else {
						showToast(getString(R.string.IE_opening_KML_viewer));
						startActivity(Intent.createChooser(openIntent,getString(R.string.D_T_Chooser_ViewKML)));
					}
				}
			} else {
				if (path.length()>3 && path.substring(path.length()-3).equals("kmz")) {
					showToast(getString(R.string.IE_No_KMZ_viewer_found));
				} else {
					showToast(getString(R.string.IE_No_KML_viewer_found));
				}
			}
		} catch (Exception e) {
			if (path.length()>3 && path.substring(path.length()-3).equals("kmz")) {
				showToast(getString(R.string.IE_No_KMZ_viewer_found));
			} else {
				showToast(getString(R.string.IE_No_KML_viewer_found));
			}
		}
	}

	private void shareFile(String path,boolean checkSize) {
		// checkSize true goes through the size dialog, which calls back with false.
		if (!checkSize) {
			try {
				Intent shareIntent=new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("*/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(path)));
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (shareIntent.resolveActivity(getPackageManager())!=null) {
					if (path.length()>3 && path.substring(path.length()-3).equals("kmz")) {
						startActivity(Intent.createChooser(shareIntent,getString(R.string.D_T_Chooser_SendKMZ)));
					} else {
						startActivity(Intent.createChooser(shareIntent,getString(R.string.D_T_Chooser_SendKML)));
					}
				} else {
					showToast(getString(R.string.T_No_Sending_App_Found));
				}
			} catch (Exception e) {
				showToast(getString(R.string.T_No_Sending_App_Found));
			}
		} else {
			sendFileWithSizeCheck(path);
		}
	}

	private void exportReport(int reportType, int exportMode, boolean fileCheck) {
		String path="";
		if (fileCheck) {
			// CSV (type 3) looks for the trip file, other types for a report file; same return
			// convention as exportFile.
			if (reportType!=3) path=ExportFiles.findExistingPhotoFile(this,((App) getApplication()).getDatabase().getReadableDatabase(),reportType,exportMode);
			else path=ExportFiles.findExistingTripFile(this,((App) getApplication()).getDatabase().getReadableDatabase());
		}
		if (path.equals("")) {
			if (reportExportTask==null || reportExportTask.getStatus()!=ReportExportTask.Status.RUNNING) {
				// The task receives reportType as format and exportMode as its tripId.
				reportExportTask=new ReportExportTask(this,reportType,exportMode);
				reportExportTask.execute(new String[0]);
				// Optimized HTML (option 2) shows the image toast when cached photos exist.
				if (exportMode==2 && BitmapLoader.hasCachedPhotos(TripDatabase.getTripId(((App) getApplication()).getDatabase().getReadableDatabase()))) {
					this.showToast(getString(R.string.T_Images_will_be_optimized));
				}
			}
		} else if (path.equals("error")) {
			showToast(getString(R.string.T_No_access_to_storage));
		} else {
			final String file=path;
			if (reportType!=3) {
				AlertDialog.Builder alert=new AlertDialog.Builder(this);
				alert.setTitle(R.string.D_T_Report_File_already_exists);
				alert.setMessage(String.format(getString(R.string.D_M_File_already_exists),file));
				alert.setPositiveButton(R.string.B_update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						exportReport(reportType,exportMode,false);
					}
				});
				alert.setNegativeButton(R.string.B_View, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						openReportView(file,ExportFiles.joinPath(ExportFiles.getReportDirectory(),file),reportType,exportMode);
					}
				});
				alert.show();
			} else {
				AlertDialog.Builder alert=new AlertDialog.Builder(this);
				alert.setTitle(R.string.D_T_Report_File_already_exists);
				alert.setMessage(String.format(getString(R.string.D_M_File_CSV_already_exists),file));
				alert.setPositiveButton(R.string.B_update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						exportReport(reportType,exportMode,false);
					}
				});
				alert.setNeutralButton(R.string.B_Send, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Sends the CSV by zipping the found file first.
						startZipTask(file,ExportFiles.getReportFilePath(file));
					}
				});
				alert.show();
			}
		}
	}

	// file helper

	@TargetApi(23)
	public boolean requestStoragePermission(int requestCode) {
		// Below API 23 or with the permission granted this returns true. Otherwise it requests
		// WRITE_EXTERNAL_STORAGE with requestCode and returns false; onRequestPermissionsResult
		// repeats the action for that code.
		boolean hasPermission=true;
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
				hasPermission=false;
				shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},requestCode);
			}
		}
		return hasPermission;
	}

	// animation
	private Animation applyAnimation(Animation anim) {
		// Sets the shared duration and an accelerating curve on the tab slide animations.
		anim.setDuration(this.animDuration);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
	}

	private void clearState() {
	}
}
