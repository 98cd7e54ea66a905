package com.aw.ldlog;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import com.aw.ldlogFree.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

final public class BitmapLoader
{
	// imageFileType definitions used in getFilePath etc.
	public static final int PHOTO_FILETYPE_ORIGINAL = 0;
	/**
	 * buildFileName adds no suffix for this type and getPhotoDirectory adds no subfolder. Its path
	 * is therefore the same as the original's.
	 */
	public static final int PHOTO_FILETYPE_DOWNSIZED = 1;
	public static final int PHOTO_FILETYPE_OPTIMIZED = 2;
	public static final int PHOTO_FILETYPE_THUMB = 3;



	/**
	 * Request codes tell the results apart in the calling Activity's onActivityResult. They must
	 * differ from any other code that Activity uses.
	 */
	final static int CAMERA_PIC_REQUEST = 115;
	final static int PICK_MEDIA_FILE = 116;
	final static int OPEN_GALLERY = 117;

	final static String IMAGE_TYPE = "image/jpeg";

	public static final String ORIGINAL_FILES_FOLDER = "photos";

	
	
	
	



	
	
	
	
	
	/**
	 * Only builds a name and creates no file. Returns "" when no camera or camera app is
	 * available.
	 */
	public static String prepareCapture( Context context, int route, int waypoint)
	{
		String imageRef = "";
		
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity( context.getPackageManager() ) != null)
			{
				imageRef = createPhotoName(route, waypoint);
			}
			else
			{
				showToast(context, context.getString( R.string.T_photo_opening_camera_failed ));
			}
		}
		else
		{
			showToast(context, context.getString( R.string.T_photo_camera_not_available ));
		}
		return imageRef;
	}

	// --------------------------------------- function launchCamera ---------------------------------------
	public static boolean launchCamera( Context context, String databasePath, String imgRefName)
	{
		boolean cameraStarted = false;
		if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))
		{
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Ensure that there's a camera activity to handle the intent
			if (takePictureIntent.resolveActivity( context.getPackageManager() ) != null)
			{
				// Create the File where the photo should go
				File photoFile = null;
				try
				{
					// The empty file must exist before getMediaUri. It only inserts a media record
					// for a file that exists, and otherwise returns null.
					photoFile = createPhotoFile( databasePath, imgRefName );
				}
				catch (IOException ex)
				{
					// Error occurred while creating the File
				}
				// Continue only if the File was successfully created
				if (photoFile != null)
				{
					showToast(context, context.getString( R.string.T_photo_opening_camera ));
					try
					{
						Uri imageUri = getMediaUri( context, photoFile);
						if(imageUri != null)
						{
							// The camera app writes straight to this media-store URI, which points
							// at the originals folder file. Nothing is copied afterwards.
							takePictureIntent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
							((Activity) context).startActivityForResult( takePictureIntent, CAMERA_PIC_REQUEST );
							// Only means the camera activity was started. The photo arrives later
							// via onActivityResult with CAMERA_PIC_REQUEST.
							cameraStarted = true;
						}
						else
						{
							showToast(context, String.format( context.getString( R.string.T_photo_not_accessible ), buildFileName(imgRefName, PHOTO_FILETYPE_ORIGINAL)));
						}
					}
					catch (Exception e)
					{
						showToast(context, String.format( context.getString( R.string.T_photo_not_accessible ), buildFileName(imgRefName, PHOTO_FILETYPE_ORIGINAL)));
					}
				}
				else
				{
					showToast(context, context.getString( R.string.T_photo_temp_file_could_not_be_created ));
				}
			}
			else
			{
				showToast(context, context.getString( R.string.T_photo_opening_camera_failed ));
			}
		}
		else
		{
			showToast(context, context.getString( R.string.T_photo_camera_not_available ));
		}
		return cameraStarted;
	}
	


	
	
	// --------------------------------------- function createOptimizedCopy ---------------------------------------
	/**
	 * Create an optimized copy of the photo in the "optimized" subfolder
	 */
	public static boolean createOptimizedCopy( Context context, String databasePath, String imgRefName)
	{
		boolean successful = false;
		try
		{
			String optimizedFilePath = getFilePath(databasePath, imgRefName, PHOTO_FILETYPE_OPTIMIZED);
			// An existing optimized file is kept as it is, and the method then returns false.
			if(!(new File(optimizedFilePath)).exists())
			{
				Bitmap bitmap;
				// Load original & downsize it
				bitmap = decodeScaledBitmap(getFilePath(databasePath, imgRefName, PHOTO_FILETYPE_ORIGINAL), 1200, 1200);

				int w = bitmap.getWidth(), h = bitmap.getHeight();
				if(h > 1200 || w > 1200)
				{
					// The longer side is brought to 1200 and the aspect ratio is kept. Example:
					// 2000x1500 gives factor 0.6, so 1200x900.
					float scaleFactor = 1200.0f / (float)(h > w ? h : w);
					// Rescale Bitmap
					Matrix matrix = new Matrix();
					matrix.postScale(scaleFactor, scaleFactor);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
				}
				// Rotate Bitmap as needed
				int rotateImage = getExifRotation( databasePath, imgRefName);
				// Rotation follows scaling, so only the smaller bitmap is rotated. The 1200 bound
				// holds either way.
				if(rotateImage > 0) bitmap = rotateBitmap( bitmap, rotateImage);
				// Create optimized file
				File optimizedPhotosFolder = new File( getPhotoDirectory(databasePath, BitmapLoader.PHOTO_FILETYPE_OPTIMIZED) );
				if(!optimizedPhotosFolder.exists()) optimizedPhotosFolder.mkdirs();
				FileOutputStream out = new FileOutputStream(getFilePath(databasePath, imgRefName, BitmapLoader.PHOTO_FILETYPE_OPTIMIZED));
				// Save to file
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
				scanFile( context, optimizedFilePath );
				successful = true;
			}
		}
		catch (Exception e)
		{
			// Nothing..
		}
		return successful;
	}


	


	
	
	
	// --------------------------------------- function openImageViewer ---------------------------------------
	// Open image viewer app on the device to show the original image
	public static boolean openImageViewer( Context context, String databasePath, String imgRefName)
	{
		boolean successful = false;
		String fileLocation = getFilePath(databasePath, imgRefName, PHOTO_FILETYPE_ORIGINAL);
		if((new File(fileLocation)).exists())
		{
			try
			{
				// show the image via an app chooser
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// build URI from path
				Uri uri = Uri.parse("file://" + fileLocation);
				intent.setDataAndType(uri, IMAGE_TYPE);
				// The context must be an Activity. Otherwise the cast throws and the failure toast
				// is shown.
				if (intent.resolveActivity( ((Activity) context).getPackageManager()) != null)
				{
					showToast(context, context.getString( R.string.T_photo_opening_image_viewer ));
					successful = true;
					((Activity) context).startActivity(Intent.createChooser(intent, context.getString( R.string.D_T_Chooser_OpenImage )));
				}
				else
				{
					showToast(context, context.getString( R.string.T_photo_opening_image_viewer_failed ));
				}
			}
			catch (Exception exx)
			{
				showToast(context, context.getString( R.string.T_photo_opening_image_viewer_failed ));
			}
		}
		else
		{
			showToast(context, String.format( context.getString( R.string.T_photo_not_accessible ), buildFileName(imgRefName, PHOTO_FILETYPE_ORIGINAL)));
		}
	
		return successful;
	}
	
	

	
	

	
	// --------------------------------------- function loadThumbnailDrawable ---------------------------------------
	/**
	 * Load ready made thumbnail of the photo
	 */
	public static Drawable loadThumbnailDrawable( String databasePath, String img_ref_name)
	{
		Drawable imageIcon;
		try
		{
			imageIcon = Drawable.createFromPath(getFilePath(databasePath, img_ref_name, PHOTO_FILETYPE_THUMB));
		}
		catch (Exception e)
		{
			imageIcon = null;
		}
		return imageIcon;
	}
	
	

	
	

	/**
	 * Create a thumbnail jpg from the original photo file
	 */
	public static boolean createThumbnail( String databasePath, String img_ref_name)
	{
		boolean successful = false;
		try
		{
			// The 120x120 request keeps the smaller side at least 120. extractThumbnail then
			// scales and centre-crops to exactly 120x120. Rotating a square afterwards keeps it
			// 120x120.
			Bitmap thumbnail = decodeScaledBitmap( getFilePath(databasePath, img_ref_name, PHOTO_FILETYPE_ORIGINAL), 120, 120);
			// Crop to square
			thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, 120, 120);
			// Rotate thumbnail as needed
			int rotateImage = getExifRotation( databasePath, img_ref_name);
			if(rotateImage > 0) thumbnail = rotateBitmap( thumbnail, rotateImage);
			// Create thumbnails subfolder if needed
			File thumbnailsFolder = new File( getPhotoDirectory(databasePath, PHOTO_FILETYPE_THUMB) );
			if(!thumbnailsFolder.exists())
			{
				thumbnailsFolder.mkdirs();
			}
			// Create thumbnail file
			FileOutputStream out = new FileOutputStream(getFilePath(databasePath, img_ref_name, PHOTO_FILETYPE_THUMB));
			// Any existing thumbnail at this path is overwritten.
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
			successful = true;
		} catch (Exception e) {}
		return successful;
	}
	
	

	
	
	/**
	 * Rescans the original and the thumbnail, but not the optimized copy.
	 */
	public static void refreshMediaFiles (Context context, String databasePath, String imgRefName)
	{
		scanFile( context, getFilePath(databasePath, imgRefName, PHOTO_FILETYPE_ORIGINAL));
		scanFile( context, getFilePath(databasePath, imgRefName, PHOTO_FILETYPE_THUMB));
	}
	
	

	
	private static Uri getMediaUri(Context context, File file)
	{
		try
		{
			// Name with full path
			String filename = file.getAbsolutePath();
			ContentResolver contentResolver = context.getContentResolver();
			// Check if media record exists in db
			String[] projection = new String[]{ MediaStore.Images.Media._ID };
			String[] args = new String[]{filename};
			String where = MediaStore.Images.Media.DATA + "=? ";
			// Looks up the image by its absolute path in the DATA column. An existing record is
			// reused, so a repeated capture under the same name gets the same URI.
			Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, where, args, null);
			if(cursor != null && cursor.moveToFirst())
			{
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
				cursor.close();
				return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
			}
			else
			{
				// Register the file in the media store if it exists
				if(file.exists())
				{
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.DATA, filename);
					return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
				}
				else
				{
					return null;
				}
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	

	
	public static String[] getPhotoInfo( String databasePath, String img_ref_name)
	{
		// Defaults are name, size, width, height. The name is filled before the existence check,
		// so a missing file still yields the name with "?" for the rest.
		String[] photoInfo = new String[]{"", "?", "?", "?"};
		try
		{
			String filePath = getFilePath(databasePath, img_ref_name, PHOTO_FILETYPE_ORIGINAL);
			photoInfo[0] = buildFileName(img_ref_name, PHOTO_FILETYPE_ORIGINAL);
			File photo = new File(filePath);
			if(!photo.exists()) return photoInfo;
			// Size
			long fileSize = photo.length();
			// Example: 2621440 bytes is 2.50 MB. DecimalFormat follows the default locale, so the
			// decimal separator may be a comma.
			double mbSize = (double)fileSize / 1024 / 1024;
			try
			{
				photoInfo[1] = (new DecimalFormat("0.00")).format(mbSize).concat(" MB");
				// Dimensions - first get value without parsing the image itself
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Reads only the header, without decoding pixels. Width and height are the stored
				// ones, without the EXIF rotation.
				opt.inJustDecodeBounds = true;
				opt.inScaled = false;
				BitmapFactory.decodeFile(filePath, opt);
				int height = opt.outHeight;
				int width = opt.outWidth;
				photoInfo[2] = String.valueOf(width) + " px";
				photoInfo[3] = String.valueOf(height) + " px";
			} catch (Exception e) {}
		} catch (Exception e) {}
		return photoInfo;
	}
	
	

	
	

	
	public static String buildFileName( String img_ref_name, int imageFileType)
	{
		// Example: "r03_wp0012_<timestamp>" gives "..._t.jpg" for thumbs, "..._o.jpg" for
		// optimized, and plain ".jpg" otherwise.
		String addition = imageFileType == PHOTO_FILETYPE_THUMB ? "_t" : imageFileType == PHOTO_FILETYPE_OPTIMIZED ? "_o" : "";
		return img_ref_name + addition + ".jpg";
	}
	
	

	
	

	
	public static Bitmap createMarkerBitmap (Context context, String databasePath, String img_ref_name, int dmin_size, int border_size)
	{
		Bitmap markerBitmap = null;
		try
		{
			Drawable mDrawable = loadThumbnailDrawable (databasePath, img_ref_name);
			if(mDrawable == null)
			{
				mDrawable = ApiCompat.getDrawableCompat(context, R.drawable.img_no_thumb); 
			}
			// build background bitmap (as marker base) - square image with a white border of border_size
			markerBitmap = Bitmap.createBitmap(dmin_size + border_size * 2, dmin_size + border_size * 2, Bitmap.Config.ARGB_8888);
			// Example: dmin_size 60 and border_size 3 give a 66x66 white square with the image
			// drawn from 3 to 63. The result is null if anything throws.
			Canvas canvas = new Canvas(markerBitmap);
			canvas.drawColor(Color.WHITE);
			// set the bounds to the drawable and draw it on the canvas
			mDrawable.setBounds( border_size, border_size, dmin_size + border_size, dmin_size + border_size );
			mDrawable.draw(canvas);
		} catch (Exception e) {}
		return markerBitmap;
	}
	
	

	
	

	
	public static boolean pickFromGallery( Context context)
	{
		boolean successful = false;
		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType(IMAGE_TYPE);
		if (intent.resolveActivity( context.getPackageManager()) != null)
		{
			successful = true;
			// let the user choose the photo app via a chooser
			((Activity) context).startActivityForResult( Intent.createChooser(intent, context.getString( R.string.D_T_Chooser_PickPhotoFile )), PICK_MEDIA_FILE );
		}
		else
		{
			showToast(context, context.getString( R.string.T_photo_opening_image_browser_failed ));
		}
		
		return successful;
	}
	
	
	
	
	public static int getExifRotation ( String databasePath, String img_ref_name)
	{
		int rotateImage = 0;
		try
		{
			String photoPath = getFilePath(databasePath, img_ref_name, PHOTO_FILETYPE_ORIGINAL);
			if((new File(photoPath)).exists())
			{
				ExifInterface exif = new ExifInterface( photoPath );
				int exifOrientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// Only the three plain rotations map to degrees. Any other orientation, or a
				// missing file, gives 0.
				switch(exifOrientation)
				{
					case ExifInterface.ORIENTATION_ROTATE_90: rotateImage = 90; break;
					case ExifInterface.ORIENTATION_ROTATE_180: rotateImage = 180; break;
					case ExifInterface.ORIENTATION_ROTATE_270: rotateImage = 270; break;
				}
			}
		} catch(Exception e) {}
		return rotateImage;
	}

	
	
	


	
	
	
	
	public static boolean openGallery( Context context, String databasePath, String img_ref_name, int unit_datetime, int route, int waypoint)
	{
		try {
			Intent i;
			i = new Intent( context, Agallery.class);
			// An empty databasePath leaves the extra out entirely.
			if(!databasePath.equals(""))
			{
				i.putExtra("DBfilepath",  databasePath);
			}
			i.putExtra( "imgRefName", img_ref_name );
			i.putExtra( "route", route );
			i.putExtra( "waypoint", waypoint );
			i.putExtra( "unit_datetime", unit_datetime );
			((Activity) context).startActivityForResult(i, OPEN_GALLERY);
		}
		catch (Exception ex)
		{
			showToast(context, context.getString( R.string.T_photo_opening_image_viewer_failed ));
		}
		// Always false. The outcome comes back via onActivityResult with OPEN_GALLERY.
		return false;
	}
	
	
	

	
	// ---------------------------- function decodeScaledBitmap ----------------------------
	/**
	 * Helper method to load a downscaled bitmap from a filepath
	 */
	public static Bitmap decodeScaledBitmap(String filePath, int width, int height)
	{
		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		options.inScaled = false;
		BitmapFactory.decodeFile(filePath, options);
		
		// --- Calculate inSampleSize ---
		// Raw height and width of image
		int img_height = options.outHeight;
		// A size of zero or less derives that side from the aspect ratio. Example: height 120 on a
		// 4000x3000 image gives width 120/3000*4000 = 160. If both are zero or less, nothing is
		// derived and no downsampling happens.
		int img_width = options.outWidth;
		
		// when only one dimension given, calculate second one (depending on orientation)
		if(width <= 0 && height > 0) width = (int)((float)height / (float)img_height * (float)img_width);
		else if(width > 0 && height <= 0) height = (int)((float)width / (float)img_width * (float)img_height);
		
		// if both dimensions are the same, we've got a min_size query (having the smaller side matching the given exact size)
		// therefore we modify the request to give the bigger side as the size for a downsampling which fits BOTH dimensions
		if(width == height)
		{
			// Equal width and height mean "smaller side at least this size". Example: 3000x4000
			// portrait asked for 120x120 keeps height 120 and gets width 120/4000*3000 = 90. The
			// loop then stops once the narrower side would drop below 120.
			if(img_height > img_width) // portrait photo - width is the min-size
			{
				width = (int)((float)height / (float)img_height * (float)img_width);
			}
			else // landscape or square photo - height is the min-size
			{
				height = (int)((float)width / (float)img_width * (float)img_height);
			}
		}
		
		// Example: a 4000x3000 file asked for 1200x1200 becomes a 1200x900 request. halfWidth 2000
		// and halfHeight 1500 allow one doubling, then 1500/2 = 750 is not above 900. So
		// inSampleSize is 2 and the decode is about 2000x1500, never smaller than the request on
		// either side.
		int downsample = 1;
		if(img_height > height || img_width > width)
		{
			int halfHeight = img_height / 2;
			int halfWidth = img_width / 2;
			// Calculate the largest sampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while((halfHeight / downsample) > height && (halfWidth / downsample) > width)
			{
				downsample *= 2;
			}
		}
		options.inSampleSize = downsample;
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// BitmapFactory returns null when the file is missing or cannot be decoded. Every caller
		// here dereferences the result inside a try, so that ends in its catch.
		return BitmapFactory.decodeFile(filePath, options);
	}
	
	
	
	
	
	

	
	// --------------------------------------- function checkPhotoExists ---------------------------------------
	/**
	 * Check if imagefile exists physically
	 */
	public static boolean checkPhotoExists( Context context, String databasePath, String img_ref_name)
	{
		boolean imageFileExists = false;
		String fileLocation = getFilePath(databasePath, img_ref_name, PHOTO_FILETYPE_ORIGINAL);
		if((new File(fileLocation)).exists())
		{
			imageFileExists = true;
		}
		else
		{
			showToast(context, String.format( context.getString( R.string.T_photo_not_accessible ), buildFileName(img_ref_name, PHOTO_FILETYPE_ORIGINAL)));
		}
		return imageFileExists;
	}
	
	
	
	

	
	/**
	 * Fetch image's exif info
	 * @return		[0] timestamp (yyyy:MM:dd HH:mm:ss)
	 * 				[1] image width
	 * 				[2] image height
	 * 				[3] image rotation ("yes" for an image rotated by 90 or 270 degrees)
	 */
	public static String[] getExifInfo( String databasePath, String img_ref_name)
	{
		// An entry becomes null when the tag is absent from the file. [3] stays "" unless the
		// orientation is 90 or 270.
		String[] exifInfo = {"","","",""};
		try
		{
			String photoPath = getFilePath(databasePath, img_ref_name, PHOTO_FILETYPE_ORIGINAL);
			if((new File(photoPath)).exists())
			{
				ExifInterface exif = new ExifInterface( photoPath );
				// exifInfo.photoTimeStamp (yyyy:MM:dd HH:mm:ss)
				exifInfo[0] = exif.getAttribute( ExifInterface.TAG_DATETIME );
				// exifInfo.imgWidth (integer)
				exifInfo[1] = exif.getAttribute( ExifInterface.TAG_IMAGE_WIDTH );
				// exifInfo.imgHeight (integer)
				exifInfo[2] = exif.getAttribute( ExifInterface.TAG_IMAGE_LENGTH );
				// exifInfo.imgRotation ("yes" for an image rotated by 90 or 270 degrees)
				int photoOrientation = exif.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch(photoOrientation)
				{
					case ExifInterface.ORIENTATION_ROTATE_270:
					case ExifInterface.ORIENTATION_ROTATE_90: exifInfo[3] = "yes"; break;
				}
			}
		}
		catch (Exception e) {}
		return exifInfo;
	}
	
	

	
	public static String createPhotoName( int routeNumber, int waypointNumber)
	{
		// Names have one-second resolution, so two calls in the same second for the same route and
		// waypoint produce the same name.
		String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
		return buildRouteWaypointName(timestamp, routeNumber, waypointNumber);
	}
	
	

	
	public static String buildRouteWaypointName( String timestamp, int routeNumber, int waypointNumber)
	{
		// Padding sets a minimum width only. Route 3 gives "r03", route 123 gives "r123", and
		// waypoint 12 gives "wp0012".
		return "r" + String.format( "%02d", routeNumber ) + "_wp" + String.format( "%04d", waypointNumber ) + "_" + timestamp;
	}

	
	
	
	


	// --------------------------------------- function getPhotoDirectory ---------------------------------------
	/**
	 * Build path to the photos folder, based on imageType
	 */
	private static String getPhotoDirectory( String databasePath, int imageType)
	{
		// Layout: storage root + base folder + "/photos", then "/trip_<databasePath>" when it is
		// not empty, then "/optimized" or "/thumbs" by type.
		String fileLocation = Environment.getExternalStorageDirectory().getAbsolutePath() + ExportFiles.getFreeAppFolderName() + "/" + ORIGINAL_FILES_FOLDER;
		if(!databasePath.equals(""))
		{
			fileLocation += "/trip_" + databasePath;
		}
		if(imageType == PHOTO_FILETYPE_OPTIMIZED)
		{
			fileLocation += "/optimized";
		}
		else if(imageType == PHOTO_FILETYPE_THUMB)
		{
			fileLocation += "/thumbs";
		}
		return fileLocation;
	}
	
	



	
	private static void showToast (Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
	
	
	

	
	

	// --------------------------------------- function getFilePath ---------------------------------------
	/**
	 * Build path to photo file, based on imageFileType
	 * @param imageFileType  original/downsized/optimized/thumbnail
	 * @return the photo's file path
	 */
	public static String getFilePath( String databasePath, String img_ref_name, int imageFileType)
	{
		return getPhotoDirectory(databasePath, imageFileType) + "/" + buildFileName(img_ref_name, imageFileType);
	}





	
	

	// --------------------------------------- function createPhotoFile ---------------------------------------
	private static File createPhotoFile( String databasePath, String img_ref_name) throws IOException
	{
		// Create an image file name
		File mediaStorageDir = new File( getPhotoDirectory( databasePath, PHOTO_FILETYPE_ORIGINAL) );
		// Create the storage directory if it does not exist
		if(!mediaStorageDir.exists()) mediaStorageDir.mkdirs();
		File photoFile = new File(mediaStorageDir, buildFileName(img_ref_name, PHOTO_FILETYPE_ORIGINAL));
		// An existing file is kept and not truncated, so the camera writes over the same path.
		if(!photoFile.exists())
		{
			photoFile.createNewFile();
		}
		return photoFile;
	}
	
	

	


	
	
	
	// --------------------------------------- function writeGpsLocation ---------------------------------------
	public static void writeGpsLocation( String databasePath, String imgRefName, double latitude, double longitude)
	{
		// write GPS coords to exif
		String photoPath = getFilePath(databasePath, imgRefName, PHOTO_FILETYPE_ORIGINAL);
		try
		{
			ExifInterface exif = new ExifInterface(photoPath);
			// Degrees, minutes and thousandths of seconds, each truncated. Example: 48.8584 gives
			// 48, 0.8584*60 = 51.504 so 51, and 0.504*60*1000 = 30240. That yields
			// "48/1,51/1,30240/1000".
			double alat = Math.abs(latitude);
			int dms_d = (int)alat;
			int dms_m = (int)((alat - (double)dms_d) * 60.0);
			int dms_s = (int)(((alat - (double)dms_d) * 60.0 - (double)dms_m) * 60.0 * 1000.0);
			double alon = Math.abs(longitude);
			int dmsl_d = (int)alon;
			int dmsl_m = (int)((alon - (double)dmsl_d) * 60.0);
			int dmsl_s = (int)(((alon - (double)dmsl_d) * 60.0 - (double)dmsl_m) * 60.0 * 1000.0);
			
			// The test is strictly greater than zero, so a latitude of exactly 0 is written as "S"
			// and a longitude of 0 as "W".
			if(latitude > 0) exif.setAttribute( android.media.ExifInterface.TAG_GPS_LATITUDE_REF, "N");
			else exif.setAttribute( android.media.ExifInterface.TAG_GPS_LATITUDE_REF, "S");
			if(longitude > 0) exif.setAttribute( android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
			else exif.setAttribute( android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
			exif.setAttribute( android.media.ExifInterface.TAG_GPS_LATITUDE, "" + dms_d + "/1," + dms_m + "/1," + dms_s + "/1000" );
			exif.setAttribute( android.media.ExifInterface.TAG_GPS_LONGITUDE, "" + dmsl_d + "/1," + dmsl_m + "/1," + dmsl_s + "/1000" );
			exif.saveAttributes();
		}
		catch (IOException e) {}
	}
	
	








	
	
	// --------------------------------------- function hasCachedPhotos ---------------------------------------
	/**
	 * Return true if the trip's photos folder holds more than 11 entries
	 * (more than 12 beyond the optimized folder's entries, if that folder exists)
	 * @param databasePath	= trip one wants to inquire the photos for
	 */
	public static boolean hasCachedPhotos( String databasePath)
	{
		boolean hasCachePhotos = false;
		try
		{
			// PHOTO_FILETYPE_DOWNSIZED gets no subfolder in getPhotoDirectory, so this is the
			// trip's originals folder itself. Its listing also counts the "optimized" and "thumbs"
			// subfolders as entries.
			File photoFilesFolder = new File( getPhotoDirectory( databasePath, BitmapLoader.PHOTO_FILETYPE_DOWNSIZED) );
			File optimizedPhotosFolder = new File( getPhotoDirectory( databasePath, BitmapLoader.PHOTO_FILETYPE_OPTIMIZED) );
			// With an optimized folder, the originals folder must hold more than 12 entries beyond
			// the optimized count. Example: 20 optimized copies need at least 33 entries here.
			// Without one, 12 entries are enough.
			if( photoFilesFolder.exists() && optimizedPhotosFolder.exists() )
			{
				// compare against the number of optimized copies
				if(photoFilesFolder.listFiles().length > optimizedPhotosFolder.listFiles().length + 12)
				{
					hasCachePhotos = true;
				}
			}
			else if(photoFilesFolder.exists())
			{
				// in case optimized photos folder does not (yet) exist, an original photo number-check is sufficient
				if(photoFilesFolder.listFiles().length > 11)
				{
					hasCachePhotos = true;
				}
			}
		}
		catch (Exception e) {}
		return hasCachePhotos;
	}

	
	
	

	
	
	
	public static Drawable loadScaledDrawable (Context context, String databasePath, String img_ref_name, int dmin_size, int border_size)
	{
		Drawable mDrawable = null;
		try
		{
			String photoPath = getFilePath(databasePath, img_ref_name, PHOTO_FILETYPE_ORIGINAL);
			int rotateImage = getExifRotation( databasePath, img_ref_name);
			// downsize bitmap
			Bitmap photo_bm;
			// Without a border the displayed height ends up at about dmin_size. Photos stored
			// rotated by 90 or 270 are decoded by width, because after rotation that side becomes
			// the height.
			if( border_size == 0 )
			{
				// no border - photo resized, preserving aspect ratio
				if(rotateImage == 90 || rotateImage == 270)
				{
					// scale rotated image to the given width, then adapt the target size
					photo_bm = decodeScaledBitmap(photoPath, dmin_size, -1);
					// Example: 4000x3000 stored rotated 90, dmin_size 100, decodes to about
					// 125x93. The target becomes 93/125*100 = 74, the scale turns it into 100x74,
					// and rotation shows it as 74x100.
					dmin_size = (int)((float)photo_bm.getHeight() / (float)photo_bm.getWidth() * (float)dmin_size);
				}
				else
				{
					// scale image to the given height
					photo_bm = decodeScaledBitmap(photoPath, -1, dmin_size);
				}
			}
			else
			{
				// square request with border_size as the size; landscape images are scaled down by height
				photo_bm = decodeScaledBitmap(photoPath, border_size, border_size);
				// With a border, border_size is the size and dmin_size from the caller is ignored.
				// The longer stored side ends at border_size: landscape by width, portrait or
				// square by height.
				if(photo_bm.getWidth() > photo_bm.getHeight())
				{
					dmin_size = (int)((float)photo_bm.getHeight() / (float)photo_bm.getWidth() * (float)border_size);
				}
				else
				{
					dmin_size = border_size;
				}
			}
			// scale to size = dmin_size
			float sc = (float)dmin_size / (float)photo_bm.getHeight();
			// Scaling uses the stored, unrotated height. Rotation comes last so the rules above
			// describe the displayed image.
			Matrix matrix = new Matrix();
			matrix.postScale(sc, sc);
			photo_bm = Bitmap.createBitmap(photo_bm, 0, 0, photo_bm.getWidth(), photo_bm.getHeight(), matrix, true);
			if(rotateImage > 0) photo_bm = rotateBitmap( photo_bm, rotateImage);
			mDrawable =  new BitmapDrawable( context.getResources(), photo_bm );
		}
		catch (Exception ec)
		{
			mDrawable = null;
		}
		return mDrawable;
	}
	
	
	
	


	public static Bitmap createCameraIconBitmap (Context context, int dmin_size)
	{
		Bitmap icnBitmap = null;
		try
		{
			// A drawable that is not a BitmapDrawable throws here and the method returns null.
			BitmapDrawable icnDrawable = (BitmapDrawable)ApiCompat.getDrawableCompat(context, R.drawable.camera_icon);
			float scale = (float)dmin_size / (float)icnDrawable.getBitmap().getHeight();
			// Width follows the icon's aspect ratio at height dmin_size, rounded. Example: a 45x64
			// icon at height 32 gives 22.5 + 0.5, so 23.
			int cam_icon_width_scaled = (int)(scale * (float)icnDrawable.getBitmap().getWidth() + 0.5);
			icnBitmap = Bitmap.createBitmap( cam_icon_width_scaled, dmin_size, Bitmap.Config.ARGB_8888 );
			Canvas canvas = new Canvas(icnBitmap);
			// set the bounds to the drawable and draw it on the canvas
			icnDrawable.setBounds( 0, 0, cam_icon_width_scaled, dmin_size );
			icnDrawable.draw(canvas);
		}
		catch (Exception e) {}
		return icnBitmap;
	}
	




	
	

	
	public static String copyUriToFile (Context context, String databasePath, Uri source, int route, int waypoint)
	{
		String imgRefName = "";
		try
		{
			String srcScheme = source.getScheme();
			String srcLastPathSegment = source.getLastPathSegment();

			String newRefName = createPhotoName(route,  waypoint);
			// copy photo file from source URI to database photos folder
			File mediaStorageDir = new File( getPhotoDirectory( databasePath, PHOTO_FILETYPE_ORIGINAL) );
			// Create the storage directory if it does not exist
			if(!mediaStorageDir.exists()) mediaStorageDir.mkdirs();
			File photoFile = new File( mediaStorageDir, buildFileName(newRefName, PHOTO_FILETYPE_ORIGINAL));
			// A file with that name already present means nothing is copied and "" is returned.
			if(!photoFile.exists())
			{
				photoFile.createNewFile();
				InputStream srcStream = context.getContentResolver().openInputStream(source);
				BufferedInputStream srcBuffStream = new BufferedInputStream(srcStream, 8192);
				BufferedOutputStream dstBuffStream = new BufferedOutputStream(new FileOutputStream(photoFile), 8192);
				byte[] localbuff = new byte[2048];
				int len;
				// read returns -1 at end of stream. The loop also stops on 0.
				while ((len = srcBuffStream.read(localbuff)) > 0)
				{
					dstBuffStream.write(localbuff, 0, len);
				}
				dstBuffStream.flush();
				dstBuffStream.close();
				srcBuffStream.close();
				srcStream.close();
				imgRefName = newRefName;
			}
		} catch (Exception e) {}
		return imgRefName;
	}
	
	

	
	
	
	public static boolean deletePhoto (Context context, String databasePath, String img_ref_name, boolean deleteThumb)
	{
		boolean deletedOk = false;
		try
		{
			boolean origDeleted = false;
			File origFile = new File(getFilePath(databasePath, img_ref_name, PHOTO_FILETYPE_ORIGINAL));
			if(origFile.exists() && origFile.delete())
			{
				// Scanning a deleted path lets the media index drop its entry.
				scanFile( context, getFilePath(databasePath, img_ref_name, PHOTO_FILETYPE_ORIGINAL));
				origDeleted = true;
			}
			File optimFile = new File(getFilePath(databasePath, img_ref_name, PHOTO_FILETYPE_OPTIMIZED));
			if(optimFile.exists() && optimFile.delete())
			{
				scanFile( context, getFilePath(databasePath, img_ref_name, PHOTO_FILETYPE_OPTIMIZED));
			}
			if(deleteThumb)
			{
				File thumbFile = new File(getFilePath(databasePath, img_ref_name, PHOTO_FILETYPE_THUMB));
				if(thumbFile.exists() && thumbFile.delete())
				{
					scanFile( context, getFilePath(databasePath, img_ref_name, PHOTO_FILETYPE_THUMB));
				}
			}
			// The result reflects only the original. The optimized copy is always removed, the
			// thumbnail only when deleteThumb is set.
			deletedOk = origDeleted;
		} catch (Exception e) {}
		return deletedOk;
	}
	
	
	
	
	
	
	
	// --------------------------------------- function rotateBitmap ---------------------------------------
	public static Bitmap rotateBitmap (Bitmap original, float angle)
	{
		// Create new matrix object
		Matrix matrix = new Matrix();
		// Setup rotation degree
		matrix.postRotate(angle);
		// Return new bitmap rotated using matrix
		return Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
	}
	
	
	
	


	// --------------------------------------- function scanFile  ---------------------------------------
	/**
	 * Issue scanner-run on this file, to update media settings in Android
	 */
	public static void scanFile( Context context, String scanPath)
	{
		try
		{
			// Errors are swallowed, so a failed scan never affects the caller's result.
			Uri uri = Uri.fromFile(new File(scanPath));
			Intent scanFileIntent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri );
			context.sendBroadcast(scanFileIntent);
		} catch (Exception sex) { }
	}
	
	


	
	
	

	

	public static String saveScreenshot (Context context, Bitmap screenshot)
	{
		String saveFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath() + ExportFiles.getFreeAppFolderName() + "/screenshots";
		// create filename
		String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
		String screenshotFileName = "ld-log_map_" + timestamp + ".jpg";
		String screenshotFilePath = saveFolderPath + "/" + screenshotFileName;
		boolean saveResult;
		// create target file object
		File saveFolder = new File(saveFolderPath);
		File screenshotFile = new File(screenshotFilePath);
		try
		{
			// create folder
			if(!saveFolder.exists()) saveFolder.mkdirs();
			// A second screenshot in the same second opens the same path, and its content is
			// overwritten.
			screenshotFile.createNewFile();
			FileOutputStream out = new FileOutputStream(screenshotFile);
			screenshot.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
			saveResult = true;
		} catch (Exception sex) { saveResult = false; }
		if(saveResult)
		{
			try { scanFile( context, screenshotFilePath); } catch (Exception sex) {}
			// Returns the file name, not the full path. On failure it returns "".
			return screenshotFileName;
		}
		else return "";
	}
	
}
