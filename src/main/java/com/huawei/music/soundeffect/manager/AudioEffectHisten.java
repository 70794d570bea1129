/*
 * Declares two static native calls: inithisten takes five byte arrays of setup data and returns an
 * int status, and runhisten takes input and output byte buffers with a frame count.
 */
package com.huawei.music.soundeffect.manager;

public final class AudioEffectHisten {
    private AudioEffectHisten() { }

    public static native int inithisten(byte[] config,
                                        byte[] path,
                                        byte[] inputParam,
                                        byte[] param1,
                                        byte[] param2);

    public static native int runhisten(byte[] in, byte[] out, int frames);
}
