/*
 * Integer result codes: zero for success, negative values for failures.
 */
package com.siemens.semv.utils;

public class Error {
	public static final int Success = 0;
	public static final int Unknown = -1;
	public static final int FileFormat = -3;
	public static final int OutOfMemory = -4;
}
