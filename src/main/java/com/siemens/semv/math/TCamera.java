package com.siemens.semv.math;

/**
 * Camera state plus view operations. Mutators change this instance in place, and most return it
 * for chaining.
 */
public class TCamera {

	public static final String TAG = "TCamera";
	
	public enum Side {
		Right,Left,Top,Bottom,Near,Far
	}
	public enum OrientMode {
		ORIENT_IDLE,
		ORIENT_ROTATE,
		ORIENT_ZOOM,
		ORIENT_PAN,
		ORIENT_PERSPECTIVE
	}

	/**
	 * Typed as int, this value is negative, so widening it into the long flags field also sets all
	 * 32 upper bits.
	 */
	public static final int TCAMERA_EXTENDED		= 0x80000000;	// camera contains 'extended camera'
	public static final int TCAMERA_ORTHOGRAPHIC   	= 0x00000002;	// camera is orthographic (TRUE) or perspective (FALSE)
	public static final int TCAMERA_LOCKED_EYE		= 0x00000010;	// camera is locked to eye position (apply rotation to target)
	public static final int TCAMERA_LOCKED_TARGET   = 0x00000008;   // camera is locked to target position (apply rotation to eye)
	public static final int TCAMERA_LOCKED_UP		= 0x00000020;   // camera up vector is locked to a specific value
	/**
	 * Covers bits 0x08 through 0x80, so it includes TARGET (0x08), EYE (0x10) and UP (0x20).
	 * translate tests against this whole mask.
	 */
	public static final int TCAMERA_LOCKED			= 0x000000F8;	// mask of all camera lock bits
	public static final int TCAMERA_INVALID		  	= 0xFFFFFFFF;	// invalid camera identifier
	
	/**
	 * Only the ORTHOGRAPHIC and LOCKED bits are read here. Every preset below sets just
	 * ORTHOGRAPHIC.
	 */
	public    long			flags;     			// bit combination of TCAMERA_* flags.
	public    TPos3d	    eye;       			// eye position.
	public    TPos3d	    target;    			// target position.
	public    TVec3d	    up;        			// up vector.
	public    float  		clipFront; 			// clipping plane front.
	public    float  		clipBack;  			// clipping plane back.
	public    TVec2d 	    frame;     			// window frame.
	public    TPos2d    	frameeye;  			// center position.
	public    float  		framescale;			// scaling factor, frame to camera view.

	private TCamera(int flags, TPos3d eye, TPos3d target, TVec3d up, float clipFront, float clipBack, TVec2d frame, TPos2d frameeye, float framescale) {
		super();
		this.flags = flags;
		this.eye = eye;
		this.target = target;
		this.up = up;
		this.clipFront = clipFront;
		this.clipBack = clipBack;
		this.frame = frame;
		this.frameeye = frameeye;
		this.framescale = framescale;
	}
	
	// nul camera.
	public static TCamera nul() {
		// Eye equals target and up is zero, so this camera has no view direction. Its zero frame
		// and framescale make getmatrices divide by zero.
		return new TCamera(
			TCAMERA_ORTHOGRAPHIC,			// flags.
			new TPos3d(0.0f,0.0f,0.0f),		// eye.
			new TPos3d(0.0f,0.0f,0.0f),		// target.
			new TVec3d(0.0f,0.0f,0.0f),		// up.
			0.0f,							// clipFront.
			0.0f,							// clipBack.
			new TVec2d(0.0f,0.0f),			// frame.
			new TPos2d(0.0f,0.0f),			// frameeye.
			0.0f							// framescale.
		);		
	}
	
	// isometric camera.
	public static TCamera iso() {
        // Eye sits 1.5 from the target. Up is a unit vector perpendicular to the view direction,
        // leaning toward +z.
        return new TCamera(
        	TCAMERA_ORTHOGRAPHIC,  		// flags.
		    new TPos3d(1.0f,-1.0f,0.5f),	// eye.
		    new TPos3d(0.0f,0.0f,0.0f),	// target.
		    new TVec3d(-0.23570226f,0.23570226f,0.94280905f),	// up.
		    0.000000f,						// clipFront.
		    512.000000f,					// clipBack.
		    new TVec2d(512.000000f,512.000000f),			// frame.
		    new TPos2d(256.000000f,256.000000f),			// frameeye.
            0.500000f						// framescale.
		);		
	}
	
    // top camera.
	public static TCamera top() {
        // Presets share a 512x512 frame centered at (256,256), scale 0.5 and clip range 0..512.
        // They differ only in eye and up.
        return new TCamera (
	        TCAMERA_ORTHOGRAPHIC,   	// flags.
	        new TPos3d(0.0f,0.0f,1.0f),		// eye.
	        new TPos3d(0.0f,0.0f,0.0f),		// target.
	        new TVec3d(0.0f,1.0f,0.0f),		// up.
	        0.000000f,						// clipFront.
	        512.000000f,					// clipBack.
	        new TVec2d(512.000000f,512.000000f),			// frame.
	        new TPos2d(256.000000f,256.000000f),			// frameeye.
	        0.500000f						// framescale.
		);		
	}
	
	// bottom camera.
	public static TCamera bottom() {
        return new TCamera(
	        TCAMERA_ORTHOGRAPHIC,   	// flags.
	        new TPos3d(0.0f,0.0f,-1.0f),	// eye.
	        new TPos3d(0.0f,0.0f,0.0f),		// target.
	        new TVec3d(0.0f,-1.0f,0.0f),	// up.
	        0.000000f,						// clipFront.
	        512.000000f,				    // clipBack.
	        new TVec2d(512.000000f,512.000000f),			// frame.
	        new TPos2d(256.000000f,256.000000f),			// frameeye.
	        0.500000f						// framescale.
		);		
	}
	
	// front camera.
	public static TCamera front() {
		return new TCamera(
            TCAMERA_ORTHOGRAPHIC,  	// flags.
            new TPos3d(0.0f,-1.0f,0.0f),	// eye.
            new TPos3d(0.0f,0.0f,0.0f),		// target.
            new TVec3d(0.0f,0.0f,1.0f),		// up.
            0.000000f,						// clipFront.
          	512.000000f,					// clipBack.
            new TVec2d(512.000000f,512.000000f),			// frame.
            new TPos2d(256.000000f,256.000000f),			// frameeye.
            0.500000f						// framescale.
        );
	}
	
	// back camera.
	public static TCamera back() {
		return new TCamera(
			TCAMERA_ORTHOGRAPHIC,  	    // flags.
			new TPos3d(0.0f,1.0f,0.0f),		// eye.
			new TPos3d(0.0f,0.0f,0.0f),		// target.
			new TVec3d(0.0f,0.0f,1.0f),		// up.
			0.000000f,						// clipFront.
			512.000000f,					// clipBack.
			new TVec2d(512.000000f,512.000000f),			// frame.
			new TPos2d(256.000000f,256.000000f),			// frameeye.
			0.500000f						// framescale.
		);
	}
	
	// right camera.
	public static TCamera right() {
		return new TCamera(
			TCAMERA_ORTHOGRAPHIC,   	// flags.
			new TPos3d(1.0f,0.0f,0.0f),		// eye.
			new TPos3d(0.0f,0.0f,0.0f),		// target.
			new TVec3d(0.0f,0.0f,1.0f),		// up.
			0.000000f,						// clipFront.
			512.000000f,					// clipBack.
			new TVec2d(512.000000f,512.000000f),			// frame.
			new TPos2d(256.000000f,256.000000f),			// frameeye.
			0.500000f						// framescale.
		);		
	}
	
	// left camera.
	public static TCamera left() {
		return new TCamera(
            TCAMERA_ORTHOGRAPHIC,   	// flags.
            new TPos3d(-1.0f,0.0f,0.0f),	// eye.
            new TPos3d(0.0f,0.0f,0.0f),		// target.
            new TVec3d(0.0f,0.0f,1.0f),		// up.
            0.000000f,						// clipFront.
            512.000000f,					// clipBack.
            new TVec2d(512.000000f,512.000000f),			// frame.
            new TPos2d(256.000000f,256.000000f),			// frameeye.
            0.500000f						// framescale.
        );		
	}

	/**
	 * Only the ORTHOGRAPHIC bit decides, so a camera is always exactly one of perspective or
	 * orthographic.
	 */
	public final boolean perspective() { 
		return ((this.flags & TCamera.TCAMERA_ORTHOGRAPHIC) == 0); 
	}
	public final boolean orthographic() { 
		return ((this.flags & TCamera.TCAMERA_ORTHOGRAPHIC) != 0); 
	}
	
	/**
	 * Half the frame diagonal: 512x512 gives 724.08/2 = 362.04.
	 */
	public float frameradius() { 
		return this.frame.length()/2.0f;
	}	
	public float distance() {
		return TPos3d.minus(this.target, this.eye).length();
	}

	/**
	 * Camera basis for the drag, zoom and move helpers: y is the unit up, z the unit axis from
	 * target toward eye, and x is built from them. All three are recomputed on every call, so they
	 * follow eye, target and up as these change.
	 */
	TVec3d x() { 
		return y().multiply(z());
	}
	TVec3d y() { 
		return TVec3d.normalize(this.up);
	}
	/**
	 * Has no direction when eye equals target.
	 */
	TVec3d z() { 
		return TPos3d.minus(this.eye, this.target).normalize();
	}	

	// viewscale
	float viewscale() { 
		// Falls back to 1 when the frame or scale is near zero, so the reciprocal stays finite. A
		// scale of 0.5 gives 2.
		return 
		 (Math.abs(this.frame.x) > TConst.FLT_EPSILON && Math.abs(this.frame.y) > TConst.FLT_EPSILON && Math.abs(this.framescale) > TConst.FLT_EPSILON)
	     ? 1.0f/this.framescale : 1.0f;
	}
	// voxel diagonal.
	float voxeldiagonal() { 
		// Length of a cube diagonal at that scale: sqrt(3) * 2 = 3.46 for viewscale 2.
		float scale = viewscale();
		return new TVec3d(scale,scale,scale).length(); 
	}
	
	/**
	 * Fills a row-vector modelview. The translation sits in the last row, so translate is applied
	 * before rotate. The TMatrix overload below does the same and must be kept in step.
	 */
	public void getmodelview(float[] modelview) { 
		// x,y and z vectors:
		TVec3d x = x();
		TVec3d y = y();
		TVec3d z = z();
		
		// rotate to eye coordinates:
		TMatrix rotate = new TMatrix(
			x.x, y.x, z.x, 0,
			x.y, y.y, z.y, 0,
			x.z, y.z, z.z, 0,
			0,   0,   0,   1
		);
		// translate to eye point:
		TMatrix translate = new TMatrix(
			1,   0,   0,   0,
			0,   1,   0,   0,
			0,   0,   1,   0,
			-eye.x,-eye.y,-eye.z,1
		);

		// modelview matrix:
		TMatrix.multiply(modelview, translate, rotate);
	}
	
	public void getmodelview(TMatrix modelview) { 
		// x,y and z vectors:
		TVec3d x = x();
		TVec3d y = y();
		TVec3d z = z();	
		
		// rotate to eye coordinates:
		TMatrix rotate = new TMatrix(
			x.x, y.x, z.x, 0,
			x.y, y.y, z.y, 0,
			x.z, y.z, z.z, 0,
			0,   0,   0,   1
		);
			
		// translate to eye point:
		TMatrix translate = new TMatrix(
			1,   0,   0,   0,
			0,   1,   0,   0,
			0,   0,   1,   0,
			-eye.x,-eye.y,-eye.z,1
		);
		
		// modelview matrix:
		TMatrix.multiply(modelview, translate, rotate);
	}
	
	/**
	 * Builds the modelview and an orthographic projection. clipBack must differ from clipFront,
	 * and framescale and both frame sides must be nonzero, or the divisions give infinite entries.
	 * The TMatrix overload below must stay identical.
	 */
	public void getmatrices(float[] modelview, float[] projection, TRect rect) {
		getmodelview(modelview);

	    float znear,zfar,viewscale;
				
		znear = this.clipFront; 
		zfar  = this.clipBack;
		viewscale  = this.framescale;
	
		// projection matrix:
		TMatrix projectmatrix = new TMatrix(
		    viewscale,0,0,0,
	        0,viewscale,0,0,
			0,0,-viewscale,0,
			0,0,0,1.0f
		);	
	
		// clipFront clipping:
		projectmatrix.translate(0,0,-znear*viewscale);
	
		// clipFront..clipBack => [-1..1] transformation:
		projectmatrix.scale(1,1,2.0f/(zfar*viewscale-znear*viewscale));
		// Together with the scale above, this maps the depth range clipFront..clipBack (times
		// framescale) onto -1..1.
		projectmatrix.translate(0,0,-1.0f);
	
		// translate to center:
		projectmatrix.translate(this.frameeye.x, this.frameeye.y,0.0f);

		// rect is optional. When given, it receives the window box 0..frame in both axes, which
		// unproject relies on.
		if (rect != null) {
			// clipping rectangle:
			rect.top = 0.0f; 
			rect.left = 0.0f; 
			rect.bottom = this.frame.y; 
			rect.right = this.frame.x;
		}
	
		// calculate matrix float pointer:
	    TMatrix m = new TMatrix(
	        2.0f/this.frame.x,  0,                 0, 0,
			0,                  2.0f/this.frame.y, 0, 0,
			0,                  0,                 1, 0,
			-1.0f,             -1.0f,              0, 1
		);
	    // The last factor maps window units 0..frame to -1..1: with frame.x 512, x=0 gives -1 and
	    // x=512 gives 1.
	    TMatrix.multiply(projection, projectmatrix.m, m.m);      
	}
	
	public void getmatrices(TMatrix modelview, TMatrix projection, TRect rect) {
		getmodelview(modelview);
	
	    float znear,zfar,viewscale;
				
		znear = this.clipFront; 
		zfar  = this.clipBack;
		viewscale  = this.framescale;
	
		// projection matrix:
		TMatrix projectmatrix = new TMatrix(
	        viewscale,0,0,0,
	        0,viewscale,0,0,
			0,0,-viewscale,0,
			0,0,0,1.0f
		);	
	
		// clipFront clipping:
		projectmatrix.translate(0,0,-znear*viewscale);
	
		// clipFront..clipBack => [-1..1] transformation:
		projectmatrix.scale(1,1,2.0f/(zfar*viewscale-znear*viewscale));
		projectmatrix.translate(0,0,-1.0f);
	
		// translate to center:
		projectmatrix.translate(this.frameeye.x,this.frameeye.y,0.0f);
	
		if (rect != null) {
			// clipping rectangle:
			rect.top = 0.0f; 
			rect.left = 0.0f; 
			rect.bottom = this.frame.y; 
			rect.right = this.frame.x;
		}
			
		// calculate matrix float pointer:
	    TMatrix m = new TMatrix(
	        2.0f/this.frame.x,  0,                 0, 0,
			0,                  2.0f/this.frame.y, 0, 0,
			0,                  0,                 1, 0,
			-1.0f,             -1.0f,              0, 1
		);
	    TMatrix.multiply(projection.m, projectmatrix.m, m.m);
	}
	
	/**
	 * The eye always moves. Any lock bit keeps the target in place, so a locked camera turns
	 * toward its target instead of sliding.
	 */
	public TCamera translate(TVec3d v) {
		// translate eye point:
		eye.plus(v);
		// translate target point (except when the camera is locked):
		if ((this.flags & TCAMERA_LOCKED) == 0) {
			target.plus(v);
		}
		return this;
	}
	
	/**
	 * Rotates eye, target and up about the point o. The shift o - o*M goes into the last row so
	 * that o maps to itself.
	 */
	public TCamera rotate(TPos3d o, TVec3d axis, float angle) {
		
	    // rotation matrix:
	    TMatrix3x3 rot = TMatrix3x3.rotation(axis, angle);
	
	    // calculate translation:
		// ... We want the center of rotation to lie in the same point after the rotation, so we apply a shift:
		// ... o - Mo
	    TPos3d shift = TPos3d.minus(o, o.vectorize().multiply(rot));
	    
	    // transform matrix:
	    TMatrix transform = TMatrix.identity();
	    // Copies the 3x3 rotation into the upper-left block of an identity 4x4.
	    for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) {
	        transform.m[i][j] = rot.m[i][j];
	    }
	    transform.m[3][0] = shift.x;
	    transform.m[3][1] = shift.y;
	    transform.m[3][2] = shift.z;
	
	    // new up axis:
	    this.up = TMatrix.multiply(transform,this.up);
	
	    // eye position:
	    this.eye = TMatrix.multiply(transform,this.eye);
	
	    // target position:
	    this.target = TMatrix.multiply(transform,this.target);
	
	    // ensure orthonormal rotation base of up vector:
	    this.up.normalize();
	
	    // view transformed:
	    return this;		
	}	
	/**
	 * Centers on the current target, so the eye orbits it and the target stays put.
	 */
	public TCamera rotate(TVec3d axis, float angle) {
		// viewmode from camera:
		return rotate(this.target, axis, angle);
	}	
	public TCamera rotate(TPos2d pos0, TPos2d pos1, float distance, float scale) {
		// viewmode from camera:
		return rotate(this.target, pos0, pos1, distance, scale);
	}
	
	/**
	 * Turns a screen drag into a rotation about o. The angle is -pi * distance per
	 * min(frame)*scale of drag length: with a 512 frame, scale 1 and distance 1, a 100-unit drag
	 * gives about -0.61 rad.
	 */
	public TCamera rotate(TPos3d o, TPos2d pos0, TPos2d pos1, float distance, float scale) {
		// No movement means no axis. Returning early also keeps a zero vector from being
		// normalized.
		if (pos0.x == pos1.x && pos0.y == pos1.y) {
			return this;
		}
	    
	    // new axis (vector perpendicular to rotation target in device
	    // plane pointing from upper-left to lower-right); same as mouse move:
	    TVec2d n = new TVec2d(-(pos0.y-pos1.y),pos1.x-pos0.x);
	    
	    // rotate transformation; distance is rotation length:
	    rotate(o, new TVec3d(x().scale(n.x).plus(y().scale(n.y)).normalize()),
	        (n.length()/(Math.min(frame.x,frame.y)*scale)) * (-3.141592654f) * distance
	    );
	
	    return this;
	}

	/**
	 * Moves along the camera's own axes. translate's lock rule applies, so with a lock the target
	 * stays put.
	 */
	public TCamera boom(float y) {		
		// move up/down by y parameter:
		return translate(y().scale(y));
	}	
	public TCamera dolly(float x) {
		// move left/right by x parameter:
		return translate(x().scale(x));
	}	
	public TCamera truck(float z) {
		// move forward/backward by z parameter:
		return translate(z().scale(z));
	}	
	
	/**
	 * Turns about the target, since rotate(axis, angle) centers on it.
	 */
	public TCamera pan(float angle) {
		// horizontal rotation around y-axis:
		return rotate(y(), angle);
	}	
	public TCamera tilt(float angle) {
		// vertical rotation around x-axis:
		return rotate(x(), angle);
	}	
	public TCamera roll(float angle) {
		// rotate around view axis:
		return rotate(z(), angle);
	}
	
	/**
	 * Zooms toward the window point pos. A growing zoom is ignored once framescale exceeds 1e9.
	 */
	TCamera zoom(float factor, TPos2d pos) {
	    // validate factor:
	    if (factor > 1.0f && this.framescale > 1000000000.0f) {
	        // orthographic camera zoom limit:
	        return this;
	    }
	    
	    float newfactor;

	    // Below a scale of 1e7, the factor is clamped so the resulting framescale stays within
	    // 1e-7..1e7: a scale of 0.5 with factor 4 gives 2. Above that, each step is limited to
	    // 1/256..256.
	    if (this.framescale < 10000000.0f) {
	        newfactor = Math.min(10000000.0f/this.framescale, Math.max(factor, 1.0e-7f/this.framescale) );
	    }
	    else if (factor > 1.0f) {
	        newfactor = Math.min(256.0f, factor);
	    } else {
	        newfactor = Math.max(0.00390625f, factor);
	    }

	    // z-shift (derived from offset position):
	    // NOTE: ... this is a slide (drawn as an hypotenuse) and assumes the visible
	    // zoom window range is as big on near and far plane since center is relative point.
	    float zshift = 1.0f - 1.0f/newfactor;
	    // zshift is the fraction of the way toward the target: factor 2 gives 0.5, factor 0.5
	    // gives -1. xshift turns pos's offset from the frame center into world units: frame 512,
	    // pos.x 384, framescale 0.5 and factor 2 give 0.25*1024*0.5 = 128.
	    float xshift = ((pos.x/this.frame.x) - 0.5f) * this.frame.x/this.framescale * zshift;
	    // Screen y is negated relative to the camera up axis.
	    float yshift = -((pos.y/this.frame.y)-0.5f) * this.frame.y/this.framescale * zshift;
	
	    // Perspective keeps framescale and trucks the eye toward the target instead. Both shifts
	    // use the scale from before any change.
	    if (perspective()) {
	        // remember modelview transforms for perspective camera:
	        truck(-zshift * distance());
	        dolly(xshift);
	        boom(yshift);
	    }
	    else {
	        // modelview transforms for orthographic camera (inverse order
	        // of camera modelview transforms since slide is reverse):
	        zoom(newfactor);
	        dolly(xshift);
	        boom(yshift);
	    }
	
	    return this;		
	}
	
	/**
	 * Changes only framescale, using the same clamping as zoom(factor, pos).
	 */
	TCamera zoom(float factor) {
	    // validate factor:
	    if (factor > 1.0f && this.framescale > 1000000000.0) {
	        // orthographic camera zoom limit:
	        return this;
	    }
	    
	    float newfactor;

	    if (this.framescale < 10000000.0) {
	        newfactor = Math.min(10000000.0f/this.framescale, Math.max(factor, 1.0e-7f/this.framescale) );
	    }
	    else if (factor > 1.0f) {
	        newfactor = Math.min(256.0f, factor);
	    } else {
	        newfactor = Math.max(0.00390625f, factor);
	    }
	
	    // The perspective case caps the full view angle atan(l/(framescale*distance))*2 at 150
	    // degrees; 1.308997 rad is the 75-degree half angle. For l 362.04 and distance 1,
	    // framescale cannot go below 362.04/3.732 = 97.0. Needs a nonzero distance.
	    if (perspective()) {
	        // visible frame dimension:
	        float l = frameradius();
	        // perspective camera zoom:
	        framescale = framescale * newfactor;		
	        // limit zoom to 150 degree view angle (angle in degrees):
	        if (150.0f < (float) Math.atan(l / (framescale * distance())) * 2.0f * 57.295776f) {
	            // limit framescale to 150 degrees (half angle 75 degrees in radians):
	            framescale = l/(float)Math.tan(1.308997f) / distance();
	        }
	    }
	    else {
	        // orthographic camera zoom:
	        framescale = framescale * newfactor;			
	    }
	    
	    return this;	
	}
	
	/**
	 * Like zoom(factor, pos), but pos is measured from the frame origin rather than its center, y
	 * is not negated, and the orthographic zoom runs after the shifts.
	 */
	TCamera altzoom(float factor, TPos2d pos) {
	    // validate factor:
	    if (factor > 1.0f && this.framescale > 1000000000.0) {
	        // orthographic camera zoom limit:
	        return this;
	    }
		
	    float newfactor;

	    if (this.framescale < 10000000.0) {
	        newfactor = Math.min(10000000.0f/this.framescale, Math.max(factor, 1.0e-7f/this.framescale) );
	    }
	    else if (factor > 1.0f) {
	        newfactor = Math.min(256.0f, factor);
	    } else {
	        newfactor = Math.max(0.00390625f, factor);
	    }
	    	
	    //    xs0 --- x1 --- xs1    y0
	    //                  |       y1
		//    xs0 ---------xs1      y3
	    //
	    //    factor = 0.5
	    //    
	    //    xs          | x0-xs | xs-x1  |  scale
	    //    ------------+-------+--------+-------
	    //                |       |        |
	    //    0.0         |  -x0  |  x0    | 1/f
	    //    x0 = xs0-xs | -x0+x0| x0-x0  | ---
	    //                |       |        |	 x0 - xs/f
	    //                |       |        |
	    //                |       |        |
	    //    x1 = xs1-xs |  x1-x0|  x1-x1 | ---
	    //                |       |        | x1 - xs/f
	
	    // xshift and yshift (derived from offset position) is the left-offset of the
	    // new canvas positions... xshift and yshift are the cumulated inset values:
	    float xshift = pos.x/this.framescale - pos.x/(this.framescale*newfactor);
	    // Equals pos/framescale * zshift: pos.x 256, framescale 0.5 and factor 2 give 512 - 256 =
	    // 256.
	    float yshift = pos.y/this.framescale - pos.y/(this.framescale*newfactor);
	    // zshift shifts since depth remains same and performs just a scaling shift.
	    float zshift = 1.0f - 1.0f/newfactor;
	    
	    if (perspective()) {
	        // remember modelview transforms for perspective camera:
	        truck(-zshift * distance());
	        dolly(xshift);
	        boom(yshift);
	    }
	    else {
	        // modelview transforms for orthographic camera:
	        dolly(xshift);
	        boom(yshift);
	        zoom(newfactor);
	    }

	    return this;
	}

	/**
	 * Ignores non-positive sizes and a frame that is not yet positive. Afterwards the frame is
	 * exactly width x height.
	 */
	public void resize(float width, float height) {
		// invalid viewport?
	    if (width <= 0.0f || height <= 0.0f || this.frame.x <= 0.0f || this.frame.y <= 0.0f) {
	        return;
		}

	    // The smaller of sx and sy is chosen (width < sy*frame.x is the same as sx < sy): 512x512
	    // to 1024x768 gives 1.5. frameeye then moves by half the size difference so the picture
	    // stays centered.
	    float sx = width/this.frame.x;
	    float sy = height/this.frame.y;
	    
		// keep aspect: use the smaller scale factor:
	    float a = (width < sy * this.frame.x) ? sx : sy;
	
	    // scale frame and frame eye:
	    scale(a);
	
	    // shift frame eye by half of the size change:
	    this.frameeye.x += (width  - this.frame.x) * 0.5;
	    this.frameeye.y += (height - this.frame.y) * 0.5;
		this.frame.x  = width;
		this.frame.y  = height;	
	}
		
	/**
	 * Scales frame and frameeye but leaves framescale alone.
	 */
	public void scale(float factor) {
		this.frame.scale(factor);
		this.frameeye.scale(factor);
	}
	
	public void fit(TBox box) {
		fit(box.getcorners());	
	}
	
	/**
	 * Keeps the view direction and up, recenters eye and target, and sets framescale and clipping
	 * so every point fits the frame. p needs at least one element; an empty array throws at p[0].
	 */
	public void fit(TVec3d[] p) {
	    // plane sides (point on side and inward direction):
	    TVec3d p01, p02;
	    TVec3d p11, p12;
	    TVec3d p21, p22;
	    TVec3d p31, p32;

	    // camera eye position:
	    TVec3d eye;
	    
	    // camera target position:
		TVec3d target;
	
	    // x, y or z min/max bounding limits:
	    float left,right,bottom,top,back,front;
	
	    // distance and camera scaling factor:
	    float distance,newscale;

	    // validate passed coordinates i.e. if the coordinate point count
	    // is 1 or all coordinate points are the same, we cannot determine
	    // a box size so return nothing:
		TVec3d first = p[0];
		// A single point or all-equal points give no extent, and the camera is then left
		// unchanged.
		boolean valid = false;
		for (int i = 1; i < p.length; i++) {
			if (!p[i].equals(first)) {
				valid = true;
				break;
			}
		}
		if (!valid) {
			return;
		}
	
	    // screen center:
	    this.frameeye = TVec2d.scale(this.frame, 0.5f).positionize();
		
	    distance = distance();

		// viewspace:
		TVec3d vz = TPos3d.minus(this.eye, this.target).normalize();
		TVec3d y  = TVec3d.normalize(this.up);
		TVec3d vy = TVec3d.multiply(y, vz);
		TVec3d vx = TVec3d.multiply(vz, vy);
	
	    eye = this.eye.vectorize();
	    target = this.target.vectorize();
	
	    // camera distance:
	    distance = TPos3d.minus(this.target, this.eye).length();
	
		// camera scale factor:
		newscale = Math.abs(framescale);
		// Clamped to eps..1/eps (about 8.4e6) so the half extents below stay finite.
		newscale = Math.max(Math.min(1/TConst.FLT_EPSILON, newscale), TConst.FLT_EPSILON);
		
	    TVec3d pv0;
	
	    // Each side plane gets a point half the visible extent from the eye plus an inward normal.
	    // A frame.x of 512 at scale 0.5 puts it 512 world units out.
	    pv0 = TVec3d.scale(vy, this.frame.x / newscale * 0.5f);
	    p02 = TVec3d.negate(vy);
	    p01 = TVec3d.plus(eye, pv0);
	    p12 = vy.clone();
	    p11 = TVec3d.minus(eye, pv0);
	
	    pv0 = TVec3d.scale(vx, this.frame.y / newscale * 0.5f);
	    p22 = TVec3d.negate(vx);
	    p21 = TVec3d.plus(eye, pv0);
	    p32 = vx.clone();
	    p31 = TVec3d.minus(eye, pv0);
	   
	    // minimal distance of the points to each frame side:
	    {
	    	// Smallest signed distance of any point along the inward normal. It is how far the
	    	// side can move inward (negative means outward) to touch the nearest point.
	    	float c = Float.MAX_VALUE;
	        for (int j = 0; j < p.length; j++) {
	        	float v = TVec3d.minus(p[j], p01).dot(p02);
	            c = (v < c) ? v : c;
	        }
	        right = c;
	    }{
	    	float c = Float.MAX_VALUE;
	        for (int j = 0; j < p.length; j++) {
	        	float v = TVec3d.minus(p[j], p11).dot(p12);
	            c = (v < c) ? v : c;
	        }
	        left = c;
	    }{
	    	float c = Float.MAX_VALUE;
	        for (int j = 0; j < p.length; j++) {
	        	float v = TVec3d.minus(p[j], p21).dot(p22);
	            c = (v < c) ? v : c;
	        }
	        top = c;
	    }{
	    	float c = Float.MAX_VALUE;
	        for (int j = 0; j < p.length; j++) {
	        	float v = TVec3d.minus(p[j], p31).dot(p32);
	            c = (v < c) ? v : c;
	        }
	        bottom = c;
	    }
	
	    // plane sides moved inward along the plane axis:
	    p01.plus(TVec3d.scale(p02, right));
	    p11.plus(TVec3d.scale(p12, left));
	    p21.plus(TVec3d.scale(p22, top));
	    p31.plus(TVec3d.scale(p32, bottom));
	
	    // camera z-center position:
	    {
	    	// PAN (vector multiplication - vx axis orthogonal to vy) + eye:
	    	TVec3d center = TVec3d.scale(vy, TVec3d.plus(p01,p11).scale(0.5f).minus(eye).dot(vy)).plus(eye);
			// TILT:
	    	center = TVec3d.scale(vx, TVec3d.plus(p21,p31).scale(0.5f).minus(center).dot(vx)).plus(center);
	    	// depth along view-axis:
	    	float depth;
	    	{
	    		// viewspace z-min and z-max:
	    		back = front = TVec3d.minus(p[0], center).dot(vz);
	    		// back is the largest coordinate along vz (nearest the eye) and front the
	    		// smallest. depth is their spread.
	    		for (int i = 1; i < p.length; i++) {
	    			TVec3d pv = TVec3d.minus(p[i], center);
	    			float c = pv.dot(vz);
	    			back  = (c > back) ? c : back;
	    			front = (c < front) ? c : front;
	    		}
	    		depth = back-front;
	    	}
			// camera scaling is always around the scene center:
			if (Math.abs(depth) < 1.0e-6) {
	    		// center point and target are in same position - 
				// zoom factor from box frame:
				target = TVec3d.plus(center, TVec3d.scale(vz,(back+front) * 0.5f));
				// Flat scene: keep the current distance and clip at 0.5 to 1.5 of it, so a
				// distance of 10 gives 5..15.
				eye    = TVec3d.plus(target, TVec3d.scale(vz, distance));
				clipFront = distance * 0.5f;
				clipBack = distance + distance * 0.5f;
			}
			else {
	    		// eye is half the depth in front of the farthest point, target one depth behind the eye:
				eye    = TVec3d.plus(center, TVec3d.scale(vz, back)).plus(TVec3d.scale(vz, depth * 0.5f));
				// The eye ends half the depth beyond the nearest point, so the clip range
				// depth*0.5..depth*1.5 spans exactly the points: depth 4 gives 2..6 from the eye.
				target = TVec3d.minus(eye, TVec3d.scale(vz, depth));
			    clipFront = depth * 0.5f;
				clipBack = depth * 0.5f + depth;
			}
		}
	    
	    // get width and height by returning back to view axis:
	    {
			// Widths and heights are at least 1e-6 so the divisions below stay finite.
			float w = TVec3d.minus(p01,p11).length();
			float h = TVec3d.minus(p21,p31).length();
			
			// scaling is throttled by eps:
			w = (w < 1.0e-6f) ? 1.0e-6f : w;
			h = (h < 1.0e-6f) ? 1.0e-6f : h;
			
	    	// The smaller ratio wins so both sides fit: a 512x512 frame with w 100 and h 200 gives
	    	// 2.56.
	    	float sx = this.frame.x / w;
	    	float sy = this.frame.y / h;	
			newscale = (sx < sy) ? sx : sy;
	    }
	
	    // aspect is also affected... we change the scaling according to the aspect ratio:
	    this.framescale = newscale;
		// Eye and target are written only here at the end; all scans above use the old ones.
		this.target = target.positionize();
		this.eye = eye.positionize();
	}
	
	/**
	 * Sets clipFront and clipBack to enclose the box corners along the view axis, keeping eye and
	 * target.
	 */
	public void fitclipping(TBox box) {
	    // box coordinates:
		TVec3d[] p = box.getcorners();
	
		// view axis (from target to eye):
		TVec3d z = z();
	
	    // camera eye position:
	    TVec3d eye = this.eye.vectorize();
	
	    // min/max values bounding the camera front and back clipping:
	    // ... max clip - back; min clip - front
	    float clipmax, clipmin;
	
	    // map [near..far] into [-clipmax..-clipmin]:
	    {
	        // Distances are taken along -z, so they are positive in front of the eye. The front
	        // value is then pulled 2.5 percent toward the eye: 100 becomes 97.5, -100 becomes
	        // -102.5.
	        clipmax = clipmin = -TVec3d.minus(p[0], eye).dot(z);
	        for (int i = 1; i < p.length; i++) {
	        	float c = -TVec3d.minus(p[i], eye).dot(z);
	            clipmax = Math.max(clipmax, c);
	            clipmin = Math.min(clipmin, c);
	        }
	    }
	 
	    // embed front clipping by 2.5 percent:
	    clipmin = clipmin * (clipmin > 0.0f ? 0.975f : 1.025f);
	    
	    // clipmin check:
	    if (TConst.FLT_EPSILON > Math.abs(clipmin - clipmax)) {
	        // Equal planes would give a zero depth range, so they are spread by 1e-5 each way.
	        clipmin = clipmin - 0.00001f;
	        clipmax = clipmax + 0.00001f;
	    }
	    
	    // front clip for perspective must be at least be 0.1%:
	    if (perspective()) {
			// The perspective back clip reaches at least the target. A front clip under 1e-5
			// becomes distance/1000, so a distance of 10 gives 0.01.
			float d = distance();	    
		    clipmax = (d > clipmax) ? d         : clipmax;
		    clipmin = (0.00001f > clipmin) ? d/1000.0f : clipmin;
	    }
	    
	    // update clipping planes:
	    this.clipFront = clipmin;
	    this.clipBack  = clipmax;
	}
	
	/**
	 * Overwrites p's x and y with normalized values before transforming, so the caller's point
	 * changes. z passes through unchanged.
	 */
	public TPos3d unproject(TPos3d p) {
		TRect rc = new TRect();
		TMatrix modelRef = new TMatrix();
		TMatrix projRef = new TMatrix();
	    getmatrices(modelRef, projRef, rc);	    
	    
	    // x 0..frame.x maps to -1..1 and y 0..frame.y maps to 1..-1, so y 128 of 512 gives 0.5.
	    p.x = (p.x - rc.left) / rc.right * 2.0f - 1.0f;
	    // cocoa has y-dir upside down: inverse 0..max to max..0
	    p.y = (rc.top - p.y) / rc.bottom * 2.0f + 1.0f;

	    return ((TMatrix) TMatrix.multiply(modelRef, projRef).inverse()).multiply(p);
	}
	
	@Override
	public String toString() {
		return 
			"flags=" + this.flags +
			" eye="  + this.eye.toString() +
			" target=" + this.target.toString() +
			" up=" + this.up.toString() +
			" clipFront=" + this.clipFront +
		    " clipBack=" + this.clipBack +
		    " frame=" + this.frame.toString() +
		    " frameeye=" + this.frameeye.toString() +
		    " framescale=" + this.framescale;
	}
	

}
