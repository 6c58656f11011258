/*
 * Shows a streaming video texture on a flat plane, a half sphere or a full sphere chosen by the
 * render mode, and lets the user look around it. Drags move a longitude and latitude that
 * updateCamera turns into a rotation of the displayed object, while pinches step the camera field
 * of view between 30 and 120 degrees and scale the drag speed to match. When gyro mode is on, each
 * frame in onRender reads the latest head pose from a HeadTracker and eases the camera toward it.
 * initScene builds the texture and object from renderMode, and refreshScene clears them and calls
 * initScene again for a new mode.
 */
package com.alriza.viewport;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.alriza.viewport.sensor.HeadTracker;

import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.StreamingTexture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.HalfSphere;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.primitives.Sphere;
import org.rajawali3d.renderer.Renderer;

public class VideoRenderer extends Renderer {

    private static final String TAG = "VideoRenderer";
    private static final float DEFAULT_FOV = 75f;
    private static final float MIN_FOV = 30f;
    private static final float MAX_FOV = 120f;
    /**
     * Each accepted scale event multiplies the field of view by one of these two ratios, however
     * large the pinch was.
     */
    private static final float SCALE_RATIO_TICK_REDUCTION = 0.95f;
    private static final float SCALE_RATIO_TICK_EXPANSION = 1.05f;
    /**
     * Degrees per pixel of scroll at the default field of view, so 100 px of drag moves 4.5
     * degrees.
     */
    private static final float DRAG_FRICTION = 0.045f;
    private double[] camera = new double[3];
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Starts at 0, so the first event of the first pinch always counts as a change.
     */
    private float prevScaleFactor;
    private boolean hasGyro;
    private Object3D object3D;
    private int renderMode;
    /**
     * Viewing angles in degrees fed by drags; updateCamera clamps lat to [-85, 85] but lon is
     * never wrapped.
     */
    private float lat, lon;
    /**
     * Field of view divided by DEFAULT_FOV, so drags slow down when zoomed in and speed up when
     * zoomed out.
     */
    private float scale = 1f;
    /**
     * These are reused on every gyro frame so setYpr allocates nothing per frame; sensorQuaternion
     * holds the smoothed camera orientation between frames.
     */
    private float[] mHeadView = new float[16];
    private Matrix4 eyeMatrix = new Matrix4();
    private Quaternion eyeQuaternion = new Quaternion();
    private Quaternion touchQuaternion = new Quaternion();
    private Quaternion sensorQuaternion = new Quaternion();

    /**
     * Null while gyro mode is off; startFusion creates it when none is held, and stopFusion
     * discards it.
     */
    private HeadTracker mHeadTracker;

    private float mCameraFovDegree = DEFAULT_FOV;
    private StreamingTexture mVideoTexture;
    private StreamingTexture.ISurfaceListener surfaceListener;
    private VideoRenderer.OnSingleTapUpListener onSingleTapUpListener;

    /**
     * The hasGyro field is set by the setGyroMode call at the end, not by an assignment here.
     */
    public VideoRenderer(final Context context, View touch, StreamingTexture.ISurfaceListener surfaceListener, boolean hasGyro, int renderMode) {
        super(context);
        this.surfaceListener = surfaceListener;
        this.renderMode = renderMode;

        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Each scroll step changes lon and lat and then re-orients the object at once, so
                // the view follows the finger during the drag.
                VideoRenderer.this.onScroll(new ScrollDeltaHolder(distanceX, distanceY));
                updateCamera();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return super.onDoubleTap(event);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {

                if(onSingleTapUpListener != null)
                    onSingleTapUpListener.onSingleTapUp();

                return super.onSingleTapUp(event);
            }
        };

        gestureDetector = new GestureDetector(context, gestureListener);

        ScaleGestureDetector.SimpleOnScaleGestureListener scaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float currentScaleFactor = detector.getScaleFactor();

                // Only a factor that moved by more than 0.01 since the previous event causes a
                // zoom step, so a nearly still pinch changes nothing.
                if (Math.abs(prevScaleFactor - currentScaleFactor) > .01)
                    scale(currentScaleFactor);

                prevScaleFactor = currentScaleFactor;

                return super.onScale(detector);
            }
        };

        scaleDetector = new ScaleGestureDetector(context, scaleGestureListener);
        touch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The scale detector sees every event, but the gesture detector only gets events
                // while no pinch is in progress, so a pinch does not also rotate the view;
                // returning true consumes every touch.
                scaleDetector.onTouchEvent(event);

                if (!scaleDetector.isInProgress())
                    gestureDetector.onTouchEvent(event);

                return true;
            }
        });

        setGyroMode(hasGyro);
    }

    /**
     * Also called by VideoVRRenderer; a TextureException from addTexture is rethrown as an
     * unchecked RuntimeException.
     */
    public static Object3D createObject3DWithTexture(ATexture texture, int mode) {
        Material material = new Material();
        Object3D object;

        // No projection: flat plane, 180 modes: half sphere, anything else: full sphere
        switch (mode) {
            case ViewportImageView.VIDEO_ID_NONE:
                // Color influence 0 makes the plane show only the texture; the 16 by 9 plane sits
                // 10 units along negative z from the camera at the origin.
                material.setColorInfluence(0f);
                object = new Plane(16f, 9f, 300, 200);
                object.setZ(-10);
                break;
            case ViewportImageView.VIDEO_ID_180:
            case ViewportImageView.VIDEO_ID_180SBS:
            case ViewportImageView.VIDEO_ID_180TAB:
                material.setColor(0);
                // For side-by-side sources the clamped texture is repeated twice across and offset
                // by half a width, and top-and-bottom does the same vertically; StereoPlugin gets
                // true for side-by-side and false for top-and-bottom.
                if (mode == ViewportImageView.VIDEO_ID_180SBS) {
                    material.addPlugin(new StereoPlugin(true));
                    texture.setWrapType(ATexture.WrapType.CLAMP);
                    texture.setRepeat(2, 1);
                    texture.enableOffset(true);
                    texture.setOffset(0.5f, 0);
                }
                if (mode == ViewportImageView.VIDEO_ID_180TAB) {
                    material.addPlugin(new StereoPlugin(false));
                    texture.setWrapType(ATexture.WrapType.CLAMP);
                    texture.setRepeat(1, 2);
                    texture.enableOffset(true);
                    texture.setOffset(0, 0.5f);
                }
                object = new HalfSphere(50, 64, 64);
                object.setRotation(Vector3.Axis.Y, 180);
                object.setScaleX(-1);
                break;
            // Any mode not listed above gets a full sphere; only the 360 SBS and TAB modes add a
            // StereoPlugin, and neither changes the texture repeat or offset.
            default:
                material.setColor(0);
                if (mode == ViewportImageView.VIDEO_ID_360SBS)
                    material.addPlugin(new StereoPlugin(true));
                else if (mode == ViewportImageView.VIDEO_ID_360TAB)
                    material.addPlugin(new StereoPlugin(false));
                object = new Sphere(50, 64, 64);
                object.setScaleX(-1);
                object.setRotation(Vector3.Axis.Y, 90);
                break;
        }

        try {
            material.addTexture(texture);
        } catch (ATexture.TextureException e) {
            throw new RuntimeException(e);
        }
        object.setMaterial(material);

        return object;
    }

    private void onScroll(ScrollDeltaHolder deltaHolder) {
        // With scale 1.05 after one pinch-in step, 100 px of scroll changes the angle by 100 ×
        // 0.045 × 1.05 = 4.725 degrees.
        lon += deltaHolder.deltaX * DRAG_FRICTION * scale;
        lat -= deltaHolder.deltaY * DRAG_FRICTION * scale;
    }

    private void scale(float currentScaleFactor) {
        // A factor below 1 means the fingers moved together, which widens the view: 75 becomes
        // 78.75 and scale 1.05, while a spread turns 75 into 71.25 and scale into 0.95.
        if (currentScaleFactor < 1) {
            mCameraFovDegree *= SCALE_RATIO_TICK_EXPANSION;
            if (mCameraFovDegree > MAX_FOV)
                mCameraFovDegree = MAX_FOV;
        } else {
            mCameraFovDegree *= SCALE_RATIO_TICK_REDUCTION;
            if (mCameraFovDegree < MIN_FOV)
                mCameraFovDegree = MIN_FOV;
        }

        getCurrentCamera().setFieldOfView(mCameraFovDegree);
        // Computed from the clamped value, so scale bottoms out at 0.4 at MIN_FOV and tops out at
        // 1.6 at MAX_FOV.
        scale = mCameraFovDegree / DEFAULT_FOV;
    }

    private void setYpr() {
        try {
            // The inverted head view gives the eye orientation, and each frame the camera moves a
            // quarter of the way toward it from its last smoothed orientation; errors, including a
            // null tracker, are printed and the frame goes on.
            mHeadTracker.getLastHeadView(mHeadView, 0);
            eyeMatrix.setAll(mHeadView);
            eyeMatrix.inverse();
            eyeQuaternion.fromMatrix(eyeMatrix);
            sensorQuaternion.slerp(eyeQuaternion, 0.25d);
            getCurrentCamera().setOrientation(sensorQuaternion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startFusion() {
        if (mHeadTracker == null)
            mHeadTracker = HeadTracker.createFromContext(getContext());
        mHeadTracker.startTracking();
    }

    private void stopFusion() {
        if (mHeadTracker != null) {
            mHeadTracker.stopTracking();
            // Dropping the reference makes the next startFusion create a fresh tracker.
            mHeadTracker = null;
        }
    }

    private void updateCamera() {
        try {
            // limit the camera latitude to [-85, 85] degrees
            lat = Math.max(-85, Math.min(85, lat));

            // With lat 0 and lon 90, phi is 90 and theta 180 degrees, giving about (-100, 0, 0),
            // which the X flip below turns into (100, 0, 0).
            float phi = (float) Math.toRadians(90 - lat);
            float theta = (float) Math.toRadians(90 + lon);

            camera[0] = (float) (100 * Math.sin(phi) * Math.cos(theta));
            camera[1] = -(float) (100 * Math.cos(phi));
            camera[2] = (float) (100 * Math.sin(phi) * Math.sin(theta));

            // Before initScene has made the object, the angles are only stored. Drags rotate the
            // object by the inverted look rotation and leave the camera orientation to gyro mode.
            // The latitude clamp keeps the direction from lining up with the Vector3.Y up vector
            // given to lookAt.
            if (object3D != null) {
                camera[0] *= -1;
                touchQuaternion.lookAt(new Vector3(camera), Vector3.Y);
                touchQuaternion.inverse();

                object3D.setOrientation(touchQuaternion);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRender(long ellapsedRealtime, double deltaTime) {
        super.onRender(ellapsedRealtime, deltaTime);
        try {
            if (mVideoTexture != null)
                mVideoTexture.update();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (hasGyro)
            setYpr();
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
    protected void initScene() {
        // A pending GL error is passed on only when the context implements ViewerListener; scene
        // setup continues either way.
        int error = GLES20.glGetError();
        if (error > 0) {
            Context context = getContext();
            if (context instanceof ViewerListener)
                ((ViewerListener) context).onError(new GLException(error));
        }

        // Applies the field of view kept across refreshes or set earlier through setFov.
        getCurrentCamera().setFieldOfView(mCameraFovDegree);

        mVideoTexture = new StreamingTexture("video", surfaceListener);
        // Kept in object3D so drags can rotate it; a lon reset below only shows after the next
        // drag, since initScene does not call updateCamera.
        object3D = createObject3DWithTexture(mVideoTexture, renderMode);
        // Only the 360 and 180 modes reset lon. Other modes, and lat in every mode, keep the
        // values from before a refreshScene.
        switch (renderMode) {
            case ViewportImageView.VIDEO_ID_360:
            case ViewportImageView.VIDEO_ID_360SBS:
            case ViewportImageView.VIDEO_ID_360TAB:
                lon = 90;
                break;
            case ViewportImageView.VIDEO_ID_180:
            case ViewportImageView.VIDEO_ID_180SBS:
            case ViewportImageView.VIDEO_ID_180TAB:
                lon = 180;
                break;
        }
        getCurrentScene().addChild(object3D);
        getCurrentCamera().setPosition(Vector3.ZERO);
    }

    /**
     * Stopping and then starting discards the tracker and builds a new one from the context;
     * nothing happens while gyro mode is off.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (hasGyro) {
            setGyroMode(false);
            setGyroMode(true);
        }
    }

    public void refreshScene(int renderMode) {
        // The scene is cleared first because initScene always adds a fresh object, and the old
        // video texture is removed because initScene makes a new one.
        getCurrentScene().clearChildren();
        if (mVideoTexture != null)
            removeTexture(mVideoTexture);
        // Must be set before initScene, which reads it to pick the mesh and the starting lon.
        this.renderMode = renderMode;
        initScene();
    }

    @Override
    public void onRenderSurfaceDestroyed(SurfaceTexture surface) {
        // The texture is flagged for recycling before the superclass handles the destroyed
        // surface, and tracking stops afterwards while hasGyro keeps its value.
        if (mVideoTexture != null)
            mVideoTexture.shouldRecycle(true);
        super.onRenderSurfaceDestroyed(surface);

        stopFusion();
    }

    @Override
    public void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        try {
            super.onRenderSurfaceSizeChanged(gl, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFov(float fov) {
        // A value of 0 selects DEFAULT_FOV, and the value is not clamped; the camera only receives
        // it at the next initScene or pinch step.
        mCameraFovDegree = fov;
        if (mCameraFovDegree == 0)
            mCameraFovDegree = DEFAULT_FOV;
    }

    /**
     * Turning gyro off also resets the camera to the identity orientation so the last head pose
     * does not stay applied; hasGyro is stored only after the tracker has been started or stopped.
     */
    public void setGyroMode(boolean hasGyro) {
        if(hasGyro)
            startFusion();
        else {
            stopFusion();

            try {
                getCurrentCamera().setOrientation(new Quaternion());
            } catch (Exception e) {
                e.getStackTrace();
            }
        }
        this.hasGyro = hasGyro;
    }

    private class ScrollDeltaHolder {

        float deltaX;
        float deltaY;

        ScrollDeltaHolder(float deltaX, float deltaY) {
            this.deltaX = deltaX;
            this.deltaY = deltaY;
        }
    }

    public void setOnSingleTapUpListener(OnSingleTapUpListener onSingleTapUpListener) {
        this.onSingleTapUpListener = onSingleTapUpListener;
    }

    public interface OnSingleTapUpListener {
        void onSingleTapUp();
    }
}
