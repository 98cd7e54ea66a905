/*
 * Adds provider-level upkeep to osmdroid's SQLite tile writer: it lists the distinct provider
 * names stored in its tiles table and deletes all rows for chosen providers. Both methods use the
 * writer's database and return early when it is missing or closed.
 */
package com.aw.ldlog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class TileDatabase extends org.osmdroid.tileprovider.modules.SqlTileWriter {

	public boolean deleteProviders(String[] providers) {
		
		boolean result = true;
		
		SQLiteDatabase db = getDb();
		if ((db == null) || !db.isOpen()) return false;
		db.beginTransaction();
		try {
			// All deletes share one transaction, so if any of them throws, none is committed and
			// false is returned.
			for (int i=0; i<providers.length; i++) db.delete("tiles", "provider = ?", new String[] {providers[i]});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			result = false;
		} finally {
			db.endTransaction();
		}
		
		return result;
	}
	
	public String[] getProviders() {
		
		String[] providers = new String[0];
		
		SQLiteDatabase db = getDb();
		if ((db == null) || !db.isOpen()) return providers;
		db.beginTransaction();
		try {
			Cursor c = db.rawQuery("SELECT DISTINCT provider FROM tiles", null);
			// The array is sized from the row count, so index i stays in range.
			providers = new String[c.getCount()];
			int i = 0;
			if (c.moveToFirst()) {
				do {
					providers[i] = c.getString(c.getColumnIndex("provider"));
					i++;
				} while (c.moveToNext());
			}
			c.close();
			db.setTransactionSuccessful();
		} catch (Exception e) {
		} finally {
			db.endTransaction();
		}
		
		return providers;
	}

	// Called by the map after each use; the tile cache database itself is shared by osmdroid.
	public void close() {
		onDetach();
	}
}
