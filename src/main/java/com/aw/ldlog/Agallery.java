/*
 * Lists photo thumbnails from a trip database: the app's writable one, or a file opened read-only
 * when a path is passed. onCreate walks the routes table, then each route's waypoint table. It
 * splits each waypoint's comma-separated photos column and adds one row per matching name.
 * createPhotoRow wires a tap to the image viewer and, for the writable database only, a long tap
 * to confirmDeletePhoto. Confirming a delete removes the file, rewrites the waypoint's photo list,
 * drops the row and sets the result to 1.
 */
package com.aw.ldlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aw.ldlogFree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Photo gallery, started by BitmapLoader.openGallery (request 117). Shows the photos of the trip,
 * of one route ("route"), of one waypoint ("waypoint") or one photo ("imgRefName") as thumbnails
 * with the waypoint's name and time. A tap opens the photo in the image viewer, a long tap offers
 * to delete it. A saved trip ("DBfilepath") is opened read-only and offers no delete. The result
 * is 1 when a photo was deleted (the stored photo list changed), otherwise 0.
 */
public class Agallery extends Activity
{
	private SQLiteDatabase db;
	/**
	 * True only for a database opened from a passed path; it both hides deletion and decides
	 * whether onDestroy closes db.
	 */
	private boolean externalDb = false;
	private String photoFolder;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		String dbFilePath = extras.getString("DBfilepath");
		String imgRefName = extras.getString("imgRefName", "");
		int route = extras.getInt("route");
		int waypoint = extras.getInt("waypoint");
		int unitDatetime = extras.getInt("unit_datetime");

		setContentView(R.layout.agallery);
		((TextView)findViewById(R.id.TVtitle)).setText(getString(R.string.Ti_Gallery, getString(R.string.app_name_titlebar)));
		// The result stays 0 unless a deletion sets 1, also when the gallery is closed with no
		// action at all.
		setResult(0);

		if(dbFilePath == null)
		{
			db = ((App)getApplication()).getDatabase().getWritableDatabase();
		}
		else
		{
			db = SQLiteDatabase.openDatabase(dbFilePath, null, SQLiteDatabase.OPEN_READONLY);
			externalDb = true;
		}
		// photos live in photos/trip_<trip id>/
		photoFolder = TripDatabase.getTripId(db);

		LinearLayout list = (LinearLayout)findViewById(R.id.galleryList);
		// A route of 0 or less lists every route in id order; a positive value restricts the query
		// to that one id, which may return no row.
		Cursor c_routes = db.rawQuery("SELECT id FROM routes" + (route > 0 ? " WHERE id=?" : "") + " ORDER BY id",
				route > 0 ? new String[]{String.valueOf(route)} : null);
		while(c_routes.moveToNext())
		{
			int routeId = c_routes.getInt(0);
			// Each route has its own waypoint table named by LogDbHelper.tableNameForId. Empty
			// photos columns are skipped, and NULL ones too, since an SQL comparison with NULL is
			// never true. A waypoint above 0 narrows the rows to that one id.
			Cursor c_wps = db.rawQuery("SELECT id, name, time, tzone, photos FROM " + LogDbHelper.tableNameForId(routeId)
					+ " WHERE photos != ''" + (waypoint > 0 ? " AND id=?" : "") + " ORDER BY id",
					waypoint > 0 ? new String[]{String.valueOf(waypoint)} : null);
			while(c_wps.moveToNext())
			{
				// The label is the waypoint name, a line break, then its time formatted with the
				// stored time zone and the unit_datetime setting.
				String label = c_wps.getString(1) + "\n" + NavFormat.formatDateTime(c_wps.getLong(2), c_wps.getString(3), unitDatetime, false, false, false);
				// Splitting on commas with any surrounding whitespace turns "p1 , p2" into "p1"
				// and "p2".
				for(String photo : c_wps.getString(4).split("\\s*,\\s*"))
				{
					// An empty imgRefName accepts every photo; otherwise only equal names pass, so
					// a name listed twice gives two rows.
					if(imgRefName.equals("") || imgRefName.equals(photo))
					{
						list.addView(createPhotoRow(routeId, c_wps.getInt(0), photo, label));
					}
				}
			}
			c_wps.close();
		}
		c_routes.close();
	}

	@Override
	protected void onDestroy()
	{
		// Only the database this activity opened itself is closed; the writable one is obtained
		// from App.
		if(externalDb) db.close();
		super.onDestroy();
	}

	public void BclickClose(View v)
	{
		finish();
	}

	private View createPhotoRow(final int routeId, final int waypointId, final String photo, String label)
	{
		// Final so the long-click listener can hand this row to the dialog, which later removes it
		// from its parent.
		final LinearLayout row = new LinearLayout(this);
		ImageView thumb = new ImageView(this);
		Drawable thumbDrawable = BitmapLoader.loadThumbnailDrawable(photoFolder, photo);
		// Without a loadable thumbnail the row shows the placeholder image.
		if(thumbDrawable != null) thumb.setImageDrawable(thumbDrawable);
		else thumb.setImageResource(R.drawable.img_no_thumb);
		TextView text = new TextView(this);
		text.setText(label);
		text.setPadding(16, 0, 0, 0);
		row.addView(thumb);
		row.addView(text);
		row.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				BitmapLoader.openImageViewer(Agallery.this, photoFolder, photo);
			}
		});
		// Rows of a read-only database get no long-click listener, so the delete dialog cannot be
		// reached.
		if(!externalDb)
		{
			row.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					confirmDeletePhoto(row, routeId, waypointId, photo);
					// Returning true consumes the long press, so the row's click handler does not
					// also open the viewer.
					return true;
				}
			});
		}
		return row;
	}

	private void confirmDeletePhoto(final View row, final int routeId, final int waypointId, final String photo)
	{
		AlertDialog.Builder confirmDeletePhoto = new AlertDialog.Builder(this);
		confirmDeletePhoto.setTitle(R.string.D_T_photo_delete_photo);
		confirmDeletePhoto.setMessage(R.string.D_M_photo_delete_photo);
		confirmDeletePhoto.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				// The file goes first; the list is then rewritten from the database's current
				// value, not from a copy held by the row.
				BitmapLoader.deletePhoto(Agallery.this, photoFolder, photo, true);
				// drop the reference from the waypoint's stored photo list (comma-separated)
				String[] wpArgs = {String.valueOf(waypointId)};
				Cursor c_photos = db.rawQuery("SELECT photos FROM " + LogDbHelper.tableNameForId(routeId) + " WHERE id=?", wpArgs);
				// If the waypoint row is gone, the file and the gallery row are still removed.
				if(c_photos.moveToFirst())
				{
					// Arrays.asList gives a fixed-size list, so it is wrapped in an ArrayList
					// before remove.
					List<String> photos = new ArrayList<>(Arrays.asList(c_photos.getString(0).split("\\s*,\\s*")));
					// Removes only the first equal entry; with "p1, p2" and photo "p1" the stored
					// value becomes "p2", rejoined with bare commas.
					photos.remove(photo);
					ContentValues values = new ContentValues();
					values.put("photos", TextUtils.join(",", photos));
					db.update(LogDbHelper.tableNameForId(routeId), values, "id=?", wpArgs);
				}
				c_photos.close();
				((LinearLayout)row.getParent()).removeView(row);
				setResult(1);
				Toast.makeText(Agallery.this, getString(R.string.T_photo_deleted), Toast.LENGTH_LONG).show();
			}
		});
		confirmDeletePhoto.setNegativeButton(R.string.Cancel, null);
		confirmDeletePhoto.show();
	}
}
