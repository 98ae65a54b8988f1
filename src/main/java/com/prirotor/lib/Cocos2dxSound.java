/*
 * Keeps three maps around one SoundPool: path to sound id, path to the stream ids started from it,
 * and sound id to the load status the pool reported. preloadEffect fills the first; playEffect
 * then waits in waitLoaded until the third holds that id, plays, and records the new stream in the
 * second through keep. Stop, unload and end remove entries again so the pool and the maps agree.
 * Two locks are used: the object monitor guards the path maps, and mLoadStatus's own monitor
 * guards the status map and carries the load-complete wakeups.
 */
package com.prirotor.lib;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sound effects on a SoundPool playing at most maxStreams at once. A path is an asset path unless
 * it is an absolute file path. Each path is loaded once; the streams started from it are kept so
 * they can be resumed, stopped or given a new volume together. The engine calls from the GL thread,
 * the activity's pause and resume come from the main thread, so the kept ids are synchronized
 * (playEffect itself is not: it may wait for a load).
 */
public class Cocos2dxSound {
	private static final String TAG = Cocos2dxSound.class.getSimpleName();

	public static final int INVALID_SOUND_ID = -1;
	public static final int INVALID_STREAM_ID = -1;

	private static final int SOUND_QUALITY = 5;
	// How long playEffect waits for an effect that is still loading.
	private static final long LOAD_WAIT_MS = 3000;

	private final Context mContext;
	private final SoundPool mSoundPool;
	private final HashMap<String, Integer> mPathSoundIDMap = new HashMap<String, Integer>();
	private final HashMap<String, ArrayList<Integer>> mPathStreamIDsMap = new HashMap<String, ArrayList<Integer>>();
	// sound id -> load status from the pool (0 = loaded), set on the thread that created the pool
	private final HashMap<Integer, Integer> mLoadStatus = new HashMap<Integer, Integer>();
	private float mVolume = 0.5f;

	public Cocos2dxSound(final Context pContext, final int maxStreams) {
		this.mContext = pContext;
		this.mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, SOUND_QUALITY);
		this.mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				// Storing the status and calling notifyAll under this lock wakes every thread
				// waiting in waitLoaded; each one then checks the map for its own id.
				synchronized (mLoadStatus) {
					mLoadStatus.put(sampleId, status);
					mLoadStatus.notifyAll();
				}
			}
		});
	}

	/** Starts loading the effect, once per path; returns its sound id or INVALID_SOUND_ID. */
	public synchronized int preloadEffect(final String pPath) {
		Integer soundID = this.mPathSoundIDMap.get(pPath);
		// A failed load is never stored, so the next call with that path tries to load again, and
		// the Integer returned unboxes to INVALID_SOUND_ID.
		if (soundID == null) {
			soundID = this.load(pPath);
			if (soundID != INVALID_SOUND_ID) {
				this.mPathSoundIDMap.put(pPath, soundID);
			}
		}
		return soundID;
	}

	/**
	 * Plays the effect once or looping; rate is the playback speed (0.5 to 2). An effect not loaded
	 * yet is loaded first and played as soon as it is ready. Returns the stream id, or
	 * INVALID_STREAM_ID when it cannot be played.
	 */
	public int playEffect(final String pPath, final boolean isLoop, final int priority, final float rate) {
		final int soundID = this.preloadEffect(pPath);
		if (soundID == INVALID_SOUND_ID || !this.waitLoaded(soundID)) {
			return INVALID_STREAM_ID;
		}
		// A loop count of -1 repeats the effect until it is stopped and 0 plays it once; both
		// channels get the current effects volume.
		final int streamID = this.mSoundPool.play(soundID, this.mVolume, this.mVolume, priority, isLoop ? -1 : 0, rate);
		// SoundPool.play returns 0 when no stream was started; that case maps to INVALID_STREAM_ID
		// and is never kept.
		if (streamID == 0) {
			return INVALID_STREAM_ID;
		}
		// keep takes the object lock only for the list update, so the possibly long waitLoaded
		// above ran without it and other calls could go on meanwhile.
		this.keep(pPath, streamID);
		return streamID;
	}

	private synchronized void keep(final String pPath, final int streamID) {
		ArrayList<Integer> streamIDs = this.mPathStreamIDsMap.get(pPath);
		if (streamIDs == null) {
			streamIDs = new ArrayList<Integer>();
			this.mPathStreamIDsMap.put(pPath, streamIDs);
		}
		streamIDs.add(streamID);
	}

	public void pauseEffect(final int pStreamID) {
		this.mSoundPool.pause(pStreamID);
	}

	public void resumeEffect(final int pStreamID) {
		this.mSoundPool.resume(pStreamID);
	}

	public synchronized void stopEffect(final int pStreamID) {
		this.mSoundPool.stop(pStreamID);
		// The search stops at the first list holding the id, and Integer.valueOf makes remove drop
		// that element instead of treating the id as an index.
		for (ArrayList<Integer> streamIDs : this.mPathStreamIDsMap.values()) {
			if (streamIDs.remove(Integer.valueOf(pStreamID))) {
				break;
			}
		}
	}

	/** Stops the effect's streams and frees it; a later play loads it again. */
	public synchronized void unloadEffect(final String pPath) {
		// The streams are stopped before the sound is unloaded; removing the path from both maps
		// makes the next preloadEffect load it again under a new id.
		final ArrayList<Integer> streamIDs = this.mPathStreamIDsMap.remove(pPath);
		if (streamIDs != null) {
			for (Integer streamID : streamIDs) {
				this.mSoundPool.stop(streamID);
			}
		}
		final Integer soundID = this.mPathSoundIDMap.remove(pPath);
		if (soundID != null) {
			this.mSoundPool.unload(soundID);
			// Dropping the status means an old report for this id can never satisfy a later
			// waitLoaded.
			synchronized (this.mLoadStatus) {
				this.mLoadStatus.remove(soundID);
			}
		}
	}

	public void pauseAllEffects() {
		// autoPause pauses every active stream in the pool; the kept lists are left untouched so
		// resumeAllEffects can restart them.
		this.mSoundPool.autoPause();
	}

	/**
	 * Resumes every kept stream one by one: autoResume would leave out the streams paused one at a
	 * time, such as those started while all effects were paused.
	 */
	public synchronized void resumeAllEffects() {
		for (ArrayList<Integer> streamIDs : this.mPathStreamIDsMap.values()) {
			for (Integer streamID : streamIDs) {
				this.mSoundPool.resume(streamID);
			}
		}
	}

	public synchronized void stopAllEffects() {
		for (ArrayList<Integer> streamIDs : this.mPathStreamIDsMap.values()) {
			for (Integer streamID : streamIDs) {
				this.mSoundPool.stop(streamID);
			}
		}
		this.mPathStreamIDsMap.clear();
	}

	public float getEffectsVolume() {
		return this.mVolume;
	}

	/** Clamped to 0..1 and applied to the streams already playing too. */
	public synchronized void setEffectsVolume(float pVolume) {
		this.mVolume = Math.max(0.0f, Math.min(1.0f, pVolume));
		for (ArrayList<Integer> streamIDs : this.mPathStreamIDsMap.values()) {
			for (Integer streamID : streamIDs) {
				this.mSoundPool.setVolume(streamID, this.mVolume, this.mVolume);
			}
		}
	}

	public synchronized void end() {
		this.mSoundPool.release();
		this.mPathStreamIDsMap.clear();
		this.mPathSoundIDMap.clear();
		synchronized (this.mLoadStatus) {
			this.mLoadStatus.clear();
		}
		this.mVolume = 0.5f;
	}

	private int load(final String pPath) {
		// Starting from 0 makes a failing openFd, which throws before load runs, end up as
		// INVALID_SOUND_ID just like a load that returns 0.
		int soundID = 0;
		try {
			if (pPath.startsWith("/")) {
				soundID = this.mSoundPool.load(pPath, 0);
			} else {
				soundID = this.mSoundPool.load(this.mContext.getAssets().openFd(pPath), 0);
			}
		} catch (final Exception e) {
			Log.e(TAG, "cannot load " + pPath, e);
		}
		return soundID == 0 ? INVALID_SOUND_ID : soundID;
	}

	/**
	 * Waits up to LOAD_WAIT_MS for the pool to report the load; true once it loaded. The report
	 * comes on the thread that created the pool, so a caller on that thread only sees earlier
	 * reports.
	 */
	private boolean waitLoaded(final int soundID) {
		// The deadline is fixed once, in milliseconds, from the monotonic nanoTime clock, so each
		// wakeup for another id waits only for the time left: a wakeup after 1200 ms leaves 1800
		// ms.
		final long end = System.nanoTime() / 1000000 + LOAD_WAIT_MS;
		synchronized (this.mLoadStatus) {
			while (!this.mLoadStatus.containsKey(soundID)) {
				final long left = end - System.nanoTime() / 1000000;
				if (left <= 0) {
					Log.e(TAG, "effect " + soundID + " not loaded in time");
					return false;
				}
				try {
					// left is always above 0 here, which matters because wait(0) would wait with
					// no time limit.
					this.mLoadStatus.wait(left);
				} catch (InterruptedException e) {
					return false;
				}
			}
			// Any nonzero status counts as a failed load, and playEffect then returns
			// INVALID_STREAM_ID.
			return this.mLoadStatus.get(soundID) == 0;
		}
	}
}
