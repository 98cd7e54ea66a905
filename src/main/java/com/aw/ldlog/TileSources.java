/*
 * Defines a fixed catalogue of online osmdroid tile sources, plus a lookup table that maps string
 * keys and display labels onto a subset of them. XYTileSource entries build each URL as base URL
 * plus zoom/x/y plus the suffix. The anonymous OnlineTileSourceBase subclasses override
 * getTileURLString for servers with other schemes: ArcGIS zoom/row/column paths, Statkart query
 * strings and TMS bottom-up rows. A static block registers sources into tileSources and
 * tileSourceNames at matching indices. getTileSourceByKey and getDisplayName rely on that index
 * pairing to find a source or its label.
 */
package com.aw.ldlog;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.MapTileIndex;

import java.util.ArrayList;
import java.util.List;

public class TileSources {

    public static final OnlineTileSourceBase MAPSFORGE = new XYTileSource(
            "mapsforgeTileSource",
            0,
            19,
            256,
            ".png",
            new String[]{
                    "https://a.tile.openstreetmap.org/",
                    "https://b.tile.openstreetmap.org/",
                    "https://c.tile.openstreetmap.org/"},
            "© OpenStreetMap contributors");

    /**
     * Uses the same hosts as MAPSFORGE under a different name. It is not added to tileSources, so
     * getTileSourceByKey cannot return it.
     */
    public static final OnlineTileSourceBase ARCHIVE = new XYTileSource(
            "archiveTileSource",
            0,
            19,
            256,
            ".png",
            new String[]{
                    "https://a.tile.openstreetmap.org/",
                    "https://b.tile.openstreetmap.org/",
                    "https://c.tile.openstreetmap.org/"},
            "© OpenStreetMap contributors");

    /**
     * Uses plain http hosts. This is also the source getTileSourceByKey returns when no key
     * matches.
     */
    public static final OnlineTileSourceBase MAPNIK = new XYTileSource(
            "Mapnik",
            0,
            19,
            256,
            ".png",
            new String[]{
                    "http://a.tile.openstreetmap.org/",
                    "http://b.tile.openstreetmap.org/",
                    "http://c.tile.openstreetmap.org/"},
            "© OpenStreetMap contributors");

    /**
     * Its name() is also "Mapnik", the same as MAPNIK. Because MAPNIK is registered first,
     * getDisplayName("Mapnik") always returns MAPNIK's label.
     */
    public static final OnlineTileSourceBase MAPNIK_SSL = new XYTileSource(
            "Mapnik",
            0,
            19,
            256,
            ".png",
            new String[]{
                    "https://a.tile.openstreetmap.org/",
                    "https://b.tile.openstreetmap.org/",
                    "https://c.tile.openstreetmap.org/"},
            "© OpenStreetMap contributors");

    /**
     * Caps zoom at 18, and the tiles/osmde/ path sits between the host and the zoom level, e.g.
     * .../tiles/osmde/5/17/10.png.
     */
    public static final OnlineTileSourceBase OSM_DE = new XYTileSource(
            "OSM_DE",
            0,
            18,
            256,
            ".png",
            new String[]{
                    "https://a.tile.openstreetmap.de/tiles/osmde/",
                    "https://b.tile.openstreetmap.de/tiles/osmde/",
                    "https://c.tile.openstreetmap.de/tiles/osmde/"},
            "© OpenStreetMap contributors");

    /**
     * The osmfr/ path segment precedes zoom/x/y, and zoom goes up to 19.
     */
    public static final OnlineTileSourceBase OSM_FR = new XYTileSource(
            "OSM_FR",
            0,
            19,
            256,
            ".png",
            new String[]{
                    "https://a.tile.openstreetmap.fr/osmfr/",
                    "https://b.tile.openstreetmap.fr/osmfr/",
                    "https://c.tile.openstreetmap.fr/osmfr/"},
            "© OpenStreetMap contributors");

    /**
     * Caps zoom at 17. The attribution holds two lines joined by \n.
     */
    public static final OnlineTileSourceBase OPEN_TOPOMAP = new XYTileSource(
            "OpenTopoMap",
            0,
            17,
            256,
            ".png",
            new String[]{
                    "https://a.tile.opentopomap.org/",
                    "https://b.tile.opentopomap.org/",
                    "https://c.tile.opentopomap.org/"},
            "© OpenStreetMap contributors\n© OpenTopoMap (CC-BY-SA)");

    /**
     * Uses plain http hosts with the hikebike/ path, zoom 0 to 18.
     */
    public static final OnlineTileSourceBase HIKE_BIKE_MAP = new XYTileSource(
            "HikeBikeMap",
            0,
            18,
            256,
            ".png",
            new String[]{
                    "http://a.tiles.wmflabs.org/hikebike/",
                    "http://b.tiles.wmflabs.org/hikebike/",
                    "http://c.tiles.wmflabs.org/hikebike/"},
            "© OpenStreetMap contributors");

    /**
     * Uses a single host, and zoom stops at 15.
     */
    public static final OnlineTileSourceBase FOUR_U_MAPS = new XYTileSource(
            "4UMaps",
            0,
            15,
            256,
            ".png",
            new String[]{
                    "https://tileserver.4umaps.com/"},
            "© OpenStreetMap contributors\n© 4UMaps (CC-BY-SA)");

    /**
     * Uses a single host with the osm-intl/ path, zoom 0 to 18.
     */
    public static final OnlineTileSourceBase WIKIMEDIA_MAP = new XYTileSource(
            "WikimediaMap",
            0,
            18,
            256,
            ".png",
            new String[]{
                    "https://maps.wikimedia.org/osm-intl/"},
            "© OpenStreetMap contributors");

    public static final OnlineTileSourceBase TF_OPENCYCLEMAP = new XYTileSource(
            "TF_OpenCycleMap",
            0,
            18,
            256,
            ".png?apikey=YOUR_THUNDERFOREST_API_KEY",
            new String[]{
                    "https://a.tile.thunderforest.com/cycle/",
                    "https://b.tile.thunderforest.com/cycle/",
                    "https://c.tile.thunderforest.com/cycle/",
            },
            "Maps © Thunderforest\nData © OpenStreetMap contributors");

    /**
     * Uses the same suffix-with-query scheme as TF_OPENCYCLEMAP, with the transport/ path.
     */
    public static final OnlineTileSourceBase TF_TRANSPORT = new XYTileSource(
            "TF_Transport",
            0,
            18,
            256,
            ".png?apikey=YOUR_THUNDERFOREST_API_KEY",
            new String[]{
                    "https://a.tile.thunderforest.com/transport/",
                    "https://b.tile.thunderforest.com/transport/",
                    "https://c.tile.thunderforest.com/transport/",
            },
            "Maps © Thunderforest\nData © OpenStreetMap contributors");

    /**
     * Uses the same scheme with the landscape/ path.
     */
    public static final OnlineTileSourceBase TF_LANDSCAPE = new XYTileSource(
            "TF_Landscape",
            0,
            18,
            256,
            ".png?apikey=YOUR_THUNDERFOREST_API_KEY",
            new String[]{
                    "https://a.tile.thunderforest.com/landscape/",
                    "https://b.tile.thunderforest.com/landscape/",
                    "https://c.tile.thunderforest.com/landscape/",
            },
            "Maps © Thunderforest\nData © OpenStreetMap contributors");


    /**
     * Uses the same scheme with the outdoors/ path.
     */
    public static final OnlineTileSourceBase TF_OUTDOORS = new XYTileSource(
            "TF_Outdoors",
            0,
            18,
            256,
            ".png?apikey=YOUR_THUNDERFOREST_API_KEY",
            new String[]{
                    "https://a.tile.thunderforest.com/outdoors/",
                    "https://b.tile.thunderforest.com/outdoors/",
                    "https://c.tile.thunderforest.com/outdoors/",
            },
            "Maps © Thunderforest\nData © OpenStreetMap contributors");


    /**
     * Uses the same scheme with the transport-dark/ path.
     */
    public static final OnlineTileSourceBase TF_TRANSPORT_DARK = new XYTileSource(
            "TF_TransportDark",
            0,
            18,
            256,
            ".png?apikey=YOUR_THUNDERFOREST_API_KEY",
            new String[]{
                    "https://a.tile.thunderforest.com/transport-dark/",
                    "https://b.tile.thunderforest.com/transport-dark/",
                    "https://c.tile.thunderforest.com/transport-dark/",
            },
            "Maps © Thunderforest\nData © OpenStreetMap contributors");


    /**
     * Uses the same scheme with the mobile-atlas/ path.
     */
    public static final OnlineTileSourceBase TF_MOBILE_ATLAS = new XYTileSource(
            "TF_MobileAtlas",
            0,
            18,
            256,
            ".png?apikey=YOUR_THUNDERFOREST_API_KEY",
            new String[]{
                    "https://a.tile.thunderforest.com/mobile-atlas/",
                    "https://b.tile.thunderforest.com/mobile-atlas/",
                    "https://c.tile.thunderforest.com/mobile-atlas/",
            },
            "Maps © Thunderforest\nData © OpenStreetMap contributors");


    /**
     * Uses the same scheme with the neighbourhood/ path.
     */
    public static final OnlineTileSourceBase TF_NEIGHBOURHOOD = new XYTileSource(
            "TF_Neighbourhood",
            0,
            18,
            256,
            ".png?apikey=YOUR_THUNDERFOREST_API_KEY",
            new String[]{
                    "https://a.tile.thunderforest.com/neighbourhood/",
                    "https://b.tile.thunderforest.com/neighbourhood/",
                    "https://c.tile.thunderforest.com/neighbourhood/",
            },
            "Maps © Thunderforest\nData © OpenStreetMap contributors");

    /**
     * Registered under the key BING_HYBRID. Its name() is what getDisplayName matches against.
     */
    public static final OnlineTileSourceBase BING_HYBRID = new XYTileSource(
            "BingMapsAerialWithLabels",
            0,
            19,
            256,
            ".png",
            new String[]{
                    "https://maps.wikimedia.org/osm-intl/"},
            "© Microsoft");

    static {
        new XYTileSource(
                "BingMapsRoad",
                0,
                19,
                256,
                ".png",
                new String[]{
                        "https://maps.wikimedia.org/osm-intl/"},
                "© Microsoft");

        new XYTileSource(
                "BingMapsAerial",
                0,
                19,
                256,
                ".png",
                new String[]{
                        "https://maps.wikimedia.org/osm-intl/"},
                "© Microsoft");
    }

    /**
     * Sources built on OnlineTileSourceBase pass "" as the suffix because their own getTileURLString() assembles the whole request.
     */
    public static final OnlineTileSourceBase USGS_SAT = new OnlineTileSourceBase(
            "USGS_Sat",
            0,
            15,
            256,
            "",
            new String[]{
                    "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryOnly/MapServer/tile/"},
            "© USGS") {
        @Override
        public String getTileURLString(final long pMapTileIndex) {
            // ArcGIS MapServer tile paths are level/row/column, so the parts go zoom, y, x here,
            // unlike the x-then-y order of the Statkart query strings. Reordering them asks for a
            // different tile.
            return getBaseUrl() + MapTileIndex.getZoom(
                    pMapTileIndex)
                    + "/" + MapTileIndex.getY(pMapTileIndex)
                    + "/" + MapTileIndex.getX(pMapTileIndex);
        }
    };

    /**
     * Uses the same zoom/row/column path as USGS_SAT against the USGSTopo service, and allows zoom
     * up to 16.
     */
    public static final OnlineTileSourceBase USGS_TOPO = new OnlineTileSourceBase(
            "USGS_Topo",
            0,
            16,
            256,
            "",
            new String[]{
                    "https://basemap.nationalmap.gov/arcgis/rest/services/USGSTopo/MapServer/tile/"},
            "© USGS") {
        @Override
        public String getTileURLString(final long pMapTileIndex) {
            return getBaseUrl() + MapTileIndex.getZoom(
                    pMapTileIndex)
                    + "/" + MapTileIndex.getY(pMapTileIndex)
                    + "/" + MapTileIndex.getX(pMapTileIndex);
        }
    };

    /**
     * Uses the same zoom/row/column scheme against USGSImageryTopo, zoom 0 to 15.
     */
    public static final OnlineTileSourceBase USGS_SATTOPO = new OnlineTileSourceBase(
            "USGS_SatTopo",
            0,
            15,
            256,
            "",
            new String[]{
                    "https://basemap.nationalmap.gov/arcgis/rest/services/USGSImageryTopo/MapServer/tile/"},
            "© USGS") {
        @Override
        public String getTileURLString(final long pMapTileIndex) {
            return getBaseUrl() + MapTileIndex.getZoom(
                    pMapTileIndex)
                    + "/" + MapTileIndex.getY(pMapTileIndex)
                    + "/" + MapTileIndex.getX(pMapTileIndex);
        }
    };

    static {
        new OnlineTileSourceBase(
                "STATKART_EUROPA",
                0,
                18,
                256,
                "",
                new String[]{
                        "http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=europa&zoom="},
                "© Statkart.no") {
            @Override
            public String getTileURLString(final long pMapTileIndex) {
                return getBaseUrl() + MapTileIndex.getZoom(
                        pMapTileIndex)
                        + "&x=" + MapTileIndex.getX(pMapTileIndex)
                        + "&y=" + MapTileIndex.getY(pMapTileIndex);
            }
        };
    }

    /**
     * The base URL already ends in "zoom=", so the zoom number is appended directly and x and y
     * follow as parameters. Zoom 5, x 17, y 10 gives ...layers=topo4&zoom=5&x=17&y=10.
     */
    public static final OnlineTileSourceBase STATKART_TOPO2 = new OnlineTileSourceBase(
            "STATKART_TOPO2",
            0,
            18,
            256,
            "",
            new String[]{
                    "http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=topo4&zoom="},
            "© Statkart.no") {
        @Override
        public String getTileURLString(final long pMapTileIndex) {
            return getBaseUrl() + MapTileIndex.getZoom(
                    pMapTileIndex)
                    + "&x=" + MapTileIndex.getX(pMapTileIndex)
                    + "&y=" + MapTileIndex.getY(pMapTileIndex);
        }
    };

    /**
     * Uses the same query-string scheme as STATKART_TOPO2 with layers=toporaster3.
     */
    public static final OnlineTileSourceBase STATKART_TOPORASTER3 = new OnlineTileSourceBase(
            "STATKART_TOPORASTER3",
            0,
            18,
            256,
            "",
            new String[]{
                    "http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=toporaster3&zoom="},
            "© Statkart.no") {
        @Override
        public String getTileURLString(final long pMapTileIndex) {
            return getBaseUrl() + MapTileIndex.getZoom(
                    pMapTileIndex)
                    + "&x=" + MapTileIndex.getX(pMapTileIndex)
                    + "&y=" + MapTileIndex.getY(pMapTileIndex);
        }
    };

    /**
     * Uses the same query-string scheme with layers=sjokartraster.
     */
    public static final OnlineTileSourceBase STATKART_SJOKARTRASTER = new OnlineTileSourceBase(
            "STATKART_SJOKARTRASTER",
            0,
            18,
            256,
            "",
            new String[]{
                    "http://opencache.statkart.no/gatekeeper/gk/gk.open_gmaps?layers=sjokartraster&zoom="},
            "© Statkart.no") {
        @Override
        public String getTileURLString(final long pMapTileIndex) {
            return getBaseUrl() + MapTileIndex.getZoom(
                    pMapTileIndex)
                    + "&x=" + MapTileIndex.getX(pMapTileIndex)
                    + "&y=" + MapTileIndex.getY(pMapTileIndex);
        }
    };

    /**
     * These TMS sources append ".png" in getTileURLString() themselves, which is why the suffix argument is "".
     */
    public static final OnlineTileSourceBase ENIRO_MAP = new OnlineTileSourceBase(
            "ENIRO_MAP",
            5,
            16,
            256,
            "",
            new String[]{
                    "http://map.eniro.com/geowebcache/service/tms1.0.0/map/"},
            "© Eniro.se") {
        // Minimum zoom is 5. This override flips the row so the server's bottom-origin grid gets
        // the same tile that osmdroid's top-origin index means.
        @Override
        public String getTileURLString(final long pMapTileIndex) {
            // At zoom 5 the grid has 1 << 5 = 32 rows, so osmdroid row 10 becomes 32 - 10 - 1 = 21
            // and the URL ends .../5/17/21.png. Row 0 maps to 31 and row 31 maps to 0.
            final int zoom = MapTileIndex.getZoom(pMapTileIndex);
            // TMS rows count from the bottom
            final int posY = (1 << zoom) - MapTileIndex.getY(pMapTileIndex) - 1;
            return getBaseUrl() + MapTileIndex.getZoom(
                    pMapTileIndex)
                    + "/" + MapTileIndex.getX(pMapTileIndex)
                    + "/" + posY + ".png";
        }
    };

    /**
     * Uses the same TMS row flip as ENIRO_MAP against the nautical/ layer, zoom 5 to 16.
     */
    public static final OnlineTileSourceBase ENIRO_NAUTICAL = new OnlineTileSourceBase(
            "ENIRO_NAUTICAL",
            5,
            16,
            256,
            "",
            new String[]{
                    "http://map.eniro.com/geowebcache/service/tms1.0.0/nautical/"},
            "© Eniro.se") {
        @Override
        public String getTileURLString(final long pMapTileIndex) {
            final int zoom = MapTileIndex.getZoom(pMapTileIndex);
            // TMS rows count from the bottom
            final int posY = (1 << zoom) - MapTileIndex.getY(pMapTileIndex) - 1;
            return getBaseUrl() + MapTileIndex.getZoom(
                    pMapTileIndex)
                    + "/" + MapTileIndex.getX(pMapTileIndex)
                    + "/" + posY + ".png";
        }
    };

    /**
     * Uses the plain zoom/x/y.png scheme, and zoom starts at 4.
     */
    public static final OnlineTileSourceBase NOAA = new XYTileSource(
            "NOAA",
            4,
            16,
            256,
            ".png",
            new String[]{
                    "https://tileservice.charts.noaa.gov/tiles/50000_1/"},
            "© NOAA");

    /**
     * Uses the plain zoom/x/y.png scheme on a single host, zoom 3 to 18.
     */
    public static final OnlineTileSourceBase OPEN_SEA_MAP = new XYTileSource(
            "OpenSeaMap",
            3,
            18,
            256,
            ".png",
            new String[]{
                    "https://tiles.openseamap.org/seamark/"},
            "© OpenSeaMap contributors");

    /**
     * Parallel to tileSourceNames: index i in both lists describes the same source, so entries
     * must be added or removed in pairs.
     */
    private static List<ITileSource> tileSources = new ArrayList<>();
    /**
     * Each element is {key, label}. Column 0 is matched by getTileSourceByKey, and column 1 is
     * what getDisplayName returns.
     */
    private static List<String[]> tileSourceNames = new ArrayList<>();
    static {
        // Static initialisers run in textual order, so every field above is already set when it is
        // added here. Registration order is also lookup order and the order getSourceNames
        // returns.
        tileSources.add(MAPNIK);
        tileSourceNames.add(new String[] {"MAPNIK", "OpenStreetMap"});
        tileSources.add(MAPNIK_SSL);
        tileSourceNames.add(new String[] {"MAPNIK_SSL", "OpenStreetMap SSL"});
        tileSources.add(OSM_DE);
        tileSourceNames.add(new String[] {"OSM_DE", "OpenStreetMap [DE]"});
        tileSources.add(OSM_FR);
        tileSourceNames.add(new String[] {"OSM_FR", "OpenStreetMap [FR]"});
        tileSources.add(OPEN_TOPOMAP);
        tileSourceNames.add(new String[] {"OPEN_TOPOMAP", "OpenTopoMap"});
        tileSources.add(HIKE_BIKE_MAP);
        tileSourceNames.add(new String[] {"HIKE_BIKE_MAP", "HikeBikeMap"});
        tileSources.add(FOUR_U_MAPS);
        // The key "4UMAPS" differs from the field name FOUR_U_MAPS. Lookups must use the key
        // string exactly.
        tileSourceNames.add(new String[] {"4UMAPS", "4UMaps"});
        tileSources.add(WIKIMEDIA_MAP);
        tileSourceNames.add(new String[] {"WIKIMEDIA_MAP", "Wikimedia Map"});
        tileSources.add(TF_OPENCYCLEMAP);
        tileSourceNames.add(new String[] {"TF_OPENCYCLEMAP", "Thunderforest OpenCycleMap"});
        tileSources.add(TF_LANDSCAPE);
        tileSourceNames.add(new String[] {"TF_LANDSCAPE", "Thunderforest Landscape"});
        tileSources.add(TF_OUTDOORS);
        tileSourceNames.add(new String[] {"TF_OUTDOORS", "Thunderforest Outdoors"});
        tileSources.add(TF_TRANSPORT);
        tileSourceNames.add(new String[] {"TF_TRANSPORT", "Thunderforest Transport"});
        tileSources.add(TF_TRANSPORT_DARK);
        tileSourceNames.add(new String[] {"TF_TRANSPORT_DARK", "Thunderforest Transport Dark"});
        tileSources.add(TF_MOBILE_ATLAS);
        tileSourceNames.add(new String[] {"TF_MOBILE_ATLAS", "Thunderforest Mobile Atlas"});
        tileSources.add(TF_NEIGHBOURHOOD);
        tileSourceNames.add(new String[] {"TF_NEIGHBOURHOOD", "Thunderforest Neighbourhood"});
        tileSources.add(BING_HYBRID);
        tileSourceNames.add(new String[] {"BING_HYBRID", "Bing Aerial & Labels"});

        // The keys here add underscores that the field names lack ("STATKART_TOPO_2" for
        // STATKART_TOPO2), so a field name passed as a key does not match.
        tileSources.add(STATKART_TOPO2);
        tileSourceNames.add(new String[] {"STATKART_TOPO_2", "NO: Statkart Topo"});
        tileSources.add(STATKART_TOPORASTER3);
        tileSourceNames.add(new String[] {"STATKART_TOPORASTER_3", "NO: Statkart Toporaster"});
        tileSources.add(STATKART_SJOKARTRASTER);
        tileSourceNames.add(new String[] {"STATKART_SJOKARTRASTER", "NO: Statkart Nautical"});
        tileSources.add(ENIRO_MAP);
        tileSourceNames.add(new String[] {"ENIRO_MAP", "SE/NO/FI: Eniro Map"});
        tileSources.add(ENIRO_NAUTICAL);
        tileSourceNames.add(new String[] {"ENIRO_NAUTICAL", "SE/NO/FI: Eniro Nautical"});
        tileSources.add(USGS_SAT);
        tileSourceNames.add(new String[] {"USGS_SAT", "US: USGS Sat"});
        tileSources.add(USGS_TOPO);
        tileSourceNames.add(new String[] {"USGS_TOPO", "US: USGS Topo"});
        tileSources.add(USGS_SATTOPO);
        tileSourceNames.add(new String[] {"USGS_SATTOPO", "US: USGS Sat+Topo"});
        tileSources.add(NOAA);
        tileSourceNames.add(new String[] {"NOAA", "US: NOAA Nautical Charts"});
    }

    /**
     * Matches key against name() of each source, not against the key column, and returns the label. A
     * null or unmatched key gives null, and when several sources match, the first in list order
     * wins.
     */
    public static String getDisplayName(String key) {
        // For example, the key "Mapnik" matches MAPNIK at index 0 and returns "OpenStreetMap". A
        // key-column value such as "MAPNIK" matches only if some source's name() equals it.
        for (int i = 0; i < tileSources.size(); i++) {
            if (tileSources.get(i).name().equals(key)) {
                return tileSourceNames.get(i)[1];
            }
        }
        return null;
    }

    /**
     * Matches key exactly and case-sensitively against column 0. A null key never equals a stored
     * key, so null falls through to MAPNIK, as does any miss. For example, "4UMAPS" returns
     * FOUR_U_MAPS, but "FOUR_U_MAPS" returns MAPNIK.
     */
    public static ITileSource getTileSourceByKey(String key) {
        for (int i = 0; i < tileSources.size(); i++) {
            if (tileSourceNames.get(i)[0].equals(key)) {
                return tileSources.get(i);
            }
        }
        return MAPNIK;    // default
    }

    /**
     * Returns the same list the lookups index into, so callers see the registration order, and any
     * change to it must keep step with tileSources.
     */
    public static List<String[]> getSourceNames() { return tileSourceNames; }

}
