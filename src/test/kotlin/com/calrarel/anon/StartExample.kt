/*
 * Launches the app once and prints the activity class, main component, release level, React
 * package classes and Expo module names. It asserts nothing beyond the launch succeeding.
 */
package com.calrarel.anon

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the app on Robolectric's device and prints what came up (see README). */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val activity = AppHarness.launch().get()
    println("Started activity: ${activity.componentName.className}")
    println("Main component: ${activity.reactActivityDelegate.mainComponentName}")
    println("Release level: ${DefaultNewArchitectureEntryPoint.releaseLevel}")
    println("React packages: ${AppHarness.app.reactNativeHost.packages.map { it.javaClass.name }}")
    println("Expo modules: ${AppHarness.expo.moduleNames}")
  }
}
