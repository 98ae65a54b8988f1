/*
 * Follows the push path from a boot broadcast to the close of the push service. A boot broadcast
 * schedules a repeating alarm, and firing it makes AlarmService poll the push server of the
 * StandInServers. The server answers with whatever was last put in push/reply.txt. The first reply
 * shows a notification and stores new times. The second reply closes the push, which stops the
 * service and cancels the alarm. Further tests check that AlarmAction frames a request by its byte
 * length and waits for a reply body that arrives late, and that writing the id file leaves no open
 * descriptor.
 */
package com.prirotor.hunter.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.Configs;
import com.prirotor.hunter.update.util.PreferenceUtil;
import com.prirotor.stubs.Device;
import com.prirotor.stubs.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/** Job 15: boot alarm, push polls against the stand-in push server, settings, notification, close. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		StandInServers.start();
		StandInServers.reset();
		Device.prepare(app);
		// Cleared so no earlier test's context is left in this static.
		Api.gameContx = null;
		// Nothing has read the push addresses yet: AlarmService reads them from configs.xml.
		Configs.setPushurl("");
		Configs.setPuship("");
	}

	@After
	public void tearDown() {
		StandInServers.reset();
	}

	@Test
	public void pollShowsPushChangesSettingsThenCloses() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class));
		SharedPreferences prefs = PreferenceUtil.getDefaultSharedPreferences(app);
		// The first reply asks for a push now with requestTime 30 and pushTime 60. Its escaped
		// pushMsg must reach the notification as the text asserted below.
		StandInServers.put("push/reply.txt", "{\"isPushNow\":1,\"isClosePush\":0,\"requestTime\":30,\"pushTime\":60,"
				+ "\"pushMsg\":\"\\u65b0\\u6d3b\\u52d5\",\"title\":\"Hunter\",\"Id\":7,\"ispushingame\":0}\n");

		// The boot broadcast is what schedules the first alarm, at 720 minutes: 720 × 60 × 1000 =
		// 43,200,000 ms.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Device.waitUntil("the repeating alarm", () -> alarms.peekNextScheduledAlarm() != null, 5000);
		assertEquals(720 * 60 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());

		// Firing the scheduled alarm is what runs a poll.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Device.waitUntil("the push notification and settings", () -> !notifications.getAllNotifications().isEmpty()
				&& prefs.getInt("modifyRequestTime", 0) == 30, 10000);
		// The push address was emptied in setUp, so this value shows it was read from configs.xml
		// during the poll.
		assertEquals("127.0.0.1:18090", Configs.getPushurl());
		// No notification has been shown yet, so the first poll sends an empty showIds.
		assertTrue(StandInServers.received("push").get(0).contains("\"showIds\":\"\""));
		Notification shown = notifications.getAllNotifications().get(0);
		assertEquals("新活動", shown.tickerText.toString());
		assertEquals(60, prefs.getInt("modifyPushTime", 0));
		assertEquals("新活動", prefs.getString("modifyPushMessage", ""));
		// The alarm now repeats at the new request time.
		assertEquals(30 * 60 * 1000L, alarms.peekNextScheduledAlarm().getIntervalMs());

		// The second reply sets isClosePush to 1.
		StandInServers.put("push/reply.txt", "{\"isPushNow\":0,\"isClosePush\":1,\"requestTime\":30,\"pushTime\":0,"
				+ "\"pushMsg\":\"\",\"title\":\"\",\"Id\":0,\"ispushingame\":0}\n");
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Device.waitUntil("the push service to stop", () -> !prefs.getBoolean("IsStartService", true)
				&& Device.service(AlarmService.class) == null, 10000);
		List<String> requests = StandInServers.received("push");
		// The second poll reports the notification shown since the first.
		assertTrue(requests.get(requests.size() - 1).contains("\"showIds\":\"|7\""));
		// Closing the push also removes the repeating alarm.
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void framesCountBytesAndWaitForTheWholeReply() throws Exception {
		// A Chinese account name: the frame's length must count its bytes for the server to read it.
		String data = "{\"secondAccount\":\"獵人\"}";
		assertTrue(AlarmAction.getResponseInfo(app, data, "127.0.0.1:18090").startsWith("{"));
		// The server must get back exactly the text that was sent, with nothing cut or added.
		assertEquals(data, StandInServers.received("push").get(0));
		// A reply whose body arrives a moment after its length.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					new DataInputStream(s.getInputStream()).readFully(new byte[9]);
					DataOutputStream out = new DataOutputStream(s.getOutputStream());
					// The 4-byte length 8 is flushed alone, and the 8-byte body {"Id":2} follows
					// 300 ms later. A single read would return the body short, so getResponseInfo
					// must keep reading until all 8 bytes have arrived.
					out.writeInt(8);
					out.flush();
					Thread.sleep(300);
					out.write("{\"Id\":2}".getBytes());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			assertEquals("{\"Id\":2}", AlarmAction.getResponseInfo(app, "{}", "127.0.0.1:" + server.getLocalPort()));
		}
	}

	@Test
	public void writingIdsClosesTheFile() throws Exception {
		File file = new File(app.getFilesDir(), "ids.dat");
		ObjectSerializable.writeExtraIdObject(7, file);
		// /proc/self/fd lists the JVM's open descriptors. None may point at ids.dat once the write
		// has returned.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(file.getCanonicalPath(), fd.getCanonicalPath());
	}
}
