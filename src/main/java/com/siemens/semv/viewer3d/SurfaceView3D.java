/*
 * Hosts the 3D document view as an OpenGL ES 2.0 surface that draws only on request.
 * Activity-based construction builds a TouchEventHandler and a DocumentRenderer sharing it.
 * onTouchEvent turns each MotionEvent into a TouchEventData batch queued on that handler, switches
 * the renderer's accelerated display on while dragging and off when it ends, and requests frames.
 * A GestureDetector sees every event too, so single taps become locate calls and double taps
 * become a fit.
 */
package com.siemens.semv.viewer3d;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.siemens.semv.color.ColorSettings;
import com.siemens.semv.doc.SEVDocument;
import com.siemens.semv.doc.SEVModel3d;
import com.siemens.semv.math.TouchEventHandler;
import com.siemens.solidedge.viewer.R;

/**
 * The renderer surface.
 */
public class SurfaceView3D extends GLSurfaceView {

    /**
     * Set in init from an integer resource divided by 100, so a resource value of 25 gives 0.25
     * inch.
     */
    private float FINGER_SIZE_IN_INCHES = 0.0f;

    /**
     * Stays at 10 pixels unless an activity is given; otherwise xdpi times the finger size, e.g.
     * 320 dpi * 0.25 = 80 pixels. Passed to renderer.locate as the pick radius on a single tap.
     */
    private int fingerRadius = 10;
    /**
     * Reused for every pointer read, so no objects are allocated per event; after a loop they hold
     * the last pointer read.
     */
    private MotionEvent.PointerProperties pointerProperties = new MotionEvent.PointerProperties();
    private MotionEvent.PointerCoords pointerCoords = new MotionEvent.PointerCoords();

    TouchEventHandler touches;
    GestureDetector gestureDetector;

    DocumentRenderer renderer;
    /**
     * True from ACTION_DOWN until the first real move; while true, ACTION_MOVE batches are not
     * queued, so small jitter after touching down does not move the view.
     */
    private boolean waitingOnMove = true;
    private float firstX = 0, firstY = 0;

    /**
     * Only this constructor passes an activity; the other two pass null, so init then reads the
     * finger size and creates no renderer, touch handler or gesture detector.
     */
    public SurfaceView3D(Activity activity, DocumentRenderer.DocumentRendererListener listener) {
        super(activity);
        init(activity, listener);
    }

    public SurfaceView3D(Context context) {
        super(context);
        init(null, null);
    }

    public SurfaceView3D(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(null, null);
    }

    private void init(Activity activity, DocumentRenderer.DocumentRendererListener listener) {
        // finder_locate_size is read even without an activity, so the resource must exist for
        // every constructor.
        FINGER_SIZE_IN_INCHES = getResources().getInteger(R.integer.finder_locate_size) / 100.f;

        if (activity != null) {
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            fingerRadius = (int) (dm.xdpi * FINGER_SIZE_IN_INCHES);
            // The listener is an inner class, so its callbacks use this view's touches and
            // renderer fields directly.
            gestureDetector = new GestureDetector(activity, new GestureListener(this));

            touches = new TouchEventHandler(100, 10);
            touches.setDpi(Math.min(dm.xdpi, dm.ydpi), dm.density);

            renderer = new DocumentRenderer(activity, touches);

            // Create an OpenGL ES 2.0 context
            setEGLContextClientVersion(2);

            // Redefines the config params and allow transparency in the View
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
            // The later setFormat call is the one left in effect, RGBA_8888.
            getHolder().setFormat(PixelFormat.TRANSPARENT);
            getHolder().setFormat(PixelFormat.RGBA_8888);

            // Set the Renderer for drawing on the GLSurfaceView
            setRenderer(renderer);

            // Render the view only when there is a change in the drawing data
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

            // The listener is handed to the renderer after setRenderer, before any frame is
            // requested below.
            renderer.setRendererListener(listener);

            // Posted to the view's message queue so the first frame is requested after
            // construction finishes rather than inside init.
            this.post(new Runnable() {
                @Override
                public void run() {
                    requestRender();
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void setModel(SEVDocument document, SEVModel3d model3d) {
        renderer.setModel(document, model3d);
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        int pointerCount = event.getPointerCount();

        // Masking removes the pointer index bits, so secondary pointer actions compare equal to
        // ACTION_POINTER_DOWN or ACTION_POINTER_UP.
        int actionMasked = event.getAction() & MotionEvent.ACTION_MASK;

        switch(actionMasked){
            case MotionEvent.ACTION_DOWN:{
                event.getPointerProperties(0, pointerProperties);
                event.getPointerCoords(0, pointerCoords);

                TouchEventHandler.TouchEventData data = touches.RequestTouchEventData();
                data.Init(pointerCount);
                data.Add(pointerCoords.x,
                        pointerCoords.y,
                        pointerProperties.id,
                        TouchEventHandler.TouchInputAction.DOWN,
                        0);

                // Records the start point that ACTION_MOVE compares against; no render is
                // requested on touch-down.
                waitingOnMove = true;
                firstX = pointerCoords.x;
                firstY = pointerCoords.y;

                touches.AddTouchEventData(data);
                break;
            }
            case MotionEvent.ACTION_UP:{
                event.getPointerProperties(0, pointerProperties);
                event.getPointerCoords(0, pointerCoords);

                TouchEventHandler.TouchEventData data = touches.RequestTouchEventData();
                data.Init(pointerCount);
                data.Add(pointerCoords.x,
                        pointerCoords.y,
                        pointerProperties.id,
                        TouchEventHandler.TouchInputAction.UP,
                        0);

                // Leaves the accelerated mode entered while moving, then queues the UP and
                // requests a frame so the final state is drawn.
                renderer.disableAcceleratedDisplay();
                touches.AddTouchEventData(data);
                requestRender();
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {
                // get index
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                TouchEventHandler.TouchEventData data = touches.RequestTouchEventData();
                data.Init(pointerCount);

                // Every pointer is sent so the handler sees the full set; only the changing
                // pointer is tagged DOWN, the rest MOVE.
                for (int i = 0; i < pointerCount; i++) {
                    event.getPointerProperties(i, pointerProperties);
                    event.getPointerCoords(i, pointerCoords);

                    if (i == pointerIndex) {
                        data.Add(pointerCoords.x, pointerCoords.y, pointerProperties.id, TouchEventHandler.TouchInputAction.DOWN, 0);
                    } else {
                        data.Add(pointerCoords.x, pointerCoords.y, pointerProperties.id, TouchEventHandler.TouchInputAction.MOVE, 0);
                    }
                }

                touches.AddTouchEventData(data);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                // get index
                int pointerIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;

                TouchEventHandler.TouchEventData data = touches.RequestTouchEventData();
                data.Init(pointerCount);

                // Same as pointer-down, but the lifting pointer is tagged UP; no frame is
                // requested here.
                for (int i = 0; i < pointerCount; i++) {
                    event.getPointerProperties(i, pointerProperties);
                    event.getPointerCoords(i, pointerCoords);

                    if (i == pointerIndex) {
                        data.Add(pointerCoords.x, pointerCoords.y, pointerProperties.id, TouchEventHandler.TouchInputAction.UP, 0);
                    } else {
                        data.Add(pointerCoords.x, pointerCoords.y, pointerProperties.id, TouchEventHandler.TouchInputAction.MOVE, 0);
                    }
                }

                touches.AddTouchEventData(data);
                break;
            }

            case MotionEvent.ACTION_MOVE:
            {
                TouchEventHandler.TouchEventData data = touches.RequestTouchEventData();
                data.Init(pointerCount);

                for (int i = 0; i < pointerCount; i++) {
                    event.getPointerProperties(i, pointerProperties);
                    event.getPointerCoords(i, pointerCoords);

                    data.Add(pointerCoords.x, pointerCoords.y, pointerProperties.id, TouchEventHandler.TouchInputAction.MOVE, 0);
                }

                if (waitingOnMove) {
                    if (pointerCount == 1) {
                        // With one pointer, pointerCoords holds that pointer; both x and y must
                        // differ from the start, so a purely horizontal or vertical drag keeps
                        // waiting.
                        if (firstX != pointerCoords.x && firstY != pointerCoords.y) {
                            waitingOnMove = false;
                        }
                    } else {
                        // Any multi-touch move ends the wait at once.
                        waitingOnMove = false;
                    }
                }

                if (!waitingOnMove) {
                    renderer.enableAcceleratedDisplay();
                    touches.AddTouchEventData(data);
                    requestRender();
                }

                break;
            }

            // Drops all queued touch data instead of finishing the gesture, then redraws out of
            // accelerated mode.
            case MotionEvent.ACTION_CANCEL:
            {
                renderer.disableAcceleratedDisplay();
                touches.ClearEvents();
                requestRender();
                break;
            }
        }

        // Every event also reaches the gesture detector, and its result is returned; onDown
        // returning true keeps the rest of each gesture coming to this view.
        return gestureDetector.onTouchEvent(event);
    }

    public void setColors(ColorSettings colors){
        // The color is read on the caller's thread; the renderer is only changed on the GL thread
        // through queueEvent.
        final int selectColor = colors.getSelect();

        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setSelectColor(selectColor);
                requestRender();
            }
        });
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        public GestureListener(GLSurfaceView view) {
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        /**
         * Pending touch data from the tap is discarded before picking, so the tap itself does not
         * move the view.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // clear events
            touches.ClearEvents();

            renderer.disableAcceleratedDisplay();
            renderer.locate(e.getX(), e.getY(), fingerRadius);

            requestRender();

            return true;
        }

        @Override
        public boolean onDoubleTap(final MotionEvent e) {
            // clear events
            touches.ClearEvents();
            // Discards pending touches, then asks the touch handler to fit the model before the
            // redraw.
            touches.Fit();

            renderer.disableAcceleratedDisplay();
            requestRender();

            return true;
        }
    }
}
