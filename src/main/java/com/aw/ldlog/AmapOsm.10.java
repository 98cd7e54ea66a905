package com.aw.ldlog;
import android.app.Activity;
import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;

import org.osmdroid.views.MapView;

public class AmapOsm extends Activity implements LocationListener {

	private boolean busy = false;
	private int defaultZoom = 14;
	private int utcOffset = -7;
	private int freeDestinationLimit = 5;
	private int countOffsetY = 17;
	private int isLocationAvailable = 1;
	private int accuracyThreshold = 10;
	private int maxZoomLevel = 12;
	private int maxZoom2 = 16;
	private int counterX = 1;
	private int counterY = 1;
	private int groupOffsetX = 13;
	private int dialogPadding = 24;
	private int bearingThreshold = 45;
	private int destinationIconSize = 13;
	private int currentIconSize = 24;
	private boolean dialogBusy = false;
	private int cacheZoom = 0;
	private int destinationId = 0;
	private boolean sailingMode = false;
	private boolean hideLowZoomA = false;
	private boolean hideLabels = false;
	private boolean hideAllWp = false;
	private boolean hideDetails = false;
	private boolean hideAccRadius = false;
	private boolean displayPhotosAlways = false;
	private boolean hidePhotos = false;
	private boolean hideTrackPath = false;
	private boolean hideDestinations = false;
	private boolean longPressPending = false; // used to check if a long press was initiated
	private float densityScale = 1;
	private String overrideLabel = "";
	int markerCenterX = 0, activePointCenterX = 0, destinationCenterX = 0;
	private TextView infoView;

	private Paint trackPaint;
	private Paint strokePaint;
	private Paint halfWhitePaint;
	private Paint routeLineStrokePaint;
	private Paint radiusPaint;
	private Paint radiusHaloPaint;
	private Paint blackTextPaint;
	private Paint labelStrokePaint;
	private Paint radiusLabelPaint;
	private Paint greyTextPaint;
	private Paint locationCirclePaint;
	private Paint blueFillPaint;

	private Bitmap pointBitmap;
	private Bitmap activePointBitmap;
	private Bitmap destinationBitmap;
	private Bitmap currentBitmap;
	private Bitmap arrowBitmap;

	private int routeColor;
	private int colorHighlight;
	private int colorAlt;

	private Handler handler = new Handler();
	private b.c.a.a_2 downCenter;
	private b.c.a.a_2 startPoint;

	private int dbRowCount = 0;

	private b.c.a.a_2 centerPoint;
	private Point lastPoint2 = new Point();
	private b.c.a.a_2 currentFix2;

	private boolean followLocation = false;
	private int firstNewPointId = 0;
	private int currentZoom2 = 0;
	private boolean mapInfoVisible = false;
	private boolean firstResume = true;
	private boolean firstFixReceived = false;
	private b.c.f.e currentFix = null;
	private boolean boundsFitted = false;
	private boolean boundsFitPending = false;
	private float accuracy = 0;
	public ProgressBar progressBar;
	boolean dialogShown = false;

	private AlertDialog alertDialog;
	private LocationManager locationManager;

	/** Runs after a long press on the map */
	public final Runnable longPressAction = new Runnable() {
		@Override
		public void run() {
			// The long press fires only if the map center is unchanged since the finger went down,
			// so a drag cancels it. The isFinishing() check keeps the info from opening while the
			// activity is closing.
			if (!isFinishing() && downCenter.equals(mapView.getMapCenter())) {
				showPositionInfo();
			}
			longPressPending = false;
		}
	};

	private Handler refreshHandler = new Handler();
	public final Runnable refreshAction = new Runnable() {
		@Override
		public void run() {
			noOpReset();
		}
	};

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public class MarkerOverlay extends org.osmdroid.views.f.c<org.osmdroid.views.f.e> {

		private ArrayList<DestinationItem> items = new ArrayList<DestinationItem>();
		private ArrayList<Integer> visibleIndices = new ArrayList<Integer>(); // Point indices for visible items (only these will be checked for touch)
		private ArrayList<Integer> labelIndices = new ArrayList<Integer>(); // Point indices for visible items that can display a label

		public MarkerOverlay(Drawable defaultMarker) {
			super(defaultMarker);
		}

		@Override
		protected org.osmdroid.views.f.e b(int i) {
			return items.get(i);
		}

		@Override
		public int f() {
			return items.size();
		}

		/** (Re)Synchronize overlays after list changes */
		public void refresh() {
			e();
		}

		/** Check if a point should be visible at the given color and zoom level */
		private boolean isVisibleAtZoom(int color, int zoomLevelDouble) {

			// && binds tighter than ||. hideLowZoomA hides colors up to 1, hideAllWp hides colors
			// up to 2, and hideDestinations hides color 6.
			if (hideLowZoomA && color <= 1 || hideAllWp && color <= 2 || hideDestinations && color == 6) {
				return false;
			}

			// The zoom cutoffs add up. Below zoom 9 only color 2 and above is shown, below 7 only
			// 3 and above, below 5 only 4 and above. For example, at zoom 6 color 3 is shown and
			// color 2 is hidden.
			if (zoomLevelDouble < 9) {
				if (color < 2)
					return false;
			}

			if (zoomLevelDouble < 7) {
				if (color < 3)
					return false;
			}

			if (zoomLevelDouble < 5) {
				if (color < 4)
					return false;
			}

			return true;

		}

		@Override
		public void a(Canvas canvas, MapView mapView, boolean shadow) {

			if (shadow) {
				return;
			}

			// The zoom is truncated, so 13.9 counts as 13, and accuracy circles first appear at
			// zoom 14.
			int zoom = (int) mapView.getZoomLevelDouble();

			Point screenPoint = new Point(-1, -1); // Create at every draw
			Point lastPoint = new Point(-1, -1);

			// Both lists are rebuilt on every draw. The tap handler reads visibleIndices from the
			// last draw, so only items actually drawn can be tapped.
			visibleIndices = new ArrayList<Integer>(); // Re-created on each draw
			labelIndices = new ArrayList<Integer>(); // Re-created on each draw

			canvas.save();

			for (int i = 0; i < items.size(); i++) { // Items in main list

				DestinationItem destinationItem = items.get(i);
				if (isVisibleAtZoom(destinationItem.getColor(), zoom) && isOnScreen(destinationItem.b())) {
					mapView.getProjection_2().a(destinationItem.b(), screenPoint);
					// Speed it up, only draw points that are more than x pixels from previous point
					if (destinationItem.getColor() > 1 // display all custom markers
							|| Math.abs(Math.abs(screenPoint.x) - Math.abs(lastPoint.x)) > accuracyThreshold
							|| Math.abs(Math.abs(screenPoint.y) - Math.abs(lastPoint.y)) > accuracyThreshold) {

						// Draw accuracy - greater than 13
						if (!hideAccRadius && zoom > 13 && destinationItem.getAccuracy() > 0) {
							// The accuracy in metres is converted to pixels by the projection and
							// then scaled by densityScale.
							float accuracyRadius = mapView.getProjection_2().a((float) destinationItem.getAccuracy()) * densityScale;
							canvas.drawCircle(screenPoint.x, screenPoint.y, accuracyRadius, radiusHaloPaint);
							canvas.drawCircle(screenPoint.x, screenPoint.y, accuracyRadius, radiusPaint);
						}

						if (destinationItem.getColor() == 1) {
							canvas.drawBitmap(pointBitmap, screenPoint.x - markerCenterX, screenPoint.y - markerCenterX, null);
						} else {
							if (destinationItem.getColor() == 6) { // Destination
								canvas.drawBitmap(destinationBitmap, screenPoint.x - destinationCenterX, screenPoint.y - destinationCenterX, null);
							} else {
								canvas.drawBitmap(activePointBitmap, screenPoint.x - activePointCenterX, screenPoint.y - activePointCenterX, null);
							}
						}

						visibleIndices.add(i);

						// Labels are gathered here and drawn in a second pass, so text lies above
						// every marker.
						if (hasLabelAtZoom(destinationItem.getColor(), zoom)) { // display appropriate labels
							labelIndices.add(i);
						}
						// Only drawn points move lastPoint, so spacing is measured from the last
						// drawn point, not the last one checked.
						lastPoint.x = screenPoint.x; // set really drawn points as last
						lastPoint.y = screenPoint.y;
					}
				}
			}

			for (int i = 0; i < labelIndices.size(); i++) {

				DestinationItem destinationItem = items.get(labelIndices.get(i));
				mapView.getProjection_2().a(destinationItem.b(), screenPoint);
				// getTags() is null when the item was built with an empty tag string.
				if (destinationItem.getColor() > 1 && destinationItem.getTags() != null) { // Point Group - Marker is photo

					if (!hidePhotos && (displayPhotosAlways || zoom > 15)) {
						ArrayList<String> tags = destinationItem.getTags();
						// Tag j is placed at y + dialogPadding + (size-1-j)*bearingThreshold. With
						// 3 tags this gives offsets 24, 69 and 114, and tag 0 is drawn last so it
						// lies on top.
						for (int j = tags.size() - 1; j >= 0; j--) { // Draw last photo first so first will be on top
							canvas.drawBitmap(loadIcon(tags.get(j)), screenPoint.x + groupOffsetX, screenPoint.y + dialogPadding + ((tags.size() - 1 - j) * bearingThreshold), null);
						}
					} else {
						if (!hideDetails) {
							canvas.drawBitmap(arrowBitmap, screenPoint.x + destinationIconSize, screenPoint.y + currentIconSize, null);
						}
					}

				}

				// Draw text
				if (!destinationItem.getAddress().equals("")) {
					String addressText = destinationItem.getAddress();
					// The shorter label is used only for color 4, below zoom 4, and only when
					// overrideLabel is not empty.
					if (destinationItem.getColor() == 4 && zoom < 4 && !overrideLabel.equals("")) { // Use shorter label
						addressText = overrideLabel;
					}
					// Labels sit defaultZoom (14) px right of the point. The address is at y-7,
					// the note at y+5 and the details at y+17.
					canvas.drawText(addressText, screenPoint.x + defaultZoom, screenPoint.y + utcOffset, blackTextPaint);
					canvas.drawText(addressText, screenPoint.x + defaultZoom, screenPoint.y + utcOffset, labelStrokePaint);
				}

				// This reads as !hideLabels || (color > 1 && !hideDetails), so hideLabels leaves
				// colored items' notes visible unless hideDetails is also set.
				if (!destinationItem.getNote().equals("") && (!hideLabels || destinationItem.getColor() > 1 && !hideDetails)) {

					canvas.drawText(destinationItem.getNote(), screenPoint.x + defaultZoom, screenPoint.y + freeDestinationLimit, blackTextPaint);
					// With negative accuracy, only destinations (color 6) get a second pass. The
					// one whose group equals destinationId uses labelStrokePaint, and the others
					// use greyTextPaint.
					if (destinationItem.getAccuracy() >= 0) {
						canvas.drawText(destinationItem.getNote(), screenPoint.x + defaultZoom, screenPoint.y + freeDestinationLimit, radiusLabelPaint);
					} else {
						if (destinationItem.getColor() == 6) { // Destination
							if (destinationItem.getGroup() == destinationId) { // Active
								canvas.drawText(destinationItem.getNote(), screenPoint.x + defaultZoom, screenPoint.y + freeDestinationLimit, labelStrokePaint);
							} else {
								canvas.drawText(destinationItem.getNote(), screenPoint.x + defaultZoom, screenPoint.y + freeDestinationLimit, greyTextPaint);
							}
						}
					}
				}

				// Detailed data only when above normal color
				if (destinationItem.getColor() > 1 && !destinationItem.d().equals("") && !hideDetails) {
					canvas.drawText(destinationItem.d(), screenPoint.x + defaultZoom, screenPoint.y + countOffsetY, blackTextPaint);
					canvas.drawText(destinationItem.d(), screenPoint.x + defaultZoom, screenPoint.y + countOffsetY, labelStrokePaint);
				}
			}
			canvas.restore();
		}

		@Override
		public boolean f(MotionEvent event, MapView mapView) { // Tap

			final Point touchPoint = new Point(-1, -1);
			final Point screenPoint = new Point(-1, -1);

			b.c.a.a_2 tap = mapView.getProjection_2().a((int) event.getX(), (int) event.getY());
			if (isOnScreen(tap)) {

				int zoom = (int) mapView.getZoomLevelDouble();

				// The loop goes in reverse draw order, so the item on top wins when markers
				// overlap.
				for (int i = visibleIndices.size() - 1; i >= 0; i--) { // Check from last point to first (last drawn is on top)

					// An exception for one item is swallowed, and the next candidate is still
					// checked.
					try {

						DestinationItem mapItem = items.get(visibleIndices.get(i));
						if (isVisibleAtZoom(mapItem.getColor(), zoom)) {

							mapView.getProjection_2().a(tap, touchPoint); // Touch point
							mapView.getProjection_2().a(mapItem.b(), screenPoint); // Item point

							// Reads as (color > 1 && within ±maxZoom2 = 16 px) || within
							// ±maxZoomLevel = 12 px. The bounds are strict, so colored items get
							// the larger hit box.
							if (mapItem.getColor() > 1 && (touchPoint.x + maxZoom2 > screenPoint.x && touchPoint.x - maxZoom2 < screenPoint.x && touchPoint.y + maxZoom2 > screenPoint.y && touchPoint.y - maxZoom2 < screenPoint.y) || (touchPoint.x + maxZoomLevel > screenPoint.x && touchPoint.x - maxZoomLevel < screenPoint.x && touchPoint.y + maxZoomLevel > screenPoint.y && touchPoint.y - maxZoomLevel < screenPoint.y)) {

								boolean group = false;

								if (mapItem.getColor() > 1) {
									group = true;
								}

								// getIndex() returns the radius given to the constructor. A
								// negative value sends the tap to the destination dialog.
								if (mapItem.getIndex() >= 0) {
									showMapDialog(mapItem.b(), mapItem.getIndex(), mapItem.getGroup(), mapItem.d(), mapItem.c(), group);
								} else { // Destination
									showDestinationDialog(mapItem.getGroup(), mapItem.b(), mapItem.getNote());
								}

								// Returning true consumes the tap, so only one dialog opens.
								return true;
							}
						}
					} catch (Exception e) {

					}
				}
			}

			return false;
		}

		@Override
		public boolean a(int i, int i1, Point point, b.c.a.c mapView) {
			return false;
		}

		/** Add a marker to the overlay */
		public void addItem(DestinationItem item) {
			items.add(item);
		}

		/** Check if a point should be labeled at specific color and zoom levels */
		private boolean hasLabelAtZoom(int color, int zoom) {

			if (hideLowZoomA && color <= 1 || hideAllWp && color <= 2 || hideDestinations && color == 6) {
				return false;
			}

			if (zoom < 10) {
				if (color < 2)
					return false;
			}

			if (zoom < 8) {
				if (color < 3 || color == 6)
					return false;
			}

			if (zoom < 6) {
				if (color < 4)
					return false;
			}

			if (zoom < 4) {
				if (color < 5)
					return false;
			}

			return true;
		}
	}

	public class DestinationItem extends org.osmdroid.views.f.e {

		private ArrayList<String> tags = null;
		private String address;
		private String note;
		private int accuracy;
		private int color;
		private int radius;
		private int index; // Group, destination id

		public DestinationItem(b.c.f.e location, int accuracy2, int color, String title, String address, String note, String date, int radius, int index, String tag) {
			super(title, date, location);
			this.address = address;
			this.note = note;
			this.accuracy = accuracy2;
			this.color = color;
			this.radius = radius;
			this.index = index;

			// The tag list splits on commas and drops the spaces around them, so "a , b,c" gives
			// [a, b, c]. tag must not be null, and an empty tag leaves tags null.
			if (!tag.equals("")) {
				this.tags = new ArrayList<String>(Arrays.asList(tag.split("\\s*,\\s*")));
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

		/** Group, destination id */
		public int getGroup() {
			return index;
		}

		public int getColor() {
			return color;
		}
	}

	/** Generate track polyline */
	class TrackOverlay extends org.osmdroid.views.f.d {

		/* Geopoints */
		private ArrayList<b.c.f.e> points = new ArrayList<b.c.f.e>();
		/* Weight of each point */
		private ArrayList<Integer> weights = new ArrayList<Integer>();
		/**
		 * These are copies taken when the overlay is built. strokePaint and trackPaint must be set
		 * up before that, and later changes to them are not seen here.
		 */
		private Paint linePaint = new Paint(strokePaint);
		private Paint lineHaloPaint = new Paint(trackPaint);

		public TrackOverlay() {
			super();
		}

		/** Draw tracks */
		@Override
		public void a(Canvas canvas, MapView mapView, boolean shadow) {

			if (shadow) {
				return;
			}

			final Point screenPoint = new Point(-1, -1);
			int itemCount = points.size();
			int lastX = -1, lastY = -1;

			// The color is reset on every draw because sailing mode changes it partway through the
			// loop.
			if (sailingMode) {
				linePaint.setColor(colorAlt);
			} else {
				linePaint.setColor(routeColor); // Default.
			}

			canvas.save();

			for (int i = 0; i < itemCount; i++) {

				mapView.getProjection_2().a(points.get(i), screenPoint);

				int x = screenPoint.x;
				int y = screenPoint.y;

				// With hideTrackPath set, points of weight 0 are skipped and the line joins the
				// remaining points.
				if (!hideTrackPath || weights.get(i) > 0) {
					// A segment is drawn when the point moved more than 10 px on an axis, when its
					// weight is above 1, or when it is the final point, so the track always
					// reaches its end.
					if (Math.abs(Math.abs(lastX) - Math.abs(x)) > accuracyThreshold || Math.abs(Math.abs(lastY) - Math.abs(y)) > accuracyThreshold || weights.get(i) > 1
							|| i == itemCount - 1) { // Last point, draw the line to that point
						if (i > 0) { // If there is something before
							canvas.drawLine(lastX, lastY, x, y, lineHaloPaint);
							canvas.drawLine(lastX, lastY, x, y, linePaint);
						}
						lastX = x;
						lastY = y;
					}
				}
				// The color changes after the segment to this point is drawn, so it applies to
				// later segments until the next point of weight above 1. Weight 3 and up uses the
				// highlight color, and weight 2 uses the alternate color.
				if (sailingMode && weights.get(i) > 1) {
					if (weights.get(i) > 2) {
						linePaint.setColor(colorHighlight); // Highlight
					} else {
						linePaint.setColor(colorAlt);
					}
				}
			}
			canvas.restore();
		}

		/** Add a track point */
		public void addPoint(b.c.f.e point, int weight) {
			points.add(point);
			weights.add(weight);
		}

	}

	/** Draw a line to the destination */
	class LineOverlay extends org.osmdroid.views.f.d {

		public LineOverlay() {
			super();
		}

		@Override
		public void a(Canvas canvas, MapView mapView, boolean shadow) {

			if (shadow) {
				return;
			}

			// The line starts from currentFix when present and otherwise from currentFix2, and
			// ends at centerPoint.
			if (!hideDestinations && centerPoint != null && (currentFix2 != null || currentFix != null)) {

				Point startPoint = new Point();
				Point screenPoint = new Point();

				canvas.save();

				if (currentFix != null) {
					mapView.getProjection_2().a(currentFix, startPoint);
				} else {
					mapView.getProjection_2().a(currentFix2, startPoint);
				}

				mapView.getProjection_2().a(centerPoint, screenPoint);

				// Main line
				canvas.drawLine(startPoint.x, startPoint.y, screenPoint.x, screenPoint.y, halfWhitePaint);
				canvas.drawLine(startPoint.x, startPoint.y, screenPoint.x, screenPoint.y, routeLineStrokePaint);

				canvas.restore();
			}
		}
	}

	/** Draw location icon on top */
	class LocationOverlay extends org.osmdroid.views.f.d {

		public LocationOverlay() {
			super();
		}

		@Override
		public void a(Canvas canvas, MapView mapView, boolean shadow) {

			if (shadow) {
				return;
			}

			// The icon is drawn only after a first fix. The accuracy circle appears only above
			// zoom 13 and only when accuracy is positive.
			if (firstFixReceived && currentFix != null) {

				canvas.save();

				int zoom = (int) mapView.getZoomLevelDouble();

				Point screenPoint = new Point(-1, -1); // Create at every draw

				mapView.getProjection_2().a(currentFix, screenPoint);

				if (zoom > 13 && accuracy > 0) {
					float accuracyRadius = mapView.getProjection_2().a(accuracy) * densityScale;
					canvas.drawCircle(screenPoint.x, screenPoint.y, accuracyRadius, blueFillPaint);
					canvas.drawCircle(screenPoint.x, screenPoint.y, accuracyRadius, locationCirclePaint);
				}

				canvas.drawBitmap(currentBitmap, screenPoint.x - activePointCenterX, screenPoint.y - activePointCenterX, null);

				canvas.restore();
			}
		}
	}

	public class ClearRouteTask extends AsyncTask<Integer, Integer, Integer> {

		private boolean clearAll = false;

		@Override
		protected Integer doInBackground(Integer... value) {

			// Stats are updated only for a positive cacheZoom. onPostExecute restarts the update
			// with 0 when clearAll is set, and with cacheZoom otherwise.
			if (cacheZoom > 0) {

				SQLiteDatabase db = ((App) getApplication()).getDatabase().getWritableDatabase();
				RouteDb.updateRouteStats(db, cacheZoom, sailingMode);
			}

			return 0;
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
		}

		private ClearRouteTask(boolean clearAllValue) {
			clearAll = clearAllValue;
		}

		@Override
		protected void onPostExecute(Integer value) {

			setProgressVisible(false);

			if (clearAll) {
				startUpdateTask(false, false, false, false, 0);
			} else {
				startUpdateTask(false, false, false, false, cacheZoom);
			}
		}

		@Override
		protected void onCancelled() {
		}

	}

	/** Deletes tiles from the map cache */
	public class DeleteCacheTask extends AsyncTask<Integer, Integer, Boolean> {

		String[] cachePaths;

		@Override
		protected Boolean doInBackground(Integer... value) {

			try {
				CacheManager cache = new CacheManager();
				boolean result = cache.deleteProviders(cachePaths);
				cache.close();
				return result;
			} catch (Exception e) {
			}
			return false;
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
			showMessage(getString(com.aw.ldlogFree.R.string.T_map_OSM_deleting_tiles_from_cache));
		}

		private DeleteCacheTask(String[] cachePathsValue) {
			cachePaths = cachePathsValue;
		}

		@Override
		protected void onPostExecute(Boolean cleared) {
			showMessage(getString(com.aw.ldlogFree.R.string.T_map_OSM_tiles_from_cache_deleted));
			setProgressVisible(false);
		}

		@Override
		protected void onCancelled() {
		}
	}

	/** Scans the map cache and passes the result to showDeleteMapsDialog() */
	public class CacheScanTask extends AsyncTask<Integer, Integer, String[]> {

		@Override
		protected String[] doInBackground(Integer... value) {

			try {
				CacheManager cache = new CacheManager();
				String[] cachePaths = cache.getProviders();
				cache.close();
				return cachePaths;
			} catch (Exception e) {
			}
			// On failure an empty array is returned, so showDeleteMapsDialog never gets null from
			// here.
			return new String[0];
		}

		@Override
		protected void onPreExecute() {
			setProgressVisible(true);
			showMessage(getString(com.aw.ldlogFree.R.string.T_map_OSM_scanning_cache));
		}

		private CacheScanTask() {
		}

		@Override
		protected void onPostExecute(String[] cachePaths) {
			showDeleteMapsDialog(cachePaths);
			setProgressVisible(false);
		}

		@Override
		protected void onCancelled() {
		}

	}

	public class MapTouchOverlay extends org.osmdroid.views.f.d {

		public MapTouchOverlay(MapView mapView) {
			super();
		}

		@Override
		public void a(Canvas canvas, MapView mapView, boolean shadow) {
			if (shadow) {
				return;
			}
			// The update runs on every draw, so zoom and scale follow pinch and animated zooms.
			updateZoomAndScale(false);
		}

		@Override
		public boolean h(MotionEvent e, MapView mapView) {

			// Action 0 is ACTION_DOWN, 1 is ACTION_UP and 2 is ACTION_MOVE.
			if (e.getAction() == 0) {

				// Keep track of where user pressed, to see if any movement happened. If they moved, don't continue with long press action
				downCenter = mapView.getMapCenter();

				// Tapped point
				startPoint = mapView.getProjection_2().a((int) e.getX(), (int) e.getY());
				longPressPending = true;
				dialogBusy = false;

				// The delay is the system long-press timeout, so the timing matches other views.
				handler.postDelayed(longPressAction, ViewConfiguration.getLongPressTimeout()); // Check if a long press was initiated
			}

			if (e.getAction() == 1) { // Lifted. Remove
				handler.removeCallbacks(longPressAction);
				longPressPending = false;
			}

			// Cancel if more than 1 pointer-finger, or map slighty moved
			if (longPressPending && (e.getPointerCount() > 1 || e.getAction() == 2 && !downCenter.equals(mapView.getMapCenter()))) {
				handler.removeCallbacks(longPressAction);
				boundsFitted = false;
				boundsFitPending = false;
				longPressPending = false;
			}

			// Returning false lets the map still pan and zoom on these events.
			return false;
		}
	}

}
