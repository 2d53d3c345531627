/*
 * Runs the background-runtime module end to end. JS-side calls begin, update and end windows, and
 * AppHarness plays the device starting the requested service. The tests read the foreground card,
 * the service stop flags, stop requests and emitted warm-poll events. They cover one card for many
 * windows, warm polling in the background, the release watchdog, the swap to the warm window, and
 * teardown with the React host.
 */
package com.calrarel.anon.backgroundruntime

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.calrarel.anon.AppHarness
import com.calrarel.anon.AppHarness.await
import com.calrarel.anon.AppHarness.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AnonBackgroundRuntimeModuleTest {
  /**
   * Filled by the listener that launchRuntime adds, in emission order, so events.last() is the
   * newest.
   */
  private val events = mutableListOf<Map<String, Any?>?>()

  private fun launchRuntime() = AppHarness.launch().also {
    AppHarness.module("AnonBackgroundRuntime").addListener("onBackgroundRuntimeEvent") { events += it }
  }

  private val runtime get() = AppHarness.module("AnonBackgroundRuntime")

  /**
   * Found by SyncNotification's id with no tag; null once the service has removed the card.
   */
  private fun card(): Notification? =
    shadowOf(AppHarness.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
      .getNotification(SyncNotification.NOTIFICATION_ID)

  private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

  @Test
  fun windowsRunTheForegroundServiceWithOneProgressCard() {
    launchRuntime()
    assertEquals(mapOf("coldSync" to "continued", "warmPoll" to true), runtime.call("isSupported"))
    assertEquals(mapOf("id" to "sync-1"), await(runtime.call("beginWindow", "sync-1", "Syncing wallet", "Fetching blocks", null)))
    val service = AppHarness.startRequestedService()
    val shadow = shadowOf(service.get())
    assertEquals(SyncNotification.NOTIFICATION_ID, shadow.lastForegroundNotificationId)
    val card = shadow.lastForegroundNotification
    assertEquals("sync", card.channelId)
    assertEquals("Syncing wallet", card.text(NotificationCompat.EXTRA_TITLE))
    assertEquals("Fetching blocks", card.text(NotificationCompat.EXTRA_TEXT))
    assertTrue(card.extras.getBoolean(NotificationCompat.EXTRA_PROGRESS_INDETERMINATE))
    assertTrue(card.flags and Notification.FLAG_ONGOING_EVENT != 0)

    runtime.call("updateProgress", "sync-1", 0.4, "40%")
    // A fraction of 0.4 shows as 40 on the bar, and the label replaces the text line.
    assertEquals(40, card()!!.extras.getInt(NotificationCompat.EXTRA_PROGRESS))
    assertEquals("40%", card()!!.text(NotificationCompat.EXTRA_TEXT))

    await(runtime.call("beginWindow", "sync-2", "Verifying", "Checking notes", null))
    // The second beginWindow asks for another start. The running service takes it as startId 2 and
    // replaces its card, so one notification remains.
    service.withIntent(shadowOf(AppHarness.app).nextStartedService).startCommand(0, 2)
    assertEquals(1, shadowOf(AppHarness.app.getSystemService(NotificationManager::class.java)).size())
    await(runtime.call("endWindow", "sync-2"))
    // With sync-2 gone, the card falls back to sync-1, the newest real window still open.
    assertEquals("Syncing wallet", card()!!.text(NotificationCompat.EXTRA_TITLE))

    await(runtime.call("endWindow", "sync-1"))
    assertTrue(shadow.isForegroundStopped)
    assertTrue(shadow.isStoppedBySelf)
    assertNull(card())
    service.destroy()
    idle(6_000)
    // Once the service is destroyed, the 6 s watchdog sends no stop request.
    assertNull(shadowOf(AppHarness.app).nextStoppedService)
  }

  @Test
  fun warmPollRunsWhileTheAppIsInTheBackground() {
    val activity = launchRuntime()
    runtime.call("armWarmPoll", true)
    activity.pause().stop()
    idle(1_000)
    // The warm-started event appears once the app is in the background and a second of device time
    // has run.
    assertEquals(listOf(mapOf("id" to "warm-poll:native", "type" to "warm-started")), events)
    val service = AppHarness.startRequestedService()
    val card = shadowOf(service.get()).lastForegroundNotification
    assertEquals("Watching for activity", card.text(NotificationCompat.EXTRA_TITLE))
    // A progress maximum of zero means the warm card carries no progress bar.
    assertEquals(0, card.extras.getInt(NotificationCompat.EXTRA_PROGRESS_MAX))

    activity.start()
    idle()
    assertEquals(mapOf("id" to "warm-poll:native", "type" to "warm-ended"), events.last())
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    assertTrue(BackgroundRuntimeStore.isEmpty)
  }

  @Test
  fun releaseWatchdogAndUnknownIds() {
    launchRuntime()
    await(runtime.call("beginWindow", "a", "Syncing wallet", "Fetching blocks", null))
    val service = AppHarness.startRequestedService()
    await(runtime.call("beginWindow", "a", "Again", "Again", null))
    // Beginning an id that is already open resolves, but it requests no second service start.
    assertNull(shadowOf(AppHarness.app).nextStartedService)
    runtime.call("updateProgress", "unknown", 0.9, "90%")
    assertEquals("Fetching blocks", card()!!.text(NotificationCompat.EXTRA_TEXT))
    assertFalse(BackgroundRuntimeStore.update("unknown", 0.9, "90%"))

    // Released, but the device has not stopped the service 6 s later: the watchdog stops it.
    await(runtime.call("endWindow", "a"))
    assertTrue(shadowOf(service.get()).isStoppedBySelf)
    idle(6_000)
    assertEquals(AnonBackgroundRuntimeService::class.java.name, shadowOf(AppHarness.app).nextStoppedService.component!!.className)
    // An unknown id with an empty store releases again.
    await(runtime.call("endWindow", "unknown"))
    idle(6_000)
    assertEquals(AnonBackgroundRuntimeService::class.java.name, shadowOf(AppHarness.app).nextStoppedService.component!!.className)
  }

  @Test
  fun lastWindowEndingInTheBackgroundSwapsInTheWarmWindow() {
    val activity = launchRuntime()
    await(runtime.call("beginWindow", "sync-1", "Syncing wallet", "Fetching blocks", null))
    val service = AppHarness.startRequestedService()
    runtime.call("armWarmPoll", true)
    activity.pause().stop()
    idle(1_000)
    // While a real window is open, going to the background with warm polling armed starts no warm
    // session.
    assertTrue(events.isEmpty())
    await(runtime.call("endWindow", "sync-1"))
    assertEquals(listOf(mapOf("id" to "warm-poll:native", "type" to "warm-started")), events)
    // Ending the last real window swaps in the warm window, so the service keeps running instead
    // of stopping.
    assertFalse(shadowOf(service.get()).isStoppedBySelf)
    assertEquals("Watching for activity", card()!!.text(NotificationCompat.EXTRA_TITLE))
    runtime.call("armWarmPoll", false)
    assertEquals("warm-ended", events.last()?.get("type"))
    assertTrue(shadowOf(service.get()).isStoppedBySelf)

    // The system ends the service during a warm window: no warm session until the foreground.
    runtime.call("armWarmPoll", true)
    assertEquals("warm-started", events.last()?.get("type"))
    val warm = AppHarness.startRequestedService()
    // onTimeout is called directly, as the platform's dataSync time limit would call it.
    warm.get().onTimeout(1, 1)
    assertTrue(BackgroundRuntimeStore.warmSuspendedUntilForeground)
    runtime.call("armWarmPoll", true)
    // While suspended, arming again adds no warm window.
    assertTrue(BackgroundRuntimeStore.isEmpty)
    activity.start()
    assertFalse(BackgroundRuntimeStore.warmSuspendedUntilForeground)
  }

  @Test
  fun onDestroyDrainsTheStoreAndStopsTheService() {
    launchRuntime()
    await(runtime.call("beginWindow", "sync-1", "Syncing wallet", "Fetching blocks", null))
    AppHarness.startRequestedService()
    // Destroying the React host tears down the module, which empties the store and asks the system
    // to stop the service.
    AppHarness.app.reactHost.destroy("reload", null)
    assertTrue(BackgroundRuntimeStore.isEmpty)
    assertEquals(AnonBackgroundRuntimeService::class.java.name, shadowOf(AppHarness.app).nextStoppedService.component!!.className)
  }
}
