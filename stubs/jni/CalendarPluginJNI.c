/*
 * Stand-in for the native calendar library CalendarPluginJNI, which is not in this repository:
 * one function for each native method that the Java side declares, each logging its call and
 * arguments and doing nothing else.
 */
#include "stub_log.h"

#define TAG "CalendarPluginJNI"

JNIEXPORT void JNICALL Java_com_norrino_calendarplugin_CalendarPlugin_initialize(
        JNIEnv *env, jclass type, jobject context) {
    char text[512];
    stub_log(env, TAG, "initialize %s", stub_text(env, context, text, sizeof text));
}

JNIEXPORT void JNICALL Java_com_norrino_calendarplugin_CalendarPlugin_initializeCalculator(
        JNIEnv *env, jclass type, jstring observatory, jstring atmosphere, jstring misc,
        jstring resolution) {
    char a[512], b[512], c[512], d[512];
    stub_log(env, TAG, "initializeCalculator %s %s %s %s", stub_text(env, observatory, a, sizeof a),
             stub_text(env, atmosphere, b, sizeof b), stub_text(env, misc, c, sizeof c),
             stub_text(env, resolution, d, sizeof d));
}

JNIEXPORT void JNICALL Java_com_norrino_calendarplugin_CalendarPlugin_updateNotifications(
        JNIEnv *env, jclass type) {
    stub_log(env, TAG, "updateNotifications");
}

JNIEXPORT void JNICALL Java_com_norrino_calendarplugin_CalendarPlugin_testPlatformAsyncMethods(
        JNIEnv *env, jclass type) {
    stub_log(env, TAG, "testPlatformAsyncMethods");
}

JNIEXPORT void JNICALL Java_com_norrino_calendarplugin_CalendarPlugin_testLocalizationMethods(
        JNIEnv *env, jclass type) {
    stub_log(env, TAG, "testLocalizationMethods");
}

JNIEXPORT void JNICALL Java_com_norrino_calendarplugin_CalendarPlugin_testPlatformMethods(
        JNIEnv *env, jclass type) {
    stub_log(env, TAG, "testPlatformMethods");
}

JNIEXPORT void JNICALL Java_com_norrino_calendarplugin_Localization_setApplicationContext(
        JNIEnv *env, jclass type, jobject context) {
    char text[512];
    stub_log(env, TAG, "Localization.setApplicationContext %s",
             stub_text(env, context, text, sizeof text));
}

JNIEXPORT void JNICALL Java_com_norrino_calendarplugin_PlatformApi_setApplicationContext(
        JNIEnv *env, jclass type, jobject context) {
    char text[512];
    stub_log(env, TAG, "PlatformApi.setApplicationContext %s",
             stub_text(env, context, text, sizeof text));
}

JNIEXPORT void JNICALL Java_com_norrino_calendarplugin_PlatformApi_downloadCallback(
        JNIEnv *env, jclass type, jint delegateIdentifier, jint status) {
    stub_log(env, TAG, "downloadCallback %d %d", (int) delegateIdentifier, (int) status);
}
