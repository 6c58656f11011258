/*
 * Checks the image helpers against JPEGs built at run time in a temporary folder. The XMP test
 * decodes images in turn to show the static XmpHelper fields are reset on every call. The URL test
 * reads the same kind of image from a file URI and from a local content server. A last test runs
 * pure arithmetic on size modes and URI extensions.
 */
package com.alriza.viewport;

import android.graphics.Bitmap;
import android.net.Uri;

import com.alriza.viewport.imaging.XmpHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import standin.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The file URI goes through the content resolver branch of Utils.openStream.
     */
    private Bitmap decode(File file, int maxSize) throws Exception {
        return XmpHelper.handleSendImage(RuntimeEnvironment.getApplication(), Uri.fromFile(file), maxSize);
    }

    @Test
    public void xmpGivesTheCoveredLongitudesAndThePoseAndResetsForAnImageWithout() throws Exception {
        File attributes = Host.jpeg(folder.getRoot(), "a.jpg", 400, 100, Host.gpano("GPano:FullPanoWidthPixels=\"4000\" "
                + "GPano:CroppedAreaImageWidthPixels=\"2000\" GPano:CroppedAreaLeftPixels=\"500\" GPano:PosePitchDegrees=\"-12.5\""));
        // A 400x100 image with maxSize 100 gets sample sizes 1, 2 and then 4, where 400/4 = 100 is
        // no longer above 100, giving 100x25.
        Bitmap bitmap = decode(attributes, 100);
        assertEquals(100, bitmap.getWidth());
        assertEquals(25, bitmap.getHeight());
        // The fov is 360 * 2000 / 4000 = 180, and the offset is 360 * 500 / 4000 = 45.
        assertEquals(180f, XmpHelper.fov, 0.001);
        assertEquals(45f, XmpHelper.offsetFov, 0.001);
        assertEquals(-12.5f, XmpHelper.posePitch, 0.001);
        // No PoseRollDegrees attribute exists, so getProperty gives 0.
        assertEquals(0f, XmpHelper.poseRoll, 0.001);

        // The properties open with '>' to end the Description start tag and hold the values as
        // element text; the regex never parses XML, so only a number following each '>' matters.
        File elements = Host.jpeg(folder.getRoot(), "e.jpg", 40, 20, Host.gpano(">"
                + "<GPano:PoseRollDegrees>7</GPano:PoseRollDegrees><GPano:FullPanoWidthPixels>40</GPano:FullPanoWidthPixels"
                + "><GPano:CroppedAreaImageWidthPixels>40</GPano:CroppedAreaImageWidthPixels></rdf:Description"));
        decode(elements, 4096);
        // The full width 40 and cropped width 40 give 360 * 40 / 40 = 360.
        assertEquals(360f, XmpHelper.fov, 0.001);
        assertEquals(7f, XmpHelper.poseRoll, 0.001);
        // The pitch of -12.5 from the first image is gone, which shows the reset at the start of
        // handleSendImage.
        assertEquals(0f, XmpHelper.posePitch, 0.001);

        // Without an APP1 packet, getXmp finds no xmpmeta and every field keeps its reset 0.
        decode(Host.jpeg(folder.getRoot(), "plain.jpg", 40, 20, null), 4096);
        assertEquals(0f, XmpHelper.fov, 0.001);
        assertEquals(0f, XmpHelper.poseRoll, 0.001);

        File notAnImage = folder.newFile("text.jpg");
        Files.write(notAnImage.toPath(), "not an image".getBytes());
        // The bounds pass reports no size for text, so decodeSampled returns null instead of
        // decoding.
        assertNull(decode(notAnImage, 4096));
    }

    @Test
    public void bitmapFromUrlFitsTheSizeAndIsNullOnFailure() throws Exception {
        File face = Host.jpeg(folder.getRoot(), "face.jpg", 256, 128, null);
        // 256x128 into 64x64 takes sample size 4, since 256/2 = 128 is still above 64, giving
        // 64x32.
        Bitmap fromFile = Utils.getBitmapFromURL(Uri.fromFile(face).toString(), 64, 64);
        assertEquals(64, fromFile.getWidth());
        assertEquals(32, fromFile.getHeight());

        ContentServer server = new ContentServer(0, Host.CONTENT).start();
        try {
            String base = "http://localhost:" + server.getPort() + "/sample/";
            assertEquals(64, Utils.getBitmapFromURL(base + "1024/1024/up.png", 1024, 1024).getWidth());
            // An error status makes URL.openStream throw, and getBitmapFromURL catches it and
            // returns null.
            assertNull(Utils.getBitmapFromURL(base + "missing.png", 1024, 1024));
        } finally {
            server.stop();
        }
        assertNull(Utils.getBitmapFromURL("file:///no/such/face.jpg", 64, 64));
    }

    @Test
    public void sizeModeAndExtensionRules() {
        // MODE_NONE returns defaultSize as is, even 3000, and falls back to 1024 only for 0.
        assertEquals(1024, Utils.getMaxBitmapSize(null, ViewportImageView.MODE_NONE, 0));
        assertEquals(3000, Utils.getMaxBitmapSize(null, ViewportImageView.MODE_NONE, 3000));
        assertEquals(1024, Utils.getMaxBitmapSize(null, ViewportImageView.MODE_LOW, 0));
        // The medium mode gives min(2048, 4096) = 2048, and the high mode with 2048 gives
        // min(4096, 2048) = 2048.
        assertEquals(2048, Utils.getMaxBitmapSize(null, ViewportImageView.MODE_MEDIUM, 4096));
        assertEquals(4096, Utils.getMaxBitmapSize(null, ViewportImageView.MODE_HIGH, 0));
        assertEquals(2048, Utils.getMaxBitmapSize(null, ViewportImageView.MODE_HIGH, 2048));

        // The query's "a.b" is not in getPath, so the extension comes from "manifest.mpd".
        assertEquals("mpd", Utils.getExtension("http://host/live/manifest.mpd?token=a.b"));
        assertEquals("MP4", Utils.getExtension("file:///sdcard/Movies/Clip.MP4"));
        assertEquals("", Utils.getExtension("http://host.example/stream"));
        // The last dot comes before the last '/', so the final segment "stream" has no extension.
        assertEquals("", Utils.getExtension("http://host/a.b/stream"));
    }
}
