package com.siemens.semv.draft.emf;

import android.graphics.PointF;

/**
 * A record whose only field is a point: MOVETOEX and LINETO.
 */
public class EMRPOINTL extends EMFRecord {
    PointF point;

    public EMRPOINTL(int id, int type, int size, int start) {
        super(id, type, size, start);
    }

    @Override public void read(EMFStream reader) {
        point = reader.readPOINTL();
    }

    public PointF getPoint() { return point; }
}
