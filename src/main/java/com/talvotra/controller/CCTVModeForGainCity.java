/*
 * Shows the video of one fixed CCTV record from the local database through LibVLC. On every resume
 * it reads record 2, takes its url and posts a play message so the stream is read on the main
 * thread; if the record is absent nothing plays. Pausing removes any pending play message and
 * stops the player. Size changes from configuration, system UI visibility or the player go through
 * setSurfaceSize, which stores the video dimensions and defers layout to a weak-reference handler,
 * while surface callbacks attach and detach LibVLC output.
 */
package com.talvotra.controller;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvotra.unit.Cctv;
import com.talvotra.unit.DB;
import com.talvotra.view.ActionBar;
import com.talvotra.view.StatusBar;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.videolan.vlc.LibVLC;
import org.videolan.vlc.LibVlcException;
import org.videolan.vlc.Util;
import org.videolan.vlc.WeakHandler;

public class CCTVModeForGainCity extends BaseActivity implements SurfaceHolder.Callback {

	static PowerManager.WakeLock wl;

	private SurfaceHolder surfaceHolder = null;
	private LibVLC mLibVLC = null;
    /**
     * Video geometry from the last setSurfaceSize call, reused when a configuration or system UI
     * visibility change forces a re-layout.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    private int mSarNum;
    private int mSarDen;
    /**
     * Starting at -1 means a first visibility callback with any other value triggers a resize.
     */
    private int mUiVisibility = -1;

    List<Cctv> cctvLists = new ArrayList<Cctv>();
    List<Cctv> cctvShowLists = new ArrayList<Cctv>();
    List<String> cctvurlList = new ArrayList<String>();
    Cctv cctv = new Cctv();
    /**
     * Holds the record last found by onResume; it keeps its previous value when a later lookup
     * returns null.
     */
    Cctv appscctv = new Cctv();
    
    
    /**
     * Nothing in this class reassigns it, so changeSurfaceSize takes the 4:3 branch here.
     */
    private int mCurrentSize = SURFACE_SIZE;
    
    private TextView cctvNameLabel;
    
    private int FinishTime = 10*60*1000;  //Finish Time: 10 minutes
    
	private String urlservelet = "";
	/**
	 * Address handed to LibVLC by the play message; onResume sets it before posting that message,
	 * and it is empty until a record is found.
	 */
	private String cctvurl = "";
    
    private static final int SURFACE_FILL = 1;
    private static final int SURFACE_16_9 = 2;
    private static final int SURFACE_4_3 = 3;
    /**
     * SURFACE_SIZE (3) serves both as the resize message code for mHandler and as the default
     * sizing mode.
     */
    private static final int SURFACE_SIZE = SURFACE_4_3;
    private static final int MESSAGE_PLAY_CCTV = 3001;
	private final Handler mHandler = new VideoPlayerHandler(this);
	private final Handler eventHandler = new VideoPlayerEventHandler(this);
	
    private static final String classTag = "CCTVModeForGainCity";
    private SurfaceView surfaceView = null;

    // Re-posts itself every second once started
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handler.sendEmptyMessageDelayed(0, 1000);
        }
    };
    
	/**
	 * Only the play message is handled; it is dropped once the activity is finishing and otherwise
	 * passes cctvurl straight to readMedia.
	 */
	Handler updateUI = new Handler(){
		public void handleMessage(Message msg){
			Log.v("SmartHome", classTag + ": updateUI() @ " + msg.what);
			if(!isFinishing()) {
				switch (msg.what) {
					case MESSAGE_PLAY_CCTV: {
						mLibVLC.readMedia(cctvurl, false);
						break;
					}
				}
			}
		}
	};
	
	public int taskflag=0;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
        Log.v("SmartHome", classTag + ": onCreate()");
    	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cctvmode);

		setupView();
		
        // Visibility-driven resizing is registered only on ICS and later, where the listener
        // exists.
        if (Util.isICSOrLater()) 
        {              
    		getWindow().getDecorView().findViewById(android.R.id.content).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                  public void onSystemUiVisibilityChange(int visibility) {
            		// Re-layout runs only when the visibility value changes; storing it afterwards
            		// suppresses duplicate callbacks.
            		if (visibility != mUiVisibility) {
                		setSurfaceSize(mVideoWidth, mVideoHeight, mSarNum, mSarDen);
                    	if(visibility==View.SYSTEM_UI_FLAG_VISIBLE)
                    	{      		
                    		Log.d("SmartHome", "CCTVModeForGainCityonSystemUiVisibilityChange");	
 
                    	}
                		mUiVisibility = visibility;
            		}
                }
            });
    		
        }
        
        // On failure the activity finishes and mLibVLC stays null.
        try {
        	mLibVLC = LibVLC.getInstance();
        } catch (LibVlcException e) {
            e.printStackTrace();        
            finish();
        }
    }
	
    @Override
    public void onResume() {
        Log.v("SmartHome", classTag + ": onResume()");
    	super.onResume();
    	
		// Looked up on every resume, so a changed url in the record is used the next time the
		// screen returns to the front.
		Cctv cctvapp = DB.getInstance().getCctvByID(2);	// AppsCCTV Record
		
		if(cctvapp != null) {
			appscctv = cctvapp;
			cctvurl = appscctv.geturl();
	    	updateUI.sendEmptyMessage(MESSAGE_PLAY_CCTV);
		}

    }
    
    @Override
    public void onPause() {
        Log.v("SmartHome", classTag + ": onPause()");
        super.onPause();

        // Removing a still-pending play message keeps a quick resume-then-pause from starting
        // playback after the pause; the player is stopped too.
        updateUI.removeMessages(MESSAGE_PLAY_CCTV);
        mLibVLC.stop();
    }
    
	private void setupView()
	{
		status = (StatusBar) findViewById(R.id.cctv_status);
		action = (ActionBar) findViewById(R.id.cctv_action);

		surfaceView = (SurfaceView) findViewById(R.id.cctv_main_surface);
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setFormat(PixelFormat.RGBX_8888);
		// Registers this activity as the surface callback so LibVLC output follows the surface's
		// lifecycle.
		surfaceHolder.addCallback(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-runs sizing with the stored geometry before passing the change on to super.
		setSurfaceSize(mVideoWidth, mVideoHeight, mSarNum, mSarDen);
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Stores the geometry and posts a resize message rather than laying out directly, so every
	 * path into sizing ends on mHandler.
	 */
	public void setSurfaceSize(int width, int height, int sar_num, int sar_den) 
	{
		mVideoHeight = height;
		mVideoWidth = width;
		mSarNum = sar_num;
		mSarDen = sar_den;
		Message msg = mHandler.obtainMessage(SURFACE_SIZE);
		mHandler.sendMessage(msg);
	}
	
    /**
     * Scales the view to the largest box of the mode's ratio inside the decor view. In 4:3 mode an
     * 800×1280 decor gives dar 0.625 < 1.33, so height = (int)(800 ÷ 4/3) = 600 and the view
     * becomes 800×600; a 1280×800 decor gives dar 1.6, so width = (int)(800 × 4/3) = 1066.
     */
    private void changeSurfaceSize() {
        // get screen size
        int dw = getWindow().getDecorView().getWidth();
        int dh = getWindow().getDecorView().getHeight();

        // set video size
    	surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
    	ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
    	
    	  double ar,dar;
    	  dar=dw / (double) dh;
    	  
        switch (mCurrentSize) {
            case SURFACE_16_9:
                ar = 16.0 / 9.0;
                if (dar < ar) 
                    dh = (int) (dw / ar);
                else 
                    dw = (int) (dh * ar);
                break;
               
            case SURFACE_4_3:
                ar = 4.0 / 3.0;
                if (dar < ar) 
                    dh = (int) (dw / ar);
                else 
                    dw = (int) (dh * ar);
                break;
            
            // Modes other than 16:9 and 4:3 keep the full decor size.
            default:
            	break;
        }
    	lp.height = dh;
    	lp.width = dw;
    			
        surfaceView.setLayoutParams(lp);
        surfaceView.invalidate();
    }
       
	/**
	 * Resize requests run only while the weakly held activity still exists.
	 */
	private static class VideoPlayerHandler extends WeakHandler<CCTVModeForGainCity> {
		public VideoPlayerHandler(CCTVModeForGainCity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			CCTVModeForGainCity activity = getOwner();
			if(activity == null) {
				return;
			 }
			switch (msg.what) {
				case SURFACE_SIZE:
		            activity.changeSurfaceSize();
		            break;
			}
		}
	}
    
	/**
	 * Player events are only logged; none of them changes playback or the UI.
	 */
	private static class VideoPlayerEventHandler extends WeakHandler<CCTVModeForGainCity> {
		public VideoPlayerEventHandler(CCTVModeForGainCity owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			CCTVModeForGainCity activity = getOwner();
			if(activity == null) {
				return;
			 }
			
			Bundle b = msg.getData();
			switch (b.getInt("event")) {
				case 260:
					Log.i("SmartHome", "CCTVModeForGainCity MediaPlayerPlaying");
					break;
					
				case 261:
					Log.i("SmartHome", "CCTVModeForGainCity MediaPlayerPaused");
					break;
					
				case 262:
					Log.i("SmartHome", "CCTVModeForGainCity MediaPlayerStopped");
					break;

				case 265:
					Log.i("SmartHome", "CCTVModeForGainCity MediaPlayerEndReached");
					break;
					
				case 274:
					Log.i("SmartHome", "CCTVModeForGainCity MediaPlayerVout");
					break;
					
				case 266:
					Log.i("SmartHome", "CCTVModeForGainCity MediaPlayerEncounteredError");
					break;
					
				default:
					Log.i("SmartHome", "CCTVModeForGainCity Event not handled msg = " +  b.getInt("event"));
			}
		}
	}

	/**
	 * Video output is connected here with the surface's current size, on every change.
	 */
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) { 
		mLibVLC.attachSurface(surfaceholder.getSurface(), this, width, height);
	}

	public void surfaceCreated(SurfaceHolder surfaceholder) { 
	}

	/**
	 * Output is detached with the surface and reconnected by the next surfaceChanged.
	 */
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		mLibVLC.detachSurface();
	}
	
	@Override
	protected void onDestroy() {
		// Guarded because mLibVLC is null if its creation failed.
		if (mLibVLC != null)
			mLibVLC.stop();
		action = null;
		status = null;
		surfaceView = null;
		surfaceHolder = null;
		super.onDestroy();
	}
	
    /**
     * Turns milliseconds into m:ss, or h:mm:ss from one hour up, prefixing a minus for negative
     * values; fractions of a second are truncated. Examples: 59999 → 59 s → "0:59"; 7200000 → 7200
     * s → 0 s, then 120 min → 0 min, then 2 h → "2:00:00".
     */
    public static String millisToString(long millis) {
        boolean negative = millis < 0;
        millis = java.lang.Math.abs(millis);

        millis /= 1000;
        int sec = (int) (millis % 60);
        millis /= 60;
        int min = (int) (millis % 60);
        millis /= 60;
        int hours = (int) millis;

        String time;
        DecimalFormat format = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        format.applyPattern("00");
        // After the last division millis equals the hour count, so the hour form is used from
        // 3600000 ms on.
        if (millis > 0) {
            time = (negative ? "-" : "") + hours + ":" + format.format(min) + ":" + format.format(sec);
        }
        else {
            time = (negative ? "-" : "") + min + ":" + format.format(sec);
        }
        return time;
    }

}
