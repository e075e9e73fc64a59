package com.siemens.semv.color;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.siemens.semv.utils.GraphicsTools;

import java.util.ArrayList;
import java.util.List;

public class SaturationValueView extends View
{

	private DisplayMetrics displayMetrics = null;
	private Paint paint = null;
	private Shader composedShader = null;
	/**
	 * The currently selected color.
	 */
	private float[] color = new float[] { 0f, 1f, 1f };
	/**
	 * The currently selected hue.
	 */
	private float[] colorHue = new float[] { 0f, 1f, 1f };
	// position of last user input
	private int lastX = -1, lastY = -1;
	// list of registered OnColorChangedListeners
	private List<OnColorChangedListener> listeners = null;


	// **************************************************************
	// ** CONSTRUCTORS


	public SaturationValueView(Context context)
	{
		super(context);
		init();
	}


	public SaturationValueView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}


	public SaturationValueView(Context context, AttributeSet attrs,
			int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
		init();
	}


	/**
	 * Inits the class.
	 */
	private void init()
	{
		displayMetrics = null;

		// draw in software so the composed shader is rendered
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}


	// **************************************************************
	// ** METHODS


	/**
	 * Set the display metrics so that we can adapt for pixel densities
	 * 
	 * @param displayMetrics
	 */
	public void setDisplayMetrics(DisplayMetrics displayMetrics)
	{
		this.displayMetrics = displayMetrics;
	}


	public int getTopLeftColor()
	{
		return Color.HSVToColor(colorHue);
	}


	public int getCurrentColor()
	{
		return Color.HSVToColor(color);
	}


	/**
	 * The hue is passed separately because colorToHSV yields hue 0 for grays, white and black,
	 * which would reset the gradient to red.
	 */
	public void setColor(float hue, int argbColor)
	{
		Color.colorToHSV(argbColor, color);
		colorHue[0] = hue;
		colorHue[1] = 1;
		colorHue[2] = 1;

		// is the color already set?
		if ((lastX >= 0) && (lastY >= 0))
		{
			// lastX and lastY stay -1 until the first touch, so this reuse only applies after one.
			float[] hsvCurrent = getHSVFromPosition(lastX, lastY);

			if (Color.HSVToColor(hsvCurrent) == argbColor)
			{
				// the color you set is the same as the one from the
				// saturation/value position. we want to make sure we
				// don't change the saturation/value, but just what we
				// set. That's why we will set color to the color
				// we already have.
				color = hsvCurrent;
			}
		}

		// set the shader to null
		composedShader = null;

		// redraw
		invalidate();
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		int topLeftColor;
		int selectedColor;
		int width;
		int height;
		int x;
		int y;
		int ringRadius;

		// get selected color
		selectedColor = getCurrentColor();

		// get the size of the view
		width = getMeasuredWidth();
		height = getMeasuredHeight();

		// get the position of the selection circle
		x = (int) (width * (1f - color[1]));
		// Saturation 1 sits at the left edge and value 1 at the top. With width 200 and saturation
		// 0.25, x is 150.
		y = (int) (height * (1f - color[2]));

		if (paint == null)
		{
			paint = new Paint();
		}

		// create a composed shader if we don't have one yet
		if (composedShader == null)
		{
			// get the integer color of the top left corner
			topLeftColor = getTopLeftColor();

			// are we in edit mode?
			if (!isInEditMode())
			{
				// The shader is cached until setColor clears it, and it is built from the size at
				// the time of drawing.
				Shader saturation = new LinearGradient(0, 0, width, 0, topLeftColor,
						Color.WHITE, Shader.TileMode.CLAMP);
				// Multiplying hue-to-white across by white-to-black down makes the top-left corner
				// the full hue and the bottom edge black.
				Shader value = new LinearGradient(0, 0, 0, height, Color.WHITE,
						Color.BLACK, Shader.TileMode.CLAMP);

				// save the composition
				composedShader = new ComposeShader(saturation, value,
						PorterDuff.Mode.MULTIPLY);
			}
			else
			{
				// In the layout editor a fixed cyan gradient is drawn and no ring is shown.
				composedShader = new LinearGradient(0, 0, width, 0, Color.CYAN,
						Color.WHITE, Shader.TileMode.CLAMP);
			}
		}

		// draw the rectangle
		paint.setShader(composedShader);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, width, height, paint);
		// Cleared so the selector ring is not drawn with the gradient.
		paint.setShader(null);

		// we need to multiply the radius with the density of the display
		ringRadius = (displayMetrics != null ? (int) (15 * displayMetrics.density)
				: 15);

		// draw the indicator circle
		if (!isInEditMode())
		{
			// The radius is 15 px, times the density when metrics are set. A density of 2 gives 30
			// px.
			GraphicsTools.drawSelectorRing(canvas, x, y, ringRadius,
					selectedColor, paint);
		}
	}


	/**
	 * Inverse of the mapping in onDraw: x=0 gives saturation 1 and x=width gives 0. With width 200
	 * and x=150, saturation is 0.25. The hue always comes from colorHue, not from the touched
	 * pixel.
	 */
	private float[] getHSVFromPosition(int x, int y)
	{
		int width;
		int height;
		float saturation;
		float value;

		// get the size of the view
		width = getMeasuredWidth();
		height = getMeasuredHeight();

		// get HSV values from x/y position
		saturation = 1f - Math.abs(x / (float) width);
		value = 1f - Math.abs(y / (float) height);

		return new float[] { colorHue[0], saturation, value };
	}


	/**
	 * Returning true for every action keeps move events coming while dragging.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int width;
		int height;
		int x;
		int y;
		float[] hsv;
		int selectedColor;

		// get the size of the view
		width = getMeasuredWidth();
		// Clipping keeps x and y within the view, so saturation and value stay within 0..1.
		height = getMeasuredHeight();

		// clip to our view
		x = Math.max(0, Math.min((int) event.getX(), width));
		y = Math.max(0, Math.min((int) event.getY(), height));

		// remember last position
		lastX = x;
		lastY = y;

		// get the color and notify the listeners
		hsv = getHSVFromPosition(x, y);
		selectedColor = Color.HSVToColor(hsv);
		// Only the listeners are told here. The color and the indicator change only when setColor
		// is called.
		notifyColorChangedListeners(selectedColor);

		// we consumed the event
		return true;
	}


	/**
	 * Adds the specified listener to the list of listeners.
	 * 
	 * @param listener
	 */
	public void addColorChangedListener(OnColorChangedListener listener)
	{
		if (listeners == null)
		{
			listeners = new ArrayList<OnColorChangedListener>();
		}
		// Duplicates are not filtered, so a listener added twice is notified twice.
		listeners.add(listener);
	}


	/**
	 * Notifies registered listeners on an OnColorChanged event
	 * 
	 * @param color
	 */
	private void notifyColorChangedListeners(int color)
	{
		if (listeners != null)
		{
			for (int i = 0; i < listeners.size(); i++)
			{
				listeners.get(i).colorChanged(color);
			}
		}
	}
}
