/*
 * Reads a brush-creation record: object handle, then style, colour and hatch in that order, each
 * exposed by a getter. getHandle fulfils the GdiHandle contract.
 */
package com.siemens.semv.draft.emf;

public class EMRCREATEBRUSHINDIRECT extends EMFRecord implements GdiHandle {
    int handle;
    int style;
    int color;
    int hatch;
    public EMRCREATEBRUSHINDIRECT(int id, int type, int size, int start) {
        super(id, type, size, start);
    }
    
    @Override public void read(EMFStream reader) {
        handle = reader.readDWORD();
        style = reader.readUINT();
        color = reader.readCOLORREF();
        hatch = reader.readLONG();
    }

    @Override public int getHandle() { return handle; }
    public int getStyle() { return style; }
    public int getHatch() { return hatch; }
    public int getColor() { return color; }
}
