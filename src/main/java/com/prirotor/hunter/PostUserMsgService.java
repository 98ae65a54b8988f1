/*
 * Sends device and start-up reports on a background thread when the service is created. Each
 * report is one '|'-separated record, posted to Configs.getUserActionUrl. The long "HunterUserLog"
 * record is sent once per install, guarded by POSTUSERMSG_FLAG in the default shared preferences.
 * The short "HunterStartLog" record is sent on every creation. postUserMsg stops the service after
 * each post attempt, but the thread keeps running, so both posts still happen.
 */
package com.prirotor.hunter;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * 提交用户设备信息和启动日志，提交后停止service
 */

public class PostUserMsgService extends Service {

    /**
     * Read from the background thread after the service has been stopped.
     */
    private Context context = this;

    @Override
    public IBinder onBind(Intent arg0) {
        // Start-only service; binding returns no binder.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {

        Api.Log("PostUserMsgService:onStart!");


    }

    public void onCreate() {
        Api.Log("PostUserMsgService:onCreate!");
        super.onCreate();
        // The network posts run off the main thread, because onCreate is called on it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String userIp = PhoneInfo.getLocalIPAddress("cip");

                String userMacAddr = HunterUtil.getMacAddr(context);
                // The GL values are read from preferences. When they were never stored, they
                // default to the literal text "null".
                String gl_renderer = PreferenceUtil.getDefaultSharedPreferences(context).getString("GL_RENDERER", "null");
                String gl_vendor = PreferenceUtil.getDefaultSharedPreferences(context).getString("GL_VENDOR", "null");
                String gl_version = PreferenceUtil.getDefaultSharedPreferences(context).getString("GL_VERSION", "null");
                String phoneName = Build.MODEL;
                String phoneBrand = Build.BRAND;
                // The second field of each record marks its kind: "1" for the full device log and
                // "8" for the start log.
                String userMark = "1";
                String userMark_One = "8";
                String logtype = "HunterUserLog";
                // The field order is fixed, and the server reads the record by position.
                // Resolution is joined with '*', e.g. "1080*1920", so it stays one field.
                String userInfo = logtype + "|" + userMark + "|"
                        + PhoneInfo.getImeiString(context) + "|"
                        + Configs.getSdkid() + "|" + Configs.getChannelid()
                        + "|" + Configs.getSubChannel() + "|"
                        + PhoneInfo.getAppVersionName(context) + "|"
                        + HunterUtil.getCurrentVersion(context) + "|"
                        + PhoneInfo.getOperatorsName(context) + "|"
                        + PhoneInfo.getCurrentNetwork(context) + "|" + userIp
                        + "|" + userMacAddr + "|" + phoneBrand + "|"
                        + phoneName + "|" + PhoneInfo.getMaxCpuFreq() + "|"
                        + PhoneInfo.getCpuNumCores() + "|"
                        + Configs.getResolutionW() + "*"
                        + Configs.getResolutionH() + "|"
                        + PhoneInfo.getTotalMemory(context) + "|"
                        + PhoneInfo.getMemoryStatus(context) + "|"
                        + gl_renderer + "|" + gl_vendor + "|" + gl_version
                        + "|" + Build.VERSION.SDK + "|"
                        + Build.VERSION.RELEASE;

                String logRePeatType = "HunterStartLog";
                String userRePeatInfo = logRePeatType + "|" + userMark_One + "|"
                        + PhoneInfo.getImeiString(context) + "|"
                        + Configs.getSdkid() + "|" + Configs.getChannelid()
                        + "|" + Configs.getSubChannel() + "|"
                        + PhoneInfo.getAppVersionName(context) + "|"
                        + HunterUtil.getCurrentVersion(context) + "|"
                        + PhoneInfo.getOperatorsName(context) + "|"
                        + PhoneInfo.getCurrentNetwork(context) + "|"
                        + PhoneInfo.getMemoryStatus(context);

                boolean flag = PreferenceUtil.getDefaultSharedPreferences(
                        context).getBoolean("POSTUSERMSG_FLAG", false);

                // The flag is set after postUserMsg returns, whether or not the connection
                // succeeded. commit writes it synchronously before the start log is sent.
                if (!flag) {
                    postUserMsg(userInfo);
                    PreferenceUtil.getDefaultEditor(context)
                            .putBoolean("POSTUSERMSG_FLAG", true).commit();
                    Api.Log("info:userInfo- " + userInfo);
                }

                // Sent on every service creation, after the one-time record if there is one.
                postUserMsg(userRePeatInfo);
                Api.Log("info:userRePeatInfo- " + userRePeatInfo);
            }
        }).start();


    }

    @Override
    public void onDestroy() {
        Api.Log("PostUserMsgService:onDestroy!");
        super.onDestroy();
    }

    /**
     * Empty records return early without stopping the service. Otherwise it gets a connection for
     * the record from NetworkUtil. An IOException on connect is printed, then the connection is
     * disconnected. The service is stopped through an explicit intent to this class, and the first
     * call does the stopping.
     */
    public void postUserMsg(String userMsgInfo) {

        if (userMsgInfo.equals("")) {
            return;
        }

        String url = Configs.getUserActionUrl();
        HttpURLConnection httpcn = NetworkUtil.getHttpURLConnection(context, url, true, userMsgInfo);
        if (httpcn != null) {
            try {
                httpcn.connect();
            } catch (IOException e) {
                e.printStackTrace();
            }

            httpcn.disconnect();
        }

        Intent intent = new Intent();
        intent.setClass(context, PostUserMsgService.class);

        stopService(intent);

    }


}
