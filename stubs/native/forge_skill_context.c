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
