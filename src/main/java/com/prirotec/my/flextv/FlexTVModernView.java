/*
 * Paints each screen of a TV-style browsing interface straight onto a Canvas in a fixed 1920 by
 * 1080 coordinate space: home, favorites, search, settings and a movies/series media page. Each
 * public screen method works out the focused list and item from its row and index arguments. It
 * then layers backdrop art, the top navigation bar, a feature card with side cards, detail text,
 * lower rows and finally the profile dropdown, in an order set per screen, so later calls paint
 * over earlier ones. All helpers share the caller's Paint, TextPaint and scratch RectF, changing
 * their style, shader, color, alpha and alignment as they go, and nested calls often overwrite
 * tmp.
 */
package com.prirotec.my.flextv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;

import java.util.List;

/**
 * Modern visual layer. All rendering is canvas-only.
 */
public final class FlexTVModernView {

    /**
     * Width and height of the design space. Full-screen fills, gradients and the row-fitting math
     * below all measure against these two values, and every literal coordinate in the class lies
     * inside this 1920 by 1080 area.
     */
    private static final float DW = 1920f;
    private static final float DH = 1080f;

    /**
     * Rectangle of the standard feature card. The home, favorites and live hero layouts place it
     * at this left edge and size. Side cards start at x 838, which is 30 + 780 + 28, just past its
     * right edge. FEATURE_Y is the default row top used by drawModernShelf.
     */
    public static final float FEATURE_X = 30f;
    public static final float FEATURE_Y = 132f;
    public static final float FEATURE_W = 780f;
    public static final float FEATURE_H = 426f;

    /** Larger top feature for the Movies/Series pages. */
    public static final float MEDIA_FEATURE_X = 62f;
    /**
     * Spans x 62 to 1858, leaving 62 pixels on each side of the 1920 width, and y 126 to 886. The
     * row drawMediaScreen places under it at y 982 sits below that bottom edge.
     */
    public static final float MEDIA_FEATURE_Y = 126f;
    public static final float MEDIA_FEATURE_W = 1796f;
    public static final float MEDIA_FEATURE_H = 760f;

    /**
     * Card strip geometry for drawYourNextWatch: cards are 214 by 270 at y 820, and each slot is
     * 236 pixels from the next (card width plus gap).
     */
    private static final float MEDIA_STRIP_Y = 820f;
    private static final float MEDIA_ROW_LEFT = 62f;
    private static final float MEDIA_FIRST_ROW_GAP = 96f;
    private static final float MEDIA_CARD_W = 214f;
    private static final float MEDIA_CARD_H = 270f;
    private static final float MEDIA_CARD_GAP = 22f;

    /**
     * Shared CLEAR transfer mode that clearCardArea uses on releases below API 29. It is created
     * once and reused by every clear.
     */
    private static final PorterDuffXfermode CLEAR_MODE = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
    /**
     * Logo decoded by drawBrandLogo and kept for as long as the class stays loaded. While no
     * drawable matches, it stays null and the lookup is retried on each top-bar draw.
     */
    private static Bitmap brandBitmap;

    /**
     * The class holds only static methods, and the private constructor keeps it from being
     * instantiated.
     */
    private FlexTVModernView() {}

    /** Clean black/red cinematic background. */
    public static void drawModernBackground(Canvas canvas, Paint paint, RectF rect) {
        // Four full-screen layers are drawn in order. First a vertical near-black gradient, then a
        // faint blue radial glow centered at (1478, 108) with radius 640, then a faint red radial
        // glow at (346, 367) with radius 590. Last comes a 168-alpha black wash that dims both
        // glows.
        paint.setStyle(Paint.Style.FILL);

        paint.setShader(new LinearGradient(0, 0, 0, DH,
                new int[]{Color.rgb(0, 0, 0), Color.rgb(3, 4, 8), Color.rgb(0, 0, 0)},
                new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, DW, DH, paint);
        // Each shader is cleared right after its rect is drawn, so the next layer and the
        // flat-color wash at the end draw without it.
        paint.setShader(null);

        paint.setShader(new RadialGradient(DW * 0.77f, DH * 0.10f, 640f,
                new int[]{Color.argb(48, 20, 64, 150), Color.argb(0, 0, 0, 0)},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, DW, DH, paint);
        paint.setShader(null);

        paint.setShader(new RadialGradient(DW * 0.18f, DH * 0.34f, 590f,
                new int[]{Color.argb(34, 229, 9, 20), Color.argb(0, 0, 0, 0)},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, DW, DH, paint);
        paint.setShader(null);

        // With the shader null, this wash uses the flat color and the FILL style set at the top of
        // the method.
        paint.setColor(Color.argb(168, 0, 0, 0));
        canvas.drawRect(0, 0, DW, DH, paint);
    }

    /**
     * Main modern home screen: top bar, a feature shelf, details of the focused item and a lower row.
     */
    public static void draw(Context context, Canvas canvas, long now, Paint paint, TextPaint textPaint, RectF tmp,
                            Rect imageSrc, ImageLoader loader, MediaItem selected, List<MediaItem> topPicks,
                            List<MediaItem> popularSeries, List<MediaItem> recentItems,
                            int selectedRow, int focusedIndex, boolean topFocused, int topFocusedIndex,
                            boolean profileMenu, int profileChoice, String profileName, String accountName,
                            int profileColor, int profileIcon, int accentColor, boolean showLogos,
                            boolean clearFeatureCard) {
        List<MediaItem> middle;
        String middleTitle;
        // selectedRow picks the middle shelf. 0 or any negative value gives Today's Top Picks, 1
        // gives Popular Series, and 2 and above give Recently Watched Live.
        if (selectedRow == 1) {
            middle = popularSeries;
            middleTitle = "Popular Series";
        } else if (selectedRow >= 2) {
            middle = recentItems;
            middleTitle = "Recently Watched Live";
        } else {
            middle = topPicks;
            middleTitle = "Today’s Top Picks For You";
        }

        // The focused item falls back in order: the clamped item in the middle shelf, then the
        // caller's selected item, then the first top pick, then the first popular series. It stays
        // null only when all of these are missing, and then no live backdrop and no details are
        // drawn.
        MediaItem focused = getFocused(middle, focusedIndex);
        if (focused == null) focused = selected;
        if (focused == null && topPicks != null && !topPicks.isEmpty()) focused = topPicks.get(0);
        if (focused == null && popularSeries != null && !popularSeries.isEmpty()) focused = popularSeries.get(0);
        // Live items get the fanart backdrop, wide side cards and EPG text in place of the plot.
        boolean focusedLive = focused != null && focused.type == MediaItem.TYPE_LIVE;
        // The fanart goes first so the top bar, shelf and text paint over it. When the loader
        // returns no bitmap, nothing is drawn here and whatever is already on the canvas shows.
        if (focusedLive) drawFocusedLiveFanartBackground(canvas, paint, tmp, imageSrc, loader, focused);
        drawTopBar(context, canvas, now, paint, textPaint, tmp, imageSrc, topFocused, topFocusedIndex,
                profileName, profileColor, profileIcon, accentColor);

        drawModernShelf(canvas, paint, textPaint, tmp, imageSrc, loader, middleTitle, middle,
                selectedRow, focusedIndex, focused, accentColor, showLogos, clearFeatureCard, focusedLive);
        drawFocusedDetails(canvas, paint, textPaint, focused, focusedLive);
        // The lower row previews the next shelf down. Under row 0 it shows Popular Series, and
        // under row 1 it shows Recently Watched Live as wide cards. Row 2 and above show nothing.
        // Its rowIndex never equals selectedRow in these calls, so no card in it glows.
        if (selectedRow == 0) {
            drawPosterRow(canvas, paint, textPaint, tmp, imageSrc, loader, "Popular Series", popularSeries,
                    1, selectedRow, 66f, 790f, accentColor);
        } else if (selectedRow == 1) {
            drawWideLiveRow(canvas, paint, textPaint, tmp, imageSrc, loader, "Recently Watched Live", recentItems,
                    2, selectedRow, 66f, 800f, accentColor);
        }

        // The dropdown is drawn last so it sits over every other element.
        if (profileMenu) drawProfileDropdown(canvas, paint, textPaint, tmp, profileName, accountName,
                profileColor, profileIcon, profileChoice, accentColor);
    }

    /**
     * Favorites layout with Live, Movies and Series shelves.
     */
    public static void drawFavoritesScreen(Context context, Canvas canvas, long now, Paint paint, TextPaint textPaint, RectF tmp,
                                           Rect imageSrc, ImageLoader loader, MediaItem selected,
                                           List<MediaItem> liveItems, List<MediaItem> movieItems,
                                           List<MediaItem> seriesItems, int selectedRow, int focusedIndex,
                                           boolean topFocused, int topFocusedIndex, boolean profileMenu,
                                           int profileChoice, String profileName, String accountName,
                                           int profileColor, int profileIcon, int accentColor,
                                           boolean showLogos, boolean clearFeatureCard) {
        // Reuses the Home layout: Live on top, then Movies, then Series.
        List<MediaItem> shelf;
        String title;
        // Same row mapping as draw(): 0 or below is Live, 1 is Movies, and 2 and above is Series.
        if (selectedRow == 1) {
            shelf = movieItems;
            title = "Movies";
        } else if (selectedRow >= 2) {
            shelf = seriesItems;
            title = "Series";
        } else {
            shelf = liveItems;
            title = "Live";
        }

        // Focus falls back from the clamped shelf item to selected, then to the first live item,
        // then to the first movie. Series items are not part of the fallback.
        MediaItem focused = getFocused(shelf, focusedIndex);
        if (focused == null) focused = selected;
        if (focused == null && liveItems != null && !liveItems.isEmpty()) focused = liveItems.get(0);
        if (focused == null && movieItems != null && !movieItems.isEmpty()) focused = movieItems.get(0);
        boolean focusedLive = focused != null && focused.type == MediaItem.TYPE_LIVE;
        if (focusedLive) drawFocusedLiveFanartBackground(canvas, paint, tmp, imageSrc, loader, focused);
        drawTopBar(context, canvas, now, paint, textPaint, tmp, imageSrc, topFocused, topFocusedIndex,
                profileName, profileColor, profileIcon, accentColor);

        drawModernShelf(canvas, paint, textPaint, tmp, imageSrc, loader, title, shelf,
                selectedRow, focusedIndex, focused, accentColor, showLogos, clearFeatureCard, focusedLive);
        drawFocusedDetails(canvas, paint, textPaint, focused, focusedLive);
        // Under row 0 the Movies row is previewed, and under row 1 the Series row, both as poster
        // rows at y 790. Row 2 and above show no lower row.
        if (selectedRow == 0) {
            drawPosterRow(canvas, paint, textPaint, tmp, imageSrc, loader, "Movies", movieItems,
                    1, selectedRow, 66f, 790f, accentColor);
        } else if (selectedRow == 1) {
            drawPosterRow(canvas, paint, textPaint, tmp, imageSrc, loader, "Series", seriesItems,
                    2, selectedRow, 66f, 790f, accentColor);
        }

        if (profileMenu) drawProfileDropdown(canvas, paint, textPaint, tmp, profileName, accountName,
                profileColor, profileIcon, profileChoice, accentColor);
    }

    /** Search page with top search bar and three result rows: Live, Movies, Series. */
    public static void drawModernSearch(Context context, Canvas canvas, long now, Paint paint, TextPaint textPaint, RectF tmp,
                                        Rect imageSrc, ImageLoader loader, String query,
                                        boolean keyboardFocused, List<MediaItem> searchLive,
                                        List<MediaItem> searchMovies, List<MediaItem> searchSeries,
                                        int selectedRow, int focusedIndex, boolean topFocused,
                                        int topFocusedIndex, boolean profileMenu, int profileChoice,
                                        String profileName, String accountName, int profileColor,
                                        int profileIcon, int accentColor) {
        drawTopBar(context, canvas, now, paint, textPaint, tmp, imageSrc, topFocused, topFocusedIndex,
                profileName, profileColor, profileIcon, accentColor);

        // The search field spans x 62 to 1182 and y 120 to 194. Keyboard focus swaps its thin
        // white outline for an accent glow.
        tmp.set(62f, 120f, 1182f, 194f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(245, 18, 18, 24));
        canvas.drawRoundRect(tmp, 18f, 18f, paint);
        if (keyboardFocused) {
            glow(canvas, paint, tmp, accentColor, 3f, 12f);
        } else {
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f); paint.setColor(Color.argb(90, 255, 255, 255));
            canvas.drawRoundRect(tmp, 18f, 18f, paint); paint.setStyle(Paint.Style.FILL);
        }
        // drawShell is false, so only the magnifier is drawn, on top of the field's own fill.
        drawSearchIcon(canvas, paint, 106f, 157f, false, accentColor, false);

        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT); textPaint.setTextSize(34f);
        // A null query is treated as empty, which shows the dimmed placeholder instead of text.
        String q = query == null ? "" : query;
        boolean empty = TextUtils.isEmpty(q);
        // The caret shows only when the keyboard has focus and there is text. It blinks by the
        // parity of now/450: now 900 gives 2, which is even, so the caret shows; now 1350 gives 3,
        // so it is hidden.
        String shown = keyboardFocused && !empty && ((now / 450L) % 2L == 0) ? q + "|" : q;
        textPaint.setColor(empty ? Color.argb(135, 255, 255, 255) : Color.WHITE);
        // Text starts at x 150 and is ellipsized to 1002 pixels wide, so it ends at 1152, inside
        // the field's right edge at 1182.
        drawSingleLine(canvas, textPaint, empty ? "Search live channels, movies, and series…" : shown, 150f, 169f, 1002f);

        // The three rows sit 284 apart at y 264, 548 and 832 with 156 by 230 cards. Their row
        // indexes 0, 1 and 2 are compared with selectedRow.
        drawSearchResultRow(canvas, paint, textPaint, tmp, imageSrc, loader, "Live", searchLive, 0, selectedRow,
                focusedIndex, keyboardFocused, 62f, 264f, 156f, 230f, 18f, accentColor, "No live channels found.");
        drawSearchResultRow(canvas, paint, textPaint, tmp, imageSrc, loader, "Movies", searchMovies, 1, selectedRow,
                focusedIndex, keyboardFocused, 62f, 548f, 156f, 230f, 18f, accentColor, "No movies found.");
        drawSearchResultRow(canvas, paint, textPaint, tmp, imageSrc, loader, "Series", searchSeries, 2, selectedRow,
                focusedIndex, keyboardFocused, 62f, 832f, 156f, 230f, 18f, accentColor, "No series found.");

        if (profileMenu) drawProfileDropdown(canvas, paint, textPaint, tmp, profileName, accountName,
                profileColor, profileIcon, profileChoice, accentColor);
    }

    /**
     * Draws a labelled row of tall cards that scrolls only enough to keep the focused card on
     * screen. A null or empty list instead shows emptyMessage halfway down the row's height.
     */
    private static void drawSearchResultRow(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp, Rect imageSrc,
                                            ImageLoader loader, String label, List<MediaItem> items, int row,
                                            int selectedRow, int focusedIndex, boolean keyboardFocused,
                                            float x, float y, float w, float h, float gap, int accentColor,
                                            String emptyMessage) {
        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(24f);
        textPaint.setColor(Color.argb(220, 255, 255, 255)); canvas.drawText(label, x, y - 18f, textPaint);
        if (items == null || items.isEmpty()) {
            textPaint.setTypeface(Typeface.DEFAULT); textPaint.setTextSize(22f); textPaint.setColor(Color.argb(140, 255, 255, 255));
            canvas.drawText(emptyMessage, x, y + h * 0.5f, textPaint); return;
        }
        // Only the row matching selectedRow shows focus, and none of them do while the keyboard
        // is focused. Rows without focus always start at item 0.
        boolean focused = !keyboardFocused && selectedRow == row;
        int selected = focused ? Math.max(0, Math.min(focusedIndex, items.size() - 1)) : 0;
        // visible is the number of whole steps that fit between x and 40 pixels short of the right
        // edge, with a minimum of 1. With x 62, w 156 and gap 18 the step is 174, and 1818 / 174
        // gives 10 cards.
        float step = w + gap; int visible = Math.max(1, (int)((DW - x - 40f) / step)); int start = 0;
        // Scrolling starts once the focus passes the last visible slot and then keeps the focus in
        // that slot, but it never scrolls past the end of the list. With 20 items, 10 visible and
        // selected 12, start is min(3, 10) = 3, so items 3 to 12 are shown.
        if (selected >= visible) start = Math.min(selected - visible + 1, Math.max(0, items.size() - visible));
        for (int i = start; i < Math.min(items.size(), start + visible); i++) {
            drawTallModernCard(canvas, paint, textPaint, tmp, imageSrc, loader, items.get(i), x, y, w, h, focused && i == selected, accentColor);
            x += step;
        }
    }

    /**
     * Modern settings page with large rows and optional status badges.
     */
    public static void drawModernSettings(Context context, Canvas canvas, long now, Paint paint, TextPaint textPaint, RectF tmp,
                                          Rect imageSrc, String[] titles, String[] values, String[] badges,
                                          int[] badgeTypes, int selectedIndex, boolean topFocused, int topFocusedIndex,
                                          boolean profileMenu, int profileChoice, String profileName, String accountName,
                                          int profileColor, int profileIcon, int accentColor) {
        drawTopBar(context, canvas, now, paint, textPaint, tmp, imageSrc, topFocused, topFocusedIndex,
                profileName, profileColor, profileIcon, accentColor);
        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(40f);
        textPaint.setColor(Color.WHITE); canvas.drawText("Settings", 62f, 150f, textPaint);
        // More than ten rows switches to compact 66-pixel rows with 7-pixel gaps, so 11 rows end
        // at 182 + 10 × 73 + 66 = 978. Ten standard rows of 78 plus a gap of 10 end at 182 + 9 ×
        // 88 + 78 = 1052. A null titles array draws no rows.
        int count = titles == null ? 0 : titles.length; float y = 182f; float h = count > 10 ? 66f : 78f; float gap = count > 10 ? 7f : 10f;
        for (int i = 0; i < count; i++, y += h + gap) {
            // No row shows focus while the top bar holds focus.
            boolean focused = !topFocused && i == selectedIndex; tmp.set(62f, y, 1102f, y+h);
            paint.setStyle(Paint.Style.FILL); paint.setColor(focused ? Color.argb(238,34,34,42) : Color.argb(160,22,22,28));
            canvas.drawRoundRect(tmp, 16f, 16f, paint); if (focused) glow(canvas, paint, tmp, accentColor, 3f, 12f);
            textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(26f); textPaint.setColor(Color.WHITE);
            // Title and value baselines follow the row height: 34 and 62 below the row top for
            // standard rows, 29 and 54 for compact rows.
            canvas.drawText(titles[i], 92f, y + (h > 70f ? 34f : 29f), textPaint);
            textPaint.setTypeface(Typeface.DEFAULT); textPaint.setTextSize(h > 70f ? 20f : 18f); textPaint.setColor(Color.argb(185,255,255,255));
            // values, badgeTypes and badges may be shorter than titles or hold nulls. A missing
            // entry becomes an empty value, badge type 0 or an empty badge label.
            String value = values != null && i < values.length && values[i] != null ? values[i] : "";
            drawSingleLine(canvas, textPaint, value, 92f, y + (h > 70f ? 62f : 54f), 810f);
            int type = badgeTypes != null && i < badgeTypes.length ? badgeTypes[i] : 0;
            // Badge type 0 means no badge, so the rest of the loop body is skipped for that row.
            if (type == 0) continue;
            String badge = badges != null && i < badges.length && badges[i] != null ? badges[i] : "";
            textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(18f);
            // The badge is the text width plus 40, but at least 96 wide. It is right-aligned 22
            // pixels inside the row's right edge at 1102 and centered vertically. A 60-pixel label
            // gives a badge 100 wide starting at x 980.
            float bw = Math.max(96f, textPaint.measureText(badge)+40f); float bx=1102f-bw-22f; float by=y+(h-36f)*0.5f;
            // Type 1 paints green, type 3 uses the accent color, and 2 or any other nonzero value
            // gets a translucent grey.
            tmp.set(bx,by,bx+bw,by+36f); int badgeColor = type==1 ? Color.rgb(0,160,80) : type==3 ? accentColor : Color.argb(180,80,80,95);
            paint.setColor(badgeColor); canvas.drawRoundRect(tmp,10f,10f,paint); textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setColor(Color.WHITE);
            canvas.drawText(badge, bx+bw*0.5f, by+24f, textPaint); textPaint.setTextAlign(Paint.Align.LEFT);
        }
        if (profileMenu) drawProfileDropdown(canvas, paint, textPaint, tmp, profileName, accountName,
                profileColor, profileIcon, profileChoice, accentColor);
    }

    /** Live TV hero card. */
    public static void drawLiveHero(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp, Rect imageSrc,
                                    ImageLoader loader, MediaItem item, boolean focused,
                                    int accentColor, boolean clearFeatureCard) {
        // The card is fixed at the FEATURE_* rectangle. Logos are never shown here because
        // showLogos is passed as false.
        drawFeatureCard(canvas, paint, textPaint, tmp, imageSrc, loader, item, FEATURE_X, FEATURE_Y, FEATURE_W, FEATURE_H,
                focused, accentColor, false, clearFeatureCard);
    }

    /**
     * Public entry point that lets other screens draw the private top bar without the rest of a
     * layout.
     */
    public static void drawTopBarOnly(Context context, Canvas canvas, long now, Paint paint, TextPaint textPaint, RectF tmp,
                                      Rect imageSrc, boolean topFocused, int topFocusedIndex,
                                      String profileName, int profileColor, int profileIcon, int accentColor) {
        drawTopBar(context, canvas, now, paint, textPaint, tmp, imageSrc, topFocused, topFocusedIndex,
                profileName, profileColor, profileIcon, accentColor);
    }

    /**
     * Same as drawTopBarOnly, but for the profile dropdown; it draws nothing else.
     */
    public static void drawProfileDropdownOnly(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp,
                                               String profileName, String accountName, int profileColor,
                                               int profileIcon, int profileChoice, int accentColor) {
        drawProfileDropdown(canvas, paint, textPaint, tmp, profileName, accountName, profileColor,
                profileIcon, profileChoice, accentColor);
    }

    private static void drawTopBar(Context context, Canvas canvas, long now, Paint paint, TextPaint textPaint, RectF tmp,
                                   Rect imageSrc,
                                   boolean topFocused, int topFocusedIndex, String profileName,
                                   int profileColor, int profileIcon, int accentColor) {
        // topFocusedIndex selects a top control: a negative value is the profile button, 0 is
        // search and 1 to 5 are the tabs. When topFocused is false, the same index marks the
        // current page, shown in accent color instead of white.
        boolean profileFocused = topFocused && topFocusedIndex < 0;

        // Profile button in the top-left corner.
        tmp.set(32f, 36f, 76f, 80f);
        paint.setShader(new LinearGradient(tmp.left, tmp.top, tmp.right, tmp.bottom,
                lighten(profileColor, 0.42f), darken(profileColor, 0.35f), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(tmp, 7f, 7f, paint); paint.setShader(null);
        if (profileFocused) glow(canvas, paint, tmp, accentColor, 3f, 10f);
        drawMiniProfileFace(canvas, paint, textPaint, 54f, 58f, 42f, profileColor, profileIcon, profileFocused, now);
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(185, 255, 255, 255));
        // Small downward-pointing triangle at x 89 to 99, to the right of the profile button.
        Path arrow = new Path(); arrow.moveTo(89f, 54f); arrow.lineTo(99f, 54f); arrow.lineTo(94f, 61f); arrow.close();
        canvas.drawPath(arrow, paint);

        // Search pill (index 0) sits left of the tabs.
        boolean searchFocused = topFocused && topFocusedIndex == 0;
        boolean searchSelected = !topFocused && topFocusedIndex == 0;
        // The search pill has a fixed 58 by 48 size, centered on (594, 58), where the icon is
        // drawn.
        drawTopNavPillBackground(canvas, paint, new RectF(565f, 34f, 623f, 82f), searchFocused, searchSelected, accentColor);
        drawSearchIcon(canvas, paint, 594f, 58f, searchFocused, accentColor, false);

        String[] labels = {"Home", "Movies", "Series", "Live", "Favorites"};
        int[] indexes = {1, 2, 3, 4, 5};

        float x = 676f;
        for (int i = 0; i < labels.length; i++) {
            int index = indexes[i];
            boolean focused = topFocused && topFocusedIndex == index;
            boolean current = !topFocused && topFocusedIndex == index;
            // Each tab is its label width plus 28 pixels of padding per side, with 16 pixels
            // between tabs, starting at x 676. A 60-pixel label gives a 116-wide pill, and the
            // next tab begins 132 pixels further right.
            float pw = measureNavWidth(textPaint, labels[i]) + 56f;
            tmp.set(x, 34f, x + pw, 82f);
            drawTopNavPillBackground(canvas, paint, tmp, focused, current, accentColor);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(21f);
            // Focused tabs have a near-white fill, so their text turns dark.
            textPaint.setColor(focused ? Color.rgb(16, 16, 20) : Color.WHITE);
            canvas.drawText(labels[i], tmp.centerX(), 66f, textPaint);
            x += pw + 16f;
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
        // The logo box is 116 by 74 in the top-right corner, x 1760 to 1876. This call overwrites
        // tmp, so tmp no longer holds the last tab afterwards.
        drawBrandLogo(context, canvas, paint, tmp, imageSrc, 1760f, 22f, 116f, 74f);
    }

    /**
     * Sets the typeface and size before measuring, so the width does not depend on whatever text
     * state the previous draw left. The caller sets both again before drawing.
     */
    private static float measureNavWidth(TextPaint textPaint, String label) {
        textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(22f); return textPaint.measureText(label);
    }

    /**
     * This overload defaults drawShell to true, which adds the icon's own pill background.
     */
    private static void drawSearchIcon(Canvas canvas, Paint paint, float cx, float cy,
                                       boolean focused, int accentColor) { drawSearchIcon(canvas, paint, cx, cy, focused, accentColor, true); }

    private static void drawSearchIcon(Canvas canvas, Paint paint, float cx, float cy,
                                       boolean focused, int accentColor, boolean drawShell) {
        if (drawShell) drawTopNavPillBackground(canvas, paint, new RectF(cx-29f, cy-24f, cx+29f, cy+24f), focused, false, accentColor);
        // The magnifier is a ring of radius 11 offset up and left of center, plus a handle running
        // down and right, both with round caps. Style and cap return to FILL and BUTT at the end.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(4f);
        paint.setColor(focused ? Color.rgb(16,16,20) : Color.WHITE);
        canvas.drawCircle(cx - 4f, cy - 3f, 11f, paint);
        canvas.drawLine(cx + 4f, cy + 6f, cx + 17f, cy + 19f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    private static void drawTopNavPillBackground(Canvas canvas, Paint paint, RectF rect,
                                                 boolean focused, boolean selectedTab, int accentColor) {
        // The radius is half the height with a floor of 20, so 48-pixel-high pills are fully
        // rounded with radius 24.
        float r = Math.max(20f, rect.height() * 0.5f);
        paint.setStyle(Paint.Style.FILL);
        // Fill, outline and glow each follow three states in priority order. Focused gives a
        // near-white fill, a 3-wide accent outline and a glow. A selected tab gives accent fill at
        // 168 alpha and outline at 218. Anything else gets faint white.
        if (focused) paint.setColor(Color.argb(246, 255, 255, 255));
        else if (selectedTab) paint.setColor(Color.argb(168, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
        else paint.setColor(Color.argb(76, 255, 255, 255));
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(focused ? 3f : 1.4f);
        if (focused) paint.setColor(accentColor);
        else if (selectedTab) paint.setColor(Color.argb(218, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
        else paint.setColor(Color.argb(82, 255, 255, 255));
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setStyle(Paint.Style.FILL);
        if (focused) glow(canvas, paint, rect, accentColor, 2.2f, 8f);
    }

    /**
     * Draws a size-by-size rounded tile with a diagonal gradient and a soft highlight oval, then
     * eyes and a mouth chosen by faceIcon. All strokes and offsets scale with size, and most have
     * floors of about 2 pixels.
     */
    static void drawMiniProfileFace(Canvas canvas, Paint paint, TextPaint textPaint, float cx, float cy,
                                            float size, int color, int faceIcon, boolean focused, long now) {
        RectF rect = new RectF(cx - size * 0.5f, cy - size * 0.5f, cx + size * 0.5f, cy + size * 0.5f);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                lighten(color, focused ? 0.52f : 0.38f), darken(color, 0.35f), Shader.TileMode.CLAMP));
        // Corner radius is 18 percent of size with a minimum of 7, so size 42 gives 7.56.
        canvas.drawRoundRect(rect, Math.max(7f, size * 0.18f), Math.max(7f, size * 0.18f), paint);
        paint.setShader(null);
        paint.setColor(Color.argb(46, 255, 255, 255));
        canvas.drawOval(new RectF(rect.left + size * 0.15f, rect.top + size * 0.10f,
                rect.right - size * 0.18f, rect.top + size * 0.52f), paint);

        int ink = Color.argb(238, 255, 255, 255);
        // The ink color and round cap carry into every eye and mouth stroke below. With size 42
        // the stroke is max(2, 2.94) = 2.94.
        paint.setColor(ink); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeWidth(Math.max(2f, size * 0.07f));
        float eyeY = cy - size * 0.08f; float eyeGap = size * 0.16f;
        // Eyes depend on faceIcon. Value 4 gives short horizontal lines, 6 gives cat ears plus
        // chevron eyes, 5 gives dark lens blocks with a bridge, and any other value gives two
        // round dots.
        if (faceIcon == 4) {
            // Sleepy: closed eyes.
            canvas.drawLine(cx - eyeGap - size*0.06f, eyeY, cx - eyeGap + size*0.06f, eyeY, paint);
            canvas.drawLine(cx + eyeGap - size*0.06f, eyeY, cx + eyeGap + size*0.06f, eyeY, paint);
        } else if (faceIcon == 6) {
            // Cat: ears and slanted eyes.
            Path l = new Path(); l.moveTo(cx - size*0.28f, cy - size*0.34f); l.lineTo(cx-size*0.16f, cy-size*0.48f); l.lineTo(cx-size*0.08f, cy-size*0.30f); l.close();
            Path r = new Path(); r.moveTo(cx + size*0.28f, cy - size*0.34f); r.lineTo(cx+size*0.16f, cy-size*0.48f); r.lineTo(cx+size*0.08f, cy-size*0.30f); r.close();
            canvas.drawPath(l, paint); canvas.drawPath(r, paint);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(2f,size*0.065f));
            canvas.drawLine(cx-size*0.16f-size*0.07f, eyeY-size*0.08f, cx-size*0.16f+size*0.07f, eyeY, paint);
            canvas.drawLine(cx-size*0.16f-size*0.07f, eyeY+size*0.05f, cx-size*0.16f+size*0.07f, eyeY, paint);
            canvas.drawLine(cx+size*0.16f+size*0.07f, eyeY-size*0.08f, cx+size*0.16f-size*0.07f, eyeY, paint);
            canvas.drawLine(cx+size*0.16f+size*0.07f, eyeY+size*0.05f, cx+size*0.16f-size*0.07f, eyeY, paint);
            paint.setStyle(Paint.Style.FILL);
        } else if (faceIcon == 5) {
            // Sunglasses.
            RectF l = new RectF(cx - eyeGap - size*0.12f, eyeY-size*0.08f, cx-eyeGap+size*0.10f, eyeY+size*0.05f);
            RectF r = new RectF(cx + eyeGap - size*0.10f, eyeY-size*0.08f, cx+eyeGap+size*0.12f, eyeY+size*0.05f);
            paint.setStyle(Paint.Style.FILL); paint.setColor(Color.argb(225,20,20,25));
            canvas.drawRoundRect(l,3f,3f,paint); canvas.drawRoundRect(r,3f,3f,paint); paint.setColor(ink);
            // The bridge is a 2-pixel-high rect joining the inner edges of the two lenses.
            canvas.drawRect(l.right, eyeY-1f, r.left, eyeY+1f,paint); paint.setStyle(Paint.Style.FILL);
        } else {
            canvas.drawCircle(cx - eyeGap, eyeY, Math.max(2f, size*0.055f), paint);
            canvas.drawCircle(cx + eyeGap, eyeY, Math.max(2f, size*0.055f), paint);
        }
        // The mouth depends on faceIcon. Value 6 gives a wide arc with two whisker strokes. Value
        // 1 gives the 205 to 335 degree arc on the upper part of the ellipse, bowing upward. Value
        // 2 gives a straight line and 3 a filled oval. Value 4 gives a small z beside the eyes and
        // no mouth. Any other value gives the 20 to 160 degree arc on the lower part, bowing
        // downward.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(2f,size*0.065f));
        RectF smile = new RectF(cx - size*0.20f, cy + size*0.02f, cx + size*0.20f, cy + size*0.28f);
        if (faceIcon == 6) {
            RectF wideSmile = new RectF(cx-size*0.24f, cy+size*0.00f, cx+size*0.24f, cy+size*0.28f);
            canvas.drawArc(wideSmile, 18, 144, false, paint);
            paint.setStrokeWidth(Math.max(1.6f,size*0.036f));
            float whY = cy+size*0.23f;
            canvas.drawLine(cx-size*0.10f, cy+size*0.15f, cx-size*0.07f, whY,paint);
            canvas.drawLine(cx+size*0.10f, cy+size*0.15f, cx+size*0.07f, whY,paint);
        } else if (faceIcon == 1) {
            canvas.drawArc(smile, 205, 130, false, paint);
        } else if (faceIcon == 2) {
            float py = cy + size*0.17f; canvas.drawLine(cx-size*0.18f,py,cx+size*0.18f,py,paint);
        } else if (faceIcon == 3) {
            paint.setStyle(Paint.Style.FILL); canvas.drawOval(new RectF(cx-size*0.14f,cy+size*0.03f,cx+size*0.14f,cy+size*0.30f),paint);
        } else if (faceIcon == 4) {
            // This branch uses textPaint, so the caller's text state changes: center alignment,
            // bold, size at 22 percent of size, and ink color.
            textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(size*0.22f); textPaint.setColor(ink);
            canvas.drawText("z", cx+size*0.24f, cy-size*0.18f, textPaint);
        } else {
            canvas.drawArc(smile, 20, 140, false, paint);
        }
        // Leaves the paint in FILL with BUTT caps. The color stays ink, and the stroke width stays
        // as last set.
        paint.setStrokeCap(Paint.Cap.BUTT); paint.setStyle(Paint.Style.FILL);
    }

    private static void drawFocusedLiveFanartBackground(Canvas canvas, Paint paint, RectF tmp, Rect imageSrc,
                                                        ImageLoader loader, MediaItem item) {
        // Returns without drawing when the loader, item, URL or bitmap is missing, so that frame
        // gets no fanart.
        if (loader == null || item == null) return;
        String url = bestBackdrop(item);
        if (TextUtils.isEmpty(url)) return;
        Bitmap bitmap = loader.get(url);
        if (bitmap == null) return;
        RectF full = new RectF(0, 0, DW, DH);
        // The fanart is drawn at about half opacity; alpha goes back to 255 after it.
        paint.setAlpha(130);
        // Full-screen center crop. The 130 alpha set above reaches the bitmap through the paint.
        drawBitmapCenterCrop(canvas, paint, imageSrc, bitmap, full, 0f);
        paint.setAlpha(255);
        // Two black scrims follow. The first is vertical: darkest at the bottom (235) and top
        // (210), lighter at 42 percent. The second is horizontal: dark at both sides, with a
        // lighter band at 52 percent.
        paint.setShader(new LinearGradient(0, 0, 0, DH,
                new int[]{Color.argb(210, 0, 0, 0), Color.argb(155, 0, 0, 0), Color.argb(235, 0, 0, 0)},
                new float[]{0f, 0.42f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, DW, DH, paint);
        paint.setShader(null);
        paint.setShader(new LinearGradient(0, 0, DW, 0,
                new int[]{Color.argb(235, 0, 0, 0), Color.argb(90, 0, 0, 0), Color.argb(235, 0, 0, 0)},
                new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, DW, DH, paint);
        paint.setShader(null);
    }

    private static void drawBrandLogo(Context context, Canvas canvas, Paint paint, RectF tmp, Rect imageSrc,
                                      float x, float y, float w, float h) {
        // The lookup runs only while brandBitmap is null and a Context is given. It tries the
        // first drawable name, then the second, and decodes whichever is found; getIdentifier
        // returns 0 when no resource matches.
        try {
            if (brandBitmap == null && context != null) {
                int id = context.getResources().getIdentifier("nezflix_icon", "drawable", context.getPackageName());
                if (id == 0) {
                    id = context.getResources().getIdentifier("fcdflex_icon_foreground", "drawable", context.getPackageName());
                }
                if (id != 0) brandBitmap = BitmapFactory.decodeResource(context.getResources(), id);
            }
            tmp.set(x, y, x + w, y + h);
            if (brandBitmap != null) {
                paint.setAlpha(235);
                // The logo is fitted inside the box without cropping and keeps its aspect ratio.
                drawBitmapInside(canvas, paint, imageSrc, brandBitmap, tmp, 0f);
                paint.setAlpha(255);
            } else {
                // Without a bitmap, a bold red N is drawn with its own TextPaint, right-aligned to
                // the box's right edge, so the shared textPaint is not changed.
                TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                tp.setTypeface(Typeface.DEFAULT_BOLD); tp.setTextSize(46f); tp.setColor(Color.rgb(229, 9, 20));
                tp.setTextAlign(Paint.Align.RIGHT); canvas.drawText("N", x + w, y + 45f, tp);
            }
        } catch (Exception ignored) {}
    }

    private static void drawProfileDropdown(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp,
                                            String profileName, String accountName, int profileColor,
                                            int profileIcon, int profileChoice, int accentColor) {
        // The panel is 585 by 404 at (40, 92), just under the profile button. profileChoice picks
        // the highlighted entry: 0 is the header, 1 is Settings and 2 is Exit. Any other value
        // highlights nothing.
        tmp.set(40f, 92f, 625f, 496f);
        paint.setColor(Color.argb(244, 20, 20, 24));
        canvas.drawRoundRect(tmp, 22f, 22f, paint);
        // A softness of 0 makes both glow strokes 1.2 wide, so this draws a plain grey border
        // rather than a halo.
        glow(canvas, paint, tmp, Color.argb(255, 70, 70, 80), 1.2f, 0f);

        RectF header = new RectF(56f, 108f, 609f, 188f);
        paint.setColor(profileChoice == 0 ? Color.WHITE : Color.argb(44, 255, 255, 255));
        canvas.drawRoundRect(header, 12f, 12f, paint);
        if (profileChoice == 0) glow(canvas, paint, header, accentColor, 2.4f, 8f);
        RectF icon = new RectF(header.left+20f, header.top+14f, header.left+72f, header.top+66f);
        paint.setShader(new LinearGradient(icon.left, icon.top, icon.right, icon.bottom,
                lighten(profileColor, 0.42f), darken(profileColor, 0.35f), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(icon, 9f, 9f, paint);
        paint.setShader(null);
        // Passes 0 for now and takes the highlight flag from profileChoice. The face paints its
        // own gradient tile over the one just drawn, in the same 52-pixel square.
        drawMiniProfileFace(canvas, paint, textPaint, icon.centerX(), icon.centerY(), 52f, profileColor, profileIcon, profileChoice==0, 0L);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(25f);
        textPaint.setColor(profileChoice==0 ? Color.rgb(20,20,20) : Color.WHITE);
        // Empty names fall back to Profile here and to Guest for the account.
        canvas.drawText(TextUtils.isEmpty(profileName) ? "Profile" : profileName, header.left+92f, header.top+35f, textPaint);
        textPaint.setTypeface(Typeface.DEFAULT); textPaint.setTextSize(22f);
        textPaint.setColor(profileChoice==0 ? Color.rgb(60,60,65) : Color.argb(170,255,255,255));
        canvas.drawText("Switch Profiles", header.left+92f, header.top+63f, textPaint);

        textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(24f); textPaint.setColor(Color.argb(215,255,255,255));
        canvas.drawText(TextUtils.isEmpty(accountName) ? "Guest" : accountName, 156f, 260f, textPaint);
        textPaint.setTypeface(Typeface.DEFAULT); textPaint.setTextSize(20f); textPaint.setColor(Color.argb(140,255,255,255));
        canvas.drawText("Account", 156f, 290f, textPaint);
        // Ring of radius 18 at (110, 272), to the left of the account name.
        drawSmallCircleIcon(canvas, paint, 110f, 272f, "i");

        drawProfileMenuOption(canvas, paint, textPaint, tmp, 56f, 324f, 553f, 62f, "Settings", profileChoice==1, accentColor);
        drawProfileMenuOption(canvas, paint, textPaint, tmp, 56f, 396f, 553f, 62f, "Exit", profileChoice==2, accentColor);
    }

    private static void drawSmallCircleIcon(Canvas canvas, Paint paint, float cx, float cy, String mark) {
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3f); paint.setColor(Color.argb(165, 255, 255, 255));
        canvas.drawCircle(cx, cy, 18f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws a 553 by 62 row with the label starting 88 pixels in and an arrow glyph 34 pixels in.
     * It overwrites tmp.
     */
    private static void drawProfileMenuOption(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp,
                                       float x, float y, float w, float h, String label,
                                       boolean focused, int accentColor) {
        tmp.set(x,y,x+w,y+h);
        // A focused option gets a white fill with dark text and an accent glow. Otherwise the fill
        // is faint white with light text.
        paint.setColor(focused ? Color.WHITE : Color.argb(36,255,255,255));
        canvas.drawRoundRect(tmp, 12f,12f,paint);
        if (focused) glow(canvas, paint, tmp, accentColor, 2.4f, 8f);
        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(24f);
        textPaint.setColor(focused ? Color.rgb(20,20,20) : Color.argb(210,255,255,255));
        canvas.drawText(label, x + 88f, y + 40f, textPaint);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(28f);
        canvas.drawText("↗", x + 34f, y + 41f, textPaint);
    }

    /** Movies/Series media page: feature card or shelf, lower rows and category pills. */
    public static void drawMediaScreen(Context context, Canvas canvas, long now, Paint paint, TextPaint textPaint, RectF tmp,
                                       Rect imageSrc, ImageLoader loader,
                                       String pageTitle, MediaItem focused, List<MediaItem> yourNext,
                                       List<MediaItem> continueWatching, List<MediaItem> recentlyAdded,
                                       String recentTitle, int selectedRow, int focusedIndex,
                                       boolean topFocused, int topFocusedIndex, boolean profileMenu,
                                       int profileChoice, String profileName, String accountName,
                                       int profileColor, int profileIcon, int accentColor,
                                       boolean showLogos, boolean clearFeatureCard,
                                       List<DataRepository.LiveCategory> liveCategories,
                                       int selectedCategory, String selectedCategoryId,
                                       List<MediaItem> categoryItems, boolean categoriesFocused,
                                       boolean categoryShelfActive, boolean activeTopCategorySelected) {
        // The row layout depends on Continue Watching. With it, the rows are 0 feature, 1
        // continue, 2 pills preview, 3 pills and 4 category shelf. Without it, every row after 0
        // moves up by one.
        boolean hasContinue = continueWatching != null && !continueWatching.isEmpty();
        // Row indexes shift by one when the Continue Watching row exists.
        int pillsPreviewRow = hasContinue ? 2 : 1;
        int pillsRow = hasContinue ? 3 : 2;
        int categoryShelfRow = pillsRow + 1;
        // categoriesFocused and categoryShelfActive can force the pill state or the category shelf
        // state, whatever selectedRow is.
        boolean pillsFocused = categoriesFocused || selectedRow == pillsRow;
        boolean categoryShelf = categoryShelfActive || selectedRow == categoryShelfRow;

        List<MediaItem> shelfItems = yourNext;
        List<MediaItem> lowerItems;
        String lowerTitle;
        String shelfTitle;
        int lowerRowIndex;
        // Each state sets the shelf and an optional lower row. The category shelf shows
        // categoryItems with nothing below. Row 0 and below keep yourNext, with Continue Watching
        // or Recently Added underneath. Row 1 with Continue Watching shows it as the shelf and
        // Recently Added below. Every other row shows Recently Added alone.
        if (categoryShelf) {
            shelfTitle = findCategoryLabel(liveCategories, selectedCategoryId, pageTitle + " Category");
            shelfItems = categoryItems;
            lowerItems = null;
            lowerTitle = null;
            lowerRowIndex = -1;
        } else if (selectedRow <= 0) {
            lowerItems = hasContinue ? continueWatching : recentlyAdded;
            lowerTitle = hasContinue ? "Continue Watching" : safe(recentTitle, "Recently Added");
            shelfTitle = "";
            lowerRowIndex = 1;
        } else if (selectedRow == 1 && hasContinue) {
            lowerTitle = safe(recentTitle, "Recently Added");
            lowerItems = recentlyAdded;
            shelfTitle = "Continue Watching";
            lowerRowIndex = 2;
            shelfItems = continueWatching;
        } else {
            shelfTitle = safe(recentTitle, "Recently Added");
            shelfItems = recentlyAdded;
            lowerItems = null;
            lowerTitle = null;
            lowerRowIndex = -1;
        }

        // The hero item is the shelf item at the clamped focusedIndex. While the pills are focused
        // it is the first Recently Added item instead. If that is missing, it falls back to the
        // first yourNext item, then to the focused argument.
        MediaItem heroSelected = getFocused(shelfItems, focusedIndex);
        if (pillsFocused) {
            heroSelected = getFocused(recentlyAdded, 0);
        }
        if (heroSelected == null) heroSelected = getFocused(yourNext, 0);
        if (heroSelected == null) heroSelected = focused;

        // Row 0 draws the large full-width feature card from yourNext at focusedIndex instead of
        // the shelf layout, with the lower row at y 982 below it.
        if (selectedRow <= 0 && !pillsFocused && !categoryShelf) {
            MediaItem featured = getFocused(yourNext, focusedIndex);
            if (featured == null) featured = heroSelected;
            drawMediaFeatureCard(canvas, paint, textPaint, tmp, imageSrc, loader, featured,
                    MEDIA_FEATURE_X, MEDIA_FEATURE_Y, MEDIA_FEATURE_W, MEDIA_FEATURE_H,
                    true, accentColor, showLogos, clearFeatureCard);
            if (lowerItems != null) {
                drawPosterRow(canvas, paint, textPaint, tmp, imageSrc, loader, lowerTitle, lowerItems,
                        lowerRowIndex, selectedRow, MEDIA_ROW_LEFT, 982f, accentColor);
            }
        } else if (categoryShelf) {
            boolean focusedLive = heroSelected != null && heroSelected.type == MediaItem.TYPE_LIVE;
            // In the category shelf state the pills move up to y 118 under the top bar, unfocused.
            // The shelf and details shift down: title at 184, cards at 208, details at 708.
            drawMediaCategoryPillsRow(canvas, paint, textPaint, tmp, liveCategories, selectedCategory, selectedCategoryId, false, 66f, 118f, accentColor);
            drawModernShelfAt(canvas, paint, textPaint, tmp, imageSrc, loader, shelfTitle, shelfItems,
                    selectedRow, focusedIndex, heroSelected, accentColor, showLogos, clearFeatureCard,
                    focusedLive, 184f, 208f);
            drawFocusedDetailsAt(canvas, paint, textPaint, heroSelected, focusedLive, FEATURE_X, 708f);
        } else {
            boolean focusedLive = heroSelected != null && heroSelected.type == MediaItem.TYPE_LIVE;
            // While the pills are focused, the shelf shows item 0 and ignores clearFeatureCard, so
            // the feature card is painted rather than cleared.
            drawModernShelf(canvas, paint, textPaint, tmp, imageSrc, loader, shelfTitle, shelfItems,
                    selectedRow, pillsFocused ? 0 : focusedIndex, heroSelected, accentColor, showLogos,
                    clearFeatureCard && !pillsFocused, focusedLive);
            drawFocusedDetails(canvas, paint, textPaint, heroSelected, focusedLive);
            if (lowerItems != null) {
                drawPosterRow(canvas, paint, textPaint, tmp, imageSrc, loader, lowerTitle, lowerItems,
                        lowerRowIndex, selectedRow, 66f, 790f, accentColor);
            }
        }

        // The pills at y 790 are drawn after any lower poster row at the same y, so they cover it.
        // They appear on the preview row and while focused, but never in the category shelf state.
        if (liveCategories != null && !liveCategories.isEmpty() && !categoryShelf
                && (selectedRow == pillsPreviewRow || pillsFocused)) {
            drawMediaCategoryPillsRow(canvas, paint, textPaint, tmp, liveCategories, selectedCategory, selectedCategoryId,
                    pillsFocused, 66f, 790f, accentColor);
        }

        // Darkens the top edge so the top menu stays legible.
        paint.setStyle(Paint.Style.FILL);
        // The top 100 pixels get a black fade from 235 alpha down to clear. It is drawn after the
        // content and before the top bar.
        paint.setShader(new LinearGradient(0, 0, 0, 100,
                new int[]{Color.argb(235, 0, 0, 0), Color.argb(0, 0, 0, 0)},
                new float[]{0f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, DW, 100, paint);
        paint.setShader(null);

        drawTopBar(context, canvas, now, paint, textPaint, tmp, imageSrc, topFocused, topFocusedIndex,
                profileName, profileColor, profileIcon, accentColor);

        if (profileMenu) {
            drawProfileDropdown(canvas, paint, textPaint, tmp, profileName, accountName,
                    profileColor, profileIcon, profileChoice, accentColor);
        }
    }

    /**
     * Returns the name of the first category whose id equals selectedId, skipping null entries. It
     * returns the fallback when the id is empty, nothing matches or the matching name is empty; an
     * empty fallback gives Category.
     */
    private static String findCategoryLabel(List<DataRepository.LiveCategory> categories, String selectedId, String fallback) {
        if (categories != null && !TextUtils.isEmpty(selectedId)) {
            for (DataRepository.LiveCategory category : categories) {
                if (category == null) continue;
                if (selectedId.equals(category.id)) return safe(category.name, fallback);
            }
        }
        return safe(fallback, "Category");
    }

    /**
     * Draws one scrolled row of category pills over a dark band. Each pill is its label width plus
     * 52, clamped to 132 through 250, and the row stops before a pill would cross x 1858.
     */
    private static void drawMediaCategoryPillsRow(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp,
                                                  List<DataRepository.LiveCategory> categories, int selectedCategory,
                                                  String selectedId, boolean rowFocused, float xStart, float y, int accent) {
        if (categories == null || categories.isEmpty()) return;
        final float pillHeight = 48f;
        final float pillGap = 12f;
        final float minWidth = 132f;
        final float maximumHorizontalSpace = DW - 62f;

        paint.setStyle(Paint.Style.FILL);
        // The band fades in from 50 pixels above y and is darkest under the pills.
        paint.setShader(new LinearGradient(0f, y - 50f, 0f, y + pillHeight + 56f,
                new int[]{Color.argb(0, 0, 0, 0), Color.argb(185, 0, 0, 0), Color.argb(215, 0, 0, 0)},
                new float[]{0f, 0.52f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRect(0f, y - 52f, DW, y + pillHeight + 62f, paint);
        paint.setShader(null);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(22f);
        textPaint.setColor(Color.argb(224, 255, 255, 255));
        canvas.drawText("Categories", xStart, y - 18f, textPaint);

        // selectedCategory is clamped into range, so a negative or too-large value selects the
        // first or last pill.
        final int selectedIndex = Math.max(0, Math.min(selectedCategory, categories.size() - 1));
        // Move the first visible pill forward until the pills up to the selected one fit the row.
        int firstIndex;
        // The search starts up to four pills before the selection and is skipped when that start
        // is 0. For example, selectedIndex 10 starts at 6. Five pills are at most 5 × 250 + 4 × 12
        // = 1298 wide, which fits the 1792 available when xStart is 66.
        for (firstIndex = Math.max(0, selectedIndex - 4); firstIndex > 0; firstIndex++) {
            float total = 0f;
            for (int i = firstIndex; i <= selectedIndex && i < categories.size(); i++) {
                DataRepository.LiveCategory item = categories.get(i);
                // Null entries add no width here, matching the draw loop below, which skips them.
                if (item == null) continue;
                textPaint.setTextSize(20f);
                total += Math.max(minWidth, Math.min(250f, textPaint.measureText(safe(item.name, "Category")) + 52f));
                if (i < selectedIndex) total += pillGap;
            }
            if (total <= maximumHorizontalSpace - xStart) break;
        }
        float x = xStart;

        for (int i = firstIndex; i < categories.size(); i++) {
            DataRepository.LiveCategory item = categories.get(i);
            if (item == null) continue;

            String label = safe(item.name, "Category");
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(20f);
            float width = Math.max(minWidth, Math.min(250f, textPaint.measureText(label) + 52f));

            // Pills past the right limit are dropped, not wrapped. Scrolling only makes sure the
            // pills up to the selection fit, so later pills can be cut off.
            if (x + width > maximumHorizontalSpace) {
                break;
            }

            // active marks the pill whose id equals selectedId. focused marks the clamped
            // selection while the row has focus. Focus takes priority over active for both fill
            // and outline.
            boolean active = !TextUtils.isEmpty(selectedId) && selectedId.equals(item.id);
            boolean focused = rowFocused && i == selectedIndex;

            tmp.set(x, y, x + width, y + pillHeight);
            paint.setStyle(Paint.Style.FILL);
            if (focused) {
                paint.setColor(Color.argb(246, 255, 255, 255));
            } else if (active) {
                paint.setColor(Color.argb(170, Color.red(accent), Color.green(accent), Color.blue(accent)));
            } else {
                paint.setColor(Color.argb(88, 255, 255, 255));
            }
            canvas.drawRoundRect(tmp, 24f, 24f, paint);

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(focused ? 3f : 1.6f);
            if (focused) {
                paint.setColor(accent);
            } else if (active) {
                paint.setColor(Color.argb(225, Color.red(accent), Color.green(accent), Color.blue(accent)));
            } else {
                paint.setColor(Color.argb(96, 255, 255, 255));
            }
            canvas.drawRoundRect(tmp, 24f, 24f, paint);

            paint.setStyle(Paint.Style.FILL);
            if (focused) {
                glow(canvas, paint, tmp, accent, 2f, 6f);
            }

            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(20f);
            textPaint.setColor(focused ? Color.rgb(16, 16, 20) : Color.WHITE);
            // The label is ellipsized to the pill width minus 17 on each side and centered,
            // because drawSingleLine moves x by half the maximum width for CENTER.
            drawSingleLine(canvas, textPaint, label, tmp.left + 17f, tmp.centerY() + 7f,
                    width - 34f, Paint.Align.CENTER);
            textPaint.setTextAlign(Paint.Align.LEFT);

            x += width + pillGap;
        }
    }

    /**
     * Draws the full-width feature for the clamped focused item, or for fallback when that entry
     * is null, with an eight-card strip under it. An empty or null list shows only a loading
     * message.
     */
    private static void drawYourNextWatch(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp,
                                          Rect imageSrc, ImageLoader loader, List<MediaItem> items,
                                          int focusedIndex, MediaItem fallback, int accentColor,
                                          boolean showLogos, boolean clearFeatureCard, boolean focused) {
        if (items == null || items.isEmpty()) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(25f);
            textPaint.setColor(Color.WHITE); canvas.drawText("Your Next Watch", 62f, 112f, textPaint);
            textPaint.setTypeface(Typeface.DEFAULT); textPaint.setTextSize(26f);
            textPaint.setColor(Color.argb(190,255,255,255));
            canvas.drawText("Loading recommendations…", 62f, 240f, textPaint);
            return;
        }
        int index = Math.max(0, Math.min(focusedIndex, items.size()-1));
        MediaItem feature = items.get(index) != null ? items.get(index) : fallback;
        drawMediaFeatureCard(canvas, paint, textPaint, tmp, imageSrc, loader, feature,
                MEDIA_FEATURE_X, MEDIA_FEATURE_Y, MEDIA_FEATURE_W, MEDIA_FEATURE_H,
                focused, accentColor, showLogos, clearFeatureCard);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(25f);
        textPaint.setColor(Color.argb(218,255,255,255));
        canvas.drawText("Your Next Watch", MEDIA_ROW_LEFT, MEDIA_STRIP_Y - 22f, textPaint);
        int first = 0;
        // The strip scrolls once the index reaches 7, then keeps the focused card in the seventh
        // slot, capped at the end of the list. Index 9 of 20 gives first 3, so cards 3 to 10 are
        // shown.
        if (index >= 7) first = Math.min(index-6, Math.max(0, items.size()-8));
        for (int render = first; render < Math.min(items.size(), first+8); render++) {
            float rx = MEDIA_ROW_LEFT + (render-first)*(MEDIA_CARD_W + MEDIA_CARD_GAP);
            drawTallModernCard(canvas, paint, textPaint, tmp, imageSrc, loader, items.get(render),
                    rx, MEDIA_STRIP_Y, MEDIA_CARD_W, MEDIA_CARD_H,
                    focused && render == index, accentColor);
        }
    }

    /**
     * Draws up to eight 176 by 228 cards. Only the first card can be focused, and only when
     * rowIndex equals focusedIndex. A null or empty list draws nothing, not even the label.
     */
    private static void drawCompactPosterRow(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp,
                                             Rect imageSrc, ImageLoader loader, String label,
                                             List<MediaItem> items, int rowIndex, int focusedIndex,
                                             float x, float y, int accentColor) {
        if (items == null || items.isEmpty()) return;
        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(22f);
        textPaint.setColor(Color.argb(185,255,255,255)); canvas.drawText(label, x, y - 18f, textPaint);
        float w=176f,h=228f,gap=20f;
        for (int i=0;i<Math.min(items.size(),8);i++,x+=w+gap) drawTallModernCard(canvas, paint, textPaint,
                tmp, imageSrc, loader, items.get(i), x, y, w, h, rowIndex==focusedIndex && i==0, accentColor);
    }

    /** Large media-page card with the backdrop filling the whole card. */
    private static void drawMediaFeatureCard(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp,
                                             Rect imageSrc, ImageLoader loader, MediaItem item,
                                             float x, float y, float w, float h, boolean focused,
                                             int accentColor, boolean showLogos,
                                             boolean clearFeatureCard) {
        // With clearFeatureCard the card area is cleared instead of painted, and the scrims below
        // are still laid over the cleared area.
        tmp.set(x, y, x + w, y + h);
        if (clearFeatureCard) clearCardArea(canvas, paint, tmp, 18f);
        else {
            paint.setColor(Color.argb(255, 18, 18, 24)); canvas.drawRoundRect(tmp, 18f, 18f, paint);
            // Art is looked up by the backdrop-first URL and then by the poster-first URL. The two
            // can differ: with both tmdbBackdrop and image set, the second lookup asks for image.
            Bitmap bitmap = loader == null || item == null ? null : loader.get(bestBackdrop(item));
            if (bitmap == null && loader != null && item != null) bitmap = loader.get(bestPoster(item));
            if (bitmap != null) drawBitmapCenterCrop(canvas, paint, imageSrc, bitmap, tmp, 18f);
            else drawArtFallback(canvas, paint, textPaint, tmp, item, 18f);
        }

        // Two scrims: a left-to-right black fade over the first 75 percent of the width behind the
        // text column, then a bottom fade starting at 38 percent of the height.
        paint.setShader(new LinearGradient(x, y, x + w*0.75f, y,
                new int[]{Color.argb(232,0,0,0), Color.argb(140,0,0,0), Color.argb(15,0,0,0)},
                new float[]{0f, 0.62f, 1f}, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(tmp, 18f, 18f, paint); paint.setShader(null);

        paint.setShader(new LinearGradient(x, y+h*0.38f, x, y+h,
                Color.argb(0,0,0,0), Color.argb(220,0,0,0), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(tmp, 18f, 18f, paint); paint.setShader(null);

        if (focused) glow(canvas, paint, tmp, accentColor, 4f, 14f);
        // The text stacks upward from the play pill. With MEDIA_FEATURE_Y 126 and height 760, the
        // play pill is at 790, the plot at 640, the meta line at 610 and the title at 580.
        float tx = x + 40f;
        float playY = y + h - 96f;
        float plotY = playY - 150f;
        float metaY = plotY - 30f;
        float titleY = metaY - 30f;
        // A clear logo replaces the text title only when logos are enabled and the loader returns
        // a bitmap for that URL. It is fitted in a 440 by 128 box that ends 8 pixels below the
        // title baseline.
        Bitmap logo = showLogos && item != null && !TextUtils.isEmpty(item.tmdbClearLogo) && loader != null
                ? loader.get(item.tmdbClearLogo) : null;
        if (logo != null) drawBitmapInside(canvas, paint, imageSrc, logo, new RectF(tx, titleY-120f, tx+440f, titleY+8f), 0f);
        else {
            textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(56f);
            textPaint.setColor(Color.WHITE); drawSingleLine(canvas, textPaint, item == null ? "" : item.title, tx, titleY, w*0.5f);
        }
        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(22f);
        textPaint.setColor(Color.WHITE); canvas.drawText(buildMeta(item), tx, metaY, textPaint);
        if (focused && item != null) {
            textPaint.setTypeface(Typeface.DEFAULT); textPaint.setTextSize(25f); textPaint.setColor(Color.argb(214,255,255,255));
            // The plot is drawn only when the card is focused: up to three lines, 42 percent of
            // the card wide, which is 754 pixels at full width.
            drawMultiline(canvas, textPaint, safe(item.plot,""), tx, plotY, w*0.42f, 3, 34f);
        }
        drawHeroPill(canvas, paint, textPaint, tx, playY, "▶  Play", true);
    }

    private static void drawHeroPill(Canvas canvas, Paint paint, TextPaint textPaint, float x, float y,
                                     String text, boolean primary) {
        // A primary pill is 150 wide with a near-white fill and dark text; otherwise it is 176
        // wide and grey. Height 56 with radius 28 makes the ends fully round.
        RectF r = new RectF(x,y,x+(primary?150f:176f),y+56f);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(primary ? Color.argb(245,255,255,255) : Color.argb(155,80,82,90));
        canvas.drawRoundRect(r, 28f,28f,paint);
        textPaint.setTextAlign(Paint.Align.CENTER); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(23f);
        textPaint.setColor(primary ? Color.rgb(10,10,12) : Color.WHITE);
        canvas.drawText(text, r.centerX(), r.centerY()+8f, textPaint); textPaint.setTextAlign(Paint.Align.LEFT);
    }

    private static void drawModernShelf(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp, Rect imageSrc,
                                        ImageLoader loader, String title, List<MediaItem> items,
                                        int selectedRow, int focusedIndex, MediaItem selected,
                                        int accentColor, boolean showLogos, boolean clearFeatureCard, boolean liveCards) {
        // Default placement: title baseline at 112 and cards at FEATURE_Y.
        drawModernShelfAt(canvas, paint, textPaint, tmp, imageSrc, loader, title, items,
                selectedRow, focusedIndex, selected, accentColor, showLogos, clearFeatureCard, liveCards, 112f, FEATURE_Y);
    }

    private static void drawModernShelfAt(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp, Rect imageSrc,
                                        ImageLoader loader, String title, List<MediaItem> items,
                                        int selectedRow, int focusedIndex, MediaItem selected,
                                        int accentColor, boolean showLogos, boolean clearFeatureCard, boolean liveCards,
                                        float titleY, float rowY) {
        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(24f);
        textPaint.setColor(Color.WHITE); canvas.drawText(title, FEATURE_X, titleY, textPaint);

        // A null or empty list shows only the title and a loading message.
        if (items == null || items.isEmpty()) {
            textPaint.setTypeface(Typeface.DEFAULT); textPaint.setTextSize(26f); textPaint.setColor(Color.argb(190,255,255,255));
            canvas.drawText("Loading recommendations…", FEATURE_X, rowY + 108f, textPaint);
            return;
        }

        // The clamped focused item becomes the feature card, followed on the right by at most four
        // items after it. Items before the focus are not drawn, so the row moves by one item per
        // step.
        int index = Math.max(0, Math.min(focusedIndex, items.size()-1));
        drawFeatureCard(canvas, paint, textPaint, tmp, imageSrc, loader, items.get(index),
                FEATURE_X, rowY, FEATURE_W, FEATURE_H, true, accentColor, showLogos, clearFeatureCard);

        if (liveCards) {
            // Live channels get landscape cards next to the feature.
            float x = 838f;
            for (int i=index+1;i<Math.min(items.size(),index+5);i++, x+=334f) {
                drawWideModernCard(canvas, paint, textPaint, tmp, imageSrc, loader, items.get(i),
                        x, rowY, 310f, 190f, false, accentColor);
            }
        } else {
            // Tall side cards are 284 wide and as tall as the feature card, so the row lines up at
            // top and bottom.
            float x = 838f; float gap = 20f; float w = 284f;
            for (int i=index+1;i<Math.min(items.size(),index+5);i++, x+=w+gap) {
                drawTallModernCard(canvas, paint, textPaint, tmp, imageSrc, loader, items.get(i),
                        x, rowY, w, FEATURE_H, false, accentColor);
            }
        }
    }

    private static void drawFocusedDetails(Canvas canvas, Paint paint, TextPaint textPaint,
                                           MediaItem item, boolean focusedLive) {
        // Default position: the meta line sits at y 610, below the feature card's bottom at 132 +
        // 426 = 558.
        drawFocusedDetailsAt(canvas, paint, textPaint, item, focusedLive, FEATURE_X, 610f);
    }

    private static void drawFocusedDetailsAt(Canvas canvas, Paint paint, TextPaint textPaint,
                                           MediaItem item, boolean focusedLive, float xStart, float metaY) {
        if (item == null) return;
        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(22f);
        textPaint.setColor(Color.WHITE); canvas.drawText(buildMeta(item), xStart, metaY, textPaint);
        textPaint.setTypeface(Typeface.DEFAULT); textPaint.setTextSize(25f); textPaint.setColor(Color.argb(190,255,255,255));
        // Live items show EPG text and other items their plot, wrapped to 820 wide in up to three
        // lines spaced 33 apart.
        drawMultiline(canvas, textPaint, focusedLive ? buildLiveBody(item) : safe(item.plot,""),
                xStart, metaY + 38f, 820f, 3, 33f);
    }

    private static String buildMeta(MediaItem item) {
        if (item == null) return "";
        // Every type other than live and series is labelled Movie.
        String type = item.type == MediaItem.TYPE_LIVE ? "Live" : item.type == MediaItem.TYPE_SERIES ? "Series" : "Movie";
        // Fields are joined by a spaced bullet, and empty fields are skipped. A series with
        // category Drama, no year and rating 7.5 gives "Series  •  Drama  •  7.5".
        StringBuilder sb = new StringBuilder(type);
        if (!TextUtils.isEmpty(item.categoryName)) sb.append("  •  ").append(item.categoryName);
        if (!TextUtils.isEmpty(item.year)) sb.append("  •  ").append(item.year);
        if (!TextUtils.isEmpty(item.rating)) sb.append("  •  ").append(item.rating);
        return sb.toString();
    }

    private static String buildLiveBody(MediaItem item) {
        if (item == null) return "";
        // Priority order: the current EPG title with its description, then the EPG title alone,
        // then the plot, then a loading or no-guide message chosen by epgRequested.
        if (!TextUtils.isEmpty(item.epgTitle)) {
            if (!TextUtils.isEmpty(item.epgDescription)) return "Now: " + item.epgTitle + ". " + item.epgDescription;
            return "Now: " + item.epgTitle;
        }
        if (!TextUtils.isEmpty(item.plot)) return item.plot;
        return item.epgRequested ? "Loading guide…" : "No EPG information available.";
    }

    /**
     * Draws up to eight 214 by 274 poster cards, 236 apart. The label is drawn even when the list
     * is empty. Here focusedIndex is compared with rowIndex, so callers pass selectedRow and only
     * card 0 can glow.
     */
    private static void drawPosterRow(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp, Rect imageSrc,
                                      ImageLoader loader, String title, List<MediaItem> items,
                                      int rowIndex, int focusedIndex, float x, float y, int accentColor) {
        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(24f);
        textPaint.setColor(Color.argb(210,255,255,255)); canvas.drawText(title, x, y - 22f, textPaint);
        if (items == null || items.isEmpty()) return;
        float w=214f,h=274f,gap=22f;
        for (int i=0;i<Math.min(items.size(),8);i++,x+=w+gap) {
            drawTallModernCard(canvas, paint, textPaint, tmp, imageSrc, loader, items.get(i), x, y,
                    w, h, rowIndex==focusedIndex && i==0, accentColor);
        }
    }

    /**
     * Draws up to six 272 by 156 backdrop cards, 294 apart, with the same rowIndex test as
     * drawPosterRow.
     */
    private static void drawWideLiveRow(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp,
                                        Rect imageSrc, ImageLoader loader, String title, List<MediaItem> items,
                                        int rowIndex, int focusedIndex, float x, float y, int accentColor) {
        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(24f);
        textPaint.setColor(Color.argb(210,255,255,255)); canvas.drawText(title, x, y - 22f, textPaint);
        if (items == null || items.isEmpty()) return;
        float w=272f,h=156f,gap=22f;
        for (int i=0;i<Math.min(items.size(),6);i++,x+=w+gap) {
            drawWideModernCard(canvas, paint, textPaint, tmp, imageSrc, loader, items.get(i), x, y,
                    w, h, rowIndex==focusedIndex && i==0, accentColor);
        }
    }

    private static void drawFeatureCard(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp, Rect imageSrc,
                                        ImageLoader loader, MediaItem item, float x, float y,
                                        float w, float h, boolean focused, int accentColor,
                                        boolean showLogos, boolean clearFeatureCard) {
        // The card uses only the backdrop-first URL and falls back to the gradient placeholder
        // when the loader returns no bitmap.
        tmp.set(x, y, x + w, y + h);
        if (clearFeatureCard) {
            clearCardArea(canvas, paint, tmp, 16f);
        } else {
            paint.setColor(Color.argb(255, 22, 22, 28));
            canvas.drawRoundRect(tmp, 16f, 16f, paint);

            Bitmap bitmap = loader == null || item == null ? null : loader.get(bestBackdrop(item));
            if (bitmap != null) {
                drawBitmapCenterCrop(canvas, paint, imageSrc, bitmap, tmp, 16f);
            } else {
                drawArtFallback(canvas, paint, textPaint, tmp, item, 16f);
            }
        }

        // Two scrims: a left-to-right fade across 72 percent of the width, then a bottom fade
        // starting at 48 percent of the height.
        paint.setShader(new LinearGradient(x, y, x + w * 0.72f, y,
                new int[]{Color.argb(218,0,0,0), Color.argb(110,0,0,0), Color.argb(0,0,0,0)},
                new float[]{0f,0.66f,1f}, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(tmp, 16f, 16f, paint);
        paint.setShader(null);

        paint.setShader(new LinearGradient(x, y + h * 0.48f, x, y + h,
                Color.argb(0,0,0,0), Color.argb(205,0,0,0), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(tmp, 16f, 16f, paint);
        paint.setShader(null);

        if (focused) glow(canvas, paint, tmp, accentColor, 4f, 14f);

        // The logo box runs from (x + 28, y + h - 142) to (x + 360, y + h - 50). Without a logo, a
        // 38-pixel title is drawn at y + h - 76, ellipsized to 62 percent of the width.
        Bitmap logo = showLogos && item != null && !TextUtils.isEmpty(item.tmdbClearLogo) && loader != null
                ? loader.get(item.tmdbClearLogo) : null;
        if (logo != null) {
            drawBitmapInside(canvas, paint, imageSrc, logo,
                    new RectF(x + 28f, y + h - 142f, x + 360f, y + h - 50f), 0f);
        } else {
            textPaint.setTextAlign(Paint.Align.LEFT);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(38f); textPaint.setColor(Color.WHITE);
            drawSingleLine(canvas, textPaint, item == null ? "" : item.title, x + 28f, y + h - 76f, w*0.62f);
        }

        if (item != null && item.type == MediaItem.TYPE_LIVE && !TextUtils.isEmpty(item.epgTitle)) {
            textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextSize(21f); textPaint.setColor(Color.argb(232,255,255,255));
            drawSingleLine(canvas, textPaint, "Now: " + item.epgTitle, x + 28f, y + h - 30f, w * 0.72f);
        }
    }


    /** Clears the card area to full transparency so whatever is behind the canvas shows through. */
    private static void clearCardArea(Canvas canvas, Paint paint, RectF rect, float round) {
        // Saves the style and shader and restores them afterwards. Alpha is set to 255 for the
        // clear and left at 255.
        Paint.Style oldStyle = paint.getStyle();
        Shader oldShader = paint.getShader();
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        // Paint.setBlendMode exists only from API 29, so older releases use the PorterDuff CLEAR
        // xfermode instead. In both cases the mode is unset right after the one draw, so later
        // drawing composites normally.
        if (Build.VERSION.SDK_INT >= 29) {
            paint.setBlendMode(BlendMode.CLEAR);
            canvas.drawRoundRect(rect, round, round, paint);
            paint.setBlendMode(null);
        } else {
            paint.setXfermode(CLEAR_MODE);
            canvas.drawRoundRect(rect, round, round, paint);
            paint.setXfermode(null);
        }
        paint.setStyle(oldStyle);
        paint.setShader(oldShader);
        paint.setAlpha(255);
    }

    /** Portrait card that prefers poster artwork. */
    private static void drawTallModernCard(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp, Rect imageSrc,
                                           ImageLoader loader, MediaItem item, float x, float y,
                                           float w, float h, boolean focused, int accentColor) {
        // A dark base fill goes first, so posters with transparency and missing art sit on dark
        // grey. The art comes from the poster-first URL, else the placeholder, followed by a
        // bottom scrim from 55 percent of the height. Tall cards draw no text of their own.
        tmp.set(x, y, x + w, y + h);
        paint.setColor(Color.argb(255, 22, 22, 28));
        canvas.drawRoundRect(tmp, 16f, 16f, paint);

        Bitmap bitmap = loader == null || item == null ? null : loader.get(bestPoster(item));
        if (bitmap != null) {
            drawBitmapCenterCrop(canvas, paint, imageSrc, bitmap, tmp, 16f);
        } else {
            drawArtFallback(canvas, paint, textPaint, tmp, item, 16f);
        }

        paint.setShader(new LinearGradient(x, y + h * 0.55f, x, y + h,
                Color.argb(0,0,0,0), Color.argb(190,0,0,0), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(tmp, 16f, 16f, paint);
        paint.setShader(null);

        if (focused) {
            glow(canvas, paint, tmp, accentColor, 4f, 14f);
        }
    }

    private static void drawWideModernCard(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp, Rect imageSrc,
                                           ImageLoader loader, MediaItem item, float x, float y,
                                           float w, float h, boolean focused, int accentColor) {
        tmp.set(x, y, x + w, y + h);
        paint.setColor(Color.argb(255, 22, 22, 28));
        canvas.drawRoundRect(tmp, 16f, 16f, paint);

        // Backdrop-first lookup with a poster-first retry, as in drawMediaFeatureCard.
        Bitmap bitmap = loader == null || item == null ? null : loader.get(bestBackdrop(item));
        if (bitmap == null && loader != null && item != null) bitmap = loader.get(bestPoster(item));

        if (bitmap != null) {
            drawBitmapCenterCrop(canvas, paint, imageSrc, bitmap, tmp, 16f);
        } else {
            drawArtFallback(canvas, paint, textPaint, tmp, item, 16f);
        }

        paint.setShader(new LinearGradient(x, y + h * 0.4f, x, y + h,
                new int[]{Color.argb(0,0,0,0), Color.argb(208,0,0,0)},
                new float[]{0f,1f}, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(tmp, 16f, 16f, paint);
        paint.setShader(null);

        if (focused) glow(canvas, paint, tmp, accentColor, 4f, 14f);

        textPaint.setTextAlign(Paint.Align.LEFT); textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(22f);
        textPaint.setColor(Color.WHITE);
        String title = item == null ? "" : item.title;
        // The title sits 44 pixels above the bottom, ellipsized to the card width minus 16 on each
        // side.
        drawSingleLine(canvas, textPaint, title, x+16f, y+h-44f, w-32f);
        if (item != null && item.type == MediaItem.TYPE_LIVE) {
            textPaint.setTypeface(Typeface.DEFAULT); textPaint.setTextSize(18f); textPaint.setColor(Color.argb(205,255,255,255));
            // Live subtitle: the EPG title, else "Loading guide…" when epgRequested is set, else
            // the category name, else Live.
            String sub = !TextUtils.isEmpty(item.epgTitle) ? item.epgTitle : item.epgRequested ? "Loading guide…" : safe(item.categoryName,"Live");
            drawSingleLine(canvas, textPaint, sub, x+16f, y+h-18f, w-32f);
        }
    }

    /**
     * Clamps the index into range, so any int is accepted: -3 gives item 0, and 99 on a 5-item
     * list gives item 4. A null or empty list gives null.
     */
    private static MediaItem getFocused(List<MediaItem> items, int index) {
        if (items == null || items.isEmpty()) return null;
        return items.get(Math.max(0, Math.min(index, items.size()-1)));
    }

    /**
     * Returns the first non-empty of tmdbBackdrop, backdrop, image and tmdbPoster, so wide art
     * wins over posters whenever any exists.
     */
    private static String bestBackdrop(MediaItem item) {
        if (item == null) return "";
        if (!TextUtils.isEmpty(item.tmdbBackdrop)) return item.tmdbBackdrop;
        if (!TextUtils.isEmpty(item.backdrop)) return item.backdrop;
        if (!TextUtils.isEmpty(item.image)) return item.image;
        if (!TextUtils.isEmpty(item.tmdbPoster)) return item.tmdbPoster;
        return "";
    }

    /**
     * Reverse preference: image, tmdbPoster, backdrop, then tmdbBackdrop. Here image comes before
     * tmdbPoster, while bestBackdrop puts both backdrop fields ahead of it.
     */
    private static String bestPoster(MediaItem item) {
        if (item == null) return "";
        if (!TextUtils.isEmpty(item.image)) return item.image;
        if (!TextUtils.isEmpty(item.tmdbPoster)) return item.tmdbPoster;
        if (!TextUtils.isEmpty(item.backdrop)) return item.backdrop;
        if (!TextUtils.isEmpty(item.tmdbBackdrop)) return item.tmdbBackdrop;
        return "";
    }

    private static void drawArtFallback(Canvas canvas, Paint paint, TextPaint textPaint, RectF tmp,
                                        MediaItem item, float radius) {
        // A diagonal slate-to-black gradient, with the item title centered and ellipsized 14
        // pixels inside each side, so cards without art still show their title.
        paint.setShader(new LinearGradient(tmp.left, tmp.top, tmp.right, tmp.bottom,
                Color.rgb(52,54,68), Color.rgb(13,13,18), Shader.TileMode.CLAMP));
        canvas.drawRoundRect(tmp, radius, radius, paint);
        paint.setShader(null);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD); textPaint.setTextSize(25f); textPaint.setColor(Color.argb(220,255,255,255));
        String label = item == null ? "" : item.title;
        drawSingleLine(canvas, textPaint, label, tmp.left+14f, tmp.centerY()+8f, tmp.width()-28f, Paint.Align.CENTER);
    }

    private static void drawBitmapCenterCrop(Canvas canvas, Paint paint, Rect src, Bitmap bitmap,
                                             RectF dest, float radius) {
        if (bitmap == null || dest.width() <= 0f || dest.height() <= 0f) return;
        int bw = bitmap.getWidth(); int bh = bitmap.getHeight();
        if (bw <= 0 || bh <= 0) return;
        // Crops the source around its center to the destination's aspect ratio, then scales it to
        // fill. A 1280 by 720 backdrop into a 780 by 426 card has ratio 1.778 against 1.831, so it
        // is too tall. The crop is (int)(1280 / 1.831) = 699 rows, with top 10 and bottom 709.
        float target = dest.width() / dest.height();
        float imageRatio = bw / (float)bh;
        int left=0, top=0, right=bw, bottom=bh;
        if (imageRatio > target) {
            // An image that is too wide keeps its full height and loses equal columns from both
            // sides. Math.max(1, …) keeps at least one source pixel.
            int crop = Math.max(1, (int)(bh * target)); left=(bw-crop)/2; right=left+crop;
        } else if (imageRatio < target) {
            int crop = Math.max(1, (int)(bw / target)); top=(bh-crop)/2; bottom=top+crop;
        }
        src.set(left,top,right,bottom);
        // The rounded clip is saved and restored around the draw, so it does not affect later
        // drawing.
        canvas.save(); Path clip=new Path(); clip.addRoundRect(dest, radius, radius, Path.Direction.CW); canvas.clipPath(clip);
        // The bitmap is drawn with the paint's alpha, so callers set it first (255 for opaque art).
        canvas.drawBitmap(bitmap, src, dest, paint); canvas.restore();
    }

    static void drawBitmapInside(Canvas canvas, Paint paint, Rect src, Bitmap bitmap,
                                         RectF dest, float radius) {
        if (bitmap == null || dest.width() <= 0f || dest.height() <= 0f) return;
        float bw=bitmap.getWidth(), bh=bitmap.getHeight();
        if (bw <= 0f || bh <= 0f) return;
        // Fit-inside scaling uses the smaller of the two axis ratios, centered in dest. An 800 by
        // 310 logo in a 440 by 128 box uses min(0.55, 0.413) = 0.413, giving about 330 by 128.
        float scale=Math.min(dest.width()/bw, dest.height()/bh);
        float fw=bw*scale, fh=bh*scale;
        RectF r=new RectF(dest.centerX()-fw*0.5f, dest.centerY()-fh*0.5f, dest.centerX()+fw*0.5f, dest.centerY()+fh*0.5f);
        // Clipping to dest applies only for a positive radius. The fitted rect lies inside dest,
        // so only its corners can be cut.
        canvas.save(); if (radius>0f){Path p=new Path();p.addRoundRect(dest,radius,radius,Path.Direction.CW);canvas.clipPath(p);}
        // A null source rect draws the full bitmap. Alpha is forced to 255 before drawing.
        paint.setAlpha(255);canvas.drawBitmap(bitmap,null,r,paint);canvas.restore();
    }

    /**
     * Draws two strokes along the rect's outline with a fixed radius of 18. First comes a 55-alpha
     * halo stroke+softness wide, then a solid stroke in the full color; half of each stroke falls
     * outside the rect. The paint is left in FILL with the glow color, so callers set a color
     * before their next fill.
     */
    static void glow(Canvas canvas, Paint paint, RectF rect, int color, float stroke, float softness) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke+softness);
        paint.setColor(Color.argb(55, Color.red(color), Color.green(color), Color.blue(color)));
        canvas.drawRoundRect(rect, 18f, 18f, paint);
        paint.setStrokeWidth(stroke); paint.setColor(color); canvas.drawRoundRect(rect, 18f, 18f, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    static void drawSingleLine(Canvas canvas, TextPaint textPaint, String text, float x, float y, float maxWidth) {
        drawSingleLine(canvas, textPaint, text, x, y, maxWidth, Paint.Align.LEFT);
    }

    static void drawSingleLine(Canvas canvas, TextPaint textPaint, String text, float x, float y,
                                       float maxWidth, Paint.Align align) {
        // Null or empty text becomes an empty string. The text is cut with an ellipsis to fit
        // maxWidth, which has a floor of 8, so a zero or negative width still passes a positive
        // width.
        CharSequence ellipsized = TextUtils.ellipsize(TextUtils.isEmpty(text) ? "" : text, textPaint,
                Math.max(8f, maxWidth), TextUtils.TruncateAt.END);
        textPaint.setTextAlign(align);
        // x is the left edge of the box. For CENTER and RIGHT it moves to the box's middle or
        // right end, to match the alignment set just above, and that alignment stays set on
        // textPaint.
        if (align == Paint.Align.CENTER) x += maxWidth * 0.5f; else if (align == Paint.Align.RIGHT) x += maxWidth;
        canvas.drawText(ellipsized.toString(), x, y, textPaint);
    }

    static void drawMultiline(Canvas canvas, TextPaint textPaint, String text, float x, float y,
                                      float maxWidth, int maxLines, float lineHeight) {
        // Greedy word wrap: words are added while the line fits maxWidth, and a word that
        // overflows flushes the current line and starts the next. A word wider than maxWidth on
        // its own is still drawn whole. Drawing stops after maxLines lines with no ellipsis, so
        // text needing six lines with maxLines 3 shows only the first three.
        if (TextUtils.isEmpty(text)) return;
        String[] words = text.split("\\s+");
        String line = ""; int lines = 0;
        for (String word : words) {
            String test = line.length() == 0 ? word : line + " " + word;
            if (textPaint.measureText(test) > maxWidth && line.length() > 0) {
                canvas.drawText(line, x, y + lines * lineHeight, textPaint);
                lines++; if (lines >= maxLines) return;
                line = word;
            } else line = test;
        }
        // Draws the last, partly filled line when a line slot remains.
        if (lines < maxLines && line.length() > 0) canvas.drawText(line, x, y + lines * lineHeight, textPaint);
    }

    /**
     * A null or empty value becomes the fallback.
     */
    private static String safe(String value, String fallback) { return TextUtils.isEmpty(value) ? fallback : value; }

    /**
     * Moves each channel toward 255 by amount, clamped to 0 through 1, and drops alpha. rgb(200,
     * 40, 40) with 0.42 gives (223, 130, 130).
     */
    private static int lighten(int color, float amount) {
        amount = Math.max(0f, Math.min(1f, amount));
        return Color.rgb((int)(Color.red(color)+(255-Color.red(color))*amount),
                (int)(Color.green(color)+(255-Color.green(color))*amount),
                (int)(Color.blue(color)+(255-Color.blue(color))*amount));
    }

    /**
     * Scales each channel by 1 - amount and also drops alpha. rgb(200, 40, 40) with 0.35 gives
     * (130, 26, 26).
     */
    private static int darken(int color, float amount) {
        amount = Math.max(0f, Math.min(1f, amount));
        return Color.rgb((int)(Color.red(color)*(1f-amount)), (int)(Color.green(color)*(1f-amount)),
                (int)(Color.blue(color)*(1f-amount)));
    }
}
