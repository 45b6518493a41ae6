/*
 * Uploads one file through HttpUtils.upload in the background and reports the parsed reply to a
 * listener. The constructor's upload type picks the source. Audio is read from mPrifixPath plus
 * the file name, an image is mBitmap compressed to PNG, and a log is read from a fixed file under
 * external storage. setParams must run before execute, because the audio path and the request both
 * read mUploadParam. The listener must also be set before the result arrives.
 */
package utils.nets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.zendatro.requestParam.FileEnum;
import com.zendatro.requestParam.UploadParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import utils.common.LogUtils;

public class UpLoadFileTask extends AsyncTask<String, Void, String[]> {
    private Context mContext;
    private OnUploadFileListner mListener;
    public static final int UPLOAD_TYPE_AUDIO = 0;
    public static final int UPLOAD_TYPE_IMAGE = 1;
    public static final int UPLOAD_TYPE_LOG = 3;
    private int mUploadType;
    private String mPrifixPath;
    private UploadParam mUploadParam;
    private Bitmap mBitmap;

    public UpLoadFileTask(Context context, int uploadType) {
        mContext = context;
        mUploadType = uploadType;
    }

    public void setPrifixPath(String prifixPath) {
        mPrifixPath = prifixPath;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    public void setParams(String deviceId, String fn, String cmd, FileEnum share, String src) {
        mUploadParam = new UploadParam();
        mUploadParam.deviId = deviceId;
        mUploadParam.fn = fn;
        mUploadParam.usage = cmd;
        mUploadParam.share = share;
        mUploadParam.src = src;
    }

    @Override
    protected String[] doInBackground(String... params) {
        // Stays null for a type other than 0, 1 or 3, or when the file cannot be read; it is
        // passed to upload as is.
        byte[] file = null;
        if (mUploadType == UPLOAD_TYPE_AUDIO) {
            // Plain concatenation, so mPrifixPath needs its own trailing separator: "/sdcard/rec/"
            // plus "a.amr" gives "/sdcard/rec/a.amr".
            String path = mPrifixPath + mUploadParam.fn;
            file = getByteFile(path);
        } else if (mUploadType == UPLOAD_TYPE_IMAGE) {
            file = getByteFile(mBitmap);
        } else if (mUploadType == UPLOAD_TYPE_LOG) {
            String LogPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "BBBcrash";
            String path = LogPath + "/" + "normal_Log";
            file = getByteFile(path);
            LogUtils.e("---UploadFile", "path: " + path + ", file: " + file);
        }
        return HttpUtils.newInstance(mContext).upload(mUploadParam, file);
    }

    @Override
    protected void onPostExecute(String[] result) {
        super.onPostExecute(result);
        // result[0] is the status as text and result[1] the body; Integer.valueOf below needs
        // status to stay numeric.
        String status = result[0];
        String sms_tk = "";
        String tk = "";
        String ref = "";
        LogUtils.e("", "send record to srv status=" + status + "  resp=" + result[1]);
        // Only a 200 reply is parsed. Otherwise, or when it does not parse (status -1), all three
        // tokens stay empty strings.
        if ("200".equals(status)) {
            String json = result[1];
            try {
                JSONObject jsonObj = new JSONObject(json);
                sms_tk = jsonObj.optString("sms_token");
                tk = jsonObj.optString("bi_token");
                ref = jsonObj.optString("r");
                String arr = jsonObj.optString("arr");
                if (!TextUtils.isEmpty(arr) && arr.equals("1")) {
                    // arr "1" replaces the 200 with -6226 but keeps the tokens already read, so
                    // the listener still receives them.
                    status = "-6226";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                status = "-1";
            }
        }
        // Argument order maps sms_token to tk, bi_token to tkRcd and r to r in the listener.
        mListener.getUploadResult(Integer.valueOf(status), sms_tk, tk, ref);

    }

    private byte[] getByteFile(String path) {
        File tempFile = new File(path);
        byte[] file = null;

        // try-with-resources closes fis even when read throws partway.
        try (FileInputStream fis = new FileInputStream(tempFile)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            byte[] temp = new byte[1024];
            int n = 0;
            // 将文件读取到流中
            while ((n = fis.read(temp)) != -1) {
                bos.write(temp, 0, n);
            }
            // 关闭流
            fis.close();
            bos.close();
            file = bos.toByteArray();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;

    }

    private byte[] getByteFile(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the output bytes.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    public void setOnUploadFileListner(OnUploadFileListner listner) {
        mListener = listner;
    }

    public interface OnUploadFileListner {
        public void getUploadResult(int status, String tk, String tkRcd, String r);
    }
}
