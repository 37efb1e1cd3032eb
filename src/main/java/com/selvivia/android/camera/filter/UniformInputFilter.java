/*
 * A two-input GPUImage filter built from a given fragment shader; once its GL program is
 * initialized it sets the shader's integer uniform named frame to the value given at construction,
 * and any exception there is logged rather than thrown.
 */
package com.selvivia.android.camera.filter;

import android.opengl.GLES20;

import com.crashlytics.android.Crashlytics;

import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

public class UniformInputFilter extends GPUImageTwoInputFilter {

    private int mFrame;
    private int mFrameLocation;

    public UniformInputFilter(final String fragmentShader, final int frame) {
        super(fragmentShader);
        mFrame = frame;
    }

    @Override
    public void onInitialized() {
        try {
            mFrameLocation = GLES20.glGetUniformLocation(mGLProgId, "frame");
            setInteger(mFrameLocation, mFrame);
        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

}
