package com.aw.ldlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;

import com.aw.ldlogFree.R;

public class AmapOsm extends Activity implements LocationListener {
	  private b.c.a.a_2 currentFix2;
	  private b.c.a.a_2 centerPoint;
	  private b.c.a.a_2 lastPoint;
	  private b.c.a.a_2 downCenter;
	  private b.c.a.a_2 startPoint;
	  private b.c.a.a_2 endPoint;

	  private MapView mapView;
	  private TextView infoView;
	  // Async Tasks
	  private CacheScanTask cacheTask;
	  private DeleteCacheTask archiveTask;
	  private LoadTracksTask listTask;
	  private LocationManager locationManager;

	  private boolean busy = false;
	  private boolean isTracking = false;

	  private boolean zoomButtonsVisible = false;
	  private int defaultZoom = 14;
	  private int utcOffset = -7;
	  private int freeDestinationLimit = 5;
	  private int dialogPadding = 24;
	  private int bearingThreshold = 45;
	  private int gridSpacing = 8;
	  private int arrowSize = 18;
	  private int destinationIconSize = 13;
	  private int currentIconSize = 24;
	  private int centerMode = 0;

	  private boolean dialogBusy = false;
	  private int pendingMap = 0;
	  public int mapSelection = 0;
	  private int distanceMode = 0;
	  private int destinationId = 0;

	  private boolean sailingMode = false;// default for the OpenSeaMap layer
	  private boolean trackingOn = false;
	  private boolean hasRoute = false;

	  private boolean displayOptionsHidden = false;

	  private boolean hideLowZoomA = false;
	  private boolean hideLabels = false;
	  private boolean hideAllWp = false;
	  private boolean hideDetails = false;
	  private boolean hideAccRadius = false;
	  private boolean displayPhotosAlways = false;
	  private boolean hidePhotos = false;
	  private boolean hideTrackPath = false;
	  private boolean hideDestinations = false;

	  // permission request counts
	  private int pendingCount = 0;
	  private int dbRowCount = 0;

	  //state management
	  private boolean firstResume = true;
	  private boolean pendingTrackingUpdate = false;
	  private boolean useExternalDb = false;
	  private String mapName = "MAPNIK";
	  private boolean offlineMode = false; //default false (online)
	  private ArrayList<String> activeArchives = new ArrayList<String>();
	  private ArrayList<String> deactivatedArchives = new ArrayList<String>();

	  private String additionalMapPath = "";
	  boolean dialogShown = false;

	  public class CacheScanTask extends AsyncTask<Integer, Integer, String[]> {
		  @Override
		  protected String[] doInBackground(Integer... params) {
			  // Any failure yields an empty array, so onPostExecute still shows the delete dialog,
			  // with no entries.
			  try {
				   CacheManager cacheManager = new CacheManager();
				  String[] cacheList = cacheManager.getProviders();
				   cacheManager.close();
				   return cacheList;
			  }catch (Exception e){
			  }
			  String[] arr = new String[0];
			  return arr;
		  }

		@Override
	    protected void onPreExecute() {
	        setProgressVisible(true);
	        showMessage(getString(R.string.T_map_OSM_scanning_cache));
	    }

		private CacheScanTask() {
		}

		@Override
		protected void onPostExecute(String[] arr) {
	    	  showDeleteMapsDialog(arr);
	    	  setProgressVisible(false);
		}
	    @Override
	    protected void onCancelled() {
	    }
	 }

	  private final BroadcastReceiver invalidateReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(final Context context, final Intent intent) {
		        // Connectivity changes trigger a redraw so tiles can load again; the catch covers
		        // a broadcast arriving before mapView is set.
		        try{mapView.invalidate();} catch (NullPointerException e) {
		        }
		    }
	  };

	    @Override
		public void onRequestPermissionsResult(int requestCode,
		                                       String[] permissions, int[] p) {
	        // File storage request code
	        if ((requestCode >= 200) && (requestCode < 300)) {
	            if ((p.length > 0) && p[0] == 0) {
	                if (requestCode == 200) {
	                    showMessage(getString(R.string.T_Permission_granted_choose_again));
	                } else if (requestCode == 201) {
	                    mapView.invalidate();
	                } else if (requestCode == 202) {
	                    saveScreenshot(dialogShown);
	                } else {
	                    showMessage(getString(R.string.T_Permission_granted_choose_again));
	                }
	            } else {
	                // Counts storage denials for this activity instance; from the second denial
	                // on, the longer message and an App Settings button are shown.
	                pendingCount++;
	                AlertDialog.Builder alert = new AlertDialog.Builder(this);
	                alert.setTitle(R.string.D_T_Permission_Storage);
	                if (pendingCount > 1)
	                    alert.setMessage(getString(R.string.D_M_Permission_Storage_long, getString(R.string.app_name_dialogs)));
	                else
	                    alert.setMessage(getString(R.string.D_M_Permission_Storage, getString(R.string.app_name_dialogs)));
	                alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        // The same request code is reused so a later grant returns to the
	                        // branch that matches the original action.
	                        requestWritePermission(requestCode);
	                    }
	                });
	                if (pendingCount > 1) {
	                    final String packageName = getPackageName();
	                    alert.setNeutralButton(R.string.B_App_Settings, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                            try {
	                                // Opens this app's system details screen so the user can grant
	                                // the permission there; if no activity handles it, the click
	                                // does nothing.
	                                Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
	                                i.setData(Uri.parse("package:" + packageName));
	                                startActivity(i);
	                            } catch (Exception e) {
	                                return;
	                            }
	                        }
	                    });
	                }
	                alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        showMessage(getString(R.string.T_Permission_Storage_denied));
	                    }
	                });
	                alert.show();
	            }
	            // Location request code
	        } else if ((requestCode >= 100) && (requestCode < 200)) {
	            if ((p.length > 0) && p[0] == 0) {
	                if (requestCode == 100) {
	                    showMessage(getString(R.string.T_Permission_granted_choose_again));
	                } else if (requestCode == 101) {
	                    takeSingleWaypoint();
	                } else if (requestCode == 102) {
	                    toggleCurrentPosition();
	                }
	            } else {
	                // Counts location denials, used the same way pendingCount is used for storage.
	                dbRowCount++;
	                AlertDialog.Builder alert = new AlertDialog.Builder(this);
	                alert.setTitle(R.string.D_T_Permission_GPS);
	                if (dbRowCount > 1)
	                    alert.setMessage(getString(R.string.D_M_Permission_GPS_long,
	                            getString(R.string.app_name_dialogs)));
	                else
	                    alert.setMessage(getString(R.string.D_M_Permission_GPS,
	                            getString(R.string.app_name_dialogs)));
	                alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        ensureLocationPermission(requestCode);
	                    }
	                });
	                if (dbRowCount > 1) {
	                    final String packageName = getPackageName();
	                    alert.setNeutralButton(R.string.B_App_Settings, new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                            try {
	                                Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
	                                i.setData(Uri.parse("package:" + packageName));
	                                startActivity(i);
	                            } catch (Exception e) {
	                                return;
	                            }
	                        }
	                    });
	                }
	                alert.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        showMessage(getString(R.string.T_Permission_GPS_denied));
	                    }
	                });
	                alert.show();
	            }
	        }
	    }// end onRequestPermissionsResult

	    @Override
	    protected void onResume() {
	        super.onResume();
	        mapView.j();
	        Context applicationContext = getApplicationContext();
	        b.c.b.a_2.a().a(applicationContext, PreferenceManager.getDefaultSharedPreferences(applicationContext));
	        registerReceiver(invalidateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
	        // serviceReceiver is registered only when hasRoute is set, and the status request
	        // further down is sent under the same condition.
	        if (hasRoute) {
	            IntentFilter filter = new IntentFilter();
	            filter.addAction("ldl_bc-to-main");
	            registerReceiver(serviceReceiver, filter);
	        }
	        refreshSettings(false);
	        if (firstResume) {
	            // center once the map has been laid out
	            mapView.post(new Runnable() {
	                @Override
	                public void run() {
	                    centerMapOnWorld();
	                }
	            });
	            // Pending dialog and auto-locate run only on the first resume; later resumes check
	            // for trip updates instead.
	            if (dialogShown)
	                showPendingDialog();
	            if (isAutoLocateEnabled())
	                autoLocate();
	            firstResume = false;
	        } else {
	            checkTripUpdates(false, true, true);
	        }
	        if (hasRoute) {
	            // Asks the GPS service to report whether it is running; the reply is expected on
	            // the "ldl_bc-to-main" action registered above.
	            Intent request = new Intent("ldl_bc-to-gpsservice");
	            request.putExtra("request", "running");
	            sendBroadcast(request);
	        }
	        if (pendingTrackingUpdate)
	            updateTracking(true);
	        mapView.invalidate();
	    }

	    private void startCacheScan() {
	    	// A scan starts only when neither a scan nor an archive deletion is running, so the
	    	// cache is never scanned while archives are being removed.
	    	if (cacheTask == null || cacheTask.getStatus() != AsyncTask.Status.RUNNING)
	    		if(archiveTask == null || archiveTask.getStatus() != AsyncTask.Status.RUNNING) {
	    			cacheTask = new CacheScanTask();
	    			cacheTask.execute();
	    		}
	    }
	    private void showMapChooser() {
	        AlertDialog.Builder adb = new AlertDialog.Builder(this);
	        adb.setTitle(R.string.CM_map_OSM_choose_map);
	        // Each entry holds the source key at [0] and the display name at [1]; if mapName
	        // matches no key, the first entry is preselected.
	        final List<String[]> sourceNames = TileSources.getSourceNames();
	        int position = 0;
	        final String[] items = new String[sourceNames.size()];
	        for (int i = 0; i < sourceNames.size(); i++) {
	            items[i] = sourceNames.get(i)[1];
	            if(sourceNames.get(i)[0].equals(mapName))
	                position = i;
	        }

	        adb.setSingleChoiceItems(items, position, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int arg1) {
	                selectMapSource(arg1);
	                dialog.dismiss();
	            }
	        });
	        adb.setNegativeButton(R.string.Cancel, null);
	        adb.show();
	    }

	    private void showPositionInfo() {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(getString(R.string.D_T_position_info));
	        builder.setPositiveButton(R.string.OK, null);
	        // The set-as-destination button is offered only when the app's own database is in use.
	        if (!useExternalDb)
	            builder.setNeutralButton(R.string.set_as_destination,
	                    new DialogInterface.OnClickListener() {
	                        @Override
	                        public void onClick(DialogInterface dialog, int which) {
	                            ensureStorageSpace();
	                        }
	                    });

	        LayoutInflater inflater = LayoutInflater.from(this);
	        View selectView = inflater.inflate(R.layout.mapdialog, null);
	        TextView text = (TextView) selectView.findViewById(R.id.text);
	        text.setText(describePoint(centerPoint, false));

	        AlertDialog dialog = builder.create();
	        dialog.setView(selectView, 0, getResources().getInteger(R.integer.Alert_dialog_custom_view_margin_top), 0, 0);
	        dialog.show();
	    }

	    @SuppressWarnings("deprecation")
		private void loadDisplayPreferences() {
	        try {
	            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	            // The stored value is a string, so it is parsed here; -1 means "never set", and a
	            // non-numeric value throws and ends in the catch below, which shows a toast and
	            // keeps every field after this line unchanged.
	            int state = Integer.valueOf(prefs.getString("showOpenSeaMapLayer", String.valueOf(-1)));
	            zoomButtonsVisible = prefs.getBoolean("showZoomButtons", false);
	            // Despite its name, isTracking holds the OpenSeaMap overlay state here: 0 turns it
	            // off, any positive value turns it on, and an unset preference falls back to
	            // sailingMode.
	            if (state >= 0) {
	                // an explicit setting overrides the default
	                if (state == 0)
	                    isTracking = false;
	                else
	                    isTracking = true;
	            } else
	                isTracking = sailingMode;

	            // ** display panel checkbox item states
	            offlineMode = prefs.getBoolean("mapOfflineOperation", false);

	            // When display options are hidden or an external database is used, the fields keep
	            // their current values instead of the stored ones.
	            if (!displayOptionsHidden && !useExternalDb) {
	                hideLowZoomA = prefs.getBoolean("mapDisplay_show_only_entry_wps", hideLowZoomA);
	                hideAllWp = prefs.getBoolean("mapDisplay_hide_all_wp", hideAllWp);
	                displayPhotosAlways = prefs.getBoolean("mapDisplay_display_photos_always", displayPhotosAlways);
	                hidePhotos = prefs.getBoolean("mapDisplay_hide_photos", hidePhotos);
	                hideLabels = prefs.getBoolean("mapDisplay_hide_times", hideLabels);
	                hideDetails = prefs.getBoolean("mapDisplay_hide_wp_info", hideDetails);
	                hideAccRadius = prefs.getBoolean("mapDisplay_hide_acc_radius", hideAccRadius);
	                hideTrackPath = prefs.getBoolean("mapDisplay_hide_track_path", hideTrackPath);
	                hideDestinations = prefs.getBoolean("mapDisplay_hide_destinations", hideDestinations);
	            }
	        } catch (Exception e) {
	            showMessage(getString(R.string.T_Could_not_get_Main_Prefs));
	        }
	    }

	    private b.c.e.m.g createTileSource() {
	        return Build.VERSION.SDK_INT >= 10 ? new b.c.e.m.s() : new b.c.e.m.u();
	    }

	    private String getStorageBasePath() {
	        return PreferenceManager.getDefaultSharedPreferences(this).getString("OSMtilesStorageBasePath", "");
	    }

	    private void centerMapOnWorld() {
	        // ±85.05112877980659 is the latitude limit of the Web Mercator projection used by OSM
	        // tiles, so these bounds span the whole world vertically.
	        mapView.a(85.05112877980659,
	                -85.05112877980659,
	                mapView.getHeight() / 2);
	        updateMapOverlays(true, true, true, false, 0);
	    }


	    private void loadDeactivatedArchives() {
	        String sequence = PreferenceManager.getDefaultSharedPreferences(AmapOsm.this).getString("mapDeativatedOfflineArchives", "");
	        // String.split returns the whole input when no comma is present, so an empty
	        // preference yields a list with one empty entry, not an empty list.
	        String[] arr = sequence.split(",");
	        deactivatedArchives = new ArrayList<String>();
	        for (int i = 0; i < arr.length; i++) {
	            deactivatedArchives.add(arr[i]);
	        }
	    }


	    private void resetTripUpdated() {
	        // The update runs in a transaction; if execSQL throws, setTransactionSuccessful is
	        // skipped and endTransaction rolls it back.
	        SQLiteDatabase db = ((App) this.getApplication()).getDatabase().getWritableDatabase();
	        if (db != null) {
	            db.beginTransaction();
	            try {
	                db.execSQL("UPDATE trip SET updated=0 WHERE id=1");
	                db.setTransactionSuccessful();
	            } catch (Exception e) {
	            } finally {
	                db.endTransaction();
	            }
	        }
	    }

	    /**
	     * Stores the deactivated archives that are also listed in activeArchives.
	     */
	    private void saveDeactivatedArchives() {
	        // Only names that are also in activeArchives are kept, joined with commas under the
	        // same key that loadDeactivatedArchives reads; the key's spelling must stay identical
	        // in both places or stored values are lost.
	        ArrayList<String> all = deactivatedArchives;
	        String[] allNames = all.toArray(new String[all.size()]);
	        String sequence = "";
	        for (int i = 0; i < allNames.length; i++) {
	            if (activeArchives.contains(allNames[i])) {
	                if (i > 0) sequence = sequence + ",";
	                sequence = sequence + allNames[i];
	            }
	        }
	        SharedPreferences.Editor appPrefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
	        appPrefs.putString("mapDeativatedOfflineArchives", sequence);
	        // commit writes synchronously, so the value is stored before this method returns.
	        appPrefs.commit();
	    }


	    /**
	     * Saves the map display options.
	     */
	    private void saveDisplayPreferences() {
	        // Saving is skipped under the same conditions that skip loading in
	        // loadDisplayPreferences, and also while dialogShown is set, so those sessions never
	        // overwrite the user's stored choices.
	        if (displayOptionsHidden || useExternalDb || dialogShown) return;
	        SharedPreferences.Editor appPrefs =
	                PreferenceManager.getDefaultSharedPreferences(this).edit();
	        appPrefs.putBoolean("mapDisplay_show_only_entry_wps", hideLowZoomA);
	        appPrefs.putBoolean("mapDisplay_hide_all_wp", hideAllWp);
	        appPrefs.putBoolean("mapDisplay_display_photos_always", displayPhotosAlways);
	        appPrefs.putBoolean("mapDisplay_hide_photos", hidePhotos);
	        appPrefs.putBoolean("mapDisplay_hide_times", hideLabels);
	        appPrefs.putBoolean("mapDisplay_hide_wp_info", hideDetails);
	        appPrefs.putBoolean("mapDisplay_hide_acc_radius", hideAccRadius);
	        appPrefs.putBoolean("mapDisplay_hide_track_path", hideTrackPath);
	        appPrefs.putBoolean("mapDisplay_hide_destinations", hideDestinations);
	        appPrefs.commit();
	    }

	    /**
	     * The indices 0–8 must match the order in which the OK handler reads
	     * getCheckedItemPositions back into the fields.
	     */
	    private void showDisplayOptions() {
	        int ss = 9;
	        String[] s = new String[ss];
	        boolean[] checked = new boolean[ss];

	        s[0] = getString(R.string.CM_WP_Display_only_entry_wps);
	        checked[0] = hideLowZoomA;

	        s[1] = getString(R.string.CM_WP_Display_Hide_all_wp);
	        checked[1] = hideAllWp;

	        s[2] = getString(R.string.CM_WP_Display_photos_always);
	        checked[2] = displayPhotosAlways;

	        s[3] = getString(R.string.CM_WP_Hide_photos);
	        checked[3] = hidePhotos;

	        s[4] = getString(R.string.CM_WP_Display_Hide_wp_time);
	        checked[4] = hideLabels;

	        s[5] = getString(R.string.CM_WP_Display_Hide_wp_info);
	        checked[5] = hideDetails;

	        s[6] = getString(R.string.CM_WP_Display_Hide_acc_radius);
	        checked[6] = hideAccRadius;

	        s[7] = getString(R.string.CM_map_hide_track_path);
	        checked[7] = hideTrackPath;

	        s[8] = getString(R.string.CM_map_hide_destinations);
	        checked[8] = hideDestinations;

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.CM_map_display_options);
	        builder.setMultiChoiceItems(s, checked, new DialogInterface.OnMultiChoiceClickListener() {

	            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
	                // Items 0/1 and 2/3 are mutually exclusive pairs; checking one unchecks the
	                // other, and unchecking changes nothing else.
	                if (isChecked) {
	                    // prevent invalid combinations
	                    if (which == 0) {
	                        // Both the backing array and the ListView are updated, because the OK
	                        // handler reads the ListView's checked positions.
	                        checked[1] = false;
	                        ((AlertDialog) dialog).getListView().setItemChecked(1, false);
	                    }
	                    if (which == 1) {
	                        checked[0] = false;
	                        ((AlertDialog) dialog).getListView().setItemChecked(0, false);
	                    }
	                    if (which == 2) {
	                        checked[3] = false;
	                        ((AlertDialog) dialog).getListView().setItemChecked(3, false);
	                    }
	                    if (which == 3) {
	                        checked[2] = false;
	                        ((AlertDialog) dialog).getListView().setItemChecked(2, false);
	                    }
	                }
	            }
	        });

	        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                // SparseBooleanArray.get returns false for positions never touched, so unset
	                // items save as false.
	                SparseBooleanArray sparseBooleanArray = ((AlertDialog) dialog).getListView()
	                        .getCheckedItemPositions();
	                // turn these options on/off then save and invalidate the map
	                hideLowZoomA = sparseBooleanArray.get(0);
	                hideAllWp = sparseBooleanArray.get(1);
	                displayPhotosAlways = sparseBooleanArray.get(2);
	                hidePhotos = sparseBooleanArray.get(3);
	                hideLabels = sparseBooleanArray.get(4);
	                hideDetails = sparseBooleanArray.get(5);
	                hideAccRadius = sparseBooleanArray.get(6);
	                hideTrackPath = sparseBooleanArray.get(7);
	                hideDestinations = sparseBooleanArray.get(8);
	                saveDisplayPreferences();
	                mapView.invalidate();
	            }
	        });//End PositiveButton

	        builder.setNegativeButton(R.string.Cancel, null);
	        builder.show();
	    }
	    private void updateCopyrightText() {
	    	String s = TileSources.getTileSourceByKey(mapName).d();// base map
	    	String os = TileSources.OPEN_SEA_MAP.d();// overlay map
	    	// The OpenSeaMap attribution is appended whenever that overlay is shown.
	    	if(isTracking) {
	    		s = s + "\n" + os;
	    	}
	    	final TextView text = (TextView) findViewById(R.id.mapcopyright);
	    	text.setText(s);
	    }
	    /**
	     * Shows how many free destinations remain, or that the limit is reached.
	     */
	    private void ensureStorageSpace() {
	    	// The larger of the database count and the count kept by FreeVersionDialogs is used,
	    	// so deleting destinations does not restore free slots; with 2 in the database and 3
	    	// recorded, dest is 3 and 2 remaining are shown.
	    	int dest = DestinationDb.getDestinationCount(((App) getApplication()).getDatabase().getReadableDatabase());
	    	int pts = FreeVersionDialogs.getDestinationCount(this);
	    	if(pts > dest) dest = pts;
	        // Five is the free destination limit here; at 5 or more the limit-reached dialog is
	        // shown instead.
	        if (dest < 5) showFreeDestinationsInfo(5 - dest);
	        else
	        	FreeVersionDialogs.showDestinationsLimitReached(this);
	    }

	    private void chooseStorageDirectory() {
	        Intent i = new Intent(getBaseContext(), AfileDialog.class);
	        i.putExtra("START_PATH", additionalMapPath);

	        // Only these tile archive formats are listed, and a directory may be chosen as well;
	        // the result arrives with request code 1005.
	        String[] fmtFilter = {".gemf", ".mbtiles", ".zip", ".sqlite", ".map"};
	        i.putExtra("FORMAT_FILTER", fmtFilter);
	        i.putExtra("CAN_SELECT_DIR", true);
	        startActivityForResult(i, 1005);
	    }
	    private void showTileExpirationDialog() {
	        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	        // An unset value reads as 0 days, and that value is both shown in the message and
	        // passed on if the user agrees.
	        final int days = appPrefs.getInt("addOsmMapTileExpirationDays", 0);

	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setTitle(R.string.D_T_map_OSM_Extend_Tile_Expiration);
	        builder.setMessage(String.format(getString(R.string.D_M_map_OSM_Extend_Tile_Expiration),
	                String.valueOf(days)));
	        builder.setPositiveButton(R.string.Yes,
	                new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        showExpirationDialog(days);
	                    }
	                });
	        builder.setNegativeButton(R.string.No, null);
	        builder.show();
	    }
	    private void updateTrackingButton() {
	    	if(trackingOn)
	    		((ImageButton) findViewById(R.id.Toggle_Tracking)).setImageResource(R.drawable.map_tracking_on);
	    	else
	    		((ImageButton) findViewById(R.id.Toggle_Tracking)).setImageResource(R.drawable.map_tracking_off);
	    }
}
