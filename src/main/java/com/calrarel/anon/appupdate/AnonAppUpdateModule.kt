/*
 * Exposes an Expo native module that reports how the app was installed and drives Google Play
 * in-app updates. getInstallSource reads the installer and signing certificate digests
 * synchronously from the package manager, choosing APIs by Android version. checkPlayUpdate and
 * startPlayUpdate both query the lazily created update manager: the first returns the describe
 * map, the second launches an immediate update flow only when one is available and allowed. Lookup
 * failures become null, an empty list, false or a rejected promise.
 */
package com.calrarel.anon.appupdate

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.MessageDigest

class AnonAppUpdateModule : Module() {

    /**
     * Built on first use, reading the context getter at that moment; if the React context is
     * missing then, the initializer throws and is attempted again on the next access.
     */
    internal val updateManager: AppUpdateManager by lazy {
        AppUpdateManagerFactory.create(context)
    }

    /**
     * Availability is passed as the raw UpdateAvailability integer; the two flags tell the caller
     * which update flows Play currently permits.
     */
    internal fun describe(info: AppUpdateInfo): Map<String, Any?> = mapOf(
        "availability" to info.updateAvailability(),
        "availableVersionCode" to info.availableVersionCode(),
        "immediateAllowed" to info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE),
        "flexibleAllowed" to info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE),
    )

    /**
     * Evaluated on every access rather than cached, so a lost React context surfaces as
     * ReactContextLost instead of a stale context.
     */
    private val context: Context
        get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /**
     * Android 11 and later use getInstallSourceInfo, older versions the deprecated call; an
     * exception such as an unknown package yields null, as does an app with no recorded installer.
     */
    private fun installerPackageName(packageManager: PackageManager, packageName: String): String? {
        return runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
            }
        }.getOrNull()
    }

    /**
     * SHA-256 (lowercase hex) of every signing certificate of the package. Uses the
     * package's signatures on systems before Android 9; empty on any failure.
     */
    private fun signingCertificateSha256s(packageManager: PackageManager, packageName: String): List<String> {
        return runCatching {
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = packageManager
                    .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo
                // With several signers the current signer set is hashed; otherwise the certificate
                // history is used, so an app whose key was rotated yields more than one digest.
                when {
                    info == null -> null
                    info.hasMultipleSigners() -> info.apkContentsSigners
                    else -> info.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            }
            // One digest instance is reused because digest() resets it after each call; "%02x"
            // gives two hex characters per byte, so each 32-byte hash becomes a 64-character
            // string.
            val digest = MessageDigest.getInstance("SHA-256")
            (signatures ?: emptyArray()).map { signature ->
                digest.digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
            }
        }.getOrDefault(emptyList())
    }

    override fun definition() = ModuleDefinition {
        Name("AnonAppUpdate")

        // Synchronous: installer package name and SHA-256 digests of the signing certificates.
        Function("getInstallSource") {
            val packageManager = context.packageManager
            val packageName = context.packageName
            mapOf(
                "installer" to installerPackageName(packageManager, packageName),
                "signingCertificateSha256s" to signingCertificateSha256s(packageManager, packageName),
            )
        }

        // Resolves with the Play update info; rejects with ERR_PLAY_UPDATE_CHECK on failure.
        AsyncFunction("checkPlayUpdate") { promise: Promise ->
            try {
                // The getter can throw synchronously before any listener is attached, so the catch
                // below rejects with the same code as an asynchronous failure.
                updateManager.appUpdateInfo
                    .addOnSuccessListener { info -> promise.resolve(describe(info)) }
                    .addOnFailureListener { error -> promise.reject("ERR_PLAY_UPDATE_CHECK", error.message, error) }
            } catch (error: Throwable) {
                promise.reject("ERR_PLAY_UPDATE_CHECK", error.message, error)
            }
        }

        AsyncFunction("startPlayUpdate") { promise: Promise ->
            // True only when the immediate update flow ends with RESULT_OK; false when there is
            // no activity, no allowed immediate update, or the flow fails.
            val activity = appContext.currentActivity
            // Without a foreground activity the update screen cannot be shown, so no Play query is
            // made.
            if (activity == null) {
                promise.resolve(false)
                return@AsyncFunction
            }

            try {
                updateManager.appUpdateInfo
                    .addOnSuccessListener { info ->
                        val availability = info.updateAvailability()
                        // An update already started by the app still counts as available, so an
                        // interrupted immediate update can be resumed.
                        val available = availability == UpdateAvailability.UPDATE_AVAILABLE ||
                            availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                        if (!available || !info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            promise.resolve(false)
                            return@addOnSuccessListener
                        }

                        // Unlike checkPlayUpdate, every failure on this path resolves false
                        // instead of rejecting, so callers only ever see a boolean.
                        try {
                            updateManager
                                .startUpdateFlow(info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))
                                .addOnSuccessListener { resultCode -> promise.resolve(resultCode == Activity.RESULT_OK) }
                                .addOnFailureListener { promise.resolve(false) }
                        } catch (error: Throwable) {
                            promise.resolve(false)
                        }
                    }
                    .addOnFailureListener { promise.resolve(false) }
            } catch (error: Throwable) {
                promise.resolve(false)
            }
        }
    }
}
