/*
 * Raises a native crash through Natives.nativeCrashed and follows its log. First the device log
 * must be saved to crash/javaException.txt in the game dir. Then a report must reach the
 * /log/native path of the StandInServers. Configs.xml is read first and GameUserInfo is given a
 * server and role, and the asserts look for those values in the report header. A marker line is
 * written with Log.e before the crash, so both the file and the report can be searched for it.
 */
package com.prirotor.hunter;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.Log;

import com.prirotor.hunter.crash.CrashHandler;
import com.prirotor.hunter.game.GameUserInfo;
import com.prirotor.hunter.update.util.AndroidSaxXml;
import com.prirotor.lib.Natives;
import com.prirotor.stubs.Device;
import com.prirotor.stubs.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Jobs 18 and 19: a native crash saves the device log (logcat) to crash/javaException.txt and sends
 * it with MyLog's header.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCrashLogTest {

	@Test
	public void nativeCrashSavesTheDeviceLogAndSendsItWithThePlayer() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandInServers.start();
		// The servers are started once for the whole JVM, so reset drops bodies received from
		// earlier tests and lets get(0) below be this test's report.
		StandInServers.reset();
		Device.prepare(app);
		// Reads configs.xml from the APK assets so the log URLs used by the report are set.
		AndroidSaxXml.readXML(app.getAssets().open("configs.xml"));
		GameUserInfo.getIns().setServerId("s9");
		GameUserInfo.getIns().setUsername("hero");
		// The marker line goes into the device log, and both the tag and the text must later
		// appear in the saved file.
		Log.e("NativeCrashLogTest", "engine went down here");
		File saved = new File(MainApplication.getApplication().getGameDir(), "crash/javaException.txt");
		// The old file is deleted so the wait can only succeed on a file written by this crash.
		saved.delete();

		CrashHandler.getInstance();
		Natives.nativeCrashed("/data/crash/1.dmp");
		Device.waitUntil("the crash log", () -> read(saved).contains("engine went down here"), 20000);
		assertTrue(read(saved).contains("NativeCrashLogTest"));

		// The report sent to the native log URL has the header of kind 2: app, device, server, role.
		Device.waitUntil("the crash report", () -> !StandInServers.received("/log/native").isEmpty(), 20000);
		String report = StandInServers.received("/log/native").get(0);
		assertTrue(report, report.contains("package:" + app.getPackageName()));
		assertTrue(report, report.contains("server:s9") && report.contains("role:hero"));
		assertTrue(report, report.contains("engine went down here"));
	}

	/**
	 * Returns "" for a missing or unreadable file, so the polling lambdas can run before the file
	 * exists without throwing.
	 */
	private static String read(File file) {
		try {
			return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
		} catch (Exception e) {
			return "";
		}
	}
}
