/*
 * A clickable ImageView that, given a content id, fetches content metadata over REST, shows its
 * default thumbnail and remembers the face image URIs, or else holds a video URI and type. The id,
 * flags, mode and video settings come from XML attributes in init or from the setters. loadImage
 * sends the request; its success callback resets thumbUrl, fills imageUris and starts a
 * DownloadImageTask, whose onPostExecute sets the bitmap. Listener hears onLoadStart and
 * onLoadEnd, checked for null at each call. A click builds a viewer intent from whatever state the
 * fields hold at that moment.
 */
package com.alriza.viewport;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mode constants are stored as given and later passed to Utils.getMaxBitmapSize and the viewer
 * intent; each video type name has a matching id, converted by getVideoTypeId and
 * getVideoTypeName.
 */
public class ViewportImageView extends ImageView {

    /**
     * The constant MODE_NONE.
     */
    public static final int MODE_NONE = 0;
    /**
     * The constant MODE_LOW.
     */
    public static final int MODE_LOW = 1;
    /**
     * The constant MODE_MEDIUM.
     */
    public static final int MODE_MEDIUM = 2;
    /**
     * The constant MODE_HIGH.
     */
    public static final int MODE_HIGH = 3;

    /**
     * The constant VIDEO_TYPE_NONE.
     */
    public static final String VIDEO_TYPE_NONE = "none";
    /**
     * The constant VIDEO_TYPE_360.
     */
    public static final String VIDEO_TYPE_360 = "vr360";
    /**
     * The constant VIDEO_TYPE_360SBS.
     */
    public static final String VIDEO_TYPE_360SBS = "vr360sbs";
    /**
     * The constant VIDEO_TYPE_360TAB.
     */
    public static final String VIDEO_TYPE_360TAB = "vr360tab";
    /**
     * The constant VIDEO_TYPE_180.
     */
    public static final String VIDEO_TYPE_180 = "vr180";
    /**
     * The constant VIDEO_TYPE_180SBS.
     */
    public static final String VIDEO_TYPE_180SBS = "vr180sbs";
    /**
     * The constant VIDEO_TYPE_180TAB.
     */
    public static final String VIDEO_TYPE_180TAB = "vr180tab";
    /**
     * The constant VIDEO_ID_NONE.
     */
    public static final int VIDEO_ID_NONE = 0;
    /**
     * The constant VIDEO_ID_360.
     */
    public static final int VIDEO_ID_360 = 1;
    /**
     * The constant VIDEO_ID_360SBS.
     */
    public static final int VIDEO_ID_360SBS = 2;
    /**
     * The constant VIDEO_ID_360TAB.
     */
    public static final int VIDEO_ID_360TAB = 3;
    /**
     * The constant VIDEO_ID_180.
     */
    public static final int VIDEO_ID_180 = 4;
    /**
     * The constant VIDEO_ID_180SBS.
     */
    public static final int VIDEO_ID_180SBS = 5;
    /**
     * The constant VIDEO_ID_180TAB.
     */
    public static final int VIDEO_ID_180TAB = 6;

    private static final String TAG = ViewportImageView.class.getSimpleName();

    /**
     * Face image URIs from the latest response, in the order right, left, up, down, front, behind,
     * with absent faces skipped, so the list may hold fewer than six; handed to getViewerIntent on
     * click.
     */
    private ArrayList<Uri> imageUris = new ArrayList<>();

    /**
     * Latest thumbnail download; a new load cancels it so only the newest task reaches
     * onPostExecute and sets the bitmap.
     */
    private DownloadImageTask downloadImageTask;

    /**
     * A non-empty value lets loadImage run and makes a click open the panorama viewer, which wins
     * over videoUri.
     */
    private String viewportId;

    /**
     * Not range-checked; affects only loads and clicks that happen after it is set.
     */
    private int mode = MODE_NONE;

    private boolean isThumbnailEnabled, isAutoPanEnabled, isGyroEnabled;

    /**
     * Cleared at the start of each successful response and set only from "thumbnailDefault"; empty
     * means the load ends as failed.
     */
    private String thumbUrl;

    private Uri videoUri;

    /**
     * Held as a type name string; the XML path converts an int id, while setVideoType stores any
     * string unchanged.
     */
    private String videoType = VIDEO_TYPE_NONE;

    private boolean isRepeat;

    /**
     * May be null; each callback reads it when it fires, so a listener set mid-load still receives
     * onLoadEnd.
     */
    private Listener listener;

    /**
     * Instantiates a new Viewport image view.
     *
     * @param context the context
     */
    public ViewportImageView(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * Instantiates a new Viewport image view.
     *
     * @param context the context
     * @param attrs   the attrs
     */
    public ViewportImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    /**
     * Instantiates a new Viewport image view.
     *
     * @param context  the context
     * @param attrs    the attrs
     * @param defStyle the def style
     */
    public ViewportImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Get video type id int.
     *
     * @param type the type
     * @return the int
     */
    public static int getVideoTypeId(String type) {
        // Null maps to "none" and input is lowercased, so "VR180SBS" becomes "vr180sbs" and
        // returns 5; any unknown name returns VIDEO_ID_NONE.
        switch (type != null ? type.toLowerCase() : VIDEO_TYPE_NONE) {
            case VIDEO_TYPE_360:
                return VIDEO_ID_360;
            case VIDEO_TYPE_360SBS:
                return VIDEO_ID_360SBS;
            case VIDEO_TYPE_360TAB:
                return VIDEO_ID_360TAB;
            case VIDEO_TYPE_180:
                return VIDEO_ID_180;
            case VIDEO_TYPE_180SBS:
                return VIDEO_ID_180SBS;
            case VIDEO_TYPE_180TAB:
                return VIDEO_ID_180TAB;
            case VIDEO_TYPE_NONE:
                return VIDEO_ID_NONE;
            default:
                return VIDEO_ID_NONE;
        }
    }

    /**
     * Gets video type name.
     *
     * @param id the id
     * @return the video type name
     */
    public static String getVideoTypeName(int id) {
        // Inverse of getVideoTypeId; an id outside 1 to 6, such as 7, gives "none".
        switch (id) {
            case VIDEO_ID_360:
                return VIDEO_TYPE_360;
            case VIDEO_ID_360SBS:
                return VIDEO_TYPE_360SBS;
            case VIDEO_ID_360TAB:
                return VIDEO_TYPE_360TAB;
            case VIDEO_ID_180:
                return VIDEO_TYPE_180;
            case VIDEO_ID_180SBS:
                return VIDEO_TYPE_180SBS;
            case VIDEO_ID_180TAB:
                return VIDEO_TYPE_180TAB;
            default:
                return VIDEO_TYPE_NONE;

        }
    }

    /**
     * Is gyro enabled boolean.
     *
     * @return the boolean
     */
    public boolean isGyroEnabled() {
        return isGyroEnabled;
    }

    /**
     * Is auto pan enabled boolean.
     *
     * @return the boolean
     */
    public boolean isAutoPanEnabled() {
        return isAutoPanEnabled;
    }

    /**
     * Sets gyro enabled.
     *
     * @param isGyroEnabled the is gyro enabled
     */
    public void setGyroEnabled(boolean isGyroEnabled) {
        this.isGyroEnabled = isGyroEnabled;
    }

    /**
     * Sets auto pan enabled.
     *
     * @param isAutoPanEnabled the is auto pan enabled
     */
    public void setAutoPanEnabled(boolean isAutoPanEnabled) {
        this.isAutoPanEnabled = isAutoPanEnabled;
    }

    /**
     * Gets viewport id.
     *
     * @return the viewport id
     */
    public String getViewportId() {
        return viewportId;
    }

    /**
     * Gets mode.
     *
     * @return the mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * Gets video type.
     *
     * @return the video type
     */
    public String getVideoType() {
        return videoType;
    }

    /**
     * Gets video uri.
     *
     * @return the video uri
     */
    public Uri getVideoUri() {
        return videoUri;
    }

    /**
     * Sets viewport id.
     *
     * @param viewportId the viewport id
     */
    public void setViewportId(String viewportId, boolean isThumbnailEnabled) {
        // Loading starts only when the flag is true; with false, the id is stored and the current
        // bitmap and imageUris stay as they are.
        this.viewportId = viewportId;
        this.isThumbnailEnabled = isThumbnailEnabled;
        if (isThumbnailEnabled) {
            loadImage();
        }
    }

    /**
     * Sets mode.
     *
     * @param mode the mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Sets video type.
     *
     * @param videoType the video type
     */
    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    /**
     * Sets video uri.
     *
     * @param videoUri the video uri
     */
    public void setVideoUri(Uri videoUri) {
        this.videoUri = videoUri;
    }

    /**
     * Sets listener.
     *
     * @param listener the listener
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        try {
            // Class.forName loads and initializes the AsyncTask class on the constructing thread;
            // a failure is only printed and construction goes on.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // Load attributes
        final TypedArray attributes = context.obtainStyledAttributes(
                attrs, R.styleable.ViewportImageView);
        try {
            // Only attributes actually set in XML or style are visited, so unset ones keep the
            // field defaults above.
            final int count = attributes.getIndexCount();
            for (int i = 0; i < count; i++) {
                int attr = attributes.getIndex(i);
                if (attr == R.styleable.ViewportImageView_viewport_id) {
                    viewportId = attributes.getString(attr);
                } else if (attr == R.styleable.ViewportImageView_is_thumbnail_enabled) {
                    isThumbnailEnabled = attributes.getBoolean(attr, false);
                } else if (attr == R.styleable.ViewportImageView_is_auto_pan_enabled) {
                    isAutoPanEnabled = attributes.getBoolean(attr, false);
                } else if (attr == R.styleable.ViewportImageView_is_gyro_enabled) {
                    isGyroEnabled = attributes.getBoolean(attr, false);
                } else if (attr == R.styleable.ViewportImageView_is_repeat) {
                    isRepeat = attributes.getBoolean(attr, false);
                } else if (attr == R.styleable.ViewportImageView_mode) {
                    mode = attributes.getInt(attr, MODE_NONE);
                } else if (attr == R.styleable.ViewportImageView_video_uri) {
                    String uri = attributes.getString(attr);
                    // An empty or missing string leaves videoUri null, so the click handler cannot
                    // pick the video branch from it.
                    if (!TextUtils.isEmpty(uri)) {
                        videoUri = Uri.parse(uri);
                    }
                } else if (attr == R.styleable.ViewportImageView_video_mode) {
                    // The XML attribute carries an int id, stored here as its name; an unknown id
                    // becomes "none".
                    videoType = getVideoTypeName(attributes.getInt(attr, VIDEO_ID_NONE));
                }
            }
        } finally {
            // Recycled in finally so the TypedArray is released even if reading an attribute
            // throws.
            attributes.recycle();
        }

        // The handler reads the fields at click time; with an empty id and null videoUri a click
        // does nothing, and the video path always asks for the non-cardboard viewer.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(viewportId)) {
                    v.getContext().startActivity(getViewerIntent(v.getContext(), viewportId, imageUris, mode, isAutoPanEnabled, isGyroEnabled));
                } else if (videoUri != null) {
                    v.getContext().startActivity(getVideoViewerIntent(v.getContext(), videoUri, videoType, isRepeat, isGyroEnabled, false));
                }
            }
        });
        // No listener can be set before the constructor returns, so an XML-started load never
        // delivers onLoadStart, though onLoadEnd reaches a listener set before the response.
        if (isThumbnailEnabled) {
            loadImage();
        }
    }

    private void loadImage() {
        // An empty id skips the request entirely, with no listener callbacks at all.
        if (!TextUtils.isEmpty(viewportId)) {
            if (listener != null) {
                listener.onLoadStart();
            }
            // The request path is "contents/" plus the id and the query shown; results arrive
            // through the two callbacks below.
            ViewportRestClient.get("contents/" + viewportId + "?sdk=vjs-0.1", new ViewportRestClient.ResponseHandler() {
                @Override
                public void onFailure(int statusCode, String responseString, Throwable error) {
                    // On failure the previous thumbnail, imageUris and thumbUrl are left
                    // unchanged.
                    if (listener != null) {
                        listener.onLoadEnd(false);
                    }
                }

                @Override
                public void onSuccess(String content) {
                    Logger.d(TAG, "onSuccess");
                    // Each load looks for its own thumbnail.
                    thumbUrl = null;
                    try {
                        JSONObject object = new JSONObject(content);
                        // Without "response" nothing is parsed: imageUris keeps the previous
                        // load's entries and thumbUrl stays null, so the load ends as failed.
                        if (object.has("response")) {
                            JSONObject response = object.getJSONObject("response");

                            Logger.d(TAG, "has response");

                            if (response.has("thumbnailDefault")) {
                                thumbUrl = response.getString("thumbnailDefault");
                                Logger.d(TAG, "thumbUrl:" + thumbUrl);
                            }

                            // Cleared so faces from an earlier load are not mixed with this one.
                            imageUris.clear();
                            // Fallback size used when there is no "thumbnailRight" or its path is
                            // too short to carry a size.
                            int maxBitmapSize = 1024;
                            Uri uri = null, baseUri = null;
                            boolean hasBaseUri = false;
                            if (response.has("thumbnailRight")) {
                                uri = Uri.parse(response.getString("thumbnailRight"));
                                List<String> pathSegments = uri.getPathSegments();
                                // The second-to-last path segment is read as the size; for
                                // segments [a, 512, right.jpg] the count is 3, so get(1) gives
                                // 512.
                                if (pathSegments.size() > 2) {
                                    maxBitmapSize = Integer.parseInt(pathSegments.get(pathSegments.size() - 2));
                                    Logger.d(TAG, "defaultBitmapSize:" + maxBitmapSize);
                                }
                            }
                            if (response.has("renderableCDN")) {
                                hasBaseUri = true;
                                // Utils.getMaxBitmapSize receives the mode and the size found so
                                // far, and its result sizes the CDN path; without "renderableCDN"
                                // the size is never used.
                                maxBitmapSize = Utils.getMaxBitmapSize(getContext(), mode, maxBitmapSize);
                                // For CDN value C and size 512 this gives C/512/512/, with a
                                // trailing slash so file names can be appended.
                                baseUri = Uri.parse(response.getString("renderableCDN") + "/" + maxBitmapSize + "/" + maxBitmapSize + "/");
                                Logger.d(TAG, "MAX_BITMAP_SIZE:" + maxBitmapSize + " renderableCDN:" + baseUri);
                            }
                            // The right face is added here, after baseUri exists, because its URI
                            // was parsed earlier to find the size; with a base, only its last
                            // segment is kept, so right.jpg becomes C/512/512/right.jpg.
                            if (uri != null) {
                                imageUris.add(hasBaseUri ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
                            }
                            // Each remaining face follows the same rule: CDN path when a base
                            // exists, otherwise the URI exactly as given.
                            if (response.has("thumbnailLeft")) {
                                uri = Uri.parse(response.getString("thumbnailLeft"));
                                imageUris.add(hasBaseUri ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
                            }
                            if (response.has("thumbnailUp")) {
                                uri = Uri.parse(response.getString("thumbnailUp"));
                                imageUris.add(hasBaseUri ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
                            }
                            if (response.has("thumbnailDown")) {
                                uri = Uri.parse(response.getString("thumbnailDown"));
                                imageUris.add(hasBaseUri ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
                            }
                            if (response.has("thumbnailFront")) {
                                uri = Uri.parse(response.getString("thumbnailFront"));
                                imageUris.add(hasBaseUri ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
                            }
                            if (response.has("thumbnailBehind")) {
                                uri = Uri.parse(response.getString("thumbnailBehind"));
                                imageUris.add(hasBaseUri ? Uri.withAppendedPath(baseUri, uri.getLastPathSegment()) : uri);
                            }
                        }
                    } catch (JSONException e) {
                        // A parse error keeps whatever faces were added before it, and a thumbUrl
                        // read earlier still starts a download below.
                        e.printStackTrace();
                    }

                    // Any earlier download is cancelled with interruption first; a cancelled
                    // AsyncTask skips onPostExecute, so an old bitmap cannot overwrite this one.
                    if (!TextUtils.isEmpty(thumbUrl)) {
                        if (downloadImageTask != null) {
                            downloadImageTask.cancel(true);
                        }
                        downloadImageTask = new DownloadImageTask();
                        downloadImageTask.execute(thumbUrl);
                    } else {
                        // No thumbnail URL means no download, and the load is reported as failed.
                        if (listener != null) {
                            listener.onLoadEnd(false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Get viewer intent intent.
     *
     * @param context   the context
     * @param contentId the content id
     * @param imageUris the image uris
     * @param mode      the mode
     * @return the intent
     */
    public static Intent getViewerIntent(Context context, @NonNull String contentId, @Nullable ArrayList<Uri> imageUris, int mode, boolean isAutoPanEnabled, boolean isGyroEnabled) {
        // The panorama activity is picked by whether the GvrView class can be loaded:
        // PanoramaVrActivity if present, otherwise PanoramaVrCompatActivity.
        boolean hasGvr;
        try {
            Class.forName("com.google.vr.sdk.base.GvrView");
            hasGvr = true;
        } catch (ClassNotFoundException e) {
            Logger.i(TAG, "Gvr sdk missing or not supported");
            hasGvr = false;
        }

        Logger.d(TAG, "hasGvr:" + hasGvr + " isAutoPanEnabled:" + isAutoPanEnabled + " isGyroEnabled:" + isGyroEnabled + " mode:" + mode);

        final Intent intent = new Intent(context, hasGvr ? PanoramaVrActivity.class : PanoramaVrCompatActivity.class);

        intent.putExtra("extra_auto_pan_enabled", isAutoPanEnabled);
        intent.putExtra("extra_gyro_enabled", isGyroEnabled);
        intent.putExtra("extra_mode", mode);
        // The viewer gets either URIs or the content id, never both; contentId is sent only when
        // imageUris is null or empty.
        if (imageUris != null && imageUris.size() > 0) {
            intent.setType("image/*");
            // Six or more URIs go as a full list in EXTRA_STREAM with ACTION_SEND_MULTIPLE; one to
            // five send only the first as data with ACTION_SEND, so a list of right and left alone
            // delivers just right.
            if (imageUris.size() >= 6) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
            } else {
                intent.setAction(Intent.ACTION_SEND);
                intent.setData(imageUris.get(0));
            }
        } else {
            intent.putExtra("extra_content_id", contentId);
        }

        return intent;
    }

    /**
     * Get video viewer intent intent.
     *
     * @param context         the context
     * @param uri             the uri
     * @param type            the type
     * @param isRepeat        the is repeat
     * @param isCardboardMode the is cardboard mode
     * @return the intent
     */
    public static Intent getVideoViewerIntent(Context context, @NonNull Uri uri, String type, boolean isRepeat, boolean isGyroEnabled, boolean isCardboardMode) {
        boolean hasGvr;
        try {
            Class.forName("com.google.vr.sdk.base.GvrView");
            hasGvr = true;
        } catch (ClassNotFoundException e) {
            Logger.i(TAG, "Gvr sdk missing or not supported");
            hasGvr = false;
        }

        Logger.d(TAG, "hasGvr:" + hasGvr + " isGyroEnabled:" + isGyroEnabled + " type:" + type);

        // The activity depends only on isCardboardMode: VideoVrActivity when true, VideoActivity
        // otherwise.
        final Intent intent = new Intent(context, isCardboardMode ? VideoVrActivity.class : VideoActivity.class);

        intent.putExtra("extra_gyro_enabled", isGyroEnabled);

        // The type goes as the raw string given, not converted to an id, so a caller's mixed-case
        // name arrives unchanged.
        intent.putExtra("extra_type", type);

        intent.putExtra("extra_is_repeat", isRepeat);

        intent.putExtra("extra_cardboard_mode", isCardboardMode);

        // The video URI travels as the intent data rather than as an extra.
        intent.setData(uri);

        return intent;
    }

    /**
     * The interface Listener.
     */
    public interface Listener {
        /**
         * On load start.
         */
        void onLoadStart();

        /**
         * On load end.
         *
         * @param isSuccess the is success
         */
        void onLoadEnd(boolean isSuccess);
    }

    /**
     * Inner class, so it reaches the enclosing view's listener and image; runs one thumbnail
     * download per execute call.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Instantiates a new Download image task.
         */
        public DownloadImageTask() {
        }

        /**
         * Do in background bitmap.
         *
         * @param urls the urls
         * @return the bitmap
         */
        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; loadImage always passes exactly one.
            String url = urls[0];
            Bitmap bitmap = null;
            Logger.d(TAG, "thumb url:" + url);

            // Any failure, such as a malformed URL or I/O error, is logged and yields null; the
            // stream is closed either way, and undecodable data also makes decodeStream return
            // null.
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);

            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * On post execute.
         *
         * @param result the result
         */
        @Override
        protected void onPostExecute(Bitmap result) {
            // Success means a non-null bitmap was decoded.
            if (listener != null) {
                listener.onLoadEnd(result != null);
            }
            // Also runs when the download failed, passing null in place of a bitmap.
            ViewportImageView.this.setImageBitmap(result);
        }
    }
}
