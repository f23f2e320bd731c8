/*
 * Stand-in for the game engine's native library (C++, not rebuilt here).
 * It keeps the analytics instance as the engine does to call back, and the player's coins.
 */
#include <jni.h>

static jobject analytics;
static jint coins;

JNIEXPORT void JNICALL Java_com_fenvimex_localytics_FenvimexAnalytics_InitializeInstanceMethods(JNIEnv *env, jobject self)
{
    if (analytics != NULL) {
        (*env)->DeleteGlobalRef(env, analytics);
    }
    analytics = (*env)->NewGlobalRef(env, self);
}

JNIEXPORT jint JNICALL Java_com_fenvimex_coinzombies_game_GameActivity_nativeGiveReward(JNIEnv *env, jclass cls, jint amount)
{
    coins += amount;
    return coins;
}
