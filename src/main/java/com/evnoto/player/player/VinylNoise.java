/*
 * Synthesizes a vinyl-record noise bed in real time and plays it on its own 44.1 kHz stereo 16-bit
 * AudioTrack. start builds the track and launches a daemon thread running loop, which fills
 * 1024-frame blocks with pink noise, decaying crackle bursts and occasional pops, all scaled by
 * level. loop writes each block with a blocking call, so the audio device sets the pace. setLevel
 * may change level while playing, and loop picks it up at the next block. stop clears running,
 * interrupts the thread and releases the track.
 */
package com.evnoto.player.player;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Random;

/**
 * 黑胶底噪效果：用 AudioTrack 实时合成程序化噪声（粉红噪底 + 短促爆音 + 偶发 pop），
 * 作为独立的音轨播放，不依赖音频文件。
 */
public final class VinylNoise {

    private static VinylNoise instance = null;

    private AudioTrack track = null;
    /** The loop thread of the current session; an older loop that finds another here exits. */
    private volatile Thread thread = null;
    private volatile boolean running = false;
    /**
     * loop reads this once per block, so a change takes effect within 1024 frames, about 23 ms.
     */
    private volatile float level = 0.5f;   // 0..1 噪声总音量

    private static final int SR = 44100;

    // 黑胶噪声合成状态
    private final Random rnd = new Random();
    /**
     * Both times are on loop's sample clock t, not wall time, and start at 0, so the first crackle
     * and pop fire on the first eligible sample.
     */
    private double nextCrackle = 0;        // 下一次爆音时间（秒）
    private double nextPop = 0;            // 下一次大 pop 时间（秒）
    // 粉红噪声滤波状态
    private double pinkStage0, pinkStage1, pinkStage2, pinkStage3, pinkStage4, pinkStage5, pinkStage6;
    // 当前衰减中的爆音毛刺
    private int crackleLeft = 0;
    /**
     * crackleLeft counts the remaining samples of the active burst, crackleEnv decays every
     * sample, and crackleAmp sets the burst's peak.
     */
    private double crackleEnv = 0, crackleAmp = 0;

    public static synchronized VinylNoise get() {
        if (instance == null) instance = new VinylNoise();
        return instance;
    }

    private VinylNoise() {}

    /**
     * Out-of-range values are clamped, e.g. 1.7 becomes 1 and -0.2 becomes 0.
     */
    public synchronized void setLevel(float v) {
        if (v < 0f) v = 0f;
        if (v > 1f) v = 1f;
        level = v;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized void start() {
        if (running) return;
        // At near-zero level start does nothing, and a later setLevel alone does not begin
        // playback; start must be called again.
        if (level <= 0.001f) return;   // 级别为 0 时不启动
        int minBuf = AudioTrack.getMinBufferSize(SR, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        // The fallback is 176400 bytes (44100 frames × 2 channels × 2 bytes), one second of audio;
        // the track is then given twice the chosen size.
        if (minBuf <= 0) minBuf = SR * 2 * 2; // 兜底 ~1s
        try {
            AudioAttributes attr = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
            AudioFormat fmt = new AudioFormat.Builder()
                    .setSampleRate(SR)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
            // Any construction failure leaves track null and running false, and start returns
            // without starting a thread.
            track = new AudioTrack(attr, fmt, minBuf * 2, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        } catch (Throwable t) {
            track = null;
            return;
        }
        // running must be true before the thread starts, because loop exits as soon as it reads
        // false.
        running = true;
        thread = new Thread(new Runnable() {
            public void run() { loop(); }
        }, "vinyl-noise");
        thread.setDaemon(true);
        thread.start();
        try {
            track.play();
        } catch (Throwable t) {
            running = false;
            try { track.release(); } catch (Throwable ignore) {}
            track = null;
        }
    }

    public synchronized void stop() {
        // Clearing running lets loop exit after its current write; releasing the track while that
        // write is pending can make it throw, which loop also treats as the end.
        running = false;
        Thread t = thread;
        thread = null;
        if (t != null) {
            try { t.interrupt(); } catch (Throwable ignore) {}
        }
        if (track != null) {
            try { track.stop(); } catch (Throwable ignore) {}
            try { track.release(); } catch (Throwable ignore) {}
            track = null;
        }
    }

    private void loop() {
        final int frames = 1024;
        short[] buf = new short[frames * 2];
        double t = 0;
        while (running && track != null && thread == Thread.currentThread()) {
            float lv = level;
            // At full level the pink-noise gain is 0.16.
            double pinkGain = lv * 0.16;       // 总体粉红噪声量
            for (int i = 0; i < frames; i++) {
                double l = 0;
                if (lv > 0.001) {
                    // 粉红噪声
                    double wL = rnd.nextDouble() * 2 - 1;
                    // Six one-pole filters with different decay rates are summed from the white
                    // sample wL to approximate a 1/f spectrum, and the 0.11 factor scales the sum
                    // down.
                    pinkStage0 = 0.99886 * pinkStage0 + wL * 0.0555179;
                    pinkStage1 = 0.99332 * pinkStage1 + wL * 0.0750759;
                    pinkStage2 = 0.96900 * pinkStage2 + wL * 0.1538520;
                    pinkStage3 = 0.86650 * pinkStage3 + wL * 0.3104856;
                    pinkStage4 = 0.55000 * pinkStage4 + wL * 0.5329522;
                    pinkStage5 = -0.7616 * pinkStage5 - wL * 0.0168980;
                    double pinkL = (pinkStage0 + pinkStage1 + pinkStage2 + pinkStage3 + pinkStage4 + pinkStage5 + pinkStage6 + wL * 0.5362) * 0.11;
                    // pinkStage6 is updated after the sum, so each sample includes the previous
                    // sample's white value.
                    pinkStage6 = wL * 0.115926;
                    l += pinkL * pinkGain;
                }
                t += 1.0 / SR;
                // 黑胶毛刺（短促啪啪）
                if (crackleLeft > 0) {
                    // The envelope falls by 14% per sample, to about 0.22 after 10 samples, giving
                    // a sharp click.
                    crackleEnv *= 0.86;
                    double c = (crackleEnv) * (rnd.nextDouble() * 2 - 1);
                    l += crackleAmp * c * 0.6 + crackleAmp * crackleEnv * 0.4;
                    crackleLeft--;
                } else if (t >= nextCrackle && lv > 0.001) {
                    // The gap to the next crackle is 0.5 to 1.5 divided by (8 + 34·lv) seconds:
                    // 0.02 to 0.06 s at lv 0.5, and about 0.012 to 0.036 s at lv 1.
                    nextCrackle = t + (0.5 + rnd.nextDouble()) / (8 + lv * 34); // 强度越大越密
                    // A burst lasts 0.5 to 2 ms, which is 22 to 88 samples at 44100 Hz.
                    crackleLeft = (int) ((0.0005 + rnd.nextDouble() * 0.0015) * SR);
                    crackleAmp = (0.06 + rnd.nextDouble() * 0.16) * lv;
                    crackleEnv = 1.0;
                }
                // 大 pop（偶发）
                if (t >= nextPop && lv > 0.001) {
                    // Pops are single-sample impulses spaced 1.5 to 7.5 seconds apart.
                    nextPop = t + 1.5 + rnd.nextDouble() * 6.0;
                    l += (0.18 + rnd.nextDouble() * 0.22) * lv * (rnd.nextDouble() * 2 - 1);
                }
                // 右声道：左声道衰减后叠加轻微随机抖动
                double r = l * 0.82 + (rnd.nextDouble() * 2 - 1) * 0.02 * lv;
                buf[i * 2] = (short) norm(l);
                buf[i * 2 + 1] = (short) norm(r);
            }
            // The track is re-read because stop may null it between blocks; a loop whose session
            // was stopped (and maybe followed by a new start) writes nothing more.
            AudioTrack tr = track;
            if (tr == null || thread != Thread.currentThread()) break;
            try {
                tr.write(buf, 0, buf.length);   // 阻塞写，自然节流到 44100Hz
            } catch (Throwable th) {
                if (thread == Thread.currentThread()) running = false;
                return;
            }
        }
    }

    /**
     * Clamping to ±1 before scaling makes overload clip instead of wrapping around the 16-bit
     * range, with -1 mapping to -32767.
     */
    private static int norm(double v) {
        if (v < -1) v = -1;
        if (v > 1) v = 1;
        return (int) (v * 32767.0);
    }
}
