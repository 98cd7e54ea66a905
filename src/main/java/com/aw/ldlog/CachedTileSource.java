/*
 * Renders map tiles on the device from a mapsforge map file and hands them to osmdroid as
 * Drawables. The constructor opens the file and builds a DatabaseRenderer backed by a 64-tile
 * in-memory cache. It also starts parsing the render theme on a background thread. After that,
 * loadDrawable renders one tile per call under the object's lock, and release tears the renderer,
 * theme and file down again. initialize must have run first so that AndroidGraphicFactory.INSTANCE
 * exists; otherwise the constructor throws before building the renderer.
 */
package com.aw.ldlog;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.graphics.AndroidTileBitmap;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.layer.cache.InMemoryTileCache;
import org.mapsforge.map.layer.hills.HillsRenderConfig;
import org.mapsforge.map.layer.labels.TileBasedLabelStore;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;

public class CachedTileSource extends BitmapTileSourceBase {

    /**
     * Static defaults that createFromFile passes as the zoom range; because they are mutable,
     * changing them affects only sources created afterwards.
     */
    public static int minZoom = 3;

    public static int maxZoom = 20;

    /**
     * Shared by the theme future and every RendererJob, so the tile size and scale set in the
     * constructor apply to both parsing and rendering.
     */
    private final DisplayModel displayModel = new DisplayModel();
    private DatabaseRenderer tileLoader;
    private MapDataStore mapDataStore;
    private RenderThemeFuture renderer = null;
    private XmlRenderTheme renderTheme = null;

    protected CachedTileSource(
            final String name,
            final int minZoomLevel,
            final int maxZoomLevel,
            final int tileSizePixels,
            final File mapFile,
            final XmlRenderTheme theRenderTheme,
            final HillsRenderConfig hillsRenderConfig) {
        super(
                name,
                minZoomLevel,
                maxZoomLevel,
                tileSizePixels,
                ".png",
                "© OpenStreetMap contributors");

        // 256 matches the tileSizePixels that createFromFile passes and the 256x256 fallback
        // bitmap in loadDrawable, and 0.7 matches the text scale given to each RendererJob.
        displayModel.setFixedTileSize(256);
        displayModel.setUserScaleFactor(0.7f);

        mapDataStore = new MapFile(mapFile);

        // The graphics factory has to be set up through initialize() beforehand
        if (AndroidGraphicFactory.INSTANCE == null)
            throw new RuntimeException("Must call MapsForgeSingleTileSource.createInstance(context.getApplication()); once before MapsForgeSingleTileSource.createFromFiles().");

        // The label store is sized from the same cache's first-level capacity, so both track the
        // same number of tiles.
        InMemoryTileCache tileCache = new InMemoryTileCache(64);

        tileLoader = new DatabaseRenderer(
                mapDataStore,
                AndroidGraphicFactory.INSTANCE,
                tileCache,
                new TileBasedLabelStore(
                        tileCache.getCapacityFirstLevel()),
                true,
                true,
                hillsRenderConfig);

        tileLoader.getZoomLevelMax();

        final XmlRenderTheme renderTheme2;
        if (theRenderTheme == null) {
            // A null theme falls back to the built-in OSMARENDER theme.
            renderTheme2 = InternalRenderTheme.OSMARENDER;
        } else {
            renderTheme2 = theRenderTheme;
        }

        if ((renderTheme2 != renderTheme) || (renderer == null)) {
            renderer = new RenderThemeFuture(
                    AndroidGraphicFactory.INSTANCE,
                    renderTheme2,
                    displayModel);

            // Parsing runs on its own thread, so the constructor returns before the theme is
            // ready.
            new Thread(renderer).start();
        }
    }

    /**
     * Builds a source with the static zoom defaults, 256-pixel tiles and no hill shading (null
     * config).
     */
    public static CachedTileSource createFromFile(
            final File mapFile,
            final XmlRenderTheme renderTheme,
            final String name) {
        return new CachedTileSource(
                name,
                minZoom,
                maxZoom,
                256,
                mapFile,
                renderTheme,
                null);
    }

    /**
     * Synchronized like loadDrawable, so teardown never runs while a tile is being rendered.
     * Afterwards mapDataStore is null and loadDrawable returns null instead of rendering.
     */
    public synchronized void release() {
        if (renderer != null) {
            renderer.decrementRefCount();
            renderer = null;
        }
        tileLoader = null;
        if (mapDataStore != null)
            mapDataStore.close();
        mapDataStore = null;

        AndroidGraphicFactory.clearResourceMemoryCache();
    }

    /**
     * osmdroid's BoundingBox takes north, east, south, west, so the mapsforge max
     * latitude/longitude go first and the minimums last.
     */
    public org.osmdroid.util.BoundingBox getTileInfo() {
        org.mapsforge.core.model.BoundingBox boundingBox = mapDataStore.boundingBox();
        return new org.osmdroid.util.BoundingBox(boundingBox.maxLatitude, boundingBox.maxLongitude, boundingBox.minLatitude, boundingBox.minLongitude);
    }

    /**
     * Returns the rendered tile, or a 256x256 RGB_565 bitmap filled with one solid colour when the
     * renderer returns null or throws. It returns null only after release.
     */
    public synchronized Drawable loadDrawable(final Tile pTile) {
        if (mapDataStore == null)
            return null;
        try {
            // The 0.7f text scale here mirrors the user scale factor set on displayModel.
            final RendererJob job = new RendererJob(
                    pTile,
                    mapDataStore,
                    renderer,
                    displayModel,
                    0.7f,
                    false,
                    false);

            final AndroidTileBitmap tileBitmap = (AndroidTileBitmap) tileLoader.executeJob(job);
            if (tileBitmap != null) {
                return new BitmapDrawable(
                        AndroidGraphicFactory.getBitmap(tileBitmap));
            }
        } catch (Exception e) {
            // rendering failed, fall back to the placeholder tile below
        }

        Bitmap bm = Bitmap.createBitmap(
                256,
                256,
                Bitmap.Config.RGB_565);
        bm.eraseColor(0xffffff00);
        return new BitmapDrawable(bm);
    }

    /**
     * Must be called once with the Application before any CachedTileSource is constructed, since
     * the constructor checks AndroidGraphicFactory.INSTANCE.
     */
    public static void initialize(Application application) {
        AndroidGraphicFactory.createInstance(application);
    }
}
