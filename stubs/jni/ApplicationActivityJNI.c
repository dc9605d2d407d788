/*
 * Stand-in for the native library ApplicationActivityJNI, which is not in this repository: one
 * function for the native method that ApplicationActivity declares, logging its call and argument
 * and doing nothing else.
 */
#include "stub_log.h"

JNIEXPORT void JNICALL Java_com_norrino_applicationactivity_ApplicationActivity_OnTakeScreenshot(
        JNIEnv *env, jobject self, jstring string) {
    char text[512];
    stub_log(env, "ApplicationActivityJNI", "OnTakeScreenshot %s",
             stub_text(env, string, text, sizeof text));
}
