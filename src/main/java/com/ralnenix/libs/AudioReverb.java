/*
 * Exposes a native reverb engine through static methods; init takes a sample rate and channel
 * count and returns a long handle, which process, setEffectCustomPhone and destroy each take as
 * their last argument.
 */
package com.ralnenix.libs;

public final class AudioReverb {
    private AudioReverb() { }

    public static native long init(int sampleRate, int channels);
    public static native void destroy(long handle);
    public static native int process(short[] in, short[] out, int frames, long handle);

    public static native int setEffectCustomPhone(int enabledEffectType,
                                                  int[] customParams,
                                                  int customParamsLength,
                                                  int[] coeffParam,
                                                  int coeffParamLength,
                                                  long handle);
}
