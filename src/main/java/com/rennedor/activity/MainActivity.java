/*
 * Runs the live-view screen of a streaming camera app: a GL surface view shows the stream, while
 * buttons take photos, start recording, rotate the picture, change the capture resolution, set
 * screen brightness and switch to a split layout that also shows a pager of saved photos.
 * StreamSelf and Apps.cmdSocket are both given the same Handler, so their messages reach
 * handleMessage on the main thread, where each message.what code updates the record clock, zoom,
 * toasts or progress bar. Zoom is kept as an index into zoomTables and applied both to the view's
 * layout height and to the renderer scale. The view size and rotation chosen by the rotate button
 * are saved to SharedPreferences and restored by widgetInit on the next start. The stream and the
 * command key thread are started in onResume and stopped in onStop, and the stream is destroyed in
 * onDestroy.
 */
package com.rennedor.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.tony.molink.yflook.R;
import com.rennedor.config.Apps;
import com.rennedor.config.BrightnessUtils;
import com.rennedor.config.JudgementScreen;
import com.rennedor.config.PathConfig;
import com.rennedor.config.ResParams;
import com.rennedor.config.SwitchConfig;
import com.rennedor.images.ListViewAdapter;
import com.rennedor.images.ProgressBarView;
import com.rennedor.images.verticalViewPagerFixed;
import com.rennedor.nativelibs.CmdSocket;
import com.rennedor.nativelibs.StreamSelf;
import com.rennedor.opengl.MLGLRenderer;
import com.rennedor.opengl.MLGLSurfaceView;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends CheckPermissonActivity {
    private static final String TAG = "MainActivity";
    private MLGLSurfaceView glSurfaceView;
    /**
     * Whole seconds counted by setTime since initTime last set it to zero; it is shown as the REC
     * clock.
     */
    private int recTime;
    private Button bt_to_wifi;
    private ImageView iv_Main_TakePhoto;
    private ImageView iv_Main_TakeVideo;
    private ImageView iv_Main_Playback;
    private ImageView iv_Main_Rotate;
    private ImageView iv_Main_Setting;
    private ImageView iv_Main_Background;
    private ImageView iv_Main_Brightness;
    private ImageView iv_brightness;
    private ImageView iv_black;
    private ImageView iv_battery;
    private ImageView main_splist;
    private TextView iamge_text;
    private TextView iamge_text1;
    private SeekBar mSeekBar;
    private TextView txt_Main_RecordTime;
    private TextView txt_Main_FPS;
    private LinearLayout layout_Left_Menubar;
    private LinearLayout layout_Left_Top;
    /**
     * Written by the rotate button as 0, -270, 180 or 270 and reset to 0 in onResume and onStop;
     * it is public static, so other classes can read it without holding this activity.
     */
    public static int degree=0;
    private StreamSelf mStreamSelf;
    private SwitchConfig mSwitchConfig;
    private RelativeLayout conn_relayout;
    private RelativeLayout iv_help;
    /**
     * Last wall-clock second that setTime saw; a tick is counted only when the current second
     * differs from this value.
     */
    private int second;
    private Timer showTimer;
    private ShowTimerTask showTimerTask;
    private boolean isVideo = false;
    private CmdSocket.CmdParams mCmdParams;
    private RelativeLayout Progress_layout;
    private  TextView tv_vs;
    private LinearLayout linearLayout2;
    private LinearLayout linearLayout;
    private LinearLayout linearLayout1;

    private ListViewAdapter mAdapter;
    private PopupWindow pWindow;

    private verticalViewPagerFixed mViewPager;
    /**
     * Static and shared with SamplePagerAdapter, which re-reads it in getCount, so assigning a new
     * list and then calling notifyDataSetChanged is enough to refresh the pager.
     */
    public static List<String> photoList = new ArrayList<>();

    SamplePagerAdapter viewPagerAdapter;

    /**
     * Rebuilt on every press of the settings button; it backs the popup's ListView, and
     * itemClickListener indexes it with the tapped position.
     */
    private List<ResParams> mResParams = new ArrayList<>();

    /**
     * initSpinner sends its command a second time while this is false.
     */
    private boolean hasGerResolution = false;
    /**
     * Width and height parsed from the last chosen "W*H" string; surfaceViewSize also reuses
     * height for half of the split view's height.
     */
    private int width = 0;
    private int height = 0;
    private int screenWidth;
    private int screenHeight;
    /**
     * True while the normal single view is shown; false while the split layout with the photo
     * pager is visible, and only then do messages 33 and resolution picks call surfaceViewSize.
     */
    private boolean isSplit_screen = true;
    /**
     * Time of the last back press that showed the "press again" toast; onKeyDown compares the next
     * press against it.
     */
    private long mKeyTime;

    private ProgressBarView progressBarView;
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    DisplayImageOptions options;
    /**
     * Index into zoomTables and into the X1..X6 labels; messages 23 and 24 keep it between 0 and
     * mZoomIndex, and message 51 moves it between 0 and 3.
     */
    private int zoom = 0;
    /**
     * Highest zoom index allowed by message 24: 5 when Apps.mIsSeries5 is set, else 3.
     */
    private int mZoomIndex = 0;
    private TextView zoomtext;
    /**
     * Renderer scale used only by the message 51 path, moved in steps of 0.5 between 1.0 and 2.5
     * by setZoomIn and setZoomOut.
     */
    private float zoomScale = 1.0f;
    private String zoomx = "X1";// 变焦倍数
    /**
     * Cancelled by stopTimer in onStop and before playback; a cancelled java.util.Timer cannot
     * take new tasks.
     */
    private Timer timer = new Timer();
    /**
     * Direction for message 51: true steps the zoom up, false steps it down; it flips at index 3
     * and at index 0.
     */
    private boolean isZoom = true;
    /**
     * Scale for each zoom index, e.g. index 2 gives 1.5, which multiplies the view height in
     * messages 23 and 24 and is also passed to the renderer.
     */
    private float[] zoomTables = {1.0f, 1.2f, 1.5f, 1.8f, 2.5f, 3.0f};//x1,2,3,4,5,6
    /**
     * Flipped on each press of the record button.
     */
    private boolean isRecordButtonIdle=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the display on while the live view is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The screen size read here is the base for every layout size computed later, including
        // the saved defaults and the zoom heights.
        DisplayMetrics dm= getResources().getDisplayMetrics();
        screenWidth=dm.widthPixels;
        screenHeight=dm.heightPixels;
        Log.d(TAG,screenWidth+"*"+screenHeight);
        mSwitchConfig = new SwitchConfig(this);
        glSurfaceView = findViewById(R.id.glSurfaceView);
        // The image loader must be initialised before SamplePagerAdapter calls displayImage; the
        // adapter is only set in widgetInit, which runs later in this method.
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        // DisplayImageOptions 一系列配置选项,内存卡中是否缓存设置等
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .resetViewBeforeLoading()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(300))
                .build();
        // Needs glSurfaceView already found, since it reads its renderer; it schedules renderer
        // changes 500 ms and 800 ms from now.
        scaleSurfaceView();//根据分辨率大小来放大图像
        // StreamSelf gets the activity's handler, so its messages are handled in handleMessage on
        // the main thread.
        mStreamSelf = new StreamSelf(getApplicationContext(), glSurfaceView, handler);
        if(JudgementScreen.hasNotchScreen(this)){//判断是否刘海屏，是则去除刘海屏全屏显示
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        widgetInit();
        // Created once here and cancelled only in onDestroy; startShowTimer schedules on it and
        // needs it non-null.
        showTimer = new Timer();
        // The command socket posts to the same handler, so its messages go through the same
        // message.what switch.
        Apps.cmdSocket.setHandler(handler);

    }
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Finds the views and wires their listeners, then sizes glSurfaceView from the saved default
     * width and height and sets the renderer's starting angle from the saved rotation, and finally
     * hooks the brightness seek bar.
     */
    private void widgetInit() {
        iv_Main_Background = findViewById(R.id.iv_main_background);
        iv_Main_TakePhoto = findViewById(R.id.iv_Main_TakePhoto);
        iv_Main_TakePhoto.setOnClickListener(clickListener);
        iv_Main_TakeVideo = findViewById(R.id.iv_Main_TakeVideo);
        iv_Main_TakeVideo.setOnClickListener(clickListener);
        iv_Main_Playback = findViewById(R.id.iv_Main_Playback);
        iv_Main_Playback.setOnClickListener(clickListener);
        iv_Main_Rotate = findViewById(R.id.iv_Main_Rotate);
        iv_Main_Rotate.setOnClickListener(clickListener);
        iv_Main_Setting = findViewById(R.id.iv_Main_Setting);
        iv_Main_Setting.setOnClickListener(clickListener);
        iv_Main_Brightness = findViewById(R.id.main_brightness);
        iv_Main_Brightness.setOnClickListener(clickListener);
        main_splist = findViewById(R.id.main_splist);
        main_splist.setOnClickListener(clickListener);
        txt_Main_RecordTime = findViewById(R.id.txt_Record_Time);
        txt_Main_FPS = findViewById(R.id.txt_FPS);
        layout_Left_Menubar=findViewById(R.id.layout_Left_Menubar);
        layout_Left_Top = findViewById(R.id.layout_Left_Top);
        progressBarView = findViewById(R.id.progress);
        progressBarView.setDraggingEnabled(true);
        // Range 0..100; message 40 sets the progress from message.obj and message 48 sets it back
        // to 0.
        progressBarView.setMax(100);
        Progress_layout = findViewById(R.id.Progress_layout);

        linearLayout = findViewById(R.id.layout2);
        linearLayout1 = findViewById(R.id.layout1);
        linearLayout2 = findViewById(R.id.layout3);

        iv_battery = findViewById(R.id.iv_battery);
        bt_to_wifi = findViewById(R.id.bt_to_wifi);
        bt_to_wifi.setOnClickListener(clickListener);
        iamge_text1=findViewById(R.id.iamge_text1);
        zoomtext=findViewById(R.id.zoomtext);
        mSeekBar = findViewById(R.id.mSeekbar);
        tv_vs=findViewById(R.id.tv_vs);
        tv_vs.setText("Version:"+getVersionName(this));

        mViewPager = findViewById(R.id.mian_viewpager);
        iamge_text = findViewById(R.id.iamge_text);
        viewPagerAdapter = new SamplePagerAdapter();
        mViewPager.setAdapter(viewPagerAdapter);
        // The counter starts as "1/N" with N the size of photoList at this moment; onPageScrolled
        // keeps it current later.
        iamge_text.setText("1/" + String.valueOf(photoList.size()));
        mViewPager.setOnPageChangeListener(onPageChangeListener);

        glSurfaceView.setLayout(layout_Left_Menubar,iv_Main_Background,main_splist,iv_Main_Brightness,iv_battery,mSeekBar,layout_Left_Top,glSurfaceView);//控件显示消失
        progressBarView.setLayout(Progress_layout);
        conn_relayout = findViewById(R.id.conn_relayout);
        iv_help = findViewById(R.id.iv_help);
        iv_help.setOnClickListener(clickListener);
        // The help overlay is shown until the user taps it once; that tap stores the flag, so
        // later starts keep it hidden.
        if (!SwitchConfig.readFirst(this)) {
            iv_help.setVisibility(View.VISIBLE);
        }
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT );// 创建一个RelativeLayout的布局参数 ,
        if(mSwitchConfig.readTurnLeftRight()){
            rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        // With no video format known yet the connecting layout is shown; message 38 hides it and
        // message 12 shows it again.
        if(StreamSelf.mVideoFormat <= 0){
            conn_relayout.setVisibility(View.VISIBLE);
        }

        // Saved by the rotate button; before any rotation both default to screenHeight*480/640,
        // e.g. 810 by 810 on a 1080-pixel-high screen.
        int w=getDefaultwidth();
        int h=getDefaultheight();
        Log.d(TAG,"ssss"+w+"*"+h+"*"+getDefaultRotate());
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
                // 创建一个RelativeLayout的布局参数 ,
                w, h);
        rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
        glSurfaceView.setLayoutParams(rlp1);
        // 设置布局参数
        MLGLRenderer renderer= glSurfaceView.getRenderer();
        // Only the exact values 0, 90, 180 and 270 set a starting angle; the default of 270 from
        // getDefaultRotate picks the last branch, and any other value leaves the renderer angle as
        // it is.
        if (renderer != null) {
            if(getDefaultRotate()==0) {
                Log.e(TAG, "0");
                renderer.setDefaultAngle(0.0f, 0.0f, 0.0f);
            }else if (getDefaultRotate()==90) {
                Log.e(TAG, "90");
                renderer.setDefaultAngle(0.0f, 0.0f, 90.0f);
            }else if (getDefaultRotate()==180) {
                Log.e(TAG, "180");
                renderer.setDefaultAngle(0.0f, 0.0f, 180.0f);
            }else if (getDefaultRotate()==270){
                Log.e(TAG, "270");
                renderer.setDefaultAngle(0.0f, 0.0f, 270.0f);
            }
        }
        // The bar starts at the current screen brightness value returned by BrightnessUtils.
        mSeekBar.setProgress(BrightnessUtils.getScreenBrightness(MainActivity.this));
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                glSurfaceView.goneView();
                // Progress is doubled and held at 10 or more, e.g. progress 3 gives 6 and is
                // raised to 10, while progress 60 gives 120.
                int screeBrightness=progress*2;
                if(screeBrightness<10){
                    screeBrightness=10;
                }
                Log.e(TAG,"screeBrightness"+screeBrightness);
                BrightnessUtils.setBrightness(MainActivity.this,screeBrightness);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Returns the app's versionName, or "" when the package lookup throws NameNotFoundException.
     */
    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = "";
        try {
            PackageInfo packInfo = packageManager
                    .getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    private void initSpinner() {
        // The runnable is posted to the UI thread, so the 300 ms sleep below blocks that thread
        // while it waits.
        iv_Main_Setting.post(new Runnable() {
            public void run() {
                try {
                    mCmdParams = Apps.cmdSocket.new CmdParams();
                    // Sends command type 0x999, waits 300 ms, then sends it again unless
                    // hasGerResolution has become true; an interrupt only skips the rest.
                    mCmdParams.cmdType = 0x999;
                    Apps.cmdSocket.sendCommand(mCmdParams);
                    Thread.sleep(300);
                    if (!hasGerResolution) {
                        Apps.cmdSocket.sendCommand(mCmdParams);
                    }
                } catch (InterruptedException e) {
                }

            }
        });

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each resume clears the rotation marker and Apps.mIsSeries5; while the flag is false,
        // message 24 caps zoom at index 3 and the resolution popup lists five sizes.
        degree=0;
        Apps.mIsSeries5 = false;
        // The GL view is resumed before the stream restarts; the key thread started here is
        // stopped again in onStop.
        glSurfaceView.onResume();
        mStreamSelf.startStream();
        Apps.cmdSocket.startRunKeyThread();
    }

    @Override
    protected void onPause() {
        super.onPause();
        glSurfaceView.onPause();
        // Sets the CmdSocket static flag threadRunning to true.
        CmdSocket.threadRunning = true;
        Log.e(TAG, "onPause");
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // Shows the connecting layout again.
                case 12:
                    conn_relayout.setVisibility(View.VISIBLE);
                    break;
                case 16:
                    // Resets the record counter to 0, marks recording and shows REC:00:00:00 until
                    // message 19 or 52 updates it.
                    initTime();
                    isVideo = true;
                    txt_Main_RecordTime.setVisibility(View.VISIBLE);
                    txt_Main_RecordTime.setText("REC:"+String.format("%02d", 0) + ":"
                            + String.format("%02d", 0) + ":"
                            + String.format("%02d", 0));
                    break;

                case 17:
                    // Clears the recording mark, hides the clock and zeroes the saved second.
                    isVideo = false;
                    txt_Main_RecordTime.setVisibility(View.GONE);
                    clearTime();
                    break;
                case 18:
                    Toast.makeText(MainActivity.this, R.string.SD_card_full,
                            Toast.LENGTH_LONG).show();
                    break;
                case 19:
                    // Sent every 500 ms by ShowTimerTask; setTime advances the clock only when the
                    // wall-clock second has changed.
                    setTime();
                    break;
                case 20:
                    iv_Main_Background.setVisibility(View.GONE);//设置照相背景消失
                    break;
                case 21:
                    // While recording is marked, the flag is cleared and takeRecord is called;
                    // otherwise a photo is taken.
                    if (isVideo) {
                        isVideo = false;
                        mStreamSelf.takeRecord();
                    } else {
                        mStreamSelf.takePhoto();
                    }
                    break;
                case 22:
                    // Recording is refused above 1280 pixels of width: a 1920-wide stream gets the
                    // toast, a 1280-wide one records.
                    if (mStreamSelf.getVideoWidth() > 1280) {
                        Toast.makeText(MainActivity.this, "Your video resolution is to big to record.", Toast.LENGTH_SHORT).show();

                    } else {
                        mStreamSelf.takeRecord();
                    }
                    break;
                case 23:
                    // Steps zoom down by one but never below 0; the view is resized and the label
                    // shown even when zoom is already 0.
                    if(zoom>0) {
                        zoom = zoom - 1;
                        switch (zoom) {
                            case -3:
                                zoomx = "Zoom Min";
                                break;
                            case -2:
                                zoomx = "Zoom -2";
                                break;
                            case -1:
                                zoomx = "Zoom -1";
                                break;
                            case 0:
                                zoomx = "X1";
                                break;
                            case 1:
                                zoomx = "X2";
                                break;
                            case 2:
                                zoomx = "X3";
                                break;
                            case 3:
                                zoomx = "X4";
                                break;
                            case 4:
                                zoomx = "X5";
                                break;
                            case 5:
                                zoomx = "X6";
                                break;
                        }
                    }
                    int w=screenWidth;
                    // Integer math runs before the float scale, e.g. screenWidth 1080 at zoom 2
                    // gives 1080*480/640 = 810, times 1.5 = 1215; the width stays screenWidth.
                    int h= (int)(screenWidth*480/640*zoomTables[zoom]);
                    // At 90 or 270 degrees the height is based on screenHeight instead; any other
                    // angle keeps the value computed just above.
                    switch (glSurfaceView.getRenderer().getZAngle()){
                        case 0:
                            h= (int)(screenWidth*480/640*zoomTables[zoom]);
                            break;
                        case 90:
                            h= (int)(screenHeight*480/640*zoomTables[zoom]);
                            break;
                        case 180:
                            h= (int)(screenWidth*480/640*zoomTables[zoom]);
                            break;
                        case 270:
                            h= (int)(screenHeight*480/640*zoomTables[zoom]);
                            break;
                    }
                    RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
                            w, h);
                    rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
                    glSurfaceView.setLayoutParams(rlp1);
                    // The same table value scales the renderer, so layout height and rendered
                    // image grow together.
                    setZoom(zoomTables[zoom]);
                    zoomtext.setText(zoomx);
                    zoomtext.setVisibility(View.VISIBLE);
                    // The zoom label is hidden again 1.5 s later.
                    zoomgone();
                    break;
                case 24:
                    // The cap is read again on every message, so a change of Apps.mIsSeries5 takes
                    // effect on the next zoom-in.
                    if(Apps.mIsSeries5){
                        mZoomIndex = 5;
                    }else{
                        mZoomIndex = 3;
                    }
                    // At the cap the index stays the same, but the view is still resized and the
                    // label shown again.
                    if (zoom < mZoomIndex) {
                        zoom = zoom + 1;
                        switch (zoom){
                            case -3:
                                zoomx = "Zoom Min";
                                break;
                            case -2:
                                zoomx = "Zoom -2";
                                break;
                            case -1:
                                zoomx = "Zoom -1";
                                break;
                            case 0:
                                zoomx = "X1";
                                break;
                            case 1:
                                zoomx = "X2";
                                break;
                            case 2:
                                zoomx = "X3";
                                break;
                            case 3:
                                zoomx = "X4";
                                break;
                            case 4:
                                zoomx = "X5";
                                break;
                            case 5:
                                zoomx = "X6";
                                break;
                        }
                    }
                    int w2=screenWidth;
                    int h2= (int)(screenWidth*480/640*zoomTables[zoom]);
                    switch (glSurfaceView.getRenderer().getZAngle()){
                        case 0:
                            h2= (int)(screenWidth*480/640*zoomTables[zoom]);
                            break;
                        case 90:
                            h2= (int)(screenHeight*480/640*zoomTables[zoom]);
                            break;
                        case 180:
                            h2= (int)(screenWidth*480/640*zoomTables[zoom]);
                            break;
                        case 270:
                            h2= (int)(screenHeight*480/640*zoomTables[zoom]);
                            break;
                    }
                    RelativeLayout.LayoutParams rlp12 = new RelativeLayout.LayoutParams(
                            w2, h2);
                    rlp12.addRule(RelativeLayout.CENTER_IN_PARENT);
                    glSurfaceView.setLayoutParams(rlp12);
                    setZoom(zoomTables[zoom]);
                    zoomtext.setText(zoomx);
                    zoomtext.setVisibility(View.VISIBLE);
                    zoomgone();
                    break;
                case 33:
                    // The setting succeeded; in split mode the view is resized for the stored
                    // resolution.
                    if(!isSplit_screen) {
                        surfaceViewSize();
                    }
                    Toast.makeText(MainActivity.this, R.string.str_set_setok,
                            Toast.LENGTH_LONG).show();
                    break;
                case 34:
                    Toast.makeText(MainActivity.this, R.string.str_set_setfail,
                            Toast.LENGTH_LONG).show();
                    break;
                case 38:
                    conn_relayout.setVisibility(View.GONE);// 视频加载界面消失
                    break;
                case 39:
                    Toast.makeText(MainActivity.this, R.string.str_set_setok,
                            Toast.LENGTH_LONG).show();
                    break;
                case 40:
                    // message.obj must be an Integer here; any other object makes the cast throw.
                    int pro = (Integer) message.obj;
                    progressBarView.setProgress(pro);
                    break;
                case 41:
                    Toast.makeText(MainActivity.this, R.string.str_set_setfail,
                            Toast.LENGTH_LONG).show();
                    break;
                case 48:
                    progressBarView.setProgress(0.0f);
                    break;
                case 51:
                    // Step the zoom up to X4, then back down to X1
                    if (zoom >= 3) {
                        isZoom = false;
                    } else if (zoom <= 0) {
                        isZoom = true;
                    }
                    if (isZoom) {
                        zoom = zoom + 1;
                        switch (zoom) {
                            case -3:
                                zoomx = "Zoom Min";
                                break;
                            case -2:
                                zoomx = "Zoom -2";
                                break;
                            case -1:
                                zoomx = "Zoom -1";
                                break;
                            case 0:
                                zoomx = "X1";
                                break;
                            case 1:
                                zoomx = "X2";
                                break;
                            case 2:
                                zoomx = "X3";
                                break;
                            case 3:
                                zoomx = "X4";
                                isZoom = false;
                                break;
                        }
                        // zoomScale goes 1.0, 1.5, 2.0, 2.5 and stops rising once it reaches 2.5.
                        // Three steps up from X1 land exactly there.
                        setZoomOut();
                    } else {
                        // The step down calls setZoomIn, which lowers zoomScale by 0.5 but not
                        // below 1.0; this path does not resize the view.
                        zoom = zoom - 1;
                        switch (zoom) {
                            case -3:
                                zoomx = "Zoom Min";
                                break;
                            case -2:
                                zoomx = "Zoom -2";
                                break;
                            case -1:
                                zoomx = "Zoom -1";
                                break;
                            case 0:
                                zoomx = "X1";
                                isZoom = true;
                                break;
                            case 1:
                                zoomx = "X2";
                                break;
                            case 2:
                                zoomx = "X3";
                                break;
                            case 3:
                                zoomx = "X4";
                                break;
                        }
                        setZoomIn();
                    }
                    zoomtext.setText(zoomx);
                    zoomtext.setVisibility(View.VISIBLE);
                    zoomgone();
                    break;
                case 52:
                    // arg1 holds whole seconds, e.g. 3725 is shown as REC:01:02:05.
                    int cout = message.arg1;
                    Log.e(TAG,
                            "cout" + cout
                    );
                    txt_Main_RecordTime.setText("REC:" + doFormatTimeString(cout));
                    break;

            }
            return true;
        }
    });
    private void initPopupPhotoinfo() {
        // Series 5 offers four sizes and other devices five; an entry is marked only when its text
        // equals the stored resolution string exactly, so a stored value not in the list marks
        // none.
        if(Apps.mIsSeries5){
            mResParams.clear();
            mResParams.add(new ResParams("640*480", false));
            mResParams.add(new ResParams("1280*720", false));
            mResParams.add(new ResParams("1920*1080", false));
            mResParams.add(new ResParams("2592*1944", false));
            for (int i =0; i < mResParams.size(); i++) {
                if (mResParams.get(i).getParams().equals(SwitchConfig.readResolutionStr(MainActivity.this))) {
                    mResParams.get(i).setTextColo(true);
                }
            }
        }else{
            mResParams.clear();
            mResParams.add(new ResParams("640*480", false));
            mResParams.add(new ResParams("800*600", false));
            mResParams.add(new ResParams("1280*720", false));
            mResParams.add(new ResParams("1600*1200", false));
            mResParams.add(new ResParams("1920*1080", false));
            for (int i =0; i < mResParams.size(); i++) {
                if (mResParams.get(i).getParams().equals(SwitchConfig.readResolutionStr(MainActivity.this))) {
                    mResParams.get(i).setTextColo(true);
                }
            }
        }

        View mView = ((LayoutInflater) MainActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_resolution, null);
        // A new popup is made on every call at 3/5 of the screen width and 2/5 of its height, e.g.
        // 1152 by 432 on a 1920 by 1080 screen.
        pWindow = new PopupWindow(mView,screenWidth*3/5, screenHeight*2/5);// 设置高宽

        ListView mListView = mView
                .findViewById(R.id.listview_Popup_Photoinfo);// 获取xml中的ListView
        mListView.setOnItemClickListener(itemClickListener);// 添加监听器
        mAdapter = new ListViewAdapter(mResParams, this);
        mListView.setAdapter(mAdapter);
    }

    private void popupWindowPhotoinfo() {
        // Uses the pWindow made by initPopupPhotoinfo, so that method must run first; being
        // focusable and touchable outside lets a tap outside close it.
        pWindow.setFocusable(true);
        pWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_shape));
        // 设置背景
        pWindow.setOutsideTouchable(true);
        pWindow.showAtLocation(glSurfaceView, Gravity.CENTER, 0, 0);
        pWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            }
        });
    }
    /**
     * Splits seconds into hours, minutes and seconds, each padded to two digits, e.g. 3725 gives
     * 1, 2 and 5, so "01:02:05".
     */
    private String doFormatTimeString(int time) {
        int time_h = time / 3600;
        int time_m = (time % 3600) / 60;
        int time_s = time % 60;

        return String.format("%02d", time_h)+":"+String.format("%02d", time_m)+":"+String.format("%02d", time_s);
    }
    private void scaleSurfaceView() {
        // Picks a scale from the stored resolution height: 720 gives 1.1, 1200 gives 1.2, any
        // other height gives 1.
        int heightRes=SwitchConfig.readResolution(getApplicationContext());
        final MLGLRenderer renderer = glSurfaceView.getRenderer();
        if(renderer!=null){
            float scale=1;
            if(heightRes==720){
                scale=1.1f;
            }else if(heightRes==1200){
                scale=1.2f;
            }else {
                // With SetActivity.hasSetResolution set, other heights get 1.1 at once and then
                // 1.0 from the 500 ms post; with it clear, the scale goes to 1.0 at once.
                if(SetActivity.hasSetResolution){
                    renderer.setScale(1.1f, 1.1f);
                }
            }
            if(!SetActivity.hasSetResolution){
                renderer.setScale(1.0f, 1.0f);
            }
            // The flag is cleared only inside the delayed post, so a second call within 500 ms
            // still sees it set.
            if(SetActivity.hasSetResolution) {
                final float f = scale;
                glSurfaceView.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        renderer.setScale(f, f);
                        SetActivity.hasSetResolution = false;
                    }
                }, 500);
            }
            // renderer.reset is posted in every case and runs 800 ms later, after the 500 ms scale
            // change.
            glSurfaceView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    renderer.reset();
                }
            }, 800);
        }
    }
    private void surfaceViewSize() {
        // The stored string must have the form "W*H" with two integers; without a '*' the
        // substring call throws, and non-numeric parts make parseInt throw.
        String resStr = SwitchConfig.readResolutionStr(getApplicationContext());
        Log.e(TAG,"resStr"+resStr);
        int index = resStr.indexOf("*");
        int resWidth=Integer.parseInt(resStr.substring(0,index));
        int resHeight=Integer.parseInt(resStr.substring(index+1,resStr.length()));
        if(resWidth != 0) {
            // Half the screen width scaled by the aspect ratio, e.g. screen 1080 and "1280*720"
            // give 540*720/1280 = 303, so the view becomes 1080 by 606; unlike the split toggle,
            // no centring rule is added.
            height = screenWidth/2 * resHeight / resWidth;
        } else {
            height = screenWidth/2 * 480 / 640;
        }
        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
                screenWidth, height * 2);
        glSurfaceView.setLayoutParams(rlp1);
    }
    @Override
    protected void onStop() {
        // Mirrors onResume: cancels the timer, clears the rotation marker, stops the stream and
        // stops the key thread.
        super.onStop();
        stopTimer();
        degree=0;
        mStreamSelf.stopStream();
        Apps.cmdSocket.stopRunKeyThread();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the stream and cancels showTimer; startShowTimer must not run after this.
        mStreamSelf.destroy();
        showTimer.cancel();
    }

    private int getDefaultheight(){
        // Each saved default has its own preferences file named after its key; when nothing is
        // saved the height is screenHeight*480/640, e.g. 810 for a 1080-pixel-high screen.
        SharedPreferences user = getSharedPreferences("Defaultheight", MODE_PRIVATE);
        int height=user.getInt("Defaultheight", screenHeight*480/640);
        // 第2个参数为没有获取到时返回的默认值


        return height;
    }
    private int getDefaultwidth(){
        SharedPreferences user = getSharedPreferences("Defaultwidth", MODE_PRIVATE);
        // The fallback width is also derived from screenHeight, so before the first rotation the
        // view is square.
        int width=user.getInt("Defaultwidth", screenHeight*480/640);
        // 第2个参数为没有获取到时返回的默认值


        return width;
    }
    private void setDefaultheight(int height){
        // commit writes synchronously on the calling thread, so the value is stored before the
        // rotate click finishes.
        SharedPreferences sp = getSharedPreferences("Defaultheight", MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("Defaultheight", height);
        edit.commit();
    }

    private void setDefaultwidth(int width){
        SharedPreferences sp = getSharedPreferences("Defaultwidth", MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("Defaultwidth", width);
        edit.commit();
    }
    private void setDefaultRotate(int Rotate){
        SharedPreferences sp = getSharedPreferences("DefaultRotate", MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt("DefaultRotate", Rotate);
        edit.commit();
    }

    private int getDefaultRotate(){
        SharedPreferences user = getSharedPreferences("DefaultRotate", MODE_PRIVATE);
        // 270 is returned when no rotation has been saved, which selects the 270-degree branch in
        // widgetInit.
        int rotate=user.getInt("DefaultRotate", 270);
        // 第2个参数为没有获取到时返回的默认值


        return rotate;
    }
    private void setDefaultResolution(String index){
        // Written when a resolution is picked in the popup and read back by the photo button.
        SharedPreferences sp = getSharedPreferences("DefaultResolution", MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString("DefaultResolution", index);
        edit.commit();
    }
    private String getDefaultResolution() {
        SharedPreferences user = getSharedPreferences("DefaultResolution", MODE_PRIVATE);
        // "1280*720" is returned when nothing has been saved; the photo button parses it like any
        // stored value.
        String index=user.getString("DefaultResolution", "1280*720");
        // 第2个参数为没有获取到时返回的默认值
        return index;
    }

    private ViewPager.OnPageChangeListener onPageChangeListener=new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
            // Shows the 1-based index of the page being scrolled over and the current size of
            // photoList, e.g. "3/7".
            iamge_text.setText(String.valueOf(i+1)
                    + "/" + String.valueOf(photoList.size()));
        }

        @Override
        public void onPageSelected(int i) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };
    private View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){

                // On non-series-5 devices the saved resolution is pushed into StreamSelf's static
                // width and height before the photo is taken.
                case R.id.iv_Main_TakePhoto:
                    glSurfaceView.goneView();
                    if (!Apps.mIsSeries5) {
                        String resolution = getDefaultResolution();
                        int index = resolution.indexOf("*");
                        width = Integer.parseInt(resolution.substring(0, index));
                        height = Integer.parseInt(resolution.substring(index + 1, resolution.length()));
                        Log.e(TAG, "设置分辨率"+width+"*"+height);
                        StreamSelf.mVideoWidth = width;
                        StreamSelf.mVideoHeight = height;
                    }
                    mStreamSelf.takePhoto();
                    //拍照完photolist再次赋值
                    glSurfaceView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            photoList = PathConfig.getImagesList(
                                    new File(PathConfig.getRootPath() + "/DCIM/Photos"));
                            viewPagerAdapter.notifyDataSetChanged();
                        }
                    },500);
                    break;
                case R.id.iv_Main_TakeVideo:
                    glSurfaceView.goneView();
                    // isRecordButtonIdle only tracks button presses: the second press of each pair
                    // hides the record time. takeRecord is called on every press.
                    if(isRecordButtonIdle){
                        isRecordButtonIdle=false;
                    }else {
                        isRecordButtonIdle=true;
                        txt_Main_RecordTime.setVisibility(View.GONE);
                    }
                    mStreamSelf.takeRecord();
                    break;

                case R.id.iv_Main_Playback:
                    // startIntent finishes this activity before starting SelectActivity, so onStop
                    // stops the stream and key thread.
                    glSurfaceView.goneView();
                    stopTimer();
                    startIntent(MainActivity.this, com.rennedor.activity.SelectActivity.class);
                    break;
                case R.id.main_brightness:
                    // Shows the brightness progress view.
                    progressBarView.showView();
                    break;
                case R.id.iv_Main_Setting:
                    glSurfaceView.goneView();
                    // The popup list is rebuilt first so the stored resolution is marked before it
                    // is shown.
                    initPopupPhotoinfo();//This one is for get Resolution
                    popupWindowPhotoinfo();
                    break;
                case R.id.iv_help:
                    // Storing the flag keeps the help overlay hidden on later starts.
                    SwitchConfig.writeFirst(MainActivity.this, true);
                    iv_help.setVisibility(View.GONE);
                    break;
                case R.id.bt_to_wifi:
                    startIntent(MainActivity.this, com.rennedor.activity.SelectActivity.class);
                    break;
                case R.id.iv_Main_Rotate:
                    glSurfaceView.goneView();
                    MLGLRenderer renderer= glSurfaceView.getRenderer();
                    if(renderer != null){
                        int w=screenWidth;
                        int h=screenHeight;
                        // The renderer is given a 90-degree z angle and getZAngle is read back to
                        // choose the new size and the saved rotation.
                        renderer.setAngle(0.0f, 0.0f, 90.0f);
                        int Rotate=0;
                        switch (glSurfaceView.getRenderer().getZAngle()) {
                            // On a 1920 by 1080 screen, 0 and 180 give 1920 by 1440, while 90 and
                            // 270 give a square 810 by 810; any other angle keeps the full screen
                            // size and saves rotation 0.
                            case 0:
                                Rotate=0;
                                degree=0;
                                w=screenWidth;
                                h=screenWidth*480/640;
                                break;
                            case 90:
                                Rotate=90;
                                degree=-270;
                                w=screenHeight*480/640;
                                h=screenHeight*480/640;

                                break;
                            case 180:
                                Rotate=180;
                                degree=180;
                                w=screenWidth;
                                h=screenWidth*480/640;
                                break;
                            case 270:
                                Rotate=270;
                                degree=270;
                                w=screenHeight*480/640;
                                h=screenHeight*480/640;
                                break;
                            default:
                                break;
                        }
                        // Saving size and rotation lets widgetInit restore this layout on the next
                        // start.
                        setDefaultwidth(w);
                        setDefaultheight(h);
                        setDefaultRotate(Rotate);
                        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
                                // 创建一个RelativeLayout的布局参数 ,
                                w,h);
                        rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
                        glSurfaceView.setLayoutParams(rlp1);
                    }
                    break;
                case R.id.main_splist:
                    glSurfaceView.goneView();
                    //从新载入照片
                    photoList.clear();
                    photoList = PathConfig.getImagesList(new File(PathConfig.getRootPath() + "/DCIM/Photos"));
                    viewPagerAdapter.notifyDataSetChanged();

                    // Entering split mode disables rotate, shows the photo layout, sets the
                    // renderer angle to 0 and sizes the view screenWidth by twice the
                    // aspect-scaled half width, using the same rule as surfaceViewSize.
                    if(isSplit_screen){
                        isSplit_screen=false;
                        iv_Main_Rotate.setEnabled(false);
                        linearLayout.setVisibility(View.VISIBLE);
                        glSurfaceView.getRenderer().setDefaultAngle(0.0f, 0.0f, 0.0f);
                        String resStr = SwitchConfig.readResolutionStr(getApplicationContext());
                        Log.e(TAG,"resStr"+resStr);
                        int index = resStr.indexOf("*");
                        int resWidth=Integer.parseInt(resStr.substring(0,index));
                        int resHeight=Integer.parseInt(resStr.substring(index+1,resStr .length()));
                        int h = 0;
                        if(resWidth != 0) {
                            h = screenWidth/2 * resHeight / resWidth;
                        } else {
                            h = screenWidth/2 * 480 / 640;
                        }
                        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
                                // 创建一个RelativeLayout的布局参数 ,
                                screenWidth, h*2);
                        rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
                        glSurfaceView.setLayoutParams(rlp1);
                    }else {
                        // Leaving split mode enables rotate again, hides the photo layout and its
                        // counter, and restores the saved default size.
                        isSplit_screen=true;
                        iv_Main_Rotate.setEnabled(true);
                        linearLayout.setVisibility(View.GONE);
                        iamge_text1.setVisibility(View.GONE);
                        int w=getDefaultwidth();
                        int h=getDefaultheight();
                        RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
                                // 创建一个RelativeLayout的布局参数 ,
                                w, h);
                        rlp1.addRule(RelativeLayout.CENTER_IN_PARENT);
                        glSurfaceView.setLayoutParams(rlp1);
                    }
                    break;
            }
        }
    };
    private void zoomgone(){
        // Each call posts its own hide and earlier posts are not removed, so with presses 1 s
        // apart the label hides 0.5 s after the second press.
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                zoomtext.setVisibility(View.GONE);

            }
        },1500);
    }
    private void setZoom(float zoom) {
        MLGLRenderer renderer = glSurfaceView.getRenderer();
        // Applies the same factor to both axes, so the image keeps its aspect ratio.
        renderer.setScale(zoom, zoom);
    }
    private void setZoomIn() {
        // At 1.0 nothing changes; from 2.5 three calls give 2.0, 1.5 and 1.0.
        if (zoomScale > 1.0f) {
            zoomScale = (float) (zoomScale-0.5);
            MLGLRenderer renderer = glSurfaceView.getRenderer();
            renderer.setScale(zoomScale, zoomScale);
        }
    }
    private void setZoomOut() {
        // At 2.5 nothing changes; from 1.0 three calls give 1.5, 2.0 and 2.5.
        if (zoomScale < 2.5f) {
            zoomScale = (float) (zoomScale+0.5);
            Log.e(TAG,"zomm" + zoomScale);
            MLGLRenderer renderer = glSurfaceView.getRenderer();
            renderer.setScale(zoomScale,zoomScale);
        }
    }

    private void setTime() {
        Time t = new Time();
        t.setToNow();
        int s = t.second;
        // Polled every 500 ms, so each change of the wall-clock second is seen and counted once;
        // two polls in the same second add nothing.
        if (second != s) {
            second = s;
            recTime++;
            int time_h = recTime / 3600;
            int time_m = (recTime % 3600) / 60;
            int time_s = recTime % 60;
            txt_Main_RecordTime.setText("REC:" + String.format("%02d", time_h) + ":"
                    + String.format("%02d", time_m) + ":"
                    + String.format("%02d", time_s));
        }

    }

    private void initTime() {
        // The current second is stored so the first count happens only when the next second
        // begins.
        recTime = 0;
        Time t = new Time();
        t.setToNow();
        second = t.second;
    }

    private void clearTime() {
        // Only the saved second is cleared; recTime stays until initTime resets it.
        second = 0;
    }

    /**
     * Cancels any earlier task before scheduling, so only one ShowTimerTask sends message 19 at a
     * time. The first tick comes after 500 ms, then one every 500 ms. showTimer itself is cancelled
     * only in onDestroy, because a cancelled java.util.Timer throws IllegalStateException on schedule.
     */
    private void startShowTimer() {
        if (showTimer != null && showTimerTask != null) {
            showTimerTask.cancel();
        }
        showTimerTask = new ShowTimerTask();
        showTimer.schedule(showTimerTask, 500, 500);
    }

    private class ShowTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's thread; sendEmptyMessage passes the tick to the main-thread
            // handler.
            handler.sendEmptyMessage(19);
        }
    }

    private AdapterView.OnItemClickListener itemClickListener=new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Log.e(TAG, "You click the item " + position + " Resolution:"
                    + mResParams.get(position));
            // The tapped entry is parsed as "W*H"; entries come from initPopupPhotoinfo, so all
            // contain a '*'.
            String resStr = mResParams.get(position).getParams();
            int index = resStr.indexOf("*");
            width = Integer.parseInt(resStr.substring(0, index));
            height = Integer.parseInt(resStr.substring(index + 1, resStr .length()));

            // With no video format known the choice is refused and nothing is saved; otherwise it
            // is stored in SwitchConfig and in the DefaultResolution preferences.
            if (StreamSelf.mVideoFormat <= 0) {
                Toast.makeText(MainActivity.this, R.string.str_set_setfail,
                        Toast.LENGTH_LONG).show();
            } else {
                SwitchConfig.writeResolution(getApplicationContext(), resStr);//Resolution
                setDefaultResolution(mResParams.get(position).getParams());
                //设置成功背景放大动画
                glSurfaceView.setScaleX(1.1f);
                glSurfaceView.setScaleY(1.1f);
                // Sleeps 300 ms on the main thread before the toast; the 1.1 scale is set back to
                // 1.0 by a post 500 ms later.
                SystemClock.sleep(300);
                Toast.makeText(MainActivity.this, R.string.str_set_setok,
                        Toast.LENGTH_LONG).show();
                glSurfaceView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        glSurfaceView.setScaleX(1.0f);
                        glSurfaceView.setScaleY(1.0f);
                    }
                },500);
                if(!isSplit_screen) {
                    surfaceViewSize();
                }
            }
            // The popup is closed whether the choice was saved or refused.
            if (pWindow != null && pWindow.isShowing()) {
                pWindow.dismiss();
            }
        }
    };

    private void startIntent(Activity activity, Class<?> cls) {
        // finish is called before startActivity, so this screen is not kept behind the new one.
        finish();
        Intent intent = new Intent(activity, cls);
        startActivity(intent);
    }

    // 捕获返回键的方法
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A first back press records the time and shows a toast; another within 2000 ms finishes
        // the activity, e.g. presses at 0 and 1.5 s exit, while 0 and 2.5 s only show the toast
        // again; back is always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - mKeyTime > 2000) {
                mKeyTime = System.currentTimeMillis();
                Toast.makeText(MainActivity.this, R.string.txt_select_onemorepress,
                        Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Custom PagerAdapter
     */
    class SamplePagerAdapter extends PagerAdapter {
        /**
         * Refreshed from photoList on every getCount call, so instantiateItem reads whichever list
         * getCount last saw.
         */
        private List<String> list;
        /**
         * Set to the page count on each notify; getItemPosition then answers POSITION_NONE that
         * many times, which makes ViewPager drop and rebuild the pages it holds.
         */
        private int mChildCount = 0;
        private LayoutInflater inflater;

        {
            // The inflater comes from the enclosing activity, so the adapter cannot outlive it.
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            list = photoList;
            Log.e(TAG, "list"+list.size());
            return list.size();
        }

        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public int getItemPosition(Object object) {
            if (mChildCount > 0) {
                mChildCount--;
                return POSITION_NONE;
            }

            return super.getItemPosition(object);
        }

        @SuppressLint("InflateParams")
        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            // Inflated without attaching, then added to the container at index 0 below.
            View imageLayout = inflater.inflate(R.layout.item_imagepager, container, false);
            PhotoView photoView = imageLayout.findViewById(R.id.image);
            final ProgressBar spinner = imageLayout.findViewById(R.id.loading);
            // The photo's file path is turned into a file URI for the image loader, which shows
            // ic_empty or ic_error when it cannot load it.
            String imgUrl = Uri.fromFile(new File(list.get(position))).toString();
            imageLoader.displayImage(imgUrl, photoView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                    // Maps the loader's failure type to a short message shown in a toast before
                    // the spinner is hidden.
                    String message = null;
                    switch (failReason.getType()) {
                        case IO_ERROR:
                            message = "Input/Output error";
                            break;
                        case DECODING_ERROR:
                            message = "Image can't be decoded";
                            break;
                        case NETWORK_DENIED:
                            message = "Downloads are denied";
                            break;
                        case OUT_OF_MEMORY:
                            message = "Out Of Memory error";
                            break;
                        case UNKNOWN:
                            message = "Unknown error";
                            break;
                        default:
                            break;
                    }
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }
            });
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                }
            });
            // The page view itself is the key object, which isViewFromObject and destroyItem rely
            // on.
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches because instantiateItem returns the very view it added.
            return view == object;
        }
    }

}
