package com.evnoto.player;

import android.location.Location;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone that Robolectric hosts the app on: an arm64 device with a network
 * location fix in Shanghai, whose media framework plays the PCM WAV files that stubs/ApiServer
 * serves (MediaPlayer learns their length, MediaExtractor hands their samples to the
 * pass-through MediaCodec that Robolectric provides, and AudioTrack plays them in real time), and
 * whose Visualizer hears a plain bass pulse, four captures to a beat.
 */
public final class Device {
    private Device() { }

    static void setUp() {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        org.robolectric.Shadows.shadowOf((LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            Wav w = Wav.read(ReflectionHelpers.getField(ds, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo(w == null ? 0 : (int) (w.durationUs / 1000), 0);
        });
    }

    static int captures;

    /** What the device's Visualizer hears: a bass bin, loud on every fourth capture. */
    static final org.robolectric.shadows.ShadowVisualizer.VisualizerSource PULSE = new org.robolectric.shadows.ShadowVisualizer.VisualizerSource() {
        @Override public int getSamplingRate() { return 8_000_000; }
        @Override public int getFft(byte[] fft) {
            java.util.Arrays.fill(fft, (byte) 0);
            fft[2] = fft[3] = (byte) (captures % 4 == 0 ? 120 : 30);
            return 0;
        }
    };

    /** Delivers one Visualizer capture to the app's listener, as the device does CAPTURE_HZ times a second. */
    static void capture() {
        android.media.audiofx.Visualizer v = ReflectionHelpers.getField(com.evnoto.player.player.AudioVisualizer.get(), "viz");
        if (v == null || !v.getEnabled()) return;
        org.robolectric.shadows.ShadowVisualizer s = org.robolectric.Shadows.shadowOf(v);
        s.setSource(PULSE);
        captures++;
        s.triggerDataCapture();
    }

    /** A WAV file's format and samples, or null when the source cannot be read as one. */
    static final class Wav {
        int rate, channels; long durationUs; byte[] data;

        static Wav read(String source) {
            try (InputStream in = source.startsWith("http") ? new java.net.URL(source).openStream()
                    : new java.io.FileInputStream(source.replaceFirst("^file://", ""))) {
                ByteBuffer b = ByteBuffer.wrap(in.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
                Wav w = new Wav();
                for (int p = 12; p + 8 <= b.limit(); p += 8 + b.getInt(p + 4)) {
                    String id = new String(b.array(), p, 4, "US-ASCII");
                    if (id.equals("fmt ")) { w.channels = b.getShort(p + 10); w.rate = b.getInt(p + 12); }
                    if (id.equals("data")) {
                        w.data = java.util.Arrays.copyOfRange(b.array(), p + 8, Math.min(b.limit(), p + 8 + b.getInt(p + 4)));
                        w.durationUs = w.data.length * 1_000_000L / (2L * w.channels * w.rate);
                        return w;
                    }
                }
            } catch (Exception ignored) { }
            return null;
        }
    }

    /** Demuxes a WAV file into one raw 16-bit PCM track. */
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        @Implementation @Override
        protected void setDataSource(String path) {
            Wav w = Wav.read(path);
            if (w != null) {
                MediaFormat f = MediaFormat.createAudioFormat("audio/raw", w.rate, w.channels);
                f.setLong(MediaFormat.KEY_DURATION, w.durationUs);
                addTrack(DataSource.toDataSource(path), f, w.data);
            }
            super.setDataSource(path);
        }
    }

    /** A speaker: the playback head moves at the track's rate while playing, up to what was written. */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {
        @RealObject AudioTrack track;
        long written, paused, startedAt = -1;

        synchronized long head() {
            if (startedAt < 0) return paused;
            return Math.min(written, (System.currentTimeMillis() - startedAt) * track.getSampleRate() / 1000);
        }

        @Implementation @Override
        protected void play() {
            super.play();
            synchronized (this) { startedAt = System.currentTimeMillis() - paused * 1000 / track.getSampleRate(); }
        }

        @Implementation protected synchronized void native_pause() { paused = head(); startedAt = -1; }

        @Implementation protected void native_stop() { native_pause(); }

        @Implementation protected synchronized void native_flush() { written = paused = head(); }

        @Implementation @Override
        protected int getPlaybackHeadPosition() { return (int) head(); }

        /** Blocks while more than half a second is queued, as a streaming track does. */
        @Implementation
        protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
            try {
                while (startedAt >= 0 && written - head() > track.getSampleRate() / 2) Thread.sleep(10);
            } catch (InterruptedException e) { return 0; }
            synchronized (this) { written += size / track.getChannelCount(); }
            return size;
        }
    }
}
