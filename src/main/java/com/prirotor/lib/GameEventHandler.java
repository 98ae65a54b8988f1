/*
 * Declares methods with the signatures of Activity lifecycle steps, key callbacks,
 * View.OnTouchListener.onTouch and SurfaceHolder.Callback, so one object can be handed all of
 * those events as forwarded calls.
 */
package com.prirotor.lib;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

/**
 * The game loop as the views and the activity see it: lifecycle, key, touch and surface callbacks.
 */
public interface GameEventHandler {
	void finish();

	void onRestart();

	void onResume();

	void onPause();

	void onStart();

	void onStop();

	boolean onKeyDown(int keyCode, KeyEvent event);

	boolean onKeyUp(int keyCode, KeyEvent event);

	boolean onTouch(View v, MotionEvent event);

	void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

	void surfaceCreated(SurfaceHolder holder);

	void surfaceDestroyed(SurfaceHolder holder);
}
