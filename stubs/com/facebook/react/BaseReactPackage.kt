// Stand-in for React Native's com.facebook.react.BaseReactPackage: a package whose modules are made
// by name, on first use unless their info asks for eager init.
package com.facebook.react

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfoProvider

abstract class BaseReactPackage : ReactPackage {
  abstract override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

  abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    getReactModuleInfoProvider().getReactModuleInfos().values
      .filter { it.needsEagerInit }
      .mapNotNull { getModule(it.name, reactContext) }
}
