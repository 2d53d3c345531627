/*
 * Checks that a launch brings up the React host with the expected main component, release level,
 * Fabric, package order and Expo modules, and that the back press acts differently by Android
 * version.
 */
package com.calrarel.anon

import android.os.Build
import com.bratera.BrateRaPackage
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.ixvobex.ProverNativePackage
import expo.modules.ExpoModulesPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun appStartsWithReactHostAndExpoModules() {
    val activity = AppHarness.launch().get()
    assertEquals("main", activity.reactActivityDelegate.mainComponentName)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)
    // Two reads of reactHost must return one instance, so the host is built once and reused.
    assertSame(AppHarness.app.reactHost, AppHarness.app.reactHost)
    assertEquals(
      listOf(ExpoModulesPackage::class.java, BrateRaPackage::class.java, ProverNativePackage::class.java),
      AppHarness.app.reactNativeHost.packages.map { it.javaClass },
    )
    // The Expo runtime must track the launched activity as its current one.
    assertSame(activity, AppHarness.expo.currentActivity)
    assertEquals(
      setOf("AnonAppUpdate", "AnonBackgroundRuntime", "AnonNotifications", "AnonAppProvenance", "AnonWindowLayout"),
      AppHarness.expo.moduleNames,
    )
  }

  @Test
  fun backMovesTaskToBackOnAndroid11AndFinishesLater() {
    val activity = AppHarness.launch().get()
    activity.onBackPressedDispatcher.onBackPressed()
    assertTrue(activity.isFinishing)

    // A fresh launch is needed because the first activity is already finishing.
    val older = AppHarness.launch().get()
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      older.onBackPressedDispatcher.onBackPressed()
    } finally {
      // The finally restores SDK 35 even if the back press throws, so later tests in this sandbox
      // do not run as Android 11.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
    // On Android 11 the press moves the task to the back and leaves the activity alive.
    assertFalse(older.isFinishing)
    assertTrue(shadowOf(older).isTaskMovedToBack)
  }
}
