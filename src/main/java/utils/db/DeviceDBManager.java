/*
 * Keeps child device records in device_table through the shared SQLiteDBHelper. Writes work on the
 * Device given to setDev. saveData checks with isDevInfoHad whether the devID already has a row,
 * then updates that row with packDevData's non-null fields or inserts a new one. packDeviceFile
 * serialises the same fields to JSON. The read helpers look rows up by devID or by the admin
 * account stored under SPUtils key "_userI". getDeviceInfoList reads on a background thread and
 * reports through OnDoDeviceDb. delete(list, username) drops that account's rows whose ids are not
 * in a given list.
 */
package utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import utils.common.LogUtils;
import utils.common.ParseJsonData;
import utils.common.SPUtils;
import utils.objects.Device;

/**
 * 操作孩子信息的数据库
 */
public class DeviceDBManager {

    private static DeviceDBManager mInstance;
    private SQLiteDatabase mDBRead;
    private SQLiteDatabase mDBwrite;

    /**
     * The context from the first getInstance call is kept for the singleton's lifetime. It is used
     * for the SPUtils lookups and for Device.Builder.
     */
    private Context mContext;
    private Device dev;

    public static final String TABLE_DEVICE = "device_table";

    // 列名
    public static final String ID = "id_device";// 主键
    public static final String NAMEOFKID = "devName";//姓名
    public static final String DEVICE_ID_SERVER = "devID";
    public static final String SIMCARDNUM = "sim_code";
    public static final String ADMIN = "adminacc";//管理员
    public static final String DATEOFBIRTH = "birthday";
    public static final String GRADE = "grade";
    public static final String SEX = "sex";
    public static final String MODETYPE = "mtype";
    public static final String IS_UPLOADED = "head_image";// 是否上传服务器
    public static final String CMDTIME = "cmt";
    public static final String CMDMODE = "cmd_mode";
    public static final String TIMEFORMAT = "timeFormat";
    public static final String SLEEPTIME = "sleepTime";
    public static final String RECEIPT = "img_r";
    public static final String ISBIND = "isbind";//是否绑定了宝宝
    public static final String QR_CODE = "qr_code";


    private DeviceDBManager(Context context) {
        mContext = context;
        SQLiteDBHelper helper = SQLiteDBHelper.getInstance(context);
        // A null helper leaves both database fields null, and every later query or write throws
        // NullPointerException.
        if (helper != null) {
            mDBwrite = helper.getWritableDatabase();
            mDBRead = helper.getReadableDatabase();
        }
    }

    public static synchronized DeviceDBManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new DeviceDBManager(context);
        }
        return mInstance;
    }

    /**
     * Returns this so calls can chain, e.g. getInstance(ctx).setDev(d).saveData(id).
     */
    public DeviceDBManager setDev(Device dev){
        this.dev = dev;
        return this;
    }

    /**
     * The devid argument only decides between update and insert. The inserted row takes its devID
     * from the Device itself.
     */
    public void saveData(String devid){
        if (isDevInfoHad(devid)){
            ContentValues cv = packDevData();
            update(cv, DEVICE_ID_SERVER + " = ?", new String[]{devid});
        }else{
            insert();
        }
    }

    /**
     * 判断插入的宝贝信息 是否已经在数据库中存在
     */
    public boolean isDevInfoHad(String devid) {
        boolean has = false;
        // Any matching row counts; the cursor is closed before returning.
        Cursor cursor = mDBRead.query(TABLE_DEVICE, null,  DEVICE_ID_SERVER + " = ?", new String[]{devid}, null, null, null);
        if (cursor.moveToFirst()) {
            has = true;
        }
        cursor.close();
        return has;
    }

    /**
     * 插入宝宝数据
     */
    public void insert() {
        // Requires setDev first, since packDevData reads dev.
        ContentValues values = packDevData();
        mDBwrite.insert(TABLE_DEVICE, null, values);
    }

    public synchronized void update(String whereClause, String[] whereArgs) {
        ContentValues values = packDevData();
        mDBwrite.update(TABLE_DEVICE, values, whereClause, whereArgs);
    }

    /**
     * Writes the caller's values as given and ignores dev.
     */
    public synchronized void update(ContentValues values, String whereClause, String[] whereArgs) {
        mDBwrite.update(TABLE_DEVICE, values, whereClause, whereArgs);
    }

    public synchronized void delete(String whereClause, String[] whereArgs) {
        mDBwrite.delete(TABLE_DEVICE, whereClause, whereArgs);
    }

    public void delByDevID(String DevID){
        mDBwrite.delete(TABLE_DEVICE, DEVICE_ID_SERVER + "=?",
                new String[] { DevID });
    }

    public Cursor selectWithQuery(Context context, String[] columns, String selection, String[] selectionArgs,
                                  String orderby) {
        // The caller owns the returned Cursor and must close it.
        return mDBRead
                .query(TABLE_DEVICE, columns, selection, selectionArgs, null, null, orderby);
    }

    public void execSQL(String sql){
        // The statement is logged, then run as-is with no bound arguments.
        LogUtils.e("execSQL " + sql);
        mDBRead.execSQL(sql);
    }

    public String getDeviceQRcode(Context context, String deviceid){

        Cursor cursor = null;
        String QRcode = null;
        try {
            // Returns null when no row matches or when the query throws; the exception is printed
            // and the cursor is always closed in finally.
            cursor = mDBRead.rawQuery("select * from " + TABLE_DEVICE + " where " + DEVICE_ID_SERVER + " = ?",
                    new String[]{deviceid});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    QRcode = cursor.getString(cursor.getColumnIndex(QR_CODE));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return QRcode;
    }


    /**
     * Only non-null fields go in, so an update keeps existing values for the rest. MODETYPE,
     * ISBIND, SIMCARDNUM and IS_UPLOADED are never written here.
     */
    private ContentValues packDevData() {
        ContentValues values = new ContentValues();

        if (dev.getNameOfKid() != null) {
            values.put(NAMEOFKID, dev.getNameOfKid());
        }
        if (dev.getAdmin() != null) {
            values.put(ADMIN, dev.getAdmin());
        }
        if (dev.getDevice_id() != null) {
            values.put(DEVICE_ID_SERVER, dev.getDevice_id());
        }
        if (dev.getBirthday() != null) {
            values.put(DATEOFBIRTH, dev.getBirthday());
        }
        if (dev.getGrade() != null) {
            values.put(GRADE, dev.getGrade());
        }
        if (dev.getQrCode() != null) {
            values.put(QR_CODE, dev.getQrCode());
        }
        if (dev.getReceipt() != null) {
            values.put(RECEIPT, dev.getReceipt());
        }
        if (dev.getSex() != null) {
            values.put(SEX, dev.getSex());
        }
        if (dev.getTimeFormat() != null) {
            values.put(TIMEFORMAT, dev.getTimeFormat());
        }
        if (dev.getSleepTime() != null) {
            values.put(SLEEPTIME, dev.getSleepTime());
        }
        if (dev.getCmdmode() != null){
            values.put(CMDMODE, dev.getCmdmode());
        }
        if (dev.getCmdtime() != null){
            values.put(CMDTIME, dev.getCmdtime());
        }
        return values;
    }

    public String packDeviceFile(){
        // LinkedHashMap keeps insertion order, so the JSON keys follow this sequence. Unlike
        // packDevData, the device id is left out. For example, a device with only admin "a" and
        // sex "1" yields the map {adminacc=a, sex=1}.
        LinkedHashMap<String, Object> linkedMap = new LinkedHashMap<>();
        if (dev.getAdmin() != null) {
            linkedMap.put(ADMIN, dev.getAdmin());
        }
        if (dev.getBirthday() != null) {
            linkedMap.put(DATEOFBIRTH, dev.getBirthday());
        }
        if (dev.getNameOfKid() != null) {
            linkedMap.put(NAMEOFKID, dev.getNameOfKid());
        }
        if (dev.getGrade() != null) {
            linkedMap.put(GRADE, dev.getGrade());
        }
        if (dev.getQrCode() != null) {
            linkedMap.put(QR_CODE, dev.getQrCode());
        }
        if (dev.getReceipt() != null) {
            linkedMap.put(RECEIPT, dev.getReceipt());
        }
        if (dev.getTimeFormat() != null) {
            linkedMap.put(TIMEFORMAT, dev.getTimeFormat());
        }
        if (dev.getSleepTime() != null) {
            linkedMap.put(SLEEPTIME, dev.getSleepTime());
        }
        if (dev.getSex() != null) {
            linkedMap.put(SEX, dev.getSex());
        }
        if (dev.getCmdmode() != null) {
            linkedMap.put(CMDMODE, dev.getCmdmode());
        }
        if (dev.getCmdtime() != null) {
            linkedMap.put(CMDTIME, dev.getCmdtime());
        }
        return ParseJsonData.makeJsonString(linkedMap);
    }

    /**
     * 获取孩子的昵称（设备名称）
     */
    public String getChildNickName(String deviceid){
        // Stays null when no row has this devID.
        String childNickName = null;
        Cursor cursor = mDBRead.query(TABLE_DEVICE, null,
                DEVICE_ID_SERVER + " = ?", new String[]{deviceid}, null, null, null);
        if (cursor != null) {
            boolean hasDev = cursor.moveToFirst();
            if(hasDev){
                childNickName = cursor.getString(cursor.getColumnIndex(NAMEOFKID));
            }
        }
        cursor.close();
        return childNickName;
    }

    public ArrayList<String> getDeviceList(){
        ArrayList<String> pidList = new ArrayList<>();
        // Only rows whose admin column equals this stored account exactly are listed.
        String adminAcc = SPUtils.getAccountString(mContext, "_userI");
        Cursor cursor = mDBRead.query(TABLE_DEVICE, null,
                ADMIN + " = ?", new String[]{adminAcc}, null, null, null);
        // With no rows the loop is skipped and an empty list is returned.
        if(cursor.getCount() != 0){
            String pid;
            boolean hasNext = cursor.moveToFirst();
            int columnIndex_pid = cursor.getColumnIndex(DEVICE_ID_SERVER);
            while (hasNext){
                pid = cursor.getString(columnIndex_pid);
                pidList.add(pid);
                hasNext = cursor.moveToNext();
            }
        }
        cursor.close();
        return pidList;
    }

    public interface OnDoDeviceDb{
        void onReading(Device dev);

        void onFinish(Context context);
    }

    public void getDeviceInfoList(final OnDoDeviceDb dbFinish){
        // The query and both callbacks run on this new thread, so any UI work in onReading or
        // onFinish must be posted elsewhere. onFinish is called even when no rows match.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String adminAcc = SPUtils.getAccountString(mContext, "_userI");
                Cursor cursor = mDBRead.query(TABLE_DEVICE, null,
                        ADMIN + " = ?", new String[]{adminAcc}, null, null, null);
                if (cursor.getCount() != 0) {
                    String pid;
                    String name;
                    String adim;
                    String birth;
                    String qr;
                    String rec;
                    String sex;
                    String timeformat;
                    String sleepTime;
                    boolean hasNext = cursor.moveToFirst();
                    // Column indexes are looked up once, before the loop, and reused for every
                    // row.
                    int columnIndex_pid = cursor.getColumnIndex(DEVICE_ID_SERVER);
                    int columnIndex_name = cursor.getColumnIndex(NAMEOFKID);
                    int columnIndex_admin = cursor.getColumnIndex(ADMIN);
                    int columnIndex_birthday = cursor.getColumnIndex(DATEOFBIRTH);
                    int columnIndex_qr = cursor.getColumnIndex(QR_CODE);
                    int columnIndex_rec = cursor.getColumnIndex(RECEIPT);
                    int columnIndex_isbind = cursor.getColumnIndex(ISBIND);
                    int columnIndex_sex = cursor.getColumnIndex(SEX);
                    int columnIndex_timeFormat = cursor.getColumnIndex(TIMEFORMAT);
                    int columnIndex_sleepTime = cursor.getColumnIndex(SLEEPTIME);
                    int columnIndex_modeType = cursor.getColumnIndex(MODETYPE);
                    while (hasNext) {
                        pid = cursor.getString(columnIndex_pid);
                        name = cursor.getString(columnIndex_name);
                        adim = cursor.getString(columnIndex_admin);
                        birth = cursor.getString(columnIndex_birthday);
                        qr = cursor.getString(columnIndex_qr);
                        rec = cursor.getString(columnIndex_rec);
                        int isbind = cursor.getInt(columnIndex_isbind);
                        sex = cursor.getString(columnIndex_sex);
                        timeformat = cursor.getString(columnIndex_timeFormat);
                        sleepTime = cursor.getString(columnIndex_sleepTime);
                        int modetype = cursor.getInt(columnIndex_modeType);
                        // One Device per row, built from the pid plus these columns and handed to
                        // onReading before the cursor advances.
                        Device device = new Device.Builder(mContext, pid).admin(adim).nameOfKid(name).birthday(birth)
                                .qrCode(qr).sex(sex).timeFormat(timeformat).sleepTime(sleepTime).receipt(rec).build();
                        dbFinish.onReading(device);
                        hasNext = cursor.moveToNext();
                    }
                }
                cursor.close();
                dbFinish.onFinish(mContext);
            }
        }).start();
    }

    /**
     * 删除该账号下不在列表中的设备数据
     */
    public void delete(ArrayList<HashMap<String, String>> devList, String username){
        // With a list, the query keeps rows listed by the server and deletes the rest. For ids "7"
        // and "9" and username "u", the clause is "adminacc like ? and devID!= ? and devID!= ?"
        // with args {"u%","7","9"}.
        if (devList != null && devList.size() != 0) {
            StringBuffer bf = new StringBuffer(100);
            String[] args = new String[devList.size() + 1];
            args[0] = username + "%";
            // The first inequality is already in the clause, so the loop adds one more only for
            // each id after the first.
            bf.append(DeviceDBManager.ADMIN + " like ? and " + DeviceDBManager.DEVICE_ID_SERVER + "!= ?");

            for (int i = 0; i < devList.size(); i++) {
                args[i + 1] = String.valueOf(devList.get(i).get("id"));
                if (i != devList.size() - 1){
                    bf.append(" and " + DeviceDBManager.DEVICE_ID_SERVER + "!= ?");
                }
            }
            delete(bf.toString(), args);
        } else {
            // A null or empty list deletes every row whose admin starts with username, because of
            // the trailing % in a LIKE match.
            delete(DeviceDBManager.ADMIN + " like ? ", new String[]{username + "%"});
        }
    }


}
