/*
 * Posts and cancels app notifications on the activity channel. The caller's notificationId is the
 * tag under one shared numeric id, so posting an id again replaces its notification and cancel
 * needs only that id. The tap intent is built from the id and kind, and it is left off when
 * NotificationTapStore returns null.
 */
package com.calrarel.anon.backgroundruntime

import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * App notifications (money arriving, funds verified) on the activity channel, one per
 * notification id, which is also the tag their tap intent carries. A tap reports only its kind
 * (see NotificationTapStore), so the route JS passes is not carried.
 */
object AppNotification {
  /** Every app notification shares this id; the tag tells them apart. */
  private const val NOTIFICATION_ID = 1

  fun post(context: Context, notificationId: String, kind: String, title: String, body: String, route: String, silent: Boolean) {
    // Channels are ensured on every post, because from Android 8 on a notification sent to a
    // channel that does not exist is not shown.
    NotificationChannels.ensureAll(context)
    val builder = NotificationCompat.Builder(context, NotificationChannels.ACTIVITY)
      .setSmallIcon(SyncNotification.smallIcon(context))
      .setContentTitle(title)
      .setContentText(body)
      .setAutoCancel(true)
      .setSilent(silent)
      .setCategory(NotificationCompat.CATEGORY_STATUS)
    NotificationTapStore.tapIntent(context, notificationId, kind)?.let { builder.setContentIntent(it) }
    NotificationManagerCompat.from(context).notify(notificationId, NOTIFICATION_ID, builder.build())
  }

  fun cancel(context: Context, notificationId: String) {
    NotificationManagerCompat.from(context).cancel(notificationId, NOTIFICATION_ID)
  }
}
