/*
 * Drives a native game engine from an OpenGL render thread and relays input, lifecycle and
 * screen-capture requests to it. onSurfaceCreated calls startGame, which arms a one-time engine
 * init. Each onDrawFrame then runs that init if it is pending, drains queued key events into the
 * engine, renders, and services any capture flag set by the static setters. Touches go straight to
 * the engine from onTouch, with a per-pointer map that filters tiny moves. Pause and resume stop
 * or restore audio and tell the engine how long it was paused.
 */
package com.prirotor.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRender implements GLSurfaceView.Renderer, GameEventHandler {
    /**
     * updateCanvas is a pending-init flag consumed by the first frame; runApp gates all per-frame
     * work and is cleared by finish.
     */
    private boolean updateCanvas, runApp;
    private int mainDelay;
    private int surfaceW, surfaceH;
    private int cpuNumCores;

    /**
     * Set by onResume and cleared by the next frame that runs.
     */
    private boolean resuming = false;
    /**
     * Paired with pausingTime so onResume can report the pause length in milliseconds.
     */
    long resumingTime = System.currentTimeMillis();
    long pausingTime = 0;

    private SurfaceHolder surfaceHolder;

    /**
     * Capture requests are static flags picked up by the next frame; a region left at zeros means
     * the full surface.
     */
    private static boolean isCapture = false;
    public static boolean pausing = false;
    private static int screenCatureX = 0;
    private static int screenCatureY = 0;
    private static int screenCatureWidth = 0;
    private static int screenCatureHeight = 0;
    private static boolean isFileCapture = false;
    /**
     * Gives a 14-digit yyyyMMddHHmmss name, so files are named yh_<timestamp>.jpg under the share
     * directory; both capture paths use it.
     */
    private static DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
    private static GLScreenCaptureListener mScreenCaptureListener;
    private static String screenCaputreImagePath;

    /**
     * Static frame counters for ShowFps, shared by every instance.
     */
    static int frameCount = 0;
    static long lastTime = System.currentTimeMillis();

    private static int sysEventSize = 0;
    private static int exeEventSize = 0;

    /*
     * 触屏事件定义
     */
    private final int MAX_TOUCH_NUMBER = 3;

    /**
     * Last known state per pointer id; entries are updated in place and never removed, so an UP
     * only changes the stored action.
     */
    private HashMap<Integer, TouchEvent> iTouchEventList = new HashMap<Integer, GameRender.TouchEvent>();

    int fps = 0;

    /*
     * 定义触摸事件的处理方式
     */
    private boolean GAME_ACTION_FALG = false;

    public static void setScreenCature() {
        isCapture = true;
    }

    /**
     * The region is used only if all four values are nonzero; e.g. (0, 10, 200, 100) has x == 0,
     * so the next frame captures the whole surface instead.
     */
    public static void setScreenCature(int x, int y, int width, int height) {
        isCapture = true;
        screenCatureX = x;
        screenCatureY = y;
        screenCatureWidth = width;
        screenCatureHeight = height;
    }

    public static void setFileScreenCature() {
        isFileCapture = true;
    }

    /**
     * @param gl
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // runApp is false until startGame and after finish; while it is false, frames do nothing.
        if (runApp) {
            if (resuming) {
                resuming = false;
            }

            // The first frame after startGame runs the engine init here, on the render thread and
            // before NativeRender.
            updateCanvas(null);
            GAME_ACTION_FALG = true;
            // Keys queued by onKeyDown and onKeyUp reach the engine here, after its init.
            KeyEvent key;
            while ((key = keyEvents.poll()) != null) {
                if (key.getAction() == KeyEvent.ACTION_DOWN) {
                    Natives.NativeKeyDown(key.getKeyCode(), key.getAction());
                } else if (key.getAction() == KeyEvent.ACTION_UP) {
                    Natives.NativeKeyUp(key.getKeyCode(), key.getAction());
                }
            }
            Natives.NativeRender();

            /***
             * 截屏
             */
            if (isCapture) {
                // After a region capture the fields are reset, so a later setScreenCature()
                // without arguments falls back to the full surface.
                if (screenCatureX != 0 && screenCatureY != 0
                        && screenCatureWidth != 0 && screenCatureHeight != 0) {
                    Natives.NativeScreenCapture(screenCatureX, screenCatureY,
                            screenCatureWidth, screenCatureHeight);
                    isCapture = false;
                    screenCatureX = 0;
                    screenCatureY = 0;
                    screenCatureWidth = 0;
                    screenCatureHeight = 0;
                } else {
                    Natives.NativeScreenCapture(0, 0,
                            surfaceW, surfaceH);
                    isCapture = false;
                }
            }

            /***
             * 直接生成JPG
             */
            if (isFileCapture) {
                // The directory path is concatenated directly with the file name below, so
                // sharePicPath has to end with a separator.
                File pfile = new File(MainApplication.getApplication().sharePicPath);
                if (!pfile.exists()) {
                    pfile.mkdirs();
                }

                String imageName = dateFormat.format(new Date());
                screenCaputreImagePath = MainApplication.getApplication().sharePicPath + "yh_" + imageName + ".jpg";
                // The result is reported later through screenCaptureFile, which passes on the path
                // stored here.
                Natives.NativeFileScreenCapture(screenCaputreImagePath, 0, 0, surfaceW, surfaceH);
                isFileCapture = false;
            }

            // If a loading view has been up for more than 35 seconds it is closed here, and the
            // timestamp is zeroed so this fires only once.
            if (GameActivity.showLoadingView_time != 0 && System.currentTimeMillis() - GameActivity.showLoadingView_time > 35000) {
                GameActivity.showLoadingView_time = 0;
                Natives.closeLoadingView();
                Api.Log("System.currentTimeMillis()- GameActivity.showLoadingView_time > 35000");
            }
        }
    }

    public static void setScreenCaptureListener(
            GLScreenCaptureListener screenCaptureListener) {
        mScreenCaptureListener = screenCaptureListener;
    }

    /**
     * After this, screenCaptureFile passes null to onSuccess until another file capture stores a
     * new path.
     */
    public static void clearScreenCaptureImagePic() {
        if (screenCaputreImagePath != null) {
            screenCaputreImagePath = null;
        }
    }

    /**
     * Packs four bytes big-endian; masking with 0xff stops sign extension, e.g. (0xFF, 0x10, 0x20,
     * 0x30) gives 0xFF102030.
     */
    private static int bytes2Int(byte b1, byte b2, byte b3, byte b4) {
        return ((b1 & 0xff) << 24) + ((b2 & 0xff) << 16) + ((b3 & 0xff) << 8)
                + (b4 & 0xff);
    }

    /**
     * Reports a file capture result: success hands the listener the path stored by onDrawFrame,
     * and failure calls onFailure; with no listener nothing happens.
     */
    public static void screenCaptureFile(boolean isSuccess) {
        if (mScreenCaptureListener != null && isSuccess) {
            mScreenCaptureListener.onSuccess(screenCaputreImagePath);
        } else if (mScreenCaptureListener != null) {
            mScreenCaptureListener.onFailure();
        }
    }

    /**
     * Builds a JPEG from a buffer of 4 bytes per pixel in R, G, B, A order; pPixels.length must
     * equal 4 * width * height, since each 4-byte group fills one int of pixels.
     */
    public static void ScreenCapture(byte[] pPixels, int nSize, int width,
                                     int height) {
        int[] pixels = new int[width * height];

        for (int i = 0, j = 0; i < pPixels.length; i += 4, j++) {
            // Moves the fourth byte to the top to form ARGB: bytes R=0x10, G=0x20, B=0x30, A=0xFF
            // become 0xFF102030.
            pixels[j] = bytes2Int(pPixels[i + 3], pPixels[i], pPixels[i + 1],
                    pPixels[i + 2]);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        Matrix matrix = new Matrix();
        // Mirroring left-right and then turning 180 degrees about the center nets a top-to-bottom
        // flip, so the buffer's first row ends up at the bottom of the image.
        matrix.setScale(-1, 1, width / 2, height / 2);
        matrix.postRotate(180, width / 2, height / 2);

        // The filtered copy replaces the unflipped bitmap, and only this copy is recycled in the
        // finally block.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        String imageName = dateFormat.format(new Date());
        screenCaputreImagePath = MainApplication.getApplication().sharePicPath + "yh_" + imageName + ".jpg";
        Api.Log("screenCaputreImagePath=" + screenCaputreImagePath);
        File pfile = new File(MainApplication.getApplication().sharePicPath);
        if (!pfile.exists()) {
            pfile.mkdirs();
        }
        try {
            // JPEG at quality 80; the listener learns the result either way, and the bitmap is
            // recycled after the write whether or not it succeeded.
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

    @Override
    public void finish() {
        runApp = false;
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onResume() {
        // Acts only after an onPause, so a resume with no prior pause neither restarts audio nor
        // notifies the engine.
        if (pausing) {
            pausing = false;
            resuming = true;
            resumingTime = System.currentTimeMillis();

            Cocos2dxHelper.resumeAllEffects();
            Cocos2dxHelper.resumeBackgroundMusic();

            // Passes the pause length in milliseconds, e.g. paused at 10000 and resumed at 15000
            // gives 5000.
            Natives.NativeOnClientResumed(resumingTime - pausingTime);
        }
    }

    @Override
    public void onPause() {
        // pausing is public and static, so other code can read the paused state.
        pausing = true;
        Cocos2dxHelper.pauseAllEffects();
        Cocos2dxHelper.pauseBackgroundMusic();
        pausingTime = System.currentTimeMillis();
        Api.Log("pausiNatives.NativeOnClientPaused();ngTime = " + pausingTime);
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
        // Keys are queued for the next frame, which passes them to the engine. Returning true
        // marks them as consumed.
        keyEvents.add(event);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        keyEvents.add(event);
        return true;
    }

    /**
     * Last reported state of one pointer; the no-argument form starts as a cancelled event with
     * index -1.
     */
    class TouchEvent {
        public int action;
        public int x;
        public int y;
        public int index;

        public TouchEvent() {
            action = MotionEvent.ACTION_CANCEL;
            x = 0;
            y = 0;
            index = -1;
        }

        public TouchEvent(int action, int x, int y, int index) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.index = index;
        }

        public void setEvent(int action, int x, int y, int index) {
            this.action = action;
            this.x = x;
            this.y = y;
            this.index = index;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // At most three pointers are copied, so for MOVE and CANCEL only the first three pointers
        // reach the engine.
        int pointerNumber = event.getPointerCount();
        if (pointerNumber > MAX_TOUCH_NUMBER) {
            pointerNumber = MAX_TOUCH_NUMBER;
        }
        int[] ids = new int[pointerNumber];
        int[] xs = new int[pointerNumber];
        int[] ys = new int[pointerNumber];

        for (int i = 0; i < pointerNumber; i++) {
            ids[i] = event.getPointerId(i);
            xs[i] = (int) event.getX(i);
            ys[i] = (int) event.getY(i);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // The engine receives pointer ids shifted by one, so pointer 0 is sent as 1; the
                // map keeps the raw id.
                int idDown = event.getPointerId(0);
                int xDown = xs[0];
                int yDown = ys[0];
                Natives.NativeTouch(MotionEvent.ACTION_DOWN, xDown, yDown,
                        idDown + 1);
                updateTouchEventList(MotionEvent.ACTION_DOWN, xDown, yDown,
                        idDown);
            }
            break;
            case MotionEvent.ACTION_UP: {
                int idUp = event.getPointerId(0);
                int xUp = xs[0];
                int yUp = ys[0];
                Natives.NativeTouch(MotionEvent.ACTION_UP, xUp, yUp, idUp + 1);
                updateTouchEventList(MotionEvent.ACTION_UP, xUp, yUp, idUp);
            }
            break;
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The bits above the low byte of the action hold the pointer index. Coordinates
                // come straight from the event, and the extra pointer is reported to the engine as
                // a plain DOWN.
                int indexPointerDown = event.getAction() >> 8;
                int idPointerDown = event.getPointerId(indexPointerDown);
                int xPointerDown = (int) event.getX(indexPointerDown);
                int yPointerDown = (int) event.getY(indexPointerDown);
                Natives.NativeTouch(MotionEvent.ACTION_DOWN, xPointerDown,
                        yPointerDown, idPointerDown + 1);
                updateTouchEventList(MotionEvent.ACTION_DOWN, xPointerDown,
                        yPointerDown, idPointerDown);
            }
            break;
            case MotionEvent.ACTION_POINTER_UP: {
                // As with POINTER_DOWN, the index comes from the upper bits, and the lifted
                // pointer is reported as a plain UP.
                int indexPointUp = event.getAction() >> 8;
                int idPointerUp = event.getPointerId(indexPointUp);
                int xPointerUp = (int) event.getX(indexPointUp);
                int yPointerUp = (int) event.getY(indexPointUp);
                Natives.NativeTouch(MotionEvent.ACTION_UP, xPointerUp,
                        yPointerUp, idPointerUp + 1);
                updateTouchEventList(MotionEvent.ACTION_UP, xPointerUp,
                        yPointerUp, idPointerUp);
            }
            break;
            case MotionEvent.ACTION_CANCEL:
                // a cancel releases every tracked pointer
                for (int i = 0; i < pointerNumber; i++) {
                    Natives.NativeTouch(MotionEvent.ACTION_UP, xs[i], ys[i], ids[i] + 1);
                    updateTouchEventList(MotionEvent.ACTION_UP, xs[i], ys[i], ids[i]);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                // Only pointers already in the map that moved more than one pixel on an axis are
                // sent; from (100, 200), a move to (101, 200) is dropped, while one to (102, 200)
                // is sent and stored.
                for (int i = 0; i < pointerNumber; i++) {
                    TouchEvent tmpEvent = iTouchEventList.get(ids[i]);
                    if (tmpEvent != null && (Math.abs(tmpEvent.x - xs[i]) > 1
                            || Math.abs(tmpEvent.y - ys[i]) > 1)) {
                        Natives.NativeTouch(MotionEvent.ACTION_MOVE, xs[i],
                                ys[i], ids[i] + 1);
                        updateTouchEventList(MotionEvent.ACTION_MOVE, xs[i],
                                ys[i], ids[i]);
                    }
                }
            }
            break;
        }

        return true;
    }

    /**
     * Re-sends the last position of each pointer whose stored action is MOVE, then marks it CANCEL
     * so the same move is not repeated on the next call. Updating entries during iteration is
     * allowed because each key already exists, so only the value object changes and the map's
     * structure does not.
     */
    private void refreshTouchEvent() {
        Iterator<Map.Entry<Integer, TouchEvent>> iter = iTouchEventList
                .entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, GameRender.TouchEvent> entry = iter.next();
            TouchEvent val = entry.getValue();
            if (val.action == MotionEvent.ACTION_MOVE) {
                Natives.NativeTouch(MotionEvent.ACTION_MOVE, val.x, val.y,
                        val.index + 1);
                updateTouchEventList(MotionEvent.ACTION_CANCEL, 0, 0,
                        val.index);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    /**
     * Must be called before the first frame: engine init and full-surface captures read these
     * sizes, and onSurfaceChanged does not set them.
     */
    public void setScreenWidthAndHeight(int w, int h) {
        surfaceW = w;
        surfaceH = h;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Guarded by runApp, so a repeated onSurfaceCreated does not re-arm engine init while the game
     * runs.
     */
    private void startGame() {
        if (!runApp) {
            updateCanvas = true;
            mainDelay = 20;
            runApp = true;
            cpuNumCores = PhoneInfo.getCpuNumCores();
            Log.d("startGame cpuNumCores = ", String.valueOf(cpuNumCores));
        }
    }

    /**
     * One-shot engine init: shows a loading view, flags rendering as started, initialises the
     * engine at the stored surface size, closes the view, logs the time taken, then clears the
     * flag.
     */
    private void updateCanvas(Canvas canvas) {
        if (updateCanvas) {
            Api.Log("updateCanvas method");
            long useTime = System.currentTimeMillis();
            Natives.showLoadingView(Natives.SHOW_LOADING_NET, "\u6b63\u5728\u521d\u59cb\u5316\u904a\u6232...", "");
            Api.isStartToRender = true;
            Api.Log("isStartToRender is true");
            Api.Log(surfaceW + "||" + surfaceH);
            Natives.NativeInit(null, surfaceW, surfaceH);
            Natives.closeLoadingView();
            Api.Log("InitUseTime:" + (System.currentTimeMillis() - useTime));
            updateCanvas = false;
        }
    }

    /**
     * Draws the process id in yellow, 100 px from the right edge and 40 px from the bottom, using
     * the shared paint.
     */
    private void drawFps(Canvas canvas) {
        paint.setColor(Color.YELLOW);
        paint.setTypeface(GameActivity.customtypeface);
        paint.setTextSize(20);
        paint.setAntiAlias(true);
        int pid = android.os.Process.myPid();
        canvas.drawText(String.valueOf(pid), surfaceW - 100, surfaceH - 40,
                paint);
    }

    /**
     * Counts frames and, once at least a second has passed, sets fps to frames per second; e.g. 75
     * frames over 1250 ms gives 75 / 1.25 = 60.
     */
    void ShowFps() {
        frameCount++;
        long t = System.currentTimeMillis();
        if (t - lastTime >= 1000) {
            float seconds = (t - lastTime) / 1000.0F;

            fps = (int) (frameCount / seconds);

            lastTime = t;
            frameCount = 0;
        }
    }

    /**
     * Sleeps off the rest of the frame budget since the previous call, and 0 means 60. At 60 the
     * budget is 16.67 ms, so 10 ms elapsed sleeps 6 ms after truncation. At 20 ms elapsed the
     * remainder is negative and there is no sleep, except on four or more cores, where a 1 ms
     * sleep is forced.
     */
    void LimitFps(int limitFps) {
        if (limitFps == 0) {
            limitFps = 60;
        }
        long off_time = System.currentTimeMillis() - limit_lastTime;
        float timePer = (1000.0f / limitFps) - off_time;
        if (cpuNumCores >= 4) {
            if (timePer <= 1)
                timePer = 1;
        }

        if (timePer >= 1) {
            try {
                Thread.sleep((long) timePer);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        limit_lastTime = System.currentTimeMillis();
    }

    private long startShowFps;
    private int fpsFrame;
    private long allTime;

    /**
     * After a 15-second warm-up from the first call, averages frame time as fps = 1000 * frames /
     * total ms, so three frames totalling 60 ms give 50.
     */
    private void showFps(long startTime) {
        if (startShowFps == 0)
            startShowFps = System.currentTimeMillis();
        if (System.currentTimeMillis() - startShowFps >= 15 * 1000) {
            fpsFrame++;
            int perFrameUseTime = (int) (System.currentTimeMillis() - startTime);
            allTime += perFrameUseTime;
            fps = (int) (1000 * fpsFrame / allTime);
        }
    }

    /**
     * Draws the two event counters as "sys,exe" at the same spot as drawFps.
     */
    private void showEventInfo(Canvas canvas) {
        paint.setColor(Color.YELLOW);
        paint.setTypeface(GameActivity.customtypeface);
        paint.setTextSize(20);
        paint.setAntiAlias(true);
        canvas.drawText(String.valueOf(sysEventSize) + ","
                + String.valueOf(exeEventSize), surfaceW - 100, surfaceH - 40,
                paint);
    }

    /**
     * Inserts the entry for a pointer id, or updates the existing entry in place.
     */
    private void updateTouchEventList(int action, int x, int y, int index) {
        TouchEvent tmpEvent = iTouchEventList.get(index);
        if (tmpEvent == null) {
            tmpEvent = new TouchEvent(action, x, y, index);
            iTouchEventList.put(index, tmpEvent);
        } else {
            tmpEvent.setEvent(action, x, y, index);
        }
    }

    /**
     * Shared by drawFps and showEventInfo, which each reset colour, typeface and size before
     * drawing.
     */
    Paint paint = new Paint();

    /**
     * Time of the last LimitFps call, used to measure the time spent since then.
     */
    long limit_lastTime = System.currentTimeMillis();

    /**
     * Filled by onKeyDown and onKeyUp and drained in onDrawFrame; a concurrent queue lets the
     * input and render threads share it without locks.
     */
    private ConcurrentLinkedQueue<KeyEvent> keyEvents = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<TouchEvent> motionEvents = new ConcurrentLinkedQueue<>();

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Api.Log("GameRender onSurfaceCreated&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&");
        // Only arms init; the engine itself starts on the first onDrawFrame.
        startGame();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {

    }

    /**
     * Receives the outcome of a capture: the JPEG path on success, or onFailure.
     */
    public interface GLScreenCaptureListener {
        void onSuccess(String imgPath);

        void onFailure();
    }
}
