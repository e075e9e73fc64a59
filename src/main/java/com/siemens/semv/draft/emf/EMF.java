/*
 * Holds the numeric codes of the enhanced metafile format as Java constants. The RecordType enum
 * maps record type numbers 1 to 122 to names. The int groups give mode, raster-operation,
 * stock-object, bitmap-compression, path-point, brush and pen values that record fields are
 * compared against. EMFStream and EMFRecord use RecordType.fromInt to turn the type DWORD of each
 * record header into an enum value, so the declaration order of the enum is part of that mapping.
 */
package com.siemens.semv.draft.emf;

/**
 *  A constants container class.
 */
@SuppressWarnings("unused")
final public class EMF
{
   //
   // Record Types
   //

   public enum RecordType
   {
      /**
       * The constants must stay in declaration order with no gaps: fromInt finds a value by its
       * position in values(), not by numVal, so constant N must sit at index N-1.
       */
      EMR_HEADER(1),
      EMR_POLYBEZIER(2),
      EMR_POLYGON(3),
      EMR_POLYLINE(4),
      EMR_POLYBEZIERTO(5),
      EMR_POLYLINETO(6),
      EMR_POLYPOLYLINE(7),
      EMR_POLYPOLYGON(8),
      EMR_SETWINDOWEXTEX(9),
      EMR_SETWINDOWORGEX(10),
      EMR_SETVIEWPORTEXTEX(11),
      EMR_SETVIEWPORTORGEX(12),
      EMR_SETBRUSHORGEX(13),
      EMR_EOF(14),
      EMR_SETPIXELV(15),
      EMR_SETMAPPERFLAGS(16),
      EMR_SETMAPMODE(17),
      EMR_SETBKMODE(18),
      EMR_SETPOLYFILLMODE(19),
      EMR_SETROP2(20),
      EMR_SETSTRETCHBLTMODE(21),
      EMR_SETTEXTALIGN(22),
      EMR_SETCOLORADJUSTMENT(23),
      EMR_SETTEXTCOLOR(24),
      EMR_SETBKCOLOR(25),
      EMR_OFFSETCLIPRGN(26),
      EMR_MOVETOEX(27),
      EMR_SETMETARGN(28),
      EMR_EXCLUDECLIPRECT(29),
      EMR_INTERSECTCLIPRECT(30),
      EMR_SCALEVIEWPORTEXTEX(31),
      EMR_SCALEWINDOWEXTEX(32),
      EMR_SAVEDC(33),
      EMR_RESTOREDC(34),
      EMR_SETWORLDTRANSFORM(35),
      EMR_MODIFYWORLDTRANSFORM(36),
      EMR_SELECTOBJECT(37),
      EMR_CREATEPEN(38),
      EMR_CREATEBRUSHINDIRECT(39),
      EMR_DELETEOBJECT(40),
      EMR_ANGLEARC(41),
      EMR_ELLIPSE(42),
      EMR_RECTANGLE(43),
      EMR_ROUNDRECT(44),
      EMR_ARC(45),
      EMR_CHORD(46),
      EMR_PIE(47),
      EMR_SELECTPALETTE(48),
      EMR_CREATEPALETTE(49),
      EMR_SETPALETTEENTRIES(50),
      EMR_RESIZEPALETTE(51),
      EMR_REALIZEPALETTE(52),
      EMR_EXTFLOODFILL(53),
      EMR_LINETO(54),
      EMR_ARCTO(55),
      EMR_POLYDRAW(56),
      EMR_SETARCDIRECTION(57),
      EMR_SETMITERLIMIT(58),
      EMR_BEGINPATH(59),
      EMR_ENDPATH(60),
      EMR_CLOSEFIGURE(61),
      EMR_FILLPATH(62),
      EMR_STROKEANDFILLPATH(63),
      EMR_STROKEPATH(64),
      EMR_FLATTENPATH(65),
      EMR_WIDENPATH(66),
      EMR_SELECTCLIPPATH(67),
      EMR_ABORTPATH(68),
      /**
       * EMR_UNKNOWN_1 and the EMR_RESERVED entries hold their slots so that every later constant
       * keeps the position one less than its number; removing one would shift every lookup after
       * it.
       */
      EMR_UNKNOWN_1(69),
      EMR_GDICOMMENT(70),
      EMR_FILLRGN(71),
      EMR_FRAMERGN(72),
      EMR_INVERTRGN(73),
      EMR_PAINTRGN(74),
      EMR_EXTSELECTCLIPRGN(75),
      EMR_BITBLT(76),
      EMR_STRETCHBLT(77),
      EMR_MASKBLT(78),
      EMR_PLGBLT(79),
      EMR_SETDIBITSTODEVICE(80),
      EMR_STRETCHDIBITS(81),
      EMR_EXTCREATEFONTINDIRECTW(82),
      EMR_EXTTEXTOUTA(83),
      EMR_EXTTEXTOUTW(84),
      EMR_POLYBEZIER16(85),
      EMR_POLYGON16(86),
      EMR_POLYLINE16(87),
      EMR_POLYBEZIERTO16(88),
      EMR_POLYLINETO16(89),
      EMR_POLYPOLYLINE16(90),
      EMR_POLYPOLYGON16(91),
      EMR_POLYDRAW16(92),
      EMR_CREATEMONOBRUSH(93),
      EMR_CREATEDIBPATTERNBRUSHPT(94),
      EMR_EXTCREATEPEN(95),
      EMR_POLYTEXTOUTA(96),
      EMR_POLYTEXTOUTW(97),
      EMR_SETICMMODE(98),
      EMR_CREATECOLORSPACE(99),
      EMR_SETCOLORSPACE(100),
      EMR_DELETECOLORSPACE(101),
      EMR_GLSRECORD(102),
      EMR_GLSBOUNDEDRECORD(103),
      EMR_PIXELFORMAT(104),
      EMR_RESERVED_105(105),
      EMR_RESERVED_106(106),
      EMR_RESERVED_107(107),
      EMR_RESERVED_108(108),
      EMR_RESERVED_109(109),
      EMR_RESERVED_110(110),
      EMR_COLORCORRECTPALETTE(111),
      EMR_SETICMPROFILEA(112),
      EMR_SETICMPROFILEW(113),
      EMR_ALPHABLEND(114),
      EMR_SETLAYOUT(115),
      EMR_TRANSPARENTBLT(116),
      EMR_RESERVED_117(117),
      EMR_GRADIENTFILL(118),
      EMR_RESERVED_119(119),
      EMR_RESERVED_120(120),
      EMR_COLORMATCHTOTARGETW(121),
      /**
       * The last number equals values().length, which is the upper bound fromInt checks against.
       */
      EMR_CREATECOLORSPACEW(122);

      /**
       * The number passed here is kept only for getNumVal(); lookups from a number go through the
       * array index instead.
       */
      private RecordType(int val)
      {
         this.numVal = val;
      }

      public int getNumVal()
      {
         return numVal;
      }

      /**
       * Gives the record type for a header type number, or null when the number is out of range.
       */
      public static RecordType fromInt(int value)
      {
         RecordType[] types = values();
         // For example, 0, a negative value, or 123 all return null, and EMFStream then returns
         // null from readRecord for that header.
         if (value < 1 || value > types.length)
         {
            return null;
         }
         // Worked example: fromInt(3) reads types[2], which is EMR_POLYGON, whose numVal is also
         // 3.
         return types[value - 1];
      }

      private int numVal;

   }

   //
   // EMRMODIFYWORLDTRANSFORM mode
   //
   public static final int MWT_IDENTITY = 1;
   /**
    * The world-transform modes run from 1 to 4 with no gaps.
    */
   public static final int MWT_LEFTMULTIPLY = 2;
   public static final int MWT_RIGHTMULTIPLY = 3;
   public static final int MWT_SET = 4;

   //
   // Raster Operation codes
   //
   public static final int BLACKNESS = 0x00000042;
   /**
    * Kept as full 32-bit values, the same width readDWORD returns, so a code read from a record
    * can be compared with == directly.
    */
   public static final int DSTINVERT = 0x00550009;
   public static final int MERGECOPY = 0x00c000ca;
   public static final int MERGEPAINT = 0x00bb0226;
   public static final int NOTSRCCOPY = 0x00330008;
   public static final int NOTSRCERASE = 0x001100a6;
   public static final int PATCOPY = 0x00f00021;
   public static final int PATINVERT = 0x005a0049;
   public static final int PATPAINT = 0x00fb0a09;
   public static final int SRCAND = 0x008800c6;
   public static final int SRCCOPY = 0x00cc0020;
   public static final int SRCERASE = 0x00440328;
   public static final int SRCINVERT = 0x00660046;
   public static final int SRCPAINT = 0x00ee0086;
   public static final int WHITENESS = 0x00ff0062;

   //
   // region flags
   //
   public static final int ALTERNATE = 1;
   /**
    * ALTERNATE is the even-odd fill rule and WINDING the nonzero rule; they give different results
    * only for shapes that overlap themselves or nest.
    */
   public static final int WINDING = 2;

   //
   // Region combine modes
   //
   public static final int RGN_AND = 1;
   /**
    * The combine modes are numbered 1 to 5 with no gaps.
    */
   public static final int RGN_OR = 2;
   public static final int RGN_XOR = 3;
   public static final int RGN_DIFF = 4;
   public static final int RGN_COPY = 5;

   //
   // Stock logical object/brush/pen types
   //
   public static final int ENHMETA_STOCK_OBJECT = 0x80000000;
   /**
    * ENHMETA_STOCK_OBJECT and WHITE_BRUSH share the value 0x80000000, the flag bit alone with
    * index 0. Every stock constant has that top bit set, so as Java ints they are negative, and (h
    * & ENHMETA_STOCK_OBJECT) != 0 tells a stock handle apart from an object table index.
    */
   public static final int WHITE_BRUSH = 0x80000000;
   public static final int LTGRAY_BRUSH = 0x80000001;
   public static final int GRAY_BRUSH = 0x80000002;
   public static final int DKGRAY_BRUSH = 0x80000003;
   public static final int BLACK_BRUSH = 0x80000004;
   public static final int NULL_BRUSH = 0x80000005;
   public static final int WHITE_PEN = 0x80000006;
   public static final int BLACK_PEN = 0x80000007;
   public static final int NULL_PEN = 0x80000008;
   /**
    * The jump from NULL_PEN (index 8) to DC_BRUSH (index 0x12) is filled by the font and palette
    * indices below, except index 9, which no constant here uses.
    */
   public static final int DC_BRUSH = 0x80000012;
   public static final int DC_PEN = 0x80000013;

   //
   // Stock logical font types
   //
   public static final int SYSTEM_FONT = 0x8000000D;
   /**
    * Listed out of numeric order, and DEFAULT_PALETTE, a palette and not a font, shares this
    * group; the indices run from 0x0A to 0x11.
    */
   public static final int DEFAULT_GUI_FONT = 0x80000011;
   public static final int SYSTEM_FIXED_FONT = 0x80000010;
   public static final int OEM_FIXED_FONT = 0x8000000A;
   public static final int ANSI_FIXED_FONT = 0x8000000B;
   public static final int ANSI_VAR_FONT = 0x8000000C;
   public static final int DEVICE_DEFAULT_FONT = 0x8000000E;
   public static final int DEFAULT_PALETTE = 0x8000000F;

   //
   // constants for the biCompression field
   //
   public static final int BI_RGB = 0x0000;
   /**
    * No constants exist for 6 to 10; the CMYK values start at 0x0B.
    */
   public static final int BI_RLE8 = 0x0001;
   public static final int BI_RLE4 = 0x0002;
   public static final int BI_BITFIELDS = 0x0003;
   public static final int BI_JPEG = 0x0004;
   public static final int BI_PNG = 0x0005;
   public static final int BI_CMYK = 0x000B;
   public static final int BI_CMYKRLE8 = 0x000C;
   public static final int BI_CMYKRLE4 = 0x000D;

   //
   // constants for the biBitCount field
   //
   public static final int BI_BITCOUNT_0 = 0x0000;
   /**
    * The suffix is a position, not a bit count: the values in decimal are 0, 1, 4, 8, 16, 24 and
    * 32, so BI_BITCOUNT_5 is 24 and BI_BITCOUNT_6 is 32.
    */
   public static final int BI_BITCOUNT_1 = 0x0001;
   public static final int BI_BITCOUNT_2 = 0x0004;
   public static final int BI_BITCOUNT_3 = 0x0008;
   public static final int BI_BITCOUNT_4 = 0x0010;
   public static final int BI_BITCOUNT_5 = 0x0018;
   public static final int BI_BITCOUNT_6 = 0x0020;

   //
   // Path types
   //
   public static final int PT_CLOSEFIGURE = 0x01;
   /**
    * PT_MOVETO (0x06) equals PT_LINETO | PT_BEZIERTO, so a point type cannot be tested one bit at
    * a time; mask off PT_CLOSEFIGURE first and compare the remainder as a whole.
    */
   public static final int PT_LINETO = 0x02;
   public static final int PT_BEZIERTO = 0x04;
   public static final int PT_MOVETO = 0x06;

   //
   // Brush Styles
   //
   public static final int BS_SOLID = 0;
   /**
    * Brush styles run from 0 to 9 with no gaps.
    */
   public static final int BS_NULL = 1;
   public static final int BS_HATCHED = 2;
   public static final int BS_PATTERN = 3;
   public static final int BS_INDEXED = 4;
   public static final int BS_DIBPATTERN = 5;
   public static final int BS_DIBPATTERNPT = 6;
   public static final int BS_PATTERN8X8 = 7;
   public static final int BS_DIBPATTERN8X8 = 8;
   public static final int BS_MONOPATTERN = 9;

   //
   // Pen Style Definitions
   //

   public static final int PS_SOLID = 0;
   public static final int PS_DASH = 1; //        -------
   public static final int PS_DOT = 2; //         .......
   public static final int PS_DASHDOT = 3; //     _._._._
   public static final int PS_DASHDOTDOT = 4; //  _.._.._
   public static final int PS_NULL = 5;
   public static final int PS_INSIDEFRAME = 6;
   public static final int PS_USERSTYLE = 7;
   public static final int PS_ALTERNATE = 8;
   /**
    * A pen style packs four fields, each read with its own mask. Example: 0x00012201 gives style
    * 0x1 (PS_DASH), end cap 0x200 (PS_ENDCAP_FLAT), join 0x2000 (PS_JOIN_MITER) and type 0x10000
    * (PS_GEOMETRIC).
    */
   public static final int PS_STYLE_MASK = 0x0000000F;

   /**
    * PS_ENDCAP_ROUND is 0, so a pen with a clear end-cap field gets round caps; check it with
    * (style & PS_ENDCAP_MASK) == PS_ENDCAP_ROUND, since a bit test against 0 is never true.
    */
   public static final int PS_ENDCAP_ROUND = 0x00000000;
   public static final int PS_ENDCAP_SQUARE = 0x00000100;
   public static final int PS_ENDCAP_FLAT = 0x00000200;
   public static final int PS_ENDCAP_MASK = 0x00000F00;

   /**
    * As with end caps, the round join is the zero value and is what a clear join field means.
    */
   public static final int PS_JOIN_ROUND = 0x00000000;
   public static final int PS_JOIN_BEVEL = 0x00001000;
   public static final int PS_JOIN_MITER = 0x00002000;
   public static final int PS_JOIN_MASK = 0x0000F000;

   /**
    * Cosmetic is the zero value, so any style without the 0x10000 bit counts as cosmetic.
    */
   public static final int PS_COSMETIC = 0x00000000;
   public static final int PS_GEOMETRIC = 0x00010000;
   public static final int PS_TYPE_MASK = 0x000F0000;

}
