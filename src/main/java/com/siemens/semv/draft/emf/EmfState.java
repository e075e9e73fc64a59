/*
 * Holds the current drawing attributes for metafile playback: stroke and fill colors, fill rule,
 * clip flag, arc direction and the ctm transform. One Paint is shared, and prepareStroke or
 * prepareFill reconfigures it before each draw. clone copies a state for saving.
 */
package com.siemens.semv.draft.emf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

public class EmfState {


  public int strokeColor;

  public int fillColor;
  public int fillType;

  public final Paint paint;

  public boolean clipped;
  public Path.Direction arcDir;

  public final Matrix ctm = new Matrix();
  private final Matrix inv = new Matrix();

  private int paintColor;

  public EmfState() {
    paint = new Paint();
    reset();
  }

  /**
   * Defaults are a black outline, a transparent fill that draws nothing, winding fill, no clip,
   * counterclockwise arcs and an identity ctm; paint.reset() runs before the stroke settings.
   */
  public void reset() {
    strokeColor = Color.BLACK;
    fillColor = Color.TRANSPARENT;
    fillType = EMF.WINDING;
    clipped = false;
    arcDir = Path.Direction.CCW;

    paint.reset();

    ctm.reset();

    paint.setStrokeWidth(1.0f);
    paint.setStrokeJoin(Paint.Join.ROUND);
    paint.setStrokeCap(Paint.Cap.ROUND);

    paint.setAntiAlias(true);
    paintColor = paint.getColor();
  }

  @Override
  public EmfState clone() {
    EmfState state = new EmfState();
    
    state.strokeColor = strokeColor;
    state.fillColor = fillColor;
    state.fillType = fillType;
    state.clipped = clipped;
    state.arcDir = arcDir;
    state.paint.set(paint);
    state.ctm.set(ctm);
    
    paintColor = paint.getColor();
    
    return state;
  }
  
  /**
   * Assumes the canvas holds fromState's ctm: its inverse cancels it and this state's ctm replaces
   * it. Only passing this same object skips the swap.
   */
  public void applyToCanvas(Canvas canvas, EmfState fromState) {
    if (fromState != this) {
      fromState.ctm.invert(inv);
      canvas.concat(inv);
      canvas.concat(this.ctm);
    }
  }

  public void prepareStroke() {
    paintColor = strokeColor;
    paint.setColor(paintColor);
    paint.setStyle(Paint.Style.STROKE);
  }

  public void prepareFill() {
    paintColor = fillColor;
    paint.setColor(paintColor);
    paint.setStyle(Paint.Style.FILL);
  }

}
