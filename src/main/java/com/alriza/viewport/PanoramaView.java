/*
 * Hosts a Rajawali SurfaceView that PanoramaRenderer draws, rendering only when the scene is
 * dirty. setUri() decodes the image on a new background thread and posts the result to the UI
 * thread. There it is handed to the renderer with gyro mode on, unless a newer uri has been set in
 * the meantime. The view keeps the last bitmap it handed over and recycles it when detached from
 * the window.
 */
package com.alriza.viewport;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alriza.viewport.imaging.XmpHelper;

import org.rajawali3d.view.ISurface;
import org.rajawali3d.view.SurfaceView;

public class PanoramaView extends FrameLayout {

    private static final String TAG = "PanoramaView";

    private PanoramaRenderer panoramaRenderer;

    private Bitmap bitmap;
    private Uri uri;

    /**
     * This default of 1024 is replaced in init() by the Utils result before the renderer is built.
     */
    private int maxBitmapSize = 1024;

    public PanoramaView(@NonNull Context context) {
        super(context);

        init();
    }

    public PanoramaView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public PanoramaView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init();
    }

    private void init() {
        SurfaceView surfaceView = new SurfaceView(getContext());
        surfaceView.setFrameRate(60.0);
        surfaceView.setRenderMode(ISurface.RENDERMODE_WHEN_DIRTY);

        // The renderer is built with this size, so it has to be computed before the renderer is
        // created.
        maxBitmapSize = Utils.getMaxBitmapSize(getContext(), ViewportImageView.MODE_HIGH, 0);
        panoramaRenderer = new PanoramaRenderer(getContext(), surfaceView, maxBitmapSize, false);
        surfaceView.setSurfaceRenderer(panoramaRenderer);

        addView(surfaceView);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Only the view's last decoded bitmap is recycled here. The renderer is not told about it.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    public void setUri(final Uri uri) {
        this.uri = uri;

        Logger.d(TAG, "setUri");
        Thread r = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Passes twice maxBitmapSize as the size argument, e.g. 2048 for 1024. Held
                    // here, so a later setUri can't change what this task hands on.
                    final Bitmap decoded = XmpHelper.handleSendImage(getContext(), uri, maxBitmapSize * 2);
                    Logger.d(TAG, "bitmap:" + decoded);

                    // A null result leaves the renderer unchanged, and so does the image of a uri
                    // that a later setUri has replaced.
                    if (decoded != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                // The identity check compares the uri this task captured with the
                                // view's current uri. An image from a superseded request is
                                // dropped.
                                if (uri != PanoramaView.this.uri) {
                                    return;
                                }
                                Logger.d(TAG, "setBitmap");
                                bitmap = decoded;
                                panoramaRenderer.setBitmap(decoded);
                                panoramaRenderer.setGyroMode(true);
                            }
                        });
                    }
                } catch (OutOfMemoryError | Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        r.start();
    }
}
