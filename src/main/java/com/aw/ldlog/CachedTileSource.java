package com.aw.ldlog;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;

/**
 * A tile source that renders tiles from a local map file instead of fetching them, with a
 * fixed-colour tile when rendering gives nothing.
 */
public class CachedTileSource extends b.c.e.n.a_2 {

    /**
     * minZoom and maxZoom are read only when createFromFile runs, so changing them affects only
     * sources created afterwards.
     */
    public static int minZoom = 3;

    public static int maxZoom = 20;

    private final b.a.b.d.a_2 displayModel = new b.a.b.d.a_2();
    private b.a.b.c.e.c tileLoader;
    private b.a.b.b.a_2 mapDataStore;
    private b.a.b.f.l.r renderer = null;
    private b.a.b.f.f renderTheme = null;

    protected CachedTileSource(
            final String name,
            final int minZoomLevel,
            final int maxZoomLevel,
            final int tileSizePixels,
            final File mapFile,
            final b.a.b.f.f theRenderTheme,
            final b.a.b.c.b.a_2 hillsRenderConfig) {
        super(
                name,
                minZoomLevel,
                maxZoomLevel,
                tileSizePixels,
                ".png",
                "© OpenStreetMap contributors");

        displayModel.a(256);
        // The same 0.7f is passed to every render job in loadDrawable.
        displayModel.a(0.7f);

        mapDataStore = new b.a.b.e.d(mapFile);

        // The graphics factory has to be set up through initialize() beforehand
        if (b.a.b.a.a.c.c_3 == null)
            throw new RuntimeException("Must call MapsForgeSingleTileSource.createInstance(context.getApplication()); once before MapsForgeSingleTileSource.createFromFiles().");

        b.a.b.c.a.b_2 tileCache = new b.a.b.c.a.b_2(64);

        tileLoader = new b.a.b.c.e.c(
                mapDataStore,
                b.a.b.a.a.c.c_3,
                tileCache,
                new b.a.b.c.c.b_2(
                        tileCache.b()),
                true,
                true,
                hillsRenderConfig);

        tileLoader.a();

        final b.a.b.f.f renderTheme2;
        // A null theme falls back to OSMARENDER.
        if (theRenderTheme == null) {
            renderTheme2 = b.a.b.f.b_2.OSMARENDER;
        } else {
            renderTheme2 = theRenderTheme;
        }

        if ((renderTheme2 != renderTheme) || (renderer == null)) {
            renderer = new b.a.b.f.l.r(
                    b.a.b.a.a.c.c_3,
                    renderTheme2,
                    displayModel);

            // Each constructed source starts a renderer thread here and keeps it until release().
            new Thread(renderer).start();
        }
    }

    public static CachedTileSource createFromFile(
            final File mapFile,
            final b.a.b.f.f renderTheme,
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
     * After this, loadDrawable returns null and getTileInfo must not be called, because
     * mapDataStore is null.
     */
    public void release() {
        if (renderer != null) {
            renderer.a();
            renderer = null;
        }
        tileLoader = null;
        if (mapDataStore != null)
            mapDataStore.b();
        mapDataStore = null;

        b.a.b.a.a.c.e();
    }

    public b.c.f.a_2 getTileInfo() {
        b.a.a.c.a_2 boundingBox = mapDataStore.a();
        return new b.c.f.a_2(boundingBox.a, boundingBox.b_4, boundingBox.c_3, boundingBox.d_2);
    }

    /**
     * Synchronized, so renders for this instance run one at a time and cannot overlap release().
     */
    public synchronized Drawable loadDrawable(final b.a.a.c.g pTile) {
        if (mapDataStore == null)
            return null;
        try {
            final b.a.b.c.e.g job = new b.a.b.c.e.g(
                    pTile,
                    mapDataStore,
                    renderer,
                    displayModel,
                    0.7f,
                    false,
                    false);

            final b.a.b.a.a.l tileBitmap = (b.a.b.a.a.l) tileLoader.a(job);
            if (tileBitmap != null) {
                return new BitmapDrawable(
                        b.a.b.a.a.c.a(tileBitmap));
            }
        } catch (Exception e) {
            // rendering failed, fall back to the placeholder tile below
        }

        // This is the fallback when rendering throws or yields no bitmap. It is a 256×256 fill,
        // the same size passed in createFromFile.
        Bitmap bm = Bitmap.createBitmap(
                256,
                256,
                Bitmap.Config.RGB_565);
        bm.eraseColor(0xffffff00);
        return new BitmapDrawable(bm);
    }

    /**
     * Must run once before any CachedTileSource is constructed, or the constructor throws.
     */
    public static void initialize(Application application) {
        b.a.b.a.a.c.a(application);
    }
}
