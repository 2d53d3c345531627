// Stand-in for React Native's com.facebook.react.module.model.ReactModuleInfoProvider.
package com.facebook.react.module.model

fun interface ReactModuleInfoProvider {
  fun getReactModuleInfos(): Map<String, ReactModuleInfo>
}
