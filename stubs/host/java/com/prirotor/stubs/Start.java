/*
 * Unlike a player, it taps the chosen login button at most once. It taps the positive button of
 * each new alert dialog whose label is the commit string, without weighing what the dialog says.
 * It gives up after four minutes of wall time.
 */
package com.prirotor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.prirotor.hunter.GameActivity;
import com.prirotor.hunter.facebook.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The start (not a test). It plays the phone and the player where Robolectric has none: it starts
 * the stand-in servers, launches GameActivity with MainApplication from the manifest, answers the
 * permission request, gives the storage room, runs the services the app starts and taps the login
 * button chosen by the first argument (1 or 2; "refuse" refuses the permissions instead). The
 * launcher runs its real threads to the game view. It prints what the screen shows as it changes
 * (texts, dialogs, toasts, buttons) and the calls the engine stand-in received, and saves PNG
 * screenshots under target/screens/.
 */
public class Start {

	public static void main(String[] args) {
		System.setProperty("start.args", String.join(" ", args));
		Result result = new JUnitCore().run(Play.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w640dp-h360dp-land-mdpi")
	public static class Play {

		private final File screens = new File("target/screens");
		private int shot = 0;
		private String lastScreen = "";
		private Dialog lastDialog;
		private int toasts = 0;
		private int engineCalls = 0;

		@Test
		public void play() throws Exception {
			String args = System.getProperty("start.args", "1");
			boolean refuse = args.contains("refuse");
			int button = args.contains("2") ? R.id.btn2 : R.id.btn1;
			screens.mkdirs();
			StandInServers.start();
			Device.prepare(RuntimeEnvironment.getApplication());

			ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class);
			GameActivity activity = controller.create().get();
			say("permissions asked: "
					+ String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions)
					+ (refuse ? " -> refused" : " -> granted"));
			Device.answerPermissions(activity, !refuse);
			controller.start().resume().visible();

			if (refuse) {
				Device.waitUntil("the permission dialog", () -> showing() != null, 10000);
				look(activity);
				AlertDialog dialog = (AlertDialog) showing();
				say("player taps " + dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
				Device.idle();
				say("activity finishing: " + activity.isFinishing());
				return;
			}

			long end = System.currentTimeMillis() + 240000;
			boolean tapped = false;
			while (NativeEngine.calls("NativeSetAppInfo").isEmpty()) {
				if (System.currentTimeMillis() > end) {
					look(activity);
					throw new AssertionError("the game view was not reached");
				}
				Device.idle();
				look(activity);
				View login = activity.findViewById(button);
				if (!tapped && login != null && login.isShown()) {
					say("player taps " + ((Button) login).getText());
					login.performClick();
					tapped = true;
				}
				Thread.sleep(50);
			}
			for (int i = 0; i < 20; i++) {
				Device.idle();
				Thread.sleep(50);
			}
			look(activity);
			say("game view reached");
		}

		private Dialog showing() {
			Dialog dialog = ShadowDialog.getLatestDialog();
			return dialog != null && dialog.isShowing() ? dialog : null;
		}

		/** Prints what changed on the screen, in the dialogs, the toasts and the engine calls. */
		private void look(GameActivity activity) throws IOException {
			View root = activity.getWindow().getDecorView();
			List<String> lines = new ArrayList<>();
			describe(root, lines);
			String screen = String.join("\n", lines);
			if (!screen.equals(lastScreen)) {
				lastScreen = screen;
				say("screen:\n" + screen);
				save(root);
			}
			Dialog dialog = showing();
			if (dialog != null && dialog != lastDialog) {
				lastDialog = dialog;
				List<String> dialogLines = new ArrayList<>();
				describe(dialog.getWindow().getDecorView(), dialogLines);
				say("dialog:\n" + String.join("\n", dialogLines));
				if (dialog instanceof AlertDialog) {
					Button ok = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
					if (ok != null && ok.isShown()
							&& ok.getText().toString().equals(activity.getString(R.string.commit))) {
						say("player taps " + ok.getText());
						ok.performClick();
					}
				}
			}
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				say("toast: " + ShadowToast.getTextOfLatestToast());
			}
			List<NativeEngine.Call> calls = NativeEngine.calls();
			for (; engineCalls < calls.size(); engineCalls++) {
				NativeEngine.Call call = calls.get(engineCalls);
				say("engine: " + call.name + Arrays.deepToString(call.args));
			}
		}

		private void describe(View view, List<String> out) {
			if (view.getVisibility() != View.VISIBLE) {
				return;
			}
			if (view instanceof ViewFlipper) {
				out.add("  [picture " + ((ViewFlipper) view).getDisplayedChild() + "]");
			} else if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
				out.add("  [progress " + ((ProgressBar) view).getProgress() + "%]");
			} else if (view instanceof ProgressBar) {
				out.add("  [busy]");
			} else if (view instanceof Button) {
				out.add("  [button " + ((Button) view).getText() + "]");
			} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				out.add("  " + ((TextView) view).getText());
			} else if (view.getClass().getName().startsWith("com.prirotor.lib.GameGLSurfaceView")) {
				out.add("  [game surface]");
			}
			if (view instanceof ViewGroup && !(view instanceof ViewFlipper)) {
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); i++) {
					describe(group.getChildAt(i), out);
				}
			}
		}

		private void save(View root) throws IOException {
			if (root.getWidth() <= 0 || root.getHeight() <= 0) {
				return;
			}
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File file = new File(screens, String.format("screen-%02d.png", ++shot));
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			say("(saved " + file + ")");
		}

		private static void say(String text) {
			System.out.println("[start] " + text);
		}
	}
}
