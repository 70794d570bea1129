/*
 * Plays one audio file by decoding it on a background thread and pushing 16-bit PCM into a
 * streaming AudioTrack, passing stereo audio through HuaweiEngine one fixed-size frame at a time
 * when the engine is ready. start() launches runLoop, which selects the first audio track and
 * feeds compressed samples into a MediaCodec decoder. It builds the AudioTrack once the decoder
 * reports its output format, then converts, frames and writes each output block. The caller thread
 * and the worker share state through volatile fields: stop() sets the flags the loop polls and
 * releases the track, while position() and duration() read values the worker has set. All Sink
 * callbacks run on the worker thread.
 */
package com.evnoto.player.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import com.evnoto.player.engine.HuaweiEngine;

import java.nio.ByteBuffer;

/**
 * 本地 / 音频文件的 PCM 模式执行器：
 * 用 MediaExtractor + MediaCodec 把音频解码成 PCM，逐帧过 HuaweiEngine，再往
 * AudioTrack 灌。
 *
 * 线程模型：{@link #start()} 起一条后台线程，内部完成 extract → decode →
 * 喂 Histen → 写 AudioTrack；{@link #stop()} 通过标志位退出并释放
 * AudioTrack。进度走 {@link #position()} 读 AudioTrack 的播放头，不需要自己计时。
 *
 * HuaweiEngine 按整帧处理，pipeline 内部用一个累积缓冲把解码小包凑到帧边界，
 * 再一次性过 Histen。
 */
public final class PcmPipeline {

    private static final String TAG = "OceanPcm";

    private static final String K_MIME = MediaFormat.KEY_MIME;
    private static final String K_SAMPLE_RATE = MediaFormat.KEY_SAMPLE_RATE;
    private static final String K_CHANNEL_COUNT = MediaFormat.KEY_CHANNEL_COUNT;
    private static final String K_PCM_ENCODING = MediaFormat.KEY_PCM_ENCODING;
    private static final String K_DURATION_US = MediaFormat.KEY_DURATION;

    /**
     * Every callback is invoked from the worker thread, so any UI work needs its own hand-off.
     */
    public interface Sink {
        /** AudioTrack 就绪时回调总时长(ms) */
        void onStart(long durationMs);
        /** 正常播放结束（stop 后不回调） */
        void onComplete();
        /** 文件打不开 / 解码失败 —— 给用户一条能看懂的消息 */
        void onError(String message);
    }

    private final String path;
    private final Sink sink;

    /**
     * Both flags are volatile because stop() writes them from the caller thread while runLoop
     * polls stopped; running also keeps start() from launching a second thread.
     */
    private volatile boolean running = false;
    private volatile boolean stopped = false;
    private Thread thread = null;

    /**
     * These are written by the worker and read by position(), duration() and drainTail();
     * sampleRate and channels keep these defaults until the decoder reports its real format.
     */
    private volatile long durationMs = 0L;
    private volatile int sampleRate = 44100;
    private volatile int channels = 2;
    private volatile AudioTrack track = null;

    /**
     * Only fail() touches this, and fail() is called only on the worker thread; the flag makes
     * onError fire at most once per instance.
     */
    private boolean failed = false;

    /**
     * This is 10,000 µs, so each dequeue call blocks at most 10 ms and the loop rechecks stopped
     * within a couple of these waits.
     */
    private static final long TIMEOUT_US = 10000L;

    public static final int ENGINE_FRAME_SHORTS = 3848;

    public PcmPipeline(String path, Sink sink) {
        this.path = path;
        this.sink = sink;
    }

    public void start() {
        if (running) return;
        running = true;
        stopped = false;
        thread = new Thread(new Runnable() { @Override public void run() { runLoop(); } }, "ocean-pcm");
        // As a daemon, the worker does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        // The track is released here on the caller thread, before the join. position() therefore
        // drops to 0 at once, and writeTrack stops as soon as it sees a null track. The join waits
        // at most 400 ms, so runLoop may still be finishing its own cleanup when this returns.
        stopped = true;
        running = false;
        releaseTrack();
        if (thread != null) {
            try { thread.join(400); } catch (Throwable ignored) {}
            thread = null;
        }
    }

    public boolean isRunning() { return running; }

    public long duration() { return durationMs; }

    public long position() {
        AudioTrack t = track;
        if (t == null || sampleRate <= 0) return 0L;
        try {
            int frames = t.getPlaybackHeadPosition();
            if (frames <= 0) return 0L;
            // The head position counts frames, not samples, so it is divided by the rate alone:
            // 88,200 frames at 44,100 Hz gives 2,000 ms.
            return (long) frames * 1000L / sampleRate;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /** 设置 AudioTrack 音量，取值限制在 [0, 1]。 */
    public void setVolume(float v) {
        AudioTrack t = track;
        if (t == null) return;
        // For example, 1.5 becomes 1.0 and -0.2 becomes 0.0.
        float clamped = v < 0f ? 0f : (v > 1f ? 1f : v);
        try { t.setVolume(clamped); } catch (Throwable ignored) {}
    }

    // ---------- 内部 ----------

    private void fail(final String msg) {
        // running is cleared even on repeat calls; only the first message reaches the sink.
        running = false;
        if (failed) return;
        failed = true;
        if (sink != null) sink.onError(msg);
    }

    private void releaseTrack() {
        // The field is cleared before the track is stopped, so later readers of the field get null
        // instead of the instance being torn down.
        AudioTrack t = track;
        track = null;
        if (t == null) return;
        try { t.stop(); } catch (Throwable ignored) {}
        try { t.release(); } catch (Throwable ignored) {}
    }

    private void runLoop() {
        MediaExtractor extractor = null;
        MediaCodec codec = null;
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);

            int trackIndex = -1;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                String mime = f.getString(K_MIME);
                // The first track whose MIME type starts with "audio/" is picked; any later audio
                // tracks are ignored.
                if (mime != null && mime.startsWith("audio/")) {
                    trackIndex = i;
                    break;
                }
            }
            if (trackIndex < 0) {
                fail("文件里没有音轨");
                return;
            }

            MediaFormat srcFormat = extractor.getTrackFormat(trackIndex);
            String mime = srcFormat.getString(K_MIME);
            // KEY_DURATION is in microseconds, so dividing by 1000 gives ms. A track without it
            // leaves the duration at 0, which changes how drainTail decides it is done.
            long srcDur = srcFormat.containsKey(K_DURATION_US)
                    ? srcFormat.getLong(K_DURATION_US) / 1000L : 0L;
            durationMs = srcDur;

            extractor.selectTrack(trackIndex);
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(srcFormat, null, null, 0);
            codec.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean sawInputEOS = false;
            boolean formatReady = false;
            boolean sampleFloat = false;

            // 累积缓冲：解码小块先塞进来，凑满一帧再交给 Histen
            short[] accum = new short[8192];
            // accumFill counts the valid samples at the start of accum; it carries leftovers from
            // one decoded block into the next.
            int accumFill = 0;
            short[] engIn = null;
            short[] engOut = null;
            short[] tmpBuf = null;
            float[] floatBuf = null;

            while (!stopped) {
                if (!sawInputEOS) {
                    int in = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (in >= 0) {
                        ByteBuffer ibuf = codec.getInputBuffer(in);
                        if (ibuf != null) {
                            // A negative size means the extractor has no more samples, so an empty
                            // buffer flagged END_OF_STREAM is queued and input feeding stops.
                            // Otherwise the sample goes in with its presentation time, and the
                            // extractor moves on.
                            int size = extractor.readSampleData(ibuf, 0);
                            if (size < 0) {
                                codec.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                sawInputEOS = true;
                            } else {
                                long pts = extractor.getSampleTime();
                                codec.queueInputBuffer(in, 0, size, pts, 0);
                                extractor.advance();
                            }
                        }
                    }
                }

                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                // The AudioTrack is built only here, from the decoder's actual rate and channel
                // count, so output that arrives before this event is released without being
                // played.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat fmt = codec.getOutputFormat();
                    sampleRate = fmt.getInteger(K_SAMPLE_RATE);
                    channels = fmt.getInteger(K_CHANNEL_COUNT);
                    sampleFloat = fmt.containsKey(K_PCM_ENCODING)
                            && fmt.getInteger(K_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT;
                    // On failure, playback is aborted through fail(), and the finally block still
                    // releases the codec and extractor.
                    if (buildTrack(sampleRate, channels)) {
                        Log.w(TAG, "输出 " + sampleRate + "Hz " + channels + "ch" +
                                (sampleFloat ? " float" : " 16bit") + " 时长=" + durationMs + "ms");
                        formatReady = true;
                    } else {
                        fail("AudioTrack 创建失败");
                        return;
                    }
                    continue;
                }
                if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED
                        || outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    continue;
                }
                if (outIndex >= 0) {
                    boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    ByteBuffer ob = codec.getOutputBuffer(outIndex);
                    if (ob != null && info.size > 0 && track != null) {
                        // The buffer's position and limit are narrowed to the valid region
                        // described by info, then restored before the buffer goes back to the
                        // codec.
                        int savedPos = ob.position();
                        int savedLim = ob.limit();
                        try {
                            ob.position(info.offset);
                            ob.limit(info.offset + info.size);
                        } catch (Throwable ignored) {}

                        int sampleCount;
                        // The sample count covers all channels interleaved: a 4096-byte block is
                        // 1024 floats or 2048 shorts, and the latter is 1024 stereo frames.
                        if (sampleFloat) {
                            sampleCount = info.size / 4;
                        } else {
                            sampleCount = info.size / 2;
                        }
                        if (tmpBuf == null || tmpBuf.length < sampleCount) {
                            tmpBuf = new short[sampleCount];
                        }
                        if (engIn == null) {
                            engIn = new short[HuaweiEngine.IN_SHORTS];
                            engOut = new short[HuaweiEngine.IN_SHORTS];
                        }

                        if (sampleFloat) {
                            // 解码出来是 float32 [-1,1]，Histen / AudioTrack 16-bit 都要 short。转。
                            if (floatBuf == null || floatBuf.length < sampleCount) {
                                floatBuf = new float[sampleCount];
                            }
                            ob.asFloatBuffer().get(floatBuf, 0, sampleCount);
                            for (int i = 0; i < sampleCount; i++) {
                                // Each sample is scaled and clamped before the cast: 0.5 becomes
                                // 16383 (16383.5 truncated), and 1.2 gives 39320.4, which is
                                // clamped to 32767.
                                float f = floatBuf[i] * 32767f;
                                if (f > 32767f) f = 32767f;
                                else if (f < -32768f) f = -32768f;
                                tmpBuf[i] = (short) f;
                            }
                        } else {
                            ob.asShortBuffer().get(tmpBuf, 0, sampleCount);
                        }
                        // 多于两声道：每帧只留前两个声道（左、右），与立体声 AudioTrack 对齐
                        if (channels > 2) {
                            int frames = sampleCount / channels;
                            for (int i = 0; i < frames; i++) {
                                tmpBuf[2 * i] = tmpBuf[i * channels];
                                tmpBuf[2 * i + 1] = tmpBuf[i * channels + 1];
                            }
                            sampleCount = frames * 2;
                        }

                        boolean histenReady = HuaweiEngine.isHistenReady();
                        // 只有双声道走 Histen，其余直通
                        boolean useEngine = histenReady && channels == 2;

                        if (!useEngine) {
                            // 没引擎 / 非双声道 —— 直接写 AudioTrack（如果 accum 里还有积压，要先冲）
                            if (accumFill > 0) {
                                writeTrack(accum, 0, accumFill);
                                accumFill = 0;
                            }
                            writeTrack(tmpBuf, 0, sampleCount);
                        } else {
                            // 累积满一帧才过 Histen。没凑齐的部分留在 accum，下一个解码块继续填。
                            int need = HuaweiEngine.frameShorts();
                            int ti = 0;
                            // For example, if frameShorts() returns 1920 and 1500 samples are
                            // already waiting, a 1024-sample block first copies 420. That
                            // completes a frame, which is processed and written, and the other 604
                            // samples are then copied into accum to wait for the next block.
                            while (ti < sampleCount && !stopped) {
                                int want = need - accumFill;
                                int n = Math.min(want, sampleCount - ti);
                                System.arraycopy(tmpBuf, ti, accum, accumFill, n);
                                ti += n;
                                accumFill += n;
                                if (accumFill >= need) {
                                    System.arraycopy(accum, 0, engIn, 0, need);
                                    // When processFrame returns false, the same frame is written
                                    // unprocessed, so audio continues without the effect instead
                                    // of dropping the frame.
                                    boolean ok = HuaweiEngine.processFrame(engIn, need, engOut);
                                    if (ok) writeTrack(engOut, 0, need);
                                    else writeTrack(accum, 0, need);
                                    accumFill = 0;
                                }
                            }
                        }

                        try {
                            ob.position(savedPos);
                            ob.limit(savedLim);
                        } catch (Throwable ignored) {}
                    }
                    // Every dequeued output buffer is returned, whether or not it was written, so
                    // the codec can reuse it; the decoder's end-of-stream flag ends the loop after
                    // that.
                    codec.releaseOutputBuffer(outIndex, false);
                    if (eos) break;
                }
            }

            // This point is reached when the loop ends by end of stream or by stop; without a
            // format event, no track was ever built.
            if (!formatReady) { fail("解码器没给出输出格式"); return; }

            // 把累积缓冲里残留的尾巴写出去（不够一帧也写）
            if (accumFill > 0) writeTrack(accum, 0, accumFill);

            // A streaming write returns once data is queued, so without this wait onComplete would
            // fire while the last buffered audio is still playing, and the finally block would cut
            // that audio off by releasing the track.
            drainTail();

            running = false;
            // onComplete is skipped after stop(), and an exception thrown by the sink is swallowed
            // so it is not reported as a playback failure.
            if (!stopped && sink != null) {
                try { sink.onComplete(); } catch (Throwable ignored) {}
            }
        } catch (Throwable t) {
            Log.w(TAG, "PCM 链路异常: " + t);
            // Any exception, including one from setDataSource or the decoder, becomes a single
            // onError; the message falls back to toString() when there is none.
            fail("PCM 链路失败：" + (t.getMessage() == null ? t.toString() : t.getMessage()));
        } finally {
            // Cleanup runs on every exit path, including the early returns above.
            if (codec != null) {
                try { codec.stop(); codec.release(); } catch (Throwable ignored) {}
            }
            if (extractor != null) {
                try { extractor.release(); } catch (Throwable ignored) {}
            }
            releaseTrack();
        }
    }

    private boolean buildTrack(int rate, int ch) {
        // A count of two or more maps to a stereo layout (runLoop keeps the first two channels of
        // more) and one maps to mono. The track always takes 16-bit samples, which is why float
        // output is converted first.
        int outCh = (ch >= 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        try {
            int minSize = AudioTrack.getMinBufferSize(rate, outCh, AudioFormat.ENCODING_PCM_16BIT);
            // The buffer holds at least one second of audio: at 44,100 Hz stereo, rate * 2 * ch is
            // 176,400 bytes. When getMinBufferSize reports an error, rate * 4 is used as the floor
            // instead.
            if (minSize <= 0) minSize = rate * 4;
            AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, rate, outCh,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, rate * 2 * ch),
                    AudioTrack.MODE_STREAM);
            // A track that failed to initialize is released and reported as false, which runLoop
            // turns into an error.
            if (t.getState() != AudioTrack.STATE_INITIALIZED) {
                try { t.release(); } catch (Throwable ignored) {}
                return false;
            }
            t.play();
            track = t;
            // onStart fires only after play() and the field assignment, so position() already has
            // a track by the time the sink hears about it.
            if (sink != null) sink.onStart(durationMs);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "AudioTrack 失败: " + t);
            return false;
        }
    }

    private void writeTrack(short[] buf, int off, int len) {
        AudioTrack t = track;
        if (t == null) return;
        int written = 0;
        // A streaming write may accept fewer samples than offered, so the loop resubmits the rest.
        // A zero or negative return or a stop ends it early, and the remainder is dropped.
        while (written < len && !stopped) {
            try {
                int n = t.write(buf, off + written, len - written);
                if (n <= 0) break;
                written += n;
            } catch (Throwable e) {
                Log.w(TAG, "写 AudioTrack 失败: " + e);
                break;
            }
        }
    }

    /** 等 AudioTrack 把剩余缓冲播完。按 duration 粗判，避免无限等待。 */
    private void drainTail() {
        // The eight-hour deadline only bounds the loop; normal exits come from the checks below.
        long deadline = System.currentTimeMillis() + 1000L * 60 * 60 * 8;
        int lastPos = -1;
        int stuck = 0;
        while (!stopped && System.currentTimeMillis() < deadline) {
            AudioTrack t = track;
            if (t == null) return;
            try {
                int pos = t.getPlaybackHeadPosition();
                // With a known duration, draining ends once the head is within 80 ms of it. In any
                // case it ends after the head stays still for 12 consecutive polls, about 600 ms at
                // 50 ms each, as when the container's duration is longer than the audio.
                if (duration() > 0 && sampleRate > 0) {
                    long posMs = (long) pos * 1000L / sampleRate;
                    if (posMs >= duration() - 80L) return;
                }
                if (pos == lastPos) {
                    stuck++;
                    if (stuck >= 12) return;
                } else {
                    stuck = 0;
                }
                Thread.sleep(50L);
                lastPos = pos;
            } catch (Throwable ignored) { return; }
        }
    }
}
