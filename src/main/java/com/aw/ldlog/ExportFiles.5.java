package com.aw.ldlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.aw.ldlogFree.R;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;

// KML / KMZ export of routes, waypoints and the trip.
public class ExportFiles {

	// KML

	// export data as KML or KMZ
	// args:   photoSize 0 = no media, 2 = optimized, 3 = thumbnail
	public static String[] exportKml(final Context context, final SQLiteDatabase logDb, final int routeId, final int wpId, final String dataToStore,
			final int widthHeight, final boolean storeAsKMZ, int photoSize, final String speedUnit, final int distUnit, final int coordFormat, final int timeFormat,
			final int sailForeSailName, final int sailBoatMode, final int sailTemp, final boolean sailMode) {

		// what to include
		boolean media;
		boolean thumbs;
		if (photoSize > 0) {
			thumbs = (photoSize == 3);
			media = true;
		} else {
			thumbs = false;
			media = false;
		}
		// widthHeight 1 drops the "All Waypoints" list. 3 keeps only the paths (no tracks means no
		// event placemarks). 4 is events mode. Any other value keeps everything.
		boolean wpt = (widthHeight != 1);
		final boolean tracks;
		if (widthHeight == 3) {
			// no waypoints
			photoSize = 0;
			thumbs = false;
			media = false;
			wpt = false;
			tracks = false;
		} else {
			tracks = true;
		}
		final boolean events;
		if (widthHeight == 4) {
			// events
			photoSize = 0;
			events = true;
			thumbs = false;
			wpt = false;
			media = false;
		} else {
			events = false;
		}

		// photo names for the KMZ archive
		final ArrayList<String> foto = new ArrayList<String>();

		// settings
		boolean paramsKML_T_R = false; // add route info to the last waypoint
		boolean paramsKML_T_T = false; // add trip info to the last waypoint
		try {
			final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			paramsKML_T_R = sp.getBoolean("kml_kmz_exp_route_data", false);
			paramsKML_T_T = sp.getBoolean("kml_kmz_exp_trip_data", false);
		} catch (final Exception e) {
		}

		// Events mode always adds both route and trip info to the last waypoint, whatever the
		// settings say.
		if (events) {
			paramsKML_T_R = true;
			paramsKML_T_T = true;
		}

		final String ls2 = "--------" + "<br />";
		final String systemTxt;
		if (storeAsKMZ)
			systemTxt = context.getString(R.string.IE_Export_to_KMZ_failed);
		else
			systemTxt = context.getString(R.string.IE_Export_to_KML_failed);

		// Result: [0] "true" or "false", [1] message, [2] full path, [3] type "KML", "KMZ" or
		// "KMZwithImages", [4] file name. It starts as a failure with the generic message, and
		// only a written file sets [0] to "true".
		final String[] line = { "false", systemTxt, "", "", "" };
		String photosPath = "";

		// what to store?
		boolean singleRoute = false;
		boolean idAllWP = false;
		boolean useIDasType = false;
		// Any other value exports all routes. "exportWaypoints" implies a single route, and
		// "exportWaypoint" implies a single route and all-waypoints mode.
		if (dataToStore.equals("exportRoute")) {
			// single route
			singleRoute = true;
		} else if (dataToStore.equals("exportWaypoints")) {
			// all waypoints of a route
			singleRoute = true;
			idAllWP = true;
		} else if (dataToStore.equals("exportWaypoint")) {
			// single waypoint
			singleRoute = true;
			idAllWP = true;
			useIDasType = true;
		}

		// app version
		String appVersion = "?";
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			final String packageName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).packageName;
		} catch (final Exception e) {
		}

		// app Name
		final String appName = context.getString(R.string.app_name);

		// credits for the document
		String htmlCredits = "<br/><hr style=\"height:1px; border: 0px; border-bottom: 1px solid " + "#C0C0C0" + "; text-align:left;margin-left:0;\" />";
		htmlCredits = htmlCredits + "<span style=\"color:#C0C0C0\">";
		htmlCredits = htmlCredits + context.getString(R.string.IE_created_by);
		htmlCredits = htmlCredits + " <a href=\"http://logbook.example\" style=\"color:#C0C0C0\">";
		htmlCredits = htmlCredits + context.getString(R.string.app_name);
		htmlCredits = htmlCredits + "</a></span><br /><br />";

		// credits for the description of the first and last waypoint
		String htmlCreditsEnd = "<span class=\"hideFromStyled\"><br/><br/>-------------------------<br />";
		htmlCreditsEnd = htmlCreditsEnd + context.getString(R.string.IE_created_by);
		htmlCreditsEnd = htmlCreditsEnd + " ";
		htmlCreditsEnd = htmlCreditsEnd + context.getString(R.string.app_name);
		htmlCreditsEnd = htmlCreditsEnd + " (http://logbook.example)</span>";

		// start
		final StringBuilder sbConst = new StringBuilder();

		final StringBuilder sbRoute = new StringBuilder();
		final StringBuilder sbTrip = new StringBuilder();
		final StringBuilder sbTrip2 = new StringBuilder();

		// KML Header
		sbConst.append(buildKmlHeader(appName, appVersion, tracks, storeAsKMZ, htmlCredits, media, thumbs, wpt, idAllWP, singleRoute, sailMode));

		// open inner folders?
		if (idAllWP == false)
			sbConst.append("<open>1</open>");

		// With no database the default failure array is returned and no file is written.
		if (logDb != null) {

			// All reads run in one transaction. It is marked successful only after every route was
			// read, and it is ended in finally on every path.
			logDb.beginTransaction();

			// records from routes
			String sQuery = "SELECT * FROM routes ORDER BY id ASC";
			boolean hasData;
			try {

				if (singleRoute) {
					sQuery = "SELECT * FROM routes WHERE id=" + routeId + " LIMIT 1";
				}

				final Cursor crsRoutes = logDb.rawQuery(sQuery, null);
				// Counts every route row, including routes skipped below for having no waypoints.
				// routeCount == routesNo is therefore true only on the last cursor row, and trip
				// info is attached only if that row has waypoints.
				final int routesNo = crsRoutes.getCount();

				// if there are records store them all
				if (crsRoutes.moveToFirst()) {

					final String[] emptyPair = { "", "" };

					// trip info
					StringBuilder sbTripInfo = new StringBuilder();

					// trip name
					String sRouteKMLDescription;

					// photos folder of the trip
					String photosFolder;

					// The trip is always the row with id 1. Without it the photo folder and trip
					// name stay empty, so no photo path is built.
					final Cursor journeyCursor2 = logDb.rawQuery("SELECT * FROM trip WHERE id=1" + " LIMIT 1", null);
					if (journeyCursor2.moveToFirst()) {

						photosFolder = journeyCursor2.getString(journeyCursor2.getColumnIndex("trip_id"));
						sRouteKMLDescription = escapeXml(journeyCursor2.getString(journeyCursor2.getColumnIndex("name")));

						// Trip info goes into the header only when all routes are exported. For a
						// single route sbTripInfo stays empty.
						if (singleRoute == false) {
							// add Trip info to Header
							final StringBuilder[] sbs = buildTripSummary(context, journeyCursor2, crsRoutes, sailMode, timeFormat, speedUnit, distUnit, coordFormat);
							final StringBuilder sbTrip1 = sbs[0];
							sbTripInfo = sbs[1];
							sbConst.append(sbTrip1);
							// The content has already been copied into sbConst, so clearing it
							// loses nothing.
							sbTrip1.setLength(0);
						}
					} else {
						photosFolder = "";
						sRouteKMLDescription = "";
					}
					journeyCursor2.close();

					// In events mode with all routes, one event folder and one paths folder span
					// every route. They are closed once after the loop.
					if (widthHeight == 4 && singleRoute == false) {
						// add Event Folder
						sbTrip.append("<Folder>");
						sbTrip.append("<name>");
						sbTrip.append(sRouteKMLDescription);
						sbTrip.append(" - ");
						sbTrip.append("Event Waypoints");
						sbTrip.append("</name>\n");
						// add Paths Folder
						sbTrip2.append("<Folder>");
						sbTrip2.append("<name>");
						sbTrip2.append(sRouteKMLDescription);
						sbTrip2.append(" - ");
						sbTrip2.append("Paths");
						sbTrip2.append("</name>\n");
					}

					// create photo path
					if (storeAsKMZ && photosFolder.equals("") == false) {
						// Example: trip folder "7" gives .../photos/trip_7 plus thumbs for size 3
						// or optimized for size 2. Other sizes use the trip folder itself.
						photosPath = Environment.getExternalStorageDirectory().getAbsolutePath() + getAppPath() + "/photos";
						photosPath = photosPath + "/trip_" + photosFolder;
						if (thumbs)
							photosPath = photosPath + "//thumbs";
						else if (photoSize == 2)
							photosPath = photosPath + "//optimized";
					}

					// trip totals
					long sumXTime = 0;
					double sumXDist = 0;
					double sumXDistS = 0;
					double sumXDistEngine = 0;

					// go to first
					crsRoutes.moveToFirst();
					int routeCount = 0;
					do {
						// Incremented before the skip check so routeCount follows the cursor
						// position and can match routesNo.
						routeCount++;

						// routes without waypoints are skipped
						if (crsRoutes.getLong(crsRoutes.getColumnIndex("last_wp_time")) > 0) {

							final String sRouteName = escapeXml(crsRoutes.getString(crsRoutes.getColumnIndex("name")));

							// event folder
							if (widthHeight == 4 && singleRoute) {
								// add Event Folder
								sbTrip.append("<Folder>\n");
								sbTrip.append("<name>");
								sbTrip.append(sRouteName);
								sbTrip.append(" - ");
								sbTrip.append("Event Waypoints");
								sbTrip.append("</name>\n");
								// add Paths Folder
								sbTrip2.append("<Folder>\n");
								sbTrip2.append("<name>");
								sbTrip2.append(sRouteName);
								sbTrip2.append(" - ");
								sbTrip2.append("Paths");
								sbTrip2.append("</name>\n");
							}

							final String routeSTimeXF = escapeXml(NavFormat.formatIsoTime(crsRoutes.getLong(crsRoutes.getColumnIndex("starttime")),
									crsRoutes.getString(crsRoutes.getColumnIndex("starttzone"))));
							final String routeETimeXF = escapeXml(NavFormat.formatIsoTime(crsRoutes.getLong(crsRoutes.getColumnIndex("last_wp_time")),
									crsRoutes.getString(crsRoutes.getColumnIndex("last_wp_tzone"))));

							// create Info
							final StringBuilder sbRouteInfo = new StringBuilder();
							final int sWPtps = crsRoutes.getInt(crsRoutes.getColumnIndex("wp_count"));
							final int sTPtps = crsRoutes.getInt(crsRoutes.getColumnIndex("tp_count"));
							final String sWPtpsStr = String.valueOf(sWPtps);
							final String sTPtpsStr = String.valueOf(sTPtps);

							sbRouteInfo.append("");
							sbRouteInfo.append("");

							final long routeSTime = crsRoutes.getLong(crsRoutes.getColumnIndex("starttime"));
							final String routeSTimeZone = crsRoutes.getString(crsRoutes.getColumnIndex("starttzone"));

							sbRouteInfo.append(context.getString(R.string.Starttime) + ":" + " ");
							sbRouteInfo.append(NavFormat.formatDateTime(routeSTime, routeSTimeZone, timeFormat, false, true, false));
							sbRouteInfo.append("<br />");

							final long routeETime = crsRoutes.getLong(crsRoutes.getColumnIndex("last_wp_time"));
							final String routeETimeZone = crsRoutes.getString(crsRoutes.getColumnIndex("last_wp_tzone"));

							sbRouteInfo.append(context.getString(R.string.Last_Waypoint) + ":" + " ");
							sbRouteInfo.append(NavFormat.formatDateTime(routeETime, routeETimeZone, timeFormat, false, true, false));
							sbRouteInfo.append("<br />");

							// end wp?
							if (routeETime > routeSTime) {

								sbRouteInfo.append("");
								final long duration = (routeETime - routeSTime);
								sbRouteInfo.append(context.getString(R.string.Duration) + ":" + " ");
								sbRouteInfo.append(NavFormat.formatDuration(duration, speedUnit, false));
								sbRouteInfo.append("<br />");

								// distance
								final double dist = crsRoutes.getDouble(crsRoutes.getColumnIndex("dist"));
								sumXDist += dist;
								sbRouteInfo.append(context.getString(R.string.Distance) + ":" + " ");
								sbRouteInfo.append(NavFormat.formatDistance(dist, distUnit, speedUnit));
								sbRouteInfo.append("<br />");
								sbRouteInfo.append(context.getString(R.string.Speed_Av) + ":" + " ");
								sbRouteInfo.append(NavFormat.formatSpeedAvg(dist, duration, distUnit));
								sbRouteInfo.append("<br />");
								sbRouteInfo.append(context.getString(R.string.Speed_Max) + ":" + " ");
								final float mSpeed = crsRoutes.getFloat(crsRoutes.getColumnIndex("max_speed"));
								sbRouteInfo.append(NavFormat.formatSpeedFloat(mSpeed, distUnit));
								sbRouteInfo.append("<br />");

								sbRouteInfo.append(context.getString(R.string.NoWaypoints) + ":" + " ");
								sbRouteInfo.append(sWPtpsStr);
								sbRouteInfo.append("<br />");
								// Trackpoints are listed only when there are more of them than
								// waypoints.
								if (sTPtps > sWPtps) {
									sbRouteInfo.append("");
									sbRouteInfo.append(context.getString(R.string.NoTrackpoints) + ":" + " ");
									sbRouteInfo.append(sTPtpsStr);
									sbRouteInfo.append("<br />");
								}

								// sailmode ?
								if (sailMode) {
									// total dist using sail vs engine
									final double engineDist = crsRoutes.getDouble(crsRoutes.getColumnIndex("ext_s_dist_engine"));
									// Example: 12.0 km total and 3.5 km engine gives 8.5 km sail.
									final double sailDist = dist - engineDist;
									// add to routes sum
									sumXDistS += sailDist;
									sumXDistEngine += engineDist;
									final long engineTime = crsRoutes.getLong(crsRoutes.getColumnIndex("ext_s_engine_time"));
									sbRouteInfo.append("");
									sbRouteInfo.append(context.getString(R.string.Distance_Sail) + ":" + " ");
									sbRouteInfo.append(NavFormat.formatDistance(sailDist, distUnit, speedUnit));
									sbRouteInfo.append(" / ");
									// for total time
									sumXTime = sumXTime + engineTime;
									// Sail time is the rest of the route duration. Example: 5 h
									// route with 1 h engine gives 4 h at the sail distance.
									final long sailTime = (duration - engineTime);
									sbRouteInfo.append(NavFormat.formatSpeedAvg(sailDist, sailTime, distUnit));
									sbRouteInfo.append("<br />");

									sbRouteInfo.append(context.getString(R.string.Distance_Engine) + ":" + " ");
									sbRouteInfo.append(NavFormat.formatDistance(engineDist, distUnit, speedUnit));
									sbRouteInfo.append(" / ");
									sbRouteInfo.append(NavFormat.formatSpeedAvg(engineDist, engineTime, distUnit));
									sbRouteInfo.append("<br />");

									if (singleRoute == false) {
										sbRouteInfo.append(context.getString(R.string.Engine_Time_single_and_trip));
									} else {
										sbRouteInfo.append(context.getString(R.string.Engine_Time));
									}
									sbRouteInfo.append(":" + " ");
									sbRouteInfo.append(NavFormat.formatDuration(engineTime, speedUnit, true));

									if (singleRoute == false) {
										sbRouteInfo.append(" [");
										sbRouteInfo.append(NavFormat.formatDuration(sumXTime, speedUnit, true));
										sbRouteInfo.append("]");
									}
									sbRouteInfo.append("<br />");

								}

							} else {
								sbRouteInfo.append("");
								sbRouteInfo.append(context.getString(R.string.NoWaypoints) + ":" + " ");
								sbRouteInfo.append(sWPtpsStr);
								sbRouteInfo.append("<br />");
								if (sTPtps > sWPtps) {
									sbRouteInfo.append("");
									sbRouteInfo.append(context.getString(R.string.NoTrackpoints) + ":" + " ");
									sbRouteInfo.append(sTPtpsStr);
									sbRouteInfo.append("<br />");
								}
							}
							sbRouteInfo.append("");
							final double sLngStart = crsRoutes.getDouble(crsRoutes.getColumnIndex("start_wp_lng"));
							final double sLatStart = crsRoutes.getDouble(crsRoutes.getColumnIndex("start_wp_lat"));
							sbRouteInfo.append(context.getString(R.string.Start_Position) + ":" + " ");
							final String[] sCoordsXF = NavFormat.formatCoordinates(sLatStart, sLngStart, coordFormat, speedUnit, false);
							sbRouteInfo.append(sCoordsXF[0]);
							if (sCoordsXF[1].equals("") == false) {
								sbRouteInfo.append(" / ");
								sbRouteInfo.append(sCoordsXF[1]);
							}
							sbRouteInfo.append("<br />");

							final double sLngEnd = crsRoutes.getDouble(crsRoutes.getColumnIndex("last_wp_lng"));
							final double sLatEnd = crsRoutes.getDouble(crsRoutes.getColumnIndex("last_wp_lat"));
							sbRouteInfo.append(context.getString(R.string.Last_Position) + ":" + " ");
							final String[] sCoordsXE = NavFormat.formatCoordinates(sLatEnd, sLngEnd, coordFormat, speedUnit, false);
							sbRouteInfo.append(sCoordsXE[0]);
							if (sCoordsXE[1].equals("") == false) {
								sbRouteInfo.append(" / ");
								sbRouteInfo.append(sCoordsXE[1]);
							}
							sbRouteInfo.append("<br />");

							// Cumulative trip distance up to and including this route, not the
							// trip total.
							if (singleRoute == false && routeETime > routeSTime) {
								sbRouteInfo.append("");
								sbRouteInfo.append(context.getString(R.string.IE_Rep_Dist_Trip) + ":" + " ");
								sbRouteInfo.append(NavFormat.formatDistance(sumXDist, distUnit, speedUnit));
								sbRouteInfo.append("<br />");
								if (sailMode) {
									sbRouteInfo.append("");
									sbRouteInfo.append(context.getString(R.string.IE_Rep_Dist_Trip_add_sailmode) + ":" + " ");
									sbRouteInfo.append(" (");
									sbRouteInfo.append(NavFormat.formatDistance(sumXDistS, distUnit, speedUnit));
									sbRouteInfo.append(" / ");
									sbRouteInfo.append(NavFormat.formatDistance(sumXDistEngine, distUnit, speedUnit));
									sbRouteInfo.append(")");
									sbRouteInfo.append("<br />");
								}
							}

							sbRouteInfo.append("");

							// fuel, water and checks
							if (sailMode) {

								final StringBuilder sbRouteSETC = new StringBuilder();
								final String sRouteS_Fuel = escapeXml(crsRoutes.getString(crsRoutes.getColumnIndex("s_fuel")));
								final String sRouteS_Water = escapeXml(crsRoutes.getString(crsRoutes.getColumnIndex("s_water")));
								// convert using array+array
								final String sRouteS_Checked = NavFormat.mapOrderedNames(crsRoutes.getString(crsRoutes.getColumnIndex("s_checked")),
										context.getResources().getStringArray(R.array.route_s_DB_Checks), context.getResources().getStringArray(R.array.route_s_R_Checks));
								if (sRouteS_Fuel.equals("") == false || sRouteS_Water.equals("") == false || sRouteS_Checked.equals("") == false) {
									sbRouteSETC.append("");

									if (sRouteS_Fuel.equals("") == false) {
										sbRouteSETC.append("");
										sbRouteSETC.append(context.getString(R.string.Route_S_Fuel_T) + ":" + " ");
										sbRouteSETC.append(sRouteS_Fuel);
										sbRouteSETC.append("<br />");
									}
									if (sRouteS_Water.equals("") == false) {
										sbRouteSETC.append("");
										sbRouteSETC.append(context.getString(R.string.Route_S_Water_T) + ":" + " ");
										sbRouteSETC.append(sRouteS_Water);
										sbRouteSETC.append("<br />");
									}
									if (sRouteS_Checked.equals("") == false) {
										sbRouteSETC.append("");
										sbRouteSETC.append(context.getString(R.string.Route_S_Checks_T) + ":" + " ");
										sbRouteSETC.append(sRouteS_Checked);
										sbRouteSETC.append("<br />");
									}
									sbRouteSETC.append("");

									sbRouteInfo.append(ls2);
									sbRouteInfo.append(sbRouteSETC);
								}
							}

							sbRouteInfo.append(ls2);

							// notes
							sbRouteInfo.append(escapeHtmlWithBreaks(crsRoutes.getString(crsRoutes.getColumnIndex("desc"))));

							final StringBuilder sbRouteSub = new StringBuilder();
							final StringBuilder sbRouteIcon = new StringBuilder();
							final StringBuilder sbWPs = new StringBuilder();
							final StringBuilder sbOpenEventPathFolder = new StringBuilder();
							final StringBuilder sbLogLineBackground = new StringBuilder();
							final StringBuilder sbLogLine = new StringBuilder();
							final StringBuilder sbPlacemarkEnd = new StringBuilder();
							final StringBuilder sbLogLineSail = new StringBuilder();
							final StringBuilder sbLogLineEngine = new StringBuilder();
							final StringBuilder sbMediaContent = new StringBuilder();

							// A single-waypoint export skips the route header; the waypoint name
							// is written instead.
							if (useIDasType == false) {
								// For a single route no sub folder is opened, so the name, time
								// span and description belong to the document itself.
								// Correspondingly, no folder is closed at the end of the route.
								if (singleRoute == false) {
									// open sub folder
									sbRouteSub.append("<Folder>");
									sbRouteSub.append("<open>1</open>");
								}
								sbRouteSub.append("<name>");
								sbRouteSub.append(sRouteName);
								sbRouteSub.append("</name>");
								sbRouteSub.append("<TimeSpan>");
								sbRouteSub.append("<begin>");
								sbRouteSub.append(routeSTimeXF);
								sbRouteSub.append("</begin>");
								sbRouteSub.append("<end>");
								sbRouteSub.append(routeETimeXF);
								sbRouteSub.append("</end>");
								sbRouteSub.append("</TimeSpan>");
								if (singleRoute == false) {
									sbRouteSub.append("<styleUrl>" + "#routeInfo" + "</styleUrl>");
								}
								sbRouteSub.append("<description><![CDATA[");
								sbRouteSub.append(sbRouteInfo);
								sbRouteSub.append("]]></description>\n");
							}

							sbRouteIcon.append("<Folder>");
							sbRouteIcon.append("<name>");
							sbRouteIcon.append("All Waypoints");
							sbRouteIcon.append("</name>\n");
							// Outside events mode each route gets its own event and paths folders.
							// In events mode the shared ones are used.
							if (events == false) {
								// In all-waypoints mode no event folder is opened, and none is
								// closed after the loop.
								if (idAllWP == false) {
									sbWPs.append("<Folder>");
									sbWPs.append("<name>");
									sbWPs.append("Event Waypoints");
									sbWPs.append("</name>\n");
								}
								sbOpenEventPathFolder.append("<Folder>");
								sbOpenEventPathFolder.append("<name>");
								sbOpenEventPathFolder.append("Paths");
								sbOpenEventPathFolder.append("</name>\n");
							}

							// The background line is drawn with order 0, under the coloured path
							// with order 1.
							sbLogLineBackground.append("<Placemark>");
							sbLogLineBackground.append("<name>");
							sbLogLineBackground.append("Path Background");
							sbLogLineBackground.append("</name>");
							sbLogLineBackground.append("<styleUrl>" + "#pathBackground" + "</styleUrl>");
							sbLogLineBackground.append("<LineString>");
							sbLogLineBackground.append("<gx:drawOrder>0</gx:drawOrder>");
							sbLogLineBackground.append("<tessellate>1</tessellate>");
							sbLogLineBackground.append("<coordinates>");

							// closes every path placemark
							sbPlacemarkEnd.append("</coordinates>");
							sbPlacemarkEnd.append("</LineString>");
							sbPlacemarkEnd.append("</Placemark>\n");

							// In sail mode these two builders only hold the opening markup. It is
							// copied into sbLogLine each time the engine state changes, so one
							// route can yield several alternating sail and engine placemarks.
							if (sailMode) {
								sbLogLineSail.append("<Placemark>");
								sbLogLineSail.append("<name>");
								if (events && singleRoute == false) {
									sbLogLineSail.append(sRouteName);
									sbLogLineSail.append(" - ");
								}
								sbLogLineSail.append("Path Sail");
								sbLogLineSail.append("</name>");
								sbLogLineSail.append("<styleUrl>" + "#pathSail" + "</styleUrl>");
								sbLogLineSail.append("<LineString>");
								sbLogLineSail.append("<gx:drawOrder>1</gx:drawOrder>");
								sbLogLineSail.append("<tessellate>1</tessellate>");
								sbLogLineSail.append("<coordinates>");
								sbLogLineEngine.append("<Placemark>");
								sbLogLineEngine.append("<name>");
								if (events && singleRoute == false) {
									sbLogLineEngine.append(sRouteName);
									sbLogLineEngine.append(" - ");
								}
								sbLogLineEngine.append("Path Engine");
								sbLogLineEngine.append("</name>");
								sbLogLineEngine.append("<styleUrl>" + "#pathEngine" + "</styleUrl>");
								sbLogLineEngine.append("<LineString>");
								sbLogLineEngine.append("<gx:drawOrder>1</gx:drawOrder>");
								sbLogLineEngine.append("<tessellate>1</tessellate>");
								sbLogLineEngine.append("<coordinates>");
							} else {
								sbLogLine.append("<Placemark>");
								sbLogLine.append("<name>");
								if (events && singleRoute == false) {
									sbLogLine.append(sRouteName);
									sbLogLine.append(" - ");
								}
								sbLogLine.append("Path");
								sbLogLine.append("</name>");
								sbLogLine.append("<styleUrl>" + "#pathNormal" + "</styleUrl>");
								sbLogLine.append("<LineString>");
								sbLogLine.append("<gx:drawOrder>1</gx:drawOrder>");
								sbLogLine.append("<tessellate>1</tessellate>");
								sbLogLine.append("<coordinates>");
							}

							// waypoint count
							final Cursor crsTrackPoints = logDb.rawQuery("SELECT count(*) FROM " + LogDbHelper.tableNameForId(crsRoutes.getInt(crsRoutes.getColumnIndex("id")))
									+ " WHERE time > 0", null);
							crsTrackPoints.moveToFirst();
							final int tPtsCount = crsTrackPoints.getInt(0);
							crsTrackPoints.close();

							String sQuery2 = "SELECT * FROM " + LogDbHelper.tableNameForId(crsRoutes.getInt(crsRoutes.getColumnIndex("id"))) + " ORDER BY id ASC";
							// individual WP
							if (useIDasType) {
								sQuery2 = "SELECT * FROM " + LogDbHelper.tableNameForId(crsRoutes.getInt(crsRoutes.getColumnIndex("id"))) + " WHERE id=" + wpId + " LIMIT 1";
							}

							final Cursor crsRecords = logDb.rawQuery(sQuery2, null);
							if (crsRecords.moveToFirst()) {

								double distSinceLastEntry = 0;
								double distPerRoute = 0;
								double distSailPerRoute = 0;
								double distEnginePerRoute = 0;
								double lastLat2T3s = 0; // position of the last waypoint
								double lastLng2T3s = 0;
								long lastTime = 0;
								// -1 means no event placemark with a distance block has been
								// written yet. It becomes 0 after the first one, then grows per
								// leg, so the "since last entry" distance is shown from the second
								// one on.
								double distSincePath = -1.0D;
								int counter = 0;
								int countWPs = 0;
								boolean engineState = false;
								boolean lastEngineState = false;
								int prevWPs = 0;
								double lastLat = 0;
								double lastLng = 0;

								do {

									final double lat = crsRecords.getDouble(crsRecords.getColumnIndex("lat"));
									final double lng = crsRecords.getDouble(crsRecords.getColumnIndex("lng"));
									final long time = crsRecords.getLong(crsRecords.getColumnIndex("time"));

									counter++;
									// Positions closer than 0.025 (about 25 m if distanceKm
									// returns kilometres) to the last counted position are
									// skipped, unless the row is a waypoint or the last row. The
									// anchor only moves when a step is counted, so jitter cannot
									// add up. Example: trackpoints 10 m apart count nothing until
									// one lies 30 m from the anchor, which then adds 0.03.
									if (counter > 1) {
										// tiny moves between trackpoints are not counted
										final double distLastPos = NavFormat.distanceKm(lastLat, lastLng, lat, lng);
										if (distLastPos > 0.025 || time > 0 || crsRecords.isLast()) {
											distSinceLastEntry += distLastPos;
											lastLat = lat;
											lastLng = lng;
										}
									} else {
										lastLat = lat;
										lastLng = lng;
									}

									// KML coordinate tuples are lng,lat,alt separated by spaces.
									// Example: "8.5,47.3,0 ".
									final StringBuilder sb2 = new StringBuilder();
									sb2.append(String.valueOf(lng));
									sb2.append(",");
									sb2.append(String.valueOf(lat));
									sb2.append(",0 ");

									// waypoints
									if (time > 0) {
										countWPs++;
										// The distance added at a waypoint is the leg since the
										// previous waypoint, so the first waypoint adds nothing.
										// The engine switch of this waypoint is applied only after
										// this, so the leg counts toward the state set at the
										// previous waypoint.
										if (countWPs > 1) {
											distPerRoute += distSinceLastEntry;
											if (distSincePath >= 0) {
												distSincePath += distSinceLastEntry;
											}
											if (sailMode) {
												if (engineState) {
													distEnginePerRoute += distSinceLastEntry;
												} else {
													distSailPerRoute += distSinceLastEntry;
												}
											}
										}

										if (sailMode) {
											// 1 starts the engine and -1 stops it. Other values
											// keep the current state.
											if (crsRecords.getInt(crsRecords.getColumnIndex("ext_s_switch_engine")) == 1) {
												engineState = true;
											} else if (crsRecords.getInt(crsRecords.getColumnIndex("ext_s_switch_engine")) == -1) {
												engineState = false;
											}

											// The first waypoint opens the first line in the state
											// it sets.
											if (countWPs == 1) {
												if (engineState) {
													sbLogLine.append(sbLogLineEngine);
												} else {
													sbLogLine.append(sbLogLineSail);
												}
												lastEngineState = engineState;
											}

											// On a state change the current point ends the old
											// line, the old placemark is closed and the new one
											// opened. The same point is then appended again below,
											// so both segments share it and the path has no gap.
											// No new line is opened at the last waypoint, which
											// would stay empty.
											if (engineState) {
												// was sailing before and not the last point: switch to engine line
												if (lastEngineState == false && countWPs < tPtsCount) {
													sbLogLine.append(sb2);
													sbLogLine.append(sbPlacemarkEnd);
													sbLogLine.append(sbLogLineEngine);
													lastEngineState = engineState;
												}
											} else if (lastEngineState && countWPs < tPtsCount) {
												// was using the engine before and not the last point: switch to sail line
												sbLogLine.append(sb2);
												sbLogLine.append(sbPlacemarkEnd);
												sbLogLine.append(sbLogLineSail);
												lastEngineState = engineState;
											}
										}

										final StringBuilder sbPlacemark = new StringBuilder();
										// time
										sbPlacemark.append("<TimeStamp><when>");
										sbPlacemark.append(NavFormat.formatIsoTime(time, crsRecords.getString(crsRecords.getColumnIndex("tzone"))));
										sbPlacemark.append("</when></TimeStamp>");

										// add coordinates
										sbPlacemark.append("<Point><coordinates>");
										sbPlacemark.append(sb2);
										sbPlacemark.append("</coordinates></Point>");

										// media content
										final StringBuilder sbRecords2B = new StringBuilder();

										// list all waypoints
										if (idAllWP == false && wpt) {

											sbRouteIcon.append("<Placemark>");
											sbRouteIcon.append(sbPlacemark);

											// name of wp
											sbRouteIcon.append("<name>");
											sbRouteIcon.append(NavFormat.formatDateTime(time, crsRecords.getString(crsRecords.getColumnIndex("tzone")), timeFormat, false, false, true));
											sbRouteIcon.append("</name>");

											sbRouteIcon.append("<styleUrl>" + "#wpIcon" + "</styleUrl>");

											// hide placemark
											if (crsRecords.getInt(crsRecords.getColumnIndex("wp_dedicated")) > 0 || countWPs == 1 || countWPs == tPtsCount) {
												sbRouteIcon.append("<visibility>0</visibility>");
											}

											// description
											sbRouteIcon.append("<description><![CDATA[");
											sbRouteIcon.append(NavFormat.formatDateTime(time, crsRecords.getString(crsRecords.getColumnIndex("tzone")), timeFormat, false, true, false));
											sbRouteIcon.append("<br />");

											final String[] coords = NavFormat.formatCoordinates(lat, lng, coordFormat, speedUnit, false);
											sbRouteIcon.append(coords[0]);
											if (coords[1].equals("") == false) {
												sbRouteIcon.append(" / ");
												sbRouteIcon.append(coords[1]);
											}
											sbRouteIcon.append("<br />");

											if (countWPs > 1) {
												sbRouteIcon.append(ls2);

												// Time since the previous waypoint, used for the leg
												// speed.
												final long wpDuration = (time - lastTime);

												// bearing
												if (sailMode) {
													sbRouteIcon.append(context.getString(R.string.IE_lastHeading));
												} else {
													sbRouteIcon.append(context.getString(R.string.IE_lastDirection));
												}
												sbRouteIcon.append(": ");
												// Bearing of the leg from the previous waypoint to
												// this one.
												sbRouteIcon.append(NavFormat.formatBearing(lastLat2T3s, lastLng2T3s, lat, lng));
												sbRouteIcon.append("<br />");

												sbRouteIcon.append(context.getString(R.string.IE_lastDistance));
												sbRouteIcon.append(": ");
												sbRouteIcon.append(NavFormat.formatDistance(distSinceLastEntry, distUnit, speedUnit));
												sbRouteIcon.append("<br />");

												sbRouteIcon.append(context.getString(R.string.IE_lastSpeed));
												sbRouteIcon.append(": ");
												sbRouteIcon.append(NavFormat.formatSpeedAvg(distSinceLastEntry, wpDuration, distUnit));
												sbRouteIcon.append("<br />");

												sbRouteIcon.append(context.getString(R.string.IE_Rep_Dist_Route));
												sbRouteIcon.append(": ");
												sbRouteIcon.append(NavFormat.formatDistance(distPerRoute, distUnit, speedUnit));
											}

											sbRouteIcon.append("]]></description>");
											sbRouteIcon.append("</Placemark>\n");
										}

										// event waypoints
										if (tracks) {

											final int wpDedicated = crsRecords.getInt(crsRecords.getColumnIndex("wp_dedicated"));
											// Event placemarks are written for dedicated
											// waypoints, the first and last waypoint, and every
											// waypoint in all-waypoints mode.
											if (wpDedicated > 0 || idAllWP || countWPs == 1 || countWPs == tPtsCount) {
												if (useIDasType) {
													sbWPs.append("<name>");
													sbWPs.append(escapeXml(crsRecords.getString(crsRecords.getColumnIndex("name"))));
													sbWPs.append("</name>\n");
												}
												sbWPs.append("<Placemark>");
												sbWPs.append(sbPlacemark);

												sbWPs.append("<name>");
												if (events && singleRoute == false && countWPs == 1) {
													// add route name as prefix
													sbWPs.append(sRouteName);
													sbWPs.append(" - ");
												}
												sbWPs.append(escapeXml(crsRecords.getString(crsRecords.getColumnIndex("name"))));
												if (countWPs == tPtsCount) {
													// Example: with both settings on the last route, the
													// name ends with " [Route & Trip Info]". Trip info
													// never applies to a single route.
													if ((paramsKML_T_R && idAllWP == false) || (paramsKML_T_T && routeCount == routesNo && singleRoute == false)) {
														final StringBuilder sbInfo = new StringBuilder();
														sbInfo.append(" [");
														if (paramsKML_T_R) {
															sbInfo.append("Route");
															if (paramsKML_T_T && routeCount == routesNo && singleRoute == false) {
																sbInfo.append(" & ");
															}
														}
														if (paramsKML_T_T && routeCount == routesNo && singleRoute == false) {
															sbInfo.append("Trip");
														}
														sbWPs.append(escapeXml(sbInfo.append(" Info]").toString()));
													}
												}
												sbWPs.append("</name>");
												sbWPs.append("<styleUrl>" + "#eventWpIcon" + "</styleUrl>");

												// description
												sbWPs.append("<description><![CDATA[");
												sbWPs.append(NavFormat.formatDateTime(time, crsRecords.getString(crsRecords.getColumnIndex("tzone")), timeFormat, false, true, false));
												sbWPs.append("<br />");
												final String[] sCoords9 = NavFormat.formatCoordinates(lat, lng, coordFormat, speedUnit, false);
												sbWPs.append(sCoords9[0]);
												if (sCoords9[1].equals("") == false) {
													sbWPs.append(" / ");
													sbWPs.append(sCoords9[1]);
												}
												sbWPs.append("<br />");

												// The distance block needs more than one waypoint in
												// the route and is left out for a single-waypoint
												// export.
												if (sWPtps > 1 && useIDasType == false) {
													sbWPs.append(ls2);
													sbWPs.append("");

													// direction to the next waypoint
													final int tmpPos = crsRecords.getPosition();
													while (crsRecords.moveToNext()) {
														if (crsRecords.getLong(crsRecords.getColumnIndex("time")) <= 0) {
															continue;
														}
														sbWPs.append("");
														if (sailMode) {
															sbWPs.append(context.getString(R.string.IE_Rep_heading_next_WP_short));
														} else {
															sbWPs.append(context.getString(R.string.IE_Rep_direction_next_WP_short));
														}
														sbWPs.append(":" + " ");
														sbWPs.append(NavFormat.formatBearing(lat, lng, crsRecords.getDouble(crsRecords.getColumnIndex("lat")),
																crsRecords.getDouble(crsRecords.getColumnIndex("lng"))));
														sbWPs.append("<br />");
														break;
													}
													crsRecords.moveToPosition(tmpPos);

													if (distSincePath >= 0) {
														sbWPs.append("");
														sbWPs.append(context.getString(R.string.IE_Rep_DistLast_Entry_short));
														sbWPs.append(":" + " ");
														sbWPs.append(NavFormat.formatDistance(distSincePath, distUnit, speedUnit));
														sbWPs.append("<br />");
													}

													// Route distance is shown from the second waypoint
													// on.
													if (prevWPs > 0) {
														sbWPs.append("");
														sbWPs.append(context.getString(R.string.IE_Rep_Dist_Route));
														sbWPs.append(":" + " ");
														sbWPs.append(NavFormat.formatDistance(distPerRoute, distUnit, speedUnit));
														sbWPs.append("<br />");
														if (sailMode) {
															sbWPs.append("");
															sbWPs.append(context.getString(R.string.IE_Rep_Dist_Route_add_sailmode));
															sbWPs.append(":" + " ");
															sbWPs.append(" (");
															sbWPs.append(NavFormat.formatDistance(distSailPerRoute, distUnit, speedUnit));
															sbWPs.append(" / ");
															sbWPs.append(NavFormat.formatDistance(distEnginePerRoute, distUnit, speedUnit));
															sbWPs.append(")");
															sbWPs.append("<br />");
														}
													}

													sbWPs.append("");
													// Restart the distance count at this event
													// placemark.
													distSincePath = 0.0D;
												}

												if (sailMode) {
													if (crsRecords.getInt(crsRecords.getColumnIndex("ext_s_switch_engine")) == 1) {
														sbWPs.append(ls2);
														sbWPs.append(context.getString(R.string.ENGINE_START));
														sbWPs.append("<br />");
													} else if (crsRecords.getInt(crsRecords.getColumnIndex("ext_s_switch_engine")) == -1) {
														sbWPs.append(ls2);
														sbWPs.append(context.getString(R.string.ENGINE_STOP));
														sbWPs.append("<br />");
													}

													final StringBuilder sbRecordsSETC = new StringBuilder();

													// case sensitive
													final String sTPS_ForeSail = crsRecords.getString(crsRecords.getColumnIndex("s_foresail"));
													final String sTPS_MainSail = crsRecords.getString(crsRecords.getColumnIndex("s_mainsail"));
													final String sTPS_WindDir = crsRecords.getString(crsRecords.getColumnIndex("s_winddir"));
													final String sTPS_WindStr = crsRecords.getString(crsRecords.getColumnIndex("s_windstr"));
													final String sTPS_WindStrB = crsRecords.getString(crsRecords.getColumnIndex("s_windstrb"));
													final String sTPS_SeaState = crsRecords.getString(crsRecords.getColumnIndex("s_seastate"));
													final String sTPS_Cloudage = crsRecords.getString(crsRecords.getColumnIndex("s_cloudage"));
													final String sTPS_Weather = crsRecords.getString(crsRecords.getColumnIndex("s_weather"));
													final String sTPS_Temp = crsRecords.getString(crsRecords.getColumnIndex("s_temp"));
													final String sTPS_Pres = crsRecords.getString(crsRecords.getColumnIndex("s_pres"));

													// any value set?
													if (sTPS_ForeSail.equals("") == false || sTPS_MainSail.equals("") == false || sTPS_WindDir.equals("") == false
															|| sTPS_WindStr.equals("") == false || sTPS_WindStrB.equals("") == false || sTPS_SeaState.equals("") == false
															|| sTPS_Cloudage.equals("") == false || sTPS_Weather.equals("") == false || sTPS_Temp.equals("") == false
															|| sTPS_Pres.equals("") == false) {
														sbRecordsSETC.append("");

														if (sTPS_ForeSail.equals("") == false) {
															sbRecordsSETC.append("");
															sbRecordsSETC.append(context.getString(R.string.WP_S_ForeSail_T) + ":" + " ");
															final String[] selectedTitlesforeSail = NavFormat.getForeSailNames(context, sailForeSailName);
															final String sTPS_R_ForeSail = NavFormat.translateList(escapeXml(sTPS_ForeSail),
																	context.getResources().getStringArray(R.array.wp_s_DB_ForeSail), selectedTitlesforeSail);
															sbRecordsSETC.append(sTPS_R_ForeSail);
															sbRecordsSETC.append("<br />");
														}
														if (sTPS_MainSail.equals("") == false) {
															sbRecordsSETC.append("");
															sbRecordsSETC.append(context.getString(R.string.WP_S_MainSail_T) + ":" + " ");
															final String[] langOptions = context.getResources().getStringArray(R.array.wp_s_R_MainSail);
															final String sTPS_R_MainSail = NavFormat.translateList(escapeXml(sTPS_MainSail),
																	context.getResources().getStringArray(R.array.wp_s_DB_MainSail), langOptions);
															sbRecordsSETC.append(sTPS_R_MainSail);
															sbRecordsSETC.append("<br />");
														}
														// wind direction
														if (sTPS_WindDir.equals("") == false) {
															sbRecordsSETC.append("");
															sbRecordsSETC.append(context.getString(R.string.WP_S_WindDir_T) + ":" + " ");
															final String[] langOptions = context.getResources().getStringArray(R.array.wp_s_R_WindDir);
															// Stored keys and label arrays are parallel, so the
															// index of the key picks the label.
															final int indexSWindDir = NavFormat.indexOfString(context.getResources().getStringArray(R.array.wp_s_DB_WindDir),
																	sTPS_WindDir);
															sbRecordsSETC.append(langOptions[indexSWindDir]);
															sbRecordsSETC.append("<br />");
														}
														// wind str
														if (sTPS_WindStr.equals("") == false) {
															sbRecordsSETC.append("");
															sbRecordsSETC.append(context.getString(R.string.WP_S_WindStr_T) + ":" + " ");
															// The wind labels depend on the boat mode. The same
															// index is looked up in the stored-key array.
															final String[] langOptions = NavFormat.getWindStrings(context, sailBoatMode, false);
															final int indexSWindStr = NavFormat.indexOfString(context.getResources().getStringArray(R.array.wp_s_DB_WindStr),
																	sTPS_WindStr);
															sbRecordsSETC.append(langOptions[indexSWindStr]);
															sbRecordsSETC.append("<br />");
														}
														// wind strb
														if (sTPS_WindStrB.equals("") == false) {
															sbRecordsSETC.append("");
															sbRecordsSETC.append(context.getString(R.string.WP_S_WindStrB_T) + ":" + " ");
															final String[] langOptions = NavFormat.getWindStrings(context, sailBoatMode, true);
															final int indexSWindStrB = NavFormat.indexOfString(context.getResources().getStringArray(R.array.wp_s_DB_WindStrB),
																	sTPS_WindStrB);
															sbRecordsSETC.append(langOptions[indexSWindStrB]);
															sbRecordsSETC.append("<br />");
														}
														// seastate
														if (sTPS_SeaState.equals("") == false) {
															sbRecordsSETC.append("");
															sbRecordsSETC.append(context.getString(R.string.WP_S_SeaState_T) + ":" + " ");
															final String[] langOptions = context.getResources().getStringArray(R.array.wp_s_D_SeaState);
															final int indexSeaState = NavFormat.indexOfString(context.getResources().getStringArray(R.array.wp_s_DB_SeaState),
																	sTPS_SeaState);
															sbRecordsSETC.append(langOptions[indexSeaState]);
															sbRecordsSETC.append("<br />");
														}
														// cloudage
														if (sTPS_Cloudage.equals("") == false) {
															sbRecordsSETC.append("");
															sbRecordsSETC.append(context.getString(R.string.WP_S_Cloudage_T) + ":" + " ");
															final String[] langOptions = context.getResources().getStringArray(R.array.wp_s_D_Cloudage);
															final int indexCloudage = NavFormat.indexOfString(context.getResources().getStringArray(R.array.wp_s_DB_Cloudage),
																	sTPS_Cloudage);
															sbRecordsSETC.append(langOptions[indexCloudage]);
															sbRecordsSETC.append("<br />");
														}
														// weather
														if (sTPS_Weather.equals("") == false) {
															sbRecordsSETC.append("");
															sbRecordsSETC.append(context.getString(R.string.WP_S_Weather_T) + ":" + " ");
															final String[] langOptions = context.getResources().getStringArray(R.array.wp_s_R_Weather);
															final int indexWeather = NavFormat.indexOfString(context.getResources().getStringArray(R.array.wp_s_DB_Weather),
																	sTPS_Weather);
															sbRecordsSETC.append(langOptions[indexWeather]);
															sbRecordsSETC.append("<br />");
														}
														// temp
														if (sTPS_Temp.equals("") == false) {
															sbRecordsSETC.append("");
															sbRecordsSETC.append(context.getString(R.string.WP_S_Temp_T));
															// 1 = Fahrenheit
															if (sailTemp == 1) {
																sbRecordsSETC.append(":" + " ");
																sbRecordsSETC.append(NavFormat.toFahrenheit(sTPS_Temp));
																sbRecordsSETC.append(" \u00B0F");
															} else {
																sbRecordsSETC.append(":" + " ");
																sbRecordsSETC.append(NavFormat.toCelsius(sTPS_Temp));
																sbRecordsSETC.append(" \u00B0C");
															}
															sbRecordsSETC.append("<br />");
														}
														// pressure
														if (sTPS_Pres.equals("") == false) {
															sbRecordsSETC.append("");
															sbRecordsSETC.append(context.getString(R.string.WP_S_Pres_T));
															sbRecordsSETC.append(":" + " ");
															sbRecordsSETC.append(sTPS_Pres);
															sbRecordsSETC.append(" hPa");
															sbRecordsSETC.append("<br />");
														}

														sbRecordsSETC.append("");
														sbWPs.append(ls2);
														sbWPs.append(sbRecordsSETC);
													}

												}

												// add desc
												final String sRecordsDesc = escapeHtmlWithBreaks(crsRecords.getString(crsRecords.getColumnIndex("desc")));
												if (sRecordsDesc.equals("") == false) {
													sbWPs.append(ls2);
													sbWPs.append(sRecordsDesc);
												}

												// add photos
												final String photosTxt = crsRecords.getString(crsRecords.getColumnIndex("photos"));
												if (media && photosTxt.equals("") == false) {

													if (sRecordsDesc.equals("") == false) {
														sbWPs.append("<br />");
													}

													sbWPs.append(ls2);
													sbWPs.append(context.getString(R.string.WP_photo_photos));
													sbWPs.append(":");
													sbWPs.append("<br />");

													// Photos are comma separated with optional spaces.
													// Example: "a.jpg , b.jpg" gives "a.jpg" and
													// "b.jpg".
													final ArrayList<String> elements = new ArrayList<String>(Arrays.asList(photosTxt.split("\\s*,\\s*")));
													for (int i = 0; i < elements.size(); i++) {

														sbWPs.append(buildPhotoHtml(context, photosFolder, elements.get(i), 1, 1));

														// list for file
														if (singleRoute)
															foto.add(PhotoUtils.addSizeToKmlPhotoName(elements.get(i), photoSize));
														// The media placemark uses mode 10 for KML and 11
														// for KMZ, at the chosen photo size.
														if (storeAsKMZ == false) {
															sbRecords2B.append(buildPhotoHtml(context, photosFolder, elements.get(i), 10, photoSize));
														} else {
															sbRecords2B.append(buildPhotoHtml(context, photosFolder, elements.get(i), 11, photoSize));
														}
														// Breaks go only between photos. Thumbnails get no
														// extra spacing in the media placemark.
														if (i < (elements.size() - 1)) {
															sbWPs.append("<br />");
															if (thumbs == false) {
																sbRecords2B.append("<br />");
																sbRecords2B.append("<br />");
															}
														}
													}
												}

												// Only the last waypoint of the route carries the
												// route info, and the trip info when this is the
												// last route row.
												if (countWPs == tPtsCount) {
													// route or trip info for the description of the last Placemark
													if (paramsKML_T_R && idAllWP == false) {
														sbWPs.append("<br/><br/><hr style=\"height:1px; border: 0px; border-bottom: 1px solid #000; text-align:left;margin-left:0;\" /><span style=\"display:none;\">---------------------<br /></span>");
														sbWPs.append("<i>");
														sbWPs.append(context.getString(R.string.Route_Caps));
														sbWPs.append("</i><br /><br />");
														sbWPs.append("<b>");
														sbWPs.append(sRouteName);
														sbWPs.append("</b><br /><br />");
														sbWPs.append(sbRouteInfo);
													}
													if (paramsKML_T_T && (routeCount == routesNo && singleRoute == false)) {
														sbWPs.append("<br/><br/><hr style=\"height:1px; border: 0px; border-bottom: 1px solid #000; text-align:left;margin-left:0;\" /><span style=\"display:none;\">---------------------<br /></span>");
														sbWPs.append("<i>");
														sbWPs.append(context.getString(R.string.Trip_Caps));
														sbWPs.append("</i><br /><br />");
														sbWPs.append("<b>");
														sbWPs.append(sRouteKMLDescription);
														sbWPs.append("</b><br /><br />");
														sbWPs.append(sbTripInfo);
													}
												}
												// The credits go only to the first and last
												// waypoint.
												if (countWPs == 1 || countWPs == tPtsCount) {
													// add html credit
													sbWPs.append(htmlCreditsEnd);
												}

												sbWPs.append("]]></description>");
												sbWPs.append("</Placemark>\n");

												// A photo placemark is added only if this waypoint
												// had photos and media is on.
												if (sbRecords2B.length() > 0) {
													// Placemark for the media
													sbMediaContent.append("<Placemark>");
													sbMediaContent.append(sbPlacemark);

													sbMediaContent.append("<name>");
													sbMediaContent.append(escapeXml(crsRecords.getString(crsRecords.getColumnIndex("name"))));
													sbMediaContent.append("</name>");

													sbMediaContent.append("<styleUrl>" + "#photoIcon" + "</styleUrl>");

													sbMediaContent.append("<Snippet>");
													sbMediaContent.append(NavFormat.formatDateTime(time, crsRecords.getString(crsRecords.getColumnIndex("tzone")), timeFormat, false, true, false));
													sbMediaContent.append("<br />");
													sbMediaContent.append(sCoords9[0]);
													if (sCoords9[1].equals("") == false) {
														sbMediaContent.append(" / ");
														sbMediaContent.append(sCoords9[1]);
													}
													sbMediaContent.append("</Snippet>");

													sbMediaContent.append("<description><![CDATA[");
													sbMediaContent.append(sbRecords2B);
													sbMediaContent.append("]]></description>");
													sbMediaContent.append("</Placemark>\n");
												}
											}

										}

										// Updated for every waypoint, whether or not a placemark
										// was written. Resetting distSinceLastEntry keeps it equal
										// to the distance between consecutive waypoints.
										prevWPs++;
										lastTime = time;
										lastLat2T3s = lat;
										lastLng2T3s = lng;
										distSinceLastEntry = 0.0D;
									}

									// build the lines
									if (idAllWP == false) {
										sbLogLine.append(sb2);
										sbLogLineBackground.append(sb2);
									}

								} while (crsRecords.moveToNext());
							}
							crsRecords.close();

							if (idAllWP == false) {
								if (events == false) {
									sbWPs.append("</Folder>\n");
									sbRouteIcon.append("</Folder>\n");
									sbRoute.append(sbRouteSub);
								}
							} else {
								// In all-waypoints mode the route header goes straight into the
								// document, left closed.
								sbRoute.append("<open>0</open>");
								sbRoute.append("<name>");
								sbRoute.append(sRouteName);
								sbRoute.append("</name>");
								sbRoute.append("<styleUrl>" + "#routeInfo" + "</styleUrl>");
								sbRoute.append("<description><![CDATA[");
								sbRoute.append(context.getString(R.string.All_Waypoints));
								sbRoute.append("]]></description>\n");
							}

							if (tracks) {
								if (idAllWP == false && wpt) {
									sbRoute.append(sbRouteIcon);
								}
								if (events == false) {
									sbRoute.append(sbWPs);
								} else {
									sbTrip.append(sbWPs);
								}
							}

							if (media) {
								if (sbMediaContent.length() > 0) {
									// add Photo Folder
									sbRoute.append("<Folder>");
									sbRoute.append("<name>Photos</name>\n");
									sbRoute.append(sbMediaContent);
									sbRoute.append("</Folder>\n");
								}
							}

							// paths
							if (idAllWP == false) {
								// StringBuilder.append returns the same builder, so sbPaths is
								// sbOpenEventPathFolder and sbLogLine gets its closing tags too.
								// In events mode sbOpenEventPathFolder is empty, so only the line
								// itself goes into the shared paths folder.
								final StringBuilder sbPaths = sbOpenEventPathFolder.append(sbLogLine.append(sbPlacemarkEnd));
								if (events == false) {
									// The background line is left out in events mode.
									sbPaths.append(sbLogLineBackground.append(sbPlacemarkEnd));
								}
								if (events == false) {
									sbRoute.append(sbPaths.append("</Folder>\n"));
								} else {
									sbTrip2.append(sbPaths);
								}
							}

							if (singleRoute == false) {
								// close route
								sbRoute.append("</Folder>\n");
							}
						}
					} while (crsRoutes.moveToNext());
				}

				crsRoutes.close();
				logDb.setTransactionSuccessful();
				hasData = true;

			} catch (final Exception e) {
				// Any exception while reading replaces the message. hasData stays false, so no
				// file is written.
				line[1] = context.getString(R.string.IE_Could_not_get_Data_from_Database);
				hasData = false;
			} finally {
				logDb.endTransaction();
			}

			if (hasData) {

				// In events mode the shared folders are closed here, once, after all routes.
				if (events == false) {
					sbConst.append(sbRoute);
					sbRoute.setLength(0);
				} else {
					// end event waypoints folder
					sbTrip.append("</Folder>\n");
					sbConst.append(sbTrip);
					sbTrip.setLength(0);
					// end paths folder
					sbTrip2.append("</Folder>\n");
					sbConst.append(sbTrip2);
					sbTrip2.setLength(0);
				}

				// KML root end
				final StringBuilder sbKml = sbConst.append("</Document>\n").append("</kml>\n");

				try {

					final String fileName = buildExportFileName(context, logDb, routeId, wpId, dataToStore, widthHeight, storeAsKMZ, photoSize);

					String dir = getKmlDirectory();

					String actFile = fileName;

					// For KMZ the KML is first written as doc.kml, the usual name of the main
					// document inside a KMZ archive, in the KMZ directory, and then zipped under
					// the real file name.
					if (storeAsKMZ) {
						actFile = "doc.kml";
						dir = getKmzDirectory();
					}

					// file
					final String finalFullName = joinPath(dir, actFile);

					// create directory if not exist
					final File destDir = new File(dir);
					if (destDir.exists() == false) {
						destDir.mkdirs();
					}

					// An unwritable directory gives the write-failure message and no file.
					if (destDir.canWrite()) {

						final File saveFile = new File(destDir, actFile);
						final FileWriter fileWriter = new FileWriter(saveFile);
						final BufferedWriter out = new BufferedWriter(fileWriter, 8192);
						out.append(sbKml);
						out.flush();
						out.close();

						// zip file
						if (storeAsKMZ) {

							final String kmzFileName = buildKmzFileName(context, logDb, routeId, wpId, dataToStore, widthHeight, photoSize);

							final String dirZip = getKmzDirectory();

							// file
							final String finalFullName2 = joinPath(dirZip, kmzFileName);

							// create directory if not exist
							final File destDir2 = new File(dirZip);
							if (destDir2.exists() == false) {
								destDir2.mkdirs();
							}

							// A single-route export with no photo names is zipped without media.
							if (media && singleRoute && foto.isEmpty())
								media = false;

							if (ZipExporter.exportKmlArchive(context, photosPath, finalFullName, finalFullName2, media, foto)) {
								line[0] = "true";
								line[1] = String.format(context.getString(R.string.IE_Save_to_Xfile_ok), kmzFileName);
								line[2] = finalFullName2;
								// photoSize is 0 for widthHeight 3 and 4, so those always report
								// "KMZ".
								if (photoSize > 0)
									line[3] = "KMZwithImages";
								else
									line[3] = "KMZ";
								line[4] = kmzFileName;
								PhotoUtils.scanFile(context, finalFullName2);
							} else {
								line[1] = context.getString(R.string.IE_Could_not_write_KMZ_file);
							}

							// delete the plain kml
							saveFile.delete();

						} else {
							line[0] = "true";
							line[1] = String.format(context.getString(R.string.IE_Save_to_Xfile_ok), fileName);
							line[2] = finalFullName;
							line[3] = "KML";
							line[4] = fileName;
							PhotoUtils.scanFile(context, finalFullName);
						}

					} else {

						// write fail
						if (storeAsKMZ)
							line[1] = context.getString(R.string.IE_Could_not_write_KMZ_file);
						else
							line[1] = context.getString(R.string.IE_Could_not_write_KML_file);
					}

				} catch (final Exception e) {
					if (storeAsKMZ)
						line[1] = context.getString(R.string.IE_Could_not_write_KMZ_file);
					else
						line[1] = context.getString(R.string.IE_Could_not_write_KML_file);
				}
			}
		}

		// line[0] is "true" only after the KML was written and, for KMZ, the archive was built.
		return line;
	}
}
