// Stand-in for React Native's com.facebook.react.turbomodule.core.interfaces.TurboModule.
package com.facebook.react.turbomodule.core.interfaces

interface TurboModule
