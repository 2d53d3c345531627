package com.calrarel.anon.backgroundruntime

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * JS producer ↔ foreground service. Owns only the window list and the
 * service lifecycle.
 */
class AnonBackgroundRuntimeModule : Module() {
  companion object {
    private const val EVENT_NAME = "onBackgroundRuntimeEvent"
    private const val WATCHDOG_MS = 6_000L
  }

  /**
   * The zero-window kill-watchdog, armed by [releaseOnEmpty] when the store
   * reports empty and cancelled whenever a new window begins.
   */
  private var stopWatchdog: Runnable? = null

  private val mainHandler = Handler(Looper.getMainLooper())

  override fun definition() = ModuleDefinition {
    Name("AnonBackgroundRuntime")
    Events(EVENT_NAME)

    OnCreate {
      // Forward store events (window id + event type) to JS.
      BackgroundRuntimeStore.setEventListener { id, type ->
        try {
          // A failed send is only logged and never reaches the store.
          sendEvent(EVENT_NAME, mapOf("id" to id, "type" to type))
        } catch (t: Throwable) {
          Log.w("AnonBgRuntime", "sendEvent failed", t)
        }
      }
      appContext.reactContext?.let { WarmPollController.ensureInstalled(it) }
    }

    OnDestroy {
      // The listener is detached first, so nothing raised during teardown is sent to JS.
      BackgroundRuntimeStore.clearEventListener()
      cancelWatchdog()
      BackgroundRuntimeStore.drain()
      try {
        appContext.reactContext?.let { stopService(it) }
      } catch (t: Throwable) {
        Log.w("AnonBgRuntime", "OnDestroy: no context to stop the service with", t)
      }
    }

    // Reports which background modes this platform supports.
    Function<Any>("isSupported") {
      mapOf(
        "coldSync" to "continued",
        "warmPoll" to true,
      )
    }

    AsyncFunction("beginWindow") { id: String, title: String, message: String, kind: String? ->
      val ctx = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      // Cancel a pending kill-watchdog before (re)starting the service, so a
      // fresh window is not killed by a stop still owed to the previous one.
      cancelWatchdog()
      if (BackgroundRuntimeStore.add(BackgroundWindow(id, title, message, kind, null, null))) {
        try {
          ContextCompat.startForegroundService(ctx, Intent(ctx, AnonBackgroundRuntimeService::class.java))
        } catch (t: Throwable) {
          // Roll the add back so the store does not keep a window whose
          // service never started.
          BackgroundRuntimeStore.remove(id)
          Log.w("AnonBgRuntime", "startForegroundService refused", t)
          // Rethrowing rejects the JS promise after the rollback.
          throw t
        }
      } else {
        // Already running: fold the new window into the live notification.
        SyncNotification.refresh(ctx)
      }
      mapOf("id" to id)
    }

    Function("updateProgress") { id: String, progress: Double?, message: String? ->
      if (BackgroundRuntimeStore.update(id, progress, message)) {
        appContext.reactContext?.let { SyncNotification.refresh(it) }
      }
    }

    AsyncFunction("endWindow") { id: String ->
      BackgroundRuntimeStore.remove(id)
      val ctx = appContext.reactContext
      // An unknown id still reaches this check, so an empty store is released either way.
      if (BackgroundRuntimeStore.isEmpty) {
        releaseOnEmpty(ctx)
      } else if (ctx != null) {
        // Another window is still open: refresh so the closed row drops live.
        SyncNotification.refresh(ctx)
      }
    }

    /** Arms or disarms the warm poll; installing the controller first. */
    Function("armWarmPoll") { armed: Boolean ->
      appContext.reactContext?.let { WarmPollController.ensureInstalled(it) }
      // Arming still runs when there is no context to install with.
      WarmPollController.setArmed(armed)
    }
  }

  /** Runs [block] on the main thread, inline when already there. */
  private fun onMain(block: () -> Unit) {
    // Running inline on the main thread makes a cancel take effect before the caller's next store
    // change. Otherwise the posted block keeps stopWatchdog touched only on the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
  }

  private fun cancelWatchdog() { onMain { cancelWatchdogOnMain() } }
  private fun cancelWatchdogOnMain() {
    stopWatchdog?.let { mainHandler.removeCallbacks(it) }
    stopWatchdog = null
  }

  /** Handles the store becoming empty; runs on the main thread via [onMain]. */
  private fun releaseOnEmpty(context: Context?) {
    onMain {
      // Cancel first, so a watchdog left from an earlier release cannot kill
      // whatever window the branch below leaves running.
      cancelWatchdogOnMain()
      // With the warm poll armed and the app in the background, swap in a
      // warm window instead of releasing the service.
      val store = BackgroundRuntimeStore
      // The store is checked again because a posted block can run after a new window has been
      // added. The add is evaluated last, so the warm window is added only when every other
      // condition holds.
      if (store.serviceRunning && store.warmPollArmed && !store.warmSuspendedUntilForeground &&
        !WarmPollController.isAppForeground() && store.isEmpty &&
        store.add(WarmPollController.warmWindow())
      ) {
        context?.let { SyncNotification.refresh(it) }
        store.emitWarm("warm-started")
        return@onMain
      }
      BackgroundRuntimeStore.releaseService()
      // Without a context there is nothing to call stopService on, so no watchdog is armed.
      if (context != null) {
        armWatchdogOnMain(context)
      }
    }
  }

  /**
   * **Must run on the main thread** — called only from [releaseOnEmpty].
   *
   * Stops the service if it is still running with no windows after [WATCHDOG_MS].
   */
  private fun armWatchdogOnMain(context: Context) {
    val fire = Runnable {
      // Clearing the field first makes a later cancel a no-op once this runnable has already
      // fired.
      stopWatchdog = null
      // Emptiness gates the kill: a window opened meanwhile keeps the service up.
      val store = BackgroundRuntimeStore
      if (store.isEmpty && store.serviceRunning) {
        Log.w("AnonBgRuntime", "watchdog: release did not land — service still foreground ${WATCHDOG_MS}ms after the last window closed")
        stopService(context)
      }
    }
    stopWatchdog = fire
    // The handler uses the main looper, so the watchdog also runs on the main thread. 6_000 ms is
    // six seconds after the release.
    mainHandler.postDelayed(fire, WATCHDOG_MS)
  }

  private fun stopService(context: Context) {
    try {
      context.stopService(Intent(context, AnonBackgroundRuntimeService::class.java))
    } catch (t: Throwable) {
      Log.w("AnonBgRuntime", "stopService failed", t)
    }
  }
}
