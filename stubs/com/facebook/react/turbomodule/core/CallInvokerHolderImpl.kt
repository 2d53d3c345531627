// Stand-in for React Native's com.facebook.react.turbomodule.core.CallInvokerHolderImpl: the JS
// runtime's call invoker, handed to native code that schedules work on the JS thread.
package com.facebook.react.turbomodule.core

import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder

/**
 * Wraps no native invoker, unlike React Native's, which holds one from the JS runtime.
 */
class CallInvokerHolderImpl : CallInvokerHolder
