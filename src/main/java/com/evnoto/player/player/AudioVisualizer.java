/*
 * Turns the FFT of an audio session into smoothed bass, mid, high and overall levels plus a beat
 * pulse, and hands each frame as a JSON string to a Sink on the main thread. attach builds a
 * platform Visualizer whose listener runs the analysis on the capture callback, keeping running
 * averages and a bass history ring across frames. release tears the Visualizer down, and attach
 * calls release first. The running flag gates both the callback and the posted delivery, so frames
 * stop once release runs. One shared instance comes from get.
 */
package com.evnoto.player.player;

import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Audio visualization via android.media.audiofx.Visualizer.
 *
 * Taps the raw FFT of the given audio session, derives
 * bass / mid / high band energy + a beat pulse, and streams JSON spectrum
 * frames to a {@link Sink}.
 */
public final class AudioVisualizer {

    /**
     * Receives one JSON object per capture with keys bass, mid, high, level and beat (each rounded
     * to three decimals), plus beats and onset; it is called on the main thread.
     */
    public interface Sink { void onSpectrum(String json); }

    /**
     * Capture rate in Hz; attach multiplies it by 1000 because setDataCaptureListener takes
     * milliHertz.
     */
    private static final int CAPTURE_HZ = 30;
    private static final int CAPTURE_SIZE = 1024;

    private static AudioVisualizer instance;

    private Visualizer viz;
    private Sink sink;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because it is written under the lock in attach and release but read without it on
     * the capture thread and on the main thread.
     */
    private volatile boolean running = false;

    /**
     * Only its length is used, to cap how many FFT bytes a capture reads.
     */
    private byte[] fftBuf;

    // smoothed band energies
    private float bassAvg = 0f, midAvg = 0f, highAvg = 0f, levelAvg = 0f;
    // beat detection
    private float[] bassHistory = new float[43]; // ~1.4 s @ 30 fps
    /**
     * Next slot to overwrite in bassHistory, wrapping at its length so the array works as a ring.
     * release clears neither it, the history nor beatCount, so they carry over to the next attach.
     */
    private int histIdx = 0;
    private long lastBeatMs = 0;
    private int beatCount = 0;
    private float beatPulse = 0f; // decays smoothly

    public static synchronized AudioVisualizer get() {
        if (instance == null) instance = new AudioVisualizer();
        return instance;
    }

    private AudioVisualizer() {}

    public void setSink(Sink s) { this.sink = s; }

    public boolean isRunning() { return running; }

    public synchronized void attach(int audioSessionId) {
        release();
        try {
            viz = new Visualizer(audioSessionId);
            int size = CAPTURE_SIZE;
            try {
                int[] r = Visualizer.getCaptureSizeRange();
                // Clamps the wanted 1024 into the device's supported range, e.g. a range of
                // 128..512 gives 512.
                if (r != null && r.length >= 2) size = Math.max(r[0], Math.min(CAPTURE_SIZE, r[1]));
            } catch (Throwable ignored) {}
            try { viz.setCaptureSize(size); } catch (Throwable ignored) {}
            viz.setScalingMode(Visualizer.SCALING_MODE_NORMALIZED);
            viz.setMeasurementMode(Visualizer.MEASUREMENT_MODE_PEAK_RMS);
            viz.setDataCaptureListener(listener,
                    CAPTURE_HZ * 1000, false, true);
            viz.setEnabled(true);
            fftBuf = new byte[size];
            running = true;
        } catch (Throwable t) {
            // Visualizer unavailable — stay dormant.
            release();
        }
    }

    /** Average absolute FFT magnitude of count bins → 0..1. */
    private static float norm(float sum, int count) {
        if (count <= 0) return 0f;
        // A bin's magnitude is mostly within 128 (at most about 181, clamped below), so dividing by
        // 128 maps the mean onto 0..1; e.g. a sum of 256 over 4 bins gives 0.5.
        float m = sum / count;     // 0..~181
        float v = m / 128f;
        if (v < 0) v = 0; if (v > 1) v = 1;
        return v;
    }

    /** Magnitude of FFT bin i, from its packed real and imaginary bytes. */
    private static float mag(byte[] fft, int i) {
        return (float) Math.hypot(fft[2 * i], fft[2 * i + 1]);
    }

    private final Visualizer.OnDataCaptureListener listener = new Visualizer.OnDataCaptureListener() {
        @Override public void onWaveFormDataCapture(Visualizer v, byte[] wf, int s) { /* unused */ }

        @Override
        public void onFftDataCapture(Visualizer v, byte[] fft, int samplingRate) {
            if (!running) return;
            // n is the bin count used for the frequency math, half the usable byte count; 1024
            // bytes give n = 512. Captures too small to hold more than two bins are dropped.
            int n = Math.min(fft.length, fftBuf == null ? fft.length : fftBuf.length) / 2;
            if (n <= 2) return;

            // frequency resolution of each bin (Hz)
            int sr = 44100;
            // getSamplingRate reports milliHertz, so dividing by 1000 yields Hz.
            try { sr = v.getSamplingRate() / 1000; } catch (Throwable ignored) {}
            double hzPerBin = (sr > 0 ? sr : 44100) / (2.0 * n);
            // With 44100 Hz and n = 512, hzPerBin is about 43.07, giving bassEnd 5, midEnd 46 and
            // highEnd 185. The max calls keep each band at least one index wide and the clamps
            // below keep them within n.
            int bassEnd = Math.max(2, (int) (250 / hzPerBin));
            int midEnd  = Math.max(bassEnd + 1, (int) (2000 / hzPerBin));
            int highEnd = Math.max(midEnd + 1, (int) (8000 / hzPerBin));
            if (bassEnd > n) bassEnd = n;
            if (midEnd > n)  midEnd = n;
            if (highEnd > n) highEnd = n;

            float bass = 0, mid = 0, high = 0;
            // Bin i is the pair fft[2i] (real), fft[2i + 1] (imaginary); bin 0 holds the DC and
            // Nyquist terms — skip
            for (int i = 1; i < bassEnd; i++) bass += mag(fft, i);
            for (int i = bassEnd; i < midEnd; i++) mid += mag(fft, i);
            for (int i = midEnd; i < highEnd; i++) high += mag(fft, i);

            float bassN = norm(bass, bassEnd - 1);
            float midN  = norm(mid, midEnd - bassEnd);
            float highN = norm(high, highEnd - midEnd);
            float level = bassN * 0.5f + midN * 0.35f + highN * 0.15f;

            // ── Beat detection on the bass band ──────────────────────────
            float sum = 0;
            for (float vv : bassHistory) sum += vv;
            float avgBass = sum / bassHistory.length;

            boolean onset = false;
            long now = System.currentTimeMillis();
            // A beat needs bass above a small floor, at least 1.55 times the mean of the recent
            // history, and more than 140 ms since the last one. The history starts at zeros, so
            // the first loud frames pass easily. E.g. a mean of 0.2 and bassN 0.4 give strength
            // min(1, 0.2 / 0.2) = 1, so the pulse jumps to 1.0 and reports 0.9 after this frame's
            // decay.
            if (bassN > 0.06f && bassN > avgBass * 1.55f
                    && now - lastBeatMs > 140) { // ≥140 ms gap (max ~430 BPM)
                lastBeatMs = now;
                beatCount++;
                onset = true;
                float strength = Math.min(1f, (bassN - avgBass) / Math.max(0.08f, avgBass));
                beatPulse = Math.max(beatPulse, 0.45f + strength * 0.55f);
            }
            // The current value is stored only after the comparison, so a frame is not measured
            // against itself.
            bassHistory[histIdx] = bassN;
            histIdx = (histIdx + 1) % bassHistory.length;

            // smooth attack / decay
            beatPulse *= 0.90f;
            if (beatPulse < 0.001f) beatPulse = 0f;
            // Each average moves a fixed fraction toward the new value, e.g. bassAvg 0.2 and bassN
            // 0.6 give 0.34.
            bassAvg  += (bassN - bassAvg)  * 0.35f;
            midAvg   += (midN  - midAvg)   * 0.25f;
            highAvg  += (highN - highAvg)  * 0.25f;
            levelAvg += (level - levelAvg) * 0.30f;

            // Copied into finals because the fields keep changing on the capture thread before the
            // posted runnable runs.
            final float fBass = bassAvg, fMid = midAvg, fHigh = highAvg,
                        fLevel = levelAvg, fBeat = beatPulse;
            final int fBeats = beatCount;
            final boolean fOnset = onset;
            handler.post(new Runnable() {
                @Override public void run() {
                    Sink s = sink;
                    // Checked again on the main thread, since release may have run after the frame
                    // was posted.
                    if (s == null || !running) return;
                    try {
                        JSONObject j = new JSONObject();
                        j.put("bass", round(fBass));
                        j.put("mid", round(fMid));
                        j.put("high", round(fHigh));
                        j.put("level", round(fLevel));
                        j.put("beat", round(fBeat));
                        j.put("beats", fBeats);
                        j.put("onset", fOnset);
                        s.onSpectrum(j.toString());
                    } catch (Exception ignored) {}
                }
            });
        }
    };

    /**
     * Keeps three decimals, e.g. 0.12345 becomes 0.123.
     */
    private static double round(float v) {
        return Math.round(v * 1000.0) / 1000.0;
    }

    /**
     * Works when nothing is attached. Each teardown step swallows its own failure so the later
     * ones still run and viz ends up null.
     */
    public synchronized void release() {
        running = false;
        beatPulse = 0f;
        if (viz != null) {
            try { viz.setEnabled(false); } catch (Throwable ignored) {}
            try { viz.setDataCaptureListener(null, 0, false, false); } catch (Throwable ignored) {}
            try { viz.release(); } catch (Throwable ignored) {}
            viz = null;
        }
    }
}
