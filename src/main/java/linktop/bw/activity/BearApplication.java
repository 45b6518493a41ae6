package linktop.bw.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.zendatro.oauth.MiscUtil;
import com.zendatro.push.LkServiceConnection;
import com.zendatro.push.PushSdk;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import utils.common.SPUtils;
import utils.db.DeviceDBManager;
import utils.db.ProfileDBManager;
import utils.objects.MemberBean;
import utils.objects.ProfileBean;

/**
 * Process-wide state: the current watch and its SIM number, names, relations and support types of
 * the watches, locations cached by push token, and the open activities.
 */
public class BearApplication extends Application {
	private static BearApplication instance;
	/** 当前设备 never null */
	public static String deviceId = "";
	public static String simCode = "";
	public List<Activity> activities = new ArrayList<Activity>();
	/** devid -> device info downloaded from the server once (callers lock on it) */
	public Map<String, Boolean> infoDownloadFlag = new HashMap<String, Boolean>();
	private Map<String, String> nameMap = new ConcurrentHashMap<String, String>();
	/** key devid + account's phone number */
	private Map<String, String> relationMap = new ConcurrentHashMap<String, String>();
	private Map<String, JSONArray> locMap = new ConcurrentHashMap<String, JSONArray>();
	private Map<String, Integer> supportMap = new ConcurrentHashMap<String, Integer>();

	public static BearApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		deviceId = SPUtils.getCurrentDeviceId(this, SPUtils.getAccountString(this, SPUtils.USER));
		PushSdk.getInstance().registerPush(this, LkServiceConnection.initServiceConnection());
	}

	public void finishActivities() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}

	/** 切换当前设备并记住它 */
	public void setCurrentDevice(String pid) {
		deviceId = pid == null ? "" : pid;
		SPUtils.storeCurrentDeviceId(this, SPUtils.getAccountString(this, SPUtils.USER), deviceId);
	}

	public ProfileBean getProfile(String pid) {
		return ProfileDBManager.getInstance(this).query(pid);
	}

	public String getNameOfkid(String pid) {
		return getNameOfkid(this, pid);
	}

	/** null when the watch has no name yet */
	public String getNameOfkid(Context ctx, String pid) {
		String name = pid == null ? null : nameMap.get(pid);
		return name != null ? name : DeviceDBManager.getInstance(ctx).getChildNickName(pid);
	}

	public void setNameOfkid(String devid, String name) {
		if (devid != null && name != null) {
			nameMap.put(devid, name);
		}
	}

	public boolean isBindDev(String devid) {
		return SPUtils.getIsBindDev(this, devid);
	}

	/** relation of account to the child of pid, "" when unknown */
	public String getRelation(String pid, String account) {
		String relation = relationMap.get(pid + MiscUtil.getNumber(account));
		return relation != null ? relation : SPUtils.getUserNDevRelation(this, account, pid, "");
	}

	/** relation of the signed-in account */
	public void setRelation(String devid, String relation, int flag) {
		relationMap.put(devid + MiscUtil.getNumber(SPUtils.getAccountString(this, SPUtils.USER)), relation);
	}

	public void addReLationMap(String devid, HashMap<String, MemberBean> members) {
		if (members != null) {
			for (Map.Entry<String, MemberBean> member : members.entrySet()) {
				String relation = member.getValue().getRelation();
				if (relation != null) {
					relationMap.put(devid + MiscUtil.getNumber(member.getKey()), relation);
				}
			}
		}
	}

	public void insertMap(String tk, JSONArray locations) {
		locMap.put(tk, locations);
	}

	public JSONArray getlocBytk(String tk) {
		return tk == null ? null : locMap.get(tk);
	}

	public void setDeviceSupport(String devid, int support) {
		supportMap.put(devid, support);
	}

	/**
	 * The update SDK this called is not part of the build and there is no update server, so there
	 * is nothing to check.
	 */
	public void initUmengUpdate() {
	}
}
