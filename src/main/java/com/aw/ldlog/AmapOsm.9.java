package com.aw.ldlog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;

import org.osmdroid.views.MapView;

import com.aw.ldlogFree.R;

public class AmapOsm extends Activity implements LocationListener {
    private b.c.a.a_2 startPoint;
    private b.c.a.a_2 endPoint;
    private b.c.a.a_2 lastPoint;
    private b.c.a.a_2 currentFix2;
    private b.c.a.a_2 centerPoint;
    private MapView mapView;
    private String[] mapFileNames;
    private TextView infoView;
    private boolean[] mapSelected;
    public ProgressBar progressBar;
    private LoadTracksTask listTask;
    private LocationManager locationManager;
    private boolean paused = false;
    private boolean isTracking = false;
    private boolean zoomButtonsVisible = false;
    private int zoomOffset = -7;
    private int minZoom = 6;
    private int iconPadding = 8;
    private int maxZoom = 24;
    private int centerMode = 0;
    private int activeRouteId = 0;
    private int indexB = 0;
    private int distanceMode = 0;
    private int destinationId = 0;
    private int distanceUnit = 0;
    private int coordFormat = 1;
    private int datetimeUnit = 0;
    private int unitWindStrength = 0;
    private int temperatureUnit = 0;
    private boolean sailingMode = false;
    private String language = "en";
    private boolean hasRoute = false;
    private boolean displayOptionsHidden = false;
    private float densityScale = 1.0F;
    private int selectedIndex = 0;
    private Point lastPoint2 = new Point();
    private int lastPointIndex2 = 0;
    private int pointCount = 0;
    private boolean mapInfoVisible = false;
    private b.c.f.e currentFix = null;
    private boolean boundsFitPending = false;
    private ArrayList<Double> latitudes = new ArrayList<>();
    private ArrayList<Double> longitudes = new ArrayList<>();
    private ArrayList<Long> timestamps = new ArrayList<>();
    private boolean offlineMode = false;
    private ArrayList<String> activeArchives = new ArrayList<>();
    private ArrayList<String> deactivatedArchives = new ArrayList<>();
    b.c.f.a_2 boundingBox = null;
    boolean dialogShown = false;

    private final BroadcastReceiver invalidateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive before mapView is assigned, so the resulting
            // NullPointerException is ignored.
            try {
                mapView.invalidate();
            } catch (NullPointerException e) {
                // the map view may not exist yet
            }
        }
    };

    // Draws a line from the current position to the destination
    class DestinationLineOverlay extends org.osmdroid.views.f.d {
        public DestinationLineOverlay() {}

        @Override
        public void a(Canvas canvas, MapView view, boolean shadow) {
            // Draws only in the non-shadow pass, and only with a destination and some position.
            // currentFix is preferred over currentFix2.
            if (!shadow && !AmapOsm.this.hideDestinationLine && AmapOsm.this.centerPoint != null
                    && (AmapOsm.this.currentFix2 != null || AmapOsm.this.currentFix != null)) {
                Point from = new Point();
                Point to = new Point();
                canvas.save();
                if (AmapOsm.this.currentFix != null) {
                    view.getProjection().a(AmapOsm.this.currentFix, from);
                } else {
                    view.getProjection().a(AmapOsm.this.currentFix2, from);
                }
                view.getProjection().a(AmapOsm.this.centerPoint, to);
                // The outline is drawn first so the narrower inner line lands on top of it.
                canvas.drawLine(from.x, from.y, to.x, to.y, AmapOsm.this.destLineOutlinePaint);
                canvas.drawLine(from.x, from.y, to.x, to.y, AmapOsm.this.destLinePaint);
                canvas.restore();
            }
        }
    }

    private void showStorageLocationDialog() {
        List<b.c.e.o.e.a_2> rootDirList = b.c.e.o.e.c();
        List<b.c.e.o.e.a_2> sdcards = new ArrayList<b.c.e.o.e.a_2>();

        for (int i = 0; i < rootDirList.size(); i++) {
            // Only entries whose b is false are offered. The current base path is preselected when
            // it matches an entry, otherwise the first entry is.
            if (!rootDirList.get(i).b) {
                sdcards.add(rootDirList.get(i));
                System.out.println(rootDirList.get(i).a);
            }
        }
 
        String[] items = new String[sdcards.size()];

        String cbp = getStorageBasePath();
        int currPos = 0;
        for (int j = 0; j < items.length; j++) {
        	items[j] = sdcards.get(j).a;
            if (cbp.equals(sdcards.get(j).a))
                currPos = j;
        }
       
        // No dialog is shown when there is nothing to choose from.
        if (items.length > 0) {
        	final String[] finalItems = items;
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setTitle(R.string.D_T_OSM_Storage_Location);
        	builder.setSingleChoiceItems(items, currPos,
        			new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					String newBasePath = finalItems[which];
        					onStoragePathChanged(newBasePath);
        					dialog.dismiss();
        				}
        			}
        			);
        	builder.setNegativeButton(R.string.Cancel, null);
        	builder.show();
        }
    }
    
    private void noOpInit() {
    	
    }

    private void noOpUpdate() {

    }
    
    private void showContextMenuForView(View paramView) {
        // Popup menus exist from API 11. Older versions register a context menu only for this one
        // opening, so a long-press on the view does not open it later.
        if (Build.VERSION.SDK_INT >= 11) {
        	showPopupMenu(paramView);
        } else {
            registerForContextMenu(paramView);
            openContextMenu(paramView);
            unregisterForContextMenu(paramView);
        }
    }
    
    private void populateMenu(Menu paramMenu) {
    	// centerMode 0 shows trip and route actions. Any other mode shows map source actions. The
    	// numeric item ids are what the selection handler dispatches on.
    	if (centerMode == 0) {
	  		if (!displayOptionsHidden)
	  			paramMenu.add(Menu.NONE, 1,
	  					Menu.NONE, R.string.CM_map_display_options);
	  		if (endPoint != null) {
	  			if (distanceMode > 0) {
	  				paramMenu.add(Menu.NONE, 2, Menu.NONE,
	  						R.string.CM_map_move_to_waypoint);
	  			} else {
	  				// indexB above 0 selects the route wording instead of the trip wording. The
	  				// same ids 2, 3 and 13 are used either way.
	  				if (indexB > 0) {
	  					paramMenu.add(Menu.NONE, 2, Menu.NONE,
	  							R.string.CM_map_move_to_route_end);
	  				} else {
	  					paramMenu.add(Menu.NONE, 2, Menu.NONE,
	  							R.string.CM_map_move_to_trip_end);
	  				}
	  				if (indexB > 0) {
	  					paramMenu.add(Menu.NONE, 3, Menu.NONE,
	  							R.string.CM_map_move_to_route_start);
	  				} else {
	  					paramMenu.add(Menu.NONE, 3, Menu.NONE,
	  							R.string.CM_map_move_to_trip_start);
	  				}
	  				if (boundingBox != null) {
	  					if (indexB > 0) {
	  						paramMenu.add(Menu.NONE, 13,
	  								Menu.NONE, R.string.CM_map_zoom_to_route);
	  					} else {
	  						paramMenu.add(Menu.NONE, 13,
	  								Menu.NONE, R.string.CM_map_zoom_to_trip);
	  					}
	  				}
	  			}
	  		}
	  		if (centerPoint != null)
	  			paramMenu.add(Menu.NONE, 4, Menu.NONE,
	  					R.string.CM_map_move_to_destination);
	  		if (centerPoint != null)
	  			paramMenu.add(Menu.NONE, 6, Menu.NONE,
	  					R.string.CM_map_clear_destination);
	  		if (!dialogShown)
	  			paramMenu.add(Menu.NONE, 12, Menu.NONE,
	  					R.string.CM_map_Take_Screenshot);
    	} else {
	  		paramMenu.add(Menu.NONE, 25, Menu.NONE,
	  					R.string.CM_map_OSM_choose_map);
	  		paramMenu.add(Menu.NONE, 28, Menu.NONE,
	  					R.string.CM_map_OSM_offline_maps);
    		// The cache cleaning entry is added only on API 10 and later.
    		if (Build.VERSION.SDK_INT >= 10) {
		  		paramMenu.add(Menu.NONE, 27, Menu.NONE,
		  					R.string.CM_map_OSM_clean_cache);
    		}
      		MenuItem offlinemenuitem = paramMenu.add(Menu.NONE,
	  					26, Menu.NONE,
	  					R.string.CM_map_OSM_offline_operation);
       		offlinemenuitem.setCheckable(true);
       		if (!offlineMode) {
       			offlinemenuitem.setChecked(false);
       		} else {
       			offlinemenuitem.setChecked(true);
       		}
      		MenuItem openseamapmenuitem = paramMenu.add(Menu.NONE,
	  					24, Menu.NONE,
	  					R.string.CM_map_OSM_show_openseamaps);
     		openseamapmenuitem.setCheckable(true);
       		if (!isTracking) {
       			openseamapmenuitem.setChecked(false);
       		} else {
       			openseamapmenuitem.setChecked(true);
       		}
      		MenuItem zoombuttonsmenuitem = paramMenu.add(Menu.NONE,
	  					31, Menu.NONE,
	  					R.string.CM_map_OSM_show_zoombuttons);
      		zoombuttonsmenuitem.setCheckable(true);
       		if (!zoomButtonsVisible) {
       			zoombuttonsmenuitem.setChecked(false);
       		} else {
       			zoombuttonsmenuitem.setChecked(true);
       		}
    	}
    }

    private void setDestination(int paramInt, b.c.a.a_2 paramGeoPoint)
    {
        updateResultCode(1);
        // The destination is stored in the database before the fields change, so a reload sees the
        // same destination as the map.
        Database.setTripDestination(((App)
                      getApplication()).getDatabase().getWritableDatabase(), paramInt);
        centerPoint = paramGeoPoint;
  		destinationId = paramInt;
  		loadDestinations(false);
  		updateInfoViews(false, false);
  		showMessage(getString(R.string.T_trip_destination_set));
    }
  
    private void finishWithScreenshot(String paramString) {
        Intent localIntent = new Intent();
        // This key must match exactly what the receiving activity reads, spelling included. Result
        // code 1 marks the screenshot case.
        localIntent.putExtra("screenShotFileNmae", paramString);
        setResult(1, localIntent);
        finish();
  	}
	
    public void setProgressVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the bar takes no layout space while hidden.
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
    
    private void startUpdateTask(boolean extentMapTracksData, boolean myLocation, boolean extentResultCode, boolean extentLastTrack, int routeId) {
    	// Only one load runs at a time. A request made while a task is still running is dropped,
    	// not queued, so its flags are lost.
    	if (listTask == null || listTask.getStatus() != AsyncTask.Status.RUNNING) {
    		listTask = new LoadTracksTask(this, extentMapTracksData, myLocation, extentResultCode, extentLastTrack, routeId);
    		listTask.execute();
    	}
  	}

    
    public void openWaypointEditor(int routeId, int wpId) {
  		// Waypoint ids of 0 or below mean there is nothing to edit. The editor is started with
  		// request code 1 and receives the display units with the waypoint.
  		if (wpId > 0) {
  			Intent localIntent = new Intent(this, AeditWP.class);
            localIntent.putExtra("unit_position", coordFormat);
    		localIntent.putExtra("unit_dist_speed", distanceUnit);
    		localIntent.putExtra("unit_datetime", datetimeUnit);
    		localIntent.putExtra("s_unit_windstrength",
    				unitWindStrength);
    		localIntent.putExtra("s_unit_temperature",
    				temperatureUnit);
    		localIntent.putExtra("route", routeId);
    		localIntent.putExtra("waypoint", wpId);
    		localIntent.putExtra("sailing_mode", sailingMode);
    		localIntent.putExtra("language", language);
    		startActivityForResult(localIntent, 1);
  		} else {
  			showMessage(getString(R.string.T_No_waypoint_to_be_edited));
  		}
  	}

    private void setMercatorScale(double paramDouble) {
    	// Mercator stretches distances by 1/cos(latitude). For example, at 60 degrees cos is 0.5,
    	// so densityScale becomes 2.0. At 0 degrees it stays 1.0, and it grows without bound
    	// toward the poles.
    	densityScale = (float) (1.0D / Math.cos(Math.toRadians(paramDouble)));
    }
    
    private void checkTripUpdates(boolean paramBoolean1,
    		boolean paramBoolean2, boolean paramBoolean3) {
    	if (hasRoute) {
    		int updateCode = 0;
			String updateStatusMessage = "";
    		SQLiteDatabase localSQLiteDatabase;
    		localSQLiteDatabase = ((App) getApplication()).getDatabase().getWritableDatabase();
    		if (localSQLiteDatabase != null) {
    			localSQLiteDatabase.beginTransaction();
    			try {
    				Cursor localCursor = localSQLiteDatabase.rawQuery(
    						"SELECT updated, update_status, update_time FROM trip WHERE id=1 LIMIT 1",
    						null);
    				// The "updated" flag is consumed here. It is read and reset to 0 inside one
    				// transaction, so each change is reported once. If anything throws, the
    				// transaction is not marked successful, so the reset rolls back and the flag
    				// is seen again on the next call.
    				if ((localCursor.moveToFirst()) &&
    						(localCursor.getInt(localCursor
    								.getColumnIndex("updated")) > 0)) {
    					localCursor.getLong(localCursor
    							.getColumnIndex("update_time"));
    					updateStatusMessage = localCursor.getString(localCursor
    							.getColumnIndex("update_status"));
    					updateCode = localCursor.getInt(localCursor
    							.getColumnIndex("updated"));
            			// Reset DB Table value
    					localSQLiteDatabase
    							.execSQL("UPDATE trip SET updated=0 WHERE id=1");
    				}
    				localCursor.close();
    				localSQLiteDatabase.setTransactionSuccessful();

    			}catch (Exception localException) {
    			} finally {
    				localSQLiteDatabase.endTransaction();
    			}
    		}
    		
	    	// Codes above 2 always trigger a reload. Codes 1 and 2 trigger one only when
	    	// paramBoolean3 is set. A missing row or a failed read leaves updateCode at 0 and does
	    	// nothing.
	    	if ((updateCode > 2) || ((updateCode > 0) && paramBoolean3)) {
	    		handleUpdateStatus (updateCode, updateStatusMessage, paramBoolean2, paramBoolean3);
	    	}
    		if (updateCode > 0) {
	    		updateResultCode(4);
	    		if (paramBoolean1) {
	    			showStatusMessage(updateStatusMessage, true);
	    		}
    		}
    	}
    }
    
    private void handleUpdateStatus (int paramInt,
    		String paramString,
    		boolean paramBoolean1,
    		boolean paramBoolean2) {
    	// A reload needs a route. It also needs either a code above 2 with a "wp_taken" or
    	// "position_taken" status, or paramBoolean2, which alone accepts any code and status.
    	if (hasRoute && ((paramInt > 2) || (paramBoolean2)) &&
				(paramString.equals("wp_taken") ||
	        	paramString.equals("position_taken") ||
		        paramBoolean2)) {
    		boolean fitBounds = false;
    		if (paramBoolean1 || boundsFitPending) {
    			fitBounds = true;
    		}
    		// With no lastPoint yet, the view is always fitted to the data. A "wp_taken" status
    		// loads the last track with route 0 instead of the active route.
    		if (lastPoint != null) {
    			if (paramString.equals("wp_taken")) {
    				startUpdateTask(false, fitBounds, false, true, 0);
    			} else {
    				startUpdateTask(false, fitBounds, false, false, activeRouteId);
    			}
    		} else {
    			startUpdateTask(false, true, false, false, activeRouteId);
    		}
		}
    }

    private void showStatusMessage(String paramString, boolean paramBoolean) {
    	System.currentTimeMillis();
    	// Status messages are only reported while a route exists.
    	if (!hasRoute) {
    		return;
    	}
  		
        try {
  			String message = "";
  			// Known status keys map to user messages. An unknown key gives an empty message, and
  			// nothing is shown then or when paramBoolean is false.
  			if (paramString.equals("wp_taken")) {
  				message = getString(R.string.UM_wp_taken);
  			} else if (paramString.equals("position_taken")) {
  				message = getString(R.string.UM_position_taken);
  			} else if (paramString.equals("wp_skipped")) {
  				message = getString(R.string.UM_wp_skipped);
  			} else if (paramString.equals("wp_missed")) {
  				message = getString(R.string.UM_wp_missed);
  			} else if (paramString.equals("position_missed")) {
  				message = getString(R.string.UM_position_missed);
  			} else if (paramString.equals("position_failed")) {
  				message = getString(R.string.UM_position_failed);
  			} else if (paramString.equals("last_trackpoint")) {
  				message = getString(R.string.UM_last_trackpoint);
  			} else if (paramString.equals("gps_init_ok")) {
  				message = getString(R.string.UM_gps_init_ok);
  			} else if (paramString.equals("gps_init_failed")) {
  				message = getString(R.string.UM_gps_init_failed);
  			} else if (paramString.equals("missed_gps_off")) {
  				message = getString(R.string.UM_missed_gps_off);
  			} else if (paramString.equals("missed_gps_no_change")) {
  				message = getString(R.string.UM_missed_gps_no_change);
  			} else if (paramString.equals("missed_no_signal")) {
  				message = getString(R.string.UM_missed_no_signal);
  			} else if (paramString.equals("gps_off")) {
  				message = getString(R.string.UM_gps_off);
  			} else if (paramString.equals("missed_no_gps_permission")) {
  				message = getString(R.string.UM_missed_no_gps_permission);
  			} else if (paramString.equals("no_gps_permission")) {
  				message = getString(R.string.UM_no_gps_permission);
  			} else if (paramString.equals("missed_powersave_on")) {
  				message = getString(R.string.UM_missed_powersave_on);
  			} else if (paramString.equals("powersave_on")) {
  				message = getString(R.string.UM_powersave_on);
  			} else if (paramString.equals("trip_created")) {
  				message = getString(R.string.UM_trip_created);
  			} else {
  				message = "";
  			}
  			if ((!message.equals("")) && (paramBoolean)) {
  				showMessage(message);
  			}
        } catch (Exception localException) {
        	// just in case getString fails
       }
	}
    
    private boolean isOnScreen(b.c.a.a_2 paramGeoPoint) {
		// The projection writes into the shared lastPoint2, so its previous value is overwritten.
		// A point counts as visible up to iconPadding pixels (8 by default) beyond any edge, so
		// icons partly off screen still qualify.
		mapView.getProjection().a(paramGeoPoint, lastPoint2);
      	return (lastPoint2.x>-iconPadding)
      			&& (lastPoint2.y>-iconPadding)
      			&& (lastPoint2.x<mapView.getWidth()+iconPadding)
      			&& (lastPoint2.y<mapView.getHeight()+iconPadding);
    }
	
    private void updateInfoViews(boolean paramBoolean1,
    		boolean paramBoolean2) {
        if (mapInfoVisible) {
            if ((!paramBoolean2)
                    && (lastPoint != null) && (distanceMode <= 0)) {
                    int destinationIndex = indexB;

                    if (hasRoute) {
                         destinationIndex = activeRouteId;
                        }

                    if (destinationIndex > 0) {
                      TextView localTextView = (TextView)findViewById(R.id.map_info_last_data);
                      String[] data = Database.dbExecQuery(((App)
                              getApplication()).getDatabase().getReadableDatabase(),
                              destinationIndex, lastPointIndex2, true);
                      // data[0] is a time difference. When it is 0 or less, no speed can be
                      // derived and placeholders are shown. All fields come back as strings and
                      // are parsed here.
                      long timeDifference = Long.parseLong(data[0]);
                      if (timeDifference > 0L) {
                         double speed = Double.parseDouble(data[2]);
                          double speedTo = Double.parseDouble(data[1]);
                          double speedDiff = Double.parseDouble(data[3]);
                          long localLong2 = Long.parseLong(data[4]);
                          String speedText = NavFormat.r_formatBearing(speedTo, speed, lastPoint.b(), lastPoint.a()) + " / ";
                          speedText = speedText + NavFormat.r_formatSpeedAvg(speedDiff,localLong2, distanceUnit);
                          localTextView.setText(speedText);
                        } else {
                          localTextView.setText("-- / --");
                        }

                      if ((hasRoute) && (centerPoint != null)) {
                          localTextView = (TextView) findViewById(R.id.map_info_dest_last_data);
                          if (currentFix2 != null) {
                              String verticalDist = NavFormat.r_formatBearing(currentFix2.b(), currentFix2.a(), centerPoint.b(), centerPoint.a()) + " / ";
                              verticalDist = verticalDist + NavFormat.r_formatDistance(
                                      NavFormat.distance(currentFix2.b(), currentFix2.a(), centerPoint.b(), centerPoint.a()), distanceUnit, language);
                              localTextView.setText(verticalDist);
                            } else {
                              localTextView.setText("-- / --");
                              localTextView.setText("-- / --");
                            }

                       }

                     }
                   }

            // paramBoolean1 skips the current-position fields and paramBoolean2 skips the
            // last-track fields, so callers can refresh one half only.
            if (!paramBoolean1) {
               TextView localTextView = (TextView) findViewById(R.id.map_info_current_data);
               TextView localTextView2 = (TextView) findViewById(R.id.map_info_dest_current_data);
               // Bearing and speed over ground need at least two samples, taken from the first to
               // the last. The destination line uses only the newest sample. The latitude,
               // longitude and timestamp lists are expected to be the same length.
               if ((currentFix != null) && (timestamps.size() > 0))
                 {
                   if (timestamps.size() > 1) {
                       long timeDifference = timestamps.get(timestamps.size() - 1).longValue() - timestamps.get(0).longValue();
                       double targetDistance = NavFormat.distance(latitudes.get(0), longitudes.get(0),
                              latitudes.get(latitudes.size() - 1), longitudes.get(longitudes.size() - 1));
                       String wayText = NavFormat.r_formatBearing(latitudes.get(0), longitudes.get(0),
                               latitudes.get(latitudes.size() - 1), longitudes.get(longitudes.size() - 1)) + " / ";
                       localTextView.setText(wayText + NavFormat.r_formatSpeedAvg(targetDistance, timeDifference, distanceUnit));
                     } else {
                       localTextView.setText("-- / --");
                     }

                   if (centerPoint != null) {
                       String targetText = NavFormat.r_formatBearing(latitudes.get(latitudes.size() - 1), longitudes.get(longitudes.size() - 1),
                               centerPoint.b(), centerPoint.a()) + " / ";
                       targetText = targetText + NavFormat.r_formatDistance(
                        		   NavFormat.distance(latitudes.get(latitudes.size() - 1), longitudes.get(longitudes.size() - 1),
                                       centerPoint.b(), centerPoint.a()), distanceUnit, language);
                       localTextView2.setText(targetText);
                     } else {
                       localTextView2.setText("-- / --");
                     }
                 } else {
                   localTextView.setText("-- / --");
                   localTextView2.setText("-- / --");
                 }
           }
         }

       }
    
	private void showDeleteMapsDialog(final String[] paramArrayOfString) {
        if (paramArrayOfString.length > 0) {
            String[] strings = new String[paramArrayOfString.length];
            List<String> unknownMaps = new ArrayList<String>();
        	AlertDialog.Builder localBuilder = new AlertDialog.Builder(this);
            int knownMaps = 0;
        	localBuilder.setTitle(R.string.D_T_OSM_Delete_Maps_From_Cache);
        	mapFileNames = new String[paramArrayOfString.length];
            mapSelected = new boolean[paramArrayOfString.length];
            
        	// Known maps are placed first under their display names and unknown file names after
        	// them. This keeps mapFileNames in the same order as the dialog rows, so
        	// mapSelected[i] refers to mapFileNames[i]. With three files where the middle one is
        	// unknown, the rows are known1, known3, unknown2.
        	for (int i = 0; i < mapSelected.length; i++) {
            	mapSelected[i] = false;
        		String str1 = TileSources.getDisplayName(paramArrayOfString[i]);
                if (str1 != null) { // map our map file name to some known map
        			mapFileNames[knownMaps] = paramArrayOfString[i];
        			strings[knownMaps++] = str1;
        		} else {
                    unknownMaps.add(paramArrayOfString[i]);
        		}
        	}
            if (unknownMaps.size() > 0) {
                for (int i = 0; i < unknownMaps.size(); i++) {
                	strings[knownMaps + i] = unknownMaps.get(i);
                	mapFileNames[knownMaps + i] = unknownMaps.get(i);
                }
            }
        	
        	// The listener writes into the same mapSelected array the dialog was built from. The
        	// OK handler therefore sees the final ticks.
        	localBuilder.setMultiChoiceItems(strings, mapSelected, new DialogInterface.OnMultiChoiceClickListener() {
        		public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        			mapSelected[which] = isChecked;
        		}
        	});
        		localBuilder.setPositiveButton(
        				R.string.OK,
        				new DialogInterface.OnClickListener() {
        					public void onClick(DialogInterface dialog, int which) {
                                confirmDeleteTiles();
        					}
        				});
        		localBuilder.setNegativeButton(R.string.Cancel, null);
        		localBuilder.show();
        }
        else {
        	showMessage(getString(R.string.T_map_OSM_no_maps_available));
        }
	}
	
    private void applyDeleteSelection(final boolean[] selections) {
        deactivatedArchives = new ArrayList<String>();
        // The selections array is indexed by position in activeArchives. Each unticked archive is
        // moved to the deactivated list before the tile sources are rebuilt.
        for (int i = 0; i < activeArchives.size(); i++) {
            if (!selections[i]) {
                deactivatedArchives.add(activeArchives.get(i));
            }
        }
        rebuildTileSources(false);
    }
    
    @TargetApi(23)
    public boolean requestWritePermission(int requestCode) {
      // Returns true at once below API 23 or when the write permission is already held. Otherwise
      // the permission is requested and false is returned.
      if ((Build.VERSION.SDK_INT >= 23) &&
              (checkSelfPermission(
                      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
          shouldShowRequestPermissionRationale(
                  Manifest.permission.WRITE_EXTERNAL_STORAGE);

          // The result of the request arrives in the permission callback.
          requestPermissions(
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  requestCode);
      } else
          return true;
      // This line is only reached after a request on API 23 or later, so it returns false there.
      // The caller must wait for the permission callback rather than treat false as a refusal.
      return (Build.VERSION.SDK_INT < 23);
    }
}
