/*
 * Gathers device facts for logging and for the engine: screen, SIM operator, CPU details from
 * sysfs and /proc, memory, storage, network and identifiers. Most readers swallow errors and
 * return "", 0 or "0" instead of throwing, so callers still get a value on devices that hide a
 * file. updateMemoryState pushes its results on to Configs.memoryInfo and the native engine.
 * getLocalMacAddress also writes a preference and may switch wifi on.
 */
package com.prirotor.hunter;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;
import com.prirotor.lib.Natives;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 手机信息：屏幕、运营商、CPU、内存、存储、网络。内存和存储的大小都以MB为单位。
 */
public class PhoneInfo {

	/**
	 * Byte counts are divided by this and truncated, so 1,572,863 bytes gives 1 MB.
	 */
	private static final long MB = 1024 * 1024;

	// 屏幕方向 1竖屏 2横屏
	public static int getOrientation(Context context) {
		// Passes the Configuration value through unchanged, so values other than 1 and 2 reach the
		// caller as they are.
		return context.getResources().getConfiguration().orientation;
	}

	// 屏幕宽高（像素）
	public static int[] getDisplayMetrics(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	public static float getDensity(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		// Reads from the activity's default display, so unlike getDisplayMetrics this needs an
		// Activity rather than any Context.
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.density;
	}

	// 按SIM卡的MCC+MNC判断运营商，其他返回""
	public static String getOperatorsName(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm.getSimOperator();
		if (operator == null) {
			return "";
		}
		// Matched by exact string equality, so an empty or unlisted code falls through to "".
		if (operator.equals("46000") || operator.equals("46002") || operator.equals("46004")
				|| operator.equals("46007") || operator.equals("46008")) {
			return "ChinaMobile";
		} else if (operator.equals("46001") || operator.equals("46006") || operator.equals("46009")) {
			return "ChinaUnicom";
		} else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
			return "ChinaTelecom";
		}
		return "";
	}

	// CPU核数：/sys/devices/system/cpu/ 下的 cpu0..cpuN
	public static int getCpuNumCores() {
		File[] cpus = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Only names such as cpu0 or cpu12 match; sibling entries like cpufreq or cpuidle
				// fail the digit requirement.
				return Pattern.matches("cpu[0-9]+", file.getName());
			}
		});
		// listFiles gives null when the folder can't be read. In that case, or when nothing
		// matched, the JVM's processor count is used instead.
		if (cpus != null && cpus.length > 0) {
			return cpus.length;
		}
		return Runtime.getRuntime().availableProcessors();
	}

	// 最大CPU频率 MHz
	public static int getMaxCpuFreq() {
		// The file holds kHz, so 1804800 becomes 1804 after integer division. A read failure in
		// readLong gives 0 MHz.
		return (int) (readLong("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq") / 1000);
	}

	// 当前CPU频率 MHz
	public static long getCurCpuFreq() {
		return readLong("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq") / 1000;
	}

	// CPU型号（/proc/cpuinfo 的 Processor 或 model name）
	public static String getCPUInfo() {
		// The first line whose field name equals either key wins, whichever appears earlier in the
		// file.
		return readCpuInfo("Processor", "model name");
	}

	public static String getCpuName(Context context) {
		return getCPUInfo();
	}

	// 芯片型号（/proc/cpuinfo 的 Hardware），与 configs.xml 的 cpuModel 比较
	public static String getCPUModel() {
		return readCpuInfo("Hardware");
	}

	public static String getCurrentModel() {
		return Build.MODEL;
	}

	public static String getCurrentSDK() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getCurrentOS() {
		return "Android " + Build.VERSION.RELEASE;
	}

	public static String getBaskBand() {
		String baseband = Build.getRadioVersion();
		// A null radio version is mapped to "", so callers can concatenate the result without a
		// check.
		return baseband == null ? "" : baseband;
	}

	// 当前网络类型，如 WIFI、MOBILE，无网络时为""
	public static String getCurrentNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// The isConnected check means a network that is still connecting also reports "".
		if (info == null || !info.isConnected()) {
			return "";
		}
		return info.getTypeName();
	}

	// 可用内存 MB
	public static long getMemoryInfo(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		return mi.availMem / MB;
	}

	public static long getMemoryStatus(Context context) {
		return getMemoryInfo(context);
	}

	// 总内存 MB（/proc/meminfo 的 MemTotal，单位kB）
	public static long getTotalMemory(Context context) {
		// The matched line looks like "MemTotal:  3866624 kB". Stripping every non-digit leaves
		// 3866624, and dividing by 1024 gives 3776 MB.
		String line = readLine("/proc/meminfo", "MemTotal");
		if (line == null) {
			// readLine returns null when the file can't be read or no line matches; this is
			// reported as 0.
			return 0;
		}
		try {
			return Long.parseLong(line.replaceAll("[^0-9]", "")) / 1024;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return 0;
		}
	}

	// 内部存储总空间 MB
	public static String getTotalRom() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// The block size is cast to long before multiplying, so large volumes don't overflow int.
		// For example, 4096 bytes times 16,000,000 blocks is 65,536,000,000 bytes, which gives
		// 62500 MB.
		return "" + (long) stat.getBlockSize() * stat.getBlockCount() / MB;
	}

	// 内部存储可用空间 MB
	public static String getAvaliableRom() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return "" + (long) stat.getBlockSize() * stat.getAvailableBlocks() / MB;
	}

	// SD卡总空间 MB，未挂载时为0
	public static String getTotalSdCardSzie() {
		// Only the fully mounted, writable state counts, so a read-only card also reports "0".
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return "0";
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return "" + (long) stat.getBlockSize() * stat.getBlockCount() / MB;
	}

	// SD卡可用空间 MB，未挂载时为0
	public static String getAvaliableSdCardSzie() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return "0";
		}
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return "" + (long) stat.getBlockSize() * stat.getAvailableBlocks() / MB;
	}

	/**
	 * 引擎请求内存信息：总内存、可用内存、本进程可用的最大堆，单位MB。
	 */
	public static void updateMemoryState(Context context) {
		// Each figure is in MB. max is this process's heap limit from Runtime.maxMemory, not the
		// device's RAM.
		int total = (int) getTotalMemory(context);
		int cur = (int) getMemoryInfo(context);
		int max = (int) (Runtime.getRuntime().maxMemory() / MB);
		// Configs.memoryInfo receives only the available-memory figure, and it is set before the
		// native call.
		Configs.memoryInfo = cur;
		Api.Log("updateMemoryState total=" + total + " cur=" + cur + " max=" + max);
		Natives.NativeUpdateMemoryInfo(total, cur, max);
	}

	// 设备ID，系统拒绝时（Android 10起）用 ANDROID_ID
	public static String getImeiString(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Any exception here, such as a refusal of access, only leads to the ANDROID_ID
			// fallback below.
			imei = tm.getDeviceId();
		} catch (Exception e) {
			Api.Log("getDeviceId refused: " + e);
		}
		if (imei == null || imei.equals("")) {
			imei = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Settings may also return null, so this guard means the result is never null.
		return imei == null ? "" : imei;
	}

	/**
	 * 本机MAC地址，取到时存入 "macaddress"。取不到且wifi关闭时打开wifi并标记 Api.IsSetWifi，
	 * MainActivity 收到wifi已开启的广播后存下MAC再关闭wifi。
	 */
	public static String getLocalMacAddress(Context context) {
		// Taken from the application context, so the WifiManager is not tied to the caller's
		// activity.
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		String mac = info == null ? null : info.getMacAddress();
		if (mac == null || mac.equals("")) {
			// Still returns "" on this call even after switching wifi on; the MAC arrives later
			// through the broadcast path, not through this return value.
			if (!wifi.isWifiEnabled()) {
				Api.IsSetWifi = true;
				wifi.setWifiEnabled(true);
			}
			return "";
		}
		// commit writes synchronously, so a later read of Api.MAC_ADDRESS sees the value.
		PreferenceUtil.getDefaultEditor(context).putString(Api.MAC_ADDRESS, mac).commit();
		return mac;
	}

	// 本机IP地址
	public static String getIP(Context context) {
		try {
			// Interfaces and addresses are scanned in system order, and the first non-loopback
			// IPv4 address wins. With both wifi and mobile up, the result therefore depends on
			// that order. IPv6 addresses are skipped.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	// 用户的网络IP("cip")和城市("cname")，由 HunterUtil.getUserLocationInfo 取得
	public static String getLocalIPAddress(String key) {
		if ("cip".equals(key)) {
			return Api.userIP;
		} else if ("cname".equals(key)) {
			return Api.userCity;
		}
		return "";
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	// 域名解析为IP，失败返回""
	public static String DNS2IP(String host) {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	// 查询IP所在地，返回应答JSON（或其data节点）中key的值，失败返回""
	public static String getCDN2_Location(String url, String key) {
		try {
			String response = NetworkUtil.doHttpGet(url);
			// Keeps only the text between the first "{" and the last "}", so a wrapped reply like
			// cb({"data":{...}}) still parses. With no brace, substring(-1, 0) throws and the
			// catch returns "".
			JSONObject jo = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}") + 1));
			JSONObject data = jo.optJSONObject("data");
			// Uses the nested "data" object when present, else the top level; a missing key gives
			// "".
			return (data != null ? data : jo).optString(key, "");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private static long readLong(String path) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				// Only the first line is parsed. An empty file (a null line) or non-numeric text
				// throws and becomes 0.
				return Long.parseLong(reader.readLine().trim());
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			// Unlike readLine and readCpuInfo, failures here are silent: nothing is printed.
			return 0;
		}
	}

	// 文件中以 prefix 开头的第一行
	private static String readLine(String path, String prefix) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Matched against the raw start of the line, so leading spaces would prevent a
					// match.
					if (line.startsWith(prefix)) {
						return line;
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// /proc/cpuinfo 中第一个名为 keys 之一的字段值
	private static String readCpuInfo(String... keys) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Lines without a colon, such as the blank lines between processor blocks, are
					// skipped.
					int colon = line.indexOf(':');
					if (colon < 0) {
						continue;
					}
					// Names are trimmed because cpuinfo pads them with tabs before the colon. For
					// example, "Hardware\t: X" gives the name "Hardware" and the value "X".
					String name = line.substring(0, colon).trim();
					// Keys are tried line by line, so the order of lines in the file decides the
					// result, not the order of the keys.
					for (String key : keys) {
						if (name.equals(key)) {
							return line.substring(colon + 1).trim();
						}
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
