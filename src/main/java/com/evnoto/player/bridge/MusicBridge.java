/*
 * Connects a JavaScript front end running in an Android WebView to native playback, lookups,
 * account, favorites, audio-effect and weather code. Methods marked for JavaScript either do their
 * work on one of three single-thread executors or hand player and effect calls to the injected
 * Poster. Results go back as named events carrying JSON strings through the Emitter. The shared
 * state is the queue in tracks, the queue index in current, and the cur* fields. The cur* fields
 * describe what is actually playing, which may be an alternative track from another platform that
 * is not in the queue. Companion.context must be set before the constructor runs, and the bind*
 * methods register the player, error and spectrum sinks that feed events back.
 */
package com.evnoto.player.bridge;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.evnoto.player.LoginActivity;
import com.evnoto.player.api.AccountApi;
import com.evnoto.player.api.ArtistApi;
import com.evnoto.player.api.Http;
import com.evnoto.player.api.LocationProvider;
import com.evnoto.player.api.LrcParser;
import com.evnoto.player.api.MusicApi;
import com.evnoto.player.api.SessionStore;
import com.evnoto.player.api.WeatherApi;
import com.evnoto.player.engine.HuaweiEngine;
import com.evnoto.player.player.AudioEffects;
import com.evnoto.player.player.AudioVisualizer;
import com.evnoto.player.player.Favorites;
import com.evnoto.player.player.MusicService;
import com.evnoto.player.player.PlayerHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no lock of its own. Fields touched by several threads are made visible only through the
 * volatile tracks reference, the copy-on-write list, and the ordering of the single-thread
 * executors.
 */
public class MusicBridge {

    /**
     * Receives every event for the front end as an action name and a JSON string. It is called
     * from executor threads, the poster, and whichever thread invoked the bridge method.
     */
    public interface Emitter { void emit(String action, String json); }

    /**
     * Runs a Runnable on the poster's chosen thread. All PlayerHolder play, toggle, seek and
     * volume calls, and all AudioEffects setters, are routed through it.
     */
    public interface Poster { void post(Runnable r); }

    /** 应用级 Context，由外部注入。 */
    public static final class Companion {
        /**
         * Read afresh by context() on every use, so it must be set before any bridge call. The
         * constructor also copies its value at that moment into MusicApi.appContext.
         */
        public static Context context = null;
    }

    /**
     * Points at the most recently constructed bridge, because each constructor overwrites it.
     */
    public static MusicBridge instance = null;

    /**
     * Static flag that tryCrossover sets while a background source switch is pending. A second
     * player error during the switch is then passed straight to the front end instead of starting
     * another switch. Every exit path of that task clears it.
     */
    private static boolean crossoverGuard = false;

    private final Emitter emitter;
    private final Poster  poster;
    /**
     * Serialises playback, favorites, weather and artist work. Because there is one thread, two
     * playIndex calls run strictly in the order they were submitted.
     */
    private final ExecutorService bg = Executors.newSingleThreadExecutor();
    // 搜索专用单线程池
    private final ExecutorService searchPool = Executors.newSingleThreadExecutor();
    // 诊断专用单线程池
    private final ExecutorService diagPool   = Executors.newSingleThreadExecutor();
    /**
     * Shared by all executors. Its static lastIsTrial flag is read right after a failed mediaUrl
     * call in playIndex.
     */
    private final MusicApi api = new MusicApi();

    /**
     * The reference is replaced wholesale by search, setQueue and clearQueue. Readers that copy
     * the reference first (getQueue, tryCrossover, toggleFavorite) keep one consistent list.
     * playFavorite and removeFromQueue change the current list in place.
     */
    private volatile List<MusicApi.Track> tracks = new CopyOnWriteArrayList<>();
    /**
     * A value of -1 means no queue entry is current. That happens after a new queue is loaded,
     * after the playing entry is removed, or after playback switched to an alternative track
     * outside the queue.
     */
    private int current = -1;

    /**
     * Always describe the track that was last started, even when it is not a queue entry.
     * notifyService and curJson read these fields rather than the queue.
     */
    private String curTitle = "", curArtist = "", curAlbum = "", curArtwork = "";
    private String curId = "", curPlatform = "";

    /**
     * The constructor does nothing that depends on the sinks. bindCompletionSink, bindErrorSink
     * and bindSpectrum must be called separately to receive player events.
     */
    public MusicBridge(Emitter emitter, Poster poster) {
        this.emitter = emitter;
        this.poster = poster;
        instance = this;
        // Copied once, so MusicApi keeps whatever context was set before this constructor ran.
        MusicApi.appContext = Companion.context;
    }

    /**
     * 当前正在播放的曲目标题
     */
    public String currentTitle() { return curTitle; }
    /** 当前正在播放曲目 */
    public MusicApi.Track currentTrack() {
        // The bounds check guards against current being -1 or pointing past a queue that was
        // replaced or shortened.
        return (current >= 0 && current < tracks.size()) ? tracks.get(current) : null;
    }
    /** 当前曲目信息 getters */
    public String currentArtist()  { return curArtist;  }
    public String currentAlbum()   { return curAlbum;   }
    public String currentArtwork() { return curArtwork; }

    // ─────────────────────────────── 搜索 ────────────────────────────────

    @JavascriptInterface
    public void search(final String platform, final String keyword, final int page) {
        // Uses its own pool, so a search is not held up behind a slow mediaUrl call queued on bg.
        searchPool.execute(new Runnable() {
            public void run() {
                try {
                    List<MusicApi.Track> list = api.search(platform, keyword, page);
                    // A null result becomes an empty queue. Copying into a new list keeps later
                    // in-place queue edits from touching the list the API returned.
                    tracks = list == null ? new CopyOnWriteArrayList<MusicApi.Track>()
                                          : new CopyOnWriteArrayList<MusicApi.Track>(list);
                    // The old index means nothing for the new list. It is reset before emitQueue
                    // so the queue event reports current as -1.
                    current = -1;
                    // onQueue is emitted before onSearch, so the front end sees the new queue
                    // first.
                    emitQueue();
                    JSONArray arr = new JSONArray();
                    if (list != null) for (MusicApi.Track t : list) arr.put(trackJson(t));
                    emitter.emit("onSearch",
                            new JSONObject().put("items", arr).toString());
                } catch (Exception e) {
                    String m = e.getMessage();
                    // Some exceptions carry no message. Falling back to toString keeps at least
                    // the exception type in the shown error.
                    if (m == null || m.length() == 0) m = e.toString();
                    error("搜索失败（" + platform + "）：" + m);
                }
            }
        });
    }

    // ─────────────────────────────── 快捷诊断 ────────────────────────────────────

    /**
     * 快捷诊断：传入 platform、hash、albumId，
     * 直接调用 mediaUrl 并通过 emitter 回传结果（onDiagnose）。
     *
     * @param platform 平台标识
     * @param hash     歌曲标识
     * @param albumId  专辑 id
     */
    @JavascriptInterface
    public void diagnose(final String platform, final String hash, final String albumId) {
        // Runs on its own pool so diagnosis never waits behind playback work. The result or
        // failure arrives only as an onDiagnose event.
        diagPool.execute(new Runnable() {
            public void run() {
                try {
                    // Builds a bare Track from just the given identifiers, with empty title,
                    // artist, album and artwork and a zero duration. mediaUrl is exercised with
                    // exactly what the caller passed.
                    MusicApi.Track t = new MusicApi.Track(
                            hash, platform, "", "", "", "", 0L, albumId);
                    String url = api.mediaUrl(t, "high");
                    // 成功：返回 url
                    emitter.emit("onDiagnose",
                            new JSONObject()
                                    .put("ok", true)
                                    .put("url", url)
                                    .toString());
                } catch (Exception e) {
                    // 失败：把异常消息原样返回
                    String m = e.getMessage();
                    // The failure message is sent back as-is in the onDiagnose payload, with ok
                    // false.
                    if (m == null || m.length() == 0) m = e.toString();
                    try {
                        emitter.emit("onDiagnose",
                                new JSONObject()
                                        .put("ok", false)
                                        .put("message", m)
                                        .toString());
                    } catch (Exception ignored) { }
                }
            }
        });
    }

    // ─────────────────────────────── 播放控制 ────────────────────────────────

    @JavascriptInterface
    public void playIndex(final int index) {
        // Runs on bg, so the bounds check compares the index against the queue as it is when the
        // task runs, not when it was requested.
        bg.execute(new Runnable() {
            public void run() {
                if (index < 0 || index >= tracks.size()) { error("曲目不存在"); return; }
                final MusicApi.Track t = tracks.get(index);
                // Playback state and the cur* fields are set before the URL is resolved, so
                // onNowPlaying and the service update show the title even if resolution then
                // fails.
                current = index;
                curId       = t.id       == null ? "" : t.id;
                // A missing platform is recorded as "kg" in curPlatform, while the Track itself
                // keeps its null platform.
                curPlatform = t.platform == null ? "kg" : t.platform;
                curTitle    = t.title;
                curArtist   = t.artist;
                curAlbum    = t.album;
                curArtwork  = t.artwork  == null ? "" : t.artwork;
                emitNowPlaying(t);
                notifyService();
                try {
                    // Requests the "high" quality URL. Only a successful resolution reaches the
                    // player, and the player start itself is handed to the poster.
                    final String url = api.mediaUrl(t, "high");
                    poster.post(new Runnable() { public void run() {
                        PlayerHolder.play(context(), url, t.platform);
                    }});
                } catch (Exception e) {
                    // An empty string replaces a null message so the contains checks below cannot
                    // fail.
                    String rawMsg = e.getMessage() == null ? "" : e.getMessage();

                    // 根据平台和失败原因附上处理建议
                    String tag;
                    // The tag is overwritten by each later matching check. Precedence therefore
                    // runs from the platform and login state, up through lastIsTrial, then the
                    // first message marker, with the priv markers checked last (priv=10 before
                    // priv=1, which it contains). For example, a "kg" track with no login whose
                    // message contains "priv=1" ends up with the VIP tag.
                    if ("wy".equals(t.platform)) {
                        tag = "（网易云：该曲可能需要 VIP 或已下架）";
                    } else if (SessionStore.hasLogin(context(), t.platform)) {
                        tag = "（" + SessionStore.platformName(t.platform)
                                + "已登录仍失败）";
                    } else {
                        tag = "（可点左上角 👤 登录"
                                + SessionStore.platformName(t.platform) + "）";
                    }
                    // 平台只下发了试听片段
                    if (MusicApi.lastIsTrial) {
                        tag = "（平台只返回了试听片段，会员登录可能未生效或该曲需单独付费）";
                    }
                    if (rawMsg.contains("30020")) {
                        // 酷狗人机验证
                        tag = "（酷狗判定本机为机器人并触发了人机验证，与会员无关，登录也解决不了。"
                                + "建议改用网易云音源）";
                    }
                    if (rawMsg.contains("priv=10")) {
                        tag = "（酷狗：该曲需单独购买专辑）";
                    } else if (rawMsg.contains("priv=1")) {
                        tag = "（酷狗：该曲需要 VIP。当前登录态不含客户端 token，"
                                + "建议用手机号验证码登录换取）";
                    }

                    // 跨源换版本：去其它平台找同名可播版
                    MusicApi.Track alt = null;
                    // A failure while searching other platforms is swallowed and treated the same
                    // as finding nothing.
                    try {
                        alt = api.findPlayableElsewhere(t);
                    } catch (Exception ignored) { }

                    // If the alternative's URL cannot be resolved either, control falls through to
                    // the error with the tag and message from the original failure.
                    if (alt != null) try {
                        final String altUrl = api.mediaUrl(alt, "high");
                        // 切到新源：用它的身份显示标题/歌词
                        current = -1;
                        curId       = alt.id       == null ? "" : alt.id;
                        curPlatform = alt.platform == null ? "kg" : alt.platform;
                        curTitle    = alt.title;
                        curArtist   = alt.artist;
                        curAlbum    = alt.album;
                        curArtwork  = alt.artwork  == null ? "" : alt.artwork;
                        emitNowPlaying(alt);
                        notifyService();
                        // A final copy is needed so the anonymous Runnable can capture it.
                        final MusicApi.Track altFinal = alt;
                        poster.post(new Runnable() { public void run() {
                            PlayerHolder.play(context(), altUrl, altFinal.platform);
                        }});
                        // Lyrics come from the alternative track. The return that follows skips
                        // the lyric fetch for the original track below.
                        try {
                            String altLrc = api.lyric(alt);
                            LrcParser.Lyric lx = LrcParser.parse(altLrc);
                            emitter.emit("onLyric", LrcParser.toJson(lx).toString());
                        } catch (Exception ignored) { }
                        return;
                    } catch (Exception ignored) { }

                    // 其它平台也找不到可播版。
                    error("无法播放" + tag + "：" + rawMsg);
                }
                try {
                    String lrc = api.lyric(t);
                    // An empty or whitespace-only lyric triggers a lookup on the other platform.
                    if (lrc == null || lrc.trim().length() == 0) {
                        lrc = findLyricElsewhere(t);
                    }
                    LrcParser.Lyric ly = LrcParser.parse(lrc);
                    emitter.emit("onLyric", LrcParser.toJson(ly).toString());
                } catch (Exception e) {
                    // 失败时也发一份空歌词通知，确保前端可以清除旧歌词
                    try {
                        // Emitting the parse of null gives the front end a lyric event even on
                        // failure, so stale lyrics are replaced.
                        emitter.emit("onLyric", LrcParser.toJson(LrcParser.parse(null)).toString());
                    } catch (Exception ignored) { }
                }
            }
        });
    }

    /** 自家源拿不到歌词时：拿同名歌曲去另一个平台补一份歌词（kg↔wy 互搜）。 */
    private String findLyricElsewhere(MusicApi.Track track) {
        // A "wy" track is looked up on "kg", and any other platform, including null, is looked up
        // on "wy". The loop structure allows more platforms to be added to the array.
        String[] order = "wy".equals(track.platform) ? new String[] {"kg"} : new String[] {"wy"};
        for (String pl : order) {
            try {
                // The query is title plus space plus artist, and only page 1 of results is
                // examined.
                List<MusicApi.Track> res = api.search(pl, track.title + " " + track.artist, 1);
                if (res == null) continue;
                for (MusicApi.Track cand : res) {
                    // Candidates without an id cannot be fetched for lyrics, so they are skipped.
                    if (cand == null || cand.id == null || cand.id.length() == 0) continue;
                    if (!titleMatches(track.title, cand.title)) continue;
                    String lrc = api.lyric(cand);
                    // The first matching candidate with non-blank lyrics wins, and later
                    // candidates are not tried.
                    if (lrc != null && lrc.trim().length() > 0) return lrc;
                }
            } catch (Exception ignored) { }
        }
        // Returns an empty string rather than null when nothing is found, which is what
        // LrcParser.parse then receives.
        return "";
    }

    /**
     * Produces a comparison key. Whitespace, including the ideographic space, is removed before
     * bracketed groups are stripped. For example, "Hello World (Live)" becomes "helloworld(live)"
     * and then "helloworld".
     */
    private static String normTitle(String s) {
        if (s == null) return "";
        s = s.toLowerCase();
        s = s.replaceAll("[\\s\\u3000]", "");
        // The opening and closing characters may come from either the full-width or the ASCII set,
        // so a mixed pair such as "（...)" is also removed.
        s = s.replaceAll("[（(][^）)]*[）)]", "");   // 去 (Live) (伴奏) 等括号后缀
        s = s.replaceAll("[【\\[][^】\\]]*[】\\]]", "");
        return s;
    }

    /**
     * Matches when both keys are equal, or when the shorter key has at least two characters and is
     * contained in the longer one. For example, "abc" against "abcd" matches through "abc", but
     * "a" against "ab" does not. An empty key never matches.
     */
    private static boolean titleMatches(String a, String b) {
        String na = normTitle(a), nb = normTitle(b);
        if (na.length() == 0 || nb.length() == 0) return false;
        if (na.equals(nb)) return true;
        String shorter = na.length() < nb.length() ? na : nb;
        if (shorter.length() >= 2 && na.contains(shorter) && nb.contains(shorter)) return true;
        return false;
    }

    @JavascriptInterface
    public void next() {
        int n = tracks.size();
        if (n == 0) return;
        // current is read now, but playIndex runs later on bg. With a fresh queue (current -1)
        // this starts at 0. With n=3 and current=2, it wraps to (2+1)%3 = 0.
        playIndex(current < 0 ? 0 : (current + 1) % n);
    }

    @JavascriptInterface
    public void prev() {
        int n = tracks.size();
        if (n == 0) return;
        // Adding n before the modulo keeps the result non-negative. With n=3 and current=0,
        // (0-1+3)%3 = 2. With current -1, it starts at the last entry.
        playIndex(current < 0 ? n - 1 : (current - 1 + n) % n);
    }

    @JavascriptInterface
    public void toggle() {
        // Not tied to the queue, so it acts on whatever the player currently holds.
        poster.post(new Runnable() { public void run() {
            PlayerHolder.toggle();
        }});
    }

    @JavascriptInterface
    public void seek(final long ms) {
        poster.post(new Runnable() { public void run() {
            PlayerHolder.seek(ms);
        }});
    }

    @JavascriptInterface
    public void setVolume(final float v) {
        poster.post(new Runnable() { public void run() {
            PlayerHolder.setVolume(v);
        }});
    }

    // ─────────────────────────────── 播放器回调 ────────────────────────────────

    /** 播放完成后自动下一首。 */
    public void bindCompletionSink() {
        try {
            // On completion, next is posted instead of called directly, so it runs on the poster's
            // thread rather than inside the player's callback. Throwable is caught so a failure to
            // register does not stop the bridge.
            PlayerHolder.setCompletionSink(new PlayerHolder.CompletionSink() {
                public void onCompleted() {
                    poster.post(new Runnable() { public void run() {
                        next();
                    }});
                }
            });
        } catch (Throwable ignored) {}
    }

    /** 播放出错时先尝试换源，换不了再通知前端。 */
    public void bindErrorSink() {
        try {
            PlayerHolder.setErrorSink(new PlayerHolder.ErrorSink() {
                public void onPlayError(String msg) {
                    // A true return means tryCrossover has taken over, and it will emit its own
                    // error if the switch fails. A false return means the guard is set or there is
                    // no current queue entry.
                    if (tryCrossover()) return;
                    try {
                        emitter.emit("onError", new JSONObject().put("message", msg).toString());
                    } catch (Exception ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /** 在后台到其它平台找当前曲目的可播版本；已在换源中或无当前曲目时返回 false。 */
    private boolean tryCrossover() {
        // Prevents overlapping switches while an earlier one is still pending on bg.
        if (crossoverGuard) return false;
        // Takes a snapshot of the reference so the bounds check and get use the same list.
        List<MusicApi.Track> list = tracks;
        if (current < 0 || current >= list.size()) return false;
        final MusicApi.Track t = list.get(current);
        if (t == null) return false;
        // Set before submitting, so an error raised while the task waits on bg is not retried.
        crossoverGuard = true;
        try {
            // Queued on bg behind any pending playIndex work.
            bg.execute(new Runnable() { public void run() {
                try {
                    final MusicApi.Track alt = api.findPlayableElsewhere(t);
                    if (alt != null) {
                        final String url = api.mediaUrl(alt, "high");
                        if (url != null && url.length() > 0) {
                            // current is left as it was, so tick keeps reporting the original
                            // queue entry while onNowPlaying and the service show the alternative.
                            curId       = alt.id       == null ? "" : alt.id;
                            curPlatform = alt.platform == null ? "kg" : alt.platform;
                            curTitle    = alt.title;
                            curArtist   = alt.artist;
                            curAlbum    = alt.album;
                            curArtwork  = alt.artwork  == null ? "" : alt.artwork;
                            emitNowPlaying(alt);
                            notifyService();
                            poster.post(new Runnable() { public void run() {
                                PlayerHolder.play(context(), url, alt.platform);
                            }});
                            try {
                                LrcParser.Lyric lx = LrcParser.parse(api.lyric(alt));
                                emitter.emit("onLyric", LrcParser.toJson(lx).toString());
                            } catch (Exception ignored) { }
                            // Cleared before the early return, because the shared reset below is
                            // skipped on this path.
                            crossoverGuard = false;
                            return;
                        }
                    }
                } catch (Exception ignored) { }
                // Reached when no alternative was found, its URL was empty, or any step threw.
                crossoverGuard = false;
                try {
                    emitter.emit("onError", new JSONObject()
                            .put("message", "该曲在本平台无法播放，其它音源也没找到可播版本")
                            .toString());
                } catch (Exception ignored) { }
            }});
        } catch (Throwable e) {
            crossoverGuard = false;
            try {
                emitter.emit("onError", new JSONObject()
                        .put("message", "换音源失败："
                                + (e.getMessage() == null ? e.toString() : e.getMessage()))
                        .toString());
            } catch (Exception ignored) { }
        }
        // Returns true even when submission failed, because an error event has already been sent
        // in that case.
        return true;
    }

    // ─────────────────────────────── 定时 & 状态 ────────────────────────────────

    public void tick() {
        // Reports the queue entry, not the cur* fields, so after a switch to an alternative
        // outside the queue the titles are empty.
        MusicApi.Track t = (current >= 0 && current < tracks.size()) ? tracks.get(current) : null;
        try {
            JSONObject o = new JSONObject();
            // Position, duration and playing state come straight from PlayerHolder at the moment
            // of the call.
            o.put("position", PlayerHolder.position());
            o.put("duration",  PlayerHolder.duration());
            o.put("playing",   PlayerHolder.isPlaying());
            o.put("index",     current);
            o.put("title",     t == null ? "" : t.title);
            o.put("artist",    t == null ? "" : t.artist);
            o.put("album",     t == null ? "" : t.album);
            o.put("artwork",   t == null ? "" : t.artwork);
            emitter.emit("onTick", o.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same bounds rule as currentTrack.
     */
    public boolean hasTrack() { return current >= 0 && current < tracks.size(); }
    public boolean hasPlayer() { return PlayerHolder.exists(); }

    /**
     * The index sent is whatever current holds at the time of the call. It is -1 when playIndex
     * switches to an alternative, and unchanged when tryCrossover does.
     */
    private void emitNowPlaying(MusicApi.Track t) {
        try {
            JSONObject o = new JSONObject();
            o.put("index",    current);
            o.put("title",    t.title);
            o.put("artist",   t.artist);
            o.put("album",    t.album);
            o.put("artwork",  t.artwork == null ? "" : t.artwork);
            o.put("duration", t.durationMs);
            emitter.emit("onNowPlaying", o.toString());
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Used for favorites when no queue entry is current. The cur* fields carry no duration or
     * album id, so fixed values of 0 and "" are written for them.
     */
    private JSONObject curJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("id",       curId       == null ? "" : curId);
            // Uses the same "kg" default that playIndex applies when recording curPlatform.
            o.put("platform", curPlatform == null ? "kg" : curPlatform);
            o.put("title",    curTitle    == null ? "" : curTitle);
            o.put("artist",   curArtist   == null ? "" : curArtist);
            o.put("album",    curAlbum    == null ? "" : curAlbum);
            o.put("artwork",  curArtwork  == null ? "" : curArtwork);
            o.put("duration", 0);
            o.put("albumId",  "");
        } catch (Exception e) { e.printStackTrace(); }
        return o;
    }

    /**
     * Favorites are stored in this shape, and playFavorite reads the same keys back to rebuild a
     * Track.
     */
    private JSONObject trackJson(MusicApi.Track t) {
        JSONObject o = new JSONObject();
        try {
            o.put("id",       t.id);
            o.put("platform", t.platform);
            o.put("title",    t.title);
            o.put("artist",   t.artist);
            o.put("album",    t.album);
            o.put("artwork",  t.artwork == null ? "" : t.artwork);
            o.put("duration", t.durationMs);
            o.put("albumId",  t.albumId == null ? "" : t.albumId);
        } catch (Exception e) { e.printStackTrace(); }
        return o;
    }

    /**
     * Starts the service in the foreground and then pushes the cur* fields to it. The update only
     * reaches a service that has already published itself in MusicService.running.
     */
    private void notifyService() {
        try {
            Context c = context();
            c.startForegroundService(new Intent(c, MusicService.class));
            MusicService svc = MusicService.running;
            if (svc != null) svc.onTrackChanged(curTitle, curArtist, curAlbum, curArtwork);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * A failure to build or emit the JSON is swallowed, so reporting an error never throws.
     */
    private void error(String msg) {
        try {
            emitter.emit("onError", new JSONObject().put("message", msg).toString());
        } catch (Exception ignore) {}
    }

    /**
     * Returns null if Companion.context was never set. Callers that use it then fail inside their
     * own try blocks.
     */
    private Context context() { return Companion.context; }

    // ════════════════════════════════ 音频特效 ════════════════════════════════

    private AudioEffects fx() { return AudioEffects.get(context()); }

    @JavascriptInterface
    public void setScene(final String scene) {
        // Every effect setter is posted instead of run on the JavaScript caller's thread.
        poster.post(new Runnable() { public void run() { fx().setScene(scene); }});
    }

    @JavascriptInterface
    public boolean setEngineMode(boolean enabled) {
        // Returns the mode actually in effect after the attempt, which may differ from the
        // request. It also returns false on any Throwable.
        try {
            PlayerHolder.setEngineMode(context(), enabled);
            return PlayerHolder.isEngineMode(); // 返回设置后的实际状态
        } catch (Throwable t) { return false; }
    }
    @JavascriptInterface
    public String engineState() {
        try {
            JSONObject o = new JSONObject();
            o.put("wanted", PlayerHolder.isEngineMode());
            o.put("ready", HuaweiEngine.isHistenReady());
            o.put("disabled", HuaweiEngine.isDisabled(context()));
            String err = PlayerHolder.getEngineLastError();
            if (err != null && err.length() > 0) o.put("error", err);
            return o.toString();
        } catch (Throwable t) { return "{\"wanted\":false,\"ready\":false,\"disabled\":false}"; }
    }
    @JavascriptInterface
    public boolean isEngineMode() {
        try { return PlayerHolder.isEngineMode(); } catch (Throwable t) { return false; }
    }
    @JavascriptInterface
    public String engineDiagnose() {
        // Any failure is turned into readable text, which is returned instead of being thrown back
        // to JavaScript.
        try { return HuaweiEngine.diagnose(context()); }
        catch (Throwable t) { return "自检失败：" + t; }
    }
    @JavascriptInterface
    public void engineReset() {
        try { HuaweiEngine.clearDisabled(context()); } catch (Throwable ignored) {}
    }

    @JavascriptInterface
    public void setAudioEnabled(final boolean on) {
        poster.post(new Runnable() { public void run() { fx().setEnabled(on); }});
    }

    @JavascriptInterface
    public void setIntensity(final int v) {
        poster.post(new Runnable() { public void run() { fx().setIntensity(v); }});
    }

    @JavascriptInterface
    public void setVinylNoise(final float level) {
        poster.post(new Runnable() { public void run() { fx().setNoise(level); }});
    }

    /** band < 0 表示清除自定义。millibel 单位。 */
    @JavascriptInterface
    public void setEqBand(final int band, final int mb) {
        poster.post(new Runnable() { public void run() {
            // A negative band clears custom levels. Otherwise the millibel value is cast to short,
            // so values outside -32768..32767 wrap, for example 40000 becomes -25536.
            if (band < 0) fx().clearCustom();
            else fx().setBandLevel(band, (short) mb);
        }});
    }

    /** 切换内置 EQ 预设。 */
    @JavascriptInterface
    public void useEqPreset(final int idx) {
        // The index is cast to short, and values beyond that range wrap.
        poster.post(new Runnable() { public void run() { fx().usePreset((short) idx); }});
    }

    @JavascriptInterface
    public String getAudioInfo() {
        // Returns an empty JSON object on failure so the caller can still parse the result.
        try { return fx().toJson(); } catch (Exception e) { return "{}"; }
    }

    /**
     * 注册频谱推送 sink：AudioVisualizer 抽到频谱后通过 onSpectrum 推给 H5。
     */
    public void bindSpectrum() {
        // Spectrum JSON from the visualizer is forwarded unchanged as onSpectrum. Emit failures
        // are dropped so they cannot reach the visualizer thread.
        try { AudioVisualizer.get().setSink(new AudioVisualizer.Sink() {
            public void onSpectrum(String json) {
                try { emitter.emit("onSpectrum", json); } catch (Exception ignored) {}
            }
        });
        } catch (Throwable ignored) {}
    }

    /** 频谱采集是否在运行（H5 决定要不要显示侧板）。 */
    @JavascriptInterface
    public boolean isSpectrumReady() {
        // Returns false on any Throwable as well as when capture is not running.
        try { return AudioVisualizer.get().isRunning(); }
        catch (Throwable t) { return false; }
    }

    // ════════════════════════════════ 账号管理 ════════════════════════════════

    /**
     * 并行拉取 wy、kg 的登录信息，返回 JSON 数组（最多等待 6 秒）。
     */
    @JavascriptInterface
    public String getAccountInfo() {
        // One thread per platform fetches in parallel. The latch lets the method wait up to 6
        // seconds in total, rather than 6 seconds per platform.
        final String[] platforms = { "wy", "kg" };
        final JSONArray          arr   = new JSONArray();
        final CountDownLatch latch = new CountDownLatch(platforms.length);
        for (final String pl : platforms) {
            new Thread(new Runnable() { public void run() {
                try {
                    AccountApi.Info info = AccountApi.fetch(context(), pl);
                    // JSONArray has no internal locking, so every append and the final toString go
                    // through the same monitor.
                    synchronized (arr) { arr.put(info.toJson()); }
                } catch (Throwable ignored) { /* 单平台失败不影响整列表 */ }
                // Counted down outside the try, so a failing platform still releases the latch. It
                // is simply missing from the result.
                latch.countDown();
            }}, "ocean-acct-" + pl).start();
        }
        // After a timeout, whatever has arrived is returned. Entries appear in completion order,
        // not in the order of the platforms array.
        try { latch.await(6, TimeUnit.SECONDS); }
        catch (InterruptedException ignored) {}
        synchronized (arr) { return arr.toString(); }
    }

    /**
     * 返回单个平台的账号详情 JSON。
     */
    @JavascriptInterface
    public String getAccountDetail(String platform) {
        try {
            // A null or empty platform defaults to "kg", the same default openLogin uses.
            if (platform == null || platform.length() == 0) platform = "kg";
            AccountApi.Info info = AccountApi.fetch(context(), platform);
            return info.toJson().toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    /**
     * 打开登录 Activity。
     * 不传 platform 则默认打开酷狗。
     */
    @JavascriptInterface
    public void openLogin(String platform) {
        try {
            Intent intent = new Intent(context(), LoginActivity.class);
            intent.putExtra(LoginActivity.EXTRA_PLATFORM,
                    platform == null || platform.length() == 0 ? "kg" : platform);
            // Starting an activity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context().startActivity(intent);
        } catch (Exception e) {
            error("打开登录页失败：" + e.getMessage());
        }
    }

    @JavascriptInterface
    public String getAccounts() {
        try {
            String json = SessionStore.accountsJson(context());
            // A null or empty store value is normalised to an empty JSON array.
            return (json == null || json.length() == 0) ? "[]" : json;
        } catch (Exception e) {
            return "[]";
        }
    }

    @JavascriptInterface
    public void logout(String platform) {
        try {
            // Both stores are cleared before the favorites list is re-sent.
            SessionStore.clearLogin(context(), platform);
            SessionStore.forgetLogin(context(), platform);
            emitter.emit("onFavorites", Favorites.toJsonArray(context()));
        } catch (Exception e) {
            error("退出登录失败：" + e.getMessage());
        }
    }

    // ════════════════════════════════ 收藏 ════════════════════════════════

    @JavascriptInterface
    public void toggleFavorite() {
        // Runs on the JavaScript caller's thread, not on bg. The reference is copied so the bounds
        // check and get see the same list.
        List<MusicApi.Track> list = tracks;
        if (current < 0 || current >= list.size()) {
            // 队列中没有当前曲目，改用当前正在播的曲目身份
            try {
                // Without an id the favorite could not be matched later, so the toggle is refused.
                if (curId == null || curId.length() == 0) { error("这首缺少曲目标识，无法收藏"); return; }
                // The return value is the new state, true if the track is now a favorite, and it
                // is sent as onFavoriteState.
                boolean now = Favorites.toggle(context(), curJson());
                emitter.emit("onFavoriteState", new JSONObject().put("favorite", now).toString());
                emitter.emit("onFavorites", Favorites.toJsonArray(context()));
            } catch (Exception ignore) {}
            return;
        }
        MusicApi.Track t = list.get(current);
        // 用同一份 trackJson 保存，和「收藏列表播放」恢复出来的字段一致
        boolean now = Favorites.toggle(context(), trackJson(t));
        try {
            emitter.emit("onFavoriteState", new JSONObject().put("favorite", now).toString());
            emitter.emit("onFavorites", Favorites.toJsonArray(context()));
        } catch (Exception ignore) {}
    }

    @JavascriptInterface
    public void getFavorites() {
        // Runs synchronously on the caller's thread, unlike removeFavorite.
        emitter.emit("onFavorites", Favorites.toJsonArray(context()));
    }

    @JavascriptInterface
    public void removeFavorite(final String platform, final String id) {
        bg.execute(new Runnable() { public void run() {
            Favorites.remove(context(), platform, id);
            emitter.emit("onFavorites", Favorites.toJsonArray(context()));
        }});
    }

    /** 从收藏列表直接播放，加入当前队列并立刻播。 */
    @JavascriptInterface
    public void playFavorite(final int index) {
        bg.execute(new Runnable() { public void run() {
            try {
                // Rebuilds the Track from the keys trackJson writes. Missing keys become empty
                // strings or a zero duration.
                List<JSONObject> favs = Favorites.list(context());
                if (index < 0 || index >= favs.size()) return;
                JSONObject o = favs.get(index);
                MusicApi.Track t = new MusicApi.Track(
                        o.optString("id"), o.optString("platform"),
                        o.optString("title"), o.optString("artist"),
                        o.optString("album"), o.optString("artwork"),
                        o.optLong("duration", 0), o.optString("albumId"));
                // Appends to the current list in place, and each call appends again, so playing
                // the same favorite twice leaves two queue entries.
                tracks.add(t);
                // playIndex queues a new task on bg, which runs only after this task returns.
                playIndex(tracks.size() - 1);
            } catch (Exception e) { error("播放收藏失败：" + e.getMessage()); }
        }});
    }

    /**
     * 从网易云拉取「我喜欢的音乐」歌单并合并到本地收藏（跳过已存在的）。
     * 仅支持网易云；其它平台给出提示。
     * 结果通过 onSyncResult 回传 {added,total}；完成后 onFavorites 刷新列表。
     */
    @JavascriptInterface
    public void syncFavorites(final String platform) {
        bg.execute(new Runnable() { public void run() {
            // Only "wy" is supported. Any other value, including null, gets the error message.
            if (!"wy".equals(platform)) {
                error("酷狗的收藏列表没有可用的公开接口，暂不支持同步");
                return;
            }
            try {
                AccountApi.Info acc = AccountApi.fetch(context(), "wy");
                // Needs a logged-in account with a non-empty uid, because the playlist lookup is
                // keyed by uid.
                if (acc == null || !acc.loggedIn || acc.uid == null || acc.uid.length() == 0) {
                    error("网易云未登录，无法同步收藏");
                    return;
                }
                // 找到「我喜欢的音乐」歌单
                String pid = findWyLikePlaylist(acc.uid);
                if (pid == null) { error("没找到「我喜欢的音乐」歌单"); return; }
                List<MusicApi.Track> songs = wyPlaylistSongs(pid);
                int added = 0;
                for (MusicApi.Track t : songs) {
                    // Deduplicates by platform and id, so repeated syncs add only songs not yet
                    // stored. added counts only the new ones.
                    if (!Favorites.contains(context(), t.platform, t.id)) {
                        Favorites.add(context(), trackJson(t)); added++;
                    }
                }
                try {
                    emitter.emit("onFavorites", Favorites.toJsonArray(context()));
                    // total is the number of songs in the playlist, and added is the number
                    // actually stored.
                    JSONObject ok = new JSONObject().put("added", added).put("total", songs.size());
                    emitter.emit("onSyncResult", ok.toString());
                } catch (Exception ignored) {}
            } catch (Exception e) {
                error("同步收藏失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }});
    }

    /** 从用户歌单列表里找自己创建的、名字含「我喜欢的音乐」的那个。 */
    private String findWyLikePlaylist(String uid) throws Exception {
        // Only the first page of up to 100 playlists is examined.
        String url = "https://music.163.com/api/user/playlist?uid=" + uid + "&limit=100&offset=0";
        String body = Http.get(url,
                "User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36",
                "Referer", "https://music.163.com/",
                "Cookie", SessionStore.effectiveCookie(context(), "wy"));
        // An empty body is treated as "not found" rather than as an error.
        if (body == null || body.length() == 0) return null;
        JSONArray pl = new JSONObject(body).optJSONArray("playlist");
        if (pl == null) return null;
        for (int i = 0; i < pl.length(); i++) {
            JSONObject p = pl.optJSONObject(i);
            if (p == null) continue;
            JSONObject creator = p.optJSONObject("creator");
            // A playlist counts as the user's own when it has no creator object, or when the
            // creator's userId, as text, equals uid.
            boolean mine = creator == null
                    || uid.equals(String.valueOf(creator.optLong("userId", -1)));
            String name = p.optString("name", "");
            // The first own playlist whose name contains the marker text and has a positive id is
            // chosen.
            if (mine && name.contains("我喜欢的音乐")) {
                long id = p.optLong("id", 0);
                if (id > 0) return String.valueOf(id);
            }
        }
        return null;
    }

    /** 取网易云歌单歌曲（playlist/detail 接口）。 */
    private List<MusicApi.Track> wyPlaylistSongs(String listId) throws Exception {
        String url = "https://music.163.com/api/playlist/detail?id=" + listId;
        String body = Http.get(url,
                "User-Agent", "Mozilla/5.0 (Linux; Android 12) AppleWebKit/537.36 "
                        + "(KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36",
                "Referer", "https://music.163.com/",
                "Cookie", SessionStore.effectiveCookie(context(), "wy"));
        List<MusicApi.Track> out = new ArrayList<MusicApi.Track>();
        if (body == null || body.length() == 0) return out;
        // Songs are read from result.tracks. A missing result object yields an empty list instead
        // of an error.
        JSONArray songs = new JSONObject(body)
                .optJSONObject("result") == null ? null
                : new JSONObject(body).optJSONObject("result").optJSONArray("tracks");
        if (songs == null) return out;
        for (int i = 0; i < songs.length(); i++) {
            JSONObject s = songs.optJSONObject(i);
            if (s == null) continue;
            String id = s.optString("id", "");
            // Entries without an id are dropped, because favorites are keyed by platform and id.
            if (id.length() == 0) continue;
            // Two field-name variants are accepted for both album and artists.
            JSONObject al = s.optJSONObject("al");
            if (al == null) al = s.optJSONObject("album");
            JSONArray ar = s.optJSONArray("ar");
            if (ar == null) ar = s.optJSONArray("artists");
            StringBuilder an = new StringBuilder();
            if (ar != null) for (int k = 0; k < ar.length(); k++) {
                JSONObject a = ar.optJSONObject(k); if (a == null) continue;
                // Artist names are joined with "/", so two artists A and B become "A/B".
                if (an.length() > 0) an.append("/");
                an.append(a.optString("name"));
            }
            // Uses the constructor without an album id. The dt field becomes the duration, or 0 if
            // absent.
            out.add(new MusicApi.Track(id, "wy", s.optString("name"), an.toString(),
                    al == null ? "" : al.optString("name"),
                    al == null ? "" : al.optString("picUrl"),
                    s.optLong("dt", 0)));
        }
        return out;
    }

    // ════════════════════════════════ 天气 ════════════════════════════════

    @JavascriptInterface
    public void refreshWeather() {
        bg.execute(new Runnable() { public void run() {
            Context c = context();
            LocationProvider.Place place = null;
            try {
                // The location is looked up only when a context exists and permission is granted.
                // A failure is logged and treated as no location.
                if (c != null && LocationProvider.hasPermission(c)) {
                    place = LocationProvider.current(c);
                }
            } catch (Throwable t) {
                Log.w("OceanWeather", "定位失败: " + t);
            }
            WeatherApi.Weather w;
            // A valid place gives real weather. Otherwise fallback data is used, labelled with the
            // place name when an invalid place was still returned.
            if (place != null && place.valid()) {
                w = WeatherApi.current(place.lat, place.lon, place.label);
            } else {
                w = WeatherApi.fallback();
                w.place = place == null ? "" : place.label;
            }
            try {
                JSONObject o = w.toJson();
                // Day or night is derived from the sunrise and sunset times in the weather data.
                o.put("day", WeatherApi.isDay(w.sunriseMs, w.sunsetMs));
                o.put("hasLocation", place != null && place.valid());
                emitter.emit("onWeather", o.toString());
            } catch (Exception ignore) {}
        }});
    }

    /**
     * 10 * 60 * 1000 = 600000 ms, which is ten minutes.
     */
    private static final long WEATHER_INTERVAL_MS = 10 * 60 * 1000L;
    private volatile boolean weatherRunning = false;

    /** 启动天气轮询：立即刷新一次，之后每 10 分钟刷新。 */
    @JavascriptInterface
    public void startWeatherLoop() {
        // Once started the loop keeps rescheduling itself, so later calls return here.
        if (weatherRunning) return;
        weatherRunning = true;
        // The Handler is bound to the main looper. Each run only submits refreshWeather to bg and
        // then reposts itself with this as the callback.
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() { public void run() {
            refreshWeather();
            h.postDelayed(this, WEATHER_INTERVAL_MS);
        }});
    }

    // ════════════════════════════════ 歌手 ════════════════════════════════

    /** 搜歌手。返回 JSON 到 onArtists。 */
    @JavascriptInterface
    public void searchArtists(final String platform, final String keyword) {
        // Runs on bg, not on searchPool, so it waits behind any pending playback work.
        bg.execute(new Runnable() { public void run() {
            try {
                List<ArtistApi.Artist> list = ArtistApi.searchArtists(platform, keyword);
                JSONArray arr = new JSONArray();
                if (list != null) for (ArtistApi.Artist a : list) arr.put(a.toJson());
                emitter.emit("onArtists",
                        new JSONObject().put("items", arr).toString());
            } catch (Exception e) {
                error("歌手搜索失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }});
    }

    /** 歌手详情 + 20 首热门，同时用这些歌替换当前播放队列。 */
    @JavascriptInterface
    public void openArtist(final String platform, final String artistId, final String artistName) {
        bg.execute(new Runnable() { public void run() {
            try {
                // The artist detail and the top 20 songs are fetched one after the other on the
                // same thread.
                ArtistApi.Artist artist = ArtistApi.detail(platform, artistId, artistName);
                List<MusicApi.Track> top = ArtistApi.topSongs(platform, artistId, artistName, 20);
                // 用热门歌曲替换队列
                setQueue(top);
                JSONArray arr = new JSONArray();
                if (top != null) for (MusicApi.Track t : top) arr.put(trackJson(t));
                JSONObject out = new JSONObject();
                out.put("artist", artist == null ? new JSONObject() : artist.toJson());
                out.put("songs",  arr);
                out.put("isTop",  true);
                emitter.emit("onArtist", out.toString());
            } catch (Exception e) {
                error("打开歌手主页失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }});
    }

    /** 歌手完整歌曲分页。 */
    @JavascriptInterface
    public void artistAllSongs(final String platform, final String artistId,
                               final String artistName, final int page) {
        // Each page holds up to 50 songs and replaces the whole queue, so moving to the next page
        // discards the previous one.
        bg.execute(new Runnable() { public void run() {
            try {
                List<MusicApi.Track> list =
                        ArtistApi.allSongs(platform, artistId, artistName, page, 50);
                // 用本页歌曲替换队列
                setQueue(list);
                JSONArray arr = new JSONArray();
                if (list != null) for (MusicApi.Track t : list) arr.put(trackJson(t));
                JSONObject out = new JSONObject();
                out.put("songs", arr);
                out.put("isTop", false);
                out.put("page",  page);
                emitter.emit("onArtist", out.toString());
            } catch (Exception e) {
                error("获取歌手歌曲失败：" + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }});
    }

    /** 用给定歌曲完全替换当前队列。 */
    private void setQueue(List<MusicApi.Track> list) {
        // A null list gives an empty queue. Copying keeps the ArtistApi list separate from later
        // queue edits.
        tracks = list == null ? new CopyOnWriteArrayList<MusicApi.Track>()
                              : new CopyOnWriteArrayList<MusicApi.Track>(list);
        current = -1;
        emitQueue();
    }

    // ════════════════════════════════ 队列 ════════════════════════════════

    /** 获取当前队列 JSON。 */
    @JavascriptInterface
    public String getQueue() {
        try {
            // The reference is copied first so the items come from one consistent list. current is
            // read separately.
            List<MusicApi.Track> snap = tracks;
            JSONArray arr = new JSONArray();
            for (MusicApi.Track t : snap) arr.put(trackJson(t));
            JSONObject out = new JSONObject();
            out.put("items",   arr);
            out.put("current", current);
            return out.toString();
        } catch (Exception e) {
            // The fallback matches the normal JSON shape, with no items and current -1.
            return "{\"items\":[],\"current\":-1}";
        }
    }

    @JavascriptInterface
    public void removeFromQueue(final int index) {
        try {
            List<MusicApi.Track> snap = tracks;
            // Runs on the JavaScript caller's thread and removes from the current list in place.
            // Out-of-range indexes are ignored.
            if (index < 0 || index >= snap.size()) return;
            snap.remove(index);
            // 删除位置在当前之前时，当前下标前移
            if (current > index) current--;
            else if (current == index) current = -1; // 正在播放的被删了，清空当前
            emitQueue();
        } catch (Exception ignore) {}
    }

    @JavascriptInterface
    public void clearQueue() {
        // Clearing the queue does not stop the player, and the cur* fields keep describing the
        // last started track.
        tracks = new CopyOnWriteArrayList<MusicApi.Track>();
        current = -1;
        emitQueue();
    }

    private void emitQueue() {
        // Reuses getQueue, so onQueue carries the same payload a direct getQueue call would
        // return.
        try { emitter.emit("onQueue", getQueue()); } catch (Exception ignore) {}
    }
}
