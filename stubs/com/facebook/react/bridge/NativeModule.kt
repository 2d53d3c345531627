// Stand-in for React Native's com.facebook.react.bridge.NativeModule.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun invalidate() = Unit
}
