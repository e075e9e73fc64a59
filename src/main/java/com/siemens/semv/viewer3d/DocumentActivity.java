/*
 * Shows one 3D model document: a GL view is layered on top of a background SurfaceView that paints
 * either a colour gradient or a live preview from a back-facing camera. Menu commands that touch
 * the model or renderer are queued onto the GL thread with glview.queueEvent. There they change
 * hidden and selected occurrences, store the counts through synchronized accessors, and post
 * updateUI back to the UI thread to enable or disable menu items. The SEVModel3d survives
 * configuration changes through onRetainCustomNonConfigurationInstance and is picked up again in
 * onCreate. Camera opening, preview start and release follow the background surface's holder
 * callbacks and colour-setting changes, while reorientCamera keeps the preview's rotation matched
 * to the display.
 */
package com.siemens.semv.viewer3d;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.MediaScannerConnectionClient;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Toast;

import com.siemens.semv.color.ColorPickerDialog;
import com.siemens.semv.color.ColorSettings;
import com.siemens.semv.doc.DocumentListActivity;
import com.siemens.semv.doc.SEVDocument;
import com.siemens.semv.doc.SEVModel3d;
import com.siemens.semv.doc.SEVModel3d.Occurrence;
import com.siemens.semv.help.HelpDialog;
import com.siemens.semv.settings.ApplicationSettings;
import com.siemens.semv.settings.ApplicationSettings.ApplicationSettingsChangedListener;
import com.siemens.semv.utils.Compat;
import com.siemens.semv.utils.GraphicsTools;
import com.siemens.semv.utils.IntentHelper;
import com.siemens.semv.viewer3d.DocumentRenderer.DocumentRendererListener;
import com.siemens.semv.viewer3d.DocumentRenderer.DocumentRendererStatus;
import com.siemens.semv.viewer3d.DocumentRenderer.SelectionMode;
import com.siemens.solidedge.viewer.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Serves as the background surface's holder callback, the colour-settings listener, the renderer
 * listener and a media scanner client, so all those events arrive at this instance.
 */
public class DocumentActivity extends FragmentActivity  implements SurfaceHolder.Callback,
                                                                   ApplicationSettingsChangedListener,
                                                                   DocumentRendererListener,
                                                                   MediaScannerConnectionClient  {
    public static final String DOCUMENT_PATH = "DOCUMENT_PATH";  
    private static final String TAG               = "DocumentActivity";
  
    private SEVDocument document       = null;
    private SEVModel3d  model          = null;
    /**
     * When true, Home only finishes this activity; when false, Home also starts the document list
     * activity.
     */
    private boolean     homeIsParent   = false;
    
    private ApplicationSettings settings = null;
    
    /**
     * Created once in createViews and reused after that; its renderer field is read directly for
     * screenshots and selection mode.
     */
    private SurfaceView3D   glview   = null;
    /**
     * The background SurfaceView returned by getBackground; it is only created when still null.
     */
    private View            bkView   = null;
   
  

    
    /**
     * Non-null only while createCamera has opened a camera that releaseCamera or an error path has
     * not yet released.
     */
    Camera           camera         = null;
    SurfaceView      bkSurface      = null;
    private Menu     menu           = null;
  
    /**
     * The selected and hidden counters are written by GL-thread code and read by updateUI on the
     * UI thread, so they are reached only through the synchronized accessors further down.
     */
    private int      numItemsSelected = 0;
    private int      numItemsHidden   = 0;
    DocumentRenderer.SelectionMode 
                     selectionMode    = DocumentRenderer.SelectionMode.Multi;
  
    /**
     * Set true only after startPreview succeeds, and cleared by stopCameraPreview, releaseCamera
     * and createCamera.
     */
    boolean          cameraPreviewOn = false;
    /**
     * Index of the opened camera, passed to Camera.getCameraInfo in reorientCamera to read its
     * facing and mounting orientation.
     */
    int              cameraIndex     =  -1;
    /**
     * Created lazily by reorientCamera while a camera is open; onPause disables it and drops it so
     * the next reorientCamera builds a fresh one.
     */
    OrientationEventListener orientationListener = null;
    
    @Override
    protected void onCreate( Bundle savedInstanceState ) 
    {
        super.onCreate( savedInstanceState );

        // The listener is registered before the document check, so settings is non-null in
        // onDestroy even when onCreate finishes early.
        if ( settings == null )
        {
            // The activity registers once as listener, so colour changes reach settingChanged. It
            // unregisters in onDestroy.
            settings = ApplicationSettings.getInstance( this );
            settings.addColorSettingChangedListener( this );
        }

        // On failure getDocumentFromIntent has already shown a toast, so the activity only needs
        // to close itself.
        document = DocumentActivity.getDocumentFromIntent( this, getIntent(), true );
        if ( document == null )
        {
            finish();
            return;
        }

        // Check if 'Home' should be parent ...
        homeIsParent = IntentHelper.getHomeIsParentFromIntent( getIntent(), false );

        setTitle( document.getFileName()  );
  
  
        // After a rotation or other configuration change this is the model the previous instance
        // returned, so its loaded state is kept; on a first start it is null and a new model is
        // built with the saved PMI visibility.
        model = (SEVModel3d) getLastCustomNonConfigurationInstance();
        if ( model == null )
        {
            boolean showPmi = settings.getShowPMI();
            model = new SEVModel3d( this, showPmi );
        }
        else
        {
            Log.v( TAG, "Restoring previous SEVModel3d." );
            // The retained model keeps its hidden and selected items, so the counters follow it.
            setNumItemsHidden( model.getNumHiddenOccurrences() );
            setNumItemsSelected( model.getNumSelectedOccurrences() );
        }
        
        // The views are built only after the model is settled, because the GL view is handed the
        // model at creation.
        createViews( savedInstanceState );
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        settings.removeColorSettingChangedListener( this );
    }
  
    @Override
    protected void onNewIntent( Intent intent )
    {       
        super.onNewIntent( intent );
    }

    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Hands the current model to the next instance of this activity, where onCreate reads it
        // back with getLastCustomNonConfigurationInstance.
        return model;
    }
    
    /**
     * The order matters: the camera/gradient surface becomes the content view first, then the GL
     * view is added over it and set on top so the model is drawn above the background surface.
     */
    public void createViews( Bundle savedInstanceState )
    {

        // if it doesn't exist, add a background view that will show the camera
        // on 'repaints'
       
        if ( bkView == null )
        {
            bkView = getBackground();
        }
        
        setupActionBar();
        
        setContentView( bkView, new LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
        
        if ( glview == null && document != null )
        {
            glview    = new SurfaceView3D( this, this );
            glview.setModel( document, model );
        }

        addContentView( glview, new LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT  ) );
        
        glview.setZOrderOnTop( true );
    }
    
    /**
     * Returns the surface view that shows the camera preview.
     */
    private View getBackground() 
    {
        // Registering this activity as the holder callback lets surfaceCreated, surfaceChanged and
        // surfaceDestroyed drive opening, previewing and releasing the camera.
        bkSurface = new SurfaceView( this );  
        bkSurface.getHolder().addCallback( this );
        return( bkSurface );
    }
  
    @Override
    protected void onStart() 
    {
        super.onStart();
    }
  
    @Override
    protected void onStop() 
    {
       super.onStop();
    }
  
    @Override
    protected void onResume() 
    {
        super.onResume();
        // reorientCamera runs after the GL view resumes so that an open camera gets back the
        // orientation listener onPause removed.
        glview.onResume();
        reorientCamera(); 
    }
  
    @Override
    protected void onPause() 
    {
        super.onPause();
        glview.onPause();
        
        // The listener is dropped as well as disabled, so sensor callbacks stop while paused and
        // reorientCamera creates a new one on resume.
        if ( orientationListener != null )
            orientationListener.disable();
        
        orientationListener = null;    
    }
  
 
    @Override
    public void onTrimMemory(int level) 
    {
        Log.v( TAG, "Received onTrimMemory(" + level + ")" );
        super.onTrimMemory(level);
        
        if ( document != null )
        {
            // Memory pressure is passed on to both the document and the model, each of which may
            // be null if onCreate finished early.
            document.trimMemory();
        }
        if ( model != null )
        {
            model.trimMemory();
        }
    }
    

    /**
     * Builds a document from the intent's data URI and returns null when the intent or URI is
     * missing, the document fails assert_valid, or any exception is thrown. An invalid document
     * always shows a toast naming its path; the no-file toast only appears when displayErrorText
     * is true; an exception produces no toast at all.
     */
    public static SEVDocument getDocumentFromIntent( Activity activity, Intent intent, boolean displayErrorText )
    {
        SEVDocument document = null;
        String error         = null;

        try 
        {
            if ( intent != null )
            {
                Uri incomingUri = intent.getData();
                if ( incomingUri != null )
                {
                    document = new SEVDocument( incomingUri, activity );
                    if ( !document.assert_valid() )
                    {
                        error    = activity.getResources().getString( R.string.error_file_not_valid, document.getFullPath() );
                        document = null;
                    }
                    else
                    {
                        document.getDocumentType();
                    }
                }
            }    

            if ( document == null )
            {
                if ( error == null && displayErrorText )
                {
                   error = activity.getString( R.string.error_no_file_to_open );
                }

                if ( error != null )
                {
                    Toast.makeText( activity.getApplicationContext(), error, Toast.LENGTH_LONG ).show();
                }
            }
        }
        catch ( Exception e ) 
        {
            document = null;
        }

        return( document );
    }
    
   
    /**
     * Called from both createViews and onCreateOptionsMenu; the app icon is clickable but drawn
     * without the Up arrow, and its click is handled as android.R.id.home.
     */
    private void setupActionBar() 
    {
        ActionBar actionBar = getActionBar();
        if ( actionBar != null )
        {
            // Home button
            actionBar.setHomeButtonEnabled( true );
        
            actionBar.setDisplayShowHomeEnabled( true );
            actionBar.setDisplayHomeAsUpEnabled( false );
        }
    }
    
  
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.activity_menu_document_3d_viewing, menu );
    
        // The menu is kept so updateUI can later enable items and swap icons as the selection
        // changes.
        this.menu = menu;
        
        setupActionBar();
        
        // Running updateUI at once makes the freshly inflated items match the current counters and
        // PMI setting, for example after a rotation with a retained model.
        updateUI();
    
        return true;
    }
    
    private void getOverflowMenu() 
    {
        try 
        {
          final ViewConfiguration vc  = ViewConfiguration.get( this );
          final Field permanentMenuKeyField = ViewConfiguration.class.getDeclaredField( "sHasPermanentMenuKey" );
      
          if ( permanentMenuKeyField != null )
          {
              permanentMenuKeyField.setAccessible( true );
              permanentMenuKeyField.setBoolean( vc, false );
          }
        }
        catch ( Exception ex ) 
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) 
    {
        
        // Handle item selection
        final int menuId = item.getItemId();
        switch ( menuId )
        {
            case R.id.help:
            {
                HelpDialog.showDialog( this, "drawable/img_help%d" );
                return( true );
            }
            case android.R.id.home:
            {
                // The activity is finished first; only when Home is not the parent is the document
                // list started, with CLEAR_TOP so an existing list instance is brought forward
                // instead of stacked.
                finish();
                if ( !homeIsParent )
                {
                    Intent upIntent = new Intent( this, DocumentListActivity.class );
                    upIntent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                    startActivity( upIntent );
                }
                return true; 
            }
            case R.id.save_image: 
            case R.id.share_image:
            case R.id.show_only: 
            case R.id.show_all:  
            case R.id.hide_selected: 
            case R.id.toggle_selection_info:
            {
                // These commands read or change the model and renderer, so they are run on the GL
                // thread; menuId is final so the Runnable can capture it.
                glview.queueEvent( new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        onOptionsItemSelectedGLThread( menuId, false );
                    }
                });
                return( true );
            }
            case R.id.show_pmi:
            {
                // The check mark flips and the setting is saved right away on the UI thread, while
                // the model change follows on the GL thread with the new value captured in
                // showPmi.
                boolean showPmi = !item.isChecked();
                item.setChecked( showPmi );
               
                settings.setShowPMI( showPmi );
                
                glview.queueEvent( new Runnable() 
                {
                    @Override
                    public void run() 
                    {
                        onOptionsItemSelectedGLThread( menuId, showPmi );
                    }
                });
                return( true );
            }
            case R.id.color_settings:
            {
                ColorPickerDialog.showDialog( this, DocumentActivity.class.toString() );
                return( true );
            }
            default:
            {
                return super.onOptionsItemSelected( item );
            }
        }
    }

    /**
     * Must run on the UI thread; GL-thread code reaches it through updateUI_GLThread. It does
     * nothing until onCreateOptionsMenu has stored the menu.
     */
    protected void updateUI()
    {       
        if ( this.menu != null )
        {
            int numSelected               = getNumItemsSelected();
            int numHidden                 = getNumItemsHidden();
            DocumentRenderer.SelectionMode selectionMode  = getSelectionMode();
            
            MenuItem show_all_item         = this.menu.findItem( R.id.show_all );
            MenuItem show_only_item        = this.menu.findItem( R.id.show_only );
            MenuItem show_pmi_item         = this.menu.findItem( R.id.show_pmi );
            MenuItem toggle_selection_info = this.menu.findItem( R.id.toggle_selection_info );
         
            if ( toggle_selection_info != null )
            {      
                int icon;

                // The info toggle is usable only with exactly one selected item, and its icon
                // shows the mode: one item in Multi gives ic_info_enabled_off, one item in Single
                // gives ic_info_enabled_on, and zero or two items give ic_info_disabled.
                if ( numSelected == 1 )            // single item is selected
                {
                    toggle_selection_info.setEnabled( true );

                    icon = selectionMode == DocumentRenderer.SelectionMode.Multi ? 
                           R.drawable.ic_info_enabled_off : 
                           R.drawable.ic_info_enabled_on;
                }
                else
                {
                    toggle_selection_info.setEnabled( false );
                    icon = R.drawable.ic_info_disabled;
                }

                toggle_selection_info.setIcon( icon );
            }
           
            if ( show_all_item != null )
            {
                // Show all needs at least one hidden item and show only needs at least one
                // selected item; e.g. 0 hidden and 2 selected enables show only but not show all.
                show_all_item.setEnabled( numHidden > 0 );
            }

            if ( show_only_item != null )
            {
                show_only_item.setEnabled( numSelected > 0 );
            }
    
            if ( show_pmi_item != null )
            {
                show_pmi_item.setChecked( settings.getShowPMI() );
            }
       }
    }

    /**
     * All six accessors lock on the activity instance, so reads on the UI thread see the latest
     * values written from the GL thread.
     */
    synchronized int getNumItemsSelected()
    {
        return numItemsSelected;
    }

    synchronized void setNumItemsSelected( int numSelected )
    {
        this.numItemsSelected = numSelected;
    }
    
    synchronized int getNumItemsHidden()
    {
        return numItemsHidden;
    }

    synchronized void setNumItemsHidden( int numHidden )
    {
        this.numItemsHidden = numHidden;
    }
    
    synchronized DocumentRenderer.SelectionMode getSelectionMode()
    {
        return( selectionMode );
    }

    synchronized void setSelectionMode( DocumentRenderer.SelectionMode mode )
    {
        selectionMode = mode;        
    }
    
    /**
     * Must run on the GL thread. showPmi is used only by show_pmi, where it is the new PMI
     * visibility.
     */
    public void onOptionsItemSelectedGLThread( int menuId, boolean showPmi ) 
    {
        switch ( menuId )
        {
            case R.id.save_image:
            {
                // The listener is registered first and a render is requested right after, so the
                // renderer draws a frame that can serve the pending screenshot; the bitmap then
                // arrives in receivedScreenShot tagged with the menu id.
                glview.renderer.requestScreenShot( this, 
                        new GLScreenShot.OnScreenShotListener() 
                        {
                            @Override
                            public void onScreenShot( Bitmap bitmap ) 
                            {
                                 receivedScreenShot( R.id.save_image, bitmap );
                            }
                });
                glview.requestRender();
                break;
            }
            case R.id.share_image:
            {
                glview.renderer.requestScreenShot( this, 
                        new GLScreenShot.OnScreenShotListener() 
                        {
                            @Override
                            public void onScreenShot( Bitmap bitmap ) 
                            {
                                receivedScreenShot( R.id.share_image, bitmap );
                            }
                });
                glview.requestRender();
                break;
            }
            case R.id.show_only:
            {
                model.showOnlySelectedOccurrences();
                glview.requestRender();
                setNumItemsHidden( model.getNumHiddenOccurrences() );
                updateUI_GLThread();
                break;
            }
            case R.id.show_all:
            {
                model.showAllOccurrences();
                glview.requestRender();
                setNumItemsHidden( model.getNumHiddenOccurrences() );
                updateUI_GLThread();
                break;
            }
            case R.id.hide_selected:
            {
                // Selected items are hidden and then deselected, so the selected counter can be
                // set to 0 directly while the hidden count is read back from the model.
                model.hideAllSelectedOccurrences();
                model.deselectAllOccurrences();
                glview.requestRender();
                setNumItemsHidden( model.getNumHiddenOccurrences() );
                setNumItemsSelected( 0 );
                updateUI_GLThread();
                break;
            }
            case R.id.show_pmi:
            {
                // Turning PMI off also deselects PMI items, so both counters are read back from
                // the model afterwards instead of being adjusted by hand.
                model.showAllPMIOccurrences( showPmi );
                if ( !showPmi )
                {
                    model.deselectAllPMIOccurrences();
                }
                glview.requestRender();
                setNumItemsHidden( model.getNumHiddenOccurrences() );
                setNumItemsSelected( model.getNumSelectedOccurrences() );
                updateUI_GLThread();
                break;
            }
           
            case R.id.toggle_selection_info:
            {
                toggleSelectionInfo_GLThread();
                break;
            }
        }
    }
    
    /**
     * Lets GL-thread code such as setSelectionInfo_GLThread show a short toast by posting it to
     * the UI thread.
     */
    private void toastOnUIThread( final String text )
    {
        final Activity activity = this;
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText( activity , 
                                text, 
                                Toast.LENGTH_SHORT )
                                    .show();
            }               
        });
        
    }

    /**
     * A null bitmap leads to nothing being saved. A bitmap with alpha is merged over an image of
     * the background so transparent pixels get the gradient; an opaque bitmap is saved as it is.
     * The image is always written to private storage, and for share_image the returned URI is also
     * sent on.
     */
    private void receivedScreenShot( int setId, Bitmap bitmap ) 
    {
        Bitmap combined = bitmap;
        
        if ( bitmap != null )
        {
            Log.v( TAG, "Received GL Screenshot for " + (setId == R.id.save_image ? "Save" : "Share") );
            
            if ( bitmap.hasAlpha() )
            {
                Bitmap background = createScreenShotBackground( bitmap );
                if ( background != null )
                {
                    combined = GraphicsTools.mergeBitmaps( background, bitmap );
                }
            }
        }
        else
        {
            combined = bitmap;
        }
        
        if ( combined != null && document != null )
        {
            // saves to private directory 
            Uri imageUri = GraphicsTools.saveBitmapToPrivateStorage( this, combined, document, this );
            
            if ( R.id.share_image == setId )
            {
                GraphicsTools.sendSevAsPng( this, imageUri, this.document );
            }
        }
                
    }

    @Override
    public void onMediaScannerConnected() 
    {
        Log.v( TAG, "Media scanner connected." );
    }

    @Override
    public void onScanCompleted( String path, Uri uri ) 
    {
        // A non-null URI means the scan succeeded; a null one is only logged as a failure.
        Log.v( TAG, "Media scan " + ( uri != null ? "completed successfully." : "failed.") );

    }
    
    /**
     * Renders the background surface's drawable to a bitmap sized against the screenshot. Camera
     * frames are never captured: with the preview on, the drawable is the transparent colour set
     * by applyGradientBackground. Returns null when there is no surface or no drawable, and the
     * caller then keeps the GL image alone.
     */
    private Bitmap createScreenShotBackground( final Bitmap bitmap ) 
    {
        if ( bkSurface != null )
        {
            if ( camera != null && cameraPreviewOn )
            {
                // Capturing the camera preview into the screenshot is not supported
                Log.v( TAG, "Taking a picture is not currently supported." );
            }
            
            Drawable drawable = bkSurface.getBackground();
            
            if ( drawable != null )
            {
                return GraphicsTools.drawableToBitmap( drawable, bitmap );
            }
        }

        return null;
    }


    //
    // Camera control for background display.
    //
    
    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height) 
    {
        // The preview starts before the background is applied because applyGradientBackground
        // reads cameraPreviewOn: a running preview leaves the surface transparent, otherwise the
        // gradient is drawn.
        startCameraPreview( holder );
        applyGradientBackground();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void surfaceCreated( SurfaceHolder holder ) 
    {
        // The camera is opened only when the feed setting is on; the preview itself waits for
        // surfaceChanged.
        if ( ApplicationSettings.getInstance( this ).getColorSettings().isCameraFeedOn() )
        {
            createCamera( holder );
        }
    }
    
    @Override
    public void surfaceDestroyed( SurfaceHolder holder ) 
    {
       // Once the surface is gone the camera cannot preview into it, so the preview is stopped and
       // the camera released.
       releaseCamera();
    }
        
    @Override
    public void settingChanged() 
    {
        // Called for colour changes through the listener registered in onCreate. It pushes the
        // colours to the GL view, then starts or stops the camera preview to match the feed
        // setting, and only then repaints the background, since that depends on the preview state.
        ColorSettings settings = ApplicationSettings.getInstance( this ).getColorSettings();

        glview.setColors( settings );
                
        if ( settings.isCameraFeedOn() )
        {
            startCameraPreview( bkSurface.getHolder() );
        }
        else
        {
            stopCameraPreview();
        }
        
        applyGradientBackground();
    }

    @SuppressWarnings("deprecation")
    private void applyGradientBackground() 
    {      
        ColorSettings settings = ApplicationSettings.getInstance( this ).getColorSettings();
        
        glview.setColors( settings );
        
        // With the preview running, a transparent surface background lets the camera image show
        // through; otherwise a vertical gradient from the top colour to the bottom colour is set.
        if ( cameraPreviewOn )
        {
            bkSurface.setBackgroundColor( Color.TRANSPARENT );
        }
        else
        {
            int colors[] = new int[2];
          
            colors[0] = settings.getBkTop();
            colors[1] = settings.getBkBottom();

            Drawable gradient = new GradientDrawable( GradientDrawable.Orientation.TOP_BOTTOM, colors );
            Compat.setBackground( bkSurface, gradient );
        }
    }
    
    // Set-up and launch the camera preview.
   private void startCameraPreview( SurfaceHolder holder ) 
   {
      // This does nothing when a camera is already open, and opens none while the feed is off.
      if ( ApplicationSettings.getInstance( this ).getColorSettings().isCameraFeedOn() )
      {
          // createCamera returns without work when a camera is already open, so calling it on
          // every surfaceChanged is harmless.
          createCamera( holder );
      }
      
      // We require a camera and don't have one that is previewing

      if ( camera != null && !cameraPreviewOn )
      {
          // Only show the camera when the camera feed is enabled
          if ( ApplicationSettings.getInstance( this ).getColorSettings().isCameraFeedOn() )
          {

              try               
              {            	  
            	  // If attaching the holder or starting fails with an IOException, the camera is
            	  // released and cameraPreviewOn stays false, so the gradient is used instead.
            	  camera.setPreviewDisplay( holder );
            	  camera.startPreview();
            	  cameraPreviewOn = true;
              } 
              catch ( IOException e ) 
              {
            	  camera.release();
            	  camera = null;
              }
          }
      }
      
      // Called whether or not a preview started; reorientCamera does nothing while camera is null.
      reorientCamera();
   }

   private void stopCameraPreview()
   {
       // Only a camera that is currently previewing is stopped; if stopping or detaching throws,
       // the camera is released. The preview flag is cleared in either case.
       if ( camera != null && cameraPreviewOn )
       {
           try 
           {
               camera.stopPreview();
               camera.setPreviewDisplay( null );            
           }
           catch ( Exception e ) 
           {
               camera.release();
               camera = null;
           }
           
           cameraPreviewOn = false;
       }
   }
   
   @Override
   public void onConfigurationChanged( Configuration newConfig ) 
   {
      super.onConfigurationChanged( newConfig );

      // Both orientations lead to the same reorientation; any other orientation value is ignored.
      if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE )
      {
          reorientCamera();
      } 
      else if ( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT )
      {
          reorientCamera();
      }
   }

    private void createCamera( SurfaceHolder holder ) 
    {
        // Does nothing when a camera is already open. Otherwise it tries each camera in index
        // order and keeps the first back-facing one that opens; a RuntimeException from
        // Camera.open skips to the next camera, and with no back-facing camera, camera stays null.
        if ( camera == null )
        {
            try
            {
                CameraInfo info = new CameraInfo();
                
                // Search for the back facing camera
                // get the number of cameras
                int numberOfCameras = Camera.getNumberOfCameras();
                
                // check every camera until one back facing camera is open
                for ( int i = 0; i < numberOfCameras && camera == null; i++ )
                {
                    Camera.getCameraInfo( i, info );
                    
                    if ( info.facing == Camera.CameraInfo.CAMERA_FACING_BACK )
                    {
                        try
                        {
                            camera       = Camera.open( i ); 
                            cameraIndex  = i;
                            // -1 can never equal a computed rotation in 0..359, so the next
                            // reorientCamera always applies the orientation to this new camera.
                            cameraRotation = -1;
                        }
                        catch ( RuntimeException  e ) { }
                    }
                }
         
                if ( camera != null )
                {
                    // If attaching the holder throws, the catch below releases the half-set-up
                    // camera and leaves camera null.
                    camera.setPreviewDisplay( holder );
                }
            }
            catch ( Exception e )
            {
                if ( camera != null )
                    camera.release();

                camera        = null;
            }

            // A newly opened camera is not previewing yet; startCameraPreview has to start it.
            cameraPreviewOn = false;
        }
    }
    
    /**
     * Last value passed to setDisplayOrientation; the initial -2, like the -1 set on open, differs
     * from every real result so the first reorientation always runs.
     */
    private int cameraRotation = -2;

    private void releaseCamera() 
    {
        // The preview must be stopped before the camera is released, and camera is nulled so later
        // calls see no camera.
        stopCameraPreview();
      
        if ( camera != null )
        {
            camera.release();
            camera = null;
        }
                   
        cameraPreviewOn = false;
    }
    
    // Matches the camera display orientation to the current display rotation
    public void reorientCamera() 
    {
        // Does nothing without an open camera. The listener is created once and calls back into
        // this method on sensor orientation changes; comparing with cameraRotation keeps
        // setDisplayOrientation to real changes.
        if ( camera != null )
        {
            if ( orientationListener == null )
            {
                orientationListener =  new OrientationEventListener( this, 
                        SensorManager.SENSOR_DELAY_UI )
                {
                    @Override
                    public void onOrientationChanged( int orientation )
                    {
                        reorientCamera();
                    }
                };

                orientationListener.enable();
            }
            
            CameraInfo info = new CameraInfo();
            Camera.getCameraInfo( cameraIndex, info );

            int degrees   = 0;
            int rotation  = getWindowManager().getDefaultDisplay().getRotation();
    
            // The display rotation constant is mapped to degrees; any other value leaves 0.
            switch ( rotation )
            {
                case Surface.ROTATION_0:   degrees =   0; break;
                case Surface.ROTATION_90:  degrees =  90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
            }

            int result;

            if ( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
            {
                // Front camera example: mounting 270 and display 90 give (270+90)%360 = 0, then
                // (360-0)%360 = 0.
                result = ( info.orientation + degrees ) % 360;
                result = ( 360 - result ) % 360;  // compensate the mirror
            }
            else  // back-facing
            {
                // Back camera example: mounting 90 and display 270 give (90-270+360)%360 = 180; at
                // display 0 the result is the mounting angle 90.
                result = ( info.orientation - degrees + 360 ) % 360;
            }

            if ( cameraRotation != result )
            {
                Log.v( TAG, "reorientCamera from " + cameraRotation + " to " + result );
                cameraRotation = result;
                camera.setDisplayOrientation( result );
            }
        }
    }
    
    private void toggleSelectionInfo_GLThread()
    {
        SelectionMode currentMode = getSelectionMode();
        
        // Multi becomes Single; Single, None and any other mode become Multi.
        switch ( currentMode )
        {            
            case Multi:
            {
                currentMode = DocumentRenderer.SelectionMode.Single;
                break;
            }
            case None:
            case Single:
            default:
            {
                currentMode = DocumentRenderer.SelectionMode.Multi;
                break;
            }
        }
        
        setSelectionInfo_GLThread( currentMode );
    }

    /**
     * Runs on the GL thread. It sets the mode on the renderer and in this activity, adjusts the
     * model's selection to the mode, refreshes both counters and posts a menu update to the UI
     * thread.
     */
    private void setSelectionInfo_GLThread( SelectionMode selectionMode )
    {
        glview.renderer.setSelectionMode( selectionMode );
        
        setSelectionMode( selectionMode );
  
        List< Occurrence > selected = model.getSelectedOccurrences();
        
        // The count is taken from the list read before any deselection below.
        int numSelected = selected != null ? selected.size() : 0;
        
        if ( selectionMode == SelectionMode.None )
        {
            model.deselectAllOccurrences();
        }
        else if ( selectionMode == SelectionMode.Single )
        {
            // in single selection mode, keep only the first selected occurrence
            if ( numSelected > 1 )
            {
                model.deselectAllOccurrences();
                selected.get( 0 ).setSelected( true );
            }
            
            // show the name of the _first_ occurrence
            if ( numSelected > 0 )
            {
                // Example: switching to Single with one item selected shows a toast with that
                // occurrence's name.
                toastOnUIThread( selected.get( 0 ).getName() );
            }
        }
        else if ( selectionMode == SelectionMode.Multi )
        {
            // nothing to do here
        }

        
        setNumItemsSelected( numSelected );    
        setNumItemsHidden( model.getNumHiddenOccurrences() );
        
        updateUI_GLThread();  
    }

    // Executes updateUI on the UI thread
    private void updateUI_GLThread() 
    {
        // Lets GL-thread code refresh the menu, which updateUI may only touch on the UI thread.
        runOnUiThread( new Runnable() 
                { 
                    @Override
                    public void run() 
                    {
                        updateUI(); 
                    }
        
                });
    }
    
    /**
     * Called by the renderer when the selection changes: it recounts the selection, leaves Single
     * mode when nothing is selected, and reapplies the mode through setSelectionInfo_GLThread.
     * Example: in Single mode, tapping one part gives a count of 1, the mode stays Single and the
     * part's name is shown.
     */
    @Override
    public void onSelectionChanged() 
    {
        List< Occurrence > selected = model.getSelectedOccurrences();
        
        int numSelected = selected != null ? selected.size() : 0;   

        setNumItemsSelected( numSelected );    
        
        SelectionMode mode = glview.renderer.getSelectionMode();
        
        // if nothing is selected, switch to multi-select
        if ( mode == SelectionMode.Single && numSelected == 0 )
        {
            mode = SelectionMode.Multi;
        }
  
        setSelectionInfo_GLThread( mode );  
    }

    @Override
    public void onStatusChanged(final DocumentRenderer.DocumentRendererStatus status ) 
    {
        // The status is handed to the UI thread, where the dialog is built and the activity may be
        // finished.
        runOnUiThread( new Runnable() 
                { 
                    @Override
                    public void run() 
                    {
                        onStatusChanged_UIThread( status );
                    }
        
                });
    }
    
    public void onStatusChanged_UIThread( DocumentRendererStatus status )
    {
        // Only out-of-memory and general open errors are handled; every other status is ignored.
        if ( status == DocumentRendererStatus.OutOfMemory ||
             status == DocumentRendererStatus.GeneralOpenError )
        {
            String  header    = getString( R.string.app_name );
            String  msg       = null;

            // Out of memory gets its own message; a general error names the document path, and
            // with no document there is no message.
            if ( status == DocumentRendererStatus.OutOfMemory ) 
            {
                msg = getString( R.string.file_load_out_of_memory );
            }
            else if ( document != null )
            {
                msg = getString( R.string.error_file_not_valid, document.getFullPath() );
            }

            // The dialog cannot be cancelled, so only OK closes it, and OK also finishes the
            // activity; with no message the activity finishes without a dialog.
            if ( msg != null )
            { 
                ContextThemeWrapper rcAlertDlgWrapper = new ContextThemeWrapper( this, android.R.style.Theme_DeviceDefault_Dialog_MinWidth );
                AlertDialog.Builder alert             = new AlertDialog.Builder( rcAlertDlgWrapper ) ;
                
                alert.setTitle( header ) ;
                alert.setMessage( msg ) ;
                alert.setCancelable( false ) ;
                
                alert.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() 
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) 
                    {
                        dialog.dismiss() ;
                        finish();
                    }
                });
        
                alert.create().show();
            }
            else
            {
                finish();
            }
        }
        
    }
}
