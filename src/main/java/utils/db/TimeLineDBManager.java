package utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import utils.objects.PushMsgBRObject;
import utils.objects.TimeLineBean;

/**
 * The chat timeline of each device in table_timeline. A row is found by its id once the bean was stored or read
 * here, else (a pushed recording) by its tk, so two messages of one second stay two rows.
 */
public class TimeLineDBManager {
	public static final String TABLE_NAME = "table_timeline";
	private static TimeLineDBManager mInstance;
	private SQLiteDatabase mDBwrite;
	private SQLiteDatabase mDBRead;

	private TimeLineDBManager(Context context) {
		SQLiteDBHelper helper = SQLiteDBHelper.getInstance(context);
		mDBwrite = helper.getWritableDatabase();
		mDBRead = helper.getReadableDatabase();
	}

	public static synchronized TimeLineDBManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new TimeLineDBManager(context);
		}
		return mInstance;
	}

	public void insert(String pid, TimeLineBean bean) {
		ContentValues cv = pack(bean);
		cv.put("pid", pid);
		bean.setId(mDBwrite.insert(TABLE_NAME, null, cv));
	}

	/** After a text was sent: its tk, sms_tk and send state. */
	public void updateTextMessage(String pid, TimeLineBean bean) {
		mDBwrite.update(TABLE_NAME, pack(bean), where(bean), key(pid, bean));
	}

	/** After an upload, a computed length or a play. */
	public void updateUploadRcordMessage(String pid, TimeLineBean bean) {
		mDBwrite.update(TABLE_NAME, pack(bean), where(bean), key(pid, bean));
	}

	/** After a recording of a known tk was downloaded: fn, ref, len and ts. */
	public void updateDownloadRcordMessage(String pid, TimeLineBean bean) {
		mDBwrite.update(TABLE_NAME, pack(bean), "pid=? and tk=?", new String[] {pid, bean.getToken()});
	}

	public void delete(String pid, TimeLineBean bean) {
		mDBwrite.delete(TABLE_NAME, where(bean), key(pid, bean));
	}

	/** The recording stored under tk, or null when no row has it. */
	public PushMsgBRObject searchFn(String pid, String tk, Context context) {
		PushMsgBRObject obj = null;
		Cursor c = mDBRead.query(TABLE_NAME, null, "pid=? and tk=?", new String[] {pid, tk}, null, null, null);
		if (c.moveToFirst()) {
			TimeLineBean b = read(c);
			obj = new PushMsgBRObject(pid, b.getCmd(), tk, b.getFn(), b.getRef(), b.getLen(), b.getTs(), b.getBy());
		}
		c.close();
		return obj;
	}

	/** The whole timeline of a device, oldest first. */
	public ArrayList<TimeLineBean> query(String pid) {
		ArrayList<TimeLineBean> list = new ArrayList<>();
		Cursor c = mDBRead.query(TABLE_NAME, null, "pid=?", new String[] {pid}, null, null, "CAST(ts AS INTEGER), id");
		while (c.moveToNext()) {
			list.add(read(c));
		}
		c.close();
		return list;
	}

	private static String where(TimeLineBean bean) {
		return bean.getId() > 0 ? "id=?" : "pid=? and tk=?";
	}

	private static String[] key(String pid, TimeLineBean bean) {
		return bean.getId() > 0 ? new String[] {String.valueOf(bean.getId())} : new String[] {pid, bean.getToken()};
	}

	// Only non-null fields are written, so an update keeps the others.
	private static ContentValues pack(TimeLineBean bean) {
		ContentValues cv = new ContentValues();
		String[] cols = {"text_msg", "cmd", "bywho", "tk", "sms_tk", "fn", "ref", "len", "isread"};
		String[] vals = {bean.getText(), bean.getCmd(), bean.getBy(), bean.getToken(), bean.getSmsToken(),
				bean.getFn(), bean.getRef(), bean.getLen(), bean.getIsRead()};
		for (int i = 0; i < cols.length; i++) {
			if (vals[i] != null) {
				cv.put(cols[i], vals[i]);
			}
		}
		cv.put("ts", String.valueOf(bean.getTs()));
		cv.put("issend", bean.isSendFailer() ? 1 : 0);
		return cv;
	}

	private static TimeLineBean read(Cursor c) {
		TimeLineBean b = new TimeLineBean();
		b.setId(c.getLong(c.getColumnIndex("id")));
		b.setText(c.getString(c.getColumnIndex("text_msg")));
		b.setCmd(c.getString(c.getColumnIndex("cmd")));
		b.setBy(c.getString(c.getColumnIndex("bywho")));
		b.setToken(c.getString(c.getColumnIndex("tk")));
		b.setSmsToken(c.getString(c.getColumnIndex("sms_tk")));
		b.setFn(c.getString(c.getColumnIndex("fn")));
		b.setRef(c.getString(c.getColumnIndex("ref")));
		b.setLen(c.getString(c.getColumnIndex("len")));
		b.setTs(c.getLong(c.getColumnIndex("ts")));
		b.setSendFailer(c.getInt(c.getColumnIndex("issend")) == 1);
		b.setIsRead(c.getString(c.getColumnIndex("isread")));
		return b;
	}
}
