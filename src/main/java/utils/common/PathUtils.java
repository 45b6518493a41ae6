/*
 * Turns an image Uri from a picker into a readable file path: a file Uri directly, else the
 * MediaStore DATA column, else a copy of the content in the cache directory.
 */
package utils.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 由图库返回的 Uri 得到文件路径
 */
public class PathUtils {

	/** 无法直接得到路径时复制到缓存目录 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		try {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) path = cursor.getString(0);
				cursor.close();
			}
		} catch (Exception e) {
			// 没有 DATA 列的提供者
		}
		// A path from DATA is used only if the app can read it; otherwise the content is copied
		// instead.
		if (path != null && new File(path).canRead()) {
			return path;
		}
		// The copy is named after the Uri's last segment, so two picks with the same segment
		// overwrite one cache file.
		File file = new File(context.getCacheDir(), "pick_" + uri.getLastPathSegment());
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(file);
			byte[] buf = new byte[8192];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The cache path is returned even when the copy failed.
		return file.getPath();
	}
}
