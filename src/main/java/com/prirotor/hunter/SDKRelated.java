/*
 * Keeps one shared instance that links the game to SDKOper for account, payment, data collection
 * and activity lifecycle calls. init reads the device IMEI and fetches tips on the calling thread,
 * then posts SDK setup to the main looper. Login marks the instance as logging and starts a
 * watchdog thread that, if no login has been recorded after the timeout, waits until the game
 * activity is on top and then sends message 7 to MainActivity's handler. Each game-activity
 * callback calls the superclass first and then forwards to SDKOper. Creating the game activity
 * also starts a file observer on the screenshot path, which exitLogin stops.
 */
package com.prirotor.hunter;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.prirotor.hunter.sdk.SDKOper;
import com.prirotor.hunter.update.Api;
import com.prirotor.lib.Natives;

public class SDKRelated extends ActivAttachOper implements CollectData {

    public static String LOGIN_FLAG = "1";
    public static String LOGIN_CODE = "10000";

    public static final int PLATFORM_TYPE = 4;
    public static String SKLR_NOTICE = "";

    public static boolean ISDISPLAYNOTICE = false;

    public boolean isLogging() {
        return isLogging;
    }

    public void setLogging(boolean isLogging) {
        this.isLogging = isLogging;
    }

    private SDKOper sdkOperIns = null;

    private String[] userInfo = null;

    private String deviceImei = "";

    /**
     * Read in a loop by the watchdog thread from waitForLoginFailTips; volatile makes a setLogined
     * call on another thread visible to that loop, so it can stop.
     */
    private volatile boolean isLogined = false;
    /**
     * Set to true by sdkLogin; nothing in this class sets it back to false.
     */
    private boolean isLogging = false;

    private boolean isLandScape;
    private int resolutionX;
    private int resolutionY;

    private static SDKRelated sdkRelatedInst = null;

    private SDKRelated() {
    }

    private boolean isInitCompleted = false;

    /**
     * Creates the shared instance on first call and returns the same object after that.
     */
    public static SDKRelated getInst() {
        if (sdkRelatedInst == null) {
            synchronized (SDKRelated.class) {
                sdkRelatedInst = new SDKRelated();
            }
        }

        return sdkRelatedInst;
    }

    /**
     * The IMEI and tips run on the caller's thread, but SDK setup is only posted to the main
     * looper, so initSdk has not run yet when init returns.
     */
    public void init(final Context context) {

        String imei = PhoneInfo.getImeiString(context);
        setDeviceImei(imei);

        HunterUtil.getTipsInfomation();

        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                initSdk(context);
            }
        });
    }

    /**
     * Can be called directly from the main thread; init reaches it through the posted Runnable.
     */
    public void initSdk(final Context context) {

        sdkOperIns = SDKOper.getInst();
        sdkOperIns.init();
    }

    public void login(final Context context) {
        sdkLogin(context);
    }

    public boolean isSdkLogined() {

        return SDKOper.getInst().isLogined();
    }

    /**
     * The watchdog starts before SDKOper.login, so the 600-second timeout is counted from before
     * the login request.
     */
    public void sdkLogin(final Context context) {
        setLogging(true);
        waitForLoginFailTips(600);
        SDKOper.getInst().login();
    }

    /**
     * Polls on a new thread with no pause until isLogined turns true, which ends the loop without
     * a message. After the timeout it keeps polling, and sends message 7 only once login is still
     * missing and the game activity is on top, then exits. For seconds = 600, a message is
     * possible only once 601 whole seconds have passed.
     */
    public void waitForLoginFailTips(final int seconds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                long now = 0;
                int elapsedSeconds = 0;

                while (true) {
                    if (!isLogined()) {
                        now = System.currentTimeMillis();
                        // The cast drops the fraction, so 600999 ms gives 600, which is not
                        // greater than 600; the first elapsed value that passes is 601000 ms.
                        elapsedSeconds = (int) ((now - startTime) / 1000D);

                        if (elapsedSeconds > seconds) {
                            // keep waiting until the game activity is on top
                            if (!isLogined()
                                    && MainActivity
                                    .getIns()
                                    .gameActivityIsTheTopActivity(
                                            Api.gameContx)) {
                                Message msg = MainActivity.getIns().getHandler().obtainMessage();
                                msg.what = 7;
                                MainActivity.getIns().getHandler().sendMessage(msg);
                                break;
                            }
                        }
                    } else {
                        break;
                    }
                }
                Thread.currentThread().isInterrupted();
            }
        }).start();
    }

    /**
     * Same timing as the login watchdog, but it watches Api.isStartToRender. After the timeout it
     * sends message 7 only if rendering has still not started, and breaks either way, without
     * checking which activity is on top.
     */
    public void waitForFailTips(final int seconds) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                long now = 0;
                int elapsedSeconds = 0;

                while (true) {
                    if (!Api.isStartToRender) {
                        now = System.currentTimeMillis();
                        elapsedSeconds = (int) ((now - startTime) / 1000D);

                        if (elapsedSeconds > seconds) {
                            if (!Api.isStartToRender) {
                                Message msg = MainActivity.getIns().getHandler().obtainMessage();
                                msg.what = 7;
                                MainActivity.getIns().getHandler().sendMessage(msg);
                            }
                            break;

                        }
                    } else {
                        break;
                    }
                }
                Thread.currentThread().isInterrupted();
            }
        }).start();
    }

    public void reLogin(final Context context) {

        SDKOper.getInst().relogin();
    }

    /**
     * Passes the relogin info from LuaCApi to native code; SDKOper is not called here.
     */
    public void switchUser() {
        Natives.NativeUpdateSDKInfo(LuaCApi.getReloginSdkInfo());
    }

    /**
     * Releases the SDK first, then stops the screenshot observer. listener is null when
     * GameActivOnCreate never ran, when it found no path, or when creating the observer threw.
     */
    public void exitLogin(final Context context) {
        release(context);
        if (listener != null) {
            listener.stopWatching();
        }
    }

    public void payView(final String paymentInfo) {
        SDKOper.getInst().pay(paymentInfo);
    }

    public void userCenter(final Context context, final String sType) {
        SDKOper.getInst().userCenter(sType);
    }


    /**
     * Created only in GameActivOnCreate and stopped only in exitLogin.
     */
    private com.prirotor.hunter.update.util.YHFileObserver listener;

	/**
	 * Gives info to SDKOper before calling collectData(type), so the SDK reads the current values.
	 * The logging reads indexes 0 to 2, so an array with fewer than three items throws after both
	 * SDK calls have already been made.
	 */
	public void collectData(final Context context, final String[] info, final int type) {
		
		SDKOper.getInst().setCollectData(info);
		SDKOper.getInst().collectData(type);
		
		Api.Log("serverID= " + info[0]);
		Api.Log("roleName= " + info[1]);
		Api.Log("roleLevel= " + info[2]);

	}
	
	public void inviteFriends(final Context context) {

	}
	
	public void release(final Context context) {
		SDKOper.getInst().release();
	}
	
	public static void toAlixPay(Context context, final String orderInfo) {

	}

	/**
	 * Any exception while setting up the screenshot watcher is printed and swallowed, so SDKOper
	 * still receives the create callback. The watcher reacts only to file CREATE events under the
	 * path.
	 */
	@Override
	public void GameActivOnCreate(Context context) {
		super.GameActivOnCreate(context);

		try {
			String path = ScreenShot.getScreenshotPath();
			if (path != null && !path.equals("")) {
				listener = new com.prirotor.hunter.update.util.YHFileObserver(path, FileObserver.CREATE);
				listener.startWatching(); // 开始监听
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        SDKOper.getInst().GameActivOnCreate(context);
	}
	@Override
	public void GameActivOnStart(Context context) {
		super.GameActivOnStart(context);

		SDKOper.getInst().GameActivOnStart(context);
	}

	@Override
	public void GameActivOnPause(Context context) {
		super.GameActivOnPause(context);
		// The native loading view is closed before the pause is forwarded to the SDK.
		Natives.closeLoadingView();
		SDKOper.getInst().GameActivOnPause(context);
	}

	@Override
	public void GameActivOnResume(Context context) {
		super.GameActivOnResume(context);

		SDKOper.getInst().GameActivOnResume(context);
	}

	@Override
	public void GameActivOnStop(Context context) {
		super.GameActivOnStop(context);

		SDKOper.getInst().GameActivOnStop(context);
	}

	@Override
	public void GameActivOnDestroy(Context context) {
		super.GameActivOnDestroy(context);

		SDKOper.getInst().GameActivOnDestroy(context);
	}
	
    @Override
    public void GameActivityResult(int requestCode, int resultCode, Intent data) {
        super.GameActivityResult(requestCode, resultCode, data);

        SDKOper.getInst().GameActivityResult(requestCode, resultCode, data);
    }

    @Override
	void GameActivOnNewIntent(Context context, Intent intent) {
		super.GameActivOnNewIntent(context, intent);

		SDKOper.getInst().GameActivOnNewIntent(context, intent);
	}

	
	/**
	 * info is a ";"-separated string sent as type 2. For example, "s1;Hero;30" becomes serverID
	 * s1, roleName Hero and roleLevel 30. A null string or too few fields throws, and the
	 * exception is dropped without any log.
	 */
	@Override
	public void roleEnterGameCollection(String info) {

		try {
			collectData(Api.gameContx, info.split(";"), 2);
		} catch (Exception e) {

		}
	}

	/**
	 * Same parsing as role entry, but sent as type 1; failures are dropped in the same way.
	 */
	@Override
	public void roleCreateCollection(String info) {
		try {
			collectData(Api.gameContx, info.split(";"), 1);
		} catch (Exception e) {

		}
	}

	/**
	 * Nothing in this class sets this flag; it stays false until setInitCompleted is called.
	 */
	public boolean isInitCompleted() {
		return isInitCompleted;
	}

	public void setInitCompleted(boolean isInitCompleted) {
		this.isInitCompleted = isInitCompleted;
	}

	public String[] getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(String[] userInfo) {
		this.userInfo = userInfo;
	}

	public String getDeviceImei() {
		return deviceImei;
	}

	public void setDeviceImei(String deviceImei) {
		this.deviceImei = deviceImei;
	}

	public boolean isLogined() {
		return isLogined;
	}

	/**
	 * Setting this to true ends any running login watchdog loop without a timeout message.
	 */
	public void setLogined(boolean isLogined) {
		this.isLogined = isLogined;
	}
	
	public boolean isLandScape() {
		return isLandScape;
	}

	public void setLandScape(boolean isLandScape) {
		this.isLandScape = isLandScape;
	}
	
	public int getResolutionX() {
		return resolutionX;
	}

	public void setResolutionX(int resolutionX) {
		this.resolutionX = resolutionX;
	}

	public int getResolutionY() {
		return resolutionY;
	}

	public void setResolutionY(int resolutionY) {
		this.resolutionY = resolutionY;
	}
}
