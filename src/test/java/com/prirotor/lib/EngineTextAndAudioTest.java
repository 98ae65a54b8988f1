/*
 * Tests two bridges on the engine's Java side. BitmapUtil renders text into a bitmap and hands its
 * raw pixels and drawing arguments to native entry points, which the NativeEngine stub records.
 * Cocos2dxHelper plays music on Robolectric's media player and effects on the SoundMixer shadow,
 * whose per-stream state the test reads. Both tests call the static APIs directly, so state left
 * by earlier tests is reset first.
 */
package com.prirotor.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.prirotor.stubs.NativeEngine;
import com.prirotor.stubs.SoundMixer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** Jobs 22 and 23: the engine draws text through BitmapUtil and plays audio through Cocos2dxHelper. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineTextAndAudioTest {

	@Test
	public void textBitmapsReachTheEngineWithTheirPixelsAndSameSizesReuseThePool() {
		NativeEngine.reset();
		BitmapUtil.clearBitmapPool();
		BitmapUtil.drawTextToBitmap("Hi\nHo", 3, 4, 20, Color.WHITE, 1, 0);
		NativeEngine.Call white = NativeEngine.last("NativeInitBitmapDC");
		// Args 0 to 2 are width, height and pixel bytes; from index 3 on come the call's own
		// arguments.
		int w = (int) white.args[0];
		int h = (int) white.args[1];
		byte[] pixels = (byte[]) white.args[2];
		assertEquals(2 * BitmapUtil.getFontHeight(20), h);
		// Four bytes per pixel: a 50 by 40 bitmap would give 8000 bytes.
		assertEquals(w * h * 4, pixels.length);
		assertTrue(max(pixels, 1) > 200);
		// The engine receives the arguments reordered: text, size and color, then the last
		// argument (0), the coordinates 3 and 4, and the sixth argument (1).
		assertArrayEquals(new Object[] { "Hi\nHo", 20, Color.WHITE, 0, 3, 4, 1 },
				Arrays.copyOfRange(white.args, 3, 10));
		Bitmap pooled = BitmapUtil.textBitmap;

		// same size: the pooled bitmap is cleared and drawn again, so no white is left
		BitmapUtil.drawTextToBitmap("Hi\nHo", 3, 4, 20, Color.RED, 1, 0);
		assertSame(pooled, BitmapUtil.textBitmap);
		assertEquals(1, BitmapUtil.BitmapPool.size());
		byte[] red = (byte[]) NativeEngine.last("NativeInitBitmapDC").args[2];
		// Red text has green 0 everywhere, so nothing of the earlier white drawing survives; alpha
		// still exceeds 200.
		assertEquals(0, max(red, 1));
		assertTrue(max(red, 3) > 200);

		BitmapUtil.drawShaderTextToBitmap("Hi", 5, 6, 30, Color.RED, 2, 2f, 1f, 1f, Color.BLACK);
		NativeEngine.Call shader = NativeEngine.last("NativeInitShaderBitmapDC");
		// The shader text has another size, so the pool grows to two bitmaps.
		assertEquals(2, BitmapUtil.BitmapPool.size());
		assertArrayEquals(new Object[] { "Hi", 30, Color.RED, 2f, 1f, 1f, Color.BLACK, 5, 6, 2 },
				Arrays.copyOfRange(shader.args, 3, 13));

		// empty text reaches nothing
		NativeEngine.reset();
		BitmapUtil.drawTextToBitmap("", 0, 0, 20, Color.WHITE, 0, 0);
		assertTrue(NativeEngine.calls().isEmpty());
	}

	@Test
	@Config(shadows = SoundMixer.class)
	public void audioFollowsTheEngineAndEffectsStartedWhileAllArePausedComeUpPaused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File music = write(new File(app.getFilesDir(), "bg.mp3"));
		File effect = write(new File(app.getFilesDir(), "hit.ogg"));
		// the device knows this track: 60 s long
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		Cocos2dxHelper.init(app);
		// Clears music or effects an earlier test may have left in the static helper.
		Cocos2dxHelper.stopBackgroundMusic();
		Cocos2dxHelper.stopAllEffects();

		Cocos2dxHelper.playBackgroundMusic(music.getPath(), true);
		assertTrue(Cocos2dxHelper.isBackgroundMusicPlaying());
		Cocos2dxHelper.pauseBackgroundMusic();
		assertFalse(Cocos2dxHelper.isBackgroundMusicPlaying());
		// a track asked for while music is paused stays silent until resumed
		Cocos2dxHelper.playBackgroundMusic(music.getPath(), true);
		assertFalse(Cocos2dxHelper.isBackgroundMusicPlaying());
		Cocos2dxHelper.resumeBackgroundMusic();
		assertTrue(Cocos2dxHelper.isBackgroundMusicPlaying());
		Cocos2dxHelper.stopBackgroundMusic();
		assertFalse(Cocos2dxHelper.isBackgroundMusicPlaying());
		// After a stop, rewind starts the track again.
		Cocos2dxHelper.rewindBackgroundMusic();
		assertTrue(Cocos2dxHelper.isBackgroundMusicPlaying());
		// A volume above 1 is clamped: 1.5 reads back as 1.
		Cocos2dxHelper.setBackgroundMusicVolume(1.5f);
		assertEquals(1f, Cocos2dxHelper.getBackgroundMusicVolume(), 0);

		Cocos2dxHelper.preloadEffect(effect.getPath());
		Cocos2dxHelper.preloadEffect("/missing/none.ogg");
		shadowOf(Looper.getMainLooper()).idle();
		int first = Cocos2dxHelper.playEffect(effect.getPath(), false, 1, 1f);
		assertEquals(SoundMixer.State.PLAYING, SoundMixer.state(first));
		// A file that could not be loaded gives INVALID_STREAM_ID instead of a stream.
		assertEquals(Cocos2dxSound.INVALID_STREAM_ID, Cocos2dxHelper.playEffect("/missing/none.ogg", false, 1, 1f));

		Cocos2dxHelper.pauseAllEffects();
		int second = Cocos2dxHelper.playEffect(effect.getPath(), true, 1, 1f);
		assertEquals(SoundMixer.State.PAUSED, SoundMixer.state(first));
		assertEquals(SoundMixer.State.PAUSED, SoundMixer.state(second));
		Cocos2dxHelper.resumeAllEffects();
		assertEquals(SoundMixer.State.PLAYING, SoundMixer.state(first));
		assertEquals(SoundMixer.State.PLAYING, SoundMixer.state(second));

		Cocos2dxHelper.stopEffect(first);
		assertEquals(SoundMixer.State.STOPPED, SoundMixer.state(first));
		Cocos2dxHelper.setEffectsVolume(0.25f);
		assertEquals(0.25f, Cocos2dxHelper.getEffectsVolume(), 0);
		Cocos2dxHelper.unloadEffect(effect.getPath());
		// Unloading the file also stops second, which was still playing.
		assertEquals(SoundMixer.State.STOPPED, SoundMixer.state(second));
		Cocos2dxHelper.end();
		assertFalse(Cocos2dxHelper.isBackgroundMusicPlaying());
	}

	/** The largest unsigned value of one channel (1 = G, 3 = A) over RGBA (or BGRA) pixels. */
	private static int max(byte[] rgba, int channel) {
		int max = 0;
		// Starts at the channel's byte and steps one pixel (4 bytes) at a time. The & 0xff turns
		// Java's signed byte into 0 to 255, so 0xC8 counts as 200, not -56.
		for (int i = channel; i < rgba.length; i += 4) {
			max = Math.max(max, rgba[i] & 0xff);
		}
		return max;
	}

	private static File write(File file) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file)) {
			// 64 zero bytes make a file that exists but holds no audio; the media info added in
			// the test supplies the music's length.
			out.write(new byte[64]);
		}
		return file;
	}
}
