package com.calrarel.anon

import expohost.ExpoLifecycle
import expohost.ExpoReactNativeHost
import android.app.Application
import android.content.res.Configuration
import com.facebook.react.O_2
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchEntryPoint
import com.facebook.react.defaults.DefaultReactNativeHost
import reactcommon.ReleaseLevel

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = ExpoReactNativeHost(
      this,
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages

        // The JS module name is used when the bundle is served by the development bundler.
        override fun getJSMainModuleName(): String = ".expo/.virtual-metro-entry"

        // This always returns false, so developer support is off in every build of this host.
        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
      })

  override val reactHost: ReactHost
    get() = ExpoReactNativeHost.createReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // If the name is not a ReleaseLevel constant, valueOf throws and the level falls back to
    // STABLE. Either way a level is set before O_2.a and ExpoLifecycle.onCreate run.
    DefaultNewArchEntryPoint.releaseLevel =
      try {
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (_: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    O_2.a(this)
    ExpoLifecycle.onCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ExpoLifecycle.onConfigurationChanged(this, newConfig)
  }

}
