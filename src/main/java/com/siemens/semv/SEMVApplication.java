package com.siemens.semv;

import android.app.Application;
import android.content.Context;

import com.siemens.semv.doc.DocumentListAdapter;

/**
 * The application. It keeps the application context for code that has no context of its own.
 */
public class SEMVApplication extends Application {

	private static Context context = null;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Empties the app's cache folder, so temporary files of earlier documents do not pile up
	 * before new ones are made there.
	 */
	public static void cleanCacheDir(boolean clean) {
		if (clean && context != null) {
			DocumentListAdapter.cleanDirectory(context.getCacheDir());
		}
	}
}
