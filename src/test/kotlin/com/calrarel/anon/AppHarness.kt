/*
 * Drives the app under Robolectric the way a device and the JS side would. launch imitates a fresh
 * process start and returns the launched activity. until, idle and await pump the main looper
 * while module threads finish. module and expo look up modules as JS would. Tests call launch
 * first, because reactContext, expo and module all read the host that launch brings up.
 */
package com.calrarel.anon

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.calrarel.anon.backgroundruntime.AnonBackgroundRuntimeService
import com.calrarel.anon.backgroundruntime.BackgroundRuntimeStore
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ExpoBridgeModule
import expo.modules.kotlin.ModuleHolder
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/** The device's part and the JS side's part of a test: launching the app and calling its modules. */
object AppHarness {
  val app: MainApplication
    get() = RuntimeEnvironment.getApplication() as MainApplication

  /**
   * Remembered so that the next launch can destroy the previous test's React host before starting
   * another.
   */
  private var lastHost: ReactHost? = null

  /**
   * Launches the manifest's launcher activity, as the home screen does, in a fresh process: what an
   * earlier test left in this sandbox's shared statics is ended first.
   */
  fun launch(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): ActivityController<MainActivity> {
    lastHost?.destroy("process ended", null)
    lastHost = app.reactHost
    // These flags live in a process-wide object that outlives a test within one sandbox, so they
    // are cleared by hand.
    BackgroundRuntimeStore.warmPollArmed = false
    BackgroundRuntimeStore.warmSuspendedUntilForeground = false
    // Drains earlier stop requests so that later checks of nextStoppedService see only the stops
    // made in this test.
    while (shadowOf(app).nextStoppedService != null) continue
    // A new process has a new androidx-startup AppInitializer and a ProcessLifecycleOwner that has
    // seen no activity, and attaches it to this app.
    ReflectionHelpers.setStaticField(AppInitializer::class.java, "sInstance", null)
    val processOwner = ProcessLifecycleOwner.get()
    // Zero started and resumed counts, with pause and stop already sent, put the lifecycle owner
    // in its never-started state. The first activity start is then seen as the app coming to the
    // foreground.
    mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)
      .forEach { (field, value) -> ReflectionHelpers.setField(processOwner, field, value) }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
    // setup takes the activity through create, start, resume and visible, so the test begins with
    // a resumed activity.
    return Robolectric.buildActivity(activityClass, intent).setup()
  }

  /** Runs the main looper until [condition] holds (a module thread may be working on it). */
  fun until(condition: () -> Boolean) {
    // The deadline is wall-clock time because the condition may depend on a module thread. Missing
    // it throws IllegalStateException with the message timed out.
    val end = System.currentTimeMillis() + 5_000
    while (!condition() && System.currentTimeMillis() < end) {
      idle()
      Thread.sleep(5)
    }
    check(condition()) { "timed out" }
  }

  /** Lets the main looper run [ms] of device time. */
  fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /** The device starting the service the app last asked for. */
  fun startRequestedService(): ServiceController<AnonBackgroundRuntimeService> {
    val intent = shadowOf(app).nextStartedService
    assertEquals(AnonBackgroundRuntimeService::class.java.name, intent.component!!.className)
    // startId 1 marks the first start; tests that send later starts pass their own ids.
    return Robolectric.buildService(AnonBackgroundRuntimeService::class.java, intent).create().startCommand(0, 1)
  }

  val reactContext: ReactContext
    get() = app.reactHost.currentReactContext!!

  /** Expo's runtime in the running React instance. */
  val expo: AppContext
    get() = (reactContext.getNativeModule(ExpoBridgeModule.NAME) as ExpoBridgeModule).appContext

  /** JS's requireNativeModule. */
  fun module(name: String): ModuleHolder = expo.module(name)!!

  /** Awaits a JS promise, running the main looper meanwhile; a rejection is thrown as its CodedException. */
  fun await(promise: Any?, timeoutMs: Long = 5_000): Any? {
    val future = promise as CompletableFuture<*>
    val end = System.currentTimeMillis() + timeoutMs
    while (!future.isDone && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return try {
      // A pending future and one resolved with null both give null from getNow, so the check tells
      // the two apart and fails only when the promise is still pending.
      future.getNow(null).also { check(future.isDone) { "promise still pending" } }
    } catch (error: CompletionException) {
      throw error.cause!!
    }
  }
}
