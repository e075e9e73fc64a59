/*
 * Shows a draft document sheet by sheet in a swipeable pager, and loads the sheet pictures in one
 * background batch while the activity is in front. onCreate takes the document from the intent,
 * builds the pager and starts a batch with one SEVSheet.LoadTask for each sheet that
 * getSheetsToLoad returns. onPause cancels that batch and onResume starts a new one. The loadTask
 * field is shared with the Threading listener callbacks, which set it to null when the batch ends
 * or is cancelled; only a null value lets a new batch start. updateUI rebuilds the action bar
 * title, subtitle or sheet dropdown from the pager's current page.
 */
package com.siemens.semv.draft;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.siemens.semv.SEMVApplication;
import com.siemens.semv.doc.DocumentListActivity;
import com.siemens.semv.doc.SEVDocument;
import com.siemens.semv.doc.SEVSheet;
import com.siemens.semv.help.HelpDialog;
import com.siemens.semv.settings.ApplicationSettings;
import com.siemens.semv.utils.GraphicsTools;
import com.siemens.semv.utils.IntentHelper;
import com.siemens.semv.utils.Threading;
import com.siemens.semv.viewer3d.DocumentActivity;
import com.siemens.solidedge.viewer.R;

import java.util.ArrayList;
import java.util.List;

/** <code>DraftDocActivity</code> is a generic activity to view document
 * with multiple pages (multiple sheets).
 *
 */
public class DraftDocActivity extends FragmentActivity
		implements ViewPager.OnPageChangeListener, ActionBar.OnNavigationListener,
		Threading.IBackgroundTaskListener, MediaScannerConnection.MediaScannerConnectionClient {

	private static final String TAG = "DraftDocActivity";

	private ApplicationSettings settings = null;

	private SEVDocument document = null;

	private DraftSheetAdapter pageAdapter 	= null;
	private DraftViewPager 	  pager 		= null;


	/**
	 * Built on the first updateUI call that uses the dropdown; later calls only move its selection
	 * to the current page.
	 */
	ArrayAdapter<SEVSheet> spinnerAdapter  = null;

	/** Read from the intent in onCreate(). When false, the home button
	 * opens the document list after finishing this activity.
	 */
	private boolean homeIsParent = false;

	/** Handle to an active task, set by startLoadingSheets()
	 * and set to null when a task has finished.
	 */
	Threading.BackgroundTask loadTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		if( settings == null) {
			settings = ApplicationSettings.getInstance(this);
		}


		document = DocumentActivity.getDocumentFromIntent(this, getIntent(), true);
		// A missing document or one that is not a draft closes the activity before any view
		// exists, so the pager and the loading code never run with a null document.
		if( (document == null) || (document.getDocumentType() != SEVDocument.SEVDocumentType.Draft) ) {
			finish();
			return;
		}
		homeIsParent 	= IntentHelper.getHomeIsParentFromIntent( getIntent(), false);

		setTitle( document.getFileName());

		createViews( savedInstanceState);
		startLoadingSheets();
	}

	/** Creates all views and then layouts them as required.
	 * Synchronizes itself with member objects and required values.
	 * Should be called from onCreate() only.
	 */
	public void createViews( Bundle savedInstanceState) {

		// Has to run before setContentView below, or the platform rejects the window feature; it
		// provides the progress spinner shown while sheets load.
		requestWindowFeature( Window.FEATURE_INDETERMINATE_PROGRESS);
		setupActionBar();

		setContentView( R.layout.draft_viewer);
		pageAdapter 	= new DraftSheetAdapter( getSupportFragmentManager(), document);
		pager 			= (DraftViewPager) findViewById( R.id.pager);
		pager.setAdapter( pageAdapter);
		pager.setOnPageChangeListener(this);
	}

	private void setupActionBar() {
		final ActionBar actionBar = getActionBar();
		if( actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateUI();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate( R.menu.activity_menu_document_2d_viewing, menu);

		setupActionBar();

		updateUI();
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// No sheet keeps loading while the activity is paused; onResume starts a fresh batch for
		// the sheets that getSheetsToLoad still returns.
		stopLoadingSheets();
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeLoadingSheets();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// and whole document as well
		if( document != null) {
			document.clear();
		}
	}

    @Override
    public void onLowMemory() {
		super.onLowMemory();
		if( document != null) {
			document.trimMemory();
		}
    }

    @Override
    public void onTrimMemory(int level) {
		super.onTrimMemory( level);
		if( document != null) {
			document.trimMemory();
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		switch( itemId) {

			case R.id.debug_reload:
				reloadCurrentSheet();
				return true;

			case android.R.id.home:
				finish();
				// The activity is finished in both cases; when it was not opened from the document
				// list, the list is opened too.
				if( ! homeIsParent) {
					Intent intent = new Intent( this, DocumentListActivity.class);

					// Reuse the existing document list activity instead of stacking a new one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					startActivity(intent);
				}
				return true;

			case R.id.save_image:
			case R.id.share_image:
				saveImage( itemId);
				return true;

			case R.id.help:
				HelpDialog.showDialog(this, "drawable/img_help_draft%d");
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void saveImage( int itemId) {
		// Only the current page is captured; if there is no pager, no page view, no screenshot or
		// no document, nothing is saved or shared.
		DraftView draftView = ( pager != null ? pager.getCurrentDraftView() : null);

		Bitmap screenshot 	= (draftView != null ? draftView.getScreenShot() : null);

		if( (screenshot != null) && (document != null) ) {

			Uri imageFileUri = GraphicsTools.saveBitmapToPrivateStorage( this, screenshot,
					document, this);

			// Sharing uses the URI of the file that was just saved, so the share item always saves
			// first.
			if( R.id.share_image == itemId) {
				GraphicsTools.sendSevAsPng( this, imageFileUri, document);
			}
		}
	}

	@Override
	public void onMediaScannerConnected() {

		Log.v( TAG, "Media scanner connected");
	}

	@Override
	public void onScanCompleted( String fileName, Uri uri) {
		Log.v( TAG, "Media scan " + ((uri != null) ? "completed successfully." : "failed."));

	}

	protected void updateUI() {

		final ActionBar actionBar = getActionBar();

		// Both stay null when the pager or the document is missing, and then the title and
		// subtitle are only cleared.
		String fileInfo 	= null;			// Non-null value initiates UI updates
		String sheetInfo 	= null;

		if( (pager != null) && (document != null)) {

			int currentPage 	= pager.getCurrentItem();
			SEVSheet sheet 	= document.getSheetAt( currentPage);

			fileInfo 	= document.getBaseFileName();

			// The dropdown is used only when the resource flag is set and there are at least two
			// sheets; the dropdown then shows the sheet name, so sheetInfo stays null and the
			// title becomes the file name followed by ": ".
			if(    (SEMVApplication.getContext().getResources().getBoolean( R.bool.presentSheetsInDropdown))
				&& (document.getSheetCount() > 1) )  {

				if( spinnerAdapter == null) {

					List<SEVSheet> sheets = document.getSheets();

					spinnerAdapter = new ArrayAdapter<SEVSheet>( this, R.layout.draft_spinner_actionbar_textview, sheets);
					spinnerAdapter.setDropDownViewResource( R.layout.draft_spinner_dropdown_textview);

					actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_LIST);
					actionBar.setListNavigationCallbacks( spinnerAdapter, this);
				}

				actionBar.setSelectedNavigationItem( currentPage);
				fileInfo += ": ";
			}
			else if( sheet != null) {
				sheetInfo = sheet.getName();
			}
		}

		actionBar.setTitle(null);
		actionBar.setSubtitle( null);
		if( fileInfo != null) {
			if( sheetInfo != null) {
				// Check if the device is tablet (i.e. display has large screen size)
				Display display = getWindowManager().getDefaultDisplay();
				DisplayMetrics metrics = new DisplayMetrics();
				display.getMetrics(metrics);
				float density = getResources().getDisplayMetrics().density;
				// Converts the width to density-independent units: 1200 px at density 2.0 gives
				// 600 and one combined title, while 1080 px at density 3.0 gives 360 and a title
				// with a subtitle.
				float screenWidth = metrics.widthPixels / density;

				// Display window is wide enough
				if( screenWidth >= 600) {
					// Set title to "fileInfo : sheetInfo".
					actionBar.setTitle(fileInfo + " : " + sheetInfo);
					actionBar.setSubtitle( null);
				} else {
					// Show "fileInfo" as title, "sheetInfo" as subtitle.
					actionBar.setTitle(fileInfo);
					actionBar.setSubtitle( sheetInfo);
				}
			} else {
				actionBar.setTitle(fileInfo);
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
    public void onPageSelected(int position) {
	}

	@Override
    public void onPageScrollStateChanged(int state) {
		// The title is updated only once scrolling settles, so it matches the page that ends up
		// shown and not each page passed on the way.
		if( state == ViewPager.SCROLL_STATE_IDLE) {
			updateUI();
		}
    }

	public void reloadCurrentSheet() {
		DraftView draftView = ( pager != null ? pager.getCurrentDraftView() : null);
		if( draftView != null) {
			draftView.reloadSheet();
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if( pager != null) {
			// Passing false jumps straight to the chosen sheet without the scroll animation.
			pager.setCurrentItem( itemPosition, false);
		}
		return true;
	}

	/** Prepares following sheets for loading to memory.
	 */
	private void startLoadingSheets() {
		// Only one batch runs at a time; a call made while a batch is active does nothing.
		if( loadTask == null) {
			if( document != null) {
				List<SEVSheet> sheets = document.getSheetsToLoad();
				if( sheets != null) {
					List<Threading.IBackgroundTask> tasks = new ArrayList<Threading.IBackgroundTask>( sheets.size());
					for( SEVSheet sheet : sheets) {
						// Each task renders its sheet's file into a cacheable picture, stores it
						// on the sheet, and when it finishes invalidates the view that is
						// registered for that sheet.
						tasks.add( new SEVSheet.LoadTask( sheet, true));
					}
					loadTask = Threading.BackgroundTask.execute( this, tasks);
				}

			}
		}
	}

	private void resumeLoadingSheets() {
		if( loadTask == null) {
			startLoadingSheets();
		}
	}

	private void stopLoadingSheets() {

		// The spinner is hidden here because the cancelled batch has its listener removed and will
		// not report back.
		setProgressBarIndeterminateVisibility( false);
		if( loadTask != null) {
			// The stopped batch reports to no one, so its late cancel callback cannot clear the
			// batch that onResume() starts.
			loadTask.setListener( null);
			loadTask.cancel( false);		// Safer: lets a current object to load properly, removes further loading.
		}
		// Set to null even when no batch was running, so the next onResume always starts loading
		// again.
		loadTask = null;
	}

	@Override
	public void onTasksStarted() {
		setProgressBarIndeterminateVisibility( true);
	}

	@Override
	public void onTaskFinished() {

	}

	@Override
	public void onTasksFinished() {
		setProgressBarIndeterminateVisibility( false);
		// Clearing the handle lets a later onResume start a new batch for any sheets that still
		// need loading.
		loadTask = null;
	}

	@Override
	public void onTasksCancelled() {
		setProgressBarIndeterminateVisibility( false);
		// Reached only for a batch that still has this activity as its listener, because
		// stopLoadingSheets detaches the listener before it cancels.
		loadTask = null;
	}
}
