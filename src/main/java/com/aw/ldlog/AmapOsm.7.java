package com.aw.ldlog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Arrays;

import org.osmdroid.views.MapView;

import com.aw.ldlogFree.R;

public class AmapOsm extends Activity implements LocationListener {

	private b.c.a.a_2 storedPoint;
	private b.c.a.a_2 centerPoint;
	private MapView mapView;
	private TextView textView;
	private LocationManager locationManager;
	private boolean busy = false;
	private double restrictedMaxZoom = 13;
	private double maxZoom = 19.99;
	private float density = (float) 1.0;
	private int defaultZoom = 14;
	private int utcOffset = -7;
	private int freeDestinationLimit = 5;
	b.c.f.a_2 boundingBox = null;	
	private int maxZoom2= 16; 	
	private Drawable markerDrawable;
	private int mapMode;
	private int defaultRadius = 75;
	private int dialogPadding = 24;
	boolean dialogShown = false;
	private boolean dialogBusy= false;
	private int indexB=0;
	private int destinationId = 0;
	private String destinationName = "";
	private int lastPointIndex = -1;
	private int destinationOverlayIndex = -1;
	private boolean sailingMode = false;
	private boolean followLocation2 = false;
	private boolean trackingOn = false;
	private boolean displayOptionsHidden = false;
	private int destinationFocus = 0;
	private b.c.a.a_2 replayPoint = null;
	private int updateCount = 0;
	private Point screenPoint = new Point();
	private boolean boundsFitted = false;
	private boolean boundsFitPending = false;
	private boolean useExternalDb = false;
	private String externalDbPath = "";
	private String mapName = "MAPNIK";
	private ClearRouteTask clearDataTask;
	private CacheScanTask cacheTask;
	private boolean[] mapSelected;
	private Handler refreshHandler = new Handler();
	
	public class CacheScanTask extends AsyncTask<Integer, Integer, String[]> {

		private CacheScanTask() {
		}

		@Override
		protected String[] doInBackground(Integer... params) {
			// Any failure yields an empty array, so onPostExecute always gets a non-null list for
			// the dialog.
			try {
				TileDatabase tdb = new TileDatabase();
				String rs[] = tdb.getProviders();
				tdb.close();
				return rs;
			} catch (Exception ex) {
				return new String[0];
			}
		}

		protected void onPreExecute() {
			setProgressVisible(true);
			showMessage(getString(R.string.T_map_OSM_scanning_cache));
		}

		protected void onCancelled() {
			
		}

		protected void onPostExecute(String[] result) {
			showDeleteMapsDialog(result);
			setProgressVisible(false);
		}

	}

	public class DestinationItem extends org.osmdroid.views.f.e {

		private String address;
		private String note;
		private int accuracy;
		private int color;
		private int radius;
		private int index;
		private ArrayList<String> tags = null;

		public DestinationItem(b.c.f.e aPoint, int aAccuracy, int aColor,
				String aTitle, String aAddress, String aNote, String aSnippet,
				int aRadius, int anIndex, String aTagList) {
			super(aTitle, aSnippet, aPoint);
			this.address = aAddress;
			this.note = aNote;
			this.accuracy = aAccuracy;
			this.color = aColor;
			this.radius = aRadius;
			this.index = anIndex;
			// Tags stay null for an empty list. Commas split them and surrounding spaces are
			// dropped, so "a , b,c" gives [a, b, c].
			if (!aTagList.equals("")) {
				tags = new ArrayList<String>(Arrays.asList(aTagList
						.split("\\s*,\\s*")));
			}
		}

		public ArrayList<String> getTags() {
			return tags;
		}

		public int getAccuracy() {
			return accuracy;
		}

		public int getIndex() {
			return radius;
		}

		public String getAddress() {
			return address;
		}

		public String getNote() {
			return note;
		}

		public int getGroup() {
			return index;
		}

		public int getColor() {
			return color;
		}
	}
		
	class LineOverlay extends org.osmdroid.views.f.d {

		public LineOverlay() {
		}

		/**
		 * Draws only in the non-shadow pass, with the first fix preferred over the second. The
		 * half-white line is drawn first so the route stroke lies on top of it.
		 */
		@Override
		public void a(Canvas canvas, org.osmdroid.views.MapView mapView, boolean shadow) {
			if (!shadow && !hideDestinations
				&& (centerPoint!= null) && ((currentFix2 !=null) || (currentFix!= null ))) {
				Point pp1 = new Point();
				Point pp2 = new Point();
				canvas.save();
				if (currentFix != null)
				{
					mapView.getProjection_2().a(currentFix, pp1); // converts lat/lng-Point to coordinates on the screen
				} else {
					mapView.getProjection_2().a(currentFix2, pp1); // converts lat/lng-Point to coordinates on the screen
				}
				mapView.getProjection_2().a(centerPoint, pp2); // converts lat/lng-Point to coordinates on the screen
				canvas.drawLine(pp1.x, pp1.y, pp2.x, pp2.y, halfWhitePaint);
				canvas.drawLine(pp1.x, pp1.y, pp2.x, pp2.y, routeLineStrokePaint);
				canvas.restore();
			}
		}
	}	
	
	private void saveScreenshot(boolean schemename) {
		String result = "";
		// Nothing happens without write permission, not even finishWithScreenshot. With schemename
		// the toasts are suppressed, and the caller gets the saved path, or "" on any failure.
		if (requestWritePermission(202)) {
			try {
				boolean drawingCacheWasEnabled = mapView.isDrawingCacheEnabled();

				mapView.setDrawingCacheEnabled(true);
				Bitmap mapBitmap = mapView.getDrawingCache();
				// Copy the cache bitmap before the cache setting is restored, because the cache
				// bitmap belongs to the view. All drawing goes onto the copy.
				Bitmap mapBitmap2 = Bitmap.createBitmap(mapBitmap);
				mapView.setDrawingCacheEnabled(drawingCacheWasEnabled);
				Canvas canvas = new Canvas(mapBitmap2);
				final int textSizeScaled = NavFormat.multiplyRound(12, density);
				final int lineSizeScaled = NavFormat.multiplyRound(1, density);
				Paint black = new Paint(Paint.ANTI_ALIAS_FLAG);
				black.setColor(Color.parseColor("#000000"));
				black.setTextAlign(Paint.Align.LEFT);
				black.setTextSize(textSizeScaled);
				Paint white = new Paint(black);
				white.setColor(Color.parseColor("#CCFFFFFF"));
				white.setStrokeWidth(lineSizeScaled);
				String newLineCharacter = "\n";
				String copyrightText = ((TextView) findViewById(R.id.mapcopyright)).getText().toString();
				String[] cText = copyrightText.split(newLineCharacter);
				Rect bounds = new Rect();
				int padding = textSizeScaled / 3;

				// Find the longest copyright line to measure
				int maxLength = 0;
				for (String line : cText) {
					if (line.length() > maxLength) {
						maxLength = line.length();
					}
				}
				// Worked size at density 2: text 24 px and padding 8. With two lines of bound
				// height 18, h = 36 + 16 + 16 = 68. The line baselines are 32 and 64.
				white.getTextBounds(copyrightText, 0, maxLength, bounds);
				int w = (bounds.width()) + padding * 2;
				int h = (bounds.height() * cText.length) + (cText.length * padding) + padding * 2;

				Bitmap textbmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas2 = new Canvas(textbmp);
				Paint p = new Paint();
				p.setColor(Color.parseColor("#A0FFFFFF"));
				p.setStyle(Paint.Style.FILL);
				canvas2.drawPaint(p);

				int yTextPosition = textSizeScaled + padding;
				for (String line : cText) {
					canvas2.drawText(line, padding, yTextPosition, black);
					yTextPosition += textSizeScaled + padding;
				}

				canvas.drawBitmap(textbmp, mapBitmap2.getWidth() - textbmp.getWidth(),
						mapBitmap2.getHeight() - textbmp.getHeight(), null);

				// Watermark in the top-left corner
				Rect textBounds = new Rect();
				String watermarkText = "Created by " + getString(R.string.app_name) + " - mapapp.example";
				white.getTextBounds(watermarkText, 0, watermarkText.length(), textBounds);
				int w2 = textBounds.width() + padding * 2;
				int h2 = textBounds.height() + padding + padding * 2;

				Bitmap textbmp2 = Bitmap.createBitmap(w2, h2, Bitmap.Config.ARGB_8888);
				Canvas canvas3 = new Canvas(textbmp2);
				canvas3.drawPaint(p);
				canvas3.drawText(watermarkText, padding, textSizeScaled + padding, black);
				canvas.drawBitmap(textbmp2, 0, 0, null);

				result = PhotoUtils.saveScreenshot(this, mapBitmap2);
				if (!result.equals("")) {
					if (!schemename) {
						showMessage(String.format(getString(R.string.T_Screenshot_saved_as), result));
					}
				} else {
					if (!schemename) {
						showMessage(
								getString(R.string.T_Could_not_save_screenshot));
					}
				}
			} catch (Exception ex) {
				if (!schemename) {
					showMessage(
							getString(R.string.T_Could_not_save_screenshot));
				}
			}
			if (schemename) {
				finishWithScreenshot(result);
			}
		}

	}

	private void confirmDeleteTiles() {
		boolean atLeastOne = false;
		// mapSelected must be set. The confirmation only appears when at least one map is checked.
		for (int i=0;i< mapSelected.length;i++) {
			if (mapSelected[i]) {
				atLeastOne = true;
				break;
			}
		}	
		if (atLeastOne) {
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(
					this);
			confirmDialog.setTitle(R.string.D_T_OSM_Ask_Delete_Tiles_from_Cache);
			confirmDialog.setMessage(R.string.D_M_OSM_Ask_Delete_Tiles_from_Cache);
			confirmDialog.setPositiveButton(R.string.OK,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							loadSelectedMaps();
						}
					});
			confirmDialog.setNegativeButton(R.string.Cancel, null);
			confirmDialog.show();
		} else {
			showMessage(getString(R.string.T_map_OSM_no_maps_selected));
		}
	}

	private void resetView() {
		startCacheScan();
	}

	private void loadDestinations2(boolean addOnly) {

		final MarkerOverlay infoOverlay;
		SQLiteDatabase dbl = null;
		Cursor rs = null;
		infoOverlay = new MarkerOverlay(markerDrawable);
		if (useExternalDb) {
			// The external database is opened read-write and closed in finally. The application
			// database is shared, so it is left open.
			dbl = SQLiteDatabase.openDatabase(externalDbPath, null,
					SQLiteDatabase.OPEN_READWRITE);
		} else {
			dbl = ((App) getApplication()).getDatabase().getReadableDatabase();
		}
		if (dbl != null) {
			dbl.beginTransaction();
			try {
				// Only trip row 1 is read. A dst_id of 0 or less clears the destination and
				// centerPoint. If the row is missing, the previous destinationId is kept.
				rs = dbl.rawQuery("SELECT dst_id FROM trip WHERE id=" + 1
						+ " LIMIT 1", null);
				if (rs.moveToFirst()) {
					if (rs.getInt(rs.getColumnIndex("dst_id")) > 0) {
						destinationId = rs.getInt(rs.getColumnIndex("dst_id"));
					} else {
						destinationId = 0;
						centerPoint = null;
					}
				}
				rs.close();
				// Rows come newest id first, so destinationName ends up holding the name of the
				// lowest id.
				rs = dbl.rawQuery("SELECT * FROM destinations ORDER BY id DESC",
						null);
				if (rs.moveToFirst()) {
					do {
						destinationName = rs.getString(rs
								.getColumnIndex("name"));
						b.c.f.e geopoint = new b.c.f.e(rs.getDouble(rs.getColumnIndex("lat")),
										   				rs.getDouble(rs.getColumnIndex("lng")));
						if (destinationId > 0) {
							if (rs.getInt(rs.getColumnIndex("id")) == destinationId) {
								centerPoint = geopoint;			
							}
						}
						// replayPoint is only set while display options are hidden and a focus id
						// is set.
						if (displayOptionsHidden) {
							if (destinationFocus > 0) {
								if (rs.getInt(rs.getColumnIndex("id")) == destinationFocus) {
									replayPoint = geopoint;			
								}
							}
						}
						DestinationItem marker = new DestinationItem(geopoint, -1,
										   6, "", "",
												destinationName, "", -1, rs.getInt(rs.getColumnIndex("id")), "");
						infoOverlay.addItem(marker);
					} while (rs.moveToNext());
				}
				rs.close();
				dbl.setTransactionSuccessful();
			} catch (Exception ex) {
			} finally {
				dbl.endTransaction();
				if (useExternalDb) {
					dbl.close();
				}
			}
		}
		infoOverlay.refresh();
		// Append the line and marker overlays on first load, else replace them in their slots
		if (addOnly || 
			(destinationOverlayIndex< 0) || (lastPointIndex< 0) ||  
			(destinationOverlayIndex > mapView.getOverlays().size()-1) ||
			(lastPointIndex > mapView.getOverlays().size()-1)) {
			mapView.getOverlays().add(new LineOverlay());
			lastPointIndex= mapView.getOverlays().size()-1;
			mapView.getOverlays().add(infoOverlay);
			destinationOverlayIndex = (mapView.getOverlays().size()-1);
		} else {
			// Remove the destination overlay before the line overlay. When both were appended
			// together the destination overlay has the higher index, so removing it first leaves
			// lastPointIndex pointing at the line overlay.
			mapView.getOverlays().remove(destinationOverlayIndex);
			mapView.getOverlays().remove(lastPointIndex);
			// Re-insert the line overlay first, at the lower index, so the destination overlay
			// lands back in destinationOverlayIndex. Reversing this order would shift one of the
			// stored slots.
			mapView.getOverlays().add(lastPointIndex, new LineOverlay());
			mapView.getOverlays().add(destinationOverlayIndex, infoOverlay);
		}
		mapView.invalidate();
		updateInfoVisibility();
	}
	
	public void toggleTracking () {
		// The new state is stored before the service is told. The service is only started or sent
		// the tracking_off broadcast while followLocation2 is set.
		trackingOn = !trackingOn;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditorPrefuse = settings.edit();
		prefEditorPrefuse.putBoolean("tracking_on", trackingOn);
		prefEditorPrefuse.commit();
		updateTrackingUi();
		if (followLocation2) {
			if (trackingOn) {
				startLoggingService("TrackingOn");
				showMessage(getString(R.string.T_Switch_tracking_on ));
			} else {
				Intent intent = new Intent(
						"ldl_bc-to-gpsservice");
				intent.putExtra("request", "tracking_off");
				sendBroadcast(intent);
				showMessage(getString(R.string.T_Switch_tracking_off ));
			}
		}
	}
	
	private void confirmCancelWaypoint() {
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
		confirmDialog.setTitle(R.string.D_T_Cancel_Waypoint);
		confirmDialog.setMessage(R.string.D_M_Cancel_Waypoint);
		confirmDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				cancelWaypoint();
			}
		});
		confirmDialog.setNegativeButton(R.string.Cancel, null);
		confirmDialog.show();
	}
	
	private void openMapSettings() {
		FreeVersionDialogs.addTripDestinations(1, this);
	}

	private void selectMapSource(int index) {
		String sourceName = "";
		// Element 0 of the chosen source entry is the name stored under OSMcurrentMapSource before
		// the tile sources are rebuilt.
		sourceName = ((String[]) TileSources.getSourceNames().get(index))[0];
		mapName = sourceName;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor prefEditorPrefuse = settings.edit();
		prefEditorPrefuse.putString("OSMcurrentMapSource", mapName);
		prefEditorPrefuse.commit();
		rebuildTileSources(false);
	}
	
	private void startPositionWait(boolean centerOnCurrentPosition){	
        if (boundingBox != null) {
    		mapView.setMaxZoomLevel(restrictedMaxZoom);
    		// The max zoom is capped at restrictedMaxZoom only for this call and then restored to
    		// maxZoom. The 50 px padding is scaled by density. Without a bounding box nothing is
    		// done and the fit stays pending.
    		mapView.a(boundingBox,centerOnCurrentPosition,NavFormat.multiplyRound(50.0F,density));
    		mapView.setMaxZoomLevel(maxZoom);
    		boundsFitPending = false;
    		boundsFitted = true;
    	}
	}

	private void setTileExpirationDays(int days) {
		final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = settings.edit();
		editor.putInt("addOsmMapTileExpirationDays", days);
		editor.commit();
		// Days become milliseconds, e.g. 7 days is 7*24*60*60*1000 = 604,800,000.
		b.c.b.a_2.a().a(days * 24 * 60 * 60 * 1000);	
		showMessage(getString(R.string.T_map_OSM_extended_expiration_time_set));
	} 
	
	private void centerOn2(b.c.a.a_2 agpt) {
		mapView.getController().b(agpt);				
	}
	
	public void showDestinationDialog(final int dstIndex, final b.c.a.a_2 dstPoint, String dstName) {
		if (!dialogBusy) {
			AlertDialog.Builder alertDialog= new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.D_T_destination)+": " + dstName);
		    alertDialog.setPositiveButton(R.string.OK, null);
		    // With an external database, or while dialogShown is set, only the OK button is
		    // offered. Otherwise the neutral button loads this destination, or removes it if it is
		    // already the current one.
		    if (!useExternalDb) {
			    if (!dialogShown) {
			    	if (dstIndex!= destinationId) {
			    		alertDialog.setNeutralButton(getString(R.string.Load), new DialogInterface.OnClickListener(){
			    			public void onClick(DialogInterface dialog, int which) {
			    				setDestination(dstIndex, dstPoint);	      
			    			} 
				    	});
			    	} else {
			    		alertDialog.setNeutralButton(getString(R.string.Remove), 
				    			new DialogInterface.OnClickListener(){
				    				public void onClick(DialogInterface dialog, int which) {
				    					resetDestination();     
				    				} 
					    	});
			    	}
			    	alertDialog.setNegativeButton(R.string.Delete, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							deleteDestination(dstIndex);
						}
					});
			    }
		    }
		    String msg = describePoint(dstPoint, true);
		    String destinationInfo = getDestinationInfo(dstIndex);
		    // Extra info is appended under a separator only if it is not blank.
		    if (!destinationInfo.trim().equals("")) {
		    	msg += "\n--------------------\n"+destinationInfo;
		    }  
		    LayoutInflater factory = LayoutInflater.from(this);
		    final View textEntryView = factory.inflate(R.layout.mapdialog, null);
		    ((TextView) textEntryView.findViewById(R.id.text)).setText(msg);
		    AlertDialog dlg = alertDialog.create();
		    dlg.setView(textEntryView,0, getResources().getInteger(R.integer.Alert_dialog_custom_view_margin_top), 0, 0);
		    dlg.show();
		}
	}
	
	private void requestLocation(int aSailingMode, int anAccuracyCode) {
		b.c.e.m.r lh = new b.c.e.m.r(getApplicationContext());
		// Reporting and the refresh scheduled after 5000 ms only happen when lh.a() returns true.
		if (lh.a()) {
			UsageTracker.startReport(getApplicationContext(), aSailingMode, anAccuracyCode, sailingMode, 1);
			refreshHandler.postDelayed(refreshAction, 5000);		
		}
	}

	private void showMessage(String aMessage) {
		Toast toast = Toast.makeText(this, aMessage,
				Toast.LENGTH_LONG);
		toast.show();	
	}
	
	private void setTrackingHintShown(boolean dontShowAgain) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor prefEditor = settings.edit();
    	if (dontShowAgain) {
        	// The hint flag is stored as the string "yes" or "no", not as a boolean.
        	prefEditor.putString("showTrackingHint", "no");
    	} else {
        	prefEditor.putString("showTrackingHint", "yes");
    	}
    	prefEditor.commit();
	}

	private Handler handler = new Handler();
	
	private void cancelDeleteTask() {
		if (clearDataTask != null) {
			// Only a running task is cancelled. A pending or finished task is left as is.
			if (clearDataTask.getStatus() == AsyncTask.Status.RUNNING) {
				clearDataTask.cancel(true);
			}
		}
	}
	
	private void onStoragePathChanged(String filename) {
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor prefEditorPrefuse = settings.edit();
		// The new path is saved before the dialog appears, so it stays stored even on Cancel. OK
		// closes the activity.
		prefEditorPrefuse.putString("OSMtilesStorageBasePath", filename);
		prefEditorPrefuse.commit();
    	final AlertDialog.Builder offlineDialog = new AlertDialog.Builder(this);
    	offlineDialog.setTitle(R.string.D_T_OSM_Tiles_Storage_Change);
    	offlineDialog.setMessage(R.string.D_M_OSM_Tiles_Storage_Change);
    	offlineDialog.setPositiveButton(R.string.OK,
    			new DialogInterface.OnClickListener() {

    				public void onClick(DialogInterface dialog, int which) {
    					finish();
    				}
    			});
    	offlineDialog.setNegativeButton(R.string.Cancel, null);
    	offlineDialog.show();
	}

	private void cancelScanTask() {
		if (cacheTask != null) {
			// Only a running scan is cancelled. A pending or finished scan is left as is.
			if (cacheTask.getStatus() == AsyncTask.Status.RUNNING) {
				cacheTask.cancel(true);
			}
		}
	}
	
	/**
	 * Kept in a field so the same Runnable can be posted and removed again on refreshHandler.
	 */
	public final Runnable refreshAction = new Runnable() {
		public void run() {
			noOpReset();
		};
	};

	private void showExpirationDialog(int previousDays) {
		AlertDialog.Builder setExpirationDialog = new AlertDialog.Builder(
				this);
		setExpirationDialog.setTitle(R.string.D_T_map_OSM_Additional_Tile_Expiration_Days);
		final EditText inputDays = new EditText(this);
		inputDays.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		// The signed, three-character field allows -99 to 999. Empty or unparsable input becomes 0
		// in the OK handler.
		inputDays.setFilters(new InputFilter[] { new InputFilter.LengthFilter(3) });
		inputDays.setGravity(Gravity.CENTER);
		inputDays.setText(String.valueOf(previousDays));
		inputDays.setSelection(inputDays.getText().length());
		setExpirationDialog.setView(inputDays);
		inputDays.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputMethodManager imm = (InputMethodManager) v.getContext()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
							InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}

		});
		setExpirationDialog.setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						int days = 0;
						try {
							days = Integer.parseInt(inputDays.getText()
									.toString());
						} catch (Exception ex) {
						}
						setTileExpirationDays(days);
						dialog.dismiss();
					}
				});
		setExpirationDialog.setNegativeButton(R.string.Cancel, null);
		setExpirationDialog.show();
	}
	
	private void setPositionHintShown(boolean dontShowAgain) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor prefEditor = settings.edit();
    	if (dontShowAgain) {
        	prefEditor.putString("mapShowCurrentPositionHint", "no");
    	} else {
        	prefEditor.putString("mapShowCurrentPositionHint", "yes");
    	}
    	prefEditor.commit();
	}

	private void setLastMapView(boolean classic) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor prefEditor = settings.edit();
    	if (classic) {
        	// 0 marks the classic map view, and 1 marks this one.
        	prefEditor.putInt("lastMapView",0);
    	} else {
        	prefEditor.putInt("lastMapView",1);    		
    	}
    	prefEditor.commit();
	}
	
	public String getDestinationInfo(int destinationId) {
		return TripDatabase.getDestinationDesc(((App) getApplication()).getDatabase()
				.getReadableDatabase(), destinationId);
	}
	
	/**
	 * PopupMenu needs API 11. The listener is attached after show, which is still before any item
	 * can be tapped.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showPopupMenu(View showAt) {
		PopupMenu mymenu = new PopupMenu(this, showAt);
		populateMenu(mymenu.getMenu());
		noOpInit();
		mymenu.show();
		mymenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem arg0) {
				return handleMenuAction(arg0.getItemId());
			}
		});

	}	
	
}
