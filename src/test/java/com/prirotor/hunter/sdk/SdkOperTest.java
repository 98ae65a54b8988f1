/*
 * Exercises SDKOper and SDKRelated on a GameActivity: SDK init and login, the commands the game
 * sends through Natives.showLoadingView, Google billing, and the quit asked by the back key. setUp
 * resets the SDK flags and GoogleListener's static instance, then resets NativeEngine, so each
 * test sees only its own native calls. Most checks read the JSON passed to the last
 * NativeUpdateSDKInfo call, and lastSdkInfo waits until that JSON carries the expected cmd.
 * Platform choice and role data go through the shared preferences, which the asserts read
 * directly.
 */
package com.prirotor.hunter.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.prirotor.hunter.GameActivity;
import com.prirotor.hunter.MainApplication;
import com.prirotor.hunter.SDKRelated;
import com.prirotor.hunter.facebook.R;
import com.prirotor.hunter.game.GameUserInfo;
import com.prirotor.hunter.sdk.util.IabHelper;
import com.prirotor.hunter.sdk.util.Purchase;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.util.NetworkUtil;
import com.prirotor.hunter.update.util.PreferenceUtil;
import com.prirotor.lib.Natives;
import com.prirotor.stubs.Device;
import com.prirotor.stubs.NativeEngine;
import com.prirotor.stubs.StandInServers;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

/** Jobs 10 (SDK init and login), 21 (Lua commands), 28 (billing) and 12's back-key quit. */
@RunWith(RobolectricTestRunner.class)
public class SdkOperTest {

	private GameActivity activity;

	@Before
	public void setUp() throws Exception {
		StandInServers.start();
		Device.prepare(RuntimeEnvironment.getApplication());
		MainApplication.getApplication().setCurrentActivity(null);
		// Both flags are static on the SDKRelated singleton, so a login from an earlier test would
		// otherwise carry over.
		SDKRelated.getInst().setInitCompleted(false);
		SDKRelated.getInst().setLogined(false);
		// GoogleListener keeps the billing helper of its first use; start from this run's helper.
		Field listener = GoogleListener.class.getDeclaredField("sInstance");
		listener.setAccessible(true);
		listener.set(null, null);
		NativeEngine.reset();
	}

	/**
	 * Waits until the last NativeUpdateSDKInfo call names the wanted command, for example
	 * "cmd":509, and then parses that same last call. A call that lands between the two reads
	 * would be the one returned.
	 */
	private JSONObject lastSdkInfo(String what, int cmd) throws Exception {
		Device.waitUntil(what, () -> {
			NativeEngine.Call call = NativeEngine.last("NativeUpdateSDKInfo");
			return call != null && ((String) call.args[0]).contains("\"cmd\":" + cmd);
		}, 10000);
		return new JSONObject((String) NativeEngine.last("NativeUpdateSDKInfo").args[0]);
	}

	@Test
	public void loginThroughFirstButtonStartsTheGameWithTheAccount() throws Exception {
		activity = Device.launch(true).get();
		// SDK init and the login buttons each get up to 60 s.
		Device.waitUntil("SDK init", () -> SDKRelated.getInst().isInitCompleted(), 60000);
		View btn1 = activity.findViewById(R.id.btn1);
		Device.waitUntil("the login buttons", btn1::isShown, 60000);
		assertTrue(SDKRelated.getInst().isLogging());

		// A tap on the loading screen while logging in opens the login again.
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		top.topActivity = activity.getComponentName();
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(Collections.singletonList(top));
		View screen = activity.findViewById(R.id.main_layout);
		// In MotionEvent.obtain, action 0 is ACTION_DOWN and action 1 is ACTION_UP. Here both fall
		// at (10, 10), 10 ms apart, which makes one tap.
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, 10, 10, 0));
		screen.dispatchTouchEvent(MotionEvent.obtain(0, 10, 1, 10, 10, 0));
		Device.idle();
		assertEquals("點擊可重新打開登陸框", ShadowToast.getTextOfLatestToast());

		btn1.performClick();
		Device.waitUntil("the game view", () -> !NativeEngine.calls("NativeSetAppInfo").isEmpty(), 30000);
		JSONObject info = new JSONObject((String) NativeEngine.last("NativeUpdateSDKInfo").args[0]);
		// The first button logs in on platform 5, so the uid starts with "5_" and the platform
		// stored is 5.
		assertTrue(info.getString("uid").startsWith("5_"));
		assertEquals(SDKOper.getInst().getUid(), info.getString("uid"));
		assertEquals(SDKOper.getInst().getSid(), info.getString("sid"));
		assertFalse(info.getString("sid").isEmpty());
		assertEquals(5, PreferenceUtil.getDefaultSharedPreferences(activity).getInt(Api.CURRENT_PLATFORM, 0));
		assertTrue(SDKRelated.getInst().isLogined());
		assertFalse(SDKRelated.getInst().isLogging());
		assertFalse(btn1.isShown());
		// The login log (mark 2) reaches the user action URL.
		Device.waitUntil("the login log", () -> StandInServers.received("/log/action").stream()
				.anyMatch(body -> body.startsWith("HunterUserLog|2|")), 10000);
	}

	@Test
	public void luaCommandsReachWhatTheyCall() throws Exception {
		// The commands need only the activity and SDK init; platform 4 was chosen on an earlier run.
		PreferenceUtil.getDefaultEditor(RuntimeEnvironment.getApplication()).putInt(Api.CURRENT_PLATFORM, 4).commit();
		activity = Robolectric.buildActivity(GameActivity.class).create().get();
		SDKRelated.getInst().init(activity);
		Device.waitUntil("SDK init", () -> SDKRelated.getInst().isInitCompleted(), 10000);

		// 3: pay; the billing stand-in answers unpaid, so the engine gets the pay-fail log.
		Natives.showLoadingView(3, "gem60;order1", null);
		JSONObject fail = lastSdkInfo("the pay-fail log", 509);
		assertEquals(1, fail.getInt("logType"));
		// An unpaid answer from billing comes back as log type 1 with IABHELPER_USER_CANCELLED as
		// errCode.
		assertEquals(IabHelper.IABHELPER_USER_CANCELLED, fail.getInt("errCode"));

		// 25: role info.
		Natives.showLoadingView(25, "s1;Hero;30;9001", null);
		Device.idle();
		assertEquals("s1", GameUserInfo.getIns().getServerId());
		assertEquals("Hero", GameUserInfo.getIns().getUsername());
		assertEquals("9001", GameUserInfo.getIns().getUserId());

		// 32: role id saved, then the owned purchase is consumed and its receipt goes to the engine.
		String json = "{\"orderId\":\"GPA.1\",\"productId\":\"gem60\",\"purchaseState\":0}";
		// The purchase is added as owned before command 32, so the consume that follows has
		// something to report.
		SDKOper.getInst().mHelper.addOwnedPurchase(new Purchase("inapp", json, "c2ln"));
		Natives.showLoadingView(32, "r77", null);
		JSONObject receipt = lastSdkInfo("the receipt", 508);
		// The receipt is the signature, then ";", then the purchase JSON in Base64 without line
		// breaks.
		assertEquals("c2ln;" + Base64.encodeToString(json.getBytes(), Base64.NO_WRAP), receipt.getString("receiptData"));
		Device.waitUntil("the role id", () -> "r77".equals(Api.getRoleId(activity)), 5000);

		// 30: relogin signs in again and hands the new session to the engine.
		String sid = SDKOper.getInst().getSid();
		Natives.showLoadingView(30, null, null);
		// The relogin command type comes from SDKOper itself, and the new session must carry a
		// different sid.
		JSONObject relogin = lastSdkInfo("the relogin info", SDKOper.getInst().getReloginCmdType());
		assertNotEquals(sid, relogin.getString("sid"));
		assertTrue(relogin.getString("uid").startsWith("4_"));

		// 33: uid; 34: patch flag cleared.
		SharedPreferences prefs = PreferenceUtil.getDefaultSharedPreferences(activity);
		// A non-zero version is stored first, so command 34's reset to "0" can be seen.
		prefs.edit().putString(Api.CURRENTVERSION, "1.0.5").commit();
		Natives.showLoadingView(33, "u42", null);
		Natives.showLoadingView(34, null, null);
		// 508: push data; 509: push uid with the role data reset.
		Natives.showLoadingView(508, "true;100;r1;a1;x;c", null);
		Device.idle();
		assertEquals("u42", SDKOper.getInst().getUid());
		assertEquals("0", prefs.getString(Api.CURRENTVERSION, ""));
		assertEquals("r1", prefs.getString("OldRoleId", ""));
		assertEquals("c", prefs.getString("OldClientExtraInfo", ""));
		// With "a2" and "true", the account is stored and the old role id is cleared to "". The
		// default "?" tells a cleared value apart from a missing one.
		Natives.showLoadingView(509, "a2", "true");
		Device.idle();
		assertEquals("a2", prefs.getString("OldAccount", ""));
		assertEquals("", prefs.getString("OldRoleId", "?"));

		// 530: a running process matching one of the names -> cmd 500.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = "com.helper.tool";
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(process));
		// The running process name com.helper.tool contains "helper", so cmd 500 reports that
		// matched name under helloman.
		Natives.showLoadingView(530, "nothing;helper", null);
		assertEquals("helper", lastSdkInfo("the process match", 500).getString("helloman"));

		// 531: network type -> cmd 501.
		Natives.showLoadingView(531, null, null);
		assertEquals(NetworkUtil.getNetType(activity), lastSdkInfo("the network type", 501).getString("ExInfo"));
	}

	@Test
	public void backKeyAsksThenQuits() {
		activity = Device.launch(true).get();
		// onKeyDown returns true for the back key, and the first press only opens the dialog.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button closes the dialog and keeps the game running. In the second round
		// the positive button finishes the activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Device.idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.idle();
		assertTrue(activity.isFinishing());
	}
}
