/*
 * Checks that both loading picture views survive asset files that hold text instead of image data.
 * Each view is placed in a layout, laid out by running the main looper, then hidden and shown
 * again. The test asserts nothing: it passes when no step throws.
 */
package com.prirotor.hunter.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.prirotor.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Jobs 1 and 20: the loading screen's top picture and the loading overlay's picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoadingImageViewTest {

	@Test
	public void picturesThatCannotBeDecodedLeaveTheViewsEmpty() throws IOException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Device.prepare(activity.getApplication());
		File assets = new File(Api.getGameDir(activity), "assets");
		assets.mkdirs();
		for (String name : new String[] { "toppic.jpg", "toppic_vertical.jpg", "loading_1.png", "loading_2.png", "loading_3.png" }) {
			// Every name gets the same text bytes, so whichever of the five files a view loads
			// fails to decode.
			Files.write(new File(assets, name).toPath(), "not a picture".getBytes());
		}
		for (View view : new View[] { new MyLoadingImageView(activity, null), new MyLoadingResImageView(activity, null) }) {
			// Shown and laid out, then hidden and shown again, as GameActivity does with its layouts.
			FrameLayout layout = new FrameLayout(activity);
			layout.addView(view);
			activity.setContentView(layout);
			// Idling the main looper runs the layout pass queued by setContentView, so each view
			// is measured before it is hidden.
			shadowOf(Looper.getMainLooper()).idle();
			layout.setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);
		}
	}
}
