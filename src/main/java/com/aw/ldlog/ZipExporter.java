/*
 * Builds zip archives on disk from a log file, a photo directory and bundled app assets. Each
 * public method opens a ZipOutputStream on the target path, passes it to the private helpers that
 * append entries, and closes it in a finally block. Any exception is caught and shows only in the
 * return value. addFileToZip and addDirectoryToZip call each other to walk directory trees, and
 * the prefix string decides where each entry lands in the archive.
 */
package com.aw.ldlog;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipExporter {
	/**
	 * Returns true only when every entry was written and the stream closed without an exception.
	 * The log file is stored as "ld-log_trip-report/<its name>".
	 */
	public static boolean exportWithPhotos(String fileName, String photoDir, String absoluteFileName, String zipFile, boolean all, boolean doHighRes) {
		boolean ret = false;
		try {
			FileOutputStream dest = new FileOutputStream(zipFile);
			ZipOutputStream out = new ZipOutputStream(dest);

			try {
			ZipExporter.addFileToZip("ld-log_trip-report", absoluteFileName, out, false, false);

			File photosDirectory = new File(photoDir);
			if(all && photosDirectory.exists()) {
				String photoDestPath = "photos";
				ArrayList<String> files = new ArrayList<String>();
				// For photoDir "/x/pics" and fileName "trip1", high-res gives entries like
				// "photos/trip1/pics/a.jpg". Otherwise entries look like "photos/pics/a.jpg", and
				// a child named "optimized" is skipped. Subfolders are followed because totree is
				// true.
				if(doHighRes) {
					photoDestPath += "/" + fileName;
				}
				else
					files.add("optimized");
				ZipExporter.addDirectoryToZip(photoDestPath, false, photoDir, out, true, new ArrayList<String>(), files);
			}
						
			out.flush();
			}
			finally {
				out.close();
			}
			ret = true;
		}
		catch (Exception e) {
		}
		return ret;
	}
	public static boolean exportKmlArchive(Context c, String photoPath, String absoluteFileName, String zipFile, boolean all, ArrayList<String> includes) {
		boolean ret = false;
		try {
			FileOutputStream dest = new FileOutputStream(zipFile);
			ZipOutputStream out = new ZipOutputStream(dest);

			try {
			// The KML file goes to the archive root, and the icons are read from the asset folder
			// "kml_res" and stored under "files/res/".
			ZipExporter.addFileToZip("", absoluteFileName, out, false, false);

			ZipExporter.addAssetToZip(c, "files/res", "kml_res", "wp_icon.png", out);
			ZipExporter.addAssetToZip(c, "files/res", "kml_res", "rp_icon.png", out);

			File photosDirectory = new File(photoPath);
			if(all && photosDirectory.exists()) {
				// With allToPrefix set, photos are flattened straight into "files/photos/". Only
				// names in includes are taken, unless includes is empty. Subfolders are dropped
				// because totree is false.
				ZipExporter.addDirectoryToZip("files/photos", true, photoPath, out, false, includes, new ArrayList<String>());
				ZipExporter.addAssetToZip(c, "files/res", "kml_res", "photo_icon.png", out);
			}
						
			out.flush();
			}
			finally {
				out.close();
			}
			ret = true;
		}
		catch (Exception e) {
		}
		return ret;
	}
	// Zips the contents of the given directory into "<directory>.zip"; the first argument is not used.
	public static String zipDirectory(String absoluteFileName, String directory) {
		String ret = "";
		String zipFile = directory + ".zip";
		try {
			FileOutputStream dest = new FileOutputStream(zipFile);
			ZipOutputStream out = new ZipOutputStream(dest);

			try {
			File tfPath = new File(directory);
			// An empty directory leaves an empty zip on disk and still returns "". A missing
			// directory makes list() return null, and the resulting exception also yields "".
			if(tfPath.list().length > 0) {
				for(String s : tfPath.list())
					ZipExporter.addFileToZip("", directory + "/" + s, out, false, false);
				ret = zipFile;
			}
						
			out.flush();
			}
			finally {
				out.close();
			}
		}
		catch (Exception e) {
		}
		return ret;
	}

	/**
	 * sourcePath names the folder inside the archive and targetPath the asset folder that is read.
	 * An empty sourcePath puts the entry at the archive root.
	 */
	private static void addAssetToZip(Context c, String sourcePath, String targetPath, String add, ZipOutputStream out) throws IOException {
		if(!sourcePath.equals(""))
			sourcePath += "/";
		AssetManager mngr = c.getAssets();
		byte[] buf = new byte[1024];
		int len;
		InputStream in = mngr.open(targetPath + "/" + add);
		try {
			out.putNextEntry(new ZipEntry(sourcePath + add));
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
		finally {
			in.close();
		}
	}
	/**
	 * With dir set, only an empty "prefix/name/" entry is written. A plain file is copied in 1 KB
	 * chunks. A directory is recursed into when totree is set and silently left out otherwise.
	 */
	private static void addFileToZip(String dirPrefix, String add, ZipOutputStream out, boolean dir, boolean totree) throws IOException {
		File f = new File(add);
		String entry = "";
		if(!dirPrefix.equals(""))
			entry = dirPrefix + "/";
		if(dir) {
			out.putNextEntry(new ZipEntry(entry + f.getName() + "/"));
		}
		else {
			if(!f.isDirectory()) {
				byte[] buf = new byte[1024];
				int len;
				FileInputStream in = new FileInputStream(add);
				try {
					out.putNextEntry(new ZipEntry(entry + f.getName()));
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				}
				finally {
					in.close();
				}
			}
			else if(totree)
				ZipExporter.addDirectoryToZip(dirPrefix, false, add, out, totree, new ArrayList<String>(), new ArrayList<String>());
		}
	}
	private static void addDirectoryToZip(String dirPrefix, boolean allToPrefix, String add, ZipOutputStream out, boolean totree, ArrayList<String> onlyTheseFiles, ArrayList<String> skipTheseFiles) throws IOException {
		// An empty path or an empty directory produces a directory entry instead of file entries.
		if(add.equals(""))
			ZipExporter.addFileToZip(dirPrefix, add, out, true, totree);
		else {
			File f = new File(add);
			if(f.list().length == 0)
				ZipExporter.addFileToZip(dirPrefix, add, out, true, totree);
			else {
				for(String st : f.list()) {
					// A child is added only if it passes the include list (an empty list allows
					// all) and is not in the skip list. With an empty prefix, the directory's own
					// name becomes the prefix.
					if((onlyTheseFiles.isEmpty() || (onlyTheseFiles.indexOf(st) > -1)) && skipTheseFiles.indexOf(st) <= -1)
						if(dirPrefix.equals(""))
							ZipExporter.addFileToZip(f.getName(), add + "/" + st, out, false, totree);
						else {
							if(allToPrefix)
								ZipExporter.addFileToZip(dirPrefix, add + "/" + st, out, false, totree);
							else
								ZipExporter.addFileToZip(dirPrefix + "/" + f.getName(), add + "/" + st, out, false, totree);
						}
				}
			}
		}
	}
}
