/*
 * Replays an EMF file onto an Android Picture so the sheet can be drawn later without parsing it
 * again. createPicture reads records in order from the stream. It either drops records that report
 * themselves non-cacheable or marks the picture non-cacheable, then hands each record to
 * processRecord. processRecord keeps GDI-style state: a live EmfState with colours, paint,
 * transform and clip flag; a stack of saved states that moves in step with canvas save levels; a
 * table of pen and brush records by handle; the current point; and the open and finished paths of
 * a path bracket. The header must be the first record, since it begins recording and resets this
 * state.
 */
package com.siemens.semv.draft;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.SparseArray;

import com.siemens.semv.doc.SEVSheetPicture;
import com.siemens.semv.draft.emf.EMF;
import com.siemens.semv.draft.emf.EMFRecord;
import com.siemens.semv.draft.emf.EMFStream;
import com.siemens.semv.draft.emf.EMRANGLEARC;
import com.siemens.semv.draft.emf.EMRARC;
import com.siemens.semv.draft.emf.EMRBITMAP;
import com.siemens.semv.draft.emf.EMRCREATEBRUSHINDIRECT;
import com.siemens.semv.draft.emf.EMRCREATEPEN;
import com.siemens.semv.draft.emf.EMREXTCREATEPEN;
import com.siemens.semv.draft.emf.EMRHeader;
import com.siemens.semv.draft.emf.EMRMODE;
import com.siemens.semv.draft.emf.EMRMODIFYWORLDTRANSFORM;
import com.siemens.semv.draft.emf.EMRPOINTL;
import com.siemens.semv.draft.emf.EMRPOLYDRAW;
import com.siemens.semv.draft.emf.EMRPOLYLINE;
import com.siemens.semv.draft.emf.EMRPOLYPOLYLINE;
import com.siemens.semv.draft.emf.EMRRECT;
import com.siemens.semv.draft.emf.EMRROUNDRECT;
import com.siemens.semv.draft.emf.EMRSETWORLDTRANSFORM;
import com.siemens.semv.draft.emf.EmfPath;
import com.siemens.semv.draft.emf.EmfState;
import com.siemens.semv.draft.emf.GdiHandle;
import com.siemens.semv.utils.Error;
import com.siemens.semv.utils.Timer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class DraftRenderer {

	private static final String TAG = "DraftRenderer";
	/**
	 * When true, records that report themselves non-cacheable are skipped and the picture is
	 * marked incomplete. When false they are drawn and the picture is marked non-cacheable
	 * instead.
	 */
	boolean createCacheablePic = true;
	List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	/**
	 * Holds the cache path of each bitmap record that reported one, in drawing order, and is
	 * handed to the picture at the end of createPicture.
	 */
	List<String> cacheFiles = new ArrayList<String>();
	/**
	 * Set from the header record; its width and height, truncated to int, size the recording
	 * canvas.
	 */
	RectF bounds;
	/**
	 * The position that freestanding shapes start from; MOVETOEX sets it, and so does any shape
	 * whose path reports that it moves it.
	 */
	PointF currentPoint;
	/**
	 * Result of the last createPicture run: Unknown while it runs, Success after a full pass, or
	 * the code matching the failure that was caught.
	 */
	int error;
	
	public static final byte[] tempStorage = new byte[16384];
	public static byte[] tempBytes;
	public static int[] tempInts;
	private final RectF tmpRect = new RectF();
	
	/**
	 * Rounds len up past the next multiple of 4096 and reuses the shared array when it is already
	 * that large. For len 5000, 5000 % 4096 is 904 and sz is 5000 + 3192 = 8192; an exact multiple
	 * such as 4096 also gives 8192. Returns null if allocation runs out of memory; a reused array
	 * is not cleared and may be longer than asked.
	 */
	public static byte[] getByteBuffer(int len)
	{
		try {
			int sz = (len % 4096);
			sz = len + (4096 - sz); 
			if ((tempBytes == null) || (tempBytes.length < sz)){
				tempBytes = new byte[sz];
			}
		} catch (OutOfMemoryError e) {
			tempBytes = null;
		}
		return tempBytes;
	}
	/**
	 * Same scheme in steps of 1024 ints: len 1500 gives 1500 + (1024 - 476) = 2048.
	 */
	public static int[] getIntBuffer(int len)
	{
		try {
			int sz = (len % 1024);
			sz = len + (1024 - sz); 
			if ((tempInts == null) || (tempInts.length < sz)){
				tempInts = new int[sz];
			}
		} catch (OutOfMemoryError e) {
			tempInts = null;
		}
		return tempInts;
	}

	/**
	 * Drops both shared buffers so the next request allocates afresh; createPicture calls it when
	 * it finishes.
	 */
	public static void clearTempBuffers()
	{
		tempBytes = null;
		tempInts = null;
	}
	/**
	 * Attributes in effect for drawing; saveState pushes it and carries on with a clone, so later
	 * changes go to the copy rather than the saved entry.
	 */
	EmfState currentState = null;
	/**
	 * One entry per canvas save made by saveState; saveState, restoreState and clearClip keep the
	 * canvas save count one above its size.
	 */
	Stack<EmfState> stateStack = new Stack<EmfState>();
	/**
	 * Reusable path, rewound for each freestanding shape and for each new path bracket.
	 */
	EmfPath memoryPath = null;
	/**
	 * Path open between BEGINPATH and ENDPATH; while it is set, shapes are appended to it instead
	 * of being drawn.
	 */
	EmfPath creatingPath = null;
	/**
	 * Path closed by ENDPATH, waiting for a fill, stroke or clip record to use it.
	 */
	EmfPath finishedPath = null;
	/**
	 * Pen and brush creation records keyed by handle index, looked up when SELECTOBJECT picks a
	 * non-stock object.
	 */
	SparseArray<EMFRecord> handles = new SparseArray<EMFRecord>();
	
	File file;
	private EMFStream emfStream;
	public DraftRenderer(File file, boolean createCacheablePic) {
		super();
		this.file = file;
		this.createCacheablePic = createCacheablePic;
	}
	/**
	 * Creates the stream on first use and rewinds it on every call, so each run reads the file
	 * from the start.
	 */
	EMFStream getStream() throws IOException
	{
		if (emfStream == null) {
			emfStream = new EMFStream(file);
		}
		emfStream.reset();
		return emfStream;
	}

	public List<Bitmap> getBitmaps()
	{
		return bitmaps.size() > 0 ? bitmaps : null;
	}
	
	public List<String> getCacheFiles()
	{
		return cacheFiles.size() > 0 ? cacheFiles : null;
	}
	/**
	 * The first record must be the header: it sizes the canvas and resets state through
	 * processRecord, and without it the canvas stays null. Failures are caught and stored in error
	 * rather than thrown. The picture is returned in every case, together with the cache files
	 * gathered so far.
	 */
	public SEVSheetPicture createPicture() 
	{
		error = Error.Unknown;
		Timer tRun = Timer.create(TAG, "createPicture");
		SEVSheetPicture spic = new SEVSheetPicture();
		
		Picture pic = spic.getPicture();
		stop = false;
		try {
			EMFStream stream = getStream();
			Canvas canvas = null;
			EMFRecord rec = stream.readRecord();
			if (rec != null) {
				if (rec.getType() == EMF.RecordType.EMR_HEADER) {
					bounds = ((EMRHeader) rec).getBounds();
					canvas = pic.beginRecording((int) bounds.width(), (int) bounds.height());
					processRecord(rec, canvas);
				}
				while (rec != null) {
					// Seeks to the end of the previous record, so bytes it did not read are
					// skipped and each read starts on a record boundary.
					stream.gotoPosition(rec.getEndPos());
					rec = stream.readRecord();
					if (rec == null) {
						break;
					}
					// When cacheable output is wanted the record is dropped and the picture
					// flagged incomplete; otherwise the record is drawn and the picture flagged as
					// not cacheable.
					if (!rec.isCacheable()) {
						if (createCacheablePic) {
							spic.setComplete(false);
							continue;
						}
						spic.setCacheable(false);
					}
					processRecord(rec, canvas);
					if (rec.getType() == EMF.RecordType.EMR_EOF) {
						break;
					}
					if (stop) {
						break;
					}
				}
			}
			stream.close();
			pic.endRecording();
			error = Error.Success;
		} catch (FileNotFoundException e) {
			error = Error.Unknown;
		} catch (IOException e) {
			error = Error.FileFormat;
		} catch (OutOfMemoryError e) {
			error = Error.OutOfMemory;
		}
		// Called again outside the try, so recording is also ended after a caught failure.
		pic.endRecording();
		
		spic.setBitmaps(getBitmaps());
		spic.setCacheFiles(getCacheFiles());
		
		clearTempBuffers();
		System.gc();
		Timer.Log(tRun);
	
		return spic;
	}

	void debugIt(EMFRecord rec, Canvas canvas)
	{
	}
	/**
	 * Applies one record to the canvas and to the renderer's state; record kinds not listed in the
	 * switch are ignored.
	 */
	void processRecord(EMFRecord rec, Canvas canvas) throws IOException {
		switch (rec.getType()) {
		// Starts from an empty handle table and state stack, with a fresh state at the origin. It
		// then saves once, so the base canvas level keeps the header's state.
		case EMR_HEADER:
			handles.clear();
			stateStack.clear();
			currentState = new EmfState();
			currentPoint = new PointF(0, 0);
			saveState(canvas);
			break;
		case EMR_POLYGON:
		case EMR_POLYLINE:
		case EMR_POLYBEZIER:
		case EMR_POLYGON16:
		case EMR_POLYLINE16:
		case EMR_POLYBEZIER16:
		case EMR_LINETO:
		case EMR_POLYBEZIERTO:
		case EMR_POLYLINETO:
		case EMR_POLYBEZIERTO16:
		case EMR_POLYLINETO16:
		case EMR_POLYDRAW:
		case EMR_POLYDRAW16:
		case EMR_POLYPOLYGON:
		case EMR_POLYPOLYLINE:
		case EMR_POLYPOLYGON16:
		case EMR_POLYPOLYLINE16:
		case EMR_ANGLEARC:
		case EMR_ARC:
		case EMR_ARCTO:
		case EMR_CHORD:
		case EMR_ELLIPSE:
		case EMR_PIE:
		case EMR_RECTANGLE:
		case EMR_ROUNDRECT:
			{
				// Outside a path bracket, the shape is built in the rewound shared path starting
				// at the current point and drawn at once. Inside a bracket, it is appended to the
				// open path and drawn only when a fill or stroke record arrives.
				EmfPath path = creatingPath;
				if (path == null) {
					if (memoryPath == null) {
						memoryPath = new EmfPath();
					} else {
						memoryPath.rewind();
					}
					path = memoryPath;
					path.moveTo(currentPoint.x, currentPoint.y);
				}
				switch(rec.getType()){
				case EMR_POLYGON:
				case EMR_POLYLINE:
				case EMR_POLYBEZIER:
				case EMR_POLYGON16:
				case EMR_POLYLINE16:
				case EMR_POLYBEZIER16:
				case EMR_POLYBEZIERTO:
				case EMR_POLYLINETO:
				case EMR_POLYBEZIERTO16:
				case EMR_POLYLINETO16:
					path.addRecord((EMRPOLYLINE)rec);
					break;
				case EMR_LINETO:
					path.lineTo(((EMRPOINTL) rec).getPoint().x, ((EMRPOINTL) rec).getPoint().y);
					break;
				case EMR_POLYPOLYGON:
				case EMR_POLYPOLYLINE:
				case EMR_POLYPOLYGON16:
				case EMR_POLYPOLYLINE16:
					path.addRecord((EMRPOLYPOLYLINE)rec);
					break;
				case EMR_ELLIPSE:
				case EMR_RECTANGLE:
					path.addRecord((EMRRECT)rec);
					break;
				case EMR_ROUNDRECT:
					path.addRecord((EMRROUNDRECT)rec);
					break;
				case EMR_POLYDRAW:
				case EMR_POLYDRAW16:
					path.addRecord((EMRPOLYDRAW)rec);
					break;
				case EMR_ARC:
				case EMR_CHORD:
				case EMR_PIE:
				case EMR_ARCTO:
					// Arcs use the direction last set by SETARCDIRECTION, which maps mode 1 to
					// counter-clockwise and any other mode to clockwise.
					path.addRecord((EMRARC)rec, currentState.arcDir);
					break;
				case EMR_ANGLEARC:
					path.addRecord((EMRANGLEARC)rec);
					break;
				}

				if (creatingPath == null) {
					path.draw(canvas, this.currentState);
				}
				if (path.updatesCurrentPoint()) {
					// A copy, since the path's own point is reset when the path is reused.
					currentPoint = new PointF(path.getLastPoint().x, path.getLastPoint().y);
				}
			}
			break;
		case EMR_CREATEPEN:
		case EMR_EXTCREATEPEN:
		case EMR_CREATEBRUSHINDIRECT:
			// Creating an object only records it; its settings reach the state when SELECTOBJECT
			// picks its handle. A later creation with the same handle replaces the entry.
			handles.put(((GdiHandle) rec).getHandle(), rec);
			break;
		case EMR_CLOSEFIGURE:
			{
				EmfPath path = creatingPath;
				// Outside a bracket there is no open figure, so the record does nothing.
				if (path != null) {
					path.close();
				}
			}
			break;
		case EMR_SAVEDC:
			saveState(canvas);
			break;
		case EMR_RESTOREDC:
			// EMF gives a negative relative count, and its absolute value is the number of levels
			// to pop, so -1 undoes the last save. A positive value is also taken as a count.
			restoreState(Math.abs(((EMRMODE)rec).getMode()), canvas);
			break;
		case EMR_EXCLUDECLIPRECT:
			canvas.clipRect(((EMRRECT)rec).getRect(), Region.Op.DIFFERENCE);
			// The flag tells clearClip which saved levels it has to unwind to drop clipping.
			currentState.clipped = true;
			break;
		case EMR_INTERSECTCLIPRECT:
			canvas.clipRect(((EMRRECT)rec).getRect());
			currentState.clipped = true;
			break;
		case EMR_SETARCDIRECTION:
			currentState.arcDir = ((EMRMODE)rec).getMode() == 1? Path.Direction.CCW: Path.Direction.CW;
			break;
		case EMR_SETPOLYFILLMODE:
			// Used only when a clip path is selected, where ALTERNATE picks even-odd filling and
			// any other mode picks winding.
			currentState.fillType = ((EMRMODE)rec).getMode();
			break;
		case EMR_BEGINPATH:
			// A BEGINPATH while a bracket is already open keeps the open path and its contents.
			if (creatingPath == null) {
				if (memoryPath == null) {
					memoryPath = new EmfPath();
				} else {
					memoryPath.rewind();
				}
				creatingPath = memoryPath;
			}
			break;
		case EMR_FILLPATH:
			// Each of the three paint records uses the finished path once and then clears it; an
			// absent or empty path paints nothing.
			if ((finishedPath != null) && (!finishedPath.isEmpty())) {
				finishedPath.draw(canvas, currentState, Paint.Style.FILL);
			}
			finishedPath = null;
			break;
		case EMR_STROKEANDFILLPATH:
			if ((finishedPath != null) && (!finishedPath.isEmpty())) {
				finishedPath.draw(canvas, currentState, Paint.Style.FILL_AND_STROKE);
			}
			finishedPath = null;
			break;
		case EMR_STROKEPATH:
			if ((finishedPath != null) && (!finishedPath.isEmpty())) {
				finishedPath.draw(canvas, currentState, Paint.Style.STROKE);
			}
			finishedPath = null;
			break;
		case EMR_ENDPATH:
			// Hands the bracket's path over for painting or clipping and returns shapes to
			// immediate drawing.
			finishedPath = creatingPath;
			creatingPath = null;
			break;
		case EMR_SELECTCLIPPATH:
			{
				EMRMODE r = (EMRMODE)rec;
				if ((finishedPath != null) && (!finishedPath.isEmpty())) {
					finishedPath.setFillType(currentState.fillType == EMF.ALTERNATE? Path.FillType.EVEN_ODD: Path.FillType.WINDING);
					// Rectangles skip the repeat check; isRect has then filled tmpRect with the
					// rectangle, which is stored below as the last clip's bounds.
					if (!finishedPath.isRect(tmpRect)) {
						finishedPath.getBounds(tmpRect);
						int segmentCount = finishedPath.getSegmentCount();
						// skip re-applying the same complex clip path
						if ((segmentCount > 20) && (segmentCount == prevClipPathSegments) && (tmpRect.equals(prevClipPathRect))) {
							// This break leaves the record switch itself, so the repeated clip is
							// not applied again.
							break;
						}
					}
					prevClipPathRect.set(tmpRect);
					prevClipPathSegments = finishedPath.getSegmentCount();
					// Modes other than the five listed apply no clip, though the bounds and
					// segment count above are still recorded.
					switch(r.getMode()) {
						case EMF.RGN_AND:
							finishedPath.clip(canvas, currentState, Region.Op.INTERSECT);
							break;
						case EMF.RGN_OR:
							finishedPath.clip(canvas, currentState, Region.Op.UNION);
							break;
						case EMF.RGN_XOR:
							finishedPath.clip(canvas, currentState, Region.Op.XOR);
							break;
						case EMF.RGN_DIFF:
							finishedPath.clip(canvas, currentState, Region.Op.DIFFERENCE);
							break;
						// Copy mode clears the existing clip and applies the path alone.
						case EMF.RGN_COPY:
							// clearClip also zeroes prevClipPathSegments, so the path selected
							// here is not treated as a repeat by the next SELECTCLIPPATH.
							clearClip(canvas);
							finishedPath.clip(canvas, currentState, Region.Op.INTERSECT);
							break;
					}
				}
				finishedPath = null;
			}
			break;
			case EMR_EXTSELECTCLIPRGN:
			case EMR_SETMETARGN:
				// The region data in these records is not read; both only drop the current
				// clipping.
				clearClip(canvas);
				break;
			case EMR_MOVETOEX:
				currentPoint = ((EMRPOINTL)rec).getPoint();
				// Inside a bracket, the move also starts a new figure in the open path.
				if (creatingPath != null) {
					creatingPath.moveTo(currentPoint.x, currentPoint.y);
				}
				break;
			case EMR_TRANSPARENTBLT:
			case EMR_BITBLT:
			case EMR_STRETCHBLT:
			case EMR_MASKBLT:
			case EMR_PLGBLT:
			case EMR_SETDIBITSTODEVICE:
			case EMR_STRETCHDIBITS:
					EMRBITMAP er = (EMRBITMAP)rec;
					er.draw(canvas, currentState);
					// Only non-null paths are kept, so getCacheFiles lists one entry per bitmap
					// that reported a file.
					String cache = er.getBitmapPath();
					if (cache != null) {
						cacheFiles.add(cache);
					}
				break;
			case EMR_SELECTOBJECT:
				{
					int h = ((EMRMODE)rec).getMode();
					// stock objects have the high bit set
					if ((h & EMF.ENHMETA_STOCK_OBJECT) != 0) {
						// Stock values not matched by the cases below leave the state unchanged.
						switch (h) {
							case EMF.WHITE_BRUSH:
								currentState.fillColor = Color.WHITE;
								break;
							case EMF.LTGRAY_BRUSH:
								currentState.fillColor = Color.LTGRAY;
								break;
							case EMF.GRAY_BRUSH:
								currentState.fillColor = Color.GRAY;
								break;
							case EMF.DKGRAY_BRUSH:
								currentState.fillColor = Color.DKGRAY;
								break;
							case EMF.BLACK_BRUSH:
								currentState.fillColor = Color.BLACK;
								break;
							case EMF.NULL_BRUSH:
								currentState.fillColor = Color.TRANSPARENT;
								break;

							// Each stock pen also resets the width to 1 and the join and cap to
							// round, replacing whatever an earlier pen set.
							case EMF.WHITE_PEN:
								currentState.strokeColor = Color.WHITE;
								currentState.paint.setStrokeWidth(1);
								currentState.paint.setStrokeJoin(Paint.Join.ROUND);
								currentState.paint.setStrokeCap(Paint.Cap.ROUND);
								break;
								
							case EMF.BLACK_PEN:
								currentState.strokeColor = Color.BLACK;
								currentState.paint.setStrokeWidth(1);
								currentState.paint.setStrokeJoin(Paint.Join.ROUND);
								currentState.paint.setStrokeCap(Paint.Cap.ROUND);
								break;
							case EMF.NULL_PEN:
								currentState.strokeColor = Color.TRANSPARENT;
								currentState.paint.setStrokeWidth(1);
								currentState.paint.setStrokeJoin(Paint.Join.ROUND);
								currentState.paint.setStrokeCap(Paint.Cap.ROUND);
								break;
						}
						break;
					}
					EMFRecord handleRecord = handles.get(h);
					// A handle that was never created, or has been deleted, selects nothing.
					if (handleRecord != null) {
						switch(handleRecord.getType()) {
							case EMR_CREATEPEN:
								{
									EMRCREATEPEN r2 = (EMRCREATEPEN)handleRecord;
									int style = r2.getStyle();
									// The pen style packs fields into nibbles: the type, the
									// join, the cap and the line style. For example,
									// PS_GEOMETRIC|PS_JOIN_MITER|PS_ENDCAP_FLAT gives a geometric
									// pen with a miter join and a flat cap.
									if ((style & EMF.PS_TYPE_MASK) == EMF.PS_GEOMETRIC) {
										// Geometric pens take the record's width and cosmetic pens
										// use width 1. Fields matched by none of the tests below
										// keep the previous paint values.
										currentState.paint.setStrokeWidth(r2.getWidth());
									}
									if ((style & EMF.PS_TYPE_MASK) == EMF.PS_COSMETIC) {
										currentState.paint.setStrokeWidth(1);
									}
									
									if ((style & EMF.PS_JOIN_MASK) == EMF.PS_JOIN_BEVEL) {
										currentState.paint.setStrokeJoin(Paint.Join.BEVEL);
									}
									if ((style & EMF.PS_JOIN_MASK) == EMF.PS_JOIN_MITER) {
										currentState.paint.setStrokeJoin(Paint.Join.MITER);
									}
									if ((style & EMF.PS_JOIN_MASK) == EMF.PS_JOIN_ROUND) {
										currentState.paint.setStrokeJoin(Paint.Join.ROUND);
									}
	
									if ((style & EMF.PS_ENDCAP_MASK) == EMF.PS_ENDCAP_FLAT) {
										currentState.paint.setStrokeCap(Paint.Cap.BUTT);
									}
									if ((style & EMF.PS_ENDCAP_MASK) == EMF.PS_ENDCAP_ROUND) {
										currentState.paint.setStrokeCap(Paint.Cap.ROUND);
									}
									if ((style & EMF.PS_ENDCAP_MASK) == EMF.PS_ENDCAP_SQUARE) {
										currentState.paint.setStrokeCap(Paint.Cap.SQUARE);
									}
									if ((style & EMF.PS_STYLE_MASK) == EMF.PS_NULL) {
										currentState.strokeColor = Color.TRANSPARENT;
									} else {
										currentState.strokeColor = r2.getColor();
										
									}
								}
								break;
							case EMR_CREATEBRUSHINDIRECT:
								{
									EMRCREATEBRUSHINDIRECT r2 = (EMRCREATEBRUSHINDIRECT)handleRecord;
									int style = r2.getStyle();
									// Brush styles other than solid and null leave the fill
									// colour unchanged.
									if (style == EMF.BS_SOLID) {
										currentState.fillColor = r2.getColor();
									} else if (style == EMF.BS_NULL) {
										currentState.fillColor = Color.TRANSPARENT;
									}
								}
								break;
							case EMR_EXTCREATEPEN:
								{
									EMREXTCREATEPEN r2 = (EMREXTCREATEPEN)handleRecord;
									int penStyle = r2.getPenStyle();
									int brushStyle = r2.getBrushStyle();

									if ((penStyle & EMF.PS_TYPE_MASK) == EMF.PS_GEOMETRIC) {
										currentState.paint.setStrokeWidth(r2.getWidth());
									}
									if ((penStyle & EMF.PS_TYPE_MASK) == EMF.PS_COSMETIC) {
										currentState.paint.setStrokeWidth(1);
									}
									
									if ((penStyle & EMF.PS_JOIN_MASK) == EMF.PS_JOIN_BEVEL) {
										currentState.paint.setStrokeJoin(Paint.Join.BEVEL);
									}
									if ((penStyle & EMF.PS_JOIN_MASK) == EMF.PS_JOIN_MITER) {
										currentState.paint.setStrokeJoin(Paint.Join.MITER);
									}
									if ((penStyle & EMF.PS_JOIN_MASK) == EMF.PS_JOIN_ROUND) {
										currentState.paint.setStrokeJoin(Paint.Join.ROUND);
									}

									if ((penStyle & EMF.PS_ENDCAP_MASK) == EMF.PS_ENDCAP_FLAT) {
										currentState.paint.setStrokeCap(Paint.Cap.BUTT);
									}
									if ((penStyle & EMF.PS_ENDCAP_MASK) == EMF.PS_ENDCAP_ROUND) {
										currentState.paint.setStrokeCap(Paint.Cap.ROUND);
									}
									if ((penStyle & EMF.PS_ENDCAP_MASK) == EMF.PS_ENDCAP_SQUARE) {
										currentState.paint.setStrokeCap(Paint.Cap.SQUARE);
									}

									// The colour comes from the pen's brush style; brush styles
									// other than solid and null keep the previous stroke colour.
									if (brushStyle == EMF.BS_SOLID) {
										currentState.strokeColor = r2.getColor();
									} else if (brushStyle == EMF.BS_NULL) { // the pen draws nothing
										currentState.strokeColor = Color.TRANSPARENT;
									}
								}
								break;
						}
					}
				}
				break;
				case EMR_DELETEOBJECT:
					// A failed delete is swallowed, and the record is then ignored.
					try {
						handles.delete(((GdiHandle)rec).getHandle());
					}
					catch(Exception ex)
					{}
					break;
				case EMR_SETWORLDTRANSFORM:
					{
						EMRSETWORLDTRANSFORM r = (EMRSETWORLDTRANSFORM)rec;
						// An open path is first given the transform that was in effect before the
						// change.
						EmfPath path = creatingPath;
						if (path != null) {
							path.setMatrix(currentState.ctm);
						}
						// Inverting the old transform in place and concatenating it cancels it on
						// the canvas before the new one is applied. For example, an old scale of 2
						// is undone by concatenating a scale of 0.5. An identity transform needs
						// no undoing.
						if (!currentState.ctm.isIdentity()) {
							currentState.ctm.invert(currentState.ctm);
							canvas.concat(currentState.ctm);
						}
						currentState.ctm.set(r.getXform());
						canvas.concat(currentState.ctm);
					}
					break;
			case EMR_MODIFYWORLDTRANSFORM:
				{
					EmfPath path = creatingPath;
					if (path != null) {
						path.setMatrix(currentState.ctm);
					}
					EMRMODIFYWORLDTRANSFORM r = (EMRMODIFYWORLDTRANSFORM)rec;
					Matrix m = r.getXform();
					switch (r.getMode()) {
						// Cancels the old transform on the canvas, as SETWORLDTRANSFORM does, and
						// leaves the state at identity.
						case EMF.MWT_IDENTITY:
							currentState.ctm.invert(currentState.ctm);
							canvas.concat(currentState.ctm);
							currentState.ctm.reset();
							break;
						case EMF.MWT_LEFTMULTIPLY:
							// m is the left multiplicand, so it applies to points before the old
							// transform and m alone is concatenated onto the canvas.
							currentState.ctm.preConcat(m);
							canvas.concat(m);
							break;
						case EMF.MWT_RIGHTMULTIPLY:
							// m applies after the old transform: the canvas undoes the old one
							// with its inverse, then takes the product.
							{
								Matrix inverse = new Matrix();
								currentState.ctm.invert(inverse);
								canvas.concat(inverse);
								currentState.ctm.postConcat(m);
								canvas.concat(currentState.ctm);
							}
							break;
						// Same steps as SETWORLDTRANSFORM, without the identity shortcut.
						case EMF.MWT_SET:
							currentState.ctm.invert(currentState.ctm);
							canvas.concat(currentState.ctm);
							currentState.ctm.set(m);
							canvas.concat(currentState.ctm);
							break;
					}
				}
				break;
		}
	}

	private boolean stop = false;

	
	/**
	 * Pairs each pushed state with one canvas save, so restoreState can pop both in step.
	 */
	private void saveState(Canvas canvas) {
		stateStack.push(currentState);
		currentState = currentState.clone();
		canvas.save();
	}
	
	/**
	 * Counts that are negative, deeper than the stack, or that would restore below canvas level 1
	 * are ignored, and 0 changes nothing. With three saved states and save count 4, a count of 2
	 * restores the canvas to level 2 and pops twice. The state that was live before the
	 * second-to-last save then becomes current again.
	 */
	private void restoreState(int count, Canvas canvas) {
		if ((count < 0) || (count > stateStack.size()) || (canvas.getSaveCount() - count < 1)) {
			return;
		}
		canvas.restoreToCount(canvas.getSaveCount() - count);
		for (int i = 0; i < count; i++) {
			currentState = stateStack.pop();
		}
	}
	/**
	 * Bounds and segment count of the last clip path applied, used to skip re-applying an
	 * identical complex clip.
	 */
	private final RectF prevClipPathRect = new RectF();
	private int prevClipPathSegments = 0;
	
	// Unwinds the clipped saved states and re-applies them without their clipping.
	private void clearClip(Canvas canvas) {
		if (currentState.clipped) {
			// Walks down from the top of the stack, counting every clipped state plus the first
			// unclipped one below them. With three saved states where only the bottom one is
			// unclipped, levelsToUnwind ends at 3.
			int count = stateStack.size();
			int levelsToUnwind = 0; 
			for (int i = count - 1; i >= 0; i--) {
				EmfState s = stateStack.get(i);
				levelsToUnwind++;
				if (!s.clipped) {
					break;
				}
			}
			if (levelsToUnwind > 0) {
				// Restoring below the unwound levels drops the clipping they applied. Each unwound
				// state is then re-applied with clipped cleared and saved again, so the save count
				// ends where it began.
				canvas.restoreToCount(canvas.getSaveCount() - levelsToUnwind);
				EmfState prevCS = (count - levelsToUnwind >= 0)? stateStack.get(count - levelsToUnwind) : new EmfState();
				for (int i = count - levelsToUnwind; i < count; i++) {
					EmfState s = stateStack.get(i);
					s.clipped = false;
					s.applyToCanvas(canvas, prevCS);

					canvas.save();
					prevCS = s;
				}
				currentState.clipped = false;
				// The live state sits above the stack, so it is re-applied last, on top of the
				// rebuilt levels.
				currentState.applyToCanvas(canvas, prevCS);
			}
		}
		// Forgets the last clip path, so the next SELECTCLIPPATH is not skipped as a repeat.
		prevClipPathSegments = 0;
	}
}
