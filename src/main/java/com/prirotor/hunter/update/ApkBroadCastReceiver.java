/*
 * Listens for package install, removal and replacement broadcasts and acts only when the affected
 * package is this app. Removal and replacement clear the CURRENTVERSION preference the same way
 * Api.removeSharepreferences does, while installation changes nothing.
 */
package com.prirotor.hunter.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.prirotor.hunter.update.util.PreferenceUtil;

/**
 * 
 *	安装软件 的广播
 *
 */
public class ApkBroadCastReceiver extends BroadcastReceiver {
	public ApkBroadCastReceiver() {

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = intent.getDataString();
		Api.Log("getDataString="+packageName);
		// The data string has the form "package:com.x", so everything after the first colon,
		// trimmed, gives "com.x"; with no colon indexOf returns -1 and the whole string is kept.
		packageName=packageName.subSequence(packageName.indexOf(":")+1, packageName.length())
				.toString()
				.trim();
		if(packageName!=null && packageName.equals(context.getApplicationInfo().packageName)){
			String action = intent.getAction();
			Api.Log("action="+action);
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				// nothing to do on install
			} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				if(PreferenceUtil.getDefaultSharedPreferences(context).contains(Api.CURRENTVERSION)){
					PreferenceUtil.getDefaultEditor(context).remove(Api.CURRENTVERSION).commit();
				}
			} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
				if(PreferenceUtil.getDefaultSharedPreferences(context).contains(Api.CURRENTVERSION)){
					PreferenceUtil.getDefaultEditor(context).remove(Api.CURRENTVERSION).commit();
				}
			}
		}
		
	}
}
