/*
 * Robolectric tests for the network stream screen reached through drawer item 1, with a
 * ContentServer over Host.CONTENT for real playback. URLs go in through the stream_url field and
 * the stream_submit button. An accepted URL opens a VideoVrFragment tagged player and is saved,
 * newest first, to the stream-history preference as a Gson JSON list. In the history dialog,
 * picking a row fills the URL field and a row's delete button rewrites the preference at once.
 * Tests seed that preference before launch to control what the dialog shows.
 */
package com.evtara.virtualreality.vrvideo;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.alriza.viewport.Host;
import com.alriza.viewport.VideoVrFragment;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkStreamTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ContentServer server;
    private SharedPreferences prefs;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppStart.reset();
        server = new ContentServer(0, Host.CONTENT).start();
        // These are the same default preferences the app reads, so seeding them here before launch
        // controls what the history dialog shows.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void openStreamScreen() throws Exception {
        // Launches over the empty temporary folder, waiting for zero videos, then drawer item 1
        // opens the stream screen.
        activity = AppStart.launchList(folder.getRoot(), 0);
        ((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, 1, 1);
        shadowOf(activity.getMainLooper()).idle();
    }

    private void submit(String url) {
        ((EditText) activity.findViewById(R.id.stream_url)).setText(url);
        activity.findViewById(R.id.stream_submit).performClick();
        // Idling runs the fragment change or toast the click posted before the test checks it.
        shadowOf(activity.getMainLooper()).idle();
    }

    private String url(String path) {
        return "http://localhost:" + server.getPort() + "/" + path;
    }

    @Test
    public void emptyAndUnsupportedUrlsAreRefused() throws Exception {
        openStreamScreen();

        // An empty URL and one ending in .avi are both refused with toasts, the second naming the
        // rejected extension, and the stream screen stays shown.
        submit("");
        assertEquals("Please enter a stream URL", ShadowToast.getTextOfLatestToast());
        submit("http://localhost/clip.avi");
        assertEquals("Only .mp4 and .mpd streams can be played, not: avi", ShadowToast.getTextOfLatestToast());
        assertTrue(AppStart.shown(activity) instanceof NetworkStreamFragment);
    }

    @Test
    public void mp4AndMpdStreamsPlayAndTheHistoryKeepsTheNewestFirst() throws Exception {
        openStreamScreen();

        submit(url("video/sample.mp4"));
        VideoVrFragment player = (VideoVrFragment) activity.getSupportFragmentManager().findFragmentByTag("player");
        // An .mp4 URL reaches the player unchanged.
        assertEquals(url("video/sample.mp4"), player.getUri().toString());
        // Back pops the player and returns to the stream screen.
        activity.onBackPressed();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(AppStart.shown(activity) instanceof NetworkStreamFragment);

        submit(url("video/dash/sample.mpd"));
        player = (VideoVrFragment) activity.getSupportFragmentManager().findFragmentByTag("player");
        // The player's private exoPlayer field is read so the test can wait until the DASH
        // manifest has been loaded from the server.
        final SimpleExoPlayer exoPlayer = ReflectionHelpers.getField(player, "exoPlayer");
        Host.idleUntil(() -> exoPlayer.getCurrentManifest() != null);
        assertTrue(exoPlayer.getCurrentManifest() instanceof DashManifest);
        // The history lists the mpd URL before the mp4 one, since the newer submission comes
        // first.
        assertEquals(new Gson().toJson(Arrays.asList(url("video/dash/sample.mpd"), url("video/sample.mp4"))),
                prefs.getString("stream-history", null));
    }

    @Test
    public void historyPickFillsTheUrlAndDeleteSavesAtOnce() throws Exception {
        // commit writes the seed synchronously, before the activity launches and reads it.
        prefs.edit().putString("stream-history", new Gson().toJson(Arrays.asList("http://a/1.mp4", "http://b/2.mpd"))).commit();
        openStreamScreen();

        activity.findViewById(R.id.stream_history_btn).performClick();
        shadowOf(activity.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView history = dialog.findViewById(R.id.history_list);
        // Picking row 1 fills in its URL and dismisses the dialog.
        history.performItemClick(history.getChildAt(1), 1, 1);
        assertEquals("http://b/2.mpd", ((EditText) activity.findViewById(R.id.stream_url)).getText().toString());
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.stream_history_btn).performClick();
        shadowOf(activity.getMainLooper()).idle();
        history = ShadowDialog.getLatestDialog().findViewById(R.id.history_list);
        // Deleting row 0 rewrites the preference at once, leaving one URL and one adapter row.
        history.getChildAt(0).findViewById(R.id.delete_url).performClick();
        assertEquals(new Gson().toJson(Arrays.asList("http://b/2.mpd")), prefs.getString("stream-history", null));
        assertEquals(1, history.getAdapter().getCount());
    }

    @Test
    public void deleteOnARecycledRowRemovesThatRowsUrl() throws Exception {
        List<String> urls = new ArrayList<>();
        // Forty entries are more than the list can show at once, so scrolling reuses row views.
        for (int i = 0; i < 40; i++) {
            urls.add("http://host/video" + i + ".mp4");
        }
        prefs.edit().putString("stream-history", new Gson().toJson(urls)).commit();
        openStreamScreen();
        activity.findViewById(R.id.stream_history_btn).performClick();
        shadowOf(activity.getMainLooper()).idle();
        final ListView history = ShadowDialog.getLatestDialog().findViewById(R.id.history_list);

        // After scrolling to 13, child 0 is a reused view now bound to position 13; its delete
        // must remove entry 13, the URL it currently shows.
        history.setSelection(13);
        Host.idleUntil(() -> history.getFirstVisiblePosition() == 13);
        View row = history.getChildAt(0);
        assertEquals("http://host/video13.mp4", ((TextView) row.findViewById(R.id.urlview)).getText().toString());
        row.findViewById(R.id.delete_url).performClick();
        // The same removal is made in the expected list so the two JSON strings can be compared.
        urls.remove(13);
        assertEquals(new Gson().toJson(urls), prefs.getString("stream-history", null));
    }
}
