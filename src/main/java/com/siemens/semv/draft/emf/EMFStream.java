/*
 * Reads an enhanced metafile by mapping the whole file read-only into memory in little-endian byte
 * order and walking its records in sequence. readRecord() reads each 8-byte header, builds the
 * matching EMFRecord subclass and lets that record read its own body from this stream. The typed
 * read methods decode the format's integer, color, point, rectangle and transform fields. The
 * buffer position is the only cursor and is shared by the stream and the record being read, so
 * records must be read one after another.
 */
package com.siemens.semv.draft.emf;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 *  A streaming class for binary data input.
 */
public class EMFStream
{
   final File file;
   private FileInputStream fileStream = null;
   private MappedByteBuffer buffer = null;
   EMFRecord record = null;
   byte[] rawData;
   /**
    * Index, type and size of the last header read; reset() sets all three to -1.
    */
   int curRecordIndex, curRecordType, curRecordSize;

   public EMFStream(File file) throws IOException
   {
      this.file = file;
      // Opening maps the file at once, so an unreadable file fails here with an IOException.
      reset();
   }

   public void close()
   {
      try
      {
         if (fileStream != null)
         {
            fileStream.close();
         }
      } catch (IOException ignored)
      {
      }

      // Dropping the buffer makes the next reset() open and map the file again.
      buffer = null;
      fileStream = null;
   }

   public void reset() throws IOException
   {
      curRecordIndex = -1;
      curRecordType = -1;
      curRecordSize = -1;

      // An already mapped buffer is reused, so reset() only rewinds to offset 0 and costs no new
      // file open.
      if (buffer == null)
      {
         fileStream = new FileInputStream(file);
         FileChannel fc = fileStream.getChannel();
         // FileChannel.map throws for files larger than Integer.MAX_VALUE bytes, which also bounds
         // every int position used here.
         buffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
         buffer.order(ByteOrder.LITTLE_ENDIAN);
      }
      ((Buffer) buffer).position(0);
   }

   public int getPosition()
   {
      return buffer.position();
   }

   public void gotoPosition(int pos)
   {
      ((Buffer) buffer).position(pos);
   }

   public EMFRecord readRecord()
   {
      // Incremented before any check, so the first record gets id 0 and the index also advances on
      // calls that return null.
      curRecordIndex++;

      // A file that ends without its EOF record ends here, where no record header is left.
      if (buffer.remaining() < 8) return null;
      curRecordType = readDWORD();
      // The type and size are compared as signed ints, so a value of 0xFFFFFFFF stops reading.
      if (curRecordType == -1) return null;

      curRecordSize = readDWORD();
      if (curRecordSize == -1) return null;

      // The header has been read at this point, so the record body starts at the current position.
      record = createRecordFromType(curRecordIndex, curRecordType, curRecordSize);

      if (record != null)
         record.read(this);

      return record;
   }

   private EMFRecord createRecordFromType(int id, int type, int size)
   {
      // The type and size DWORDs (8 bytes) have been read already, so the record starts 8 bytes
      // back.
      int start = getPosition() - 8;
      EMF.RecordType recordType = EMF.RecordType.fromInt(type);
      // An out-of-range type returns null here, so readRecord returns null just as it does at the
      // end of the file.
      if (recordType == null)
      {
         return null;
      }
      switch (recordType)
      {
         case EMR_HEADER:
            return new EMRHeader(id, type, size, start);

         case EMR_MODIFYWORLDTRANSFORM:
            return new EMRMODIFYWORLDTRANSFORM(id, type, size, start);

         case EMR_SETWORLDTRANSFORM:
            return new EMRSETWORLDTRANSFORM(id, type, size, start);

         case EMR_POLYBEZIER:
         case EMR_POLYGON:
         case EMR_POLYLINE:
         case EMR_POLYBEZIERTO:
         case EMR_POLYLINETO:

         case EMR_POLYBEZIER16:
         case EMR_POLYGON16:
         case EMR_POLYLINE16:
         case EMR_POLYBEZIERTO16:
         case EMR_POLYLINETO16:
            return new EMRPOLYLINE(id, type, size, start);

         case EMR_POLYPOLYGON:
         case EMR_POLYPOLYLINE:

         case EMR_POLYPOLYLINE16:
         case EMR_POLYPOLYGON16:
            return new EMRPOLYPOLYLINE(id, type, size, start);

         case EMR_POLYDRAW:
         case EMR_POLYDRAW16:
            return new EMRPOLYDRAW(id, type, size, start);

         case EMR_RECTANGLE:
         case EMR_ELLIPSE:

         case EMR_INTERSECTCLIPRECT:
         case EMR_EXCLUDECLIPRECT:
            return new EMRRECT(id, type, size, start);

         case EMR_LINETO:
         case EMR_MOVETOEX:
            return new EMRPOINTL(id, type, size, start);

         case EMR_ARC:
         case EMR_ARCTO:
         case EMR_CHORD:
         case EMR_PIE:
            return new EMRARC(id, type, size, start);

         case EMR_ANGLEARC:
            return new EMRANGLEARC(id, type, size, start);

         case EMR_ROUNDRECT:
            return new EMRROUNDRECT(id, type, size, start);

         case EMR_SELECTCLIPPATH:
         case EMR_SETBKMODE:
         case EMR_SETMAPMODE:
         case EMR_SETLAYOUT:
         case EMR_SETPOLYFILLMODE:
         case EMR_SETROP2:
         case EMR_SETSTRETCHBLTMODE:
         case EMR_SETICMMODE:
         case EMR_SETTEXTALIGN:
         case EMR_RESTOREDC:
         case EMR_SETARCDIRECTION:
         case EMR_SETMAPPERFLAGS:
         case EMR_SETBKCOLOR:
         case EMR_SETTEXTCOLOR:
         case EMR_SELECTOBJECT:
         case EMR_DELETEOBJECT:
         case EMR_SELECTPALETTE:
         case EMR_SETCOLORSPACE:
         case EMR_DELETECOLORSPACE:
            return new EMRMODE(id, type, size, start);

         case EMR_CREATEPEN:
            return new EMRCREATEPEN(id, type, size, start);

         case EMR_EXTCREATEPEN:
            return new EMREXTCREATEPEN(id, type, size, start);

         case EMR_CREATEBRUSHINDIRECT:
            return new EMRCREATEBRUSHINDIRECT(id, type, size, start);

         case EMR_BITBLT:
         case EMR_STRETCHBLT:
         case EMR_MASKBLT:
         case EMR_PLGBLT:
         case EMR_SETDIBITSTODEVICE:
         case EMR_STRETCHDIBITS:
         case EMR_TRANSPARENTBLT:
            return new EMRBITMAP(id, type, size, start);

         // Every type with no special case, including known types such as EMR_EOF, becomes an
         // EMFRecordBasic.
         default:
            return new EMFRecordBasic(id, type, size, start);
      }
   }

   /**
    * Returns the number of bytes moved, which is n whenever the new position is within the buffer;
    * Buffer.position throws IllegalArgumentException for a position past the limit or below zero.
    */
   public int skipBytes(int n)
   {
      int pos = buffer.position();
      ((Buffer) buffer).position(pos + n);
      return buffer.position() - pos;
   }

   public byte readBYTE()
   {
      return buffer.get();
   }

   //region Reads
   //

   public void readBytes(byte[] bytes)
   {
      buffer.get(bytes);
   }

   public void readBytes(byte[] bytes, int offset, int count)
   {
      buffer.get(bytes, offset, count);
   }

   public int readSHORT()
   {
      return buffer.getShort();
   }

   /**
    * Masked to 16 bits so the value is unsigned: bytes FF FF read as 65535 here, but as -1 through
    * readSHORT.
    */
   public int readWORD()
   {
      return buffer.getShort() & 0xFFFF;
   }

   public int readUSHORT()
   {
      return buffer.getShort() & 0xFFFF;
   }

   public int readINT()
   {
      return buffer.getInt();
   }

   public int readUINT()
   {
      return buffer.getInt();
   }

   public int readDWORD()
   {
      return buffer.getInt();
   }

   /**
    * A COLORREF is stored with red in the low byte; this swaps red and blue and forces alpha to
    * 0xFF, giving an Android ARGB int. Example: 0x00112233 yields 0xFF332211.
    */
   public int readCOLORREF()
   {
      int color = buffer.getInt();
      return 0xFF000000 | (color & 0xFF) << 16 | (color & 0xFF0000) >> 16 | (color & 0xFF00);
   }

   public void readDWORDs(int[] data)
   {
      for (int i = 0; i < data.length; i++)
         data[i] = buffer.getInt();
   }

   public int readLONG()
   {
      return buffer.getInt();
   }

   public float readFLOAT()
   {
      return buffer.getFloat();
   }

   /**
    * Each LONG is converted to float, which is exact only for values up to 2^24 in magnitude.
    */
   public RectF readRECTL()
   {
      RectF r = new RectF();
      r.left = readLONG();
      r.top = readLONG();
      r.right = readLONG();
      r.bottom = readLONG();
      return r;
   }

   public PointF readPOINTL()
   {
      PointF c = new PointF();
      c.x = readLONG();
      c.y = readLONG();
      return c;
   }

   public void readPOINTLs(PointF[] a)
   {
      for (int i = 0; i < a.length; i++)
      {
         a[i] = readPOINTL();
      }
   }

   public PointF readPOINTS()
   {
      PointF p = new PointF();
      p.x = readSHORT();
      p.y = readSHORT();
      return p;
   }

   /**
    * Fills every slot of the array, so its length sets how many 4-byte points are read.
    */
   public void readPOINTSs(PointF[] a)
   {
      for (int i = 0; i < a.length; i++)
      {
         a[i] = readPOINTS();
      }
   }

   /**
    * Builds an Android Matrix with x' = m11*x + m21*y + dx and y' = m12*x + m22*y + dy. Example:
    * m11=2, m12=0, m21=0, m22=3, dx=10, dy=5 maps the point (1,1) to (12,8).
    */
   public Matrix readXFORM()
   {
      Matrix m = new Matrix();
      float m11 = readFLOAT();
      float m12 = readFLOAT();
      float m21 = readFLOAT();
      float m22 = readFLOAT();
      float dx = readFLOAT();
      float dy = readFLOAT();

      // The row-major order that setValues expects puts m21 in the first row and m12 in the
      // second, the transpose of the order in which they are read.
      float[] a =
         {
            m11, m21, dx,
            m12, m22, dy,
            0, 0, 1
         };
      m.setValues(a);

      return m;
   }

   //
   //endregion
}
