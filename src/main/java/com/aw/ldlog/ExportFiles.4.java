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
 * Writes log data to export files.
 */
public class ExportFiles {

	/**
	 * Builds a GPX 1.1 file from the trip, its routes and each route's point table, then writes it
	 * to the GPX directory. The result holds status "true"/"false" at 0, a message at 1, the full
	 * path at 2 and the file name at 4. Slots 2 and 4 are filled only on success.
	 */
	public static String[] exportGpx(Context context, SQLiteDatabase database,
			int routeId, int idSelected, String mode, int tripIdForGpxExport, String dateTimeUnit,
			int speedUnit, int coordFormat, int timeFormat, int foreSaiSpanish, int windSpanish, int tempUnit, boolean isExport) {

		// get the user's preferences for the gpx export
		int export_route_points = 0;
		boolean gpx_exp_wp_data = false;
		boolean gpx_exp_trip_name = false;
		boolean gpx_exp_trip_desc = false;
		boolean gpx_exp_trip_data = false;
		boolean gpx_exp_route_name = false;
		boolean gpx_exp_route_desc = false;
		boolean gpx_exp_route_data = false;
		boolean gpx_exp_routepoint_number = false;
		boolean gpx_exp_routepoint_data = false;
		try {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			// Track type 0 writes one rte per route, 1 writes one trk with a trkseg per route, and
			// 2 writes one trk for the trip with a trkseg per route. A non-numeric value throws
			// here, and every later preference then keeps its false default.
			export_route_points = Integer.valueOf(sharedPref.getString("gpx_export_track_type", "1"));
			gpx_exp_wp_data = sharedPref.getBoolean("gpx_exp_wp_data", false);
			gpx_exp_trip_name = sharedPref.getBoolean("gpx_exp_trip_name", false);
			gpx_exp_trip_desc = sharedPref.getBoolean("gpx_exp_trip_desc", false);
			gpx_exp_trip_data = sharedPref.getBoolean("gpx_exp_trip_data", false);
			gpx_exp_route_name = sharedPref.getBoolean("gpx_exp_route_name", false);
			gpx_exp_route_desc = sharedPref.getBoolean("gpx_exp_route_desc", false);
			gpx_exp_route_data = sharedPref.getBoolean("gpx_exp_route_data", false);
			gpx_exp_routepoint_number = sharedPref.getBoolean("gpx_exp_routepoint_number", false);
			gpx_exp_routepoint_data = sharedPref.getBoolean("gpx_exp_routepoint_data", false);
		} catch (Exception e) {
		}

		String[] returnStatus = { "", "" };

		// initialize return values
		// 0-> status
		// 1-> information
		// 2-> path of created file
		// 4-> file name
		String[] fileCreated = { "false", context.getString(R.string.IE_Export_to_GPX_failed), "",
				"", "" };

		// get routes to be exported (all, single or several)
		boolean getAllRoutes = true;
		// Selecting one waypoint also sets getAllWaypoints, so all waypoint-only rules apply to
		// it. Any other mode value exports all routes.
		boolean getOneWaypoint = false;
		boolean getAllWaypoints = false;
		if (mode.equals("exportRoute")) {
			// get selected route only
			getAllRoutes = false;
		} else if (mode.equals("exportWaypoint")) {
			// get a particular waypoint only
			getAllRoutes = false;
			getOneWaypoint = true;
			getAllWaypoints = true;
		} else if (mode.equals("exportWaypoints")) {
			// get all waypoints of this route
			getAllRoutes = false;
			getAllWaypoints = true;
		}

		// only waypoints?
		boolean onlyWps = false;
		// With value 2 no wpt elements are written, and the boat, route and check extras are left
		// out of descriptions. Routes and tracks are still written.
		if (tripIdForGpxExport == 2) {
			onlyWps = true;
		}

		// create strings for gpx files
		StringBuilder destGpx = new StringBuilder();
		// Waypoints and routes/tracks are built separately and joined at the end. GPX 1.1 requires
		// all wpt elements before rte, and rte before trk.
		StringBuilder destWp = new StringBuilder();
		StringBuilder destTrk = new StringBuilder();
		destGpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n");
		String appVersion = "?";
		try {
			// If the version cannot be read, the creator shows "?".
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) { }
		destGpx.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"LD-Log - V");
		destGpx.append(appVersion);
		destGpx.append(" - www.tracker-app.example\" version=\"1.1\"\n");
		destGpx.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n");
		destGpx.append("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"> \n");

		// Without a database nothing is written, and the default failure values are returned.
		if (database != null) {
			// start a database transaction
			database.beginTransaction();
			boolean dataRead = false;
			try {
				// get trip informations
				String tripName = "";
				String tripDesc = "";
				destGpx.append("<metadata>\n");
				// Only the trip row with id 1 is read. Without it, metadata holds only the time,
				// and tripName and tripDesc stay empty wherever they are reused.
				Cursor tripCursor = database.rawQuery("SELECT * FROM trip WHERE id=1 LIMIT 1", null);
				if (tripCursor.moveToFirst()) {
					destGpx.append("<name>");
					// Escaped once here. The same string is reused unescaped in the trk header and
					// the wpt names.
					tripName = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("name")));
					destGpx.append(tripName);
					destGpx.append("</name>\n");
					destGpx.append("<desc>");
					// Newlines become " | " so the description stays on one line. The trip id is
					// appended after " // ".
					tripDesc = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("desc"))
							.replace("\n", " | ")) + " // ID: "
							+ tripCursor.getString(tripCursor.getColumnIndex("trip_id"));
					if (isExport && !onlyWps) {
						StringBuilder addDesc = new StringBuilder();
						// export boat data to trip description
						String sBoatName = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_boatname")));
						String sCallSign = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_callsign")));
						String sMMSI = tripCursor.getString(tripCursor.getColumnIndex("s_mmsi"));
						String sSkipper = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_skipper")));
						String sCoSkipper = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_coskipper")));
						String sCrew = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_crew")));
						String sBoatType = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_boattype")));
						String sHarborFlag = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_harborflag")));
						String sBoatLength = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_boatlength")));
						String sBoatWidth = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_boatwidth")));
						String sBoatDraft = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_boatdraft")));
						String sMastHeight = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_mastheight")));
						String sSailArea = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_sailarea")));
						String sEngineType = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_enginetype")));
						String sWaterTank = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_watertank")));
						String sFuelTank = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("s_fueltank")));
						if (!sBoatName.equals("")) {
							addDesc.append(context.getString(R.string.Trip_S_BoatName_T));
							addDesc.append(": ");
							addDesc.append(sBoatName);
						}
						// With a boat name present, the call sign follows " / " without its own
						// label. Without one, it gets the short boat label and the call sign
						// label.
						if (!sCallSign.equals("")) {
							if (addDesc.length() != 0) {
								addDesc.append(" / ");
							} else {
								addDesc.append(context.getString(R.string.Trip_BoatName_short));
								addDesc.append(" ");
								addDesc.append(context.getString(R.string.Trip_S_CallSign_T));
								addDesc.append(": ");
							}
							addDesc.append(sCallSign);
						}
						if (!sMMSI.equals("")) {
							if (addDesc.length() != 0) {
								addDesc.append(", ");
							} else {
								addDesc.append(context.getString(R.string.Trip_BoatName_short));
								addDesc.append(" ");
							}
							addDesc.append(context.getString(R.string.Trip_S_MMSI_T));
							addDesc.append(": ");
							addDesc.append(sMMSI);
						}
						// One builder is reused for each group. Every non-empty group is joined to
						// addDesc with " | " and then cleared for the next group.
						StringBuilder subAddDesc = new StringBuilder();
						if (!sSkipper.equals("")) {
							subAddDesc.append(context.getString(R.string.Trip_S_Skipper_T));
							subAddDesc.append(": ");
							subAddDesc.append(sSkipper);
						}
						if (!sCoSkipper.equals("")) {
							if (subAddDesc.length() != 0) {
								subAddDesc.append(", ");
							}
							subAddDesc.append(context.getString(R.string.Trip_S_CoSkipper_T));
							subAddDesc.append(": ");
							subAddDesc.append(sCoSkipper);
						}
						if (!sCrew.equals("")) {
							if (subAddDesc.length() != 0) {
								subAddDesc.append(", ");
							}
							subAddDesc.append(context.getString(R.string.Trip_S_Crew_T));
							subAddDesc.append(": ");
							subAddDesc.append(sCrew);
						}
						if (subAddDesc.length() != 0) {
							addDesc.append(" | ");
							addDesc.append(subAddDesc);
							subAddDesc.setLength(0);
						}
						if (!sBoatType.equals("")) {
							subAddDesc.append(context.getString(R.string.Trip_S_BoatType_T));
							subAddDesc.append(": ");
							subAddDesc.append(sBoatType);
						}
						if (!sHarborFlag.equals("")) {
							if (subAddDesc.length() != 0) {
								subAddDesc.append(", ");
							}
							subAddDesc.append(context.getString(R.string.Trip_S_HarborFlag_T));
							subAddDesc.append(": ");
							subAddDesc.append(sHarborFlag);
						}
						if (!sBoatLength.equals("")) {
							if (subAddDesc.length() != 0) {
								subAddDesc.append(", ");
							}
							subAddDesc.append(context.getString(R.string.Trip_S_BoatLength_T));
							subAddDesc.append(": ");
							subAddDesc.append(sBoatLength);
						}
						if (!sBoatWidth.equals("")) {
							if (subAddDesc.length() != 0) {
								subAddDesc.append(", ");
							}
							subAddDesc.append(context.getString(R.string.Trip_S_BoatWidth_T));
							subAddDesc.append(": ");
							subAddDesc.append(sBoatWidth);
						}
						if (!sBoatDraft.equals("")) {
							if (subAddDesc.length() != 0) {
								subAddDesc.append(", ");
							}
							subAddDesc.append(context.getString(R.string.Trip_S_BoatDraft_T));
							subAddDesc.append(": ");
							subAddDesc.append(sBoatDraft);
						}
						if (!sMastHeight.equals("")) {
							if (subAddDesc.length() != 0) {
								subAddDesc.append(", ");
							}
							subAddDesc.append(context.getString(R.string.Trip_S_MastHeight_T));
							subAddDesc.append(": ");
							subAddDesc.append(sMastHeight);
						}
						if (!sSailArea.equals("")) {
							if (subAddDesc.length() != 0) {
								subAddDesc.append(", ");
							}
							subAddDesc.append(context.getString(R.string.Trip_S_SailArea_T));
							subAddDesc.append(": ");
							subAddDesc.append(sSailArea);
						}
						if (!sEngineType.equals("")) {
							if (subAddDesc.length() != 0) {
								subAddDesc.append(", ");
							}
							subAddDesc.append(context.getString(R.string.Trip_S_EngineType_T));
							subAddDesc.append(": ");
							subAddDesc.append(sEngineType);
						}
						if (!sWaterTank.equals("")) {
							if (subAddDesc.length() != 0) {
								subAddDesc.append(", ");
							}
							subAddDesc.append(context.getString(R.string.Trip_S_WaterTank_T));
							subAddDesc.append(": ");
							subAddDesc.append(sWaterTank);
						}
						if (!sFuelTank.equals("")) {
							if (subAddDesc.length() != 0) {
								subAddDesc.append(", ");
							}
							subAddDesc.append(context.getString(R.string.Trip_S_FuelTank_T));
							subAddDesc.append(": ");
							subAddDesc.append(sFuelTank);
						}
						if (subAddDesc.length() != 0) {
							addDesc.append(" | ");
							addDesc.append(subAddDesc);
							subAddDesc.setLength(0);
						}
						if (addDesc.length() != 0) {
							// Boat, crew and boat-data groups are appended after " // ". Example:
							// "desc // ID: 7 // <boat> | <crew> | <boat data>".
							tripDesc += " // " + addDesc;
						}
					}
					destGpx.append(tripDesc);
					destGpx.append("</desc>\n");
				}
				tripCursor.close();
				destGpx.append("<time>");
				// create absolute date/time string (UTC)
				destGpx.append(NavFormat.formatIsoTime(System.currentTimeMillis(), ""));
				destGpx.append("</time>\n");
				destGpx.append("</metadata>\n");

				// get all routes
				String selectSql = "SELECT * FROM routes ORDER BY id ASC";
				if (!getAllRoutes) {
					selectSql = "SELECT * FROM routes WHERE id=" + routeId + " LIMIT 1";
				}
				Cursor routesCursor = database.rawQuery(selectSql, null);
				// routesCursorCount counts every row, saved or not, and trip_loops counts every
				// row too. So the trip summary further down is written only when the last row of
				// the cursor is itself a saved route.
				int routesCursorCount = routesCursor.getCount();

				// Track type 2 opens a single trk named after the trip. Each route then adds only
				// a trkseg.
				if (export_route_points == 2) {
					destTrk.append("<trk>\n");
					destTrk.append("<name>");
					destTrk.append(tripName);
					destTrk.append("</name>\n");
					destTrk.append("<desc>");
					destTrk.append(tripDesc);
					destTrk.append("</desc>\n");
				}
				if (routesCursor.moveToFirst()) {
					String tripStartZone = "";
					String tripEndTZone = "";
					long tripDuration = 0L;
					long tripEngineTime = 0L;
					long tripStartTime = 0L;
					long tripEndTime = 0L;
					double tripDistance = 0.0;
					double tripEngineDistance = 0.0;
					double tripStartLng = 0.0;
					double tripStartLat = 0.0;
					double tripEndLng = 0.0;
					double tripEndLat = 0.0;
					int trip_loops = 0;
					int routeNo = 0;
					int tripWaypoints = 0;
					int tripTrackpoints = 0;
					float tripMaxSpeed = 0.0F;
					float routeMaxSpeed = 0.0F;
					do {
						trip_loops++;
						// is a 'last waypoint time' set?
						// it gets set when the values of this route are
						// saved to the database
						long checkTime = routesCursor.getLong(routesCursor.getColumnIndex("last_wp_time"));
						// Rows with no last waypoint time produce nothing at all: no header, no
						// points, and they do not count in routeNo.
						if (checkTime > 0L) {
							routeNo++;
							// Trip totals are collected only when the trip summary is wanted.
							// Start values come from the first saved route. End values are
							// overwritten each time, so they finish on the last saved route.
							if (gpx_exp_trip_data) {
								// get trip duration data
								if (routeNo == 1) {
									tripStartTime = routesCursor.getLong(routesCursor.getColumnIndex("starttime"));
									tripStartZone = routesCursor.getString(routesCursor.getColumnIndex("starttzone"));
									tripStartLng = routesCursor.getDouble(routesCursor.getColumnIndex("start_wp_lng"));
									tripStartLat = routesCursor.getDouble(routesCursor.getColumnIndex("start_wp_lat"));
								}
								tripEndTime = routesCursor.getLong(routesCursor.getColumnIndex("last_wp_time"));
								tripEndTZone = routesCursor.getString(routesCursor.getColumnIndex("last_wp_tzone"));
								tripEndLng = routesCursor.getDouble(routesCursor.getColumnIndex("last_wp_lng"));
								tripEndLat = routesCursor.getDouble(routesCursor.getColumnIndex("last_wp_lat"));
								// This sums each route's own duration, so gaps between routes are
								// left out. Example: routes from 10:00 to 12:00 and 14:00 to 15:00
								// give 3 h active, while end minus start gives 5 h.
								tripDuration += routesCursor.getLong(routesCursor.getColumnIndex("last_wp_time"))
										- routesCursor.getLong(routesCursor.getColumnIndex("starttime"));
								tripDistance += routesCursor.getDouble(routesCursor.getColumnIndex("dist"));
								tripEngineDistance += routesCursor.getDouble(routesCursor.getColumnIndex("ext_s_dist_engine"));
								tripEngineTime += routesCursor.getLong(routesCursor.getColumnIndex("ext_s_engine_time"));
								tripWaypoints += routesCursor.getInt(routesCursor.getColumnIndex("wp_count"));
								tripTrackpoints += routesCursor.getInt(routesCursor.getColumnIndex("tp_count"));
								routeMaxSpeed = routesCursor.getFloat(routesCursor.getColumnIndex("max_speed"));
								if (routeMaxSpeed > tripMaxSpeed) {
									tripMaxSpeed = routeMaxSpeed;
								}
							}

							String routeName = escapeXml(routesCursor.getString(routesCursor.getColumnIndex("name")));
							String routeDesc = escapeXml(routesCursor.getString(routesCursor.getColumnIndex("desc"))
									.replace("\n", " | "));
							if (isExport && !onlyWps) {
								StringBuilder addDesc = new StringBuilder();
								StringBuilder subAddDesc = new StringBuilder();
								StringBuilder subAddDesc1 = new StringBuilder();
								String routeSFuel = escapeXml(routesCursor.getString(routesCursor.getColumnIndex("s_fuel")));
								String routeSWater = escapeXml(routesCursor.getString(routesCursor.getColumnIndex("s_water")));
								// mapping routes s-checked to translateable db values
								String routeInsChecks = NavFormat.mapOrderedNames(
										routesCursor.getString(routesCursor.getColumnIndex("s_checked")),
										context.getResources().getStringArray(R.array.route_s_DB_Checks),
										context.getResources().getStringArray(R.array.route_s_R_Checks));
								if (!routeSFuel.equals("")) {
									subAddDesc.append(context.getString(R.string.Routes_Fuel_short));
									subAddDesc.append(": ");
									subAddDesc.append(routeSFuel);
								}
								if (!routeSWater.equals("")) {
									if (subAddDesc.length() != 0) {
										subAddDesc.append(", ");
									}
									subAddDesc.append(context.getString(R.string.Routes_Water_short));
									subAddDesc.append(": ");
									subAddDesc.append(routeSWater);
								}
								if (subAddDesc.length() != 0) {
									addDesc.append(subAddDesc);
								}
								if (!routeInsChecks.equals("")) {
									subAddDesc1.append(context.getString(R.string.Routes_Checks_short));
									subAddDesc1.append(": ");
									subAddDesc1.append(routeInsChecks);
								}
								if (subAddDesc1.length() != 0) {
									if (addDesc.length() != 0) {
										addDesc.append(" | ");
									}
									addDesc.append(subAddDesc1);
								}
								if (addDesc.length() != 0) {
									// The " // " separator is added only when the route already
									// has a description.
									if (!routeDesc.equals("")) {
										routeDesc += " // ";
									}
									routeDesc += addDesc;
								}
							}

							// route or track header
							StringBuilder destRt = new StringBuilder();
							// Waypoint modes write no route or track markup, so destRt stays
							// empty.
							if (!getAllWaypoints) {
								if (export_route_points < 2) {
									if (export_route_points == 0) {
										destRt.append("<rte>\n");
									} else {
										destRt.append("<trk>\n");
									}
									destRt.append("<name>");
									destRt.append(routeName);
									destRt.append("</name>\n");
									destRt.append("<desc>");
									destRt.append(routeDesc);
									destRt.append("</desc>\n");
									if (export_route_points == 1) {
										destRt.append("<trkseg>\n");
									}
								} else {
									destRt.append("<trkseg>\n");
								}
							}

							// number of points with a time stamp
							Cursor countCursor = database.rawQuery("SELECT count(*) FROM "
									+ LogDbHelper.tableNameForId(routesCursor.getInt(routesCursor.getColumnIndex("id")))
									+ " WHERE time > 0", null);
							countCursor.moveToFirst();
							int cnt = countCursor.getInt(0);
							countCursor.close();

							// getting all points belonging to this route
							String pointsSql = "SELECT * FROM "
									+ LogDbHelper.tableNameForId(routesCursor.getInt(routesCursor.getColumnIndex("id")))
									+ " ORDER BY id ASC";
							// exporting only one waypoint
							if (getOneWaypoint) {
								// Only the route given by routeId is in the cursor here, so this
								// reads a single point from that route's table.
								pointsSql = "SELECT * FROM "
										+ LogDbHelper.tableNameForId(routesCursor.getInt(routesCursor.getColumnIndex("id")))
										+ " WHERE id=" + idSelected + " LIMIT 1";
							}
							Cursor routeCursor = database.rawQuery(pointsSql, null);
							// This counts all rows, timed or not. It is shown as the trackpoint
							// count only when it exceeds cnt. In single-waypoint mode it is 0 or
							// 1.
							int localRouteWaypoints = routeCursor.getCount();
							if (routeCursor.moveToFirst()) {
								long lastWpTime = 0L;
								double oldLng = 0.0;
								double routeDistance = 0.0;
								double lastWpLng = 0.0;
								double lastWpLat = 0.0;
								// distance since the last exported waypoint, negative until the first one
								double distLastWp = -1.0;
								int pointNo = 0;
								int waypointNo = 0;
								double oldLat = 0.0;
								do {
									double routeLat = routeCursor.getDouble(routeCursor.getColumnIndex("lat"));
									double routeLng = routeCursor.getDouble(routeCursor.getColumnIndex("lng"));
									long routeTime = routeCursor.getLong(routeCursor.getColumnIndex("time"));
									pointNo++;
									// Distance filter. A move of 25 m (0.025 km) or less between
									// untimed points is ignored, and the reference point stays
									// where it was. Timestamped points and the last row always
									// count. Example: untimed points 10 m apart: the 2nd (10 m)
									// and 3rd (20 m from the reference) add nothing, and the 4th
									// (30 m) adds 30 m. Every point is still written to the GPX;
									// only the distance sums are filtered.
									if (pointNo > 1) {
										double d = NavFormat.distanceKm(oldLat, oldLng, routeLat, routeLng);
										// every 25 meters or every trackpoint or the last point
										if (d > 0.025 || routeTime > 0L || routeCursor.isLast()) {
											if (distLastWp >= 0.0) {
												distLastWp += d;
											}
											routeDistance += d;
											oldLat = routeLat;
											oldLng = routeLng;
										}
									} else {
										oldLat = routeLat;
										oldLng = routeLng;
									}

									// start a gpx segment string
									StringBuilder destMpLatLng = new StringBuilder();
									destMpLatLng.append("lat=\"");
									destMpLatLng.append(String.valueOf(routeLat));
									destMpLatLng.append("\" ");
									destMpLatLng.append("lon=\"");
									destMpLatLng.append(String.valueOf(routeLng));
									destMpLatLng.append("\">");
									if (routeTime > 0L) {
										destMpLatLng.append("<time>");
										destMpLatLng.append(NavFormat.formatIsoTime(routeTime,
												routeCursor.getString(routeCursor.getColumnIndex("tzone"))));
										destMpLatLng.append("</time>\n");
										// Numbers timestamped points from 1 to cnt in table order.
										waypointNo++;
									}

									// route or track point
									if (!getAllWaypoints) {
										if (export_route_points == 0) {
											destRt.append("<rtept ");
										} else {
											destRt.append("<trkpt ");
										}
										destRt.append(destMpLatLng);
										// Only timestamped points get a name and a description.
										// Untimed points carry just position.
										if (routeTime > 0L) {
											if (gpx_exp_routepoint_number) {
												destRt.append("<name>");
												if (export_route_points == 0) {
													destRt.append("RP ");
												} else {
													destRt.append("TP ");
												}
												destRt.append(String.valueOf(waypointNo));
												destRt.append("</name>\n");
											}
											if (gpx_exp_routepoint_data) {
												destRt.append("<desc>");
												destRt.append(NavFormat.formatDateTime(routeTime,
														routeCursor.getString(routeCursor.getColumnIndex("tzone")),
														timeFormat, false, true, false));
												destRt.append(" | ");
												destRt.append(context.getString(R.string.Position));
												destRt.append(": ");
												String[] formattedCoords = NavFormat.formatCoordinates(routeLat, routeLng, coordFormat, dateTimeUnit, false);
												destRt.append(formattedCoords[0]);
												if (!formattedCoords[1].equals("")) {
													destRt.append(" / ");
													destRt.append(formattedCoords[1]);
												}

												// speed, heading, distance, time -> last lap
												if (waypointNo > 1) {
													double d = NavFormat.distanceKm(lastWpLat, lastWpLng, routeLat, routeLng);
													// This is in the same units as the time column and
													// is passed straight to the average-speed formatter.
													long lapDuration = routeTime - lastWpTime;
													destRt.append(" | ");
													if (isExport) {
														destRt.append(context.getString(R.string.IE_lastHeading));
													} else {
														destRt.append(context.getString(R.string.IE_lastDirection));
													}
													destRt.append(": ");
													destRt.append(NavFormat.formatBearing(lastWpLat, lastWpLng, routeLat, routeLng));
													destRt.append(" | ");
													destRt.append(context.getString(R.string.IE_lastDistance));
													destRt.append(": ");
													destRt.append(NavFormat.formatDistance(d, speedUnit, dateTimeUnit));
													destRt.append(" | ");
													destRt.append(context.getString(R.string.IE_lastSpeed));
													destRt.append(": ");
													destRt.append(NavFormat.formatSpeedAvg(d, lapDuration, speedUnit));
													destRt.append(" | ");
													// total distance
													destRt.append(context.getString(R.string.IE_Rep_Dist_Route));
													destRt.append(": ");
													// The running total uses the same 25 m filtered sum
													// as above, up to this point.
													destRt.append(NavFormat.formatDistance(routeDistance, speedUnit, dateTimeUnit));
												}
												destRt.append("</desc>\n");
												lastWpTime = routeTime;
												lastWpLat = routeLat;
												lastWpLng = routeLng;
											}
										}
										if (export_route_points == 0) {
											destRt.append("</rtept>\n");
										} else {
											destRt.append("</trkpt>\n");
										}
									}

									// Add waypoint to gpx
									if (routeTime > 0L && !onlyWps) {
										// A timestamped point becomes a wpt if it is dedicated, if
										// waypoints are being exported, or if it is the first or
										// last timestamped point of the route.
										if ((routeCursor.getInt(routeCursor.getColumnIndex("wp_dedicated")) > 0)
												|| getAllWaypoints || waypointNo == 1 || waypointNo == cnt) {
											destWp.append("<wpt ");
											destWp.append(destMpLatLng);
											destWp.append("<name>");
											// The trip name prefix goes only on the first wpt of
											// the first saved route, and only when all routes are
											// exported.
											if (gpx_exp_trip_name && waypointNo == 1
													&& (routeNo == 1 && getAllRoutes && !getAllWaypoints)) {
												destWp.append(tripName);
												destWp.append(" //// ");
											}
											// The route name prefix goes on the first wpt of each
											// route, outside waypoint modes.
											if (gpx_exp_route_name && waypointNo == 1 && !getAllWaypoints) {
												destWp.append(routeName);
												destWp.append(" //// ");
											}
											destWp.append(escapeXml(routeCursor.getString(routeCursor.getColumnIndex("name"))));
											destWp.append("</name>\n");
											destWp.append("<desc>");
											if (gpx_exp_trip_desc && waypointNo == 1 && routeNo == 1 && getAllRoutes
													&& !getAllWaypoints) {
												destWp.append(tripDesc);
												destWp.append(" //// ");
											}
											if (gpx_exp_route_desc && waypointNo == 1 && !getAllWaypoints) {
												destWp.append(routeDesc);
												destWp.append(" //// ");
											}
											destWp.append(NavFormat.formatDateTime(routeTime,
													routeCursor.getString(routeCursor.getColumnIndex("tzone")),
													timeFormat, false, true, false));
											if (gpx_exp_wp_data) {
												destWp.append(" | ");
												destWp.append(context.getString(R.string.Position));
												destWp.append(": ");
												String[] formattedCoords1 = NavFormat.formatCoordinates(routeLat, routeLng, coordFormat, dateTimeUnit, false);
												destWp.append(formattedCoords1[0]);
												if (!formattedCoords1[1].equals("")) {
													destWp.append(" / ");
													destWp.append(formattedCoords1[1]);
												}
												// distance last waypoint/entry
												if (distLastWp >= 0.0) {
													destWp.append(" | ");
													if (getAllWaypoints) {
														destWp.append(context.getString(R.string.IE_Rep_DistLast_Waypoint));
													} else {
														destWp.append(context.getString(R.string.IE_Rep_DistLast_Entry));
													}
													destWp.append(": ");
													destWp.append(NavFormat.formatDistance(distLastWp, speedUnit, dateTimeUnit));
												}
											}
											if (isExport) {
												// 1 marks an engine start and -1 an engine stop. Any
												// other value adds nothing.
												if (routeCursor.getInt(routeCursor.getColumnIndex("ext_s_switch_engine")) == 1) {
													destWp.append(" // ");
													destWp.append(context.getString(R.string.ENGINE_START));
												} else if (routeCursor.getInt(routeCursor.getColumnIndex("ext_s_switch_engine")) == -1) {
													destWp.append(" // ");
													destWp.append(context.getString(R.string.ENGINE_STOP));
												}
												StringBuilder sailsDesc = new StringBuilder();
												StringBuilder tmpDesc = new StringBuilder();
												StringBuilder tmpDesc1 = new StringBuilder();
												StringBuilder weatherDesc = new StringBuilder();
												String wpForeSail = routeCursor.getString(routeCursor.getColumnIndex("s_foresail"));
												String wpMainSail = routeCursor.getString(routeCursor.getColumnIndex("s_mainsail"));
												String wpWindDirection = routeCursor.getString(routeCursor.getColumnIndex("s_winddir"));
												String wpWindStrength = routeCursor.getString(routeCursor.getColumnIndex("s_windstr"));
												String wpWindStrBft = routeCursor.getString(routeCursor.getColumnIndex("s_windstrb"));
												String wpSeaState = routeCursor.getString(routeCursor.getColumnIndex("s_seastate"));
												String wpCloudAge = routeCursor.getString(routeCursor.getColumnIndex("s_cloudage"));
												String wpWeather = routeCursor.getString(routeCursor.getColumnIndex("s_weather"));
												String wpTemp = routeCursor.getString(routeCursor.getColumnIndex("s_temp"));
												String wpPres = routeCursor.getString(routeCursor.getColumnIndex("s_pres"));
												if (!wpForeSail.equals("")) {
													tmpDesc.append(context.getString(R.string.WP_s_fore_sail_short));
													tmpDesc.append(" ");
													String[] foreSailReals = NavFormat.getForeSailNames(context, foreSaiSpanish);
													tmpDesc.append(NavFormat.translateList(escapeXml(wpForeSail),
															context.getResources().getStringArray(R.array.wp_s_DB_ForeSail),
															foreSailReals));
												}
												if (!wpMainSail.equals("")) {
													if (tmpDesc.length() != 0) {
														tmpDesc.append(" / ");
													}
													tmpDesc.append(context.getString(R.string.WP_s_mainsail_short));
													tmpDesc.append(" ");
													String[] mainSailReals = context.getResources().getStringArray(R.array.wp_s_R_MainSail);
													tmpDesc.append(NavFormat.translateList(escapeXml(wpMainSail),
															context.getResources().getStringArray(R.array.wp_s_DB_MainSail),
															mainSailReals));
												}
												if (tmpDesc.length() != 0) {
													sailsDesc.append(tmpDesc);
												}
												if (!wpWindDirection.equals("")) {
													// The stored value is looked up in the DB array and
													// its index is used in the display array. Both
													// arrays must have the same order and length, and
													// the stored value must be one of the DB entries.
													tmpDesc1.append(context.getResources().getStringArray(R.array.wp_s_R_WindDir)[NavFormat.indexOfString(context
															.getResources().getStringArray(R.array.wp_s_DB_WindDir),
															wpWindDirection)]);
												}
												if (!wpWindStrength.equals("")) {
													if (tmpDesc1.length() != 0) {
														tmpDesc1.append(" ");
													}
													// The false flag selects the wind-strength names and
													// true the Beaufort names. windSpanish picks the
													// language variant.
													tmpDesc1.append(NavFormat.getWindStrings(context, windSpanish, false)[NavFormat.indexOfString(context
															.getResources().getStringArray(R.array.wp_s_DB_WindStr), wpWindStrength)]);
												}
												if (!wpWindStrBft.equals("")) {
													if (tmpDesc1.length() != 0) {
														tmpDesc1.append(" - ");
													}
													tmpDesc1.append(NavFormat.getWindStrings(context, windSpanish, true)[NavFormat.indexOfString(context
															.getResources().getStringArray(R.array.wp_s_DB_WindStrB), wpWindStrBft)]);
												}
												if (!wpSeaState.equals("")) {
													if (tmpDesc1.length() != 0) {
														tmpDesc1.append(", ");
													}
													tmpDesc1.append(context.getString(R.string.WP_s_sea));
													tmpDesc1.append(" ");
													tmpDesc1.append(context.getResources().getStringArray(R.array.wp_s_R_SeaState)[NavFormat.indexOfString(context
															.getResources().getStringArray(R.array.wp_s_DB_SeaState),
															wpSeaState)]);
												}
												if (tmpDesc1.length() != 0) {
													if (sailsDesc.length() != 0) {
														sailsDesc.append(" | ");
													}
													sailsDesc.append(tmpDesc1);
												}
												if (!wpCloudAge.equals("")) {
													weatherDesc.append(context.getResources().getStringArray(R.array.wp_s_R_Cloudage)[NavFormat.indexOfString(
															context.getResources().getStringArray(R.array.wp_s_DB_Cloudage),
															wpCloudAge)]);
												}
												if (!wpWeather.equals("")) {
													if (weatherDesc.length() != 0) {
														weatherDesc.append(", ");
													}
													weatherDesc.append(context.getResources().getStringArray(R.array.wp_s_R_Weather)[NavFormat.indexOfString(
															context.getResources().getStringArray(R.array.wp_s_DB_Weather),
															wpWeather)]);
												}
												if (!wpTemp.equals("")) {
													if (weatherDesc.length() != 0) {
														weatherDesc.append(", ");
													}
													// degrees Fahrenheit
													if (tempUnit == 1) {
														weatherDesc.append(NavFormat.toFahrenheit(wpTemp));
														weatherDesc.append(" °F");
													// degrees Celsius
													} else {
														weatherDesc.append(NavFormat.roundNumericString(wpTemp));
														weatherDesc.append(" °C");
													}
												}
												if (!wpPres.equals("")) {
													if (weatherDesc.length() != 0) {
														weatherDesc.append(", ");
													}
													weatherDesc.append(wpPres);
													weatherDesc.append(" hPa");
												}
												if (weatherDesc.length() != 0) {
													if (sailsDesc.length() != 0) {
														sailsDesc.append(" | ");
													}
													sailsDesc.append(weatherDesc);
												}
												if (sailsDesc.length() != 0) {
													destWp.append(" // ");
													destWp.append(sailsDesc);
												}
											}
											// The " // " separator is written even when the point
											// has no description.
											destWp.append(" // ");
											destWp.append(escapeXml(routeCursor.getString(routeCursor.getColumnIndex("desc"))
													.replace("\n", " | ")));
											String photos = routeCursor.getString(routeCursor.getColumnIndex("photos"));
											if (!photos.equals("")) {
												destWp.append(" // ");
												destWp.append(context.getString(R.string.WP_photo_photos));
												destWp.append(": ");
												StringBuilder allPhotoFiles = new StringBuilder();
												ArrayList<String> photosArray = new ArrayList<String>(
														Arrays.asList(photos.split("\\s*,\\s*")));
												for (int i4 = 0; i4 < photosArray.size(); i4++) {
													if (allPhotoFiles.length() != 0) {
														allPhotoFiles.append(", ");
													}
													allPhotoFiles.append(PhotoUtils.buildFileName(photosArray.get(i4), 0));
												}
												destWp.append(allPhotoFiles);
											}

											// route data at the last waypoint of the route
											if (gpx_exp_route_data && (waypointNo == cnt && !getAllWaypoints)) {
												destWp.append(" //// ");
												destWp.append(context.getString(R.string.IE_RouteData));
												destWp.append(" | ");

												// start time
												long routeStartTime = routesCursor.getLong(routesCursor.getColumnIndex("starttime"));
												String routeStartZone = routesCursor.getString(routesCursor.getColumnIndex("starttzone"));
												destWp.append(context.getString(R.string.Starttime));
												destWp.append(": ");
												destWp.append(NavFormat.formatDateTime(routeStartTime, routeStartZone, timeFormat, false,
														true, false));
												destWp.append(" | ");

												// last waypoint
												long routeEndTime = routesCursor.getLong(routesCursor.getColumnIndex("last_wp_time"));
												String routeEndTZone = routesCursor.getString(routesCursor.getColumnIndex("last_wp_tzone"));
												destWp.append(context.getString(R.string.Last_Waypoint));
												destWp.append(": ");
												destWp.append(NavFormat.formatDateTime(routeEndTime, routeEndTZone, timeFormat, false,
														true, false));
												destWp.append(" | ");
												// Duration, distance and speeds appear only when the
												// end is after the start. Otherwise only the point
												// counts are written.
												if (routeEndTime > routeStartTime) {
													// duration
													long duration = routeEndTime - routeStartTime;
													destWp.append(context.getString(R.string.Duration));
													destWp.append(": ");
													destWp.append(NavFormat.formatDuration(duration, dateTimeUnit, false));
													destWp.append(" | ");

													// distance
													double dist = routesCursor.getDouble(routesCursor.getColumnIndex("dist"));
													destWp.append(context.getString(R.string.Distance));
													destWp.append(": ");
													destWp.append(NavFormat.formatDistance(dist, speedUnit, dateTimeUnit));
													destWp.append(" | ");

													// speed av
													destWp.append(context.getString(R.string.Speed_Av));
													destWp.append(": ");
													destWp.append(NavFormat.formatSpeedAvg(dist, duration, speedUnit));
													destWp.append(" | ");

													// speed max
													destWp.append(context.getString(R.string.Speed_Max));
													destWp.append(": ");
													destWp.append(NavFormat.formatSpeedFloat(
															routesCursor.getFloat(routesCursor.getColumnIndex("max_speed")), speedUnit));
													destWp.append(" | ");

													// no of waypoints
													destWp.append(context.getString(R.string.NoWaypoints));
													destWp.append(": ");
													destWp.append(String.valueOf(cnt));
													destWp.append(" | ");
													if (localRouteWaypoints > cnt) {
														// no of trackpoints
														destWp.append(context.getString(R.string.NoTrackpoints));
														destWp.append(": ");
														destWp.append(String.valueOf(localRouteWaypoints));
														destWp.append(" | ");
													}

													if (isExport) {
														// distance/duration under sail/engine
														double boatDistanceEngine = routesCursor.getDouble(routesCursor.getColumnIndex("ext_s_dist_engine"));
														long boatTimeEngine = routesCursor.getLong(routesCursor.getColumnIndex("ext_s_engine_time"));
														destWp.append(context.getString(R.string.Distance_Sail));
														destWp.append(": ");
														// Sail values are the total minus the engine values.
														// Example: 20 km total with 6 km under engine gives
														// 14 km under sail, over the route duration minus
														// engine time.
														double boatDistanceSail = dist - boatDistanceEngine;
														destWp.append(NavFormat.formatDistance(boatDistanceSail, speedUnit, dateTimeUnit));
														destWp.append(" / ");
														destWp.append(NavFormat.formatSpeedAvg(boatDistanceSail, duration - boatTimeEngine, speedUnit));
														destWp.append(" | ");
														destWp.append(context.getString(R.string.Distance_Engine));
														destWp.append(": ");
														destWp.append(NavFormat.formatDistance(boatDistanceEngine, speedUnit, dateTimeUnit));
														destWp.append(" / ");
														destWp.append(NavFormat.formatSpeedAvg(boatDistanceEngine, boatTimeEngine, speedUnit));
														destWp.append(" | ");
														destWp.append(context.getString(R.string.Engine_Time));
														destWp.append(": ");
														destWp.append(NavFormat.formatDuration(boatTimeEngine, dateTimeUnit, true));
														destWp.append(" | ");
													}
												} else {
													// no of waypoints
													destWp.append(context.getString(R.string.NoWaypoints));
													destWp.append(": ");
													destWp.append(String.valueOf(cnt));
													destWp.append(" | ");
													if (localRouteWaypoints > cnt) {
														// no of trackpoints
														destWp.append(context.getString(R.string.NoTrackpoints));
														destWp.append(": ");
														destWp.append(String.valueOf(localRouteWaypoints));
														destWp.append(" | ");
													}
												}

												// start lat & lon
												double routeStartLng = routesCursor.getDouble(routesCursor.getColumnIndex("start_wp_lng"));
												double routeStartLat = routesCursor.getDouble(routesCursor.getColumnIndex("start_wp_lat"));
												destWp.append(context.getString(R.string.Start_Position));
												destWp.append(": ");
												String[] formattedCoords2 = NavFormat.formatCoordinates(routeStartLat, routeStartLng, coordFormat, dateTimeUnit, false);
												destWp.append(formattedCoords2[0]);
												if (!formattedCoords2[1].equals("")) {
													destWp.append(" / ");
													destWp.append(formattedCoords2[1]);
												}
												destWp.append(" | ");

												// end lat & lon
												double routeEndLng = routesCursor.getDouble(routesCursor.getColumnIndex("last_wp_lng"));
												double routeEndLat = routesCursor.getDouble(routesCursor.getColumnIndex("last_wp_lat"));
												destWp.append(context.getString(R.string.Last_Position));
												destWp.append(": ");
												String[] formattedCoords3 = NavFormat.formatCoordinates(routeEndLat, routeEndLng, coordFormat, dateTimeUnit, false);
												destWp.append(formattedCoords3[0]);
												if (!formattedCoords3[1].equals("")) {
													destWp.append(" / ");
													destWp.append(formattedCoords3[1]);
												}
											}

											// trip data at the last waypoint of the last route
											if (getAllRoutes && gpx_exp_trip_data && (trip_loops == routesCursorCount
													&& (waypointNo == cnt && !getAllWaypoints))) {
												destWp.append(" //// ");
												destWp.append(context.getString(R.string.IE_TripData));
												destWp.append(" | ");

												// trip start time
												destWp.append(context.getString(R.string.Starttime));
												destWp.append(": ");
												destWp.append(NavFormat.formatDateTime(tripStartTime, tripStartZone, timeFormat, false, true,
														false));
												destWp.append(" | ");

												// trip end time
												destWp.append(context.getString(R.string.Last_Waypoint));
												destWp.append(": ");
												destWp.append(NavFormat.formatDateTime(tripEndTime, tripEndTZone, timeFormat, false, true,
														false));
												destWp.append(" | ");

												// trip duration
												destWp.append(context.getString(R.string.Duration));
												destWp.append(": ");
												// This is wall-clock span from the first route's
												// start to the last route's end, including gaps
												// between routes.
												destWp.append(NavFormat.formatDuration(tripEndTime - tripStartTime, dateTimeUnit, false));
												destWp.append(" | ");

												// total active duration of all routes
												destWp.append(context.getString(R.string.Active_Duration));
												destWp.append(": ");
												destWp.append(NavFormat.formatDuration(tripDuration, dateTimeUnit, true));
												destWp.append(" | ");

												// total distance of all routes
												destWp.append(context.getString(R.string.Distance));
												destWp.append(": ");
												destWp.append(NavFormat.formatDistance(tripDistance, speedUnit, dateTimeUnit));
												destWp.append(" | ");

												// total speed av all
												destWp.append(context.getString(R.string.Speed_Av));
												destWp.append(": ");
												destWp.append(NavFormat.formatSpeedAvg(tripDistance, tripDuration, speedUnit));
												destWp.append(" | ");

												// total speed max all routes
												destWp.append(context.getString(R.string.Speed_Max));
												destWp.append(": ");
												destWp.append(NavFormat.formatSpeedFloat(tripMaxSpeed, speedUnit));
												destWp.append(" | ");

												// no of routes
												destWp.append(context.getString(R.string.NoRoutes));
												destWp.append(": ");
												destWp.append(String.valueOf(routeNo));
												destWp.append(" | ");

												// total no of waypoints
												destWp.append(context.getString(R.string.NoWaypoints));
												destWp.append(": ");
												destWp.append(String.valueOf(tripWaypoints));
												destWp.append(" | ");

												// Trackpoints are listed only when there are more of
												// them than waypoints.
												if (tripTrackpoints > tripWaypoints) {
													// total no trackpoints (incl. wp)
													destWp.append(context.getString(R.string.NoTrackpoints));
													destWp.append(": ");
													destWp.append(String.valueOf(tripTrackpoints));
													destWp.append(" | ");
												}

												if (isExport) {
													// total distance/duration under sail
													destWp.append(context.getString(R.string.Distance_Sail));
													destWp.append(": ");
													// Same split as for routes: trip distance minus
													// engine distance, over active duration minus engine
													// time.
													double tripSailDistance = tripDistance - tripEngineDistance;
													destWp.append(NavFormat.formatDistance(tripSailDistance, speedUnit, dateTimeUnit));
													destWp.append(" / ");
													destWp.append(NavFormat.formatSpeedAvg(tripSailDistance, tripDuration - tripEngineTime, speedUnit));
													destWp.append(" | ");

													// total distance/duration under engine
													destWp.append(context.getString(R.string.Distance_Engine));
													destWp.append(": ");
													destWp.append(NavFormat.formatDistance(tripEngineDistance, speedUnit, dateTimeUnit));
													destWp.append(" / ");
													destWp.append(NavFormat.formatSpeedAvg(tripEngineDistance, tripEngineTime, speedUnit));
													destWp.append(" | ");

													// total duration under engine
													destWp.append(context.getString(R.string.Engine_Time));
													destWp.append(": ");
													destWp.append(NavFormat.formatDuration(tripEngineTime, dateTimeUnit, true));
													destWp.append(" | ");
												}

												// start lat & lon trip
												destWp.append(context.getString(R.string.Start_Position));
												destWp.append(": ");
												String[] formattedCoords4 = NavFormat.formatCoordinates(
														tripStartLat, tripStartLng, coordFormat, dateTimeUnit, false);
												destWp.append(formattedCoords4[0]);
												if (!formattedCoords4[1].equals("")) {
													destWp.append(" / ");
													destWp.append(formattedCoords4[1]);
												}
												destWp.append(" | ");

												// end lat & lon trip
												destWp.append(context.getString(R.string.Last_Position));
												destWp.append(": ");
												String[] formattedCoords5 = NavFormat.formatCoordinates(
														tripEndLat, tripEndLng, coordFormat, dateTimeUnit, false);
												destWp.append(formattedCoords5[0]);
												if (!formattedCoords5[1].equals("")) {
													destWp.append(" / ");
													destWp.append(formattedCoords5[1]);
												}
											}
											destWp.append("</desc>\n");
											destWp.append("</wpt>\n");
											// Restarts the distance measured toward the next
											// written wpt.
											distLastWp = 0.0;
										}
									}
								} while (routeCursor.moveToNext());
							}
							routeCursor.close();

							// close route or track segment
							if (!getAllWaypoints) {
								if (export_route_points == 0) {
									destRt.append("</rte>\n");
								} else {
									destRt.append("</trkseg>\n");
								}
								if (export_route_points == 1) {
									destRt.append("</trk>\n");
								}
								// destTrk collects rte elements as well as tracks.
								destTrk.append(destRt);
							}
						}
					} while (routesCursor.moveToNext());
				}
				routesCursor.close();
				database.setTransactionSuccessful();

				// close track
				if (export_route_points == 2) {
					destTrk.append("</trk>\n");
				}
				// This is set only when every read succeeded. Otherwise the database error message
				// is returned and no file is written.
				dataRead = true;
			} catch (Exception e) {
				fileCreated[1] = context.getString(R.string.IE_Could_not_get_Data_from_Database);
			} finally {
				database.endTransaction();
			}

			if (dataRead) {
				// concatenate waypoints and routes/tracks and close gpx file
				destGpx.append(destWp);
				destWp.setLength(0);
				// In waypoint modes destTrk is dropped. With track type 2 it holds only the trk
				// header opened above, which has no segments.
				if (!getAllWaypoints) {
					destGpx.append(destTrk);
					destTrk.setLength(0);
				}
				destGpx.append("</gpx>\n");
				try {
					String exp_filename = gpxFileName(context, database, routeId,
							idSelected, mode, tripIdForGpxExport);
					String dir = getGpxDirectory();
					String fileWithPath = joinPath(dir, exp_filename);
					File exportDir = new File(dir);
					// The result of mkdirs is not used. canWrite below decides whether a file is
					// written.
					if (!exportDir.exists()) {
						exportDir.mkdirs();
					}

					// real writing to card
					if (exportDir.canWrite()) {
						File file = new File(exportDir, exp_filename);
						FileWriter filewriter = new FileWriter(file);
						// FileWriter uses the platform default charset, which is UTF-8 on Android
						// and matches the XML declaration.
						BufferedWriter out = new BufferedWriter(filewriter, 8192);
						out.append(destGpx);
						out.flush();
						out.close();
						fileCreated[0] = "true";
						fileCreated[1] = String.format(
								context.getString(R.string.IE_Save_to_Xfile_ok),
								exp_filename);
						fileCreated[2] = fileWithPath;
						fileCreated[4] = exp_filename;
						// The new file is passed to PhotoUtils.scanFile with its full path.
						PhotoUtils.scanFile(context, fileWithPath);
					} else {
						fileCreated[1] = (context
								.getString(R.string.IE_Could_not_write_GPX_file));
					}
				} catch (Exception e) {
					fileCreated[1] = (context
							.getString(R.string.IE_Could_not_write_GPX_file));
				}
			}
		}
		// On any failure the result still holds "false" and the last error message.
		return fileCreated;
	}
}
