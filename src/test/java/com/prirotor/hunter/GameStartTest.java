/*
 * Drives the hand-over from the loading screen into the game, then checks pause, resume and the
 * exit broadcast. The game is launched with permission granted and the test waits until assets.zip
 * has been fully copied to the game dir. The copy is then cut one byte short before message 8 is
 * sent to MainActivity's handler. The asserts cover the toast and deletion caused by the size
 * mismatch, the AlarmService start, the NativeEngine calls and the GLSurfaceView that replaces the
 * ViewFlipper. NativeEngine records every native call, so the call counts only make sense after
 * reset.
 */
package com.prirotor.hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.prirotor.hunter.facebook.R;
import com.prirotor.hunter.push.AlarmService;
import com.prirotor.hunter.update.Api;
import com.prirotor.lib.GameGLSurfaceView;
import com.prirotor.stubs.Device;
import com.prirotor.stubs.NativeEngine;
import com.prirotor.stubs.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

/** Jobs 11 and 12: the game start handed over by message 8, pause and resume, and the exit broadcast. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

	@Test
	public void gameStartsPausesResumesAndExits() throws Exception {
		StandInServers.start();
		Device.prepare(RuntimeEnvironment.getApplication());
		ActivityController<GameActivity> controller = Device.launch(true);
		GameActivity activity = controller.get();
		File zip = new File(Api.getGameDir(activity) + "/myAssets/assets.zip");
		// The expected size comes from the APK asset. The wait ends only when the copy reaches
		// that exact length, so it never truncates a copy that is still being written.
		long size = GameActivity.getAssetsFileSize(activity, "assets.zip");
		Device.waitUntil("assets.zip copied", () -> zip.length() == size, 10000);
		// a resource size that differs from the APK's is reported to the player
		try (RandomAccessFile file = new RandomAccessFile(zip, "rw")) {
			// With size - 1 bytes the copy no longer matches the APK asset, and this triggers the
			// toast and deletion asserted below.
			file.setLength(size - 1);
		}
		// Recording starts here, so the single NativeCrashInit call counted below belongs to
		// message 8 and not to the launch.
		NativeEngine.reset();

		// Message 8 is what moves the activity from loading into the game.
		MainActivity.getIns().getHandler().sendEmptyMessage(8);
		Device.idle();

		assertSame(activity, MainApplication.getApplication().getCurrentActivity());
		assertEquals("遊戲資源異常，請重啟遊戲或檢查優化軟件是否將資源刪除!", ShadowToast.getTextOfLatestToast());
		assertFalse(zip.exists());
		assertNotNull(Device.service(AlarmService.class));
		assertEquals(1, NativeEngine.calls("NativeCrashInit").size());
		assertTrue(NativeEngine.last("NativeUpdateSDKInfo").args[0].toString().startsWith("{\"uid\":"));
		String gameDir = Api.getGameDir(activity);
		assertEquals(gameDir + "/myAssets/assets.zip", NativeEngine.last("NativeSetAppInfo").args[0]);
		assertEquals(gameDir, NativeEngine.last("NativeSetAppInfo").args[1]);
		ViewGroup main = activity.findViewById(R.id.main_layout);
		assertNull(activity.findViewById(R.id.ViewFlipper));
		// The GLSurfaceView sits at index 1 of the first child group of main_layout.
		assertTrue(((ViewGroup) main.getChildAt(0)).getChildAt(1) instanceof GameGLSurfaceView);

		controller.pause();
		assertEquals(1, NativeEngine.calls("NativeOnClientPaused").size());
		// The clock advances 3000 ms between pause and resume, and NativeOnClientResumed is
		// expected to receive exactly that 3000 ms.
		ShadowSystemClock.advanceBy(Duration.ofMillis(3000));
		controller.resume();
		assertEquals(3000L, NativeEngine.last("NativeOnClientResumed").args[0]);

		// The exit broadcast alone is enough to make the activity finish.
		activity.sendBroadcast(new Intent("exitgame.action"));
		Device.idle();
		assertTrue(activity.isFinishing());
	}
}
