package com.prirotor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import com.prirotor.hunter.GameActivity;
import com.prirotor.hunter.crash.JavaExceptionHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone under Robolectric, where there is none: storage state and free room, the answer
 * to the runtime permission request, and the system's part in starting and stopping the services
 * the app asks for. It plays the device only; the program's own code does the rest.
 */
public final class Device {

	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	private static ShadowActivity.PermissionsRequest answered;

	private Device() {
	}

	/**
	 * External storage mounted, 1 GB free on the internal and external storage. An uncaught
	 * exception ends in the system's handler, which here prints it (a phone would kill the app);
	 * the app's crash handler is set up again above it, as it is once per process on a phone.
	 */
	public static void prepare(Application app) {
		services.clear();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
		JavaExceptionHandler.getInstance().init(app);
		setExternalState(Environment.MEDIA_MOUNTED);
		setFreeMb(1024, 1024);
	}

	public static void setExternalState(String state) {
		ShadowEnvironment.setExternalStorageState(state);
	}

	public static void setFreeMb(long internalMb, long externalMb) {
		Application app = RuntimeEnvironment.getApplication();
		register(Environment.getDataDirectory(), internalMb);
		register(new File(app.getApplicationInfo().dataDir), internalMb);
		register(Environment.getExternalStorageDirectory(), externalMb);
	}

	private static void register(File path, long freeMb) {
		// Unlike a real StatFs, which reads the file system, every registered path reports a total
		// of exactly twice its free blocks, with free and available always equal.
		int blocks = (int) (freeMb * 1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(path, blocks * 2, blocks, blocks);
	}

	/**
	 * Builds GameActivity (create, start, resume) and answers its permission request the way the
	 * player does.
	 */
	public static ActivityController<GameActivity> launch(boolean grantPermissions) {
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class);
		controller.create();
		answerPermissions(controller.get(), grantPermissions);
		controller.start().resume().visible();
		return controller;
	}

	/** Answers the activity's latest runtime permission request, if there is one. */
	public static boolean answerPermissions(Activity activity, boolean grant) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (request == null || request == answered) {
			return false;
		}
		answered = request;
		int[] results = new int[request.requestedPermissions.length];
		for (int i = 0; i < results.length; i++) {
			results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		if (grant) {
			shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
		} else {
			shadowOf(activity.getApplication()).denyPermissions(request.requestedPermissions);
		}
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		return true;
	}

	/**
	 * Does what the system does with startService and stopService: a service is created once, each
	 * start reaches onStartCommand, a stop destroys it.
	 */
	@SuppressWarnings("unchecked")
	public static int runStartedServices() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		int count = 0;
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			try {
				if (controller == null) {
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
					controller = Robolectric.buildService(cls, intent).create();
					services.put(name, controller);
				}
				// Flags are always 0, and the start id is ++count, which restarts at 1 on every
				// call and is shared by all services. On Android each service has its own start
				// id, which keeps growing over the service's life.
				controller.withIntent(intent).startCommand(0, ++count);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				services.remove(name).destroy();
			}
		}
		while ((intent = app.getNextStoppedService()) != null) {
			ComponentName component = intent.getComponent();
			ServiceController<? extends Service> controller = component == null ? null
					: services.remove(component.getClassName());
			if (controller != null) {
				controller.destroy();
			}
		}
		return count;
	}

	/** The running service of that class, or null. */
	public static Service service(Class<? extends Service> cls) {
		ServiceController<? extends Service> controller = services.get(cls.getName());
		return controller == null ? null : controller.get();
	}

	/** Runs the main looper and the services the app started until cond holds. */
	public static void waitUntil(String what, BooleanSupplier cond, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		runStartedServices();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
