package utils.nets;

import android.content.Context;
import android.os.Handler;

import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import java.io.File;
import java.io.FileOutputStream;

/** Downloads one file from the server to prefix + fn; then what 60, arg1 1 (saved) or 0. */
public class DownloadFileRunnable implements Runnable {
    private Context context;
    private Handler handler;
    private DownloadParam param = new DownloadParam();
    private String prifixPath = "";

    public DownloadFileRunnable(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void setParams(String deviceId, String fn, String ref, String src, FileEnum share) {
        param.deviId = deviceId;
        param.fn = fn;
        param.r = ref;
        param.src = src;
        param.share = share;
    }

    public void setPrifixPath(String prifixPath) {
        this.prifixPath = prifixPath;
    }

    @Override
    public void run() {
        boolean saved = save(HttpUtils.newInstance(context).download(param), prifixPath + param.fn);
        if (handler != null) {
            handler.obtainMessage(60, saved ? 1 : 0, 0).sendToTarget();
        }
    }

    /** Writes the bytes to the path (creating its folder); false when there is nothing to write or it fails. */
    static boolean save(byte[] data, String path) {
        if (data == null || data.length == 0) {
            return false;
        }
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
