/*
 * Reads a world-transform change as an XFORM matrix followed by a mode DWORD, both handed out
 * unchanged.
 */
package com.siemens.semv.draft.emf;

import android.graphics.Matrix;

public class EMRMODIFYWORLDTRANSFORM extends EMFRecord {
    Matrix xform = null;
    int iMode = 0;
    public EMRMODIFYWORLDTRANSFORM(int id, int type, int size, int start) {
        super(id, type, size, start);
    }
    
    @Override public void read(EMFStream reader) {
        xform = reader.readXFORM();
        iMode = reader.readDWORD();
    }
    public int  getMode()  { return iMode; }
    public Matrix getXform() { return xform; }
}
