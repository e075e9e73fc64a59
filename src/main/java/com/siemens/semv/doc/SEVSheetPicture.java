package com.siemens.semv.doc;

import android.graphics.Bitmap;
import android.graphics.Picture;

import java.io.File;
import java.util.List;

/** Sheet's image - rendered view of a sheet.
 * Holds the {@link android.graphics.Picture} together with cache data (bitmaps, cache files)
 * that belong to it. Callers obtain the picture through {@link #getPicture()}.
 */
public class SEVSheetPicture {

	@SuppressWarnings("unused")
	private static final String TAG = "SEVSheetPicture";

	private Picture             picture 	= null; // reference to an instance used by the view.
	private File				file		= null; // reference to a cache file, if any
	/**
	 * Both flags start as true until they are set through the setters.
	 */
	private boolean 			isComplete 		= true;
	private boolean 			isCacheable 	= true;

	// Cache data that belongs to the picture
	private List<Bitmap>		bitmaps 	= null;
	private List<String>		cacheFiles	= null;



	public SEVSheetPicture() {
		super();
		picture = new Picture();
	}

	/** Releases all resources and deletes the cache files.
	 */
	public void clear() {

		bitmaps = null;
		picture = null;

		// Deletes the listed cache files first, then the single cache file. The bitmap and picture
		// references are only dropped, so getPicture() returns null after clear().
		deleteCacheFiles();

		setCacheFile( null);

	}


	public boolean isComplete() {
		return isComplete;
	}

	public void setComplete(boolean isComplete) {
		this.isComplete = isComplete;
	}

	public void setCacheable(boolean isCacheable) {
		this.isCacheable = isCacheable;
	}

	public Picture getPicture() {
		// Every caller goes through reload() before receiving the picture.
		reload(); // ensures that saved data is loaded and ready to be used by Picture
		return picture;
	}

	/** Assigns 'file' to the 'file' member.
	 * If the previous member was not null and differs from the new one, it is deleted (if possible - if not - 
	 * at worst it will lurk temporary files).
	 */
	private void setCacheFile(File file) {
		// Files are compared by reference. The old file is deleted only when a different File
		// object replaces it.
		if( this.file != file) {
			if( this.file != null) {
				this.file.delete();
			}
		}
		this.file = file;
	}

	/** Keeps collection of Bitmaps that belong to the picture.
	 * @param b Collection of bitmaps, or null.
	 */
	public void setBitmaps( List<Bitmap> b) {
		this.bitmaps = b;
	}

	/** Keeps collection of cache file names that belong to the picture.
	 * The files are deleted by {@link #clear()}.
	 * @param f Collection of file names, or null.
	 */
	public void setCacheFiles(List<String> f) {
		this.cacheFiles = f;
	}

	private void deleteCacheFiles() {
		if( cacheFiles != null) {
			for( String f : cacheFiles) {
				File diskFile = new File( f);
				// A failed delete is ignored and the file stays on disk.
				diskFile.delete();
			}
		}
	}

	public void unload() {

	}

	public void reload() {


	}
}
