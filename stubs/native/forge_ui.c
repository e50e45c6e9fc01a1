/*
 * Stand-in for the engine-side hook libforge_ui.so: the element filter controls of
 * OfflineNativeFilters. It checks the layout (a count, then three longs per entry: id, mask,
 * type) and accepts it; nothing is drawn.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

/* 1 when accepted, -2 when the buffer is not direct, -3 when the layout does not add up. */
JNIEXPORT jint JNICALL Java_net_torbetec_toybox_OfflineNativeFilters_configureNative(
        JNIEnv *env, jclass type, jobject controls) {
    if (controls == NULL) return -2;
    jlong capacity = (*env)->GetDirectBufferCapacity(env, controls);
    const unsigned char *data = (*env)->GetDirectBufferAddress(env, controls);
    if (capacity < 8 || data == NULL) return -2;
    int64_t count;
    memcpy(&count, data, sizeof count);
    if (count < 0 || count > (capacity - 8) / 24 || 8 + count * 24 != capacity) return -3;
    return 1;
}
