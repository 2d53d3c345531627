// Stand-in for React Native's com.facebook.react.ReactApplication.
package com.facebook.react

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost?
    get() = null
}
