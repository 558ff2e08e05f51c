/*
 * Keeps the list of local profiles as a single JSON array string in private SharedPreferences,
 * with no in-memory cache, so every call re-reads or rewrites the whole list. loadProfiles parses
 * that string into fresh Profile objects and fills in defaults, while saveProfiles serialises a
 * list and replaces what was stored. saveProfile is a read-modify-write keyed by id that builds on
 * these two. createProfile only builds a profile, with defaults derived from the current stored
 * count, and leaves saving to the caller. importLegacyIfNeeded uses both to seed one profile when
 * the store is empty.
 */
package com.prirotec.my.flextv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local profiles.
 * Each profile has its own name, colour, face and saved login.
 */
public class ProfileStore {
    /**
     * The preferences file name and the single key under which the whole profile list is stored as
     * JSON text.
     */
    private static final String PREFS = "flextv_profiles";
    private static final String KEY_PROFILES = "profiles_json";

    /**
     * Face codes run from 0 to 6; loadProfiles clamps stored values to this range and
     * createProfile cycles through them with number % 7.
     */
    public static final int FACE_HAPPY = 0;
    public static final int FACE_SAD = 1;
    public static final int FACE_ANGRY = 2;
    public static final int FACE_EXCITED = 3;
    public static final int FACE_SLEEPY = 4;
    public static final int FACE_COOL = 5;
    public static final int FACE_EVIL_HAPPY = 6;

    /**
     * Seven default colours used cyclically by position, so the profile at index 8 gets the colour
     * at index 1.
     */
    private static final int[] DEFAULT_COLORS = new int[] {
            Color.rgb(0, 150, 255),
            Color.rgb(235, 105, 45),
            Color.rgb(30, 175, 175),
            Color.rgb(235, 190, 40),
            Color.rgb(180, 95, 255),
            Color.rgb(255, 86, 160),
            Color.rgb(0, 190, 100)
    };

    /**
     * Mutable holder; id is the key that saveProfile and findById match on, and color is an ARGB
     * int as produced by Color.rgb.
     */
    public static class Profile {
        public String id;
        public String name;
        public String username;
        public String password;
        public String server;
        public int color;
        public int face;
    }

    private final SharedPreferences prefs;

    public ProfileStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns a new list on each call, empty when nothing has been stored yet.
     */
    public ArrayList<Profile> loadProfiles() {
        ArrayList<Profile> profiles = new ArrayList<Profile>();
        String raw = prefs.getString(KEY_PROFILES, "");
        if (TextUtils.isEmpty(raw)) return profiles;
        // Malformed JSON yields no profiles; entries that are not objects are skipped.
        try {
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Profile p = new Profile();
                p.id = o.optString("id", "");
                p.name = o.optString("name", "Profile");
                p.username = o.optString("username", "");
                p.password = o.optString("password", "");
                p.server = o.optString("server", "portal.streamhost.example");
                // The fallback colour uses the position in the stored array, which still counts
                // any entries skipped as non-objects.
                p.color = o.optInt("color", DEFAULT_COLORS[i % DEFAULT_COLORS.length]);
                // Clamps the stored face to the FACE_HAPPY..FACE_EVIL_HAPPY range; a missing value
                // falls back to the index, so the profile at index 9 gets face 2.
                p.face = Math.max(FACE_HAPPY, Math.min(FACE_EVIL_HAPPY, o.optInt("face", i % 7)));
                // Entries without an id are dropped only after their defaults are filled, so a
                // profile saved with an empty id does not come back on load.
                if (!TextUtils.isEmpty(p.id)) profiles.add(p);
            }
        } catch (Exception ignored) {
        }
        return profiles;
    }

    /**
     * Null list or null entries give an empty array or are skipped, and null strings are stored as
     * empty; if building fails part-way, the entries added so far are still written.
     */
    public void saveProfiles(List<Profile> profiles) {
        JSONArray arr = new JSONArray();
        try {
            if (profiles != null) {
                for (Profile p : profiles) {
                    if (p == null) continue;
                    JSONObject o = new JSONObject();
                    o.put("id", safe(p.id));
                    o.put("name", safe(p.name));
                    o.put("username", safe(p.username));
                    o.put("password", safe(p.password));
                    o.put("server", TextUtils.isEmpty(p.server) ? "portal.streamhost.example" : p.server);
                    o.put("color", p.color);
                    o.put("face", p.face);
                    arr.put(o);
                }
            }
        } catch (Exception ignored) {
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following loadProfiles already sees this list.
        prefs.edit().putString(KEY_PROFILES, arr.toString()).apply();
    }

    /**
     * Replaces the first stored profile whose id matches, treating a null id as empty, or appends
     * the profile otherwise, then rewrites the whole list.
     */
    public void saveProfile(Profile profile) {
        if (profile == null) return;
        ArrayList<Profile> profiles = loadProfiles();
        boolean replaced = false;
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i) != null && safe(profiles.get(i).id).equals(safe(profile.id))) {
                profiles.set(i, profile);
                replaced = true;
                break;
            }
        }
        if (!replaced) profiles.add(profile);
        saveProfiles(profiles);
    }

    /**
     * The current stored count drives every default: with two stored profiles the result is named
     * "Profile 3" and gets colour index 2, face 2 and an id ending in "_2".
     */
    public Profile createProfile(String name, String username, String password, String server) {
        int number = loadProfiles().size();
        Profile p = new Profile();
        p.id = "profile_" + System.currentTimeMillis() + "_" + number;
        p.name = TextUtils.isEmpty(name) ? (number == 0 ? "Master user" : "Profile " + (number + 1)) : name;
        p.username = safe(username);
        p.password = safe(password);
        p.server = TextUtils.isEmpty(server) ? "portal.streamhost.example" : server;
        p.color = DEFAULT_COLORS[number % DEFAULT_COLORS.length];
        p.face = number % 7;
        return p;
    }

    /**
     * Linear search that returns the first match, or null for an empty id or a null list.
     */
    public Profile findById(List<Profile> profiles, String id) {
        if (TextUtils.isEmpty(id) || profiles == null) return null;
        for (Profile p : profiles) {
            if (p != null && id.equals(p.id)) return p;
        }
        return null;
    }

    /**
     * Acts only when nothing is stored and both username and password are non-empty, so
     * createProfile sees a count of 0.
     */
    public void importLegacyIfNeeded(String username, String password, String server) {
        ArrayList<Profile> profiles = loadProfiles();
        if (!profiles.isEmpty()) return;
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) return;
        Profile p = createProfile("Master user", username, password, server);
        ArrayList<Profile> one = new ArrayList<Profile>();
        one.add(p);
        saveProfiles(one);
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
