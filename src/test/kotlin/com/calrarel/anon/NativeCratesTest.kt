/*
 * Fetches each Rust-crate TurboModule from the running React context by its registered name. It
 * checks that installing its crate and then cleaning it up both report success.
 */
package com.calrarel.anon

import com.bratera.BrateRaModule
import com.ixvobex.ProverNativeModule
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeCratesTest {
  @Test
  fun brateRaInstallsAndCleansUpItsCrate() {
    AppHarness.launch()
    val module = AppHarness.reactContext.getNativeModule("BrateRa") as BrateRaModule
    assertTrue(module.installRustCrate())
    assertTrue(module.cleanupRustCrate())
    // Looking up an unregistered name returns null rather than throwing.
    assertNull(AppHarness.reactContext.getNativeModule("NoSuchModule"))
  }

  @Test
  fun proverNativeInstallsAndCleansUpItsCrate() {
    AppHarness.launch()
    val module = AppHarness.reactContext.getNativeModule("ProverNative") as ProverNativeModule
    assertTrue(module.installRustCrate())
    assertTrue(module.cleanupRustCrate())
  }
}
