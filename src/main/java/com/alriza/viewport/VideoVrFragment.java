/*
 * Plays a video through ExoPlayer and shows it on a Rajawali surface drawn by VideoRenderer, with
 * the fragment's settings kept in its arguments Bundle. onAttach stores the context and the host
 * as listener, and onActivityCreated builds the player, then the views and renderer. The renderer
 * calls setSurface back once its video surface exists, which routes output there and starts
 * playback unless paused. Player events reach the host as MediaPlayer-style callbacks that are
 * given the ExoMediaPlayer wrapper. The exoPlayer field is shared by the lifecycle methods, the
 * listeners and the wrapper, and it becomes null once releaseMediaPlayer has run.
 */
package com.alriza.viewport;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import org.rajawali3d.materials.textures.StreamingTexture;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.view.ISurface;

/**
 * To create a video fragment, use Builder
 */
public class VideoVrFragment extends Fragment implements StreamingTexture.ISurfaceListener {

    /**
     * The fragment calls these callbacks only when the attached host implements this subinterface,
     * and its MediaPlayer arguments are always the ExoMediaPlayer wrapper.
     */
    public interface VideoListener extends ViewerListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener {
        void onControllerVisible(boolean visible);
    }

    /**
     * Adapts ExoPlayer to the MediaPlayer type so callbacks typed on MediaPlayer can still query
     * position and duration. Its superclass constructor also creates a platform player, which
     * release frees.
     */
    public class ExoMediaPlayer extends android.media.MediaPlayer {

        private final SimpleExoPlayer exoPlayer;

        public ExoMediaPlayer(SimpleExoPlayer player) {
            exoPlayer = player;
        }

        @Override
        public int getCurrentPosition() {
            // ExoPlayer's millisecond long is narrowed to int, and a null player reports 0.
            return exoPlayer != null ? (int) exoPlayer.getCurrentPosition() : 0;
        }

        @Override
        public int getDuration() {
            // MediaPlayer's -1 for a duration that isn't known, such as a live stream's.
            if (exoPlayer != null && exoPlayer.getDuration() == C.TIME_UNSET) return -1;
            // A known duration is returned in milliseconds; with no wrapped player both this and
            // getCurrentPosition give 0.
            return exoPlayer != null ? (int) exoPlayer.getDuration() : 0;
        }

        public SimpleExoPlayer getExoPlayer() {
            return exoPlayer;
        }

        @Override
        public void release() {
            // Frees the ExoPlayer first, then the platform player held by the superclass.
            if (null != exoPlayer) exoPlayer.release();
            super.release();
        }

        @Override
        public void stop() {
            // super.stop is not called, so only the ExoPlayer stops and the platform player's
            // state is left as it is.
            if (null != exoPlayer) exoPlayer.stop();
        }

    }

    /**
     * Collects settings in a Bundle that build sets as the fragment's arguments. Keys never set
     * read back as Bundle defaults, so layout 0 selects the default layout and fov reads 0f.
     */
    public static class Builder {
        private Bundle bundle = new Bundle();

        public VideoVrFragment build() {
            VideoVrFragment fragment = new VideoVrFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        public Builder setLayoutRes(int layoutId) {
            bundle.putInt("layout_id", layoutId);
            return this;
        }

        public Builder setUri(Uri uri) {
            bundle.putParcelable("uri", uri);
            return this;
        }

        public Builder setType(String type) {
            bundle.putString("type", type);
            return this;
        }

        public Builder setFov(float fov) {
            bundle.putFloat("fov", fov);
            return this;
        }

        public Builder setIsGyroEnabled(boolean isGyroEnabled) {
            bundle.putBoolean("is_gyro_enabled", isGyroEnabled);
            return this;
        }

        public Builder setIsRepeat(boolean isRepeat) {
            bundle.putBoolean("is_repeat", isRepeat);
            return this;
        }
    }


    private static final String TAG = VideoVrFragment.class.getSimpleName();

    /**
     * Built in initVideoView; setType and onConfigurationChanged skip it while it is null.
     */
    private Renderer renderer;
    /**
     * Null before initPlayer and after releaseMediaPlayer; the null checks in onPause, onResume
     * and the release rely on that.
     */
    private SimpleExoPlayer exoPlayer;
    private ExoMediaPlayer mediaPlayer;
    private PlayerControlView mediaController;
    private Context context;
    private View progress;
    private View cardboard;
    private View gyro;
    /**
     * Stays null when the host does not implement ViewerListener, and every callback is then
     * skipped.
     */
    private ViewerListener listener;
    private boolean isGyroMode;
    /**
     * Lets setSurface know not to start playback when the surface arrives while the fragment is
     * paused.
     */
    private boolean isPaused;
    /**
     * Bound to the main looper so UI work from player or renderer callbacks runs on the main
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Needs getView() to be non-null and exoPlayer to be built already, because the controller is
     * bound to it at the end. The layout must contain all five ids looked up here.
     */
    private void initVideoView() {

        progress = getView().findViewById(R.id.progress);

        cardboard = getView().findViewById(R.id.viewer_cardboard);

        cardboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onCardboardClick();

                }
            }
        });

        gyro = getView().findViewById(R.id.viewer_gyro);
        gyro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the mode, swaps the icon (touch icon while gyro mode is on) and pushes the
                // new mode to the renderer.
                isGyroMode = !isGyroMode;
                ((ImageButton) v).setImageResource(isGyroMode ? R.drawable.ic_touch_app_white_24dp : R.drawable.ic_explore_white_24dp);
                ((VideoRenderer) renderer).setGyroMode(isGyroMode);
            }
        });

        // Gyro mode starts on only when the arguments allow it and the device has a gyroscope; for
        // example, allowed but no sensor gives false.
        isGyroMode = isGyroEnabled() ? Utils.hasGyro(context) : false;
        ((ImageButton) gyro).setImageResource(isGyroMode ? R.drawable.ic_touch_app_white_24dp : R.drawable.ic_explore_white_24dp);

        org.rajawali3d.view.SurfaceView surface = new org.rajawali3d.view.SurfaceView(context);
        surface.setFrameRate(60.0);
        // render only when dirty
        surface.setRenderMode(ISurface.RENDERMODE_WHEN_DIRTY);

        // The renderer gets this fragment as its surface listener, so it will call setSurface, and
        // the stored type string is mapped to its numeric id.
        VideoRenderer videoRenderer = new VideoRenderer(context, surface, this, isGyroMode, ViewportImageView.getVideoTypeId(getType()));
        videoRenderer.setFov(getFov());
        // Each tap toggles the controller and reports its new visibility to a VideoListener host.
        videoRenderer.setOnSingleTapUpListener(new VideoRenderer.OnSingleTapUpListener() {
            @Override
            public void onSingleTapUp() {
                if (null != mediaController) {
                    if (mediaController.isVisible()) {
                        mediaController.hide();
                        if (null != listener && listener instanceof VideoListener) {
                            ((VideoListener) listener).onControllerVisible(false);
                        }
                    } else {
                        mediaController.show();
                        if (null != listener && listener instanceof VideoListener) {
                            ((VideoListener) listener).onControllerVisible(true);
                        }
                    }
                }
            }
        });
        // Stored before the surface is attached so setType and onConfigurationChanged can reach
        // the renderer.
        renderer = videoRenderer;
        surface.setSurfaceRenderer(renderer);
        ((FrameLayout) getView().findViewById(R.id.surface_container)).addView(surface);
        mediaController = (PlayerControlView) getView().findViewById(R.id.player_controller);
        mediaController.setPlayer(exoPlayer);
    }

    /**
     * Builds and prepares the player but does not start it; playWhenReady is set later by
     * setSurface or onResume.
     */
    private void initPlayer(Uri uri) {
        exoPlayer = new SimpleExoPlayer.Builder(context)
                .build();
        exoPlayer.setRepeatMode(isRepeat() ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "viewport"));
        // The URI's extension picks the source: "movie.mpd" or "MOVIE.MPD" gives DASH, while
        // "clip.mp4" or any other extension gives progressive loading.
        String extension = Utils.getExtension(uri.toString());
        BaseMediaSource mediaSource;
        if (extension.equalsIgnoreCase("mpd")) {
            mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }
        // The wrapper exists before any event can fire, so callbacks always receive a non-null
        // MediaPlayer.
        mediaPlayer = new ExoMediaPlayer(exoPlayer);
        exoPlayer.prepare(mediaSource);
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The error is reported before the release; afterwards exoPlayer is null, so
                // onPause and onResume skip it and a later setSurface lands in its catch block.
                if (null != listener && listener instanceof VideoListener) {
                    ((VideoListener) listener).onError(error);
                }
                releaseMediaPlayer();
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

                // Only three states are handled: BUFFERING reports the buffered percentage, READY
                // while playing reveals the UI and reports onPrepared, and ENDED reports
                // completion. IDLE is ignored.
                switch (playbackState) {
                    case Player.STATE_BUFFERING: {
                        if (null != listener && listener instanceof VideoListener) {
                            ((VideoListener) listener).onBufferingUpdate(mediaPlayer, null != exoPlayer ? exoPlayer.getBufferedPercentage() : 0);
                        }
                        break;
                    }
                    case Player.STATE_READY: {
                        // READY is reported again each time playback resumes after buffering, so
                        // the UI reveal and onPrepared may run more than once.
                        if (playWhenReady) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Any exception from the UI work, such as a view field not yet
                                    // assigned, is printed and not rethrown.
                                    try {
                                        updateUI();
                                        mediaController.setEnabled(true);
                                        mediaController.show();
                                        if (null != listener && listener instanceof VideoListener) {
                                            ((VideoListener) listener).onControllerVisible(true);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            if (null != listener && listener instanceof VideoListener) {
                                ((VideoListener) listener).onPrepared(mediaPlayer);
                            }
                        }
                        break;
                    }
                    // With REPEAT_MODE_ALL the player wraps around instead of ending, so this runs
                    // only when repeat is off.
                    case Player.STATE_ENDED: {
                        if (null != listener && listener instanceof VideoListener) {
                            ((VideoListener) listener).onCompletion(mediaPlayer);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }
        });
    }

    /**
     * The mode is stored as its type name. This method does not set layout, fov or repeat, so
     * those read back as their defaults.
     */
    public static VideoVrFragment newInstance(Uri uri, boolean isGyroEnabled, int mode) {
        // The mode is turned into a name here and back into an id by getVideoTypeId in
        // initVideoView.
        VideoVrFragment fragment = new VideoVrFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("uri", uri);
        bundle.putBoolean("is_gyro_enabled", isGyroEnabled);
        bundle.putString("type", ViewportImageView.getVideoTypeName(mode));
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Safe to call more than once: after the first call exoPlayer is null and later calls do
     * nothing. The mediaPlayer field still holds the released wrapper.
     */
    private void releaseMediaPlayer() {
        try {
            if (null != exoPlayer) {
                exoPlayer.stop();
                // The wrapper releases the player and the platform player it extends.
                mediaPlayer.release();
                exoPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the loading view and shows each mode button only when the device supports it; an
     * unsupported button keeps its visibility from the layout.
     */
    private void updateUI() {
        progress.setVisibility(View.GONE);
        if (Utils.isCardboardSupported(context)) {
            cardboard.setVisibility(View.VISIBLE);
        }
        if (Utils.hasGyro(context)) {
            gyro.setVisibility(View.VISIBLE);
        }
    }

    public float getFov() {
        // Unset fov reads 0f, for example on fragments from newInstance.
        return getArguments().getFloat("fov");
    }

    public String getType() {
        return getArguments().getString("type");
    }

    public Uri getUri() {
        return getArguments().getParcelable("uri");
    }

    public boolean isGyroEnabled() {
        // Only permits gyro mode; initVideoView also requires a gyroscope.
        return getArguments().getBoolean("is_gyro_enabled");
    }

    public boolean isRepeat() {
        return getArguments().getBoolean("is_repeat");
    }

    /**
     * initPlayer must run first, because initVideoView binds the controller to exoPlayer and
     * the renderer feeds it a surface. A retained fragment's player from before the activity was
     * recreated is released first.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Does nothing on first creation, when exoPlayer is still null.
        releaseMediaPlayer();
        initPlayer(getUri());
        initVideoView();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // VideoListener callbacks need the host to implement that subinterface as well.
        if (context instanceof ViewerListener) {
            listener = (ViewerListener) context;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null != renderer && renderer instanceof VideoRenderer) {
            ((VideoRenderer) renderer).onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained fragment keeps its fields across activity recreation and its onCreate and
        // onDestroy are not repeated, which is why onActivityCreated releases an existing player.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layoutId = getArguments().getInt("layout_id");
        // 0 means no layout was set, and the library's default layout is used instead.
        if (layoutId == 0) {
            layoutId = R.layout.vp_activity_pano_vr;
        }
        return inflater.inflate(layoutId, container, false);
    }

    @Override
    public void onDestroy() {
        releaseMediaPlayer();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set before pausing the player so a surface delivered while paused does not restart
        // playback.
        isPaused = true;
        if (null != exoPlayer) {
            exoPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPaused = false;
        if (null != exoPlayer) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        // Any exception is printed and not rethrown, for example when the player was released
        // before the renderer delivered its surface.
        try {
            exoPlayer.setVideoSurface(surface);
            // Once paused, playback waits for onResume to set playWhenReady.
            if (!isPaused) exoPlayer.setPlayWhenReady(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The type is stored in the arguments so later reads of getType use it. If no renderer exists
     * yet, initVideoView picks it up. Otherwise the scene is rebuilt on the main thread.
     */
    public void setType(String type) {
        getArguments().putString("type", type);
        final int videoTypeId = ViewportImageView.getVideoTypeId(type);
        // Without a renderer only the stored argument changes, and it takes effect when
        // initVideoView builds one.
        if (null != renderer && renderer instanceof VideoRenderer) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((VideoRenderer) renderer).refreshScene(videoTypeId);
                }
            });
        }
    }

}
