package com.calrarel.anon.backgroundruntime

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsStatus
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Expo module that posts and cancels app notifications, maintains their channels and
 * reports notification taps.
 *
 * Taps arriving through a new intent are absorbed into [NotificationTapStore] and, when one is
 * recognised, `onNotificationTap` is sent. `consumeTap` drains a pending tap, also checking the
 * current Activity's intent.
 */
class AnonNotificationsModule : Module() {
  /**
   * The same name is used in Events and in sendEvent, so both stay in step. JS listeners must
   * subscribe under this exact string.
   */
  companion object {
    private const val TAP_EVENT = "onNotificationTap"
  }

  /**
   * Whether a POST_NOTIFICATIONS prompt can be shown right now: there must be a current
   * Activity that is neither finishing nor destroyed and whose lifecycle is at least STARTED.
   */
  private fun canHostPermissionPrompt(): Boolean {
    val activity = appContext.currentActivity ?: return false
    return !activity.isFinishing &&
      !activity.isDestroyed &&
      (activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.STARTED) == true
  }

  private fun getContext(): Context {
    // Every function that needs a context fails with this exception once the React context is
    // gone.
    return appContext.reactContext ?: throw Exceptions.ReactContextLost()
  }

  /** Permission result below API 33, where notifications need no runtime permission: it
   * reflects the app-wide notification switch and can never be asked for again. */
  private fun legacyPermissions(): Bundle {
    val granted = NotificationManagerCompat.from(getContext()).areNotificationsEnabled()
    return Bundle().apply {
      putString("status", if (granted) PermissionsStatus.GRANTED.status else PermissionsStatus.DENIED.status)
      putString("expires", "never")
      putBoolean("granted", granted)
      // Below API 33 there is no prompt to show again, so this is false even when denied.
      putBoolean("canAskAgain", false)
    }
  }

  override fun definition() = ModuleDefinition {
    Name("AnonNotifications")

    Events(TAP_EVENT)

    OnNewIntent { intent ->
      val kind = NotificationTapStore.absorb(getContext(), intent)
      // Null means the intent was not a recognised tap, so no event is sent.
      if (kind != null) {
        try {
          sendEvent(TAP_EVENT, mapOf("kind" to kind))
        } catch (err: Throwable) {
          // A failed delivery is only logged.
          Log.w("AnonBgRuntime", "tap event not delivered", err)
        }
      }
    }

    // Drop the in-memory tap state when the module goes away.
    OnDestroy { NotificationTapStore.clear() }

    AsyncFunction("ensureChannels") { NotificationChannels.ensureAll(getContext()) }

    AsyncFunction("setChannelLanguage") { languageTag: String? ->
      NotificationChannels.setLanguage(getContext(), languageTag)
    }

    // App-wide notifications must be enabled and, when a channel tag is given, that channel
    // must not be blocked.
    Function("areNotificationsEnabled") { tag: String? ->
      val context = getContext()
      // Short-circuits, so channel state is read only when notifications are enabled app-wide.
      NotificationManagerCompat.from(context).areNotificationsEnabled() &&
        (tag == null || !NotificationChannels.blocked(context, tag))
    }

    // Returns and removes a pending tap, or null when there is none.
    Function<Any?>("consumeTap") {
      // The intent is null when there is no current Activity, so only the stored state is drained.
      val kind = NotificationTapStore.drain(getContext(), appContext.currentActivity?.intent)
      if (kind != null) mapOf("kind" to kind) else null
    }

    // POST_NOTIFICATIONS is a runtime permission only from API 33; below that the
    // legacy result is returned.
    AsyncFunction("getPermissions") { promise: Promise ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        promise.resolve(legacyPermissions())
      } else {
        Permissions.getPermissionsWithPermissionsManager(
          appContext.permissions,
          promise,
          Manifest.permission.POST_NOTIFICATIONS,
        )
      }
    }

    AsyncFunction("requestPermissions") { promise: Promise ->
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        promise.resolve(legacyPermissions())
      } else if (!canHostPermissionPrompt()) {
        // Reject instead of asking. The exception text says the permission service records the
        // permission as asked before it looks for an Activity, so a prompt that never appears
        // would report denied with canAskAgain false from then on.
        promise.reject(NoActivityToHostPromptException())
      } else {
        Permissions.askForPermissionsWithPermissionsManager(
          appContext.permissions,
          promise,
          Manifest.permission.POST_NOTIFICATIONS,
        )
      }
    }

    AsyncFunction("notify") { notificationId: String, kind: String, title: String, body: String, route: String, silent: Boolean ->
      AppNotification.post(getContext(), notificationId, kind, title, body, route, silent)
    }

    AsyncFunction("cancel") { notificationId: String ->
      AppNotification.cancel(getContext(), notificationId)
    }
  }

  private class NoActivityToHostPromptException : CodedException(
    "ERR_NOTIFICATIONS_NO_ACTIVITY",
    "Refusing to request POST_NOTIFICATIONS with no foreground Activity: expo's PermissionsService " +
      "marks the permission as asked BEFORE it checks for an Activity, which would permanently report " +
      "denied/canAskAgain=false from a prompt that was never shown.",
    null,
  )
}
