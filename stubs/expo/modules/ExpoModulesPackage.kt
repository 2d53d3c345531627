// Stand-in for Expo's expo.modules.ExpoModulesPackage: the React package that brings up Expo's
// module runtime (an AppContext holding the modules in ExpoModulesPackageList) with the instance.
package expo.modules

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.kotlin.ExpoBridgeModule

class ExpoModulesPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(ExpoBridgeModule(reactContext, ExpoModulesPackageList.getModulesList()))
}
