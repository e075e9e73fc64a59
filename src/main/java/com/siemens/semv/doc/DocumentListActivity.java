/*
 * Shows the document list, opens a document in the viewer for its type, opens a file or lists a
 * folder picked through the system picker, and offers a selection mode for sharing and deleting.
 * The rows come from a DocumentListAdapter whose bit-mask filter is kept equal to the
 * ApplicationSettings copy. That filter is changed by the saved state, the samples toggle, the
 * mode and, on tablets, filter buttons. onClick forwards list taps to the handler object that
 * setActivityState installs. setActivityState needs the menu stored by onCreateOptionsMenu, and
 * background loading runs from onResume until onPause or an open.
 */
package com.siemens.semv.doc;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.DocumentFile;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ShareActionProvider;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.siemens.semv.SEMVApplication;
import com.siemens.semv.color.ColorSettings;
import com.siemens.semv.doc.SEVDocument.UriType;
import com.siemens.semv.draft.DraftDocActivity;
import com.siemens.semv.settings.ApplicationSettings;
import com.siemens.semv.utils.ActionBarHelper;
import com.siemens.semv.utils.Compat;
import com.siemens.semv.utils.IntentHelper;
import com.siemens.semv.viewer3d.DocumentActivity;
import com.siemens.solidedge.viewer.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DocumentListActivity extends Activity implements DocumentListActivityHandlers,  CompoundButton.OnCheckedChangeListener , ApplicationSettings.ApplicationSettingsChangedListener {
	
	/**
	 * Adapter that supplies the list rows and holds the current filter mask and the selection; it
	 * loads documents in the background between asyncLoadStart and asyncLoadStop.
	 */
	DocumentListAdapter docMgr = null; 
	/**
	 * Options menu kept from onCreateOptionsMenu; setActivityState looks items up in it, so it is
	 * null until the menu has been created.
	 */
	Menu menu = null;
	AbsListView listView = null; 
	
	/**
	 * Receives every list click that passes the allowClicks gate; each setActivityState call
	 * replaces it to match the new mode.
	 */
	DocumentListActivityHandlers stateHandlers = null;
	
	private boolean allowClicks = true; // blocks click handling while paused or while a document is being opened
	
	/**
	 * Filter toggle buttons, created only on tablet layouts; they stay null otherwise, which
	 * onCheckedChanged checks.
	 */
	ToggleButton[] filterButtons = null;
	
	enum ActivityState {
		viewing,
		editing,
	}
	
	/**
	 * Current mode; setActivityState writes it last, so its own checks still see the previous
	 * mode.
	 */
	ActivityState state;
	
	ApplicationSettings settings;
	/**
	 * Request codes matched in onActivityResult to tell a picked file from a picked folder.
	 */
	private static final int PICK_SEV_FILE = 2;
	private static final int PICK_FOLDER = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

        // On API 23 and later, storage and camera permissions are requested together, with request
        // code 2, if either is denied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

        	if (PackageManager.PERMISSION_DENIED == DocumentListActivityPermissions.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        			|| PackageManager.PERMISSION_DENIED == DocumentListActivityPermissions.checkPermission(this, Manifest.permission.CAMERA))
        	{
        		DocumentListActivityPermissions.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 2);
        	}
        }
        
        state = ActivityState.viewing;
        
        settings = ApplicationSettings.getInstance(this);
        settings.addColorSettingChangedListener(this);
        // all supported document types
        int docListFilter = DocumentListAdapter.Filter_AllDocTypes;
        
        // A filter saved by onSaveInstanceState replaces the default, so a recreated activity
        // keeps the chosen document type.
        if ( savedInstanceState != null ) {
        	// See if there is a preserved filter setting in the saved state
        	docListFilter = savedInstanceState.getInt("CURRENT_FILTER", DocumentListAdapter.Filter_AllDocTypes);
        }
        
        // The samples bit follows the preference here, whatever the saved state held.
        if (settings.getShowSamples(true)) {
        	docListFilter |= DocumentListAdapter.Filter_Assets;
        }
        else {
        	// Clears only the samples bit and keeps every other bit, e.g. 0x2000000F becomes
        	// 0x0000000F.
        	docListFilter &= ~DocumentListAdapter.Filter_Assets;
        }
                
        // The filter is written back to settings so that the adapter and settings start out equal.
        docMgr = new DocumentListAdapter(this, this, docListFilter);
        settings.setDocumentListFilter(docListFilter);
        
		setupActionBar();
        setContentView(R.layout.document_list);
                
                
        listView =  (AbsListView) super.findViewById(android.R.id.list);
        listView.setAdapter(docMgr);
        
        // Needs listView from the lines above; createFilterTabs below reads the adapter's filter,
        // so the adapter must already exist.
        applyGradientBackground();

        createFilterTabs();
   }
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();		
		// Pairs with the registration in onCreate, so settingChanged is not delivered to this
		// activity after it is destroyed.
		settings.removeColorSettingChangedListener(this);
	}

	// Saves the current document filter
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if ( outState != null ) {
			// Stores the settings copy of the filter, which every filter change in this class
			// updates together with the adapter.
			outState.putInt("CURRENT_FILTER", settings.getDocumentListFilter());
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
 	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		if (docMgr != null) {
			// Reloads the list and restarts background loading, which onPause and
			// performOpenIntent stop; clicks are accepted again afterwards.
			docMgr.refresh();
			docMgr.asyncLoadStart();
		}
		allowClicks =true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// ignore clicks until the activity is resumed
		allowClicks = false;
		
		if (settings != null) {
			if (listView != null) {
				// Records the visible range, so settings hold the scroll position when the
				// activity is left.
				int first = listView.getFirstVisiblePosition();
				int last = listView.getLastVisiblePosition();
				settings.setDocListScrollPos(first, last);
			}
		}
			
		if (docMgr != null) {
			docMgr.asyncLoadStop();
		}
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
    private  void setupActionBar()
    {	    	    
    	ActionBar actionBar = getActionBar();    	
    	
    	if (actionBar != null) {
        	actionBar.setHomeButtonEnabled(false);
        	actionBar.setDisplayShowHomeEnabled(true);
        	actionBar.setDisplayHomeAsUpEnabled(false);    		
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		 getMenuInflater().inflate(R.menu.activity_menu_document_list, menu);
		 // The call below re-applies the mode to the freshly inflated items. Because
		 // EditModeHandlers calls invalidateOptionsMenu, this runs again after each selection
		 // change and, in edit mode, rebuilds the share intent from the new selection.
		 this.menu = menu;
		 // update the action bar to show the correct layout
		 setActivityState(state);
		 
		 return true;
	}
	
	/**
	 * Reads the display name of a content URI from the first row of the provider's query result.
	 */
	private String queryName(ContentResolver resolver, Uri uri) {
	    Cursor returnCursor =
	        resolver.query(uri, null, null, null, null);
	    /*
	     * Get the index of the display name column,
	     * move to the first row in the Cursor and read the name.
	     */
	    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	    returnCursor.moveToFirst();
	    String name = returnCursor.getString(nameIndex);
	    returnCursor.close();
	    return name;
	}
	
	
	/**
	 * Handles a file chosen through openFile. Only names ending in ".sev" are opened, and the name
	 * is lower-cased first, so "Bracket.SEV" also passes. Any other name shows the invalid file
	 * message.
	 */
	private void fileSelectionActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == PICK_SEV_FILE && resultCode == Activity.RESULT_OK) {
            // The result data contains a URI for the document or directory that
            // the user selected.
            if (resultData != null) {

                Uri uri = resultData.getData();
                String fname = queryName(getContentResolver(), uri);

                if (!fname.toLowerCase().endsWith(".sev")) {
                    String invalid_file_msg = getApplicationContext().getResources().getString(R.string.invalid_file);
                    Toast.makeText(getApplicationContext(), invalid_file_msg, Toast.LENGTH_LONG).show();
                    return;
                }

                    // open the document for the uri
                    SEVDocument doc = docMgr.openDocument(uri);
                    // Nothing is opened when the adapter returns no document for the URI.
                    if (doc != null) {

                        // perform the open intent for the sev file
                        performOpenIntent(doc);
                    }
            }
        }
    }

    private void folderSelectionActivityResult(int requestCode, int resultCode, Intent resultData )
	{
		if (requestCode == PICK_FOLDER && resultCode == Activity.RESULT_OK) {
			// The result data contains a URI for the selected directory
			if (resultData != null) {
				Uri selectedDirUri = resultData.getData();

				// keep read and write permission for the selected uri
				final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
				// Taking a persistable grant keeps read and write access to the tree after the
				// activity or process restarts.
				getContentResolver().takePersistableUriPermission(selectedDirUri, takeFlags);

				// create Documents from the files in the selected directory
				docMgr.getDocumentsFromUri(selectedDirUri);
			}
		}

	}
	
	/**
	 * Share results are recognised by the action of the returned intent rather than by a request
	 * code, and they are tested first. Pick results reach their helper only with RESULT_OK, and
	 * the helpers test the same condition again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	        Intent resultData) {
        
		// result of sharing files
		if ((resultData != null) && (Intent.ACTION_SEND.equals(resultData.getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(resultData.getAction()))) {
			// if a file was successfully sent
			// clear the selection so that the user can perform another action.
			if ( resultCode == Activity.RESULT_OK) {
				docMgr.clearSelection();
			}
		}
		else
		// check if an open file was selected
		if (requestCode == PICK_SEV_FILE && resultCode == Activity.RESULT_OK) {
     		
			fileSelectionActivityResult(requestCode, resultCode, resultData);
		}
		else
		// check if an open folder was selected
		if (requestCode == PICK_FOLDER && resultCode == Activity.RESULT_OK) {
			
			folderSelectionActivityResult(requestCode, resultCode, resultData);
		}
		
	    
	}
	
	@Override
	public void onBackPressed() {
		
		if (state == ActivityState.editing ) {
			
			//  tapping the back button in edit mode
			//  returns to data browse mode.
    		setActivityState(ActivityState.viewing);
    		
    	} else {
    		
    		finish();
    	}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		ActionBarHelper.updateMenu(menu, item, ActionBarHelper.CheckMenuNormal);

		// Items are dispatched by mode. An item not handled for the current mode falls through to
		// the samples toggle check and then to the superclass.
		if (state == ActivityState.viewing) {
			switch (item.getItemId()) {
			
			case R.id.document_list_edit:
			{
				setActivityState(ActivityState.editing);
				return true;
			}
			
			case R.id.document_list_open_file:
			{
				openFile();
				return true;
			}

			case R.id.document_list_open_folder:
			{
				openFolder();
				return true;
			}

			default:
				break;
	    	}
		} else { // if in edit mode
			switch (item.getItemId()) {
			
			case android.R.id.home:
			{
				setActivityState(ActivityState.viewing);
				return true;
			}
			
			case R.id.document_list_editmode_delete:
			{
				deleteSelectedDocuments();
				return true;
			}
			
			case R.id.document_list_editmode_share:
			{
				// With an empty selection the item is consumed and a message is shown, so the
				// provider is not used.
				if (docMgr.getSelection().size() < 1) {
					Toast.makeText(this, R.string.error_no_files_selected, Toast.LENGTH_SHORT).show();
					return true;
				}
				else {
					// The item is left to its ShareActionProvider, which sends the copies.
					return false;
				}
			}

			default:
				break;
	    	}
		}

		// toggle showing the sample documents
		if(item.getItemId() == R.id.document_list_samples_toggle){
			// Flips the preference and the samples bit together. Example: with samples shown,
			// newValue is false. The bit is first set and then cleared because showSamples was
			// true, so the adapter and settings both end without sample documents.
			boolean showSamples = settings.getShowSamples(true);
			boolean newValue = !showSamples;
			item.setChecked(newValue);
			settings.setShowSamples(newValue);
			int filter = docMgr.getFilter() | DocumentListAdapter.Filter_Assets;
			if (showSamples) {
				filter &= ~DocumentListAdapter.Filter_Assets;
			}
			docMgr.setFilter(filter);
			settings.setDocumentListFilter(filter);
			return true;
		}	
		
		return super.onOptionsItemSelected(item);
	}
	
	// this using system UI to open files
    private void openFile() {
	        // Create an Intent to search for files
	        // Filter to only show results that can be "opened",
	        // such as a file (as opposed to a list of contacts or timezones)
			
			Uri uriToLoad = null;
			// From API 29 the picker starts in the Downloads collection; below that, no initial
			// location is passed.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
			{	
				uriToLoad = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
			}

			// The pick is not limited to .sev files; that check happens only after the pick, in
			// fileSelectionActivityResult.
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
	        intent.addCategory(Intent.CATEGORY_OPENABLE);

	        // Filter to show all files and let the SAF handle what files to show 
	        intent.setType("*/*");	        
	        
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
			{	
				if (uriToLoad != null)
				{
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uriToLoad);
				}
			}

	        // Allows the system to open a file found by the search
	        startActivityForResult(intent, PICK_SEV_FILE);
    }
	
	
	// this using system UI to open files
	private void openFolder() {
	        // Allow the user to select a directory
			Uri uriToLoad = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				uriToLoad = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
			}
	        // Picks a whole directory tree; the granted URI is handled in
	        // folderSelectionActivityResult.
	        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) 
			{	
				if (uriToLoad != null)
				{
					intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uriToLoad);
				}
			}

	        startActivityForResult(intent, PICK_FOLDER);
    }
	
	/**
	 * Switches the action bar, menu items, click handlers and filter to the given mode, and
	 * requires menu to be non-null. The switch runs before state is updated, so comparing with
	 * state tells whether this call leaves edit mode.
	 */
	protected void setActivityState(ActivityState newState)
	{
		ActionBar actionBar;
		MenuItem item;
		
		switch (newState) {	
		case viewing:
		{					
			// A new handler object is made on each call, and onClick routes taps to it.
			stateHandlers = new ListModeHandlers(this);
			
			boolean arePreferencesShowingSamples = settings.getShowSamples(true);
			
			actionBar = getActionBar();
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);			
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setTitle(R.string.app_name);
			
			item = menu.findItem(R.id.document_list_edit);
			if (item != null)
				item.setVisible(true);
			
			item = menu.findItem(R.id.document_list_open_file);
			if (item != null)
				item.setVisible(true);

			item = menu.findItem(R.id.document_list_open_folder);
			if (item != null)
				item.setVisible(true);

			item = menu.findItem(R.id.document_list_editmode_share);
			if (item != null)
				item.setVisible(false);
			
			item = menu.findItem(R.id.document_list_editmode_delete);
			if (item != null)
				item.setVisible(false);
			
			item = menu.findItem(R.id.document_list_samples_toggle);
			if (item != null) {
				item.setVisible(true);
				item.setChecked(arePreferencesShowingSamples);
			}
			
			// Only when leaving edit mode, the selection is dropped and the samples bit is
			// restored from preferences, because entering edit mode removed it. Example: with
			// preferences showing samples, the filter becomes current | Filter_Assets.
			if (ActivityState.editing == state ) {				
				docMgr.clearSelection();
		        int filter = docMgr.getFilter() | DocumentListAdapter.Filter_Assets;
		        if (!arePreferencesShowingSamples) {
		        	filter &= ~DocumentListAdapter.Filter_Assets;
		        }

		        docMgr.setFilter(filter);
				settings.setDocumentListFilter(filter);
			}

						
			break;
		}
		
		case editing:
		{			
			stateHandlers = new EditModeHandlers(this);
			
			actionBar = getActionBar();
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setTitle(R.string.select_files);
					
			item = menu.findItem(R.id.document_list_edit);
			if (item != null)
				item.setVisible(false);
			
			item = menu.findItem(R.id.document_list_open_file);
			if (item != null)
				item.setVisible(false);

			item = menu.findItem(R.id.document_list_open_folder);
			if (item != null)
				item.setVisible(false);
					
			item = menu.findItem(R.id.document_list_editmode_share);
			if (item != null) {				
				item.setVisible(true);				
			}
			
			item = menu.findItem(R.id.document_list_editmode_delete);
			if (item != null)
				item.setVisible(true);

			item = menu.findItem(R.id.document_list_samples_toggle);
			if (item != null)
				item.setVisible(false);
			
			// The provider shares through the intent built from the current selection. When
			// createShareIntent returns null after a failed copy, no intent is set on it.
			ShareActionProvider shareProvider = (ShareActionProvider) menu.findItem(R.id.document_list_editmode_share).getActionProvider();			
			shareProvider.setShareHistoryFileName("share_history.xml");

			Intent shareIntent = createShareIntent();
			
			if (shareIntent != null) {
				shareProvider.setShareIntent(shareIntent);
			}	
			
			// Edit mode clears the samples bit, so sample documents are not listed for selection,
			// and the mask is stored in settings as well.
			int filter = docMgr.getFilter() & ~DocumentListAdapter.Filter_Assets;
	        docMgr.setFilter(filter);
			settings.setDocumentListFilter(filter);
			
			break;
		}
		
		default:
			break;
		}
		
		state = newState;
	}

	/**
	 * List-mode click handling: tapping a row's icon opens the document, and tapping its name
	 * shows the full path.
	 */
	public class ListModeHandlers implements DocumentListActivityHandlers
	{
		DocumentListActivity activity;
		
		ListModeHandlers(DocumentListActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// The document is read from the view's tag; views without one are ignored.
			SEVDocument doc = (SEVDocument)v.getTag();			

			if (null != doc) {
				switch(v.getId()) {
				
				case R.id.document_list_item_icon:
				{
					// Reset only in onResume, after the viewer activity has been left.
					allowClicks = false; // ignore further clicks while opening
					performOpenIntent(doc);
					break;
				}
				
				case R.id.document_list_item_name:
				{
					String selectionPath = doc.getFullPath();
					Toast.makeText(activity.getApplicationContext(), selectionPath, Toast.LENGTH_SHORT).show();
					
					break;
				}
				
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Selection-mode click handling: tapping the icon toggles the document's selection and
	 * highlights or clears its row; tapping the name shows the path.
	 */
	public class EditModeHandlers implements DocumentListActivityHandlers
	{
		DocumentListActivity activity;
		
		EditModeHandlers(DocumentListActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			SEVDocument doc = (SEVDocument)v.getTag();
			

			if (null != doc) {
				switch(v.getId()) {
				
				case R.id.document_list_item_icon:
				{
					// invert selection state
					doc.setSelected(!doc.isSelected());
					View parent = (View) v.getParent();
					if (doc.isSelected()) {
						parent.setBackgroundResource(R.drawable.rectangle_selected);
					} else {
						parent.setBackgroundColor(Color.TRANSPARENT);						
					}
					// Makes the system recreate the menu, which calls setActivityState(editing)
					// again and so rebuilds the share intent from the new selection.
					activity.invalidateOptionsMenu();

					break;
				}
				
				case R.id.document_list_item_name:
				{
					String selectionPath = doc.getFullPath();
					Toast.makeText(activity.getApplicationContext(), selectionPath, Toast.LENGTH_SHORT).show();
					
					break;
				}
				
				default:
					break;
				}
			}
		}
		
		
	}
		

	@Override
	public void onClick(View v) {

		// Both checks must pass; stateHandlers is null until the menu first sets a mode.
		if (allowClicks) {		
			if (stateHandlers != null) {
				stateHandlers.onClick(v);
			}
		}

	}

	/**
	 * Stops background loading, shows the path, then starts the viewer for the document type.
	 * Parts, assemblies and sheet metal go to DocumentActivity, and drafts go to DraftDocActivity,
	 * with the document URI as intent data. Any other type starts nothing.
	 */
	public void performOpenIntent(SEVDocument doc) {
	    docMgr.asyncLoadStop();
			String selectionPath = doc.getFullPath();
					Toast.makeText(getApplicationContext(), selectionPath, Toast.LENGTH_SHORT).show();
			Intent intent = null;
					switch (doc.getDocumentType()) {
			case Part:
			case Assembly:
			case Sheetmetal: {
				intent = new Intent(this, DocumentActivity.class);
				intent.setData(doc.getUri());
				break;
			}

			case Draft: {
				intent = new Intent(this, DraftDocActivity.class);
				intent.setData(doc.getUri());
				break;
			}

			default:
				break;
			}

			if (intent != null) {
				IntentHelper.setHomeIsParentToIntent(intent, true);
				startActivity(intent);
			}
		}

	/**
	 * On tablet layouts only, replaces the action bar title with filter toggles whose tags hold
	 * the matching type bits. The first button whose tag equals the filter's type bits is checked;
	 * if none matches, the last one is. Listeners are attached first, so if that check changes the
	 * button, it runs through onCheckedChanged, which unchecks the others and stores the filter.
	 */
	public void createFilterTabs() {
		
		Resources res = SEMVApplication.getContext().getResources();
		
		if (!res.getBoolean(R.bool.tabletLayout)) return;
					
		ActionBar bar = getActionBar();
		if (bar == null) return;
		
		bar.setDisplayShowTitleEnabled(false);
		bar.setDisplayShowCustomEnabled(true);
		
		bar.setCustomView(R.layout.document_list_filters);
		View customNav = bar.getCustomView();
		
		filterButtons = new ToggleButton[5];

		// tags are the document type filter bits
		filterButtons[0] = (ToggleButton) customNav.findViewById(R.id.filter_button_part);
		filterButtons[0].setTag(DocumentListAdapter.Filter_Part);
		
		filterButtons[1] = (ToggleButton) customNav.findViewById(R.id.filter_button_sheetmetal);
		filterButtons[1].setTag(DocumentListAdapter.Filter_Sheetmetal);
		
		filterButtons[2] = (ToggleButton) customNav.findViewById(R.id.filter_button_draft);
		filterButtons[2].setTag(DocumentListAdapter.Filter_Draft);
		
		filterButtons[3] = (ToggleButton) customNav.findViewById(R.id.filter_button_assembly);
		filterButtons[3].setTag(DocumentListAdapter.Filter_Assembly);

		filterButtons[4] = (ToggleButton) customNav.findViewById(R.id.filter_button_all);
		filterButtons[4].setTag(DocumentListAdapter.Filter_AllDocTypes);
				
		int filter = docMgr.getFilter();
		int setidx = -1;
		for (int i=0; i<filterButtons.length; i++) {
			// Only bits inside Filter_AllDocTypes are compared, so other bits in the filter do not
			// prevent a match.
			if ((setidx == -1) && ((filter&DocumentListAdapter.Filter_AllDocTypes)==(Integer)filterButtons[i].getTag())) setidx = i;
			filterButtons[i].setOnCheckedChangeListener(this); 
		}
		
		if (setidx == -1) setidx = filterButtons.length-1;
		filterButtons[setidx].setChecked(true);
	}

	/**
	 * Keeps exactly one filter button checked. Unchecking the last checked button re-checks it,
	 * which calls this method again with true. Checking a button unchecks the others; those calls
	 * arrive with false, find a checked button and return at once.
	 */
	@Override
	public void onCheckedChanged(CompoundButton button, boolean newState) {
		
		

	    if (!newState) {
	    	if (filterButtons != null) {
	    		for (int i=0; i<filterButtons.length; i++) {
	    			if (filterButtons[i].isChecked()) return;
	    		}
	    	}
	    	
	    	// at least one button should be checked
	    	button.setChecked(true);
	    	return;
	    }
	    if (filterButtons != null) {
	        for (int i=0; i<filterButtons.length; i++) {
	        	if (button == filterButtons[i]) filterButtons[i].setChecked(true);
	        	else filterButtons[i].setChecked(false);
	        }	    	
	    }

	    int filter = docMgr.getFilter();
	    // Clears every type bit, keeps the other bits and adds the button's tag. Example: a filter
	    // holding the part bit plus other bits, with the draft button pressed, ends with the draft
	    // bit and the same other bits.
	    filter = filter & ~DocumentListAdapter.Filter_AllDocTypes;
	    int tag = (Integer)button.getTag(); 
	    filter = filter | tag; // set filter for this button 
	    docMgr.setFilter(filter);
		settings.setDocumentListFilter(filter);

	}	
	
	private Intent createShareIntent() {
		ArrayList<SEVDocument> selsev = docMgr.getSelection();
		ArrayList<Uri> uriArray = new ArrayList<Uri>(selsev.size());	
		Intent shareIntent = new Intent();
		File selfile = new File(getApplicationContext().getFilesDir(), "selected"); 
		DocumentListAdapter.cleanDirectory(selfile);
		for (int k=0;k<selsev.size();k++) {
			// Documents of other URI types are skipped, but k still advances, so subdirectory
			// numbers may have gaps.
			UriType type = selsev.get(k).getUriType();	        	
        	if (type == UriType.File) {
        		Uri uri = selsev.get(k).getUri();        	
            	// For a file URI, the path names the source file directly.
            	File file = new File(uri.getPath());            
            	File subdir = new File(getApplicationContext().getFilesDir(), "selected/"+k);            	
            	if (!subdir.exists()) subdir.mkdirs();            	
            	File outfile = new File(subdir, selsev.get(k).getFileName());        		
        		try {
	            	Compat.copy(file,outfile);
				} catch (IOException e) {
					return null;
				}
            	// The authority must match a FileProvider declared in the app manifest, or
            	// getUriForFile throws.
            	Uri contuuri = FileProvider.getUriForFile(getApplicationContext(), "com.siemens.fileprovider", outfile);
                uriArray.add(contuuri);
        	}
        	else if (type == UriType.Content) {
        		Uri uri = selsev.get(k).getUri();
        	    // Content URIs are copied through DocumentFile wrappers instead of a file path.
        	    DocumentFile srcfile = DocumentFile.fromSingleUri(getApplicationContext(), uri);
        	    
        	    File subdir = new File(getApplicationContext().getFilesDir(), "selected/"+k);
        	    if (!subdir.exists()) subdir.mkdirs();        	    
            	File outfile = new File(subdir, selsev.get(k).getFileName());
            	DocumentFile dstfile = DocumentFile.fromFile(outfile);
            	 
            	try {
            		Compat.copyDocuments(getApplicationContext(), srcfile, dstfile);
				} catch (IOException e) {
					return null;
				}        	  	 
        		Uri contuuri = FileProvider.getUriForFile(getApplicationContext(), "com.siemens.fileprovider", outfile);
                uriArray.add(contuuri);
            } 
        }
    	if (!uriArray.isEmpty()) {
    		if (uriArray.size()==1) {
	            shareIntent.setAction(Intent.ACTION_SEND);
	            shareIntent.putExtra(Intent.EXTRA_STREAM, uriArray.get(0));
    		}
    		else if (uriArray.size()>1) {
        	  	shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);
        	}
            shareIntent.setType("text/plain");
    	}
        return shareIntent;
	}
	
	/**
	 * Asks for confirmation before deleting. The Yes handler walks the list returned by
	 * getSelection here, deleting and deselecting each document, then refreshes the adapter.
	 */
	protected void deleteSelectedDocuments() {		
		final Context context = getApplicationContext();
		
		final ArrayList<SEVDocument> docs = docMgr.getSelection();
		
		// An empty selection only shows a message and opens no dialog.
		if (docs.size() < 1) {
			Toast.makeText(context, R.string.error_no_files_selected, Toast.LENGTH_SHORT).show();
		} else {
			final String title = getString(R.string.app_name);
			final String message = getString(R.string.delete_confirm);

			ContextThemeWrapper ctw = new ContextThemeWrapper(this, android.R.style.DeviceDefault_ButtonBar_AlertDialog);
			final AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
			builder.setTitle(title);
			builder.setMessage(message);
			builder.setCancelable(true);

			builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					for (int i=0; i<docs.size(); i++) {
						SEVDocument doc = docs.get(i);
						doc.delete();
						doc.setSelected(false);
					}
					DocumentListActivity.this.docMgr.refresh();
					Toast.makeText(context, R.string.deleted_files, Toast.LENGTH_SHORT).show();
				}
			});

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void settingChanged() {
		// Called when a color setting changes; this activity registers for it in onCreate and
		// unregisters in onDestroy.
		this.applyGradientBackground();
	}

	/**
	 * Builds a top-to-bottom gradient from the top and bottom background colors and sets it on the
	 * list; the local settings hides the field, hence this.settings.
	 */
	private void applyGradientBackground() {
		int backGround[] = new int[2];
		ColorSettings settings = this.settings.getColorSettings();
		backGround[0] = settings.getBkTop();
		backGround[1] = settings.getBkBottom();

		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, backGround);
		Compat.setBackground(this.listView, gradient);
	}
}
