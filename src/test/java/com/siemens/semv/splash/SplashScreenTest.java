package com.siemens.semv.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.DialogInterface;

import com.siemens.semv.doc.DocumentListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

	static ActivityController<SplashScreen> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(SplashScreen.class, intent).setup();
	}

	@Test
	public void acceptedLicenceGoesOnToTheListAndIsNotAskedAgain() {
		ActivityController<SplashScreen> controller = launch();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(eula);
		assertTrue(eula.isShowing());
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		Intent next = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(DocumentListActivity.class.getName(), next.getComponent().getClassName());

		// A second launch of the same version skips the dialog.
		ShadowDialog.reset();
		ActivityController<SplashScreen> second = launch();
		assertNull(ShadowDialog.getLatestDialog());
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(DocumentListActivity.class.getName(),
				shadowOf(second.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rejectedLicenceClosesTheApp() {
		ActivityController<SplashScreen> controller = launch();
		AlertDialog eula = (AlertDialog) ShadowDialog.getLatestDialog();
		eula.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(controller.get().isFinishing());
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}
}
