// Stand-in for Expo's expo.modules.kotlin.modules.Module and its ModuleDefinition DSL: what a
// module declares (Name, Events, Function, AsyncFunction, OnCreate, OnDestroy, OnNewIntent, View),
// kept as data that the AppContext runs.
@file:Suppress("FunctionName")

package expo.modules.kotlin.modules

import android.content.Intent
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.Promise
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KClass

abstract class Module {
  internal var holder: ModuleHolder? = null

  val appContext: AppContext
    get() = requireNotNull(holder) { "The module is not registered" }.appContext

  abstract fun definition(): ModuleDefinitionData

  /** Sends [name] with [body] to the module's JS listeners. */
  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    holder?.emit(name, body)
  }
}

class FunctionSpec(val async: Boolean, val takesPromise: Boolean, val body: (args: List<Any?>, promise: Promise?) -> Any?)

class ViewDefinition(val viewClass: KClass<out ExpoView>, val events: Set<String>)

class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val functions: Map<String, FunctionSpec>,
  val onCreate: (() -> Unit)?,
  val onDestroy: (() -> Unit)?,
  val onNewIntent: ((Intent) -> Unit)?,
  val view: ViewDefinition?,
)

inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

/** A JS value as parameter type [T]: JS numbers arrive as any Number, the promise is the caller's. */
@PublishedApi
internal inline fun <reified T> argument(args: List<Any?>, index: Int, promise: Promise?): T {
  if (T::class == Promise::class) return promise as T
  /**
   * A missing argument reads as null, and numbers convert only to Double and Int, with any other
   * mismatch failing as a cast; Expo's checks the argument count and converts each value,
   * rejecting with a coded error.
   */
  val value = args.getOrNull(index)
  return when {
    value is Number && T::class == Double::class -> value.toDouble() as T
    value is Number && T::class == Int::class -> value.toInt() as T
    else -> value as T
  }
}

open class EventsBuilder {
  val events = LinkedHashSet<String>()

  fun Events(vararg names: String) {
    events += names
  }
}

/**
 * Keeps only Events; Expo's view builder also declares Prop setters and other view hooks.
 */
class ViewDefinitionBuilder : EventsBuilder()

class ModuleDefinitionBuilder : EventsBuilder() {
  private var name: String? = null
  private var onCreate: (() -> Unit)? = null
  private var onDestroy: (() -> Unit)? = null
  private var onNewIntent: ((Intent) -> Unit)? = null
  private var view: ViewDefinition? = null

  @PublishedApi internal val functions = LinkedHashMap<String, FunctionSpec>()

  fun Name(name: String) {
    this.name = name
  }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnNewIntent(body: (Intent) -> Unit) {
    onNewIntent = body
  }

  fun <T : ExpoView> View(viewClass: KClass<T>, body: ViewDefinitionBuilder.() -> Unit) {
    view = ViewDefinition(viewClass, ViewDefinitionBuilder().apply(body).events)
  }

  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) {
    functions[name] = FunctionSpec(false, false) { _, _ -> body() }
  }

  inline fun <reified R> Function(name: String, crossinline body: () -> R) {
    functions[name] = FunctionSpec(false, false) { _, _ -> body() }
  }

  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionSpec(false, false) { a, p -> body(argument(a, 0, p)) }
  }

  inline fun <reified R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) {
    functions[name] = FunctionSpec(false, false) { a, p -> body(argument(a, 0, p), argument(a, 1, p), argument(a, 2, p)) }
  }

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) {
    functions[name] = FunctionSpec(true, false) { _, _ -> body() }
  }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionSpec(true, P0::class == Promise::class) { a, p -> body(argument(a, 0, p)) }
  }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = FunctionSpec(true, P1::class == Promise::class) { a, p -> body(argument(a, 0, p), argument(a, 1, p)) }
  }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) {
    functions[name] = FunctionSpec(true, P2::class == Promise::class) { a, p -> body(argument(a, 0, p), argument(a, 1, p), argument(a, 2, p)) }
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) {
    functions[name] = FunctionSpec(true, P3::class == Promise::class) { a, p -> body(argument(a, 0, p), argument(a, 1, p), argument(a, 2, p), argument(a, 3, p)) }
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4, reified P5> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) {
    functions[name] = FunctionSpec(true, P5::class == Promise::class) { a, p ->
      body(argument(a, 0, p), argument(a, 1, p), argument(a, 2, p), argument(a, 3, p), argument(a, 4, p), argument(a, 5, p))
    }
  }

  /**
   * Without a Name this throws; Expo's builder falls back to the module class's simple name.
   */
  fun build() = ModuleDefinitionData(
    requireNotNull(name) { "A module needs a Name" }, events, functions, onCreate, onDestroy, onNewIntent, view,
  )
}
