/*
 * Shows a photo on the inside of a sphere with Rajawali and lets the user look around it by
 * dragging, pinching, auto-panning or moving the device. A single bitmap is copied onto a textured
 * sphere. A bitmap array is copied into a six-slot skybox. With neither, a white point-cloud
 * sphere is shown. Drags change lon and lat, which updateCamera turns into a look-at rotation for
 * whichever object is shown, while pinches step the field of view and the derived scale. Setters
 * only flag shouldUpdate, and onRender rebuilds the scene on the render thread. A screenshot
 * request is served at the end of the next drawn frame.
 */
package com.alriza.viewport;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLException;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.alriza.viewport.sensor.HeadTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Sphere;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.scene.SkyboxScene;

class PanoramaRenderer extends Renderer {

    private final static String TAG = "PanoramaRenderer";

    /**
     * Each accepted pinch event multiplies the field of view by one of these, e.g. 75 * 0.95 =
     * 71.25 when zooming in.
     */
    private final static float SCALE_RATIO_TICK_REDUCTION = 0.95f;
    private final static float SCALE_RATIO_TICK_EXPANSION = 1.05f;

    private final static float DEFAULT_FOV = 75f;

    /**
     * Degrees of rotation per scroll pixel at scale 1, so a 100 px drag at the default field of
     * view turns lon by 4.5 degrees.
     */
    private final static float DRAG_FRICTION = 0.045f;
    private final static float MIN_FOV = 30f;  // smallest camera FOV, reached when zooming in
    private final static float MAX_FOV = 120f; // largest camera FOV, reached when zooming out

    /**
     * Horizontal view angle in degrees, starting at 180; lat is the vertical angle, clamped to ±85
     * only when updateCamera runs.
     */
    private float lon = 180f;
    private float lat;

    /**
     * The pair 0 and 360 means no limit; any other pair turns on clamping in onScroll and the
     * bouncing auto-pan in onRender.
     */
    private float lonMin = 0;
    private float lonMax = 360;

    /**
     * Side length of the blank RGB_565 bitmaps that stand in for missing skybox faces.
     */
    private int maxBitmapSize = 1024;

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    /**
     * Last factor from the scale detector, so a pinch only steps when the factor moved by more
     * than 0.01 since the previous event.
     */
    private float prevScaleFactor;

    /**
     * Source bitmaps come from the caller; the temp fields hold the renderer's own copies, which
     * are recycled before being replaced.
     */
    private Bitmap[] bitmaps;
    private Bitmap[] tempBitmaps;
    private Bitmap bitmap;
    private Bitmap tempBitmap;
    /**
     * Set once a textured sphere or skybox is built; auto-pan does not move the dot placeholder.
     */
    private boolean isBitmapReady;
    private boolean isAutoPan;
    private boolean isAutoPanPaused;
    private boolean isPanorama;

    private Texture texture;
    private Sphere dots;
    private Sphere sphere;
    private Object3D sphereParent;

    private boolean isFullscreen;
    /**
     * Raised by the setters and by a failed resize, and consumed once per frame in onRender.
     */
    private boolean shouldUpdate;

    /**
     * Direction of the limited-range auto-pan: true moves lon toward lonMin.
     */
    private boolean reverse;

    /**
     * Request flag read after the next frame is drawn; lastScreenshot keeps the resulting bitmap.
     */
    private boolean screenshot = false;
    private Bitmap lastScreenshot;

    /**
     * Runs on the main looper; a message sent 1500 ms after the latest drag clears the auto-pan
     * pause.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            isAutoPanPaused = false;
        }
    };

    /**
     * Pose angles are applied negated to the textured sphere on each rebuild and by setPose.
     */
    private double posePitch;
    private double poseRoll;
    private double[] camera = new double[3];

    /**
     * Current field of view divided by 75, used to scale drag and auto-pan speed, e.g. 1.05 after
     * one zoom-out tick.
     */
    private float scale = 1.0f;

    private boolean hasGyro;
    private boolean isGyroEnabled;

    private HeadTracker mHeadTracker;
    /**
     * Receives the tracker's 4x4 head view each frame.
     */
    private float[] mHeadView = new float[16];
    private Matrix4 eyeMatrix = new Matrix4();
    private Quaternion eyeQuaternion = new Quaternion();
    /**
     * touchQuaternion carries the drag orientation; sensorQuaternion is the smoothed device
     * orientation kept across frames.
     */
    private Quaternion touchQuaternion = new Quaternion();
    private Quaternion sensorQuaternion = new Quaternion();

    private float mCameraFovDegree = DEFAULT_FOV;

    /**
     * Radius 50 with 64 by 32 segments drawn as points; the X scale of -1 mirrors the sphere for
     * viewing from inside.
     */
    private static Sphere createSphereWithDots() {
        Material material = new Material();

        Sphere sphere = new Sphere(50, 64, 32);
        sphere.setScaleX(-1d);
        sphere.setMaterial(material);
        sphere.setDrawingMode(GLES20.GL_POINTS);
        sphere.setColor(Color.WHITE);

        return sphere;
    }

    /**
     * Same geometry with a texture; a texture the material rejects surfaces as an unchecked
     * RuntimeException.
     */
    private static Sphere createSphereWithTexture(ATexture textures) {
        Material material = new Material();
        material.setColor(0);

        try {
            material.addTexture(textures);
        } catch (ATexture.TextureException error) {
            throw new RuntimeException(error);
        }

        Sphere sphere = new Sphere(50, 64, 32);
        sphere.setScaleX(-1d);
        sphere.setMaterial(material);

        return sphere;
    }

    /**
     * Each constructor differs only in the image source it stores; all set 60 fps, install the
     * touch listener on the view and start or stop tracking.
     */
    PanoramaRenderer(Context context, View view, int maxBitmapSize, boolean isGyroEnabled) {
        super(context);

        this.maxBitmapSize = maxBitmapSize;
        this.isGyroEnabled = isGyroEnabled;
        setFrameRate(60);
        initGesture(context, view);
        setGyroMode(isGyroEnabled);
    }

    PanoramaRenderer(Context context, View view, Bitmap bitmap, int maxBitmapSize, boolean isGyroEnabled) {
        super(context);

        this.maxBitmapSize = maxBitmapSize;
        this.bitmap = bitmap;

        this.isGyroEnabled = isGyroEnabled;
        setFrameRate(60);
        initGesture(context, view);
        setGyroMode(isGyroEnabled);
    }

    PanoramaRenderer(Context context, View view, Bitmap[] bitmaps, int maxBitmapSize, boolean isGyroEnabled) {
        super(context);

        this.maxBitmapSize = maxBitmapSize;
        this.bitmaps = bitmaps;

        this.isGyroEnabled = isGyroEnabled;
        setFrameRate(60);
        initGesture(context, view);
        setGyroMode(isGyroEnabled);
    }

    /**
     * Makes every scene a SkyboxScene, so the cast in getCurrentScene holds.
     */
    @Override
    protected SkyboxScene getNewDefaultScene() {
        return new SkyboxScene(this);
    }

    @Override
    public SkyboxScene getCurrentScene() {
        return (SkyboxScene) super.getCurrentScene();
    }

    @Override
    public void onOffsetsChanged(
            float xOffset,
            float yOffset,
            float xOffsetStep,
            float yOffsetStep,
            int xPixelOffset,
            int yPixelOffset
    ) {
    }

    /**
     * Recycles the previous bitmap, so the caller must not use it afterwards; the scene is rebuilt
     * on the next frame.
     */
    public void setBitmap(Bitmap bitmap) {
        if(this.bitmap != null) this.bitmap.recycle();
        this.bitmap = bitmap;
        shouldUpdate = true;
    }

    /**
     * Recycles each non-null element of the previous array before storing the new one.
     */
    public void setBitmaps(Bitmap[] bitmaps) {
        if (this.bitmaps != null) {

            int amount = this.bitmaps.length;

            for (int i = 0; i < amount; i++) {
                Bitmap bitmap = this.bitmaps[i];
                if(bitmap != null) bitmap.recycle();
            }
        }
        this.bitmaps = bitmaps;
        shouldUpdate = true;
    }

    private void initGesture(final Context context, View view) {
        GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            // Returning true on down lets the detector go on to report scrolls.
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return super.onDoubleTap(event);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Distances are the previous position minus the current one, so dragging right
                // gives a negative distanceX.
                PanoramaRenderer.this.onScroll(new ScrollDeltaHolder(distanceX, distanceY));
                updateCamera();

                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (context instanceof ViewerListener) {
                    ((ViewerListener) context).onSingleTapUp(event);
                }

                return super.onSingleTapUp(event);
            }
        };

        gestureDetector = new GestureDetector(context, simpleOnGestureListener);

        ScaleGestureDetector.SimpleOnScaleGestureListener simpleOnScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                float scaleFactor = scaleGestureDetector.getScaleFactor();
                // Only a change of more than 0.01 triggers a step, and every step is a fixed 5%
                // tick whatever the factor's size.
                if (Math.abs(prevScaleFactor - scaleFactor) > 0.01) {
                    scale(scaleFactor);
                }
                prevScaleFactor = scaleFactor;
                return super.onScale(scaleGestureDetector);
            }
        };

        scaleDetector = new ScaleGestureDetector(context, simpleOnScaleGestureListener);

        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The scale detector sees every event; the gesture detector is skipped during a
                // pinch so two fingers do not also pan.
                scaleDetector.onTouchEvent(motionEvent);

                if (!scaleDetector.isInProgress()) {
                    gestureDetector.onTouchEvent(motionEvent);
                }

                // Always true, so the view consumes all touches.
                return true;
            }
        };

        view.setOnTouchListener(onTouchListener);
    }

    /**
     * Dragging during auto-pan pauses it; removeMessages keeps only the latest drag's 1.5 s timer
     * alive.
     */
    private void onScroll(ScrollDeltaHolder scrollDeltaHolder) {
        if (isAutoPan) {
            isAutoPanPaused = true;
            mHandler.removeMessages(0);
            mHandler.sendEmptyMessageDelayed(0, 1500);
        }

        // Java's % keeps the sign, so without limits lon can go negative, e.g. 2 - 0.045 * 100 =
        // -2.5.
        lon = (DRAG_FRICTION * scrollDeltaHolder.deltaX * scale + lon) % 360;

        if (lonMin != 0 || lonMax != 360) {
            if (lon > lonMax) lon = lonMax;

            if (lon < lonMin) lon = lonMin;
        }

        // lat is left unclamped here; updateCamera limits it before use.
        lat = -DRAG_FRICTION * scrollDeltaHolder.deltaY * scale + lat;
    }

    private class ScrollDeltaHolder {
        float deltaX;
        float deltaY;

        ScrollDeltaHolder(float x, float y) {
            this.deltaX = x;
            this.deltaY = y;
        }
    }

    /**
     * A factor below 1 (pinch in) widens the view by 5% up to 120, otherwise it narrows by 5% down
     * to 30, e.g. 30 * 0.95 = 28.5 becomes 30.
     */
    private void scale(float scaleFactor) {
        if(scaleFactor < 1) {
            mCameraFovDegree *= SCALE_RATIO_TICK_EXPANSION;
            if(mCameraFovDegree > MAX_FOV) {
                mCameraFovDegree = MAX_FOV;
            }
        } else {
            mCameraFovDegree *= SCALE_RATIO_TICK_REDUCTION;
            if(mCameraFovDegree < MIN_FOV) {
                mCameraFovDegree = MIN_FOV;
            }
        }

        getCurrentCamera().setFieldOfView(mCameraFovDegree);
        scale = mCameraFovDegree / DEFAULT_FOV;
    }

    /**
     * Runs when the surface is created and again from onRender after a setter; a pending GL error
     * code is reported to a listening context first.
     */
    @Override
    protected void initScene() {
        int error = GLES20.glGetError();
        if (error > 0) {
            Context context = getContext();
            if (context instanceof ViewerListener) {
                ((ViewerListener) context).onError(new GLException(error));
            }
        }
        getCurrentCamera().setFieldOfView(mCameraFovDegree);
        // Tracking stops with a lost surface, so the scene of a new one starts it again.
        if (hasGyro && mHeadTracker == null) {
            startFusion();
        }

        // The array takes priority over the single bitmap, and the dot sphere is the fallback;
        // build errors are only printed.
        try {
            if (bitmaps != null) {
                updateSceneBitmaps();
            } else if (bitmap != null) {
                updateSceneBitmap();
            } else {
                // The dot sphere is created once and reused across rebuilds.
                if (dots == null) {
                    dots = createSphereWithDots();
                }

                getCurrentScene().addChild(dots);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the dot sphere with a textured one; a null bitmap shows the notile drawable.
     */
    private void updateSceneBitmap() {
        isBitmapReady = true;
        if (dots != null) {
            getCurrentScene().removeChild(dots);
            dots = null;
        }

        if (bitmap == null) {
            if (texture != null) {
                removeTexture(texture);
            }
            texture = new Texture("photo", R.drawable.notile);
        } else {
            // The previous copy is recycled and nulled, so an out-of-memory copy leaves tempBitmap
            // null and the placeholder is used.
            if (tempBitmap != null) {
                tempBitmap.recycle();
                tempBitmap = null;
            }

            try {
                tempBitmap = bitmap.copy(bitmap.getConfig(), false);
            } catch (OutOfMemoryError error) {
                error.printStackTrace();

                Context context = getContext();
                if (context instanceof ViewerListener) {
                    ((ViewerListener) context).onError(error);
                }
            }

            if (texture != null) {
                removeTexture(texture);
            }
            // Without a copy, for lack of memory, the placeholder is shown.
            texture = tempBitmap == null ? new Texture("photo", R.drawable.notile) : new Texture("photo", tempBitmap);
        }
        // A new sphere is built for each rebuild and given the stored pose.
        sphere = createSphereWithTexture(texture);
        sphere.setRotation(-posePitch, 0, -poseRoll);

        if (sphereParent != null) {
            getCurrentScene().removeChild(sphereParent);
        }

        // The parent is turned -90 degrees about Y and takes the drag orientation, so the pose on
        // the child stays separate from it.
        sphereParent = new Object3D();
        sphereParent.addChild(sphere);
        sphereParent.setRotation(Vector3.Axis.Y, -90);
        getCurrentScene().addChild(sphereParent);
        getCurrentCamera().setPosition(Vector3.ZERO);
    }

    /**
     * Recycles the earlier copies, then fills a new six-slot array with copies or blank fillers.
     */
    private void updateSceneBitmaps() throws Exception {
        isBitmapReady = true;

        if (dots != null) {
            getCurrentScene().removeChild(dots);
            dots = null;
        }

        if (tempBitmaps != null) {
            for (Bitmap tempBitmap : tempBitmaps) {
                if (tempBitmap != null) {
                    tempBitmap.recycle();
                }
            }
        }

        tempBitmaps = new Bitmap[6];

        boolean isNotSuccess = false;
        OutOfMemoryError error = null;

        int amount = bitmaps.length;

        for (int i = 0; i < amount; i++) {
            // missing faces are filled with an empty bitmap
            if (bitmaps[i] == null) {
                tempBitmaps[i] = Bitmap.createBitmap(maxBitmapSize, maxBitmapSize, Bitmap.Config.RGB_565);
                continue;
            }

            try {
                tempBitmaps[i] = bitmaps[i].copy(bitmaps[i].getConfig(), false);
            } catch (OutOfMemoryError outOfMemoryError) {
                outOfMemoryError.printStackTrace();
                // Only the last out-of-memory error is kept and reported once after the loop; the
                // failed slot stays null.
                error = outOfMemoryError;
                isNotSuccess = true;
            }
        }

        if (isNotSuccess) {
            Context context = getContext();
            if (context instanceof ViewerListener) {
                ((ViewerListener) context).onError(error);
            }
        }

        // The first build creates the skybox; later builds update it in place.
        if (getCurrentScene().getSkybox() == null) {
            getCurrentScene().setSkybox(tempBitmaps);
        } else {
            getCurrentScene().updateSkybox(tempBitmaps);
        }
    }

    /**
     * Per frame: sensor orientation, then auto-pan, then any deferred rebuild.
     */
    @Override
    protected void onRender(long time, double deltaTime) {
        super.onRender(time, deltaTime);

        if (hasGyro) {
            setYpr();
        }

        if (isAutoPan && isBitmapReady && !isAutoPanPaused) {

            // Unlimited range: 0.1 * scale degrees per frame, about 6 degrees per second at 60 fps
            // and scale 1, wrapping to 0 past 360.
            if(lonMin == 0 && lonMax == 360) {
                lon += 0.1 * scale;
                if (lon > 360) {
                    lon = 0;
                }
            } else {
                // Limited range: lon moves back and forth, clamped to each end with the direction
                // flipped there.
                if(reverse) {
                    lon -= 0.1 * scale;
                } else {
                    lon += 0.1 * scale;
                }

                if (lon > lonMax) {
                    lon = lonMax;
                    reverse = true;
                }

                if (lon < lonMin) {
                    lon = lonMin;
                    reverse = false;
                }
            }

            updateCamera();
        }

        if (shouldUpdate) {
            // Cleared before initScene, so a setter called during the rebuild schedules another.
            shouldUpdate = false;
            initScene();
        }
    }

    /**
     * Inverts the head view into a quaternion and slerps a quarter of the way toward it each
     * frame, smoothing sensor jitter.
     */
    private void setYpr() {
        try {
            mHeadTracker.getLastHeadView(mHeadView, 0);
            eyeMatrix.setAll(mHeadView);
            eyeMatrix.inverse();
            eyeQuaternion.fromMatrix(eyeMatrix);
            sensorQuaternion.slerp(eyeQuaternion, 0.25);

            // For panoramas with gyro on, yaw stays free while pitch is held to ±20 and roll to
            // ±40 degrees.
            if (isPanorama && isGyroEnabled) {
                double yawDegree = Math.toDegrees(sensorQuaternion.getRotationY());
                double pitchDegree = Math.toDegrees(sensorQuaternion.getRotationX());
                double rollDegree = Math.toDegrees(sensorQuaternion.getRotationZ());

                double clampedPitchDegree = Math.max(-20, Math.min(20, pitchDegree));
                double clampedRollDegree = Math.max(-40, Math.min(40, rollDegree));

                sensorQuaternion.fromEuler(yawDegree, clampedPitchDegree, clampedRollDegree);
            }

            getCurrentCamera().setOrientation(sensorQuaternion);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The tracker is created lazily; stopFusion drops it, so a later start or initScene creates a
     * new one.
     */
    private void startFusion() {
        if(mHeadTracker == null) mHeadTracker = HeadTracker.createFromContext(getContext());
        mHeadTracker.startTracking();
    }

    private void stopFusion() {
        if(mHeadTracker != null) {
            mHeadTracker.stopTracking();
            mHeadTracker = null;
        }
    }

    /**
     * The ±85 clamp keeps the view direction off the poles, where it would line up with the Y up
     * vector used by lookAt; panoramas force lat to 0.
     */
    private void updateCamera() {
        try {
            lat = Math.max(-85, Math.min(85, lat));
            if(isPanorama) lat = 0;

            // Spherical coordinates with phi measured from the pole, e.g. lat 0 and lon 180 give
            // phi 90 and theta 180, so camera ≈ (-100, 0, 0).
            float phi = (float) Math.toRadians(90 - lat);
            float theta = (float) Math.toRadians(lon);

            // point on a sphere of radius 100 in the viewing direction
            camera[0] = (float) (100 * Math.sin(phi) * Math.cos(theta));
            camera[1] = -(float) (100 * Math.cos(phi));
            camera[2] = (float) (100 * Math.sin(phi) * Math.sin(theta));

            // The X component is negated only for the dot sphere.
            if (dots != null) {
                camera[0] = -camera[0];
                touchQuaternion.lookAt(new Vector3(camera), Vector3.Y);
                touchQuaternion.inverse();

                dots.setOrientation(touchQuaternion);
            } else if (sphere != null) {
                touchQuaternion.lookAt(new Vector3(camera), Vector3.Y);

                // The textured sphere turns through its parent, so the pose rotation on the child
                // is kept.
                sphereParent.setOrientation(touchQuaternion.inverse());
            } else {
                touchQuaternion.lookAt(new Vector3(camera), Vector3.Y);
                touchQuaternion.inverse();

                // The skybox may not exist yet, in which case the drag orientation is not applied.
                if (getCurrentScene().getSkybox() != null) {
                    getCurrentScene().getSkybox().setOrientation(touchQuaternion);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public float getFov() {
        return mCameraFovDegree;
    }

    /**
     * Zero selects the default; the value is not clamped and reaches the camera at the next
     * initScene or pinch.
     */
    public void setFov(float fov) {
        mCameraFovDegree = (fov == 0) ? DEFAULT_FOV : fov;
    }

    /**
     * Passing 0 and 360 turns the limits off.
     */
    public void setLonLimit(float min, float max) {
        lonMin = min;
        lonMax = max;
    }

    /**
     * Stored for later rebuilds and applied at once to a sphere that already exists.
     */
    public void setPose(double pitch, double roll) {
        posePitch = pitch;
        poseRoll = roll;

        if (sphere != null) {
            sphere.setRotation(-posePitch, 0, -poseRoll);
        }
    }

    public void setPanorama(boolean isPanorama) {
        this.isPanorama = isPanorama;
    }

    /**
     * Disabling resets the camera to the identity orientation so the view no longer reflects the
     * last sensor pose.
     */
    public void setGyroMode(boolean enable) {
        if(enable) startFusion();
        else {
            stopFusion();
            try {
                getCurrentCamera().setOrientation(new Quaternion());
            } catch (Exception e) {
                e.getStackTrace();
            }
        }

        hasGyro = enable;
    }

    /**
     * Restarts tracking by dropping the tracker and creating a new one.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (hasGyro) {
            setGyroMode(false);
            setGyroMode(true);
        }
    }

    /**
     * Touches arrive through the view listener, so this framework hook does nothing.
     */
    @Override public void onTouchEvent(MotionEvent event) {
    }

    /**
     * A failed resize schedules a scene rebuild on the next frame.
     */
    @Override
    public void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        try {
            super.onRenderSurfaceSizeChanged(gl, width, height);
        } catch (Exception e) {
            e.printStackTrace();
            shouldUpdate = true;
        }
    }

    /**
     * The texture is marked for recycling before the surface goes; when not fullscreen, tracking
     * stops and the copies are recycled.
     */
    @Override
    public void onRenderSurfaceDestroyed(SurfaceTexture surfaceTexture) {
        if (texture != null) {
            texture.shouldRecycle(true);
        }
        super.onRenderSurfaceDestroyed(surfaceTexture);
        if (!isFullscreen) {
            stopFusion();

            try {
                if (tempBitmaps != null) {
                    for (Bitmap tempBitmap : tempBitmaps) {
                        if (tempBitmap != null) {
                            tempBitmap.recycle();
                        }
                    }
                }

                if (tempBitmap != null) {
                    tempBitmap.recycle();
                    tempBitmap = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void setAutoPan(boolean enable) {
        isAutoPan = enable;
    }

    public void takeScreenshot() {
        screenshot = true;
    }

    /**
     * Reads the default viewport as RGBA, 4 bytes per pixel, e.g. 1080 x 1920 needs 8,294,400
     * bytes.
     */
    @Override
    public void onRenderFrame(GL10 gl) {
        super.onRenderFrame(gl);

        if (screenshot) {
            int width = this.mDefaultViewportWidth;
            int height = this.mDefaultViewportHeight;

            ByteBuffer buffer = ByteBuffer.allocateDirect(width * height * 4);
            buffer.order(ByteOrder.nativeOrder());
            gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);

            int[] pixelsBuffer = new int[width * height];
            // The bytes are read as ints in native order.
            buffer.asIntBuffer().get(pixelsBuffer);
            saveBitmap(pixelsBuffer, width, height);
        }
    }

    private void saveBitmap(int[] pixelsBuffer, int width, int height) {
        // rows are flipped because GL reads pixels bottom-up
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        // Starting at the last row with a negative stride writes the rows in reverse order.
        bitmap.setPixels(pixelsBuffer, (width * height) - width, -width, 0, 0, width, height);

        short sBuffer[] = new short[width * height];
        ShortBuffer sb = ShortBuffer.wrap(sBuffer);
        bitmap.copyPixelsToBuffer(sb);

        // swap red and blue channels
        for (int i = 0; i < width * height; ++i) {
            short v = sBuffer[i];
            // In RGB_565, red is bits 11-15, green 5-10 and blue 0-4; red and blue are swapped, so
            // 0xF800 becomes 0x001F.
            sBuffer[i] = (short) (((v & 0xf800) >> 11) | ((v & 0x1f) << 11) | (v & 0x7e0));
        }

        // Rewinding is needed because copyPixelsToBuffer advanced the buffer's position.
        sb.rewind();
        bitmap.copyPixelsFromBuffer(sb);

        lastScreenshot = bitmap;
        saveScreenshot(lastScreenshot);
        screenshot = false;
    }

    /**
     * Writes a PNG named test.png under Pictures/openglscreenshots, replacing the previous one
     * each time; PNG ignores the quality value of 90.
     */
    public void saveScreenshot(Bitmap bitmap) {
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "openglscreenshots");
            dir.mkdirs();
            String path = dir.toString();
            FileOutputStream fos = new FileOutputStream(path + "/test.png");

            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
