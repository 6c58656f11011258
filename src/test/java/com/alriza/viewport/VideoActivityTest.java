/*
 * Robolectric tests of the video viewers, VideoActivity, VideoVrActivity and VideoVrFragment,
 * using the sample files under Host.CONTENT. They check that the repeat flag sets the player's
 * repeat mode, that a .mpd plays as DASH while an .mp4 has no manifest, and that a new intent
 * replaces the player and its mode. They also check that Cardboard mode shows a GvrView whose
 * click pauses and resumes, and that finishing or going back sets an OK result with the player's
 * state or position. The player is read from each activity's mediaPlayer field.
 */
package com.alriza.viewport;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.vr.sdk.base.GvrView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /**
     * Each intent uses the 360 video type and the file's absolute Uri. Only the repeat and
     * Cardboard flags change between tests.
     */
    private static Intent viewerIntent(String file, boolean isRepeat, boolean isCardboardMode) {
        return ViewportImageView.getVideoViewerIntent(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File(Host.CONTENT, file).getAbsoluteFile()), ViewportImageView.VIDEO_TYPE_360, isRepeat, false, isCardboardMode);
    }

    @Test
    public void repeatFlagSetsTheLoop() throws Exception {
        // With repeat on, the player loops every item.
        final Activity flat = Robolectric.buildActivity(VideoActivity.class, viewerIntent("video/sample.mp4", true, false)).setup().get();
        SimpleExoPlayer player = ReflectionHelpers.getField(flat, "mediaPlayer");
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());

        final Activity cardboard = Robolectric.buildActivity(VideoVrActivity.class, viewerIntent("video/sample.mp4", false, true)).setup().get();
        SimpleExoPlayer vrPlayer = ReflectionHelpers.getField(cardboard, "mediaPlayer");
        assertEquals(Player.REPEAT_MODE_OFF, vrPlayer.getRepeatMode());
        assertTrue(((ViewGroup) cardboard.findViewById(android.R.id.content)).getChildAt(0) instanceof GvrView);
        // Without repeat, the sample plays to its end and the activity finishes by itself.
        Host.idleUntil(cardboard::isFinishing);
        assertTrue(cardboard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cardboard).getResultCode());
        // The result carries the ended state. A missing extra would read 0 and fail.
        assertEquals(Player.STATE_ENDED, shadowOf(cardboard).getResultIntent().getIntExtra(VideoVrActivity.EXTRA_PLAYER_STATE, 0));
    }

    @Test
    public void mpdPlaysAsDash() throws Exception {
        final Activity activity = Robolectric.buildActivity(VideoActivity.class, viewerIntent("video/dash/sample.mpd", false, false)).setup().get();
        final SimpleExoPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        // A DASH manifest is only present once the .mpd has been loaded.
        Host.idleUntil(() -> player.getCurrentManifest() != null);
        assertTrue(player.getCurrentManifest() instanceof DashManifest);

        Activity progressive = Robolectric.buildActivity(VideoActivity.class, viewerIntent("video/sample.mp4", false, false)).setup().get();
        SimpleExoPlayer progressivePlayer = ReflectionHelpers.getField(progressive, "mediaPlayer");
        // A progressive .mp4 never has a manifest, so waiting for ready before checking null
        // matters.
        Host.idleUntil(() -> progressivePlayer.getPlaybackState() == Player.STATE_READY);
        assertNull(progressivePlayer.getCurrentManifest());
    }

    @Test
    public void aNewIntentPlaysItsVideoInItsMode() throws Exception {
        // The controller is kept so a new intent can be delivered to the same activity.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, viewerIntent("video/sample.mp4", false, false)).setup();
        SimpleExoPlayer first = ReflectionHelpers.getField(controller.get(), "mediaPlayer");

        controller.newIntent(viewerIntent("video/dash/sample.mpd", true, true));
        final SimpleExoPlayer player = ReflectionHelpers.getField(controller.get(), "mediaPlayer");
        // The new intent gets a new player, the old one goes idle, and repeat and Cardboard mode
        // come from the new intent.
        assertNotSame(first, player);
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());
        assertTrue(((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0) instanceof GvrView);
        Host.idleUntil(() -> player.getCurrentManifest() != null);
        assertTrue(player.getCurrentManifest() instanceof DashManifest);
    }

    @Test
    public void fragmentFromNewInstanceShowsTheGivenMode() throws Exception {
        // The last argument becomes the renderer's renderMode.
        VideoVrFragment fragment = VideoVrFragment.newInstance(Uri.fromFile(new File(Host.CONTENT, "video/sample.mp4").getAbsoluteFile()), false, ViewportImageView.VIDEO_ID_180);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        VideoRenderer renderer = Host.field(fragment, "renderer");
        assertEquals(ViewportImageView.VIDEO_ID_180, (int) Host.field(renderer, "renderMode"));
    }

    @Test
    public void cardboardButtonShowsTheCardboardViewWhoseTriggerPausesAndResumesAndBackGivesTheResult() throws Exception {
        Host.addGyro();
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, viewerIntent("video/sample.mp4", false, false)).setup().get();

        activity.findViewById(R.id.viewer_cardboard).performClick();
        View gvrView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(gvrView instanceof GvrView);
        // Each click on the GvrView flips playback, whatever state it started in.
        boolean playing = activity.isPlaying();
        gvrView.performClick();
        assertEquals(!playing, activity.isPlaying());
        gvrView.performClick();
        assertEquals(playing, activity.isPlaying());

        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Back gives an OK result with the position. -1 is the default, so a missing extra is
        // caught, and 0 is expected because nothing played.
        assertEquals(0, shadowOf(activity).getResultIntent().getLongExtra(VideoActivity.EXTRA_PLAYER_POSITION, -1));
    }
}
