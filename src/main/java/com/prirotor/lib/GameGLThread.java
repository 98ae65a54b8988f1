/*
 * Runs the game's native loop on its own thread and turns Android lifecycle, key and touch input
 * into native calls. surfaceChanged starts the thread once a holder exists. Each frame, run
 * initializes native code on its first pass, then handles at most one queued key and one queued
 * touch event, sends any pending move for each of two pointers, renders, and sleeps toward 60
 * frames per second. onPause and onResume set volatile flags that the loop polls. The loop ends
 * and calls NativeQuit once finish clears runApp.
 */
package com.prirotor.lib;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.prirotor.hunter.GameActivity;
import com.prirotor.hunter.PhoneInfo;
import com.prirotor.hunter.update.Api;

import java.util.concurrent.ConcurrentLinkedQueue;

public class GameGLThread implements Runnable, GameEventHandler {
	private SurfaceHolder surfaceHolder;
	/**
	 * Set by startGame and cleared by finish; the loop checks it each pass and startGame uses it
	 * so only one thread is ever started.
	 */
	private volatile boolean runApp;
	private int mainDelay, surfaceW, surfaceH;
	private long startShowFps;
	/**
	 * True until the first frame has run NativeInit with the surface size.
	 */
	private volatile boolean updateCanvas;
	private volatile boolean resuming = false;
	private volatile boolean pausing = false;
	long resumingTime = System.currentTimeMillis();
	long pausingTime = 0;
	int fps = 0;
	/**
	 * Set by the loop after native init; until then onTouch drops every touch so none reaches
	 * native code before NativeInit.
	 */
	private boolean GAME_ACTION_FALG = false;
	private TouchEvent currentEvent1 = new TouchEvent(MotionEvent.ACTION_CANCEL, 0, 0, 1);
	private TouchEvent currentEvent2 = new TouchEvent(MotionEvent.ACTION_CANCEL, 0, 0, 2);
	private ConcurrentLinkedQueue<KeyEvent> keyEvents = new ConcurrentLinkedQueue<KeyEvent>();
	private ConcurrentLinkedQueue<TouchEvent> motionEvents = new ConcurrentLinkedQueue<TouchEvent>();
	private int fpsFrame;
	Paint paint = new Paint();
	
	static int frameCount = 0;
	static long lastTime = System.currentTimeMillis();

	@Override
	public void finish() {
		runApp = false;
	}

	@Override
	public void onRestart() {
	}

	@Override
	public void onResume() {
		// Only a resume that follows onPause does anything, so the first onResume at startup is
		// ignored.
		if (pausing) {
			pausing = false;
			resuming = true;
			resumingTime = System.currentTimeMillis();


            Cocos2dxHelper.resumeAllEffects();
            Cocos2dxHelper.resumeBackgroundMusic();
            
			// Passes the paused time in milliseconds, e.g. paused at 10,000 and resumed at 13,500
			// gives 3,500.
			Natives.NativeOnClientResumed(resumingTime - pausingTime);
			
			
		}

	}
	@Override
	public void onPause() {
		// Once the loop sees this flag it stops rendering and sleeps in 500 ms steps.
		pausing = true;
        Cocos2dxHelper.pauseAllEffects();
        Cocos2dxHelper.pauseBackgroundMusic();
		pausingTime = System.currentTimeMillis();
		Natives.NativeOnClientPaused();
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Queued for the render thread, which runs native key handlers there; returning true
		// consumes the key.
		keyEvents.add(event);
		return true;
	}

	@Override

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		keyEvents.add(event);
		return true;
	}

	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {
		if (runApp) {
			if (!GAME_ACTION_FALG) {
				return true;
			}
			int action = event.getAction();
			// getAction is not masked, so the pointer index is part of the value: POINTER_DOWN/UP
			// match pointer 0 only, POINTER_2 variants pointer 1, and events for a third pointer
			// fall to default and are dropped.
			switch (action) {
			default:
				break;
			case MotionEvent.ACTION_DOWN:
				Natives.NativeTouch(MotionEvent.ACTION_DOWN, (int) event.getX(0), (int) event.getY(0), 1);
				break;
			case MotionEvent.ACTION_POINTER_2_DOWN:
				Natives.NativeTouch(MotionEvent.ACTION_DOWN, (int) event.getX(1), (int) event.getY(1), 2);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				Natives.NativeTouch(MotionEvent.ACTION_DOWN, (int) event.getX(0), (int) event.getY(0), 1);
				break;
			case MotionEvent.ACTION_UP:
				// Clears any pending move so a stale position is not sent after the finger lifts.
				currentEvent1.action = MotionEvent.ACTION_CANCEL;
				Natives.NativeTouch(MotionEvent.ACTION_UP, (int) event.getX(0), (int) event.getY(0), 1);
				break;
			case MotionEvent.ACTION_POINTER_2_UP:
				currentEvent2.action = MotionEvent.ACTION_CANCEL;
				Natives.NativeTouch(MotionEvent.ACTION_UP, (int) event.getX(1), (int) event.getY(1), 2);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				currentEvent1.action = MotionEvent.ACTION_CANCEL;
				Natives.NativeTouch(MotionEvent.ACTION_UP, (int) event.getX(0), (int) event.getY(0), 1);
				break;
			case MotionEvent.ACTION_MOVE:
				// Moves are only recorded here; the render loop forwards them once per frame
				for (int i = 0; i < event.getPointerCount() && i < 2; i++) {
					if (i == 0) {
						currentEvent1.action = MotionEvent.ACTION_MOVE;
						currentEvent1.x = (int) event.getX(i);
						currentEvent1.y = (int) event.getY(i);
						currentEvent1.index = 1;
					} else if (i == 1) {
						currentEvent2.action = MotionEvent.ACTION_MOVE;
						currentEvent2.x = (int) event.getX(i);
						currentEvent2.y = (int) event.getY(i);
						currentEvent2.index = 2;
					}
				}
				break;

			}
		}

		return true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Size changes after the first frame are stored here but not used, since NativeInit has
		// already run with the first size.
		this.surfaceHolder = holder;
		this.surfaceW = w;
		this.surfaceH = h;
		startGame();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void startGame() {
		if (!runApp && surfaceHolder != null) {
			updateCanvas = true;
			mainDelay = 20;
			runApp = true;
			new Thread(this).start();
			// Read by LimitFps to decide whether to always sleep at least 1 ms.
			cpuNumCores = PhoneInfo.getCpuNumCores();
			Log.d("startGame cpuNumCores = ", String.valueOf(cpuNumCores));
		}
	}

	/**
	 * The canvas is not used; this only runs NativeInit once, behind a loading view, on the loop
	 * thread.
	 */
	private void updateCanvas(Canvas canvas) {
		if (updateCanvas) {
			long useTime = System.currentTimeMillis();
			Natives.showLoadingView(Natives.SHOW_LOADING_NET, "正在初始化遊戲...", "");
			Natives.NativeInit(null, surfaceW, surfaceH);
			Natives.closeLoadingView();
			Api.Log("InitUseTime:" + (System.currentTimeMillis() - useTime));
			updateCanvas = false;
		}
	}

	private static int sysEventSize = 0;
	private static int exeEventSize = 0;

	private void execEvents() {
		// At most one touch and one key are handled per call, so a backlog drains one per frame.
		// Queued touches always go to pointer 1.
		if (motionEvents.size() > 0) {
			TouchEvent event = motionEvents.poll();
			int action = event.action;
			int x = event.x;
			int y = event.y;
			Natives.NativeTouch(action, x, y, 1);
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				exeEventSize++;
			}
		}
		if (keyEvents.size() > 0) {
			KeyEvent event = keyEvents.poll();
			// Key actions other than DOWN and UP are removed and dropped.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				Natives.NativeKeyDown(event.getKeyCode(), event.getAction());
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				Natives.NativeKeyUp(event.getKeyCode(), event.getAction());
			}
		}
	}
	private int cpuNumCores;

	@Override
	public void run() {
		while (runApp) {
			if (pausing) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			if (resuming) {
				// For 600 ms after a resume the loop repeats without sleeping or rendering.
				if (System.currentTimeMillis() - resumingTime < 600) {
					
					continue;
				} else {
					resumingTime = System.currentTimeMillis();
					resuming = false;
				
				}
			}
			updateCanvas(null);
			GAME_ACTION_FALG = true;
			execEvents();
			// A move recorded by onTouch is sent once and then set back to CANCEL, so each move goes to
			// native code at most once per frame and later moves overwrite earlier ones. The lock
			// keeps onTouch from writing a move meanwhile.
			synchronized (this) {
				if (currentEvent1.action == MotionEvent.ACTION_MOVE) {
					Natives.NativeTouch(currentEvent1.action, currentEvent1.x, currentEvent1.y, currentEvent1.index);
					currentEvent1.action = MotionEvent.ACTION_CANCEL;
				}
				if (currentEvent2.action == MotionEvent.ACTION_MOVE) {
					Natives.NativeTouch(currentEvent2.action, currentEvent2.x, currentEvent2.y, currentEvent2.index);
					currentEvent2.action = MotionEvent.ACTION_CANCEL;
				}
			}
			Natives.NativeRender();
			LimitFps(60);
			
			// A value of 0 means no loading view is tracked; one left open longer than 35 s is
			// closed here.
			if (GameActivity.showLoadingView_time != 0&&System.currentTimeMillis()- GameActivity.showLoadingView_time > 35 * 1000) {
				GameActivity.showLoadingView_time = 0;
				Natives.closeLoadingView();
				Api.Log("System.currentTimeMillis()- Merge.showLoadingView_time > 35000");
			}

		}
		// Runs on the loop thread, after the last frame.
		Natives.NativeQuit();

	}

	/**
	 * Draws the process id, not the frame rate, in yellow 100 px from the right and 40 px from the
	 * bottom edge.
	 */
	private void drawFps(Canvas canvas) {
		paint.setColor(Color.YELLOW);
		paint.setTypeface(GameActivity.customtypeface);
		paint.setTextSize(20);
		paint.setAntiAlias(true);
		int pid = android.os.Process.myPid(); 
		canvas.drawText(String.valueOf(pid), surfaceW - 100, surfaceH - 40, paint);
	}

	/**
	 * Counts frames and recomputes fps once at least a second has passed, e.g. 75 frames over 1.25
	 * s gives 60. The counters are static and shared across instances.
	 */
	void ShowFps() {

		frameCount++;
		long t = System.currentTimeMillis();
		if (t - lastTime >= 1000) {

			float s = (t - lastTime) / 1000f;

			fps = (int) (frameCount / s);

			lastTime = t;

			frameCount = 0;
		}

	}
	
	long limit_lastTime = System.currentTimeMillis();

	// Sleeps out the rest of the frame so the loop runs at most limitFps frames per second
	void LimitFps(int limitFps){
		if (limitFps == 0)
			limitFps = 60;

		long off_time = System.currentTimeMillis() - limit_lastTime;
		// At 60 the budget is about 16.67 ms; a frame that took 10 ms leaves 6.67, and the sleep
		// is 6 ms after truncation.
		float timePer = 1000f/limitFps - off_time;
		// With four or more cores the loop always sleeps at least 1 ms, even when the frame ran
		// over budget; with fewer it does not sleep then.
		if(cpuNumCores>=4&&!(timePer>1))
		{
			timePer=1;
		}
		if(timePer >= 1)
		{
			
			try {

				Thread.sleep((long)timePer);
			} catch (InterruptedException e) {

				e.printStackTrace();
			}

		}

		// Taken after the sleep, so the next call measures only that frame's own work.
		limit_lastTime = System.currentTimeMillis();
	
	}
	private long allTime = 0;

	/**
	 * Averages only after the first 15 s: fps is frames times 1000 over total milliseconds, e.g.
	 * 100 frames in 2,000 ms gives 50.
	 */
	private void showFps(long startTime) {
		if (startShowFps == 0) {
			startShowFps = System.currentTimeMillis();
		}
		if (System.currentTimeMillis() - startShowFps >= 15 * 1000) {
			fpsFrame++;
			int perFrameUseTime = (int) (System.currentTimeMillis() - startTime);
			allTime = allTime + perFrameUseTime;

			fps = (int) (fpsFrame * 1000 / allTime);
		}

	}

	private void showEventInfo(Canvas canvas) {
		paint.setColor(Color.YELLOW);
		paint.setTypeface(GameActivity.customtypeface);
		paint.setTextSize(20);
		paint.setAntiAlias(true);
		// Shows the two counters; exeEventSize counts queued DOWN and UP touches handled in
		// execEvents.
		canvas.drawText("" + sysEventSize + "," + exeEventSize, surfaceW - 100, surfaceH - 40, paint);
	}

	/**
	 * action is the code given to NativeTouch (DOWN, UP or MOVE); CANCEL marks that no move is
	 * pending. index is 1 or 2 for the first or second pointer.
	 */
	class TouchEvent {
		public TouchEvent(int action, int x, int y, int index) {
			this.action = action;
			this.x = x;
			this.y = y;
			this.index = index;
		}
		public int action;
		public int x;
		public int y;
		public int index;
	}

}
