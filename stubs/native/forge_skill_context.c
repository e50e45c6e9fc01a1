/*
 * Stand-in for the engine-side hook libforge_skill_context.so: the selected skill of the game's
 * Skill Slots screen (OfflineNativeSkill). The stand-in engine shows no such screen, so no skill
 * is selected (a null snapshot); a skill change is accepted (1).
 */
#include <jni.h>

JNIEXPORT jstring JNICALL Java_net_torbetec_toybox_OfflineNativeSkill_snapshotNative(
        JNIEnv *env, jclass type) {
    return NULL;
}

JNIEXPORT jint JNICALL Java_net_torbetec_toybox_OfflineNativeSkill_applyNative(
        JNIEnv *env, jclass type, jlong page, jlong model, jlong pcId, jint slot, jint extra,
        jint level, jint after, jlong definition) {
    return 1;
}

/* Character vitals: the stand-in engine holds no characters, so each is marked -1. */
JNIEXPORT jint JNICALL Java_net_torbetec_toybox_OfflineNativeStats_vitalsNative(
        JNIEnv *env, jclass type, jlongArray pcIds, jint current, jlongArray hp, jlongArray mp) {
    jsize count = (*env)->GetArrayLength(env, pcIds);
    for (jsize i = 0; i < count; i++) {
        jlong none = -1;
        (*env)->SetLongArrayRegion(env, hp, i, 1, &none);
        (*env)->SetLongArrayRegion(env, mp, i, 1, &none);
    }
    return 1;
}
