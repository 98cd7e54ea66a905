/*
 * Renders map tiles for osmdroid from local mapsforge files. The constructor opens every file as a
 * CachedTileSource and records whether any of them failed. The TileLoader, run on osmdroid's
 * filesystem threads, turns each tile index into a mapsforge Tile and asks the first source whose
 * bounding box overlaps it to draw it. The list of sources is read under the read lock and is
 * released and emptied under the write lock in detach. Zoom limits come from the tile source
 * passed in, and setTileSource leaves everything unchanged.
 */
package com.aw.ldlog;

import android.app.Application;
import android.graphics.drawable.Drawable;

import org.mapsforge.core.model.Tile;
import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.MapTileFileStorageProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.MapTileIndex;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Tile provider of the map screen's local mapsforge .map files: each file is rendered through its
 * own CachedTileSource. Files that can't be opened are left out and reported by hasReadError().
 */
public class LocalMapsforgeProvider extends MapTileFileStorageProviderBase {

    private final List<CachedTileSource> mapSources = new ArrayList<>();
    private final ReadWriteLock sourcesLock = new ReentrantReadWriteLock();
    private final ITileSource tileSource;
    private IFilesystemCache tileWriter;
    private boolean readError = false;

    /**
     * Must run once before a provider is constructed (sets up mapsforge's graphics factory).
     */
    public static void init(Application application) {
        // Must have run before the constructor's createFromFile calls.
        CachedTileSource.initialize(application);
    }

    /**
     * mapDir is the offline-maps folder the files were found in.
     */
    public LocalMapsforgeProvider(IRegisterReceiver registerReceiver, ITileSource tileSource,
                                  File[] mapFiles, String mapDir, IFilesystemCache tileWriter) {
        // The thread count and queue length come from osmdroid's global Configuration.
        super(registerReceiver,
                Configuration.getInstance().getTileFileSystemThreads(),
                Configuration.getInstance().getTileFileSystemMaxQueueSize());
        this.tileSource = tileSource;
        this.tileWriter = tileWriter;
        for (File mapFile : mapFiles) {
            try {
                // Every source is named after the tile source passed to the constructor.
                mapSources.add(CachedTileSource.createFromFile(mapFile, null, tileSource.name()));
            } catch (Exception e) {
                // A failing file is left out while the remaining files still load; the flag is
                // never reset.
                readError = true;
            }
        }
    }

    public boolean hasReadError() {
        return readError;
    }

    /**
     * Counts only the files that opened.
     */
    public int getMapCount() {
        return mapSources.size();
    }

    @Override
    protected String getName() {
        return "Local mapsforge provider";
    }

    @Override
    protected String getThreadGroupName() {
        return "localmapsforge";
    }

    @Override
    public TileLoader getTileLoader() {
        return new TileLoader() {
            @Override
            public Drawable loadTile(final long pMapTileIndex) {
                // The packed osmdroid index is split into x, y and zoom; tiles are 256 pixels
                // wide.
                final Tile tile = new Tile(MapTileIndex.getX(pMapTileIndex), MapTileIndex.getY(pMapTileIndex),
                        (byte) MapTileIndex.getZoom(pMapTileIndex), 256);
                final org.mapsforge.core.model.BoundingBox area = tile.getBoundingBox();
                // The first map whose area meets the tile renders it; others are left to the next provider.
                sourcesLock.readLock().lock();
                try {
                    for (CachedTileSource source : mapSources) {
                        final BoundingBox info = source.getTileInfo();
                        // Two ranges overlap when each minimum is not above the other's maximum,
                        // so a tile that only touches a map's edge still counts.
                        if (area.minLatitude <= info.getLatNorth() && area.maxLatitude >= info.getLatSouth()
                                && area.minLongitude <= info.getLonEast() && area.maxLongitude >= info.getLonWest())
                            return source.loadDrawable(tile);
                    }
                    // Also reached after detach has emptied the list.
                    return null;
                } finally {
                    sourcesLock.readLock().unlock();
                }
            }
        };
    }

    @Override
    public boolean getUsesDataConnection() {
        // Tiles come from local files only.
        return false;
    }

    @Override
    public int getMinimumZoomLevel() {
        return tileSource.getMinimumZoomLevel();
    }

    @Override
    public int getMaximumZoomLevel() {
        return tileSource.getMaximumZoomLevel();
    }

    @Override
    public void setTileSource(ITileSource pTileSource) {
        // The local maps keep their own source when the map's online source changes.
    }

    @Override
    public void detach() {
        // The write lock waits until running loadTile calls give up their read locks, so no source
        // is released while it draws.
        sourcesLock.writeLock().lock();
        try {
            for (CachedTileSource source : mapSources) source.release();
            mapSources.clear();
        } finally {
            sourcesLock.writeLock().unlock();
        }
        // tileWriter is null when none was passed in or after an earlier detach.
        if (tileWriter != null) tileWriter.onDetach();
        tileWriter = null;
        super.detach();
    }
}
