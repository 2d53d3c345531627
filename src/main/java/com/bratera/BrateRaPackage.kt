/*
 * Registers the BrateRa module with React Native. getModule builds it only when asked for its
 * exact name, and the info provider advertises that same name.
 */
package com.bratera

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class BrateRaPackage : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == BrateRaModule.NAME) {
      BrateRaModule(reactContext)
    } else {
      null
    }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    // Flags in order: does not override an existing module, is not eagerly initialized, is not a
    // C++ module, and is a TurboModule.
    hashMapOf(
      BrateRaModule.NAME to ReactModuleInfo(
        BrateRaModule.NAME,
        BrateRaModule.NAME,
        false,
        false,
        false,
        true
      )
    )
  }
}
