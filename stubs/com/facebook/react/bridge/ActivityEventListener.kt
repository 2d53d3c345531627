// Stand-in for React Native's com.facebook.react.bridge.ActivityEventListener.
package com.facebook.react.bridge

import android.content.Intent

interface ActivityEventListener {
  /**
   * React Native's listener also has onActivityResult, which this stub lacks.
   */
  fun onNewIntent(intent: Intent)
}
