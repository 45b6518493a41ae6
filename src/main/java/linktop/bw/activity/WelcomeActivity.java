/*
 * Full-screen splash that sets up analytics, reads the saved first-run and login state, checks the
 * server host on a worker thread, and then opens the next screen after a delay. The thread is
 * started before into() runs, but its UI-thread callback cannot run until onCreate returns, so
 * first, user and logoin are set before leaveWelcomeAct reads them.
 */
package linktop.bw.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import cn.jpush.android.api.InstrumentedActivity;

import com.example.kidproject.R;
import com.zendatro.API.CSSApi;
import com.zendatro.oauth.MiscUtil;
import com.umeng.analytics.MobclickAgent;

import utils.common.LogUtils;
import utils.common.SPUtils;
import utils.common.UserHeadIconUtils;

@TargetApi(19)
public class WelcomeActivity extends InstrumentedActivity {
    /**
     * Delay in milliseconds before the next screen is opened.
     */
    private static int TIME = 2100;
    /**
     * The stored account up to its first "@", for example "abc@host" becomes "abc"; an empty
     * account gives "", because splitting an empty string yields one empty element.
     */
    private String user;
    // 是否第一次打开应用
    private boolean first;
    // 是否登录过
    private boolean logoin = false;
    // 账号是否过期
    private boolean checkExpireTime;
    // 页面是否销毁
    private boolean isDestory;

    public static boolean isWelcomAtyFinished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // 设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // 友盟统计调试模式设为false
        MobclickAgent.setDebugMode(false);
        // 友盟统计设置session失效延迟的时间，设成1秒
        MobclickAgent.setSessionContinueMillis(1 * 1000);
        // 更新友盟在线参数
        MobclickAgent.updateOnlineConfig(getApplicationContext());

        // 子线程加载服务器地址和端口，判断账号是否过期
        getHost$Ports();
        // 准备数据，判断用户是否第一次使用
        into();
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler is nulled here, so leaveWelcomeAct must check isDestory before posting on
        // it.
        handler.removeCallbacksAndMessages(null);
        handler = null;
        // 标记欢迎页已销毁
        isWelcomAtyFinished = true;
        isDestory = true;
    }

    boolean stopThere = false;

    private void into() {
        // 获取用户是否第一次启动该app
        first = (Boolean) SPUtils.get(this, "isNewFirst_1", true);
        // 获取当前用户账号
        user = SPUtils.getAccountString(this, "_userI").split("@")[0];
        LogUtils.e("WelcomeActivity", "value:" + user);
        if (!"".equals(user)) {
            // 获取用户上次退出时是否登录
            logoin = (Boolean) SPUtils.get(this, "isNewLogin", false);
        } else {
            logoin = false;
        }
        LogUtils.e("WelcomeActivity", "logoin:" + logoin);
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 0 only sets stopThere, and message 2 schedules navigation the same way the
            // host check does.
            if (msg.what == 0) {
                stopThere = true;
            } else if (msg.what == 2) {
                leaveWelcomeAct();
            }
        };
    };

    private void leaveWelcomeAct() {
        // Navigation is posted TIME (2100 ms) after the host check returns, on the handler field,
        // whose messages onDestroy drops. Once the activity is destroyed nothing is posted.
        if (isDestory) {
            return;
        }
        handler.postDelayed(new Runnable() {
            private Intent intent;

            public void run() {
                // First launch opens SpanlishActivity. A logged-in user opens MainActivity, either
                // with the short user name or, when it is empty, with the full stored account and
                // the password stored under its number plus "_passW". Anyone else opens
                // SMSLoginActivity.
                if (first) {
                    intent = new Intent(WelcomeActivity.this, SpanlishActivity.class);
                } else {
                    if (logoin) {
                        UserHeadIconUtils.newInstance(WelcomeActivity.this).doRandom();
                        if (!"".equals(user)) {
                            intent = new Intent(WelcomeActivity.this, MainActivity.class);
                            intent.putExtra("user", user);
                        } else {
                            intent = new Intent(WelcomeActivity.this, MainActivity.class);
                            String username = SPUtils.getAccountString(WelcomeActivity.this, "_userI");
							String userNum = MiscUtil.getNumber(username);
                            String psw = SPUtils.getAccountString(WelcomeActivity.this, userNum + "_passW");
                            intent.putExtra("username", username);
                            intent.putExtra("psw", psw);
                        }

                    } else {
                        intent = new Intent(WelcomeActivity.this, SMSLoginActivity.class);
                    }
                }
                startActivity(intent);
                // The transition is set after startActivity and before finish so it applies to
                // this switch.
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                finish();

            }
        }, TIME);
    }

    private void getHost$Ports() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                stopThere = true;
                // The host check runs on a worker thread, and its result is applied on the UI
                // thread. Both outcomes lead to leaveWelcomeAct, which does nothing once the
                // activity is destroyed.
                checkExpireTime = CSSApi.checkHostports(getBaseContext());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // After a successful check, navigation is scheduled and stopThere is
                        // cleared.
                        if (checkExpireTime) {
                            leaveWelcomeAct();
                            stopThere = false;
                        } else {
                            if (!isDestory) {
                                // 无论是否有过期时间，都让用户进去
                                leaveWelcomeAct();
                            }
                        }
                    }
                });

            }
        }).start();
    }
}
