/*
 * Stand-in for the native common_data library, which holds the licence list and cannot be had.
 * Every value is empty, so ConnectLicensedAppStore licenses no app.
 */
#include <jni.h>

#define EMPTY_VALUE(name) \
    JNIEXPORT jstring JNICALL Java_com_welraren_connectsdk_android_value_CommonData_##name( \
            JNIEnv *env, jobject self) { \
        return (*env)->NewStringUTF(env, ""); \
    }

EMPTY_VALUE(k)
EMPTY_VALUE(i)
EMPTY_VALUE(f)
