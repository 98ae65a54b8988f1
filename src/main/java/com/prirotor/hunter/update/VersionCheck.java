/*
 * Runs the client's startup update check on a worker thread: it resets and re-copies the bundled
 * assets zip, copies the font asset, loads the patch configuration, then asks the update server
 * for a version line. doUpdate parses that line and compares it with the installed package version
 * code and the stored "currentversion" preference. From that it offers an APK download, starts
 * resource patch downloads, or reports that the client is current. Results and progress go out as
 * broadcast Intents that carry a SoftwareInfo extra under "software", while dialogs and task
 * launches are posted to the handler. Both the config request and the version request try the
 * primary update URL first and fall back to the IP URL when the answer is empty.
 */
package com.prirotor.hunter.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.os.Handler;
import android.util.Log;

import com.prirotor.hunter.HunterUtil;
import com.prirotor.hunter.MainActivity;
import com.prirotor.hunter.SDKRelated;
import com.prirotor.hunter.update.pojo.SoftwareInfo;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;
import com.prirotor.hunter.update.util.PullXmlParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

//版本检测
public class VersionCheck {
	private Context context = null;
	/**
	 * Bound to the Looper of the thread that constructs this object, so the object must be built
	 * on a Looper thread (normally the UI thread) for the posted dialogs to show.
	 */
	private Handler handler = new Handler();
	private final String TAG="VersionCheck";
	private final String TTF_FILE="hunterfont.ttf";
	/**
	 * Byte tolerance: an existing font copy whose length differs from the asset's reported size by
	 * less than this is kept as it is.
	 */
	private final int TTF_ERROR_SIZE=200;
	public VersionCheck(Context context) {
		super();
		this.context = context;
	}

	public void startVersionCheck() {
		upDateClient();
	}

	//检查更新
	public void upDateClient() {
		// Every step here does file copying or blocking HTTP, so it runs off the UI thread, and
		// anything touching the UI is sent back through handler.post.
		new Thread(new Runnable() {

			@Override
			public void run() {
				deleOldFiles();
				copyFileFromAsset(TTF_FILE);
				setConfInfo();
				String versionInfo = getVersionInfo();
				// Polls MainActivity.loading_finish_flag every 200 ms before acting on the result;
				// waitTime counts polls, so it gives up after the 31st poll, about 6.2 seconds,
				// and carries on anyway.
				int waitTime = 0;
				while (!MainActivity.loading_finish_flag) {
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					waitTime++;
					if (waitTime > 30) {
						break;
					}
				}

				// Any exception from doUpdate, such as a malformed line making a split index or
				// Integer.valueOf fail, leads to the retry / enter-game dialog.
				if (versionInfo != null && !versionInfo.equalsIgnoreCase("")) {
					try {
						doUpdate(versionInfo);
					} catch (Exception e) {
						e.printStackTrace();
						handler.post(new Runnable() { public void run() {
						final AlertDialog.Builder b = new AlertDialog.Builder(context)
								.setTitle("更細提示")
								.setMessage("客戶端可能不是最新版本,請選擇更新重試或者進入遊戲客户端可能不是最新版本，请选择更新重试或者进入遊戲");
						b.setPositiveButton("更新重試",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
												int whichButton) {
										// Retry builds a fresh VersionCheck, so the whole sequence
										// runs again, including deleOldFiles and the asset size
										// checks.
										new VersionCheck(context)
												.startVersionCheck();
									}
								})
								.setNeutralButton("进入遊戲", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										SDKRelated.getInst().login(context);
									}
								}).show();
						}});
					}
				} else {
					// A null or empty answer is split into two cases: network up but the check
					// failed, or no network at all; each sends a different broadcast action.
					boolean isNetworkUseful = NetworkUtil
							.isNetworkAvailable(context);
					if (isNetworkUseful) {
						Intent intent = new Intent("update.data.check");
						SoftwareInfo simpleInfo = new SoftwareInfo();
						simpleInfo.setInfo("檢查版本更新失敗");
						intent.putExtra("software", simpleInfo);
						context.sendBroadcast(intent);
					} else {
						Intent intent = new Intent("check.network.isavailable");
						context.sendBroadcast(intent);
					}
				}
			}
		}).start();
	}
	
	/**
	 * Prepares local resources before the version request and always ends by broadcasting
	 * "checkupdate", even when copying threw, because every exception here is caught.
	 */
	public void deleOldFiles() {
		String myVersionName =  PreferenceUtil.getDefaultSharedPreferences(context).
				getString("currentversion", "0").trim();
		Api.Log("Api.isAppFirstRun :" + (Api.isAppFirstRun ? "true" : "false | "+myVersionName));
		// "0" is the default when the preference was never written, so a missing stored version is
		// handled like a first run.
		if(Api.isAppFirstRun || myVersionName.equals("0")){
			try {
				String libspath = context.getApplicationInfo().dataDir+"/mylibs/";
				String sdcard_libspath = Api.getGameDir(context)+"/mylibs/";
				String respath = context.getApplicationInfo().dataDir+"/assets/";
				String sdcard_respath = Api.getGameDir(context)+"/assets/";
				String assetpath = context.getApplicationInfo().dataDir+"/myAssets/";
				String sdcard_assetpath = Api.getGameDir(context)+"/myAssets/";
				String pushDir = Api.getGameDir(context)+"/sklr/";
				// The "deloldfiles" and "copynewres" broadcasts bracket the deletions so listeners
				// can show status before the long copy starts.
				Intent intent = new Intent("deloldfiles");
				context.sendBroadcast(intent);
				FileUtil.delFolder(libspath);
				FileUtil.delFolder(pushDir);
				FileUtil.delFolder(sdcard_libspath);
				FileUtil.delFolder(respath);
				FileUtil.delFolder(sdcard_respath);
				FileUtil.delFolder(assetpath);
				FileUtil.delFolder(sdcard_assetpath);
				FileUtil.delFolder(Api.getUpdateDir(context));
				Intent intent_a = new Intent("copynewres");
				context.sendBroadcast(intent_a);
				copyZipToMyAssets(context, "assets.zip", sdcard_assetpath);
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// This check also runs after a first-run copy; a zip left partly written by an interrupted
		// earlier run has a different length and is copied again.
		try {
			String assetPath =  context.getApplicationInfo().dataDir+"/myAssets/";
			String sdcard_assetPath = Api.getGameDir(context)+"/myAssets/";
			String sdcard_assetPath_zip = sdcard_assetPath+"assets.zip";
			File file = new File(sdcard_assetPath_zip);
			boolean needCopy = false;
			// Example: the asset reports 5,000,000 bytes but the file on disk is 4,194,304, so
			// both myAssets folders are deleted and the zip is copied again.
			long assetCount = getAssetsFileSize(context, "assets.zip");
			Api.Log("assetCount:"+assetCount);
			if(!file.exists()){
				needCopy = true;
			}
			else{
				long curFileSize = file.length();
				Api.Log("curFileSize:"+curFileSize);
				if(curFileSize != assetCount){
					FileUtil.delFolder(assetPath);
					FileUtil.delFolder(sdcard_assetPath);
					needCopy = true;
					Api.Log("需要重新准备資源");
				}
			}
			if(needCopy){
				Intent intent_a = new Intent("copynewres");
				context.sendBroadcast(intent_a);
				copyZipToMyAssets(context, "assets.zip", sdcard_assetPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Intent intent_b = new Intent("checkupdate");
		context.sendBroadcast(intent_b);
	}
	
	/**
	 * Walks the entries and sums ZipEntry.getSize; an entry whose size is not in its local header
	 * reports -1 and is added as such.
	 */
	public static long getAssetsCount(Context ctx,String sAssetName) throws IOException {
		InputStream is = ctx.getAssets().open(sAssetName);
		ZipInputStream zipInputStream = new ZipInputStream(is);
		long totalSize = 0;
		ZipEntry zipEntry = zipInputStream.getNextEntry();
		while (zipEntry != null) {
			long size = zipEntry.getSize();
			totalSize += size;
			zipEntry = zipInputStream.getNextEntry();
		}
		is.close();
		zipInputStream.close();
		return totalSize;
	}
	
	/**
	 * Reads the length from an asset file descriptor; openFd only works for assets stored
	 * uncompressed in the APK, otherwise the IOException is caught and 0 is returned.
	 */
	public static long getAssetsSize(Context ctx,String sAssetName) {
		long totalSize = 0;
		try {
			AssetFileDescriptor aFd = ctx.getAssets().openFd(sAssetName);
			long t_0 = System.currentTimeMillis();
			totalSize  = aFd.getLength();
			long t_1 = System.currentTimeMillis();
			Api.Log("GetTotalSizeTime:"+(t_1-t_0));
			Api.Log("totalSize:"+totalSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return totalSize;
	}
	
	/**
	 * Takes InputStream.available() as the size and returns 0 if the asset cannot be opened; this
	 * value is the reference for the zip comparison, the font tolerance and the copy progress.
	 */
	public static long getAssetsFileSize(Context ctx,String sAssetName) {
		long fileSize = 0;
		try {
			InputStream is = ctx.getAssets().open(sAssetName);
			fileSize = is.available();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileSize;
	}
	
	public static long getDataFileSize(Context ctx,String sDataPathName) {
		File f=new File(sDataPathName);
		return f.length();
	}
	
	/**
	 * Copies the zip bytes without extracting them; the target is always outputDirectory +
	 * "assets.zip" whatever assetName is, so outputDirectory must end with a separator.
	 */
	public static void copyZipToMyAssets(Context ctx ,String assetName, String outputDirectory)
			throws IOException {
		File outputDir = new File(outputDirectory);
		long timea = System.currentTimeMillis();
		if (!outputDir.exists()) {
			outputDir.mkdirs();
		}
		String zipPath = outputDirectory + "assets.zip";
		File file = new File(zipPath);
		if (!file.exists())
			file.createNewFile();
		Api.Log("file.getAbsolutePath() " + file.getAbsolutePath());
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
		// With a 1 MiB buffer, a 3,145,728-byte asset read in full-size chunks broadcasts progress
		// 33, 66, then 100.
		int maxSize = 1024 * 1024;
		byte[] buffer = new byte[maxSize];
		
		long totalSize = getAssetsFileSize(ctx, assetName);
		Api.Log("totalSize                 ="+totalSize);
		int len = 0;
		long readedSize = 0;
		InputStream inputStream = ctx.getAssets().open(assetName);
		// One Intent is reused, and each putExtra replaces the previous SoftwareInfo; listeners
		// see info "setprogress" for each chunk and "success" at the end.
		Intent intent = new Intent("copynewresprogress");
		while ((len = inputStream.read(buffer)) > 0) {
			bos.write(buffer, 0, len);
			SoftwareInfo simpleInfo = new SoftwareInfo();
			simpleInfo.setIndex("");
			readedSize += len;
			// The multiplication is done in long before dividing, so it cannot overflow int for
			// large files; only the percentage is narrowed to int.
			simpleInfo.setProgressSize((int) (readedSize * 100 / totalSize));
			simpleInfo.setInfo("setprogress");
			intent.putExtra("software", simpleInfo);
			ctx.sendBroadcast(intent);
		}
		inputStream.close();
		Api.Log("readedSize="+readedSize);
		Api.Log("totalSize="+totalSize);
		
		SoftwareInfo simpleInfo = new SoftwareInfo();
		simpleInfo.setIndex("");
		simpleInfo.setInfo("success");
		intent.putExtra("software", simpleInfo);
		ctx.sendBroadcast(intent);
		bos.flush();
		bos.close();
		long timeb = System.currentTimeMillis();
		Log.v("VersionCheck", "spend time:" + (timeb - timea));
	}

	//请求获取版本号
	public String getVersionInfo() {
		// When compareVersion ranks the stored name below the installed versionName, the stored
		// name is raised to it; for example, stored "1.0.3" with an installed "1.1.0" is saved and
		// sent as "1.1.0".
		String myVersionName =  PreferenceUtil.getDefaultSharedPreferences(context).
				getString("currentversion", "0").trim();
		try {
			PackageInfo mypackinfo = context.getPackageManager().getPackageInfo(
					context.getApplicationContext().getPackageName(), 0);
			if(HunterUtil.compareVersion(myVersionName, mypackinfo.versionName) < 0){
				myVersionName = mypackinfo.versionName;
				PreferenceUtil.getDefaultEditor(context).
					putString("currentversion", mypackinfo.versionName).
							commit();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String checkupdate_url = Api.getUpdateServerURL(myVersionName, Configs.getSdkid(), Configs.getReleaseVersion(), Configs.getUpdateURL());
		// getVersionInfoContent gives null on failure, so the fallback covers both null and empty,
		// and the result may still be null.
		String myVersionInfo = getVersionInfoContent(myVersionName, checkupdate_url);
		if(myVersionInfo == null || myVersionInfo.equals("")){
			String checkupdate_url_a = Api.getUpdateServerURL(myVersionName, Configs.getSdkid(), Configs.getReleaseVersion(), Configs.getUpdateUrlIp());
			myVersionInfo = getVersionInfoContent(myVersionName, checkupdate_url_a);
		}
		return myVersionInfo;
	}

	/**
	 * getConfContent returns "" rather than null on failure, so both requests failing yields an
	 * empty string.
	 */
	public String getUpdateConfInfo(){
		String sConfContent = getConfContent(Api.getUpdateServerConfLink(Configs.getUpdateURL(),Configs.getReleaseVersion()));
		if(sConfContent==null||sConfContent.equals("")){
			sConfContent = getConfContent(Api.getUpdateServerConfLink(Configs.getUpdateUrlIp(),Configs.getReleaseVersion()));
		}
		return sConfContent;
	}

	public void setConfInfo(){
		String sConfContent = getUpdateConfInfo();
		PullXmlParser pull = PullXmlParser.getXmlParser();
		// The parser receives the content even when both requests failed and it is empty.
		pull.startParserPatchConf(sConfContent, false);
	}


	/**
	 * Returns the response body or "". For error status codes HttpURLConnection.getInputStream
	 * throws IOException, which is caught and also yields "".
	 */
	public String getConfContent(String checkConfUrl ){
		HttpURLConnection connect = NetworkUtil.getHttpURLConnection(
				context, checkConfUrl,false,null);
		Api.Log("checkConfUrl:" + checkConfUrl);
		if (connect != null) {
			try {
				connect.connect();
				int responseCode = connect.getResponseCode();
				Api.Log("responseCode:" + responseCode);
				InputStream is = connect.getInputStream();
				if (is != null) {
					String s = NetworkUtil.read(is, null);
					Api.Log("sConfContent:" + s);
					connect.disconnect();
					return s;
				}
			} catch (IOException e) {
				e.printStackTrace();
				connect.disconnect();
			}
		}
		return "";
	}

	public String getVersionInfoContent(String myVersionName,String checkupdate_url){
		HttpURLConnection connect = null;
		try {
			connect = NetworkUtil.getHttpURLConnection(
					context, checkupdate_url,false,null);
			if (connect != null) {
				connect.connect();
				// The response code is read only to complete the request; an error status surfaces
				// as an exception from getInputStream, which leads to null.
				connect.getResponseCode();
				InputStream is = connect.getInputStream();
				String s = NetworkUtil.read(is, null).trim();
				connect.disconnect();
				return s;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (connect != null)
				connect.disconnect();
		}
		return null;
	}

	public void doUpdate(final String versionInfo) throws Exception {
		String[] splitInfo = versionInfo.split(";");
		final int newVersionCode = Integer.valueOf(splitInfo[1]
				.split("=")[1].trim());
		int myVersionCode = 0;
		String myVersionName = "";
		final String newVersionName = splitInfo[0].split("=")[1].trim();
			myVersionName =  PreferenceUtil.getDefaultSharedPreferences(context).
					getString("currentversion", "0").trim();

		try {
			PackageInfo mypackinfo = context.getPackageManager().getPackageInfo(
					context.getApplicationContext().getPackageName(), 0);
			myVersionCode = mypackinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// The new version name is saved as "tempversion" before any branch is chosen, even when no
		// update follows.
		PreferenceUtil.getDefaultEditor(context).
			putString("tempversion", newVersionName).
				commit();

		// An APK update takes precedence: when the package code is lower, only field 2 is used as
		// the APK url#size and any patch entries are ignored.
		if (myVersionCode < newVersionCode) {
			final String downloadApkUrl_Size = splitInfo[2];
			handler.post(new Runnable() {

				@Override
				public void run() {
					final AlertDialog.Builder b = new AlertDialog.Builder(context)
							.setTitle("升级检测").setMessage("发现新版本，是否立即更新？");
					b.setPositiveButton("是",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
												int whichButton) {
									Intent intent = new Intent("update.data.check");
									SoftwareInfo simpleInfo = new SoftwareInfo();
									simpleInfo.setInfo("开始下載APK");
									intent.putExtra("software", simpleInfo);
									context.sendBroadcast(intent);
									downloadApk(downloadApkUrl_Size,
											newVersionName);
								}
							})
							.setNeutralButton("否",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
															int whichButton) {
											Intent intent = new Intent("update.data.check");
											SoftwareInfo simpleInfo = new SoftwareInfo();
											simpleInfo.setInfo("取消下載APK");
											intent.putExtra("software", simpleInfo);
											context.sendBroadcast(intent);
										}
									})
							.show();
				}
			});
		} else {
			// Patch branch: version names are compared through compareVersion against the stored
			// "currentversion", and every field from index 2 on becomes a download entry.
			if (HunterUtil.compareVersion(myVersionName, newVersionName) < 0) {
				String[] downloadDataUrl_Size = new String[splitInfo.length - 2];
				for (int index = 0; index < splitInfo.length - 2; index++) {
					downloadDataUrl_Size[index] = splitInfo[index + 2];
				}
				Intent intent = new Intent("update.data.check");
				SoftwareInfo simpleInfo = new SoftwareInfo();
				simpleInfo.setInfo("开始下載更新");
				intent.putExtra("software", simpleInfo);
				context.sendBroadcast(intent);
				downloadData(downloadDataUrl_Size,newVersionName);
			} else {
				Intent intent = new Intent("update.data.check");
				SoftwareInfo simpleInfo = new SoftwareInfo();
				simpleInfo.setInfo("已经是最新版本");
				intent.putExtra("software", simpleInfo);
				context.sendBroadcast(intent);
			}
		}
		// Set once a branch is chosen, before the dialog is answered or any download finishes; an
		// exception earlier in this method leaves it unset.
		Api.isCompleteCheckPatch = true;
	}

	//在线更新资源
	public void downloadData(String[] downloadDataUrl_Size,final String name) {
		final ArrayList<SoftwareInfo> infoList = new ArrayList<SoftwareInfo>();
		for (int index = 0, len = downloadDataUrl_Size.length; index < len; index++) {
			String downloadurl = downloadDataUrl_Size[index].split("#")[0];
			long size = Long.valueOf(downloadDataUrl_Size[index].split("#")[1].trim());
			SoftwareInfo softInfo = new SoftwareInfo();
			String[] tem = downloadurl.split("/");
			String currentPatch = tem[tem.length - 1];
			if(!Configs.getsCdnUrl().equals("")){
				downloadurl = Configs.getsCdnUrl()+currentPatch;
			}
			softInfo.setDownloadUrl(downloadurl);
			softInfo.setName(currentPatch);
			softInfo.setSize(size);
			infoList.add(softInfo);
		}
		
		// Built on the worker thread but executed from the handler's thread.
		handler.post(new Runnable() {

			@Override
			public void run() {
				DownloadDataTask task = new DownloadDataTask(context, context);
				task.execute(infoList);
			}
		});
	}

	//下载APK
	public void downloadApk(String downloadApkUrl_Size,final String name) {
		String downloadurl = downloadApkUrl_Size.split("#")[0];

		long size = Long.valueOf(downloadApkUrl_Size.split("#")[1].trim());
		SoftwareInfo softInfo = new SoftwareInfo();
		softInfo.setDownloadUrl(downloadurl);
		softInfo.setName(name);
		softInfo.setSize(size);
		DownloadApkTask task = new DownloadApkTask(context, context);
		task.execute(softInfo);
	}
	
	public int getSaveFlag() {
		return PreferenceUtil.getDefaultSharedPreferences(context).
				getInt("save_flag", 0);
	}

    /**
     * Copies the asset into "<game dir>/font/" and returns true when an existing copy is within
     * tolerance or the copy finishes, false on any exception. The size check always uses TTF_FILE,
     * whatever file name is passed.
     */
    public boolean copyFileFromAsset(String originalFileName)
    {
        boolean result;
        String targetPath = Api.getGameDir(context)+"/";

		targetPath+="font/";
        try
        {
            //获取输入流
            InputStream is = context.getAssets().open(originalFileName);

            if(is != null)
            {

            	Api.Log("destination is :" + targetPath+originalFileName);
				File file = new File(targetPath+originalFileName);
				if(file.exists()){
					long assetCount = getAssetsFileSize(context,TTF_FILE);
					// Example: the asset reports 4,000,000 bytes and the file has 3,999,900, so
					// the difference of 100 is below 200 and the file is kept; a difference of 200
					// or more rewrites it.
					long dataCount = Math.abs(assetCount -file.length());
					if(dataCount<TTF_ERROR_SIZE){//认为文件相同拷贝成功
						is.close();
						return true;
					}
				}
				else{
					// The directory is only created when the file is missing; if the file exists
					// but differs, its directory already exists.
					File assetsDir = new File(targetPath);
					if (!assetsDir.exists()) {
						assetsDir.mkdirs();
					}
				}
				
				// FileOutputStream truncates an existing file, so a rewrite replaces the old font
				// rather than appending to it.
				OutputStream os = new FileOutputStream(targetPath+originalFileName);

				byte[] buffer = new byte[1024];

				//读取数据
				int length = 0;
				while( (length = is.read(buffer)) > 0)
				{
					os.write(buffer, 0, length);
				}

				os.flush();

				//关闭流
				os.close();
				is.close();
			}
			result = true;
            
        }
        catch(Exception e)
        {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
