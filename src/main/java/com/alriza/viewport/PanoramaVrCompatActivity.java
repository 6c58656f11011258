/*
 * Shows a panorama in a full-screen Rajawali surface and loads its images from one of three
 * sources, chosen by the intent action: one shared image, up to six shared images, or a content
 * lookup over REST that returns up to six face URLs. onCreate builds the view and renderer first.
 * It then starts background work that writes into bitmap or bitmaps and posts the results through
 * mHandler to the main thread. There the renderer receives the images and updateUI hides the
 * progress view. The download threads share the bitmaps array, imageUris and the synchronized
 * count, which together decide when every queued face has been tried.
 */
package com.alriza.viewport;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.alriza.viewport.imaging.XmpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.view.ISurface;
import org.rajawali3d.view.SurfaceView;

public class PanoramaVrCompatActivity extends Activity {

    private final static String TAG = PanoramaVrCompatActivity.class.getSimpleName();

    /**
     * Bound to the main looper so worker threads can hand renderer and view updates back to the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Renderer renderer;

    private View progress;

    private View gyro;
    /**
     * Starts from the intent and the device's gyro support, then flips on each tap of the gyro
     * button and is pushed to the renderer each time.
     */
    private boolean isGyroMode;

    /**
     * Set again in onCreate and possibly once more when the REST response has renderableCDN; used
     * as both the width and height limit for downloads.
     */
    private int maxBitmapSize = 1024;

    /**
     * Its size is the number of finished downloads that must be counted before the faces are
     * handed to the renderer.
     */
    private ArrayList<Uri> imageUris = new ArrayList<Uri>();

    /**
     * Written by the worker thread in the single-image case and read on the main thread after the
     * post.
     */
    private Bitmap bitmap;

    /**
     * Each slot holds the face whose URI had that position in imageUris.
     */
    private Bitmap[] bitmaps;

    private boolean isBitmapReady = false;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(renderer != null && renderer instanceof PanoramaRenderer) {
            ((PanoramaRenderer)renderer).onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the pixel memory of every loaded bitmap; any exception is printed and swallowed so
        // super.onDestroy still runs.
        try {

            if(bitmaps != null) {
                for(Bitmap bitmap : bitmaps) {
                    if(bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
            if(bitmap != null) {
                bitmap.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void downloadUrl(final int index, final String url) {
        // Created before the worker starts, so all the downloads fill one array. Index must be 0
        // to 5, so at most six URIs can be handed to this method.
        if(bitmaps == null) {
            bitmaps = new Bitmap[6];
        }
        // Each URI gets its own thread, so downloads run in parallel and can finish in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                bitmaps[index] = Utils.getBitmapFromURL(url, maxBitmapSize, maxBitmapSize);
                // Passes for the last of the queued downloads to finish, so the renderer gets the
                // faces once every queued one has been tried.
                if(updateCount() >= imageUris.size() - 1) {
                    // With six URIs, updateCount returns 0 through 5 across the threads, and only
                    // the thread that gets 5 posts the update.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If setBitmaps throws, isBitmapReady and updateUI are skipped, so the
                            // progress view stays visible.
                            try {
                                ((PanoramaRenderer)renderer).setBitmaps(bitmaps);
                                isBitmapReady = true;
                                updateUI();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }).start();
    }

    private void initPanoramaView() {
        // The layout must be set before the findViewById calls below can find anything.
        setContentView(R.layout.vp_activity_pano_vr);

        progress = findViewById(R.id.progress);

        // gyro
        gyro = findViewById(R.id.viewer_gyro);
        gyro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The touch icon is shown while gyro mode is on and the explore icon while it is
                // off.
                isGyroMode = ! isGyroMode;
                ((ImageButton)v).setImageResource(isGyroMode ? R.drawable.ic_touch_app_white_24dp : R.drawable.ic_explore_white_24dp);
                ((PanoramaRenderer)renderer).setGyroMode(isGyroMode);
            }
        });

        // Gyro mode starts on only if the intent asks for it and the device has a gyro.
        isGyroMode = getIntent().getBooleanExtra("extra_gyro_enabled", false) && Utils.hasGyro(this);
        ((ImageButton)gyro).setImageResource(isGyroMode ? R.drawable.ic_touch_app_white_24dp : R.drawable.ic_explore_white_24dp);

        // pano
        SurfaceView surfaceView = new SurfaceView(this);
        surfaceView.setFrameRate(60.0);
        // Frames are drawn only on request rather than continuously; 60 is the frame-rate setting.
        surfaceView.setRenderMode(ISurface.RENDERMODE_WHEN_DIRTY);
        PanoramaRenderer panoramaRenderer;

        // When called from onCreate, no load has started yet, so bitmaps is null and the
        // single-bitmap constructor gets a null bitmap; the images arrive later through setBitmap
        // or setBitmaps.
        if(bitmaps == null) {
            panoramaRenderer = new PanoramaRenderer(this, surfaceView, bitmap, maxBitmapSize, isGyroMode);
        } else {
            panoramaRenderer = new PanoramaRenderer(this, surfaceView, bitmaps, maxBitmapSize, isGyroMode);
        }

        // From onCreate this flag is still false, so the progress view stays until a load
        // finishes.
        if(isBitmapReady) {
            updateUI();
        }

        panoramaRenderer.setAutoPan(getIntent().getBooleanExtra("extra_auto_pan_enabled", false));

        // Stored before any posted callback can run, since those callbacks cast this field to
        // PanoramaRenderer.
        this.renderer = panoramaRenderer;
        surfaceView.setSurfaceRenderer(panoramaRenderer);

        FrameLayout surfaceContainer = (FrameLayout) findViewById(R.id.surface_container);
        surfaceContainer.addView(surfaceView);
    }

    private void initView() {
        initPanoramaView();
    }

    public double getPosePitch() {
        // Returns 0 when the extra is absent; onCreate treats 0 as unset and falls back to the XMP
        // value.
        return getIntent().getDoubleExtra("extra_pose_pitch", 0);
    }

    public double getPoseRoll() {
        return getIntent().getDoubleExtra("extra_pose_roll", 0);
    }

    /**
     * Number of downloads that have finished; shared by all download threads.
     */
    private int count = 0;

    /**
     * Synchronized so two threads finishing together get different values; it returns the value
     * before incrementing, so the first finisher sees 0.
     */
    private synchronized int updateCount() {
        return count ++;
    }

    private void updateUI() {
        progress.setVisibility(View.GONE);
        // The gyro button is shown only on devices that have a gyro.
        if(Utils.hasGyro(this)) {
            gyro.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // requestWindowFeature has to come before setContentView, which initView calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final Intent intent = getIntent();
        final int defaultBitmapSize =  intent.getIntExtra("extra_default_bitmap_size", 1024);
        final int mode =  intent.getIntExtra("extra_mode", 0);
        maxBitmapSize = Utils.getMaxBitmapSize(this, mode, defaultBitmapSize);

        String action = intent.getAction();

        // Runs before any load branch so the renderer already exists when the posted runnables use
        // it.
        initView();

        if (Intent.ACTION_SEND.equals(action)) {
            // The single EXTRA_STREAM item, or else the intent data.
            Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            final Uri uri = streamUri != null ? streamUri : getIntent().getData();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The size limit is doubled here: with maxBitmapSize 1024 the shared image
                        // may be up to 2048.
                        bitmap = XmpHelper.handleSendImage(PanoramaVrCompatActivity.this, uri, maxBitmapSize * 2);
                    } catch (OutOfMemoryError error) {
                        error.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Posted whether or not decoding succeeded.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Read from XmpHelper's static fields after handleSendImage has
                                // returned; fov and offset are only logged.
                                float fov = XmpHelper.fov;
                                float offset = XmpHelper.offsetFov;
                                double posePitch = getPosePitch();
                                // An explicit 0 in the intent cannot be told apart from a missing
                                // extra, so it also falls back to the XMP pitch.
                                if(posePitch == 0) {
                                    posePitch = XmpHelper.posePitch;
                                }
                                double poseRoll = getPoseRoll();
                                if(poseRoll == 0) {
                                    poseRoll = XmpHelper.poseRoll;
                                }

                                Logger.d(TAG, "fov:"+fov+" offset:"+offset+" pitch:"+posePitch+" roll:"+poseRoll);

                                ((PanoramaRenderer)renderer).setPose(posePitch, poseRoll);

                                ((PanoramaRenderer)renderer).setBitmap(bitmap);

                                isBitmapReady = true;
                                updateUI();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }).start();
        } else if(Intent.ACTION_SEND_MULTIPLE.equals(action)) {

            int count = 0;

            ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if(uris != null) {
                // One face per slot: the first six images.
                imageUris.addAll(uris.subList(0, Math.min(uris.size(), 6)));
                // Each URI's position in the list becomes its slot index in bitmaps.
                for (Uri uri : imageUris) {
                    downloadUrl(count++, uri.toString());
                }
            }

        } else {
            ViewportRestClient.get("contents/" + intent.getStringExtra("extra_content_id") + "?sdk=" + "vjs-0.1", new ViewportRestClient.ResponseHandler() {
                @Override
                public void onSuccess(String result) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        if (obj.has("response")) {
                            JSONObject response = obj.getJSONObject("response");

                            imageUris.clear();

                            // Replaced by the second-to-last path segment of thumbnailRight, so a
                            // path ending in /2048/right.jpg gives 2048; a non-numeric segment
                            // leaves 1024.
                            int width = 1024;
                            Uri uri = null;
                            Uri uriCDN = null;
                            boolean useCDN = false;
                            if (response.has("thumbnailRight")) {

                                uri = Uri.parse(response.getString("thumbnailRight"));
                                List<String> segments = uri.getPathSegments();
                                if (segments.size() > 2) {
                                    try {
                                        width = Integer.parseInt(segments.get(segments.size() - 2));
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (response.has("renderableCDN")) {
                                useCDN = true;
                                // With a CDN, maxBitmapSize is recomputed from width, and the base
                                // becomes <renderableCDN>/<size>/<size>/; each face is then that
                                // base plus the last segment of its thumbnail URL, such as
                                // <cdn>/2048/2048/right.jpg.
                                maxBitmapSize = Utils.getMaxBitmapSize(PanoramaVrCompatActivity.this, mode, width);
                                uriCDN = Uri.parse(response.getString("renderableCDN") + "/" + maxBitmapSize + "/" + maxBitmapSize + "/");
                            }
                            // Faces are queued in the order right, left, up, down, front, behind;
                            // a missing key is skipped, so later faces move down one index.
                            if (uri != null) {
                                imageUris.add(useCDN ? Uri.withAppendedPath(uriCDN, uri.getLastPathSegment()) : uri);
                            }
                            if (response.has("thumbnailLeft")) {
                                uri = Uri.parse(response.getString("thumbnailLeft"));
                                imageUris.add(useCDN ? Uri.withAppendedPath(uriCDN, uri.getLastPathSegment()) : uri);
                            }
                            if (response.has("thumbnailUp")) {
                                uri = Uri.parse(response.getString("thumbnailUp"));
                                imageUris.add(useCDN ? Uri.withAppendedPath(uriCDN, uri.getLastPathSegment()) : uri);
                            }
                            if (response.has("thumbnailDown")) {
                                uri = Uri.parse(response.getString("thumbnailDown"));
                                imageUris.add(useCDN ? Uri.withAppendedPath(uriCDN, uri.getLastPathSegment()) : uri);
                            }
                            if (response.has("thumbnailFront")) {
                                uri = Uri.parse(response.getString("thumbnailFront"));
                                imageUris.add(useCDN ? Uri.withAppendedPath(uriCDN, uri.getLastPathSegment()) : uri);
                            }
                            if (response.has("thumbnailBehind")) {
                                uri = Uri.parse(response.getString("thumbnailBehind"));
                                imageUris.add(useCDN ? Uri.withAppendedPath(uriCDN, uri.getLastPathSegment()) : uri);
                            }
                            // Downloads start only after the list is complete, so imageUris.size()
                            // is final when the threads compare their count against it.
                            int count = 0;
                            for (Uri downloadUri : imageUris) {
                                downloadUrl(count++, downloadUri.toString());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Nothing can be shown, so the viewer closes.
                @Override
                public void onFailure(int statusCode, String response, Throwable error) {
                    finish();
                }
            });
        }
    }
}
