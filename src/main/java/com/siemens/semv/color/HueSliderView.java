/*
 * Draws a horizontal hue bar, from red through the spectrum back to red, with a selector ring at
 * currentHue. It maps the touch x position to a hue between 0 and 360 and reports it through
 * hueChanged. A touch does not move the ring by itself: the listener must call setHue back, which
 * clamps the value and redraws.
 */
package com.siemens.semv.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.siemens.semv.utils.GraphicsTools;

import java.util.ArrayList;
import java.util.List;

public class HueSliderView extends View {

	private Paint paint = null;
	private Shader hueShader = null;
	private int lastTouchX = 0;
	private float currentHue; // Hue currently shown by the slider
	private List<OnColorChangedListener> listeners = null;

	public HueSliderView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public HueSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HueSliderView(Context context) {
		super(context);
		init();
	}

	public int getHueAsColor() {
		return Color.HSVToColor(new float[] {
			this.getHue(), 1f, 1f
		});
	}

	public float getHue() {
		return currentHue;
	}

	/**
	 * Clamps before redrawing; for example, -10 becomes 0 and 400 becomes 360.
	 */
	public void setHue(float hue) {
		currentHue = Math.max(0f, hue);
		currentHue = Math.min(currentHue, 360f);
		invalidate();
	}

	public float getHueFromPosition(int x) {
		// Linear in width; for example, with width 200, x = 50 gives 50/200*360 = 90.
		float hue = (float)x / this.getMeasuredWidth() * 360f;
		hue = Math.max(0f, hue);
		hue = Math.min(hue, 360f);
		return hue;
	}

	/**
	 * Hues within 0.001 of 360 map to width-1 rather than width, which keeps the ring inside the
	 * view. For example, with width 200, hue 90 gives position 50.
	 */
	private int getPositionFromHue() {
		int pos = 0;
		int width = this.getMeasuredWidth();
		float hue = this.getHue();
		if (hue < 0.001f) {
			// Hug the left
			pos = 0;
		} else if (hue > 359.999f) {
			// Hug the right
			pos = width - 1;
		} else {
			// Determine roughly where we should be
			pos = (int)(width * (hue / 360f));
		}
		return pos;
	}

	private void init() {

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int selected = getHueAsColor();
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();

		// Initialise the paint object if it isn't already
		if (paint == null) {
			paint = new Paint();
		}

		paint.setAntiAlias(false);

		// Create the shader (only if we don't have one)
		if (hueShader == null) {
			// With no stop positions given, the seven colors are spaced evenly, matching hues 0,
			// 60, ... 360. The shader is built once from the width at the first draw and reused
			// after that.
			int[] colors = new int[] {
				Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
				Color.MAGENTA, Color.RED
			};
			hueShader = new LinearGradient(0f, 0f, width, 0f, colors, null, Shader.TileMode.CLAMP);

		}

		// Fill in with a gradient
		paint.setShader(hueShader);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0f, 0f, width, height, paint);
		paint.setShader(null);

		// Draw the selector ring at the current hue
		int activeX = getPositionFromHue();
		// The layout editor's preview skips the ring.
		if (!isInEditMode()) {
			// The ring is centred vertically with a radius of half the height, and is filled with
			// the hue at full saturation and value.
			GraphicsTools.drawSelectorRing(canvas, activeX, height / 2, height / 2, selected, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch event (down, move, up) reports a hue, with x clamped to 0..width; returning
		// true keeps the rest of the gesture coming to this view.
		lastTouchX = (int)(event.getX());
		lastTouchX = Math.max(0, lastTouchX);
		lastTouchX = Math.min(lastTouchX, this.getMeasuredWidth());
		float hue = this.getHueFromPosition(lastTouchX);

		notifyColorChangedListeners(hue);
		return true;
	}

	public void addColorChangedListener(OnColorChangedListener listener) {
		if (listeners == null) {
			listeners = new ArrayList<OnColorChangedListener>();
		}
		listeners.add(listener);
	}

	/**
	 * The list is created on the first add, so nothing is sent before a listener is registered.
	 */
	private void notifyColorChangedListeners(float hue) {
		if (listeners != null) {
			for (int idx = 0; idx < listeners.size(); idx++) {
				listeners.get(idx).hueChanged(hue);
			}
		}
	}
}
