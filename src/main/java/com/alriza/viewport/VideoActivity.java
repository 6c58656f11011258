/*
 * Plays one video through ExoPlayer onto a surface supplied by a Rajawali streaming texture. It
 * shows the video either in a Cardboard stereo view or in a touch/gyro panorama view with a
 * MediaController. onCreate and onNewIntent read the data URI and extras, then initPlayer builds
 * and prepares the player before setupView builds the view for the current mode; toggleView
 * repeats that pair when the Cardboard button flips the mode. The renderer hands its surface back
 * through setSurface, which starts playback unless the activity is paused. The player listener,
 * the back key and player errors report the last playback state and position as the activity
 * result before finishing.
 */
package com.alriza.viewport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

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
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.vr.sdk.base.GvrView;

import org.rajawali3d.materials.textures.StreamingTexture;
import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.view.ISurface;
import org.rajawali3d.view.SurfaceView;

public class VideoActivity extends Activity implements MediaController.MediaPlayerControl, StreamingTexture.ISurfaceListener {
    /**
     * Result keys: the state is the last Player state code seen by the listener, and the position
     * is the player position in milliseconds, or -1 when no player exists.
     */
    public static final String EXTRA_PLAYER_STATE = "extra_player_state";
    public static final String EXTRA_PLAYER_POSITION = "extra_player_position";

    private static final String TAG = VideoActivity.class.getSimpleName();

    private SimpleExoPlayer mediaPlayer;
    /**
     * True between onPause and onResume; it keeps setSurface from restarting playback while the
     * activity is in the background.
     */
    private boolean isPaused;
    /**
     * Bound to the main looper so UI work requested from player callbacks runs on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Last playbackState passed to onPlayerStateChanged; it is read only by updateResult.
     */
    private int state;
    private boolean cardboardMode;
    private boolean isGyroMode;
    private Renderer renderer;
    private int renderMode;
    private View progress;
    private View cardboard;
    private View gyro;
    private boolean isRepeat;
    private MediaController mediaController;

    /**
     * Sets only the Cardboard flag and the type, so an activity started from this intent reads the
     * repeat and gyro extras as false.
     */
    public static Intent getStartIntent(Context context, Uri uri, boolean cardboardMode, String type) {
        return new Intent(context, VideoActivity.class).putExtra("extra_cardboard_mode", cardboardMode).putExtra("extra_type", type).setData(uri);
    }

    /**
     * MediaController adapter over the one player instance captured at construction, so a newly
     * built player needs a new PlayerControl.
     */
    public static class PlayerControl implements MediaController.MediaPlayerControl {

        private final SimpleExoPlayer exoPlayer;

        public PlayerControl(SimpleExoPlayer exoPlayer) {
            this.exoPlayer = exoPlayer;
        }

        @Override
        public void start() {
            exoPlayer.setPlayWhenReady(true);
        }

        @Override
        public void pause() {
            exoPlayer.setPlayWhenReady(false);
        }

        @Override
        public int getDuration() {
            return (int) exoPlayer.getDuration();
        }

        @Override
        public int getCurrentPosition() {
            return (int) exoPlayer.getCurrentPosition();
        }

        @Override
        public void seekTo(int pos) {
            // Clamps into [0, duration]: with a 60000 ms video, -500 becomes 0 and 90000 becomes
            // 60000.
            long seekPos = Math.min(Math.max(0, pos), getDuration());
            exoPlayer.seekTo(seekPos);
        }

        @Override
        public boolean isPlaying() {
            // Reports the requested state rather than whether frames are advancing, so it stays
            // true while the player is buffering.
            return exoPlayer.getPlayWhenReady();
        }

        @Override
        public int getBufferPercentage() {
            return exoPlayer.getBufferedPercentage();
        }

        @Override
        public boolean canPause() {
            return true;
        }

        @Override
        public boolean canSeekBackward() {
            return true;
        }

        @Override
        public boolean canSeekForward() {
            return true;
        }

        @Override
        public int getAudioSessionId() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Creates a fresh player for the URI, picks the source type from the URI's extension, and
     * registers the listener that drives the UI and the activity result. It must run before
     * setupView, which wraps the current mediaPlayer in a PlayerControl.
     */
    private void initPlayer(Uri videoUri) {
        mediaPlayer = new SimpleExoPlayer.Builder(this).build();
        mediaPlayer.setRepeatMode(isRepeat ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "viewport"));

        BaseMediaSource mediaSource;
        String extension = Utils.getExtension(videoUri.toString());
        // A URI whose extension is "mpd" in any case, such as ".../clip.MPD", is played as DASH;
        // any other, such as ".mp4", is played as a single progressive file.
        if (extension.equalsIgnoreCase("mpd")) {
            mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        } else {
            mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(videoUri);
        }
        mediaPlayer.prepare(mediaSource);

        mediaPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                //ignore
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                //ignore
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                //ignore
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Stored for every state, including those the switch ignores, so the result
                // carries the latest one.
                state = playbackState;

                switch (playbackState) {
                    // Only the panorama view has a spinner, buttons and a controller to update,
                    // and only once playback has been requested.
                    case Player.STATE_READY: {
                        if (!cardboardMode) {
                            if (playWhenReady) {
                                // Posted to the main-looper handler; failures there are printed
                                // rather than thrown back into the player.
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            updateUI();
                                            mediaController.setEnabled(true);
                                            mediaController.show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    }
                    break;

                    case Player.STATE_ENDED: {
                        // With repeat on, this branch does nothing; otherwise the final position
                        // is reported and the activity closes.
                        if (!isRepeat) {
                            updateResult();
                            finish();
                        }
                    }
                    break;
                    default:
                        break;
                }
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                //ignore
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                //ignore
            }

            @Override
            public void onPlayerError(ExoPlaybackException e) {
                // Any playback error ends the screen: the player is released, the result is set,
                // and the activity is finished.
                releaseMediaPlayer();
                updateResult();
                finish();
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                //ignore
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onSeekProcessed() {
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {

            }
        });
    }

    /**
     * Stops and then releases the current player; exceptions are printed and swallowed so that
     * teardown and rebuilding continue.
     */
    private void releaseMediaPlayer() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the content view for the current cardboardMode, replacing any previous one through
     * setContentView. Each renderer receives this activity as its surface listener, which is how
     * setSurface gets called.
     */
    private void setupView() {
        if (cardboardMode) {
            // Cardboard mode locks landscape and uses a GvrView whose trigger toggles playback
            // through this activity's start and pause.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            GvrView gvrView = new GvrView(this);
            gvrView.setOnCardboardTriggerListener(new Runnable() {
                @Override
                public void run() {
                    if (isPlaying()) {
                        pause();
                    } else {
                        start();
                    }
                }
            });
            renderer = new VideoVRRenderer(this, this, renderMode);
            gvrView.setRenderer((VideoVRRenderer) renderer);
            setContentView(gvrView);
        } else {
            // An unspecified orientation lets the screen rotate again after leaving Cardboard
            // mode.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            setContentView(R.layout.vp_activity_pano_vr);
            progress = findViewById(R.id.progress);
            cardboard = findViewById(R.id.viewer_cardboard);
            cardboard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleView();
                }
            });

            gyro = findViewById(R.id.viewer_gyro);
            gyro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips gyro mode, swaps the button icon to match the new control style, and
                    // passes the new mode to the renderer.
                    VideoActivity.this.isGyroMode = !VideoActivity.this.isGyroMode;
                    ((ImageButton) v).setImageResource(VideoActivity.this.isGyroMode ? R.drawable.ic_touch_app_white_24dp : R.drawable.ic_explore_white_24dp);
                    ((VideoRenderer) renderer).setGyroMode(VideoActivity.this.isGyroMode);
                }
            });

            // Gyro control starts on only when the intent asks for it and the device has a
            // gyroscope.
            boolean isGyroEnabled = getIntent().getBooleanExtra("extra_gyro_enabled", false);
            isGyroMode = isGyroEnabled && Utils.hasGyro(this);
            ((ImageButton) gyro).setImageResource(isGyroMode ? R.drawable.ic_touch_app_white_24dp : R.drawable.ic_explore_white_24dp);

            SurfaceView surfaceView = new SurfaceView(this);
            // The view draws only when a frame is requested, at a target of 60 frames per second.
            surfaceView.setFrameRate(60.0);
            surfaceView.setRenderMode(ISurface.RENDERMODE_WHEN_DIRTY);

            // Single taps on the view toggle the MediaController once it has been created.
            renderer = new VideoRenderer(this, surfaceView, this, isGyroMode, renderMode);
            ((VideoRenderer) renderer).setOnSingleTapUpListener(new VideoRenderer.OnSingleTapUpListener() {
                @Override
                public void onSingleTapUp() {
                    if (mediaController != null) {
                        if (mediaController.isShowing()) {
                            mediaController.hide();
                        } else {
                            mediaController.show();
                        }
                    }
                }
            });
            surfaceView.setSurfaceRenderer(renderer);
            FrameLayout container = findViewById(R.id.surface_container);
            container.addView(surfaceView);

            // The controller wraps the player built by initPlayer, so it acts on that player
            // through PlayerControl rather than through this activity's own MediaPlayerControl
            // methods.
            mediaController = new MediaController(this);
            mediaController.setMediaPlayer(new PlayerControl(mediaPlayer));
            mediaController.setAnchorView(surfaceView);
        }
    }

    @Override
    protected void onPause() {
        // Set before pausing, so a surface that arrives while the activity is paused does not
        // restart the player.
        isPaused = true;
        pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseMediaPlayer();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();
        // Playback is requested again each time the activity returns to the foreground.
        start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls in setupView and toggleView read the
        // new data and extras. The new video gets its own mode and a new player, as in onCreate.
        setIntent(intent);
        cardboardMode = intent.getBooleanExtra("extra_cardboard_mode", false);
        renderMode = ViewportImageView.getVideoTypeId(intent.getStringExtra("extra_type"));
        isRepeat = intent.getBooleanExtra("extra_is_repeat", false);
        releaseMediaPlayer();
        initPlayer(intent.getData());
        setupView();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Only the panorama renderer receives configuration changes; the Cardboard renderer gets
        // none.
        if ((renderer != null) && (renderer instanceof VideoRenderer)) {
            ((VideoRenderer) renderer).onConfigurationChanged(config);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Fullscreen flags are reapplied each time the window regains focus.
            Utils.setFullscreenModeFlags(getWindow());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title feature and window flags are set before super.onCreate and before any content
        // view exists, as requestWindowFeature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Utils.goFullscreen(getWindow());
        super.onCreate(savedInstanceState);

        Uri videoUri = getIntent().getData();
        cardboardMode = getIntent().getBooleanExtra("extra_cardboard_mode", false);
        // Maps the type string to the render mode that is passed to both renderers.
        renderMode = ViewportImageView.getVideoTypeId(getIntent().getStringExtra("extra_type"));
        isRepeat = getIntent().getBooleanExtra("extra_is_repeat", false);

        initPlayer(videoUri);
        setupView();
    }

    /**
     * Switching modes rebuilds both the player, from the intent URI, and the whole view; no seek
     * follows, so the new player starts from the beginning.
     */
    private void toggleView() {
        cardboardMode = !cardboardMode;
        releaseMediaPlayer();
        initPlayer(getIntent().getData());
        setupView();
    }

    /**
     * Called from onPause and the Cardboard trigger; errors such as a missing player are printed
     * instead of thrown.
     */
    @Override
    public void pause() {
        try {
            //Note: exoplayer pause actually sets playWhenReady to false
            mediaPlayer.setPlayWhenReady(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void start() {
        try {
            mediaPlayer.setPlayWhenReady(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getDuration() {
        // Returns 0 if the player call throws.
        int duration = 0;
        try {
            duration = (int) mediaPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        try {
            //Note: exoplayer play actually sets playWhenReady to true
            playing = mediaPlayer.getPlayWhenReady();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playing;
    }

    @Override
    public int getBufferPercentage() {
        // Unlike the other getters, this one has no exception guard.
        return mediaPlayer.getBufferedPercentage();
    }

    @Override
    public int getCurrentPosition() {
        int currentPosition = 0;
        try {
            currentPosition = (int) mediaPlayer.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentPosition;
    }

    @Override
    public void seekTo(int position) {
        try {
            // The position is passed to the player without clamping, unlike in
            // PlayerControl.seekTo.
            mediaPlayer.seekTo(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Reports 0 here, whereas PlayerControl throws for the same call.
        return 0;
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives the state and position.
        updateResult();
        super.onBackPressed();
    }

    private void updateResult() {
        // -1 marks that no player was created.
        long currentPosition = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PLAYER_STATE, state).putExtra(EXTRA_PLAYER_POSITION, currentPosition));
    }

    @Override
    public void setSurface(Surface surface) {
        try {
            mediaPlayer.setVideoSurface(surface);
            if (!isPaused) {
                mediaPlayer.setPlayWhenReady(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once the player is ready with playback requested: it hides the spinner and shows the
     * Cardboard and gyro buttons only where the device supports them. The null checks cover views
     * that were never looked up because the activity started in Cardboard mode.
     */
    private void updateUI() {
        if (progress != null) {
            progress.setVisibility(View.GONE);
        }

        if (Utils.isCardboardSupported(this) && cardboard != null) {
            cardboard.setVisibility(View.VISIBLE);
        }

        if (Utils.hasGyro(this) && gyro != null) {
            gyro.setVisibility(View.VISIBLE);
        }
    }
}
