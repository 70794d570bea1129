/*
 * Stand-in for the device's vendor sound-engine libraries, which cannot be had here. Built by
 * stubs/engine.sh into libhisten.so (-DHISTEN) and libRalnenixReverb.so (-DREVERB), with empty
 * libsecurec.so and libNE10.so beside them. It gives the JNI functions that
 * com.huawei.music.soundeffect.manager.AudioEffectHisten and com.ralnenix.libs.AudioReverb
 * declare, passes the audio through unchanged, and answers with the codes HuaweiEngine.explain
 * knows.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#ifdef HISTEN
static int frame = 0; /* samples per channel, from swspara's first two bytes; 0 = not initialised */

JNIEXPORT jint JNICALL Java_com_huawei_music_soundeffect_manager_AudioEffectHisten_inithisten(
        JNIEnv *env, jclass cls, jbyteArray config, jbyteArray path, jbyteArray inputParam,
        jbyteArray param1, jbyteArray param2) {
    unsigned char head[2];
    if (config == NULL) return -3008;
    if ((*env)->GetArrayLength(env, config) < 510) return -3268;
    if (path == NULL) return -3010;
    if (param1 == NULL) return -3012;
    if (param2 == NULL) return -3014;
    (*env)->GetByteArrayRegion(env, config, 0, 2, (jbyte *) head);
    frame = head[0] | (head[1] << 8);
    return 0;
}

/* in holds len bytes of interleaved 16-bit stereo; out gets each sample as a pair, the second the
 * processed one, which here is the sample unchanged. */
JNIEXPORT jint JNICALL Java_com_huawei_music_soundeffect_manager_AudioEffectHisten_runhisten(
        JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out, jint len) {
    if (frame == 0) return -3001;
    if (in == NULL) return -3019;
    if (out == NULL) return -3021;
    if (len > 9601) return -3023;
    if ((len + 3) / 4 != frame) return -3035;
    if ((*env)->GetArrayLength(env, in) < len || (*env)->GetArrayLength(env, out) < len * 2) return -3037;
    jbyte *i = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    for (int k = 0; k < len / 2; k++) {
        memcpy(o + k * 4, i + k * 2, 2);
        memcpy(o + k * 4 + 2, i + k * 2, 2);
    }
    (*env)->ReleaseByteArrayElements(env, in, i, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    return 0;
}
#endif

#ifdef REVERB
typedef struct { int rate, channels; } reverb;

JNIEXPORT jlong JNICALL Java_com_ralnenix_libs_AudioReverb_init(JNIEnv *env, jclass cls, jint rate, jint channels) {
    reverb *r = malloc(sizeof(reverb));
    r->rate = rate;
    r->channels = channels;
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL Java_com_ralnenix_libs_AudioReverb_destroy(JNIEnv *env, jclass cls, jlong handle) {
    free((reverb *) (intptr_t) handle);
}

/* frames counts samples per channel; the output is the input unchanged. */
JNIEXPORT jint JNICALL Java_com_ralnenix_libs_AudioReverb_process(
        JNIEnv *env, jclass cls, jshortArray in, jshortArray out, jint frames, jlong handle) {
    reverb *r = (reverb *) (intptr_t) handle;
    jint n = frames * r->channels;
    if (in == NULL || out == NULL || n > (*env)->GetArrayLength(env, in) || n > (*env)->GetArrayLength(env, out)) return -1;
    jshort *i = (*env)->GetShortArrayElements(env, in, NULL);
    (*env)->SetShortArrayRegion(env, out, 0, n, i);
    (*env)->ReleaseShortArrayElements(env, in, i, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralnenix_libs_AudioReverb_setEffectCustomPhone(
        JNIEnv *env, jclass cls, jint type, jintArray custom, jint customLength,
        jintArray coeff, jint coeffLength, jlong handle) {
    return handle == 0 ? -1 : 0;
}
#endif
