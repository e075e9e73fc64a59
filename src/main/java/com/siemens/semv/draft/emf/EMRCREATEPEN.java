/*
 * Reads a pen-creation record from an EMFStream into a handle, style, width and colour, and
 * exposes each through a getter; getHandle also serves the GdiHandle interface.
 */
package com.siemens.semv.draft.emf;

public class EMRCREATEPEN extends EMFRecord implements GdiHandle {
    int handle, style, width, color;

    public EMRCREATEPEN(int id, int type, int size, int start) {
        super(id, type, size, start);
    }

    @Override public void read(EMFStream reader) {
        handle = reader.readDWORD();
        style = reader.readUINT();
        // The width is a point whose y is not used.
        width = reader.readLONG();
        // Consumes the unused y so the colour is read from its own field.
        reader.readLONG();
        color = reader.readCOLORREF();
    }

    @Override public int getHandle() { return handle; }
    public int getStyle() { return style; }
    public int getWidth() { return width; }
    public int getColor() { return color; }
}
