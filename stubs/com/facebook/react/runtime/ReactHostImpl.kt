// Stand-in for React Native's com.facebook.react.runtime.ReactHostImpl. Starting it makes the
// React context: the JS runtime's holders (an opaque non-zero handle stands for the runtime, which
// is not run here) and the native modules of every package. Activity events reach the context.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.turbomodule.core.CallInvokerHolderImpl
import java.util.concurrent.atomic.AtomicLong

class ReactHostImpl(val context: Context, private val packages: List<ReactPackage>) : ReactHost {
  @Volatile override var currentReactContext: ReactContext? = null
    private set
  private var defaultBackButtonHandler: DefaultHardwareBackBtnHandler? = null

  @Synchronized
  override fun start() {
    if (currentReactContext != null) return
    val reactContext = ReactApplicationContext(context)
    currentReactContext = reactContext
    // The context is made at once on the calling thread and no JS bundle is loaded; React Native's
    // start works asynchronously and loads and runs the bundle.
    reactContext.initialize(packages, JavaScriptContextHolder(runtimes.incrementAndGet()), CallInvokerHolderImpl())
  }

  override fun onHostResume(activity: Activity, defaultBackButtonHandler: DefaultHardwareBackBtnHandler?) {
    this.defaultBackButtonHandler = defaultBackButtonHandler
    currentReactContext?.onHostResume(activity)
  }

  override fun onHostPause(activity: Activity) {
    currentReactContext?.onHostPause()
  }

  override fun onHostDestroy(activity: Activity) {
    if (currentReactContext?.currentActivity === activity) {
      defaultBackButtonHandler = null
      currentReactContext?.onHostDestroy()
    }
  }

  override fun onNewIntent(intent: Intent) {
    currentReactContext?.onNewIntent(intent)
  }

  /**
   * Back presses go to JS's BackHandler; the app's bundle registers no listener of its own, so the
   * JS side answers with the default handling, as React Native's BackHandler does.
   */
  override fun onBackPressed(): Boolean {
    val handler = defaultBackButtonHandler ?: return false
    handler.invokeDefaultOnBackPressed()
    return true
  }

  /**
   * Ignored in this stub; React Native's hands the change on to the Appearance module of the
   * current context.
   */
  override fun onConfigurationChanged(context: Context) = Unit

  @Synchronized
  override fun destroy(reason: String, ex: Exception?) {
    currentReactContext?.destroy()
    currentReactContext = null
  }

  private companion object {
    val runtimes = AtomicLong()
  }
}
