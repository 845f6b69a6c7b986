/*
 * Stand-in for the native runtime library nvrtjni, which is not part of this source and can't be
 * had: a plain JNI library that exports only the native method NativeKernel calls, doing nothing,
 * so that NativeKernel loads and initializes. The build compiles it into
 * target/stubs/nvx-native/libnvrtjni.so, outside the main jar.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_prilavia_NativeKernel_initialize(JNIEnv *env, jclass cls)
{
}
