/*
 * native-lib: the addresses ServiceHelper reads. They are settings of the machine the app runs on:
 * the server's base URL from SYM_BASE_URL and the privacy policy's URL from SYM_POLICY_URL
 * (an empty string where one is not set).
 */
#include <jni.h>
#include <stdlib.h>

static jstring setting(JNIEnv *env, const char *name) {
    const char *value = getenv(name);
    return (*env)->NewStringUTF(env, value != NULL ? value : "");
}

JNIEXPORT jstring JNICALL
Java_com_dormelio_sym_serviceHelper_ServiceHelper_getBase(JNIEnv *env, jobject thiz) {
    return setting(env, "SYM_BASE_URL");
}

JNIEXPORT jstring JNICALL
Java_com_dormelio_sym_serviceHelper_ServiceHelper_getPolicyLink(JNIEnv *env, jobject thiz) {
    return setting(env, "SYM_POLICY_URL");
}
