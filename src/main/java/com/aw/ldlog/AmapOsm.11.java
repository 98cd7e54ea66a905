package com.aw.ldlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Handler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osmdroid.views.MapView;

/**
 * Shows the trip routes from the trip database, or from an external file, as track and marker
 * overlays on an osmdroid map.
 */
public class AmapOsm extends Activity implements LocationListener {

    private MapView mapView;
    private b.c.a.a_2 endPoint;
    private b.c.a.a_2 lastPoint;
    private b.c.a.a_2 currentFix2;
    private b.c.a.a_2 centerPoint;
    private Drawable markerDrawable;
    private int routeColor;

    private double restrictedMaxZoom = 13;
    private double maxZoom = 19.99;
    private double minZoom = 2;
    private boolean zoomRestricted = false;

    private AlertDialog alertDialog;

    private boolean isTracking = false;
    private LocationManager locationManager;

    private int freeDestinationLimit = 5;
    private int tapGroups = 8;

    private int activeRouteId = 0;
    private int indexB = 0;
    private int distanceMode = 0;
    private int lastPointIndex = -1;
    private int destinationOverlayIndex = -1;

    private int datetimeUnit = 0;
    private boolean sailingMode = false;

    private boolean followLocation2 = false;
    private boolean hasRoute = false;
    private boolean displayOptionsHidden = false;
    private int destinationFocus = 0;
    private b.c.a.a_2 replayPoint = null;
    private String overrideLabel = "";
    private String databaseTitle = "";
    private int pendingCount = 0;
    private int dbRowCount = 0;

    private boolean followLocation = false;
    private int latestPhotoId = 0;
    private int firstNewPointId = 0;
    private int lastPointIndex2 = 0;
    private int currentZoom2 = 0;
    private int trackOverlayIndex = 0;
    private ArrayList<Integer> routeIds = new ArrayList<Integer>();
    private int overlayBaseIndex = -1;
    private boolean pendingTrackingUpdate = false;
    private boolean boundsFitPending = false;
    private boolean useExternalDb = false;
    private String externalDbPath = "";


    public class DestinationItem extends org.osmdroid.views.f.e {

        private String address = "";
        private String note = "";
        private ArrayList<String> tags = null;

        private int accuracy = 0;
        private int index = 0;
        private int radius = 0;
        private int color = 0;

        public DestinationItem(b.c.f.e point, int acc, int color, String title, String address, String note, String snippet, int radius, int index, String tags) {
            super(title, snippet, point);
            this.address = address;
            this.note = note;
            this.accuracy = acc;
            this.color = color;
            this.radius = radius;
            this.index = index;
            // An empty string leaves getTags() returning null. Otherwise the string is split on
            // commas, with the spaces around each comma removed.
            if (!tags.equals("")) {
                this.tags = new ArrayList<String>(Arrays.asList(tags.split("\\s*,\\s*")));
            }
        }

        public ArrayList<String> getTags() {
            return this.tags;
        }

        public int getAccuracy() {
            return this.accuracy;
        }

        public int getIndex() {
            return this.radius;
        }

        public String getAddress() {
            return this.address;
        }

        public String getNote() {
            return this.note;
        }

        public int getGroup() {
            return this.index;
        }

        public int getColor() {
            return this.color;
        }


    }

    public class LoadTracksTask extends AsyncTask<Boolean, Integer, List<org.osmdroid.views.f.d>> {

        private boolean fitToLocation = false;
        private boolean moveToLocation = false;
        private boolean trackMode = false;
        private boolean incremental = false;
        private int fromRouteId = 0;
        private boolean hasPhotos = false;

        private MarkerOverlay routeOverlay = null;
        private TrackOverlay trackOverlay = null;
        private int validPointCount = 0;
        private int pointCount = 0;

        LoadTracksTask(Context context, boolean fitToLocation, boolean moveToLocation, boolean trackMode, boolean incremental, int fromRouteId) {
            this.fitToLocation = fitToLocation;
            this.moveToLocation = moveToLocation;
            this.trackMode = trackMode;
            this.incremental = incremental;
            this.fromRouteId = fromRouteId;
        }

        @Override
        protected void onPreExecute() {

            setProgressVisible(true);
            // This is computed before incremental can be cleared below, so that a failed
            // incremental request falls back to reloading only the active route rather than every
            // route.
            boolean reloadActive = incremental && hasRoute && (!trackMode);

            // Incremental loading needs a drawn route, both id markers set, and no track mode.
            // Otherwise everything is rebuilt.
            if (!hasRoute || latestPhotoId == 0 || firstNewPointId == 0 || trackMode) {
                incremental = false;
            }

            if (incremental && currentZoom2 > 0 && trackOverlayIndex > 0) {
                try {
                    trackOverlay = (TrackOverlay) mapView.getOverlays().get(currentZoom2);
                    routeOverlay = (MarkerOverlay) mapView.getOverlays().get(trackOverlayIndex);
                    if (routeOverlay.items.size() > 1) {
                        // The incremental query re-reads rows from firstNewPointId, which is the
                        // id of the last point already drawn, so that point comes back as a
                        // marker. Dropping the last marker here stops it from being shown twice.
                        // If the overlay holds one item or fewer, a full reload is done instead.
                        routeOverlay.items.remove(routeOverlay.items.size() - 1);
                    } else {
                        incremental = false;
                    }
                } catch (Exception e) {
                    incremental = false;
                }
            } else {
                incremental = false;
            }
            if (trackOverlay == null || routeOverlay == null) {
                incremental = false;
            }

            if (reloadActive && !incremental) {
                this.fromRouteId = activeRouteId;
            }

            if (!incremental && this.fromRouteId == 0) {
                addRouteOverlay();
            }

        }

        @Override
        protected List<org.osmdroid.views.f.d> doInBackground(Boolean... params) {

            String query, check;

            List<org.osmdroid.views.f.d> overlays = new ArrayList<org.osmdroid.views.f.d>();

            if (displayOptionsHidden) {
                return overlays;
            }
            SQLiteDatabase db;
            if (!useExternalDb) {
                db = ((App) getApplication()).getDatabase().getReadableDatabase();
            } else {
                db = SQLiteDatabase.openDatabase(externalDbPath, null, SQLiteDatabase.OPEN_READWRITE);
                activeRouteId = TripDatabase.getLastRouteId(db);
            }

            if (db == null) {
                return overlays;
            }
            // The bounds and end points are reset only when all routes, or only the indexB route,
            // are being rebuilt. Partial reloads widen the existing bounds.
            if (!incremental && (this.fromRouteId == 0 || this.fromRouteId == indexB)) {
                endPoint = null;
                lastPoint = null;
                maxLat = 0;
                minLat = 0;
                maxLng = 0;
                minLng = 0;
                boundingBox = null;
            }
            databaseTitle = TripDatabase.getTripId(db);
            db.beginTransaction();
            try {
                Cursor cursor = db.rawQuery("SELECT name FROM trip WHERE id=1 LIMIT 1", null);
                if (cursor.moveToFirst() && indexB == 0) {
                    overrideLabel = cursor.getString(cursor.getColumnIndex("name"));
                }
                cursor.close();
                query = "SELECT id, name, last_wp_time FROM routes ORDER BY id ASC";
                // Later conditions override earlier ones. The priority is incremental, then
                // fromRouteId (only when distanceMode is 0), then indexB, then all routes.
                if (indexB > 0) {
                    query = "SELECT id, name, last_wp_time FROM routes WHERE id=" + String.valueOf(indexB) + " LIMIT 1";
                }
                if (this.fromRouteId > 0 && distanceMode == 0) {
                    query = "SELECT id, name, last_wp_time FROM routes WHERE id=" + String.valueOf(this.fromRouteId) + " LIMIT 1";
                }
                if (incremental) {
                    query = "SELECT id, name, last_wp_time FROM routes WHERE id=" + String.valueOf(activeRouteId) + " LIMIT 1";
                }
                cursor = db.rawQuery(query, null);
                int j = cursor.getCount(), k = 0;

                if (cursor.moveToFirst()) {
                    do {

                        k++;
                        String routeName = cursor.getString(cursor.getColumnIndex("name"));

                        int routeId = cursor.getInt(cursor.getColumnIndex("id"));
                        // This counts only timestamped rows. The loop below uses the count to find
                        // the first and last of them.
                        query = "SELECT count(*) FROM " + RouteTable.tableNameForId(routeId) + " WHERE time > 0";
                        if (incremental) {
                            query = "SELECT count(*) FROM " + RouteTable.tableNameForId(routeId) + " WHERE time > 0 AND id>=" + String.valueOf(firstNewPointId);
                        }
                        Cursor m = db.rawQuery(query, null);
                        m.moveToFirst();
                        int validRows = m.getInt(0);
                        m.close();
                        query = "SELECT id, name, time, tzone, lat, lng, acc, wp_dedicated, ext_s_switch_engine, photos FROM " + RouteTable.tableNameForId(routeId) + " ORDER BY id ASC";
                        if (distanceMode > 0) {
                            query = "SELECT id, name, time, tzone, lat, lng, acc, wp_dedicated, ext_s_switch_engine, photos FROM " + RouteTable.tableNameForId(routeId) + " WHERE id=" + String.valueOf(distanceMode) + " LIMIT 1";
                        }
                        if (incremental) {
                            query = "SELECT id, name, time, tzone, lat, lng, acc, wp_dedicated, ext_s_switch_engine, photos FROM " + RouteTable.tableNameForId(routeId) + " WHERE id>=" + String.valueOf(firstNewPointId);
                        }

                        Cursor c = db.rawQuery(query, null);
                        int rowCount = c.getCount();

                        String tandz = "", wpName = "";
                        double lat = 0, lng = 0;
                        int t = 0, photosNum, lastPhotoId = 0, lastP = 0, wpDedicated, iexts = 0;
                        long itime = 0;

                        // Create an overlay that we'll use to display the waypoints
                        if (!incremental) {
                            routeOverlay = new MarkerOverlay(markerDrawable);
                            trackOverlay = new TrackOverlay();
                        }
                        b.c.f.e lastPointLoop = null;
                        if (c.moveToFirst()) {
                            do {
                                lat = c.getDouble(c.getColumnIndex("lat"));
                                lng = c.getDouble(c.getColumnIndex("lng"));
                                itime = c.getLong(c.getColumnIndex("time"));
                                photosNum = c.getInt(c.getColumnIndex("id"));
                                b.c.f.e wpPoint = new b.c.f.e(lat, lng);

                                // Track style: 0 for untimed rows, 1 for normal rows. In sailing
                                // mode, a negative engine switch gives 2 and a positive one gives
                                // 3.
                                if (itime > 0) {

                                    if (sailingMode && (c.getInt(c.getColumnIndex("ext_s_switch_engine")) != 0)) {
                                        iexts = (c.getInt(c.getColumnIndex("ext_s_switch_engine")) < 0 ? 2 : 3);
                                    } else {
                                        iexts = 1;
                                    }
                                } else {
                                    iexts = 0;
                                }

                                // t counts timed rows seen before this one, so rows after the last
                                // timed row are left off the line. Untimed rows before that point
                                // are drawn with style 0.
                                if(t < validRows) {
                                    if(incremental) {
                                        // Only rows newer than latestPhotoId extend the line, so
                                        // the point already at the end of the track is not added a
                                        // second time.
                                        if (photosNum > latestPhotoId && latestPhotoId > 0) {
                                            trackOverlay.addPoint(wpPoint,iexts);
                                        }
                                    } else {
                                        trackOverlay.addPoint(wpPoint,iexts);
                                    }
                                    if (routeId == activeRouteId) {
                                        lastP = photosNum;
                                    }
                                }

                                if (itime > 0) {

                                    t++;

                                        // Zero in both maxLat and maxLng is taken to mean no
                                        // bounds yet, so the first timed point seeds all four
                                        // limits.
                                        if (maxLat == 0 && maxLng == 0) {
                                            maxLat = lat;
                                            minLat = lat;
                                            maxLng = lng;
                                            minLng = lng;
                                        } else {
                                            if (lat > maxLat) {
                                                maxLat = lat;
                                            }
                                            if (lat < minLat) {
                                                minLat = lat;
                                            }
                                            if (lng > maxLng) {
                                                maxLng = lng;
                                            }
                                            if (lng < minLng) {
                                                minLng = lng;
                                            }
                                        }


                                    tandz = c.getString(c.getColumnIndex("tzone"));
                                    wpName = c.getString(c.getColumnIndex("name"));

                                    // Marker kind, which is passed as the item color: 1 plain, 2
                                    // dedicated waypoint, 3 first or last of a route, 4 last of
                                    // the final or active route, 5 very first point of a full
                                    // load.
                                    wpDedicated = (c.getInt(c.getColumnIndex("wp_dedicated")) > 0 ? 2 : 1);

                                    String timedate = DateTimeUtil.formatDateTime(itime, tandz, datetimeUnit, false, false, true);
                                    String timedateTrack = DateTimeUtil.formatDateTime(itime, tandz, datetimeUnit, false, false, false);
                                    check = "";
                                    // The first point of a route carries the route name and the
                                    // track-style time.
                                    if (t == 1 && (!incremental)) {
                                        wpDedicated = 3;
                                        check = routeName;
                                        timedate = timedateTrack;
                                    }

                                    if (t == validRows) {
                                        timedate = timedateTrack;
                                        wpDedicated = 3;
                                    }
                                    if (t == validRows && k == j && !incremental && this.fromRouteId == 0) {
                                        wpDedicated = 4;
                                    } else if (t == validRows && validRows > 1 && (this.fromRouteId == activeRouteId || incremental)) {
                                        wpDedicated = 4;
                                    }

                                    if (endPoint == null && t == 1 && !incremental && (this.fromRouteId == 0 || this.fromRouteId == indexB)) {
                                        wpDedicated = 5;
                                        endPoint = wpPoint;
                                    }
                                    if(!hasPhotos) {
                                        if (!c.getString(c.getColumnIndex("photos")).trim().equals("")) {
                                            hasPhotos = true;
                                        }
                                    }
                                    // Arguments in order: accuracy, kind as color, name as title,
                                    // route name as address, time as note, track time as snippet,
                                    // route id, row id, and the photos list as tags.
                                    routeOverlay.a(new DestinationItem(wpPoint, c.getInt(c.getColumnIndex("acc")), wpDedicated, wpName, check, timedate, timedateTrack, routeId, photosNum, c.getString(c.getColumnIndex("photos"))));
                                    lastPointLoop = wpPoint;
                                    lastPhotoId = photosNum;
                                }
                            } while (c.moveToNext());
                            validPointCount += validRows;
                            pointCount += rowCount;
                        }
                        c.close();

                        if (lastPointLoop != null && ((this.fromRouteId == 0 || this.fromRouteId == activeRouteId || this.fromRouteId == indexB) && (!incremental || (routeId == activeRouteId || indexB > 0)))) {
                            lastPoint = lastPointLoop;
                            lastPointIndex2 = lastPhotoId;
                        }
                        // These values seed the next incremental load: the last drawn track id,
                        // and the last marker id to re-read from.
                        if (hasRoute && routeId == activeRouteId) {
                            currentFix2 = lastPointLoop;
                            latestPhotoId = lastP;
                            firstNewPointId = lastPhotoId;
                        }
                        // When distanceMode is set, only marker overlays are added, so the pair
                        // layout that onPostExecute indexes no longer holds.
                        if (distanceMode == 0) {
                            overlays.add(trackOverlay);
                        }
                        routeOverlay.g();
                        overlays.add(routeOverlay);
                        // routeIds is filled only in track mode, and it is the only source for the
                        // slot lookup in onPostExecute.
                        if (trackMode) {
                            routeIds.add(routeId);
                        }

                    } while (cursor.moveToNext());

                }

                cursor.close();


                db.setTransactionSuccessful();
            } catch (Exception e) {
                // The overlays built so far are returned
            } finally {
                db.endTransaction();
                // An external database is opened by this task and closed here. The application's
                // helper database is left open.
                if (useExternalDb) {
                    db.close();
                }
            }

            return overlays;

        }

        @Override
        protected void onPostExecute(List<org.osmdroid.views.f.d> overlays) {

            boolean fit = true;
            b.c.a.a_2 loc = null;
            if (incremental) {
                List<org.osmdroid.views.f.d> mapOverlays = mapView.getOverlays();
                // Remove the higher index first, because trackOverlayIndex is currentZoom2 + 1.
                // Removing the lower one first would shift the other. Re-inserting the lower index
                // first puts the track and the markers back in their old slots.
                mapOverlays.remove(trackOverlayIndex);
                mapOverlays.remove(currentZoom2);
                mapOverlays.add(currentZoom2, overlays.get(0));
                mapOverlays.add(trackOverlayIndex, overlays.get(1));
            } else if (fromRouteId > 0 && distanceMode == 0) {
                int idx = routeIds.indexOf(fromRouteId);
                if (idx >= 0) {
                    // Each route adds a track overlay and then a marker overlay, so route idx sits
                    // at a pair of slots after overlayBaseIndex. For example, with base 4 and idx
                    // 2, the track is at 9 and the markers at 10. This holds only if routeIds was
                    // filled in trackMode in the same order the overlays were added.
                    int trackIndex = overlayBaseIndex + idx * 2 + 1;
                    List<org.osmdroid.views.f.d> mapOverlays = mapView.getOverlays();
                    mapOverlays.remove(trackIndex + 1);
                    mapOverlays.remove(trackIndex);
                    mapOverlays.add(trackIndex, overlays.get(0));
                    mapOverlays.add(trackIndex + 1, overlays.get(1));
                }
            } else {
                mapView.getOverlays().addAll(overlays);
                // The last route's pair ends the list: the marker overlay is at the end and its
                // track is just before it. Incremental loads replace these two slots.
                if (hasRoute && trackMode) {
                    trackOverlayIndex = mapView.getOverlays().size() - 1;
                    currentZoom2 = trackOverlayIndex - 1;
                }
                destinationOverlayIndex = -1;
                lastPointIndex = -1;
                loadDestinations(trackMode);
                if (pendingTrackingUpdate) {
                    mapView.getOverlays().add(new LocationOverlay());
                }
            }


            // The box is rebuilt only when both spans are nonzero. A single point or a line that
            // runs exactly along a meridian or parallel keeps the previous box.
            if (maxLat != minLat && maxLng != minLng) {
                boundingBox = new b.c.f.a_2(maxLat, maxLng, minLat, minLng);
            }

            // minZoom acts as a marker for "leave the zoom unchanged", since only values above it
            // are applied below.
            double zm = minZoom;
            if (fitToLocation) {
                zm = restrictedMaxZoom;
            }
            if (moveToLocation) {
                if (lastPoint != null) {
                    loc = lastPoint;
                    if (trackMode) {
                        // A fit to bounds happens only when moving to a known last point in track
                        // mode with a box available. Every other path centers directly.
                        boundsFitPending = true;
                        if (boundingBox != null) {
                            fit = true;
                        } else {
                            fit = false;
                        }
                    } else {
                        fit = false;
                    }
                } else {
                    try {
                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        if (location != null) {
                            loc = new b.c.f.e(location.getLatitude(), location.getLongitude());
                        } else {
                            // With no stored point and no GPS fix, the map zooms out to 3 and is
                            // not re-centered.
                            zm = 3;
                        }
                    } catch (Exception e) {
                        zm = 3;
                    }
                    fit = false;
                }

            } else {
                fit = false;
            }
            // When display options are hidden, the map centers on the center point or the replay
            // point instead of the track.
            if (displayOptionsHidden && centerPoint != null && destinationFocus == 0) {
                loc = centerPoint;
            } else if (displayOptionsHidden && (destinationFocus > 0) && (replayPoint != null)) {
                loc = replayPoint;
            }

            if (followLocation2 || (!fit)) {
                if (zm > minZoom) {
                    mapView.getController().a(zm);
                }
                if (loc != null) {
                    if (trackMode) {
                        centerOn2(loc);
                    } else {
                        centerOn(loc);
                    }
                }
            } else {
                startPositionWait(false);
            }

            mapView.invalidate();

            updateInfoViews(false, false);

            setProgressVisible(false);
            if (trackMode) {
                requestLocation(validPointCount, pointCount);
            }
            // Any non-blank photos column found during the load triggers a write permission
            // request with code 201.
            if (hasPhotos) {
                requestWritePermission(201);
            }
        }

        @Override
        protected void onCancelled() {

        }

    }

    public class ClearRouteTask extends AsyncTask<Integer, Integer, Integer> {

        private boolean clearAll = false;

        private ClearRouteTask(boolean clearAll) {
            this.clearAll = clearAll;
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected Integer doInBackground(Integer... params) {


            // Route stats are updated only for a positive cacheZoom. The reload afterwards covers
            // all routes when clearAll is set, and otherwise passes cacheZoom.
            if (cacheZoom > 0) {
                TripDatabase.updateRouteStats(((App) getApplication()).getDatabase().getWritableDatabase(), cacheZoom, sailingMode);
            }
            return 0;

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Integer routeListSize) {
            setProgressVisible(false);
            if (clearAll) {
                startUpdateTask(false, false, false, false, 0);
            } else {
                startUpdateTask(false, false, false, false, cacheZoom);
            }

        }

    }

    public class CacheScanTask extends AsyncTask<Integer, Integer, String[]> {

        private CacheScanTask() {
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
            showMessage(getString(com.aw.ldlogFree.R.string.T_map_OSM_scanning_cache));

        }

        @Override
        protected String[] doInBackground(Integer... params) {
            try {
                // The tile database is closed before the providers are returned. Any failure
                // yields an empty array, so the delete dialog still opens.
                final TileDatabase db = new TileDatabase();
                String[] prov = db.getProviders();
                db.close();
                return prov;
            } catch (Exception e) {
                return new String[0];
            }
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(String[] prov) {
            showDeleteMapsDialog(prov);
            setProgressVisible(false);
        }

    }

    /**
     * These bounds are shared by every load task and grow across partial reloads until a full
     * reload resets them.
     */
    private double maxLat = 0;
    private double minLat = 0;
    private double maxLng = 0;
    private double minLng = 0;

    private Handler handler = new Handler();
    b.c.f.a_2 boundingBox = null;

    boolean dialogShown = false;

    /**
     * This runnable posts itself again every 6200 ms and keeps running until it is removed from
     * uiHandler.
     */
    public final Runnable periodicRedraw = new Runnable() {
        @Override
        public void run() {
            resetTrackInfo();
            uiHandler.postDelayed(AmapOsm.this.periodicRedraw, 6200);
        }
    };

}
