/*
 * Stand-in for the native library "GoSnappy" (libGoSnappy.so) that de.brilaro.snappy.go.GoSnappy
 * loads with System.loadLibrary("GoSnappy"). The original library is not in the tree; this one
 * implements the same JNI methods over Debian's libsnappy (package libsnappy-dev).
 * Build: build-native.sh <output dir>
 */
#include <jni.h>
#include <snappy-c.h>
#include <stdlib.h>

static int in_range(JNIEnv *env, jbyteArray a, jint off, jint len) {
    if (a == NULL || off < 0 || len < 0) {
        return 0;
    }
    jsize n = (*env)->GetArrayLength(env, a);
    return off <= n && len <= n - off;
}

/* Uncompresses compressed[offA, offA+lengthComp) into uncompressed at offB; -1 on failure. */
JNIEXPORT jint JNICALL Java_de_brilaro_snappy_go_GoSnappy_uncompress1(JNIEnv *env, jclass cls,
        jbyteArray compressed, jint offA, jint lengthComp, jbyteArray uncompressed, jint offB) {
    if (!in_range(env, compressed, offA, lengthComp) || !in_range(env, uncompressed, offB, 0)) {
        return -1;
    }
    jsize cap = (*env)->GetArrayLength(env, uncompressed) - offB;
    jbyte *src = (*env)->GetPrimitiveArrayCritical(env, compressed, NULL);
    if (src == NULL) {
        return -1;
    }
    size_t need;
    jint result = -1;
    if (snappy_uncompressed_length((const char *) src + offA, (size_t) lengthComp, &need) == SNAPPY_OK
            && need <= (size_t) cap) {
        jbyte *dst = (*env)->GetPrimitiveArrayCritical(env, uncompressed, NULL);
        if (dst != NULL) {
            size_t outLen = need;
            if (snappy_uncompress((const char *) src + offA, (size_t) lengthComp, (char *) dst + offB, &outLen) == SNAPPY_OK) {
                result = (jint) outLen;
            }
            (*env)->ReleasePrimitiveArrayCritical(env, uncompressed, dst, 0);
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, compressed, src, JNI_ABORT);
    return result;
}

/* Compresses uncompressed[offset, offset+len) into compressed at offCompressed; -1 on failure. */
JNIEXPORT jint JNICALL Java_de_brilaro_snappy_go_GoSnappy_compress1(JNIEnv *env, jclass cls,
        jbyteArray uncompressed, jint offset, jint len, jbyteArray compressed, jint offCompressed) {
    if (!in_range(env, uncompressed, offset, len) || !in_range(env, compressed, offCompressed, 0)) {
        return -1;
    }
    jsize cap = (*env)->GetArrayLength(env, compressed) - offCompressed;
    if ((size_t) cap < snappy_max_compressed_length((size_t) len)) {
        return -1;
    }
    jbyte *src = (*env)->GetPrimitiveArrayCritical(env, uncompressed, NULL);
    if (src == NULL) {
        return -1;
    }
    jint result = -1;
    jbyte *dst = (*env)->GetPrimitiveArrayCritical(env, compressed, NULL);
    if (dst != NULL) {
        size_t outLen = (size_t) cap;
        if (snappy_compress((const char *) src + offset, (size_t) len, (char *) dst + offCompressed, &outLen) == SNAPPY_OK) {
            result = (jint) outLen;
        }
        (*env)->ReleasePrimitiveArrayCritical(env, compressed, dst, 0);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, uncompressed, src, JNI_ABORT);
    return result;
}

/* Uncompresses compressed[off, off+len) into a new array; NULL on failure. */
JNIEXPORT jbyteArray JNICALL Java_de_brilaro_snappy_go_GoSnappy_uncompress2(JNIEnv *env, jclass cls,
        jbyteArray compressed, jint off, jint len) {
    if (!in_range(env, compressed, off, len)) {
        return NULL;
    }
    jbyte *src = (*env)->GetByteArrayElements(env, compressed, NULL);
    if (src == NULL) {
        return NULL;
    }
    jbyteArray out = NULL;
    size_t need;
    if (snappy_uncompressed_length((const char *) src + off, (size_t) len, &need) == SNAPPY_OK && need <= 0x7fffffff) {
        char *buf = malloc(need > 0 ? need : 1);
        if (buf != NULL) {
            size_t outLen = need;
            if (snappy_uncompress((const char *) src + off, (size_t) len, buf, &outLen) == SNAPPY_OK) {
                out = (*env)->NewByteArray(env, (jsize) outLen);
                if (out != NULL) {
                    (*env)->SetByteArrayRegion(env, out, 0, (jsize) outLen, (const jbyte *) buf);
                }
            }
            free(buf);
        }
    }
    (*env)->ReleaseByteArrayElements(env, compressed, src, JNI_ABORT);
    return out;
}

/* Call cost probe on the JVM side: pins and releases both arrays, returns the compressed length. */
JNIEXPORT jint JNICALL Java_de_brilaro_snappy_go_GoSnappy_uncompress1jvmoverhead(JNIEnv *env, jclass cls,
        jbyteArray compressed, jint offA, jint lengthComp, jbyteArray uncompressed, jint offB) {
    if (!in_range(env, compressed, offA, lengthComp) || !in_range(env, uncompressed, offB, 0)) {
        return -1;
    }
    jbyte *src = (*env)->GetPrimitiveArrayCritical(env, compressed, NULL);
    if (src == NULL) {
        return -1;
    }
    jbyte *dst = (*env)->GetPrimitiveArrayCritical(env, uncompressed, NULL);
    if (dst != NULL) {
        (*env)->ReleasePrimitiveArrayCritical(env, uncompressed, dst, JNI_ABORT);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, compressed, src, JNI_ABORT);
    return lengthComp;
}

/* Call cost probe into the codec library: reads only the stream header, returns the uncompressed length. */
JNIEXPORT jint JNICALL Java_de_brilaro_snappy_go_GoSnappy_uncompress1cgooverhead(JNIEnv *env, jclass cls,
        jbyteArray compressed, jint offA, jint lengthComp, jbyteArray uncompressed, jint offB) {
    if (!in_range(env, compressed, offA, lengthComp) || !in_range(env, uncompressed, offB, 0)) {
        return -1;
    }
    jbyte *src = (*env)->GetPrimitiveArrayCritical(env, compressed, NULL);
    if (src == NULL) {
        return -1;
    }
    size_t need;
    jint result = -1;
    if (snappy_uncompressed_length((const char *) src + offA, (size_t) lengthComp, &need) == SNAPPY_OK) {
        result = (jint) need;
    }
    (*env)->ReleasePrimitiveArrayCritical(env, compressed, src, JNI_ABORT);
    return result;
}
