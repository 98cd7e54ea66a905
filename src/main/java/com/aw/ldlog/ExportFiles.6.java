package com.aw.ldlog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.aw.ldlogFree.R;
import java.io.File;

public class ExportFiles {

	/**
	 * exportType 2 gives a "_path.gpx" suffix; every other value gives ".gpx".
	 */
	private static String gpxFileName(Context context, SQLiteDatabase db, int source_ID, int activity, String tablePrefix, int exportType) {

		String tripName;

		tripName = getCurrentItemName(context, db, source_ID, activity, tablePrefix);

		String extension=".gpx";

		if(exportType==2){
			extension="_path.gpx";
		}

		return buildSafeFileName(tripName, getExportPrefix(context, tablePrefix), extension);
	}

	/**
	 * Returns the file name if that file exists in the KMZ directory, "" if it does not, and
	 * "error" if building the name or path throws. Callers must tell these three results apart.
	 */
	public static String findExportedFile(Context context, SQLiteDatabase db, int source_ID, int activity, String tablePrefix, int exportType, int kmz_type){
		String currentFileName="";

		try {
			currentFileName=buildKmzFileName(context, db, source_ID, activity, tablePrefix, exportType, kmz_type);
			File currentFile = new File(joinPath(getKmzDirectory(), currentFileName));
			if(!(currentFile.exists())){
				currentFileName="";
			}
		} catch (Exception e) {
			currentFileName= "error";
		}

		return currentFileName;
	}

	private static String htmlFileName(Context context, SQLiteDatabase db, int source_ID, int kmz_type){

		// The name always comes from the exportTrip item with zero ids, whatever source_ID is.
		// source_ID only selects the extension.
		String tripName=getCurrentItemName(context, db, 0, 0, "exportTrip");
		String extension=".txt";

		// source_ID 2 gives HTML: kmz_type 0 gives "_text.html", 2 gives "_optimized.html", 3
		// gives "_thumbs.html", and any other value gives ".html". Other source_IDs give ".txt"
		// and ignore kmz_type.
		if(source_ID==2){
			extension=".html";
			if(kmz_type==0){
				extension="_text.html";
			}
			if(kmz_type==2){
				extension="_optimized.html";
			}
			if(kmz_type==3){
				extension="_thumbs.html";
			}
		}

		return buildSafeFileName(tripName, context.getString(R.string.IE_Fprefix_trip), extension);
	}

	/**
	 * The order is fixed: trip, routes, waypoints, track. All four share the trip name and differ
	 * only in prefix.
	 */
	private static String[] tripCsvFileNames(Context context, SQLiteDatabase db){
		String[] currentFileNames={"", "", "",""};
		String tripName=getCurrentItemName(context, db, 0, 0, "exportTrip");

		currentFileNames[0] = buildSafeFileName(tripName, context.getString(R.string.IE_Fprefix_trip), ".csv");
		currentFileNames[1] = buildSafeFileName(tripName, context.getString(R.string.IE_Fprefix_routes), ".csv");
		currentFileNames[2] = buildSafeFileName(tripName, context.getString(R.string.IE_Fprefix_waypoints), ".csv");
		currentFileNames[3] = buildSafeFileName(tripName, context.getString(R.string.IE_Fprefix_track), ".csv");

		return currentFileNames;
	}

	/**
	 * Example: "a   ,  b" becomes "a , b", then "a,\nb". The comma pattern takes at most one space
	 * on each side, which is why runs of spaces are collapsed first. A null input throws.
	 */
	public static String tidyCommas(String s1){
		//remove multiple spaces
		s1 = s1.replaceAll(" +", " ");
		//drop blanks around commas and break the line after each comma
		s1 = s1.replaceAll(" ?, ?", ",\n");
		return s1;
	}

	private static String formatDescription(String descr, boolean omitPrefix) {
		String result="";

		// omitPrefix true gives an HTML h3 heading; false gives plain text followed by two CRLF
		// line breaks. descr is inserted as given in both cases.
		if(omitPrefix){
			result="<h3 class=\"event_wp\">"+descr+"</h3>\n";
		} else {
			result=descr+"\r\n\r\n";

		}

		return result;
	}

	/**
	 * Builds the KML prologue and shared styles. The kml and Document elements are left open, so
	 * the caller must append placemarks and close both. Style ids written here must match the
	 * styleUrl values used by placemarks.
	 */
	private static StringBuilder buildKmlHeader(
			String appName,
			String appVersion,
			boolean hasEvents,
			boolean internal_ld_log_files,
			String google_id_plain,
			boolean hasPhotos,
			boolean isPhone,
			boolean hasWayPoints,
			boolean hi_ignore_paths,
			boolean hi_ignore_triprecord,
			boolean hi_engine_state){
		StringBuilder kml = new StringBuilder();

		kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		kml.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n");
		kml.append("<Document>\n");
		kml.append("<atom:author>");
			kml.append("<atom:name>");
				kml.append(appName);
				kml.append(" - V");
				kml.append(appVersion);
			kml.append("</atom:name>");
		kml.append("</atom:author>\n");
		kml.append("<atom:link href=\"http://app-vendor.example\" />\n");

		// Event, photo and waypoint styles exist only when hasEvents is true. The photo and
		// waypoint styles each also need their own flag.
		if(hasEvents){
			kml.append("<Style id=\"eventWpIcon\">");
				kml.append("<IconStyle>");
					// With internal_ld_log_files the icon href is relative, so files/res must sit
					// beside the KML file. Otherwise the icons are loaded from the web address.
					if(!internal_ld_log_files) {
						kml.append("<Icon><href>http://app-vendor.example/kml_res/wp_icon.png</href></Icon>");
					} else {
						kml.append("<Icon><href>files/res/wp_icon.png</href></Icon>");
					}
					kml.append("<scale>0.7</scale>");
					kml.append("<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\" />");
				kml.append("</IconStyle>");
				kml.append("<LabelStyle>");
					kml.append("<color>FFFFFFFF</color>");
					kml.append("<colorMode>normal</colorMode>");
					kml.append("<scale>0.8</scale>");
				kml.append("</LabelStyle>");
				kml.append("<BalloonStyle>");
					kml.append("<bgColor>FFFFFFFF</bgColor>");
					kml.append("<text>");
						// $[name] and $[description] are KML entity placeholders that the viewer
						// fills from each placemark. google_id_plain goes inside the CDATA as
						// given, so it must not contain "]]>".
						kml.append("<![CDATA[");
						// Elements with the hideFromStyled class inside a description are hidden
						// when shown through this balloon.
						kml.append("<style>.hideFromStyled{display:none;}</style>");
						kml.append("<h3>$[name]</h3>");
						kml.append("<div style=\"min-width:280px; padding-right: 10px;\">");
						kml.append("$[description]");
						kml.append("</div>");
						kml.append(google_id_plain);
						kml.append("]]>");
					kml.append("</text>");
				kml.append("</BalloonStyle>");
			kml.append("</Style>\n");

			if(hasPhotos) {
				kml.append("<Style id=\"photoIcon\">");
				kml.append("<IconStyle>");
				if (!internal_ld_log_files) {
					kml.append("<Icon><href>http://app-vendor.example/kml_res/photo_icon.png</href></Icon>");
				} else {
					kml.append("<Icon><href>files/res/photo_icon.png</href></Icon>");
				}
				kml.append("<scale>0.5</scale>");
				kml.append("<hotSpot x=\"1.6\" y=\"1.6\" xunits=\"fraction\" yunits=\"fraction\" />");
				kml.append("</IconStyle>");
				kml.append("<LabelStyle>");
				kml.append("<scale>0</scale>");
				kml.append("</LabelStyle>");
				kml.append("<BalloonStyle>");
				kml.append("<bgColor>FFFFFFFF</bgColor>");
				kml.append("<text>");
				kml.append("<![CDATA[");
				kml.append("<h3>$[name]</h3>");
				kml.append("$[Snippet]<br /><br />");
				// isPhone narrows the photo balloon's minimum width from 410 to 270 pixels.
				if (!isPhone) {
					kml.append("<div style=\"min-width:410px;\">");
				} else {
					kml.append("<div style=\"min-width:270px;\">");
				}
				kml.append("$[description]");
				kml.append("</div>");
				kml.append(google_id_plain);
				kml.append("]]>");
				kml.append("</text>");
				kml.append("</BalloonStyle>");
				kml.append("</Style>\n");
			}

			// hi_ignore_paths removes both this waypoint style and the path styles further down.
			if(hasWayPoints && !hi_ignore_paths){
				kml.append("<Style id=\"wpIcon\">");
					kml.append("<IconStyle>");
						if(!internal_ld_log_files) {
							kml.append("<Icon><href>http://app-vendor.example/kml_res/rp_icon.png</href></Icon>");
						} else {
							kml.append("<Icon><href>files/res/rp_icon.png</href></Icon>");
						}
						kml.append("<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\" />");
						kml.append("<scale>0.7</scale>");
					kml.append("</IconStyle>");
					kml.append("<LabelStyle>");
						kml.append("<color>FFBEF0FF</color>");
						kml.append("<colorMode>normal</colorMode>");
						kml.append("<scale>0.6</scale>");
					kml.append("</LabelStyle>");
					kml.append("<BalloonStyle>");
						kml.append("<bgColor>FFFFFFFF</bgColor>");
						kml.append("<text>");
							kml.append("<![CDATA[");
							kml.append("<h4>$[name]</h4>");
							kml.append("<div style=\"min-width:180px; padding-right: 10px;\">");
							kml.append("$[description]");
							kml.append("</div>");
							kml.append(google_id_plain);
							kml.append("]]>");
						kml.append("</text>");
					kml.append("</BalloonStyle>");
				kml.append("</Style>\n");
			}
		}

		if(!hi_ignore_triprecord) {
			kml.append("<Style id=\"tripInfo\">");
				kml.append("<BalloonStyle>");
					kml.append("<bgColor>FFFFFFFF</bgColor>");
					kml.append("<text>");
						kml.append("<![CDATA[");
							kml.append("<h1>$[name]</h1>");
							kml.append("<div style=\"min-width:350px; padding-right: 10px;\">");
								kml.append("$[description]");
							kml.append("</div>");
							kml.append(google_id_plain);
						kml.append("]]>");
					kml.append("</text>");
				kml.append("</BalloonStyle>");
			kml.append("</Style>\n");
		}

		// routeInfo is written whatever the flags are.
		kml.append("<Style id=\"routeInfo\">");
			kml.append("<BalloonStyle>");
				kml.append("<bgColor>FFFFFFFF</bgColor>");
				kml.append("<text>");
					kml.append("<![CDATA[");
						kml.append("<h2>$[name]</h2>");
						kml.append("<div style=\"min-width:320px; padding-right: 10px;\">");
							kml.append("$[description]");
						kml.append("</div>");
						kml.append(google_id_plain);
					kml.append("]]>");
				kml.append("</text>");
			kml.append("</BalloonStyle>");
		kml.append("</Style>\n");

		if(!hi_ignore_paths) {
			// With engine state, paths use pathSail or pathEngine; without it only pathNormal
			// exists. Placemarks must pick style names from the set that was actually written.
			if (hi_engine_state){
				// KML colors are written in aabbggrr order, not as RGB.
				kml.append("<Style id=\"pathSail\"><LineStyle><color>FFFF9966</color><width>3</width></LineStyle></Style>\n");
				kml.append("<Style id=\"pathEngine\"><LineStyle><color>FF339999</color><width>3</width></LineStyle></Style>\n");
			}else{
				kml.append("<Style id=\"pathNormal\"><LineStyle><color>FF808080</color><width>3</width></LineStyle></Style>\n");
			}
			// The background line is 7 wide, against 3 for every path style.
			kml.append("<Style id=\"pathBackground\"><LineStyle><color>EEFFFFFF</color><width>7</width></LineStyle></Style>\n");
		}

		return kml;
	}

	// Returns the full KML trip summary and, separately, its description content
	private static StringBuilder[] buildTripSummary(
			Context context,
			Cursor trip_record,
			Cursor routes,
			boolean hasEngineState,
			int time_format,
			String distance_unit,
			int distance_unit_system,
			int coordinate_unit){
		StringBuilder trip_summary = new StringBuilder();
		StringBuilder trip_summary_content = new StringBuilder();
		String[] content={"",""};
		// If no route has waypoints, these zeros and the empty offsets are what gets formatted.
		long tripStarttime=0;
		long tripLastWpTime=0;
		long tripTotalDuration=0;
		long tripEngineDuration=0;
		int tripNoWaypoints=0;
		int tripNoTrackpoints=0;
		int tripRouteNo=0;
		String tripStartUtcOffset="";
		String tripLastWpUtcOffset="";
		double tripStartLng=0;
		double tripStartLat=0;
		double tripLastWpLng=0;
		double tripLastWpLat=0;
		double tripDist=0;
		double tripEngineDist=0;
		float tripMaxSpeed=0;
		String html_line_separator="--------"+"<br />";

		routes.moveToFirst();
		// The routes cursor must hold at least one row. The loop reads the first row before
		// checking anything, so an empty cursor fails on that first read instead of giving a zero
		// summary.
		do {
			//see if route has waypoints
			if(routes.getLong(routes.getColumnIndex("last_wp_time")) > 0){
				// Start time, offset and position come from the first route with waypoints in
				// cursor order. The last-waypoint values come from the last such route. So the
				// cursor order decides the trip's start and end, not the smallest or largest time.
				if(tripRouteNo < 1){
					tripStarttime=routes.getLong(routes.getColumnIndex("starttime"));
					tripStartUtcOffset=routes.getString(routes.getColumnIndex("starttzone"));
					tripStartLng=routes.getDouble(routes.getColumnIndex("start_wp_lng"));
					tripStartLat=routes.getDouble(routes.getColumnIndex("start_wp_lat"));
				}
				tripLastWpTime=routes.getLong(routes.getColumnIndex("last_wp_time"));
				tripLastWpUtcOffset=routes.getString(routes.getColumnIndex("last_wp_tzone"));
				tripLastWpLng=routes.getDouble(routes.getColumnIndex("last_wp_lng"));
				tripLastWpLat=routes.getDouble(routes.getColumnIndex("last_wp_lat"));
				// Only time inside routes is summed, so gaps between routes drop out. Example:
				// routes 10:00-11:00 and 13:00-14:00 give a duration of 4 hours (last waypoint
				// minus start) but an active duration of 2 hours.
				tripTotalDuration=tripTotalDuration + (routes.getLong(routes.getColumnIndex("last_wp_time")) - routes.getLong(routes.getColumnIndex("starttime")));
				tripDist=tripDist+routes.getDouble(routes.getColumnIndex("dist"));
				tripEngineDist=tripEngineDist+routes.getDouble(routes.getColumnIndex("ext_s_dist_engine"));
				tripEngineDuration=tripEngineDuration+routes.getLong(routes.getColumnIndex("ext_s_engine_time"));
				tripNoWaypoints=tripNoWaypoints+routes.getInt(routes.getColumnIndex("wp_count"));
				tripNoTrackpoints=tripNoTrackpoints+routes.getInt(routes.getColumnIndex("tp_count"));
				// The maximum starts at 0, so zero or negative speeds never replace it.
				if(routes.getFloat(routes.getColumnIndex("max_speed"))>tripMaxSpeed){
					tripMaxSpeed=routes.getFloat(routes.getColumnIndex("max_speed"));
				}
				tripRouteNo++;
			}
		} while (routes.moveToNext());

		trip_record.moveToFirst();

		trip_summary.append("<name>");
			trip_summary.append(escapeXml(trip_record.getString(trip_record.getColumnIndex("name"))));
		trip_summary.append("</name>");
		trip_summary.append("<TimeSpan>");
			trip_summary.append("<begin>");
				trip_summary.append(NavFormat.formatIsoTime((tripStarttime), tripStartUtcOffset));
			trip_summary.append("</begin>");
			trip_summary.append("<end>");
				trip_summary.append(NavFormat.formatIsoTime((tripLastWpTime), tripLastWpUtcOffset));
			trip_summary.append("</end>");
		trip_summary.append("</TimeSpan>");
		// This style is only written in the header when hi_ignore_triprecord is false.
		trip_summary.append("<styleUrl>#tripInfo</styleUrl>");
			trip_summary.append("<description>");
			trip_summary.append("<![CDATA[");

				trip_summary_content.append("");
					trip_summary_content.append("");
						trip_summary_content.append(context.getString(R.string.Starttime));
						trip_summary_content.append(":");
						trip_summary_content.append(" ");
						trip_summary_content.append(NavFormat.formatDateTime(tripStarttime, tripStartUtcOffset, time_format, false, true, false));
					trip_summary_content.append("<br />");
					trip_summary_content.append(context.getString(R.string.Last_Waypoint));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					trip_summary_content.append(NavFormat.formatDateTime(tripLastWpTime, tripLastWpUtcOffset, time_format, false, true, false));
					trip_summary_content.append("<br />");
					trip_summary_content.append(context.getString(R.string.Duration));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					trip_summary_content.append(NavFormat.formatDuration((tripLastWpTime - tripStarttime), distance_unit, false));
					trip_summary_content.append("<br />");
					trip_summary_content.append(context.getString(R.string.Active_Duration));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					trip_summary_content.append(NavFormat.formatDuration(tripTotalDuration,distance_unit, true));
					trip_summary_content.append("<br />");
					trip_summary_content.append(context.getString(R.string.Distance));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					trip_summary_content.append(NavFormat.formatDistance(tripDist, distance_unit_system, distance_unit));
					trip_summary_content.append("<br />");
					trip_summary_content.append(context.getString(R.string.Speed_Av));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					trip_summary_content.append(NavFormat.formatSpeedAvg(tripDist, tripTotalDuration, distance_unit_system));
					trip_summary_content.append("<br />");
					trip_summary_content.append(context.getString(R.string.Speed_Max));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					trip_summary_content.append(NavFormat.formatSpeedFloat(tripMaxSpeed, distance_unit_system));
					trip_summary_content.append("<br />");
					trip_summary_content.append(context.getString(R.string.NoRoutes));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					trip_summary_content.append(String.valueOf(tripRouteNo));
					trip_summary_content.append("<br />");
					trip_summary_content.append(context.getString(R.string.NoWaypoints));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					trip_summary_content.append(String.valueOf(tripNoWaypoints));
					trip_summary_content.append("<br />");
					// Trackpoints are listed only when they outnumber waypoints.
					if(tripNoTrackpoints>tripNoWaypoints){
						trip_summary_content.append("");
						trip_summary_content.append(context.getString(R.string.NoTrackpoints));
						trip_summary_content.append(":");
						trip_summary_content.append(" ");
						trip_summary_content.append(String.valueOf(tripNoTrackpoints));
						trip_summary_content.append("<br />");
					}
					if(hasEngineState) {
						trip_summary_content.append("");
						trip_summary_content.append(context.getString(R.string.Distance_Sail));
						trip_summary_content.append(":");
						trip_summary_content.append(" ");
						trip_summary_content.append(NavFormat.formatDistance((tripDist-tripEngineDist), distance_unit_system, distance_unit));
						trip_summary_content.append(" / ");
						// Sailing figures are the totals minus the engine figures. Example: 40
						// distance units in 6 active hours, with 15 units under engine in 2 hours,
						// gives 25 units under sail over 4 hours.
						trip_summary_content.append(NavFormat.formatSpeedAvg((tripDist-tripEngineDist), tripTotalDuration-tripEngineDuration, distance_unit_system));
						trip_summary_content.append("<br />");
						trip_summary_content.append(context.getString(R.string.Distance_Engine));
						trip_summary_content.append(":");
						trip_summary_content.append(" ");
						trip_summary_content.append(NavFormat.formatDistance(tripEngineDist,distance_unit_system, distance_unit));
						trip_summary_content.append(" / ");
						trip_summary_content.append(NavFormat.formatSpeedAvg(tripEngineDist, tripEngineDuration, distance_unit_system));
						trip_summary_content.append("<br />");
						trip_summary_content.append(context.getString(R.string.Engine_Time));
						trip_summary_content.append(":");
						trip_summary_content.append(" ");
						trip_summary_content.append(NavFormat.formatDuration(tripEngineDuration, distance_unit, true));
						trip_summary_content.append("<br />");
					}
					trip_summary_content.append("");
					trip_summary_content.append(context.getString(R.string.Start_Position));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					final String[] positions = NavFormat.formatCoordinates(tripStartLat, tripStartLng, coordinate_unit, distance_unit, false);
					trip_summary_content.append(positions[0]);
					// The second coordinate string is optional and is shown after " / " only when
					// it is non-empty.
					if(!positions[1].equals("")){
						trip_summary_content.append(" / ");
						trip_summary_content.append(positions[1]);
					}
				trip_summary_content.append("<br />");

					trip_summary_content.append(context.getString(R.string.Last_Position));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					final String[] last_positions = NavFormat.formatCoordinates(tripLastWpLat, tripLastWpLng, coordinate_unit, distance_unit, false);
					trip_summary_content.append(last_positions[0]);
					if(!last_positions[1].equals("")){
						trip_summary_content.append(" / ");
						trip_summary_content.append(last_positions[1]);
					}

				trip_summary_content.append("<br />");

				trip_summary_content.append("");
				if(hasEngineState) {
					StringBuilder boatInfo = new StringBuilder();
					final String boatname=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_boatname")));
					final String callsign=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_callsign")));
					// MMSI is compared with equals directly. Cursor.getString returns null for a
					// NULL column, so s_mmsi must hold a value here.
					final String mmsi=trip_record.getString(trip_record.getColumnIndex("s_mmsi"));
					final String skipper=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_skipper")));
					final String coskipper=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_coskipper")));
					final String crew=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_crew")));
					final String boattype=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_boattype")));
					final String harborflag=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_harborflag")));
					final String boatlength=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_boatlength")));
					final String boatwidth=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_boatwidth")));
					final String boatdraft=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_boatdraft")));
					final String mastheight=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_mastheight")));
					final String sailarea=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_sailarea")));
					final String enginetype=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_enginetype")));
					final String watertank=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_watertank")));
					final String fueltank=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_fueltank")));

					// The boat block and its separator appear only when at least one field is
					// non-empty.
					if(!boatname.equals("")||!callsign.equals("")||!mmsi.equals("")||!skipper.equals("")||!coskipper.equals("")||!crew.equals("")||!boattype.equals("")||!harborflag.equals("")||!boatlength.equals("")||!boatwidth.equals("")||!boatdraft.equals("")||!mastheight.equals("")||!sailarea.equals("")||!enginetype.equals("")||!watertank.equals("")||!fueltank.equals("")) {

						boatInfo.append("");
							if (!boatname.equals("")) {
								boatInfo.append("");
									boatInfo.append(context.getString(R.string.Trip_S_BoatName_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(boatname);
								boatInfo.append("<br />");
							}
							if (!callsign.equals("")) {
								boatInfo.append("");
								// When the boat name is missing, the first identifier present
								// (call sign, else MMSI) gets the short boat-name label. That way
								// the line still reads as the boat's.
								if (boatname.equals("")){
									boatInfo.append(context.getString(R.string.Trip_BoatName_short));
									boatInfo.append(" ");
								}
								boatInfo.append(context.getString(R.string.Trip_S_CallSign_T));
								boatInfo.append(":");
								boatInfo.append(" ");
								boatInfo.append(callsign);
								boatInfo.append("<br />");
							}
							if (!mmsi.equals("")) {
								boatInfo.append("");
									if (boatname.equals("") && callsign.equals("")) {
										boatInfo.append(context.getString(R.string.Trip_BoatName_short));
										boatInfo.append(" ");
									}
									boatInfo.append(context.getString(R.string.Trip_S_MMSI_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(mmsi);
								boatInfo.append("<br />");
							}
							if (!skipper.equals("")) {
								boatInfo.append("");
									boatInfo.append(context.getString(R.string.Trip_S_Skipper_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(skipper);
								boatInfo.append("<br />");
							}
							if (!coskipper.equals("")) {
								boatInfo.append("");
									boatInfo.append(context.getString(R.string.Trip_S_CoSkipper_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(coskipper);
								boatInfo.append("<br />");
							}
							if (!crew.equals("")) {
								boatInfo.append("");
									boatInfo.append(context.getString(R.string.Trip_S_Crew_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(crew);
								boatInfo.append("<br />");
							}
							if (!boattype.equals("")) {
								boatInfo.append("");
									boatInfo.append(context.getString(R.string.Trip_S_BoatType_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(boattype);
								boatInfo.append("<br />");
							}
							if (!harborflag.equals("")) {
								boatInfo.append("");
									boatInfo.append(context.getString(R.string.Trip_S_HarborFlag_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(harborflag);
								boatInfo.append("<br />");
							}
							if (!boatlength.equals("")) {
								boatInfo.append("");
									boatInfo.append(context.getString(R.string.Trip_S_BoatLength_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(boatlength);
								boatInfo.append("<br />");
							}
							if (!boatwidth.equals("")) {
								boatInfo.append("");
									boatInfo.append(context.getString(R.string.Trip_S_BoatWidth_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(boatwidth);
								boatInfo.append("<br />");
							}
							if (!boatdraft.equals("")) {
								boatInfo.append("");
									boatInfo.append(context.getString(R.string.Trip_S_BoatDraft_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(boatdraft);
								boatInfo.append("<br />");
							}
							if (!mastheight.equals("")) {
								boatInfo.append("");
									boatInfo.append(context.getString(R.string.Trip_S_MastHeight_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(mastheight);
								boatInfo.append("<br />");
							}
							if (!sailarea.equals("")) {
								boatInfo.append("");
									boatInfo.append(context.getString(R.string.Trip_S_SailArea_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(sailarea);
								boatInfo.append("<br />");
							}
							if (!enginetype.equals("")) {
								boatInfo.append("");
									boatInfo.append(context.getString(R.string.Trip_S_EngineType_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(enginetype);
								boatInfo.append("<br />");
							}
							if (!watertank.equals("")) {
								boatInfo.append("");
									boatInfo.append(context.getString(R.string.Trip_S_WaterTank_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(watertank);
								boatInfo.append("<br />");
							}
							if (!fueltank.equals("")) {
								boatInfo.append("");
									boatInfo.append(context.getString(R.string.Trip_S_FuelTank_T));
									boatInfo.append(":");
									boatInfo.append(" ");
									boatInfo.append(fueltank);
								boatInfo.append("<br />");
							}
						trip_summary_content.append(html_line_separator);
						trip_summary_content.append(boatInfo.append(""));
					}
				}

			// This separator always precedes the trip description. With a boat block present, the
			// output therefore has two separators.
			trip_summary_content.append(html_line_separator);

			trip_summary_content.append(escapeHtmlWithBreaks(trip_record.getString(trip_record.getColumnIndex("desc"))));

		// StringBuilder.append copies the characters, so the two returned builders are
		// independent. Changing the content builder afterwards does not alter the full summary.
		trip_summary.append(trip_summary_content);

		trip_summary.append(""
			+"]]></description>"
		+"\n");

		// Element 0 holds the name, TimeSpan, style and CDATA description. Element 1 holds only
		// the description text without the KML wrapping.
		return new StringBuilder[] {trip_summary, trip_summary_content};
	}

}
