/*
 * Renders the latest frame handed to setBitmap as one textured quad that fills the viewport. The
 * setters run on other threads while onDrawFrame reads their values on the GL thread, all under
 * this object's lock. Each axis angle is the sum of a default, a set and a drag part, and each
 * scale axis is a set value plus a pinch offset. reset clears only the drag and pinch parts, while
 * setDefaultAngle and setScale start their groups over.
 */
package com.rennedor.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera's latest frame as a textured quad, turned by default + set + dragged angles
 * and scaled by set + pinched scale. reset() drops the drag and the pinch.
 */
public class MLImage2DRenderer implements MLGLRenderer {
    private static final String VERTEX = "uniform mat4 uMatrix;attribute vec4 aPos;attribute vec2 aTex;"
            + "varying vec2 vTex;void main(){gl_Position=uMatrix*aPos;vTex=aTex;}";
    private static final String FRAGMENT = "precision mediump float;uniform sampler2D uTex;"
            + "varying vec2 vTex;void main(){gl_FragColor=texture2D(uTex,vTex);}";
    /**
     * Four vertices of x, y, u, v each, in triangle-strip order. v is flipped so that the bitmap's
     * first row appears at the top of the screen.
     */
    private static final float[] QUAD = {-1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0};

    private final float[] mDefaultAngle = new float[3];
    private final float[] mSetAngle = new float[3];
    private final float[] mDragAngle = new float[3];
    private float mScaleX = 1, mScaleY = 1;
    /**
     * Pinch offsets are added to the set scale, not multiplied by it. For example, a set scale of
     * 1.5 with a pinch of 0.2 draws at 1.7.
     */
    private float mPinchX = 0, mPinchY = 0;

    private Bitmap mBitmap;
    /**
     * True when a frame has arrived that the GL thread has not yet uploaded.
     */
    private boolean mNewBitmap;
    /**
     * Used only on the GL thread. Drawing is skipped until the current texture has received a
     * first upload.
     */
    private boolean mHasTexture;
    private int mProgram;
    private int mTexture;
    private FloatBuffer mQuad;
    private final float[] mMatrix = new float[16];

    public MLImage2DRenderer(Context context) {
    }

    /** The stream thread hands each decoded frame here; the GL thread uploads the latest. */
    public synchronized void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        mNewBitmap = true;
    }

    /**
     * A new default also clears the set and drag parts, so the picture turns to exactly this
     * angle.
     */
    @Override
    public synchronized void setDefaultAngle(float x, float y, float z) {
        set(mDefaultAngle, x, y, z);
        set(mSetAngle, 0, 0, 0);
        set(mDragAngle, 0, 0, 0);
    }

    @Override
    public synchronized void setAngle(float x, float y, float z) {
        // Set angles accumulate; two calls of 90 on z give 180.
        add(mSetAngle, x, y, z);
    }

    public synchronized void addAngle(float x, float y, float z) {
        add(mDragAngle, x, y, z);
    }

    private float angle(int axis) {
        return mDefaultAngle[axis] + mSetAngle[axis] + mDragAngle[axis];
    }

    /**
     * Rounds the total z angle and folds it into 0..359, negatives included. For example, -90
     * gives 270 and 450 gives 90.
     */
    @Override
    public synchronized int getZAngle() {
        return ((Math.round(angle(2)) % 360) + 360) % 360;
    }

    /**
     * Also drops any pinch, so the new scale applies exactly.
     */
    @Override
    public synchronized void setScale(float sx, float sy) {
        mScaleX = sx;
        mScaleY = sy;
        mPinchX = 0;
        mPinchY = 0;
    }

    public synchronized void addScale(float sx, float sy) {
        mPinchX += sx;
        mPinchY += sy;
    }

    /**
     * Keeps the default and set angles and the set scale, so the picture returns to the pose set
     * by code.
     */
    @Override
    public synchronized void reset() {
        set(mDragAngle, 0, 0, 0);
        mPinchX = 0;
        mPinchY = 0;
    }

    private static void set(float[] a, float x, float y, float z) {
        a[0] = x;
        a[1] = y;
        a[2] = z;
    }

    private static void add(float[] a, float x, float y, float z) {
        a[0] += x;
        a[1] += y;
        a[2] += z;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // A new GL context invalidates the old program and texture ids, so all of them are created
        // again here.
        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, shader(GLES20.GL_VERTEX_SHADER, VERTEX));
        GLES20.glAttachShader(mProgram, shader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT));
        GLES20.glLinkProgram(mProgram);
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        mTexture = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mQuad.put(QUAD).position(0);
        // The fresh texture is empty, so drawing waits for an upload into it.
        mHasTexture = false;
        synchronized (this) {
            // A frame that was handed in earlier is marked new, so it is uploaded into the fresh
            // texture without waiting for the next frame.
            mNewBitmap = mBitmap != null;
        }
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        // The quad spans the whole viewport, so the frame is stretched to the surface's size and
        // shape.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        synchronized (this) {
            // Uploading under the lock keeps setBitmap from swapping the bitmap during the copy. A
            // recycled bitmap is skipped.
            if (mNewBitmap && mBitmap != null && !mBitmap.isRecycled()) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
                mHasTexture = true;
            }
            // Cleared even when nothing was uploaded, so the same frame is not uploaded twice.
            mNewBitmap = false;
            Matrix.setIdentityM(mMatrix, 0);
            // The matrix is built as scale × Rx × Ry × Rz, so vertices are turned about z, then y,
            // then x, and scaled last, along the screen axes.
            Matrix.scaleM(mMatrix, 0, mScaleX + mPinchX, mScaleY + mPinchY, 1);
            Matrix.rotateM(mMatrix, 0, angle(0), 1, 0, 0);
            Matrix.rotateM(mMatrix, 0, angle(1), 0, 1, 0);
            Matrix.rotateM(mMatrix, 0, angle(2), 0, 0, 1);
        }
        // Until the first upload, only the black clear colour shows.
        if (!mHasTexture) {
            return;
        }
        GLES20.glUseProgram(mProgram);
        int pos = GLES20.glGetAttribLocation(mProgram, "aPos");
        int tex = GLES20.glGetAttribLocation(mProgram, "aTex");
        mQuad.position(0);
        // The stride is 16 bytes, or 4 floats per vertex. Offset 0 gives x, y and offset 2 gives
        // u, v from the same buffer.
        GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        mQuad.position(2);
        GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, mQuad);
        GLES20.glEnableVertexAttribArray(pos);
        GLES20.glEnableVertexAttribArray(tex);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(mProgram, "uMatrix"), 1, false, mMatrix, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}
