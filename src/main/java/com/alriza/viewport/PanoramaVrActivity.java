/*
 * Shows a panorama either as one image loaded from a shared URI or as up to six cube-face images
 * downloaded from URLs. It draws in one of two views: a flat view, with a PanoramaRenderer on a
 * Rajawali SurfaceView, or a Cardboard stereo view, with a PanoramaVRRenderer inside a GvrView.
 * onCreate reads the intent, picks the source and calls initView before any load starts. Loads run
 * on worker threads and hand their results back through mHandler, so the current renderer gets the
 * images and the progress view is hidden on the main thread. Both views share renderer, bitmap and
 * bitmaps, so switching views rebuilds the renderer from whatever images are already held, and the
 * Cardboard renderer's home, next and previous callbacks step through indexUris with loadUri.
 */
package com.alriza.viewport;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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

import com.google.vr.sdk.base.GvrView;
import com.alriza.viewport.imaging.XmpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.view.ISurface;
import org.rajawali3d.view.SurfaceView;

public class PanoramaVrActivity extends Activity implements PanoramaVRRenderer.VRListener {

    public static final String EXTRA_IS_REPEAT = "extra_is_repeat";
    /**
     * When true the activity opens straight into the Cardboard view, and through cardboardOnlyMode
     * it gets no close button to leave it.
     */
    public static final String EXTRA_CARDBOARD_MODE = "extra_cardboard_mode";
    /**
     * Requested edge length in pixels for decoded images, default 1024; onCreate passes it through
     * Utils.getMaxBitmapSize rather than using it directly.
     */
    public static final String EXTRA_DEFAULT_BITMAP_SIZE = "extra_default_bitmap_size";
    /**
     * Read in initPanoramaView to set automatic panning on the flat renderer.
     */
    public static final String EXTRA_AUTO_PAN_ENABLED = "extra_auto_pan_enabled";
    /**
     * Gyro mode starts on only when this is true and Utils.hasGyro also reports a gyroscope.
     */
    public static final String EXTRA_GYRO_ENABLED = "extra_gyro_enabled";
    private static final String TAG = PanoramaVrActivity.class.getSimpleName();
    public static final String EXTRA_MODE = "extra_mode";
    /**
     * These pose angles override the ones XmpHelper reports, except when they are 0, which counts
     * as unset.
     */
    public static final String EXTRA_POSE_PITCH = "extra_pose_pitch";
    public static final String EXTRA_POSE_ROLL = "extra_pose_roll";
    public static final String EXTRA_TYPE = "extra_type";
    /**
     * Used when the action is neither ACTION_SEND nor ACTION_SEND_MULTIPLE, to build the REST path
     * for the content.
     */
    public static final String EXTRA_CONTENT_ID = "extra_content_id";
    /**
     * Carries work from the download and decode threads back to the main thread, where views and
     * renderers are touched.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Edge limit in pixels for downloads; loadUri asks XmpHelper for twice this. onCreate replaces
     * it, and a REST response with renderableCDN replaces it again.
     */
    private int maxBitmapSize = 1024;
    /**
     * Cube-face sources in slot order; its size tells downloadUrl how many downloads must finish
     * before the faces are handed over.
     */
    private ArrayList<Uri> imageUris = new ArrayList<>();
    private GvrView gvrView;
    /**
     * Single panorama image from loadUri, recycled before each new load and in onDestroy.
     */
    private Bitmap bitmap;
    /**
     * Either a PanoramaVRRenderer or a PanoramaRenderer, depending on which view initView built
     * last; callers pick the cast from cardboardMode.
     */
    private Renderer renderer;
    /**
     * Six cube-face slots filled by position from worker threads; slots with no source stay null.
     */
    private Bitmap[] bitmaps;
    /**
     * Views of the layout set last; cardboard and gyro exist only in the flat layout.
     */
    private View progress, gyro, cardboard;
    private boolean isGyroMode;
    /**
     * cardboardMode tracks which view is wanted; cardboardOnlyMode keeps the starting value, so a
     * viewer opened in Cardboard mode has no way back to the flat view.
     */
    private boolean cardboardMode, cardboardOnlyMode;
    /**
     * Set once images reach the flat renderer, so a rebuilt flat view shows its buttons at once.
     */
    private boolean isBitmapReady = false;
    /**
     * Single-image sources that onHome, onNext and onPrev step through; set only for ACTION_SEND.
     */
    private ArrayList<Uri> indexUris;
    /**
     * Position in indexUris; onNext and onPrev clamp it to the list bounds.
     */
    private int index;
    /**
     * Number of finished downloads, changed only through updateCount.
     */
    private int count = 0;

    /**
     * Fetches one cube face on its own thread into slot position, which must be below 6. When the
     * last download ends, the whole array goes to the current renderer on the main thread.
     */
    private void downloadUrl(final int position, final String url) {
        // Made before the worker starts, so all the downloads fill one array.
        if (bitmaps == null) {
            bitmaps = new Bitmap[6];
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                bitmaps[position] = Utils.getBitmapFromURL(url, maxBitmapSize, maxBitmapSize);
                // updateCount returns the value before incrementing, so the last of the queued
                // downloads to finish is the first to see imageUris.size() - 1. Downloads that
                // return null still count.
                int count = updateCount();
                // With six faces, updateCount hands out 0 to 5, and only the thread that gets 5
                // posts the update.
                if (count >= imageUris.size() - 1) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Checked when the post runs, not when the download began, so the
                                // faces go to whichever renderer is current then.
                                if (cardboardMode) {
                                    ((PanoramaVRRenderer)renderer).setBitmaps(bitmaps);
                                    updateCardboardUI();
                                } else {
                                    ((PanoramaRenderer) renderer).setBitmaps(bitmaps);
                                    isBitmapReady = true;
                                    updateUI();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            }

        }).start();

    }

    /**
     * Builds the stereo view in landscape with a new PanoramaVRRenderer. It uses the six faces if
     * a download array exists, or else the single bitmap.
     */
    private void initCardboardView() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.vp_activity_vr);
        progress = findViewById(R.id.progress);
        gvrView = (GvrView) findViewById(R.id.gvr_view);
        // Only a viewer that can return to the flat view gets a close action: it clears
        // cardboardMode and rebuilds through initView.
        if (!cardboardOnlyMode) {
            gvrView.setOnCloseButtonListener(new Runnable() {
                @Override
                public void run() {
                    // Posted so the teardown and the new layout run on the main thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // need to set to false
                            cardboardMode = false;
                            // Nulling the view makes onPause, onResume, onBackPressed and
                            // onDestroy skip it once the flat view is up.
                            gvrView.shutdown();
                            gvrView = null;
                            initView();
                        }
                    });
                }
            });
        }
        PanoramaVRRenderer renderer;
        if (bitmaps == null) {
            renderer = new PanoramaVRRenderer(this, bitmap, maxBitmapSize);
        } else {
            renderer = new PanoramaVRRenderer(this, bitmaps, maxBitmapSize);
        }
        // Home and next controls appear only when there is more than one shared image to step
        // through.
        if (indexUris != null && indexUris.size() > 1) {
            renderer.setHomeVisible(true);
            renderer.setNextVisible(true);
        }
        this.renderer = renderer;
        gvrView.setRenderer(renderer);
    }

    /**
     * Builds the flat view in any orientation, wires the Cardboard and gyro buttons, and adds a
     * fresh Rajawali surface whose PanoramaRenderer is built from the images already held.
     */
    private void initPanoramaView() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        setContentView(R.layout.vp_activity_pano_vr);
        progress = findViewById(R.id.progress);
        cardboard = findViewById(R.id.viewer_cardboard);
        // Sets cardboardMode and rebuilds; initView still falls back to this flat view when
        // Cardboard is not supported.
        cardboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cardboardMode = true;
                initView();
            }
        });
        gyro = findViewById(R.id.viewer_gyro);
        gyro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips gyro mode, swaps the icon to match and passes the new mode to the
                // renderer.
                isGyroMode = !isGyroMode;
                ((ImageButton) v).setImageResource(isGyroMode ? R.drawable.ic_touch_app_white_24dp : R.drawable.ic_explore_white_24dp);
                ((PanoramaRenderer) renderer).setGyroMode(isGyroMode);
            }
        });
        // Read from the intent each time this view is built, so a manual toggle is not kept across
        // a trip into Cardboard and back.
        isGyroMode = getIntent().getBooleanExtra(EXTRA_GYRO_ENABLED, false) && Utils.hasGyro(this);
        ((ImageButton) gyro).setImageResource(isGyroMode ? R.drawable.ic_touch_app_white_24dp : R.drawable.ic_explore_white_24dp);
        SurfaceView surface = new SurfaceView(this);
        surface.setFrameRate(60.0);
        // Frames are drawn only on request rather than continuously.
        surface.setRenderMode(ISurface.RENDERMODE_WHEN_DIRTY);
        PanoramaRenderer renderer;
        if (bitmaps == null) {
            renderer = new PanoramaRenderer(this, surface, bitmap, maxBitmapSize, isGyroMode);
        } else {
            renderer = new PanoramaRenderer(this, surface, bitmaps, maxBitmapSize, isGyroMode);
        }
        // If images arrived before this rebuild, progress is hidden and the buttons are shown now;
        // otherwise the load that finishes later calls updateUI.
        if (isBitmapReady) {
            updateUI();
        }
        renderer.setAutoPan(getIntent().getBooleanExtra(EXTRA_AUTO_PAN_ENABLED, false));
        this.renderer = renderer;
        surface.setSurfaceRenderer(renderer);
        ((FrameLayout) findViewById(R.id.surface_container)).addView(surface);
    }

    /**
     * Uses the Cardboard view only when cardboardMode is set and Utils.isCardboardSupported
     * agrees; otherwise it uses the flat view.
     */
    private void initView() {
        if (cardboardMode && Utils.isCardboardSupported(this)) {
            initCardboardView();
        } else {
            initPanoramaView();
        }
    }

    /**
     * Marks a load as in progress so onHome, onNext and onPrev ignore input until it ends. Both
     * branches and the error path below clear it again.
     */
    private void loadUri(final Uri uri) {
        isLoading = true;
        // Goes through mHandler so the progress view is shown on the main thread, whichever thread
        // called loadUri.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.VISIBLE);
            }


        });
        // The previous image is recycled before the next is decoded, so only one full image is
        // held during the decode.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (bitmap != null) {
                        bitmap.recycle();
                        bitmap = null;
                    }
                    // Asks for twice the limit, for example 2048 when maxBitmapSize is 1024.
                    bitmap = XmpHelper.handleSendImage(PanoramaVrActivity.this, uri, maxBitmapSize * 2);
                } catch (OutOfMemoryError | Exception error) {
                    error.printStackTrace();
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // fov and offsetFov are only logged. Pitch and roll fall back to the
                            // values XmpHelper holds after the decode above.
                            float fov = XmpHelper.fov;
                            float offsetFov = XmpHelper.offsetFov;
                            double posePitch = getPosePitch();
                            // An intent value of exactly 0 counts as unset, so an explicit 0
                            // cannot override the image's own pose.
                            if (posePitch == 0) {
                                posePitch = XmpHelper.posePitch;
                            }
                            double poseRoll = getPoseRoll();
                            if (poseRoll == 0) {
                                poseRoll = XmpHelper.poseRoll;
                            }
                            Logger.d(TAG, "fov:" + fov + " offset:" + offsetFov + " pitch:" + posePitch + " roll:" + poseRoll);
                            if (cardboardMode) {
                                ((PanoramaVRRenderer) renderer).setPose(posePitch, poseRoll);
                                ((PanoramaVRRenderer) renderer).setBitmap(bitmap);
                                isLoading = false;
                                updateCardboardUI();
                            } else {
                                ((PanoramaRenderer) renderer).setPose(posePitch, poseRoll);
                                ((PanoramaRenderer) renderer).setBitmap(bitmap);
                                isBitmapReady = true;
                                isLoading = false;
                                updateUI();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Cleared here as well, so a failed hand-over does not block the
                            // navigation callbacks; the progress view stays visible.
                            isLoading = false;
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The Cardboard layout has no gyro or Cardboard buttons, so only progress is hidden.
     */
    private void updateCardboardUI() {
        progress.setVisibility(View.GONE);
    }

    /**
     * Synchronized because every download thread calls it. It returns the value before the
     * increment, so successive calls get 0, 1, 2 and so on.
     */
    private synchronized int updateCount() {
        return count++;
    }

    /**
     * Hides progress and shows the Cardboard and gyro buttons only where the device supports them.
     * Those views belong to the flat layout, so this must run only while that layout is showing.
     */
    private void updateUI() {
        progress.setVisibility(View.GONE);
        if (Utils.isCardboardSupported(this)) {
            cardboard.setVisibility(View.VISIBLE);
        }
        if (Utils.hasGyro(this)) {
            gyro.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns 0 when the extra is missing, which loadUri treats as unset.
     */
    public double getPosePitch() {
        Intent intent = getIntent();
        return intent.getDoubleExtra(PanoramaVrActivity.EXTRA_POSE_PITCH, 0);
    }

    public double getPoseRoll() {
        Intent intent = getIntent();
        return intent.getDoubleExtra(PanoramaVrActivity.EXTRA_POSE_ROLL, 0);
    }

    /**
     * The activity handles back first, then forwards it to the GvrView while the Cardboard view
     * exists.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (gvrView != null) {
            gvrView.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only the flat renderer is told about configuration changes.
        if (renderer != null && renderer instanceof PanoramaRenderer) {
            ((PanoramaRenderer) renderer).onConfigurationChanged(config);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any content view is set, which initView does further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Utils.goFullscreen(getWindow());
        Intent intent = getIntent();
        int bitmapMaxSize = intent.getIntExtra(EXTRA_DEFAULT_BITMAP_SIZE, 1024);
        final int mode = intent.getIntExtra(PanoramaVrActivity.EXTRA_MODE, 0);
        // The actual limit comes from Utils.getMaxBitmapSize, given the mode and the requested
        // size.
        maxBitmapSize = Utils.getMaxBitmapSize(this, mode, bitmapMaxSize);
        cardboardMode = intent.getBooleanExtra(EXTRA_CARDBOARD_MODE, false);
        cardboardOnlyMode = cardboardMode;
        String action = intent.getAction();
        int index = 0;
        if (Intent.ACTION_SEND.equals(action)) {
            indexUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // With no EXTRA_STREAM list, the single EXTRA_STREAM item, or else the intent data,
            // becomes the single entry.
            if (indexUris == null) {
                indexUris = new ArrayList<>();
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                indexUris.add(imageUri != null ? imageUri : getIntent().getData());
            }
            // initView must run before loadUri, because loadUri's posted steps use progress and
            // renderer, which initView creates.
            initView();
            loadUri(indexUris.get(0));
        } else {
            // The view exists before the downloads start, so their hand-over finds a renderer and
            // a progress view.
            initView();
            if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (uris != null) {
                    // One face per slot: the first six images.
                    imageUris.addAll(uris.subList(0, Math.min(uris.size(), 6)));
                    for (Uri uri : imageUris) {
                        // Each URI's list position becomes its slot in bitmaps.
                        downloadUrl(index++, uri.toString());
                    }
                }
            } else {
                String contentId = intent.getStringExtra(PanoramaVrActivity.EXTRA_CONTENT_ID);
                // The content id is fetched from the REST service, and the reply lists the cube
                // faces.
                String url = "contents/" + contentId + "?sdk=vjs-0.1";
                ViewportRestClient.get(url, new ViewportRestClient.ResponseHandler() {
                    @Override
                    public void onSuccess(String body) {
                        try {
                            JSONObject object = new JSONObject(body);
                            if (object.has("response")) {
                                JSONObject response = object.getJSONObject("response");
                                imageUris.clear();
                                // The next-to-last path segment of thumbnailRight is read as the
                                // size; for example /img/2048/right.jpg gives 2048. With fewer
                                // than three segments or a non-number it stays 1024.
                                int preSize = 1024;
                                Uri thumbnailRightUri = null;
                                if (response.has("thumbnailRight")) {
                                    thumbnailRightUri = Uri.parse(response.getString("thumbnailRight"));
                                    List<String> paths = thumbnailRightUri.getPathSegments();
                                    if (paths.size() > 2) {
                                        try {
                                            preSize = Integer.parseInt(paths.get(paths.size() - 2));
                                        } catch (NumberFormatException error) {
                                            // default
                                            error.printStackTrace();
                                        }
                                    }
                                }
                                Uri baseUri = null;
                                boolean isAppend = false;
                                // Faces are then fetched from renderableCDN/size/size/ plus each
                                // thumbnail's file name, where size is recomputed from preSize;
                                // size 2048 and right.jpg give .../2048/2048/right.jpg.
                                if (response.has("renderableCDN")) {
                                    isAppend = true;
                                    maxBitmapSize = Utils.getMaxBitmapSize(PanoramaVrActivity.this, mode, preSize);
                                    baseUri = Uri.parse(response.getString("renderableCDN") + "/" + maxBitmapSize + "/" + maxBitmapSize + "/");
                                }
                                // Faces are added as right, left, up, down, front, behind. The
                                // slot is the list position, so an absent face moves each later
                                // face down one slot.
                                if (thumbnailRightUri != null) {
                                    imageUris.add(isAppend ? Uri.withAppendedPath(baseUri, thumbnailRightUri.getLastPathSegment()) : thumbnailRightUri);
                                }
                                if (response.has("thumbnailLeft")) {
                                    Uri uri = Uri.parse(response.getString("thumbnailLeft"));
                                    imageUris.add(isAppend ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
                                }
                                if (response.has("thumbnailUp")) {
                                    Uri uri = Uri.parse(response.getString("thumbnailUp"));
                                    imageUris.add(isAppend ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
                                }
                                if (response.has("thumbnailDown")) {
                                    Uri uri = Uri.parse(response.getString("thumbnailDown"));
                                    imageUris.add(isAppend ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
                                }
                                if (response.has("thumbnailFront")) {
                                    Uri uri = Uri.parse(response.getString("thumbnailFront"));
                                    imageUris.add(isAppend ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
                                }
                                if (response.has("thumbnailBehind")) {
                                    Uri uri = Uri.parse(response.getString("thumbnailBehind"));
                                    imageUris.add(isAppend ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
                                }
                                // Downloads start only after the list is complete, because each
                                // download compares the finished count with imageUris.size().
                                int index = 0;
                                for (Uri uri : imageUris) {
                                    downloadUrl(index++, uri.toString());
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is only logged, and the progress view stays up.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String response, Throwable error) {
                        // Nothing can be shown, so the viewer closes.
                        finish();
                    }
                });
            }
        }

    }

    /**
     * Recycles every held image, then clears the trigger listener and shuts down the GvrView if
     * one exists.
     */
    @Override
    protected void onDestroy() {
        try {
            if (bitmaps != null) {
                for (Bitmap bmp : bitmaps) {
                    if (bmp != null) {
                        bmp.recycle();
                    }
                }
            }
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (gvrView != null) {
            gvrView.setOnCardboardTriggerListener(null);
            gvrView.shutdown();
            gvrView = null;
        }
        super.onDestroy();
    }

    /**
     * Guard for onHome, onNext and onPrev, set and cleared by loadUri.
     */
    private boolean isLoading;

    /**
     * Goes back to the first shared image and resets the controls. With one image, home and next
     * are hidden; with more, next is shown; prev is hidden either way. The casts assume the
     * Cardboard view is up.
     */
    @Override
    public void onHome() {
        if (isLoading) {
            return;
        }
        index = 0;
        loadUri(indexUris.get(0));
        int size = indexUris.size();
        if (size == 1) {
            ((PanoramaVRRenderer)renderer).setHomeVisibility(false);
            ((PanoramaVRRenderer)renderer).setNextVisibility(false);
        } else if (size > 1) {
            ((PanoramaVRRenderer)renderer).setNextVisibility(true);
        }
        ((PanoramaVRRenderer)renderer).setPrevVisibility(false);

    }

    /**
     * With three images at index 1, this moves to 2, loads it, shows prev and, since 2 >= 2, hides
     * next. Called again at 2, index becomes 3, nothing loads, and it is clamped back to 2.
     */
    @Override
    public void onNext() {
        if (isLoading) {
            return;
        }
        index++;
        if (index < indexUris.size()) {
            loadUri(indexUris.get(index));
            ((PanoramaVRRenderer)renderer).setPrevVisibility(true);
        }
        if (index >= indexUris.size() - 1) {
            index = indexUris.size() - 1;
            ((PanoramaVRRenderer)renderer).setNextVisibility(false);
        }

    }

    /**
     * Lifecycle calls reach the GvrView only while the Cardboard view exists.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (gvrView != null) {
            gvrView.onPause();
        }
    }

    /**
     * From index 1 this loads image 0, shows next and hides prev. At 0, index becomes -1, nothing
     * loads, and it is clamped back to 0.
     */
    @Override
    public void onPrev() {
        if (isLoading) {
            return;
        }
        index--;
        if (index >= 0) {
            loadUri(indexUris.get(index));
            ((PanoramaVRRenderer)renderer).setNextVisibility(true);
        }
        if (index <= 0) {
            index = 0;
            ((PanoramaVRRenderer)renderer).setPrevVisibility(false);
        }
    }

    /**
     * Resumes the GvrView only while the Cardboard view exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (gvrView != null) {
            gvrView.onResume();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The fullscreen flags are applied again each time the window regains focus.
        if (hasFocus) {
            Utils.setFullscreenModeFlags(getWindow());
        }
    }

}
