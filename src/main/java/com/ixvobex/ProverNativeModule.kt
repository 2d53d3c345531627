/*
 * Connects JavaScript to the prover's native library. Install hands native code the raw runtime
 * pointer plus the call invoker, cleanup hands it only the pointer, and both return the native
 * result as is.
 */
package com.ixvobex

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder

@ReactModule(name = ProverNativeModule.NAME)
class ProverNativeModule(reactContext: ReactApplicationContext) :
  NativeProverNativeSpec(reactContext) {

  override fun getName(): String = NAME

  external fun nativeInstallRustCrate(runtimePointer: Long, callInvoker: CallInvokerHolder): Boolean

  external fun nativeCleanupRustCrate(runtimePointer: Long): Boolean

  override fun installRustCrate(): Boolean {
    val jsContext = reactApplicationContext.javaScriptContextHolder!!
    val jsCallInvokerHolder = reactApplicationContext.jsCallInvokerHolder!!
    return nativeInstallRustCrate(jsContext.get(), jsCallInvokerHolder)
  }

  override fun cleanupRustCrate(): Boolean {
    // Throws NullPointerException through !! if the runtime is gone, so cleanup must run while the
    // context is still attached.
    val jsContext = reactApplicationContext.javaScriptContextHolder!!
    return nativeCleanupRustCrate(jsContext.get())
  }

  companion object {
    const val NAME = "ProverNative"

    /**
     * Loaded during class initialization, which happens before either external function can be
     * invoked.
     */
    init {
      System.loadLibrary("anon-prover-native")
    }
  }
}
