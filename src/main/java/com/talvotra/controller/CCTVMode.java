/*
 * Shows one surveillance video stream full-window through LibVLC for a limited time. On resume a
 * background thread fetches the stream list as JSON from the server returned by NetworkUtility,
 * collects each entry's rtsppath and posts a play message, so the first address is read on the
 * main thread. A second posted message finishes the activity three minutes after resume unless
 * onPause removes it first. Size changes from configuration, system UI visibility or the player
 * all go through setSurfaceSize, which stores the video dimensions and defers layout to a
 * weak-reference handler, while surface callbacks attach and detach the LibVLC output.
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
import com.talvotra.utils.NetworkUtility;
import com.talvotra.view.ActionBar;
import com.talvotra.view.StatusBar;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.vlc.LibVLC;
import org.videolan.vlc.LibVlcException;
import org.videolan.vlc.Util;
import org.videolan.vlc.WeakHandler;

public class CCTVMode extends BaseActivity implements SurfaceHolder.Callback {

	static PowerManager.WakeLock wl;

	private SurfaceHolder surfaceHolder = null;
	private LibVLC mLibVLC = null;
    /**
     * Last video width, height and sample-aspect ratio passed to setSurfaceSize; kept so
     * configuration and system UI changes can re-run sizing with the same values.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    private int mSarNum;
    private int mSarDen;
    /**
     * Starts at -1, so a first visibility callback with any other value triggers a resize.
     */
    private int mUiVisibility = -1;

    /**
     * All CCTV records from the local database, and the subset whose show flag is set; both are
     * filled by loadCctvList.
     */
    List<Cctv> cctvLists = new ArrayList<Cctv>();
    List<Cctv> cctvShowLists = new ArrayList<Cctv>();
    /**
     * Stream addresses from the server's latest reply, in reply order; only the first is played.
     * The background thread clears and refills it on every resume.
     */
    List<String> cctvurlList = new ArrayList<String>();
    Cctv cctv = new Cctv();
    
    /**
     * Sizing mode read by changeSurfaceSize; it starts at the 4:3 mode and nothing in this class
     * reassigns it.
     */
    private int mCurrentSize = SURFACE_SIZE;
    
    private TextView cctvNameLabel;
    
    private int FinishTime = 3*60*1000;  //Finish Time: 3 minutes
    
	private String urlservelet = "";
    
    private static final int SURFACE_FILL = 1;
    private static final int SURFACE_16_9 = 2;
    private static final int SURFACE_4_3 = 3;
    /**
     * SURFACE_SIZE (3) is both the message code mHandler treats as a resize request and, through
     * mCurrentSize, the default sizing mode.
     */
    private static final int SURFACE_SIZE = SURFACE_4_3;
    private static final int MESSAGE_FINISH_TIME = 2001;
    private static final int MESSAGE_PLAY_CCTV = 3001;	
	/**
	 * Both handlers reach the activity only through getOwner and return when it is null, so a
	 * queued message does nothing once the activity is gone.
	 */
	private final Handler mHandler = new VideoPlayerHandler(this);
	private final Handler eventHandler = new VideoPlayerEventHandler(this);
	
    private static final String classTag = "CCTVMode";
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
	 * Main-thread handler for the two timed actions; both are ignored once the activity is
	 * finishing, so a late play message after finish() has no effect.
	 */
	Handler updateUI = new Handler(){
		public void handleMessage(Message msg){
			Log.v("SmartHome", classTag + ": updateUI() @ " + msg.what);
			if(!isFinishing()) {
				switch (msg.what) {
					case MESSAGE_FINISH_TIME: {
						finish();
						break;
					}
					case MESSAGE_PLAY_CCTV: {
						// Plays only the first address, and only while the inherited running flag
						// is set and the server returned at least one entry; an empty list leaves
						// the screen blank.
						if (running && cctvurlList.size() > 0) {
							mLibVLC.readMedia(cctvurlList.get(0), false);
						}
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

		// The servlet URL is built once per creation from the current server IP, so an IP change
		// is only picked up when the activity is created again.
		String serverHAIP = NetworkUtility.getHAServerInstance().getHAServerIP();
		urlservelet = "https://" + serverHAIP + "/cloud/servlet/CarrotCCTVServlet?action=getsurveillance";

		setupView();
		loadCctvList();
		
        // The visibility listener API exists from ICS on, so older releases skip visibility-driven
        // resizing.
        if (Util.isICSOrLater()) 
        {              
    		getWindow().getDecorView().findViewById(android.R.id.content).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                  public void onSystemUiVisibilityChange(int visibility) {
            		// Re-runs sizing with the stored dimensions only when the visibility value
            		// actually changes, then records it so repeated identical callbacks are
            		// ignored.
            		if (visibility != mUiVisibility) {
                		setSurfaceSize(mVideoWidth, mVideoHeight, mSarNum, mSarDen);
                    	if(visibility==View.SYSTEM_UI_FLAG_VISIBLE)
                    	{      		
                    		Log.d("SmartHome", "CCTVModeonSystemUiVisibilityChange");	
 
                    	}
                		mUiVisibility = visibility;
            		}
                }
            });
    		
        }
        
        // If LibVLC cannot be created the activity finishes and mLibVLC stays null.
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
    	
        // Arms the auto-close timer on each resume; onPause removes it, so the three-minute count
        // restarts every time the activity comes back to the front.
        updateUI.sendEmptyMessageDelayed(MESSAGE_FINISH_TIME, FinishTime);
        
		// The network fetch runs off the main thread, and playback is started by posting to
		// updateUI rather than by calling the player from this thread.
		new Thread(new Runnable() {
		    public void run() {
		    	String jsonString = NetworkUtility.getHAServerInstance().getTextDataByURLWithSessionIDAndAutoLogin(urlservelet, 5000, 5000);
	
	            try {
	            	// Expects an object with a list array whose entries each carry rtsppath; bad
	            	// JSON, a missing key or a null reply throws, the trace is printed and no play
	            	// message is sent. A failure after the clear leaves only the entries added
	            	// before it.
	            	JSONObject jsonObj = new JSONObject(jsonString);
	            	
	            	JSONArray cctvs = jsonObj.getJSONArray("list");
	                cctvurlList.clear();
	            	for(int i = 0; i < cctvs.length(); i++){
	            		JSONObject cctvurl = cctvs.getJSONObject(i);
	            		
	            		cctvurlList.add(cctvurl.get("rtsppath").toString());
	            	}
	            	updateUI.sendEmptyMessage(MESSAGE_PLAY_CCTV);
	
	            } catch (Exception e) {
	            	e.printStackTrace();
	            }
		    }
		}).start();
    }
    
    @Override
    public void onPause() {
        Log.v("SmartHome", classTag + ": onPause()");
        super.onPause();

        // Cancelling the finish timer keeps a paused activity from being closed in the background;
        // playback is stopped as well.
        updateUI.removeMessages(MESSAGE_FINISH_TIME);
        mLibVLC.stop();
    }
    
    private void loadCctvList() {
    	// Replaces cctvLists with the database contents and rebuilds cctvShowLists from the
    	// records whose getShow() is true, keeping database order.
    	cctvLists = DB.getInstance().getcctv();
    	
    	cctvShowLists.clear();
    	for(Cctv c : cctvLists){
    		if(c.getShow())
    			cctvShowLists.add(c);
    	}
    	
    }
    
	private void setupView()
	{
		status = (StatusBar) findViewById(R.id.cctv_status);
		action = (ActionBar) findViewById(R.id.cctv_action);

		surfaceView = (SurfaceView) findViewById(R.id.cctv_main_surface);
		surfaceHolder = surfaceView.getHolder();
		// Registers this activity for surface callbacks, so LibVLC is attached and detached as the
		// surface changes and is destroyed.
		surfaceHolder.setFormat(PixelFormat.RGBX_8888);
		surfaceHolder.addCallback(this);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Resizes with the stored video dimensions before handing the change on to super; the
		// layout itself runs later on mHandler.
		setSurfaceSize(mVideoWidth, mVideoHeight, mSarNum, mSarDen);
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Records the video geometry and posts a SURFACE_SIZE message instead of resizing directly, so
	 * the layout change always happens on mHandler's thread.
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
     * Fits the SurfaceView inside the decor view at the mode's aspect ratio by shrinking whichever
     * side is too long. In 4:3 mode a 1920×1080 decor gives dar 1.78 ≥ 1.33, so width becomes
     * (int)(1080 × 4/3) = 1440 and the view is 1440×1080; a 1080×1920 decor gives dar 0.56 < 1.33,
     * so height becomes (int)(1080 ÷ 4/3) = 810.
     */
    private void changeSurfaceSize() {
        // get screen size
        int dw = getWindow().getDecorView().getWidth();
        int dh = getWindow().getDecorView().getHeight();

        // set video size
    	surfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
    	ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
    	
    	  double ar,dar;
    	  // A zero decor height makes dar infinite, or NaN for 0×0, and either sends the 4:3 and
    	  // 16:9 cases to the else branch.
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
            
            // Any other mode, such as fill, keeps the full decor size.
            default:
            	break;
        }
    	lp.height = dh;
    	lp.width = dw;
    			
        surfaceView.setLayoutParams(lp);
        surfaceView.invalidate();
    }
       
	/**
	 * Runs resize requests on the activity and returns early when the weakly held activity is
	 * gone, so a message queued during teardown does nothing.
	 */
	private static class VideoPlayerHandler extends WeakHandler<CCTVMode> {
		public VideoPlayerHandler(CCTVMode owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			CCTVMode activity = getOwner();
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
	 * Logs LibVLC events read from the message bundle's event int; listed and unlisted codes alike
	 * only produce a log line and change no playback state.
	 */
	private static class VideoPlayerEventHandler extends WeakHandler<CCTVMode> {
		public VideoPlayerEventHandler(CCTVMode owner) {
			super(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			CCTVMode activity = getOwner();
			if(activity == null) {
				return;
			 }
			
			Bundle b = msg.getData();
			switch (b.getInt("event")) {
				case 260:
					Log.i("SmartHome", "CCTVMode MediaPlayerPlaying");
					break;
					
				case 261:
					Log.i("SmartHome", "CCTVMode MediaPlayerPaused");
					break;
					
				case 262:
					Log.i("SmartHome", "CCTVMode MediaPlayerStopped");
					break;

				case 265:
					Log.i("SmartHome", "CCTVMode MediaPlayerEndReached");
					break;
					
				case 274:
					Log.i("SmartHome", "CCTVMode MediaPlayerVout");
					break;
					
				case 266:
					Log.i("SmartHome", "CCTVMode MediaPlayerEncounteredError");
					break;
					
				default:
					Log.i("SmartHome", "CCTVMode Event not handled msg = " +  b.getInt("event"));
			}
		}
	}

	/**
	 * Gives LibVLC the surface and its new size each time the surface changes; this, not
	 * surfaceCreated, is where video output is connected.
	 */
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) { 
		mLibVLC.attachSurface(surfaceholder.getSurface(), this, width, height);
	}

	public void surfaceCreated(SurfaceHolder surfaceholder) { 
	}

	/**
	 * Output is detached when the surface is destroyed and reattached by the next surfaceChanged.
	 */
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		mLibVLC.detachSurface();
	}
	
	@Override
	protected void onDestroy() {
		// The null check covers a failed LibVLC creation in onCreate; view fields are cleared
		// before super.onDestroy().
		if (mLibVLC != null)
			mLibVLC.stop();
		action = null;
		status = null;
		surfaceView = null;
		surfaceHolder = null;
		super.onDestroy();
	}
	
    /**
     * Formats a duration as m:ss, or h:mm:ss from one hour up, with a leading minus for negative
     * input; sub-second remainders are dropped. Examples: 65000 → 65 s → "1:05"; 3725000 → 3725 s
     * → 5 s, then 62 min → 2 min, then 1 h → "1:02:05"; -65000 → "-1:05".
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
        // After the last division millis holds whole hours, so this tests hours > 0; minutes are
        // zero-padded only in the hour form.
        if (millis > 0) {
            time = (negative ? "-" : "") + hours + ":" + format.format(min) + ":" + format.format(sec);
        }
        else {
            time = (negative ? "-" : "") + min + ":" + format.format(sec);
        }
        return time;
    }

}
