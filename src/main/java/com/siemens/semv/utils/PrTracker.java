/*
 * Records a rectangle fill, an ellipse fill and a fill of a polygon approximating the ellipse,
 * each under its own clip, into a Picture ten times the canvas size, then replays it scaled down
 * onto the given canvas.
 */
package com.siemens.semv.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.RectF;

public class PrTracker {
	
	/**
	 * Records a picture with repeated clipPath calls (rectangle, oval and polygon clips)
	 * and draws it scaled to fit the given canvas.
	 * */
	public static void clipPathCrash(Canvas canvas)
	{
		Picture picture = new Picture();
		// The recording is ten times the target in each dimension, so a 100x80 canvas gives a
		// 1000x800 picture.
		Canvas c = picture.beginRecording(canvas.getWidth()*10, canvas.getHeight()*10);
		
		RectF r = new RectF (50, 50, c.getWidth()-50, c.getHeight()-50);
		
		// Each clip sits inside save/restore, so the next shape starts again from an unclipped
		// canvas.
		c.save();
		Path path = new Path();
		path.addRect(r, Path.Direction.CW); 
		c.clipPath(path);
		c.clipPath(path);
		c.drawColor(Color.RED);
		c.restore();
		
		c.save();
		Path p2 = new Path();
		p2.addOval(r, Path.Direction.CW);
		c.clipPath(p2);
		c.clipPath(p2);
		c.drawColor(Color.BLUE);
		c.restore();
		
		Path path3 = new Path();
		// The angle step is 2π/20, giving about twenty vertices on the ellipse inscribed in r.
		// Float accumulation decides whether a last step near 2π is taken.
		float intervals = (float) (2*Math.PI/20);
		for (float angle=0; angle<2*Math.PI;angle+=intervals)
		{
			float x = r.centerX() + (float) (r.width()/2 * Math.cos(angle));
		    float y = r.centerY() + (float) (r.height()/2 * Math.sin(angle));
		    
			// Only the first pass has an angle of exactly 0, so it opens the contour and every
			// later point extends it.
			if (angle==0){
				path3.moveTo(x, y);
			}
			else {
				path3.lineTo(x, y);
			}
		}
		path3.close();
		c.save();
		c.clipPath(path3);
		c.clipPath(path3);
		c.drawColor(Color.GREEN);
		c.restore();
		
		picture.endRecording();
		
		Matrix m = new Matrix();
		// Both rectangles have the same proportions, so CENTER yields a uniform scale of 1/10 with
		// no offset.
		m.setRectToRect(new RectF(0,0,picture.getWidth(),picture.getHeight()), new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), Matrix.ScaleToFit.CENTER);
		canvas.concat(m);
		canvas.drawPicture(picture);
	}
}
