/*
 * Static helpers for setting a view background and for copying bytes. Copies go either file to
 * file or between DocumentFile URIs through the content resolver, in 4096-byte chunks.
 */
package com.siemens.semv.utils;

import android.content.Context;
import android.graphics.Picture;
import android.graphics.drawable.Drawable;
import android.support.v4.provider.DocumentFile;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Compat {
	public static void setBackground(View v, Drawable d){
		v.setBackground(d);
	}
	
	/**
	 * Overwrites dst. Nested finally blocks close the output and then the input even when a read
	 * or write throws.
	 */
	public static void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    try {
	        OutputStream out = new FileOutputStream(dst);
	        try {
	            // Transfer bytes from in to out
	            byte[] buf = new byte[4096];
	            int len;
	            // read returns -1 at end of stream, which ends the loop.
	            while ((len = in.read(buf)) > 0) {
	                out.write(buf, 0, len);
	            }
	        } finally {
	            out.close();
	        }
	    } finally {
	        in.close();
	    }
	}
	
	/**
	 * Uses the same copy loop on content resolver streams. If opening the output stream throws,
	 * the input stream is still closed.
	 */
	public static void copyDocuments(final Context context, final DocumentFile src, final DocumentFile dst) throws IOException {
		// Copy with input and output streams
		InputStream in = context.getContentResolver().openInputStream(src.getUri());
		try {
			OutputStream out = context.getContentResolver().openOutputStream(dst.getUri());
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
	
	public static boolean writePictureToStream(Picture pic, OutputStream os) {
		return false;
	}
	
	public static Picture createPictureFromStream(InputStream is) {
		return null;
	}
	
	public static boolean canCachePictureWithBitmaps() {
		return false;
	}
}
