package com.siemens.semv.draft.emf;

import android.graphics.PointF;
import android.graphics.RectF;

public class EMRARC extends EMFRecord {
    RectF rect;
    PointF startPt, endPt;
    public EMRARC(int type, int offset, int size, int flags) {
        super(type, offset, size, flags);
    }
    
    @Override public void read(EMFStream reader) {
        rect = reader.readRECTL();
        startPt = reader.readPOINTL();
        endPt = reader.readPOINTL();
    }

    public RectF getRect() {return rect;}
    public float getEndAngle() { return 0;}
    public float getStartAngle() { return 0;}

}
