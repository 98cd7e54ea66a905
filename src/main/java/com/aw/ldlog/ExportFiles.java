/*
 * Moves trip data between the app's SQLite trip database and files in one app folder on external
 * storage. It copies, lists, loads and deletes trip databases, reads and writes template and
 * preset files, and exports a text or HTML report, CSV, GPX, KML or KMZ, and a destinations KML.
 * The trip exporters read the trip row with id 1, the routes table and one point table per route
 * inside a transaction, build all output in StringBuilders, and write only after the reads
 * succeed. Each exporter returns a five-slot String array, with slot 0 "true" or "false" and slot
 * 1 a message. Output names come from getCurrentItemName, getExportPrefix and buildSafeFileName,
 * so the find methods can rebuild a name to test for an existing file.
 */
package com.aw.ldlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.aw.ldlogFree.R;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

// Helpers that import trips, export trips, list trip files,
// and build export paths and HTML fragments.
public class ExportFiles {

  /**
   * Copies the bytes behind originUri into the trips folder under the name file_path and returns
   * that name. It returns "" when the name would resolve outside the trips folder or when any step
   * throws, so callers test the result against "" rather than catching exceptions. An existing
   * file with the same name is overwritten, because the FileOutputStream below truncates it.
   */
  public static String importTrip(Context context, Uri originUri, String file_path) {
    String filename = "";
    try {
      // getFreeAppFolderName starts with a slash and has none at the end. Appending "/trips" and
      // then adding the result to the storage root's absolute path therefore gives a well-formed
      // folder path.
      String trips_path = getFreeAppFolderName() + "/trips";
      File SDCardRoot = Environment.getExternalStorageDirectory();
      File saveDir = new File(SDCardRoot.getAbsolutePath() + trips_path);
      // The mkdirs result is not checked. If the folder still does not exist, createNewFile below
      // throws and the catch turns the result into "".
      if (!saveDir.exists())
        saveDir.mkdirs();

      // set filename
      filename = file_path;

      // create destination file (if necessary)
      File file = new File(saveDir, filename);
      // The check runs before anything is created. A name such as "../other.ldlog", whose
      // canonical path lands in the parent folder, returns "" without touching the disk.
      if (!isInsideFolder(saveDir, file))
        return "";
      // createNewFile only makes an empty file when none exists; the stream opened below creates
      // or truncates the file either way.
      if (!file.exists())
        file.createNewFile();

      // get content stream
      InputStream is = context.getContentResolver().openInputStream(originUri);
      // Both streams get an 8192-byte buffer while the copy loop moves 2048 bytes at a time, so
      // the file is written in larger blocks than the loop's chunks.
      BufferedInputStream bis = new BufferedInputStream(is, 8192);
      BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), 8192);
      final byte[] buffer = new byte[2048];
      int count = 0;
      // read returns -1 at the end of the stream, which ends the loop. Every chunk is written with
      // its real length, so a final partial chunk is not padded.
      while ((count = bis.read(buffer)) > 0) {
        bos.write(buffer, 0, count);
      }
      // The output is flushed and closed first so its buffered bytes reach the file; then both
      // layers of the input side are closed.
      bos.flush();
      bos.close();
      bis.close();
      is.close();
    }
    catch(Exception e) {
      // Any failure gives "", for example openInputStream throwing for an unreadable uri or the
      // file not being creatable. A partly copied file may be left in the trips folder.
      filename = "";
    }
    return filename;

  }


  /**
   * Returns the full path of file_name in the template folder when file_type is 1, and in the
   * presets folder for any other value. It returns "" when that file does not exist. The folder is
   * not created here.
   */
  public static String findPresetFile(String file_name, int file_type) {

    // template (type 1)
    String folderName = "";
    if(file_type == 1)
      folderName = getFreeAppFolderName() + "/logbook-templates";
    else
      folderName = getFreeAppFolderName() + "/presets";

    // folder
    File SDCardRoot = Environment.getExternalStorageDirectory();
    String folder = SDCardRoot.getAbsolutePath() + folderName;
    String filepath = folder + "/" + file_name;
    File presetFile = new File(filepath);
    // Only existence is tested, so a directory with that name would also count as found.
    boolean isPresetFile = presetFile.exists();
    if(!isPresetFile)
      return "";
    else
      return filepath;

  }


  /**
   * Builds the GPX export folder path without creating it; exportGpx calls mkdirs on it before
   * writing.
   */
  public static String getGpxDirectory() {
    File SDCardRoot = Environment.getExternalStorageDirectory();
    String sdcard = SDCardRoot.getAbsolutePath();
    String gpx_path = getFreeAppFolderName() + "/gpx-files";
    return sdcard + gpx_path;
  }


  /**
   * Refreshes the trip statistics, reads the trip name and copies the open database's file into
   * the trips folder as <safe name>.ldlog. Returns the file name without its folder on success.
   * Returns "" when db is null, the trip has no name, the folder is not writable, the source file
   * is missing or the copy fails. The variable named folder is the return value and receives the
   * file name only at the very end.
   */
  public static String exportTrip(Context context, SQLiteDatabase db) {
    String folder = "";
    String trips_path = getFreeAppFolderName() + "/trips";
    String trip_name = "";

    if (db != null) {
      // The statistics update and the name read share one transaction. setTransactionSuccessful
      // commits the update only if both finish without throwing.
      db.beginTransaction();
      try {
        // TripDatabase.updateTripStats writes through db, so its changes belong to this
        // transaction. endTransaction rolls them back if the name query then throws.
        TripDatabase.updateTripStats(db);

        // trip's name
        String query = "SELECT name FROM trip WHERE id=1 LIMIT 1";
        Cursor getTrip = db.rawQuery(query, null);
        // With no trip row the name stays "", which skips the whole copy block below and returns
        // "".
        if(getTrip.moveToFirst())
          trip_name = getTrip.getString(getTrip.getColumnIndex("name"));
        else
          trip_name = "";
        getTrip.close();
        db.setTransactionSuccessful();
      } catch (Exception e) {
        // do nothing
      } finally {
        // endTransaction runs before the file copy starts, so no transaction opened by this method
        // is still open while the database file is read.
        db.endTransaction();
      }

      // An empty trip name is the only data check. A name made only of punctuation still passes
      // and becomes just ".ldlog" after buildSafeFileName strips it to "".
      if(!trip_name.equals("")) {
        String filename;
        File backupDBFile;
        try {
          // folder
          File SDCardRoot = Environment.getExternalStorageDirectory();
          File saveDir = new File(SDCardRoot.getAbsolutePath() + trips_path);
          if (!saveDir.exists())
            saveDir.mkdirs();

          // filename
          filename = buildSafeFileName(trip_name, "", ".ldlog");
          // A folder that could not be created or is read-only ends the export here with "".
          if(!saveDir.canWrite())
            return folder;

          // copy db file
          String currentDB = db.getPath();
          // db.getPath gives the file the open database uses, so the copy is the live database
          // file rather than a fresh dump.
          File currentDBFile = new File(currentDB);
          backupDBFile = new File(saveDir, filename);
          if(!currentDBFile.exists())
            return folder;
          FileInputStream src = new FileInputStream(currentDBFile);
          FileOutputStream dst = new FileOutputStream(backupDBFile);
          FileChannel src_channel = src.getChannel();
          FileChannel dst_channel = dst.getChannel();
          // transferFrom copies from position 0 up to the source size measured at this call. The
          // destination is the file FileOutputStream has just created or truncated.
          dst_channel.transferFrom(src_channel, 0, src_channel.size());
          // Closing each stream also closes the channel obtained from it.
          src.close();
          dst.close();

        } catch (Exception e) {
          // Any I/O failure returns "" before the scan and before the file name is recorded, and a
          // partly written .ldlog file can remain.
          return folder;
        }
        // The scan is treated as optional: a failure there is ignored and the export still reports
        // the file name.
        try {
          Uri fileUri = Uri.fromFile(backupDBFile);
          String filePath = fileUri.getPath();
          BitmapLoader.scanFile(context, filePath);
        } catch(Exception e) {
          // do nothing
        }
        // The caller receives only the file name. That is the form listTripFiles returns and the
        // form getTripFilePath, loadTripInfo and deleteTrip accept.
        folder = filename;
      }
    }

    return folder;
  }


  /**
   * Builds the KMZ export folder path without creating it; exportKml creates it before writing.
   */
  public static String getKmzDirectory() {
    File SDCardRoot = Environment.getExternalStorageDirectory();
    String sdcard = SDCardRoot.getAbsolutePath();
    String kmz_path = getFreeAppFolderName() + "/kmz-files";
    return sdcard + kmz_path;
  }


  /**
   * Builds the report folder path without creating it. HTML reports go straight into it, and CSV
   * exports get a subfolder of it.
   */
  public static String getReportDirectory() {
    File SDCardRoot = Environment.getExternalStorageDirectory();
    String sdcard = SDCardRoot.getAbsolutePath();
    String html_report_path = getFreeAppFolderName() + "/report-files";
    return sdcard + html_report_path;
  }


  /**
   * Returns the names, not paths, of files ending in ".ldlog" in the trips folder, sorted. A
   * missing folder gives an empty array. An exception gives the single element "false", which
   * cannot be a trip file name because it lacks the suffix.
   */
  public static String[] listTripFiles() {
    String[] trip_files = {};
    String trips_path = getFreeAppFolderName() + "/trips";
    try {
      File SDCardRoot = Environment.getExternalStorageDirectory();
      File tripsDir = new File(SDCardRoot.getAbsolutePath() + trips_path);
      // The folder is not created here, unlike in importTrip, so a fresh install yields an empty
      // list.
      if(tripsDir.exists()) {
        // File.list returns null when the folder cannot be read. Arrays.sort on null then throws,
        // and the catch turns that into {"false"}.
        trip_files = tripsDir.list(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            // The match is case-sensitive and tests only the suffix. "a.LDLOG" is left out, while
            // any name ending exactly in ".ldlog" is listed.
            return name.endsWith(".ldlog");
          }
        });
        // Arrays.sort orders by String.compareTo, so upper-case names come before lower-case ones,
        // e.g. "Z.ldlog" before "a.ldlog".
        Arrays.sort(trip_files);
      }
    } catch (Exception e) {
      trip_files = new String[] {"false"};
    }
    return trip_files;
  }


  /**
   * Turns a free-form list into one line with ", " between items. Worked through for "a\nb ,
   * c,,d": trimming leaves it unchanged, and newlines become ", ", giving "a, b ,  c,,d". Space
   * runs then collapse and spaces around commas are dropped, giving "a,b,c,,d". Each comma run
   * becomes ", ", giving "a, b, c, d", and a trailing ", " is cut, so "a,b," ends as "a, b".
   */
  public static String formatCommaSeparated(String it) {
    // The two " ?, ?" passes do different jobs. The first removes spaces around commas so ",+" can
    // merge doubled commas; the second normalises the result again before the final
    // trailing-separator cut.
    it = it.trim().replace("\n", ", ").replaceAll(" +", " ").replaceAll(" ?, ?", ",").replaceAll(",+", ", ").replaceAll(" ?, ?", ", ").replaceAll(", $", "");
    return it;
  }


  /**
   * Builds a KMZ name from the prefix, the safe item name, then suffixes in fixed order. The
   * export-type part is "_all-wp" for 2 and "_path" for 3; the media part is "_img" for 1,
   * "_optimized" for 2 and "_thumbs" for 3; ".kmz" comes last. For example, mode "exportRoute"
   * with route "Day 1", export_type 3 and media_type 2 gives the route prefix +
   * "day-1_path_optimized.kmz". table, id and layer are passed to getCurrentItemName as its route
   * id, item id and mode.
   */
  private static String buildKmzFileName(Context ctx, SQLiteDatabase db, int table, int id, String layer, int export_type, int media_type) {
    String filename_type = "";
    String filename_ext = ".kmz";
    String filename_image = "";
    // waypoint export
    if(export_type == 2)
      filename_type = filename_type + "_all-wp";
    // path export
    else if(export_type == 3)
      filename_type = filename_type + "_path";
    // media type suffix
    if(media_type == 1)
      filename_image = filename_image + "_img";
    else if(media_type == 2)
      filename_image = filename_image + "_optimized";
    else if(media_type == 3)
      filename_image = filename_image + "_thumbs";

    // The type part always comes before the media part. findExportedFile rebuilds names with this
    // same method, so an exported file and its lookup match.
    filename_ext = filename_type + filename_image + filename_ext;
    String item_name = getCurrentItemName(ctx, db, table, id, layer);
    String filename_prefix = getExportPrefix(ctx, layer);
    String kmz_filename = buildSafeFileName(item_name, filename_prefix, filename_ext);
    return kmz_filename;
  }


  /**
   * Returns true only when file's canonical path starts with folder's canonical path plus a
   * separator. Canonical paths resolve ".." and symbolic links, so "trips/../x" is compared as the
   * parent's "x". The trailing separator keeps a sibling such as "/root/trips2/f" from passing as
   * inside "/root/trips". getCanonicalPath may throw IOException, which importTrip's catch
   * handles.
   */
  private static boolean isInsideFolder(File folder, File file) throws java.io.IOException {
    String folderPath = folder.getCanonicalPath();
    if (!folderPath.endsWith(File.separator))
      folderPath = folderPath + File.separator;
    return file.getCanonicalPath().startsWith(folderPath);
  }


  /**
   * Replaces only &, < and >, with "&" first so the entities added after it are not escaped twice.
   * Quotes are kept; every caller in this class puts the result into element text or CDATA, not
   * into an attribute value.
   */
  private static String escapeXml(String it) {
    return it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }


  /**
   * Unlike getTripFilePath, this does not check existence. exportReports uses the returned path as
   * the folder for its CSV files, and findExistingTripFile tests it for existence.
   */
  public static String getReportFilePath(String html_filename) {
    File SDCardRoot = Environment.getExternalStorageDirectory();
    String sdcard = SDCardRoot.getAbsolutePath();
    String html_report_path = getFreeAppFolderName() + "/report-files/" + html_filename;
    return sdcard + html_report_path;
  }


  /**
   * Wraps a leg summary in a span whose class, engine_on or engine_off, is given a background
   * colour in the HTML head that exportTripReport builds.
   */
  private static String wrapEngineStatus(String value, boolean engine_status) {
    String new_value = "";
    if(engine_status)
      new_value = "<span class=\"engine_on\">" + value + "</span>";
    else
      new_value = "<span class=\"engine_off\">" + value + "</span>";
    return new_value;
  }


  /**
   * In HTML the value becomes an h1 heading; in text mode it is followed by a blank line so the
   * next line starts a new paragraph.
   */
  private static String wrapHeading(String value, boolean heading) {
    String new_value = "";
    if(heading)
      new_value = "<h1>" + value + "</h1>\n";
    else
      new_value = value + "\r\n\r\n";
    return new_value;
  }


    /**
     * Writes the trip report as HTML when html is above 1, otherwise as plain text with CRLF line
     * ends. The same append chains serve both formats because the markup tokens below are swapped
     * per format. The result holds [0] "true" or "false", [1] the message, [2] the full file path,
     * [3] html as text and [4] the file name. photoshtml picks the photo rendering passed to
     * buildPhotoTag, the image CSS width and the file name suffix. The trip summary is built in
     * memory first; route sections are then appended to the open file one route at a time.
     */
    public static String[] exportTripReport(Context context, SQLiteDatabase db,
                                            int html, int photoshtml,
                                            String language, int distanceUnit,
                                            int degformat, int dateTimeFormat,
                                            int resforesail, int reswindstr,
                                            int restemp, boolean exportsail) {

        // The failure message stays unless a later step replaces it. An empty routes table
        // therefore returns "false" with the saving-failed text and writes no file.
        String[] returnvalues = new String[]{"false",
                context.getString(R.string.IE_Saving_Report_failed),
                "", String.valueOf(html), ""};
        String htmlstart = "";
        Cursor cursor;
        // Holds the two parts returned by NavFormat.formatCoordinates. The second part is printed
        // only when it is not "", joined with posbreak or " / ".
        String[] temp = new String[]{"", ""};
        String CRLF = "\r\n";
        // Text-mode separators of decreasing length. In HTML mode they are replaced by hr elements
        // whose CSS classes hr0 to hr3 give shrinking maximum widths.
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
            // The preference is stored as a string, so a missing or non-numeric value falls back
            // to 0. The value 0 also writes the list of all waypoints for each route.
            exportreportdata = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                    .getString("trip_report_export_data", "0"));
        } catch (Exception e) {
            exportreportdata = 0;
        }

        // Values 0 and 1 both select text. htmlFileName gives the ".html" extension only for the
        // value 2.
        if (html > 1) {
            if (db != null) {
                db.beginTransaction();
                try {
                    // The trip name is read here only for the page title, escaped with HTML rules;
                    // the body reads the trip row again later.
                    cursor = db.rawQuery("SELECT name FROM trip WHERE id=1 LIMIT 1", null);
                    if (cursor.moveToFirst()) {
                        temp_trip_name = escapeHtml(cursor.getString(cursor.getColumnIndex("name")), true);
                    }
                    cursor.close();
                }
                catch (Exception e) {
                    // A failure here only changes the message, and the report continues with an
                    // empty title.
                    returnvalues[1] = context.getString(R.string.IE_Could_not_get_Data_from_Database);
                }
                finally {
                    db.endTransaction();
                }
            }

            // The div draws a short rule through CSS. Its span holds dashes that the div.hr4 span
            // rule hides, so they show only where the stylesheet is not applied.
            line5 = "<div class=\"hr4\"><span>--------<br /></span></div>\n";

            htmlstart += "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n";
    		htmlstart += "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n";
    		htmlstart += "<head>\n";
    		htmlstart += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n";
    		htmlstart += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\" />\n";
    		// The generator meta tag carries the app name, " - V" and the version from the package
    		// manager, or "?" when that lookup throws.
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
            // photoshtml 2 caps images at 400 pixels wide and every other value at 600; thumbnails
            // use the fixed 120-pixel imgthumb class instead.
            if (photoshtml == 2) {
                htmlstart += "img {border: #000 solid 1px; width: 100%; max-width: 400px; height: auto;}\n";
            }
            else {
                htmlstart += "img {border: #000 solid 1px; width: 100%; max-width: 600px; height: auto;}\n";
            }
            // Thumbnails float left so several sit in a row. The report ends each waypoint's
            // thumbnail row with a clearing br so the next text starts below them.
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
            // The engine_on and engine_off classes colour the leg summaries that wrapEngineStatus
            // wraps in the all-waypoints list.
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

            // gt is the arrow mark placed before and after each leg summary. In HTML it has to be
            // the entity because the text sits in element content.
            gt = "&gt;";
            tablestart = "<table>\n";
            // rowstart, cellsep, rownext and rowend build table rows. rowstart + "A:" + cellsep +
            // "1" + rownext + "B:" + cellsep + "2" + rowend gives two rows in HTML. With the text
            // values set further down, the same chain gives "A: 1\r\nB: 2\r\n".
            rowstart = "<tr><td class=\"th\">";
            br = "<br />\n";
            // posbreak joins the two coordinate parts: a line break in HTML, " / " in text.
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
            // htmldata decides whether escapeHtml escapes and whether the heading helpers emit
            // tags.
            htmldata = true;
            cellsep = "</td><td>";
        }
        else {
            // In text mode the table and div tokens are empty strings, so the same append chains
            // yield plain "label: value" lines.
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
            posbreak = " / ";
            htmldata = false;
            cellsep = " ";
        }

        // With a null db nothing is read or written, and the default failure array is returned.
        if (db != null) {
            db.beginTransaction();
            try {
                int route = 0;
                // Routes are read in id order. That order sets the route numbers and the trip
                // start and end in the summary.
                cursor = db.rawQuery("SELECT * FROM routes ORDER BY id ASC",null);
                // Everything, including the file write, happens only when at least one route row
                // exists.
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
                        // The HTML form puts the same text into a link that opens a new window;
                        // the text form prints it in parentheses.
                        data0.append(" (<a href=\"http://logbook.example\" target=\"_blank\">logbook.example</a>)");
                    }
                    else {
                        data0.append(" (http://logbook.example)");
                    }
                    // The generation time uses the current clock with an empty zone string. The
                    // route times below pass the zone stored with each route instead.
                    data0.append(br).append(context.getString(R.string.IE_Trip_Report));
                    data0.append(", ").append(context.getString(R.string.IE_generated_at)).append(" ")
                            .append(NavFormat.formatDateTime(System.currentTimeMillis(), "", dateTimeFormat, false, true, false))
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
                        // Only routes whose last_wp_time is above 0, meaning routes with a stored
                        // waypoint, feed the trip totals. The per-route pass further down still
                        // prints every route.
                        if (cursor.getLong(cursor.getColumnIndex("last_wp_time")) > 0) {
                            // route counts only qualifying routes, so the first route with a
                            // waypoint sets the start fields. For routes A (no waypoint), B and C,
                            // the start comes from B, the finish from C, and the route count is 2.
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
                            // Active duration adds each route's own span, so gaps between routes
                            // are left out; the Duration row uses first start to last finish. With
                            // B from 10:00 to 11:00 and C from 13:00 to 14:00, Duration is four
                            // hours and Active Duration two.
                            globaltriptime += cursor.getLong(cursor.getColumnIndex("last_wp_time"))
                                    - cursor.getLong(cursor.getColumnIndex("starttime"));
                            // dist and ext_s_dist_engine are summed as stored per route; the sail
                            // distance is derived later as their difference.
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
                    Cursor tripcursor = db.rawQuery("SELECT * FROM trip WHERE id=1 LIMIT 1",null);
                    // Without a trip row, the heading, ID, summary table, boat data and
                    // description are all skipped. tripid then stays "", and the photo paths use
                    // that empty value.
                    if (tripcursor.moveToFirst()) {
                        data0.append(wrapHeading(escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("name")),
                                htmldata), htmldata));
                        // The ID line uses the trip_id column, the same value that names the
                        // trip's photo folder in buildPhotoTag paths.
                        data0.append("ID: ");
                        tripid = tripcursor.getString(tripcursor.getColumnIndex("trip_id"));
                        data0.append(tripid);
                        data0.append(br).append(line5);
                        // One chain writes the summary rows in fixed order: start, last waypoint,
                        // duration, active duration, distance, average and maximum speed, route
                        // count and waypoint count.
                        data0.append(tablestart).append(rowstart)
                                .append(context.getString(R.string.Starttime)).append(":").append(cellsep)
                                .append(NavFormat.formatDateTime(globalstarttime, globaltripstarttz, dateTimeFormat, false, true, false))
                                .append(rownext).append(context.getString(R.string.Last_Waypoint)).append(":").append(cellsep)
                                .append(NavFormat.formatDateTime(globalfinishtime, globaltripfinishtz, dateTimeFormat, false, true, false))
                                .append(rownext).append(context.getString(R.string.Duration)).append(":").append(cellsep)
                                .append(NavFormat.formatDuration(globalfinishtime - globalstarttime, language, false))
                                .append(rownext).append(context.getString(R.string.Active_Duration)).append(":").append(cellsep)
                                .append(NavFormat.formatDuration(globaltriptime, language, true))
                                .append(rownext).append(context.getString(R.string.Distance)).append(":").append(cellsep)
                                .append(NavFormat.formatDistance(globaltripdist, distanceUnit, language))
                                .append(rownext).append(context.getString(R.string.Speed_Av)).append(":").append(cellsep)
                                .append(NavFormat.formatSpeedAvg(globaltripdist, globaltriptime, distanceUnit))
                                .append(rownext).append(context.getString(R.string.Speed_Max)).append(":").append(cellsep)
                                .append(NavFormat.formatSpeedFloat(maxspeed, distanceUnit))
                                .append(rownext).append(context.getString(R.string.NoRoutes)).append(":").append(cellsep)
                                .append(String.valueOf(route))
                                .append(rownext).append(context.getString(R.string.NoWaypoints)).append(":").append(cellsep)
                                .append(String.valueOf(globaltripwpcount))
                                .append(rowend);
                        // The trackpoint row appears only when the tp_count total exceeds the
                        // wp_count total, so a trip recorded only at waypoints shows no such row.
                        if (globaltriptpcount > globaltripwpcount) {
                            data0.append(rowstart).append(context.getString(R.string.NoTrackpoints)).append(":").append(cellsep)
                                    .append(String.valueOf(globaltriptpcount)).append(rowend);
                        }
                        if (exportsail) {
                            // Sail values are the total minus the engine part, timed over active
                            // time minus engine time. With 30 total, 10 under engine, five hours
                            // active and one of them under engine, the sail row shows 20 over four
                            // hours and the engine row 10 over one hour.
                            double globaltripsaildist = globaltripdist - globaltripengdist;
                            data0.append(rowstart).append(context.getString(R.string.Distance_Sail)).append(":").append(cellsep)
                                    .append(NavFormat.formatDistance(globaltripsaildist, distanceUnit, language))
                                    .append(" / ")
                                    .append(NavFormat.formatSpeedAvg(globaltripsaildist,
                                            globaltriptime - globalenginetime, distanceUnit))
                                    .append(rownext).append(context.getString(R.string.Distance_Engine)).append(":").append(cellsep)
                                    .append(NavFormat.formatDistance(globaltripengdist, distanceUnit, language))
                                    .append(" / ")
                                    .append(NavFormat.formatSpeedAvg(globaltripengdist, globalenginetime, distanceUnit))
                                    .append(rownext).append(context.getString(R.string.Engine_Time)).append(":").append(cellsep)
                                    .append(NavFormat.formatDuration(globalenginetime, language, true))
                                    .append(rowend);
                        }
                        data0.append(rowstart).append(context.getString(R.string.Start_Position)).append(":").append(cellsep);
                        temp = NavFormat.formatCoordinates(globaltripflat, globaltripflng, degformat, language, false);
                        data0.append(temp[0]);
                        if (!temp[1].equals("")) {
                            data0.append(posbreak).append(temp[1]);
                        }
                        data0.append(rownext).append(context.getString(R.string.Last_Position)).append(":").append(cellsep);
                        temp = NavFormat.formatCoordinates(globaltriplastlat, globaltriplastlon, degformat, language, false);
                        data0.append(temp[0]);
                        if (!temp[1].equals("")) {
                            data0.append(posbreak).append(temp[1]);
                        }
                        data0.append(rowend);
                        data0.append(tableend);
                        // The boat table is built in its own buffer. It is added, after a line5
                        // separator, only when at least one of the sixteen trip fields is not "".
                        if (exportsail) {
                            StringBuilder data_sail = new StringBuilder();
                            String boatname = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_boatname")),
                                    htmldata);
                            String callsign = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_callsign")),
                                    htmldata);
                            // mmsi is the one field taken without escapeHtml.
                            String mmsi = tripcursor.getString(tripcursor.getColumnIndex("s_mmsi"));
                            String skipper = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_skipper")), htmldata);
                            String coskipper = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_coskipper")), htmldata);
                            // tidyCommas puts a newline after each comma, and escapeHtml then
                            // turns newlines into breaks. So "a, b" prints as "a," and "b" on two
                            // lines.
                            String crew = escapeHtml(tidyCommas(tripcursor.getString(tripcursor.getColumnIndex("s_crew"))),
                                    htmldata);
                            // In text mode the crew value is printed exactly as stored, without
                            // tidyCommas.
                            if (!htmldata) {
                                crew = tripcursor.getString(tripcursor.getColumnIndex("s_crew"));
                            }
                            String boattype = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_boattype")), htmldata);
                            String harborflag = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_harborflag")), htmldata);
                            String boatlength = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_boatlength")), htmldata);
                            String boatwidth = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_boatwidth")), htmldata);
                            String boatdraft = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_boatdraft")), htmldata);
                            String mastheight = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_mastheight")), htmldata);
                            String sailarea = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_sailarea")), htmldata);
                            String enginetype = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_enginetype")), htmldata);
                            String watertank = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_watertank")), htmldata);
                            String fueltank = escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("s_fueltank")), htmldata);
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
                                    // When no boat name row was written, the call sign label is
                                    // prefixed with the short boat label, so the row still names
                                    // the boat.
                                    if (boatname.equals("")) {
                                        data_sail.append(context.getString(R.string.Trip_BoatName_short)).append(" ");
                                    }
                                    data_sail.append(context.getString(R.string.Trip_S_CallSign_T)).append(":").append(cellsep)
                                             .append(callsign).append(rowend);
                                }
                                if (!mmsi.equals("")) {
                                    data_sail.append(rowstart);
                                    // The MMSI row gets the same prefix only when both the boat
                                    // name and the call sign are empty, so the prefix appears at
                                    // most once.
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
                                // A separator precedes the boat table, and another precedes the
                                // trip description below.
                                data0.append(line5).append(data_sail);
                            }
                        }

                        data0.append(line5);
                        data0.append(escapeHtml(tripcursor.getString(tripcursor.getColumnIndex("desc")),
                                htmldata));
                    }
                    else {
                        tripid = "";
                    }

                    tripcursor.close();
                    // Three breaks and the line2 rule close the trip section before the route
                    // sections.
                    data0.append(br).append(br).append(br).append(line2);

                    try {
                        // htmlFileName builds the name from the trip name. For html 2 the suffix
                        // follows photoshtml: "_text.html" for 0, "_optimized.html" for 2,
                        // "_thumbs.html" for 3 and ".html" otherwise. Any other html value gives
                        // ".txt".
                        String filename = htmlFileName(context, db, html, photoshtml);
                        String filedir = getReportDirectory();
                        String filepath = joinPath(filedir, filename);
                        File fileWriteDir = new File(filedir);
                        if (!fileWriteDir.exists()) {
                            fileWriteDir.mkdirs();
                        }
                        // If the folder is missing after mkdirs or is read-only, only the
                        // write-failure message is set and no file is opened.
                        if (fileWriteDir.canWrite()) {
                            File fileWrite = new File(filepath);
                            // FileWriter encodes with the platform default charset, which is UTF-8
                            // on Android and matches the charset declared in the HTML head.
                            FileWriter fileWriter = new FileWriter(fileWrite);
                            BufferedWriter writer = new BufferedWriter(fileWriter, 8192);
                            // The finally closes the writer even when a route throws. That
                            // exception then reaches the catch below, which reports a write
                            // failure, and the partial file remains.
                            try {
                            writer.append(htmlstart);
                            writer.append(content_trip);
                            writer.append(data0);
                            writer.append(div_end);
                            // The summary pass left the routes cursor after its last row, so it is
                            // rewound for the per-route pass.
                            cursor.moveToFirst();

                            // Running totals over the routes written so far, shown in each route's
                            // "trip so far" rows.
                            long engine_time_all = 0;
                            double routedist_all = 0;
                            double routefenginerealdist = 0;
                            double routesaildist_all = 0;

                            // This pass numbers every route row, including routes without
                            // waypoints, so route numbers can run higher than the summary's route
                            // count.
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
                                // This pass tests wp_count, while the summary pass tested
                                // last_wp_time. A route without waypoints gets only its heading, a
                                // message and its notes.
                                if (wpcount > 0) {
                                    data1.append(tablestart).append(rowstart);
                                    long routestarttime = cursor.getLong(cursor.getColumnIndex("starttime"));
                                    String routestarttz = cursor.getString(cursor.getColumnIndex("starttzone"));
                                    data1.append(context.getString(R.string.Starttime)).append(":").append(cellsep);
                                    data1.append(NavFormat.formatDateTime(routestarttime, routestarttz, dateTimeFormat,
                                            false, true, false));
                                    data1.append(rownext);
                                    long routefinishtime = cursor.getLong(cursor.getColumnIndex("last_wp_time"));
                                    String routefinishtz = cursor.getString(cursor.getColumnIndex("last_wp_tzone"));
                                    data1.append(context.getString(R.string.Last_Waypoint)).append(":").append(cellsep);
                                    data1.append(NavFormat.formatDateTime(routefinishtime, routefinishtz, dateTimeFormat,
                                            false, true, false));
                                    data1.append(rowend);
                                    // The duration, distance and speed rows need a finish later
                                    // than the start. A route whose only waypoint gives equal
                                    // times shows just its counts, and its distance is not added
                                    // to routedist_all.
                                    if (routefinishtime > routestarttime) {
                                        long fmrdrt = routefinishtime - routestarttime;
                                        data1.append(rowstart).append(context.getString(R.string.Duration)).append(":").append(cellsep)
                                             .append(NavFormat.formatDuration(fmrdrt, language, false))
                                             .append(rownext);
                                        double routedist = cursor.getDouble(cursor.getColumnIndex("dist"));
                                        routedist_all += routedist;
                                        data1.append(context.getString(R.string.Distance)).append(":").append(cellsep)
                                             .append(NavFormat.formatDistance(routedist, distanceUnit, language))
                                             .append(rownext).append(context.getString(R.string.Speed_Av)).append(":").append(cellsep)
                                             .append(NavFormat.formatSpeedAvg(routedist, fmrdrt, distanceUnit))
                                             .append(rownext).append(context.getString(R.string.Speed_Max)).append(":").append(cellsep)
                                             .append(NavFormat.formatSpeedFloat(cursor.getFloat(cursor.getColumnIndex("max_speed")), distanceUnit))
                                             .append(rownext).append(context.getString(R.string.NoWaypoints)).append(":").append(cellsep)
                                             .append(str_wpcount)
                                             .append(rowend);
                                        if (tpcount > wpcount) {
                                            data1.append(rowstart).append(context.getString(R.string.NoTrackpoints)).append(":").append(cellsep)
                                                 .append(str_tpcount).append(rowend);
                                        }
                                        // Per-route sail and engine values are added to the
                                        // running totals as each route is written.
                                        if (exportsail) {
                                            double routeenginedist = cursor.getDouble(cursor.getColumnIndex("ext_s_dist_engine"));
                                            double routefsailrealdist = routedist - routeenginedist;
                                            routesaildist_all += routefsailrealdist;
                                            routefenginerealdist += routeenginedist;
                                            long routetime = cursor.getLong(cursor.getColumnIndex("ext_s_engine_time"));
                                            // The engine time row shows the route value and, in
                                            // brackets, the sum so far. With 30 and 45 minutes on
                                            // two routes, the second shows its 45 minutes followed
                                            // by 75 minutes in brackets.
                                            engine_time_all += routetime;
                                            data1.append(rowstart).append(context.getString(R.string.Distance_Sail)).append(":").append(cellsep)
                                                 .append(NavFormat.formatDistance(routefsailrealdist, distanceUnit, language))
                                                 .append(" / ")
                                                 .append(NavFormat.formatSpeedAvg(routefsailrealdist, fmrdrt - routetime, distanceUnit))
                                                 .append(rownext).append(context.getString(R.string.Distance_Engine)).append(":").append(cellsep)
                                                 .append(NavFormat.formatDistance(routeenginedist, distanceUnit, language))
                                                 .append(" / ")
                                                 .append(NavFormat.formatSpeedAvg(routeenginedist, routetime, distanceUnit))
                                                 .append(rownext).append(context.getString(R.string.Engine_Time_single_and_trip)).append(":").append(cellsep)
                                                 .append(NavFormat.formatDuration(routetime, language, true))
                                                 .append(" [")
                                                 .append(NavFormat.formatDuration(engine_time_all, language, true))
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
                                    temp = NavFormat.formatCoordinates(routeanf1lat, routeanf1lon, degformat, language, false);
                                    data1.append(temp[0]);
                                    if (!temp[1].equals("")) {
                                        data1.append(posbreak).append(temp[1]);
                                    }
                                    data1.append(rownext);
                                    double routelastlon = cursor.getDouble(cursor.getColumnIndex("last_wp_lng"));
                                    double routelastlat = cursor.getDouble(cursor.getColumnIndex("last_wp_lat"));
                                    data1.append(context.getString(R.string.Last_Position)).append(":").append(cellsep);
                                    temp = NavFormat.formatCoordinates(routelastlat, routelastlon, degformat, language, false);
                                    data1.append(temp[0]);
                                    if (!temp[1].equals("")) {
                                        data1.append(posbreak).append(temp[1]);
                                    }
                                    data1.append(rowend);

                                    // The trip-so-far distance rows follow the same
                                    // start-before-finish rule, so they are not repeated for
                                    // routes that added nothing.
                                    if (routefinishtime > routestarttime) {
                                        data1.append(rowstart).append(context.getString(R.string.IE_Rep_Dist_Trip)).append(":").append(cellsep)
                                             .append(NavFormat.formatDistance(routedist_all, distanceUnit, language))
                                             .append(rowend);
                                        if (exportsail) {
                                            data1.append(rowstart).append(context.getString(R.string.IE_Rep_Dist_Trip_add_sailmode))
                                                 .append(":").append(cellsep)
                                                 .append(" (")
                                                 .append(NavFormat.formatDistance(routesaildist_all, distanceUnit, language))
                                                 .append(" / ")
                                                 .append(NavFormat.formatDistance(routefenginerealdist, distanceUnit, language))
                                                 .append(")")
                                                 .append(rowend);
                                        }
                                    }
                                    data1.append(tableend);
                                }
                                else {
                                    // A route without waypoints prints only this message in place
                                    // of the table.
                                    data1.append(context.getString(R.string.IE_Route_without_waypoints));
                                }

                                if (exportsail) {
                                    StringBuilder data_sail = new StringBuilder();
                                    String routefuel = escapeHtml(cursor.getString(cursor.getColumnIndex("s_fuel")), htmldata);
                                    String routewater = escapeHtml(cursor.getString(cursor.getColumnIndex("s_water")), htmldata);
                                    temp_txt = cursor.getString(cursor.getColumnIndex("s_checked"));
                                    // s_checked holds stored codes. mapOrderedNames turns them
                                    // into display names using the DB array and the display array,
                                    // which must list the same items in the same order.
                                    String[] checksdb = context.getResources().getStringArray(R.array.route_s_DB_Checks);
                                    Resources resources = context.getResources();
                                    String routechecks = NavFormat.mapOrderedNames(temp_txt, checksdb,
                                            resources.getStringArray(R.array.route_s_R_Checks));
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
                                // Each route's points live in their own table, named from the
                                // route id by LogDbHelper.tableNameForId.
                                String routetable = LogDbHelper.tableNameForId(cursor.getInt(cursor.getColumnIndex("id")));
                                Cursor cursor1 = db.rawQuery("SELECT count(*) FROM " + routetable
                                        + " WHERE time > 0", null);
                                cursor1.moveToFirst();
                                cursor1.close();
                                if (wpcount > 0) {
                                    // Points are read in id order. Rows with a time above 0 are
                                    // waypoints and rows with time 0 are trackpoints, as the CSV
                                    // export's comment also states.
                                    Cursor cursor2 = db.rawQuery("SELECT * FROM " + routetable + " ORDER BY id ASC", null);
                                    // waypoints with an entry
                                    StringBuilder data2 = new StringBuilder();
                                    // data2 collects only waypoints flagged wp_dedicated, with
                                    // their details. dncinfo below lists every timed point with
                                    // the leg that led to it.
                                    data2.append(formatDescription(context.getString(R.string.Waypoints_with_entry) + ":", htmldata));
                                    data2.append(br);
                                    // all waypoints with the legs between them
                                    StringBuilder dncinfo = new StringBuilder();
                                    dncinfo.append(formatHeading(context.getString(R.string.All_Waypoints) + ":", htmldata));
                                    dncinfo.append(br);

                                    if (cursor2.moveToFirst()) {
                                        // Per-route state. pp_last is the last position counted
                                        // into distance, and pp_first is the previous waypoint
                                        // used for bearings. val_distance is the distance since
                                        // that waypoint, and val_distance_all is the route total
                                        // so far.
                                        long val_timestamp_all_temp = 0;
                                        double pp_last_lon = 0;
                                        double val_distance_all = 0;
                                        double val_distance = 0;
                                        double val_distance_sail = 0;
                                        double val_distance_engine = 0;
                                        double pp_first_lat = 0;
                                        double pp_first_lon = 0;
                                        // -1 means no dedicated waypoint has been printed yet.
                                        // After the first one's table it becomes 0, and from then
                                        // on it collects the distance to the next dedicated
                                        // waypoint.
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
                                            // A step counts only when it is longer than 0.025 in
                                            // NavFormat.distanceKm units, ends at a waypoint, or
                                            // reaches the last row. pp_last moves only on counted
                                            // steps, so short moves add up against the same
                                            // anchor. Three trackpoints 0.01 apart give 0.01 and
                                            // 0.02, both skipped, then 0.03, which is counted.
                                            if (pointcount > 0) {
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
                                                pp_last_lat = pp_next_lat;
                                                pp_last_lon = pp_next_lon;
                                            }
                                            // The rest of the loop body runs only for waypoints;
                                            // trackpoints only feed the distance above.
                                            if (wpxxtimestamp > 0) {
                                                // Legs start at the second waypoint, because the
                                                // first has no previous one to measure from.
                                                if (wpcountn > 0) {
                                                    val_distance_all += val_distance;
                                                    if (val_distance_last >= 0) {
                                                        val_distance_last += val_distance;
                                                    }
                                                    // val_engine still holds the state set by the
                                                    // previous waypoint's switch. The leg that ended
                                                    // here is therefore booked as engine or sail by the
                                                    // state it was travelled in.
                                                    if (exportsail) {
                                                        if (val_engine) {
                                                            val_distance_engine += val_distance;
                                                        }
                                                        else {
                                                            val_distance_sail += val_distance;
                                                        }
                                                    }
                                                    // Leg time is this waypoint's timestamp minus the
                                                    // previous waypoint's, which was stored in
                                                    // val_timestamp_all_temp at the end of that
                                                    // waypoint's pass.
                                                    long val_temp_time = wpxxtimestamp - val_timestamp_all_temp;
                                                    StringBuilder val_temp_string = new StringBuilder();
                                                    // The leg line reads "> distance / average speed /
                                                    // bearing >", with the bearing running from the
                                                    // previous waypoint to this one.
                                                    val_temp_string.append(gt).append(" ").append(NavFormat.formatDistance(val_distance, distanceUnit, language))
                                                                   .append(" / ").append(NavFormat.formatSpeedAvg(val_distance, val_temp_time, distanceUnit))
                                                                   .append(" / ").append(NavFormat.formatBearing(pp_first_lat, pp_first_lon, pp_next_lat, pp_next_lon))
                                                                   .append(" ").append(gt);

                                                    // Only HTML reports in sail mode get the coloured
                                                    // spans; plain text and non-sail reports get the
                                                    // bare leg line.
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

                                                // Each waypoint line shows the time in the
                                                // waypoint's stored zone, then its coordinates.
                                                dncinfo.append(NavFormat.formatDateTime(wpxxtimestamp,
                                                        cursor2.getString(cursor2.getColumnIndex("tzone")), dateTimeFormat,
                                                        false, true, false));
                                                dncinfo.append(": ");
                                                temp = NavFormat.formatCoordinates(pp_next_lat, pp_next_lon, degformat, language, false);
                                                dncinfo.append(temp[0]);
                                                if (!temp[1].equals("")) {
                                                    dncinfo.append(" / ").append(temp[1]);
                                                }

                                                // Dedicated waypoints get a marker in the full list
                                                // and a detailed entry in data2.
                                                if (cursor2.getInt(cursor2.getColumnIndex("wp_dedicated")) > 0) {
                                                    dncinfo.append(" ");
                                                    dncinfo.append(context.getString(R.string.IE_Rep_WP_SH));
                                                    data2.append(bold(escapeHtml(cursor2.getString(cursor2.getColumnIndex("name")), htmldata), htmldata));
                                                    data2.append(br);
                                                    data2.append(NavFormat.formatDateTime(wpxxtimestamp,
                                                            cursor2.getString(cursor2.getColumnIndex("tzone")), dateTimeFormat,
                                                            false, true, false));
                                                    data2.append(br).append(context.getString(R.string.Position)).append(": ");
                                                    temp = NavFormat.formatCoordinates(pp_next_lat, pp_next_lon, degformat, language, false);
                                                    data2.append(temp[0]);
                                                    if (!temp[1].equals("")) {
                                                        data2.append(" / ").append(temp[1]);
                                                    }
                                                    data2.append(br);

                                                    // The bearing and distance table is added only when
                                                    // the route has more than one waypoint.
                                                    if (wpcount > 1) {
                                                        data2.append(line5);
                                                        data2.append(tablestart);
                                                        // The look-ahead moves the shared cursor, so its
                                                        // position is saved here and restored afterwards.
                                                        // Without the restore, the outer do/while would
                                                        // resume after the next waypoint and skip the rows
                                                        // in between.
                                                        int wpcpos = cursor2.getPosition();
                                                        // bearing to the next waypoint with a time
                                                        while (cursor2.moveToNext()) {
                                                            // Trackpoints are skipped and the loop stops at the
                                                            // first later waypoint, so no bearing row is written
                                                            // after the last waypoint.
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
                                                        cursor2.moveToPosition(wpcpos);

                                                        // Distance since the previous dedicated waypoint. It
                                                        // is absent for the first one, because
                                                        // val_distance_last is still -1 there.
                                                        if (val_distance_last >= 0) {
                                                            data2.append(rowstart).append(context.getString(R.string.IE_Rep_DistLast_Entry_short)).append(":").append(cellsep)
                                                                 .append(NavFormat.formatDistance(val_distance_last, distanceUnit, language))
                                                                 .append(rowend);
                                                        }
                                                        // wpcountn still counts only the waypoints before
                                                        // this one, so the route distance row is left out on
                                                        // the route's first waypoint.
                                                        if (wpcountn > 0) {
                                                            data2.append(rowstart).append(context.getString(R.string.IE_Rep_Dist_Route)).append(":").append(cellsep)
                                                                 .append(NavFormat.formatDistance(val_distance_all, distanceUnit, language))
                                                                 .append(rowend);
                                                            if (exportsail) {
                                                                data2.append(rowstart).append(context.getString(R.string.IE_Rep_Dist_Route_add_sailmode))
                                                                     .append(":").append(cellsep)
                                                                     .append(" (")
                                                                     .append(NavFormat.formatDistance(val_distance_sail, distanceUnit, language))
                                                                     .append(" / ")
                                                                     .append(NavFormat.formatDistance(val_distance_engine, distanceUnit, language))
                                                                     .append(")")
                                                                     .append(rowend);
                                                            }
                                                        }
                                                        data2.append(tableend);
                                                        // Resetting to 0 starts the count toward the next
                                                        // dedicated waypoint.
                                                        val_distance_last = 0;
                                                    }

                                                    if (exportsail) {
                                                        // ext_s_switch_engine is 1 at an engine start and -1
                                                        // at a stop; any other value adds no note.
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
                                                        // least one of the ten fields is set.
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
                                                                // translateList maps the stored fore-sail codes
                                                                // through wp_s_DB_ForeSail to the names that
                                                                // NavFormat.getForeSailNames returns for
                                                                // resforesail.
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
                                                                // Single-value fields are shown by finding the
                                                                // stored code's index in the DB array and reading
                                                                // the same index in the display array, so both
                                                                // arrays must stay aligned.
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
                                                                // restemp 1 converts the stored value with
                                                                // NavFormat.toFahrenheit; any other value prints it
                                                                // rounded, labelled Celsius.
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
                                                                // Pressure is printed as stored, followed by " hPa",
                                                                // without conversion.
                                                                wpsail.append(rowstart).append(context.getString(R.string.WP_S_Pres_T)).append(":").append(cellsep)
                                                                      .append(wppres).append(" hPa").append(rowend);
                                                            }
                                                            wpsail.append(tableend);
                                                            data2.append(line5).append(wpsail);
                                                        }
                                                    }
                                                    // The waypoint note is added after a separator only
                                                    // when it is not empty after escaping.
                                                    String wpdesc = escapeHtml(cursor2.getString(cursor2.getColumnIndex("desc")), htmldata);
                                                    if (!wpdesc.equals("")) {
                                                        data2.append(line5);
                                                        data2.append(wpdesc).append(br);
                                                    }
                                                    String wpphotos = cursor2.getString(cursor2.getColumnIndex("photos"));
                                                    if (!wpphotos.equals("")) {
                                                        // The photo list heading follows a separator, and
                                                        // the photo tags come after it.
                                                        data2.append(line5).append(context.getString(R.string.WP_photo_photos)).append(":").append(br);
                                                        // The split pattern also removes spaces around
                                                        // commas, so "p1.jpg , p2.jpg" gives "p1.jpg" and
                                                        // "p2.jpg".
                                                        ArrayList<String> wpphotolist = new ArrayList<>(Arrays.asList(wpphotos.split("\\s*,\\s*")));
                                                        for (int wpxx = 0; wpxx < wpphotolist.size(); wpxx ++) {
                                                            // html is passed as buildPhotoTag's mode and
                                                            // photoshtml as the image version, with tripid
                                                            // naming the photo folder.
                                                            data2.append(buildPhotoTag(context, tripid, wpphotolist.get(wpxx), html, photoshtml));
                                                            // Thumbnails (photoshtml 3) float side by side, so
                                                            // they get no break between them and one clearing
                                                            // break after the last.
                                                            if (photoshtml != 3) {
                                                                data2.append(br);
                                                            }
                                                        }
                                                        if (photoshtml == 3) {
                                                            data2.append("<br class=\"clear\" />\n");
                                                        }
                                                    }
                                                    // Two breaks separate one dedicated waypoint's entry
                                                    // from the next.
                                                    data2.append(br).append(br);
                                                }
                                                // The engine state changes only after this
                                                // waypoint's lines are written, so a switch here
                                                // applies to the leg that starts here.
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
                                                // These updates make this waypoint the start of the
                                                // next leg: the counter, the leg distance reset, the
                                                // bearing anchor and the leg start time.
                                                wpcountn += 1;
                                                val_distance = 0;
                                                pp_first_lat = pp_next_lat;
                                                pp_first_lon = pp_next_lon;
                                                val_timestamp_all_temp = wpxxtimestamp;
                                            }
                                            // pointcount counts every row, so only the very first
                                            // row takes the else branch that sets the first
                                            // anchor.
                                            pointcount += 1;
                                        } while (cursor2.moveToNext());
                                    }
                                    cursor2.close();

                                    // Each route's sections are written as soon as they are
                                    // complete: route data first, then dedicated waypoints, then
                                    // the all-waypoints list if enabled.
                                    data1.append(br).append(br).append(line4);
                                    writer.append(content_route);
                                    writer.append(data1);
                                    writer.append(div_end);
                                    data1.setLength(0);
                                    // With setting 0 the dedicated list closes with the shorter
                                    // line4 rule and the all-waypoints list follows with line3.
                                    // Any other value closes the dedicated list with line3 and
                                    // omits the full list.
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
                                    if (exportreportdata == 0) {
                                        dncinfo.append(br).append(br).append(br).append(line3);
                                        writer.append(content_all_wp);
                                        writer.append(dncinfo);
                                        writer.append(div_end);
                                    }
                                    dncinfo.setLength(0);
                                }
                                else {
                                    // A route without waypoints writes only its route section.
                                    data1.append(br).append(br).append(line4);
                                    writer.append(content_route);
                                    writer.append(data1);
                                    writer.append(div_end);
                                    data1.setLength(0);
                                }
                            }
                            while (cursor.moveToNext());

                            // htmlend is empty in text mode, so text reports end right after the
                            // last route.
                            writer.append(htmlend);
                            writer.flush();
                            } finally {
                                writer.close();
                            }
                            // Success is set only after the writer closed without throwing; the
                            // path then goes to slot 2 and the name to slot 4.
                            returnvalues[0] = "true";
                            // The success message formats only the file name into
                            // IE_Save_to_Xfile_ok; the full path is in slot 2.
                            returnvalues[1] = String.format(context.getString(R.string.IE_Save_to_Xfile_ok), filename);
                            returnvalues[2] = filepath;
                            returnvalues[4] = filename;
                            // After a successful write the file is passed to BitmapLoader.scanFile.
                            BitmapLoader.scanFile(context, filepath);
                        }
                        else {
                            // A folder that is not writable gives this message and no file.
                            returnvalues[1] = context.getString(R.string.IE_Could_not_write_Report_file);
                        }
                    }
                    catch (Exception e) {
                        returnvalues[1] = context.getString(R.string.IE_Could_not_write_Report_file);
                    }
                }
                // The routes cursor is closed and the transaction marked successful only after the
                // file step, whose own errors were already caught inside.
                cursor.close();
                db.setTransactionSuccessful();
            }
            catch (Exception e)
            {
                // Exceptions from the summary pass or the trip query land here, and the
                // transaction then ends without being marked successful.
                returnvalues[1] = context.getString(R.string.IE_Could_not_get_Data_from_Database);
            }
            finally
            {
                db.endTransaction();
            }
        }

        return returnvalues;
    }

	
	/* Write exports to external storage */

	public static String getKmlDirectory() {

		// Builds the KML export folder path without creating it. For KMZ, exportKml writes its
		// temporary doc.kml into the KMZ folder instead.
		File root = Environment.getExternalStorageDirectory();
		String folderName = getFreeAppFolderName() + "/kml-files";

		return root.getAbsolutePath() + folderName;
	}

	/**
	 * Returns the full path of a trip file in the trips folder, or "" when the file does not
	 * exist.
	 */
	public static String getTripFilePath(String fileName) {
		String folderName = getFreeAppFolderName() + "/trips";
		String exFilePath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + folderName + "/" + fileName;
		File checkFile = new File(exFilePath);
		if(checkFile.exists()) {
			return exFilePath;
		} else
			return "";
	}
	
	/**
	 * Opens the trip file read-write as an SQLite database, optionally migrates it, and reads the
	 * trip row into a 14-slot array of strings. Any slot not read keeps its default: the file name
	 * for slots 0 and 1, "0" for the numeric slots 3 to 6, and "" elsewhere. A caller therefore
	 * always gets a full array, even on error. Slot 7 reports the migration result or a failure.
	 */
	public static String[] loadTripInfo (String tripFile, boolean checkDbVersion, boolean migrateDatabase) {
    	//        tripData[0] = trip file name;
    	//        tripData[1] = name;
    	//        tripData[2] = desc;
    	//        tripData[3] = starttime;
    	//        tripData[4] = last_wp_time;
    	//        tripData[5] = dist;
    	//        tripData[6] = route_count;
    	//        tripData[7] = dbUpdate;  i.e. database migration result, "" = no migration, "error" on failure;
    	//        tripData[8] = s_boatname;
    	//        tripData[9] = s_callsign;
    	//        tripData[10] = s_mmsi;
    	//        tripData[11] = starttzone;
    	//        tripData[12] = last_wp_tzone;
    	//        tripData[13] = settings;

    	String tripData[] = new String[14];
    	// Slot 1 starts as the file name and is replaced by the stored name only when the trip row
    	// is read.
    	tripData[0] = tripFile;
    	tripData[1] = tripFile;
    	tripData[2] = "";
    	tripData[3] = "0";
    	tripData[4] = "0";
    	tripData[5] = "0";
    	tripData[6] = "0";
    	tripData[7] = ""; 

    	tripData[8] = "";
    	tripData[9] = "";
    	tripData[10] = "";
    	tripData[11] = "";
    	tripData[12] = "";
    	tripData[13] = "";
    	
        String folderName = getFreeAppFolderName() + "/trips";
    	try {
    		File root = Environment.getExternalStorageDirectory();

    		// The trips folder is created if missing, although an absent trip file still fails
    		// when it is opened below.
    		File tripDir = new File(root.getAbsolutePath() + folderName);
    		if (!tripDir.exists()) {
    			tripDir.mkdirs();
    		}
    		new File(tripDir, tripFile);
            // OPEN_READWRITE without the create flag makes openDatabase throw for a missing file;
            // the outer catch then sets slot 7 to "error".
            SQLiteDatabase tripDbOpen = SQLiteDatabase
                    .openDatabase(tripDir + "/" + tripFile, null,
                            SQLiteDatabase.OPEN_READWRITE);
            // without a version check the database is always migrated
            boolean currentVersionOK = false;
            String dbUpdResult = "";
            if(checkDbVersion) {
        		// Only a database version of exactly 15 counts as current. When checkDbVersion is
        		// true and the version matches, no migration runs.
        		if(tripDbOpen.getVersion() == 15) {
        			currentVersionOK = true;
        		}
            }
        	// Migration needs migrateDatabase to be true. An unchecked or outdated database is
        	// then passed to TripDatabase.migrate, whose result string goes into slot 7.
        	if(migrateDatabase && !currentVersionOK) {
        		dbUpdResult = TripDatabase.migrate(tripDbOpen);
        	} 
        	tripData[7] = dbUpdResult;
        	// A failed migration maps to "error", and the trip row is not read, so the defaults
        	// stay in place.
        	if(dbUpdResult.equals("DB_update_error")) {
    			tripData[7] = "error";
        	} else {
    	        tripDbOpen.beginTransaction();
    			try {
    		    	// settings is read with the other fields. If the file lacks one of these
    		    	// columns, rawQuery throws and the catch sets slot 7 to "error".
    		    	Cursor str_cursor = tripDbOpen.rawQuery(
    		    			"SELECT id, name, desc, starttime, starttzone, last_wp_time, last_wp_tzone, dist, route_count, " +
    		    			"s_boatname, s_callsign, s_mmsi, settings FROM trip WHERE id=1", null);
    		    	// With no trip row, the slots keep their defaults and slot 7 keeps the
    		    	// migration result.
    		    	if(str_cursor.moveToFirst()) {
    		    		tripData[1] = str_cursor.getString(str_cursor.getColumnIndex("name"));
    		    		tripData[2] = str_cursor.getString(str_cursor.getColumnIndex("desc"));
    		    		tripData[3] = str_cursor.getString(str_cursor.getColumnIndex("starttime"));
    		    		tripData[4] = str_cursor.getString(str_cursor.getColumnIndex("last_wp_time"));
    		    		tripData[5] = str_cursor.getString(str_cursor.getColumnIndex("dist"));
    		    		tripData[6] = str_cursor.getString(str_cursor.getColumnIndex("route_count"));

    		    		tripData[8] = str_cursor.getString(str_cursor.getColumnIndex("s_boatname"));
    		    		tripData[9] = str_cursor.getString(str_cursor.getColumnIndex("s_callsign"));
    		    		tripData[10] = str_cursor.getString(str_cursor.getColumnIndex("s_mmsi"));
    		    		tripData[11] = str_cursor.getString(str_cursor.getColumnIndex("starttzone"));
    		    		tripData[12] = str_cursor.getString(str_cursor.getColumnIndex("last_wp_tzone"));
    		    		tripData[13] = str_cursor.getString(str_cursor.getColumnIndex("settings"));
    		    	}
    		    	str_cursor.close();
    				// The read is wrapped in a transaction and marked successful, although it
    				// changes nothing.
    				tripDbOpen.setTransactionSuccessful();
    			} catch (Exception e) {
    				tripData[7] = "error";
    			} finally {
    				tripDbOpen.endTransaction();
    			}
        	}
    		// The database is closed on both the migration-error path and the read path.
    		tripDbOpen.close();
    	} catch(Exception e) {
    		tripData[7] = "error";
    	} 	
    	return tripData;
	}

	/**
	 * Deletes a trip file from the trips folder, then its journal file, named by replacing the
	 * extension with ".ldlog-journal". Returns whether the trip file itself was deleted; the
	 * journal result is ignored, and a missing trip file returns false.
	 */
	public static boolean deleteTrip(String deleteFilename) {

		String folderName = getFreeAppFolderName() + "/trips";
		boolean delTripSuccess = false;
		try {
			File root = Environment.getExternalStorageDirectory();

			File tripDir = new File(root.getAbsolutePath() + folderName + "/" + deleteFilename);
			if (tripDir.exists()) {
				delTripSuccess = tripDir.delete();
				// For "trip.ldlog" this gives "trip.ldlog-journal" in the same folder. A name
				// without a dot makes replaceExtension throw after the delete, and the catch then
				// keeps the true result.
				File journalFile = replaceExtension(tripDir,".ldlog-journal");
				if (journalFile.exists()) {
					journalFile.delete();
				}
			}
		} catch (Exception e) {
			// end
		}
		return delTripSuccess;
	}

	/**
	 * Replaces everything from the last dot of the file name with ext and keeps the parent folder:
	 * "a.b.ldlog" with ".x" gives "a.b.x". A name without a dot makes substring(0, -1) throw
	 * StringIndexOutOfBoundsException.
	 */
	public static File replaceExtension(File file, String ext) {
	    int p = file.getName().lastIndexOf('.');
	    final String nameof = file.getName().substring(0,p);
	    return new File(file.getParent(),nameof + ext);
	}
	
	/**
	 * Lists template files (kind 1, ".ldtpl" in the template folder) or preset files (other kinds,
	 * ".ldprs" in the presets folder) whose names start with the type prefix, sorted. tpltype
	 * "trip" uses "trip_" and "log" uses "log_"; anything else uses "", which matches every file
	 * of the kind. A missing folder gives an empty array and any exception {"false"}.
	 */
	public static String[] listTemplateNames(final String tpltype, final int kind) {
		String SDfolderName = "";
		String prefixName;
		// The second if runs after the first, so "log" ends with "log_" and "trip" keeps "trip_".
		if(tpltype.equals("trip")) prefixName = "trip_"; else prefixName = "";
		if(tpltype.equals("log")) prefixName = "log_";
		// The prefix is copied into a final local because the anonymous filter below reads it.
		final String prefix = prefixName;
		
		if(kind == 1) {
			SDfolderName = getFreeAppFolderName() + "/logbook-templates";
		} else {
			SDfolderName = getFreeAppFolderName() + "/presets";
		}
		
		String[] fileList = new String[0];
		try {
			File root = Environment.getExternalStorageDirectory();
			File tplDir = new File(root.getAbsolutePath() + SDfolderName);
			if (tplDir.exists()) {
				fileList = tplDir.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						if (kind == 1) {
							return (filename.startsWith(prefix) && filename.endsWith(".ldtpl"));
						} else {
							return (filename.startsWith(prefix) && filename.endsWith(".ldprs"));
						}
					}
				});
				// If list returns null for an unreadable folder, sort throws and the catch returns
				// {"false"}.
				Arrays.sort(fileList);
			}
		} catch (Exception e) {
			fileList = new String[] {"false"};
		}
		return fileList;
	}
		
	/**
	 * Returns the display name stored in a template or preset file. It returns "" when the file is
	 * missing, its header does not match, or reading fails. Line one must start with "#tpl:" plus
	 * tpltype for kind 1, or "#preset:" plus tpltype otherwise, and line two with "#name:". For
	 * "#tpl:trip" and "#name:Weekend" it returns "Weekend".
	 */
	public static String readTemplateName(String tpltype, int kind, String fileName) {
		String fName = "";
		if(tpltype.equals("trip")) {};
		String SDfolderName = "";
		if (kind == 1) {
			SDfolderName = getFreeAppFolderName() + "/logbook-templates";
		} else {
			SDfolderName = getFreeAppFolderName() + "/presets";
		}
		try {
			File root = Environment.getExternalStorageDirectory();
			File tplDir = new File(root.getAbsolutePath() + SDfolderName);
			File tplFile = new File(tplDir + "/" + fileName);
			if (tplFile.exists()) {
				FileInputStream tpl_fis = new FileInputStream(tplDir + "/"
						+ fileName);
				// InputStreamReader without a charset uses the platform default, which is UTF-8 on
				// Android.
				InputStreamReader tpl_isr = new InputStreamReader(tpl_fis);
				BufferedReader read_tpl = new BufferedReader(tpl_isr, 8192);
				try {
				// A file with fewer than two lines gives null here. Calling startsWith on null
				// then throws, and the outer catch turns that into "".
				String str_in = read_tpl.readLine();
				String str_name = read_tpl.readLine();
				if(kind == 1) {
					// startsWith is a prefix test, so a header "#tpl:tripx" also passes for
					// tpltype "trip".
					if (str_in.startsWith("#tpl:"+tpltype) && str_name.startsWith("#name:")) {
						// replace removes every "#name:" in the line, not only the leading one.
						fName = str_name.replace("#name:", "");
					}
				} else {
					if (str_in.startsWith("#preset:"+tpltype) && str_name.startsWith("#name:")) {
						fName = str_name.replace("#name:", "");
					}
				}
				} finally {
				// The finally closes the reader layers even when the header check throws.
				read_tpl.close();
				tpl_isr.close();
				tpl_fis.close();
				}
			}
		} catch (Exception e) {
			// end
		}
		return fName;
	}
	
	/**
	 * Writes templateString to a template file (kind 1, ".ldtpl") or a preset file (".ldprs")
	 * named from templateName, and returns one of the codes listed at error. For tpltype "trip",
	 * kind 1 and name "Weekend Sail" the file is "trip_weekend-sail.ldtpl". An empty name returns
	 * 0 without touching the disk.
	 */
	public static int writeTemplate(String tpltype, int kind, String templateName, String templateString, boolean replace) {

		String SDfolderName = "";
		String prefix;
		// Uses the same prefix rule as listTemplateNames, so that listing finds a written file
		// again.
		if (tpltype.equals("trip")) prefix = "trip_"; else prefix = "";
		if (tpltype.equals("log")) prefix = "log_";

		if (kind == 1) {
			SDfolderName = getFreeAppFolderName() + "/logbook-templates";
		} else {
			SDfolderName = getFreeAppFolderName() + "/presets";
		}
		String exportFilename;
		if (kind == 1) {
			exportFilename = buildSafeFileName(templateName, prefix, ".ldtpl");
		} else {
			exportFilename = buildSafeFileName(templateName, prefix, ".ldprs");
		}

		int error = 0; // 0 not written, 1 file exists, 2 written
		if (!templateName.equals("")) {
			try {
				File root = Environment.getExternalStorageDirectory();
				String exportFilePath = root.getAbsolutePath() + SDfolderName
						+ "/" + exportFilename;
				File exportFile = new File(exportFilePath);
				// With replace true, FileWriter overwrites an existing file. With replace false,
				// an existing name returns 1 before the folder is even checked.
				if (replace || !exportFile.exists()) {
					File exportDir = new File(root.getAbsolutePath()
							+ SDfolderName);
					if (!exportDir.exists()) {
						exportDir.mkdirs();
					}
					// A folder that is not writable leaves error at 0, the same code an exception
					// gives.
					if (exportDir.canWrite()) {
						FileWriter fw = new FileWriter(exportFile);
						BufferedWriter out = new BufferedWriter(fw, 8192);
						out.append(templateString);
						out.flush();
						out.close();
						error = 2;
					}
				} else {
					error = 1;
				}
			} catch (Exception e) {
				// Any exception, including one during a partly finished write, reports 0.
				error = 0;
			}
		}
		return error;
	}

	/**
	 * Route labels become an h3 of class route in HTML, which the report's CSS makes bold, or a
	 * line ending in CRLF in text.
	 */
	private static String routeLine(String str, boolean isHtml) {
		if (isHtml)
			return "<h3 class=\"route\">" + str + "</h3>\n";
		else
			return str + "\r\n";
	}
		
	/**
	 * Route names become h2 in HTML; in text they are followed by a blank line.
	 */
	private static String headingLine(String str, boolean isHtml) {
		if (isHtml)
			return "<h2>" + str + "</h2>\n";
		else
			return str + "\r\n\r\n";
	}

	/**
	 * In text mode the string is returned unchanged. In HTML mode newlines also become "<br />"
	 * followed by a newline, which keeps the generated source readable.
	 */
	private static String escapeHtml(String str, boolean isHtmlTemplate) {
		if (isHtmlTemplate) {
			// "&" must be replaced first, or the entities added afterwards would be escaped again.
			// For example, "a<b & c" becomes "a&lt;b &amp; c".
			return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br />\n"); 
		} else {
			return str;
		}
	}

	/**
	 * Like escapeHtml's HTML branch, but without a newline after each break. The KML exports use
	 * it inside CDATA descriptions.
	 */
	private static String escapeHtmlWithBreaks(String str) {
		return (str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br />")); 
	}
	
	/**
	 * Doubles every double quote and wraps the value in quotes, the usual CSV rule: He said "hi"
	 * becomes "He said ""hi""". Commas and newlines stay inside the quoted field.
	 */
	private static String csvQuote(String str) {
		String strreplaced = str.replace("\"", "\"\"");
		return ("\"" + strreplaced + "\"");
	}

	/**
	 * Wraps the string in strong only for HTML; text reports get the plain string.
	 */
	private static String bold(String str, boolean isBold) {
		if (isBold) {
			return "<strong>" + str + "</strong>";
		} else {
			return str;
		}
	}

	/**
	 * Builds the trip's CSV export name from the trip prefix, the safe trip name and "_CSV".
	 * exportReports and findExistingTripFile use it as a folder name under the report folder.
	 */
	private static String exportFileName(Context ctx, SQLiteDatabase myLDlogDb) {

		String exportFilename = getCurrentItemName(ctx, myLDlogDb, 0, 0,
				"exportTrip");
		return (buildSafeFileName(exportFilename,
				ctx.getString(R.string.IE_Fprefix_trip), "_CSV"));

	}
		


	/**
	 * Writes a GPX 1.1 file for the whole trip, one route, the waypoints of one route, or a single
	 * waypoint, chosen by mode, and returns the five-slot status array. Waypoints are collected in
	 * destWp and routes or tracks in destTrk. Both are appended after the metadata at the end,
	 * following GPX 1.1's required order of metadata, wpt, rte, trk. exportType 2 writes only the
	 * path: no wpt elements and no boat or route sail details.
	 */
	public static String[] exportGpx(Context context, SQLiteDatabase database,
			int routeId, int idSelected, String mode, int exportType, String language,
			int speedUnit, int coordFormat, int timeFormat, int foresailUnit, int windStrengthUnit, int tempUnit, boolean sailingMode) {

		// get the user's preferences for the gpx export
		int export_route_points = 0;
		// Each flag adds optional text: waypoint data to waypoint descriptions, trip and route
		// names, descriptions and data to the first or last waypoint, and numbers or data to route
		// points.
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
			// gpx_export_track_type selects the structure. 0 writes one rte per route, 1 writes
			// one trk with one trkseg per route, and 2 writes a single trk for the trip with one
			// trkseg per route.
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
		// The default mode, meaning any string other than the three below, exports all routes of
		// the trip.
		boolean getOneWaypoint = false;
		boolean getAllWaypoints = false;
		if (mode.equals("exportRoute")) {
			// get selected route only
			getAllRoutes = false;
		} else if (mode.equals("exportWaypoint")) {
			// get a particular waypoint only
			getAllRoutes = false;
			// A single waypoint also sets getAllWaypoints, so no route or track elements are
			// written for it.
			getOneWaypoint = true;
			getAllWaypoints = true;
		} else if (mode.equals("exportWaypoints")) {
			// get all waypoints of this route
			getAllRoutes = false;
			getAllWaypoints = true;
		}

		// only the path?
		boolean pathOnly = false;
		// exportType 2 sets pathOnly, which skips the waypoint block below entirely.
		if (exportType == 2) {
			pathOnly = true;
		}

		// create strings for gpx files
		StringBuilder destGpx = new StringBuilder();
		StringBuilder destWp = new StringBuilder();
		StringBuilder destTrk = new StringBuilder();
		// destGpx receives the header and metadata first; destWp and destTrk are appended to it
		// only after all routes are read.
		destGpx.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>\n");
		String appVersion = "?";
		try {
			// A failed version lookup leaves "?" in the creator attribute.
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) { }
		destGpx.append("<gpx xmlns=\"http://www.topografix.com/GPX/1/1\" creator=\"LD-Log - V");
		destGpx.append(appVersion);
		destGpx.append(" - www.tracker-app.example\" version=\"1.1\"\n");
		destGpx.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n");
		destGpx.append("xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\"> \n");

		if (database != null) {
			// start a database transaction
			database.beginTransaction();
			// dataRead becomes true only when the whole read finishes, and the file is written
			// only then.
			boolean dataRead = false;
			try {
				// get trip informations
				String tripName = "";
				String tripDesc = "";
				destGpx.append("<metadata>\n");
				// Without a trip row, tripName and tripDesc stay "" and the metadata holds only
				// its time.
				Cursor tripCursor = database.rawQuery("SELECT * FROM trip WHERE id=1 LIMIT 1", null);
				if (tripCursor.moveToFirst()) {
					destGpx.append("<name>");
					tripName = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("name")));
					destGpx.append(tripName);
					destGpx.append("</name>\n");
					destGpx.append("<desc>");
					// Newlines in the description become " | " so it stays on one line, and " //
					// ID: " plus trip_id is appended. For example "Day one\nCalm" becomes "Day one
					// | Calm // ID: " followed by the id.
					tripDesc = escapeXml(tripCursor.getString(tripCursor.getColumnIndex("desc"))
							.replace("\n", " | ")) + " // ID: "
							+ tripCursor.getString(tripCursor.getColumnIndex("trip_id"));
					// Boat data is added in three groups joined by " | ": identity (name, call
					// sign, MMSI), crew (skipper, co-skipper, crew) and boat details. The whole
					// block follows the description after " // ".
					if (sailingMode && !pathOnly) {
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
						if (!sCallSign.equals("")) {
							// After a boat name, the call sign follows as "Name / CALL" without
							// its own label. On its own it gets the short boat label and the
							// call-sign label.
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
							// The MMSI always carries its label, after ", " when something came
							// before it.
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
						// The crew group is joined with " | " even when no identity part came
						// first, so the block may begin with " | ".
						if (subAddDesc.length() != 0) {
							addDesc.append(" | ");
							addDesc.append(subAddDesc);
							// subAddDesc is cleared so the boat-details group can reuse the same
							// builder.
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
					// The single-route query serves "exportRoute", "exportWaypoints" and
					// "exportWaypoint" alike, and reads only the routeId row.
					selectSql = "SELECT * FROM routes WHERE id=" + routeId + " LIMIT 1";
				}
				Cursor routesCursor = database.rawQuery(selectSql, null);
				// The row count lets the loop recognise the last row, where trip data may be
				// attached.
				int routesCursorCount = routesCursor.getCount();

				// Type 2 opens one trk named after the trip here; its closing tag is added after
				// the loop.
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
						// trip_loops counts every row, including rows skipped below, so it equals
						// routesCursorCount only on the last row returned.
						trip_loops++;
						// is a 'last waypoint time' set?
						// it gets set when the values of this route are
						// saved to the database
						long checkTime = routesCursor.getLong(routesCursor.getColumnIndex("last_wp_time"));
						// A route with no last_wp_time produces no output at all: no points and no
						// route element.
						if (checkTime > 0L) {
							routeNo++;
							// Trip totals are gathered only when trip data will be written, while
							// routeNo counts qualifying routes either way.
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
								tripDuration += routesCursor.getLong(routesCursor.getColumnIndex("last_wp_time"))
										- routesCursor.getLong(routesCursor.getColumnIndex("starttime"));
								tripDistance += routesCursor.getDouble(routesCursor.getColumnIndex("dist"));
								tripEngineDistance += routesCursor.getDouble(routesCursor.getColumnIndex("ext_s_dist_engine"));
								tripEngineTime += routesCursor.getLong(routesCursor.getColumnIndex("ext_s_engine_time"));
								tripWaypoints += routesCursor.getInt(routesCursor.getColumnIndex("wp_count"));
								tripTrackpoints += routesCursor.getInt(routesCursor.getColumnIndex("tp_count"));
								// routeMaxSpeed is assigned only here, so the maximum is tracked
								// only over routes read while trip data is on.
								routeMaxSpeed = routesCursor.getFloat(routesCursor.getColumnIndex("max_speed"));
								if (routeMaxSpeed > tripMaxSpeed) {
									tripMaxSpeed = routeMaxSpeed;
								}
							}

							String routeName = escapeXml(routesCursor.getString(routesCursor.getColumnIndex("name")));
							String routeDesc = escapeXml(routesCursor.getString(routesCursor.getColumnIndex("desc"))
									.replace("\n", " | "));
							// Route descriptions get fuel and water, then " | " and the mapped
							// checks. The block follows " // " when the route already has a
							// description.
							if (sailingMode && !pathOnly) {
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
									if (!routeDesc.equals("")) {
										routeDesc += " // ";
									}
									routeDesc += addDesc;
								}
							}

							// route or track header
							StringBuilder destRt = new StringBuilder();
							// Waypoint modes write no route or track elements. Type 2 contributes
							// only a trkseg here, because its trk is opened once for the whole
							// trip.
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
							// cnt is the number of timed points in the whole route; the last
							// waypoint is the one where waypointNo reaches it.
							countCursor.moveToFirst();
							int cnt = countCursor.getInt(0);
							countCursor.close();

							// getting all points belonging to this route
							String pointsSql = "SELECT * FROM "
									+ LogDbHelper.tableNameForId(routesCursor.getInt(routesCursor.getColumnIndex("id")))
									+ " ORDER BY id ASC";
							// exporting only one waypoint
							if (getOneWaypoint) {
								pointsSql = "SELECT * FROM "
										+ LogDbHelper.tableNameForId(routesCursor.getInt(routesCursor.getColumnIndex("id")))
										+ " WHERE id=" + idSelected + " LIMIT 1";
							}
							Cursor routeCursor = database.rawQuery(pointsSql, null);
							// localRouteWaypoints counts all rows fetched, trackpoints included,
							// and is shown as the trackpoint count when larger than cnt.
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
									// Uses the same step filter as the report. Steps of 0.025 or
									// less are ignored unless the point has a time or is the last
									// row, and the anchor moves only on counted steps.
									if (pointNo > 1) {
										double d = NavFormat.distanceKm(oldLat, oldLng, routeLat, routeLng);
										// every 25 meters or every trackpoint or the last point
										if (d > 0.025 || routeTime > 0L || routeCursor.isLast()) {
											// distLastWp grows only after the first exported
											// waypoint has set it to 0.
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
										// waypointNo numbers timed points in row order, and that
										// number appears in the RP or TP names.
										waypointNo++;
									}

									// route or track point
									if (!getAllWaypoints) {
										// Type 0 writes rtept; types 1 and 2 write trkpt.
										if (export_route_points == 0) {
											destRt.append("<rtept ");
										} else {
											destRt.append("<trkpt ");
										}
										destRt.append(destMpLatLng);
										// Names and descriptions go only on timed points;
										// trackpoints get just their position.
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
												String[] formattedCoords = NavFormat.formatCoordinates(routeLat, routeLng, coordFormat, language, false);
												destRt.append(formattedCoords[0]);
												if (!formattedCoords[1].equals("")) {
													destRt.append(" / ");
													destRt.append(formattedCoords[1]);
												}

												// speed, heading, distance, time -> last lap
												if (waypointNo > 1) {
													double d = NavFormat.distanceKm(lastWpLat, lastWpLng, routeLat, routeLng);
													long lapDuration = routeTime - lastWpTime;
													destRt.append(" | ");
													if (sailingMode) {
														destRt.append(context.getString(R.string.IE_lastHeading));
													} else {
														destRt.append(context.getString(R.string.IE_lastDirection));
													}
													destRt.append(": ");
													destRt.append(NavFormat.formatBearing(lastWpLat, lastWpLng, routeLat, routeLng));
													destRt.append(" | ");
													destRt.append(context.getString(R.string.IE_lastDistance));
													destRt.append(": ");
													destRt.append(NavFormat.formatDistance(d, speedUnit, language));
													destRt.append(" | ");
													destRt.append(context.getString(R.string.IE_lastSpeed));
													destRt.append(": ");
													destRt.append(NavFormat.formatSpeedAvg(d, lapDuration, speedUnit));
													destRt.append(" | ");
													// total distance
													destRt.append(context.getString(R.string.IE_Rep_Dist_Route));
													destRt.append(": ");
													destRt.append(NavFormat.formatDistance(routeDistance, speedUnit, language));
												}
												destRt.append("</desc>\n");
												// These anchors update only when route point data is
												// written, which is also the only place that reads
												// them.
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
									if (routeTime > 0L && !pathOnly) {
										if ((routeCursor.getInt(routeCursor.getColumnIndex("wp_dedicated")) > 0)
												|| getAllWaypoints || waypointNo == 1 || waypointNo == cnt) {
											destWp.append("<wpt ");
											destWp.append(destMpLatLng);
											destWp.append("<name>");
											// The trip name is added only to the first waypoint of
											// the first route in a full trip export.
											if (gpx_exp_trip_name && waypointNo == 1
													&& (routeNo == 1 && getAllRoutes && !getAllWaypoints)) {
												destWp.append(tripName);
												destWp.append(" //// ");
											}
											if (gpx_exp_route_name && waypointNo == 1 && !getAllWaypoints) {
												destWp.append(routeName);
												destWp.append(" //// ");
											}
											// The point's own name ends the name element, after
											// any trip and route name prefixes joined by " //// ".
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
											// Every waypoint description starts with its time in
											// its stored zone.
											destWp.append(NavFormat.formatDateTime(routeTime,
													routeCursor.getString(routeCursor.getColumnIndex("tzone")),
													timeFormat, false, true, false));
											if (gpx_exp_wp_data) {
												destWp.append(" | ");
												destWp.append(context.getString(R.string.Position));
												destWp.append(": ");
												String[] formattedCoords1 = NavFormat.formatCoordinates(routeLat, routeLng, coordFormat, language, false);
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
													destWp.append(NavFormat.formatDistance(distLastWp, speedUnit, language));
												}
											}
											if (sailingMode) {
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
													String[] foreSailReals = NavFormat.getForeSailNames(context, foresailUnit);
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
													// Wind direction, wind strength, Beaufort strength
													// and sea state are looked up by index in parallel
													// DB and display arrays, as in the report.
													tmpDesc1.append(context.getResources().getStringArray(R.array.wp_s_R_WindDir)[NavFormat.indexOfString(context
															.getResources().getStringArray(R.array.wp_s_DB_WindDir),
															wpWindDirection)]);
												}
												if (!wpWindStrength.equals("")) {
													if (tmpDesc1.length() != 0) {
														tmpDesc1.append(" ");
													}
													// The false flag selects the wind-strength names and
													// true the Beaufort names. windStrengthUnit picks the
													// unit.
													tmpDesc1.append(NavFormat.getWindStrings(context, windStrengthUnit, false)[NavFormat.indexOfString(context
															.getResources().getStringArray(R.array.wp_s_DB_WindStr), wpWindStrength)]);
												}
												if (!wpWindStrBft.equals("")) {
													if (tmpDesc1.length() != 0) {
														tmpDesc1.append(" - ");
													}
													tmpDesc1.append(NavFormat.getWindStrings(context, windStrengthUnit, true)[NavFormat.indexOfString(context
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
											// The point's note follows " // ", with newlines
											// turned into " | ".
											destWp.append(" // ");
											destWp.append(escapeXml(routeCursor.getString(routeCursor.getColumnIndex("desc"))
													.replace("\n", " | ")));
											// Photos are listed by the original files' names from
											// BitmapLoader.buildFileName.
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
													allPhotoFiles.append(BitmapLoader.buildFileName(photosArray.get(i4), BitmapLoader.PHOTO_FILETYPE_ORIGINAL));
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
												// Duration, distance and speed appear only when the
												// last waypoint is later than the start.
												if (routeEndTime > routeStartTime) {
													// duration
													long duration = routeEndTime - routeStartTime;
													destWp.append(context.getString(R.string.Duration));
													destWp.append(": ");
													destWp.append(NavFormat.formatDuration(duration, language, false));
													destWp.append(" | ");

													// distance
													double dist = routesCursor.getDouble(routesCursor.getColumnIndex("dist"));
													destWp.append(context.getString(R.string.Distance));
													destWp.append(": ");
													destWp.append(NavFormat.formatDistance(dist, speedUnit, language));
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
													// The trackpoint count appears only when the route
													// has more rows than timed points.
													if (localRouteWaypoints > cnt) {
														// no of trackpoints
														destWp.append(context.getString(R.string.NoTrackpoints));
														destWp.append(": ");
														destWp.append(String.valueOf(localRouteWaypoints));
														destWp.append(" | ");
													}

													if (sailingMode) {
														// distance/duration under sail/engine
														double boatDistanceEngine = routesCursor.getDouble(routesCursor.getColumnIndex("ext_s_dist_engine"));
														long boatTimeEngine = routesCursor.getLong(routesCursor.getColumnIndex("ext_s_engine_time"));
														destWp.append(context.getString(R.string.Distance_Sail));
														destWp.append(": ");
														double boatDistanceSail = dist - boatDistanceEngine;
														destWp.append(NavFormat.formatDistance(boatDistanceSail, speedUnit, language));
														destWp.append(" / ");
														destWp.append(NavFormat.formatSpeedAvg(boatDistanceSail, duration - boatTimeEngine, speedUnit));
														destWp.append(" | ");
														destWp.append(context.getString(R.string.Distance_Engine));
														destWp.append(": ");
														destWp.append(NavFormat.formatDistance(boatDistanceEngine, speedUnit, language));
														destWp.append(" / ");
														destWp.append(NavFormat.formatSpeedAvg(boatDistanceEngine, boatTimeEngine, speedUnit));
														destWp.append(" | ");
														destWp.append(context.getString(R.string.Engine_Time));
														destWp.append(": ");
														destWp.append(NavFormat.formatDuration(boatTimeEngine, language, true));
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
												String[] formattedCoords2 = NavFormat.formatCoordinates(routeStartLat, routeStartLng, coordFormat, language, false);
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
												String[] formattedCoords3 = NavFormat.formatCoordinates(routeEndLat, routeEndLng, coordFormat, language, false);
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
												destWp.append(NavFormat.formatDuration(tripEndTime - tripStartTime, language, false));
												destWp.append(" | ");

												// total active duration of all routes
												destWp.append(context.getString(R.string.Active_Duration));
												destWp.append(": ");
												destWp.append(NavFormat.formatDuration(tripDuration, language, true));
												destWp.append(" | ");

												// total distance of all routes
												destWp.append(context.getString(R.string.Distance));
												destWp.append(": ");
												destWp.append(NavFormat.formatDistance(tripDistance, speedUnit, language));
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

												if (tripTrackpoints > tripWaypoints) {
													// total no trackpoints (incl. wp)
													destWp.append(context.getString(R.string.NoTrackpoints));
													destWp.append(": ");
													destWp.append(String.valueOf(tripTrackpoints));
													destWp.append(" | ");
												}

												if (sailingMode) {
													// total distance/duration under sail
													destWp.append(context.getString(R.string.Distance_Sail));
													destWp.append(": ");
													double tripSailDistance = tripDistance - tripEngineDistance;
													destWp.append(NavFormat.formatDistance(tripSailDistance, speedUnit, language));
													destWp.append(" / ");
													destWp.append(NavFormat.formatSpeedAvg(tripSailDistance, tripDuration - tripEngineTime, speedUnit));
													destWp.append(" | ");

													// total distance/duration under engine
													destWp.append(context.getString(R.string.Distance_Engine));
													destWp.append(": ");
													destWp.append(NavFormat.formatDistance(tripEngineDistance, speedUnit, language));
													destWp.append(" / ");
													destWp.append(NavFormat.formatSpeedAvg(tripEngineDistance, tripEngineTime, speedUnit));
													destWp.append(" | ");

													// total duration under engine
													destWp.append(context.getString(R.string.Engine_Time));
													destWp.append(": ");
													destWp.append(NavFormat.formatDuration(tripEngineTime, language, true));
													destWp.append(" | ");
												}

												// start lat & lon trip
												destWp.append(context.getString(R.string.Start_Position));
												destWp.append(": ");
												String[] formattedCoords4 = NavFormat.formatCoordinates(
														tripStartLat, tripStartLng, coordFormat, language, false);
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
														tripEndLat, tripEndLng, coordFormat, language, false);
												destWp.append(formattedCoords5[0]);
												if (!formattedCoords5[1].equals("")) {
													destWp.append(" / ");
													destWp.append(formattedCoords5[1]);
												}
											}
											// Each waypoint is closed here whether or not extra
											// data was added.
											destWp.append("</desc>\n");
											destWp.append("</wpt>\n");
											// Resetting to 0 makes the next exported waypoint show
											// its distance from this one.
											distLastWp = 0.0;
										}
									}
								} while (routeCursor.moveToNext());
							}
							// Each route's points cursor is closed before the next route is read.
							routeCursor.close();

							// close route or track segment
							if (!getAllWaypoints) {
								// Type 0 closes rte. Types 1 and 2 close their trkseg, and type 1
								// also closes its per-route trk.
								if (export_route_points == 0) {
									destRt.append("</rte>\n");
								} else {
									destRt.append("</trkseg>\n");
								}
								if (export_route_points == 1) {
									destRt.append("</trk>\n");
								}
								// Route elements are collected in destTrk in route order.
								destTrk.append(destRt);
							}
						}
					} while (routesCursor.moveToNext());
				}
				routesCursor.close();
				// The transaction is marked successful once all reads finish; the file is written
				// after it ends.
				database.setTransactionSuccessful();

				// close track
				if (export_route_points == 2) {
					// Closes the single trip-wide trk that type 2 opened.
					destTrk.append("</trk>\n");
				}
				dataRead = true;
			} catch (Exception e) {
				fileCreated[1] = context.getString(R.string.IE_Could_not_get_Data_from_Database);
			} finally {
				database.endTransaction();
			}

			// A read error skips the write and leaves the database error message.
			if (dataRead) {
				// concatenate waypoints and routes/tracks and close gpx file
				destGpx.append(destWp);
				destWp.setLength(0);
				// Waypoint modes never add to destTrk, so only waypoints follow the metadata.
				if (!getAllWaypoints) {
					destGpx.append(destTrk);
					destTrk.setLength(0);
				}
				destGpx.append("</gpx>\n");
				try {
					// gpxFileName builds the prefix, the safe item name and ".gpx", or "_path.gpx"
					// for exportType 2.
					String exp_filename = gpxFileName(context, database, routeId,
							idSelected, mode, exportType);
					String dir = getGpxDirectory();
					String fileWithPath = joinPath(dir, exp_filename);
					File exportDir = new File(dir);
					if (!exportDir.exists()) {
						exportDir.mkdirs();
					}

					// real writing to card
					if (exportDir.canWrite()) {
						File file = new File(exportDir, exp_filename);
						// FileWriter uses the platform default charset, UTF-8 on Android, which
						// matches the XML declaration.
						FileWriter filewriter = new FileWriter(file);
						BufferedWriter out = new BufferedWriter(filewriter, 8192);
						out.append(destGpx);
						out.flush();
						out.close();
						// Slots 0, 1, 2 and 4 are filled on success; slot 3 stays "".
						fileCreated[0] = "true";
						fileCreated[1] = String.format(
								context.getString(R.string.IE_Save_to_Xfile_ok),
								exp_filename);
						fileCreated[2] = fileWithPath;
						fileCreated[4] = exp_filename;
						// The new file is passed to BitmapLoader.scanFile with its full path.
						BitmapLoader.scanFile(context, fileWithPath);
					} else {
						// A read-only folder gives the write-failure message without throwing.
						fileCreated[1] = (context
								.getString(R.string.IE_Could_not_write_GPX_file));
					}
				} catch (Exception e) {
					fileCreated[1] = (context
							.getString(R.string.IE_Could_not_write_GPX_file));
				}
			}
		}
		return fileCreated;
	}

// KML / KMZ export of routes, waypoints and the trip.

	// KML

	// export data as KML or KMZ
	// args:   photoSize 0 = no media, 2 = optimized, 3 = thumbnail
	public static String[] exportKml(final Context context, final SQLiteDatabase logDb, final int routeId, final int wpId, final String dataToStore,
			final int contentMode, final boolean storeAsKMZ, int photoSize, final String language, final int distUnit, final int coordFormat, final int timeFormat,
			final int sailForeSailName, final int windStrengthUnit, final int sailTemp, final boolean sailMode) {

		// what to include
		boolean media;
		// Writes KML for the trip, one route, one route's waypoints or one waypoint, chosen by
		// dataToStore, and optionally packs it as KMZ with photos. The result holds [0] status,
		// [1] message, [2] full path, [3] "KML", "KMZ" or "KMZwithImages", and [4] file name.
		// photoSize 0 means no media, 3 means thumbnails, and any other positive value means media
		// of that size.
		boolean thumbs;
		if (photoSize > 0) {
			thumbs = (photoSize == 3);
			media = true;
		} else {
			thumbs = false;
			media = false;
		}
		// contentMode 1 drops the "All Waypoints" list. 3 keeps only the paths (no tracks means no
		// event placemarks). 4 is events mode. Any other value keeps everything.
		boolean wpt = (contentMode != 1);
		final boolean tracks;
		// Mode 3 clears every media and waypoint flag, so only the route info and the path lines
		// remain.
		if (contentMode == 3) {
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
		// Events mode collects every route's event placemarks and paths into two trip-level
		// folders instead of per-route folders.
		if (contentMode == 4) {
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

		// Events mode forces both info options on, whatever the preferences say.
		if (events) {
			paramsKML_T_R = true;
			paramsKML_T_T = true;
		}

		// Separator placed between description blocks in balloon text.
		final String ls2 = "--------" + "<br />";
		final String systemTxt;
		if (storeAsKMZ)
			systemTxt = context.getString(R.string.IE_Export_to_KMZ_failed);
		else
			systemTxt = context.getString(R.string.IE_Export_to_KML_failed);

		// line holds the result slots; every failure path changes only slot 1.
		final String[] line = { "false", systemTxt, "", "", "" };
		String photosPath = "";

		// what to store?
		boolean singleRoute = false;
		// singleRoute means one route row is queried by routeId. idAllWP selects waypoint-only
		// output without paths. useIDasType narrows the points to the single row wpId.
		boolean idAllWP = false;
		boolean useIDasType = false;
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
		// The credits block is passed to buildKmlHeader, which appends it to every balloon style,
		// so each popup ends with it.
		htmlCredits = htmlCredits + "<span style=\"color:#C0C0C0\">";
		htmlCredits = htmlCredits + context.getString(R.string.IE_created_by);
		htmlCredits = htmlCredits + " <a href=\"http://logbook.example\" style=\"color:#C0C0C0\">";
		htmlCredits = htmlCredits + context.getString(R.string.app_name);
		htmlCredits = htmlCredits + "</a></span><br /><br />";

		// credits for the description of the first and last waypoint
		String htmlCreditsEnd = "<span class=\"hideFromStyled\"><br/><br/>-------------------------<br />";
		// This second credit line sits in a hideFromStyled span, which the event balloon style
		// hides.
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

		// A null logDb returns the default failure result without writing anything.
		if (logDb != null) {

			logDb.beginTransaction();

			// records from routes
			String sQuery = "SELECT * FROM routes ORDER BY id ASC";
			boolean hasData;
			try {

				if (singleRoute) {
					// Single-route exports read only the routeId row, so routesNo is then at most
					// 1.
					sQuery = "SELECT * FROM routes WHERE id=" + routeId + " LIMIT 1";
				}

				final Cursor crsRoutes = logDb.rawQuery(sQuery, null);
				// routeCount == routesNo marks the last row, where trip info may be attached.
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

					// The trip row supplies the photo folder id and the document name. Without it
					// both stay "" and no photo path is built.
					final Cursor journeyCursor2 = logDb.rawQuery("SELECT * FROM trip WHERE id=1" + " LIMIT 1", null);
					if (journeyCursor2.moveToFirst()) {

						photosFolder = journeyCursor2.getString(journeyCursor2.getColumnIndex("trip_id"));
						sRouteKMLDescription = escapeXml(journeyCursor2.getString(journeyCursor2.getColumnIndex("name")));

						// For full trips, buildTripSummary adds the trip name, time span and
						// description to the Document and returns the description text again for
						// the last waypoint. It moves crsRoutes through every row, which is why
						// the cursor is rewound before the route loop.
						if (singleRoute == false) {
							// add Trip info to Header
							final StringBuilder[] sbs = buildTripSummary(context, journeyCursor2, crsRoutes, sailMode, timeFormat, language, distUnit, coordFormat);
							final StringBuilder sbTrip1 = sbs[0];
							sbTripInfo = sbs[1];
							sbConst.append(sbTrip1);
							sbTrip1.setLength(0);
						}
					} else {
						photosFolder = "";
						sRouteKMLDescription = "";
					}
					journeyCursor2.close();

					// Full trips in events mode open one trip-level folder for event waypoints and
					// one for paths; both are closed after the loop.
					if (contentMode == 4 && singleRoute == false) {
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
						// KMZ photos are read from photos/trip_<trip id>, with a thumbs or
						// optimized subfolder for those sizes. Plain KML leaves the path "".
						photosPath = Environment.getExternalStorageDirectory().getAbsolutePath() + getFreeAppFolderName() + "/photos";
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
					// The cursor is rewound just above, because buildTripSummary left it after the
					// last row.
					int routeCount = 0;
					do {
						routeCount++;

						// routes without waypoints are skipped
						if (crsRoutes.getLong(crsRoutes.getColumnIndex("last_wp_time")) > 0) {

							// Routes with no waypoint time are skipped entirely but still advance
							// routeCount, so trip info is attached only if the last row qualifies.
							final String sRouteName = escapeXml(crsRoutes.getString(crsRoutes.getColumnIndex("name")));

							// event folder
							if (contentMode == 4 && singleRoute) {
								// add Event Folder
								sbTrip.append("<Folder>\n");
								// For a single route in events mode, the folders are named after
								// the route instead of the trip.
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

							// The TimeSpan uses ISO times in the stored zones, escaped for XML.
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

							// sbRouteInfo is the route's HTML description. It is reused for the
							// route's own balloon and for the info on its last event placemark.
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
								// Duration, distance and speeds appear only when the last waypoint
								// is after the start, as in the other exports.
								final long duration = (routeETime - routeSTime);
								sbRouteInfo.append(context.getString(R.string.Duration) + ":" + " ");
								sbRouteInfo.append(NavFormat.formatDuration(duration, language, false));
								sbRouteInfo.append("<br />");

								// distance
								final double dist = crsRoutes.getDouble(crsRoutes.getColumnIndex("dist"));
								// sumXDist holds the trip distance so far, shown in the "trip so
								// far" row below.
								sumXDist += dist;
								sbRouteInfo.append(context.getString(R.string.Distance) + ":" + " ");
								sbRouteInfo.append(NavFormat.formatDistance(dist, distUnit, language));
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
									final double sailDist = dist - engineDist;
									// add to routes sum
									sumXDistS += sailDist;
									sumXDistEngine += engineDist;
									final long engineTime = crsRoutes.getLong(crsRoutes.getColumnIndex("ext_s_engine_time"));
									sbRouteInfo.append("");
									sbRouteInfo.append(context.getString(R.string.Distance_Sail) + ":" + " ");
									sbRouteInfo.append(NavFormat.formatDistance(sailDist, distUnit, language));
									sbRouteInfo.append(" / ");
									// for total time
									sumXTime = sumXTime + engineTime;
									// Sail speed uses the route duration minus engine time: three
									// hours with one on engine gives two hours.
									final long sailTime = (duration - engineTime);
									sbRouteInfo.append(NavFormat.formatSpeedAvg(sailDist, sailTime, distUnit));
									sbRouteInfo.append("<br />");

									sbRouteInfo.append(context.getString(R.string.Distance_Engine) + ":" + " ");
									sbRouteInfo.append(NavFormat.formatDistance(engineDist, distUnit, language));
									sbRouteInfo.append(" / ");
									sbRouteInfo.append(NavFormat.formatSpeedAvg(engineDist, engineTime, distUnit));
									sbRouteInfo.append("<br />");

									if (singleRoute == false) {
										sbRouteInfo.append(context.getString(R.string.Engine_Time_single_and_trip));
									} else {
										sbRouteInfo.append(context.getString(R.string.Engine_Time));
									}
									sbRouteInfo.append(":" + " ");
									sbRouteInfo.append(NavFormat.formatDuration(engineTime, language, true));

									if (singleRoute == false) {
										sbRouteInfo.append(" [");
										sbRouteInfo.append(NavFormat.formatDuration(sumXTime, language, true));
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
							final String[] sCoordsXF = NavFormat.formatCoordinates(sLatStart, sLngStart, coordFormat, language, false);
							sbRouteInfo.append(sCoordsXF[0]);
							if (sCoordsXF[1].equals("") == false) {
								sbRouteInfo.append(" / ");
								sbRouteInfo.append(sCoordsXF[1]);
							}
							sbRouteInfo.append("<br />");

							final double sLngEnd = crsRoutes.getDouble(crsRoutes.getColumnIndex("last_wp_lng"));
							final double sLatEnd = crsRoutes.getDouble(crsRoutes.getColumnIndex("last_wp_lat"));
							sbRouteInfo.append(context.getString(R.string.Last_Position) + ":" + " ");
							final String[] sCoordsXE = NavFormat.formatCoordinates(sLatEnd, sLngEnd, coordFormat, language, false);
							sbRouteInfo.append(sCoordsXE[0]);
							if (sCoordsXE[1].equals("") == false) {
								sbRouteInfo.append(" / ");
								sbRouteInfo.append(sCoordsXE[1]);
							}
							sbRouteInfo.append("<br />");

							// The trip-so-far distance appears only for full trips and only for
							// routes with a duration.
							if (singleRoute == false && routeETime > routeSTime) {
								sbRouteInfo.append("");
								sbRouteInfo.append(context.getString(R.string.IE_Rep_Dist_Trip) + ":" + " ");
								sbRouteInfo.append(NavFormat.formatDistance(sumXDist, distUnit, language));
								sbRouteInfo.append("<br />");
								if (sailMode) {
									sbRouteInfo.append("");
									sbRouteInfo.append(context.getString(R.string.IE_Rep_Dist_Trip_add_sailmode) + ":" + " ");
									sbRouteInfo.append(" (");
									sbRouteInfo.append(NavFormat.formatDistance(sumXDistS, distUnit, language));
									sbRouteInfo.append(" / ");
									sbRouteInfo.append(NavFormat.formatDistance(sumXDistEngine, distUnit, language));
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
								// Fuel, water and checks are added after a separator only when at
								// least one of them is set.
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

							// A single waypoint export has no route header; the Document takes the
							// waypoint's name instead.
							if (useIDasType == false) {
								// Full trips give each route its own open Folder with the
								// routeInfo style. A single route writes its name, time span and
								// description straight into the Document.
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

							// The All Waypoints folder is always started, but it is added to the
							// output only when waypoints are listed and this is not a waypoint
							// export.
							sbRouteIcon.append("<Folder>");
							sbRouteIcon.append("<name>");
							sbRouteIcon.append("All Waypoints");
							sbRouteIcon.append("</name>\n");
							// In events mode, event placemarks go to the trip-level folder, so no
							// per-route folders are opened.
							if (events == false) {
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

							// The background placemark gets every coordinate. With draw order 0
							// and the wider style from buildKmlHeader, it runs underneath the
							// coloured line.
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

							// In sail mode two templates, sail and engine, are prepared, and the
							// line is split into alternating placemarks as the engine state
							// changes. Otherwise a single normal path is used.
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
							// tPtsCount counts timed points; countWPs == tPtsCount marks the
							// route's last waypoint.
							crsTrackPoints.moveToFirst();
							final int tPtsCount = crsTrackPoints.getInt(0);
							crsTrackPoints.close();

							String sQuery2 = "SELECT * FROM " + LogDbHelper.tableNameForId(crsRoutes.getInt(crsRoutes.getColumnIndex("id"))) + " ORDER BY id ASC";
							// individual WP
							if (useIDasType) {
								// A single waypoint export reads only the wpId row.
								sQuery2 = "SELECT * FROM " + LogDbHelper.tableNameForId(crsRoutes.getInt(crsRoutes.getColumnIndex("id"))) + " WHERE id=" + wpId + " LIMIT 1";
							}

							final Cursor crsRecords = logDb.rawQuery(sQuery2, null);
							if (crsRecords.moveToFirst()) {

								double distSinceLastEntry = 0;
								double distPerRoute = 0;
								double distSailPerRoute = 0;
								double distEnginePerRoute = 0;
								double prevWpLat = 0; // position of the last waypoint
								double prevWpLng = 0;
								long lastTime = 0;
								// -1 until the first event placemark with a navigation table;
								// after that it collects the distance to the next one.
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
									// Distance uses the same 0.025 step filter as the other
									// exports.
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

									// KML coordinates are longitude, latitude and altitude
									// separated by commas, with a space between tuples, so
									// "10.2,54.1,0 ".
									final StringBuilder sb2 = new StringBuilder();
									sb2.append(String.valueOf(lng));
									sb2.append(",");
									sb2.append(String.valueOf(lat));
									sb2.append(",0 ");

									// waypoints
									if (time > 0) {
										countWPs++;
										// Leg distance is added to the route total and, in sail
										// mode, to sail or engine according to the state before
										// this waypoint's switch.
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

										// The engine state is updated before the path is handled,
										// so this waypoint's own switch decides where a new line
										// starts.
										if (sailMode) {
											if (crsRecords.getInt(crsRecords.getColumnIndex("ext_s_switch_engine")) == 1) {
												engineState = true;
											} else if (crsRecords.getInt(crsRecords.getColumnIndex("ext_s_switch_engine")) == -1) {
												engineState = false;
											}

											// The first waypoint opens the path with the sail or
											// engine template that matches its state.
											if (countWPs == 1) {
												if (engineState) {
													sbLogLine.append(sbLogLineEngine);
												} else {
													sbLogLine.append(sbLogLineSail);
												}
												lastEngineState = engineState;
											}

											// On a change of state, the switching point ends the
											// current placemark. Because every point is also
											// appended after this block, it starts the new
											// placemark too, so the sail and engine lines meet. No
											// switch happens at the last waypoint, since that
											// would leave an empty placemark.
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

										// The time stamp and point are shared by this point's All
										// Waypoints, event and photo placemarks.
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
											// The name uses the date-time formatter with different
											// flags from the description line below.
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

											final String[] coords = NavFormat.formatCoordinates(lat, lng, coordFormat, language, false);
											sbRouteIcon.append(coords[0]);
											if (coords[1].equals("") == false) {
												sbRouteIcon.append(" / ");
												sbRouteIcon.append(coords[1]);
											}
											sbRouteIcon.append("<br />");

											// From the second waypoint on, the description adds
											// the bearing, leg distance and leg speed from the
											// previous waypoint, and the route distance so far.
											if (countWPs > 1) {
												sbRouteIcon.append(ls2);

												final long wpDuration = (time - lastTime);

												// bearing
												if (sailMode) {
													sbRouteIcon.append(context.getString(R.string.IE_lastHeading));
												} else {
													sbRouteIcon.append(context.getString(R.string.IE_lastDirection));
												}
												sbRouteIcon.append(": ");
												sbRouteIcon.append(NavFormat.formatBearing(prevWpLat, prevWpLng, lat, lng));
												sbRouteIcon.append("<br />");

												sbRouteIcon.append(context.getString(R.string.IE_lastDistance));
												sbRouteIcon.append(": ");
												sbRouteIcon.append(NavFormat.formatDistance(distSinceLastEntry, distUnit, language));
												sbRouteIcon.append("<br />");

												sbRouteIcon.append(context.getString(R.string.IE_lastSpeed));
												sbRouteIcon.append(": ");
												sbRouteIcon.append(NavFormat.formatSpeedAvg(distSinceLastEntry, wpDuration, distUnit));
												sbRouteIcon.append("<br />");

												sbRouteIcon.append(context.getString(R.string.IE_Rep_Dist_Route));
												sbRouteIcon.append(": ");
												sbRouteIcon.append(NavFormat.formatDistance(distPerRoute, distUnit, language));
											}

											sbRouteIcon.append("]]></description>");
											sbRouteIcon.append("</Placemark>\n");
										}

										// event waypoints
										if (tracks) {

											final int wpDedicated = crsRecords.getInt(crsRecords.getColumnIndex("wp_dedicated"));
											// Event placemarks are dedicated waypoints, every
											// point in waypoint exports, and the route's first and
											// last timed points.
											if (wpDedicated > 0 || idAllWP || countWPs == 1 || countWPs == tPtsCount) {
												// In a single waypoint export, the waypoint's name
												// is written before its Placemark, where it becomes
												// the Document's name.
												if (useIDasType) {
													sbWPs.append("<name>");
													sbWPs.append(escapeXml(crsRecords.getString(crsRecords.getColumnIndex("name"))));
													sbWPs.append("</name>\n");
												}
												sbWPs.append("<Placemark>");
												sbWPs.append(sbPlacemark);

												sbWPs.append("<name>");
												// In events mode, the first event of each route
												// carries the route name, because all routes share
												// one folder.
												if (events && singleRoute == false && countWPs == 1) {
													// add route name as prefix
													sbWPs.append(sRouteName);
													sbWPs.append(" - ");
												}
												sbWPs.append(escapeXml(crsRecords.getString(crsRecords.getColumnIndex("name"))));
												// On the route's last waypoint the name gets a note
												// of the attached info, e.g. " [Route & Trip Info]",
												// escaped for XML.
												if (countWPs == tPtsCount) {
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
												final String[] sCoords9 = NavFormat.formatCoordinates(lat, lng, coordFormat, language, false);
												sbWPs.append(sCoords9[0]);
												if (sCoords9[1].equals("") == false) {
													sbWPs.append(" / ");
													sbWPs.append(sCoords9[1]);
												}
												sbWPs.append("<br />");

												// The navigation table appears when the route has
												// more than one waypoint, but not in single waypoint
												// exports.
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
														sbWPs.append(NavFormat.formatDistance(distSincePath, distUnit, language));
														sbWPs.append("<br />");
													}

													// prevWPs counts earlier waypoints, so the route
													// distance rows start on the second one.
													if (prevWPs > 0) {
														sbWPs.append("");
														sbWPs.append(context.getString(R.string.IE_Rep_Dist_Route));
														sbWPs.append(":" + " ");
														sbWPs.append(NavFormat.formatDistance(distPerRoute, distUnit, language));
														sbWPs.append("<br />");
														if (sailMode) {
															sbWPs.append("");
															sbWPs.append(context.getString(R.string.IE_Rep_Dist_Route_add_sailmode));
															sbWPs.append(":" + " ");
															sbWPs.append(" (");
															sbWPs.append(NavFormat.formatDistance(distSailPerRoute, distUnit, language));
															sbWPs.append(" / ");
															sbWPs.append(NavFormat.formatDistance(distEnginePerRoute, distUnit, language));
															sbWPs.append(")");
															sbWPs.append("<br />");
														}
													}

													sbWPs.append("");
													// Reset so the next event placemark shows its
													// distance from this one.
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

													// Sail and weather values follow the report's rules:
													// translateList for sails, aligned DB and display
													// arrays for single codes, and Fahrenheit when
													// sailTemp is 1.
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
															final int indexSWindDir = NavFormat.indexOfString(context.getResources().getStringArray(R.array.wp_s_DB_WindDir),
																	sTPS_WindDir);
															sbRecordsSETC.append(langOptions[indexSWindDir]);
															sbRecordsSETC.append("<br />");
														}
														// wind str
														if (sTPS_WindStr.equals("") == false) {
															sbRecordsSETC.append("");
															sbRecordsSETC.append(context.getString(R.string.WP_S_WindStr_T) + ":" + " ");
															final String[] langOptions = NavFormat.getWindStrings(context, windStrengthUnit, false);
															final int indexSWindStr = NavFormat.indexOfString(context.getResources().getStringArray(R.array.wp_s_DB_WindStr),
																	sTPS_WindStr);
															sbRecordsSETC.append(langOptions[indexSWindStr]);
															sbRecordsSETC.append("<br />");
														}
														// wind strb
														if (sTPS_WindStrB.equals("") == false) {
															sbRecordsSETC.append("");
															sbRecordsSETC.append(context.getString(R.string.WP_S_WindStrB_T) + ":" + " ");
															final String[] langOptions = NavFormat.getWindStrings(context, windStrengthUnit, true);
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
																sbRecordsSETC.append(NavFormat.roundNumericString(sTPS_Temp));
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
												// Photos appear only when media is on. Their names
												// are listed in the event description, and full
												// image tags go to a separate photo placemark.
												if (media && photosTxt.equals("") == false) {

													if (sRecordsDesc.equals("") == false) {
														sbWPs.append("<br />");
													}

													sbWPs.append(ls2);
													sbWPs.append(context.getString(R.string.WP_photo_photos));
													sbWPs.append(":");
													sbWPs.append("<br />");

													final ArrayList<String> elements = new ArrayList<String>(Arrays.asList(photosTxt.split("\\s*,\\s*")));
													for (int i = 0; i < elements.size(); i++) {

														// Mode 1 in buildPhotoTag returns only the file
														// name, which is listed in the event description.
														sbWPs.append(buildPhotoTag(context, photosFolder, elements.get(i), 1, 1));

														// list for file
														if (singleRoute)
															foto.add(BitmapLoader.buildFileName(elements.get(i), photoSize));
														// Mode 10 makes tags with paths relative to the
														// photo folder for plain KML; mode 11 makes tags
														// with the files/photos path for KMZ.
														if (storeAsKMZ == false) {
															sbRecords2B.append(buildPhotoTag(context, photosFolder, elements.get(i), 10, photoSize));
														} else {
															sbRecords2B.append(buildPhotoTag(context, photosFolder, elements.get(i), 11, photoSize));
														}
														// Breaks separate photos but do not follow the last
														// one, and thumbnails stay side by side.
														if (i < (elements.size() - 1)) {
															sbWPs.append("<br />");
															if (thumbs == false) {
																sbRecords2B.append("<br />");
																sbRecords2B.append("<br />");
															}
														}
													}
												}

												// The last waypoint's description gets the route
												// info and, on the last row of a full trip, the trip
												// info. Each sits under a rule whose hidden dashes
												// show only where CSS is ignored.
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
												// The first and last event placemarks carry the
												// credit line.
												if (countWPs == 1 || countWPs == tPtsCount) {
													// add html credit
													sbWPs.append(htmlCreditsEnd);
												}

												sbWPs.append("]]></description>");
												sbWPs.append("</Placemark>\n");

												// A separate photo placemark with the photo icon
												// holds the images, with the time and position as
												// its snippet.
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

										// These updates mark this waypoint as the start of the
										// next leg.
										prevWPs++;
										lastTime = time;
										prevWpLat = lat;
										prevWpLng = lng;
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

							// Outside events mode, this closes the per-route event and waypoint
							// folders and adds the route header.
							if (idAllWP == false) {
								if (events == false) {
									sbWPs.append("</Folder>\n");
									sbRouteIcon.append("</Folder>\n");
									sbRoute.append(sbRouteSub);
								}
							} else {
								// Waypoint exports keep the Document closed and give it the route
								// name, the routeInfo style and a fixed "All Waypoints"
								// description.
								sbRoute.append("<open>0</open>");
								sbRoute.append("<name>");
								sbRoute.append(sRouteName);
								sbRoute.append("</name>");
								sbRoute.append("<styleUrl>" + "#routeInfo" + "</styleUrl>");
								sbRoute.append("<description><![CDATA[");
								sbRoute.append(context.getString(R.string.All_Waypoints));
								sbRoute.append("]]></description>\n");
							}

							// When tracks is false (mode 3), no placemark folders are added at
							// all.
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

							// The photo folder is added only when at least one photo placemark was
							// built.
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
								// append returns the same builder, so sbPaths is the paths folder
								// with the line placemark closed. In events mode that builder was
								// never opened as a folder and holds only the placemarks for the
								// trip-level paths folder.
								final StringBuilder sbPaths = sbOpenEventPathFolder.append(sbLogLine.append(sbPlacemarkEnd));
								if (events == false) {
									// Outside events mode, the background line is added under the
									// path folder as well.
									sbPaths.append(sbLogLineBackground.append(sbPlacemarkEnd));
								}
								if (events == false) {
									sbRoute.append(sbPaths.append("</Folder>\n"));
								} else {
									sbTrip2.append(sbPaths);
								}
							}

							// Closes the route folder opened for full trips.
							if (singleRoute == false) {
								// close route
								sbRoute.append("</Folder>\n");
							}
						}
					} while (crsRoutes.moveToNext());
				}

				crsRoutes.close();
				// Success is recorded only after all routes were read. A read error keeps hasData
				// false, and nothing is written.
				logDb.setTransactionSuccessful();
				hasData = true;

			} catch (final Exception e) {
				line[1] = context.getString(R.string.IE_Could_not_get_Data_from_Database);
				hasData = false;
			} finally {
				logDb.endTransaction();
			}

			if (hasData) {

				// Events mode closes the two trip-level folders here, because they span all
				// routes.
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

					// The KML name comes from buildExportFileName, with contentMode and photoSize
					// choosing the suffixes. With KMZ the document is saved as doc.kml instead,
					// and this name goes unused.
					final String fileName = buildExportFileName(context, logDb, routeId, wpId, dataToStore, contentMode, storeAsKMZ, photoSize);

					String dir = getKmlDirectory();

					String actFile = fileName;

					if (storeAsKMZ) {
						// For KMZ, the document is written as doc.kml into the KMZ folder, packed,
						// and then deleted.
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

					if (destDir.canWrite()) {

						final File saveFile = new File(destDir, actFile);
						final FileWriter fileWriter = new FileWriter(saveFile);
						final BufferedWriter out = new BufferedWriter(fileWriter, 8192);
						out.append(sbKml);
						out.flush();
						out.close();

						// zip file
						if (storeAsKMZ) {

							// The archive name comes from buildKmzFileName with the same choices
							// and ends in ".kmz".
							final String kmzFileName = buildKmzFileName(context, logDb, routeId, wpId, dataToStore, contentMode, photoSize);

							final String dirZip = getKmzDirectory();

							// file
							final String finalFullName2 = joinPath(dirZip, kmzFileName);

							// create directory if not exist
							final File destDir2 = new File(dirZip);
							if (destDir2.exists() == false) {
								destDir2.mkdirs();
							}

							// A single-route export with photos enabled but no photo names is
							// packed without media.
							if (media && singleRoute && foto.isEmpty())
								media = false;

							// ZipExporter.exportKmlArchive receives the photo folder, doc.kml, the
							// target archive, the media flag and the photo names, and returns
							// whether the archive was written.
							if (ZipExporter.exportKmlArchive(context, photosPath, finalFullName, finalFullName2, media, foto)) {
								line[0] = "true";
								line[1] = String.format(context.getString(R.string.IE_Save_to_Xfile_ok), kmzFileName);
								line[2] = finalFullName2;
								// photoSize is 0 for contentMode 3 and 4, so those always report
								// "KMZ".
								if (photoSize > 0)
									line[3] = "KMZwithImages";
								else
									line[3] = "KMZ";
								line[4] = kmzFileName;
								BitmapLoader.scanFile(context, finalFullName2);
							} else {
								line[1] = context.getString(R.string.IE_Could_not_write_KMZ_file);
							}

							// delete the plain kml
							saveFile.delete();

						} else {
							// Plain KML keeps the written file and reports its path.
							line[0] = "true";
							line[1] = String.format(context.getString(R.string.IE_Save_to_Xfile_ok), fileName);
							line[2] = finalFullName;
							line[3] = "KML";
							line[4] = fileName;
							BitmapLoader.scanFile(context, finalFullName);
						}

					} else {

						// write fail
						if (storeAsKMZ)
							line[1] = context.getString(R.string.IE_Could_not_write_KMZ_file);
						else
							line[1] = context.getString(R.string.IE_Could_not_write_KML_file);
					}

				} catch (final Exception e) {
					// Any exception during naming, writing or packing reports a write failure for
					// the chosen format.
					if (storeAsKMZ)
						line[1] = context.getString(R.string.IE_Could_not_write_KMZ_file);
					else
						line[1] = context.getString(R.string.IE_Could_not_write_KML_file);
				}
			}
		}

		return line;
	}


	/**
	 * Builds a GPX name from the prefix, the safe item name, and ".gpx", or "_path.gpx" for
	 * exportType 2. source_ID and activity are getCurrentItemName's route and item ids, and
	 * tablePrefix is its mode.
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
	 * Rebuilds the KMZ name with buildKmzFileName. Returns it when that file exists in the KMZ
	 * folder, "" when it does not, and "error" when building the name throws.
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

	/**
	 * Builds the report name from the trip prefix, the safe trip name and an extension. source_ID
	 * 2 gives HTML with a suffix chosen by kmz_type: "_text" for 0, "_optimized" for 2, "_thumbs"
	 * for 3, none otherwise. Any other source_ID gives ".txt".
	 */
	private static String htmlFileName(Context context, SQLiteDatabase db, int source_ID, int kmz_type){

		String tripName=getCurrentItemName(context, db, 0, 0, "exportTrip");
		String extension=".txt";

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
	 * The four CSV names share the safe trip name and differ only in their resource prefix: trip,
	 * routes, waypoints and track.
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
	 * Collapses space runs and puts a newline after each comma, dropping at most one space on each
	 * side. "a ,  b" becomes "a , b" and then "a,\nb".
	 */
	public static String tidyCommas(String s1){
		//remove multiple spaces
		s1 = s1.replaceAll(" +", " ");
		//drop blanks around commas and break the line after each comma
		s1 = s1.replaceAll(" ?, ?", ",\n");
		return s1;
	}

	/**
	 * true wraps the title in an h3 of class event_wp; false returns it followed by a blank line
	 * for text reports.
	 */
	private static String formatDescription(String descr, boolean omitPrefix) {
		String result="";

		if(omitPrefix){
			result="<h3 class=\"event_wp\">"+descr+"</h3>\n";
		} else {
			result=descr+"\r\n\r\n";

		}

		return result;
	}

	/**
	 * Builds the KML head and the shared styles. exportKml passes, in order, the app name and
	 * version, tracks, storeAsKMZ, the credits block, media, thumbs, wpt, idAllWP, singleRoute and
	 * sailMode. Icon styles are written only when tracks is true, the tripInfo style only for full
	 * trips, and path styles only when paths are drawn. KMZ output points icons to files/res
	 * inside the archive; plain KML points to icons on the web.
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

		// Icon styles matter only when placemarks are written, which tracks controls.
		if(hasEvents){
			kml.append("<Style id=\"eventWpIcon\">");
				kml.append("<IconStyle>");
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
						kml.append("<![CDATA[");
						// The style tag hides hideFromStyled spans inside this balloon. The credit
						// line added to first and last event descriptions therefore does not
						// repeat the credits block that ends the balloon.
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
				// With thumbs the photo balloon gets a narrower minimum width.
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

			// The small waypoint icon is needed only when the All Waypoints list is written.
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

		// The trip balloon style is needed only for full trips, where the Document carries the
		// trip summary.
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

		// KML colours are aabbggrr hex. In sail mode, sail and engine get their own line colours;
		// other exports use one normal colour, and the wide background line style is shared.
		if(!hi_ignore_paths) {
			if (hi_engine_state){
				kml.append("<Style id=\"pathSail\"><LineStyle><color>FFFF9966</color><width>3</width></LineStyle></Style>\n");
				kml.append("<Style id=\"pathEngine\"><LineStyle><color>FF339999</color><width>3</width></LineStyle></Style>\n");
			}else{
				kml.append("<Style id=\"pathNormal\"><LineStyle><color>FF808080</color><width>3</width></LineStyle></Style>\n");
			}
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
			String language,
			int distanceUnit,
			int coordinate_unit){
		// Totals the qualifying routes, those with last_wp_time above 0, and returns two builders.
		// Entry [0] holds the Document name, time span, style and CDATA description. Entry [1]
		// holds the description text alone, reused as trip info on the last event placemark. It
		// moves both cursors, so callers must rewind routes afterwards.
		StringBuilder trip_summary = new StringBuilder();
		StringBuilder trip_summary_content = new StringBuilder();
		String[] content={"",""};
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

		// routes is rewound here because the caller may have left it on any row.
		routes.moveToFirst();
		do {
			//see if route has waypoints
			if(routes.getLong(routes.getColumnIndex("last_wp_time")) > 0){
				// The first qualifying route sets the start, and every later one moves the end, as
				// in the report.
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
				// Active duration adds each route's span, while the Duration line uses first start
				// to last finish.
				tripTotalDuration=tripTotalDuration + (routes.getLong(routes.getColumnIndex("last_wp_time")) - routes.getLong(routes.getColumnIndex("starttime")));
				tripDist=tripDist+routes.getDouble(routes.getColumnIndex("dist"));
				tripEngineDist=tripEngineDist+routes.getDouble(routes.getColumnIndex("ext_s_dist_engine"));
				tripEngineDuration=tripEngineDuration+routes.getLong(routes.getColumnIndex("ext_s_engine_time"));
				tripNoWaypoints=tripNoWaypoints+routes.getInt(routes.getColumnIndex("wp_count"));
				tripNoTrackpoints=tripNoTrackpoints+routes.getInt(routes.getColumnIndex("tp_count"));
				if(routes.getFloat(routes.getColumnIndex("max_speed"))>tripMaxSpeed){
					tripMaxSpeed=routes.getFloat(routes.getColumnIndex("max_speed"));
				}
				tripRouteNo++;
			}
		} while (routes.moveToNext());

		// trip_record is rewound to its only row.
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
					trip_summary_content.append(NavFormat.formatDuration((tripLastWpTime - tripStarttime), language, false));
					trip_summary_content.append("<br />");
					trip_summary_content.append(context.getString(R.string.Active_Duration));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					trip_summary_content.append(NavFormat.formatDuration(tripTotalDuration,language, true));
					trip_summary_content.append("<br />");
					trip_summary_content.append(context.getString(R.string.Distance));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					trip_summary_content.append(NavFormat.formatDistance(tripDist, distanceUnit, language));
					trip_summary_content.append("<br />");
					trip_summary_content.append(context.getString(R.string.Speed_Av));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					trip_summary_content.append(NavFormat.formatSpeedAvg(tripDist, tripTotalDuration, distanceUnit));
					trip_summary_content.append("<br />");
					trip_summary_content.append(context.getString(R.string.Speed_Max));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					trip_summary_content.append(NavFormat.formatSpeedFloat(tripMaxSpeed, distanceUnit));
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
					if(tripNoTrackpoints>tripNoWaypoints){
						trip_summary_content.append("");
						trip_summary_content.append(context.getString(R.string.NoTrackpoints));
						trip_summary_content.append(":");
						trip_summary_content.append(" ");
						trip_summary_content.append(String.valueOf(tripNoTrackpoints));
						trip_summary_content.append("<br />");
					}
					// Sail details use the same rule: sail distance is the total minus engine
					// distance, timed over active time minus engine time.
					if(hasEngineState) {
						trip_summary_content.append("");
						trip_summary_content.append(context.getString(R.string.Distance_Sail));
						trip_summary_content.append(":");
						trip_summary_content.append(" ");
						trip_summary_content.append(NavFormat.formatDistance((tripDist-tripEngineDist), distanceUnit, language));
						trip_summary_content.append(" / ");
						trip_summary_content.append(NavFormat.formatSpeedAvg((tripDist-tripEngineDist), tripTotalDuration-tripEngineDuration, distanceUnit));
						trip_summary_content.append("<br />");
						trip_summary_content.append(context.getString(R.string.Distance_Engine));
						trip_summary_content.append(":");
						trip_summary_content.append(" ");
						trip_summary_content.append(NavFormat.formatDistance(tripEngineDist,distanceUnit, language));
						trip_summary_content.append(" / ");
						trip_summary_content.append(NavFormat.formatSpeedAvg(tripEngineDist, tripEngineDuration, distanceUnit));
						trip_summary_content.append("<br />");
						trip_summary_content.append(context.getString(R.string.Engine_Time));
						trip_summary_content.append(":");
						trip_summary_content.append(" ");
						trip_summary_content.append(NavFormat.formatDuration(tripEngineDuration, language, true));
						trip_summary_content.append("<br />");
					}
					trip_summary_content.append("");
					trip_summary_content.append(context.getString(R.string.Start_Position));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					final String[] positions = NavFormat.formatCoordinates(tripStartLat, tripStartLng, coordinate_unit, language, false);
					trip_summary_content.append(positions[0]);
					if(!positions[1].equals("")){
						trip_summary_content.append(" / ");
						trip_summary_content.append(positions[1]);
					}
				trip_summary_content.append("<br />");

					trip_summary_content.append(context.getString(R.string.Last_Position));
					trip_summary_content.append(":");
					trip_summary_content.append(" ");
					final String[] last_positions = NavFormat.formatCoordinates(tripLastWpLat, tripLastWpLng, coordinate_unit, language, false);
					trip_summary_content.append(last_positions[0]);
					if(!last_positions[1].equals("")){
						trip_summary_content.append(" / ");
						trip_summary_content.append(last_positions[1]);
					}

				trip_summary_content.append("<br />");

				trip_summary_content.append("");
				// Boat data is added after a separator only in sail mode and only when at least
				// one field is set; MMSI is not escaped.
				if(hasEngineState) {
					StringBuilder boatInfo = new StringBuilder();
					final String boatname=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_boatname")));
					final String callsign=escapeXml(trip_record.getString(trip_record.getColumnIndex("s_callsign")));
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

			trip_summary_content.append(html_line_separator);

			// The trip notes end the description, escaped, with breaks for newlines.
			trip_summary_content.append(escapeHtmlWithBreaks(trip_record.getString(trip_record.getColumnIndex("desc"))));

		trip_summary.append(trip_summary_content);

		trip_summary.append(""
			+"]]></description>"
		+"\n");

		// Both entries are live builders; exportKml clears entry 0 after appending it but keeps
		// entry 1.
		return new StringBuilder[] {trip_summary, trip_summary_content};
	}


/**
 * ExportFiles provides methods for exporting a trip to files.
 */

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

		// The saving-failed message stays unless a later step replaces it, so an empty routes
		// table returns "false" and writes no file.
		final String[] exportResult = { "false", context.getString(R.string.IE_Saving_CSV_failed), "", String.valueOf(mTripId), "" };

		int exportData = 0;
		try {
			SharedPreferences PrefsStd = PreferenceManager.getDefaultSharedPreferences(context);
			// With "trip_report_export_data_csv" at 0, every timed point is listed with its own
			// leg. Any other value lists only dedicated waypoints, with distance and speed summed
			// since the previous listed one. A missing or non-numeric value keeps 0.
			exportData = Integer.valueOf(PrefsStd.getString("trip_report_export_data_csv", "0"));
		} catch (final Exception e) {
			// missing or invalid setting: keep the default
		}

		if (mDB != null) {
			// q is the trip row query, run once after the route totals are gathered.
			final String q = "SELECT * FROM trip WHERE id=1 LIMIT 1";
			mDB.beginTransaction();
			try {
				final Cursor cursor = mDB.rawQuery("SELECT * FROM routes ORDER BY id ASC", null);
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
						// The loop gathers trip totals row by row. When moveToNext fails after the
						// last row, it builds the trip CSV and breaks; a first row always exists
						// because of the check above.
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

						// This branch runs once, after the last row's totals have been added.
						if (!cursor.moveToNext()) { // Last row
							final Cursor ctrip = mDB.rawQuery(q, null);

							// Header cells are quoted resource texts; "Trip-ID" is a fixed label.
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
							// The trackpoint column shows tTps when it is larger and the waypoint
							// count otherwise, so the cell is never empty.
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
							// Header and data rows end with CRLF.
							csvTrip.append(csvQuote(context.getString(R.string.Description))).append("\r\n");
							// Without a trip row only the header is written, and tripIdStr stays
							// "" for photo names.
							if (ctrip.moveToFirst()) {
								tripIdStr = ctrip.getString(ctrip.getColumnIndex("trip_id"));
								csvTrip.append(csvQuote(tripIdStr)).append(",");
								csvTrip.append(csvQuote(ctrip.getString(ctrip.getColumnIndex("name"))))
										.append(",");
								csvTrip.append(csvQuote(NavFormat.formatDateTime(tripstarttime, tripstarttzone, timeFormat,
										false, true, false))).append(",");
								csvTrip.append(csvQuote(NavFormat.formatDateTime(triplasttime, triplasttzone, timeFormat,
										false, true, false))).append(",");
								csvTrip.append(csvQuote(NavFormat.formatDuration(triplasttime - tripstarttime, units, false)))
										.append(",");
								csvTrip.append(csvQuote(NavFormat.formatDuration(routetotaltime, units, true))).append(",");
								csvTrip.append(
										csvQuote(NavFormat.formatDistance(triptotaldistall, distanceUnit, units))).append(",");
								csvTrip.append(
										csvQuote(NavFormat.formatSpeedAvg(triptotaldistall, routetotaltime, distanceUnit)))
										.append(",");
								csvTrip.append(csvQuote(NavFormat.formatSpeedFloat(trip_max_speed, distanceUnit))).append(",");
								if (sailModeOn) {
									final double distSail = triptotaldistall - triptotaldistEngineall;
									csvTrip.append(
											csvQuote(NavFormat.formatDistance(distSail, distanceUnit, units) + " / "
													+ NavFormat.formatSpeedAvg(distSail, (routetotaltime - routetotalruntime), distanceUnit)))
											.append(",");
									csvTrip.append(csvQuote(
											NavFormat.formatDistance(triptotaldistEngineall, distanceUnit, units) + " / "
													+ NavFormat.formatSpeedAvg(triptotaldistEngineall, routetotalruntime, distanceUnit)))
											.append(",");
									csvTrip.append(csvQuote(NavFormat.formatDuration(routetotalruntime, units, true)))
											.append(",");
								}
								csvTrip.append(csvQuote(String.valueOf(tRoutes))).append(",");
								csvTrip.append(csvQuote(String.valueOf(tWps))).append(",");
								if (tTps > tWps) {
									csvTrip.append(csvQuote(String.valueOf(tTps))).append(",");
								} else {
									csvTrip.append(csvQuote(String.valueOf(tWps))).append(",");
								}

								// Position cells join the two coordinate parts with " / " when the
								// second part is not "".
								cData = NavFormat.formatCoordinates(cFirstLat, cFirstLng, coordUnit, units, false);
								csvTrip.append(
										csvQuote(cData[1].equals("") ? cData[0] : cData[0]
												+ " / " + cData[1])).append(",");
								cData = NavFormat.formatCoordinates(cLastLat, cLastLng, coordUnit, units, false);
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
									// Crew goes through tidyCommas, so each name after a comma
									// starts a new line inside the quoted cell.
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
						// The "_CSV" name becomes a folder under the report folder, e.g.
						// report-files/<trip prefix>baltic-trip_CSV, which holds the four CSV
						// files.
						final String exportFileName = exportFileName(context, mDB);

						// ReportDir
						final String reportDir = getReportFilePath(exportFileName);

						final String[] fileNames = tripCsvFileNames(context, mDB);
						final String csvTripFileName = fileNames[0];
						final String csvRoutesFileName = fileNames[1];
						final String csvWaypointsFileName = fileNames[2];
						final String csvTracksFileName = fileNames[3];

						final File dir = new File(reportDir);
						if (!dir.exists()) {
							dir.mkdirs();
						}
						// A folder that is not writable gets nothing written and a write failure
						// reported.
						if (dir.canWrite()) {
							final String csvTripPath = joinPath(reportDir, csvTripFileName);
							File file = new File(csvTripPath);
							FileWriter filewriter = new FileWriter(file);
							BufferedWriter out = new BufferedWriter(filewriter, 8192);
							// The trip CSV is written before the route loop. If a later step
							// throws, it stays on disk while the result reports failure.
							out.append(csvTrip);
							out.flush();
							out.close();

							// Each of the three remaining CSVs starts with its header row; rows
							// are appended per route in one pass.
							csvRouteTemp = new StringBuilder();
							csvRouteTemp.append(csvQuote(context.getString(R.string.Route))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Name))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Starttime))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Last_Waypoint))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Duration))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Distance))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Speed_Av))).append(",");
							csvRouteTemp.append(csvQuote(context.getString(R.string.Speed_Max)));
							// The sail columns sit between max speed and the waypoint count, so
							// every row must insert its three values at the same place.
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

							// The track CSV holds only the route number, latitude and longitude on
							// each row.
							csvTracksTemp = new StringBuilder();
							csvTracksTemp.append(csvQuote(context.getString(R.string.Route))).append(",");
							csvTracksTemp.append(csvQuote(context.getString(R.string.IE_CSV_track_latitude)))
									.append(",");
							csvTracksTemp.append(csvQuote(context.getString(R.string.IE_CSV_track_longitude))).append(
									"\r\n");

							// sums over all routes
							double distRoute = 0;
							double tripDistSail = 0;
							double tripDistEngine = 0;
							long tripEngineTime = 0;
							int noRoutes = 0;

							// The routes cursor is rewound for the per-route pass. noRoutes
							// numbers every row, with or without waypoints.
							cursor.moveToFirst();
							do {
								noRoutes += 1;
								csvRouteTemp.append(csvQuote(String.valueOf(noRoutes))).append(",");
								csvRouteTemp.append(csvQuote(cursor.getString(cursor.getColumnIndex("name"))))
										.append(",");
								final int wp_cnt = cursor.getInt(cursor.getColumnIndex("wp_count"));
								final int tp_cnt = cursor.getInt(cursor.getColumnIndex("tp_count"));
								final String tSE = String.valueOf(wp_cnt);
								final String tTP = String.valueOf(tp_cnt);
								// Both branches write the same number of cells as the header,
								// filling gaps with quoted empty strings so the columns stay
								// aligned.
								if (wp_cnt > 0) {
									final long times = cursor.getLong(cursor.getColumnIndex("starttime"));
									final String tzoneh = cursor.getString(cursor.getColumnIndex("starttzone"));
									csvRouteTemp.append(
											csvQuote(NavFormat.formatDateTime(times, tzoneh, timeFormat, false, true, false)))
											.append(",");
									final long timee = cursor.getLong(cursor.getColumnIndex("last_wp_time"));
									final String tzone = cursor.getString(cursor.getColumnIndex("last_wp_tzone"));
									csvRouteTemp.append(
											csvQuote(NavFormat.formatDateTime(timee, tzone, timeFormat, false, true, false)))
											.append(",");
									if (timee > times) {
										final long rltime = timee - times;
										csvRouteTemp.append(csvQuote(NavFormat.formatDuration(rltime, units, false))).append(
												",");
										final double dist2 = cursor.getDouble(cursor.getColumnIndex("dist"));
										distRoute += dist2;
										csvRouteTemp.append(csvQuote(NavFormat.formatDistance(dist2, distanceUnit, units)))
												.append(",");
										csvRouteTemp.append(csvQuote(NavFormat.formatSpeedAvg(dist2, rltime, distanceUnit)))
												.append(",");
										csvRouteTemp
												.append(csvQuote(NavFormat.formatSpeedFloat(
														cursor.getFloat(cursor.getColumnIndex("max_speed")), distanceUnit)))
												.append(",");
										if (sailModeOn) {
											double distEngine2 = 0;
											// The assignment inside the expression stores the
											// engine distance in distEngine2 while computing the
											// sail distance.
											final double distSail2 = dist2
													- (distEngine2 = cursor.getDouble(cursor
															.getColumnIndex("ext_s_dist_engine")));
											tripDistSail += distSail2;
											tripDistEngine += distEngine2;
											final long tEngine = cursor.getLong(cursor.getColumnIndex("ext_s_engine_time"));
											csvRouteTemp.append(
													csvQuote(NavFormat.formatDistance(distSail2, distanceUnit, units) + " / "
															+ NavFormat.formatSpeedAvg(distSail2, (rltime - tEngine), distanceUnit)))
													.append(",");
											csvRouteTemp.append(
													csvQuote(NavFormat.formatDistance(distEngine2, distanceUnit, units) + " / "
															+ NavFormat.formatSpeedAvg(distEngine2, tEngine, distanceUnit)))
													.append(",");
											// tEngine2 reads the same column as tEngine.
											// tripEngineTime holds the engine time so far, printed
											// in brackets.
											final long tEngine2 = cursor.getLong(cursor.getColumnIndex("ext_s_engine_time"));
											tripEngineTime += tEngine2;
											csvRouteTemp.append(
													csvQuote(NavFormat.formatDuration(tEngine2, units, true) + " ["
															+ NavFormat.formatDuration(tripEngineTime, units, true) + "]")).append(",");
										}
									} else {
										csvRouteTemp.append(csvQuote("")).append(",");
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
									cData = NavFormat.formatCoordinates(
											cursor.getDouble(cursor.getColumnIndex("start_wp_lat")),
											cursor.getDouble(cursor.getColumnIndex("start_wp_lng")), coordUnit, units,
											false);
									csvRouteTemp.append(
											csvQuote(cData[1].equals("") ? cData[0] : cData[0]
													+ " / " + cData[1])).append(",");
									cData = NavFormat.formatCoordinates(
											cursor.getDouble(cursor.getColumnIndex("last_wp_lat")),
											cursor.getDouble(cursor.getColumnIndex("last_wp_lng")), coordUnit, units,
											false);
									csvRouteTemp.append(
											csvQuote(cData[1].equals("") ? cData[0] : cData[0]
													+ " / " + cData[1])).append(",");
									// The trip-so-far distance column follows the same
									// start-before-finish rule as the route cells.
									if (timee > times) {
										if (sailModeOn) {
											csvRouteTemp.append(
													csvQuote(NavFormat.formatDistance(distRoute, distanceUnit, units) + " ("
															+ NavFormat.formatDistance(tripDistSail, distanceUnit, units)
															+ " / "
															+ NavFormat.formatDistance(tripDistEngine, distanceUnit, units) + ")"))
													.append(",");
										} else {
											csvRouteTemp.append(
													csvQuote(NavFormat.formatDistance(distRoute, distanceUnit, units)))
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
											.append(csvQuote(NavFormat.mapOrderedNames(
													cursor.getString(cursor.getColumnIndex("s_checked")),
													context.getResources().getStringArray(R.array.route_s_DB_Checks),
													context.getResources().getStringArray(R.array.route_s_R_Checks)))).append(",");
								}
								// The route row ends with its description and CRLF.
								csvRouteTemp.append(csvQuote(cursor.getString(cursor.getColumnIndex("desc"))))
										.append("\r\n");
								// Each route's points are read in id order, and the waypoint and
								// track CSVs are filled in the same pass.
								final Cursor cursor2 = mDB.rawQuery("SELECT * FROM "
										+ LogDbHelper.tableNameForId(cursor.getInt(cursor.getColumnIndex("id")))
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
										// Uses the same 0.025 step filter as the other exports;
										// dist is the distance since the previous timed point.
										if (noTPs > 0) {
											final double distLatest = NavFormat.distanceKm(waypoint_lat_old, waypoint_lng_old,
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
											if (noWPs > 0) {
												rel_time_old = currentTimeMillis - currentTimeMillis_old;
												// Leg times are summed for the combined speed used
												// when only dedicated waypoints are listed.
												time_route_sum += rel_time_old; // only waypoints
												distSum += dist;
												// distSumEngine is never reset within the route, so
												// it gives the route distance so far in its column.
												distSumEngine += dist;
												if (waypoint_lat_skip >= 0) {
													waypoint_lat_skip += dist; // trackpoints during skipping
												}
												if (sailModeOn) {
													if (engineState == 1) {
														distEngineSum += dist;
													} else {
														distSailSum += dist;
													}
												}
											}

											// With setting 0 every timed point gets a row; with
											// any other setting only dedicated ones do.
											if (exportData == 0 || wp_dedicated > 0) {
												csvWPTemp.append(csvQuote(String.valueOf(noRoutes))).append(",");
												// Waypoint numbers count every timed point, so with
												// the dedicated-only setting they can skip, e.g. 1,
												// 4, 7.
												csvWPTemp.append(csvQuote(String.valueOf(noWPs + 1))).append(",");
												csvWPTemp.append(csvQuote(NavFormat.formatDateTime(currentTimeMillis,
														cursor2.getString(cursor2.getColumnIndex("tzone")), timeFormat, false, true, false)))
														.append(",");
												// The UTC column holds the tzone value stored with
												// the point.
												csvWPTemp.append(csvQuote(cursor2.getString(cursor2
														.getColumnIndex("tzone")))).append(",");
												cData = NavFormat.formatCoordinates(waypoint_lat, waypoint_lng, coordUnit, units, false);
												csvWPTemp.append(
														csvQuote(cData[1].equals("") ? cData[0] : cData[0]
																+ " / " + cData[1])).append(",");
												csvWPTemp.append(csvQuote(cursor2.getString(cursor2
														.getColumnIndex("name")))).append(",");

												// The bearing look-ahead moves the cursor, and the
												// position is restored afterwards so the do/while
												// continues with the next row.
												final int cCounter = cursor2.getPosition();
												String bearing = "";
												while (cursor2.moveToNext()) {
													if (cursor2.getLong(cursor2.getColumnIndex("time")) > 0) { // next Waypoint
														bearing = NavFormat.formatBearing(waypoint_lat,
																waypoint_lng, cursor2.getDouble(cursor2
																		.getColumnIndex("lat")), cursor2
																		.getDouble(cursor2.getColumnIndex("lng")));
														break;
													}
												}
												// The bearing cell is "" when no later timed point
												// exists.
												csvWPTemp.append(csvQuote(bearing));
												cursor2.moveToPosition(cCounter);
												csvWPTemp.append(",");

												// From the second timed point on, setting 0 shows
												// the single leg and its speed. Other settings show
												// the sum since the last listed row and then reset
												// it.
												if (noWPs > 0) {
													if (exportData == 0) {
														csvWPTemp.append(
																csvQuote(NavFormat.formatDistance(dist, distanceUnit, units)))
																.append(",");
														csvWPTemp.append(
																csvQuote(NavFormat.formatSpeedAvg(dist, rel_time_old,
																		distanceUnit))).append(",");
													} else {
														csvWPTemp.append(
																csvQuote(NavFormat.formatDistance(distSum, distanceUnit,
																		units))).append(",");
														csvWPTemp
																.append(csvQuote(NavFormat.formatSpeedAvg(distSum,
																		time_route_sum, distanceUnit))).append(",");
														distSum = 0;
														time_route_sum = 0;
													}
													// The running route distance, with sail and engine
													// parts added in sail mode.
													tmpStr = NavFormat.formatDistance(distSumEngine, distanceUnit, units);
													if (sailModeOn) {
														tmpStr += " (";
														tmpStr += NavFormat.formatDistance(distSailSum, distanceUnit, units);
														tmpStr += " / ";
														tmpStr += NavFormat.formatDistance(distEngineSum, distanceUnit, units);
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
													// "X" marks a dedicated waypoint. It is followed by
													// the distance since the previous dedicated one, or
													// "" for the first.
													csvWPTemp.append(csvQuote("X")).append(",");
													if (waypoint_lat_skip >= 0) {
														csvWPTemp.append(csvQuote(NavFormat.formatDistance(waypoint_lat_skip,
																distanceUnit, units)));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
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
														tDirection = NavFormat.getForeSailNames(context, foreSailType);
														csvWPTemp
																.append(csvQuote(NavFormat.translateList(dirFS, context
																		.getResources().getStringArray(R.array.wp_s_DB_ForeSail),
																		tDirection)));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir Main-Sail (D)
													if (!dirMS.equals("")) {
														tDirection = context.getResources().getStringArray(R.array.wp_s_R_MainSail);
														csvWPTemp.append(csvQuote(NavFormat.translateList(dirMS, context
																.getResources().getStringArray(R.array.wp_s_DB_MainSail), tDirection)));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir WindDir
													if (!dirWindDir.equals("")) {
														tDirection = context.getResources().getStringArray(R.array.wp_s_R_WindDir);
														dirIndex = NavFormat.indexOfString(context.getResources().getStringArray(
																R.array.wp_s_DB_WindDir), dirWindDir);
														csvWPTemp.append(csvQuote(tDirection[dirIndex]));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir WindStr
													if (!dirWindStr.equals("")) {
														tDirection = NavFormat.getWindStrings(context, windStrType, false);
														dirIndex = NavFormat.indexOfString(context.getResources().getStringArray(
																R.array.wp_s_DB_WindStr), dirWindStr);
														csvWPTemp.append(csvQuote(tDirection[dirIndex]));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir WindStrB
													if (!dirWindStrB.equals("")) {
														tDirection = NavFormat.getWindStrings(context, windStrType, true);
														dirIndex = NavFormat.indexOfString(context.getResources().getStringArray(
																R.array.wp_s_DB_WindStrB), dirWindStrB);
														csvWPTemp.append(csvQuote(tDirection[dirIndex]));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir SeaState
													if (!dirSeaState.equals("")) {
														tDirection = context.getResources().getStringArray(R.array.wp_s_D_SeaState);
														dirIndex = NavFormat.indexOfString(context.getResources().getStringArray(
																R.array.wp_s_DB_SeaState), dirSeaState);
														csvWPTemp.append(csvQuote(tDirection[dirIndex]));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir Cloudage
													if (!dirCloudage.equals("")) {
														tDirection = context.getResources().getStringArray(R.array.wp_s_D_Cloudage);
														dirIndex = NavFormat.indexOfString(context.getResources().getStringArray(
																R.array.wp_s_DB_Cloudage), dirCloudage);
														csvWPTemp.append(csvQuote(tDirection[dirIndex]));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir Weather
													if (!dirWeather.equals("")) {
														tDirection = context.getResources().getStringArray(R.array.wp_s_R_Weather);
														dirIndex = NavFormat.indexOfString(context.getResources().getStringArray(
																R.array.wp_s_DB_Weather), dirWeather);
														csvWPTemp.append(csvQuote(tDirection[dirIndex]));
													} else {
														csvWPTemp.append(csvQuote(""));
													}
													csvWPTemp.append(",");
													// dir pTemp
													if (!pTemp.equals("")) {
														// tempUnit 1 converts to Fahrenheit; other values
														// are rounded and labelled Celsius.
														if (tempUnit == 1) {
															csvWPTemp.append(csvQuote(NavFormat.toFahrenheit(pTemp) + " \u00b0F"));
														} else {
															csvWPTemp.append(csvQuote(NavFormat.roundNumericString(pTemp)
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
												// Photo cells list buildPhotoTag results one per
												// line, with mTripId as the mode and 0 as the image
												// version; modes 1, 2 and 3 give the bare file name.
												if (!tPhotos.equals("")) {
													final ArrayList<String> photoList = new ArrayList<>(Arrays.asList(tPhotos
															.split("\\s*,\\s*")));
													String photoNames = "";
													for (int i = 0; i < photoList.size(); i++) {
														photoNames = photoNames + buildPhotoTag(context, tripIdStr, photoList.get(i),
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

											// dist resets at each timed point, so the next leg
											// starts from here.
											dist = 0;
											currentTimeMillis_old = currentTimeMillis;
											++noWPs;
										}

										++noTPs;
										// The track CSV gets every row, waypoints and trackpoints
										// alike.
										csvTracksTemp.append(csvQuote(String.valueOf(noRoutes))).append(",");
										csvTracksTemp.append(csvQuote(String.valueOf(waypoint_lat))).append(",");
										csvTracksTemp.append(csvQuote(String.valueOf(waypoint_lng))).append("\r\n");

									} while (cursor2.moveToNext());
								}
								cursor2.close();
								// A blank line separates routes in the waypoint and track files.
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

							// Success is set after all four files are written; slot 2 holds the
							// folder, not a file.
							exportResult[0] = "true";
							exportResult[1] = String.format(context.getString(R.string.IE_Save_to_Xfile_ok), exportFileName);
							exportResult[2] = reportDir;
							exportResult[4] = exportFileName;
							BitmapLoader.scanFile(context, csvTripPath);
							BitmapLoader.scanFile(context, csvRoutesPath);
							BitmapLoader.scanFile(context, csvWaypointsPath);
							BitmapLoader.scanFile(context, csvTracksPath);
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



	/**
	 * Writes the destinations table as KML: every destination when dest_id is 0 or less, or the
	 * single row dest_id otherwise. Returns [result, message, path, "KML" or "", file name]. The
	 * file is written only when the query finished; an empty table still gives a Document with the
	 * style and no placemarks.
	 */
	public static String[] exportKml(Context context, SQLiteDatabase db, int dest_id) {
		
		// Export
	
		String message = context.getString(R.string.IE_Export_to_KML_failed);
		
		String result = "false";
		String extext = "";
		String fname = "";
		String outname = "";
		
		
		// Misc
		
		StringBuilder Kml = new StringBuilder();
		
		String my_separator = "--------" + "<br />";
		
		String nl =	"\n";
		
		String version_name = "?";
		String app_name = "-";
		
		try {
			version_name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
			String package_name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).packageName;
		}
		catch (Exception e) {
		}
		app_name = context.getString(R.string.app_name);
		

		
		String imeta_header = "";
		
		String pvc_color = "#C0C0C0";
		
		// The credit block is appended to the balloon text of the destIcon style, so every
		// destination popup ends with it.
		imeta_header = "<br/><hr style=\"height:1px; border: 0px; border-bottom: 1px solid " + pvc_color + "; text-align:left;margin-left:0;\" />";
		imeta_header += "<span style=\"color:" + pvc_color + "\">";
		imeta_header += context.getString(R.string.IE_created_by);
		imeta_header += " <a href=\"http://tripapp.example\" style=\"color:" + pvc_color + "\">";
		imeta_header += context.getString(R.string.app_name);
		imeta_header += "</a></span>";
		imeta_header += "<br /><br />";
		
		String imeta_header2 = "<span class=\"hideFromStyled\"><br/><br/>";
		imeta_header2 += "-------------------------<br />";
		imeta_header2 += context.getString(R.string.IE_created_by);
		imeta_header2 += " " + context.getString(R.string.app_name);
		imeta_header2 += " (http://tripapp.example)";
		imeta_header2 += "</span>";
		
		// Build KML
		Kml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + nl);
		
		Kml.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">" + nl);
		Kml.append("<Document>" + nl);
		
		// app
		Kml.append("<atom:author>");
		Kml.append("<atom:name>");
		Kml.append(app_name);	
		Kml.append(" - V" + version_name);
		Kml.append("</atom:name>");
		Kml.append("</atom:author>" + nl);
		Kml.append("<atom:link href=\"http://tripapp.example\" />" + nl);

		
		// kmlStyle
		Kml.append("<Style id=\"destIcon\">");
		Kml.append("<IconStyle>");
			Kml.append("<Icon><href>http://tripapp.example/kml_res/dst_icon.png</href></Icon>");
		Kml.append("<scale>0.7</scale>");
		Kml.append("<hotSpot x=\"0.5\" y=\"0.5\" xunits=\"fraction\" yunits=\"fraction\" />");
		Kml.append("</IconStyle>");
		Kml.append("<LabelStyle>");
			Kml.append("<color>FFFFFFFF</color>");
			Kml.append("<colorMode>normal</colorMode>");
			Kml.append("<scale>0.8</scale>");
		Kml.append("</LabelStyle>");

		Kml.append("<BalloonStyle>");
			Kml.append("<bgColor>FFFFFFFF</bgColor>");
			Kml.append("<text>");
			Kml.append("<![CDATA[");
				Kml.append("<style>.hideFromStyled{display:none;}</style>");
				Kml.append("<h3>$[name]</h3>");
				Kml.append("<div style=\"min-width:280px; padding-right: 10px;\">");
				Kml.append("$[description]");
				Kml.append("</div>");
				Kml.append(imeta_header);
			Kml.append("]]>");
			Kml.append("</text>");
		Kml.append("</BalloonStyle>");

		Kml.append("</Style>" + nl);

		
		
		
		boolean queried = false;
		
		if (db != null) {
			
			db.beginTransaction();
			
			try {	
				
				Cursor cEx = null;
				int n = 0;
				
				String query = "SELECT * FROM destinations ORDER BY id ASC";
				// dest_id above 0 reads only that row, and the name then comes from the
				// destination instead of the trip.
				if (dest_id > 0) {
					query = "SELECT * FROM destinations WHERE id=" + dest_id + " LIMIT 1";
				}
				
				// Open Document block
				cEx = db.rawQuery(query, null);
				n = cEx.getCount();
				if (cEx.moveToFirst()) {
					
					String tName = "";
					
					Cursor cTrip = db.rawQuery("SELECT * FROM trip WHERE id=1 LIMIT 1", null);
					if (cTrip.moveToFirst()) {
						String tid = cTrip.getString(cTrip.getColumnIndex("trip_id"));
						tName = escapeXml(cTrip.getString(cTrip.getColumnIndex("name")));
					}
					cTrip.close();
					
					
					Kml.append("<open>0</open>");
					Kml.append("<name>");
					
					// Only dest_id 0 uses the trip name plus "Destinations". A negative id lists
					// all rows but names the Document after the first destination.
					if (dest_id == 0) {
						Kml.append(tName);
						Kml.append(" - ");
						Kml.append("Destinations");
					}
					else {
						Kml.append(escapeXml(cEx.getString(cEx.getColumnIndex("name"))));
					}
					
					Kml.append("</name>");
					Kml.append("<description><![CDATA[");
					Kml.append("]]></description>" + nl);
					
					do {		

						Kml.append("<Placemark>");
						
						double d_lat = cEx.getDouble(cEx.getColumnIndex("lat"));
						double d_lng = cEx.getDouble(cEx.getColumnIndex("lng"));

						Kml.append("<Point><coordinates>");
						// Coordinates follow KML's longitude, latitude, altitude order.
						Kml.append(String.valueOf(d_lng) + "," + String.valueOf(d_lat) + "," + "0");
						Kml.append(" ");
						Kml.append("</coordinates></Point>");
						Kml.append("<name>");
						Kml.append(escapeXml(cEx.getString(cEx.getColumnIndex("name"))));
						Kml.append("</name>");
						Kml.append("<styleUrl>#destIcon</styleUrl>");
						Kml.append("<description><![CDATA[");
						// Destination notes are escaped, with breaks for newlines, for the CDATA
						// description.
						Kml.append(escapeHtmlWithBreaks(cEx.getString(cEx.getColumnIndex("desc"))));
						
						Kml.append("]]></description>");
						Kml.append("</Placemark>" + nl);
					

					} while (cEx.moveToNext());
					
					
				}
				
				cEx.close();
				cEx = null;
				
				db.setTransactionSuccessful();
				// queried becomes true only when the query finished without throwing.
				queried = true;
				
			}
			catch (Exception e) {
			}
			finally {
				db.endTransaction();
			}
		}
		

		
		if (queried) {
			
			Kml.append("</Document>" + nl);
			Kml.append("</kml>" + nl);

			
			try {
				
				
				// The name uses the destination or destinations prefix; extype 0 and image version
				// 0 add no suffix before ".kml".
				String myOutName = buildExportFileName(context, db, 0, dest_id, dest_id > 0 ? "exportDestination" : "exportDestinations", 0, false, 0);
				
				String rel_path = getKmlDirectory();

				String fullpath = joinPath(rel_path, myOutName);
				
				File dst_file2 = new File(rel_path);
				if (!dst_file2.exists()) {
					dst_file2.mkdirs();
				}

				
				if (dst_file2.canWrite()) {
					
					File dst_file = new File(dst_file2, myOutName);

					FileWriter out = new FileWriter(dst_file);
					BufferedWriter out2 = new BufferedWriter(out,8 * 1024);

					out2.append(Kml);

					out2.flush();
					out2.close();
					result = "true";
					
					message = String.format(context.getString(R.string.IE_Save_to_Xfile_ok),myOutName);
					fname = fullpath;
					extext = "KML";
					outname = myOutName;
					
					BitmapLoader.scanFile(context,fullpath);
					
				}
				else {
					result = "false";
					message = context.getString(R.string.IE_Could_not_write_KML_file);
				}
			}
			catch (Exception e) {
				message = context.getString(R.string.IE_Could_not_write_KML_file);
			}	
		}


		
		
		
		// return status report
		String[] stat = {result,message,fname,extext,outname};
		return stat;
	}

	/**
	 * Maps each of six mode strings to a file-name prefix resource; any other mode gives "", so
	 * the name then starts with the safe item name.
	 */
	private static String getExportPrefix(Context context, String mode) {
		if (mode.equals("exportTrip")) {
			return context.getString(R.string.IE_Fprefix_trip);
		}
		if (mode.equals("exportRoute")) {
			return context.getString(R.string.IE_Fprefix_route);
		}
		if (mode.equals("exportWaypoint")) {
			return context.getString(R.string.IE_Fprefix_waypoint);
		}
		if (mode.equals("exportWaypoints")) {
			return context.getString(R.string.IE_Fprefix_waypoints);
		}
		if (mode.equals("exportDestination")) {
			return context.getString(R.string.IE_Fprefix_destination);
		}
		if (mode.equals("exportDestinations")) {
			return context.getString(R.string.IE_Fprefix_destinations);
		}
		return "";
	}

	/**
	 * Returns the name that export file names are built from. The route modes read routes row
	 * trip_id; "exportWaypoint" reads row item_id from route trip_id's point table.
	 * "exportDestination" reads destinations row item_id, and any other mode reads the trip row. A
	 * null db, missing row or failed query gives the IE_Current_Trip text instead.
	 */
	private static String getCurrentItemName(Context context, SQLiteDatabase db, int trip_id, int item_id, String mode) {
		String name = context.getString(R.string.IE_Current_Trip);
		if (db == null) return name;
		
		// The read runs in a transaction that is never marked successful; since nothing is
		// changed, the rollback has no effect.
		db.beginTransaction();
		try {
			String query = "SELECT name FROM trip WHERE id=1 LIMIT 1";
			if (mode.equals("exportRoute") || mode.equals("exportWaypoints")) {
				query = "SELECT name FROM routes WHERE id=" + trip_id + " LIMIT 1";
			} else if (mode.equals("exportWaypoint")) {
				query = "SELECT name FROM " + LogDbHelper.tableNameForId(trip_id) + " WHERE id=" + item_id + " LIMIT 1";
			} else if (mode.equals("exportDestination")) {
				query = "SELECT name FROM destinations WHERE id=" + item_id + " LIMIT 1";
			}
			Cursor c = db.rawQuery(query, null);
			if (c.moveToFirst()) {
				// A stored name of "" is returned as is, and buildSafeFileName then leaves only
				// the prefix and suffix.
				name = c.getString(c.getColumnIndex("name"));
			}
			c.close();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		return name;
	}

	/**
	 * Joins with "/" without checking for a separator already present, so dir must not end with
	 * one.
	 */
	public static String joinPath(String dir, String file) {
		return dir + "/" + file;
	}

	/**
	 * Makes a lowercase, dash-separated file name. Every run of ASCII punctuation (hyphen and
	 * underscore included), spaces, "<", ">" or "%" becomes one "-", and one leading and one
	 * trailing dash are removed. "My_Trip  (1)" becomes "my-trip-1", while non-ASCII letters are
	 * kept. Prefix and suffix are added unchanged afterwards.
	 */
	public static String buildSafeFileName(String rawName, String prefix, String suffix) {
		String safe = rawName.toLowerCase()
				.replaceAll("[\\p{Punct}<>% ]+", "-")
				.replaceAll("^-", "")
				.replaceAll("-$", "");
		// Names longer than 60 characters are cut to their first 59. The cut happens after the
		// dash trimming, so a cut name can end in "-".
		if (safe.length() > 60) safe = safe.substring(0, 59);
		return prefix + safe + suffix;
	}

	/**
	 * The GPX overload rebuilds the name with gpxFileName. It returns the name when the file
	 * exists in the GPX folder, "" when it does not, and "error" on an exception.
	 */
	public static String findExportedFile(Context context, SQLiteDatabase db, int trip_id, int item_id, String mode, int extype) {
		try {
			String fname = gpxFileName(context, db, trip_id, item_id, mode, extype);
			String full = joinPath(getGpxDirectory(), fname);
			File f = new File(full);
			if (!f.exists()) return "";
			return fname;
		} catch (Exception e) {
			return "error";
		}
	}

	/**
	 * Builds a KML name from the prefix and the safe item name, an export-type part and an image
	 * part, then ".kml". The export-type part is "_all-wp" for 2, "_path" for 3 and "_mymaps" for
	 * 4; the image part is "_img" for 1, "_optimized" for 2 and "_thumbs" for 3. A route "Day 1"
	 * with extype 3 and version 3 gives the route prefix + "day-1_path_thumbs.kml".
	 */
	public static String buildExportFileName(Context context, SQLiteDatabase db, int trip_id, int item_id, String mode, int extype, boolean isGlobe, int compress_img_version) {
		String rawName = getCurrentItemName(context, db, trip_id, item_id, mode);
		String prefix = getExportPrefix(context, mode);
		String suffix = "";
		if (extype == 2) suffix += "_all-wp";
		else if (extype == 3) suffix += "_path";
		else if (extype == 4) suffix += "_mymaps";
		if (compress_img_version == 1) suffix += "_img";
		else if (compress_img_version == 2) suffix += "_optimized";
		else if (compress_img_version == 3) suffix += "_thumbs";
		suffix += ".kml";
		return buildSafeFileName(rawName, prefix, suffix);
	}

	/**
	 * Rebuilds a KML name and checks for it in the KML folder, returning the name, "" or "error"
	 * like the other finders.
	 */
	public static String findExportedFileInPhotos(Context context, SQLiteDatabase db, int trip_id, int item_id, String mode, int extype, int compress_img_version) {
		try {
			String fname = buildExportFileName(context, db, trip_id, item_id, mode, extype, false, compress_img_version);
			String full = joinPath(getKmlDirectory(), fname);
			File f = new File(full);
			if (!f.exists()) return "";
			return fname;
		} catch (Exception e) {
			return "error";
		}
	}

	/**
	 * Rebuilds a report name with htmlFileName, using id as the format and isTrip as the photo
	 * choice, and checks for it in the report folder.
	 */
	public static String findExistingPhotoFile(Context context, SQLiteDatabase db, int id, int isTrip) {
		try {
			String fname = htmlFileName(context, db, id, isTrip);
			String full = joinPath(getReportDirectory(), fname);
			File f = new File(full);
			if (!f.exists()) return "";
			return fname;
		} catch (Exception e) {
			return "error";
		}
	}

	/**
	 * Checks for the CSV folder named by exportFileName under the report folder, the place
	 * exportReports writes to.
	 */
	public static String findExistingTripFile(Context context, SQLiteDatabase db) {
		try {
			String fname = exportFileName(context, db);
			String full = getReportFilePath(fname);
			File f = new File(full);
			if (!f.exists()) return "";
			return fname;
		} catch (Exception e) {
			return "error";
		}
	}

	/**
	 * Headings for the all-waypoints list: an h3 of class all_wp in HTML, a single CRLF-terminated
	 * line in text.
	 */
	private static String formatHeading(String title, boolean asHtml) {
		if (asHtml) {
			return "<h3 class=\"all_wp\">" + title + "</h3>\n";
		}
		return title + "\r\n";
	}

	/**
	 * Turns one photo into text for a report or KML balloon. Modes 1 and 3, and mode 2 with
	 * version 0, return only the file name from BitmapLoader.buildFileName. Modes 2 and 10 build
	 * tags under ../photos/trip_<id>; mode 11 builds KMZ tags under files/photos. Version 2 first
	 * asks BitmapLoader for an optimized copy, and version 3 uses thumbnails. For mode 10, version
	 * 3 and trip "7", the image comes from ../photos/trip_7/thumbs, 120 pixels wide, linked to the
	 * original in ../photos/trip_7.
	 */
	private static String buildPhotoTag(Context context, String trip_id, String photo, int mode, int img_version) {
		// these modes only list the photo's file name
		if (mode == 1 || (mode == 2 && img_version == 0) || mode == 3) {
			return BitmapLoader.buildFileName(photo, img_version);
		}
		
		// The defaults describe a 400-pixel thumbnail linked to the original; each branch below
		// overrides what its mode needs.
		boolean link_original = true;
		String sub_dir = "/thumbs";
		String before = "<br />\n";
		String after = "\n";
		String style = "style=\"width:400px;\" ";
		String css_class;
		
		if (mode == 2) {
			if (img_version == 2) {
				// The optimized copy is requested before the tag points at the optimized folder.
				BitmapLoader.createOptimizedCopy(context, trip_id, photo);
				sub_dir = "/optimized";
				css_class = "";
				style = "";
				link_original = false;
			}
			else if (img_version == 3) {
				css_class = "imgthumb";
				before = "";
				style = "";
			}
			else {
				// Other versions use the photo as stored and add a rotateN class when the Exif
				// rotation is positive, e.g. "rotate90".
				int rotation = BitmapLoader.getExifRotation(trip_id, photo);
				if (rotation > 0) {
					css_class = "rotate" + String.valueOf(rotation);
				}
				else {
					css_class = "";
				}
				sub_dir = "";
				style = "";
				link_original = false;
			}
		}
		else if (mode >= 10) {
			// For modes 10 and up, thumbnails are 120 pixels wide with padding and no surrounding
			// breaks.
			if (img_version == 3) {
				css_class = "";
				if (mode == 10) {
					before = "";
				}
				else {
					sub_dir = "";
					before = "";
				}
				after = "";
				style = "style=\"width:120px; padding: 5px 10px 5px 0px;\" ";
			}
			else {
				if (img_version == 2) {
					BitmapLoader.createOptimizedCopy(context, trip_id, photo);
					if (mode == 10) {
						sub_dir = "/optimized";
						css_class = "";
						before = "";
					}
					else {
						css_class = "";
						sub_dir = "";
						before = "";
					}
				}
				else {
					css_class = "";
					sub_dir = "";
					before = "";
				}
				after = "";
				link_original = false;
			}
		}
		else {
			// Remaining modes, e.g. 0 or 4 to 9, give a plain image of the stored photo without a
			// link to the original.
			css_class = "";
			sub_dir = "";
			before = "";
			style = "";
			link_original = false;
		}
		
		// A non-empty class becomes an attribute with a trailing space, so the pieces of the tag
		// concatenate cleanly.
		if (!css_class.equals("")) {
			css_class = "class=\"" + css_class + "\" ";
		}
		
		String img_name = BitmapLoader.buildFileName(photo, img_version);
		String link_name = link_original ? BitmapLoader.buildFileName(photo, BitmapLoader.PHOTO_FILETYPE_ORIGINAL) : img_name;
		String img_src = "../photos/trip_" + trip_id + sub_dir + "/" + img_name;
		String link_href = "../photos/trip_" + trip_id + "/" + link_name;
		// Version 2 links to the optimized image itself, whose path includes the optimized
		// subfolder.
		if (img_version == 2) {
			link_href = img_src;
		}
		// Mode 11 paths point inside the KMZ archive, and thumbnails there get no link.
		if (mode == 11) {
			img_src = "files/photos/" + img_name;
			if (img_version < 3) {
				link_href = img_src;
			}
			else {
				link_href = "";
			}
		}
		
		String img = "<img " + css_class + style + "src=\"" + img_src + "\" alt=\"" + img_name + "\" />";
		// Without a link, the image tag is returned bare between before and after.
		if (!link_href.equals("")) {
			return before + "<a href=\"" + link_href + "\">" + img + "</a>" + after;
		}
		return before + img + after;
	}



	/**
	 * Copies a photo for the trip by calling ZipExporter.exportWithPhotos with the trip's photo
	 * folder, and returns its result. It returns false when db is null or the trip query throws.
	 * The folder is photos/trip_<trip id>, plus "optimized" when oversize_img is true. Without a
	 * trip id, the photos root is used and trip_folder stays "".
	 */
	public static boolean copyPhotoToTrip(Context context, SQLiteDatabase db, String src_path, String dst_path, boolean isRoute, boolean oversize_img) {
		boolean status = false;
		String trip_folder = "";
		String trip_name = "";
		String trip_id = "";
		if (db != null) {
			db.beginTransaction();
			try {
				Cursor cTrip = db.rawQuery("SELECT * FROM trip WHERE id=1 LIMIT 1", null);
				if (cTrip.moveToFirst()) {
					trip_name = cTrip.getString(cTrip.getColumnIndex("name"));
					trip_id = cTrip.getString(cTrip.getColumnIndex("trip_id"));
				}
				cTrip.close();
				// status here only records that the trip query ran; a missing row leaves trip_id
				// "".
				status = true;
			} catch (Exception e) {
				status = false;
			} finally {
				db.endTransaction();
			}
		}
		if (status) {
			try {
				String dstdir = Environment.getExternalStorageDirectory().getAbsolutePath()
						+ getFreeAppFolderName() + "/photos";
				if (!trip_id.equals("")) {
					trip_folder = "trip_" + trip_id;
					dstdir += "/" + trip_folder;
					if (oversize_img) dstdir += "/" + "optimized";
				}

				status = ZipExporter.exportWithPhotos(trip_folder, dstdir, src_path, dst_path, isRoute, oversize_img);
				// Only a successful copy passes dst_path to BitmapLoader.scanFile.
				if (status) BitmapLoader.scanFile(context, dst_path);
			} catch (Exception e) {
				status = false;
			}
		}
		return status;
	}

	/**
	 * Starts with a slash and ends without one, so every path in this class is the storage root,
	 * plus this, plus "/subfolder".
	 */
	public static String getFreeAppFolderName() {
		return "/LD-Log_FREE";
	}

	/**
	 * Same form as getFreeAppFolderName, with the other folder name.
	 */
	public static String getAppFolderName() {
		return "/LD-Log";
	}

}
