/*
 * Checks that getInstallSource reports the installer package and the SHA-256 of each signing
 * certificate. It also checks that the Play update calls fail or return false without the Play
 * Store, both with and without a live activity.
 */
package com.calrarel.anon.appupdate

import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.calrarel.anon.AppHarness
import com.calrarel.anon.AppHarness.await
import expo.modules.kotlin.exception.CodedException
import java.security.MessageDigest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnonAppUpdateModuleTest {
  private val update get() = AppHarness.module("AnonAppUpdate")

  @Test
  fun installSourceNamesTheInstallerAndCertificateDigests() {
    val app = AppHarness.app
    AppHarness.launch()
    // No install source is recorded yet, so installer comes back null.
    assertEquals(null, (update.call("getInstallSource") as Map<*, *>)["installer"])
    val certificate = Signature(ByteArray(64) { it.toByte() })
    val signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(certificate)) }
    // Signing info and install source are changed after launch, so getInstallSource must read the
    // package manager on each call rather than once at startup.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signingInfo
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
    // The expected digest is SHA-256 over the certificate bytes, written as two lowercase hex
    // digits per byte.
    val sha256 = MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray()).joinToString("") { "%02x".format(it) }
    assertEquals(
      mapOf("installer" to "com.android.vending", "signingCertificateSha256s" to listOf(sha256)),
      update.call("getInstallSource"),
    )
  }

  @Test
  fun playUpdateFailsWithoutThePlayStore() {
    val activity = AppHarness.launch()
    val error = runCatching { await(update.call("checkPlayUpdate")) }.exceptionOrNull() as CodedException
    assertEquals("ERR_PLAY_UPDATE_CHECK", error.code)
    assertTrue(error.message!!, error.message!!.contains("-9"))
    assertEquals(false, await(update.call("startPlayUpdate")))
    activity.pause().stop().destroy()
    // After the activity is destroyed, startPlayUpdate still resolves false rather than rejecting.
    assertEquals(false, await(update.call("startPlayUpdate")))
  }
}
