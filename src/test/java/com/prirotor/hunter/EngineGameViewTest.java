/*
 * setUp launches the game activity, builds the game view and takes its children by index (0 the
 * input box, 1 the GL surface, 2 and 3 the full and small loading overlays), plus the GameRender
 * kept in GameActivity's private eventGLHandler field. It then clears NativeEngine's record. Each
 * test calls Natives methods or the renderer's onSurfaceCreated and onDrawFrame directly, then
 * checks which engine calls were recorded and with what arguments. GameRender.pausing is a static
 * shared by every test, so it is reset both before and after each one.
 */
package com.prirotor.hunter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.prirotor.hunter.facebook.R;
import com.prirotor.lib.CustomEditText;
import com.prirotor.lib.GameGLSurfaceView;
import com.prirotor.lib.GameRender;
import com.prirotor.lib.InputHandler;
import com.prirotor.lib.Natives;
import com.prirotor.stubs.Device;
import com.prirotor.stubs.NativeEngine;
import com.prirotor.stubs.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Jobs 20, 24, 25, 26 and 30: the engine drives the game view that startGameActivity built. A test
 * plays the engine by calling the Java methods it calls and plays the GL thread by calling the
 * renderer's callbacks; the engine stand-in records what reaches the engine. GameRender reads
 * Robolectric's clock here, as GameActivity does (on a device both read the same clock).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.prirotor.lib.GameRender")
public class EngineGameViewTest {

	private GameActivity activity;
	private FrameLayout gameView;
	private GameGLSurfaceView surface;
	private GameRender render;

	@Before
	public void setUp() throws Exception {
		StandInServers.start();
		Device.prepare(RuntimeEnvironment.getApplication());
		// Clearing the current activity and showLoadingView_time keeps static state left by an
		// earlier test from affecting this launch.
		MainApplication.getApplication().setCurrentActivity(null);
		GameRender.pausing = false;
		GameActivity.showLoadingView_time = 0;
		activity = Device.launch(true).get();
		activity.startGameActivity();
		Device.idle();
		gameView = (FrameLayout) ((ViewGroup) activity.findViewById(R.id.main_layout)).getChildAt(0);
		surface = (GameGLSurfaceView) gameView.getChildAt(1);
		// Reflection is needed because the renderer is reachable only through this private field.
		Field field = GameActivity.class.getDeclaredField("eventGLHandler");
		field.setAccessible(true);
		render = (GameRender) field.get(activity);
		// The reset comes last so engine calls made while launching are not counted by the tests.
		NativeEngine.reset();
	}

	@After
	public void tearDown() {
		GameRender.pausing = false;
	}

	@Test
	public void loadingOverlaysShowTipsBlockTouchAndCloseAfter35Seconds() {
		View full = gameView.getChildAt(2);
		View small = gameView.getChildAt(3);
		TextView tips = full.findViewById(R.id.textView2);

		// Type 1 with a title and tips split on '#' shows the full overlay and cycles through the
		// tips, tip1 first and then tip2 within a few seconds.
		Natives.showLoadingView(1, "載入資源", "tip1#tip2");
		Device.waitUntil("first tip", () -> "tip1".contentEquals(tips.getText()), 2000);
		assertEquals(View.VISIBLE, full.getVisibility());
		assertEquals("載入資源", ((TextView) full.findViewById(R.id.textView1)).getText().toString());
		// The full overlay takes the touch, so no NativeTouch call is recorded.
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		assertTrue(NativeEngine.calls("NativeTouch").isEmpty());
		Device.waitUntil("second tip", () -> "tip2".contentEquals(tips.getText()), 4000);

		// first frame: the engine's own init overlay comes and goes (its tip thread clears the
		// tip line, so it runs after the tips above)
		render.onSurfaceCreated(null, null);
		render.onDrawFrame(null);
		// Type 2 with no title and no tips hides the full overlay and shows the small one with its
		// own connecting text.
		Natives.showLoadingView(2, null, "");
		Device.idle();
		assertEquals(View.GONE, full.getVisibility());
		assertEquals(View.VISIBLE, small.getVisibility());
		assertEquals("正在連接  ...", ((TextView) small.findViewById(R.id.textView1)).getText().toString());

		// 34 seconds on the main looper clock, which GameRender reads here, is still short of the
		// 35-second limit, so the next frame keeps the small overlay; 2 more seconds make 36, and
		// the frame after that closes it and sets showLoadingView_time back to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(34));
		render.onDrawFrame(null);
		Device.idle();
		assertEquals(View.VISIBLE, small.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		render.onDrawFrame(null);
		Device.idle();
		assertEquals(View.GONE, small.getVisibility());
		assertEquals(0, GameActivity.showLoadingView_time);
		// With the overlay gone, touches reach the engine again.
		touch(MotionEvent.ACTION_DOWN, 5, 5);
		assertEquals(1, NativeEngine.calls("NativeTouch").size());
	}

	@Test
	public void inputBoxOfTheAskedTypeAndLengthSendsItsText() {
		// Type 1 with a length of 4 gives a digits-only box and cuts 123456 to 1234, which is sent
		// to the engine at once.
		new InputHandler().showEditTextDialog("123456", 1, 4);
		Device.idle();
		CustomEditText box = (CustomEditText) gameView.getChildAt(0);
		assertTrue(box.getKeyListener() instanceof DigitsKeyListener);
		assertEquals("1234", box.getText().toString());
		assertEquals("1234", NativeEngine.last("NativeSetInputString").args[0]);

		// Every text change is sent, and finishing the composition sends the current text again;
		// the reset proves that this second send really happens.
		box.getText().replace(0, 4, "78");
		assertEquals("78", NativeEngine.last("NativeSetInputString").args[0]);
		NativeEngine.reset();
		box.onCreateInputConnection(new EditorInfo()).finishComposingText();
		assertEquals("78", NativeEngine.last("NativeSetInputString").args[0]);

		// text box, no limit from the game: capped at 500
		new InputHandler().showEditTextDialog("", -1, -1);
		Device.idle();
		CustomEditText textBox = (CustomEditText) gameView.getChildAt(0);
		assertNotSame(box, textBox);
		assertFalse(textBox.getKeyListener() instanceof DigitsKeyListener);
		// 600 x characters; the new box replaces the old one at child index 0.
		textBox.setText(new String(new char[600]).replace('\0', 'x'));
		assertEquals(500, textBox.getText().length());
	}

	@Test
	public void touchesReachTheEngineWithIdsPlusOneMovesOver1PxAndCancelReleasesAll() {
		// Trace: the down at 100,100 is sent as action 0 with id 0+1; the move to 101,101 is only
		// 1 px on each axis and is dropped; the move to 102,100 is 2 px in x and is sent as 2; the
		// second pointer's down is sent as 0 with id 2 at 300,50; the cancel sends an up (1) for
		// every pointer still down.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 101, 101);
		touch(MotionEvent.ACTION_MOVE, 102, 100);
		// The pointer index packed into the action bits, 1 here, says which pointer went down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 102, 100, 300, 50);
		touch(MotionEvent.ACTION_CANCEL, 102, 100, 300, 60);

		List<int[]> sent = new ArrayList<>();
		for (NativeEngine.Call call : NativeEngine.calls("NativeTouch")) {
			sent.add(new int[] { (int) call.args[0], (int) call.args[1], (int) call.args[2], (int) call.args[3] });
		}
		// (action, x, y, pointer id + 1)
		assertArrayEquals(new int[][] { { 0, 100, 100, 1 }, { 2, 102, 100, 1 }, { 0, 300, 50, 2 },
				{ 1, 102, 100, 1 }, { 1, 300, 60, 2 } }, sent.toArray(new int[0][]));
	}

	@Test
	public void keysOnTheGameSurfaceReachTheEngineOnTheNextFrame() {
		// Key events are queued on dispatch and handed to the engine only during onDrawFrame; the
		// second frame checks that a queued key is not sent twice.
		render.onSurfaceCreated(null, null);
		surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		render.onDrawFrame(null);
		render.onDrawFrame(null);
		assertEquals(1, NativeEngine.calls("NativeKeyDown").size());
		assertArrayEquals(new Object[] { KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.ACTION_UP }, NativeEngine.last("NativeKeyUp").args);
	}

	@Test
	public void renderLoopInitsOnceWithTheSurfaceSizeAndServesEachCaptureOnce() throws Exception {
		int w = surface.getWidth();
		int h = surface.getHeight();
		assertTrue(w > 0 && h > 0);
		// A repeated onSurfaceCreated must still init the engine only once, with a null first
		// argument and the surface's width and height, while every frame renders.
		render.onSurfaceCreated(null, null);
		render.onDrawFrame(null);
		render.onSurfaceCreated(null, null);
		render.onDrawFrame(null);
		assertEquals(1, NativeEngine.calls("NativeInit").size());
		assertArrayEquals(new Object[] { null, w, h }, NativeEngine.last("NativeInit").args);
		assertEquals(2, NativeEngine.calls("NativeRender").size());

		// Each capture request is served by the next frame only: the second one, with 0 as its
		// first argument, arrives as the whole surface (0, 0, w, h) instead of its own rectangle,
		// and the third frame sends nothing.
		GameRender.setScreenCature(1, 2, 30, 40);
		render.onDrawFrame(null);
		GameRender.setScreenCature(0, 2, 30, 40);
		render.onDrawFrame(null);
		render.onDrawFrame(null);
		List<NativeEngine.Call> captures = NativeEngine.calls("NativeScreenCapture");
		assertEquals(2, captures.size());
		assertArrayEquals(new Object[] { 1, 2, 30, 40 }, captures.get(0).args);
		assertArrayEquals(new Object[] { 0, 0, w, h }, captures.get(1).args);

		final List<String> told = new ArrayList<>();
		GameRender.setScreenCaptureListener(new GameRender.GLScreenCaptureListener() {
			public void onSuccess(String imgPath) {
				told.add(imgPath);
			}

			public void onFailure() {
				told.add("failure");
			}
		});
		// A file capture is likewise sent once, with a .jpg path under sharePicPath, and
		// OnClientScreenCaptureFile(true) hands that same path to onSuccess.
		GameRender.setFileScreenCature();
		render.onDrawFrame(null);
		render.onDrawFrame(null);
		assertEquals(1, NativeEngine.calls("NativeFileScreenCapture").size());
		String file = (String) NativeEngine.last("NativeFileScreenCapture").args[0];
		assertTrue(file.startsWith(MainApplication.getApplication().sharePicPath) && file.endsWith(".jpg"));
		Natives.OnClientScreenCaptureFile(true);
		assertEquals(file, told.get(0));

		// the engine hands back 16x16 RGBA pixels, bottom-up: 8 red rows, then 8 blue rows
		byte[] rgba = new byte[16 * 16 * 4];
		for (int i = 0; i < rgba.length; i += 4) {
			// The first 512 bytes, pixels 0 to 127 or 8 rows of 16, set byte 0 (red); the rest set
			// byte 2 (blue); alpha is always 255.
			rgba[i + (i < rgba.length / 2 ? 0 : 2)] = (byte) 255;
			rgba[i + 3] = (byte) 255;
		}
		// Because the rows arrive bottom-up, the saved image is flipped: its top row (y 0) is blue
		// in the low byte of getRGB and its bottom row (y 15) is red in bits 16 to 23.
		Natives.OnClientScreenCapture(rgba, 0, 16, 16);
		String jpeg = told.get(1);
		assertEquals(new File(MainApplication.getApplication().sharePicPath), new File(jpeg).getParentFile());
		BufferedImage saved = ImageIO.read(new File(jpeg));
		assertEquals(16, saved.getWidth());
		assertTrue((saved.getRGB(0, 0) & 0xff) > 200);
		assertTrue(((saved.getRGB(0, 15) >> 16) & 0xff) > 200);
		// The listener is set on the class, not on this renderer, so it is cleared for the tests
		// that follow.
		GameRender.setScreenCaptureListener(null);
	}

	@Test
	public void quitFromTheEngineExitsTheGame() {
		render.onSurfaceCreated(null, null);
		// QuitGame both finishes the activity and sets GameRender.pausing, and from then on a
		// frame no longer renders.
		Natives.QuitGame();
		assertTrue(activity.isFinishing());
		assertTrue(GameRender.pausing);
		render.onDrawFrame(null);
		assertTrue(NativeEngine.calls("NativeRender").isEmpty());
	}

	/** One event on the game surface, pointer ids 0, 1, ... at the given x, y pairs. */
	private void touch(int action, float... xy) {
		// Each pair of values becomes one pointer; with an odd count the last value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same uptime, and the event goes through
		// dispatchTouchEvent so the surface's own touch handling runs.
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}
}
