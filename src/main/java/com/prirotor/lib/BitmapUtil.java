/*
 * Renders text with Android Canvas and Paint into pooled ARGB_8888 bitmaps and hands the raw
 * pixels to native code. The draw methods split text on newlines and size the bitmap from the
 * widest line and the line count. They reuse a pooled bitmap of exactly that size or create and
 * pool a new one, draw each line, copy the pixels into a byte array and call a Natives method with
 * the drawing parameters. The canvas, paint, current bitmap and pool are all static and
 * unsynchronized, so each call changes paint settings that later calls see. Pooled bitmaps stay
 * until clearBitmapPool recycles them.
 */
package com.prirotor.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.prirotor.hunter.GameActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class BitmapUtil {
	private static final int HORIZONTALALIGN_LEFT = 0;
	private static final int HORIZONTALALIGN_RIGHT = 1;
	private static final int HORIZONTALALIGN_CENTER = 2;

	public static Canvas canvas = new Canvas();
	public static Paint paint = new Paint();
	public static Bitmap textBitmap;
	/**
	 * Matched only by exact width and height; a bitmap handed out stays in the list, and only
	 * clearBitmapPool removes entries.
	 */
	public static ArrayList<Bitmap> BitmapPool = new ArrayList<Bitmap>();
	public static BitmapFactory.Options options = new BitmapFactory.Options();

	public static void createTextBitmap(int maxWidth, int maxHeight)
	{
		// Replaces the shared canvas object itself, not just its target bitmap.
		textBitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(textBitmap);
		System.out.println("createTextBitmap java success");
	}

	public static void copyPixels(String text, int fontsize) {
	}
			
	public static void resetCanvas(){
		// CLEAR sets every pixel to transparent; the paint is then left in SRC mode, so later text
		// pixels replace what is under them. Newly created bitmaps skip this reset and keep
		// whatever mode the paint last had.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPaint(paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}
	
	public static Bitmap getBitmapFromPool(int width,int height){
		 // Linear search returning the first exact size match, or null when none fits.
		 int size = BitmapPool.size();
		 int i;
		 Bitmap tempBitmap;
		 Bitmap realBitmap = null;
		 for(i=0;i<size;i++){
			 tempBitmap = BitmapPool.get(i);
			 if(tempBitmap.getWidth()==width&&tempBitmap.getHeight()==height){
				 realBitmap = tempBitmap;
				 break;
			 }
		 }
		 return realBitmap;
	}
	
	public static void saveBitmapToPool(Bitmap tex){
		BitmapPool.add(tex);
	}	
	public static void clearBitmapPool(){
		
		int size = BitmapPool.size();
		// Recycles every pooled bitmap, including one still referenced by textBitmap, before
		// emptying the list.
		for(int i = 0; i < size; i++){
			Bitmap pic = BitmapPool.get(i);
			pic.recycle();
		}
		
		BitmapPool.clear();
	}
	
	public static void drawTextToBitmap(String text, int x, int y, int fontSize, int fontColor, int htype,int flag){
		// With the fake-bold flag the typeface is not set, so the one from the previous call
		// stays.
		if(flag==Paint.FAKE_BOLD_TEXT_FLAG){
			paint.setFakeBoldText(true);
		}else{
			paint.setFakeBoldText(false);
            paint.setTypeface(GameActivity.customtypeface);
		}
		
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        
        // String.split drops trailing empty strings, so "a\n" gives one line and "a\nb" gives two.
        String[] textList = text.split("\n");
        
		int width = getTextArrayWidth(textList, fontSize);
		int height = getTextArrayHeight(textList, fontSize);
		
		// Empty text gives width 0, so nothing is drawn and native code is not called.
		if (width <= 0 || height <= 0)
			return;
		
		textBitmap = getBitmapFromPool(width, height);
		if(textBitmap!=null){
			canvas.setBitmap(textBitmap);
			// A reused bitmap still holds the previous text, so it is wiped before drawing.
			resetCanvas();
		}else{
			textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(textBitmap);
			saveBitmapToPool(textBitmap);
		}
		
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setColor(fontColor);
        // Top is negative, so a baseline at -top puts the first line's top at y=0. Example: top
        // -22.3 and bottom 5.6 give a 28-pixel line, so two lines make height 56 and a step of 28,
        // with baselines at 22.3 and 50.3.
        drawTextArray(textList, 0, -paint.getFontMetrics().top, height / textList.length);

        // Four bytes per pixel, matching ARGB_8888; native byte order is used for the copy.
        byte[] pixels = new byte[width * height * 4];
        ByteBuffer buf = ByteBuffer.wrap(pixels);
        buf.order(ByteOrder.nativeOrder());
        textBitmap.copyPixelsToBuffer(buf);
		Natives.NativeInitBitmapDC(textBitmap.getWidth(), textBitmap.getHeight(), pixels, text, fontSize, fontColor, flag,x,y,htype);
	}
	
	public static void drawShaderTextToBitmap(String text, int x, int y, int fontSize, int fontColor, int htype, float radius, float dx, float dy, int shadowColor){
		paint.setTypeface(GameActivity.customtypeface);
		
        paint.setTextSize(fontSize);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        
        String[] textList = text.split("\n");
              
		int width = getTextArrayWidth(textList, fontSize);
		int height = getTextArrayHeight(textList, fontSize);
		
		if (width <= 0 || height <= 0)
			return;
		
		textBitmap = getBitmapFromPool(width, height);
		if(textBitmap!=null){
			canvas.setBitmap(textBitmap);
			resetCanvas();
		}else{
			textBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas.setBitmap(textBitmap);
			saveBitmapToPool(textBitmap);
		}
		
        paint.setTextAlign(Paint.Align.LEFT);
        Paint.FontMetrics fontMetrics =paint.getFontMetrics();
        // A positive radius gives a blurred shadow via the shadow layer; otherwise a hard shadow
        // is drawn as the same text in shadowColor, offset by dx and dy, before the main text.
        if(radius > 0){
        	paint.setShadowLayer(radius, dx, dy, shadowColor);
        }
        else{
        	paint.setColor(shadowColor); 
        	drawTextArray(textList, dx, -fontMetrics.top+dy, height / textList.length);
        }
        	
        paint.setColor(fontColor);
        drawTextArray(textList, 0, -fontMetrics.top, height / textList.length);

        byte[] pixels = new byte[width * height * 4];
        ByteBuffer buf = ByteBuffer.wrap(pixels);
        buf.order(ByteOrder.nativeOrder());
        textBitmap.copyPixelsToBuffer(buf);
		Natives.NativeInitShaderBitmapDC(textBitmap.getWidth(), textBitmap.getHeight(), pixels, text, fontSize, fontColor, radius, dx, dy, shadowColor, x, y, htype);
		
        // The shared paint would otherwise keep the shadow for every later draw.
        if(radius>0){
        	paint.setShadowLayer(0, 0, 0, 0);
        }
	}
	
	public static void drawTextArray(String[] text, float x, float y, int fontHeight) {
		for (int i = 0;i < text.length; i++){
			canvas.drawText(text[i], x, y, paint);
			// Only y moves; every line starts at the same x, so lines are left-aligned.
			y += fontHeight;
		}
	}

	public static int getTextArrayWidth(String[] text, int fontsize) {
		int ret = 0;
		for (int i = 0;i < text.length; i++) {
			int width = getTextWidth(text[i], fontsize);
			if (width > ret)
				ret = width;
		}
		return ret;
	}

	public static int getTextWidth(String text, int fontSize) {
		int ret = 0;
		// Embedded newlines are measured line by line, returning the widest line.
		if (text.indexOf("\n") >= 0) {
			ret = getTextArrayWidth(text.split("\n"), fontSize);
		} else {
			paint.setTextSize(fontSize);
			float width = paint.measureText(text, 0, text.length());
			// Rounded up so the bitmap is never narrower than the measured text.
			ret = (int)Math.ceil(width);
		}
		return ret;
	}

	public static int getTextArrayHeight(String[] text, int fontsize) {
		return getFontHeight(fontsize) * text.length;
	}

	public static int getFontHeight(int fontSize) {
		paint.setTextSize(fontSize);
        Paint.FontMetrics fontMetrics =paint.getFontMetrics();
        // Bottom minus the negative top gives the full line height, which getTextArrayHeight
        // multiplies by the line count.
        float realfontHeight = fontMetrics.bottom - fontMetrics.top;
		return (int)Math.ceil(realfontHeight);
	}

	public static int getFontBottom(int fontSize) {
		paint.setTextSize(fontSize);
        Paint.FontMetrics fontMetrics =paint.getFontMetrics();
		// Truncated toward zero, unlike getFontHeight, which rounds up.
		return (int)fontMetrics.bottom;
	}
}
