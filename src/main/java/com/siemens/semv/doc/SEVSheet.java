package com.siemens.semv.doc;

import android.graphics.Picture;
import android.graphics.RectF;
import android.view.View;

import com.siemens.semv.draft.DraftRenderer;
import com.siemens.semv.utils.Threading;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/** <code>SEVSheet</code> represents a single sheet inside an application
 * specific document.
 *
 */
public class SEVSheet {

	private static final String TAG = "SEVSheet";

	private int index;
	private String name;
	private File emffile;

	private final RectF pictureRect = new RectF( 0, 0, 0,0);

	/** Ref to a view that occupies the place taken by this sheet inside a viewer. */
	private List<WeakReference<View>> listenerViews; 

	private SEVSheetPicture picture;

	public SEVSheet( int index, String name, File emffile) {
		super();

		setPicture( null);

		setIndex( 	index);
		setName( 	name);
		setFile(	emffile);
	}

	public String toString() {
		return getName();

	}


	/** Frees all resources allocated for this sheet. After clear() is called, the sheet
	 * object MUST NOT be used anymore.
	 */
	public synchronized void clear() {

		// This deletes the sheet's file, so getFile() returns null afterwards.
		deleteEmfFile();

		listenerViews = null;

		if( picture != null) {
			picture.clear();
		}
		picture = null;
	}

	public synchronized String getName() {
		return name;
	}

	private void setName(String name) {
		this.name = name;
	}

	public synchronized File getFile() {
		return emffile;
	}

	/** Assigns 'emffile' to the 'emffile' member.
	 * If the previous member differs from the new one, the previous member is deleted (if possible - if not - 
	 * at worst it will lurk temporary files).
	 */
	private void setFile(File emffile) {
		// Files are compared by reference. In the constructor the member is still null, so nothing
		// is deleted there.
		if( this.emffile != emffile) {
			deleteEmfFile();
		}
		this.emffile = emffile;
	}

	private void deleteEmfFile() {
		if( this.emffile != null) {
			this.emffile.delete();
			this.emffile = null;
		}
	}

	public synchronized int getIndex() {
		return index;
	}

	private void setIndex(int index) {
		this.index = index;
	}

	public synchronized boolean hasPicture() {
		return ( picture != null);
	}

	public synchronized Picture getPicture() {
		Picture result = null;
		if( picture != null) {
			result = picture.getPicture();
		}
		return result;
	}

	public synchronized SEVSheetPicture getSheetPicture() {
		if( picture != null) {
			picture.reload();
		}
		return picture;
	}

	/** Returns a rectangle that bounds the picture. Top-left is always (0,0),
	 * with width and height being exactly the picture's.
	 */
	public synchronized RectF getPictureRect() {

		Picture p = getPicture();
		if( p != null) {
			pictureRect.set( 0, 0, p.getWidth(), p.getHeight());
		}
		else {
			pictureRect.set( 0, 0, 0, 0);
		}
		// Every call returns the same RectF instance, and the next call overwrites it, so callers
		// that keep it must copy it. With no picture it is (0,0,0,0).
		return pictureRect;
	}

	public synchronized void setPicture(SEVSheetPicture picture) {
		// A picture that is replaced deletes its cache files.
		if( this.picture != null && this.picture != picture) {
			this.picture.clear();
		}
		this.picture = picture;
		if( this.picture != null) {
			this.picture.unload();
		}
	}

	/** Background task that renders the sheet's picture from its file
	 * and notifies the sheet's listeners when done.
	 *
	 */
	public static class LoadTask implements Threading.IBackgroundTask {

		final SEVSheet sheet;
		final boolean createCacheablePic;

		public LoadTask( SEVSheet sheet, boolean createCacheablePic) {

			this.sheet 				= sheet;
			this.createCacheablePic = createCacheablePic;
		}

		@Override
		public void run() {
			// Renders from the sheet's current file and replaces any existing picture.
			// setPicture() unloads the new picture right after storing it.
			DraftRenderer renderer = new DraftRenderer( sheet.getFile(), createCacheablePic);
			SEVSheetPicture picture = renderer.createPicture();
			sheet.setPicture( picture);

		}

		@Override
		public void finished() {
			// Invalidates the registered view so that it redraws with the new picture.
			sheet.notifyListeners();
		}
	}

	synchronized public void addListeners( View listener) {

		if( listenerViews == null) {
			listenerViews = new ArrayList<WeakReference<View>>();
		}

		// Only the most recently added view is kept. Earlier listeners are dropped, so a sheet
		// invalidates at most one view.
		listenerViews.clear();
		listenerViews.add( new WeakReference<View>( listener));
	}

	public void notifyListeners() {

		// The field is read once into a local, so a concurrent clear() that nulls it cannot fail
		// between the check and the loop. Views that were already collected are skipped.
		List<WeakReference<View>> listeners = listenerViews;
		if( listeners != null) {
			for( WeakReference<View> listenerRef : listeners) {
				View listener = listenerRef.get();
				if( listener!=null) {
					listener.invalidate();
				}
			}
		}
	}


	public void trimMemory() {

		// This method takes no lock. The local copy keeps clear() from nulling the field between
		// the check and the call.
		SEVSheetPicture p = picture;
		if( p != null) {
			p.unload();
		}
	}
}
