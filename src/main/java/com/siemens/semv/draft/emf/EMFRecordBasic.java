package com.siemens.semv.draft.emf;

/**
 * A record whose fields are not used; the stream skips it by its size.
 */
public class EMFRecordBasic extends EMFRecord {

    public EMFRecordBasic(int id, int type, int size, int start) {
        super(id, type, size, start);
    }

    @Override public void read(EMFStream reader) {
    }
}
