package com.pelmevex.android.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.pelmevex.android.adviewfuncs.DelegateFuncs;
import com.pelmevex.android.core.ClickOutActivity;
import com.pelmevex.android.core.PelmeVex;
import com.pelmevex.android.adviewfuncs.VideoFuncs;
import com.pelmevex.android.service.impl.Loggy;
import com.pelmevex.android.service.impl.UserProfile;
import com.pelmevex.android.service.player.PelmeVexVideoView;
import com.pelmevex.android.service.player.PlaybackListener;
import com.pelmevex.android.service.player.PlaybackState;
import com.pelmevex.android.service.scripting.ScriptManager;
import com.pelmevex.android.workflow.AdState;

import java.util.HashMap;

/**
 * Contains the Web View with ad content and a Video View if needed
 */
@SuppressLint("SetJavaScriptEnabled")
public class AdViewGroup implements DisplayHost {

    /**
     * Static, so shared by every instance; set true once newPlayer starts a video, and reset by
     * release() or by the close URL, and while true the constructors do nothing.
     */
    private static boolean isAdLoaded = false;

    /**
     * Second static guard: STARTED from the moment one initialisation gets past the flag check
     * until release() or the close URL puts it back to NOT_STARTED.
     */
    static enum LOAD_STATUS {
        NOT_STARTED,
        STARTED;
    }

    /**
     * If initialisation returns early on a null zone or a missing ad controller, this stays
     * STARTED, so later constructions also return early until it is reset.
     */
    private static LOAD_STATUS loadStatus = LOAD_STATUS.NOT_STARTED;

    public static boolean isLandscapeMode() {
        return mLandscapeMode;
    }

    Context mContext;
    Handler mHandler;
    private ViewGroup mPostRollViewGroup;
    private static boolean mLandscapeMode;
    /**
     * Once true, play() no longer removes and re-adds the video view; it is never set for audio
     * files, so those are re-added on each play().
     */
    private boolean mVideoViewAdded;   // shows that VideoView is added
    private boolean mVideoViewAudioFile;   // shows that VideoView play audio
    /**
     * Set by the close URL so that the finish notification then collapses the video view to zero
     * size.
     */
    private boolean mCloseVideo;
    private boolean mOnFocusFlag;

    //rootLayout
    private FrameLayout rootLayout;

    // WebView
    private WebView webViewGroup;
    private PelmeVexWebViewClient client;

    // VideoView
    private RelativeLayout mRelativeLayout;
    private PelmeVexVideoView videoView;
    private boolean isAdClose = false;


    /**
     * Written by the playback listener callbacks and read from other threads, hence volatile; it
     * holds PlaybackState constants.
     */
    private volatile int mPlaybackState;

    /**
     * Paired with MEDIA_ERROR_UNKNOWN in the error listener to tell which player errors are
     * silently absorbed.
     */
    public static final int ERROR_SURFACE_HAS_BEEN_RELEASED = 0;


    // Current values
    private static final String KEY_PLAYBACK_FINISHED = "playback-finished";
    private static final String KEY_CURRENT_PLAYBACK_TIME = "current-playback-time";
    /**
     * Divides the millisecond values the video view reports into seconds for the page, so 2500
     * becomes 2.5.
     */
    private static final int TIME_FACTOR = 1000;
    /**
     * Last time polled through getCurrentPlaybackTime; play() seeks here when mCurrentPlaybackTime
     * is not positive.
     */
    private int mLastCurrentPlaybackTime = 0;
    private static final String KEY_IS_PLAYING = "is-playing";
    private volatile boolean mPlaybackFinished;
    /**
     * Reset to 0 at initialisation; play() and getInternalPlaybackTime prefer it over the polled
     * value whenever it is positive.
     */
    private volatile int mCurrentPlaybackTime;
    private volatile int mDuration;
    private volatile int mControlStyle;
    private String mUrl;

    /**
     * Video frame in pixels; the width and height start as the display size, so a video view
     * created before any setFrame call covers the display from (0, 0).
     */
    private volatile int mX;
    private volatile int mY;
    private volatile int mWidth;
    private volatile int mHeight;

    /**
     * -1 until the constructor's rotation check stores an ActivityInfo screen orientation here.
     */
    private int mLastOrientation = -1;
    private boolean mChangedOrientation = false;
    private PelmeVexService service;
    private boolean boundToService;
    /**
     * Ad controller for the zone, looked up in the service by zone; the close URL, openURL and the
     * session and reward calls all read from it.
     */
    private AdState mAd;

    /**
     * Bind Service and initialize WebView
     */
    private final ServiceConnection connection = new ServiceConnection() {

        // Only drops the reference and flag, so release() will not try to unbind after this.
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            boundToService = false;

        }

        // Runs on the main thread after bindService; the UI is built here because initWebView
        // reads boundToService and the ad controller's HTML.
        public void onServiceConnected(ComponentName name, IBinder binder) {
            PelmeVexService.PelmeVexServiceBinder pelmeVexServiceBinder = (PelmeVexService.PelmeVexServiceBinder) binder;
            service = pelmeVexServiceBinder.getService();
            boundToService = true;

            // A null WebView means its constructor threw; in that case no layout, web content or
            // video view is created.
            if (webViewGroup != null) {
                // Order matters: createUI makes mRelativeLayout, which initVideoView adds the
                // video view to, so swapping them would leave that field null.
                createUI();
                initWebView();
                initVideoView();
            }
            Loggy.activity("onServiceConnected");
        }
    };

    /**
     * Keys of the map getSession returns to the page; the values are strings, so numbers and
     * booleans are turned into text.
     */
    private static final String UDID_KEY = "udid";
    private static final String SID_KEY = "sid";
    private static final String APPID_KEY = "appid";
    private static final String BUNDLE_KEY = "bundleIdentifier";
    private static final String OPTOUT_KEY = "trk";
    private static final String LAT_KEY = "lat";
    private static final String LONG_KEY = "long";
    private static final String CARRIER_KEY = "carrier";
    private static final String MANU_KEY = "manu";
    private static final String SDKVER_KEY = "sdkver";
    private static final String VIBRATE_KEY = "vibrate";
    private static final String CAMERA_KEY = "camera";
    private static final String CALENDAR_KEY = "calendar";
    private static final String PUBLIC_IP_ADDRESS = "public_ip_address";
    private static final String MODEL_KEY = "model";
    private static final String OSVER_KEY = "osver";

    @SuppressLint("NewApi")
    public AdViewGroup(Context ctx, ViewGroup postRollViewGroup, String zone, Handler handler) {
        // Same as the other constructor with no extra variables map.
        AdViewGroupInit(ctx, postRollViewGroup, zone, handler, null);

    }

    public AdViewGroup(Context ctx, ViewGroup postRollViewGroup, String zone, Handler handler,
                       HashMap<String, String> mbrixVars) {
        AdViewGroupInit(ctx, postRollViewGroup, zone, handler, mbrixVars);

    }

    /**
     * Sets up a single ad view at a time: if isAdLoaded is true or another initialisation is
     * already STARTED, it returns without touching any field, so that instance is left with a null
     * context, handler and views.
     */
    @SuppressLint("NewApi")
    public void AdViewGroupInit(Context ctx, ViewGroup postRollViewGroup, String zone, Handler handler,
                                HashMap<String, String> mbrixVars) {

        if (!isAdLoaded) {
            // The check and the switch to STARTED happen together inside one synchronized block,
            // so a second caller that sees STARTED returns here.
            synchronized (this) {
                if (loadStatus == LOAD_STATUS.STARTED) {
                    return;
                }
                loadStatus = LOAD_STATUS.STARTED;
            }

            // Landscape mode is static, so each new ad starts in portrait until its page asks
            // otherwise.
            mLandscapeMode = false;
            mVideoViewAdded = false;
            mCloseVideo = false;
            mContext = ctx;
            mHandler = handler;

            // WebView creation can throw, for instance when the system WebView is unavailable; the
            // field then stays null and the UI steps later check for that.
            try {
                webViewGroup = new WebView(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mPostRollViewGroup = postRollViewGroup;

            // Registers this instance with the JavaScript function groups so the page's calls
            // reach the DisplayHost methods here.
            DelegateFuncs.setDisplayHost(this);
            VideoFuncs.setDisplayHost(this);

            // Grab the zone's Ad Controller
            if (zone == null) {
                Loggy.adViewGroup("AdViewGroup invalid zone");
                return;
            }
            // A null zone or an unknown zone stops here, before the service is bound, so
            // onServiceConnected never runs and no UI is built.
            mAd = getAdController(zone);

            if (mAd == null) {
                Loggy.adViewGroup("AdViewGroup invalid adcontroller");
                return;
            }


            // Determine the user's orientation and store the result
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            // Width and height are taken from the display so the video frame defaults to the whole
            // screen.
            Display display = wm.getDefaultDisplay();
            int rotation = display.getRotation();
            // Before HONEYCOMB_MR2 the display has no getSize, so the older getHeight and getWidth
            // are used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {

                mHeight = display.getHeight();
                mWidth = display.getWidth();
            } else {
                Point size = new Point();
                display.getSize(size);
                mHeight = size.y;
                mWidth = size.x;
            }
            // The rotation alone does not give the orientation, because a device's natural
            // orientation may be portrait or landscape; comparing width and height settles it. For
            // example, ROTATION_90 at 1920x1080 gives LANDSCAPE, and ROTATION_0 at 1080x1920 falls
            // to the default case and gives PORTRAIT.
            switch (rotation) {
                case Surface.ROTATION_90:
                    if (mWidth > mHeight) {
                        mLastOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else {
                        mLastOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    }
                    break;
                case Surface.ROTATION_180:
                    if (mHeight > mWidth) {
                        mLastOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    } else {
                        mLastOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    }
                    break;
                case Surface.ROTATION_270:
                    if (mWidth > mHeight) {
                        mLastOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    } else {
                        mLastOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                    break;
                default:
                    if (mHeight > mWidth) {
                        mLastOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    } else {
                        mLastOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                    break;
            }

            mPlaybackFinished = false;
            mCurrentPlaybackTime = 0;

            mOnFocusFlag = false;

            // BIND_AUTO_CREATE starts the service if it is not running; everything else in the UI
            // setup waits for the connection callback.
            Intent pelmeVexService = new Intent(ctx, PelmeVexService.class);
            ctx.bindService(pelmeVexService, connection, Context.BIND_AUTO_CREATE);


        }
    }

    /**
     * Notify that reward is fulfilled
     */
    public WebView getWebView() {
        return webViewGroup;
    }

    /**
     * Passes the reward event on to the ad controller with this view's context.
     */
    public void rewardConfirmation() {
        mAd.notifyRewardConfirmation(mContext);

        Loggy.activity("rewardConfirmation");


    }

    /**
     * Called with the media URL: it records it, decides whether it is audio, and starts playback
     * on the handler's thread after a 500 ms delay.
     */
    public void newPlayer(String url) {
        Loggy.log("DisplayHost", "newPlayer('" + url + "')");


        mUrl = url;

        mVideoViewAudioFile = false;

        // The text after the last dot counts as the extension, so "clip.MP3" is treated as audio
        // because the comparison ignores case; a URL with no dot compares the whole URL.
        String splits[] = url.split("\\.");
        int len = splits.length;
        // An empty URL is also treated as audio.
        if (url.length() == 0)
            mVideoViewAudioFile = true;
        else if (len > 0) {
            String ext = splits[len - 1];
            if (ext.equalsIgnoreCase("mp3")) {
                mVideoViewAudioFile = true;
            }
        }

        //create video view in New Player
        mHandler.post(new Runnable() {
            public void run() {
                // Created on the thread that mHandler runs on, so the delayed start also runs
                // there and needs that thread's Looper.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Loggy.activity("onNewPlayer()");
                        // Reads mUrl when it runs, so a second newPlayer call within the 500 ms
                        // replaces the URL that plays.
                        videoView.setVideoURI(Uri.parse(mUrl));
                        // Marks the ad as loaded, which makes later constructions skip
                        // initialisation until release() or close.
                        synchronized (this) {
                            isAdLoaded = true;
                        }
                        videoView.setVisibility(View.VISIBLE);
                        videoView.setEnabled(true);
                        videoView.start();

                    }
                }, 500);

            }
        });
    }

    /**
     * Open browser activity with url
     */
    public void openURL(String url) {
        // Opens the URL in ClickOutActivity and reports a click for this ad's zone.
        Loggy.log("DisplayHost", "openURL('" + url + "')");

        // Open URL in ClickOutActivity
        Intent intent = new Intent(mContext, ClickOutActivity.class);
        // NEW_TASK is needed because the context may not be an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        mContext.startActivity(intent);
        PelmeVex.getInstance().onAdClicked(mAd.getZone());
    }

    /**
     * Send information from the device
     *
     * @return sessionVars
     */
    public HashMap<String, String> getSession() {
        // Builds a fresh map each call from service values and build properties; nothing is
        // cached.
        Loggy.log("DisplayHost", "getSession()");
        HashMap<String, String> sessionMap = new HashMap<String, String>();
        sessionMap.put(UDID_KEY, PelmeVexService.getDeviceIdentifier());
        sessionMap.put(SID_KEY, PelmeVexService.getSessionId());
        sessionMap.put(APPID_KEY, PelmeVexService.getAppId());
        sessionMap.put(BUNDLE_KEY, PelmeVexService.getAppBundle());

        // Concatenation with "" turns the flag into the text "true" or "false".
        sessionMap.put(OPTOUT_KEY, "" + PelmeVexService.getAdTrackingOptOutFlag());

        sessionMap.put(LAT_KEY, "" + PelmeVexService.getLatitude());
        sessionMap.put(LONG_KEY, "" + PelmeVexService.getLongitude());
        sessionMap.put(CARRIER_KEY, PelmeVexService.getCarrier());
        sessionMap.put(MODEL_KEY, android.os.Build.MODEL);
        sessionMap.put(MANU_KEY, android.os.Build.MANUFACTURER);
        sessionMap.put(OSVER_KEY, android.os.Build.VERSION.RELEASE);
        // The SDK version sent is this fixed string.
        sessionMap.put(SDKVER_KEY, "1.8.1");

        sessionMap.put(VIBRATE_KEY, "" + PelmeVexService.canVibrate());
        sessionMap.put(CAMERA_KEY, "" + PelmeVexService.canTakePhoto());
        sessionMap.put(CALENDAR_KEY, "" + PelmeVexService.canWriteCalendar());
        // A null address becomes the text "null" through the concatenation.
        sessionMap.put(PUBLIC_IP_ADDRESS, PelmeVexService.getPublicIpAddress() + "");
        Loggy.delegate("sessionMap: " + sessionMap);
        Loggy.activity("sessionMap = " + sessionMap);
        return sessionMap;
    }

    /**
     * Returns the extra variables map held by the ad controller.
     */
    public HashMap<String, String> getSocialVars() {
        Loggy.log("DisplayHost", "getSocialVars()");
        return mAd.getMbrixVars();

    }


    /**
     * Get Current Playback time
     *
     * @return currentPlaybacktime
     */
    public float getCurrentPlaybackTime() {
        // Polls the player time, remembers it in mLastCurrentPlaybackTime and returns it in
        // seconds.
        Loggy.log("DisplayHost", "getCurrentPlaybackTime()");
        mLastCurrentPlaybackTime = getInternalPlaybackTime();

        Loggy.player("currentPlaybackTime(" + (1.0f * mLastCurrentPlaybackTime / TIME_FACTOR) + ")");

        // The int is compared with a tiny double, so zero or any negative value returns 0.0; for
        // example -1 gives 0.0 and 1500 gives 1.5.
        if (mLastCurrentPlaybackTime < 0.00001) {
            return 0.0f;
        } else {
            return 1.0f * mLastCurrentPlaybackTime / TIME_FACTOR;
        }
    }

    /**
     * Set Control Style for playing video
     *
     * @param controlStyle Corresponding control style
     */
    public void setControlStyle(int controlStyle) {
        // Stores the style so initVideoView can apply it if the video view does not exist yet.
        Loggy.activity("setControlStyle");
        this.mControlStyle = controlStyle;
        setupVideoViewControlStyle(controlStyle);
    }

    public int getControlStyle() {
        Loggy.log("AdViewGroup", "getControlStyle()");

        return 0;
    }

    /**
     * Play Video
     */
    public void play() {
        // Blocks the calling thread for one second before the UI work is posted.
        Loggy.log("DisplayHost", "play()");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        mHandler.post(new Runnable() {
            public void run() {
                Loggy.log("DisplayHost", "play() in activity");
                // The first play of a video, and every play of an audio file, clears the
                // RelativeLayout and adds the video view back.
                if (!mVideoViewAdded) {
                    mRelativeLayout.removeAllViews();
                    mRelativeLayout.addView(videoView);
                    if (!mVideoViewAudioFile) {
                        mVideoViewAdded = true;
                    }
                    videoView.start();
                }

                // Resume point: a positive mCurrentPlaybackTime wins, otherwise the last polled
                // time is used; a finished video is not seeked. Each seek then restarts playback
                // through the seek-complete listener set in onPrepared.
                if (mCurrentPlaybackTime > 0 && !mPlaybackFinished) {
                    Loggy.activity("onPause current = " + mCurrentPlaybackTime);
                    videoView.seekTo(mCurrentPlaybackTime);
                } else if (!mPlaybackFinished) {

                    Loggy.activity("onPause currentLast = " + mLastCurrentPlaybackTime);
                    videoView.seekTo(mLastCurrentPlaybackTime);
                }

                // Cleared after the seek decision so a replay after completion starts counting as
                // unfinished.
                mPlaybackFinished = false;

                if (mPlaybackState != PlaybackState.PAUSED && mPlaybackState != PlaybackState.PLAYING) {
                    Loggy.activity("PlayVideo " + videoView.getCurrentPosition());


                }
            }
        });
    }

    /**
     * Pause Video
     */
    public void pause() {
        Loggy.log("DisplayHost", "pause()");

        // No null check: calling this before the service connects, while videoView is still null,
        // throws.
        videoView.pause();
    }

    /**
     * Stop Video
     */
    public void stop() {
        // A finished video is not stopped again.
        if (!mPlaybackFinished) {
            videoView.stopPlayback();
        }

    }

    /**
     * Update frame size of Video View
     *
     * @param x      start x position of video view
     * @param y      start y position of video view
     * @param width  width of video view
     * @param height height of video view
     */
    public void setFrame(int x, int y, int width, int height) {
        // Stores the frame so a video view created later gets it, then positions any existing one.
        Loggy.log("DisplayHost", "setFrame('" + x + "', '" + y + "', '" + width + "', '" + height + "')");

        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;

        setupVideoViewPosition(x, y, width, height);
    }

    /**
     * Three cases: a finished video reports its full duration; with a positive stored time, the
     * live position is used while playing and otherwise the stored time; in other cases the live
     * position while playing and otherwise the last polled time.
     */
    private int getInternalPlaybackTime() {
        if (mPlaybackFinished) {
            return videoView.getDuration();
        } else if (mCurrentPlaybackTime > 0) {
            if (videoView.isPlaying()) {
                return videoView.getCurrentPosition();
            } else
                return mCurrentPlaybackTime;
        } else {
            // While playing from the start, the view's background is made transparent on the
            // handler's thread so the video shows through.
            if (videoView.isPlaying()) {
                mHandler.post(new Runnable() {
                    public void run() {

                        videoView.setBackgroundColor(Color.TRANSPARENT);
                    }
                });
                return videoView.getCurrentPosition();
            } else
                return mLastCurrentPlaybackTime;
        }
    }

    /**
     * Called when the ad's activity is destroyed, however the ad was closed: the next ad gets a
     * view group of its own, and the service is unbound.
     */
    void release() {
        // Resets both static guards so the next construction builds a new view, then unbinds only
        // if still bound, since unbinding an unbound connection throws.
        loadStatus = LOAD_STATUS.NOT_STARTED;
        isAdLoaded = false;
        if (boundToService) {
            mContext.unbindService(connection);
            boundToService = false;
        }
    }

    @SuppressLint("NewApi")
    private void createUI() {
        // Create root layout
        rootLayout = new FrameLayout(mContext);

        // frame position
        rootLayout.setLayoutParams(createMatchParentLayoutParams());

        // Enables WebView remote debugging only when the host app is debuggable; the setting
        // applies to every WebView in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        // The RelativeLayout is added after the WebView, so the FrameLayout draws the video layer
        // above the page.
        if (webViewGroup != null) {
            webViewGroup.setLayoutParams(createMatchParentLayoutParams());

            rootLayout.addView(webViewGroup);

            // Create RelativeLayout
            mRelativeLayout = new RelativeLayout(mContext);
            mRelativeLayout.setLayoutParams(createMatchParentLayoutParams());

            rootLayout.addView(mRelativeLayout);
            rootLayout.setBackgroundColor(Color.TRANSPARENT);
            webViewGroup.setBackgroundColor(Color.TRANSPARENT);

            // API 11 to 15 get software rendering for the WebView, which it needs for its
            // transparent background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                webViewGroup.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            // Nothing shows until this adds the root to the host's view group.
            mPostRollViewGroup.addView(rootLayout);
        }
    }


    /**
     * Configures the WebView and loads the ad HTML; the load only happens once the service is
     * bound.
     */
    private void initWebView() {
        if (webViewGroup == null) {
            return;
        }
        // Registers the WebView with ScriptManager, which the notify methods below use to run
        // JavaScript in it.
        ScriptManager.getInstance().setView(webViewGroup);
        // Create WebViewClient
        client = new PelmeVexWebViewClient();

        // Setup webViewGroup
        WebSettings settings = webViewGroup.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        // Caching is off, so each load fetches its resources again.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);
        webViewGroup.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // Register WebViewClient and WebChromeClient
        webViewGroup.setWebViewClient(client);
        webViewGroup.setWebChromeClient(new WebChromeClient());

        // True when called from onServiceConnected, which sets the flag just before calling this.
        if (boundToService) {
            Loggy.activity("webView: " + webViewGroup);
            Loggy.activity("service: " + service);
            Loggy.activity("adController: " + mAd);

            String html = mAd.getReplacedHtml();


            Loggy.activity("we are about to show: " + html);

            // Retrieve the base url
            String url = mAd.getLocalUrl();

            // The controller's local URL is the base URL, so relative paths in the HTML resolve
            // against it.
            webViewGroup.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null);


        }
    }

    /**
     * Builds the video view once the layouts exist and applies any URL, control style and frame
     * stored before then.
     */
    private void initVideoView() {
        Loggy.adViewGroup("initVideoView()");
        // Create VideoView
        videoView = new PelmeVexVideoView(mPostRollViewGroup.getContext());
        videoView.setLayoutParams(createWrapContentLayoutParams());
        // mRelativeLayout must already exist, which createUI guarantees when it runs first.
        mRelativeLayout.addView(videoView);
        setupVideoViewListener();

        // A URL from a newPlayer call made before the service connected is loaded here.
        if (mUrl != null) {
            videoView.setVideoURI(Uri.parse(mUrl));
        }
        setupVideoViewControlStyle(mControlStyle);
        setupVideoViewPosition(mX, mY, mWidth, mHeight);

        // Move events are consumed so dragging does not scroll the page, while taps and other
        // events still reach it.
        webViewGroup.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
    }

    private ViewGroup.LayoutParams createMatchParentLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private ViewGroup.LayoutParams createWrapContentLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Style 0 removes the media controller; any other value adds one and stretches the video view
     * to fill its parent. The null checks cover calls made before initVideoView.
     */
    private void setupVideoViewControlStyle(int controlStyle) {
        switch (controlStyle) {
            case 0: // no controls

                if (videoView != null)
                    videoView.setMediaController(null);
                break;

            default:

                if (videoView != null) {
                    videoView.setMediaController(new MediaController(mContext));
                    setupFullscreenVideoView();
                }
                break;
        }
    }

    /**
     * Matches the parent with zero margins, replacing any frame set through setFrame.
     */
    private void setupFullscreenVideoView() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        params.leftMargin = 0;
        params.topMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = 0;

        Loggy.activity("setupFulscreenVideoView()");
        videoView.setLayoutParams(params);
    }

    private class PelmeVexWebViewClient extends WebViewClient {
        @SuppressLint("NewApi")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Calendar and camera requests are ignored
            if (url.startsWith("mbrix://calendar_") || url.equals("mbrix://camera"))
            {

            } else if (url.startsWith("mbrix://vibrate_")) {
                String vibrationTime = url.split("_")[1];
                vibrateDevice(Long.valueOf(vibrationTime));
            } else if (url.startsWith("mbrix://videotop")) {

                Loggy.activity("VideoStop");
                if (mRelativeLayout == null)
                    return true;
                // Brings the video layer over the page with a transparent background.
                mRelativeLayout.bringToFront();
                if (mRelativeLayout != null) {
                    mRelativeLayout.setBackgroundColor(Color.TRANSPARENT);
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    rootLayout.requestLayout();
                    rootLayout.invalidate();
                }
            } else if (url.startsWith("mbrix://webviewtop")) {
                // The reverse of the case above: the page comes to the front and the video layer
                // gets a black background.
                if (view == null)
                    return true;

                view.bringToFront();
                if (mRelativeLayout != null) {
                    mRelativeLayout.setBackgroundColor(Color.BLACK);
                }
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    rootLayout.requestLayout();
                    rootLayout.invalidate();
                }
            } else if (url.equals("mbrix://landscape")) {
                Loggy.log("mbrix-url-calls", "setLandscape orientation");
                // Only sets the static flag; this class does not rotate anything itself.
                mLandscapeMode = true;
            } else if (url.equals("mbrix://portrait") || url.equals("mbrix://sensor")) {
                // Portrait and sensor requests are ignored
            } else if (url.startsWith("mbrix://command")) {
                String cmd = url.replace("mbrix://command?cmd=", "");
                ScriptManager.getInstance().execCommand(cmd);
            } else if (url.equals("mbrix://close")) {
                Loggy.activity("AdViewCloseEvent");
                mCloseVideo = true;

                //get close callback
                mAd.notifyClose();
                // the next ad gets a view group of its own
                loadStatus = LOAD_STATUS.NOT_STARTED;
                // Resets the static guards, just as release() does, so the next ad can be
                // initialised.
                isAdLoaded = false;

                if (videoView != null) {
                    videoView.stopPlayback();

                }
                // Because mCloseVideo is now true, the finish notification also collapses the
                // video view to zero size.
                notifyPlayerPlaybackDidFinish();

                // Records the shown ad under its zone, order, line item and local id, then lets
                // the profile update the backend.
                UserProfile up = new UserProfile(mContext);
                up.addRecordForAd(mAd.getZone(), mAd.getOrderId(), mAd.getLineItemId(), mAd.getLocalAdId());
                up.updateBackendIfNeeded();
                Loggy.adViewGroup("finish: closed properly");
                if (mContext instanceof Activity) {
                    ((Activity) mContext).finish();
                }

                // Don't load the url
                return false;
            }

            // Ignore the url
            return true;
        }
    }

    /**
     * The ad controller comes from a static lookup by zone in PelmeVexService; a zone it does not
     * know gives null.
     */
    private AdState getAdController(String zone) {
        if (mAd == null) {
            Loggy.adViewGroup("ad failed: adController is null");
        }

        return PelmeVexService.getByZone(zone);


    }

    /**
     * Vibrates only when the service reports the device can, and logs any exception from the
     * system service.
     */
    public void vibrateDevice(long time) {
        try {
            if (PelmeVexService.canVibrate()) {
                Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(time);
            }
        } catch (Exception ve) {
            Loggy.activity("Vibrate Exception", ve);
        }
    }

    /**
     * Runs the JavaScript callback off the calling thread; after a close it also hides the video
     * view by giving it a zero frame.
     */
    private void notifyPlayerPlaybackDidFinish() {
        new Thread(new Runnable() {
            public void run() {
                playerPlaybackDidFinish();
                if (mCloseVideo) {
                    setupVideoViewPosition(0, 0, 0, 0);
                }
            }
        }).start();
    }

    /**
     * Posts to the handler so the view changes happen on its thread. A non-zero width and height
     * place the view, so setFrame(10, 20, 320, 180) gives 320x180 at left 10, top 20 and keeps it
     * on top; a zero width or height hides it instead.
     */
    private void setupVideoViewPosition(final int x, final int y, final int width, final int height) {
        Loggy.activity("setupVideoViewPosition");
        mHandler.post(new Runnable() {
            public void run() {
                if (width != 0 && height != 0) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

                    params.leftMargin = x;
                    params.topMargin = y;
                    if (videoView != null) {
                        videoView.setLayoutParams(params);
                        videoView.setZOrderOnTop(true);
                        videoView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On hiding, the background turns black; a "vast" ad is hidden at once, any
                    // other type after one second.
                    Loggy.activity("hiding video view");
                    Loggy.activity("video view is 0");
                    if (videoView != null) {
                        videoView.setBackgroundColor(Color.BLACK);
                        Loggy.activity("AdState = " + mAd.getType());

                        if (mAd.getType().equals("vast")) {
                            try {
                                videoView.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Loggy.API("problem encountered in user code", e);
                            }
                        } else {
                            Loggy.activity("VideoComplete = " + mPlaybackState);
                            // Made on the handler's thread, because the enclosing runnable runs
                            // there.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    // The type and the view are checked again when the delay ends,
                                    // because either may have changed.
                                    if (videoView != null && !mAd.getType().equals("vast")) {
                                        try {
                                            videoView.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            Loggy.API("problem encountered in user code", e);
                                        }
                                    }

                                }
                            }, 1000);
                        }
                    }
                }
            }
        });
    }

    /**
     * Tells the page the video finished by calling its onPlayerPlaybackDidFinish function.
     */
    private void playerPlaybackDidFinish() {
        ScriptManager.getInstance().execJS("onPlayerPlaybackDidFinish()");
    }

    /**
     * Wires the player callbacks to the state fields and to the page notifications; initVideoView
     * calls it right after creating the view.
     */
    private void setupVideoViewListener() {
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                Loggy.player("onPrepared");

                mDuration = videoView.getDuration();

                notifyPlayerDurationAvailable();

                // After any seek, including the ones play() makes, playback restarts when the seek
                // completes.
                mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                    public void onSeekComplete(MediaPlayer mp) {

                        videoView.start();
                    }
                });
            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                Loggy.player("onCompletion");

                // Makes getInternalPlaybackTime report the full duration and makes stop() and
                // play() skip their stop and seek.
                mPlaybackFinished = true;
                notifyPlayerPlaybackDidFinish();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Loggy.activity("VideoView.onError(" + mp + ", " + what + ", " + extra);
                Loggy.activity("VideoView onError");
                // Returning true marks this error as handled, so the player skips its default
                // error handling; every other error returns false and gets that default handling.
                if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == ERROR_SURFACE_HAS_BEEN_RELEASED) {
                    return true;

                }
                return false;
            }
        });

        videoView.setPlaybackListener(new PlaybackListener() {
            // State held before a seek began, restored when the seek stops.
            private int lastState;

            public void onSeekForwardStarted() {
                Loggy.player("onSeekForwardStarted()");

                lastState = mPlaybackState;
                mPlaybackState = PlaybackState.SEEKING_FORWARD;
                notifyPlayerPlaybackStateDidChange();
            }

            public void onSeekBackwardStarted() {
                Loggy.player("onSeekBackwardStarted()");

                lastState = mPlaybackState;
                mPlaybackState = PlaybackState.SEEKING_BACKWARD;
                notifyPlayerPlaybackStateDidChange();
            }

            public void onSeekStopped() {
                Loggy.player("onSeekStopped()");

                // Returns to the state held before the seek, so a seek during pause goes back to
                // PAUSED.
                mPlaybackState = lastState;
                notifyPlayerPlaybackStateDidChange();
            }

            public void onPlaybackStopped() {
                Loggy.player("onPlaybackStopped");
                mPlaybackState = PlaybackState.STOPPED;
                notifyPlayerPlaybackStateDidChange();
            }

            public void onPlaybackStarted() {
                Loggy.player("onPlaybackStarted()");
                // Unlike the other callbacks, this one updates the state without a page
                // notification.
                mPlaybackState = PlaybackState.PLAYING;
            }

            public void onPlaybackPaused() {
                Loggy.player("onPlaybackPaused()");

                mPlaybackState = PlaybackState.PAUSED;
                notifyPlayerPlaybackStateDidChange();
            }
        });
    }

    /**
     * Clears the prepared, completion and playback listeners; the error listener is left in place.
     */
    private void removeVideoViewListener() {
        if (videoView != null) {
            videoView.setOnPreparedListener(null);
            videoView.setOnCompletionListener(null);
            videoView.setPlaybackListener(null);
        }
    }

    /**
     * Runs the page's onWillClose function on a new thread.
     */
    private void notifyOnWillClose() {
        new Thread(new Runnable() {
            public void run() {
                onOnWillClose();
            }
        }).start();
    }

    private void onOnWillClose() {
        ScriptManager.getInstance().execJS("onWillClose()");
    }

    /**
     * Errors from the JavaScript call are caught and logged here, unlike in the other notify
     * methods.
     */
    private void notifyPlayerDurationAvailable() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    playerDurationAvailable();
                } catch (Exception e) {
                    Loggy.activity("error : in notifyPlayerDuration", e);
                }
            }
        }).start();
    }

    /**
     * Each notify method starts its own thread, so two notifications sent close together may reach
     * the page in either order.
     */
    private void notifyPlayerPlaybackStateDidChange() {
        new Thread(new Runnable() {
            public void run() {
                playerPlaybackStateDidChange();
            }
        }).start();
    }

    /**
     * Passes the orientation number and size on, giving for example onOrientationDidChange(1,
     * 1080, 1920).
     */
    private void notifyOrientationDidChange(final int numOrientation, final int width, final int height) {
        new Thread(new Runnable() {
            public void run() {
                orientationDidChange(numOrientation, width, height);
            }
        }).start();
    }

    private void notifyApplicationWillEnterForeground() {
        new Thread(new Runnable() {
            public void run() {
                applicationWillEnterForeground();
            }
        }).start();
    }

    private void notifyApplicationDidEnterBackground() {
        Loggy.activity("Did Enter background");
        new Thread(new Runnable() {
            public void run() {
                applicationDidEnterBackground();
            }
        }).start();
    }

    private void notifyShouldRotateToOrientation(final String message) {
        new Thread(new Runnable() {
            public void run() {
                shouldRotateToOrientation(message);
            }
        }).start();
    }

    private void shouldRotateToOrientation(String message) {
        // The message is put between single quotes inside the JavaScript call, so a quote inside
        // it ends the string early.
        ScriptManager.getInstance().execJS("onShouldRotateToOrientation('" + message + "')");
    }

    private void notifyOrientationWillChange() {
        new Thread(new Runnable() {
            public void run() {
                orientationWillChange();
            }
        }).start();
    }

    private void orientationWillChange() {
        ScriptManager.getInstance().execJS("onOrientationWillChange()");

    }

    private void applicationDidEnterBackground() {
        ScriptManager.getInstance().execJS("onApplicationDidEnterBackground()");
    }

    private void applicationWillEnterForeground() {
        ScriptManager.getInstance().execJS("onApplicationWillEnterForeground()");
    }

    /**
     * Builds the call text from the three numbers, separated by commas.
     */
    private void orientationDidChange(int numOrientation, int width, int height) {
        ScriptManager.getInstance().execJS("onOrientationDidChange(" + numOrientation + ", " + width + ", " + height + ")");
    }

    private void playerPlaybackStateDidChange() {
        ScriptManager.getInstance().execJS("onPlayerPlaybackStateDidChange()");
    }

    private void playerDurationAvailable() {
        ScriptManager.getInstance().execJS("onPlayerDurationAvailable()");
    }

}
