/*
 * Downloads one APK in the background and can resume it. The number of bytes already written is
 * kept in the default SharedPreferences under the download URL, checked against the file on disk,
 * and sent as the start of an HTTP Range. doInBackground reads that offset, gets a stream from
 * openInputStream and writes chunks into a RandomAccessFile at the offset. It returns 0 for
 * complete, 1 for a short read, 2 for no stream, 3 for an I/O error, or -1 when cancelled.
 * Progress reaches the optional ProgressDialog through publishProgress, and onPostExecute turns
 * the result code into toasts or an install prompt.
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
import android.view.WindowManager;

import com.prirotor.hunter.HunterUtil;
import com.prirotor.hunter.facebook.R;
import com.prirotor.hunter.update.pojo.SoftwareInfo;
import com.prirotor.hunter.update.util.APKUtil;
import com.prirotor.hunter.update.util.NetworkUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

public class DownloadApkTask extends AsyncTask<SoftwareInfo, Integer, Integer> {
	final String TAG = "DownloadTaskUtil";
	private Context context;
	/**
	 * When this is null no ProgressDialog is created, and onPostExecute and onProgressUpdate leave
	 * the dialog alone.
	 */
	private Context dialogContext;
	private SharedPreferences defaultSharedPre;
	private SoftwareInfo softwareInfo;
	/**
	 * Expected APK length from SoftwareInfo.getSize(). It ends the Range header, decides
	 * completeness, and is stored as the offset after success.
	 */
	private long updateTotalSize;
	private ProgressDialog progressDialog;

	public DownloadApkTask(Context context, Context dialogContext) {
		this.context = context;
		this.dialogContext = dialogContext;
		defaultSharedPre = PreferenceManager.getDefaultSharedPreferences(this.context);
		softwareInfo = new SoftwareInfo();
	}
	
	@Override
	protected Integer doInBackground(SoftwareInfo... params) {
		InputStream in = null;
		int disconnectFlag = 0;
		HttpURLConnection httpConnection = null;
		byte[] buffer = new byte[4096];
		int readsize = 0;
		int connectCount = 0;
		int resultFlag = 0;
		this.softwareInfo = params[0];
		// Resume offset keyed by the download URL. With nothing saved it is 0, so the download
		// starts at the first byte.
		long currentSize = defaultSharedPre.getLong(this.softwareInfo.getDownloadUrl(), 0);// 文件已写入大小
		updateTotalSize = this.softwareInfo.getSize();// 更新文件大小
		// The dialog counts in bytes, cast to int the same way the progress values are.
		if(progressDialog!=null)progressDialog.setMax((int)updateTotalSize);
		Api.Log("sp-down currentSize: " + currentSize);
		File updateDir = new File(Api.getUpdateDir(context));
		String softwareName = this.softwareInfo.getName();
		File updateFile = new File(updateDir.getPath() + "/" + softwareName + ".apk");
		
		// Skips the network only when the saved offset and the file length both equal the total.
		// For example, total 5000, saved 5000 and file 5000 returns 0 at once.
		if (updateTotalSize == currentSize && updateFile.length() == updateTotalSize) {
			// 下载完成还没安装
			resultFlag = 0;
			return resultFlag;
		} else {
			// 下载未完成
			if (updateFile.length() != currentSize || currentSize > updateTotalSize) {
				currentSize = 0;
				updateFile.delete();
			}
			Api.Log("updateFile: " + updateFile.toString());
			Api.Log("updateFile size :" + updateFile.length());
			if (!updateDir.exists()) {
				updateDir.mkdirs();
			}
			if (!updateFile.exists()) {
				try {
					updateFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			RandomAccessFile fos = null;
			try {
				in = openInputStream(httpConnection,in,currentSize,updateTotalSize,connectCount,this.softwareInfo.getDownloadUrl());

				if (in == null) {
					resultFlag = 2;
					return resultFlag;
				}
				// Seeking to currentSize makes resumed bytes land right after the part already on
				// disk.
				fos = new RandomAccessFile(updateFile, "rwd");
				fos.seek(currentSize);
				Api.Log("!isCancelled currentSize Start: " + currentSize +" updateTotalSize:" +updateTotalSize);
				long lasttime = System.currentTimeMillis();
				while ((readsize = in.read(buffer)) > 0) {
					fos.write(buffer, 0, readsize);
					currentSize += readsize;
					long currenttime = System.currentTimeMillis();
					// Progress is published at most once per second. The second value is 0 here
					// and 1 for the final update, and onProgressUpdate reads only values[0].
					if (currenttime - lasttime >= 1000) {
						publishProgress((int) currentSize, 0);
						lasttime = currenttime;
					}
					Api.Log("!isCancelled currentSize "+currentSize +" updateTotalSize:" +updateTotalSize);
					// On cancel the offset reached is stored so a later run resumes from it.
					// AsyncTask then calls onCancelled instead of onPostExecute, so -1 gets no
					// toast.
					if (this.isCancelled()) {
						// 保存下载进度
						defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize)
								.commit();
						publishProgress((int) currentSize, 1);
						Api.Log("isCancelled currentSize " + currentSize);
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
						return -1;
					}
				}
				// The stream ended early when fewer bytes than the total arrived. Code 1 does not
				// store the offset.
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
		
		// Codes 2 and 3 store the offset reached so the next run can resume from it.
		if(resultFlag == 2 || resultFlag == 3){
			defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), currentSize)
			.commit();
			Api.Log("！isCancelled（ERROR）savesize " + currentSize);
		}
		
		publishProgress((int) currentSize, 1);
		return resultFlag;
	}
	
	/**
	 * The httpConnection and in parameters are only local starting values; the caller gets the
	 * stream only through the return value. For example, offset 3000 and total 5000 send
	 * "bytes=3000-4999". Any exception returns null.
	 */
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
			// Accepts 200 through 302 inclusive, which covers 206 for a Range the server honoured.
			if (code < HttpURLConnection.HTTP_OK || code > HttpURLConnection.HTTP_MOVED_TEMP) {
				in = null;
			}
			if (in != null && code == HttpURLConnection.HTTP_OK) {
				// The server ignored the Range and sends the whole file: the part already saved is
				// skipped, so that the rest lands after it.
				long left = currentSize;
				long skipped;
				// skip may skip fewer bytes than asked, so it is repeated until the offset is used
				// up or skip returns 0.
				while (left > 0 && (skipped = in.skip(left)) > 0) {
					left -= skipped;
				}
			}
		} catch (Exception e) {
			in = null;
		}
		return in;
	}

	@Override
	protected void onCancelled() {
		cancel(true);
		// Tells receivers of "update.data.check" that the download stopped, with the reason in
		// SoftwareInfo's info text.
		Intent intent = new Intent("update.data.check");
		SoftwareInfo softwareInfo = new SoftwareInfo();
		softwareInfo.setInfo("取消下載APK");
		intent.putExtra("software", softwareInfo);
		context.sendBroadcast(intent);
		super.onCancelled();
	}
	
	

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if(dialogContext!=null)createProgressDialog();
	}
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if(dialogContext!=null)progressDialog.dismiss();
		if(result==0){
			// Storing the full size as the offset lets the next run's first check return 0 without
			// downloading, as long as the file is still complete.
			defaultSharedPre.edit().putLong(softwareInfo.getDownloadUrl(), updateTotalSize).commit();
			HunterUtil.showToastMsg(softwareInfo.getName() + " 下載完成!");
			
			// The prompt is built on context, not dialogContext. Any exception while building or
			// showing it is only printed.
			try {
				AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle("下載提示").setMessage("已下載完成，是否立刻安装？");
				b.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The install path is built here from the update directory and the name
						// plus ".apk".
						Intent intent = APKUtil.startInstall(Api.getUpdateDir(context)
								+ softwareInfo.getName() + ".apk");
						context.startActivity(intent);
					}
				}).setNeutralButton("否", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Declining the install sends the same broadcast action that onCancelled
						// uses.
						Intent intent = new Intent("update.data.check");
						SoftwareInfo softwareInfo = new SoftwareInfo();
						softwareInfo.setInfo("取消安装APK");
						intent.putExtra("software", softwareInfo);
						context.sendBroadcast(intent);
					}
				}).show();				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}else if(result==2){
			HunterUtil.showToastMsg("網絡連線错误!");
		}else if(result==3){
			HunterUtil.showToastMsg("數據讀取出錯，請稍後再試！");
		}else if(result==1){
			HunterUtil.showToastMsg("數據讀取出錯，請稍後再試！!");
		}
		Log.v("END Task", "" + softwareInfo.getName());
	}
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// values[0] is the byte count, which matches the byte-based max set in doInBackground.
		if(dialogContext!=null) progressDialog.setProgress(values[0]);
	}
	
	/**
	 * 创建进度条
	 */
	public void createProgressDialog() {
		// Runs only from onPreExecute after the dialogContext null check, so dialogContext is set
		// here.
		progressDialog = new ProgressDialog(dialogContext);
	    progressDialog.setTitle(context.getResources().getString(R.string.downloading));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		
		android.view.WindowManager.LayoutParams lp = progressDialog.getWindow()
				.getAttributes();
		lp.alpha = 1.0F;
		progressDialog.getWindow().setAttributes(lp);
		// The cancel button calls cancel(true). The download loop sees isCancelled() after its
		// next chunk and stores the offset there.
		progressDialog.setButton2("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(progressDialog!=null)progressDialog.dismiss();
						cancel(true);
					}
				});
		progressDialog.show();
	}
}
