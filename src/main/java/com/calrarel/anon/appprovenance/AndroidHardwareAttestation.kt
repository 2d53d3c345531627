/*
 * Manages one hardware-backed keystore key per scope and produces attestation evidence and raw
 * ECDSA signatures from it. The public attest, prepare, sign and forget methods validate their
 * inputs on the caller's thread, then hand key work to a worker executor, where it runs under a
 * companion-wide lock and reports through the success or failure callback. Aliases come from
 * hashing a 0x-prefixed 40-hex-digit scope, so the scope's letter case does not change its key. A
 * key found unusable while reading its chain or signing is deleted. close sets a flag that turns
 * pending and later work into failures and shuts the worker down.
 */
package com.calrarel.anon.appprovenance

import android.os.Build
import android.security.KeyStoreException
import android.security.keystore.KeyPermanentlyInvalidatedException
import java.nio.charset.StandardCharsets
import java.security.InvalidAlgorithmParameterException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

const val HARDWARE_KEY_ALIAS_PREFIX = "anon.hardware.key.v1."

const val LEGACY_HARDWARE_ALIAS_PREFIX = "anon.provenance.hardware.v1."

/**
 * Returns null unless the scope is "0x" plus exactly 40 hex digits; lowercasing before hashing
 * makes "0xAB…" and "0xab…" give the same alias, the prefix followed by 64 lowercase hex digits of
 * the SHA-256 digest.
 */
fun hardwareKeyAlias(scope: String): String? {
    if (!scope.matches(Regex("^0x[0-9a-fA-F]{40}$"))) return null
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(scope.lowercase(Locale.ROOT).toByteArray(StandardCharsets.UTF_8))
    val hex = digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    return HARDWARE_KEY_ALIAS_PREFIX + hex
}

/**
 * Aliases under the legacy prefix count only if they do not also start with the current prefix.
 */
fun isLegacyHardwareAlias(alias: String): Boolean =
    alias.startsWith(LEGACY_HARDWARE_ALIAS_PREFIX) && !alias.startsWith(HARDWARE_KEY_ALIAS_PREFIX)

// Converts a DER-encoded ECDSA signature into the raw 64-byte r || s form.
fun ecdsaDerToRaw(der: ByteArray): ByteArray {
    // Needs a SEQUENCE tag and a one-byte length equal to the rest of the array, which rejects
    // long-form lengths and trailing bytes; 8 bytes is the smallest sequence holding two one-byte
    // INTEGERs (30 06 02 01 xx 02 01 yy).
    if (der.size < 8 || der[0] != 0x30.toByte() || (der[1].toInt() and 0xff) != der.size - 2) {
        malformedDer()
    }

    var offset = 2
    // Reads one INTEGER, strips leading zero bytes but keeps the last byte, then left-pads to 32
    // bytes; e.g. 02 21 00 plus 32 bytes yields those 32 bytes, while 02 1F plus 31 bytes gains
    // one leading zero.
    fun readInteger(): ByteArray {
        if (offset + 2 > der.size || der[offset] != 0x02.toByte()) malformedDer()
        val length = der[offset + 1].toInt() and 0xff
        offset += 2
        if (length == 0 || offset + length > der.size) malformedDer()
        var start = offset
        while (start < offset + length - 1 && der[start] == 0.toByte()) {
            start += 1
        }
        val value = der.copyOfRange(start, offset + length)
        offset += length
        if (value.size > 32) malformedDer()
        return ByteArray(32 - value.size) + value
    }

    val r = readInteger()
    val s = readInteger()
    // Bytes left after s mean the sequence held more than two integers.
    if (offset != der.size) malformedDer()
    return r + s
}

/**
 * Every DER parse error surfaces as a PROVIDER failure.
 */
private fun malformedDer(): Nothing =
    throw HardwareAttestationFailure(HardwareAttestationError.PROVIDER)

/**
 * By default, work runs on one daemon thread and support requires API 26 or later.
 */
internal class AndroidHardwareAttestation(
  private val keyStore: HardwareAttestationKeyStore = AndroidHardwareAttestationKeyStore(),
  private val worker: ExecutorService =
    Executors.newSingleThreadExecutor {
      Thread(it, "AnonHardwareAttestation").apply { isDaemon = true }
    },
  private val supported: () -> Boolean = { Build.VERSION.SDK_INT >= Build.VERSION_CODES.O },
) {
  private val closed = AtomicBoolean(false)

  // A null from attestWithKey means the key proved unusable and was deleted. If this call had just
  // generated it, the result is UNSUPPORTED; otherwise the key is generated again and tried once
  // more, so there are at most two attempts.
  private fun attestNow(
    alias: String,
    keyChallenge: ByteArray,
    hash: ByteArray,
  ): HardwareAttestationEvidence {
    val created = createKeyIfAbsent(alias, keyChallenge)
    attestWithKey(alias, hash)?.let { return it }
    if (created) throw HardwareAttestationFailure(HardwareAttestationError.UNSUPPORTED)
    createKeyIfAbsent(alias, keyChallenge)
    return attestWithKey(alias, hash) ?: throw HardwareAttestationFailure(HardwareAttestationError.UNSUPPORTED)
  }

  private fun attestWithKey(alias: String, hash: ByteArray): HardwareAttestationEvidence? =
    withKey(alias) {
      val chain = usableChain(alias)
      // Chains with more than 8 certificates, any certificate over 16 KiB, or more than 64 KiB in
      // total are rejected as PROVIDER.
      if (chain.size > MAX_CERTIFICATE_COUNT ||
        chain.any { it.size > MAX_CERTIFICATE_BYTES } ||
        chain.sumOf { it.size } > MAX_CHAIN_BYTES
      ) {
        throw HardwareAttestationFailure(HardwareAttestationError.PROVIDER)
      }
      // The domain prefix, ending in NUL, separates these signatures from signNow's, which sign
      // the message bytes as given; sign refuses messages that begin with the prefix.
      val signature = keyStore.sign(alias, signatureDomain + hash)
      // This is the same DER form that signNow converts; here it is sent base64url-encoded as it
      // is, and sizes outside 8 to 80 bytes count as provider errors.
      if (signature.size !in 8..80) {
        throw HardwareAttestationFailure(HardwareAttestationError.PROVIDER)
      }
      HardwareAttestationEvidence(chain.map(::encode), encode(signature))
    }

  private fun createKeyIfAbsent(
    alias: String,
    keyChallenge: ByteArray,
  ): Boolean {
    // An existing key is left as it is, so the challenge only matters when a key is generated; if
    // generation fails, any partial entry is deleted, delete errors are ignored and the original
    // error is rethrown.
    if (keyStore.contains(alias)) return false
    try {
      keyStore.generate(alias, keyChallenge)
      return true
    } catch (failure: Throwable) {
      runCatching { keyStore.delete(alias) }
      throw failure
    }
  }

  // closed is checked both before and after work, so a result that finishes after close is dropped
  // and replaced by RETRYABLE. Callbacks run on the worker thread, except when the executor
  // refuses the task: failure is then called synchronously on the caller's thread.
  private fun <T> enqueue(
    success: (T) -> Unit,
    failure: (HardwareAttestationFailure) -> Unit,
    work: () -> T,
  ) {
    try {
      worker.execute {
        val result = runCatching {
          if (closed.get()) throw HardwareAttestationFailure(HardwareAttestationError.RETRYABLE)
          // keyLock lives in the companion, so keystore work is serialized across all instances,
          // not only within one worker.
          synchronized(keyLock) { work() }
        }
        if (closed.get()) {
          failure(HardwareAttestationFailure(HardwareAttestationError.RETRYABLE))
          return@execute
        }
        result.fold(success) { error -> failure(failureFor(error)) }
      }
    } catch (_: RejectedExecutionException) {
      failure(HardwareAttestationFailure(HardwareAttestationError.RETRYABLE))
    }
  }

  // Walks at most 8 levels of causes and the first match wins: an existing failure as it is,
  // algorithm, provider or unsupported-operation errors as UNSUPPORTED, transient keystore errors
  // as RETRYABLE. Anything else becomes PROVIDER; e.g. a RuntimeException caused by
  // NoSuchAlgorithmException maps to UNSUPPORTED.
  private fun failureFor(cause: Throwable): HardwareAttestationFailure {
    var current: Throwable? = cause
    repeat(8) {
      val value = current ?: return@repeat
      when {
        value is HardwareAttestationFailure -> return value
        value is InvalidAlgorithmParameterException ||
          value is UnsupportedOperationException ||
          value is NoSuchAlgorithmException ||
          value is NoSuchProviderException ->
          return HardwareAttestationFailure(HardwareAttestationError.UNSUPPORTED)
        value.isTransient() -> return HardwareAttestationFailure(HardwareAttestationError.RETRYABLE)
      }
      current = value.cause
    }
    return HardwareAttestationFailure(HardwareAttestationError.PROVIDER)
  }

  // isTransientFailure is only read on API 33 and later.
  private fun Throwable.isTransient(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      this is KeyStoreException &&
      isTransientFailure

  // True if any of the first 8 causes marks the key invalid, but a transient error at any of those
  // levels returns false, so a retryable fault never leads to deleting the key.
  private fun Throwable.isUnusableKey(): Boolean {
    var current: Throwable? = this
    var invalid = false
    repeat(8) {
      val value = current ?: return@repeat
      if (value.isTransient()) return false
      invalid =
        invalid ||
        value is HardwareKeyUnusable ||
        value is KeyPermanentlyInvalidatedException ||
        value is UnrecoverableKeyException
      current = value.cause
    }
    return invalid
  }

  // Any delete error becomes a STORAGE failure.
  private fun remove(alias: String) {
    runCatching { keyStore.delete(alias) }
      .onFailure { throw HardwareAttestationFailure(HardwareAttestationError.STORAGE) }
  }

  // Returns null when no key exists or the key proved unusable and was deleted; it never creates a
  // key. The chain is checked first, so a key without a usable chain is removed before it signs
  // anything. The result is "0x" plus 128 hex digits, r then s.
  private fun signNow(alias: String, message: ByteArray): String? {
    if (!keyStore.contains(alias)) return null
    return withKey(alias) {
      usableChain(alias)
      val signature = ecdsaDerToRaw(keyStore.sign(alias, message))
      "0x" + signature.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
  }

  // A chain with fewer than two certificates, or with any empty certificate, marks the key as
  // unusable.
  private fun usableChain(alias: String): List<ByteArray> =
    keyStore.certificateChain(alias).takeIf { chain ->
      chain.size >= 2 && chain.all { it.isNotEmpty() }
    } ?: throw HardwareKeyUnusable()

  // Only unusable-key failures are handled here: the key is deleted and null is returned. All
  // other errors reach enqueue, which maps them.
  private inline fun <T> withKey(alias: String, use: () -> T): T? =
    try {
      use()
    } catch (failure: Throwable) {
      if (!failure.isUnusableKey()) throw failure
      remove(alias)
      null
    }

  // The key challenge and the client data hash must each be unpadded base64url for exactly 32
  // bytes.
  fun attest(
    scope: String,
    keyChallenge: String,
    clientDataHash: String,
    success: (HardwareAttestationEvidence) -> Unit,
    failure: (HardwareAttestationFailure) -> Unit,
  ) {
    if (closed.get() || !supported()) {
      return failure(HardwareAttestationFailure(HardwareAttestationError.UNSUPPORTED))
    }
    val alias = hardwareKeyAlias(scope)
    val challenge = decodeDigest(keyChallenge)
    val hash = decodeDigest(clientDataHash)
    if (alias == null || challenge == null || hash == null) {
      return failure(HardwareAttestationFailure(HardwareAttestationError.INVALID_INPUT))
    }
    enqueue(success, failure) { attestNow(alias, challenge, hash) }
  }

  // Queued tasks still run after shutdown, but each sees closed and reports RETRYABLE.
  fun close() {
    closed.set(true)
    worker.shutdown()
  }

  fun forget(
    scope: String,
    success: () -> Unit,
    failure: (HardwareAttestationFailure) -> Unit,
  ) {
    if (closed.get()) {
      return failure(HardwareAttestationFailure(HardwareAttestationError.RETRYABLE))
    }
    val alias = hardwareKeyAlias(scope)
    if (alias == null) {
      return failure(HardwareAttestationFailure(HardwareAttestationError.INVALID_INPUT))
    }
    enqueue({ success() }, failure) { remove(alias) }
  }

  fun prepare(
    scope: String,
    keyChallenge: String,
    success: () -> Unit,
    failure: (HardwareAttestationFailure) -> Unit,
  ) {
    if (closed.get() || !supported()) {
      return failure(HardwareAttestationFailure(HardwareAttestationError.UNSUPPORTED))
    }
    val alias = hardwareKeyAlias(scope)
    val challenge = decodeDigest(keyChallenge)
    if (alias == null || challenge == null) {
      return failure(HardwareAttestationFailure(HardwareAttestationError.INVALID_INPUT))
    }
    // An existing key keeps the challenge it was generated with.
    enqueue({ success() }, failure) { createKeyIfAbsent(alias, challenge) }
  }

  fun sign(
    scope: String,
    message: String,
    success: (String?) -> Unit,
    failure: (HardwareAttestationFailure) -> Unit,
  ) {
    // After close, forget and sign report RETRYABLE, whereas attest and prepare report
    // UNSUPPORTED.
    if (closed.get()) {
      return failure(HardwareAttestationFailure(HardwareAttestationError.RETRYABLE))
    }
    // On unsupported devices, sign succeeds with null, unlike attest and prepare.
    if (!supported()) return success(null)
    val alias = hardwareKeyAlias(scope)
    // The message must decode to between 1 and 8192 bytes.
    val value = decodeCanonical(message, 1, MAX_MESSAGE_BYTES)
    if (alias == null || value == null || value.take(signatureDomain.size) == signatureDomain.asList()) {
      return failure(HardwareAttestationFailure(HardwareAttestationError.INVALID_INPUT))
    }
    enqueue(success, failure) { signNow(alias, value) }
  }

  companion object {
    private const val MAX_CERTIFICATE_COUNT = 8
    private const val MAX_CERTIFICATE_BYTES = 16 * 1024
    private const val MAX_CHAIN_BYTES = 64 * 1024
    private const val MAX_MESSAGE_BYTES = 8192
    private val signatureDomain = "anon-android-hardware-attestation-v1\u0000".toByteArray(StandardCharsets.UTF_8)
    private val keyLock = Any()

    private fun decodeDigest(value: String): ByteArray? = decodeCanonical(value, 32, 32)

    private fun decodeCanonical(
      value: String,
      minimumBytes: Int,
      maximumBytes: Int,
    ): ByteArray? =
      try {
        // Caps the length at the unpadded base64 size of maximumBytes, e.g. 32 bytes gives (128 +
        // 2) / 3 = 43 characters. The regex rejects padding. Re-encoding and comparing rejects
        // strings with unused trailing bits set, so each byte string has exactly one accepted
        // spelling. Decoder errors yield null.
        if (value.isNotEmpty() &&
          value.length <= ((maximumBytes * 4 + 2) / 3) &&
          value.matches(Regex("^[A-Za-z0-9_-]+$"))
        ) {
          Base64.getUrlDecoder().decode(value).takeIf {
            it.size in minimumBytes..maximumBytes && encode(it) == value
          }
        } else null
      } catch (_: IllegalArgumentException) {
        null
      }

    /**
     * URL-safe alphabet without padding, the only form decodeCanonical accepts.
     */
    private fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
  }
}
