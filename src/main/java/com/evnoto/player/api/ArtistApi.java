/*
 * Looks up artists and their songs on two platforms keyed "wy" and "kg", returning Artist records
 * and MusicApi.Track rows. Each public entry point branches on the platform string: "wy" goes to
 * JSON endpoints, with search sent as a WeapiCrypto-encrypted form, and any other value takes the
 * kg path. kg artist search has no endpoint of its own; it groups the first page of a kg song
 * search by singerId. kg song lists try a singer-id query first and fall back to a name search
 * when that yields null or nothing. Requests share one mobile User-Agent and, where sent, a
 * per-platform cookie from SessionStore.
 */
package com.evnoto.player.api;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 歌手：搜索、热门歌曲、全部歌曲与详情。
 *   wy → 网易云 weapi 歌手搜索（type=100）。
 *   kg → 不走歌手搜索接口，而是从歌曲搜索结果里取每首歌的 singerId，
 *        按 id 聚合去重，并数出每个歌手在本次结果里出现几次。
 *
 * songCount 在 kg 聚合时只是"在本次搜索结果里出现了几次"，不是歌手的全部作品数。
 */
public final class ArtistApi {

    private static final String TAG = "OceanArtist";
    /**
     * Sent as the User-Agent header on every request this class makes directly.
     */
    private static final String UA =
            "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";

    /**
     * Static helpers only, so no instances are ever created.
     */
    private ArtistApi() { }

    /** 歌手条目。id 是对应平台的歌手 id，songCount 是歌曲数（kg 聚合时为命中次数）。 */
    public static final class Artist {
        /**
         * Fields start as empty strings and 0, so an entry that is never filled in still
         * serializes to empty values.
         */
        public String id = "";
        public String platform = "";
        public String name = "";
        public String cover = "";
        public String desc = "";
        public long songCount = 0L;

        /**
         * Builds a flat object with the six fields under their own names. A failing put is
         * swallowed, so the method returns whatever was added so far instead of throwing.
         */
        public JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("id", id);
                o.put("platform", platform);
                o.put("name", name);
                o.put("cover", cover);
                o.put("desc", desc);
                o.put("songCount", songCount);
            } catch (Exception ignored) { }
            return o;
        }
    }

    // ---------- 歌手搜索 / 聚合 ----------

    /**
     * 歌手搜索。
     * @return wy 为网易云歌手搜索结果；kg 为从歌曲搜索聚合出的歌手，名字与关键词对得上的在前，
     *         同一档内按命中歌曲数降序；keyword 为空返回空列表。
     */
    public static List<Artist> searchArtists(String platform, String keyword) throws Exception {
        // A null or whitespace-only keyword returns an empty list before any network call. Every
        // platform other than "wy", null included, is routed to kg aggregation.
        if (keyword == null || keyword.trim().length() == 0) return new ArrayList<Artist>();
        if ("wy".equals(platform)) return searchWyArtists(keyword);
        return searchKgArtists(keyword);
    }

    /**
     * Song-search failures are logged and turned into an empty list, so this path does not
     * propagate network errors even though it declares throws.
     */
    private static List<Artist> searchKgArtists(String keyword) throws Exception {
        // 从第一页歌曲搜索结果里按 singerId 聚合歌手
        List<Artist> out = new ArrayList<Artist>();
        List<MusicApi.Track> tracks;
        try {
            // Only page 1 is read, so both the set of artists and their hit counts reflect that
            // single page.
            tracks = MusicApi.getShared().search("kg", keyword, 1);
        } catch (Exception e) {
            Log.w(TAG, "酷狗歌曲搜索失败，无法聚合歌手: " + e);
            return out;
        }
        if (tracks == null) return out;
        // Insertion order records first appearance. Because Collections.sort is stable and the
        // comparator returns 0 on full ties, tied artists keep this order.
        LinkedHashMap<String, Artist> map = new LinkedHashMap<String, Artist>();
        HashMap<String, Integer> count = new HashMap<String, Integer>();
        for (MusicApi.Track t : tracks) {
            String id = t.singerId == null ? "" : t.singerId;
            // A track without a singerId or without an artist name is skipped entirely: it creates
            // no entry and adds no count.
            if (id.length() == 0 || t.artist == null || t.artist.length() == 0) continue;
            Artist a = map.get(id);
            // Name and cover come from the first track seen for an id; later tracks with the same
            // id only raise the count. For example, singerIds 7, 9, 7 give entry 7 with count 2
            // and entry 9 with count 1.
            if (a == null) {
                a = new Artist();
                a.id = id;
                a.platform = "kg";
                a.name = t.artist;
                a.cover = t.artwork;
                map.put(id, a);
            }
            Integer c = count.get(id);
            count.put(id, (c == null ? 0 : c) + 1);
        }
        // Copies each id's count onto its entry while moving entries into the output list in
        // first-seen order.
        for (Artist a : map.values()) {
            Integer c = count.get(a.id);
            a.songCount = c == null ? 0 : c;
            out.add(a);
        }
        // 先把名字与关键词对得上的排到前面，同一档内再按命中歌曲数降序。
        final String kw = keyword.trim();
        // Sorts in two tiers: artists whose names match the keyword come first, then higher
        // songCount. With keyword "Jay", an artist named "Jay Chou" with 1 hit sorts before an
        // artist named "Other" with 5 hits.
        Collections.sort(out, new Comparator<Artist>() {
            @Override public int compare(Artist a, Artist b) {
                boolean am = nameMatches(a.name, kw);
                boolean bm = nameMatches(b.name, kw);
                // When exactly one side matches, that side wins: returning 1 when only b matches
                // puts a after b.
                if (am != bm) return bm ? 1 : -1;
                // Descending count, so 5 hits sorts before 2.
                if (a.songCount != b.songCount) return a.songCount > b.songCount ? -1 : 1;
                return 0;
            }
        });
        return out;
    }

    /** 歌手名是否和搜索关键词"对得上"：去掉首尾空白后，任一方包含另一方（双向兜底——
     * 既支持搜全名也支持搜简称/子串，不强求两边完全相等）。 */
    private static boolean nameMatches(String name, String keyword) {
        // Null is treated as empty. If either side is empty the result is false, so a nameless
        // artist never counts as a match. The match is case-sensitive: name "Jay" with keyword
        // "Jay Chou" matches because the keyword contains the name, but "jay" would not.
        String a = (name == null ? "" : name.trim());
        String b = (keyword == null ? "" : keyword.trim());
        if (a.length() == 0 || b.length() == 0) return false;
        return a.contains(b) || b.contains(a);
    }

    /**
     * Asks for the first 20 artist results (type 100, offset 0). Network errors and non-JSON
     * bodies propagate to the caller, because nothing here catches them.
     */
    private static List<Artist> searchWyArtists(String keyword) throws Exception {
        JSONObject o = new JSONObject();
        o.put("s", keyword);
        o.put("limit", 20);
        o.put("type", 100);
        o.put("offset", 0);
        o.put("csrf_token", "");
        String[] p = WeapiCrypto.params(o.toString());
        // The two strings from WeapiCrypto.params become the params and encSecKey form fields,
        // each URL-encoded.
        String form = "params=" + enc(p[0]) + "&encSecKey=" + enc(p[1]);
        String body = Http.postForm("https://music.163.com/weapi/search/get",
                new String[]{"User-Agent", UA,
                        "Content-Type", "application/x-www-form-urlencoded",
                        "Referer", "https://music.163.com/",
                        "Cookie", cookieFor("wy")}, form);
        List<Artist> out = new ArrayList<Artist>();
        JSONObject resp = new JSONObject(body);
        JSONObject result = resp.optJSONObject("result");
        JSONArray arr = result == null ? null : result.optJSONArray("artists");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject a = arr.optJSONObject(i);
            if (a == null) continue;
            Artist ar = new Artist();
            // A missing id becomes "0" here and is filtered out below.
            ar.id = String.valueOf(a.optLong("id", 0L));
            ar.platform = "wy";
            ar.name = a.optString("name");
            // Prefers picUrl, falls back to img1v1Url, and otherwise leaves the cover empty.
            ar.cover = a.optString("picUrl", a.optString("img1v1Url", ""));
            ar.songCount = a.optLong("musicSize", 0L);
            // Entries without a usable id or name are dropped, so the list can hold fewer than 20
            // items.
            if (!ar.id.equals("0") && ar.name.length() != 0) out.add(ar);
        }
        return out;
    }

    // ---------- 歌手详情（热门 / 全部）----------

    /**
     * 歌手热门歌曲：
     *   wy → 网易云 artist/top/song 接口，最多 pageSize 首（默认 20）。
     *   kg → 先按 singerId 拉歌手歌曲第一页，拿不到再按歌手名搜歌兜底。
     */
    public static List<MusicApi.Track> topSongs(String platform, String singerId, String singerName, int pageSize) throws Exception {
        if ("wy".equals(platform)) {
            return wyTopSongs(singerId, pageSize);
        } else {
            // For kg, a null result (a non-numeric id or a failed request) and an empty result
            // both fall back to a name search. The fallback's hits are not filtered by singer.
            List<MusicApi.Track> hot = kgSingerSongs(singerId, 1, pageSize);
            if (hot == null || hot.isEmpty()) hot = kgSongsByName(singerName, pageSize);
            return hot;
        }
    }

    /**
     * The id is appended to the URL unencoded. The endpoint returns the whole songs array, which
     * is truncated here: with 50 songs, pageSize 10 gives 10 rows and pageSize 0 gives 20.
     */
    private static List<MusicApi.Track> wyTopSongs(String singerId, int pageSize) throws Exception {
        String url = "https://music.163.com/api/artist/top/song?id=" + singerId;
        String body = Http.get(url, "User-Agent", UA,
                "Referer", "https://music.163.com/",
                "Cookie", cookieFor("wy"));
        List<MusicApi.Track> out = new ArrayList<MusicApi.Track>();
        // An empty body yields an empty list; a body that is not JSON throws from the constructor
        // below.
        if (body == null || body.length() == 0) return out;
        JSONObject root = new JSONObject(body);
        JSONArray arr = root.optJSONArray("songs");
        if (arr == null) return out;
        int limit = Math.min(arr.length(), pageSize > 0 ? pageSize : 20);
        for (int i = 0; i < limit; i++) {
            JSONObject t = arr.optJSONObject(i);
            // Rows that wyTrack rejects (missing or empty id) are skipped, so fewer than limit
            // rows can come back.
            MusicApi.Track row = wyTrack(t);
            if (row != null) out.add(row);
        }
        return out;
    }

    /**
     * 歌手全部作品：分页拉，wy 每页默认 50 个，kg 每页默认 30 个。
     */
    public static List<MusicApi.Track> allSongs(String platform, String singerId, String singerName, int page, int pageSize) throws Exception {
        if ("wy".equals(platform)) {
            return wyAllSongs(singerId, page, pageSize);
        } else {
            List<MusicApi.Track> all = kgSingerSongs(singerId, page, pageSize);
            // Only the first page falls back to the name search, which has no later pages; past the
            // singer's last page the result stays empty.
            if ((all == null || all.isEmpty()) && page <= 1) all = kgSongsByName(singerName, pageSize);
            return all;
        }
    }

    private static List<MusicApi.Track> wyAllSongs(String singerId, int page, int pageSize) throws Exception {
        // Paging math: limit defaults to 50, and offset is (page - 1) * limit with pages below 1
        // clamped to 0. For example, page 3 with pageSize 0 gives limit 50 and offset 100.
        int limit = pageSize > 0 ? pageSize : 50;
        int offset = Math.max(0, page - 1) * limit;
        String url = "https://music.163.com/api/artist/songs?id=" + singerId + "&order=hot&limit=" + limit + "&offset=" + offset;
        String body = Http.get(url, "User-Agent", UA,
                "Referer", "https://music.163.com/",
                "Cookie", cookieFor("wy"));
        List<MusicApi.Track> out = new ArrayList<MusicApi.Track>();
        if (body == null || body.length() == 0) return out;
        JSONObject root = new JSONObject(body);
        JSONArray arr = root.optJSONArray("songs");
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i);
            MusicApi.Track row = wyTrack(t);
            if (row != null) out.add(row);
        }
        return out;
    }

    /**
     * 根据歌手 id 拉基本信息。wy 返回 name/picUrl/musicSize 和简介；
     * kg 用酷狗 mobilecdn 歌手详情接口，拿不到封面则用一首歌的 cover 兜底。
     */
    public static Artist detail(String platform, String singerId, String fallbackName) throws Exception {
        // Starts from fallbackName so that a usable entry comes back even if every request fails.
        // Each request sits in its own try block, logs on failure and leaves fields unchanged.
        Artist a = new Artist();
        a.id = singerId == null ? "" : singerId;
        a.platform = platform == null ? "wy" : platform;
        a.name = fallbackName == null ? "" : fallbackName;
        // Two sequential requests are made: basic info, then the description. A failure in the
        // first does not stop the second.
        if ("wy".equals(platform)) {
            try {
                String body = Http.get("https://music.163.com/api/artist/detail?id=" + singerId, "User-Agent", UA,
                        "Referer", "https://music.163.com/",
                        "Cookie", cookieFor("wy"));
                if (body != null && body.length() > 0) {
                    JSONObject root = new JSONObject(body);
                    JSONObject data = root.optJSONObject("data");
                    JSONObject artist = data == null ? null : data.optJSONObject("artist");
                    if (artist != null) {
                        // Name keeps its current value if absent. Cover takes picUrl, then cover.
                        // songCount becomes 0 when musicSize is missing.
                        a.name = artist.optString("name", a.name);
                        a.cover = artist.optString("picUrl", artist.optString("cover", ""));
                        a.songCount = artist.optLong("musicSize", 0L);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "歌手详情失败: " + e);
            }
            // 再拉简介
            try {
                String body = Http.get("https://music.163.com/api/artist/desc?id=" + singerId, "User-Agent", UA,
                        "Referer", "https://music.163.com/",
                        "Cookie", cookieFor("wy"));
                if (body != null && body.length() > 0) {
                    JSONObject root = new JSONObject(body);
                    a.desc = root.optString("briefDesc", "");
                }
            } catch (Exception e) {
                Log.w(TAG, "歌手描述失败: " + e);
            }
        } else {
            // 酷狗：用手机端歌手详情
            a.name = fallbackName == null ? "" : fallbackName;
            try {
                String body = Http.get("https://mobilecdn.kugou.com/api/v3/singer/info?singerid=" + singerId + "&with_res_tag=1",
                        "User-Agent", UA);
                if (body != null && body.length() > 0) {
                    JSONObject root = new JSONObject(body);
                    // Only a status of 1 is accepted; any other value leaves the defaults in
                    // place.
                    if (root.optInt("status", 0) == 1) {
                        JSONObject data = root.optJSONObject("data");
                        if (data != null) {
                            a.name = firstNonEmpty(data.optString("singername"), a.name);
                            // Takes the first non-empty of three image fields and substitutes 400
                            // for the {size} placeholder. firstNonEmpty never returns null, so
                            // cover stays non-null.
                            a.cover = firstNonEmpty(data.optString("imgurl"), data.optString("avatar"), data.optString("img"))
                                    .replace("{size}", "400");
                            a.songCount = data.optLong("songcount", 0L);
                            a.desc = firstNonEmpty(data.optString("intro"), data.optString("profile"));
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "酷狗歌手信息失败: " + e);
            }
            // kg 兜底：若拿不到 cover，从歌名搜索第一条里借一张封面
            if (a.cover.length() == 0) {
                try {
                    List<MusicApi.Track> any = kgSongsByName(fallbackName, 1);
                    if (any != null && !any.isEmpty()) a.cover = any.get(0).artwork;
                } catch (Exception ignored) { }
            }
        }
        return a;
    }

    // ---------- 酷狗：按 singerid 拉歌 ----------

    private static List<MusicApi.Track> kgSingerSongs(String singerId, int page, int pageSize) {
        // Returns null, not an empty list, for a bad id or any failure, and callers treat null
        // like an empty list when deciding to fall back. Ids must consist only of characters
        // Character.isDigit accepts.
        if (singerId == null || singerId.length() == 0) return null;
        for (int i = 0; i < singerId.length(); i++) {
            char c = singerId.charAt(i);
            if (!Character.isDigit(c)) return null;   // 非数字 id 直接放弃
        }
        try {
            // pagesize defaults to 30 when pageSize is 0 or negative, and page is clamped to at
            // least 1.
            String url = "https://mobilecdnbj.kugou.com/api/v3/singer/song"
                    + "?sorttype=2&version=9108&identity=3&plat=0"
                    + "&pagesize=" + (pageSize <= 0 ? 30 : pageSize)
                    + "&singerid=" + singerId
                    + "&area_code=1"
                    + "&page=" + Math.max(1, page)
                    + "&with_res_tag=1";
            String body = Http.get(url, "User-Agent", UA);
            if (body == null || body.length() == 0) return null;
            JSONObject root = new JSONObject(body);
            // Any status other than 1 is treated as failure and returns null.
            if (root.optInt("status", 0) != 1) return null;
            JSONObject data = root.optJSONObject("data");
            JSONArray info = data == null ? null : data.optJSONArray("info");
            if (info == null) return null;
            List<MusicApi.Track> out = new ArrayList<MusicApi.Track>();
            for (int i = 0; i < info.length(); i++) {
                JSONObject t = info.optJSONObject(i);
                if (t == null) continue;
                // Uses "hash", else "320hash", and lowercases it with Locale.US so the id does not
                // depend on the device locale. Entries with neither hash are dropped.
                String hash = t.optString("hash", t.optString("320hash", ""));
                if (hash.length() == 0) continue;
                out.add(new MusicApi.Track(hash.toLowerCase(Locale.US), "kg",
                        t.optString("songname"), t.optString("singername"),
                        t.optString("album_name"), pickKgCover(t),
                        t.optLong("duration", 0L) * 1000L,
                        firstNonEmpty(t.optString("album_id"), t.optString("AlbumID"), t.optString("albumid"))));
                // Every row gets the queried singerId, since all rows here belong to that singer.
                out.get(out.size() - 1).singerId = singerId;
            }
            return out;
        } catch (Exception e) {
            Log.w(TAG, "酷狗歌手歌曲失败: " + e);
            return null;
        }
    }

    /**
     * Never returns null: an empty name, an empty body or an error each yield an empty list. Only
     * page 1 is requested, pagesize defaults to 30, and the name is URL-encoded.
     */
    private static List<MusicApi.Track> kgSongsByName(String name, int limit) {
        List<MusicApi.Track> out = new ArrayList<MusicApi.Track>();
        if (name == null || name.length() == 0) return out;
        try {
            String url = "https://msearch.kugou.com/api/v3/search/song?keyword="
                    + enc(name) + "&page=1&pagesize=" + (limit <= 0 ? 30 : limit);
            String body = Http.get(url, "User-Agent", UA, "Cookie", cookieFor("kg"));
            if (body == null || body.length() == 0) return out;
            JSONObject root = new JSONObject(body);
            JSONObject data = root.optJSONObject("data");
            JSONArray info = data == null ? null : data.optJSONArray("info");
            if (info == null) return out;
            for (int i = 0; i < info.length(); i++) {
                JSONObject t = info.optJSONObject(i);
                if (t == null) continue;
                String hash = t.optString("hash", t.optString("320hash", ""));
                if (hash.length() == 0) continue;
                out.add(new MusicApi.Track(hash.toLowerCase(Locale.US), "kg",
                        t.optString("songname"), t.optString("singername"),
                        t.optString("album_name"), pickKgCover(t),
                        t.optLong("duration", 0L) * 1000L,
                        firstNonEmpty(t.optString("album_id"), t.optString("AlbumID"), t.optString("albumid"))));
                // Unlike the singer-id path, each row's singerId is read from its own JSON object
                // through MusicApi.pickSingerId.
                out.get(out.size() - 1).singerId = MusicApi.pickSingerId(t);
            }
        } catch (Exception e) {
            Log.w(TAG, "酷狗按名搜歌失败: " + e);
        }
        return out;
    }

    // ---------- 工具 ----------

    private static MusicApi.Track wyTrack(JSONObject t) {
        if (t == null) return null;
        // optString turns a numeric id into its decimal string, and a missing id into the empty
        // default.
        String id = t.optString("id", "");
        if (id.length() == 0) return null;
        JSONObject al = t.optJSONObject("al");
        if (al == null) al = t.optJSONObject("album");
        JSONArray ar = t.optJSONArray("ar");
        if (ar == null) ar = t.optJSONArray("artists");
        return new MusicApi.Track(id, "wy", t.optString("name"),
                joinArtists(ar), al == null ? "" : al.optString("name"),
                al == null ? "" : al.optString("picUrl"),
                t.optLong("dt", 0L));
    }

    /**
     * Joins artist names with "/", skipping entries that are not objects: [{name:A},{name:B}]
     * gives "A/B". A null array gives "".
     */
    private static String joinArtists(JSONArray arr) {
        if (arr == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject a = arr.optJSONObject(i);
            if (a != null) {
                if (sb.length() > 0) sb.append("/");
                sb.append(a.optString("name"));
            }
        }
        return sb.toString();
    }

    /**
     * Null encodes as an empty string. If encoding fails, the input is returned unencoded.
     */
    private static String enc(String s) {
        try { return URLEncoder.encode(s == null ? "" : s, "UTF-8"); }
        catch (Exception ignored) { return s; }
    }

    /**
     * Returns "" when there is no app context or SessionStore throws; the Cookie header is then
     * still sent, with an empty value.
     */
    private static String cookieFor(String platform) {
        if (MusicApi.appContext == null) return "";
        try { return SessionStore.effectiveCookie(MusicApi.appContext, platform); } catch (Exception ignored) { return ""; }
    }

    /**
     * Tries album_img, then img, substituting 400 for {size} in either. Failing both, it builds an
     * image URL from the raw hash, and with no hash it returns "".
     */
    private static String pickKgCover(JSONObject t) {
        String v = t.optString("album_img"); if (v.length() > 0) return v.replace("{size}", "400");
        v = t.optString("img"); if (v.length() > 0) return v.replace("{size}", "400");
        String hash = t.optString("hash");
        if (hash.length() > 0) return "https://imge.kugou.com/stdmusic/20201222/" + hash + ".jpg";
        return "";
    }

    /**
     * Returns the first non-null, non-empty argument. A null array, or no such argument, gives "",
     * so the result is never null.
     */
    private static String firstNonEmpty(String... vs) {
        if (vs == null) return "";
        for (String v : vs) if (v != null && v.length() > 0) return v;
        return "";
    }
}
