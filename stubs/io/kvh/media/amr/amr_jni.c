/* JNI library of the AMR codec stand-in: hands on to Debian's libopencore-amrnb. */
#include <jni.h>
#include <stdint.h>
#include <opencore-amrnb/interf_dec.h>
#include <opencore-amrnb/interf_enc.h>

JNIEXPORT jlong JNICALL Java_io_kvh_media_amr_AmrDecoder_init(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)Decoder_Interface_init();
}

JNIEXPORT void JNICALL Java_io_kvh_media_amr_AmrDecoder_decode(JNIEnv *env, jclass cls, jlong state,
                                                               jbyteArray in, jshortArray out) {
    jbyte *frame = (*env)->GetByteArrayElements(env, in, NULL);
    jshort *pcm = (*env)->GetShortArrayElements(env, out, NULL);
    Decoder_Interface_Decode((void *)(intptr_t)state, (unsigned char *)frame, pcm, 0);
    (*env)->ReleaseShortArrayElements(env, out, pcm, 0);
    (*env)->ReleaseByteArrayElements(env, in, frame, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_io_kvh_media_amr_AmrDecoder_exit(JNIEnv *env, jclass cls, jlong state) {
    Decoder_Interface_exit((void *)(intptr_t)state);
}

JNIEXPORT jlong JNICALL Java_io_kvh_media_amr_AmrEncoder_init(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)Encoder_Interface_init(0);
}

JNIEXPORT jint JNICALL Java_io_kvh_media_amr_AmrEncoder_encode(JNIEnv *env, jclass cls, jlong state,
                                                               jint mode, jshortArray in, jbyteArray out) {
    jshort *pcm = (*env)->GetShortArrayElements(env, in, NULL);
    jbyte *frame = (*env)->GetByteArrayElements(env, out, NULL);
    int n = Encoder_Interface_Encode((void *)(intptr_t)state, (enum Mode)mode, pcm, (unsigned char *)frame, 0);
    (*env)->ReleaseByteArrayElements(env, out, frame, 0);
    (*env)->ReleaseShortArrayElements(env, in, pcm, JNI_ABORT);
    return n;
}

JNIEXPORT void JNICALL Java_io_kvh_media_amr_AmrEncoder_exit(JNIEnv *env, jclass cls, jlong state) {
    Encoder_Interface_exit((void *)(intptr_t)state);
}
