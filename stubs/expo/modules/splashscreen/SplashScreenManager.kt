// Stand-in for expo-splash-screen's expo.modules.splashscreen.SplashScreenManager. The real one
// keeps a splash over the activity until JS hides it; this app ships no splash art, so nothing is
// drawn.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
  @JvmStatic
  fun registerOnActivity(activity: Activity) = Unit
}
