package com.aw.ldlog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.osmdroid.views.MapView;

import com.aw.ldlogFree.R;

public class AmapOsm extends Activity implements LocationListener
{
    private MapView mapView;
    private TextView distanceLabel, infoTextBottom;

    private boolean busy = false;
    private double maxZoom = 19.99;
    private double minZoom = 2;

    private org.osmdroid.views.f.g mapOverlay;

    private boolean isTracking = false;

    private int utcOffset = -7;

    private int freeDestinationLimit = 5;

    private int defaultRadius = 75;
    private int counterY = 1;
    private int gridSpacing = 8;
    private int destinationIconSize = 13;

    private Handler handler = new Handler();
    private AlertDialog alertDialog;
    private boolean dialogBusy = false;

    private int cacheZoom = 0;
    private int countZ = 0;
    private b.c.a.a_2 centerPoint;
    private b.c.a.a_2 downCenter;
    private b.c.a.a_2 endPoint;

    private int distanceUnit = 0;

    private int datetimeUnit = 0;
    private String language = "en";

    private boolean takeWpActive = false;

    private int lastCenterLat = 0;
    private double currentZoom = 0;

    private String databaseTitle = "";
    private int currentZoom2 = 0;

    private int overlayBaseIndex = -1;
    private boolean dataConnectionDisabled = false;

    private boolean firstResume = true;

    private boolean useExternalDb = false;
    private String externalDbPath = "";

    private String mapName = "MAPNIK";
    private boolean offlineMode = false;

    private ArrayList<String> activeArchives = new ArrayList<>();
    private ArrayList<String> deactivatedArchives = new ArrayList<>();

    private String additionalMapPath = ""; // Empty means same directory as primary map

    boolean dialogShown = false;

    /**
     * A broadcast that arrives while mapView is still null would throw. The catch ignores that
     * case.
     */
    private final BroadcastReceiver invalidateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                mapView.invalidate();
            }
            catch (NullPointerException e) {}
        }
    };

    /**
     * Shows the details of one waypoint with its thumbnails. The call is ignored while dialogBusy
     * is set. zoom and count are copied into fields because the Edit and Delete listeners read
     * them from there.
     */
    public void showMapDialog(b.c.a.a_2 geoPoint, int zoom, int count, String destName, String destDesc, boolean planningMode)
    {
        if (dialogBusy) return;

        cacheZoom = zoom;
        countZ = count;

        String[] info = buildWaypointInfo(geoPoint, zoom, count, destName, destDesc, planningMode);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(destName);
        builder.setPositiveButton(R.string.OK,  null);

        // Edit and Delete are offered only for the internal database, and only while dialogShown
        // is false.
        if ((!useExternalDb) && (!dialogShown))
        {
            builder.setNeutralButton(R.string.Edit, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    openWaypointEditor(cacheZoom, countZ);
                }
            });

            builder.setNegativeButton(R.string.Delete, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {

                    confirmDeleteWaypoint(cacheZoom, countZ);
                }
            });
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogLayout = inflater.inflate(R.layout.mapdialog, null);
        final TextView textView = (TextView) dialogLayout.findViewById(R.id.text);
        textView.setText(info[0]);
        ArrayList<String> imgs = new ArrayList<>();
        boolean img_exist = false;
        // info[1] holds the image names separated by commas. An empty string means the image strip
        // stays hidden.
        if (!info[1].equals(""))
        {
            img_exist = true;
            // The regex also drops whitespace around the commas, so "a.jpg , b.jpg" gives "a.jpg"
            // and "b.jpg".
            List<String> items = Arrays.asList(info[1].split("\\s*,\\s*"));
            imgs = new ArrayList<>(items);
        }
        if (img_exist)
        {
            final HorizontalScrollView scrollView = (HorizontalScrollView) dialogLayout.findViewById(R.id.images);
            final LinearLayout imageContainer = (LinearLayout) dialogLayout.findViewById(R.id.imageContainer);
            // The side is 75 + 2 * 1 = 77 px. The padding of counterY on every side leaves a 1 px
            // black frame around a 75 px image. The same params object is shared by all
            // thumbnails.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(defaultRadius + (2 * counterY), defaultRadius + (2 * counterY));
            // The list is walked backwards, so the last named image ends up first in the strip.
            // Each view's id is its index in the list.
            for (int i = imgs.size() - 1; i >= 0; i--)
            {
                CcustomViews.RefImageView imageView = new CcustomViews.RefImageView(this);
                lp.setMargins(0, 0, gridSpacing, 0);
                imageView.setLayoutParams(lp);
                imageView.setBackgroundColor(Color.BLACK);
                imageView.setPadding(counterY, counterY, counterY, counterY);
                Drawable d = PhotoUtils.loadThumbnailDrawable(databaseTitle, imgs.get(i));
                if (d == null)
                {
                    imageView.setImageResource(R.drawable.img_no_thumb);
                }
                else
                {
                    imageView.setImageDrawable(d);
                }

                imageView.setRefName(imgs.get(i));

                imageView.setId(i);

                imageView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            ((CcustomViews.RefImageView) v).setColorFilter(0x44E79B0E, PorterDuff.Mode.SRC_ATOP);
                        }
                        if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL))
                        {
                            ((CcustomViews.RefImageView) v).setColorFilter(null);
                        }

                        // Returning false leaves the event unconsumed, so the click listener still
                        // fires after the tint is shown.
                        return false;
                    }
                });
                final AmapOsm owner = this;
                imageView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (requestWritePermission(130))
                        {
                            // This uses the zoom and count passed to this call, not the cacheZoom
                            // and countZ fields.
                            PhotoUtils.openGallery(owner, externalDbPath, ((CcustomViews.RefImageView) v).getRefName(), datetimeUnit, zoom, count);
                        }
                    }
                });
                imageContainer.addView(imageView);
            }
            scrollView.setVisibility(View.VISIBLE);
        }

        alertDialog = builder.create();
        alertDialog.setView(dialogLayout, 0, getResources().getInteger(R.integer.Alert_dialog_custom_view_margin_top), 0, 0);
        alertDialog.show();

    }

    private void rebuildTileSources(boolean setMapOverlayCollection) {
        Context ctx = getApplicationContext();

        if (mapView.getTileProvider() != null) mapView.getTileProvider().c();

        final b.c.e.o.d tileCache = new b.c.e.o.d(ctx);
        final b.c.e.m.r tileWriter = new b.c.e.m.r(ctx);
        b.c.e.n.d onlineTileSource = null;

        // Each Bing variant is kept on the App object (aerial as primary, road as secondary,
        // hybrid as tertiary) and reused on later rebuilds. Any other BING_ name leaves
        // onlineTileSource null and falls back to a lookup by key.
        if (mapName.startsWith("BING_"))
        {
            b.c.e.n.j.a_2 bingTileSource;

            if (mapName.endsWith("AERIAL"))
            {
                onlineTileSource = ((App) getApplication()).getPrimary();
                if (onlineTileSource == null)
                {
                    b.c.e.n.j.a_2.c("YOUR_BING_MAPS_KEY");
                    bingTileSource = new b.c.e.n.j.a_2(null);
                    onlineTileSource = bingTileSource;
                    bingTileSource.a("Aerial");
                    ((App) getApplication()).setPrimary(bingTileSource);
                }
            }

            if (mapName.endsWith("ROAD"))
            {
                onlineTileSource = ((App) getApplication()).getSecondary();
                if (onlineTileSource == null)
                {
                    b.c.e.n.j.a_2.c("YOUR_BING_MAPS_KEY");
                    bingTileSource = new b.c.e.n.j.a_2(null);
                    onlineTileSource = bingTileSource;
                    bingTileSource.a("Road");
                    ((App) getApplication()).setSecondary(bingTileSource);
                }
            }

            if (mapName.endsWith("HYBRID"))
            {
                onlineTileSource = ((App) getApplication()).getTertiary();
                if (onlineTileSource == null)
                {
                    b.c.e.n.j.a_2.c("YOUR_BING_MAPS_KEY");
                    bingTileSource = new b.c.e.n.j.a_2(null);
                    onlineTileSource = bingTileSource;
                    bingTileSource.a("AerialWithLabels");
                    ((App) getApplication()).setTertiary(bingTileSource);
                }
            }
        }

        b.c.e.n.d tileSource = (onlineTileSource == null) ? TileSources.getTileSourceByKey(mapName) : onlineTileSource;

        //Offline Map Functions start here

        b.c.e.n.e incompatibleStaticTileSource = TileSources.ARCHIVE;
        b.c.e.m.n protocolStaticTileProvider;
        if (Build.VERSION.SDK_INT >= 10) {
            protocolStaticTileProvider = new b.c.e.m.q(tileCache, tileSource);
        }
        else {
            protocolStaticTileProvider = new b.c.e.m.o(tileCache, tileSource);
        }

        // init master maps list on first load
        if (setMapOverlayCollection) {
            loadDeactivatedArchives();
        }

        final List<b.c.e.m.f> files = new ArrayList<>();
        final List<File> compatibleMapsList = new ArrayList<>();
        final List<String> allMapsList = new ArrayList<String>();
        activeArchives = new ArrayList<>();
        String defaultAndroidDir = b.c.b.a_2.a().l().getAbsolutePath();
        File dirAndroid = new File(defaultAndroidDir);
        File dirAndroidExt = null;
        // The additional directory is used only when it is set and differs from the default one,
        // so the same directory is never scanned twice.
        if ((!additionalMapPath.equals("")) && (!additionalMapPath.equals(defaultAndroidDir))) dirAndroidExt = new File(additionalMapPath);

        if (dirAndroid.exists() || ((dirAndroidExt != null) && dirAndroidExt.exists()))
        {
            FilenameFilter filter = new FilenameFilter()
            {
                public boolean accept(final File pDir, final String pFilename)
                {
                    return pFilename.toLowerCase().endsWith(".gemf") || pFilename.toLowerCase().endsWith(".mbtiles") || pFilename.toLowerCase().endsWith(".zip") || pFilename.toLowerCase().endsWith(".sqlite") || pFilename.toLowerCase().endsWith(".map");
                }
            };

            List<String> filesList = new ArrayList<>();
            if (dirAndroid.exists())
            {
                String gemfFiles[] = dirAndroid.list(filter);
                if (gemfFiles != null)
                {
                    for (String gemfFile1 : gemfFiles)
                    {
                        filesList.add(gemfFile1);
                    }
                }
            }
            if ((dirAndroidExt != null) && dirAndroidExt.exists())
            {
                String gemfFiles[] = dirAndroidExt.list(filter);
                if (gemfFiles != null)
                {
                    for (String gemfFile : gemfFiles)
                    {
                        filesList.add(gemfFile + "#"); // # means additional path
                    }

                }
            }

            if (filesList.size() > 0)
            {
                Collections.sort(filesList, String.CASE_INSENSITIVE_ORDER);

                for (int j = filesList.size() - 1; j >= 0; j--)
                {
                    String gemf = filesList.get(j);
                    String onOff = "";
                    File dirAdd;
                    if (gemf.endsWith("#"))
                    {
                        gemf = gemf.substring(0, gemf.length() - 1);
                        onOff = " (ext)";
                        dirAdd = dirAndroidExt;
                    }
                    else {
                        dirAdd = dirAndroid;
                    }

                    if (gemf.toLowerCase().endsWith(".sqlite"))
                    {
                        b.c.e.m.d sqliteArchive;
                        try
                        {
                            // The archive is opened even when it is deactivated, so it still
                            // appears in activeArchives. It is then closed and left out of the
                            // provider list. An archive that fails to open is neither listed nor
                            // used.
                            sqliteArchive = b.c.e.m.d.b(new File(dirAdd, gemf));
                            sqliteArchive.a(true);
                            activeArchives.add(gemf + onOff);
                            if (deactivatedArchives.contains(gemf + onOff))
                            {
                                sqliteArchive.close();
                            }
                        }
                        catch (Exception e)
                        {
                            sqliteArchive = null;
                        }
                        if ((sqliteArchive != null) && (!deactivatedArchives.contains(gemf + onOff)))
                        {
                            files.add(sqliteArchive);
                        }
                    }
                    if (gemf.toLowerCase().endsWith(".zip"))
                    {
                        b.c.e.m.v zipArchive;
                        try
                        {
                            zipArchive = b.c.e.m.v.b(new File(dirAdd, gemf));
                            zipArchive.a(true);
                            activeArchives.add(gemf + onOff);
                            if (deactivatedArchives.contains(gemf + onOff))
                            {
                                zipArchive.close();
                            }
                        }
                        catch (Exception e)
                        {
                            zipArchive = null;
                        }
                        if ((zipArchive != null) && (!deactivatedArchives.contains(gemf + onOff)))
                        {
                            files.add(zipArchive);
                        }
                    }
                    if (gemf.toLowerCase().endsWith(".mbtiles"))
                    {
                        b.c.e.m.i mbTilesArchive;
                        try
                        {
                            mbTilesArchive = b.c.e.m.i.b(new File(dirAdd, gemf));
                            activeArchives.add(gemf + onOff);
                            if (deactivatedArchives.contains(gemf + onOff))
                            {
                                mbTilesArchive.close();
                            }
                        }
                        catch (Exception e)
                        {
                            mbTilesArchive = null;
                        }

                        if ((mbTilesArchive != null) && (!deactivatedArchives.contains(gemf + onOff)))
                        {
                            files.add(mbTilesArchive);
                        }
                    }
                    if (gemf.toLowerCase().endsWith(".gemf"))
                    {
                        b.c.e.m.e gemfArchive;
                        try
                        {
                            gemfArchive = b.c.e.m.e.b(new File(dirAdd, gemf));
                            activeArchives.add(gemf + onOff);
                            if (deactivatedArchives.contains(gemf + onOff))
                            {
                                gemfArchive.close();
                            }
                        }
                        catch (Exception e)
                        {
                            gemfArchive = null;
                        }
                        if ((gemfArchive != null) && (!deactivatedArchives.contains(gemf + onOff)))
                        {
                            files.add(gemfArchive);
                        }
                    }

                    //MAPSFORGE

                    if ((Build.VERSION.SDK_INT >= 14) && (gemf.toLowerCase().endsWith(".map")))
                    {
                        File file;
                        try
                        {
                            file = new File(dirAdd, gemf);
                            if (!file.exists() || !file.canRead()) {
                                file = null;
                            }

                            // A .map file is listed even when it does not exist or cannot be read.
                            // Only readable files that are not deactivated are passed to the
                            // mapsforge provider. .map files are considered only on SDK 14 and
                            // above.
                            allMapsList.add(gemf + onOff);

                        }
                        catch (Exception e)
                        {
                            file = null;
                        }

                        if ((file != null) && (!deactivatedArchives.contains(gemf + onOff))) {
                            compatibleMapsList.add(new File(dirAdd, gemf));
                        }
                    }
                    //end mapsforge
                }
            }
        }
        //now handle these files

        final b.c.e.m.m archiveTileProvider;
        // An archive provider is created only when at least one archive is active.
        // archiveTileProvider is added to the loaders only under the same condition.
        if (files.size() > 0)
        {
            final b.c.e.m.f[] providersArray = files.toArray(new b.c.e.m.f[files.size()]);
            archiveTileProvider = new b.c.e.m.m(tileCache,
                    incompatibleStaticTileSource, providersArray);
        }
        else
        {
            archiveTileProvider = null;
        }

        // The reverse must happen before the .map names are appended. allMapsList is also
        // descending and is read backwards below. With archives a, b and maps x, y the final list
        // is a, b, x, y.
        Collections.reverse(activeArchives);

        List<b.c.e.m.p> tileLoaders = new ArrayList<>();

        b.c.e.m.j dempf = new b.c.e.m.j();

        if (files.size() > 0)
        {
            tileLoaders.add(archiveTileProvider);
            dempf.b(archiveTileProvider);
        }

        if (compatibleMapsList.size() > 0)
        {
            final File[] compatibleMapsArray = compatibleMapsList.toArray(new File[compatibleMapsList.size()]);
            LocalMapsforgeProvider.init(getApplication());
            LocalMapsforgeProvider mapsForgeTileProviderun = new LocalMapsforgeProvider(
                    tileCache, TileSources.MAPSFORGE,
                    compatibleMapsArray,
                    defaultAndroidDir,
                    createTileSource());
            if (mapsForgeTileProviderun.hasReadError()) showMessage(getString(R.string.T_mapsforgeMap_could_not_be_read));
            // The mapsforge provider joins the chain only if it holds at least one map.
            if (mapsForgeTileProviderun.getMapCount() > 0)
            {
                tileLoaders.add(mapsForgeTileProviderun);
            }
            else
            {
                mapsForgeTileProviderun.a();
            }
        }

        //incompatible archives list
        if (allMapsList.size() > 0)
        {
            for (int k = allMapsList.size() - 1; k >= 0; k--)
            {
                activeArchives.add(allMapsList.get(k));
                deactivatedArchives.contains(allMapsList.get(k));
            }
        }
        saveDeactivatedArchives();

        // Loaders are passed in this order: archives, mapsforge, the cache-based provider, dempf,
        // and finally the loader built with tileWriter.
        tileLoaders.add(protocolStaticTileProvider);
        dempf.b(protocolStaticTileProvider);
        tileLoaders.add(dempf);
        tileLoaders.add(new b.c.e.m.l(tileSource, createTileSource(), tileWriter));

        final b.c.e.h tileProvider2 = new ProviderTileOverlay(tileSource, tileCache, tileWriter,
                tileLoaders.toArray(new b.c.e.m.p[tileLoaders.size()]));

        // Set map offline mode

        mapView.setUseDataConnection(!offlineMode);
        tileProvider2.a(!offlineMode);

        // Only add the seamarks layer on first load:
        if (setMapOverlayCollection)
        {
            final b.c.e.o.d tileCache2 = new b.c.e.o.d(ctx);
            b.c.e.n.e SEAMARKS_TILE_SOURCE = TileSources.OPEN_SEA_MAP;

            List<b.c.e.m.p> tileLoaders2 = new ArrayList<>();

            if (Build.VERSION.SDK_INT >= 10) {
                tileLoaders2.add(new b.c.e.m.q(tileCache2, SEAMARKS_TILE_SOURCE));
            }
            else {
                tileLoaders2.add(new b.c.e.m.o(tileCache2, SEAMARKS_TILE_SOURCE));
            }
            tileLoaders2.add(new b.c.e.m.l(SEAMARKS_TILE_SOURCE, createTileSource(), tileWriter));

            final ProviderTileOverlay seafience = new ProviderTileOverlay(SEAMARKS_TILE_SOURCE, tileCache2, tileWriter,
                        tileLoaders2.toArray(new b.c.e.m.p[tileLoaders2.size()]));

            mapOverlay = new org.osmdroid.views.f.g(seafience, this);
            mapOverlay.b(0);
            mapOverlay.c(0);
            mapOverlay.a(isTracking);
        }

        mapOverlay.c(!offlineMode);

        updateCopyrightText();

        if (setMapOverlayCollection)
        {
            // Zoom limits of 2 to 19.99 are set on the first load only.
            mapView.getController().a(minZoom);
            mapView.setMinZoomLevel(minZoom);
            mapView.setMaxZoomLevel(maxZoom);
        }
        mapView.setTileProvider(tileProvider2);

        if (offlineMode) showMessage(getString(R.string.T_map_OSM_is_in_offline_mode));
    }

    /**
     * Stores the flag and swaps the button icon: a cancel icon while taking a waypoint, a plus
     * icon otherwise.
     */
    private void updateTakeWpButton(boolean active)
    {
        takeWpActive = active;
        ImageButton pointKindIcon = (ImageButton)findViewById(R.id.Take_WP);
        if (active) {
            pointKindIcon.setImageResource(R.drawable.cancel_icon_white);
        }
        else {
            pointKindIcon.setImageResource(R.drawable.plus_icon_white);
        }
    }

    /**
     * Refreshes the zoom label and the scale text. When clear is false and neither the zoom nor
     * the truncated centre latitude has changed, it returns early without recomputing the
     * distance.
     */
    private void updateZoomAndScale(boolean clear) {

        boolean zoomChanged = false;

        if (currentZoom != mapView.getZoomLevelDouble()) {
            zoomChanged = true;
        }

        if ((zoomChanged)
                || clear) {
            double zoom = mapView.getZoomLevelDouble();
            currentZoom = zoom;
            // The zoom is truncated, so 12.7 shows as "Zoom 12".
            String mapOszoom = "Zoom " + String.valueOf((int)zoom);
            infoTextBottom.setText(mapOszoom);
        }

        boolean centerLatChanged = false;

        b.c.a.a_2 midpoint = mapView.getMapCenter();

        double centerLat = midpoint.b();

        // The scale is recalculated only when the truncated latitude changes. Truncation goes
        // toward zero, so 47.1 and 47.9 both give 47 and a scale at 47.5, while -0.3 and 0.3 share
        // bucket 0.
        if (lastCenterLat != (int)centerLat) {
            centerLatChanged = true;
        }

        if ((zoomChanged)
                || centerLatChanged
                || (clear)) {
            if (centerLatChanged) {
                lastCenterLat = (int)centerLat;
                setMercatorScale(lastCenterLat + 0.5);
            }
        }
        else {
            return;
        }

        // Despite the name, this is the point at the right edge and half the height of the view.
        // Its distance from the centre is the ground span of half the screen width along the
        // centre row.
        b.c.a.a_2 topLeft = mapView.getProjection().a(mapView.getWidth(), mapView.getHeight() / 2);

        double ww = midpoint.b();
        double lon = midpoint.a();
        double ui = topLeft.b();
        double yy = topLeft.a();
        double distance = NavFormat.distanceKm(ww, lon, ui, yy);

        String unit = " km";
        if (distanceUnit == 1) {
            // 1 km is 0.6213712 mi or 0.5398938 nm, so 10 km shows as 6.2 mi or 5.4 nm. German
            // uses "sm" for the nautical unit.
            distance *= 0.6213712;
            unit = " mi";
        }
        else if (distanceUnit == 2) {
            distance *= 0.5398938;
            if (language.equals("de")) {
                unit = " sm"; // nautical mile
            }
            else {
                unit = " nm";
            }
        }

        String distanceStr = "";

        // Precision shrinks with size: 12.6 gives "13 km", 3.42 gives "3.4 km", 0.456 gives "0.46
        // km" and 0.0853 gives "0.085 km". String.format uses the default locale, so the decimal
        // separator may be a comma.
        if (distance > 10) {
            distanceStr = String.valueOf(Math.round(distance)) + unit;
        }
        else if (distance > 1) {
            distanceStr = String.format("%.1f", distance) + unit;
        }
        else if (distance > 0.1){
            distanceStr = String.format("%.2f", distance) + unit;
        }
        else {
            distanceStr = String.format("%.3f", distance) + unit;
        }

        if (!distanceStr.equals("")) distanceLabel.setText(distanceStr);
    }
}
