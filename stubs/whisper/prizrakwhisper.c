/*
 * Stand-in for libprizrakwhisper, the app's JNI build of whisper.cpp behind
 * com.cyrerex.whisper.WhisperNative. It recognises no speech: nativeInit opens the model file and
 * accepts it only when it starts with the ggml magic, and nativeTranscribe describes the 16 kHz
 * PCM it is given (its length and the share of 20 ms frames that are voiced).
 * pom.xml builds it with gcc into target/native, which is on the tests' java.library.path.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define GGML_MAGIC 0x67676d6cu /* "ggml" as whisper.cpp reads it: a little-endian uint32 */
#define FRAME 320              /* 20 ms at 16 kHz */
#define VOICED 0.0004          /* mean square of a voiced frame: RMS above 0.02 */

typedef struct { char lang[16]; volatile int cancel; } whisper_t;

JNIEXPORT jlong JNICALL Java_com_cyrerex_whisper_WhisperNative_nativeInit(JNIEnv *env, jclass cls, jstring model, jboolean useGpu) {
    const char *path = (*env)->GetStringUTFChars(env, model, NULL);
    FILE *f = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, model, path);
    unsigned char m[4];
    int ok = f && fread(m, 1, 4, f) == 4
            && (m[0] | m[1] << 8 | m[2] << 16 | (uint32_t) m[3] << 24) == GGML_MAGIC;
    if (f) fclose(f);
    if (!ok) return 0;
    whisper_t *w = calloc(1, sizeof *w);
    strcpy(w->lang, "en");
    return (jlong) (intptr_t) w;
}

JNIEXPORT jstring JNICALL Java_com_cyrerex_whisper_WhisperNative_nativeTranscribe(JNIEnv *env, jclass cls, jlong h,
        jfloatArray pcm, jstring lang, jint threads, jboolean translate) {
    whisper_t *w = (whisper_t *) (intptr_t) h;
    const char *l = (*env)->GetStringUTFChars(env, lang, NULL);
    snprintf(w->lang, sizeof w->lang, "%s", *l && strcmp(l, "auto") ? l : "en");
    (*env)->ReleaseStringUTFChars(env, lang, l);
    w->cancel = 0;
    jsize n = (*env)->GetArrayLength(env, pcm), i, k;
    jfloat *s = (*env)->GetFloatArrayElements(env, pcm, NULL);
    long frames = 0, voiced = 0;
    for (i = 0; i < n && !w->cancel; i += FRAME, frames++) {
        jsize end = i + FRAME < n ? i + FRAME : n;
        double e = 0;
        for (k = i; k < end; k++) e += (double) s[k] * s[k];
        if (e / (end - i) > VOICED) voiced++;
    }
    (*env)->ReleaseFloatArrayElements(env, pcm, s, JNI_ABORT);
    if (w->cancel) return NULL;
    long cs = ((long) n * 100 + 8000) / 16000; /* centiseconds, printed without the C locale's help */
    char out[96];
    snprintf(out, sizeof out, "[stand-in] %ld.%02ld s, %ld%% voiced", cs / 100, cs % 100,
            frames ? (voiced * 100 + frames / 2) / frames : 0);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_cyrerex_whisper_WhisperNative_nativeLastLang(JNIEnv *env, jclass cls, jlong h) {
    return (*env)->NewStringUTF(env, ((whisper_t *) (intptr_t) h)->lang);
}

JNIEXPORT void JNICALL Java_com_cyrerex_whisper_WhisperNative_nativeCancel(JNIEnv *env, jclass cls, jlong h) {
    ((whisper_t *) (intptr_t) h)->cancel = 1;
}

JNIEXPORT void JNICALL Java_com_cyrerex_whisper_WhisperNative_nativeFree(JNIEnv *env, jclass cls, jlong h) {
    free((whisper_t *) (intptr_t) h);
}

JNIEXPORT jstring JNICALL Java_com_cyrerex_whisper_WhisperNative_nativeVersion(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "prizrakwhisper stand-in 1.0 (no speech recognition)");
}
