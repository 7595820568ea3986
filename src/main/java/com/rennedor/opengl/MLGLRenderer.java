package com.rennedor.opengl;

import android.opengl.GLSurfaceView;

/** What MainActivity turns and scales the live picture through. */
public interface MLGLRenderer extends GLSurfaceView.Renderer {
    void setDefaultAngle(float x, float y, float z);

    void setAngle(float x, float y, float z);

    int getZAngle();

    void setScale(float sx, float sy);

    void reset();
}
