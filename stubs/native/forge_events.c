/*
 * Stand-in for the engine-side hook libforge_events.so: the event home screen
 * (OfflineEventHome) and the native login bonus (OfflineNativeLoginAndroid). The stand-in engine
 * is always on its home screen and draws nothing: scenes count as played, login generations are
 * accepted, no login bonus is presented natively and none is reported shown.
 */
#include <jni.h>

/* The game language: 1 Japanese, 2 English. The stand-in starts in English. */
static jint language = 2;

JNIEXPORT jboolean JNICALL Java_net_torbetec_toybox_OfflineEventHome_readyNative(
        JNIEnv *env, jclass type) {
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_net_torbetec_toybox_OfflineEventHome_sceneNative(
        JNIEnv *env, jclass type, jint scene) {
    return scene >= 0 ? JNI_TRUE : JNI_FALSE;
}

/* Sets the language when 1 or 2 is requested; any request returns the language now set. */
JNIEXPORT jint JNICALL Java_net_torbetec_toybox_OfflineEventHome_languageNative(
        JNIEnv *env, jclass type, jint requested) {
    if (requested == 1 || requested == 2) language = requested;
    return language;
}

/* A diagnostic only: the stand-in has no exchange shop state to read. */
JNIEXPORT jint JNICALL Java_net_torbetec_toybox_OfflineEventHome_exchangeDiagnosticNative(
        JNIEnv *env, jclass type, jint requestedDosu) {
    return 0;
}

/* Rows of shown login bonuses: none were shown. -2 means the buffer is not direct. */
JNIEXPORT jint JNICALL Java_net_torbetec_toybox_OfflineNativeLoginAndroid_readNative(
        JNIEnv *env, jclass type, jobject receipts) {
    if (receipts == NULL || (*env)->GetDirectBufferCapacity(env, receipts) < 0) return -2;
    return 0;
}

/* Accepts the three master tables (1). -2 means one of them is not a direct buffer. */
JNIEXPORT jint JNICALL Java_net_torbetec_toybox_OfflineNativeLoginAndroid_installNative(
        JNIEnv *env, jclass type, jobject login, jobject rewards, jobject releases) {
    jobject masters[3] = { login, rewards, releases };
    for (int i = 0; i < 3; i++) {
        if (masters[i] == NULL || (*env)->GetDirectBufferCapacity(env, masters[i]) < 0) return -2;
    }
    return 1;
}

/* Nothing is presented natively (0), so the caller keeps its own presentation. */
JNIEXPORT jint JNICALL Java_net_torbetec_toybox_OfflineNativeLoginAndroid_presentNative(
        JNIEnv *env, jclass type) {
    return 0;
}
