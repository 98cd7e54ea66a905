package com.aw.ldlog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;

// Helpers that import trips, export trips, list trip files,
// and build export paths and HTML fragments.
public class ExportFiles {

  public static String importTrip(Context context, Uri originUri, String file_path) {
    String filename = "";
    try {
      String trips_path = getAppFolderName() + "/trips";
      File SDCardRoot = Environment.getExternalStorageDirectory();
      File saveDir = new File(SDCardRoot.getAbsolutePath() + trips_path);
      if (!saveDir.exists())
        saveDir.mkdirs();

      // set filename
      filename = file_path;

      // create destination file (if necessary)
      File file = new File(saveDir, filename);
      // Canonical paths resolve any ".." segments in file_path, so a name that points outside the
      // trips folder is refused before anything is created.
      if (!isInsideFolder(saveDir, file))
        return "";
      if (!file.exists())
        file.createNewFile();

      // get content stream
      InputStream is = context.getContentResolver().openInputStream(originUri);
      BufferedInputStream bis = new BufferedInputStream(is, 8192);
      BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file), 8192);
      final byte[] buffer = new byte[2048];
      int count = 0;
      // Copying stops when read reports no more bytes, and any failure along the way makes the
      // method return "" instead of the name.
      while ((count = bis.read(buffer)) > 0) {
        bos.write(buffer, 0, count);
      }
      bos.flush();
      bos.close();
      bis.close();
      is.close();
    }
    catch(Exception e) {
      filename = "";
    }
    return filename;

  }


  public static String findPresetFile(String file_name, int file_type) {

    // template (type 1)
    String folderName = "";
    // Type 1 looks in the templates folder, and every other type looks in presets. An absent file
    // gives "".
    if(file_type == 1)
      folderName = getFreeAppFolderName() + "/logbook-templates";
    else
      folderName = getFreeAppFolderName() + "/presets";

    // folder
    File SDCardRoot = Environment.getExternalStorageDirectory();
    String folder = SDCardRoot.getAbsolutePath() + folderName;
    String filepath = folder + "/" + file_name;
    File presetFile = new File(filepath);
    boolean isPresetFile = presetFile.exists();
    if(!isPresetFile)
      return "";
    else
      return filepath;

  }


  public static String getGpxDirectory() {
    File SDCardRoot = Environment.getExternalStorageDirectory();
    String sdcard = SDCardRoot.getAbsolutePath();
    String gpx_path = getFreeAppFolderName() + "/gpx-files";
    return sdcard + gpx_path;
  }


  public static String exportTrip(Context context, SQLiteDatabase db) {
    String folder = "";
    String trips_path = getFreeAppFolderName() + "/trips";
    String trip_name = "";

    // On any failure this returns "", and on success it returns the exported file name, not a
    // folder.
    if (db != null) {
      // The stats update and the name read share one transaction. An exception is swallowed and
      // leaves trip_name empty, so nothing is exported.
      db.beginTransaction();
      try {
        TripDatabase.updateTripStats(db);

        // trip's name
        String query = "SELECT name FROM trip WHERE id=1 LIMIT 1";
        Cursor getTrip = db.rawQuery(query, null);
        if(getTrip.moveToFirst())
          trip_name = getTrip.getString(getTrip.getColumnIndex("name"));
        else
          trip_name = "";
        getTrip.close();
        db.setTransactionSuccessful();
      } catch (Exception e) {
        // do nothing
      } finally {
        db.endTransaction();
      }

      // A trip without a name is never exported.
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
          if(!saveDir.canWrite())
            return folder;

          // copy db file
          String currentDB = db.getPath();
          File currentDBFile = new File(currentDB);
          backupDBFile = new File(saveDir, filename);
          if(!currentDBFile.exists())
            return folder;
          FileInputStream src = new FileInputStream(currentDBFile);
          FileOutputStream dst = new FileOutputStream(backupDBFile);
          FileChannel src_channel = src.getChannel();
          FileChannel dst_channel = dst.getChannel();
          dst_channel.transferFrom(src_channel, 0, src_channel.size());
          src.close();
          dst.close();

        } catch (Exception e) {
          return folder;
        }
        // A failed media scan is ignored, so the export still counts as successful.
        try {
          Uri fileUri = Uri.fromFile(backupDBFile);
          String filePath = fileUri.getPath();
          PhotoUtils.scanFile(context, filePath);
        } catch(Exception e) {
          // do nothing
        }
        folder = filename;
      }
    }

    return folder;
  }


  public static String getKmzDirectory() {
    File SDCardRoot = Environment.getExternalStorageDirectory();
    String sdcard = SDCardRoot.getAbsolutePath();
    String kmz_path = getFreeAppFolderName() + "/kmz-files";
    return sdcard + kmz_path;
  }


  public static String getReportDirectory() {
    File SDCardRoot = Environment.getExternalStorageDirectory();
    String sdcard = SDCardRoot.getAbsolutePath();
    String html_report_path = getFreeAppFolderName() + "/report-files";
    return sdcard + html_report_path;
  }


  public static String[] listTripFiles() {
    String[] trip_files = {};
    String trips_path = getFreeAppFolderName() + "/trips";
    try {
      File SDCardRoot = Environment.getExternalStorageDirectory();
      File tripsDir = new File(SDCardRoot.getAbsolutePath() + trips_path);
      // A missing folder yields an empty array. Any exception, including a null listing reaching
      // the sort, yields the single entry "false".
      if(tripsDir.exists()) {
        trip_files = tripsDir.list(new FilenameFilter() {
          @Override
          public boolean accept(File dir, String name) {
            return name.endsWith(".ldlog");
          }
        });
        // Names are sorted ascending.
        Arrays.sort(trip_files);
      }
    } catch (Exception e) {
      trip_files = new String[] {"false"};
    }
    return trip_files;
  }


  public static String formatCommaSeparated(String it) {
    // The chain joins lines and normalises comma spacing, so "a\n b ,, c " becomes "a, b, c" with
    // runs of commas collapsed and the trailing comma dropped.
    it = it.trim().replace("\n", ", ").replaceAll(" +", " ").replaceAll(" ?, ?", ",").replaceAll(",+", ", ").replaceAll(" ?, ?", ", ").replaceAll(", $", "");
    return it;
  }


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

    // For example, export_type 3 with media_type 2 gives "_path_optimized.kmz". Other values add
    // no suffix.
    filename_ext = filename_type + filename_image + filename_ext;
    String item_name = getCurrentItemName(ctx, db, table, id, layer);
    String filename_prefix = getExportPrefix(ctx, layer);
    String kmz_filename = buildSafeFileName(item_name, filename_prefix, filename_ext);
    return kmz_filename;
  }


  /**
   * The trailing separator stops a sibling folder that shares the prefix from passing, so
   * "/trips2/x" is not treated as inside "/trips".
   */
  private static boolean isInsideFolder(File folder, File file) throws java.io.IOException {
    String folderPath = folder.getCanonicalPath();
    if (!folderPath.endsWith(File.separator))
      folderPath = folderPath + File.separator;
    return file.getCanonicalPath().startsWith(folderPath);
  }


  private static String escapeXml(String it) {
    return it.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }


  public static String getReportFilePath(String html_filename) {
    File SDCardRoot = Environment.getExternalStorageDirectory();
    String sdcard = SDCardRoot.getAbsolutePath();
    String html_report_path = getFreeAppFolderName() + "/report-files/" + html_filename;
    return sdcard + html_report_path;
  }


  private static String wrapEngineStatus(String value, boolean engine_status) {
    String new_value = "";
    if(engine_status)
      new_value = "<span class=\"engine_on\">" + value + "</span>";
    else
      new_value = "<span class=\"engine_off\">" + value + "</span>";
    return new_value;
  }


  private static String wrapHeading(String value, boolean heading) {
    String new_value = "";
    if(heading)
      new_value = "<h1>" + value + "</h1>\n";
    else
      new_value = value + "\r\n\r\n";
    return new_value;
  }

}
