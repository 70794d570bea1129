package com.evnoto.player;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioTrack;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.audiofx.Equalizer;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone that Robolectric hosts the app on: an arm64 device with a network
 * location fix in Shanghai whose address its geocoder knows, whose media framework plays the PCM
 * WAV files that stubs/ApiServer serves (MediaPlayer learns their length, MediaExtractor hands
 * their samples to the pass-through MediaCodec that Robolectric provides, and AudioTrack plays
 * them in real time), whose Visualizer hears a plain bass pulse, four captures to a beat, and
 * whose equalizer reports five bands and named presets.
 */
public final class Device {
    private Device() { }

    static final double LAT = 31.23, LON = 121.47;

    static void setUp() {
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        org.robolectric.Shadows.shadowOf((LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            Wav w = Wav.read(ReflectionHelpers.getField(ds, "dataSource"));
            return new ShadowMediaPlayer.MediaInfo(w == null ? 0 : (int) (w.durationUs / 1000), 0);
        });
    }

    static int captures;

    /**
     * What the device's Visualizer hears: bass from 40 to 190 Hz, loud on every fourth capture, in
     * the platform's FFT layout (bin k is the byte pair 2k, 2k + 1; bin k is k * rate / size Hz).
     */
    static final org.robolectric.shadows.ShadowVisualizer.VisualizerSource PULSE = new org.robolectric.shadows.ShadowVisualizer.VisualizerSource() {
        @Override public int getSamplingRate() { return 8_000_000; }
        @Override public int getFft(byte[] fft) {
            java.util.Arrays.fill(fft, (byte) 0);
            for (int k = 1; k < fft.length / 2; k++) {
                double hz = k * 8000.0 / fft.length;
                if (hz >= 40 && hz < 190) fft[2 * k] = fft[2 * k + 1] = (byte) (captures % 4 == 0 ? 120 : 30);
            }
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
                        // The length the header gives, as a phone's extractor reports it, even for a cut-off file.
                        w.durationUs = b.getInt(p + 4) * 1_000_000L / (2L * w.channels * w.rate);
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

    /** The geocoder: it knows the address around the location fix, and none elsewhere. */
    @Implements(Geocoder.class)
    public static class PhoneGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            if (Math.abs(lat - LAT) > 0.1 || Math.abs(lon - LON) > 0.1) return List.of();
            Address a = new Address(Locale.CHINA);
            a.setLatitude(lat);
            a.setLongitude(lon);
            a.setLocality("上海市");
            a.setSubLocality("黄浦区");
            return List.of(a);
        }
    }

    /**
     * The equalizer, as a common phone's reports it: five bands with their edges in milliHertz
     * (centres near 60 Hz, 230 Hz, 910 Hz, 3.6 kHz and 14 kHz), levels of -1500..1500 mB, and named
     * presets that set every band's level when used.
     */
    @Implements(Equalizer.class)
    public static class PhoneEqualizer extends ShadowEqualizer {
        static final int[] EDGES = {30_000, 120_000, 460_000, 1_800_000, 7_000_000, 20_000_000};
        static final String[] PRESETS = {"Normal", "Classical", "Pop", "Rock"};
        static final short[][] PRESET_LEVELS = {
                {300, 0, 0, 0, 300}, {500, 300, -200, 400, 400}, {-100, 200, 500, 100, -200}, {500, 300, -100, 300, 500}};

        static ByteBuffer value(int bytes) { return ByteBuffer.allocate(bytes).order(ByteOrder.nativeOrder()); }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            ByteBuffer k = key.duplicate().order(ByteOrder.nativeOrder());
            int arg = k.limit() >= 8 ? k.getInt(4) : 0;
            switch (k.getInt(0)) {
                case Equalizer.PARAM_NUM_BANDS: return Optional.of(value(2).putShort(0, (short) (EDGES.length - 1)));
                case Equalizer.PARAM_LEVEL_RANGE: return Optional.of(value(4).putShort(0, (short) -1500).putShort(2, (short) 1500));
                case Equalizer.PARAM_BAND_LEVEL: return Optional.of(value(2));
                case Equalizer.PARAM_BAND_FREQ_RANGE:
                    return Optional.of(value(8).putInt(0, EDGES[arg] + (arg > 0 ? 1 : 0)).putInt(4, EDGES[arg + 1]));
                case Equalizer.PARAM_GET_NUM_OF_PRESETS: return Optional.of(value(2).putShort(0, (short) PRESETS.length));
                case Equalizer.PARAM_GET_PRESET_NAME:
                    return Optional.of(ByteBuffer.wrap(java.util.Arrays.copyOf(PRESETS[arg].getBytes(), Equalizer.PARAM_STRING_SIZE_MAX)));
                default: return super.getDefaultParameter(key);
            }
        }

        /** Using a preset sets each band to the preset's level. */
        @Implementation @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            if (psize == 4 && ByteBuffer.wrap(param).order(ByteOrder.nativeOrder()).getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
                short[] levels = PRESET_LEVELS[ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0)];
                for (int b = 0; b < levels.length; b++) {
                    super.native_setParameter(8, value(8).putInt(0, Equalizer.PARAM_BAND_LEVEL).putInt(4, b).array(),
                            2, value(2).putShort(0, levels[b]).array());
                }
            }
            return super.native_setParameter(psize, param, vsize, value);
        }
    }
}
