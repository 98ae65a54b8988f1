/*
 * Keeps the last pushed account, role id, fight value and extra info in the default shared
 * preferences, and mirrors them in static fields for quick reads. savePushData and saveUID write
 * only to preferences. The static fields change only when getCurrentPushInfo reloads them or a
 * setter is called, so callers must reload after saving to see new values.
 */
package com.prirotor.hunter.push;

import android.content.Context;

import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.util.PreferenceUtil;

public class PushInfo {
	/**
	 * In-memory copies filled by getCurrentPushInfo; they start empty, and the setters change only
	 * these copies, never the stored preferences.
	 */
	private static String OldAccount = "";
	private static String OldRoleId = "";
	private static String OldWifiMac = "";
	
	private static String OldFight = "";
	private static String OldExtraInfo= "";
	
	public static String getOldAccount() {
		return OldAccount;
	}
	public static void setOldAccount(String oldAccount) {
		OldAccount = oldAccount;
	}
	public static String getOldRoleId() {
		return OldRoleId;
	}
	public static void setOldRoleId(String oldRoleId) {
		OldRoleId = oldRoleId;
	}
	public static String getOldWifiMac() {
		return OldWifiMac;
	}
	public static void setOldWifiMac(String oldWifiMac) {
		OldWifiMac = oldWifiMac;
	}
	public static String getOldFight() {
		return OldFight;
	}
	public static void setOldFight(String oldFight) {
		OldFight = oldFight;
	}
	public static String getOldExtraInfo() {
		return OldExtraInfo;
	}
	public static void setOldExtraInfo(String oldExtraInfo) {
		OldExtraInfo = oldExtraInfo;
	}
	
	
	
	/**
	 * Always stores uid as OldAccount; only a needreset of exactly "true" first blanks the stored
	 * role id, fight and extra info, while null or any other value keeps them.
	 */
	public static void saveUID(Context context, String uid,String needreset) {
		if(needreset != null){
			if(!needreset.equals("") && needreset.equals("true")){
				PreferenceUtil.getDefaultEditor(context).putString("OldRoleId", "").commit();
				PreferenceUtil.getDefaultEditor(context).putString("OldFight", "").commit();
				PreferenceUtil.getDefaultEditor(context).putString("OldExtraInfo", "").commit();
			}
		}
		PreferenceUtil.getDefaultEditor(context).putString("OldAccount", uid).commit();
	}
	
	public static void savePushData(Context context, String str) {
		try{
			// Expects six parts: flag, fight, role id, account, extra info, client info; e.g.
			// "true;1200;r9;acc;x;c" stores all five values. split drops trailing empty parts, so
			// a short message throws ArrayIndexOutOfBoundsException, which is caught below, and
			// values committed before the throw stay.
			String[] content = str.split(";");
			String isNeedWrite = content[0]; //消息是否需要记录的标记;
			if(isNeedWrite != null){
				if(isNeedWrite.equals("true")){
					String fight = content[1]; // 战力;
					String roleid = content[2]; // 角色id;
					String secondAccount = content[3]; //伺服器帳號;
					String extraInfo = content[4]; // 发送的一些额外信息 ;
					
					Api.Log("fight:" + fight);
					Api.Log("roleid:" + roleid);
					Api.Log("secondAccount:" + secondAccount);
					Api.Log("extraInfo:" + extraInfo);
					PreferenceUtil.getDefaultEditor(context).putString("OldAccount", secondAccount).commit();
					PreferenceUtil.getDefaultEditor(context).putString("OldRoleId", roleid).commit();
					PreferenceUtil.getDefaultEditor(context).putString("OldFight", fight).commit();
					PreferenceUtil.getDefaultEditor(context).putString("OldExtraInfo", extraInfo).commit();
				}
			}
			
			// Read whatever the flag says, so client info is saved even when the other four values
			// are skipped.
			String clientInfo = content[5]; // 存储的一些用戶額外自定义信息;
			PreferenceUtil.getDefaultEditor(context).putString("OldClientExtraInfo", clientInfo).commit();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void getCurrentPushInfo(Context context) {
		OldAccount = PreferenceUtil.getDefaultSharedPreferences(context).getString("OldAccount", "");
		OldRoleId = PreferenceUtil.getDefaultSharedPreferences(context).getString("OldRoleId", "");
		// The MAC comes from the "macaddress" key, which this class never writes.
		OldWifiMac = PreferenceUtil.getDefaultSharedPreferences(context).getString("macaddress", "");
		
		OldFight = PreferenceUtil.getDefaultSharedPreferences(context).getString("OldFight", "");
		OldExtraInfo = PreferenceUtil.getDefaultSharedPreferences(context).getString("OldExtraInfo", "");
	}
}
