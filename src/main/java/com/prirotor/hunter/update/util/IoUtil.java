/*
 * Writes a Bitmap to a file in the chosen format and quality, turning a false return from compress
 * into an exception.
 */
package com.prirotor.hunter.update.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IoUtil {

	// 按格式和质量把图片写入文件，写不成时抛出IOException
	public static void saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality)
			throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(format, quality, out)) {
				throw new IOException("compress failed: " + file);
			}
			out.flush();
		} finally {
			// Closed in finally, so the file handle is released even when compress fails; any
			// partial file stays on disk.
			out.close();
		}
	}
}
