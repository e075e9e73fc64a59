/*
 * Base for a parsed metafile record: it keeps the record's sequence id, decoded type, byte size
 * and the stream offset where its header starts, and lets subclasses move the stream only within
 * those bounds while read() decodes the body.
 */
package com.siemens.semv.draft.emf;

/**
 *  A base record class.
 */
public abstract class EMFRecord
{
   public EMFRecord(int id, int type, int size, int start)
   {
      this.id = id;
      this.type = EMF.RecordType.fromInt(type);
      this.size = size;
      this.start = start;
   }

   public abstract void read(EMFStream stream);

   public EMF.RecordType getType()
   {
      return type;
   }

   public int getID()
   {
      return id;
   }

   public int getStartPos()
   {
      return start;
   }

   /**
    * The byte offset just past this record, where the next record's header begins.
    */
   public int getEndPos()
   {
      return start + size;
   }

   public String toString()
   {
      return String.format("%s ID:%d SIZE:%d", type.toString(), id, size);
   }

   public String toShortString()
   {
      return String.format("%s %d", type.toString(), id);
   }

   /**
    * The offset is relative to the record start, so offset 8 is the first byte after the type and
    * size DWORDs.
    */
   public void gotoOffset(EMFStream stream, int offset)
   {
      gotoPos(stream, start + offset);
   }

   /**
    * For example, with start 100 and size 40, a target of 150 moves to 140 and a target of 90
    * moves to 100.
    */
   public void gotoPos(EMFStream stream, int pos)
   {
      // Clamp the target position to the bounds of this record
      if (pos < start)
      {
         stream.gotoPosition(start);
      } else if (pos > start + size)
      {
         stream.gotoPosition(start + size);
      } else
      {
         stream.gotoPosition(pos);
      }
   }

   public boolean isCacheable()
   {
      return true;
   }

   protected final int id;
   protected final EMF.RecordType type;
   protected final int size;
   protected final int start;
   private static final String TAG = "EMFRecord";
}
