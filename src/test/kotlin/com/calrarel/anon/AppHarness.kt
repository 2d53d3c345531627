package com.calrarel.anon

import android.os.Looper
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ExpoBridgeModule
import expo.modules.kotlin.ModuleHolder
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The device's part and the JS side's part of a test: launching the app and calling its modules. */
object AppHarness {
  val app: MainApplication
    get() = RuntimeEnvironment.getApplication() as MainApplication

  /** Launches the manifest's launcher activity, as the home screen does. */
  fun launch(): ActivityController<MainActivity> {
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val activityClass = Class.forName(intent.component!!.className) as Class<MainActivity>
    return Robolectric.buildActivity(activityClass, intent).setup()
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
      future.getNow(null).also { check(future.isDone) { "promise still pending" } }
    } catch (error: ExecutionException) {
      throw error.cause!!
    } catch (error: java.util.concurrent.CompletionException) {
      throw error.cause!!
    }
  }
}
