/*
 * Holds a shared float tolerance that the camera math uses to treat near-zero values as zero.
 */
package com.siemens.semv.math;

public class TConst {
	
	public static final float FLT_EPSILON = 1.192092896e-07f;

}
