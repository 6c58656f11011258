package com.google.vr.sdk.base;

/**
 * Stand-in for the Google VR SDK's head pose of one frame: the 4x4 head-view matrix (world to
 * head, column-major) that GvrView hands its renderer.
 */
public class HeadTransform {
    private final float[] headView = new float[16];

    public HeadTransform(float[] headView) {
        System.arraycopy(headView, 0, this.headView, 0, 16);
    }

    public void getHeadView(float[] headView, int offset) {
        System.arraycopy(this.headView, 0, headView, offset, 16);
    }
}
