/*
 * Deletes a folder tree depth-first, and resolves a file under a named subfolder of the game
 * directory, creating that subfolder on demand.
 */
package com.prirotor.hunter.update;

import android.content.Context;

import java.io.File;

public class FileUtil {

	// 删除文件夹及其中所有文件
	public static void delFolder(String folderPath) {
		delete(new File(folderPath));
	}

	private static void delete(File file) {
		// Children go first because a directory must be empty to delete. For a plain file,
		// listFiles is null and only the delete below runs.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * 游戏目录下 dir 目录中名为 name 的文件（目录不存在时创建）。
	 */
	public static File getSavePropertiesFile(Context context, String dir, String name) {
		File folder = new File(Api.getGameDir(context), dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return new File(folder, name);
	}
}
