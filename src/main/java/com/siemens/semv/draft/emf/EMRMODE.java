package com.siemens.semv.draft.emf;

/**
 * A record with a single 32-bit field: a mode, a colour, a saved-state count or an object handle.
 */
public class EMRMODE extends EMFRecord implements GdiHandle {
    int mode;

    public EMRMODE(int id, int type, int size, int start) {
        super(id, type, size, start);
    }

    @Override public void read(EMFStream reader) {
        mode = reader.readDWORD();
    }

    public int getMode() { return mode; }
    @Override public int getHandle() { return mode; }
}
