// Stand-in for Expo's expo.modules.ReactNativeHostWrapper: the app's ReactNativeHost seen through
// Expo, and the app's React host made from it.
package expo.modules

import android.app.Application
import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost

class ReactNativeHostWrapper(application: Application, private val host: ReactNativeHost) : ReactNativeHost(application) {
  override fun getPackages(): List<ReactPackage> = host.packages

  override fun getJSMainModuleName(): String = host.jsMainModuleName

  override fun getUseDeveloperSupport(): Boolean = host.useDeveloperSupport

  companion object {
    @JvmStatic
    fun createReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
      DefaultReactHost.getDefaultReactHost(context, reactNativeHost)
  }
}
