/*
 * Each test opens a sample or a written file in DocumentActivity, reads the private view, model
 * and menu fields by reflection, and calls the renderer's surface and frame callbacks by hand.
 * Touch input goes to the GL view as synthetic events, and the camera's effect is measured by
 * projecting the displayed range to normalized device coordinates and comparing the ranges before
 * and after a gesture. Menu actions are driven through both onOptionsItemSelected and
 * onOptionsItemSelectedGLThread, and their results are read from the model, the menu and
 * ApplicationSettings. Later tests drive the colour dialog, the camera background surface, help,
 * error handling, recreation and matrix products.
 */
package com.siemens.semv.viewer3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.siemens.semv.Touch.SECOND_DOWN;
import static com.siemens.semv.Touch.SECOND_UP;
import static com.siemens.semv.Touch.event;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.Matrix;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ListView;

import com.siemens.semv.FreshProcess;
import com.siemens.semv.doc.SEVDocument;
import com.siemens.semv.doc.SEVModel3d;
import com.siemens.semv.help.HelpDialog;
import com.siemens.semv.math.TBox;
import com.siemens.semv.math.TCamera;
import com.siemens.semv.math.TMatrix;
import com.siemens.semv.math.TMatrix3x3;
import com.siemens.semv.math.TVec3d;
import com.siemens.semv.settings.ApplicationSettings;
import com.siemens.semv.utils.IntentHelper;
import com.siemens.solidedge.viewer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

/**
 * OpenGL ES cannot run here: the tests play the GL thread's part, calling the renderer's callbacks
 * and onOptionsItemSelectedGLThread on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocumentActivityTest extends FreshProcess {

	/**
	 * The pan check turns a pixel shift into device coordinates by dividing by HEIGHT, so these
	 * values must match the size given to onSurfaceChanged.
	 */
	static final int WIDTH = 480, HEIGHT = 640;

	/**
	 * Reassigned on every open(), so after a second open or a recreate these refer to the newest
	 * activity.
	 */
	DocumentActivity activity;
	DocumentRenderer renderer;
	SurfaceView3D glview;

	/**
	 * Surface created, surface changed with the test size, then one frame: after that order the
	 * camera is already fitted to the model, as the loading test checks without drawing again.
	 */
	ActivityController<DocumentActivity> open(Uri uri) {
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		IntentHelper.setHomeIsParentToIntent(intent, true);
		ActivityController<DocumentActivity> controller = Robolectric.buildActivity(DocumentActivity.class, intent).setup();
		activity = controller.get();
		// The view is held in a private field, so it is read by reflection and its renderer taken
		// from it.
		glview = ReflectionHelpers.getField(activity, "glview");
		renderer = glview.renderer;
		// Null GL arguments are passed, since the tests have no GL context; the renderer callbacks
		// must accept them.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		renderer.onDrawFrame(null);
		return controller;
	}

	/**
	 * Sample names are resolved under SEVDocument.SamplesPath, the same way the app resolves its
	 * bundled samples.
	 */
	ActivityController<DocumentActivity> open(String sample) {
		return open(Uri.parse(SEVDocument.SamplesPath + "/" + sample));
	}

	/**
	 * Read afresh on each call so it follows the activity field after a reopen or recreate.
	 */
	SEVModel3d model() {
		return ReflectionHelpers.getField(activity, "model");
	}

	Menu menu() {
		return ReflectionHelpers.getField(activity, "menu");
	}

	/** The model's displayed range on the screen, in normalized device coordinates. */
	float[] extent() {
		// Both camera matrices are taken, combined as projection times model-view, and each corner
		// of the displayed range is projected and divided by w. The result is min x, max x, min y,
		// max y; a model that fills the width exactly gives -1 and 1 for the first two.
		float[] modelView = new float[16], projection = new float[16], mvp = new float[16];
		model().getCamera().getmatrices(modelView, projection, null);
		Matrix.multiplyMM(mvp, 0, projection, 0, modelView, 0);
		// Starting at the extreme floats makes the first corner set every bound.
		float[] extent = { Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE };
		// Every test passes the same margin argument, so extents taken at different times compare
		// directly.
		for (TVec3d c : model().getDisplayedRange(0.04f).getcorners()) {
			float[] p = new float[4];
			Matrix.multiplyMV(p, 0, mvp, 0, new float[] { c.x, c.y, c.z, 1 }, 0);
			extent[0] = Math.min(extent[0], p[0] / p[3]);
			extent[1] = Math.max(extent[1], p[0] / p[3]);
			extent[2] = Math.min(extent[2], p[1] / p[3]);
			extent[3] = Math.max(extent[3], p[1] / p[3]);
		}
		return extent;
	}

	/**
	 * Down and up 50 ms apart make a single tap; the 500 ms idle lets tap handling posted to the
	 * main looper run before the frame, which performs any locate pass.
	 */
	void tap(float x, float y) {
		glview.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, x, y));
		glview.onTouchEvent(event(50, MotionEvent.ACTION_UP, x, y));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		renderer.onDrawFrame(null);
	}

	@Test
	public void loadsTheModelAndFitsTheCameraToIt() {
		open("assembly.sev");
		SEVModel3d model = model();
		assertTrue(model.isLoaded());
		assertEquals(3, model.getOccurrences().length);
		assertEquals("Base", model.getOccurrences()[0].getName());
		assertTrue(model.getOccurrences()[2].isPMI());
		assertEquals(3, model.getStyles().length);
		assertEquals(0.5f, model.getStyles()[1].opacity, 0.01f);
		TBox range = model.getRange();
		assertEquals(-8, range.low.y, 1e-4);
		assertEquals(15, range.high.z, 1e-4);
		assertEquals("assembly.sev", activity.getTitle().toString());

		float[] e = extent();
		// Inside the screen, and filling it in one direction.
		assertTrue(e[0] >= -1.001f && e[1] <= 1.001f && e[2] >= -1.001f && e[3] <= 1.001f);
		// Within ±1 with a small tolerance on every side, and wider than 1.9 of the full span of 2
		// on at least one axis.
		assertTrue(Math.max(e[1] - e[0], e[3] - e[2]) > 1.9f);
	}

	@Test
	public void dragRotatesPinchZoomsTwoFingersPanAndDoubleTapFits() {
		open("part.sev");
		float[] fitted = extent();
		TCamera camera = model().getCamera();
		// The view direction is kept so that a cross product near zero later means the direction
		// has not turned.
		TVec3d view = camera.target.minus(camera.eye).clone();

		// The second finger lands 80 pixels to the right of the first; moving them to 160 and 320
		// makes the gap 160, so the projected width should double.
		glview.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 200, 300));
		glview.onTouchEvent(event(10, SECOND_DOWN, 200, 300, 280, 300));
		glview.onTouchEvent(event(20, MotionEvent.ACTION_MOVE, 160, 300, 320, 300));
		renderer.onDrawFrame(null);
		float[] zoomed = extent();
		assertEquals(2 * (fitted[1] - fitted[0]), zoomed[1] - zoomed[0], 0.05f);

		// Both fingers move 60 pixels down with the same gap, so the size holds and the lower edge
		// drops by 60 / 640 * 2 = 0.1875 in device coordinates.
		glview.onTouchEvent(event(30, MotionEvent.ACTION_MOVE, 160, 360, 320, 360));
		renderer.onDrawFrame(null);
		float[] panned = extent();
		assertEquals(zoomed[1] - zoomed[0], panned[1] - panned[0], 0.05f);
		assertEquals(zoomed[2] - 60f / HEIGHT * 2, panned[2], 0.05f);
		glview.onTouchEvent(event(40, SECOND_UP, 160, 360, 320, 360));
		glview.onTouchEvent(event(50, MotionEvent.ACTION_UP, 160, 360));
		renderer.onDrawFrame(null);

		// Two taps 100 ms apart, up to the next down, form a double tap, which must restore the
		// fitted extent and keep the view direction.
		glview.onTouchEvent(event(1000, MotionEvent.ACTION_DOWN, 200, 300));
		glview.onTouchEvent(event(1050, MotionEvent.ACTION_UP, 200, 300));
		glview.onTouchEvent(event(1150, MotionEvent.ACTION_DOWN, 200, 300));
		glview.onTouchEvent(event(1200, MotionEvent.ACTION_UP, 200, 300));
		renderer.onDrawFrame(null);
		float[] refitted = extent();
		for (int i = 0; i < 4; i++) {
			assertEquals(fitted[i], refitted[i], 0.01f);
		}
		assertEquals(0, camera.target.minus(camera.eye).cross(view).length(), 1e-3f);

		// A one-finger drag of 120 by 60 pixels must turn the view direction by more than 1% of
		// its length.
		glview.onTouchEvent(event(2000, MotionEvent.ACTION_DOWN, 200, 300));
		glview.onTouchEvent(event(2010, MotionEvent.ACTION_MOVE, 260, 330));
		glview.onTouchEvent(event(2020, MotionEvent.ACTION_MOVE, 320, 360));
		renderer.onDrawFrame(null);
		assertTrue(camera.target.minus(camera.eye).cross(view).length() > 1e-2f * view.length());
	}

	@Test
	public void tapSelectsAndUnselectsABodyAndInfoNamesIt() {
		open("assembly.sev");
		Menu menu = menu();
		assertFalse(menu.findItem(R.id.toggle_selection_info).isEnabled());

		// The locate pass reads back occurrence 0 under the finger: GL answers zeros here.
		tap(240, 320);
		assertTrue(model().getOccurrences()[0].isSelected());
		assertEquals(1, model().getNumSelectedOccurrences());
		assertTrue(menu.findItem(R.id.toggle_selection_info).isEnabled());
		assertTrue(menu.findItem(R.id.show_only).isEnabled());

		// Info switches selection to Single mode and toasts the selected occurrence's name.
		activity.onOptionsItemSelectedGLThread(R.id.toggle_selection_info, false);
		assertEquals(DocumentRenderer.SelectionMode.Single, activity.getSelectionMode());
		assertEquals("Base", ShadowToast.getTextOfLatestToast());

		// A second tap on the same spot clears the selection, returns to Multi mode and disables
		// the info item again.
		tap(240, 320);
		assertEquals(0, model().getNumSelectedOccurrences());
		assertEquals(DocumentRenderer.SelectionMode.Multi, activity.getSelectionMode());
		assertFalse(menu.findItem(R.id.toggle_selection_info).isEnabled());
	}

	@Test
	public void showOnlyHideSelectedAndShowAll() {
		open("assembly.sev");
		Menu menu = menu();
		assertFalse(menu.findItem(R.id.show_all).isEnabled());
		tap(240, 320);

		// With occurrence 0 selected, show_only hides the other two occurrences and enables
		// show_all.
		activity.onOptionsItemSelectedGLThread(R.id.show_only, false);
		assertEquals(2, model().getNumHiddenOccurrences());
		assertTrue(model().getOccurrences()[0].isVisible());
		assertTrue(menu.findItem(R.id.show_all).isEnabled());

		activity.onOptionsItemSelectedGLThread(R.id.show_all, false);
		assertEquals(0, model().getNumHiddenOccurrences());
		assertFalse(menu.findItem(R.id.show_all).isEnabled());

		// Occurrence 0 is still selected after show_all, so hide_selected hides it and clears the
		// selection, which disables show_only.
		activity.onOptionsItemSelectedGLThread(R.id.hide_selected, false);
		assertEquals(1, model().getNumHiddenOccurrences());
		assertFalse(model().getOccurrences()[0].isVisible());
		assertEquals(0, model().getNumSelectedOccurrences());
		assertFalse(menu.findItem(R.id.show_only).isEnabled());
		assertTrue(menu.findItem(R.id.show_all).isEnabled());
	}

	@Test
	public void pmiToggleHidesPmiAndIsRemembered() {
		open("assembly.sev");
		assertTrue(menu().findItem(R.id.show_pmi).isChecked());
		// The UI-thread handler toggles the check mark and the GL-thread handler applies it; the
		// choice is then stored in the settings, so the second open starts with PMI hidden.
		activity.onOptionsItemSelected(menu().findItem(R.id.show_pmi));
		activity.onOptionsItemSelectedGLThread(R.id.show_pmi, false);
		assertFalse(model().getOccurrences()[2].isVisible());
		assertFalse(menu().findItem(R.id.show_pmi).isChecked());
		assertFalse(ApplicationSettings.getInstance(activity).getShowPMI());

		open("assembly.sev");
		assertFalse(model().getOccurrences()[2].isVisible());
		assertFalse(menu().findItem(R.id.show_pmi).isChecked());
	}

	@Test
	public void saveImageStoresTheViewOverTheBackgroundAndShareSendsIt() {
		open("part.sev");
		// A transparent frame stands in for the read-back GL image, so the stored picture takes
		// its pixels from the background.
		Bitmap frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.TRANSPARENT);
		activity.onOptionsItemSelectedGLThread(R.id.save_image, false);
		// The screenshot listener finishes the action: the image is saved through the content
		// resolver, named after the document with a png extension.
		renderer.screenShot.screenShotListener.onScreenShot(frame);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The image was saved to "));
		assertEquals("part.png", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues()
				.getAsString(android.provider.MediaStore.MediaColumns.DISPLAY_NAME));
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.onOptionsItemSelectedGLThread(R.id.share_image, false);
		renderer.screenShot.screenShotListener.onScreenShot(frame);
		// The started intent carries the send intent in EXTRA_INTENT, as a chooser intent does.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void colourDialogEditsSavesAndAppliesTheColours() {
		ActivityController<DocumentActivity> controller = open("part.sev");
		ApplicationSettings settings = ApplicationSettings.getInstance(activity);
		int defaultTop = settings.getColorSettings().getBkTop();
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.color_settings));
		// The dialog is added through a fragment transaction, so the looper must idle before the
		// fragment can be found by its tag.
		ShadowLooper.idleMainLooper();
		com.siemens.semv.color.ColorPickerDialog dialog = (com.siemens.semv.color.ColorPickerDialog) activity
				.getFragmentManager().findFragmentByTag(com.siemens.semv.color.ColorPickerDialog.class.toString());
		android.view.View view = dialog.getView();
		android.widget.EditText red = view.findViewById(R.id.color_picker_red_editbox);
		android.widget.EditText green = view.findViewById(R.id.color_picker_green_editbox);

		// The top background is active first: red 200 is taken, a bad green keeps its value.
		int greenBefore = Color.green(defaultTop);
		red.setText("200");
		// An edit box's value is taken only when it loses focus; text that is not a number leaves
		// the old green value in place.
		red.getOnFocusChangeListener().onFocusChange(red, false);
		green.setText("lots");
		green.getOnFocusChangeListener().onFocusChange(green, false);
		assertEquals("200", red.getText().toString());
		assertEquals(Integer.toString(greenBefore), green.getText().toString());

		// The hue slider turns the selection colour's hue; the saturation/value field sets it.
		view.findViewById(R.id.color_preview_select).performClick();
		com.siemens.semv.color.HueSliderView hue = view.findViewById(R.id.hue_slider_view);
		// Laying out gives the slider a size, so a touch position maps to a hue.
		hue.layout(0, 0, 360, 40);
		hue.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 240, 20));
		float[] hsv = new float[3];
		// The three edit boxes are rebuilt into one RGB value so their hue can be compared with
		// the slider's within 2 degrees.
		Color.colorToHSV(Integer.parseInt(red.getText().toString()) << 16 | Integer.parseInt(green.getText().toString()) << 8
				| Integer.parseInt(((android.widget.EditText) view.findViewById(R.id.color_picker_blue_editbox)).getText().toString()), hsv);
		assertEquals(hue.getHue(), hsv[0], 2f);
		com.siemens.semv.color.SaturationValueView satVal = view.findViewById(R.id.sat_val_view);
		// At the bottom left corner of a 200 by 200 field, both red and green read 0.
		satVal.layout(0, 0, 200, 200);
		satVal.onTouchEvent(event(0, MotionEvent.ACTION_DOWN, 0, 199));
		assertEquals("0", green.getText().toString());
		assertEquals("0", red.getText().toString());

		// Reset goes back to the colours the dialog opened with, restore to the defaults.
		view.findViewById(R.id.color_preview_background_top).performClick();
		// Reset returns to the colours the dialog opened with and restore returns to the defaults;
		// both equal defaultTop here because the settings start at their defaults.
		view.findViewById(R.id.button_reset).performClick();
		assertEquals(Integer.toString(Color.red(defaultTop)), red.getText().toString());
		red.setText("10");
		red.getOnFocusChangeListener().onFocusChange(red, false);
		view.findViewById(R.id.button_restore).performClick();
		assertEquals(Integer.toString(Color.red(defaultTop)), red.getText().toString());
		red.setText("10");
		red.getOnFocusChangeListener().onFocusChange(red, false);

		// Closing saves the colours and the viewer's background takes them.
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
		assertEquals(Color.rgb(10, Color.green(defaultTop), Color.blue(defaultTop)), settings.getColorSettings().getBkTop());
		GradientDrawable background = (GradientDrawable) ((android.view.View) ReflectionHelpers.getField(activity, "bkSurface")).getBackground();
		assertEquals(settings.getColorSettings().getBkTop(), background.getColors()[0]);
	}

	@Test
	public void cameraFeedShowsBehindTheModelWithABackCamera() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		// One back camera is registered, so the surface callbacks open a preview and clear the
		// background to transparent to show the feed.
		ShadowCamera.addCameraInfo(0, back);
		open("part.sev");
		android.view.SurfaceView surface = ReflectionHelpers.getField(activity, "bkSurface");
		activity.surfaceCreated(surface.getHolder());
		activity.surfaceChanged(surface.getHolder(), 0, WIDTH, HEIGHT);
		assertTrue(activity.cameraPreviewOn);
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) surface.getBackground()).getColor());
		// Destroying the surface releases the camera and clears the field.
		activity.surfaceDestroyed(surface.getHolder());
		assertNull(activity.camera);
	}

	@Test
	public void onlyTheFirstBackCameraOpensAndNoneWhileTheFeedIsOff() {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// With two back cameras registered, only index 0 is chosen.
		ShadowCamera.addCameraInfo(1, back);
		open("part.sev");
		android.view.SurfaceView surface = ReflectionHelpers.getField(activity, "bkSurface");
		activity.surfaceCreated(surface.getHolder());
		assertEquals(0, activity.cameraIndex);
		activity.surfaceDestroyed(surface.getHolder());

		ApplicationSettings settings = ApplicationSettings.getInstance(activity);
		com.siemens.semv.color.ColorSettings colors = settings.getColorSettings();
		// The feed is switched off through the settings, so the next surfaceChanged opens no
		// camera and puts the gradient back.
		colors.setCameraFeedOn(false);
		settings.setColors(colors);
		activity.surfaceChanged(surface.getHolder(), 0, WIDTH, HEIGHT);
		assertNull(activity.camera);
		assertTrue(surface.getBackground() instanceof GradientDrawable);
	}

	@Test
	public void withoutABackCameraTheGradientShows() {
		// Without any cameras registered, the preview stays off and the gradient remains.
		ShadowCamera.clearCameraInfo();
		open("part.sev");
		android.view.SurfaceView surface = ReflectionHelpers.getField(activity, "bkSurface");
		activity.surfaceCreated(surface.getHolder());
		activity.surfaceChanged(surface.getHolder(), 0, WIDTH, HEIGHT);
		assertFalse(activity.cameraPreviewOn);
		assertTrue(surface.getBackground() instanceof GradientDrawable);
	}

	@Test
	public void helpShowsTheHelpPagesAndHomeReturnsToTheList() {
		ActivityController<DocumentActivity> controller = open("part.sev");
		activity.onOptionsItemSelected(new RoboMenuItem(R.id.help));
		ShadowLooper.idleMainLooper();
		// The help dialog is found by its class name as tag and lists two pages, the first being
		// img_help1.
		DialogFragment help = (DialogFragment) activity.getFragmentManager().findFragmentByTag(HelpDialog.class.toString());
		ListView pages = help.getView().findViewById(android.R.id.list);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals(R.drawable.img_help1, pages.getAdapter().getItem(0));

		// Home is marked as parent by open(), so it finishes the viewer without starting the list
		// activity.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Pausing and stopping after finish must not fail.
		controller.pause().stop();
	}

	@Test
	public void corruptModelShowsAnErrorAndCloses() throws Exception {
		File corrupt = new File(RuntimeEnvironment.getApplication().getFilesDir(), "corrupt.sev");
		FileWriter out = new FileWriter(corrupt);
		// The file has the document wrapper and a type, but a data string the loader cannot read
		// as a model.
		out.write("<SEV><SEFileType>0</SEFileType><script>var data = \"bm90IGEgbW9kZWw=\";</script></SEV>");
		out.close();
		open(Uri.fromFile(corrupt));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(error);
		assertEquals(activity.getString(R.string.error_file_not_valid, Uri.fromFile(corrupt).toString()),
				shadowOf(error).getMessage().toString());
		// Confirming the error dialog finishes the viewer.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void matricesSquareInPlace() {
		// Each product uses the matrix as both operands, so the squares show whether in-place
		// multiplication still reads the original values: scales 2, 3, 4 become 4, 9, 16, and a
		// quarter turn about z becomes a half turn with cosine -1.
		TMatrix scale = TMatrix.identity().scale(2, 3, 4);
		scale.multiply(scale);
		assertEquals(4, scale.m[0][0], 0);
		assertEquals(16, scale.m[2][2], 0);
		TMatrix3x3 turn = TMatrix3x3.rotation(new TVec3d(0, 0, 1), (float) (Math.PI / 2));
		turn.multiply(turn);
		assertEquals(-1, turn.m[0][0], 1e-6);
	}

	@Test
	public void recreatedViewerKeepsItsSelectionAndDestroyedOneStopsListening() {
		// After recreate the new activity still has occurrence 0 selected and show_only enabled;
		// among the settings' colour listeners, the old activity is gone and the new one is
		// registered.
		ActivityController<DocumentActivity> controller = open("assembly.sev");
		tap(240, 320);
		DocumentActivity before = activity;
		controller.recreate();
		activity = controller.get();
		assertTrue(model().getOccurrences()[0].isSelected());
		assertTrue(menu().findItem(R.id.show_only).isEnabled());
		java.util.List<?> listeners = ReflectionHelpers.getField(ApplicationSettings.getInstance(activity), "colorListeners");
		assertFalse(listeners.contains(before));
		assertTrue(listeners.contains(activity));
	}

	@Test
	public void framesBeforeTheModelIsSetDrawNothing() {
		// A renderer that never receives a model must survive the surface callbacks and a frame;
		// the test passes if no exception is thrown.
		DocumentRenderer early = new DocumentRenderer(Robolectric.setupActivity(android.app.Activity.class),
				new com.siemens.semv.math.TouchEventHandler(100, 10));
		early.onSurfaceCreated(null, null);
		early.onSurfaceChanged(null, WIDTH, HEIGHT);
		early.onDrawFrame(null);
	}
}
