package com.alriza.viewport;

import android.app.ActivityThread;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Helpers shared by the viewers: bitmap sizes, device capabilities, image loading and full screen.
 */
public class Utils {

    /**
     * The decode and texture size for a ViewportImageView MODE_*, never above defaultSize when that
     * is above 0, since it is the size the source offers. MODE_NONE keeps defaultSize (1024 for 0).
     */
    public static int getMaxBitmapSize(Context context, int mode, int defaultSize) {
        int size;
        switch (mode) {
            case ViewportImageView.MODE_LOW:
                size = 1024;
                break;
            case ViewportImageView.MODE_MEDIUM:
                size = 2048;
                break;
            case ViewportImageView.MODE_HIGH:
                size = 4096;
                break;
            default:
                return defaultSize > 0 ? defaultSize : 1024;
        }
        return defaultSize > 0 ? Math.min(size, defaultSize) : size;
    }

    public static boolean hasGyro(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
    }

    /**
     * Cardboard needs the GVR view class, as ViewportImageView checks, and a gyroscope.
     */
    public static boolean isCardboardSupported(Context context) {
        try {
            Class.forName("com.google.vr.sdk.base.GvrView");
        } catch (ClassNotFoundException e) {
            return false;
        }
        return hasGyro(context);
    }

    /**
     * The text after the last '.' of the URI's path, for example "mpd" for
     * "http://host/live/manifest.mpd?token=1", or "" when the path has none.
     */
    public static String getExtension(String uri) {
        String path = Uri.parse(uri).getPath();
        if (path == null) {
            return "";
        }
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
    }

    /**
     * Reads an http, https, file or content image and decodes it sampled down to fit width by
     * height. Returns null on any failure.
     */
    public static Bitmap getBitmapFromURL(String url, int width, int height) {
        try {
            byte[] data = readAll(openStream(ActivityThread.currentApplication(), Uri.parse(url)));
            return decodeSampled(data, width, height);
        } catch (Exception | OutOfMemoryError e) {
            Logger.e("Utils", "getBitmapFromURL " + url, e);
            return null;
        }
    }

    public static InputStream openStream(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return new URL(uri.toString()).openStream();
        }
        return context.getContentResolver().openInputStream(uri);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Decodes with the smallest power-of-two sample size that makes the image fit width by height.
     */
    public static Bitmap decodeSampled(byte[] data, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (options.outWidth / sampleSize > width || options.outHeight / sampleSize > height) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    public static void goFullscreen(Window window) {
        setFullscreenModeFlags(window);
    }

    /**
     * Hides the system bars. LAYOUT_STABLE is left out: with it, AppCompat hides the action bar
     * together with the status bar, and show() can't bring it back.
     */
    public static void setFullscreenModeFlags(Window window) {
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
