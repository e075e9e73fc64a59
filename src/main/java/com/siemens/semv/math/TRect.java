/*
 * Holds the four edges of a rectangle, each starting at 0.
 */
package com.siemens.semv.math;

public class TRect {

	public float left = 0;
	public float right = 0;
	public float top = 0;
	public float bottom = 0;
}
