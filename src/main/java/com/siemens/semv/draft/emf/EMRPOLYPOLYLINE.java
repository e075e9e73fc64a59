/*
 * Reads a multi-polyline record: bounds, the number of polylines, the total point count, one point
 * count per polyline, then every point in one flat array. getPointCounts tells in order how many
 * of getPoints belong to each polyline.
 */
package com.siemens.semv.draft.emf;

import android.graphics.PointF;
import android.graphics.RectF;

public class EMRPOLYPOLYLINE extends EMFRecord {
    RectF bounds;
    int[] pointCounts;
    PointF[] points;
    private final int recordSize;

    public EMRPOLYPOLYLINE(int id, int type, int size, int start) {
        super(id, type, size, start);
        this.recordSize = size;
    }

    @Override public void read(EMFStream reader) {
        bounds = reader.readRECTL();
        int count = reader.readDWORD();
        int totalCount = reader.readDWORD();
        // every count and every point takes at least 4 bytes of the record
        if(count > 0 && totalCount > 0 && count <= recordSize / 4 && totalCount <= recordSize / 4) {
             pointCounts = new int[count];
             points = new PointF[totalCount];
             reader.readDWORDs(pointCounts);

             if(EMF.RecordType.EMR_POLYPOLYLINE == type || EMF.RecordType.EMR_POLYPOLYGON == type) {
                 reader.readPOINTLs(points);
             } else if(EMF.RecordType.EMR_POLYPOLYLINE16 == type || EMF.RecordType.EMR_POLYPOLYGON16 == type) {
                 reader.readPOINTSs(points);
             }
        }
    }

    public int[] getPointCounts() {
        return pointCounts;
    }

    public PointF[] getPoints() {
        return points;
    }
}
