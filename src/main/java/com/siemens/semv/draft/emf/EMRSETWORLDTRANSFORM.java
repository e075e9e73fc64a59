/*
 * Reads a world-transform record as an Android Matrix through EMFStream.readXFORM; getXform
 * returns null until read has run.
 */
package com.siemens.semv.draft.emf;

import android.graphics.Matrix;

public class EMRSETWORLDTRANSFORM extends EMFRecord {
    Matrix xform = null;

    public EMRSETWORLDTRANSFORM(int id, int type, int size, int start) {
        super(id, type, size, start);
    }

    @Override public void read(EMFStream reader) {
        xform = reader.readXFORM();
    }

    public Matrix getXform() { return xform; }
}
