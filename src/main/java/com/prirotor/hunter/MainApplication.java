/*
 * Process-wide Application that keeps a static reference to itself, computes the game directory
 * and the paths built on it at start-up, and installs the uncaught-exception handler. It then
 * configures Adjust for production and registers activity callbacks that forward every resume and
 * pause to Adjust. The memory callbacks wrap their superclass calls, and onTrimMemory passes the
 * level on only for API 14 or higher.
 */
package com.prirotor.hunter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.prirotor.hunter.crash.JavaExceptionHandler;
import com.prirotor.hunter.sdk.SDKOper;
import com.prirotor.hunter.update.Api;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Application
 */

public class MainApplication extends Application {

    private List<Activity> activityList;

    /**
     * Null until a caller stores an activity through setCurrentActivity. Nothing in this class
     * updates it on lifecycle events.
     */
    private Activity currentActivity;

    private static MainApplication application;

    public String crashDir;

    public String gameDir;

    public String sharePicPath;

    public Activity getCurrentActivity() {

        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {

        this.currentActivity = currentActivity;
    }

    /**
     * Creates gameDir + "/crash/" if it does not exist and returns that path. For example, gameDir
     * "/data/g" gives "/data/g/crash/". A null gameDir yields the relative path "null/crash/".
     */
    public String getCrashDir() {

        String filepath = gameDir + "/crash/";
        File file = new File(filepath);
        if (!file.exists()) {
            file.mkdirs();
        }
        return gameDir + "/crash/";

    }

    public String getGameDir() {
        return gameDir;
    }

    public void setGameDir(String gameDir) {
        this.gameDir = gameDir;
    }

    @Override
    public void onCreate() {

        // Stored first so that getApplication returns this framework-created instance from here
        // on.
        application = this;

        activityList = new ArrayList<Activity>();
        try {

            // Reset to false on every process start, before the superclass onCreate runs.
            Api.isAppRun = false;
            super.onCreate();


        } catch (Exception e) {

        }

        // gameDir must be set here before getSharePicPath and getCrashDir, which both append to
        // it.
        gameDir = Api.getGameDir(this);
        setGameDir(gameDir);
        sharePicPath = getSharePicPath(this);
        Api.Log("sharePicPath:" + sharePicPath);
        Api.isAppFirstRun = HunterUtil.isAppFirstRun(this);

        // 监听未捕获的异常
        JavaExceptionHandler handler = JavaExceptionHandler.getInstance();
        // Installs the crash handler with this instance.
        handler.init(application);


        // adjust
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        // Always runs in the production environment, with the app token supplied by SDKOper.
        AdjustConfig config = new AdjustConfig(this, SDKOper.getAdjustToken(), environment);

        // Returning true lets Adjust open each deferred deep link it receives.
        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                // Called when the Deferred Deep Link is opened.
                // Returns whether AdjustSdk should try to open the URI or not.
                return true;
            }
        });


        config.setAppSecret(0L, 0L, 0L, 0L, 0L);
        Adjust.onCreate(config);
        Api.logD(" oncreate adjust ....");
        // Ties Adjust's resume/pause tracking to every activity in the process.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

    }


    /**
     * get Share picture path
     *
     * @param pContext
     */

    private String getSharePicPath(Context pContext) {

        // Builds the path from the gameDir field. For example, "/data/g" gives
        // "/data/g/img/share/".
        return gameDir + "/img/share/";

    }

    /**
     * init
     *
     * @param base
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

    }

    /**
     * get Application
     */

    public static MainApplication getApplication() {
        // Returns the instance stored in onCreate. If called before that, it stores and returns an
        // instance built with new, which the system has not attached to a context.
        if (application == null) {
            application = new MainApplication();
            return application;
        } else {
            return application;
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public void onConfigurationChanged(Configuration pNewConfig) {
        try {

            super.onConfigurationChanged(pNewConfig);

        } catch (Exception pE) {
            pE.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        LuaCApi.getExraSystemInfo(this);
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        try {
            // PhoneInfo's SDK string is parsed as an int, and the callback is forwarded only at
            // API 14 or higher. A parse failure is caught and printed.
            if (Integer.valueOf(PhoneInfo.getCurrentSDK()) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                super.onTrimMemory(level);
            }

        } catch (Exception pE) {
            pE.printStackTrace();
        }
    }

    /**
     * Only the resume and pause callbacks do work.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
