/*
 * A GLSurfaceView whose only task is running MyRenderer, so that a GL context is created and the
 * device's GL strings are recorded. Each lifecycle and surface override just logs a verbose
 * message and then hands the call to GLSurfaceView.
 */
package com.prirotor.hunter.update;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;

public class OpenglSurfaceView extends GLSurfaceView {
	public OpenglSurfaceView(Context context) {
		super(context);
		// setRenderer starts the GL thread; GLSurfaceView allows it only once per view.
		setRenderer(new MyRenderer());
	}

	@Override
	public void onPause() {
		Log.v("OpenglSurfaceView", "onPause");
		// Passing this through lets GLSurfaceView pause its rendering thread; the hosting activity
		// must forward its own pause and resume calls here.
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.v("OpenglSurfaceView", "onResume");
		super.onResume();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.v("OpenglSurfaceView", "surfaceChanged");
		super.surfaceChanged(holder, format, w, h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("OpenglSurfaceView", "surfaceCreated");
		super.surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("OpenglSurfaceView", "surfaceDestroyed");
		super.surfaceDestroyed(holder);
	}
}
