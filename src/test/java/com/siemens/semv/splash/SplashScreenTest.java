/*
 * Each test starts SplashScreen through Robolectric with either a launcher intent or a view intent
 * for a file, then works the licence dialog and checks which activity starts next. The hand-off is
 * delayed, so the tests advance the main looper's clock by three seconds before reading the next
 * started activity. An accepted licence is remembered within the test, so a second launch shows no
 * dialog. View intents are checked by document type, and an unreadable path is checked to end with
 * a toast and no next activity.
 */
package com.siemens.semv.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.siemens.semv.FreshProcess;
import com.siemens.semv.doc.DocumentListActivity;
import com.siemens.semv.draft.DraftDocActivity;
import com.siemens.semv.viewer3d.DocumentActivity;
import com.siemens.solidedge.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest extends FreshProcess {

	/**
	 * setup() runs the activity through create, start and resume, so the licence dialog is already
	 * showing when the controller is returned.
	 */
	static ActivityController<SplashScreen> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(SplashScreen.class, intent).setup();
	}

	@Test
	public void acceptedLicenceGoesOnToTheListAndIsNotAskedAgain() throws Exception {
		ActivityController<SplashScreen> controller = launch();
		// Back from the list leaves the app: the splash screen keeps no history.
		ActivityInfo info = controller.get().getPackageManager()
				.getActivityInfo(controller.get().getComponentName(), 0);
		assertTrue((info.flags & ActivityInfo.FLAG_NO_HISTORY) != 0);
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(eula);
		assertTrue(eula.isShowing());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Accepting starts nothing at once; the start is posted with a delay and appears only
		// after the looper idles.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		// Idling the main looper for three seconds lets delayed work posted by the splash screen
		// run.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(DocumentListActivity.class.getName(), next.getComponent().getClassName());

		// A second launch of the same version skips the dialog.
		ShadowDialog.reset();
		// ShadowDialog.reset() comes first, so a null latest dialog proves this launch showed none
		// rather than finding the first one again.
		ActivityController<SplashScreen> second = launch();
		assertNull(ShadowDialog.getLatestDialog());
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(DocumentListActivity.class.getName(),
				shadowOf(second.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rejectedLicenceClosesTheApp() {
		ActivityController<SplashScreen> controller = launch();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The click's effects are posted, so one idle is needed before isFinishing() turns true.
		ShadowLooper.idleMainLooper();
		assertTrue(controller.get().isFinishing());
		// Even after the full delay no activity starts, so rejecting leaves no hand-off behind.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	/** Another app opens a file: the licence is accepted and the splash delay passes. */
	static SplashScreen view(File file) {
		// The absolute path keeps the URI equal to the one the tests build for comparison with the
		// started intent's data.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file.getAbsoluteFile()));
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		// The guard lets this helper work whether or not the licence dialog appears on this
		// launch.
		if (eula != null && eula.isShowing()) {
			eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		return splash;
	}

	@Test
	public void viewIntentOpensTheViewerForTheDocumentType() {
		SplashScreen part = view(new File("src/main/assets/samples/part.sev"));
		Intent next = shadowOf(part).getNextStartedActivity();
		assertEquals(DocumentActivity.class.getName(), next.getComponent().getClassName());
		// The viewer is given the very URI the splash screen received.
		assertEquals(Uri.fromFile(new File("src/main/assets/samples/part.sev").getAbsoluteFile()), next.getData());
		assertTrue(part.isFinishing());

		SplashScreen draft = view(new File("src/main/assets/samples/draft.sev"));
		assertEquals(DraftDocActivity.class.getName(),
				shadowOf(draft).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unreadableFileClosesWithAMessage() {
		// Nothing creates this file, so reading it fails; the expected toast text embeds the
		// file's URI through the error_file_not_valid format.
		File missing = new File("target/missing.sev").getAbsoluteFile();
		SplashScreen splash = view(missing);
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(splash.isFinishing());
		assertEquals(splash.getString(R.string.error_file_not_valid, Uri.fromFile(missing).toString()),
				ShadowToast.getTextOfLatestToast());
	}
}
