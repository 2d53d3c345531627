// Stand-in for Expo's expo.modules.kotlin.viewevent.EventDispatcher: a view property whose name is
// the event; calling it sends the event to the view's JS listener.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { body -> thisRef.dispatchEvent(property.name, body) }
}
