package com.siemens.semv.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.siemens.semv.SEMVApplication;
import com.siemens.semv.doc.SEVDocument;
import com.siemens.solidedge.viewer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

public class GraphicsTools {
	// Grab newly refreshed drawable
	static public Bitmap drawableToBitmap (Drawable drawable, Bitmap bmp) {	 
	    Bitmap bitmap = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),bmp.getConfig()); 
	    
	    Canvas canvas = new Canvas(bitmap);
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);
	 
	    return bitmap;

	}
	
	static public Bitmap mergeBitmaps(final Bitmap bmp1, final Bitmap bmp2) {
		
		Bitmap ret = null;
		// Returns null if either input is null.
		if (bmp1 == null || bmp2 == null)
			return ret;
		// Each side takes the larger input dimension, so 100x50 and 80x70 give 100x70. bmp2 is
		// drawn over bmp1, both anchored top-left.
		ret = Bitmap.createBitmap(Math.max(bmp1.getWidth(), bmp2.getWidth()), Math.max(bmp1.getHeight(), bmp2.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas comboImage = new Canvas(ret);

		comboImage.drawBitmap(bmp1, 0, 0, null);
		comboImage.drawBitmap(bmp2, 0, 0, null);
			
		return ret;
		
	}
	
	// bottomLeft, bottomRight, topLeft, topRight
	static public Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int pixels , int w , int h , boolean squareBL, boolean squareBR, boolean squareTL, boolean squareTR )
	{
	
	    // Draws an opaque w x h rounded mask, then paints the input through it. The radius is
	    // pixels scaled by display density, so 10 at density 2.0 gives 20 px.
	    Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);
	
	    // make sure that we give the canvas the same density as the original image
	    float densityFactor = context.getResources().getDisplayMetrics().density;
	    final int color = 0xff424242;
	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, w, h);
	    final RectF rectF = new RectF(rect);
	    final float roundPx = pixels * densityFactor;
	
	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(color);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	    
	    // Each square flag fills its quadrant, covering that rounded corner so it stays square.
	    if(squareBL)
	    	canvas.drawRect(0, h/2 , w/2, h, paint); // bottomLeft
	    
	    if(squareBR )
	    	canvas.drawRect(w/2, h/2 ,w, h, paint); // bottomRight
	    
	    if(squareTL )
	    	canvas.drawRect(0, 0,w/2, h/2, paint); // TopLeft
	    
	    if(squareTR )
	    	canvas.drawRect(w/2, 0,w, h/2, paint); // TopRight
	    

	    // SRC_IN keeps input pixels only where the mask is opaque, so the mask colour never shows.
	    // The mask must be drawn first.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(input, 0,0, paint);
	
	    return output;
	    
	}
	
	// save bitmap to the users album
	static public Uri saveBitmapToPrivateStorage(Context context, final Bitmap bmp, SEVDocument doc, MediaScannerConnection.MediaScannerConnectionClient client)
	{

		// Stays null if the image is not saved.
		Uri imageURI = null;
		
		boolean displayMessage = true;
		// Without a context it uses the application context and shows no toast.
		if (context == null) {
			context = SEMVApplication.getContext();
			displayMessage = false;
		}

		String title = "bitmap";
		String name = "bitmap";
		if (null != doc) {
			title = doc.getBaseFileName();
			name = doc.getFileName();
		}

		// Android 10 and later use this name without a counter.
		String fileName = title + ".png";

		Bitmap.CompressFormat bcf = Bitmap.CompressFormat.PNG;


		// Create content values for the snapshot to be saved
		ContentValues snapshotValues = new ContentValues(7);


		try {

			// Before Android 10 the file is written into the public Pictures folder and then
			// registered with MediaStore. From Android 10 on, MediaStore creates the entry and the
			// bitmap is streamed into it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {

				// Grab the path for storage on the device

				File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/SolidEdgeViewer_Album");
				if (!pictures.exists()) {
					pictures.mkdir();
				}

				File file = null;

				// Loop until we can write a non existing filename (playing safe)
				int counter = 1;
				// The counter starts at 1 and rises until a name is free, so existing images are
				// never overwritten, e.g. part1.png, then part2.png.
				while (true) {
					fileName = title + counter + ".png";
					file = new File(pictures, fileName);
					if (!file.exists())
						break;
					counter++;
				}


				OutputStream outStream = new FileOutputStream(file);

				// Save to the newly created file
				boolean written = bmp.compress(bcf, 100, outStream);
				outStream.close();
				if (!written) {
					file.delete();
					throw new IOException("The image was not written to " + file);
				}


				// Now add a new entry to MediaStore

				// Captured at value: current date time in milliseconds
				long current = System.currentTimeMillis();

				// Get a string of our message to be displayed in the gallery
				String desc = String.format(context.getResources().getString(R.string.send_image_subject), name);

				// Picture's MIME type
				String mime = null;
				if (bcf == Bitmap.CompressFormat.PNG)
					mime = "image/png";
				else if (bcf == Bitmap.CompressFormat.JPEG)
					mime = "image/jpg";
				else if (bcf == Bitmap.CompressFormat.WEBP)
					mime = "image/webp";


				// Store image metadata into content values
				snapshotValues.put(MediaStore.Images.Media.TITLE, fileName);
				snapshotValues.put(MediaStore.Images.Media.DESCRIPTION, desc);
				snapshotValues.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
				snapshotValues.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
				snapshotValues.put(MediaStore.Images.Media.MIME_TYPE, mime);
				// DATE_ADDED is in seconds and DATE_TAKEN in milliseconds, hence the division by
				// 1000.
				snapshotValues.put(MediaStore.Images.Media.DATE_ADDED, current / 1000);
				snapshotValues.put(MediaStore.Images.Media.DATE_TAKEN, current);

				// CONTENT_URI can be EXTERNAL_CONTENT_URI or INTERNAL_CONTENT_URI...we usually are using EXTERNAL in this case

				imageURI = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, snapshotValues);

			} else { // Q

				ContentResolver resolver = context.getContentResolver();

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
				values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SolidEdgeViewer_Album");

				imageURI = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

				OutputStream fos = resolver.openOutputStream(Objects.requireNonNull(imageURI));

				// Save to the newly created file
				boolean written = bmp.compress(bcf, 100, fos);

				fos.close();
				if (!written)
					throw new IOException("The image was not written to " + imageURI);
			}


			if (displayMessage && imageURI != null) {
				String msg = context.getResources().getString(R.string.saved_image);
				msg = String.format(msg, imageURI.getPath());
				Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

			}
			// Notifies the system media scanner to scan the file we just
			// created to show it in the gallery. From Android 10 on MediaStore made the entry
			// itself, and there is no file path to scan.
			String scanPath = snapshotValues.getAsString(MediaStore.Images.ImageColumns.DATA);
			if (scanPath != null)
				MediaScannerConnection.scanFile(context, new String[]{scanPath}, null, client);


		} catch(IOException ex) {
			// A MediaStore entry whose image was not written is removed again.
			Log.e("saveBitmap", "The image was not saved", ex);
			if (imageURI != null)
				context.getContentResolver().delete(imageURI, null, null);
			imageURI = null;
		}

		return imageURI;
	}

	
	static public void sendSevAsPng(Context context, Uri imageBitmapUri, SEVDocument doc) {
		// Does nothing if any argument is null.
		if (context == null || imageBitmapUri == null || doc == null)
			return;
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(context.getResources().getString(R.string.send_image_subject), doc.getBaseFileName()));

		emailIntent.putExtra(Intent.EXTRA_STREAM, imageBitmapUri);

		

		emailIntent.setType("image/png");
		
		// Lets the receiving app read the image URI.
		emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	
		Log.v("sendSevAsPng", "Chooser started");
		context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.share_image)));
		Log.v("sendSevAsPng", "Chooser returned");
	}
	
	/**
	 * Draws a filled disc in the given colour, a 2 px white ring just inside the edge, and a 1 px
	 * black outline at the radius.
	 */
	static public void drawSelectorRing(Canvas c, int centerX, int centerY, int radius,int color,Paint paint) {
		paint.setAntiAlias(false);
		//draw ring background
		//-------------------------------------------		
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setStrokeWidth(1);
		c.drawCircle(centerX, centerY, radius, paint);
		//-------------------------------------------
		
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		// Inset by 2 so the white stroke stays inside the black outline.
		c.drawCircle(centerX, centerY, radius-2, paint);
		
				
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLACK);
		paint.setStrokeWidth(1);
		c.drawCircle(centerX, centerY, radius, paint);
	}
	
}
