package com.aw.ldlog;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads tiles by asking a list of tile providers in turn.
 *
 */
public class ProviderTileOverlay extends b.c.e.h implements b.c.f.m {

    // Tiles with a request in progress.
    private final Map<Long, Integer> pendingTiles = new HashMap<Long, Integer>();

    /**
     * Map values: 0 means requested with no drawable passed on yet, and 1 means one was passed
     * through b(tile, drawable). Only value 0 lets dispatchTile call super.b when no provider is
     * left.
     */
    private b.c.e.d downloader = null;

    protected b.c.e.m.g tileSource = null;

    /** Tile providers, tried in order */
    protected final List<b.c.e.m.p> tileProviders;

    private final b.c.e.m.h connectivity;

    public ProviderTileOverlay(b.c.e.n.d cache, b.c.e.d dld,
                               b.c.e.m.h connectivity,
                               b.c.e.m.p[] tileProviders) {
        super(cache);
        downloader = dld;
        // stuff them in a vector
        this.tileProviders = new ArrayList<b.c.e.m.p>();
        Collections.addAll(this.tileProviders, tileProviders);
        this.connectivity = connectivity;
        f().f().add(new b.c.f.l(-1));
        f().f().add(new b.c.f.l(1));
        f().f().add(new b.c.f.i(1));
        f().a(true);
        f().g().add(this);
    }

    @Override
    public boolean a(long mapTileIndex) {
        synchronized (pendingTiles) {
            return pendingTiles.containsKey(mapTileIndex);
        }
    }

    @Override
    public Drawable b(long pMapTileIndex) {
        Drawable result = a.a(pMapTileIndex);
        // A cached drawable whose state is not -1 is still returned while online, but a new
        // request is also dispatched for it.
        if (result != null) {
            int state = b.c.e.b_2.a(result);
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
        dispatchTile(new b.c.e.j(pMapTileIndex, tileProviders, this),
            null); // Don't pass the returned Drawable; if we got here, we need to try a new provider.
        return result;
    }

    /**
     * Make sure we clean up our pending tiles when we detach
     */
    @Override
    public void c() {
        // Pending entries are cleared so a(long) reports nothing in flight after this call.
        synchronized (tileProviders) {
            for (b.c.e.m.p p : tileProviders) p.a();
        }
        synchronized (pendingTiles) {
            pendingTiles.clear();
        }
        if (downloader != null) {
            downloader.a();
            downloader = null;
        }
        if (tileSource != null) {
            tileSource.a();
            tileSource = null;
        }
        super.c();
    }

    /**
     * Returns the highest maximum zoom level of the providers
     */
    @Override
    public int d() {
        // Returns 0 when there are no providers.
        int result = 0;
        synchronized (tileProviders) {
            for (b.c.e.m.p p : tileProviders)
                if (p.b() > result) result = p.b();
        }
        return result;
    }

    /**
     * Returns the lowest minimum zoom level of the providers
     */
    @Override
    public int e() {
        // Returns b.c.f.u.g() unchanged when there are no providers.
        int result = b.c.f.u.g();
        synchronized (tileProviders) {
            for (b.c.e.m.p p : tileProviders)
                if (p.c() < result) result = p.c();
        }
        return result;

    }

    protected boolean isOffline() {
        // With a null connectivity, only i() decides.
        boolean result = connectivity != null && !connectivity.a();
        if (!result) {
            result = !i();
        }
        return result;
    }

    @Override
    public void a(final b.c.e.j pTile, Drawable pDrawable) {
        super.a(pTile, pDrawable);
        // Both completion paths remove the index so it can be requested again.
        removePending(pTile.b());
    }

    @Override
    public void a(b.c.e.j pTile) {
        super.b(pTile);
        removePending(pTile.b());
    }

    public boolean containsProvider(final b.c.e.m.p aTileProvider) {
        return tileProviders.contains(aTileProvider);
    }

    @Override
    public void a(b.c.e.n.d pTileCache) {
        super.a(pTileCache);
        synchronized (tileProviders) {
            for (b.c.e.m.p p : tileProviders) {
                p.a(pTileCache);
                // a() runs once for each provider, not once after the loop.
                a();
            }
        }
    }

    @Override
    public void b(b.c.e.j pTile) {
        dispatchTile(pTile, null);
    }

    @Override
    public void b(b.c.e.j pTile, Drawable pDrawable) {
        super.b(pTile, pDrawable);
        synchronized (pendingTiles) {
            pendingTiles.put(pTile.b(), 1);
        }
        dispatchTile(pTile, pDrawable);
    }

    private void removePending(final long index) {
        synchronized (pendingTiles) {
            pendingTiles.remove(Long.valueOf(index));
        }
    }


    /**
     * Each pTile.c() call takes the next provider, so skipped ones are consumed. A provider is
     * skipped when it is not in our list, when it is offline and g() is true, or when
     * b.c.f.n.c(index) falls outside its c()..b() range.
     */
    protected b.c.e.m.p nextProvider(final b.c.e.j pTile) {
        b.c.e.m.p provider;
        boolean shouldSkip;
        do {
            provider = pTile.c();
            shouldSkip = provider != null && (!containsProvider(provider)
                    || (isOffline() && provider.g())
                    || (b.c.f.n.c(pTile.b()) > provider.b())
                    || (b.c.f.n.c(pTile.b()) < provider.c()));
        } while (provider != null && shouldSkip);
        return provider;
    }

    private void dispatchTile(final b.c.e.j pTile,
                              final Drawable pDrawable) {
        b.c.e.m.p provider;
        // If the drawable's state is -2, skip providers for which g() is false.
        if (pDrawable != null && b.c.e.b_2.a(pDrawable) == -2) {
            boolean shouldContinue = false;
            do {
                provider = nextProvider(pTile);
                if (provider != null) {
                    shouldContinue = !provider.g();
                }
            } while (provider != null && shouldContinue);
        } else {
            provider = nextProvider(pTile);
        }
        // The index stays pending until a completion callback removes it.
        if (provider != null) {
            provider.a(pTile);
            return;
        }
        Integer kbl;
        synchronized (pendingTiles) {
            kbl = pendingTiles.get(pTile.b());
        }
        // Don't draw the blank tile if we already have one.
        if (kbl != null && kbl == 0) {

            super.b(pTile);

        }
        // Reached only when every provider was exhausted; the index is released either way.
        removePending(pTile.b());
    }

}
