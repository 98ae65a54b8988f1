/*
 * Static helpers for the game shell: reading version and device identifiers from the default
 * shared preferences and the package manager, comparing dotted versions, resolving a proxy
 * address, showing dialogs and handler toasts, and appending payment text to a file. Several
 * methods do network work on new threads and return results through static fields
 * (SDKRelated.SKLR_NOTICE, Api.userCity, Api.userIP) or by sending messages with what 9 or 10 to
 * the handler of MainActivity.getIns(). The preference keys currentversion, tempversion,
 * curversioncode, firstInstallTime and lastUpdateTime are state that several of these methods
 * read, and isAppFirstRun also writes some of them.
 */
package com.prirotor.hunter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Message;

import com.prirotor.hunter.facebook.R;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HunterUtil {

	/**
	 * 获取补丁版本
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getPatchVerName(Context ctx) {
		// Reads the patch version stored under currentversion and strips its dots, so "1.0.5"
		// becomes "105"; an unset key yields the empty default.
		String patchVersion = PreferenceUtil.getDefaultSharedPreferences(ctx).getString(
				"currentversion", "").trim();
		if (patchVersion != "")
			patchVersion = patchVersion.replace(".", "");
		Api.Log("CURRENTVERSION:" + patchVersion);
		return patchVersion;
	}

	/**
	 * 获取当前进程的版本号
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getVerCode(Context ctx) {
		// Same digit-only form for the installed package version: "2.1.3" gives "213".
		return PhoneInfo.getAppVersionName(ctx).replace(".", "");
	}

	/**
	 * 获取mac地址
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getMacAddr(Context ctx) {
		String macAddr = "";
		try {
			// The stored macaddress preference wins; only when it is empty or cannot be read does
			// the method fall back to PhoneInfo.getImeiString.
			macAddr = PreferenceUtil.getDefaultSharedPreferences(ctx)
					.getString("macaddress", "");
			if (macAddr != null && !macAddr.equals("")) {
				return macAddr;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (macAddr == null || macAddr.equals("")) {
			macAddr = PhoneInfo.getImeiString(ctx);
		}
		return macAddr;
	}

	/**
	 * 获取IP
	 * 
	 * @param ip
	 * @return
	 */
	public static String getTXProxyIP(String ip) {
		String result = "";

		try {
			// Accepts "host" or "host:port". InetAddress.toString yields "name/address", so
			// element 1 of the split is the resolved address: "somehost:9000" gives
			// "<address>:9000", while plain "somehost" gets port 14000. The lookup can block on
			// name resolution, and any failure, including an unknown host, returns "".
			String[] hostAndPort = ip.split(":");
			Api.Log("ip:" + hostAndPort[0] + " 默认port:14000");
			String[] resultIP = InetAddress.getByName(hostAndPort[0]).toString()
					.split("/");
			if (hostAndPort != null && hostAndPort.length > 1) {
				result = resultIP[1] + ":" + hostAndPort[1];
			} else {
				result = resultIP[1] + ":14000";
			}
			Api.Log("The result IP is " + result);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				result = "";
			} catch (Exception e2) {
				result = "";
			}
		}

		return result;
	}

	/**
	 * 判断是否是IP
	 *
	 * @param IPAddressStr
	 * @return true/false
	 */
	public static boolean isIPAddress(String IPAddressStr) {
		String regex = "^[-+]?(([0-9]+)([.]([0-9]+))?|([.]([0-9]+))?)$";
		Api.Log("IPAddressStr--" + IPAddressStr);

		if (IPAddressStr == null || IPAddressStr.equals("")
				|| IPAddressStr.trim().equals("")) {
			return true;
		} else {
			int index = IPAddressStr.indexOf(".");
			String subData = index < 0 ? IPAddressStr : IPAddressStr.substring(0, index);
			return subData.matches(regex);
		}
	}

	/**
	 * 提示对话框
	 * 
	 * @param ctx
	 * @param notice
	 */
	public static void showAlertDialog(Context ctx, String notice) {
		// The dialog is titled with the app name, and its single commit button has an empty
		// listener, so pressing it just dismisses the dialog.
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setTitle(R.string.app_name);
		alert.setMessage(notice);
		alert.setPositiveButton(ctx.getString(R.string.commit),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		alert.show();
	}

	/**
	 * 获取当前版本
	 * 
	 * @param ctx
	 * @return
	 */
	public static String getCurrentVersion(final Context ctx) {
		// Returns the stored patch version unless the installed package is newer. Both are
		// compared part by part, e.g. "1.0.10" loses to "1.1.0". A non-numeric value throws
		// NumberFormatException to the caller.
		String myVersionName = PreferenceUtil
				.getDefaultSharedPreferences(ctx).getString("currentversion",
						"0").trim();
		try {
			PackageInfo mypackinfo = ctx.getPackageManager().getPackageInfo(
					ctx.getApplicationContext().getPackageName(), 0);
			if (compareVersion(myVersionName, mypackinfo.versionName) < 0) {
				myVersionName = mypackinfo.versionName;
			}

		} catch (PackageManager.NameNotFoundException e) {
			// When the package cannot be found, the stored value (default "0") is returned
			// unchanged.
			e.printStackTrace();
		}
		return myVersionName;
	}

	/**
	 * Compares two versions part by part as numbers, a missing part counting as 0: below zero when
	 * a is older than b, zero when equal, above zero when newer.
	 */
	public static int compareVersion(String a, String b) {
		String[] aParts = a.split("\\."), bParts = b.split("\\.");
		for (int i = 0; i < Math.max(aParts.length, bParts.length); i++) {
			// The result is the difference between the first unequal parts, not just its sign:
			// "1.10" vs "1.9" gives 1, and "1.2" vs "1.2.0" gives 0 because the missing part
			// counts as 0. A non-numeric part throws NumberFormatException.
			int diff = (i < aParts.length ? Integer.valueOf(aParts[i]) : 0)
					- (i < bParts.length ? Integer.valueOf(bParts[i]) : 0);
			if (diff != 0)
				return diff;
		}
		return 0;
	}

	/**
	 * 上传用户登陆信息服务
	 */
	public static void postUserMsg(Context context) {
		// Starts PostUserMsgService with type 2 only while the POSTUSERMSG_FLAG_HAVE_LOGIN
		// preference is false, its default; once that flag is stored as true, calls do nothing.
		boolean flag = PreferenceUtil
				.getDefaultSharedPreferences(context).getBoolean(
						"POSTUSERMSG_FLAG_HAVE_LOGIN", false);
		if (!flag) {
			Intent intent = new Intent();
			intent.putExtra("type", 2);
			intent.setClass(context, PostUserMsgService.class);
			context.startService(intent);
		}
	}

	/**
	 * 上传用户进入游戏信息服务
	 */
	public static void postUserMsg_InGame(Context context) {
		// Same gate for the in-game report: type 4, guarded by POSTUSERMSG_FLAG_IN_GAME.
		boolean flag = PreferenceUtil
				.getDefaultSharedPreferences(context).getBoolean(
						"POSTUSERMSG_FLAG_IN_GAME", false);
		if (!flag) {
			Intent intent = new Intent();
			intent.putExtra("type", 4);
			intent.setClass(context, PostUserMsgService.class);
			context.startService(intent);
		}
	}

	/**
	 * 解析后台公告
	 *
	 * @param ctx
	 * @param jsonstr
	 * @return
	 * @throws JSONException
	 * @throws ParseException
	 */
	public static String parseSKNotice(Context ctx, String jsonstr)
			throws JSONException, ParseException {

		String version = getCurrentVersion(ctx);

		/* parse json data */
		String svrNotice = "";
		// Expects {"Android": {"<version>": [entries]}}, keyed by the full dotted version from
		// getCurrentVersion rather than the dot-free forms above.
		JSONObject jsonObj = new JSONObject(jsonstr);
		JSONObject androidObject = jsonObj.getJSONObject("Android");
		Api.Log("version:" + version);
		// A version with no key here makes getJSONArray throw JSONException to the caller.
		JSONArray data = androidObject.getJSONArray(version);
		int leng = data.length();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		for (int i = 0; i < leng; i++) {

			Date nowTime = new Date();

			// Each element's text is parsed again as an object holding date-from and date-end
			// (both yyyy-MM-dd HH:mm) and notice; an unparseable date throws ParseException.
			String entryText = data.getString(i);
			JSONObject entry = new JSONObject(entryText);
			String strFrom = entry.getString("date-from");
			String strEnd = entry.getString("date-end");
			Date dateFrom = df.parse(strFrom);
			Date dateEnd = df.parse(strEnd);
			// Both bounds are exclusive and the first entry whose window contains now wins; if no
			// window matches, the empty notice is returned.
			if (dateFrom.before(nowTime) && dateEnd.after(nowTime)) {

				svrNotice = entry.getString("notice");
				break;
			}
		}
		return svrNotice;
	}

	/**
	 * 获取通告信息
	 */
	public static void getTipsInfomation() {
		try {
			(new Thread(new Runnable() {
				@Override
				public void run() {
					// The request runs on its own thread because it blocks; a null connection
					// means nothing is fetched and no message is sent.
					HttpURLConnection connect = NetworkUtil
							.getHttpURLConnection(Api.gameContx,
									Configs.getNoticeUrl(), false, null);
					if (connect != null) {
						try {
							int responseCode = connect.getResponseCode();
							Api.Log("get tips responseCode :" + responseCode);

							String tips = NetworkUtil.read(
									connect.getInputStream(), null).trim();
							connect.disconnect();

							/* 解析公告的json字符串 */
							String notice = parseSKNotice(Api.gameContx, tips);
							Api.Log("遊戲外公告:" + notice);
							// 将公告放到系统的全局常量中
							SDKRelated.SKLR_NOTICE = notice;
							// 创建一个消息启动主线程显示公告信息
							Message msg = MainActivity.getIns().getHandler()
									.obtainMessage();
							// The notice is stored in the static field before the what 10 message
							// is sent, so the handler can read it when the message arrives.
							msg.what = 10;
							MainActivity.getIns().getHandler()
									.sendMessage(msg);
						} catch (Exception e) {
							// Any read or parse failure, such as a missing version key or a bad
							// date, ends here: the connection is closed and no message is posted.
							connect.disconnect();
							Api.Log("遊戲外公告格式错误:");
							e.printStackTrace();
						}
					}
				}
			})).start();
		} catch (Exception e) {
			// This catch covers only starting the thread; errors inside run are handled by the
			// inner catch.
			Api.Log("No notice.");
		}
	}

	/**
	 * 将充值内容存入文件
	 * 
	 * @param msg
	 * @return
	 */
	public static File save2File(Context ctx, String msg) {
		// Writes under pay/ in the game directory and returns the file, or null when external
		// storage is not mounted or an IO error occurs.
		String dirpath = Api.getGameDir(ctx) + "/pay/";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				File dir = new File(dirpath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// 将希望的内容写入报告
				String filepath = dirpath + "paymentInfo.txt";
				File file = new File(filepath);
				if (!file.exists()) {
					file.createNewFile();
				}
				// The true flag opens the file in append mode, so paymentInfo.txt collects every
				// call's text (encoded in the default charset); try-with-resources closes the
				// stream even if the write fails.
				try (FileOutputStream fos = new FileOutputStream(file, true)) {
					fos.write(msg.getBytes());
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
	 * 判断对于补丁的应用是否需要重启进程<br/>
	 * 补丁版本不低于待更新版本且当前整包版本低于待更新版本时需要重启<br/>
	 * 
	 * @param context
	 *            上下文引用
	 * @return
	 */
	public static boolean isNeedRestartApp(Context context) {
		boolean needRestart = false;
		try {
			// 获取补丁版本
			String myVersionName = PreferenceUtil
					.getDefaultSharedPreferences(context).getString(
							"currentversion", "0")
					.trim();
			// 获取待更新版本
			String newVersionName = PreferenceUtil
					.getDefaultSharedPreferences(context).getString(
							"tempversion", "0")
					.trim();
			// 获取当前游戏版本
			PackageInfo mypackinfo = context.getPackageManager()
					.getPackageInfo(
							context.getApplicationContext().getPackageName(), 0);
			String packinfoName = mypackinfo.versionName;

			// E.g. patch "1.0.5" and pending "1.0.5" with package "1.0.0" restarts. Versions
			// compare part by part; missing preferences default to "0".
			if (compareVersion(myVersionName, newVersionName) >= 0
					&& compareVersion(packinfoName, newVersionName) < 0) {
				needRestart = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A failed package lookup leaves the result false.
			e.printStackTrace();
		}

		return needRestart;
	}

	/**
	 * 判断本次的游戏运行是否清理SharePreferences<br/>
	 * 1、当前版本号高于本地版本号则清理SharePreference<br/>
	 * 2、当前安装时间与本地安装时间不一样则清理SharePreferences<br/>
	 * 3、当前安装时间与本地安装时间不一样或者当前升级时间与本地升级时间不一样则清理SharePreferences<br/>
	 * 
	 * @param context
	 * @return 是否被清理，"true"表示该包被清理,否则没有被清理
	 */
	public static boolean isAppFirstRun(Context context) {
		// Compares three facts about the installed package (versionCode, firstInstallTime and
		// lastUpdateTime) with copies stored on an earlier run, writing each changed value back to
		// preferences.
		boolean isHighVersioncode = false;
		boolean isNewInstallApk = false;
		boolean isUpdateNewApk = false;
		boolean result = false;

		try {
			// 获取当前版本号
			Long myVersionCode = PreferenceUtil
					.getDefaultSharedPreferences(context)
					.getLong("curversioncode", 0);
			Api.Log("myVersionCode: " + myVersionCode);
			Api.Log("Configs.mVersionCode: " + Configs.mVersionCode);
			// 获取当前进程版本号
			PackageInfo mypackinfo = context.getPackageManager()
					.getPackageInfo(
							context.getApplicationContext().getPackageName(), 0);
			Configs.mVersionCode = mypackinfo.versionCode;
			// Only a higher code counts, and a downgrade leaves the stored code alone;
			// Configs.mVersionCode is still overwritten with the installed code in every case.
			if (Configs.mVersionCode > myVersionCode) {
				// 如果当前编号较高,则更新本地版本号,以供下次启动判断
				PreferenceUtil.getDefaultEditor(context)
						.putLong("curversioncode", Configs.mVersionCode)
						.commit();
				isHighVersioncode = true;
			}
			// 包 安装时间
			long firstInstallTime = mypackinfo.firstInstallTime;
			// 包 升级时间
			long lastUpdateTime = mypackinfo.lastUpdateTime;
			// 本地存储 安装时间
			long historyInstallTime = PreferenceUtil
					.getDefaultSharedPreferences(context).getLong(
							"firstInstallTime", 0);
			// 本地存储 升级时间
			long historyUpdateTime = PreferenceUtil
					.getDefaultSharedPreferences(context).getLong(
							"lastUpdateTime", 0);

			// Any difference counts, in either direction. On a first install the stored defaults
			// are 0, so both this check and the update check come out true.
			if (firstInstallTime != historyInstallTime) {
				PreferenceUtil.getDefaultEditor(context)
						.putLong("firstInstallTime", firstInstallTime)
						.commit();
				isNewInstallApk = true;
			}
			if (historyUpdateTime != lastUpdateTime) {
				PreferenceUtil.getDefaultEditor(context)
						.putLong("lastUpdateTime", lastUpdateTime)
						.commit();
				isUpdateNewApk = true;
			}

			// One changed fact is enough to call Api.removeSharepreferences and return true. If
			// the package lookup fails, nothing is written or cleared and the result is false.
			if (isHighVersioncode || isNewInstallApk || isUpdateNewApk) {
				// 清理掉所有的本地存储
				Api.removeSharepreferences(context);
				result = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * 通过Hunter的Handler方式给游戏端抛出显示提示的Toast宿主消息
	 * 
	 * @param string
	 *            显示的内容
	 */
	public static void showToastMsg(String string) {
		// 使用Handler显示提示消息
		if (MainActivity.getIns().getHandler() != null) {
			// The handler gets message what 9 with the text in obj; nothing is sent when the
			// handler is null.
			Message msg = MainActivity.getIns().getHandler().obtainMessage();
			msg.what = 9;
			msg.obj = string;
			MainActivity.getIns().getHandler().sendMessage(msg);
		}
	}

	/**
	 * 获取城市及IP信息
	 */
	public static void getUserLocationInfo() {

		// Fetches a remote city lookup on a background thread. Only the text from the first { to
		// the first } is parsed, so the object must be flat; cname and cip go into Api.userCity
		// and Api.userIP, and any failure leaves them unchanged.
		new Thread(new Runnable() {
			public void run() {
				try {
					String response = NetworkUtil
							.doHttpGet("http://pv.sohu.com/cityjson?ie=utf-8");
					String jsonStr = response.substring(
							response.indexOf("{"),
							response.indexOf("}") + 1);
					JSONObject jo = new JSONObject(jsonStr);
					Api.userCity = jo.getString("cname");
					Api.userIP = jo.getString("cip");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
