/*
 * Builds a trip summary off the UI thread by reading the trip row with id 1 and every row of the
 * routes table, either from the app's own database or from a database file at a given path.
 * doInBackground gathers and formats everything into a ContentValues keyed by view name, and
 * onPostExecute copies those values into the hosting activity's TextViews and shows or hides table
 * rows. An empty path selects the internal database and treats the activity as Amain; any other
 * path opens that file and treats the activity as AtripDetails. The fields dataOk and tripName are
 * written during the background read and used afterwards in onPostExecute.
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

public class TripSummaryTask extends AsyncTask<Integer, Integer, ContentValues> {
	/**
	 * Set false by the constructor when a non-empty path is given; it also decides which activity
	 * class the callbacks cast to.
	 */
	private boolean internalDb = true;
	private int distUnit = 0;
	private int coordFormat = 0;
	private String locale = "";
	private int timeFormat = 0;
	private String dbPath = "";
	private Activity activity;
	/**
	 * Cleared when no database is obtained or when any exception occurs while reading;
	 * onPostExecute then leaves the views untouched.
	 */
	private boolean dataOk = true;
	/**
	 * Stays "--" if the trip row is missing; onPostExecute hands it to Amain as its status
	 * message.
	 */
	private String tripName = "--";
	private boolean showBoat = false;
	
	
	/**
	 * An empty dbp means the internal database. dbp must not be null, because equals is called on
	 * it.
	 */
	TripSummaryTask (Activity act, String dbp, String loc, int distU, int coordF, int timeF, boolean sBoat) {
		activity = act;
		distUnit = distU;
		coordFormat = coordF;
		timeFormat = timeF;
		locale = loc;
		showBoat = sBoat;
		
		dbPath = dbp;
		if (!dbPath.equals("")) {
			internalDb = false;
		}
		
	}
	
    @SuppressWarnings("deprecation")
	@Override
    protected ContentValues doInBackground(Integer... ignored) {
    	ContentValues rv = new ContentValues();
    	SQLiteDatabase db;
    	if (internalDb) {
            // The internal database comes from the App's helper and is only read. A file path is
            // opened read-write, and this task closes it again in the finally block.
            db = ((App) activity.getApplication()).getDatabase().getReadableDatabase();
    	} else {
    		db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
    	}
    	// With no database, the returned map stays empty and dataOk is false, so onPostExecute
    	// only hides the progress indicator.
    	if (db == null) {
    		dataOk = false;
    	} else {
        	/// trip metadata
        	Cursor c = null;
        	boolean isRow;
        	
        	// Both queries run inside one transaction. It is marked successful only if both finish
        	// without an exception.
        	db.beginTransaction();
        	
        	ContentValues dst;
        	double dstLat = 0.0;
        	double dstLng = 0.0;
        	// Becomes true only when the trip names a destination that can actually be loaded. It
        	// drives the destination rows in the UI.
        	boolean showDstInfos = false;
        	String[] coordsD;
        	
        	double totalDistance = 0.0;
        	long activeDuration = 0L;
        	long starttime = 0L;
        	long lastWPtime = 0L;
        	String tzone = "";
        	String lastTzone = "";
        	
        	float maxSpeed = 0.0f;	
        	double distEngine = 0.0;
        	long engineTime = 0L;
        	
        	int wayPointCount = 0;
        	int trackPointCount = 0;
        	int routeCount = 0;
        	int routeCountwTime = 0;
        	double startLat = 0.0;
        	double startLng = 0.0;
        	double lastLat = 0.0;
        	double lastLng = 0.0;
        	
    		try {
    			/// get trip metadata
    			c = db.rawQuery("SELECT name, desc, dst_id, s_boatname, s_callsign, s_mmsi FROM trip WHERE id=1 LIMIT 1", null);
    			// When there is no trip row, no trip name, description, boat or destination keys
    			// are put.
    			isRow = c.moveToFirst();
    			if (isRow) {
    				tripName = c.getString(c.getColumnIndex("name"));
        			rv.put("VtripName", tripName);
    				// Paired newlines are collapsed first, then each newline becomes " | ". For
    				// example, "a\n\nb\nc" becomes "a\nb\nc" and then "a | b | c".
    				rv.put("VtripDesc", c.getString(c.getColumnIndex("desc")).replace("\n\n", "\n").replace("\n", " | "));
    				StringBuilder sb = new StringBuilder();
    				// Builds one boat line. The call sign follows the boat name after " / ", and
    				// the MMSI follows after " | ". If the boat name is empty, the short boat
    				// label is written first. For example, with no name, call sign ABC and MMSI
    				// 123, the line reads short label, call-sign label ": ABC | ", then the MMSI
    				// label ": 123".
    				if (showBoat) {
    					String bn = c.getString(c.getColumnIndex("s_boatname"));
    					String cs = c.getString(c.getColumnIndex("s_callsign"));
    					String mmsi = c.getString(c.getColumnIndex("s_mmsi"));
    					if (!bn.equals("")) {
    						sb.append(activity.getString(R.string.Trip_S_BoatName_T)).append(": ").append(bn);
    					}
    					if (!cs.equals("")) {
    						if (sb.length() != 0) {
    							sb.append(" / ");
    						} else {
    							sb.append(activity.getString(R.string.Trip_BoatName_short)).append(" ")
    							.append(activity.getString(R.string.Trip_S_CallSign_T)).append(": ");
    						}
    						sb.append(cs);
    					}
    					if (!mmsi.equals("")) {
    						if (sb.length() != 0) {
    							sb.append(" | ");
    						} else {
    							sb.append(activity.getString(R.string.Trip_BoatName_short)).append(" ");
    							
    						}
    						sb.append(activity.getString(R.string.Trip_S_MMSI_T)).append(": ").append(mmsi);
    					}
    				}
    				// Always put when the trip row exists. It is empty when showBoat is false or
    				// all three fields are empty.
    				rv.put("VlbEntry", sb.toString());
    				
        			// A dst_id above zero refers to a destination. The lookup may still return
        			// null, and then the destination stays hidden.
        			if (c.getInt(c.getColumnIndex("dst_id")) > 0) {
        				dst = TripDatabase.getDestinationValues(db, c.getInt(c.getColumnIndex("dst_id")));
        				if (dst != null) {
        					rv.put("VdstName", dst.getAsString("name"));
        					rv.put("VtripDstName", dst.getAsString("name"));
        					dstLat = dst.getAsDouble("lat");
        					dstLng = dst.getAsDouble("lng");
        					
        					coordsD = NavFormat.formatCoordinates(dstLat, dstLng, coordFormat, locale, true);
        					// The coordinate formatter returns two parts. When the second part is
        					// empty only the first is shown; otherwise the two parts go on
        					// separate lines.
        					if (!coordsD[1].equals("")) {
        						rv.put("VtripDstPosition", coordsD[0]+"\n"+coordsD[1]);
        					} else {
        						rv.put("VtripDstPosition", coordsD[0]);
        					}
        					showDstInfos = true;
        				} else {
        					rv.put("VtripDstName", "");
        					rv.put("VtripDstLatitude", "");
        					rv.put("VtripDstLongitude", "");
        				}
        				
        			} else {
        				rv.put("VtripDstName", "");
        				rv.put("VtripDstLatitude", "");
        				rv.put("VtripDstLongitude", "");
        			}

    			}
    			
    			c.close();
    			
    			/// get route data from routes db
    			c = db.rawQuery("SELECT * FROM routes ORDER BY id DESC", null);
    			isRow = c.moveToFirst();
    			
    			if (isRow) {
    				do {
    					// A route with no positive last_wp_time counts only toward routeCount. It
    					// adds nothing to the times, distances or point counts.
    					if (c.getLong(c.getColumnIndex("last_wp_time")) > 0) {
    						/// lastwptime, lastLat, lastLng -> only from last entry (descending order)!
    						if (routeCountwTime < 1) {
    							lastWPtime = c.getLong(c.getColumnIndex("last_wp_time"));
        						lastTzone = c.getString(c.getColumnIndex("last_wp_tzone"));
        						lastLng = c.getDouble(c.getColumnIndex("last_wp_lng")); 
        						lastLat = c.getDouble(c.getColumnIndex("last_wp_lat"));
        					}
    						
        					/// starttime = earliest entry
        					starttime = c.getLong(c.getColumnIndex("starttime"));
        					tzone = c.getString(c.getColumnIndex("starttzone"));
    	  					startLng = c.getDouble(c.getColumnIndex("start_wp_lng")); 
    	  					startLat = c.getDouble(c.getColumnIndex("start_wp_lat"));
    	  				
        					/// rest -> calculate
        					activeDuration += c.getLong(c.getColumnIndex("last_wp_time")) - c.getLong(c.getColumnIndex("starttime"));
        					
        					totalDistance += c.getDouble(c.getColumnIndex("dist"));
        					distEngine += c.getDouble(c.getColumnIndex("ext_s_dist_engine"));
        					engineTime += c.getLong(c.getColumnIndex("ext_s_engine_time"));
        					wayPointCount += c.getInt(c.getColumnIndex("wp_count"));
    					
    						trackPointCount += c.getInt(c.getColumnIndex("tp_count"));
    						float sp = c.getFloat(c.getColumnIndex("max_speed"));
    						if (sp > maxSpeed) { maxSpeed = sp; }
    						// This counter also limits the last-position capture to the first
    						// timed row, and it later chooses between real values and
    						// placeholders.
    						routeCountwTime++;
    					}
    					/// num routes
    					routeCount++;
    					
    				} while (c.moveToNext());
    			}
    			c.close();
    			db.setTransactionSuccessful();
    		} catch (Exception e) {
    			// The formatting below still runs on whatever was gathered before the failure, but
    			// onPostExecute discards it because dataOk is false.
    			dataOk = false;
			} finally {
            	// Closes a cursor that an exception left open before the transaction ends.
            	if (c != null && !c.isClosed()) { c.close(); }
            	// endTransaction runs even after a caught exception. Only a database opened
            	// here from dbPath is closed; the internal one belongs to App.
            	db.endTransaction();
            	if (!internalDb) { db.close(); }
        	}
    		
    		/// format widget values
			if (routeCountwTime > 0) {
    			if (showDstInfos) {
    				// Distance and bearing run from the last recorded waypoint to the destination,
    				// and the last position is passed first to the bearing.
    				rv.put("VtripDstDistance", NavFormat.formatDistance(NavFormat.distanceKm(dstLat, dstLng, lastLat, lastLng), distUnit, locale));
    				rv.put("VtripDstBearing", NavFormat.formatBearing(lastLat, lastLng, dstLat, dstLng));
				}
				
				/// format times
				rv.put("Vstarttime", NavFormat.formatDateTime(starttime, tzone, timeFormat, false, true, false));
				rv.put("VlastWPtime", NavFormat.formatDateTime(lastWPtime, lastTzone, timeFormat, false, true, false));
				rv.put("Vduration", NavFormat.formatDuration(lastWPtime - starttime, locale, false));
				rv.put("VactiveDuration", NavFormat.formatDuration(activeDuration, locale, true));
				
				/// format distances and speeds
				rv.put("Vdistance", NavFormat.formatDistance(totalDistance, distUnit, locale));
				// Sailing is whatever is not engine. For example, a total of 30, an engine
				// distance of 10, 6 h active and 2 h of engine time give 20 over 4 h.
				rv.put("VdistanceSail", NavFormat.formatDistance(totalDistance-distEngine, distUnit, locale) +
						" / " +NavFormat.formatSpeedAvg(totalDistance-distEngine, activeDuration-engineTime, distUnit));
				rv.put("VdistanceEngine", NavFormat.formatDistance(distEngine, distUnit, locale) +
						" / " +NavFormat.formatSpeedAvg(distEngine, engineTime, distUnit));
				rv.put("VengineTime", NavFormat.formatDuration(engineTime, locale, true));
				rv.put("Vavspeed", NavFormat.formatSpeedAvg(totalDistance, activeDuration, distUnit));
				// A maximum speed of zero is shown as the empty placeholder rather than as a
				// formatted zero speed.
				if (maxSpeed > 0f) {
					rv.put("Vmaxspeed", NavFormat.formatSpeedFloat(maxSpeed, distUnit));
				} else {
					rv.put("Vmaxspeed", activity.getString(R.string.textview_data_empty));
				}
						
				/// format last pos
				coordsD = NavFormat.formatCoordinates(lastLat, lastLng, coordFormat, locale, false);
				if (coordsD[1].equals("")) {
					rv.put("VlastPosition", coordsD[0]);
				} else {
					rv.put("VlastPosition", coordsD[0]+"\n"+coordsD[1]);
				}
				/// format start pos
				coordsD = NavFormat.formatCoordinates(startLat, startLng, coordFormat, locale, false);
				if (coordsD[1].equals("")) {
					rv.put("VstartPosition", coordsD[0]);
				} else {
					rv.put("VstartPosition", coordsD[0]+"\n"+coordsD[1]);
				}

				
				/// read number routes from counter
				rv.put("VnumRoutes", String.valueOf(routeCount));
				rv.put("VnumWPTS", String.valueOf(wayPointCount));
				rv.put("VnumTPTS", String.valueOf(trackPointCount));
				// Integer copies sit beside the strings so onPostExecute can compare the two
				// counts numerically.
				rv.put("VnumWPTSint", wayPointCount);
				rv.put("VnumTPTSint", trackPointCount);
				
			} else { // no routes with waypoints, clean up	
				if (showDstInfos) {
    				rv.put("VtripDstDistance", activity.getString(R.string.textview_data_empty));
    				rv.put("VtripDstBearing", activity.getString(R.string.textview_data_empty));
				}
				rv.put("Vstarttime", activity.getString(R.string.textview_data_empty));
				rv.put("VlastWPtime", activity.getString(R.string.textview_data_empty));
				rv.put("Vduration", activity.getString(R.string.textview_data_empty));
				rv.put("VactiveDuration", activity.getString(R.string.textview_data_empty));
				rv.put("Vdistance", activity.getString(R.string.textview_data_empty));
				rv.put("VdistanceSail", activity.getString(R.string.textview_data_empty));
				rv.put("VdistanceEngine", activity.getString(R.string.textview_data_empty));
				rv.put("VengineTime", activity.getString(R.string.textview_data_empty));
				rv.put("Vavspeed", activity.getString(R.string.textview_data_empty));
				rv.put("Vmaxspeed", activity.getString(R.string.textview_data_empty));
		   		rv.put("VlastPosition", activity.getString(R.string.textview_data_empty));
		   		rv.put("VstartPosition", activity.getString(R.string.textview_data_empty));	   		
		   		
		   		
				/// read number routes from counter
				rv.put("VnumRoutes", String.valueOf(routeCount));
				rv.put("VnumWPTS", String.valueOf(0));
				rv.put("VnumTPTS", String.valueOf(0));
		   		rv.put("VnumWPTSint", 0);
				rv.put("VnumTPTSint", 0);
				
			}
			// Always put when a database was obtained, whichever branch ran. onPostExecute reads
			// it to show or hide the four destination rows.
			rv.put("showDst", showDstInfos);
    	}
        return rv;
      }

    
    @Override
    protected void onPreExecute(){
    	// The activity must be an Amain when no path was given and an AtripDetails otherwise; the
    	// cast assumes this.
    	if (internalDb) {
    		((Amain) activity).setProgressVisible(true);
    	} else {
    		((AtripDetails) activity).setProgressVisible(true);
    	}
    }
    
    @Override
	protected void onProgressUpdate(Integer... p) {

    }
    
    @Override
    protected void onCancelled() {

    }
    
    @Override
    protected void onPostExecute(ContentValues result) {
    	// After cancellation nothing is updated here, not even the progress indicator.
    	if (!this.isCancelled()) {
    		if (dataOk) {
    			// Any exception here, such as a missing view, silently stops the remaining
    			// updates, including markTabLoaded.
    			try {
    				((TextView) activity.findViewById(R.id.VtripName)).setText(result.getAsString("VtripName"));
    				((TextView) activity.findViewById(R.id.VtripDesc)).setText(result.getAsString("VtripDesc"));
    				// The boat row is visible only when the boat display is enabled and the built
    				// line is non-empty; otherwise it is cleared and removed from the layout.
    				if (showBoat && result.containsKey("VlbEntry") && !result.getAsString("VlbEntry").equals("")) {
    					((TextView) activity.findViewById(R.id.tripSFlb)).setVisibility(View.VISIBLE);
    					((TextView) activity.findViewById(R.id.tripSFlb)).setText(result.getAsString("VlbEntry"));

    				} else {
    					((TextView) activity.findViewById(R.id.tripSFlb)).setText("");
    					((TextView) activity.findViewById(R.id.tripSFlb)).setVisibility(View.GONE);
    				}
    				((TextView) activity.findViewById(R.id.VtripStarttime)).setText(result.getAsString("Vstarttime"));
    				((TextView) activity.findViewById(R.id.VtripLastWPtime)).setText(result.getAsString("VlastWPtime"));
    				((TextView) activity.findViewById(R.id.VtripDuration)).setText(result.getAsString("Vduration"));
    				((TextView) activity.findViewById(R.id.VtripActiveDuration)).setText(result.getAsString("VactiveDuration"));
    				((TextView) activity.findViewById(R.id.VtripDistance)).setText(result.getAsString("Vdistance"));
    				((TextView) activity.findViewById(R.id.VtripDistanceSail)).setText(result.getAsString("VdistanceSail"));
    				((TextView) activity.findViewById(R.id.VtripDistanceEngine)).setText(result.getAsString("VdistanceEngine"));
    				((TextView) activity.findViewById(R.id.VtripEngineTime)).setText(result.getAsString("VengineTime"));
    				((TextView) activity.findViewById(R.id.VtripAvspeed)).setText(result.getAsString("Vavspeed"));
    				((TextView) activity.findViewById(R.id.VtripMaxspeed)).setText(result.getAsString("Vmaxspeed"));
    				((TextView) activity.findViewById(R.id.VtripLastPosition)).setText(result.getAsString("VlastPosition"));
    				((TextView) activity.findViewById(R.id.VtripStartPosition)).setText(result.getAsString("VstartPosition"));

    				((TextView) activity.findViewById(R.id.VtripNumRoutes)).setText(result.getAsString("VnumRoutes"));
    				((TextView) activity.findViewById(R.id.VtripNumWPTS)).setText(result.getAsString("VnumWPTS"));
    				// The trackpoint row appears only when there are more trackpoints than
    				// waypoints. For example, 50 trackpoints against 12 waypoints shows it, while
    				// 12 against 12 hides it.
    				if (result.getAsInteger("VnumTPTSint") > result.getAsInteger("VnumWPTSint")) {
    					((TextView) activity.findViewById(R.id.VtripNumTPTS)).setText(result.getAsString("VnumTPTS"));
    					((TableRow) activity.findViewById(R.id.tripTrackpointNum)).setVisibility(View.VISIBLE);
    				} else {
    					((TableRow) activity.findViewById(R.id.tripTrackpointNum)).setVisibility(View.GONE);
    				}
    				// On the main screen, the dirty flag mirrors whether destination rows are
    				// shown.
    				if (result.getAsBoolean("showDst")) {
    					((TextView) activity.findViewById(R.id.VtripDstName)).setText(result.getAsString("VtripDstName"));
    					((TextView) activity.findViewById(R.id.VtripDstPosition)).setText(result.getAsString("VtripDstPosition"));
    					((TextView) activity.findViewById(R.id.VtripDstDistance)).setText(result.getAsString("VtripDstDistance"));
    					((TextView) activity.findViewById(R.id.VtripDstBearing)).setText(result.getAsString("VtripDstBearing"));

    					((TableRow) activity.findViewById(R.id.tripSFdst1)).setVisibility(View.VISIBLE);
    					((TableRow) activity.findViewById(R.id.tripSFdst2)).setVisibility(View.VISIBLE);
    					((TableRow) activity.findViewById(R.id.tripSFdst3)).setVisibility(View.VISIBLE);
    					((TableRow) activity.findViewById(R.id.tripSFdst4)).setVisibility(View.VISIBLE);
    					if (internalDb) {
    						((Amain) activity).dirty = true;
    					}
    				} else {
    					((TableRow) activity.findViewById(R.id.tripSFdst1)).setVisibility(View.GONE);
    					((TableRow) activity.findViewById(R.id.tripSFdst2)).setVisibility(View.GONE);
    					((TableRow) activity.findViewById(R.id.tripSFdst3)).setVisibility(View.GONE);
    					((TableRow) activity.findViewById(R.id.tripSFdst4)).setVisibility(View.GONE);
    					if (internalDb) {
    						((Amain) activity).dirty = false;
    					}
    				}
					if (internalDb) {
						((Amain) activity).statusMessage = tripName;
					}

    				// The first tab is marked loaded only after every view above was set without
    				// an exception.
    				if (internalDb) {
    					((Amain) activity).markTabLoaded(0);
    				}
    			} catch (Exception e) {
    			}
			} 
    		// The progress indicator is hidden even when dataOk is false, so a failed read still
    		// ends the loading state.
    		if (internalDb) {
    			((Amain) activity).setProgressVisible(false);
    		} else {
    			((AtripDetails) activity).setProgressVisible(false);
    		}
    	}
  
	}
	
}
