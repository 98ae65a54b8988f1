/*
 * Shows one splash picture centred in the view. It compares the view's width and height to choose
 * between a landscape file and a portrait file. Each size change, and each time the view becomes
 * visible, getOriginalImage reloads the picture: a copy in the game directory's assets folder is
 * preferred over the bundled asset of the same name. A picture smaller than the view is stretched,
 * then centred through posX and posY. Hiding the view recycles and clears the bitmap, and onDraw
 * paints only a live one, so the bitmap field and the offsets are state shared by the callbacks.
 */
package com.prirotor.hunter.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class MyLoadingImageView extends View {

	private Bitmap originalImage = null;
	private int viewWidth;
	private int viewHeight = 0;
	private Context mContext;

	/**
	 * Top-left corner where onDraw places the bitmap; it goes negative when the bitmap is larger
	 * than the view, which crops the picture evenly on both sides.
	 */
	int posX =0;
	int posY =0;

	/**
	 * Static, so every instance shares it; the constructor loads the landscape picture only while
	 * it is true.
	 */
	static boolean isFirst=true;
	@SuppressWarnings("deprecation")
	public MyLoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		String gameAssetsDir = Api.getGameDir(context) + "/assets/";

		try {
			
			String imagePathName = gameAssetsDir + "toppic.jpg";
			File file = new File(imagePathName);
			if (isFirst) {
				if (file.exists()) {
					originalImage = MyLoadingResImageView.getBitMap(context, imagePathName, true);
				} else {
					originalImage = MyLoadingResImageView.getBitMap(context, "toppic.jpg", false);
				}
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		mContext = context;
	}

	/**
	 * Stretches the bitmap to exactly dst_w by dst_h with separate horizontal and vertical
	 * factors, so the aspect ratio is not kept; for example 400x300 to 800x300 gives factors 2 and
	 * 1.
	 */
	public Bitmap imageScale(Bitmap bitmap, int dst_w, int dst_h) {  
        int src_w = bitmap.getWidth();  
        int src_h = bitmap.getHeight();  
        float scale_w = ((float) dst_w) / src_w;  
        float scale_h = ((float) dst_h) / src_h;    
        Matrix matrix = new Matrix();  
        matrix.postScale(scale_w, scale_h);  
        return Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix, true);
    }  
	
	@SuppressWarnings("deprecation")
    public Bitmap getOriginalImage(Context context,int view_w,int view_h) {
    	
    	Bitmap	originalImage = null;
		String gameAssetsDir = Api.getGameDir(context) + "/assets/";
		try{
			// A size wider than tall picks toppic.jpg; anything else, including a square or a 0x0
			// size, picks toppic_vertical.jpg.
			if(view_w > view_h){
				Api.Log("OthersLogin.isLandScape");
				String imagePathName = gameAssetsDir + "toppic.jpg";
				File file = new File(imagePathName);
				// The file under the game directory wins; otherwise getBitMap opens the same name
				// through the AssetManager because isPath is false.
				if (file.exists()) {
					originalImage = MyLoadingResImageView.getBitMap(context, imagePathName, true);
				} else {
					originalImage = MyLoadingResImageView.getBitMap(context, "toppic.jpg", false);
				}
			} else {
				Api.Log("OthersLogin.vertical");
				String imagePathName = gameAssetsDir + "toppic_vertical.jpg";
				File file = new File(imagePathName);
				if (file.exists()) {
					originalImage = MyLoadingResImageView.getBitMap(context, imagePathName, true);
				} else {
					originalImage = MyLoadingResImageView.getBitMap(context, "toppic_vertical.jpg", false);
				}

			}
		} catch(Exception e){
			e.printStackTrace();
			originalImage = null;
		}
		return originalImage;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		Api.Log("onSizeChanged:w:"+w+"  h:"+h + " oldw:"+oldw + "  oldh"+oldh);
		viewWidth = w;
		viewHeight = h;
		// Reloading on every size change lets a rotation switch between the landscape and portrait
		// files.
		originalImage = getOriginalImage(mContext,w,h);
		// A picture that cannot be loaded leaves the view empty.
		if (originalImage == null) {
			super.onSizeChanged(w, h, oldw, oldh);
			return;
		}
		int mywidth = originalImage.getWidth();
		int myheight = originalImage.getHeight();
		int view_w = this.getWidth();
		int view_h = this.getHeight();
		// Only a bitmap smaller than the view in at least one dimension is stretched, and then to
		// the view's exact size on both axes; a 720x1280 picture in a 1080x1920 view gets factors
		// 1.5 and 1.5 and becomes 1080x1920. A larger picture keeps its size and is cropped by
		// centring.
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
		
		// Integer halves centre the bitmap; a 1280x720 picture in a 1080x600 view gives posX = 540
		// - 640 = -100 and posY = 300 - 360 = -60.
		posX = view_w / 2 - mywidth / 2;
		posY = view_h / 2 - myheight / 2;
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		viewWidth = this.getWidth();
		viewHeight = this.getHeight();
		if (visibility == VISIBLE) {
			// Becoming visible must reload, because the hidden branch below recycled and cleared
			// the previous bitmap.
			originalImage = getOriginalImage(mContext,viewWidth,viewHeight);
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
			// Recycling frees the pixel memory while hidden; nulling the field makes later
			// callbacks reload instead of reusing a recycled bitmap.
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
		// The isRecycled check keeps a bitmap freed by the hiding branch from reaching drawBitmap.
		if (originalImage != null&& !originalImage.isRecycled()) {
			canvas.drawBitmap(originalImage, posX, posY, null);
		}
		super.onDraw(canvas);
	}

}
