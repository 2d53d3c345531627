package com.calrarel.anon.backgroundruntime

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * The one notification the foreground service owns.
 */
object SyncNotification {
  /** The quiet channel the service's own notification card sits on. */
  const val CHANNEL_ID = NotificationChannels.SYNC
  /**
   * One fixed id, so every refresh replaces the same card and cancel removes it.
   */
  const val NOTIFICATION_ID = 20260823

  private val mainHandler = Handler(Looper.getMainLooper())

  fun ensureChannel(context: Context) {
    NotificationChannels.ensureSync(context)
  }

  /**
   * Build the notification for the given window: a silent, ongoing progress card shown
   * immediately, with the window's label (or subtitle) as text and a progress bar for
   * everything but the warm-poll.
   */
  fun build(context: Context, window: BackgroundWindow): Notification {
    // FOREGROUND_SERVICE_IMMEDIATE shows the card at once instead of letting Android 12+ delay it.
    val builder =
      NotificationCompat
        .Builder(context, CHANNEL_ID)
        .setSmallIcon(smallIcon(context))
        .setContentTitle(window.title)
        .setOngoing(true)
        .setSilent(true)
        .setOnlyAlertOnce(true)
        .setShowWhen(false)
        .setLocalOnly(true)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

    (window.label ?: window.subtitle)?.let { builder.setContentText(it) }

    when {
      // The warm-poll shows no progress bar.
      window.kind == "warm-poll" -> Unit

      // Indefinite until a fraction is reported.
      window.fraction == null -> builder.setProgress(0, 0, true)

      else ->
        builder.setProgress(
          100,
          (window.fraction.coerceIn(0.0, 1.0) * 100).toInt(),
          false,
        )
    }

    launchIntent(context)?.let { builder.setContentIntent(it) }
    return builder.build()
  }

  fun cancel(context: Context) {
    try {
      NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    } catch (error: Throwable) {
      Log.w("AnonBgRuntime", "notification cancel failed", error)
    }
  }

  /** Call from any thread; the update itself runs on the main thread. */
  fun refresh(context: Context) {
    val app = context.applicationContext
    if (Looper.myLooper() == Looper.getMainLooper()) {
      refreshOnMainThread(app)
    } else {
      mainHandler.post { refreshOnMainThread(app) }
    }
  }

  private fun refreshOnMainThread(context: Context) {
    // Posts nothing once the service has stopped, so a late refresh can't bring back an ongoing
    // card with no service behind it.
    if (!BackgroundRuntimeStore.serviceRunning) return
    val window = BackgroundRuntimeStore.chrome() ?: return
    try {
      NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, build(context, window))
    } catch (error: Throwable) {
      Log.w("AnonBgRuntime", "notification update suppressed", error)
    }
  }

  /** Tapping the notification re-opens the app's launch activity. */
  private fun launchIntent(context: Context): PendingIntent? {
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // Request code 0 with FLAG_UPDATE_CURRENT means every build reuses and updates one
    // PendingIntent.
    return PendingIntent.getActivity(
      context,
      0,
      launch,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }

  /** The app's configured monochrome notification icon, with a safe fallback. */
  internal fun smallIcon(context: Context): Int {
    val resId = context.resources.getIdentifier("ic_notification", "drawable", context.packageName)
    // Falls back to a platform icon when the app has no ic_notification drawable.
    return if (resId != 0) resId else android.R.drawable.stat_notify_sync
  }
}
