/*
 * Saves bitmaps as PNG under Config.imagePath and reads them back by the same relative name.
 */
package utils.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 图片存取，文件为 Config.imagePath + name
 */
public class BitmapUtil {

	/** 保存图片 */
	public static void saveBitmap(Bitmap bitmap, String name) {
		File file = new File(Config.imagePath + name);
		// Creates missing parent directories, so a name that includes a subfolder can still be
		// written.
		file.getParentFile().mkdirs();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
	}

	/** 读取图片，不存在时为 null */
	public static Bitmap getBitmapFromSdCard(String name) {
		String path = Config.imagePath + name;
		// The existence check gives null for a missing file; decodeFile can still return null for
		// a file it cannot decode.
		return new File(path).exists() ? BitmapFactory.decodeFile(path) : null;
	}
}
