/*
 * Wraps the API 23 runtime permission calls on the activity; onCreate reaches them only after
 * checking the SDK version.
 */
package com.siemens.semv.doc;

import android.annotation.TargetApi;

@TargetApi(23)
final class DocumentListActivityPermissions
{	
	private DocumentListActivityPermissions() {}
	
	static int checkPermission(DocumentListActivity dla, String permission)
	{
		return dla.checkSelfPermission(permission);
	}
	
	static void requestPermissions(DocumentListActivity dla, String[] permissions, int requestCode) {
		
		dla.requestPermissions(permissions, requestCode);
		return;
	}

}
