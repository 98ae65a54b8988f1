/*
 * Forwards a SurfaceView's surface callbacks, touches and key presses to a GameEventHandler, and
 * does nothing when the handler is null. Touch forwarding can be switched off with
 * removeOnTouchListener and back on with addOnTouchListener.
 */
package com.prirotor.lib;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback, View.OnKeyListener {
    private final String TAG = GameSurfaceView.class.getSimpleName();
    private GameEventHandler eventHandler;
    /**
     * Starts on, so touches are forwarded from construction.
     */
    private boolean TOUCH_LISTEN_FLAG = true;

    public GameSurfaceView(Context context, GameEventHandler eventHandler) {
        super(context);
        this.getHolder().addCallback(this);
        this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
        this.eventHandler = eventHandler;

        // 设置键盘响应事件
        setOnKeyListener(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (eventHandler != null) {
            eventHandler.surfaceChanged(holder, format, w, h);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (eventHandler != null) {
            eventHandler.surfaceCreated(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (eventHandler != null) {
            eventHandler.surfaceDestroyed(holder);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((TOUCH_LISTEN_FLAG) && (eventHandler != null)) {
            eventHandler.onTouch(this, event);
        }
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Down and up events are forwarded and consumed; any other key action returns false so the
        // system can handle it.
        boolean bRet = true;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (eventHandler != null) {
                eventHandler.onKeyDown(keyCode, event);
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (eventHandler != null) {
                eventHandler.onKeyUp(keyCode, event);
            }
        } else {
            bRet = false;
        }

        return bRet;
    }

    public void addOnTouchListener() {
        TOUCH_LISTEN_FLAG = true;
    }

    public void removeOnTouchListener() {
        TOUCH_LISTEN_FLAG = false;
    }
}
