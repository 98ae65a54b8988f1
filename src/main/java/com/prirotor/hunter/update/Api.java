/*
 * Holds constants and static helpers shared by the update code: preference keys and action
 * strings, process-wide status flags, and helpers that build update-server addresses, pick the
 * game data directory and read and write a role id file. Most helpers take a Context and go
 * through PreferenceUtil's default shared preferences, so they all read and write the same store.
 * getSaveFlag decides where getGameDir points, and the update directory and the role id file both
 * sit under that directory. The static flags are plain mutable fields with no synchronisation,
 * read and written by whatever code uses them.
 */
package com.prirotor.hunter.update;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.prirotor.hunter.update.util.PreferenceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Api {

    public static final String CMWAP = "10.0.0.172:80";
    // url
    public static String UPDATE_SERVICE = Configs.getUpdateURL();
    public static String LOG_SERVICE = Configs.getLogURL();

    public static Context gameContx;

    // SD卡存储路径
    public static final String SDCARD_DIR = Environment
            .getExternalStorageDirectory() + "";
    public static final String DEL_OLD_FILES = "deloldfiles";
    public static final String TEMPVERSION = "tempversion";
    public static final String POSTUSERMSG_FLAG = "POSTUSERMSG_FLAG";
    public static final String POSTUSERMSG_FLAG_HAVE_LOGIN = "POSTUSERMSG_FLAG_HAVE_LOGIN";
    public static final String POSTUSERMSG_FLAG_IN_GAME = "POSTUSERMSG_FLAG_IN_GAME";
    public static final String POSTUSERMSG_FLAG_DESTORY = "POSTUSERMSG_FLAG_DESTORY";

    public static final String EXITGAMEACTION = "exitgame.action";
    public static final String CHECKUPDATEACTION = "update.data.check";
    public static final String DECOMPRESSDATAACTION = "update.data.decompress";
    public static final String DOWNLOADDATAACTION = "update.data.download";
    //check NewVersion.conf
    public static final String CHECK_UPDATE = "checkupdate";
    // copy new res
    public static final String COPY_NEW_RES = "copynewres";
    public static final String COPY_NEW_RES_PROGRESS = "copynewresprogress";
    // Permanently Save config info
    public static final String SAVE_FLAG = "save_flag";

    public static final String NETWORK_AVAILABLE = "check.network.isavailable";
    public static final String WIFI_CHANGE = "android.net.wifi.WIFI_STATE_CHANGED";

    public static final String CURRENTVERSION = "currentversion";
    public static final int MEMORY_MINSIZE = 150;

    public static final String TAG = "Hunter";
    public static final boolean Debug = false;
    /**
     * Forwards only while the compile-time Debug constant is true and the argument is not null;
     * the object is turned into text by string concatenation.
     */
    public static void Log(Object args) {
        if (Debug && args != null)
            Log(null, TAG, args + "");
    }

    public static boolean isAppRunning = false;

    public static boolean isUsingNewSo = false;
    public static boolean isCompleteCheckPatch = false;

    public static boolean isStartToRender = false;

    public static Bundle m_savedInstanceState;

    // 是否初次运行
    public static boolean isAppFirstRun = false;

    public static boolean IsSetWifi = false;

    public static boolean isAppRun = false;
    public static boolean haveStartedLogService = false;

    public static String userIP = "";
    public static String userCity = "";

    public static final String ROLE_ID_KEY = "role.id.key";
    public static final String CURRENT_VERSION_CODE = "curversioncode";

    public static final String CURRENT_PLATFORM = "current_platform";
    
    public static final String UPDATE_TIME = "lastUpdateTime";
    public static final String INSTALL_TIME = "firstInstallTime";
    
//  ui and logic communication
    public static final String UPDATE_UI_COMPONENT = "update.ui.login.btn";

    public static final String MAC_ADDRESS = "macaddress";
    
//  gl render info
    public static final String GL_VENDOR = "GL_VENDOR"; 
    public static final String GL_RENDERER = "GL_RENDERER"; 
    public static final String GL_VERSION = "GL_VERSION";
    public static final String GL_EXTENSIONS = "GL_EXTENSIONS";
    
    public static final String GET_PUSH_NEED_INFO = "getpushneedinfo";
    
    /**
     * Writes the flag synchronously with commit, so getSaveFlag and getGameDir see the new value
     * as soon as this returns.
     */
    public static void setSaveFlag(Context context, int flag) {
        PreferenceUtil.getDefaultEditor(context).putInt(SAVE_FLAG, flag)
                .commit();
    }

    public static int getSaveFlag(Context context) {
        // An unset key reads as 0, and 0 means the external-storage location in getGameDir.
        return PreferenceUtil.getDefaultSharedPreferences(context).getInt(
                SAVE_FLAG, 0);
    }

    // 数据包更新目录

    public static String getUpdateDir(Context context) {
        // The result always ends with a slash, so callers can append a file name directly.
        return getGameDir(context) + "/update/";
    }

    /**
     * 游戏资源目录
     * 
     * @param context
     * @return
     */

    public static String getGameDir(Context context) {
        String dir = "";
        // Flag 0, including the default, picks a hidden folder on external storage that mirrors
        // the app data path; any other value picks the internal data directory itself.
        if (Api.getSaveFlag(context) == 0) {
            // Dropping the leading slash lets the path follow "/." below; for example dataDir
            // "/data/data/com.x" becomes SDCARD_DIR + "/.data/data/com.x".
            String dataPath = (context.getApplicationInfo().dataDir).substring(1);// data/data/<package>
            dir = SDCARD_DIR + "/." + dataPath;// /sdcard/.data/data/<package>
            Log(dir);
        } else {
            dir = context.getApplicationInfo().dataDir;
        }
        return dir;
    }
    /**
     * 更新服务器地址
     * @param versionName
     * @param sdkid
     * @return
     */
    public static String getUpdateServerURL(String versionName, int sdkid,String releaseVersion,String updateUrl) {
        String end;
        // Plain concatenation with no separator added after updateUrl, so the caller must supply
        // the trailing slash; for example updateUrl "U/", releaseVersion "r1", sdkid 5 and
        // versionName "1.2" give "U/r1/5/1.2/NewVersion.conf".
        end = updateUrl+releaseVersion+"/"+sdkid+"/"+versionName+"/"+"NewVersion.conf";
        if (end.equals(updateUrl))
            end = null;
        return end;
    }
    /**
     * skconf.xml 资源服务地址
     */
    public static String getUpdateServerConfLink(String updateUrl,String releaseVersion) {
        // Same base and release segment as the version file address, for example "U/" and "r1"
        // give "U/r1/skconf.xml".
        return updateUrl+ releaseVersion+ "/skconf.xml";
    }

    /**
     * 移除sharePreferences文件
     * 
     * @param context
     */
    public static void removeSharepreferences(Context context) {
        // Removes only the CURRENTVERSION key and leaves every other preference alone; the
        // contains check means nothing is committed when the key is absent.
        if (PreferenceUtil.getDefaultSharedPreferences(context).contains(Api.CURRENTVERSION)) {
            PreferenceUtil.getDefaultEditor(context).remove(Api.CURRENTVERSION).commit();
        }

    }

    /*
     * 是更新所需 测试(info logcat显示信息) type 信息类型 tag 标识 msg 信息
     */
    public static void Log(String level, String tag, String msg) {
    }

    public static void logD(String msg) {

    }

    /**
     * log.e测试输出<br>
     * 参数： msg：等于本身数据的字符串类型
     */
    public static void logE(String msg) {
        Log.e("prirotor", msg);
    }

    public static void testDecompress(String msg) {
        Log.e("decompress", msg);
    }

    public static String getStackTraces(StackTraceElement[] stackTrace) {
        // Each frame goes on its own line with a trailing newline; an empty array yields an empty
        // string.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement e = stackTrace[i];
            sb.append(e.toString() + "\n");
        }
        return sb.toString();

    }

    /**
     * 获取系统时间
     * 
     * @return
     */
    public static String getTime() {

        // Uses the device's default time zone and minute precision, giving a 12-digit string such
        // as "202401311530" for 15:30.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
        Date curDate = new Date(System.currentTimeMillis());
        return formatter.format(curDate);
    }

    public static void saveRoleId(Context context, String roleid) {
        // Ids longer than 32 characters are dropped silently and no file is touched.
        if (roleid.length() > 32) {
            return;
        }

        // The write runs on a new background thread, so a getRoleId call right after this may
        // still read the previous contents.
        new Thread(new Runnable() {
            public void run() {
                String dirpath = getGameDir(context) + "/data";
                String filepath = "";
                // Without mounted external storage nothing is written, even when getGameDir points
                // at internal storage.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) // 检查sd卡是否存在
                {
                    try {
                        File file;
                        File dir = new File(dirpath);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        filepath = dirpath + "/config.ini";
                        file = new File(filepath);
                        if (!file.exists()) {
                            file.createNewFile();
                        } else {
                            // An existing file is emptied first, so an earlier and longer id
                            // leaves no trailing bytes behind.
                            FileWriter f = new FileWriter(file);
                            f.write("");
                            f.close();

                        }

                        FileOutputStream fos = new FileOutputStream(file);
                        // The bytes use the platform default charset, and getRoleId decodes with
                        // the same default.
                        fos.write(roleid.getBytes());
                        fos.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    public static String getRoleId(Context context) {

        // Returns "" when storage is not mounted, when the data folder is missing, or when an I/O
        // error is caught.
        String dirpath = getGameDir(context) + "/data";
        String filepath = "";
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) // 检查sd卡是否存在
        {
            try {
                File file;
                File dir = new File(dirpath);
                if (dir.exists()) {
                    filepath = dirpath + "/config.ini";
                    file = new File(filepath);
                    // The buffer is sized from the current file length; a missing file has length
                    // 0, so the read is skipped and "" comes back.
                    byte[] buffer = new byte[(int) file.length()];
                    int len = 0;
                    String s = "";

                    if (file.exists()) {
                        FileInputStream fis = new FileInputStream(file);
                        // A single read is trusted to fill the buffer; any bytes it does not
                        // return are left out of the result.
                        len = fis.read(buffer);
                        if (len > 0) {
                            s = new String(buffer, 0, len);
                        }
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

    public static void clearPatchFlag(Context context) {

        // Unlike removeSharepreferences, this keeps the CURRENTVERSION key and stores "0" in it.
        PreferenceUtil.getDefaultEditor(context).putString(Api.CURRENTVERSION, "0").commit();

    }

    // MessageDigest
    public static void getFileMd5(Context context) {
        try {
            // Asking for the "md5" digest here means a missing algorithm is reported through the
            // NoSuchAlgorithmException handler below.
            MessageDigest.getInstance("md5");

            String dirpath = getGameDir(context) + "/pay/";
            String filepath = "";
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) // 检查sd卡是否存在
            {
                try {
                    File file;
                    File dir = new File(dirpath);

                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    filepath = dirpath + "paymentInfo.txt";
                    file = new File(filepath);
                } catch (Exception e) {
                }
            }
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
    }
    @SuppressLint("NewApi")
    public static void copy(Context context,String msg){
        ClipboardManager clipboard = (ClipboardManager) 
                context.getSystemService(Context.CLIPBOARD_SERVICE); 
        Log.i("info", "msg "+msg);
        // Uses the text-only setText API, then reads the clipboard back so the stored text appears
        // in the log.
        clipboard.setText(msg);
        Log.i("info", clipboard.getText().toString());
    }
}
