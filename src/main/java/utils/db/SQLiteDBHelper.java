/*
 * Owns the single bracelet.db SQLite database at schema version 15 and builds or migrates its
 * thirteen tables. Each CREATE statement is kept in an instance field that stays null until
 * initTables or one of the create methods fills it, so that method must run before the matching
 * execSQL. onCreate fills every statement and runs them all in one transaction. onUpgrade runs the
 * migration steps from the stored version up to 15 by falling through its cases.
 * GoodsInfoDBManager and ProfileDBManager take their database handles from getInstance, and
 * rawQuery and execSQL pass SQL straight through.
 */
package utils.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import utils.common.LogUtils;

public class SQLiteDBHelper extends SQLiteOpenHelper {
	static final String DB_NAME = "bracelet.db";
	private String CREATE_DEVICE_TABLE_SQL;

	private String CREATE_LOC_HIS_TABLE_SQL;
	private String CREATE_PUSHMSG_TABLE_SQL;
	private String CREATE_REMOTE_MONITOR_MSG_TABLE_SQL;
	private String CREATE_GEOFENCE_TABLE_SQL;
	private String CREATE_HISSTOREFLAG_TABLE_SQL;
	private String CREATE_ENGLISHWORDSINFO_TABLE_SQL;//存放词汇信息
	private String CREATE_TIMELINE_TABLE_SQL;//存放聊天信息
	private String CREATE_USERINFO_TABLE_SQL;//存放登录用户信息
	private String CREATE_PROFILE_TABLE_SQL;//存放登录用户信息
	private String CREATE_GOODSINFO_TABLE_SQL;
	private String CREATE_BILLINFO_TABLE_SQL;
	private String     CREATE_PEDOMETER_TABLE_SQL;
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the old value on existing installs,
	 * so each new version needs its own step and case in onUpgrade.
	 */
	private static final int DB_VERSION = 15;
	private static SQLiteDBHelper mSQLiteDBHelper;



	private SQLiteDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	/**
	 * 创建数据库
	 * @param context
	 * @return
	 */
	public static synchronized SQLiteDBHelper getInstance(Context context) {
		if (mSQLiteDBHelper == null) {
			mSQLiteDBHelper = new SQLiteDBHelper(context);
		}
		return mSQLiteDBHelper;
	}

	/**
	 * 关闭数据库
	 */
	public static synchronized void destoryInstance() {
		// The static reference is kept after close, so getInstance afterwards returns this same
		// helper, which opens the database again on its next get*Database call.
		if (mSQLiteDBHelper != null) {
			mSQLiteDBHelper.close();
		}
	}

	/**
	 * Fills every statement field. The goods, bill, profile, timeline, words and pedometer
	 * statements come from their own methods because upgrade steps also build them one at a time.
	 */
	private void initTables() {
		
		
		CREATE_USERINFO_TABLE_SQL          = "CREATE TABLE IF NOT EXISTS table_user_info("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "ACCOUNT TEXT,"
				+ "headimg TEXT,"
				+ "username TEXT,"
				+ "gender TEXT,"
				+ "email TEXT,"
				+ "phone TEXT"
				+ ");";
		
		// Columns added by later upgrade steps (sex, isbind, timeFormat, sleepTime, cmd_mode, cmt)
		// sit at the end on upgraded databases but in these positions on fresh ones. So column
		// order can differ between installs, and code should look columns up by name rather than
		// by index.
		CREATE_DEVICE_TABLE_SQL          = "CREATE TABLE IF NOT EXISTS " + "device_table" + "("
				+ "id_device INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "devID TEXT NOT NULL,"
				+ "birthday TEXT,"
				+ "adminacc TEXT,"
				+ "grade NTEXT,"
				+ "head_image TEXT,"
				+ "sex TEXT,"
				+ "mtype INTEGER,"
				+ "isbind INTEGER,"
				+ "qr_code TEXT,"
				+ "devName NTEXT,"
				+ "img_r NTEXT,"
				+ "cmd_mode TEXT,"
				+ "cmt TEXT,"
				+ "timeFormat TEXT,"
				+ "sleepTime TEXT,"
				+ "sim_code TEXT);";

		//此处将audiopath设置为 text，存储音频文件的path
		CREATE_LOC_HIS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS loc_his_table("+
			"id INTEGER PRIMARY KEY AUTOINCREMENT,"+
			"did INTEGER," +//device pkid
			"address TEXT," +
			"latitude REAL," +
			"longitude REAL," +
			"audiopath TEXT," +
			"audiolen INTEGER," +
			"start INTEGER," +
			"end INTEGER," +
			"range INTEGER,"+
			"battery INTEGER," +
			"signal INTEGER" +	
			");";
		
		CREATE_PUSHMSG_TABLE_SQL = "CREATE TABLE IF NOT EXISTS pushmsg_table("+
				"id INTEGER PRIMARY KEY AUTOINCREMENT,"+
				"did INTEGER," +
				"address TEXT," +
				"latitude REAL," +
				"longitude REAL," +
				"dateTime INTEGER," +
				"battery TEXT," +
				"type INTEGER," +
				"isRead INTEGER," +
				"title TEXT," +
				"message TEXT," +
				"range INTEGER,"+
				"signal INTEGER,"+
				"logid INTEGER"+
				");";
		
		CREATE_REMOTE_MONITOR_MSG_TABLE_SQL = "CREATE TABLE IF NOT EXISTS remote_monitor_msg_table("+
				"id INTEGER PRIMARY KEY AUTOINCREMENT,"+
				"did INTEGER," +//device DID
				"logid INTEGER," +//device cmddb ID
				"address TEXT," +//here is device's imei
				"isAudio INTEGER," +
				"dateTime INTEGER," +
				"gpsArray TEXT," +
				"latitude REAL," +
				"longitude REAL," +
				"len INTEGER," +
				"signal INTEGER," +
				"receipt TEXT," +
				"title TEXT," +
				"tk INTEGER,"+
				"audioFile TEXT"+
				");";
		
		CREATE_GEOFENCE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS safe_zone_table("+
				"id INTEGER PRIMARY KEY AUTOINCREMENT,"+
				"id_device INTEGER," +
				"geofenceid INTEGER," +
				"safe_level INTEGER," +
				"addr TEXT," +
				"alias TEXT," +
				"in_ts INTEGER," +
				"out_ts INTEGER," +
				"latitude REAL,"+
				"longitude REAL,"+
				"radius INTEGER,"+
				"days INTEGER" +//一位百位  二位十位 三位 个位 1代表选中0没有选中此周
				");";
		
		//save ICB store flag
		CREATE_HISSTOREFLAG_TABLE_SQL = "CREATE TABLE IF NOT EXISTS table_store("+
				"id INTEGER PRIMARY KEY AUTOINCREMENT,"+
				"did  TEXT,  "+							
				"storeDate TEXT,"+
				"istore INTEGER"+
				");";
		
		createPedometerTableSQL();
		creatEnglishWordsInfoTableSQL();
		creatTimeLineTableSQL();
		createProFileTableSQL();
		createGoodsInfoSQL();
		createBillInfoSQL();
	}
	
	private void createBillInfoSQL() {
		// Has no IF NOT EXISTS, so it can run only while table_bill_info is absent, as in onCreate
		// and the version 14 step.
		CREATE_BILLINFO_TABLE_SQL          = "CREATE TABLE table_bill_info("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "no NTEXT,"         //	订单号
				+ "pid NTEXT,"         //USER ID
				+ "month NTEXT,"       //消费月
				+ "account NTEXT,"       //买的英镑数
				+ "date NTEXT,"       //时间
				+ "state INTEGER,"       //状态码
				+ "info NTEXT"       //信息
				+ ");";
	}
	private void createGoodsInfoSQL() {
		// Column names here must match the constants in GoodsInfoDBManager, which writes to this
		// table by those names.
		CREATE_GOODSINFO_TABLE_SQL          = "CREATE TABLE table_goods_info("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "code NTEXT,"         //	IMEI
				+ "describe NTEXT,"
				+ "img_fn NTEXT,"
				+ "img_ref NTEXT,"
				+ "minute NTEXT,"
				+ "name NTEXT,"
				+ "price NTEXT,"
				+ "month_num NTEXT,"
				+ "rec_num NTEXT"
				+ ");";

	}
	
	private void createProFileTableSQL() {
		CREATE_PROFILE_TABLE_SQL          = "CREATE TABLE IF NOT EXISTS " + "table_profile" + "("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pid TEXT,"         //	用户ID
				+ "vip INTEGER,"
				+ "iot INTEGER,"
				+ "cmd INTEGER,"         //是否echat和cmd兼容
				+ "tel TEXT,"         //包括了输入后的tel与是否已经验证tel
				+ "tid TEXT"
				+ ");";

	}
	
	
	private void creatTimeLineTableSQL() {
		CREATE_TIMELINE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS table_timeline(" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pid TEXT,"		//	用户ID
				+ "text_msg TEXT,"	//发送的文字
				+ "cmd TEXT,"       
				+ "bywho TEXT,"		// who send msg,jude left side or right side
				+ "tk TEXT,"
				+ "sms_tk TEXT,"
				+ "fn TEXT,"       //ext name,file name
				+ "ref TEXT,"      //file Preferences
				+ "len TEXT,"     //record time
				+ "ts TEXT,"
				+ "issend INTEGER,"
				+ "isread TEXT"  // 是否阅读
				+ ");";
	}
	
	//创建步行表单
	private void createPedometerTableSQL() {
		CREATE_PEDOMETER_TABLE_SQL          = "CREATE TABLE IF NOT EXISTS " + "table_dailysteps" + "("
				+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "pid TEXT,"         //	用户ID
				+ "date TEXT,"
				+ "steps INTEGER,"
				+ "rank INTEGER,"         //是否已通知用户 1为已
				+ "isupdate INTEGER"         //是否已上传服务器
				+ ");";

	}
	
	/**
	 * 创建英语词汇数据表
	 */
	private void creatEnglishWordsInfoTableSQL() {
		// id is a plain INTEGER, not a key, so several rows may share one id value.
		CREATE_ENGLISHWORDSINFO_TABLE_SQL = "CREATE TABLE IF NOT EXISTS table_words_infos("+
				"id INTEGER,"+
				"engword TEXT," +
				"chsmean TEXT," +
				"symbol TEXT," +
				"thumbref TEXT," +
				"thumbfn TEXT," +
				"orgref TEXT," +
				"orgfn TEXT," +
				"soundref TEXT," +
				"soundfn TEXT" +
				");";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// initTables must run first because the statement fields are null until it fills them.
		initTables();
		db.beginTransaction();
		// If any statement throws, the exception is printed and setTransactionSuccessful is
		// skipped. endTransaction then rolls back every table created so far, and onCreate still
		// returns normally.
		try {
			
		excuteTableCreate(db);
		db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			db.endTransaction();
		}
		
		
	}
	
	private void excuteTableCreate(SQLiteDatabase db){
		db.execSQL(CREATE_DEVICE_TABLE_SQL);
		db.execSQL(CREATE_LOC_HIS_TABLE_SQL);
		db.execSQL(CREATE_PUSHMSG_TABLE_SQL);
		db.execSQL(CREATE_REMOTE_MONITOR_MSG_TABLE_SQL);
		db.execSQL(CREATE_GEOFENCE_TABLE_SQL);
		db.execSQL(CREATE_HISSTOREFLAG_TABLE_SQL);
		db.execSQL(CREATE_ENGLISHWORDSINFO_TABLE_SQL);
		db.execSQL(CREATE_TIMELINE_TABLE_SQL);
		db.execSQL(CREATE_USERINFO_TABLE_SQL);
		db.execSQL(CREATE_PROFILE_TABLE_SQL);
		db.execSQL(CREATE_GOODSINFO_TABLE_SQL);
		db.execSQL(CREATE_BILLINFO_TABLE_SQL);
		db.execSQL(CREATE_PEDOMETER_TABLE_SQL);
	
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// each case falls through so every later upgrade step runs in order
		switch (oldVersion) {
		// Example: a database at version 12 runs upgradeTo13V, upgradeTo14V and upgradeTo15V in
		// that order. Any version without a case reaches default and changes nothing.
		case 1:
		case 2:
			upgradeTo3V(db);
		case 3:
			upgradeTo4V(db);
		case 4:
		case 5:
		case 6:
			upgradeTo7V(db);
		case 7:
			upgradeTo8V(db);
		case 8:
			upgradeTo9V(db);
		case 9:
			upgradeTo10V(db);
		// Every version below 11 passes through upgradeTo11V, which drops and recreates
		// table_timeline, so its rows are lost. From versions 7 and below the table is rebuilt
		// more than once on the way.
		case 10:
			upgradeTo11V(db);
		case 11:
			upgradeTo12V(db);
		case 12:
			upgradeTo13V(db);
		case 13:
			upgradeTo14V(db);
		case 14:
			upgradeTo15V(db);
			break;
		default:
			break;
		}
	}
	private void upgradeTo15V(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE device_table ADD cmd_mode TEXT");
		db.execSQL("ALTER TABLE device_table ADD cmt TEXT");
	}

	private void upgradeTo14V(SQLiteDatabase db) {
		// Fills the two statement fields first, since onUpgrade runs without initTables and the
		// fields would otherwise be null.
		createGoodsInfoSQL();
		createBillInfoSQL();
		db.execSQL(CREATE_GOODSINFO_TABLE_SQL);
		db.execSQL(CREATE_BILLINFO_TABLE_SQL);
	}
	private void upgradeTo13V(SQLiteDatabase db) {
		createPedometerTableSQL();
		db.execSQL(CREATE_PEDOMETER_TABLE_SQL);
		db.execSQL("ALTER TABLE device_table ADD sleepTime TEXT");
	}

	private void upgradeTo12V(SQLiteDatabase db) {
		createProFileTableSQL();
		db.execSQL(CREATE_PROFILE_TABLE_SQL);
	}

	private void upgradeTo11V(SQLiteDatabase db) {
		upgradeTo8V(db);
	}

	private void upgradeTo10V(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE device_table ADD timeFormat TEXT");
	}

	private void upgradeTo9V(SQLiteDatabase db) {
		// Drops four tables, then initTables refills all statement fields. The geofence and user
		// info tables are therefore recreated with the current version-15 columns, not the
		// version-9 ones.
		db.execSQL("DROP TABLE IF EXISTS device_account_table");
		db.execSQL("DROP TABLE IF EXISTS table_interaction");
		db.execSQL("DROP TABLE IF EXISTS user_table");
		db.execSQL("DROP TABLE IF EXISTS safe_zone_table");
		initTables();
		db.execSQL(CREATE_GEOFENCE_TABLE_SQL);
		db.execSQL(CREATE_USERINFO_TABLE_SQL);
		db.execSQL("ALTER TABLE device_table ADD sex TEXT");
		db.execSQL("ALTER TABLE device_table ADD isbind INTEGER");
		upgradeTo8V(db);
	}

	private void upgradeTo8V(SQLiteDatabase db) {
		// Dropping first is what makes this step take effect: the create statement uses IF NOT
		// EXISTS and would otherwise keep the old columns.
		db.execSQL("DROP TABLE IF EXISTS table_timeline");
		creatTimeLineTableSQL();
		db.execSQL(CREATE_TIMELINE_TABLE_SQL);
	}

	private void upgradeTo7V(SQLiteDatabase db) {
		// Both statements use IF NOT EXISTS, so tables that already exist are left as they are.
		creatTimeLineTableSQL();
		db.execSQL(CREATE_TIMELINE_TABLE_SQL);
		creatEnglishWordsInfoTableSQL();
		db.execSQL(CREATE_ENGLISHWORDSINFO_TABLE_SQL);
	}

	private void upgradeTo4V(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE table_store ADD " + "did TEXT;");
	}
	
	private void upgradeTo3V(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE remote_monitor_msg_table ADD " + "tk INTEGER;");
	}
	
	//查询所有的数据表
	public void checkDb(){
        
        // getWritableDatabase here may itself trigger onCreate or onUpgrade if the database is not
        // yet open.
        Cursor cursor = getWritableDatabase().query("sqlite_master", new String[]{"name"}, "type=?", new String[]{"table"}, null, null, null);
        if(cursor.getCount() == 0){
            cursor.close();
            return;
        }
        // Starts at the first row and steps the cursor once per row, logging one table name from
        // sqlite_master each time.
        cursor.moveToFirst();
        for(int i = 0 ; i < cursor.getCount() ; i++){
            LogUtils.e("", cursor.getString(0)+"");
            cursor.moveToNext();
        }
        cursor.close();
    }

	public synchronized Cursor rawQuery(String pSql, String[] pSelectionArgs) {
		// The caller owns the returned cursor and must close it; the lock is held only while the
		// query is opened.
		return getReadableDatabase().rawQuery(pSql, pSelectionArgs);
	}
	
	public void execSQL(String pSql){
		// No arguments are bound, so any values must already be written into pSql.
		getWritableDatabase().execSQL(pSql);
	}
}
