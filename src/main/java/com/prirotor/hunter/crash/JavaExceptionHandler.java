/*
 * Installs itself as the process-wide handler for uncaught exceptions and, on a crash, reports the
 * crash over HTTP before the process ends. uncaughtException calls handleException, which starts a
 * worker thread that formats the stack trace and passes it to sendCrash. sendCrash posts a text
 * report with version, log, device and role details, then calls sendNewExceptionLog, which posts a
 * pipe-separated behaviour record and kills the process for "exception_crash". init must run
 * first, because it sets the Context that both report builders read. save2File and getRoleId are
 * file helpers, and getRoleId supplies the role field of the report.
 */
package com.prirotor.hunter.crash;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.prirotor.hunter.MainApplication;
import com.prirotor.hunter.PhoneInfo;
import com.prirotor.hunter.game.GameUserInfo;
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
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class JavaExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static JavaExceptionHandler INSTANCE = new JavaExceptionHandler();
	private static final String msApplicationName = "HunterDump";
	/**
	 * Set by init and read by every report builder; null until init runs.
	 */
	private Context mContext;
	/**
	 * The handler installed before init, kept so uncaughtException can pass the exception on; null
	 * when there was none.
	 */
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private static JSONObject optionalParameters=null;
	private static HashMap<String, String> optionalFilesToSend=null;
	/**
	 * Reloaded from Configs at the start of each sendCrash; an empty release or an sdkId of 0
	 * counts as missing and switches the version name to the fallback.
	 */
	private String releaseVersion = "";
	private int sdkId = 0;
	public JavaExceptionHandler() {

	}

	public static JavaExceptionHandler getInstance() {
		if (INSTANCE == null)
			INSTANCE = new JavaExceptionHandler();
		return INSTANCE;
	}

	public void init(Context ctx) {
		mContext = ctx;
		// The previous handler must be read before this object replaces it; swapping these two
		// lines would store this object as its own fallback.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException always returns false, so when a previous handler exists it gets the
		// exception after the report attempt; only when none exists does this object kill the
		// process and exit with status 0.
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(0);
		}
	}

	/**
	 * Waits until the upload thread has sent the report, so the handler run after it cannot end the
	 * process first. A null throwable starts no thread.
	 */
	public boolean handleException(final Throwable ex) {
		if (ex != null) {
			// Counted down in the worker's finally block, so a sendCrash that throws still
			// releases the waiting crash thread.
			final CountDownLatch sent = new CountDownLatch(1);
			new Thread() {
				@Override
				public void run() {
					// Looper.prepare gives this worker thread its own message queue, and
					// Looper.loop at the end blocks the thread to process messages until the
					// looper quits.
					Looper.prepare();
					// Only the message is logged here, and it is null for exceptions created
					// without one.
					Api.Log(ex.getMessage());
					Writer writer = new StringWriter();
					PrintWriter pw = new PrintWriter(writer);
					// The full trace, including causes, goes into the string buffer that becomes
					// the report body.
					ex.printStackTrace(pw);

					try {
						sendCrash(writer.toString());
					} finally {
						sent.countDown();
					}
					Looper.loop();
				}
			}.start();
			try {
				// Blocks the crashing thread until the worker counts down; an interrupt ends the
				// wait early and is only printed.
				sent.await();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void sendCrash(String exceptionStr) {
		releaseVersion = Configs.getReleaseVersion();
		sdkId = Configs.getSdkid();
    	StringBuilder sb = new StringBuilder();
    	// Builds the prefix "glHunter/<release>/<sdkId>/"; with release "1.2", sdkId 7 and stored
    	// currentversion "3.0" the version name becomes "glHunter/1.2/7/3.0".
    	sb.append("glHunter").append("/");
    	sb.append(releaseVersion).append("/");
    	sb.append(sdkId).append("/");
		String myVersionName = PreferenceUtil.getDefaultSharedPreferences(mContext).getString("currentversion", "").trim();
		//因为获取不到版本号，所以直接认定为异常情况导致的，都要去掉
		String currentVersion = myVersionName;
		myVersionName =  sb.toString() + myVersionName;
		// If any of the three parts is missing, for example a stored currentversion of "" or an
		// sdkId of 0, the whole name is replaced by "glHunter/superExp".
		if("".equals(currentVersion) || "".equals(releaseVersion) || sdkId == 0){
			myVersionName = "glHunter/superExp";
		}
		String myPhoneModel = PhoneInfo.getCurrentModel();
		PhoneInfo.getImeiString(mContext);
		// Hour, minute and second are separated by dots, and the formatted time closes the report
		// as "(<time>.txt)".
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		String date = df.format(new Date());
		String roleid = getRoleId(mContext);
		// The level 2 integrated log from MyLog comes first, followed directly by the stack trace
		// text.
		String errorLog = MyLog.getIntegratedLog(2, MainApplication
				.getApplication())
				+ exceptionStr;
		// Layout: "VersionName:<name>END_FALG\r\n", then the log and trace, then a line of
		// bracketed model, role id, version name and time.
		String logstr =  "VersionName:" + myVersionName + "END_FALG\r\n" + errorLog + "\n" + "("
				+ myPhoneModel + ")" + "("+roleid+")" + "(" + myVersionName + ")"
				+ "(" + date + ".txt)";

		Api.Log("Api.LOG_SERVICE:" + Api.LOG_SERVICE);
		Api.Log("IOReportSender-logstr:" + logstr);
		HttpURLConnection httpcn;
		// A null connection skips this post, and sendNewExceptionLog still runs afterwards.
		httpcn = NetworkUtil.getHttpURLConnection(mContext, CrashConfig.getLogDir(),true,logstr);
		if(httpcn!=null){
			try {
					httpcn.connect();
					// getResponseCode waits for the server's reply, so this post finishes before
					// the behaviour record is sent; an IOException is printed and the connection
					// is still closed.
					httpcn.getResponseCode();
			} catch (IOException e) {
				e.printStackTrace();
			}
			httpcn.disconnect();

		}
		// 发送新的用户行为
		sendNewExceptionLog("exception_crash");
	}
	/**
	 * Sends one record of 27 unnamed, pipe-separated fields to the user-action URL, so inserting
	 * or moving a field shifts every later one. exceptioncode must be non-null, because it is
	 * compared with equals at the end.
	 */
	public void sendNewExceptionLog(String exceptioncode){

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String coreClient = "core_client";
			// 这里的才是游戏服务器ID
		String serverIDs = GameUserInfo.getIns().getServerId();

			// 日期发生的时间
		String logTime = df.format(new Date());

			// 表达的事先为 exception
		String behavior = "exception";

			// 服务器区号
		String address = GameUserInfo.getIns().getServerId();

			// 玩家角色名
		String charactername =  GameUserInfo.getIns().getUsername();

			// uid
		String uid =  GameUserInfo.getIns().getUserId();

			// 注册的渠道标识，默认为空
		String fromFlag = "";

			// 登录的渠道标识，就是submitChannel
		String submitFlag = Configs.getSubChannel();

		String osNum = "4";

			// 创建角色时间
		String createTime = "";
			// 运营商
		String operator = Configs.operatorsName;
			// net worktype
		String connect_type = NetworkUtil.getNetType(mContext);
			// mobile model
		String mobile_model = PhoneInfo.getCurrentModel();
			// game version
		String game_version = PhoneInfo.getAppVersionName(mContext);
			// client ip
		String client_ip = PhoneInfo.getIP(mContext);
			String client_imei = PhoneInfo.getImeiString(mContext);
			String client_mac = PhoneInfo.getLocalMacAddress(mContext);
		String sdk_version = "";
		String sdkid = ""+Configs.getSdkid();
			String type = "";
		String spec = "";
		String reason =exceptioncode;
		String ip = "";
		String successstr = "1";
		// With "exception_crash" this reads "reason:exception_crash#ram:" followed by PhoneInfo's
		// total memory value.
		String retdescstr = "reason:"+exceptioncode+"#ram:" + PhoneInfo.getTotalMemory(mContext);
		//广告id
		String adid = "";
		StringBuilder sbParms = new StringBuilder();
		sbParms.append(coreClient)
		.append("|")
		.append(serverIDs)
		.append("|")
		.append(logTime)
		.append("|")
		.append(behavior)
		.append("|")
		.append(address)
		.append("|")
		.append(charactername)
		.append("|")
		.append(uid)
		.append("|")
		.append(fromFlag)
		.append("|")
		.append(submitFlag)
		.append("|")
		.append(osNum)
		.append("|")
		.append(createTime)
		.append("|")
		.append(operator)
		.append("|")
		.append(connect_type)
		.append("|")
		.append(mobile_model)
		.append("|")
		.append(game_version)
		.append("|")
		.append(client_ip)
		.append("|")
		.append(client_imei)
		.append("|")
		.append(client_mac)
		.append("|")
		.append(sdk_version)
		.append("|")
		.append(sdkid)
		.append("|")
		.append(type)
		.append("|")
		.append(spec)
		.append("|")
		.append(reason)
		.append("|")
		.append(ip)
		.append("|")
		.append(successstr)
		.append("|")
		.append(retdescstr)
		.append("|")
		.append(adid);
		String logstr = sbParms.toString();
		Api.Log(" the test bug msg is "+logstr);
		HttpURLConnection httpcn = NetworkUtil.getHttpURLConnection(mContext, Configs.getUserActionUrl(),true,logstr);
		if(httpcn!=null){
			try {
				// getResponseCode opens the connection itself when needed and waits for the reply;
				// any exception is printed and the connection is still closed.
				httpcn.getResponseCode();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			httpcn.disconnect();

		}
		// 强制杀死进程
		if(exceptioncode.equals("exception_crash"))
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else if(exceptioncode.equals("exception_weak"))
		{

		}
	}


	/**
	 * Overwrites <gameDir>/crash/javaException.txt with the report bytes in the platform default
	 * charset and returns that file. It returns null when external storage is not mounted or
	 * writing fails. This is the folder that LogService.postNativeCrashLog lists and uploads.
	 */
	public File save2File(String crashReport) {
		String dirpath = MainApplication.getApplication().getGameDir()
				+ "/crash/";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				File dir = new File(dirpath);
				if (!dir.exists()) {
					// The result of mkdirs is not checked; a failure shows up as a
					// FileNotFoundException below, which is printed, and the method then returns
					// null.
					dir.mkdirs();
				}
				String filepath = dirpath + "javaException.txt";
				File file = new File(filepath);
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(crashReport.getBytes());
				//Close the output stream
				fos.close();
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
	 * Returns the content of data/config.ini, read in one call. Returns "" when
	 * storage is unmounted, the folder or file is missing, the file is empty, or reading fails.
	 */
	public static String getRoleId(Context context) {
		String dirpath = Api.getGameDir(context) + "/data";

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				File dir = new File(dirpath);
				if (dir.exists()) {
					File file = new File(dirpath + "/config.ini");
					// file.length() is 0 for a missing file, so sizing the buffer before the
					// existence check does not throw.
					byte[] buffer = new byte[(int) file.length()];
					String s = "";
					if (file.exists()) {
						FileInputStream fis = new FileInputStream(file);
						int len = fis.read(buffer);
						if (len > 0)
							s = new String(buffer, 0, len);
						fis.close();
					}
					return s;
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
		String cookie = null;
		try {
			CookieSyncManager.getInstance().sync();
			CookieManager cookieManager = CookieManager.getInstance();
			cookie = cookieManager.getCookie(Configs.getLogURL());
		} catch (Exception e) {

		}
		return cookie;
	}

}
