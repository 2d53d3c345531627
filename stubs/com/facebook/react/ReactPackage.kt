// Stand-in for React Native's com.facebook.react.ReactPackage.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactPackage {
  /** The modules made when the React instance starts. */
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  /** The module of this name, made on first use; null for a name this package does not know. */
  fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? = null
}
