package com.rennedor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.rennedor.config.PathConfig;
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
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import camera.CameraStandIn;

/** MainActivity as its users start it, against the camera stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private CameraStandIn camera;
    private final ArrayList<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        SwitchConfig.writeAddress(app, "127.0.0.1");
        ShadowStatFs.registerStats(PathConfig.getRootPath(), 1 << 20, 1 << 20, 1 << 20);
        StreamSelf.mVideoFormat = 0;
        MainActivity.photoList = new ArrayList<>();
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<MainActivity> c : started) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        if (camera != null) {
            camera.close();
        }
    }

    private MainActivity launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        return c.get();
    }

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
        camera = new CameraStandIn(640, 480, 3);
        assertEquals("Version:1.0", ((android.widget.TextView) activity.findViewById(R.id.tv_vs)).getText().toString());
        waitFor(() -> overlay.getVisibility() == View.GONE);
        MLImage2DRenderer renderer = ((MLGLSurfaceView) activity.findViewById(R.id.glSurfaceView)).getRenderer();
        Bitmap frame = ReflectionHelpers.getField(renderer, "mBitmap");
        assertEquals(640, frame.getWidth());
        assertEquals(480, frame.getHeight());
        camera.close();
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
    }
}
