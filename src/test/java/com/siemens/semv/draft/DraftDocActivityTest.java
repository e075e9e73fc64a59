/*
 * Robolectric tests with native graphics for the draft viewer. open starts DraftDocActivity on the
 * sample draft with the home-is-parent flag and waits for the first sheet's picture. draw renders
 * a DraftView off-screen and copies its private transform, which the gesture tests compare before
 * and after Touch events. Other tests check titles, the tablet dropdown, saving and sharing the
 * image, help, home navigation, reload, finding sheets in SEVDocument, load cancelling across
 * pause and resume, and the TouchEventHandler queue.
 */
package com.siemens.semv.draft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.siemens.semv.Touch.SECOND_DOWN;
import static com.siemens.semv.Touch.SECOND_UP;
import static com.siemens.semv.Touch.event;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.siemens.semv.FreshProcess;
import com.siemens.semv.doc.DocumentListActivity;
import com.siemens.semv.doc.SEVDocument;
import com.siemens.semv.math.TPos2d;
import com.siemens.semv.math.TVec2d;
import com.siemens.semv.math.TouchEventHandler;
import com.siemens.semv.math.TouchEventHandler.TouchInputAction;
import com.siemens.semv.utils.IntentHelper;
import com.siemens.solidedge.viewer.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftDocActivityTest extends FreshProcess {

	/**
	 * The sample draft's URI built from SEVDocument.SamplesPath; per the assertions it has two
	 * sheets, Shapes and States.
	 */
	static final Uri DRAFT = Uri.parse(SEVDocument.SamplesPath + "/draft.sev");

	/** Opens the sample draft as the list does and waits until the first sheet has its picture. */
	static ActivityController<DraftDocActivity> open(boolean homeIsParent) throws InterruptedException {
		Intent intent = new Intent(Intent.ACTION_VIEW, DRAFT);
		// The flag records whether the viewer was opened from the list; the home test shows that
		// true only finishes, while false also starts the list.
		IntentHelper.setHomeIsParentToIntent(intent, homeIsParent);
		ActivityController<DraftDocActivity> controller = Robolectric.buildActivity(DraftDocActivity.class, intent).setup();
		waitForPicture(controller.get().findViewById(R.id.pager));
		return controller;
	}

	/** Waits until the pager's current page draws its sheet's picture. */
	static void waitForPicture(DraftViewPager pager) throws InterruptedException {
		// Polls at most 500 times, 20 ms apart, about ten seconds, stopping once a current page
		// exists and draw returns a transform; a timeout returns silently.
		for (int i = 0; i < 500 && (pager.getCurrentDraftView() == null || draw(pager.getCurrentDraftView()) == null); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Runs the view's onDraw on a canvas of its size, as the window would; returns its transform. */
	static Matrix draw(DraftView view) {
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		// A null renderer means the picture is not ready yet; the transform is copied, so later
		// gestures do not change a matrix a test keeps.
		return ReflectionHelpers.getField(view, "pictureRenderer") != null
				? new Matrix(ReflectionHelpers.<Matrix>getField(view, "currentTransform")) : null;
	}

	@Test
	public void opensOnePagePerSheetWithFileAndSheetInTheTitle() throws Exception {
		DraftDocActivity activity = open(true).get();
		DraftViewPager pager = activity.findViewById(R.id.pager);
		// One pager page per sheet: two.
		assertEquals(2, pager.getAdapter().getCount());
		ActionBar bar = activity.getActionBar();
		// The title is the file name without its extension; the subtitle is the current sheet's
		// name.
		assertEquals("draft", bar.getTitle());
		assertEquals("Shapes", bar.getSubtitle());

		pager.setCurrentItem(1, false);
		// The subtitle is updated when scrolling settles, so the test calls the idle-state
		// callback itself after moving the page.
		activity.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
		assertEquals("States", bar.getSubtitle());

		// Swiping pages: only while the sheet is fitted and one finger is down.
		pager.setCurrentItem(0, false);
		ShadowLooper.idleMainLooper();
		// canScroll returning false for a horizontal delta lets the ViewPager take the drag for
		// paging; after a zoom it returns true, as the pinch test checks.
		pager.onInterceptTouchEvent(event(0, MotionEvent.ACTION_DOWN, 100, 100));
		assertFalse(pager.canScroll(pager, false, -20, 100, 100));
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void tabletShowsTheSheetsInADropdown() throws Exception {
		DraftDocActivity activity = open(true).get();
		ActionBar bar = activity.getActionBar();
		// With a 600dp smallest width the sheets move into the action bar's list navigation, and
		// the title becomes the name followed by a colon as a prefix.
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		assertEquals(2, bar.getNavigationItemCount());
		assertEquals("draft: ", bar.getTitle());

		// The name in the dark bar is light; the opened list's rows are dark on light.
		Spinner spinner = activity.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("action_bar_spinner", "id", "android"));
		// The spinner is found by the framework's internal id name; a luminance above 0.5 counts
		// as light and below 0.5 as dark.
		assertTrue(Color.luminance(((TextView) spinner.getSelectedView()).getCurrentTextColor()) > 0.5f);
		spinner.performClick();
		ShadowLooper.idleMainLooper();
		// The opened list is the latest popup window; its first row is drawn into a bitmap so the
		// background can be sampled at (1, 1).
		View list = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
		TextView row = (TextView) ((ListView) list).getChildAt(0);
		Bitmap drawn = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(drawn));
		assertTrue(Color.luminance(drawn.getPixel(1, 1)) > 0.5f);
		assertTrue(Color.luminance(row.getCurrentTextColor()) < 0.5f);
		// Choosing item 1 in the list moves the pager to page 1.
		activity.onNavigationItemSelected(1, 1);
		assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
	}

	@Test
	public void pinchZoomsDragPansAndDoubleTapFits() throws Exception {
		DraftDocActivity activity = open(true).get();
		DraftViewPager pager = activity.findViewById(R.id.pager);
		DraftView view = pager.getCurrentDraftView();
		// The fitted transform before any gesture, the reference for the zoom and the double tap.
		Matrix fitted = draw(view);
		assertTrue(view.isSheetFitted());

		// Fingers at x 100 and 200, 100 apart, move to 50 and 250, 200 apart, so the scale
		// doubles: MSCALE_X must be twice the fitted value.
		view.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 100, 150));
		view.onTouchEvent(event(10, SECOND_DOWN, 100, 150, 200, 150));
		view.onTouchEvent(event(20, MotionEvent.ACTION_MOVE, 50, 150, 250, 150));
		float[] zoomed = new float[9];
		draw(view).getValues(zoomed);
		float[] base = new float[9];
		fitted.getValues(base);
		assertEquals(base[Matrix.MSCALE_X] * 2, zoomed[Matrix.MSCALE_X], 1e-3);
		assertFalse(view.isSheetFitted());
		// Once zoomed, the view claims horizontal drags, so the pager does not page.
		assertTrue(pager.canScroll(pager, false, -20, 100, 100));

		view.onTouchEvent(event(30, SECOND_UP, 50, 150, 250, 150));
		view.onTouchEvent(event(40, MotionEvent.ACTION_UP, 50, 150));
		draw(view);
		// A separate gesture a second later: moving from (150, 150) to (130, 140) shifts the
		// translation by -20 in x and -10 in y.
		view.onTouchEvent(event(1000, MotionEvent.ACTION_DOWN, 150, 150));
		view.onTouchEvent(event(1010, MotionEvent.ACTION_MOVE, 130, 140));
		float[] panned = new float[9];
		draw(view).getValues(panned);
		assertEquals(zoomed[Matrix.MTRANS_X] - 20, panned[Matrix.MTRANS_X], 1e-3);
		assertEquals(zoomed[Matrix.MTRANS_Y] - 10, panned[Matrix.MTRANS_Y], 1e-3);
		view.onTouchEvent(event(1020, MotionEvent.ACTION_UP, 130, 140));

		// Two downs at the same point 150 ms apart form a double tap; right after the second down
		// the transform equals the fitted one again.
		view.onTouchEvent(event(2000, MotionEvent.ACTION_DOWN, 150, 150));
		view.onTouchEvent(event(2050, MotionEvent.ACTION_UP, 150, 150));
		view.onTouchEvent(event(2150, MotionEvent.ACTION_DOWN, 150, 150));
		assertEquals(fitted, draw(view));
		assertTrue(view.isSheetFitted());
	}

	@Test
	public void saveImageStoresTheViewAndShareSendsIt() throws Exception {
		DraftDocActivity activity = open(true).get();
		// Saving inserts through the content resolver: named draft.png, typed as PNG, under
		// Pictures/, and no activity is started.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.save_image)));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The image was saved to "));
		android.content.ContentValues saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
				.getContentValues();
		assertEquals("draft.png", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		assertEquals("image/png", saved.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertTrue(saved.getAsString(MediaStore.MediaColumns.RELATIVE_PATH).startsWith("Pictures/"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Sharing wraps an ACTION_SEND PNG stream with the subject "View of draft" in a chooser.
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share_image)));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("View of draft", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void helpShowsTheDraftHelpPages() throws Exception {
		ActivityController<DraftDocActivity> controller = open(true);
		controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.help));
		ShadowLooper.idleMainLooper();
		// The help dialog is looked up by the tag it is added under, its class's toString.
		DialogFragment help = (DialogFragment) controller.get().getFragmentManager().findFragmentByTag(
				com.siemens.semv.help.HelpDialog.class.toString());
		ListView pages = help.getView().findViewById(android.R.id.list);
		assertEquals(2, pages.getAdapter().getCount());
		// Two help pages, the first being the first draft help image.
		assertEquals(R.drawable.img_help_draft1, pages.getAdapter().getItem(0));
		controller.pause().stop();
	}

	@Test
	public void homeFinishesAndOpensTheListWhenNotOpenedFromIt() throws Exception {
		// Opened from the list, home only finishes, since the list is already beneath; opened from
		// another app, it also starts the list with CLEAR_TOP.
		Activity fromList = open(true).get();
		fromList.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(fromList.isFinishing());
		assertNull(shadowOf(fromList).getNextStartedActivity());

		Activity fromOtherApp = open(false).get();
		fromOtherApp.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(fromOtherApp.isFinishing());
		Intent list = shadowOf(fromOtherApp).getNextStartedActivity();
		assertEquals(DocumentListActivity.class.getName(), list.getComponent().getClassName());
		assertTrue((list.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void reloadRendersTheSheetAgain() throws Exception {
		DraftDocActivity activity = open(true).get();
		DraftView view = ((DraftViewPager) activity.findViewById(R.id.pager)).getCurrentDraftView();
		// The picture is read before and after reload without idling, so a new non-null object
		// shows the menu handler rendered the sheet again before returning.
		Object before = ReflectionHelpers.getField(view, "localPicture");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.debug_reload));
		Object after = ReflectionHelpers.getField(view, "localPicture");
		assertNotNull(after);
		assertNotSame(before, after);
	}

	@Test
	public void sheetsAreFoundWithEmptyNamesAgainAfterClearAndNotInAMissingFile() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "unnamed.sev");
		String sample = new String(Files.readAllBytes(new File("src/main/assets/samples/draft.sev").toPath()), "UTF-8");
		// Replacing ">Shapes<" with "><" empties the first sheet's name and leaves the rest of the
		// sample unchanged.
		Files.write(file.toPath(), sample.replace(">Shapes<", "><").getBytes("UTF-8"));
		SEVDocument doc = new SEVDocument(file, RuntimeEnvironment.getApplication());
		assertEquals(2, doc.getSheetCount());
		assertEquals("", doc.getSheetAt(0).getName());
		assertEquals("States", doc.getSheetAt(1).getName());

		// After clear the sheets are found again from the file: still two, and the document can
		// still be deleted.
		doc.clear();
		assertEquals(2, doc.getSheetCount());
		assertTrue(doc.canDelete());

		// With the file deleted, a fresh read after clear finds no sheets and the count is 0.
		doc.clear();
		file.delete();
		assertEquals(0, doc.getSheetCount());
	}

	@Test
	public void markerIsFoundAtItsOffsetWhenTheStreamGivesShortReads() {
		// A stream that returns at most three bytes per read: "abc", "xyz", "<Sh" and so on, so
		// the marker at byte 6 spans reads.
		InputStream trickle = new ByteArrayInputStream("abcxyz<Sheet>".getBytes()) {
			@Override
			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 3));
			}
		};
		// The private static search is called by reflection from offset 0; it returns the marker's
		// byte offset, 6, after "abcxyz".
		long at = ReflectionHelpers.callStaticMethod(SEVDocument.class, "findInFileInputStream",
				ReflectionHelpers.ClassParameter.from(InputStream.class, trickle),
				ReflectionHelpers.ClassParameter.from(String.class, "<Sheet>"),
				ReflectionHelpers.ClassParameter.from(int.class, 0));
		assertEquals(6, at);
	}

	@Test
	public void recreatedActivityStillReachesItsLivePage() throws Exception {
		ActivityController<DraftDocActivity> controller = open(true);
		// After recreate the rebuilt pager must again expose a current DraftView that draws.
		controller.recreate();
		DraftViewPager pager = controller.get().findViewById(R.id.pager);
		waitForPicture(pager);
		assertNotNull(pager.getCurrentDraftView());
		assertNotNull(draw(pager.getCurrentDraftView()));
	}

	@Test
	public void quickPauseAndResumeKeepsTheNewLoadCancellable() {
		// The paused executor holds background tasks until they are run, so the loads started here
		// stay pending and their cancellation can be observed.
		ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
		ActivityController<DraftDocActivity> controller = Robolectric.buildActivity(DraftDocActivity.class,
				new Intent(Intent.ACTION_VIEW, DRAFT)).setup();
		// A quick pause and resume starts a second load; idling must not replace loadTask, and the
		// next pause must cancel that second task.
		controller.pause().resume();
		com.siemens.semv.utils.Threading.BackgroundTask second = controller.get().loadTask;
		ShadowLooper.idleMainLooper();
		assertEquals(second, controller.get().loadTask);
		controller.pause();
		assertTrue(second.isCancelled());
	}

	@Test
	public void saveImageBeforeTheFirstDrawSavesNothing() throws Exception {
		ActivityController<DraftDocActivity> controller = Robolectric.buildActivity(DraftDocActivity.class,
				new Intent(Intent.ACTION_VIEW, DRAFT)).setup();
		DraftViewPager pager = controller.get().findViewById(R.id.pager);
		// Waits until the first sheet has its picture but never draws the view, so saving happens
		// before the first draw: the handler still returns true and nothing is inserted.
		for (int i = 0; i < 500 && (pager.getCurrentDraftView() == null || !ReflectionHelpers.<SEVDocument>getField(controller.get(), "document").getSheetAt(0).hasPicture()); i++) {
			Thread.sleep(20);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.save_image)));
		assertTrue(shadowOf(controller.get().getContentResolver()).getInsertStatements().isEmpty());
	}

	@Test
	public void fullTouchQueueKeepsTheEventAfterAMerge() {
		// Five events are queued: one finger down at x 0, moving to 10 and 20, then a second
		// finger going down at x 100 and moving to 120.
		TouchEventHandler touches = new TouchEventHandler(4, 2);
		float[][] fingers = { { 0 }, { 10 }, { 20 }, { 20, 100 }, { 20, 120 } };
		for (int e = 0; e < fingers.length; e++) {
			TouchEventHandler.TouchEventData data = touches.RequestTouchEventData();
			for (int id = 0; id < fingers[e].length; id++) {
				// Only event 0 and finger 1 of event 3 are downs; every other entry is a move, and
				// the event index is passed as the last argument.
				boolean down = e == 0 || (e == 3 && id == 1);
				data.Add(fingers[e][id], 0, id, down ? TouchInputAction.DOWN : TouchInputAction.MOVE, e);
			}
			touches.AddTouchEventData(data);
		}
		// The two-finger event survives the merge of the one-finger moves, so the pinch is seen.
		TVec2d scale = new TVec2d(0, 0);
		// The fingers go from 80 apart (20 and 100) to 100 apart (20 and 120), so the scale
		// written back is 100 / 80 = 1.25.
		touches.ApplyEventsForDraft(new TVec2d(0, 0), new TPos2d(0, 0), scale);
		assertEquals(1.25f, scale.x, 1e-6);
	}
}
