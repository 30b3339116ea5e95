package de.cyverix.app.map;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import androidx.annotation.NonNull;

import bd.c0_2;

import de.cyverix.app.common.AppConstants;
import de.cyverix.app.common.BaseActivity;
import de.cyverix.app.databinding.ActivityVideoPlayerBinding;

import h4.k_2;
import h4.l_2;
import h4.q_2;
import h4.y_2;

import java.util.ArrayList;
import java.util.HashSet;

import l5.h_2;

/**
 * Activity to show a video live stream via HLS.
 */
public class VideoPlayerActivity extends BaseActivity {

    private final String tag = super.getTag();

    /**
     * The package name prefix keeps these keys apart from other entries in the saved-state bundle.
     */
    private static final String KEY_PLAYBACK_POSITION = VideoPlayerActivity.class.getPackage().getName() + ".PLAYBACK_POSITION";
    private static final String KEY_CURRENT_WINDOW = VideoPlayerActivity.class.getPackage().getName() + ".CURRENT_WINDOW";
    private static final String KEY_PLAY_WHEN_READY = VideoPlayerActivity.class.getPackage().getName() + ".PLAY_WHEN_READY";

    private ActivityVideoPlayerBinding binding;

    private String streamUrl;
    private y_2 player;
    private long playbackPosition;
    private int currentWindow;
    /**
     * Boxed so that null means no saved value. It is then treated as true, so playback starts
     * automatically on first launch.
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
            streamUrl = getIntent().getExtras().getString(AppConstants.INTENT_KEY_VIDEO_STREAM_URL);
        }

        boolean isLandscapeMode = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // In landscape the system bars are hidden and the controls hide after 1000 ms. In portrait
        // the timeout is Integer.MAX_VALUE and touches do not hide the controls, so they stay
        // visible.
        if (isLandscapeMode) {
            // stay on same screen - hide stuff
            hideSystemUi();
            binding.playerView.setControllerShowTimeoutMs(1000);
            com.google.android.exoplayer2.ui.a_2 controller = binding.playerView.y;
            if (controller != null) { controller.c(); }
        } else {
            // reset
            binding.playerView.setControllerShowTimeoutMs(Integer.MAX_VALUE);
            binding.playerView.f(binding.playerView.e());
            binding.playerView.setControllerHideOnTouch(false);
        }

        // show video on black background
        binding.playerView.setShutterBackgroundColor(Color.BLACK);
        binding.playerView.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // onPause also runs after finish. releasePlayer then does nothing, because player is
        // already null.
        releasePlayer();
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The player is built in onResume and released in onPause, so there is at most one player
        // while visible. onRestoreInstanceState runs before onResume, so restored values are
        // already in place here.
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
        if (wd.a_2.f(streamUrl)) {
            Log.d(tag, String.format("InitializePlayer for streamUrl: '%s'", streamUrl));

            try {
                // factory to render audio and video
                h4.f_2 renderersFactory = new h4.f_2(this);

                // Track selector
                j5.b_2 trackSelector = new j5.b_2();

                // LoadControl that controls when the MediaSource buffers more media, and how much media is buffered.
                h4.d loadControl = new h4.d();

                // Player
                player = new y_2(renderersFactory, trackSelector, loadControl);
                binding.playerView.setPlayer(player);

                // set playback/focus state
                player.k(playWhenReady != null ? playWhenReady : true);
                // Both values are 0 on first start, so playback begins at the start. After that
                // they come from releasePlayer or onRestoreInstanceState.
                player.f(currentWindow, playbackPosition);

                // Data source (the URLs that point to the media to play)
                v4.a_2 mediaSource = buildHlsMediaSource(Uri.parse(streamUrl));

                // Prepare the player with the source
                v4.d previousSource = player.o;
                // Detaches any previous source from the analytics collector before the new source
                // is attached and stored.
                if (previousSource != mediaSource) {
                    i4.a_2 analyticsCollector = player.j;
                    if (previousSource != null) {
                        previousSource.a(analyticsCollector);
                        // Iterates a copy of the list, so the loop is unaffected if the calls
                        // inside it change the list.
                        for (i4.a_2.b_2 periodInfo : new ArrayList<>(analyticsCollector.v.a)) {
                            analyticsCollector.C(periodInfo.a, periodInfo.b);
                        }
                    }
                    mediaSource.g(player.c, analyticsCollector);
                    player.o = mediaSource;
                }
                h4.i_2 playerImpl = player.b;
                playerImpl.p = null;
                playerImpl.r = playerImpl.j();
                playerImpl.s = playerImpl.b() ? playerImpl.s : playerImpl.q.c.a;
                playerImpl.t = playerImpl.A();
                q_2 playbackInfo = playerImpl.q;
                q_2 bufferingPlaybackInfo = new q_2(playbackInfo.a, playbackInfo.b, playbackInfo.c, playbackInfo.d,
                        playbackInfo.e, 2, false, playbackInfo.h, playbackInfo.i);
                playerImpl.m = true;
                playerImpl.l++;
                ((Handler) playerImpl.d.w.r).obtainMessage(0, 0, 0, mediaSource).sendToTarget();
                playerImpl.c(bufferingPlaybackInfo, false, 4, 1, false);

            } catch (Exception e) {
                // A failure while building the player is only logged, and the activity stays open
                // without playback.
                Log.w(tag, "Could not prepare Player: " + e.getMessage(), e);
            }

        } else {
            Log.w(tag, "StreamUrl is blank");
        }
    }

    /**
     * Build HLS Data source factory
     * @param uri Stream Url
     * @return HLS DataSource
     */
    private y4.i_2 buildHlsMediaSource(Uri uri) {
        h_2 manifestDataSourceFactory = new h_2();
        y4.b_2 hlsDataSourceFactory = new y4.b_2(manifestDataSourceFactory);
        c0_2 loadErrorHandlingPolicy = new c0_2();
        com.google.android.exoplayer2.source.hls.playlist.c_2 playlistParserFactory = new com.google.android.exoplayer2.source.hls.playlist.c_2();

        return new y4.i_2(uri, hlsDataSourceFactory, y4.f_2.a, loadErrorHandlingPolicy, 3, playlistParserFactory);
    }

    /**
     * Release Player on "onPause" or "onBackPressed" ...
     */
    private void releasePlayer() {
        if (player != null) {
            // Position, window and play-when-ready are read before teardown, so the next
            // initializePlayer or onSaveInstanceState continues from the same point.
            playbackPosition = player.A();
            currentWindow = player.j();
            playWhenReady = player.b.i;

            h4.i_2 playerImpl = player.b;
            StringBuilder releaseMessage = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(playerImpl))).append(" [ExoPlayerLib/2.8.0] [")
                    .append(m5.m_2.e).append("] [");
            HashSet<String> registeredModules = l_2.a;
            String registeredModulesString;
            synchronized (l_2.class) {
                registeredModulesString = l_2.b;
            }
            Log.i("ExoPlayerImpl", releaseMessage.append(registeredModulesString).append("]").toString());

            // wait until the internal playback thread has been released
            k_2 internalPlayer = playerImpl.d;
            // Waits on the monitor until internalPlayer.L is set. An interrupt does not end the
            // wait. It is recorded and re-asserted afterwards, so the calling thread still sees
            // it.
            synchronized (internalPlayer) {
                if (!internalPlayer.L) {
                    internalPlayer.w.d(7);
                    int interrupted = 0;
                    while (!internalPlayer.L) {
                        try {
                            internalPlayer.wait();
                        } catch (InterruptedException e) {
                            interrupted = 1;
                        }
                    }
                    if (interrupted != 0) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            // Pending callbacks and messages are dropped only after the wait above has finished.
            playerImpl.c.removeCallbacksAndMessages(null);
            player.a();
            Surface surface = player.k;
            if (surface != null) {
                // The surface is released only when player.l is set, but the reference is cleared
                // in both cases.
                if (player.l) {
                    surface.release();
                }
                player.k = null;
            }
            v4.d mediaSource = player.o;
            if (mediaSource != null) {
                mediaSource.a(player.j);
            }

            // Clearing player makes later calls do nothing and lets initializePlayer build a new
            // one.
            player = null;
            binding.playerView.setPlayer(null);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The URL is saved only when wd.a_2.f accepts it.
        if (wd.a_2.f(streamUrl)) {
            outState.putString(AppConstants.INTENT_KEY_VIDEO_STREAM_URL, streamUrl);
        }

        // These fields change only in releasePlayer and onRestoreInstanceState, so the saved
        // values are those from the last release.
        outState.putLong(KEY_PLAYBACK_POSITION, playbackPosition);
        outState.putInt(KEY_CURRENT_WINDOW, currentWindow);
        // A null value is saved as true, matching the default in initializePlayer.
        outState.putBoolean(KEY_PLAY_WHEN_READY, playWhenReady != null ? playWhenReady : true);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        String streamUrl = savedInstanceState.getString(AppConstants.INTENT_KEY_VIDEO_STREAM_URL);
        // Keeps the URL from the intent when wd.a_2.f does not accept the saved one.
        if (wd.a_2.f(streamUrl)) {
            this.streamUrl = streamUrl;
        }

        playbackPosition = savedInstanceState.getLong(KEY_PLAYBACK_POSITION, 0);
        currentWindow = savedInstanceState.getInt(KEY_CURRENT_WINDOW, 0);
        // A missing key restores null, so initializePlayer falls back to playing automatically.
        playWhenReady = savedInstanceState.containsKey(KEY_PLAY_WHEN_READY) ? savedInstanceState.getBoolean(KEY_PLAY_WHEN_READY) : null;

        super.onRestoreInstanceState(savedInstanceState);
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        // Sticky immersive fullscreen: the bars stay hidden, and the layout does not shift when a
        // swipe brings them back.
        binding.playerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
