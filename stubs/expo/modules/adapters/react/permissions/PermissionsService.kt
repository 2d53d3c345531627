// Stand-in for Expo's expo.modules.adapters.react.permissions.PermissionsService: reads the app's
// runtime permissions and asks for them through the current PermissionAwareActivity. Like Expo's,
// it records a permission as asked before it looks for an activity to ask in.
package expo.modules.adapters.react.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.PermissionAwareActivity
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus

class PermissionsService(private val reactContext: ReactContext) : Permissions {
  private val asked = reactContext.getSharedPreferences("expo.modules.permissions.asked", Context.MODE_PRIVATE)

  override fun getPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    responseListener.onResult(permissions.associateWith(::response))
  }

  override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
    asked.edit().apply { permissions.forEach { putBoolean(it, true) } }.apply()
    val activity = reactContext.currentActivity as? PermissionAwareActivity
      ?: return getPermissions(responseListener, *permissions)
    activity.requestPermissions(arrayOf(*permissions), REQUEST_CODE) { requestCode, _, _ ->
      if (requestCode != REQUEST_CODE) return@requestPermissions false
      getPermissions(responseListener, *permissions)
      true
    }
  }

  private fun response(permission: String): PermissionsResponse {
    // WRITE_SETTINGS is checked here like any runtime permission; Expo's service reads it through
    // Settings.System.canWrite and asks for it in the system settings screen.
    if (ContextCompat.checkSelfPermission(reactContext, permission) == PackageManager.PERMISSION_GRANTED) {
      return PermissionsResponse(PermissionsStatus.GRANTED, true)
    }
    if (!asked.getBoolean(permission, false)) return PermissionsResponse(PermissionsStatus.UNDETERMINED, true)
    val rationale = reactContext.currentActivity?.shouldShowRequestPermissionRationale(permission) ?: false
    return PermissionsResponse(PermissionsStatus.DENIED, rationale)
  }

  private companion object {
    const val REQUEST_CODE = 13
  }
}
