// Stand-in for React Native's com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder.
package com.facebook.react.turbomodule.core.interfaces

interface CallInvokerHolder
