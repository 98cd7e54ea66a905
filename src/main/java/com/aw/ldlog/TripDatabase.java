/*
 * Stores one trip in SQLite: a single trip row with id 1, a routes table holding cached per-route
 * totals, a destinations table, and one waypoint table per route whose name comes from
 * LogDbHelper.tableNameForId. createTrip and createRoute build the layout, migrate brings older
 * files up to schema version 15, addWaypoint and deleteWaypoints change waypoint tables, and
 * updateRouteStats and updateTripStats roll those rows up into routes and trip. In every waypoint
 * table a row with time 0 is an untimed track point and a row with time above 0 is a timed
 * waypoint. Most methods open their own transaction, swallow exceptions and return a default
 * value.
 */
package com.aw.ldlog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Has no fields: every method takes the open SQLiteDatabase as a parameter, so all shared state
 * lives in the database tables. Methods that open a transaction can be called from inside another
 * one, because Android joins nested transactions to the outer one.
 */
public class TripDatabase {

    /**
     * Returns a status string: "DB_updated" after upgrading, "" when no upgrade is needed,
     * "DB_version_too_low" when either version marker is above 15, and "DB_update_error" when a
     * step throws or the commit cannot be marked. All steps share one transaction, so a failed
     * step leaves the file as it was. Each step is guarded by tripDbVersion being below its
     * number, so a file at version 9 runs steps 10 to 15 in order, and later steps can rely on
     * columns that earlier steps added.
     */
    public static String migrate(SQLiteDatabase db) {
        String migrationError;
        boolean executed = false;
        boolean cannotUpdate = false;
        int tripDbVersion = 0;

        db.beginTransaction();
        try {
            try {
                // Two markers are checked, the SQLite user_version and trip.db_version. Either one
                // being below 15 requests an upgrade and either one being above 15 blocks it. For
                // example, getVersion() = 16 with db_version = 10 sets both flags, no step runs,
                // and the result is "DB_version_too_low".
                if (db.getVersion() < 15) {
                    executed = true;
                } else if (db.getVersion() > 15) {
                    cannotUpdate = true;
                }

                // Only trip.db_version chooses which steps run; getVersion only sets the flags.
                // With no trip row the file counts as version 0, so every step from 2 onward is
                // attempted.
                Cursor c_trip = db.rawQuery("SELECT db_version FROM trip WHERE id=1 LIMIT 1", null);
                if (c_trip.moveToFirst()) {
                    tripDbVersion = c_trip.getInt(c_trip.getColumnIndex("db_version"));
                    if (tripDbVersion < 15) {
                        executed = true;
                    } else if (tripDbVersion > 15) {
                        cannotUpdate = true;
                    }
                } else {
                    tripDbVersion = 0;
                    executed = true;
                }
                // Closing is wrapped on its own, so a failure here cannot reach the outer catch
                // and reset the version that was already read.
                try {
                    c_trip.close();
                } catch (Exception ignored) {
                }
            } catch (Exception updateErr) {
                // A failed trip query, for example a missing table or db_version column, makes
                // every step eligible. Whether any step actually runs still depends on the flag
                // that getVersion set before the query.
                tripDbVersion = 0;
            }

            // Runs only when at least one marker asked for an upgrade and neither marker is newer
            // than this code. Any exception inside returns straight away, before the transaction
            // is marked successful.
            if (executed && !cannotUpdate) {
                try {
                    // Step 2 adds destination columns to trip, folds engine distance into each
                    // route's dist, and adds ten sensor columns to every waypoint table. A column
                    // that already exists makes ALTER TABLE throw, which aborts the whole
                    // migration.
                    if (tripDbVersion < 2) {
                        db.execSQL("ALTER TABLE trip ADD COLUMN dst_name TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN dst_lng TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN dst_lat TEXT DEFAULT ''");

                        Cursor c_routes = db.rawQuery("SELECT id, dist, ext_s_dist_engine FROM routes", null);
                        if (c_routes.moveToFirst()) {
                            do {
                                // Adds ext_s_dist_engine to dist and writes the sum back as text.
                                // For example, dist 12.5 and ext_s_dist_engine 3.0 store "15.5"
                                // for that route.
                                double recalcDist = c_routes.getDouble(c_routes.getColumnIndex("dist")) + c_routes.getDouble(c_routes.getColumnIndex("ext_s_dist_engine"));
                                db.execSQL("UPDATE routes SET dist='" + String.valueOf(recalcDist) + "' WHERE id=" + c_routes.getString(c_routes.getColumnIndex("id")));
                            } while (c_routes.moveToNext());
                        }
                        c_routes.close();

                        Cursor c_r = db.rawQuery("SELECT id FROM routes", null);
                        if (c_r.moveToFirst()) {
                            do {
                                // The per-route table name comes from the route id. Each ALTER
                                // adds one TEXT column defaulting to an empty string, matching the
                                // layout that createWaypointTable builds for new routes.
                                db.execSQL("ALTER TABLE " + LogDbHelper.tableNameForId(c_r.getInt(c_r.getColumnIndex("id"))) + " ADD COLUMN s_foresail TEXT DEFAULT ''");
                                db.execSQL("ALTER TABLE " + LogDbHelper.tableNameForId(c_r.getInt(c_r.getColumnIndex("id"))) + " ADD COLUMN s_mainsail TEXT DEFAULT ''");
                                db.execSQL("ALTER TABLE " + LogDbHelper.tableNameForId(c_r.getInt(c_r.getColumnIndex("id"))) + " ADD COLUMN s_winddir TEXT DEFAULT ''");
                                db.execSQL("ALTER TABLE " + LogDbHelper.tableNameForId(c_r.getInt(c_r.getColumnIndex("id"))) + " ADD COLUMN s_windstr TEXT DEFAULT ''");
                                db.execSQL("ALTER TABLE " + LogDbHelper.tableNameForId(c_r.getInt(c_r.getColumnIndex("id"))) + " ADD COLUMN s_windstrb TEXT DEFAULT ''");
                                db.execSQL("ALTER TABLE " + LogDbHelper.tableNameForId(c_r.getInt(c_r.getColumnIndex("id"))) + " ADD COLUMN s_seastate TEXT DEFAULT ''");
                                db.execSQL("ALTER TABLE " + LogDbHelper.tableNameForId(c_r.getInt(c_r.getColumnIndex("id"))) + " ADD COLUMN s_cloudage TEXT DEFAULT ''");
                                db.execSQL("ALTER TABLE " + LogDbHelper.tableNameForId(c_r.getInt(c_r.getColumnIndex("id"))) + " ADD COLUMN s_weather TEXT DEFAULT ''");
                                db.execSQL("ALTER TABLE " + LogDbHelper.tableNameForId(c_r.getInt(c_r.getColumnIndex("id"))) + " ADD COLUMN s_temp TEXT DEFAULT ''");
                                db.execSQL("ALTER TABLE " + LogDbHelper.tableNameForId(c_r.getInt(c_r.getColumnIndex("id"))) + " ADD COLUMN s_pres TEXT DEFAULT ''");
                            } while (c_r.moveToNext());
                        }
                        c_r.close();
                    }

                    // Step 3 adds the trip aggregate columns and fills them with the same roll-up
                    // as updateTripStats, without time zones. Example: route 1 has last_wp_time 0,
                    // route 2 has starttime 100, last 200 and dist 5, route 3 has starttime 300,
                    // last 400 and dist 2. The result is starttime 100, last_wp_time 400, dist 7.0
                    // and route_count 3.
                    if (tripDbVersion < 3) {
                        db.execSQL("ALTER TABLE trip ADD COLUMN starttime TEXT DEFAULT '0'");
                        db.execSQL("ALTER TABLE trip ADD COLUMN last_wp_time TEXT DEFAULT '0'");
                        db.execSQL("ALTER TABLE trip ADD COLUMN dist TEXT DEFAULT '0'");
                        db.execSQL("ALTER TABLE trip ADD COLUMN route_count INTEGER DEFAULT 0");
                        double recalcDist = 0;
                        int recalcRouteCount = 0;
                        String recalcStartTime = "0";
                        String recalcEndTime = "0";
                        int n = 0;
                        Cursor c_routeStart = db.rawQuery("SELECT id, starttime, last_wp_time, dist FROM routes ORDER BY id ASC", null);
                        if (c_routeStart.moveToFirst()) {
                            do {
                                // Only routes that have a timed last waypoint contribute times and
                                // distance. n counts those routes, so the start time comes from
                                // the first of them in id order, and every later one overwrites
                                // the end time. Every row, active or not, adds to the route count.
                                if (c_routeStart.getLong(c_routeStart.getColumnIndex("last_wp_time")) > 0) {
                                    if (n < 1) {
                                        recalcStartTime = c_routeStart.getString(c_routeStart.getColumnIndex("starttime"));
                                    }
                                    recalcEndTime = c_routeStart.getString(c_routeStart.getColumnIndex("last_wp_time"));
                                    recalcDist += c_routeStart.getDouble(c_routeStart.getColumnIndex("dist"));
                                    n += 1;
                                }
                                recalcRouteCount += 1;
                            } while (c_routeStart.moveToNext());
                        }
                        c_routeStart.close();
                        db.execSQL("UPDATE trip SET starttime='" + recalcStartTime + "', last_wp_time='" + recalcEndTime + "', dist='" + String.valueOf(recalcDist) + "', route_count='" + String.valueOf(recalcRouteCount) + "' WHERE id=1");
                    }

                    // Steps 4 and 5 only add columns. Existing rows get the empty-string defaults.
                    if (tripDbVersion < 4) {
                        db.execSQL("ALTER TABLE routes ADD COLUMN s_fuel TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE routes ADD COLUMN s_water TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE routes ADD COLUMN s_checked TEXT DEFAULT ''");
                    }

                    if (tripDbVersion < 5) {
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_boatname TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_callsign TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_mmsi TEXT DEFAULT ''");
                    }

                    // Step 6 adds the photos column to every waypoint table. getPhotoCount reads
                    // it as a comma-separated list.
                    if (tripDbVersion < 6) {
                        Cursor c_photos = db.rawQuery("SELECT id FROM routes", null);
                        if (c_photos.moveToFirst()) {
                            do {
                                db.execSQL("ALTER TABLE " + LogDbHelper.tableNameForId(c_photos.getInt(c_photos.getColumnIndex("id"))) + " ADD COLUMN photos TEXT DEFAULT ''");
                            } while (c_photos.moveToNext());
                        }
                        c_photos.close();
                    }

                    // Step 7 derives trip_id from the first timed waypoint of the lowest-id route,
                    // formatted by NavFormat.formatFileTimestamp. When there is none it falls back
                    // to the current epoch milliseconds as a string. getFirstWaypointTime opens a
                    // nested transaction that joins this one.
                    if (tripDbVersion < 7) {
                        db.execSQL("ALTER TABLE trip ADD COLUMN trip_id TEXT DEFAULT ''");
                        long start_wp_time = TripDatabase.getFirstWaypointTime(db);
                        String new_trip_id = (start_wp_time != 0) ? NavFormat.formatFileTimestamp(start_wp_time) : String.valueOf(System.currentTimeMillis());
                        db.execSQL("UPDATE trip SET trip_id='" + new_trip_id + "' WHERE id=1");
                    }

                    // Step 8 adds the time zone columns. ALTER failures on individual waypoint
                    // tables are ignored, so a table that already has tzone does not abort the
                    // migration, unlike the unguarded ALTERs on trip and routes.
                    if (tripDbVersion < 8) {
                        db.execSQL("ALTER TABLE trip ADD COLUMN starttzone TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN last_wp_tzone TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE routes ADD COLUMN starttzone TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE routes ADD COLUMN last_wp_tzone TEXT DEFAULT ''");
                        Cursor c_tzone = db.rawQuery("SELECT id FROM routes", null);
                        if (c_tzone.moveToFirst()) {
                            do {
                                try {
                                    db.execSQL("ALTER TABLE " + LogDbHelper.tableNameForId(c_tzone.getInt(c_tzone.getColumnIndex("id"))) + " ADD COLUMN tzone TEXT DEFAULT ''");
                                } catch (Exception ignored) {
                                }
                            } while (c_tzone.moveToNext());
                        }
                        c_tzone.close();
                    }

                    // Step 9 normalises offset strings in three passes per column. First, a
                    // non-empty value that starts with neither '+' nor '-' gets its first
                    // character replaced by '-'. Second, a leading "--" is collapsed by replacing
                    // every "--". Third, a five-character value starting with '-' gets a zero
                    // after the sign. Example: "X5:00" becomes "-5:00" in the first pass and
                    // "-05:00" in the third. Pass order matters because the third pass depends on
                    // the sign added by the first.
                    if (tripDbVersion < 9) {
                        db.execSQL("UPDATE trip SET starttzone = '-' || SUBSTR(starttzone, 2) WHERE starttzone != '' AND starttzone NOT LIKE '+%' AND starttzone NOT LIKE '-%'");
                        db.execSQL("UPDATE trip SET starttzone = replace(starttzone, '--', '-') WHERE starttzone LIKE '--%'");
                        db.execSQL("UPDATE trip SET starttzone = '-0' || SUBSTR(starttzone, 2) WHERE LENGTH(starttzone) = 5 AND starttzone LIKE '-%'");
                        db.execSQL("UPDATE trip SET last_wp_tzone = '-' || SUBSTR(last_wp_tzone, 2) WHERE last_wp_tzone != '' AND last_wp_tzone NOT LIKE '+%' AND last_wp_tzone NOT LIKE '-%'");
                        db.execSQL("UPDATE trip SET last_wp_tzone = replace(last_wp_tzone, '--', '-') WHERE last_wp_tzone LIKE '--%'");
                        db.execSQL("UPDATE trip SET last_wp_tzone = '-0' || SUBSTR(last_wp_tzone, 2) WHERE LENGTH(last_wp_tzone) = 5 AND last_wp_tzone LIKE '-%'");
                        db.execSQL("UPDATE routes SET starttzone = '-' || SUBSTR(starttzone, 2) WHERE starttzone != '' AND starttzone NOT LIKE '+%' AND starttzone NOT LIKE '-%'");
                        db.execSQL("UPDATE routes SET starttzone = replace(starttzone, '--', '-') WHERE starttzone LIKE '--%'");
                        db.execSQL("UPDATE routes SET starttzone = '-0' || SUBSTR(starttzone, 2) WHERE LENGTH(starttzone) = 5 AND starttzone LIKE '-%'");
                        db.execSQL("UPDATE routes SET last_wp_tzone = '-'  || SUBSTR(last_wp_tzone, 2) WHERE last_wp_tzone != '' AND last_wp_tzone NOT LIKE '+%' AND last_wp_tzone NOT LIKE '-%'");
                        db.execSQL("UPDATE routes SET last_wp_tzone = replace(last_wp_tzone, '--', '-') WHERE last_wp_tzone LIKE '--%'");
                        db.execSQL("UPDATE routes SET last_wp_tzone = '-0' || SUBSTR(last_wp_tzone, 2) WHERE LENGTH(last_wp_tzone) = 5 AND last_wp_tzone LIKE '-%'");
                        // Applies the same three passes to each waypoint table's tzone column and
                        // replaces the en dash in s_windstr with a hyphen. Each table is wrapped
                        // separately, so one failing table does not stop the others.
                        Cursor c_tzone = db.rawQuery("SELECT id FROM routes", null);
                        if (c_tzone.moveToFirst()) {
                            do {
                                try {
                                    db.execSQL("UPDATE " + LogDbHelper.tableNameForId(c_tzone.getInt(c_tzone.getColumnIndex("id"))) + " SET tzone = '-' || SUBSTR(tzone, 2) WHERE tzone != '' AND tzone NOT LIKE '+%' AND tzone NOT LIKE '-%'");
                                    db.execSQL("UPDATE " + LogDbHelper.tableNameForId(c_tzone.getInt(c_tzone.getColumnIndex("id"))) + " SET tzone = replace(tzone, '--', '-') WHERE tzone LIKE '--%'");
                                    db.execSQL("UPDATE " + LogDbHelper.tableNameForId(c_tzone.getInt(c_tzone.getColumnIndex("id"))) + " SET tzone = '-0' || SUBSTR(tzone, 2) WHERE LENGTH(tzone) = 5 AND tzone LIKE '-%'");
                                    db.execSQL("UPDATE " + LogDbHelper.tableNameForId(c_tzone.getInt(c_tzone.getColumnIndex("id"))) + " SET s_windstr = replace(s_windstr, '–', '-') WHERE s_windstr LIKE '%–%'");
                                } catch (Exception ignored) {
                                }
                            } while (c_tzone.moveToNext());
                        }
                        c_tzone.close();
                    }

                    // Steps 10 and 11 only add columns. tp_count stays 0 until updateRouteStats or
                    // addWaypoint fills it.
                    if (tripDbVersion < 10) {
                        db.execSQL("ALTER TABLE routes ADD COLUMN tp_count INTEGER DEFAULT 0");
                    }

                    if (tripDbVersion < 11) {
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_skipper TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_coskipper TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_crew TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_boattype TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_harborflag TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_boatlength TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_boatwidth TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_boatdraft TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_mastheight TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_sailarea TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_enginetype TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_watertank TEXT DEFAULT ''");
                        db.execSQL("ALTER TABLE trip ADD COLUMN s_fueltank TEXT DEFAULT ''");
                    }

                    // Step 12 backfills max_speed per route by walking its waypoints in id order,
                    // using the same distance filter as updateRouteStats. Distance builds up
                    // between timed points, and each gap between consecutive timed points yields a
                    // speed from NavFormat.calcSpeedKmh. Only a positive maximum is written;
                    // otherwise the column keeps its '0' default.
                    if (tripDbVersion < 12) {
                        db.execSQL("ALTER TABLE routes ADD COLUMN max_speed TEXT DEFAULT '0'");
                        Cursor c_routes = db.rawQuery("SELECT id FROM routes", null);
                        if (c_routes.moveToFirst()) {
                            do {
                                double tmp_lat, tmp_lat_before = 0;
                                double tmp_lng, tmp_lng_before = 0;
                                double tmp_dist_seg = 0, tmp_dist_wp_seg = 0;
                                long tmp_time, tmp_time_wp_before = 0;
                                float tmp_speed, tmp_speed_max = 0;
                                int tmp_id = c_routes.getInt(c_routes.getColumnIndex("id"));
                                int n = 0, m = 0;
                                Cursor c_waypoints = db.rawQuery("SELECT id, time, lng, lat FROM " + LogDbHelper.tableNameForId(tmp_id) + " ORDER BY id ASC", null);
                                if (c_waypoints.moveToFirst()) {
                                    do {
                                        tmp_lat = c_waypoints.getDouble(c_waypoints.getColumnIndex("lat"));
                                        tmp_lng = c_waypoints.getDouble(c_waypoints.getColumnIndex("lng"));
                                        tmp_time = c_waypoints.getLong(c_waypoints.getColumnIndex("time"));
                                        if (n > 0) {
                                            tmp_dist_seg = NavFormat.distanceKm(tmp_lat_before, tmp_lng_before, tmp_lat, tmp_lng);
                                            // A point is kept when it is more than 0.025 km from
                                            // the last kept point, is timed, or is the final row.
                                            // A skipped point does not move the reference point,
                                            // so no distance is lost. Example: timed A, untimed B
                                            // 10 m away, timed C 40 m from A. B is skipped and the
                                            // A-to-C distance is added when C is reached.
                                            if (tmp_dist_seg > 0.025 || tmp_time > 0 || c_waypoints.isLast()) {
                                                tmp_dist_wp_seg += tmp_dist_seg;
                                                tmp_lat_before = tmp_lat;
                                                tmp_lng_before = tmp_lng;
                                            }
                                        } else {
                                            tmp_lat_before = tmp_lat;
                                            tmp_lng_before = tmp_lng;
                                        }
                                        // m counts timed points. A speed is formed only from the
                                        // second one on, because the first has no earlier time.
                                        // After each timed point the segment distance restarts at
                                        // 0, so each speed covers exactly one gap.
                                        if (tmp_time > 0) {
                                            m += 1;
                                            if (m > 1) {
                                                tmp_speed = NavFormat.calcSpeedKmh(tmp_dist_wp_seg, tmp_time - tmp_time_wp_before);
                                                if (tmp_speed > tmp_speed_max) {
                                                    tmp_speed_max = tmp_speed;
                                                }
                                            }
                                            tmp_time_wp_before = tmp_time;
                                            tmp_dist_wp_seg = 0;
                                        }
                                        n += 1;
                                    } while (c_waypoints.moveToNext());
                                } else {
                                    tmp_speed_max = 0;
                                }
                                c_waypoints.close();
                                if (tmp_speed_max > 0) {
                                    db.execSQL("UPDATE routes SET max_speed='" + String.valueOf(tmp_speed_max) + "' WHERE id=" + String.valueOf(tmp_id));
                                }
                            } while (c_routes.moveToNext());
                        }
                        c_routes.close();
                    }

                    // Step 13 creates the destinations table and moves the trip's single
                    // destination into it, but only when one of its coordinates is non-zero. The
                    // new row id is then stored in trip.dst_id. The table is created without desc
                    // here; step 14 adds it.
                    if (tripDbVersion < 13) {
                        db.execSQL("CREATE TABLE IF NOT EXISTS destinations (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT DEFAULT 'New Destination',lat TEXT DEFAULT '0',lng TEXT DEFAULT '0')");
                        db.execSQL("ALTER TABLE trip ADD COLUMN dst_id INTEGER DEFAULT 0");
                        Cursor c_trip = db.rawQuery("SELECT dst_name, dst_lat, dst_lng FROM trip ORDER BY id ASC", null);
                        int migratedDstId = 0;
                        if (c_trip.moveToFirst()) {
                            String dst_name = c_trip.getString(c_trip.getColumnIndex("dst_name"));
                            double dst_lat = c_trip.getDouble(c_trip.getColumnIndex("dst_lat"));
                            double dst_lng = c_trip.getDouble(c_trip.getColumnIndex("dst_lng"));
                            if (dst_lat != 0 || dst_lng != 0) {
                                ContentValues values = new ContentValues();
                                values.put("name", dst_name);
                                values.put("lat", dst_lat);
                                values.put("lng", dst_lng);
                                migratedDstId = (int) db.insert("destinations", null, values);
                                // Assign trip to migrated destination
                                db.execSQL("UPDATE trip SET dst_id='" + String.valueOf(migratedDstId) + "' WHERE id=1");
                            }
                        }
                        c_trip.close();
                    }

                    if (tripDbVersion < 14) {
                        // createDestinationsTable already includes desc for new files. This ALTER
                        // exists only for files that went through step 13.
                        db.execSQL("ALTER TABLE destinations ADD COLUMN desc TEXT DEFAULT ''");
                    }

                    if (tripDbVersion < 15) {
                        db.execSQL("ALTER TABLE trip ADD COLUMN settings TEXT DEFAULT ''");
                    }

                    // update data
                    db.execSQL("UPDATE trip SET db_version='" + String.valueOf(15) + "' WHERE id=1");

                    // Both markers are set to 15 (the UPDATE above sets trip.db_version), so the
                    // next call finds nothing newer or older and returns "".
                    db.setVersion(15);
                    migrationError = "DB_updated";
                } catch (Exception dbErr) {
                    // leave the transaction unmarked so the partial migration is rolled back
                    return "DB_update_error";
                }
            } else {
                // Nothing needed upgrading, or cannotUpdate blocked the upgrade. The status may
                // still be replaced by "DB_version_too_low" below.
                migrationError = "";
            }

            try {
                // Overrides the empty status when a marker was above 15. The transaction is still
                // marked successful because nothing was written on that path.
                if (cannotUpdate) {
                    migrationError = "DB_version_too_low";
                }
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
                migrationError = "DB_update_error";
            }
            return migrationError;
        } finally {
            // Commits only when setTransactionSuccessful was reached. The early "DB_update_error"
            // return skips it, so every step of the failed run is rolled back.
            db.endTransaction();
        }
    }

    /**
     * Empties a route but keeps its routes row. The waypoint table is dropped and recreated empty,
     * and the counters are reset with buildRouteValues(true), which leaves name, desc, s_fuel,
     * s_water and s_checked as they were. Any failure rolls all three steps back without reporting
     * it.
     */
    public static void clearRoute(SQLiteDatabase db, int route_id) {
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + LogDbHelper.tableNameForId(route_id));

            String[] values = {String.valueOf(route_id)};
            db.update("routes", buildRouteValues(true), "id=?", values);
            createWaypointTable(db, route_id);

            db.setTransactionSuccessful();
        } catch (Exception ignored) {
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Uses the full version 15 layout including desc. IF NOT EXISTS makes repeated calls do
     * nothing. It opens no transaction, so createTrip runs it inside its own.
     */
    public static void createDestinationsTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS destinations (id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT DEFAULT 'New Destination',lat TEXT DEFAULT '0',lng TEXT DEFAULT '0',desc TEXT DEFAULT '')");
    }

    /**
     * Returns the new route id, or 0 when insertRoute throws. In that case the route row and its
     * waypoint table are rolled back together.
     */
    public static int addRouteOrZero(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            int result = insertRoute(db);
            db.setTransactionSuccessful();
            return result;
        } catch (Exception ignored) {
            return 0;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Drops the route's waypoint table and its routes row, then ensureRoute inserts a fresh
     * default route if the table became empty, so this call never leaves routes empty. Returns
     * false when any step throws, and then nothing is removed.
     */
    public static boolean deleteRoute(SQLiteDatabase db, int route_id) {
        db.beginTransaction();
        try {
            db.execSQL("DROP TABLE IF EXISTS " + LogDbHelper.tableNameForId(route_id));
            db.execSQL("DELETE FROM routes WHERE id=" + String.valueOf(route_id));
            ensureRoute(db);
            db.setTransactionSuccessful();
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the highest existing route id, or 0 when there are no routes, db is null, or the
     * query fails. Read-only lookups like this one are also wrapped in a transaction, so they join
     * a caller's transaction when one is open.
     */
    public static int getLastRouteId(SQLiteDatabase db) {
        int number = 0;
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_routes = db.rawQuery("SELECT id FROM routes ORDER BY id DESC LIMIT 1", null);
                if (c_routes.moveToFirst()) {
                    number = c_routes.getInt(c_routes.getColumnIndex("id"));
                }
                c_routes.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return number;
    }

    /**
     * Resolves trip.dst_id to the destination's name, lat, lng and desc, all as strings in that
     * order. All four stay empty when dst_id is 0 or points to a row that no longer exists.
     */
    public static String[] getTripDestination(SQLiteDatabase db) {
        String[] dst = {"", "", "", ""};
        if (db != null) {
            db.beginTransaction();
            try {
                int number = 0;
                Cursor c_trip = db.rawQuery("SELECT dst_id FROM trip WHERE id=1 LIMIT 1", null);
                if (c_trip.moveToFirst()) {
                    number = c_trip.getInt(c_trip.getColumnIndex("dst_id"));
                }
                c_trip.close();
                if (number > 0) {
                    Cursor c_dst = db.rawQuery("SELECT name, lat, lng, desc FROM destinations WHERE id=" + String.valueOf(number) + " LIMIT 1", null);
                    if (c_dst.moveToFirst()) {
                        dst[0] = c_dst.getString(c_dst.getColumnIndex("name"));
                        dst[1] = c_dst.getString(c_dst.getColumnIndex("lat"));
                        dst[2] = c_dst.getString(c_dst.getColumnIndex("lng"));
                        dst[3] = c_dst.getString(c_dst.getColumnIndex("desc"));
                    }
                    c_dst.close();
                }
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return dst;
    }

    /**
     * Counts the rows in destinations. Returns 0 also when the table is missing, because the
     * exception is swallowed.
     */
    public static int getDestinationCount(SQLiteDatabase db) {
        int number = 0;
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_dst = db.rawQuery("SELECT count(*) FROM destinations", null);
                if (c_dst.moveToFirst()) {
                    number = c_dst.getInt(0);
                }
                c_dst.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return number;
    }

    /**
     * Reads the cached last_wp_id from the routes row, not from the waypoint table. addWaypoint
     * and updateRouteStats keep that column current, so the value can lag behind direct edits
     * until updateRouteStats runs.
     */
    public static int getLastWaypointId(SQLiteDatabase db, int route_id) {
        int number = 0;
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_routes = db.rawQuery("SELECT last_wp_id FROM routes WHERE id=" + route_id + " LIMIT 1", null);
                if (c_routes.moveToFirst()) {
                    number = c_routes.getInt(c_routes.getColumnIndex("last_wp_id"));
                }
                c_routes.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return number;
    }

    /**
     * sqlite_sequence holds the highest AUTOINCREMENT id ever issued for routes, including ids of
     * deleted routes. Example: routes 1 to 5 created and route 5 deleted gives 5 here, while
     * getLastRouteId gives 4. When the sequence has no routes entry, the highest existing id is
     * used instead.
     */
    public static long getMaxRouteId(SQLiteDatabase db) {
        long number = 0;
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_routes = db.rawQuery("SELECT seq FROM sqlite_sequence WHERE name='routes'", null);
                if (c_routes.moveToFirst()) {
                    number = c_routes.getLong(c_routes.getColumnIndex("seq"));
                } else {
                    // fall back to the highest route id
                    c_routes.close();
                    // The first cursor is already closed above; this reassignment is the one that
                    // the close after the if/else releases.
                    c_routes = db.rawQuery("SELECT id FROM routes ORDER BY id DESC LIMIT 1", null);
                    if (c_routes.moveToFirst()) {
                        number = c_routes.getLong(c_routes.getColumnIndex("id"));
                    }
                }
                c_routes.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return number;
    }

    /**
     * Sums the comma-separated entries of every non-empty photos value in the route's waypoint
     * table. Splitting trims spaces around commas and Java drops trailing empty parts, so "a.jpg,
     * b.jpg" counts 2 and "a.jpg," counts 1. A value of only spaces passes the SQL filter but is
     * skipped by the trim check.
     */
    public static int getPhotoCount(SQLiteDatabase db, int route_id) {
        int number = 0;
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_photos = db.rawQuery("SELECT photos FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE photos != ''", null);
                if (c_photos.moveToFirst()) {
                    do {
                        String tmp_photos = c_photos.getString(c_photos.getColumnIndex("photos"));
                        if (!tmp_photos.trim().equals("")) {
                            List<String> photos = new ArrayList<>(Arrays.asList(tmp_photos.split("\\s*,\\s*")));
                            number += photos.size();
                        }
                    } while (c_photos.moveToNext());
                }
                c_photos.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return number;
    }

    /**
     * Counts the route's rows whose time is 0, which are the untimed track points. A missing table
     * gives 0.
     */
    public static int getUntimedWaypointCount(SQLiteDatabase db, int route_id) {
        int number = 0;
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_un = db.rawQuery("SELECT count(*) FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE time = 0", null);
                if (c_un.moveToFirst()) {
                    number = c_un.getInt(0);
                }
                c_un.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return number;
    }

    /**
     * Points the trip at destination id, or at none when id is 0. The id is not checked against
     * destinations; getTripDestination returns empty strings for an id with no row.
     */
    public static void setTripDestination(SQLiteDatabase db, int id) {
        if (db != null) {
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("dst_id", id);
                db.update("trip", values, "id=?", new String[]{"1"});
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Builds one route's waypoint table with every column that migrate adds to older tables, so
     * new and migrated tables share one layout. time, lat and lng are TEXT and are read back with
     * getLong or getDouble. IF NOT EXISTS lets clearRoute and insertRoute call it safely on a name
     * that is already taken.
     */
    public static void createWaypointTable(SQLiteDatabase db, int route_id) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + LogDbHelper.tableNameForId(route_id) + " (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "time TEXT DEFAULT '0'," +
                "tzone TEXT DEFAULT ''," +
                "name TEXT DEFAULT ''," +
                "desc TEXT DEFAULT ''," +
                "wp_type INTEGER DEFAULT 0," +
                "wp_dedicated INTEGER DEFAULT 0," +
                "lng TEXT DEFAULT '0'," +
                "lat TEXT DEFAULT '0'," +
                "acc INTEGER DEFAULT 0," +
                "ext_s_switch_engine INTEGER DEFAULT 0," +
                "s_foresail TEXT DEFAULT ''," +
                "s_mainsail TEXT DEFAULT ''," +
                "s_winddir TEXT DEFAULT ''," +
                "s_windstr TEXT DEFAULT ''," +
                "s_windstrb TEXT DEFAULT ''," +
                "s_seastate TEXT DEFAULT ''," +
                "s_cloudage TEXT DEFAULT ''," +
                "s_weather TEXT DEFAULT ''," +
                "s_temp TEXT DEFAULT ''," +
                "s_pres TEXT DEFAULT ''," +
                "photos TEXT DEFAULT ''" +
                ")");
    }

    /**
     * Opens no transaction, so it runs inside the caller's, as in deleteRoute. Returns the id of
     * the inserted route, or 0 when a route already existed and nothing was inserted.
     */
    public static int ensureRoute(SQLiteDatabase db) {
        int newRoute = 0;
        Cursor c_rounds = db.rawQuery("SELECT id FROM routes ORDER BY id DESC LIMIT 1", null);
        if (!c_rounds.moveToFirst()) {
            //create new route
            newRoute = insertRoute(db);
        }
        c_rounds.close();
        return newRoute;
    }

    /**
     * Inserts a routes row with every default from buildRouteValues(false) and creates the
     * matching empty waypoint table. It opens no transaction, so the caller's transaction keeps
     * the row and the table together.
     */
    public static int insertRoute(SQLiteDatabase db) {
        long routeId = db.insert("routes", null, buildRouteValues(false));
        // create empty route table
        createWaypointTable(db, (int) routeId);
        return (int) routeId;
    }

    /**
     * Deletes one destination and reports whether it was the trip's destination. In that case
     * trip.dst_id is reset to 0 in a separate transaction after this one has ended. An id of 0 or
     * below, or a null db, does nothing and returns false.
     */
    public static boolean deleteDestination(SQLiteDatabase db, int id) {
        boolean removeTripDst = false;
        if (id > 0) {
            if (db != null) {
                db.beginTransaction();
                try {
                    Cursor c_trip = db.rawQuery("SELECT dst_id FROM trip WHERE id=1 LIMIT 1", null);
                    if (c_trip.moveToFirst()) {
                        // The trip link is read before the DELETE because the row being compared
                        // against is about to disappear.
                        if (c_trip.getInt(c_trip.getColumnIndex("dst_id")) == id) {
                            // removal of trip destination requested
                            removeTripDst = true;
                        }
                    }
                    c_trip.close();
                    db.execSQL("DELETE FROM destinations WHERE id = " + String.valueOf(id));
                    db.setTransactionSuccessful();
                } catch (Exception ignored) {
                } finally {
                    db.endTransaction();
                }
            }
            if (removeTripDst) {
                // remove destination for trip
                TripDatabase.clearTripDestination(db);
            }
        }
        return removeTripDst;
    }

    /**
     * Rolls all routes up into trip row 1 in id order. Only routes with last_wp_time above 0
     * contribute: the first of them gives starttime and starttzone, the last gives last_wp_time
     * and last_wp_tzone, and their dist values are summed, while route_count counts every route.
     * No transaction is opened here, so callers that need it atomic must wrap it. With no active
     * route the trip gets start and end "0", empty zones and dist 0.0.
     */
    public static void updateTripStats(SQLiteDatabase db) {
        double recalcDist = 0;
        int recalcRouteCount = 0;
        String recalcStartTime = "0";
        String recalcStartTimezone = "";
        String recalcEndTime = "0";
        String recalcEndTimezone = "";
        int n = 0;
        Cursor c_routes = db.rawQuery("SELECT id, starttime, starttzone, last_wp_time, last_wp_tzone, dist FROM routes ORDER BY id ASC", null);
        if (c_routes.moveToFirst()) {
            do {
                if (c_routes.getLong(c_routes.getColumnIndex("last_wp_time")) > 0) {
                    if (n < 1) {
                        recalcStartTime = c_routes.getString(c_routes.getColumnIndex("starttime"));
                        recalcStartTimezone = c_routes.getString(c_routes.getColumnIndex("starttzone"));
                    }
                    recalcEndTime = c_routes.getString(c_routes.getColumnIndex("last_wp_time"));
                    recalcEndTimezone = c_routes.getString(c_routes.getColumnIndex("last_wp_tzone"));
                    recalcDist += c_routes.getDouble(c_routes.getColumnIndex("dist"));
                    n += 1;
                }
                recalcRouteCount += 1;
            } while (c_routes.moveToNext());
        }
        c_routes.close();
        db.execSQL("UPDATE trip SET starttime='" + recalcStartTime + "', starttzone='" + recalcStartTimezone + "', last_wp_time='" + recalcEndTime + "', last_wp_tzone='" + recalcEndTimezone + "', dist='" + String.valueOf(recalcDist) + "', route_count='" + String.valueOf(recalcRouteCount) + "' WHERE id=1");
    }

    /**
     * Wraps deleteRoute in an outer transaction. Because deleteRoute's transaction joins this one,
     * a failure inside it leaves the whole unit uncommitted, and the false it returns is passed
     * through. Returns false without touching anything when db is null.
     */
    public static boolean removeRoute(SQLiteDatabase db, int route_id) {
        boolean state = false;
        if (db != null) {
            db.beginTransaction();
            try {
                state = TripDatabase.deleteRoute(db, route_id);
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return state;
    }

    /**
     * Deletes every destination and then resets trip.dst_id in a separate transaction. Deletion
     * goes ahead whenever the trip query ran, even when there is no trip row. Returns true only
     * when the DELETE succeeded.
     */
    public static boolean clearDestinations(SQLiteDatabase db) {
        boolean removeTripDst = false;
        boolean state = false;
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_trip;
                try {
                    c_trip = db.rawQuery("SELECT dst_id FROM trip WHERE id=1 LIMIT 1", null);
                    if (c_trip.moveToFirst()) {
                        if (c_trip.getInt(c_trip.getColumnIndex("dst_id")) > 0) {
                            removeTripDst = true;
                        }
                    }
                } catch (Exception ignored) {
                    // A null cursor marks the failed trip query, which skips the deletion below
                    // and leaves state false.
                    c_trip = null;
                }
                if (c_trip != null) {
                    try {
                        c_trip.close();
                        db.execSQL("DELETE FROM destinations");
                        db.setTransactionSuccessful();
                        state = true;
                    } catch (Exception ignored) {
                        // deletion failed: nothing was removed
                        state = false;
                    }
                }
            } finally {
                db.endTransaction();
            }
        }
        if (state) {
            // Runs after the delete transaction has ended, so the reset commits separately. It is
            // only reached when the deletion succeeded.
            TripDatabase.clearTripDestination(db);
        }
        return state;
    }

    /**
     * trip.settings is expected to hold exactly four comma-separated integers. Any other field
     * count leaves all four at -1, and a field that does not parse becomes -1 on its own.
     * Examples: "3, 0,x,7" gives {3, 0, -1, 7}, and "" splits into one empty field, so all stay
     * -1.
     */
    public static int[] getTripSettings(SQLiteDatabase db) {
        int[] settings = {-1, -1, -1, -1};
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_trip = db.rawQuery("SELECT settings FROM trip WHERE id=1 LIMIT 1", null);
                if (c_trip.moveToFirst()) {
                    String[] settings_s = c_trip.getString(c_trip.getColumnIndex("settings")).trim().split(",");
                    if (settings_s.length == 4) {
                        for (int i = 0; i < settings_s.length; i++) {
                            try {
                                settings[i] = Integer.parseInt(settings_s[i].trim());
                            } catch (NumberFormatException ignored) {
                                settings[i] = -1;
                            }
                        }
                    }
                }
                c_trip.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return settings;
    }

    /**
     * Writes "0" into the INTEGER dst_id column, where SQLite's type affinity stores it as the
     * number 0. getTripDestination then treats the trip as having no destination.
     */
    public static void clearTripDestination(SQLiteDatabase db) {
        if (db != null) {
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("dst_id", "0");
                db.update("trip", values, "id=?", new String[]{"1"});
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns name and the coordinates as doubles for one destination, or null when the row is
     * missing, db is null, or the query fails. desc is not included; getDestinationDesc reads it
     * separately.
     */
    public static ContentValues getDestinationValues(SQLiteDatabase db, int id) {
        ContentValues data = null;
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_wp = db.rawQuery("SELECT * FROM destinations WHERE id = " + id, null);
                if (c_wp.moveToFirst()) {
                    data = new ContentValues();
                    data.put("name", c_wp.getString(c_wp.getColumnIndex("name")));
                    data.put("lat", c_wp.getDouble(c_wp.getColumnIndex("lat")));
                    data.put("lng", c_wp.getDouble(c_wp.getColumnIndex("lng")));
                }
                c_wp.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return data;
    }

    /**
     * Takes the two newest timed waypoints by id. The first row is the newer point, and
     * NavFormat.initialBearing is called from the older point to the newer one. Returns -1 when
     * fewer than two timed waypoints exist or the query fails. Unlike its neighbours it opens no
     * transaction.
     */
    public static int getWaypointCourse(SQLiteDatabase db, int route_id) {
        int course = -1;
        if (db != null) {
            try {
                double last_lat = 0;
                double last_lng = 0;
                Cursor c_wp = db.rawQuery("SELECT time, lat, lng FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE time > 0 ORDER BY id DESC LIMIT 2", null);
                if (c_wp.moveToFirst()) {
                    last_lat = c_wp.getDouble(c_wp.getColumnIndex("lat"));
                    last_lng = c_wp.getDouble(c_wp.getColumnIndex("lng"));
                    if (c_wp.moveToNext()) {
                        course = NavFormat.initialBearing(c_wp.getDouble(c_wp.getColumnIndex("lat")), c_wp.getDouble(c_wp.getColumnIndex("lng")), last_lat, last_lng);
                    }
                }
                c_wp.close();
            } catch (Exception ignored) {
            }
        }
        return course;
    }

    /**
     * Looks only at the lowest-id route and returns the time of its first timed waypoint. If that
     * route has no timed row the result is 0, even when later routes do have one. migrate uses
     * this to build trip_id.
     */
    public static long getFirstWaypointTime(SQLiteDatabase db) {
        long start_time = 0;
        if (db != null) {
            db.beginTransaction();
            try {
                int start_route = 0;
                Cursor c_routes = db.rawQuery("SELECT id FROM routes ORDER BY id ASC LIMIT 1", null);
                if (c_routes.moveToFirst()) {
                    start_route = c_routes.getInt(c_routes.getColumnIndex("id"));
                }
                c_routes.close();
                if (start_route > 0) {
                    Cursor c_tracks = db.rawQuery("SELECT time FROM " + LogDbHelper.tableNameForId(start_route) + " WHERE time > 0 ORDER BY id ASC LIMIT 1", null);
                    if (c_tracks.moveToFirst()) {
                        start_time = c_tracks.getLong(c_tracks.getColumnIndex("time"));
                    }
                    c_tracks.close();
                }
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return start_time;
    }

    /**
     * Returns the stored trip_id text, or "" when the trip row or column is missing.
     */
    public static String getTripId(SQLiteDatabase db) {
        String trip_id = "";
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_id = db.rawQuery("SELECT trip_id FROM trip WHERE id=1 LIMIT 1", null);
                if (c_id.moveToFirst()) {
                    trip_id = c_id.getString(c_id.getColumnIndex("trip_id"));
                }
                c_id.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return trip_id;
    }

    /**
     * Returns name, lat and lng as stored strings. All three stay empty when no row has that id in
     * the route's table.
     */
    public static String[] getWaypointNameLatLng(SQLiteDatabase db, int output_route_id, int output_waypoint_id) {
        String[] wp_details = {"", "", ""};
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_details = db.rawQuery("SELECT name, lat, lng FROM " + LogDbHelper.tableNameForId(output_route_id) + " WHERE id=" + output_waypoint_id + " LIMIT 1", null);
                if (c_details.moveToFirst()) {
                    wp_details[0] = c_details.getString(c_details.getColumnIndex("name"));
                    wp_details[1] = c_details.getString(c_details.getColumnIndex("lat"));
                    wp_details[2] = c_details.getString(c_details.getColumnIndex("lng"));
                }
                c_details.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return wp_details;
    }

    /**
     * Uses the four newest timed waypoints, newest first, and returns 0 unless all four exist. The
     * first row records the newest time. Each later row adds its distance to the previous row and
     * becomes the oldest time seen so far. The result is total km times 1000 divided by the time
     * span. Example: legs of 0.3, 0.2 and 0.5 km with times 10000 and 4000 give 1.0 * 1000 / 6000
     * ≈ 0.1667. A zero or negative span returns 0.
     */
    public static double getRouteSpeed(SQLiteDatabase db, int route_id) {
        double tmp_dist = 0;
        double tmp_dist_before = 0;
        double tmp_lat_before = 0;
        double tmp_lng_before = 0;
        long tmp_time = 0;
        long tmp_time_before = 0;

        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_speed = db.rawQuery("SELECT time, lng, lat FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE time > 0 ORDER BY id DESC LIMIT 4", null);
                if (c_speed.moveToFirst() && c_speed.getCount() >= 4) {
                    do {
                        if (tmp_time > 0) {
                            tmp_dist_before = NavFormat.distanceKm(c_speed.getDouble(c_speed.getColumnIndex("lat")), c_speed.getDouble(c_speed.getColumnIndex("lng")), tmp_lat_before, tmp_lng_before);
                            tmp_dist += tmp_dist_before;
                            tmp_time_before = c_speed.getLong(c_speed.getColumnIndex("time"));
                        } else {
                            tmp_time = c_speed.getLong(c_speed.getColumnIndex("time"));
                        }
                        tmp_lng_before = c_speed.getDouble(c_speed.getColumnIndex("lng"));
                        tmp_lat_before = c_speed.getDouble(c_speed.getColumnIndex("lat"));
                    } while (c_speed.moveToNext());
                    // Guards the division: equal timestamps on the newest and oldest rows would
                    // otherwise divide by zero.
                    if ((tmp_time - tmp_time_before) > 0) {
                        tmp_dist = tmp_dist * 1000 / (tmp_time - tmp_time_before);
                    } else {
                        tmp_dist = 0;
                    }
                } else {
                    tmp_dist = 0;
                }
                // Closing and committing share a try, so a failed close skips the commit but keeps
                // the computed speed.
                try {
                    c_speed.close();
                    db.setTransactionSuccessful();
                } catch (Exception ignored) {
                }
            } catch (Exception ignored) {
                tmp_dist = 0;
            } finally {
                db.endTransaction();
            }
        }
        return tmp_dist;
    }

    /**
     * Walks routes from the highest id down and returns the cached last_wp_lat and last_wp_lng of
     * the first route whose last_wp_time is above 0. Returns {0.0, 0.0} when no route has a timed
     * waypoint.
     */
    public static double[] getLastWaypointPosition(SQLiteDatabase db) {
        double[] position = {0.0, 0.0};
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_last = db.rawQuery("SELECT * FROM routes ORDER BY id DESC", null);
                if (c_last.moveToFirst()) {
                    do {
                        if (c_last.getLong(c_last.getColumnIndex("last_wp_time")) > 0) {
                            position[0] = c_last.getDouble(c_last.getColumnIndex("last_wp_lat"));
                            position[1] = c_last.getDouble(c_last.getColumnIndex("last_wp_lng"));
                            break;
                        }
                    } while (c_last.moveToNext());
                }
                c_last.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return position;
    }

    /**
     * Returns time, tzone, lat, lng and name in that order, all as stored strings, or five empty
     * strings when the waypoint is missing.
     */
    public static String[] getWaypointDetails(SQLiteDatabase db, int output_route_id, int output_waypoint_id) {
        String[] wp_details = {"", "", "", "", ""};
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_details = db.rawQuery("SELECT time, tzone, lat, lng, name FROM " + LogDbHelper.tableNameForId(output_route_id) + " WHERE id=" + output_waypoint_id + " LIMIT 1", null);
                if (c_details.moveToFirst()) {
                    wp_details[0] = c_details.getString(c_details.getColumnIndex("time"));
                    wp_details[1] = c_details.getString(c_details.getColumnIndex("tzone"));
                    wp_details[2] = c_details.getString(c_details.getColumnIndex("lat"));
                    wp_details[3] = c_details.getString(c_details.getColumnIndex("lng"));
                    wp_details[4] = c_details.getString(c_details.getColumnIndex("name"));
                }
                c_details.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return wp_details;
    }

    /**
     * Returns the destination's desc text, or "" when the row is missing or the query fails.
     */
    public static String getDestinationDesc(SQLiteDatabase db, int id) {
        String desc = "";
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_dst = db.rawQuery("SELECT desc FROM destinations WHERE id=" + String.valueOf(id) + " LIMIT 1", null);
                if (c_dst.moveToFirst()) {
                    desc = c_dst.getString(c_dst.getColumnIndex("desc"));
                }
                c_dst.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return desc;
    }

    /**
     * Creates trip with the full version 15 layout. Row 1 is inserted only when it is missing,
     * with db_version 15, so migrate finds nothing to do on a fresh file. The trip name is
     * dstbase, a space, then name, and trip_id is name itself. An existing trip row is left
     * untouched and the call still returns true. Returns false after rolling back when anything
     * throws.
     */
    public static boolean createTrip(SQLiteDatabase db, String name, String dstbase, String tripDesc) {
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS trip (" +
                    "id INTEGER PRIMARY KEY," +
                    "db_version INTEGER DEFAULT 0," +
                    "name TEXT DEFAULT 'New Trip'," +
                    "desc TEXT DEFAULT 'Trip Description'," +
                    "trip_id TEXT DEFAULT ''," +
                    "starttime TEXT DEFAULT '0'," +
                    "starttzone TEXT DEFAULT ''," +
                    "last_wp_time TEXT DEFAULT '0'," +
                    "last_wp_tzone TEXT DEFAULT ''," +
                    "dist TEXT DEFAULT '0'," +
                    "route_count INTEGER DEFAULT 0," +
                    "saved INTEGER DEFAULT 0," +
                    "updated INTEGER DEFAULT 1," +
                    "update_time TEXT DEFAULT '0'," +
                    "update_status TEXT DEFAULT ''," +
                    "dst_id INTEGER DEFAULT 0," +
                    "settings TEXT DEFAULT ''," +
                    "s_boatname TEXT DEFAULT ''," +
                    "s_callsign TEXT DEFAULT ''," +
                    "s_mmsi TEXT DEFAULT ''," +
                    "s_skipper TEXT DEFAULT ''," +
                    "s_coskipper TEXT DEFAULT ''," +
                    "s_crew TEXT DEFAULT ''," +
                    "s_boattype TEXT DEFAULT ''," +
                    "s_harborflag TEXT DEFAULT ''," +
                    "s_boatlength TEXT DEFAULT ''," +
                    "s_boatwidth TEXT DEFAULT ''," +
                    "s_boatdraft TEXT DEFAULT ''," +
                    "s_mastheight TEXT DEFAULT ''," +
                    "s_sailarea TEXT DEFAULT ''," +
                    "s_enginetype TEXT DEFAULT ''," +
                    "s_watertank TEXT DEFAULT ''," +
                    "s_fueltank TEXT DEFAULT ''" +
                    ")");

            Cursor c_trip = db.rawQuery("SELECT id FROM trip WHERE id=1 LIMIT 1", null);
            if (!c_trip.moveToFirst()) {
                // insert trip data
                ContentValues values = new ContentValues();
                values.put("id", "1");
                // Writing 15 here keeps new files in step with the version that migrate upgrades
                // to; changing the schema means updating both places.
                values.put("db_version", 15);
                values.put("desc", tripDesc);
                values.put("update_status", "trip_created");
                values.put("name", dstbase + " " + name);
                values.put("trip_id", name);

                db.insert("trip", null, values);

                // create destination table
                createDestinationsTable(db);
            }
            c_trip.close();

            db.setTransactionSuccessful();
        } catch (Exception ignored) {
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Creates routes with the full layout and, only when it holds no rows, inserts the first route
     * named name plus " #1" with desc set to tripDesc, then creates its waypoint table. s_fuel,
     * s_water and s_checked are left out of the reset values, so they take the column defaults.
     * Returns true also when routes already existed.
     */
    public static boolean createRoute(SQLiteDatabase db, String name, String tripDesc) {
        boolean state = true;
        db.beginTransaction();
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS routes (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "name TEXT DEFAULT 'New Route'," +
                    "desc TEXT DEFAULT 'Route Description'," +
                    "starttime TEXT DEFAULT '0'," +
                    "starttzone TEXT DEFAULT ''," +
                    "dist TEXT DEFAULT '0'," +
                    "max_speed TEXT DEFAULT '0'," +
                    "last_wp_id INTEGER DEFAULT 0," +
                    "last_wp_lng TEXT DEFAULT '0'," +
                    "last_wp_lat TEXT DEFAULT '0'," +
                    "last_wp_time TEXT DEFAULT '0'," +
                    "last_wp_tzone TEXT DEFAULT ''," +
                    "last_wp_acc TEXT DEFAULT '0'," +
                    "start_wp_lng TEXT DEFAULT '0'," +
                    "start_wp_lat TEXT DEFAULT '0'," +
                    "wp_count INTEGER DEFAULT 0," +
                    "wp_count_missed INTEGER DEFAULT 0," +
                    "wp_count_skipped INTEGER DEFAULT 0," +
                    "tp_count INTEGER DEFAULT 0," +
                    "ext_s_state_engine INTEGER DEFAULT 0," +
                    "ext_s_dist_engine TEXT DEFAULT '0'," +
                    "ext_s_engine_time INTEGER DEFAULT 0," +
                    "s_fuel TEXT DEFAULT ''," +
                    "s_water TEXT DEFAULT ''," +
                    "s_checked TEXT DEFAULT ''" +
                    ")");

            Cursor c_rounds = db.rawQuery("SELECT id FROM routes ORDER BY id DESC LIMIT 1", null);
            if (!c_rounds.moveToFirst()) {
                //create new route
                ContentValues values = buildRouteValues(true);
                values.put("name", name + " #1");
                values.put("desc", tripDesc);

                long routeId = db.insert("routes", null, values);
                // create empty route table
                createWaypointTable(db, (int) routeId);
            }
            c_rounds.close();

            db.setTransactionSuccessful();
        } catch (Exception ignored) {
            return false;
        } finally {
            db.endTransaction();
        }
        return state;
    }

    /**
     * With reset true, name, desc, s_fuel, s_water and s_checked are left out, so an update keeps
     * them, as clearRoute and updateRouteStats need. With reset false every column gets a default,
     * for inserting a brand-new route. Counters and times are reset in both modes.
     */
    public static ContentValues buildRouteValues(boolean reset) {
        ContentValues values = new ContentValues();
        if (!reset) {
            values.put("name", "New Route");
            values.put("desc", "Route Description");
        }
        values.put("starttime", "0");
        values.put("starttzone", "");
        values.put("dist", "0");
        values.put("max_speed", "0");
        values.put("last_wp_id", 0);
        values.put("last_wp_lng", "0");
        values.put("last_wp_lat", "0");
        values.put("last_wp_time", "0");
        values.put("last_wp_tzone", "");
        values.put("last_wp_acc", "0");
        values.put("start_wp_lng", "0");
        values.put("start_wp_lat", "0");
        values.put("wp_count", 0);
        values.put("wp_count_missed", 0);
        values.put("wp_count_skipped", 0);
        values.put("tp_count", 0);
        values.put("ext_s_state_engine", 0);
        values.put("ext_s_dist_engine", "0");
        values.put("ext_s_engine_time", 0);
        if (!reset) {
            values.put("s_fuel", "");
            values.put("s_water", "");
            values.put("s_checked", "");
        }
        return values;
    }

    /**
     * Has two modes. With del_only the row keeps its id and position but loses its time and every
     * other value, so it becomes an untimed track point. Otherwise the row is deleted and untimed
     * rows can be trimmed from either end. Example: ids 1 and 2 untimed, 3 timed, 4 untimed, 5
     * timed, 6 untimed; deleting 5 with both flags removes 1 and 2, then 4 and 6, leaving only 3.
     * Route totals are not changed here.
     */
    public static boolean deleteWaypoints(SQLiteDatabase db, int route_id, int waypoint_id, boolean del_before, boolean del_after, boolean del_only) {
        boolean del_state = true;
        if (db != null) {
            db.beginTransaction();
            try {
                try {
                    if (!del_only) {
                        db.execSQL("DELETE FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE id=" + String.valueOf(waypoint_id));
                        // remove invisible waypoints
                        if (del_before) {
                            // remove unused entries at begin
                            Cursor c_un = db.rawQuery("SELECT id FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE time > 0 ORDER BY id ASC LIMIT 1", null);
                            // Trimming needs a timed row to measure from. With no timed row left,
                            // the untimed rows are all kept.
                            if (c_un.moveToFirst()) {
                                int timed_waypoint_id = c_un.getInt(c_un.getColumnIndex("id"));
                                db.execSQL("DELETE FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE id < " + String.valueOf(timed_waypoint_id) + " AND time = 0");
                            }
                            c_un.close();
                        }
                        if (del_after) {
                            // remove unused entries at end
                            Cursor c_un = db.rawQuery("SELECT id FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE time > 0 ORDER BY id DESC LIMIT 1", null);
                            if (c_un.moveToFirst()) {
                                int timed_waypoint_id = c_un.getInt(c_un.getColumnIndex("id"));
                                db.execSQL("DELETE FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE id > " + String.valueOf(timed_waypoint_id) + " AND time = 0");
                            }
                            c_un.close();
                        }
                    } else {
                        // lat and lng are left out of the reset values so the point keeps its
                        // place in the track.
                        ContentValues values = new ContentValues();
                        values.put("time", "0");
                        values.put("tzone", "");
                        values.put("name", "");
                        values.put("desc", "");
                        values.put("wp_type", "0");
                        values.put("wp_dedicated", "0");
                        values.put("acc", "0");
                        values.put("ext_s_switch_engine", "0");
                        values.put("s_foresail", "");
                        values.put("s_mainsail", "");
                        values.put("s_winddir", "");
                        values.put("s_windstr", "");
                        values.put("s_windstrb", "");
                        values.put("s_seastate", "");
                        values.put("s_cloudage", "");
                        values.put("s_weather", "");
                        values.put("s_temp", "");
                        values.put("s_pres", "");
                        values.put("photos", "");

                        String[] str_where = {String.valueOf(waypoint_id)};
                        db.update(LogDbHelper.tableNameForId(route_id), values, "id=?", str_where);
                    }
                } catch (Exception ignored) {
                    del_state = false;
                }
                // Marks success only when the delete or reset did not throw, so a failed step
                // rolls back the whole call.
                if (del_state) {
                    try {
                        db.setTransactionSuccessful();
                    } catch (Exception ignored) {
                    }
                }
            } finally {
                db.endTransaction();
            }
        } else {
            del_state = false;
        }
        return del_state;
    }

    /**
     * Adds a timed waypoint row that copies time, tzone, position and acc from the newest timed
     * row, or the current time, an empty zone and zero coordinates when none exists. It then
     * updates that row's marker and the route's cached columns. Returns the new row id, 0 when
     * nothing was inserted, or -1 when db is null or a step throws, in which case everything is
     * rolled back.
     */
    public static int addWaypoint(String wp_mode, String recent_fullpath, boolean read_template_sensors, int output_route_id, SQLiteDatabase db, String edit_name) {
        long newTzoneTime = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        int offsetFromUtc = tz.getOffset(newTzoneTime);
        // Formats the device's current UTC offset as a sign, two-digit hours and minutes. Example:
        // -18000000 ms gives 5 hours and 300 % 60 = 0 minutes, so "-05:00"; 5400000 ms gives
        // "+01:30".
        String newTzone = String.format("%s%02d:%02d", (offsetFromUtc >= 0 ? "+" : "-"), Math.abs(offsetFromUtc) / 3600000, (Math.abs(offsetFromUtc) / 60000) % 60);
        long last_wp_time = newTzoneTime;
        String last_wp_tzone = "";
        int last_wp_id = 0;
        double last_wp_lat = 0;
        double last_wp_lng = 0;
        int last_wp_acc = 0;
        int current_wp_return = -1;
        boolean last_wp_only = false;
        int last_wp_dedicated = 0;
        int last_switch_engine = 0;
        int new_wp_id = 0;
        int tp_count = 0;

        if (db != null) {
            String desc;
            db.beginTransaction();
            try {
                // count all track points
                Cursor c_tp = db.rawQuery("SELECT count(*) FROM " + LogDbHelper.tableNameForId(output_route_id), null);
                // A count(*) query always returns one row, so moveToFirst is not checked.
                c_tp.moveToFirst();
                tp_count = c_tp.getInt(0);
                c_tp.close();
                // count timed waypoints
                int i = 0;
                Cursor c_wps = db.rawQuery("SELECT count(*) FROM " + LogDbHelper.tableNameForId(output_route_id) + " WHERE time > 0", null);
                c_wps.moveToFirst();
                i = c_wps.getInt(0);
                c_wps.close();
                boolean solo_waypoint = false;
                // solo_waypoint is true when exactly one timed row exists beforehand. That row's
                // wp_dedicated marker is then left as it is below.
                if (i == 1) {
                    //mark waypoint as a single waypoint
                    solo_waypoint = true;
                }

                //get last waypoint details
                Cursor c_old = db.rawQuery("SELECT id, lat, lng, acc, time, tzone, wp_dedicated, ext_s_switch_engine FROM " + LogDbHelper.tableNameForId(output_route_id) + " WHERE time > 0 ORDER BY id DESC LIMIT 1", null);
                if (c_old.moveToFirst()) {
                    last_wp_id = c_old.getInt(c_old.getColumnIndex("id"));
                    last_wp_lat = c_old.getDouble(c_old.getColumnIndex("lat"));
                    last_wp_lng = c_old.getDouble(c_old.getColumnIndex("lng"));
                    last_wp_acc = c_old.getInt(c_old.getColumnIndex("acc"));
                    last_wp_time = c_old.getLong(c_old.getColumnIndex("time"));
                    last_wp_tzone = c_old.getString(c_old.getColumnIndex("tzone"));
                    last_wp_dedicated = c_old.getInt(c_old.getColumnIndex("wp_dedicated"));
                    last_switch_engine = c_old.getInt(c_old.getColumnIndex("ext_s_switch_engine"));
                }
                c_old.close();

                // A newest timed row with wp_dedicated 3 and coordinates exactly 0,0 blocks the
                // insert. The method then commits nothing new and returns 0.
                if (last_wp_dedicated == 3 && last_wp_lat == 0 && last_wp_lng == 0) {
                    last_wp_only = true;
                }

                if (!last_wp_only) {
                    ContentValues values = new ContentValues();
                    values.put("time", String.valueOf(last_wp_time));
                    values.put("tzone", String.valueOf(last_wp_tzone));
                    values.put("lng", String.valueOf(last_wp_lng));
                    values.put("lat", String.valueOf(last_wp_lat));
                    values.put("acc", String.valueOf(last_wp_acc));
                    // Names count the timed rows including the new one, zero-padded to four
                    // digits. Example: 4 existing timed rows give "WP 0005".
                    values.put("name", "WP " + String.format("%04d", (i + 1)));
                    desc = edit_name + " [" + NavFormat.formatDateTime(newTzoneTime, last_wp_tzone, 0, false, false, true) + "]";
                    values.put("desc", desc);
                    // The engine modes store 1 or -1 in ext_s_switch_engine. A template read below
                    // can override that value when read_template_sensors is set.
                    if (wp_mode.equals("engine_on")) {
                        values.put("ext_s_switch_engine", 1);
                    }
                    if (wp_mode.equals("engine_off")) {
                        values.put("ext_s_switch_engine", -1);
                    }
                    values.put("wp_type", "1");
                    values.put("wp_dedicated", "3");
                    // The template's "#key:" lines override the name and, when
                    // read_template_sensors is set, the sensor columns. Other lines are ignored. A
                    // read error is swallowed, so values set before it are kept and the insert
                    // still happens.
                    if (wp_mode.equals("from_template")) {
                        String recentFile = ExportFiles.findPresetFile(recent_fullpath, 1);
                        if (!recentFile.equals("")) {
                            try {
                                InputStream instream = new FileInputStream(recentFile);
                                InputStreamReader inputreader = new InputStreamReader(instream);
                                BufferedReader buffreader = new BufferedReader(inputreader, 8192);
                                String line;
                                boolean isDescription;
                                do {
                                    line = buffreader.readLine();
                                    if (line != null) {
                                        if (line.startsWith("#wpName:")) {
                                            values.put("name", line.replace("#wpName:", "").trim());
                                        }
                                        // check sensors
                                        if (read_template_sensors) {
                                            if (line.startsWith("#sEngineSwitchState:")) {
                                                values.put("ext_s_switch_engine", line.replace("#sEngineSwitchState:", "").trim());
                                            }
                                            if (line.startsWith("#sForeSail:")) {
                                                values.put("s_foresail", line.replace("#sForeSail:", "").trim());
                                            }
                                            if (line.startsWith("#sMainSail:")) {
                                                values.put("s_mainsail", line.replace("#sMainSail:", "").trim());
                                            }
                                            if (line.startsWith("#sWindDir:")) {
                                                values.put("s_winddir", line.replace("#sWindDir:", "").trim());
                                            }
                                            if (line.startsWith("#sWindStr:")) {
                                                values.put("s_windstr", line.replace("#sWindStr:", "").trim());
                                            }
                                            if (line.startsWith("#sWindStrB:")) {
                                                values.put("s_windstrb", line.replace("#sWindStrB:", "").trim());
                                            }
                                            if (line.startsWith("#sSeaState:")) {
                                                values.put("s_seastate", line.replace("#sSeaState:", "").trim());
                                            }
                                            if (line.startsWith("#sCloudage:")) {
                                                values.put("s_cloudage", line.replace("#sCloudage:", "").trim());
                                            }
                                            if (line.startsWith("#sWeather:")) {
                                                values.put("s_weather", line.replace("#sWeather:", "").trim());
                                            }
                                            if (line.startsWith("#sTemp:")) {
                                                values.put("s_temp", line.replace("#sTemp:", "").trim());
                                            }
                                            if (line.startsWith("#sPres:")) {
                                                values.put("s_pres", line.replace("#sPres:", "").trim());
                                            }
                                        }
                                        // description block at end
                                        if (line.startsWith("#description:")) {
                                            // "#description:" takes the remainder of its line plus
                                            // every following line of the file, joined with
                                            // newlines. Example: "#description:Line A" then "Line
                                            // B" gives "Line A\nLine B". The outer loop then stops
                                            // because line is null, so keys after the description
                                            // are never read.
                                            String description = line.replace("#description:", "");
                                            do {
                                                line = buffreader.readLine();
                                                isDescription = line != null;
                                                if (isDescription) {
                                                    description = description + "\n" + line;
                                                }
                                            } while (isDescription);
                                            values.put("desc", description);
                                        }
                                    }
                                } while (line != null);
                                buffreader.close();
                                inputreader.close();
                                instream.close();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    // The id SQLite assigns becomes the return value and the route's last_wp_id.
                    new_wp_id = (int) db.insert(LogDbHelper.tableNameForId(output_route_id), null, values);
                    // count the new track point
                    tp_count = tp_count + 1;
                    //update last waypoint
                    ContentValues values_2 = new ContentValues();
                    // The previous newest timed row's marker moves from 1 to 0 or from 3 to 4. It
                    // is left unchanged when it was the route's only timed row or when no timed
                    // row existed.
                    if (last_wp_dedicated == 1 && !solo_waypoint && last_wp_id > 0) {
                        values_2.put("wp_dedicated", "0");
                        String[] str_where = {String.valueOf(last_wp_id)};
                        db.update(LogDbHelper.tableNameForId(output_route_id), values_2, "id=?", str_where);
                    }
                    if (last_wp_dedicated == 3 && !solo_waypoint && last_wp_id > 0) {
                        values_2.put("wp_dedicated", "4");
                        String[] str_where = {String.valueOf(last_wp_id)};
                        db.update(LogDbHelper.tableNameForId(output_route_id), values_2, "id=?", str_where);
                    }
                    //mark route as active (add start time)
                    values_2 = new ContentValues();
                    // Only the route's first timed waypoint stamps the route start, and it uses
                    // the current clock and device offset rather than the copied last_wp_time.
                    if (i + 1 == 1) {
                        values_2.put("starttime", String.valueOf(newTzoneTime));
                        values_2.put("starttzone", String.valueOf(newTzone));
                    }
                    // When the previous row had marker 3 and a non-zero engine switch, the route's
                    // engine state becomes 1 for a positive switch and 0 for a negative one.
                    if (last_wp_dedicated == 3 && last_switch_engine != 0) {
                        if (last_switch_engine > 0) {
                            values_2.put("ext_s_state_engine", 1);
                        } else {
                            values_2.put("ext_s_state_engine", 0);
                        }
                    }
                    values_2.put("last_wp_id", String.valueOf(new_wp_id));
                    values_2.put("last_wp_time", String.valueOf(last_wp_time));
                    values_2.put("last_wp_tzone", String.valueOf(last_wp_tzone));
                    values_2.put("wp_count", String.valueOf((i + 1)));
                    values_2.put("tp_count", String.valueOf(tp_count));
                    db.update("routes", values_2, "id=?", new String[]{String.valueOf(output_route_id)});
                }
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
                return current_wp_return;
            } finally {
                db.endTransaction();
            }
            // Reached only after a commit. When the insert was blocked, new_wp_id is still 0 here.
            current_wp_return = new_wp_id;
        }
        return current_wp_return;
    }

    /**
     * Recomputes every cached routes column from the waypoint table in one pass in id order, then
     * gives the first and last timed rows marker 1 when theirs is 0. Points are filtered and
     * distances grouped between timed points as in step 12 of migrate. Distance walked before the
     * first timed row is discarded when that row resets the segment. Everything is committed
     * together, and errors roll back silently.
     */
    public static void updateRouteStats(SQLiteDatabase db, int route_id, boolean check_engine_dist) {
        if (db != null) {
            db.beginTransaction();
            try {
                double last_lat = 0;
                double last_lng = 0;
                double start_lat = 0;
                double start_lng = 0;
                double tmp_lat_before = 0;
                double tmp_lng_before = 0;
                double tmp_dist_wp_seg = 0;
                double tmp_dist_seg = 0;
                double tmp_dist = 0;
                double tmp_dist_engine = 0;
                long last_wp_time = 0;
                long start_time = 0;
                long tmp_engine_time = 0;
                long tmp_time = 0;
                String last_wp_tzone = "";
                String start_tzone = "";
                float tmp_speed = 0;
                float tmp_speed_max = 0;
                int wp_dedicated_last = 0;
                int wp_dedicated_first = 0;
                int last_wp_id = 0;
                int first_wp_id = 0;
                int acc = 0;
                int engine_on_status = 0;
                int tmp_is_engine_on = 0;
                int current_wp_index = 0;
                int wp_counter = 0;
                int tp_counter = 0;

                Cursor c_wps = db.rawQuery("SELECT id, time, tzone, lng, lat, acc, wp_dedicated, ext_s_switch_engine FROM " + LogDbHelper.tableNameForId(route_id) + " ORDER BY id ASC", null);
                if (c_wps.moveToFirst()) {
                    tp_counter = c_wps.getCount();
                    do {
                        double tmp_lat = c_wps.getDouble(c_wps.getColumnIndex("lat"));
                        double tmp_lng = c_wps.getDouble(c_wps.getColumnIndex("lng"));
                        long tmp_wp_time = c_wps.getLong(c_wps.getColumnIndex("time"));
                        if (current_wp_index > 0) {
                            tmp_dist_seg = NavFormat.distanceKm(tmp_lat_before, tmp_lng_before, tmp_lat, tmp_lng);
                            // The final row is always kept so the track's last leg counts even
                            // when it is short and untimed.
                            if (tmp_dist_seg > 0.025 || tmp_wp_time > 0 || c_wps.isLast()) {
                                //ignore seg_dist if time = 0 (invisible marker in track) and distance to next point < 25m
                                //last track point - use current distance
                                //attach distance to wp_distance
                                tmp_dist_wp_seg += tmp_dist_seg;
                                tmp_lat_before = tmp_lat;
                                tmp_lng_before = tmp_lng;

                            }
                        } else {
                            tmp_lat_before = tmp_lat;
                            tmp_lng_before = tmp_lng;
                        }
                        // Per timed row: from the second one on, the finished segment is added to
                        // dist, to max speed, and to engine distance and time when the engine was
                        // on at the segment's start. The row then becomes the new reference for
                        // time, zone, position and acc.
                        if (tmp_wp_time > 0) {
                            wp_counter += 1;
                            if (wp_counter > 1) {
                                //new wp_time only for 2 or more timed waypoints
                                tmp_dist += tmp_dist_wp_seg;
                                // Engine status comes from the previous timed row. Example: WP1 at
                                // time 0 with switch 1, WP2 600000 later and 0.8 km away with
                                // switch -1, then WP3. The first segment adds 0.8 km and 600000 to
                                // the engine totals; the second adds nothing.
                                if (tmp_is_engine_on > 0 && check_engine_dist) {
                                    tmp_dist_engine += tmp_dist_wp_seg;
                                    tmp_engine_time += tmp_wp_time - last_wp_time;
                                }
                                tmp_speed = NavFormat.calcSpeedKmh(tmp_dist_wp_seg, tmp_wp_time - last_wp_time);
                                if (tmp_speed > tmp_speed_max) {
                                    tmp_speed_max = tmp_speed;
                                }
                            }

                            //new coordinates and times
                            last_wp_time = tmp_wp_time;
                            last_wp_tzone = c_wps.getString(c_wps.getColumnIndex("tzone"));
                            int switch_engine = c_wps.getInt(c_wps.getColumnIndex("ext_s_switch_engine"));
                            // A non-zero switch sets the status: 1 turns it on and any other
                            // non-zero value turns it off. A zero switch, or check_engine_dist
                            // being false, keeps the last known status.
                            if (check_engine_dist && switch_engine != 0) {
                                if (switch_engine == 1) {
                                    tmp_is_engine_on = 1;
                                    engine_on_status = 1;
                                } else {
                                    tmp_is_engine_on = 0;
                                    engine_on_status = 0;
                                }
                            } else {
                                //keep engine status as is
                                tmp_is_engine_on = engine_on_status;
                            }
                            tmp_dist_wp_seg = 0;
                            last_lat = tmp_lat;
                            last_lng = tmp_lng;
                            last_wp_id = c_wps.getInt(c_wps.getColumnIndex("id"));
                            acc = c_wps.getInt(c_wps.getColumnIndex("acc"));
                            wp_dedicated_last = c_wps.getInt(c_wps.getColumnIndex("wp_dedicated"));
                            // The first timed row supplies the start fields and first_wp_id used
                            // for the marker update below.
                            if (wp_counter == 1) {
                                start_time = tmp_wp_time;
                                first_wp_id = c_wps.getInt(c_wps.getColumnIndex("id"));
                                wp_dedicated_first = c_wps.getInt(c_wps.getColumnIndex("wp_dedicated"));
                                start_lat = tmp_lat;
                                start_lng = tmp_lng;
                                start_tzone = last_wp_tzone;
                            }
                        }
                        current_wp_index += 1;
                    }
                    while (c_wps.moveToNext());
                    // last_wp_id stays 0 only when no row was timed, so only untimed points exist
                    // and all totals are cleared.
                    if (last_wp_id <= 0) {
                        //reset
                        start_time = 0;
                        last_wp_time = 0;
                        start_tzone = "";
                        last_wp_tzone = "";
                        tmp_dist = 0;
                        tmp_dist_engine = 0;
                        tmp_engine_time = 0;
                        wp_counter = 0;
                        tp_counter = 0;
                        acc = 0;
                        last_wp_id = 0;
                        last_lat = 0;
                        last_lng = 0;
                        start_lat = 0;
                        start_lng = 0;
                    }
                } else {
                    //reset
                    last_wp_time = 0;
                    last_wp_tzone = "";
                    start_time = 0;
                    start_tzone = "";
                    tmp_dist = 0;
                    tmp_dist_engine = 0;
                    tmp_engine_time = 0;
                    wp_counter = 0;
                    tp_counter = 0;
                    acc = 0;
                    last_wp_id = 0;
                    last_lat = 0;
                    last_lng = 0;
                    start_lat = 0;
                    start_lng = 0;
                    engine_on_status = 0;
                    wp_dedicated_first = 0;
                    wp_dedicated_last = 0;
                }
                c_wps.close();
                ContentValues values = new ContentValues();
                // Without timed rows the route gets buildRouteValues(true), which resets counters
                // but keeps the name, description and check fields.
                if (wp_counter > 0) {
                    values.put("starttime", String.valueOf(start_time));
                    values.put("starttzone", start_tzone);
                    values.put("dist", String.valueOf(tmp_dist));
                    values.put("max_speed", String.valueOf(tmp_speed_max));
                    values.put("ext_s_dist_engine", String.valueOf(tmp_dist_engine));
                    values.put("ext_s_state_engine", String.valueOf(engine_on_status));
                    values.put("ext_s_engine_time", String.valueOf(tmp_engine_time));
                    values.put("last_wp_id", String.valueOf(last_wp_id));
                    values.put("last_wp_lat", String.valueOf(last_lat));
                    values.put("last_wp_lng", String.valueOf(last_lng));
                    // acc is stored with a " m" suffix, unlike the plain numbers in the other
                    // columns.
                    values.put("last_wp_acc", String.valueOf(acc) + " m");
                    values.put("last_wp_time", String.valueOf(last_wp_time));
                    values.put("last_wp_tzone", last_wp_tzone);
                    values.put("start_wp_lat", String.valueOf(start_lat));
                    values.put("start_wp_lng", String.valueOf(start_lng));
                    values.put("wp_count", String.valueOf(wp_counter));
                    values.put("tp_count", String.valueOf(tp_counter));
                } else {
                    values = buildRouteValues(true);
                }
                db.update("routes", values, "id=?", new String[]{String.valueOf(route_id)});

                ContentValues values2 = new ContentValues();
                // Only markers that are still 0 become 1; other values set by addWaypoint are
                // kept.
                if (wp_dedicated_last == 0 && last_wp_id > 0) {
                    values2.put("wp_dedicated", "1");
                    String[] str_where = {String.valueOf(last_wp_id)};
                    db.update(LogDbHelper.tableNameForId(route_id), values2, "id=?", str_where);
                }
                if (wp_dedicated_first == 0 && first_wp_id > 0) {
                    values2 = new ContentValues();
                    values2.put("wp_dedicated", "1");
                    String[] str_where = {String.valueOf(first_wp_id)};
                    db.update(LogDbHelper.tableNameForId(route_id), values2, "id=?", str_where);
                }
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Stores the coordinates as text and returns the new row id, or 0 when db is null or the
     * insert throws.
     */
    public static int insertDestination(SQLiteDatabase db, String name, String desc, double lat, double lng) {
        int new_id = 0;
        if (db != null) {
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("desc", desc);
                values.put("lat", String.valueOf(lat));
                values.put("lng", String.valueOf(lng));
                new_id = (int) db.insert("destinations", null, values);
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return new_id;
    }

    /**
     * Rewrites all four fields of destination id. A missing id updates no row and raises no error.
     */
    public static void updateDestination(SQLiteDatabase db, String name, String desc, double lat, double lng, int id) {
        if (db != null) {
            db.beginTransaction();
            try {
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("desc", desc);
                values.put("lat", String.valueOf(lat));
                values.put("lng", String.valueOf(lng));
                db.update("destinations", values, "id=?", new String[]{String.valueOf(id)});
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns four flags: the waypoint is the route's first timed row, it is its last timed row,
     * the next row by id is untimed, and the previous row by id is untimed. The neighbour checks
     * look at the adjacent id whether it is timed or not, and a missing neighbour leaves its flag
     * false.
     */
    public static boolean[] getWaypointNavFlags(SQLiteDatabase db, int route_id, int waypoint_id) {
        boolean[] wp_flags = {false, false, false, false};
        if (db != null) {
            db.beginTransaction();
            try {
                long next_wp_time = 0;
                long last_wp_time = 0;
                int last_wp_id = 0;
                int first_wp_id = 0;
                // Check first wp's
                Cursor c_f = db.rawQuery("SELECT id FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE time > 0 ORDER BY id ASC LIMIT 1", null);
                if (c_f.moveToFirst()) {
                    first_wp_id = c_f.getInt(c_f.getColumnIndex("id"));
                    if (first_wp_id == waypoint_id) {
                        wp_flags[0] = true;
                    }
                }
                c_f.close();
                // Check if next is unused waypoint
                Cursor c_n = db.rawQuery("SELECT time FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE id > " + waypoint_id + " ORDER BY id ASC LIMIT 1", null);
                if (c_n.moveToFirst()) {
                    next_wp_time = c_n.getLong(c_n.getColumnIndex("time"));
                    if (next_wp_time == 0) {
                        wp_flags[2] = true;
                    }
                }
                c_n.close();
                // Check last wp's
                Cursor c_l = db.rawQuery("SELECT id FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE time > 0 ORDER BY id DESC LIMIT 1", null);
                if (c_l.moveToFirst()) {
                    last_wp_id = c_l.getInt(c_l.getColumnIndex("id"));
                    if (last_wp_id == waypoint_id) {
                        wp_flags[1] = true;
                    }
                }
                c_l.close();
                // Check if last is unused waypoint
                Cursor c_p = db.rawQuery("SELECT time FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE id < " + waypoint_id + " ORDER BY id DESC LIMIT 1", null);
                if (c_p.moveToFirst()) {
                    last_wp_time = c_p.getLong(c_p.getColumnIndex("time"));
                    if (last_wp_time == 0) {
                        wp_flags[3] = true;
                    }
                }
                c_p.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return wp_flags;
    }

    /**
     * True only when route_id equals the highest existing route id. An empty routes table gives
     * false.
     */
    public static boolean isLastRoute(SQLiteDatabase db, int route_id) {
        boolean result = false;
        if (db != null) {
            db.beginTransaction();
            try {
                // Check last routes id
                Cursor c_l = db.rawQuery("SELECT id FROM routes ORDER BY id DESC LIMIT 1", null);
                if (c_l.moveToFirst()) {
                    if (route_id == c_l.getInt(c_l.getColumnIndex("id"))) {
                        result = true;
                    }
                }
                c_l.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * Uses the newest two timed rows at or before waypoint_id, or the newest two overall when
     * waypoint_id is 0 or below. Indexes 0 to 2 hold the older row's time, lat and lng, index 4
     * holds newer minus older time, and index 3 holds the filtered distance between them.
     * Everything stays "0" with fewer than two timed rows. begin_transaction false lets a caller
     * already inside a transaction skip opening one.
     */
    public static String[] getWaypointInfo(SQLiteDatabase db, int route_id, int waypoint_id, boolean begin_transaction) {
        double tmp_dist_seg = 0;
        double tmp_dist_segs = 0;
        double tmp_lng2 = 0;
        double tmp_lat2 = 0;
        double tmp_lng3 = 0;
        double tmp_lat3 = 0;
        long tmp_wp_time = 0;
        long tmp_wp_time2 = 0;
        long tmp_time_diff = 0;
        int output_first_wp = 0;
        int output_last_wp = 0;
        String[] wp_status = {"0", "0", "0", "0", "0"}; // wp_time, wp_lat, wp_lng, wp_dist, wp_time_diff

        if (db != null) {
            if (begin_transaction) {
                db.beginTransaction();
            }
            try {
                Cursor c_last;
                if (waypoint_id > 0) {
                    c_last = db.rawQuery("SELECT id, time, lat, lng FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE time > 0 AND id <= " + waypoint_id + " ORDER BY id DESC LIMIT 2", null);
                } else {
                    c_last = db.rawQuery("SELECT id, time, lat, lng FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE time > 0 ORDER BY id DESC LIMIT 2", null);
                }
                if (c_last.moveToFirst()) {
                    //first wp
                    output_first_wp = c_last.getInt(c_last.getColumnIndex("id"));
                    tmp_lat2 = c_last.getDouble(c_last.getColumnIndex("lat"));
                    tmp_lng2 = c_last.getDouble(c_last.getColumnIndex("lng"));
                    tmp_wp_time = c_last.getLong(c_last.getColumnIndex("time"));

                    if (c_last.moveToNext()) {
                        //second wp
                        output_last_wp = c_last.getInt(c_last.getColumnIndex("id"));
                        tmp_lat3 = c_last.getDouble(c_last.getColumnIndex("lat"));
                        tmp_lng3 = c_last.getDouble(c_last.getColumnIndex("lng"));
                        tmp_wp_time2 = c_last.getLong(c_last.getColumnIndex("time"));
                        // output and calculate last waypoint stats
                        wp_status[0] = c_last.getString(c_last.getColumnIndex("time"));
                        wp_status[1] = c_last.getString(c_last.getColumnIndex("lat"));
                        wp_status[2] = c_last.getString(c_last.getColumnIndex("lng"));
                        // Example: newer time 4000 and older time 1000 store "3000".
                        tmp_time_diff = tmp_wp_time - tmp_wp_time2;
                        wp_status[4] = String.valueOf(tmp_time_diff);
                    }
                }
                c_last.close();
                if (output_first_wp > 0 && output_last_wp > 0) {
                    // Walks the untimed points between the two rows, starting at the older one and
                    // keeping only points more than 0.025 km from the last kept point. The leg to
                    // the newer row is always added, and with no points in between the result is
                    // the straight distance.
                    Cursor c_dist = db.rawQuery("SELECT lat, lng FROM " + LogDbHelper.tableNameForId(route_id) + " WHERE id > " + output_last_wp + " AND id < " + output_first_wp + " ORDER BY id ASC", null);
                    if (c_dist.moveToFirst()) {
                        do {
                            double tmp_lng1 = c_dist.getDouble(c_dist.getColumnIndex("lng"));
                            double tmp_lat1 = c_dist.getDouble(c_dist.getColumnIndex("lat"));
                            // calculate distance
                            tmp_dist_seg = NavFormat.distanceKm(tmp_lat3, tmp_lng3, tmp_lat1, tmp_lng1);
                            if (tmp_dist_seg > 0.025) {
                                tmp_dist_segs += tmp_dist_seg;
                                tmp_lng3 = tmp_lng1;
                                tmp_lat3 = tmp_lat1;
                            }
                        } while (c_dist.moveToNext());
                        tmp_dist_seg = NavFormat.distanceKm(tmp_lat3, tmp_lng3, tmp_lat2, tmp_lng2);
                        tmp_dist_segs += tmp_dist_seg;
                    } else {
                        tmp_dist_segs = NavFormat.distanceKm(tmp_lat3, tmp_lng3, tmp_lat2, tmp_lng2);
                    }
                    c_dist.close();
                    wp_status[3] = String.valueOf(tmp_dist_segs);
                }
                if (begin_transaction) {
                    db.setTransactionSuccessful();
                }
            } catch (Exception ignored) {
            } finally {
                if (begin_transaction) {
                    db.endTransaction();
                }
            }
        }
        return wp_status;
    }

    /**
     * Sets tzone on timed rows from waypoint_id onward in route_id, and on all timed rows of every
     * route with a higher id. For route_id only last_wp_tzone changes unless waypoint_id is its
     * first timed row; later routes get both start and end zones. A route with no timed rows gets
     * no routes-row change, and the trip row is not touched.
     */
    public static void updateTimezone(SQLiteDatabase db, int waypoint_id, int route_id, String tzone) {
        if (db != null) {
            db.beginTransaction();
            try {
                Cursor c_route = db.rawQuery("SELECT id FROM routes WHERE id >= " + route_id, null);
                if (c_route.moveToFirst()) {
                    do {
                        int update_route_id = c_route.getInt(c_route.getColumnIndex("id"));
                        if (update_route_id == route_id) {
                            // The zone is bound as a parameter, while the ids are put directly
                            // into the SQL text.
                            db.execSQL("UPDATE " + LogDbHelper.tableNameForId(update_route_id) + " SET tzone=? WHERE time > 0 AND id >= " + String.valueOf(waypoint_id), new Object[]{tzone});
                        } else {
                            db.execSQL("UPDATE " + LogDbHelper.tableNameForId(update_route_id) + " SET tzone=? WHERE time > 0", new Object[]{tzone});
                        }
                        Cursor c_info = db.rawQuery("SELECT id FROM " + LogDbHelper.tableNameForId(update_route_id) + " WHERE time > 0 ORDER BY id ASC LIMIT 1", null);
                        if (c_info.moveToFirst()) {
                            //check if waypoint_id is the first in this route table
                            if (update_route_id == route_id && c_info.getInt(c_info.getColumnIndex("id")) != waypoint_id) {
                                db.execSQL("UPDATE routes SET last_wp_tzone=? WHERE id = " + String.valueOf(update_route_id), new Object[]{tzone});
                            } else {
                                //update route start and end timezone
                                db.execSQL("UPDATE routes SET starttzone=?, last_wp_tzone=? WHERE id = " + String.valueOf(update_route_id), new Object[]{tzone, tzone});
                            }
                        }
                        c_info.close();
                    }
                    while (c_route.moveToNext());
                }
                c_route.close();
                db.setTransactionSuccessful();
            } catch (Exception ignored) {
            } finally {
                db.endTransaction();
            }
        }
    }
}
