/*
 * Implements the whole UI as one custom view. It keeps the navigation state for three screens and
 * for the pages of the main screen, paints them through FlexTVModernView helpers, and turns
 * remote-control keys into state changes. onKeyDown dispatches each key by screen, then calls
 * focusChanged and invalidate, so detail and guide loads and the delayed preview follow every
 * move. Sign-in runs on a worker thread. On success it creates the XtreamSession and
 * DataRepository and loads the catalog, after which rebuildLists derives every shelf from the
 * catalog and the flextv and flextv_resume preferences. Playback and the preview window are handed
 * to the MainActivity host.
 */
package com.prirotec.my.flextv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The main screen: the login form, the profile chooser and every page, drawn on one canvas in the
 * 1920x1080 design space and driven by the remote's keys.
 */
public class FlexTvCanvasView extends View {
    /**
     * All drawing coordinates are in this design space; onDraw scales it uniformly to the view and
     * centres it.
     */
    private static final float DW = 1920f;
    private static final float DH = 1080f;

    private static final int SCREEN_LOGIN = 0;
    private static final int SCREEN_PROFILES = 1;
    private static final int SCREEN_MAIN = 2;

    /** Pages 0-5 are the top bar's indexes; Settings is reached from the profile menu. */
    private static final int PAGE_SEARCH = 0;
    private static final int PAGE_HOME = 1;
    private static final int PAGE_MOVIES = 2;
    private static final int PAGE_SERIES = 3;
    private static final int PAGE_LIVE = 4;
    private static final int PAGE_FAVORITES = 5;
    /**
     * Has no tab of its own: onTopBarKey caps topIndex at PAGE_FAVORITES, and focusTopBar uses -1,
     * the profile button, for this page.
     */
    private static final int PAGE_SETTINGS = 6;

    /**
     * The loginFocus value of the Sign in button, just after the three field indexes 0-2. The
     * password is field 2.
     */
    private static final int FIELD_BUTTON = 3;
    private static final String[] FIELD_LABELS = {"Server", "Username", "Password"};

    /** The player's six colours, in readFocusColor's order. */
    private static final int[] FOCUS_COLORS = {
            Color.rgb(229, 9, 20), Color.rgb(0, 150, 255), Color.rgb(0, 190, 100),
            Color.rgb(255, 190, 35), Color.rgb(180, 95, 255), Color.rgb(255, 86, 160)};
    /**
     * Index-aligned with FOCUS_COLORS, so the stored index names its colour.
     */
    private static final String[] FOCUS_COLOR_NAMES = {"Red", "Blue", "Green", "Amber", "Purple", "Pink"};

    /**
     * Focus must rest on an item this long before its preview starts.
     */
    private static final long PREVIEW_DELAY_MS = 1000L;
    /**
     * The number of visible rows in each Live column; firstVisible scrolls the columns by these.
     */
    private static final int LIVE_CATEGORY_ROWS = 12;
    private static final int LIVE_CHANNEL_ROWS = 9;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    /**
     * One scratch rectangle reused by every draw call and the helpers it is passed to, so its
     * value holds only right after it is set.
     */
    private final RectF tmp = new RectF();
    private final Rect imageSrc = new Rect();
    private final ImageLoader imageLoader;
    private final ProfileStore profileStore;
    private final SharedPreferences prefs;
    /**
     * Playback progress written by the player, under the keys rebuildLists describes.
     */
    private final SharedPreferences resumePrefs;

    /**
     * Starts on the profile chooser when profiles exist, else on the login form.
     */
    private int screen;
    private ArrayList<ProfileStore.Profile> profiles;
    /**
     * The index on the chooser; profiles.size() is the Add profile tile.
     */
    private int profileIndex = 0;
    private ProfileStore.Profile currentProfile;
    /** The profile whose login the form edits; null for the first login or a new profile. */
    private ProfileStore.Profile formProfile;
    /**
     * True while the form creates a new profile rather than editing one or doing the first login.
     */
    private boolean addingProfile = false;
    private final String[] fields = {"", "", ""};
    private int loginFocus = 0;
    private String message = "";
    /**
     * While true, keys on the login and profile screens are swallowed and no field accepts typing.
     */
    private boolean signingIn = false;

    private XtreamSession session;
    private DataRepository repository;
    private int page = PAGE_HOME;
    /**
     * When true, keys go to the top bar, and topIndex (-1 for the profile button, 0-5 for pages)
     * is the entry in focus.
     */
    private boolean topFocused = false;
    private int topIndex = PAGE_HOME;
    private boolean profileMenu = false;
    private int profileChoice = 0;
    private int accentColor = FOCUS_COLORS[0];
    /**
     * Set by the host once the preview's video is showing, and passed to the draw helpers.
     */
    private boolean previewReady = false;

    /**
     * The highest-rated movies, at most 20. They fill Home row 0 and Movies row 0.
     */
    private final ArrayList<MediaItem> topPicks = new ArrayList<MediaItem>();
    /**
     * The highest-rated series, at most 20. They fill Home row 1 and Series row 0.
     */
    private final ArrayList<MediaItem> popularSeries = new ArrayList<MediaItem>();
    /**
     * Live channels the player recorded as watched, newest first, skipping ids no longer in the
     * catalog.
     */
    private final ArrayList<MediaItem> recentLive = new ArrayList<MediaItem>();
    private final ArrayList<MediaItem> movieContinue = new ArrayList<MediaItem>();
    private final ArrayList<MediaItem> movieRecent = new ArrayList<MediaItem>();
    private final ArrayList<MediaItem> seriesContinue = new ArrayList<MediaItem>();
    private final ArrayList<MediaItem> seriesRecent = new ArrayList<MediaItem>();
    private final ArrayList<MediaItem> favoriteLive = new ArrayList<MediaItem>();
    private final ArrayList<MediaItem> favoriteMovies = new ArrayList<MediaItem>();
    private final ArrayList<MediaItem> favoriteSeries = new ArrayList<MediaItem>();
    private final ArrayList<MediaItem> searchLive = new ArrayList<MediaItem>();
    private final ArrayList<MediaItem> searchMovies = new ArrayList<MediaItem>();
    private final ArrayList<MediaItem> searchSeries = new ArrayList<MediaItem>();
    /**
     * Items of the category chosen on a pill; empty until ENTER is pressed on a pill.
     */
    private final ArrayList<MediaItem> categoryItems = new ArrayList<MediaItem>();
    /**
     * Channels of the selected live category, in catalog order.
     */
    private final ArrayList<MediaItem> liveChannels = new ArrayList<MediaItem>();

    /** Home, Favorites and Search: the focused row (0-2) and each row's focused index. */
    private int shelfRow = 0;
    /**
     * One index per row, so moving up and down returns to the same card.
     */
    private final int[] shelfIndex = new int[3];
    /** Movies and Series: rows as drawMediaScreen counts them. */
    private int mediaRow = 0;
    /**
     * Five slots cover rows 0 up to categoryShelfRow, which is 4 at most.
     */
    private final int[] mediaIndex = new int[5];
    private int categoryIndex = 0;
    /**
     * Empty while no category shelf is shown.
     */
    private String categoryId = "";
    /** Live: column 0 the categories, 1 the channels. */
    private int liveColumn = 0;
    private int liveCategoryIndex = 0;
    private int liveChannelIndex = 0;
    private String query = "";
    /**
     * On Search, true while the text bar has focus rather than a result row.
     */
    private boolean searchBarFocused = true;
    private int settingsIndex = 0;

    /** A series whose ENTER waits for its episodes. */
    private MediaItem pendingSeries;
    /**
     * The URL and window of the preview that is scheduled or playing, or "" for none.
     * updatePreview compares against it so the same preview is not restarted.
     */
    private String previewKey = "";
    private String previewUrl = "";
    private boolean previewLive = false;
    /**
     * The window passed to setPreviewWindow, copied from FlexTVModernView's feature constants.
     */
    private final float[] previewRect = new float[4];

    private final Runnable previewRunnable = new Runnable() {
        @Override public void run() {
            MainActivity host = host();
            // Returns without playing when the view is not hosted by MainActivity or the preview
            // was cleared in the meantime.
            if (host == null || TextUtils.isEmpty(previewUrl)) return;
            host.setPreviewWindow(previewRect[0], previewRect[1], previewRect[2], previewRect[3]);
            host.startPreviewStream(previewUrl, previewLive);
        }
    };

    /** Runs after details or a guide arrive: redraws, and plays a series that was waiting. */
    private final Runnable dataArrived = new Runnable() {
        @Override public void run() {
            // Starts a series whose ENTER was waiting once its details have loaded. After a failed
            // load it stays pending, and the next arrival for any item checks it again.
            if (pendingSeries != null && pendingSeries.detailsLoaded) {
                MediaItem series = pendingSeries;
                // Cleared before playSeries so the series starts exactly once.
                pendingSeries = null;
                playSeries(series);
            }
            invalidate();
        }
    };

    public FlexTvCanvasView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        imageLoader = new ImageLoader(this);
        profileStore = new ProfileStore(context);
        prefs = context.getSharedPreferences("flextv", Context.MODE_PRIVATE);
        resumePrefs = context.getSharedPreferences("flextv_resume", Context.MODE_PRIVATE);
        // The accent and profiles are read before the first draw, so the first screen is chosen
        // correctly.
        readAccentColor();
        profiles = profileStore.loadProfiles();
        screen = profiles.isEmpty() ? SCREEN_LOGIN : SCREEN_PROFILES;
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Takes focus so remote keys reach onKeyDown.
        requestFocus();
    }

    /** Re-reads what the player writes: focus colour, favourites, watched channels, positions. */
    public void onHostResume() {
        readAccentColor();
        rebuildLists();
        // Re-runs the focus side effects, which schedules again the preview that onHostPause
        // dropped.
        focusChanged();
        invalidate();
    }

    public void onHostPause() {
        // The host tears its preview down on pause; a resume asks for it again.
        handler.removeCallbacks(previewRunnable);
        // Clearing the key makes the next updatePreview treat the focused item as new.
        previewKey = "";
    }

    public void onPreviewVideoReady(boolean ready) {
        previewReady = ready;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        // A uniform fit. A 1280x720 view gives scale 2/3 with no bars; a 1920x1200 view gives 1.0
        // with 60-unit bars above and below.
        float scale = Math.min(getWidth() / DW, getHeight() / DH);
        canvas.save();
        canvas.translate((getWidth() - DW * scale) * 0.5f, (getHeight() - DH * scale) * 0.5f);
        canvas.scale(scale, scale);
        // One timestamp per frame, so the caret blink and animations agree.
        long now = System.currentTimeMillis();
        tmp.set(0f, 0f, DW, DH);
        FlexTVModernView.drawModernBackground(canvas, paint, tmp);
        if (screen == SCREEN_LOGIN) drawLogin(canvas, now);
        else if (screen == SCREEN_PROFILES) drawProfiles(canvas, now);
        else drawMain(canvas, now);
        canvas.restore();
        // Keeps the caret blinking while a text field has focus.
        if (isTyping()) postInvalidateDelayed(450L);
    }

    private void drawLogin(Canvas canvas, long now) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(48f);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(addingProfile ? "Add profile" : "Sign in", DW * 0.5f, 240f, textPaint);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(24f);
        textPaint.setColor(Color.argb(170, 255, 255, 255));
        canvas.drawText("Your portal's address and your account", DW * 0.5f, 286f, textPaint);
        for (int i = 0; i < FIELD_LABELS.length; i++) {
            // Fields are 120 units apart from y=350, with each label drawn just above its box.
            float y = 350f + i * 120f;
            boolean focused = loginFocus == i;
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(22f);
            textPaint.setColor(Color.argb(210, 255, 255, 255));
            canvas.drawText(FIELD_LABELS[i], 660f, y - 12f, textPaint);
            tmp.set(660f, y, 1260f, y + 74f);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(focused ? Color.argb(245, 34, 34, 42) : Color.argb(200, 18, 18, 24));
            canvas.drawRoundRect(tmp, 16f, 16f, paint);
            if (focused) FlexTVModernView.glow(canvas, paint, tmp, accentColor, 3f, 12f);
            // The password field shows one bullet per character through mask.
            String value = i == 2 ? mask(fields[i]) : fields[i];
            boolean empty = TextUtils.isEmpty(value);
            // The caret shows in alternate 450 ms slots, matching the redraw delay onDraw requests
            // while typing.
            if (focused && (now / 450L) % 2L == 0L) value = value + "|";
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(30f);
            // An empty field without focus shows its label as a dimmed placeholder.
            textPaint.setColor(empty && !focused ? Color.argb(120, 255, 255, 255) : Color.WHITE);
            FlexTVModernView.drawSingleLine(canvas, textPaint, empty && !focused ? FIELD_LABELS[i] : value,
                    684f, y + 48f, 552f);
        }
        tmp.set(660f, 710f, 1260f, 786f);
        boolean buttonFocused = loginFocus == FIELD_BUTTON;
        paint.setColor(buttonFocused ? Color.WHITE : Color.argb(70, 255, 255, 255));
        canvas.drawRoundRect(tmp, 18f, 18f, paint);
        if (buttonFocused) FlexTVModernView.glow(canvas, paint, tmp, accentColor, 3f, 12f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(28f);
        textPaint.setColor(buttonFocused ? Color.rgb(16, 16, 20) : Color.WHITE);
        canvas.drawText(signingIn ? "Signing in…" : "Sign in", tmp.centerX(), tmp.centerY() + 10f, textPaint);
        drawMessage(canvas, 850f);
    }

    private void drawProfiles(Canvas canvas, long now) {
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(52f);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("Who's watching?", DW * 0.5f, 300f, textPaint);
        // One extra tile for Add profile.
        int count = profiles.size() + 1;
        float size = 200f;
        float gap = 60f;
        // Centres the row of tiles. For example, 2 profiles give 3 tiles, 3*200+2*60 = 720 wide,
        // starting at x=600.
        float x = (DW - (count * size + (count - 1) * gap)) * 0.5f;
        for (int i = 0; i < count; i++, x += size + gap) {
            boolean focused = i == profileIndex;
            tmp.set(x, 400f, x + size, 400f + size);
            String name;
            if (i < profiles.size()) {
                ProfileStore.Profile p = profiles.get(i);
                FlexTVModernView.drawMiniProfileFace(canvas, paint, textPaint, tmp.centerX(), tmp.centerY(), size,
                        p.color, p.face, focused, now);
                name = p.name;
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(focused ? 120 : 60, 255, 255, 255));
                canvas.drawRoundRect(tmp, 36f, 36f, paint);
                textPaint.setTextAlign(Paint.Align.CENTER);
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                textPaint.setTextSize(110f);
                textPaint.setColor(Color.WHITE);
                canvas.drawText("+", tmp.centerX(), tmp.centerY() + 38f, textPaint);
                name = "Add profile";
            }
            // Resets tmp to the tile before the glow uses it, since the face helper was given the
            // shared rectangle.
            tmp.set(x, 400f, x + size, 400f + size);
            if (focused) FlexTVModernView.glow(canvas, paint, tmp, accentColor, 4f, 14f);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(focused ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            textPaint.setTextSize(28f);
            textPaint.setColor(focused ? Color.WHITE : Color.argb(170, 255, 255, 255));
            FlexTVModernView.drawSingleLine(canvas, textPaint, name, x - 20f, 660f, size + 40f, Paint.Align.CENTER);
        }
        drawMessage(canvas, 760f);
    }

    private void drawMessage(Canvas canvas, float y) {
        // Hidden when there is no message and no sign-in in progress. During sign-in the progress
        // text replaces any message.
        if (TextUtils.isEmpty(message) && !signingIn) return;
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setTextSize(26f);
        textPaint.setColor(signingIn ? Color.argb(200, 255, 255, 255) : Color.rgb(255, 120, 110));
        canvas.drawText(signingIn ? "Signing in…" : message, DW * 0.5f, y, textPaint);
    }

    private void drawMain(Canvas canvas, long now) {
        Context context = getContext();
        // Falls back to the session's username when signed in without a stored profile.
        String profileName = currentProfile != null ? currentProfile.name : session != null ? session.username : "";
        int profileColor = currentProfile != null ? currentProfile.color : accentColor;
        int face = currentProfile != null ? currentProfile.face : 0;
        String accountName = session != null ? session.customerName : "";
        // The top bar highlights the entry in focus while it has focus, else the current page.
        int topIdx = topFocused ? topIndex : page;
        if (page == PAGE_HOME) {
            FlexTVModernView.draw(context, canvas, now, paint, textPaint, tmp, imageSrc, imageLoader, focusedItem(),
                    topPicks, popularSeries, recentLive, shelfRow, shelfIndex[shelfRow], topFocused, topIdx, profileMenu,
                    profileChoice, profileName, accountName, profileColor, face, accentColor, true, previewReady);
        } else if (page == PAGE_FAVORITES) {
            FlexTVModernView.drawFavoritesScreen(context, canvas, now, paint, textPaint, tmp, imageSrc, imageLoader,
                    focusedItem(), favoriteLive, favoriteMovies, favoriteSeries, shelfRow, shelfIndex[shelfRow], topFocused,
                    topIdx, profileMenu, profileChoice, profileName, accountName, profileColor, face, accentColor, true,
                    previewReady);
        } else if (page == PAGE_SEARCH) {
            FlexTVModernView.drawModernSearch(context, canvas, now, paint, textPaint, tmp, imageSrc, imageLoader, query,
                    searchBarFocused && !topFocused, searchLive, searchMovies, searchSeries, shelfRow, shelfIndex[shelfRow],
                    topFocused, topIdx, profileMenu, profileChoice, profileName, accountName, profileColor, face, accentColor);
        } else if (isMediaPage()) {
            boolean movies = page == PAGE_MOVIES;
            FlexTVModernView.drawMediaScreen(context, canvas, now, paint, textPaint, tmp, imageSrc, imageLoader,
                    movies ? "Movies" : "Series", focusedItem(), movies ? topPicks : popularSeries,
                    movies ? movieContinue : seriesContinue, movies ? movieRecent : seriesRecent, "Recently Added",
                    mediaRow, mediaIndex[mediaRow], topFocused, topIdx, profileMenu, profileChoice, profileName,
                    accountName, profileColor, face, accentColor, true, previewReady, mediaCategories(), categoryIndex,
                    categoryId, categoryItems, false, false, false);
        } else if (page == PAGE_LIVE) {
            drawLive(canvas, now, profileName, accountName, profileColor, face, topIdx);
        } else {
            // Only PAGE_SETTINGS reaches this branch, since the branches above cover pages 0-5.
            int colorIndex = focusColorIndex();
            boolean active = session != null && session.isActiveEnough();
            String status = session == null || TextUtils.isEmpty(session.accountStatus) ? "Active" : session.accountStatus;
            FlexTVModernView.drawModernSettings(context, canvas, now, paint, textPaint, tmp, imageSrc,
                    new String[]{"Focus color", "Account"},
                    new String[]{"OK changes the highlight colour of every page and of the player",
                            accountName + (session == null ? "" : "  •  " + session.apiBase)},
                    new String[]{FOCUS_COLOR_NAMES[colorIndex], status}, new int[]{3, active ? 1 : 2},
                    settingsIndex, topFocused, topIdx, profileMenu, profileChoice, profileName, accountName,
                    profileColor, face, accentColor);
        }
    }

    private void drawLive(Canvas canvas, long now, String profileName, String accountName, int profileColor,
                          int face, int topIdx) {
        MediaItem channel = focusedItem();
        FlexTVModernView.drawLiveHero(canvas, paint, textPaint, tmp, imageSrc, imageLoader, channel,
                !topFocused && liveColumn == 1, accentColor, previewReady);
        if (channel != null) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(22f);
            textPaint.setColor(Color.WHITE);
            // Times are shown only after a programme on now was found, which sets epgStartSeconds
            // above 0.
            String times = channel.epgStartSeconds > 0L ? "  •  " + clock(channel.epgStartSeconds * 1000L) + " - "
                    + clock(channel.epgEndSeconds * 1000L) : "";
            canvas.drawText("Live  •  " + channel.categoryName + times, 30f, 610f, textPaint);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(25f);
            textPaint.setColor(Color.argb(190, 255, 255, 255));
            FlexTVModernView.drawMultiline(canvas, textPaint, liveNowText(channel, true), 30f, 648f, 780f, 3, 33f);
            textPaint.setTextSize(22f);
            float y = 780f;
            for (MediaItem.EpgProgram p : channel.epgPrograms) {
                // Lists only programmes that have not started yet, 40 units apart from y=780.
                // Entries past y=1000 are skipped, leaving room for six lines.
                if (p.startMs <= now || y > 1000f) continue;
                textPaint.setColor(Color.argb(150, 255, 255, 255));
                canvas.drawText(clock(p.startMs), 30f, y, textPaint);
                textPaint.setColor(Color.argb(215, 255, 255, 255));
                FlexTVModernView.drawSingleLine(canvas, textPaint, p.title, 170f, y, 640f);
                y += 40f;
            }
        }

        // Categories and channels are read from the repository on every frame, so they update as
        // soon as the catalog arrives.
        List<DataRepository.LiveCategory> categories = repository == null ? null : repository.liveCategories;
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(24f);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("Categories", 846f, 118f, textPaint);
        if (categories == null || categories.isEmpty()) {
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setColor(Color.argb(190, 255, 255, 255));
            canvas.drawText("Loading channels…", 846f, 170f, textPaint);
        } else {
            // Example with 12 rows: focus on 15 of 30 categories gives first 4, so rows 4-15 are
            // shown.
            int first = firstVisible(liveCategoryIndex, categories.size(), LIVE_CATEGORY_ROWS);
            for (int i = first; i < Math.min(categories.size(), first + LIVE_CATEGORY_ROWS); i++) {
                float y = 132f + (i - first) * 74f;
                boolean focused = !topFocused && liveColumn == 0 && i == liveCategoryIndex;
                // Selected and focused differ: the selected category stays tinted while focus is
                // in the channel column.
                drawLiveRow(canvas, 846f, y, 1146f, y + 64f, focused, i == liveCategoryIndex);
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                textPaint.setTextSize(24f);
                textPaint.setColor(focused ? Color.rgb(16, 16, 20) : Color.WHITE);
                FlexTVModernView.drawSingleLine(canvas, textPaint, categories.get(i).name, 870f, y + 41f, 252f);
            }
        }

        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(24f);
        textPaint.setColor(Color.WHITE);
        canvas.drawText("Channels", 1170f, 118f, textPaint);
        int first = firstVisible(liveChannelIndex, liveChannels.size(), LIVE_CHANNEL_ROWS);
        for (int i = first; i < Math.min(liveChannels.size(), first + LIVE_CHANNEL_ROWS); i++) {
            MediaItem item = liveChannels.get(i);
            float y = 132f + (i - first) * 100f;
            boolean focused = !topFocused && liveColumn == 1 && i == liveChannelIndex;
            drawLiveRow(canvas, 1170f, y, 1890f, y + 90f, focused, i == liveChannelIndex);
            tmp.set(1184f, y + 10f, 1314f, y + 80f);
            paint.setColor(Color.argb(255, 28, 28, 36));
            canvas.drawRoundRect(tmp, 10f, 10f, paint);
            // The logo is drawn only when the loader returns a bitmap; otherwise the dark box
            // stays empty.
            Bitmap logo = imageLoader.get(item.image);
            if (logo != null) FlexTVModernView.drawBitmapInside(canvas, paint, imageSrc, logo, tmp, 0f);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(25f);
            textPaint.setColor(focused ? Color.rgb(16, 16, 20) : Color.WHITE);
            FlexTVModernView.drawSingleLine(canvas, textPaint, item.title, 1334f, y + 38f, 530f);
            textPaint.setTypeface(Typeface.DEFAULT);
            textPaint.setTextSize(21f);
            textPaint.setColor(focused ? Color.rgb(60, 60, 66) : Color.argb(185, 255, 255, 255));
            FlexTVModernView.drawSingleLine(canvas, textPaint, liveNowText(item, false), 1334f, y + 70f, 530f);
        }

        // Drawn last so the top bar and the dropdown sit above the columns.
        FlexTVModernView.drawTopBarOnly(getContext(), canvas, now, paint, textPaint, tmp, imageSrc, topFocused, topIdx,
                profileName, profileColor, face, accentColor);
        if (profileMenu) {
            FlexTVModernView.drawProfileDropdownOnly(canvas, paint, textPaint, tmp, profileName, accountName,
                    profileColor, face, profileChoice, accentColor);
        }
    }

    /** A rounded row: white with the accent's glow when focused, tinted when selected. */
    private void drawLiveRow(Canvas canvas, float left, float top, float right, float bottom,
                             boolean focused, boolean selected) {
        tmp.set(left, top, right, bottom);
        paint.setStyle(Paint.Style.FILL);
        if (focused) paint.setColor(Color.argb(246, 255, 255, 255));
        else if (selected) paint.setColor(Color.argb(150, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
        else paint.setColor(Color.argb(150, 22, 22, 28));
        canvas.drawRoundRect(tmp, 14f, 14f, paint);
        if (focused) FlexTVModernView.glow(canvas, paint, tmp, accentColor, 3f, 10f);
    }

    /**
     * What is on now, as the cards say it: the guide, "Loading guide…", then the category, or with
     * the description, "No EPG information available.".
     */
    private static String liveNowText(MediaItem item, boolean withDescription) {
        if (!TextUtils.isEmpty(item.epgTitle)) {
            return "Now: " + item.epgTitle + (withDescription && !TextUtils.isEmpty(item.epgDescription)
                    ? ". " + item.epgDescription : "");
        }
        if (item.epgRequested) return "Loading guide…";
        return withDescription ? "No EPG information available." : item.categoryName;
    }

    /** The first row shown so that the focused one stays in a window of the given size. */
    private static int firstVisible(int focused, int size, int rows) {
        // Keeps the focused row as the last visible one once it passes the window, and never
        // scrolls past the end. With 9 rows, focus 3 of 30 gives 0 and focus 20 gives 12; with
        // only 5 items the result is 0.
        return Math.max(0, Math.min(focused - rows + 1, size - rows));
    }

    private static String clock(long ms) {
        // A new formatter on each call, using the device's default time zone.
        return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(ms));
    }

    private static String mask(String value) {
        char[] dots = new char[value.length()];
        Arrays.fill(dots, '•');
        return new String(dots);
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        if (screen == SCREEN_LOGIN) handled = onLoginKey(keyCode, event);
        else if (screen == SCREEN_PROFILES) handled = onProfilesKey(keyCode);
        else handled = onMainKey(keyCode, event);
        // Keys no handler takes fall through to View's default handling.
        if (!handled) return super.onKeyDown(keyCode, event);
        // Every handled key re-runs the focus side effects and redraws.
        focusChanged();
        invalidate();
        return true;
    }

    private static boolean isEnter(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    private boolean onLoginKey(int keyCode, KeyEvent event) {
        // Keys are swallowed while the sign-in request runs.
        if (signingIn) return true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            loginFocus = Math.max(0, loginFocus - 1);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            loginFocus = Math.min(FIELD_BUTTON, loginFocus + 1);
        } else if (isEnter(keyCode)) {
            if (loginFocus == FIELD_BUTTON) submitLogin();
            else showKeyboard();
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            erase();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the first login BACK leaves the app; otherwise it returns to the chooser.
            if (profiles.isEmpty()) finishHost();
            else openProfiles();
        } else if (loginFocus == FIELD_BUTTON || !typeKey(event)) {
            return false;
        }
        return true;
    }

    private boolean onProfilesKey(int keyCode) {
        if (signingIn) return true;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            profileIndex = Math.max(0, profileIndex - 1);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // Capped at profiles.size(), the Add profile tile.
            profileIndex = Math.min(profiles.size(), profileIndex + 1);
        } else if (isEnter(keyCode)) {
            message = "";
            if (profileIndex >= profiles.size()) {
                addingProfile = true;
                // An empty form with no profile to edit.
                openLogin(null, "", "", "", "");
            } else {
                ProfileStore.Profile p = profiles.get(profileIndex);
                // Signs in straight from the stored credentials; on failure the login form opens
                // filled with them.
                signIn(XtreamSession.ensureHttpBase(p.server), p.username, p.password, p);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishHost();
        } else {
            return false;
        }
        return true;
    }

    private boolean onMainKey(int keyCode, KeyEvent event) {
        // MENU toggles the profile menu from anywhere on the main screen, always starting at its
        // first choice.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            profileMenu = !profileMenu;
            profileChoice = 0;
            return true;
        }
        if (profileMenu) return onProfileMenuKey(keyCode);
        if (topFocused) return onTopBarKey(keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // BACK on the category shelf returns to the pills; anywhere else it moves focus to the
            // top bar.
            if (isMediaPage() && mediaRow == categoryShelfRow()) {
                mediaRow = pillsRow();
            } else {
                focusTopBar();
            }
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            play(focusedItem());
            return true;
        }
        if (page == PAGE_LIVE) return onLiveKey(keyCode);
        if (isMediaPage()) return onMediaKey(keyCode);
        if (page == PAGE_SETTINGS) return onSettingsKey(keyCode);
        // The search bar takes typing keys; its result rows use the shelf handler below.
        if (page == PAGE_SEARCH && searchBarFocused) return onSearchBarKey(keyCode, event);
        return onShelfKey(keyCode);
    }

    private boolean onProfileMenuKey(int keyCode) {
        // Three choices: 0 profiles, 1 settings, 2 exit.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) profileChoice = Math.max(0, profileChoice - 1);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) profileChoice = Math.min(2, profileChoice + 1);
        else if (keyCode == KeyEvent.KEYCODE_BACK) profileMenu = false;
        else if (isEnter(keyCode)) {
            profileMenu = false;
            if (profileChoice == 0) openProfiles();
            else if (profileChoice == 1) openPage(PAGE_SETTINGS);
            else finishHost();
        } else return false;
        return true;
    }

    private boolean onTopBarKey(int keyCode) {
        // -1 is the profile button left of the pages, and PAGE_FAVORITES is the last tab.
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) topIndex = Math.max(-1, topIndex - 1);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) topIndex = Math.min(PAGE_FAVORITES, topIndex + 1);
        else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) topFocused = false;
        else if (isEnter(keyCode)) {
            if (topIndex < 0) {
                profileMenu = true;
                profileChoice = 0;
            } else {
                openPage(topIndex);
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (page == PAGE_HOME) finishHost();
            else openPage(PAGE_HOME);
        } else return keyCode == KeyEvent.KEYCODE_DPAD_UP;
        return true;
    }

    /** Home, Favorites and the Search result rows: three rows of cards. */
    private boolean onShelfKey(int keyCode) {
        List<MediaItem> row = shelfList(shelfRow);
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            shelfIndex[shelfRow] = Math.max(0, shelfIndex[shelfRow] - 1);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            // The outer max keeps the index at 0 for an empty row, where size()-1 is -1.
            shelfIndex[shelfRow] = Math.max(0, Math.min(row.size() - 1, shelfIndex[shelfRow] + 1));
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (shelfRow > 0) shelfRow--;
            else if (page == PAGE_SEARCH) searchBarFocused = true;
            else focusTopBar();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Empty rows can take focus; focusedItem then returns null and ENTER does nothing.
            shelfRow = Math.min(2, shelfRow + 1);
        } else if (isEnter(keyCode)) {
            play(focusedItem());
        } else {
            return false;
        }
        return true;
    }

    private boolean onSearchBarKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            focusTopBar();
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // Moves to the first result row that has matches; with no matches, focus stays on the
            // bar.
            for (int r = 0; r < 3; r++) {
                if (shelfList(r).isEmpty()) continue;
                shelfRow = r;
                searchBarFocused = false;
                break;
            }
        } else if (isEnter(keyCode)) {
            showKeyboard();
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            erase();
        } else if (!typeKey(event)) {
            // Side arrows are consumed so they do not move focus out of the bar.
            return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        return true;
    }

    /**
     * Movies and Series. Rows: 0 Your Next Watch, then Continue Watching when it has items, then
     * Recently Added, the category pills, and the shelf of the category chosen on a pill.
     */
    private boolean onMediaKey(int keyCode) {
        // Row numbers shift with Continue Watching: the pills are row 3 with it and row 2 without,
        // and the category shelf follows them.
        int pills = pillsRow();
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            int step = keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
            if (mediaRow == pills) {
                // With no categories the clamp gives 0.
                categoryIndex = Math.max(0, Math.min(mediaCategories().size() - 1, categoryIndex + step));
            } else {
                mediaIndex[mediaRow] = Math.max(0, Math.min(mediaList(mediaRow).size() - 1, mediaIndex[mediaRow] + step));
            }
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            // UP from the category shelf jumps to the pills.
            if (mediaRow == 0) focusTopBar();
            else if (mediaRow == categoryShelfRow()) mediaRow = pills;
            else mediaRow--;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // DOWN stops at the pills and reaches them only when categories exist; the category
            // shelf is entered only by ENTER on a pill.
            if (mediaRow < pills - 1 || (mediaRow == pills - 1 && !mediaCategories().isEmpty())) mediaRow++;
        } else if (isEnter(keyCode)) {
            if (mediaRow != pills) {
                play(focusedItem());
            } else if (!mediaCategories().isEmpty()) {
                // ENTER on a pill builds the category shelf in catalog order and focuses its first
                // card.
                categoryId = mediaCategories().get(categoryIndex).id;
                categoryItems.clear();
                // repository is non-null here because mediaCategories returned a non-empty list.
                for (MediaItem item : page == PAGE_MOVIES ? repository.movies : repository.series) {
                    if (categoryId.equals(item.categoryId)) categoryItems.add(item);
                }
                mediaRow = categoryShelfRow();
                mediaIndex[mediaRow] = 0;
            }
        } else {
            return false;
        }
        return true;
    }

    private boolean onLiveKey(int keyCode) {
        List<DataRepository.LiveCategory> categories = repository == null
                ? new ArrayList<DataRepository.LiveCategory>() : repository.liveCategories;
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            // UP and DOWN move within the focused column. UP above the first row goes to the top
            // bar, and moves past the end are ignored.
            int next = (liveColumn == 0 ? liveCategoryIndex : liveChannelIndex)
                    + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
            if (next < 0) focusTopBar();
            else if (liveColumn == 0 && next < categories.size()) selectLiveCategory(next);
            else if (liveColumn == 1 && next < liveChannels.size()) liveChannelIndex = next;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            liveColumn = 0;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || (isEnter(keyCode) && liveColumn == 0)) {
            if (!liveChannels.isEmpty()) liveColumn = 1;
        } else if (isEnter(keyCode)) {
            play(focusedItem());
        } else {
            return false;
        }
        return true;
    }

    private boolean onSettingsKey(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (settingsIndex == 0) focusTopBar();
            else settingsIndex--;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            settingsIndex = Math.min(1, settingsIndex + 1);
        } else if (isEnter(keyCode)) {
            if (settingsIndex == 0) {
                // ENTER cycles the six colours and stores the index in the shared flextv
                // preference; Pink (5) wraps to Red (0).
                prefs.edit().putInt("setting_focus_color", (focusColorIndex() + 1) % FOCUS_COLORS.length).apply();
                readAccentColor();
            }
        } else {
            return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        return true;
    }

    private boolean isTyping() {
        // Typing works on a login field (not the button) when no sign-in runs, or in the search
        // bar when it has focus and no overlay covers it.
        if (screen == SCREEN_LOGIN) return loginFocus < FIELD_BUTTON && !signingIn;
        return screen == SCREEN_MAIN && page == PAGE_SEARCH && searchBarFocused && !topFocused && !profileMenu;
    }

    @Override public boolean onCheckIsTextEditor() {
        return isTyping();
    }

    @Override public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Without a typing target, no IME connection is offered.
        if (!isTyping()) return null;
        // The password field gets the password variation, and other text asks for no suggestions.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | (screen == SCREEN_LOGIN && loginFocus == 2
                ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new BaseInputConnection(this, false) {
            @Override public boolean commitText(CharSequence text, int newCursorPosition) {
                // Committed text goes through type, which drops line breaks.
                type(text.toString());
                return true;
            }

            @Override public boolean deleteSurroundingText(int beforeLength, int afterLength) {
                // Erases at least one character even when the IME reports 0.
                for (int i = 0; i < Math.max(1, beforeLength); i++) erase();
                return true;
            }

            @Override public boolean performEditorAction(int actionCode) {
                // The IME's Done action closes the keyboard; it does not submit the form.
                hideKeyboard();
                return true;
            }
        };
    }

    /** Types the key's character when it has a printable one. */
    private boolean typeKey(KeyEvent event) {
        int c = event.getUnicodeChar();
        // 0 means the key has no character, and control codes such as tab are ignored.
        if (c <= 0 || Character.isISOControl(c)) return false;
        type(String.valueOf((char) c));
        return true;
    }

    /** Typed text goes into the focused login field or the search bar; line breaks are dropped. */
    private void type(String text) {
        String clean = text.replace("\n", "").replace("\r", "");
        // Text arriving while nothing can take typing is dropped, for example from an IME still
        // open after focus moved.
        if (clean.isEmpty() || !isTyping()) return;
        if (screen == SCREEN_LOGIN) {
            fields[loginFocus] += clean;
        } else {
            query += clean;
            // The search re-runs on every character.
            runSearch();
        }
        invalidate();
    }

    private void erase() {
        if (!isTyping()) return;
        if (screen == SCREEN_LOGIN) {
            String value = fields[loginFocus];
            if (!value.isEmpty()) fields[loginFocus] = value.substring(0, value.length() - 1);
        } else if (!query.isEmpty()) {
            query = query.substring(0, query.length() - 1);
            runSearch();
        }
        invalidate();
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // restartInput makes the IME call onCreateInputConnection again, so it picks up the
            // current field's input type.
            imm.restartInput(this);
            imm.showSoftInput(this, 0);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    private void openLogin(ProfileStore.Profile profile, String server, String username, String password, String text) {
        screen = SCREEN_LOGIN;
        formProfile = profile;
        fields[0] = server;
        fields[1] = username;
        fields[2] = password;
        loginFocus = 0;
        // text is the message shown under the form, such as a sign-in error.
        message = text;
    }

    private void openProfiles() {
        stopPreview();
        profiles = profileStore.loadProfiles();
        // Clamped in case profiles were removed; profiles.size() still means the Add profile tile.
        profileIndex = Math.max(0, Math.min(profileIndex, profiles.size()));
        addingProfile = false;
        message = "";
        // Without profiles, the login form opens instead.
        screen = profiles.isEmpty() ? SCREEN_LOGIN : SCREEN_PROFILES;
    }

    private void submitLogin() {
        String username = fields[1].trim();
        // The password is not trimmed, so spaces in it are kept.
        String password = fields[2];
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            message = "Enter your username and password.";
            return;
        }
        // formProfile decides whether a successful sign-in updates a stored profile.
        signIn(XtreamSession.ensureHttpBase(fields[0]), username, password, formProfile);
    }

    private void signIn(final String server, final String username, final String password,
                        final ProfileStore.Profile profile) {
        // Set on the main thread before the request, so the key handlers ignore input until the
        // answer is applied.
        signingIn = true;
        message = "";
        new Thread(new Runnable() {
            @Override public void run() {
                final JSONObject root = DataRepository.requestLogin(server, username, password);
                handler.post(new Runnable() {
                    @Override public void run() {
                        signingIn = false;
                        // The answer is applied on the main thread, where all view state lives.
                        onLoginAnswer(root, server, username, password, profile);
                        focusChanged();
                        invalidate();
                    }
                });
            }
        }, "FlexTV-Login").start();
    }

    private void onLoginAnswer(JSONObject root, String server, String username, String password,
                               ProfileStore.Profile profile) {
        JSONObject user = root == null ? null : root.optJSONObject("user_info");
        XtreamSession signedIn = null;
        String error;
        // Checked in order: no answer, no user_info, auth 0, then an account that is not active
        // enough.
        if (root == null) error = "Could not reach the server. Check its address.";
        else if (user == null) error = "The server did not answer with an account.";
        else if (user.optInt("auth", 0) == 0) error = "Wrong username or password.";
        else {
            signedIn = XtreamSession.fromLoginJson(server, username, password, root);
            error = signedIn.isActiveEnough() ? null : "This account is " + signedIn.accountStatus + ".";
        }
        if (error != null) {
            // On failure the form reopens filled with what was tried, keeping the profile being
            // edited.
            openLogin(profile, server, username, password, error);
            return;
        }
        // A new profile is created when adding. An edited profile is updated. On a first login
        // with nothing stored, the credentials are imported and the first stored profile becomes
        // current.
        if (addingProfile) {
            profile = profileStore.createProfile(null, username, password, server);
            profileStore.saveProfile(profile);
        } else if (profile != null) {
            profile.server = server;
            profile.username = username;
            profile.password = password;
            profileStore.saveProfile(profile);
        } else if (profileStore.loadProfiles().isEmpty()) {
            profileStore.importLegacyIfNeeded(username, password, server);
            List<ProfileStore.Profile> stored = profileStore.loadProfiles();
            profile = stored.isEmpty() ? null : stored.get(0);
        }
        addingProfile = false;
        profiles = profileStore.loadProfiles();
        currentProfile = profile;
        session = signedIn;
        repository = new DataRepository(session);
        message = "";
        // The password is cleared from the form once signed in.
        fields[2] = "";
        screen = SCREEN_MAIN;
        // Builds the lists from the still-empty catalog now, and again when loadCatalog's callback
        // runs.
        rebuildLists();
        openPage(PAGE_HOME);
        repository.loadCatalog(new Runnable() {
            @Override public void run() {
                rebuildLists();
                // Re-applies the saved live focus once categories exist, since openPage ran before
                // they arrived.
                if (page == PAGE_LIVE) restoreLiveFocus();
                focusChanged();
                invalidate();
            }
        });
    }

    private void finishHost() {
        if (getContext() instanceof Activity) ((Activity) getContext()).finish();
    }

    private MainActivity host() {
        return getContext() instanceof MainActivity ? (MainActivity) getContext() : null;
    }

    /**
     * Every page switch resets every page's focus to its first row and item; Live then restores
     * the channel last played.
     */
    private void openPage(int newPage) {
        page = newPage;
        topFocused = false;
        topIndex = newPage;
        profileMenu = false;
        shelfRow = 0;
        Arrays.fill(shelfIndex, 0);
        mediaRow = 0;
        Arrays.fill(mediaIndex, 0);
        categoryIndex = 0;
        categoryId = "";
        categoryItems.clear();
        searchBarFocused = true;
        settingsIndex = 0;
        if (newPage == PAGE_LIVE) restoreLiveFocus();
    }

    private void focusTopBar() {
        topFocused = true;
        // Settings has no tab, so the top bar focuses the profile button (-1) instead.
        topIndex = page == PAGE_SETTINGS ? -1 : page;
    }

    private boolean isMediaPage() {
        return page == PAGE_MOVIES || page == PAGE_SERIES;
    }

    private List<MediaItem> continueList() {
        return page == PAGE_MOVIES ? movieContinue : seriesContinue;
    }

    private int pillsRow() {
        // Continue Watching takes row 1 when it has items, pushing the pills from row 2 to row 3.
        return continueList().isEmpty() ? 2 : 3;
    }

    private int categoryShelfRow() {
        return pillsRow() + 1;
    }

    private List<DataRepository.LiveCategory> mediaCategories() {
        // Returns an empty list before sign-in, so callers need no null check.
        if (repository == null) return new ArrayList<DataRepository.LiveCategory>();
        return page == PAGE_MOVIES ? repository.movieCategories : repository.seriesCategories;
    }

    private List<MediaItem> mediaList(int row) {
        boolean movies = page == PAGE_MOVIES;
        boolean hasContinue = !continueList().isEmpty();
        if (row == 0) return movies ? topPicks : popularSeries;
        if (row == 1 && hasContinue) return continueList();
        // Recently Added is the row just above the pills: row 1 without Continue Watching, row 2
        // with it.
        if (row == pillsRow() - 1) return movies ? movieRecent : seriesRecent;
        if (row == categoryShelfRow()) return categoryItems;
        // Rows without a list, such as the pills, give an empty list.
        return new ArrayList<MediaItem>();
    }

    private List<MediaItem> shelfList(int row) {
        if (page == PAGE_SEARCH) return row == 0 ? searchLive : row == 1 ? searchMovies : searchSeries;
        if (page == PAGE_FAVORITES) return row == 0 ? favoriteLive : row == 1 ? favoriteMovies : favoriteSeries;
        // Home rows are top movies, top series and recently watched channels.
        return row == 0 ? topPicks : row == 1 ? popularSeries : recentLive;
    }

    private MediaItem focusedItem() {
        if (screen != SCREEN_MAIN) return null;
        List<MediaItem> list;
        int index;
        if (page == PAGE_LIVE) {
            list = liveChannels;
            index = liveChannelIndex;
        } else if (isMediaPage()) {
            list = mediaList(mediaRow);
            index = mediaIndex[mediaRow];
        } else if (page == PAGE_SETTINGS || (page == PAGE_SEARCH && searchBarFocused)) {
            return null;
        } else {
            list = shelfList(shelfRow);
            index = shelfIndex[shelfRow];
        }
        // The index is clamped, so a list that shrank still yields its last item.
        return list.isEmpty() ? null : list.get(Math.max(0, Math.min(index, list.size() - 1)));
    }

    /** Rebuilds every derived list from the catalog and what the player has written. */
    private void rebuildLists() {
        // Nothing to build before sign-in.
        if (repository == null) return;
        sortInto(topPicks, repository.movies, true, 20);
        sortInto(popularSeries, repository.series, true, 20);
        // Limit 0 keeps the whole catalog, newest added first.
        sortInto(movieRecent, repository.movies, false, 0);
        sortInto(seriesRecent, repository.series, false, 0);

        recentLive.clear();
        // Channels no longer in the catalog are skipped.
        for (String id : newestFirst(prefs.getString("watched_live_ids", ""))) {
            MediaItem item = findById(repository.live, id);
            if (item != null) recentLive.add(item);
        }
        favoriteLive.clear();
        favoriteMovies.clear();
        favoriteSeries.clear();
        for (String key : newestFirst(prefs.getString("favorite_keys", ""))) {
            int colon = key.indexOf(':');
            // Keys are "<type>:<id>", and a key with nothing before the colon is skipped. Type 3
            // is live, 1 movie and 2 series, the same prefixes play hands to the player.
            if (colon <= 0) continue;
            String type = key.substring(0, colon);
            String id = key.substring(colon + 1);
            MediaItem item;
            if (type.equals("3") && (item = findById(repository.live, id)) != null) favoriteLive.add(item);
            else if (type.equals("1") && (item = findById(repository.movies, id)) != null) favoriteMovies.add(item);
            else if (type.equals("2") && (item = findById(repository.series, id)) != null) favoriteSeries.add(item);
        }

        // Continue Watching: saved positions that are not completed, the last updated first.
        // Movie keys are "movie:<id>", episode keys "series:<series id>:<episode id>".
        final HashMap<MediaItem, Long> updated = new HashMap<MediaItem, Long>();
        for (Map.Entry<String, ?> entry : resumePrefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (!key.endsWith(":position")) continue;
            String progressKey = key.substring(0, key.length() - ":position".length());
            // Completed entries and positions of 0 or less are not continued.
            if (resumePrefs.getBoolean(progressKey + ":completed", false) || resumePrefs.getLong(key, 0L) <= 0L) continue;
            // "series:7:31" gives three parts and series 7, so every episode of a series folds
            // into one entry.
            String[] parts = progressKey.split(":");
            MediaItem item = null;
            if (parts.length == 2 && parts[0].equals("movie")) item = findById(repository.movies, parts[1]);
            else if (parts.length == 3 && parts[0].equals("series")) item = findById(repository.series, parts[1]);
            if (item == null) continue;
            long time = resumePrefs.getLong(progressKey + ":updated", 0L);
            Long known = updated.get(item);
            // A series appears once, with the time of its most recently updated episode.
            if (known == null || time > known) updated.put(item, time);
        }
        movieContinue.clear();
        seriesContinue.clear();
        for (MediaItem item : updated.keySet()) {
            (item.type == MediaItem.TYPE_MOVIE ? movieContinue : seriesContinue).add(item);
        }
        Comparator<MediaItem> lastUpdated = new Comparator<MediaItem>() {
            @Override public int compare(MediaItem a, MediaItem b) {
                // Newest update first; every item in both lists has a time in updated.
                return Long.compare(updated.get(b), updated.get(a));
            }
        };
        Collections.sort(movieContinue, lastUpdated);
        Collections.sort(seriesContinue, lastUpdated);
        // Keeps mediaRow valid when Continue Watching appears or disappears; it may drop to the
        // pills, or to the category shelf when one is open.
        if (isMediaPage()) mediaRow = Math.min(mediaRow, categoryItems.isEmpty() ? pillsRow() : categoryShelfRow());

        // Refreshes the channel column from the new catalog without moving the category.
        if (page == PAGE_LIVE) selectLiveCategory(liveCategoryIndex);
        // Search results are recomputed against the new catalog.
        runSearch();
    }

    /** Highest rating first, or newest added first; limit 0 keeps all. */
    private static void sortInto(List<MediaItem> target, List<MediaItem> source, final boolean byRating, int limit) {
        ArrayList<MediaItem> sorted = new ArrayList<MediaItem>(source);
        Collections.sort(sorted, new Comparator<MediaItem>() {
            @Override public int compare(MediaItem a, MediaItem b) {
                // Unparseable ratings count as 0 and sort last; the sort is stable, so ties keep
                // catalog order.
                return byRating ? Double.compare(rating(b), rating(a)) : Long.compare(b.addedTimestamp, a.addedTimestamp);
            }
        });
        target.clear();
        target.addAll(limit > 0 && sorted.size() > limit ? sorted.subList(0, limit) : sorted);
    }

    private static double rating(MediaItem item) {
        try {
            return Double.parseDouble(item.rating);
        } catch (Exception e) {
            return 0d;
        }
    }

    /** A comma list kept newest last, read newest first. */
    private static List<String> newestFirst(String list) {
        ArrayList<String> out = new ArrayList<String>();
        for (String part : TextUtils.isEmpty(list) ? new String[0] : list.split(",")) {
            // Each entry is inserted at the front, so "a,b,c" gives c, b, a; blank entries are
            // skipped.
            if (!TextUtils.isEmpty(part.trim())) out.add(0, part.trim());
        }
        return out;
    }

    private static MediaItem findById(List<MediaItem> items, String id) {
        for (MediaItem item : items) {
            // A linear scan where the first match wins; rebuildLists calls it once per stored key.
            if (item.id.equals(id)) return item;
        }
        return null;
    }

    private void runSearch() {
        searchLive.clear();
        searchMovies.clear();
        searchSeries.clear();
        // A case-insensitive substring match on titles using the root locale; an empty query
        // leaves all three result rows empty.
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (repository == null || q.isEmpty()) return;
        addMatches(searchLive, repository.live, q);
        addMatches(searchMovies, repository.movies, q);
        addMatches(searchSeries, repository.series, q);
    }

    private static void addMatches(List<MediaItem> target, List<MediaItem> source, String q) {
        for (MediaItem item : source) {
            if (item.title.toLowerCase(Locale.ROOT).contains(q)) target.add(item);
        }
    }

    private void selectLiveCategory(int index) {
        List<DataRepository.LiveCategory> categories = repository == null
                ? new ArrayList<DataRepository.LiveCategory>() : repository.liveCategories;
        // Clamped to the category list; with no categories the index becomes 0 and the channels
        // stay empty.
        int clamped = Math.max(0, Math.min(index, categories.size() - 1));
        // Channel focus survives a refresh of the same category and restarts at 0 for a different
        // one.
        if (clamped != liveCategoryIndex) liveChannelIndex = 0;
        liveCategoryIndex = clamped;
        liveChannels.clear();
        if (!categories.isEmpty()) liveChannels.addAll(channelsOf(categories.get(clamped).id));
        // With no channels the index becomes 0, and focus returns to the category column.
        liveChannelIndex = Math.max(0, Math.min(liveChannelIndex, liveChannels.size() - 1));
        if (liveChannels.isEmpty()) liveColumn = 0;
    }

    /** Focuses the category and channel the player last played, when they still exist. */
    private void restoreLiveFocus() {
        // Defaults to the first category and column 0 when nothing saved matches.
        liveColumn = 0;
        liveCategoryIndex = 0;
        liveChannelIndex = 0;
        if (repository == null) return;
        String categoryIdSaved = prefs.getString("last_live_grid_category_id", "");
        String channelIdSaved = prefs.getString("last_live_grid_channel_id", "");
        for (int i = 0; i < repository.liveCategories.size(); i++) {
            // If ids repeat, the last match wins.
            if (repository.liveCategories.get(i).id.equals(categoryIdSaved)) liveCategoryIndex = i;
        }
        selectLiveCategory(liveCategoryIndex);
        for (int i = 0; i < liveChannels.size(); i++) {
            if (liveChannels.get(i).id.equals(channelIdSaved)) {
                liveChannelIndex = i;
                // A found channel moves focus into the channel column.
                liveColumn = 1;
            }
        }
    }

    private List<MediaItem> channelsOf(String category) {
        ArrayList<MediaItem> out = new ArrayList<MediaItem>();
        // Called with a repository in place: by selectLiveCategory when categories exist, and by
        // play after sign-in.
        for (MediaItem item : repository.live) {
            if (item.categoryId.equals(category)) out.add(item);
        }
        return out;
    }

    /** Loads what the focused and visible items need, then moves the preview. */
    private void focusChanged() {
        MediaItem focused = focusedItem();
        if (repository != null && focused != null) {
            // Each call is ignored while loading or once loaded. loadDetails skips live items and
            // loadEpg skips the others, so both can run on every focus move.
            repository.loadDetails(focused, dataArrived);
            repository.loadEpg(focused, dataArrived);
        }
        if (repository != null && screen == SCREEN_MAIN) {
            // Also requests guides for the live channels on screen, so their cards can show what
            // is on now.
            List<MediaItem> visible = page == PAGE_HOME ? recentLive : page == PAGE_FAVORITES ? favoriteLive
                    : page == PAGE_SEARCH ? searchLive : page == PAGE_LIVE ? liveChannels : null;
            // On Live this starts at the first visible channel row; elsewhere at the first item.
            // Up to 12 items are covered.
            int first = page == PAGE_LIVE ? firstVisible(liveChannelIndex, liveChannels.size(), LIVE_CHANNEL_ROWS) : 0;
            for (int i = first; visible != null && i < Math.min(visible.size(), first + 12); i++) {
                repository.loadEpg(visible.get(i), dataArrived);
            }
        }
        updatePreview();
    }

    /**
     * After focus rests on a movie or channel in a feature card (the Home and Favorites shelf,
     * Movies row 0, the Live hero), that card's window plays it; moving on stops it.
     */
    private void updatePreview() {
        MediaItem item = null;
        float[] rect = {FlexTVModernView.FEATURE_X, FlexTVModernView.FEATURE_Y,
                FlexTVModernView.FEATURE_W, FlexTVModernView.FEATURE_H};
        if (screen == SCREEN_MAIN && session != null) {
            if (page == PAGE_HOME || page == PAGE_FAVORITES || page == PAGE_LIVE) {
                item = focusedItem();
            } else if (isMediaPage() && mediaRow == 0) {
                item = focusedItem();
                rect = new float[]{FlexTVModernView.MEDIA_FEATURE_X, FlexTVModernView.MEDIA_FEATURE_Y,
                        FlexTVModernView.MEDIA_FEATURE_W, FlexTVModernView.MEDIA_FEATURE_H};
            }
        }
        // Series are not previewed; they play only through playSeries.
        boolean playable = item != null && (item.type == MediaItem.TYPE_MOVIE || item.type == MediaItem.TYPE_LIVE);
        String url = playable ? session.streamUrl(item) : "";
        // The key combines the URL and the window, so the same item in another card position
        // restarts the preview.
        String key = url.isEmpty() ? "" : url + "@" + rect[0] + "," + rect[1];
        // Unchanged focus keeps the current or scheduled preview running.
        if (key.equals(previewKey)) return;
        stopPreview();
        previewKey = key;
        previewUrl = url;
        previewLive = playable && item.type == MediaItem.TYPE_LIVE;
        System.arraycopy(rect, 0, previewRect, 0, 4);
        // The stream starts after the delay; moving focus first cancels it through stopPreview.
        if (!url.isEmpty()) handler.postDelayed(previewRunnable, PREVIEW_DELAY_MS);
    }

    private void stopPreview() {
        handler.removeCallbacks(previewRunnable);
        MainActivity host = host();
        // The host is told to stop only when a preview was scheduled or running.
        if (!previewKey.isEmpty() && host != null) {
            host.stopPreview();
            host.clearPreviewWindow();
        }
        previewKey = "";
    }

    private void play(MediaItem item) {
        MainActivity host = host();
        if (item == null || host == null || session == null) return;
        if (item.type == MediaItem.TYPE_SERIES) {
            playSeries(item);
        } else if (item.type == MediaItem.TYPE_LIVE) {
            // The player gets the channels to zap through: the open category's channels on Live,
            // else the channel's own category.
            String channels = liveChannelsJson(page == PAGE_LIVE ? liveChannels : channelsOf(item.categoryId));
            host.openStream(session.streamUrl(item), item.title, "", 0L, item.image, item.backdrop,
                    TextUtils.isEmpty(item.epgTitle) ? item.plot : liveNowText(item, true), item.categoryName, item.categoryName, "", MediaItem.TYPE_LIVE, item.id,
                    "3:" + item.id, channels, "", item.epgStartSeconds * 1000L, item.epgEndSeconds * 1000L, item.image);
        } else {
            // Movies resume from the position stored under "movie:<id>", or 0 when there is none.
            String progressKey = "movie:" + item.id;
            host.openStream(session.streamUrl(item), item.title, progressKey,
                    resumePrefs.getLong(progressKey + ":position", 0L), item.image, item.backdrop, item.plot,
                    metaLine(item), item.categoryName, "", MediaItem.TYPE_MOVIE, item.id, "1:" + item.id, "", "", 0L, 0L, "");
        }
    }

    /**
     * Hands the player every episode in season order, starting at the episode in progress (the
     * last updated), else the first not completed, else the first. Waits for the series' info.
     */
    private void playSeries(MediaItem series) {
        if (!series.detailsLoaded) {
            pendingSeries = series;
            // If a request is already running, loadDetails returns at once, and dataArrived still
            // starts the series when that request finishes.
            repository.loadDetails(series, dataArrived);
            return;
        }
        MainActivity host = host();
        ArrayList<MediaItem.SeriesEpisode> all = new ArrayList<MediaItem.SeriesEpisode>();
        // Episodes are flattened in season order, so the player's list runs across seasons.
        for (MediaItem.SeriesSeason season : series.seasons) all.addAll(season.episodes);
        if (all.isEmpty() || host == null) return;
        int inProgress = -1;
        int notCompleted = -1;
        long latest = -1L;
        JSONArray episodes = new JSONArray();
        try {
            for (int i = 0; i < all.size(); i++) {
                MediaItem.SeriesEpisode e = all.get(i);
                String key = "series:" + series.id + ":" + e.id;
                long position = resumePrefs.getLong(key + ":position", 0L);
                boolean completed = resumePrefs.getBoolean(key + ":completed", false);
                long updated = resumePrefs.getLong(key + ":updated", 0L);
                // The in-progress episode is the one updated most recently, not the one furthest
                // along.
                if (!completed && position > 0L && updated > latest) {
                    inProgress = i;
                    latest = updated;
                }
                if (!completed && notCompleted < 0) notCompleted = i;
                JSONObject o = new JSONObject();
                o.put("id", e.id);
                o.put("title", TextUtils.isEmpty(e.title) ? series.title : e.title);
                o.put("subtitle", "S" + e.seasonNum + " E" + e.episodeNum);
                o.put("url", session.seriesEpisodeUrl(series, e));
                o.put("poster", TextUtils.isEmpty(e.image) ? series.image : e.image);
                o.put("backdrop", series.backdrop);
                o.put("plot", TextUtils.isEmpty(e.plot) ? series.plot : e.plot);
                o.put("meta", metaLine(series));
                o.put("progressKey", key);
                o.put("resumeMs", position);
                // A stored duration wins; otherwise the episode's text duration is used, or 0.
                o.put("durationMs", resumePrefs.getLong(key + ":duration", durationMs(e.duration)));
                episodes.put(o);
            }
            // If every episode is completed, notCompleted stays -1, so playback starts at index 0.
            int start = inProgress >= 0 ? inProgress : Math.max(0, notCompleted);
            JSONObject first = episodes.getJSONObject(start);
            host.openStream(first.getString("url"), first.getString("title"), first.getString("progressKey"),
                    first.getLong("resumeMs"), first.getString("poster"), series.backdrop, first.getString("plot"),
                    first.getString("meta"), first.getString("subtitle"), "", MediaItem.TYPE_SERIES, series.id,
                    "2:" + series.id, "", episodes.toString(), 0L, 0L, "");
        } catch (Exception ignored) {
        }
    }

    /** The live channel JSON that the player reads for zapping and its guide. */
    private String liveChannelsJson(List<MediaItem> channels) {
        JSONArray arr = new JSONArray();
        try {
            for (MediaItem c : channels) {
                JSONObject o = new JSONObject();
                o.put("id", c.id);
                o.put("title", c.title);
                o.put("subtitle", c.categoryName);
                o.put("categoryId", c.categoryId);
                o.put("epgChannelId", c.epgChannelId);
                o.put("url", session.streamUrl(c));
                o.put("logo", c.image);
                o.put("backdrop", c.backdrop);
                o.put("meta", c.categoryName);
                o.put("plot", c.plot);
                o.put("epgTitle", c.epgTitle);
                o.put("epgDescription", c.epgDescription);
                // The player gets ms, converted from the seconds stored on the item.
                o.put("epgStartMs", c.epgStartSeconds * 1000L);
                o.put("epgEndMs", c.epgEndSeconds * 1000L);
                JSONArray programs = new JSONArray();
                for (MediaItem.EpgProgram p : c.epgPrograms) {
                    programs.put(new JSONObject().put("title", p.title).put("description", p.description)
                            .put("startMs", p.startMs).put("endMs", p.endMs));
                }
                o.put("programs", programs);
                arr.put(o);
            }
        } catch (Exception ignored) {
        }
        return arr.toString();
    }

    /** "Movie  •  Action  •  2021  •  7.8", as the cards' meta line. */
    private static String metaLine(MediaItem item) {
        StringBuilder sb = new StringBuilder(item.type == MediaItem.TYPE_SERIES ? "Series" : "Movie");
        for (String part : new String[]{item.categoryName, item.year, item.rating}) {
            if (!TextUtils.isEmpty(part)) sb.append("  •  ").append(part);
        }
        return sb.toString();
    }

    /** "00:44:00" or "44:00" gives the time in ms; anything else gives 0. */
    private static long durationMs(String text) {
        long total = 0L;
        try {
            // Each part multiplies the running total by 60 before adding, so "01:02:03" gives
            // 3723000 ms; an empty or non-numeric part gives 0.
            for (String part : text.split(":")) total = total * 60L + Long.parseLong(part.trim());
        } catch (Exception e) {
            return 0L;
        }
        return total * 1000L;
    }

    private int focusColorIndex() {
        int index = prefs.getInt("setting_focus_color", 0);
        // Out-of-range values fall back to index 0, Red.
        return index >= 0 && index < FOCUS_COLORS.length ? index : 0;
    }

    private void readAccentColor() {
        accentColor = FOCUS_COLORS[focusColorIndex()];
    }
}
