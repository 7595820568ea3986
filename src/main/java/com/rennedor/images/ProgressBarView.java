/*
 * Draws a horizontal bar filled to progress/max. Once dragging is enabled, a touch sets the level
 * and sends it as a LED command over the shared command socket. Each show or touch restarts one
 * hide timer on the layout passed in, so setLayout must be called before showView or any touch.
 */
package com.rennedor.images;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.rennedor.config.Apps;
import com.rennedor.nativelibs.CmdSocket;
import com.tony.molink.yflook.R;

/**
 * The camera LED's brightness bar. A drag moves it and sends the level to the camera; the
 * camera's answer (message 40) sets it. Its layout hides 10 s after it was last shown or touched.
 */
public class ProgressBarView extends View {
    private static final int HIDE_DELAY = 10000;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler hideHandler = new Handler();
    private int max = 100;
    private float progress = 0;
    private boolean draggingEnabled = false;
    private RelativeLayout layout;
    /**
     * A single Runnable instance, so removeCallbacks in showView can find and cancel the pending
     * hide.
     */
    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            layout.setVisibility(GONE);
        }
    };

    public ProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(context.getResources().getColor(R.color.bar_track));
        fillPaint.setColor(context.getResources().getColor(R.color.bar_fill));
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public void setDraggingEnabled(boolean enabled) {
        draggingEnabled = enabled;
    }

    public void setLayout(RelativeLayout layout) {
        this.layout = layout;
    }

    public void showView() {
        layout.setVisibility(VISIBLE);
        // Cancelling first leaves only one pending hide, so the bar stays up 10 s after the latest
        // call rather than the first.
        hideHandler.removeCallbacks(hide);
        hideHandler.postDelayed(hide, HIDE_DELAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float h = getHeight();
        float top = h / 3, bottom = h * 2 / 3;
        canvas.drawRect(0, top, getWidth(), bottom, trackPaint);
        // The fill width scales with progress. For example, width 300, progress 40 and max 100
        // give 120 px.
        canvas.drawRect(0, top, getWidth() * progress / max, bottom, fillPaint);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while dragging is off lets the touch pass on. The zero-width check
        // avoids dividing by zero before layout.
        if (!draggingEnabled || getWidth() == 0) {
            return false;
        }
        showView();
        // x is clamped to 0..1 of the width before scaling. For example, x 150 on width 300 with
        // max 100 gives 50, and a drag past either end stops at 0 or at max.
        int level = Math.round(Math.max(0, Math.min(1, event.getX() / getWidth())) * max);
        // Only a changed level sends a command, so moves within the same level do not flood the
        // link.
        if (level != Math.round(progress)) {
            setProgress(level);
            CmdSocket.CmdParams params = Apps.cmdSocket.new CmdParams();
            params.cmdType = CmdSocket.CMD_LED;
            params.value = level;
            Apps.cmdSocket.sendCommand(params);
        }
        return true;
    }
}
