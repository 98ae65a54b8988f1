/*
 * Locates the phone's screenshot folder and opens the system share sheet for a named file in it.
 * screenShotShareForInvoke builds the chooser on the calling thread and only starts it on the main
 * looper, using Api.gameContx.
 */
package com.prirotor.hunter;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.prirotor.hunter.update.Api;

import java.io.File;

/**
 * 系统截图：截图文件夹，以及把新截图通过系统分享面板分享出去。
 */
public class ScreenShot {

	// 手机的截图文件夹，没有时返回null
	public static String getScreenshotPath() {
		// Pictures/Screenshots is checked before DCIM/Screenshots, so when both exist the first
		// one wins.
		File[] dirs = new File[] {
				new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots"),
				new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Screenshots") };
		for (File dir : dirs) {
			if (dir.isDirectory()) {
				return dir.getAbsolutePath();
			}
		}
		return null;
	}

	// 分享截图文件夹中新出现的截图 name
	public static void screenShotShareForInvoke(String name) {
		// When no folder exists, the null parent makes the File resolve from name alone.
		File file = new File(getScreenshotPath(), name);
		Api.Log("share screenshot: " + file);
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		final Intent chooser = Intent.createChooser(share, "分享截圖");
		// 文件监听回调不在主线程，回到主线程打开分享面板
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Api.gameContx.startActivity(chooser);
			}
		});
	}
}
