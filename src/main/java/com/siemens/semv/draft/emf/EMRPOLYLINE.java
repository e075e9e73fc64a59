/*
 * Reads a polyline-family record: bounds, a count, then that many points, 32-bit for the plain
 * types and 16-bit for the 16 variants. If the count is zero, negative or too large, points stays
 * null.
 */
package com.siemens.semv.draft.emf;

import android.graphics.PointF;
import android.graphics.RectF;

public class EMRPOLYLINE extends EMFRecord {
    RectF bounds;
    PointF[] points;
    private final int recordSize;
    
    public EMRPOLYLINE(int id, int type, int size, int start) {
        super(id, type, size, start);
        this.recordSize = size;
    }
    
    @Override public void read(EMFStream reader) {
        bounds = reader.readRECTL();
        int count = reader.readDWORD();
        // every point takes at least 4 bytes of the record
        if(count > 0 && count <= recordSize / 4) {
            points = new PointF[count];
            if(type == EMF.RecordType.EMR_POLYLINE || type == EMF.RecordType.EMR_POLYBEZIER || type == EMF.RecordType.EMR_POLYGON ||
                    type == EMF.RecordType.EMR_POLYBEZIERTO || type == EMF.RecordType.EMR_POLYLINETO) {
                reader.readPOINTLs(points);
            } else if(type == EMF.RecordType.EMR_POLYLINE16 || type == EMF.RecordType.EMR_POLYBEZIER16 || type == EMF.RecordType.EMR_POLYGON16 ||
                    type == EMF.RecordType.EMR_POLYBEZIERTO16 || type == EMF.RecordType.EMR_POLYLINETO16) {
                reader.readPOINTSs(points);
            }
        }
    }

    public PointF[] getPoints() {
        return points;
    }
}
