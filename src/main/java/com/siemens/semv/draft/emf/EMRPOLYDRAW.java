/*
 * Reads a poly-draw record: bounds, a count, then that many points (32-bit for POLYDRAW, 16-bit
 * for POLYDRAW16), followed by one type byte per point. A count outside the accepted range leaves
 * points and types null.
 */
package com.siemens.semv.draft.emf;

import android.graphics.PointF;
import android.graphics.RectF;

public class EMRPOLYDRAW extends EMFRecord {
    RectF bounds;
    PointF[] points;
    byte[] types;
    private final int recordSize;
    
    public EMRPOLYDRAW(int id, int type, int size, int start) {
        super(id, type, size, start);
        // Kept to cap count, e.g. a 100-byte record allows at most 20 entries.
        this.recordSize = size;
    }
    
    @Override public void read(EMFStream reader) {
        bounds = reader.readRECTL();
        int count = reader.readDWORD();
        // every entry takes at least a 16 bit point and a type byte
        if(count > 0 && count <= recordSize / 5) {
            points = new PointF[count];
            types = new byte[count];
            if(type == EMF.RecordType.EMR_POLYDRAW)      { reader.readPOINTLs(points); } 
            else if(type == EMF.RecordType.EMR_POLYDRAW16) { reader.readPOINTSs(points); }
            reader.readBytes(types);
        }
    }
    public PointF[] getPoints() {
        return points;
    }

    public byte[] getTypes() {
        return types;
    }

}
