/*
 * Runs the app's main screen: five tab fragments in a swipeable pager, a drag-out left menu
 * showing the selected watch, and a toolbar that each tab rebuilds through the LQMBaseActivity
 * helper. Push notifications come in through onIntent and live broadcasts through the registered
 * receivers, and both reach detalAction, which routes each action string to a fragment, a tab
 * switch, a popup or another activity. The selected watch lives in BearApplication.deviceId, and
 * setLeftDevInfo copies it into currentId. Flag fields connect the asynchronous parts: isLooping
 * and isActivityPause steer the interactive tab's polling on mHandler, while hasGetGpsLoc and
 * isFirstGetLoc decide when the location progress dialog appears and when a reconnect reloads
 * data. Switching watches goes through changeCurrentPid, which resets the toolbars, the map
 * fragment, the menu header and the location timer together.
 */
package linktop.bw.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.amap.api.services.geocoder.GeocodeSearch;
import com.example.kidproject.R;
import com.zendatro.API.CSSResult;
import com.umeng.analytics.MobclickAgent;
import com.zxing.view.MessageWindow;
import com.zxing.view.ModifySimCodeWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import linktop.bw.adapters.TabsAdapter;
import linktop.bw.broadcast.MainReceiver;
import linktop.bw.broadcast.NetWorkConnectionStateReceiver;
import linktop.bw.broadcast.SmsResultReceiver;
import linktop.bw.controller.PushCb;
import linktop.bw.fragment.InteractiveFragment;
import linktop.bw.fragment.MoreFragment;
import linktop.bw.fragment.RealTimeTrackFragment;
import linktop.bw.fragment.SquareFragment;
import linktop.bw.fragment.StudyFragment;
import linktop.bw.uis.BaseDialog;
import linktop.bw.uis.CustomViewPager;
import linktop.bw.uis.DevicePopupWindow;
import linktop.bw.uis.GuiderWindow;
import linktop.bw.uis.RoundImageView;
import linktop.bw.uis.ToastUtil;
import linktop.utils.ui.dragview.DragLayout;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.BitmapUtil;
import utils.common.Config;
import utils.common.ConvertUtil;
import utils.common.DevListUtil;
import utils.common.KeyBoardUtils;
import utils.common.LogUtils;
import utils.common.NotifyUtils;
import utils.common.SPUtils;
import utils.common.SimCodeUtil;
import utils.db.DeviceDBManager;
import utils.interfaces.OnDevInfoDownLoadLitener;
import utils.interfaces.OnResultListener;
import utils.nets.DownloadImageRunnable;
import utils.nets.EventHandlingPoolUtils;
import utils.nets.GetDevIDList;
import utils.nets.HttpUtils;
import utils.nets.PushManage;
import utils.nets.TimeLineServerTaskNew;
import utils.objects.CmdTimer;
import utils.objects.Device;
import utils.objects.LocBean;
import utils.objects.ProfileBean;
import utils.objects.PushMsgBRObject;
import utils.objects.TimeLineBean;
import utils.objects.loc.LocTimers;

/**
 * The implemented callbacks feed events back in. DevicePopupWindow calls changeCurrentPid,
 * DevListUtil calls downLoadDevInfoDone, SmsResultReceiver calls sendSmsResult, and GetDevIDList
 * reports through onResult.
 */
@SuppressLint("InflateParams")
public class MainActivity extends AppCompatActivity implements View.OnClickListener, DevicePopupWindow.getCurrentPid,
        OnDevInfoDownLoadLitener, SmsResultReceiver.OnSmsResult, OnResultListener
{
    /**
     * The helper is created with new rather than started as an activity. onCreate gives it this
     * activity as mContext and registers the toolbar with it, and every setToolbar, red-dot and
     * in-call audio call in this class then goes through it.
     */
    public LQMBaseActivity base;
    //左侧菜单
    public static final int DEVINFO = 0, FENCE = 1, AWARD = 2, PEDOMETER = 3, LOGS = 4, SETTING = 5,
            CONTACTS = 6, ADDDEV = 7, DEVMANAG = 8;
    private TextView tv_baby_name, tv_vip, tv_baby_deviceid;
    private CheckBox cb_baby_gender;
    private RoundImageView iv_baby_head;
    /**
     * This is the interactive fragment's own list, taken in initTabs. Each polling tick hands it
     * to a new TimeLineServerTaskNew, so the task and the fragment work on the same list object.
     */
    private ArrayList<TimeLineBean> mList;
    /**
     * This is the interactive fragment's handler, also taken in initTabs. The polling chain is
     * posted on it, so removeCallbacksAndMessages(null) on it both stops polling and drops any
     * other pending messages of that fragment.
     */
    private Handler mHandler;
    /**
     * Holds only the most recent polling task, so onDestroy can cancel it.
     */
    private TimeLineServerTaskNew mTimeLineTask;
    private MainReceiver mainReceiver;
    private NetWorkConnectionStateReceiver mWorkConnectionStateReceiver;

    /********* 响应准备相关成员 *********/
    private static int loopTime = 30 * 1000;
    private DragLayout myDL;
    /**
     * This single-thread executor is created lazily by isDeviceCanLongConnect, so the per-watch
     * mode queries run one after another off the UI thread. onDestroy shuts it down.
     */
    private ExecutorService pool;
    private View devPayMenu;
    /**
     * Public so the fragments and the adapter can reach the pager. It stays null until
     * setTabsVPager runs in onCreate.
     */
    public CustomViewPager mTabs_viewPager;
    private View tab0, tab1, tab2, tab3, tab4;
    private ImageView iv_tab0, iv_tab1, iv_tab2, iv_tab3, iv_tab4, ivtab1Dot, ivtab2Dot;
    private TabsAdapter mTabsAdapter;
    /**
     * Each tab constant doubles as the page index in fragments and as the index into both icon
     * arrays, so addFragments and the arrays must keep this order.
     */
    public static final int TAB_TRACK = 0, TAB_INTERAC = 1, TAB_SQUE = 2, TAB_STUDY = 3, TAB_MORE = 4;
    private TextView tv_tab0, tv_tab1, tv_tab2, tv_tab3, tv_tab4;
    /**
     * All five fragments are built once, together with the activity, and nothing in this class
     * assigns them again, so the same instances serve for the activity's whole life.
     */
    private RealTimeTrackFragment rlTimeFragment = new RealTimeTrackFragment();
    private InteractiveFragment interactiveFragment = new InteractiveFragment();
    private SquareFragment squareFragment = new SquareFragment();
    private StudyFragment studyFragment = new StudyFragment();
    private MoreFragment moreFragment = new MoreFragment();

    /**
     * These are the highlighted icons, indexed by tab constant. changeTabIcon uses them for the
     * tab being selected.
     */
    private int[] mImg_openArray = {R.drawable.icon_track_pre, R.drawable.icon_interactive_pre, R.drawable.icon_square_pre,
            R.drawable.icon_study_pre, R.drawable.icon_more_pre};
    /**
     * These are the normal icons, in the same order, used by changeTabIcon for the tab being left.
     */
    private int[] mImg_origArray = {R.drawable.icon_track_nor, R.drawable.icon_interactive_nor, R.drawable.icon_square_nor,
            R.drawable.icon_study_nor, R.drawable.icon_more_nor};
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    /**
     * Only onTabChanged assigns this. changeCurrentTab moves the pager without assigning it, so
     * right after that call it still names the previous tab.
     */
    public int currentTab = 0;
    /**
     * Holds the time of the last back press that showed the exit toast. A second press within 2000
     * ms of it exits.
     */
    private long firstTime;

    /**
     * Loaded from the "guide_" preference, which defaults to true. While it is true the first
     * location fetch is started without a progress dialog.
     */
    public boolean isNeedShowGuidePager;
    private GuiderWindow mGuiderWindow;
    /**
     * Set true in onPause and onDestroy, false in onStart, onResume and on entering the
     * interactive tab. The polling tick, stopRecord and showProgressDialog all check it.
     */
    private boolean isActivityPause;
    /**
     * Keeps looping() to at most one polling chain. Leaving the interactive tab, switching watches
     * or a stop inside the tick clears it.
     */
    private boolean isLooping;
    /**
     * Set whenever setLeftDevInfo finds the watch. The study tab reloads its data once when it
     * sees the flag, then clears it.
     */
    private boolean isPidChanged;
    /**
     * hasNewSquareMsg drives the toolbar red dot on the square tab, and hasNewPage records that
     * the more tab has something unread. Both are set through showSquareTabDot.
     */
    private boolean hasNewSquareMsg, hasNewPage;
    /**
     * A single map reused for every tab-click analytics event. Only its "type" key is overwritten
     * each time.
     */
    private Map<String, String> clickMap;
    private View viewTabBar;

    private SmsResultReceiver mSmsResultReceiver;
    public GeocodeSearch geocodeSearch;
    /**
     * True from onCreate until the handler first receives a location result or a location error.
     * While true, a network reconnect does not reload location, the watch list or the square.
     */
    private boolean isFirstGetLoc;
    /**
     * Creates the geocoder lazily. onCreate and onNewIntent both call this, because getGpsLoc
     * hands geocodeSearch to each LocTimers it builds.
     */
    private void initGeoSearch()
    {
        if (geocodeSearch == null)
        {
            geocodeSearch = new GeocodeSearch(this);
        }
    }
    public void doFailListen()
    {
        interactiveFragment.dofailListen();
    }

    /**
     * Handles one action from either a live broadcast (isBroadcast true) or a notification intent
     * (isBroadcast false), while isCreat is true only for the intent that started the activity. As
     * a rule, a broadcast only updates what is on screen or shows a popup, while a notification
     * also switches to the matching tab or opens the matching screen. Both paths read the same
     * "data" extra, which holds a LocBean, a PushMsgBRObject or a TimeLineBean depending on the
     * action.
     */
    public void detalAction(Intent intent, String action, boolean isBroadcast, boolean isCreat)
    {
        // Any notification except a record message resets the toolbar to the track layout before
        // the action is handled.
        if (!isBroadcast)
        {
            changeTabandTittle(action);
        }
        if (action.equals("recordMessage"))
        {
            // isNeededStopAnim reads the flag and clears it, so only the first check in one call
            // can see true. Afterwards the flag stays false until onIntent computes it again.
            if(isNeededStopAnim()&&rlTimeFragment!=null){
                rlTimeFragment.hide();
                RealTimeTrackFragment.isStartCmd = false;
            }//切换了手表时取消位置信息动画
            // Off the interactive tab, the tab's red dot is shown. A broadcast then pops up a
            // record window, while a notification closes the side menu, switches to the
            // interactive tab and rebuilds its toolbar.
            if (currentTab != TAB_INTERAC)
            {
                ivtab1Dot.setVisibility(View.VISIBLE);
                if (isBroadcast)
                {
                    showMsg(intent, isBroadcast);
                } else
                {
                    closeItemsMenu();
                    mTabsAdapter.setOntabNeedChangeIterFrag(!isCreat);
                    changeCurrentTab(TAB_INTERAC);
                    initInteractiveToolBar(BearApplication.deviceId);
                }
            }
            // The notification call runs for every record message, whether or not the interactive
            // tab is showing.
            NotifyUtils.notify(this.getBaseContext());
            // Skipped for the intent that started the activity. Every later record message makes
            // the interactive fragment reload from the database.
            if (!isCreat)
            {
                interactiveFragment.refrshDataFromDB();
            }
        } else if (action.equals("remote_monitor"))
        {

        } else if (action.equals("action_msg_feedback"))
        {//message feedback
            // The intent must carry a "pid" extra, because equals is called on the extracted
            // value.
            String pid = intent.getStringExtra("pid");
            // Feedback for a watch other than the one in the menu header is dropped, so only the
            // visible chat list is updated.
            if (pid.equals(currentId))
            {
                if (currentTab != TAB_INTERAC)
                {
                    ivtab1Dot.setVisibility(View.VISIBLE);
                    NotifyUtils.notify(this.getBaseContext());
                }
                interactiveFragment.updateMessageStatus(intent);
            }
        } else if (action.equals("locMessage"))
        {
            if(isNeededStopAnim()&&rlTimeFragment!=null){
                rlTimeFragment.hide();
                RealTimeTrackFragment.isStartCmd = false;
            }//切换了手表时取消位置信息动画
            // Both branches read the same serializable "data" extra. locbean must not be null,
            // since getCmd is called on it right away.
            LocBean locbean;
            if (isBroadcast)
            {
                locbean = (LocBean) intent.getSerializableExtra("data");
            } else
            {
                locbean = (LocBean) intent.getExtras().getSerializable("data");
            }
            String cmd = locbean.getCmd();
            if (rlTimeFragment != null)
            {
                // Marks that a location arrived, so the check that getGpsLoc schedules after 1500
                // ms shows no progress dialog.
                hasGetGpsLoc = true;
                rlTimeFragment.setmInitLocBean(locbean);
                // When the fragment is not resumed, the location is only stored through
                // setmInitLocBean and the map is redrawn from it later.
                if (rlTimeFragment.isResumed())
                {
                    rlTimeFragment.resetView(locbean);
                    dismissProgressDialog();
                }
            }
            // A record_loc needs nothing beyond the update above. A normal_loc always ends the
            // locating animation, while an urgent_loc ends it only in the case below.
            if ("record_loc".equals(cmd))
            {

            } else if ("normal_loc".equals(cmd))
            {
                //普通定位关闭定位动画
                if(rlTimeFragment!=null){
                    rlTimeFragment.hide();
                    RealTimeTrackFragment.isStartCmd = false;
                }
            } else if ("urgent_loc".equals(cmd))
            {//应急定位
                if(rlTimeFragment!=null){
                    // Only an urgent location that opened the app from a notification stops the
                    // animation. Later notifications and all broadcasts leave it running.
                    if(isCreat&&!isBroadcast){
                        rlTimeFragment.hide();
                        RealTimeTrackFragment.isStartCmd = false;
                    }
                }
            }
        } else if (action.equals("listenerMsg"))
        {
            // The next block stops the animation on every listener message anyway. This check
            // still runs so that the one-shot flag is cleared.
            if(isNeededStopAnim()&&rlTimeFragment!=null){
                rlTimeFragment.hide();
                RealTimeTrackFragment.isStartCmd = false;
            }//切换了手表时取消位置信息动画
            if(rlTimeFragment!=null){
                rlTimeFragment.hide();
                RealTimeTrackFragment.isStartCmd = false;
            }
            // A notification switches to the interactive tab. A broadcast instead posts the record
            // as an addRec message, so the track fragment refreshes it on the UI thread.
            if(!isBroadcast){
                mTabsAdapter.setOntabNeedChangeIterFrag(!isCreat);
                changeCurrentTab(TAB_INTERAC);
            }else{
                TimeLineBean tlb=(TimeLineBean)intent.getSerializableExtra("data");
                if(tlb!=null){
                    Message msg=new Message();
                    msg.what=addRec;
                    msg.obj=tlb;
                    handler.sendMessage(msg);
                }
            }
            // On both paths the record is then added to the interactive list. The fragment gets
            // the intent and the broadcast flag to read it.
            interactiveFragment.addRecordToList_tlb(intent, isBroadcast);
        } else if (action.equals("systemMsg"))
        {
            // A broadcast posts a system notification and a popup. A tapped notification instead
            // opens the log map screen directly, passing the location fields and the title and
            // description.
            if (isBroadcast)
            {
                NotifyUtils.notify(this.getBaseContext());//发通知
                showSysMsg(intent, isBroadcast);
            } else
            {
                Bundle extras = intent.getExtras();
                LocBean locbean = (LocBean) extras.getSerializable("data");
                String title = extras.getString("title");
                String des = extras.getString("des");
                Intent intent2 = new Intent(this, LogsSysMapsActivity.class);
                intent2.putExtra("lat", locbean.getLatitude());
                intent2.putExtra("lng", locbean.getLongitude());
                intent2.putExtra("radius", locbean.getRange());
                intent2.putExtra("from", locbean.getFrom());
                intent2.putExtra("time", locbean.getTimestamp());
                intent2.putExtra("title", title);
                intent2.putExtra("message", des);
                startActivity(intent2);
            }
        } else if ("refresh_or_stop_record".equals(action))
        {
            // Passing false means the interactive fragment is told not to stop its own recording,
            // while the other two fragments' players still stop.
            stopRecord(false);

        } else if ("goto_PackAty".equals(action))
        {
            Intent packIntent = new Intent(this, PackActivity.class);
            packIntent.putExtra("type", "Query");
            // Because of FLAG_ACTIVITY_SINGLE_TOP, an instance of that screen already on top of
            // the stack is reused rather than stacked again.
            packIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(packIntent);
        }
    }

    /**
     * These message codes are handled by the handler below. addRec is posted by detalAction. No
     * code in this class sends getLoc, so that code arrives from the objects this handler is
     * given, such as LocTimers.
     */
    private final int getLoc = -77, addRec = -78;
    /**
     * The handler is built with the no-argument constructor during field setup, so it is bound to
     * the looper of the thread creating the activity, and every case below runs on that thread.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Passes a listener record from a broadcast to the track fragment. That fragment
                // is never reassigned, so its null check always passes.
                case addRec:
                    TimeLineBean tlbean = (TimeLineBean) msg.obj;
                    if (rlTimeFragment != null)
                    {
                        rlTimeFragment.reflashREC(tlbean);
                    }
                    break;
                // A good location fix is stored and drawn on the map when the fragment is resumed.
                // A new_sim_loc command also opens the SIM code window. There is no break, so the
                // code falls through into the shared cases that end the wait.
                case getLoc:
                    LocBean mRightLoc = (LocBean) msg.obj;
                    rlTimeFragment.setmInitLocBean(mRightLoc);
                    if (rlTimeFragment.isResumed())
                    {
                        rlTimeFragment.resetView(mRightLoc);
                    }
                    if (PushCb.new_sim_loc.getName().equals(mRightLoc.cmd))
                    {
                        ModifySimCodeWindow.getInstance(MainActivity.this, BearApplication.deviceId).showMessageWindow();
                    }
                // Timeouts, errors, network failures and fixes that fall through from getLoc all
                // end the wait the same way. They set hasGetGpsLoc, clear isFirstGetLoc and close
                // the dialog.
                case RealTimeTrackFragment.timeout:
                case RealTimeTrackFragment.otherError:
                case RealTimeTrackFragment.net:
                    {
                        hasGetGpsLoc = true;
                        isFirstGetLoc = false;
                        dismissProgressDialog();
                    }
                    break;
                // Handles the reply to setImage's download. The bitmap is saved under the deviceId
                // carried in the message and then shown as the menu header picture.
                case Config.DOWNLOAD_IMG_HANDLER:
                {
                    Bitmap bitmap = (Bitmap) msg.getData().getParcelable("image");
                    if (bitmap != null)
                    {
                        if (bitmap != null)
                        {
                            String deviceId = msg.getData().getString("deviceId");
                            BitmapUtil.saveBitmap(bitmap, deviceId);
                            iv_baby_head.setImageBitmap(bitmap);
                        } else
                        {
                            Bitmap locabitmap = BitmapUtil.getBitmapFromSdCard(currentId);
                            if (locabitmap == null)
                            {
                                iv_baby_head.setImageResource(R.drawable.icon_head_baby_default);
                            } else
                            {
                                iv_baby_head.setImageBitmap(locabitmap);
                            }
                        }

                    }
                }
                break;
                // Any other code only closes the progress dialog. The 166 and 167 messages that
                // onTabChanged sends reach this branch unless they equal one of the named codes
                // above.
                default:
                    dismissProgressDialog();
                    break;
            }
        }

    };
    /**
     * A copy of BearApplication.deviceId, refreshed by each setLeftDevInfo call. neededStopAnim
     * compares notification pids with it, and so does feedback matching.
     */
    private String currentId;
    /**
     * Written by neededStopAnim and cleared when read by isNeededStopAnim.
     */
    private boolean needstopAnimOfRlt;
    private ProgressDialog mProgressDialog;
    /**
     * The location handlers set this true. The delayed check in getGpsLoc consumes it, setting it
     * false again so the next fetch starts clean.
     */
    private boolean hasGetGpsLoc;

    /**
     * Shows a style 1 popup whose view action carries the event's location, range, time and
     * source. title and des come straight from the extras.
     */
    private void showSysMsg(Intent intent, boolean isBroadcast)
    {
        LocBean locbean = (LocBean) intent.getSerializableExtra("data");
        String title = intent.getStringExtra("title");
        String des = intent.getStringExtra("des");
        MessageWindow window = new MessageWindow(this);
        window.setWindowStyle(1);
        window.setLookClickListenner(locbean.getLatitude(), locbean.getLongitude(), locbean.getRange(),
                locbean.getTimestamp(), title, des, locbean.from);// 查看点击事件
        String time;
        long ts = locbean.getTimestamp();
        // The timestamp is treated as seconds, as the fallback shows by dividing the current
        // milliseconds by 1000. A zero timestamp is therefore shown as the current time.
        if (!"".equals(ts ) && 0 != ts )
        {
            time = ConvertUtil.convertToTime(ts );
        } else
        {
            time = ConvertUtil.convertToTime(System.currentTimeMillis() / 1000);
        }
        window.showMessageWindow(title, time, des);
    }

    /**
     * Shows a style 0 record popup for a pushed recording. The message text depends on cmd:
     * hello_record and sos_record each get a sentence with the watch's name, and any other cmd
     * leaves the text empty.
     */
    private void showMsg(Intent intent, boolean isBroadcast)
    {
        PushMsgBRObject msgdata;
        if (isBroadcast)
        {
            msgdata = (PushMsgBRObject) intent.getSerializableExtra("data");
        } else
        {
            msgdata = (PushMsgBRObject) intent.getExtras().getSerializable("data");
        }
        String cmd = msgdata.getCmd();
        String pid = msgdata.getPid();
        // The name is looked up by the pid in the push, so the popup names the watch that sent the
        // recording even when another watch is selected.
        String name = BearApplication.getInstance().getNameOfkid(pid);
        MessageWindow window = new MessageWindow(this);
        String title = "";
        String time;
        String message = "";
        long ts = msgdata.getTs();
        window.setWindowStyle(0);
        title = "录音提醒";
        if (!"".equals(ts ) && 0 != ts )
        {
            time = ConvertUtil.convertToTime(ts );
        } else
        {
            time = ConvertUtil.convertToTime(System.currentTimeMillis() / 1000);
        }

        if ("hello_record".equals(cmd))
        {
            message = "您的" + name + "发来一段最新录音。";
        } else if ("sos_record".equals(cmd))
        {
            message = "您的" + name + "发来紧急求救录音。";
            // An SOS recording also switches the window to its SOS look before it is shown.
            window.showSOS();
        }
        // The window gets the file name, the token and the interactive tab's dot view, so playing
        // from the popup can act on that dot.
        window.setRecordListenner(msgdata.getFn(), msgdata.getToken(), ivtab1Dot);
        window.showMessageWindow(title, time, message);
    }

    /**
     * This override writes nothing and does not call super, so no view or fragment state goes into
     * outState. setTabsVPager does not use savedInstanceState either.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    }

    /**
     * The order of the steps below matters. The toolbar helper needs its context before any
     * toolbar is built, the menu header views must exist before setLeftDevInfo fills them, and the
     * interactive fragment must be in the pager before KeyBoardUtils and the handlers use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //界面加载类
        base = new LQMBaseActivity();
        setContentView(R.layout.layout_main);
        clickMap = new HashMap<String, String>();
        // The helper's context is set before findAndRegisterView and before setTabsVPager, whose
        // initTrackToolBar call already uses the helper.
        base.mContext = this;
        Toolbar toolbar = (Toolbar) findViewById(R.id._toolbar1);
        base.findAndRegisterView(toolbar);
        initGeoSearch();
        // Adds this activity to the application's list, which finishActivities uses to close
        // everything on a double back press.
        BearApplication.getInstance().activities.add(this);
        //! 主布局，用于键盘弹出|收起时调整底部导航条
        View viewMain = findViewById(R.id.ll_main);
        // The SIM code update runs before any view setup.
        SimCodeUtil.instance().modifyApplicationSimCode();
        //! 1: 菜单项的响应 代码编写
        initMenu();
        //! 3:初始化左侧菜单的手表信息视图
        initLeftMenuDevInfoView();
        //! 4:底部滑动工具条的 准备
        setTabsVPager(savedInstanceState);
        //! 5:键盘的收起 |弹出时 -> 把底部导航条给隐藏掉。
        viewTabBar = findViewById(R.id.view_tab_bar);
        // This needs viewTabBar and the interactive fragment, so it runs after setTabsVPager.
        KeyBoardUtils.changeInputViewPosition(this, viewMain, viewTabBar, interactiveFragment);
        //! 6:检查当前的最后一次显示的手表 信息。将其信息输出在 左顶角的菜单栏里。
        DevListUtil.getInstance().setOnDownDevInfoDoneLitener(this);
        // Registering the listener first means a watch list that finishes downloading later still
        // refreshes the header through downLoadDevInfoDone.
        setLeftDevInfo("onCreate");
        //! 7:需要展示新手引导信息
        checkshowGuidePage();
        //! 8:初始化界面后，再将后台获取的 手表列表信息给显示出来,并获取定位
        isFirstGetLoc = true;
        // isFirstGetLoc is set before the first fetch, so a reconnect is ignored until a result
        // arrives. The fetch comes after checkshowGuidePage, so it knows whether the guide will
        // show and skips the progress dialog if so.
        checkDevList();
        //启动定时获取手表实时位置
        getGpsLoc(1000, !isNeedShowGuidePager);
        //接受实时返回的推送消息
        initReciever();
        // The launching intent is processed last, once receivers, tabs and the header exist, and
        // isCreat is true for it.
        onIntent(getIntent(), true);
        //! 9:友盟更新升级
        BearApplication.getInstance().initUmengUpdate();
        //! 10:Push推送绑定极光服务
        new PushManage().executeBindPush(this, JPushInterface.getRegistrationID(this));
    }

    /**
     * Each receiver supplies its own IntentFilter. The SMS listener is attached before the
     * receiver is registered, and unregisterReceivers undoes all three registrations.
     */
    private void initReciever()
    {
        mainReceiver = new MainReceiver(this);
        IntentFilter filter = mainReceiver.getIntentFilter();
        registerReceiver(mainReceiver, filter);

        mSmsResultReceiver = new SmsResultReceiver();
        IntentFilter intentFilter = mSmsResultReceiver.getIntentFilter();
        mSmsResultReceiver.setOnSendSmsResultListener(MainActivity.this);
        registerReceiver(mSmsResultReceiver, intentFilter);

        mWorkConnectionStateReceiver = new NetWorkConnectionStateReceiver(this);
        registerReceiver(mWorkConnectionStateReceiver, mWorkConnectionStateReceiver.getIntentFilter());
    }

    /**
     * The drag callbacks are left empty. Every menu row and both bottom buttons go to onClick in
     * this class, which picks the screen to open.
     */
    private void initMenu()
    {
        myDL = (DragLayout) findViewById(R.id.myDrag);
        myDL.setDragListener(new DragLayout.DragListener()
        {
            @Override
            public void onOpen()
            {
            }

            @Override
            public void onDrag(float percent)
            {
            }

            @Override
            public void onClose()
            {
            }

        });
        findViewById(R.id.menu_1).setOnClickListener(this);
        findViewById(R.id.menu_2).setOnClickListener(this);
        findViewById(R.id.menu_3).setOnClickListener(this);
        findViewById(R.id.menu_4).setOnClickListener(this);
        findViewById(R.id.menu_5).setOnClickListener(this);
        findViewById(R.id.menu_6).setOnClickListener(this);
        devPayMenu = findViewById(R.id.menu_7);
        devPayMenu.setOnClickListener(this);
        findViewById(R.id.bottomMenu_A).setOnClickListener(this);
        findViewById(R.id.bottomMenu_B).setOnClickListener(this);
    }

    /**
     * Runs only when no watch ids are loaded yet. It refreshes the list helper and starts a
     * GetDevIDList request whose result comes back in onResult.
     */
    private void checkDevList()
    {
        boolean isEmpty = DevListUtil.getInstance().pidList.isEmpty();
        if (isEmpty)
        {
            DevListUtil.getInstance().refresh(getBaseContext(), true);
            new GetDevIDList(getBaseContext(), this, true).execute();
        }
    }

    /**
     * Reached when the activity is reused for a new notification. The geocoder is recreated if
     * needed, and the intent is handled with isCreat false.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        initGeoSearch();
        onIntent(intent, false);
    }

    /**
     * Reads the notify and isForeground flags and the pid. An isForeground intent with no pid
     * returns early, so its notify action is dropped too. For example, isForeground true with pid
     * "" handles nothing.
     */
    private void onIntent(Intent intent, boolean isCreat)
    {
        boolean isNotify = intent.getBooleanExtra("notify", false);
        boolean isForeground = intent.getBooleanExtra("isForeground", false);
        String pid = intent.getStringExtra("pid");
        // The stop-animation flag is computed before any device switch below. It compares the pid
        // with the header's currentId, which still names the watch that was selected before.
        neededStopAnim(pid);
        if (isForeground)
        {
            if (TextUtils.isEmpty(pid))
            {
                return;
            }
            BearApplication.getInstance().setCurrentDevice(pid);
            setLeftDevInfo("onIntent");
            initInteractiveToolBar(pid);
        }

        if (isNotify)
        {
            String action = intent.getAction();
            // The device is switched only for a non-empty pid that differs from the current one,
            // so notifications for the selected watch keep its state.
            if (!TextUtils.isEmpty(pid) && !BearApplication.deviceId.equals(pid))
            {
                BearApplication.getInstance().setCurrentDevice(pid);
            }
            detalAction(intent, action, false, isCreat);
        }
    }

    /**
     * Flags the animation to stop when no device has been shown yet or when the incoming pid
     * differs from it, a null pid included. Only a pid equal to currentId clears the flag.
     */
    private void neededStopAnim(String pid)
    {
        if (currentId != null)
        {
            if (!currentId.equals(pid))
            {
                needstopAnimOfRlt = true;
            } else
            {
                needstopAnimOfRlt = false;
            }
        } else
        {
            needstopAnimOfRlt = true;
        }
    }

    /**
     * Reads the flag and clears it at once, so each change of device can stop the animation at
     * most one time.
     */
    private boolean isNeededStopAnim()
    {

        boolean wasNeeded = needstopAnimOfRlt;
        needstopAnimOfRlt = false;
        return wasNeeded;
    }


    /**
     * Binds the menu header views and its click handlers. It must run before setLeftDevInfo, which
     * writes into these views.
     */
    private void initLeftMenuDevInfoView()
    {
        findViewById(R.id.menuheader).setOnClickListener(this);
        tv_baby_name = (TextView) findViewById(R.id.tv_baby_name);
        tv_vip = (TextView) findViewById(R.id.tv_vip);
        tv_baby_deviceid = (TextView) findViewById(R.id.tv_baby_deviceid);
        cb_baby_gender = (CheckBox) findViewById(R.id.cb_baby_gender);
        iv_baby_head = (RoundImageView) findViewById(R.id.iv_baby_head);

        //左侧菜单栏上的二维码图标，点击进入手表信息界面
        findViewById(R.id.iv_qrcode).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(getBaseContext(), DeviceInfosActivity.class));
            }
        });
    }
    //显示当前选择手表的部分信息。
    private void setLeftDevInfo(String from)
    {
        // currentId is always refreshed from BearApplication.deviceId. The views, the picture, the
        // VIP badge and isPidChanged change only when deviceMap has that id, so an unknown id
        // leaves the header showing the previous watch.
        LogUtils.e("setLeftDevInfo","from:"+from);
        String nameOfKid, sex, receipt;
        currentId = BearApplication.deviceId;
        HashMap<String, Device> deviceMap = DevListUtil.getInstance().deviceMap;
        if (deviceMap.get(currentId) != null)
        {
            nameOfKid = deviceMap.get(currentId).getNameOfKid();
            sex = deviceMap.get(currentId).getSex();
            receipt = deviceMap.get(currentId).getReceipt();
            tv_baby_name.setText((nameOfKid == null ? getString(R.string.name_of_kid_default) : nameOfKid));
            tv_baby_deviceid.setText(String.format(getString(R.string.baby_device_id), currentId));
            // The gender box is checked only when sex equals the localized girl string. A null or
            // any other value leaves it unchecked.
            if (sex != null && sex.equals(getString(R.string.girl)))
            {
                cb_baby_gender.setChecked(true);
            } else
            {
                cb_baby_gender.setChecked(false);
            }

            Bitmap bitmap = BitmapUtil.getBitmapFromSdCard(currentId);
            // A null receipt is passed on as an empty string to the image download.
            if (receipt == null) receipt = "";
            setImage(bitmap, receipt);
            setDeviceVip(currentId);
            isPidChanged = true;
        }
    }

    /**
     * The VIP label shows only when the profile's vip value is 1. A missing profile leaves its
     * visibility as it was.
     */
    private void setDeviceVip(String pid)
    {
        if (tv_vip != null)
        {
            ProfileBean profile = BearApplication.getInstance().getProfile(pid);
            if (profile != null)
            {
                if (profile.getVip() == 1)
                {
                    tv_vip.setVisibility(View.VISIBLE);
                } else
                {
                    tv_vip.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the picture cached on storage, or the default, at once. It then always queues a
     * download for currentId on the shared pool, whose result comes back to the handler as
     * DOWNLOAD_IMG_HANDLER and replaces the picture.
     */
    private void setImage(Bitmap bitmap, String receipt)
    {
       LogUtils.e("---Main","setImage: "+bitmap);
        if (bitmap != null)
        {
            iv_baby_head.setImageBitmap(bitmap);
        } else
        {
            iv_baby_head.setImageResource(R.drawable.icon_head_baby_default);
        }
        DownloadImageRunnable downloadImg =new DownloadImageRunnable(getBaseContext(), handler, currentId);
        downloadImg.setReceipt(receipt);
        EventHandlingPoolUtils.newInstance().execute(downloadImg);
    }

    /**
     * 准备底部工具栏 与 Main里面的 可滑动切换的View 页内容。
     *
     * @param savedInstanceState
     */
    @SuppressWarnings("unused")
    private void setTabsVPager(Bundle savedInstanceState)
    {
        // Views and fragments are gathered before the pager is found, and initTabs needs all three
        // to build the adapter.
        initTabsView();
        addFragments();
        mTabs_viewPager = (CustomViewPager) findViewById(R.id.tabs_viewPager);
        initTabs();
    }

    private void initTabsView()
    {
        tab0 = findViewById(R.id.tab0);
        tab1 = findViewById(R.id.tab1);
        tab2 = findViewById(R.id.tab2);
        tab3 = findViewById(R.id.tab3);
        tab4 = findViewById(R.id.tab4);

        iv_tab0 = (ImageView) findViewById(R.id.iv_tab0_icon);
        iv_tab1 = (ImageView) findViewById(R.id.iv_tab1_icon);
        iv_tab2 = (ImageView) findViewById(R.id.iv_tab2_icon);
        iv_tab3 = (ImageView) findViewById(R.id.iv_tab3_icon);
        iv_tab4 = (ImageView) findViewById(R.id.iv_tab4_icon);

        tv_tab0 = (TextView) findViewById(R.id.tv_tab0_name);
        tv_tab1 = (TextView) findViewById(R.id.tv_tab1_name);
        tv_tab2 = (TextView) findViewById(R.id.tv_tab2_name);
        tv_tab3 = (TextView) findViewById(R.id.tv_tab3_name);
        tv_tab4 = (TextView) findViewById(R.id.tv_tab4_name);

        ivtab1Dot=(ImageView)findViewById(R.id.iv_tab1_dot);
        ivtab2Dot=(ImageView)findViewById(R.id.iv_tab2_dot);
    }

    /**
     * The order here sets each fragment's page index, and that index must equal its TAB_ constant.
     */
    private void addFragments()
    {
        fragments.add(rlTimeFragment);
        fragments.add(interactiveFragment);
        fragments.add(squareFragment);
        fragments.add(studyFragment);
        fragments.add(moreFragment);
    }

    /**
     * Sets up the tab clicks, the adapter and the default track tab. The interactive fragment's
     * handler and list are taken afterwards, so mHandler stays null until this runs.
     */
    private void initTabs()
    {

        tab0.setOnClickListener(new TabsListener(TAB_TRACK));
        tab1.setOnClickListener(new TabsListener(TAB_INTERAC));
        tab2.setOnClickListener(new TabsListener(TAB_SQUE));
        tab3.setOnClickListener(new TabsListener(TAB_STUDY));
        tab4.setOnClickListener(new TabsListener(TAB_MORE));

        mTabsAdapter = new TabsAdapter(this, mTabs_viewPager, fragments);
        // Sets a 12 pixel gap between pages.
        mTabs_viewPager.setPageMargin(12);
        mTabs_viewPager.setAdapter(mTabsAdapter);
        changeCurrentTab(TAB_TRACK);// 开机显示的默认界面
        initTrackToolBar(BearApplication.deviceId);
        if (mHandler == null)
        {
            mHandler = interactiveFragment.getHandler();
        }
        mList = interactiveFragment.getList();

        // A limit of 5 with five pages keeps every fragment alive whichever tab is shown, so
        // toolbars and handlers can reach any of them.
        mTabs_viewPager.setOffscreenPageLimit(5);
    }

    //非录音消息时更新为轨迹页的标题栏
    private void changeTabandTittle(String action)
    {
        // Every action except recordMessage shows the track toolbar, even when another tab is
        // selected.
        if (!"recordMessage".equals(action))
        {
            initTrackToolBar(BearApplication.deviceId);
        }
    }

    /**
     * Each start clears the pause flag and queues the long-connection mode check for watches not
     * yet known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        isActivityPause = false;
        isDeviceCanLongConnect();
    }

    /**
     * Polling restarts only on the interactive tab. If a tick from before the pause is still
     * pending, isLooping is still true and looping() adds no second chain.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        MobclickAgent.onResume(this);
        isActivityPause = false;
        if (mHandler != null)
        {
            if (currentTab == TAB_INTERAC)
            {
                looping();
            }
            if (interactiveFragment != null)
            {
                interactiveFragment.notifyListDataChange();
            }
            if (rlTimeFragment != null)
            {
                rlTimeFragment.isShowOrHideTips();
            }
        }
    }

    /**
     * Queries the server for every watch whose stored mode is -1. A successful reply stores 2 for
     * state 1 and 3 for state 0, and every failure stores -1 again, so that watch is retried on
     * the next onStart.
     */
    private void isDeviceCanLongConnect()
    {
        if (pool == null)
        {
            pool = Executors.newSingleThreadExecutor();
        }
        pool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The shared id list is read on the pool thread, and each step reads the size
                // again.
                ArrayList<String> pidList = DevListUtil.getInstance().pidList;
                if (pidList != null && pidList.size() > 0)
                {
                    for (int i = 0; i < pidList.size(); i++)
                    {
                        String pid = pidList.get(i);
                        if (SPUtils.getCanDevMode(getApplicationContext(), pid) == -1)
                        {
                            doGetDevStaetOfLongc(pid);
                        }
                    }
                }
            }

            private void doGetDevStaetOfLongc(String pid)
            {
                // The query is a blocking HTTP call, which is why it runs on the pool thread.
                CSSResult<Integer, String> result = HttpUtils.newInstance(getApplicationContext()).setNorSMode(pid, 1, 1);
                String resp = result.getResp();
                Integer status = result.getStatus();
                LogUtils.wtf("doGetDevStaetOfLongc", resp +":::::" +status);
                if (200 == status)
                {
                    if (!TextUtils.isEmpty(resp))
                    {
                        try
                        {
                            // optInt returns 0 when the key is absent, so a reply of {} counts as
                            // state 0 and stores 3. A reply of {"state":1} stores 2.
                            int state = new JSONObject(resp).optInt("state");
                            if (state == 1)
                            {
                                SPUtils.storeCanDevMode(getApplicationContext(), pid, 2);
                                return;
                            } else if (state == 0)
                            {
                                SPUtils.storeCanDevMode(getApplicationContext(), pid, 3);
                                return;
                            }
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        // Reached when the JSON fails to parse or when state is neither 0 nor 1.
                        SPUtils.storeCanDevMode(getApplicationContext(), pid, -1);
                    } else
                    {
                        SPUtils.storeCanDevMode(getApplicationContext(), pid, -1);
                    }
                } else
                {

                    SPUtils.storeCanDevMode(getApplicationContext(), pid, -1);
                }
            }
        });
    }

    /**
     * Cancels the running location timer, ignoring any exception, and schedules a new LocTimers
     * for the current device. After 1500 ms it checks whether a result has arrived. For example,
     * changeCurrentPid calls this with 10 and true, and if no result comes within 1.5 s on the
     * track tab, a dialog stays up until the handler gets a fix or an error.
     */
    private void getGpsLoc(int delayMillis, final boolean needProgress)
    {
        try
        {
            CmdTimer.getInstanse().cancel();
        } catch (Exception e)
        {
        }
        LocTimers locTimers = new LocTimers(this, handler, BearApplication.deviceId, geocodeSearch);
        CmdTimer.getInstanse().schedule(locTimers, delayMillis, 600000);
        if (handler != null)
        {
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // A result that arrived in time only resets the flag, so the next call starts
                    // with it false.
                    if (hasGetGpsLoc)
                    {
                        hasGetGpsLoc = false;
                    } else if (currentTab == TAB_TRACK && needProgress)
                    {
                        showProgressDialog("获取手表位置中...",false);
                    }
                }
            }, 1500);
        }


    }

    /*********************************************************************************************界面切换 工具条点击动作响应 区**************************************************************************/
    //--------左侧菜单栏的点击响应处理----------------
    @Override
    public void onClick(View v)
    {
        // Each menu id maps to one activity class. Only the header, the contacts row and the
        // device management button open with startActivityForResult, all with request code 0, and
        // their results are handled by result code in onActivityResult.
        boolean forResult = false;
        Class<?> cls = null;
        Intent intent = new Intent();
        switch (v.getId())
        {
            case R.id.menuheader://左顶角头像点击事件
            {
                cls = BabyInfoActivity.class;
                forResult = true;
                break;
            }
            case R.id.menu_1://电子围栏
            {
                cls = GeofenceListActivity.class;
                break;
            }
            case R.id.menu_2://奖励机制
            {
                cls = AwardActivity.class;
                break;
            }
            case R.id.menu_3://计步器
            {
                cls = PedometerActivity.class;
                break;
            }
            case R.id.menu_4://出行日志
            {
                cls = LogsActivity.class;
                break;
            }
            case R.id.menu_5://成员
            {
                cls = MemberActivity.class;
                break;
            }
            case R.id.menu_6://联系人菜单
            {
                cls = ContactsActivity.class;
                forResult = true;
                break;
            }
            case R.id.menu_7:
            {
                cls = PackActivity.class;
                break;
            }
            case R.id.bottomMenu_A://+添加新设备
            {
                cls = AddNewDeviceActivity.class;
                // The add-device screen gets this activity's simple class name as its "type"
                // extra. onResult passes LoadingActivity's name instead.
                intent.putExtra("type", MainActivity.class.getSimpleName());
                break;
            }
            case R.id.bottomMenu_B://设备管理
            {
                cls = DevManageActivity.class;
                forResult = true;
                break;
            }
        }
        // Ids not listed above leave cls null, and the click does nothing.
        if (cls != null)
        {
            if (forResult)
            {
                intent.setClass(this, cls);
                startActivityForResult(intent, 0);
            } else
            {
                intent.setClass(this, cls);
                startActivity(intent);
            }
        }
    }

    /**
     * Has no effect until initMenu has found the drag layout.
     */
    public void openItemsMenu()
    {
        if (myDL != null)
        {
            myDL.open();
        }
    }

    public void closeItemsMenu()
    {
        if (myDL != null && myDL.isOpen())
        {
            myDL.close();
        }
    }

    /**
     * Resets the icon and text of the tab held in currentTab, then highlights cindex and hides its
     * red dot. onTabChanged calls this before it assigns currentTab, so the reset hits the tab
     * being left. changeCurrentTab passes currentTab itself, which resets and then highlights the
     * same tab.
     */
    private void changeTabIcon(int cindex)
    {
        switch (currentTab)
        {
            case TAB_TRACK:
                iv_tab0.setImageDrawable(getResources().getDrawable(mImg_origArray[TAB_TRACK]));
                tv_tab0.setTextColor(getResources().getColor(R.color.color_tab_text_nor));
                break;
            case TAB_INTERAC:
                iv_tab1.setImageDrawable(getResources().getDrawable(mImg_origArray[TAB_INTERAC]));
                tv_tab1.setTextColor(getResources().getColor(R.color.color_tab_text_nor));
                break;
            case TAB_SQUE:
                iv_tab2.setImageDrawable(getResources().getDrawable(mImg_origArray[TAB_SQUE]));
                tv_tab2.setTextColor(getResources().getColor(R.color.color_tab_text_nor));
                break;
            case TAB_STUDY:
                iv_tab3.setImageDrawable(getResources().getDrawable(mImg_origArray[TAB_STUDY]));
                tv_tab3.setTextColor(getResources().getColor(R.color.color_tab_text_nor));
                break;
            case TAB_MORE:
                iv_tab4.setImageDrawable(getResources().getDrawable(mImg_origArray[TAB_MORE]));
                tv_tab4.setTextColor(getResources().getColor(R.color.color_tab_text_nor));
                break;
            default:
                break;
        }
        switch (cindex)
        {
            case TAB_TRACK:
                iv_tab0.setImageDrawable(getResources().getDrawable(mImg_openArray[TAB_TRACK]));
                tv_tab0.setTextColor(getResources().getColor(R.color.color_tab_text_pre));
                break;
            case TAB_INTERAC:
                iv_tab1.setImageDrawable(getResources().getDrawable(mImg_openArray[TAB_INTERAC]));
                tv_tab1.setTextColor(getResources().getColor(R.color.color_tab_text_pre));
                break;
            case TAB_SQUE:
                iv_tab2.setImageDrawable(getResources().getDrawable(mImg_openArray[TAB_SQUE]));
                tv_tab2.setTextColor(getResources().getColor(R.color.color_tab_text_pre));
                break;
            case TAB_STUDY:
                iv_tab3.setImageDrawable(getResources().getDrawable(mImg_openArray[TAB_STUDY]));
                tv_tab3.setTextColor(getResources().getColor(R.color.color_tab_text_pre));
                break;
            case TAB_MORE:
                iv_tab4.setImageDrawable(getResources().getDrawable(mImg_openArray[TAB_MORE]));
                tv_tab4.setTextColor(getResources().getColor(R.color.color_tab_text_pre));
                break;
            default:
                break;
        }
        hideTabRedDot(cindex);

    }


    //实现5个底部TAB的点击响应处理
    private class TabsListener implements View.OnClickListener
    {
        private int index;

        /**
         * Each bottom tab holds its own fixed index.
         */
        public TabsListener(int index)
        {
            this.index = index;
        }

        /**
         * Marks the adapter so the switch changes the interactive fragment, then jumps with no
         * animation. The track tab turns off swiping because its page is a map.
         */
        @Override
        public void onClick(View v)
        {
            mTabsAdapter.setOntabNeedChangeIterFrag(true);
            mTabs_viewPager.setCurrentItem(index, false);
            if (index == TAB_TRACK)
            {
                mTabs_viewPager.setCanScroll(false);//轨迹页禁止滑动切换
            } else
            {
                mTabs_viewPager.setCanScroll(true);
            }
        }
    }

    /**
     * 当底部Tab项 被切换时的 处理操作。
     *
     * @param index
     * @param isBroadcast
     */
    public void onTabChanged(int index, boolean isBroadcast)
    {
            // Runs each time a tab becomes selected. It sends an analytics event with the tab name
            // and updates the icons while currentTab still holds the old tab. It then rebuilds the
            // toolbar and starts or stops polling for the new tab.
            String tabName = getTabName(index);
            clickMap.put("type", tabName);
            MobclickAgent.onEvent(this.getBaseContext(), "MainAcTabClick", clickMap);
            changeTabIcon(index);
            // Must be assigned after changeTabIcon, which relies on the old value.
            currentTab = index;//必须的
            KeyBoardUtils.hideKeybord(this);
            // Swiping is turned back on here and then turned off again only for the track tab.
            mTabs_viewPager.setCanScroll(true);
            if (currentTab == TAB_TRACK)
            {
                initTrackToolBar(BearApplication.deviceId);
                base.isModeInCall(false);
                isLooping = false;
                // Clearing every message on the interactive handler stops a pending poll. With
                // isLooping false, a tick that still runs will not post again.
                mHandler.removeCallbacksAndMessages(null);
                mTabs_viewPager.setCanScroll(false);
            } else if (currentTab == TAB_INTERAC)
            {
                initInteractiveToolBar(BearApplication.deviceId);
                // Sends code 166 to this activity's handler on entering the interactive tab. Every
                // other tab gets 167 further down.
                handler.sendEmptyMessage(166);
                // Clears a pause flag left over from earlier, so the new chain is not stopped at
                // its first tick.
                isActivityPause = false;
                if (isBroadcast)
                {
                    interactiveFragment.onResume();
                }
                looping();
            } else if (currentTab == TAB_SQUE)
            {
                String currUrl = squareFragment.getCurrUrl();
                base.isModeInCall(false);
                // The square toolbar depends on the page the web view is showing, so the current
                // address is read first.
                changeSquareToolbar(currUrl);
                mHandler.removeCallbacksAndMessages(null);
                isLooping = false;
                squareFragment.hideRefresh();
                squareFragment.scrollTop();
            } else if (currentTab == TAB_STUDY)
            {
                boolean isEdit = studyFragment.isEditStatus();
                if (isEdit)
                {
                    initStudyToolbarPushEdit();
                } else
                {
                    initStudyToolbarDefault();
                }
                mHandler.removeCallbacksAndMessages(null);
                isLooping = false;
                // The study data reloads only once after a watch change, and the flag is cleared
                // here.
                if (isPidChanged)
                {
                    studyFragment.initData();
                    isPidChanged = false;
                }
                checkStreamVolume();
                base.isModeInCall(false);
            } else if (currentTab == TAB_MORE)
            {
                initMoreToolBar();
                base.isModeInCall(false);
                mHandler.removeCallbacksAndMessages(null);
                isLooping = false;//停止轮询
            }
            if (currentTab != TAB_INTERAC)
            {
                handler.sendEmptyMessage(167);
            }
            // The toolbar message dot shows only on the square tab while there is a new message
            // and the page is the home page, the task list or empty of address. This is the same
            // test that setSquareRedDot applies.
            if (hasNewSquareMsg && currentTab == TAB_SQUE)
            {
                String url = squareFragment.getCurrUrl();
                if ("".equals(url) || null == url)
                {
                    base.hideMsgRedot();
                } else
                {
                    if (url.contains("homePage") || url.contains("initHomePage") || url.equals("http://square.example") || url.contains("taskList"))
                    {
                        base.showMsgRedot();
                    } else
                    {
                        base.hideMsgRedot();
                    }
                }
            } else
            {
                base.hideMsgRedot();
            }
            // Any tab change stops playback in all three fragments, including the interactive
            // one's recording.
            stopRecord(true);//切换标签关闭录音
            //隐藏编辑状态
            if (studyFragment != null && currentTab != TAB_STUDY)
            {
                boolean isEditStatus = studyFragment.isEditStatus();
                if (isEditStatus)
                    studyFragment.hideEdit();
            }
     }

    public void initToolAudioPlayMode()
    {
    }

    public void setIsModeIncall(boolean isModeInCall)
    {
        base.isModeInCall(isModeInCall);
    }

    /**
     * Indexes outside the five constants fall back to "tab" in the analytics event.
     */
    private String getTabName(int index)
    {
        String tabName = "tab";
        switch (index)
        {
            case TAB_TRACK:
                tabName = "Tab_Track";
                break;
            case TAB_INTERAC:
                tabName = "Tab_Interac";
                break;
            case TAB_SQUE:
                tabName = "Tab_Sque";
                break;
            case TAB_STUDY:
                tabName = "Tab_Study";
                break;
            case TAB_MORE:
                tabName = "Tab_More";
                break;

            default:
                break;
        }
        return tabName;
    }

    /**
     * Does nothing while the activity is paused. Otherwise the track, interactive and study
     * fragments each stop playback, and only the interactive one gets the flag.
     */
    private void stopRecord(boolean stopInteracRecord)
    {
        if (!isActivityPause)
        {
            rlTimeFragment.stopPlayRecord();
            interactiveFragment.stopPlayRecord(stopInteracRecord);
            studyFragment.stopPlayRecord();
        }
    }


    /**
     * 轨迹页的标题栏
     */
    private void initTrackToolBar(String pid)
    {
        // Builds the three toolbar slots, -1 for the left, 0 for the center and 1 for the right.
        // The center shows the kid's name, or the default name when it is empty or null, and shows
        // the plain track title when the pid is not in deviceMap.
        String centerTitle;
        HashMap<String, Device> deviceMap = DevListUtil.getInstance().deviceMap;
        centerTitle = getString(R.string.baby_track);
        if (!"".equals(pid ))
        {
            Device device = deviceMap.get(pid );
            if (device != null)
            {
                String nameOfKid = device.getNameOfKid();
                if ("".equals(nameOfKid ) || null == nameOfKid )
                {
                    nameOfKid = getString(R.string.name_of_kid_default);
                }
                centerTitle = nameOfKid;
            }
        }
        base.setToolbar(-1, 0, "菜单", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openItemsMenu();
            }
        }, this);
        // The center title opens the watch picker, anchored at the helper's anchor view.
        base.setToolbar(0, R.drawable.icon_device_list, centerTitle, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showChangeDevicePopWindow(base.viewToolAnchor);
            }
        }, this);
        base.setToolbar(1, 0, getString(R.string.track), new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(MainActivity.this,HistoryActivity.class));
            }
        }, this);
    }

    /**
     * Same title rules as the track toolbar, but the right slot clears the chat list.
     */
    private void initInteractiveToolBar(String pid)
    {
        String centerTitle;
        HashMap<String, Device> deviceMap = DevListUtil.getInstance().deviceMap;
        centerTitle = getString(R.string.interactive);
        if (!"".equals(pid))
        {
            Device device = deviceMap.get(pid );
            if (device != null)
            {
                String nameOfKid = device.getNameOfKid();
                if ("".equals(nameOfKid ) || null == nameOfKid )
                {
                    nameOfKid = getString(R.string.name_of_kid_default);
                }
                centerTitle = nameOfKid;
            }
        }

        base.setToolbar(-1, 0, "菜单", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When the keyboard is up it is hidden first and the menu opens 400 ms later,
                // after it has gone. Otherwise the menu opens with no delay.
                int delayMillis = 0;
                if (KeyBoardUtils.isKeyBoardShow)
                {
                    delayMillis = 400;
                }
                KeyBoardUtils.hideKeybord(MainActivity.this);
                myDL.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        openItemsMenu();
                    }
                }, delayMillis);
            }
        }, this);
        base.setToolbar(0, R.drawable.icon_device_list, centerTitle, new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                showChangeDevicePopWindow(base.viewToolAnchor);
            }
        }, this);
        base.setToolbar(1, 0,"清空", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                interactiveFragment.cleanList();          //清空聊天界面
            }
        }, this);

    }


    /**
     * 广场部分的工具栏布局变化
     *
     * @param l         左边图标
     * @param lText     左边文字
     * @param m         中间
     * @param r         右边图标
     * @param listener_L 点击事件左边
     * @param listener_R 点击事件右边
     */
    public void initSqueToolBar(int l, String lText, String m, int r, View.OnClickListener listener_L, View.OnClickListener listener_R)
    {
        // The right slot never shows text, only the icon r. The center slot has no click action.
        base.setToolbar(-1, l, lText, listener_L, this);
        base.setToolbar(0, 0, m, null, this);
        base.setToolbar(1, r, "", listener_R, this);
    }
    /**
     * Both side slots are emptied and get no listeners, leaving only the study title.
     */
    private void initStudyToolbarDefault(){
        base.setToolbar(-1, 0, "", null, this);
        base.setToolbar(0, 0, getString(R.string.study), null, this);
        base.setToolbar(1, 0, "", null, this);
    }
    /**
     * The left button's click casts the current page to StudyFragment, so it only works while
     * currentTab is TAB_STUDY, as it is when onTabChanged or onKeyDown builds this toolbar.
     */
    public void initStudyToolbarPushEdit()
    {
        base.setToolbar(-1, -11, "default", new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                StudyFragment fragment = (StudyFragment) fragments.get(currentTab);
                fragment.hideEdit();
                initStudyToolbarDefault();
            }
        }, this);
        base.setToolbar(0, 0, getString(R.string.study), null, this);
        base.setToolbar(1, 0, "", null, this);
    }
    private void initMoreToolBar()
    {
        base.setToolbar(-1, 0, "", null, this);
        base.setToolbar(0, 0, getString(R.string.more), null, this);
        base.setToolbar(1, 0, "", null, this);
    }




    /**
     * Starts a polling chain unless one is already running. The first tick comes after 2000 ms and
     * each later one after loopTime, so entering the tab at 0 s polls at 2 s, 32 s, 62 s and so
     * on. Each tick fetches the timeline into mList through mHandler. The chain ends on pause, on
     * cleared isLooping or while a record is playing.
     */
    public void looping()
    {
        if (!isLooping)
        {
            LogUtils.wtf("looping*****", "isLooping start");
            isLooping = true;
            // The chain reposts the same Runnable to mHandler, so removeCallbacksAndMessages(null)
            // on that handler cancels it.
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    // A pause still in force at its next tick ends the chain. It also resets
                    // isActivityPause, so the next tab change or resume has to call looping() again.
                    if (isActivityPause)
                    {
                        LogUtils.e("***********looping", "looping stop, activity pause|");
                        isActivityPause = false;
                        isLooping = false;
                    } else
                    {
                        if (isLooping)
                        {
                            // A record playing on the tick ends the chain. Polling starts again
                            // only when looping() is called again, for example on resume or on a
                            // tab change.
                            if (interactiveFragment.isRecordPlaying())
                            {
                                LogUtils.e("***********looping", "looping stop, isPlaying");
                                isLooping = false;
                            } else
                            {
                                LogUtils.e("looping***********", "looping one time");
                                // Each tick builds a fresh task object and keeps only the latest
                                // one for cancelling in onDestroy.
                                mTimeLineTask = new TimeLineServerTaskNew(getApplicationContext(), mList, mHandler);
                                mTimeLineTask.execute();
                                mHandler.postDelayed(this, loopTime);
                            }
                        } else
                        {
                            LogUtils.e("***********looping", "looping stop");
                        }
                    }
                }
            }, 2000 );
        }
    }

    /**
     * 点击最上方手表按钮 显示 选取手表的 提示框
     * DevicePopupWindow类
     * 实现了 getCurrentPid 接口
     */
    private void showChangeDevicePopWindow(View v)
    {

        // The picker gets the shared id list and device map, and the chosen watch comes back
        // through changeCurrentPid.
        DevicePopupWindow window = new DevicePopupWindow(this, DevListUtil.getInstance().pidList,
                DevListUtil.getInstance().deviceMap);
        window.setOnGetCurrentPid(this);
        window.windowShow(v);
    }

    /*********************************************************************************************界面生命周期 方法 响应区**************************************************************************/
    @Override
    protected void onRestart()
    {
        // onStop cancelled the location timer, so returning schedules it again, this time without
        // a progress dialog.
        super.onRestart();
        getGpsLoc(1000, false);
        // The interactive list reloads only when the fragment's static flag asks for it.
        if (InteractiveFragment.needReFresh)
        {
            interactiveFragment.onResume();
        }
    }

    @Override
    protected void onPause()
    {
        // The next polling tick reads this flag and ends the chain, and until onStart or onResume
        // clears it, progress dialogs and stopRecord are skipped.
        super.onPause();
        MobclickAgent.onPause(this);
        isActivityPause = true;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Location polling stops while the activity is not visible.
        CmdTimer.getInstanse().cancel();
    }

    @Override
    protected void onDestroy()
    {
        // Shutdown order: flags and the timer stop first, open windows are told to close by the
        // "window_close" broadcast, then the polling task, receivers, map location, guide, dialog
        // and pool are released, with super called last.
        isActivityPause = true;
        CmdTimer.getInstanse().cancel();
        sendBroadcast(new Intent("window_close"));
        if (mTimeLineTask != null)
        {
            mTimeLineTask.cancel(true);
        }
        unregisterReceivers();
        if (rlTimeFragment != null)
        {
            rlTimeFragment.stopLocation();
        }
        if (mGuiderWindow != null && mGuiderWindow.isShowing())
        {
            mGuiderWindow.cancel();
        }
        dismissProgressDialog();
        if (pool != null)
        {
            pool.shutdown();
        }
        super.onDestroy();
    }

    private void unregisterReceivers()
    {
        // Each receiver is unregistered only if initReciever created it.
        if (mainReceiver != null)
        {
            unregisterReceiver(mainReceiver);
        }
        if (mSmsResultReceiver != null)
            unregisterReceiver(mSmsResultReceiver);

        if (mWorkConnectionStateReceiver != null)
            unregisterReceiver(mWorkConnectionStateReceiver);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // While the guide window shows, every key is swallowed and super never sees it. An open
        // side menu or the study edit mode is closed first, and the method then returns false
        // without calling super.
        if (mGuiderWindow != null && mGuiderWindow.isShowing())
            return false;
        if (myDL.isOpen())
        {
            myDL.close();
        } else if (currentTab == TAB_STUDY && studyFragment.isEditStatus())
        {
            studyFragment.hideEdit();
            initStudyToolbarDefault();
        } else
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_BACK://返回键
                    // firstTime starts at 0, so the first back press always shows the toast. For
                    // example, presses at 0 s and 1.5 s exit, while presses at 0 s and 3 s show
                    // the toast twice.
                    long secondTime = System.currentTimeMillis();
                    if (secondTime - firstTime > 2000)
                    {//如果两次按键时间间隔大于2秒，则不退出
                        ToastUtil.show(this, "再按一次退出邦邦熊");
                        firstTime = secondTime;//更新firstTime
                        return true;
                    } else
                    {//两次按键小于2秒时，退出应用
                        try
                        {
                            // On exit all of the app's notifications are cleared, ignoring any
                            // failure, and every tracked activity is finished before super handles
                            // the key.
                            NotificationManager manager = (android.app.NotificationManager) this
                                    .getSystemService(NOTIFICATION_SERVICE);
                            manager.cancelAll();
                        } catch (Exception e)
                        {
                        }
                        BearApplication.getInstance().finishActivities();
                    }
                    break;
            }
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public void changeCurrentPid(String pid)
    {
        // A switch is refused while the track fragment runs a command, and choosing the current
        // watch does nothing. Otherwise the device is stored, the screen is rebuilt and a location
        // fetch starts after 10 ms with a progress dialog.
        if (RealTimeTrackFragment.isStartCmd())
        {
            ToastUtil.show(MainActivity.this, "手表正在执行命令,请稍候切换");
        } else if (!BearApplication.deviceId.equals(pid))
        {
            BearApplication.getInstance().setCurrentDevice(pid);
            changeMainInfo(pid);
            getGpsLoc(10, true);
        }
    }

    /**
     * On the interactive tab, pending messages are cleared and isLooping is reset before
     * looping(), so a fresh chain starts for the new watch. The map is cleared and set up again
     * whatever tab is showing, and the header is updated last.
     */
    private void changeMainInfo(String pid)
    {
        if (currentTab == TAB_INTERAC)
        {
            initInteractiveToolBar(pid);
            interactiveFragment.onResume();
            mHandler.removeCallbacksAndMessages(null);
            isLooping = false;
            looping();
        }
        if (currentTab == TAB_TRACK)
        {
            initTrackToolBar(pid);
        }
        if (rlTimeFragment != null)
        {
            rlTimeFragment.cleanMarker();
            rlTimeFragment.stopLocation();
            rlTimeFragment.initLoaction(false);
            rlTimeFragment.initCallButton();
        }
        setLeftDevInfo("changeCurrentPid");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results are matched on resultCode alone. Every screen started from onClick uses request
        // code 0, so requestCode is never checked.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == DevManageActivity.CHANGE_AVA)
        {
            setLeftDevInfo("onActivityResult");
            changeMainInfo(BearApplication.deviceId);
        } else if (resultCode == 654)
        {
            changeCurrentTab(TAB_TRACK);
            isNeedShowGuidePager = true;
            startGuide(100);
        } else if (resultCode == SubSquarePageActivity.UPDATE_RESULT)
        {
            // The two extras name works whose like count or comment count changed. Each one
            // updates the square only when it is present.
            if (data != null)
            {
                String updateWorkIdG = data.getStringExtra("updateWork_good");
                String updateWorkIdC = data.getStringExtra("updateWork_comm");
                if (!TextUtils.isEmpty(updateWorkIdG))
                {
                    squareFragment.updateGoodNumByWorkId(updateWorkIdG);
                }
                if (!TextUtils.isEmpty(updateWorkIdC))
                {
                    squareFragment.updateCommentNumByWorkId(updateWorkIdC);
                }
            }
        } else if (resultCode == SubSquarePageActivity.FINISH_GGUIDE)
        {//完成
            isNeedShowGuidePager = false;
            changeCurrentTab(TAB_TRACK);
        } else if (resultCode == SubSquarePageActivity.UPDATE_HOMEPAGE)
        {
            if (squareFragment != null)
            {
                squareFragment.reload();
            }
        } else if (resultCode == 733)
        {
            if (squareFragment != null)
            {
                squareFragment.getCurrUrl();
                squareFragment.setAcc();
                squareFragment.changeWebViewUrl("http://square.example");
            }
            if (interactiveFragment != null)
            {
                interactiveFragment.notifyListDataChange();
            }

        }
    }

    /**
     * Home-like addresses get the message and user icons. Any other address gets a back button
     * whose title comes from the first substring that matches, in the order written. For example,
     * an address containing "my" gets the mine title even if it also holds "workList", and the
     * message pages go back to the home page instead of the previous page.
     */
    public void changeSquareToolbar(String url)
    {
        if ("".equals(url ) || null == url ||
                (url.contains("homePage") || url.contains("initHomePage") || url.equals("http://square.example") || url.contains("taskList")))
        {
            initSqueToolBar(R.drawable.icon_message, "", getString(R.string.square), R.drawable.icon_user, squareFragment.toMessageURL(), squareFragment.toMyURL());
        } else
        {
            if (url.contains("my"))
            {
                initSqueToolBar(-11, "default", getString(R.string.mine), 0, squareFragment.goBackURL(), null);
            } else if (url.contains("viewMyWork"))
            {
                initSqueToolBar(-11, "default", getString(R.string.my_work), 0, squareFragment.goBackURL(), null);
            } else if (url.contains("workList"))
            {
                initSqueToolBar(-11, "default", getString(R.string.view_my_work), 0, squareFragment.goBackURL(), null);
            } else if (url.contains("viewTask"))
            {
                initSqueToolBar(-11, "default", getString(R.string.view_task), 0, squareFragment.goBackURL(), null);
            } else if (url.contains("publicWork"))
            {
                initSqueToolBar(-11, "default", getString(R.string.commit_work), 0, squareFragment.goBackURL(), null);
            } else if (url.contains("message") || url.contains("systemMessage"))
            {
                initSqueToolBar(-11, "default", getString(R.string.message_management), 0, squareFragment.goHomePage(), null);
            } else if (url.contains("findTaskList"))
            {
                initSqueToolBar(-11, "default", getString(R.string.square), 0, squareFragment.goBackURL(), null);
            } else
            {
                initSqueToolBar(R.drawable.icon_message, "", getString(R.string.square), R.drawable.icon_user, squareFragment.toMessageURL(), squareFragment.toMyURL());
            }
        }
        // Re-applies the stored square flag. When it is true the tab dot is shown again and the
        // toolbar dot is set to match the new page.
        showSquareTabDot(hasNewSquareMsg, 0);
    }

    /**
     * 手表列表  下载 回调接口 OnDevInfoDownLoadLitener
     */
    @Override
    public void downLoadDevInfoDone()
    {
        // The device list may finish off the UI thread, so the work is moved onto it. When
        // onResult calls this already on the UI thread, runOnUiThread runs it at once.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setLeftDevInfo("downLoadDevInfoDone");
                if (currentTab == TAB_INTERAC)
                {
                    initInteractiveToolBar(BearApplication.deviceId);
                }
                if (currentTab == TAB_TRACK)
                {
                    initTrackToolBar(BearApplication.deviceId);
                }
            }
        });
    }

    /**
     * Only the interactive and square tabs have a dot, so any other index does nothing.
     */
    public void showTabRedDot(int tabIndex)
    {
        if (tabIndex == TAB_INTERAC)
        {
            ivtab1Dot.setVisibility(View.VISIBLE);
        }
        if (tabIndex == TAB_SQUE)
        {
            ivtab2Dot.setVisibility(View.VISIBLE);
        }
    }
    private void hideTabRedDot(int tabIndex)
    {
        if (tabIndex == TAB_INTERAC)
        {
            ivtab1Dot.setVisibility(View.GONE);
        }
        if (tabIndex == TAB_SQUE)
        {
            ivtab2Dot.setVisibility(View.GONE);
        }
    }

    /**
     * Runs on entering the study tab. Only when the music stream volume is 0 is a BaseDialog
     * built, with a title, message and single negative button.
     */
    private void checkStreamVolume()
    {
        AudioManager audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume == 0)
        {
            BaseDialog dialog = new BaseDialog(this);
            dialog.setTitle(R.string.comment);
            dialog.setMessage(R.string.stream_volume_comment);
            dialog.setNegativeButton("我知道了", null);
            dialog.hidePositiveButton();
        }
    }

    @Override
    public void sendSmsResult(boolean sendSuccess, String action, Bundle bundle)
    {
        // The bundle must carry a "tag" naming the fragment that sent the SMS. The result goes to
        // that fragment only, and an unknown tag is ignored.
        String tag = bundle.getString("tag");
        LogUtils.e("MainActivity - tag：" + tag, "sendSuccess =" + sendSuccess + "  action=" + action + "  bundle=" + bundle);
        if ("RealTimeTrackFragment".equals(tag))
        {
            rlTimeFragment.sendSmsResult(sendSuccess, action, bundle);
        }
        if ("InteractiveFragment".equals(tag))
        {
            interactiveFragment.sendSmsResult(sendSuccess, action, bundle);
        }
    }

    /**
     * 广场的红点展示
     */
    public void showSquareTabDot(boolean hasMsg, int flag)
    {
        // Flag 0 stores the square message state and flag 1 the more page state. A true value
        // shows the matching dot, while false only updates the stored flag and leaves a visible
        // dot in place. Other flags are ignored.
        if (flag == 0)
        {
            hasNewSquareMsg = hasMsg;
            if (hasNewSquareMsg)
            {
                setSquareRedDot(View.VISIBLE);
            }
        } else if (flag == 1)
        {
            hasNewPage = hasMsg;
            if (hasNewPage)
            {
                moreFragment.showNewPagerNotify();
            }

        }
    }

    public void setSquareRedDot(int visible)
    {
        // GONE clears the stored square flag and hides the toolbar dot. Any other visibility shows
        // the toolbar dot only on the square tab's home-like pages.
        ivtab2Dot.setVisibility(visible);
        if (visible == View.GONE)
        {
            base.hideMsgRedot();
            hasNewSquareMsg = false;
        } else
        {
            if (currentTab == TAB_SQUE)
            {
                String url = squareFragment.getCurrUrl();
                if ("".equals(url) || null == url)
                {
                    base.hideMsgRedot();
                } else
                {
                    if (url.contains("homePage") || url.contains("initHomePage") || url.equals("http://square.example") || url.contains("taskList"))
                    {
                        base.showMsgRedot();
                    } else
                    {
                        base.hideMsgRedot();
                    }
                }
            } else
            {
                base.hideMsgRedot();
            }
        }
    }


    //切换Tab页
    public void changeCurrentTab(int tab)
    {
        // Moves the pager without animation. Assigning currentTab and rebuilding the toolbar are
        // left to onTabChanged.
        mTabs_viewPager.setCurrentItem(tab, false);
        changeTabIcon(currentTab);
    }

    private void checkshowGuidePage()
    {
        // The preference defaults to true, so the guide shows on first run. startGuide writes it
        // as false at once, so it is not shown again.
        isNeedShowGuidePager = (boolean) SPUtils.get(this, "guide_", true);
        startGuide(1500);
    }

    private void startGuide(int delayMillis)
    {
        if (isNeedShowGuidePager)
        {

            // The preference is written before the delayed show, so even if the activity closes
            // before the window appears, the guide is marked as shown.
            SPUtils.put(this, "guide_", false);
            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    showGuideWindow();
                }
            }, delayMillis);
        }
    }

    private void showGuideWindow()
    {
        // A new guide window is built only when none is showing, so repeated starts do not stack
        // windows.
        if (mGuiderWindow == null || !mGuiderWindow.isShowing())
        {
            mGuiderWindow = new GuiderWindow(this, 0);
            mGuiderWindow.show().startGuide();
        }
    }

    public void guideToMyUrl()
    {
        // Expects a guide window to exist, since it is cancelled without a null check before the
        // square opens the user's page.
        mGuiderWindow.cancel();
        squareFragment.toMy(true);
    }

    private void showProgressDialog(String message, boolean CanceledOnTouchOutside)
    {
        // Skipped while paused, so a delayed location check firing in the background shows no
        // dialog. A single dialog is reused and only its message changes.
        if (isActivityPause)
            return;
        if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setCanceledOnTouchOutside(CanceledOnTouchOutside);//设置点击屏幕外部是否取消Dialog

        mProgressDialog.setMessage(message);
        if (!mProgressDialog.isShowing())
            mProgressDialog.show();
    }

    private void dismissProgressDialog()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
    }

    public void squareScrollToTop()
    {
        if (squareFragment != null)
        {
            squareFragment.scrollTop();
        }
    }

    public void setHasReadPage()
    {
        hasNewPage = false;
    }

    public void setInternetConnectState(boolean isConnected)
    {
        if (rlTimeFragment != null)
        {
            rlTimeFragment.setInternetConnectState(isConnected);
        }
        // On reconnect, after the first location result, the map location, watch list, location
        // timer and square all reload. The timer restarts at once with a progress dialog. While no
        // result has come yet, only the track fragment learns the network state.
        if (isConnected)
        {//没网络时不加载数据
            if(!isFirstGetLoc){
                rlTimeFragment.initLoaction(false);
                DevListUtil.getInstance().refresh(getBaseContext(), false);
                getGpsLoc(0, true);
                if (squareFragment != null)
                {
                    squareFragment.reload();
                }
            }
        }
    }

    @Override
    public void onResult(int resultCode, String body)
    {
        // Receives the GetDevIDList result. On 200 with a body, the local device table for this
        // account is cleared and a current watch is chosen. The stored watch wins if its id
        // appears in the body, then the first watch in the list, and with no watches the
        // add-device screen opens.
        if (resultCode == 200)
        {//获取设备列表
            String username = SPUtils.getAccountString(this, "_userI");
            String deviceId = SPUtils.getCurrentDeviceId(this, username);
            if (body != null)
            {
                DeviceDBManager.getInstance(this)
                        .delete(DevListUtil.getInstance().getDevList(), username);//清除本地数据库中的手表列表
                // The check is a plain substring search of the raw response body, and an empty
                // stored id skips it.
                if ((!"".equals(deviceId)) && body.contains(deviceId))
                {
                    BearApplication.getInstance().setCurrentDevice(deviceId);
                    downLoadDevInfoDone();
                } else
                {
                    ArrayList<HashMap<String, String>> devList = DevListUtil.getInstance().getDevList();
                    if (devList.size() == 0)
                    {
                        Intent intent = new Intent(this, AddNewDeviceActivity.class);
                        intent.putExtra("type", LoadingActivity.class.getSimpleName());
                        startActivity(intent);
                    } else
                    {
                        HashMap<String, String> hashMap = devList.get(0);
                        BearApplication.getInstance().setCurrentDevice(hashMap.get("id"));
                        downLoadDevInfoDone();
                    }
                }
            } else
            {
                ToastUtil.show(this, R.string.get_data_fail);
            }
        } else
        {
            // A result of -1 shows the check-network message, and any other non-200 code shows the
            // generic failure.
            if (resultCode == -1)
            {
                ToastUtil.show(this, R.string.check_net);
            } else
            {
                ToastUtil.show(this, R.string.get_data_fail);
            }
        }
    }


}
