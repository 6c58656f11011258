/*
 * Plays a video, given as the intent's URI, onto a 3D renderer, either as a stereo Cardboard view
 * driven by GvrView or as a single-screen view with a MediaController, a Cardboard toggle and a
 * gyro/touch toggle. onCreate and onNewIntent read the intent extras, then call initPlayer before
 * setupView, because setupView wraps the existing ExoPlayer for the controller and gives the
 * renderer this activity as its surface listener. The renderer hands its video surface back
 * through setSurface, and the remaining controls just drive the shared mediaPlayer. When playback
 * ends, fails or the user backs out, updateResult records the player state and position as the
 * activity result.
 */
package com.alriza.viewport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.opengl.GLSurfaceView;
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
import org.rajawali3d.view.SurfaceView;

// Video player in VR with Google Cardboard support and media controls
public class VideoVrActivity extends Activity implements MediaController.MediaPlayerControl, StreamingTexture.ISurfaceListener {

  /**
   * Result extra keys: the last playback state and the position in milliseconds, or -1 when no
   * player exists.
   */
  public static final String EXTRA_PLAYER_STATE = "extra_player_state";
  public static final String EXTRA_PLAYER_POSITION = "extra_player_position";
  private static final String TAG = VideoVrActivity.class.getSimpleName();
  private Handler mHandler = new Handler(Looper.getMainLooper());
  private SimpleExoPlayer mediaPlayer;
  private MediaController mediaController;
  private View cardboard;
  private GvrView gvrView;
  private Renderer renderer;
  private boolean cardboardMode;
  private View gyro;
  private View progress;
  private boolean isGyroMode;
  private int renderMode;
  /**
   * Last playbackState seen by the listener, returned to the caller by updateResult.
   */
  private int state;
  private boolean isRepeat;
  /**
   * Set while the activity is paused, so that a surface arriving then does not restart playback.
   */
  private boolean isPaused;

  /**
   * Sets only the cardboard-mode and type extras; callers that want extra_gyro_enabled or
   * extra_is_repeat must add them to the intent themselves.
   */
  public static Intent getStartIntent(Context context, Uri uri, boolean isCardboardMode, String type) {
    return new Intent(context, VideoVrActivity.class)
        .putExtra("extra_cardboard_mode", isCardboardMode)
        .putExtra("extra_type", type)
        .setData(uri);
  }

  /**
   * Builds a fresh player for the URI and applies the repeat setting before preparing it.
   */
  private void initPlayer(Uri uri) {
    mediaPlayer = new SimpleExoPlayer.Builder(this).build();
    mediaPlayer.setRepeatMode(isRepeat ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);

    DefaultDataSourceFactory dataSourceFactory =
        new DefaultDataSourceFactory(this, Util.getUserAgent(this, "viewport"));
    BaseMediaSource mediaSource;
    // The media source is chosen by file extension: for example ".../movie.mpd" gets a DASH
    // source, while ".../clip.mp4" or anything else gets a progressive source.
    if (Utils.getExtension(uri.toString()).equalsIgnoreCase("mpd"))
      mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    else
      mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    mediaPlayer.prepare(mediaSource);
    mediaPlayer.addListener(new Player.EventListener() {
      @Override public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

      }

      @Override public void onLoadingChanged(boolean isLoading) {

      }

      @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Every state change is stored, even for idle and buffering, which need no further action.
        state = playbackState;
        switch (playbackState) {
          case Player.STATE_IDLE:
          case Player.STATE_BUFFERING:
            break;
          case Player.STATE_READY:
            // The controller is shown only in the flat view and only when playback is requested;
            // the work is posted to the main looper because it touches views.
            if (!cardboardMode && playWhenReady)
              mHandler.post(new Runnable() {
                @Override public void run() {
                  try {
                    updateUI();
                    mediaController.setEnabled(true);
                    mediaController.show();
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              });
            break;
          case Player.STATE_ENDED:
            // With repeat on, the player loops by itself and STATE_ENDED is ignored; otherwise the
            // result is set before finish so the caller receives it.
            if (!isRepeat) {
              updateResult();
              finish();
            }
            break;
        }
      }

      @Override public void onRepeatModeChanged(int repeatMode) {

      }

      @Override public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

      }

      // Any playback error ends the activity after releasing the player and reporting the last
      // state.
      @Override public void onPlayerError(ExoPlaybackException error) {
        releaseMediaPlayer();
        updateResult();
        finish();
      }

      @Override public void onPositionDiscontinuity(int reason) {

      }

      @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

      }

      @Override public void onSeekProcessed() {

      }
    });
  }

  /**
   * Stops and releases the player but keeps the reference, so later calls on mediaPlayer hit a
   * released instance and rely on the surrounding try/catch blocks.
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

  private void setupView() {
    if (cardboardMode) {
      gvrView = new GvrView(this);
      // In Cardboard mode there is no controller, so the viewer trigger toggles between play and
      // pause.
      gvrView.setOnCardboardTriggerListener(new Runnable() {
        @Override public void run() {
          if (isPlaying())
            pause();
          else
            start();
        }
      });

      VideoVRRenderer vrRenderer = new VideoVRRenderer(this, this, renderMode);
      renderer = vrRenderer;
      gvrView.setRenderer(vrRenderer);
      setContentView(gvrView);
    } else {
      // The flat view inflates the layout, which supplies the progress indicator and the two
      // toggle buttons.
      setContentView(R.layout.vp_activity_pano_vr);
      progress = findViewById(R.id.progress);
      cardboard = findViewById(R.id.viewer_cardboard);
      cardboard.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          toggleView();
        }
      });

      gyro = findViewById(R.id.viewer_gyro);
      gyro.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View view) {
          // Flips between gyro and touch navigation, updating both the button icon and the
          // renderer.
          isGyroMode = !isGyroMode;
          ((ImageButton) view).setImageResource(isGyroMode ? R.drawable.ic_touch_app_white_24dp : R.drawable.ic_explore_white_24dp);
          ((VideoRenderer) renderer).setGyroMode(isGyroMode);
        }
      });

      // Gyro mode starts on only when it is requested and the device has a gyroscope.
      isGyroMode = getIntent().getBooleanExtra("extra_gyro_enabled", false) && Utils.hasGyro(this);
      ((ImageButton) gyro).setImageResource(isGyroMode ? R.drawable.ic_touch_app_white_24dp : R.drawable.ic_explore_white_24dp);

      SurfaceView surfaceView = new SurfaceView(this);
      surfaceView.setFrameRate(60.0);
      // Frames are drawn only when requested, not continuously, and the frame rate is capped at
      // 60.
      surfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
      renderer = new VideoRenderer(this, surfaceView, this, isGyroMode, renderMode);

      ((VideoRenderer) renderer).setOnSingleTapUpListener(new VideoRenderer.OnSingleTapUpListener() {
        // Tapping the scene shows the controller or hides it.
        @Override public void onSingleTapUp() {
          if (mediaController != null) {
            if (mediaController.isShowing())
              mediaController.hide();
            else
              mediaController.show();
          }
        }
      });

      surfaceView.setSurfaceRenderer(renderer);
      ((FrameLayout) findViewById(R.id.surface_container)).addView(surfaceView);

      // init media controller
      mediaController = new MediaController(this);
      // The controller drives the player through a wrapper, so mediaPlayer must already be built;
      // initPlayer has to run before this.
      mediaController.setMediaPlayer(new VideoActivity.PlayerControl(mediaPlayer));
      mediaController.setAnchorView(surfaceView);
    }
  }

  /**
   * Switching between flat and Cardboard view rebuilds the player and the whole view from the
   * current intent's URI.
   */
  private void toggleView() {
    cardboardMode = !cardboardMode;
    releaseMediaPlayer();
    initPlayer(getIntent().getData());
    setupView();
  }

  private void updateResult() {
    // Uses -1 as the position when no player was ever created.
    long pos = mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
    setResult(RESULT_OK,
        new Intent().putExtra(EXTRA_PLAYER_STATE, state).putExtra(EXTRA_PLAYER_POSITION, pos));
  }

  private void updateUI() {
    if (progress != null) progress.setVisibility(View.GONE);
    // Each button is revealed only if the device supports that feature and the flat layout is in
    // use.
    if (Utils.isCardboardSupported(this) && cardboard != null) cardboard.setVisibility(View.VISIBLE);
    if (Utils.hasGyro(this) && gyro != null) gyro.setVisibility(View.VISIBLE);
  }

  @Override public boolean canPause() {
    return true;
  }

  @Override public boolean canSeekBackward() {
    return true;
  }

  @Override public boolean canSeekForward() {
    return true;
  }

  /**
   * No audio session id is exposed, so 0 is returned.
   */
  @Override public int getAudioSessionId() {
    return 0;
  }

  @Override public int getBufferPercentage() {
    return mediaPlayer.getBufferedPercentage();
  }

  @Override public int getCurrentPosition() {
    try {
      // The position in milliseconds is narrowed to int for the MediaController interface; on any
      // exception 0 is returned.
      return (int) mediaPlayer.getCurrentPosition();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  @Override public int getDuration() {
    try {
      return (int) mediaPlayer.getDuration();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }

  @Override public boolean isPlaying() {
    try {
      // Reports whether play is requested, not whether frames are moving, so it is true while
      // buffering with playWhenReady set.
      return mediaPlayer.getPlayWhenReady();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  @Override public void onBackPressed() {
    // The result must be set before super finishes the activity, or the caller would not receive
    // it.
    updateResult();
    super.onBackPressed();
    if (gvrView != null) gvrView.onBackPressed();
  }

  @Override public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (renderer != null && renderer instanceof VideoRenderer)
      ((VideoRenderer) renderer).onConfigurationChanged(newConfig);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    // Window features must be requested before any content view is set, which setupView does
    // later.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    Utils.goFullscreen(getWindow());

    super.onCreate(savedInstanceState);
    Uri uri = getIntent().getData();
    cardboardMode = getIntent().getBooleanExtra("extra_cardboard_mode", false);
    // The type string is mapped to the render mode id that both renderers receive.
    renderMode = ViewportImageView.getVideoTypeId(getIntent().getStringExtra("extra_type"));
    isRepeat = getIntent().getBooleanExtra("extra_is_repeat", false);
    initPlayer(uri);
    setupView();
  }

  @Override protected void onDestroy() {
    releaseMediaPlayer();
    if (gvrView != null) {
      gvrView.setOnCardboardTriggerListener(null);
      gvrView.shutdown();
      gvrView = null;
    }
    super.onDestroy();
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The new intent replaces the old one so that toggleView later reloads this URI instead of the
    // previous one.
    setIntent(intent);
    cardboardMode = intent.getBooleanExtra("extra_cardboard_mode", false);
    renderMode = ViewportImageView.getVideoTypeId(intent.getStringExtra("extra_type"));
    isRepeat = intent.getBooleanExtra("extra_is_repeat", false);
    releaseMediaPlayer();
    initPlayer(intent.getData());
    setupView();
  }

  @Override protected void onPause() {
    // isPaused is set first so that a surface callback arriving during the pause does not resume
    // playback.
    isPaused = true;
    pause();
    super.onPause();
    if (gvrView != null) gvrView.onPause();
  }

  @Override protected void onResume() {
    isPaused = false;
    super.onResume();
    if (gvrView != null) gvrView.onResume();
    // Playback is requested after GvrView resumes, undoing the pause from onPause.
    start();
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      // Full-screen flags are reapplied each time the window regains focus.
      Utils.setFullscreenModeFlags(getWindow());
    }
  }

  @Override public void pause() {
    try {
      mediaPlayer.setPlayWhenReady(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override public void seekTo(int position) {
    try {
      mediaPlayer.seekTo(position);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * ISurfaceListener callback: the renderer's video surface is attached, and playback starts at
   * once unless the activity is paused.
   */
  @Override public void setSurface(Surface surface) {
    try {
      mediaPlayer.setVideoSurface(surface);
      if (!isPaused)
        mediaPlayer.setPlayWhenReady(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override public void start() {
    try {
      mediaPlayer.setPlayWhenReady(true);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
