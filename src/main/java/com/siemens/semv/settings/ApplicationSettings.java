/*
 * Stores user preferences in the private SharedPreferences file "UserInfo" through one shared
 * instance that the first getInstance call creates. Each getter reads one key with a fallback
 * default. Each setter writes through an editor and commits before returning. Color settings are
 * read and written as a group of four values, and writing them tells every registered listener
 * afterwards. The document list filter is cut to its low four bits when read.
 */
package com.siemens.semv.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.siemens.semv.color.ColorSettings;

import java.util.ArrayList;
import java.util.List;

public class ApplicationSettings {
		
	/**
	 * Created on first use; only the Context passed on that first call is used to open the
	 * preferences.
	 */
	private static ApplicationSettings instance = null;
	/**
	 * Opened once in the constructor and used by every getter and setter.
	 */
	private SharedPreferences userSettings;
		
		
	// Settings Keys
	public static final String USERINFO_COLOR_SELECT = "USERINFO_COLOR_SELECT";
	public static final String USERINFO_COLOR_BKTOP = "USERINFO_COLOR_BKTOP";
	public static final String USERINFO_COLOR_BK_BOTTOM = "USERINFO_COLOR_BKBOTTOM";
	public static final String USERINFO_CAMERA_FEED = "USERINFO_CAMERA_FEED";
	public static final String USERINFO_DOCUMENT_LIST_FILTER = "USERINFO_DOCUMENT_LIST_FILTER";
	public static final String USERINFO_SHOW_PMI = "USERINFO_SHOW_PMI";
	public static final String USERINFO_SHOW_SAMPLES = "USERINFO_SHOW_SAMPLES";
	
	/**
	 * Both scroll positions are written together by setDocListScrollPos but read back one at a
	 * time.
	 */
	public static final String USERINFO_DOCUMENT_LIST_SCROLL1 = "USERINFO_DOCUMENT_LIST_SCROLL1"; 
	public static final String USERINFO_DOCUMENT_LIST_SCROLL2 = "USERINFO_DOCUMENT_LIST_SCROLL2"; 
		
	// Single provider
	public static ApplicationSettings getInstance(Context context) {
		
		// Later calls return the existing object and ignore their context argument.
		if(instance == null)
		{
			instance = new ApplicationSettings(context);
		}

		return instance;
	}
		
	// Private constructor
	private ApplicationSettings(Context context) {
		// Only this app can read the file.
		userSettings = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
	}
		
	/**
	 * The caller chooses the default here, while getShowPMI always falls back to true.
	 */
	public boolean getShowSamples(boolean defaultValue) {
		return userSettings.getBoolean(USERINFO_SHOW_SAMPLES, defaultValue);
	}

	public void setShowSamples(boolean newValue) {
		SharedPreferences.Editor edit = userSettings.edit();
		edit.putBoolean(USERINFO_SHOW_SAMPLES, newValue);
		// commit writes to storage before returning; its boolean result is ignored.
		edit.commit();

	}	
	
	public boolean getShowPMI() {
		return userSettings.getBoolean(USERINFO_SHOW_PMI, true);
	}
	
	public void setShowPMI(boolean b) {		
		SharedPreferences.Editor edit = userSettings.edit();
		edit.putBoolean(USERINFO_SHOW_PMI, b);
		edit.commit();

	}
	
	
	
	public ColorSettings getColorSettings() {

		// Each field falls back to the matching ColorSettings.defaults() value when its key has
		// never been stored.
		ColorSettings colors = ColorSettings.defaults();
		ColorSettings defaults = ColorSettings.defaults();
		colors.setSelect(userSettings.getInt(USERINFO_COLOR_SELECT, defaults.getSelect()));
		colors.setBkTop(userSettings.getInt(USERINFO_COLOR_BKTOP, defaults.getBkTop()));
		colors.setBkBottom(userSettings.getInt(USERINFO_COLOR_BK_BOTTOM, defaults.getBkBottom()));
		colors.setCameraFeedOn(userSettings.getBoolean(USERINFO_CAMERA_FEED, defaults.isCameraFeedOn()));
		return colors;
	}
	
	public void setColors(ColorSettings colors) {
		SharedPreferences.Editor edit = userSettings.edit();
		edit.putInt(USERINFO_COLOR_SELECT, colors.getSelect());
		edit.putInt(USERINFO_COLOR_BKTOP, colors.getBkTop());
		edit.putInt(USERINFO_COLOR_BK_BOTTOM, colors.getBkBottom());
		edit.putBoolean(USERINFO_CAMERA_FEED, colors.isCameraFeedOn());
		// The commit comes before the notification, so a listener that calls getColorSettings sees
		// the new values.
		edit.commit();
		notifyColorSettingChangedListeners();
	}	
	public interface ApplicationSettingsChangedListener {
		void settingChanged();
		
	}	
	
	/**
	 * Adding the same listener twice gives two callbacks per change; remove drops only the first
	 * match.
	 */
	List<ApplicationSettingsChangedListener> colorListeners = new ArrayList<ApplicationSettingsChangedListener>();
	
	public void addColorSettingChangedListener(ApplicationSettingsChangedListener listener) {
		colorListeners.add(listener);
	}

	public void removeColorSettingChangedListener(ApplicationSettingsChangedListener listener) {
		colorListeners.remove(listener);
	}
	
	private void notifyColorSettingChangedListeners() {
		// The size is re-read on every pass, and null entries are skipped rather than ending the
		// loop.
		for (int i = 0; i < colorListeners.size(); i++) {
			ApplicationSettingsChangedListener listener = colorListeners.get(i);
			if (listener != null) 
				listener.settingChanged();
				
		}
	}

	
	public int getDocumentListFilter() {
		// The default 15 has all four low bits set. The mask keeps bits 0 to 3, so a stored 0x1F
		// reads back as 0x0F; the setter stores the value unmasked.
		return userSettings.getInt(USERINFO_DOCUMENT_LIST_FILTER, 15) & 0x0F;
	}

	public void setDocumentListFilter(int filter)
	{		
		SharedPreferences.Editor edit = userSettings.edit();
		edit.putInt(USERINFO_DOCUMENT_LIST_FILTER, filter);
		edit.commit();
	}

	
	
	public int getDocListScrollPos1() {
		return userSettings.getInt(USERINFO_DOCUMENT_LIST_SCROLL1, 0);
	}

	public int getDocListScrollPos2() {
		return userSettings.getInt(USERINFO_DOCUMENT_LIST_SCROLL2, 0);
	}
	
	public void setDocListScrollPos(int pos1, int pos2) {
		
		SharedPreferences.Editor edit = userSettings.edit();
		edit.putInt(USERINFO_DOCUMENT_LIST_SCROLL1, pos1);
		edit.putInt(USERINFO_DOCUMENT_LIST_SCROLL2, pos2);
		edit.commit();
	}
	
	
}
