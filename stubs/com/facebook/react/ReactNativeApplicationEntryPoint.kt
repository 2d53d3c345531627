// Stand-in for React Native's com.facebook.react.ReactNativeApplicationEntryPoint: loads React
// Native for the app (here: turns on the new architecture; there is no native code to load).
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  @JvmStatic
  fun loadReactNative(context: Context) {
    DefaultNewArchitectureEntryPoint.load()
  }
}
