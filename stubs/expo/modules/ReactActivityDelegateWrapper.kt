// Stand-in for Expo's expo.modules.ReactActivityDelegateWrapper: hands every call on to the app's
// own delegate (no Expo package of this app adds activity lifecycle listeners of its own).
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost

class ReactActivityDelegateWrapper(
  activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {
  override fun getMainComponentName(): String? = delegate.mainComponentName

  override fun getReactHost(): ReactHost = delegate.reactHost

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()

  override fun onNewIntent(intent: Intent): Boolean = delegate.onNewIntent(intent)

  override fun onBackPressed(): Boolean = delegate.onBackPressed()

  override fun onConfigurationChanged(newConfig: Configuration) = delegate.onConfigurationChanged(newConfig)
}
