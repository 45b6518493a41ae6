/*
 * Runs on whichever thread executes it. With a receipt set through setReceipt, it asks the server
 * for a file, decodes the bytes as a bitmap and posts it to the handler. Without a receipt, or
 * when nothing decodable comes back, it returns without posting anything.
 */
package utils.nets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import utils.common.Config;

/** Downloads a watch's head image (its img_r) and posts what 6 with Bundle "image" (Bitmap) and "deviceId". */
public class DownloadImageRunnable implements Runnable {
    private Context context;
    private Handler handler;
    private String deviceId, receipt;

    public DownloadImageRunnable(Context context, Handler handler, String deviceId) {
        this.context = context;
        this.handler = handler;
        this.deviceId = deviceId;
    }

    public void setReceipt(String receipt) {
        this.receipt = receipt;
    }

    @Override
    public void run() {
        if (TextUtils.isEmpty(receipt)) {
            return;
        }
        DownloadParam param = new DownloadParam();
        param.deviId = deviceId;
        // The device id doubles as the requested file name.
        param.fn = deviceId;
        param.r = receipt;
        param.share = FileEnum.SHAREDFILE;
        param.src = "0";
        byte[] data = HttpUtils.newInstance(context).download(param);
        // BitmapFactory returns null for bytes that are not an image. That ends the run silently,
        // just like a null download.
        Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap != null) {
            Message msg = handler.obtainMessage(Config.DOWNLOAD_IMG_HANDLER);
            Bundle bundle = new Bundle();
            bundle.putParcelable("image", bitmap);
            bundle.putString("deviceId", deviceId);
            msg.setData(bundle);
            msg.sendToTarget();
        }
    }
}
