/*
 * Provides an OpenGL ES 1 surface view that forwards lifecycle, resize, key and touch events to
 * one GameEventHandler. setGameEventHandler must be called with a handler that is also a
 * GameRender, because it installs that object as the renderer. The resize and lifecycle paths use
 * the handler without a null check, while the key and touch paths skip it when it is null. A flag
 * lets callers stop touch forwarding without removing the handler.
 */
package com.prirotor.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.prirotor.hunter.update.Api;

public class GameGLSurfaceView extends GLSurfaceView implements View.OnKeyListener {

	private final String TAB = "GameSurfaceView";
	private GameEventHandler eventHandler;

	// ===========================================================
	// Constructors
	// ===========================================================

	public GameGLSurfaceView(final Context pContext) {
		super(pContext);
		// GLSurfaceView requires the client version to be set before setRenderer, which happens
		// later in setGameEventHandler.
		setEGLContextClientVersion(1);
		this.setOnKeyListener(this);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void setGameEventHandler(final GameEventHandler eventHandler) {
		this.eventHandler = eventHandler;
		// The cast throws ClassCastException if the handler does not also implement GameRender.
		this.setRenderer((GameRender) this.eventHandler);
		Api.Log("GameGLSurfaceView setGameEventHandler@@@@@@@@@@@@@@@@@@@@@@@@@@");
	}

	@Override
	protected void onSizeChanged(int pNewSurfaceWidth, int pNewSurfaceHeight,
			int pOldSurfaceWidth, int pOldSurfaceHeight) {
		((GameRender) eventHandler).setScreenWidthAndHeight(pNewSurfaceWidth,
				pNewSurfaceHeight);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onResume() {
		super.onResume();
		// Queued after super.onResume so the handler's onResume runs on the restarted GL thread.
		this.queueEvent(new Runnable() {
			@Override
			public void run() {
				eventHandler.onResume();
			}
		});
	}

	@Override
	public void onPause() {
		// Queued before super.onPause so the handler's onPause is queued while the GL thread is
		// still running.
		this.queueEvent(new Runnable() {
			@Override
			public void run() {
				eventHandler.onPause();
			}
		});
		super.onPause();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// key down and key up are always consumed
		boolean eventProcessed = true;
		// Down and up events count as consumed even without a handler; other actions return false
		// and are left to the system.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (eventHandler != null) {
				eventHandler.onKeyDown(keyCode, event);
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			if (eventHandler != null) {
				eventHandler.onKeyUp(keyCode, event);
			}
		} else {
			eventProcessed = false;
		}
		return eventProcessed;
	}

	/**
	 * Toggled by addOnTouchListener and removeOnTouchListener; when it is false, touches are
	 * swallowed without reaching the handler.
	 */
	private boolean TOUCH_LISTEN_FLAG = true; 
	
	@Override
	public boolean onTouchEvent(final MotionEvent pMotionEvent) {
		if(TOUCH_LISTEN_FLAG)
		{			
			if (eventHandler != null) {
				this.eventHandler.onTouch(this, pMotionEvent);
			}
		}
			
		// Returns true on every path, so this view consumes each touch even when forwarding is off
		// or no handler is set.
		return true;
	}

	public void addOnTouchListener()
	{
		TOUCH_LISTEN_FLAG = true;		
	}
	
	public void removeOnTouchListener()
	{
		TOUCH_LISTEN_FLAG = false;
	}
	
}
