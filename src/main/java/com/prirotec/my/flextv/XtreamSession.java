/*
 * Holds one account's credentials and server addresses, and builds Xtream-style request and media
 * URLs from them. fromLoginJson is the entry point that fills a session from a login response:
 * status and display name come from user_info, and the base addresses come from server_info.
 * playerApiUrl puts form-encoded credentials into a query string, while streamUrl and
 * seriesEpisodeUrl put percent-encoded credentials into the path. The static helpers normalise
 * server addresses typed by the user.
 */
package com.prirotec.my.flextv;

import android.text.TextUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Simple Xtream-style JSON API helper.
 */
public class XtreamSession {
    /**
     * apiBase serves player_api requests and streamBase serves media paths; fromLoginJson always
     * gives both the same value.
     */
    public String apiBase = "https://portal.streamhost.example";
    public String streamBase = "https://portal.streamhost.example";
    public String username = "";
    public String password = "";
    /**
     * Raw status from user_info; it stays empty when that is absent, which isActiveEnough counts
     * as active.
     */
    public String accountStatus = "";
    public String customerName = "VIEWPLUS";
    public String rawServerInfo = "";

    /**
     * Starts from the given server and replaces it with the address from server_info when a host
     * is reported, unless that address would turn an https server into plain http.
     */
    public static XtreamSession fromLoginJson(String server, String username, String password, JSONObject root) {
        XtreamSession s = new XtreamSession();
        // A null server becomes an empty string here, so the startsWith checks below cannot fail
        // on null.
        server = stripTrailingSlash(server);
        s.username = username == null ? "" : username;
        s.password = password == null ? "" : password;
        s.apiBase = server;
        s.streamBase = server;

        try {
            JSONObject user = root.optJSONObject("user_info");
            if (user != null) {
                s.accountStatus = user.optString("status", "");
                // Falls back to the login username when user_info has no username; without
                // user_info the default name stays.
                s.customerName = user.optString("username", s.username);
            }
            JSONObject info = root.optJSONObject("server_info");
            if (info != null) {
                s.rawServerInfo = info.toString();
                String protocol = info.optString("server_protocol", "");
                // The protocol comes from server_protocol, then protocol, then the scheme of the
                // given server.
                if (TextUtils.isEmpty(protocol)) protocol = info.optString("protocol", "");
                if (TextUtils.isEmpty(protocol)) protocol = server.startsWith("https") ? "https" : "http";

                String host = info.optString("url", "");
                String port = info.optString("port", "");
                // https_port replaces the plain port only when the chosen protocol is https.
                if ("https".equalsIgnoreCase(protocol)) {
                    String httpsPort = info.optString("https_port", "");
                    if (!TextUtils.isEmpty(httpsPort)) port = httpsPort;
                }
                boolean downgrade = server.startsWith("https") && !"https".equalsIgnoreCase(protocol);
                if (!TextUtils.isEmpty(host) && !downgrade) {
                    String built = protocol + "://" + host;
                    if (!TextUtils.isEmpty(port) && !"80".equals(port) && !"443".equals(port)) {
                        built += ":" + port;
                    }
                    s.apiBase = stripTrailingSlash(built);
                    s.streamBase = stripTrailingSlash(built);
                }
            }
        } catch (Exception ignored) {
        }
        // On any exception, including a null root, the fields already set are kept, so the session
        // falls back to the given server.
        return s;
    }

    /**
     * Produces base + "/player_api.php?username=u&password=p", adding "&action=..." only for a
     * non-empty action.
     */
    public String playerApiUrl(String action) {
        StringBuilder sb = new StringBuilder();
        sb.append(stripTrailingSlash(apiBase));
        sb.append("/player_api.php?");
        sb.append("username=").append(enc(username));
        sb.append("&password=").append(enc(password));
        if (!TextUtils.isEmpty(action)) {
            sb.append("&action=").append(enc(action));
        }
        return sb.toString();
    }

    /**
     * Live items map to a .ts path, and movies use their container extension or mp4; a null item
     * or any other type returns the bare base.
     */
    public String streamUrl(MediaItem item) {
        String base = stripTrailingSlash(streamBase);
        if (item == null) return base;
        if (item.type == MediaItem.TYPE_LIVE) {
            return base + "/live/" + encPath(username) + "/" + encPath(password) + "/" + item.id + ".ts";
        }
        if (item.type == MediaItem.TYPE_MOVIE) {
            String ext = TextUtils.isEmpty(item.containerExtension) ? "mp4" : item.containerExtension;
            return base + "/movie/" + encPath(username) + "/" + encPath(password) + "/" + item.id + "." + ext;
        }
        return base;
    }

    public String seriesEpisodeUrl(MediaItem parent, MediaItem.SeriesEpisode episode) {
        // Returns an empty string when there is no episode id to address.
        if (episode == null || TextUtils.isEmpty(episode.id)) return "";
        String base = stripTrailingSlash(streamBase);
        String ext = TextUtils.isEmpty(episode.containerExtension) ? "mp4" : episode.containerExtension;
        return base + "/series/" + encPath(username) + "/" + encPath(password) + "/" + episode.id + "." + ext;
    }

    public boolean isActiveEnough() {
        // True for an empty status, for "active" or "true" in any case, and for "1".
        return TextUtils.isEmpty(accountStatus) || "active".equalsIgnoreCase(accountStatus) || "1".equals(accountStatus) || "true".equalsIgnoreCase(accountStatus);
    }

    /**
     * Removes every trailing slash, so "a//" becomes "a"; null becomes an empty string.
     */
    public static String stripTrailingSlash(String url) {
        if (url == null) return "";
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    public static String ensureHttpBase(String input) {
        if (input == null || input.trim().length() == 0) return "https://portal.streamhost.example";
        String value = input.trim();
        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            value = "http://" + value;
        }
        return stripTrailingSlash(value);
    }

    /**
     * UTF-8 form encoding; a failure yields an empty string rather than an exception.
     */
    private static String enc(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static String encPath(String value) {
        // URLEncoder form-encoding converts spaces to +; paths normally expect %20.
        return enc(value).replace("+", "%20");
    }
}
