/*
 * Keeps one profile row per user id in table_profile, using the shared SQLiteDBHelper. Reads go
 * through query, which maps the first matching row into a ProfileBean or returns null. Writes go
 * through updateDB, which counts the rows that have the bean's pid and then runs the private
 * update or insert. The result of each write is logged.
 */
package utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import utils.common.LogUtils;
import utils.objects.ProfileBean;

public class ProfileDBManager {
	
	private SQLiteDatabase mDBwrite;
	private SQLiteDatabase mDBRead;
	public static final String TABLE_NAME       = "table_profile";
	public static final String ID               = "id";
	public static final String PID                    = "pid";
	 public static final String  VIP      = "vip";
	 public static final String IOT                   = "iot";
	 public static final String CMD                     = "cmd";

	 public static final String TEL             = "tel";
	 public static final String TID              = "tid";


	
	private static ProfileDBManager mInstance = null;

	public ProfileDBManager(Context context) {
		SQLiteDBHelper helper = SQLiteDBHelper.getInstance(context);
		if (helper == null) {
			return;
		}
		mDBwrite = helper.getWritableDatabase();
		mDBRead  = helper.getReadableDatabase();
	}

	public static synchronized ProfileDBManager getInstance(Context pContext) {
		if (mInstance == null) {
			mInstance = new ProfileDBManager(pContext);
		}
		return mInstance;
	}
	
	/**
	 * Returns null when no row has this pid; if several rows match, only the first is read. A null
	 * pid is turned into the text "null" by String.valueOf and searched for as such.
	 */
	public synchronized ProfileBean query(String pid) {
		ProfileBean profileBean = null;
		Cursor mCursor = mDBRead.rawQuery("select * from "+TABLE_NAME+" where "+PID+"=?", new String[] { String.valueOf(pid) });
		
		if(mCursor.getCount()!=0){
			//说明已有此用户
			profileBean = new ProfileBean();
			// Column indexes are looked up by name, so the read does not depend on the table's
			// column order.
			int columnIndex_vip = mCursor.getColumnIndex(VIP);
			int columnIndex_iot = mCursor.getColumnIndex(IOT);
			int columnIndex_cmd = mCursor.getColumnIndex(CMD);
			int columnIndex_tel = mCursor.getColumnIndex(TEL);
			int columnIndex_tid = mCursor.getColumnIndex(TID);
			
			if (mCursor.moveToFirst()) {
				int vip  = mCursor.getInt(columnIndex_vip);
				int iot = mCursor.getInt(columnIndex_iot);
				int cmd = mCursor.getInt(columnIndex_cmd);
				String tel = mCursor.getString(columnIndex_tel);
				String tid = mCursor.getString(columnIndex_tid);
				

				profileBean.setPid(pid);
				profileBean.setVip(vip);
				profileBean.setIot(iot);
				profileBean.setCmd(cmd);
				profileBean.setTel(tel);
				profileBean.setTid(tid);
			}
		} 
		// The cursor is closed on both paths before the bean is returned, so callers get plain
		// values and no open cursor.
		mCursor.close();
		return profileBean;
	}
	
	public void updateDB(ProfileBean profileBean){
		LogUtils.wtf("updateDB", "pid:"+profileBean.getPid()+"/"+profileBean.toString());
		String pid = profileBean.getPid();
		// Only the row count is needed here, so the cursor is closed before choosing between
		// update and insert.
		Cursor mCursor = mDBRead.rawQuery("select * from "+TABLE_NAME+" where "+PID+"=?", new String[] { String.valueOf(pid) });
		int checkIdNum = mCursor.getCount();
		mCursor.close();
		if(checkIdNum!=0){
			//说明此已登陆用户有了数据，
			update(profileBean);
		}else{
			insert(profileBean);
		}
	}
	//使用updateDB
	private void update(ProfileBean bean) {
		// Writes all five value columns, including nulls for tel or tid, to every row with this
		// pid. The logged count is the number of rows changed.
		ContentValues cv = new ContentValues();
		cv.put(VIP, bean.getVip());
		cv.put(IOT, bean.getIot());
		cv.put(CMD, bean.getCmd());
		cv.put(TEL, bean.getTel());
		cv.put(TID, bean.getTid());
		
		int update = mDBwrite.update(TABLE_NAME, cv, PID+"=?", new String[] { bean.getPid() });
		LogUtils.wtf("ProfileDB - update()", "update--"+update);
	}

	private void insert(ProfileBean bean) {
		
		
		ContentValues cv = new ContentValues();
		cv.put(PID, bean.getPid());
		cv.put(VIP, bean.getVip());
		cv.put(IOT, bean.getIot());
		cv.put(CMD, bean.getCmd());
		
		cv.put(TEL, bean.getTel());
		cv.put(TID, bean.getTid());
		
		// The logged value is the new row id, or -1 when SQLite rejects the insert.
		long insert = mDBwrite.insert(TABLE_NAME, null, cv);
		LogUtils.wtf("ProfileDB - insert()", "insert--"+insert);
	
	}
}
