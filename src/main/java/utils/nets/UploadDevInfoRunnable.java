/*
 * Pushes one Device's settings to the server, then mirrors them into the local device table and
 * reports success or failure to an optional Handler. run first checks whether a device_table row
 * exists for the device id, to choose between insert and update. It then packs and uploads the
 * device and writes locally only after a 200. All of this, network and database alike, runs on the
 * calling thread.
 */
package utils.nets;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.zendatro.API.CSSResult;

import java.io.UnsupportedEncodingException;

import utils.common.Config;
import utils.common.LogUtils;
import utils.db.DeviceDBManager;
import utils.db.SQLiteDBHelper;
import utils.objects.Device;

public class UploadDevInfoRunnable implements Runnable {

    private Device device;
    private Context context;
    private Handler handler;
    /**
     * Set by getDataAccordingToDeviceid before each upload: true when no device_table row has this
     * devID.
     */
    private boolean insert;

    public UploadDevInfoRunnable(Context context, Device device,Handler handler) {
        super();
        this.device = device;
        this.handler = handler;
        this.context = context;
    }

    @Override
    public void run() {
        DeviceDBManager dbManager = DeviceDBManager.getInstance(context);
        // Binds the device to the manager before packDeviceFile, insert and update are called on
        // it.
        dbManager.setDev(device);
        LogUtils.e("", "device " + device.getTimeFormat());
        getDataAccordingToDeviceid();
        try {
            CSSResult<Integer, Boolean> syncToServer = HttpUtils.newInstance(context).syncToServer(device.getDevice_id(), device.getDevice_id(), device.getDevice_id(), dbManager.packDeviceFile().getBytes("UTF-8"), 1);
            Message message=new Message();
            LogUtils.e("UploadDevInfoRunnable","insert: "+insert+"*******************"+String.valueOf(syncToServer.getStatus()) + " " + dbManager.packDeviceFile());
            // A non-200 leaves the local table untouched, so local data changes only after the
            // server accepts the upload.
            if (syncToServer.getStatus() == 200) {
                if (insert) {
                    dbManager.insert();
                } else {
                    dbManager.update("devID=?", new String[]{device.getDevice_id()});
                }
                message.what=Config.UPLOAD_DEV_HANDLER_SUC;
                if(handler!=null){
                	handler.sendMessage(message);
                }
            } else {
            	message.what=Config.UPLOAD_DEV_HANDLER_FAIL;
            	if(handler!=null){
            		handler.sendMessage(message);
            	}
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

    }

    private Cursor getDataAccordingToDeviceid() {
        Cursor cur = SQLiteDBHelper.getInstance(context).rawQuery("select * from device_table where devID = ?", new String[]{device.getDevice_id()});
        // Only the row count is used, and the cursor is closed before returning.
        if (cur.getCount() > 0) {
            insert = false;
        } else {
            insert = true;
        }
        LogUtils.e(String.valueOf(cur.getCount())," 312321");
        cur.close();
        return cur;
    }

}
