/*
 * Shows a panorama in a VR renderer and overlays three gaze buttons: home, prev and next. The
 * panorama is either one bitmap textured onto an inward-facing sphere or six bitmaps on a skybox.
 * The bitmap setters only store the new image and raise shouldUpdate, and onFrame() then reruns
 * initScene() to rebuild the whole scene. Every frame, the head orientation from mHeadViewMatrix
 * turns the visible buttons. Looking at a button for more than 1500 ms fires one VRListener
 * callback on the context. setXxxVisible only stores a flag that initScene() reads, while
 * setXxxVisibility adds or removes an existing plane right away.
 */
package com.alriza.viewport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.primitives.Sphere;
import org.rajawali3d.vr.renderer.VRRenderer;

public class PanoramaVRRenderer extends VRRenderer {

    private static final String TAG = "PanoramaVRRenderer";

    /**
     * Field of view given to the camera at the start of every initScene().
     */
    private static final float DEFAULT_FOV = 100f;

    /**
     * Scratch quaternion reused by onFrame(), so no new one is made on each call.
     */
    private Quaternion quaternion = new Quaternion();

    /**
     * Source image for single-image mode. The scene textures tempBitmap, a copy of it, so this
     * bitmap can be recycled by setBitmap().
     */
    private Bitmap bitmap;
    /**
     * Face images for skybox mode. When this is non-null, initScene() uses it and ignores bitmap.
     */
    private Bitmap[] bitmaps;

    private Texture texture;

    private Sphere sphere;

    /**
     * Side length of the blank square face that updateSceneBitmaps() creates for each null entry
     * in bitmaps.
     */
    private int maxBitmapSize;

    /**
     * Copies owned by the renderer and used by the scene. They are recycled before being replaced
     * and again when the render surface is destroyed.
     */
    private Bitmap[] tempBitmaps;
    private Bitmap tempBitmap;

    /**
     * Pose angles are kept here so that a rebuilt sphere gets the same negated X and Z rotation
     * that setPose() applied.
     */
    private double posePitch;
    private double poseRoll;

    /**
     * Set by setBitmap/setBitmaps and consumed in onFrame(), so the scene is rebuilt on the thread
     * running onFrame(), not the caller's.
     */
    private boolean shouldUpdate;

    /**
     * The planes are recreated on each initScene() and are in the scene only while the matching
     * *Visible flag is true.
     */
    private Plane prev;
    private Plane next;
    private Plane home;

    /**
     * The flags record whether each plane is currently a child of the scene. Removal code relies
     * on this, so it never removes a plane that was not added.
     */
    private boolean prevVisible = false;
    private boolean nextVisible = false;
    private boolean homeVisible = false;

    /**
     * Gaze dwell state: isPrev is true while the gaze rests on the plane, prevMs is when that gaze
     * began, and prevDone stops the callback from firing again during the same gaze.
     */
    private boolean isPrev;
    private long prevMs;
    private boolean prevDone;

    private boolean isNext;
    private long nextMs;
    private boolean nextDone;

    private boolean isHome;
    private long homeMs;
    private boolean homeDone;

    public PanoramaVRRenderer(Context context, Bitmap bitmap, int maxBitmapSize) {
        super(context);

        this.bitmap = bitmap;
        this.maxBitmapSize = maxBitmapSize;
    }

    public PanoramaVRRenderer(Context context, Bitmap[] bitmaps, int maxBitmapSize) {
        super(context);

        this.bitmaps = bitmaps;
        this.maxBitmapSize = maxBitmapSize;
    }

    /**
     * Builds a sphere of radius 50 with 64 by 32 segments that carries the given texture. A
     * TextureException is rethrown unchecked, because initScene() only logs failures.
     */
    private static Sphere createPhotoSphereWithTexture(ATexture texture) {
        Material material = new Material();
        material.setColor(0);
        try {
            material.addTexture(texture);
        } catch (ATexture.TextureException e) {
            throw new RuntimeException(e);
        }

        float radius = 50f;
        int segmentsWidth = 64;
        int segmentsHeight = 32;
        Sphere sphere = new Sphere(radius, segmentsWidth, segmentsHeight);

        // -- reverse the normals
        sphere.setScaleX(-1);
        sphere.setMaterial(material);
        return sphere;
    }

    /**
     * Rebuilds the single-image sphere. A null bitmap falls back to a drawable texture. Otherwise
     * a fresh copy replaces tempBitmap, and the old texture is removed before the new one is
     * created.
     */
    private void updateSceneBitmap() {
        if (bitmap == null) {
            texture = new Texture("photo", R.drawable.notile);
        } else {
            // The previous copy is recycled first, so each rebuild holds only one copy in memory.
            if (tempBitmap != null) {
                tempBitmap.recycle();
            }

            Bitmap.Config config = bitmap.getConfig();
            tempBitmap = bitmap.copy(config, false);

            if (texture != null) {
                removeTexture(texture);
            }

            texture = new Texture("photo", tempBitmap);
        }

        // -- remove previous sphere, with the parent that holds it in the scene
        if (sphere != null) {
            getCurrentScene().removeChild(sphere.getParent());
        }

        sphere = createPhotoSphereWithTexture(texture);
        // The stored pose is applied again here, so a rebuild does not lose a rotation set earlier
        // by setPose().
        sphere.setRotation(-posePitch, 0, -poseRoll);
        Object3D parent = new Object3D();
        parent.addChild(sphere);
        // The fixed -90 degree turn about Y sits on the parent, so setPose() can later rotate only
        // the sphere without undoing it.
        parent.setRotation(Vector3.Axis.Y, -90);
        Logger.d(TAG, "sphere:" + sphere.getRotX() + "," + sphere.getRotY() + "," + sphere.getRotZ());

        getCurrentScene().addChild(parent);
        // The camera sits at the sphere's centre, so the reversed sphere is seen from inside.
        getCurrentCamera().setPosition(Vector3.ZERO);
    }

    /**
     * Rebuilds the skybox from copies of bitmaps, after recycling the copies from the previous
     * rebuild.
     */
    private void updateSceneBitmaps() throws Exception {
        if (tempBitmaps != null) {
            for (Bitmap b : tempBitmaps) {
                if (b != null) {
                    b.recycle();
                }
            }
        }

        // Always six slots, one per skybox face.
        tempBitmaps = new Bitmap[6];
        for (int i = 0; i < bitmaps.length; i++) {
            if (bitmaps[i] == null) {
                // A null face becomes a blank maxBitmapSize square in RGB_565, so the skybox still
                // receives a bitmap in every slot.
                tempBitmaps[i] = Bitmap.createBitmap(maxBitmapSize, maxBitmapSize, Bitmap.Config.RGB_565);
            } else {
                tempBitmaps[i] = bitmaps[i].copy(bitmaps[i].getConfig(), false);
            }
        }

        // The first call creates the skybox, and later rebuilds update the existing one.
        if (getCurrentScene().getSkybox() == null) {
            getCurrentScene().setSkybox(tempBitmaps);
        } else {
            getCurrentScene().updateSkybox(tempBitmaps);
        }
    }

    /**
     * Also rerun from onFrame() after a bitmap change. Six faces take precedence over a single
     * bitmap.
     * Build failures are only logged, so the planes are still created.
     */
    @Override
    protected void initScene() {
        getCurrentCamera().setFieldOfView(DEFAULT_FOV);

        if (bitmaps != null) {
            try {
                updateSceneBitmaps();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (bitmap != null) {
            try {
                updateSceneBitmap();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Material homeMaterial = new Material();
        try {
            homeMaterial.addTexture(new Texture("home", R.drawable.ic_home_white_24dp));
            homeMaterial.setColorInfluence(0.5f);
        } catch (ATexture.TextureException e) {
            e.printStackTrace();
        }

        // An old plane is removed only if it was visible, because a hidden plane was never added
        // to the scene.
        if (home != null && homeVisible) {
            getCurrentScene().removeChild(home);
        }

        // -- home
        home = new Plane(Vector3.Axis.Y);
        home.setDoubleSided(true);
        home.setTransparent(true);
        home.setMaterial(homeMaterial);
        // The buttons sit 4 units below the camera and 2 units in front of it. Home is at x 0 and
        // turned 180 degrees about Y, prev is at x -2 and next is at x 2.
        home.setRotY(180);
        home.setPosition(0, -4, -2);

        // Setting homeVisible before the first initScene() makes the plane appear here. After
        // that, visibility changes go through setHomeVisibility().
        if (homeVisible) {
            getCurrentScene().addChild(home);
        }

        Material prevMaterial = new Material();
        try {
            prevMaterial.addTexture(new Texture("prev", R.drawable.ic_navigate_next_white_24dp));
            prevMaterial.setColorInfluence(0.5f);
        } catch (ATexture.TextureException e) {
            e.printStackTrace();
        }

        if (prev != null && prevVisible) {
            getCurrentScene().removeChild(prev);
        }

        // -- prev
        prev = new Plane(Vector3.Axis.Y);
        prev.setDoubleSided(true);
        prev.setTransparent(true);
        prev.setMaterial(prevMaterial);
        prev.setPosition(-2, -4, -2);

        if (prevVisible) {
            getCurrentScene().addChild(prev);
        }

        Material nextMaterial = new Material();
        try {
            nextMaterial.addTexture(new Texture("next", R.drawable.ic_navigate_back_white_24dp));
            nextMaterial.setColorInfluence(0.5f);
        } catch (ATexture.TextureException e) {
            e.printStackTrace();
        }

        if (next != null && nextVisible) {
            getCurrentScene().removeChild(next);
        }

        // -- next
        next = new Plane(Vector3.Axis.Y);
        next.setDoubleSided(true);
        next.setTransparent(true);
        next.setMaterial(nextMaterial);
        next.setPosition(2, -4, -2);

        if (nextVisible) {
            getCurrentScene().addChild(next);
        }
    }

    /**
     * Derives angles from the inverse of mHeadViewMatrix and gives all three planes the same
     * rotation. It then runs gaze selection and any pending rebuild.
     */
    @Override
    protected void onFrame() {
        // A clone is inverted, so mHeadViewMatrix itself stays unchanged for the rest of the
        // renderer.
        quaternion.fromMatrix(mHeadViewMatrix.clone().inverse());

        double roll = quaternion.getRotationX();
        // The Y angle is offset by 180 degrees before being used as each plane's Y rotation.
        double pitch = quaternion.getRotationY() + 180;
        double yaw = quaternion.getRotationZ();

        if (home != null && homeVisible) {
            final boolean isLookingAtObject = isLookingAtObject(home);

            home.setRotation(roll, pitch, yaw);

            // On the first frame of a gaze the plane turns red and the time is stamped. On a later
            // frame more than 1500 ms after that, it turns white and onHome() fires once. For
            // example, a gaze that starts at 10000 ms fires on the first frame after 11500 ms.
            if (isLookingAtObject) {
                if (!isHome) {
                    home.setColor(Color.RED);

                    isHome = true;
                    homeMs = System.currentTimeMillis();
                } else {
                    if (!homeDone && System.currentTimeMillis() > homeMs + 1500) {
                        home.setColor(Color.WHITE);

                        // If the context does not implement VRListener, homeDone stays false, so
                        // the plane is turned white again on each later frame of the gaze.
                        if (this.mContext instanceof VRListener) {
                            homeDone = true;
                            ((VRListener) this.mContext).onHome();
                        }
                    }
                }
            } else {
                // Looking away resets all dwell state, so the next gaze starts a fresh 1500 ms
                // wait.
                home.setColor(Color.WHITE);
                isHome = false;
                homeDone = false;
                homeMs = 0;
            }
        }

        // The same dwell logic as home, with onPrev() as the callback.
        if (prev != null && prevVisible) {
            final boolean isLookingAtObject = isLookingAtObject(prev);

            if (isLookingAtObject) {
                if (!isPrev) {
                    prev.setColor(Color.RED);

                    isPrev = true;
                    prevMs = System.currentTimeMillis();
                } else {
                    if (!prevDone && System.currentTimeMillis() > prevMs + 1500) {
                        prev.setColor(Color.WHITE);

                        if (this.mContext instanceof VRListener) {
                            prevDone = true;
                            ((VRListener) this.mContext).onPrev();
                        }
                    }
                }
            } else {
                prev.setColor(Color.WHITE);
                isPrev = false;
                prevDone = false;
                prevMs = 0;
            }

            prev.setRotation(roll, pitch, yaw);
        }

        // The same dwell logic as home, with onNext() as the callback.
        if (next != null && nextVisible) {
            final boolean isLookingAtObject = isLookingAtObject(next);

            if (isLookingAtObject) {
                if (!isNext) {
                    next.setColor(Color.RED);

                    isNext = true;
                    nextMs = System.currentTimeMillis();
                } else {
                    if (!nextDone && System.currentTimeMillis() > nextMs + 1500) {
                        next.setColor(Color.WHITE);

                        if (this.mContext instanceof VRListener) {
                            nextDone = true;
                            ((VRListener) this.mContext).onNext();
                        }
                    }
                }
            } else {
                next.setColor(Color.WHITE);
                isNext = false;
                nextDone = false;
                nextMs = 0;
            }

            next.setRotation(roll, pitch, yaw);
        }

        // The flag is cleared before the rebuild. A setter call made while initScene() runs sets
        // it again and triggers one more rebuild on the next frame.
        if (shouldUpdate) {
            shouldUpdate = false;
            initScene();
        }
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset,
                                 int yPixelOffset) {

    }

    @Override
    public void onRenderSurfaceDestroyed(SurfaceTexture surfaceTexture) {
        // The texture is marked for recycling before super tears down the surface.
        if (texture != null) {
            texture.shouldRecycle(true);
        }

        super.onRenderSurfaceDestroyed(surfaceTexture);

        try {
            // The renderer's own copies are released only after super has handled the surface.
            // Exceptions are logged so teardown does not throw.
            if (tempBitmaps != null) {
                for (Bitmap b : tempBitmaps) {
                    if (b != null) {
                        b.recycle();
                    }
                }
            }

            if (tempBitmap != null) {
                tempBitmap.recycle();
                tempBitmap = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Exceptions from the base renderer are logged instead of propagated.
     */
    @Override
    public void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        try {
            super.onRenderSurfaceSizeChanged(gl, width, height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        try {
            super.onSurfaceChanged(width, height);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {

    }

    /**
     * Recycles the previous bitmap, so callers must not use it after replacing it. The scene shows
     * its own copy, so the displayed image stays until the rebuild in onFrame().
     */
    public void setBitmap(Bitmap bitmap) {
        if (this.bitmap != null) {
            this.bitmap.recycle();
        }

        this.bitmap = bitmap;
        shouldUpdate = true;
    }

    /**
     * Recycles every previous face bitmap. The new array is copied into tempBitmaps at the next
     * rebuild in onFrame().
     */
    public void setBitmaps(Bitmap[] bitmaps) {
        if (this.bitmaps != null) {
            for (Bitmap b : this.bitmaps) {
                if (b != null) {
                    b.recycle();
                }
            }
        }

        this.bitmaps = bitmaps;
        shouldUpdate = true;
    }

    /**
     * Changes the scene only when the state actually changes, so repeated calls do not add the
     * plane twice. The home plane must already exist, so call this after initScene().
     */
    public void setHomeVisibility(boolean visibility) {
        if (homeVisible && !visibility) {
            getCurrentScene().removeChild(home);
            homeVisible = false;
        } else if (!homeVisible && visibility) {
            getCurrentScene().addChild(home);
            homeVisible = true;
        }
    }

    /**
     * Only stores the flag, so it takes effect at the next initScene(). This fits a call made
     * before the scene is built.
     */
    public void setHomeVisible(boolean homeVisible) {
        this.homeVisible = homeVisible;
    }

    public void setNextVisibility(boolean visibility) {
        if (nextVisible && !visibility) {
            getCurrentScene().removeChild(next);
            nextVisible = false;
        } else if (!nextVisible && visibility) {
            getCurrentScene().addChild(next);
            nextVisible = true;
        }
    }

    public void setNextVisible(boolean nextVisible) {
        this.nextVisible = nextVisible;
    }

    /**
     * Takes effect now on the current sphere and is kept for later rebuilds. A skybox scene is not
     * rotated by this.
     */
    public void setPose(double posePitch, double poseRoll) {
        this.posePitch = posePitch;
        this.poseRoll = poseRoll;

        if (sphere != null) {
            sphere.setRotation(-posePitch, 0, -poseRoll);
        }
    }

    public void setPrevVisibility(boolean visibility) {
        if (prevVisible && !visibility) {
            getCurrentScene().removeChild(prev);
            prevVisible = false;
        } else if (!prevVisible && visibility) {
            getCurrentScene().addChild(prev);
            prevVisible = true;
        }
    }

    public void setPrevVisible(boolean prevVisible) {
        this.prevVisible = prevVisible;
    }

    /**
     * Called from onFrame() once a gaze dwell completes.
     */
    public interface VRListener {
        void onPrev();

        void onNext();

        void onHome();
    }
}
