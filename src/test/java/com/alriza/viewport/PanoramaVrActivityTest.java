/*
 * Robolectric tests of PanoramaVrActivity in its flat and Cardboard modes. They cover an
 * XMP-tagged image giving the renderer its pose, the gyro button that toggles sensor listening,
 * six faces fetched by content id from a local ContentServer, and Cardboard navigation where the
 * head pose picks the image to show. Because no GL thread runs, gaze starts the VR renderer's
 * scene by hand once and then feeds head poses frame by frame until the activity's index and
 * isLoading fields settle. The three images are 200, 120 and 80 pixels wide, so the renderer's
 * bitmap width tells which one is shown.
 */
package com.alriza.viewport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.rajawali3d.materials.MaterialManager;
import org.rajawali3d.materials.textures.TextureManager;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import standin.ContentServer;

import static com.alriza.viewport.Host.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PanoramaVrActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static PanoramaVrActivity start(Intent intent) {
        return Robolectric.buildActivity(PanoramaVrActivity.class, intent).setup().get();
    }

    /**
     * Wraps each file as a file Uri, in argument order, since the order sets each image's index.
     */
    private static ArrayList<Uri> uris(File... files) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(Uri.fromFile(file));
        }
        return uris;
    }

    @Test
    public void imageWithXmpGivesTheRendererItsBitmapAndPoseAndGyroToggles() throws Exception {
        // The returned SensorManager is used below to see whether the renderer registered a sensor
        // listener.
        SensorManager sensors = Host.addGyro();
        File image = Host.jpeg(folder.getRoot(), "pano.jpg", 200, 100,
                Host.gpano("GPano:PosePitchDegrees=\"10\" GPano:PoseRollDegrees=\"-5\""));
        // An empty content id together with a Uri list makes the viewer load the local file.
        final PanoramaVrActivity activity = start(ViewportImageView.getViewerIntent(RuntimeEnvironment.getApplication(), "",
                uris(image), ViewportImageView.MODE_NONE, false, false));
        Host.idleUntil(() -> field(field(activity, "renderer"), "bitmap") != null);

        Object renderer = field(activity, "renderer");
        assertEquals(200, ((Bitmap) field(renderer, "bitmap")).getWidth());
        assertEquals(10.0, (double) field(renderer, "posePitch"), 0.001);
        assertEquals(-5.0, (double) field(renderer, "poseRoll"), 0.001);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        View gyro = activity.findViewById(R.id.viewer_gyro);
        assertEquals(View.VISIBLE, gyro.getVisibility());
        // The first click turns gyro on and adds a sensor listener, the second turns it off and
        // removes the listener again, so the button toggles both together.
        gyro.performClick();
        assertTrue(field(renderer, "hasGyro"));
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        gyro.performClick();
        assertFalse(field(renderer, "hasGyro"));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void contentIdLoadsTheSixFacesFromTheContentServer() throws Exception {
        ContentServer server = new ContentServer(0, Host.CONTENT).start();
        System.setProperty("viewport.base_url", "http://localhost:" + server.getPort() + "/");
        try {
            final PanoramaVrActivity activity = start(ViewportImageView.getViewerIntent(RuntimeEnvironment.getApplication(), "sample",
                    null, ViewportImageView.MODE_NONE, false, false));
            // Both conditions are needed: the faces can arrive before the spinner is hidden.
            Host.idleUntil(() -> field(field(activity, "renderer"), "bitmaps") != null
                    && activity.findViewById(R.id.progress).getVisibility() == View.GONE);

            Bitmap[] faces = field(field(activity, "renderer"), "bitmaps");
            // Exactly six faces, each 64 pixels wide as the content server sends them.
            assertEquals(6, faces.length);
            for (Bitmap face : faces) {
                assertEquals(64, face.getWidth());
            }
        } finally {
            System.clearProperty("viewport.base_url");
            server.stop();
        }
    }

    @Test
    public void cardboardButtonShowsTheCardboardViewWhereGazesNavigateAndCloseReturnsToTheFlatView() throws Exception {
        Host.addGyro();
        // ACTION_SEND here carries a list of three Uris rather than a single one.
        final PanoramaVrActivity activity = start(new Intent(RuntimeEnvironment.getApplication(), PanoramaVrActivity.class)
                .setAction(Intent.ACTION_SEND).putParcelableArrayListExtra(Intent.EXTRA_STREAM, threeImages()));
        Host.idleUntil(() -> field(activity, "isBitmapReady"));

        activity.findViewById(R.id.viewer_cardboard).performClick();
        GvrView gvrView = activity.findViewById(R.id.gvr_view);
        assertNotNull(gvrView);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // After the Cardboard click, the activity's renderer field holds a PanoramaVRRenderer.
        final PanoramaVRRenderer renderer = field(activity, "renderer");
        assertEquals(200, ((Bitmap) field(renderer, "bitmap")).getWidth());
        // Looking toward (2, -4, -2) moves to image 1, which is 120 wide. Looking toward (-2, -4,
        // -2) brings back image 0, which is 200 wide.
        gaze(activity, renderer, lookingAt(2, -4, -2), 1);
        assertEquals(120, ((Bitmap) field(renderer, "bitmap")).getWidth());
        gaze(activity, renderer, lookingAt(-2, -4, -2), 0);
        assertEquals(200, ((Bitmap) field(renderer, "bitmap")).getWidth());

        // The Close button is the GvrView's first child.
        Button close = (Button) ((ViewGroup) gvrView).getChildAt(0);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        // The main looper is drained so the return to the flat view has run before it is checked.
        shadowOf(activity.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.surface_container));
        // Back in the flat view, the renderer is a PanoramaRenderer again.
        assertTrue(field(activity, "renderer") instanceof PanoramaRenderer);
    }

    @Test
    public void gazeOnNextLoadsTheNextImageAndHomeTheFirst() throws Exception {
        Host.addGyro();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoramaVrActivity.class)
                .setAction(Intent.ACTION_SEND).putParcelableArrayListExtra(Intent.EXTRA_STREAM, threeImages())
                .putExtra(PanoramaVrActivity.EXTRA_CARDBOARD_MODE, true);
        final PanoramaVrActivity activity = start(intent);
        final PanoramaVRRenderer renderer = field(activity, "renderer");
        // Waits for the first image to finish loading before any gaze.
        Host.idleUntil(() -> !(boolean) field(activity, "isLoading"));
        assertEquals(200, ((Bitmap) field(renderer, "bitmap")).getWidth());

        gaze(activity, renderer, lookingAt(2, -4, -2), 1);
        assertEquals(120, ((Bitmap) field(renderer, "bitmap")).getWidth());
        // prevVisible is set while away from the first image and cleared on returning to it.
        assertTrue(field(renderer, "prevVisible"));

        // Looking toward (0, -4, -2) returns to image 0, which is 200 wide.
        gaze(activity, renderer, lookingAt(0, -4, -2), 0);
        assertEquals(200, ((Bitmap) field(renderer, "bitmap")).getWidth());
        assertFalse(field(renderer, "prevVisible"));
    }

    private ArrayList<Uri> threeImages() throws Exception {
        // Widths 200, 120 and 80 identify images 0, 1 and 2.
        return uris(Host.jpeg(folder.getRoot(), "a.jpg", 200, 100, null),
                Host.jpeg(folder.getRoot(), "b.jpg", 120, 60, null), Host.jpeg(folder.getRoot(), "c.jpg", 80, 40, null));
    }

    /**
     * Holds the gaze until the image at index has loaded. Robolectric has no GL thread: the
     * surface's start is played here the first time, then head poses come as frames.
     */
    private static void gaze(final PanoramaVrActivity activity, final PanoramaVRRenderer renderer,
                             final HeadTransform head, final int index) throws InterruptedException {
        // A null home field means initScene has not run yet. The renderer is registered with
        // Rajawali's texture and material managers before the scene is built, and only once per
        // renderer.
        if (field(renderer, "home") == null) {
            TextureManager.getInstance().registerRenderer(renderer);
            MaterialManager.getInstance().registerRenderer(renderer);
            renderer.initScene();
        }
        // Each poll feeds one frame with the same head pose. The wait ends only when the index has
        // changed and the new image is no longer loading.
        Host.idleUntil(() -> {
            renderer.onNewFrame(head);
            return (int) field(activity, "index") == index && !(boolean) field(activity, "isLoading");
        });
        assertEquals(index, (int) field(activity, "index"));
    }

    private static HeadTransform lookingAt(float x, float y, float z) {
        float[] headView = new float[16];
        // Eye at the origin, looking toward (x, y, z), with +y as up. The resulting view matrix
        // becomes the head pose.
        Matrix.setLookAtM(headView, 0, 0, 0, 0, x, y, z, 0, 1, 0);
        return new HeadTransform(headView);
    }
}
