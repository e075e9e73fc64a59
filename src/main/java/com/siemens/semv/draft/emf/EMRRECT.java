package com.siemens.semv.draft.emf;

import android.graphics.RectF;

/**
 * A record whose only field is a box: RECTANGLE, ELLIPSE and the clip rectangles.
 */
public class EMRRECT extends EMFRecord {
    RectF rect;

    public EMRRECT(int id, int type, int size, int start) {
        super(id, type, size, start);
    }

    @Override public void read(EMFStream reader) {
        rect = reader.readRECTL();
    }

    public RectF getRect() { return rect; }
}
