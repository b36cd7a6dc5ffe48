/*
 * Stand-in for the native library libACEng behind hk.com.torvoria.android.lib.ACEng.
 * It is this project's own small reversible cipher, not the original one, and it decodes
 * nothing that the original encoded. Only the natives that the app calls are here:
 * EABM/DABM (bytes) and EAMS2/DAMS2 (strings).
 *
 * Bytes (EABM): c[i] = p[i] ^ k[i] ^ c[i-1] with c[-1] = 0; DABM undoes it.
 * Keystream: s = 0x2F6B3A1D; for each byte s = s * 1103515245 + 12345 (mod 2^32),
 * k[i] = (s >> 16) & 0xFF.
 * Strings (EAMS2): the UTF-16BE bytes of the text go through EABM, and the result is
 * written as lower-case hex. DAMS2 undoes it (input that is not such hex gives "").
 */
#include <jni.h>
#include <stdlib.h>

static void crypt(const unsigned char *in, unsigned char *out, jsize n, int decrypt) {
    unsigned int s = 0x2F6B3A1Du;
    unsigned char prev = 0;
    for (jsize i = 0; i < n; i++) {
        s = s * 1103515245u + 12345u;
        unsigned char k = (unsigned char) ((s >> 16) & 0xFF);
        unsigned char c = in[i];
        out[i] = (unsigned char) (c ^ k ^ prev);
        prev = decrypt ? c : out[i];
    }
}

static jbyteArray bytes(JNIEnv *env, jbyteArray data, int decrypt) {
    if (data == NULL) return NULL;
    jsize n = (*env)->GetArrayLength(env, data);
    unsigned char *buf = malloc(n ? n : 1);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) buf);
    crypt(buf, buf, n, decrypt);
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) buf);
    free(buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_hk_com_torvoria_android_lib_ACEng_EABM(JNIEnv *env, jclass cls, jbyteArray data) {
    return bytes(env, data, 0);
}

JNIEXPORT jbyteArray JNICALL Java_hk_com_torvoria_android_lib_ACEng_DABM(JNIEnv *env, jclass cls, jbyteArray data) {
    return bytes(env, data, 1);
}

JNIEXPORT jstring JNICALL Java_hk_com_torvoria_android_lib_ACEng_EAMS2(JNIEnv *env, jclass cls, jstring text) {
    static const char hex[] = "0123456789abcdef";
    if (text == NULL) return NULL;
    jsize len = (*env)->GetStringLength(env, text);
    jsize n = len * 2;
    jchar *chars = malloc(len ? len * sizeof(jchar) : 1);
    unsigned char *buf = malloc(n ? n : 1);
    char *out = malloc(n * 2 + 1);
    (*env)->GetStringRegion(env, text, 0, len, chars);
    for (jsize i = 0; i < len; i++) {
        buf[2 * i] = (unsigned char) (chars[i] >> 8);
        buf[2 * i + 1] = (unsigned char) (chars[i] & 0xFF);
    }
    crypt(buf, buf, n, 0);
    for (jsize i = 0; i < n; i++) {
        out[2 * i] = hex[buf[i] >> 4];
        out[2 * i + 1] = hex[buf[i] & 0xF];
    }
    out[n * 2] = 0;
    jstring result = (*env)->NewStringUTF(env, out);
    free(chars);
    free(buf);
    free(out);
    return result;
}

static int nibble(jchar c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

JNIEXPORT jstring JNICALL Java_hk_com_torvoria_android_lib_ACEng_DAMS2(JNIEnv *env, jclass cls, jstring text) {
    if (text == NULL) return NULL;
    jsize len = (*env)->GetStringLength(env, text);
    if (len % 4 != 0) return (*env)->NewStringUTF(env, "");
    jsize n = len / 2;
    jchar *in = malloc(len ? len * sizeof(jchar) : 1);
    unsigned char *buf = malloc(n ? n : 1);
    jchar *chars = malloc(n ? (n / 2) * sizeof(jchar) : 1);
    jstring result;
    (*env)->GetStringRegion(env, text, 0, len, in);
    jsize i = 0;
    for (; i < n; i++) {
        int hi = nibble(in[2 * i]), lo = nibble(in[2 * i + 1]);
        if (hi < 0 || lo < 0) break;
        buf[i] = (unsigned char) (hi << 4 | lo);
    }
    if (i < n) {
        result = (*env)->NewStringUTF(env, "");
    } else {
        crypt(buf, buf, n, 1);
        for (jsize j = 0; j < n / 2; j++) {
            chars[j] = (jchar) (buf[2 * j] << 8 | buf[2 * j + 1]);
        }
        result = (*env)->NewString(env, chars, n / 2);
    }
    free(in);
    free(buf);
    free(chars);
    return result;
}
