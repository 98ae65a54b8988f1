/*
 * Builds text for crash and error reports by running logcat once in dump mode, optionally prefixed
 * with app, patch, device and time details. getIntegratedLog calls getLog last, so the header is
 * assembled before the blocking logcat read.
 */
package com.prirotor.hunter.log;

import android.content.Context;
import android.os.Build;

import com.prirotor.hunter.PhoneInfo;
import com.prirotor.hunter.game.GameUserInfo;
import com.prirotor.hunter.update.util.PreferenceUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 崩溃和错误报告用的日志：本进程最近的设备日志（logcat -d），可加上应用和设备信息的头部。
 */
public class MyLog {

	// 本进程的设备日志
	public static String getLog() {
		StringBuilder log = new StringBuilder();
		try {
			// -d dumps the current buffer and exits instead of following it, which lets the read
			// loop end. "-v time" puts a timestamp on each line.
			Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "-v", "time" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				log.append(line).append("\n");
			}
			reader.close();
			// Waits for the process to exit only after its output is drained, so a full pipe can't
			// stall it.
			process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On failure this returns whatever was read so far, possibly "".
		return log.toString();
	}

	/**
	 * 头部（应用、版本、补丁、设备、时间）加设备日志。kind 为2时头部还有玩家的服务器和角色。
	 */
	public static String getIntegratedLog(int kind, Context context) {
		StringBuilder head = new StringBuilder();
		head.append("package:").append(context.getPackageName()).append("\n");
		head.append("version:").append(PhoneInfo.getAppVersionName(context)).append("\n");
		// "currentversion" comes from the default preferences and is "" when unset.
		head.append("patch:")
				.append(PreferenceUtil.getDefaultSharedPreferences(context).getString("currentversion", ""))
				.append("\n");
		head.append("device:").append(Build.BRAND).append(" ").append(PhoneInfo.getCurrentModel()).append("\n");
		head.append("os:").append(PhoneInfo.getCurrentOS()).append(" sdk ").append(PhoneInfo.getCurrentSDK())
				.append("\n");
		// Device local time, formatted without a time zone.
		head.append("time:").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())).append("\n");
		// Any kind other than 2 gives only the base header.
		if (kind == 2) {
			GameUserInfo user = GameUserInfo.getIns();
			head.append("server:").append(user.getServerId()).append("\n");
			head.append("role:").append(user.getUsername()).append(" (").append(user.getUserId()).append(")\n");
		}
		return head.append("\n").append(getLog()).toString();
	}
}
