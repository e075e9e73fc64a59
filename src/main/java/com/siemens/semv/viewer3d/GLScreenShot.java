package com.siemens.semv.viewer3d;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the current OpenGL frame into a Bitmap and hands it to a listener on the UI thread. Each
 * registration is good for one shot only.
 */
public class GLScreenShot {

    //==================================================================================================================

    /**
     * The activity member used to execute the code on the UI thread
     */
    Activity activity = null;
    /**
     * The screen shot listener
     */
    OnScreenShotListener screenShotListener = null;

    //==================================================================================================================

    /**
     * An event callback when a screen shot is generated
     */
    public interface OnScreenShotListener{
        /**
         * Called when a screen shot is generated
         * @param screenShot generated screen shot
         */
        void onScreenShot(final Bitmap screenShot);
    }

    //==================================================================================================================

    /**
     * Set the screen shot listener
     */
    public void setScreenShotListener(Activity activity, OnScreenShotListener screenShotListener){
        this.activity = activity;
        this.screenShotListener = screenShotListener;
    }

    /**
     * Must be called on the GL thread with the context current. Activity and listener are cleared
     * afterwards even when nothing was delivered, so register again before every shot.
     */
    public void makeScreenShot(){
        if (this.activity != null && this.screenShotListener!= null){
            final Bitmap screenShot = createBitmapFromGL();
            if (screenShot != null){
                // Captured locally because the field is cleared below, before the posted Runnable
                // runs.
                final OnScreenShotListener listener = this.screenShotListener;
                this.activity.runOnUiThread(
                        new Runnable(){
                            @Override
                            public void run() {
                                listener.onScreenShot(screenShot);
                            }
                        }
                );
            }
        }
        this.screenShotListener = null;
        this.activity = null;
    }

    //==================================================================================================================

    /**
     * Generate a screen shot of the current render.
     * Needs to be done in the OpenGL thread.
     */
    private Bitmap createBitmapFromGL()
    {
        Bitmap bitmap = null;
        try
        {
            // Waits for all queued GL commands so the read sees the finished frame.
            GLES20.glFinish();

            int[] values = new int[4];
            GLES20.glGetIntegerv(GLES20.GL_IMPLEMENTATION_COLOR_READ_FORMAT, values, 0);
            GLES20.glGetIntegerv(GLES20.GL_IMPLEMENTATION_COLOR_READ_TYPE, values, 1);
            int color_read_format = values[0];
            int color_read_type   = values[1];

            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, values, 0);

            int w = values[2] - values[0];
            int h = values[3] - values[1];

            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            int bytes_per_pixel = 4;

            // if the read type is 5_6_5, then set the bitmap config
            if (color_read_type == GLES20.GL_UNSIGNED_SHORT_5_6_5){
                conf = Bitmap.Config.RGB_565;
                bytes_per_pixel = 2;
            }

            // create a byte buffer and read pixels into it
            ByteBuffer buffer = ByteBuffer.allocateDirect(w * h * bytes_per_pixel).order(ByteOrder.nativeOrder());
            GLES20.glReadPixels(0, 0, w, h, color_read_format, color_read_type, buffer);

            // create the bitmap from a buffer
            Bitmap bmp = Bitmap.createBitmap(w, h, conf);
            bmp.copyPixelsFromBuffer(buffer);

            // convert BGRA to RGBA (only when format is GL_BGRA)
            bmp = convertBGRtoRGB(bmp, color_read_format);

            // image is flipped, flip it to have the same orientation
            Matrix matrix = new Matrix();
            // glReadPixels returns the bottom row first, so the image is mirrored vertically here.
            matrix.preScale(1.0f, -1.0f);
            bitmap = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, false);
        }
        catch (Exception e)
        {

        }

        // Null when any step threw; makeScreenShot then delivers nothing.
        return bitmap;
    }
//======================================================================================================================
    /***************************************************************************************************************************/
    /*
	 * Switch the Red and Blue Lanes for the image
     * Blue becomes red and Red becomes blue
     * Only when the format is BGRA
     */
    private Bitmap convertBGRtoRGB(Bitmap bmp, int color_read_format){
        // Any other format returns the same Bitmap unchanged.
        if (color_read_format == GLES11Ext.GL_BGRA){
            int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
            bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());

            for (int i = 0; i < pixels.length; i++){

                // The mask after the shift removes the sign bits that >> copies in from the alpha
                // byte.
                int alpha = (pixels[i] & 0xFF000000) >> 24 & 0xFF;
                // getPixels yields 0xAARRGGBB, and BGRA data has the low and third bytes swapped.
                // For example, 0xFF112233 becomes 0xFF332211.
                int red   = (pixels[i] & 0x000000FF);
                int green = (pixels[i] & 0x0000FF00) >> 8;
                int blue  = (pixels[i] & 0x00FF0000) >> 16;

                int argb = Color.argb(alpha, red, green, blue);

                if (pixels[i] != argb)
                    pixels[i] = argb;
            }

            // The result is always ARGB_8888, whatever config the input had.
            bmp = Bitmap.createBitmap(pixels, bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        }

        return bmp;
    }
    /***************************************************************************************************************************/
//======================================================================================================================
}
