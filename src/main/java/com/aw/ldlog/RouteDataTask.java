/*
 * Loads one route's summary in the background and shows it on the hosting screen. onPreExecute
 * turns on the progress indicator. doInBackground reads the route's row from the routes table,
 * plus last-leg waypoint info, inside one transaction, and turns each value into a display string
 * stored under a "V..." key in a ContentValues. onPostExecute then copies those strings into the
 * matching TextViews. hasData and lastWpId are written in the background step and read in
 * onPostExecute, so the code depends on AsyncTask running these steps in that order. The activity
 * is cast to Amain and its application to App without checks, so both types are required.
 */
package com.aw.ldlog;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import com.aw.ldlogFree.R;

public class RouteDataTask extends AsyncTask<Integer, Integer, ContentValues> {

	private Activity activity;
	private int units, coordFormat, timeFormat;
	private String distanceUnit;
	/**
	 * hasData starts true and becomes false only when no readable database is returned;
	 * onPostExecute then touches no views and only hides the progress indicator.
	 */
	private boolean showDetails, hasData = true;
	/**
	 * Filled from the row's last_wp_id and handed to Amain.lastState after the views are filled;
	 * it stays 0 when no route row is found.
	 */
	private int lastWpId = 0;
	
	/**
	 * du is the distance unit string and u the unit setting, both passed to every NavFormat
	 * distance and speed call; details switches the fuel, water and checks status line on.
	 */
	RouteDataTask(Activity a, String du, int u, int crdF, int tF, boolean details) {
		activity = a;
		units = u;
		coordFormat = crdF;
		timeFormat = tF;
		distanceUnit = du;
		showDetails = details;				
	}

	@Override
	protected void onPreExecute() {
        // Show the progress indicator.
		
		Amain activityReference;
		
		// Runs on the UI thread before doInBackground, so the indicator is visible while the query
		// runs.
		activityReference = (Amain) activity;

		activityReference.setProgressVisible(true);
	}
	// end onPreExecute
	
	@Override
	protected ContentValues doInBackground(Integer... routeId) {

		ContentValues cV = new ContentValues();
		Cursor cursor = null;
		// Only the first argument is read as the route id, so execute must be given at least one;
		// any further arguments are ignored.
		int routeID = routeId[0];
		
		double lat,lng;
		
		App app = (App) activity.getApplication();
    	SQLiteDatabase db = app.getDatabase().getReadableDatabase();
		
		// Both the routes query and the later TripDatabase.getWaypointInfo call run inside this
		// one transaction.
		if (db != null) {
			db.beginTransaction();
			try {
				// routeID is an int, so the concatenated SQL holds only digits; LIMIT 1 yields at
				// most one row.
				cursor = db.rawQuery("SELECT * FROM routes WHERE id=" + String.valueOf(routeID) + " LIMIT 1", null);

				// With no matching row nothing is put into cV, and the transaction is still marked
				// successful.
				if (cursor.moveToFirst()) {
					// Remember last waypoint id
					lastWpId = cursor.getInt(cursor.getColumnIndex("last_wp_id"));
					
					// routename, -desc
					cV.put("VrouteName", cursor.getString(cursor.getColumnIndex("name")));
					// Double newlines are collapsed first, then every remaining newline becomes "
					// | ", e.g. "a\n\nb\nc" becomes "a | b | c".
					cV.put("VrouteDesc", cursor.getString(cursor.getColumnIndex("desc")).replace("\n\n", "\n").replace("\n", " | ") );

					// status line
					StringBuilder lbEntry = new StringBuilder();
					// The status line joins fuel and water with ", " and puts the checks after " |
					// ", e.g. fuel "80%", no water and checks "A" give "<fuel label>: 80% |
					// <checks label>: A". With details off it stays empty, which makes
					// onPostExecute hide it.
					if (showDetails) {
						StringBuilder lbFik = new StringBuilder();
						StringBuilder lbChk = new StringBuilder();

						String s_fuel = cursor.getString(cursor.getColumnIndex("s_fuel"));
						String s_water = cursor.getString(cursor.getColumnIndex("s_water"));
						String s_checked = cursor.getString(cursor.getColumnIndex("s_checked"));
						// s_checked is passed to NavFormat.mapOrderedNames with two string arrays
						// from resources; an empty result leaves the checks part out.
						String checked = NavFormat.mapOrderedNames(s_checked, activity.getResources().getStringArray(R.array.route_s_DB_Checks), activity.getResources().getStringArray(R.array.route_s_R_Checks));

						if (!s_fuel.equals("")) {
							lbFik.append(activity.getString(R.string.Routes_Fuel_short));
							lbFik.append(": ");
							lbFik.append(s_fuel);
						}
						if (!s_water.equals("")) {
							if (lbFik.length()!=0) lbFik.append(", ");
							lbFik.append(activity.getString(R.string.Routes_Water_short));
							lbFik.append(": ");
							lbFik.append(s_water);
						}
						if (lbFik.length()!=0) lbEntry.append(lbFik);

						if (!checked.equals("")) {
							lbChk.append(activity.getString(R.string.Routes_Checks_short));
							lbChk.append(": ");
							lbChk.append(checked);
						}
						if (lbChk.length()!=0) {
							if (lbEntry.length()!=0) lbEntry.append(" | ");
							lbEntry.append(lbChk);
						}
					}
					cV.put("VlbEntry", lbEntry.toString());
				
					// waypoint number
					int wpNum = cursor.getInt(cursor.getColumnIndex("wp_count"));
					// With no waypoints, every per-waypoint key gets the empty placeholder, so
					// onPostExecute finds a value for each view it fills.
					if (wpNum <= 0) {
						// empty route
						cV.put("Vstarttime", activity.getString(R.string.textview_data_empty));
						cV.put("Vdistance", activity.getString(R.string.textview_data_empty));
						cV.put("VdistanceSail", activity.getString(R.string.textview_data_empty));
						cV.put("VdistanceEngine", activity.getString(R.string.textview_data_empty));
						cV.put("VengineTime", activity.getString(R.string.textview_data_empty));
						cV.put("Vduration", activity.getString(R.string.textview_data_empty));
						cV.put("Vavspeed", activity.getString(R.string.textview_data_empty));
						cV.put("Vmaxspeed", activity.getString(R.string.textview_data_empty));
						cV.put("VlastWPtime", activity.getString(R.string.textview_data_empty));
						cV.put("VlastPosition", activity.getString(R.string.textview_data_empty));
						cV.put("VlastAccuracy", activity.getString(R.string.textview_data_empty));
						cV.put("VlastDistance", activity.getString(R.string.textview_data_empty));
						cV.put("VlastDuration", activity.getString(R.string.textview_data_empty));
						cV.put("VlastSpeed", activity.getString(R.string.textview_data_empty));
						cV.put("VlastBearing", activity.getString(R.string.textview_data_empty));
						cV.put("VstartPosition", activity.getString(R.string.textview_data_empty));
					}
					else {
						// starttime
						long startTime = cursor.getLong(cursor.getColumnIndex("starttime"));
						// The start time is formatted here and replaced by the placeholder below
						// when starttime is 0.
						cV.put("Vstarttime", NavFormat.formatDateTime(startTime,cursor.getString(cursor.getColumnIndex("starttzone")),timeFormat,false,true,false));
						long lastWpTime = cursor.getLong(cursor.getColumnIndex("last_wp_time"));
						String lastWpTzone = cursor.getString(cursor.getColumnIndex("last_wp_tzone"));
						double dst  = cursor.getDouble(cursor.getColumnIndex("dist"));

						// duration total
						long dur = lastWpTime - startTime;
						
						// no start time recorded
						if (startTime == 0) {
							cV.put("Vstarttime", activity.getString(R.string.textview_data_empty));
						}

						// Totals need the last waypoint to be strictly later than the start; an
						// equal or earlier time leaves all totals as placeholders, which also
						// keeps dur above zero for the speed calls.
						if (lastWpTime > startTime) {
							// distance totals total, -sail, -engine
							double dstEngine = cursor.getDouble(cursor.getColumnIndex("ext_s_dist_engine"));
							long duraEngine = cursor.getLong(cursor.getColumnIndex("ext_s_engine_time"));
							cV.put("Vdistance", NavFormat.formatDistance(dst, units, distanceUnit));
							// "dur - duraEngine" is the net engine-off sailing time.
							double dstSail = dst-dstEngine;
							// Example: dist 12.5 with 4.0 under engine gives a sail distance of
							// 8.5; on a trip of 3 hours with 1 hour of engine time, the sail speed
							// is taken over the remaining 2 hours.
							cV.put("VdistanceSail", NavFormat.formatDistance(dstSail, units, distanceUnit) + " / " +
								 	NavFormat.formatSpeedAvg(dstSail, (dur - duraEngine), units ));
							cV.put("VdistanceEngine", NavFormat.formatDistance(dstEngine, units, distanceUnit) + " / " +
									NavFormat.formatSpeedAvg(dstEngine, duraEngine, units ));
							cV.put("VengineTime", NavFormat.formatDuration(duraEngine, distanceUnit, true));

							// duration total
							cV.put("Vduration", NavFormat.formatDuration(dur, distanceUnit, false) );
							
							// average speed total
							cV.put("Vavspeed", NavFormat.formatSpeedAvg(dst, dur, units));

							// max speed
							float maxSpeed = cursor.getFloat(cursor.getColumnIndex("max_speed"));
							// A stored max_speed of 0 or less counts as not recorded.
							if (maxSpeed>0) cV.put("Vmaxspeed", NavFormat.formatSpeedFloat(maxSpeed, units));
							else cV.put("Vmaxspeed", activity.getString(R.string.textview_data_empty));
						}
						else {
							// no time elapsed since start
							
							cV.put("Vdistance", activity.getString(R.string.textview_data_empty));
							cV.put("VdistanceSail", activity.getString(R.string.textview_data_empty));
							cV.put("VdistanceEngine", activity.getString(R.string.textview_data_empty));
							cV.put("VengineTime", activity.getString(R.string.textview_data_empty));
							cV.put("Vduration", activity.getString(R.string.textview_data_empty) );
							cV.put("Vavspeed", activity.getString(R.string.textview_data_empty));
							cV.put("Vmaxspeed", activity.getString(R.string.textview_data_empty));
						}
						
						// last waypoint: time, position data
						cV.put("VlastWPtime", NavFormat.formatDateTime(lastWpTime,lastWpTzone,timeFormat,false,true,false));

						// coordinates
						lat = cursor.getDouble(cursor.getColumnIndex("last_wp_lat"));
						lng = cursor.getDouble(cursor.getColumnIndex("last_wp_lng"));
						
						double startLat = cursor.getDouble(cursor.getColumnIndex("start_wp_lat"));
						double startLng = cursor.getDouble(cursor.getColumnIndex("start_wp_lng"));

						// formatCoordinates returns two strings; an empty second string gives a
						// single-line position, otherwise the two are shown on separate lines. The
						// start position below uses the same rule.
						String [] coord = NavFormat.formatCoordinates(lat, lng, coordFormat, distanceUnit, false);
						if (coord[1].equals("")) cV.put("VlastPosition", coord[0]);
						else cV.put("VlastPosition", coord[0] + '\n' + coord[1]);
						
						coord = NavFormat.formatCoordinates(startLat, startLng, coordFormat, distanceUnit, false);
						if (coord[1].equals("")) cV.put("VstartPosition", coord[0]);
						else cV.put("VstartPosition", coord[0] + '\n' + coord[1]);

						// accuracy 
						cV.put("VlastAccuracy", cursor.getString(cursor.getColumnIndex("last_wp_acc")));
														
						// A last leg needs at least two waypoints; with only one, its distance,
						// duration, speed and bearing stay as placeholders.
						if (wpNum > 1) {
							// last leg:
							
							// get waypoint info: time, lat, lng, distance
							String[] wpin = TripDatabase.getWaypointInfo(db, routeID, 0, false);
							double Lat2 = Double.parseDouble(wpin[1]);
							double Lng2 = Double.parseDouble(wpin[2]);
							double distance = Double.parseDouble(wpin[3]);

							// distance in units
							cV.put("VlastDistance", NavFormat.formatDistance(distance, units, distanceUnit));

							long time2 = Long.parseLong(wpin[0]);
							// The leg duration must be positive, e.g. time2 1000 and lastWpTime
							// 4600 give duraLeg 3600. The bearing runs from the previous waypoint
							// (Lat2, Lng2) to the last one (lat, lng).
							if (lastWpTime > time2) {
								long duraLeg = lastWpTime - time2;

								// duration
								cV.put("VlastDuration", NavFormat.formatDuration(duraLeg, distanceUnit, false));

								// average speed
								cV.put("VlastSpeed", NavFormat.formatSpeedAvg(distance, duraLeg, units));

								// bearing
								cV.put("VlastBearing", NavFormat.formatBearing(Lat2, Lng2, lat, lng));
							}
							else {
								cV.put("VlastDuration", activity.getString(R.string.textview_data_empty));
								cV.put("VlastSpeed", activity.getString(R.string.textview_data_empty));
								cV.put("VlastBearing", activity.getString(R.string.textview_data_empty));
							}
						}
						else {
							// only one waypoint
							cV.put("VlastDistance", activity.getString(R.string.textview_data_empty));
							cV.put("VlastDuration", activity.getString(R.string.textview_data_empty));
							cV.put("VlastSpeed", activity.getString(R.string.textview_data_empty));
							cV.put("VlastBearing", activity.getString(R.string.textview_data_empty));
						}
					}
					
					// waypoints, TPTS
					String Vwps = String.valueOf(cursor.getInt(cursor.getColumnIndex("wp_count")));
					int numMissed = cursor.getInt(cursor.getColumnIndex("wp_count_missed"));
					int numSkipped = cursor.getInt(cursor.getColumnIndex("wp_count_skipped"));
					// Skipped is appended before missed, e.g. 10 waypoints with 2 skipped and 1
					// missed give "10 / <skipped label> 2 / <missed label> 1".
					if (numSkipped > 0) Vwps += " / " + activity.getString(R.string.WP_skipped) + " " + String.valueOf(numSkipped);
					if (numMissed > 0) Vwps += " / " + activity.getString(R.string.WP_missed) + " " + String.valueOf(numMissed);
					
					cV.put("VnumWPTS", Vwps);
					cV.put("VnumTPTS", String.valueOf(cursor.getInt(cursor.getColumnIndex("tp_count"))));
					// Save as well in integer format
					cV.put("VnumWPTSint", cursor.getInt(cursor.getColumnIndex("wp_count")) );
					cV.put("VnumTPTSint", cursor.getInt(cursor.getColumnIndex("tp_count")) );					
				}
				
				// Reached only when no exception was thrown; otherwise endTransaction rolls back,
				// which loses nothing here because the task only reads.
				db.setTransactionSuccessful();
				
			} catch (Exception e) {
			} finally {
				// The cursor is closed before the transaction ends, on both the success and the
				// failure path.
				if (cursor != null) cursor.close();
				db.endTransaction();
			}
		}
		else hasData = false;	
		
		// cV is returned even when empty or only partly filled, because exceptions above are
		// swallowed.
		return cV;
	}
	// Phase: end doInBackground routine

	@Override
	protected void onProgressUpdate(Integer... values) {
		// nothing to update
	}
	
    /**
     * Runs on the UI thread with the values built in doInBackground and writes them into views
     * found by id on the activity.
     */
    @Override
    protected void onPostExecute(ContentValues cV) {
    	// Workflow: Insert data into appropriate TextViews
    	
    	if (!isCancelled()) {
    		// When no database was available, all view updates are skipped but the progress
    		// indicator is still hidden below.
    		if (hasData) { 
    			// Any exception while filling the views skips the remaining updates, including the
    			// lastState and markTabLoaded calls, but not the hiding of the progress indicator.
    			try {
    				((TextView)activity.findViewById(R.id.VrouteName)).setText(cV.getAsString("VrouteName"));
    				((TextView)activity.findViewById(R.id.VrouteDesc)).setText(cV.getAsString("VrouteDesc"));
    				// The status row is shown only with details on and non-empty text; otherwise
    				// it is cleared and set to GONE so it takes no space.
    				if (showDetails && !cV.getAsString("VlbEntry").equals("") ) {
    					((TextView)activity.findViewById(R.id.routeSFlb)).setVisibility(View.VISIBLE);
    					((TextView)activity.findViewById(R.id.routeSFlb)).setText(cV.getAsString("VlbEntry"));
    				}
    				else {
    					((TextView)activity.findViewById(R.id.routeSFlb)).setText("");
    					((TextView)activity.findViewById(R.id.routeSFlb)).setVisibility(View.GONE);
    				}
    				((TextView)activity.findViewById(R.id.VrouteStarttime)).setText(cV.getAsString("Vstarttime"));
    				((TextView)activity.findViewById(R.id.VrouteDistance)).setText(cV.getAsString("Vdistance"));
    				((TextView)activity.findViewById(R.id.VrouteDistanceSail)).setText(cV.getAsString("VdistanceSail"));
    				((TextView)activity.findViewById(R.id.VrouteDistanceEngine)).setText(cV.getAsString("VdistanceEngine"));
    				((TextView)activity.findViewById(R.id.VrouteEngineTime)).setText(cV.getAsString("VengineTime"));
    				((TextView)activity.findViewById(R.id.VrouteDuration)).setText(cV.getAsString("Vduration"));
    				((TextView)activity.findViewById(R.id.VrouteAvspeed)).setText(cV.getAsString("Vavspeed"));
    				((TextView)activity.findViewById(R.id.VrouteMaxspeed)).setText(cV.getAsString("Vmaxspeed"));
    				((TextView)activity.findViewById(R.id.VrouteLastWPtime)).setText(cV.getAsString("VlastWPtime"));
    				((TextView)activity.findViewById(R.id.VrouteLastPosition)).setText(cV.getAsString("VlastPosition"));
    				((TextView)activity.findViewById(R.id.VrouteLastAccuracy)).setText(cV.getAsString("VlastAccuracy"));
    				((TextView)activity.findViewById(R.id.VrouteLastDistance)).setText(cV.getAsString("VlastDistance"));
    				((TextView)activity.findViewById(R.id.VrouteLastDuration)).setText(cV.getAsString("VlastDuration"));
    				((TextView)activity.findViewById(R.id.VrouteLastSpeed)).setText(cV.getAsString("VlastSpeed"));
    				((TextView)activity.findViewById(R.id.VrouteLastHeading)).setText(cV.getAsString("VlastBearing"));
    				((TextView)activity.findViewById(R.id.VrouteStartPosition)).setText(cV.getAsString("VstartPosition"));
    				((TextView)activity.findViewById(R.id.VrouteNumWPTS)).setText(cV.getAsString("VnumWPTS"));
    				// The trackpoint row appears only when tp_count exceeds wp_count, e.g. 10
    				// waypoints and 25 trackpoints show "25"; equal counts hide the row.
    				if (cV.getAsInteger("VnumTPTSint") > cV.getAsInteger("VnumWPTSint") ) {
    					((TextView)activity.findViewById(R.id.VrouteNumTPTS)).setText(cV.getAsString("VnumTPTS"));
    					((TableRow)activity.findViewById(R.id.routeTrackpointNum)).setVisibility(View.VISIBLE);
    				}
    				else {
    					((TableRow)activity.findViewById(R.id.routeTrackpointNum)).setVisibility(View.GONE);
    				}
    				
    				// Pass last WP id and mark dialog 2 as shown
    				((Amain) activity).lastState = lastWpId;
    				((Amain) activity).markTabLoaded(2);
    				
    			} catch (Exception e) {
    			}
    		}

    		((Amain) activity).setProgressVisible(false);
    	}
    }
    // Phase: end onPostExecute routine
    
    @Override
    protected void onCancelled() {
    	// do nothing.
    }
    // Phase: end onCancelled routine
	
}
// end RouteDataTask
