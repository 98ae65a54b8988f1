/*
 * Extracts every entry of a zip, streaming each file in 8 KB chunks, and skips entries that would
 * land outside their base folder. The first IOException stops extraction and returns false; files
 * already written stay in place.
 */
package com.prirotor.hunter.update;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 解压补丁包。以 sdcard 开头的条目在保存标记为0时解压到游戏目录，其余都解压到 destDir 下，
 * 与 DecompressingFile.isZipElementsExist 检查的位置相同。
 */
public class ZipUtils {

	private Context context;

	public ZipUtils(Context context) {
		this.context = context;
	}

	public boolean unZip(String zipPath, String destDir) {
		// Paths are built by string concatenation, so without the slash "/data/x" plus "a.txt"
		// would give "/data/xa.txt".
		if (!destDir.endsWith("/")) {
			destDir = destDir + "/";
		}
		String gameDir = Api.getGameDir(context) + "/";
		ZipFile zipFile = null;
		try {
			zipFile = new ZipFile(zipPath);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				String baseDir = destDir;
				if (name.startsWith("sdcard")) {
					// Only the first "sdcard" is removed. "sdcard/res/a.png" becomes "/res/a.png",
					// and appending that to gameDir gives a double slash that File normalizes.
					name = name.replaceFirst("sdcard", "");
					// With any other save flag, such entries go to destDir with the prefix already
					// removed.
					if (Api.getSaveFlag(context) == 0) {
						baseDir = gameDir;
					}
				}
				File target = new File(baseDir + name);
				// 跳过解压到目标目录之外的条目（如 "../x"）
				if (!DecompressingFile.isInsideDir(baseDir, target)) {
					Api.Log("unZip skip=" + entry.getName());
					continue;
				}
				// Directory entries only create folders. File entries create their own parent
				// folders, so zips without directory entries still extract.
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(target);
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
					in.close();
				}
			}
			// Reached only after every entry was processed; skipped entries don't make the result
			// false.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
