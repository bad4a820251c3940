/*
 * Keeps an image button by its top-left corner, worked out from the centre it is given, and draws
 * and hit-tests it by its bitmap's bounds.
 */
package org.obsanex;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class myButton {
	//the top-left corner of the button
	int x,y;
	Bitmap image;

	public myButton(int centreX, int centreY, Bitmap image) {
		this.image = image;
		x = centreX-image.getWidth()/2;
		y = centreY-image.getHeight()/2;
	}

	public void paint(Canvas g){
		g.drawBitmap(image, x, y, null);
	}

	/**
	 * Bounds are half-open: for a 100 px wide image with x at 50, a touch at 50 hits and one at
	 * 150 misses.
	 */
	public boolean hit(float hitX, float hitY){
		return hitX >= x && hitX < x+image.getWidth() && hitY >= y && hitY < y+image.getHeight();
	}
}
