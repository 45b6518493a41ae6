/*
 * Edits a watch's sleep schedule: default (22:00 to 06:00 next day), never, or a custom span, with
 * mode numbers 3, 1 and 2. Saving encodes the choice as "mode-in-day-out-seconds" into the cached
 * Device and uploads it on a pool thread. handler then either stores the parsed parts with a
 * success stamp and broadcasts SleepSetReceiver.ACTION, or restores the previous sleepTime and
 * records a failure stamp.
 */
package linktop.bw.activity;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.example.kidproject.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import linktop.bw.broadcast.SleepSetReceiver;
import linktop.bw.uis.ToastUtil;

import utils.common.DevListUtil;
import utils.common.SPUtils;
import utils.nets.EventHandlingPoolUtils;
import utils.nets.UploadDevInfoRunnable;
import utils.objects.Device;

/**
 * 休眠模式：默认 / 从不休眠 / 自定义时段，写入手表资料(sleepTime)并同步到服务器。
 */
public class SleepingModeActivity extends BaseActivity implements View.OnClickListener {
    private RadioGroup rgMode;
    private TextView tvIn, tvOut;
    /**
     * sleep and oldSleep are set in onClick before the upload starts and are read back by handler.
     */
    private String inTime, outTime, oldSleep, sleep, pid;
    private Device device;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissProgressDialog();
            // The stamp is in seconds, matching the seconds that showState multiplies back to
            // milliseconds.
            long now = System.currentTimeMillis() / 1000;
            // For example, "2-23:30-次日-07:00-S" splits into five parts: mode, start, day word, end
            // and save seconds. None of these parts contains "-".
            String[] split = sleep.split("-");
            // what 1 is treated as success; any other value is treated as failure.
            if (msg.what == 1) {
                SPUtils.storeSleepMode(mContext, pid, Integer.valueOf(split[0]), split[1], split[2], split[3], split[4]);
                SPUtils.storeSleepSucc(mContext, pid, "true", now);
                // setPackage keeps the broadcast inside this app.
                sendBroadcast(new Intent(SleepSetReceiver.ACTION).putExtra("pid", pid).setPackage(getPackageName()));
                ToastUtil.show(mContext, "休眠模式设置成功");
                finish();
            } else {
                // Restoring oldSleep keeps the cached Device from holding a schedule the server
                // did not accept.
                device.setSleepTime(oldSleep);
                SPUtils.storeSleepSucc(mContext, pid, "false", now);
                ToastUtil.show(mContext, "休眠模式设置失败");
                showState();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.sb_activity_sleeping);
        setToolbar(-1, -11, "default", getDefualtClickListener(this));
        setToolbar(0, 0, "休眠模式", null);
        setToolbar(1, 0, "保存", this);
        pid = BearApplication.deviceId;
        Intent intent = getIntent();
        // A missing mode falls back to 3, the default mode.
        int mode = intent.getIntExtra("mode", 3);
        inTime = intent.getStringExtra("intime");
        outTime = intent.getStringExtra("outtime");
        // If either time is missing, both reset to the default span, so a pair is never half
        // custom.
        if (inTime == null || outTime == null) {
            inTime = "22:00";
            outTime = "06:00";
        }
        rgMode = (RadioGroup) findViewById(R.id.sb_rg_mode);
        tvIn = (TextView) findViewById(R.id.sb_tv_in);
        tvOut = (TextView) findViewById(R.id.sb_tv_out);
        tvIn.setOnClickListener(this);
        tvOut.setOnClickListener(this);
        rgMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTimes();
            }
        });
        // Mode 2 selects custom, 1 selects never, and anything else selects default.
        rgMode.check(mode == 2 ? R.id.sb_rb_custom : mode == 1 ? R.id.sb_rb_never : R.id.sb_rb_default);
        // This direct call is still needed: RadioGroup calls the listener only when the selection
        // changes, so a button already checked in the layout would not trigger it.
        showTimes();
        showState();
    }

    private String isToday() {
        // The string comparison works because both times are zero-padded "HH:mm". An end earlier
        // than or equal to the start is next day: 22:00→06:00 gives "次日", and 13:00→14:30 gives
        // "今日".
        return outTime.compareTo(inTime) <= 0 ? "次日" : "今日";
    }

    private void showTimes() {
        int visible = rgMode.getCheckedRadioButtonId() == R.id.sb_rb_custom ? View.VISIBLE : View.GONE;
        tvIn.setVisibility(visible);
        tvOut.setVisibility(visible);
        tvIn.setText("开始休眠：" + inTime);
        // The "今日" word is left out; only "次日" is shown before the end time.
        tvOut.setText("结束休眠：" + ("今日".equals(isToday()) ? "" : isToday()) + outTime);
    }

    /** 上次设置的结果（devid-isSuc-curTime） */
    private void showState() {
        // The parts are pid, success flag and seconds. Index 2 at 0 means nothing was saved yet,
        // and no state text is shown.
        String[] succ = SPUtils.getSleepSucc(mContext, pid).split("-");
        long time = Long.valueOf(succ[2]);
        if (time > 0) {
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time * 1000));
            ((TextView) findViewById(R.id.sb_tv_state)).setText("上次设置" + ("true".equals(succ[1]) ? "成功：" : "失败：") + date);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == tvIn || v == tvOut) {
            final boolean isIn = v == tvIn;
            String[] hm = (isIn ? inTime : outTime).split(":");
            new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                    // Zero padding keeps the picked times comparable as strings in isToday.
                    String time = String.format("%02d:%02d", hourOfDay, minute);
                    if (isIn) inTime = time;
                    else outTime = time;
                    showTimes();
                }
            }, Integer.valueOf(hm[0]), Integer.valueOf(hm[1]), true).show();
            return;
        }
        // The device must already be in the loaded device map; null means the list has not arrived
        // yet.
        device = DevListUtil.getInstance().deviceMap.get(pid);
        if (device == null) {
            ToastUtil.show(mContext, "正在努力搬运数据中...");
            return;
        }
        int checked = rgMode.getCheckedRadioButtonId();
        // A custom span with equal ends is rejected, for example 22:00 to 22:00.
        if (checked == R.id.sb_rb_custom && inTime.equals(outTime)) {
            ToastUtil.show(mContext, "开始与结束时间不能相同");
            return;
        }
        // Never mode keeps the shown start and end times; only default mode replaces them.
        int mode = checked == R.id.sb_rb_custom ? 2 : checked == R.id.sb_rb_never ? 1 : 3;
        // Default mode always sends 22:00 to 06:00 next day, whatever was picked.
        String in = mode == 3 ? "22:00" : inTime, out = mode == 3 ? "06:00" : outTime;
        String day = mode == 3 ? "次日" : isToday();
        sleep = mode + "-" + in + "-" + day + "-" + out + "-" + System.currentTimeMillis() / 1000;
        // The previous value is kept so handler can roll back when the upload fails.
        oldSleep = device.getSleepTime();
        device.setSleepTime(sleep);
        showProgressDialog("设置中...", false);
        EventHandlingPoolUtils.newInstance().execute(new UploadDevInfoRunnable(getApplicationContext(), device, handler));
    }
}
