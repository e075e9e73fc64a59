/*
 * Edits three colors held in a working ColorSettings copy: the selection color and the top and
 * bottom ends of the background gradient. The hue slider, the saturation/value view and the RGB
 * text boxes report edits through the OnColorChangedListener callbacks. Each callback updates
 * activeColor and activeHue and then calls updateUI, which writes activeColor into the slot named
 * by activeColorType and refreshes every widget. setActiveColorType goes the other way and loads a
 * slot's stored color into activeColor. onStop saves currentColors to ApplicationSettings and
 * clears the static flag that keeps showDialog from opening a second dialog.
 */
package com.siemens.semv.color;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.siemens.semv.SEMVApplication;
import com.siemens.semv.settings.ApplicationSettings;
import com.siemens.solidedge.viewer.R;

import java.util.List;

public class ColorPickerDialog extends DialogFragment implements OnColorChangedListener {

	private static final String TAG = "ColorPickerDialog";

	/**
	 * Names which ColorSettings slot the editors change: Select uses getSelect/setSelect, and
	 * BkTop and BkBottom use the two gradient ends.
	 */
	enum ColorTypes {
		Select, BkTop, BkBottom,
	}

	ApplicationSettings appSettings;
	ColorSettings currentColors;
	/**
	 * Snapshot of the settings taken in onCreate; the reset button copies it back into
	 * currentColors.
	 */
	ColorSettings resetColors;
	/**
	 * Defaults read from resources in onCreate; the restore button copies them into currentColors.
	 */
	ColorSettings restoreColors;
	ColorTypes activeColorType = ColorTypes.BkTop;
	/**
	 * Copied into currentColors on every updateUI, and changed in this class only by onCreate,
	 * reset and restore.
	 */
	boolean cameraOn = false;

	HueSliderView hueSliderView;
	SaturationValueView satValView;
	EditText editTextRed;
	EditText editTextGreen;
	EditText editTextBlue;
	ImageView imageViewRed;
	ImageView imageViewGreen;
	ImageView imageViewBlue;
	ImageButton imageButtonSelect;
	ImageButton imageButtonBkTop;
	ImageButton imageButtonBkBottom;
	Button buttonReset;
	Button buttonRestore;

	// Last color picked, results saved here
	int activeColor;
	/**
	 * Kept apart from activeColor because greys, black and white carry no usable hue, so the
	 * slider keeps its previous position for them.
	 */
	float activeHue;

	List<OnColorChangedListener> listeners;
	/**
	 * Preview button of the active slot; updateUI sets it and marks it pressed.
	 */
	ImageView imageViewActiveColor;
	ImageView imageViewHand;
	ImageView imageViewBkPreview;
	DisplayMetrics displayMetrics;
	/**
	 * Static, so it is shared by all instances; showDialog sets it and onStop clears it.
	 */
	static boolean showingDialog = false;

	/**
	 * While a dialog is marked as showing, further calls do nothing, so at most one picker is
	 * opened at a time through this method.
	 */
	public static void showDialog(final Activity activity, String title) {
		if (!showingDialog) {
			showingDialog = true;

			DisplayMetrics displaymetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

			Bundle args = new Bundle();
			ColorPickerDialog colorPickerDialog = new ColorPickerDialog();
			colorPickerDialog.setArguments(args);
			colorPickerDialog.show(activity.getFragmentManager(), ColorPickerDialog.class.toString());
		}
	}

	/**
	 * Measures the default display through the application context, because a fragment has no
	 * activity attached while it is being constructed; onCreateView passes the metrics to the
	 * saturation/value view.
	 */
	public ColorPickerDialog() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) SEMVApplication.getContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displaymetrics);
		this.displayMetrics = displaymetrics;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Use a minimum-width dialog theme without action bar
		setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Dialog_NoActionBar_MinWidth);

		// Load settings and make copies so we can restore if needed
		appSettings = ApplicationSettings.getInstance(this.getActivity());
		// Edits go only to the clone made below, so resetColors stays as the state at opening and
		// reset can return to it.
		restoreColors = ColorSettings.defaults();
		resetColors = appSettings.getColorSettings();
		currentColors = resetColors.clone();

		// Initialise values
		activeColorType = ColorTypes.BkTop;
		activeColor = 0;
		activeHue = 0;
		cameraOn = currentColors.isCameraFeedOn();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dialog = getDialog();
		if (dialog != null) {
			dialog.setCanceledOnTouchOutside(true);
		}

		// attachToRoot is false because the DialogFragment adds the returned view to its window
		// itself.
		View view = inflater.inflate(R.layout.color_picker_dialog, container, false);

		// Get references to elements
		hueSliderView = (HueSliderView) view.findViewById(R.id.hue_slider_view);
		// Each widget is null-checked here and in every later use, so a layout without one of
		// these views still works and that widget is skipped.
		if (hueSliderView != null) {
			hueSliderView.addColorChangedListener(this);
		}
		satValView = (SaturationValueView) view.findViewById(R.id.sat_val_view);
		if (satValView != null) {
			satValView.addColorChangedListener(this);
			satValView.setDisplayMetrics(displayMetrics);
		}
		editTextRed = (EditText) view.findViewById(R.id.color_picker_red_editbox);
		editTextGreen = (EditText) view.findViewById(R.id.color_picker_green_editbox);
		editTextBlue = (EditText) view.findViewById(R.id.color_picker_blue_editbox);
		imageViewRed = (ImageView) view.findViewById(R.id.color_picker_red_image);
		imageViewGreen = (ImageView) view.findViewById(R.id.color_picker_green_image);
		imageViewBlue = (ImageView) view.findViewById(R.id.color_picker_blue_image);
		if (imageViewRed != null) {
			imageViewRed.setImageDrawable(new ColorDrawable(Color.RED));
		}
		if (imageViewGreen != null) {
			imageViewGreen.setImageDrawable(new ColorDrawable(Color.GREEN));
		}
		if (imageViewBlue != null) {
			imageViewBlue.setImageDrawable(new ColorDrawable(Color.BLUE));
		}
		imageButtonSelect = (ImageButton) view.findViewById(R.id.color_preview_select);
		imageButtonBkTop = (ImageButton) view.findViewById(R.id.color_preview_background_top);
		imageButtonBkBottom = (ImageButton) view.findViewById(R.id.color_preview_background_bottom);
		imageViewHand = (ImageView) view.findViewById(R.id.color_preview_finger);
		imageViewBkPreview = (ImageView) view.findViewById(R.id.color_preview_background);
		buttonReset = (Button) view.findViewById(R.id.button_reset);
		buttonRestore = (Button) view.findViewById(R.id.button_restore);

		// Set the variables to their defaults
		setActiveColorType(ColorTypes.BkTop);

		// Hook up the click handlers
		createClickHandlers();

		return view;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the colors; no dialog showing any more
		appSettings.setColors(currentColors);
		// Runs whenever the dialog stops, including after a cancel by touching outside, so edits
		// are saved unless reset first; clearing the flag lets showDialog open the picker again.
		showingDialog = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Falls back to defaultVal for null, empty or non-numeric text, then clamps to 0..255. For
	 * example, "300" gives 255, "-5" gives 0, and "abc" gives defaultVal, which callers pass as
	 * the current channel so that channel stays unchanged.
	 */
	private int parseRGBValue(String strValue, int defaultVal) {
		int result = defaultVal;
		if (strValue != null && !strValue.isEmpty()) {
			try {
				result = Integer.parseInt(strValue);
			} catch (NumberFormatException ex) {
			}
		}
		if (result < 0) {
			result = 0;
		} else if (result > 255) {
			result = 255;
		}
		return result;
	}

	private void createClickHandlers() {
		// Handle intelligent update of the text boxes
		if (editTextRed != null) {
			// Committing only on focus loss means a partial entry, such as "2" on the way to
			// "255", is never applied.
			editTextRed.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (!hasFocus) {
						// Commit only once editing is done
						redChanged(editTextRed.getText().toString());
					}
				}
			});
		}

		if (editTextGreen != null) {
			editTextGreen.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (!hasFocus) {
						// Commit only once editing is done
						greenChanged(editTextGreen.getText().toString());
					}
				}
			});
		}

		if (editTextBlue != null) {
			editTextBlue.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (!hasFocus) {
						// Commit only once editing is done
						blueChanged(editTextBlue.getText().toString());
					}
				}
			});
			// Done on the blue box clears its focus, which fires the focus listener above and
			// commits the value; returning false leaves the action to the default handling.
			editTextBlue.setOnEditorActionListener(new TextView.OnEditorActionListener() {

				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						// Drop focus so the value gets committed
						editTextBlue.clearFocus();
					}
					return false;
				}
			});
		}

		// Handle moving focus when users touch the text box labels
		if (imageViewRed != null) {
			// The red, green and blue swatches act as labels; moving focus to a box also makes the
			// previously focused box lose focus and commit its value.
			imageViewRed.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					editTextRed.requestFocus();
				}
			});
		}

		if (imageViewGreen != null) {
			imageViewGreen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					editTextGreen.requestFocus();
				}
			});
		}

		if (imageViewBlue != null) {
			imageViewBlue.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					editTextBlue.requestFocus();
				}
			});
		}

		// Handle changing the active type of color that is updated
		if (imageButtonSelect != null) {
			// Switching slots loads that slot's stored color into all the editors.
			imageButtonSelect.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setActiveColorType(ColorTypes.Select);
				}
			});
		}
		if (imageButtonBkTop != null) {
			imageButtonBkTop.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setActiveColorType(ColorTypes.BkTop);
				}
			});
		}
		if (imageButtonBkBottom != null) {
			imageButtonBkBottom.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setActiveColorType(ColorTypes.BkBottom);
				}
			});
		}

		// Handle reset and restore event handlers
		if (buttonReset != null) {
			// resetColorSettings
			buttonReset.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					resetColorSettings();
				}
			});
		}

		if (buttonRestore != null) {
			// restoreColorSettings
			buttonRestore.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					restoreColorSettings();
				}
			});
		}

	}

	/**
	 * Re-applies the current slot so every widget is set again from currentColors.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Force select to be re-read and view re-drawn
		setActiveColorType(activeColorType);
	}

	/**
	 * Loads the slot's color and derives its hue; updateUI then writes the same color back into
	 * that slot, so the slot itself is unchanged.
	 */
	private void setActiveColorType(ColorTypes type) {
		activeColorType = type;
		switch (activeColorType) {
			case BkTop:
				activeColor = currentColors.getBkTop();
				break;
			case BkBottom:
				activeColor = currentColors.getBkBottom();
				break;
			case Select:
				activeColor = currentColors.getSelect();
				break;
		}

		// And set the active hue if we can
		activeHue = getActiveHueFromColor(activeColor);
		
		updateUI();

	}

	@Override
	public void redChanged(String text) {
		// Passing the current red as the fallback keeps red unchanged on bad input; Color.rgb
		// always produces an opaque color.
		int red = parseRGBValue(text, Color.red(activeColor));
		activeColor = Color.rgb(red, Color.green(activeColor), Color.blue(activeColor));

		// And set the active hue if we can
		activeHue = getActiveHueFromColor(activeColor);

		updateUI();
	}

	@Override
	public void greenChanged(String text) {
		int green = parseRGBValue(text, Color.green(activeColor));
		activeColor = Color.rgb(Color.red(activeColor), green, Color.blue(activeColor));

		// And set the active hue if we can
		activeHue = getActiveHueFromColor(activeColor);

		updateUI();
	}

	@Override
	public void blueChanged(String text) {
		int blue = parseRGBValue(text, Color.blue(activeColor));
		activeColor = Color.rgb(Color.red(activeColor), Color.green(activeColor), blue);

		// And set the active hue if we can
		activeHue = getActiveHueFromColor(activeColor);

		updateUI();
	}

	@Override
	public void hueChanged(float hue) {
		// Swaps only the hue of activeColor and keeps its saturation and value. For example, pure
		// red (0,1,1) at hue 120 becomes pure green, while grey 128,128,128 has saturation 0 and
		// stays grey; only activeHue, which the saturation/value view receives, changes in that
		// case.
		this.activeHue = hue;
		this.activeColor = getActiveColorFromHue(hue);
		updateUI();
	}

	@Override
	public void colorChanged(int color) {

		// Called when the color changed through the color picker
		activeColor = color;

		updateUI();
	}

	/**
	 * Writes activeColor into its slot before redrawing, so all three preview buttons, read back
	 * from currentColors, show the change. The setPressed(false) runnables are posted before the
	 * setPressed(true) one, so they run first and only the active button ends up pressed.
	 */
	public void updateUI() {
		// Split the active color for the text boxes
		int activeRed = Color.red(activeColor);
		int activeGreen = Color.green(activeColor);
		int activeBlue = Color.blue(activeColor);

		// Update the settings
		switch (activeColorType) {
			case Select:
				currentColors.setSelect(activeColor);
				imageViewActiveColor = imageButtonSelect;
				break;
			case BkTop:
				currentColors.setBkTop(activeColor);
				imageViewActiveColor = imageButtonBkTop;
				break;
			case BkBottom:
				currentColors.setBkBottom(activeColor);
				imageViewActiveColor = imageButtonBkBottom;
				break;
		}
		currentColors.setCameraFeedOn(cameraOn);

		if (hueSliderView != null) {
			hueSliderView.setHue(activeHue);
		}
		if (satValView != null) {

			satValView.setColor(activeHue, activeColor);
		}
		if (editTextRed != null) {
			editTextRed.setText(Integer.toString(activeRed));
		}
		if (editTextGreen != null) {
			editTextGreen.setText(Integer.toString(activeGreen));
		}
		if (editTextBlue != null) {
			editTextBlue.setText(Integer.toString(activeBlue));
		}
		if (imageButtonSelect != null) {
			imageButtonSelect.setImageDrawable(new ColorDrawable(currentColors.getSelect()));
			imageButtonSelect.post(new Runnable() {

				@Override
				public void run() {
					imageButtonSelect.setPressed(false);
				}

			});
		}
		if (imageButtonBkTop != null) {
			imageButtonBkTop.setImageDrawable(new ColorDrawable(currentColors.getBkTop()));
			imageButtonBkTop.post(new Runnable() {

				@Override
				public void run() {
					imageButtonBkTop.setPressed(false);
				}

			});
		}
		if (imageButtonBkBottom != null) {
			imageButtonBkBottom.setImageDrawable(new ColorDrawable(currentColors.getBkBottom()));
			imageButtonBkBottom.post(new Runnable() {

				@Override
				public void run() {
					imageButtonBkBottom.setPressed(false);
				}

			});
		}
		// The runnable reads the field when it runs, so after several quick updates it marks the
		// latest active button.
		if (imageViewActiveColor != null) {
			imageViewActiveColor.post(new Runnable() {

				@Override
				public void run() {
					imageViewActiveColor.setPressed(true);
				}

			});
		}

		// If possible update the preview gradient
		if (imageViewBkPreview != null) {
			// Preview goes from the top background color at the top to the bottom one at the
			// bottom.
			int[] colors = new int[] {
				currentColors.getBkTop(), currentColors.getBkBottom()
			};
			imageViewBkPreview.setImageDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors));
		}
	}

	/**
	 * Helper method to determine the active hue from a color
	 * 
	 * @return the hue of the color, or the current active hue if the color
	 *         has no usable hue
	 */
	private float getActiveHueFromColor(int color) {
		// Examples: 255,0,0 gives hue 0; black (value 0) and white or grey (saturation 0) keep the
		// current activeHue, so they do not snap the slider to 0.
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		
		// Only set the hue in specific circumstances
		float hue = hsv[0];
		float saturation = hsv[1];
		float value = hsv[2];

		// Only set the hue if it is valid
		if (saturation > 0.001 && value > 0.001) {
			return hue;
		} else {
			return activeHue;
		}
	}

	/**
	 * Helper method to determine the active color with its hue replaced by
	 * the hue parameter
	 * 
	 * @param hue
	 * @return the resulting color
	 */
	private int getActiveColorFromHue(float hue) {
		float[] hsv = new float[3];
		// HSVToColor yields an opaque color, so any alpha in activeColor is dropped.
		Color.colorToHSV(activeColor, hsv);
		hsv[0] = hue;
		return Color.HSVToColor(hsv);
	}

	private void resetColorSettings() {
		// Set the current values back to the values saved when the dialog opened
		currentColors = resetColors.clone();
		cameraOn = resetColors.isCameraFeedOn();
		// Re-reads the active slot from the replaced currentColors so the editors show the reset
		// value.
		setActiveColorType(activeColorType);
	}

	private void restoreColorSettings() {
		// Set the current settings values to the default values
		currentColors = restoreColors.clone();
		cameraOn = restoreColors.isCameraFeedOn();
		// Same flow as reset, but starting from the resource defaults read in onCreate.
		setActiveColorType(activeColorType);
	}
}
