package com.aw.ldlog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;

import com.aw.ldlogFree.R;

import java.io.File;
import java.text.DecimalFormat;

public class Amain extends Activity {

  private MainState mainState;
  private TabHost tabHost;
  private TextView statusView;
  private LinearLayout menuLayout;
  private Button menuButton;

  public boolean blockEnabled = false;
  private int activeRoute = 1;
  private int activeRoute2 = 1;
  public int displayMode2 = 1;
  public int lastState = 0;

  public boolean dirty = false;
  private int lastRouteViewId = 0;

  private int defaultMaxWaypoints = maxWaypoints;
  private int defaultCount = 1;

  private int currentLogId = defaultCount;
  private boolean gpsRunning = false;
  private boolean hasActiveRoute = false;
  private boolean loggingActive = false;
  private boolean waypointActive = false;
  private boolean gpsInitRunning = false;
  private int waypointCount = 0;
  private int unitWindStrength = 0;
  private boolean sailingMode = false;
  private boolean autoScroll = true;

  private  boolean[] destinationSet =  {false,false,false,false};

  private boolean beepEnabled = false;

  private boolean actionModeActive = false;

  private ContentValues updateValues = new ContentValues();

  private boolean firstRun = true;

  private Intent pendingIntent;

  private int compassCalls = 0;

  private AlertDialog activeDialog = null;

  // activity results
  private static final int REQUEST_EDIT_WAYPOINT = 4;

  private boolean trackingOn = false;

  // task statements
  private ZipExportTask exportTask;
  private KmlExportTask dataHelper;
  private ReportExportTask kmzTask;
  private GpxExportTask checkTask;

  public class ZipExportTask extends AsyncTask<Integer, Integer, String> {

    String pathName;
    String fileName;

    ZipExportTask(String path, String file){
      pathName = path;
      fileName = file;
    }

    @Override
    protected String doInBackground(Integer... params) {
      // An empty result marks failure: exceptions are swallowed so that onPostExecute shows the
      // failure toast instead.
      String result = "";
      try {
        result = ZipExporter.zipDirectory(pathName, fileName);
      } catch (Exception e) {
        // Error processed below
      }
      return result;
    }

    @Override
    protected void onPreExecute() {
      setProgressVisible(true);
    }

    @Override
    protected void onPostExecute(String result) {
      setProgressVisible(false);
      if (!result.equals("")) {
        showToast(getString(R.string.T_CSV_Zip_File_created));
        openCsvZipFile(result);
      } else {
        showToast(getString(R.string.T_CSV_Zip_File_could_not_be_created));
      }
    }

    @Override
    protected void onCancelled() {}

  } // end inner class

  /**
   * Updates the title bar only while no route is active; shoutst also repeats the status text as a
   * toast.
   */
  private void updateTitle(boolean shoutst) {

    long now = System.currentTimeMillis();
    if(!hasActiveRoute) {
      try {
        // The status text is kept only for one hour after update_time (1000*60*60 = 3,600,000 ms);
        // after that the plain title is shown. A missing update_time or update_status key throws
        // here and is swallowed below, leaving the title unchanged.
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
            shouttext = getString(R.string.UM_missed_gps_off);
            // These statuses also open the power settings each time this runs within the hour, not
            // only on the first display.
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
    // Both format arguments are strings, so the resource placeholders must be %s and take 5 first,
    // then calls.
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

    final CharSequence[] items = {
        getString(R.string.CM_Send_Position_via_SMS),
        getString(R.string.CM_Send_Position_via_Email),
        getString(R.string.CM_Send_Position_Other)};
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.CM_Send_Position_Options)
            .setItems(items, new DialogInterface.OnClickListener() {
              // which is 0 for SMS, 1 for email and 2 for other, matching the order of items.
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
    int destinations = TripDatabase.getDestinationCount(app.getDatabase().getReadableDatabase());
    int tripDestinations = FreeVersionDialogs.getTripDestCount(this);
    if(tripDestinations > destinations){
      destinations = tripDestinations;
    }
    // Uses the larger of the two counts, e.g. database 3 and trip 2 gives 3, so the dialog reports
    // 2 remaining; at 5 or more only the limit dialog is shown.
    if(destinations < 5){
      showDestinationLimitDialog(5 - destinations, screenVersion, routeId);
    } else {
      FreeVersionDialogs.showDestinationsLimitReached(this);
    }
  }

  // TASKS

  private void cancelFileTask() {
    // Only a running task is cancelled; cancel(true) may interrupt its thread, and a task still
    // pending is left alone.
    if (checkTask != null && checkTask.getStatus() == AsyncTask.Status.RUNNING) {
      checkTask.cancel(true);
    }
  }

  private void scrollWaypoints(String dir) {
    setMenuVisible(false);
    ScrollView wpsView = (ScrollView)findViewById(R.id.WaypointsContainer);
    // Any other dir only hides the menu.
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
      // The flag is set when the activity was started again from the recent-apps list.
      if ((makeIntent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
        relaunched = true;
      }
    }
    // an intent relaunched from history carries stale extras
    if (!relaunched) {
      Bundle extras = makeIntent.getExtras();
      if (extras != null) {
        // The first matching key wins, so the order of this chain decides which action runs when
        // several keys are present.
        if (extras.containsKey("stop_waypoint")) {
          confirmCancelWaypoint();
        } else if (extras.containsKey("stop_logging")) {
          confirmStopLogging(false);
        } else if (extras.containsKey("stop_init")) {
          confirmCancelInit();
        } else if (extras.containsKey("stop_schedule")) {
          confirmStopLogging(true);
        } else if (extras.containsKey("logging_blocked")) {
          // Falls back to 0 if the key holds no int.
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
        // The scroll reset happens only when the intent carried extras.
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
      // A null result means no app can take the intent; an exception gives the same toast.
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
    Intent routeIntent = new Intent(this, AeditRoute.class);
    routeIntent.putExtra("route", id);
    // pass sailingMode to AeditRoute
    routeIntent.putExtra("sailing_mode", sailingMode);
    // The result comes back in onActivityResult with REQUEST_EDIT_WAYPOINT as the request code.
    startActivityForResult(routeIntent, REQUEST_EDIT_WAYPOINT);
  }

  public void checkCompassSensors() {
    PackageManager packageManager = getPackageManager();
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
    // Only one zip export runs at a time; a request made while one is running is dropped. A
    // finished task is replaced because an AsyncTask can be executed only once.
    if (exportTask == null || exportTask.getStatus() != AsyncTask.Status.RUNNING) {
      exportTask = new ZipExportTask(path, file);
      exportTask.execute();
    }
  }

  private void stopWaypoint(boolean query) {
    if (gpsInitRunning) {
      showToast(getString(R.string.T_GPS_Initialization_stopped));
    } else if (waypointActive) {
      showToast(getString(R.string.T_Current_Waypoint_Canceled));
    }
    // pendingIntent must already be assigned; the stop request is broadcast whether or not
    // initialization or a waypoint was running.
    pendingIntent.putExtra("request", "stop_waypoint");
    sendBroadcast(pendingIntent);
  }

  // request location permission for Android Api 23 or above if necessary
  @TargetApi(23)
  private boolean requestLocationPermission(int permissionCase) {
    boolean permissionGranted = false;
    // Below API 23 location permission is granted at install, so this returns true. Otherwise it
    // returns false and the answer arrives later in onRequestPermissionsResult with permissionCase
    // as the request code.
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
    // Acts only on a real change, so the animation and button text are not repeated;
    // actionModeActive records whether the menu is shown.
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
    // Converts bytes to MB, e.g. 1,572,864 bytes gives 1.50 and the prompt "1.50 MB". A file that
    // does not exist has length 0 and is shared directly.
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

  public void resetState() {
    setMenuVisible(false);
    gpsRunning = true;
    defaultMaxWaypoints = 0;
    currentLogId = defaultCount;
    destinationSet[3] = false;
    refreshTabs();
  }

private void confirmDeleteRoute(final int id) {
  // With displayMode2 below 2 the route is treated as the last one, and confirming clears the
  // route database instead of deleting the route.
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
    // The active route cannot be deleted while logging or a waypoint is in progress.
    if (id == activeRoute2 && (loggingActive || waypointActive)) {
      showToast(getString(R.string.T_Stop_Logging_or_Waypoint_first));
    } else {
      AlertDialog.Builder dialog = new AlertDialog.Builder(this);
      dialog.setTitle(R.string.D_T_Delete_this_route);
      dialog.setMessage(R.string.D_M_Delete_this_route);
      dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
        // The parameter is named id1 so it does not hide the captured route id.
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
      View checkboxLayout = inflater.inflate(R.layout.alertdialogcheckbox, null);
      CheckBox showCheckBox = (CheckBox) checkboxLayout.findViewById(R.id.AdCheckbox);
      showCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // The setting is saved on every toggle, even if the dialog is then cancelled.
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
          // Only "singleWP", "eventWP" and "logStart" do anything on OK.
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
        // The lookup has to happen after show(), because the dialog views exist only then. A null
        // anywhere in the chain throws, is caught, and the dialog keeps its default width.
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
    // Both the trip type and the waypoint id must be positive.
    if (id > 0 && triptype > 0) {
      final App app = (App) getApplication();

        boolean[] info = TripDatabase.getWaypointNavFlags(app.getDatabase().getWritableDatabase(), triptype, id);
        // While tracking the active route, a waypoint with flag 1 set cannot be deleted.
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
          // Reordering is requested only when neither extra note was added but flag 2 or 3 is set.
          boolean reorder = (!finish) && (!lwp) && (info[2] || info[3]);
          // no need to reorder, if last or finish was deleted
          dialog.setMessage(text);
          // The anonymous listener can only capture final locals, hence these copies.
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
              // Refreshes activeRoute, which may differ from triptype.
              refreshRoute(activeRoute, false);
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
    // PopupMenu exists from API 11 (Honeycomb); older devices use the context menu.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) { // show new popup menu
      showPopupMenu(view);
    } else { // old style context menu
      // Unregistering straight after opening keeps a later long press on the view from opening the
      // menu again.
      registerForContextMenu(view);
      openContextMenu(view);
      unregisterForContextMenu(view);
    }
  }

  private void cancelKmzTask() {
    // Only a running task is cancelled; cancel(true) may interrupt its thread.
    if (kmzTask != null && kmzTask.getStatus() == AsyncTask.Status.RUNNING) {
      kmzTask.cancel(true);
    }
  }

}
