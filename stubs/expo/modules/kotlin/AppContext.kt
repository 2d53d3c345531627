// Stand-in for Expo's expo.modules.kotlin.AppContext: makes each module, builds its definition,
// dispatches OnCreate / OnDestroy / OnNewIntent, and is what the JS side talks to: a module by
// name, its functions by name, its events, and its views.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.ReactApplicationContext
import expo.modules.adapters.react.permissions.PermissionsService
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.views.ExpoView
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AppContext(reactContext: ReactApplicationContext, modules: List<Class<out Module>>) : ActivityEventListener {
  private val reactContextHolder = WeakReference(reactContext)

  val reactContext: Context?
    get() = reactContextHolder.get()

  val currentActivity: Activity?
    get() = reactContextHolder.get()?.currentActivity

  val permissions: Permissions? = PermissionsService(reactContext)

  /** The queue AsyncFunction bodies run on. */
  val modulesQueue: ExecutorService =
    Executors.newSingleThreadExecutor { Thread(it, "expo.modules.AsyncFunctionQueue").apply { isDaemon = true } }

  private val holders: Map<String, ModuleHolder> =
    modules.map { ModuleHolder(it.getDeclaredConstructor().newInstance(), this) }.associateBy { it.name }

  init {
    reactContext.addActivityEventListener(this)
    holders.values.forEach { it.definition.onCreate?.invoke() }
  }

  /** JS's requireNativeModule: the module of that Name, or null. */
  fun module(name: String): ModuleHolder? = holders[name]

  val moduleNames: Set<String>
    get() = holders.keys

  /** JS mounting a module's view: made in the current activity, its events going to [listeners]. */
  fun createView(moduleName: String, listeners: Map<String, (Map<String, Any?>) -> Unit>): View {
    val view = requireNotNull(holders[moduleName]?.definition?.view) { "$moduleName has no view" }
    val context = currentActivity ?: reactContext ?: throw IllegalStateException("No context to make a view in")
    return view.viewClass.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, this)
      .also { it.eventListeners = listeners.filterKeys(view.events::contains) }
  }

  /**
   * Only new intents reach the modules here; Expo's AppContext also passes activity results on to
   * the modules' OnActivityResult handlers.
   */
  override fun onNewIntent(intent: Intent) {
    holders.values.forEach { it.definition.onNewIntent?.invoke(intent) }
  }

  fun onDestroy() {
    holders.values.forEach { it.definition.onDestroy?.invoke() }
    modulesQueue.shutdown()
  }
}
