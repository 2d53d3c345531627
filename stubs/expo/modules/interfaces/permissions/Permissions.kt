// Stand-in for Expo's expo.modules.interfaces.permissions.Permissions: the permissions service and
// the helpers that answer a JS promise with {status, expires, granted, canAskAgain}.
package expo.modules.interfaces.permissions

import android.os.Bundle
import expo.modules.kotlin.Promise

class PermissionsResponse(val status: PermissionsStatus, val canAskAgain: Boolean)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
  fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)

  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)

  companion object {
    @JvmStatic
    fun getPermissionsWithPermissionsManager(permissionsManager: Permissions?, promise: Promise, vararg permissions: String) {
      val manager = permissionsManager ?: return noManager(promise)
      manager.getPermissions({ promise.resolve(response(it)) }, *permissions)
    }

    @JvmStatic
    fun askForPermissionsWithPermissionsManager(permissionsManager: Permissions?, promise: Promise, vararg permissions: String) {
      val manager = permissionsManager ?: return noManager(promise)
      manager.askForPermissions({ promise.resolve(response(it)) }, *permissions)
    }

    private fun noManager(promise: Promise) =
      promise.reject("E_NO_PERMISSIONS", "Permissions module is null. Are you sure all the installed Expo modules are properly linked?", null)

    /** Granted only when all are; denied when any is; otherwise undetermined. */
    private fun response(result: Map<String, PermissionsResponse>): Bundle {
      val statuses = result.values.map { it.status }
      val status = when {
        statuses.all { it == PermissionsStatus.GRANTED } -> PermissionsStatus.GRANTED
        statuses.any { it == PermissionsStatus.DENIED } -> PermissionsStatus.DENIED
        else -> PermissionsStatus.UNDETERMINED
      }
      return Bundle().apply {
        putString("status", status.status)
        putString("expires", "never")
        putBoolean("granted", status == PermissionsStatus.GRANTED)
        putBoolean("canAskAgain", result.values.all { it.canAskAgain })
      }
    }
  }
}
