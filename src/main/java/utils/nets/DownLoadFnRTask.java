/*
 * Fetches the voice file named by a timeline bean from the server in the background and writes it
 * under Config.recordPath, using DownloadFileRunnable.save for the write. setHandler has to be
 * called before the task finishes for the outcome to be reported. onPostExecute then posts the
 * result on the main thread, and the bean itself rides along as the message object.
 */
package utils.nets;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import com.zendatro.requestParam.DownloadParam;
import com.zendatro.requestParam.FileEnum;

import utils.common.Config;
import utils.objects.TimeLineBean;

/** Downloads a chat voice file to Config.recordPath + fn; then what Config.DOWNLOAD_AUDIO_HANDLER, arg1 1/0, obj the bean. */
public class DownLoadFnRTask extends AsyncTask<Void, Void, Boolean> {
    private Activity context;
    private String pid;
    private TimeLineBean bean;
    private Handler handler;

    public DownLoadFnRTask(Activity context, String pid, TimeLineBean bean) {
        this.context = context;
        this.pid = pid;
        this.bean = bean;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        DownloadParam param = new DownloadParam();
        param.deviId = pid;
        param.fn = bean.getFn();
        param.r = bean.getRef();
        param.share = FileEnum.SHAREDFILE;
        param.src = "16";
        // save answers false when the server sent no bytes as well as when the write fails, so
        // both cases arrive as arg1 0.
        return DownloadFileRunnable.save(HttpUtils.newInstance(context).download(param), Config.recordPath + bean.getFn());
    }

    @Override
    protected void onPostExecute(Boolean saved) {
        if (handler != null) {
            handler.obtainMessage(Config.DOWNLOAD_AUDIO_HANDLER, saved ? 1 : 0, 0, bean).sendToTarget();
        }
    }
}
