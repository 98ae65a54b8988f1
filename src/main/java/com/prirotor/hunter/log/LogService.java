/*
 * An Android service whose lifecycle drives log uploads. onCreate loads the release version and
 * SDK id into fields and posts stored user actions. onDestroy posts them again and then kills the
 * process: on a new thread when destroy_flag is true, or right after super.onDestroy when it is
 * false. postLog sends a versioned text report, postCrashMsg sends the level 1 log, and
 * postNativeCrashLog uploads each file in the game's crash folder and deletes those the server
 * accepts. The remaining static and instance methods are stream, file and timestamp helpers.
 */
package com.prirotor.hunter.log;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.prirotor.hunter.HunterUtil;
import com.prirotor.hunter.MainApplication;
import com.prirotor.hunter.PhoneInfo;
import com.prirotor.hunter.SDKRelated;
import com.prirotor.hunter.UserAction;
import com.prirotor.hunter.crash.CrashConfig;
import org.json.JSONObject;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.FileUtil;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogService extends Service {
	/**
	 * Public and static, so other code decides how onDestroy ends the process; it defaults to the
	 * threaded kill.
	 */
	public static boolean destroy_flag = true;
	private int postLog_count = 0;
	private Context context = this;
	private String releaseVersion = "";
	private int sdkId = 0;

	@Override
	public IBinder onBind(Intent arg0) {
		// Returning null means clients cannot bind, so the service can only be started.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Api.Log("LogService:onStart!");
		super.onStart(intent, startId);
	}

	@Override
	public void onCreate() {
		Api.haveStartedLogService = true;
		
		// postLog reads these two fields, so a postLog call before onCreate would put "" and 0
		// into the version name.
		releaseVersion = Configs.getReleaseVersion();
		sdkId = Configs.getSdkid();
		Api.Log("LogService启动 ： skdid：" + sdkId +"RV"+ releaseVersion);
		Api.Log("LogService:onCreate!==               "+ context.getPackageName());
		
		UserAction.postUserActionToServer(context);
		Api.Log("create_flag:true");
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Api.Log("LogService:onDestroy!");
		// Pending actions are posted on their own thread; what a kill cuts short stays stored for the next post.
		UserAction.postUserActionToServer(LogService.this);
		if (destroy_flag) {
			Api.Log("destroy_flag:true");
			killProcessOnNewThread(true);
			super.onDestroy();
		} else {
			Api.Log("destroy_flag:false");
			// On this path the kill runs on the calling thread after super.onDestroy, so the
			// process ends before onDestroy returns.
			super.onDestroy();
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	}

	public void postCrashMsg() {
		// newThread
		new Thread(new Runnable() {
			public void run() {
				String url = Configs.getUserActionUrl();
				// The level 1 log is the whole body; unlike postLog, this adds no version header,
				// only calls connect and reads no response code.
				String msg = MyLog.getIntegratedLog(1, context);
				HttpURLConnection httpcn = NetworkUtil.getHttpURLConnection(context, url, true, msg);
				if (httpcn != null) {
					try {
						httpcn.connect();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					httpcn.disconnect();
				}
			}
		}).start();
	}

	/**
	 * With true it kills the process on a new thread, so onDestroy can return first; with false it
	 * does nothing.
	 */
	public void killProcessOnNewThread(final boolean kill) {
		// newThread
		new Thread(new Runnable() {
			public void run() {
				if (kill) {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}).start();
	}


	public void postNativeCrashLog(){

		final String crashdir = MainApplication.getApplication().getGameDir() + "/crash";
		File crashDirFile = new File(crashdir);
		if(crashDirFile != null && crashDirFile.exists()){
			// list() returns bare names, so each one is joined back onto the folder path; when
			// there are entries, a single background thread uploads them one after another.
			final String filelists[] = crashDirFile.list();
			if(filelists.length > 0){
				new Thread(new Runnable() {
					@Override
					public void run() {
						for(String fileName : filelists){
							Api.Log(crashdir+"/"+fileName);
							uploadNativeCrashFile(crashdir+"/"+fileName);
						}
					}
				}).start();
			}

		}
	}

	public void uploadNativeCrashFile(final String filepath){

		try {
			// With an empty patch version name the whole crash folder is deleted instead of
			// uploaded, so later names in the loop point to files that are already gone.
			if(HunterUtil.getPatchVerName(Api.gameContx).equals("")){
				FileUtil.delFolder(Api.getGameDir(Api.gameContx)+"/crash");
			}
			else{
				// Metadata sent with the file as a JSON string: the channel, sub-channel and SDK
				// ids, the file's name, the patch and client versions, and the device IMEI.
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("channelid", Configs.getChannelid());
				jsonObject.put("subchannelid", Configs.getSubChannel());
				jsonObject.put("sdkid", Configs.getSdkid());
				jsonObject.put("filename",(new File(filepath)).getName());
				jsonObject.put("patchversion",HunterUtil.getPatchVerName(Api.gameContx));
				jsonObject.put("clientversion",HunterUtil.getVerCode(Api.gameContx));
				jsonObject.put("imei",SDKRelated.getInst().getDeviceImei());
				String params = jsonObject.toString();
				String response = NetworkUtil.uploadFile(Api.gameContx, CrashConfig.getCrashSubmitUrl(), filepath,params);
				Api.Log("response:"+response);
				// The local file is deleted only when the response contains "200" anywhere. An
				// empty response keeps the file for a later upload, and a null response throws and
				// is caught below.
				if(!response.isEmpty()){
					File file = new File(filepath);
					if(file.exists() && response.contains("200")){
						file.delete();
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void postLog(final String logstr) {
		// logstr must be non-null; an empty string sends nothing.
		if(logstr.equals(""))
			return;
		StringBuilder sb = new StringBuilder();
		sb.append("glHunter").append("/");
		sb.append(releaseVersion).append("/");
		sb.append(sdkId).append("/");
		String myVersionName = PreferenceUtil.getDefaultSharedPreferences(context).getString("currentversion", "").trim();
		// Unlike the crash handler, there is no fallback: with release "", sdkId 0 and a stored
		// "3.0" the name becomes "glHunter//0/3.0".
		myVersionName = sb.toString() + myVersionName;
		Api.Log("VersionName is "+ myVersionName);
		String myPhoneModel = PhoneInfo.getCurrentModel();
		String myPhoneImei = PhoneInfo.getImeiString(context);

		if (myPhoneModel == null) {
			myPhoneModel = "";
		}
		if (myPhoneImei == null) {
			myPhoneImei = "";
		}
		Api.Log("VersionName is "+ myVersionName + "  myPhoneModel=" + myPhoneModel + "  myPhoneImei =" + myPhoneImei);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		String date = df.format(new Date());
		String integratedLog = MyLog.getIntegratedLog(1, this) + logstr;
		// Same layout as the crash handler's report, but with the IMEI where that report puts the
		// role id, and with the level 1 log; a null model or IMEI becomes "" so the brackets stay
		// in place.
		String logContent = "VersionName:" + myVersionName + "END_FALG\r\n" + integratedLog + "\n" + "(" + myPhoneModel + ")" + "(" + myPhoneImei + ")"
						+ "(" + myVersionName + ")" + "(" + date + ".txt)";
		String url = Api.LOG_SERVICE;
		HttpURLConnection httpcn;
		httpcn = NetworkUtil.getHttpURLConnection(context, url, true, logContent);
		if(httpcn!=null){
			try {
					httpcn.connect();
					httpcn.getResponseCode();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			httpcn.disconnect();
		}
	}

	public String readStreamToString(InputStream in, String enc) throws IOException {
		BufferedReader reader;
 
		// A null enc uses the platform default charset; either reader buffers 4096 chars.
		if (enc != null)
			reader = new BufferedReader(new InputStreamReader(in, enc), 4096);
		else
			reader = new BufferedReader(new InputStreamReader(in), 4096);
 
		StringBuffer sb = new StringBuffer();
		String line = reader.readLine();
 
		while (line != null) {
			Log.v("line=", line);
			// readLine strips line breaks and nothing adds them back, so lines are joined
			// directly: input "a\nb \n" gives "a" then "b ", and after the trim the result is
			// "ab".
			sb.append(line);
			line = reader.readLine();
		}
		in.close();
		String toreturn = sb.toString().trim();
		Api.Log("all lines=" + toreturn);
		return toreturn;
	}

	public static void writeToSdcard(String path, String str) {
		// Null or empty text returns before any folder or file is created.
		if (str == null || str.equals("")) {
			return;
		}
		File updateDir = new File(MainApplication.getApplication().getGameDir() + "/log/");
		if (!updateDir.exists()) {
			updateDir.mkdirs();
		}
		File file = new File(updateDir.getPath(), path);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		try {
			// FileOutputStream without append truncates the file, so each call replaces its
			// previous content; the bytes use the platform default charset.
			FileOutputStream fos = new FileOutputStream(file.getPath());
			fos.write(str.getBytes());
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String getTime() {
		// Twelve digits from year to minute with no separators, so two calls within the same
		// minute return the same string.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

}
