/*
 * Reads the GL renderer, vendor and version strings once the surface's GL context exists. Each is
 * saved under its own key in the default preferences and logged. Nothing is drawn, so every frame
 * stays empty.
 */
package com.prirotor.hunter.update;

import android.opengl.GLSurfaceView;
import android.util.Log;

import com.prirotor.hunter.update.util.PreferenceUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MyRenderer implements GLSurfaceView.Renderer {
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// Each value gets its own synchronous commit, run on the GL thread that calls this method.
		PreferenceUtil.getDefaultEditor(Api.gameContx).putString("GL_RENDERER", gl.glGetString(GL10.GL_RENDERER))
				.commit();
		PreferenceUtil.getDefaultEditor(Api.gameContx).putString("GL_VENDOR", gl.glGetString(GL10.GL_VENDOR))
				.commit();
		PreferenceUtil.getDefaultEditor(Api.gameContx).putString("GL_VERSION", gl.glGetString(GL10.GL_VERSION))
				.commit();
		Log.d("SystemInfo", "GL_RENDERER = " + gl.glGetString(GL10.GL_RENDERER));
		Log.d("SystemInfo", "GL_VENDOR = " + gl.glGetString(GL10.GL_VENDOR));
		Log.d("SystemInfo", "GL_VERSION = " + gl.glGetString(GL10.GL_VERSION));
	}

	/**
	 * Left empty, so the viewport and frame content stay at their defaults.
	 */
	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
	}

	@Override
	public void onDrawFrame(GL10 unused) {
	}
}
