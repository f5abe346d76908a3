/*
 * Stand-in for the native part of libsodium-jni (libsodiumjni.so), which is not served for
 * Linux. It binds only the natives that the used classes (NaCl, KeyPair, Box) call to Debian's
 * libsodium; the Java classes stay those of the real package.
 */
#include <jni.h>
#include <sodium.h>

#define JNI_FN(name) JNICALL Java_org_libsodium_jni_SodiumJNI_##name

typedef int (*box_fn)(unsigned char *, const unsigned char *, unsigned long long,
                      const unsigned char *, const unsigned char *, const unsigned char *);

static jint call_box(JNIEnv *env, box_fn fn, jbyteArray out, jbyteArray in, jint len,
                     jbyteArray nonce, jbyteArray pk, jbyteArray sk) {
    jbyte *o = (*env)->GetByteArrayElements(env, out, NULL);
    jbyte *i = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *n = (*env)->GetByteArrayElements(env, nonce, NULL);
    jbyte *p = (*env)->GetByteArrayElements(env, pk, NULL);
    jbyte *s = (*env)->GetByteArrayElements(env, sk, NULL);
    jint rc = fn((unsigned char *) o, (unsigned char *) i, (unsigned long long) len,
                 (unsigned char *) n, (unsigned char *) p, (unsigned char *) s);
    (*env)->ReleaseByteArrayElements(env, sk, s, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, pk, p, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, nonce, n, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, in, i, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, o, 0);
    return rc;
}

JNIEXPORT jint JNI_FN(sodium_1init)(JNIEnv *env, jclass cls) {
    return sodium_init();
}

JNIEXPORT jint JNI_FN(crypto_1box_1curve25519xsalsa20poly1305)(JNIEnv *env, jclass cls,
        jbyteArray c, jbyteArray m, jint mlen, jbyteArray n, jbyteArray pk, jbyteArray sk) {
    return call_box(env, crypto_box_curve25519xsalsa20poly1305, c, m, mlen, n, pk, sk);
}

JNIEXPORT jint JNI_FN(crypto_1box_1curve25519xsalsa20poly1305_1open)(JNIEnv *env, jclass cls,
        jbyteArray m, jbyteArray c, jint clen, jbyteArray n, jbyteArray pk, jbyteArray sk) {
    return call_box(env, crypto_box_curve25519xsalsa20poly1305_open, m, c, clen, n, pk, sk);
}

JNIEXPORT jint JNI_FN(crypto_1box_1curve25519xsalsa20poly1305_1keypair)(JNIEnv *env, jclass cls,
        jbyteArray pk, jbyteArray sk) {
    jbyte *p = (*env)->GetByteArrayElements(env, pk, NULL);
    jbyte *s = (*env)->GetByteArrayElements(env, sk, NULL);
    jint rc = crypto_box_curve25519xsalsa20poly1305_keypair((unsigned char *) p, (unsigned char *) s);
    (*env)->ReleaseByteArrayElements(env, sk, s, 0);
    (*env)->ReleaseByteArrayElements(env, pk, p, 0);
    return rc;
}
