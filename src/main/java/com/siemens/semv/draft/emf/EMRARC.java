package com.siemens.semv.draft.emf;

import android.graphics.PointF;
import android.graphics.RectF;

public class EMRARC extends EMFRecord {
    RectF rect;
    PointF startPt, endPt;
    public EMRARC(int id, int type, int size, int start) {
        super(id, type, size, start);
    }
    
    @Override public void read(EMFStream reader) {
        rect = reader.readRECTL();
        startPt = reader.readPOINTL();
        endPt = reader.readPOINTL();
    }

    public RectF getRect() {return rect;}
    public float getEndAngle() { return angleOf(endPt);}
    public float getStartAngle() { return angleOf(startPt);}

    /**
     * The angle of the radial line from the box's centre through p, in degrees counterclockwise as
     * seen on the sheet, given as the angle on the box's ellipse where that line meets it.
     */
    private float angleOf(PointF p) {
        return (float) Math.toDegrees(Math.atan2((rect.centerY() - p.y) / rect.height(), (p.x - rect.centerX()) / rect.width()));
    }

}
