/*
 * Robolectric tests of the document list screen. setUp copies two bundled samples into the app's
 * files directory under new names, and start builds the activity and drains the main looper. The
 * helpers read the adapter's names in order, fire menu items by id and tap views of freshly built
 * rows. The tests cover the listing order, the samples toggle kept across activities, the type
 * filter tabs, opening viewers, picking a file or folder through TestFilesProvider, edit mode,
 * delete and share. FreshProcess resets the settings singleton before each test, so a stored
 * toggle or filter does not carry over into the next test.
 */
package com.siemens.semv.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.ToggleButton;

import com.siemens.semv.FreshProcess;
import com.siemens.semv.draft.DraftDocActivity;
import com.siemens.semv.settings.ApplicationSettings;
import com.siemens.semv.utils.Compat;
import com.siemens.semv.viewer3d.DocumentActivity;
import com.siemens.solidedge.viewer.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentListActivityTest extends FreshProcess {

	/**
	 * The app's files directory; documents copied here are listed as local documents ahead of the
	 * samples.
	 */
	File files;

	@Before
	public void setUp() throws Exception {
		files = RuntimeEnvironment.getApplication().getFilesDir();
		// Both permissions are granted up front, as on a device where the user has already allowed
		// them.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA);
		// Local copies of two samples under new names; the listing test expects A_draft.sev, then
		// b_part.sev, before the four bundled samples.
		copySample("part.sev", new File(files, "b_part.sev"));
		copySample("draft.sev", new File(files, "A_draft.sev"));
	}

	/**
	 * Parent folders are made first, so nested targets such as folder/sub/c_block.sev can be
	 * written; the source path is relative to the working directory.
	 */
	static void copySample(String sample, File to) throws Exception {
		to.getParentFile().mkdirs();
		Compat.copy(new File("src/main/assets/samples", sample), to);
	}

	/**
	 * Idling after setup runs whatever the activity posted while it was created, before any
	 * assertion reads the list.
	 */
	static DocumentListActivity start() {
		DocumentListActivity activity = Robolectric.setupActivity(DocumentListActivity.class);
		ShadowLooper.idleMainLooper();
		return activity;
	}

	static List<String> names(DocumentListAdapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getDocument(i).getFileName());
		}
		return names;
	}

	/**
	 * When the activity's menu has no item with that id, a bare RoboMenuItem carrying the id is
	 * passed, so handlers that switch on the id still run; the handler's return value is returned.
	 */
	static boolean select(Activity activity, int id) {
		MenuItem item = ((DocumentListActivity) activity).menu.findItem(id);
		return activity.onOptionsItemSelected(item != null ? item : new RoboMenuItem(id));
	}

	/** Taps the icon or the name of row i. */
	static void tap(DocumentListActivity activity, int i, int viewId) {
		// The row is built fresh from the adapter for position i instead of being taken from the
		// ListView, so the tap does not depend on the list having laid out its rows.
		View row = activity.docMgr.getView(i, null, activity.listView);
		row.findViewById(viewId).performClick();
	}

	@Test
	public void listsLocalDocumentsByNameThenSamples() throws Exception {
		DocumentListActivity activity = start();
		// Six entries: the two local documents sorted by name, then the four samples.
		assertEquals(java.util.Arrays.asList("A_draft.sev", "b_part.sev", "assembly.sev", "draft.sev", "part.sev",
				"sheetmetal.sev"), names(activity.docMgr));
		SamplesTest.waitForPreviews(activity.docMgr);
		assertEquals(SEVDocument.SEVDocumentType.Draft, activity.docMgr.getDocument(0).getDocumentType());
		assertEquals(SEVDocument.SEVDocumentType.Part, activity.docMgr.getDocument(1).getDocumentType());
	}

	@Test
	public void samplesToggleHidesSamplesAndIsRemembered() {
		DocumentListActivity activity = start();
		// Samples are shown by default.
		assertTrue(activity.menu.findItem(R.id.document_list_samples_toggle).isChecked());
		select(activity, R.id.document_list_samples_toggle);
		assertEquals(java.util.Arrays.asList("A_draft.sev", "b_part.sev"), names(activity.docMgr));
		assertFalse(activity.menu.findItem(R.id.document_list_samples_toggle).isChecked());

		// A second activity within the same test still hides the samples, so the toggle is stored
		// in the settings and not only in the first activity.
		DocumentListActivity again = start();
		assertEquals(2, again.docMgr.getCount());
		assertFalse(again.menu.findItem(R.id.document_list_samples_toggle).isChecked());
		// Toggling again brings the count back to six.
		select(again, R.id.document_list_samples_toggle);
		assertEquals(6, again.docMgr.getCount());
	}

	/**
	 * Runs with a 600dp smallest width, the configuration in which the filter tab buttons are
	 * checked here.
	 */
	@Test
	@Config(qualifiers = "sw600dp")
	public void filterTabsShowOneTypeAtATime() {
		DocumentListActivity activity = start();
		ToggleButton[] tabs = activity.filterButtons;
		// Per the assertions, tab 4 shows all types and is checked at start, tab 0 shows parts and
		// tab 2 shows drafts, each filtering local documents and samples alike.
		assertTrue(tabs[4].isChecked());
		tabs[0].performClick();
		assertEquals(java.util.Arrays.asList("b_part.sev", "part.sev"), names(activity.docMgr));
		assertFalse(tabs[4].isChecked());
		tabs[2].performClick();
		assertEquals(java.util.Arrays.asList("A_draft.sev", "draft.sev"), names(activity.docMgr));
		// The chosen filter is also written to ApplicationSettings.
		assertEquals(DocumentListAdapter.Filter_Draft, ApplicationSettings.getInstance(activity).getDocumentListFilter());
		// Unchecking the only checked tab keeps it checked.
		tabs[2].performClick();
		assertTrue(tabs[2].isChecked());
		tabs[4].performClick();
		assertEquals(6, activity.docMgr.getCount());
	}

	@Test
	public void iconOpensTheRightViewerAndNameShowsThePath() {
		DocumentListActivity activity = start();
		// Tapping the name only shows the full path as a toast; no activity is started.
		tap(activity, 0, R.id.document_list_item_name);
		assertEquals(activity.docMgr.getDocument(0).getFullPath(), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		tap(activity, 0, R.id.document_list_item_icon);
		Intent draft = shadowOf(activity).getNextStartedActivity();
		assertEquals(DraftDocActivity.class.getName(), draft.getComponent().getClassName());
		// Local documents are opened by their file URI.
		assertEquals(Uri.fromFile(new File(files, "A_draft.sev")), draft.getData());

		// The activity is resumed between the two taps, as it is on returning from a viewer,
		// before the second document is opened.
		activity.onResume();
		tap(activity, 1, R.id.document_list_item_icon);
		Intent part = shadowOf(activity).getNextStartedActivity();
		assertEquals(DocumentActivity.class.getName(), part.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(files, "b_part.sev")), part.getData());
	}

	@Test
	public void openFileOpensASevAndRejectsOtherNames() throws Exception {
		// The provider serves only what is copied under this root.
		TestFilesProvider.root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked");
		copySample("assembly.sev", new File(TestFilesProvider.root, "picked.sev"));
		// Same content as picked.sev, so its rejection can only come from the .txt name.
		copySample("assembly.sev", new File(TestFilesProvider.root, "notes.txt"));
		// Registers the provider under its authority so the document URIs resolve.
		Robolectric.setupContentProvider(TestFilesProvider.class, TestFilesProvider.AUTHORITY);
		DocumentListActivity activity = start();

		select(activity, R.id.document_list_open_file);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
		Uri uri = TestFilesProvider.documentUri("picked.sev");
		// The picker's result is delivered directly; the viewer receives the content URI
		// unchanged.
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(DocumentActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals(uri, viewer.getData());

		select(activity, R.id.document_list_open_file);
		picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(TestFilesProvider.documentUri("notes.txt")));
		assertEquals(activity.getString(R.string.invalid_file), ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(activity).getNextStartedActivity();
		// After a rejection nothing with a component is started; a null intent or one without a
		// component both pass.
		assertTrue(next == null || next.getComponent() == null);
	}

	@Test
	public void openFolderListsItsSevFiles() throws Exception {
		TestFilesProvider.root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tree");
		// The tree holds a sheet-metal file, a part in a subfolder and a text file; the expected
		// list includes c_block.sev, so subfolders are searched, and leaves out readme.txt.
		copySample("sheetmetal.sev", new File(TestFilesProvider.root, "folder/z_bent.sev"));
		copySample("part.sev", new File(TestFilesProvider.root, "folder/sub/c_block.sev"));
		copySample("part.sev", new File(TestFilesProvider.root, "folder/readme.txt"));
		Robolectric.setupContentProvider(TestFilesProvider.class, TestFilesProvider.AUTHORITY);
		DocumentListActivity activity = start();

		select(activity, R.id.document_list_open_folder);
		Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
				new Intent().setData(TestFilesProvider.treeUri("folder")));
		// The folder's files, sorted by name, take the place of A_draft.sev and b_part.sev ahead
		// of the samples.
		assertEquals(java.util.Arrays.asList("c_block.sev", "z_bent.sev", "assembly.sev", "draft.sev", "part.sev",
				"sheetmetal.sev"), names(activity.docMgr));
		// Index 1 is z_bent.sev, copied from the sheet-metal sample.
		assertEquals(SEVDocument.SEVDocumentType.Sheetmetal, activity.docMgr.getDocument(1).getDocumentType());
	}

	@Test
	public void destroyedListStopsListeningToColourSettings() {
		ActivityController<DocumentListActivity> controller = Robolectric.buildActivity(DocumentListActivity.class).setup();
		controller.pause().stop().destroy();
		// The private listener list is read by reflection; if the destroyed activity were still in
		// it, the settings singleton would keep a reference to it.
		List<?> listeners = ReflectionHelpers.getField(ApplicationSettings.getInstance(controller.get()), "colorListeners");
		assertFalse(listeners.contains(controller.get()));
	}

	@Test
	public void editModeSelectsAndBackOrHomeLeavesIt() {
		DocumentListActivity activity = start();
		// Edit mode lists only the two local documents.
		select(activity, R.id.document_list_edit);
		assertEquals(DocumentListActivity.ActivityState.editing, activity.state);
		assertEquals(2, activity.docMgr.getCount());

		// In edit mode a tap on the icon toggles selection instead of opening; a selected row's
		// background is no longer a plain ColorDrawable.
		View row = activity.docMgr.getView(1, null, activity.listView);
		row.findViewById(R.id.document_list_item_icon).performClick();
		assertTrue(activity.docMgr.getDocument(1).isSelected());
		assertEquals(1, activity.docMgr.getSelection().size());
		assertFalse(row.getBackground() instanceof ColorDrawable);
		row.findViewById(R.id.document_list_item_icon).performClick();
		assertEquals(0, activity.docMgr.getSelection().size());

		tap(activity, 1, R.id.document_list_item_icon);
		// Back leaves edit mode, clears the selection and brings back all six entries without
		// finishing the activity.
		activity.onBackPressed();
		assertEquals(DocumentListActivity.ActivityState.viewing, activity.state);
		assertEquals(0, activity.docMgr.getSelection().size());
		assertEquals(6, activity.docMgr.getCount());
		assertFalse(activity.isFinishing());

		select(activity, R.id.document_list_edit);
		tap(activity, 0, R.id.document_list_item_icon);
		// The home item leaves edit mode and clears the selection the same way.
		select(activity, android.R.id.home);
		assertEquals(DocumentListActivity.ActivityState.viewing, activity.state);
		assertEquals(0, activity.docMgr.getSelection().size());
	}

	@Test
	public void deleteAsksFirstAndNeedsASelection() {
		DocumentListActivity activity = start();
		select(activity, R.id.document_list_edit);
		select(activity, R.id.document_list_editmode_delete);
		// With nothing selected, delete only shows an error toast and opens no dialog.
		assertEquals(activity.getString(R.string.error_no_files_selected), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		tap(activity, 1, R.id.document_list_item_icon);
		select(activity, R.id.document_list_editmode_delete);
		// The file stays until the positive button is pressed; idling then lets the deletion and
		// the list refresh finish.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(new File(files, "b_part.sev").exists());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(files, "b_part.sev").exists());
		assertEquals(java.util.Arrays.asList("A_draft.sev"), names(activity.docMgr));
		assertEquals(activity.getString(R.string.deleted_files), ShadowToast.getTextOfLatestToast());
	}

	/** The intent that the share item's ShareActionProvider sends, kept by its chooser model. */
	static Intent shareIntent(DocumentListActivity activity) {
		// ActivityChooserModel is a hidden framework class, so its static get and getIntent are
		// reached by reflection, using the share history file name to find the model the provider
		// uses.
		Object model = ReflectionHelpers.callStaticMethod(activity.getClassLoader(), "android.widget.ActivityChooserModel",
				"get", ReflectionHelpers.ClassParameter.from(android.content.Context.class, activity),
				ReflectionHelpers.ClassParameter.from(String.class, "share_history.xml"));
		return ReflectionHelpers.callInstanceMethod(model, "getIntent");
	}

	@Test
	public void shareSendsCopiesOfTheSelectionAndNeedsASelection() {
		DocumentListActivity activity = start();
		select(activity, R.id.document_list_edit);
		select(activity, R.id.document_list_editmode_share);
		assertEquals(activity.getString(R.string.error_no_files_selected), ShadowToast.getTextOfLatestToast());

		tap(activity, 1, R.id.document_list_item_icon);
		// Idling runs work posted by the tap before the share intent is read.
		ShadowLooper.idleMainLooper();
		// The handler returns false and opens no dialog; the intent is read back from the chooser
		// model instead.
		assertFalse(select(activity, R.id.document_list_editmode_share));
		assertNull(ShadowDialog.getLatestDialog());
		Intent one = shareIntent(activity);
		assertEquals(Intent.ACTION_SEND, one.getAction());
		Uri uri = one.getParcelableExtra(Intent.EXTRA_STREAM);
		// A single selection is copied to files/selected/0 and offered through the FileProvider
		// content URI with exactly that path.
		assertEquals("content://com.siemens.fileprovider/selected/0/b_part.sev", uri.toString());
		assertTrue(new File(files, "selected/0/b_part.sev").exists());

		tap(activity, 0, R.id.document_list_item_icon);
		ShadowLooper.idleMainLooper();
		Intent two = shareIntent(activity);
		// Two selected files switch the intent to SEND_MULTIPLE with two streams.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, two.getAction());
		assertEquals(2, two.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}
}
