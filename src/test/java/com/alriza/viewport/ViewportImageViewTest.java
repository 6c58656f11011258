/*
 * Robolectric tests for ViewportImageView. Each test starts a ContentServer over Host.CONTENT and
 * points the view at it through the viewport.base_url system property. Loads are driven through
 * the view's Listener, which records each callback as a string in events, and a load counts as
 * done once two events are in. Clicks are checked by the Intent the activity was asked to start:
 * the panorama viewer with six face URIs, or the video viewer with extras built from XML
 * attributes. The static mapping between video type names and ids is checked in both directions.
 */
package com.alriza.viewport;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewportImageViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;
    private Activity activity;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and the real port is read back through getPort, so the base URL set
        // next names the port this server actually listens on.
        server = new ContentServer(0, Host.CONTENT).start();
        System.setProperty("viewport.base_url", "http://localhost:" + server.getPort() + "/");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Cleared before the server stops, undoing setUp in reverse so a later test never sees a
        // URL for a stopped server.
        System.clearProperty("viewport.base_url");
        server.stop();
    }

    /**
     * Builds a fresh view, records every listener callback into events and waits until two are in:
     * one start and one end, whether the load succeeds or not. Events accumulate across loads
     * within one test, so a second load on the same view must wait for four.
     */
    private ViewportImageView load(String viewportId) throws InterruptedException {
        ViewportImageView view = new ViewportImageView(activity);
        view.setListener(new ViewportImageView.Listener() {
            @Override
            public void onLoadStart() {
                events.add("start");
            }

            @Override
            public void onLoadEnd(boolean isSuccess) {
                events.add("end " + isSuccess);
            }
        });
        view.setViewportId(viewportId, true);
        Host.idleUntil(() -> events.size() == 2);
        return view;
    }

    @Test
    public void thumbnailLoadsAndAClickOpensTheViewerWithTheFaces() throws Exception {
        ViewportImageView view = load("sample");
        // Exactly one start and then a successful end; any extra callback would add a third entry
        // and break the string match.
        assertEquals("[start, end true]", events.toString());
        assertNotNull(view.getDrawable());

        view.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(PanoramaVrActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, viewer.getAction());
        // The first of the six faces is the right face at 1024 by 1024 under the viewport id,
        // built on the base URL set in setUp.
        ArrayList<Uri> faces = viewer.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(6, faces.size());
        assertEquals("http://localhost:" + server.getPort() + "/sample/1024/1024/right.png", faces.get(0).toString());
    }

    @Test
    public void unknownIdEndsTheLoadUnsuccessfully() throws Exception {
        // An id the server has no content for still ends the load, with false, so the two-event
        // wait in load returns.
        load("unknown");
        assertEquals("[start, end false]", events.toString());
    }

    @Test
    public void contentWithoutAThumbnailEndsTheLoadUnsuccessfullyAfterOneWithIt() throws Exception {
        String json = new String(Files.readAllBytes(new File(Host.CONTENT, "sample.json").toPath()), StandardCharsets.UTF_8);
        // Writes plain.json as sample.json minus each line mentioning thumbnailDefault, giving
        // content without a thumbnail.
        Files.write(folder.newFile("plain.json").toPath(), json.replaceAll(".*thumbnailDefault.*\\n", "").getBytes(StandardCharsets.UTF_8));
        // sample keeps its json and thumb.png in the new root, so the first load there still
        // succeeds.
        folder.newFolder("sample");
        Files.copy(new File(Host.CONTENT, "sample.json").toPath(), new File(folder.getRoot(), "sample.json").toPath());
        Files.copy(new File(Host.CONTENT, "sample/thumb.png").toPath(), new File(folder.getRoot(), "sample/thumb.png").toPath());
        // The server is restarted over the temporary folder, and the property is set again because
        // the new server gets its own port.
        server.stop();
        server = new ContentServer(0, folder.getRoot()).start();
        System.setProperty("viewport.base_url", "http://localhost:" + server.getPort() + "/");

        ViewportImageView view = load("sample");
        // Reuses the same view, so events grow to four: the earlier success, then the failed plain
        // load.
        view.setViewportId("plain", true);
        Host.idleUntil(() -> events.size() == 4);
        assertEquals("[start, end true, start, end false]", events.toString());
    }

    @Test
    public void videoTypeNamesAndIdsMapBothWays() {
        // Every id from 0 through 6 survives a round trip through its name.
        for (int id = 0; id <= 6; id++) {
            assertEquals(id, ViewportImageView.getVideoTypeId(ViewportImageView.getVideoTypeName(id)));
        }
        // An upper-case name still maps to its id, so the lookup ignores case.
        assertEquals(ViewportImageView.VIDEO_ID_180TAB, ViewportImageView.getVideoTypeId("VR180TAB"));
        // An unknown name, null and an out-of-range id all fall back to the none values instead of
        // throwing.
        assertEquals(ViewportImageView.VIDEO_ID_NONE, ViewportImageView.getVideoTypeId("vr720"));
        assertEquals(ViewportImageView.VIDEO_ID_NONE, ViewportImageView.getVideoTypeId(null));
        assertEquals(ViewportImageView.VIDEO_TYPE_NONE, ViewportImageView.getVideoTypeName(9));
    }

    @Test
    public void attributesChooseTheVideoViewer() {
        // video_mode 5 selects the 180 side-by-side type, which the click passes on as the
        // extra_type string vr180sbs.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.video_uri, "file:///sdcard/clip.mp4")
                .addAttribute(R.attr.video_mode, "5")
                .addAttribute(R.attr.is_repeat, "true")
                .addAttribute(R.attr.is_gyro_enabled, "true")
                .build();
        ViewportImageView view = new ViewportImageView(activity, attributes);
        assertEquals(ViewportImageView.VIDEO_TYPE_180SBS, view.getVideoType());

        view.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals("file:///sdcard/clip.mp4", viewer.getDataString());
        assertEquals("vr180sbs", viewer.getStringExtra("extra_type"));
        assertEquals(true, viewer.getBooleanExtra("extra_is_repeat", false));
        assertEquals(true, viewer.getBooleanExtra("extra_gyro_enabled", false));
        // No attribute sets cardboard mode; reading with a default of true and getting false shows
        // the extra was written as false, not left out.
        assertEquals(false, viewer.getBooleanExtra("extra_cardboard_mode", true));
    }
}
