/*
 * Writes one safe-zone row into safe_zone_table. The Builder fills a ContentValues column by
 * column on a private Geofence bound to the shared writable database, and build hands that object
 * out. insert then replaces any row with the same device and geofence id, so repeated saves keep
 * one row.
 */
package utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/** One safe zone row of safe_zone_table, built with the Builder. */
public class Geofence {
	public static final String TABLE_NAME = "safe_zone_table";
	private final SQLiteDatabase mDBwrite;
	/**
	 * Only columns set through the Builder go into the insert; the others are left out.
	 */
	private final ContentValues values = new ContentValues();

	private Geofence(Context context) {
		mDBwrite = SQLiteDBHelper.getInstance(context).getWritableDatabase();
	}

	/**
	 * Replaces the device's row with the same geofence id, so repeated downloads keep one row per
	 * zone.
	 */
	public void insert() {
		// Both devID and geofenceID must be set first: a missing one becomes a null bind argument,
		// which SQLite's string binding rejects.
		mDBwrite.delete(TABLE_NAME, "id_device=? and geofenceid=?",
				new String[] {values.getAsString("id_device"), values.getAsString("geofenceid")});
		mDBwrite.insert(TABLE_NAME, null, values);
	}

	/** Runs the statement as given. */
	public void execSql(String sql) {
		mDBwrite.execSQL(sql);
	}

	public static class Builder {
		private final Geofence geofence;

		public Builder(Context context) {
			// Each Builder owns one Geofence, and build returns that same object, so later setter
			// calls still change it.
			geofence = new Geofence(context);
		}

		public Builder devID(String deviceId) {
			geofence.values.put("id_device", deviceId);
			return this;
		}

		public Builder geofenceID(int id) {
			// Stored as an integer; insert reads it back as a string for the delete key, e.g. 3
			// becomes "3".
			geofence.values.put("geofenceid", id);
			return this;
		}

		public Builder safeLevel(int level) {
			geofence.values.put("safe_level", level);
			return this;
		}

		public Builder longitude(double lng) {
			geofence.values.put("longitude", lng);
			return this;
		}

		public Builder latitude(double lat) {
			geofence.values.put("latitude", lat);
			return this;
		}

		public Builder radius(int meters) {
			geofence.values.put("radius", meters);
			return this;
		}

		public Builder geofenceAddr(String addr) {
			geofence.values.put("addr", addr);
			return this;
		}

		public Builder workDay(int days) {
			geofence.values.put("days", days);
			return this;
		}

		public Builder enterTime(int inTs) {
			geofence.values.put("in_ts", inTs);
			return this;
		}

		public Builder leaveTime(int outTs) {
			geofence.values.put("out_ts", outTs);
			return this;
		}

		public Builder geofenceName(String alias) {
			geofence.values.put("alias", alias);
			return this;
		}

		public Geofence build() {
			return geofence;
		}
	}
}
