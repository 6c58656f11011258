/*
 * Holds one video's name and URI, plus optional file metadata. With fillInParams true, the
 * constructor reads width, height, duration in milliseconds, size in kilobytes and modification
 * date through MediaMetadataRetriever. Otherwise, numeric fields stay zero and the date keeps its
 * default text. If the read fails partway, fields set before the failure keep their values and the
 * rest keep those defaults.
 */
package com.evtara.virtualreality.vrvideo;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.Date;

public class Videos {
    private long size;
    private int width, height;
    /**
     * Default text that getDate returns when no file metadata was read.
     */
    private String date = "Mon Jan 01 12:00:00 GMT+5:30 2000";
    private String Name;
    private int duration;
    private Uri Path;
    private int Thumbnail;

    public Videos(String name, Uri path,boolean fillInParams) {
        Name = name;
        Path = path;
        // Zeroes the numeric fields before the optional read, so any field the read doesn't reach
        // stays zero.
        initVars();

        if (fillInParams)
        {
            getFileInfo();
        }
    }

    private void getFileInfo() {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(Path.getPath());

            // extractMetadata returns null for a missing key, and parseInt then throws, which
            // sends control to the catch below.
            this.width = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            this.height = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            this.duration = Integer.parseInt(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            // Bytes divided by 1024, so size holds whole kilobytes: 5,242,880 bytes gives 5120.
            this.size = new File(Path.toString()).length() / 1024;

            File videoFile = new File(getPath().getPath());
            this.date = new Date(videoFile.lastModified()).toString();
        } catch (Exception e) {
            // Failures are only reported and logged; the object is still constructed.
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Version", "getFileInfo: ", e);
        } finally {
            try {
                // Done in finally, so the retriever's native resources are freed after a failed
                // read too.
                mediaMetadataRetriever.release();
            } catch (Exception e) {
                Log.e("Version", "getFileInfo: ", e);
            }
        }
    }

    private void initVars() {
        duration = 0;
        width = 0;
        height = 0;
        size = 0;
    }

    public int GetThumbnail() {
        return Thumbnail;
    }

    public String getDate() {
        return this.date;
    }

    public int getDuration() {
        return this.duration;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * A name of noOfBullets characters or more becomes its first noOfBullets-4 characters plus its
     * last four, which keeps a short extension. For example, a 25-character name with limit 22
     * gives 18 leading plus 4 trailing characters, 22 in total. Shorter names are returned whole.
     */
    public String getName(int noOfBullets) {
        if (Name.length() >= noOfBullets) {
            return Name.substring(0, noOfBullets - 4) + Name.substring(Name.length() - 4, Name.length());
        } else {
            return Name;
        }
    }

    /**
     * Returns a non-null Uri even when the path is null, so callers can call toString on the
     * result.
     */
    public Uri getPath() {
        if (Path != null) {
            return this.Path;
        } else {
            return Uri.parse("");
        }
    }

    public long getSize() {
        return this.size;
    }

    public int getWidth() {
        return this.width;
    }
}
