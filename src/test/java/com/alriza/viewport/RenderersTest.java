/*
 * Robolectric tests of the renderers in isolation: how VideoRenderer shapes each video type,
 * PanoramaRenderer's drag, pinch, gyro, auto-pan and screenshot handling, and PanoramaVRRenderer
 * swapping its sphere. With no GL surface, tests that build materials or scenes register the
 * renderer with TextureManager and MaterialManager by hand first. Private methods and fields are
 * reached through ReflectionHelpers and Host.field. Worked numbers in the assertions pin down the
 * limits and per-step rates each renderer applies.
 */
package com.alriza.viewport;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.vr.sdk.base.HeadTransform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.Object3D;
import org.rajawali3d.materials.MaterialManager;
import org.rajawali3d.materials.shaders.AShader;
import org.rajawali3d.materials.textures.StreamingTexture;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.primitives.HalfSphere;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.primitives.Sphere;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static com.alriza.viewport.Host.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderersTest {
    private Activity activity;
    private View touch;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain view that each PanoramaRenderer is given. drag dispatches its touch events to
        // it.
        touch = new View(activity);
    }

    private static StreamingTexture texture() {
        // A fresh texture for each call, because the 180-degree types set repeat and offset on the
        // texture passed in.
        return new StreamingTexture("video", (StreamingTexture.ISurfaceListener) null);
    }

    @Test
    public void eachVideoTypeGetsItsShapeAndStereoHalf() {
        // Robolectric has no GL thread: the renderer is registered as its surface would do it.
        VideoRenderer renderer = new VideoRenderer(activity, touch, null, false, 0);
        TextureManager.getInstance().registerRenderer(renderer);
        MaterialManager.getInstance().registerRenderer(renderer);

        // No video type gives a flat Plane. Mono 360 gives a Sphere with no stereo plugin.
        assertTrue(VideoRenderer.createObject3DWithTexture(texture(), ViewportImageView.VIDEO_ID_NONE) instanceof Plane);
        Object3D mono360 = VideoRenderer.createObject3DWithTexture(texture(), ViewportImageView.VIDEO_ID_360);
        assertTrue(mono360 instanceof Sphere);
        assertNull(mono360.getMaterial().getPlugin(StereoPlugin.class));
        // The stereo 360 types differ only in the vertex shader: side-by-side halves x,
        // top-and-bottom halves y.
        assertTrue(stereoShader(VideoRenderer.createObject3DWithTexture(texture(), ViewportImageView.VIDEO_ID_360SBS)).contains(".x *= 0.5"));
        assertTrue(stereoShader(VideoRenderer.createObject3DWithTexture(texture(), ViewportImageView.VIDEO_ID_360TAB)).contains(".y *= 0.5"));

        StreamingTexture sideBySide = texture();
        Object3D sbs180 = VideoRenderer.createObject3DWithTexture(sideBySide, ViewportImageView.VIDEO_ID_180SBS);
        assertTrue(sbs180 instanceof HalfSphere);
        // For 180 side-by-side, the texture repeats twice across U with an offset of 0.5.
        // Top-and-bottom does the same on V.
        assertEquals(2f, sideBySide.getRepeatU(), 0);
        assertEquals(0.5f, sideBySide.getOffsetU(), 0);
        StreamingTexture topBottom = texture();
        VideoRenderer.createObject3DWithTexture(topBottom, ViewportImageView.VIDEO_ID_180TAB);
        assertEquals(2f, topBottom.getRepeatV(), 0);
        assertEquals(0.5f, topBottom.getOffsetV(), 0);
    }

    private static String stereoShader(Object3D object) {
        // Giving the shader a StringBuilder and running main writes its GLSL source as text, which
        // the test then searches.
        AShader shader = (AShader) ((StereoPlugin) object.getMaterial().getPlugin(StereoPlugin.class)).getVertexShaderFragment();
        StringBuilder code = new StringBuilder();
        shader.setStringBuilder(code);
        shader.main();
        return code.toString();
    }

    @Test
    public void dragStaysInTheLongitudeLimitsAndPinchInTheFieldOfViewLimits() {
        PanoramaRenderer renderer = new PanoramaRenderer(activity, touch, 1024, false);
        // Longitude is held between 30 and 150.
        renderer.setLonLimit(30, 150);

        drag(-200, 0);
        // A 200-pixel drag to the left pushes longitude past the upper limit, so it is held at
        // 150.
        assertEquals(150f, (float) field(renderer, "lon"), 0.001);
        drag(300, 0);
        // A drag right lowers longitude by 0.045 per pixel: 150 - 0.045 * 300 = 136.5.
        assertEquals(150f - 0.045f * 300, (float) field(renderer, "lon"), 0.001);
        drag(5000, 0);
        // A further 5000-pixel drag would give 136.5 - 225, so longitude is held at the lower
        // limit of 30.
        assertEquals(30f, (float) field(renderer, "lon"), 0.001);
        drag(0, 4000);
        // A long drag down stops latitude at 85.
        assertEquals(85f, (float) field(renderer, "lat"), 0.001);

        for (int i = 0; i < 30; i++) {
            ReflectionHelpers.callInstanceMethod(renderer, "scale", ClassParameter.from(float.class, 0.5f));
        }
        // Thirty pinch-outs stop the field of view at 120, with scale at 1.6. Sixty pinch-ins stop
        // it at 30.
        assertEquals(120f, renderer.getFov(), 0.001);
        assertEquals(1.6f, (float) field(renderer, "scale"), 0.001);
        for (int i = 0; i < 60; i++) {
            ReflectionHelpers.callInstanceMethod(renderer, "scale", ClassParameter.from(float.class, 2f));
        }
        assertEquals(30f, renderer.getFov(), 0.001);
    }

    /**
     * A one-finger drag on the renderer's view, right and down by the given pixels.
     */
    private void drag(int right, int down) {
        // Down, move and up at the same offset, 10 ms apart, starting from (100, 100).
        long now = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 100 + right, 100 + down, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 100 + right, 100 + down, 0));
    }

    @Test
    public void gyroModeTurnsTheCameraTowardsTheHeadPose() {
        SensorManager sensors = Host.addGyro();
        // The last argument turns gyro mode on from the start.
        PanoramaRenderer renderer = new PanoramaRenderer(activity, touch, 1024, true);

        // Upright, turned a quarter towards east.
        HeadTrackerTest.read(sensors, 0.5f, 0.5f, 0.5f, 0.5f);
        Quaternion before = renderer.getCurrentCamera().getOrientation().clone();
        renderer.onRender(0, 0.016);
        Quaternion after = renderer.getCurrentCamera().getOrientation();
        assertFalse(before.equals(after, 1e-6));
        // After one onRender, the camera's yaw is -90 * 0.25 = -22.5 degrees, within half a
        // degree.
        assertEquals(-90 * 0.25, Math.toDegrees(after.getRotationY()), 0.5);

        // The surface goes, say behind another app, and a new one builds the scene again.
        renderer.onRenderSurfaceDestroyed(null);
        renderer.initScene();
        HeadTrackerTest.read(sensors, 0.5f, 0.5f, 0.5f, 0.5f);
        before = renderer.getCurrentCamera().getOrientation().clone();
        renderer.onRender(0, 0.016);
        // The rebuilt scene keeps following the gyro.
        assertFalse(before.equals(renderer.getCurrentCamera().getOrientation(), 1e-6));

        renderer.setGyroMode(false);
        // Turning gyro mode off resets the camera to the identity orientation.
        assertTrue(renderer.getCurrentCamera().getOrientation().equals(new Quaternion(), 1e-9));
    }

    @Test
    public void aNewCardboardImageReplacesTheSphere() {
        // A tiny 8x4 bitmap is enough to build the sphere.
        PanoramaVRRenderer renderer = new PanoramaVRRenderer(activity, Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), 64);
        TextureManager.getInstance().registerRenderer(renderer);
        MaterialManager.getInstance().registerRenderer(renderer);
        renderer.initScene();

        float[] ahead = new float[16];
        Matrix.setIdentityM(ahead, 0);
        // Two image changes, each followed by one frame.
        for (int i = 0; i < 2; i++) {
            renderer.setBitmap(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888));
            renderer.onNewFrame(new HeadTransform(ahead));
        }
        // The scene's changes are queued for its next frame, which Robolectric doesn't draw.
        ReflectionHelpers.callInstanceMethod(renderer.getCurrentScene(), "performFrameTasks");
        // The queued tasks are run by hand. One child shows each new image replaced the sphere
        // rather than adding a second.
        assertEquals(1, renderer.getCurrentScene().getNumChildren());
    }

    @Test
    public void autoPanBouncesBetweenTheLongitudeLimits() {
        PanoramaRenderer renderer = new PanoramaRenderer(activity, touch, 1024, false);
        renderer.setAutoPan(true);
        // A range only 0.25 wide, so the bounce shows within a few frames. isBitmapReady is set
        // directly because the renderer does not pan until an image is ready.
        renderer.setLonLimit(100, 100.25f);
        ReflectionHelpers.setField(renderer, "isBitmapReady", true);
        ReflectionHelpers.setField(renderer, "lon", 100f);

        renderer.onRender(0, 0.016);
        // Each frame steps 0.1: 100 to 100.1, then 100.2. The next step, to 100.3, is held at
        // 100.25 and sets reverse, and the frame after moves back to 100.15.
        assertEquals(100.1f, (float) field(renderer, "lon"), 0.001);
        renderer.onRender(0, 0.016);
        renderer.onRender(0, 0.016);
        assertEquals(100.25f, (float) field(renderer, "lon"), 0.001);
        assertTrue(field(renderer, "reverse"));
        renderer.onRender(0, 0.016);
        assertEquals(100.15f, (float) field(renderer, "lon"), 0.001);
    }

    @Test
    public void screenshotTurnsGlRowsAndChannelsIntoABitmap() {
        PanoramaRenderer renderer = new PanoramaRenderer(activity, touch, 1024, false);
        // GL rows come bottom first, each pixel's bytes R, G, B, A read as a little-endian int.
        int red = 0xFF0000FF;
        int blue = 0xFFFF0000;
        // One pixel wide and two tall. GL row 0 is the bottom row, so it lands at the bottom of
        // the bitmap: blue ends up at (0, 0) and red at (0, 1).
        ReflectionHelpers.callInstanceMethod(renderer, "saveBitmap", ClassParameter.from(int[].class, new int[]{red, blue}),
                ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 2));

        Bitmap screenshot = field(renderer, "lastScreenshot");
        assertNotNull(screenshot);
        assertEquals(Color.BLUE, screenshot.getPixel(0, 0));
        assertEquals(Color.RED, screenshot.getPixel(0, 1));
    }
}
