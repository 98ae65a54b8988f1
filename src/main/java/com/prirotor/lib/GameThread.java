/*
 * Runs a game loop on its own thread that sends queued input to the native layer, asks it to
 * render, and holds the pace near 60 frames per second. Lifecycle callbacks and surfaceChanged
 * only set volatile flags that the loop reads: pausing makes it sleep, resuming makes it wait 600
 * ms, and updateCanvas makes it re-initialise the native side on the next frame. Touch downs and
 * ups go straight to native code from onTouch. Moves for the first two pointers are merged into
 * two shared TouchEvent objects, guarded by this object's lock, and sent once per frame. Static
 * flags ask for screen captures, which the loop carries out after rendering; ScreenCapture turns
 * raw pixels into a JPEG and reports the result to the listener.
 */
package com.prirotor.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.prirotor.hunter.GameActivity;
import com.prirotor.hunter.MainApplication;
import com.prirotor.hunter.PhoneInfo;
import com.prirotor.hunter.update.Api;
import com.prirotor.hunter.update.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GameThread implements Runnable, GameEventHandler {

	private SurfaceHolder surfaceHolder;
	private int mainDelay;
	private int surfaceW;
	private int surfaceH;
	private int cpuNumCores;
	/**
	 * Set by startGame and cleared by finish; once it is false the loop ends and calls NativeQuit.
	 */
	private volatile boolean runApp;
	/**
	 * When true, the next frame calls NativeInit and then clears it. It is set on start, on a size
	 * change while resumed, and on resume after a stop.
	 */
	private volatile boolean updateCanvas;
	private volatile boolean resuming = false;
	private volatile boolean pausing = false;
	/**
	 * Set by onStop and used by onResume, on the new-library path, to force a re-initialisation.
	 */
	private boolean stopResume = false;
	private boolean isResumeState = false;
	/**
	 * Together with pausingTime this gives the pause length sent to NativeOnClientResumed.
	 */
	long resumingTime = System.currentTimeMillis();
	long pausingTime = 0;
	private int fpsFrame;
	private long startShowFps;

	/**
	 * Request flags raised from any thread and cleared by the loop once it has issued the native
	 * capture.
	 */
	private static boolean isCapture = false;
	private static boolean isFileCapture = false;

	public static void setScreenCature() {
		isCapture = true;
	}

	public static void setFileScreenCature() {
		isFileCapture = true;
	}

	// 手机日期转字符串
	private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
	// fps设置项
	static int frameCount = 0;
	static long lastTime = System.currentTimeMillis();

	public static Paint paint = new Paint();
	private static int sysEventSize = 0;

	private static int exeEventSize = 0;

	public void finish() {
		runApp = false;
	}

	@Override
	public void onRestart() {
	}

	/**
	 * Acts only if a pause was recorded, so a second onResume does nothing. For example, a pause
	 * at 10000 ms and a resume at 13500 ms send 3500 to native code.
	 */
	public void onResume() {
		isResumeState = true;
		if (pausing) {
			pausing = false;
			resuming = true;
			resumingTime = System.currentTimeMillis();
			if (Api.isUsingNewSo)
				if (stopResume) {
					updateCanvas = true;
					stopResume = false;
				}

			Cocos2dxHelper.resumeAllEffects();
			Cocos2dxHelper.resumeBackgroundMusic();
			Natives.NativeOnClientResumed(resumingTime - pausingTime);
		}
	}

	public void onPause() {
		try {
			isResumeState = false;
			pausing = true;
			Cocos2dxHelper.pauseAllEffects();
			Cocos2dxHelper.pauseBackgroundMusic();
			pausingTime = System.currentTimeMillis();
			Natives.NativeOnClientPaused();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
		stopResume = true;
		isResumeState = false;
	}

	/**
	 * Only queues the event; execEvents sends at most one key per frame on the loop thread.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyEvents.add(event);
		return true;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		keyEvents.add(event);
		return true;
	}

	/**
	 * True only while the loop has a usable surface or canvas; until then onTouch drops all input.
	 */
	private boolean GAME_ACTION_FALG = false;
	/**
	 * Action CANCEL means no move is waiting. Indexes 1 and 2 are the pointer ids passed to
	 * NativeTouch.
	 */
	private TouchEvent currentEvent1 = new TouchEvent(MotionEvent.ACTION_CANCEL, 0, 0, 1);
	private TouchEvent currentEvent2 = new TouchEvent(MotionEvent.ACTION_CANCEL, 0, 0, 2);

	/**
	 * Synchronized with the loop's flush block, so a stored move is never half-written when it is
	 * read. getAction is compared unmasked against the pointer-specific constants, and
	 * third-pointer events are ignored.
	 */
	public synchronized boolean onTouch(View v, MotionEvent ev) {

		if (runApp && GAME_ACTION_FALG) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_1_DOWN:
				Natives.NativeTouch(MotionEvent.ACTION_DOWN, (int) ev.getX(0), (int) ev.getY(0), 1);
				break;
			// Moves are not sent from here. Only the latest position of the first two pointers is
			// stored, with action MOVE meaning a pending move, and run() sends it once per frame.
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < ev.getPointerCount() && i < 2; i++) {

					if (i == 0) {
						currentEvent1.action = MotionEvent.ACTION_MOVE;
						currentEvent1.x = (int) ev.getX(i);
						currentEvent1.y = (int) ev.getY(i);
						currentEvent1.index = 1;
					} else if (i == 1) {
						currentEvent2.action = MotionEvent.ACTION_MOVE;
						currentEvent2.x = (int) ev.getX(i);
						currentEvent2.y = (int) ev.getY(i);
						currentEvent2.index = 2;
					}
				}
				break;

			case MotionEvent.ACTION_CANCEL:
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_1_UP:
				// Clears any waiting move so that a stale move is not sent after the up.
				currentEvent1.action = MotionEvent.ACTION_CANCEL;
				Natives.NativeTouch(MotionEvent.ACTION_UP, (int) ev.getX(0), (int) ev.getY(0), 1);
				break;
			case MotionEvent.ACTION_POINTER_2_DOWN:
				Natives.NativeTouch(MotionEvent.ACTION_DOWN, (int) ev.getX(1), (int) ev.getY(1), 2);
				break;
			case MotionEvent.ACTION_POINTER_2_UP:
				currentEvent2.action = MotionEvent.ACTION_CANCEL;
				Natives.NativeTouch(MotionEvent.ACTION_UP, (int) ev.getX(1), (int) ev.getY(1), 2);
				break;
			case MotionEvent.ACTION_POINTER_3_DOWN:
				break;
			case MotionEvent.ACTION_POINTER_3_UP:
				break;
			}

		}
		return true;
	}

	/**
	 * Stores the holder and size, then calls startGame, which starts the thread only once. On the
	 * new-library path a size change while resumed forces a native re-initialisation.
	 */
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w,
			int h) {

		this.surfaceHolder = surfaceHolder;
		if (w != surfaceW || h != surfaceH) {
			if (Api.isUsingNewSo) {
				if (isResumeState) {
					updateCanvas = true;
				}
			}
		}
		surfaceW = w;
		surfaceH = h;
		startGame();
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void startGame() {
		// The guard keeps a second loop thread from starting. runApp is set before start so the
		// new thread does not exit at once.
		if (!runApp && surfaceHolder != null) {
			updateCanvas = true;
			mainDelay = 20;
			runApp = true;
			(new Thread(this)).start(); // 执行自己的Run函数，下面运行线程
			cpuNumCores = PhoneInfo.getCpuNumCores();
			Log.d("startGame cpuNumCores = ", String.valueOf(cpuNumCores));
		}
	}

	/**
	 * Canvas-path initialisation. The loading view is shown around NativeInit, and the time it
	 * took is logged in milliseconds.
	 */
	private void updateCanvas(Canvas canvas, Surface surface) {
		if (updateCanvas) {
			long useTime = System.currentTimeMillis();

			Natives.showLoadingView(Natives.SHOW_LOADING_NET, "正在初始化遊戲...", "");

			Natives.NativeInit(canvas, surfaceW, surfaceH);
			Natives.closeLoadingView();
			Api.Log("InitUseTime:" + (System.currentTimeMillis() - useTime));
			updateCanvas = false;
		}
	}

	/**
	 * Surface-path initialisation. The surface and the library flag go to NativeInit instead of a
	 * locked canvas.
	 */
	private void updateSurface(Surface surface, Canvas canvas) {
		if (updateCanvas) {
			Natives.NativeInit(canvas, surface, surfaceW, surfaceH,
					Api.isUsingNewSo);
			Natives.closeLoadingView();
			updateCanvas = false;
		}
	}

	private void updateClientCanvas(Canvas canvas, Paint p) {
		Natives.NativeUpdateClientCanvas(canvas, p);
	}

	class TouchEvent {
		public int action;
		public int x, y;
		public int index;

		public TouchEvent(int action, int x, int y, int index) {
			this.action = action;
			this.x = x;
			this.y = y;
			this.index = index;
		}
	}

	/**
	 * Filled by the UI thread and drained by the loop; the concurrent queues let both threads use
	 * them without locking.
	 */
	private ConcurrentLinkedQueue<KeyEvent> keyEvents = new ConcurrentLinkedQueue<KeyEvent>();
	private ConcurrentLinkedQueue<TouchEvent> motionEvents = new ConcurrentLinkedQueue<TouchEvent>();

	/**
	 * Sends at most one touch and one key per call, so a burst is spread over frames; three queued
	 * keys take three frames. exeEventSize counts the downs and ups sent, for showEventInfo.
	 */
	private void execEvents() {
		if (motionEvents.size() > 0) {
			TouchEvent event = motionEvents.poll();
			int action = event.action;
			int x = event.x;
			int y = event.y;
			Natives.NativeTouch(action, x, y, 1);
			if (action == MotionEvent.ACTION_UP
					|| action == MotionEvent.ACTION_DOWN) {
				exeEventSize += 1;
			}
		}
		if (keyEvents.size() > 0) {
			KeyEvent event = keyEvents.poll();
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				Natives.NativeKeyDown(event.getKeyCode(), event.getAction());
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				Natives.NativeKeyUp(event.getKeyCode(), event.getAction());
			}
		}
	}

	long limit_lastTime = System.currentTimeMillis();

	public void run() {
		Canvas canvas = null;
		Surface surface = null;

		Rect aRect = new Rect();
		// The lock rectangle is fixed at the surface size known when the thread starts.
		aRect.set(0, 0, surfaceW, surfaceH);

		while (runApp) {

			if (pausing) {
				try {
					// While paused, the loop checks the flag every 500 ms.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			// resuming
			if (resuming) {
				// For 600 ms after a resume the loop spins without rendering.
				if (System.currentTimeMillis() - resumingTime < 600) {
					continue;
				}
				resumingTime = System.currentTimeMillis();
				resuming = false;
			}

			if (Api.isUsingNewSo) {
				surface = surfaceHolder.getSurface();
				// The format is set again on every frame of this path.
				surfaceHolder.setFormat(PixelFormat.RGB_565);

				if (surface != null) {

					updateSurface(surface, canvas);
					// Input is accepted once a surface exists, before this frame's events are
					// drained.
					GAME_ACTION_FALG = true;
					execEvents();
					// Sends the coalesced move once per frame before rendering. Resetting the
					// action to CANCEL marks it consumed, so a finger that stays still sends nothing
					// more. The lock keeps onTouch from writing a move meanwhile.
					synchronized (this) {
						if (currentEvent1.action == MotionEvent.ACTION_MOVE) {
							Natives.NativeTouch(currentEvent1.action,
									currentEvent1.x, currentEvent1.y,
									currentEvent1.index);
							currentEvent1.action = MotionEvent.ACTION_CANCEL;
						}

						if (currentEvent2.action == MotionEvent.ACTION_MOVE) {
							Natives.NativeTouch(currentEvent2.action,
									currentEvent2.x, currentEvent2.y,
									currentEvent2.index);
							currentEvent2.action = MotionEvent.ACTION_CANCEL;
						}
					}
					Natives.NativeRender();
					LimitFps(60);
				} else {
					// With no surface, input is turned off until one appears.
					GAME_ACTION_FALG = false;
				}

			} else {
				// Returns null when the surface is not ready; that frame is then skipped and input
				// turned off.
				canvas = surfaceHolder.lockCanvas(aRect);
				if (canvas != null) {
					updateCanvas(canvas, surface);
					// The client canvas is drawn before events and rendering; the canvas is posted
					// only after NativeRender.
					updateClientCanvas(canvas, paint);
					GAME_ACTION_FALG = true;
					execEvents();

					synchronized (this) {
						if (currentEvent1.action == MotionEvent.ACTION_MOVE) {
							Natives.NativeTouch(currentEvent1.action,
									currentEvent1.x, currentEvent1.y,
									currentEvent1.index);
							currentEvent1.action = MotionEvent.ACTION_CANCEL;
						}

						if (currentEvent2.action == MotionEvent.ACTION_MOVE) {
							Natives.NativeTouch(currentEvent2.action,
									currentEvent2.x, currentEvent2.y,
									currentEvent2.index);
							currentEvent2.action = MotionEvent.ACTION_CANCEL;
						}
					}

					Natives.NativeRender();
					surfaceHolder.unlockCanvasAndPost(canvas);
					LimitFps(60);
				} else {
					GAME_ACTION_FALG = false;
				}
			}

			// Captures are handled after rendering so that they copy a finished frame.
			if (isCapture) {
				Api.Log("NativeScreenCapture");
				Natives.NativeScreenCapture(0, 0, surfaceW, surfaceH);
				isCapture = false;
				 System.out.println("Natives.NativeScreenCapture");
			}
			if (isFileCapture) {
				Api.Log("NativeFileScreenCapture");
				// The folder is created if it is missing. The name is "yh_" plus a 14-digit
				// yyyyMMddHHmmss stamp and ".jpg". The path is kept in a static so
				// screenCaptureFile can report it.
				File pfile = new File(MainApplication.getApplication().sharePicPath);
				if (!pfile.exists()) {
					pfile.mkdirs();
				}
				String imageName = dateFormat.format(new Date());
				screenCaputreImagePath = MainApplication.getApplication().sharePicPath
						+ "yh_" + imageName + ".jpg";
				Natives.NativeFileScreenCapture(screenCaputreImagePath, 0, 0,
						surfaceW, surfaceH);
				isFileCapture = false;
			}
			// Closes a loading view that has been shown for more than 35000 ms (25 s plus 10 s).
			if (GameActivity.showLoadingView_time != 0
					&& (System.currentTimeMillis()
							- GameActivity.showLoadingView_time > (1000 * 25 + 10000))) {
				GameActivity.showLoadingView_time = 0;
				Natives.closeLoadingView();
			}
		}
		Natives.NativeQuit();
	}

	public static void setScreenCaptureListener(
			ScreenCaptureListener screenCaptureListener) {
		GameThread.mScreenCaptureListener = screenCaptureListener;
	}

	private static ScreenCaptureListener mScreenCaptureListener;

	/**
	 * Forgets the last capture path, so a later success report would give null until a new capture
	 * sets it.
	 */
	public static void clearScreenCaptureImagePic() {
		if (screenCaputreImagePath != null) {
			screenCaputreImagePath = null;
		}

	}

	/**
	 * 将四个字节转换成int
	 */
	private static int bytes2Int(byte b1, byte b2, byte b3, byte b4) {
		// Big-endian packing: b1 becomes the top byte and b4 the bottom byte.
		return (((b1 & 0xff) << 24) + ((b2 & 0xff) << 16)
				+ ((b3 & 0xff) << 8) + ((b4 & 0xff)));
	}

	private static String screenCaputreImagePath;

	/**
	 * Reports a file capture's outcome with the stored path. Neither callback runs when no
	 * listener is set.
	 */
	public static void screenCaptureFile(boolean isSuccess) {
		if (mScreenCaptureListener != null && isSuccess) {
			mScreenCaptureListener.onSuccess(screenCaputreImagePath);
		} else if (mScreenCaptureListener != null) {
			mScreenCaptureListener.onFailure();
		}
	}

	/**
	 * Reads pPixels in groups of four bytes and moves the fourth byte of each group to the top, so
	 * R,G,B,A becomes the ARGB int that Bitmap expects. The length must be width*height*4 for the
	 * loop to fill pixels exactly.
	 */
	public static void ScreenCapture(byte[] pPixels, int nSize, int width,
			int height) {

		int[] pixels = new int[width * height];

		for (int i = 0, j = 0; i < pPixels.length; i += 4, j++) {
			pixels[j] = bytes2Int(pPixels[i + 3], pPixels[i], pPixels[i + 1],
					pPixels[i + 2]);
		}

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

		Matrix matrix = new Matrix();
		// Mirroring horizontally and then turning 180 degrees about the centre gives a vertical
		// flip: row 0 ends up at row height-1, with columns unchanged.
		matrix.setScale(-1, 1, width / 2, height / 2);// 创建一个基本的变形矩阵，其中width代表源Bitmap的宽，height代表源Bitmap的高。
		matrix.postRotate(180, width / 2, height / 2);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

		// 手机日期转字符串
		String imageName = dateFormat.format(new Date());
		screenCaputreImagePath = MainApplication.getApplication().sharePicPath
				+ "yh_" + imageName + ".jpg";
		Api.Log("screenCaputreImagePath=" + screenCaputreImagePath);
		File pfile = new File(MainApplication.getApplication().sharePicPath);
		if (!pfile.exists()) {
			pfile.mkdirs();
		}

		try {
			// JPEG quality is 80. The bitmap is recycled in finally whether or not the save works.
			IoUtil.saveBitmap(bitmap, new File(screenCaputreImagePath),
					Bitmap.CompressFormat.JPEG, 80);
			if (mScreenCaptureListener != null) {
				mScreenCaptureListener.onSuccess(screenCaputreImagePath);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (mScreenCaptureListener != null) {
				mScreenCaptureListener.onFailure();
			}
		} finally {
			bitmap.recycle();
		}
	}

	public interface ScreenCaptureListener {
		void onSuccess(String path);

		void onFailure();
	}

	int fps = 0;

	/**
	 * Counts frames over a window of at least one second; 75 frames in 1250 ms gives 60.
	 */
	void ShowFps() {

		frameCount++;
		long t = System.currentTimeMillis();
		if (t - lastTime >= 1000) {
			float seconds = (t - lastTime) / 1000.0f;
			fps = (int) (frameCount / seconds);
			lastTime = t;
			frameCount = 0;
		}
	}

	private long allTime = 0;

	/**
	 * Sleeps for the rest of the frame budget measured from the previous call; a value of 0 falls
	 * back to 60. At 60 fps the budget is 16.67 ms: a 10 ms frame sleeps 6 ms (truncated), while a
	 * 20 ms frame sleeps 1 ms on four or more cores and not at all otherwise. limit_lastTime is
	 * reset after the sleep, so the next call measures only that frame's work.
	 */
	void LimitFps(int limitFps) {
		if (limitFps == 0) {
			limitFps = 60;
		}
		long off_time = System.currentTimeMillis() - limit_lastTime;
		float timePer = 1000.00f / limitFps;
		timePer = timePer - off_time;
		// 四核及以上至少休眠1毫秒
		if (cpuNumCores >= 4) {
			if (timePer <= 1.0f) {
				timePer = 1;
			}
		}

		if (timePer >= 1.0f) {
			try {
				Thread.sleep((long) timePer);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		limit_lastTime = System.currentTimeMillis();

	}

	/**
	 * After a 15-second warm-up this averages per-frame time; 100 frames that took 2000 ms in
	 * total give 50.
	 */
	private void showFps(long startFrameTime) {
		if (startShowFps == 0) {
			startShowFps = System.currentTimeMillis();
		}
		if (System.currentTimeMillis() - startShowFps >= 15 * 1000) {
			fpsFrame++;
			int perFrameUseTime = (int) (System.currentTimeMillis() - startFrameTime);
			allTime += perFrameUseTime;
			fps = (int) (fpsFrame * 1000 / allTime);
		}
	}

	// 显示事件队列
	private void showEventInfo(Canvas canvas) {
		paint.setColor(Color.YELLOW);
		paint.setTypeface(GameActivity.customtypeface);
		paint.setTextSize(20);
		paint.setAntiAlias(true);

		canvas.drawText(String.valueOf(sysEventSize) + ","
				+ String.valueOf(exeEventSize), surfaceW - 100, surfaceH - 40,
				paint);
	}

	
}
