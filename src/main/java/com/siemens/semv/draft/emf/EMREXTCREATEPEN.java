/*
 * Reads an extended pen record: object handle, then four offset and size fields of a brush bitmap
 * that are discarded, then pen style, width, brush style and colour.
 */
package com.siemens.semv.draft.emf;

public class EMREXTCREATEPEN extends EMFRecord implements GdiHandle {
    int handle, penStyle, width, brushStyle, color;
    
    public EMREXTCREATEPEN(int id, int type, int size, int start) {
        super(id, type, size, start);
    }

    @Override public void read(EMFStream reader) {
        handle = reader.readDWORD();
        // These bitmap fields must still be read so that penStyle and the fields after it come
        // from the right position.
        int offBmi = reader.readDWORD();
        int cbBmi  = reader.readDWORD();
        int offBits = reader.readDWORD(); 
        int cbBits = reader.readDWORD();
        penStyle = reader.readDWORD(); 
        width = reader.readDWORD(); 
        brushStyle = reader.readUINT(); 
        color = reader.readCOLORREF(); 
    }

    @Override public int getHandle()     { return handle; }
    public int getPenStyle()   { return penStyle; }
    public int getBrushStyle() { return brushStyle; }
    public int getWidth()      { return width; }
    public int getColor()      { return color; }
}
