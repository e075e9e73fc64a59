/*
 * Drives one app start through Robolectric. The splash activity is built with the chosen intent, a
 * showing dialog is accepted through its positive button, and three seconds of main-looper time
 * pass. The intent the splash then started names the next screen, which is built in turn and drawn
 * repeatedly into one bitmap while background work settles. The last frame is saved as PNG, and
 * printTexts walks the view tree for the visible texts.
 */
package com.siemens.semv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.siemens.semv.splash.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as a user would (README): the launcher intent, or with -Dsev=PATH a VIEW intent
 * for that file as another app sends it. The licence is accepted, the splash delay passes, and
 * the screen reached is written to target/screen.png with its visible texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The empty default sends a run without the property down the launcher path.
		String sev = System.getProperty("sev", "");
		Intent intent;
		if (sev.isEmpty()) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		} else {
			// The absolute path keeps a relative -Dsev value from producing a relative file URI;
			// it resolves against the working directory.
			intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(sev).getAbsoluteFile()));
		}
		Activity splash = Robolectric.buildActivity(SplashScreen.class, intent).setup().get();
		Dialog eula = ShadowDialog.getLatestDialog();
		// The latest dialog may be null or already closed; only a showing one is cast to
		// AlertDialog and accepted.
		if (eula != null && eula.isShowing()) {
			((android.app.AlertDialog) eula).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		// Advancing the looper clock by three seconds runs delayed posts such as the splash delay.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		// No started activity means the splash ended without moving on; the latest toast, possibly
		// null, is printed as the reason.
		if (next == null) {
			System.out.println("The app closed: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			return;
		}
		// The class is loaded by name, so whichever screen the splash chose can be built the same
		// way.
		Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(screen, next).setup().get();
		// Background loading (previews, sheets) finishes and the screen is drawn as it refreshes.
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Twenty rounds of 100 ms real sleep plus 100 ms looper time, about two seconds in all,
		// let background threads post their results; each draw overwrites the same bitmap, so the
		// PNG holds the last frame.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			root.draw(new Canvas(bitmap));
		}
		File png = new File("target/screen.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen: " + screen.getSimpleName() + ", written to " + png.getAbsolutePath());
		printTexts(root);
	}

	/**
	 * Depth-first walk printing each non-empty TextView; a view that is not shown returns at once,
	 * so its whole subtree is skipped.
	 */
	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
