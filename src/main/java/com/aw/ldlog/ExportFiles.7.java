package com.aw.ldlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.aw.ldlogFree.R;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * ExportFiles provides methods for exporting a trip to files.
 */
public class ExportFiles {

	/**
	 * Exports the trip, its routes, waypoints and tracks to CSV files.
	 * 
	 * @param context
	 *            Context
	 * @param mDB
	 *            SQLiteDatabase
	 * @param exportAsk
	 *            not used by this export
	 * @param mTripId
	 *            Trip Id
	 * @param units
	 *            Units
	 * @param distanceUnit
	 *            Distance Unit
	 * @param coordUnit
	 *            Coordinates Unit
	 * @param timeFormat
	 *            Time Format
	 * @param foreSailType
	 *            Fore Sail Type
	 * @param windStrType
	 *            Wind Strength Type
	 * @param tempUnit
	 *            Temperature Unit (1 = Fahrenheit)
	 * @param sailModeOn
	 *            True if Sail Mode is on
	 * @return String array: [0] "true" if export successful, else "false"; [1] the result or error message;
	 *         [2] the directory of the exported files; [3] the trip id; [4] the name of the export
	 */
	public static String[] exportReports(final Context context, final SQLiteDatabase mDB, final int exportAsk, final int mTripId,
			final String units, final int distanceUnit, final int coordUnit, final int timeFormat, final int foreSailType,
			final int windStrType, final int tempUnit, final boolean sailModeOn) {

		// Starts as a failure result. Every failure path below only replaces the message in [1],
		// so [0] stays "false" unless all four files were written. [3] always carries the trip id.
		final String[] exportResult = { "false", context.getString(R.string.IE_Saving_CSV_failed), "", String.valueOf(mTripId), "" };

		int exportData = 0;
		try {
			SharedPreferences PrefsStd = PreferenceManager.getDefaultSharedPreferences(context);
			// 0 exports every waypoint. Any other value exports only dedicated waypoints. A
			// missing or non-numeric preference falls back to 0.
			exportData = Integer.valueOf(PrefsStd.getString("trip_report_export_data_csv", "0"));
		} catch (final Exception e) {
			// missing or invalid setting: keep the default
		}

		if (mDB != null) {
			// The trip's name, id, description and boat fields come only from the trip row with id
			// 1.
			final String q = "SELECT * FROM trip WHERE id=1 LIMIT 1";
			// The reads share one transaction. File errors are caught inside, so the transaction
			// is still marked successful when writing fails. Only database errors skip
			// setTransactionSuccessful.
			mDB.beginTransaction();
			try {
				final Cursor cursor = mDB.rawQuery("SELECT * FROM routes ORDER BY id ASC", null);
				// With no route rows nothing is written, and the default "Saving CSV failed"
				// result is returned.
				if (cursor.moveToFirst()) {
					String tripIdStr = "", tripstarttzone = "", triplasttzone = "";
					long routetotaltime = 0, routetotalruntime = 0, tripstarttime = 0, triplasttime = 0;
					double triptotaldistall = 0, triptotaldistEngineall = 0;
					double cFirstLng = 0, cFirstLat = 0, cLastLng = 0, cLastLat = 0;
					String[] cData;
					int tRoutes = 0, tWps = 0, tTps = 0;
					float trip_max_speed = 0;
					final StringBuilder csvTrip = new StringBuilder();
					StringBuilder csvRouteTemp;
					StringBuilder csvWPTemp;
					StringBuilder csvTracksTemp;
					/**
					 * Trip: Trip CSV
					 */
					while (true) {
						// Only routes with a last waypoint time above 0 go into the trip totals.
						// The first such route supplies the start time and position, and the
						// latest one supplies the end values.
						if (cursor.getLong(cursor.getColumnIndex("last_wp_time")) > 0) {
							if (tRoutes < 1) {
								tripstarttime = cursor.getLong(cursor.getColumnIndex("starttime"));
								tripstarttzone = cursor.getString(cursor.getColumnIndex("starttzone"));
								cFirstLng = cursor.getDouble(cursor.getColumnIndex("start_wp_lng"));
								cFirstLat = cursor.getDouble(cursor.getColumnIndex("start_wp_lat"));
							}
							triplasttime = cursor.getLong(cursor.getColumnIndex("last_wp_time"));
							triplasttzone = cursor.getString(cursor.getColumnIndex("last_wp_tzone"));
							cLastLng = cursor.getDouble(cursor.getColumnIndex("last_wp_lng"));
							cLastLat = cursor.getDouble(cursor.getColumnIndex("last_wp_lat"));
							// Active time is the sum of each counted route's own span, so gaps
							// between routes are left out. The Duration column instead uses last
							// minus first time and includes the gaps. For example, routes
							// 10:00–11:00 and 13:00–14:00 give a duration of 4 h and an active
							// duration of 2 h.
							routetotaltime += cursor.getLong(cursor.getColumnIndex("last_wp_time"))
									- cursor.getLong(cursor.getColumnIndex("starttime"));
							triptotaldistall += cursor.getDouble(cursor.getColumnIndex("dist"));
							triptotaldistEngineall += cursor.getDouble(cursor.getColumnIndex("ext_s_dist_engine"));
							routetotalruntime += cursor.getLong(cursor.getColumnIndex("ext_s_engine_time"));
							tWps += cursor.getInt(cursor.getColumnIndex("wp_count"));
							tTps += cursor.getInt(cursor.getColumnIndex("tp_count"));
							final float max_speed = cursor.getFloat(cursor.getColumnIndex("max_speed"));
							if (max_speed > trip_max_speed) {
								trip_max_speed = max_speed;
							}
							tRoutes += 1;
						}

						// The current row is processed before moving on. When there is no next
						// row, the header and the single data row are built once and the loop
						// ends.
						if (!cursor.moveToNext()) { // Last row
							final Cursor ctrip = mDB.rawQuery(q, null);

							csvTrip.append(csvQuote("Trip-ID")).append(",");
							csvTrip.append(csvQuote(context.getString(R.string.Name))).append(",");
							csvTrip.append(csvQuote(context.getString(R.string.Starttime))).append(",");
							csvTrip.append(csvQuote(context.getString(R.string.Last_Waypoint))).append(",");
							csvTrip.append(csvQuote(context.getString(R.string.Duration))).append(",");
							csvTrip.append(csvQuote(context.getString(R.string.Active_Duration))).append(",");
							csvTrip.append(csvQuote(context.getString(R.string.Distance))).append(",");
							csvTrip.append(csvQuote(context.getString(R.string.Speed_Av))).append(",");
							csvTrip.append(csvQuote(context.getString(R.string.Speed_Max))).append(",");
							if (sailModeOn) {
								csvTrip.append(csvQuote(context.getString(R.string.Distance_Sail))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Distance_Engine))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Engine_Time))).append(",");
							}
							csvTrip.append(csvQuote(context.getString(R.string.NoRoutes))).append(",");
							csvTrip.append(csvQuote(context.getString(R.string.NoWaypoints))).append(",");
							csvTrip.append(csvQuote(context.getString(R.string.NoTrackpoints))).append(",");
							csvTrip.append(csvQuote(context.getString(R.string.Start_Position))).append(",");
							csvTrip.append(csvQuote(context.getString(R.string.Last_Position))).append(",");
							if (sailModeOn) {
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_BoatName_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_CallSign_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_MMSI_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_Skipper_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_CoSkipper_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_Crew_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_BoatType_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_HarborFlag_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_BoatLength_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_BoatWidth_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_BoatDraft_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_MastHeight_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_SailArea_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_EngineType_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_WaterTank_T))).append(",");
								csvTrip.append(csvQuote(context.getString(R.string.Trip_S_FuelTank_T))).append(",");
							}
							csvTrip.append(csvQuote(context.getString(R.string.Description))).append("\r\n");
							// If that trip row is missing, the trip file holds only the header
							// line.
							if (ctrip.moveToFirst()) {
								tripIdStr = ctrip.getString(ctrip.getColumnIndex("trip_id"));
								csvTrip.append(csvQuote(tripIdStr)).append(",");
								csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("name"))))
										.append(",");
								csvTrip.append(csvQuote(CoordFormat.formatDateTime(tripstarttime, tripstarttzone, timeFormat,
										false, true, false))).append(",");
								csvTrip.append(csvQuote(CoordFormat.formatDateTime(triplasttime, triplasttzone, timeFormat,
										false, true, false))).append(",");
								csvTrip.append(csvQuote(CoordFormat.formatDuration(triplasttime - tripstarttime, units, false)))
										.append(",");
								csvTrip.append(csvQuote(CoordFormat.formatDuration(routetotaltime, units, true))).append(",");
								csvTrip.append(
										csvQuote(CoordFormat.formatDistance(triptotaldistall, distanceUnit, units))).append(",");
								// Average speed is taken over active time, not wall time. In the
								// example above, 20 km gives its speed over 2 h, not 4 h.
								csvTrip.append(
										csvQuote(CoordFormat.formatSpeedAvg(triptotaldistall, routetotaltime, distanceUnit)))
										.append(",");
								csvTrip.append(csvQuote(CoordFormat.formatSpeedFloat(trip_max_speed, distanceUnit))).append(",");
								if (sailModeOn) {
									// Trip sail distance is total minus engine distance. Its speed
									// is taken over active time minus engine run time.
									final double distSail = triptotaldistall - triptotaldistEngineall;
									csvTrip.append(
											csvQuote(CoordFormat.formatDistance(distSail, distanceUnit, units) + " / "
													+ CoordFormat.formatSpeedAvg(distSail, (routetotaltime - routetotalruntime), distanceUnit)))
											.append(",");
									csvTrip.append(csvQuote(
											CoordFormat.formatDistance(triptotaldistEngineall, distanceUnit, units) + " / "
													+ CoordFormat.formatSpeedAvg(triptotaldistEngineall, routetotalruntime, distanceUnit)))
											.append(",");
									csvTrip.append(csvQuote(CoordFormat.formatDuration(routetotalruntime, units, true)))
											.append(",");
								}
								csvTrip.append(csvQuote(String.valueOf(tRoutes))).append(",");
								csvTrip.append(csvQuote(String.valueOf(tWps))).append(",");
								// The trackpoint count shown is the larger of the trackpoint and
								// waypoint counts.
								if (tTps > tWps) {
									csvTrip.append(csvQuote(String.valueOf(tTps))).append(",");
								} else {
									csvTrip.append(csvQuote(String.valueOf(tWps))).append(",");
								}

								cData = CoordFormat.formatCoordinates(cFirstLat, cFirstLng, coordUnit, units, false);
								// formatCoordinates returns two parts. When the second is empty,
								// only the first is shown. Otherwise they are joined as "first /
								// second".
								csvTrip.append(
										csvQuote(cData[1].equals("") ? cData[0] : cData[0]
												+ " / " + cData[1])).append(",");
								cData = CoordFormat.formatCoordinates(cLastLat, cLastLng, coordUnit, units, false);
								csvTrip.append(
										csvQuote(cData[1].equals("") ? cData[0] : cData[0]
												+ " / " + cData[1])).append(",");
								if (sailModeOn) {
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_boatname"))))
											.append(",");
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_callsign"))))
											.append(",");
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_mmsi"))))
											.append(",");
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_skipper"))))
											.append(",");
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_coskipper"))))
											.append(",");
									csvTrip.append(
											csvQuote(tidyCommas(ctrip.getString(ctrip.getColumnIndex("s_crew")))))
											.append(",");
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_boattype"))))
											.append(",");
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_harborflag"))))
											.append(",");
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_boatlength"))))
											.append(",");
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_boatwidth"))))
											.append(",");
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_boatdraft"))))
											.append(",");
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_mastheight"))))
											.append(",");
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_sailarea"))))
											.append(",");
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_enginetype"))))
											.append(",");
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_watertank"))))
											.append(",");
									csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("s_fueltank"))))
											.append(",");
								}
								csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("desc"))))
										.append("\r\n");
							}
							ctrip.close();
							break;
						}
					}

					try {
						// The file name array is ordered as trip, routes, waypoints, tracks.
						final String exportFileName = buildExportFileName(context, mDB);

						// ReportDir
						final String reportDir = getReportFilePath(exportFileName);

						final String[] fileNames = tripCsvFileNames(context, mDB);
						final String csvTripFileName = fileNames[0];
						final String csvRoutesFileName = fileNames[1];
						final String csvWaypointsFileName = fileNames[2];
						final String csvTracksFileName = fileNames[3];

						final File dir = new File(reportDir);
						if (!dir.exists()) {
							// The result of mkdirs is not checked. canWrite decides whether
							// anything is written.
							dir.mkdirs();
						}
						if (dir.canWrite()) {
							final String csvTripPath = joinPath(reportDir, csvTripFileName);
							File file = new File(csvTripPath);
							// The trip file is written before the route loop runs. If a later step
							// throws, this file stays on disk while the result reports failure.
							FileWriter filewriter = new FileWriter(file);
							BufferedWriter out = new BufferedWriter(filewriter, 8192);
							out.append(csvTrip);
							out.flush();
							out.close();

							csvRouteTemp = new StringBuilder();
							csvRouteTemp.append(csvQuote(context.getString(R.string.Route))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Name))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Starttime))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Last_Waypoint))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Duration))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Distance))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Speed_Av))).append(",");
							// No trailing comma here. Optional sail-mode columns start with their
							// own comma, so the header and the data rows must keep the same column
							// order.
							csvRouteTemp.append(csvQuote(context.getString(R.string.Speed_Max)));
							if (sailModeOn) {
								csvRouteTemp.append(",").append(csvQuote(context.getString(R.string.Distance_Sail))).append(",");
								csvRouteTemp.append(csvQuote(context.getString(R.string.Distance_Engine))).append(",");
								csvRouteTemp.append(csvQuote(context.getString(R.string.Engine_Time_single_and_trip)));
							}
							csvRouteTemp.append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.NoWaypoints))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.NoTrackpoints))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Start_Position))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Last_Position))).append(",");
							// tmpStr is reused for later headers and for the per-waypoint route
							// distance text.
							String tmpStr = context.getString(R.string.IE_Rep_Dist_Trip);
							if (sailModeOn) {
								tmpStr += " " + context.getString(R.string.IE_Rep_Dist_Trip_add_sailmode);
							}
							csvRouteTemp.append(csvQuote(tmpStr));
							if (sailModeOn) {
								csvRouteTemp.append(",").append(csvQuote(context.getString(R.string.Route_S_Fuel_T)));
								csvRouteTemp.append(",").append(csvQuote(context.getString(R.string.Route_S_Water_T)));
								csvRouteTemp.append(",").append(csvQuote(context.getString(R.string.Route_S_Checks_T)));
							}
							csvRouteTemp.append(",").append(csvQuote(context.getString(R.string.Description)))
									.append("\r\n");

							csvWPTemp = new StringBuilder();
							csvWPTemp.append(csvQuote(context.getString(R.string.Route))).append(",");
							csvWPTemp.append(csvQuote(context.getString(R.string.Waypoint))).append(",");
							csvWPTemp.append(csvQuote(context.getString(R.string.Time))).append(",");
							csvWPTemp.append(csvQuote("UTC")).append(",");
							csvWPTemp.append(csvQuote(context.getString(R.string.Position))).append(",");
							csvWPTemp.append(csvQuote(context.getString(R.string.Name))).append(",");
							// Only the header wording depends on exportData. The data cell is
							// always the bearing to the next waypoint.
							if (exportData == 0) {
								if (sailModeOn) {
									csvWPTemp.append(csvQuote(context.getString(R.string.IE_Rep_heading))).append(",");
								} else {
									csvWPTemp.append(csvQuote(context.getString(R.string.IE_Rep_direction))).append(",");
								}
							} else {
								if (sailModeOn) {
									csvWPTemp.append(csvQuote(context.getString(R.string.IE_Rep_heading_next_WP_short)))
											.append(",");
								} else {
									csvWPTemp.append(csvQuote(context.getString(R.string.IE_Rep_direction_next_WP_short)))
											.append(",");
								}
							}
							csvWPTemp.append(csvQuote(context.getString(R.string.Distance))).append(",");
							csvWPTemp.append(csvQuote(context.getString(R.string.Speed))).append(",");
							tmpStr = context.getString(R.string.IE_Rep_Dist_Route);
							if (sailModeOn) {
								tmpStr += " " + context.getString(R.string.IE_Rep_Dist_Route_add_sailmode);
							}
							csvWPTemp.append(csvQuote(tmpStr)).append(",");
							csvWPTemp.append(csvQuote(context.getString(R.string.Event_Waypoint))).append(",");
							// No trailing comma here. The sail-mode block starts with a comma, and
							// the shared comma follows it.
							csvWPTemp.append(csvQuote(context.getString(R.string.IE_Rep_DistLast_Entry_short)));
							if (sailModeOn) {
								csvWPTemp.append(",");
								csvWPTemp.append(csvQuote(context.getString(R.string.WP_S_Engine_T))).append(",");
								csvWPTemp.append(csvQuote(context.getString(R.string.WP_S_ForeSail_T))).append(",");
								csvWPTemp.append(csvQuote(context.getString(R.string.WP_S_MainSail_T))).append(",");
								csvWPTemp.append(csvQuote(context.getString(R.string.WP_S_WindDir_T))).append(",");
								csvWPTemp.append(csvQuote(context.getString(R.string.WP_S_WindStr_T))).append(",");
								csvWPTemp.append(csvQuote(context.getString(R.string.WP_S_WindStrB_T))).append(",");
								csvWPTemp.append(csvQuote(context.getString(R.string.WP_S_SeaState_T))).append(",");
								csvWPTemp.append(csvQuote(context.getString(R.string.WP_S_Cloudage_T))).append(",");
								csvWPTemp.append(csvQuote(context.getString(R.string.WP_S_Weather_T))).append(",");
								csvWPTemp.append(csvQuote(context.getString(R.string.WP_S_Temp_T))).append(",");
								csvWPTemp.append(csvQuote(context.getString(R.string.WP_S_Pres_T)));
							}
							csvWPTemp.append(",");
							csvWPTemp.append(csvQuote(context.getString(R.string.WP_photo_photos))).append(",");
							csvWPTemp.append(csvQuote(context.getString(R.string.Description)));
							csvWPTemp.append("\r\n");

							csvTracksTemp = new StringBuilder();
							csvTracksTemp.append(csvQuote(context.getString(R.string.Route))).append(",");
							csvTracksTemp.append(csvQuote(context.getString(R.string.IE_CSV_track_latitude)))
									.append(",");
							csvTracksTemp.append(csvQuote(context.getString(R.string.IE_CSV_track_longitude))).append(
									"\r\n");

							// sums over all routes
							double distRoute = 0;
							// These sums run across routes. Each route row shows the cumulative
							// trip distance, and in sail mode the cumulative engine time, up to
							// and including that route.
							double tripDistSail = 0;
							double tripDistEngine = 0;
							long tripEngineTime = 0;
							int noRoutes = 0;

							// Rewinds the route cursor for the second pass. At least one row
							// exists because this code runs only after moveToFirst succeeded.
							cursor.moveToFirst();
							do {
								// noRoutes counts every route row, including those left out of the
								// trip totals. The route, waypoint and track files all number
								// routes by it, so the numbers match across files.
								noRoutes += 1;
								csvRouteTemp.append(csvQuote(String.valueOf(noRoutes))).append(",");
								csvRouteTemp.append(csvQuote(cursor.getString(cursor.getColumnIndex("name"))))
										.append(",");
								final int wp_cnt = cursor.getInt(cursor.getColumnIndex("wp_count"));
								final int tp_cnt = cursor.getInt(cursor.getColumnIndex("tp_count"));
								final String tSE = String.valueOf(wp_cnt);
								final String tTP = String.valueOf(tp_cnt);
								if (wp_cnt > 0) {
									final long times = cursor.getLong(cursor.getColumnIndex("starttime"));
									final String tzoneh = cursor.getString(cursor.getColumnIndex("starttzone"));
									csvRouteTemp.append(
											csvQuote(CoordFormat.formatDateTime(times, tzoneh, timeFormat, false, true, false)))
											.append(",");
									final long timee = cursor.getLong(cursor.getColumnIndex("last_wp_time"));
									final String tzone = cursor.getString(cursor.getColumnIndex("last_wp_tzone"));
									csvRouteTemp.append(
											csvQuote(CoordFormat.formatDateTime(timee, tzone, timeFormat, false, true, false)))
											.append(",");
									// Duration, distance and speeds are filled only when the last
									// waypoint is later than the start. Only then is the route's
									// distance added to the running trip sums.
									if (timee > times) {
										final long rltime = timee - times;
										csvRouteTemp.append(csvQuote(CoordFormat.formatDuration(rltime, units, false))).append(
												",");
										final double dist2 = cursor.getDouble(cursor.getColumnIndex("dist"));
										distRoute += dist2;
										csvRouteTemp.append(csvQuote(CoordFormat.formatDistance(dist2, distanceUnit, units)))
												.append(",");
										csvRouteTemp.append(csvQuote(CoordFormat.formatSpeedAvg(dist2, rltime, distanceUnit)))
												.append(",");
										csvRouteTemp
												.append(csvQuote(CoordFormat.formatSpeedFloat(
														cursor.getFloat(cursor.getColumnIndex("max_speed")), distanceUnit)))
												.append(",");
										if (sailModeOn) {
											double distEngine2 = 0;
											// The assignment inside the expression reads the
											// engine distance. Sail distance is the route distance
											// minus the engine distance, and sail speed uses the
											// route time minus the engine time.
											final double distSail2 = dist2
													- (distEngine2 = cursor.getDouble(cursor
															.getColumnIndex("ext_s_dist_engine")));
											tripDistSail += distSail2;
											tripDistEngine += distEngine2;
											final long tEngine = cursor.getLong(cursor.getColumnIndex("ext_s_engine_time"));
											csvRouteTemp.append(
													csvQuote(CoordFormat.formatDistance(distSail2, distanceUnit, units) + " / "
															+ CoordFormat.formatSpeedAvg(distSail2, (rltime - tEngine), distanceUnit)))
													.append(",");
											csvRouteTemp.append(
													csvQuote(CoordFormat.formatDistance(distEngine2, distanceUnit, units) + " / "
															+ CoordFormat.formatSpeedAvg(distEngine2, tEngine, distanceUnit)))
													.append(",");
											// Same column as tEngine. The cell shows this route's
											// engine time, then the running total in brackets. For
											// example, routes with 30 and 45 min of engine time
											// show 45 min and [75 min] on the second row.
											final long tEngine2 = cursor.getLong(cursor.getColumnIndex("ext_s_engine_time"));
											tripEngineTime += tEngine2;
											csvRouteTemp.append(
													csvQuote(CoordFormat.formatDuration(tEngine2, units, true) + " ["
															+ CoordFormat.formatDuration(tripEngineTime, units, true) + "]")).append(",");
										}
									} else {
										csvRouteTemp.append(csvQuote("")).append(",");
										csvRouteTemp.append(csvQuote("")).append(",");
										csvRouteTemp.append(csvQuote("")).append(",");
										if (sailModeOn) {
											csvRouteTemp.append(csvQuote("")).append(",");
											csvRouteTemp.append(csvQuote("")).append(",");
											csvRouteTemp.append(csvQuote("")).append(",");
										}
									}
									csvRouteTemp.append(csvQuote(tSE)).append(",");
									if (tp_cnt > wp_cnt) {
										csvRouteTemp.append(csvQuote(tTP)).append(",");
									} else {
										csvRouteTemp.append(csvQuote(tSE)).append(",");
									}
									cData = CoordFormat.formatCoordinates(
											cursor.getDouble(cursor.getColumnIndex("start_wp_lat")),
											cursor.getDouble(cursor.getColumnIndex("start_wp_lng")), coordUnit, units,
											false);
									csvRouteTemp.append(
											csvQuote(cData[1].equals("") ? cData[0] : cData[0]
													+ " / " + cData[1])).append(",");
									cData = CoordFormat.formatCoordinates(
											cursor.getDouble(cursor.getColumnIndex("last_wp_lat")),
											cursor.getDouble(cursor.getColumnIndex("last_wp_lng")), coordUnit, units,
											false);
									csvRouteTemp.append(
											csvQuote(cData[1].equals("") ? cData[0] : cData[0]
													+ " / " + cData[1])).append(",");
									// Cumulative trip distance so far. In sail mode it is followed
									// by the cumulative sail and engine distances as "(sail /
									// engine)".
									if (timee > times) {
										if (sailModeOn) {
											csvRouteTemp.append(
													csvQuote(CoordFormat.formatDistance(distRoute, distanceUnit, units) + " ("
															+ CoordFormat.formatDistance(tripDistSail, distanceUnit, units)
															+ " / "
															+ CoordFormat.formatDistance(tripDistEngine, distanceUnit, units) + ")"))
													.append(",");
										} else {
											csvRouteTemp.append(
													csvQuote(CoordFormat.formatDistance(distRoute, distanceUnit, units)))
													.append(",");
										}
									} else {
										csvRouteTemp.append(csvQuote("")).append(",");
									}
								} else {
									csvRouteTemp.append(csvQuote("")).append(",");
									csvRouteTemp.append(csvQuote("")).append(",");
									csvRouteTemp.append(csvQuote("")).append(",");
									csvRouteTemp.append(csvQuote("")).append(",");
									csvRouteTemp.append(csvQuote("")).append(",");
									if (sailModeOn) {
										csvRouteTemp.append(csvQuote("")).append(",");
										csvRouteTemp.append(csvQuote("")).append(",");
										csvRouteTemp.append(csvQuote("")).append(",");
									}
									csvRouteTemp.append(csvQuote(tSE)).append(",");
									if (tp_cnt > wp_cnt) {
										csvRouteTemp.append(csvQuote(tTP)).append(",");
									} else {
										csvRouteTemp.append(csvQuote(tSE)).append(",");
									}
									csvRouteTemp.append(csvQuote("")).append(",");
									csvRouteTemp.append(csvQuote("")).append(",");
									csvRouteTemp.append(csvQuote("")).append(",");
								}
								if (sailModeOn) {
									csvRouteTemp.append(csvQuote(cursor.getString(cursor.getColumnIndex("s_fuel"))))
											.append(",");
									csvRouteTemp.append(csvQuote(cursor.getString(cursor.getColumnIndex("s_water"))))
											.append(",");
									csvRouteTemp
											.append(csvQuote(CoordFormat.mapOrderedNames(
													cursor.getString(cursor.getColumnIndex("s_checked")),
													context.getResources().getStringArray(R.array.route_s_DB_Checks),
													context.getResources().getStringArray(R.array.route_s_R_Checks)))).append(",");
								}
								csvRouteTemp.append(csvQuote(cursor.getString(cursor.getColumnIndex("desc"))))
										.append("\r\n");
								// Each route's points live in their own table, named from the
								// route id. Ordering by id keeps waypoints and trackpoints in
								// recorded order.
								final Cursor cursor2 = mDB.rawQuery("SELECT * FROM "
										+ TableNames.tableNameForId(cursor.getInt(cursor.getColumnIndex("id")))
										+ " ORDER BY id ASC", null);

								if (cursor2.moveToFirst()) {
									// sums for this route
									double waypoint_lat_skip = -1;
									long currentTimeMillis_old = 0;
									long time_route_sum = 0;
									long rel_time_old = 0;
									double waypoint_lat_old = 0;
									double waypoint_lng_old = 0;
									double dist = 0;
									double distSum = 0;
									double distSumEngine = 0;
									double distSailSum = 0;
									double distEngineSum = 0;
									int engineState = 0;
									int noTPs = 0;
									int noWPs = 0;
									do {
										final double waypoint_lat = cursor2.getDouble(cursor2.getColumnIndex("lat"));
										final double waypoint_lng = cursor2.getDouble(cursor2.getColumnIndex("lng"));
										final long currentTimeMillis = cursor2.getLong(cursor2.getColumnIndex("time"));
										// Distance is summed point by point along the route's
										// rows. The first row only sets the anchor. A later row
										// counts only if it is more than 0.025 km from the anchor,
										// is a waypoint, or is the last row. A skipped row does
										// not move the anchor, so short steps still add up. For
										// example, trackpoints 10 m apart are skipped twice, and
										// then the third is counted as 30 m from the anchor.
										if (noTPs > 0) {
											final double distLatest = CoordFormat.distanceKm(waypoint_lat_old, waypoint_lng_old,
													waypoint_lat, waypoint_lng);
											if (distLatest > 0.025 || currentTimeMillis > 0 || cursor2.isLast()) {
												dist += distLatest;
												waypoint_lat_old = waypoint_lat;
												waypoint_lng_old = waypoint_lng;
											}
										} else {
											waypoint_lat_old = waypoint_lat;
											waypoint_lng_old = waypoint_lng;
										}

										if (currentTimeMillis > 0) // only waypoints, trackpoints have no time
										{
											final int wp_dedicated = cursor2.getInt(cursor2.getColumnIndex("wp_dedicated"));
											// The first waypoint of a route has no previous
											// waypoint, so no interval is added. Its distance
											// cells stay empty.
											if (noWPs > 0) {
												rel_time_old = currentTimeMillis - currentTimeMillis_old;
												time_route_sum += rel_time_old; // only waypoints
												distSum += dist;
												distSumEngine += dist;
												if (waypoint_lat_skip >= 0) {
													waypoint_lat_skip += dist; // trackpoints during skipping
												}
												// The interval ending at this waypoint is classed by
												// the engine state left by earlier waypoints. This
												// waypoint's own engine switch is read further down
												// and only affects following intervals. engineState
												// only changes on rows that are written out and only
												// in sail mode.
												if (sailModeOn) {
													if (engineState == 1) {
														distEngineSum += dist;
													} else {
														distSailSum += dist;
													}
												}
											}

											// With exportData 0 every waypoint is written.
											// Otherwise only rows with wp_dedicated > 0 are
											// written. The sums above still run over all
											// waypoints, so the written rows carry the distance
											// and time of the waypoints left out.
											if (exportData == 0 || wp_dedicated > 0) {
												csvWPTemp.append(csvQuote(String.valueOf(noRoutes))).append(",");
												csvWPTemp.append(csvQuote(String.valueOf(noWPs + 1))).append(",");
												csvWPTemp.append(csvQuote(CoordFormat.formatDateTime(currentTimeMillis,
														cursor2.getString(cursor2.getColumnIndex("tzone")), timeFormat, false, true, false)))
														.append(",");
												csvWPTemp.append(csvQuote(cursor2.getString(cursor2
														.getColumnIndex("tzone")))).append(",");
												cData = CoordFormat.formatCoordinates(waypoint_lat, waypoint_lng, coordUnit, units, false);
												csvWPTemp.append(
														csvQuote(cData[1].equals("") ? cData[0] : cData[0]
																+ " / " + cData[1])).append(",");
												csvWPTemp.append(csvQuote(cursor2.getString(cursor2
														.getColumnIndex("name")))).append(",");

												// Looks ahead past trackpoints to the next row with
												// a time, to get the bearing to the next waypoint.
												// The last waypoint of a route therefore gets an
												// empty bearing. The cursor position must be
												// restored afterwards. Otherwise the outer do-while
												// and the isLast() check would resume after the
												// look-ahead and drop rows.
												final int cCounter = cursor2.getPosition();
												String bearing = "";
												while (cursor2.moveToNext()) {
													if (cursor2.getLong(cursor2.getColumnIndex("time")) > 0) { // next Waypoint
														bearing = CoordFormat.formatBearing(waypoint_lat,
																waypoint_lng, cursor2.getDouble(cursor2
																		.getColumnIndex("lat")), cursor2
																		.getDouble(cursor2.getColumnIndex("lng")));
														break;
													}
												}
												csvWPTemp.append(csvQuote(bearing));
												cursor2.moveToPosition(cCounter);
												csvWPTemp.append(",");

												// The first waypoint gets empty distance, speed and
												// route distance cells.
												if (noWPs > 0) {
													// With exportData 0 the cells show the distance and
													// speed of the single interval since the previous
													// waypoint. Otherwise they show distSum and
													// time_route_sum since the last written row, and
													// both are then reset. For example, dedicated
													// waypoint, then an unwritten one at +1 h after 4
													// km, then a dedicated one at +2 h after 6 km more:
													// the row shows 10 km over 2 h.
													if (exportData == 0) {
														csvWPTemp.append(
																csvQuote(CoordFormat.formatDistance(dist, distanceUnit, units)))
																.append(",");
														csvWPTemp.append(
																csvQuote(CoordFormat.formatSpeedAvg(dist, rel_time_old,
																		distanceUnit))).append(",");
													} else {
														csvWPTemp.append(
																csvQuote(CoordFormat.formatDistance(distSum, distanceUnit,
																		units))).append(",");
														csvWPTemp
																.append(csvQuote(CoordFormat.formatSpeedAvg(distSum,
																		time_route_sum, distanceUnit))).append(",");
														distSum = 0;
														time_route_sum = 0;
													}
													// distSumEngine is never reset within a route, so
													// this cell is the running route distance up to this
													// waypoint. In sail mode it is followed by the sail
													// and engine shares in parentheses.
													tmpStr = CoordFormat.formatDistance(distSumEngine, distanceUnit, units);
													if (sailModeOn) {
														tmpStr += " (";
														tmpStr += CoordFormat.formatDistance(distSailSum, distanceUnit, units);
														tmpStr += " / ";
														tmpStr += CoordFormat.formatDistance(distEngineSum, distanceUnit, units);
														tmpStr += ")";
													}
													csvWPTemp.append(csvQuote(tmpStr)).append(",");
												} else {
													csvWPTemp.append(csvQuote("")).append(",");
													csvWPTemp.append(csvQuote("")).append(",");
													csvWPTemp.append(csvQuote("")).append(",");
												}
												/**
												 * Skipped waypoints:
												 * The km of every skipped waypoint will be added to the next
												 * used waypoint. If there is no next used waypoint after the
												 * last skipped waypoint, this distance will be lost.
												 */
												if (wp_dedicated > 0) {
													csvWPTemp.append(csvQuote("X")).append(",");
													if (waypoint_lat_skip >= 0) {
														csvWPTemp.append(csvQuote(CoordFormat.formatDistance(waypoint_lat_skip,
																distanceUnit, units)));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													// Restarts the distance between dedicated waypoints
													// at this waypoint.
													waypoint_lat_skip = 0;
												} else {
													csvWPTemp.append(csvQuote("")).append(",");
													csvWPTemp.append(csvQuote(""));
												}
												csvWPTemp.append(",");

												if (sailModeOn) {
													int dirIndex = 0;
													final String dirFS = cursor2.getString(cursor2.getColumnIndex("s_foresail")), dirMS = cursor2
															.getString(cursor2.getColumnIndex("s_mainsail")), dirWindDir = cursor2
															.getString(cursor2.getColumnIndex("s_winddir")), dirWindStr = cursor2
															.getString(cursor2.getColumnIndex("s_windstr")), dirWindStrB = cursor2
															.getString(cursor2.getColumnIndex("s_windstrb")), dirSeaState = cursor2
															.getString(cursor2.getColumnIndex("s_seastate")), dirCloudage = cursor2
															.getString(cursor2.getColumnIndex("s_cloudage")), dirWeather = cursor2
															.getString(cursor2.getColumnIndex("s_weather")), pTemp = cursor2
															.getString(cursor2.getColumnIndex("s_temp")), pPres = cursor2
															.getString(cursor2.getColumnIndex("s_pres"));
													String[] tDirection = null;
													// dir engine
													if (cursor2.getInt(cursor2.getColumnIndex("ext_s_switch_engine")) == 1) {
														engineState = 1;
														csvWPTemp.append(csvQuote(context
																.getString(R.string.WP_S_Engine_START))).append(",");
													} else if (cursor2.getInt(cursor2.getColumnIndex("ext_s_switch_engine")) == -1) {
														engineState = 0;
														csvWPTemp.append(csvQuote(context
																.getString(R.string.WP_S_Engine_STOP))).append(",");
													} else {
														if (engineState == 1) {
															csvWPTemp.append(csvQuote("x")).append(",");
														} else {
															csvWPTemp.append(csvQuote("")).append(",");
														}
													}
													// dir Fore-Sail (D)
													if (!dirFS.equals("")) {
														tDirection = CoordFormat.getForeSailNames(context, foreSailType);
														csvWPTemp
																.append(csvQuote(CoordFormat.translateList(dirFS, context
																		.getResources().getStringArray(R.array.wp_s_DB_ForeSail),
																		tDirection)));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir Main-Sail (D)
													if (!dirMS.equals("")) {
														tDirection = context.getResources().getStringArray(R.array.wp_s_R_MainSail);
														csvWPTemp.append(csvQuote(CoordFormat.translateList(dirMS, context
																.getResources().getStringArray(R.array.wp_s_DB_MainSail), tDirection)));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir WindDir
													if (!dirWindDir.equals("")) {
														tDirection = context.getResources().getStringArray(R.array.wp_s_R_WindDir);
														dirIndex = CoordFormat.indexOfString(context.getResources().getStringArray(
																R.array.wp_s_DB_WindDir), dirWindDir);
														// The index found in the DB array is used directly
														// in the display array. Both arrays must keep the
														// same order and length.
														csvWPTemp.append(csvQuote(tDirection[dirIndex]));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir WindStr
													if (!dirWindStr.equals("")) {
														tDirection = CoordFormat.getWindStrings(context, windStrType, false);
														dirIndex = CoordFormat.indexOfString(context.getResources().getStringArray(
																R.array.wp_s_DB_WindStr), dirWindStr);
														csvWPTemp.append(csvQuote(tDirection[dirIndex]));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir WindStrB
													if (!dirWindStrB.equals("")) {
														tDirection = CoordFormat.getWindStrings(context, windStrType, true);
														dirIndex = CoordFormat.indexOfString(context.getResources().getStringArray(
																R.array.wp_s_DB_WindStrB), dirWindStrB);
														csvWPTemp.append(csvQuote(tDirection[dirIndex]));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir SeaState
													if (!dirSeaState.equals("")) {
														tDirection = context.getResources().getStringArray(R.array.wp_s_D_SeaState);
														dirIndex = CoordFormat.indexOfString(context.getResources().getStringArray(
																R.array.wp_s_DB_SeaState), dirSeaState);
														csvWPTemp.append(csvQuote(tDirection[dirIndex]));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir Cloudage
													if (!dirCloudage.equals("")) {
														tDirection = context.getResources().getStringArray(R.array.wp_s_D_Cloudage);
														dirIndex = CoordFormat.indexOfString(context.getResources().getStringArray(
																R.array.wp_s_DB_Cloudage), dirCloudage);
														csvWPTemp.append(csvQuote(tDirection[dirIndex]));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir Weather
													if (!dirWeather.equals("")) {
														tDirection = context.getResources().getStringArray(R.array.wp_s_R_Weather);
														dirIndex = CoordFormat.indexOfString(context.getResources().getStringArray(
																R.array.wp_s_DB_Weather), dirWeather);
														csvWPTemp.append(csvQuote(tDirection[dirIndex]));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir pTemp
													if (!pTemp.equals("")) {
														// tempUnit 1 converts the stored value to
														// Fahrenheit. Any other value shows the stored value
														// rounded, in Celsius.
														if (tempUnit == 1) {
															csvWPTemp.append(csvQuote(CoordFormat.toFahrenheit(pTemp) + " \u00b0F"));
														} else {
															csvWPTemp.append(csvQuote(CoordFormat.roundNumericString(pTemp)
																	+ " \u00b0C"));
														}
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir pPres
													if (!pPres.equals("")) {
														csvWPTemp.append(csvQuote(pPres + " hPa"));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
												}

												final String tPhotos = cursor2.getString(cursor2.getColumnIndex("photos"));
												if (!tPhotos.equals("")) {
													// Photos are stored comma-separated, with optional
													// whitespace around the commas. Each one is
													// exported, and the returned names are joined with
													// newlines into a single cell.
													final ArrayList<String> photoList = new ArrayList<>(Arrays.asList(tPhotos
															.split("\\s*,\\s*")));
													String photoNames = "";
													for (int i = 0; i < photoList.size(); i++) {
														photoNames = photoNames + exportPhoto(context, tripIdStr, photoList.get(i),
																mTripId, 0);
														if (i < photoList.size() - 1) {
															photoNames = photoNames + "\n";
														}
													}
													csvWPTemp.append(csvQuote(photoNames));
												} else {
													csvWPTemp.append(csvQuote(""));
												}
												csvWPTemp.append(",");
												csvWPTemp.append(csvQuote(cursor2.getString(cursor2
														.getColumnIndex("desc"))));
												csvWPTemp.append("\r\n");
											}

											// dist is cleared at every waypoint, written or not,
											// so it always holds the track distance since the
											// previous waypoint.
											dist = 0;
											currentTimeMillis_old = currentTimeMillis;
											++noWPs;
										}

										++noTPs;
										csvTracksTemp.append(csvQuote(String.valueOf(noRoutes))).append(",");
										csvTracksTemp.append(csvQuote(String.valueOf(waypoint_lat))).append(",");
										csvTracksTemp.append(csvQuote(String.valueOf(waypoint_lng))).append("\r\n");

									} while (cursor2.moveToNext());
								}
								cursor2.close();
								// A blank line after each route separates the routes in the
								// waypoint and track files.
								csvWPTemp.append("\r\n");
								csvTracksTemp.append("\r\n");
							} while (cursor.moveToNext());

							// csvRoutes
							final String csvRoutesPath = joinPath(reportDir, csvRoutesFileName);
							file = new File(csvRoutesPath);
							filewriter = new FileWriter(file);
							out = new BufferedWriter(filewriter, 8192);
							out.append(csvRouteTemp);
							out.flush();
							out.close();

							/**
							 * CSV Waypoints
							 */
							final String csvWaypointsPath = joinPath(reportDir, csvWaypointsFileName);
							file = new File(csvWaypointsPath);
							filewriter = new FileWriter(file);
							out = new BufferedWriter(filewriter, 8192);
							out.append(csvWPTemp);
							out.flush();
							out.close();

							/**
							 * CSV Tracks all
							 */
							final String csvTracksPath = joinPath(reportDir, csvTracksFileName);
							file = new File(csvTracksPath);
							filewriter = new FileWriter(file);
							out = new BufferedWriter(filewriter, 8192);
							out.append(csvTracksTemp);
							out.flush();
							out.close();

							// Success is set only after all four files have been written and
							// closed.
							exportResult[0] = "true";
							exportResult[1] = String.format(context.getString(R.string.IE_Save_to_Xfile_ok), exportFileName);
							exportResult[2] = reportDir;
							exportResult[4] = exportFileName;
							PhotoUtils.scanFile(context, csvTripPath);
							PhotoUtils.scanFile(context, csvRoutesPath);
							PhotoUtils.scanFile(context, csvWaypointsPath);
							PhotoUtils.scanFile(context, csvTracksPath);
						} else {
							exportResult[1] = context.getString(R.string.IE_Could_not_write_Report_file);
						}
					} catch (final Exception e) {
						exportResult[1] = context.getString(R.string.IE_Could_not_write_Report_file);
					}
				}
				cursor.close();
				mDB.setTransactionSuccessful();
			} catch (final Exception e) {
				exportResult[1] = context.getString(R.string.IE_Could_not_get_Data_from_Database);
			} finally {
				mDB.endTransaction();
			}
		}
		return exportResult;
	}

}
