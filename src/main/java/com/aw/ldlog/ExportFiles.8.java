package com.aw.ldlog;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.aw.ldlogFree.R;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

/**
 * Builds KML for the destinations table and writes it to the KML directory; every outcome is
 * reported through the returned string array, not exceptions.
 */
public class ExportFiles {

	/**
	 * dest_id > 0 exports that one destination; 0 exports all of them, ordered by id.
	 */
	public static String[] exportKml(Context context, SQLiteDatabase db, int dest_id) {
		
		// Export
	
		String message = context.getString(R.string.IE_Export_to_KML_failed);
		
		// Kept as the text "true"/"false" because it travels in the String[] returned at the end.
		String result = "false";
		String extext = "";
		String fname = "";
		String outname = "";
		
		
		// Misc
		
		StringBuilder Kml = new StringBuilder();
		
		String my_separator = "--------" + "<br />";
		
		String nl =	"\n";
		
		// These defaults remain when the package lookup throws, giving an author name such as
		// "AppName - V?".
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

		// $[name] and $[description] are KML balloon placeholders that the viewer fills from each
		// Placemark, so the per-item name and description never need to be repeated inside the
		// style.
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
		
		// With a null db nothing is queried, no file is written and the failure message is
		// returned.
		if (db != null) {
			
			// The transaction only wraps reads; endTransaction in finally runs whether or not the
			// reads throw.
			db.beginTransaction();
			
			try {	
				
				Cursor cEx = null;
				int n = 0;
				
				String query = "SELECT * FROM destinations ORDER BY id ASC";
				if (dest_id > 0) {
					query = "SELECT * FROM destinations WHERE id=" + dest_id + " LIMIT 1";
				}
				
				// Open Document block
				cEx = db.rawQuery(query, null);
				n = cEx.getCount();
				// With no matching rows the Document gets no name or Placemarks, but queried still
				// becomes true and a file holding only the style is written.
				if (cEx.moveToFirst()) {
					
					String tName = "";
					
					// The trip is always the single row with id 1; if it is absent tName stays
					// empty and the name reads " - Destinations".
					Cursor cTrip = db.rawQuery("SELECT * FROM trip WHERE id=1 LIMIT 1", null);
					if (cTrip.moveToFirst()) {
						String tid = cTrip.getString(cTrip.getColumnIndex("trip_id"));
						tName = escapeXml(cTrip.getString(cTrip.getColumnIndex("name")));
					}
					cTrip.close();
					
					
					Kml.append("<open>0</open>");
					Kml.append("<name>");
					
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
						// KML orders coordinates as longitude, latitude, altitude, so lng comes
						// first (e.g. "13.4,52.5,0").
						Kml.append(String.valueOf(d_lng) + "," + String.valueOf(d_lat) + "," + "0");
						Kml.append(" ");
						Kml.append("</coordinates></Point>");
						Kml.append("<name>");
						Kml.append(escapeXml(cEx.getString(cEx.getColumnIndex("name"))));
						Kml.append("</name>");
						Kml.append("<styleUrl>#destIcon</styleUrl>");
						Kml.append("<description><![CDATA[");
						Kml.append(escapeHtmlWithBreaks(cEx.getString(cEx.getColumnIndex("desc"))));
						
						Kml.append("]]></description>");
						Kml.append("</Placemark>" + nl);
					

					} while (cEx.moveToNext());
					
					
				}
				
				cEx.close();
				cEx = null;
				
				db.setTransactionSuccessful();
				queried = true;
				
			}
			catch (Exception e) {
			}
			finally {
				db.endTransaction();
			}
		}
		

		
		// The closing tags are added only here, so a partially built document is never written.
		if (queried) {
			
			Kml.append("</Document>" + nl);
			Kml.append("</kml>" + nl);

			
			try {
				
				
				// trip_id, extype and compress_img_version are all 0, so the name ends in plain
				// ".kml".
				String myOutName = buildExportFileName(context, db, 0, dest_id, dest_id > 0 ? "exportDestination" : "exportDestinations", 0, false, 0);
				
				String rel_path = getKmlDirectory();

				String fullpath = joinPath(rel_path, myOutName);
				
				File dst_file2 = new File(rel_path);
				if (!dst_file2.exists()) {
					dst_file2.mkdirs();
				}

				
				if (dst_file2.canWrite()) {
					
					File dst_file = new File(dst_file2, myOutName);

					// FileWriter uses the platform default charset, which is UTF-8 on Android and
					// matches the XML declaration.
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
					
					PhotoUtils.scanFile(context,fullpath);
					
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
	 * Any unlisted mode gives an empty prefix.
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
	 * Falls back to the IE_Current_Trip text when db is null, no row matches or a query throws.
	 * exportRoute and exportWaypoints look up trip_id in routes; exportTrip, exportDestinations
	 * and any other mode use trip row 1.
	 */
	private static String getCurrentItemName(Context context, SQLiteDatabase db, int trip_id, int item_id, String mode) {
		String name = context.getString(R.string.IE_Current_Trip);
		if (db == null) return name;
		
		db.beginTransaction();
		try {
			String query = "SELECT name FROM trip WHERE id=1 LIMIT 1";
			if (mode.equals("exportRoute") || mode.equals("exportWaypoints")) {
				query = "SELECT name FROM routes WHERE id=" + trip_id + " LIMIT 1";
			} else if (mode.equals("exportWaypoint")) {
				query = "SELECT name FROM " + TableNames.tableNameForId(trip_id) + " WHERE id=" + item_id + " LIMIT 1";
			} else if (mode.equals("exportDestination")) {
				query = "SELECT name FROM destinations WHERE id=" + item_id + " LIMIT 1";
			}
			Cursor c = db.rawQuery(query, null);
			if (c.moveToFirst()) {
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
	 * Plain concatenation, so a dir ending in "/" yields a double slash.
	 */
	public static String joinPath(String dir, String file) {
		return dir + "/" + file;
	}

	/**
	 * Lowercases the name, turns each run of ASCII punctuation or spaces into one "-" and strips
	 * one leading and one trailing "-". For example, "My Trip: Day 1!" becomes "my-trip-day-1".
	 * Names over 60 chars are cut to 59, which can leave a trailing "-". Non-ASCII letters are
	 * kept.
	 */
	public static String buildSafeFileName(String rawName, String prefix, String suffix) {
		String safe = rawName.toLowerCase()
				.replaceAll("[\\p{Punct}<>% ]+", "-")
				.replaceAll("^-", "")
				.replaceAll("-$", "");
		if (safe.length() > 60) safe = safe.substring(0, 59);
		return prefix + safe + suffix;
	}

	/**
	 * Returns only the file name when it exists, "" when it does not, and "error" if building the
	 * name or path throws.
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
	 * extype 2/3/4 and compress_img_version 1/2/3 each add one tag; other values add nothing. For
	 * example, exportRoute, 3, 2 gives prefix + name + "_path_optimized.kml".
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
	 * Looks in the KML directory, using the same name buildExportFileName produces.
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

	private static String formatHeading(String title, boolean asHtml) {
		if (asHtml) {
			return "<h3 class=\"all_wp\">" + title + "</h3>\n";
		}
		return title + "\r\n";
	}

	/**
	 * Modes 1, 3 and mode 2 with img_version 0 yield just the file name. Every other path yields
	 * an img tag, wrapped in a link unless mode is 11 and img_version is 3 or more.
	 */
	private static String buildPhotoTag(Context context, String trip_id, String photo, int mode, int img_version) {
		// these modes only list the photo's file name
		if (mode == 1 || (mode == 2 && img_version == 0) || mode == 3) {
			return PhotoUtils.getPhotoFileName(photo, img_version);
		}
		
		boolean link_original = true;
		String sub_dir = "/thumbs";
		String before = "<br />\n";
		String after = "\n";
		String style = "style=\"width:400px;\" ";
		// Every branch below must assign css_class; it is only wrapped into a class attribute when
		// non-empty.
		String css_class;
		
		if (mode == 2) {
			if (img_version == 2) {
				PhotoUtils.createOptimizedPhoto(context, trip_id, photo);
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
				int rotation = PhotoUtils.getPhotoRotation(trip_id, photo);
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
					PhotoUtils.createOptimizedPhoto(context, trip_id, photo);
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
			css_class = "";
			sub_dir = "";
			before = "";
			style = "";
			link_original = false;
		}
		
		if (!css_class.equals("")) {
			css_class = "class=\"" + css_class + "\" ";
		}
		
		String img_name = PhotoUtils.getPhotoFileName(photo, img_version);
		String link_name = link_original ? PhotoUtils.getPhotoFileName(photo, 0) : img_name;
		String img_src = "../photos/trip_" + trip_id + sub_dir + "/" + img_name;
		String link_href = "../photos/trip_" + trip_id + "/" + link_name;
		// The optimized image links to itself rather than to the original.
		if (img_version == 2) {
			link_href = img_src;
		}
		// Mode 11 points at a flat files/photos/ folder regardless of the sub_dir chosen above.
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
		if (!link_href.equals("")) {
			return before + "<a href=\"" + link_href + "\">" + img + "</a>" + after;
		}
		return before + img + after;
	}



	/**
	 * Returns false when db is null, the trip query throws, or the zip export fails or throws; the
	 * media scan runs only on success.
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
				// Without a trip row trip_folder stays empty and photos go straight into the
				// photos folder, ignoring oversize_img.
				if (!trip_id.equals("")) {
					trip_folder = "trip_" + trip_id;
					dstdir += "/" + trip_folder;
					if (oversize_img) dstdir += "/" + "optimized";
				}

				status = ZipExporter.exportWithPhotos(trip_folder, dstdir, src_path, dst_path, isRoute, oversize_img);
				if (status) PhotoUtils.scanFile(context, dst_path);
			} catch (Exception e) {
				status = false;
			}
		}
		return status;
	}

	/**
	 * The leading slash is required because callers append this to an absolute storage path.
	 */
	public static String getFreeAppFolderName() {
		return "/LD-Log_FREE";
	}

	public static String getAppFolderName() {
		return "/LD-Log";
	}

}
