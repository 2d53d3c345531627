/*
 * Runs as a data-sync foreground service whose card shows the window that
 * BackgroundRuntimeStore.chrome picks. Every start command rebuilds that card under the same
 * notification id, so later starts replace the card rather than add another. The service registers
 * itself with attach only after startForeground, which is what lets releaseService stop it later.
 * On destroy it unregisters and cancels the card.
 */
package com.calrarel.anon.backgroundruntime

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.ServiceCompat

/**
 * The foreground service that keeps the process alive while background windows are open. Its one
 * card shows [BackgroundRuntimeStore.chrome]; the store releases it when the last window ends.
 */
class AnonBackgroundRuntimeService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Every window ended before the service came up: nothing to keep alive.
    val window = BackgroundRuntimeStore.chrome() ?: run {
      stopSelf()
      return START_NOT_STICKY
    }
    SyncNotification.ensureChannel(this)
    ServiceCompat.startForeground(
      this,
      SyncNotification.NOTIFICATION_ID,
      SyncNotification.build(this, window),
      ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
    )
    BackgroundRuntimeStore.attach(this)
    return START_NOT_STICKY
  }

  /** Android 15 ends a dataSync service that ran too long: warm polling waits for the foreground. */
  override fun onTimeout(startId: Int, fgsType: Int) {
    // snapshot returns null for an empty store, and comparing the nullable result with true treats
    // that as no warm window being open.
    if (BackgroundRuntimeStore.snapshot()?.any { it.kind == "warm-poll" } == true) {
      BackgroundRuntimeStore.warmSuspendedUntilForeground = true
      BackgroundRuntimeStore.remove("warm-poll:native")
    }
    BackgroundRuntimeStore.releaseService()
  }

  override fun onDestroy() {
    BackgroundRuntimeStore.attach(null)
    SyncNotification.cancel(this)
    super.onDestroy()
  }
}
