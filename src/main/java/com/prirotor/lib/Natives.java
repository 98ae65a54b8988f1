/*
 * Bridges Java and a native game engine: the native declarations send initialization, rendering,
 * touch and key input, audio pause and resume, text-to-bitmap drawing, screen capture and crash
 * setup to native code, while the static Java methods are callbacks that forward work to
 * GameActivity, GameRender, PhoneInfo and CrashHandler. Several callbacks read Api.gameContx, so
 * they depend on it having been set before native code calls them. The SHOW_ constants are integer
 * codes declared here but not read anywhere in this file. Most callbacks catch and print
 * exceptions so that a failure on the Java side does not propagate back to the caller.
 */
package com.prirotor.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Surface;

import com.prirotor.hunter.GameActivity;
import com.prirotor.hunter.PhoneInfo;
import com.prirotor.hunter.crash.CrashHandler;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;

/**
 * Has only static members, so callers use it without creating an instance.
 */
public class Natives {

	/**
	 * The three NativeInit overloads all pass a width and height; they differ in whether a Canvas,
	 * a Surface and the isSocialSdk flag are also supplied.
	 */
	public static native void NativeInit(Canvas c,int width, int height);

	public static native void NativeInit(int width, int height);
	public static native void NativeInit(Canvas c, Surface surface, int width, int height, boolean isSocialSdk);
	public static native void NativeRender();

	// Pass touch events to the native side.
	public static native void NativeTouch(int action, int x, int y, int finger_num);

	// Pass the assets archive path and the game data directory to the native side.
	public static native void NativeSetAppInfo(String assetsPath,String gameDataDir);

	// Pass the key event to the native side.
	public static native void NativeKeyDown(int key,int type);
	public static native void NativeKeyUp(int key,int type);

	public static native void NativeInitBitmap(Bitmap bitmap, int resx,
			int resy);

	public static native void NativePauseAudios();

	public static native void NativeResumeAudios();

	/**
	 * Supplies a pixel buffer of the given width and height together with text, font size, colour,
	 * flag, position and htype for the native side to draw.
	 */
	public static native void NativeInitBitmapDC(int width, int height,
			byte[] pixels, String text, int fontSize, int fontColor, int flag,
			int x, int y, int htype);

	/**
	 * Same inputs as NativeInitBitmapDC without the flag, plus shadow radius, offsets dx and dy,
	 * and shadowColor.
	 */
	public static native void NativeInitShaderBitmapDC(int width, int height,
			byte[] pixels, String text, int fontSize, int fontColor,
			float radius, float dx, float dy, int shadowColor, int x,
			int y, int htype);

	/**
	 * Sends a decode buffer and its length, the picture width, and font data with a font size.
	 */
	public static native void NativeBackBitmapDC(byte[] decodeBuff,
			int picWidth, byte[] fontData, int fontSize, int decodeLen);

	public static native void NativeQuit();

	public static native void setObserver(boolean observer);

	public static native void NativeUpdateSDKInfo(String json);

	/** 初始绘制接口 */
	public static native void NativeInitBuffImage(Canvas c);

	public static native void NativeFileScreenCapture(String file, int x,
			int y, int width, int height);

	public static native void NativeSetInputString(String str);

	public static native void NativeOnClientPaused();

	/**
	 * The resume call receives the pause time as a long, while the pause call takes no arguments.
	 */
	public static native void NativeOnClientResumed(long curPauseTime);

	public static native void NativeSetMills(long mills);

	public static native void NativeAlixPayResult(String paramString);

	public static native void throwExp();

	public static native void NativeCrashInit(String tmpFile);

	public static native void NativeCrashTest();

	/**
	 * Captured region results reach Java through OnClientScreenCapture and
	 * OnClientScreenCaptureFile below, which hand them to GameRender.
	 */
	public static native void NativeScreenCapture(int x, int y, int w, int h);
	
	public static native void NativeUpdateClientCanvas(Canvas cvs);

	public static native void NativeUpdateClientCanvas(Canvas cvs, Paint paint);
	public static native void NativeUpdateMemoryInfo(int total, int cur, int max);

	public static native void WGSendToWeixin(int mode, String message, String targetUrl, String targetName, String extra, byte[] buffer, int length);
	

	// show的码
	public static final int SHOW_LOADING_RES = 0x01;
	public static final int SHOW_LOADING_NET = 0x02;
	public static final int SHOW_PAY_VIEW = 0x03;
	public static final int SHOW_USER_MANAGE_VIEW = 0x04;
	public static final int SHOW_INVTIE_FRIENDS = 0x05;
	public static final int SHOW_WEB = 0x06;
	public static final int SHOW_ALIXPAY = 0x07;
	public static final int SHOW_MI_COIN_PAY = 0x09;
	public static final int SHOW_MI_CARD_PAY = 0x0A;
	public static final int SHOW_91_SOCIAL = 0x0D;
	public static final int SHOW_QQ_LOGIN = 0x10;

	public static final int SHOW_SEND_MSG = 0xC8;

	public static final int SHOW_VIP_PAY_VIEW = 0x12;//VIP支付

	// QQ分享
	public static final int SHOW_SHARE_QQ = 0x20D;

	public static final int SHOW_DATA_COLLECT_CREATEROLE = 0x14;
	public static final int SHOW_DATA_COLLECT_ENTERGAME = 0x15;
	public static final int SHOW_GET_VERIFIER_CODE = 0x16;
	public static final int SHOW_GET_PAY_RESULT = 0x17;
	public static final int SHOW_USER_FEED_BACK = 0x18;
	public static final int SHOW_RECORD_USER_ACTION = 0x1A;

	public static final int SHOW_SEND_DATA_TO_SERVER = 0x19;
	public static final int SHOW_THIRD_ICON_DISPLAY = 0x1C;
	public static final int SHOW_COLLECT_DATA_USER_INFO = 0x1D;
	public static final int SHOW_RELOGIN_VIEW = 0x1E;
	public static final int SHOW_ADD_ROLE_CREATE_LOG = 0x1F;
	public static final int SHOW_DATA_COLLECT_USERID = 0x20;
	public static final int SHOW_CLEAR_PATCH_FLAG = 0x22;
	public static final int SHOW_SDK_CPKEY_INFO = 0x21;
	public static final int SHOW_LOGINED_SERVER = 0x23;
	public static final int SHOW_PLATFORMS_LOG = 0x24;
	public static final int SHOW_COPY_INFO = 0x25;

	public static final int SHOW_SELECT_LOG_IN_SERVER = 0x1FA;
	public static final int SHOW_SELF_LOGIN_SUCCESS = 0x1FB;
	public static final int SHOW_COLLECT_DATA_FOR_PUSH = 0x1FC;
	public static final int SHOW_SAVE_UID = 0x1FD;
	public static final int SHOW_QUIT_GAME = 0x1FF;
	public static final int SHOW_VALIDATE_STATUS = 0x200;
	public static final int SHOW_MEM_TO_PLATFORM = 0x209;
	public static final int SHOW_SHARE_WX_PIC = 0x208;
	public static final int SHOW_SHARE_QQ_PIC = 0x20A;
	public static final int SHOW_SHARE_QQ_APP = 0x20B;
	public static final int SHOW_SHARE_WX_APP = 0x20C;
	public static final int SHOW_SHARE_WX = 0x20E;

	public static final int SHOW_HELLO_MAN           = 0x212;// hello接口
	public static final int SHOW_GET_APN             = 0x213;  // 查询APN
	public static final int SHOW_REQ_NET             = 0x214;
	public static final int SHOW_REDIRECT_TO_APP     = 0x216;
	public static final int SHOW_IS_APP_INSTALL      = 0x215;  // 查询是否安装指定的3rd app
	public static final int SHOW_WEAK_NET_LOG        = 0x218; 
	
	public static final int SHOW_NEW_WX_SHARE        = 0x219;
	public static final int SHOW_FB_SHARE            = 0x2BD;
	public static final int SHOW_ADJUST_LOG          = 0x2C3;
	
	/**
	 * Exceptions thrown by GameActivity are printed and swallowed here, so the caller never sees
	 * them.
	 */
	public static void showLoadingView(int loadingType, String titleStr,
			String downMsgStrs) {
		try {
			GameActivity.showLoadingView(loadingType, titleStr, downMsgStrs);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Passes the raw buffer, mode and dimensions on to GameRender unchanged.
	 */
	public static void OnClientScreenCapture(byte[] buffer, int mode, int w, int h) {
		GameRender.ScreenCapture(buffer, mode, w, h);
	}

	public static void OnClientScreenCaptureFile(boolean is_ok) {
		GameRender.screenCaptureFile(is_ok);
	}
	
	/**
	 * Reads Api.gameContx, so it should only be called once that context has been set.
	 */
	public static void RequestClientMemoryInfo() {
		PhoneInfo.updateMemoryState(Api.gameContx);		
	}
	
	public static void closeLoadingView() {
		try {
			GameActivity.closeLoadingView();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets GameRender.pausing before exiting. If Api.gameContx is set it is cast to GameActivity
	 * and asked to exit; otherwise the exit action is sent through GameActivity statically. A
	 * failed cast is caught by the handler below.
	 */
	public static void QuitGame() {
		try {
			GameRender.pausing = true;
			if (Api.gameContx != null) {
				((GameActivity) Api.gameContx).exitApplication(Api.gameContx);
			} else {
				GameActivity.sendExitActionToGame();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setVersionName() {
	}

	public static void BeginGetImageByJava(String url) {
	}

	/**
	 * 获取手机系统信息
	 * 
	 * @return 例如：width=640#height=960#cpu=xxxx
	 */
	public static String sendPhoneInfo() {
		String phoneInfo = "";
		try {
			// Dereferences Api.gameContx; when it is null the exception handler below makes the
			// method return an empty string.
			int[] wh = PhoneInfo.getDisplayMetrics(Api.gameContx
					.getApplicationContext());
			// Concatenating with the empty string turns whatever getCPUInfo returns into text.
			String cpu = "" + PhoneInfo.getCPUInfo();

			phoneInfo += "width=" + wh[0] + "#height=" + wh[1] + "#cpu=" + cpu;

			// The Configs values are only read here, so they must already be filled in for the
			// report to be meaningful.
			long totalMem = Configs.memTotal;

			long memoryInfo = Configs.memoryInfo;

			String sdcardTotal = Configs.sdcardTotal;
			String sdcardAvail = Configs.sdcardAvail;
			String romTotal = Configs.romTotal;
			String romAvail = Configs.romAvail;
			int maxCpuFreq = Configs.maxCpuFreq;
			int cpuNumCores = Configs.cpuNumCores;

			// These log lines only go to Api.Log and do not change the returned string.
			Api.Log("总内存>>>" + Configs.memTotal);
			Api.Log("有效内存>>>" + Configs.memoryInfo);
			Api.Log("sd卡总空间>>>" + Configs.sdcardTotal);
			Api.Log("sd卡有效空间>>>" + Configs.sdcardAvail);
			Api.Log("rom总空间>>>" + Configs.romTotal);
			Api.Log("rom有效空间>>>" + Configs.romAvail);
			Api.Log("最大Cpu频率>>>" + Configs.maxCpuFreq);
			Api.Log("cpu核数>>>" + Configs.cpuNumCores);

			// Key order is fixed, for example
			// width=640#height=960#cpu=X#totalMem=...#availMem=...#sdcardTotal=...#sdcardAvail=...#romTotal=...#romAvail=...#maxCpuFreq=...#cpuNumCores=...,
			// and availMem carries Configs.memoryInfo.
			phoneInfo += "#totalMem=" + totalMem + "#availMem=" + memoryInfo + "#sdcardTotal=" + sdcardTotal
					+ "#sdcardAvail=" + sdcardAvail + "#romTotal=" + romTotal + "#romAvail=" + romAvail+ "#maxCpuFreq=" + maxCpuFreq+ "#cpuNumCores=" + cpuNumCores;

		} catch (Exception e) {
			e.printStackTrace();
			// Resets the result so the caller gets an empty string instead of a partially built
			// report.
			phoneInfo = "";
		}
		return phoneInfo;
	}

	public static void SetApiDebug(boolean debug) {
	}
	
    /**
     * Logs the dump path, then passes it to CrashHandler.nativeCrashed. Unlike the other callbacks
     * there is no try/catch here, so any exception propagates to the caller.
     */
    public static void nativeCrashed(String dumpFile)
    {
        Api.Log("dumpFile:" + dumpFile);
        Api.Log("nativeCrashednativeCrashednativeCrashed");
        CrashHandler.nativeCrashed(dumpFile);
    }
}
