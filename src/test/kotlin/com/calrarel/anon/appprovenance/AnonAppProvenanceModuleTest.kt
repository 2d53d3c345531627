/*
 * Exercises AnonAppProvenance through its JS-facing calls and through its attestation classes
 * directly. The Play Integrity path runs on a device without the Play Store. The hardware-key path
 * runs against a test AndroidKeyStore provider, with real signature checks. Error mapping, key
 * retry and DER conversion use fakes and fixed bytes.
 */
package com.calrarel.anon.appprovenance

import androidkeystore.AndroidKeyStoreProvider
import com.calrarel.anon.AppHarness
import com.calrarel.anon.AppHarness.await
import com.google.android.play.core.integrity.StandardIntegrityException
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.security.KeyStore
import java.security.NoSuchAlgorithmException
import java.security.Security
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnonAppProvenanceModuleTest {
  /**
   * A getter, because each launch brings up a new React host and with it a new module holder.
   */
  private val provenance get() = AppHarness.module("AnonAppProvenance")
  /**
   * 0x followed by 40 hex digits; a short value such as 0x12 is rejected by prepareHardwareKey.
   */
  private val scope = "0x" + "ab12".repeat(10)
  /**
   * URL-safe base64 without padding, which is the form the module requires: a trailing = is
   * rejected.
   */
  private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
  private val challenge = b64(ByteArray(32) { it.toByte() })
  private val hash = b64(ByteArray(32) { (it * 7).toByte() })

  /**
   * A promise that resolves leaves no exception, and casting that null fails, so a missing
   * rejection fails the test.
   */
  private fun rejection(promise: Any?) = (runCatching { await(promise) }.exceptionOrNull() as CodedException).code

  @Test
  fun playIntegrityReportsAPlayLessDevice() {
    AppHarness.launch()
    assertEquals(
      mapOf(
        "provider" to "google-play-integrity", "supported" to false, "reason" to "play-store-unavailable",
        "androidHardwareAttestation" to true, "androidHardwareKey" to true,
      ),
      provenance.call("getCapabilities"),
    )
    // A digit-only value without a leading zero passes the config check and then fails on the
    // missing Play Store. A leading zero or letters fail earlier, as CONFIG.
    assertEquals("ERR_APP_PROVENANCE_UNSUPPORTED", rejection(provenance.call("prepare", "1234567890")))
    assertEquals("ERR_APP_PROVENANCE_CONFIG", rejection(provenance.call("prepare", "0123")))
    assertEquals("ERR_APP_PROVENANCE_CONFIG", rejection(provenance.call("prepare", "abc")))
    // 32 bytes encode to 43 characters, and the last one holds 4 data bits and 2 bits that must be
    // zero. Swapping it for B sets one of those bits, giving a non-canonical encoding. This input
    // check runs before the prepared check.
    assertEquals("ERR_APP_PROVENANCE_INVALID_INPUT", rejection(provenance.call("requestToken", hash.dropLast(1) + "B")))
    assertEquals("ERR_APP_PROVENANCE_NOT_PREPARED", rejection(provenance.call("requestToken", hash)))
  }

  @Test
  fun hardwareKeyIsPreparedAttestedUsedAndForgotten() {
    // Registering a provider is process-wide, so it is added only when an earlier test has not
    // already done so.
    if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) Security.addProvider(AndroidKeyStoreProvider())
    AppHarness.launch()
    assertNull(await(provenance.call("prepareHardwareKey", scope, challenge)))
    val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    assertTrue(keys.containsAlias(hardwareKeyAlias(scope)))

    @Suppress("UNCHECKED_CAST")
    val evidence = await(provenance.call("attestHardwareKey", scope, challenge, hash)) as Map<String, Any?>
    val chain = (evidence["certificateChain"] as List<String>).map {
      CertificateFactory.getInstance("X.509").generateCertificate(Base64.getUrlDecoder().decode(it).inputStream()) as X509Certificate
    }
    assertEquals(2, chain.size)
    chain[0].verify(chain[1].publicKey)
    val attested = Signature.getInstance("SHA256withECDSA").apply { initVerify(chain[0]) }
    // The attestation signature covers the ASCII prefix, a NUL byte and the raw hash bytes, in
    // DER-encoded ECDSA form.
    attested.update("anon-android-hardware-attestation-v1\u0000".toByteArray() + Base64.getUrlDecoder().decode(hash))
    assertTrue(attested.verify(Base64.getUrlDecoder().decode(evidence["signature"] as String)))

    val message = b64("pay 0.25".toByteArray())
    val signature = await(provenance.call("signWithHardwareKey", scope, message)) as String
    // Plain signatures come back as 0x and 128 hex digits: 32 bytes of r followed by 32 of s. That
    // is why the P1363 verifier is used below.
    assertTrue(signature.matches(Regex("^0x[0-9a-f]{128}$")))
    val signed = Signature.getInstance("SHA256withECDSAinP1363Format").apply { initVerify(chain[0]) }
    signed.update("pay 0.25".toByteArray())
    assertTrue(signed.verify(signature.drop(2).chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
    val attestationMessage = b64("anon-android-hardware-attestation-v1\u0000".toByteArray() + Base64.getUrlDecoder().decode(hash))
    // A message equal to the attestation payload is refused, so the attestation signature for a
    // hash cannot be obtained through sign.
    assertEquals("ERR_APP_PROVENANCE_INVALID_INPUT", rejection(provenance.call("signWithHardwareKey", scope, attestationMessage)))

    assertNull(await(provenance.call("forgetHardwareKey", scope)))
    assertFalse(keys.containsAlias(hardwareKeyAlias(scope)))
    // After forget, sign resolves with null rather than rejecting.
    assertNull(await(provenance.call("signWithHardwareKey", scope, message)))
    assertEquals("ERR_APP_PROVENANCE_INVALID_INPUT", rejection(provenance.call("prepareHardwareKey", "0x12", challenge)))
    assertEquals("ERR_APP_PROVENANCE_INVALID_INPUT", rejection(provenance.call("prepareHardwareKey", scope, "$challenge=")))
  }

  @Test
  fun rejectProviderMapsPlayIntegrityCodes() {
    AppHarness.launch()
    val module = provenance.module as AnonAppProvenanceModule
    fun code(error: Throwable): String? {
      val result = CompletableFuture<String>()
      // rejectProvider must call reject before it returns, because getNow reads the result at once
      // and would otherwise give null.
      module.rejectProvider(object : Promise {
        override fun resolve(value: Any?) = Unit
        override fun reject(code: String, message: String?, cause: Throwable?) { result.complete(code) }
      }, error)
      return result.getNow(null)?.removePrefix("ERR_APP_PROVENANCE_")
    }
    // StandardIntegrityException has no accessible constructor, so the test builds one by
    // reflection with a null cause.
    fun integrity(code: Int) = StandardIntegrityException::class.java
      .getDeclaredConstructor(Int::class.java, Throwable::class.java).apply { isAccessible = true }.newInstance(code, null)
    // Codes are compared without their ERR_APP_PROVENANCE_ prefix. An unmapped integrity code and
    // IllegalStateException both fall to PROVIDER, while IllegalArgumentException maps to CONFIG.
    assertEquals(
      listOf("CONFIG", "UNSUPPORTED", "RETRYABLE", "PROVIDER_EXPIRED", "INVALID_INPUT", "PROVIDER", "CONFIG", "PROVIDER"),
      listOf(integrity(-16), integrity(-2), integrity(-9), integrity(-19), integrity(-17), integrity(-99), IllegalArgumentException(), IllegalStateException()).map(::code),
    )
  }

  /** A key store whose chain is unusable for the first [badChains] reads. */
  private class FakeKeyStore(var badChains: Int = 0, val failure: Throwable? = null) : HardwareAttestationKeyStore {
    val keys = mutableSetOf<String>()
    var generated = 0
    override fun contains(alias: String) = alias in keys
    override fun generate(alias: String, challenge: ByteArray) {
      failure?.let { throw it }
      keys += alias
      generated++
    }
    /**
     * The count goes down on every read. With badChains 1, the first read gives a one-certificate
     * chain, which attestation treats as unusable, and every later read gives two certificates.
     */
    override fun certificateChain(alias: String) =
      if (badChains-- > 0) listOf(byteArrayOf(1)) else listOf(byteArrayOf(1), byteArrayOf(2))
    override fun sign(alias: String, message: ByteArray) = ByteArray(70)
    override fun delete(alias: String) {
      keys -= alias
    }
  }

  /**
   * Turns the success and failure callbacks into one future holding either the value or the
   * failure's reason. A run that calls neither fails after 5 s.
   */
  private fun outcome(run: ((Any?) -> Unit, (HardwareAttestationFailure) -> Unit) -> Unit): Any? {
    val result = CompletableFuture<Any?>()
    run({ result.complete(it) }, { result.complete(it.reason) })
    return result.get(5, TimeUnit.SECONDS)
  }

  @Test
  fun attestationRulesRetryUnusableKeysAndMapFailures() {
    val existing = FakeKeyStore(badChains = 1).apply { keys += hardwareKeyAlias(scope)!! }
    val retried = AndroidHardwareAttestation(existing)
    // The existing key's first chain is unusable, so attest generates a new key exactly once and
    // succeeds on the next read.
    assertTrue(outcome { ok, fail -> retried.attest(scope, challenge, hash, ok, fail) } is HardwareAttestationEvidence)
    assertEquals(1, existing.generated)
    val fresh = FakeKeyStore(badChains = 1)
    // Starting with no key, an unusable chain is not retried, unlike the existing key above, and
    // ends as UNSUPPORTED.
    assertEquals(HardwareAttestationError.UNSUPPORTED, outcome { ok, fail -> AndroidHardwareAttestation(fresh).attest(scope, challenge, hash, ok, fail) })
    assertEquals(HardwareAttestationError.UNSUPPORTED, outcome { ok, fail -> AndroidHardwareAttestation(FakeKeyStore(failure = NoSuchAlgorithmException())).prepare(scope, challenge, { ok(null) }, fail) })
    assertEquals(HardwareAttestationError.PROVIDER, outcome { ok, fail -> AndroidHardwareAttestation(FakeKeyStore(failure = RuntimeException())).prepare(scope, challenge, { ok(null) }, fail) })
    assertEquals(HardwareAttestationError.INVALID_INPUT, outcome { ok, fail -> retried.attest(scope, challenge, hash.dropLast(1) + "B", ok, fail) })
    retried.close()
    // After close, sign and forget fail as RETRYABLE instead of running.
    assertEquals(HardwareAttestationError.RETRYABLE, outcome { ok, fail -> retried.sign(scope, challenge, ok, fail) })
    assertEquals(HardwareAttestationError.RETRYABLE, outcome { ok, fail -> retried.forget(scope, { ok(null) }, fail) })
  }

  @Test
  fun derSignaturesBecomeRawRAndS() {
    val r = byteArrayOf(0) + ByteArray(32) { 0x80.toByte() }
    // The DER input is a SEQUENCE of length 38. It holds INTEGER r of 33 bytes: a 0x00 sign byte,
    // needed because 0x80 has its top bit set, then 32 bytes. It also holds INTEGER s of 1 byte
    // with value 5. 2+33+2+1 gives the 38.
    val der = byteArrayOf(0x30, 38, 0x02, 33) + r + byteArrayOf(0x02, 1, 5)
    // The raw form is r with its sign byte dropped, then s left-padded with 31 zeros: 64 bytes in
    // all.
    assertArrayEquals(ByteArray(32) { 0x80.toByte() } + ByteArray(31) + byteArrayOf(5), ecdsaDerToRaw(der))
    // Each of these fails as PROVIDER: one byte short, one byte too many, a 0x31 tag in place of
    // 0x30, and a sequence with an empty r and a stray byte after s.
    for (bad in listOf(der.copyOf(der.size - 1), der + byteArrayOf(0), byteArrayOf(0x31) + der.drop(1), byteArrayOf(0x30, 6, 0x02, 0, 0x02, 1, 1, 0))) {
      assertEquals(HardwareAttestationError.PROVIDER, (runCatching { ecdsaDerToRaw(bad) }.exceptionOrNull() as HardwareAttestationFailure).reason)
    }
  }
}
