/*
 * Shows a panorama in a Rajawali surface driven by a PanoramaRenderer, configured entirely from
 * the fragment's argument bundle, which newInstance or Builder fill. onAttach keeps the context
 * and, if it implements ViewerListener, the listener. onActivityCreated sizes textures, builds the
 * view and renderer, then loads images from the uri argument or, without uris, from a REST content
 * lookup. One uri is decoded into a single bitmap and handed over through a main-thread handler
 * message. Several uris are downloaded in parallel into a six-slot array that the renderer
 * receives once the shared counter shows the batch is done, and only then do the progress view and
 * buttons change.
 */
package com.alriza.viewport;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alriza.viewport.imaging.XmpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.view.ISurface;
import org.rajawali3d.view.SurfaceView;

public class PanoramaVrFragment extends Fragment {
  private static final String TAG = PanoramaVrFragment.class.getSimpleName();

  /**
   * Looked up in initPanoramaView from the inflated layout; updateUI and the load error paths
   * change their visibility.
   */
  private View progress, cardboard, gyro;
  /**
   * Always a PanoramaRenderer once initPanoramaView has run; kept as the base type and cast at
   * each use.
   */
  private Renderer renderer;
  private Context context;
  private ViewerListener listener;
  /**
   * Current control mode passed to the renderer: true follows the gyro, false uses touch; the gyro
   * button flips it.
   */
  private boolean isGyroMode;
  /**
   * Single image for one-uri loads, while bitmaps holds the slots of a multi-image load; onDestroy
   * recycles both.
   */
  private Bitmap bitmap;

  /**
   * Bound to the main looper so renderer and view updates requested from loader threads run on the
   * UI thread; message 1 means the single bitmap is ready.
   */
  private Handler mHandler = new Handler(Looper.getMainLooper()) {
    @Override public void handleMessage(@NonNull Message msg) {
      super.handleMessage(msg);
      if (msg.what == 1) {
        setRendererBitmap();
      }
    }
  };
  /**
   * Edge length in pixels passed to the decoders and the renderer; replaced in onActivityCreated,
   * and again when the response names a CDN.
   */
  private int maxBitmapSize = 1024;
  private ArrayList<Uri> imageUris = new ArrayList<>();
  private Bitmap[] bitmaps;
  /**
   * Downloads finished in the current multi-image batch; reset to 0 before each batch and advanced
   * only through updateCount.
   */
  private int count = 0;

  /**
   * Fetches one image on its own thread into slot index of bitmaps, so the threads of one batch
   * write separate slots.
   */
  private void downloadUrl(final int index, final String url) {
    new Thread(new Runnable() {
      @Override public void run() {
        bitmaps[index] = Utils.getBitmapFromURL(url, maxBitmapSize, maxBitmapSize);
        // updateCount returns the count before incrementing, so the last of the queued downloads
        // to finish sees pos imageUris.size() - 1.
        final int pos = updateCount();

        // The renderer receives the array only after every queued download has completed. The
        // post moves that call and the view updates onto the main thread.
        if (pos >= imageUris.size() - 1) {
          mHandler.post(new Runnable() {
            @Override public void run() {
              try {
                ((PanoramaRenderer) renderer).setBitmaps(bitmaps);
                updateUI();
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
   * Needs getView() to be non-null, so it runs from onActivityCreated after onCreateView, and
   * before any load starts: the renderer is built from whatever bitmap or bitmaps the fields hold
   * then and gets images later through setBitmap or setBitmaps.
   */
  private void initPanoramaView() {
    progress = getView().findViewById(R.id.progress);
    cardboard = getView().findViewById(R.id.viewer_cardboard);
    cardboard.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (listener != null) {
          listener.onCardboardClick();
        }
      }
    });

    gyro = getView().findViewById(R.id.viewer_gyro);
    gyro.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        isGyroMode = !isGyroMode;
        ((ImageButton) v).setImageResource(
            isGyroMode ? R.drawable.ic_touch_app_white_24dp : R.drawable.ic_explore_white_24dp);
        ((PanoramaRenderer) renderer).setGyroMode(isGyroMode);
      }
    });
    // Gyro mode starts on only when the argument asks for it and the device has a gyro; the touch
    // icon is shown while gyro mode is on and the explore icon otherwise.
    isGyroMode = isGyroEnabled() && Utils.hasGyro(context);
    ((ImageButton) gyro).setImageResource(
        isGyroMode ? R.drawable.ic_touch_app_white_24dp : R.drawable.ic_explore_white_24dp);

    SurfaceView surfaceView = new SurfaceView(context);
    surfaceView.setFrameRate(60.0);
    // With RENDERMODE_WHEN_DIRTY frames are drawn on request instead of continuously.
    surfaceView.setRenderMode(ISurface.RENDERMODE_WHEN_DIRTY);
    // The multi-image constructor is used only when a slot array already exists; otherwise the
    // single-bitmap one, possibly with a null bitmap.
    PanoramaRenderer panoRenderer = bitmaps == null ? new PanoramaRenderer(context, surfaceView, bitmap, maxBitmapSize,
        isGyroMode)
        : new PanoramaRenderer(context, surfaceView, bitmaps, maxBitmapSize, isGyroMode);

    float fov = getFov();
    panoRenderer.setFov(fov);
    panoRenderer.setAutoPan(isAutoPanEnabled());
    panoRenderer.setPanorama(isPanorama());
    // Assigned before the surface gets the renderer, so the click handlers and the loaders can
    // cast and use it.
    renderer = panoRenderer;
    surfaceView.setSurfaceRenderer(panoRenderer);

    ((FrameLayout) getView().findViewById(R.id.surface_container)).addView(surfaceView);
  }

  /**
   * Creates a new instance of PanoramaVrFragment
   *
   * @param contentId The content id of the panorama
   * (nullable)
   * @param mode The mode
   * @param uris The image uris
   * @param isGyroEnabled {@code true} if it should use the gyro in the beginning, otherwise
   * {@code false}
   * @param isAutoPanEnabled {@code true} if it should enable auto pan, otherwise {@code false}
   * @return The new instance of PanoramaVrFragment
   */
  public static PanoramaVrFragment newInstance(@Nullable String contentId, ArrayList<Uri> uris,
      int mode, boolean isGyroEnabled, boolean isAutoPanEnabled, boolean isPanorama, float fov) {
    // Puts no pose or layout id, so those read back as 0 and the default layout and the image's
    // own pose apply.
    PanoramaVrFragment pano = new PanoramaVrFragment();
    Bundle bundle = new Bundle();
    bundle.putString("content_id", contentId);
    bundle.putInt("mode", mode);
    bundle.putParcelableArrayList("uris", uris);
    bundle.putBoolean("is_gyro_enabled", isGyroEnabled);
    bundle.putBoolean("is_auto_pan_enabled", isAutoPanEnabled);
    bundle.putBoolean("is_panorama", isPanorama);
    bundle.putFloat("fov", fov);
    pano.setArguments(bundle);
    return pano;
  }

  /**
   * Runs on the main thread through message 1. Pitch and roll from the arguments win unless they
   * are 0, which a missing key also yields; then the XmpHelper values are used. A nonzero fov
   * limits longitude from offset to fov + offset, e.g. offset 90 and fov 180 give 90 to 270. An
   * exception is printed and skips updateUI.
   */
  private void setRendererBitmap() {
    try {
      float fov = XmpHelper.fov;
      float offset = XmpHelper.offsetFov;
      double pitch = getPosePitch();
      if (pitch == 0) pitch = XmpHelper.posePitch;
      double roll = getPoseRoll();
      if (roll == 0) roll = XmpHelper.poseRoll;
      Logger.d(TAG, "fov:" + fov + " offset:" + offset + " pitch:" + pitch + " roll:" + roll);
      ((PanoramaRenderer) renderer).setPose(pitch, roll);
      if (fov != 0) {
        ((PanoramaRenderer) renderer).setLonLimit(offset, fov + offset);
      }
      ((PanoramaRenderer) renderer).setBitmap(bitmap);
      updateUI();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Synchronized because every download thread calls it; returns the pre-increment value, so three
   * downloads see 0, 1 and 2 in completion order.
   */
  private synchronized int updateCount() {
    return count++;
  }

  /**
   * Touches views, so it must run on the main thread; both load paths reach it through mHandler.
   */
  private void updateUI() {
    progress.setVisibility(View.GONE);
    // Only show the viewer buttons the device supports.
    if (Utils.isCardboardSupported(context)) cardboard.setVisibility(View.VISIBLE);
    if (Utils.hasGyro(context)) gyro.setVisibility(View.VISIBLE);
  }


  /**
   * These getters read the argument bundle on each call; a key that was never set yields null, 0
   * or false.
   */
  public String getContentId() {
    return getArguments().getString("content_id");
  }

  public float getFov() {
    return getArguments().getFloat("fov");
  }

  public int getMode() {
    return getArguments().getInt("mode");
  }

  public double getPosePitch() {
    return getArguments().getDouble("pose_pitch");
  }

  public double getPoseRoll() {
    return getArguments().getDouble("pose_roll");
  }

  public ArrayList<Uri> getUris() {
    return getArguments().getParcelableArrayList("uris");
  }

  public boolean isAutoPanEnabled() {
    return getArguments().getBoolean("is_auto_pan_enabled");
  }

  public boolean isGyroEnabled() {
    return getArguments().getBoolean("is_gyro_enabled");
  }

  public boolean isPanorama() {
    return getArguments().getBoolean("is_panorama");
  }

  /**
   * Order matters: maxBitmapSize is set before initPanoramaView hands it to the renderer, and the
   * views exist before updateUris or the REST callbacks use progress and renderer. A non-empty uri
   * argument takes precedence over the content id.
   */
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    int mode = getMode();

    maxBitmapSize = Utils.getMaxBitmapSize(context, mode, 1024);

    ArrayList<Uri> list = getUris();
    initPanoramaView();
    if (list != null && list.size() > 0) {
      updateUris(list);
    } else {
      // The content response's thumbnail fields supply up to six image uris.
      String url = "contents/" + getContentId() + "?sdk=vjs-0.1";
      ViewportRestClient.get(url, new ViewportRestClient.ResponseHandler() {
        @Override public void onSuccess(String responseBody) {
          try {
            JSONObject obj = new JSONObject(responseBody);
            if (obj.has("response")) {
              JSONObject response = obj.getJSONObject("response");
              imageUris.clear();
              Uri rightUri = null;
              int size = 1024;
              // The right thumbnail's second-to-last path segment is read as the source size: a
              // path ending /2048/r.jpg gives 2048. Two segments or fewer, or a non-numeric
              // segment, keep 1024.
              if (response.has("thumbnailRight")) {
                rightUri = Uri.parse(response.getString("thumbnailRight"));
                List<String> paths = rightUri.getPathSegments();
                if (paths.size() > 2) {
                  try {
                    size = Integer.parseInt(paths.get(paths.size() - 2));
                  } catch (NumberFormatException e) {
                    e.printStackTrace();
                  }
                }
              }
              Uri baseUri = null;
              boolean cdn = false;
              // With a CDN base the size is recomputed from the parsed source size: for 1024 the
              // base is the CDN value followed by /1024/1024/, and each thumbnail's last segment
              // is appended to it. Without a CDN the thumbnail uris are used as given.
              if (response.has("renderableCDN")) {
                maxBitmapSize = Utils.getMaxBitmapSize(context, mode, size);
                baseUri = Uri.parse(response.getString("renderableCDN")
                    + "/"
                    + maxBitmapSize
                    + "/"
                    + maxBitmapSize
                    + "/");
                cdn = true;
              }
              // Faces are appended in the fixed order right, left, up, down, front, behind; a
              // missing field is skipped, so later faces move into earlier slots.
              if (rightUri != null) {
                imageUris.add(cdn ? Uri.withAppendedPath(baseUri, rightUri.getLastPathSegment())
                    : rightUri);
              }
              if (response.has("thumbnailLeft")) {
                Uri uri = Uri.parse(response.getString("thumbnailLeft"));
                imageUris.add(cdn ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
              }
              if (response.has("thumbnailUp")) {
                Uri uri = Uri.parse(response.getString("thumbnailUp"));
                imageUris.add(cdn ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
              }
              if (response.has("thumbnailDown")) {
                Uri uri = Uri.parse(response.getString("thumbnailDown"));
                imageUris.add(cdn ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
              }
              if (response.has("thumbnailFront")) {
                Uri uri = Uri.parse(response.getString("thumbnailFront"));
                imageUris.add(cdn ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
              }
              if (response.has("thumbnailBehind")) {
                Uri uri = Uri.parse(response.getString("thumbnailBehind"));
                imageUris.add(cdn ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
              }
              // Same batch setup as updateUris: a fresh six-slot array and the count reset before
              // any thread starts.
              int index = 0;
              bitmaps = new Bitmap[6];
              count = 0;
              for (Uri uri : imageUris) {
                downloadUrl(index, uri.toString());
                index++;
              }
            }
          } catch (JSONException e) {
            // A malformed body is reported to the listener and the progress view is hidden, while
            // the buttons stay hidden.
            e.printStackTrace();
            if (listener != null) listener.onError(e);
            progress.setVisibility(View.GONE);
          }
        }

        // A request failure ends the same way as a parse error.
        @Override public void onFailure(int statusCode, String responseBody, Throwable error) {
          if (listener != null) listener.onError(error);
          progress.setVisibility(View.GONE);
        }
      });
    }
  }

  @Override public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;
    // Callbacks come only from a host that implements ViewerListener; otherwise listener stays
    // null and each call site checks for that.
    if (context instanceof ViewerListener) {
      listener = (ViewerListener) context;
    }
  }

  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // Forwarded to the renderer; nothing happens before initPanoramaView has built it.
    if (renderer != null && renderer instanceof PanoramaRenderer) {
      ((PanoramaRenderer) renderer).onConfigurationChanged(configuration);
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment instance and its fields survive activity recreation instead of being rebuilt.
    setRetainInstance(true);
  }

  @Nullable @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // A layout id of 0, which a missing key also returns, selects the default layout; a custom
    // layout needs the view ids initPanoramaView looks up.
    int id = getArguments().getInt("layout_id");
    id = id == 0 ? R.layout.vp_activity_pano_vr : id;
    return inflater.inflate(id, container, false);
  }

  /**
   * With a retained instance this runs only when the fragment is finally destroyed, not on
   * rotation, so the bitmaps are recycled just then.
   */
  @Override public void onDestroy() {
    try {
      if (bitmaps != null) {
        for (Bitmap bitmap : bitmaps) {
          if (bitmap != null) {
            bitmap.recycle();
          }
        }
      }
      if (bitmap != null) {
        bitmap.recycle();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    super.onDestroy();
  }

  /**
   * Update the panorama uris
   *
   * @param list The new image uris
   */
  public void updateUris(@NonNull final ArrayList<Uri> list) {
    // One uri is treated as a single image read through XmpHelper; any other count is a
    // multi-image set.
    if (list.size() == 1) {
      final Uri uri = list.get(0);
      new Thread(new Runnable() {
        @Override public void run() {
          Throwable error = null;
          try {
            // Decoded at twice maxBitmapSize; OutOfMemoryError is caught alongside exceptions, so
            // a too-large image leads to the error report below.
            bitmap = XmpHelper.handleSendImage(context, uri, maxBitmapSize * 2);
          } catch (OutOfMemoryError | Exception e) {
            error = e;
            e.getStackTrace();
          }
          // error stays null when the helper returns null without throwing.
          if (bitmap == null && listener != null) {
            listener.onError(error);
          }
          // Removing pending messages first leaves at most one queued message 1; it is sent
          // whether or not decoding succeeded.
          mHandler.removeMessages(1);
          mHandler.sendEmptyMessage(1);
        }
      }).start();
    } else {
      int index = 0;
      bitmaps = new Bitmap[6];
      // A new load counts its own downloads, one face per slot: the first six.
      count = 0;
      // Copies at most the first six uris, so extra entries are ignored and the completion check
      // compares against the copied size.
      imageUris = new ArrayList<>(list.subList(0, Math.min(list.size(), 6)));
      for (Uri uri : imageUris) {
        downloadUrl(index, uri.toString());
        index++;
      }
    }
  }

  /**
   * Fluent alternative to newInstance that can also set pose and layout; each setter writes one
   * argument key read by the fragment's getters, and unset keys fall back to their defaults.
   */
  public static class Builder {
    private Bundle bundle;

    public Builder() {
      bundle = new Bundle();
    }

    public PanoramaVrFragment build() {
      PanoramaVrFragment pano = new PanoramaVrFragment();
      pano.setArguments(bundle);
      return pano;
    }

    /**
     * Set the content id of the panorama (optional)
     *
     * @param contentId The content id of the panorama
     * @return The pano builder itself
     */
    public Builder setContentId(@Nullable String contentId) {
      bundle.putString("content_id", contentId);
      return this;
    }

    public Builder setFov(float fov) {
      bundle.putFloat("fov", fov);
      return this;
    }

    /**
     * Set the auto pan enable or not
     *
     * @param isAutoPanEnabled {@code true} if it should enable auto pan, otherwise {@code false}
     * @return The pano builder itself
     */
    public Builder setIsAutoPanEnabled(boolean isAutoPanEnabled) {
      bundle.putBoolean("is_auto_pan_enabled", isAutoPanEnabled);
      return this;
    }

    /**
     * Set the Gyro enable or not
     *
     * @param isGyroEnabled {@code true} if it should use the gyro in the beginning, otherwise
     * {@code false}
     * @return The pano builder itself
     */
    public Builder setIsGyroEnabled(boolean isGyroEnabled) {
      bundle.putBoolean("is_gyro_enabled", isGyroEnabled);
      return this;
    }

    public Builder setIsPanorama(boolean isPanorama) {
      bundle.putBoolean("is_panorama", isPanorama);
      return this;
    }

    /**
     * 0 keeps the default layout.
     */
    public Builder setLayoutRes(@LayoutRes int layoutId) {
      bundle.putInt("layout_id", layoutId);
      return this;
    }

    public Builder setMode(int mode) {
      bundle.putInt("mode", mode);
      return this;
    }

    /**
     * A stored pitch or roll of 0 is replaced by the image's own value in setRendererBitmap.
     */
    public Builder setPose(double pitch, double roll) {
      bundle.putDouble("pose_pitch", pitch);
      bundle.putDouble("pose_roll", roll);
      return this;
    }

    public Builder setUris(@NonNull ArrayList<Uri> uris) {
      bundle.putParcelableArrayList("uris", uris);
      return this;
    }
  }
}
