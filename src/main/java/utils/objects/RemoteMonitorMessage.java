/*
 * Collects column values through its Builder, which always records the device id and adds the
 * other fields as given. insert writes them as one row, and update applies them to the matching
 * rows. Both calls use the same values, so an update also rewrites did.
 */
package utils.objects;

import android.content.ContentValues;
import android.content.Context;

import utils.db.SQLiteDBHelper;

/** A remote monitoring log entry (location or recording) of remote_monitor_msg_table. */
public class RemoteMonitorMessage {
	public static final String TABLE_NAME = "remote_monitor_msg_table";
	private final Context context;
	/**
	 * Filled only by the Builder and kept after a write, so calling insert twice adds two
	 * identical rows.
	 */
	private final ContentValues values = new ContentValues();

	private RemoteMonitorMessage(Context context) {
		this.context = context;
	}

	public void insert() {
		SQLiteDBHelper.getInstance(context).getWritableDatabase().insert(TABLE_NAME, null, values);
	}

	public void update(String whereClause, String[] whereArgs) {
		// A null whereClause makes SQLiteDatabase update every row of the table.
		SQLiteDBHelper.getInstance(context).getWritableDatabase().update(TABLE_NAME, values, whereClause, whereArgs);
	}

	/** Only the fields given a non-null value are written. */
	public static class Builder {
		private final RemoteMonitorMessage msg;

		public Builder(Context context, String deviceId) {
			msg = new RemoteMonitorMessage(context);
			msg.values.put("did", deviceId);
		}

		public Builder token(int tk) {
			msg.values.put("tk", tk);
			return this;
		}

		public Builder logid(int id) {
			msg.values.put("logid", id);
			return this;
		}

		public Builder audioFile(String fn) {
			// The audio flag is written only together with a file name; without one, isAudio is
			// left out of the row's values.
			if (fn != null) {
				msg.values.put("audioFile", fn);
				msg.values.put("isAudio", 1);
			}
			return this;
		}

		public Builder dateTime(long ts) {
			msg.values.put("dateTime", ts);
			return this;
		}

		public Builder address(String addr) {
			if (addr != null) {
				msg.values.put("address", addr);
			}
			return this;
		}

		public Builder gpsArray(String jsonArray) {
			if (jsonArray != null) {
				msg.values.put("gpsArray", jsonArray);
			}
			return this;
		}

		public Builder receipt(String ref) {
			if (ref != null) {
				msg.values.put("receipt", ref);
			}
			return this;
		}

		public Builder title(String title) {
			if (title != null) {
				msg.values.put("title", title);
			}
			return this;
		}

		public RemoteMonitorMessage build() {
			return msg;
		}
	}
}
