/*
 * Collects an award target and heart totals for one pid from two server sources, picks one, and
 * passes it to a callback. doInBackground fetches the normal source (getAwardTarget plus
 * getBonusStat) and the sim source (getAwardInfo), each as an array of total, count, target and
 * status. It records in chosenSource which array it returned. onPostExecute reads that field and,
 * when the sim result was chosen, uploads its values to the normal endpoints on a new thread
 * before calling the callback. setOnGetAwardInfo must be called before execute, since the callback
 * is invoked without a null check.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zendatro.API.CSSResult;

import org.json.JSONException;
import org.json.JSONObject;

public class GetAwardByAllTask extends AsyncTask<String, Void, Object[]> {
	private Context mContext;
	private String mPid;
	private OnGetAllAwardInfoCallBack mCallBack;
	/**
	 * heartTotal, count and awardStr are only forwarded as parameters of the sim request.
	 */
	private float heartTotal;
	private float count;
	private String awardStr;
	private int chosenSource;

	public GetAwardByAllTask(Context context, String pid, float heartTotal, float count, String awardStr) {
		mContext = context;
		mPid = pid;
		this.heartTotal = heartTotal;
		this.count = count;
		this.awardStr = awardStr;
	}

	@Override
	protected Object[] doInBackground(String... params) {
		// Both requests run one after the other on the worker thread. Each array holds a Float
		// total, a Float count, a String target and a Float status at indexes 0 to 3.
		Object[] normalAwardInfo = getNormalAwardInfo();
		Object[] simAwardInfo = getSimAwardInfo();
		boolean normalTarget = TextUtils.isEmpty((String) normalAwardInfo[2]);// 标识是否有获取到目标字符串，如果没获取到，表示之前没设置过目标
		boolean simTarget = TextUtils.isEmpty((String) simAwardInfo[2]);

		boolean normalTotal = ((Float) normalAwardInfo[0]) < 1;
		boolean simTotal = ((Float) simAwardInfo[0]) < 1;

		boolean normapCurrent = ((Float) normalAwardInfo[1]) < 1;
		boolean simCurrent = ((Float) simAwardInfo[1]) < 1;
		// chosenSource is 1 when the normal result is chosen and 2 when the sim result is chosen; 2
		// makes onPostExecute copy the sim values to the normal endpoints. An empty target means
		// none was set, and a total or count below 1 counts as unset.
		chosenSource = -1;
		if (normalTarget && simTarget) {// 都为空，表示之前没设置过目标
			chosenSource = 1;
		} else if (normalTarget && !simTarget) {// 第一种获取不到
			chosenSource = 2;
			return simAwardInfo;
		} else if (!normalTarget && simTarget) {// 第二种获取不到
			chosenSource = 1;
			return normalAwardInfo;
		} else if (!normalTarget && !simTarget) {
			if (!((String) normalAwardInfo[2]).equals(simAwardInfo[2])) {// 设置进去的目标不需要比较上下界进行判断
				chosenSource = 1;
				return normalAwardInfo;
			} else {
				// 判断上下界

				if (normalTotal && simTotal) {
					chosenSource = 1;
					return normalAwardInfo;
				} else if (!normalTotal && simTotal) {
					chosenSource = 1;
					return normalAwardInfo;
				} else if (normalTotal && !simTotal) {
					chosenSource = 2;
					return simAwardInfo;
				} else if (!normalTotal && !simTotal) {
					// When both totals are at least 1, differing totals keep the normal result,
					// and only equal totals go on to compare counts.
					if (((Float) normalAwardInfo[0]) - ((Float) simAwardInfo[0]) == 0) {
						if (normapCurrent && simCurrent) {
							chosenSource = 1;
							return normalAwardInfo;
						} else if (!normapCurrent && simCurrent) {
							chosenSource = 1;
							return normalAwardInfo;
						} else if (normapCurrent && !simCurrent) {
							chosenSource = 2;
							return simAwardInfo;
						} else if (!normapCurrent && !simCurrent) {
							// Ties on count go to sim. For example, normal 10/3 against sim 10/5
							// gives 3-5=-2, which is not above 0, so sim is returned with
							// chosenSource 2.
							if (((Float) normalAwardInfo[1]) - ((Float) simAwardInfo[1]) > 0) {// 表示普通的比别的要大，发普通的信息
								chosenSource = 1;
								return normalAwardInfo;
							} else {// 反之
								chosenSource = 2;
								return simAwardInfo;
							}
						}
					} else {
						chosenSource = 1;
						return normalAwardInfo;
					}
				}
			}
		}
		
		// Reached only when both targets are empty, since every other branch returns; chosenSource
		// was already 1 there.
		chosenSource=1;
		return normalAwardInfo;
	}

	@Override
	protected void onPostExecute(final Object[] result) {
		// The status arrives as a Float and is narrowed to int through float.
		final int status= (int) ((float) (Float) result[3]);
		final float total=(Float) result[0];
		// The upload truncates the total, so 12.7 hearts are sent to setBonusTop as 12.
		final int topHeart=(int) total;
		if(chosenSource==1){
			
		}else if(chosenSource==2){
			// 上传最新目标
			new Thread(new Runnable() {
				@Override
				public void run() {
					HttpUtils.newInstance(mContext).setBonusTop(mPid, topHeart);
					HttpUtils.newInstance(mContext).setAwardTarget(mPid, "", (String)result[2]);
					HttpUtils.newInstance(mContext).setAwardInfo(mPid,total, (Float)result[1],(String)result[2]);
				}
			}).start();
		}
		// The callback runs right away on the UI thread and does not wait for the upload thread.
		mCallBack.getAwardAllInfo(status, (String) result[2], total, (Float)result[1]);
	}

	private Object[] getSimAwardInfo() {
		Object[] os = new Object[4];
		CSSResult<Integer, byte[]> awardInfo = HttpUtils.newInstance(mContext).getAwardInfo(mPid, heartTotal, count, awardStr);
		int status_int = awardInfo.getStatus();
		Float status = Float.valueOf(status_int);
		// The status is boxed as a Float and compared to 200 by unboxing.
		if (status == 200) {
			byte[] resp = awardInfo.getResp();
			String json = new String(resp);
			try {
				JSONObject jsonObj = new JSONObject(json);
				if (jsonObj.has("total")) {
					// An empty or missing "total" or "count" becomes 0f, which the selection
					// treats as unset.
					String total = jsonObj.optString("total");
					if (!"".equals(total) && total != null)
						os[0] = Float.valueOf(total);
					else
						os[0] = 0f;
				} else
					os[0] = 0f;

				if (jsonObj.has("count")) {
					String count = jsonObj.optString("count");
					if (!"".equals(count) && count != null) {
						os[1] = Float.valueOf(count);
					} else {
						os[1] = 0f;
					}
				} else {
					os[1] = 0f;
				}

				// This source prefers "award" over "tar", the reverse of the order in
				// getNormalTarget.
				if (jsonObj.has("award")) {
					os[2] = jsonObj.optString("award");
				} else if (jsonObj.has("tar")) {
					os[2] = jsonObj.optString("tar");
				} else {
					os[2] = "";
				}
				os[3] = status;
			} catch (JSONException e) {
				e.printStackTrace();
				// A parse failure or a non-200 status yields zeros and an empty target, but the
				// real status is kept.
				os = new Object[] { 0f, 0f, "", status };
			}
		} else {
			os = new Object[] { 0f, 0f, "", status };
		}
		return os;
	}

	private Object[] getNormalAwardInfo() {
		Object[] bounds = new Object[4];
		String normalTarget = getNormalTarget();
		float[] normalBounds = getNormalBounds();
		// Slot 3 takes the bonus-stat status; the target request's own status is not carried.
		bounds[0] = normalBounds[0];
		bounds[1] = normalBounds[1];
		bounds[2] = normalTarget;
		bounds[3] = normalBounds[2];
		return bounds;
	}

	private String getNormalTarget() {
		CSSResult<Integer, byte[]> awardTarget = HttpUtils.newInstance(mContext).getAwardTarget(mPid, "");
		int state = awardTarget.getStatus();
		// Stays "" on a non-200 status, a parse error, or when neither key exists, which
		// doInBackground treats as no target set.
		String tar = "";
		if (state == 200) {
			byte[] resp = awardTarget.getResp();
			String body = new String(resp);
			try {
				if (!"".equals(body) || body != null) {
					JSONObject jsonObj = new JSONObject(body);
					if (jsonObj.has("tar")) {
						tar = jsonObj.getString("tar");
					} else if (jsonObj.has("award")) {
						tar = jsonObj.getString("award");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tar;
	}

	private float[] getNormalBounds() {
		float[] bounds = new float[3];
		float total = 0;
		float current = 0;
		CSSResult<Integer, String> bonusStat = HttpUtils.newInstance(mContext).getBonusStat(mPid);
		int status = bonusStat.getStatus();
		if (status == 200) {
			String json = bonusStat.getResp();
			try {
				JSONObject jsonObject = new JSONObject(json);
				// Missing "top" or "cur" keys leave 0, which the selection treats as below 1. The
				// HTTP status is stored as a float in slot 2.
				if (jsonObject.has("top")) {
					total = (float) jsonObject.getDouble("top");
				}
				if (jsonObject.has("cur")) {
					current = (float) jsonObject.getDouble("cur");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		bounds[0] = total;
		bounds[1] = current;
		bounds[2] = status;
		return bounds;
	}

	public void setOnGetAwardInfo(OnGetAllAwardInfoCallBack callBack) {
		mCallBack = callBack;
	}

	public interface OnGetAllAwardInfoCallBack {
		public void getAwardAllInfo(int state, String awardTarget, float total, float count);
	}

}
