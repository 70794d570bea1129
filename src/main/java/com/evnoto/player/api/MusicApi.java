/*
 * Song search, playable URLs and lyrics for the two platforms, "wy" and "kg". wy searches through
 * a weapi form, resolves URLs through an eapi request whose reply is eapi-encrypted, and reads
 * lyrics (with translation) from the lyric endpoint. kg searches the mobile search API and takes
 * both URL and lyrics from one play/getdata reply. A reply that only offers a trial clip sets
 * lastIsTrial and counts as a failure, so the caller can look on the other platform instead.
 */
package com.evnoto.player.api;

import android.content.Context;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A lazily created shared instance does all the network work, while two static fields carry state
 * between calls: appContext supplies the login cookies and the kg device fingerprint, and
 * lastIsTrial reports how the latest mediaUrl call ended. search turns either platform's reply
 * into Track objects, mediaUrl and lyric take a Track back to its own platform, and
 * findPlayableElsewhere chains search and mediaUrl across platforms. Every request takes its
 * headers from headersFor, which pairs flattens into the name, value array that Http expects.
 * lastIsTrial is a single static flag, so it must be read right after mediaUrl, before another
 * mediaUrl call (including one made by findPlayableElsewhere) resets it.
 */
public final class MusicApi {

    /** 由 MainActivity / MusicBridge 写入，读 Cookie 用 */
    public static Context appContext;
    /** 最近一次 mediaUrl 是否只拿到了试听片段 */
    public static volatile boolean lastIsTrial = false;

    /**
     * Sent as User-Agent by headersFor at levels 0 to 2, for both platforms alike.
     */
    private static final String UA =
            "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36";
    /**
     * Created on the first getShared call; the method is synchronized so that concurrent first
     * calls still share one instance.
     */
    private static MusicApi shared;

    public static synchronized MusicApi getShared() {
        if (shared == null) shared = new MusicApi();
        return shared;
    }

    /** 一首歌。id 对 wy 是歌曲 id，对 kg 是小写 hash。 */
    public static final class Track {
        /**
         * albumId is only sent back for kg, as album_id in play/getdata; artwork for kg is the img
         * template with {size} replaced by 400.
         */
        public String id, platform, title, artist, album, artwork, albumId;
        /**
         * wy search passes duration through as given, kg search multiplies its seconds by 1000.
         */
        public long durationMs;
        /**
         * Neither constructor sets this; search fills it after construction, so a Track built
         * elsewhere keeps "".
         */
        public String singerId = "";

        public Track(String id, String platform, String title, String artist, String album,
                     String artwork, long durationMs, String albumId) {
            this.id = id;
            this.platform = platform;
            this.title = title;
            this.artist = artist;
            this.album = album;
            this.artwork = artwork;
            this.durationMs = durationMs;
            this.albumId = albumId;
        }

        /**
         * Leaves albumId as "", which kgPlayData still sends as an empty album_id parameter.
         */
        public Track(String id, String platform, String title, String artist, String album,
                     String artwork, long durationMs) {
            this(id, platform, title, artist, album, artwork, durationMs, "");
        }
    }

    // ---------------- 搜索 ----------------

    public List<Track> search(String platform, String keyword, int page) throws Exception {
        // Pages below 1 are clamped to 1; wy turns the page into an offset of (p - 1) * 30 (page 3
        // gives offset 60), kg takes the page number as is.
        int p = Math.max(1, page);
        List<Track> out = new ArrayList<Track>();
        if ("wy".equals(platform)) {
            JSONObject o = new JSONObject().put("s", keyword).put("type", 1).put("limit", 30)
                    .put("offset", (p - 1) * 30).put("csrf_token", "");
            // enc[0] is params and enc[1] is encSecKey; both are URL-encoded because base64 text
            // can hold +, / and =.
            String[] enc = WeapiCrypto.params(o.toString());
            String body = Http.postForm("https://music.163.com/weapi/search/get",
                    pairs(headersFor("wy")), "params=" + enc(enc[0]) + "&encSecKey=" + enc(enc[1]));
            JSONObject root = new JSONObject(body);
            // A reply with no code field counts as 200, so only an explicit other code throws.
            if (root.optInt("code", 200) != 200) throw new Exception("code=" + root.optInt("code"));
            JSONObject result = root.optJSONObject("result");
            // A missing result or songs array yields an empty list rather than an error.
            JSONArray songs = result == null ? null : result.optJSONArray("songs");
            if (songs != null) for (int i = 0; i < songs.length(); i++) {
                JSONObject s = songs.getJSONObject(i);
                JSONObject al = s.optJSONObject("album");
                JSONArray ar = s.optJSONArray("artists");
                StringBuilder an = new StringBuilder();
                // Artist names are joined with "/", so two artists A and B give "A/B".
                if (ar != null) for (int k = 0; k < ar.length(); k++) {
                    if (an.length() > 0) an.append("/");
                    an.append(ar.getJSONObject(k).optString("name"));
                }
                Track t = new Track(s.optString("id"), "wy", s.optString("name"), an.toString(),
                        al == null ? "" : al.optString("name"), al == null ? "" : al.optString("picUrl"),
                        s.optLong("duration"), al == null ? "" : al.optString("id"));
                // Only the first artist's id is kept.
                if (ar != null && ar.length() > 0) t.singerId = ar.getJSONObject(0).optString("id");
                out.add(t);
            }
        } else {
            String url = "https://msearch.kugou.com/api/v3/search/song?keyword=" + enc(keyword)
                    + "&page=" + p + "&pagesize=30";
            JSONObject root = new JSONObject(Http.get(url, pairs(headersFor("kg"))));
            // As with wy, a missing status counts as success.
            if (root.optInt("status", 1) != 1) throw new Exception("error_code=" + root.optInt("error_code"));
            JSONObject data = root.optJSONObject("data");
            JSONArray info = data == null ? null : data.optJSONArray("info");
            if (info != null) for (int i = 0; i < info.length(); i++) {
                JSONObject s = info.getJSONObject(i);
                String hash = s.optString("hash");
                // Entries without a hash are skipped, since the hash becomes the Track id used by
                // kgPlayData.
                if (hash.length() == 0) continue;
                // Locale.US keeps the lowercasing independent of the device language.
                Track t = new Track(hash.toLowerCase(Locale.US), "kg", s.optString("songname"),
                        s.optString("singername"), s.optString("album_name"),
                        s.optString("img").replace("{size}", "400"), s.optLong("duration") * 1000L,
                        s.optString("album_id"));
                t.singerId = pickSingerId(s);
                out.add(t);
            }
        }
        return out;
    }

    /** 酷狗条目里的歌手 id：singerid / SingerId / author_id，再看 authors[0] */
    public static String pickSingerId(JSONObject t) {
        if (t == null) return "";
        for (String k : new String[]{"singerid", "SingerId", "author_id"}) {
            String v = t.optString(k);
            if (v.length() > 0 && !"0".equals(v)) return v;
        }
        JSONArray a = t.optJSONArray("authors");
        JSONObject first = a == null ? null : a.optJSONObject(0);
        return first == null ? "" : first.optString("author_id");
    }

    // ---------------- 播放地址 / 歌词 ----------------

    public String mediaUrl(Track t, String quality) throws Exception {
        // Reset first, so any failure that is not a trial clip leaves the flag false.
        lastIsTrial = false;
        if ("wy".equals(t.platform)) {
            // ids is sent as the JSON array written as a string, e.g. "[123]"; quality "high" asks
            // for 320000, anything else for 128000.
            JSONObject req = new JSONObject().put("ids", "[" + t.id + "]")
                    .put("br", "high".equals(quality) ? 320000 : 128000);
            // The eapi encryption takes the API path together with the payload, and Http.request
            // is used because the reply comes back as raw bytes to decrypt.
            String params = EapiCrypto.encrypt("/api/song/enhance/player/url", req.toString());
            byte[] raw = Http.request("https://interface3.music.163.com/eapi/song/enhance/player/url",
                    pairs(headersFor("wy")), "params=" + params);
            String text = EapiCrypto.decrypt(raw);
            // When decryption yields nothing, the reply bytes are read as plain UTF-8 JSON.
            if (text.length() == 0) text = new String(raw, "UTF-8");
            JSONArray data = new JSONObject(text).optJSONArray("data");
            JSONObject d = data == null ? null : data.optJSONObject(0);
            if (d == null) throw new Exception("网易云无返回");
            // Any non-null freeTrialInfo marks a trial, even when a url is present.
            if (!d.isNull("freeTrialInfo")) {
                lastIsTrial = true;
                throw new Exception("只有试听片段");
            }
            // optString on a JSON null would give the text "null", so null is checked first.
            String url = d.isNull("url") ? "" : d.optString("url");
            if (url.length() == 0) throw new Exception("无播放地址 code=" + d.optInt("code"));
            return url;
        }
        // Any platform other than "wy" takes the kg path; one play/getdata reply serves both the
        // URL and the lyric.
        JSONObject d = kgPlayData(t);
        if (d.optInt("is_free_part") == 1) {
            lastIsTrial = true;
            throw new Exception("只有试听片段");
        }
        String url = d.optString("play_url");
        // The privilege value is put into the message to explain why no URL came back.
        if (url.length() == 0) throw new Exception("无播放地址 priv=" + d.optInt("privilege"));
        return url;
    }

    public String lyric(Track t) throws Exception {
        // kg lyrics come from the same play/getdata call that mediaUrl uses, so each call repeats
        // that request.
        if (!"wy".equals(t.platform)) return kgPlayData(t).optString("lyrics");
        JSONObject r = new JSONObject(Http.get("https://music.163.com/api/song/lyric?id=" + t.id
                + "&lv=-1&tv=-1", pairs(headersFor("wy"))));
        JSONObject lrc = r.optJSONObject("lrc"), tl = r.optJSONObject("tlyric");
        String text = lrc == null ? "" : lrc.optString("lyric");
        String tr = tl == null ? "" : tl.optString("lyric");
        // The translation, when present, is appended after a newline; with an empty translation
        // only the original text is returned.
        return tr.length() > 0 ? text + "\n" + tr : text;
    }

    private JSONObject kgPlayData(Track t) throws Exception {
        // The same value is sent as both dfid and mid; without appContext both are "-".
        String dfid = appContext == null ? "-" : SessionStore.kgLiteDfid(appContext);
        String url = "https://wwwapi.kugou.com/yy/index.php?r=play/getdata&hash=" + enc(t.id)
                + "&album_id=" + enc(t.albumId) + "&dfid=" + dfid + "&mid=" + dfid + "&platid=4";
        JSONObject r = new JSONObject(Http.get(url, pairs(headersFor("kg"))));
        JSONObject d = r.optJSONObject("data");
        // A status other than 1 or a missing data object throws, with err_code 0 when the reply
        // has none.
        if (r.optInt("status") != 1 || d == null) throw new Exception("err_code=" + r.optInt("err_code"));
        return d;
    }

    /** 到另一个平台找同名同歌手、能拿到完整地址的版本 */
    public Track findPlayableElsewhere(Track t) throws Exception {
        // Any platform other than "wy" is searched on wy.
        String other = "wy".equals(t.platform) ? "kg" : "wy";
        // norm ignores case, all whitespace including the ideographic space, and bracketed parts:
        // "Song (Live)" becomes "song(live)" and then "song", matching "song".
        String title = norm(t.title);
        // Only the first page of 30 results is checked; the artist only narrows the query and is
        // not compared afterwards.
        for (Track c : search(other, t.title + " " + t.artist, 1)) {
            if (!norm(c.title).equals(title)) continue;
            // The first candidate whose high-quality URL resolves is returned; trial clips and
            // other failures move on to the next, but an exception from search itself propagates.
            try {
                mediaUrl(c, "high");
                return c;
            } catch (Exception ignored) { }
        }
        return null;
    }

    // ---------------- 请求头 ----------------

    public Map<String, String> headersFor(String platform) {
        return headersFor(platform, 0);
    }

    /** level 0 全部（UA、Referer、Cookie），1 去掉 Cookie，2 只留 UA，再往上不带头 */
    public Map<String, String> headersFor(String platform, int level) {
        // A new map each call, so callers such as weapiGetPublic may read or change it freely.
        Map<String, String> h = new HashMap<String, String>();
        if (level >= 3) return h;
        h.put("User-Agent", UA);
        if (level >= 2) return h;
        h.put("Referer", "wy".equals(platform) ? "https://music.163.com/" : "https://www.kugou.com/");
        // The Cookie header is added only at level 0 with appContext set, and is left out when the
        // effective cookie is empty.
        if (level >= 1 || appContext == null) return h;
        String c = SessionStore.effectiveCookie(appContext, platform);
        if (c.length() > 0) h.put("Cookie", c);
        return h;
    }

    /** 带登录 Cookie 的 weapi 请求（csrf_token 取自 Cookie 里的 __csrf） */
    public String weapiGetPublic(String url) throws Exception {
        Map<String, String> h = headersFor("wy");
        String cookie = h.containsKey("Cookie") ? h.get("Cookie") : "";
        String csrf = "";
        // Without a Cookie the token stays ""; when __csrf appears more than once the last one
        // wins.
        for (String kv : cookie.split(";")) {
            if (kv.trim().startsWith("__csrf=")) csrf = kv.trim().substring(7);
        }
        // The encrypted payload carries only csrf_token, and the same token goes into the query
        // string.
        String[] enc = WeapiCrypto.params(new JSONObject().put("csrf_token", csrf).toString());
        return Http.postForm(url + "?csrf_token=" + csrf, pairs(h),
                "params=" + enc(enc[0]) + "&encSecKey=" + enc(enc[1]));
    }

    private static String[] pairs(Map<String, String> h) {
        List<String> l = new ArrayList<String>();
        // Pairs follow HashMap iteration order; Http skips any pair whose value is null.
        for (Map.Entry<String, String> e : h.entrySet()) { l.add(e.getKey()); l.add(e.getValue()); }
        return l.toArray(new String[0]);
    }

    private static String norm(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[\\s\\u3000]", "")
                .replaceAll("[（(][^）)]*[）)]", "");
    }

    /**
     * null is encoded as the empty string instead of throwing.
     */
    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }
}
