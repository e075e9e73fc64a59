/*
 * Callbacks for color edits: a hue in degrees, a packed color, or raw channel text that the
 * receiver parses.
 */
package com.siemens.semv.color;

public interface OnColorChangedListener {

	public void hueChanged(float hue);
	public void colorChanged(int color);
	public void redChanged(String red);
	public void greenChanged(String green);
	public void blueChanged(String blue);
}
