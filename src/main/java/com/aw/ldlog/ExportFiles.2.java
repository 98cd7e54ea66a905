package com.aw.ldlog;

import android.content.Context;
import android.content.res.Resources;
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
 * Builds trip report files, in HTML or plain text, from the log database.
 */
public class ExportFiles {

    /**
     * Writes the trip report for the trip row with id 1 and its routes, in ascending route id
     * order, to the report directory. html above 1 produces HTML; any other value produces plain
     * text with CRLF line ends. photoshtml 2 narrows images and 3 shows them as floating
     * thumbnails. restemp 1 shows Fahrenheit. exportsail adds sail, engine and weather data. With
     * a null db nothing is written and the failure defaults are returned.
     */
    public static String[] exportTripReport(Context context, SQLiteDatabase db,
                                            int html, int photoshtml,
                                            String unitdist, int unitspeed,
                                            int degformat, int timezone,
                                            int resforesail, int reswindstr,
                                            int restemp, boolean exportsail) {

        // Result slots: [0] "true" only after the whole file is written, [1] a message for the
        // user, [2] the file path, [3] the html mode passed in, [4] the file name. The defaults
        // describe a failure, so any early exit reports one.
        String[] returnvalues = new String[]{"false",
                context.getString(R.string.IE_Saving_Report_failed),
                "", String.valueOf(html), ""};
        String htmlstart = "";
        Cursor cursor;
        String[] temp = new String[]{"", ""};
        String CRLF = "\r\n";
        // The rule lengths shrink with nesting: line1 under the header, line2 after the trip,
        // line3 after a route's sections, line4 after the route summary, line5 between blocks
        // inside a section. The HTML hr classes below keep the same order by shrinking their
        // max-width.
        String line1 = "----------------------------------------------------------" + CRLF;
        String line2 = "---------------------------------------------" + CRLF;
        String line3 = "--------------------------------" + CRLF;
        String line4 = "------------------" + CRLF;
        String line5 = "--------" + CRLF;
        String br;
        String gt;
        String tablestart;
        String tableend;
        String rowstart;
        String rowend;
        String rownext;
        String cellsep;
        String posbreak;
        String htmlend;
        String content_trip;
        String content_route;
        String content_event_wp;
        String content_all_wp;
        String div_end;
        boolean htmldata;
        int exportreportdata;

        String temp_trip_name = "";
        String temp_txt;

        try {
            // The preference is stored as a string. A missing, non-numeric or unreadable value
            // falls back to 0, which includes the all-waypoints section.
            exportreportdata = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("trip_report_export_data", "0"));
        } catch (Exception e) {
            exportreportdata = 0;
        }

        // The trip name is read before anything else because the HTML title in the header needs
        // it. If the read fails, the report continues with an empty name, and the failure message
        // is replaced if the file is later written.
        if (html > 1) {
            if (db != null) {
                db.beginTransaction();
                try {
                    cursor = db.rawQuery("SELECT name FROM trip WHERE id=1 LIMIT 1", null);
                    if (cursor.moveToFirst()) {
                        temp_trip_name = escapeHtml(cursor.getString(cursor.getColumnIndex("name")), true);
                    }
                    cursor.close();
                }
                catch (Exception e) {
                    returnvalues[1] = context.getString(R.string.IE_Could_not_get_Data_from_Database);
                }
                finally {
                    db.endTransaction();
                }
            }

            // The HTML rule keeps its dashes in a span that the CSS hides, and the div's bottom
            // border draws the visible line.
            line5 = "<div class=\"hr4\"><span>--------<br /></span></div>\n";

            htmlstart += "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n";
    		htmlstart += "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n";
    		htmlstart += "<head>\n";
    		htmlstart += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n";
    		htmlstart += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n";
    		htmlstart += "<meta name=\"generator\" content=\"" + context.getString(R.string.app_name) + " - V";
            try {
                htmlstart += context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            }
            catch (Exception ex) {
                htmlstart += "?";
            }
    		htmlstart += " - http://logbook.example\" />\n";
    		htmlstart += "<title>LD-Log - Trip Report -- " + temp_trip_name + "</title>\n";

            htmlstart += "<style type=\"text/css\">\n";
            htmlstart += "<!--\n";
            htmlstart += "body, div, table, p {font-family: 'Droid Sans','Lucida Sans','Lucida Grande','Lucida Sans Unicode',Helvetica,Arial,sans-serif; font-size:14px; line-height:18px; color:#000}\n";
            htmlstart += "a, a:link, a:visited, a:active {color:#000;}\n";
            htmlstart += "br.clear {clear:both;}\n";
            // photoshtml 2 limits full images to 400 px; every other mode allows 600 px.
            if (photoshtml == 2) {
                htmlstart += "img {border: #000 solid 1px; width: 100%; max-width: 400px; height: auto;}\n";
            }
            else {
                htmlstart += "img {border: #000 solid 1px; width: 100%; max-width: 600px; height: auto;}\n";
            }
            htmlstart += "img.imgthumb {border: #000 solid 1px; width: 120px; height: 120px; margin-right: 10px; margin-top: 10px; float: left;}\n";
            htmlstart += "h1 {font-size:22px; line-height:26px; padding-bottom: 10px; margin:0px; color:#000}\n";
            htmlstart += "h2 {font-size:18px; line-height:20px; padding-bottom: 8px; margin:0px; color:#000}\n";
            htmlstart += "h3 {font-size:14px; line-height:18px; margin:0px; color:#000; text-transform:uppercase; font-style:italic; font-weight:normal;}\n";
            htmlstart += "h3.route { padding-bottom: 5px; font-weight:bold; }\n";
            htmlstart += "h3.event_wp { padding-bottom: 5px; }\n";
            htmlstart += "h3.all_wp { padding-bottom: 5px; }\n";
            htmlstart += "table {border-collapse:collapse; border-spacing: 0px; padding: 0px; margin: 0px;}\n";
            htmlstart += "table td {text-align:left; vertical-align:top; padding-left: 10px;}\n";
            htmlstart += "table td.th {white-space: nowrap; padding-left: 0px;}\n";
            htmlstart += "hr.hr0 { height:1px; border: 0px; border-bottom: 1px solid #333; margin-top: 10px;}\n";
            htmlstart += "hr.hr1 { max-width: 360px; height:1px; border: 0px; border-bottom: 1px solid #999; text-align:left;margin-left:0;}\n";
            htmlstart += "hr.hr2 { max-width: 240px; height:1px; border: 0px; border-bottom: 1px solid #999; text-align:left;margin-left:0;}\n";
            htmlstart += "hr.hr3 { max-width: 120px; height:1px; border: 0px; border-bottom: 1px solid #999; text-align:left;margin-left:0;}\n";
            htmlstart += "hr.hr4 { max-width: 60px; height:1px; border: 0px; border-bottom: 1px solid #999; text-align:left;margin-left:0;}\n";
            htmlstart += "div.hr4 { max-width: 60px; height:1px; border: 0px; border-bottom: 1px solid #999; margin-top:6px; margin-bottom:8px; overflow: hidden;}\n";
            htmlstart += "div.hr4 span { display: none;}\n";
            htmlstart += "span.engine_on { background-color: #D7CEB3; white-space: nowrap; }\n";
            htmlstart += "span.engine_off { background-color: #C7E3E9; white-space: nowrap; }\n";
            htmlstart += "/* CSS image rotation based on Exif-information unfortunately does not look good on page */\n";
            htmlstart += "/*\n";
            htmlstart += "img.rotate90 {-webkit-transform: rotate(90deg);-moz-transform: rotate(90deg);-o-transform: rotate(90deg);-ms-transform: rotate(90deg);transform: rotate(90deg);}\n";
            htmlstart += "img.rotate180 {-webkit-transform: rotate(180deg);-moz-transform: rotate(180deg);-o-transform: rotate(180deg);-ms-transform: rotate(180deg);transform: rotate(180deg);}\n";
            htmlstart += "img.rotate270 {-webkit-transform: rotate(270deg);-moz-transform: rotate(270deg);-o-transform: rotate(270deg);-ms-transform: rotate(270deg);transform: rotate(270deg);}\n";
            htmlstart += "*/\n";
            htmlstart += "-->\n";
            htmlstart += "</style>\n";
            htmlstart += "</head>\n";
            htmlstart += "<body>\n";

            // The leg lines sit inside HTML text, so the arrow must be escaped. The plain-text
            // branch uses a literal ">".
            gt = "&gt;";
            tablestart = "<table>\n";
            rowstart = "<tr><td class=\"th\">";
            br = "<br />\n";
            posbreak = "<br />\n";
            rowend = "</td></tr>\n";
            rownext = "</td></tr>\n<tr><td class=\"th\">";
            tableend = "</table>\n";
            line1 = "<hr class=\"hr0\" />\n";
            line2 = "<hr class=\"hr1\" />\n";
            line3 = "<hr class=\"hr2\" />\n";
            line4 = "<hr class=\"hr3\" />\n";
            content_trip = "<div class=\"content_trip\">\n";
            content_route = "<div class=\"content_route\">\n";
            content_event_wp = "<div class=\"content_event_wp\">\n";
            content_all_wp = "<div class=\"content_all_wp\">\n";
            div_end = "</div>\n";
            htmlend = "\n</body>\n</html>";
            htmldata = true;
            cellsep = "</td><td>";
        }
        else {
            gt = ">";
            rownext = CRLF;
            br = CRLF;
            rowend = CRLF;
            tablestart = "";
            rowstart = "";
            tableend = "";
            content_trip = "";
            div_end = "";
            content_route = "";
            content_event_wp = "";
            htmlend = "";
            content_all_wp = "";
            // In plain text the optional second coordinate line stays on the same line, after " /
            // ".
            posbreak = " / ";
            htmldata = false;
            cellsep = " ";
        }

        // Without a database nothing is read or written, and the failure defaults are returned.
        if (db != null) {
            db.beginTransaction();
            try {
                int route = 0;
                cursor = db.rawQuery("SELECT * FROM routes ORDER BY id ASC",null);
                if (cursor.moveToFirst()) {
                    StringBuilder data0 = new StringBuilder();
                    data0.append(context.getString(R.string.app_name)).append(" - V");
                    try {
                        data0.append(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
                    }
                    catch (Exception ex) {
                        data0.append("?");
                    }
                    if (html > 1) {
                        data0.append(" (<a href=\"http://logbook.example\" target=\"_blank\">logbook.example</a>)");
                    }
                    else {
                        data0.append(" (http://logbook.example)");
                    }
                    data0.append(br).append(context.getString(R.string.IE_Trip_Report));
                    data0.append(", ").append(context.getString(R.string.IE_generated_at)).append(" ")
                            .append(NavFormat.formatDateTime(System.currentTimeMillis(), "", timezone, false, true, false))
                            .append(br).append(line1);
                    data0.append(br);

                    String globaltripstarttz = "";
                    String globaltripfinishtz = "";
                    long globaltriptime = 0;
                    long globalenginetime = 0;
                    long globalstarttime = 0;
                    long globalfinishtime = 0;
                    double globaltripdist = 0;
                    double globaltripengdist = 0;
                    double globaltripflat = 0;
                    double globaltriplastlon = 0;
                    double globaltriplastlat = 0;
                    double globaltripflng = 0;
                    int globaltripwpcount = 0;
                    int globaltriptpcount = 0;
                    float maxspeed = 0;
                    // only routes that already have a waypoint count for the trip summary
                    do
                    {
                        // Routes are read in ascending id order. The first route with a waypoint
                        // sets the trip start time, zone and position, and each later one
                        // overwrites the finish values, so the last one wins.
                        if (cursor.getLong(cursor.getColumnIndex("last_wp_time")) > 0) {
                            // route counts the routes with waypoints seen so far, so the start
                            // values are taken only while it is still zero.
                            if (route < 1) {
                                globalstarttime = cursor.getLong(cursor.getColumnIndex("starttime"));
                                globaltripstarttz = cursor.getString(cursor.getColumnIndex("starttzone"));
                                globaltripflng = cursor.getDouble(cursor.getColumnIndex("start_wp_lng"));
                                globaltripflat = cursor.getDouble(cursor.getColumnIndex("start_wp_lat"));
                            }
                            globalfinishtime = cursor.getLong(cursor.getColumnIndex("last_wp_time"));
                            globaltripfinishtz = cursor.getString(cursor.getColumnIndex("last_wp_tzone"));
                            globaltriplastlon = cursor.getDouble(cursor.getColumnIndex("last_wp_lng"));
                            globaltriplastlat = cursor.getDouble(cursor.getColumnIndex("last_wp_lat"));
                            // Each route's active time runs from its start to its last waypoint,
                            // and gaps between routes are left out of the sum.
                            globaltriptime += cursor.getLong(cursor.getColumnIndex("last_wp_time"))
                                    - cursor.getLong(cursor.getColumnIndex("starttime"));
                            globaltripdist += cursor.getDouble(cursor.getColumnIndex("dist"));
                            globaltripengdist += cursor.getDouble(cursor.getColumnIndex("ext_s_dist_engine"));
                            globalenginetime += cursor.getLong(cursor.getColumnIndex("ext_s_engine_time"));
                            globaltripwpcount += cursor.getInt(cursor.getColumnIndex("wp_count"));
                            globaltriptpcount += cursor.getInt(cursor.getColumnIndex("tp_count"));
                            float routemaxspeed = cursor.getFloat(cursor.getColumnIndex("max_speed"));
                            if (routemaxspeed > maxspeed) {
                                maxspeed = routemaxspeed;
                            }
                            route += 1;
                        }
                    }
                    while (cursor.moveToNext());

                    String tripid;
                    // Only the trip row with id 1 is read. Its trip_id is later passed on for the
                    // photo markup.
                    Cursor tripcursor = db.rawQuery("SELECT * FROM trip WHERE id=1 LIMIT 1",null);
                    if (tripcursor.moveToFirst()) {
                        data0.append(wrapHeading(escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("name")),
                                htmldata), htmldata));
                        data0.append("ID: ");
                        tripid = tripcursor.getString(tripcursor.getColumnIndex("trip_id"));
                        data0.append(tripid);
                        data0.append(br).append(line5);
                        // Duration runs from the trip start to the last waypoint, including gaps
                        // between routes. Active duration adds up each route's own span instead.
                        // For routes 10:00–12:00 and 14:00–15:00, Duration is 5 h and Active is 3
                        // h. The average speed uses the active time.
                        data0.append(tablestart).append(rowstart)
                                .append(context.getString(R.string.Starttime)).append(":").append(cellsep)
                                .append(NavFormat.formatDateTime(globalstarttime, globaltripstarttz, timezone, false, true, false))
                                .append(rownext).append(context.getString(R.string.Last_Waypoint)).append(":").append(cellsep)
                                .append(NavFormat.formatDateTime(globalfinishtime, globaltripfinishtz, timezone, false, true, false))
                                .append(rownext).append(context.getString(R.string.Duration)).append(":").append(cellsep)
                                .append(NavFormat.formatDuration(globalfinishtime - globalstarttime, unitdist, false))
                                .append(rownext).append(context.getString(R.string.Active_Duration)).append(":").append(cellsep)
                                .append(NavFormat.formatDuration(globaltriptime, unitdist, true))
                                .append(rownext).append(context.getString(R.string.Distance)).append(":").append(cellsep)
                                .append(NavFormat.formatDistance(globaltripdist, unitspeed, unitdist))
                                .append(rownext).append(context.getString(R.string.Speed_Av)).append(":").append(cellsep)
                                .append(NavFormat.formatSpeedAvg(globaltripdist, globaltriptime, unitspeed))
                                .append(rownext).append(context.getString(R.string.Speed_Max)).append(":").append(cellsep)
                                .append(NavFormat.formatSpeedFloat(maxspeed, unitspeed))
                                .append(rownext).append(context.getString(R.string.NoRoutes)).append(":").append(cellsep)
                                .append(String.valueOf(route))
                                .append(rownext).append(context.getString(R.string.NoWaypoints)).append(":").append(cellsep)
                                .append(String.valueOf(globaltripwpcount))
                                .append(rowend);
                        // The track point count is shown only when it exceeds the waypoint count.
                        if (globaltriptpcount > globaltripwpcount) {
                            data0.append(rowstart).append(context.getString(R.string.NoTrackpoints)).append(":").append(cellsep)
                                    .append(String.valueOf(globaltriptpcount)).append(rowend);
                        }
                        if (exportsail) {
                            // Sail distance is the total distance minus the engine distance, and
                            // its speed uses the active time minus the engine time. A distance of
                            // 40 with 10 under engine gives 30 under sail.
                            double globaltripsaildist = globaltripdist - globaltripengdist;
                            data0.append(rowstart).append(context.getString(R.string.Distance_Sail)).append(":").append(cellsep)
                                    .append(NavFormat.formatDistance(globaltripsaildist, unitspeed, unitdist))
                                    .append(" / ")
                                    .append(NavFormat.formatSpeedAvg(globaltripsaildist,
                                            globaltriptime - globalenginetime, unitspeed))
                                    .append(rownext).append(context.getString(R.string.Distance_Engine)).append(":").append(cellsep)
                                    .append(NavFormat.formatDistance(globaltripengdist, unitspeed, unitdist))
                                    .append(" / ")
                                    .append(NavFormat.formatSpeedAvg(globaltripengdist, globalenginetime, unitspeed))
                                    .append(rownext).append(context.getString(R.string.Engine_Time)).append(":").append(cellsep)
                                    .append(NavFormat.formatDuration(globalenginetime, unitdist, true))
                                    .append(rowend);
                        }
                        // formatCoordinates gives two strings. The second is appended only when it
                        // is not empty, after posbreak.
                        data0.append(rowstart).append(context.getString(R.string.Start_Position)).append(":").append(cellsep);
                        temp = NavFormat.formatCoordinates(globaltripflat, globaltripflng, degformat, unitdist, false);
                        data0.append(temp[0]);
                        if (!temp[1].equals("")) {
                            data0.append(posbreak).append(temp[1]);
                        }
                        data0.append(rownext).append(context.getString(R.string.Last_Position)).append(":").append(cellsep);
                        temp = NavFormat.formatCoordinates(globaltriplastlat, globaltriplastlon, degformat, unitdist, false);
                        data0.append(temp[0]);
                        if (!temp[1].equals("")) {
                            data0.append(posbreak).append(temp[1]);
                        }
                        data0.append(rowend);
                        data0.append(tableend);
                        if (exportsail) {
                            StringBuilder data_sail = new StringBuilder();
                            String boatname = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_boatname")),
                                    htmldata);
                            String callsign = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_callsign")),
                                    htmldata);
                            String mmsi = tripcursor.getString(tripcursor.getColumnIndex("s_mmsi"));
                            String skipper = escapeXml(tripcursor.getString(tripcursor.getColumnIndex("s_skipper")));
                            String coskipper = escapeXml(tripcursor.getString(tripcursor.getColumnIndex("s_coskipper")));
                            String crew = escapeHtml(tidyCommas(tripcursor.getString(tripcursor.getColumnIndex("s_crew"))),
                                    htmldata);
                            // Plain-text output takes the crew text without the comma tidying that
                            // the HTML path applies.
                            if (!htmldata) {
                                crew = escapeXml(tripcursor.getString(tripcursor.getColumnIndex("s_crew")));
                            }
                            String boattype = escapeXml(tripcursor.getString(tripcursor.getColumnIndex("s_boattype")));
                            String harborflag = escapeXml(tripcursor.getString(tripcursor.getColumnIndex("s_harborflag")));
                            String boatlength = escapeXml(tripcursor.getString(tripcursor.getColumnIndex("s_boatlength")));
                            String boatwidth = escapeXml(tripcursor.getString(tripcursor.getColumnIndex("s_boatwidth")));
                            String boatdraft = escapeXml(tripcursor.getString(tripcursor.getColumnIndex("s_boatdraft")));
                            String mastheight = escapeXml(tripcursor.getString(tripcursor.getColumnIndex("s_mastheight")));
                            String sailarea = escapeXml(tripcursor.getString(tripcursor.getColumnIndex("s_sailarea")));
                            String enginetype = escapeXml(tripcursor.getString(tripcursor.getColumnIndex("s_enginetype")));
                            String watertank = escapeXml(tripcursor.getString(tripcursor.getColumnIndex("s_watertank")));
                            String fueltank = escapeXml(tripcursor.getString(tripcursor.getColumnIndex("s_fueltank")));
                            // The boat and crew table is left out when every field is empty. Rows
                            // are added only for fields that have a value.
                            if (!(boatname.equals("") && callsign.equals("") && mmsi.equals("")
                                    && skipper.equals("") && coskipper.equals("") && crew.equals("")
                                    && boattype.equals("") && harborflag.equals("") && boatlength.equals("")
                                    && boatwidth.equals("") && boatdraft.equals("") && mastheight.equals("")
                                    && sailarea.equals("") && enginetype.equals("")
                                    && watertank.equals("") && fueltank.equals(""))) {
                                data_sail.append(tablestart);
                                if (!boatname.equals("")) {
                                    data_sail.append(rowstart).append(context.getString(R.string.Trip_S_BoatName_T)).append(":").append(cellsep)
                                            .append(boatname).append(rowend);
                                }
                                if (!callsign.equals("")) {
                                    data_sail.append(rowstart);
                                    // When no boat name is shown, the short boat label goes in
                                    // front of the call sign so the row still reads as the boat's.
                                    if (boatname.equals("")) {
                                        data_sail.append(context.getString(R.string.Trip_BoatName_short)).append(" ");
                                    }
                                    data_sail.append(context.getString(R.string.Trip_S_CallSign_T)).append(":").append(cellsep)
                                             .append(callsign).append(rowend);
                                }
                                if (!mmsi.equals("")) {
                                    data_sail.append(rowstart);
                                    // The MMSI gets the short boat label only when neither the
                                    // boat name nor the call sign is shown.
                                    if (boatname.equals("") && callsign.equals("")) {
                                        data_sail.append(context.getString(R.string.Trip_BoatName_short)).append(" ");
                                    }
                                    data_sail.append(context.getString(R.string.Trip_S_MMSI_T)).append(":").append(cellsep)
                                             .append(mmsi).append(rowend);
                                }
                                if (!skipper.equals("")) {
                                    data_sail.append(rowstart).append(context.getString(R.string.Trip_S_Skipper_T)).append(":").append(cellsep)
                                             .append(skipper).append(rowend);
                                }
                                if (!coskipper.equals("")) {
                                    data_sail.append(rowstart).append(context.getString(R.string.Trip_S_CoSkipper_T)).append(":").append(cellsep)
                                             .append(coskipper).append(rowend);
                                }
                                if (!crew.equals("")) {
                                    data_sail.append(rowstart).append(context.getString(R.string.Trip_S_Crew_T)).append(":").append(cellsep)
                                             .append(crew).append(rowend);
                                }
                                if (!boattype.equals("")) {
                                    data_sail.append(rowstart).append(context.getString(R.string.Trip_S_BoatType_T)).append(":").append(cellsep)
                                             .append(boattype).append(rowend);
                                }
                                if (!harborflag.equals("")) {
                                    data_sail.append(rowstart).append(context.getString(R.string.Trip_S_HarborFlag_T)).append(":").append(cellsep)
                                             .append(harborflag).append(rowend);
                                }
                                if (!boatlength.equals("")) {
                                    data_sail.append(rowstart).append(context.getString(R.string.Trip_S_BoatLength_T)).append(":").append(cellsep)
                                            .append(boatlength).append(rowend);
                                }
                                if (!boatwidth.equals("")) {
                                    data_sail.append(rowstart).append(context.getString(R.string.Trip_S_BoatWidth_T)).append(":").append(cellsep)
                                             .append(boatwidth).append(rowend);
                                }
                                if (!boatdraft.equals("")) {
                                    data_sail.append(rowstart).append(context.getString(R.string.Trip_S_BoatDraft_T)).append(":").append(cellsep)
                                             .append(boatdraft).append(rowend);
                                }
                                if (!mastheight.equals("")) {
                                    data_sail.append(rowstart).append(context.getString(R.string.Trip_S_MastHeight_T)).append(":").append(cellsep)
                                             .append(mastheight).append(rowend);
                                }
                                if (!sailarea.equals("")) {
                                    data_sail.append(rowstart).append(context.getString(R.string.Trip_S_SailArea_T)).append(":").append(cellsep)
                                             .append(sailarea).append(rowend);
                                }
                                if (!enginetype.equals("")) {
                                    data_sail.append(rowstart).append(context.getString(R.string.Trip_S_EngineType_T)).append(":").append(cellsep)
                                             .append(enginetype).append(rowend);
                                }
                                if (!watertank.equals("")) {
                                    data_sail.append(rowstart).append(context.getString(R.string.Trip_S_WaterTank_T)).append(":").append(cellsep)
                                             .append(watertank).append(rowend);
                                }
                                if (!fueltank.equals("")) {
                                    data_sail.append(rowstart).append(context.getString(R.string.Trip_S_FuelTank_T)).append(":").append(cellsep)
                                             .append(fueltank).append(rowend);
                                }
                                data_sail.append(tableend);
                                data0.append(line5).append(data_sail);
                            }
                        }

                        data0.append(line5);
                        data0.append(escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("desc")),
                                htmldata));
                    }
                    else {
                        // With no trip row the trip section has only the header, and the photo
                        // markup below receives an empty trip id.
                        tripid = "";
                    }

                    tripcursor.close();
                    // Three breaks and the trip rule close the trip section before any route
                    // begins.
                    data0.append(br).append(br).append(br).append(line2);

                    try {
                        // The directory is created if it is missing. If it still cannot be written
                        // to, nothing is written and [0] stays "false".
                        String filename = htmlFileName(context, db, html, photoshtml);
                        String filedir = getReportDirectory();
                        String filepath = joinPath(filedir, filename);
                        File fileWriteDir = new File(filedir);
                        if (!fileWriteDir.exists()) {
                            fileWriteDir.mkdirs();
                        }
                        if (fileWriteDir.canWrite()) {
                            File fileWrite = new File(filepath);
                            FileWriter fileWriter = new FileWriter(fileWrite);
                            BufferedWriter writer = new BufferedWriter(fileWriter, 8192);
                            writer.append(htmlstart);
                            writer.append(content_trip);
                            writer.append(data0);
                            writer.append(div_end);
                            // The summary pass left the cursor past the last row, so it is rewound
                            // for the per-route pass. The earlier moveToFirst check guarantees at
                            // least one row.
                            cursor.moveToFirst();

                            long engine_time_all = 0;
                            double routedist_all = 0;
                            double routefenginerealdist = 0;
                            double routesaildist_all = 0;

                            // In the second pass the counter numbers every route row, including
                            // routes without waypoints. The NoRoutes figure above counts only
                            // routes that have a waypoint, so the two can differ.
                            route = 0;
                            do
                            {
                                route += 1;
                                StringBuilder data1 = new StringBuilder();
                                data1.append(routeLine(context.getString(R.string.Route) + " " + String.valueOf(route) + ":", htmldata));
                                data1.append(br);
                                data1.append(headingLine(escapeHtml(cursor.getString(cursor.getColumnIndex("name")), htmldata), htmldata));
                                int wpcount = cursor.getInt(cursor.getColumnIndex("wp_count"));
                                int tpcount = cursor.getInt(cursor.getColumnIndex("tp_count"));
                                String str_wpcount = String.valueOf(wpcount);
                                String str_tpcount = String.valueOf(tpcount);
                                // A route without waypoints gets only a note, with no table and no
                                // waypoint sections.
                                if (wpcount > 0) {
                                    data1.append(tablestart).append(rowstart);
                                    long routestarttime = cursor.getLong(cursor.getColumnIndex("starttime"));
                                    String routestarttz = cursor.getString(cursor.getColumnIndex("starttzone"));
                                    data1.append(context.getString(R.string.Starttime)).append(":").append(cellsep);
                                    data1.append(NavFormat.formatDateTime(routestarttime, routestarttz, timezone,
                                            false, true, false));
                                    data1.append(rownext);
                                    long routefinishtime = cursor.getLong(cursor.getColumnIndex("last_wp_time"));
                                    String routefinishtz = cursor.getString(cursor.getColumnIndex("last_wp_tzone"));
                                    data1.append(context.getString(R.string.Last_Waypoint)).append(":").append(cellsep);
                                    data1.append(NavFormat.formatDateTime(routefinishtime, routefinishtz, timezone,
                                            false, true, false));
                                    data1.append(rowend);
                                    // Duration, distance and speeds appear only when the last
                                    // waypoint is later than the start. Only such routes add to
                                    // the running trip distance shown further down.
                                    if (routefinishtime > routestarttime) {
                                        long fmrdrt = routefinishtime - routestarttime;
                                        data1.append(rowstart).append(context.getString(R.string.Duration)).append(":").append(cellsep)
                                             .append(NavFormat.formatDuration(fmrdrt, unitdist, false))
                                             .append(rownext);
                                        double routedist = cursor.getDouble(cursor.getColumnIndex("dist"));
                                        routedist_all += routedist;
                                        data1.append(context.getString(R.string.Distance)).append(":").append(cellsep)
                                             .append(NavFormat.formatDistance(routedist, unitspeed, unitdist))
                                             .append(rownext).append(context.getString(R.string.Speed_Av)).append(":").append(cellsep)
                                             .append(NavFormat.formatSpeedAvg(routedist, fmrdrt, unitspeed))
                                             .append(rownext).append(context.getString(R.string.Speed_Max)).append(":").append(cellsep)
                                             .append(NavFormat.formatSpeedFloat(cursor.getFloat(cursor.getColumnIndex("max_speed")), unitspeed))
                                             .append(rownext).append(context.getString(R.string.NoWaypoints)).append(":").append(cellsep)
                                             .append(str_wpcount)
                                             .append(rowend);
                                        if (tpcount > wpcount) {
                                            data1.append(rowstart).append(context.getString(R.string.NoTrackpoints)).append(":").append(cellsep)
                                                 .append(str_tpcount).append(rowend);
                                        }
                                        if (exportsail) {
                                            double routeenginedist = cursor.getDouble(cursor.getColumnIndex("ext_s_dist_engine"));
                                            double routefsailrealdist = routedist - routeenginedist;
                                            routesaildist_all += routefsailrealdist;
                                            routefenginerealdist += routeenginedist;
                                            long routetime = cursor.getLong(cursor.getColumnIndex("ext_s_engine_time"));
                                            // Engine time is added before printing, so the
                                            // bracketed total includes this route. Engine times of
                                            // 30 and 45 minutes show 45 min with a 75 min total on
                                            // the second route.
                                            engine_time_all += routetime;
                                            data1.append(rowstart).append(context.getString(R.string.Distance_Sail)).append(":").append(cellsep)
                                                 .append(NavFormat.formatDistance(routefsailrealdist, unitspeed, unitdist))
                                                 .append(" / ")
                                                 .append(NavFormat.formatSpeedAvg(routefsailrealdist, fmrdrt - routetime, unitspeed))
                                                 .append(rownext).append(context.getString(R.string.Distance_Engine)).append(":").append(cellsep)
                                                 .append(NavFormat.formatDistance(routeenginedist, unitspeed, unitdist))
                                                 .append(" / ")
                                                 .append(NavFormat.formatSpeedAvg(routeenginedist, routetime, unitspeed))
                                                 .append(rownext).append(context.getString(R.string.Engine_Time_single_and_trip)).append(":").append(cellsep)
                                                 .append(NavFormat.formatDuration(routetime, unitdist, true))
                                                 .append(" [")
                                                 .append(NavFormat.formatDuration(engine_time_all, unitdist, true))
                                                 .append("]")
                                                 .append(rowend);
                                        }
                                    }
                                    else {
                                        data1.append(rowstart).append(context.getString(R.string.NoWaypoints)).append(":").append(cellsep)
                                             .append(str_wpcount).append(rowend);
                                        if (tpcount > wpcount) {
                                            data1.append(rowstart).append(context.getString(R.string.NoTrackpoints)).append(":").append(cellsep)
                                                 .append(str_tpcount).append(rowend);
                                        }
                                    }

                                    data1.append(rowstart);
                                    double routeanf1lon = cursor.getDouble(cursor.getColumnIndex("start_wp_lng"));
                                    double routeanf1lat = cursor.getDouble(cursor.getColumnIndex("start_wp_lat"));
                                    data1.append(context.getString(R.string.Start_Position)).append(":").append(cellsep);
                                    temp = NavFormat.formatCoordinates(routeanf1lat, routeanf1lon, degformat, unitdist, false);
                                    data1.append(temp[0]);
                                    if (!temp[1].equals("")) {
                                        data1.append(posbreak).append(temp[1]);
                                    }
                                    data1.append(rownext);
                                    double routelastlon = cursor.getDouble(cursor.getColumnIndex("last_wp_lng"));
                                    double routelastlat = cursor.getDouble(cursor.getColumnIndex("last_wp_lat"));
                                    data1.append(context.getString(R.string.Last_Position)).append(":").append(cellsep);
                                    temp = NavFormat.formatCoordinates(routelastlat, routelastlon, degformat, unitdist, false);
                                    data1.append(temp[0]);
                                    if (!temp[1].equals("")) {
                                        data1.append(posbreak).append(temp[1]);
                                    }
                                    data1.append(rowend);

                                    // routedist_all is a running total up to and including this
                                    // route. Each route therefore shows the trip distance covered
                                    // so far, not the final total.
                                    if (routefinishtime > routestarttime) {
                                        data1.append(rowstart).append(context.getString(R.string.IE_Rep_Dist_Trip)).append(":").append(cellsep)
                                             .append(NavFormat.formatDistance(routedist_all, unitspeed, unitdist))
                                             .append(rowend);
                                        if (exportsail) {
                                            data1.append(rowstart).append(context.getString(R.string.IE_Rep_Dist_Trip_add_sailmode))
                                                 .append(":").append(cellsep)
                                                 .append(" (")
                                                 .append(NavFormat.formatDistance(routesaildist_all, unitspeed, unitdist))
                                                 .append(" / ")
                                                 .append(NavFormat.formatDistance(routefenginerealdist, unitspeed, unitdist))
                                                 .append(")")
                                                 .append(rowend);
                                        }
                                    }
                                    data1.append(tableend);
                                }
                                else {
                                    data1.append(context.getString(R.string.IE_Route_without_waypoints));
                                }

                                if (exportsail) {
                                    StringBuilder data_sail = new StringBuilder();
                                    String routefuel = escapeHtml(cursor.getString(cursor.getColumnIndex("s_fuel")), htmldata);
                                    String routewater = escapeHtml(cursor.getString(cursor.getColumnIndex("s_water")), htmldata);
                                    temp_txt = cursor.getString(cursor.getColumnIndex("s_checked"));
                                    // Stored check values are mapped to display names through two
                                    // parallel arrays, which must stay in the same order.
                                    String[] checksdb = context.getResources().getStringArray(R.array.route_s_DB_Checks);
                                    Resources resources = context.getResources();
                                    String routechecks = NavFormat.mapOrderedNames(temp_txt, checksdb,
                                            resources.getStringArray(R.array.route_s_R_Checks));
                                    // The route's fuel, water and checks table is left out when
                                    // all three are empty.
                                    if (!(routefuel.equals("") && routewater.equals("") && routechecks.equals(""))) {
                                        data_sail.append(tablestart);
                                        if (!routefuel.equals("")) {
                                            data_sail.append(rowstart).append(context.getString(R.string.Route_S_Fuel_T)).append(":").append(cellsep)
                                                     .append(routefuel).append(rowend);
                                        }
                                        if (!routewater.equals("")) {
                                            data_sail.append(rowstart).append(context.getString(R.string.Route_S_Water_T)).append(":").append(cellsep)
                                                     .append(routewater).append(rowend);
                                        }
                                        if (!routechecks.equals("")) {
                                            data_sail.append(rowstart).append(context.getString(R.string.Route_S_Checks_T)).append(":").append(cellsep)
                                                     .append(routechecks).append(rowend);
                                        }
                                        data_sail.append(tableend);
                                        data1.append(line5).append(data_sail);
                                    }
                                }

                                data1.append(line5);
                                data1.append(escapeHtml(cursor.getString(cursor.getColumnIndex("desc")), htmldata));
                                data1.append(br);
                                // Each route keeps its points in a separate table whose name comes
                                // from the route id.
                                String routetable = LogDbHelper.tableNameForId(cursor.getInt(cursor.getColumnIndex("id")));
                                Cursor cursor1 = db.rawQuery("SELECT count(*) FROM " + routetable
                                        + " WHERE time > 0", null);
                                cursor1.moveToFirst();
                                cursor1.close();
                                // The event and all-waypoints sections are built only for routes
                                // with waypoints. Other routes write just their route block.
                                if (wpcount > 0) {
                                    Cursor cursor2 = db.rawQuery("SELECT * FROM " + routetable + " ORDER BY id ASC", null);
                                    // waypoints with an entry
                                    StringBuilder data2 = new StringBuilder();
                                    data2.append(wrapEventHeading(context.getString(R.string.Waypoints_with_entry) + ":", htmldata));
                                    data2.append(br);
                                    // all waypoints with the legs between them
                                    StringBuilder dncinfo = new StringBuilder();
                                    dncinfo.append(wrapHtmlLine(context.getString(R.string.All_Waypoints) + ":", htmldata));
                                    dncinfo.append(br);

                                    if (cursor2.moveToFirst()) {
                                        long val_timestamp_all_temp = 0;
                                        double pp_last_lon = 0;
                                        double val_distance_all = 0;
                                        double val_distance = 0;
                                        double val_distance_sail = 0;
                                        double val_distance_engine = 0;
                                        double pp_first_lat = 0;
                                        double pp_first_lon = 0;
                                        // -1 means "no entry yet", which keeps the
                                        // distance-since-last-entry row hidden until there is an
                                        // earlier entry to measure from.
                                        double val_distance_last = -1;
                                        boolean val_engine = false;
                                        int pointcount = 0;
                                        int wpcountn = 0;
                                        double pp_last_lat = 0;

                                        do
                                        {
                                            double pp_next_lat = cursor2.getDouble(cursor2.getColumnIndex("lat"));
                                            double pp_next_lon = cursor2.getDouble(cursor2.getColumnIndex("lng"));
                                            long wpxxtimestamp = cursor2.getLong(cursor2.getColumnIndex("time"));
                                            if (pointcount > 0) {
                                                // A point is added only if it lies more than 0.025
                                                // from the last accepted point, or is a waypoint, or
                                                // is the final row. A dropped point leaves the
                                                // anchor where it was, so small jitter is not
                                                // summed. With points 0.01 apart on a straight line,
                                                // the second and third are dropped and the fourth is
                                                // accepted as a single 0.03 step.
                                                double val_distance_temp = NavFormat.distanceKm(pp_last_lat, pp_last_lon, pp_next_lat, pp_next_lon);
                                                // skip tiny moves unless the point is a waypoint or the last one
                                                if (val_distance_temp > 0.025 ||
                                                        wpxxtimestamp > 0 ||
                                                        cursor2.isLast()) {
                                                    val_distance += val_distance_temp;
                                                    pp_last_lat = pp_next_lat;
                                                    pp_last_lon = pp_next_lon;
                                                }
                                            }
                                            else {
                                                // The first row of the route only sets the anchor
                                                // position, since there is no earlier point to
                                                // measure from.
                                                pp_last_lat = pp_next_lat;
                                                pp_last_lon = pp_next_lon;
                                            }
                                            // Rows with a time above zero are waypoints. All other
                                            // rows are track points, which only add distance to
                                            // the current leg.
                                            if (wpxxtimestamp > 0) {
                                                // The first waypoint has no leg before it. From the
                                                // second one on, the leg distance is added to the
                                                // route total, to the distance since the last entry
                                                // and to the sail or engine total.
                                                if (wpcountn > 0) {
                                                    val_distance_all += val_distance;
                                                    // val_distance_last stays at -1 until the first
                                                    // dedicated entry sets it to 0. The distance since
                                                    // the last entry is therefore shown only from the
                                                    // second entry on, and it includes the leg that ends
                                                    // at that entry.
                                                    if (val_distance_last >= 0) {
                                                        val_distance_last += val_distance;
                                                    }
                                                    if (exportsail) {
                                                        if (val_engine) {
                                                            val_distance_engine += val_distance;
                                                        }
                                                        else {
                                                            val_distance_sail += val_distance;
                                                        }
                                                    }
                                                    // The leg's average speed uses the time since the
                                                    // previous waypoint. The bearing runs from the
                                                    // previous waypoint to this one, not from the last
                                                    // track point.
                                                    long val_temp_time = wpxxtimestamp - val_timestamp_all_temp;
                                                    StringBuilder val_temp_string = new StringBuilder();
                                                    val_temp_string.append(gt).append(" ").append(NavFormat.formatDistance(val_distance, unitspeed, unitdist))
                                                                   .append(" / ").append(NavFormat.formatSpeedAvg(val_distance, val_temp_time, unitspeed))
                                                                   .append(" / ").append(NavFormat.formatBearing(pp_first_lat, pp_first_lon, pp_next_lat, pp_next_lon))
                                                                   .append(" ").append(gt);

                                                    // Engine colouring is used only in HTML with sail
                                                    // data. Otherwise the leg line is written as it is.
                                                    if (exportsail && htmldata) {
                                                        dncinfo.append(" ");
                                                        dncinfo.append(wrapEngineStatus(val_temp_string.toString(), val_engine));
                                                    }
                                                    else {
                                                        dncinfo.append(" ");
                                                        dncinfo.append(val_temp_string);
                                                    }
                                                    dncinfo.append(br);
                                                }

                                                dncinfo.append(NavFormat.formatDateTime(wpxxtimestamp,
                                                        cursor2.getString(cursor2.getColumnIndex("tzone")), timezone,
                                                        false, true, false));
                                                dncinfo.append(": ");
                                                temp = NavFormat.formatCoordinates(pp_next_lat, pp_next_lon, degformat, unitdist, false);
                                                dncinfo.append(temp[0]);
                                                if (!temp[1].equals("")) {
                                                    dncinfo.append(" / ").append(temp[1]);
                                                }

                                                // Only waypoints with wp_dedicated above zero get a
                                                // full entry in the event section. In the
                                                // all-waypoints list they get a short marker
                                                // instead.
                                                if (cursor2.getInt(cursor2.getColumnIndex("wp_dedicated")) > 0) {
                                                    dncinfo.append(" ");
                                                    dncinfo.append(context.getString(R.string.IE_Rep_WP_SH));
                                                    data2.append(waypointHeading(escapeHtml(cursor2.getString(cursor2.getColumnIndex("name")), htmldata), htmldata));
                                                    data2.append(br);
                                                    data2.append(NavFormat.formatDateTime(wpxxtimestamp,
                                                            cursor2.getString(cursor2.getColumnIndex("tzone")), timezone,
                                                            false, true, false));
                                                    data2.append(br).append(context.getString(R.string.Position)).append(": ");
                                                    temp = NavFormat.formatCoordinates(pp_next_lat, pp_next_lon, degformat, unitdist, false);
                                                    data2.append(temp[0]);
                                                    if (!temp[1].equals("")) {
                                                        data2.append(" / ").append(temp[1]);
                                                    }
                                                    data2.append(br);

                                                    // The bearing and distance rows are built only when
                                                    // the route has more than one waypoint. If no later
                                                    // row has a time, the bearing row is left out.
                                                    if (wpcount > 1) {
                                                        data2.append(line5);
                                                        data2.append(tablestart);
                                                        // The bearing row looks ahead on the same cursor
                                                        // that drives the outer loop, so its position is
                                                        // saved first and restored below.
                                                        int wpcpos = cursor2.getPosition();
                                                        // bearing to the next waypoint with a time
                                                        while (cursor2.moveToNext()) {
                                                            if (cursor2.getLong(cursor2.getColumnIndex("time")) <= 0) {
                                                                continue;
                                                            }
                                                            data2.append(rowstart);
                                                            if (exportsail) {
                                                                data2.append(context.getString(R.string.IE_Rep_heading_next_WP_short));
                                                            }
                                                            else {
                                                                data2.append(context.getString(R.string.IE_Rep_direction_next_WP_short));
                                                            }
                                                            data2.append(":").append(cellsep)
                                                                 .append(NavFormat.formatBearing(pp_next_lat, pp_next_lon,
                                                                    cursor2.getDouble(cursor2.getColumnIndex("lat")),
                                                                    cursor2.getDouble(cursor2.getColumnIndex("lng"))))
                                                                 .append(rowend);
                                                            break;
                                                        }
                                                        // The inner scan above moved the shared cursor
                                                        // forward, so it must return to this waypoint's row
                                                        // here. Without this the outer loop would resume
                                                        // after the next timed row and skip every row in
                                                        // between.
                                                        cursor2.moveToPosition(wpcpos);

                                                        // This row exists only after an earlier dedicated
                                                        // entry has turned val_distance_last from -1 into a
                                                        // running total.
                                                        if (val_distance_last >= 0) {
                                                            data2.append(rowstart).append(context.getString(R.string.IE_Rep_DistLast_Entry_short)).append(":").append(cellsep)
                                                                 .append(NavFormat.formatDistance(val_distance_last, unitspeed, unitdist))
                                                                 .append(rowend);
                                                        }
                                                        if (wpcountn > 0) {
                                                            data2.append(rowstart).append(context.getString(R.string.IE_Rep_Dist_Route)).append(":").append(cellsep)
                                                                 .append(NavFormat.formatDistance(val_distance_all, unitspeed, unitdist))
                                                                 .append(rowend);
                                                            if (exportsail) {
                                                                data2.append(rowstart).append(context.getString(R.string.IE_Rep_Dist_Route_add_sailmode))
                                                                     .append(":").append(cellsep)
                                                                     .append(" (")
                                                                     .append(NavFormat.formatDistance(val_distance_sail, unitspeed, unitdist))
                                                                     .append(" / ")
                                                                     .append(NavFormat.formatDistance(val_distance_engine, unitspeed, unitdist))
                                                                     .append(")")
                                                                     .append(rowend);
                                                            }
                                                        }
                                                        data2.append(tableend);
                                                        // Each dedicated entry restarts the
                                                        // distance-since-last-entry count. The count only
                                                        // begins once a route has more than one waypoint.
                                                        val_distance_last = 0;
                                                    }

                                                    if (exportsail) {
                                                        // A value of 1 marks an engine start at this
                                                        // waypoint and -1 a stop. They are shown in the
                                                        // entry here and again in the list further down.
                                                        if (cursor2.getInt(cursor2.getColumnIndex("ext_s_switch_engine")) == 1) {
                                                            data2.append(line5).append(context.getString(R.string.ENGINE_START)).append(br);
                                                        }
                                                        else if (cursor2.getInt(cursor2.getColumnIndex("ext_s_switch_engine")) == -1) {
                                                            data2.append(line5).append(context.getString(R.string.ENGINE_STOP)).append(br);
                                                        }

                                                        StringBuilder wpsail = new StringBuilder();
                                                        String wpfsail = cursor2.getString(cursor2.getColumnIndex("s_foresail"));
                                                        String wpmsail = cursor2.getString(cursor2.getColumnIndex("s_mainsail"));
                                                        String wpwinddir = cursor2.getString(cursor2.getColumnIndex("s_winddir"));
                                                        String wpwindstr = cursor2.getString(cursor2.getColumnIndex("s_windstr"));
                                                        String wpwindstrb = cursor2.getString(cursor2.getColumnIndex("s_windstrb"));
                                                        String wpseastate = cursor2.getString(cursor2.getColumnIndex("s_seastate"));
                                                        String wpcloudage = cursor2.getString(cursor2.getColumnIndex("s_cloudage"));
                                                        String wpweather = cursor2.getString(cursor2.getColumnIndex("s_weather"));
                                                        String wptemp = cursor2.getString(cursor2.getColumnIndex("s_temp"));
                                                        String wppres = cursor2.getString(cursor2.getColumnIndex("s_pres"));
                                                        // The sail and weather table is built only when at
                                                        // least one of these fields has a value.
                                                        if (!wpfsail.equals("")
                                                                || !wpmsail.equals("")
                                                                || !wpwinddir.equals("")
                                                                || !wpwindstr.equals("")
                                                                || !wpwindstrb.equals("")
                                                                || !wpseastate.equals("")
                                                                || !wpcloudage.equals("")
                                                                || !wpweather.equals("")
                                                                || !wptemp.equals("")
                                                                || !wppres.equals("")) {
                                                            wpsail.append(tablestart);
                                                            if (!wpfsail.equals("")) {
                                                                wpsail.append(rowstart).append(context.getString(R.string.WP_S_ForeSail_T)).append(":").append(cellsep);
                                                                String[] foresailnames = NavFormat.getForeSailNames(context, resforesail);
                                                                wpsail.append(NavFormat.translateList(escapeHtml(wpfsail, htmldata),
                                                                            context.getResources().getStringArray(R.array.wp_s_DB_ForeSail),
                                                                            foresailnames))
                                                                      .append(rowend);
                                                            }
                                                            if (!wpmsail.equals("")) {
                                                                wpsail.append(rowstart).append(context.getString(R.string.WP_S_MainSail_T)).append(":").append(cellsep);
                                                                String[] mainsailnames = context.getResources().getStringArray(R.array.wp_s_R_MainSail);
                                                                wpsail.append(NavFormat.translateList(escapeHtml(wpmsail, htmldata),
                                                                            context.getResources().getStringArray(R.array.wp_s_DB_MainSail),
                                                                            mainsailnames))
                                                                      .append(rowend);
                                                            }
                                                            if (!wpwinddir.equals("")) {
                                                                // The stored value is looked up in the DB array, and
                                                                // that index picks the display text. The DB arrays
                                                                // and display arrays must therefore keep the same
                                                                // order and length.
                                                                wpsail.append(rowstart).append(context.getString(R.string.WP_S_WindDir_T)).append(":").append(cellsep)
                                                                      .append(context.getResources().getStringArray(R.array.wp_s_R_WindDir)[NavFormat.indexOfString(
                                                                            context.getResources().getStringArray(R.array.wp_s_DB_WindDir), wpwinddir)])
                                                                      .append(rowend);
                                                            }
                                                            if (!wpwindstr.equals("")) {
                                                                wpsail.append(rowstart).append(context.getString(R.string.WP_S_WindStr_T)).append(":").append(cellsep)
                                                                      .append(NavFormat.getWindStrings(context, reswindstr, false)[NavFormat.indexOfString(
                                                                            context.getResources().getStringArray(R.array.wp_s_DB_WindStr), wpwindstr)])
                                                                      .append(rowend);
                                                            }
                                                            if (!wpwindstrb.equals("")) {
                                                                wpsail.append(rowstart).append(context.getString(R.string.WP_S_WindStrB_T)).append(":").append(cellsep)
                                                                      .append(NavFormat.getWindStrings(context, reswindstr, true)[NavFormat.indexOfString(
                                                                            context.getResources().getStringArray(R.array.wp_s_DB_WindStrB), wpwindstrb)])
                                                                      .append(rowend);
                                                            }
                                                            if (!wpseastate.equals("")) {
                                                                wpsail.append(rowstart).append(context.getString(R.string.WP_S_SeaState_T)).append(":").append(cellsep)
                                                                      .append(context.getResources().getStringArray(R.array.wp_s_D_SeaState)[NavFormat.indexOfString(
                                                                            context.getResources().getStringArray(R.array.wp_s_DB_SeaState), wpseastate)])
                                                                      .append(rowend);
                                                            }
                                                            if (!wpcloudage.equals("")) {
                                                                wpsail.append(rowstart).append(context.getString(R.string.WP_S_Cloudage_T)).append(":").append(cellsep)
                                                                      .append(context.getResources().getStringArray(R.array.wp_s_D_Cloudage)[NavFormat.indexOfString(
                                                                            context.getResources().getStringArray(R.array.wp_s_DB_Cloudage), wpcloudage)])
                                                                      .append(rowend);
                                                            }
                                                            if (!wpweather.equals("")) {
                                                                wpsail.append(rowstart).append(context.getString(R.string.WP_S_Weather_T)).append(":").append(cellsep)
                                                                      .append(context.getResources().getStringArray(R.array.wp_s_R_Weather)[NavFormat.indexOfString(
                                                                            context.getResources().getStringArray(R.array.wp_s_DB_Weather), wpweather)])
                                                                      .append(rowend);
                                                            }
                                                            if (!wptemp.equals("")) {
                                                                wpsail.append(rowstart).append(context.getString(R.string.WP_S_Temp_T));
                                                                // Any restemp value other than 1 shows the stored
                                                                // value rounded and in Celsius.
                                                                if (restemp == 1) {
                                                                    wpsail.append(":").append(cellsep)
                                                                          .append(NavFormat.toFahrenheit(wptemp))
                                                                          .append(" \u00b0F");
                                                                }
                                                                else {
                                                                    wpsail.append(":").append(cellsep)
                                                                          .append(NavFormat.roundNumericString(wptemp))
                                                                          .append(" \u00b0C");
                                                                }
                                                                wpsail.append(rowend);
                                                            }
                                                            if (!wppres.equals("")) {
                                                                wpsail.append(rowstart).append(context.getString(R.string.WP_S_Pres_T)).append(":").append(cellsep)
                                                                      .append(wppres).append(" hPa").append(rowend);
                                                            }
                                                            wpsail.append(tableend);
                                                            data2.append(line5).append(wpsail);
                                                        }
                                                    }
                                                    String wpdesc = escapeHtml(cursor2.getString(cursor2.getColumnIndex("desc")), htmldata);
                                                    if (!wpdesc.equals("")) {
                                                        data2.append(line5);
                                                        data2.append(wpdesc).append(br);
                                                    }
                                                    String wpphotos = cursor2.getString(cursor2.getColumnIndex("photos"));
                                                    if (!wpphotos.equals("")) {
                                                        data2.append(line5).append(context.getString(R.string.WP_photo_photos)).append(":").append(br);
                                                        // Photo names are split on commas, ignoring spaces
                                                        // around each comma. A non-empty field always yields
                                                        // at least one name.
                                                        ArrayList<String> wpphotolist = new ArrayList<>(Arrays.asList(wpphotos.split("\\s*,\\s*")));
                                                        for (int wpxx = 0; wpxx < wpphotolist.size(); wpxx ++) {
                                                            data2.append(buildPhotoHtml(context, tripid, wpphotolist.get(wpxx), html, photoshtml));
                                                            // Thumbnails float next to each other, so they get
                                                            // no line break between them. A clearing break
                                                            // follows the last one.
                                                            if (photoshtml != 3) {
                                                                data2.append(br);
                                                            }
                                                        }
                                                        if (photoshtml == 3) {
                                                            data2.append("<br class=\"clear\" />\n");
                                                        }
                                                    }
                                                    data2.append(br).append(br);
                                                }
                                                // The engine state changes only after the leg into
                                                // this waypoint has been counted. A leg that ends at
                                                // a start waypoint counts as sail, and the legs
                                                // after it count as engine until a waypoint with -1.
                                                // Any value other than 1 or -1 keeps the current
                                                // state.
                                                if (exportsail) {
                                                    if (cursor2.getInt(cursor2.getColumnIndex("ext_s_switch_engine")) == 1) {
                                                        dncinfo.append(" ").append(context.getString(R.string.IE_Rep_E_START));
                                                        val_engine = true;
                                                    }
                                                    else if (cursor2.getInt(cursor2.getColumnIndex("ext_s_switch_engine")) == -1) {
                                                        dncinfo.append(" ").append(context.getString(R.string.IE_Rep_E_STOP));
                                                        val_engine = false;
                                                    }
                                                }
                                                // This waypoint becomes the start of the next leg:
                                                // its position feeds the next bearing and its time
                                                // the next average speed. The leg distance starts
                                                // again from zero.
                                                wpcountn += 1;
                                                val_distance = 0;
                                                pp_first_lat = pp_next_lat;
                                                pp_first_lon = pp_next_lon;
                                                val_timestamp_all_temp = wpxxtimestamp;
                                            }
                                            pointcount += 1;
                                        } while (cursor2.moveToNext());
                                    }
                                    cursor2.close();

                                    // Each route writes its own blocks right away, so only one
                                    // route's text is held in memory at a time.
                                    data1.append(br).append(br).append(line4);
                                    writer.append(content_route);
                                    writer.append(data1);
                                    writer.append(div_end);
                                    data1.setLength(0);
                                    // With the preference at 0, the event section ends with the
                                    // shorter rule and the all-waypoints list follows it. Any
                                    // other value ends the event section with the route rule and
                                    // leaves the list out.
                                    if (exportreportdata == 0) {
                                        data2.append(line4);
                                    }
                                    else {
                                        data2.append(line3);
                                    }
                                    writer.append(content_event_wp);
                                    writer.append(data2);
                                    writer.append(div_end);
                                    data2.setLength(0);
                                    // The all-waypoints list is written only when the report-data
                                    // preference is 0. The builder is emptied either way.
                                    if (exportreportdata == 0) {
                                        dncinfo.append(br).append(br).append(br).append(line3);
                                        writer.append(content_all_wp);
                                        writer.append(dncinfo);
                                        writer.append(div_end);
                                    }
                                    dncinfo.setLength(0);
                                }
                                else {
                                    data1.append(br).append(br).append(line4);
                                    writer.append(content_route);
                                    writer.append(data1);
                                    writer.append(div_end);
                                    data1.setLength(0);
                                }
                            }
                            while (cursor.moveToNext());

                            // The closing tags are written only after all routes. In plain-text
                            // mode htmlend is empty.
                            writer.append(htmlend);
                            writer.flush();
                            writer.close();
                            returnvalues[0] = "true";
                            returnvalues[1] = String.format(context.getString(R.string.IE_Save_to_Xfile_ok), filename);
                            returnvalues[2] = filepath;
                            returnvalues[4] = filename;
                            // After a successful write the file is passed to PhotoUtils.scanFile.
                            PhotoUtils.scanFile(context, filepath);
                        }
                        else {
                            // The directory exists but cannot be written to, so the result stays a
                            // failure with its own message.
                            returnvalues[1] = context.getString(R.string.IE_Could_not_write_Report_file);
                        }
                    }
                    catch (Exception e) {
                        returnvalues[1] = context.getString(R.string.IE_Could_not_write_Report_file);
                    }
                }
                // The transaction spans both passes over the routes, so all reads see one state of
                // the database. It is marked successful only when reading ended without an
                // exception.
                cursor.close();
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                // Write errors are caught by the inner handler. This handler gets the read
                // failures from the route and trip queries and leaves the transaction unmarked.
                returnvalues[1] = context.getString(R.string.IE_Could_not_get_Data_from_Database);
            }
            finally
            {
                db.endTransaction();
            }
        }

        return returnvalues;
    }
}
