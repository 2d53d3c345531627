/* Stand-in for the app's Rust crate behind libanon-native-crypto.so (not part of this checkout):
 * the JNI entry points BrateRaModule declares. Install and cleanup answer whether they were given
 * a JS runtime (a non-zero runtime pointer) and do nothing else. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_bratera_BrateRaModule_nativeInstallRustCrate(
    JNIEnv *env, jobject self, jlong runtime, jobject call_invoker) {
  return runtime != 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_bratera_BrateRaModule_nativeCleanupRustCrate(
    JNIEnv *env, jobject self, jlong runtime) {
  return runtime != 0 ? JNI_TRUE : JNI_FALSE;
}
