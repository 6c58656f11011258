/*
 * Asks for the video read permission on a fresh start and shows the video list once it is granted;
 * the drawer then swaps the content panel between the list, the network stream and the settings.
 * Player fragments call back through VideoListener, and the activity hides or shows its action bar
 * and system bars as the player's controller comes and goes. The cardboard button opens the viewer
 * for the video last passed to setVideo, in the projection picked from the mode menu. Static
 * fields carry shared state across screens: the list cache, the playback timer and sBackStack,
 * which back presses pop before the activity itself is left.
 */
package com.evtara.virtualreality.vrvideo;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.alriza.viewport.Utils;
import com.alriza.viewport.VideoVrFragment;
import com.alriza.viewport.ViewportImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. A drawer switches between the video list, the network stream and the settings,
 * and the player fragment that the first two start is hosted here.
 */
public class MainActivity extends AppCompatActivity implements VideoVrFragment.VideoListener {
    /**
     * The list cache that VideosListFragment reads and fills.
     */
    public static List<Videos> videos = new ArrayList<>();
    /**
     * Set once the video list has been loaded into videos, so a screen can skip reloading it.
     */
    public static boolean videosCached;
    /**
     * True between startTimer and stopTimer.
     */
    public static boolean isPlayingVideo;
    /**
     * Tags of the player fragments shown over a screen; back pops one.
     */
    public static List<String> sBackStack = new ArrayList<>();
    /**
     * The elapsedRealtime reading from startTimer; stopTimer subtracts it, so the result is
     * unaffected by wall-clock changes.
     */
    private static long playStartTime;

    private static final int REQUEST_READ_VIDEOS = 1;
    /**
     * READ_MEDIA_VIDEO from API 33 (TIRAMISU) on, the storage read permission before it.
     */
    private static final String READ_VIDEOS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE;
    /**
     * The mode menu's items, in the order of ViewportImageView's VIDEO_ID_* values.
     */
    private static final int[] MODE_ITEMS = {R.id.mode_none, R.id.mode_360, R.id.mode_360sbs,
            R.id.mode_360tab, R.id.mode_180, R.id.mode_180sbs, R.id.mode_180tab};

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * The drawer position last shown, so back can rebuild the same screen under a closed player.
     */
    private int screen;
    private Videos video;
    /**
     * Starts as 360 video and is changed only by the mode menu.
     */
    private String mode = ViewportImageView.VIDEO_TYPE_360;

    public static void startTimer() {
        playStartTime = SystemClock.elapsedRealtime();
        isPlayingVideo = true;
    }

    /**
     * Returns the milliseconds played since startTimer.
     */
    public static long stopTimer() {
        isPlayingVideo = false;
        return SystemClock.elapsedRealtime() - playStartTime;
    }

    public static void goFullscreen(Window window) {
        Utils.goFullscreen(window);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        ListView drawerList = findViewById(R.id.drawer_list);
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showScreen(position);
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        // After recreation the fragment manager restores the shown fragment itself, so the
        // permission check and first screen run only on a fresh start.
        if (savedInstanceState == null) {
            if (ContextCompat.checkSelfPermission(this, READ_VIDEOS) == PackageManager.PERMISSION_GRANTED) {
                showScreen(0);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{READ_VIDEOS}, REQUEST_READ_VIDEOS);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the drawer indicator to the drawer's state once the restored state has been
        // applied.
        drawerToggle.syncState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result array is empty when the request was interrupted, which shows the error screen
        // like a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showScreen(0);
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.contentPanel, new PermissionErrorFragment())
                    .commit();
        }
    }

    /**
     * Shows a drawer screen: 0 the video list, 1 the network stream, 2 the settings.
     */
    private void showScreen(int position) {
        screen = position;
        // Any position other than 0 and 1 falls to the settings.
        Fragment fragment = position == 0 ? new VideosListFragment()
                : position == 1 ? new NetworkStreamFragment() : new SettingsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentPanel, fragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // MODE_ITEMS is indexed by the type id, so the current mode's item is checked each time
        // the menu is shown.
        MenuItem modeItem = menu.findItem(MODE_ITEMS[ViewportImageView.getVideoTypeId(mode)]);
        if (modeItem != null) {
            modeItem.setChecked(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        // The item's index in MODE_ITEMS is the type id, turned back into a VIDEO_TYPE_* name; for
        // example, the third item, index 2, gives the type with id 2.
        for (int id = 0; id < MODE_ITEMS.length; id++) {
            if (item.getItemId() == MODE_ITEMS[id]) {
                mode = ViewportImageView.getVideoTypeName(id);
                item.setChecked(true);
                // Only a player found by its tag and being a VideoVrFragment is switched live;
                // otherwise the mode just waits for the next playback.
                Fragment player = getSupportFragmentManager().findFragmentByTag(getString(R.string.player_fragment_name));
                if (player instanceof VideoVrFragment) {
                    ((VideoVrFragment) player).setType(mode);
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Each back press removes one player tag and restores the bars, the drawer and the current
        // screen; only with nothing left does it leave the activity.
        if (!sBackStack.isEmpty()) {
            sBackStack.remove(sBackStack.size() - 1);
            resetMainView();
            setUIVisibility(View.VISIBLE);
            showScreen(screen);
        } else {
            super.onBackPressed();
        }
    }

    public void setVideo(Videos video) {
        this.video = video;
    }

    /**
     * The picked projection, a ViewportImageView VIDEO_TYPE_* name.
     */
    public String getMode() {
        return mode;
    }

    public void hideMainView() {
        getSupportActionBar().hide();
        setDrawerLocked(true);
        // Hiding the action bar first, then going full screen, keeps show() able to bring the bar
        // back.
        goFullscreen(getWindow());
    }

    public void resetMainView() {
        getSupportActionBar().show();
        setDrawerLocked(false);
    }

    /**
     * View.GONE hides the system bars, View.VISIBLE shows them.
     */
    public void setUIVisibility(int visibility) {
        if (visibility == View.GONE) {
            goFullscreen(getWindow());
        } else {
            // SYSTEM_UI_FLAG_VISIBLE clears every flag set by goFullscreen, including the layout
            // ones.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public void setDrawerLocked(boolean locked) {
        // LOCKED_CLOSED keeps the drawer from being swiped open over the player.
        drawerLayout.setDrawerLockMode(locked ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void onCardboardClick() {
        // The repeat and gyro choices come from the settings screen's stored preferences, both
        // false until set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        startActivity(ViewportImageView.getVideoViewerIntent(this, video.getPath(), getMode(),
                prefs.getBoolean("pref_repeat", false), prefs.getBoolean("pref_gyro", false), true));
    }

    @Override
    public void onError(Throwable error) {
        // String.valueOf turns a null message into "null" instead of throwing.
        final ErrorDialog dialog = new ErrorDialog(this, String.valueOf(error.getMessage()));
        dialog.show();
        dialog.dialogOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Dismissing also runs the back logic, so an error closes the player fragment it
                // came from.
                onBackPressed();
            }
        });
    }

    /**
     * The action bar and the system bars come and go with the player's controller.
     */
    @Override
    public void onControllerVisible(boolean visible) {
        // The order mirrors hideMainView: the bars are shown before the action bar, and the action
        // bar is hidden before going full screen.
        if (visible) {
            setUIVisibility(View.VISIBLE);
            getSupportActionBar().show();
        } else {
            getSupportActionBar().hide();
            setUIVisibility(View.GONE);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Returns false so the tap is left unconsumed.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returns false, which reports the error as unhandled.
        return false;
    }
}
