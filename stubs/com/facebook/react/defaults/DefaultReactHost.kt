// Stand-in for React Native's com.facebook.react.defaults.DefaultReactHost: one React host per
// process (per Application instance), built from the app's ReactNativeHost packages.
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.runtime.ReactHostImpl

object DefaultReactHost {
  private var reactHost: ReactHostImpl? = null

  @JvmStatic
  @Synchronized
  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost {
    val application = context.applicationContext
    // A call with another application context builds and keeps a new host here; React Native's
    // keeps the first host it built for the process.
    reactHost?.takeIf { it.context === application }?.let { return it }
    return ReactHostImpl(application, reactNativeHost.packages).also { reactHost = it }
  }
}
