/*
 * Single instance that sets up native crash capture in a "crash" folder under the game directory.
 * When native code calls nativeCrashed, it starts a thread with its own Looper, which launches two
 * AsyncTasks: one saves the current MyLog text and one sends it, both through
 * JavaExceptionHandler. finish then wakes any threads waiting on the instance and posts a quit to
 * that thread's looper, so Looper.loop returns. A crash reported before getInstance has ever run
 * is ignored.
 */
package com.prirotor.hunter.crash;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.prirotor.hunter.MainApplication;
import com.prirotor.hunter.log.MyLog;
import com.prirotor.hunter.update.Api;
import com.prirotor.lib.Natives;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class CrashHandler {
    private static Context mContext;
    private static CrashHandler msSingletonInstance = null;
    private String mSubmitUrl;

    private static String msApplicationName = "";
    private static HashMap<String, String> optionalFilesToSend = null;
    private static JSONObject optionalParameters = null;

    public static CrashHandler getInstance() {
        if (null == msSingletonInstance) {
            msSingletonInstance = new CrashHandler();
        }
        return msSingletonInstance;
    }

    /**
     * The submit URL is copied when init runs, so a later CrashConfig.setCrashSubmitUrl does not
     * reach this instance. mkdirs also creates any missing parent folders before the path is
     * handed to native code.
     */
    public void init(Context context) {
        mContext = context;
        mSubmitUrl = CrashConfig.getCrashSubmitUrl();

        if (msApplicationName == null) {
            msApplicationName = mContext.getApplicationContext()
                    .getPackageName();
        }
        String crashdir = MainApplication.getApplication().getGameDir() + "/crash";

        File crashfile = new File(crashdir);
        if (!crashfile.exists()) {
            crashfile.mkdirs();
        }
        Api.Log("crashdir:" + crashdir);

        Natives.NativeCrashInit(crashdir);
    }

    private CrashHandler() {
    }

    public static void setApplicationName(String appName) {
        assert (appName != null);
        msApplicationName = appName;
    }

    /**
     * Include a text or binary file to send during crash report.
     *
     * @param name     Name of the parameter to include
     * @param fullPath Full path to file to include
     */
    public static void includeFile(String name, String fullPath) {
        if (optionalFilesToSend == null) {
            optionalFilesToSend = new HashMap<String, String>();
        }
        optionalFilesToSend.put(name, fullPath);
    }

    public static void includeJsonData(JSONObject params) {
        optionalParameters = params;
    }


    /**
     * Static entry point for native code; it does nothing when no instance exists yet.
     */
    public static void nativeCrashed(final String dumpFile) {
        if (null != msSingletonInstance)
            msSingletonInstance.onCrashed(dumpFile);
    }


    private void onCrashed(final String dumpFile) {
        startCrashReportThread(dumpFile);
    }

    /**
     * Looper.prepare is required because finish builds a Handler with no arguments, which binds to
     * the current thread's looper and would throw without one. Looper.loop blocks until the quit
     * posted by finish runs.
     */
    private void startCrashReportThread(final String dumpFile) {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                saveAndSendCrashReport(dumpFile);
                finish();
                Looper.loop();
            }
        });

        thread.start();

    }

    /**
     * The save task is queued before the send task. With the serial executor used by execute, they
     * run in that order on one background thread.
     */
    private void saveAndSendCrashReport(String dumpFile) {

        SaveCrashReportTask task = new SaveCrashReportTask();
        task.execute(dumpFile);

        // The empty user string is passed through, but the send task builds its report only from
        // getCrashLog.
        sendCrashReport(dumpFile, "");
    }

    /**
     * The quit is posted instead of called directly, so it runs after any messages already queued
     * on this thread's looper.
     */
    private void finish() {
        synchronized (this) {
            this.notifyAll();
        }

        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                Looper.myLooper().quit();
            }
        });
    }

    private void sendCrashReport(String dumpFile, String user) {
        SendCrashReportTask task = new SendCrashReportTask(mSubmitUrl);
        String[] params = new String[2];
        params[0] = dumpFile;
        params[1] = user;

        task.execute(params);
    }


    private void desptroySendDialog() {
        finish();
    }


    private class SaveCrashReportTask extends AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... args) {
            String dumpFile = args[0];
            saveFile(dumpFile);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean status) {
            Api.Log("SaveCrashReportTask........");
        }

        /**
         * Nothing is written when the log is null or empty.
         */
        private void saveFile(String dumpFile) {
            String crashlog = getCrashLog();
            Api.Log("saveFile....crashlog...." + crashlog);

            if (crashlog != null && !crashlog.equals("")) {
                JavaExceptionHandler.getInstance().save2File(crashlog);
            }
        }

    }

    private class SendCrashReportTask extends AsyncTask<String, Integer, Boolean> {
        String mSubmitUrl;

        SendCrashReportTask(String submitUrl) {
            mSubmitUrl = submitUrl;
        }

        @Override
        protected Boolean doInBackground(String... args) {

            String crashlog = getCrashLog();

            Api.Log("SendCrashReportTask....crashlog...." + crashlog);
            if (crashlog != null && !crashlog.equals("")) {

                JavaExceptionHandler.getInstance().sendCrash(crashlog);
            }

            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... args) {

        }

        private void sendFile(String dumpFile, String uuid, String type_str) {
            synchronized (this) {
                this.notifyAll();
            }
        }
    }

    /**
     * Each task calls this on its own, so each one gets the MyLog content as it is at the moment
     * that task runs.
     */
    public String getCrashLog() {
        return MyLog.getLog();
    }

    /**
     * Starts a looper thread whose only work is finish, which wakes waiters on this instance and
     * then ends that thread's loop.
     */
    public void UploadDumpFile() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                finish();
                Looper.loop();
            }
        });
        thread.start();

    }

}
