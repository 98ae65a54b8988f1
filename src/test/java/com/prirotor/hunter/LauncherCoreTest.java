/*
 * Unit checks of helpers in the launcher core: posting stored user actions, comparing version
 * names and recognising IP addresses. The posting test accepts the HTTP connection on its own
 * loopback socket only after the call has returned, so a call that blocked its caller would stall
 * the test. The version test stores an older version in preferences and gives the package a newer
 * versionName.
 */
package com.prirotor.hunter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.util.PreferenceUtil;
import com.prirotor.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The launcher core's helpers: the user-action post (job 19), the game version the logs and notice carry, the host check. */
@RunWith(RobolectricTestRunner.class)
public class LauncherCoreTest {

	/**
	 * Robolectric's application for this test, shared by all three tests.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void userActionsPostWithoutHoldingTheCaller() throws Exception {
		Device.prepare(app);
		// Port 0 lets the system choose a free port. With a backlog of 1, the one client
		// connection waits in the queue until accept.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Configs.setUserActionUrl("http://127.0.0.1:" + server.getLocalPort() + "/log/action");
			UserAction.IF_POST_USER_ACTION = true;
			UserAction.addUserAction(app, "uid19", "3");
			// This must return without waiting for a reply. The server has not yet called accept,
			// so a blocking post would never reach the accept line.
			UserAction.postUserActionToServer(app);
			// the server answers only once the call has returned
			try (Socket client = server.accept()) {
				client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
				// The default "x" tells a missing key apart from one that was cleared to "" after
				// the send.
				Device.waitUntil("the stored actions sent", () -> PreferenceUtil.getDefaultSharedPreferences(app)
						.getString(UserAction.USER_ACTION_KEY, "x").isEmpty(), 10000);
			}
		}
	}

	@Test
	public void versionsCompareByTheirParts() {
		// versionName 1.1.0 is compared against 1.0.10 part by part: 1 = 1, then 1 > 0. So 1.1.0
		// is the newer version and no restart is needed.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1.0";
		PreferenceUtil.getDefaultEditor(app).putString("currentversion", "1.0.10").putString("tempversion", "1.0.10").commit();
		assertEquals("1.1.0", HunterUtil.getCurrentVersion(app));
		assertFalse(HunterUtil.isNeedRestartApp(app));
	}

	@Test
	public void hostWithoutDotIsNoAddress() {
		// A bare host name such as localhost has no dot and so does not count as an IP address.
		assertFalse(HunterUtil.isIPAddress("localhost"));
	}
}
