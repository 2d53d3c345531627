// Stand-in for React Native's com.facebook.react.defaults.DefaultNewArchitectureEntryPoint: the
// release level and the Fabric switch, on once React Native is loaded.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  @JvmStatic var releaseLevel: ReleaseLevel = ReleaseLevel.STABLE

  @JvmStatic var fabricEnabled: Boolean = false
    private set

  @JvmStatic
  fun load() {
    // Only turns fabricEnabled on; React Native's load also loads the app's native libraries and
    // sets its other new-architecture flags.
    fabricEnabled = true
  }
}
