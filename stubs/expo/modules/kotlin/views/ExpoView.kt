// Stand-in for Expo's expo.modules.kotlin.views.ExpoView: the base of a module's native view.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  /** The JS props listening to this view's declared events. */
  internal var eventListeners: Map<String, (Map<String, Any?>) -> Unit> = emptyMap()

  internal fun dispatchEvent(name: String, body: Map<String, Any?>) {
    eventListeners[name]?.invoke(body)
  }
}
