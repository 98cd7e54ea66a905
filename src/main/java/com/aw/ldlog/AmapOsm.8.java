package com.aw.ldlog;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.TextView;
import map.geo.core.GeoPoint;
import java.util.ArrayList;
import java.util.Arrays;

import org.osmdroid.views.MapView;

import com.aw.ldlogFree.R;

/**
 * Map screen built on an osmdroid MapView; it also receives location updates as a
 * LocationListener.
 */
public class AmapOsm extends Activity implements LocationListener {
	private MapView mapView;

	private TextView infoText;
	private LocationManager locationManager; 
	private boolean busy = false;
	private int iconSize = 40;
	private int counterX = 1;
	private int cacheZoom = 0;
	private int countZ = 0;
	private int activeRouteId = 0;
	private int indexB = 0;
	private int distanceMode = 0;
	private int distanceUnit = 0;
	private int coordFormat = 1;
	
	private int unitForesail = 0;
	private int unitWindStrength = 0;
	private int temperatureUnit = 0;
	private boolean sailingMode = false;
	
	private String language="en";

	private DeleteCacheTask archiveTask;
	
	private boolean followLocation2 = false;
	private boolean trackingOn = false;
	
	private String databaseTitle = "";
	
	private int dbRowCount = 0;
	
	private boolean useExternalDb = false;
	private String externalDbPath = "";
	
	private GeoPoint lastPoint;
	private GeoPoint centerPoint;
	
	boolean updatePending = false;
	
	// repeats itself every 6.2 seconds
	public final Runnable statusRunnable = new Runnable() {
		@Override
		public void run() {
			updateStatus();
			// The loop keeps rescheduling itself until statusRunnable is removed from
			// statusHandler. updateStatus runs before the next post, so a slow update pushes every
			// later run back.
			statusHandler.postDelayed(statusRunnable, 6200L);
		}
	};
	
	private Handler mainHandler = new Handler();
	
	public class CacheScanTask extends AsyncTask<Integer, Integer, String[]> 
	{
			@Override
			protected String[] doInBackground(Integer... params)
			{
				try {										
					TileDatabase db = new TileDatabase();
					String[] list = db.getProviders();
					db.close();
					return list;
				} catch (Exception e) {
					// Any failure yields an empty array, so onPostExecute always receives a
					// non-null list.
					return new String[0];
				}
			}	
			
			@Override
			protected void onPreExecute() {			
				setProgressVisible(true);
				showMessage(getString(R.string.T_map_OSM_scanning_cache));
			}

			/**
			 * The constructor is private, so only the enclosing activity creates this task.
			 */
			private CacheScanTask() {}

			@Override
			protected void onPostExecute(String[] list) 
			{
				// This runs on the UI thread and is skipped if the task was cancelled, in which
				// case onCancelled runs instead.
				showDeleteMapsDialog(list);
				setProgressVisible(false);
			}

			@Override
			protected void onCancelled()
			{
			}
	}		
	
	public String describePoint(GeoPoint p, boolean onlyPos){
		StringBuilder content = new StringBuilder();
		
		String[] list=NavFormat.formatCoordinates(p.getLongitude(), p.getLatitude(), coordFormat, language, onlyPos);
		content.append(list[0]);
		
		if(!list[1].equals(""))
		{
			content.append(" / ");
			content.append(list[1]);
		}
		
			
		if(lastPoint != null){
			content.append("\n--------------------\n");
			if(distanceMode==0){
				if(indexB==0)
					content.append(getString(R.string.Distance_from_last_trip_WP));
				else
					content.append(getString(R.string.Distance_from_last_route_WP));
			}
			else{
				content.append(getString(R.string.Distance_to_WP));
			}
			
			content.append(":\n\n");
			content.append(NavFormat.formatBearing(lastPoint.getLongitude(), lastPoint.getLatitude(), p.getLongitude(), p.getLatitude()));
			content.append(" / ");
			content.append(NavFormat.formatDistance(NavFormat.distanceKm(lastPoint.getLongitude(), lastPoint.getLatitude(), p.getLongitude(), p.getLatitude()), distanceUnit, language));
		}
		
		if(!onlyPos){
			// This compares references, so the section is skipped only when p is the same object
			// as centerPoint. A different object with equal coordinates still gets a section with
			// zero distance.
			if(centerPoint != null && centerPoint != p){
				content.append("\n--------------------\n");
				content.append(getString(R.string.Distance_Position_to_Destination));
				content.append(":\n\n");
				content.append(NavFormat.formatBearing(p.getLongitude(), p.getLatitude(), centerPoint.getLongitude(), centerPoint.getLatitude()));
				content.append(" / ");
				content.append(NavFormat.formatDistance(NavFormat.distanceKm(p.getLongitude(), p.getLatitude(), centerPoint.getLongitude(), centerPoint.getLatitude()), distanceUnit, language));
			}
		}
		
		return content.toString();
	}
	
	@TargetApi(23)
	private boolean ensureLocationPermission(int requestResult)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
			requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,}, requestResult);
			return false;
		}
		else
		{
			return true;
		}
	}
	
	private void centerOn(GeoPoint p)
	{
		mapView.getController().a(p);	
	}
	
	private Bitmap loadIcon(String photoX){		
		return PhotoUtils.loadBitmap(this, databaseTitle, photoX, iconSize, counterX);
	}	
	
	private void confirmDeleteWaypoint(final int routeId, final int wpId){		
		// Ids of zero or below mean there is no waypoint, and the database is never opened.
		if(wpId <= 0 || routeId <= 0){
			showMessage(getString(R.string.T_No_waypoint_to_be_deleted));
			return;
		}
		
		SQLiteDatabase db = ((App)getApplication()).getDatabase().getWritableDatabase();			
		final boolean[] flags = TripDatabase.getWaypointNavFlags(db, routeId, wpId);
		
		// Deletion is refused only when all four hold; if tracking is off or this is another
		// route, the normal dialog is shown.
		if(flags[1] && followLocation2 && trackingOn && (routeId == activeRouteId))
		{
			// not allowed to delete last waypoint while track is recorded
			showMessage(getString(R.string.T_last_WP_can_not_be_deleted_while_track));
		}
		else
		{
			// build questions on deletion depending on  
			// nav relevance of this waypoint
			StringBuilder message = new StringBuilder();
			message.append(getString(R.string.D_M_Delete_this_waypoint));
			boolean m2Asked=false;
			boolean m3Asked=false;	
			boolean doubleCorrection = false;
			
			if(flags[0] && flags[2]){
				message.append("\n\n");
				message.append(getString(R.string.D_M2_Delete_this_waypoint));
				m2Asked=true;
			}
			if(flags[1] && flags[3]){
				message.append("\n\n");
				message.append(getString(R.string.D_M3_Delete_this_waypoint));
				m3Asked=true;
			}
			else if(!m2Asked && !m3Asked && (flags[2] || flags[3])){
				doubleCorrection = true;
			}
			
			// These final copies let the click listener capture the answers decided above.
			final boolean m2Answer = m2Asked;
			final boolean m3Answer = m3Asked;
			final boolean dA = doubleCorrection;
			
			// When flags[0] or flags[1] is set, the clear task is told to clear the track as well.
			final boolean clearTrack = flags[0] || flags[1];
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);		
			alert.setTitle(R.string.D_T_Delete_this_waypoint);
			alert.setMessage(message.toString());	
			alert.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {		
				public void onClick(DialogInterface dialog, int whichButton) {
					SQLiteDatabase db = ((App)getApplication()).getDatabase().getWritableDatabase();	
					
					if(TripDatabase.deleteWaypoints(db, routeId, wpId, m2Answer, m3Answer, dA))
					{
						showMessage(getString(R.string.T_waypoint_deleted));
					}
					else
					{
						showMessage(getString(R.string.T_waypoint_delete_error));
					}
					// This runs whether or not the deletion succeeded.
					startClearTask(clearTrack);		
				}
			});
			alert.setNegativeButton(R.string.Cancel, null);		
			alert.show();
		}		
	}
	
	private void cancelScan()
	{
		if (archiveTask != null 
				&& archiveTask.getStatus() == AsyncTask.Status.RUNNING) 
		{
			// Only a running task is interrupted; a pending or finished one is left alone.
			archiveTask.cancel(true);
		}
	}
	
	private void setStartHintShown(boolean startHintAgain)
	{
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPref.edit();
		  
    	if(startHintAgain)
    	{
    		editor.putString("showOsmStartHint","no");
    	}
    	else
    	{
    		editor.putString("showOsmStartHint","yes");
    	}
		  // commit writes synchronously, so the value is stored before this method returns.
		  editor.commit();
	}		
	
	public String[] buildWaypointInfo(GeoPoint p, int clRouteId, int clWpId, String titleX, String hint, boolean withDetails){
		// ret[0] is the display text, ret[1] the raw photos string, and ret[2] is "X" only when
		// details were requested.
		String[] ret = {"","",""};
		StringBuilder content = new StringBuilder();			
			
		double long0m = p.getLongitude();
		double lat0m = p.getLatitude();							

		String[] list=NavFormat.formatCoordinates(long0m, lat0m, coordFormat, language, false);
		content.append(hint);
		content.append("\n");
		content.append(list[0]);
		if(!list[1].equals(""))
		{
			content.append(" / ");
			content.append(list[1]);;
		}
				
		SQLiteDatabase db;
		
		if(!useExternalDb){
			db = ((App)getApplication()).getDatabase().getReadableDatabase();	
		}				
		else{
				db = SQLiteDatabase.openDatabase(externalDbPath, null, SQLiteDatabase.OPEN_READWRITE);
		}

		String[] si = TripDatabase.getWaypointInfo( db,  clRouteId,  clWpId, true);		
		// si[0] greater than zero means a previous waypoint exists. si[1] is passed as longitude
		// and si[2] as latitude, so the bearing runs from that point to p.
		if(Long.parseLong(si[0]) > 0){							
			// found	
					
			double yn = Double.parseDouble(si[2]);		
			double xn = Double.parseDouble(si[1]);				
			double nm = Double.parseDouble(si[3]);		
			long tNanos = Long.parseLong(si[4]);
							
			StringBuilder lastInfo = new StringBuilder();				
													
			if(!sailingMode){
				lastInfo.append(getString(R.string.IE_lastDirection));
			}
			else{
				lastInfo.append(getString(R.string.IE_lastHeading));
			}
			
			lastInfo.append(": ");
			lastInfo.append(NavFormat.formatBearing(xn, yn, long0m, lat0m));
			lastInfo.append("\n");				
			lastInfo.append(getString(R.string.IE_lastDistance));
			lastInfo.append(": ");							
			lastInfo.append(NavFormat.formatDistance(nm, distanceUnit, language));
			lastInfo.append("\n");
			lastInfo.append(getString(R.string.IE_lastSpeed));
			lastInfo.append(": ");
			lastInfo.append(NavFormat.formatSpeedAvg(nm, tNanos, distanceUnit));				
				
			content.append("\n--------\n");
			content.append(lastInfo);
		}

		String photo = "";
		String desc = "";
		
		if (withDetails) {
			ret[2] = "X";
			
			if(db != null)
			{	
				db.beginTransaction();					
				
				try{
					// An exception anywhere in this block skips setTransactionSuccessful, so
					// endTransaction rolls back. The caller still gets the coordinates and
					// last-leg text, but no detail section, because content is only extended after
					// every field has been read.
					Cursor c = db.rawQuery("SELECT * FROM " + LogDbHelper.tableNameForId(cacheZoom)
							+ " WHERE id=" + String.valueOf(countZ) + " LIMIT 1", null);
					if (c.moveToFirst()) {
						StringBuilder extAppend = new StringBuilder();
						StringBuilder extEngine = new StringBuilder();						
						
						if(sailingMode){
							int column_engine = c.getColumnIndex("ext_s_switch_engine");
								
							// 1 adds the engine-start line, -1 the engine-stop line, and any other
							// value adds nothing.
							if( c.getInt(column_engine) == 1){
								extEngine.append("\n");
								extEngine.append(getString(R.string.ENGINE_START));
							}
							else if( c.getInt(column_engine) == -1){
								extEngine.append("\n");
								extEngine.append(getString(R.string.ENGINE_STOP));
							}
							
							String foresail = c.getString(c.getColumnIndex("s_foresail"));
							String mainsail = c.getString(c.getColumnIndex("s_mainsail"));
							String winddir = c.getString(c.getColumnIndex("s_winddir"));
							String windstr = c.getString(c.getColumnIndex("s_windstr"));
							String windstrb = c.getString(c.getColumnIndex("s_windstrb"));
							String seastate = c.getString(c.getColumnIndex("s_seastate"));
							String cloudage = c.getString(c.getColumnIndex("s_cloudage"));
							String weather = c.getString(c.getColumnIndex("s_weather"));
							String temp = c.getString(c.getColumnIndex("s_temp"));
							String pressure = c.getString(c.getColumnIndex("s_pres"));
							
							if(!foresail.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_ForeSail_T));
								extAppend.append(": ");
								final String[] databaseValuesFs = getResources().getStringArray(R.array.wp_s_DB_ForeSail);
								String[] foresailArray = NavFormat.getForeSailNames(this, unitForesail);
								extAppend.append(NavFormat.translateList(foresail, databaseValuesFs, foresailArray));	
							}
							
							if(!mainsail.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_MainSail_T));
								extAppend.append(": ");
								
								final String[] databaseValuesMs = getResources().getStringArray(R.array.wp_s_DB_MainSail);
								final String[] mainsailArray = getResources().getStringArray(R.array.wp_s_R_MainSail);
								extAppend.append(NavFormat.translateList(mainsail, databaseValuesMs, mainsailArray));
							}
							
							if(!winddir.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_WindDir_T));
								extAppend.append(": ");
								
								// The wp_s_DB_ arrays and their display arrays are parallel: the
								// index found for the stored value in the DB array picks the label
								// at the same position in the display array.
								final int pos = NavFormat.indexOfString(getResources().getStringArray(R.array.wp_s_DB_WindDir),winddir);
								extAppend.append(getResources().getStringArray(R.array.wp_s_R_WindDir)[pos]);							
							}
							
							if(!windstr.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_WindStr_T));
								extAppend.append(": ");
								
								final int pos = NavFormat.indexOfString(getResources().getStringArray(R.array.wp_s_DB_WindStr), windstr );
								String[] windstrArray = NavFormat.getWindStrings(this, unitWindStrength, false);
								extAppend.append(windstrArray[pos]);							
							}
							
							if(!windstrb.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_WindStrB_T));
								extAppend.append(": ");
								
								final int pos = NavFormat.indexOfString(getResources().getStringArray(R.array.wp_s_DB_WindStrB), windstrb );
								String[] windstrbArray = NavFormat.getWindStrings(this, unitWindStrength, true);
								extAppend.append(windstrbArray[pos]);							
							}
							
							if(!seastate.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_SeaState_T));
								extAppend.append(": ");
								
								final String[] displaySeaState = getResources().getStringArray(R.array.wp_s_D_SeaState);
								final int pos = NavFormat.indexOfString(getResources().getStringArray(R.array.wp_s_DB_SeaState),seastate);
								extAppend.append(displaySeaState[pos]);
							}
							
							if(!cloudage.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_Cloudage_T));
								extAppend.append(": ");
								
								final String[] displayCloudage = getResources().getStringArray(R.array.wp_s_D_Cloudage);
								final int pos = NavFormat.indexOfString(getResources().getStringArray(R.array.wp_s_DB_Cloudage),cloudage);
								extAppend.append(displayCloudage[pos]);
							}
							
							if(!weather.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_Weather_T));
								extAppend.append(": ");
								
								final int pos = NavFormat.indexOfString(getResources().getStringArray(R.array.wp_s_DB_Weather),weather);
								extAppend.append(getResources().getStringArray(R.array.wp_s_R_Weather)[pos]);
							}
							
							if(!temp.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_Temp_T));

								// 1 selects Fahrenheit; any other value shows Celsius.
								if(temperatureUnit == 1){
									extAppend.append(": ");
									extAppend.append(NavFormat.toFahrenheit(temp));
									extAppend.append(" \u00b0F");
								}
								else{
									extAppend.append(": ");
									extAppend.append(NavFormat.roundNumericString(temp));
									extAppend.append(" \u00b0C");
								}
							}
							
							if(!pressure.equals("")){
								extAppend.append("\n");
								extAppend.append(getString(R.string.WP_S_Pres_T));
								extAppend.append(": ");
								extAppend.append(pressure);
								extAppend.append(" hPa");
							}								
						}	// sailingMode
						
						
						desc = c.getString(c.getColumnIndex("desc"));						

						photo = c.getString(c.getColumnIndex("photos"));
						
						StringBuilder thumbnails = new StringBuilder();
						if (!photo.equals("")) {
							// Entries are split on commas with any surrounding whitespace removed,
							// so "a.jpg , b.jpg" gives "a.jpg" and "b.jpg".
							ArrayList<String> list1 = new ArrayList<String>(
									Arrays.asList(photo.split("\\s*,\\s*")));

							for (int i = 0; i < list1.size(); i++) 
							{
								// The newline goes only between entries, never before the first.
								if(thumbnails.length() != 0)
								{
									thumbnails.append("\n");
								}								
								thumbnails.append(PhotoUtils.formatPhotoEntry(list1.get(i), 0));
							}
														
						}
						
						// The long separator opens the detail section once. The short "--------"
						// goes only between subsections, so engine plus description gives the
						// engine line, a short rule, then the description.
						if (!desc.equals("") || extEngine.length()>0 || extAppend.length() > 0 || thumbnails.length()>0) {
							content.append("\n--------------------");
							
							boolean updated = false;
							
							if(extEngine.length()>0)
							{
								content.append(extEngine);
								updated = true;
							}
							
							if(extAppend.length() > 0)
							{
								if(updated){
									content.append("\n--------");
								}
								content.append(extAppend);
								updated = true;
							}
							
							if (!desc.equals("")) {
								
								if(updated){
									content.append("\n--------");
								}
								content.append("\n");
								content.append(desc);
								updated = true;
							}
							if (thumbnails.length() > 0) {
								if(updated){
									content.append("\n--------");
								}
								content.append("\n");
								content.append(getString(R.string.WP_photo_photos));
								content.append(":");
							}
						}
					}	

					c.close();
					db.setTransactionSuccessful();
				}catch (Exception e) {}
				finally{
					db.endTransaction();
					// Only the external database is closed here; the app database comes from App
					// and stays open.
					if(useExternalDb){
						db.close();
					}
				}
			}				
		}
		
		ret[0] = content.toString();
		// The caller gets the unsplit photos string and formats it itself.
		ret[1] = photo;
		
		return ret;
	}	
}
