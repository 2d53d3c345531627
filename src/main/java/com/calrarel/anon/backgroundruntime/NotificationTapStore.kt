package com.calrarel.anon.backgroundruntime

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import java.util.UUID

/**
 * One-shot absorption of notification taps carried by the launch intent.
 *
 * Each tap intent carries a kind and a nonce; a nonce is delivered once, and the most recent
 * nonces are persisted so a replayed intent is ignored.
 */
internal object NotificationTapStore {
  private const val EXTRA_KIND = "com.calrarel.anon.notify.KIND"
  private const val EXTRA_NONCE = "com.calrarel.anon.notify.NONCE"

  /** Only intents carrying this action are treated as notification taps. */
  private const val ACTION_TAP = "com.calrarel.anon.action.NOTIFICATION_TAP"

  private const val PREFS_NAME = "anon.notify.taps"
  private const val KEY_CONSUMED = "consumed"

  /** Bounds the persisted set of consumed nonces. */
  private const val MAX_REMEMBERED = 8

  /**
   * Holds the last absorbed kind until drain or clear; volatile so a kind set on one thread is
   * seen by the thread that drains it.
   */
  @Volatile private var pending: String? = null

  /**
   * Record a tap carried by the launch or relaunch intent, returning its kind, or null when the
   * intent is not a tap or its nonce was already consumed.
   */
  fun absorb(context: Context, intent: Intent?): String? {
    intent ?: return null
    if (intent.action != ACTION_TAP) return null
    val kind = intent.getStringExtra(EXTRA_KIND) ?: return null
    // A nonce-less tap is delivered without deduplication.
    val nonce = intent.getStringExtra(EXTRA_NONCE)
    if (nonce != null) {
      // The nonce is persisted before delivery, so a replayed intent is ignored even after the
      // process restarts.
      if (isConsumed(context, nonce)) {
        Log.i("AnonBgRuntime", "tap already consumed, ignoring (kind=$kind)")
        return null
      }
      markConsumed(context, nonce)
    }
    // Strip the kind so absorbing the same intent again yields nothing.
    intent.removeExtra(EXTRA_KIND)
    // Also kept as pending, so a later drain can still present a tap absorbed before the activity
    // was ready.
    pending = kind
    Log.i("AnonBgRuntime", "tap absorbed kind=$kind nonced=${nonce != null}")
    return kind
  }

  /** Forget a pending tap. */
  fun clear() {
    pending = null
  }

  /** What the just-created activity should present immediately, or null for the plain launcher. */
  fun drain(context: Context, activityIntent: Intent?): String? {
    // A tap on the activity's own intent wins over one stored earlier; either way pending is
    // cleared.
    val absorbed = absorb(context, activityIntent)
    val stored = pending
    pending = null
    return absorbed ?: stored
  }

  /**
   * Build the PendingIntent a notification fires on tap.
   *
   * It targets the app's launch activity by component and carries the tap action, kind and a
   * fresh nonce.
   */
  fun tapIntent(context: Context, tag: String, kind: String): PendingIntent? =
    try {
      val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
      val component = launch?.component
      // No launchable activity means no tap target, so the notification gets no tap intent.
      if (component == null) {
        null
      } else {
        val tapIntent =
          Intent()
            .setComponent(component)
            .setAction(ACTION_TAP)
            .putExtra(EXTRA_KIND, kind)
            // Per-post identity so the once-per-nonce latch can tell two taps apart.
            .putExtra(EXTRA_NONCE, UUID.randomUUID().toString())
            .addFlags(
              Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        // The tag gives each notification its own intent identity and request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // The identifier takes part in intent equality, so notifications with different tags get
          // separate PendingIntents. Below Q only the request code keeps them apart.
          tapIntent.identifier = tag
        }
        // FLAG_UPDATE_CURRENT swaps in the new nonce when a notification with the same tag is
        // re-posted.
        PendingIntent.getActivity(
          context,
          tag.hashCode(),
          tapIntent,
          PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
      }
    } catch (error: Throwable) {
      Log.w("AnonBgRuntime", "tap intent unavailable", error)
      null
    }

  private fun prefs(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

  /** The persisted nonces of taps already delivered, oldest first. */
  private fun consumed(context: Context): Set<String> =
    try {
      // Stored as one comma-joined string; toSet keeps insertion order, so the oldest nonces come
      // first.
      prefs(context)
        .getString(KEY_CONSUMED, null)
        ?.split(",")
        ?.filter { it.isNotEmpty() }
        ?.toSet()
        ?: emptySet()
    } catch (error: Throwable) {
      // An unreadable store counts as empty, so the tap is delivered rather than dropped.
      Log.w("AnonBgRuntime", "could not read consumed taps", error)
      emptySet()
    }

  private fun isConsumed(context: Context, nonce: String): Boolean = consumed(context).contains(nonce)

  private fun markConsumed(context: Context, nonce: String) {
    try {
      val updated = consumed(context).toMutableSet()
      // Removing before adding moves a repeated nonce to the end, marking it newest.
      updated.remove(nonce)
      updated.add(nonce)
      val trimmed =
        if (updated.size > MAX_REMEMBERED) {
          // Keeps the newest eight: a ninth nonce pushes the oldest one out.
          updated.toList().takeLast(MAX_REMEMBERED)
        } else {
          updated.toList()
        }
      prefs(context).edit().putString(KEY_CONSUMED, trimmed.joinToString(",")).apply()
    } catch (error: Throwable) {
      Log.w("AnonBgRuntime", "could not record consumed tap", error)
    }
  }
}
