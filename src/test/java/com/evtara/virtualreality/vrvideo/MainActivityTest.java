/*
 * Robolectric tests for MainActivity over a temporary folder of three videos. Their dates,
 * durations and sizes each give a different order, so every sort and refresh can be checked by the
 * names the list holds. Each test resets the app's statics through AppStart, writes the videos and
 * launches as the launcher would, usually waiting until the list has the expected count. The tests
 * then drive lifecycle steps, permission results, drawer and menu clicks, swipe refresh and the
 * overflow popup. They check the shown fragment, the action bar and the list order.
 */
package com.evtara.virtualreality.vrvideo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alriza.viewport.Host;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        // Runs before the videos are written because the activity keeps its list, cache flag and
        // back stack in statics that would otherwise carry over from an earlier test.
        AppStart.reset();
        // Oldest first: b, c, a. Shortest first: a, c, b. Smallest first: c, b, a.
        AppStart.video(folder.getRoot(), "a.mp4", 3, 1000, 3_000_000_000_000L);
        AppStart.video(folder.getRoot(), "b.mp4", 2, 3000, 1_000_000_000_000L);
        AppStart.video(folder.getRoot(), "c.mp4", 1, 2000, 2_000_000_000_000L);
    }

    @Test
    public void launchListsTheFolderVideosByDate() throws Exception {
        MainActivity activity = AppStart.launchList(folder.getRoot(), 3);

        // The default sort is by date, oldest first: b at 1e12, c at 2e12, a at 3e12.
        assertEquals(Arrays.asList("b.mp4", "c.mp4", "a.mp4"), AppStart.names(activity));
        View row = AppStart.list(activity).getChildAt(0);
        assertEquals("b.mp4", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // b lasts 3000 ms, shown as 00:03; 320x160 is the resolution AppStart's metadata gives
        // every video.
        assertEquals("00:03", ((TextView) row.findViewById(R.id.duration)).getText().toString());
        assertEquals("320x160", ((TextView) row.findViewById(R.id.resolution)).getText().toString());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void stopRestartAndRecreateShowTheListAgain() throws Exception {
        // Uses start rather than launchList to keep the controller, so the lifecycle can be
        // stepped by hand.
        ActivityController<MainActivity> controller = AppStart.start(folder.getRoot(), true);
        Host.idleUntil(() -> AppStart.names(controller.get()).size() == 3);

        // After a full stop and restart the list is already in place, with no wait, and keeps the
        // date order.
        controller.pause().stop().restart().start().resume();
        assertEquals(Arrays.asList("b.mp4", "c.mp4", "a.mp4"), AppStart.names(controller.get()));
        // recreate builds a new activity instance whose list must fill again, hence the fresh
        // wait.
        controller.recreate();
        Host.idleUntil(() -> AppStart.names(controller.get()).size() == 3);
        assertEquals(Arrays.asList("b.mp4", "c.mp4", "a.mp4"), AppStart.names(controller.get()));
    }

    @Test
    public void refusedPermissionShowsThePermissionScreen() throws Exception {
        ActivityController<MainActivity> controller = AppStart.start(folder.getRoot(), false);
        MainActivity activity = controller.get();
        // Without the grant, the launch asks for exactly one permission, READ_MEDIA_VIDEO.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_VIDEO}, asked);

        // The denial is fed back by hand, and the looper is idled so the fragment change runs
        // before the check.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(AppStart.shown(activity) instanceof PermissionErrorFragment);

        activity.findViewById(R.id.grant_permission).performClick();
        // The grant button opens this package's app details settings page, started for a result.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.evtara.virtualreality.vrvideo", settings.getDataString());

        // The settings page covers the app; the user grants there and comes back, and the
        // activity starts again to ask anew.
        controller.pause().stop();
        // The grant is given while the activity is stopped, as it would be while settings covers
        // the app.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        controller.restart().start();
        // The settings result comes back cancelled; on resume the activity is finishing and has
        // asked to start a new MainActivity.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertTrue(activity.isFinishing());
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // The new activity is built from the intent it asked for, now with permission, and lists
        // the three videos in date order.
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, again).setup().get();
        Host.idleUntil(() -> AppStart.names(restarted).size() == 3);
        assertEquals(Arrays.asList("b.mp4", "c.mp4", "a.mp4"), AppStart.names(restarted));
    }

    @Test
    public void drawerOpensEachScreen() throws Exception {
        MainActivity activity = AppStart.launchList(folder.getRoot(), 3);
        final DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ListView items = activity.findViewById(R.id.drawer_list);
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // The toolbar shows the drawer toggle icon with the drawer_open description.
        assertTrue(bar.getNavigationIcon() instanceof DrawerArrowDrawable);
        assertEquals(activity.getString(R.string.drawer_open), bar.getNavigationContentDescription());

        // The home item opens the drawer through the toggle.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                // Robolectric draws no frames: the drawer's slide goes on as a frame would run it.
                drawer.computeScroll();
                return drawer.isDrawerOpen(GravityCompat.START);
            }
        });
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Drawer item 1 is the network stream screen; picking it also closes the drawer, which is
        // waited on the same way.
        items.performItemClick(null, 1, 1);
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                drawer.computeScroll();
                return !drawer.isDrawerVisible(GravityCompat.START);
            }
        });
        assertTrue(AppStart.shown(activity) instanceof NetworkStreamFragment);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        assertTrue(activity.getSupportActionBar().isShowing());
        items.performItemClick(null, 0, 0);
        // Waits until the sort item is visible again, the sign that the list screen's menu is in
        // place.
        Host.idleUntil(() -> bar.getMenu().findItem(R.id.action_sortby).isVisible());
        assertTrue(AppStart.shown(activity) instanceof VideosListFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertTrue(bar.getMenu().findItem(R.id.action_mode).isVisible());
        // Item 2 is the settings screen, and one main-looper idle is enough to show it.
        items.performItemClick(null, 2, 2);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(AppStart.shown(activity) instanceof SettingsFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void sortPicksModeAndOrderAndARepeatedPickReverses() throws Exception {
        MainActivity activity = AppStart.launchList(folder.getRoot(), 3);

        // The first pick of a mode sorts ascending by duration: a 1 s, c 2 s, b 3 s.
        shadowOf(activity).clickMenuItem(R.id.sortmode_duration);
        assertEquals(Arrays.asList("a.mp4", "c.mp4", "b.mp4"), AppStart.names(activity));
        // Picking the same mode again reverses the list.
        shadowOf(activity).clickMenuItem(R.id.sortmode_duration);
        assertEquals(Arrays.asList("b.mp4", "c.mp4", "a.mp4"), AppStart.names(activity));
        // The order stays descending for the next mode.
        shadowOf(activity).clickMenuItem(R.id.sortmode_size);
        // Sizes descending: a 3 KB, b 2 KB, c 1 KB.
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mp4"), AppStart.names(activity));
        // The explicit order items set the direction within the current size mode.
        shadowOf(activity).clickMenuItem(R.id.sortorder_asc);
        assertEquals(Arrays.asList("c.mp4", "b.mp4", "a.mp4"), AppStart.names(activity));
        shadowOf(activity).clickMenuItem(R.id.sortorder_dsc);
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mp4"), AppStart.names(activity));
        // A repeated pick turns the list ascending again, so Descending then reverses it.
        shadowOf(activity).clickMenuItem(R.id.sortmode_size);
        assertEquals(Arrays.asList("c.mp4", "b.mp4", "a.mp4"), AppStart.names(activity));
        shadowOf(activity).clickMenuItem(R.id.sortorder_dsc);
        assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mp4"), AppStart.names(activity));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void sortByDateReadsTheDatesOnAPhoneInAnotherLanguage() throws Exception {
        // Under a French locale the date sort must still give b, c, a, and no toast may appear.
        MainActivity activity = AppStart.launchList(folder.getRoot(), 3);

        assertEquals(Arrays.asList("b.mp4", "c.mp4", "a.mp4"), AppStart.names(activity));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void refreshAfterALaunchWithNoVideosSortsThemByDate() throws Exception {
        // Launches over an empty folder and waits for zero rows, so the videos made below can only
        // be seen through the refresh.
        File later = folder.newFolder("later");
        final MainActivity activity = AppStart.launchList(later, 0);
        // Dated newest first in the media store's order (a hash set's), so only a sort gives the
        // oldest first.
        HashSet<String> paths = new HashSet<>();
        // Files are created in the hash set's iteration order, each 1,000,000 ms older than the
        // one before it: the first at 2e12, the next at 2e12 minus 1e6. Inserting each name at
        // index 0 leaves oldestFirst in reverse creation order, the order the refresh must
        // produce.
        for (int i = 1; i <= 5; i++) {
            paths.add(new File(later, i + ".mp4").getPath());
        }
        List<String> oldestFirst = new ArrayList<>();
        for (String path : paths) {
            oldestFirst.add(0, AppStart.video(later, new File(path).getName(), 1, 1000, 2_000_000_000_000L - oldestFirst.size() * 1_000_000L).getName());
        }

        // The refresh listener is read from SwipeRefreshLayout's private mListener field and
        // called directly, standing in for a swipe.
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(activity.findViewById(R.id.refresh), "mListener");
        listener.onRefresh();
        Host.idleUntil(() -> AppStart.names(activity).size() == 5);
        assertEquals(oldestFirst, AppStart.names(activity));
    }

    @Test
    public void swipeRefreshReadsTheMediaStoreAgain() throws Exception {
        final MainActivity activity = AppStart.launchList(folder.getRoot(), 3);
        // A file whose metadata the device can't read keeps the placeholder date, the oldest.
        Files.write(new File(folder.getRoot(), "d.mp4").toPath(), new byte[10]);

        SwipeRefreshLayout refresh = activity.findViewById(R.id.refresh);
        SwipeRefreshLayout.OnRefreshListener listener = ReflectionHelpers.getField(refresh, "mListener");
        listener.onRefresh();
        // The media store is read on another thread; the shown list changes only with the result.
        for (int i = 0; i < 1000 && !MainActivity.videosCached; i++) {
            Thread.sleep(10);
        }
        // At this point the adapter holds no rows yet, before the result reaches the main looper.
        assertEquals(0, AppStart.list(activity).getAdapter().getItemCount());
        Host.idleUntil(() -> AppStart.names(activity).size() == 4);
        // d carries the placeholder date, so it sorts before b, c and a.
        assertEquals(Arrays.asList("d.mp4", "b.mp4", "c.mp4", "a.mp4"), AppStart.names(activity));
        assertFalse(refresh.isRefreshing());
        // The unreadable file leaves at least one log entry under the FirebaseCrashlytics tag.
        assertFalse(ShadowLog.getLogsForTag("FirebaseCrashlytics").isEmpty());
    }

    @Test
    public void moreInfoShowsTheVideoDetails() throws Exception {
        MainActivity activity = AppStart.launchList(folder.getRoot(), 3);

        // Row 2 is a.mp4, the newest; the first item of its overflow popup opens the details
        // dialog.
        AppStart.list(activity).getChildAt(2).findViewById(R.id.overflow).performClick();
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.performItemClick(popup.getChildAt(0), 0, 0);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("a.mp4", ((TextView) dialog.findViewById(R.id.file)).getText().toString());
        assertEquals(folder.getRoot().getPath(), ((TextView) dialog.findViewById(R.id.location)).getText().toString());
        // a.mp4 is 3 KB, which the dialog shows as 0 MB.
        assertEquals("0 MB", ((TextView) dialog.findViewById(R.id.size)).getText().toString());
    }
}
