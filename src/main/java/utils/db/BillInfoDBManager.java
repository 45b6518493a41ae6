/*
 * Stores order records in table_bill_info through the shared SQLiteDBHelper. Callers first pass a
 * BillInfoBean to setInfo. insert, update and updateByNo all build their ContentValues from that
 * bean with packBillData, which writes only the set fields, so an update leaves the other columns
 * unchanged. Deletes and selects ignore the bean, and each select returns an open Cursor that the
 * caller must close.
 */
package utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import utils.objects.BillInfoBean;

public class BillInfoDBManager {

	/**
	 * Lazily created under the class lock in getInstance. The constructor is also public, so
	 * separate instances can exist.
	 */
	private static BillInfoDBManager mInstance;
	private SQLiteDatabase mDBRead;
	private SQLiteDatabase mDBwrite;

    private BillInfoBean bean;

    public static final String TABLE_NAME = "table_bill_info";

    // 列名
    public static final String ID = "_id";// 主键
    public static final String NO = "no";//订单号
    public static final String PID = "pid";//设备id
    public static final String STATE = "state";//支付状态
    public static final String INFO = "info";//套餐具体信息
    public static final String MONTH = "month";//月份
    public static final String DATE = "date";//订单日期
    public static final String ACCOUNT = "account";//账号

	public BillInfoDBManager(Context context) {
		SQLiteDBHelper helper = SQLiteDBHelper.getInstance(context);
		// If the helper is null, both database fields stay null and any later call throws
		// NullPointerException.
		if (helper != null) {
			mDBwrite = helper.getWritableDatabase();
			mDBRead = helper.getReadableDatabase();
		}
	}

	public static synchronized BillInfoDBManager getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new BillInfoDBManager(context);
		}
		return mInstance;
	}

    /**
     * Must be called before any insert or update; packBillData with no bean throws. The bean stays
     * until it is replaced, so a later write reuses it.
     */
    public void setInfo(BillInfoBean bean){
        this.bean = bean;
    }

	public void insert() {
		ContentValues values = packBillData();
		mDBwrite.insert(TABLE_NAME, null, values);
	}

	public void update(String whereClause, String[] whereArgs) {
		ContentValues values = packBillData();
		mDBwrite.update(TABLE_NAME, values, whereClause, whereArgs);
	}

	/**
	 * For example, a bean with no "A1" and state 1 updates the row whose no is "A1", setting only
	 * the no and state columns.
	 */
	public void updateByNo(String no){
		ContentValues values = packBillData();
		mDBwrite.update(TABLE_NAME, values, NO+"=?", new String[]{no});
	}

	public void delete(String whereClause, String[] whereArgs) {
		mDBwrite.delete(TABLE_NAME, whereClause, whereArgs);
	}

	public void delByBillNo(String no){
		mDBwrite.delete(TABLE_NAME, NO+"=?", new String[]{no});
	}

	public Cursor selectWithQuery(String[] columns, String selection, String[] selectionArgs, String orderby) {
		return mDBRead.query(TABLE_NAME, columns, selection, selectionArgs, null, null, orderby);
	}

	public Cursor selectByNo(String no) {
		return mDBRead.query(TABLE_NAME, null, NO + "=?", new String[] {no}, null, null, null);
	}

	public Cursor selectByPid(String pid) {
		return mDBRead.query(TABLE_NAME, null, PID + "=?", new String[] {pid}, null, null, null);
	}

	public Cursor selectByAccount(String account) {
		return mDBRead.query(TABLE_NAME, null, ACCOUNT + "=?", new String[] {account}, null, null, null);
	}

	private ContentValues packBillData() {
		ContentValues values = new ContentValues();

        if (bean.getNo() != null){     
        	values.put(NO, bean.getNo());
        }
        if (bean.getPid() != null){
        	values.put(PID, bean.getPid());
        }
        // -1 marks an unset state and keeps the state column out of the values.
        if (bean.getState() != -1){
        	values.put(STATE, bean.getState());
        }
        if (bean.getInfo() != null){
        	values.put(INFO, bean.getInfo());
        }
        if (bean.getMonth() != null){
        	values.put(MONTH, bean.getMonth());
        }
        if (bean.getDate() != null){
        	values.put(DATE, bean.getDate());
        }
        if (bean.getAccount() != null){
        	values.put(ACCOUNT, bean.getAccount());
        }
        
        return values;
    }

}
