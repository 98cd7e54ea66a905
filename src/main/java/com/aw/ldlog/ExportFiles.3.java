package com.aw.ldlog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.aw.ldlogFree.R;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.Arrays;

public class ExportFiles {
	
	/* Write exports to external storage */

	public static String getKmlDirectory() {

		File root = Environment.getExternalStorageDirectory();
		String folderName = getFreeAppFolderName() + "/kml-files";

		// The folder name is appended to the root path with no separator.
		return root.getAbsolutePath() + folderName;
	}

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
    	// The file name doubles as the display name until the trip row supplies one.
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

    		File tripDir = new File(root.getAbsolutePath() + folderName);
    		if (!tripDir.exists()) {
    			tripDir.mkdirs();
    		}
    		new File(tripDir, tripFile);
            // OPEN_READWRITE without a create flag throws when the file is missing, which ends
            // with tripData[7] = "error".
            SQLiteDatabase tripDbOpen = SQLiteDatabase
                    .openDatabase(tripDir + "/" + tripFile, null,
                            SQLiteDatabase.OPEN_READWRITE);
            // without a version check the database is always migrated
            boolean currentVersionOK = false;
            String dbUpdResult = "";
            if(checkDbVersion) {
        		// Only a database reporting exactly version 15 counts as current, and only when
        		// checkDbVersion is set.
        		if(tripDbOpen.getVersion() == 15) {
        			currentVersionOK = true;
        		}
            }
        	if(migrateDatabase && !currentVersionOK) {
        		dbUpdResult = TripDatabase.migrate(tripDbOpen);
        	} 
        	tripData[7] = dbUpdResult;
        	// A failed migration skips reading the trip row, so fields 1 to 6 and 8 to 13 keep
        	// their defaults. Any other migration result is returned unchanged in tripData[7].
        	if(dbUpdResult.equals("DB_update_error")) {
    			tripData[7] = "error";
        	} else {
    	        tripDbOpen.beginTransaction();
    			try {
    		    	Cursor str_cursor = tripDbOpen.rawQuery(
    		    			"SELECT id, name, desc, starttime, starttzone, last_wp_time, last_wp_tzone, dist, route_count, " +
    		    			"s_boatname, s_callsign, s_mmsi, settings FROM trip WHERE id=1", null);
    		    	// With no trip row of id 1, the defaults stay: the name is the file name and
    		    	// the numeric fields are "0".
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
    				// The transaction is committed only when the whole read completed.
    				// endTransaction runs in either case.
    				tripDbOpen.setTransactionSuccessful();
    			} catch (Exception e) {
    				tripData[7] = "error";
    			} finally {
    				tripDbOpen.endTransaction();
    			}
        	}
    		tripDbOpen.close();
    	} catch(Exception e) {
    		tripData[7] = "error";
    	} 	
    	return tripData;
	}

	public static boolean deleteTrip(String deleteFilename) {

		String folderName = getFreeAppFolderName() + "/trips";
		boolean delTripSuccess = false;
		try {
			File root = Environment.getExternalStorageDirectory();

			File tripDir = new File(root.getAbsolutePath() + folderName + "/" + deleteFilename);
			if (tripDir.exists()) {
				// The result reflects only the trip file. The journal name is built from it, so
				// "trip1.ldlog" gives "trip1.ldlog-journal", and failing to delete the journal is
				// ignored.
				delTripSuccess = tripDir.delete();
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

	public static File replaceExtension(File file, String ext) {
	    // Only the last extension is swapped: "a.b.ldlog" with ".txt" gives "a.b.txt". A name
	    // without a dot makes p -1 and substring throws.
	    int p = file.getName().lastIndexOf('.');
	    final String nameof = file.getName().substring(0,p);
	    return new File(file.getParent(),nameof + ext);
	}
	
	public static String[] listTemplateNames(final String tpltype, final int kind) {
		String SDfolderName = "";
		String prefixName;
		// Types other than "trip" and "log" get an empty prefix, so every file with the matching
		// extension is listed.
		if(tpltype.equals("trip")) prefixName = "trip_"; else prefixName = "";
		if(tpltype.equals("log")) prefixName = "log_";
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
				// File.list returns null on an I/O error. Sorting that throws and yields
				// {"false"}, while a missing folder yields an empty array.
				Arrays.sort(fileList);
			}
		} catch (Exception e) {
			fileList = new String[] {"false"};
		}
		return fileList;
	}
		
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
				InputStreamReader tpl_isr = new InputStreamReader(tpl_fis);
				BufferedReader read_tpl = new BufferedReader(tpl_isr, 8192);
				// The first line must be the "#tpl:" or "#preset:" header for tpltype and the
				// second the "#name:" line. A file with fewer lines throws and returns "".
				String str_in = read_tpl.readLine();
				String str_name = read_tpl.readLine();
				if(kind == 1) {
					if (str_in.startsWith("#tpl:"+tpltype) && str_name.startsWith("#name:")) {
						// replace removes every "#name:" in the line, not only the leading one.
						fName = str_name.replace("#name:", "");
					}
				} else {
					if (str_in.startsWith("#preset:"+tpltype) && str_name.startsWith("#name:")) {
						fName = str_name.replace("#name:", "");
					}
				}
				read_tpl.close();
				tpl_isr.close();
				tpl_fis.close();
			}
		} catch (Exception e) {
			// end
		}
		return fName;
	}
	
	public static int writeTemplate(String tpltype, int kind, String templateName, String templateString, boolean replace) {

		String SDfolderName = "";
		String prefix;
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
		// An empty name returns 0 without touching storage.
		if (!templateName.equals("")) {
			try {
				File root = Environment.getExternalStorageDirectory();
				String exportFilePath = root.getAbsolutePath() + SDfolderName
						+ "/" + exportFilename;
				File exportFile = new File(exportFilePath);
				if (replace || !exportFile.exists()) {
					File exportDir = new File(root.getAbsolutePath()
							+ SDfolderName);
					if (!exportDir.exists()) {
						exportDir.mkdirs();
					}
					// An unwritable folder also leaves the result at 0.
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
				error = 0;
			}
		}
		return error;
	}

	private static String routeLine(String str, boolean isHtml) {
		if (isHtml)
			return "<h3 class=\"route\">" + str + "</h3>\n";
		else
			return str + "\r\n";
	}
		
	private static String headingLine(String str, boolean isHtml) {
		if (isHtml)
			return "<h2>" + str + "</h2>\n";
		else
			return str + "\r\n\r\n";
	}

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
	 * Always escapes, and unlike escapeHtml, adds no newline after each break.
	 */
	private static String escapeHtmlWithBreaks(String str) {
		return (str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br />")); 
	}
	
	private static String csvQuote(String str) {
		// Embedded quotes are doubled, so He said "hi" becomes "He said ""hi""".
		String strreplaced = str.replace("\"", "\"\"");
		return ("\"" + strreplaced + "\"");
	}

	private static String bold(String str, boolean isBold) {
		if (isBold) {
			return "<strong>" + str + "</strong>";
		} else {
			return str;
		}
	}

	private static String exportFileName(Context ctx, SQLiteDatabase myLDlogDb) {

		String exportFilename = getCurrentItemName(ctx, myLDlogDb, 0, 0,
				"exportTrip");
		return (buildSafeFileName(exportFilename,
				ctx.getString(R.string.IE_Fprefix_trip), "_CSV"));

	}
		
	}
