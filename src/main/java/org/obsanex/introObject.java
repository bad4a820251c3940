package org.obsanex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class introObject {
	//x and y are the centre of the image
	int x,y,alpha = 255,speed = 1;
	int targetX,targetY,targetAlpha = 255;
	boolean repeat = false;
	Bitmap image;
	Paint paint = new Paint();

	public introObject(int x, int y, Bitmap image) {
		this.x = x;
		this.y = y;
		targetX = x;
		targetY = y;
		this.image = image;
	}

	public void beginMove(int[] step){
		// -1 keeps the current target
		if(step[myCanvas.ANIMATION_X] != -1){
			targetX = step[myCanvas.ANIMATION_X];
		}
		if(step[myCanvas.ANIMATION_Y] != -1){
			targetY = step[myCanvas.ANIMATION_Y];
		}
		if(step[myCanvas.ANIMATION_A] != -1){
			targetAlpha = step[myCanvas.ANIMATION_A];
		}
	}

	public void pgl(){
		// Moves at most speed pixels a tick and stops exactly on the target: x 10, target 12,
		// speed 5 gives 12, not 15.
		x += Math.max(-speed, Math.min(speed, targetX-x));
		y += Math.max(-speed, Math.min(speed, targetY-y));
		// alpha fades 5 a tick like the loading screen, kept within 0 to 255
		alpha += Math.max(-5, Math.min(5, targetAlpha-alpha));
		alpha = Math.max(0, Math.min(255, alpha));
	}

	public void paint(Canvas g){
		paint.setAlpha(alpha);
		int left = x-image.getWidth()/2;
		int top = y-image.getHeight()/2;
		if(repeat){
			// side by side across the whole width so the stage stays covered while it scrolls
			left = left%image.getWidth();
			if(left > 0){
				left -= image.getWidth();
			}
			for(;left<g.getWidth();left += image.getWidth()){
				g.drawBitmap(image, left, top, paint);
			}
		}
		else{
			g.drawBitmap(image, left, top, paint);
		}
	}
}
