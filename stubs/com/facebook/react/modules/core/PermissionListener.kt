// Stand-in for React Native's com.facebook.react.modules.core.PermissionListener.
package com.facebook.react.modules.core

fun interface PermissionListener {
  /** True once the listener is done and may be dropped. */
  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean
}
