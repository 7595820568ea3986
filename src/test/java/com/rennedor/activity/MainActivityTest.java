package com.rennedor.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.rennedor.config.Apps;
import com.rennedor.config.PathConfig;
import com.rennedor.images.ProgressBarView;
import com.rennedor.config.SwitchConfig;
import com.rennedor.nativelibs.StreamSelf;
import com.rennedor.opengl.MLGLSurfaceView;
import com.rennedor.opengl.MLImage2DRenderer;
import com.tony.molink.yflook.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import camera.CameraStandIn;

/** MainActivity as its users start it, against the camera stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Null until a test starts one; tests that launch with no camera keep the connection overlay
     * on screen.
     */
    private CameraStandIn camera;
    /**
     * Holds each controller made by launch, including several in one test, so tearDown can end
     * activities a test left running.
     */
    private final ArrayList<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The app takes the camera address from SwitchConfig, so each launch connects to a
        // CameraStandIn on this host.
        SwitchConfig.writeAddress(app, "127.0.0.1");
        // Reports 1,048,576 total, free and available blocks at the storage root so the recording
        // space check passes; one test lowers this later.
        ShadowStatFs.registerStats(PathConfig.getRootPath(), 1 << 20, 1 << 20, 1 << 20);
        // Static fields can keep values set by an earlier test, so they are put back to a known
        // start here.
        StreamSelf.mVideoFormat = 0;
        MainActivity.photoList = new ArrayList<>();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<MainActivity> c : started) {
            // Checking isDestroyed first keeps destroy from running twice on one controller.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        if (camera != null) {
            // Closing stops the camera's threads and releases both ports, which the next test
            // binds again.
            camera.close();
        }
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so views exist and
        // the app starts connecting at once.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        return c.get();
    }

    /**
     * Polls the condition every 20 ms of real time for up to 10 seconds, then fails with "timed
     * out". Each pass first runs the main looper's pending messages, because results from
     * background threads are posted there and would not reach the views otherwise.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Starts the camera before the activity and returns only once the connection overlay is gone,
     * which the tests treat as the stream being up.
     */
    private MainActivity launchStreaming(int width, int height, int series) throws Exception {
        camera = new CameraStandIn(width, height, series);
        MainActivity activity = launch();
        View overlay = activity.findViewById(R.id.conn_relayout);
        waitFor(() -> overlay.getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void startShowsLiveViewAndConnectionOverlay() throws Exception {
        MainActivity activity = launch();
        View overlay = activity.findViewById(R.id.conn_relayout);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The camera starts only after launch, so the overlay seen above belongs to a not yet
        // connected app, and the app must connect later on its own.
        camera = new CameraStandIn(640, 480, 3);
        assertEquals("Version:1.0", ((TextView) activity.findViewById(R.id.tv_vs)).getText().toString());
        waitFor(() -> overlay.getVisibility() == View.GONE);
        MLImage2DRenderer renderer = ((MLGLSurfaceView) activity.findViewById(R.id.glSurfaceView)).getRenderer();
        // The renderer's private bitmap holds the last decoded frame, so its size must equal the
        // 640x480 the camera draws.
        Bitmap frame = ReflectionHelpers.getField(renderer, "mBitmap");
        assertEquals(640, frame.getWidth());
        assertEquals(480, frame.getHeight());
        camera.close();
        // Closing the camera drops its sockets, and the overlay is expected to return.
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        // performClick runs the listener at once; idling then drains whatever the listener posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitForKeyLink() throws InterruptedException {
        // The private writer of Apps.cmdSocket is set once the command link is open.
        // CameraStandIn.sendEvent writes only to apps already connected, so an event sent before
        // this would be lost.
        waitFor(() -> ReflectionHelpers.getField(Apps.cmdSocket, "writer") != null);
    }

    private static File[] saved(String folder) {
        File[] files = new File(PathConfig.getRootPath() + "/DCIM/" + folder).listFiles();
        // listFiles returns null when the folder does not exist yet; an empty array lets callers
        // count without a check.
        return files == null ? new File[0] : files;
    }

    private static void savePhotos(String... names) throws Exception {
        File dir = new File(PathConfig.getRootPath() + "/DCIM/Photos");
        dir.mkdirs();
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // Each file holds an 8x8 JPEG whatever its extension says.
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    @Test
    public void helpOverlayShowsOnFirstStartOnly() {
        MainActivity first = launch();
        View help = first.findViewById(R.id.iv_help);
        assertEquals(View.VISIBLE, help.getVisibility());
        click(first, R.id.iv_help);
        assertEquals(View.GONE, help.getVisibility());
        // The second launch shares the app's stored settings from the first, so help starts hidden
        // there.
        assertEquals(View.GONE, launch().findViewById(R.id.iv_help).getVisibility());
    }

    @Test
    public void seekbarSetsWindowBrightness() {
        MainActivity activity = launch();
        SeekBar bar = activity.findViewById(R.id.mSeekbar);
        bar.setProgress(50);
        // Progress 50 is expected to give 100/255 of full brightness.
        assertEquals(100 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
        bar.setProgress(3);
        // Progress 3 is expected to give 10/255.
        assertEquals(10 / 255f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void imagesListKeepsImagesInNameOrder() throws Exception {
        File dir = new File(PathConfig.getRootPath() + "/DCIM/Photos");
        savePhotos("b.jpg", "a.png");
        // A file that is not an image and must not be listed.
        new File(dir, "c.avi").createNewFile();
        // Full paths come back sorted by file name, so a.png comes first although it was saved
        // second.
        assertEquals(Arrays.asList(dir + "/a.png", dir + "/b.jpg"), PathConfig.getImagesList(dir));
        // A folder that does not exist yields an empty list, not an error.
        assertTrue(PathConfig.getImagesList(new File(dir, "missing")).isEmpty());
    }

    @Test
    public void photoButtonAndPhotoKeySaveStoredResolution() throws Exception {
        MainActivity activity = launchStreaming(640, 480, 3);
        click(activity, R.id.iv_Main_TakePhoto);
        File[] photos = saved("Photos");
        assertEquals(1, photos.length);
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photos[0].getPath(), size);
        // The stream is 640x480, yet the photo is 1280x720, the resolution the popup test shows as
        // stored at first start.
        assertEquals(1280, size.outWidth);
        assertEquals(720, size.outHeight);
        // Half a second of looper time lets the photo pager refresh to one page for the one photo.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ViewPager pager = activity.findViewById(R.id.mian_viewpager);
        assertEquals(1, pager.getAdapter().getCount());
        waitForKeyLink();
        // Event "21" from the camera is expected to save a second photo.
        camera.sendEvent("21");
        waitFor(() -> saved("Photos").length == 2);
    }

    @Test
    public void recordButtonWritesAviOfTheFrames() throws Exception {
        MainActivity activity = launchStreaming(640, 480, 3);
        TextView rec = activity.findViewById(R.id.txt_Record_Time);
        click(activity, R.id.iv_Main_TakeVideo);
        assertEquals(View.VISIBLE, rec.getVisibility());
        assertEquals("REC:00:00:00", rec.getText().toString());
        // The timer starts at zero, and the test waits in real time for it to tick to one second.
        waitFor(() -> rec.getText().toString().equals("REC:00:00:01"));
        click(activity, R.id.iv_Main_TakeVideo);
        assertEquals(View.GONE, rec.getVisibility());
        File[] videos = saved("Videos");
        assertEquals(1, videos.length);
        // AVI files are RIFF, whose integers are little-endian.
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(videos[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(avi.array(), 0, 4, "US-ASCII"));
        // The RIFF size at offset 4 counts every byte after the first 8.
        assertEquals(avi.capacity() - 8, avi.getInt(4));
        // The main AVI header follows 32 bytes of RIFF and LIST headers, so offset 48 is its total
        // frame count and 64 and 68 are width and height.
        int frames = avi.getInt(48);
        assertTrue(frames > 1);
        assertEquals(640, avi.getInt(64));
        assertEquals(480, avi.getInt(68));
        // 216 holds the movi LIST size, which counts from byte 220; the idx1 chunk must start
        // where that list ends.
        int moviEnd = 220 + avi.getInt(216);
        assertEquals("idx1", new String(avi.array(), moviEnd, 4, "US-ASCII"));
        // idx1 has one 16-byte entry per frame, so its size is frames times 16.
        assertEquals(frames * 16, avi.getInt(moviEnd + 4));


        waitForKeyLink();
        camera.sendEvent("21");
        // With no recording running, "21" saves a photo and leaves the video count at one.
        waitFor(() -> saved("Photos").length == 1);
        assertEquals(1, saved("Videos").length);
        click(activity, R.id.iv_Main_TakeVideo);
        // While a recording runs, "21" is expected to end it, adding a second AVI.
        camera.sendEvent("21");
        waitFor(() -> rec.getVisibility() == View.GONE);
        assertEquals(2, saved("Videos").length);
    }

    @Test
    public void recordingRefusedWhenStorageFullOrStreamTooWide() throws Exception {
        MainActivity activity = launchStreaming(1920, 1080, 3);
        waitForKeyLink();
        // With a 1920x1080 stream, event "22" is answered by a toast that refuses recording.
        camera.sendEvent("22");
        waitFor(() -> "Your video resolution is to big to record.".equals(ShadowToast.getTextOfLatestToast()));
        // One free block of storage; the next record click is refused with a toast and no file is
        // written.
        ShadowStatFs.registerStats(PathConfig.getRootPath(), 100, 1, 1);
        click(activity, R.id.iv_Main_TakeVideo);
        assertEquals("Not enough storage to record", ShadowToast.getTextOfLatestToast());
        assertEquals(0, saved("Videos").length);
    }

    private ListView openResolutionPopup(MainActivity activity) {
        click(activity, R.id.iv_Main_Setting);
        // The popup is kept only in the private field pWindow.
        PopupWindow popup = ReflectionHelpers.getField(activity, "pWindow");
        return popup.getContentView().findViewById(R.id.listview_Popup_Photoinfo);
    }

    private static String entry(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void resolutionPopupMarksStoredAndStoresPick() throws Exception {
        MainActivity activity = launch();
        ListView list = openResolutionPopup(activity);
        assertEquals(5, list.getAdapter().getCount());
        int marked = activity.getResources().getColor(R.color.res_marked);
        for (int i = 0; i < 5; i++) {
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            // Only the row reading 1280*720, the resolution stored at first start, uses the
            // res_marked colour.
            assertEquals(entry(list, i).equals("1280*720"), row.getCurrentTextColor() == marked);
        }
        // With no camera connected, the pick fails and the stored value stays 1280*720.
        list.performItemClick(null, 0, 0);
        assertEquals("set fail", ShadowToast.getTextOfLatestToast());
        assertEquals("1280*720", SwitchConfig.readResolutionStr(activity));

        // A series 5 camera sends 5 as its first command line; once Apps.mIsSeries5 is set, row 3
        // reads 2592*1944 and row 0 stores 640*480 with "set ok".
        camera = new CameraStandIn(640, 480, 5);
        waitFor(() -> activity.findViewById(R.id.conn_relayout).getVisibility() == View.GONE);
        waitFor(() -> Apps.mIsSeries5);
        list = openResolutionPopup(activity);
        assertEquals("2592*1944", entry(list, 3));
        list.performItemClick(null, 0, 0);
        assertEquals("set ok", ShadowToast.getTextOfLatestToast());
        assertEquals("640*480", SwitchConfig.readResolutionStr(activity));
    }

    @Test
    public void rotateCyclesAndIsRestoredOnNextStart() {
        MainActivity activity = launch();
        MLImage2DRenderer renderer = renderer(activity);
        int[] angles = new int[5];
        for (int i = 0; i < 5; i++) {
            click(activity, R.id.iv_Main_Rotate);
            angles[i] = renderer.getZAngle();
        }
        // From a fresh start the five clicks read 0, 90, 180, 270 and then 0 again after wrapping
        // at 360.
        assertArrayEquals(new int[]{0, 90, 180, 270, 0}, angles);
        click(activity, R.id.iv_Main_Rotate);
        // The sixth click set 90, and the next launch is expected to restore it.
        MainActivity next = launch();
        assertEquals(90, renderer(next).getZAngle());
        // At 90 degrees the view is expected square: 470*480 is 225600, and integer division by
        // 640 gives 352.
        int side = 470 * 480 / 640;
        ViewGroup.LayoutParams lp = next.findViewById(R.id.glSurfaceView).getLayoutParams();
        assertEquals(side, lp.width);
        assertEquals(side, lp.height);
    }

    private static MLImage2DRenderer renderer(MainActivity activity) {
        return ((MLGLSurfaceView) activity.findViewById(R.id.glSurfaceView)).getRenderer();
    }

    private static void touch(View view, int action, float x, float y) {
        // Advancing the paused looper by 50 ms also moves SystemClock forward, so each event gets
        // its own time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static void pinch(View view, int action, float span) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            // The two pointers sit span pixels apart, centred on x=160: span 100 puts them at 110
            // and 210, matching the first finger's x of 110.
            at[i].x = 160 + (i == 0 ? -span : span) / 2;
            at[i].y = 150;
        }
        long now = SystemClock.uptimeMillis();
        // Arguments after the coordinates are metaState, buttonState, x and y precision, deviceId,
        // edgeFlags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void pinchScalesPictureAndView() {
        MainActivity activity = launch();
        View live = activity.findViewById(R.id.glSurfaceView);
        int height = live.getLayoutParams().height;
        touch(live, MotionEvent.ACTION_DOWN, 110, 150);
        // Pointer index 1 in the action's index bits marks the second finger going down.
        pinch(live, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
        // Ten moves widen the spacing from 120 to 300, three times the starting span.
        for (int span = 120; span <= 300; span += 20) {
            pinch(live, MotionEvent.ACTION_MOVE, span);
        }
        float pinched = ReflectionHelpers.getField(renderer(activity), "mPinchX");
        assertTrue(pinched > 0);
        assertTrue(live.getLayoutParams().height > height);
        // The view grows with the pinch but is expected to stay under one and a half times its
        // first height.
        assertTrue(live.getLayoutParams().height < height * 3 / 2);
    }

    @Test
    public void touchTurnsResetsAndTogglesControls() {
        MainActivity activity = launch();
        View live = activity.findViewById(R.id.glSurfaceView);
        View controls = activity.findViewById(R.id.layout_Left_Menubar);
        MLImage2DRenderer renderer = renderer(activity);
        int angle = renderer.getZAngle();
        touch(live, MotionEvent.ACTION_DOWN, 100, 100);
        touch(live, MotionEvent.ACTION_MOVE, 100, 200);
        touch(live, MotionEvent.ACTION_UP, 100, 200);
        // A 100 px downward drag ending in UP is expected to turn the picture 36 degrees, wrapping
        // at 360.
        assertEquals((angle + 36) % 360, renderer.getZAngle());
        MLGLSurfaceView built = new MLGLSurfaceView(activity, new MLImage2DRenderer(activity));
        touch(built, MotionEvent.ACTION_DOWN, 100, 100);
        touch(built, MotionEvent.ACTION_MOVE, 100, 200);
        // A view built fresh starts at angle 0 and reaches 36 on the move alone, before any UP.
        assertEquals(36, built.getRenderer().getZAngle());
        // One second of looper time keeps the taps of each group apart from the next group.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(live, MotionEvent.ACTION_DOWN, 50, 50);
        touch(live, MotionEvent.ACTION_UP, 50, 50);
        touch(live, MotionEvent.ACTION_DOWN, 50, 50);
        touch(live, MotionEvent.ACTION_UP, 50, 50);
        // Two quick taps restore the angle from before the drag.
        assertEquals(angle, renderer.getZAngle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        touch(live, MotionEvent.ACTION_DOWN, 50, 50);
        touch(live, MotionEvent.ACTION_UP, 50, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // One tap hides the controls half a second later; a second tap shows them again.
        assertEquals(View.GONE, controls.getVisibility());
        touch(live, MotionEvent.ACTION_DOWN, 50, 50);
        touch(live, MotionEvent.ACTION_UP, 50, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, controls.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After ten quiet seconds the controls are expected to hide on their own.
        assertEquals(View.GONE, controls.getVisibility());
    }

    @Test
    public void cameraKeysZoomAndToast() throws Exception {
        MainActivity activity = launchStreaming(640, 480, 3);
        waitForKeyLink();
        TextView label = activity.findViewById(R.id.zoomtext);
        for (int i = 0; i < 5; i++) {
            // Five "24" events followed by "33" are expected to end with "set ok" and the label at
            // X4.
            camera.sendEvent("24");
        }
        camera.sendEvent("33");
        waitFor(() -> "set ok".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("X4", label.getText().toString());
        float scale = ReflectionHelpers.getField(renderer(activity), "mScaleX");
        assertEquals(1.8f, scale, 0.001f);
        // 470*480/640 is 352 in integer math before the float product; 352*1.8f is 633.6, cast
        // down to 633.
        assertEquals((int) (470 * 480 / 640 * 1.8f), activity.findViewById(R.id.glSurfaceView).getLayoutParams().height);
        camera.sendEvent("23");
        // "23" brings the label down to X3, and 1.5 seconds later the label is hidden.
        waitFor(() -> "X3".equals(label.getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.GONE, label.getVisibility());
        camera.sendEvent("34");
        // "34" is answered with "set fail".
        waitFor(() -> "set fail".equals(ShadowToast.getTextOfLatestToast()));
        camera.sendEvent("24");
        for (int i = 0; i < 3; i++) {
            camera.sendEvent("51");
        }
        // After one more "24" and three "51" events the label reads X1; one "24" then gives X2.
        waitFor(() -> "X1".equals(label.getText().toString()));
        camera.sendEvent("24");
        waitFor(() -> "X2".equals(label.getText().toString()));
    }

    @Test
    public void ledBarSendsLevelAndFollowsCamera() throws Exception {
        MainActivity activity = launchStreaming(640, 480, 3);
        waitForKeyLink();
        click(activity, R.id.main_brightness);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.Progress_layout).getVisibility());
        ProgressBarView bar = activity.findViewById(R.id.progress);
        // Giving the bar a 200x40 layout makes touch coordinates map onto its width.
        bar.layout(0, 0, 200, 40);
        touch(bar, MotionEvent.ACTION_DOWN, 60, 20);
        bar.setProgress(0);
        // x=60 is 30 percent of the 200 px width; the test sets 0 directly and then waits for
        // progress 30.
        waitFor(() -> (float) ReflectionHelpers.getField(bar, "progress") == 30f);
        camera.sendEvent("20");
        camera.sendEvent("48");
        // Events "20" and "48" are expected to bring the bar back to 0 while the brightness button
        // stays shown.
        waitFor(() -> (float) ReflectionHelpers.getField(bar, "progress") == 0f);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_brightness).getVisibility());
    }

    @Test
    public void splitViewShowsSavedPhotos() throws Exception {
        savePhotos("1.jpg", "2.jpg", "3.jpg");
        MainActivity activity = launch();
        click(activity, R.id.main_splist);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout2).getVisibility());
        // Rotation is expected to be disabled while the split view is open and enabled again once
        // it closes.
        assertFalse(activity.findViewById(R.id.iv_Main_Rotate).isEnabled());
        ViewPager pager = activity.findViewById(R.id.mian_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // The counter text is set later, so the test waits for "1/3".
        waitFor(() -> "1/3".equals(((TextView) activity.findViewById(R.id.iamge_text)).getText().toString()));
        click(activity, R.id.main_splist);
        assertEquals(View.GONE, activity.findViewById(R.id.layout2).getVisibility());
        assertTrue(activity.findViewById(R.id.iv_Main_Rotate).isEnabled());
    }

    @Test
    public void backTwiceExits() {
        MainActivity activity = launch();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first back press only shows a toast and keeps the activity.
        assertEquals("Press once more to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void playbackListsSavedFilesAndWifiOpensSettings() throws Exception {
        savePhotos("p.jpg");
        File video = new File(PathConfig.getRootPath() + "/DCIM/Videos/v.avi");
        video.getParentFile().mkdirs();
        video.createNewFile();
        MainActivity activity = launch();
        click(activity, R.id.iv_Main_Playback);
        // Opening playback is expected to finish MainActivity as it starts SelectActivity.
        assertTrue(activity.isFinishing());
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), open.getComponent().getClassName());
        SelectActivity select = Robolectric.buildActivity(SelectActivity.class, open).setup().get();
        ListView list = select.findViewById(R.id.select_list);
        assertEquals(2, list.getAdapter().getCount());
        // The list order of the two files is not fixed, so the photo's row is found by its name.
        int photo = list.getAdapter().getItem(0).equals("p.jpg") ? 0 : 1;
        list.performItemClick(null, photo, photo);
        Intent view = shadowOf(select).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertTrue(view.getData().getPath().endsWith("/DCIM/Photos/p.jpg"));
        select.findViewById(R.id.select_wifi).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(select).getNextStartedActivity().getAction());
        select.onBackPressed();
        // Back from SelectActivity is expected to start MainActivity again and finish itself.
        assertEquals(MainActivity.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
        assertTrue(select.isFinishing());

        MainActivity again = launch();
        click(again, R.id.bt_to_wifi);
        assertEquals(SelectActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }
}
