/*
 * Draws a Picture into an offscreen ARGB bitmap on a background thread and hands the newest result
 * to the UI side. render() stores the latest request in the pending fields and starts a worker
 * only when none is running. run() copies that request, draws it outside the lock, then publishes
 * it into output and calls postInvalidate on the view. getBitmap() hands each published bitmap out
 * once. All shared fields are read and written under the instance monitor, and requests that
 * arrive during a draw overwrite each other, so only the newest one is drawn next.
 */
package com.siemens.semv.draft;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.RectF;
import android.view.View;

import com.siemens.semv.utils.Timer;

public class PictureRenderer implements Runnable
{
    private Picture picture = null;
    private View view = null;
    private boolean isCanceled = false;
    private Thread thread;
    /**
     * Set by render() and cleared by the worker when it takes a request; the worker checks it
     * after drawing to decide whether to loop again.
     */
    private boolean hasPending = false;
    private final RectF pendingRect = new RectF();
    private final Matrix pendingMatrix = new Matrix();
    private Picture pendingPicture = null;
    private boolean pendingIsComplete = false;
    /**
     * The worker's private copy of the request, so render() can overwrite the pending fields while
     * a draw is in progress.
     */
    private final RectF currRect = new RectF();
    private final Matrix currMatrix = new Matrix();
    private static final String TAG = "PictureRenderer";

    public PictureRenderer(Picture picture, View view)
    {
        this.picture = picture;
        this.view = view;
        hasPending = false;
    }

    public void render(Picture picture, RectF rect, Matrix matrix, boolean isComplete)
    {
        Timer t = Timer.create(TAG, "render");
        synchronized (this) {
            // A new request clears an earlier cancel, so cancel() only stops the worker if no
            // render() follows it before the draw ends.
            isCanceled = false;
            pendingPicture = picture;
            hasPending = true;
            pendingRect.set(rect);
            pendingMatrix.set(matrix);
            this.pendingIsComplete = isComplete;
            // thread is non-null exactly while a worker is alive, and only the worker sets it back
            // to null, under this same lock, so two workers never run at once.
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }
        }
        Timer.Log(t);
    }

    public Bitmap getBitmap(PictureRendererOutput output)
    {
        Timer t = Timer.create(TAG, "getBitmap");
        Bitmap bmp = null;
        synchronized (this) {
            // this.output.bitmap is null until the worker publishes a frame, so this returns null
            // until then and after each call that took a frame.
            if (this.output.bitmap != null) {
                if (output != null) {
                    output.bitmap = this.output.bitmap;
                    output.rect.set(this.output.rect);
                    output.matrix.set(this.output.matrix);
                    output.isComplete = this.output.isComplete;
                }
                bmp = this.output.bitmap;
                // Cleared so the same bitmap is returned once; the caller owns it from here on.
                this.output.bitmap = null;
            }
        }
        Timer.Log(t);
        return bmp;
    }

    public void run()
    {
        boolean done = false;

        while (!done) {
            boolean isComplete;
            synchronized (this) {
                // Taking the request under the lock means a render() call made after this point
                // sets hasPending again and the loop draws once more.
                hasPending = false;
                picture = pendingPicture;
                pendingPicture = null;
                isComplete = pendingIsComplete;
                currRect.set(pendingRect);
                currMatrix.set(pendingMatrix);
            } // sync

            // The rect size is truncated to whole pixels; createBitmap rejects a width or height
            // of 0, so the rect must be at least 1 by 1 after truncation.
            Bitmap bitmap = Bitmap.createBitmap((int) currRect.width(),
                                                (int) currRect.height(),
                                                Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.concat(currMatrix);
            canvas.drawPicture(picture);

            synchronized (this) {
                // A canceled draw is dropped and the worker exits, and any request that came in
                // during the draw is dropped with it.
                if (isCanceled) {
                    thread = null;
                    hasPending = false;
                    done = true;
                } else {
                    output.bitmap = bitmap;
                    output.rect.set(currRect);
                    output.matrix.set(currMatrix);
                    output.isComplete = isComplete;
                    // If render() was called during the draw, the loop keeps running and draws
                    // that newer request; otherwise the worker marks itself gone before exiting.
                    if (!hasPending) {
                        thread = null;
                        done = true;
                    }
                    view.postInvalidate();
                }
            } // sync
        }
    }

    public void cancel()
    {
        synchronized (this) {
            isCanceled = true;
        }
    }

    /**
     * Last finished frame, written by the worker and read by getBitmap(), both while holding this
     * instance's lock.
     */
    PictureRendererOutput output = new PictureRendererOutput();

    public static class PictureRendererOutput
    {
        public Bitmap bitmap = null;
        public final RectF rect = new RectF();
        public final Matrix matrix = new Matrix();
        public boolean isComplete = false;
    }
}
