/*
 * Robolectric tests of the video player inside MainActivity. setUp puts one copy of the bundled
 * sample video into a temporary folder and commits the gyro and repeat preferences as true. It
 * then starts the activity and waits until the list holds that one video. play taps that row's
 * thumbnail and returns the fragment tagged "player", which each test then drives through mode
 * changes, back navigation, recreation, the Cardboard button, taps and a failing file.
 */
package com.evtara.virtualreality.vrvideo;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.alriza.viewport.Host;
import com.alriza.viewport.VideoRenderer;
import com.alriza.viewport.VideoVrActivity;
import com.alriza.viewport.VideoVrFragment;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerControlView;

import org.rajawali3d.materials.MaterialManager;
import org.rajawali3d.materials.textures.TextureManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppStart.reset();
        // AppStart.video sets up clip.mp4 in the temporary folder; the copy below then overwrites
        // its bytes with the real sample, and REPLACE_EXISTING keeps that copy from failing
        // because the file already exists.
        File video = AppStart.video(folder.getRoot(), "clip.mp4", 1, 2000, 1_000_000_000_000L);
        Files.copy(new File(Host.CONTENT, "video/sample.mp4").toPath(), video.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The preferences are committed before the activity starts, so the player created later
        // reads gyro and repeat as true, which the first test asserts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_gyro", true).putBoolean("pref_repeat", true).commit();
        controller = AppStart.start(folder.getRoot(), true);
        activity = controller.get();
        // The list fills asynchronously, so the setup waits until exactly one name shows before
        // any test taps the first row.
        Host.idleUntil(() -> AppStart.names(activity).size() == 1);
    }

    private VideoVrFragment play() {
        AppStart.list(activity).getChildAt(0).findViewById(R.id.thumbnail).performClick();
        // Idling the main looper runs the posted fragment transaction, so the "player" fragment
        // can be found right after.
        shadowOf(activity.getMainLooper()).idle();
        return (VideoVrFragment) activity.getSupportFragmentManager().findFragmentByTag("player");
    }

    @Test
    public void tapPlaysInThePickedModeWhichChangesLiveAndBackLogsThePlayTime() throws Exception {
        // The mode is picked before play, so the fragment starts as vr180.
        shadowOf(activity).clickMenuItem(R.id.mode_180);
        VideoVrFragment player = play();

        assertEquals("vr180", player.getType());
        assertTrue(player.isGyroEnabled());
        assertTrue(player.isRepeat());
        assertEquals(new File(folder.getRoot(), "clip.mp4").getPath(), player.getUri().getPath());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // While a video plays the start drawer is locked closed; after back it must be unlocked
        // again.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));

        VideoRenderer renderer = ReflectionHelpers.getField(player, "renderer");
        // Robolectric has no GL thread: the renderer is registered as its surface would do it.
        TextureManager.getInstance().registerRenderer(renderer);
        MaterialManager.getInstance().registerRenderer(renderer);
        shadowOf(activity).clickMenuItem(R.id.mode_360tab);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("vr360tab", player.getType());
        // Reading the renderer's renderMode field checks that the live switch reached the
        // renderer, not only the fragment's type.
        assertEquals(3, (int) ReflectionHelpers.getField(renderer, "renderMode"));

        activity.onBackPressed();
        // Returning to the list is asynchronous, so the test waits for the action bar before
        // checking the list, the playing flag and the drawer.
        Host.idleUntil(() -> activity.getSupportActionBar().isShowing());
        assertTrue(AppStart.shown(activity) instanceof VideosListFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertFalse(MainActivity.isPlayingVideo);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            logged |= item.msg.contains("item_name=play_time");
        }
        assertTrue(logged);
    }

    @Test
    public void recreatingTheActivityReleasesThePlayerThatItReplaces() throws Exception {
        VideoVrFragment player = play();
        SimpleExoPlayer first = ReflectionHelpers.getField(player, "exoPlayer");

        controller.recreate();
        shadowOf(activity.getMainLooper()).idle();
        // The same fragment instance must survive recreation, while its exoPlayer field must hold
        // a new player.
        assertSame(player, controller.get().getSupportFragmentManager().findFragmentByTag("player"));
        assertNotSame(first, ReflectionHelpers.getField(player, "exoPlayer"));
        // The replaced player must be in STATE_IDLE, which the test takes as its sign that it was
        // released.
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
    }

    @Test
    public void cardboardButtonOpensTheCardboardViewer() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.mode_360sbs);
        play();

        // The viewer intent carries the mode picked before play (vr360sbs), the gyro and repeat
        // values committed in setUp, and the clip's path as data.
        activity.findViewById(R.id.viewer_cardboard).performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoVrActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getBooleanExtra("extra_cardboard_mode", false));
        assertTrue(viewer.getBooleanExtra("extra_is_repeat", false));
        assertTrue(viewer.getBooleanExtra("extra_gyro_enabled", false));
        assertEquals("vr360sbs", viewer.getStringExtra("extra_type"));
        assertEquals(new File(folder.getRoot(), "clip.mp4").getPath(), viewer.getData().getPath());
    }

    @Test
    public void tapTogglesTheControllerWithTheActionBarAndGyroButtonTogglesGyro() throws Exception {
        VideoVrFragment player = play();
        final PlayerControlView controller = activity.findViewById(R.id.player_controller);
        // The controller and the action bar appear asynchronously after play, so the test waits
        // for both before tapping.
        Host.idleUntil(() -> controller.isVisible() && activity.getSupportActionBar().isShowing());
        assertTrue(activity.getSupportActionBar().isShowing());

        View surface = ((ViewGroup) activity.findViewById(R.id.surface_container)).getChildAt(0);
        // One tap hides both the controller and the action bar; the second tap shows both again,
        // and the test waits because the bar shows asynchronously.
        tap(surface);
        assertFalse(controller.isVisible());
        assertFalse(activity.getSupportActionBar().isShowing());
        tap(surface);
        Host.idleUntil(() -> activity.getSupportActionBar().isShowing());
        assertTrue(controller.isVisible());
        assertTrue(activity.getSupportActionBar().isShowing());

        ImageButton gyro = activity.findViewById(R.id.viewer_gyro);
        VideoRenderer renderer = ReflectionHelpers.getField(player, "renderer");
        // The gyro state is read before the click, so the check holds whatever it started as: if
        // it was on, it is off after the click and the button shows ic_explore_white_24dp;
        // otherwise ic_touch_app_white_24dp.
        boolean wasGyro = ReflectionHelpers.getField(renderer, "hasGyro");
        gyro.performClick();
        assertEquals(!wasGyro, (boolean) ReflectionHelpers.getField(renderer, "hasGyro"));
        assertEquals(wasGyro ? R.drawable.ic_explore_white_24dp : R.drawable.ic_touch_app_white_24dp,
                shadowOf(gyro.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void playerErrorShowsTheErrorDialogWhoseOkReturnsToTheList() throws Exception {
        // Overwriting the clip with 2048 zero bytes makes playback fail, so the test waits for the
        // ErrorDialog and checks that it shows a non-empty message.
        Files.write(new File(folder.getRoot(), "clip.mp4").toPath(), new byte[2048]);
        play();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ErrorDialog);
        ErrorDialog dialog = (ErrorDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString().isEmpty());

        // OK must close the dialog and bring back the videos list.
        dialog.dialogOkButton.performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertTrue(AppStart.shown(activity) instanceof VideosListFragment);
    }

    private void tap(View view) {
        // Down and up 50 ms apart at the same point (10, 10) make a tap, not a long press; idling
        // afterwards runs whatever the view posted in response.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(activity.getMainLooper()).idle();
    }
}
