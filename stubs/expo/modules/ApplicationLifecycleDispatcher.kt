// Stand-in for Expo's expo.modules.ApplicationLifecycleDispatcher. It tells the application
// lifecycle listeners of the app's Expo packages; none of this app's packages registers one, so
// there is no one to tell.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  @JvmStatic
  fun onApplicationCreate(application: Application) = Unit

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) = Unit
}
