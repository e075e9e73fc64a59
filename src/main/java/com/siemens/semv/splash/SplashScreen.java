/*
 * Startup activity that shows a splash layout, asks for EULA acceptance, then after a delay opens
 * either the document list or a viewer for the document named in the launching intent.
 * shouldStartActivity is set true in onResume and cleared in onPause and on back. A delayed
 * runnable therefore opens the next screen only while the activity is in the foreground, and
 * otherwise finishes it. While the EULA dialog is up, onResume skips scheduling and onAccept
 * schedules instead.
 */
package com.siemens.semv.splash;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.siemens.semv.doc.DocumentListActivity;
import com.siemens.semv.doc.SEVDocument;
import com.siemens.semv.draft.DraftDocActivity;
import com.siemens.semv.utils.IntentHelper;
import com.siemens.semv.viewer3d.DocumentActivity;
import com.siemens.solidedge.viewer.R;

public class SplashScreen extends Activity implements EulaDialog.EulaListener {
	protected static final String TAG = "SplashScreen";
	/**
	 * Delay in milliseconds before the posted runnable runs.
	 */
	private int timer = 3000;
	/**
	 * Set once in onCreate from the dialog's return value.
	 */
	private boolean showingEula = false;
	private boolean shouldStartActivity = false;
	private View splashView = null;
	
	@Override
	public void onCreate(Bundle icicle) {		
		super.onCreate(icicle);
		
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		
		setContentView(R.layout.splash_screen);
		splashView = findViewById(R.id.splash);
		
		// True means navigation waits for onAccept or onReject.
		showingEula = EulaDialog.showDialog(this, this);
		
		shouldStartActivity = true;
		
	}
	
	// interface EulaListener
	// User accepted EULA
	public void onAccept() {
		gotoNextActivity();
	}
	
	// interface EulaListener
	// User rejected EULA
	public void onReject() {
		// Rejecting closes the splash without opening anything.
		finish();
	}

	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onBackPressed() {
		// Cleared before leaving, so a pending runnable takes the finish branch instead of
		// starting an activity.
		shouldStartActivity = false;
		super.onBackPressed();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		shouldStartActivity = true;
		
		if (!showingEula) {
			gotoNextActivity();
		}
	}	
	
	@Override
	public void onPause() {
		super.onPause();
		// A runnable that fires after this sees false and finishes the activity instead of
		// starting one.
		shouldStartActivity = false;
	}
		
	
	/**
	 * Each call posts a new runnable; nothing is scheduled when the splash view was not found.
	 */
	public void gotoNextActivity() {
        Runnable runnable = new Runnable() {
			@Override
			public void run() {

				if (shouldStartActivity) {
					Intent startIntent = getIntent();

					if (startIntent.getAction() == Intent.ACTION_MAIN) {
						Intent i = new Intent(SplashScreen.this, DocumentListActivity.class);
						startActivity(i);
					} else if (startIntent.getAction() == Intent.ACTION_VIEW || startIntent.getAction() == Intent.ACTION_EDIT) {	
						SEVDocument doc = DocumentActivity.getDocumentFromIntent(SplashScreen.this, startIntent, false);

						if (doc != null) {				
							Intent i;
														
							// Draft documents open in DraftDocActivity, and part, assembly and
							// sheet metal open in DocumentActivity, both with the document URI.
							// Any other type falls back to the list.
							switch (doc.getDocumentType()) {
							case Draft:
								i = new Intent(SplashScreen.this, DraftDocActivity.class);
								i.setData(doc.getUri());
								break;
							case Part:
							case Assembly:							
							case Sheetmetal:
								i = new Intent(SplashScreen.this, DocumentActivity.class);
								i.setData(doc.getUri());
								break;
							default:
								i = new Intent(SplashScreen.this, DocumentListActivity.class);
							}

							// Marks the target so its home action is not treated as going back to
							// a parent.
							IntentHelper.setHomeIsParentToIntent(i, false);
							String toastText = doc.getFullPath();
							Toast toast = Toast.makeText(getApplicationContext(), toastText, Toast.LENGTH_SHORT);
							toast.show();
							startActivity(i);				
							if (startIntent.getFlags() != Intent.FLAG_ACTIVITY_NO_HISTORY)			
								finish();
						} else {
							// If the document is completely unknown to us, finish.
							finish();
						}
					}
				}
				else if (!isFinishing()) {
					// Skips finish when the activity is already finishing, as after a back press.
					finish();
				}
			}
        };
        
        if (splashView != null)
        	splashView.postDelayed(runnable, timer);
	}


}
