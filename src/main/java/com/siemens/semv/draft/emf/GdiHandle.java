/*
 * Declares one method that reports an object's integer handle.
 */
package com.siemens.semv.draft.emf;

public interface GdiHandle {

  public int getHandle();

}
