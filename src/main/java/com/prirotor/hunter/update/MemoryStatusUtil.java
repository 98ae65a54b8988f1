/*
 * Answers storage questions against the data partition and the primary external storage, with
 * sizes given in MB. externalMissing and externalMemoryAvailable differ only in how they treat a
 * read-only card.
 */
package com.prirotor.hunter.update;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * 存储状态：SD卡是否挂载、内外存储剩余空间是否足够（MB）。
 */
public class MemoryStatusUtil {

	private static final long MB = 1024 * 1024;

	/**
	 * 没有挂载任何外部存储（SD卡不存在）时为true：此时游戏目录放在应用的数据目录下（保存标记1）。
	 */
	public static boolean externalMissing() {
		String state = Environment.getExternalStorageState();
		// A read-only card counts as present here, but not as available in
		// externalMemoryAvailable.
		return !Environment.MEDIA_MOUNTED.equals(state) && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	// SD卡已挂载且可写
	public static boolean externalMemoryAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isInternalSizeEnough(int size) {
		// size * MB is computed in long because MB is long, so 3000 MB becomes 3,145,728,000 bytes
		// with no int overflow.
		return getAvailableSize(Environment.getDataDirectory()) >= size * MB;
	}

	public static boolean isExternalMemorySizeEnough(int size) {
		return getAvailableSize(Environment.getExternalStorageDirectory()) >= size * MB;
	}

	private static long getAvailableSize(File path) {
		StatFs stat = new StatFs(path.getPath());
		return (long) stat.getBlockSize() * stat.getAvailableBlocks();
	}
}
