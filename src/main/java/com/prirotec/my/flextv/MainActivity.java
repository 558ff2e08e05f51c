/*
 * Runs the full-screen home screen. A black root layout stacks a preview PlayerView beneath a
 * FlexTvCanvasView and maps a 1920x1080 design rectangle onto the screen for that preview. Full
 * playback is handed to InternalPlayerActivity. Callers drive the preview through
 * setPreviewWindow, startPreviewStream and stopPreview; one ExoPlayer is built for each distinct
 * URL and mode, and stopPreviewNow releases it and drops every callback on the shared handler. For
 * live previews, a watchdog on that handler rechecks playback every five seconds and rebuilds the
 * media item after errors, endings or long stalls, backing off as attempts grow. Readiness changes
 * reach the canvas through onPreviewVideoReady.
 */
package com.prirotec.my.flextv;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.Random;

/**
 * Hosts a full-screen canvas view over an unmuted preview video player; the player sits
 * underneath in z-order and is revealed only once it is ready and, unless it is live, has a
 * rendered frame or has waited out a short fallback, so the canvas never shows a black or stale
 * video box.
 */
public class MainActivity extends Activity {
    private FrameLayout root;
    private FlexTvCanvasView flexView;

    private PlayerView previewPlayerView;
    private ExoPlayer previewPlayer;
    /**
     * Main-thread handler that carries the reveal delays, the watchdog and queued reconnects;
     * stopPreviewNow removes all of its callbacks at once, so nothing posted here outlives a
     * preview.
     */
    private final Handler previewHandler = new Handler(Looper.getMainLooper());
    private final Random previewRandom = new Random();
    /**
     * previewVisible and previewReady turn true only in revealPreviewIfReady and are cleared by
     * every stop or reconnect path.
     */
    private boolean previewVisible = false;
    private boolean previewReady = false;
    /**
     * URL and mode of the live player, compared in startPreviewStream to decide whether the
     * existing player can be reused.
     */
    private String currentPreviewUrl = "";
    private boolean currentPreviewLive = false;
    /**
     * Custom window in 1920x1080 design units; while previewCustomWindow is false the defaults
     * cover the whole design area.
     */
    private boolean previewCustomWindow = false;
    private float previewDesignX = 0f;
    private float previewDesignY = 0f;
    private float previewDesignW = 1920f;
    private float previewDesignH = 1080f;
    /**
     * Reconnect state is copied from the start arguments and wiped by stopPreviewNow; an empty URL
     * or a false live flag makes every reconnect method return at once.
     */
    private String previewReconnectUrl = "";
    private boolean previewReconnectLive = false;
    /**
     * Set while a reconnect is queued or running, so a second trigger cannot stack another
     * reconnect behind it.
     */
    private boolean previewReconnectPending = false;
    private int previewReconnectAttempts = 0;
    /**
     * Uptime of the last observed healthy playback, from which stall durations are measured; zero
     * means unset and is replaced by the current time on the next health check.
     */
    private long previewReconnectLastProgressUptimeMs = 0L;
    /**
     * Uptime of the last reconnect run, used to keep reconnects at least
     * PREVIEW_RECONNECT_MIN_GAP_MS apart; it starts at zero, so the first reconnect gets no gap
     * delay.
     */
    private long previewReconnectLastRunUptimeMs = 0L;

    private static final long PREVIEW_RECONNECT_MIN_GAP_MS = 2500L;
    private static final long PREVIEW_RECONNECT_WATCHDOG_MS = 5000L;
    private static final long PREVIEW_RECONNECT_BUFFERING_TIMEOUT_MS = 12000L;

    /**
     * Posted by schedulePreviewReconnectWatchdog as a single reusable instance, so removeCallbacks
     * can cancel the one pending check before rearming.
     */
    private final Runnable previewReconnectWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            checkPreviewPlaybackHealth();
        }
    };
    private AppUpdateManager appUpdateManager;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().setStatusBarColor(Color.BLACK);

        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        previewPlayerView = new PlayerView(this);
        previewPlayerView.setUseController(false);
        previewPlayerView.setControllerAutoShow(false);
        previewPlayerView.setFocusable(false);
        previewPlayerView.setFocusableInTouchMode(false);
        previewPlayerView.setClickable(false);
        previewPlayerView.setBackgroundColor(Color.TRANSPARENT);
        previewPlayerView.setShutterBackgroundColor(Color.TRANSPARENT);
        previewPlayerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        // The player view starts gone and fully transparent, and stays that way until a stream has
        // been revealed.
        previewPlayerView.setVisibility(View.GONE);
        previewPlayerView.setAlpha(0f);

        // Added before the canvas so it sits underneath it in z-order.
        root.addView(previewPlayerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        flexView = new FlexTvCanvasView(this);
        root.addView(flexView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        setContentView(root);
        // The root may not have a size yet; the posted layout then does nothing, and onResume
        // repeats it.
        positionPreviewPlayer();
        hideSystemUi();
        appUpdateManager = new AppUpdateManager(this);
        // The update check runs 1.2 s after creation, and the null test covers the activity being
        // destroyed before the post fires.
        root.postDelayed(new Runnable() {
            @Override public void run() {
                if (appUpdateManager != null) appUpdateManager.checkForUpdatesOnStart();
            }
        }, 1200L);
    }

    @Override protected void onResume() {
        super.onResume();
        hideSystemUi();
        positionPreviewPlayer();
        if (flexView != null) flexView.onHostResume();
        if (appUpdateManager != null) appUpdateManager.resumePendingInstallIfReady();
    }

    @Override protected void onPause() {
        // The preview player is released on every pause, so resuming never continues an old
        // preview by itself.
        stopPreviewNow();
        if (flexView != null) flexView.onHostPause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (appUpdateManager != null) appUpdateManager.release();
        appUpdateManager = null;
        super.onDestroy();
    }

    /**
     * Places the preview view inside the letterboxed design area. Example: on a 1280x720 screen
     * the scale is 2/3 with zero offsets, so a custom window of (1200, 100, 640, 360) becomes left
     * 800, top 67, width 427, height 240 after rounding.
     */
    private void positionPreviewPlayer() {
        if (root == null || previewPlayerView == null) return;
        root.post(new Runnable() {
            @Override public void run() {
                int screenW = root.getWidth();
                int screenH = root.getHeight();
                if (screenW <= 0 || screenH <= 0) return;

                // Map the 1920x1080 design space onto the screen, letterboxed and centered
                float designW = 1920f;
                float designH = 1080f;
                float scale = Math.min(screenW / designW, screenH / designH);
                float offsetX = (screenW - designW * scale) * 0.5f;
                float offsetY = (screenH - designH * scale) * 0.5f;

                float x = previewCustomWindow ? previewDesignX : 0f;
                float y = previewCustomWindow ? previewDesignY : 0f;
                float w = previewCustomWindow ? previewDesignW : designW;
                float h = previewCustomWindow ? previewDesignH : designH;

                int left = Math.round(offsetX + x * scale);
                int top = Math.round(offsetY + y * scale);
                // Rounding can yield zero for a tiny window; the floor keeps at least one pixel in
                // each dimension.
                int width = Math.max(1, Math.round(w * scale));
                int height = Math.max(1, Math.round(h * scale));

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                lp.leftMargin = left;
                lp.topMargin = top;
                previewPlayerView.setLayoutParams(lp);
                // Keeps the canvas as the topmost child after the player view's layout changes.
                if (flexView != null) flexView.bringToFront();
            }
        });
    }

    /**
     * Takes design-space coordinates; width and height are clamped to at least 1, while x and y
     * are used as given.
     */
    public void setPreviewWindow(float x, float y, float width, float height) {
        previewCustomWindow = true;
        previewDesignX = x;
        previewDesignY = y;
        previewDesignW = Math.max(1f, width);
        previewDesignH = Math.max(1f, height);
        positionPreviewPlayer();
    }

    public void clearPreviewWindow() {
        // Returns early when no custom window is set, which avoids a redundant layout pass.
        if (!previewCustomWindow) return;
        previewCustomWindow = false;
        previewDesignX = 0f;
        previewDesignY = 0f;
        previewDesignW = 1920f;
        previewDesignH = 1080f;
        positionPreviewPlayer();
    }

    public void startPreviewStream(final String url, final boolean livePreview) {
        // Null or blank URLs, or a missing view, are ignored, and the URL is compared and used
        // only in trimmed form.
        if (url == null || url.trim().length() == 0 || previewPlayerView == null) return;
        final String cleanUrl = url.trim();

        // Same URL and mode as the current player: only reposition and resume, keeping buffered
        // data instead of rebuilding the player. A fade-out from stopPreview is cancelled so that
        // its end action does not release this player, and a preview that was shown shows again.
        if (previewPlayer != null && cleanUrl.equals(currentPreviewUrl) && livePreview == currentPreviewLive) {
            positionPreviewPlayer();
            previewPlayerView.animate().cancel();
            if (previewPlayerView.getAlpha() > 0f) revealPreviewIfReady();
            try {
                if (!previewPlayer.isPlaying()) previewPlayer.play();
            } catch (Exception ignored) {}
            return;
        }

        // Releases any previous player and drops its pending reveals and reconnects before the new
        // stream's state is written.
        stopPreviewNow();
        currentPreviewUrl = cleanUrl;
        currentPreviewLive = livePreview;
        previewReconnectUrl = cleanUrl;
        previewReconnectLive = livePreview;
        previewReconnectAttempts = 0;
        previewReconnectPending = false;
        // Stall time for the new stream is measured from now, not from an older stream.
        previewReconnectLastProgressUptimeMs = SystemClock.uptimeMillis();

        positionPreviewPlayer();

        try {
            previewPlayer = new ExoPlayer.Builder(this).build();
        } catch (Exception ignored) {
            // If the builder throws, everything is reset so the activity is left with no
            // half-built player.
            stopPreviewNow();
            return;
        }
        previewPlayer.setVolume(1f);
        previewPlayerView.setPlayer(previewPlayer);
        previewPlayerView.setVisibility(View.VISIBLE);
        previewPlayerView.setAlpha(0f);
        // Hidden and marked not ready until the listener reveals it, and the canvas is told the
        // same.
        previewVisible = false;
        previewReady = false;
        notifyPreviewReady(false);

        androidx.media3.common.MediaItem mediaItem = androidx.media3.common.MediaItem.fromUri(Uri.parse(cleanUrl));
        previewPlayer.setMediaItem(mediaItem);
        previewPlayer.addListener(new Player.Listener() {
            // Per-player flags; they live as long as this listener, so they survive live
            // reconnects, which reuse the same player.
            private boolean seekIssued = false;
            private boolean revealRequested = false;
            private boolean firstFrameRendered = false;

            @Override public void onPlaybackStateChanged(int playbackState) {
                if (livePreview) handlePreviewPlaybackState(playbackState);
                // Acts only on READY while the preview is not yet ready; a READY after reveal is
                // ignored here.
                if (playbackState == Player.STATE_READY && previewPlayer != null && !previewReady) {
                    if (!livePreview && !seekIssued) {
                        seekIssued = true;
                        final long duration = previewPlayer.getDuration();
                        // Long videos start at a random point between 25% and 62% of their runtime
                        if (duration != C.TIME_UNSET && duration > 180000L) {
                            // Example: for a 600000 ms video, min is 150000 and max is 372000, so
                            // the target falls in 150000..371999 and is capped at 540000. For
                            // 200000 ms, min is 60000 and max is 124000, with a cap of 140000.
                            // Videos of 180000 ms or less, or of unknown length, play from the
                            // start.
                            long minPosition = Math.max(60000L, (long)(duration * 0.25f));
                            long maxPosition = Math.max(minPosition + 1L, (long)(duration * 0.62f));
                            long target = minPosition + (Math.abs(previewRandom.nextLong()) % Math.max(1L, maxPosition - minPosition));
                            previewPlayer.seekTo(Math.min(target, duration - 60000L));
                        }
                        // The 650 ms pause gives the seek time to take effect before a reveal; if
                        // no frame has rendered yet, onRenderedFirstFrame performs the reveal
                        // instead.
                        previewHandler.postDelayed(new Runnable() {
                            @Override public void run() {
                                revealRequested = true;
                                if (firstFrameRendered) revealPreviewIfReady();
                            }
                        }, 650L);
                        // Returning skips the generic path, so the first READY of an on-demand
                        // stream never reveals it directly.
                        return;
                    }
                    // Reached for live streams, and for an on-demand stream reaching READY again
                    // after its seek. Without a rendered frame, a retry follows 900 ms later.
                    revealRequested = true;
                    if (firstFrameRendered || livePreview) revealPreviewIfReady();
                    else previewHandler.postDelayed(new Runnable() {
                        @Override public void run() { revealPreviewIfReady(); }
                    }, 900L);
                }
            }

            // A rendered frame counts as progress for live streams; it clears the attempt count
            // and rearms the watchdog.
            @Override public void onRenderedFirstFrame() {
                firstFrameRendered = true;
                if (livePreview) {
                    previewReconnectAttempts = 0;
                    previewReconnectPending = false;
                    previewReconnectLastProgressUptimeMs = SystemClock.uptimeMillis();
                    schedulePreviewReconnectWatchdog();
                }
                // On-demand streams reveal here only once a READY path has asked for it; live
                // streams reveal at once.
                if (revealRequested || livePreview) revealPreviewIfReady();
            }

            @Override public void onPlayerError(PlaybackException error) {
                // Only live previews react to errors. The delay grows with the attempt count: zero
                // on the first failure, then 2, 4 and 7 s.
                if (livePreview) schedulePreviewReconnect("Preview stream error", getPreviewReconnectBackoffMs());
            }
        });
        try {
            previewPlayer.prepare();
            previewPlayer.play();
            schedulePreviewReconnectWatchdog();
        } catch (Exception ignored) {
            stopPreviewNow();
        }
    }

    /**
     * Called from the listener for live previews only. Healthy playback resets the reconnect
     * counters, an ended stream reconnects right away, and buffering or idle only rearm the
     * watchdog, which later judges whether the stall lasted too long.
     */
    private void handlePreviewPlaybackState(int playbackState) {
        if (!previewReconnectLive || previewPlayer == null) return;
        if (playbackState == Player.STATE_READY && previewPlayer.isPlaying()) {
            previewReconnectAttempts = 0;
            previewReconnectPending = false;
            previewReconnectLastProgressUptimeMs = SystemClock.uptimeMillis();
            schedulePreviewReconnectWatchdog();
            return;
        }
        if (playbackState == Player.STATE_ENDED) {
            schedulePreviewReconnect("Preview stream ended", 0L);
            return;
        }
        if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE) {
            schedulePreviewReconnectWatchdog();
        }
    }

    /**
     * Removing before posting keeps a single pending watchdog, however often this is called.
     */
    private void schedulePreviewReconnectWatchdog() {
        if (!previewReconnectLive || previewPlayer == null || previewReconnectUrl.length() == 0) return;
        previewHandler.removeCallbacks(previewReconnectWatchdogRunnable);
        previewHandler.postDelayed(previewReconnectWatchdogRunnable, PREVIEW_RECONNECT_WATCHDOG_MS);
    }

    /**
     * Compares elapsed time since the last healthy observation against a per-state limit: ENDED
     * reconnects at once, BUFFERING or READY-but-not-playing waits 12 s, and IDLE waits 2.5 s.
     * Example: playback last seen at t=0 starts buffering; checks at 5 s and 10 s rearm, and the
     * check at 15 s reconnects.
     */
    private void checkPreviewPlaybackHealth() {
        if (!previewReconnectLive || previewPlayer == null || previewReconnectUrl.length() == 0) return;
        long now = SystemClock.uptimeMillis();
        if (previewReconnectLastProgressUptimeMs <= 0L) previewReconnectLastProgressUptimeMs = now;
        int state = previewPlayer.getPlaybackState();
        boolean playingNow = state == Player.STATE_READY && previewPlayer.isPlaying();
        if (playingNow) {
            previewReconnectAttempts = 0;
            previewReconnectPending = false;
            previewReconnectLastProgressUptimeMs = now;
            schedulePreviewReconnectWatchdog();
            return;
        }
        boolean shouldReconnect = false;
        if (state == Player.STATE_ENDED) shouldReconnect = true;
        else if (state == Player.STATE_BUFFERING) shouldReconnect = (now - previewReconnectLastProgressUptimeMs) >= PREVIEW_RECONNECT_BUFFERING_TIMEOUT_MS;
        else if (state == Player.STATE_READY && previewPlayer.getPlayWhenReady() && !previewPlayer.isPlaying()) shouldReconnect = (now - previewReconnectLastProgressUptimeMs) >= PREVIEW_RECONNECT_BUFFERING_TIMEOUT_MS;
        else if (state == Player.STATE_IDLE) shouldReconnect = (now - previewReconnectLastProgressUptimeMs) >= PREVIEW_RECONNECT_MIN_GAP_MS;
        if (shouldReconnect) schedulePreviewReconnect("Preview stream stalled", 0L);
        else schedulePreviewReconnectWatchdog();
    }

    /**
     * Maps attempts to a delay: 0 gives 0 ms, 1 gives 2 s, 2 gives 4 s, 3 gives 7 s, and 4 or more
     * give 10 s.
     */
    private long getPreviewReconnectBackoffMs() {
        int attempt = Math.max(0, previewReconnectAttempts);
        if (attempt <= 0) return 0L;
        if (attempt == 1) return 2000L;
        if (attempt == 2) return 4000L;
        if (attempt == 3) return 7000L;
        return 10000L;
    }

    /**
     * Takes the largest of the requested delay, the remaining minimum gap and the backoff.
     * Example: with 2 attempts, a last run 1000 ms ago and 0 requested, the gap needs 1500 ms and
     * the backoff 4000 ms, so the delay is 4000 ms. The watchdog is cancelled while the reconnect
     * waits.
     */
    private void schedulePreviewReconnect(String reason, long requestedDelayMs) {
        if (!previewReconnectLive || previewPlayer == null || previewReconnectUrl.length() == 0 || previewReconnectPending) return;
        long now = SystemClock.uptimeMillis();
        long sinceLast = now - previewReconnectLastRunUptimeMs;
        long minGapDelay = Math.max(0L, PREVIEW_RECONNECT_MIN_GAP_MS - sinceLast);
        long delay = Math.max(requestedDelayMs, Math.max(minGapDelay, getPreviewReconnectBackoffMs()));
        previewReconnectPending = true;
        previewHandler.removeCallbacks(previewReconnectWatchdogRunnable);
        previewHandler.postDelayed(new Runnable() {
            @Override public void run() {
                previewReconnectPending = false;
                reconnectPreviewStreamNow();
            }
        }, delay);
    }

    /**
     * Reloads the same URL into the existing player and listener. The attempt count rises before
     * the reload, so a failure right after waits longer; only observed playback or a rendered
     * frame resets it.
     */
    private void reconnectPreviewStreamNow() {
        if (!previewReconnectLive || previewPlayer == null || previewReconnectUrl.length() == 0) return;
        previewReconnectPending = true;
        previewReconnectAttempts++;
        previewReconnectLastProgressUptimeMs = SystemClock.uptimeMillis();
        previewReconnectLastRunUptimeMs = previewReconnectLastProgressUptimeMs;
        try {
            // The canvas is told the video is not ready while the stream reloads; a later READY or
            // first frame reports ready again.
            previewReady = false;
            notifyPreviewReady(false);
            previewPlayer.stop();
            previewPlayer.clearMediaItems();
            previewPlayer.setMediaItem(androidx.media3.common.MediaItem.fromUri(Uri.parse(previewReconnectUrl)));
            previewPlayer.prepare();
            previewPlayer.play();
            previewReconnectPending = false;
            schedulePreviewReconnectWatchdog();
        } catch (Exception ignored) {
            // The pending flag must drop first, or schedulePreviewReconnect would reject the
            // retry.
            previewReconnectPending = false;
            schedulePreviewReconnect("Preview reconnect failed", getPreviewReconnectBackoffMs());
        }
    }

    /**
     * Does nothing unless the player is READY at the moment of the call.
     */
    private void revealPreviewIfReady() {
        if (previewPlayer == null || previewPlayerView == null) return;
        if (previewPlayer.getPlaybackState() != Player.STATE_READY) return;
        previewPlayerView.animate().cancel();
        previewPlayerView.setVisibility(View.VISIBLE);
        previewPlayerView.setAlpha(1f);
        previewVisible = true;
        previewReady = true;
        notifyPreviewReady(true);
        if (flexView != null) flexView.bringToFront();
    }

    private void notifyPreviewReady(boolean ready) {
        if (flexView != null) flexView.onPreviewVideoReady(ready);
    }

    public void stopPreview() {
        // With nothing shown and no player, it goes straight to a full reset without a fade.
        if (!previewVisible && previewPlayer == null) {
            stopPreviewNow();
            return;
        }
        previewVisible = false;
        previewReady = false;
        notifyPreviewReady(false);
        if (previewPlayerView == null) {
            stopPreviewNow();
            return;
        }
        // Fades out over 220 ms, then fully releases through stopPreviewNow.
        previewPlayerView.animate().alpha(0f).setDuration(220).withEndAction(new Runnable() {
            @Override public void run() { stopPreviewNow(); }
        }).start();
    }

    /**
     * Full synchronous reset of the view, player, counters and handler callbacks; with no player
     * present it only resets fields and notifies the canvas.
     */
    public void stopPreviewNow() {
        previewHandler.removeCallbacksAndMessages(null);
        previewReconnectPending = false;
        previewReconnectAttempts = 0;
        previewReconnectUrl = "";
        previewReconnectLive = false;
        currentPreviewUrl = "";
        currentPreviewLive = false;
        previewReconnectLastProgressUptimeMs = 0L;
        previewVisible = false;
        previewReady = false;
        notifyPreviewReady(false);
        if (previewPlayerView != null) {
            previewPlayerView.animate().cancel();
            previewPlayerView.setAlpha(0f);
            previewPlayerView.setVisibility(View.GONE);
            previewPlayerView.setPlayer(null);
        }
        if (previewPlayer != null) {
            previewPlayer.release();
            previewPlayer = null;
        }
    }

    private void hideSystemUi() {
        // Sticky immersive mode hides the status and navigation bars; onResume applies it again.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    public void openStream(String url, String title) {
        // The shorter overloads fill the missing fields with empty strings and zeros.
        openStream(url, title, "", 0L);
    }

    public void openStream(String url, String title, String progressKey, long resumePositionMs) {
        openStream(url, title, progressKey, resumePositionMs, "", "", "", "", "");
    }

    public void openStream(String url, String title, String progressKey, long resumePositionMs,
                           String poster, String backdrop, String plot, String meta, String subtitle) {
        openStream(url, title, progressKey, resumePositionMs, poster, backdrop, plot, meta, subtitle,
                "", 0, "", "", "", "", 0L, 0L, "");
    }

    public void openStream(String url, String title, String progressKey, long resumePositionMs,
                           String poster, String backdrop, String plot, String meta, String subtitle,
                           String clearLogo, int mediaType, String itemId, String favoriteKey, String liveChannelsJson, String episodesJson,
                           long epgStartMs, long epgEndMs, String logo) {
        try {
            // The unmuted preview is stopped before the player activity starts, and any launch
            // failure is shown as a toast.
            stopPreviewNow();
            InternalPlayerActivity.start(this, url, title, progressKey, resumePositionMs,
                    poster, backdrop, plot, meta, subtitle,
                    clearLogo, mediaType, itemId, favoriteKey, liveChannelsJson,
                    episodesJson, epgStartMs, epgEndMs, logo);
        } catch (Exception ignored) {
            Toast.makeText(this, "Unable to open stream", Toast.LENGTH_LONG).show();
        }
    }
}
