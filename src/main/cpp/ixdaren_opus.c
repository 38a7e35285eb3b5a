/*
 * OpusCodec's JNI bridge (libixdaren_opus.so) over libopus: 16 kHz mono voice, in-band FEC.
 * Each handle is a pointer to a libopus encoder or decoder; a libopus error comes back as it is.
 */
#include <jni.h>
#include <stdint.h>
#include <opus/opus.h>

#define SAMPLE_RATE 16000

JNIEXPORT jlong JNICALL
Java_com_ixdaren_app_OpusCodec_nativeCreateEncoder(JNIEnv *env, jobject self, jint bitrate, jint expectedLossPercent)
{
    int err;
    OpusEncoder *enc = opus_encoder_create(SAMPLE_RATE, 1, OPUS_APPLICATION_VOIP, &err);
    if (err != OPUS_OK) return 0;
    opus_encoder_ctl(enc, OPUS_SET_BITRATE(bitrate));
    opus_encoder_ctl(enc, OPUS_SET_INBAND_FEC(1));
    opus_encoder_ctl(enc, OPUS_SET_PACKET_LOSS_PERC(expectedLossPercent));
    return (jlong) (intptr_t) enc;
}

JNIEXPORT void JNICALL
Java_com_ixdaren_app_OpusCodec_nativeDestroyEncoder(JNIEnv *env, jobject self, jlong handle)
{
    opus_encoder_destroy((OpusEncoder *) (intptr_t) handle);
}

JNIEXPORT jint JNICALL
Java_com_ixdaren_app_OpusCodec_nativeEncode(JNIEnv *env, jobject self, jlong handle, jshortArray pcm, jbyteArray out)
{
    jsize samples = (*env)->GetArrayLength(env, pcm);
    jsize capacity = (*env)->GetArrayLength(env, out);
    jshort *in = (*env)->GetShortArrayElements(env, pcm, NULL);
    jbyte *data = (*env)->GetByteArrayElements(env, out, NULL);
    int n = opus_encode((OpusEncoder *) (intptr_t) handle, in, samples, (unsigned char *) data, capacity);
    (*env)->ReleaseShortArrayElements(env, pcm, in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, data, 0);
    return n;
}

JNIEXPORT jlong JNICALL
Java_com_ixdaren_app_OpusCodec_nativeCreateDecoder(JNIEnv *env, jobject self)
{
    int err;
    OpusDecoder *dec = opus_decoder_create(SAMPLE_RATE, 1, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) dec : 0;
}

JNIEXPORT void JNICALL
Java_com_ixdaren_app_OpusCodec_nativeDestroyDecoder(JNIEnv *env, jobject self, jlong handle)
{
    opus_decoder_destroy((OpusDecoder *) (intptr_t) handle);
}

/* packet NULL: concealment (PLC); fec 1: the lost frame from the next packet's FEC data. */
static jint decode(JNIEnv *env, jlong handle, jbyteArray packet, jint packetLen, jshortArray out, int fec)
{
    jsize frame = (*env)->GetArrayLength(env, out);
    jbyte *data = packet ? (*env)->GetByteArrayElements(env, packet, NULL) : NULL;
    jshort *pcm = (*env)->GetShortArrayElements(env, out, NULL);
    int n = opus_decode((OpusDecoder *) (intptr_t) handle, (const unsigned char *) data, packetLen, pcm, frame, fec);
    if (data) (*env)->ReleaseByteArrayElements(env, packet, data, JNI_ABORT);
    (*env)->ReleaseShortArrayElements(env, out, pcm, 0);
    return n;
}

JNIEXPORT jint JNICALL
Java_com_ixdaren_app_OpusCodec_nativeDecode(JNIEnv *env, jobject self, jlong handle, jbyteArray packet, jint packetLen, jshortArray out)
{
    return decode(env, handle, packet, packetLen, out, 0);
}

JNIEXPORT jint JNICALL
Java_com_ixdaren_app_OpusCodec_nativeDecodeFec(JNIEnv *env, jobject self, jlong handle, jbyteArray nextPacket, jint packetLen, jshortArray out)
{
    return decode(env, handle, nextPacket, packetLen, out, 1);
}

JNIEXPORT jint JNICALL
Java_com_ixdaren_app_OpusCodec_nativePlc(JNIEnv *env, jobject self, jlong handle, jshortArray out)
{
    return decode(env, handle, NULL, 0, out, 0);
}
