// Stand-in for Expo's expo.modules.kotlin.ModuleHolder: one module, its definition, and the JS
// side's calls into it and listeners on it.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.exception.UnexpectedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class ModuleHolder(val module: Module, internal val appContext: AppContext) {
  private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Map<String, Any?>?) -> Unit>>()

  val definition: ModuleDefinitionData

  init {
    module.holder = this
    definition = module.definition()
  }

  val name: String
    get() = definition.name

  fun addListener(event: String, listener: (Map<String, Any?>?) -> Unit) {
    listeners.getOrPut(event) { CopyOnWriteArrayList() }.add(listener)
  }

  fun emit(event: String, body: Map<String, Any?>?) {
    if (event in definition.events) listeners[event]?.forEach { it(body) }
  }

  /**
   * JS calling a function: a Function's value, or for an AsyncFunction the promise, settled on the
   * modules queue. Throws a [CodedException] for an unknown function or a failing Function.
   */
  fun call(function: String, vararg args: Any?): Any? {
    val spec = definition.functions[function] ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "$name.$function is not a function", null)
    if (!spec.async) {
      return try {
        spec.body(args.toList(), null).takeUnless { it == Unit }
      } catch (error: Throwable) {
        throw error as? CodedException ?: UnexpectedException(error)
      }
    }
    val result = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        result.complete(value.takeUnless { it == Unit })
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        result.completeExceptionally(CodedException(code, message, cause))
      }
    }
    appContext.modulesQueue.execute {
      try {
        val value = spec.body(args.toList(), promise)
        // A body that takes the promise settles it itself.
        if (!spec.takesPromise) promise.resolve(value)
      } catch (error: Throwable) {
        promise.reject(error as? CodedException ?: UnexpectedException(error))
      }
    }
    return result
  }
}
