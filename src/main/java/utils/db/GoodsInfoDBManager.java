/*
 * Reads and writes goods rows in table_goods_info through database handles taken from the shared
 * SQLiteDBHelper. Writing takes two steps: setInfo stores a GoodsBean in the instance, then insert
 * or update turns that bean into column values through packGoodsData. So setInfo must come before
 * each write, and every caller of the singleton shares the one stored bean. Reads return raw
 * cursors that the caller must close.
 */
package utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import utils.objects.GoodsBean;

public class GoodsInfoDBManager {
	private SQLiteDatabase mDBwrite;
	private SQLiteDatabase mDBRead;
	public static final String TABLE_NAME       = "table_goods_info";
	public static final String ID               = "_id";
	public static final String CODE                    = "code";
	public static final String DESCRIBE        = "describe";
	public static final String IMGFN                   = "img_fn";
	public static final String IMGREF                  = "img_ref";
	public static final String MINUTE                 = "minute";
	public static final String NAME              = "name";
	public static final String PRICE                   = "price";
	public static final String MONTHNUM                  = "month_num";
	public static final String RECNUM                 = "rec_num";
	
	
	
	/**
	 * Bean staged by setInfo and read by packGoodsData. It stays set after a write, so a later
	 * insert or update without a new setInfo writes the same values again.
	 */
	private GoodsBean bean;

	private static GoodsInfoDBManager mInstance = null;

	public GoodsInfoDBManager(Context context) {
		SQLiteDBHelper helper = SQLiteDBHelper.getInstance(context);
		if (helper == null) {
			return;
		}
		mDBwrite = helper.getWritableDatabase();
		mDBRead  = helper.getReadableDatabase();
	}

	/**
	 * The first context passed creates the instance; contexts passed on later calls are ignored.
	 */
	public static synchronized GoodsInfoDBManager getInstance(Context pContext) {
		if (mInstance == null) {
			mInstance = new GoodsInfoDBManager(pContext);
		}
		return mInstance;
	}

	
	public void setInfo(GoodsBean goodsBean) {
		bean = goodsBean;
	}

	// 插入数据
	public void insert() {
		ContentValues values = packGoodsData();
		mDBwrite.insert(TABLE_NAME, null, values);
	}
	
	/**
	 * Matches every row whose code equals the argument. Bean fields that are null are left out of
	 * the values, so those columns keep their stored text.
	 */
	public void update(String code) {
		ContentValues values = packGoodsData();
		mDBwrite.update(TABLE_NAME, values, CODE + "=?", new String[]{code});
	}

	// 删除数据
	public void delete(String condition, String[] args) {
		// Passes condition and args straight to SQLite; a null condition removes every row of the
		// table.
		mDBwrite.delete(TABLE_NAME, condition, args);
	}

	public void delByGoodsCode(String code) {
		mDBwrite.delete(TABLE_NAME, CODE+ "=?", new String[]{code});
	}

	public Cursor selectWithQuery(Context pCtx, String[] columns, String selection, String[] selectionArgs, String order) {
		
		return mDBRead.query(TABLE_NAME, columns, selection, selectionArgs, null, null, order);
	}
	
	public Cursor selectByCode(String code) {
		return mDBRead.query(TABLE_NAME, null, CODE + "=?", new String[]{code}, null, null, null);
	}
	
	
	/**
	 * Only non-null bean fields become columns. For example, a bean with just code and price set
	 * yields two entries, and on insert the other columns are stored as NULL.
	 */
	private ContentValues packGoodsData() {
		ContentValues values = new ContentValues();
		if (bean.getCode() != null) {
			values.put(CODE, bean.getCode());
		}
		if (bean.getDescribe() != null) {
			values.put(DESCRIBE, bean.getDescribe());
		}
		
		if (bean.getImg_fn() != null) {
			values.put(IMGFN, bean.getImg_fn());
		}
		
		if (bean.getImg_ref() != null) {
			values.put(IMGREF, bean.getImg_ref());
		}
		
		if (bean.getMinute() != null) {
			values.put(MINUTE, bean.getMinute());
		}
		
		if (bean.getName() != null) {
			values.put(NAME, bean.getName());
		}
		
		if (bean.getPrice() != null) {
			values.put(PRICE, bean.getPrice());
		}
		

		
		if (bean.getRec_num() != null) {
			values.put(RECNUM, bean.getRec_num());
		}
		
		if (bean.getMonth_num() != null) {
			values.put(MONTHNUM, bean.getMonth_num());
		}
		
		return values;
	}
}
