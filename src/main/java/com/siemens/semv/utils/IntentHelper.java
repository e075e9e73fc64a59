package com.siemens.semv.utils;

import android.content.Intent;

public class IntentHelper {
	// Defines if the current activity can get back to parent (home).
	// Possible values true and false.
	public static final String HOME_IS_PARENT = "com.siemens.solidedge.viewer.HOME_IS_PARENT";
	
	/**
	 * A null intent yields defaultValue.
	 */
	public static boolean getHomeIsParentFromIntent(Intent i, boolean defaultValue) {
		if (i != null) {
			return i.getBooleanExtra(HOME_IS_PARENT, defaultValue);
		}
		else {
			return defaultValue;
		}
	}
	
	public static void setHomeIsParentToIntent(Intent i, boolean value) {
		// A null intent is ignored.
		if (i != null) {
			i.putExtra(HOME_IS_PARENT, value);
		}
	}	
}
