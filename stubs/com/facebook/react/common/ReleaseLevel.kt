// Stand-in for React Native's com.facebook.react.common.ReleaseLevel.
package com.facebook.react.common

enum class ReleaseLevel {
  EXPERIMENTAL,
  CANARY,
  STABLE,
}
