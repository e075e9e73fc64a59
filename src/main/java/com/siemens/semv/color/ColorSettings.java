/*
 * Holds the three packed colors and the camera-feed flag. The no-argument constructor reads them
 * from application resources, and the other constructor takes explicit values. clone builds a new
 * instance from the four fields, which lets the dialog edit a copy while keeping a snapshot.
 */
package com.siemens.semv.color;

import android.content.res.Resources;

import com.siemens.semv.SEMVApplication;
import com.siemens.solidedge.viewer.R;

public class ColorSettings {

	int select = 0;
	int backgroundTop = 0;
	int backgroundBottom = 0;
	boolean isCameraFeedOn = false;
	
	public ColorSettings() {
		Resources res = SEMVApplication.getContext().getResources();
		setSelect(res.getColor(R.color.select));
		setBkTop(res.getColor(R.color.background_top));
		setBkBottom(res.getColor(R.color.background_bottom));
		setCameraFeedOn(res.getBoolean(R.bool.camera_feed_on));
	}
	
	public ColorSettings(int select, int bkTop, int bkBottom, boolean cameraOn) {
		setSelect(select);
		setBkTop(bkTop);
		setBkBottom(bkBottom);
		setCameraFeedOn(cameraOn);
	}
	
	/**
	 * Reads the resources again on each call, so every call returns a new, independent instance.
	 */
	public static ColorSettings defaults() {
		return new ColorSettings();
	}
	
	/**
	 * Not Object.clone through Cloneable; it simply calls the value constructor. Copying the
	 * fields is a full copy, because all four fields are primitives.
	 */
	public ColorSettings clone() {
		return new ColorSettings(select, backgroundTop, backgroundBottom, isCameraFeedOn);
	}

	public void setSelect(int select) {
		this.select = select;
	}

	public void setBkTop(int backgroundTop) {
		this.backgroundTop = backgroundTop;
	}

	public int getSelect() {
		return select;
	}

	public int getBkTop() {
		return backgroundTop;
	}
	
	public void setBkBottom(int backgroundBottom) {
		this.backgroundBottom = backgroundBottom;
	}
	
	public int getBkBottom() {
		return backgroundBottom;
	}
	
	public boolean isCameraFeedOn() {
		return isCameraFeedOn;
	}	

	public void setCameraFeedOn(boolean isCameraFeedOn) {
		this.isCameraFeedOn = isCameraFeedOn;
	}

}
