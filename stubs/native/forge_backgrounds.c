/*
 * Stand-in for the engine-side hook libforge_backgrounds.so: the login background choices of
 * OfflineLoginBackgrounds. It checks the layout (a count, then per entry an 8-byte id and a
 * NUL-padded 256-byte path) and accepts it; nothing is drawn.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

/* 1 when accepted, -2 when the buffer is not direct, -3 when the layout does not add up. */
JNIEXPORT jint JNICALL Java_net_torbetec_toybox_OfflineLoginBackgrounds_configureNative(
        JNIEnv *env, jclass type, jobject selections) {
    if (selections == NULL) return -2;
    jlong capacity = (*env)->GetDirectBufferCapacity(env, selections);
    const unsigned char *data = (*env)->GetDirectBufferAddress(env, selections);
    if (capacity < 8 || data == NULL) return -2;
    int64_t count;
    memcpy(&count, data, sizeof count);
    if (count < 0 || count > (capacity - 8) / 264 || 8 + count * 264 != capacity) return -3;
    for (int64_t i = 0; i < count; i++) {
        if (data[8 + i * 264 + 8 + 255] != 0) return -3;
    }
    return 1;
}
