/*
 * Downloads several files in one request and writes each one to disk, reporting through the
 * Handler. run first asks getMultiParams to turn the server's token answer for mPramsList into a
 * packed request string, then fetches one byte buffer. getFilesLength reads the buffer's header
 * into per-file lengths and sets HEADLEN, after which each entry is sliced out, matched by name in
 * mRefMap, and saved under prifixPath plus that entry's fn. setRefMap, setParamsList and
 * setPrifixPath must all be called before run. A failure before the loop sends
 * MULTIFILES_DOWNLOAD_EMPTY; otherwise exactly one message is sent after the loop.
 */
package utils.nets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zendatro.oauth.MiscUtil;
import com.zendatro.requestParam.DownloadParam;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

import utils.common.FileUtil;
import utils.common.LogUtils;

public class DownLoadMultiFilesRunnable implements Runnable {

	private String prifixPath;
	public static final int MULTIFILES_DOWNLOAD_EMPTY = 70;
	public static final int MULTIFILES_DOWNLOADED = 71;
	private List<DownloadParam> mPramsList;
	private Context mContext;
	private Handler mHandler;
	private HashMap<String, DownloadParam> mRefMap;
	/**
	 * Set by getFilesLength to 3 plus 3 per file, and read by run as the offset of the first
	 * entry; for two files it is 9.
	 */
	private int HEADLEN = 0;

	public DownLoadMultiFilesRunnable(Context mContext, Handler mHandler) {
		this.mContext = mContext;
		this.mHandler = mHandler;
	}

	public void setRefMap(HashMap<String, DownloadParam> refMap) {
		this.mRefMap = refMap;
	}

	public void setParamsList(List<DownloadParam> paramList) {
		this.mPramsList = paramList;
	}

	public void setPrifixPath(String prifixPath) {
		this.prifixPath = prifixPath;
	}

	@Override
	public void run() {
		String pack = getMultiParams();
		if ("".equals(pack)) {
			LogUtils.wtf("DownLoadMultiFilesRunnable***", "mMultiParams is null");
			mHandler.sendEmptyMessage(MULTIFILES_DOWNLOAD_EMPTY);
			return;
		}

		byte[] multifiles = HttpUtils.newInstance(mContext).downloadMultiFile(pack);
		if (multifiles == null) {
			LogUtils.wtf("DownLoadMultiFilesRunnable***", "downloadMultiFile is null");
			mHandler.sendEmptyMessage(MULTIFILES_DOWNLOAD_EMPTY);
			return;
		}

		int[] fileLen = getFilesLength(multifiles);
		if (fileLen == null) {
			LogUtils.wtf("DownLoadMultiFilesRunnable***", "filesLength is null");
			mHandler.sendEmptyMessage(MULTIFILES_DOWNLOAD_EMPTY);
			return;
		}

		int pos = 0;
		// One Message serves the whole loop; its what stays 0 unless at least one file is saved,
		// so a buffer with no matching names still sends a message.
		Message msg = new Message();
		LogUtils.wtf("DownLoadMultiFilesRunnable***", "HEADLEN" + HEADLEN);
		for (int i = 0; i < fileLen.length; i++) {
			int len = fileLen[i];
			int start = HEADLEN + pos;
			// The first entry that does not fit in the buffer ends the loop; files saved before it
			// stay on disk.
			if (start >= multifiles.length) {
				LogUtils.wtf("DownLoadMultiFilesRunnable***", "entry out of range");
				break;
			}
			// each entry: 1 byte name length, the name, then the file content
			int lenOfFileName = multifiles[start] & 0xff;
			int lenOfFileHead = lenOfFileName + 1;
			// Example: len 10 with name-length byte 4 gives a 5-byte head, a 4-byte name and 5
			// bytes of content.
			if (len < lenOfFileHead || len > multifiles.length - start) {
				LogUtils.wtf("DownLoadMultiFilesRunnable***", "entry length invalid");
				break;
			}
			byte[] name = new byte[lenOfFileName];
			byte[] file = new byte[len - lenOfFileHead];
			System.arraycopy(multifiles, HEADLEN + pos + 1, name, 0, lenOfFileName);
			String filenameString = getFileNameString(name);
			System.arraycopy(multifiles, HEADLEN + pos + lenOfFileHead, file, 0, len - lenOfFileHead);
			// pos moves on before the name lookup, so an entry with an unknown name is still
			// stepped over.
			pos += len;
			DownloadParam mParamsBean = mRefMap.get(filenameString);
			if (mParamsBean == null) {
				continue;
			}
			String filepath = prifixPath + mParamsBean.fn;
			LogUtils.e("file...........", "filePath:" + filepath + "  " + "file" + file);
			FileUtil.saveFile(filepath, file);
			msg.what = MULTIFILES_DOWNLOADED;

		}
		mHandler.sendMessage(msg);

	}

	private String getMultiParams() {
		// A null or "{}" answer gives "", which run reports as empty.
		JSONObject tkJo = HttpUtils.newInstance(mContext).downloadMultiTk(mPramsList);
		if (tkJo == null) {
			return "";
		} else if (tkJo.toString().equals("{}")) {
			return "";
		} else {
			String r, tk;
			DownloadParam mParamsBean;
			JSONObject json;
			StringBuffer sb = new StringBuffer();
			Iterator<String> ite = tkJo.keys();
			while (ite.hasNext()) {
				String next = ite.next();
				// The response key must be in mRefMap, but the token object is then read under
				// that bean's r field and needs a "tk" member.
				mParamsBean = mRefMap.get(next);
				if (mParamsBean == null) {
					continue;
				}
				r = mParamsBean.r;
				json = tkJo.optJSONObject(r);
				if (json != null) {
					if (json.has("tk")) {
						tk = json.optString("tk");
						// Each accepted entry adds "tk,r,src|"; for two entries the string becomes
						// "t1,r1,s1|t2,r2,s2" once the last bar is dropped, and it is then
						// URL-encoded.
						sb.append(tk).append(",").append(r).append(",").append(mParamsBean.src).append("|");
					}
				}

			}
			String str = sb.toString();
			if (str.length() > 0) {
				str = str.substring(0, str.length() - 1);
				str = MiscUtil.encodeURL(str);
				return str;
			}
		}
		return "";

	}

	private int[] getFilesLength(byte[] multifiles) {
		int[] out = null;
		// Fewer than 3 bytes gives null, as does a count of 0, since out is then never allocated.
		if (multifiles.length < 3) {
			return out;
		}
		// byte 2 holds the file count, followed by a 3-byte length per file
		HEADLEN = 2;
		int cnt = multifiles[HEADLEN] & 0xff;
		HEADLEN++;
		// Checks that every 3-byte length field lies inside the buffer before any is read.
		if (multifiles.length < 3 + cnt * 3) {
			return null;
		}
		if (cnt != 0) {
			out = new int[cnt];
			for (int i = 0; i < cnt; i++) {
				HEADLEN += 3;
				out[i] = getFileLength(multifiles, i);
			}
		}
		return out;
	}

	/**
	 * Buffers shorter than 6 bytes, or with a zero count byte, give 0; any nonzero count byte
	 * reads only the first length.
	 */
	private static int getFileLength(byte[] buf) {
		int len = 0;
		if (buf.length < 6) {
			return len;
		}
		int cnt = buf[2];
		if (cnt != 0) {
			len = getFileLength(buf, 0);
		}
		return len;
	}

	// 3-byte big-endian length of the file at the given index
	private static int getFileLength(byte[] buf, int idx) {
		// For index 0 this reads bytes 3, 4 and 5; bytes 0x00, 0x01, 0x02 give 258.
		int cnt1 = (buf[2 + idx * 3 + 1] & 0xff) << 16;
		int cnt2 = (buf[3 + idx * 3 + 1] & 0xff) << 8;
		int cnt3 = buf[4 + idx * 3 + 1] & 0xff;
		return cnt1 + cnt2 + cnt3;
	}

	private String getFileNameString(byte[] nameBytes) {
		// Each byte becomes one char through a signed cast with no charset decoding, so the name
		// must match the mRefMap key byte for byte; ASCII names map directly.
		char[] nameChars = new char[nameBytes.length];
		StringBuilder str = new StringBuilder();

		for (int i = 0; i < nameBytes.length; i++) {
			nameChars[i] = (char) nameBytes[i];
			str.append(nameChars[i]);
		}
		return str.toString();
	}

	/**
	 * Returns an empty array when the buffer ends with its 6-byte header, or when the length cannot
	 * hold the name header or exceeds the buffer.
	 */
	public static byte[] getSingleFile(byte[] singlefiles) {

		LogUtils.e("xxxxxxxxxxxx" + singlefiles.length, "audio yes>>> + " + singlefiles + "   ");
		// A length of 0 fails the check below, so a buffer without a counted file also yields an
		// empty array.
		int len = getFileLength(singlefiles);
		// the entry starts after the two leading bytes, the count byte and the one 3-byte length
		int pos = 6;
		if (singlefiles.length <= pos) {
			return new byte[0];
		}
		int lenOfFileName = singlefiles[pos] & 0xff;
		int lenOfFileHead = lenOfFileName + 1;
		if (len < lenOfFileHead || len > singlefiles.length - pos) {
			return new byte[0];
		}
		byte[] name = new byte[lenOfFileName];
		byte[] file = new byte[len - lenOfFileHead];
		System.arraycopy(singlefiles, pos + 1, name, 0, lenOfFileName);
		System.arraycopy(singlefiles, pos + lenOfFileHead, file, 0, len - lenOfFileHead);

		return file;

	}
}
