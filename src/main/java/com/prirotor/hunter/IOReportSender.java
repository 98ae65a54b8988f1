/*
 * Sends diagnostic reports over HTTP on background threads and keeps a local copy. postCrashMsg
 * posts MyLog's integrated log of kind 1 to the user-action URL. postMsg prefixes the kind-2 log
 * plus the given error text with a versioned header, appends the device model, role id and a
 * timestamp, posts the result to Api.LOG_SERVICE and then writes it to crash/error_msg.txt. The
 * static helpers report network availability and read the role id from data/config.ini.
 */
package com.prirotor.hunter;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.prirotor.hunter.log.MyLog;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IOReportSender {
	/**
	 * Used by postMsg for preferences, the request and the role id; postCrashMsg and save2File use
	 * MainApplication.getApplication() instead.
	 */
	private Context mContext = null;

	public IOReportSender(Context context) {
		mContext = context;
	}

	// 发布版本字符串
	private String releaseVersion = "";
	// sdkId
	private int sdkId = 0;

	/**
	 * 发送IO错误报告
	 */
	public void postCrashMsg() {

		(new Thread(new Runnable() {
			@Override
			public void run() {

				// Kind 1 selects which integrated log is sent. The log is handed to
				// getHttpURLConnection as the body and connect() sends it; a connect failure is
				// only printed.
				String log = MyLog.getIntegratedLog(1, MainApplication
						.getApplication());
				String url = Configs.getUserActionUrl();
				HttpURLConnection httpcn = NetworkUtil.getHttpURLConnection(
						MainApplication.getApplication(), url, true, log);
				if (httpcn != null) {
					try {
						httpcn.connect();
					} catch (IOException e) {
						e.printStackTrace();
					}
					httpcn.disconnect();
				}
			}
		})).start();

	}

	/**
	 * 发送IO错误报告
	 *
	 * @param errorContent
	 *            错误内容
	 */
	private void postMsg(final String errorContent) {

		try {
			(new Thread() {

				@Override
				public void run() {
					releaseVersion = Configs.getReleaseVersion();
					sdkId = Configs.getSdkid();
					StringBuilder sb = new StringBuilder();
					sb.append("glHunter");
					sb.append("/");
					sb.append(releaseVersion);
					sb.append("/");
					sb.append(sdkId);
					sb.append("/");
					// 获取补丁版本
					String myVersionName = PreferenceUtil
							.getDefaultSharedPreferences(mContext).getString(
									"currentversion",
									"").trim();
					if ("".equals(myVersionName) || "".equals(releaseVersion)
							|| sdkId == 0) { // 如果没有获取到补丁版本或者发布版本以及sdkId则不报送日志
						return;
					}

					// With release "2.0", sdkId 7 and patch "1.0.5", this gives
					// "glHunter/2.0/7/1.0.5", which serves as the versioned id in the report.
					myVersionName = sb.toString() + myVersionName;

					// 设备型号
					String myPhoneModel = PhoneInfo.getCurrentModel();
					// IMEI串号
					PhoneInfo.getImeiString(mContext);

					// 日志name的时间
					SimpleDateFormat df = new SimpleDateFormat(
							"yyyy-MM-dd HH.mm.ss");
					String date = df.format(new Date());

					// 获取角色id
					String roleid = getRoleId(mContext);
					// 获取当前日志
					String errorLog = MyLog.getIntegratedLog(2,
							MainApplication.getApplication())
							+ errorContent;
					// The first line is VersionName:<versioned id>, then the literal END_FALG
					// marker and CRLF, then the log, followed by model, role id, versioned id and
					// a timestamp-based file name, each in parentheses.
					String logstr =

							"VersionName"
									+ ":" + myVersionName
									+ "END_FALG"
									+ "\r\n" + errorLog + "\n("
									+ myPhoneModel + ")(" + roleid + ")("
									+ myVersionName + ")(" + date + ".txt)";
					
					Api.Log("Api.LOG_SERVICE:"+Api.LOG_SERVICE);
					Api.Log("IOReportSender-logstr:"+logstr);
					HttpURLConnection httpcn = NetworkUtil
							.getHttpURLConnection(mContext, Api.LOG_SERVICE,
									true, logstr);
					if (httpcn != null) {
						try {
							httpcn.connect();
							// Reading the response code makes the connection finish the exchange;
							// a failure here is only printed, and the local save below still runs.
							httpcn.getResponseCode();
						} catch (IOException e) {
							e.printStackTrace();
						}
						httpcn.disconnect();
					}
					Looper.prepare();
					save2File(logstr);
					Looper.loop();																						
				}
			}).start();
		} catch (Exception e) {
			System.out.println("Error while sending report to Http Post Form."
					+ e.toString());
		}
	}

	/**
	 * 将日志内容存入文件
	 *
	 * @param crashReport
	 * @return
	 */
	public File save2File(String crashReport) {
		// Writes to crash/error_msg.txt under the game directory without append, so each call
		// replaces the previous report. Returns null when external storage is not mounted or an IO
		// error occurs.
		String dirpath = MainApplication.getApplication().getGameDir()
				+ "/crash/";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				File dir = new File(dirpath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// 将希望的内容写入报告
				String filepath = dirpath + "error_msg.txt";
				File file = new File(filepath);
				if (!file.exists()) {
					file.createNewFile();
				}
				try (FileOutputStream fos = new FileOutputStream(file)) {
					fos.write(crashReport.getBytes());
				}
				return file;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 判断网络是否可用
	 *
	 * @param mContext
	 * @return
	 */
	public static boolean isNetAvailable(Context mContext) {
		boolean flag = false;
		try {
			ConnectivityManager connectivity = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// With no active network, getActiveNetworkInfo returns null, so this line throws and
			// the catch returns false.
			connectivity.getActiveNetworkInfo().isConnectedOrConnecting();
			ConnectivityManager cm = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo.State mobile = NetworkInfo.State.DISCONNECTED;
			if (cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
				mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
						.getState();
			NetworkInfo.State wifi = NetworkInfo.State.DISCONNECTED;
			if (cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
				wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
						.getState();
			// Wi-Fi is checked before mobile. CONNECTED or CONNECTING on either one counts as
			// available, and a network type the manager does not report stays DISCONNECTED.
			if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)
				flag = true;
			else if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING)
				flag = true;
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	/**
	 * 获取角色id
	 *
	 * @param context
	 * @return
	 */
	public static String getRoleId(Context context) {
		// Also returns "" when external storage is not mounted or reading throws.
		String dirpath = Api.getGameDir(context) + "/data";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				File dir = new File(dirpath);
				if (dir.exists()) {
					File file = new File(dirpath + "/config.ini");
					// Reads config.ini whole in the default charset. A missing folder, missing
					// file or empty file gives "".
					byte[] buffer = new byte[(int) file.length()];
					String roleId = "";
					if (file.exists()) {
						FileInputStream fis = new FileInputStream(file);
						int len = fis.read(buffer);
						if (len > 0)
							roleId = new String(buffer, 0, len);
						fis.close();
					}
					return roleId;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	private String getCookies() {
		try {

			// Syncs the cookie store before reading the cookies for Configs.getLogURL(); any
			// exception yields null.
			CookieSyncManager.getInstance().sync();

			CookieManager cookieManager = CookieManager.getInstance();

			return cookieManager.getCookie(Configs.getLogURL());

		} catch (Exception e) {

			return null;

		}
	}
}
