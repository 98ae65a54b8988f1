/*
 * Checks how GameActivity starts up under Robolectric, both when permission is granted and when it
 * is refused. setUp starts the StandInServers, prepares the device and clears MainApplication's
 * current activity, so each test begins from the same static state. The granted test first writes
 * a configs.xml into the game dir, then launches the activity. It checks the layout and the values
 * read from config, and then follows the ViewFlipper from the splash logo at child 3 to child 2
 * once MainActivity.loading_finish_flag is set. The refused test answers two permission requests
 * with a refusal and drives the dialog that follows each one.
 */
package com.prirotor.hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.prirotor.hunter.facebook.R;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.stubs.Device;
import com.prirotor.stubs.StandInServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;

/** Jobs 1 and 2: the start through GameActivity and MainApplication, and a refused permission. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityStartTest {

	@Before
	public void setUp() {
		StandInServers.start();
		Device.prepare(RuntimeEnvironment.getApplication());
		// The current activity lives on the application singleton, which outlives a single test,
		// so it is cleared before each launch.
		MainApplication.getApplication().setCurrentActivity(null);
	}

	@Test
	public void grantedStartShowsLoadingScreenReadsConfigsAndShowsLogos() throws Exception {
		// The game dir's assets/ copy of configs.xml wins over the APK asset.
		String gameDir = Api.getGameDir(RuntimeEnvironment.getApplication());
		new File(gameDir, "assets").mkdirs();
		try (FileWriter w = new FileWriter(new File(gameDir, "assets/configs.xml"))) {
			w.write("<?xml version=\"1.0\" encoding=\"utf-8\"?><config><channelid>fromgamedir</channelid></config>");
		}
		// The channel id is emptied so the check further down can only pass if the launch read the
		// game dir's file.
		Configs.setChannelid("");

		// The argument true answers the permission request with a grant, as the test name implies.
		GameActivity activity = Device.launch(true).get();

		assertNotNull(activity.findViewById(R.id.main_layout));
		ViewFlipper flipper = activity.findViewById(R.id.ViewFlipper);
		assertNotNull(flipper);
		assertEquals("fromgamedir", Configs.getChannelid());
		// patchConf.xml is always read last and gives the update URL.
		assertEquals(Configs.getsPatchUrllink(), Configs.getUpdateURL());

		// The order matters: child 3 (logo) must come up first, then child 2 once the logos end.
		Device.waitUntil("a splash logo", () -> flipper.getDisplayedChild() == 3, 5000);
		assertNotNull(((ImageView) activity.findViewById(R.id.img_logo_white)).getDrawable());
		Device.waitUntil("the logos to end", () -> MainActivity.loading_finish_flag, 20000);
		assertEquals(2, flipper.getDisplayedChild());
		Device.waitUntil("phone info", () -> Configs.cpuNumCores > 0 && Configs.memTotal > 0, 5000);
	}

	@Test
	public void refusedPermissionAsksAgainOrClosesTheGame() {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class);
		GameActivity activity = controller.create().get();
		// The first request object is kept so assertNotSame can later prove that the positive
		// button made a fresh request.
		Object firstRequest = shadowOf(activity).getLastRequestedPermission();
		Device.answerPermissions(activity, false);
		Device.idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		assertEquals("權限獲取申請", shadowOf(dialog).getTitle().toString());
		assertEquals("重新授權", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		// A new request was made and the activity stays alive, so the first refusal never closes
		// the game.
		assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());
		assertFalse(activity.isFinishing());

		// A second refusal gives a dialog whose neutral button closes the game, and clicking it
		// finishes the activity.
		Device.answerPermissions(activity, false);
		Device.idle();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("關閉遊戲", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Device.idle();
		assertTrue(activity.isFinishing());
	}
}
