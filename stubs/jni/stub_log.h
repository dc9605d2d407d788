/*
 * Shared by the stand-ins for the native libraries: logs a line through android.util.Log,
 * called back through JNI (printf would corrupt the test runner's channel).
 */
#ifndef STUB_LOG_H
#define STUB_LOG_H

#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

/* Writes String.valueOf(value) into buffer, cut to size. */
static const char *stub_text(JNIEnv *env, jobject value, char *buffer, size_t size) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID value_of = (*env)->GetStaticMethodID(env, string_class, "valueOf",
                                                    "(Ljava/lang/Object;)Ljava/lang/String;");
    jstring text = (jstring) (*env)->CallStaticObjectMethod(env, string_class, value_of, value);
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    return buffer;
}

static void stub_log(JNIEnv *env, const char *tag, const char *format, ...) {
    char message[2048];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log_class = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log_class, "i",
                                               "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log_class, info, (*env)->NewStringUTF(env, tag),
                                (*env)->NewStringUTF(env, message));
}

#endif
