/*
 * Fetches the portal's categories, streams, details and guide through player API actions and turns
 * the JSON into LiveCategory and MediaItem objects. Each public load method runs its requests and
 * parsing on a new thread. It then posts one runnable to the main thread, which writes the results
 * into the public lists or the MediaItem and runs the callback. The catalog, details and guide
 * calls go through fetch, which returns null on any failure; the parse helpers turn that null into
 * null or an empty list. httpGet and decode are package-visible, and AppUpdateManager uses httpGet
 * for its manifest.
 */
package com.prirotec.my.flextv;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The portal's catalog over one XtreamSession. Requests run on background threads and their
 * results are applied on the main thread before the caller's callback runs, so the lists are only
 * changed on the main thread. A failed request or bad JSON leaves the lists as they were.
 */
public class DataRepository {
    /** Used for live, movie and series categories alike. */
    public static class LiveCategory {
        /**
         * Defaults of "" let lookups and comparisons run without null checks; parseItems uses id
         * as a map key and channelsOf compares it.
         */
        public String id = "";
        public String name = "";
    }

    private final XtreamSession session;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Written only inside loadCatalog's main-thread post, so readers on the main thread see either
     * the old contents or the whole new set.
     */
    public final List<LiveCategory> liveCategories = new ArrayList<LiveCategory>();
    public final List<LiveCategory> movieCategories = new ArrayList<LiveCategory>();
    public final List<LiveCategory> seriesCategories = new ArrayList<LiveCategory>();
    public final List<MediaItem> live = new ArrayList<MediaItem>();
    public final List<MediaItem> movies = new ArrayList<MediaItem>();
    public final List<MediaItem> series = new ArrayList<MediaItem>();

    public DataRepository(XtreamSession session) {
        this.session = session;
    }

    /**
     * The portal's answer to a sign-in, for XtreamSession.fromLoginJson; null when the request
     * fails or the answer is not a JSON object. Blocks, so it is called off the main thread.
     */
    public static JSONObject requestLogin(String server, String username, String password) {
        // A throwaway session that carries only the server and credentials, so playerApiUrl can
        // build the sign-in address with an empty action.
        XtreamSession probe = new XtreamSession();
        probe.apiBase = server;
        probe.username = username;
        probe.password = password;
        try {
            // An answer that is a JSON array or not JSON at all makes the JSONObject constructor
            // throw, which yields null.
            return new JSONObject(httpGet(probe.playerApiUrl("")));
        } catch (Exception e) {
            return null;
        }
    }

    public void loadCatalog(final Runnable done) {
        new Thread(new Runnable() {
            @Override public void run() {
                // The six requests run one after another on this single thread. Categories come
                // first because parseItems needs their names.
                final List<LiveCategory> liveCats = parseCategories(fetch("get_live_categories", ""));
                final List<LiveCategory> movieCats = parseCategories(fetch("get_vod_categories", ""));
                final List<LiveCategory> seriesCats = parseCategories(fetch("get_series_categories", ""));
                final List<MediaItem> liveItems = parseItems(fetch("get_live_streams", ""), MediaItem.TYPE_LIVE, liveCats);
                final List<MediaItem> movieItems = parseItems(fetch("get_vod_streams", ""), MediaItem.TYPE_MOVIE, movieCats);
                final List<MediaItem> seriesItems = parseItems(fetch("get_series", ""), MediaItem.TYPE_SERIES, seriesCats);
                // The lists are swapped only inside this post, so drawing on the main thread never
                // sees a half-filled list.
                handler.post(new Runnable() {
                    @Override public void run() {
                        // replace skips a null result, so one failed action keeps its previous
                        // list while the others update.
                        replace(liveCategories, liveCats);
                        replace(movieCategories, movieCats);
                        replace(seriesCategories, seriesCats);
                        replace(live, liveItems);
                        replace(movies, movieItems);
                        replace(series, seriesItems);
                        // done runs even when every request failed, so callers cannot rely on it
                        // to mean there is new data.
                        if (done != null) done.run();
                    }
                });
            }
        }, "FlexTV-Catalog").start();
    }

    /**
     * Movie or series details, once per item: get_vod_info or get_series_info. A failed request
     * clears detailsRequested so that a later call tries again.
     */
    public void loadDetails(final MediaItem item, final Runnable done) {
        // Returns at once while a load is in flight or after one succeeded, so repeated focus
        // changes cost one request per item.
        if (item == null || item.detailsRequested || item.detailsLoaded) return;
        if (item.type != MediaItem.TYPE_MOVIE && item.type != MediaItem.TYPE_SERIES) return;
        // Set before the thread starts, so a second call arriving before the answer returns early.
        item.detailsRequested = true;
        new Thread(new Runnable() {
            @Override public void run() {
                final boolean movie = item.type == MediaItem.TYPE_MOVIE;
                // Example: a movie with id 12 fetches get_vod_info with "&vod_id=12"; a series
                // uses get_series_info with "&series_id=". The id is URL-encoded.
                Object answer = fetch(movie ? "get_vod_info" : "get_series_info", (movie ? "&vod_id=" : "&series_id=") + enc(item.id));
                final JSONObject root = answer instanceof JSONObject ? (JSONObject) answer : null;
                // Seasons are parsed on the worker thread. Movies and failed requests give null,
                // so item.seasons is left untouched.
                final List<MediaItem.SeriesSeason> seasons = movie || root == null ? null : parseSeasons(root.optJSONObject("episodes"));
                handler.post(new Runnable() {
                    @Override public void run() {
                        // Cleared in both outcomes. On failure detailsLoaded stays false, so the
                        // next focus on the item asks again.
                        item.detailsRequested = false;
                        if (root != null) {
                            applyInfo(item, root.optJSONObject("info"));
                            JSONObject data = root.optJSONObject("movie_data");
                            // Only a non-empty extension replaces the one taken from the stream
                            // list.
                            if (data != null && !TextUtils.isEmpty(data.optString("container_extension", ""))) {
                                item.containerExtension = data.optString("container_extension", "");
                            }
                            if (seasons != null) {
                                item.seasons.clear();
                                item.seasons.addAll(seasons);
                            }
                            // Marked loaded whenever the answer was a JSON object, even if it
                            // lacked info or episodes.
                            item.detailsLoaded = true;
                        }
                        if (done != null) done.run();
                    }
                });
            }
        }, "FlexTV-Details").start();
    }

    /**
     * The channel's guide from get_short_epg, once per channel. While it loads, epgRequested is
     * set; afterwards epgLoaded is, and the item holds the programme on now.
     */
    public void loadEpg(final MediaItem item, final Runnable done) {
        // Only live channels have a guide; any other item type returns without a request.
        if (item == null || item.type != MediaItem.TYPE_LIVE || item.epgRequested || item.epgLoaded) return;
        item.epgRequested = true;
        new Thread(new Runnable() {
            @Override public void run() {
                Object answer = fetch("get_short_epg", "&stream_id=" + enc(item.id) + "&limit=8");
                // A failed request or an answer without epg_listings leaves programs empty. The
                // item is still marked loaded below, so it is not asked for again.
                JSONArray listings = answer instanceof JSONObject ? ((JSONObject) answer).optJSONArray("epg_listings") : null;
                final List<MediaItem.EpgProgram> programs = new ArrayList<MediaItem.EpgProgram>();
                final List<String[]> times = new ArrayList<String[]>();
                for (int i = 0; listings != null && i < listings.length(); i++) {
                    JSONObject o = listings.optJSONObject(i);
                    if (o == null) continue;
                    MediaItem.EpgProgram p = new MediaItem.EpgProgram();
                    p.title = decode(o.optString("title", ""));
                    p.description = decode(o.optString("description", ""));
                    // Timestamps arrive in seconds and are stored in ms; missing ones become 0.
                    p.startMs = o.optLong("start_timestamp", 0L) * 1000L;
                    p.endMs = o.optLong("stop_timestamp", 0L) * 1000L;
                    // Entries without a title, or ending at or before their start (for example
                    // both 0), are dropped.
                    if (TextUtils.isEmpty(p.title) || p.endMs <= p.startMs) continue;
                    programs.add(p);
                    // times stays index-aligned with programs and holds the portal's own start and
                    // end text for the same entry.
                    times.add(new String[]{o.optString("start", ""), o.optString("end", "")});
                }
                handler.post(new Runnable() {
                    @Override public void run() {
                        item.epgRequested = false;
                        // Set even when nothing came back, so the guide is fetched at most once
                        // per item, unlike details.
                        item.epgLoaded = true;
                        item.epgPrograms.clear();
                        item.epgPrograms.addAll(programs);
                        // The programme on now is chosen at the moment the result is applied on
                        // the main thread. The start is inclusive and the end exclusive: a
                        // 20:00-21:00 entry matches at 20:00 but not at 21:00.
                        long now = System.currentTimeMillis();
                        for (int i = 0; i < programs.size(); i++) {
                            MediaItem.EpgProgram p = programs.get(i);
                            if (p.startMs > now || now >= p.endMs) continue;
                            item.epgTitle = p.title;
                            item.epgDescription = p.description;
                            item.epgStart = times.get(i)[0];
                            item.epgEnd = times.get(i)[1];
                            item.epgStartSeconds = p.startMs / 1000L;
                            item.epgEndSeconds = p.endMs / 1000L;
                            // The first matching entry in portal order wins.
                            break;
                        }
                        if (done != null) done.run();
                    }
                });
            }
        }, "FlexTV-EPG").start();
    }

    private static <T> void replace(List<T> target, List<T> loaded) {
        // A null result from a failed fetch keeps the old contents, while an empty list clears
        // them.
        if (loaded == null) return;
        target.clear();
        target.addAll(loaded);
    }

    /** A JSON array or object from the portal, or null when the request or the JSON fails. */
    private Object fetch(String action, String extra) {
        try {
            String body = httpGet(session.playerApiUrl(action) + extra).trim();
            // The body is trimmed first. A body starting with "[" is parsed as an array and
            // anything else as an object, so an object answer to a list action still returns
            // non-null.
            return body.startsWith("[") ? new JSONArray(body) : new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    private static List<LiveCategory> parseCategories(Object answer) {
        // Only an array counts as a category list; an object or null gives null, so replace keeps
        // the old list.
        if (!(answer instanceof JSONArray)) return null;
        JSONArray arr = (JSONArray) answer;
        List<LiveCategory> out = new ArrayList<LiveCategory>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            LiveCategory c = new LiveCategory();
            c.id = o.optString("category_id", "");
            c.name = o.optString("category_name", "");
            out.add(c);
        }
        return out;
    }

    private static List<MediaItem> parseItems(Object answer, int type, List<LiveCategory> categories) {
        if (!(answer instanceof JSONArray)) return null;
        // Maps category id to name, so each item gets its category name without a nested search.
        // With null categories, every name comes out "" through safe.
        HashMap<String, String> names = new HashMap<String, String>();
        if (categories != null) {
            for (LiveCategory c : categories) names.put(c.id, c.name);
        }
        JSONArray arr = (JSONArray) answer;
        List<MediaItem> out = new ArrayList<MediaItem>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            MediaItem item = new MediaItem(type);
            // Series use series_id and cover, while live and movie streams use stream_id and
            // stream_icon.
            item.id = o.optString(type == MediaItem.TYPE_SERIES ? "series_id" : "stream_id", "");
            item.title = o.optString("name", "");
            item.image = o.optString(type == MediaItem.TYPE_SERIES ? "cover" : "stream_icon", "");
            item.categoryId = o.optString("category_id", "");
            item.categoryName = safe(names.get(item.categoryId));
            item.rating = o.optString("rating", "");
            item.plot = o.optString("plot", "");
            item.epgChannelId = o.optString("epg_channel_id", "");
            item.year = year(o.optString("releaseDate", ""));
            JSONArray backdrops = o.optJSONArray("backdrop_path");
            // Only the first backdrop is kept.
            if (backdrops != null) item.backdrop = backdrops.optString(0, "");
            if (!TextUtils.isEmpty(o.optString("container_extension", ""))) {
                item.containerExtension = o.optString("container_extension", "");
            }
            // Series sort by last_modified and the others by added. Unparseable values become 0,
            // which puts them last in a newest-first sort.
            item.addedTimestamp = parseLong(o.optString(type == MediaItem.TYPE_SERIES ? "last_modified" : "added", ""));
            // Items without an id are left out of the list.
            if (!TextUtils.isEmpty(item.id)) out.add(item);
        }
        return out;
    }

    private static void applyInfo(MediaItem item, JSONObject info) {
        if (info == null) return;
        // Details only overwrite list values with non-empty text, except the image, which is
        // filled only when the list gave none.
        if (!TextUtils.isEmpty(info.optString("plot", ""))) item.plot = info.optString("plot", "");
        // The image falls back from movie_image to cover to "".
        if (TextUtils.isEmpty(item.image)) item.image = info.optString("movie_image", info.optString("cover", ""));
        JSONArray backdrops = info.optJSONArray("backdrop_path");
        if (backdrops != null && !TextUtils.isEmpty(backdrops.optString(0, ""))) item.backdrop = backdrops.optString(0, "");
        // Accepts either spelling of the release date key, trying the lowercase one first.
        String released = year(info.optString("releasedate", info.optString("releaseDate", "")));
        if (!TextUtils.isEmpty(released)) item.year = released;
        if (!TextUtils.isEmpty(info.optString("rating", ""))) item.rating = info.optString("rating", "");
    }

    /** Seasons in number order, each with its episodes in number order. */
    private static List<MediaItem.SeriesSeason> parseSeasons(JSONObject episodes) {
        List<MediaItem.SeriesSeason> out = new ArrayList<MediaItem.SeriesSeason>();
        if (episodes == null) return out;
        Iterator<String> keys = episodes.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONArray arr = episodes.optJSONArray(key);
            if (arr == null) continue;
            MediaItem.SeriesSeason season = new MediaItem.SeriesSeason();
            // Season keys are numbers as text, so "2" gives season 2. A non-numeric key becomes
            // season 0 and sorts first.
            season.seasonNum = (int) parseLong(key);
            season.name = "Season " + season.seasonNum;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                MediaItem.SeriesEpisode e = new MediaItem.SeriesEpisode();
                e.id = o.optString("id", "");
                e.title = o.optString("title", "");
                // A missing episode_num falls back to the 1-based position in the array, and a
                // missing season to the key's number.
                e.episodeNum = o.optInt("episode_num", i + 1);
                e.seasonNum = o.optInt("season", season.seasonNum);
                if (!TextUtils.isEmpty(o.optString("container_extension", ""))) {
                    e.containerExtension = o.optString("container_extension", "");
                }
                JSONObject info = o.optJSONObject("info");
                if (info != null) {
                    e.plot = info.optString("plot", "");
                    e.duration = info.optString("duration", "");
                    e.image = info.optString("movie_image", "");
                }
                season.episodes.add(e);
            }
            // Collections.sort is stable, so episodes with equal numbers keep their array order.
            Collections.sort(season.episodes, new Comparator<MediaItem.SeriesEpisode>() {
                @Override public int compare(MediaItem.SeriesEpisode a, MediaItem.SeriesEpisode b) {
                    return Integer.compare(a.episodeNum, b.episodeNum);
                }
            });
            out.add(season);
        }
        Collections.sort(out, new Comparator<MediaItem.SeriesSeason>() {
            @Override public int compare(MediaItem.SeriesSeason a, MediaItem.SeriesSeason b) {
                return Integer.compare(a.seasonNum, b.seasonNum);
            }
        });
        return out;
    }

    /** Guide text comes base64-encoded; text that is not strict base64 of UTF-8 is kept as sent. */
    static String decode(String value) {
        // A cheap shape test first: the length must be a multiple of four and every character in
        // the base64 alphabet, with at most two trailing "=".
        if (value.length() % 4 != 0 || !value.matches("[A-Za-z0-9+/]+={0,2}")) return value;
        try {
            // Plain words can pass the shape test, so the decoder here is strict. newDecoder
            // reports malformed UTF-8 by throwing instead of substituting, and the catch then
            // returns the original text.
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Base64.decode(value, Base64.DEFAULT))).toString().trim();
        } catch (Exception e) {
            return value;
        }
    }

    /** "2021-05-04" gives "2021"; anything shorter than a year gives "". */
    private static String year(String date) {
        return date != null && date.length() >= 4 ? date.substring(0, 4) : "";
    }

    private static long parseLong(String value) {
        try {
            // Trims first; null, empty or non-numeric text gives 0.
            return Long.parseLong(value.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    private static String enc(String value) {
        try {
            // Null becomes "" before encoding, so the query parameter is present but empty.
            return URLEncoder.encode(safe(value), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static String httpGet(String spec) throws Exception {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            // Blocks, so it is only called from worker threads in this document. For HTTP error
            // statuses getInputStream throws, and the exception reaches the caller.
            conn = (HttpURLConnection) new URL(spec).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "FlexTV");
            in = new BufferedInputStream(conn.getInputStream());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) out.write(buffer, 0, read);
            // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
            // response declares.
            return out.toString("UTF-8");
        } finally {
            // A failing close is ignored, so it cannot replace the returned body or the original
            // exception.
            try {
                if (in != null) in.close();
            } catch (Exception ignored) {
            }
            if (conn != null) conn.disconnect();
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
