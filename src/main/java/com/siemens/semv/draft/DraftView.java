/*
 * Displays one drawing sheet as a zoomable, pannable picture. getPicture chooses the vector
 * picture to show, preferring one rendered by a background task while the sheet's own picture is
 * incomplete. onDraw then updates the current transform from the queued touch events or refits it,
 * clamps it in validateTransform, and paints whichever cached bitmap from PictureRenderer matches
 * best, asking the renderer for a new one whenever the match is not exact. onTouchEvent only
 * queues touches and invalidates, so every transform change happens inside onDraw, and
 * isSheetFitted reports whether that transform is still the fit.
 */
package com.siemens.semv.draft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.siemens.semv.doc.SEVSheet;
import com.siemens.semv.doc.SEVSheetPicture;
import com.siemens.semv.math.TPos2d;
import com.siemens.semv.math.TVec2d;
import com.siemens.semv.math.TouchEventHandler;
import com.siemens.semv.utils.Threading;

public
class DraftView extends View
{
	private static final String TAG = "DraftView";

	private SEVSheet sheet = null;	// input

	/**
	 * Set at start and when creation of the sheet picture is requested; makes onDraw take the
	 * canvas size and refit, and is cleared after the first draw that has a picture.
	 */
	private boolean firstDisplay;
	private boolean needsFit;		// if true then perform fit and set base transform
	private GestureDetector gestureDetector = null;
	private PictureRenderer pictureRenderer = null;
	/**
	 * Keeps the view from registering with the sheet again while the sheet picture is still
	 * missing.
	 */
	private boolean creatingPicture = false;

	/**
	 * Picture-to-canvas transform used for drawing; starts equal to baseTransform and is changed
	 * by touch gestures.
	 */
	private final Matrix currentTransform = new Matrix();

	/**
	 * Transform produced by fit(); it is the lower bound for zoom and defines the area panning may
	 * not leave.
	 */
	private final Matrix baseTransform = new Matrix();
	private final float[] baseValues = new float[9];

	private final float[] currValues = new float[9];
	/**
	 * Canvas size seen at the last check; validateTransform compares it with the current canvas to
	 * detect a resize.
	 */
	private final RectF canvasRect = new RectF();
	private final RectF currRect = new RectF();
	private final RectF origRect = new RectF();
	private final Matrix currInv = new Matrix();
	private final Matrix baseInv = new Matrix();
	

	private TouchEventHandler touches;
	/**
	 * Outputs of ApplyEventsForDraft, overwritten on each draw and then applied to
	 * currentTransform.
	 */
	private final TVec2d pan = new TVec2d(0.0f, 0.0f);
	private final TPos2d scalePt = new TPos2d(0.0f, 0.0f);
	private final TVec2d scale = new TVec2d(1.0f, 1.0f);

	/**
	 * The first bitmap the renderer returned, kept to fill parts of the view that a mismatched
	 * bitmap leaves uncovered; it is replaced only by a complete bitmap with the same matrix and
	 * rect.
	 */
	private boolean fittedBitmapIsComplete = false;
	private Bitmap fittedBitmap = null;
	private final RectF fittedBitmapRect = new RectF();
	private final Matrix fittedBitmapMatrix = new Matrix();

	// if renderer has not produced a bitmap, then keep using the previous bitmap
	// this avoids blank image while zooming or panning
	private Bitmap previousBitmap = null;
	private final RectF previousBitmapRect = new RectF();
	private final Matrix previousBitmapMatrix = new Matrix();

	/**
	 * Reused holder that getBitmap fills with the renderer's latest bitmap, its rect, matrix and
	 * completeness.
	 */
	private PictureRenderer.PictureRendererOutput picOut = new PictureRenderer.PictureRendererOutput();

	/**
	 * Scratch objects reused on each draw so onDraw does not allocate them.
	 */
	private final Matrix tmpMatrix = new Matrix();
	private final Matrix tmpMatrix2 = new Matrix();
	private final float[] tmpValues = new float[9];
	private final RectF tmpRect = new RectF();
	/**
	 * Picture produced by the background render; whenever it has content it is shown in place of
	 * the sheet's picture.
	 */
	SEVSheetPicture localPicture = null;
	/**
	 * True from the start of a background render until its picture is first seen, or until the
	 * sheet picture completes, so only one render is started.
	 */
	boolean creatingLocalPicture = false;
	/**
	 * Makes the next exact-match draw request a re-render even though the bitmap already fits the
	 * transform, so newly available picture content replaces the old bitmap.
	 */
	boolean forceBitmapRegen = false;

	private MotionEvent.PointerProperties pointerProperties = new MotionEvent.PointerProperties();
	private MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();

	//-----------------------------------------------------------------------------
	public
	DraftView(Context context)
	{
		super(context);
		init(context);
	}

	//-----------------------------------------------------------------------------
	public
	DraftView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	//-----------------------------------------------------------------------------
	public
	DraftView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	//-----------------------------------------------------------------------------
	private void init(Context context)
	{
        setBackgroundColor(Color.WHITE);
        firstDisplay = true;
        needsFit = true;
        
        creatingPicture = false;

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        setFilterTouchesWhenObscured(true);
        gestureDetector = new GestureDetector(context, new GestureListener(this));

        touches = new TouchEventHandler(100, 10);
        
	}

	//-----------------------------------------------------------------------------
	public void setSheet(SEVSheet s)
	{
		sheet = s;
	}

	/**
	 * True while the current transform equals the fit, that is, when the sheet is neither zoomed
	 * nor panned; validateTransform snaps back to the fit whenever zoom falls to or below it.
	 */
	public boolean isSheetFitted() {
		return baseTransform == null || currentTransform == null || baseTransform.equals(currentTransform);
	}

	//-----------------------------------------------------------------------------
	private class GestureListener extends GestureDetector.SimpleOnGestureListener
	{
		public GestureListener(DraftView draftView) {}

		//-----------------------------------------------------------------------------
		@Override
		public boolean onDown(MotionEvent e)
		{
			return true;
		}

		//-----------------------------------------------------------------------------
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Dropping the queued touches stops them from being applied to the transform in the
			// next draw.
			touches.ClearEvents();
			setInDynamics(false);
			return true;
		}

		//-----------------------------------------------------------------------------
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			touches.ClearEvents();
			// The refit happens in the next onDraw, which resets currentTransform to the fit.
			setNeedsFit(true);
			setInDynamics(false);
			invalidate();
			return true;
		}
	}

	/**
	 * Returns the picture to draw, or null while none has content. If the sheet picture is
	 * missing, the view registers with the sheet and waits. If the sheet picture exists but is
	 * incomplete, a single background render of the whole sheet file is started.
	 */
	private SEVSheetPicture getPicture() {
		Picture pic = null;

		SEVSheetPicture combinedPicture = null;

		// local picture is computed in background thread. 
		// if available then use it, regardless of current state of sheet picture.
		// sheet picture will be used only when local picture is not available.
		if (localPicture != null) {
			// The first time the finished local picture is seen, the pending flag is cleared and a
			// bitmap refresh is forced so the new content is shown.
			if (creatingLocalPicture) {
				creatingLocalPicture = false;
				forceBitmapRegen = true;
			}

			pic = localPicture.getPicture();
			if (pic != null) {

				combinedPicture = localPicture;
			}
		}

		if (pic == null) {

			// create picture if necessary
			SEVSheetPicture sp = null;
			if (sheet != null) {
				sp = sheet.getSheetPicture();



				if (sp == null) {
					// firstDisplay is set again so the view refits once the picture arrives.
					if (!creatingPicture) {
						sheet.addListeners(DraftView.this);
						creatingPicture = true;
						firstDisplay = true;
					}
				}
				else if (sp.getPicture() != null) {
					combinedPicture = sp;
				}
			}

			if (sp != null) {
				// if sheet picture is not complete then request background rendering into local picture.

				if (sp.isComplete()) {
					// The sheet picture completed while a background render was pending; the flag
					// is cleared and the bitmap is refreshed.
					if (creatingLocalPicture) {
						forceBitmapRegen = true;
						creatingLocalPicture = false;
					}
				}
				else {

					if ((localPicture == null) && !creatingLocalPicture) {

						creatingLocalPicture = true;
						// run renders the sheet file into a new picture; finished stores it and
						// invalidates, and the next draw then picks it up through the first branch
						// of this method.
						Threading.IBackgroundTask task = new Threading.IBackgroundTask() {

							SEVSheetPicture output = null;

							@Override
							public void run() {
								DraftRenderer rend = new DraftRenderer(sheet.getFile(), false);
								output = rend.createPicture();
							}

							@Override
							public void finished() {
								localPicture = output;
								invalidate();
							}
						};


						// Joins a background task that is already running if there is one,
						// otherwise starts a new one; the view registers with the sheet in both
						// cases.
						Threading.BackgroundTask bgTask = Threading.BackgroundTask.getRunningTask();
						if (bgTask != null) {
							sheet.addListeners(DraftView.this);
							bgTask.addTask(task, 1);
						}
						else {
							sheet.addListeners(DraftView.this);
							Threading.BackgroundTask.execute(null, task, 1);
						}

					}


				}
			}

		}

		return combinedPicture;
	}

	//-----------------------------------------------------------------------------
	@Override
	protected void onDraw(Canvas canvas)
	{
		// canvasRect is read from the canvas only on the first display; later size changes are
		// caught in validateTransform.
		if (firstDisplay) {
			canvasRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
		}


		final SEVSheetPicture sp = getPicture();

		Picture pic = null;
		if (sp != null) {
			pic = sp.getPicture();
		}



		if (sp != null && pic != null) {

			boolean isComplete = sp.isComplete();


			// Created with the first picture that has content, and created again after
			// onTrimMemory clears it.
			if (pictureRenderer == null) {
				pictureRenderer = new PictureRenderer(pic, this);
			}

			// Fitting discards queued touch events so they are not applied on top of the new fit.
			if(firstDisplay || needsFit )
			{

                fit(canvas, pic, baseTransform);
			    currentTransform.set(baseTransform);
				needsFit = false;
				touches.ClearEvents();
			}
			else
			{
				// Scale is applied about scalePt before the pan: with scale 2 about (100, 100), a
				// picture point drawn at (150, 100) moves to (200, 100), and a pan of (10, 0) then
				// puts it at (210, 100).
				touches.ApplyEventsForDraft(pan, scalePt, scale);
				currentTransform.postScale(scale.x, scale.y, scalePt.x, scalePt.y);
				currentTransform.postTranslate(pan.x, pan.y);
			}

			// Runs after the fit as well as after gestures, so the transform never zooms out past
			// the fit or shows area outside the fitted area.
			validateTransform(baseTransform, currentTransform, canvas, pic);



			// try to get bitmap produced by renderer
			pictureRenderer.getBitmap(picOut);
			// The first bitmap ever returned becomes the fitted bitmap, whatever transform it was
			// rendered for.
			if ((fittedBitmap == null) && (picOut.bitmap != null)) {
				// we may choose any bitmap as fitted bitmap for rendering
				fittedBitmap = picOut.bitmap;
				fittedBitmapRect.set(picOut.rect);
				fittedBitmapMatrix.set(picOut.matrix);
				fittedBitmapIsComplete = picOut.isComplete;
			}
			else if ((picOut.bitmap != fittedBitmap) && (picOut.bitmap != null) &&
					 picOut.isComplete &&
					 !fittedBitmapIsComplete &&
					 (picOut.matrix.equals(fittedBitmapMatrix)) &&
					 (picOut.rect.equals(fittedBitmapRect)) ) {
				// provided bitmap is completed full size bitmap
				fittedBitmap = picOut.bitmap;
				// A later complete bitmap for the same matrix and rect replaces a fitted bitmap
				// that was incomplete.
				fittedBitmapIsComplete = picOut.isComplete;
			}


			// if new bitmap not available then use current bitmap
			if (picOut.bitmap == null) {
				// Keeps the last drawn bitmap on screen while the renderer has none to give.
				if (previousBitmap != null) {
					picOut.bitmap = previousBitmap;
					picOut.rect.set(previousBitmapRect);
					picOut.matrix.set(previousBitmapMatrix);
				}
			}

			// if current transform matches the fitted bitmap then use fitted bitmap
			if ((fittedBitmap != null) && (picOut.bitmap != fittedBitmap) &&
				currentTransform.equals(fittedBitmapMatrix) &&
				picOut.rect.equals(fittedBitmapRect) ) {

				// The fitted bitmap is used when it was rendered for exactly the current transform
				// and the same rect.
				picOut.bitmap = fittedBitmap;
				picOut.rect.set(fittedBitmapRect);
				picOut.matrix.set(fittedBitmapMatrix);
				picOut.isComplete = fittedBitmapIsComplete;
			}

			// if bitmap is available then draw it, otherwise produce bitmap
			if (picOut.bitmap != null) {

				if (picOut.rect.equals(canvasRect) && picOut.matrix.equals(currentTransform)) {
					// perfect match, no need to transform (or clip) bitmap coords anymore

					canvas.drawBitmap(picOut.bitmap, 0, 0, null);

					// bitmap contains proper content, but re-rendering into it may be requested
					if (forceBitmapRegen) {
						// The flag is consumed here, so each forced refresh is requested once.
						pictureRenderer.render(pic, canvasRect, currentTransform, isComplete);
						forceBitmapRegen = false;
					}
					else {
						// bitmap content is ok, so cancel request (if any)
						pictureRenderer.cancel();
					}



				}
				else {
					// bitmap does not match current transformation or view.
					// provide request to render for current transformation and to fill entire view.
					pictureRenderer.render(pic, canvasRect, currentTransform, isComplete);

					// display regardless of render result,
					// transforming bitmap from its matrix to current matrix

					//	tmpMatrix = inverse( bitmap transformation ) * (current transformation)

					picOut.matrix.invert(tmpMatrix);
					// For a bitmap rendered at scale 2 while the current transform has scale 1,
					// tmpMatrix is a scale of 0.5, so the bitmap covers a quarter of the view and
					// the rest has to be filled.
					tmpMatrix.postConcat(currentTransform);

					// compute bitmap area in canvas coords (for current transform)
					tmpMatrix.mapRect(tmpRect, canvasRect);

					// check if fitted bitmap is good for rendering
					if (fittedBitmap != null) {

						if (fittedBitmap != picOut.bitmap) {
							// if needed then fill gaps using fitted bitmap

							tmpMatrix.getValues(tmpValues);

							// A factor below 0.999 or an offset above 0.001 pixel counts as a
							// change, so rounding error in a near-identity matrix does not trigger
							// filling.
							boolean fillGapsWithFittedBitmap = false;

							// bitmap is scaled down or shifted, so it may not cover the canvas rectangle
							if (Math.abs(tmpValues[0]) < 0.999f ||
								Math.abs(tmpValues[4]) < 0.999f ||
								Math.abs(tmpValues[2]) > 0.001f ||
								Math.abs(tmpValues[5]) > 0.001f) {

								fillGapsWithFittedBitmap = true;
							}

							if (fillGapsWithFittedBitmap) {

								canvas.save();

								// exclude space where given bitmap will be drawn
								canvas.clipRect(tmpRect, Region.Op.DIFFERENCE);

								// Maps the fitted bitmap from its own matrix to the current one,
								// the same way tmpMatrix does for the given bitmap.
								fittedBitmapMatrix.invert(tmpMatrix2);
								tmpMatrix2.postConcat(currentTransform);

								canvas.concat(tmpMatrix2);

								canvas.drawBitmap(fittedBitmap, 0, 0, null);

								canvas.restore();
							}
						}
					}



					// draw given bitmap
					// clip to space covered by given bitmap
					canvas.clipRect(tmpRect, Region.Op.INTERSECT);
					canvas.concat(tmpMatrix);

					canvas.drawBitmap(picOut.bitmap, 0, 0, null);
				}

				// last displayed bitmap
				if (previousBitmap != picOut.bitmap) {
					previousBitmap = picOut.bitmap;
					previousBitmapRect.set(picOut.rect);
					previousBitmapMatrix.set(picOut.matrix);
				}

			}
			else {
				// no bitmap available, request renderer to generate one
				pictureRenderer.render(pic, canvasRect, currentTransform, isComplete);


			}


			// Cleared only after a draw that had a picture, so the canvas size and fit are taken
			// again until a picture first appears.
			firstDisplay = false;

		}

	}

	/**
	 * Maps the whole picture into the canvas with one uniform scale, centered; a 2000 by 1000
	 * picture in a 1000 by 800 canvas gets scale 0.5 and a vertical offset of 150.
	 */
	public void fit(Canvas canvas, Picture pic, Matrix trans) {
        RectF viewRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        RectF picRect = new RectF(0,0, pic.getWidth(), pic.getHeight());

        trans.setRectToRect(picRect, viewRect ,
                Matrix.ScaleToFit.CENTER);
    }

	//-----------------------------------------------------------------------------
	public void validateTransform(Matrix baseTrans, Matrix currTrans, Canvas canvas, Picture pic)
	{
		// Keeps currTrans within limits set by baseTrans: it refits after a canvas resize, resets
		// to the fit when zoomed to or below it, and otherwise shifts it so the visible area stays
		// inside the area visible at the fit.
		currTrans.invert(currInv);
		baseTrans.invert(baseInv);

		if(canvasRect.right != canvas.getWidth() || canvasRect.bottom != canvas.getHeight())
		{
			// A view that was fitted stays fitted after the resize.
			if(currTrans.equals(baseTrans))
			{
                fit(canvas, pic, baseTrans);
				currTrans.set(baseTrans);
			}
			else
			{

                // A zoomed view keeps its zoom and is shifted by the move of the canvas center:
                // widening from 800 to 1200 pixels moves the center from 400 to 600, so dx is -200
                // and the picture moves 200 pixels right.
                fit(canvas, pic, baseTrans);

				float dx = canvasRect.centerX() - (canvas.getWidth() / 2.0f);
				float dy = canvasRect.centerY() - (canvas.getHeight() / 2.0f);
				currTrans.postTranslate(-dx, -dy);
			}
			canvasRect.set(0, 0, canvas.getWidth(), canvas.getHeight());
		}

		baseTrans.getValues(baseValues);
		currTrans.getValues(currValues);

		currTrans.invert(currInv);
		baseTrans.invert(baseInv);

		// Indexes 0 and 4 are the x and y scale; at or below the fit in either axis the view snaps
		// back to the fit, so with a fit scale of 0.5 a pinch to 0.4 restores the fit.
		if(currValues[0] <= baseValues[0] || currValues[4] <= baseValues[4])
		{
			currTrans.set(baseTrans);
		}
		else
		{
			// The inverses map the canvas back into picture coordinates, giving currRect for the
			// current view and origRect for the fitted view.
			currTrans.invert(currInv);
			baseTrans.invert(baseInv);

			currInv.mapRect(currRect, canvasRect);
			baseInv.mapRect(origRect, canvasRect);

			if(currRect.left < origRect.left)
			{
				// preTranslate shifts in picture coordinates, so moving by the overshoot puts the
				// visible edge back on the fitted edge; because the zoomed view is smaller than
				// the fitted area, at most one edge per axis can overshoot.
				currTrans.preTranslate(currRect.left - origRect.left, 0);
			}
			else if(currRect.right > origRect.right)
			{
				currTrans.preTranslate(currRect.right - origRect.right, 0);
			}

			if(currRect.top < origRect.top)
			{
				currTrans.preTranslate(0, currRect.top - origRect.top);
			}
			else if(currRect.bottom > origRect.bottom)
			{
				currTrans.preTranslate(0, currRect.bottom - origRect.bottom);
			}
		}
	}

	//-----------------------------------------------------------------------------
	private void setNeedsFit(boolean b)
	{
		needsFit = b;
	}

	//-----------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Returns false so touches go elsewhere while the view is partly transparent.
		if (getAlpha() < 1.0f) {

			return false;
		}

		int pointerCount = event.getPointerCount();
		int action = event.getAction();
		// Masking strips the pointer index so multi-touch actions compare with the plain action
		// codes.
		int actionCode = action & MotionEvent.ACTION_MASK;
		

		switch(actionCode)
		{
			case MotionEvent.ACTION_DOWN:
			{
				event.getPointerProperties(0, pointerProperties);
				event.getPointerCoords(0, pointerCoords);

				// Each event becomes one TouchEventData entry with coordinates, id and action per
				// pointer; onDraw later turns the queued entries into scale and pan.
				TouchEventHandler.TouchEventData data = touches.RequestTouchEventData();
				data.Init(pointerCount);
				data.Add(pointerCoords.x, pointerCoords.y, pointerProperties.id, TouchEventHandler.TouchInputAction.DOWN, 0);
	
				setInDynamics(true);

				touches.AddTouchEventData(data);
			}
			break;

			case MotionEvent.ACTION_POINTER_DOWN:
			{
				// The pointer that changed is recorded as DOWN and all others as MOVE, so the
				// handler sees the new pointer next to those already down.
				int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

				TouchEventHandler.TouchEventData data = touches.RequestTouchEventData();
				data.Init(pointerCount);

				for(int i = 0; i < pointerCount; ++i)
				{
					event.getPointerProperties(i, pointerProperties);
					event.getPointerCoords(i, pointerCoords);

					if(i == pointerIndex)
					{
						data.Add(pointerCoords.x, pointerCoords.y, pointerProperties.id, TouchEventHandler.TouchInputAction.DOWN, 0);
					}
					else
					{
						data.Add(pointerCoords.x, pointerCoords.y, pointerProperties.id, TouchEventHandler.TouchInputAction.MOVE, 0);
					}
				}
				touches.AddTouchEventData(data);
			}
			break;

			case MotionEvent.ACTION_POINTER_UP:
			{
				int pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

				TouchEventHandler.TouchEventData data = touches.RequestTouchEventData();
				data.Init(pointerCount);

				for(int i = 0; i < pointerCount; ++i)
				{
					event.getPointerProperties(i, pointerProperties);
					event.getPointerCoords(i, pointerCoords);

					if(i == pointerIndex)
					{
						data.Add(pointerCoords.x, pointerCoords.y, pointerProperties.id, TouchEventHandler.TouchInputAction.UP, 0);
					}
					else
					{
						data.Add(pointerCoords.x, pointerCoords.y, pointerProperties.id, TouchEventHandler.TouchInputAction.MOVE, 0);
					}
				}
				touches.AddTouchEventData(data);

				
			}
			break;

			case MotionEvent.ACTION_MOVE:
			{
				TouchEventHandler.TouchEventData data = touches.RequestTouchEventData();
				data.Init(pointerCount);

				for(int i = 0; i < pointerCount; ++i)
				{
					event.getPointerProperties(i, pointerProperties);
					event.getPointerCoords(i, pointerCoords);

					data.Add(pointerCoords.x, pointerCoords.y, pointerProperties.id, TouchEventHandler.TouchInputAction.MOVE, 0);
				}
				touches.AddTouchEventData(data);
				// Moves trigger a redraw so the queued movement is applied in the next onDraw.
				invalidate();
			}
			break;

			case MotionEvent.ACTION_UP:
			{
				event.getPointerProperties(0, pointerProperties);
				event.getPointerCoords(0, pointerCoords);

				TouchEventHandler.TouchEventData data = touches.RequestTouchEventData();
				data.Init(pointerCount);
				data.Add(pointerCoords.x, pointerCoords.y, pointerProperties.id, TouchEventHandler.TouchInputAction.UP, 0);
	
				setInDynamics(false);

				touches.AddTouchEventData(data);
	
	
				invalidate();
	
			}
			break;

			case MotionEvent.ACTION_CANCEL:
			{
				setInDynamics(false);

				// A cancelled gesture discards queued movement instead of applying it.
				touches.ClearEvents();
				invalidate();
			}
			break;
		}
		

		// The gesture detector sees every event after it has been queued, so a double tap refits
		// and a confirmed single tap clears the queue.
		gestureDetector.onTouchEvent(event);

		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	/**
	 * Draws the sheet's picture with the current transform into a new white bitmap of the canvas
	 * size; returns null without a sheet or picture.
	 */
	public Bitmap getScreenShot() {
		if (sheet == null) {
			return null;
		}

		Picture pic = sheet.getPicture();
		// Before the first onDraw there is no canvas size to draw at.
		if (pic == null || canvasRect.isEmpty()) {
			return null;
		}

		Bitmap screenShot = Bitmap.createBitmap((int) canvasRect.width(), (int) canvasRect.height(), Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(screenShot);
		canvas.drawColor(Color.WHITE);

		canvas.setMatrix(currentTransform);
		canvas.drawPicture(pic);

		return screenShot;
	}

	/**
	 * Renders the sheet file again on the calling thread and installs the result as the local
	 * picture, which getPicture then prefers.
	 */
	public void reloadSheet() {

		if (sheet != null) {
			DraftRenderer dr = new DraftRenderer(sheet.getFile(), false);

			// The new picture is shown from the next draw on.
			localPicture = dr.createPicture();
			forceBitmapRegen = true;
			invalidate();
		}


	}

	/**
	 * The renderer and fitted bitmap are recreated in the next onDraw, and the local picture by a
	 * new background render if the sheet picture is still incomplete.
	 */
	public void onTrimMemory(int level) {
		// free resources

		previousBitmap = null;
		localPicture = null;
		pictureRenderer = null;
		fittedBitmap = null;
	}

	private void setInDynamics(boolean b)
	{

	}
}
