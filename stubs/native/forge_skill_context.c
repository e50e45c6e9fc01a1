/*
 * Stand-in for the engine-side hook libforge_skill_context.so: the characters the engine holds and
 * the selected skill of the game's Skill Slots screen (OfflineNativeStats, OfflineNativeSkill).
 * The game stand-in (AppActivity) hands it the characters of each save it loads, with the maximum
 * HP and MP that the game's character data gives them, and the skill that the player selects on
 * its Skill Slots screen. A skill change is accepted (1) while that selection is still shown, and
 * the screen then shows the new level and skill definition.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

/* The loaded characters with their maximum HP and MP. */
static jsize held;
static jlong *heldIds, *heldHp, *heldMp;

/* The Skill Slots screen: page 0 while it is not open; each opening is a new page. */
static jlong pages;
static struct { jlong page, model, pcId, definition; jint slot, extra, level; } selected;

JNIEXPORT void JNICALL Java_net_torbetec_toybox_AppActivity_holdCharacters(
        JNIEnv *env, jclass type, jlongArray pcIds, jlongArray hp, jlongArray mp) {
    held = (*env)->GetArrayLength(env, pcIds);
    heldIds = realloc(heldIds, (held + 1) * sizeof(jlong));
    heldHp = realloc(heldHp, (held + 1) * sizeof(jlong));
    heldMp = realloc(heldMp, (held + 1) * sizeof(jlong));
    (*env)->GetLongArrayRegion(env, pcIds, 0, held, heldIds);
    (*env)->GetLongArrayRegion(env, hp, 0, held, heldHp);
    (*env)->GetLongArrayRegion(env, mp, 0, held, heldMp);
    /* A loaded save starts on its home scene: no Skill Slots screen is open. */
    selected.page = 0;
}

JNIEXPORT void JNICALL Java_net_torbetec_toybox_AppActivity_selectSkill(
        JNIEnv *env, jclass type, jlong pcId, jint slot, jboolean extra, jint level, jlong skillId) {
    selected.page = ++pages;
    selected.model = skillId;
    selected.definition = skillId;
    selected.pcId = pcId;
    selected.slot = slot;
    selected.extra = extra ? 1 : 0;
    selected.level = level;
}

JNIEXPORT jstring JNICALL Java_net_torbetec_toybox_OfflineNativeSkill_snapshotNative(
        JNIEnv *env, jclass type) {
    char json[256];
    if (selected.page == 0) return NULL;
    snprintf(json, sizeof json,
            "{\"page\":%lld,\"model\":%lld,\"pcId\":%lld,\"slot\":%d,\"extra\":%s,\"level\":%d,"
            "\"name\":\"Slot skill %lld\"}",
            (long long) selected.page, (long long) selected.model, (long long) selected.pcId,
            (int) selected.slot, selected.extra ? "true" : "false", (int) selected.level,
            (long long) selected.definition);
    return (*env)->NewStringUTF(env, json);
}

JNIEXPORT jint JNICALL Java_net_torbetec_toybox_OfflineNativeSkill_applyNative(
        JNIEnv *env, jclass type, jlong page, jlong model, jlong pcId, jint slot, jint extra,
        jint level, jint after, jlong definition) {
    if (selected.page == 0 || page != selected.page || model != selected.model
            || pcId != selected.pcId || slot != selected.slot || extra != selected.extra
            || level != selected.level)
        return 0;
    selected.level = after;
    selected.definition = definition;
    return 1;
}

/*
 * Character vitals: the maxima of the loaded characters (current 0); the stand-in engine runs no
 * battle, so it holds no current values (current 1). A character it does not hold is marked -1.
 */
JNIEXPORT jint JNICALL Java_net_torbetec_toybox_OfflineNativeStats_vitalsNative(
        JNIEnv *env, jclass type, jlongArray pcIds, jint current, jlongArray hp, jlongArray mp) {
    jsize count = (*env)->GetArrayLength(env, pcIds);
    for (jsize i = 0; i < count; i++) {
        jlong id, hpValue = -1, mpValue = -1;
        (*env)->GetLongArrayRegion(env, pcIds, i, 1, &id);
        for (jsize k = 0; current == 0 && k < held; k++)
            if (heldIds[k] == id) {
                hpValue = heldHp[k];
                mpValue = heldMp[k];
            }
        (*env)->SetLongArrayRegion(env, hp, i, 1, &hpValue);
        (*env)->SetLongArrayRegion(env, mp, i, 1, &mpValue);
    }
    return 1;
}
