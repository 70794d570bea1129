/*
 * Loads the native histen effect library and a reverb library, initializes histen from four asset
 * parameter files plus one zero byte, and runs 16-bit PCM frames through it. Crash bookkeeping
 * lives in one private SharedPreferences file. armWatchdog synchronously writes an in_call flag
 * and a stage before a guarded native call, and clearWatchdog resets the flag afterward, so a
 * process killed inside native code leaves the flag set. checkCrashOnBoot turns a leftover flag
 * into a higher crash count and variant index, and eventually sets the disabled flag, after which
 * histenInit returns -2 until an app version change or clearDisabled resets the prefs. The usual
 * order is load, then histenInit, then processFrame or histenProcess per frame; the reverb methods
 * manage one native handle on their own.
 */
package com.evnoto.player.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.ralnenix.libs.AudioReverb;
import com.huawei.music.soundeffect.manager.AudioEffectHisten;

/**
 * 华为 histen 音效引擎与 RalnenixReverb 混响的封装（即 “Ocean Engine”）。
 *
 *   histen 初始化需要 5 份参数，从 App 资产 hwcfg/ 目录读取：
 *     param1 = hwcfg/swspara.bin   （按 510 字节读取）
 *     param2 = hwcfg/00.bin
 *     param3 = 1 字节（0）
 *     param4 = hwcfg/rsi_config.bin
 *     param5 = hwcfg/sur_config.bin
 *
 *   native 调用前后由看门狗在 prefs 里打标记；进程崩溃后下次启动递增参数组合编号，
 *   全部组合用尽则停用引擎。
 */
public final class HuaweiEngine {

    private static final String TAG = "OceanEngine";

    /** 每帧采样数。 */
    public static final int FRAME_SAMPLES = 480;

    /** runhisten 要求 in/out 至少具备的 short 数（见 -3037）。 */
    public static final int ENGINE_MIN_SHORTS = 3848;

    /**
     * validShorts returns the fixed 960. frameSamples returns a mutable field that histenInit may
     * overwrite from the first two bytes of swspara, so it can differ from FRAME_SAMPLES.
     */
    public static int validShorts() { return VALID_SHORTS; }
    public static int frameSamples() { return frameSamples; }

    /** runhisten 的帧长 len（字节）。 */
    public static int frameLen()    { return ENGINE_LEN; }

    /** 一帧的 short 数。 */
    public static int frameShorts() { return IN_SHORTS; }
    private static final int DRY_RUN_BUF_BYTES = 8192;

    /** runhisten 固定使用的 len（字节）= FRAME_SAMPLES * 4。 */
    public static final int ENGINE_LEN = FRAME_SAMPLES * 4;   // 1920
    /** IN/OUT 真实分配字节。 */
    public static final int ENGINE_BUF_BYTES = 8192;
    /**
     * With inShorts at most 960, processFrame reads output shorts up to index 2*959+1 = 1919, so
     * only the first 1920 shorts (3840 bytes) of the 8192-byte output buffer are read back.
     */
    public static final int OUT_SHORTS = FRAME_SAMPLES * 4;   // 1920
    /** == frame_samples*2 = 960：一帧的 short 数。 */
    public static final int VALID_SHORTS = FRAME_SAMPLES * 2; // 960
    /**
     * 960 shorts are 1920 bytes, exactly ENGINE_LEN, so a full input frame fills the len passed to
     * runhisten.
     */
    public static final int IN_SHORTS    = FRAME_SAMPLES * 2; // 960
    /**
     * Used only as the upper bound for the frame sample count parsed from swspara.
     */
    public static final int ENGINE_BUF_SHORTS = 8192;

    // ---- 崩溃后依次切换的参数组合数，用尽则停用引擎 ----
    private static final int VARIANT_COUNT = 4;
    private static final int[] VARIANT_MUL  = { 4, 4, 2, 2 };
    private static final int[] VARIANT_P3   = { 1, 0, 1, 0 };

    /** runhisten 连续失败达到该次数即停用引擎。 */
    private static final int RUN_FAIL_LIMIT = 8;
    /**
     * Every key below lives in this one private prefs file. clearDisabled and the upgrade reset in
     * clearDisabledIfUpgraded both rewrite these keys together.
     */
    private static final String PREF = "ocean_engine";
    private static final String K_CRASH_COUNT = "crash_count";
    private static final String K_DISABLED    = "disabled";
    private static final String K_VARIANT     = "variant";
    /**
     * Holds the app versionCode recorded when checkCrashOnBoot disabled the engine; -1 means no
     * version is recorded.
     */
    private static final String K_CRASH_VER   = "crash_ver";
    private static final String K_IN_CALL     = "in_call";
    private static final String K_STAGE       = "stage";

    /**
     * loadFailed is never reset, so one failed load makes every later load() return false for the
     * rest of the process.
     */
    private static volatile boolean loaded = false;
    private static volatile boolean loadFailed = false;
    /**
     * Only a successful histenInit sets this to true. Crash checks, run-failure limits,
     * markDisabled and clearDisabled set it back to false, and processFrame and histenProcess
     * refuse to run while it is false.
     */
    private static volatile boolean histenReady = false;
    private static volatile long reverbHandle = 0L;

    /** 最近一次 inithisten 的返回码；Integer.MIN_VALUE 表示本次启动尚未初始化。 */
    private static volatile int initCode = Integer.MIN_VALUE;

    // ---- 引擎内部复用的 PCM 字节缓冲（避免每帧重复分配 8KB） ----
    private static final Object BUF_LOCK = new Object();
    /**
     * Allocated lazily on the first processFrame call, under BUF_LOCK, and then reused; bytes not
     * overwritten by a frame keep their earlier contents.
     */
    private static byte[] inBytes, outBytes;

    private HuaweiEngine() {}

    /* ================= 加载 ================= */

    public static boolean isAbiSupported() {
        // Returns true only if some reported ABI starts with "arm64"; a null array or any
        // exception counts as unsupported.
        try {
            String[] abis = Build.SUPPORTED_ABIS;
            if (abis == null) return false;
            for (String a : abis) if (a != null && a.startsWith("arm64")) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * 加载 histen 及其依赖库、RalnenixReverb 到 App 内存。
     */
    public static synchronized boolean load(Context ctx) {
        // Stores the application context for histenProcess, whose watchdog needs a context but
        // takes none as a parameter.
        if (ctx != null) appCtx = ctx.getApplicationContext();
        return load();
    }
    public static synchronized boolean load() {
        if (loaded) return true;
        if (loadFailed) return false;
        if (!isAbiSupported()) {
            loadFailed = true;
            Log.w(TAG, "非 arm64 设备，so 不可用：" + java.util.Arrays.toString(Build.SUPPORTED_ABIS));
            return false;
        }
        // 先加载依赖库（失败不致命），只有 libhisten 加载失败才算整体失败。
        try { System.loadLibrary("securec"); } catch (Throwable t) { Log.w(TAG, "libsecurec 加载失败: " + t); }
        try { System.loadLibrary("NE10"); } catch (Throwable t) { Log.w(TAG, "libNE10 加载失败: " + t); }
        try { System.loadLibrary("histen"); } catch (Throwable t) {
            Log.w(TAG, "libhisten 加载失败: " + t);
            loadFailed = true; return false;
        }
        // A reverb load failure leaves loaded set to true; later AudioReverb calls then throw, and
        // reverbInit and reverbProcess catch that and report failure.
        try { System.loadLibrary("RalnenixReverb"); } catch (Throwable t) {
            Log.w(TAG, "libRalnenixReverb 加载失败: " + t);
            // reverb 缺失不影响 histen，不致命。
        }
        loaded = true;
        return true;
    }

    /* ================= 崩溃隔离 / 参数组合自动降级 ================= */

    // 版本号：升级 App 后旧版留下的崩溃标记一律清空重给机会。
    private static Context appCtx = null;
    /**
     * Returns 0 when the context is null or the lookup throws; callers treat any value of 0 or
     * less as an unknown version.
     */
    private static int appVersion(Context ctx) {
        if (ctx == null) return 0;
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; }
        catch (Throwable t) { return 0; }
    }
    private static void clearDisabledIfUpgraded(Context ctx) {
        if (ctx == null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // Example: a saved version of 12 with a current version of 13 clears everything. A
            // saved 12 with a current 12, or a current version of 0, keeps the flags. A disable
            // set by markDisabled records no version, so it returns here and is not lifted by an
            // upgrade.
            int saved = sp.getInt(K_CRASH_VER, -1);     // 默认 -1 = 没有记录过停用版本，不当成"升级"
            if (saved < 0) return;
            int cur = appVersion(ctx);
            if (cur <= 0 || saved == cur) return;
            // 真正升级（版本变了）→ 清空禁用/崩溃计数，给新版机会
            Log.w(TAG, "版本 " + saved + " → " + cur + "，自动解除引擎禁用");
            sp.edit().putBoolean(K_DISABLED, false).putInt(K_CRASH_COUNT, 0)
                    .putInt(K_VARIANT, 0).putBoolean(K_SKIP_DRY, false)
                    .putBoolean(K_IN_CALL, false).putInt(K_CRASH_VER, -1)
                    .putString(K_STAGE, "").commit();
        } catch (Throwable ignored) {}
    }
    /** 当前版本是否被永久禁用（升级 App 后自动清空禁用标记，给新版一次机会）。 */
    public static boolean isDisabled(Context ctx) {
        if (ctx == null) return false;
        // The upgrade check runs before the flag is read, so a flag left by an older app version
        // is cleared first.
        clearDisabledIfUpgraded(ctx);
        try { return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(K_DISABLED, false); }
        catch (Throwable t) { return false; }
    }

    // 看门狗最后记录的 native 调用阶段。
    public static String lastCrashStage(Context ctx) {
        // The stage survives clearWatchdog, which resets only in_call, so this returns the last
        // armed stage, for example "init", "dryrun len=1920 p3=0" or "process@5".
        if (ctx == null) return "";
        try { return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(K_STAGE, ""); }
        catch (Throwable t) { return ""; }
    }

    /**
     * 看门狗：进入 native 调用前标记、返回后清除。若中间 native 直接
     * segfault（SIGSEGV 由 Android 运行时终止进程），标记会留在 prefs 里，
     * 下次启动 checkCrashOnBoot 检测到就把 CRASH_COUNT +1 并切参数组合。
     * Java 层无法捕获 native 信号，只能靠这种方式事后发现。
     */
    private static void armWatchdog(Context ctx, String stage) {
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putBoolean(K_IN_CALL, true)
                    .putString(K_STAGE, stage == null ? "" : stage)
                    .commit();   // 必须同步写盘：崩了就没机会写了
        } catch (Throwable ignored) {}
    }
    /**
     * Resets only the in_call flag and leaves the stage string in place for lastCrashStage and
     * diagnose.
     */
    private static void clearWatchdog(Context ctx) {
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putBoolean(K_IN_CALL, false).commit();
        } catch (Throwable ignored) {}
    }

    /**
     * 启动时检查上次是否崩过：若崩过就切到下一组参数组合；全部组合都用尽才永久停用。
     */
    // 崩在 dryrun 阶段的，下次启动跳过空跑测试，直接把真实音频交给引擎判定。
    private static final String K_SKIP_DRY = "skip_dry";
    private static boolean skipDry(Context ctx) {
        if (ctx == null) return false;
        try { return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean(K_SKIP_DRY, false); }
        catch (Throwable t) { return false; }
    }

    /**
     * Must run at startup, before histenInit, so that a flag left by a killed process is counted
     * before native code is entered again.
     */
    public static void checkCrashOnBoot(Context ctx) {
        if (ctx == null) return;
        try {
            SharedPreferences sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            if (!sp.getBoolean(K_IN_CALL, false)) return;     // 上次没在 native 里，正常退出
            String stage = sp.getString(K_STAGE, "");
            // dryrun 阶段崩 → 下次跳过空跑测试。
            if (stage.startsWith("dryrun")) {
                sp.edit().putBoolean(K_SKIP_DRY, true).commit();
                Log.w(TAG, "崩在空跑阶段，下次跳过空跑测试");
            }
            // Example starting from variant 0: crashes one, two and three store variants 1, 2 and
            // 3. The fourth crash computes v = 4, which is at least VARIANT_COUNT, so the engine
            // is disabled after four crashes and the stored variant stays 3.
            int next = sp.getInt(K_CRASH_COUNT, 0) + 1;
            int v = sp.getInt(K_VARIANT, 0) + 1;
            histenReady = false;
            if (v >= VARIANT_COUNT) {
                Log.w(TAG, "native 已崩溃 " + next + " 次，所有参数组合均失败，停用引擎");
                // Recording the version here is what allows clearDisabledIfUpgraded to re-enable
                // the engine after an app update.
                sp.edit().putBoolean(K_DISABLED, true)
                        .putInt(K_CRASH_COUNT, next)
                        .putInt(K_CRASH_VER, appVersion(ctx))
                        .putBoolean(K_IN_CALL, false).commit();
            } else {
                Log.w(TAG, "native 崩溃 " + next + " 次，下次改用参数组合 " + v);
                sp.edit().putInt(K_CRASH_COUNT, next).putInt(K_VARIANT, v)
                        .putBoolean(K_IN_CALL, false).commit();
            }
        } catch (Throwable ignored) {}
    }

    public static int crashCount(Context ctx) {
        if (ctx == null) return 0;
        try { return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(K_CRASH_COUNT, 0); }
        catch (Throwable t) { return 0; }
    }

    /** 标记禁用并置为未就绪（保留崩溃计数）。 */
    public static void markDisabled(Context ctx) {
        // With a null context this returns before histenReady is cleared; histenProcess clears it
        // on its own as well. Unlike the watchdog, this write uses apply, which is asynchronous,
        // and it stores no K_CRASH_VER.
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putBoolean(K_DISABLED, true).apply();
        } catch (Throwable ignored) {}
        histenReady = false;
    }

    /** 清除禁用标记与崩溃记录，计数归零。 */
    public static void clearDisabled(Context ctx) {
        // A null context returns without touching histenReady. After a reset, histenInit has to
        // run again before frames are processed.
        if (ctx == null) return;
        try {
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .putBoolean(K_DISABLED, false)
                    .putInt(K_CRASH_COUNT, 0)
                    .putInt(K_VARIANT, 0)
                    .putInt(K_CRASH_VER, -1)
                    .putString(K_STAGE, "")
                    .putBoolean(K_SKIP_DRY, false)
                    .putBoolean(K_IN_CALL, false).apply();
        } catch (Throwable ignored) {}
        histenReady = false;
    }

    /* ================= histen: 初始化 ================= */

    /**
     * 跑一次 inithisten。需要 5 份参数字节数组——从 App 包资产里的 hwcfg/ 目录读取。
     * 失败：返回错误码（-1 = so 未加载；-2 = 已禁用；-3 = 资产缺失；-4 = 调用异常；其余非 0 = native 错误）。
     */
    public static int histenInit(Context ctx) {
        if (ctx != null) appCtx = ctx.getApplicationContext();
        // The library load comes before the disabled check, so a missing libhisten is reported as
        // -1 even on a disabled install.
        if (!load()) return -1;
        if (isDisabled(ctx)) return -2;
        try {
            // The variant index is logged and stored in initVariant for diagnose; none of the
            // arguments built below depend on it.
            int v = currentVariant(ctx);
            // swspara is forced to exactly 510 bytes, truncated or zero-padded. The other files
            // are passed whole.
            byte[] swsPara = readAsset(ctx, "hwcfg/swspara.bin", 510);
            byte[] bin00   = readAsset(ctx, "hwcfg/00.bin", 0);
            // swspara 前两字节（小端）作为帧采样数。
            if (swsPara != null && swsPara.length >= 2) {
                // Little-endian: bytes 0xE0 and 0x01 give 0x01E0 = 480. A value outside 1..8192
                // keeps the previous frameSamples. The parsed value appears only in frameSamples()
                // and the logs; frame processing keeps the fixed ENGINE_LEN.
                int samples = (swsPara[0] & 0xFF) | ((swsPara[1] & 0xFF) << 8);
                if (samples > 0 && samples <= ENGINE_BUF_SHORTS) frameSamples = samples;
            }
            // A new array is zero-filled, so p3 is always one zero byte.
            byte[] p3 = new byte[1];
            curLen = ENGINE_LEN;                                // 1920
            curShorts = IN_SHORTS;                              // 960
            byte[] p4 = readAsset(ctx, "hwcfg/rsi_config.bin", 0);
            byte[] p5 = readAsset(ctx, "hwcfg/sur_config.bin", 0);

            // The null checks come after all reads, so readAsset has already logged every file
            // that is missing before -3 is returned.
            if (swsPara == null) return -3;
            if (bin00 == null) return -3;
            if (p4 == null) return -3;
            if (p5 == null) return -3;

            Log.w(TAG, "histen init 组合 " + v + "（p1=" + swsPara.length + " p2=" + bin00.length
                    + " p3=" + p3[0] + " p4=" + p4.length + " p5=" + p5.length
                    + " 帧长=" + frameSamples + " len=" + curLen + "）");
            armWatchdog(ctx, "init");
            initCode = AudioEffectHisten.inithisten(swsPara, bin00, p3, p4, p5);
            // A nonzero native code is returned unchanged, so callers can pass it to explain().
            if (initCode != 0) {
                clearWatchdog(ctx);
                histenReady = false;
                Log.w(TAG, "histen init 返回 " + initCode + " → " + explain(initCode));
                return initCode;
            }
            initVariant = v;
            // 空跑结果只记日志，不阻塞引擎——交给真实音频判定。
            if (skipDry(ctx)) {
                clearWatchdog(ctx);   // init 已返回，撤掉 init 阶段的看门狗
                Log.w(TAG, "跳过空跑测试（上次崩在 dryrun），直接交给真实音频判定");
            } else {
                // 空跑测试加看门狗：若 segfault，标记留到下次启动由 checkCrashOnBoot 读到，下次跳过空跑。
                armWatchdog(ctx, "dryrun len=" + curLen + " p3=" + p3[0]);
                // The dry-run result is only logged; histenReady becomes true whether or not the
                // dry run returned 0.
                int dry = dryRun();
                clearWatchdog(ctx);
                if (dry != 0) {
                    Log.w(TAG, "空跑返回 " + dry + "（" + explain(dry) + "），仍放行，交给真实音频判定");
                } else {
                    Log.w(TAG, "空跑通过");
                }
            }
            histenReady = true;
            // Resetting both counters means the first eight frames after each init are guarded
            // again and the failure streak starts at zero.
            runFailCount = 0;
            procFrames = 0;
            Log.w(TAG, "histen 就绪（组合 " + v + "，空跑通过）");
            return 0;
        } catch (Throwable t) {
            // A Java exception is no native crash, so the watchdog is cleared.
            clearWatchdog(ctx);
            Log.w(TAG, "histen init 异常: " + t);
            return -4;
        }
    }
    /** 是否就绪。processFrame 用这个判断。 */
    public static boolean isHistenReady() { return histenReady; }

    /**
     * Codes without an explicit case are bucketed by range. For example, -5072 gives an SWS
     * failure with internal -72 (r+5000), -6003 gives a preset failure with internal -3, and
     * anything outside -5000..-7999 is reported as unknown.
     */
    public static String explain(int r) {
        switch (r) {
            case 0:     return "成功";
            case -1:    return "so 未加载";
            case -2:    return "已因崩溃被永久禁用";
            case -3:    return "参数文件缺失";
            case -4:    return "调用抛异常";
            case -5:    return "init 成功但空跑失败 —— process 阶段不可用，已置为未就绪";
            case -3268: return "参数1(swspara) 长度不足 510 字节";
            case -3032: return "参数1 memcpy 失败（长度不足 510）";
            case -5070: return "SWS 参数表首字段不是 480 —— swspara 没解析（它是十六进制文本，不能直接传原始字节）";
            case -5071:
            case -5073: return "SWS 模块检查失败（内部 " + (r + 5000) + "）";
            case -3033: return "参数2 memcpy 失败（长度不足 4106）";
            case -3034: return "参数4 memcpy 失败（长度不足 443232）";
            case -3035: return "帧长不匹配：len 必须恰好为 1920（(len+3)/4 需等于帧长 480）";
            case -3036: return "runhisten：输出回写失败（动态长度分支）";
            case -3037: return "runhisten：输出回写失败（固定 7696B 分支）—— in/out 数组不足 3848 shorts";
            case -3038: return "预设块 memcpy 失败";
            case -3001: return "runhisten：内部模块1 未初始化（没先调 inithisten）";
            case -3002: return "runhisten：内部模块2 未初始化";
            case -3005: return "runhisten：内部模块3 未初始化（sur 模块没起来）";
            case -3006: return "runhisten：内部模块4 未初始化";
            case -3007: return "参数1 取数组失败"; case -3008: return "参数1(swspara 510B) 为空";
            case -3009: return "参数2 取数组失败"; case -3010: return "参数2(00.bin 4106B) 为空";
            case -3011: return "rsi 内部缓冲分配失败"; case -3012: return "参数4(rsi 443232B) 取数组失败";
            case -3013: return "sur 内部缓冲分配失败"; case -3014: return "参数5(sur 5120B) 取数组失败";
            case -3015: return "内部模块A 分配失败";
            case -3016: return "内部模块B 分配失败";
            case -3017: return "内部模块C 分配失败";
            case -3018: return "内部模块D 分配失败";
            case -3019: return "runhisten：参数 in 为空"; case -3020: return "runhisten：参数 in 取数组失败";
            case -3021: return "runhisten：参数 out 为空"; case -3022: return "runhisten：参数 out 取数组失败";
            case -3023: return "runhisten：len 超过 9601（参数校验上限）";
            case -3024: return "runhisten：内部模块5 未初始化";
            case -3025: return "runhisten：内部模块6 未初始化";
            case -3028: return "内部模块E 分配失败";
            case -3029: return "内部模块F 分配失败";
            default:    return r <= -5000 && r > -6000 ? "SWS 系列失败（内部 " + (r + 5000) + "）"
                          : r <= -6000 && r > -7000 ? "预设系列失败（内部 " + (r + 6000) + "）"
                          : r <= -7000 && r > -8000 ? "末尾初始化失败（内部 " + (r + 7000) + "）"
                          : "未知码 " + r;
        }
    }

    /* ================= histen: 逐帧处理 ================= */

    /**
     * 逐帧处理：in 的前 inShorts 个 short 按小端写入字节缓冲 → runhisten(len=1920)
     * → 取输出中每对 short 的第二个（下标 i*2+1）写回 out[0..inShorts)。
     * 未就绪、参数为空、inShorts 超过 VALID_SHORTS 或 runhisten 失败时返回 false。
     */
    public static boolean processFrame(short[] in, int inShorts, short[] out) {
        // inShorts has no lower bound: zero or a negative value skips both copy loops but still
        // runs one runhisten call and returns true. If in or out is shorter than inShorts, an
        // ArrayIndexOutOfBoundsException is thrown from this method.
        if (!histenReady || in == null || out == null) return false;
        if (inShorts > VALID_SHORTS) return false;
        synchronized (BUF_LOCK) {
            // Only 2*inShorts bytes are rewritten per frame, but len stays 1920. For a short
            // frame, the tail of the input therefore carries bytes from earlier frames, or zeros
            // on the first call.
            if (inBytes == null) { inBytes = new byte[ENGINE_BUF_BYTES]; outBytes = new byte[ENGINE_BUF_BYTES]; }
            // short[N] → byte[2N] 小端序
            for (int i = 0; i < inShorts; i++) {
                short s = in[i];
                // Example: s = -2 (0xFFFE) is stored as 0xFE, then 0xFF.
                inBytes[i * 2]     = (byte) (s & 0xFF);
                inBytes[i * 2 + 1] = (byte) ((s >> 8) & 0xFF);
            }
            // The call happens while BUF_LOCK is held, so concurrent processFrame calls run one at
            // a time. Direct callers of histenProcess take no lock.
            int ret = histenProcess(inBytes, outBytes, ENGINE_LEN);
            if (ret != 0) return false;
            // 输出取每对 short 中的第二个（小端）。
            for (int i = 0; i < inShorts; i++) {
                // For i = 0, off is 2 (output short 1); for i = 1, off is 6 (output short 3).
                int off = (i * 2 + 1) * 2;
                int lo = outBytes[off]     & 0xFF;
                int hi = outBytes[off + 1] & 0xFF;
                // The cast back to short restores the sign: lo 0xFE and hi 0xFF give -2.
                out[i] = (short) (lo | (hi << 8));
            }
            return true;
        }
    }

    /**
     * 直接以 byte[] 喂给 runhisten。
     * 返回 runhisten 的返回码（0 = 成功）；未就绪返回 -1，调用异常返回 -2。
     * 连续失败达到上限时停用引擎。
     */
    public static int histenProcess(byte[] inBytes, byte[] outBytes, int len) {
        if (!histenReady) return -1;
        try {
            // 看门狗策略：前 8 帧 + 每 128 帧抽样守护。
            boolean wd = procFrames < 8 || (procFrames % 128 == 0);
            // If appCtx was never set, armWatchdog and clearWatchdog do nothing and the frame runs
            // unguarded.
            if (wd) armWatchdog(appCtx, "process@" + procFrames);
            procFrames++;
            int ret;
            try {
                ret = AudioEffectHisten.runhisten(inBytes, outBytes, len);
            } finally {
                if (wd) clearWatchdog(appCtx);
            }
            // Only consecutive nonzero returns count. For example, seven failures followed by a
            // success reset the count to 0, while eight failures in a row disable the engine
            // persistently, and every later call returns -1.
            if (ret != 0) {
                runFailCount++;
                if (runFailCount >= RUN_FAIL_LIMIT) {
                    Log.w(TAG, "runhisten 连续失败 " + runFailCount + " 次，停用引擎");
                    markDisabled(appCtx);
                    histenReady = false;
                }
            } else {
                runFailCount = 0;
            }
            return ret;
        } catch (Throwable t) { return -2; }
    }
    private static volatile int runFailCount = 0;
    private static volatile int curLen = ENGINE_LEN, curShorts = IN_SHORTS;
    private static volatile int frameSamples = FRAME_SAMPLES;  // 可被 swspara 前两字节覆盖
    private static volatile int procFrames = 0;
    private static volatile int initVariant = 0;

    /**
     * A stored value outside 0..3 falls back to 0; for example, a stored 4 reads as 0.
     */
    private static int currentVariant(Context ctx) {
        if (ctx == null) return 0;
        try {
            int v = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(K_VARIANT, 0);
            return (v < 0 || v >= VARIANT_COUNT) ? 0 : v;
        } catch (Throwable t) { return 0; }
    }

    /** init 成功后的空跑测试：输入微量正弦波。 */
    private static int dryRun() {
        try {
            byte[] in = new byte[ENGINE_BUF_BYTES];
            byte[] out = new byte[ENGINE_BUF_BYTES];
            // 低频正弦波（相邻两个 short 取同一值，周期 40），写入前 1920B
            for (int i = 0; i < IN_SHORTS; i++) {
                // Each pair of shorts shares a value, with a period of 40 pairs (80 shorts).
                // Example: i = 20 and 21 give i>>1 = 10, so the angle is π/2 and s = 10000. The
                // remaining bytes of the fresh array stay zero.
                double ang = 2.0 * Math.PI * (i >> 1) / 40.0;
                short s = (short) Math.round(Math.sin(ang) * 10000);
                in[i * 2]     = (byte) (s & 0xFF);
                in[i * 2 + 1] = (byte) ((s >> 8) & 0xFF);
            }
            // runhisten is called directly rather than through histenProcess, so runFailCount and
            // procFrames are not touched, and the shared buffers and BUF_LOCK are not used.
            int ret = AudioEffectHisten.runhisten(in, out, ENGINE_LEN);
            if (ret != 0) Log.w(TAG, "空跑 runhisten 返回 " + ret + " → " + explain(ret));
            return ret;
        } catch (Throwable t) {
            Log.w(TAG, "空跑异常: " + t);
            return -4;
        }
    }

    /* ================= Reverb (RalnenixReverb) ================= */

    public static boolean reverbInit(int sampleRate, int channels) {
        // load() fails whenever libhisten fails to load, so reverb cannot start in that case even
        // if its own library is present.
        if (!load()) return false;
        try {
            // Destroying the old handle first means that at most one reverb handle is held at a
            // time; a returned handle of 0 is reported as failure.
            if (reverbHandle != 0L) { AudioReverb.destroy(reverbHandle); reverbHandle = 0L; }
            reverbHandle = AudioReverb.init(sampleRate, channels);
            Log.w(TAG, "reverb init(" + sampleRate + "," + channels + ") = " + reverbHandle);
            return reverbHandle != 0L;
        } catch (Throwable t) {
            Log.w(TAG, "reverb init 异常: " + t);
            return false;
        }
    }

    public static int reverbProcess(short[] inBuffer, short[] outBuffer, int sampleNum) {
        // Returns -1 when no handle is held and -2 when the native call throws; otherwise it
        // returns the native result unchanged.
        if (reverbHandle == 0L) return -1;
        try {
            return AudioReverb.process(inBuffer, outBuffer, sampleNum, reverbHandle);
        } catch (Throwable t) {
            return -2;
        }
    }

    /**
     * Can be called repeatedly; after the first call the handle is 0 and later calls do nothing.
     */
    public static void reverbRelease() {
        try {
            if (reverbHandle != 0L) {
                AudioReverb.destroy(reverbHandle);
                reverbHandle = 0L;
            }
        } catch (Throwable ignored) {}
    }

    /* ================= 资产参数加载 ================= */

    /**
     * 从 App 包资产读取一份参数文件到 byte[]。
     * @param minLen 期望字节数；>0 且长度不符时截断或补零到该长度；读取失败返回 null。
     */
    private static byte[] readAsset(Context ctx, String path, int minLen) {
        if (ctx == null) return null;
        java.io.InputStream is = null;
        try {
            is = ctx.getAssets().open(path);
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] tmp = new byte[65536];
            int n;
            while ((n = is.read(tmp)) > 0) bos.write(tmp, 0, n);
            byte[] all = bos.toByteArray();
            if (minLen > 0) {
                // Example with minLen 510: a 600-byte file keeps its first 510 bytes, and a
                // 400-byte file becomes 400 bytes followed by 110 zeros. With minLen 0, the whole
                // file is returned as read.
                if (all.length != minLen) {
                    byte[] cut = new byte[minLen];
                    System.arraycopy(all, 0, cut, 0, Math.min(all.length, minLen));
                    return cut;
                }
            }
            return all;
        } catch (Throwable t) {
            Log.w(TAG, "读 " + path + " 失败: " + t);
            return null;
        } finally {
            // The stream is closed on both the success path and the failure path.
            if (is != null) try { is.close(); } catch (Throwable ignored) {}
        }
    }

    /* ================= 调试 ================= */

    public static String diagnose(Context ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append("设备 ABI：").append(isAbiSupported() ? "arm64（支持）" : "不支持 " + java.util.Arrays.toString(Build.SUPPORTED_ABIS)).append('\n');
        sb.append("so 加载：").append(loaded ? "已加载" : (loadFailed ? "失败" : "未尝试")).append('\n');
        // isDisabled can clear the prefs after an app upgrade, so calling diagnose has that side
        // effect.
        boolean dis = isDisabled(ctx);
        sb.append("禁用标记：").append(dis ? "已禁用（曾崩溃）" : "正常").append('\n');
        int cc = crashCount(ctx);
        String stage = lastCrashStage(ctx);
        if (cc > 0) {
            sb.append("崩溃次数：").append(cc);
            if (stage.length() > 0) sb.append("（阶段 ").append(stage).append("）");
            sb.append('\n');
        }
        // The disabled hint takes precedence. The not-ready hint also appears before any init has
        // run, because Integer.MIN_VALUE is not 0.
        if (dis) {
            sb.append("★ 引擎当前未生效：播放走的是原 PCM，音效不会有变化。\n");
            sb.append("  点「重新启用引擎」可再试一次。\n");
        } else if (!histenReady && initCode != 0) {
            sb.append("★ 引擎未就绪，音效不会生效。\n");
        }
        // initCode equal to Integer.MIN_VALUE separates "never initialized in this process" from a
        // failed init, which is reported through explain().
        sb.append("histen：").append(histenReady
                    ? "就绪（组合 " + initVariant + "，帧长=" + frameSamples + " len=" + curLen + "）"
                    : (initCode == Integer.MIN_VALUE ? "本次启动还没初始化过（开关打开后才会初始化）" : "未就绪 " + explain(initCode)))
          .append('\n');
        sb.append("reverb handle：").append(reverbHandle).append('\n');
        return sb.toString();
    }
}
