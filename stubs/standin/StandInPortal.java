// Stand-in, not part of the app: an Xtream-style portal and update host for the tests and the start command.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for an Xtream-style portal and for the app's update host, not the real portal
 * software: a small HTTP server on the JDK's com.sun.net.httpserver for the tests and the start
 * command. It answers player_api.php, the stream paths, placeholder images and an update manifest
 * from a catalog file (stubs/catalog.json, or one given). Addresses in the catalog that start with
 * "/" are its own and are answered with the address it was reached by in front.
 */
public class StandInPortal {
    private static final String[] LIVE_FIELDS = {"stream_id", "name", "stream_icon", "epg_channel_id", "category_id", "added"};
    private static final String[] VOD_FIELDS = {"stream_id", "name", "stream_icon", "rating", "added", "category_id", "container_extension"};
    private static final String[] SERIES_FIELDS = {"series_id", "name", "cover", "plot", "releaseDate", "rating", "backdrop_path", "category_id", "last_modified"};

    private final HttpServer server;
    private final JSONObject catalog;
    private final File folder;

    public StandInPortal(int port, File catalogFile) throws Exception {
        catalog = new JSONObject(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8));
        folder = catalogFile.getAbsoluteFile().getParentFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /** The default catalog, stubs/catalog.json, beside the media files. */
    public StandInPortal(int port) throws Exception {
        this(port, new File("stubs/catalog.json"));
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.equals("/player_api.php")) {
            JSONObject account = findAccount(query.get("username"), query.get("password"));
            String action = query.get("action");
            if (action == null || action.isEmpty()) {
                sendJson(exchange, 200, login(account, base));
            } else if (account == null) {
                sendJson(exchange, 401, new JSONObject().put("user_info", new JSONObject().put("auth", 0)));
            } else {
                sendJson(exchange, 200, absolute(api(action, query), base));
            }
        } else if (path.startsWith("/live/") || path.startsWith("/movie/") || path.startsWith("/series/")) {
            stream(exchange, path);
        } else if (path.startsWith("/images/") && path.endsWith(".png")) {
            send(exchange, 200, "image/png", placeholderPng(path));
        } else if (path.equals("/update/manifest.json")) {
            JSONObject update = catalog.getJSONObject("update");
            sendJson(exchange, 200, new JSONObject().put("versionCode", update.getInt("versionCode"))
                    .put("versionName", update.getString("versionName")).put("url", base + "/update/flextv.apk"));
        } else if (path.equals("/update/flextv.apk")) {
            send(exchange, 200, "application/vnd.android.package-archive", updatePackage());
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject login(JSONObject account, String base) throws Exception {
        if (account == null) return new JSONObject().put("user_info", new JSONObject().put("auth", 0));
        String host = base.substring("http://".length());
        int colon = host.lastIndexOf(':');
        JSONObject user = new JSONObject().put("auth", 1).put("status", account.getString("status"))
                .put("username", account.getString("username"));
        JSONObject info = new JSONObject().put("url", colon > 0 ? host.substring(0, colon) : host)
                .put("port", colon > 0 ? host.substring(colon + 1) : "80").put("https_port", "")
                .put("server_protocol", "http");
        return new JSONObject().put("user_info", user).put("server_info", info);
    }

    private Object api(String action, Map<String, String> query) throws Exception {
        String category = query.get("category_id");
        if (action.equals("get_live_categories")) return catalog.getJSONArray("live_categories");
        if (action.equals("get_vod_categories")) return catalog.getJSONArray("vod_categories");
        if (action.equals("get_series_categories")) return catalog.getJSONArray("series_categories");
        if (action.equals("get_live_streams")) return list("live_streams", LIVE_FIELDS, category);
        if (action.equals("get_vod_streams")) return list("vod_streams", VOD_FIELDS, category);
        if (action.equals("get_series")) return list("series", SERIES_FIELDS, category);
        if (action.equals("get_vod_info")) return vodInfo(find("vod_streams", "stream_id", query.get("vod_id")));
        if (action.equals("get_series_info")) return seriesInfo(find("series", "series_id", query.get("series_id")));
        if (action.equals("get_short_epg") || action.equals("get_simple_data_table")) {
            JSONObject channel = find("live_streams", "stream_id", query.get("stream_id"));
            boolean table = action.equals("get_simple_data_table");
            int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 4;
            return new JSONObject().put("epg_listings", channel == null ? new JSONArray()
                    : guide(channel, table ? -2 : 0, table ? 10 : limit));
        }
        return new JSONArray();
    }

    private JSONArray list(String name, String[] fields, String category) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray all = catalog.getJSONArray(name);
        for (int i = 0; i < all.length(); i++) {
            JSONObject item = all.getJSONObject(i);
            if (category != null && !category.isEmpty() && !category.equals(item.optString("category_id"))) continue;
            JSONObject row = new JSONObject();
            for (String field : fields) {
                if (item.has(field)) row.put(field, item.get(field));
            }
            out.put(row);
        }
        return out;
    }

    private JSONObject find(String name, String key, String id) throws Exception {
        JSONArray all = catalog.getJSONArray(name);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString(key).equals(id)) return all.getJSONObject(i);
        }
        return null;
    }

    private Object vodInfo(JSONObject movie) throws Exception {
        if (movie == null) return new JSONArray();
        JSONObject info = new JSONObject().put("plot", movie.optString("plot"))
                .put("movie_image", movie.optString("stream_icon"))
                .put("backdrop_path", new JSONArray().put(movie.optString("backdrop")))
                .put("releasedate", movie.optString("releasedate")).put("rating", movie.optString("rating"))
                .put("duration", movie.optString("duration"));
        JSONObject data = new JSONObject().put("stream_id", movie.get("stream_id"))
                .put("container_extension", movie.optString("container_extension"));
        return new JSONObject().put("info", info).put("movie_data", data);
    }

    private Object seriesInfo(JSONObject series) throws Exception {
        if (series == null) return new JSONArray();
        JSONObject info = new JSONObject();
        for (String field : SERIES_FIELDS) {
            if (series.has(field)) info.put(field, series.get(field));
        }
        JSONObject episodes = new JSONObject();
        JSONObject seasons = series.getJSONObject("seasons");
        Iterator<String> keys = seasons.keys();
        while (keys.hasNext()) {
            String season = keys.next();
            JSONArray list = seasons.getJSONArray(season);
            JSONArray out = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject episode = list.getJSONObject(i);
                // Each episode is reported with container_extension mp4 and the series cover as
                // its image, whatever the catalog holds for that episode, whereas a real portal
                // reports each episode's own values.
                out.put(new JSONObject().put("id", episode.getString("id")).put("episode_num", episode.optInt("episode_num", i + 1))
                        .put("season", Integer.parseInt(season)).put("title", episode.getString("title"))
                        .put("container_extension", "mp4")
                        .put("info", new JSONObject().put("plot", episode.optString("plot"))
                                .put("duration", episode.optString("duration"))
                                .put("movie_image", series.optString("cover"))));
            }
            episodes.put(season, out);
        }
        return new JSONObject().put("info", info).put("episodes", episodes);
    }

    /**
     * The schedule repeats in slots of slot_minutes from the epoch, so the programme on now is the
     * one at the current slot's index. Slots run from the current slot plus `from` (negative:
     * earlier) for `count` slots.
     */
    private JSONArray guide(JSONObject channel, int from, int count) throws Exception {
        JSONArray schedule = channel.getJSONArray("schedule");
        long slotSeconds = channel.optLong("slot_minutes", 30) * 60L;
        // Programmes are the channel's schedule list repeated in fixed slots counted from the
        // epoch, not dated guide data as a real portal serves.
        long current = System.currentTimeMillis() / 1000L / slotSeconds;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        JSONArray out = new JSONArray();
        for (long slot = current + from; slot < current + from + count; slot++) {
            JSONObject programme = schedule.getJSONObject((int) (slot % schedule.length()));
            long start = slot * slotSeconds;
            long stop = start + slotSeconds;
            out.put(new JSONObject().put("id", String.valueOf(slot))
                    .put("epg_id", channel.optString("epg_channel_id"))
                    .put("title", base64(programme.getString("title")))
                    .put("description", base64(programme.optString("description")))
                    .put("start", format.format(new Date(start * 1000L)))
                    .put("end", format.format(new Date(stop * 1000L)))
                    .put("start_timestamp", String.valueOf(start))
                    .put("stop_timestamp", String.valueOf(stop)));
        }
        return out;
    }

    private void stream(HttpExchange exchange, String path) throws Exception {
        String[] parts = path.split("/");
        // /kind/user/pass/id.ext gives ["", kind, user, pass, id.ext].
        if (parts.length != 5 || findAccount(parts[2], parts[3]) == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String id = parts[4].contains(".") ? parts[4].substring(0, parts[4].indexOf('.')) : parts[4];
        boolean listed;
        if (parts[1].equals("live")) listed = find("live_streams", "stream_id", id) != null;
        else if (parts[1].equals("movie")) listed = find("vod_streams", "stream_id", id) != null;
        else listed = seriesHasEpisode(id);
        if (!listed) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        boolean live = parts[1].equals("live");
        // Each listed live item gets the same sample.ts, and each listed film or episode the same
        // sample.mp4, whatever its id, whereas a real portal streams the item that was asked for.
        byte[] media = Files.readAllBytes(new File(folder, live ? "sample.ts" : "sample.mp4").toPath());
        send(exchange, 200, live ? "video/mp2t" : "video/mp4", media);
    }

    private boolean seriesHasEpisode(String id) throws Exception {
        JSONArray all = catalog.getJSONArray("series");
        for (int i = 0; i < all.length(); i++) {
            JSONObject seasons = all.getJSONObject(i).getJSONObject("seasons");
            Iterator<String> keys = seasons.keys();
            while (keys.hasNext()) {
                JSONArray list = seasons.getJSONArray(keys.next());
                for (int e = 0; e < list.length(); e++) {
                    if (list.getJSONObject(e).getString("id").equals(id)) return true;
                }
            }
        }
        return false;
    }

    private JSONObject findAccount(String username, String password) throws Exception {
        JSONArray accounts = catalog.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString("username").equals(username) && account.getString("password").equals(password)) {
                return account;
            }
        }
        return null;
    }

    /** Puts the base address in front of every string that starts with "/". */
    private static Object absolute(Object value, String base) throws Exception {
        if (value instanceof String && ((String) value).startsWith("/")) return base + value;
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value;
            JSONArray out = new JSONArray();
            for (int i = 0; i < in.length(); i++) out.put(absolute(in.get(i), base));
            return out;
        }
        if (value instanceof JSONObject) {
            JSONObject in = (JSONObject) value;
            JSONObject out = new JSONObject();
            Iterator<String> keys = in.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                out.put(key, absolute(in.get(key), base));
            }
            return out;
        }
        return value;
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One solid colour a picture, taken from its name, so that each item shows its own: posters
     * 200x300, "-wide" pictures 320x180, logos 160x90.
     */
    private static byte[] placeholderPng(String path) throws IOException {
        int width = path.contains("-wide") ? 320 : path.contains("logo-") ? 160 : 200;
        int height = path.contains("-wide") ? 180 : path.contains("logo-") ? 90 : 300;
        int hash = path.hashCode();
        byte[] rgb = {(byte) (60 + (hash & 0x7f)), (byte) (60 + ((hash >> 8) & 0x7f)), (byte) (60 + ((hash >> 16) & 0x7f))};
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) {
            raw.write(0);
            for (int x = 0; x < width; x++) raw.write(rgb, 0, 3);
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream headerData = new DataOutputStream(header);
        headerData.writeInt(width);
        headerData.writeInt(height);
        headerData.write(new byte[]{8, 2, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", packed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        stream.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        stream.write(typeBytes);
        stream.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        stream.writeInt((int) crc.getValue());
    }

    /** A package file stands in for the update: an archive that names its version. */
    private byte[] updatePackage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("version.txt"));
        zip.write(catalog.getJSONObject("update").getString("versionName").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static Map<String, String> parseQuery(String raw) throws Exception {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
        send(exchange, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
