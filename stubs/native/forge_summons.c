/*
 * Stand-in for the engine-side hook libforge_summons.so: enemy tuning (OfflineEnemyTuning),
 * multi-summon prices (OfflineNativeSummons) and scout movie bindings (OfflineScoutMovies). Each
 * call checks the layout of its buffer and accepts it; nothing is applied in a game.
 * Results: 1 accepted, -2 the buffer is not direct, -3 the layout does not add up.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

/* Checks a buffer made of an 8-byte count followed by exactly count rows of row bytes. */
static jint rows(JNIEnv *env, jobject buffer, jlong row) {
    if (buffer == NULL) return -2;
    jlong capacity = (*env)->GetDirectBufferCapacity(env, buffer);
    const unsigned char *data = (*env)->GetDirectBufferAddress(env, buffer);
    if (capacity < 8 || data == NULL) return -2;
    int64_t count;
    memcpy(&count, data, sizeof count);
    if (count < 0 || count > (capacity - 8) / row || 8 + count * row != capacity) return -3;
    return 1;
}

/* Per rule: baseId, enemyLevel and eight stats, ten longs. */
JNIEXPORT jint JNICALL Java_net_torbetec_toybox_OfflineEnemyTuning_configureNative(
        JNIEnv *env, jclass type, jobject rules) {
    return rows(env, rules, 80);
}

/* Per price: id, draw count, currency, cost count and ten costs, fourteen longs. */
JNIEXPORT jint JNICALL Java_net_torbetec_toybox_OfflineNativeSummons_configureNative(
        JNIEnv *env, jclass type, jobject state) {
    return rows(env, state, 112);
}

/* Two counts, then NUL-padded 384-byte paths, then bindings of four longs. */
JNIEXPORT jint JNICALL Java_net_torbetec_toybox_OfflineScoutMovies_configureNative(
        JNIEnv *env, jclass type, jobject binary) {
    if (binary == NULL) return -2;
    jlong capacity = (*env)->GetDirectBufferCapacity(env, binary);
    const unsigned char *data = (*env)->GetDirectBufferAddress(env, binary);
    if (capacity < 16 || data == NULL) return -2;
    int64_t paths, bindings;
    memcpy(&paths, data, sizeof paths);
    memcpy(&bindings, data + 8, sizeof bindings);
    if (paths < 0 || bindings < 0 || paths > (capacity - 16) / 384
            || bindings > (capacity - 16 - paths * 384) / 32
            || 16 + paths * 384 + bindings * 32 != capacity) return -3;
    for (int64_t i = 0; i < paths; i++) {
        if (data[16 + i * 384 + 383] != 0) return -3;
    }
    return 1;
}
