package com.alriza.viewport;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    private static Intent viewerIntent(String file, boolean isRepeat, boolean isCardboardMode) {
        return ViewportImageView.getVideoViewerIntent(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File(Host.CONTENT, file).getAbsoluteFile()), ViewportImageView.VIDEO_TYPE_360, isRepeat, false, isCardboardMode);
    }

    @Test
    public void repeatFlagSetsTheLoop() throws Exception {
        final Activity flat = Robolectric.buildActivity(VideoActivity.class, viewerIntent("video/sample.mp4", true, false)).setup().get();
        SimpleExoPlayer player = ReflectionHelpers.getField(flat, "mediaPlayer");
        assertEquals(Player.REPEAT_MODE_ALL, player.getRepeatMode());

        final Activity cardboard = Robolectric.buildActivity(VideoVrActivity.class, viewerIntent("video/sample.mp4", false, true)).setup().get();
        SimpleExoPlayer vrPlayer = ReflectionHelpers.getField(cardboard, "mediaPlayer");
        assertEquals(Player.REPEAT_MODE_OFF, vrPlayer.getRepeatMode());
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return cardboard.isFinishing();
            }
        });
        System.out.println("state " + vrPlayer.getPlaybackState() + " finishing " + cardboard.isFinishing());
        assertTrue(cardboard.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cardboard).getResultCode());
    }

    @Test
    public void mpdPlaysAsDash() throws Exception {
        final Activity activity = Robolectric.buildActivity(VideoActivity.class, viewerIntent("video/dash/sample.mpd", false, false)).setup().get();
        final SimpleExoPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return player.getCurrentManifest() != null;
            }
        });
        assertTrue(player.getCurrentManifest() instanceof DashManifest);
    }
}
