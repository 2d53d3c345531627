package com.calrarel.anon

import expo.modules.ReactActivityDelegateWrapper
import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // The splash screen is shown before super.onCreate runs.
    SplashScreenManager.registerOnActivity(this)
    // Passes null instead of savedInstanceState, so a recreated activity never restores its saved
    // instance state.
    super.onCreate(null)
  }
  /**
   * Returns the name of the main component registered from JavaScript.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate], wrapping a [DefaultReactActivityDelegate].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(this, true, object : DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {})
  }

  /**
   * On Android 11 and lower, moves the task to the back instead of running the default handling when possible.
   */
  override fun invokeDefaultOnBackPressed() {
    // On Android 11 and lower, back sends the task to the background. The default handling runs
    // only when moveTaskToBack reports that the task did not move.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }
}
