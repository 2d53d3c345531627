// Stand-in for Expo's expo.modules.interfaces.permissions.PermissionsStatus.
package expo.modules.interfaces.permissions

enum class PermissionsStatus(val status: String) {
  GRANTED("granted"),
  UNDETERMINED("undetermined"),
  DENIED("denied"),
}
