/*
 * Plays one background track at a time: preloadBackgroundMusic keeps a single prepared MediaPlayer
 * with the path it was opened from, and the play, stop, pause, resume and rewind calls all act on
 * that player. mPaused tells a track paused by pauseBackgroundMusic apart from a stopped one, so
 * resuming never restarts stopped music. The volume is held outside the player so that a player
 * created later starts at it. The constructor and end both go through initData, which leaves no
 * player, no path and a volume of 0.5.
 */
package com.prirotor.lib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Background music on one MediaPlayer. A path is an asset path unless it is an absolute file path.
 * Synchronized: the engine calls from the GL thread, the activity's pause and resume from the main
 * thread.
 */
public class Cocos2dxMusic {
	private static final String TAG = Cocos2dxMusic.class.getSimpleName();

	private final Context mContext;
	private MediaPlayer mBackgroundMediaPlayer;
	private String mCurrentPath;
	private boolean mPaused;
	private float mVolume;

	public Cocos2dxMusic(final Context pContext) {
		this.mContext = pContext;
		this.initData();
	}

	/** Loads the track without playing it; another track loaded before is released. */
	public synchronized void preloadBackgroundMusic(final String pPath) {
		// Asking for the path already loaded keeps the existing player, so a replay does not
		// reopen the file; mCurrentPath is null at start and after end, which always forces an
		// open.
		if (this.mCurrentPath == null || !this.mCurrentPath.equals(pPath)) {
			if (this.mBackgroundMediaPlayer != null) {
				this.mBackgroundMediaPlayer.release();
			}
			this.mBackgroundMediaPlayer = this.createMediaPlayer(pPath);
			this.mCurrentPath = pPath;
		}
	}

	/** Plays the track from the start, loading it first if another one (or none) is loaded. */
	public synchronized void playBackgroundMusic(final String pPath, final boolean isLoop) {
		this.preloadBackgroundMusic(pPath);
		if (this.mBackgroundMediaPlayer == null) {
			Log.e(TAG, "playBackgroundMusic: cannot play " + pPath);
			return;
		}
		try {
			this.mBackgroundMediaPlayer.setLooping(isLoop);
			// Without seekTo(0), replaying a loaded track that was partly played would carry on
			// from where it stopped instead of starting over.
			this.mBackgroundMediaPlayer.seekTo(0);
			this.mBackgroundMediaPlayer.start();
			this.mPaused = false;
		} catch (final Exception e) {
			Log.e(TAG, "playBackgroundMusic: error state", e);
		}
	}

	/** Stops the track and prepares it again, so it can be played or rewound later. */
	public synchronized void stopBackgroundMusic() {
		if (this.mBackgroundMediaPlayer != null) {
			try {
				this.mBackgroundMediaPlayer.stop();
				// A stopped MediaPlayer cannot start again until it is prepared, so preparing here
				// keeps later play and rewind calls working on the same player.
				this.mBackgroundMediaPlayer.prepare();
			} catch (final Exception e) {
				Log.e(TAG, "stopBackgroundMusic: error state", e);
			}
			this.mPaused = false;
		}
	}

	public synchronized void pauseBackgroundMusic() {
		// Only a playing track is paused, so mPaused is set only when there is something to
		// resume; pausing a stopped or finished track leaves it false.
		if (this.mBackgroundMediaPlayer != null && this.mBackgroundMediaPlayer.isPlaying()) {
			this.mBackgroundMediaPlayer.pause();
			this.mPaused = true;
		}
	}

	/** Resumes only a track paused by pauseBackgroundMusic, not a stopped one. */
	public synchronized void resumeBackgroundMusic() {
		if (this.mBackgroundMediaPlayer != null && this.mPaused) {
			this.mBackgroundMediaPlayer.start();
			this.mPaused = false;
		}
	}

	/** Plays the loaded track again from its start. */
	public synchronized void rewindBackgroundMusic() {
		if (this.mBackgroundMediaPlayer != null) {
			this.mBackgroundMediaPlayer.seekTo(0);
			this.mBackgroundMediaPlayer.start();
			this.mPaused = false;
		}
	}

	public synchronized boolean isBackgroundMusicPlaying() {
		return this.mBackgroundMediaPlayer != null && this.mBackgroundMediaPlayer.isPlaying();
	}

	public synchronized float getBackgroundVolume() {
		return this.mVolume;
	}

	/** Clamped to 0..1, e.g. 1.5 plays at full volume. */
	public synchronized void setBackgroundVolume(float pVolume) {
		// A loaded player gets the value at once; with no player it is kept, and createMediaPlayer
		// applies it to the next one.
		this.mVolume = Math.max(0.0f, Math.min(1.0f, pVolume));
		if (this.mBackgroundMediaPlayer != null) {
			this.mBackgroundMediaPlayer.setVolume(this.mVolume, this.mVolume);
		}
	}

	/** Releases the player; the next play loads its track again. */
	public synchronized void end() {
		if (this.mBackgroundMediaPlayer != null) {
			this.mBackgroundMediaPlayer.release();
		}
		this.initData();
	}

	private void initData() {
		this.mBackgroundMediaPlayer = null;
		this.mCurrentPath = null;
		this.mPaused = false;
		this.mVolume = 0.5f;
	}

	/** A prepared player for the track, or null when it cannot be opened. */
	private MediaPlayer createMediaPlayer(final String pPath) {
		MediaPlayer mediaPlayer = new MediaPlayer();
		try {
			// A leading slash marks an absolute file path; anything else, for example
			// music/bg.mp3, is opened from the app's assets.
			if (pPath.startsWith("/")) {
				mediaPlayer.setDataSource(pPath);
			} else {
				final AssetFileDescriptor afd = this.mContext.getAssets().openFd(pPath);
				// An asset may sit inside the package file, so the player is given the
				// descriptor's start offset and length rather than the whole file.
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			mediaPlayer.prepare();
			mediaPlayer.setVolume(this.mVolume, this.mVolume);
		} catch (final Exception e) {
			Log.e(TAG, "cannot open " + pPath, e);
			// On any failure the half-built player is released, and the null return makes
			// playBackgroundMusic log and give up.
			mediaPlayer.release();
			mediaPlayer = null;
		}
		return mediaPlayer;
	}
}
