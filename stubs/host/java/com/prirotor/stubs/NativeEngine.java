/*
 * Each native entry point here only appends its name and arguments to one static list and returns.
 * None of them draws, plays sound, handles input or captures a screen, so code that waits on the
 * engine for any of these never sees it happen. The list is shared by every caller in the JVM and
 * lasts until reset(). The recorded arguments are the caller's own objects, so a byte array
 * changed after the call shows that change in calls().
 */
package com.prirotor.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Surface;

import com.prirotor.lib.Natives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the native engine (liblua, liboglutil, libgameclient), which cannot run on the
 * host: a Robolectric shadow of com.prirotor.lib.Natives (wired by robolectric.properties) that
 * answers every native method and records each call with its arguments, in order. It calls
 * nothing back into Java: a run or test plays the engine by calling the Java methods the engine
 * calls (Natives.showLoadingView, BitmapUtil, Cocos2dxHelper, GameRender's callbacks, ...).
 */
@Implements(Natives.class)
public class NativeEngine {

	/** One call into the engine: the native method's name and the arguments it got. */
	public static final class Call {
		public final String name;
		public final Object[] args;

		Call(String name, Object[] args) {
			this.name = name;
			this.args = args;
		}

		@Override
		public String toString() {
			return name + Arrays.deepToString(args);
		}
	}

	private static final List<Call> calls = new ArrayList<>();

	private static synchronized void record(String name, Object... args) {
		calls.add(new Call(name, args));
	}

	/** Every call so far, oldest first (a copy). */
	public static synchronized List<Call> calls() {
		return new ArrayList<>(calls);
	}

	/** The calls of one native method, oldest first. */
	public static synchronized List<Call> calls(String name) {
		List<Call> named = new ArrayList<>();
		for (Call call : calls) {
			if (call.name.equals(name)) {
				named.add(call);
			}
		}
		return named;
	}

	/** The latest call of one native method, or null if there was none. */
	public static synchronized Call last(String name) {
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i).name.equals(name)) {
				return calls.get(i);
			}
		}
		return null;
	}

	public static synchronized void reset() {
		calls.clear();
	}

	@Implementation
	public static void NativeInit(Canvas c, int width, int height) {
		record("NativeInit", c, width, height);
	}

	@Implementation
	public static void NativeInit(int width, int height) {
		record("NativeInit", width, height);
	}

	@Implementation
	public static void NativeInit(Canvas c, Surface surface, int width, int height, boolean isSocialSdk) {
		record("NativeInit", c, surface, width, height, isSocialSdk);
	}

	@Implementation
	public static void NativeRender() {
		record("NativeRender");
	}

	@Implementation
	public static void NativeTouch(int action, int x, int y, int finger_num) {
		record("NativeTouch", action, x, y, finger_num);
	}

	@Implementation
	public static void NativeSetAppInfo(String assetsPath, String gameDataDir) {
		record("NativeSetAppInfo", assetsPath, gameDataDir);
	}

	@Implementation
	public static void NativeKeyDown(int key, int type) {
		record("NativeKeyDown", key, type);
	}

	@Implementation
	public static void NativeKeyUp(int key, int type) {
		record("NativeKeyUp", key, type);
	}

	@Implementation
	public static void NativeInitBitmap(Bitmap bitmap, int resx, int resy) {
		record("NativeInitBitmap", bitmap, resx, resy);
	}

	@Implementation
	public static void NativePauseAudios() {
		record("NativePauseAudios");
	}

	@Implementation
	public static void NativeResumeAudios() {
		record("NativeResumeAudios");
	}

	@Implementation
	public static void NativeInitBitmapDC(int width, int height, byte[] pixels, String text, int fontSize,
			int fontColor, int flag, int x, int y, int htype) {
		record("NativeInitBitmapDC", width, height, pixels, text, fontSize, fontColor, flag, x, y,
				htype);
	}

	@Implementation
	public static void NativeInitShaderBitmapDC(int width, int height, byte[] pixels, String text,
			int fontSize, int fontColor, float radius, float dx, float dy, int shadowColor, int x, int y, int htype) {
		record("NativeInitShaderBitmapDC", width, height, pixels, text, fontSize, fontColor, radius, dx, dy,
				shadowColor, x, y, htype);
	}

	@Implementation
	public static void NativeBackBitmapDC(byte[] decodeBuff, int picWidth, byte[] fontData, int fontSize,
			int decodeLen) {
		record("NativeBackBitmapDC", decodeBuff, picWidth, fontData, fontSize, decodeLen);
	}

	@Implementation
	public static void NativeQuit() {
		record("NativeQuit");
	}

	@Implementation
	public static void setObserver(boolean observer) {
		record("setObserver", observer);
	}

	@Implementation
	public static void NativeUpdateSDKInfo(String json) {
		record("NativeUpdateSDKInfo", json);
	}

	@Implementation
	public static void NativeInitBuffImage(Canvas c) {
		record("NativeInitBuffImage", c);
	}

	@Implementation
	public static void NativeFileScreenCapture(String file, int x, int y, int width, int height) {
		record("NativeFileScreenCapture", file, x, y, width, height);
	}

	@Implementation
	public static void NativeSetInputString(String str) {
		record("NativeSetInputString", str);
	}

	@Implementation
	public static void NativeOnClientPaused() {
		record("NativeOnClientPaused");
	}

	@Implementation
	public static void NativeOnClientResumed(long curPauseTime) {
		record("NativeOnClientResumed", curPauseTime);
	}

	@Implementation
	public static void NativeSetMills(long mills) {
		record("NativeSetMills", mills);
	}

	@Implementation
	public static void NativeAlixPayResult(String paramString) {
		record("NativeAlixPayResult", paramString);
	}

	@Implementation
	public static void throwExp() {
		record("throwExp");
	}

	@Implementation
	public static void NativeCrashInit(String tmpFile) {
		record("NativeCrashInit", tmpFile);
	}

	@Implementation
	public static void NativeCrashTest() {
		record("NativeCrashTest");
	}

	@Implementation
	public static void NativeScreenCapture(int x, int y, int w, int h) {
		record("NativeScreenCapture", x, y, w, h);
	}

	@Implementation
	public static void NativeUpdateClientCanvas(Canvas cvs) {
		record("NativeUpdateClientCanvas", cvs);
	}

	@Implementation
	public static void NativeUpdateClientCanvas(Canvas cvs, Paint paint) {
		record("NativeUpdateClientCanvas", cvs, paint);
	}

	@Implementation
	public static void NativeUpdateMemoryInfo(int total, int cur, int max) {
		record("NativeUpdateMemoryInfo", total, cur, max);
	}

	@Implementation
	public static void WGSendToWeixin(int mode, String message, String targetUrl, String targetName, String extra,
			byte[] buffer, int length) {
		record("WGSendToWeixin", mode, message, targetUrl, targetName, extra, buffer, length);
	}
}
