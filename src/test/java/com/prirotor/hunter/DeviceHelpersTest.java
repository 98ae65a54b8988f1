/*
 * Runs three independent checks on a prepared Robolectric app, with NativeEngine.reset clearing
 * the recorded engine calls before each one. PermissionHelper must ask only for the permissions
 * still missing and report the answer to its PermissionInterface. Phone info gathered in the
 * background must reach Natives.sendPhoneInfo, and memory figures must reach the
 * NativeUpdateMemoryInfo call. A new file in the public Screenshots folder must lead to a share
 * chooser.
 */
package com.prirotor.hunter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.lib.Natives;
import com.prirotor.stubs.Device;
import com.prirotor.stubs.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1-2 (permission rules), 27 (phone info for the engine) and 29 (screenshot watcher). */
@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Device.prepare(app);
		NativeEngine.reset();
	}

	@Test
	public void permissionsAskedOnlyWhenMissingAndAnswerChecked() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<String> answers = new ArrayList<String>();
		PermissionInterface asker = new PermissionInterface() {
			public String[] getPermissions() {
				return new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE };
			}

			public int getPermissionsRequestCode() {
				return 10000;
			}

			public void requestPermissionsSuccess() {
				answers.add("success");
			}

			public void requestPermissionsFail() {
				answers.add("fail");
			}
		};
		// One permission is granted and one denied, so the request has to carry only the denied
		// one.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		PermissionHelper helper = new PermissionHelper(activity, asker);
		helper.requestPermissions();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE }, request.requestedPermissions);
		assertEquals(10000, request.requestCode);
		assertTrue(answers.isEmpty());

		int[] granted = { PackageManager.PERMISSION_GRANTED };
		// A result with a request code other than its own returns false without a callback; with
		// code 10000 it returns true and calls fail for a denial and success for a grant, in that
		// order here.
		assertFalse(helper.requestPermissionsResult(1, request.requestedPermissions, granted));
		assertTrue(helper.requestPermissionsResult(10000, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED }));
		assertTrue(helper.requestPermissionsResult(10000, request.requestedPermissions, granted));
		assertEquals("[fail, success]", answers.toString());

		// Everything already granted: success at once, nothing asked.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		Activity again = Robolectric.buildActivity(Activity.class).setup().get();
		new PermissionHelper(again, asker).requestPermissions();
		assertNull(shadowOf(again).getLastRequestedPermission());
		assertEquals("[fail, success, success]", answers.toString());
	}

	@Test
	public void phoneInfoCarriesStorageFiguresAndMemoryRequestReachesEngine() {
		// 300 and 700 come back as romAvail and sdcardAvail in the string checked below, and the
		// totals there are twice each.
		Device.setFreeMb(300, 700);
		// Emptying sdcardAvail first gives waitUntil something to watch: getPhoneInfo fills it in
		// later, and a non-empty value means the info is ready.
		Configs.sdcardAvail = "";
		MainActivity.getIns().getPhoneInfo(app);
		Device.waitUntil("phone info", () -> !Configs.sdcardAvail.equals(""), 10000);
		Api.gameContx = app;
		String info = Natives.sendPhoneInfo();
		assertTrue(info, info.contains("#sdcardTotal=1400#sdcardAvail=700#romTotal=600#romAvail=300#"));

		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		// 512 * 1024 * 1024 = 536870912 bytes are expected to reach the engine as 512, so
		// available memory is reported in MiB.
		memory.availMem = 512L * 1024 * 1024;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
		Natives.RequestClientMemoryInfo();
		NativeEngine.Call call = NativeEngine.last("NativeUpdateMemoryInfo");
		// The three arguments are total memory as PhoneInfo reports it, available memory in MiB,
		// and the VM's maximum heap shifted right by 20, bytes to MiB (268435456 bytes gives 256).
		assertEquals((int) PhoneInfo.getTotalMemory(app), call.args[0]);
		assertEquals(512, call.args[1]);
		assertEquals((int) (Runtime.getRuntime().maxMemory() >> 20), call.args[2]);
	}

	@Test
	public void newScreenshotIsShared() throws Exception {
		File dir = new File(android.os.Environment.getExternalStoragePublicDirectory(
				android.os.Environment.DIRECTORY_PICTURES), "Screenshots");
		// The folder exists before GameActivOnCreate runs, so the watcher has a directory in place
		// before the file appears.
		dir.mkdirs();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Api.gameContx = activity;
		SDKRelated.getInst().GameActivOnCreate(activity);
		// Creating the file only after GameActivOnCreate is what makes it a new screenshot; the
		// wait below gives the watcher up to 20 seconds to react.
		new File(dir, "shot1.png").createNewFile();

		Device.waitUntil("the share sheet", () -> shadowOf(activity).peekNextStartedActivity() != null, 20000);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The share comes wrapped in a chooser, so the ACTION_SEND intent is read from
		// EXTRA_INTENT and must point at the new file through a file Uri.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(new File(dir, "shot1.png")), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
