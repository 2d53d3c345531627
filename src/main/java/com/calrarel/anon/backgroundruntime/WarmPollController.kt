package com.calrarel.anon.backgroundruntime

import android.app.ForegroundServiceStartNotAllowedException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Runs a warm-poll window in the background runtime service while the app is in the background
 * and warm polling is armed, and ends it when the app returns to the foreground.
 */
object WarmPollController : DefaultLifecycleObserver {
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * installed and appContext are only written through onMain, so they are touched on the main
   * thread only.
   */
  private var installed = false
  private var appContext: Context? = null

  private fun onMain(block: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
  }

  fun ensureInstalled(context: Context) {
    val app = context.applicationContext
    onMain {
      appContext = app
      if (!installed) {
        installed = true
        // Lifecycle observers must be added on the main thread, which onMain guarantees.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
      }
    }
  }

  fun isAppForeground(): Boolean =
    ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)

  fun maybeStartWarmSession() {
    // Nothing starts until ensureInstalled has supplied a context.
    val context = appContext ?: return
    val store = BackgroundRuntimeStore
    if (!store.warmPollArmed) return
    if (store.warmSuspendedUntilForeground) return
    // A warm session starts only when no other window is running; add returning false means the
    // window is already there.
    if (!store.isEmpty) return
    if (!store.add(warmWindow())) return

    try {
      ContextCompat.startForegroundService(
        context,
        Intent(context, AnonBackgroundRuntimeService::class.java),
      )
    } catch (error: Throwable) {
      // Undo the added window so the store never lists a warm session with no service behind it.
      store.remove("warm-poll:native")
      // Android 12+ refuses foreground-service starts from the background; log that case apart.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        error is ForegroundServiceStartNotAllowedException
      ) {
        Log.w("AnonBgRuntime", "warm-poll start refused (background grace lapsed)", error)
        return
      }
      Log.w("AnonBgRuntime", "warm-poll start failed", error)
      return
    }
    store.emitWarm("warm-started")
  }

  /**
   * ProcessLifecycleOwner reports onStart when the app's first activity becomes visible again.
   */
  override fun onStart(owner: LifecycleOwner) {
    // Back in the foreground: lift the suspension and end any warm session.
    BackgroundRuntimeStore.warmSuspendedUntilForeground = false
    stopWarmSession()
  }

  override fun onStop(owner: LifecycleOwner) {
    maybeStartWarmSession()
  }

  /** Arm or disarm warm polling; arming while in the background starts a session right away. */
  fun setArmed(enabled: Boolean) {
    BackgroundRuntimeStore.warmPollArmed = enabled
    onMain {
      // Disarming always ends the session; arming starts one only while the app is in the
      // background.
      if (!enabled) stopWarmSession() else if (!isAppForeground()) maybeStartWarmSession()
    }
  }

  fun stopWarmSession() {
    // Without a warm window there is nothing to end, and no warm-ended event is sent.
    BackgroundRuntimeStore.snapshot()?.find { it.kind == "warm-poll" } ?: return
    BackgroundRuntimeStore.remove("warm-poll:native")
    // Release the service when nothing else is running; otherwise update its notification.
    if (BackgroundRuntimeStore.isEmpty) {
      BackgroundRuntimeStore.releaseService()
    } else {
      appContext?.let { SyncNotification.refresh(it) }
    }
    BackgroundRuntimeStore.emitWarm("warm-ended")
  }

  fun warmWindow(): BackgroundWindow =
    BackgroundWindow(
      id = "warm-poll:native",
      kind = "warm-poll",
      title = "Watching for activity",
      subtitle = null,
      label = null,
      fraction = null,
    )
}
