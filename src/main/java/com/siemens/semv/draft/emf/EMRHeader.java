/*
 * Reads the header record's fields in stream order from an EMFStream: two rectangles, then five
 * count and identifier fields. Only the bounds rectangle is exposed, through getBounds.
 */
package com.siemens.semv.draft.emf;

import android.graphics.RectF;

public class EMRHeader extends EMFRecord {
    RectF bounds, frame;
    int signature, version, bytes, records, handles;

    public EMRHeader(int id, int type, int size, int start) {
        super(id, type, size, start);
    }

    @Override public void read(EMFStream reader) {
        bounds = reader.readRECTL();
        frame = reader.readRECTL();
        signature = reader.readDWORD();
        version = reader.readDWORD();
        bytes = reader.readDWORD();
        records = reader.readDWORD();
        handles = reader.readWORD();
    }

    public RectF getBounds() { return bounds; }
}
