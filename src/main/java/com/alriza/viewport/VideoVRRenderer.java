/*
 * Renders the same video meshes as VideoRenderer for a VR view. initScene builds the texture and
 * object through VideoRenderer.createObject3DWithTexture and fixes the camera at the origin with a
 * 100 degree field of view. Each frame, onFrame refreshes the video texture, and the class has no
 * touch, pinch or head-tracking code of its own.
 */
package com.alriza.viewport;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.StreamingTexture;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.vr.renderer.VRRenderer;

public class VideoVRRenderer extends VRRenderer {

    /**
     * Fixed field of view, wider than the 75 degree default of VideoRenderer, and no gesture
     * changes it.
     */
    private static final float DEFAULT_FOV = 100f;
    private StreamingTexture mVideoTexture;
    private int renderMode;
    private StreamingTexture.ISurfaceListener surfaceListener;

    public VideoVRRenderer(final Context context, StreamingTexture.ISurfaceListener surfaceListener, int renderMode) {
        super(context);
        this.surfaceListener = surfaceListener;
        this.renderMode = renderMode;
    }

    @Override
    protected void initScene() {

        mVideoTexture = new StreamingTexture("video", surfaceListener);
        // The object is not stored in a field, so this class never reorients it after creation,
        // and no longitude or latitude applies here.
        Object3D object3D = VideoRenderer.createObject3DWithTexture(mVideoTexture, renderMode);
        getCurrentScene().addChild(object3D);
        getCurrentCamera().setPosition(Vector3.ZERO);
        getCurrentCamera().setFieldOfView(DEFAULT_FOV);
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset,
                                 float xOffsetStep, float yOffsetStep, int xPixelOffset,
                                 int yPixelOffset) {
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
    }

    @Override
    protected void onFrame() {
        try {
            if (mVideoTexture != null)
                mVideoTexture.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRenderSurfaceDestroyed(SurfaceTexture surface) {
        // Marks the texture for recycling before the superclass handles the destroyed surface.
        if (mVideoTexture != null)
            mVideoTexture.shouldRecycle(true);
        super.onRenderSurfaceDestroyed(surface);
    }

    @Override
    public void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        try {
            // Resize errors from the superclass are printed and not rethrown, as in
            // onSurfaceChanged below.
            super.onRenderSurfaceSizeChanged(gl, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        try {
            super.onSurfaceChanged(width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
