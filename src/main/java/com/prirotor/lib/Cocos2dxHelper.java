/*
 * Provides static access to one background-music player, one sound-effect player, device details
 * and the app's asset manager. init must run first: it creates both players and stores the package
 * name and asset manager, and every audio method calls through those fields. Two flags remember a
 * global pause, so music or an effect started while paused is paused again at once. Most music
 * calls catch and print exceptions, while the effect calls let them propagate.
 */
package com.prirotor.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.os.Build;

import com.prirotor.hunter.PhoneInfo;

import java.util.Locale;

public class Cocos2dxHelper {
	// ===========================================================
	// Constants
	// ===========================================================

	private static final String TAG = Cocos2dxHelper.class.getName();

	// ===========================================================
	// Fields
	// ===========================================================

	private static AssetManager sAssetManager;
	/**
	 * Created in init; the music methods call it without a null check, so any call before init
	 * throws NullPointerException.
	 */
	private static Cocos2dxMusic sCocos2dMusic;
	/**
	 * Created in init with a stream limit of 3 or 6, depending on the device model.
	 */
	private static Cocos2dxSound sCocos2dSound;
	private static String sPackageName;
	private static boolean sAccelerometerEnabled;

	/**
	 * Set by pauseBackgroundMusic and cleared by resume or stop; playBackgroundMusic reads it to
	 * keep a new track paused.
	 */
	private static boolean bIsBackMusicPaused = false;
	/**
	 * Set only by pauseAllEffects and cleared by resumeAllEffects or stopAllEffects; pausing a
	 * single stream leaves it unchanged.
	 */
	private static boolean bIsEffectSoundPaused = false;
	private static Context mContext = null;

	/**
	 * Calling init again replaces both players with new instances and drops the references to the
	 * old ones.
	 */
	public static void init(final Context pContext) {
		Cocos2dxHelper.mContext = pContext;
		final ApplicationInfo applicationInfo = pContext.getApplicationInfo();

		Cocos2dxHelper.sPackageName = applicationInfo.packageName;

		Cocos2dxHelper.sCocos2dMusic = new Cocos2dxMusic(pContext);
		int nMaxStreams = 6; // 최대 동시 소리 출력 가능 개수
		String model = getDeviceModel();
		// This is a substring match, so any model name that contains this identifier (with or
		// without a suffix) gets 3 streams, and every other model keeps 6.
		if(model.indexOf("GT-I9100") != -1)
			nMaxStreams = 3;
		
		Cocos2dxHelper.sCocos2dSound = new Cocos2dxSound(pContext, nMaxStreams);
		Cocos2dxHelper.sAssetManager = pContext.getAssets();
	}

	/**
	 * Defines the callbacks a host supplies for showing dialogs and for running work on the GL
	 * thread.
	 */
	public interface Cocos2dxHelperListener {
		public void showDialog(final String pTitle, final String pMessage);

		public void showEditTextDialog(final String pTitle, final String pContent,
				final int pInputMode, final int pInputFlag,
				final int pReturnType, final int pMaxLength);

		public void runOnGLThread(final Runnable pRunnable);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public static String getCocos2dxPackageName() {
		return Cocos2dxHelper.sPackageName;
	}

	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static int getCpuNumCores() {
		return PhoneInfo.getCpuNumCores();
	}

	public static int getCurrentSDK() {
		String sSdk = PhoneInfo.getCurrentSDK();
		// Parses the string as decimal, so "19" gives 19; a non-numeric string throws
		// NumberFormatException, which nothing here catches.
		return Integer.parseInt(sSdk);
	}

	public static int getMaxCpuFreq() {
		return PhoneInfo.getMaxCpuFreq();
	}

	public static String getCurrentOS() {
		return PhoneInfo.getCurrentOS();
	}

	public static AssetManager getAssetManager() {
		return Cocos2dxHelper.sAssetManager;
	}

	public static void enableAccelerometer() {
		try {
			Cocos2dxHelper.sAccelerometerEnabled = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void disableAccelerometer() {
		try {
			Cocos2dxHelper.sAccelerometerEnabled = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void preloadBackgroundMusic(final String pPath) {
		try {
			Cocos2dxHelper.sCocos2dMusic.preloadBackgroundMusic(pPath);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void playBackgroundMusic(final String pPath,
			final boolean isLoop) {
		try {
			Cocos2dxHelper.sCocos2dMusic.playBackgroundMusic(pPath, isLoop);
			// Starting a track while music is globally paused pauses it straight away, so it stays
			// silent until resumeBackgroundMusic.
			if (bIsBackMusicPaused)
				Cocos2dxHelper.pauseBackgroundMusic();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void resumeBackgroundMusic() {
		try {
			Cocos2dxHelper.sCocos2dMusic.resumeBackgroundMusic();
			// The flag is cleared only after the resume call returns; if that call throws, the
			// flag keeps its old value.
			bIsBackMusicPaused = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void pauseBackgroundMusic() {
		try {
			Cocos2dxHelper.sCocos2dMusic.pauseBackgroundMusic();
			bIsBackMusicPaused = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopBackgroundMusic() {
		try {
			Cocos2dxHelper.sCocos2dMusic.stopBackgroundMusic();
			// Stopping clears the pause flag, so the next playBackgroundMusic call is not paused.
			bIsBackMusicPaused = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void rewindBackgroundMusic() {
		try {
			Cocos2dxHelper.sCocos2dMusic.rewindBackgroundMusic();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isBackgroundMusicPlaying() {
		// Unlike the calls above, this has no try/catch, so an exception from the player reaches
		// the caller.
		return Cocos2dxHelper.sCocos2dMusic.isBackgroundMusicPlaying();
	}

	public static float getBackgroundMusicVolume() {
		return Cocos2dxHelper.sCocos2dMusic.getBackgroundVolume();
	}

	public static void setBackgroundMusicVolume(final float volume) {
		Cocos2dxHelper.sCocos2dMusic.setBackgroundVolume(volume);
	}

	public static void preloadEffect(final String path) {
		Cocos2dxHelper.sCocos2dSound.preloadEffect(path);
	}

	public static int playEffect(final String path, final boolean isLoop,
			final int priority, final float soundRate) {

		// The stream id is returned even when the stream is paused at once, so the caller can
		// resume it by that id later.
		int nStreamId = Cocos2dxHelper.sCocos2dSound.playEffect(path, isLoop,
				priority, soundRate);

		if (bIsEffectSoundPaused) {
			Cocos2dxHelper.pauseEffect(nStreamId);
		}

		return nStreamId;
	}

	public static void resumeEffect(final int nStreamId) {
		Cocos2dxHelper.sCocos2dSound.resumeEffect(nStreamId);
	}

	public static void pauseEffect(final int nStreamId) {
		Cocos2dxHelper.sCocos2dSound.pauseEffect(nStreamId);
	}

	public static void stopEffect(final int nStreamId) {
		Cocos2dxHelper.sCocos2dSound.stopEffect(nStreamId);
	}

	public static float getEffectsVolume() {
		return Cocos2dxHelper.sCocos2dSound.getEffectsVolume();
	}

	public static void setEffectsVolume(final float volume) {
		Cocos2dxHelper.sCocos2dSound.setEffectsVolume(volume);
	}

	public static void unloadEffect(final String path) {
		Cocos2dxHelper.sCocos2dSound.unloadEffect(path);
	}

	public static void pauseAllEffects() {
		Cocos2dxHelper.sCocos2dSound.pauseAllEffects();
		bIsEffectSoundPaused = true;
	}

	public static void resumeAllEffects() {
		Cocos2dxHelper.sCocos2dSound.resumeAllEffects();
		bIsEffectSoundPaused = false;
	}

	public static void stopAllEffects() {
		Cocos2dxHelper.sCocos2dSound.stopAllEffects();
		bIsEffectSoundPaused = false;
	}

	public static void end() {
		// Both players get end, but the fields keep their references, so later calls still reach
		// the same objects.
		Cocos2dxHelper.sCocos2dMusic.end();
		Cocos2dxHelper.sCocos2dSound.end();
	}

	public static void onResume() {
		try {
			if (Cocos2dxHelper.sAccelerometerEnabled) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onPause() {
		try {
			if (Cocos2dxHelper.sAccelerometerEnabled) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void terminateProcess() {
		// Kills the app's own process immediately, without going through the normal activity
		// teardown.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
