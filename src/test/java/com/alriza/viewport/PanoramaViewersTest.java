/*
 * Robolectric tests that drive the panorama viewers: both viewer activities, PanoramaVrFragment
 * inside a ListeningHost, and PanoramaView. They feed them JPEGs written to a temporary folder, a
 * local ContentServer or a bare ServerSocket, then read the renderer's private fields through
 * Host.field. Each test builds its screen, waits on a loading signal with Host.idleUntil, and
 * checks bitmap widths that were picked per image, so each face or image can be told apart by
 * width alone. Tests that use a server set the viewport.base_url system property and clear it and
 * stop the server in finally, so no later test reaches a dead port.
 */
package com.alriza.viewport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.ContentServer;

import static com.alriza.viewport.Host.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PanoramaViewersTest {
    /**
     * Each test gets a fresh folder, so file names such as "0.jpg" are reused across tests without
     * clashing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A host that hears the fragment's errors, as a ViewerListener.
     */
    public static class ListeningHost extends FragmentActivity implements ViewerListener {
        /**
         * Counts onError calls. The content test polls it above zero and then asserts exactly 1,
         * so a second report of the same failure fails the test.
         */
        int errors;

        @Override
        public void onCardboardClick() {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public void onError(Throwable error) {
            errors++;
        }
    }

    /**
     * setup() takes the activity through create, start and resume. commitNow adds the fragment at
     * once rather than on a later looper pass, so its views and renderer exist when this returns.
     * The activity is returned so the caller can read its error count.
     */
    private static ListeningHost host(PanoramaVrFragment fragment) {
        ListeningHost activity = Robolectric.buildActivity(ListeningHost.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }

    @Test
    public void compatActivityTakesSixFaceFiles() throws Exception {
        // Face i is written 32 + i pixels wide (32 to 37), so the assertion below shows each file
        // landed at its own index.
        ArrayList<Uri> faces = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            faces.add(Uri.fromFile(Host.jpeg(folder.getRoot(), i + ".jpg", 32 + i, 32, null)));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PanoramaVrCompatActivity.class)
                .setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, faces);
        final PanoramaVrCompatActivity activity = Robolectric.buildActivity(PanoramaVrCompatActivity.class, intent).setup().get();
        // The renderer's bitmaps array stays null until all faces are decoded and handed over, so
        // a non-null value is the signal that loading finished.
        Host.idleUntil(() -> field(field(activity, "renderer"), "bitmaps") != null);

        // Two field reads, first the activity's renderer and then that renderer's face array.
        Bitmap[] bitmaps = field(field(activity, "renderer"), "bitmaps");
        for (int i = 0; i < 6; i++) {
            assertEquals(32 + i, bitmaps[i].getWidth());
        }
    }

    /**
     * Each shared-content test runs the same body over both classes and passes the class name as
     * the assertion message, so a failure names the activity.
     */
    private static final Class<?>[] ACTIVITIES = {PanoramaVrActivity.class, PanoramaVrCompatActivity.class};

    private static Activity start(Class<?> activity, Intent intent) {
        // setClass replaces the intent's component, so one intent shape can target each class in
        // the loop. asSubclass fails fast if a listed class is not an Activity.
        return Robolectric.buildActivity(activity.asSubclass(Activity.class), intent.setClass(RuntimeEnvironment.getApplication(), activity)).setup().get();
    }

    private static Bitmap[] faces(Activity activity) {
        // The renderer's six-face array, null until every face is ready.
        return field(field(activity, "renderer"), "bitmaps");
    }

    @Test
    public void bothActivitiesShowASingleImageSharedInTheStreamExtra() throws Exception {
        // One 200x100 image sent with ACTION_SEND and a single Uri, not a list, so it takes the
        // single-image path and its width of 200 shows up on the renderer's bitmap field.
        Uri image = Uri.fromFile(Host.jpeg(folder.getRoot(), "pano.jpg", 200, 100, null));
        for (Class<?> type : ACTIVITIES) {
            final Activity activity = start(type, new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image));
            Host.idleUntil(() -> field(activity, "isBitmapReady"));
            assertEquals(type.getName(), 200, ((Bitmap) field(field(activity, "renderer"), "bitmap")).getWidth());
        }
    }

    @Test
    public void bothActivitiesTakeTheFirstSixOfMoreSharedImages() throws Exception {
        ArrayList<Uri> images = new ArrayList<>();
        // Seven images, 32 to 38 wide. Only six faces fit, so the last face, index 5, must be 37
        // wide, and the 38-wide seventh must be dropped without a crash.
        for (int i = 0; i < 7; i++) {
            images.add(Uri.fromFile(Host.jpeg(folder.getRoot(), i + ".jpg", 32 + i, 32, null)));
        }
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Background decode threads throw outside the test thread, so their errors are collected
        // through the default handler. The finally block puts the earlier handler back.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            for (Class<?> type : ACTIVITIES) {
                final Activity activity = start(type, new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));
                Host.idleUntil(() -> faces(activity) != null);
                // Gives any still-running background work time to throw before the crash list is
                // checked.
                Thread.sleep(200);
                // Comparing with an empty list rather than asserting isEmpty makes a failure print
                // the collected throwables.
                assertEquals(type.getName(), new ArrayList<Throwable>(), crashes);
                assertEquals(37, faces(activity)[5].getWidth());
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void bothActivitiesShowContentWithAFaceMissingAndCloseWhenTheContentCantBeHad() throws Exception {
        // Builds a served copy of the sample content: its JSON is renamed to five.json, and only
        // five of the six face images are copied.
        File served = folder.newFolder("served");
        String json = new String(Files.readAllBytes(new File(Host.CONTENT, "sample.json").toPath()), StandardCharsets.UTF_8);
        // The pattern removes each whole line that mentions thumbnailBehind, along with its
        // newline, so the JSON no longer names that entry.
        Files.write(new File(served, "five.json").toPath(), json.replaceAll(".*thumbnailBehind.*\n", "").getBytes(StandardCharsets.UTF_8));
        File faces = new File(served, "sample/1024/1024");
        faces.mkdirs();
        for (String face : new String[]{"right", "left", "up", "down", "front"}) {
            Files.copy(new File(Host.CONTENT, "sample/1024/1024/" + face + ".png").toPath(), new File(faces, face + ".png").toPath());
        }
        // Port 0 lets the server pick a free port, which getPort then reads back for the base URL.
        ContentServer server = new ContentServer(0, served).start();
        System.setProperty("viewport.base_url", "http://localhost:" + server.getPort() + "/");
        try {
            for (Class<?> type : ACTIVITIES) {
                final Activity activity = start(type, ViewportImageView.getViewerIntent(RuntimeEnvironment.getApplication(), "five", null, ViewportImageView.MODE_NONE, false, false));
                // A hidden progress spinner is the sign that loading ended, with or without the
                // missing face.
                Host.idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);
                // The face at index 4 still arrives even though another face is missing from the
                // server.
                assertEquals(type.getName(), 64, faces(activity)[4].getWidth());

                // No "none" entry exists on the server, so the activity is expected to finish
                // itself instead of showing anything.
                final Activity missing = start(type, ViewportImageView.getViewerIntent(RuntimeEnvironment.getApplication(), "none", null, ViewportImageView.MODE_NONE, false, false));
                Host.idleUntil(missing::isFinishing);
                assertTrue(type.getName(), missing.isFinishing());
            }
        } finally {
            System.clearProperty("viewport.base_url");
            server.stop();
        }
    }

    @Test
    public void fragmentWaitsForEveryFaceOfASecondLoad() throws Exception {
        ArrayList<Uri> faces = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            faces.add(Uri.fromFile(Host.jpeg(folder.getRoot(), i + ".jpg", 32, 32, null)));
        }
        // First load: six local 32x32 faces. Keeping that array's reference lets the test check
        // identity later.
        final PanoramaVrFragment fragment = new PanoramaVrFragment.Builder().setUris(faces).build();
        host(fragment);
        Host.idleUntil(() -> field(field(fragment, "renderer"), "bitmaps") != null);
        final Bitmap[] first = field(field(fragment, "renderer"), "bitmaps");

        // The second face comes from a server that answers only when the test says so.
        try (ServerSocket slow = new ServerSocket(0)) {
            ArrayList<Uri> next = new ArrayList<>();
            next.add(Uri.fromFile(Host.jpeg(folder.getRoot(), "a.jpg", 40, 40, null)));
            next.add(Uri.parse("http://localhost:" + slow.getLocalPort() + "/b.jpg"));
            fragment.updateUris(next);
            // This reads the fragment's own array, not the renderer's. Slot 0 fills from the local
            // file while slot 1 is still pending.
            Host.idleUntil(() -> ((Bitmap[]) field(fragment, "bitmaps"))[0] != null);
            Thread.sleep(200);
            // Sleeping and then draining the main looper runs anything already posted. The
            // renderer must still hold the first array, which shows a partial second load is not
            // shown.
            shadowOf(fragment.getActivity().getMainLooper()).idle();
            assertSame(first, field(field(fragment, "renderer"), "bitmaps"));

            // A bare HTTP/1.0 status line with no headers, then the JPEG bytes. Closing the socket
            // marks the end of the body.
            try (Socket request = slow.accept(); OutputStream out = request.getOutputStream()) {
                out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.write(Files.readAllBytes(Host.jpeg(folder.getRoot(), "b.jpg", 41, 41, null).toPath()));
            }
            // Compared by identity, because the new array replaces the old one rather than
            // changing it in place.
            Host.idleUntil(() -> field(field(fragment, "renderer"), "bitmaps") != first);
            Bitmap[] shown = field(field(fragment, "renderer"), "bitmaps");
            // The widths 40 and 41 show each face came from its own source: one from the local
            // file, one from the socket.
            assertEquals(40, shown[0].getWidth());
            assertEquals(41, shown[1].getWidth());
        }
    }

    @Test
    public void fragmentLimitsTheLongitudeToWhatTheImageCovers() throws Exception {
        // The image is 200 of a full 800-pixel width and starts 100 pixels in. Over 360 degrees
        // that gives 360*100/800 = 45 to 360*(100+200)/800 = 135 degrees, which are the limits
        // asserted below, with roll 3 taken as is.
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
    public void fragmentTakesAContentIdAndTellsItsHostWhenTheContentCantBeHad() throws Exception {
        ContentServer server = new ContentServer(0, Host.CONTENT).start();
        System.setProperty("viewport.base_url", "http://localhost:" + server.getPort() + "/");
        try {
            // The last argument, 60, becomes the renderer's camera field of view, as asserted
            // below. The "sample" id is served from Host.CONTENT.
            final PanoramaVrFragment fragment = PanoramaVrFragment.newInstance("sample", null, ViewportImageView.MODE_LOW, false, false, false, 60);
            host(fragment);
            Host.idleUntil(() -> field(field(fragment, "renderer"), "bitmaps") != null);

            Bitmap[] faces = field(field(fragment, "renderer"), "bitmaps");
            for (Bitmap face : faces) {
                assertEquals(64, face.getWidth());
            }
            assertEquals(60f, (float) field(field(fragment, "renderer"), "mCameraFovDegree"), 0.001);

            // An id the service doesn't know: the host hears of it and the spinner goes.
            final ListeningHost host = host(PanoramaVrFragment.newInstance("none", null, ViewportImageView.MODE_NONE, false, false, false, 60));
            // The listener counts errors, and exactly one is expected once the wait ends.
            Host.idleUntil(() -> host.errors > 0);
            assertEquals(1, host.errors);
            assertEquals(View.GONE, host.findViewById(R.id.progress).getVisibility());
        } finally {
            System.clearProperty("viewport.base_url");
            server.stop();
        }
    }

    @Test
    public void panoramaViewHandsTheDecodedImageToItsRenderer() throws Exception {
        // PanoramaView is used on its own inside a plain FragmentActivity, with no viewer fragment
        // around it.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final PanoramaView view = new PanoramaView(activity);
        activity.setContentView(view);
        view.setUri(Uri.fromFile(Host.jpeg(folder.getRoot(), "pano.jpg", 100, 50, null)));
        Host.idleUntil(() -> field(field(view, "panoramaRenderer"), "bitmap") != null);

        assertEquals(100, ((Bitmap) field(field(view, "panoramaRenderer"), "bitmap")).getWidth());
        // The view's renderer has hasGyro set after the first image loads.
        assertTrue(field(field(view, "panoramaRenderer"), "hasGyro"));

        // Two images in quick succession, both decoded before the main thread gets to them.
        view.setUri(Uri.fromFile(Host.jpeg(folder.getRoot(), "first.jpg", 80, 40, null)));
        view.setUri(Uri.fromFile(Host.jpeg(folder.getRoot(), "second.jpg", 120, 60, null)));
        // Sleeping before draining the looper lets both decodes finish first, so both handoffs run
        // back to back in one drain. The later image must win, and its bitmap must still be
        // usable.
        Thread.sleep(1500);
        shadowOf(activity.getMainLooper()).idle();
        Bitmap shown = field(field(view, "panoramaRenderer"), "bitmap");
        assertFalse(shown.isRecycled());
        assertEquals(120, shown.getWidth());
    }
}
