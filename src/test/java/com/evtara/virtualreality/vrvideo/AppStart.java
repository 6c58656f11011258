package com.evtara.virtualreality.vrvideo;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alriza.viewport.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.MediaStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the app started from the launcher over a folder of videos.
 */
public class AppStart {

    /**
     * Clears what the app keeps in statics, which outlive one test.
     */
    public static void reset() {
        MainActivity.videos = new ArrayList<>();
        MainActivity.videosCached = false;
        MainActivity.isPlayingVideo = false;
        MainActivity.sBackStack.clear();
    }

    /**
     * A video file of the given size whose metadata the device reports as 320x160 and the given
     * duration.
     */
    public static File video(File folder, String name, int kilobytes, int durationMs, long modified) throws IOException {
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[kilobytes * 1024]);
        file.setLastModified(modified);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "160");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        return file;
    }

    /**
     * Launches MainActivity as the launcher does, with the media store listing the folder.
     */
    public static MainActivity launch(File folder, boolean permissionGranted) {
        return start(folder, permissionGranted).get();
    }

    public static ActivityController<MainActivity> start(File folder, boolean permissionGranted) {
        Application app = RuntimeEnvironment.getApplication();
        if (permissionGranted) {
            shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        }
        MediaStoreStandIn.install(folder);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * Launches over the folder and waits until the list shows count videos.
     */
    public static MainActivity launchList(File folder, final int count) throws InterruptedException {
        final MainActivity activity = launch(folder, true);
        Host.idleUntil(new Host.Condition() {
            @Override
            public boolean met() {
                return names(activity).size() == count;
            }
        });
        return activity;
    }

    public static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.recycler_view);
    }

    /**
     * The file names in the list's order.
     */
    public static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(activity);
        if (list != null && list.getAdapter() != null) {
            for (Videos video : ((VideosListAdapter) list.getAdapter()).videosList) {
                names.add(video.getPath().getLastPathSegment());
            }
        }
        return names;
    }

    public static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentPanel);
    }
}
