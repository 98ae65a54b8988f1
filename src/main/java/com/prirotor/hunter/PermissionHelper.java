/*
 * Checks a caller-supplied permission list against this process and asks the system only for the
 * entries that are not yet held, reporting through the PermissionInterface callbacks.
 * requestPermissions is called first. When it launches a system request, the activity must forward
 * its result to requestPermissionsResult, which matches the request code before calling success or
 * fail.
 */
package com.prirotor.hunter;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * 权限动态申请：全部已授予时直接回调成功，否则申请未授予的权限，结果回调成功或失败。
 */
public class PermissionHelper {
	private Activity mActivity;
	private PermissionInterface mPermissionInterface;

	public PermissionHelper(Activity activity, PermissionInterface permissionInterface) {
		mActivity = activity;
		mPermissionInterface = permissionInterface;
	}

	public void requestPermissions() {
		List<String> denied = new ArrayList<String>();
		for (String permission : mPermissionInterface.getPermissions()) {
			// Checked against this process's own pid and uid, so the answer reflects what the app
			// holds right now.
			if (mActivity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		if (denied.isEmpty()) {
			mPermissionInterface.requestPermissionsSuccess();
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			mActivity.requestPermissions(denied.toArray(new String[denied.size()]),
					mPermissionInterface.getPermissionsRequestCode());
		} else {
			// 6.0以下安装时已授予，未授予的无法再申请
			mPermissionInterface.requestPermissionsFail();
		}
	}

	/**
	 * 不是本类的请求码时返回false；否则全部授予回调成功、有拒绝回调失败，返回true。
	 */
	public boolean requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != mPermissionInterface.getPermissionsRequestCode()) {
			return false;
		}
		// An empty result array counts as failure rather than success, and any single non-granted
		// entry also makes the result false.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		if (granted) {
			mPermissionInterface.requestPermissionsSuccess();
		} else {
			mPermissionInterface.requestPermissionsFail();
		}
		return true;
	}
}
