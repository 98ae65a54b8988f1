/*
 * Unlike a device, a stream here never ends on its own: a sound played without looping stays
 * PLAYING until pause or stop. Loop, volume, rate and priority are ignored, so no stream is ever
 * cut for going past the pool's stream limit. A load succeeds when the file can be read, whether
 * or not its content decodes.
 */
package com.prirotor.stubs;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the device's sound mixer behind android.media.SoundPool, which the host lacks
 * (Robolectric's SoundPool never reports a load, gives every play stream id 1 and keeps no stream
 * state). Here a sample loads when its file can be read (an asset when its descriptor is valid),
 * reported on the main looper as a device reports it; a loaded sample plays on a stream id of its
 * own (0 when not loaded); pause, resume, stop, autoPause and autoResume change the streams'
 * states, which tests read with state(). Added with @Config(shadows = SoundMixer.class).
 */
@Implements(SoundPool.class)
public class SoundMixer extends ShadowSoundPool {

	public enum State { PLAYING, PAUSED, STOPPED }

	private static final Map<Integer, State> streams = new HashMap<>();
	private static int nextStream = 1;

	@RealObject
	private SoundPool pool;
	private SoundPool.OnLoadCompleteListener listener;
	private final Set<Integer> loaded = new HashSet<>();
	private final List<Integer> own = new ArrayList<>();
	private final List<Integer> autoPaused = new ArrayList<>();

	/** The stream's state, or null for an id no play returned. */
	public static synchronized State state(int streamId) {
		return streams.get(streamId);
	}

	public static synchronized void reset() {
		streams.clear();
	}

	@Implementation
	@Override
	protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
		super.setOnLoadCompleteListener(listener);
		this.listener = listener;
	}

	@Implementation
	@Override
	protected int load(String path, int priority) {
		int id = super.load(path, priority);
		report(id, new File(path).canRead());
		return id;
	}

	@Implementation
	protected int _load(FileDescriptor fd, long offset, long length, int priority) {
		int id = super.load("fd@" + offset + "+" + length, priority);
		report(id, fd.valid() && length > 0);
		return id;
	}

	private void report(final int id, final boolean ok) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (ok) {
					loaded.add(id);
				}
				if (listener != null) {
					listener.onLoadComplete(pool, id, ok ? 0 : 1);
				}
			}
		});
	}

	@Implementation(minSdk = 34)
	@Override
	protected int _play(int soundID, float leftVolume, float rightVolume, int priority, int loop, float rate,
			int playerIId) {
		super._play(soundID, leftVolume, rightVolume, priority, loop, rate, playerIId);
		if (!loaded.contains(soundID)) {
			return 0;
		}
		synchronized (SoundMixer.class) {
			int streamId = nextStream++;
			streams.put(streamId, State.PLAYING);
			own.add(streamId);
			return streamId;
		}
	}

	@Implementation
	protected void pause(int streamID) {
		change(streamID, State.PLAYING, State.PAUSED);
	}

	@Implementation
	protected void resume(int streamID) {
		change(streamID, State.PAUSED, State.PLAYING);
	}

	@Implementation
	protected void stop(int streamID) {
		synchronized (SoundMixer.class) {
			if (streams.containsKey(streamID)) {
				streams.put(streamID, State.STOPPED);
			}
		}
	}

	@Implementation
	protected void autoPause() {
		synchronized (SoundMixer.class) {
			for (Integer streamID : own) {
				if (streams.get(streamID) == State.PLAYING) {
					streams.put(streamID, State.PAUSED);
					autoPaused.add(streamID);
				}
			}
		}
	}

	@Implementation
	protected void autoResume() {
		for (Integer streamID : autoPaused) {
			resume(streamID);
		}
		autoPaused.clear();
	}

	@Implementation
	protected boolean unload(int soundID) {
		return loaded.remove(soundID);
	}

	private static synchronized void change(int streamID, State from, State to) {
		if (streams.get(streamID) == from) {
			streams.put(streamID, to);
		}
	}
}
