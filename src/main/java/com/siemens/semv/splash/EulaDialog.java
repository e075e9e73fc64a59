/*
 * Shows a license dialog once per app version code and records acceptance in the default
 * SharedPreferences. show returns true only when it put the dialog up, so the caller must wait for
 * the listener. False means this version was accepted before and no callback follows. Accept
 * stores the flag and then calls onAccept. Reject calls onReject and stores nothing, so the dialog
 * appears again next launch.
 */
package com.siemens.semv.splash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.siemens.solidedge.viewer.R;

public class EulaDialog {

	/**
	 * Joined with the version code, so version code 12 uses key "eula_12" and each new version
	 * asks again.
	 */
	private String EULA_PREFIX = "eula_";	
	private Activity activity;

	public static boolean showDialog(Activity activity, EulaListener listener) {
		EulaDialog eula = new EulaDialog(activity);
		return eula.show(listener);
		
	}
	
	public EulaDialog(Activity activity) {
		this.activity = activity;
	}	

	/**
	 * Returns null when the lookup throws NameNotFoundException.
	 */
	private PackageInfo getPackageInfo() {
		PackageInfo pi = null;
		try {
			pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return pi;
	}

	public boolean show(final EulaListener listener) {
		PackageInfo versionInfo = getPackageInfo();

		// Get the EULA preferences
		final String eulaKey = EULA_PREFIX + versionInfo.versionCode;
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		boolean bShowEula = false;		

		// Check if EULA has been accepted.
		boolean hasBeenShown = prefs.getBoolean(eulaKey, false);
		// Only the accept button ever stores true under this key.
		if(!hasBeenShown){

			// Show the EULA
			String title = activity.getString(R.string.app_name);
			
			//      Add VersionName to the EULA Title
			final String version = " v" + versionInfo.versionName;
			// The format resource gets the app name and the " v" plus versionName suffix as its
			// two arguments.
			title = activity.getString(R.string.eula_title, title, version);

			Context c = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Dialog_MinWidth);
			
			final AlertDialog.Builder builder = new AlertDialog.Builder(c);
			
			builder.setTitle(title);
			// Display the content of the eula text file
			View eulaView = activity.getLayoutInflater().inflate(R.layout.eula_dialog, null);
									
			builder.setView(eulaView);
			
			// Handle the accept and reject buttons
			builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(eulaKey, true);
					editor.commit();
					
					dialog.dismiss();
					if(listener != null){
						listener.onAccept();
					}
				}
			});
			
			builder.setNegativeButton(R.string.reject, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(listener != null){
						listener.onReject();
					}
				}
			});
			
			// Back and outside touches cannot close the dialog, so the user must pick accept or
			// reject.
			builder.setCancelable(false);						

			builder.create().show();
			// show does not block, so true here means an answer is still pending.
			bShowEula = true;
		
		}		
		return bShowEula;

	}		

	public interface EulaListener{
		public void onAccept();
		public void onReject();
	}
}
