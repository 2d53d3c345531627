// Stand-in for Expo's native module that carries its module runtime in the React instance; JS
// reaches every Expo module through its AppContext.
package expo.modules.kotlin

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.modules.Module

class ExpoBridgeModule(reactContext: ReactApplicationContext, modules: List<Class<out Module>>) : NativeModule {
  val appContext = AppContext(reactContext, modules)

  override fun getName(): String = NAME

  override fun invalidate() = appContext.onDestroy()

  companion object {
    const val NAME = "ExpoModulesCore"
  }
}
