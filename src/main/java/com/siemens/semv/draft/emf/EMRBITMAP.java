/*
 * Turns the bitmap-carrying EMF records into a source rectangle in bitmap pixels, a destination
 * rectangle, a transform matrix, and either a decoded Bitmap or a filled path for a Canvas. read
 * picks the parser by record type. Each parser reads the fixed fields in stream order and fills
 * srcRect and dstRect, and all but the BITBLT one hand the embedded DIB to readBitmap, which wraps
 * it in a BMP file header in a temp file and decodes it. createReusableBitmap then round-trips
 * that Bitmap through a PNG temp file, and setBitmapPath deletes each temp file it replaces. draw
 * applies matrix, paints fill and bitmap, then applies the inverse.
 */
package com.siemens.semv.draft.emf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;

import com.siemens.semv.draft.DraftRenderer;
import com.siemens.semv.utils.Compat;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class EMRBITMAP extends EMFRecord {
    /**
     * Log Tag
     */
    private static final String TAG = "EMRBITMAP";
    
    /**
     * Source area in bitmap pixels, after the record's source transform; drawBitmap scales it into
     * dstRect.
     */
    private final Rect srcRect = new Rect();
    /**
     * Destination area in record coordinates. When an extent is mirrored it is moved to the
     * origin, and its offset and flip go into matrix instead.
     */
    private final RectF dstRect = new RectF();
    /**
     * Accumulates the mirror flips from calculateDestRect, or is replaced by the parallelogram
     * mapping of PLGBLT; draw concatenates it onto the canvas.
     */
    private final Matrix matrix = new Matrix();
    /**
     * Reused by draw to hold the inverse of matrix.
     */
    private final Matrix matrixInv = new Matrix();
	
    /**
     * The image at the given offset, null if error.
     */
	private Bitmap bitmap = null;
	
	/**
	 * Absolute path of the image at the given offset, null if error.
	 */
    private String bitmapPath = null;
	
    /**
     * The default bounds of this record.
     */
    private RectF bounds = null;
    
    /**
     * Set only through createFilledRect by the BITBLT raster operations. When fillColorUsed is
     * false, the colour set up by emfState.prepareFill stays on the paint, and a null fillXfermode
     * means the normal paint mode.
     */
    private boolean fillColorUsed = true;
    private int fillColor = Color.TRANSPARENT;
    private EmfPath fillPath = null;
    private Xfermode fillXfermode = null;
    
    public EMRBITMAP(int id, int type, int size, int start) {
        super(id, type, size, start);
        // Empty rectangles and an identity matrix (set(null) resets it) are what draw sees for a
        // record whose type read does not handle.
        srcRect.setEmpty();
        dstRect.setEmpty();
        matrix.set(null);
        bitmapPath = null;
     }
    
    /**
     * Cacheability is decided by the platform check in Compat, not by this record's content.
     */
    @Override public boolean isCacheable() {
        return Compat.canCachePictureWithBitmaps();
    }
    
    public Bitmap getBitmap() {
        return bitmap;
    }
    
    public String getBitmapPath() {
        return bitmapPath;
    }

    /**
     * Setting a different String reference, null included, deletes the file at the previous path,
     * so replacing or clearing the path also removes its temp file. The check is by reference, not
     * by equals.
     */
    public void setBitmapPath(String bitmapPath) {
        if(this.bitmapPath != null && this.bitmapPath != bitmapPath) {
            new File(this.bitmapPath).delete();
        }
        this.bitmapPath = bitmapPath;
    }

    public Matrix getMatrix() {
        return matrix;
    }
    
    public Rect getSrcRect() {
        return srcRect;
    }
    
    public RectF getDstRect() {
        return dstRect;
    }
    
    @Override public void read(EMFStream reader) {
        // A type with no case leaves bitmap null, and createReusableBitmap then returns at once.
        switch( type) {
            case EMR_STRETCHBLT:      readSTRETCHBLT(reader); break; 
            case EMR_MASKBLT:         readMASKBLT(reader); break;
            case EMR_PLGBLT:          readPLGBLT(reader); break;
            case EMR_STRETCHDIBITS:   readSTRETCHDIBITS(reader); break;
            case EMR_TRANSPARENTBLT:  readTRANSPARENTBLT(reader); break;
            case EMR_BITBLT:          readBITBLT(reader); break;
        }
        createReusableBitmap();     
    }
    
    /**
     * Formats config, mutability, alpha and size as one line, e.g. ARGB_8888 Mutable:0 Alpha:1
     * W:64 H:32.
     */
    private String getBitmapInfoString(Bitmap image) {
        return String.format("%s Mutable:%d Alpha:%d W:%d H:%d", image.getConfig().name(),
        		image.isMutable() ? 1 : 0,  image.hasAlpha() ? 1 : 0, image.getWidth(), image.getHeight());
    }

    /**
     * BITBLT is parsed without decoding its source bitmap. Every field is still read in order so
     * the stream stays aligned, and only the raster operation selects what draw paints.
     */
    private void readBITBLT(EMFStream reader) {
        bounds = reader.readRECTL();
        int cursorX = reader.readLONG();
        int cursorY = reader.readLONG();
        int cx = reader.readLONG();
        int cy = reader.readLONG();
        int rop = reader.readDWORD();
        int offSrcX = reader.readLONG();
        int offSrcY = reader.readLONG();
        Matrix bitmapTransform = reader.readXFORM();
        int backgroundColorSrc = reader.readDWORD();
        int usageSrc = reader.readDWORD();
        int offBmiSrc = reader.readDWORD();
        int cbBmiSrc = reader.readDWORD();
        int offBitsSrc = reader.readDWORD();
        int cbBitsSrc = reader.readDWORD();
        calculateSourceRect(srcRect, offSrcX, offSrcY, cx, cy, bitmapTransform);
        calculateDestRect(dstRect, cursorX, cursorY, cx, cy);
        
        // Only the raster operations that need no source bitmap are drawn
        switch (rop & 0xffffff) {
	        // rop is compared on its low 24 bits only. BLACKNESS and WHITENESS force their colour
	        // onto the paint, while PATCOPY and PATINVERT keep the brush colour from prepareFill;
	        // PATINVERT also draws with XOR.
	        case EMF.BLACKNESS: {
	            createFilledRect(dstRect, Color.BLACK, true);
	            break;
	        }
	        case EMF.PATINVERT: {
	            createFilledRect(dstRect, Color.TRANSPARENT, false);
	            fillXfermode = new PorterDuffXfermode(PorterDuff.Mode.XOR);
	            break;
	        }
	        case EMF.PATCOPY: {
	            createFilledRect(dstRect, Color.TRANSPARENT, false);
	            break;
	        }
	        case EMF.WHITENESS: {
	            createFilledRect(dstRect, Color.WHITE, true);
	            break;
	        }
	        // Any other operation leaves fillPath and bitmap null, so draw paints nothing for this
	        // record.
	        default: {
	            break;
	        }
        }
    }
   
    // PLGBLT
    private void readPLGBLT(EMFStream reader) {
        // The destination is a parallelogram given by three corners; the fourth follows from them.
        bounds = reader.readRECTL();
        PointF ulc = reader.readPOINTL();
        PointF urc = reader.readPOINTL();
        PointF llc = reader.readPOINTL();
        
        int offSrcX = reader.readLONG();
        int offSrcY = reader.readLONG();
        int cx = reader.readLONG();
        int cy = reader.readLONG();
        Matrix bitmapTransform = reader.readXFORM();
        int backgroundColorSrc = reader.readDWORD();
        int usageSrc = reader.readDWORD();
        int offBmiSrc = reader.readDWORD();
        int cbBmiSrc = reader.readDWORD();
        int offBitsSrc = reader.readDWORD();
        int cbBitsSrc = reader.readDWORD();
        int cxMask = reader.readLONG();
        int cyMask = reader.readLONG();
        // The five DWORDs after the mask extent are read and dropped.
        reader.readDWORD();
        reader.readDWORD();
        reader.readDWORD();
        reader.readDWORD();
        reader.readDWORD();
        calculateSourceRect(srcRect, offSrcX, offSrcY, cx, cy, bitmapTransform);
        // dstRect becomes a source-sized rectangle at the origin, e.g. 0,0 to 100,50 for a 100 by
        // 50 source.
        calculateDestRect(dstRect, 0, 0, srcRect.width(), srcRect.height());
        
        // setPolyToPoly replaces matrix with the affine map that sends that rectangle's top-left,
        // top-right and bottom-left corners to ulc, urc and llc. With ulc (10,10), urc (110,10)
        // and llc (10,60), it is a plain shift by 10,10.
        matrix.setPolyToPoly(new float[] { 
            dstRect.left,    dstRect.top,    
            dstRect.right,   dstRect.top,   
            dstRect.left,    dstRect.bottom,
        }, 0, new float[] { 
            ulc.x, ulc.y,  
            urc.x, urc.y, 
            llc.x, llc.y, 
        }   , 0, 3);
    
        readBitmap(reader, offBmiSrc, cbBmiSrc, offBitsSrc, cbBitsSrc, false);
    }
    
    /**
     * Unlike BITBLT, the source has its own size cxSrc by cySrc, so drawBitmap stretches srcRect
     * onto the cx by cy destination; rop is read but not applied.
     */
    public void readSTRETCHBLT(EMFStream reader) {
        bounds = reader.readRECTL();
        int cursorX = reader.readLONG();
        int cursorY = reader.readLONG();
        int cx = reader.readLONG();
        int cy = reader.readLONG();
        int rop = reader.readDWORD();
        int offSrcX = reader.readLONG();
        int offSrcY = reader.readLONG();
        Matrix bitmapTransform = reader.readXFORM();
        int backgroundColorSrc = reader.readDWORD();
        int usageSrc = reader.readDWORD();
        int offBmiSrc = reader.readDWORD();
        int cbBmiSrc = reader.readDWORD();
        int offBitsSrc = reader.readDWORD();
        int cbBitsSrc = reader.readDWORD();
        int cxSrc = reader.readLONG();
        int cySrc = reader.readLONG();
        calculateSourceRect(srcRect, offSrcX, offSrcY, cxSrc, cySrc, bitmapTransform);
        calculateDestRect(dstRect, cursorX, cursorY, cx, cy);
        readBitmap(reader, offBmiSrc, cbBmiSrc, offBitsSrc, cbBitsSrc, false);
    }

    /**
     * Field order differs from the other blits and there is no source transform, so srcRect is
     * taken from the offsets and size as they are.
     */
    public void readSTRETCHDIBITS(EMFStream reader) {
        bounds = reader.readRECTL();
        int xDest = reader.readLONG();
        int yDest = reader.readLONG();
        int offSrcX = reader.readLONG();
        int offSrcY = reader.readLONG();
        int cxSrc = reader.readLONG();
        int cySrc = reader.readLONG();
        int offBmiSrc = reader.readDWORD();
        int cbBmiSrc = reader.readDWORD();
        int offBitsSrc = reader.readDWORD();
        int cbBitsSrc = reader.readDWORD();
        int usageSrc = reader.readDWORD();
        int rop = reader.readDWORD();
        int cxDest = reader.readLONG();
        int cyDest = reader.readLONG();
        calculateSourceRect(srcRect, offSrcX, offSrcY, cxSrc, cySrc, null);
        calculateDestRect(dstRect, xDest, yDest, cxDest, cyDest);

        readBitmap(reader, offBmiSrc, cbBmiSrc, offBitsSrc, cbBitsSrc, false);
    }

    public void readTRANSPARENTBLT(EMFStream reader) {
        bounds = reader.readRECTL();
        int cursorX = reader.readLONG();
        int cursorY = reader.readLONG();
        int cx = reader.readLONG();
        int cy = reader.readLONG();
        // This colour sits where the other blits keep rop, and it marks the pixels to drop.
        int backgroundColorSrc = reader.readCOLORREF();
        int offSrcX = reader.readLONG();
        int offSrcY = reader.readLONG();
        Matrix bitmapTransform = reader.readXFORM();
        // The source background colour is read and dropped.
        reader.readDWORD();
        int usageSrc = reader.readDWORD();
        int offBmiSrc = reader.readDWORD();
        int cbBmiSrc = reader.readDWORD();
        int offBitsSrc = reader.readDWORD();
        int cbBitsSrc = reader.readDWORD();
        int cxSrc = reader.readLONG();
        int cySrc = reader.readLONG();
        calculateSourceRect(srcRect, offSrcX, offSrcY, cxSrc, cySrc, bitmapTransform);
        calculateDestRect(dstRect, cursorX, cursorY, cx, cy);
        // The bitmap is decoded mutable so that convertToTransparentBitmap can write pixels back.
        // That step runs before createReusableBitmap, so the PNG copy keeps the transparency.
        readBitmap(reader, offBmiSrc, cbBmiSrc, offBitsSrc, cbBitsSrc, true);
        convertToTransparentBitmap(backgroundColorSrc);
    }
    
    /**
     * Works row by row through a shared int buffer one row wide. Each pixel exactly equal to color
     * becomes fully transparent, and setHasAlpha makes the bitmap honour alpha. Nothing happens
     * when bitmap is null or no buffer is returned.
     */
    private void convertToTransparentBitmap(int color) {

        if(bitmap != null) {
            int[] pixels = DraftRenderer.getIntBuffer(bitmap.getWidth());
            
            if(pixels != null) {
                for(int y = 0; y < bitmap.getHeight(); y++) {
                    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);

                    for(int x = 0; x < bitmap.getWidth(); ++x) {
                        if(pixels[x] == color) {
                            pixels[x] = Color.TRANSPARENT;
                        }
                    }   
                    bitmap.setHasAlpha(true);
                    bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
                }
            }
        }
    }
    
    /**
     * Builds a clockwise rectangle path over dstRect with even-odd fill, and records the colour
     * and whether it overrides the paint.
     */
    public void createFilledRect(RectF rect, int color, boolean fillColorUsed) {
        this.fillColor = color;
        this.fillColorUsed = fillColorUsed;
        fillPath = new EmfPath();
        fillPath.addRect(dstRect, Path.Direction.CW);
        fillPath.setFillType(Path.FillType.EVEN_ODD);
    }
    
    /**
     * With a transform, the rectangle is mapped and rounded to whole pixels, e.g. x 0, y 0, 10 by
     * 20 scaled by 2 gives 0,0 to 20,40; without one it is used as given.
     */
    public void calculateSourceRect(Rect srcRect, int x, int y, int width, int height, Matrix bitmapTransform) {
        if(bitmapTransform != null) {
            RectF rectF = new RectF(x, y, x + width , y + height);
            bitmapTransform.mapRect(rectF);
            rectF.round(srcRect);
        } else {
            srcRect.set(x, y, x + width, y + height);
        }
    }

    /**
     * A negative extent mirrors the image. For x 100 and width -40, the edges swap to 60..100, two
     * translations and a scale by -1 are prepended to matrix, and dstRect becomes 0..40. A point u
     * in it then lands at 100 - u, so 0 maps to 100 and 40 to 60. The vertical case works the same
     * way on top and bottom.
     */
    private void calculateDestRect(RectF dstRect, int x, int y, int width, int height) {
        dstRect.set(x, y, x + width, y + height);
        if(dstRect.left > dstRect.right) {
            float left = dstRect.right;
            dstRect.right = dstRect.left;
            dstRect.left = left;
            matrix.preTranslate(dstRect.left, 0.0f);
            matrix.preTranslate(dstRect.width(), 0.0f);
            matrix.preScale(-1, 1);
            dstRect.right = dstRect.width();
            dstRect.left  = 0.0f;
        }
        
        if(dstRect.top > dstRect.bottom) {
            float top = dstRect.bottom;
            dstRect.bottom = dstRect.top;
            dstRect.top = top;
            matrix.preTranslate(0.0f, dstRect.top);
            matrix.preTranslate(0.0f, dstRect.height());
            matrix.preScale(1.0f, -1.0f);
            dstRect.bottom = dstRect.height();
            dstRect.top  = 0.0f;  
        }
    }
    
    public void readBitmap(EMFStream reader, int offBmi, int cbBmi, int offBits, int cbBits, boolean isMutable) {
        final int bufferSize = 4096;
        // The copy spans from the start of the info header to the end of the pixel bits, so any
        // gap between them is kept. With offBmi 80, offBits 120 and cbBits 400, that is 440 bytes,
        // a 454-byte file and pixels at 54, the 14-byte file header plus 40.
        int readableBmpLen = offBits + cbBits - offBmi; // number of bytes to read   
        int fhSize = readableBmpLen + 14;               // Size of BMP + BMP Header
        int fhOffset = fhSize - cbBits;                 // offset to the bits
        int read = 0;
        File file = null;
        gotoOffset(reader, offBmi);
        
        try {
            file = File.createTempFile("emf", ".bmp" );
            FileOutputStream fos = new FileOutputStream(file);
            DataOutputStream dos = new DataOutputStream(fos);
            // Write Bitmap Header, little-endian as the format lays it out
            dos.writeByte('B');
            dos.writeByte('M');
            // reverseBytes turns the big-endian order of DataOutputStream into that little-endian
            // layout.
            dos.writeInt(Integer.reverseBytes(fhSize));
            dos.writeShort(0);
            dos.writeShort(0);      
            dos.writeInt(Integer.reverseBytes(fhOffset));
            
            // Write Bitmap Info and Bitmap
            byte[] buffer = DraftRenderer.getByteBuffer(bufferSize);
            // Copies in chunks of at most 4096 bytes through a shared buffer, e.g. 440 bytes in
            // one pass, 5000 in two.
            while(readableBmpLen > 0) {
                    
                if(readableBmpLen > bufferSize) {
                    read = bufferSize;
                } else {
                    read = readableBmpLen;
                }

                reader.readBytes(buffer, 0, read);
                dos.write(buffer, 0, read);
                readableBmpLen -= read;
            }

            dos.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decoding keeps pixels 1:1 in ARGB_8888, and inMutable follows the caller.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inInputShareable = true;
            options.inPurgeable = true;     
            options.inSampleSize = 1;
            options.inScaled = false;
            options.inTempStorage = DraftRenderer.tempStorage;
            options.inMutable = isMutable;
            FileInputStream fis = new FileInputStream(file);  
            
            bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
            fis.close();
            
            // On success the temp file becomes this record's path and is kept. After a failed
            // decode or a swallowed IOException it is deleted below.
            if(bitmap != null) {
                setBitmapPath(file.getAbsolutePath());
                file = null;
            }

        } catch (IOException e) {
        }   
        
        if(file != null) {
            file.delete();
        }
    }
    
    private void readMASKBLT(EMFStream reader) {
        // Reads the same fixed fields as BITBLT, and the source size is taken equal to the
        // destination size cx by cy.
        bounds = reader.readRECTL();
        int cursorX = reader.readLONG();
        int cursorY = reader.readLONG();
        int cx = reader.readLONG();
        int cy = reader.readLONG();
        int rop = reader.readDWORD();
        int offSrcX = reader.readLONG();
        int offSrcY = reader.readLONG();
        Matrix bitmapTransform = reader.readXFORM();
        int backgroundColorSrc = reader.readDWORD();
        int usageSrc = reader.readDWORD();
        int offBmiSrc = reader.readDWORD();
        int cbBmiSrc = reader.readDWORD();
        int offBitsSrc = reader.readDWORD();
        int cbBitsSrc = reader.readDWORD();
        // The mask bitmap that follows is not used: the source bitmap is drawn as it is.
        calculateSourceRect(srcRect, offSrcX, offSrcY, cx, cy, bitmapTransform);
        calculateDestRect(dstRect, cursorX, cursorY, cx, cy);
        readBitmap(reader, offBmiSrc, cbBmiSrc, offBitsSrc, cbBitsSrc, false);
    }
    
    /**
     * Writes the bitmap to a temporary PNG file and decodes it again from there.
     */
    private void createReusableBitmap() {
        if(bitmap == null) {
            return;
        }
        
        BitmapFactory.Options options = new  BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inInputShareable  = true;
        options.inPurgeable = true; 
        options.inSampleSize = 1;
        options.inScaled = false;
        options.inMutable = false;
        options.inTempStorage = DraftRenderer.tempStorage;
        
        FileInputStream fis = null;
        FileOutputStream fos = null;
        Bitmap scaledBitmap = null;
        try {
            File file = File.createTempFile("bitmap", ".png");
            // Setting the PNG path first deletes the BMP temp file left by readBitmap.
            setBitmapPath(file.getAbsolutePath());
            fos = new FileOutputStream(file);
            boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos );
            fos.close();
            if(compressed) {
                fis = new FileInputStream(file);
                scaledBitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
            }
        } catch(Exception e) {
        }

        try {
            // fis is still null when compress failed or an exception came first; the resulting
            // close failure is swallowed too.
            fis.close();
        } catch(Exception e) {           
        }
        
        // On success the decoded, immutable copy replaces bitmap and the old one is recycled.
        // Otherwise the PNG path is cleared, which deletes that file, and the original bitmap
        // stays in use.
        if (scaledBitmap != null) {
            bitmap.recycle();
            bitmap = scaledBitmap;
        } else {
            setBitmapPath(null);
        }
    }

    /**
     * The canvas transform is restored by concatenating the inverse of matrix rather than by save
     * and restore.
     */
    public void draw(Canvas canvas, EmfState emfState) {
        Rect srcRect = getSrcRect();
        RectF dstRect = getDstRect();
        Matrix matrix = getMatrix();
        boolean invert = false;

        // An identity matrix is not applied, and the inverse step is then skipped.
        if(matrix != null && !matrix.isIdentity()) {
            canvas.concat(matrix);
            invert = true;
        }
                
        if(fillPath != null) {
            emfState.prepareFill();
            if(fillColorUsed) {
                emfState.paint.setColor(fillColor);
            }

            // The paint's xfermode is swapped for the fill's and put back afterwards, so later
            // records draw in their own mode; a null fillXfermode draws in normal mode.
            Xfermode xfermode = emfState.paint.getXfermode();
            emfState.paint.setXfermode(fillXfermode);
            canvas.drawPath(fillPath, emfState.paint);
            emfState.paint.setXfermode(xfermode);
        }

        if(bitmap != null) {
            // srcRect is scaled into dstRect with no paint.
            canvas.drawBitmap(bitmap, srcRect, dstRect, null);
        }

        if(invert) {
            matrix.invert(matrixInv);
            canvas.concat(matrixInv);
        }
    }
}
