package com.alriza.viewport;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;

import standin.ContentServer;

import static com.alriza.viewport.Host.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PanoramaViewersTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static FragmentActivity host(PanoramaVrFragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void compatActivityTakesSixFaceFiles() throws Exception {
        ArrayList<Uri> faces = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            faces.add(Uri.fromFile(Host.jpeg(folder.getRoot(), i + ".jpg", 32 + i, 32, null)));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoramaVrCompatActivity.class)
                .setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, faces);
        final PanoramaVrCompatActivity activity = Robolectric.buildActivity(PanoramaVrCompatActivity.class, intent).setup().get();
        Host.idleUntil(() -> field(field(activity, "renderer"), "bitmaps") != null);

        Bitmap[] bitmaps = field(field(activity, "renderer"), "bitmaps");
        for (int i = 0; i < 6; i++) {
            assertEquals(32 + i, bitmaps[i].getWidth());
        }
    }

    @Test
    public void fragmentLimitsTheLongitudeToWhatTheImageCovers() throws Exception {
        File image = Host.jpeg(folder.getRoot(), "pano.jpg", 200, 50, Host.gpano("GPano:FullPanoWidthPixels=\"800\" "
                + "GPano:CroppedAreaImageWidthPixels=\"200\" GPano:CroppedAreaLeftPixels=\"100\" GPano:PoseRollDegrees=\"3\""));
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(image));
        final PanoramaVrFragment fragment = new PanoramaVrFragment.Builder().setUris(uris).setIsPanorama(true).build();
        host(fragment);
        Host.idleUntil(() -> field(field(fragment, "renderer"), "bitmap") != null);

        Object renderer = field(fragment, "renderer");
        assertEquals(45f, (float) field(renderer, "lonMin"), 0.001);
        assertEquals(135f, (float) field(renderer, "lonMax"), 0.001);
        assertEquals(3.0, (double) field(renderer, "poseRoll"), 0.001);
        assertTrue(field(renderer, "isPanorama"));
    }

    @Test
    public void fragmentTakesAContentId() throws Exception {
        ContentServer server = new ContentServer(0, Host.CONTENT).start();
        System.setProperty("viewport.base_url", "http://localhost:" + server.getPort() + "/");
        try {
            final PanoramaVrFragment fragment = PanoramaVrFragment.newInstance("sample", null, ViewportImageView.MODE_LOW, false, false, false, 60);
            host(fragment);
            Host.idleUntil(() -> field(field(fragment, "renderer"), "bitmaps") != null);

            Bitmap[] faces = field(field(fragment, "renderer"), "bitmaps");
            for (Bitmap face : faces) {
                assertEquals(64, face.getWidth());
            }
            assertEquals(60f, (float) field(field(fragment, "renderer"), "mCameraFovDegree"), 0.001);
        } finally {
            System.clearProperty("viewport.base_url");
            server.stop();
        }
    }

    @Test
    public void panoramaViewHandsTheDecodedImageToItsRenderer() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final PanoramaView view = new PanoramaView(activity);
        activity.setContentView(view);
        view.setUri(Uri.fromFile(Host.jpeg(folder.getRoot(), "pano.jpg", 100, 50, null)));
        Host.idleUntil(() -> field(field(view, "panoramaRenderer"), "bitmap") != null);

        assertEquals(100, ((Bitmap) field(field(view, "panoramaRenderer"), "bitmap")).getWidth());
        assertTrue(field(field(view, "panoramaRenderer"), "hasGyro"));
    }
}
