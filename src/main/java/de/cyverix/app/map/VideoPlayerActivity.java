/*
 * Plays an HLS stream whose URL comes from the launching intent, building a new ExoPlayer in
 * onResume and releasing it in onPause or on back press. releasePlayer copies the position, window
 * index and play-when-ready flag into fields, and the next initializePlayer seeks back to them.
 * onSaveInstanceState and onRestoreInstanceState carry those fields and the URL across recreation.
 * Orientation is read once in onCreate: landscape hides the system bars and lets the controller
 * fade after a second, while portrait keeps the controller shown.
 */
package de.cyverix.app.map;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import com.amazonaws.util.StringUtils;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import de.cyverix.app.common.AppConstants;
import de.cyverix.app.common.BaseActivity;
import de.cyverix.app.databinding.ActivityVideoPlayerBinding;

/**
 * Activity to show a video live stream via HLS.
 */
public class VideoPlayerActivity extends BaseActivity {

    private final String tag = super.getTag();

    private static final String KEY_PLAYBACK_POSITION = VideoPlayerActivity.class.getPackage().getName() + ".PLAYBACK_POSITION";
    private static final String KEY_CURRENT_WINDOW = VideoPlayerActivity.class.getPackage().getName() + ".CURRENT_WINDOW";
    private static final String KEY_PLAY_WHEN_READY = VideoPlayerActivity.class.getPackage().getName() + ".PLAY_WHEN_READY";

    private ActivityVideoPlayerBinding binding;

    private String streamUrl;
    private SimpleExoPlayer player;
    private long playbackPosition;
    private int currentWindow;
    /**
     * Boxed so that null means no state is known yet; initializePlayer and onSaveInstanceState
     * both treat null as true.
     */
    private Boolean playWhenReady;

    @Override
    public String getScreenName() {
        return "VideoPlayer";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binding & Layout
        binding = ActivityVideoPlayerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // init stream url
        if (getIntent().getExtras() != null) {
            // Without extras, streamUrl stays null unless onRestoreInstanceState sets it;
            // initializePlayer then logs a warning and creates no player.
            streamUrl = getIntent().getExtras().getString(AppConstants.INTENT_KEY_VIDEO_STREAM_URL);
        }

        // Orientation is checked only here; no other method in this class switches the controller
        // mode.
        boolean isLandscapeMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscapeMode) {
            // stay on same screen - hide stuff
            hideSystemUi();
            // In landscape the controller hides 1000 ms after it is shown.
            binding.playerView.setControllerShowTimeoutMs(1000);
            binding.playerView.hideController();
        } else {
            // reset
            binding.playerView.setControllerShowTimeoutMs(Integer.MAX_VALUE);
            // With a timeout of Integer.MAX_VALUE and hide-on-touch turned off, the portrait
            // controller stays visible.
            binding.playerView.showController();
            binding.playerView.setControllerHideOnTouch(false);
        }

        // show video on black background
        binding.playerView.setShutterBackgroundColor(Color.BLACK);
        binding.playerView.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // Releasing here stores the playback state first; the onPause that follows finish then
        // finds player null, so the second releasePlayer does nothing.
        releasePlayer();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // onRestoreInstanceState runs before onResume, so restored position fields are already set
        // when the fresh player is built.
        initializePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();

        releasePlayer();
    }

    /**
     * Initialize Web-Stream data source (ExoPlayer) with HLS stream-url.
     */
    private void initializePlayer() {
        // A blank URL skips player creation, leaving player null, so releasePlayer later does
        // nothing.
        if (!StringUtils.isBlank(streamUrl)) {
            Log.d(tag, String.format("InitializePlayer for streamUrl: '%s'", streamUrl));

            try {
                // factory to render audio and video
                DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);

                // Track selector
                DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);

                // LoadControl that controls when the MediaSource buffers more media, and how much media is buffered.
                DefaultLoadControl loadControl = new DefaultLoadControl();

                // Player
                player = new SimpleExoPlayer.Builder(this, renderersFactory)
                        .setTrackSelector(trackSelector)
                        .setLoadControl(loadControl)
                        .build();
                binding.playerView.setPlayer(player);

                // set playback/focus state
                player.setPlayWhenReady(playWhenReady != null ? playWhenReady : true);
                // On the first start both values are 0, so this seeks to the beginning; after a
                // pause it returns to the saved spot, for example window 0 at 45000 ms.
                player.seekTo(currentWindow, playbackPosition);

                // Data source (the URLs that point to the media to play)
                HlsMediaSource mediaSource = buildHlsMediaSource(Uri.parse(streamUrl));

                // Prepare the player with the source, keeping the position sought above
                player.prepare(mediaSource, false, false);

            } catch (Exception e) {
                // If the exception comes after build, player stays assigned, so releasePlayer
                // still releases it.
                Log.w(tag, "Could not prepare Player: " + e.getMessage(), e);
            }

        } else {
            Log.w(tag, "StreamUrl is blank");
        }
    }

    /**
     * Build HLS media source
     * @param uri Stream Url
     * @return HLS MediaSource
     */
    private HlsMediaSource buildHlsMediaSource(Uri uri) {
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();

        // Each call creates a new HTTP data source factory with default settings.
        return new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * Release Player on "onPause" or "onBackPressed" ...
     */
    private void releasePlayer() {
        if (player != null) {
            // These values are read from the live player before release; the next initializePlayer
            // and onSaveInstanceState both use them.
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();

            // waits until the internal playback thread has been released
            player.release();

            // Setting player to null makes a second call, such as onBackPressed followed by
            // onPause, a no-op.
            player = null;
            binding.playerView.setPlayer(null);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The URL is saved only when it has text.
        if (!StringUtils.isBlank(streamUrl)) {
            outState.putString(AppConstants.INTENT_KEY_VIDEO_STREAM_URL, streamUrl);
        }

        // The saved values are whatever the last releasePlayer recorded, or 0 if none has run yet.
        outState.putLong(KEY_PLAYBACK_POSITION, playbackPosition);
        outState.putInt(KEY_CURRENT_WINDOW, currentWindow);
        // null is saved as true, the same default initializePlayer uses.
        outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady != null ? playWhenReady : true);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        String savedStreamUrl = savedInstanceState.getString(AppConstants.INTENT_KEY_VIDEO_STREAM_URL);
        // Keeps the URL from the intent when the saved one has no text.
        if (!StringUtils.isBlank(savedStreamUrl)) {
            this.streamUrl = savedStreamUrl;
        }

        // A missing key falls back to 0, which matches a fresh start.
        playbackPosition = savedInstanceState.getLong(KEY_PLAYBACK_POSITION, 0);
        currentWindow = savedInstanceState.getInt(KEY_CURRENT_WINDOW, 0);
        // Left null when the key is absent, so initializePlayer then falls back to true.
        playWhenReady = savedInstanceState.containsKey(KEY_PLAY_WHEN_READY) ? savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY) : null;

        super.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // These flags hide the status and navigation bars; with IMMERSIVE_STICKY a swipe brings
        // them back only briefly. LAYOUT_STABLE with LAYOUT_HIDE_NAVIGATION keeps the layout from
        // resizing as the bars come and go.
        binding.playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
