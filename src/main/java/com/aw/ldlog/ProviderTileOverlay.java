package com.aw.ldlog;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.tileprovider.ExpirableBitmapDrawable;
import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderBase;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.MapTileAreaBorderComputer;
import org.osmdroid.util.MapTileAreaZoomComputer;
import org.osmdroid.util.MapTileContainer;
import org.osmdroid.util.MapTileIndex;
import org.osmdroid.util.TileSystem;

/**
 * Loads tiles by asking a list of tile providers in turn.
 *
 */
public class ProviderTileOverlay extends MapTileProviderBase implements MapTileContainer {

    // Tiles with a request in progress.
    private final Map<Long, Integer> pendingTiles = new HashMap<Long, Integer>();

    /**
     * Map values: 0 means requested with no drawable passed on yet, and 1 means one was passed
     * through mapTileRequestExpiredTile. Only value 0 lets dispatchTile call super.mapTileRequestFailed when no provider is
     * left.
     */
    private IRegisterReceiver downloader = null;

    protected IFilesystemCache tileSource = null;

    /** Tile providers, tried in order */
    protected final List<MapTileModuleProviderBase> tileProviders;

    private final INetworkAvailablityCheck connectivity;

    public ProviderTileOverlay(ITileSource cache, IRegisterReceiver dld,
                               INetworkAvailablityCheck connectivity,
                               MapTileModuleProviderBase[] tileProviders) {
        super(cache);
        downloader = dld;
        // stuff them in a vector
        this.tileProviders = new ArrayList<MapTileModuleProviderBase>();
        Collections.addAll(this.tileProviders, tileProviders);
        this.connectivity = connectivity;
        getTileCache().getProtectedTileComputers().add(new MapTileAreaZoomComputer(-1));
        getTileCache().getProtectedTileComputers().add(new MapTileAreaZoomComputer(1));
        getTileCache().getProtectedTileComputers().add(new MapTileAreaBorderComputer(1));
        getTileCache().setAutoEnsureCapacity(true);
        getTileCache().getProtectedTileContainers().add(this);
    }

    @Override
    public boolean contains(long mapTileIndex) {
        synchronized (pendingTiles) {
            return pendingTiles.containsKey(mapTileIndex);
        }
    }

    @Override
    public Drawable getMapTile(long pMapTileIndex) {
        Drawable result = mTileCache.getMapTile(pMapTileIndex);
        // A cached drawable whose state is not -1 is still returned while online, but a new
        // request is also dispatched for it.
        if (result != null) {
            int state = ExpirableBitmapDrawable.getState(result);
            // Return the cached drawable if its state is -1 or if we're offline.
            if (state == -1 || isOffline())
                return result;
        }
        // Don't issue the same tile request more than once
        synchronized (pendingTiles) {
            // The check and the put share one lock, so two callers cannot both dispatch the same
            // index. Returns null when nothing is cached.
            if (pendingTiles.containsKey(pMapTileIndex)) {
                return result;
            }
            // Nothing pending for this index, we'll add it to the map.
            pendingTiles.put(pMapTileIndex, 0);
        }

        // Send the request out for more tiles.
        dispatchTile(new MapTileRequestState(pMapTileIndex, tileProviders, this),
            null); // Don't pass the returned Drawable; if we got here, we need to try a new provider.
        return result;
    }

    /**
     * Make sure we clean up our pending tiles when we detach
     */
    @Override
    public void detach() {
        // Pending entries are cleared so contains(long) reports nothing in flight after this call.
        synchronized (tileProviders) {
            for (MapTileModuleProviderBase p : tileProviders) p.detach();
        }
        synchronized (pendingTiles) {
            pendingTiles.clear();
        }
        if (downloader != null) {
            downloader.destroy();
            downloader = null;
        }
        if (tileSource != null) {
            tileSource.onDetach();
            tileSource = null;
        }
        super.detach();
    }

    /**
     * Returns the highest maximum zoom level of the providers
     */
    @Override
    public int getMaximumZoomLevel() {
        // Returns 0 when there are no providers.
        int result = 0;
        synchronized (tileProviders) {
            for (MapTileModuleProviderBase p : tileProviders)
                if (p.getMaximumZoomLevel() > result) result = p.getMaximumZoomLevel();
        }
        return result;
    }

    /**
     * Returns the lowest minimum zoom level of the providers
     */
    @Override
    public int getMinimumZoomLevel() {
        // Returns TileSystem.getMaximumZoomLevel() unchanged when there are no providers.
        int result = TileSystem.getMaximumZoomLevel();
        synchronized (tileProviders) {
            for (MapTileModuleProviderBase p : tileProviders)
                if (p.getMinimumZoomLevel() < result) result = p.getMinimumZoomLevel();
        }
        return result;

    }

    protected boolean isOffline() {
        // With a null connectivity, only useDataConnection() decides.
        boolean result = connectivity != null && !connectivity.getNetworkAvailable();
        if (!result) {
            result = !useDataConnection();
        }
        return result;
    }

    @Override
    public void mapTileRequestCompleted(final MapTileRequestState pTile, Drawable pDrawable) {
        super.mapTileRequestCompleted(pTile, pDrawable);
        // Both completion paths remove the index so it can be requested again.
        removePending(pTile.getMapTile());
    }

    @Override
    public void mapTileRequestFailedExceedsMaxQueueSize(MapTileRequestState pTile) {
        super.mapTileRequestFailed(pTile);
        removePending(pTile.getMapTile());
    }

    public boolean containsProvider(final MapTileModuleProviderBase aTileProvider) {
        return tileProviders.contains(aTileProvider);
    }

    @Override
    public void setTileSource(ITileSource pTileCache) {
        super.setTileSource(pTileCache);
        synchronized (tileProviders) {
            for (MapTileModuleProviderBase p : tileProviders) {
                p.setTileSource(pTileCache);
                // clearTileCache() runs once for each provider, not once after the loop.
                clearTileCache();
            }
        }
    }

    @Override
    public void mapTileRequestFailed(MapTileRequestState pTile) {
        dispatchTile(pTile, null);
    }

    @Override
    public void mapTileRequestExpiredTile(MapTileRequestState pTile, Drawable pDrawable) {
        super.mapTileRequestExpiredTile(pTile, pDrawable);
        synchronized (pendingTiles) {
            pendingTiles.put(pTile.getMapTile(), 1);
        }
        dispatchTile(pTile, pDrawable);
    }

    private void removePending(final long index) {
        synchronized (pendingTiles) {
            pendingTiles.remove(Long.valueOf(index));
        }
    }


    /**
     * Each pTile.getNextProvider() call takes the next provider, so skipped ones are consumed. A provider is
     * skipped when it is not in our list, when it is offline and getUsesDataConnection() is true, or when
     * MapTileIndex.getZoom(index) falls outside its getMinimumZoomLevel()..getMaximumZoomLevel() range.
     */
    protected MapTileModuleProviderBase nextProvider(final MapTileRequestState pTile) {
        MapTileModuleProviderBase provider;
        boolean shouldSkip;
        do {
            provider = pTile.getNextProvider();
            shouldSkip = provider != null && (!containsProvider(provider)
                    || (isOffline() && provider.getUsesDataConnection())
                    || (MapTileIndex.getZoom(pTile.getMapTile()) > provider.getMaximumZoomLevel())
                    || (MapTileIndex.getZoom(pTile.getMapTile()) < provider.getMinimumZoomLevel()));
        } while (provider != null && shouldSkip);
        return provider;
    }

    private void dispatchTile(final MapTileRequestState pTile,
                              final Drawable pDrawable) {
        MapTileModuleProviderBase provider;
        // If the drawable's state is -2, skip providers for which getUsesDataConnection() is false.
        if (pDrawable != null && ExpirableBitmapDrawable.getState(pDrawable) == -2) {
            boolean shouldContinue = false;
            do {
                provider = nextProvider(pTile);
                if (provider != null) {
                    shouldContinue = !provider.getUsesDataConnection();
                }
            } while (provider != null && shouldContinue);
        } else {
            provider = nextProvider(pTile);
        }
        // The index stays pending until a completion callback removes it.
        if (provider != null) {
            provider.loadMapTileAsync(pTile);
            return;
        }
        Integer kbl;
        synchronized (pendingTiles) {
            kbl = pendingTiles.get(pTile.getMapTile());
        }
        // Don't draw the blank tile if we already have one.
        if (kbl != null && kbl == 0) {

            super.mapTileRequestFailed(pTile);

        }
        // Reached only when every provider was exhausted; the index is released either way.
        removePending(pTile.getMapTile());
    }

    @Override
    public long getQueueSize() {
        synchronized (pendingTiles) {
            return pendingTiles.size();
        }
    }

    @Override
    public IFilesystemCache getTileWriter() {
        return tileSource;
    }

}
