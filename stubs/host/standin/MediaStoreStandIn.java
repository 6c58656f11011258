/*
 * Lists the folder's files with a video extension, one row each, filling only the path and
 * display-name columns asked for.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Stand-in for the device's media store: answers queries of the "media" authority with the video
 * files of one folder, giving each file's path and name in the columns asked for.
 */
public class MediaStoreStandIn extends ContentProvider {
    private static final String VIDEO_EXTENSIONS = " mp4 m4v mkv webm 3gp mov avi ts ";

    private File folder;

    public static void install(File folder) {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY).folder = folder;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        File[] files = folder.listFiles();
        if (files == null) {
            return cursor;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            if (!file.isFile() || !VIDEO_EXTENSIONS.contains(" " + extension + " ")) {
                continue;
            }
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                if (MediaStore.Video.VideoColumns.DATA.equals(projection[i])) {
                    row[i] = file.getAbsolutePath();
                } else if (MediaStore.Video.Media.DISPLAY_NAME.equals(projection[i])) {
                    row[i] = name;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
