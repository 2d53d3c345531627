/*
 * Robolectric tests that drive the AnonNotifications Expo module through AppHarness, as JavaScript
 * would, and check the results in the shadowed NotificationManager, shared preferences, the
 * activity's permission requests and the tap events sent back. Every test launches MainActivity
 * first. Tap intents come from NotificationTapStore.tapIntent and are read back from Robolectric's
 * shadow of the PendingIntent. The same intent a posted notification carries can then be replayed
 * as a new intent or used as a launch intent. The last test calls NotificationTapStore directly to
 * check its nonce memory and how drain chooses between a stored tap and the activity's own intent.
 */
package com.calrarel.anon.backgroundruntime

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.calrarel.anon.AppHarness
import com.calrarel.anon.AppHarness.await
import com.calrarel.anon.MainActivity
import com.calrarel.anon.R
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AnonNotificationsModuleTest {
  /**
   * Declared with get(), so each use reads AppHarness afresh and nothing is captured when the test
   * instance is built, before launch has run.
   */
  private val notifications get() = AppHarness.module("AnonNotifications")
  private val app get() = AppHarness.app
  private val manager get() = app.getSystemService(NotificationManager::class.java)!!

  /**
   * Builds the PendingIntent that a notification with this tag and kind carries and returns the
   * Intent saved in its shadow, so a test can deliver that intent itself.
   */
  private fun tap(kind: String = "incoming", tag: String = "n-1"): Intent =
    shadowOf(NotificationTapStore.tapIntent(app, tag, kind)).savedIntent

  /**
   * Turns a result Bundle into a Map so a whole permission answer can be compared with one
   * assertEquals.
   */
  private fun Bundle.toMap() = keySet().associateWith { get(it) }

  @Test
  fun ensureChannelsAndLanguage() {
    AppHarness.launch()
    await(notifications.call("ensureChannels"))
    // sync is the quiet channel: low importance, no badge, no vibration and no sound; activity,
    // checked next, has default importance and shows a badge.
    val sync = manager.getNotificationChannel("sync")
    assertEquals(NotificationManager.IMPORTANCE_LOW, sync.importance)
    assertEquals("Background sync", sync.name)
    assertEquals("Progress while your wallet finishes syncing in the background.", sync.description)
    assertFalse(sync.canShowBadge() || sync.shouldVibrate())
    assertNull(sync.sound)
    val activity = manager.getNotificationChannel("activity")
    assertEquals(NotificationManager.IMPORTANCE_DEFAULT, activity.importance)
    assertEquals("Wallet activity", activity.name)
    assertTrue(activity.canShowBadge())

    val prefs = app.getSharedPreferences("anon_notification_channels", Context.MODE_PRIVATE)
    await(notifications.call("setChannelLanguage", "de"))
    assertEquals("de", prefs.getString("language", null))
    // Setting the language again with an empty string removes the stored key instead of keeping a
    // value.
    await(notifications.call("setChannelLanguage", ""))
    assertFalse(prefs.contains("language"))

    // A null channel asks only about the app-wide switch; a channel id also takes that channel's
    // importance into account.
    assertEquals(true, notifications.call("areNotificationsEnabled", null))
    manager.deleteNotificationChannel("activity")
    // Recreating activity with IMPORTANCE_NONE blocks that channel alone; sync still reports true,
    // and so does the app-wide switch until it is turned off below.
    manager.createNotificationChannel(NotificationChannel("activity", "Wallet activity", NotificationManager.IMPORTANCE_NONE))
    assertEquals(false, notifications.call("areNotificationsEnabled", "activity"))
    assertEquals(true, notifications.call("areNotificationsEnabled", "sync"))
    shadowOf(manager).setNotificationsEnabled(false)
    assertEquals(false, notifications.call("areNotificationsEnabled", null))
  }

  @Test
  fun notifyPostsATaggedNotificationWithATapIntentAndCancelRemovesIt() {
    AppHarness.launch()
    // The last argument chooses the group: false, as here, leaves the notification ungrouped, and
    // true, in the second call, puts it in the "silent" group.
    await(notifications.call("notify", "n-1", "incoming", "Payment received", "You received 0.25 ANON", "/activity", false))
    // The notification is looked up by its tag with id 1, and kind "incoming" lands on the
    // activity channel.
    val posted = shadowOf(manager).getNotification("n-1", 1)
    assertEquals("activity", posted.channelId)
    assertEquals("Payment received", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
    assertEquals("You received 0.25 ANON", posted.extras.getString(NotificationCompat.EXTRA_TEXT))
    assertEquals(R.drawable.ic_notification, posted.smallIcon.resId)
    assertNull(posted.group)
    val tap = shadowOf(posted.contentIntent).savedIntent
    assertEquals(MainActivity::class.java.name, tap.component!!.className)
    assertEquals("incoming", tap.getStringExtra("com.calrarel.anon.notify.KIND"))
    // Each tap intent carries a nonce, and the next test relies on it so that a replayed tap is
    // reported only once.
    assertNotNull(tap.getStringExtra("com.calrarel.anon.notify.NONCE"))

    await(notifications.call("notify", "n-2", "verified", "Funds ready", "0.25 ANON verified", "/activity", true))
    assertEquals("silent", shadowOf(manager).getNotification("n-2", 1).group)
    await(notifications.call("cancel", "n-1"))
    // cancel removes the notification by its tag alone, and the same id 1 is used.
    assertNull(shadowOf(manager).getNotification("n-1", 1))
  }

  @Test
  fun tapsAreSentOncePerNonceAndAColdStartTapIsConsumed() {
    val activity = AppHarness.launch()
    val events = mutableListOf<Map<String, Any?>?>()
    notifications.addListener("onNotificationTap") { events += it }
    val tap = tap()
    // Intent(tap) copies the extras, so both deliveries carry the same nonce and the second adds
    // no event.
    activity.newIntent(Intent(tap))
    activity.newIntent(Intent(tap))
    assertEquals(listOf(mapOf("kind" to "incoming")), events)

    // A tap used as the launch intent is read through consumeTap; the first call returns its kind
    // and the second finds nothing.
    AppHarness.launch(tap("verified"))
    assertEquals(mapOf("kind" to "verified"), notifications.call("consumeTap"))
    assertNull(notifications.call("consumeTap"))
  }

  @Test
  fun permissionsAreReadAndAskedInAStartedActivity() {
    val activity = AppHarness.launch()
    assertEquals(
      mapOf("status" to "undetermined", "expires" to "never", "granted" to false, "canAskAgain" to true),
      (await(notifications.call("getPermissions")) as Bundle).toMap(),
    )
    // Not awaited yet, because the result stays pending until the activity's permission callback
    // below runs.
    val asked = notifications.call("requestPermissions")
    AppHarness.until { shadowOf(activity.get()).lastRequestedPermission != null }
    val request = shadowOf(activity.get()).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    // Robolectric only records the request, so the test grants the permission in the shadow first
    // and then feeds the result back. The status read afterwards is then "granted".
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals(
      mapOf("status" to "granted", "expires" to "never", "granted" to true, "canAskAgain" to true),
      (await(asked) as Bundle).toMap(),
    )

    // After pause and stop there is no started activity to ask through, so requestPermissions
    // fails with ERR_NOTIFICATIONS_NO_ACTIVITY. If it succeeded, the cast would fail on null.
    activity.pause().stop()
    val refused = runCatching { await(notifications.call("requestPermissions")) }.exceptionOrNull() as CodedException
    assertEquals("ERR_NOTIFICATIONS_NO_ACTIVITY", refused.code)
  }

  @Test
  fun legacyPermissionsBelowApi33FollowTheAppSwitch() {
    AppHarness.launch()
    // Below API 33 there is no runtime POST_NOTIFICATIONS permission. The module then answers from
    // the app-wide switch: "granted" without a dialog, with canAskAgain false, and "denied" once
    // the switch is off.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
    try {
      assertEquals(
        mapOf("status" to "granted", "expires" to "never", "granted" to true, "canAskAgain" to false),
        (await(notifications.call("requestPermissions")) as Bundle).toMap(),
      )
      shadowOf(manager).setNotificationsEnabled(false)
      assertEquals("denied", (await(notifications.call("getPermissions")) as Bundle).getString("status"))
    } finally {
      // Puts SDK_INT back to 35 even when an assertion above fails.
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
    }
  }

  @Test
  fun tapStoreRemembersTheNewestEightNoncesAndTheActivityIntentWins() {
    AppHarness.launch()
    // Nine taps with distinct tags, and each one's first absorb returns its kind.
    val taps = (1..9).map { tap(tag = "n-$it") }
    taps.forEach { assertEquals("incoming", NotificationTapStore.absorb(app, Intent(it))) }
    // The ninth and newest nonce is already remembered, so absorbing it again gives null.
    assertNull(NotificationTapStore.absorb(app, Intent(taps[8])))
    // Only eight nonces are kept, so adding the ninth pushed out the first, and that first tap
    // counts as new again.
    assertEquals("incoming", NotificationTapStore.absorb(app, Intent(taps[0])))
    // An intent without tap extras gives null.
    assertNull(NotificationTapStore.absorb(app, Intent(Intent.ACTION_MAIN)))

    NotificationTapStore.absorb(app, tap("incoming"))
    // drain returns the kind of the activity's own tap intent, "verified", not the earlier
    // absorbed "incoming". drain with no intent then gives null, so the earlier tap is not handed
    // out later either.
    assertEquals("verified", NotificationTapStore.drain(app, tap("verified")))
    assertNull(NotificationTapStore.drain(app, null))
  }
}
