/*
 * Decodes a 3D model stored as Base64 text inside an HTML document, inflates it into a temporary
 * file in the app cache, and parses that file into OpenGL vertex and index buffers, regions,
 * occurrences, styles and two index tables. `load` drives the first pass: it decodes to the temp
 * file once, then `loadFromStream` reads the file's sections in order through `readHeader`,
 * `readVbos`, `readRegions`, `readOccurrences`, `readFaceStyles`, `readRegionIndexes` and
 * `readChildIndexes`. `reload` reopens the same temp file, skips the header by the saved
 * `vboOffset`, and uploads only the VBO section again. Every multi-byte value in the file is
 * little-endian and is byte-swapped after `DataInputStream` reads it big-endian. The visibility
 * and selection methods work on the sorted `occurrences` array, and each change clears the cached
 * display range so that `getDisplayedRange` builds it again. GL calls made while reading need a
 * current GL context on the calling thread.
 */
package com.siemens.semv.doc;

import android.content.Context;
import android.opengl.GLES20;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Base64InputStream;
import android.util.TimingLogger;

import com.siemens.semv.SEMVApplication;
import com.siemens.semv.math.TBox;
import com.siemens.semv.math.TCamera;
import com.siemens.semv.utils.Error;
import com.siemens.semv.utils.Timer;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

//=============================================================================
//  CLASS:  SEVModel3d
/// This class maintains the information from the binary portion of an HTML
/// `SEV` document. It assumes that the current downloadable media is an `SEV`
/// file.
//=============================================================================

public class SEVModel3d {
    /**
     * Chunk size for every buffered read, and the capacity of the shared scratch array `data`.
     */
    private static final int LOAD_BUFFER_SIZE = 4096;
    private static final String TAG = "SEVModel3d";
    /**
     * Static scratch buffer shared by all instances and by `VertexBufferObject`. `readInts`,
     * `readVertices` and `readIndexes` each fill it in turn.
     */
    private static final byte[] data = new byte[LOAD_BUFFER_SIZE];

    /**
     * Cache file that holds the inflated model bytes. While it is set, `load` skips decoding and
     * `reload` can read from it.
     */
    private File temporaryFile = null;
    private int version = 0;
    private TCamera camera = null;
    /**
     * One entry per VBO in file order. `Region.getVboIndex` values refer to positions in this
     * array.
     */
    private VertexBufferObject[] vbos = null;
    private Region[] regions = null;
    private Occurrence[] occurrences = null;
    /**
     * Occurrences in file order. `Occurrence.getAltLODOccurrence` indexes into this array, so it
     * must keep that order even after `occurrences` is filtered and sorted.
     */
    private Occurrence[] unsortedOccurrences = null;
    private Style[] styles = null;
    private int[] regionIndexes = null;
    private int[] childIndexes = null;
    private float[] matrixModelView = null;
    private TBox range = null;
    /**
     * Section counts read by `readHeader`. The later `read*` methods use them to size their arrays
     * and loops, so the header must be read first.
     */
    private int nVbo = 0;
    private int nRgns = 0;
    private int nOccs = 0;
    private int nStyles = 0;
    private int nRgnInd = 0;
    private int nChlInd = 0;
    /**
     * Union of the visible occurrence ranges, built lazily by `getDisplayedRange`. Any method that
     * changes visibility resets it to null.
     */
    private TBox cachedDisplayRange = null;
    private TBox cachedDisplayRangeWithFuzz = null;
    /**
     * Byte offset of the VBO section in the temp file, set from the value `readHeader` returns. It
     * stays -1 until a header has been read.
     */
    private long vboOffset = -1;
    /**
     * Whether PMI occurrences count as shown. It affects `showAllOccurrences` and
     * `getNumHiddenOccurrences`, and `showAllPMIOccurrences` updates it.
     */
    private boolean showPMI;
    private boolean isLoaded = false;

    /**
     * Used for the power service that supplies the wake lock and for the cache directory that
     * holds the temp file.
     */
    Context context;
    //-------------------------------------------------------------------------
    //  METHOD:  SEVModel3d constructor
    //-------------------------------------------------------------------------

    public SEVModel3d(Context context, boolean showPMI) {
        // `clear` runs on a model that holds nothing yet, so here it only resets the counts and
        // requests a garbage collection.
        this.context = context;
        this.showPMI = showPMI;
        clear();
    }

    //-------------------------------------------------------------------------
    //  METHOD:  clear
    //-------------------------------------------------------------------------

    public void clear( ) {
        // Frees each VBO's GL buffer names before the array is dropped. Only
        // `VertexBufferObject.clear` releases GL-side memory; dropping the array alone does not.
        if (vbos != null)
            for (int i = 0; i < vbos.length; i++)
                if (vbos[i] != null)
                    vbos[i].clear();
        vbos = null;

        camera = null;
        regions = null;
        occurrences = unsortedOccurrences = null;
        styles = null;
        regionIndexes = childIndexes = null;
        matrixModelView = null;
        range = null;
        nVbo = nRgns = nOccs = nStyles = nRgnInd = nChlInd = 0;
        // `deleteOnExit` only marks the file for removal when the VM exits. Once the field is
        // nulled, the next `load` decodes the document into a new file.
        if (temporaryFile != null)
            temporaryFile.deleteOnExit();
        temporaryFile = null;
        System.gc();
    }

    //-------------------------------------------------------------------------
    //  METHOD:  finalize
    //-------------------------------------------------------------------------

    public void finalize( ) {
        // Same temp-file handling as in `clear`, run when the object is finalized.
        if (temporaryFile != null)
            temporaryFile.deleteOnExit();
        temporaryFile = null;
    }

    //-------------------------------------------------------------------------
    //  METHOD:  load
    /// Load from a document.
    /// \param   document SEVDocument
    /// \return  document status
    //-------------------------------------------------------------------------

    public int load(SEVDocument document) {
        // Stays `Error.Unknown` unless `loadFromStream` runs and returns a status. Decode failures
        // and an unreadable temp file therefore both report `Unknown`.
        int result = Error.Unknown;
        PowerManager powerManager = null;
        PowerManager.WakeLock wakelock = null;

        try {

            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The screen-dim wake lock is held for the whole decode and parse, and it is released
            // after the outer try whether or not an exception occurred.
            wakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Loading Model");
            wakelock.acquire();

            // A temp file kept from an earlier successful decode is reused, so a second `load`
            // only parses the file again.
            if (temporaryFile == null) {
                Timer t = Timer.create(TAG, "Decode and Decompress into Temp File");
                InflaterInputStream inflaterInputStream = null;
                Inflater inflater = null;
                DataInputStream dataInputStream = null;
                try {
                    // Gives the text that lies between the markers `var data = "` and `";`. A null
                    // result means the marker was not found: no temp file is made, and `load`
                    // returns `Error.Unknown`.
                    InputStream modelStream = document.getBoundedInputStream( "var data = \"", "\";", 0);
                    if (modelStream != null) {
                        Base64InputStream base64InputStream = new Base64InputStream( modelStream, Base64.DEFAULT);
                        // The decoded stream starts with a 12-byte header: two ints that are
                        // skipped, then the inflated length as a little-endian int.
                        // `DataInputStream` does no buffering of its own, so after these three
                        // reads the Base64 stream is positioned exactly at the compressed data.
                        dataInputStream = new DataInputStream(base64InputStream);

                        // Read extended header
                        dataInputStream.readInt();
                        dataInputStream.readInt();
                        int decompressedLength = Integer.reverseBytes(dataInputStream.readInt());

                        // `nowrap` set to true means raw deflate data, with no zlib header or
                        // checksum.
                        inflater = new Inflater(true);
                        // The input buffer is capped at the inflated length, so a model smaller
                        // than 4096 bytes gets a smaller buffer. A length of zero or less makes
                        // this constructor throw `IllegalArgumentException`. That exception skips
                        // the `IOException` handler and reaches the outer catch, so `load` returns
                        // `Error.Unknown` and leaves `isLoaded` false.
                        inflaterInputStream = new InflaterInputStream(base64InputStream, inflater, Math.min(LOAD_BUFFER_SIZE, decompressedLength));
                        byte[] buffer = new byte[LOAD_BUFFER_SIZE];
                        SEMVApplication.cleanCacheDir(true);
                        // The file name gets the prefix "Model" and the default ".tmp" suffix,
                        // because the suffix argument is null.
                        temporaryFile = File.createTempFile("Model", null, context.getCacheDir());
                        FileOutputStream file = new FileOutputStream(temporaryFile);
                        int n;
                        do {
                            // Copies until the inflater reports end of stream (-1). A read of 0
                            // bytes writes nothing and the loop continues.
                            n = inflaterInputStream.read(buffer, 0, LOAD_BUFFER_SIZE);
                            if (n > 0)
                                file.write(buffer, 0, n);
                        } while (n != -1);
                        file.close();
                    Timer.Log(t);
                        dataInputStream.close();
                        inflater.end();

                    }
                }
                catch (IOException ignored) {
                    ignored.printStackTrace();
                    // A partly written file is dropped, so the next load decodes again.
                    temporaryFile = null;
                }
            }

            // Also reached when decoding was skipped because an earlier call left a temp file.
            if (temporaryFile != null) {
                // Open temp file.
                Timer t = Timer.create(TAG, "Load from temp file");
                try {
                    FileInputStream fis = new FileInputStream(temporaryFile);
                    // Any exception thrown while opening or parsing is swallowed here, so `result`
                    // keeps `Error.Unknown`. Errors caught inside `loadFromStream` come back as
                    // their own status codes.
                    result = loadFromStream(new BufferedInputStream(fis, LOAD_BUFFER_SIZE));
                    fis.close();
                }
                catch (Exception ignored) {
                }
                Timer.Log(t);
            }

            // Set whenever the outer block completes, even if `result` is not `Error.Success`. It
            // tells callers that `load` has run, not that the parse succeeded.
            isLoaded = true;
        }
        catch (Exception ignored) {
        }
        if (wakelock != null)
            wakelock.release();
        return result;
    }

    //-------------------------------------------------------------------------
    //  METHOD:  reload
    //-------------------------------------------------------------------------

    public int reload(SEVDocument document) {
        // Returns `Error.Unknown` when there is no temp file or no VBO array, which is the case
        // before the first successful `load` or after `clear`.
        int result = Error.Unknown;
        PowerManager powerManager = null;
        PowerManager.WakeLock wakelock = null;

        try {
            powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakelock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Reloading Model");
            wakelock.acquire();

            Timer t = Timer.create(TAG, "Reload VBOs");
            // Regions, occurrences and styles are left as they are. Only the GL buffers are
            // rebuilt, using the `nVbo` value and VBO array kept from the last `load`.
            if (temporaryFile != null && vbos != null) {
                try {
                    FileInputStream fis = new FileInputStream(temporaryFile);
                    BufferedInputStream bis = new BufferedInputStream(fis, LOAD_BUFFER_SIZE);
                    DataInputStream dis = new DataInputStream(bis);
                    // Jumps past the header to the start of the VBO section. With the current
                    // `readHeader`, this skips 88 bytes.
                    dis.skip(vboOffset);
                    // Each `VertexBufferObject.readHeader` generates new GL buffer names, so the
                    // buffers from the last load are not reused here.
                    readVbos(dis);
                    dis.close();
                    result = Error.Success;
                }
                catch (OutOfMemoryError e) {
                    // Reached when `checkGlError` or `readVbos` signals failure. By then
                    // `readVbos` has already called `clear`, so the whole model is gone.
                    result = Error.OutOfMemory;
                }
                catch (FileNotFoundException ignored) {
                }
                catch (IOException e) {
                    result = Error.FileFormat;
                }
            }
            Timer.Log(t);
        }
        catch (Exception ignored) {
        }
        if (wakelock != null)
            wakelock.release();
        return result;
    }

    //-------------------------------------------------------------------------
    //  METHOD:  loadFromStream
    //-------------------------------------------------------------------------

    private int loadFromStream(InputStream inputStream) {
        try {
            DataInputStream in = new DataInputStream(inputStream);

            // The section readers must run in this order because they consume one sequential
            // stream: header, VBOs, regions, occurrences, face styles, region indexes, child
            // indexes. Each section's length comes only from the counts in the header.
            TimingLogger timer = new TimingLogger(TAG, "loadFromStream");
            long tm = System.currentTimeMillis();

            // Read File Header
            vboOffset = readHeader(in);

            // Read Vertex Buffer Objects
            readVbos(in);

            // Read Regions (must be read before occurrence data)
            readRegions(in);

            // Read Occurrences
            readOccurrences(in);

            // Read FaceStyle Data
            readFaceStyles(in);

            // Read Region Index Data
            readRegionIndexes(in);

            // Read Child Index Data
            readChildIndexes(in);

            // Hides PMI occurrences right after loading when the model was built with `showPMI`
            // false. The call sets `showPMI` false again.
            if (!showPMI) {
                showAllPMIOccurrences(false);
            }
        }
        catch (IOException e) {
            // Covers a truncated stream, which surfaces as `EOFException` from `readFully` or
            // `readInt`, and an occurrence count of zero or less, which `readOccurrences` rejects.
            return Error.FileFormat;
        }
        catch (OutOfMemoryError e) {
            // Drops everything read so far, and deletes any GL buffers made so far, so that no
            // half-built model stays reachable.
            clear();
            return Error.OutOfMemory;
        }
        catch (Exception ignored) {
            return Error.Unknown;
        }
        return Error.Success;
    }

    //-------------------------------------------------------------------------
    //  METHOD:  getRange
    /// Get the bounding box range of the model.
    /// \return TBox instance
    //-------------------------------------------------------------------------

    public TBox getRange() { return range; }


    //-------------------------------------------------------------------------
    //  METHOD:  getDisplayedRange
    //-------------------------------------------------------------------------

    public TBox getDisplayedRange(float fuzz)
    {
        // The `fuzz` argument only takes effect when the cache is built. Later calls return the
        // cached box whatever `fuzz` they pass, until a visibility change clears it.
        if (cachedDisplayRange == null) {
            Occurrence[] occurs = getOccurrences();
            // If there are no occurrences, nothing is cached and the method returns null.
            if (occurs != null) {
                TBox box = new TBox();
                for (int i = 0; i < occurs.length; i++) {
                    Occurrence oc = occurs[i];
                    // Occurrences without regions have nothing to draw, so their ranges are left
                    // out of the box.
                    if (oc != null && oc.isVisible() && oc.getRegionCount() > 0)
                        box.accumulate(oc.getRange());
                }
                box.expand(fuzz);
                cachedDisplayRange = box;
            }
        }
        return cachedDisplayRange;
    }

    //-------------------------------------------------------------------------
    //  METHOD:  clearDisplayedRange
    //-------------------------------------------------------------------------

    public void clearDisplayedRange() { cachedDisplayRange = null; }

    //-------------------------------------------------------------------------
    //  METHOD:  readHeader
    /// Read the <b>SEV Model</b> file header.
    /// It reads the version, counts, bounding box and camera settings. The
    /// endianness of the data is handled here.
    /// \param in DataInputStream instance
    /// \return count of data bytes read
    //-------------------------------------------------------------------------

    protected long readHeader(DataInputStream in)  throws IOException {
        // Reads 22 little-endian 32-bit values: 7 counts, 6 floats for the bounding box and 9
        // floats for the camera. That is 22 × 4 = 88 bytes, the offset returned below.
        version = Integer.reverseBytes(in.readInt());
        nVbo = Integer.reverseBytes(in.readInt());
        nRgns = Integer.reverseBytes(in.readInt());
        nOccs = Integer.reverseBytes(in.readInt());
        nStyles = Integer.reverseBytes(in.readInt());
        nRgnInd = Integer.reverseBytes(in.readInt());
        nChlInd = Integer.reverseBytes(in.readInt());

        TBox box = new TBox();
        box.low.x  = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        box.low.y  = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        box.low.z  = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        box.high.x = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        box.high.y = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        box.high.z = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        range = box;

        // Starts from `TCamera.iso()`, so any camera fields the file does not supply keep that
        // preset's values. Up, eye and target are then overwritten from the file.
        TCamera cam = TCamera.iso();
        cam.up.x     = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        cam.up.y     = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        cam.up.z     = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        cam.eye.x    = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        cam.eye.y    = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        cam.eye.z    = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        cam.target.x = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        cam.target.y = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        cam.target.z = Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
        camera = cam;
        // Fixed header size in bytes. `load` stores it as `vboOffset`, and `reload` skips that
        // many bytes, so this value must change with any change to the fields above.
        return 88;
    }

    //-------------------------------------------------------------------------
    //  METHOD:  readVbos
    /// Reads the Vertex Buffer Objects.
    /// \param in DataInputStream instance
    /// \return data bytes read
    //-------------------------------------------------------------------------
    protected long readVbos(DataInputStream in) throws IOException, OutOfMemoryError {
        long bytesRead = 0;
        // With a VBO count of zero or less, nothing is read and no bytes are consumed.
        if (nVbo > 0) {
            // An existing array of the right length is reused along with its `VertexBufferObject`
            // entries. This is what lets `reload` rebuild the buffers in place.
            if (vbos == null || vbos.length != nVbo)
                vbos = new VertexBufferObject[nVbo];
            if (vbos == null)
                throw new OutOfMemoryError();
            try {
                // Read VBO Headers
                for (int i = 0; i < vbos.length; i++) {
                    if (vbos[i] == null) {
                        vbos[i] = new VertexBufferObject();
                    }
                    if (vbos[i] == null)
                        throw new OutOfMemoryError();

                    bytesRead += vbos[i].readHeader(in);
                }

                // Read Vertex Data
                for (int i = 0; i < vbos.length; i++)
                    bytesRead += vbos[i].readVertices(in);

                // Read Index Data
                for (int i = 0; i < vbos.length; i++)
                    bytesRead += vbos[i].readIndexes(in);
            }
            catch (OutOfMemoryError e) {
                // Frees every VBO's GL buffers and the model data, then rethrows so that
                // `loadFromStream` or `reload` can report `Error.OutOfMemory`.
                clear();
                throw e;
            }
        }
        return bytesRead;
    }

    //-------------------------------------------------------------------------
    //  METHOD:  readRegions
    //-------------------------------------------------------------------------

    private boolean readRegions(DataInputStream in) throws IOException, OutOfMemoryError {
        // Each region record is 16 bytes. Existing `Region` objects are reused when the array
        // length is unchanged.
        if (nRgns > 0) {
            if (regions == null || regions.length != nRgns)
                regions = new Region[nRgns];
            if (regions == null)
                throw new OutOfMemoryError();
            for (int i = 0; i < regions.length; i++) {
                if (regions[i] == null)
                    regions[i] = new Region();
                regions[i].read(in);
            }
        }
        return true;
    }

    //-------------------------------------------------------------------------
    //  METHOD:  readOccurrences
    /// Read the Occurrence data into array \a occurrences.
    /// \a dis DataInputStream instance
    //-------------------------------------------------------------------------

    private boolean readOccurrences(DataInputStream dis) throws IOException, OutOfMemoryError {
        // A model must have at least one occurrence. A count of zero or less is treated as a
        // format error.
        if (nOccs <= 0)
            throw new IOException();

        // Always allocated fresh, so the `null` check below is always true and each entry gets a
        // new `Occurrence` bound to this model.
        unsortedOccurrences = new Occurrence[nOccs];
        for (int i = 0; i < unsortedOccurrences.length; i++) {
            if (unsortedOccurrences[i] == null)
                unsortedOccurrences[i] = new Occurrence(this);
            unsortedOccurrences[i].read(dis);
        }

        // Build the set of supressed (low-LOD) parts
        Set<Occurrence> suppressedOccurrences = new HashSet<Occurrence>();
        for (int i = 0; i < unsortedOccurrences.length; i++) {
            Occurrence occurrence = unsortedOccurrences[i].getAltLODOccurrence();
            if (occurrence != null)
                suppressedOccurrences.add(occurrence);
        }

        // Copy any non-supressed occurrences into the main array
        occurrences = new Occurrence[unsortedOccurrences.length - suppressedOccurrences.size()];
        for (int i = 0, j = 0; i < unsortedOccurrences.length; ++i) {
            if (!suppressedOccurrences.contains(unsortedOccurrences[i])) {
                occurrences[j] = unsortedOccurrences[i];
                ++j;
            }
        }

        // Sorts by descending `getVolume` (the bounding-box diagonal), so larger occurrences come
        // first in `occurrences`. Equal values compare as 0, and `Arrays.sort` keeps their file
        // order.
        Arrays.sort(occurrences, new Comparator<Occurrence>() {
            public int compare(Occurrence item, Occurrence other) {
                if (item.getVolume() == other.getVolume())
                    return 0;
                if (item.getVolume() < other.getVolume())
                    return 1;
                return -1;
            }
        });
        return true;
    }

    //-------------------------------------------------------------------------
    //  METHOD:  readFaceStyles
    //-------------------------------------------------------------------------

    private boolean readFaceStyles(DataInputStream in) throws IOException, OutOfMemoryError {
        // Each style record is 14 bytes: seven little-endian shorts. With a count of zero or less,
        // `styles` stays null.
        if (nStyles > 0) {
            styles = new Style[nStyles];
            for (int i = 0; i < styles.length; i++) {
                styles[i] = new Style();
                styles[i].read(in);
            }
        }
        return true;
    }

    //-------------------------------------------------------------------------
    //  METHOD:  readRegionIndexes
    //-------------------------------------------------------------------------

    private boolean readRegionIndexes(DataInputStream in) throws IOException, OutOfMemoryError {
        // With a count of zero or less, the array stays null and no bytes are read.
        if (nRgnInd > 0) {
            regionIndexes = new int[nRgnInd];
            readInts(in, regionIndexes);
        }
        return true;
    }

    //-------------------------------------------------------------------------
    //  METHOD:  readChildIndexes
    //-------------------------------------------------------------------------

    private boolean readChildIndexes(DataInputStream in) throws IOException, OutOfMemoryError {
        // Same pattern as `readRegionIndexes`, applied to the child index section.
        if (nChlInd > 0) {
            childIndexes = new int[nChlInd];
            readInts(in, childIndexes);
        }
        return true;
    }


    //-------------------------------------------------------------------------
    //  METHOD:  readInts
    //-------------------------------------------------------------------------

    private static boolean readInts(DataInputStream in, int[] values) throws IOException, OutOfMemoryError {
        // Reads in chunks of at most 1024 ints (4096 / 4) through the shared `data` buffer.
        // Example: 2500 ints are read as 1024, 1024 and 452.
        int nLeft = values.length;
        int index = 0;
        while (nLeft > 0) {
            int n = Math.min(nLeft, LOAD_BUFFER_SIZE / 4);
            in.readFully(data, 0, n*4);
            int j = 0;
            // Assembles each int from four little-endian bytes. The `& 0xFF` masks keep sign
            // extension from the signed bytes out of the higher bits.
            for (int i = 0; i < n; i++)
                values[index + i] = (data[j++] & 0xFF) | ((data[j++] & 0xFF)<<8) | ((data[j++] & 0xFF)<<16) | ((data[j++] & 0xFF)<<24);
            index += n;
            nLeft -= n;
        }
        return true;
    }

    //-------------------------------------------------------------------------
    /// --  Model Data Access
    //-------------------------------------------------------------------------

                                public Occurrence[] getOccurrences()         { return occurrences;           }
                                /**
                                 * The getters return the live arrays. Changing an element, such as
                                 * an occurrence's visibility, changes the model's own state.
                                 */
                                public Occurrence[] getUnsortedOccurrences() { return unsortedOccurrences;   }
                                public Region[] getRegions()                 { return regions;               }
                                public int[] getRegionIndexes()              { return regionIndexes;         }
                                public VertexBufferObject[] getVertexBufferObjects()
                                                                             { return vbos;                  }
                                public Style[] getStyles()                   { return styles;                }
                                public TCamera getCamera()                   { return camera;                }

    //-------------------------------------------------------------------------
    /// --  Model/Occurrence Selection
    //-------------------------------------------------------------------------

    public boolean isLoaded( ) { return isLoaded; }

    // Deselect all occurrences.
     public void deselectAllOccurrences() {
        // Entries are not null-checked here. `readOccurrences` fills every slot, so a loaded model
        // has no null elements.
        Occurrence[] occurs = getOccurrences();
        if (occurs != null) {
            for (int i = 0; i < occurs.length; i++)
                occurs[i].setSelected(false);
        }
        clearDisplayedRange();
    }
    // Make all non-PMI-bodies visible
    public void showAllOccurrences() {
        // PMI occurrences are made visible only while `showPMI` is true. Otherwise they keep their
        // current state.
        Occurrence[] occurs = getOccurrences();
        if (occurs != null) {
            for(int i = 0; i < occurs.length; i++) {
                Occurrence oo = occurs[i];
                if (oo != null && (showPMI || !oo.isPMI()))
                    oo.setVisible(true);
            }
        }
        clearDisplayedRange();
    }
    // Show only selected bodies.
     public void showOnlySelectedOccurrences() {
        // Scans for the first selected occurrence. If there is one, every occurrence's visibility
        // is set to its selection state and the scan stops. If none is selected, visibility does
        // not change.
        Occurrence[] occurs = getOccurrences();
        if (occurs != null) {
            for(int i = 0; i < occurs.length; i++) {
                Occurrence oo = occurs[i];
                if (oo != null && oo.isSelected()) {
                    for(int j = 0; j < occurs.length; j++) {
                        oo = occurs[j];
                        if (oo != null)
                            oo.setVisible(oo.isSelected());
                    }
                    break;
                }
            }
        }
        clearDisplayedRange();
    }
    // Hide all selected bodies
    public void hideAllSelectedOccurrences() {
        // `setVisible(false)` also hides each selected occurrence's low-LOD alternate.
        Occurrence[] occurs = getOccurrences();
        if (occurs != null) {
            for (int i = 0; i < occurs.length; i++) {
                Occurrence oo = occurs[i];
                if (oo != null && oo.isSelected())
                    oo.setVisible(false);
            }
        }
        clearDisplayedRange();
    }
    // Show or hide all PMI bodies
    public void showAllPMIOccurrences(boolean visible) {
        // Changes only PMI occurrences. Storing `visible` into `showPMI` keeps later calls to
        // `showAllOccurrences` and the hidden count consistent with this choice.
        Occurrence[] occurs = getOccurrences();
        if (occurs != null) {
            for(int i = 0; i < occurs.length; i++) {
                Occurrence oo = occurs[i];
                if (oo != null && oo.isPMI())
                    oo.setVisible(visible);
            }
        }
        showPMI = visible;
        clearDisplayedRange();
    }
    //  Make a list of selected bodies.
    public List<Occurrence> getSelectedOccurrences() {
        // Returns a new list on every call, so changing the list does not affect the model.
        List<Occurrence> list = new ArrayList<Occurrence>();

        Occurrence[] occurs = getOccurrences();
        if (occurs != null){
            for(int i = 0; i < occurs.length; i++){
                Occurrence oo = occurs[i];
                if (oo != null && oo.isSelected())
                    list.add(oo);
            }
        }
        return list;
    }

    //  Count hidden bodies excluding PMI.
    public int getNumHiddenOccurrences() {
        // Hidden PMI occurrences count only while `showPMI` is true. PMI that is hidden because
        // PMI display is off is not reported.
        int count = 0;
        Occurrence[] occurrences = getOccurrences();
        if (occurrences != null)
            for(int i = 0; i < occurrences.length; i++) {
                Occurrence occurrence = occurrences[i];
                if (occurrence != null && (showPMI || !occurrence.isPMI()) && !occurrence.isVisible())
                    count++;
            }
        return count;
    }

    // Count selected bodies, including PMI.
    public int getNumSelectedOccurrences(){
        int count = 0;
        Occurrence[] occurs = getOccurrences();
        if (occurs != null){
            for(int i = 0; i < occurs.length; i++){
                Occurrence oo = occurs[i];
                if (oo != null && oo.isSelected())
                    count++;
            }
        }
        return count;
    }

    // Count selected PMI bodies.
    public int getNumSelectedPMIOccurrences(){
        // Counts occurrences that are both selected and PMI. This is a subset of
        // `getNumSelectedOccurrences`.
        int count = 0;
        Occurrence[] occurs = getOccurrences();
        if (occurs != null){
            for(int i = 0; i < occurs.length; i++){
                Occurrence oo = occurs[i];
                if (oo != null && oo.isSelected() && oo.isPMI())
                    count++;
            }
        }
        return count;
    }

    // Deselect all PMI bodies.
    public void deselectAllPMIOccurrences() {
        // Only PMI entries are deselected. Each `setSelected(false)` also reaches that
        // occurrence's low-LOD alternate.
        Occurrence[] occurrences = getOccurrences();
        if (occurrences != null) {
            for (int i = 0; i < occurrences.length; i++)
                if (occurrences[i].isPMI())
                    occurrences[i].setSelected(false);
        }
        clearDisplayedRange();
    }

    public boolean isPMIShown() { return showPMI; }

    public void trimMemory() {
        // Drops the static staging buffers shared by all VBOs. The next `readVertices` or
        // `readIndexes` allocates them again, and the GL buffers already uploaded are not
        // affected.
        VertexBufferObject.clearNativeBuffers();
    }

    //=========================================================================
    //  CLASS:  VertexBufferObject
    /// Handles Vertex Buffer Object information.
    //=========================================================================

    public static class VertexBufferObject {
        /**
         * Size constants for the upload layout. A vertex holds 3 position floats followed by 3
         * normal floats, which is 6 floats per group.
         */
        public static final int BYTES_PER_SHORT = 2;
        public static final int BYTES_PER_FLOAT = 4;
        public static final int DATA_SIZE        = 3;
        public static final int FLOATS_PER_GROUP = 6;
        public static final int stride = 0;
        /**
         * Each vertex takes 15 bytes in the file: 12 for three little-endian floats and 3 for a
         * packed normal.
         */
        private static final int DATA_ENTRY_SIZE     = 15;
        /**
         * 4096 / 15 = 273 vertices per chunk, which is 4095 bytes and fits in `data`.
         */
        private static final int NUM_GROUPS = LOAD_BUFFER_SIZE  / DATA_ENTRY_SIZE;
        /**
         * Static staging arrays shared by all VBOs. The float array holds 273 × 6 = 1638 floats,
         * and the short array holds 2048 indexes per chunk.
         */
        private static final float floatArray[] = new float[NUM_GROUPS * FLOATS_PER_GROUP];
        private static final short shortArray[] =  new short [LOAD_BUFFER_SIZE / BYTES_PER_SHORT];
        /**
         * Direct buffers shared by all VBOs. Slot 0 stages both vertex and index data in turn.
         * This works because `glBufferData` copies the data into GL before the slot is filled
         * again.
         */
        private static ByteBuffer[] nativeBuffers;

        /**
         * Holds three times the vertex count, one entry per position component. `readVertices`
         * divides by `DATA_SIZE` to get the vertex count back.
         */
        private int numVertices = 0;
        private int numIndexes = 0;
        /**
         * GL buffer names: [0] is the vertex array buffer and [1] is the element array buffer. The
         * field is null before `readHeader` and after `clear`.
         */
        private int[] buffers = null;

        //---------------------------------------------------------------------
        /// --  Construction
        //---------------------------------------------------------------------

        //---------------------------------------------------------------------
        //  METHOD:  readHeader
        //---------------------------------------------------------------------

        public long readHeader(DataInputStream in)  throws IOException, OutOfMemoryError {
            // The vertex count is multiplied by `DATA_SIZE` as it is stored. The buffers are
            // generated here, so the GL names exist before `readVertices` and `readIndexes` upload
            // data.
            numVertices = Integer.reverseBytes(in.readInt()) * DATA_SIZE;
            numIndexes  = Integer.reverseBytes(in.readInt());
            generateBuffers();
            // Two little-endian ints, 8 bytes.
            return 8;
        }

        //---------------------------------------------------------------------
        //  METHOD:  readVertices
        //---------------------------------------------------------------------

        public long readVertices(DataInputStream in) throws IOException, OutOfMemoryError {
            // Bytes needed for the 6 floats of each vertex. Example: 100 vertices give
            // `numVertices` 300, so `n` = 300 × 2 × 4 = 2400 bytes, which is 100 × 6 × 4.
            int n = numVertices * 2 * BYTES_PER_FLOAT;
            ByteBuffer buffer = allocateNativeBuffer(0, n);
            FloatBuffer floatBuffer = buffer.asFloatBuffer();
            // Converts back to a vertex count. Each pass reads at most 273 records, and
            // `readFully` throws `EOFException` if the stream ends first.
            int nLeft = numVertices / DATA_SIZE;
            while (nLeft > 0) {
                int nn = Math.min(nLeft, NUM_GROUPS);
                in.readFully(data, 0, nn * DATA_ENTRY_SIZE);
                // Bytes 0 to 11 of each record are three little-endian floats for the position.
                // They go into the first three slots of the 6-float group.
                for (int i = 0, k = 0, j = 0; i < nn; i++, j += DATA_ENTRY_SIZE, k += FLOATS_PER_GROUP) {
                    // Vertex
                    floatArray[k  ] = Float.intBitsToFloat((data[j+ 0] & 0xFF) | ((data[j+ 1] & 0xFF)<<8) | ((data[j+ 2] & 0xFF)<<16) | ((data[j+ 3] & 0xFF)<<24));
                    floatArray[k+1] = Float.intBitsToFloat((data[j+ 4] & 0xFF) | ((data[j+ 5] & 0xFF)<<8) | ((data[j+ 6] & 0xFF)<<16) | ((data[j+ 7] & 0xFF)<<24));
                    floatArray[k+2] = Float.intBitsToFloat((data[j+ 8] & 0xFF) | ((data[j+ 9] & 0xFF)<<8) | ((data[j+10] & 0xFF)<<16) | ((data[j+11] & 0xFF)<<24));
                    // Normal, packed as two 12-bit spherical angles
                    int xyz =             (data[j+12] & 0xFF);
                    // The normal's 24 bits are split into two 12-bit angles. Byte 12 and the high
                    // nibble of byte 13 give θ, scaled from 0–4095 to 0–π. The low nibble of byte
                    // 13 and byte 14 give φ, scaled to 0–2π. Example: bytes FF, F0 give θ index
                    // 4095, so θ = π and the normal points along −z.
                    xyz = (xyz<<4) + ((data[j+13] & 0xF0)>>4);
                    double theta = xyz / 4095f * 3.1415927f;

                    double t = (float) Math.sin(theta);
                    xyz = (data[j+13] & 0x0F);
                    xyz = (xyz<<8) +  (data[j+14] & 0xFF);
                    double phi = xyz / 4095f * 6.2831855f;

                    // Converts the spherical angles to a unit vector: (sin θ cos φ, sin θ sin φ,
                    // cos θ).
                    floatArray[k+3] = (float)(t * Math.cos(phi));
                    floatArray[k+4] = (float)(t * Math.sin(phi));
                    floatArray[k+5] = (float) Math.cos(theta);
                }
                // `put` advances the buffer's position, so the chunks follow one another in vertex
                // order.
                floatBuffer.put(floatArray, 0, nn * FLOATS_PER_GROUP);
                nLeft -= nn;
            }
            ((Buffer) floatBuffer).position(0);
            // The position is reset to 0 before `glBufferData`, so the upload starts from the
            // first vertex. The buffer is unbound afterwards, so later GL calls do not write into
            // this VBO by accident.
            if (buffers != null) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffers[0]);
                checkGlError();
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, n, floatBuffer, GLES20.GL_STATIC_DRAW);
                checkGlError();
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
                checkGlError();
            }
            // Returns the bytes read from the stream, 15 per vertex. Example: 100 vertices give
            // 1500.
            return numVertices / DATA_SIZE * DATA_ENTRY_SIZE;
        }

        private void checkGlError() throws OutOfMemoryError {
            // Any pending GL error is treated as out of memory, including an error left by an
            // earlier GL call. This VBO's buffers and the shared staging buffers are freed before
            // the throw.
            if (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
                clear();
                clearNativeBuffers();
                System.gc();
                throw new OutOfMemoryError();
            }
        }

        /**
         * Always ends with two new names from `glGenBuffers`. Names held before are replaced
         * without a call to `glDeleteBuffers`.
         */
        private void generateBuffers() {
            if (buffers != null) {
                buffers = null;
            }

            if (buffers == null) {
                buffers = new int[2];
                GLES20.glGenBuffers( 2, buffers, 0 );
                checkGlError();
            }
        }

        //---------------------------------------------------------------------
        //  METHOD:  readIndexes
        //---------------------------------------------------------------------

        public long readIndexes(DataInputStream in) throws IOException, OutOfMemoryError {
            // Staging goes through shared slot 0, the same slot `readVertices` used. That is
            // possible because the vertex data was already copied by `glBufferData`.
            ShortBuffer shortBuffer = allocateNativeBuffer(0, numIndexes * BYTES_PER_SHORT).asShortBuffer();
           int nLeft = numIndexes;
           while (nLeft > 0) {
               // Chunks of at most 2048 indexes. Example: 5000 indexes are read as 2048, 2048 and
               // 904.
               int n = Math.min(nLeft, shortArray.length);
               in.readFully(data, 0, n * BYTES_PER_SHORT);
               // Each index is an unsigned 16-bit little-endian value. It is stored in a `short`,
               // so values above 32767 become negative in Java, but they keep the same bit pattern
               // that GL reads.
               for (int i = 0, j = 0; i < n; i++, j += 2)
                   shortArray[i] = (short) (((data[j] & 0xFF) | ((data[j+1] & 0xFF)<<8)) & 0xFFFF);
               shortBuffer.put(shortArray, 0, n);
               nLeft -= n;
           }

           // The element buffer is bound, filled and unbound the same way as the vertex buffer in
           // `readVertices`.
           if (buffers != null) {
               ((Buffer) shortBuffer).position(0);
               GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, buffers[1]);
               checkGlError();
               GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, numIndexes * BYTES_PER_SHORT, shortBuffer, GLES20.GL_STATIC_DRAW);
               checkGlError();
               GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
               checkGlError();
           }
           // Bytes consumed from the stream, 2 per index.
           return numIndexes * BYTES_PER_SHORT;
        }

        //---------------------------------------------------------------------
        //  METHOD:  getPositionBuffer
        //---------------------------------------------------------------------

        public int getPositionBuffer() {
            // Returns -1 when no GL buffers exist, before `readHeader` or after `clear`.
            return buffers != null ? buffers[0] : -1;
        }

        //---------------------------------------------------------------------
        //  METHOD:  getIndexBuffer
        //---------------------------------------------------------------------

        public int getIndexBuffer() {
            return buffers != null ? buffers[1] : -1;
        }

        //---------------------------------------------------------------------
        //  METHOD:  clear
        //---------------------------------------------------------------------

        public void clear( ) {
            if (buffers != null) {
                // Deletes both GL names. This must run on a thread with the GL context current, or
                // the names stay allocated in GL.
                GLES20.glDeleteBuffers(buffers.length, buffers, 0);
            }
            buffers = null;
        }

        public synchronized static void clearNativeBuffers( ) {
            // Only drops the references. The direct memory is released when the garbage collector
            // collects the buffers.
            nativeBuffers = null;
        }

        /**
         * A buffer is reused while its capacity is large enough, and replaced only when a larger
         * one is needed. It is returned with position 0, so callers write from the start.
         */
        private synchronized ByteBuffer allocateNativeBuffer(int index, int numBytes) {
            if (nativeBuffers == null)
                nativeBuffers = new ByteBuffer[2];

            ByteBuffer buffer = nativeBuffers[index];
            if (buffer == null || buffer.capacity() < numBytes) {
                // Make buffer size a multiple of 4K
                numBytes += 4096 - (numBytes % 4096);
                // Native byte order matches what GL expects from the float and short views made on
                // this buffer.
                nativeBuffers[index] = ByteBuffer.allocateDirect(numBytes).order(ByteOrder.nativeOrder());
            }
            ((Buffer) nativeBuffers[index]).position(0);
            return nativeBuffers[index];
        }
    }

    //=========================================================================
    //  CLASS:  Region
    /// The Region class stores information about a group of triangles that
    /// combine to define a region in the model.
    //=========================================================================
    public static class Region {
        private int vboIndex = 0;
        private int numElements = 0;
        private int elementOffset = 0;
        private short shader = 0;
        private short geometry = 0;

        public void read(DataInputStream in) throws IOException {
            // Record layout: three little-endian ints followed by two little-endian shorts, 16
            // bytes in all.
            vboIndex = Integer.reverseBytes(in.readInt());
            numElements = Integer.reverseBytes(in.readInt());
            elementOffset = Integer.reverseBytes(in.readInt());
            shader = Short.reverseBytes(in.readShort());
            geometry = Short.reverseBytes(in.readShort());
        }

        public int getVboIndex()                { return vboIndex; }
        /**
         * A geometry value of 1 means line segments with 2 indexes each. Any other value means
         * triangles with 3 each. Example: 10 elements give 20 or 30 indexes.
         */
        public int getElementCount()            { return geometry == 1 ? numElements * 2 : numElements * 3; }
        public int getMode()                    { return geometry == 1 ? GLES20.GL_LINES : GLES20.GL_TRIANGLES; }
        public int getShader()                  { return shader; }
        public int getElementOffset()           { return elementOffset; }
        /**
         * Returns the raw element count, which counts segments rather than triangles when the
         * geometry is lines.
         */
        public int getTriangleCount()           { return numElements; }
    }

    //=========================================================================
    //  CLASS:  Occurrence
    //=========================================================================
    public static class Occurrence {

        /**
         * Bit 0 of `occFlags` marks the occurrence hidden and bit 1 marks it as PMI. Bits 4 and 5
         * hold the body kind: 0x10 solid, 0x20 sheet, 0x30 wire, and 0 for none.
         */
        private static final int OCC_FLAG_NONE	    = 0x00;
        private static final int OCC_FLAG_IS_HIDDEN	= 0x01;
        private static final int OCC_FLAG_IS_PMI	= 0x02;
        private static final int OCC_FLAG_BODY_SOLID	= 0x10;
        private static final int OCC_FLAG_BODY_SHEET	= 0x20;
        private static final int OCC_FLAG_BODY_WIRE	= 0x30;
        private static final int OCC_FLAG_BODY_MASK   = 0x30;

        /**
         * Static scratch buffer shared by all occurrences. It only grows, to the longest name read
         * so far.
         */
        private static byte[] nameBuffer;

        private SEVModel3d model;
        private int numRgns = 0;
        private int rgnOffst = 0;
        private int occFlags = 0;
        /**
         * Stored from the file but not read elsewhere in this class.
         */
        private int prntOcc = 0;
        private int stylOvrd = 0;
        private int nmChldrn = 0;
        private int chldrnOffst = 0;
        String occName = null;
        /**
         * 4×4 matrix of 16 floats, filled by `read` from 12 stored floats.
         */
        private float[] mat = null;
        /**
         * Bounding box read from the file. It gives the sort volume and feeds `getDisplayedRange`.
         */
        private TBox range = null;

        //********************************************************************
        //* Index of the alternate low-LOD occurrence
        //********************************************************************
        private int altLowLODOccIndex = 0;

        //********************************************************************
        //* Select the body
        //********************************************************************
        private boolean selected = false;
        /**
         * Sort key for `readOccurrences`, set to the range's diagonal length in `read`.
         */
        private float volume = 0;

        //---------------------------------------------------------------------
        /// --  Construction
        //---------------------------------------------------------------------

        //---------------------------------------------------------------------
        //  METHOD:  Occurrence constructor
        //---------------------------------------------------------------------

        public Occurrence(SEVModel3d model) throws OutOfMemoryError {
            // `range` is allocated here and filled in place by `read`, so `getRange` always
            // returns the same `TBox` object.
            this.model = model;
            mat = new float[16];
            range = new TBox();
            if (mat == null)
                throw new OutOfMemoryError();
        }

        //---------------------------------------------------------------------
        /// --  Data Access
        //---------------------------------------------------------------------

        public TBox getRange( ) {
            return range;
        }

        //---------------------------------------------------------------------
        //  METHOD:  isVisible
        //---------------------------------------------------------------------

        public boolean isVisible( ) {
            // Visible means the hidden bit is clear. A newly read occurrence shows or hides
            // according to the flags in the file.
            return (occFlags & OCC_FLAG_IS_HIDDEN) == 0;
        }

        //---------------------------------------------------------------------
        //  METHOD:  setVisible
        //---------------------------------------------------------------------

        public boolean setVisible(boolean flag) {
            // Only the hidden bit changes. The PMI and body bits are kept.
            if (flag)
                occFlags &= ~OCC_FLAG_IS_HIDDEN;
            else
                occFlags |= OCC_FLAG_IS_HIDDEN;
            // The new state is passed on to the low-LOD alternate recursively. An alternate that
            // names its own alternate passes it on again.
            Occurrence altOcc = getAltLODOccurrence();
            if (altOcc != null) {
                altOcc.setVisible(flag);
            }
            return isVisible();
        }

        //---------------------------------------------------------------------
        //  METHOD:  isPMI
        //---------------------------------------------------------------------

        public boolean isPMI( ) {
            return (occFlags & OCC_FLAG_IS_PMI) != 0;
        }


        //---------------------------------------------------------------------
        //  METHOD:  hasBodyFlags
        //---------------------------------------------------------------------

        public boolean hasBodyFlags( ) {
            // True for any of the three body kinds, and false when bits 4 and 5 are both 0.
            return (occFlags & OCC_FLAG_BODY_MASK) != 0;
        }


        //---------------------------------------------------------------------
        //  METHOD:  isSolid
        //---------------------------------------------------------------------

        public boolean isSolid( ) {
            // Compares the whole two-bit field, so a wire (0x30) is not reported as solid, even
            // though it has the 0x10 bit set.
            return (occFlags & OCC_FLAG_BODY_MASK) == OCC_FLAG_BODY_SOLID;
        }


        //---------------------------------------------------------------------
        //  METHOD:  isSheet
        //---------------------------------------------------------------------

        public boolean isSheet( ) {
            return (occFlags & OCC_FLAG_BODY_MASK) == OCC_FLAG_BODY_SHEET;
        }


        //---------------------------------------------------------------------
        //  METHOD:  isWire
        //---------------------------------------------------------------------

        public boolean isWire( ) {
            return (occFlags & OCC_FLAG_BODY_MASK) == OCC_FLAG_BODY_WIRE;
        }


        //---------------------------------------------------------------------
        //  METHOD:  isSelected
        //---------------------------------------------------------------------

        public boolean isSelected( ) {
            return selected;
        }
        //---------------------------------------------------------------------
        //  METHOD:  setSelected
        //---------------------------------------------------------------------

        public boolean setSelected(boolean flag) {
            // Selection is stored only on the object, not in `occFlags`, and it is passed on to
            // the low-LOD alternate the same way `setVisible` does.
            selected = flag;
            Occurrence altOcc = getAltLODOccurrence();
            if (altOcc != null) {
                altOcc.setSelected(flag);
            }
            return isSelected();
        }
        //---------------------------------------------------------------------
        //  METHOD:  toggleSelected
        //---------------------------------------------------------------------

        public boolean toggleSelected( ) {
            // Returns the new selection state.
            return setSelected(!selected);
        }
        //---------------------------------------------------------------------
        /// --  Loading
        //---------------------------------------------------------------------

        //---------------------------------------------------------------------
        //  METHOD:  read
        //---------------------------------------------------------------------

        public void read(DataInputStream in) throws IOException, OutOfMemoryError {
            // Record layout: 4 ints, 12 floats, 3 ints, a name length short, the name bytes, 6
            // range floats and an alternate index int. That is 106 bytes plus the name length.
            numRgns = Integer.reverseBytes(in.readInt());
            rgnOffst = Integer.reverseBytes(in.readInt());
            occFlags = Integer.reverseBytes(in.readInt());
            prntOcc = Integer.reverseBytes(in.readInt());
            // Reads 3 floats into each group of 4 and writes 0 into slots 3, 7 and 11. Slot 15 is
            // then set to 1, so 12 stored floats make a 4×4 affine matrix.
            for (int i = 0; i < mat.length; i += 4) {
                mat[i  ] = Float.intBitsToFloat( Integer.reverseBytes(in.readInt()) );
                mat[i+1] = Float.intBitsToFloat( Integer.reverseBytes(in.readInt()) );
                mat[i+2] = Float.intBitsToFloat( Integer.reverseBytes(in.readInt()) );
                mat[i+3] = 0;
            }
            mat[mat.length-1] = 1;
            stylOvrd = Integer.reverseBytes(in.readInt());
            nmChldrn = Integer.reverseBytes(in.readInt());
            chldrnOffst = Integer.reverseBytes(in.readInt());

            short nameLen = Short.reverseBytes(in.readShort());
            // A negative length is read as an empty name, and no name bytes are consumed.
            if (nameLen < 0) nameLen = 0;
            if (nameBuffer == null || nameBuffer.length < nameLen) {
                nameBuffer = new byte[nameLen];
            }
            if (nameBuffer == null)
                throw new OutOfMemoryError();

            in.readFully( nameBuffer, 0, nameLen );
            // Decodes with the platform default charset. Only the first `nameLen` bytes are used,
            // because the shared buffer may be longer.
            occName = new String(nameBuffer, 0, nameLen);

            range.low.x  = Float.intBitsToFloat( Integer.reverseBytes(in.readInt()) );
            range.low.y  = Float.intBitsToFloat( Integer.reverseBytes(in.readInt()) );
            range.low.z  = Float.intBitsToFloat( Integer.reverseBytes(in.readInt()) );
            range.high.x = Float.intBitsToFloat( Integer.reverseBytes(in.readInt()) );
            range.high.y = Float.intBitsToFloat( Integer.reverseBytes(in.readInt()) );
            range.high.z = Float.intBitsToFloat( Integer.reverseBytes(in.readInt()) );

            // An index into `unsortedOccurrences`. A value of 0 means no alternate, which is why
            // occurrence 0 can never be an alternate.
            altLowLODOccIndex = Integer.reverseBytes(in.readInt());
            // Must come after the range fields are read, because the volume is derived from them.
            volume = range.getDiagonalLength();
        }

        //---------------------------------------------------------------------
        /// --  Data Access
        //---------------------------------------------------------------------

        //***********************************************************************
        //* Get the approximate "volume" for sorting purpose
        //***********************************************************************

        public float getVolume( ) {
            return volume;
        }
        //---------------------------------------------------------------------
        //  METHOD:  getRegionCount
        //---------------------------------------------------------------------

        public int getRegionCount( ) {
            return numRgns;
        }

        //---------------------------------------------------------------------
        //  METHOD:  getRegionOffset
        //---------------------------------------------------------------------

        public int getRegionOffset( ) {
            return rgnOffst;
        }

        //---------------------------------------------------------------------
        //  METHOD:  getStyleOverride
        //---------------------------------------------------------------------

        public int getStyleOverride( ) {
            return stylOvrd;
        }

        //---------------------------------------------------------------------
        //  METHOD:  getMatrix
        //---------------------------------------------------------------------
        public float[] getMatrix( ) {
            return mat;
        }

        public Occurrence  getAltLODOccurrence( ) {
            // Returns null for an index of 0 or less, for an index past the end of the unsorted
            // array, and before `readOccurrences` has filled that array.
            if (altLowLODOccIndex > 0) {
                Occurrence[] occurrences = model.getUnsortedOccurrences();
                if (occurrences != null && altLowLODOccIndex < occurrences.length)
                    return occurrences[altLowLODOccIndex];
            }
            return null;
        }
        public  String getName() {
            // Returns a new `String` equal to the stored name, or null if no name has been read.
            return occName != null ? new String(occName) : null;
        }
    }

    //-------------------------------------------------------------------------
    /// CLASS:  Style.
    //-------------------------------------------------------------------------

    public static class Style {
        /**
         * Index constants for the three colour components in `diffuse` and `specular`.
         */
        public static final int RED  = 0;
        public static final int GREEN = 1;
        public static final int BLUE = 2;

        public float[] diffuse = new float[3];
        public float opacity;
        public float[] specular = new float[3];

        public Style() throws OutOfMemoryError { }

        public void read(DataInputStream in) throws IOException {
            // Each component is a little-endian short divided by 255. For example, 255 gives 1.0
            // and 128 gives about 0.502.
            diffuse[0] = Short.reverseBytes(in.readShort())/255f;
            diffuse[1] = Short.reverseBytes(in.readShort())/255f;
            diffuse[2] = Short.reverseBytes(in.readShort())/255f;

            // Opacity uses the same scale as the colours, so 255 means fully opaque.
            opacity = Short.reverseBytes(in.readShort())/255f;

            specular[0] = Short.reverseBytes(in.readShort())/255f;
            specular[1] = Short.reverseBytes(in.readShort())/255f;
            specular[2] = Short.reverseBytes(in.readShort())/255f;
        }
    }
}

/// end CLASS:  SEVModel3d
