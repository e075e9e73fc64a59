/*
 * Reads an angle-arc record: centre point, radius, then start and sweep angles. It turns centre
 * and radius into the bounding square of the full circle, and gives the end angle as start plus
 * sweep.
 */
package com.siemens.semv.draft.emf;

import android.graphics.PointF;
import android.graphics.RectF;

public class EMRANGLEARC extends EMFRecord {
    PointF center;
    float radius, startAngle, sweepAngle;

    public EMRANGLEARC(int id, int type, int size, int start) {
        super(id, type, size, start);
    }
    
    @Override public void read(EMFStream reader) {
        center = reader.readPOINTL();
        radius = reader.readDWORD();
        startAngle = reader.readFLOAT();
        sweepAngle = reader.readFLOAT();
    }

    
    /**
     * Centre (10,20) with radius 5 gives left 5, top 15, right 15, bottom 25.
     */
    public RectF getRect() {
        RectF rect = new RectF();
        rect.left = center.x - radius; 
        rect.right = center.x  + radius; 
        rect.top = center.y - radius; 
        rect.bottom = center.y + radius;
        return rect;
    }
    // Degrees counterclockwise as seen on the sheet.
    public float getEndAngle() { return startAngle + sweepAngle;}
    public float getStartAngle() { return startAngle;}
}
