/*
 * Builds an Intent that asks the system installer to open an APK file; the caller is responsible
 * for starting it.
 */
package com.prirotor.hunter.update.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class APKUtil {

	// 安装该APK文件的Intent
	public static Intent startInstall(String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		// NEW_TASK lets the Intent be started from a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
