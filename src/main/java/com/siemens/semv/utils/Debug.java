/*
 * Holds one compile-time boolean flag, LOG, set to false.
 */
package com.siemens.semv.utils;

public class Debug {
    public static final boolean LOG = false;
}
