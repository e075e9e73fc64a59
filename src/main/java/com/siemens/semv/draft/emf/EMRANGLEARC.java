package com.siemens.semv.draft.emf;

import android.graphics.PointF;
import android.graphics.RectF;

public class EMRANGLEARC extends EMFRecord {
    PointF center;
    float radius, startAngle, endAngle;

    public EMRANGLEARC(int type, int offset, int size, int flags) {
        super(type, offset, size, flags);
    }
    
    @Override public void read(EMFStream reader) {
        center = reader.readPOINTL();
        radius = reader.readDWORD();
        startAngle = reader.readFLOAT();
        endAngle = reader.readFLOAT();
    }

    
    public RectF getRect() {
        RectF rect = new RectF();
        rect.left = center.x - radius; 
        rect.right = center.x  + radius; 
        rect.top = center.y - radius; 
        rect.bottom = center.y + radius;
        return rect;
    }
    public float getEndAngle() { return 0;}
    public float getStartAngle() { return 0;}
}
