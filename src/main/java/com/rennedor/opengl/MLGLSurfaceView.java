/*
 * A GLSurfaceView that hands drawing to an MLImage2DRenderer and turns touch input into renderer
 * and layout changes. Every touch event goes first to a gesture detector and a scale detector,
 * then one-finger drags become rotation steps on a single axis. Pinches scale the renderer and
 * resize this view's layout height, using the screen width or height depending on the renderer's Z
 * angle; a double tap resets both. Single taps toggle the overlay controls, and a Handler hides
 * them after mSecond milliseconds. setLayout must run before any tap, pinch or delayed hide, since
 * those paths use the views and screen size it stores.
 */
package com.rennedor.opengl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class MLGLSurfaceView extends GLSurfaceView {
	protected final String TAG = getClass().getSimpleName();
	/**
	 * Maps 500 pixels of drag to 180 units of angle, so each pixel adds 0.36.
	 */
	private final float TOUCH_SCALE_FACTOR = 180.0f / 500;
	/**
	 * True while the overlay controls are visible; single taps toggle it and hideControls clears
	 * it.
	 */
	private boolean isShowView = true;
	final Handler mViewHandler = new Handler();

	/**
	 * Delay in milliseconds for postDelayed, so the controls hide after ten seconds.
	 */
	private int mSecond = 10000;
	/**
	 * Accumulated pinch scale that multiplies the base layout height; a double tap sets it back to
	 * 1.
	 */
	private float mScale = 1;
	/**
	 * Each caller removes this runnable before posting it again, so at most one hide is pending.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			hideControls();
		}
	};
	private MLImage2DRenderer mRenderer;
	private float mPreviousX;
	private float mPreviousY;
	private GestureDetectorCompat mGestureDetectorCompat;
	private ScaleGestureDetector mScaleGestureDetector;

	public MLGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2); // 设置opengles版本为2
		mRenderer = new MLImage2DRenderer(context);

		setRenderer(mRenderer);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);// 持续渲染

		mGestureDetectorCompat = new GestureDetectorCompat(context, new GestureListener());
		mScaleGestureDetector = new ScaleGestureDetector(context, scaleGestureListener);
	}

	public MLGLSurfaceView(Context context, MLGLRenderer renderer) {
		super(context);

		setEGLContextClientVersion(2); // 设置opengles版本为2
		// The renderer must be an MLImage2DRenderer, or this cast throws ClassCastException.
		mRenderer = (MLImage2DRenderer) renderer;
		setRenderer(renderer);
		setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);// 持续渲染

		mGestureDetectorCompat = new GestureDetectorCompat(context, new GestureListener());
		mScaleGestureDetector = new ScaleGestureDetector(context, scaleGestureListener);
	}

	private LinearLayout mRightLayout;
	private ImageView imageView;
	private SeekBar mSeekBar;
	private ImageView iv_battery;
	private ImageView iv_Main_Brightness;
	private ImageView main_splist;
	private LinearLayout layout_Left_Top;
	private MLGLSurfaceView glSurfaceView;
	private int screenWidth;
	private int screenHeight;

	public void setLayout(LinearLayout mLayout, ImageView imageView, ImageView main_splist, ImageView main_bri,
			ImageView iv_battery, SeekBar mSeekBar, LinearLayout layout_Left_Top, MLGLSurfaceView glSurfaceView) {
		this.mRightLayout = mLayout;
		this.imageView = imageView;
		this.main_splist = main_splist;
		this.iv_Main_Brightness = main_bri;
		this.iv_battery = iv_battery;

		this.mSeekBar = mSeekBar;
		this.layout_Left_Top = layout_Left_Top;
		this.glSurfaceView = glSurfaceView;
		// Restarts the hide countdown from zero.
		mViewHandler.removeCallbacks(runnable);
		mViewHandler.postDelayed(runnable, mSecond);
		// Screen size is read once here and reused by every layout resize.
		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
	}

	public MLImage2DRenderer getRenderer() {
		return mRenderer;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent e) { // 重写触摸屏响应方法
		// Both detectors see every event and their results are ignored, so the drag code below
		// still runs during a pinch.
		mGestureDetectorCompat.onTouchEvent(e);
		mScaleGestureDetector.onTouchEvent(e);

		float y = e.getY();
		float x = e.getX();
		switch (e.getAction()) {
		case MotionEvent.ACTION_MOVE:

			// The previous position is stored for every action, so the first MOVE after a DOWN
			// measures from the DOWN point.
			float dy = y - mPreviousY;
			float dx = x - mPreviousX;

			float yAngle = (dx) * TOUCH_SCALE_FACTOR;
			float zAngle = (dy) * TOUCH_SCALE_FACTOR;
			// Only the dominant axis rotates: dx=10, dy=30 gives zAngle=10.8 and no Y change.
			if (Math.abs(dy) > Math.abs(dx)) {
				mRenderer.addAngle(0, 0, zAngle);
			} else {
				mRenderer.addAngle(0, yAngle, 0);
			}
			break;
		}
		mPreviousY = y;// 记录触控笔xu位置
		mPreviousX = x;
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	/**
	 * Restarts the countdown without changing what is visible.
	 */
	public void goneView() {
		mViewHandler.removeCallbacks(runnable);
		mViewHandler.postDelayed(runnable, mSecond);
	}

	private void hideControls() {
		isShowView = false;
		mRightLayout.setVisibility(View.GONE);
		mSeekBar.setVisibility(View.GONE);
		layout_Left_Top.setVisibility(View.GONE);
		// Clears any hide that was posted again before this one ran.
		mViewHandler.removeCallbacks(runnable);
	}

	private ScaleGestureDetector.OnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The factor is the ratio of the current span to the previous one, so subtracting 1
			// gives this step's change; 1.05 means a 5% spread.
			Log.e(TAG, "onScale:" + (detector.getScaleFactor() - 1));

			// scale的范围是0~∞，1表示不缩放
			mRenderer.addScale(detector.getScaleFactor() - 1, detector.getScaleFactor() - 1);

			// mScale is multiplied by each step's factor; growth stops once it reaches 1.3.
			if (detector.getScaleFactor() - 1 > 0 && mScale < 1.3) {

				// Width stays at the screen width; only the height follows the scale.
				int w = screenWidth;
				mScale = mScale * detector.getScaleFactor();
				// Integer math runs before the float multiply: 1080*480/640 = 810, then 810*1.05 ≈
				// 850.
				int h = (int) (screenWidth * 480 / 640 * mScale);
				// At 90 or 270 the height is based on screenHeight; any angle other than the four
				// listed keeps the height computed above.
				switch (getRenderer().getZAngle()) {
				case 0:
					h = (int) (screenWidth * 480 / 640 * mScale);
					break;
				case 90:
					h = (int) (screenHeight * 480 / 640 * mScale);
					break;
				case 180:
					h = (int) (screenWidth * 480 / 640 * mScale);
					break;
				case 270:
					h = (int) (screenHeight * 480 / 640 * mScale);
					break;
				default:
					break;
				}
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
				rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
				glSurfaceView.setLayoutParams(rlp);
			} else if (detector.getScaleFactor() - 1 < 0) {

				int w = screenWidth;
				// Unscaled height, e.g. 1080*480/640 = 810.
				int h = screenWidth * 480 / 640;

				mScale = mScale * detector.getScaleFactor();

				switch (getRenderer().getZAngle()) {
				case 0:
					h = (int) (screenWidth * 480 / 640 * mScale);
					break;
				case 90:
					h = (int) (screenHeight * 480 / 640 * mScale);
					break;
				case 180:
					h = (int) (screenWidth * 480 / 640 * mScale);
					break;
				case 270:
					h = (int) (screenHeight * 480 / 640 * mScale);
					break;
				default:
					break;
				}
				RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
				rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
				glSurfaceView.setLayoutParams(rlp);
			}
			return true;
		}
	};
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			Log.d(TAG, "onDoubleTap");

			// Rotation and scale in the renderer are reset, then the layout returns to the
			// unscaled height for the current Z angle.
			mRenderer.reset();// 双击时将画面复位
			int w = screenWidth;
			int h = screenWidth * 480 / 640;
			mScale = 1;
			switch (getRenderer().getZAngle()) {
			case 0:
				h = (int) (screenWidth * 480 / 640 * mScale);
				break;
			case 90:
				h = (int) (screenHeight * 480 / 640 * mScale);
				break;
			case 180:
				h = (int) (screenWidth * 480 / 640 * mScale);
				break;
			case 270:
				h = (int) (screenHeight * 480 / 640 * mScale);
				break;
			default:
				break;
			}
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(w, h);
			rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
			glSurfaceView.setLayoutParams(rlp);
			// Returns the base class result, which does not change the layout already set.
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.d(TAG, "onFling");
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// Hiding cancels the pending hide; showing starts a fresh ten-second countdown.
			if (isShowView) {
				isShowView = false;
				mRightLayout.setVisibility(GONE);
				layout_Left_Top.setVisibility(GONE);
				mSeekBar.setVisibility(GONE);
				mViewHandler.removeCallbacks(runnable);
				Log.e(TAG, "INVISIBLE");
			} else {
				isShowView = true;
				mRightLayout.setVisibility(VISIBLE);
				layout_Left_Top.setVisibility(VISIBLE);
				mSeekBar.setVisibility(View.VISIBLE);
				mViewHandler.removeCallbacks(runnable);
				mViewHandler.postDelayed(runnable, mSecond);
				Log.e(TAG, "VISIBLE");
			}
			return super.onSingleTapConfirmed(e);
		}

	}
}
