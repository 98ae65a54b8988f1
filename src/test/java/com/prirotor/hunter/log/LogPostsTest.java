/*
 * Checks the log posts the StandInServers receive at /log/action and /log/native from the logging
 * services and handlers: PostUserMsgService, LogService, JavaExceptionHandler, NewUserLog,
 * RoleCreateLog and UserAction. setUp reads configs.xml for the log URLs and puts UserAction's and
 * LogService's static fields into a known state. setUp and tearDown both reset the received
 * bodies, so counts only see this test's posts. The helpers posts, count, matching and flags all
 * read the received list or the shared preferences afresh on each call, so they can be polled
 * inside Device.waitUntil.
 */
package com.prirotor.hunter.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import com.prirotor.hunter.PostUserMsgService;
import com.prirotor.hunter.UserAction;
import com.prirotor.hunter.crash.JavaExceptionHandler;
import com.prirotor.hunter.update.util.AndroidSaxXml;
import com.prirotor.hunter.update.util.PreferenceUtil;
import com.prirotor.stubs.Device;
import com.prirotor.stubs.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;

/** Jobs 13, 14, 17 and 19: the logs the services and handlers post to the stand-in log server. */
@RunWith(RobolectricTestRunner.class)
public class LogPostsTest {

	/**
	 * The path of the user action URL, where every record examined here arrives.
	 */
	private static final String ACTIONS = "/log/action";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		StandInServers.start();
		StandInServers.reset();
		Device.prepare(app);
		AndroidSaxXml.readXML(app.getAssets().open("configs.xml"));
		// These statics outlive a single test, so they are set again before each test to give the
		// same starting point.
		UserAction.USER_ACTIONS = "";
		UserAction.IF_POST_USER_ACTION = true;
		LogService.destroy_flag = true;
	}

	@After
	public void tearDown() {
		StandInServers.reset();
	}

	@Test
	public void postUserMsgServicePostsDeviceRecordOnceAndStartRecordEachRun() {
		// Started as MainActivity.postUserMsg starts it; the service stops itself.
		app.startService(new Intent(app, PostUserMsgService.class));
		// The first run must post exactly one start record and then stop itself, which shows as no
		// running PostUserMsgService.
		Device.waitUntil("the first run's records", () -> count("HunterStartLog|8|") == 1
				&& Device.service(PostUserMsgService.class) == null, 10000);

		app.startService(new Intent(app, PostUserMsgService.class));
		Device.waitUntil("the second run's start record", () -> count("HunterStartLog|8|") == 2, 10000);
		// A second run adds a start record but no second device record, so HunterUserLog|1| stays
		// at one.
		assertEquals(1, count("HunterUserLog|1|"));
	}

	@Test
	public void logServicePostsActionsWithEndMarkThenRoleLogAndEndsTheProcess() {
		UserAction.addUserAction(app, "uid14", "3");
		ServiceController<LogService> service = Robolectric.buildService(LogService.class).create();
		// The post must end with action 3 for uid14, a run of digits, the end mark -1 and more
		// digits, for example ...|uid14|3|<digits>|-1|<digits>. After the post the stored actions
		// must read "".
		Device.waitUntil("the actions", () -> matching(".*\\|uid14\\|3\\|\\d+\\|-1\\|\\d+") == 1
				&& PreferenceUtil.getDefaultSharedPreferences(app).getString(UserAction.USER_ACTION_KEY, "x").isEmpty(), 10000);
		Device.waitUntil("the role log", () -> count("dynamic_4|") == 1, 10000);

		UserAction.addUserAction(app, "uid14", "5");
		service.destroy();
		// At destroy the post must carry action 3 and then action 5 before the -1 end mark,
		// followed by the process kill.
		Device.waitUntil("the actions at destroy", () -> matching(".*\\|uid14\\|3\\|\\d+\\|5\\|\\d+\\|-1\\|\\d+") == 1, 10000);
		Device.waitUntil("the process to end", () -> ShadowProcess.wasKilled(Process.myPid()), 10000);
	}

	@Test
	public void uncaughtExceptionPostsReportAndRecordThenEndsTheProcess() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> passedOn = new ArrayList<>();
		// On a phone the system's handler ends the app, so the report and record must be sent before it runs.
		boolean[] sentFirst = new boolean[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
			// Checked at the moment the default handler runs: the report and the crash record must
			// already have been received.
			sentFirst[0] = StandInServers.received("/log/native").size() == 1 && count("exception_crash") == 1;
			passedOn.add(e);
		});
		try {
			JavaExceptionHandler.getInstance().init(app);
			// The crash happens on its own thread so the test thread survives it. join waits for
			// that thread to end.
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("job17 crash");
			});
			crashing.start();
			crashing.join();
			Device.waitUntil("the crash report and record", () -> StandInServers.received("/log/native").size() == 1
					&& count("exception_crash") == 1 && ShadowProcess.wasKilled(Process.myPid()), 20000);
			assertTrue(StandInServers.received("/log/native").get(0).contains("job17 crash"));
			// The first action post of the run comes from core_client.
			assertTrue(posts().get(0).startsWith("core_client|"));
			assertEquals("job17 crash", passedOn.get(0).getMessage());
			assertTrue(sentFirst[0]);
		} finally {
			// The default handler is restored in finally, so a failing assert does not leave this
			// test's handler behind for other tests.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void newUserLogPostsMarksTwoFourFiveOnce() {
		// Each mark must post once and set one more of the three flags that flags() counts. After
		// mark 2 set is 1, after 4 it is 2, and after 5 it is 3.
		int[] marks = { 2, 4, 5 };
		for (int i = 0; i < marks.length; i++) {
			int mark = marks[i];
			int set = i + 1;
			NewUserLog.postMsg(app, mark);
			Device.waitUntil("mark " + mark + " and its flag", () -> count("HunterUserLog|" + mark + "|") == 1
					&& flags() == set, 10000);
		}
		// Repeating marks 2, 4 and 5 adds no HunterUserLog post, so the total stays 3. Mark 3
		// posts a user_info|0| record.
		NewUserLog.postMsg(app, 2);
		NewUserLog.postMsg(app, 4);
		NewUserLog.postMsg(app, 5);
		NewUserLog.postMsg(app, 3);
		Device.waitUntil("mark 3", () -> count("user_info|0|") == 1, 10000);
		assertEquals(3, count("HunterUserLog|"));
	}

	@Test
	public void roleCreateLogRecordsActions() {
		// Each pair is passed to solve as its second and third arguments, and each call must add
		// one dynamic_4 record.
		String[][] cases = { { "s1", "1" }, { "5", "2" }, { "0", "3" }, { "r9", "8" } };
		for (int i = 0; i < cases.length; i++) {
			RoleCreateLog.getInstance().solve(app, cases[i][0], cases[i][1]);
			int n = i + 1;
			Device.waitUntil("record " + n, () -> count("dynamic_4|") == n, 10000);
		}
		List<String[]> records = new ArrayList<>();
		for (String post : posts()) {
			// A limit of -1 keeps trailing empty fields, so field indices such as 21 and 22 stay
			// fixed.
			records.add(post.split("\\|", -1));
		}
		assertEquals("s1", records.get(0)[1]);
		// Field 21 holds the action followed by "&", and for pair 2 (5, 2) it becomes "2_5&".
		// Field 12 is empty for the first record but filled for the fourth.
		assertEquals("1&", records.get(0)[21]);
		assertEquals("", records.get(0)[12]);
		assertEquals("5", records.get(1)[17]);
		assertEquals("2_5&", records.get(1)[21]);
		// Sex 0 is sent as 3.
		assertEquals("3_3&", records.get(2)[21]);
		assertEquals("3", records.get(2)[22]);
		assertEquals("r9", records.get(3)[7]);
		assertEquals("8&", records.get(3)[21]);
		assertFalse(records.get(3)[12].isEmpty());
	}

	@Test
	public void userActionTenStopsThePosts() {
		// Action 10 clears the stored actions, and the later action 7 and the post send nothing
		// for uid19.
		UserAction.addUserAction(app, "uid19", "3");
		UserAction.addUserAction(app, "uid19", "10");
		assertEquals("", PreferenceUtil.getDefaultSharedPreferences(app).getString(UserAction.USER_ACTION_KEY, "x"));
		UserAction.addUserAction(app, "uid19", "7");
		UserAction.postUserActionToServer(app);
		assertEquals(0, count("|uid19|"));
	}

	/**
	 * The number of the three POSTUSERMSG flags set to true in the default preferences, from 0 to
	 * 3.
	 */
	private int flags() {
		int n = 0;
		for (String key : new String[] { "POSTUSERMSG_FLAG_HAVE_LOGIN", "POSTUSERMSG_FLAG_IN_GAME", "POSTUSERMSG_FLAG_DESTORY" }) {
			n += PreferenceUtil.getDefaultSharedPreferences(app).getBoolean(key, false) ? 1 : 0;
		}
		return n;
	}

	private static List<String> posts() {
		return StandInServers.received(ACTIONS);
	}

	/**
	 * Counts posts that match the whole regex, unlike count, which matches any substring.
	 */
	private static int matching(String regex) {
		int n = 0;
		for (String post : posts()) {
			n += post.matches(regex) ? 1 : 0;
		}
		return n;
	}

	/**
	 * Counts received posts containing part anywhere, so the prefixes given to it must be
	 * distinctive.
	 */
	private static int count(String part) {
		int n = 0;
		for (String post : posts()) {
			n += post.contains(part) ? 1 : 0;
		}
		return n;
	}
}
