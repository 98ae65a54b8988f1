/*
 * Runs on its own thread and unzips each package in infoList from the update directory into the
 * app's data directory, one after another with a one-second pause between them. Progress for each
 * package and the final outcome are sent as broadcasts with action update.data.decompress, each
 * carrying a SoftwareInfo. When Configs.getCheckPatch() is 1, the files named in each zip are
 * deleted first and checked for afterwards. If any package fails, a dialog posted through the
 * handler offers to start a new thread over the same list; otherwise an event is logged, the
 * update directory is removed and success is broadcast.
 */
package com.prirotor.hunter.update;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.prirotor.hunter.sdk.SDKOper;
import com.prirotor.hunter.update.pojo.SoftwareInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 
 * @description 解压文件线程
 */
public class DecompressingFile extends Thread {

	/**
	 * Created along with the thread object, so it binds to the Looper of the thread that
	 * constructs it, and constructing it on a thread without a Looper throws; the failure dialog
	 * is posted through it rather than shown from this worker thread.
	 */
	private Handler handler = new Handler();

	// 资源包列表
	private ArrayList<SoftwareInfo> infoList;

	private Context context;

	public DecompressingFile(ArrayList<SoftwareInfo> infoList, Context context) {
		this.infoList = infoList;
		this.context = context;
	}

	public void run() {
		String datapath = context.getApplicationInfo().dataDir;
		ZipUtils ziputil = new ZipUtils(context);
		boolean allSucceeded = true;
		int size = infoList.size();
		for (int i = 0; i < size; i++) {
			//取得补丁文件名字
			String zipFile = infoList.get(i).getName();
			//取得zipfile名字列表，用于后面判断是否解压完整
			ArrayList< String > entryNames= new ArrayList< String >();
			// The entry list is read before unzipping so the patch steps know which files to
			// delete and later look for; a zip that cannot be opened yields an empty list.
			entryNames=getContentsOfZipFile(Api.getUpdateDir(context)+zipFile, entryNames);
			//如果是补丁，就删除原有文件 
			if(Configs.getCheckPatch()==1){
				Api.Log("开始删除补丁旧文件");
				// Deleting first means a stale file from an earlier install cannot make the
				// post-unzip existence check pass.
				deletePatchOldFiles(context,entryNames,datapath );
			}
			//修改状态，为开始解压
			updateProgress(((i + 1) + "/" + size), zipFile, "start");
			Api.Log("unZip File = "+ Api.getUpdateDir(context) + zipFile);
			Api.Log("datePath = "+ datapath);
			//开始解压
			boolean suc = ziputil.unZip(Api.getUpdateDir(context) + zipFile,
					datapath);
			Api.Log("run="+Api.getUpdateDir(context) + zipFile );
			// The index text is 1-based, so the second of three packages reports "2/3".
			if (suc) {
				updateProgress(((i + 1) + "/" + size), infoList.get(i).getName(), "true");
				//如果是补丁，判断解压之后是否所有文件都存在
				if(Configs.getCheckPatch()==1){
					// In patch mode, a successful unzip still counts as a failure if any listed
					// entry is missing afterwards.
					boolean allExist=isZipElementsExist( context, entryNames, datapath) ;
					if(allExist==false){
						allSucceeded=false;
					}
				}
			} else {
				updateProgress(((i + 1) + "/" + size), infoList.get(i).getName(), "false");
				allSucceeded = false;
			}
			// 休眠1秒钟
			try {
				// Pauses after every package, whether it succeeded or not; an interrupt only
				// prints the trace, and the loop continues.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// 如果解压失败则弹出对话框提示是否重新解压
		if (!allSucceeded) {
			// Posted to the handler's thread. The positive button starts a fresh DecompressingFile
			// over the same list, and the neutral button broadcasts fail with an empty index and
			// name.
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle("\u89e3\u538b\u63d0\u793a").setMessage("\u89e3\u538b\u8865\u4e01\u51fa\u9519\uff0c\u662f\u5426\u91cd\u65b0\u89e3\u538b\uff1f");
					b.setPositiveButton("\u662f",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									new DecompressingFile(infoList, context)
											.start();
								}
							}).setNeutralButton("\u5426",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									updateProgress("", "", "fail");
								}
							}).show();

				}
			});
		} else {
			// Reached only when every package succeeded; the update directory and its zips are
			// removed before success is broadcast, so a receiver that sees success finds the zips
			// already gone.
			int eventType = 1;
			String eventFlag = "eg3021";
			SDKOper.getInst().adjustLogJava(eventType, eventFlag, null);
			deleteUpdateFiles();
			updateProgress("", "", "success");
		}
	}

	/**
	 * 解压完删除资源下载包
	 */
	public void deleteUpdateFiles() {

		Log.v("deleUpdateFiles=", "start!");
		// 删除本地的更新包
		String updatepath = Api.getUpdateDir(context);
		FileUtil.delFolder(updatepath);
		Log.v("deleUpdateFiles=", "end!");
	}

	/**
	 * 发送广播更改进度条
	 * 
	 */
	public void updateProgress(String index, String name, String info) {
		// Each call sends a new SoftwareInfo whose info field is one of start, true, false, fail
		// or success.
		Intent intent = new Intent("update.data.decompress");
		SoftwareInfo simpleInfo = new SoftwareInfo();
		simpleInfo.setIndex(index);
		simpleInfo.setName(name);
		simpleInfo.setInfo(info);
		intent.putExtra("software", simpleInfo);
		context.sendBroadcast(intent);
	}
	
	
	/**
	 * Adds each entry name to the given list unless it is already present, skipping the exact
	 * entry sdcard/, and returns that same list.
	 */
	public static ArrayList<String> getContentsOfZipFile(String zipPath,ArrayList< String> entryNames)  
    {  
        try
        {
        	ZipFile zipFile;
        	ZipEntry   zipEntry;  
        	zipFile = new   ZipFile(zipPath);
        	Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();  
            while (zipEnum.hasMoreElements()){  
            	zipEntry = zipEnum.nextElement();   
            	String strEntry = zipEntry.getName();  // 获取entry名字  
            	Api.Log("====getContentsOfZipFile===="+strEntry);	
            	if(!entryNames.contains(strEntry)){
            		if(!strEntry.equals("sdcard/")){
            			entryNames.add(strEntry);
            		}
            	}


            } 
            zipFile.close();
            return entryNames;
       } catch (IOException e) {
    	   e.printStackTrace();    
    	   // Returns the list as it stands (empty when the zip cannot be opened), so the unzip then
    	   // fails and reports it.
    	   return entryNames;    
       }
}
	/**
	 * 解压后的文件 判断文件是否完整 是否全部存在
	 */
	public static boolean isZipElementsExist(Context context,ArrayList<String> elementList, String destdir ) {
		// Maps each entry to a path: names starting with sdcard lose that first occurrence and go
		// under the game directory when Api.getSaveFlag is 0, otherwise under destdir; all other
		// names go under destdir. For example, sdcard/a.png with flag 0 becomes getGameDir() +
		// "//a.png", and File tolerates the doubled separator. Returns false at the first missing
		// file; an empty list returns true.
		int size = elementList.size();
		for (int i=0 ;i < size; i++) {
			if (destdir.endsWith("/") == false) {
				destdir = destdir + "/";
			}
			String gameDir=Api.getGameDir(context)+"/";
			String entityFile = elementList.get(i);
			Api.Log("isZipElementsExist="+entityFile);
			if(entityFile.startsWith("sdcard")){
				entityFile = entityFile.replaceFirst("sdcard", "");
				if(Api.getSaveFlag(context)==0){
					entityFile = gameDir + entityFile;
				}else{
					entityFile = destdir + entityFile;
				}
			}else{
				entityFile = destdir + entityFile;
			}
			File file = new File(entityFile);
			if (file.exists() == false) {
				Api.Log("There is file which not found"+file.getAbsolutePath());
	            return false;
			}
		}
		Api.Log("all fils is exist");
		return true;
	}
	/**
	 * 当补丁时，解压时候将会之前信息删除
	 */
	public static void deletePatchOldFiles(Context context,ArrayList<String> elementList, String destdir ) {
		// Uses the same path mapping as isZipElementsExist, but records the base directory so that
		// isInsideDir can skip any entry whose resolved path leaves it, such as a name containing
		// ../. Directories and missing files are left alone, and a delete that fails or throws
		// does not stop the loop.
		int size = elementList.size();
		for (int i=0 ;i < size; i++) {
			if (destdir.endsWith("/") == false) {
				destdir = destdir + "/";
			}
			String gameDir=Api.getGameDir(context)+"/";
			String entityFile = elementList.get(i);
			Api.Log("entityFile="+entityFile);
			String baseDir;
			if(entityFile.startsWith("sdcard")){
				entityFile = entityFile.replaceFirst("sdcard", "");
				if(Api.getSaveFlag(context)==0){
					baseDir = gameDir;
					entityFile = gameDir + entityFile;
				}else{
					baseDir = destdir;
					entityFile = destdir + entityFile;
				}
			}else{
				baseDir = destdir;
				entityFile = destdir + entityFile;
			}
			Api.Log("deletePatchOldFiles="+entityFile);
			File file = new File(entityFile);
			if (!isInsideDir(baseDir, file)) {
				Api.Log("deletePatchOldFiles skip="+entityFile);
				continue;
			}
			if (file.exists() && !file.isDirectory()){
				try{
					if(file.delete()){
						Api.Log("删除文件成功："+file.getAbsolutePath());
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
				
	        }
		}
	}

	/**
	 * Compares canonical paths, which resolve .. and symbolic links, and requires the file to be
	 * the base itself or below it. Appending the separator stops /a/b from matching /a/bc. Any
	 * IOException counts as outside.
	 */
	static boolean isInsideDir(String baseDir, File file) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}
}
