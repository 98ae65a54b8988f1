package com.prirotor.hunter.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.prirotor.hunter.GameActivity;
import com.prirotor.hunter.HunterUtil;
import com.prirotor.hunter.MainActivity;
import com.prirotor.hunter.MainApplication;
import com.prirotor.hunter.SDKRelated;
import com.prirotor.hunter.facebook.R;
import com.prirotor.hunter.update.pojo.SoftwareInfo;
import com.prirotor.hunter.update.util.AndroidSaxXml;
import com.prirotor.hunter.update.util.PreferenceUtil;
import com.prirotor.hunter.update.util.PullXmlParser;
import com.prirotor.stubs.Device;
import com.prirotor.stubs.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Jobs 5, 6, 7 and 9: the update check, patch, new APK and notice of a start, against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

	/**
	 * In the retry test below, the 1.0 segment becomes 9.9, the testversion that patchConf.xml
	 * names there.
	 */
	private static final String CONF = "http/update/1.0/101/1.0.0/NewVersion.conf";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> answers = new ArrayList<>();

	@Before
	public void setUp() {
		StandInServers.start();
		// The servers keep running between tests, but their answers go back to the defaults here.
		// tearDown does the same, so a put in one test never leaks into the next.
		StandInServers.reset();
		Device.prepare(app);
		// Both values are static and may still be set by an earlier launch.
		MainApplication.getApplication().setCurrentActivity(null);
		SDKRelated.ISDISPLAYNOTICE = false;
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(((SoftwareInfo) intent.getSerializableExtra("software")).getInfo());
			}
		}, new IntentFilter("update.data.check"));
	}

	@After
	public void tearDown() {
		StandInServers.reset();
	}

	@Test
	public void upToDateClientGoesOnToInitialise() {
		GameActivity activity = Device.launch(true).get();

		Device.waitUntil("the update answer", () -> answers.contains("已经是最新版本"), 30000);
		assertEquals("1.0.0", version("currentversion"));
		// skconf.xml was fetched and parsed: patches come from its CDN address.
		assertEquals("http://127.0.0.1:18080/patch/", Configs.getsCdnUrl());
		TextView info = activity.findViewById(R.id.textView_updateinfo);
		Device.waitUntil("initialising", () -> info.getText().toString().startsWith("正在初始化資源包")
				|| info.getText().toString().equals("初始化成功."), 10000);
	}

	@Test
	public void patchIsDownloadedUnzippedAndBecomesTheVersion() {
		long size = new File("stubs/data/http/patch/patch_1.0.1.zip").length();
		// The line gives name, code, and the download URL with the file's byte size after #. Here
		// code=1 leads to the patch path; code=2 below leads to the APK path.
		StandInServers.put(CONF, "name=1.0.1;code=1;http://127.0.0.1:18080/patch/patch_1.0.1.zip#" + size);
		GameActivity activity = Device.launch(true).get();

		Device.waitUntil("the patched version", () -> "1.0.1".equals(version("currentversion")), 40000);
		assertTrue(answers.contains("开始下載更新"));
		// A patch puts scripts under the data dir and res files under the game dir. The update dir
		// is then removed.
		assertTrue(new File(activity.getApplicationInfo().dataDir, "assets/scripts/version.lua").exists());
		assertTrue(new File(Api.getGameDir(activity), "assets/res/patch_1.0.1.txt").exists());
		assertFalse(new File(Api.getUpdateDir(activity)).exists());
	}

	@Test
	public void newApkIsOfferedDownloadedAndInstalled() throws Exception {
		byte[] apk = Files.readAllBytes(new File("stubs/data/http/apk/hunter_1.0.1.apk").toPath());
		StandInServers.put(CONF, "name=1.0.1;code=2;http://127.0.0.1:18080/apk/hunter_1.0.1.apk#" + apk.length);
		GameActivity activity = Device.launch(true).get();

		// The dialogs come in order: confirming the first starts the download, confirming the
		// second starts the installer.
		click(waitForDialog("发现新版本，是否立即更新？"), DialogInterface.BUTTON_POSITIVE);
		click(waitForDialog("已下載完成，是否立刻安装？"), DialogInterface.BUTTON_POSITIVE);
		assertArrayEquals(apk, Files.readAllBytes(new File(Api.getUpdateDir(activity), "1.0.1.apk").toPath()));
		Intent install = shadowOf(activity).getNextStartedActivity();
		// Activities started earlier are skipped until the ACTION_VIEW intent turns up.
		while (!Intent.ACTION_VIEW.equals(install.getAction())) {
			install = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("/update/1.0.1.apk"));
	}

	@Test
	public void missingThenBrokenUpdateFileShowsRetryDialogs() throws Exception {
		// The game dir's patchConf.xml names a release the server has no files for.
		File assets = new File(Api.getGameDir(app), "assets");
		assets.mkdirs();
		Files.write(new File(assets, "patchConf.xml").toPath(), ("<config><link>http://127.0.0.1:18080/update/</link>"
				+ "<testversion>9.9</testversion></config>").getBytes("UTF-8"));
		Device.launch(true);

		AlertDialog missing = waitForDialog("检查版本更新失败，请确认网络环境是否正常");
		assertEquals("退出遊戲", missing.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		// The retry finds a file cut short.
		StandInServers.put("http/update/9.9/101/1.0.0/NewVersion.conf", "name=1.0.1");
		click(missing, DialogInterface.BUTTON_POSITIVE);
		Device.waitUntil("the broken-file dialog", () -> dialogTitled("更細提示") != null, 30000);
		assertEquals("更新重試", dialogTitled("更細提示").getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void noticeInItsWindowIsShownOnce() throws Exception {
		Device.launch(true);

		String text = "歡迎回到遊戲！伺服器維護時間：每週二 06:00-08:00。";
		waitForDialog(text);
		// A second message 10 to MainActivity's handler must not add another dialog with the same
		// text.
		MainActivity.getIns().getHandler().sendEmptyMessage(10);
		Device.idle();
		int shown = 0;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			shown += dialog instanceof AlertDialog && text.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage())) ? 1 : 0;
		}
		assertEquals(1, shown);
		// Windows that have ended or not begun give no notice.
		String outside = "{\"Android\":{\"1.0.0\":["
				+ "{\"date-from\":\"2001-01-01 00:00\",\"date-end\":\"2001-12-31 00:00\",\"notice\":\"old\"},"
				+ "{\"date-from\":\"2098-01-01 00:00\",\"date-end\":\"2099-01-01 00:00\",\"notice\":\"later\"}]}}";
		// parseSKNotice reads the Android entries for version 1.0.0 and gives "" when no window is
		// open.
		assertEquals("", HunterUtil.parseSKNotice(app, outside));
	}

	private String version(String key) {
		return PreferenceUtil.getDefaultSharedPreferences(app).getString(key, "");
	}

	/**
	 * Polls for up to 40 s for a showing AlertDialog whose message matches exactly. The
	 * one-element array carries the match out of the lambda, which can only capture effectively
	 * final locals.
	 */
	private static AlertDialog waitForDialog(String message) {
		AlertDialog[] found = new AlertDialog[1];
		Device.waitUntil("the dialog " + message, () -> {
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog instanceof AlertDialog && dialog.isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
					found[0] = (AlertDialog) dialog;
					return true;
				}
			}
			return false;
		}, 40000);
		return found[0];
	}

	/**
	 * Looks once and gives null when no showing dialog has that title; callers wrap it in
	 * Device.waitUntil.
	 */
	private static AlertDialog dialogTitled(String title) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling afterwards lets the click handler, the work it posts and the services it starts
		// run before the next check.
		Device.idle();
	}

	@Test
	public void settingsParsersTakeSpacedNumbersSplitTextAndSpacedSdkids() throws Exception {
		// Each value is set to -1 first, so the asserted 0, 0 and 1 can only come from the parse.
		Configs.setIsToNetAPN(-1);
		Configs.setCheckcmapn(-1);
		Configs.setCheckPatch(-1);
		// Numbers padded with spaces or newlines must still parse, and &amp; must come back as a
		// plain &.
		AndroidSaxXml.readXML(new ByteArrayInputStream(("<config><istonetapn>\n0\n</istonetapn><checkcmapn> 0 </checkcmapn>"
				+ "<checkpatch> 1 </checkpatch><alipayurl>http://127.0.0.1:18080/pay?a=1&amp;b=2</alipayurl></config>").getBytes("UTF-8")));
		assertEquals(0, Configs.getIsToNetAPN());
		assertEquals(0, Configs.getCheckcmapn());
		assertEquals(1, Configs.getCheckPatch());
		assertEquals("http://127.0.0.1:18080/pay?a=1&b=2", Configs.getAlipayUrl());
		// skconf.xml: the switch names this sdkid after a comma and a space; later tags still apply.
		Configs.setSdkid(101);
		Configs.setsServerPlatform("android");
		Configs.setsCdnUrl("");
		Configs.setsExtVulue("");
		PullXmlParser.getXmlParser().startParserPatchConf("<skconf><platform name=\"android\"><cdnhttps switch=\"on\" "
				+ "url=\"http://127.0.0.1:18080/patch/\" sdkid=\"100, 101\"/><ext value=\"0\"/></platform></skconf>", false);
		assertEquals("http://127.0.0.1:18080/patch/", Configs.getsCdnUrl());
		assertEquals("0", Configs.getsExtVulue());
	}
}
