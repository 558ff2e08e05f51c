package com.prirotec.my.flextv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen Media3 ExoPlayer activity with a custom-drawn OSD in place of the
 * default ExoPlayer controller.
 */
public class InternalPlayerActivity extends Activity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_PROGRESS_KEY = "progress_key";
    private static final String EXTRA_RESUME_POSITION_MS = "resume_position_ms";
    private static final String EXTRA_POSTER = "poster";
    private static final String EXTRA_BACKDROP = "backdrop";
    private static final String EXTRA_PLOT = "plot";
    private static final String EXTRA_META = "meta";
    private static final String EXTRA_CLEAR_LOGO = "clear_logo";
    private static final String EXTRA_LOGO = "logo";
    private static final String EXTRA_MEDIA_TYPE = "media_type";
    private static final String EXTRA_ITEM_ID = "item_id";
    private static final String EXTRA_SUBTITLE = "subtitle";
    private static final String EXTRA_LIVE_CHANNELS_JSON = "live_channels_json";
    private static final String EXTRA_EPISODES_JSON = "episodes_json";
    private static final String EXTRA_FAVORITE_KEY = "favorite_key";
    private static final String EXTRA_EPG_START_MS = "epg_start_ms";
    private static final String EXTRA_EPG_END_MS = "epg_end_ms";

    private static final int TYPE_MOVIE = 1;
    private static final int TYPE_SERIES = 2;
    private static final int TYPE_LIVE = 3;

    private static final long LIVE_RECONNECT_WATCHDOG_MS = 5000L;
    private static final long LIVE_RECONNECT_BUFFERING_TIMEOUT_MS = 12000L;
    private static final long LIVE_RECONNECT_PAUSED_TIMEOUT_MS = 10000L;
    private static final long LIVE_RECONNECT_MIN_GAP_MS = 2500L;

    private PlayerView playerView;
    private VodOsdView osdView;
    private ExoPlayer player;

    private String currentUrl = "";
    private String progressKey = "";
    private long resumePositionMs = 0L;
    private boolean progressSaved = false;

    private String title = "";
    private String subtitle = "";
    private String poster = "";
    private String backdrop = "";
    private String plot = "";
    private String meta = "";
    private String clearLogo = "";
    private String logo = "";
    private String itemId = "";
    private String favoriteKey = "";
    private int mediaType = TYPE_MOVIE;
    private long epgStartMs = 0L;
    private long epgEndMs = 0L;
    private int focusColor = Color.rgb(229, 9, 20);
    private final ArrayList<PlayerChannel> liveChannels = new ArrayList<PlayerChannel>();
    private int currentLiveIndex = -1;
    private final ArrayList<PlayerEpisode> episodes = new ArrayList<PlayerEpisode>();
    private int currentEpisodeIndex = -1;
    private final Handler liveReconnectHandler = new Handler(Looper.getMainLooper());
    private boolean liveReconnectPending = false;
    private int liveReconnectAttempts = 0;
    private long liveReconnectLastProgressUptimeMs = 0L;
    private long liveReconnectLastRunUptimeMs = 0L;
    private final Runnable liveReconnectWatchdogRunnable = new Runnable() {
        @Override
        public void run() {
            checkLivePlaybackHealth();
        }
    };

    public static void start(Context context, String url, String title) {
        start(context, url, title, "", 0L);
    }

    public static void start(Context context, String url, String title, String progressKey, long resumePositionMs) {
        start(context, url, title, progressKey, resumePositionMs, "", "", "", "", "");
    }

    public static void start(Context context, String url, String title, String progressKey, long resumePositionMs,
                             String poster, String backdrop, String plot, String meta, String subtitle) {
        start(context, url,
                title, progressKey, resumePositionMs,
                poster, backdrop, plot, meta, subtitle, "");
    }

    public static void start(Context context, String url, String title, String progressKey, long resumePositionMs,
                             String poster, String backdrop, String plot, String meta, String subtitle, String clearLogo) {
        start(context, url, title, progressKey, resumePositionMs,
                poster, backdrop, plot, meta, subtitle, clearLogo,
                TYPE_MOVIE, "", "", "", "", 0L, 0L, "");
    }

    public static void start(Context context, String url, String title, String progressKey, long resumePositionMs,
                             String poster, String backdrop, String plot, String meta, String subtitle, String clearLogo,
                             int mediaType, String itemId, String favoriteKey,
                             String liveChannelsJson, String episodesJson, long epgStartMs, long epgEndMs,
                             String logo) {
        Intent intent = new Intent(context, InternalPlayerActivity.class);
        intent.putExtra(EXTRA_URL, safe(url));
        intent.putExtra(EXTRA_TITLE, safe(title));
        intent.putExtra(EXTRA_PROGRESS_KEY, safe(progressKey));
        intent.putExtra(EXTRA_RESUME_POSITION_MS, resumePositionMs);
        intent.putExtra(EXTRA_POSTER, safe(poster));
        intent.putExtra(EXTRA_BACKDROP, safe(backdrop));
        intent.putExtra(EXTRA_PLOT, safe(plot));
        intent.putExtra(EXTRA_META, safe(meta));
        intent.putExtra(EXTRA_SUBTITLE, safe(subtitle));
        intent.putExtra(EXTRA_CLEAR_LOGO, safe(clearLogo));
        intent.putExtra(EXTRA_MEDIA_TYPE, mediaType);
        intent.putExtra(EXTRA_ITEM_ID, safe(itemId));
        intent.putExtra(EXTRA_FAVORITE_KEY, safe(favoriteKey));
        intent.putExtra(EXTRA_LIVE_CHANNELS_JSON, safe(liveChannelsJson));
        intent.putExtra(EXTRA_EPISODES_JSON, safe(episodesJson));
        intent.putExtra(EXTRA_EPG_START_MS, epgStartMs);
        intent.putExtra(EXTRA_EPG_END_MS, epgEndMs);
        intent.putExtra(EXTRA_LOGO, safe(logo));
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);

        hideSystemUi();

        Intent intent = getIntent();

        currentUrl = safe(intent.getStringExtra(EXTRA_URL));
        title = safe(intent.getStringExtra(EXTRA_TITLE));
        progressKey = safe(intent.getStringExtra(EXTRA_PROGRESS_KEY));
        resumePositionMs = intent.getLongExtra(EXTRA_RESUME_POSITION_MS, 0L);
        poster = safe(intent.getStringExtra(EXTRA_POSTER));
        backdrop = safe(intent.getStringExtra(EXTRA_BACKDROP));
        plot = safe(intent.getStringExtra(EXTRA_PLOT));
        meta = safe(intent.getStringExtra(EXTRA_META));
        subtitle = safe(intent.getStringExtra(EXTRA_SUBTITLE));
        clearLogo = safe(intent.getStringExtra(EXTRA_CLEAR_LOGO));
        mediaType = intent.getIntExtra(EXTRA_MEDIA_TYPE, TYPE_MOVIE);
        itemId = safe(intent.getStringExtra(EXTRA_ITEM_ID));
        favoriteKey = safe(intent.getStringExtra(EXTRA_FAVORITE_KEY));
        logo = safe(intent.getStringExtra(EXTRA_LOGO));
        epgStartMs = intent.getLongExtra(EXTRA_EPG_START_MS, 0L);
        epgEndMs = intent.getLongExtra(EXTRA_EPG_END_MS, 0L);
        parseLiveChannels(safe(intent.getStringExtra(EXTRA_LIVE_CHANNELS_JSON)));
        parseEpisodes(safe(intent.getStringExtra(EXTRA_EPISODES_JSON)));
        if (mediaType == TYPE_LIVE && currentLiveIndex >= 0) rememberLiveChannel(liveChannels.get(currentLiveIndex));

        setTitle(TextUtils.isEmpty(title) ? "WMC FLEX" : title);
        focusColor = readFocusColor();

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        root.setFocusable(false);
        root.setFocusableInTouchMode(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            root.setDefaultFocusHighlightEnabled(false);
        }

        playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setControllerAutoShow(false);
        playerView.setKeepScreenOn(true);
        playerView.setFocusable(false);
        playerView.setFocusableInTouchMode(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            playerView.setDefaultFocusHighlightEnabled(false);
        }

        root.addView(playerView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        osdView = new VodOsdView(this);
        osdView.setFocusable(false);
        osdView.setFocusableInTouchMode(false);
        osdView.setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            osdView.setDefaultFocusHighlightEnabled(false);
        }
        root.addView(osdView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        setContentView(root);

        if (TextUtils.isEmpty(currentUrl)) {
            Toast.makeText(this, "Missing stream URL", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        player = new ExoPlayer.Builder(this).build();
        attachLiveReconnectListener();
        playerView.setPlayer(player);
        osdView.setPlayer(player);
        osdView.setFocusColor(focusColor);
        osdView.setPlaybackContext(mediaType, liveChannels, currentLiveIndex, episodes, currentEpisodeIndex);
        osdView.setMetadata(title, subtitle, poster, backdrop, plot, meta, clearLogo, logo);

        player.setMediaItem(MediaItem.fromUri(Uri.parse(currentUrl)));

        if (resumePositionMs > 10000L && mediaType != TYPE_LIVE) {
            player.seekTo(resumePositionMs);
        }

        player.prepare();
        player.play();
        scheduleLiveReconnectWatchdog();
        osdView.showOsd();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        if (player != null) {
            player.play();
        }
        scheduleLiveReconnectWatchdog();
        if (osdView != null) {
            osdView.startTicker();
        }
    }

    @Override
    protected void onPause() {
        saveProgress();
        liveReconnectHandler.removeCallbacksAndMessages(null);
        liveReconnectPending = false;
        if (osdView != null) {
            osdView.stopTicker();
        }
        if (player != null) {
            player.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        saveProgress();
        liveReconnectHandler.removeCallbacksAndMessages(null);
        liveReconnectPending = false;
        if (osdView != null) {
            osdView.stopTicker();
        }
        if (playerView != null) {
            playerView.setPlayer(null);
        }
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && osdView != null) {
            osdView.toggleOsd();
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (osdView != null && osdView.isOsdVisible()) {
                if (osdView.dismissOverlayIfNeeded()) {
                    return true;
                }
                osdView.hideOsd();
                return true;
            }
            saveProgress();
            finish();
            return true;
        }

        // UP / DOWN zaps channels on Live TV while the guide is closed.
        if (mediaType == TYPE_LIVE && (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (osdView != null && !osdView.isGuideVisible()) {
                osdView.zapChannel(keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            if (osdView != null && osdView.isOsdVisible()) {
                osdView.performFocusedAction();
            } else if (osdView != null && mediaType != TYPE_LIVE && osdView.shouldShowPlayNextPrompt()) {
                osdView.playNextEpisodeFromPrompt();
            } else {
                if (osdView != null) {
                    if (mediaType == TYPE_LIVE) {
                        osdView.showLiveInfoOsdFocusedGuide();
                    } else {
                        osdView.showMainInfoOsd();
                    }
                }
            }
            return true;
        }

        // Media remote keys. Pause, play/pause toggle and seeking only apply to movie/series playback.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (mediaType != TYPE_LIVE) {
                togglePlayPause();
            }
            if (osdView != null) osdView.showOsd();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (player != null) player.play();
            if (osdView != null) osdView.showOsd();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (player != null && mediaType != TYPE_LIVE) player.pause();
            if (osdView != null) osdView.showOsd();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            if (mediaType != TYPE_LIVE) seekBy(-30000L);
            if (osdView != null) osdView.showOsd();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            if (mediaType != TYPE_LIVE) seekBy(30000L);
            if (osdView != null) osdView.showOsd();
            return true;
        }

        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_MENU) {
            if (osdView != null) {
                if (!osdView.isOsdVisible()) {
                    osdView.showOsd();
                    return true;
                }
                return osdView.handleOsdKey(keyCode);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void togglePlayPause() {
        if (player == null) return;
        if (player.isPlaying()) {
            player.pause();
        } else {
            player.play();
        }
    }

    private void seekBy(long deltaMs) {
        if (player == null || mediaType == TYPE_LIVE) return;
        long duration = player.getDuration();
        long target = Math.max(0L, player.getCurrentPosition() + deltaMs);
        if (duration > 0L) target = Math.min(duration, target);
        player.seekTo(target);
    }


    private void attachLiveReconnectListener() {
        if (player == null) return;
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (mediaType != TYPE_LIVE || player == null) return;
                if (playbackState == Player.STATE_READY && player.isPlaying()) {
                    liveReconnectAttempts = 0;
                    liveReconnectPending = false;
                    liveReconnectLastProgressUptimeMs = SystemClock.uptimeMillis();
                    scheduleLiveReconnectWatchdog();
                } else if (playbackState == Player.STATE_ENDED) {
                    scheduleLiveReconnect("Live stream ended", 0L);
                } else if (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE) {
                    scheduleLiveReconnectWatchdog();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (mediaType == TYPE_LIVE) {
                    scheduleLiveReconnect("Live stream error", getLiveReconnectBackoffMs());
                }
            }
        });
    }

    private void resetLiveReconnectForManualStreamChange() {
        liveReconnectHandler.removeCallbacksAndMessages(null);
        liveReconnectPending = false;
        liveReconnectAttempts = 0;
        liveReconnectLastProgressUptimeMs = SystemClock.uptimeMillis();
    }

    private void scheduleLiveReconnectWatchdog() {
        if (mediaType != TYPE_LIVE || player == null || TextUtils.isEmpty(currentUrl) || isFinishing()) return;
        liveReconnectHandler.removeCallbacks(liveReconnectWatchdogRunnable);
        liveReconnectHandler.postDelayed(liveReconnectWatchdogRunnable, LIVE_RECONNECT_WATCHDOG_MS);
    }

    private void checkLivePlaybackHealth() {
        if (mediaType != TYPE_LIVE || player == null || TextUtils.isEmpty(currentUrl) || isFinishing()) return;
        long now = SystemClock.uptimeMillis();
        if (liveReconnectLastProgressUptimeMs <= 0L) liveReconnectLastProgressUptimeMs = now;
        int state = player.getPlaybackState();
        if (state == Player.STATE_READY && player.isPlaying()) {
            liveReconnectAttempts = 0;
            liveReconnectPending = false;
            liveReconnectLastProgressUptimeMs = now;
            scheduleLiveReconnectWatchdog();
            return;
        }

        boolean stalled = false;
        if (state == Player.STATE_ENDED) {
            stalled = true;
        } else if (state == Player.STATE_BUFFERING) {
            stalled = (now - liveReconnectLastProgressUptimeMs) >= LIVE_RECONNECT_BUFFERING_TIMEOUT_MS;
        } else if (state == Player.STATE_READY && player.getPlayWhenReady() && !player.isPlaying()) {
            stalled = (now - liveReconnectLastProgressUptimeMs) >= LIVE_RECONNECT_PAUSED_TIMEOUT_MS;
        } else if (state == Player.STATE_IDLE) {
            stalled = (now - liveReconnectLastProgressUptimeMs) >= LIVE_RECONNECT_MIN_GAP_MS;
        }

        if (stalled) {
            scheduleLiveReconnect("Live stream stalled", 0L);
        } else {
            scheduleLiveReconnectWatchdog();
        }
    }

    private long getLiveReconnectBackoffMs() {
        int step = Math.max(0, liveReconnectAttempts);
        if (step <= 0) return 0L;
        if (step == 1) return 2000L;
        if (step == 2) return 4000L;
        if (step == 3) return 7000L;
        return 10000L;
    }

    private void scheduleLiveReconnect(final String reason, long minDelayMs) {
        if (mediaType != TYPE_LIVE || player == null || TextUtils.isEmpty(currentUrl) || isFinishing()) return;
        if (liveReconnectPending) return;

        long now = SystemClock.uptimeMillis();
        long gap = Math.max(0L, LIVE_RECONNECT_MIN_GAP_MS - (now - liveReconnectLastRunUptimeMs));
        long delay = Math.max(minDelayMs, Math.max(gap, getLiveReconnectBackoffMs()));
        liveReconnectPending = true;
        liveReconnectHandler.removeCallbacks(liveReconnectWatchdogRunnable);
        liveReconnectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                liveReconnectPending = false;
                reconnectLiveStreamNow(reason);
            }
        }, delay);
    }

    private void reconnectLiveStreamNow(String reason) {
        if (mediaType != TYPE_LIVE || player == null || TextUtils.isEmpty(currentUrl) || isFinishing()) return;
        liveReconnectPending = true;
        liveReconnectAttempts++;
        liveReconnectLastRunUptimeMs = SystemClock.uptimeMillis();
        liveReconnectLastProgressUptimeMs = liveReconnectLastRunUptimeMs;
        if (osdView != null) {
            osdView.showStatus(liveReconnectAttempts <= 1 ? "Reconnecting…" : "Reconnecting… " + liveReconnectAttempts);
        }
        try {
            player.stop();
            player.clearMediaItems();
            player.setMediaItem(MediaItem.fromUri(Uri.parse(currentUrl)));
            player.prepare();
            player.play();
            liveReconnectPending = false;
            scheduleLiveReconnectWatchdog();
        } catch (Exception ignored) {
            liveReconnectPending = false;
            scheduleLiveReconnect("Reconnect failed", getLiveReconnectBackoffMs());
        }
    }

    private void saveProgress() {
        if (mediaType == TYPE_LIVE) return;
        if (progressSaved && player == null) return;
        if (TextUtils.isEmpty(progressKey) || player == null) return;

        long position = Math.max(0L, player.getCurrentPosition());
        long duration = Math.max(0L, player.getDuration());
        SharedPreferences prefs = getSharedPreferences("flextv_resume", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Mark as complete within the last minute or past 94% of the duration.
        boolean complete = duration > 0 && (position >= duration - 60_000L || position / (float) duration >= 0.94f);
        if (complete) {
            editor.remove(progressKey + ":position");
            editor.putLong(progressKey + ":duration", duration);
            editor.putLong(progressKey + ":updated", System.currentTimeMillis());
            editor.putBoolean(progressKey + ":completed", true);
        } else if (position >= 10_000L) {
            editor.putLong(progressKey + ":position", position);
            editor.putLong(progressKey + ":updated", System.currentTimeMillis());
            editor.putBoolean(progressKey + ":completed", false);
            if (duration > 0) editor.putLong(progressKey + ":duration", duration);
        }

        editor.apply();
        progressSaved = true;
    }


    private void playLiveIndex(int newIndex) {
        if (liveChannels.isEmpty() || player == null) return;
        if (newIndex < 0) newIndex = liveChannels.size() - 1;
        if (newIndex >= liveChannels.size()) newIndex = 0;
        PlayerChannel channel = liveChannels.get(newIndex);
        if (channel == null || TextUtils.isEmpty(channel.url)) return;

        resetLiveReconnectForManualStreamChange();

        refreshPlayerChannelCurrentEpg(channel);

        currentLiveIndex = newIndex;
        title = safe(channel.title);
        subtitle = safe(channel.subtitle);
        itemId = safe(channel.id);
        favoriteKey = "3:" + itemId;
        poster = safe(channel.logo);
        backdrop = safe(channel.backdrop);
        logo = safe(channel.logo);
        meta = safe(channel.meta);
        plot = buildLivePlot(channel);
        epgStartMs = channel.epgStartMs;
        epgEndMs = channel.epgEndMs;
        progressKey = "";
        progressSaved = false;
        currentUrl = channel.url;

        setTitle(TextUtils.isEmpty(title) ? "Live" : title);
        rememberLiveChannel(channel);
        player.setMediaItem(MediaItem.fromUri(Uri.parse(channel.url)));
        player.prepare();
        player.play();
        scheduleLiveReconnectWatchdog();
        if (osdView != null) {
            osdView.setPlaybackContext(mediaType, liveChannels, currentLiveIndex, episodes, currentEpisodeIndex);
            osdView.setMetadata(title, subtitle, poster, backdrop, plot, meta, clearLogo, logo);
            osdView.showOsd();
        }
    }

    private void playEpisodeIndex(int newIndex) {
        if (newIndex < 0 || newIndex >= episodes.size() || player == null) return;
        PlayerEpisode episode = episodes.get(newIndex);
        if (episode == null || TextUtils.isEmpty(episode.url)) return;

        // Save the current episode before switching, then reset the saved flag for the
        // newly selected or auto-played episode.
        saveProgress();

        currentEpisodeIndex = newIndex;
        currentUrl = episode.url;
        title = safe(episode.title);
        subtitle = safe(episode.subtitle);
        poster = safe(episode.poster);
        backdrop = safe(episode.backdrop);
        plot = safe(episode.plot);
        meta = safe(episode.meta);
        progressKey = safe(episode.progressKey);
        resumePositionMs = episode.resumeMs;
        progressSaved = false;

        setTitle(TextUtils.isEmpty(title) ? "Episode" : title);
        player.setMediaItem(MediaItem.fromUri(Uri.parse(episode.url)));
        if (resumePositionMs > 10000L) {
            player.seekTo(resumePositionMs);
        }
        player.prepare();
        player.play();
        if (osdView != null) {
            osdView.resetPlayNextCountdown();
            osdView.setPlaybackContext(mediaType, liveChannels, currentLiveIndex, episodes, currentEpisodeIndex);
            osdView.setMetadata(title, subtitle, poster, backdrop, plot, meta, clearLogo, logo);
            osdView.showOsd();
        }
    }

    private boolean playNextEpisode() {
        if (mediaType != TYPE_SERIES || episodes.isEmpty()) return false;
        int next = currentEpisodeIndex >= 0 ? currentEpisodeIndex + 1 : 0;
        if (next < 0 || next >= episodes.size()) return false;
        playEpisodeIndex(next);
        if (osdView != null) osdView.showStatus("Playing next episode");
        return true;
    }

    private void rememberLiveChannel(PlayerChannel channel) {
        if (channel == null || TextUtils.isEmpty(channel.id)) return;
        SharedPreferences prefs = getSharedPreferences("flextv", MODE_PRIVATE);
        LinkedHashSet<String> ids = new LinkedHashSet<String>();
        String existing = prefs.getString("watched_live_ids", "");
        if (!TextUtils.isEmpty(existing)) {
            String[] parts = existing.split(",");
            for (String part : parts) {
                String value = part == null ? "" : part.trim();
                if (!TextUtils.isEmpty(value) && !value.equals(channel.id)) ids.add(value);
            }
        }
        ids.add(channel.id);
        while (ids.size() > 20) {
            ids.remove(ids.iterator().next());
        }
        StringBuilder builder = new StringBuilder();
        for (String id : ids) {
            if (builder.length() > 0) builder.append(',');
            builder.append(id);
        }
        prefs.edit()
                .putString("watched_live_ids", builder.toString())
                .putString("last_live_grid_channel_id", channel.id)
                .putString("last_live_grid_category_id", safe(channel.categoryId))
                .apply();
    }

    private boolean isCurrentFavorite() {
        String key = currentFavoriteKey();
        if (TextUtils.isEmpty(key)) return false;
        SharedPreferences prefs = getSharedPreferences("flextv", MODE_PRIVATE);
        String existing = prefs.getString("favorite_keys", "");
        if (TextUtils.isEmpty(existing)) return false;
        String[] parts = existing.split(",");
        for (String part : parts) {
            String value = part == null ? "" : part.trim();
            if (key.equals(value)) return true;
        }
        return false;
    }

    private void toggleCurrentFavorite() {
        String key = currentFavoriteKey();
        if (TextUtils.isEmpty(key)) {
            if (osdView != null) osdView.showStatus("Favorite unavailable");
            return;
        }

        SharedPreferences prefs = getSharedPreferences("flextv", MODE_PRIVATE);
        LinkedHashSet<String> favorites = new LinkedHashSet<String>();
        String existing = prefs.getString("favorite_keys", "");
        if (!TextUtils.isEmpty(existing)) {
            String[] parts = existing.split(",");
            for (String part : parts) {
                String value = part == null ? "" : part.trim();
                if (!TextUtils.isEmpty(value)) favorites.add(value);
            }
        }

        boolean removed = false;
        if (favorites.contains(key)) {
            favorites.remove(key);
            removed = true;
        } else {
            favorites.add(key);
        }

        StringBuilder builder = new StringBuilder();
        for (String favorite : favorites) {
            if (builder.length() > 0) builder.append(',');
            builder.append(favorite);
        }
        prefs.edit().putString("favorite_keys", builder.toString()).apply();

        if (osdView != null) {
            osdView.showStatus(removed ? "Removed from Favorites" : "Added to Favorites");
        }
    }

    private String currentFavoriteKey() {
        if (!TextUtils.isEmpty(favoriteKey)) return favoriteKey;
        if (!TextUtils.isEmpty(itemId)) return mediaType + ":" + itemId;
        if (!TextUtils.isEmpty(progressKey) && progressKey.startsWith("movie:")) {
            return progressKey.replace("movie:", "1:");
        }
        return "";
    }

    private String buildLivePlot(PlayerChannel channel) {
        if (channel == null) return "";
        refreshPlayerChannelCurrentEpg(channel);
        if (isRealEpgTitle(channel.epgTitle)) {
            StringBuilder builder = new StringBuilder();
            builder.append("Now: ").append(channel.epgTitle);
            if (!TextUtils.isEmpty(channel.epgDescription)) {
                builder.append(". ").append(channel.epgDescription);
            }
            return builder.toString();
        }
        return TextUtils.isEmpty(channel.plot) ? "No EPG available for this channel." : channel.plot;
    }

    private String buildLiveMeta(PlayerChannel channel) {
        if (channel == null) return "Live";
        refreshPlayerChannelCurrentEpg(channel);
        if (channel.epgStartMs > 0L && channel.epgEndMs > channel.epgStartMs) {
            return formatClockTime(channel.epgStartMs) + " - " + formatClockTime(channel.epgEndMs);
        }
        return TextUtils.isEmpty(channel.meta) ? "Live" : channel.meta;
    }

    private boolean refreshPlayerChannelCurrentEpg(PlayerChannel channel) {
        if (channel == null) return false;

        PlayerEpgSlot current = findPlayerEpgSlot(channel, false);
        if (current == null && channel.epgEndMs > 0L && System.currentTimeMillis() >= channel.epgEndMs) {
            current = findPlayerEpgSlot(channel, true);
        }

        if (current != null && current.endMs > current.startMs) {
            boolean changed = !safe(current.title).equals(safe(channel.epgTitle))
                    || !safe(current.description).equals(safe(channel.epgDescription))
                    || channel.epgStartMs != current.startMs
                    || channel.epgEndMs != current.endMs;
            channel.epgTitle = safe(current.title);
            channel.epgDescription = safe(current.description);
            channel.epgStartMs = current.startMs;
            channel.epgEndMs = current.endMs;
            return changed;
        }

        if (channel.epgEndMs > 0L && System.currentTimeMillis() >= channel.epgEndMs + 15_000L) {
            boolean changed = !TextUtils.isEmpty(channel.epgTitle) || channel.epgStartMs > 0L || channel.epgEndMs > 0L;
            channel.epgTitle = "";
            channel.epgDescription = "";
            channel.epgStartMs = 0L;
            channel.epgEndMs = 0L;
            return changed;
        }

        return false;
    }

    private PlayerEpgSlot findPlayerEpgSlot(PlayerChannel channel, boolean upcomingOnly) {
        if (channel == null || channel.programs == null || channel.programs.isEmpty()) return null;
        long now = System.currentTimeMillis();
        PlayerEpgSlot nextSlot = null;
        for (PlayerEpgSlot slot : channel.programs) {
            if (!isRealEpgSlot(slot)) continue;
            if (!upcomingOnly && slot.startMs <= now && now < slot.endMs) return slot;
            if (slot.startMs > now && (nextSlot == null || slot.startMs < nextSlot.startMs)) nextSlot = slot;
        }
        return upcomingOnly ? nextSlot : null;
    }

    private void syncCurrentLiveEpgFromPrograms() {
        if (mediaType != TYPE_LIVE || currentLiveIndex < 0 || currentLiveIndex >= liveChannels.size()) return;
        PlayerChannel channel = liveChannels.get(currentLiveIndex);
        refreshPlayerChannelCurrentEpg(channel);
        plot = buildLivePlot(channel);
        meta = buildLiveMeta(channel);
        epgStartMs = channel.epgStartMs;
        epgEndMs = channel.epgEndMs;
    }

    private void parseLiveChannels(String rawJson) {
        liveChannels.clear();
        currentLiveIndex = -1;
        if (TextUtils.isEmpty(rawJson)) return;
        try {
            JSONArray arr = new JSONArray(rawJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) continue;
                PlayerChannel channel = new PlayerChannel();
                channel.id = obj.optString("id", "");
                channel.title = obj.optString("title", obj.optString("name", ""));
                channel.subtitle = obj.optString("subtitle", obj.optString("categoryName", ""));
                channel.categoryId = obj.optString("categoryId", "");
                channel.epgChannelId = obj.optString("epgChannelId", obj.optString("epg_channel_id", ""));
                channel.url = obj.optString("url", "");
                channel.logo = obj.optString("logo", obj.optString("image", ""));
                channel.backdrop = obj.optString("backdrop", "");
                channel.meta = obj.optString("meta", "");
                channel.plot = obj.optString("plot", "");

                channel.epgTitle = obj.optString("epgTitle", "");
                if (!isRealEpgTitle(channel.epgTitle)) channel.epgTitle = "";
                channel.epgDescription = obj.optString("epgDescription", "");
                channel.epgStartMs = TextUtils.isEmpty(channel.epgTitle) ? 0L : obj.optLong("epgStartMs", 0L);
                channel.epgEndMs = TextUtils.isEmpty(channel.epgTitle) ? 0L : obj.optLong("epgEndMs", 0L);

                JSONArray programs = obj.optJSONArray("programs");
                if (programs != null) {
                    for (int p = 0; p < programs.length(); p++) {
                        JSONObject slotObj = programs.optJSONObject(p);
                        if (slotObj == null) continue;
                        PlayerEpgSlot slot = new PlayerEpgSlot();
                        slot.title = slotObj.optString("title", "");
                        slot.description = slotObj.optString("description", "");
                        slot.startMs = slotObj.optLong("startMs", 0L);
                        slot.endMs = slotObj.optLong("endMs", 0L);
                        if (isRealEpgSlot(slot)) channel.programs.add(slot);
                    }
                }

                refreshPlayerChannelCurrentEpg(channel);

                liveChannels.add(channel);
                if (!TextUtils.isEmpty(itemId) && itemId.equals(channel.id)) {
                    currentLiveIndex = liveChannels.size() - 1;
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void parseEpisodes(String rawJson) {
        episodes.clear();
        currentEpisodeIndex = -1;
        if (TextUtils.isEmpty(rawJson)) return;
        try {
            JSONArray arr = new JSONArray(rawJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) continue;
                PlayerEpisode episode = new PlayerEpisode();
                episode.id = obj.optString("id", "");
                episode.title = obj.optString("title", "");
                episode.subtitle = obj.optString("subtitle", "");
                episode.url = obj.optString("url", "");
                episode.poster = obj.optString("poster", "");
                episode.backdrop = obj.optString("backdrop", "");
                episode.plot = obj.optString("plot", "");
                episode.meta = obj.optString("meta", "");
                episode.progressKey = obj.optString("progressKey", "");
                episode.resumeMs = obj.optLong("resumeMs", 0L);
                episode.durationMs = obj.optLong("durationMs", 0L);
                episodes.add(episode);
                if (!TextUtils.isEmpty(progressKey) && progressKey.equals(episode.progressKey)) {
                    currentEpisodeIndex = episodes.size() - 1;
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void hideSystemUi() {
        View decor = getWindow().getDecorView();
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    private int readFocusColor() {
        SharedPreferences prefs = getSharedPreferences("flextv", MODE_PRIVATE);
        int index = prefs.getInt("setting_focus_color", 0);
        int[] colors = new int[] {
                Color.rgb(229, 9, 20),
                Color.rgb(0, 150, 255),
                Color.rgb(0, 190, 100),
                Color.rgb(255, 190, 35),
                Color.rgb(180, 95, 255),
                Color.rgb(255, 86, 160)
        };
        return colors[index >= 0 && index < colors.length ? index : 0];
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    private static String safe(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }

    private static boolean isRealEpgTitle(String value) {
        if (TextUtils.isEmpty(value)) return false;
        String clean = value.trim();
        if (TextUtils.isEmpty(clean)) return false;
        String normalized = clean.toLowerCase(java.util.Locale.US);
        return !normalized.equals("no information")
                && !normalized.equals("no info")
                && !normalized.equals("no epg")
                && !normalized.equals("no guide data")
                && !normalized.equals("loading guide…")
                && !normalized.equals("loading guide...")
                && !normalized.equals("loading guide")
                && !normalized.equals("loading")
                && !normalized.contains("no information");
    }

    private static boolean isRealEpgSlot(PlayerEpgSlot slot) {
        return slot != null && isRealEpgTitle(slot.title) && slot.endMs > slot.startMs;
    }

    private static String firstNonEmpty(String first, String second, String fallback) {
        if (!TextUtils.isEmpty(first) && !"und".equalsIgnoreCase(first)) return first;
        if (!TextUtils.isEmpty(second) && !"und".equalsIgnoreCase(second)) return second;
        return fallback;
    }

    private static String formatTime(long ms) {
        if (ms <= 0L) return "0:00";
        long totalSeconds = ms / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    private static String finishTime(long remainingMs) {
        if (remainingMs <= 0L) return "Finishes soon";
        long endAt = System.currentTimeMillis() + remainingMs;
        SimpleDateFormat format = new SimpleDateFormat("h:mm a", Locale.US);
        return "Finishes at:  " + format.format(new Date(endAt));
    }

    private static String formatClockTime(long epochMs) {
        if (epochMs <= 0L) return "";
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(epochMs));
    }

    private static class PlayerChannel {
        String id = "";
        String title = "";
        String subtitle = "";
        String categoryId = "";
        String epgChannelId = "";
        String url = "";
        String logo = "";
        String backdrop = "";
        String plot = "";
        String meta = "";
        String epgTitle = "";
        String epgDescription = "";
        long epgStartMs = 0L;
        long epgEndMs = 0L;
        final ArrayList<PlayerEpgSlot> programs = new ArrayList<PlayerEpgSlot>();
    }

    private static class PlayerEpgSlot {
        String title = "";
        String description = "";
        long startMs = 0L;
        long endMs = 0L;
    }

    private static class PlayerEpisode {
        String id = "";
        String title = "";
        String subtitle = "";
        String url = "";
        String poster = "";
        String backdrop = "";
        String plot = "";
        String meta = "";
        String progressKey = "";
        long resumeMs = 0L;
        long durationMs = 0L;
    }


    class VodOsdView extends View {
        private static final int FOCUS_TOP = 0;
        private static final int FOCUS_BOTTOM = 1;

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        private final RectF bounds = new RectF();
        private final Handler handler = new Handler(Looper.getMainLooper());
        private ExoPlayer player;

        private String title = "";
        private String subtitle = "";
        private String poster = "";
        private String plot = "";
        private String meta = "";
        private String clearLogo = "";
        private String channelLogo = "";
        private Bitmap posterBitmap;
        private Bitmap clearLogoBitmap;
        private Bitmap channelLogoBitmap;
        private int focusColor = Color.rgb(229, 9, 20);
        private int focusZone = FOCUS_TOP;
        private int topFocus = 0;
        private final int[] resizeModes = new int[] {
                AspectRatioFrameLayout.RESIZE_MODE_FIT,
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM,
                AspectRatioFrameLayout.RESIZE_MODE_FILL
        };
        private final String[] resizeLabels = new String[] {"Fit", "Zoom", "Fill"};
        private int resizeIndex = 0;
        private boolean subtitlesEnabled = true;
        private boolean infoVisible = true;
        private boolean streamInfoVisible = false;
        private boolean guideVisible = false;
        private boolean episodesVisible = false;
        private int episodeFocus = 0;
        private boolean visible = true;
        private String statusText = "";
        private long statusUntil = 0L;
        private int guideFocusIndex = -1;
        private static final long GUIDE_EPG_RETRY_MS = 12000L;
        private static final int GUIDE_EPG_MAX_ACTIVE = 4;
        private final HashSet<String> guideEpgLoading = new HashSet<String>();
        private final HashMap<String, Long> guideEpgLastAttempt = new HashMap<String, Long>();
        private int guideEpgNextIndex = 0;
        /** Set by stopTicker while the player is paused or gone, so finished EPG fetches start no new wave. */
        private boolean tickerStopped = false;
        private final Runnable guideEpgWaveRunnable = new Runnable() {
            @Override
            public void run() {
                loadMoreGuideEpgWave();
            }
        };
        private final HashMap<String, Bitmap> episodeArtCache = new HashMap<String, Bitmap>();
        private final HashSet<String> episodeArtLoading = new HashSet<String>();
        private boolean autoNextTriggered = false;

        private final Runnable ticker = new Runnable() {
            @Override
            public void run() {
                maybeAutoPlayNextEpisode();
                invalidate();
                if (getWindowToken() != null) {
                    handler.postDelayed(this, 500L);
                }
            }
        };

        private final Runnable hideRunnable = new Runnable() {
            @Override
            public void run() {
                visible = false;
                invalidate();
            }
        };

        VodOsdView(Context context) {
            super(context);
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                setDefaultFocusHighlightEnabled(false);
            }
            setWillNotDraw(false);
            startTicker();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The ticker posted from onCreate and onResume runs before the view has a window and
            // does not post itself again; it starts once more here.
            startTicker();
        }

        void setPlayer(ExoPlayer player) {
            this.player = player;
        }

        void setFocusColor(int color) {
            focusColor = color;
        }

        void setPlaybackContext(int mediaType, ArrayList<PlayerChannel> unusedChannels, int liveIndex,
                                ArrayList<PlayerEpisode> unusedEpisodes, int episodeIndex) {
            if (mediaType == TYPE_LIVE) {
                topFocus = Math.min(topFocus, getTopIcons().length - 1);
                if (guideFocusIndex < 0 || guideFocusIndex >= liveChannels.size()) {
                    guideFocusIndex = liveIndex < 0 ? 0 : liveIndex;
                }
            }
            if (episodeIndex >= 0) episodeFocus = episodeIndex;
        }

        void setMetadata(String name, String sub, String posterUrl, String backdropUrl, String plotText, String metaText, String clearLogoUrl, String channelLogoUrl) {
            title = safe(name);
            subtitle = safe(sub);
            poster = mediaType == TYPE_LIVE ? firstNonEmpty(backdropUrl, posterUrl, channelLogoUrl) : firstNonEmpty(posterUrl, backdropUrl, channelLogoUrl);
            plot = safe(plotText);
            meta = safe(metaText);
            clearLogo = safe(clearLogoUrl);
            channelLogo = safe(channelLogoUrl);
            posterBitmap = null;
            clearLogoBitmap = null;
            channelLogoBitmap = null;
            loadBitmapAsync(poster, 0);
            loadBitmapAsync(clearLogo, 1);
            loadBitmapAsync(channelLogo, 2);
            invalidate();
        }

        private void refreshLiveMetadataFromCurrentChannel() {
            if (mediaType != TYPE_LIVE || currentLiveIndex < 0 || currentLiveIndex >= liveChannels.size()) return;
            syncCurrentLiveEpgFromPrograms();
            title = safe(InternalPlayerActivity.this.title);
            subtitle = safe(InternalPlayerActivity.this.subtitle);
            plot = safe(InternalPlayerActivity.this.plot);
            meta = safe(InternalPlayerActivity.this.meta);
            channelLogo = safe(InternalPlayerActivity.this.logo);
            String newPoster = firstNonEmpty(InternalPlayerActivity.this.backdrop, InternalPlayerActivity.this.poster, InternalPlayerActivity.this.logo);
            if (!safe(newPoster).equals(safe(poster))) {
                poster = safe(newPoster);
                posterBitmap = null;
                loadBitmapAsync(poster, 0);
            }
        }

        void startTicker() {
            tickerStopped = false;
            handler.removeCallbacks(ticker);
            handler.post(ticker);
        }

        void stopTicker() {
            tickerStopped = true;
            handler.removeCallbacks(ticker);
            handler.removeCallbacks(hideRunnable);
            handler.removeCallbacks(guideEpgWaveRunnable);
        }

        boolean isOsdVisible() {
            return visible;
        }

        void showOsd() {
            visible = true;
            handler.removeCallbacks(hideRunnable);
            handler.postDelayed(hideRunnable, mediaType == TYPE_LIVE && guideVisible ? 12000L : 8000L);
            invalidate();
        }

        void hideOsd() {
            visible = false;
            handler.removeCallbacks(hideRunnable);
            invalidate();
        }

        void toggleOsd() {
            if (visible) hideOsd();
            else showOsd();
        }

        boolean isGuideVisible() {
            return mediaType == TYPE_LIVE && guideVisible;
        }


        boolean dismissOverlayIfNeeded() {
            if (streamInfoVisible) {
                streamInfoVisible = false;
                infoVisible = true;
                focusZone = FOCUS_TOP;
                showOsd();
                invalidate();
                return true;
            }

            if (mediaType == TYPE_LIVE && guideVisible) {
                guideVisible = false;
                streamInfoVisible = false;
                infoVisible = true;
                focusZone = FOCUS_TOP;
                topFocus = 0;
                showOsd();
                invalidate();
                return true;
            }

            if (episodesVisible) {
                episodesVisible = false;
                streamInfoVisible = false;
                infoVisible = true;
                focusZone = FOCUS_TOP;
                showOsd();
                invalidate();
                return true;
            }

            return false;
        }

        void showLiveInfoOsdFocusedGuide() {
            if (mediaType == TYPE_LIVE) {
                guideVisible = false;
                streamInfoVisible = false;
                infoVisible = true;
                focusZone = FOCUS_TOP;
                topFocus = 0;
            }
            showOsd();
        }

        void showMainInfoOsd() {
            streamInfoVisible = false;
            if (mediaType == TYPE_LIVE) guideVisible = false;
            episodesVisible = false;
            infoVisible = true;
            focusZone = FOCUS_TOP;
            showOsd();
        }

        void resetPlayNextCountdown() {
            autoNextTriggered = false;
        }

        boolean handleOsdKey(int keyCode) {
            showOsd();
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                focusZone = FOCUS_TOP;
                topFocus = 0;
                invalidate();
                return true;
            }

            if (mediaType == TYPE_LIVE) {
                if (guideVisible) {
                    if (guideFocusIndex < 0 || guideFocusIndex >= liveChannels.size()) {
                        guideFocusIndex = currentLiveIndex >= 0 ? currentLiveIndex : 0;
                    }
                    if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                        guideFocusIndex = Math.max(0, guideFocusIndex - 1);
                        ensureGuideEpgAroundFocus(false);
                        invalidate();
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                        guideFocusIndex = Math.min(Math.max(0, liveChannels.size() - 1), guideFocusIndex + 1);
                        ensureGuideEpgAroundFocus(false);
                        invalidate();
                    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                        focusZone = FOCUS_TOP;
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) topFocus = Math.max(0, topFocus - 1);
                        else topFocus = Math.min(getTopIcons().length - 1, topFocus + 1);
                        invalidate();
                    }
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    zapChannel(-1);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    zapChannel(1);
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    topFocus = Math.max(0, topFocus - 1);
                    invalidate();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    topFocus = Math.min(getTopIcons().length - 1, topFocus + 1);
                    invalidate();
                    return true;
                }
                return true;
            }

            if (episodesVisible && topFocus == 4) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    episodeFocus = Math.max(0, episodeFocus - 1);
                    invalidate();
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    episodeFocus = Math.min(Math.max(0, episodes.size() - 1), episodeFocus + 1);
                    invalidate();
                    return true;
                }
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                focusZone = FOCUS_TOP;
                invalidate();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                focusZone = FOCUS_BOTTOM;
                invalidate();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (focusZone == FOCUS_TOP) {
                    topFocus = Math.max(0, topFocus - 1);
                } else {
                    seekBy(-10000L);
                }
                invalidate();
                return true;
            }

            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (focusZone == FOCUS_TOP) {
                    topFocus = Math.min(getTopIcons().length - 1, topFocus + 1);
                } else {
                    seekBy(10000L);
                }
                invalidate();
                return true;
            }

            return true;
        }

        private void playGuideFocusedChannel() {
            if (mediaType != TYPE_LIVE || liveChannels.isEmpty()) return;
            int index = Math.max(0, Math.min(guideFocusIndex, liveChannels.size() - 1));
            playLiveIndex(index);
            guideVisible = true;
            streamInfoVisible = false;
            infoVisible = false;
            guideFocusIndex = index;
            focusZone = FOCUS_TOP;
            topFocus = 0;
            showOsd();
        }

        void zapChannel(int delta) {
            if (mediaType == TYPE_LIVE && liveChannels.size() > 0) {
                int current = currentLiveIndex >= 0 ? currentLiveIndex : 0;
                playLiveIndex(current + delta);
                guideVisible = false;
                streamInfoVisible = false;
                infoVisible = true;
                focusZone = FOCUS_TOP;
                topFocus = 0;
                guideFocusIndex = currentLiveIndex >= 0 ? currentLiveIndex : guideFocusIndex;
                invalidate();
            }
        }

        void performFocusedAction() {
            showOsd();
            // With the guide open, ENTER plays its focused channel unless a top icon other than Guide is focused.
            if (mediaType == TYPE_LIVE && guideVisible && topFocus == 0) {
                playGuideFocusedChannel();
                invalidate();
                return;
            }
            if (focusZone == FOCUS_TOP) {
                if (episodesVisible && mediaType != TYPE_LIVE) {
                    if (topFocus == 4 && episodes.size() > 0) {
                        int safeFocus = Math.max(0, Math.min(episodeFocus, episodes.size() - 1));
                        playEpisodeIndex(safeFocus);
                        episodesVisible = false;
                        invalidate();
                        return;
                    }
                }
                performTopAction(topFocus);
                invalidate();
            } else {
                if (mediaType != TYPE_LIVE) togglePlayPause();
                invalidate();
            }
        }

        private void performTopAction(int index) {
            if (mediaType == TYPE_LIVE) {
                if (index == 0) {
                    guideVisible = !guideVisible;
                    if (guideVisible) {
                        guideFocusIndex = currentLiveIndex >= 0 ? currentLiveIndex : 0;
                        ensureGuideEpgAroundFocus(true);
                    }
                    infoVisible = !guideVisible;
                    showStatus(guideVisible ? "Guide" : "Guide hidden");
                } else if (index == 1) {
                    toggleSubtitles();
                } else if (index == 2) {
                    cycleAudioTrack();
                } else if (index == 3) {
                    cycleAspectRatio();
                } else if (index == 4) {
                    toggleCurrentFavorite();
                } else if (index == 5) {
                    streamInfoVisible = !streamInfoVisible;
                    if (streamInfoVisible) {
                        guideVisible = false;
                        episodesVisible = false;
                        infoVisible = false;
                        showStatus("Stream info");
                    } else {
                        infoVisible = true;
                        showStatus("Info");
                    }
                }
                return;
            }

            if (index == 0) {
                togglePlayPause();
                showStatus(player != null && player.isPlaying() ? "Playing" : "Paused");
            } else if (index == 1) {
                toggleSubtitles();
            } else if (index == 2) {
                cycleAudioTrack();
            } else if (index == 3) {
                cycleAspectRatio();
            } else if (index == 4) {
                if (episodes.size() > 0) {
                    episodesVisible = !episodesVisible;
                    if (currentEpisodeIndex >= 0) episodeFocus = currentEpisodeIndex;
                    showStatus(episodesVisible ? "Episodes" : "Episodes hidden");
                } else {
                    showStatus("Episodes unavailable");
                }
            } else if (index == 5) {
                toggleCurrentFavorite();
            } else if (index == 6) {
                streamInfoVisible = !streamInfoVisible;
                if (streamInfoVisible) {
                    episodesVisible = false;
                    infoVisible = false;
                    showStatus("Stream info");
                } else {
                    infoVisible = true;
                    showStatus("Info");
                }
            }
        }

        private String[] getTopIcons() {
            if (mediaType == TYPE_LIVE) {
                return new String[] {"GUIDE", "CC", "♪", "▭", isCurrentFavorite() ? "FAV_ON" : "FAV_OFF", "i"};
            }
            return new String[] {player != null && player.isPlaying() ? "PAUSE" : "PLAY", "CC", "♪", "▭", "▤", isCurrentFavorite() ? "FAV_ON" : "FAV_OFF", "i"};
        }

        private String[] getTopLabels() {
            if (mediaType == TYPE_LIVE) {
                return new String[] {"Guide", "Subtitles", "Audio", "Aspect", "Favorite", "Info"};
            }
            return new String[] {player != null && player.isPlaying() ? "Pause" : "Play", "Subtitles", "Audio", "Aspect", "Episodes", "Favorite", "Info"};
        }

        private void toggleSubtitles() {
            if (player == null) return;
            subtitlesEnabled = !subtitlesEnabled;
            try {
                TrackSelectionParameters params = player.getTrackSelectionParameters();
                player.setTrackSelectionParameters(params.buildUpon()
                        .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !subtitlesEnabled)
                        .build());
                showStatus(subtitlesEnabled ? "Subtitles on" : "Subtitles off");
            } catch (Exception ignored) {
                showStatus("Subtitles unavailable");
            }
        }

        private void cycleAudioTrack() {
            if (player == null) return;
            try {
                Tracks tracks = player.getCurrentTracks();
                ArrayList<AudioChoice> choices = new ArrayList<AudioChoice>();
                int selectedChoice = -1;
                for (Tracks.Group group : tracks.getGroups()) {
                    if (group.getType() != C.TRACK_TYPE_AUDIO) continue;
                    for (int i = 0; i < group.length; i++) {
                        if (!group.isTrackSupported(i)) continue;
                        Format format = group.getTrackFormat(i);
                        String label = firstNonEmpty(format.label, format.language, "Audio " + (choices.size() + 1));
                        choices.add(new AudioChoice(group, i, label));
                        if (group.isTrackSelected(i)) selectedChoice = choices.size() - 1;
                    }
                }
                if (choices.size() <= 1) {
                    showStatus("No alternate audio");
                    return;
                }
                int next = selectedChoice >= 0 ? (selectedChoice + 1) % choices.size() : 0;
                AudioChoice choice = choices.get(next);
                TrackSelectionOverride override = new TrackSelectionOverride(choice.group.getMediaTrackGroup(), choice.trackIndex);
                player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                        .setOverrideForType(override)
                        .build());
                showStatus("Audio: " + choice.label);
            } catch (Exception ignored) {
                showStatus("Audio unavailable");
            }
        }

        private void cycleAspectRatio() {
            resizeIndex = (resizeIndex + 1) % resizeModes.length;
            if (playerView != null) playerView.setResizeMode(resizeModes[resizeIndex]);
            showStatus("Aspect: " + resizeLabels[resizeIndex]);
        }

        void showStatus(String text) {
            statusText = safe(text);
            statusUntil = SystemClock.uptimeMillis() + 2200L;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            float scale = Math.min(w / 1920f, h / 1080f);
            canvas.save();
            canvas.scale(scale, scale);
            if (!visible) {
                drawPlayNextPrompt(canvas, w / scale, h / scale);
                canvas.restore();
                return;
            }
            drawOsd(canvas, w / scale, h / scale);
            canvas.restore();
        }

        private void drawOsd(Canvas canvas, float w, float h) {
            if (mediaType == TYPE_LIVE) refreshLiveMetadataFromCurrentChannel();
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(0, 0, 0, h,
                    new int[] {Color.argb(185, 0, 0, 0), Color.argb(10, 0, 0, 0), Color.argb(190, 0, 0, 0)},
                    new float[] {0f, 0.48f, 1f},
                    Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, paint);
            paint.setShader(null);

            drawTop(canvas, w);
            if (mediaType == TYPE_LIVE && guideVisible) drawLiveGuide(canvas, w, h);
            else if (mediaType != TYPE_LIVE && episodesVisible) drawEpisodes(canvas, w, h);
            else if (streamInfoVisible) drawStreamInfo(canvas, w, h);
            else if (infoVisible) drawCenter(canvas, w, h);
            drawBottom(canvas, w, h);
            drawStatus(canvas, w, h);
        }

        private void drawTop(Canvas canvas, float w) {
            String[] icons = getTopIcons();
            String[] labels = getTopLabels();
            if (topFocus >= icons.length) topFocus = icons.length - 1;
            float startX = 82;
            float gap = 80;
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(36f);
            paint.setTextAlign(Paint.Align.CENTER);
            for (int i = 0; i < icons.length; i++) {
                boolean active = focusZone == FOCUS_TOP && i == topFocus;
                float x = startX + i * gap;
                paint.setColor(active ? focusColor : Color.WHITE);
                drawTopIcon(canvas, icons[i], x, 72, active);
                if (active) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(focusColor);
                    bounds.set(x - 24, 101, x + 24, 106);
                    canvas.drawRoundRect(bounds, 3, 3, paint);
                }
            }

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(27f);
            paint.setColor(Color.WHITE);
            String focusCaption = focusZone == FOCUS_TOP ? labels[topFocus].toUpperCase(Locale.US) : (mediaType == TYPE_LIVE ? "LIVE" : "SEEK");
            canvas.drawText(focusCaption, 126, 142, paint);

            drawTopRightTitleOrLogo(canvas, w);
        }

        private void drawTopIcon(Canvas canvas, String icon, float cx, float cy, boolean active) {
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setColor(active ? focusColor : Color.WHITE);
            if ("PLAY".equals(icon) || "PAUSE".equals(icon)) {
                paint.setStyle(Paint.Style.FILL);
                if ("PLAY".equals(icon)) {
                    Path p = new Path();
                    p.moveTo(cx - 12, cy - 22);
                    p.lineTo(cx - 12, cy + 22);
                    p.lineTo(cx + 22, cy);
                    p.close();
                    canvas.drawPath(p, paint);
                } else {
                    canvas.drawRoundRect(cx - 17, cy - 23, cx - 5, cy + 23, 3, 3, paint);
                    canvas.drawRoundRect(cx + 5, cy - 23, cx + 17, cy + 23, 3, 3, paint);
                }
            } else if ("GUIDE".equals(icon)) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3.6f);
                bounds.set(cx - 26, cy - 24, cx + 26, cy + 24);
                canvas.drawRoundRect(bounds, 7f, 7f, paint);
                paint.setStyle(Paint.Style.FILL);
                float startX = cx - 17;
                float startY = cy - 15;
                for (int row = 0; row < 3; row++) {
                    for (int col = 0; col < 3; col++) {
                        boolean activeCell = row == 0 && col == 0;
                        paint.setColor(Color.argb(activeCell ? 255 : 170, Color.red(active ? focusColor : Color.WHITE), Color.green(active ? focusColor : Color.WHITE), Color.blue(active ? focusColor : Color.WHITE)));
                        float x = startX + col * 12;
                        float y = startY + row * 12;
                        canvas.drawRoundRect(x, y, x + 7, y + 7, 2f, 2f, paint);
                    }
                }
                paint.setColor(active ? focusColor : Color.WHITE);
            } else if ("CC".equals(icon)) {
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                paint.setTextSize(23f);
                paint.setTextAlign(Paint.Align.CENTER);
                bounds.set(cx - 25, cy - 21, cx + 25, cy + 17);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f);
                canvas.drawRoundRect(bounds, 4, 4, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText("CC", cx, cy + 8, paint);
            } else if ("▭".equals(icon)) {
                bounds.set(cx - 28, cy - 17, cx + 28, cy + 17);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4f);
                canvas.drawRoundRect(bounds, 2f, 2f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(cx - 12, cy + 23, cx + 12, cy + 27, paint);
            } else if ("FAV_ON".equals(icon) || "FAV_OFF".equals(icon)) {
                boolean favActive = "FAV_ON".equals(icon);
                drawStar(canvas, cx, cy, 23, favActive, active);
            } else if ("▤".equals(icon)) {
                paint.setStrokeWidth(4f);
                paint.setStyle(Paint.Style.STROKE);
                bounds.set(cx - 25, cy - 22, cx + 25, cy + 20);
                canvas.drawRoundRect(bounds, 3f, 3f, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(cx - 16, cy - 10, cx + 16, cy - 6, paint);
                canvas.drawRect(cx - 16, cy + 2, cx + 16, cy + 6, paint);
            } else {
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                paint.setTextSize("i".equals(icon) ? 39f : 42f);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(icon, cx, cy + 14, paint);
            }
        }

        private void drawStar(Canvas canvas, float cx, float cy, float radius, boolean filled, boolean active) {
            android.graphics.Path path = new android.graphics.Path();
            for (int i = 0; i < 10; i++) {
                double angle = -Math.PI / 2.0 + i * Math.PI / 5.0;
                float r = i % 2 == 0 ? radius : radius * 0.44f;
                float x = cx + (float) Math.cos(angle) * r;
                float y = cy + (float) Math.sin(angle) * r;
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
            }
            path.close();

            if (filled) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(active ? focusColor : Color.WHITE);
                canvas.drawPath(path, paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(4f);
                paint.setColor(active ? focusColor : Color.WHITE);
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
        }

        private void drawTopRightTitleOrLogo(Canvas canvas, float w) {
            float right = w - 78;
            if (clearLogoBitmap != null && mediaType != TYPE_LIVE) {
                float maxW = 270f;
                float maxH = 72f;
                float bw = clearLogoBitmap.getWidth();
                float bh = clearLogoBitmap.getHeight();
                if (bw > 0 && bh > 0) {
                    float scale = Math.min(maxW / bw, maxH / bh);
                    float dw = bw * scale;
                    float dh = bh * scale;
                    bounds.set(right - dw, 38f, right, 38f + dh);
                    paint.setAlpha(245);
                    canvas.drawBitmap(clearLogoBitmap, null, bounds, paint);
                    paint.setAlpha(255);
                    return;
                }
            }

            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(28f);
            paint.setColor(Color.WHITE);
            canvas.drawText(TextUtils.isEmpty(title) ? "Now Playing" : title, right, 68, paint);
            if (!TextUtils.isEmpty(subtitle)) {
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                paint.setTextSize(25f);
                canvas.drawText(subtitle, right, 108, paint);
            }
        }

        private void drawCenter(Canvas canvas, float w, float h) {
            if (mediaType == TYPE_LIVE) {
                drawLiveInfo(canvas, w, h);
                return;
            }

            float left = 275;
            float top = 315;
            float posterW = 280;
            float posterH = 405;
            if (posterBitmap != null) {
                bounds.set(left, top, left + posterW, top + posterH);
                paint.setAlpha(238);
                canvas.drawBitmap(posterBitmap, null, bounds, paint);
                paint.setAlpha(255);
            }

            float textX = posterBitmap != null ? 595 : 580;
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(31f);
            paint.setColor(Color.WHITE);
            canvas.drawText("You're watching", textX, 298, paint);

            paint.setTextSize(58f);
            drawSingleLine(canvas, title, textX, 390, 720f, paint);

            paint.setTextSize(31f);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            if (!TextUtils.isEmpty(subtitle)) canvas.drawText(subtitle, textX, 440, paint);
            if (!TextUtils.isEmpty(meta)) canvas.drawText(meta, textX, 492, paint);

            paint.setTextSize(27f);
            paint.setColor(Color.argb(225, 255, 255, 255));
            drawWrapped(canvas, plot, textX, 545, 760f, 3, 38f, paint);
        }

        private void drawLiveInfo(Canvas canvas, float w, float h) {
            float left = 330;
            float top = 300;
            float textX = left;
            if (posterBitmap != null) {
                float posterW = 270;
                float posterH = 152;
                bounds.set(left, top, left + posterW, top + posterH);
                paint.setAlpha(210);
                canvas.drawBitmap(posterBitmap, null, bounds, paint);
                paint.setAlpha(255);
                textX = left + 315;
            }

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(31f);
            paint.setColor(Color.WHITE);
            canvas.drawText("You're watching", textX, 312, paint);

            float logoRowY = 346;
            float titleX = textX;
            if (channelLogoBitmap != null) {
                bounds.set(textX, logoRowY, textX + 82, logoRowY + 46);
                canvas.drawBitmap(channelLogoBitmap, null, bounds, paint);
                titleX = textX + 98;
            }
            paint.setTextSize(52f);
            drawSingleLine(canvas, title, titleX, 388, 820f, paint);

            paint.setTextSize(29f);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            if (!TextUtils.isEmpty(subtitle)) canvas.drawText(subtitle, textX, 440, paint);
            if (!TextUtils.isEmpty(meta)) canvas.drawText(meta, textX, 482, paint);

            paint.setTextSize(27f);
            paint.setColor(Color.argb(225, 255, 255, 255));
            drawWrapped(canvas, plot, textX, 532, 850f, 3, 38f, paint);
        }

        private void drawLiveGuide(Canvas canvas, float w, float h) {
            float panelTop = h * 0.41f;
            float panelLeft = 70;
            float panelRight = w - 70;
            float panelBottom = h - 132;
            bounds.set(panelLeft, panelTop - 18, panelRight, panelBottom);
            paint.setColor(Color.argb(218, 0, 0, 0));
            canvas.drawRoundRect(bounds, 26, 26, paint);
            paint.setColor(Color.argb(65, 255, 255, 255));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            canvas.drawRoundRect(bounds, 26, 26, paint);
            paint.setStyle(Paint.Style.FILL);

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(31f);
            paint.setColor(Color.WHITE);
            canvas.drawText(safe(subtitle, "Live") + " Guide", panelLeft + 42, panelTop + 26, paint);

            if (liveChannels.isEmpty()) {
                paint.setTextSize(26f);
                paint.setColor(Color.argb(210, 255, 255, 255));
                canvas.drawText("No guide data available", panelLeft + 42, panelTop + 90, paint);
                return;
            }

            float headerY = panelTop + 58;
            float rowTop = headerY + 30;
            float rowH = 72;
            int visibleRows = 5;
            float channelW = 370;
            float programGap = 8;
            float programX = panelLeft + 410;
            float programW = (panelRight - 42 - programX - 32) / 5f;

            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(18f);
            paint.setColor(Color.argb(170, 255, 255, 255));
            canvas.drawText("CHANNEL", panelLeft + 52, headerY, paint);
            String[] headers = new String[] {"ON NOW", "NEXT", "LATER", "LATER", "LATER"};
            for (int c = 0; c < 5; c++) {
                canvas.drawText(headers[c], programX + c * (programW + programGap) + 10, headerY, paint);
            }

            if (guideFocusIndex < 0 || guideFocusIndex >= liveChannels.size()) {
                guideFocusIndex = currentLiveIndex >= 0 ? currentLiveIndex : 0;
            }
            ensureGuideEpgAroundFocus(false);
            int start = Math.max(0, guideFocusIndex - 2);
            if (start > Math.max(0, liveChannels.size() - visibleRows)) start = Math.max(0, liveChannels.size() - visibleRows);
            int end = Math.min(liveChannels.size(), start + visibleRows);
            for (int i = start; i < end; i++) {
                PlayerChannel channel = liveChannels.get(i);
                float y = rowTop + (i - start) * rowH;
                boolean selected = i == guideFocusIndex;
                bounds.set(panelLeft + 42, y, panelRight - 42, y + rowH - 8);
                paint.setColor(selected ? Color.argb(235, 238, 238, 240) : Color.argb(120, 25, 29, 38));
                canvas.drawRoundRect(bounds, 12, 12, paint);
                if (selected) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(4f);
                    paint.setColor(focusColor);
                    canvas.drawRoundRect(bounds, 12, 12, paint);
                    paint.setStyle(Paint.Style.FILL);
                }

                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                paint.setTextSize(22f);
                paint.setColor(selected ? Color.rgb(15, 15, 15) : Color.WHITE);
                drawSingleLine(canvas, channel.title, panelLeft + 60, y + 36, channelW - 48f, paint);

                for (int p = 0; p < 5; p++) {
                    float cellX = programX + p * (programW + programGap);
                    bounds.set(cellX, y + 6, cellX + programW, y + rowH - 14);
                    paint.setColor(selected ? Color.argb(95, 0, 0, 0) : Color.argb(88, 255, 255, 255));
                    canvas.drawRoundRect(bounds, 9, 9, paint);
                    PlayerEpgSlot slot = getGuideSlot(channel, p);
                    String title;
                    String timeText;
                    if (isRealEpgSlot(slot)) {
                        title = slot.title;
                        timeText = buildEpgTime(slot.startMs, slot.endMs);
                    } else if (p == 0 && isRealEpgTitle(channel.epgTitle)) {
                        title = channel.epgTitle;
                        timeText = buildEpgTime(channel);
                    } else {
                        title = isGuideEpgLoading(channel) ? "Loading guide…" : "No information";
                        timeText = "";
                    }
                    paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                    paint.setTextSize(19f);
                    paint.setColor(selected ? Color.rgb(30, 30, 30) : Color.WHITE);
                    drawSingleLine(canvas, title, cellX + 12, y + 30, programW - 24f, paint);
                    if (!TextUtils.isEmpty(timeText)) {
                        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                        paint.setTextSize(15f);
                        paint.setColor(selected ? Color.rgb(85, 85, 85) : Color.argb(180, 255, 255, 255));
                        drawSingleLine(canvas, timeText, cellX + 12, y + 54, programW - 24f, paint);
                    }
                }
            }
        }

        private void drawEpisodes(Canvas canvas, float w, float h) {
            float panelTop = h * 0.30f;
            float panelLeft = 120;
            float panelRight = w - 120;
            float panelBottom = h - 132;
            bounds.set(panelLeft, panelTop - 20, panelRight, panelBottom);
            paint.setColor(Color.argb(226, 0, 0, 0));
            canvas.drawRoundRect(bounds, 26, 26, paint);
            paint.setColor(Color.argb(65, 255, 255, 255));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.5f);
            canvas.drawRoundRect(bounds, 26, 26, paint);
            paint.setStyle(Paint.Style.FILL);

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(34f);
            paint.setColor(Color.WHITE);
            canvas.drawText("Episodes", panelLeft + 46, panelTop + 36, paint);

            int visibleRows = 5;
            int start = Math.max(0, episodeFocus - 2);
            if (start > Math.max(0, episodes.size() - visibleRows)) start = Math.max(0, episodes.size() - visibleRows);
            float rowTop = panelTop + 78;
            float rowH = 94;
            for (int i = start; i < Math.min(episodes.size(), start + visibleRows); i++) {
                PlayerEpisode episode = episodes.get(i);
                float y = rowTop + (i - start) * rowH;
                boolean selected = i == episodeFocus;
                boolean currentEpisode = i == currentEpisodeIndex;
                boolean complete = isEpisodeComplete(episode);
                float progress = getEpisodeProgress(episode);
                bounds.set(panelLeft + 46, y, panelRight - 46, y + rowH - 8);
                paint.setColor(selected ? Color.argb(235, 238, 238, 240) : currentEpisode ? Color.argb(150, 42, 48, 60) : Color.argb(120, 36, 40, 48));
                canvas.drawRoundRect(bounds, 14, 14, paint);
                if (selected) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(4f);
                    paint.setColor(focusColor);
                    canvas.drawRoundRect(bounds, 14, 14, paint);
                    paint.setStyle(Paint.Style.FILL);
                }

                float artLeft = panelLeft + 64;
                float artTop = y + 10;
                float artW = 116f;
                float artH = 66f;
                Bitmap art = getEpisodeArt(episode);
                bounds.set(artLeft, artTop, artLeft + artW, artTop + artH);
                if (art != null) {
                    paint.setAlpha(235);
                    canvas.drawBitmap(art, null, bounds, paint);
                    paint.setAlpha(255);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.2f);
                    paint.setColor(selected ? Color.argb(135, 0, 0, 0) : Color.argb(75, 255, 255, 255));
                    canvas.drawRoundRect(bounds, 10, 10, paint);
                    paint.setStyle(Paint.Style.FILL);
                } else {
                    paint.setShader(new LinearGradient(artLeft, artTop, artLeft + artW, artTop + artH,
                            selected ? Color.argb(120, 0, 0, 0) : Color.argb(90, 255, 255, 255),
                            selected ? Color.argb(40, 0, 0, 0) : Color.argb(35, 255, 255, 255),
                            Shader.TileMode.CLAMP));
                    canvas.drawRoundRect(bounds, 10, 10, paint);
                    paint.setShader(null);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                    paint.setTextSize(28f);
                    paint.setColor(selected ? Color.rgb(45, 45, 45) : Color.argb(185, 255, 255, 255));
                    canvas.drawText("▶", artLeft + artW / 2f, artTop + artH / 2f + 10, paint);
                }

                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                paint.setTextSize(24f);
                paint.setColor(selected ? Color.rgb(15, 15, 15) : Color.WHITE);
                drawSingleLine(canvas, episode.title, panelLeft + 202, y + 34, 760f, paint);

                String bottomText = complete ? "✓ Complete" : progress > 0.02f ? Math.round(progress * 100f) + "% watched" : "";
                String subtitle = episode.subtitle;
                if (!TextUtils.isEmpty(bottomText)) {
                    subtitle = TextUtils.isEmpty(subtitle) ? bottomText : subtitle + "  •  " + bottomText;
                }
                if (currentEpisode) {
                    subtitle = TextUtils.isEmpty(subtitle) ? "Now playing" : subtitle + "  •  Now playing";
                }

                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                paint.setTextSize(19f);
                paint.setColor(selected ? Color.rgb(70, 70, 70) : Color.argb(200, 255, 255, 255));
                drawSingleLine(canvas, subtitle, panelLeft + 202, y + 62, 850f, paint);

                if (!complete && progress > 0.02f) {
                    float barX = panelRight - 340;
                    float barY = y + 42;
                    float barW = 260;
                    bounds.set(barX, barY, barX + barW, barY + 6);
                    paint.setColor(selected ? Color.argb(80, 0, 0, 0) : Color.argb(90, 255, 255, 255));
                    canvas.drawRoundRect(bounds, 4, 4, paint);
                    bounds.set(barX, barY, barX + barW * progress, barY + 6);
                    paint.setColor(focusColor);
                    canvas.drawRoundRect(bounds, 4, 4, paint);
                } else if (complete) {
                    paint.setTextAlign(Paint.Align.RIGHT);
                    paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                    paint.setTextSize(24f);
                    paint.setColor(selected ? Color.rgb(30, 120, 60) : Color.rgb(80, 230, 120));
                    canvas.drawText("✓", panelRight - 90, y + 52, paint);
                }
            }
        }


        private void ensureGuideEpgAroundFocus(boolean forceRefresh) {
            if (mediaType != TYPE_LIVE || !guideVisible || liveChannels.isEmpty()) return;
            if (guideFocusIndex < 0 || guideFocusIndex >= liveChannels.size()) guideFocusIndex = currentLiveIndex >= 0 ? currentLiveIndex : 0;
            int start = Math.max(0, guideFocusIndex - 3);
            int end = Math.min(liveChannels.size(), guideFocusIndex + 9);
            for (int i = start; i < end; i++) requestGuideEpgForChannel(liveChannels.get(i), forceRefresh);
            if (guideEpgNextIndex < start || guideEpgNextIndex > Math.min(liveChannels.size() - 1, end + 8)) {
                guideEpgNextIndex = Math.max(0, Math.min(liveChannels.size() - 1, end));
            }
            handler.removeCallbacks(guideEpgWaveRunnable);
            handler.postDelayed(guideEpgWaveRunnable, forceRefresh ? 80L : 260L);
        }

        private void loadMoreGuideEpgWave() {
            if (mediaType != TYPE_LIVE || !guideVisible || liveChannels.isEmpty()) return;
            if (guideEpgLoading.size() >= GUIDE_EPG_MAX_ACTIVE) {
                handler.postDelayed(guideEpgWaveRunnable, 350L);
                return;
            }

            int total = liveChannels.size();
            if (guideEpgNextIndex < 0 || guideEpgNextIndex >= total) guideEpgNextIndex = 0;
            int queued = 0;
            // Queue at most a few channels per wave so only a small number of EPG requests run in parallel.
            for (int step = 0; step < total && queued < GUIDE_EPG_MAX_ACTIVE; step++) {
                int i = (guideEpgNextIndex + step) % total;
                PlayerChannel channel = liveChannels.get(i);
                if (channel == null || hasUsefulGuideEpg(channel) || isGuideEpgLoading(channel)) continue;
                if (requestGuideEpgForChannel(channel, false)) queued++;
            }
            guideEpgNextIndex = (guideEpgNextIndex + Math.max(1, queued)) % Math.max(1, total);

            if (queued > 0) {
                handler.postDelayed(guideEpgWaveRunnable, 420L);
            }
        }

        private boolean hasUsefulGuideEpg(PlayerChannel channel) {
            if (channel == null) return false;
            refreshPlayerChannelCurrentEpg(channel);
            long now = System.currentTimeMillis();
            if (channel.programs != null) {
                int upcoming = 0;
                for (PlayerEpgSlot slot : channel.programs) {
                    if (isRealEpgSlot(slot) && slot.endMs > now) upcoming++;
                    if (upcoming >= 2) return true;
                }
            }
            return isRealEpgTitle(channel.epgTitle) && channel.epgStartMs > 0L && channel.epgEndMs > now;
        }

        private boolean isGuideEpgLoading(PlayerChannel channel) {
            return channel != null && guideEpgLoading.contains(guideEpgKey(channel));
        }

        private String guideEpgKey(PlayerChannel channel) {
            if (channel == null) return "";
            return !TextUtils.isEmpty(channel.id) ? channel.id : (!TextUtils.isEmpty(channel.url) ? channel.url : channel.title);
        }

        private void purgePlaceholderGuidePrograms(PlayerChannel channel) {
            if (channel == null || channel.programs == null || channel.programs.isEmpty()) return;
            for (int i = channel.programs.size() - 1; i >= 0; i--) {
                if (!isRealEpgSlot(channel.programs.get(i))) channel.programs.remove(i);
            }
            if (!isRealEpgTitle(channel.epgTitle)) {
                channel.epgTitle = "";
                channel.epgDescription = "";
                channel.epgStartMs = 0L;
                channel.epgEndMs = 0L;
            }
        }

        private boolean requestGuideEpgForChannel(PlayerChannel channel, boolean forceRefresh) {
            if (channel == null) return false;
            if (TextUtils.isEmpty(channel.url)) return false;
            purgePlaceholderGuidePrograms(channel);
            if (!forceRefresh && hasUsefulGuideEpg(channel)) return false;
            String key = guideEpgKey(channel);
            if (TextUtils.isEmpty(key)) return false;
            if (guideEpgLoading.contains(key)) return false;
            long now = SystemClock.uptimeMillis();
            Long last = guideEpgLastAttempt.get(key);
            if (!forceRefresh && last != null && now - last < GUIDE_EPG_RETRY_MS) return false;
            if (guideEpgLoading.size() >= GUIDE_EPG_MAX_ACTIVE) return false;

            final GuideApiParts parts = parseGuideApiParts(channel.url);
            if (parts == null || TextUtils.isEmpty(parts.streamId)) return false;
            guideEpgLastAttempt.put(key, now);
            guideEpgLoading.add(key);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<PlayerEpgSlot> slots = fetchGuideEpgSlots(parts, channel);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            guideEpgLoading.remove(key);
                            if (slots != null && !slots.isEmpty()) {
                                channel.programs.clear();
                                channel.programs.addAll(slots);
                                refreshPlayerChannelCurrentEpg(channel);
                                PlayerEpgSlot first = findPlayerEpgSlot(channel, false);
                                if (first == null) first = findPlayerEpgSlot(channel, true);
                                if (first != null) {
                                    channel.epgTitle = safe(first.title);
                                    channel.epgDescription = safe(first.description);
                                    channel.epgStartMs = first.startMs;
                                    channel.epgEndMs = first.endMs;
                                }
                            }
                            invalidate();
                            if (guideVisible && !tickerStopped) {
                                handler.removeCallbacks(guideEpgWaveRunnable);
                                handler.postDelayed(guideEpgWaveRunnable, 220L);
                            }
                        }
                    });
                }
            }, "FlexTV-OSD-EPG").start();
            return true;
        }

        private ArrayList<PlayerEpgSlot> fetchGuideEpgSlots(GuideApiParts parts, PlayerChannel channel) {
            ArrayList<PlayerEpgSlot> out = new ArrayList<PlayerEpgSlot>();
            try {
                // Try the short EPG first.
                addGuideSlotsFromArray(out, getGuideEpgArray(parts, "get_short_epg", "stream_id", parts.streamId, 24), 16);
                // Fall back to the full table, then to the EPG channel id, while fewer than two current slots are known.
                if (!hasEnoughCurrentGuideSlots(out)) {
                    addGuideSlotsFromArray(out, getGuideEpgArray(parts, "get_simple_data_table", "stream_id", parts.streamId, 0), 16);
                }
                if (!hasEnoughCurrentGuideSlots(out) && channel != null && !TextUtils.isEmpty(channel.epgChannelId)) {
                    addGuideSlotsFromArray(out, getGuideEpgArray(parts, "get_short_epg", "epg_channel_id", channel.epgChannelId, 24), 16);
                }
                if (!hasEnoughCurrentGuideSlots(out) && channel != null && !TextUtils.isEmpty(channel.epgChannelId)) {
                    addGuideSlotsFromArray(out, getGuideEpgArray(parts, "get_simple_data_table", "epg_channel_id", channel.epgChannelId, 0), 16);
                }
                sanitizeGuideSlots(out, 16);
            } catch (Exception ignored) {
            }
            return out;
        }

        private void addGuideSlotsFromArray(ArrayList<PlayerEpgSlot> out, JSONArray arr, int max) {
            if (out == null || arr == null) return;
            long now = System.currentTimeMillis();
            for (int i = 0; i < arr.length() && out.size() < Math.max(1, max * 2); i++) {
                PlayerEpgSlot slot = guideSlotFromJson(arr.optJSONObject(i));
                if (!isRealEpgSlot(slot)) continue;
                // Skip slots that ended more than two hours ago.
                if (slot.endMs >= now - 7200000L) out.add(slot);
            }
        }

        private boolean hasEnoughCurrentGuideSlots(ArrayList<PlayerEpgSlot> slots) {
            if (slots == null || slots.isEmpty()) return false;
            long now = System.currentTimeMillis();
            int count = 0;
            for (PlayerEpgSlot slot : slots) {
                if (!isRealEpgSlot(slot)) continue;
                if (slot.endMs > now) count++;
                if (count >= 2) return true;
            }
            return false;
        }

        private void sanitizeGuideSlots(ArrayList<PlayerEpgSlot> slots, int max) {
            if (slots == null || slots.isEmpty()) return;
            long now = System.currentTimeMillis();
            Collections.sort(slots, new Comparator<PlayerEpgSlot>() {
                @Override
                public int compare(PlayerEpgSlot a, PlayerEpgSlot b) {
                    if (a == b) return 0;
                    if (a == null) return 1;
                    if (b == null) return -1;
                    if (a.startMs < b.startMs) return -1;
                    if (a.startMs > b.startMs) return 1;
                    return safe(a.title).compareToIgnoreCase(safe(b.title));
                }
            });

            int outIndex = 0;
            long prevEnd = Long.MIN_VALUE;
            String prevTitle = "";
            for (int i = 0; i < slots.size(); i++) {
                PlayerEpgSlot slot = slots.get(i);
                if (!isRealEpgSlot(slot)) continue;
                if (slot.endMs < now - 7200000L) continue;
                String title = safe(slot.title);

                // Remove duplicate overlaps while keeping the first/current program.
                if (prevEnd != Long.MIN_VALUE && slot.startMs < prevEnd) {
                    if (slot.endMs <= prevEnd + 30000L || title.equalsIgnoreCase(prevTitle)) continue;
                    slot.startMs = prevEnd;
                }
                if (slot.endMs <= slot.startMs || !isRealEpgTitle(title)) continue;
                slot.title = title;
                slots.set(outIndex++, slot);
                prevEnd = slot.endMs;
                prevTitle = slot.title;
                if (outIndex >= max) break;
            }
            while (slots.size() > outIndex) slots.remove(slots.size() - 1);
        }

        private JSONArray getGuideEpgArray(GuideApiParts parts, String action, String keyName, String keyValue, int limit) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append(parts.baseUrl)
                        .append("/player_api.php?")
                        .append("username=").append(enc(parts.username))
                        .append("&password=").append(enc(parts.password))
                        .append("&action=").append(enc(action));
                if (!TextUtils.isEmpty(keyName) && !TextUtils.isEmpty(keyValue)) {
                    sb.append('&').append(keyName).append('=').append(enc(keyValue));
                }
                if (limit > 0) sb.append("&limit=").append(limit);
                String body = httpGetString(sb.toString());
                return extractGuideArray(body);
            } catch (Exception ignored) {
                return null;
            }
        }

        private String httpGetString(String spec) {
            HttpURLConnection conn = null;
            InputStream in = null;
            try {
                URL url = new URL(spec);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(6500);
                conn.setReadTimeout(6500);
                conn.setRequestProperty("User-Agent", "FlexTV");
                in = new BufferedInputStream(conn.getInputStream());
                byte[] buffer = new byte[4096];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int read;
                while ((read = in.read(buffer)) >= 0) {
                    if (read > 0) out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            } catch (Exception ignored) {
                return "";
            } finally {
                try {
                    if (in != null) in.close();
                } catch (Exception ignored) {
                }
                if (conn != null) conn.disconnect();
            }
        }

        private JSONArray extractGuideArray(String body) {
            if (TextUtils.isEmpty(body)) return null;
            try {
                String trimmed = body.trim();
                if (trimmed.startsWith("[")) return new JSONArray(trimmed);
                JSONObject obj = new JSONObject(trimmed);
                JSONArray arr = firstArray(obj, "epg_listings", "epg_list", "epg", "events", "programs", "listings");
                if (arr != null) return arr;
                JSONObject data = obj.optJSONObject("data");
                if (data != null) {
                    arr = firstArray(data, "epg_listings", "epg_list", "epg", "events", "programs", "listings");
                    if (arr != null) return arr;
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        private JSONArray firstArray(JSONObject obj, String... keys) {
            if (obj == null) return null;
            for (String key : keys) {
                JSONArray arr = obj.optJSONArray(key);
                if (arr != null) return arr;
            }
            return null;
        }

        private PlayerEpgSlot guideSlotFromJson(JSONObject obj) {
            if (obj == null) return null;
            PlayerEpgSlot slot = new PlayerEpgSlot();
            slot.title = firstNonEmpty(
                    decodeGuideText(obj.optString("title", "")),
                    decodeGuideText(obj.optString("name", "")),
                    decodeGuideText(firstNonEmpty(obj.optString("programme", ""), obj.optString("programme_title", ""), obj.optString("program_title", ""))));
            slot.description = firstNonEmpty(
                    decodeGuideText(obj.optString("description", "")),
                    decodeGuideText(obj.optString("desc", "")),
                    decodeGuideText(firstNonEmpty(obj.optString("plot", ""), obj.optString("short_description", ""), obj.optString("long_description", ""))));
            slot.startMs = parseGuideTimeMs(obj, "start", "start_time", "start_timestamp", "startTime", "start_ms");
            slot.endMs = parseGuideTimeMs(obj, "end", "stop", "end_time", "stop_time", "end_timestamp", "stop_timestamp", "endTime", "end_ms");
            if (slot.endMs <= slot.startMs && slot.startMs > 0L) slot.endMs = slot.startMs + 30L * 60L * 1000L;
            return isRealEpgTitle(slot.title) ? slot : null;
        }

        private long parseGuideTimeMs(JSONObject obj, String... keys) {
            if (obj == null) return 0L;
            for (String key : keys) {
                Object raw = obj.opt(key);
                long ms = parseGuideTimeValueMs(raw);
                if (ms > 0L) return ms;
            }
            return 0L;
        }

        private long parseGuideTimeValueMs(Object raw) {
            if (raw == null) return 0L;
            try {
                if (raw instanceof Number) {
                    long v = ((Number) raw).longValue();
                    if (v > 9999999999L) return v;
                    if (v > 1000000000L) return v * 1000L;
                    return 0L;
                }
                String s = String.valueOf(raw).trim();
                if (TextUtils.isEmpty(s)) return 0L;
                try {
                    long v = Long.parseLong(s);
                    if (v > 9999999999L) return v;
                    if (v > 1000000000L) return v * 1000L;
                } catch (Exception ignored) {
                }
                long parsed = parseGuideDateStringMs(s);
                if (parsed > 0L) return parsed;
            } catch (Exception ignored) {
            }
            return 0L;
        }

        private long parseGuideDateStringMs(String value) {
            if (TextUtils.isEmpty(value)) return 0L;
            String source = value.trim();
            String[] patterns = new String[] {
                    "yyyy-MM-dd HH:mm:ss",
                    "yyyy-MM-dd'T'HH:mm:ss",
                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                    "yyyy/MM/dd HH:mm:ss",
                    "MM/dd/yyyy HH:mm:ss"
            };
            for (String pattern : patterns) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                    if (pattern.endsWith("'Z'")) format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = format.parse(source);
                    if (date != null && date.getTime() > 0L) return date.getTime();
                } catch (Exception ignored) {
                }
            }
            return 0L;
        }

        private String decodeGuideText(String value) {
            if (TextUtils.isEmpty(value)) return "";
            String s = value.trim();
            // Only strict base64 of UTF-8 text is decoded; plain titles are kept as sent.
            if (s.length() >= 8) {
                String decoded = DataRepository.decode(s);
                if (!TextUtils.isEmpty(decoded) && decoded.replace("\u0000", "").length() > 0) return decoded;
            }
            return s;
        }

        private GuideApiParts parseGuideApiParts(String url) {
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                String host = uri.getAuthority();
                if (TextUtils.isEmpty(scheme) || TextUtils.isEmpty(host)) return null;
                List<String> segments = uri.getPathSegments();
                if (segments == null || segments.size() < 3) return null;
                int offset = 0;
                if ("live".equalsIgnoreCase(segments.get(0)) || "movie".equalsIgnoreCase(segments.get(0)) || "series".equalsIgnoreCase(segments.get(0))) {
                    offset = 1;
                }
                if (segments.size() < offset + 3) return null;
                GuideApiParts parts = new GuideApiParts();
                parts.baseUrl = scheme + "://" + host;
                parts.username = segments.get(offset);
                parts.password = segments.get(offset + 1);
                String streamPart = segments.get(offset + 2);
                int dot = streamPart.indexOf('.');
                parts.streamId = dot > 0 ? streamPart.substring(0, dot) : streamPart;
                return parts;
            } catch (Exception ignored) {
            }
            return null;
        }

        private String enc(String value) throws Exception {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        }

        private class GuideApiParts {
            String baseUrl = "";
            String username = "";
            String password = "";
            String streamId = "";
        }

        private PlayerEpgSlot getGuideSlot(PlayerChannel channel, int index) {
            if (channel == null) return null;
            purgePlaceholderGuidePrograms(channel);
            refreshPlayerChannelCurrentEpg(channel);
            if (channel.programs != null && !channel.programs.isEmpty()) {
                long now = System.currentTimeMillis();
                int seen = 0;
                for (PlayerEpgSlot slot : channel.programs) {
                    if (!isRealEpgSlot(slot)) continue;
                    if (slot.endMs <= now) continue;
                    if (seen == index) return slot;
                    seen++;
                }
            }
            if (index == 0 && isRealEpgTitle(channel.epgTitle)) {
                PlayerEpgSlot first = new PlayerEpgSlot();
                first.title = channel.epgTitle;
                first.description = channel.epgDescription;
                first.startMs = channel.epgStartMs;
                first.endMs = channel.epgEndMs;
                return isRealEpgSlot(first) ? first : null;
            }
            return null;
        }

        private String buildEpgTime(PlayerChannel channel) {
            refreshPlayerChannelCurrentEpg(channel);
            if (channel != null && channel.epgStartMs > 0L && channel.epgEndMs > channel.epgStartMs) {
                return formatClockTime(channel.epgStartMs) + " - " + formatClockTime(channel.epgEndMs);
            }
            return "";
        }

        private String buildEpgTime(long startMs, long endMs) {
            if (startMs > 0L && endMs > startMs) {
                return formatClockTime(startMs) + " - " + formatClockTime(endMs);
            }
            return "";
        }


        private Bitmap getEpisodeArt(PlayerEpisode episode) {
            if (episode == null) return null;
            String url = firstNonEmpty(episode.poster, episode.backdrop, poster);
            if (TextUtils.isEmpty(url)) return null;
            Bitmap cached = episodeArtCache.get(url);
            if (cached != null) return cached;
            loadEpisodeArtAsync(url);
            return null;
        }

        private void loadEpisodeArtAsync(final String spec) {
            if (TextUtils.isEmpty(spec) || episodeArtCache.containsKey(spec) || episodeArtLoading.contains(spec)) return;
            episodeArtLoading.add(spec);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    Bitmap bmp = null;
                    try {
                        conn = (HttpURLConnection) (new URL(spec)).openConnection();
                        conn.setConnectTimeout(9000);
                        conn.setReadTimeout(9000);
                        InputStream in = new BufferedInputStream(conn.getInputStream());
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception ignored) {
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                    final Bitmap result = bmp;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            episodeArtLoading.remove(spec);
                            if (result != null) {
                                episodeArtCache.put(spec, result);
                                if (episodeArtCache.size() > 80) {
                                    String first = episodeArtCache.keySet().iterator().next();
                                    episodeArtCache.remove(first);
                                }
                                invalidate();
                            }
                        }
                    });
                }
            }).start();
        }

        private float getEpisodeProgress(PlayerEpisode episode) {
            if (episode == null || TextUtils.isEmpty(episode.progressKey)) return 0f;
            SharedPreferences prefs = getSharedPreferences("flextv_resume", MODE_PRIVATE);
            long position = prefs.getLong(episode.progressKey + ":position", 0L);
            long duration = prefs.getLong(episode.progressKey + ":duration", episode.durationMs);
            if (position < 10_000L || duration <= 0L) return 0f;
            if (position >= duration - 60_000L) return 0f;
            float fraction = position / (float) duration;
            return Math.max(0f, Math.min(1f, fraction));
        }

        private boolean isEpisodeComplete(PlayerEpisode episode) {
            if (episode == null || TextUtils.isEmpty(episode.progressKey)) return false;
            SharedPreferences prefs = getSharedPreferences("flextv_resume", MODE_PRIVATE);
            if (prefs.getBoolean(episode.progressKey + ":completed", false)) return true;
            long position = prefs.getLong(episode.progressKey + ":position", 0L);
            long duration = prefs.getLong(episode.progressKey + ":duration", episode.durationMs);
            return duration > 0L && position > 0L && (position >= duration - 60_000L || position / (float) duration >= 0.94f);
        }

        private void maybeAutoPlayNextEpisode() {
            if (autoNextTriggered || mediaType != TYPE_SERIES) return;
            if (currentEpisodeIndex < 0 || currentEpisodeIndex >= episodes.size() - 1) return;
            if (player == null || episodesVisible) return;
            long duration = player.getDuration();
            long position = player.getCurrentPosition();
            if (duration <= 0L) return;
            if (duration - position <= 750L || player.getPlaybackState() == ExoPlayer.STATE_ENDED) {
                autoNextTriggered = true;
                playNextEpisodeFromPrompt();
            }
        }

        boolean shouldShowPlayNextPrompt() {
            if (mediaType != TYPE_SERIES || currentEpisodeIndex < 0) return false;
            if (currentEpisodeIndex >= episodes.size() - 1) return false;
            if (player == null) return false;
            long duration = player.getDuration();
            long position = player.getCurrentPosition();
            if (duration <= 0L) return false;
            return duration - position <= 90_000L || player.getPlaybackState() == ExoPlayer.STATE_ENDED;
        }

        void playNextEpisodeFromPrompt() {
            if (playNextEpisode()) {
                visible = true;
                episodesVisible = false;
                guideVisible = false;
                streamInfoVisible = false;
                infoVisible = true;
            } else {
                showOsd();
            }
        }

        private void drawPlayNextPrompt(Canvas canvas, float w, float h) {
            if (!shouldShowPlayNextPrompt()) return;
            PlayerEpisode next = episodes.get(currentEpisodeIndex + 1);
            float promptW = 520;
            float promptH = 92;
            float left = w - promptW - 78;
            float top = h - promptH - 90;
            bounds.set(left, top, left + promptW, top + promptH);
            paint.setColor(Color.argb(215, 0, 0, 0));
            canvas.drawRoundRect(bounds, 22, 22, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3f);
            paint.setColor(focusColor);
            canvas.drawRoundRect(bounds, 22, 22, paint);
            paint.setStyle(Paint.Style.FILL);

            paint.setTextAlign(Paint.Align.LEFT);
            long duration = player == null ? 0L : player.getDuration();
            long position = player == null ? 0L : player.getCurrentPosition();
            long remaining = duration > 0L ? Math.max(0L, duration - position) : 0L;
            long seconds = remaining > 0L && remaining <= 15_000L ? Math.max(1L, (remaining + 999L) / 1000L) : 0L;
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(22f);
            paint.setColor(Color.WHITE);
            String label = seconds > 0L ? "Play next in " + seconds : "Play next";
            canvas.drawText(label, left + 28, top + 34, paint);

            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            paint.setTextSize(20f);
            paint.setColor(Color.argb(210, 255, 255, 255));
            drawSingleLine(canvas, next == null ? "Next episode" : next.title, left + 28, top + 65, promptW - 56f, paint);
        }

        private void drawStreamInfo(Canvas canvas, float w, float h) {
            float panelW = 920;
            float panelH = 500;
            float left = (w - panelW) * 0.5f;
            float top = 240;
            bounds.set(left, top, left + panelW, top + panelH);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(new LinearGradient(left, top, left, top + panelH,
                    Color.argb(232, 9, 12, 20), Color.argb(218, 0, 0, 0), Shader.TileMode.CLAMP));
            canvas.drawRoundRect(bounds, 28, 28, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(Color.argb(120, Color.red(focusColor), Color.green(focusColor), Color.blue(focusColor)));
            canvas.drawRoundRect(bounds, 28, 28, paint);
            paint.setStyle(Paint.Style.FILL);

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(34f);
            paint.setColor(Color.WHITE);
            canvas.drawText("Stream Information", left + 42, top + 58, paint);

            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            paint.setTextSize(21f);
            paint.setColor(Color.argb(185, 255, 255, 255));
            drawSingleLine(canvas, TextUtils.isEmpty(title) ? "Current stream" : title, left + 42, top + 92, 836f, paint);

            Format video = getSelectedTrackFormat(C.TRACK_TYPE_VIDEO);
            Format audio = getSelectedTrackFormat(C.TRACK_TYPE_AUDIO);

            String resolution = buildResolution(video);
            String videoCodec = buildCodec(video);
            String videoBitrate = buildBitrate(video);
            String fps = buildFrameRate(video);
            String audioCodec = buildCodec(audio);
            String audioDetails = buildAudioInfo(audio);
            String audioBitrate = buildBitrate(audio);
            String streamType = buildStreamType(currentUrl);
            String buffer = player == null ? "Unknown" : player.getBufferedPercentage() + "%";
            String speed = player != null ? String.format(Locale.US, "%.2fx", player.getPlaybackParameters().speed) : "Unknown";
            long positionMs = player == null ? 0L : Math.max(0L, player.getCurrentPosition());
            long durationMs = player == null ? 0L : Math.max(0L, player.getDuration());
            String position = mediaType == TYPE_LIVE ? "Live" : durationMs > 0L ? formatTime(positionMs) + " / " + formatTime(durationMs) : formatTime(positionMs);

            float col1 = left + 52;
            float col2 = left + 260;
            float col3 = left + 500;
            float col4 = left + 700;
            float y = top + 144;
            float gap = 40;

            drawStreamInfoRow(canvas, "Resolution", resolution, col1, col2, y);
            drawStreamInfoRow(canvas, "Video", videoCodec, col3, col4, y);
            y += gap;
            drawStreamInfoRow(canvas, "Video Bitrate", videoBitrate, col1, col2, y);
            drawStreamInfoRow(canvas, "Frame Rate", fps, col3, col4, y);
            y += gap;
            drawStreamInfoRow(canvas, "Audio", audioCodec, col1, col2, y);
            drawStreamInfoRow(canvas, "Audio Details", audioDetails, col3, col4, y);
            y += gap;
            drawStreamInfoRow(canvas, "Audio Bitrate", audioBitrate, col1, col2, y);
            drawStreamInfoRow(canvas, "Subtitles", subtitlesEnabled ? "On" : "Off", col3, col4, y);
            y += gap;
            drawStreamInfoRow(canvas, "Stream Type", streamType, col1, col2, y);
            drawStreamInfoRow(canvas, "Buffer", buffer, col3, col4, y);
            y += gap;
            drawStreamInfoRow(canvas, "Speed", speed, col1, col2, y);
            drawStreamInfoRow(canvas, "Position", position, col3, col4, y);

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(28, Color.red(focusColor), Color.green(focusColor), Color.blue(focusColor)));
            bounds.set(left + 40, top + 418, left + panelW - 40, top + 464);
            canvas.drawRoundRect(bounds, 14, 14, paint);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(20f);
            paint.setColor(Color.argb(210, 255, 255, 255));
            canvas.drawText("Press BACK to return to normal info", left + panelW * 0.5f, top + 448, paint);
        }

        private void drawStreamInfoRow(Canvas canvas, String label, String value, float labelX, float valueX, float y) {
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(20f);
            paint.setColor(Color.argb(170, 255, 255, 255));
            canvas.drawText(label.toUpperCase(Locale.US), labelX, y, paint);

            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
            paint.setTextSize(23f);
            paint.setColor(Color.WHITE);
            drawSingleLine(canvas, TextUtils.isEmpty(value) ? "Unknown" : value, valueX, y, 185f, paint);
        }

        private Format getSelectedTrackFormat(int type) {
            if (player == null) return null;
            try {
                Tracks tracks = player.getCurrentTracks();
                for (Tracks.Group group : tracks.getGroups()) {
                    if (group.getType() != type) continue;
                    for (int i = 0; i < group.length; i++) {
                        if (group.isTrackSelected(i)) return group.getTrackFormat(i);
                    }
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        private String buildResolution(Format format) {
            int width = format == null ? 0 : format.width;
            int height = format == null ? 0 : format.height;
            if ((width <= 0 || height <= 0) && player != null) {
                try {
                    if (player.getVideoSize() != null) {
                        width = player.getVideoSize().width;
                        height = player.getVideoSize().height;
                    }
                } catch (Exception ignored) {
                }
            }
            return width > 0 && height > 0 ? width + " × " + height : "Unknown";
        }

        private String buildCodec(Format format) {
            if (format == null) return "Unknown";
            String mime = safe(format.sampleMimeType);
            String codecs = safe(format.codecs);
            if (!TextUtils.isEmpty(mime) && !TextUtils.isEmpty(codecs)) return mime + " / " + codecs;
            if (!TextUtils.isEmpty(mime)) return mime;
            if (!TextUtils.isEmpty(codecs)) return codecs;
            return "Unknown";
        }

        private String buildBitrate(Format format) {
            if (format == null) return "Unknown";
            int bitrate = format.averageBitrate > 0 ? format.averageBitrate : format.peakBitrate;
            if (bitrate <= 0) return "Unknown";
            if (bitrate >= 1_000_000) return String.format(Locale.US, "%.2f Mbps", bitrate / 1_000_000f);
            return Math.round(bitrate / 1000f) + " Kbps";
        }

        private String buildFrameRate(Format format) {
            if (format == null || format.frameRate <= 0f) return "Unknown";
            return String.format(Locale.US, "%.2f fps", format.frameRate);
        }

        private String buildAudioInfo(Format format) {
            if (format == null) return "Unknown";
            ArrayList<String> parts = new ArrayList<String>();
            if (format.channelCount > 0) parts.add(format.channelCount == 1 ? "Mono" : format.channelCount == 2 ? "Stereo" : format.channelCount + " ch");
            if (format.sampleRate > 0) parts.add(format.sampleRate / 1000f + " kHz");
            if (!TextUtils.isEmpty(format.language) && !"und".equalsIgnoreCase(format.language)) parts.add(format.language.toUpperCase(Locale.US));
            if (!TextUtils.isEmpty(format.label)) parts.add(format.label);
            if (parts.isEmpty()) return "Unknown";
            StringBuilder out = new StringBuilder();
            for (String part : parts) {
                if (out.length() > 0) out.append(" • ");
                out.append(part);
            }
            return out.toString();
        }

        private String buildStreamType(String url) {
            String lower = url == null ? "" : url.toLowerCase(Locale.US);
            if (lower.contains(".m3u8")) return "HLS";
            if (lower.contains(".mpd")) return "DASH";
            if (lower.contains(".ts")) return "MPEG-TS";
            if (lower.contains(".mp4")) return "MP4";
            if (lower.contains(".mkv")) return "MKV";
            if (lower.contains(".avi")) return "AVI";
            return "Auto";
        }

        private void drawBottom(Canvas canvas, float w, float h) {
            boolean live = mediaType == TYPE_LIVE;
            long currentMs = player == null ? 0 : Math.max(0, player.getCurrentPosition());
            long duration = player == null ? 0 : Math.max(0, player.getDuration());
            long remaining;
            float progress;

            if (live) {
                long now = System.currentTimeMillis();
                if (epgStartMs > 0L && epgEndMs > epgStartMs) {
                    progress = Math.max(0f, Math.min(1f, (float) (now - epgStartMs) / (epgEndMs - epgStartMs)));
                    remaining = Math.max(0L, epgEndMs - now);
                } else {
                    progress = 1f;
                    remaining = 0L;
                }
            } else {
                if (duration <= 0L) duration = resumePositionMs > 0 ? resumePositionMs : 1L;
                progress = Math.max(0f, Math.min(1f, currentMs / (float) duration));
                remaining = duration > currentMs ? duration - currentMs : 0L;
            }

            float barLeft = live ? 260 : 285;
            float barWidth = w - (live ? 520 : 570);
            float barY = h - 105;
            boolean progressFocused = !live && focusZone == FOCUS_BOTTOM;

            if (!live) {
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                paint.setTextSize(28f);
                paint.setColor(Color.WHITE);
                canvas.drawText(formatTime(currentMs), 185, barY + 10, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(formatTime(remaining), w - 185, barY + 10, paint);
            } else {
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                paint.setTextSize(26f);
                paint.setColor(Color.WHITE);
                String startText = epgStartMs > 0L ? formatClockTime(epgStartMs) : "Live";
                canvas.drawText(startText, 120, barY + 10, paint);
                paint.setTextAlign(Paint.Align.RIGHT);
                String endText = epgEndMs > 0L ? formatClockTime(epgEndMs) : "Live";
                canvas.drawText(endText, w - 120, barY + 10, paint);
            }

            bounds.set(barLeft, barY - 2, barLeft + barWidth, barY + 6);
            paint.setColor(Color.argb(150, 255, 255, 255));
            canvas.drawRoundRect(bounds, 4, 4, paint);
            bounds.set(barLeft, barY - 2, barLeft + barWidth * progress, barY + 6);
            paint.setColor(focusColor);
            canvas.drawRoundRect(bounds, 4, 4, paint);
            float dotX = barLeft + barWidth * progress;
            paint.setColor(Color.WHITE);
            canvas.drawCircle(dotX, barY + 2, progressFocused ? 9 : 5, paint);

            if (progressFocused) {
                paint.setColor(focusColor);
                bounds.set(barLeft, barY + 17, barLeft + barWidth, barY + 22);
                canvas.drawRoundRect(bounds, 3, 3, paint);
            }

            paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(Color.WHITE);
            paint.setTextSize(30f);
            SimpleDateFormat clock = new SimpleDateFormat("h:mm a", Locale.US);
            canvas.drawText(clock.format(new Date()), w * 0.5f, barY - 35, paint);

            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(28f);
            paint.setTextAlign(Paint.Align.LEFT);
            String finishText = live ? (remaining > 0 ? "Ends at:  " + formatClockTime(epgEndMs) : "Live") : finishTime(remaining);
            canvas.drawText(finishText, 120, h - 34, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            String rightText = live ? "UP/DOWN: Channel Zap" : "Duration: " + formatTime(duration);
            canvas.drawText(rightText, w - 120, h - 34, paint);
        }

        private void drawStatus(Canvas canvas, float w, float h) {
            if (TextUtils.isEmpty(statusText) || SystemClock.uptimeMillis() > statusUntil) return;
            float boxW = 460;
            float boxH = 53;
            bounds.set(w * 0.5f - boxW * 0.5f, h - 175, w * 0.5f + boxW * 0.5f, h - 175 + boxH);
            paint.setColor(Color.argb(190, 0, 0, 0));
            canvas.drawRoundRect(bounds, 18, 18, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(Color.argb(150, Color.red(focusColor), Color.green(focusColor), Color.blue(focusColor)));
            canvas.drawRoundRect(bounds, 18, 18, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            paint.setTextSize(22f);
            paint.setColor(Color.WHITE);
            canvas.drawText(statusText, w * 0.5f, h - 141, paint);
        }

        private void drawSingleLine(Canvas canvas, String value, float x, float y, float maxWidth, Paint p) {
            String s = value == null ? "" : value;
            if (p.measureText(s) <= maxWidth) {
                canvas.drawText(s, x, y, p);
                return;
            }
            while (s.length() > 2 && p.measureText(s + "…") > maxWidth) {
                s = s.substring(0, s.length() - 1);
            }
            canvas.drawText(s + "…", x, y, p);
        }

        private void drawWrapped(Canvas canvas, String value, float x, float y, float maxWidth, int maxLines, float lineGap, Paint p) {
            if (TextUtils.isEmpty(value)) return;
            String[] words = value.replace('\n', ' ').split("\\s+");
            String line = "";
            int lines = 0;
            for (String word : words) {
                String test = line.length() == 0 ? word : line + " " + word;
                if (p.measureText(test) > maxWidth && line.length() > 0) {
                    canvas.drawText(line, x, y + lines * lineGap, p);
                    lines++;
                    if (lines >= maxLines) return;
                    line = word;
                } else {
                    line = test;
                }
            }
            if (lines < maxLines && line.length() > 0) canvas.drawText(line, x, y + lines * lineGap, p);
        }

        private void loadBitmapAsync(final String spec, final int kind) {
            if (TextUtils.isEmpty(spec)) return;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection conn = null;
                    Bitmap bmp = null;
                    try {
                        conn = (HttpURLConnection) (new URL(spec)).openConnection();
                        conn.setConnectTimeout(9000);
                        conn.setReadTimeout(9000);
                        InputStream in = new BufferedInputStream(conn.getInputStream());
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception ignored) {
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                    final Bitmap result = bmp;
                    if (result != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Artwork that was replaced while it downloaded, as on a quick zap, is dropped.
                                if (!spec.equals(kind == 0 ? poster : kind == 1 ? clearLogo : channelLogo)) return;
                                if (kind == 0) posterBitmap = result;
                                else if (kind == 1) clearLogoBitmap = result;
                                else channelLogoBitmap = result;
                                invalidate();
                            }
                        });
                    }
                }
            }).start();
        }

        private String firstNonEmpty(String a, String b, String c) {
            return !TextUtils.isEmpty(a) && !"und".equalsIgnoreCase(a) ? a : (!TextUtils.isEmpty(b) && !"und".equalsIgnoreCase(b) ? b : c);
        }

        private class AudioChoice {
            final Tracks.Group group;
            final int trackIndex;
            final String label;

            AudioChoice(Tracks.Group group, int trackIndex, String label) {
                this.group = group;
                this.trackIndex = trackIndex;
                this.label = label;
            }
        }
    }
}
