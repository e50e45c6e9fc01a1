/*
 * Stand-in for the game library libapp.so (the Cocos2dx game itself). No Java method of the mod
 * binds to it: the mod only loads it (OfflineLaunch.preload), so it holds nothing but JNI_OnLoad.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
