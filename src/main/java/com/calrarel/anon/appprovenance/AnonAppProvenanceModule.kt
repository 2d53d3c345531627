/*
 * Exposes a native module that obtains Google Play Integrity tokens and passes hardware key calls
 * to a shared attestation helper. Callers must run prepare with a Cloud project number before
 * requestToken. prepareProvider builds at most one provider per session and keeps it, or the
 * pending task, under lock, and requestToken reads that cached provider. Each failure settles the
 * promise through reject, which adds the ERR_APP_PROVENANCE_ prefix, and rejectProvider maps Play
 * Integrity error codes onto the same suffixes. OnDestroy closes the helper and clears cached
 * state, so any later prepare fails.
 */
package com.calrarel.anon.appprovenance

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.StandardIntegrityException
import com.google.android.play.core.integrity.StandardIntegrityManager
import com.google.android.play.core.integrity.model.StandardIntegrityErrorCode
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AnonAppProvenanceModule : Module() {
  /**
   * Guards destroyed, projectNumber, preparation and tokenProvider, which are read and written
   * both by module functions and by Task listeners.
   */
  private val lock = Any()
  /**
   * The manager is built lazily on the first prepareProvider call; reading context throws
   * ReactContextLost once the React context is gone.
   */
  private val manager: StandardIntegrityManager by lazy { IntegrityManagerFactory.createStandard(context) }
  private val hardwareAttestation = AndroidHardwareAttestation()
  private var destroyed = false
  /**
   * Set by the first prepareProvider call and pinned for the session; it is cleared only when
   * preparation fails before any provider was stored.
   */
  private var projectNumber: Long? = null
  /**
   * The pending prepare task. Concurrent prepare calls share it until it succeeds, fails or is
   * canceled.
   */
  private var preparation: Task<StandardIntegrityManager.StandardIntegrityTokenProvider>? = null
  private var tokenProvider: StandardIntegrityManager.StandardIntegrityTokenProvider? = null

  private val context: Context
    get() = appContext.reactContext?.applicationContext ?: throw Exceptions.ReactContextLost()

  override fun definition() = ModuleDefinition {
    Name("AnonAppProvenance")

    Function("getCapabilities") { capabilities() }

    AsyncFunction("prepare") { projectNumberText: String, promise: Promise ->
      val number = parseProjectNumber(projectNumberText)
      if (number == null) {
        reject(promise, "CONFIG", "A valid public Google Cloud project number is required.")
        return@AsyncFunction
      }

      val capabilities = capabilities()
      // supported is false when the Play Store or Play services package is missing or disabled;
      // the SDK-level hardware flags play no part here.
      if (capabilities["supported"] != true) {
        reject(promise, "UNSUPPORTED", "Google Play Integrity is unavailable on this device.")
        return@AsyncFunction
      }

      // prepareProvider can also throw synchronously: IllegalStateException after destroy, or
      // IllegalArgumentException from require when the project number changed, which
      // rejectProvider maps to CONFIG.
      try {
        prepareProvider(number)
          .addOnSuccessListener { promise.resolve(null) }
          .addOnFailureListener { error -> rejectProvider(promise, error) }
          .addOnCanceledListener { reject(promise, "RETRYABLE", "Play Integrity preparation was canceled.") }
      } catch (error: Throwable) {
        rejectProvider(promise, error)
      }
    }

    AsyncFunction("requestToken") { requestHash: String, promise: Promise ->
      if (!validDigest(requestHash)) {
        reject(
          promise,
          "INVALID_INPUT",
          "Expected a canonical base64url SHA-256 digest."
        )
        return@AsyncFunction
      }

      // Takes a snapshot under lock; the request then uses this provider even if OnDestroy clears
      // the field meanwhile.
      val provider = synchronized(lock) { tokenProvider }
      if (provider == null) {
        reject(
          promise,
          "NOT_PREPARED",
          "Play Integrity has not been prepared."
        )
        return@AsyncFunction
      }
      request(provider, requestHash, promise)
    }

    // Each hardware function resolves from its success callback and rejects through
    // hardwareFailure.
    AsyncFunction("prepareHardwareKey") { keyId: String, keyChallenge: String, promise: Promise ->
      hardwareAttestation.prepare(
        keyId,
        keyChallenge,
        { promise.resolve(null) },
        hardwareFailure(promise)
      )
    }

    AsyncFunction("attestHardwareKey") { keyId: String, keyChallenge: String, clientDataHash: String, promise: Promise ->
      hardwareAttestation.attest(
        keyId,
        keyChallenge,
        clientDataHash,
        { evidence -> promise.resolve(evidence.asMap()) },
        hardwareFailure(promise)
      )
    }

    AsyncFunction("signWithHardwareKey") { keyId: String, payload: String, promise: Promise ->
      hardwareAttestation.sign(
        keyId,
        payload,
        { signature -> promise.resolve(signature) },
        hardwareFailure(promise)
      )
    }

    AsyncFunction("forgetHardwareKey") { keyId: String, promise: Promise ->
      hardwareAttestation.forget(
        keyId,
        { promise.resolve(null) },
        hardwareFailure(promise)
      )
    }

    // Setting destroyed makes later prepareProvider calls throw and stops a late success listener
    // from storing a provider.
    OnDestroy {
      hardwareAttestation.close()
      synchronized(lock) {
        destroyed = true
        preparation = null
        tokenProvider = null
      }
    }
  }

  /**
   * The failure reason's enum name becomes the code suffix; for example, a reason named X rejects
   * with ERR_APP_PROVENANCE_X. The message is always the same generic text.
   */
  private fun hardwareFailure(promise: Promise): (HardwareAttestationFailure) -> Unit = { failure ->
    reject(
      promise,
      failure.reason.name,
      "Hardware app verification could not complete."
    )
  }

  private fun packageInstalled(packageName: String): Boolean {
    return try {
      // A package counts only if it exists and is enabled; a missing package or a
      // SecurityException both give false.
      context.packageManager.getPackageInfo(packageName, 0).applicationInfo?.enabled == true
    } catch (_: PackageManager.NameNotFoundException) {
      false
    } catch (_: SecurityException) {
      false
    }
  }

  private fun parseProjectNumber(value: String): Long? {
    // The pattern rejects signs, leading zeros and more than 19 digits. A 19-digit value above
    // Long.MAX_VALUE, such as 9999999999999999999, passes the pattern but toLongOrNull returns
    // null.
    if (!value.matches(Regex("^[1-9][0-9]{0,18}$"))) return null
    return value.toLongOrNull()?.takeIf { it > 0 }
  }

  private fun prepareProvider(number: Long): Task<StandardIntegrityManager.StandardIntegrityTokenProvider> {
    synchronized(lock) {
      if (destroyed) throw IllegalStateException("App provenance module was destroyed.")
      // A second prepare with a different number throws IllegalArgumentException instead of
      // replacing the pinned project.
      projectNumber?.let { existing ->
        require(existing == number) { "The Play Integrity project changed during this app session." }
      }
      // The finished provider is checked before the pending task, so repeated prepare calls never
      // start a second preparation.
      tokenProvider?.let { return Tasks.forResult(it) }
      preparation?.let { return it }

      // The number is recorded before the task starts so that the success listener can confirm the
      // session still targets it.
      projectNumber = number
      val request = StandardIntegrityManager.PrepareIntegrityTokenRequest.builder().setCloudProjectNumber(number).build()
      val task = manager.prepareIntegrityToken(request)
      preparation = task
      task
        .addOnSuccessListener { provider ->
          synchronized(lock) {
            // The provider is stored only if the module is still alive and projectNumber was not
            // reset by a failed preparation in the meantime.
            if (!destroyed && projectNumber == number) {
              tokenProvider = provider
              preparation = null
            }
          }
        }
        .addOnFailureListener { clearFailedPreparation(task) }
        .addOnCanceledListener { clearFailedPreparation(task) }
      return task
    }
  }

  private fun clearFailedPreparation(task: Task<StandardIntegrityManager.StandardIntegrityTokenProvider>) {
    synchronized(lock) {
      // The identity check lets only the task that is still pending clear state; a stale task's
      // late failure changes nothing.
      if (destroyed || preparation !== task) return
      preparation = null
      // If a provider already exists, projectNumber stays pinned; otherwise a new number is
      // accepted on the next prepare.
      if (tokenProvider == null) projectNumber = null
    }
  }

  private fun request(
    provider: StandardIntegrityManager.StandardIntegrityTokenProvider,
    requestHash: String,
    promise: Promise
  ) {
    try {
      val request = StandardIntegrityManager.StandardIntegrityTokenRequest.builder().setRequestHash(requestHash).build()
      provider.request(request)
        .addOnSuccessListener { response ->
          val token: String? = response.token()
          // A null or empty token is treated as a provider fault and rejected as PROVIDER.
          if (!token.isNullOrEmpty()) {
            promise.resolve(token)
          } else {
            reject(promise, "PROVIDER", "Play Integrity did not return a token.")
          }
        }
        .addOnFailureListener { error ->
          val code = (error as? StandardIntegrityException)?.errorCode
          if (code == StandardIntegrityErrorCode.INTEGRITY_TOKEN_PROVIDER_INVALID) {
            // The provider is no longer valid; drop it so the next prepare creates a new one.
            synchronized(lock) {
              // Compared by identity, so a newer provider stored by a later prepare is not
              // discarded.
              if (tokenProvider === provider) tokenProvider = null
            }
            reject(promise, "PROVIDER_EXPIRED", "Play Integrity must be prepared again before retrying.")
          } else {
            rejectProvider(promise, error)
          }
        }
        .addOnCanceledListener { reject(promise, "RETRYABLE", "Play Integrity token request was canceled.") }
    } catch (error: Throwable) {
      rejectProvider(promise, error)
    }
  }

  /**
   * Example: a StandardIntegrityException with NETWORK_ERROR rejects as
   * ERR_APP_PROVENANCE_RETRYABLE, with its numeric code in the message. A plain
   * IllegalArgumentException without a Play code becomes CONFIG, and any other error becomes
   * PROVIDER.
   */
  internal fun rejectProvider(promise: Promise, error: Throwable) {
    val code = (error as? StandardIntegrityException)?.errorCode
    // Maps Play Integrity error codes to the module's error suffixes.
    val reason = when (code) {
      StandardIntegrityErrorCode.CLOUD_PROJECT_NUMBER_IS_INVALID -> "CONFIG"
      StandardIntegrityErrorCode.PLAY_STORE_NOT_FOUND,
      StandardIntegrityErrorCode.PLAY_SERVICES_NOT_FOUND,
      StandardIntegrityErrorCode.PLAY_STORE_VERSION_OUTDATED,
      StandardIntegrityErrorCode.PLAY_SERVICES_VERSION_OUTDATED,
      StandardIntegrityErrorCode.API_NOT_AVAILABLE -> "UNSUPPORTED"
      StandardIntegrityErrorCode.NETWORK_ERROR,
      StandardIntegrityErrorCode.GOOGLE_SERVER_UNAVAILABLE,
      StandardIntegrityErrorCode.CLIENT_TRANSIENT_ERROR,
      StandardIntegrityErrorCode.CANNOT_BIND_TO_SERVICE,
      StandardIntegrityErrorCode.TOO_MANY_REQUESTS,
      StandardIntegrityErrorCode.INTERNAL_ERROR -> "RETRYABLE"
      StandardIntegrityErrorCode.INTEGRITY_TOKEN_PROVIDER_INVALID -> "PROVIDER_EXPIRED"
      StandardIntegrityErrorCode.REQUEST_HASH_TOO_LONG -> "INVALID_INPUT"
      else -> if (error is IllegalArgumentException) "CONFIG" else "PROVIDER"
    }
    reject(
      promise,
      reason,
      code?.let { "Play Integrity failed (provider code $it)." } ?: "Play Integrity failed."
    )
  }

  internal fun reject(promise: Promise, suffix: String, message: String) {
    // The cause is passed as null, so the underlying Throwable never reaches JavaScript.
    promise.reject("ERR_APP_PROVENANCE_$suffix", message, null)
  }

  private fun capabilities(): Map<String, Any> {
    // API level 26 gates only the two hardware flags, not Play Integrity support.
    val sdkReady = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    val unavailableReason = when {
      // The Play Store is checked first, so when both packages are missing the reason is
      // play-store-unavailable.
      !packageInstalled("com.android.vending") -> "play-store-unavailable"
      !packageInstalled("com.google.android.gms") -> "play-services-unavailable"
      else -> null
    }
    return buildMap {
      put("provider", "google-play-integrity")
      put("supported", unavailableReason == null)
      put("androidHardwareAttestation", sdkReady)
      put("androidHardwareKey", sdkReady)
      // The reason key is present only when supported is false.
      unavailableReason?.let { put("reason", it) }
    }
  }

  /**
   * 43 base64url characters carry 258 bits, enough for a 32-byte SHA-256 digest plus 2 spare bits.
   * Re-encoding must reproduce the input exactly, which rejects non-canonical endings: a string
   * ending in B decodes to the same bytes as one ending in A, but re-encodes with A and fails.
   */
  private fun validDigest(value: String): Boolean =
    value.matches(Regex("^[A-Za-z0-9_-]{43}$")) &&
      try {
        val bytes = Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        bytes.size == 32 && Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) == value
      } catch (_: IllegalArgumentException) {
        false
      }
}
