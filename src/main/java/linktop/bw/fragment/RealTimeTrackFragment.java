/*
 * Shows a watch's reported positions on an AMap map and lets the user start one-off location,
 * repeated location and listening commands for it. A command button sets the static isStartCmd
 * guard and runs IsCMDLondConn, whose getState callback picks a route: a live TCP channel starts
 * CmdWatchedFirst directly, otherwise an SMS or phone-call dialog is offered. Command workers
 * report back through handler with message codes, and location results become markers via
 * addMarker, which also starts a GeoTask reverse-geocode that refreshes the open info window.
 * rttfstop, set in onPause and cleared in onStart and onResume, makes most handler results skip
 * map and toast work while the screen is paused. The phone's own position comes from an
 * AMapLocationClient started when the map activates this location source, and its last fix is
 * saved on destroy to place the camera next time.
 */
package linktop.bw.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.example.kidproject.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import linktop.bw.activity.BearApplication;
import linktop.bw.activity.MainActivity;
import linktop.bw.broadcast.NetWorkConnectionStateReceiver;
import linktop.bw.uis.BaseDialog;
import linktop.bw.uis.ToastUtil;

import utils.cmd.CmdWatchedFirst;
import utils.cmd.CmdWatchedFirstSms;
import utils.cmd.CmdWatcherFirstSms;
import utils.cmd.IsCMDLondConn;
import utils.common.AudioUtils;
import utils.common.Config;
import utils.common.ConvertUtil;
import utils.common.GpsCorrect;
import utils.common.LogUtils;
import utils.common.PidJudgeUtils;
import utils.common.SPUtils;
import utils.common.SimCodeUtil;
import utils.common.TelUtils;
import utils.objects.LocBean;
import utils.objects.ProfileBean;
import utils.objects.TimeLineBean;

/**
 * 实时轨迹
 * 
 */
@SuppressLint("HandlerLeak")
public class RealTimeTrackFragment extends BaseFragment implements View.OnClickListener, AMap.OnMapClickListener, AMap.OnMarkerClickListener,
		AMap.OnInfoWindowClickListener, GeocodeSearch.OnGeocodeSearchListener, AMap.InfoWindowAdapter, LocationSource, AMapLocationListener, IsCMDLondConn.onTcpState {

	public static final String TAG = "RealTimeTrackFragment";

	public static String cmdNormalLoc = "normal_loc";
	public static String cmdUrgentLoc = "urgent_loc";
	public static String cmdRecord = "record";

	/**
	 * Selectors for showNotifyDialog: TYPE_CALL_PHONE builds the dial-the-watch variant,
	 * TYPE_SEND_SMS the SMS-command variant.
	 */
	private static final int TYPE_CALL_PHONE = 1111;
	private static final int TYPE_SEND_SMS = 2222;
	private MainActivity mainActivity;
	private MapView mapView;
	private AMap aMap;
	/** 粗略矫正算法 */
	private GpsCorrect gpsChange;

	/** 存储地址 */
	private LinkedHashMap<Marker, LocBean> mapMakerInfos = new LinkedHashMap<Marker, LocBean>();
	/** marker选中窗口显示 */
	private Marker marker_show = null;

	/** infowindow view begin **/
	private View play_record;
	/**
	 * The info window views are rebound by initInfoWindow each time getInfoContents inflates a new
	 * window, so these fields always point at the most recently built window.
	 */
	private TextView info_address;
	private TextView info_time;
	private TextView info_b;
	private TextView info_s_c;
	private TextView info_s_s;
	private ImageView s_f;
	private ImageView img_battery;
	/**
	 * Set by setInfo2Window from the location source; for a source other than 1 to 4 it keeps the
	 * icon of the previous window.
	 */
	private int locIcon;
	/**
	 * Last recording path, set by a successful handler_getRec result or taken from a marker's bean
	 * when playback starts; it is the fallback file when a bean has none.
	 */
	private String recfile;

	/** animdrawable **/
	private AnimationDrawable once;
	private AnimationDrawable more;
	private AnimationDrawable listen;

	/** handler **/
	public static final int handler_getOnceLoc = 1;
	/**
	 * Message codes the command workers send through handler (it is passed to CmdWatchedFirst and
	 * CmdWatchedFirstSms); the negative codes below report failures and handleMessage switches on
	 * all of them.
	 */
	public static final int handler_getMoreLoc = 2;
	public static final int handler_getRec = 3;
	public static final int handler_getMoreLocEnd = 4;

	private final int viewOnce = R.id.view_once;
	private final int viewMore = R.id.view_more;
	private final int viewLinsten = R.id.view_linsten;
	// 操作超时
	public static final int timeout = -13;
	// 服务器请求失败
	public static final int net = -1;
	// 其他错误
	public static final int otherError = -12;
	// 手表忙
	public static final int watchIsBusy = -11;
	/** sms flag */
	public static final int smsFail = -14;
	public static final int smsSuccess = -15;
	// 录音失败
	public final int recFail = -2;
	// 录音成功
	public final int recSus = 1;

	private ImageButton callButton;
	/**
	 * True only while a recording plays; flipped by the play listener, the completion callback,
	 * stopRecord and stopPlayRecord.
	 */
	private boolean isPlaying = false;
	/**
	 * True from onPause until the next onStart or onResume; handler cases check it before touching
	 * the map or showing toasts.
	 */
	private boolean rttfstop;
	/**
	 * Static, so it is shared by every instance; onClick refuses new commands while it is true,
	 * and it is cleared by terminal handler messages, dialog buttons, the mainActivity-null paths
	 * and onDestroy.
	 */
	public static boolean isStartCmd = false;
	private View rl_cndmode_tips;
	private TextView tv_cmdmode_tips;
	/** 网络不通知提示view */
	private LinearLayout viewUnconnect;

	/**
	 * Lets other components see whether a watch command is still in flight.
	 */
	public static boolean isStartCmd() {
		return isStartCmd;
	}

	/**
	 * Handler created with the no-argument constructor, so messages run on the looper of the
	 * thread that builds the fragment. Every terminal case stops the button animations and clears
	 * isStartCmd; handler_getMoreLoc does not, so repeated results keep the guard set until
	 * handler_getMoreLocEnd arrives.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case handler_getMoreLoc :// 循环
					// Each repeated-location result adds one marker; the guard stays set for the
					// following results.
					if (!rttfstop) {
						LocBean mLoc = (LocBean) msg.obj;
						addMarker(mLoc);
					}
					break;
				case handler_getOnceLoc :// 即时
					try {
						hide();
						isStartCmd = false;
					} catch (Exception e) {
					}
					if (!rttfstop) {
						LocBean oLoc = (LocBean) msg.obj;
						addMarker(oLoc);
						// The one-off fix is cached per device through SPUtils so it can be
						// restored later.
						if (mainActivity != null) {
							// 缓存最后拿到的一次定位
							SPUtils.storeLocINFO(mainActivity.getApplicationContext(), BearApplication.deviceId, oLoc);
						}
					}
					break;
				case handler_getRec : // 录音
					try {
						hide();
						isStartCmd = false;
					} catch (Exception e) {
					}
					if (!rttfstop) {
						// arg1 carries the outcome: recFail (-2) or recSus (1); any other value
						// does nothing beyond the reset above.
						if (msg.arg1 == recFail) {// 录音文件获取失败
							LogUtils.e(TAG, "recFail");
							if (mainActivity != null) {
								mainActivity.doFailListen();
								ToastUtil.show(mainActivity, R.string.cmd_record_fail);
								// In device mode 0 a failed recording also shows the command-mode
								// tip, which hides itself after 15 seconds.
								if (SPUtils.getDevMode(getActivity(), BearApplication.deviceId) == 0) {
									hasnoTips();
								}
							}

						} else if (msg.arg1 == recSus) {// 录音文件获取成功
							// The success bundle carries the file path under "uri" and the
							// position under "locBean"; the path is attached to the bean so its
							// info window offers playback.
							recfile = msg.getData().getString("uri");
							LocBean locBean = (LocBean) msg.getData().getSerializable("locBean");
							if (locBean != null && recfile != null) {
								locBean.setRecordFile(recfile);
								addMarker(locBean);
							} else {
								// Without an activity the break leaves the switch at once,
								// skipping the log line below.
								if (mainActivity == null) {
									break;
								}
								ToastUtil.show(mainActivity, R.string.otherError);
							}
							LogUtils.e(TAG, "recfile= " + recfile);
						}
					}
					break;
				case smsSuccess :
					if (!rttfstop && mainActivity != null) {
						ToastUtil.show(mainActivity, R.string.smssuccess);
					}
					break;
				case smsFail :
					try {
						hide();
						isStartCmd = false;
					} catch (Exception e) {
					}
					if (!rttfstop && mainActivity != null) {
						ToastUtil.show(mainActivity, R.string.smsfail);
					}
					break;
				case timeout :
					try {
						hide();
						isStartCmd = false;
					} catch (Exception e) {
					}
					// Timeouts show the tip in device mode 1, whereas a recording failure shows it
					// in mode 0.
					if (SPUtils.getDevMode(getActivity(), BearApplication.deviceId) == 1) {
						hasnoTips();
					}
					if (!rttfstop && mainActivity != null) {
						ToastUtil.show(mainActivity, R.string.timeout1);
					}
					break;
				case otherError :
					try {
						hide();
						isStartCmd = false;
					} catch (Exception e) {
					}
					break;
				case watchIsBusy :
					try {
						hide();
						isStartCmd = false;
					} catch (Exception e) {
					}
					if (!rttfstop && mainActivity != null) {
						ToastUtil.show(mainActivity, R.string.watchbusy);
					}
					break;
				case net :
					try {
						hide();
						isStartCmd = false;
					} catch (Exception e) {
					}
					if (!rttfstop) {
						ToastUtil.show(mainActivity, R.string.netError1);
						if (SPUtils.getDevMode(getActivity(), BearApplication.deviceId) == 1) {
							hasnoTips();
						}
					}
					break;
				// Posted by the delayed runnable in hasnoTips when the activity is gone; it hides
				// the tip banner directly.
				case -99999 :
					tv_cmdmode_tips.setText("");
					rl_cndmode_tips.setVisibility(View.GONE);
					break;
				case handler_getMoreLocEnd :
					try {
						isStartCmd = false;
						hide();
					} catch (Exception e) {
					}
					break;
				// This code hides the animations and shows the R.string.nomoney toast without
				// checking rttfstop.
				case -88888 :
					try {
						hide();
						isStartCmd = false;
					} catch (Exception e) {
					}
					ToastUtil.show(mainActivity, R.string.nomoney);
					break;
			}
		}
	};

	/**
	 * mInitLocBean must be set before onCreateView runs for it to be drawn as the first marker.
	 */
	public LocBean getmInitLocBean() {
		return mInitLocBean;
	}

	public void setmInitLocBean(LocBean mInitLocBean) {
		this.mInitLocBean = mInitLocBean;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast requires the host to be MainActivity; any other host throws ClassCastException
		// here.
		mainActivity = (MainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mLayout = inflater.inflate(R.layout.layout_realtime, container, false);
		gpsChange = new GpsCorrect();
		mapView = (MapView) mLayout.findViewById(R.id.map);
		// MapView needs its lifecycle forwarded: onCreate here before initMap calls getMap, then
		// onResume, onPause, onSaveInstanceState and onDestroy below.
		mapView.onCreate(savedInstanceState);
		initMap();
		viewUnconnect = (LinearLayout) mLayout.findViewById(R.id.tv_unconnect);
		// The banner starts from the static flag of NetWorkConnectionStateReceiver; later changes
		// arrive through setInternetConnectState.
		setInternetConnectState(NetWorkConnectionStateReceiver.connect);
		viewUnconnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intent = new Intent();
					// SDK levels above 10 use the generic wireless settings action, older ones an
					// explicit settings component; if either launch throws, the settings app's
					// launch intent is tried, and a failure there is ignored.
					if (android.os.Build.VERSION.SDK_INT > 10) {
						intent.setAction(Settings.ACTION_WIRELESS_SETTINGS);
					} else {
						ComponentName component = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
						intent.setComponent(component);
						intent.setAction("android.intent.action.VIEW");
					}
					mainActivity.startActivity(intent);
				} catch (Exception e) {
					try {
						Intent in = mainActivity.getPackageManager().getLaunchIntentForPackage("com.android.settings");
						mainActivity.startActivity(in);
					} catch (Exception e1) {
					}
				}
			}
		});
		mLayout.findViewById(R.id.view_once).setOnClickListener(this);
		mLayout.findViewById(R.id.view_more).setOnClickListener(this);
		mLayout.findViewById(R.id.view_linsten).setOnClickListener(this);
		// initAnimDrawble also binds the tip views, so it must run before initCallButton, whose
		// isShowOrHideTips writes to rl_cndmode_tips.
		initAnimDrawble(mLayout);
		callButton = (ImageButton) mLayout.findViewById(R.id.call);
		callButton.setOnClickListener(this);
		initCallButton();
		LogUtils.e(TAG, "mInitLocBean" + mInitLocBean);
		// A preset position is drawn as soon as the map exists.
		if (mInitLocBean != null) {
			addMarker(mInitLocBean);
		}
		return mLayout;
	}

	private void initAnimDrawble(View mLayout) {
		ImageView imageView1 = (ImageView) mLayout.findViewById(R.id.imageView1);
		// The casts require the layout images to hold AnimationDrawables; each one is stopped on
		// frame 0 so the buttons start idle.
		once = (AnimationDrawable) imageView1.getDrawable();
		ImageView imageView2 = (ImageView) mLayout.findViewById(R.id.imageView2);
		more = (AnimationDrawable) imageView2.getDrawable();
		ImageView imageView3 = (ImageView) mLayout.findViewById(R.id.imageView3);
		listen = (AnimationDrawable) imageView3.getDrawable();
		once.stop();
		once.selectDrawable(0);
		more.stop();
		more.selectDrawable(0);
		listen.stop();
		listen.selectDrawable(0);

		rl_cndmode_tips = mLayout.findViewById(R.id.rl_cndmode_tips);
		tv_cmdmode_tips = (TextView) mLayout.findViewById(R.id.tv_cmdmode_tips);
		View btn_close = mLayout.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_cmdmode_tips.setText("");
				rl_cndmode_tips.setVisibility(View.GONE);
				// Besides hiding the banner, the close button records the dismissal for the
				// current device through SPUtils.
				SPUtils.usercloseTips(getActivity(), BearApplication.deviceId);
			}
		});
	}

	/**
	 * Shows the no-command tip with no timeout; it stays until closed or hidden by
	 * isShowOrHideTips.
	 */
	public void hasnocmdTips() {
		tv_cmdmode_tips.setText(getActivity().getString(R.string.cmd_mode_tcp_nocmd_tips));
		rl_cndmode_tips.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the command tip and hides it after 15000 ms; if the activity is gone by then it falls
	 * back to the -99999 message. onStop clears the handler, which also drops this pending hide.
	 */
	public void hasnoTips() {
		tv_cmdmode_tips.setText(getActivity().getString(R.string.cmd_mode_tcp_cmd_tips));
		rl_cndmode_tips.setVisibility(View.VISIBLE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tv_cmdmode_tips.setText("");
							rl_cndmode_tips.setVisibility(View.GONE);
						}
					});
				} else {
					if (handler != null) {
						handler.sendEmptyMessage(-99999);
					}
				}
			}
		}, 15000);
	}

	/**
	 * Copies the map entries into a list to reach the last one; because mapMakerInfos is a
	 * LinkedHashMap, that is the most recently added marker. It tags that bean as "record_loc"
	 * and, only if it has no file yet, sets Config.audioPath plus the timeline ref. An empty map
	 * changes nothing; the new values show the next time the window is built.
	 */
	public void reflashREC(TimeLineBean tlbean) {
		if (mapMakerInfos != null && mapMakerInfos.size() > 0) {
			ArrayList<LocBean> beans = new ArrayList<LocBean>();
			Iterator<Map.Entry<Marker, LocBean>> iter = mapMakerInfos.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Marker, LocBean> entry = iter.next();
				beans.add(entry.getValue());
			}
			LocBean locBean = beans.get(beans.size() - 1);
			locBean.cmd = "record_loc";
			if (locBean.getRecordFile() == null) {
				String recordFile = Config.audioPath + tlbean.getRef();
				LogUtils.wtf("nmb", "recordFile:" + recordFile);
				locBean.setRecordFile(recordFile);
			}
		}

	}

	/**
	 * Refreshes the tips and the app's SIM code, then shows the call button only for devices where
	 * isAnHuiTel is false and simCode has exactly 11 characters; for example a 10-character code
	 * hides it.
	 */
	public void initCallButton() {
		isShowOrHideTips();
		SimCodeUtil.instance().modifyApplicationSimCode();
		if (PidJudgeUtils.isAnHuiTel(BearApplication.deviceId)) {
			callButton.setVisibility(View.GONE);
		} else {
			String tel = BearApplication.simCode;
			if (tel != null && !"".equals(tel)) {
				if (tel.length() == 11) {
					callButton.setVisibility(View.VISIBLE);
				} else {
					callButton.setVisibility(View.GONE);
				}
			} else {
				callButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Runs only while aMap is null, so listeners are wired once per map; initLoaction(true) first
	 * moves the camera to the cached position.
	 */
	private void initMap() {
		if (aMap == null) {
			aMap = mapView.getMap();
			aMap.setOnMapClickListener(this);
			aMap.setOnMarkerClickListener(this);
			aMap.setOnInfoWindowClickListener(this);
			aMap.getUiSettings().setZoomControlsEnabled(false);
			initLoaction(true);
		}
	}

	/**
	 * Reads the float preferences written by storeLocation; if either is 0 there is no cache and
	 * the camera stays put, otherwise it moves there at zoom 13. Registering this as
	 * LocationSource with the location layer on makes the map call activate.
	 */
	public void initLoaction(boolean locationCashe) {
		if (aMap != null) {
			if (locationCashe) {
				double lat = 0;
				double lon = 0;
				try {
					lat = ((Float) SPUtils.get(mainActivity, "location_lat", 0.0f)).floatValue();
					lon = ((Float) SPUtils.get(mainActivity, "location_lon", 0.0f)).floatValue();
				} catch (Exception e) {
				}
				if (0 != lat && 0 != lon) {
					LatLng latLng = new LatLng(lat, lon);
					aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
				}
			}
			aMap.setLocationSource(this);// 设置定位监听
			aMap.getUiSettings().setMyLocationButtonEnabled(true);// 设置默认定位按钮是否显示
			aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位,false表示隐藏定位层并不可触发定位
			aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
		}
	}

	/**
	 * Beans already geocoded (isSearch set by GeoTask) are not looked up again.
	 */
	private void searchAddress(Marker maker, LocBean loc) {
		if (!loc.isSearch()) {
			GeoTask geoTask = new GeoTask(maker, loc);
			geoTask.execute();
		}
	}

	public void resetView(LocBean bean) {
		if (aMap != null) {
			addMarker(bean);
		}
	}

	/**
	 * Clears every overlay on the map, including markers and the accuracy circle; mapMakerInfos
	 * keeps its entries.
	 */
	public void cleanMarker() {
		if (aMap != null) {
			aMap.clear();
		}
	}

	@Override
	public void onClick(View v) {
		if (isStartCmd) {
			if (mainActivity != null) {
				ToastUtil.show(mainActivity, "手表正在执行命令,请稍候");
			}
			return;
		}
		int viewID = v.getId();
		if (viewID == R.id.call) {
			showNotifyCallDialog();
		} else if (viewID == R.id.view_once || viewID == R.id.view_more || viewID == R.id.view_linsten) {
			isStartCmd = true;
			new IsCMDLondConn(getActivity(), BearApplication.deviceId, this).execute(viewID);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		LogUtils.e(TAG, "onMarkerClick");
		if (marker.isInfoWindowShown()) {
			marker.hideInfoWindow();
		} else {
			marker.showInfoWindow();
			marker_show = marker;
		}
		return true;
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		LogUtils.e(TAG, "onInfoWindowClick");
		marker.hideInfoWindow();
	}

	@Override
	public void onMapClick(LatLng latlng) {
		if (marker_show != null) {
			marker_show.hideInfoWindow();
		}
	}

	/**
	 * Addresses are fetched synchronously in GeoTask, so both search callbacks are left empty.
	 */
	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {

	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

	}

	@SuppressLint("InflateParams")
	@Override
	public View getInfoContents(Marker marker) {
		View infoContent = null;
		if (mainActivity != null) {
			infoContent = mainActivity.getLayoutInflater().inflate(R.layout.custom_info_window, null);
			initInfoWindow(infoContent, marker);
		}
		return infoContent;
	}

	private void initInfoWindow(View view, Marker marker) {
		play_record = view.findViewById(R.id.play_record);
		info_address = (TextView) view.findViewById(R.id.info_address);
		info_time = (TextView) view.findViewById(R.id.info_time);
		info_b = (TextView) view.findViewById(R.id.info_b);
		info_s_c = (TextView) view.findViewById(R.id.info_s_c);
		info_s_s = (TextView) view.findViewById(R.id.info_s_s);
		s_f = (ImageView) view.findViewById(R.id.s_f);
		img_battery = (ImageView) view.findViewById(R.id.img_battery);
		view.findViewById(R.id.view_line).setVisibility(View.VISIBLE);
		// The marker is the key into mapMakerInfos, so addMarker must store the bean before the
		// window is first shown.
		LocBean locBean = mapMakerInfos.get(marker);
		setInfo2Window(locBean);
	}

	/**
	 * Fills the window from the bean: battery icon (for example 85 gives battery5, 55 gives
	 * battery3, 25 gives battery1), source label and icon, accuracy text, an accuracy circle, the
	 * playback control for recordings and the report time.
	 */
	private void setInfo2Window(final LocBean bean) {
		// 地址
		info_address.setText("" + bean.getAddress());
		// 电池电量
		int db_battery = 0;
		if (bean.battery > 90) {
			db_battery = R.drawable.ic_marker_battery5;
		} else if (bean.battery <= 90 && bean.battery >= 70) {
			db_battery = R.drawable.ic_marker_battery5;
		} else if (bean.battery <= 70 && bean.battery >= 40) {
			db_battery = R.drawable.ic_marker_battery3;
		} else if (bean.battery <= 39 && bean.battery >= 20) {
			db_battery = R.drawable.ic_marker_battery1;
		} else if (bean.battery <= 19) {
			db_battery = R.drawable.ic_marker_battery1;
		}
		// Half the reported range truncated down to a multiple of 10: a range of 137 gives 68.5,
		// cast to 68, then 6 times 10 = 60. GPS fixes (source 1) are then fixed at 10 and source 4
		// at 500.
		int range = (int) (bean.range * 0.5) / 10 * 10;
		switch (bean.from) {
			case 1 :
				range = 10;
				info_s_c.setText(R.string.gps_loc);
				locIcon = R.drawable.ic_marker_gps;
				break;
			case 2 :
				info_s_c.setText(R.string.wifi_loc);
				locIcon = R.drawable.ic_marker_wifi;
				break;
			case 3 :
				info_s_c.setText(R.string.mix_loc);
				locIcon = R.drawable.ic_marker_mix;
				break;
			case 4 :
				range = 500;
				info_s_c.setText(R.string.cdma_loc);
				locIcon = R.drawable.ic_marker_cdma;
				break;
		}
		// The formatted accuracy uses the adjusted range, and addCircle also animates the camera
		// to fit it.
		String locAccuracy = String.format(getString(R.string.loc_accuracy), range);
		info_s_s.setText(locAccuracy);
		addCircle(range, new LatLng(bean.getLatitude(), bean.getLongitude()));
		play_record.setClickable(false);
		info_b.setText(" " + bean.battery + "%");
		img_battery.setImageResource(db_battery);
		s_f.setImageResource(locIcon);
		s_f.setClickable(false);
		// 是否是录音
		if ("record_loc".equals(bean.getCmd())&&( bean.getToken() != null || bean.getRecordFile() != null)) {
			if (bean.isIsplayed()) {
				s_f.setImageResource(R.drawable.anim_play_2);
			} else {
				s_f.setImageResource(R.drawable.img_audio_ready);
			}

			info_s_c.setText(R.string.cmd_record_success);
			play_record.setClickable(true);

			play_record.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mainActivity != null) {
						// The tap swaps in the anim_play drawable and plays the bean's file,
						// falling back to recfile; with no file at all the animation is stopped at
						// once. A tap while playing stops playback through stopPlayRecord.
						s_f.setImageResource(R.drawable.anim_play);
						recordAnimDra = (AnimationDrawable) s_f.getDrawable();
						if (!isPlaying) {
							recordAnimDra.start();
							String recordFile = bean.getRecordFile();
							if (recordFile != null) {
								recfile = recordFile;
							}
							if (recfile == null) {
								recordAnimDra.stop();
							} else {
								AudioUtils.newIntance().playAudio(mainActivity, recfile);
								isPlaying = true;
								bean.setIsplayed(true);
								// On completion the player is released, the icon returns to the
								// played state and isPlaying is cleared so the next tap plays
								// again.
								AudioUtils.mediaplayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										mp.release();
										if (recordAnimDra != null) {
											recordAnimDra.stop();
										}
										s_f.setImageResource(R.drawable.anim_play_2);
										isPlaying = false;
									}
								});
							}
						} else {
							stopPlayRecord();
						}
					}
				}
			});
		}
		// 上报时间
		info_time.setText("" + ConvertUtil.convertToT(bean.getTimestamp()));
	}

	// 暂时不使用
	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null makes the map draw its default frame around getInfoContents.
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Forwarded so MapView keeps its own state across recreation.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("realtimetrack");
		// Cleared again after a pause without a stop (a dialog over the screen); onPause sets it.
		rttfstop = false;
		mapView.onResume();
		LogUtils.e(TAG, "onResume");
		initCallButton();
	}

	public void isShowOrHideTips() {
		// Does nothing while paused, without an activity or without a device id. CanDevMode -1 or
		// 2 hides the tip; otherwise the persistent tip shows only for device mode 0 when
		// SPUtils.isShowTips allows it, and is hidden in every other case.
		if ((!rttfstop) && (getActivity() != null)) {
			if (TextUtils.isEmpty(BearApplication.deviceId)) {
				return;
			} else {
				if ((SPUtils.getCanDevMode(getActivity(), BearApplication.deviceId) == -1)
						|| (SPUtils.getCanDevMode(getActivity(), BearApplication.deviceId) == 2)) {
					rl_cndmode_tips.setVisibility(View.GONE);
					tv_cmdmode_tips.setText("");
					return;
				}
			}
			boolean devModeZero;
			if (SPUtils.getDevMode(getActivity(), BearApplication.deviceId) == 0) {
				devModeZero = true;
			} else {
				devModeZero = false;
			}
			boolean showTips = SPUtils.isShowTips(getActivity(), BearApplication.deviceId);
			if (devModeZero && showTips) {
				hasnocmdTips();
			} else {
				rl_cndmode_tips.setVisibility(View.GONE);
				tv_cmdmode_tips.setText("");
			}
		}
	}

	/*
	 * @see android.support.v4.app.Fragment#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The info window adapter is set again on every start, since aMap survives while the view
		// does.
		rttfstop = false;
		if (aMap != null) {
			aMap.setInfoWindowAdapter(this);
		}
		LogUtils.e(TAG, "onStart");
	}

	/*
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		// rttfstop is set first so results arriving during shutdown skip UI work; then location
		// updates and any playback stop.
		rttfstop = true;
		MobclickAgent.onPageEnd("realtimetrackfragment");
		mapView.onPause();
		stopLocation();
		stopRecord();
		LogUtils.e(TAG, "onPause");
	}

	/*
	 * @see android.support.v4.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Drops queued messages and delayed runnables such as the tip hide and the camera
		// re-check; messages posted after this still arrive.
		handler.removeCallbacksAndMessages(null);
		LogUtils.e(TAG, "onStop");
	}

	/*
	 * @see android.support.v4.app.Fragment#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		// The phone's last fix is saved before the map is cleared; isStartCmd is reset because,
		// being static, it would otherwise outlive this fragment.
		storeLocation();
		if (aMap != null) {
			aMap.clear();
			aMap = null;
		}
		mapView.onDestroy();
		if (null != mlocationClient) {
			mlocationClient.onDestroy();
		}
		isStartCmd = false;
		LogUtils.e(TAG, "onDestroy");
	}

	/**
	 * Saved as floats under the keys initLoaction reads back for the first camera position.
	 */
	private void storeLocation() {
		if (currALocation != null) {
			float latitude = (float) currALocation.getLatitude();
			float longitude = (float) currALocation.getLongitude();
			SPUtils.put(mainActivity, "location_lat", latitude);
			SPUtils.put(mainActivity, "location_lon", longitude);
		}
	}

	/*
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		LogUtils.e(TAG, "onDestroyView");
	}

	/**
	 * Used on pause: calls stop() on the shared player, whereas stopPlayRecord calls release();
	 * both reset the icon and only act while playing.
	 */
	public void stopRecord() {
		if (isPlaying) {
			if (recordAnimDra != null) {
				recordAnimDra.stop();
			}
			s_f.setImageResource(R.drawable.anim_play_2);
			AudioUtils.mediaplayer().stop();
			isPlaying = !isPlaying;
		}
	}

	/**
	 * A running animation is restarted from frame 0; an idle one simply starts.
	 */
	private void show(AnimationDrawable anim) {
		if (anim != null && anim.isRunning()) {
			anim.stop();
			anim.selectDrawable(0);
			anim.start();
		} else {
			anim.start();
		}
	}

	/**
	 * Stops whichever of the three button animations is running and rewinds it to frame 0.
	 */
	public void hide() {
		if (once != null && once.isRunning()) {
			once.stop();
			once.selectDrawable(0);
		}
		if (more != null && more.isRunning()) {
			more.stop();
			more.selectDrawable(0);
		}
		if (listen != null && listen.isRunning()) {
			listen.stop();
			listen.selectDrawable(0);
		}
	}

	// 移动中心点
	private void animateCamera(final LocBean bean, final int range, final boolean check) {
		// Zoom 17, or 16 when the range exceeds 400 (a range of 600 gives 16). With check set,
		// after 1500 ms the zoom is re-read and, if it ended below 16, the move is repeated once
		// with check off, which ends the recursion.
		float zoom = 17;
		if (range > 400) {
			zoom = 16;
		}
		LogUtils.e("animateCamera", "zoom:" + zoom);
		CameraUpdate changeLatLng = CameraUpdateFactory.newLatLngZoom(new LatLng(bean.latitude, bean.longitude), zoom);
		aMap.animateCamera(changeLatLng);
		if (check) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LogUtils.e("animateCamera", "check");
					if (aMap.getCameraPosition().zoom < 16) {
						LogUtils.e("animateCamera", "check - done");
						animateCamera(bean, range, false);
					}
				}
			}, 1500);
		}
	}

	/**
	 * Only one accuracy circle exists at a time; addCircle removes the previous one before
	 * drawing.
	 */
	private Circle myCircle;

	/**
	 * Radius is capped at 500 metres, so moveCamera's ranges cover every value it receives.
	 */
	private void addCircle(int radius, LatLng lat) {
		if (radius > 500) {
			radius = 500;
		}
		if (myCircle != null) {
			myCircle.remove();
		}
		CircleOptions cirOpt = new CircleOptions();
		cirOpt.center(lat);
		cirOpt.radius(radius);
		cirOpt.strokeColor(getResources().getColor(R.color.crl_stoke));
		cirOpt.fillColor(getResources().getColor(R.color.crl_fill));
		cirOpt.strokeWidth(8);
		Circle circle = aMap.addCircle(cirOpt);
		moveCamera(radius, lat);
		myCircle = circle;
	}

	/**
	 * Picks the zoom from the circle radius: under 100 gives 19, 100 to 199 gives 18, 200 to 299
	 * gives 17, 300 to 500 gives 16; for example 60 gives 19 and 250 gives 17.
	 */
	private void moveCamera(int radius, LatLng lat) {
		int zoom = 19;
		if (radius < 50) {// 级别19
			zoom = 19;
		} else if (radius >= 50 && radius < 100) {
			zoom = 19;
		} else if (radius >= 100 && radius < 200) {
			zoom = 18;
		} else if (radius >= 200 && radius < 300) {
			zoom = 17;
		} else if (radius >= 300 && radius <= 500) {
			zoom = 16;
		}
		aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lat, zoom));
	}

	/**
	 * Previous bean passed to addMarker, used to drop a repeat with the same device id and
	 * timestamp.
	 */
	private LocBean lastLocBean;

	/**
	 * A bean with the same device id and timestamp as the previous one is ignored. An unknown
	 * source (not 1 to 4) draws no marker, though it still becomes lastLocBean.
	 */
	private void addMarker(LocBean bean) {
		LogUtils.e("addMarker", "done");
		if (bean != null) {
			if (lastLocBean != null) {
				String pid = bean.getDeviceid();
				String lastPid = lastLocBean.getDeviceid();
				if (pid != null && pid.equals(lastPid) && bean.getTimestamp() == lastLocBean.getTimestamp()) {
					return;
				}
			}
			lastLocBean = bean;
			markerOption = new MarkerOptions();
			double latitude = bean.latitude;
			double longitude = bean.longitude;
			LogUtils.e("Marker", "(" + latitude + "," + longitude + ")");
			// A GPS fix arrives here already corrected (纠偏) by whoever fetched it.
			bean.setLatitude(latitude);
			bean.setLongitude(longitude);
			markerOption.position(new LatLng(latitude, longitude));
			markerOption.anchor(0.5f, 0.5f);
			markerOption.draggable(false);
			markerOption.title("" + latitude);
			markerOption.snippet("" + longitude);
			int icon = 0;
			switch (bean.from) {
				case 1 :
					icon = R.drawable.point_gps;
					break;
				case 2 :
					icon = R.drawable.point_wifi;
					break;
				case 3 :
					icon = R.drawable.point_mix;
					break;
				case 4 :
					icon = R.drawable.point_cdma;
					break;
				default :
					break;
			}
			LogUtils.e("addMarker", "icon:" + icon);
			if (icon != 0) {
				markerOption.icon(BitmapDescriptorFactory.fromResource(icon));
				Marker newMarker = aMap.addMarker(markerOption);
				animateCamera(bean, bean.range, true);
				// The bean must be stored before showInfoWindow, because showing the window calls
				// getInfoContents, which reads the bean back from mapMakerInfos.
				mapMakerInfos.put(newMarker, bean);
				newMarker.showInfoWindow();
				marker_show = newMarker;
				searchAddress(newMarker, bean);
			}
		}
	}

	/**
	 * The call variant clears the guard and dials the watch. The SMS variant starts
	 * CmdWatchedFirstSms, which reports through handler, keeps the guard set and animates the
	 * matching button. Cancel clears the guard in both.
	 */
	private void showNotifyDialog(int type, final int cmdType) {
		if (mainActivity != null) {
			final BaseDialog adMsg = new BaseDialog(mainActivity);
			adMsg.setTitle("提示");
			switch (type) {
				case TYPE_CALL_PHONE :// 电话
					adMsg.setMessage("邦邦熊将通过打电话来进行远程监听，确定打电话吗？");
					adMsg.setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							isStartCmd = false;
							callToWatch(BearApplication.simCode);
							adMsg.dismiss();
						}
					});
					break;
				case TYPE_SEND_SMS :// 短信
					adMsg.setMessage("邦邦熊将调用手机短信功能发送指令，确定发送吗？");
					adMsg.setPositiveButton("确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (mainActivity != null) {
								new CmdWatchedFirstSms(cmdType, mainActivity, handler, BearApplication.deviceId,
										mainActivity.geocodeSearch).start();
								adMsg.dismiss();
								isStartCmd = true;
								if (cmdType == R.id.view_once) {
									show(once);
								}
								if (cmdType == R.id.view_more) {
									show(more);
								}
								if (cmdType == R.id.view_linsten) {
									show(listen);
								}
							}
						}
					});

					break;

				default :
					break;
			}
			adMsg.setNegativeButton("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isStartCmd = false;
					adMsg.dismiss();
				}
			});
		}
	}

	/**
	 * The plain call dialog leaves isStartCmd untouched, matching onClick, which never sets it for
	 * the call button.
	 */
	private void showNotifyCallDialog() {
		if (mainActivity != null) {
			final BaseDialog adMsg = new BaseDialog(mainActivity);
			adMsg.setTitle("提示");
			adMsg.setMessage("邦邦熊将通过调用手机电话功能给手表拨打电话，确定拨打吗？");
			adMsg.setPositiveButton("拨打", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callToWatch(BearApplication.simCode);
					adMsg.dismiss();
				}
			});
			adMsg.setNegativeButton("取消", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					adMsg.dismiss();
				}
			});
		}
	}

	/**
	 * 遥控手表拨打电话时调用
	 * @param simCode
	 */
	private void callToWatch(String simCode) {
		// Any exception from dialling is ignored, so a failed call leaves no trace in the UI.
		if (mainActivity != null) {
			try {
				TelUtils.callToWatch(mainActivity, simCode);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Handles only reports tagged with this fragment's TAG. Delivery reports
	 * ("action_msm_delivered") are ignored; a sent report is matched by token to its
	 * CmdWatchedFirstSms in the CmdWatcherFirstSms registry and forwarded as success or failure.
	 */
	public void sendSmsResult(boolean sendSuccess, final String action, Bundle bundle) {

		if (TAG.equals(bundle.getString("tag"))) {
			if (action.equals("action_msm_delivered")) {
			} else {
				LogUtils.e(TAG, "sms send recive report    sendSuccess=" + sendSuccess);
				String token = bundle.getString("token");
				CmdWatchedFirstSms CmdWatcher = (CmdWatchedFirstSms) CmdWatcherFirstSms.Instance().getItem(token);
				if (CmdWatcher != null) {
					if (sendSuccess) {
						CmdWatcher.susccessSmsRecive();
					} else {
						CmdWatcher.failSmsRecive();
					}
				}
			}
		}

	}

	private AnimationDrawable recordAnimDra;

	/**
	 * Stops playback from the play button: the animation stops, the icon resets and the shared
	 * player is released.
	 */
	public void stopPlayRecord() {
		if (isPlaying) {
			recordAnimDra.stop();
			s_f.setImageResource(R.drawable.anim_play_2);
			AudioUtils.mediaplayer().release();
			isPlaying = !isPlaying;
		}
	}

	/** 定位相关 **/
	private OnLocationChangedListener mListener;
	/**
	 * Created in activate and destroyed and nulled in deactivate, so each activation builds a
	 * fresh client.
	 */
	private AMapLocationClient mlocationClient;
	private AMapLocationClientOption mLocationOption;
	private MarkerOptions markerOption;
	/**
	 * Latest phone fix from the location client; storeLocation saves it on destroy.
	 */
	private AMapLocation currALocation;
	private LocBean mInitLocBean;
	private MyLocationStyle mMyLoc;

	@Override
	public void activate(OnLocationChangedListener listener) {
		// The map calls this once the location layer is enabled. The client is built only if
		// absent and then requests high-accuracy fixes every 60000 ms; without an activity nothing
		// starts.
		if (mainActivity != null) {
			mListener = listener;
			if (mlocationClient == null) {
				mlocationClient = new AMapLocationClient(mainActivity);
				mLocationOption = new AMapLocationClientOption();
				// 设置定位监听
				mlocationClient.setLocationListener(this);
				// 设置为高精度定位模式
				mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
				// 设置定位间隔,单位毫秒
				mLocationOption.setInterval(60000);
				// 设置定位参数
				mlocationClient.setLocationOption(mLocationOption);
				// 按固定间隔发起定位请求，stopLocation()取消定位请求
				mlocationClient.startLocation();
			}
		}
	}

	/*
	 * @see com.amap.api.maps.LocationSource#deactivate()
	 */
	@Override
	public void deactivate() {
		// Clearing mListener also makes stopLocation a no-op until the map activates again.
		mListener = null;
		if (mlocationClient != null) {
			mlocationClient.stopLocation();
			mlocationClient.onDestroy();
		}
		mlocationClient = null;
	}

	/*
	 * @see com.amap.api.location.AMapLocationListener#onLocationChanged(com.amap.api.location.AMapLocation)
	 */
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// A 0,0 fix is dropped; only fixes with error code 0 are passed to the map's listener,
		// which draws the phone's position, after which the custom style is applied.
		currALocation = amapLocation;
		if (mainActivity != null) {
			double latitude = amapLocation.getLatitude();
			double longitude = amapLocation.getLongitude();
			if (latitude == 0 && longitude == 0) {
				return;
			}
			if (mListener != null && amapLocation != null) {
				if (amapLocation != null && amapLocation.getErrorCode() == 0) {
					mListener.onLocationChanged(amapLocation);// 显示系统小蓝点
					setMyLoc();
				}
			}
		}

	}

	/**
	 * The style is built once and reused; the "#00ffffff" colours have zero alpha, so the accuracy
	 * ring is invisible and only the icon shows.
	 */
	private void setMyLoc() {
		if (mMyLoc == null) {
			mMyLoc = new MyLocationStyle();
			mMyLoc.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_my_loacation));// 设置小蓝点的图标
			mMyLoc.radiusFillColor(Color.parseColor("#00ffffff"));
			mMyLoc.strokeColor(Color.parseColor("#00ffffff"));// 设置圆形的边框颜色
		}
		aMap.setMyLocationStyle(mMyLoc);// 设置定位蓝点的Style
	}

	/**
	 * Only deactivates while the map's listener is held, so repeated calls are harmless.
	 */
	public void stopLocation() {
		if (mListener != null) {
			deactivate();
		}
	}

	/**
	 * Before onCreateView binds viewUnconnect the call does nothing.
	 */
	public void setInternetConnectState(boolean isConnect) {
		if (viewUnconnect != null) {
			if (isConnect) {
				viewUnconnect.setVisibility(View.GONE);
			} else {
				viewUnconnect.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void getState(Integer viewId, String state) {
		// "1" means a TCP channel exists and the command goes out directly; "0" offers the SMS or
		// call dialog; "-1" and "-2" go to noTcpStateProcess, with "-2" also showing a network
		// toast. Any other value leaves isStartCmd as onClick set it.
		if (state.equals("1")) {// 如果此时tcp通道存在
			hasTcpLonc(viewId);
		} else if (state.equals("0")) { // 不存在时发送短信
			noTcpLonc(viewId);
		} else if (state.equals("-1") || state.equals("-2")) {
			if (state.equals("-2")) {
				ToastUtil.show(getActivity(), R.string.netError_check);
			}
			noTcpStateProcess(viewId);
		}
	}

	/**
	 * Without an activity the guard and animations are reset; otherwise the matching button
	 * animates and CmdWatchedFirst reports its results through handler.
	 */
	private void hasTcpLonc(Integer viewId) {

		if (mainActivity == null) {
			try {
				hide();
				isStartCmd = false;
			} catch (Exception e) {
			}
			return;
		} else {
			if (viewId == R.id.view_once) {// 即时
				show(once);
			}
			if (viewId == R.id.view_more) {// 循环
				show(more);
			}
			if (viewId == R.id.view_linsten) {// 环境监听
				show(listen);
			}
			new CmdWatchedFirst(viewId, mainActivity, handler, BearApplication.deviceId, mainActivity.geocodeSearch).start();
		}
	}

	/**
	 * Listening on an isAnHuiTel device uses a phone call; every other case offers the SMS
	 * command.
	 */
	private void noTcpLonc(Integer vId) {
		boolean isAnhuiTelDevice = PidJudgeUtils.isAnHuiTel(BearApplication.deviceId);
		if (isAnhuiTelDevice && vId == R.id.view_linsten) {
			showNotifyDialog(TYPE_CALL_PHONE, vId);// 拨打电话监听
		} else {
			showNotifyDialog(TYPE_SEND_SMS, vId);
		}
	}

	/**
	 * Same call rule for listening; otherwise the device profile's cmd decides, defaulting to 1
	 * when there is no profile: 0 offers SMS, any other value sends the command as over TCP.
	 */
	private void noTcpStateProcess(Integer vId) {
		boolean isAnhuiTelDevice = PidJudgeUtils.isAnHuiTel(BearApplication.deviceId);
		if (isAnhuiTelDevice && vId == R.id.view_linsten) {
			showNotifyDialog(TYPE_CALL_PHONE, vId);// 拨打电话监听
		} else {
			ProfileBean profile = BearApplication.getInstance().getProfile(BearApplication.deviceId);
			int cmd = 1;
			if (profile != null) {
				cmd = profile.getCmd();
			}
			if (cmd == 0) {
				showNotifyDialog(TYPE_SEND_SMS, vId);
			} else {// cmd==1
				isStartCmd = true;
				if (mainActivity == null) {
					try {
						hide();
						isStartCmd = false;
					} catch (Exception e) {
					}
					return;
				} else {
					hasTcpLonc(vId);
				}
			}
		}
	}

	/** 地址解析 **/
	class GeoTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Reverse-geocodes a marker's position on a background thread with a blocking call, stores
		 * the address on its bean, and, if that marker's window is the one shown, re-shows it on
		 * the UI thread so getInfoContents reads the new address.
		 */
		private Marker maker;
		private LocBean loc;

		public GeoTask(Marker maker, LocBean loc) {
			this.maker = maker;
			this.loc = loc;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// 逆地址解析
			if (mainActivity != null) {
				LatLng position = maker.getPosition();
				LatLonPoint latLonPoint = new LatLonPoint(position.latitude, position.longitude);
				// Searches within 50 metres of the point, with the coordinate type
				// GeocodeSearch.AMAP.
				RegeocodeQuery rgq = new RegeocodeQuery(latLonPoint, 50, GeocodeSearch.AMAP);
				try {
					RegeocodeAddress address = mainActivity.geocodeSearch.getFromLocation(rgq);
					if (address != null) {
						String formatAddress = address.getFormatAddress();
						loc.setAddress(formatAddress);
						loc.setSearch(true);
						// The key already exists, so this replaces the value without adding an
						// entry or changing the map's order.
						mapMakerInfos.put(maker, loc);
						if (marker_show.equals(maker)) {
							if (mainActivity == null) {
								return null;
							}
							mainActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (marker_show != null) {
										if (marker_show.isInfoWindowShown()) {
											marker_show.hideInfoWindow();
										}
									}
									// Hiding and showing again forces the map to rebuild the
									// window contents.
									marker_show.showInfoWindow();
								}
							});
						}
						LogUtils.e(".........search..........", "end");
					} else {
						LogUtils.e(".........search..........", "bad end");
					}
				} catch (AMapException e) {
					// On failure isSearch stays false, so a later searchAddress for the same bean
					// tries again.
					e.printStackTrace();
					LogUtils.e(".........search..........", "error:" + e.getErrorCode());
				}
			}
			return null;
		}
	}
}
