/*
 * Keeps favorite tracks as JSON objects in one private SharedPreferences string holding a JSON
 * array. Each mutator reads the whole list through list, edits it in memory and writes it back
 * through save. All members but toJsonArray lock on the class, so one read-modify-write does not
 * interleave with another in this process. Tracks are matched by the pair of their platform and id
 * strings.
 */
package com.evnoto.player.player;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native favorites store. Stored as a JSON array under
 * SharedPreferences key "items" in prefs file "ocean_favorites".
 */
public final class Favorites {

    private static final String PREF = "ocean_favorites";
    private static final String KEY = "items";

    private Favorites() {}

    public static synchronized List<JSONObject> list(Context context) {
        List<JSONObject> out = new ArrayList<>();
        try {
            SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // An absent key reads as an empty array, and entries that are not objects are skipped.
            String raw = sp.getString(KEY, "[]");
            JSONArray arr = new JSONArray(raw);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) out.add(o);
            }
        } catch (Exception e) {
            // Never throw out of list() — a corrupt entry must not break the UI.
            e.printStackTrace();
        }
        // When reading or parsing fails, the entries collected so far are returned, so callers
        // never see an exception.
        return out;
    }

    private static synchronized void save(Context context, List<JSONObject> items) {
        try {
            JSONArray arr = new JSONArray();
            for (JSONObject o : items) arr.put(o);
            SharedPreferences sp = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            sp.edit().putString(KEY, arr.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized boolean contains(Context context, String platform, String id) {
        for (JSONObject o : list(context)) {
            // optString turns a missing field into an empty string, so entries lacking platform or
            // id match only an empty query.
            if (platform.equals(o.optString("platform")) && id.equals(o.optString("id"))) return true;
        }
        return false;
    }

    /** Adds if absent, removes if present. Returns the new state (true = added). */
    public static synchronized boolean toggle(Context context, JSONObject track) {
        List<JSONObject> items = list(context);
        String platform = track.optString("platform");
        String id = track.optString("id");
        for (int i = 0; i < items.size(); i++) {
            JSONObject o = items.get(i);
            // Only the first match is removed before returning false; save takes the class lock
            // this method already holds, which is allowed because Java locks are reentrant.
            if (platform.equals(o.optString("platform")) && id.equals(o.optString("id"))) {
                items.remove(i);
                save(context, items);
                return false;
            }
        }
        items.add(track);
        save(context, items);
        return true;
    }

    public static synchronized void add(Context context, JSONObject track) {
        List<JSONObject> items = list(context);
        // Appends without checking for an existing match, so calling it twice stores the track
        // twice; toggle does check.
        items.add(track);
        save(context, items);
    }

    public static synchronized void remove(Context context, String platform, String id) {
        List<JSONObject> items = list(context);
        for (int i = 0; i < items.size(); i++) {
            JSONObject o = items.get(i);
            if (platform.equals(o.optString("platform")) && id.equals(o.optString("id"))) {
                // Stops at the first match; save still runs when nothing matched and rewrites the
                // same list.
                items.remove(i);
                break;
            }
        }
        save(context, items);
    }

    /**
     * Not synchronized itself, but it reads through list, which is.
     */
    public static String toJsonArray(Context context) {
        JSONArray arr = new JSONArray();
        try {
            for (JSONObject o : list(context)) arr.put(o);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr.toString();
    }
}
