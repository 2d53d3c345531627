// Stand-in for React Native's com.facebook.react.ReactHost: the app's one React instance.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler

interface ReactHost {
  /** The running instance's context, null before [start] and after [destroy]. */
  val currentReactContext: ReactContext?

  fun start()

  fun onHostResume(activity: Activity, defaultBackButtonHandler: DefaultHardwareBackBtnHandler?)

  fun onHostPause(activity: Activity)

  fun onHostDestroy(activity: Activity)

  fun onNewIntent(intent: Intent)

  fun onBackPressed(): Boolean

  fun onConfigurationChanged(context: Context)

  fun destroy(reason: String, ex: Exception?)
}
