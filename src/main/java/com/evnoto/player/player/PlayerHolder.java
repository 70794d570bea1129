/*
 * Plays one track at a time, either through a single shared MediaPlayer or, when engine mode is on
 * and a full local copy was downloaded, through a PCM pipeline; all state is static and shared by
 * both paths. A play call records the track and its retry stage, then playInternal pre-downloads
 * to a cache file, stepping down header levels on failure, and falls back to the streaming proxy
 * or the raw URL. On failure failStage rises and play is re-entered from a main-thread Handler.
 * The generation counter lets stale retries and callbacks discard themselves after a track change.
 * The transport methods dispatch on pcmActive.
 */
package com.evnoto.player.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.evnoto.player.api.MusicApi;
import com.evnoto.player.engine.HuaweiEngine;

import java.util.Map;

/**
 * 华为引擎开启且就绪时走 PCM 链路；否则走 MediaPlayer。
 *
 * 播放失败自动提升 stage 重试（最多到 stage 2）；上游换歌会重置 stage。
 */
public final class PlayerHolder {

    /**
     * Created lazily by get and reused across tracks; release nulls it so the next get builds a
     * fresh player with its listeners.
     */
    static MediaPlayer player = null;
    static ErrorSink errorSink = null;
    static ReadySink readySink = null;

    /**
     * The retry, fallback and replay paths read these instead of their own arguments; the
     * application context is stored so it outlives the caller.
     */
    static Context lastCtx = null;
    static String lastUrl = null;
    private static Map<String, String> lastHeaders = null;
    /**
     * Written only by the platform overload of play; a setDataSource failure retries only when
     * this is true.
     */
    private static volatile boolean usedHeaders = false;
    /**
     * Ranges from 0 to 2 and is reset only when the URL changes. At 2 playInternal skips
     * pre-download and onError stops retrying.
     */
    static volatile int failStage = 0;
    static String lastPlatform = null;
    /**
     * Bumped by either overload of play on a new URL. Delayed retries and PCM sink
     * callbacks capture it and do nothing if it has moved on.
     */
    static volatile int generation = 0;

    // ===== 音频引擎 =====
    private static volatile boolean engineMode = false;       // 用户开关
    /**
     * Current pipeline; stopPcm detaches it before stopping so the other methods stop seeing it
     * even if stop throws.
     */
    private static PcmPipeline pcm = null;
    private static volatile boolean pcmActive = false;        // PCM 正在播放
    /**
     * Lets toggle restart the track from the beginning, since the PCM path cannot resume.
     */
    private static volatile boolean pcmStopped = false;       // PCM 曾播放，已停
    private static volatile String engineLastError = "";

    private static volatile CompletionSink completionSink = null;
    /**
     * Set when playback actually starts (onPrepared or PCM onStart), and cleared by fireCompleted
     * and by a final error.
     */
    static volatile boolean completionAllowed = false;   // 一次播放对应最多一次"结束"

    public static boolean isEngineMode() { return engineMode; }
    public static String getEngineLastError() { return engineLastError; }

    /** 打开引擎：初始化若失败自动回退 MediaPlayer，并记录原因。 */
    public static void setEngineMode(Context ctx, boolean on) {
        // Initialisation runs only on an off-to-on switch; asking for on while already on skips
        // straight to the readiness check.
        if (on && !engineMode) {
            // 上次引擎崩溃过，不再尝试初始化
            if (HuaweiEngine.isDisabled(ctx)) {
                engineMode = false;
                engineLastError = "引擎已因上次崩溃停用（崩溃 " + HuaweiEngine.crashCount(ctx) + " 次），可点「重新启用」再试";
                return;
            }
            int r = HuaweiEngine.histenInit(ctx);
            if (r != 0) {
                android.util.Log.w("OceanPlayer", "引擎初始化失败 " + r + "（" + HuaweiEngine.explain(r) + "），保持 MediaPlayer 链路");
                engineMode = false;
                engineLastError = "引擎初始化失败：" + HuaweiEngine.explain(r);
                return;
            }
            engineLastError = "";
        }
        if (!on) engineLastError = "";
        // Runs only when leaving engine mode, so the PCM path and reverb are torn down once.
        if (!on && engineMode) { stopPcm(); HuaweiEngine.reverbRelease(); }   // 停掉 PCM 链路并释放混响
        // Even after init returns 0, the mode stays off unless the engine reports ready; the error
        // text is left empty in that case.
        engineMode = on && HuaweiEngine.isHistenReady();
    }

    private static void stopPcm() {
        PcmPipeline p = pcm; pcm = null; pcmActive = false;
        if (p != null) { try { p.stop(); } catch (Throwable ignore) {} }
    }

    public interface ErrorSink { void onPlayError(String msg); }
    public interface ReadySink { void onPlaying(String url); }

    public static void setErrorSink(ErrorSink sink) { errorSink = sink; }
    public static void setReadySink(ReadySink sink) { readySink = sink; }

    public interface CompletionSink { void onCompleted(); }
    public static void setCompletionSink(CompletionSink s) { completionSink = s; }

    /** 播放自然结束（PCM 写完 / MediaPlayer 完成）→ 上报顶层，用于"自动切下一曲"。
     *  仅在本次播放已真正起来后触发一次。 */
    private static void fireCompleted() {
        if (!completionAllowed) return;
        // Cleared before the callback, so a second end signal for the same start, from either
        // path, is ignored.
        completionAllowed = false;
        CompletionSink s = completionSink;
        if (s != null) { try { s.onCompleted(); } catch (Throwable ignore) {} }
    }

    private PlayerHolder() {}

    /**
     * Listeners are installed once at creation, so every later track on this player shares them
     * and reads the static state at event time.
     */
    public static MediaPlayer get(final Context ctx) {
        if (player == null) {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer p, int what, int extra) {
                    // Captured before the retry is scheduled so the delayed run can tell whether
                    // the track changed meanwhile.
                    final int gen = generation;
                    // Each track gets at most two automatic retries: stage 0 fails and retries at
                    // 1, 1 fails and retries at 2, and a failure at 2 falls through to reporting.
                    if (failStage < 2 && lastCtx != null && lastUrl != null) {
                        failStage++;
                        final String u = lastUrl;
                        final Context c = lastCtx;
                        android.util.Log.w("OceanPlayer", "播放失败("+what+")，进入重试 stage=" + failStage);
                        // Returns the player to its idle state before the delayed replay sets a
                        // new data source.
                        try { p.reset(); } catch (Throwable ignore) {}
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override public void run() {
                                if (gen != generation) { android.util.Log.w("OceanPlayer", "重试已过期，丢弃（gen="+gen+" / "+generation+"）"); return; }
                                play(c, u, lastPlatform);
                            }
                        }, 260);
                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to call the completion listener.
                        return true;
                    }
                    // A final failure that belongs to an earlier track is dropped silently.
                    if (gen != generation) return true;
                    // onError 不会再收到 completion；本次播放已失败，不再上报“结束”
                    completionAllowed = false;
                    // Combines the decoded what/extra codes with the last download and proxy
                    // diagnostics recorded by playInternal.
                    String msg = errorText(what, extra) + proxyDiag(downloadMode, downloadError, proxyError);
                    if (errorSink != null) { try { errorSink.onPlayError(msg); } catch (Exception ignore) {} }
                    return true;
                }
            });
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer p) {
                    android.util.Log.w("OceanPlayer", "播放结束，准备切下一首");
                    fireCompleted();
                }
            });
            player = mp;
        }
        return player;
    }

    /**
     * A null platform makes headersAt and headersAtLevel return null, so this path never sends
     * request headers.
     */
    public static void play(Context ctx, String url) { play(ctx, url, (String) null); }

    /** 带调用方请求头的变体：stage 0 不带头，之后才使用给定请求头。 */
    public static void play(Context ctx, String url, Map<String,String> headers) {
        lastCtx = ctx == null ? null : ctx.getApplicationContext();
        pcmStopped = false;
        // Calling again with the same URL keeps the raised failStage, so a retry continues at its
        // stage instead of restarting at 0.
        boolean sameTrack = lastUrl != null && lastUrl.equals(url);
        if (!sameTrack) { failStage = 0; lastUrl = url; lastPlatform = null; generation++; }
        lastHeaders = headers;
        // Caller headers are passed on only from stage 1 onward; stage 0 always goes without them.
        Map<String,String> h = (failStage >= 1 && headers != null && !headers.isEmpty()) ? headers : null;
        playInternal(ctx, url, h);
    }

    /** 传平台名，内部按 stage 派生请求头。 */
    public static void play(Context ctx, String url, String platform) {
        // Empty or null URLs are ignored without touching any state.
        if (url == null || url.length() == 0) return;
        lastCtx = ctx == null ? null : ctx.getApplicationContext();
        pcmStopped = false;
        boolean sameTrack = lastUrl != null && lastUrl.equals(url);
        // Only a new URL resets the stage, replaces the platform and starts a new generation;
        // repeat calls keep the platform from the first call.
        if (!sameTrack) { failStage = 0; lastUrl = url; lastPlatform = platform; generation++; }
        // Stage 0 always yields null here, so the first attempt carries no headers.
        Map<String,String> h = headersAt(failStage);
        usedHeaders = h != null;
        android.util.Log.w("OceanPlayer", "播放 stage=" + failStage + (usedHeaders ? "（带请求头）" : "（无请求头）") + " platform=" + platform);
        get(ctx);
        playInternal(ctx, url, h);
    }

    // ── 引擎 PCM 链路 ──
    /** 尝试走 PCM 链路。成功返回 true；任何环节失败返回 false（外层回退 MediaPlayer）。 */
    private static boolean startPcm(Context ctx, String localFile, final String origUrl) {
        // Returns false immediately when engine mode is off or there is no local file, leaving the
        // caller on MediaPlayer.
        if (!engineMode || localFile == null) return false;
        try {
            // Stops any earlier pipeline and silences the MediaPlayer so two outputs never play at
            // once.
            stopPcm();
            if (player != null) {
                try { if (player.isPlaying()) player.stop(); } catch (Throwable ignore) {}
                try { player.reset(); } catch (Throwable ignore) {}
            }
            final int gen = generation;
            pcm = new PcmPipeline(localFile, new PcmPipeline.Sink() {
                @Override public void onStart(long totalMs) {
                    // Callbacks from a pipeline of an earlier track are ignored.
                    if (gen != generation) return;
                    pcmActive = true; pcmStopped = false;
                    completionAllowed = true;
                    android.util.Log.w("OceanPlayer", "PCM 链路起播，时长 " + totalMs + "ms");
                    if (readySink != null) readySink.onPlaying(origUrl);
                }
                @Override public void onComplete() {
                    if (gen != generation) return;
                    android.util.Log.w("OceanPlayer", "PCM 播放结束，准备切下一首");
                    pcmActive = false; fireCompleted();
                }
                @Override public void onError(String r) {
                    android.util.Log.w("OceanPlayer", "PCM 失败，退回 MediaPlayer：" + r);
                    pcmActive = false;
                    // Cleared before the generation check, so even a stale pipeline's failure
                    // turns engine mode off.
                    engineMode = false;                       // 自动回退，不再尝试引擎
                    if (gen != generation) return;
                    report("华为引擎链路不可用，已切回标准播放（" + r + "）");
                    try {
                        Context c = lastCtx;
                        // Replays from stage 0; engineMode is now false, so playInternal takes the
                        // MediaPlayer path, and the unchanged URL keeps the generation.
                        if (c != null && origUrl != null) { failStage = 0; play(c, origUrl, lastPlatform); }
                    } catch (Throwable t) { android.util.Log.w("OceanPlayer", "回退重播失败: " + t); }
                }
            });
            pcm.start();
            return true;
        } catch (Throwable t) {
            android.util.Log.w("OceanPlayer", "PCM 启动异常: " + t);
            return false;
        }
    }

    /**
     * Resolves a playable source for url, trying pre-download, then stepped-down downloads, then
     * the streaming proxy, and finally the raw URL; it returns early once the PCM pipeline starts,
     * otherwise it prepares the MediaPlayer.
     */
    private static void playInternal(Context ctx, String url, Map<String,String> headers) {
        String src = url;
        String local = null;
        // Diagnostics are reset on every attempt so proxyDiag reports only this attempt.
        downloadError = null; proxyError = null; downloadMode = "直连";
        boolean isHttp = url != null && (url.startsWith("http://") || url.startsWith("https://"));
        // Non-HTTP sources and stage 2 skip all downloading and hand the URL straight to
        // MediaPlayer.
        if (isHttp && failStage < 2) {
            // 前两级做全文件预下载；失败则逐级降档，并记录真实错误
            int level = failStage == 0 ? 2 : 1;
            Map<String,String> h = headers != null ? headers : headersAtLevel(level);
            java.io.File f = null;
            try { f = java.io.File.createTempFile("ocean", ".aud", ctx == null ? null : ctx.getCacheDir()); } catch (Exception ignore) {}
            if (f != null) {
                long n = StreamingProxy.get().downloadTo(url, h, f, new StreamingProxy.Progress() {
                    @Override public void onProgress(long got, long total, int percent) {
                        if (percent % 20 == 0) android.util.Log.w("OceanPlayer", "缓冲 " + percent + "%");
                    }
                });
                // A result counts as failed unless more than 8192 bytes landed; for example, a
                // 5000-byte file is deleted and the step-down begins.
                if (n <= 0 || !f.exists() || f.length() <= 8192) {
                    String le = StreamingProxy.get().getLastError();
                    downloadError = (le == null || le.length() == 0) ? ("只下载到 " + n + " 字节") : le;
                    android.util.Log.w("OceanPlayer", "预下载失败：" + downloadError);
                    try { f.delete(); } catch (Exception ig) {}
                    // Tries level 1 then level 0; a success clears downloadError, which ends the
                    // loop. From stage 0 the levels tried are 2, 1, 0.
                    for (int lvl = 1; lvl >= 0 && downloadError != null; lvl--) {
                        Map<String,String> hh = headersAtLevel(lvl);
                        java.io.File nf = null;
                        try { nf = java.io.File.createTempFile("ocean", ".aud", ctx == null ? null : ctx.getCacheDir()); } catch (Exception ig2) {}
                        if (nf != null) {
                            // If the temp file cannot be created the level is skipped without
                            // changing downloadError.
                            if (StreamingProxy.get().downloadTo(url, hh, nf, null) > 0 && nf.exists() && nf.length() > 8192) {
                                src = nf.getAbsolutePath(); local = src; downloadMode = "预下载(降档" + lvl + ")"; downloadError = null; keep(nf);
                                android.util.Log.w("OceanPlayer", "降档到 level=" + lvl + " 成功");
                                // When startPcm declines or fails, the loop breaks and MediaPlayer
                                // plays the downloaded file instead.
                                if (engineMode && startPcm(ctx, nf.getAbsolutePath(), url)) return;
                                break;
                            }
                            try { nf.delete(); } catch (Exception ig) {}
                            // Records which level failed, so the last failing level is what
                            // reaches the error message.
                            downloadError = "level" + lvl + "：" + StreamingProxy.get().getLastError();
                        }
                    }
                    // The proxy is tried with the first attempt's headers; if it also fails, src
                    // stays the raw URL and the proxy error is kept for the report.
                    if (downloadError != null) {
                        if (StreamingProxy.get().prepare(url, h) > 0) { local = StreamingProxy.get().localUrl(); src = local; downloadMode = "流式代理"; }
                        else { proxyError = StreamingProxy.get().getLastError(); }
                        android.util.Log.w("OceanPlayer", "退回流式：" + proxyError);
                    }
                } else { src = f.getAbsolutePath(); local = src; downloadMode = "预下载"; keep(f); android.util.Log.w("OceanPlayer", "预下载完成 " + f.length() + " 字节"); if (engineMode && startPcm(ctx, f.getAbsolutePath(), url)) return; }
            } else { downloadError = "无法创建缓存文件"; if (StreamingProxy.get().prepare(url, h) > 0) { local = StreamingProxy.get().localUrl(); src = local; downloadMode = "流式代理"; } else { proxyError = StreamingProxy.get().getLastError(); } }
        }
        // Below this point the source is final and MediaPlayer is used.
        android.util.Log.w("OceanPlayer", "播放 stage=" + failStage + (local != null ? "（本地代理）" : "（直连）") + " url=" + src);
        final MediaPlayer p = get(ctx);
        // Stop and reset put the player in its idle state, where setDataSource is accepted.
        try { if (p.isPlaying()) p.stop(); } catch (Exception ignore) {}
        try { p.reset(); } catch (Exception ignore) {}
        try {
            if (headers != null && local == null) p.setDataSource(lastCtx, android.net.Uri.parse(src), headers);
            else p.setDataSource(src);
            p.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override public void onPrepared(MediaPlayer mp) {
                    // Enables exactly one completion report for this start.
                    completionAllowed = true;
                    try { mp.start(); if (readySink != null) { try { readySink.onPlaying(url); } catch (Exception ignore) {} } }
                    catch (Exception e) { report("start 失败：" + e.getMessage()); }
                    // Effects and visualizer attach 400 ms after start; the visualizer is skipped
                    // when the session id is not positive.
                    if (lastCtx != null) {
                        final int sid = mp.getAudioSessionId();
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override public void run() {
                                try { AudioEffects.get(lastCtx).attach(player); } catch (Throwable ignore) {}
                                try { if (sid > 0) AudioVisualizer.get().attach(sid); } catch (Throwable ignore) {}
                            }
                        }, 400);
                    }
                }
            });
            // Preparation errors arrive later through the onError listener installed by get, not
            // through this catch.
            p.prepareAsync();
        } catch (Exception e) {
            final String msg = "设置数据源失败：" + (e.getMessage() == null ? e.toString() : e.getMessage());
            // Only attempts that sent headers are retried here; a header-less failure is reported
            // at once.
            if (usedHeaders && failStage < 2 && lastCtx != null && lastUrl != null) {
                failStage++;
                android.util.Log.w("OceanPlayer", msg+"，重试 stage=" + failStage);
                final String u = lastUrl; final Context c = lastCtx; final int gen = generation;
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override public void run() { if (gen == generation) play(c, u, lastPlatform); }
                }, 240);
                return;
            }
            report(msg);
        }
    }

    /**
     * Returns null for stage 0, with no platform, for an empty map or when the lookup throws, so
     * callers treat all four as no headers.
     */
    private static Map<String,String> headersAt(int stage) {
        if (lastPlatform == null || stage <= 0) return null;
        try { Map<String,String> h = MusicApi.getShared().headersFor(lastPlatform, stage); return (h == null || h.isEmpty()) ? null : h; } catch (Throwable t) { return null; }
    }
    /**
     * Unlike headersAt there is no stage-0 shortcut, so level 0 may still return headers.
     */
    private static Map<String,String> headersAtLevel(int level) {
        if (lastPlatform == null) return null;
        try { Map<String,String> h = MusicApi.getShared().headersFor(lastPlatform, level); return (h == null || h.isEmpty()) ? null : h; } catch (Throwable t) { return null; }
    }

    /**
     * Reaches both the error sink and the log; a throwing sink does not stop the log line.
     */
    static void report(String msg) {
        if (errorSink != null) { try { errorSink.onPlayError(msg); } catch (Exception ignore) {} }
        android.util.Log.w("OceanPlayer", msg);
    }

    /** 正在播放的预下载文件；下一份替换它时（或 release 时）删除旧的。 */
    private static java.io.File cached = null;
    private static void keep(java.io.File f) {
        java.io.File old = cached; cached = f;
        if (old != null && !old.equals(f)) old.delete();
    }

    // 最近一次下载/代理的错误原因与链路模式
    static volatile String downloadError = null, proxyError = null, downloadMode = "直连";
    /**
     * Appends one chain line with mode, proxy port or off state and forwarded bytes, then download
     * and proxy lines only when non-empty; any exception yields an empty suffix.
     */
    static String proxyDiag(String mode, String dl, String px) {
        try {
            StreamingProxy p = StreamingProxy.get();
            StringBuilder s = new StringBuilder();
            s.append("\n[链路] ").append(mode==null?"直连":mode).append(" 代理").append(p.isRunning()?"已启动 port="+p.getPort():"未启用").append(" 已转发=").append(p.getServedBytes()).append("字节");
            if (dl != null && dl.length()>0) s.append("\n[下载] ").append(dl);
            if (px != null && px.length()>0) s.append("\n[代理] ").append(px);
            return s.toString();
        } catch (Throwable t) { return ""; }
    }

    /**
     * Builds two parts, a description of what and then of extra, each falling back to the raw
     * number when the code is not listed.
     */
    static String errorText(int what, int extra) {
        StringBuilder s = new StringBuilder("播放失败 ");
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED: s.append("(播放器服务终止) "); break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN: s.append("(未知错误) "); break;
            case -38: s.append("(流中断 -38：播放器在非法状态下收到了指令) "); break;
            default: s.append("(what=").append(what).append(") ");
        }
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO: s.append("网络/IO 错误——直链多带 Referer 校验或已过期"); break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED: s.append("数据格式错误——返回的不是音频"); break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED: s.append("格式不支持"); break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT: s.append("连接超时"); break;
            case MediaPlayer.MEDIA_ERROR_SYSTEM: s.append("底层系统错误——多为流被服务端掐断或格式不受支持"); break;
            default: s.append("extra=").append(extra);
        }
        return s.toString();
    }

    public static void stopSpectrum() { try { AudioVisualizer.get().release(); } catch (Throwable ignore) {} }

    /**
     * A running PCM track is stopped rather than paused, since the pipeline offers no pause.
     */
    public static void toggle() {
        // 引擎播放中：不支持暂停，只能停掉
        if (pcmActive) {
            final PcmPipeline p = pcm; if (p == null) return;
            try { p.stop(); } catch (Throwable ignore) {}
            pcmActive = false; pcmStopped = true;
            report("引擎模式已停止（该模式不支持续播，再点播放将从头开始）");
            return;
        }
        // 引擎已停：从头重播
        if (pcmStopped && lastUrl != null && lastCtx != null) {
            pcmStopped = false;
            play(lastCtx, lastUrl, lastPlatform);            // 重走主路径（会重新下载并起播）
            return;
        }
        // Otherwise a plain pause/resume toggle of the MediaPlayer; errors are swallowed.
        final MediaPlayer p = player; if (p == null) return;
        try { if (p.isPlaying()) p.pause(); else p.start(); } catch (Exception ignore) {}
    }

    public static boolean isPlaying() {
        // While PCM is active its pipeline alone answers, even if the MediaPlayer still holds
        // state.
        if (pcmActive) { PcmPipeline p = pcm; return p != null && p.isRunning(); }
        MediaPlayer p = player; if (p == null) return false;
        try { return p.isPlaying(); } catch (Exception e) { return false; }
    }

    public static long position() {
        if (pcmActive) { PcmPipeline p = pcm; return p != null ? p.position() : 0; }
        MediaPlayer p = player; if (p == null) return 0;
        try { return p.getCurrentPosition(); } catch (Exception e) { return 0; }
    }
    public static long duration() {
        if (pcmActive) { PcmPipeline p = pcm; return p != null ? p.duration() : 0; }
        MediaPlayer p = player; if (p == null) return 0;
        try { return p.getDuration(); } catch (Exception e) { return 0; }
    }
    /**
     * Negative positions are clamped to 0 before the int cast; PCM mode rejects seeking with a
     * report.
     */
    public static void seek(long posMs) {
        if (pcmActive) { report("引擎模式暂不支持拖动进度"); return; }
        MediaPlayer p = player; if (p == null) return;
        try { p.seekTo((int) Math.max(0, posMs)); } catch (Exception ignore) {}
    }
    public static void setVolume(float v) {
        // The PCM volume is passed through unclamped, while the MediaPlayer branch limits it to
        // 0..1 on both channels.
        if (pcmActive) { PcmPipeline p = pcm; if (p != null) { try { p.setVolume(v); } catch (Throwable ignore) {} } return; }
        MediaPlayer p = player; if (p == null) return;
        try { float c = Math.max(0f, Math.min(1f, v)); p.setVolume(c, c); } catch (Exception ignore) {}
    }

    /**
     * True while either path holds a player or an active pipeline.
     */
    public static boolean exists() { return player != null || pcmActive; }

    public static void release() {
        // Tears down both paths; the next get creates a new MediaPlayer with fresh listeners.
        stopPcm();
        MediaPlayer p = player;
        if (p != null) { try { p.release(); } catch (Exception ignore) {} player = null; }
        keep(null);
    }
}
