/*
 * Reads a rounded-rectangle record: a bounding rectangle and then the corner ellipse's width and
 * height, in that order, which the getters return unchanged.
 */
package com.siemens.semv.draft.emf;

import android.graphics.RectF;

public class EMRROUNDRECT extends EMFRecord {

  
  RectF rect;
  float width;
  float height;

  public EMRROUNDRECT(int id, int type, int size, int start) {
    super(id, type, size, start);
  }

  @Override
  public void read(EMFStream in) {
    rect = in.readRECTL();
    width = in.readLONG();
    height = in.readLONG();
  }

  public RectF getRect() {
    return rect;
  }

  public float getRadiusHeight() {
    return height;
  }

  public float getRadiusWidth() {
    return width;
  }

}
