/*
 * Draws a 3D model on a GLSurfaceView with one shader program and lets the user pick occurrences
 * by touching the screen. onSurfaceChanged builds the program and looks up its attribute and
 * uniform locations. Each onDrawFrame loads or reloads the model, updates the camera from queued
 * touch events, and may run a locate pass that paints every occurrence in a color encoding its
 * array index and reads those pixels back. It then clears and draws the opaque phase and the two
 * translucent phases. Requests from other threads (locate, accelerated display, screenshots) are
 * stored in fields that the next frame consumes. Accelerated display times whole frames and adds
 * one flag per slow frame: first the alternative occurrence from getAltLODOccurrence, then
 * dropping PMI occurrences, then a triangle budget per frame.
 */
package com.siemens.semv.viewer3d;

import android.app.Activity;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.siemens.semv.doc.SEVDocument;
import com.siemens.semv.doc.SEVModel3d;
import com.siemens.semv.math.TBox;
import com.siemens.semv.math.TCamera;
import com.siemens.semv.math.TVec3d;
import com.siemens.semv.math.TouchEventHandler;
import com.siemens.semv.utils.Error;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DocumentRenderer implements GLSurfaceView.Renderer
{
    private static String TAG = DocumentRenderer.class.getSimpleName();

	// shader sources, passed in as strings
	private final String VertexShaderCode =
		"attribute vec3 aPos;\n" +
		"attribute vec3 aNorm;\n" +
        "uniform bool uEnableLighting;\n" +
        "uniform bool uHighlightStyle;\n" +
		"uniform mat4 mvMatrix;\n" +
		"uniform mat4 prMatrix;\n" +
		"uniform mat4 occMatrix;\n" +
		"uniform vec4 difCol;\n" +
		"uniform vec3 specCol;\n" +
		"varying vec3 vBackCol;\n" +
		"varying vec3 vFrontCol;\n" +
		"const vec4 dirDif1 = vec4(-.4034, .259, .8776, 0.);\n" +
		"const vec4 dirDif2 = vec4(.4034, -.259, .8776, 0.);\n" +
		"const vec4 dirHalf = vec4(-.4034, .259, .8776, 0.);\n" +
		"void main(void) \n" +
		"{\n" +
		"    gl_Position = prMatrix * mvMatrix * occMatrix * vec4(aPos, 1.);\n" +
        "   if (uEnableLighting)\n" +
        "   {\n" +
		"       vec4 rotNorm = mvMatrix * occMatrix * vec4(aNorm, .0);\n" +
		"       vFrontCol = difCol.rgb * 0.75*max( 0., dot(rotNorm, dirDif1) );\n" +
		"       vFrontCol += difCol.rgb * 0.25*max( 0., dot(rotNorm, dirDif2) );\n" +
		"       vFrontCol += 2.*specCol * pow( max( 0., dot(rotNorm, dirHalf) ), 40.);\n" +
		"       vBackCol = difCol.rgb * 0.75*-min( 0., dot(rotNorm, dirDif1) );\n" +
		"       vBackCol += difCol.rgb * 0.25*-min( 0., dot(rotNorm, dirDif2) );\n" +
		"       vBackCol += 2.*specCol * pow( max( 0., dot(rotNorm, dirHalf) ), 40.);\n" +
        "       if (uHighlightStyle)\n" +
        "       {\n" +
        "           vFrontCol += 0.2 * difCol.rgb;\n" +
        "           vBackCol += 0.2 * difCol.rgb;\n" +
        "       }\n" +
        "   }\n" +
        "   else\n" +
        "   {\n" +
        "       vFrontCol = difCol.rgb;\n" +
        "       vBackCol = difCol.rgb;\n" +
        "   }\n" +
		"}\n";

	/**
	 * The fragment shader picks the front or back color with gl_FrontFacing and takes alpha only
	 * from difCol.a, so translucency depends on the alpha uniform that drawModel sets for each
	 * style and phase.
	 */
	private final String FragmentShaderCode =
		"#ifdef GL_ES\n" +
		"precision highp float;\n" +
		"#endif\n" +
		"uniform vec4 difCol;\n" +
		"varying vec3 vBackCol;\n" +
		"varying vec3 vFrontCol;\n" +
		"void main(void) \n" +
		"{\n" +
		"    if (gl_FrontFacing)\n" +
		"        gl_FragColor = vec4( vFrontCol, difCol.a);\n" +
		"    else\n" +
		"        gl_FragColor = vec4( vBackCol, difCol.a);\n" +
		"}\n";

    private Activity activity;

	/**
	 * Both are set by setModel. While model is null, loadModel returns at once and onDrawFrame
	 * draws nothing, so pixelLocate and drawModel are never reached.
	 */
	private SEVDocument document = null;
	private SEVModel3d model = null;

	/**
	 * Surface size from onSurfaceChanged. It is used to resize the camera, to inform the touch
	 * handler, and to flip the y coordinate of a locate point.
	 */
	private int width = 0;
	private int height = 0;

	/**
	 * Receives the surface size each frame and applies its queued gestures to the camera before
	 * the matrices are read.
	 */
	private TouchEventHandler touches = null;

	/**
	 * Projection and model-view are refilled by camera.getmatrices every frame. The occurrence
	 * matrix is replaced by each occurrence's own array while drawing.
	 */
	private float[] matrixProjection = null;
	private float[] matrixModelView = null;
	private float[] matrixOccurrence = null;

	/**
	 * Stays -1 when either shader fails to compile, because loadProgram then returns before
	 * creating a program.
	 */
	private int programId = -1;

	/**
	 * Looked up again after every program load in onSurfaceChanged. GL returns -1 for a name it
	 * cannot find in the linked program.
	 */
	private int positionPtr = -1;
	private int normalPtr = -1;
	private int enableHighlightPtr = -1;
	private int enableLightingPtr = -1;
    private int vpMatrixModelViewPtr = -1;
	private int vpMatrixProjectionPtr = -1;
	private int vpMatrixOccurrencePtr = -1;
	private int diffusePtr = -1;
	private int specularPtr = -1;

	/**
	 * True until the first complete frame. Only that frame fits the camera to the displayed range,
	 * so later frames keep the user's view.
	 */
	private boolean firstDisplay = true;

	/**
	 * Format and type passed to glReadPixels in pixelLocate. They also choose how
	 * getLocateColorsFromInt encodes an index into a color, so reading and writing stay
	 * consistent.
	 */
	private int colorReadFormat = 0;
	private int colorReadType = 0;
	private int packAlignment = 0;
	private boolean infoOnSelection = false;

	/**
	 * The culling default of the current phase, set by beginPhase. drawModel reads it to restore
	 * culling after a PMI, sheet or body-flag-less occurrence has turned culling off.
	 */
	private boolean cullFace = false;

	/**
	 * Once set by a failed load, every later onDrawFrame returns right after loadModel.
	 */
	private boolean aborting = false;
	/**
	 * Set on every surface creation, so the next frame reloads the model's GL data. It is cleared
	 * after a load or a reload.
	 */
	private boolean needloadModel = true;

    /**
     * Bit set of ACCEL_DISPLAY_MODE_* values. increaseAcceleratedDisplayLevel ORs them in one at a
     * time, and nothing in this class clears them.
     */
    private int acceleratedDisplayFlags = 0;
    /**
     * Triangle budget per frame. It stays Long.MAX_VALUE, meaning no limit, until
     * ACCEL_DISPLAY_MODE_DROP_OCCS is set.
     */
    private long stopAtTriangleCount = Long.MAX_VALUE;

    // True when acceleration limit was reached, don't change accelerated display level anymore
    private boolean lockAcceleratedDisplay = false;

    /**
     * Written from other threads through the synchronized accessors. drawModel samples it once at
     * its start, so one frame never mixes both modes.
     */
    private boolean doAcceleratedDisplay = false;

	long prevTime = 0;

	/**
	 * A pending locate request as x, y and size. It is written by locate and consumed by
	 * getLocateInfo, both synchronized, so the GL thread always sees a complete triple.
	 */
	private boolean doLocate = false;
	private float[] locatePoint = new float[3];

	// Highlight color for selected occurrences
	float[] locateColor = new float[] {0.0f, 1.0f, 0.0f};

    /**
     * Pending screenshot request. It is published by requestScreenShot and taken and cleared by
     * makeScreenShot on the GL thread after a frame is drawn.
     */
    GLScreenShot screenShot = null;

    /**
     * Multi toggles the hit occurrence independently of the others. Single deselects the others
     * before selecting. None deselects everything on each locate and selects nothing.
     */
    SelectionMode selectionMode = SelectionMode.Multi;

    /**
     * Optional. Its callbacks run on whichever thread calls the notify methods; in this class that
     * is the GL thread, from loadModel and pixelLocate.
     */
    DocumentRendererListener rendererListener = null;

	/**
	 * Values are consecutive so drawModel can loop from a start phase to an end phase inclusive.
	 * LOCATE is always drawn alone, and the visible image uses OPAQUE through TRANSLUCENT_FRONT.
	 * NUM_PHASES is assigned to phase as a sentinel to stop the loop early.
	 */
	static final int RENDER_PHASE_LOCATE                = 0;
	static final int RENDER_PHASE_OPAQUE                = 1;
	static final int RENDER_PHASE_TRANSLUCENT_BACK      = 2;
	static final int RENDER_PHASE_TRANSLUCENT_FRONT     = 3;
	static final int RENDER_PHASE_NUM_PHASES            = 4;

    /**
     * Distinct bits, so they combine with OR and are tested with AND.
     */
    public static final int ACCEL_DISPLAY_MODE_NONE      = 0;
    public static final int ACCEL_DISPLAY_MODE_LOW_LOD   = 1;
    public static final int ACCEL_DISPLAY_MODE_DROP_PMI  = 2;
    public static final int ACCEL_DISPLAY_MODE_DROP_OCCS = 4;

    /**
     * Nanoseconds, compared with differences of System.nanoTime. The DROPOCC limit is also the
     * numerator of the triangle budget.
     */
    public static final long ACCEL_DISPLAY_TIME_LIMIT = 100000000L;  // 0.1sec
    public static final long ACCEL_DISPLAY_DROPOCC_TIME_LIMIT = 100000000L;  // 0.1sec

	enum SelectionMode
	{
        None,
		Single,
		Multi
	}

    public enum DocumentRendererStatus
    {
        OutOfMemory,
        GeneralOpenError
    }

    public interface DocumentRendererListener
    {
        void onSelectionChanged();
        void onStatusChanged(DocumentRendererStatus status);
    }

    /**
     * Only the projection and model-view arrays are allocated; the occurrence matrix comes from
     * each occurrence while drawing.
     */
    public DocumentRenderer(Activity activity, TouchEventHandler touches)
    {
	    this.activity = activity;
		this.touches = touches;

		matrixModelView = new float[16];
		matrixProjection = new float[16];
		matrixOccurrence = null;
	}

	/**
	 * Does no GL work itself. The next onDrawFrame calls loadModel, which loads a model that is
	 * not yet loaded.
	 */
	void setModel( SEVDocument document, SEVModel3d model )
	{
		this.document = document;
		this.model = model;
	}

    /**
     * Rebuilds the program on every call. Locations can only be queried after linking, and
     * glUseProgram is needed so the uniforms set later go to this program.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
		this.width = width;
		this.height = height;
		
		loadProgram();
		positionPtr = GLES20.glGetAttribLocation(programId, "aPos");
		normalPtr = GLES20.glGetAttribLocation(programId, "aNorm");
        enableHighlightPtr = GLES20.glGetUniformLocation(programId, "uHighlightStyle");
        enableLightingPtr = GLES20.glGetUniformLocation(programId, "uEnableLighting");
        vpMatrixModelViewPtr = GLES20.glGetUniformLocation(programId, "mvMatrix");
        vpMatrixProjectionPtr = GLES20.glGetUniformLocation(programId, "prMatrix");
        vpMatrixOccurrencePtr = GLES20.glGetUniformLocation(programId, "occMatrix");
		diffusePtr = GLES20.glGetUniformLocation(programId, "difCol");
		specularPtr = GLES20.glGetUniformLocation(programId, "specCol");

		GLES20.glUseProgram(programId);

		GLES20.glViewport(0, 0, width, height);

		// The implementation's preferred read format and type are queried, then replaced by
		// GL_RGBA and GL_UNSIGNED_BYTE, a pair every OpenGL ES 2.0 implementation accepts for
		// glReadPixels.
		int tmp[] = new int[1];
		GLES20.glGetIntegerv( GLES20.GL_IMPLEMENTATION_COLOR_READ_FORMAT, tmp, 0);
		colorReadFormat = tmp[0];
		GLES20.glGetIntegerv( GLES20.GL_IMPLEMENTATION_COLOR_READ_TYPE, tmp, 0);
		colorReadType = tmp[0];
		GLES20.glGetIntegerv( GLES20.GL_PACK_ALIGNMENT, tmp, 0);
		packAlignment = tmp[0];
        colorReadType = GLES20.GL_UNSIGNED_BYTE;
        colorReadFormat = GLES20.GL_RGBA;

        if ( !firstDisplay && model != null )
		{
			model.getCamera();
		}
    }

    /**
     * Only flags a reload. The GL work happens in the next onDrawFrame, once the program exists
     * from onSurfaceChanged.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
		needloadModel = true;
    }

    private void loadModel()
    {
		// Frames drawn before setModel have nothing to load.
		if ( aborting || model == null )
			return;
		// Stays Success when the model is already loaded and no reload is due, so a frame with
		// nothing to load never aborts.
		int result = Error.Success;
		// A first load also clears needloadModel, so the reload branch below is skipped in the
		// same call rather than loading twice.
		if ( !model.isLoaded() )
		{
			result = model.load( document );
			needloadModel = false;
		}
		if( needloadModel )
		{
			result = model.reload( document );
			needloadModel = false;
		}

		// An out of memory result is reported as such and any other failure as a general error.
		// After either, every later frame returns without drawing.
		if ( result == Error.OutOfMemory )
		{
            notifyStatusChanged(DocumentRendererStatus.OutOfMemory);
			aborting = true;
		}
		else if ( result != Error.Success )
        {
            notifyStatusChanged(DocumentRendererStatus.GeneralOpenError);
			aborting = true;
        }
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
		// Bound again each frame so the uniform calls below always target this renderer's program.
		GLES20.glUseProgram(programId);

		loadModel();
		if ( aborting )
			return;

		if ( model != null )
		{
			TCamera camera = model.getCamera();
			TBox rangeBox = model.getDisplayedRange( 0.04f );

            // If either the camera or the range box is missing, this frame clears and draws
            // nothing.
            if ((camera != null) && (rangeBox != null))
            {
				// The size goes to the camera and the touch handler before events are applied, so
				// gestures map onto the current surface size. Clipping is refitted every frame,
				// while the camera is fitted only on the first.
				camera.resize( width, height );

				touches.SetInputDeviceInfo( width, height );
				if ( firstDisplay )
					camera.fit( rangeBox );
				camera.fitclipping( rangeBox );

				touches.ApplyEventsToCamera( camera, 0, rangeBox );
				// Read after the events are applied, so this frame shows the latest gesture.
				camera.getmatrices(matrixModelView, matrixProjection, null);

				GLES20.glUniformMatrix4fv(vpMatrixProjectionPtr, 1, false, matrixProjection, 0);
				GLES20.glUniformMatrix4fv(vpMatrixModelViewPtr, 1, false, matrixModelView, 0);

				// Consumes the pending request, so at most one locate pass runs per frame.
				float[] locateInputPoint = getLocateInfo();
				GLES20.glDepthMask( true );

				// The white clear color is the value pixelLocate treats as "no occurrence". The
				// buffer is cleared again right after, so the index colors are never shown.
				if ( null != locateInputPoint )
				{
					// Render the occurrences in their index colors to pick one by pixel color
                    GLES20.glClearColor(1, 1, 1, 1);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                    drawModel(gl, RENDER_PHASE_LOCATE, RENDER_PHASE_LOCATE);
					pixelLocate( locateInputPoint );
				}

                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
                drawModel(gl, RENDER_PHASE_OPAQUE, RENDER_PHASE_TRANSLUCENT_FRONT);

                // Runs after all phases are drawn, so the capture contains the finished frame.
                makeScreenShot();

				firstDisplay = false;

			}
		}
    }

	/**
	 * Both shaders must compile before a program is made. After linking they are flagged for
	 * deletion, and GL frees them together with the program.
	 */
	private void loadProgram()
	{
		programId = -1;
		int fragmentShader = loadShader(FragmentShaderCode, GLES20.GL_FRAGMENT_SHADER);
		int vertexShader = loadShader(VertexShaderCode, GLES20.GL_VERTEX_SHADER);
		if (0 == vertexShader || 0 == fragmentShader)
		{
			return;
		}

		// create empty OpenGL ES Program
		programId = GLES20.glCreateProgram();

		// add the vertex shader to program
		GLES20.glAttachShader(programId, vertexShader);

		// add the fragment shader to program
		GLES20.glAttachShader(programId, fragmentShader);

		// create OpenGL ES program executables
		GLES20.glLinkProgram(programId);

		GLES20.glDeleteShader(vertexShader);
		GLES20.glDeleteShader(fragmentShader);
	}

	/**
	 * Returns the shader id, or 0 when compilation fails, which loadProgram checks for.
	 */
	private int loadShader(String shaderCode, int type)
	{
		int[] compiled = new int[1];

		int shaderId = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shaderId, shaderCode);

        // Compile the shader
        GLES20.glCompileShader(shaderId);

		GLES20.glGetShaderiv(shaderId, GLES20.GL_COMPILE_STATUS, compiled, 0 );
		if ( GLES20.GL_FALSE != compiled[0] )
			return shaderId;

		// we have an error
		GLES20.glGetShaderiv(shaderId, GLES20.GL_INFO_LOG_LENGTH, compiled, 0 );

		return 0;
	}

    /**
     * LOCATE draws without blending or culling, so both faces of every surface get index colors.
     * OPAQUE writes depth and culls back faces. TRANSLUCENT_BACK turns depth writes off, blends,
     * culls front faces so only back faces are drawn, and pushes them back with a polygon offset.
     * TRANSLUCENT_FRONT then draws the front faces over them. The depth test stays on in both
     * translucent phases, so opaque geometry written earlier still hides translucent geometry
     * behind it.
     */
    void beginPhase(GL10 gl, int renderPhase)
    {
        if (renderPhase == RENDER_PHASE_LOCATE)
        {
            GLES20.glDepthMask(true);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);
            cullFace = false;
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);
        }
        else if (renderPhase == RENDER_PHASE_OPAQUE)
        {
            GLES20.glDepthMask(true);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);

            cullFace = true;
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);
        }
        else if (renderPhase == RENDER_PHASE_TRANSLUCENT_BACK)
        {
            GLES20.glDepthMask(false);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
            // Color blends by source alpha, while destination alpha is accumulated with ONE, ONE.
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
            GLES20.glEnable(GLES20.GL_POLYGON_OFFSET_FILL);
            GLES20.glPolygonOffset(1.0f, 1.0f);

            cullFace = true;
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_FRONT);
        }
        else if (renderPhase == RENDER_PHASE_TRANSLUCENT_FRONT)
        {
            GLES20.glDepthMask (false);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
            GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE);
            GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL);

            cullFace = true;
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);
        }
    }

    /**
     * Each call adds at most one flag, and only when the frame took longer than the limit.
     * Example: 200,000,000 ns for 400,000 triangles with LOW_LOD and DROP_PMI already set is 500
     * ns per triangle. That gives a budget of 100,000,000 / 500 = 200,000 triangles, raised to at
     * least 1000.
     */
    private void increaseAcceleratedDisplayLevel(long currentTime, long triangles)
    {
        int prevAccelDispFlags = acceleratedDisplayFlags;
        if ((acceleratedDisplayFlags & ACCEL_DISPLAY_MODE_LOW_LOD) == 0)
        {
            if (currentTime > ACCEL_DISPLAY_TIME_LIMIT)
                acceleratedDisplayFlags |= ACCEL_DISPLAY_MODE_LOW_LOD;
        }
        else if ((acceleratedDisplayFlags & ACCEL_DISPLAY_MODE_DROP_PMI) == 0)
        {
            if (currentTime > ACCEL_DISPLAY_TIME_LIMIT)
                acceleratedDisplayFlags |= ACCEL_DISPLAY_MODE_DROP_PMI;
        }
        else if ((acceleratedDisplayFlags & ACCEL_DISPLAY_MODE_DROP_OCCS) == 0)
        {
            stopAtTriangleCount = Long.MAX_VALUE;
            if (currentTime > ACCEL_DISPLAY_DROPOCC_TIME_LIMIT)
            {
                acceleratedDisplayFlags |= ACCEL_DISPLAY_MODE_DROP_OCCS;
                if (triangles != 0)
                {
                    stopAtTriangleCount = ACCEL_DISPLAY_DROPOCC_TIME_LIMIT / (currentTime / triangles);
                    // If limit value is lesser than 1000, set it to triangle number which guarantee to render one shape
                    if (stopAtTriangleCount < 1000)
                        stopAtTriangleCount = 1000;
                }
            }
            // The third step always locks the level, whether or not it set a flag.
            lockAcceleratedDisplay = true;
        }
        // A frame under the limit leaves the flags unchanged, which locks the level. drawModel
        // then stops calling glFinish and stops calling this method.
        if (!lockAcceleratedDisplay && prevAccelDispFlags == acceleratedDisplayFlags)
            lockAcceleratedDisplay = true;
    }

    /**
     * These accessors are synchronized because they are called from other threads, while drawModel
     * reads the value on the GL thread.
     */
    public synchronized void enableAcceleratedDisplay ()
    {
        doAcceleratedDisplay = true;
    }

    public synchronized void disableAcceleratedDisplay ()
    {
        doAcceleratedDisplay = false;
    }

    public synchronized boolean getAcceleratedDisplay ()
    {
        return doAcceleratedDisplay;
    }

    /**
     * Draws the phases from startPhase to endPhase inclusive. Within each phase it goes through
     * every occurrence and every region that occurrence references, picking culling, lighting and
     * colors, then issuing one indexed draw per region. With accelerated display on, it also
     * counts triangles against the budget and times the frame.
     */
    void drawModel(GL10 gl, int startPhase, int endPhase)
    {

    	SEVModel3d.Occurrence[] occurrences = model.getOccurrences();
		SEVModel3d.Region[] regions = model.getRegions();
		int[] regionIndexes = model.getRegionIndexes();
		SEVModel3d.VertexBufferObject[] vbos = model.getVertexBufferObjects();
		SEVModel3d.Style[] styles = model.getStyles();
		float[] locateColorFloats = new float[3];

		int phase = startPhase;
        long startTime = 0;
        long triangleNum = 0;

		boolean showPMI = model.isPMIShown();

        boolean doAccDisp = getAcceleratedDisplay ();

		// lighting is only used outside of the locate phase
		boolean lightingPhase = startPhase != RENDER_PHASE_LOCATE;

		// Defaults to gray, unhighlighted, so anything drawn before the first style upload has a
		// defined color.
		GLES20.glUniform1i(enableHighlightPtr, 0);
		GLES20.glUniform1i(enableLightingPtr, lightingPhase ? 1 : 0);

		GLES20.glUniform4f(diffusePtr, .5f, .5f, .5f, 1.f);
		GLES20.glUniform3f(specularPtr, .5f, .5f, .5f );

		// If any of the model's arrays is missing, nothing is drawn, but the timing below still
		// runs.
		if ( null != occurrences && null != regions && null != regionIndexes &&
			null != vbos && null != styles )
		{
			// Mirrors the last value sent to the lighting uniform, so the uniform is only re-sent
			// when the value changes.
			boolean enableLighting = true;

			// loop over renderphases, occurrences, regions and render each region
            while (phase <= endPhase)
            {
                // startTime is set only in the first phase, so the measured time covers every
                // phase of the frame.
                beginPhase(gl, phase);

                if (startTime == 0)
                    startTime = System.nanoTime ();

            	// Reset each phase, so the first style in each phase is uploaded with that phase's
            	// alpha.
            	SEVModel3d.Style lastStyle = null;
            	for ( int occIdx = 0; occIdx < occurrences.length; occIdx++ )
            	{
            		SEVModel3d.Occurrence occurrence = occurrences[ occIdx ];

					if ( null == occurrence ||
	    						(!occurrence.isVisible()) ||
	    						(!showPMI && occurrence.isPMI()) )
						continue;

                    // Only the alternative is drawn when LOW_LOD is active. All later checks, the
                    // matrix and the regions come from it, but occIdx still counts the original
                    // array, so a pick maps back to the original occurrence.
                    SEVModel3d.Occurrence altOcc = occurrence.getAltLODOccurrence ();

                    if ((null != altOcc) && (doAccDisp) && ((acceleratedDisplayFlags & ACCEL_DISPLAY_MODE_LOW_LOD) == ACCEL_DISPLAY_MODE_LOW_LOD))
                        occurrence = altOcc;

                    int overrideStyle = occurrence.getStyleOverride();

                    // skip rendering PMIs
                    if (occurrence.isPMI() && (doAccDisp) && ((acceleratedDisplayFlags & ACCEL_DISPLAY_MODE_DROP_PMI) == ACCEL_DISPLAY_MODE_DROP_PMI))
						continue;

					// PMI and selected occurrences get lighting off here. For selected ones, the
					// opaque-phase highlight below turns it back on.
					if ( lightingPhase )
					{
						boolean enable = !occurrence.isPMI();
						if ( occurrence.isSelected() )
						{
							enable = false;
						}
						if ( enable != enableLighting )
						{
							GLES20.glUniform1i(enableLightingPtr, enable ? 1 : 0);
							enableLighting = enable;
						}
					}

					GLES20.glUniform1i(enableHighlightPtr, 0);

                    // PMI occurrences are never culled. Occurrences without body flags are
                    // unculled in the opaque phase, and sheets are unculled in every phase.
                    // Everything else follows the phase default.
                    if (occurrence.isPMI())
                    {
                        GLES20.glDisable(GLES20.GL_CULL_FACE);
                    }
                    // For occs without body flags
					else if ( !occurrence.hasBodyFlags() )
					{
						//check render phase
						if ( RENDER_PHASE_OPAQUE == phase )
							GLES20.glDisable(GLES20.GL_CULL_FACE);
						else
						{
							if ( cullFace )
								GLES20.glEnable(GLES20.GL_CULL_FACE);
							else
								GLES20.glDisable(GLES20.GL_CULL_FACE);
						}
					}
                    // If body flags exists
					else
					{
						// cull face so we don't see backfaces, open surfaces like sheets need this
						if ( occurrence.isSheet() )
							GLES20.glDisable(GLES20.GL_CULL_FACE);
						else
						{
							if ( cullFace )
								GLES20.glEnable(GLES20.GL_CULL_FACE);
							else
								GLES20.glDisable(GLES20.GL_CULL_FACE);
						}
					}

					// Uploaded per occurrence, so every region of one occurrence shares its
					// placement.
					matrixOccurrence = occurrence.getMatrix();
					GLES20.glUniformMatrix4fv(vpMatrixOccurrencePtr, 1, false, matrixOccurrence, 0);

					// An occurrence references regionIndexes[offset] through regionIndexes[offset
					// + count - 1]. For example, offset 10 with count 3 uses entries 10 to 12. A
					// negative offset means no regions. Entries out of range are skipped, and
					// running past the array ends the loop.
					int countRegions = occurrence.getRegionCount();
					int regionref = occurrence.getRegionOffset();
					if ( regionref < 0 )
						continue;
					for ( int k = 0; k < countRegions; k++ )
					{
                        if (regionref + k >= regionIndexes.length)
                        	break;
						int regIdx = regionIndexes[ regionref + k ];
						if ( regIdx < 0 || regIdx >= regions.length )
							continue;
						SEVModel3d.Region region = regions[ regIdx ];
						if ( null == region )
							continue;

						// Lighting is off so the flat color written to the framebuffer is exactly
						// the encoded occIdx.
						if( RENDER_PHASE_LOCATE == phase )
						{
							GLES20.glUniform1i(enableLightingPtr, 0);

							getLocateColorsFromInt(occIdx, locateColorFloats);
							GLES20.glUniform4f(diffusePtr, locateColorFloats[0], locateColorFloats[1], locateColorFloats[2], 1.f);
							GLES20.glUniform3f(specularPtr, locateColorFloats[0], locateColorFloats[1], locateColorFloats[2]);
						}
						else
						{
							// Selected occurrences are drawn only in the opaque phase, in
							// locateColor with highlight and lighting on, whatever their style's
							// opacity. lastStyle is cleared so the next unselected region uploads
							// its style again.
							if ( occurrence.isSelected() )
							{
								if( !( RENDER_PHASE_OPAQUE == phase ) )
								continue;
								else
								{
									GLES20.glUniform4f(diffusePtr, locateColor[0], locateColor[1], locateColor[2], 1.f);
									GLES20.glUniform3f(specularPtr, locateColor[0], locateColor[1], locateColor[2]);
									GLES20.glUniform1i(enableHighlightPtr, 1);
									GLES20.glUniform1i(enableLightingPtr, 1);

									enableLighting = true;
									lastStyle = null;
								}
							}
							else
							{
								// A style override of 0 or more replaces the region's shader. An
								// index at or past the end of styles uploads nothing and keeps the
								// current colors.
								int shaderStyle = region.getShader();
								if ( overrideStyle >= 0)
									shaderStyle = overrideStyle;
								if( shaderStyle < styles.length )
								{
									SEVModel3d.Style style = styles[ shaderStyle ];
									if ( null != style )
									{
										//		check render phase
										if( (RENDER_PHASE_OPAQUE == phase && style.opacity < 0.999f ) ||
											( RENDER_PHASE_TRANSLUCENT_BACK == phase && style.opacity > 0.999f ) ||
											( RENDER_PHASE_TRANSLUCENT_FRONT == phase && style.opacity > 0.999f ) )
											continue;
										if ( style != lastStyle )
										{
											float alpha = styles[ shaderStyle ].opacity;
											if ( RENDER_PHASE_TRANSLUCENT_BACK == phase )
												alpha *= 0.05f;
											else if ( RENDER_PHASE_TRANSLUCENT_FRONT == phase )
												alpha *= 0.95f;
											GLES20.glUniform4f(diffusePtr, styles[ shaderStyle ].diffuse[ 0 ], styles[ shaderStyle ].diffuse[ 1 ],
												styles[ shaderStyle ].diffuse[ 2 ], alpha );
											GLES20.glUniform3f(specularPtr, styles[ shaderStyle ].specular[ 0 ], styles[ shaderStyle ].specular[ 1 ],
												styles[ shaderStyle ].specular[ 2 ] );
											GLES20.glUniform1i(enableHighlightPtr, 0);

											lastStyle = style;
										}
									}
								}
							}
						}

						// Vertices are interleaved at 24 bytes each: the position is three floats
						// at byte 0 and the normal three floats at byte 12. Index offsets are in
						// shorts, so element offset 300 becomes byte offset 600. Both buffers are
						// unbound afterwards, so client-array draws such as drawRangeBox see no
						// bound buffer.
						int regionVboIndex = region.getVboIndex();

						if ( regionVboIndex < vbos.length )
						{
	                        SEVModel3d.VertexBufferObject vbo = vbos[ regionVboIndex ];
							int posBuffer = vbo.getPositionBuffer();
							int indexBuffer = vbo.getIndexBuffer();

					    	GLES20.glEnableVertexAttribArray(positionPtr);
					    	GLES20.glEnableVertexAttribArray(normalPtr);

							int regionMode = region.getMode();
							GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, posBuffer);
					        GLES20.glVertexAttribPointer(positionPtr,
					                                     3,
					                                     GLES20.GL_FLOAT, false,
					                                     24,
					                                     (0));

					        GLES20.glVertexAttribPointer(normalPtr,
					                                     3,
					                                     GLES20.GL_FLOAT, false,
					                                     24,
					                                     (12));

							int regionNumElements = region.getElementCount();
							int regionOffset = region.getElementOffset();

							GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
							GLES20.glDrawElements(regionMode, regionNumElements,
								GLES20.GL_UNSIGNED_SHORT, regionOffset * 2);

							GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
							GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

                            // With the budget at Long.MAX_VALUE neither test can stop drawing.
                            // Within an occurrence, regions continue until the count is more than
                            // 1000 over the budget. After each occurrence, any overshoot sets the
                            // sentinel phase and stops all phases.
                            triangleNum += region.getTriangleCount ();

                            if (doAccDisp && triangleNum - 1000 > stopAtTriangleCount)
                                break;

							logErrors();
						}

					}
					if (doAccDisp && triangleNum > stopAtTriangleCount)
					{
                        phase = RENDER_PHASE_NUM_PHASES;
                        break;
					}
				}

				// break to skip incrementing phase
				if ( RENDER_PHASE_NUM_PHASES == phase )
					break;
                phase++;
            }
		}
        // Waits for the GPU, so the measured time includes the actual rendering. This only happens
        // while the level is not yet locked.
        if (doAccDisp && !lockAcceleratedDisplay)
            GLES20.glFinish();

        long currentTime = System.nanoTime();
        long spendTime = currentTime-startTime;
        if (doAccDisp && !lockAcceleratedDisplay)
        {
            increaseAcceleratedDisplayLevel (spendTime, triangleNum);
        }

        prevTime = currentTime;
    }

	/**
	 * For unsigned bytes, the low 24 bits are split into three channels, then red and blue are
	 * swapped. Example on a little-endian device: index 258 (0x000102) becomes red 2/255, green
	 * 1/255, blue 0. It reads back as bytes 02 01 00 FF, which form the int 0xFF000102, and
	 * masking gives 258 again. White (0xFFFFFF) is the background, so the largest pickable index
	 * is 0xFFFFFE.
	 */
	private void getLocateColorsFromInt(int colorint, float[] colorfloats)
	{
		if(colorReadType == GLES20.GL_UNSIGNED_BYTE)
		{
			colorfloats[0] = (((byte) ((colorint & 0x00ff0000) >> 16)) & 0xff)/255f;
			colorfloats[1] = (((byte) ((colorint & 0x0000ff00) >> 8)) & 0xff)/255f;
			colorfloats[2] = (((byte) (colorint & 0x000000ff)) & 0xff)/255f;
		}
		else if(colorReadType == GLES20.GL_UNSIGNED_SHORT_5_6_5)
		{
			// In the 5-6-5 branch, values above 32766 become -1, whose low 16 bits are all set.
			if(colorint > 32766)
			{
				colorint = -1;
			}

			short number = (short) (colorint);
			byte red = (byte) ((number & 0xf800) >> 11);
			byte green = (byte) ((number & 0x07e0) >> 5);
			byte blue = (byte) ((number & 0x001f));

			colorfloats[0] = (red & 0xff)/31.0f;
			colorfloats[1] = (green & 0xff)/63.0f;
			colorfloats[2] = (blue & 0xff)/31.0f;
		}
		// swap red and blue for RGB/RGBA read formats
		if(colorReadFormat == GLES20.GL_RGB || colorReadFormat == GLES20.GL_RGBA)
		{
			float temp = colorfloats[0];
			colorfloats[0] = colorfloats[2];
			colorfloats[2] = temp;
		}

	}

   	/**
   	 * Picks the occurrence under a screen point and updates the selection.
   	 * @param point		is point	x[0]
   	 * 					y[1]
   	 *                 	size[2] 	edge length of the square area around the point in which the hit test happens
   	 */
   	private void pixelLocate(float[] point)
    {
   		// Touch y grows downward, while glReadPixels counts rows from the bottom, so y is flipped
   		// against the surface height.
   		int x = (int)point[0];
   		int y = height-(int)point[1];

   		int size = (int)point[2];

		// The size is made odd so there is a center pixel, and 1 is widened to 5. For example, 4
		// becomes 5 and 0 becomes 1 and then 5.
		if (size%2 == 0)
		{
			size ++;
		}

  		if (size == 1)
  		{
			size = 5;
		}

   		int width = size;
   		int height =size;

   		int bottom = size/2;
  		int left = size/2;

   		// Makes sure the locate pass has finished before its pixels are read.
   		GLES20.glFinish();

   		// because the y axis was flipped, the pixel area is addressed from the bottom left corner
   		int x1 = x-left;
   		int y1 = y-bottom;

		// colors we read
   		int pixelCount = width * height;
   		// Four bytes per pixel, matching the RGBA unsigned-byte read.
   		IntBuffer rgb = ByteBuffer.allocateDirect(pixelCount * 4).order(ByteOrder.nativeOrder()).asIntBuffer();

        GLES20.glReadPixels(x1, y1, width, height, colorReadFormat, colorReadType, rgb);
   		// Copy the read colors into a 2D array
   		int[][] tmp = new int[width][height];

		// The area is square, so the first index of tmp is the row in the read area and the second
		// the column. The spiral indexes tmp by i then j, which covers the same square.
		for ( int rows = 0; rows < width; ++rows  )
			for ( int cols = 0; cols < height; ++cols  )
				tmp[rows][cols] = rgb.get();

		// We init the Spiral in Mask
   		int i = 0;
   		int j = 0;

   		// Spiral step direction in x and y
   		int walk = 0;
   		int walkY = -1;

		// We Start with colorint on -1 because 0 is also a occurrence index
   		int colorint = -1;
		// Walk outward from the center in a spiral
   		for ( int step = 0; step < pixelCount ; step++)
   		{
   			// Positions outside the square are stepped over without reading, which leaves colorint
   			// unchanged.
   			if ((i >= -width/2 && i <= left) && (j >= -height/2 && j <= bottom))
   			{
	   			// Offset in the 2D array
	   			int cols = left + i;
	   			int rows = bottom + j;

   	   			// transform colorint to pixel number
   	   			if (colorReadType == GLES20.GL_UNSIGNED_SHORT_5_6_5)
   	   			{
   	   				int num = tmp[cols][rows];

   	   				if(num >= 32767)
   	   				{
	   					colorint  = -1;
   	   				}
					else {
						colorint = num & 0x0000ffff;
					}
   	   			}
   				else if (colorReadType == GLES20.GL_UNSIGNED_BYTE)
   				{
					// The low 24 bits hold the index. The white clear color maps to -1, so the
					// spiral only stops on a pixel painted by an occurrence.
					colorint = (tmp[cols][rows] & 0x00ffffff);
					if(colorint == 0x00ffffff)
					{
						colorint = -1;
					}
   				}

				if(colorint > -1)
				{
					float[] colorfloats = new float[3];
					getLocateColorsFromInt(colorint, colorfloats);

					break;
				}
			}

			if( // a right turn
				i == j ||
				// or a left turn
				( i < 0 && i == -j )	||
				// or a right turn
				( i > 0 && i == ( 1 - j ) )	)
			{
				int help = -1 * walkY;
				walkY = walk;
				walk = help;
			}

			i += walk;
			j += walkY;
		}

		// None deselects all without notifying. Otherwise a hit toggles that occurrence, and a
		// miss deselects all and notifies. Example in Single mode: with A selected, tapping B
		// selects only B, and tapping B again deselects it. An index at or past the occurrence
		// count is ignored.
		if ( SelectionMode.None == selectionMode )
			model.deselectAllOccurrences();

		if ( SelectionMode.None != selectionMode )
		{
			SEVModel3d.Occurrence [] occurrences = model.getOccurrences();
			if ( null != occurrences )
			{
				if ( -1 != colorint )
				{
					if ( colorint < occurrences.length )
					{
			   			SEVModel3d.Occurrence occu = occurrences[ colorint ];
			   			if ( null != occu )
			   			{
			   				if ( occu.isSelected() )
	                        {
			   					occu.setSelected( false );
	                            notifySelectionChanged();
	                        }
			   				else
			   				{
			   					if ( SelectionMode.Single == selectionMode )
									model.deselectAllOccurrences();
		   						occu.setSelected( true );
	                            notifySelectionChanged();
			   				}
			   			}
					}
				}
				else
                {
					model.deselectAllOccurrences();
                    notifySelectionChanged();
                }
			}
		}
   	}

	/**
	 * Draws the box's 12 edges as red lines from client-side arrays. Corners 0 to 3 and 4 to 7 are
	 * each drawn as a closed loop, and corner i is joined to corner i + 4. A null matrix places
	 * the box with the identity matrix.
	 */
	void drawRangeBox(TBox rangeBox, float[] matrix)
	{
	    ShortBuffer drawbuffer ;
	    FloatBuffer vertexBuffer;

		TVec3d boxCorners[] = rangeBox.getcorners();

		// the vertex buffer.
	    vertexBuffer = ByteBuffer.allocateDirect(boxCorners.length * 12).order(ByteOrder.nativeOrder()).asFloatBuffer();

	    // The index buffer.
	    drawbuffer = ByteBuffer.allocateDirect(2 * 24).order(ByteOrder.nativeOrder()).asShortBuffer();

	    for ( int i = 0; i < boxCorners.length; ++i )
	    {
			vertexBuffer.put( boxCorners[ i ].x );
			vertexBuffer.put( boxCorners[ i ].y );
			vertexBuffer.put( boxCorners[ i ].z );
	    }

	    // corner index pairs of the 12 box edges
	    drawbuffer.put( (short) 0 );
	    drawbuffer.put( (short) 1 );
	    drawbuffer.put( (short) 1 );
	    drawbuffer.put( (short) 3 );
	    drawbuffer.put( (short) 3 );
	    drawbuffer.put( (short) 2 );
	    drawbuffer.put( (short) 2 );
	    drawbuffer.put( (short) 0 );

	    drawbuffer.put( (short) 4 );
	    drawbuffer.put( (short) 5 );
	    drawbuffer.put( (short) 5 );
	    drawbuffer.put( (short) 7 );
	    drawbuffer.put( (short) 7 );
	    drawbuffer.put( (short) 6 );
	    drawbuffer.put( (short) 6 );
	    drawbuffer.put( (short) 4 );

	    drawbuffer.put( (short) 0 );
	    drawbuffer.put( (short) 4 );
	    drawbuffer.put( (short) 1 );
	    drawbuffer.put( (short) 5 );
	    drawbuffer.put( (short) 3 );
	    drawbuffer.put( (short) 7 );
	    drawbuffer.put( (short) 2 );
	    drawbuffer.put( (short) 6 );

	    // Rewound so GL reads both buffers from their first element.
	    drawbuffer.position(0);

		vertexBuffer.position( 0 );
		
		if ( null == matrix )
		{
			float[] identity = new float[ 16 ];
			Matrix.setIdentityM( identity, 0 );
			GLES20.glUniformMatrix4fv(vpMatrixOccurrencePtr, 1, false, identity, 0);
		} 
		else
		{
			GLES20.glUniformMatrix4fv(vpMatrixOccurrencePtr, 1, false, matrix, 0);
		}
		GLES20.glUniform4f(diffusePtr, 1.f, 0.f, 0.f, 1.f);
		GLES20.glUniform3f(specularPtr, 1.f, 0.f, 0.f);

		GLES20.glVertexAttribPointer(positionPtr, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(positionPtr);

        GLES20.glDrawElements(GLES20.GL_LINES, 24, GLES20.GL_UNSIGNED_SHORT, drawbuffer);

	}

	/**
	 * Releases every vertex buffer of the current model. It does nothing when no model is set.
	 */
	public void clearGL()
	{
		if ( null == model )
			return;
		SEVModel3d.VertexBufferObject [] vbos = model.getVertexBufferObjects();
		if ( null != vbos )
		{
			for ( int i = 0; i < vbos.length; i++ )
				vbos[ i ].clear();
		}
	}

    /**
     * Get locate info. This method is synchronized.
     * if return null, means has no locate input.
     * @return The locate info.
     */
    public synchronized float[] getLocateInfo ()
    {
        // Returns a copy and clears the flag, so one request is used by exactly one frame and a
        // later locate cannot change the values being processed.
        float[] ret;
        if (doLocate)
        {
            ret = locatePoint.clone ();	//	Return a copy of locate point.
            doLocate = false;
        }
        else
            ret = null;
        return ret;
    }

    /**
     * Locate the point of the screen. This method is synchronized.
     * @param x	Pixel position of x.
     * @param y	Pixel position of y.
     * @param size	The size area. It will transform to square shape.
     */
    public synchronized void locate (float x, float y, float size)
    {
        // While a request is pending, new ones are ignored, so the first tap wins until the next
        // frame consumes it.
        if (!doLocate)
        {
            doLocate = true;
            locatePoint[0] = x;
            locatePoint[1] = y;
            locatePoint[2] = size;
        }
    }


	/**
	 * Converts 0 to 255 channels to the 0 to 1 range used by the shader. For example, 0xFF00FF00
	 * becomes (0, 1, 0).
	 */
	public void setSelectColor (int color)
	{
		locateColor[0] = Color.red(color)/255f;
		locateColor[1] = Color.green(color)/255f;
		locateColor[2] = Color.blue(color)/255f;
	}
	


    /**
     * Request screen shot.
     * @param context	Context
     * @param listener	On ScreenShot Listener
     */
	public void requestScreenShot (Activity context, GLScreenShot.OnScreenShotListener listener)
	{
        // A new request is handed to the GL thread only once its listener is set, so the GL
        // thread never takes one without it.
        GLScreenShot shot = new GLScreenShot ();
		shot.setScreenShotListener(context, listener);
		screenShot = shot;
	}
	
	/**
	 * Captures on the GL thread after the frame is drawn, then drops the request so each request
	 * is served once.
	 */
	private void makeScreenShot()
	{
		if (null != screenShot)
		{
			screenShot.makeScreenShot();
			screenShot = null;
		}
	}

	/**
	 * Takes effect at the next locate handled by pixelLocate.
	 */
	public void setSelectionMode(SelectionMode selectionMode)
    {
        this.selectionMode = selectionMode;
    }

    public SelectionMode getSelectionMode()
    {
        return selectionMode;
    }

    public void setRendererListener(DocumentRendererListener rendererListener)
    {
        this.rendererListener = rendererListener;
    }

    /**
     * Called on the GL thread from loadModel, once, before aborting is set.
     */
    public void notifyStatusChanged(DocumentRendererStatus status)
    {
        if (null != rendererListener)
            rendererListener.onStatusChanged(status);
    }

    public void notifySelectionChanged()
    {
        if (null != rendererListener)
            rendererListener.onSelectionChanged();
    }

   private void logErrors()
   {
   }
}
