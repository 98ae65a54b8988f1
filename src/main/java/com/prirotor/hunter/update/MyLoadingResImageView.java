/*
 * Shows one of three loading pictures, picked at random, centred in the view. It also supplies the
 * getBitMap decoder that MyLoadingImageView uses. loadOriginalBitmap picks a number from 1 to 3,
 * prefers loading_N.png in the game directory's assets folder and falls back to the bundled asset.
 * It runs from the constructor, on every size change and whenever the view becomes visible, so a
 * different picture may appear each time. A picture smaller than the view is stretched to the
 * view's size and centred through posX and posY; hiding the view recycles and clears the bitmap.
 */
package com.prirotor.hunter.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Random;

public class MyLoadingResImageView extends View {

	Bitmap originalImage = null;
	int posX =0;
	int posY =0;
	Context mContext = null;
	
	@SuppressWarnings("deprecation")
	public MyLoadingResImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		String gameAssetsDir = Api.getGameDir(context) + "/assets/";

		Random random = new Random();
		// nextInt(3) returns 0 to 2, so num is 1, 2 or 3, naming loading_1.png to loading_3.png.
		int num = random.nextInt(3) + 1;
		String name = "loading_" + num + ".png";
		try {
			String imagePathName = gameAssetsDir + name;
			File file = new File(imagePathName);
			if (file.exists()) {
				originalImage = MyLoadingResImageView.getBitMap(context, imagePathName, true);
			} else {
				originalImage = MyLoadingResImageView.getBitMap(context, name, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public void loadOriginalBitmap(){
		// A null context leaves the current bitmap unchanged.
		if (mContext != null) {
			String gameAssetsDir = Api.getGameDir(mContext) + "/assets/";

			Random random = new Random();
			int num = random.nextInt(3) + 1;
			String name = "loading_" + num + ".png";
			try {
				String imagePathName = gameAssetsDir + name;
				File file = new File(imagePathName);
				// The file under the game directory wins; otherwise the name is opened as a
				// bundled asset.
				if (file.exists()) {
					originalImage = MyLoadingResImageView.getBitMap(mContext, imagePathName, true);
				} else {
					originalImage = MyLoadingResImageView.getBitMap(mContext, name, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns a copy stretched to dst_w by dst_h on independent axes; for example 200x100 to
	 * 400x400 gives factors 2 and 4.
	 */
	public static Bitmap imageScale(Bitmap bitmap, int dst_w, int dst_h) {
		int src_w = bitmap.getWidth();
		int src_h = bitmap.getHeight();
		float scale_w = ((float) dst_w) / src_w;
		float scale_h = ((float) dst_h) / src_h;
		Matrix matrix = new Matrix();
		matrix.postScale(scale_w, scale_h);
		return Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix, true);
	}
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Api.Log("onSizeChanged:w:"+w+"  h:"+h + " oldw:"+oldw + "  oldh"+oldh);
		// Loading here replaces the shown bitmap, so a resize may switch to a different random
		// picture.
		loadOriginalBitmap();
		// A picture that cannot be loaded leaves the view empty.
		if (originalImage == null) {
			super.onSizeChanged(w, h, oldw, oldh);
			return;
		}
		int mywidth = originalImage.getWidth();
		int myheight = originalImage.getHeight();
		int view_w = this.getWidth();
		int view_h = this.getHeight();
		// A bitmap is stretched to exactly the view size when either side falls short; otherwise
		// it keeps its size and is cropped by centring. A 500x500 picture in a 600x400 view
		// becomes 600x400.
		if (view_w > mywidth || view_h > myheight) {
			float scaX = ((float) (view_w)) / mywidth;
			float scaY = ((float) (view_h)) / myheight;
			Matrix matrix = new Matrix();
			matrix.postScale(scaX, scaY);
			Bitmap newBitmap = Bitmap.createBitmap(originalImage, 0, 0, mywidth, myheight, matrix, true);
			mywidth = newBitmap.getWidth();
			myheight = newBitmap.getHeight();
			originalImage = newBitmap;
		}
		
		posX = view_w / 2 - mywidth / 2;
		posY = view_h / 2 - myheight / 2;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		if (visibility == VISIBLE) {
			loadOriginalBitmap();
			if (originalImage == null) {
				super.onVisibilityChanged(changedView, visibility);
				return;
			}
			int mywidth = originalImage.getWidth();
			int myheight = originalImage.getHeight();
			int view_w = this.getWidth();
			int view_h = this.getHeight();
			if (view_w > mywidth || view_h > myheight) {
				float scaX = ((float) (view_w)) / mywidth;
				float scaY = ((float) (view_h)) / myheight;
				Matrix matrix = new Matrix();
				matrix.postScale(scaX, scaY);
				Bitmap newBitmap = Bitmap.createBitmap(originalImage, 0, 0, mywidth, myheight, matrix, true);
				mywidth = newBitmap.getWidth();
				myheight = newBitmap.getHeight();
				originalImage = newBitmap;
			}
			
			posX = view_w / 2 - mywidth / 2;
			posY = view_h / 2 - myheight / 2;
		} else {
			// Recycling frees the pixel memory while hidden; nulling the field makes the next
			// visible call load afresh.
			if (originalImage != null&&!originalImage.isRecycled()) {
				originalImage.recycle();
			}
			originalImage = null;
		}
		super.onVisibilityChanged(changedView, visibility);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// Only null is checked here; the hiding branch nulls the field right after recycling it.
		if (originalImage != null) {
			canvas.drawBitmap(originalImage, posX, posY, null);
		}
		super.onDraw(canvas);
	}
	/**
	 * Decodes from a file path when isPath is true, or from an asset name through the
	 * AssetManager. Any exception, including a missing file, is printed and yields null, so every
	 * caller must handle a null result.
	 */
	public static Bitmap getBitMap(Context context, String filePath, boolean isPath) {
    	Bitmap bitmap = null;
    	try {
    		InputStream is;
    		if(isPath) {
    			is = new FileInputStream(filePath);
    		} else {
    			AssetManager am = context.getResources().getAssets();
    			is = am.open(filePath);
    		}
    
    		Options opts = new Options();
    		// Gives the decoder a 100 KB scratch buffer; inPurgeable and inInputShareable are
    		// deprecated BitmapFactory options.
    		opts.inTempStorage = new byte[100 * 1024];
    		opts.inPurgeable = true;
    		// Any path containing toppic_vertical.jpg is decoded without inInputShareable; every
    		// other name sets it.
    		if(!filePath.contains("toppic_vertical.jpg")){
    			opts.inInputShareable = true;
    		}
    		bitmap = BitmapFactory.decodeStream(is, null, opts);
    		// decodeStream returns null for data it cannot decode, and that null reaches the
    		// caller too.
    		is.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return bitmap;
    }

}
