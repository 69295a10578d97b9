/*
 * native-lib: device id digests for com.belsalix.module.util.deviceinfo.
 *
 * Each id is a 128-bit digest, written as 32 lowercase hex characters: two FNV-1a 64-bit
 * hashes (different offset bases) over a per-function salt followed by the inputs, each input
 * ended by a 0 byte (modified UTF-8 never holds a 0 byte, so inputs cannot run together),
 * each hash then mixed by the murmur3 finaliser.
 * The salts keep v2, v3 and sign distinct for the same input. A null string counts as "".
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>

typedef struct { uint64_t a, b; } digest;

static void feed(digest *d, const void *data, size_t n) {
    const unsigned char *p = data;
    for (size_t i = 0; i < n; i++) {
        d->a = (d->a ^ p[i]) * 0x100000001b3ULL;
        d->b = (d->b ^ p[i]) * 0x100000001b3ULL;
    }
}

static void feed_str(digest *d, JNIEnv *env, jstring s) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    if (c) {
        feed(d, c, strlen(c));
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    feed(d, "", 1);
}

static void feed_int(digest *d, jint v) {
    unsigned char b[4] = { (unsigned char)v, (unsigned char)(v >> 8),
                           (unsigned char)(v >> 16), (unsigned char)(v >> 24) };
    feed(d, b, 4);
}

static digest start(const char *salt) {
    digest d = { 0xcbf29ce484222325ULL, 0x84222325cbf29ce4ULL };
    feed(&d, salt, strlen(salt) + 1);
    return d;
}

static uint64_t mix(uint64_t h) {
    h ^= h >> 33; h *= 0xff51afd7ed558ccdULL;
    h ^= h >> 33; h *= 0xc4ceb9fe1a85ec53ULL;
    return h ^ (h >> 33);
}

static jstring finish(JNIEnv *env, digest d, const char *what, jboolean debug) {
    char hex[33];
    d.a = mix(d.a);
    d.b = mix(d.b ^ d.a);
    snprintf(hex, sizeof hex, "%016llx%016llx", (unsigned long long)d.a, (unsigned long long)d.b);
    if (debug) fprintf(stderr, "native-lib: %s -> %s\n", what, hex);
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jstring JNICALL
Java_com_belsalix_module_util_deviceinfo_getV2DeviceIDFromJNI(JNIEnv *env, jobject thiz,
        jstring uuid, jstring utdid, jboolean debug) {
    (void)thiz;
    digest d = start("belsalix.deviceid.v2");
    feed_str(&d, env, uuid);
    feed_str(&d, env, utdid);
    return finish(env, d, "getV2DeviceIDFromJNI", debug);
}

JNIEXPORT jstring JNICALL
Java_com_belsalix_module_util_deviceinfo_getV3DeviceIDFromJNI(JNIEnv *env, jobject thiz,
        jint type, jstring uniqueID, jboolean debug) {
    (void)thiz;
    digest d = start("belsalix.deviceid.v3");
    feed_int(&d, type);
    feed_str(&d, env, uniqueID);
    return finish(env, d, "getV3DeviceIDFromJNI", debug);
}

JNIEXPORT jstring JNICALL
Java_com_belsalix_module_util_deviceinfo_getDeviceSignFromJNI(JNIEnv *env, jobject thiz,
        jint type, jstring uniqueID, jboolean debug) {
    (void)thiz;
    digest d = start("belsalix.devicesign");
    feed_int(&d, type);
    feed_str(&d, env, uniqueID);
    return finish(env, d, "getDeviceSignFromJNI", debug);
}
