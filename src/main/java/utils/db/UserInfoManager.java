/*
 * Reads and writes account profiles in table_user_info, keyed by the ACCOUNT column. Instances
 * come from the Builder and use the shared helper's databases. Writing takes two steps:
 * setUserInfo stores the profile, then update or insert packs it with the account into a row.
 * Reads build a fresh UserInfo from one row.
 */
package utils.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import utils.objects.UserInfo;

/** Profiles of accounts in table_user_info, one row per account. */
public class UserInfoManager {
	public static final String TABLE_NAME = "table_user_info";
	public static final String ACCOUNT = "ACCOUNT";
	private final SQLiteDatabase mDBwrite;
	private final SQLiteDatabase mDBRead;
	/**
	 * Must be set through setUserInfo before update or insert, because pack reads it.
	 */
	private UserInfo info;

	private UserInfoManager(Context context) {
		SQLiteDBHelper helper = SQLiteDBHelper.getInstance(context);
		mDBwrite = helper.getWritableDatabase();
		mDBRead = helper.getReadableDatabase();
	}

	/** null when the account has no row. */
	public UserInfo queryUserInfo(String account) {
		UserInfo userInfo = null;
		// If an account had several rows, only the first is read.
		Cursor c = mDBRead.query(TABLE_NAME, null, ACCOUNT + "=?", new String[] {account}, null, null, null);
		if (c.moveToFirst()) {
			userInfo = new UserInfo();
			userInfo.setHeadImgFile(c.getString(c.getColumnIndex("headimg")));
			userInfo.setName(c.getString(c.getColumnIndex("username")));
			userInfo.setGender(c.getString(c.getColumnIndex("gender")));
			userInfo.seteMail(c.getString(c.getColumnIndex("email")));
			userInfo.setPhone(c.getString(c.getColumnIndex("phone")));
		}
		c.close();
		return userInfo;
	}

	public boolean isUserInfoExist(String account) {
		Cursor c = mDBRead.query(TABLE_NAME, null, ACCOUNT + "=?", new String[] {account}, null, null, null);
		// The check counts matching rows, so it is true for one row or more.
		boolean exist = c.getCount() > 0;
		c.close();
		return exist;
	}

	/** The profile the next update or insert writes. */
	public UserInfoManager setUserInfo(UserInfo info) {
		this.info = info;
		return this;
	}

	public void update(String account) {
		// Changes every row for the account; with no row it changes nothing and does not insert.
		mDBwrite.update(TABLE_NAME, pack(account), ACCOUNT + "=?", new String[] {account});
	}

	public void insert(String account) {
		// Adds a new row even if the account already has one, unless a table constraint refuses
		// it.
		mDBwrite.insert(TABLE_NAME, null, pack(account));
	}

	/**
	 * Null profile fields are written as NULL, so an update clears the stored values.
	 */
	private ContentValues pack(String account) {
		ContentValues cv = new ContentValues();
		cv.put(ACCOUNT, account);
		cv.put("headimg", info.getHeadImgFile());
		cv.put("username", info.getName());
		cv.put("gender", info.getGender());
		cv.put("email", info.geteMail());
		cv.put("phone", info.getPhone());
		return cv;
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		public UserInfoManager build() {
			return new UserInfoManager(context);
		}
	}
}
