/*
 * Downloads a list of patch files one after another, each resumable the same way as the APK
 * download. Each file can try three sources: its own URL, then Configs.getUpdateURL3() plus the
 * name, then Configs.getUpdateURL2() plus the name, and each failure is reported by posting a JSON
 * error record. Progress goes out as a SoftwareInfo broadcast on "update.data.download", carrying
 * an index such as "2/5", a percentage and a state word. When every file ends with code 0,
 * onPostExecute starts DecompressingFile on the list; otherwise it asks whether to retry.
 * downLoadPatch overwrites the softwareInfo and updateTotalSize fields that updateProgress reads,
 * so the calls must stay sequential.
 */
package com.prirotor.hunter.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.prirotor.hunter.PhoneInfo;
import org.json.JSONObject;
import com.prirotor.hunter.update.pojo.SoftwareInfo;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;

public class DownloadDataTask extends AsyncTask<ArrayList<SoftwareInfo>, Integer, Integer> {
	final String TAG = "DownloadTaskUtil";
	private Context context;
	private Context dialogContext;
	private SharedPreferences defaultSharedPre;
	private SoftwareInfo softwareInfo;
	private long updateTotalSize;
	private ProgressDialog progressDialog;
	/**
	 * Kept so that onPostExecute can either decompress the list or hand it to a retry task.
	 */
	private ArrayList<SoftwareInfo> infoList;
	/**
	 * These static fields are shared by all instances and are refreshed from Configs on every
	 * postMsg call.
	 */
	private static String releaseVersion = "";
	private static int sdkId = 0;
	
	public DownloadDataTask(Context context, Context dialogContext) {
		this.context = context;
		this.dialogContext = dialogContext;
		defaultSharedPre = PreferenceManager.getDefaultSharedPreferences(this.context);
		softwareInfo = new SoftwareInfo();
	}
	@Override
	protected Integer doInBackground(ArrayList<SoftwareInfo>... list) {
		infoList = list[0];
		int resultFlag;
		int successCount = 0;
		int size = infoList.size();
		for (int i=0; i < size; i++) {
			// First attempt, from the file's own download URL.
			resultFlag = downLoadPatch(i,size,infoList.get(i),true,false);
			if(resultFlag!=0){
				// 发送下载异常信息反馈
				postPatchError(infoList.get(i).getDownloadUrl());

				// Second attempt. All three sources use the same resume offset, keyed by the
				// file's own download URL, so a partial file from one source continues from the
				// next.
				resultFlag = downLoadPatch(i,size,infoList.get(i),false,true);
			}
			if(resultFlag!=0){
				// 发送下载异常信息反馈
				postPatchError(Configs.getUpdateURL3()+infoList.get(i).getName());
				// Third and last attempt. A failure here is reported but leaves the file out of
				// successCount.
				resultFlag = downLoadPatch(i,size,infoList.get(i),false,false);
			}
			if(resultFlag!=0){
				// 发送下载异常信息反馈
				postPatchError(Configs.getUpdateURL2()+infoList.get(i).getName());
			}
			if(resultFlag==0){
				successCount++;
			}
		}
		
		// Returns 1 only when every file succeeded. An empty list gives 0 == 0 and also returns 1.
		if(successCount==infoList.size())
			return 1;
		else
			return -1;
	}
	
	public InputStream openInputStream(HttpURLConnection httpConnection,InputStream in,
			long currentSize,long updateTotalSize,int connectCount,String downloadurl){
		try {
			httpConnection = NetworkUtil.getHttpURLConnection(context,downloadurl, false, null);
			httpConnection.setRequestProperty("Range", "bytes=" + currentSize + "-"
					+ (updateTotalSize - 1));
			Log.i(TAG, "httpConnection:" + currentSize);
			Api.Log("updateTotalSize " + updateTotalSize);
			in = httpConnection.getInputStream();
			int code = httpConnection.getResponseCode();
			if (code < HttpURLConnection.HTTP_OK || code > HttpURLConnection.HTTP_MOVED_TEMP) {
				in = null;
			}
			// A plain 200 ignored the Range, so the bytes already saved are skipped, as in
			// DownloadApkTask.
			if (in != null && code == HttpURLConnection.HTTP_OK) {
				// The server ignored the Range and sends the whole file: the part already saved is
				// skipped, so that the rest lands after it.
				long left = currentSize;
				long skipped;
				while (left > 0 && (skipped = in.skip(left)) > 0) {
					left -= skipped;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			in = null;
		}
		return in;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if(result == 1){
			// The softwareInfo field still holds the last file here, so this final broadcast
			// carries that name.
			updateProgress("", 100, "", "success");
			new DecompressingFile(infoList,context).start();
		}else if(result==-1){
			AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle("更新提示").setMessage("下載補丁出錯,是否重新下載？");
			b.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// A fresh task is needed because an AsyncTask instance runs only once. The
					// stored offsets let the retry resume partial files.
					DownloadDataTask task = new DownloadDataTask(context,context);
					task.execute(infoList);
				}
			}).setNeutralButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					updateProgress("", 100, "", "fail");
				}
			}).show();
			
		}
		Log.v("END Task", "" + softwareInfo.getName());
	}
	
	/**
	 * The percentage is currentSize*100/updateTotalSize, so 2500 bytes of 10000 gives 25. The name
	 * always comes from the softwareInfo field; the name argument is not read.
	 */
	public void updateProgress(String index, long currentSize, String name,String info){
		Intent intent = new Intent("update.data.download");
		SoftwareInfo softwareInfo = new SoftwareInfo();
		softwareInfo.setIndex(index);
		softwareInfo.setName(this.softwareInfo.getName());
		// With a total of 0 the percentage is left unset, which avoids dividing by zero.
		if(updateTotalSize>0){
			softwareInfo.setProgressSize((int) (currentSize*100/updateTotalSize));
		}
		softwareInfo.setInfo(info);
		intent.putExtra("software", softwareInfo);
		context.sendBroadcast(intent);
	}

	/**
	 * When isFirst is true the file's own URL is used; otherwise isSecond chooses URL3 over URL2.
	 * Returns 0 when complete, 1 after a short read or cancel, and 3 when there is no stream or an
	 * I/O error.
	 */
	public int downLoadPatch(int curPatch,int totalPatch,SoftwareInfo si, boolean isFirst,boolean isSecond){
		this.softwareInfo = si;
		InputStream in = null;
		int disconnectFlag = 0;
		HttpURLConnection httpConnection = null;
		byte[] buffer = new byte[4096];
		int readsize = 0;
		int connectCount = 0;
		int resultFlag = 0;
		long currentSize = defaultSharedPre.getLong(this.softwareInfo.getDownloadUrl(), 0);// 文件已写入大小
		updateTotalSize = this.softwareInfo.getSize();// 更新文件大小
		if(progressDialog!=null)progressDialog.setMax((int)updateTotalSize);
		Api.Log("sp-down currentSize " + currentSize);
		File updateDir = new File(Api.getUpdateDir(context));
		String softwareName = this.softwareInfo.getName();
		Api.Log("updateDir = " + updateDir);
		Api.Log("softwareName = " +  this.softwareInfo.getName());
		// The file is named exactly getName(), with no extension added, inside the update
		// directory.
		File updateFile = new File(updateDir.getPath(), softwareName);
		Api.Log("updateFile = " +  updateDir.getPath() + softwareName);
		// Same check as the APK download. Only a matching saved offset and file length, both equal
		// to the total, count as already downloaded.
		if (updateTotalSize == currentSize && updateFile.length() == updateTotalSize) {
			// 下载完成还没安装
			resultFlag = 0;
			updateProgress((curPatch+1)+"/"+totalPatch, currentSize, softwareName, "finish");
			return resultFlag;
		} else {
			// 下载未完成
			if (updateFile.length() != currentSize || currentSize > updateTotalSize) {
				currentSize = 0;
				updateFile.delete();
			}
			Api.Log("updateFile " + updateFile.toString());
			Api.Log("updateFile size " + updateFile.length());
			if (!updateDir.exists()) {
				updateDir.mkdirs();
				Api.Log("創建更新文件夹");
			}
			if (!updateFile.exists()) {
				try {
					updateFile.createNewFile();
					Api.Log("創建更新文件");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			RandomAccessFile fos = null;
			try {
				if(isFirst){
					in = openInputStream(httpConnection,in,currentSize,updateTotalSize,connectCount,this.softwareInfo.getDownloadUrl());
					Api.Log(">>>CDN下載地址<<<" + this.softwareInfo.getDownloadUrl());
				}else{
					if(isSecond){
						in = openInputStream(httpConnection,in,currentSize,updateTotalSize,connectCount,Configs.getUpdateURL3()+softwareName);
						Api.Log(">>>腾讯云服务补丁地址<<<" + Configs.getUpdateURL3()+softwareName);
					}else{
						in = openInputStream(httpConnection,in,currentSize,updateTotalSize,connectCount,Configs.getUpdateURL2()+softwareName);
						Api.Log("备用下載地址: " + Configs.getUpdateURL2()+softwareName);
					}
				}
				// A missing stream returns before the offset-saving block below, so the stored
				// offset stays as it was.
				if (in == null) {
					updateProgress((curPatch+1)+"/"+totalPatch, currentSize, softwareName, "false");
					resultFlag = 3;
					return resultFlag;
				}
				fos = new RandomAccessFile(updateFile, "rwd");
				fos.seek(currentSize);
				updateProgress((curPatch+1)+"/"+totalPatch, currentSize, softwareName, "start");
				long lasttime = System.currentTimeMillis();
				while ((readsize = in.read(buffer)) > 0) {
					fos.write(buffer, 0, readsize);
					currentSize += readsize;
					long currenttime = System.currentTimeMillis();
					// Broadcasts progress at most every 500 ms, twice as often as the APK task.
					if (currenttime - lasttime >= 500) {
						updateProgress((curPatch+1)+"/"+totalPatch, currentSize, softwareName, "doing");
						lasttime = currenttime;
					}

					// Unlike DownloadApkTask, this breaks out of the loop after saving, so the
					// checks after the loop still run and give code 1 for a partial file.
					if (this.isCancelled()) {
						// 保存下载进度
						defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize)
								.commit();
						updateProgress((curPatch+1)+"/"+totalPatch, currentSize, softwareName, "cancel");
						break;
					}
				}
				if (currentSize == updateTotalSize) {
					resultFlag = 0;
				} else {
					resultFlag = 1;
				}
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (disconnectFlag == 1)
					httpConnection.disconnect();
			} catch (FileNotFoundException e) {
				resultFlag = 3;
				e.printStackTrace();
			} catch (IOException e) {
				resultFlag = 3;
				e.printStackTrace();
			} finally {
				// After an error this is the only close; after a normal end a second one does no harm.
				try {
					if (fos != null) fos.close();
					if (in != null) in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Code 3 from an exception stores the offset reached so a later attempt resumes from it.
		if(resultFlag == 2 || resultFlag ==3){
			defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
			Api.Log("！isCancelled（ERROR）savesize " + currentSize);
		}
		
		updateProgress((curPatch+1)+"/"+totalPatch, currentSize, softwareName, "start");
		if(resultFlag==0){
			// Storing the bytes reached, here equal to the total, lets the next run's first check
			// return 0 at once.
			defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize).commit();
		}		
	
		return resultFlag;
	}
	
	/**
	 * Collects the user's IP and city, resolves the fixed CDN host to an IP and looks up its city
	 * through PhoneInfo, then builds JSON with the failed URL, device id and channel id. Returns
	 * postMsg's result, or false if any step throws.
	 */
	public boolean postPatchError(String patchUrl){
		/*
		 * cdnIP: cdn的ip
		 * cdnCity: cdn的ip所在城市
		 * userLocalIP: 用户的ip
		 * userCity: 用户的ip所在城市
		 * patchUrl: 下载的补丁所在url
		 * IME: 用户的imei
		 * ChannelId: 包id用来标记联运通道
		 */
		String cdnHost = "patch-cdn.example";
		String userLocalIP = "";
		String userCity = "";
		String cdnIP = "";
		String cdnCity = "";
		
		try {
			userLocalIP = PhoneInfo.getLocalIPAddress("cip");
			userCity = PhoneInfo.getLocalIPAddress("cname");
			cdnIP = PhoneInfo.DNS2IP(cdnHost);	
			cdnCity = PhoneInfo.getCDN2_Location("http://ip.taobao.com/service/getIpInfo.php?ip=" + cdnIP, "city");
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("cdnIP", cdnIP);
			jsonObj.put("cdnCity", cdnCity);
			jsonObj.put("userLocalIP", userLocalIP);
			jsonObj.put("userCity", userCity);
			jsonObj.put("patchUrl", patchUrl);
			jsonObj.put("IME", PhoneInfo.getImeiString(context));
			jsonObj.put("ChannelId", Configs.getChannelid());
			Api.Log("cdnIP:" + cdnIP);
			Api.Log("cdnCity:" + cdnCity);
			Api.Log("userLocalIP:" + userLocalIP);
			Api.Log("userCity:" + userCity);
			Api.Log("IME:" + PhoneInfo.getImeiString(context));
			Api.Log("ChannelId:" + Configs.getChannelid());
			String uploadMsg = jsonObj.toString();
			return postMsg(uploadMsg);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	public boolean postMsg(String msg) {
		boolean sent = false;
		// Sends only when msg, the "currentversion" preference, the release version and sdkId are
		// all set. For example, release "1.2", sdkId 7 and current "3.4" give the path
		// "glHunter/download/patchError/android//1.2/7/3.4".
		if (!msg.equals("")) {
			releaseVersion = Configs.getReleaseVersion();
			sdkId = Configs.getSdkid();
			StringBuilder sb = new StringBuilder();
			sb.append("glHunter/download/patchError/android/");
			sb.append("/").append(releaseVersion).append("/");
			sb.append(sdkId).append("/");
			SharedPreferences defaultSharedPre = PreferenceUtil.getDefaultSharedPreferences(context);
			String myVersionName = defaultSharedPre.getString("currentversion", "").trim();
			if (!"".equals(myVersionName) && !"".equals(releaseVersion) && sdkId != 0) {
				myVersionName = sb.toString() + myVersionName;
				// The version path and the JSON body are separated by the "END_FALG" marker and a
				// CRLF.
				String logMsg = "VersionName:" + myVersionName + "END_FALG\r\n" + msg;
				HttpURLConnection httpcn = NetworkUtil.getHttpURLConnection(context, Configs.getLogURL(), true, logMsg);
				if (httpcn != null) {
					try {
						httpcn.connect();
						// Reading the response code makes sure the request completes. sent becomes
						// true only when the connection exists and no IOException occurs.
						httpcn.getResponseCode();
						Api.Log(httpcn.getResponseCode());
					} catch (IOException e) {
						e.printStackTrace();
						return sent;
					}
					httpcn.disconnect();
					sent = true;
				}
			}
		}
		return sent;
	}
	
}
