/*
 * Stores small app settings in Android SharedPreferences. Most accessors build a key from a fixed
 * prefix or suffix plus a device, product or user id, then go through the generic put/get pair.
 * That pair uses the single "save_data" file and picks the typed editor call or getter from the
 * runtime class of the value or default. Push tokens, push callbacks, tip flags and command modes
 * live in separate preference files, some named per product id or per stored account name. Writes
 * through put, remove, clear and the token helpers go through SharedPreferencesCompat, which
 * prefers Editor.apply and falls back to commit; the tip and command-mode helpers commit directly.
 */
package utils.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Map;

import utils.objects.LocBean;

public class SPUtils {
	/**
	 * Name of the shared file used by put, get, remove, clear, contains and getAll; clear wipes
	 * every key that any put-based accessor wrote here.
	 */
	public static final String mPreferenceName = "save_data";
	/**
	 * Suffix of the per-product token files, which are named pid + "_" + this value, so each
	 * product keeps its own token set.
	 */
	public static final String mPreferenceToken = "token_list";
	/**
	 * File for push callback flags, kept apart from save_data so clear leaves these flags in
	 * place.
	 */
	public static final String mPreferencePushToken = "PUSH_TOKEN";
	private static final String IMGURI_PREFIX = "imguri";
	private static final String DEVICE_FILE = "deviceFile";
	public static final String LOCATION_LAT = "location_lat";
	public static final String LOCATION_LON = "location_lon";
	public static final String LOCINFO = "saveLoc";
	public static final String GUIDE_PAGER = "guide_";
	public static final String GUIDE_QR = "guide_qr_";
	/**
	 * USER and PSW are passed as account_name to storeAccountString/getAccountString; the name
	 * stored under USER prefixes the keys and file names of the per-account helpers further down.
	 */
	public static final String USER = "_userI";
	public static final String PSW = "_passW";
	private static final String ACCOUNT_FILE = "account";
	public static final String USER_ICON_INDEX = "user_icon_index_";
	public static final String RING_NAME = "ring_name_";
	public static final String RING_INDEX = "ring_index_";	
	/**
	 * Key inside each token file holding the day stamp that _SavePushToken writes, computed as
	 * year * 1000 + day of year.
	 */
	public static final String STORE_DAY = "day";
	public static final String ISFIRST = "isNewFirst_1";
    public static final String ISLOGIN = "isNewLogin";
    public static final String TYPE_PROXIMITY = "proximity";//防丢
    public static final String VIBRATE = "vibrate";//是否需要震动提醒
	public static final String VOICE = "voice";// 是否需要声音提醒
	public static final String TRAJECTORY = "trajectory";// 运动轨迹
	public static final String TIMEFORMAT = "timeFormat";// 闹钟时间格式
	
	public final static String SLEEPMODE = "sleepmode";
	public final static String SLEEPSUCC = "sleepsucc";

	/**
	 * Throws on any attempt to instantiate, so the class is used only through its static methods.
	 */
	public SPUtils() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	/**
	 * 保存围栏信息
	 * @param context
	 * @param device_id
	 * @param locbean 纬度:经度
	 */
	public static void storeLocINFO(Context context, String device_id , LocBean locbean) {
		// Stored as latitude and longitude joined by a colon, e.g. 22.5 and 113.9 give
		// "22.5:113.9"; getLocINFO returns that string unchanged, or "" when nothing was stored
		// for the device.
		put(context, LOCINFO + device_id, locbean.getLatitude() + ":" + locbean.getLongitude());
	}
	
	/**
	 * 获取围栏信息
	 * @param context
	 * @param device_id
	 * @return
	 */
	public static String getLocINFO(Context context, String device_id) {
		return (String) get(context, LOCINFO + device_id, "");
	}
	  
	/**
	 * 记录设备信息
	 * @param context
	 * @param device_id
	 * @param value
	 */
	public static void storeDeviceFile(Context context,String device_id,String value) {		
		// Key is "deviceFile" + device id; getDeviceFile returns "" when the device has no entry.
		put(context, DEVICE_FILE + device_id, value);
	}
	/**
	 * 获取设备信息
	 * @param context
	 * @param device_id
	 * @return
	 */
	public static String getDeviceFile(Context context, String device_id) {
		return (String) get(context, DEVICE_FILE + device_id, "");
	} 

	/**
	 * 保存uri地址
	 * @param context
	 * @param device_id
	 * @category 记录头像存储位置
	 */
	public static void storeImgUriString(Context context,String device_id,String uriString) {		
		put(context, IMGURI_PREFIX + device_id, uriString);
	}
	/**
	 * 获取uri地址
	 * @param context
	 * @param device_id
	 * @category 记录头像存储位置
	 * @return
	 */
	public static String getImgUriString(Context context, String device_id) {
		return (String) get(context, IMGURI_PREFIX + device_id, "");
	} 

	/**
	 * 保存账号信息
	 * @param context
	 * @param account_name 键名后缀，如用户名、密码
	 * @param account
	 */
	public static void storeAccountString(Context context ,String account_name, String account) {
		// Uses the literal "account" as prefix, so account_name USER gives the key
		// "account_userI".
		put(context, "account" + account_name, account);
	}
	
	/**
	 * 获取账号信息
	 * @param context
	 * @param account_name
	 * @return
	 */
	public static String getAccountString(Context context , String account_name) {
		return (String) get(context, "account" + account_name, "");
	}
	
	public static void setSendToWatch(Context context, String pid, boolean isSendToWatch){
		put(context, "send_to_watch_" + pid, isSendToWatch);
	}
	
	public static boolean isSendToWatch(Context context, String pid){
		// Defaults to true, so a product that was never configured counts as sending to the watch.
		return (Boolean)get(context, "send_to_watch_" + pid, true);
	}
	
	public static void setAwardInfo(Context context, String pid , String target , float tot, float cur){
		// Three separate puts, each applied on its own, so the values are not written as one
		// batch.
		put(context, "award_info_target_" + pid, target);
		put(context, "award_info_tot_" + pid, tot);
		put(context, "award_info_cur_" + pid, cur);
	}
	
	/**
	 * Returns [target String, tot Float, cur Float], with defaults "", 0.0f and 0.0f; the Float
	 * defaults make get use getFloat, matching the Float boxing done by setAwardInfo, and callers
	 * must cast each element.
	 */
	public static Object[] getAwardInfo(Context context, String pid){
		Object[] obj = new Object[3];
		obj[0] = get(context, "award_info_target_" + pid, "");
		obj[1] = get(context, "award_info_tot_" + pid, 0.0f);
		obj[2] = get(context, "award_info_cur_" + pid, 0.0f);
		return obj;
	}
	public static void saveReportUrl(Context c, String report_url){
		SPUtils.put(c, "report_url", report_url);
	}
	public static String getReportUrl(Context c){
		return (String) SPUtils.get(c, "report_url", "");
	}

	public static void saveScreenKy(Context context, int i) {
		// Stored as an int under the key "wtf"; getScreenKy returns 1 when nothing was saved.
		SPUtils.put(context, "wtf", i);
	}
	public static Integer getScreenKy(Context context){
		return (Integer)SPUtils.get(context, "wtf", 1);
	}
	
	public static void setIsBig720(Context context, boolean b){
		put(context, "isBig720", b);
	}
	
	public static boolean isBig720(Context context){
		// Defaults to false when the flag was never stored.
		return (Boolean)get(context, "isBig720", false);
	}
	
	/**
	 * 存储过程设置：振动提醒/声音提醒
	 * @param context
	 * @param username
	 * @param type
	 * @param value
	 */
	public static void storeSysSetting(Context context,String username,String type,boolean value) {
		// Key is username + type with no separator, e.g. "u1" and VIBRATE give "u1vibrate".
		put(context, username + type, value);
	}
	
	/**
	 * 获取过程设置：振动提醒/声音提醒
	 * @param context
	 * @param username
	 * @param type
	 * @return
	 */
	public static boolean getSysSetting(Context context, String username,String type) {
		// The default true means each reminder is on until it is explicitly stored as false.
		return (Boolean) get(context,username + type, true);
	}

	/**
	 * 存储时间格式
	 * @param context
	 * @param devid
	 * @param format
	 */
	public static void storeTimeFormat(Context context,String devid,int format) {
		put(context, TIMEFORMAT + devid, format);
	}
	
	/**
	 * 获取时间格式
	 * @param context
	 * @param devid
	 * @return
	 */
	public static int getTimeFormat(Context context,String devid) {
		// get returns a boxed Integer, unboxed here; 0 is returned when no format was stored for
		// the device.
		return (Integer) get(context, TIMEFORMAT + devid,0);
	}
		
	/**
	 * 存储睡眠参数：mode-inTime-isToday-outTime-tk
	 * @param context
	 * @param devid
	 */
	public static void storeSleepMode(Context context, String devid,int mode, String inTime, String isToday, String outTime, String tk) {
		// Joins five fields with "-", e.g. mode 1, "22:00", "1", "07:00", "t" give
		// "1-22:00-1-07:00-t"; the leading "" makes the whole expression a String concatenation.
		put(context, SLEEPMODE + devid, ""+mode + "-" + inTime + "-" + isToday + "-"  + outTime + "-"  + tk);
	}
	
	/**
	 * 获取睡眠参数
	 * @param context
	 * @param devid
	 */
	public static String getSleepMode(Context context, String devid) {
		// The default "0" is a single field rather than the five-part form, so callers must handle
		// both shapes.
		return (String) get(context, SLEEPMODE + devid,"0");
	}
	
	
	/**
	 * 存储睡眠结果：devid-isSuc-curTime
	 * @param context
	 * @param devid
	 * @param isSuc
	 * @param curTime
	 */
	public static void storeSleepSucc(Context context, String devid,String isSuc, long curTime) {
		// Stores devid-isSuc-curTime; the getter's default "0-false-0" follows the same three-part
		// layout.
		put(context, SLEEPSUCC + devid, devid + "-" + isSuc + "-" + curTime);
	}
	
	/**
	 * 获取睡眠结果
	 * @param context
	 * @param devid
	 */
	public static String getSleepSucc(Context context, String devid) {
		return (String) get(context, SLEEPSUCC + devid,"0-false-0");
	}
	
	
	public static void storeLogsRequestId(Context c, int requestId){
		// Int under key "logid"; getLogsReqId returns 0 when absent.
		SPUtils.put(c, "logid", requestId);
	}
	
	public static int getLogsReqId(Context c){
		return (Integer)SPUtils.get(c, "logid", 0);
	}
	
	/**
	 * 存储支付成功后返回的凭据
	 * @param context
	 * @param keyname
	 * @param receipt
	 */
	public static void storeReceipt(Context context, String keyname,String receipt){
		put(context, keyname, receipt);
	}

	/**
	 * 获取支付成功后返回的凭据
	 * @param context
	 * @param keyname
	 */
	public static String getReceipt(Context context, String keyname){
		// The null default takes get's defaultObject == null branch, which calls getString, so an
		// absent receipt returns null rather than "".
		return (String) get(context, keyname, null);
	}

	/** 存储当前用户选中设备 */
	public static void storeCurrentDeviceId(Context context, String username,String deviceid)	{
	    // Key is "currentDevice" + username; the getter returns "" when no device was chosen.
	    put(context, "currentDevice" + username, deviceid);
	}

	/** 获取当前用户选中设备*/
	public static String getCurrentDeviceId(Context context, String username)	{
		return (String) get(context, "currentDevice" + username, "");
	}
	
	/**
	 * 获取当前simcode*/
	public static String getCurrentDeviceSimCode(Context context, String deviceid){
		// Key is "simcode" + device id, shared with StoreDeviceSimCode; "" when absent.
		return (String) get(context, "simcode" + deviceid, "");	
		}
	
	/**
	 * 储存当前simcode*/
	public static void StoreDeviceSimCode(Context context, String deviceid, String simCode){
		put(context, "simcode" + deviceid, simCode);
	}
 	
	/**
	 * 存储当前deviceid 对应的金额
	 * @param context
	 * @param deviceid
	 * @param total
	 */
	public static void storeAward(Context context, String deviceid,String total){
		// The device id comes first and "aw" is a suffix here, unlike the prefix keys elsewhere.
		put(context, deviceid + "aw", total);
	}
	
	/** 获取当前deviceid 对应的金额*/
	public static String getAward(Context context, String deviceid){
		return (String) get(context, deviceid + "aw", "");	
	}
	
	/**
	 * 保存绑定状态
	 * @param context
	 * @param deviceid
	 * @param isbinding
	 */
	public static void storeIsBinding(Context context, String deviceid, boolean isbinding){
		// The raw device id is the key with no prefix, holding a boolean.
		put(context, deviceid, isbinding);
	}
	
	/**
	 * 获取当前设备绑定状态
	 * @param context
	 * @param deviceid
	 * @return
	 */
	public static boolean isBinding(Context context, String deviceid){
		return (Boolean) get(context, deviceid, false);	
	}
	
	/**
	 * 读取是否为管理员，admin 为默认值
	 * @param context
	 * @param deviceid
	 * @return
	 */
	public static boolean isAdmin(Context context, String deviceid, boolean admin){
		// The caller chooses the default; the two-argument overload below uses true.
		return (Boolean) get(context, "admin" + deviceid, admin);	
	}
	
	/**
	 * 获取是否为管理员
	 * @param context
	 * @param deviceid
	 * @return
	 */
	public static boolean isAdmin(Context context, String deviceid){
		return (Boolean) get(context, "admin" + deviceid, true);	
	}
	
	/**
	 * 删除解绑后的管理员信息
	 * @param context
	 * @param deviceid
	 */
	public static void removeAdminInfo(Context context, String deviceid){
		// Removes only the "admin" + device id key; other keys for the same device stay.
		remove(context, "admin" + deviceid);	
	}
	
	/**
	 * 保存设备接入到哪个服务器
	 * @param c
	 * @param hostNumber
	 */
	public static void setWhichHost(Context c, int hostNumber){
		put(c,"host",hostNumber);
	}
	
	/**
	 * 获取当前设备接入的服务器
	 * @param c
	 * */
	public static int getHostNumber(Context c){
		// Returns 1 when no host number was stored.
		return (Integer)get(c,"host",1);
	}
	
	/**
	 * 保存绑定推送成功与否的状态
	 * @param c
	 * @param bindPush
	 */
	public static void setBindPushBoolean(Context c,boolean bindPush){
		put(c,"bind_state", bindPush);
	}
	
	/**
	 * 获取绑定推送成功与否的状态
	 * @param c
	 * @return true:success,false:faile
	 */
	public static boolean getBindPushBoolean(Context c){
		// Defaults to false, so push binding counts as not done until true is saved.
		return (Boolean)get(c,"bind_state", false);
	}
	
	/**
	 * 保存设备版本信息
	 * @param c
	 * @param version
	 */
	public static void setDevVersion(Context c, String pid, String version){
		put(c, "version_" + pid, version);
	}
	
	/**
	 * 获取设备版本信息
	 * @param c
	 * @param pid
	 * @return
	 */
	public static String getDevVersion(Context c, String pid){
		return (String) get(c, "version_" + pid, "");
	}
	
	/**
	 * 保存白名单是否更新
	 * @param c
	 * @param isUpdate
	 */
	public static void setWhiteList(Context c, String pid, boolean isUpdate){
		put(c, "white_list_" + pid, isUpdate);
	}
	
	/**
	 * 获取白名单是否更新
	 * @param c
	 * @param pid
	 * @return
	 */
	public static boolean getWhiteList(Context c, String pid){
		// Defaults to false when no update flag was stored for the product.
		return (Boolean) get(c, "white_list_" + pid, false);
	}
	
	/**
	 * 存储账号与设备id绑定的角色
	 * @param context 上下文
	 * @param username 账号
	 * @param devid 设备id
	 * @param relationShip 账号与设备id的关系
	 */
	public static void storeUserNDevRelation(Context context, String username,String devid,String relationShip){
		// Key is username + devid with no separator.
		put(context, username + devid, relationShip);
	}
	
	/**
	 * 获取账号与设备id绑定的角色
	 * @param context 上下文
	 * @param username 账号
	 * @param devid 设备id
	 * @param relationShip 默认值
	 */
	public static String getUserNDevRelation(Context context, String username,String devid,String relationShip){
		// relationShip is only the default returned when no relation was stored.
		return (String) get(context, username + devid, relationShip);
	}
	/**
	 * 获取震动提醒/声音提醒
	 * @param context
	 * @return
	 */
	public static boolean getisVibrate(Context context) {
		// Reads the current account name stored under USER, then that account's VIBRATE setting;
		// with no account stored the name is "" and the key is just "vibrate".
		return getSysSetting(context,getAccountString(context, USER),VIBRATE);
	}
	public static boolean getisVoice(Context context) {
		// Same lookup as getisVibrate, for the VOICE setting.
		return getSysSetting(context,getAccountString(context, USER),VOICE);
	}


	public static void setPedometerInfos(Context context, String pid,
			String steps, String rank) {
		// Steps and rank go under two keys; both read back as "0" when absent.
		put(context, "pedometer_step_" + pid, steps);
		put(context, "pedometer_rank_" + pid, rank);
	}

	public static String[] getPedometerInfos(Context context, String pid) {
		String[] str = new String[3];
		// Index 0 holds the steps and index 1 the rank.
		str[0] = (String) get(context, "pedometer_step_" + pid,"0");
		str[1] = (String) get(context, "pedometer_rank_" + pid,"0");
		return str;
	}
	
	/**
	 * 获取运动轨迹
	 * @param context
	 * @return
	 */
	public static boolean getHasLine(Context context) {
		// Uses the TRAJECTORY setting through getSysSetting, so it defaults to true.
		return getSysSetting(context,getAccountString(context, USER),TRAJECTORY);
	}
	
	/**存储支付信息*/
	public static void storePayInfo(Context context, String deviceid, String account, String stay_sign,
			String _sign, String total_fee,String out_trade_no){
		// Joins five values with ")" under out_trade_no + "payinfo", e.g. "d1)a1)s1)g1)100";
		// getPayInfo returns "" when the order number has none.
		put(context, out_trade_no + "payinfo", deviceid + ")" + account + ")" + stay_sign + ")" + _sign + ")" + total_fee);
	}
	
	/**取出支付信息*/
	public static String getPayInfo(Context context,String out_trade_no){
		return (String) get(context, out_trade_no + "payinfo", "");
	}
	
	/**存储支付后的跳转地址*/
	public static void storePayRenturnUrl(Context context, String prUrl){
		put(context, "payReturnUrl", prUrl);
	}
	/**获取支付后的跳转地址*/
	public static String getPayReturnUrl(Context context){
		// The null default makes get return null, not "", when no URL was stored.
		return (String) get(context, "payReturnUrl", null);
	}
	
	/**存储push callback*/
	public static void putPushCB(Context context, String cb){
	    // commit writes synchronously to the PUSH_TOKEN file; each callback is a boolean key set
	    // to true.
	    SharedPreferences sp = context.getSharedPreferences(mPreferencePushToken, Context.MODE_PRIVATE);
	    sp.edit().putBoolean(cb, true).commit();
	}
	/**获取push callback*/
	public static boolean getPushCB(Context context, String cb){
		SharedPreferences sharedPreferences = context.getSharedPreferences(mPreferencePushToken, Context.MODE_PRIVATE);
		// Returns false for any callback never stored.
		return sharedPreferences.getBoolean(cb, false);
	}
	
	public static boolean getToken(Context context, String pid, String token){
		// Each token is a boolean key in the product's "<pid>_token_list" file, true once stored.
		SharedPreferences sp = context.getSharedPreferences(pid + "_" + mPreferenceToken, Context.MODE_PRIVATE);
	    return sp.getBoolean(token, false);
	}
	
	public static int getStoreDay(Context context, String pid){
		SharedPreferences sharedPreferences = context.getSharedPreferences(pid + "_" + mPreferenceToken, Context.MODE_PRIVATE);
		// Returns -1 when no day stamp exists, which never equals a real stamp, so _SavePushToken
		// treats it as a new day.
		return sharedPreferences.getInt(STORE_DAY, -1);
	}
	
	/**存储push token*/
	public static void putToken(Context context,String pid, String token,int day){
	    SharedPreferences sp = context.getSharedPreferences(pid + "_" + mPreferenceToken, Context.MODE_PRIVATE);
	    Editor editor = sp.edit();
		// -1 means keep the existing day stamp; _SavePushToken passes it for same-day appends.
		if(day != -1)
			editor.putInt(STORE_DAY, day);
		editor.putBoolean(token, true);
		SharedPreferencesCompat.apply(editor);
	}
	
	public static void removeToken(Context context,String pid, String token){
	    SharedPreferences sp = context.getSharedPreferences(pid + "_" + mPreferenceToken, Context.MODE_PRIVATE);
	    // Opens an editor only when the token is present, so an absent token causes no write.
	    boolean exsitTk = sp.getBoolean(token, false);
	    if(exsitTk){
	    	Editor editor = sp.edit();
	    	editor.remove(token);
			SharedPreferencesCompat.apply(editor);
	    }
	}
	
	
	/**清除存储的tokenList*/
	public static void clearTokenList(Context context,String pid){
		SharedPreferences sp = context.getSharedPreferences(pid + "_" + mPreferenceToken, Context.MODE_PRIVATE);
		Editor editor = sp.edit();
		// Clears the day stamp along with all tokens; putToken after this writes a fresh stamp.
		editor.clear();
		SharedPreferencesCompat.apply(editor);
	}
	
	/** 同一天内追加token，跨天则先清空再存储 */
	public static void _SavePushToken(Context c,String pid, String token){
		Calendar now = Calendar.getInstance();
		// Day stamp is year * 1000 + day of year, e.g. day 33 of year N gives N*1000 + 33; since
		// day of year never exceeds 366, each calendar day maps to a distinct int.
		int currentDay = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
		int storeDay = getStoreDay(c, pid);
			// Same day appends the token; a different day, or -1 when nothing was stored, clears
			// first and then stores, and that order matters, because clearing after the put would
			// drop the new token.
			if(storeDay == currentDay){
				putToken(c,pid, token,-1);
			} else {
				clearTokenList(c,pid);
				putToken(c,pid, token,currentDay);
			}
	}


	/**
	 * 对SharedPreferences操作的封装，根据传入的类型保存
	 * @param context
	 * @param key
	 * @param object
	 */
	public static void put( Context context, String key, Object object ) {
		// The preference file is fetched on every call rather than cached.
		SharedPreferences sp = context.getSharedPreferences( mPreferenceName,
				Context.MODE_PRIVATE );
		Editor editor = sp.edit( );
		// The instanceof checks route boxed String, Integer, Boolean, Float and Long to their
		// typed put; any other object, e.g. a Double, is stored via toString() and must be read
		// back with a String default, and a null value reaches toString() and throws
		// NullPointerException.
		if( object instanceof String ) {
			editor.putString( key, ( String ) object );
		} else if( object instanceof Integer ) {
			editor.putInt( key, ( Integer ) object );
		} else if( object instanceof Boolean ) {
			editor.putBoolean( key, ( Boolean ) object );
		} else if( object instanceof Float ) {
			editor.putFloat( key, ( Float ) object );
		} else if( object instanceof Long ) {
			editor.putLong( key, ( Long ) object );
		} else {
			editor.putString( key, object.toString( ) );
		}
		SharedPreferencesCompat.apply( editor );
	}

	/**
	 * 获得SharedPreferences保存的数据
	 * @param context
	 * @param key
	 * @param defaultObject 默认值
	 * @return
	 */
	public static Object get( Context context, String key, Object defaultObject ) {
		SharedPreferences sp = context.getSharedPreferences( mPreferenceName,
				Context.MODE_PRIVATE );
		// The default's runtime class chooses the getter, e.g. get(c, "host", 1) calls getInt and
		// returns a boxed Integer; reading a key with a default of a different type than was
		// stored throws ClassCastException from SharedPreferences.
		if( defaultObject instanceof String ) {
			return sp.getString( key, ( String ) defaultObject );
		} else if( defaultObject instanceof Integer ) {
			return sp.getInt( key, ( Integer ) defaultObject );
		} else if( defaultObject instanceof Boolean ) {
			return sp.getBoolean( key, ( Boolean ) defaultObject );
		} else if( defaultObject instanceof Float ) {
			return sp.getFloat( key, ( Float ) defaultObject );
		} else if( defaultObject instanceof Long ) {
			return sp.getLong( key, ( Long ) defaultObject );
		} else if( defaultObject == null ) {
			return sp.getString( key, null );
		} else {
			return null;
		}
	}

	/**
	 * remove key
	 * @param context
	 * @param key
	 */
	public static void remove( Context context, String key ) {
		SharedPreferences sp = context.getSharedPreferences( mPreferenceName,
				Context.MODE_PRIVATE );
		Editor editor = sp.edit( );
		// Removes one key from save_data only.
		editor.remove( key );
		SharedPreferencesCompat.apply( editor );
	}

	/**
	 * remove all
	 * @param context
	 */
	public static void clear( Context context ) {
		SharedPreferences sp = context.getSharedPreferences( mPreferenceName,
				Context.MODE_PRIVATE );
		Editor editor = sp.edit( );
		// Removes every key in save_data; the token, push callback, tip and command-mode files are
		// not touched.
		editor.clear( );
		SharedPreferencesCompat.apply( editor );
	}

	/**
	 * include key or not
	 * @param context
	 * @param key
	 * @return
	 */
	public static boolean contains( Context context, String key ) {
		SharedPreferences sp = context.getSharedPreferences( mPreferenceName,
				Context.MODE_PRIVATE );
		// Checks presence in save_data only, not in the other preference files.
		return sp.contains( key );
	}

	/**
	 * Debug :Retrieve the value of all
	 * @param context
	 * @return
	 */
	public static Map<String, ?> getAll( Context context ) {
		SharedPreferences sp = context.getSharedPreferences( mPreferenceName,
				Context.MODE_PRIVATE );
		// Returns every entry of save_data with its stored type.
		return sp.getAll( );
	}

	/**
	 * 解决SharedPreferences兼容性问题，利用反射实现
	 */
	private static class SharedPreferencesCompat {
		/**
		 * Looked up once when the class initialises; null when Editor has no public no-argument
		 * apply.
		 */
		private static final Method sApplyMethod = findApplyMethod( );

		private static Method findApplyMethod( ) {
			try {
				Class< Editor > clz = Editor.class;
				return clz.getMethod( "apply" );
			} catch(NoSuchMethodException e) {
			}

			return null;
		}

		public static void apply( Editor editor ) {
			try {
				// A reflection failure is swallowed and falls through to commit, so the edit is
				// still written.
				if( sApplyMethod != null ) {
					sApplyMethod.invoke( editor );
					return;
				}
			} catch(IllegalArgumentException e) {
			} catch(IllegalAccessException e) {
			} catch(InvocationTargetException e) {
			}
			// Synchronous fallback, reached only when apply was not found or invoking it threw.
			editor.commit( );
		}
	}

	/**
	 * 保存当前账号是否绑定该设备
	 * 
	 * @param context
	 * @param deviceId
	 * @param p
	 *            “1”：true，其他：false
	 */
	public static void setIsBindDev(Context context, String deviceId, String p) {
		// Only the exact string "1" stores true; null or any other value stores false.
		if ("1".equals(p)){
			// Key is the stored account name + "_isBindDev_" + device id, so the flag is kept per
			// account.
			put(context, SPUtils.getAccountString(context, USER) + "_isBindDev_"+ deviceId, true);
		} else {
			put(context, SPUtils.getAccountString(context, USER) + "_isBindDev_"+ deviceId, false);;
		}
	}

	public static boolean getIsBindDev(Context context, String deviceId) {
		// Defaults to false when the account never stored a flag for the device.
		return (Boolean) get(context, SPUtils.getAccountString(context, USER)+ "_isBindDev_" + deviceId, false);
	}


	/**
	 * @param context
	 * @param deviceId
	 */
	public static void usercloseTips(Context context, String deviceId) {
		// Per-account file named account name + "tipsp"; each device id is a boolean key, set to
		// false once tips are closed.
		SharedPreferences preferences = context.getSharedPreferences(SPUtils.getAccountString(context, USER) + "tipsp", Context.MODE_PRIVATE);
		preferences.edit().putBoolean(deviceId, false).commit();
	}

	public static boolean isShowTips(Context context, String deviceId) {

		SharedPreferences preferences = context.getSharedPreferences(SPUtils.getAccountString(context, USER) + "tipsp", Context.MODE_PRIVATE);
		// Defaults to true, so tips show for a device until they are closed.
		return preferences.getBoolean(deviceId, true);
	}

	/**
	 * 清除所有的设备ID 属性
	 * 
	 * @param context
	 */
	public static void useropenTips(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SPUtils.getAccountString(context, USER) + "tipsp", Context.MODE_PRIVATE);
		// Clears the whole file, so every device falls back to isShowTips' default true.
		preferences.edit().clear().commit();
	}

	/**
	 * @param context
	 * @param deviceId
	 */
	public static void useropenTips(Context context, String deviceId) {
		SharedPreferences preferences = context.getSharedPreferences(SPUtils.getAccountString(context, USER) + "tipsp", Context.MODE_PRIVATE);
		// Sets an explicit true for one device, which matches the default.
		preferences.edit().putBoolean(deviceId, true).commit();
	}


	public static void storeDevMode(Context ctx,String deviceId,int mode){
		// Per-account file named account name + "cmdmode"; the key is "dev_cmd_mode" + device id.
		SharedPreferences devmodePf = ctx.getSharedPreferences(getAccountString(ctx, USER)+"cmdmode", Context.MODE_PRIVATE);
		devmodePf.edit().putInt("dev_cmd_mode"+deviceId, mode).commit();
	}
	
	public static int getDevMode(Context ctx,String deviceId){
		SharedPreferences devmodePf = ctx.getSharedPreferences(getAccountString(ctx, USER)+"cmdmode", Context.MODE_PRIVATE);
		// Returns 0 when no mode was stored.
		return devmodePf.getInt("dev_cmd_mode"+deviceId, 0);
	}
	
	public static void storeCanDevMode(Context ctx,String deviceId,int mode){
		SharedPreferences devmodePf = ctx.getSharedPreferences(getAccountString(ctx, USER)+"cmdmode", Context.MODE_PRIVATE);
		devmodePf.edit().putInt("can_dev_cmd_mode"+deviceId, mode).commit();
	}
	
	public static int getCanDevMode(Context ctx,String deviceId){
		SharedPreferences devmodePf = ctx.getSharedPreferences(getAccountString(ctx, USER)+"cmdmode", Context.MODE_PRIVATE);
		// Returns -1 when no mode was stored.
		return devmodePf.getInt("can_dev_cmd_mode"+deviceId, -1);
	}
	
	public static void storeDevModeTime(Context ctx,String deviceid,String cmdtime){
		SharedPreferences devmodePf = ctx.getSharedPreferences(getAccountString(ctx, USER)+"cmdmode", Context.MODE_PRIVATE);
		devmodePf.edit().putString("dev_cmd_mode_time"+deviceid, cmdtime).commit();
	}
	
	public static String getDevModeTime(Context ctx,String deviceId){
		SharedPreferences devmodePf = ctx.getSharedPreferences(getAccountString(ctx, USER)+"cmdmode", Context.MODE_PRIVATE);
		// Returns null when no time was stored.
		return devmodePf.getString("dev_cmd_mode_time"+deviceId, null);
	}
	
	public static void cleanCmdMode(Context ctx,String deviceId) {
		SharedPreferences devmodePf = ctx.getSharedPreferences(getAccountString(ctx, USER)+"cmdmode", Context.MODE_PRIVATE);
		Editor edit = devmodePf.edit();
		// Resets both values to their getters' defaults, 0 and -1, in one commit; the time key
		// stays.
		edit.putInt("dev_cmd_mode"+deviceId, 0);
		edit.putInt("can_dev_cmd_mode"+deviceId, -1)
				.commit();
	}
}
