package com.aw.ldlog;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.ldlogFree.R;

import java.io.File;

/**
 * Hauptbildschirm der App mit einem TabHost aus vier Tabs.
 */

public class Amain extends Activity {

    public ProgressBar progressBar;
    private IntegerResultTask integerResultTask;
    private StringResultTask stringResultTask;
    private MainState mainState;
    private TabHost tabHost;
    private TextView headerText;
    private Intent broadcastIntent;
    private LinearLayout mainLayout;
    private Button mainButton;
    private int selectedRouteId = 2;
    private int displayedRouteId = 2;
    /**
     * -1 means no context tab, so the options menu builds the action menu.
     */
    private int contextTabIndex = -1;
    private int activeRoute = 1;
    private int activeRoute2 = 1;
    
    public int displayMode2 = 1;
    public boolean dirty = false;
    private int lastWaypointViewId = 0;
    private int waypointShowCount = 20;
    private boolean showOnlyEntryWaypoints = false;
    private boolean gpsRunning = false;
    private boolean autoStart2 = true;
    public int selectedTab = 0;
    public boolean isRecording = false;
    private boolean hasActiveRoute = false;
    private boolean loggingActive = false;
    private boolean waypointActive = false;
    private int unitDistSpeed = 0;
    private int unitPosition = 1;
    private int unitDateTime = 0;
    private int unitSetting = 0;
    private int foresailUnit = 0;
    private int unitWindStrength = 0;
    private int temperatureUnit = 0;
    private String language = "en";
    private boolean sailingMode = false;
    private boolean[] updateFlags = {false, false, false, false};
    /**
     * 180000 ms is three minutes; it is sent as GPSinterval when recording starts.
     */
    private int logIntervalMs = 180000;
    /**
     * The default GPS timeout is 120000 ms, or two minutes. Manual waypoint requests add another
     * two minutes to it.
     */
    private int timeoutMs = 120000;
    private int gpsAccuracyMin = 50;
    private int gpsSkipWpDist = 100;
    private int fixCount = 0;
    private int gpsFixNr = 0;
    private int altitudeMode = 0;
    private int gpsMinSnr = 0;
    private boolean gpsLedNotification = false;
    private boolean autoSaved = false;
    private int gpsErrorCount = 0;
    private boolean beepEnabled = false;
    private boolean menuVisible = false;
    private ContentValues updateValues = new ContentValues();
    private boolean initialStart = true;
    private boolean blockPref = false;
    private boolean tabSwiped = false;

    private boolean trackingOn = false;
    private int alarmInterval = 30;
    private int gpsTimeout = 5000;
    private boolean alarmSet = false;

  	
    /**
	 * Dynamische Optionsmenüauswahl
	 * 
	 * @param menu = Das Menüobjekt
	 * 
	 * Die Items werden zur Laufzeit eingefügt.
	 */
    private void buildOptionsMenu(Menu menu) {
    	
        setMenuVisible(false);
        
        // ####################
        // HAUPTMENÜ
        // ####################
        if (alarmSet) {
            // All items use order 0, so they appear in the order they are added. Item ids are
            // grouped by menu: 1 to 6 here, 101 to 175 in the context menu, and 11 to 80 by tab in
            // the action menu.
            menu.add(0, 2, 0, R.string.CM_Main_new_trip);
            menu.add(0, 1, 0, R.string.CM_Main_show_saved_trips);
            menu.add(0, 3, 0, R.string.CM_Main_settings);
            menu.add(0, 4, 0, R.string.CM_Main_show_help);
            menu.add(0, 5, 0, R.string.CM_Main_feedback_and_contact);
            menu.add(0, 6, 0, R.string.Vfull_upgrade_info);
        }
        else {
            // A value of 0 or more builds the context menu for that tab instead of the action
            // menu. Only tabs 0 and 3 add context items.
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
                    // A limit of zero or less means no limit, so the label shows the "All" text
                    // instead of a number.
                    if (waypointShowCount > 0) {
                        menu.add(0, 171, 0, String.format(this.getString(R.string.CM_WP_Config_Default_WP_No), String.valueOf(waypointShowCount))); 
                    } else {
                        menu.add(0, 171, 0, String.format(this.getString(R.string.CM_WP_Config_Default_WP_No), this.getString(R.string.All)));
                    }
                    MenuItem item_1_1 = menu.add(0, 175, 0, R.string.CM_WP_Display_only_entry_wps);
                    item_1_1.setCheckable(true);
                    if (!showOnlyEntryWaypoints) {
                        item_1_1.setChecked(false);
                    } else {
                        item_1_1.setChecked(true);
                    }
                    // The extra "display all" item appears only when the list is limited, not
                    // filtered to entry waypoints, and selectedTab is above the limit. With a
                    // limit of 20 and a selectedTab of 35, the label shows 35. Its check mark
                    // follows gpsRunning.
                    if (!showOnlyEntryWaypoints && waypointShowCount > 0 && selectedTab > waypointShowCount) {
                        MenuItem item_1_2 = menu.add(0, 174, 0, String.format(this.getString(R.string.CM_WP_Display_all_wps), String.valueOf(selectedTab)));
                        item_1_2.setCheckable(true);
                        if (gpsRunning) {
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
                    // dirty decides whether the destination can be removed (20) or loaded (19).
                    // Only one of the two is offered.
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
        // The mapping is inverted: true stores "no", which turns the hint off. checkRouteHint
        // shows the hint only for "yes", which is also its default when nothing is stored.
        if (show) {
            prefEditor.putString("showInActiveRouteHint", "no");
        } else {
            prefEditor.putString("showInActiveRouteHint", "yes");
        }
        // commit writes synchronously, so the value is stored before this method returns.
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
            startActivity(Intent.createChooser(sendIntent, getString(R.string.D_T_Chooser_SendZIP)));
            // startActivity only launches the chooser and returns, so this runs whether or not the
            // user then picks an app.
            ShareHelper.onFileShared(this, filePath);
        } catch (Exception e) {
            // Any failure ends in this same toast, and onFileShared is then skipped.
            showToast(getString(R.string.T_No_Sending_App_Found));
        }
    }


    /**
     * Einstellungen und Ansichten neu laden.
     * 
     * @param selectRoute true, wenn die gewählte Route zusätzlich ausgewählt werden soll
     */
    private void refreshAll(boolean selectRoute) {
        loadSettings();
        updateTitle();
        updateRouteInfo();
        if (selectRoute) {
            // The view is refreshed only when the selected route is the one displayed. The route
            // is then selected in either case.
            updateDisplay(true, false, selectedRouteId == displayedRouteId);
            selectRoute(selectedRouteId);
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
                // Data is cleared only after OK; Cancel just closes the dialog.
                clearRouteData(routeId);
            }
        });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }


    /**
     * Laufenden Hintergrund-Task abbrechen.
     */
    private void cancelIntegerResultTask() {
        // Only a running task is cancelled; a pending or finished one is left alone. cancel(true)
        // also interrupts the worker thread.
        AsyncTask task = integerResultTask;
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            integerResultTask.cancel(true);
        }
    }


    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }


    /**
     * Laufenden Hintergrund-Task abbrechen.
     */
    private void cancelStringResultTask() {
        // This follows the same rule as cancelIntegerResultTask.
        AsyncTask task = stringResultTask;
        if (task != null && task.getStatus() == AsyncTask.Status.RUNNING) {
            stringResultTask.cancel(true);
        }
    }


    /**
     * Einen Ereignis-Waypoint anlegen und seine Position über den GPS-Service holen.
     * 
     * @return Id des Waypoints, 0 ohne gültige Position, negativ bei Fehler
     */
    private int createEventWaypoint(String mode, String eventName) {
        // The insert returns the new id, 0 when no valid position is available, or a negative
        // value on error. Each case is handled below, and the value is returned unchanged.
        int waypointId = TripDatabase.insertEventWaypoint(mode, eventName, sailingMode, activeRoute2,
                ((App) getApplication()).getDatabase().getWritableDatabase(),
                getString(R.string.WP_DESC_event_wp));
        if (waypointId > 0) {
            // Data and display are refreshed with recording marked on before the GPS service is
            // asked for this waypoint's position.
            refreshData();
            isRecording = true;
            refreshDisplay();
            startGpsService("eventWP", waypointId, 0);
            // Only the "with_entries" mode opens the entries screen for the new waypoint right
            // away.
            if (mode.equals("with_entries")) {
                openWaypointEntries(activeRoute2, waypointId);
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
        // The setting is stored and the button updated even when logging is off. The service is
        // only started, or told to stop tracking, while logging is active.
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
                // The shared broadcast intent keeps its other extras; putExtra replaces only the
                // "request" value.
                broadcastIntent.putExtra("request", "tracking_off");
                sendBroadcast(broadcastIntent);
                showToast(getString(R.string.T_Switch_tracking_off));
            }
        }
    }


    /**
     * Schließt das Menü, wenn es sichtbar ist.
     * 
     * @return true, wenn das Menü geschlossen wurde
     */
    public boolean closeMenu() {
        if (menuVisible) {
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
        // A negative direction moves to the next tab, and anything else, zero included, moves to
        // the previous one. Tabs run from 0 to 3. tabSwiped is set only when the tab actually
        // changes.
        int currentTab = tabHost.getCurrentTab();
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
        // Nothing opens when checkAccess(206) fails. The result comes back under request code 8.
        if (checkAccess(206)) {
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
        builder.setTitle(R.string.D_T_vFreeDestinationsInfo);
        // The first format argument is the fixed limit of 5, and the second is the given count.
        // Pressing OK still loads the destination.
        builder.setMessage(String.format(getString(R.string.D_M_vFreeDestinationsInfo),
                String.valueOf(5), String.valueOf(count)));
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                loadDestination(routeId, destinationId);
            }
        });
        builder.setNegativeButton(R.string.Cancel, null);
        builder.show();
    }


    /**
     * 0 and 8 are View.VISIBLE and View.GONE; a gone bar takes no layout space.
     */
    public void showProgress(boolean visible) {
        ProgressBar bar;
        int visibility;
        if (visible) {
            bar = progressBar;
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
        // Without an active route the lists are always reloaded. Data is refreshed only when the
        // call is forced or the state check reports 3. A state of 2 without force only clears the
        // third update flag, and any other state changes nothing. With an active route the state
        // is not checked, and only a forced call refreshes data.
        if (!hasActiveRoute) {
            int state = checkDataState();
            reloadLists(reload);
            if (state > 0 || forceRefresh) {
                if (state != 3 && !forceRefresh) {
                    if (state == 2) {
                        updateFlags[2] = false;
                    }
                } else {
                    refreshData();
                }
            }
        } else if (forceRefresh) {
            refreshData();
        }
        if (refreshView) {
            refreshDisplay();
        }
    }
    
    
    /**
     * Geokoordinaten unter Google Maps anzeigen.
     */
    public void openInMaps(int routeId, int waypointId) {
        try{
            SQLiteDatabase db_track = ((App)getApplication()).getDatabase().getReadableDatabase();
            String[] wpDetails = TripDatabase.getWaypointDetails(db_track, 
            routeId, waypointId);
            // Fields 2 and 3 of the waypoint details form the coordinate pair and field 4 the
            // label, giving for example "daddr=54.3,10.1 (Harbour)".
            String uri = String.format(
                "http://maps.google.com/maps?" + "&daddr=%s,%s (%s)" , 
                   wpDetails[2], wpDetails[3], wpDetails[4]);

            
            // Standard
            Intent callMapsIntent = new Intent(android.content.Intent.ACTION_VIEW, 
                   Uri.parse(uri));
            callMapsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            callMapsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The first attempt targets the Maps activity by class name. If that fails, the second
            // attempt lets any app that can view the URI handle it. A toast is shown only if both
            // fail.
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
        	// This is reached when reading the waypoint or building the URI fails.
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
        
        // When the GPS check fails, nothing is started and this method shows no toast.
        if (!checkGpsAvailable(102)) {
            return;
        }
        
        // When blockPref is set, no service starts and endTripUpdate is not called. The license
        // dialog is shown instead.
        if ( blockPref == false ) 
        {
          String msg = ""; 
          // This runs for every mode once the checks above pass, including a mode that turns out
          // to be undefined below.
          endTripUpdate();

          boolean startService = false;
          Intent gpsIntent = new Intent(getApplicationContext(), Sgps.class);
          
          if ( startMode.equals("logStart")) {        // Start der Trip-Aufzeichnung 
            startService = true;
             
            gpsIntent.putExtra("trackingOn", trackingOn);
            gpsIntent.putExtra("GPSskipTPdist", alarmInterval);   
            gpsIntent.putExtra("tpInterval", gpsTimeout);
            
            // A positive timeMillis overrides the configured timeout for this start only. Zero or
            // a negative value falls back to timeoutMs.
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
                gpsIntent.putExtra("GPSskipTPdist", alarmInterval);   
                gpsIntent.putExtra("tpInterval", gpsTimeout);
                 
          } else if ( startMode.equals("lastLoggingWP")) {
            startService = true;
            gpsIntent.putExtra("GPStimeout", 
                    timeoutMs + 120000);
            msg = this.getString(R.string.T_Getting_manual_waypoint);
          } else if ( startMode.equals("eventWP")) {  // Event-WP 
            // An event waypoint without a positive id starts nothing and ends in the "not defined"
            // toast below.
            if (wpId > 0) {
              gpsIntent.putExtra("WP_ID", wpId);
              gpsIntent.putExtra("GetPointManually", true);
              gpsIntent.putExtra("GPStimeout", 
                      timeoutMs + 120000);
              
              msg = this.getString(R.string.T_Getting_event_waypoint_position);
              startService = true;
            }
          }
         // These extras go with every mode that starts the service; the mode-specific ones are set
         // above. Each value is sent under the key written here, whatever the field is called.
         if (startService == true) {
               gpsIntent.putExtra("startMode", startMode);
               gpsIntent.putExtra("Route", activeRoute2);
               gpsIntent.putExtra("GPSaccuracyMin", gpsAccuracyMin);
               gpsIntent.putExtra("GPSskipWPdist", gpsSkipWpDist);
               gpsIntent.putExtra("GPSfixNr", gpsFixNr);
               gpsIntent.putExtra("GPSminSat", altitudeMode);
               gpsIntent.putExtra("GPSminSNR", gpsMinSnr);
               gpsIntent.putExtra("GPSledON", gpsLedNotification);
               gpsIntent.putExtra("ControlBluetoothGPSapp", autoSaved);
               gpsIntent.putExtra("WPtimestampSource", gpsErrorCount);
               gpsIntent.putExtra("keepGpsServiceWakeLockOn", beepEnabled);
               
               // Above API 25 the service is started as a foreground service. A service started
               // this way must call startForeground within a few seconds, or the system stops it.
               // Older versions use the plain start.
               if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                   this.startForegroundService(gpsIntent);
               }
               else {
                   this.startService(gpsIntent);
               }
           
            // Recording start and tracking start leave the message empty, so they show no toast.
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
       // plus one, so 1 means waypoints with path and 2 means waypoints only.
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

        if (export_mode.equals("exportWaypoint") || export_mode.equals("exportWaypoints")) {
           exportKmlOrKmz(trip_id, route_id, export_mode, true, 0, kmz_format, exportType);
        } 
        else {
        	
           CharSequence[] items = null;

           // exportType 0 offers four options, passed as 1 to 4. Any other type offers only the
           // first two, passed as 1 and 2.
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
        // The hint can only appear when the selected route differs from the active one. It then
        // blocks the caller by returning false, but only while the setting is "yes".
        if (activeRoute != activeRoute2) {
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
}
