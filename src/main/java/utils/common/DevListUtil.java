/*
 * Keeps one shared record of devices: the parsed device list, the ids seen, and a map from id to
 * Device details. refresh(context, false) starts a GetDevIDList task; refresh(context, true) reads
 * stored devices, receiving one onReading call per device and then onFinish, which also starts
 * GetDevIDList. setDevListJson takes a device list JSON and, for each device, stores its bind
 * state, queues a detail download and a member fetch and records its id, then requests profiles in
 * groups of four ids. The callbacks fill deviceMap, store relations and notify the listener when
 * the device named by BearApplication.deviceId arrives; getMemberAccount fetches each account's
 * info at most once until clear().
 */
package utils.common;

import android.content.Context;
import android.os.Handler;

import com.zendatro.oauth.MiscUtil;
import com.zendatro.requestParam.FileEnum;

import java.util.ArrayList;
import java.util.HashMap;

import linktop.bw.activity.BearApplication;

import org.json.JSONException;
import org.json.JSONObject;

import utils.db.DeviceDBManager;
import utils.db.UserInfoManager;
import utils.interfaces.OnDevInfoDownLoadLitener;
import utils.interfaces.onGetInfoWithCssResultListenner;
import utils.nets.AccountInfoTask;
import utils.nets.DownloadDevRunnable;
import utils.nets.DownloadFileRunnable;
import utils.nets.EventHandlingPoolUtils;
import utils.nets.GetDevIDList;
import utils.nets.GetMemberTask;
import utils.nets.GetProfileRunnable;
import utils.objects.CssDocumentObject;
import utils.objects.Device;
import utils.objects.MemberBean;
import utils.objects.UserInfo;

/**
 * 设备信息公有类 提供设备相关信息 单例模式
 * 
 * @ClassName: DevListUtil
 */
public class DevListUtil implements DownloadDevRunnable.onGetDownLoadDevInfo, GetMemberTask.OnGetMembers,
		DeviceDBManager.OnDoDeviceDb {

	/**
	 * Created eagerly when the class loads; the private constructor keeps this the only instance.
	 */
	private static DevListUtil devListUtil = new DevListUtil();

	/**
	 * Replaced wholesale by setDevListJson, so a list obtained earlier from getDevList keeps the
	 * old contents.
	 */
	public ArrayList<HashMap<String, String>> devList = new ArrayList<HashMap<String, String>>();

	/**
	 * Ids already handled; used as the duplicate guard in both setDevListJson and onReading, and
	 * the source of ids for profile requests.
	 */
	public ArrayList<String> pidList = new ArrayList<String>();

	/**
	 * Keyed by device id; a later download for the same id overwrites the earlier entry.
	 */
	public HashMap<String, Device> deviceMap = new HashMap<String, Device>();

	private OnDevInfoDownLoadLitener devInfoListener;
	/**
	 * Accounts already requested in getMemberAccount; only clear() empties it, after which they
	 * are requested again.
	 */
	private ArrayList<String> hasDoneAccList=new ArrayList<String>();//已经请求过的账户信息

	private DevListUtil() {
	}

	/**
	 * Resets every collection, including the requested-accounts list, so the next load starts from
	 * nothing.
	 */
	public void clear() {
		pidList.clear();
		deviceMap.clear();
		devList.clear();
		hasDoneAccList.clear();
	}

	public static DevListUtil getInstance() {
		return devListUtil;
	}

	/**
	 * @Title: setDevListJson
	 * @Description: 将json工具类解晰出来的设备设置到设备信息类
	 */
	public void setDevListJson(Context context, String json) {
		// pidList is not cleared here, so ids recorded by earlier calls stay in it and are
		// included in the profile requests below.
		devList = JsonUtils.parseDeviceJson(json);
		for (HashMap<String, String> hashMap : devList) {
			String devid = hashMap.get("id");
			String ptype = hashMap.get("p");
			// 设置是否是绑定设备
			SPUtils.setIsBindDev(context, devid, ptype);
			// 下载设备信息
			downloadDevInfo(context, devid);
			// Member fetch runs as its own task, independent of the detail download queued just
			// before.
			downloadMembers(context, devid);
			// 记录pid
			if (!pidList.contains(devid)) {
				// 记录设备支持类型到application里
				int support = PidJudgeUtils.getSupport(devid);
				// Support type is derived from the id alone and stored once per new id.
				BearApplication.getInstance().setDeviceSupport(devid, support);
				pidList.add(devid);
			}
		}
		// 获取档次
		dowloadProfile(context);
	}

	/**
	 * @param readDb 是否从数据库读取
	 * @Title: refresh
	 */
	public void refresh(Context context, boolean readDb) {
		// The database path answers through onReading per device and onFinish at the end, both on
		// this object.
		if (readDb) {// 直接通过数据库查询数据
			GetTotalInfoFromDb(context);
		} else {// 否则下载列表信息
			new GetDevIDList(context, null, true).execute();
		}
	}

	/**
	 * @Title: GetTotalInfoFromDb
	 */
	private void GetTotalInfoFromDb(Context context) {
		// 直接通过数据库查询数据
		DeviceDBManager dbManager = DeviceDBManager.getInstance(context);
		// Passing this routes the stored rows to onReading and the end signal to onFinish.
		dbManager.getDeviceInfoList(this);//操作数据回调设备列表
	}

	/**
	 * 刷新特定设备
	 * 
	 * @param context
	 * @param devid
	 * @Title: refresh
	 */
	public void refresh(Context context, String devid) {
		// Refreshes only the detail for one device; members and profiles are not fetched again.
		downloadDevInfo(context, devid);
	}

	/**
	 * @return
	 * @Title: getDevList
	 * @Description: 获取设备列表
	 */
	public ArrayList<HashMap<String, String>> getDevList() {
		return devList;
	}

	/**
	 * @param devid
	 * @Title: downloadDevInfo
	 * @Description: 下载设备信息
	 */
	private void downloadDevInfo(Context context, String devid) {
		DownloadDevRunnable downloadDevRunnable = new DownloadDevRunnable(context, devid);
		// Registering this sends the result to getDownLoadDevInfo.
		downloadDevRunnable.setOnGetDownLoadDevInfo(this);
		EventHandlingPoolUtils.newInstance().execute(downloadDevRunnable);
	}

	private void downloadMembers(Context context, String devid) {
		GetMemberTask getMemberTask = new GetMemberTask(context, devid);
		// Registering this sends the result to getMember.
		getMemberTask.setOnGetMembers(this);
		getMemberTask.execute();
	}

	/**
	 * 下载档次信息
	 * 
	 * @param context
	 */
	private void dowloadProfile(Context context) {
		// Splits pidList into groups of four, one request per group; e.g. nine ids give groups of
		// 4, 4 and 1, so three runnables are queued, and an empty pidList queues none.
		int pidstartcount = 4;
		int pidsize = pidList.size();
		int group = -1;
		ArrayList<ArrayList<String>> grouppids = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < pidsize; i++) {// 循环pidlist，每4个pid分为一组
			String pid = pidList.get(i);
			// Every fourth index opens a new group, so group always points at the last list added.
			if (i % pidstartcount == 0) {
				group++;
				grouppids.add(new ArrayList<String>());
			}
			grouppids.get(group).add(pid);
		}
		for (int ii = 0, pc = grouppids.size(); ii < pc; ii++) {// 分组开始请求
			GetProfileRunnable runnable = new GetProfileRunnable(context, grouppids.get(ii));
			EventHandlingPoolUtils.newInstance().execute(runnable);
		}
	}

	/**
	 * 设备信息下载完成的回调
	 * 
	 * @param devid
	 * @param dev
	 * 
	 * @Title: getDownLoadDevInfo
	 */
	@Override
	public void getDownLoadDevInfo(String devid, Device dev) {
		// Stores the detail, then copies the kid name into the application for use elsewhere.
		deviceMap.put(devid, dev);
		BearApplication.getInstance().setNameOfkid(devid, dev.getNameOfKid());
		// 当前设备下载好了，通知监听
		if (BearApplication.deviceId.equals(devid) && devInfoListener != null) {
			// Only the currently selected device triggers the listener; downloads for other
			// devices are stored silently.
			devInfoListener.downLoadDevInfoDone();
		}
	}

	/**
	 * 设备的信息都获得了，以下方法设置一个监听
	 * 
	 * @param devInfoListener
	 * @Title: setOnDownDevInfoDoneLitener
	 */
	public void setOnDownDevInfoDoneLitener(
			OnDevInfoDownLoadLitener devInfoListener) {
		this.devInfoListener = devInfoListener;
	}

	/**
	 * 获取设备联系人列表
	 * 
	 * @param context
	 * @param status
	 * @param devid
	 * @param acc
	 * @param data
	 */
	@Override
	public void getMember(Context context,
			int status,
			String devid, String acc,
			HashMap<String, MemberBean> data) {
		// Only a 200 status stores relations; any other status leaves earlier data in place.
		if (status == 200) {
			BearApplication.getInstance().addReLationMap(devid, data);
			if (data != null) {
				// The map is keyed by account, so this picks the current user's own relation to
				// the device.
				MemberBean currentmember = data.get(acc);
				if (currentmember != null) {
					String relation = currentmember.getRelation();
					SPUtils.storeUserNDevRelation(context, acc, devid,relation);
				}
			}
		}
	}

	private UserInfo getUserInfo(Context context, String account) {
		// Looks up the local record by account; a missing record gives a new empty UserInfo so the
		// request can still go out.
		UserInfo userInfo = new UserInfoManager.Builder(context).build().queryUserInfo(account);
		// 查询信息不存在，新建
		if (userInfo == null) {
			userInfo = new UserInfo();
		}
		// 补齐电话号码信息
		userInfo.setPhone(MiscUtil.getNumber(account));
		return userInfo;
	}

	/**
	 * <p>Title: getMemberAccount</p>
	 * <p>Description: 获取当前设备成员的用户信息</p>
	 * <p>return: void</p>
	 * @param context
	 * @param reqAcc 请求的用户名
	 */
	@Override
	public void getMemberAccount(final Context context,final String reqAcc) {
		// The account is marked before the request starts, so a failed request is not retried
		// until clear().
		boolean contains = hasDoneAccList.contains(reqAcc);
		LogUtils.wtf("getMemberAccount", "contains:"+contains +":"+reqAcc);
		if (!contains) {
			hasDoneAccList.add(reqAcc);
			final UserInfo userInfo = getUserInfo(context, reqAcc);
			//上传联系人信息
			String phone = userInfo.getPhone();
			// Eleven slots: phone, name, email, gender and avatar file, then six empty slots.
			String[] contactarray = new String[] {
					phone, userInfo.getName(), userInfo.geteMail(), userInfo.getGender(),
					userInfo.getHeadImgFile(), null, null, null,
					null, null, null
			};
			byte[] contactbyte = CssDocumentObject.newInstance().getBytearray(true,
					contactarray);
			//从后台获取账户信息
			AccountInfoTask accountInfoTask = new AccountInfoTask(false, true,
					phone, contactbyte,
					context, null, userInfo, new onGetInfoWithCssResultListenner() {

				@Override
				public void upResult(boolean isSuccess) {
				}

				@Override
				public void downResult(Context context, byte[] data, UserInfo userInfo) {
					String accName = null;
					String email = null;
					String gender = null;
					String headImgUrl = null;
					if (data != null) {
						String nameCssStr;
						try {
							// Bytes are decoded with the platform default charset before parsing
							// as JSON.
							nameCssStr = new String(data);
							JSONObject json = new JSONObject(nameCssStr);
							LogUtils.wtf("downResult", ""+json);
							// optString returns an empty string for a missing key, so absent
							// fields come back as "".
							accName = json.optString("accName");
							gender = json.optString("gender");
							email = json.optString("email");
							headImgUrl = json.optString("img_r");
							// Since && binds tighter than ||, the block runs when any one of the
							// four fields is non-empty, and then all four are written, including
							// empty ones.
							if (!"".equals(accName)&&accName!=null||!"".equals(gender)&&gender!=null||!"".equals(headImgUrl)&&headImgUrl!=null||!"".equals(email)&&email!=null) {
								userInfo.setName(accName);
								userInfo.setGender(gender);
								userInfo.seteMail(email);
								userInfo.setHeadImgFile(headImgUrl);
								// Persists the merged info before the avatar download so the
								// stored record already names the file.
								setUserInfo(context, userInfo);
								final String headImgFile = userInfo.getHeadImgFile();
								if (headImgFile != null && !"".equals(headImgFile)) {
									// 下载头像
									DownloadFileRunnable runnable = new DownloadFileRunnable(context,
											new Handler());
									// The avatar is fetched as a private file under the current
									// device, keyed by the member's phone.
									runnable.setParams(BearApplication.deviceId, userInfo.getPhone(), headImgFile, "0", FileEnum.PRIVATEFILE);
									// Saves the downloaded avatar into the shared image folder.
									runnable.setPrifixPath(Config.imagePath);
									EventHandlingPoolUtils.newInstance().execute(runnable);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			accountInfoTask.execute();
		}
	}

	private void setUserInfo(Context context, UserInfo info) {
		LogUtils.wtf("setUserInfo", "userInfo:"+info.toString());
		// The local record is keyed by phone plus a fixed domain suffix, built from the phone
		// reset in getUserInfo.
		String account = info.getPhone() + "@zendatro.com.cn";
		UserInfoManager.Builder builder = new UserInfoManager.Builder(context);
		UserInfoManager build = builder.build();
		boolean isUserInfoExist = build.isUserInfoExist(account);
		// A separate manager carries the new info; the existence check above decides between
		// update and insert.
		UserInfoManager userInfoManager = new UserInfoManager.Builder(
				context).build().setUserInfo(info);
		if (isUserInfoExist) { //信息本地已存在，则更新；不存在，则插入
			userInfoManager.update(account);
		} else {
			userInfoManager.insert(account);
		}
	}
	@Override
	public void onFinish(Context context) {
		LogUtils.e("onFinish", ".................................................."+"");
			// After the stored devices are read, the device list is fetched again from the
			// network.
			new GetDevIDList(context, null, true).execute();
	}

	@Override
	public void onReading(Device device) {
		String pid = device.getDevice_id();
		// Rows for ids already recorded are ignored, so a device seen earlier keeps its map entry
		// and listener state.
		if (!pidList.contains(pid)) {
			// 记录设备支持类型到application里
			BearApplication.getInstance().setDeviceSupport(pid, PidJudgeUtils.getSupport(pid));
			pidList.add(pid);
			deviceMap.put(pid, device);
			LogUtils.e("onReading", device.toString() + "");
			// 当前设备读取好了，通知监听
			if (BearApplication.deviceId.equals(pid) && devInfoListener != null) {
				// Notifies only for the currently selected device, as the download callback does.
				devInfoListener.downLoadDevInfoDone();
			}
		}
	}

}
