/*
 * Makes checkable menu items act as one single-choice group. updateMenu checks the chosen item and
 * unchecks every other checkable item. In star mode it also adds a trailing '*' to the checked
 * item's title.
 */
package com.siemens.semv.utils;

import android.view.Menu;
import android.view.MenuItem;

public class ActionBarHelper {
	
	/**
	 * Mode bit flags; only bit 1 is tested.
	 */
	public static final int CheckMenuNormal = 0;
	public static final int CheckMenuWithStar = 1;
	
	static public void addTab() {
	}
	
	/*
	 * Update check marks 
	 */
	static public void updateMenu(Menu menu, MenuItem new_item, int mode) {
		// Choosing a non-checkable item leaves the whole menu unchanged.
		if (!new_item.isCheckable())
			return;
		for(int i =0; i < menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			//update check
			if (mi.isCheckable()) {
		        if (new_item == mi) 
					mi.setChecked(true);
				else 
					mi.setChecked(false);
			}
			CharSequence title;
			CharSequence title_condensed;
			//update title
			if (mi.isCheckable() && (mode & CheckMenuWithStar)!=0) {
				title = mi.getTitle();
				title_condensed = mi.getTitleCondensed();
	
				// A star is removed from unchecked titles and added to the checked one, so "Parts"
				// becomes "Parts*" when checked and returns to "Parts" when unchecked. The
				// condensed title changes the same way.
				if (title.charAt(title.length()-1) == '*') {
					if (!mi.isChecked()) {
						title = title.subSequence(0, title.length()-1);
						title_condensed = title_condensed.subSequence(0, title_condensed.length()-1);
					}
				}
				else {
					if (mi.isChecked()) {
						title = title.toString().concat("*");
						title_condensed = title_condensed.toString().concat("*");
					}
				}
				mi.setTitle(title);
				mi.setTitleCondensed(title_condensed);
			}
		}
	}

}
