package org.rajawali3d.vr.renderer;

import android.content.Context;

import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.scene.SkyboxScene;

/**
 * Stand-in for Rajawali's VR module, which no registry serves: a Rajawali Renderer that GvrView
 * drives. Each frame it keeps the head-view matrix of the head pose and calls onFrame().
 */
public abstract class VRRenderer extends Renderer implements GvrView.StereoRenderer {

    /**
     * Largest angle, in degrees, between the gaze and an object that still counts as looking at it.
     */
    private static final double LOOK_ANGLE = 10;

    /**
     * The latest head view: world to head coordinates, the gaze along the head's -Z.
     */
    protected final Matrix4 mHeadViewMatrix = new Matrix4();

    private final float[] headView = new float[16];

    public VRRenderer(Context context) {
        super(context);
    }

    @Override
    protected SkyboxScene getNewDefaultScene() {
        return new SkyboxScene(this);
    }

    @Override
    public SkyboxScene getCurrentScene() {
        return (SkyboxScene) super.getCurrentScene();
    }

    @Override
    public void onNewFrame(HeadTransform headTransform) {
        headTransform.getHeadView(headView, 0);
        mHeadViewMatrix.setAll(headView);
        onFrame();
    }

    /**
     * Called once per frame, after mHeadViewMatrix holds that frame's head pose.
     */
    protected void onFrame() {
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        onRenderSurfaceSizeChanged(null, width, height);
    }

    public boolean isLookingAtObject(Object3D object) {
        Vector3 inHead = object.getPosition().clone().multiply(mHeadViewMatrix);
        return inHead.angle(Vector3.NEG_Z) < LOOK_ANGLE;
    }
}
