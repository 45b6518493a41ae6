/*
 * Performs a read-merge-write on one device's settings. It downloads the device record and
 * overlays the non-null fields of the caller's Device. It then uploads the merged record and, only
 * when that upload returns 200, saves it into the local device table. setUpdateDevice must be
 * called before execute, because the merge reads updateDevice. The background step yields "suc"
 * only when both server calls return 200. The listener gets onSyncResultSuc in that case and
 * onSyncResultFail for every other outcome.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;

import com.zendatro.API.CSSResult;

import java.io.UnsupportedEncodingException;

import utils.common.JsonUtils;
import utils.common.LogUtils;
import utils.db.DeviceDBManager;
import utils.interfaces.OnSyncResultListener;
import utils.objects.Device;

public class SyncDevice extends AsyncTask<String, String, String> {
    private String devId;
    private Context context;
    private OnSyncResultListener listener;
    /**
     * Partial record of the fields to change; its null fields keep the server's values.
     */
    private Device updateDevice;
    /**
     * Server record parsed in doInBackground; packUpdateDevice writes into this same object, so
     * after the merge it holds the merged values.
     */
    private Device srvDevice;

    public SyncDevice(Context context, String devId, OnSyncResultListener listener) {
        this.context = context;
        this.devId = devId;
        this.listener = listener;
    }

    public SyncDevice setUpdateDevice(Device device) {
        this.updateDevice = device;
        return this;
    }

    @Override
    protected String doInBackground(String... params) {
        // Stays null on any non-200 reply, and onPostExecute turns that into the fail callback.
        String result = null;
        //从服务器上获取最新的设备属性
        CSSResult<Integer, byte[]> syncFromServer = HttpUtils.newInstance(context).syncFromServer(devId, devId, null, 1);
        byte[] resp = syncFromServer.getResp();
        if (syncFromServer.getStatus() == 200) {
            //将最新的数据跟需要更新的数据合并后上传到服务器
            LogUtils.e("syncFromServer", devId + ":" + new String(resp));
            srvDevice = JsonUtils.parseDevInfoJson(context, devId, new String(resp));
            CSSResult<Integer, Boolean> syncToServer = HttpUtils.newInstance(context).syncToServer(
                    devId, devId, devId, getUpdateJsonString(srvDevice), 1);
            //上传成功后
            if (syncToServer.getStatus() == 200) {
                //更新本地表
                updateLocalDatabase();
                result = "suc";
            }
        }
        return result;
    }

    private void updateLocalDatabase() {
        //更新本地设备表
        DeviceDBManager.getInstance(context).setDev(srvDevice).saveData(devId);
    }

    private byte[] getUpdateJsonString(Device srvDevice) {
        // 以服务器上的数据为基础，仅将需要更新的参数替换后打包
        Device dev = packUpdateDevice(srvDevice);
        byte[] updateStr;
        try {
            // setDev(dev) is chained first, so the packed file is built from the merged device.
            updateStr = DeviceDBManager.getInstance(context).setDev(dev).packDeviceFile().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Fallback to the default charset. UTF-8 is a charset every Java platform must
            // support, so this branch is not expected to run.
            updateStr = DeviceDBManager.getInstance(context).setDev(dev).packDeviceFile().getBytes();
        }
        return updateStr;
    }

    private Device packUpdateDevice(Device srvDevice) {
        //将非空的待更新参数覆盖到服务器数据上
        if (updateDevice.getAdmin() != null) {
            srvDevice.setAdmin(updateDevice.getAdmin());
        }
        if (updateDevice.getBirthday() != null) {
            srvDevice.setBirthday(updateDevice.getBirthday());
        }
        if (updateDevice.getNameOfKid() != null) {
            srvDevice.setNameOfKid(updateDevice.getNameOfKid());
        }
        if (updateDevice.getGrade() != null) {
            srvDevice.setGrade(updateDevice.getGrade());
        }
        if (updateDevice.getQrCode() != null) {
            srvDevice.setQrCode(updateDevice.getQrCode());
        }
        if (updateDevice.getReceipt() != null) {
            srvDevice.setReceipt(updateDevice.getReceipt());
        }
        if (updateDevice.getTimeFormat() != null) {
            srvDevice.setTimeFormat(updateDevice.getTimeFormat());
        }
        if (updateDevice.getSleepTime() != null) {
            srvDevice.setSleepTime(updateDevice.getSleepTime());
        }
        if (updateDevice.getSex() != null) {
            srvDevice.setSex(updateDevice.getSex());
        }
        if (updateDevice.getCmdmode() != null) {
            srvDevice.setCmdmode(updateDevice.getCmdmode());
        }
        if (updateDevice.getCmdtime() != null) {
            srvDevice.setCmdtime(updateDevice.getCmdtime());
        }
        return srvDevice;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result == null) {
            listener.onSyncResultFail();
        } else {
            listener.onSyncResultSuc();
        }
    }
}
