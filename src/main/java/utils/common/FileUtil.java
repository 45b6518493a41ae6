/*
 * Deletes files and writes byte arrays to disk; I/O errors are printed, not thrown, so callers
 * learn of no failure.
 */
package utils.common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 文件工具类
 * @ClassName: FileUtil 
 */
public class FileUtil {

	/**
	 * @Title: deleteFile
	 * @Description: 删除文件
	 */
	public static void deleteFile(String path) {
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}


	/**
	 * 保存文件
	 */
	public static void saveFile(String filePath,byte[] data) {
		FileOutputStream outputStream = null;
		try {
			File filename = new File(filePath);

			if (!filename.getParentFile().exists()) {
				filename.getParentFile().mkdirs();
			}

			if (!filename.exists()) {
				filename.createNewFile();
			}else{
				// An existing file is deleted and recreated, so the append-mode stream below
				// starts on an empty file and the data replaces old contents.
				filename.delete();
				filename.createNewFile();
			}
			outputStream = new FileOutputStream(filename, true);
			int writelenth = data.length;
			outputStream.write(data, 0, writelenth);
			outputStream.flush();
			LogUtils.e("saveFile","filecreated "+writelenth);
		} catch (IOException e2) {
			e2.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
