/*
 * Downloads an image by its reference on the worker thread and, when bytes come back, writes them
 * to Config.imagePath plus the given file name and then notifies the listener. Set the listener
 * before execute, because saveFile calls it after a successful write.
 */
package utils.nets;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import utils.common.Config;
import utils.common.LogUtils;

public class GetGoodsImageAsync extends AsyncTask<String, Void, byte[]> {

	private Context context;
	private String fn = "";
	private String ref = "";
	private onGetGoodsImage info;

	public GetGoodsImageAsync(Context context, String fn, String ref) {
		this.context = context;
		this.ref = ref;
		this.fn = fn;
	}

	@Override
	protected byte[] doInBackground(String... params) {
		return HttpUtils.newInstance(context.getApplicationContext())
				.downImg(ref);
	}

	@Override
	protected void onPostExecute(byte[] result) {
		LogUtils.e("---GetGoodsImageAsync", "result" + result.length);
		// An empty array means there is nothing to save, and the listener is not called.
		if(result.length>0){
			saveFile(Config.imagePath+fn, result);
		}
	}

	/**
	 * Creates missing parent directories and the file, then overwrites the file with the bytes.
	 * The listener gets true only after the write and flush succeed. An IOException skips the
	 * call, so false is never passed from here. The stream is closed in finally on every path.
	 */
	public void saveFile(String filePath, byte[] response) {
		int filesize = 0;
		FileOutputStream fos = null;
		try {
			File file = new File(filePath);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			if (!file.exists()) {
				file.createNewFile();
			}
			fos = new FileOutputStream(file);
			filesize = response.length;
			fos.write(response, 0, filesize);
			fos.flush();
			info.getGoodsInfo(true);
			Log.e("saveFile", "filecreated " + filesize);
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setOnGetGoodsInfo(onGetGoodsImage info) {
		this.info = info;
	}

	public interface onGetGoodsImage {
		public void getGoodsInfo(boolean isSucc);
	}
}
