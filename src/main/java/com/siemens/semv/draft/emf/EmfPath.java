/*
 * Builds an Android Path from metafile drawing records while tracking what a plain Path lacks: the
 * current point, the start of the open figure, a segment count, and flags for filling,
 * anti-aliasing and whether the shape moves the current point. The addRecord overloads turn each
 * record kind into moveTo, lineTo, cubicTo, arc and shape calls, and their overrides update that
 * state. Drawing and clipping take colors and fill rule from an EmfState. Once setMatrix has
 * captured a transform, they swap the canvas from the state's ctm to it and back. reset and rewind
 * clear geometry and tracked state together through init.
 */
package com.siemens.semv.draft.emf;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

public class EmfPath extends Path {

  private static final String TAG = "EmfPath";

  /**
   * Cleared by records that add a self-contained shape or independent figures: poly-polylines,
   * rounded rectangles, arcs, chords, pies, rectangles and ellipses. It is only reported through
   * updatesCurrentPoint().
   */
  private boolean updatesCurrentPoint = true;
  /**
   * Set only by poly-draw records and reported by isAntiAlias; the draw methods here do not
   * consult it.
   */
  private boolean antiAlias = false;

  /**
   * Transform captured by setMatrix and used in place of the state's ctm when drawing or clipping;
   * tmpMat is scratch space for inverses.
   */
  private final Matrix matrix = new Matrix();
  private final Matrix tmpMat = new Matrix();

  /**
   * End of the most recent segment; startPoint is the target of the latest moveTo, which close()
   * returns lastPoint to.
   */
  private final PointF lastPoint = new PointF();
  private final PointF startPoint = new PointF();
  /**
   * Segments added since init: one per line, curve, arc, circle or oval, four per rectangle and
   * eight per rounded rectangle; moves and closes add none.
   */
  private int segmentCount = 0;

  /**
   * True once setMatrix has captured a transform; applyMatrix and revertMatrix do nothing without
   * it.
   */
  private boolean hasMatrix = false;
  /**
   * Set by polygon, poly-polygon, rounded rectangle, chord, pie, rectangle and ellipse records;
   * makes draw use fill-and-stroke instead of stroke only.
   */
  private boolean fill = false;

  public EmfPath() {
    init();
  }

  /**
   * Copies the geometry of path, but tracking starts from zero because the copy does not pass
   * through the overrides below.
   */
  public EmfPath(Path path) {
    super(path);
    init();
  }

  public void rewind() {
    super.rewind();
    init();
  }

  public void reset() {
    super.reset();
    init();
  }

  /**
   * Back to defaults: no flags, both points at the origin, zero segments and no captured matrix;
   * set(null) makes the matrix identity.
   */
  public void init() {
    updatesCurrentPoint = true;
    antiAlias = false;
    fill = false;
    lastPoint.set(0, 0);
    startPoint.set(0, 0);
    segmentCount = 0;
    matrix.set(null);
    hasMatrix = false;
  }

  /**
   * Only the first call made after the path holds geometry takes effect. While the path is empty,
   * or once a matrix is captured, later calls are ignored until init runs again.
   */
  public void setMatrix(Matrix mat) {
    if (!hasMatrix && !isEmpty()) {
      matrix.set(mat);
      hasMatrix = true;
    }
  }

  public int getSegmentCount() {
    return segmentCount;
  }

  /**
   * Starts a figure: both points move here and no segment is counted.
   */
  @Override
  public void moveTo(float x, float y) {
    super.moveTo(x, y);
    lastPoint.set(x, y);
    startPoint.set(x, y);
  }

  @Override
  public void lineTo(float x, float y) {
    super.lineTo(x, y);
    lastPoint.set(x, y);
    segmentCount++;
  }

  @Override
  public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
    super.cubicTo(x1, y1, x2, y2, x3, y3);
    lastPoint.set(x3, y3);
    segmentCount++;
  }

  /**
   * Puts lastPoint on the ellipse inscribed in rect at angle startAngle + sweep, in degrees
   * measured clockwise as Path does. Example: rect 0,0,100,50, start 0, sweep 90 gives cos 0 and
   * sin 1, so (50, 25 + 25) = (50, 50), the bottom middle.
   */
  private void calculateLastPointFromArc(RectF rect, float startAngle, float sweep) {
    float x, y;
    double end = Math.toRadians(startAngle + sweep);
    x = rect.centerX() + (float) (rect.width() / 2.0f * Math.cos(end));
    y = rect.centerY() + (float) (rect.height() / 2.0f * Math.sin(end));
    lastPoint.set(x, y);
  }

  /**
   * addArc starts a new contour, yet startPoint stays at the last moveTo, so a later close() sets
   * lastPoint there rather than to the arc's start.
   */
  @Override
  public void addArc(RectF oval, float startAngle, float sweepAngle) {
    super.addArc(oval, startAngle, sweepAngle);
    calculateLastPointFromArc(oval, startAngle, sweepAngle);
    segmentCount++;
  }

  @Override
  public void arcTo(RectF oval, float startAngle, float sweepAngle) {
    super.arcTo(oval, startAngle, sweepAngle);
    calculateLastPointFromArc(oval, startAngle, sweepAngle);
    segmentCount++;
  }

  @Override
  public void arcTo(RectF oval, float startAngle, float sweepAngle, boolean forceMoveTo) {
    super.arcTo(oval, startAngle, sweepAngle, forceMoveTo);
    calculateLastPointFromArc(oval, startAngle, sweepAngle);
    segmentCount++;
  }

  @Override
  public void addCircle(float x, float y, float radius, Direction dir) {
    super.addCircle(x, y, radius, dir);
    segmentCount++;
  }

  @Override
  public void addOval(RectF oval, Direction dir) {
    super.addOval(oval, dir);
    segmentCount++;
  }

  @Override
  public void addRect(float left, float top, float right, float bottom, Direction dir) {
    super.addRect(left, top, right, bottom, dir);
    segmentCount += 4;
  }

  @Override
  public void addRect(RectF rect, Direction dir) {
    super.addRect(rect, dir);
    segmentCount += 4;
  }

  @Override
  public void addRoundRect(RectF rect, float[] radii, Direction dir) {
    super.addRoundRect(rect, radii, dir);
    segmentCount += 8;
  }

  @Override
  public void addRoundRect(RectF rect, float rx, float ry, Direction dir) {
    super.addRoundRect(rect, rx, ry, dir);
    segmentCount += 8;
  }

  /**
   * Path closes back to the figure's first point; lastPoint follows to startPoint, which only
   * moveTo updates.
   */
  @Override
  public void close() {
    super.close();
    lastPoint.x = startPoint.x;
    lastPoint.y = startPoint.y;
  }


  public boolean isFilled() {
    return fill;
  }

  public boolean isAntiAlias() {
    return antiAlias;
   }

  public boolean updatesCurrentPoint() {
    return updatesCurrentPoint;
  }

  /**
   * Returns the tracked object itself, so changes made by a caller alter this path's current
   * point.
   */
  public PointF getLastPoint() {
    return lastPoint;
  }

  /**
   * Maps the point-list record pairs onto path calls; the 16-bit and full-size variants are
   * handled alike, and other types add nothing.
   */
  public void addRecord(EMRPOLYLINE rec) {
    PointF[] ptArr;
    int i;

    ptArr = rec.getPoints();
    i = 0;

    // An empty point list, left null by the record, adds nothing, so index 0 below always exists.
    if (ptArr == null || ptArr.length == 0) {
      return;
    }

    switch (rec.getType()) {

      case EMR_POLYLINE:
      case EMR_POLYLINE16:
        // A polyline starts its own figure at the first point; the TO variant below continues from
        // the current point with a line to every point.
        moveTo(ptArr[i].x, ptArr[i].y);
        for (i = 1; i < ptArr.length; i++) {
          lineTo(ptArr[i].x, ptArr[i].y);
        }
        break;

      case EMR_POLYLINETO:
      case EMR_POLYLINETO16:
        for (i = 0; i < ptArr.length; i++) {
          lineTo(ptArr[i].x, ptArr[i].y);
        }
        break;


      case EMR_POLYGON:
      case EMR_POLYGON16:
        fill = true;
        // Filled, and closed back to its first point.
        moveTo(ptArr[0].x, ptArr[0].y);
        for (i = 1; i < ptArr.length; i++) {
          lineTo(ptArr[i].x, ptArr[i].y);
        }
        close();
        break;

      case EMR_POLYBEZIER:
      case EMR_POLYBEZIER16:
        // The first point is the start, then each group of three is two control points and an end.
        // Example: with 8 points, curves use 1 to 3 and 4 to 6; at i = 7, 9 is not below 8, so
        // point 7 is dropped.
        moveTo(ptArr[i].x, ptArr[i].y);
        for (i = 1; i + 2 < ptArr.length; i += 3) {
          cubicTo(ptArr[i].x, ptArr[i].y, ptArr[i + 1].x,
              ptArr[i + 1].y, ptArr[i + 2].x, ptArr[i + 2].y);
        }
        break;

      case EMR_POLYBEZIERTO:
      case EMR_POLYBEZIERTO16:
        // With no start point, groups begin at index 0: 7 points give curves 0 to 2 and 3 to 5,
        // and point 6 is dropped.
        for (i = 0; i + 2 < ptArr.length; i += 3) {
          cubicTo(ptArr[i].x, ptArr[i].y, ptArr[i + 1].x,
              ptArr[i + 1].y, ptArr[i + 2].x, ptArr[i + 2].y);
        }
        break;
    }
  }

  /**
   * Each count is the size of one figure, taken in order from the shared point list; every figure
   * starts with a move.
   */
  public void addRecord(EMRPOLYPOLYLINE rec) {
    int[] counts;
    PointF[] ptArr;
    boolean connect = false;
    int index = 0;

    counts = rec.getPointCounts();
    ptArr = rec.getPoints();
    // Zero counts leave both arrays null, and the record adds nothing.
    if (counts == null) {
      return;
    }

    // Poly-polylines clear updatesCurrentPoint; poly-polygons close and fill every figure; other
    // types draw open figures and leave the flags alone.
    switch (rec.getType()) {
      case EMR_POLYPOLYLINE:
      case EMR_POLYPOLYLINE16:
        updatesCurrentPoint = false;
        break;

      case EMR_POLYPOLYGON:
      case EMR_POLYPOLYGON16:
        connect = true;
        fill = true;
        break;

      default:
        break;
    }

    for (int i = 0; i < counts.length; i++) {
      // A zero or negative count is skipped without using any points.
      if (counts[i] > 0) {
        // A figure needing more points than remain ends the loop, keeping the figures already
        // added. Example: counts {3, 4} with 5 points: the first uses 0 to 2, then 4 exceeds 5 - 3
        // = 2 and the loop stops.
        if (counts[i] > ptArr.length - index) {
          break;
        }
        moveTo(ptArr[index].x, ptArr[index].y);
        index++;
        for (int j = 1; j < counts[i]; j++) {
          lineTo(ptArr[index].x, ptArr[index].y);
          index++;
        }
        if (connect) {
          close();
        }
      }
    }
  }

  /**
   * Replays a poly-draw record, whose type byte for each point says move, line or curve and may
   * close the figure. start holds the first point of the open figure, or null when none is open.
   */
  public void addRecord(EMRPOLYDRAW rec) {
    PointF pts[];
    byte types[];
    PointF start = null;

    // Set for every poly-draw record, even one that adds nothing.
    antiAlias = true;

    pts = rec.getPoints();
    types = rec.getTypes();

    // Points or type bytes beyond the shorter array are ignored. A zero count leaves both null.
    int n = pts == null ? 0 : Math.min(pts.length, types.length);

    for (int i = 0; i < n; i++) {
      // Only the low three bits select the action: a line, a curve or a move, the first two
      // optionally closing the figure.
      int type = types[i] & 0x07;
      switch (type) {
        case EMF.PT_LINETO:
          lineTo(pts[i].x, pts[i].y);
          break;

        // A curve needs this point and the next two; with fewer left the loop ends and the rest is
        // dropped.
        case EMF.PT_BEZIERTO:
          if (i + 2 >= n) {
            i = n;
            break;
          }
          // Arguments are evaluated left to right, so the post-increments pick points i, i + 1 and
          // i + 2 and leave i at i + 2, which the loop step moves past. Example: at i = 4 the
          // curve uses 4, 5 and 6 and the next step reads 7; the type bytes of 5 and 6 are not
          // read.
          cubicTo(pts[i].x, pts[i++].y, pts[i].x, pts[i++].y, pts[i].x,
              pts[i].y);
          break;

        case EMF.PT_MOVETO:
          // A move while a figure is open first draws a line back to that figure's start, so
          // figures end joined by a segment rather than by close().
          if (start != null && i > 0) {
            lineTo(start.x, start.y);
          }
          moveTo(pts[i].x, pts[i].y);
          // Keeps a reference to the record's own point object.
          start = pts[i];
          break;

        case EMF.PT_BEZIERTO | EMF.PT_CLOSEFIGURE:
          if (i + 2 >= n) {
            i = n;
            break;
          }
          cubicTo(pts[i].x, pts[i++].y, pts[i].x, pts[i++].y, pts[i].x,
              pts[i].y);

          if (start != null) {
            lineTo(start.x, start.y);
          }

          // Clearing start stops a later move or the end of the list from adding a second closing
          // line.
          start = null;
          break;

        case EMF.PT_LINETO | EMF.PT_CLOSEFIGURE:
          lineTo(pts[i].x, pts[i].y);
          if (start != null) {
            lineTo(start.x, start.y);
          }
          start = null;
          break;

      }
    }

    // A figure still open when the points run out is also joined back to its start.
    if (start != null) {
      lineTo(start.x, start.y);
    }
  }

  /**
   * Filled shapes get fill then outline; others only the outline.
   */
  public void draw(Canvas canvas, EmfState state) {
    if (fill) {
      draw(canvas, state, Paint.Style.FILL_AND_STROKE);
    } else {
      draw(canvas, state, Paint.Style.STROKE);
    }
  }

  /**
   * Bounds in the path's own coordinates; a captured matrix is not applied.
   */
  public RectF getBounds() {
    RectF rect = new RectF();
    computeBounds(rect, true);
    return rect;
  }

  public void getBounds(RectF rect) {
    computeBounds(rect, true);
  }

  /**
   * The canvas is expected to hold state.ctm: concatenating its inverse cancels it, and
   * concatenating the captured matrix puts that in its place. It must be paired with revertMatrix
   * afterwards, or later output keeps the captured transform.
   */
  private void applyMatrix(Canvas canvas, EmfState state) {
    if (hasMatrix) {
      state.ctm.invert(tmpMat);
      canvas.concat(tmpMat);
      canvas.concat(matrix);
    }
  }

  /**
   * Reverses applyMatrix in the opposite order: cancel the captured matrix, then restore
   * state.ctm.
   */
  private void revertMatrix(Canvas canvas, EmfState state) {
    if (hasMatrix) {
      matrix.invert(tmpMat);
      canvas.concat(tmpMat);
      canvas.concat(state.ctm);
    }
  }

  /**
   * Clips the canvas to this path under the captured matrix, restores the transform and marks the
   * state as clipped.
   */
  public void clip(Canvas canvas, EmfState state, Region.Op op) {
    applyMatrix(canvas, state);
    canvas.clipPath(this, op);
    revertMatrix(canvas, state);
    state.clipped = true;
  }

  /**
   * Each color is drawn only when its alpha byte is nonzero, so a fully transparent color draws
   * nothing.
   */
  public void draw(Canvas canvas, EmfState state, Paint.Style style) {
    applyMatrix(canvas, state);
    // ALTERNATE selects even-odd; any other value uses winding.
    setFillType(state.fillType == EMF.ALTERNATE ? FillType.EVEN_ODD : FillType.WINDING);

    if (style == Paint.Style.STROKE) {
      if ((state.strokeColor & 0xFF000000) != 0) {
        state.prepareStroke();
        canvas.drawPath(this, state.paint);
      }
    } else if (style == Paint.Style.FILL) {
      if ((state.fillColor & 0xFF000000) != 0) {
        state.prepareFill();
        canvas.drawPath(this, state.paint);
      }
    } else if (style == Paint.Style.FILL_AND_STROKE) {
      // Fill goes first so the outline is drawn over it.
      if ((state.fillColor & 0xFF000000) != 0) {
        state.prepareFill();
        canvas.drawPath(this, state.paint);
      }
      // The outline is skipped when its color equals the fill color.
      if ((state.strokeColor & 0xFF000000) != 0 && state.strokeColor != state.fillColor) {
        state.prepareStroke();
        canvas.drawPath(this, state.paint);
      }
    }
    revertMatrix(canvas, state);
  }

  public void addRecord(EMRROUNDRECT rec) {
    // Filled and stroked like a rectangle. The corner size is the size of the corner ellipse.
    fill = true;
    updatesCurrentPoint = false;
    // addRoundRect takes corner radii, so the ellipse sizes are halved: width 20 and height 10
    // give rx 10 and ry 5.
    addRoundRect(rec.getRect(), rec.getRadiusWidth() / 2, rec.getRadiusHeight() / 2, Direction.CW);
  }

  public void addRecord(EMRARC rec, Direction dir) {
    RectF rect = rec.getRect();
    // The record's angles run counterclockwise on the sheet and the path's clockwise. The arc goes
    // from the start to the end angle in the arc direction, all the way round when they meet.
    float start = -rec.getStartAngle();
    // Java's % keeps the dividend's sign. Example with start 30 and end 90: counterclockwise gives
    // start -30 and sweep (30 - 90) % 360 = -60, which stays negative. Clockwise gives 60, which
    // becomes 60 - 360 = -300 and then 300. Both arcs end at -90.
    float sweep = (dir == Direction.CW ? rec.getEndAngle() - rec.getStartAngle() : rec.getStartAngle() - rec.getEndAngle()) % 360;
    // A zero or positive result is moved below zero, so equal angles give -360, a full turn.
    if (sweep >= 0) {
      sweep -= 360;
    }
    // Clockwise arcs use the same magnitude as a positive sweep.
    if (dir == Direction.CW) {
      sweep = -sweep;
    }

    switch (rec.getType()) {
      case EMR_ARCTO:
        // A line from the current point to the arc's start; the current point moves to its end.
        arcTo(rect, start, sweep, false);
        break;

      case EMR_ARC:
        updatesCurrentPoint = false;
        // addArc opens a new contour, with no line from the current point.
        addArc(rect, start, sweep);
        break;

      case EMR_CHORD:
        fill = true;
        updatesCurrentPoint = false;
        addArc(rect, start, sweep);
        // The chord is the straight segment close() adds from the arc's end back to its start.
        close();
        break;

      case EMR_PIE:
        fill = true;
        updatesCurrentPoint = false;
        // A pie goes from the center along a line to the arc, round it, then back to the center on
        // close().
        moveTo(rect.centerX(), rect.centerY());
        arcTo(rect, start, sweep, false);
        close();
        break;

      default:
        break;
    }
  }

  /**
   * The sweep is start minus end: start 0 and end 90 give arcTo with start 0 and sweep -90, a
   * quarter turn ending at the top of the ellipse on screen.
   */
  public void addRecord(EMRANGLEARC rec) {
    // A line from the current point to the start of the arc, then the arc; the current point
    // moves to its end.
    arcTo(rec.getRect(), -rec.getStartAngle(), rec.getStartAngle() - rec.getEndAngle(), false);
  }

  /**
   * Both flags are set for any type, but only rectangle and ellipse records add geometry, as four
   * segments or one oval.
   */
  public void addRecord(EMRRECT emrrect) {
    fill = true;
    updatesCurrentPoint = false;
    if (emrrect.getType() == EMF.RecordType.EMR_RECTANGLE) {

      addRect(emrrect.getRect(), Direction.CW);
    } else if (emrrect.getType() == EMF.RecordType.EMR_ELLIPSE) {
      addOval(emrrect.getRect(), Direction.CW);
    }
  }

}
