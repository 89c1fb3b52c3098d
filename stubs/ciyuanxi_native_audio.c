/* Stand-in for libciyuanxi_native_audio, the app's native DSP engine, whose source is not part of
 * this project. It has exactly the JNI methods that player/CiyuanxiNativeAudioEffectController.kt,
 * player/DualChannelNativeController.kt and player/PitchShiftController.kt declare. It applies no
 * effect: audio passes through unchanged, the values set are kept and reported back as JSON (with
 * the peak and RMS level of the last buffer that passed), and nativeExportMasterWav writes the
 * decoded PCM file (16-bit, interleaved stereo, no header) unchanged as a 16-bit WAV.
 * pom.xml builds it with gcc into target/native/libciyuanxi_native_audio.so. */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>

#define PKG(cls, ret, name) JNIEXPORT ret JNICALL Java_xmkj_ciyuanximusic_ciyuanximeng_player_##cls##_##name
#define CTRL(ret, name) PKG(CiyuanxiNativeAudioEffectController, ret, name)
#define MAX_BANDS 32

static int sessionId, sampleRate, enabled, modes[5];
static int bassBoost, virtualizer, reverbWet, loudnessGain, reverbRoomSize, reverbDamping;
static float eqBands[MAX_BANDS];
static int eqCount;
static char preset[512];
static double peakDb[2] = {-60, -60}, rmsDb[2] = {-60, -60};
static float pitchSampleRate, pitchSemitones;

/* The labels of MasterExportManager.MasterType, in the order of the five master modes. */
static const char *modeNames[5] = {"次惜母带", "次惜·臻母带", "次惜·全景母带", "次惜·AI母带", "次惜·独家AI母带"};
static const char *modeKeys[5] = {"masterMode", "zhenMasterMode", "panoramaMasterMode", "aiMasterMode", "exclusiveAiMasterMode"};

CTRL(jboolean, nativeInit)(JNIEnv *env, jobject self, jint session, jint rate) {
    sessionId = session;
    sampleRate = rate;
    return JNI_TRUE;
}

CTRL(void, nativeRelease)(JNIEnv *env, jobject self) {
    enabled = 0;
    peakDb[0] = peakDb[1] = rmsDb[0] = rmsDb[1] = -60;
}

CTRL(void, nativeSetEnabled)(JNIEnv *env, jobject self, jboolean on) { enabled = on; }

#define SET_MODE(name, i) CTRL(void, nativeSet##name##Mode)(JNIEnv *env, jobject self, jboolean on) { modes[i] = on; }
SET_MODE(Master, 0)
SET_MODE(ZhenMaster, 1)
SET_MODE(PanoramaMaster, 2)
SET_MODE(AiMaster, 3)
SET_MODE(ExclusiveAiMaster, 4)

#define SET_INT(name, var) CTRL(void, nativeSet##name)(JNIEnv *env, jobject self, jint value) { var = value; }
SET_INT(BassBoost, bassBoost)
SET_INT(Virtualizer, virtualizer)
SET_INT(ReverbWet, reverbWet)
SET_INT(LoudnessGain, loudnessGain)
SET_INT(ReverbRoomSize, reverbRoomSize)
SET_INT(ReverbDamping, reverbDamping)

CTRL(void, nativeSetEqBands)(JNIEnv *env, jobject self, jfloatArray bands) {
    jsize n = bands ? (*env)->GetArrayLength(env, bands) : 0;
    eqCount = n < MAX_BANDS ? n : MAX_BANDS;
    if (eqCount > 0) (*env)->GetFloatArrayRegion(env, bands, 0, eqCount, eqBands);
}

CTRL(void, nativeSetPresetName)(JNIEnv *env, jobject self, jstring name) {
    preset[0] = 0;
    if (!name) return;
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    if (!s) return;
    size_t n = strlen(s);
    if (n >= sizeof preset) {
        n = sizeof preset - 1;
        while (n > 0 && ((unsigned char) s[n] & 0xC0) == 0x80) n--; /* cut before a whole character */
    }
    memcpy(preset, s, n);
    preset[n] = 0;
    (*env)->ReleaseStringUTFChars(env, name, s);
}

/* Appends a JSON string literal of s to out (which holds at least 6 * strlen(s) + 3 free bytes). */
static char *putJsonString(char *out, const char *s) {
    *out++ = '"';
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') { *out++ = '\\'; *out++ = c; }
        else if (c < 0x20) out += sprintf(out, "\\u%04x", c);
        else *out++ = c;
    }
    *out++ = '"';
    *out = 0;
    return out;
}

/* Every value set, the mode that is on and the levels of the last buffer, as one JSON object. */
static jstring paramsJson(JNIEnv *env) {
    char buf[8192];
    const char *active = enabled ? (preset[0] ? preset : "次惜音效实验室") : "标准/无损";
    for (int i = 4; i >= 0; i--) if (modes[i]) active = modeNames[i];
    char *p = buf + sprintf(buf, "{\"enabled\":%s,\"activeMode\":", enabled ? "true" : "false");
    p = putJsonString(p, active);
    p += sprintf(p, ",\"sessionId\":%d,\"sampleRate\":%d", sessionId, sampleRate);
    for (int i = 0; i < 5; i++) p += sprintf(p, ",\"%s\":%s", modeKeys[i], modes[i] ? "true" : "false");
    p += sprintf(p, ",\"bassBoost\":%d,\"virtualizer\":%d,\"reverbWet\":%d,\"loudnessGain\":%d,"
                    "\"reverbRoomSize\":%d,\"reverbDamping\":%d,\"eqBands\":[",
                 bassBoost, virtualizer, reverbWet, loudnessGain, reverbRoomSize, reverbDamping);
    for (int i = 0; i < eqCount; i++) p += sprintf(p, i ? ",%g" : "%g", isfinite(eqBands[i]) ? eqBands[i] : 0.0);
    p += sprintf(p, "],\"presetName\":");
    p = putJsonString(p, preset);
    sprintf(p, ",\"peakL\":%.2f,\"peakR\":%.2f,\"rmsL\":%.2f,\"rmsR\":%.2f}", peakDb[0], peakDb[1], rmsDb[0], rmsDb[1]);
    return (*env)->NewStringUTF(env, buf);
}

CTRL(jstring, nativeGetProcessingParams)(JNIEnv *env, jobject self) { return paramsJson(env); }

CTRL(jstring, nativeGetRealtimeAudioInfo)(JNIEnv *env, jobject self) { return paramsJson(env); }

static double toDb(double level) {
    double db = level > 0 ? 20 * log10(level / 32768.0) : -60;
    return db < -60 ? -60 : db;
}

/* Leaves the samples as they are; measures the peak and RMS of each channel (interleaved L, R). */
CTRL(void, nativeProcessSamples)(JNIEnv *env, jobject self, jshortArray buffer) {
    jsize n = (*env)->GetArrayLength(env, buffer);
    if (n < 2) return;
    jshort *s = (*env)->GetPrimitiveArrayCritical(env, buffer, NULL);
    if (!s) return;
    double peak[2] = {0, 0}, sum[2] = {0, 0};
    for (jsize i = 0; i < n; i++) {
        double v = fabs((double) s[i]);
        if (v > peak[i & 1]) peak[i & 1] = v;
        sum[i & 1] += v * v;
    }
    (*env)->ReleasePrimitiveArrayCritical(env, buffer, s, JNI_ABORT);
    for (int c = 0; c < 2; c++) {
        peakDb[c] = toDb(peak[c]);
        rmsDb[c] = toDb(sqrt(sum[c] / ((n + 1 - c) / 2)));
    }
}

CTRL(void, nativeClearReverbLines)(JNIEnv *env, jobject self) {}

static void putLe(unsigned char *p, unsigned long v, int bytes) {
    for (int i = 0; i < bytes; i++) p[i] = (unsigned char) (v >> (8 * i));
}

static void reportProgress(JNIEnv *env, jobject callback, jmethodID onProgress, int percent) {
    if (!onProgress) return;
    (*env)->CallVoidMethod(env, callback, onProgress, (jint) percent);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
}

/* Writes the PCM file as a 2-channel 16-bit WAV at sampleRate, whatever the master type. */
CTRL(jboolean, nativeExportMasterWav)(JNIEnv *env, jobject self, jstring pcmPath, jstring outPath,
                                     jint masterType, jint rate, jobject progressCallback) {
    const char *inName = (*env)->GetStringUTFChars(env, pcmPath, NULL);
    const char *outName = (*env)->GetStringUTFChars(env, outPath, NULL);
    FILE *in = fopen(inName, "rb");
    FILE *out = in ? fopen(outName, "wb") : NULL;
    (*env)->ReleaseStringUTFChars(env, pcmPath, inName);
    (*env)->ReleaseStringUTFChars(env, outPath, outName);
    if (!out) {
        if (in) fclose(in);
        return JNI_FALSE;
    }
    jmethodID onProgress = NULL;
    if (progressCallback) {
        jclass cls = (*env)->GetObjectClass(env, progressCallback);
        onProgress = (*env)->GetMethodID(env, cls, "onProgress", "(I)V");
        if (!onProgress) (*env)->ExceptionClear(env);
    }
    fseek(in, 0, SEEK_END);
    unsigned long dataLen = (unsigned long) ftell(in) / 4 * 4, done = 0;
    fseek(in, 0, SEEK_SET);

    unsigned char header[44];
    memcpy(header, "RIFF\0\0\0\0WAVEfmt ", 16);
    putLe(header + 4, 36 + dataLen, 4);
    putLe(header + 16, 16, 4);
    putLe(header + 20, 1, 2); /* PCM */
    putLe(header + 22, 2, 2);
    putLe(header + 24, (unsigned long) rate, 4);
    putLe(header + 28, (unsigned long) rate * 4, 4);
    putLe(header + 32, 4, 2);
    putLe(header + 34, 16, 2);
    memcpy(header + 36, "data", 4);
    putLe(header + 40, dataLen, 4);
    int ok = fwrite(header, 1, 44, out) == 44, last = -1;

    unsigned char chunk[1 << 16];
    while (ok && done < dataLen) {
        size_t want = dataLen - done < sizeof chunk ? dataLen - done : sizeof chunk;
        size_t got = fread(chunk, 1, want, in);
        ok = got == want && fwrite(chunk, 1, got, out) == got;
        done += got;
        int percent = (int) (done * 100 / dataLen);
        if (ok && percent != last) reportProgress(env, progressCallback, onProgress, last = percent);
    }
    fclose(in);
    ok = fclose(out) == 0 && ok;
    if (ok && last < 100) reportProgress(env, progressCallback, onProgress, 100);
    return ok ? JNI_TRUE : JNI_FALSE;
}

PKG(DualChannelNativeController, void, nativeDualChannelProcess)(JNIEnv *env, jobject self, jshortArray buffer, jboolean isLeftEar) {}

PKG(DualChannelNativeController, void, nativeDualChannelReset)(JNIEnv *env, jobject self) {}

PKG(PitchShiftController, jboolean, nativeInit)(JNIEnv *env, jclass cls, jfloat rate) {
    pitchSampleRate = rate;
    pitchSemitones = 0;
    return JNI_TRUE;
}

PKG(PitchShiftController, void, nativeSetPitch)(JNIEnv *env, jclass cls, jfloat semitones) { pitchSemitones = semitones; }

PKG(PitchShiftController, void, nativeProcess)(JNIEnv *env, jclass cls, jshortArray buffer, jint len) {}

PKG(PitchShiftController, void, nativeReset)(JNIEnv *env, jclass cls) {}

PKG(PitchShiftController, void, nativeRelease)(JNIEnv *env, jclass cls) { pitchSampleRate = pitchSemitones = 0; }
