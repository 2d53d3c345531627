/*
 * Holds the open background windows keyed by id, the service and warm-poll flags, and the single
 * listener that warm events go to. The module adds, updates and removes windows. The service reads
 * chrome for its card, registers through attach, and is stopped by releaseService. Window access
 * takes lock, while the three flags are volatile and read without it.
 */
package com.calrarel.anon.backgroundruntime

import android.app.Service
import androidx.core.app.ServiceCompat

/**
 * The open windows and the state of the foreground service, shared by the module, the service and
 * the warm-poll controller. Called from the main thread and from module threads, so every window
 * access holds [lock].
 */
object BackgroundRuntimeStore {
  private val lock = Any()
  /**
   * Insertion order is kept, and putting a new value under an existing key in update keeps that
   * key's place. So snapshot order and chrome's choice of the newest window both follow the order
   * windows began.
   */
  private val windows = LinkedHashMap<String, BackgroundWindow>()
  private var service: Service? = null
  private var eventListener: ((String, String) -> Unit)? = null

  /** True from the service's foreground start until it is destroyed. */
  @Volatile var serviceRunning = false
    private set

  @Volatile var warmPollArmed = false

  /** Set by the service when the system ends it during a warm window; cleared in the foreground. */
  @Volatile var warmSuspendedUntilForeground = false

  val isEmpty: Boolean get() = synchronized(lock) { windows.isEmpty() }

  /** Adds [window]; false when a window with its id is already open. */
  fun add(window: BackgroundWindow): Boolean = synchronized(lock) {
    if (windows.containsKey(window.id)) false else { windows[window.id] = window; true }
  }

  fun remove(id: String): Boolean = synchronized(lock) { windows.remove(id) != null }

  /** Sets the progress of an open window; false when [id] is unknown. */
  fun update(id: String, fraction: Double?, label: String?): Boolean = synchronized(lock) {
    val window = windows[id] ?: return false
    windows[id] = window.copy(fraction = fraction, label = label)
    true
  }

  /** The open windows in the order they began, or null when there are none. */
  fun snapshot(): List<BackgroundWindow>? = synchronized(lock) { windows.values.toList().ifEmpty { null } }

  /** The window the card shows: the newest real window, else the warm-poll one. */
  fun chrome(): BackgroundWindow? = synchronized(lock) {
    // Example: with sync-1, then warm-poll, then sync-2 open, sync-2 is shown. Once only warm-poll
    // remains, it is shown. A window with a null kind counts as a real window.
    windows.values.lastOrNull { it.kind != "warm-poll" } ?: windows.values.lastOrNull()
  }

  /** Drops every window, as when the module goes away. */
  fun drain() = synchronized(lock) { windows.clear() }

  /** Called by the service once it runs in the foreground, and with null when it is destroyed. */
  fun attach(running: Service?) {
    service = running
    serviceRunning = running != null
  }

  /** Takes the service out of the foreground, removing its card, and lets it stop. */
  fun releaseService() {
    // With no attached service, release does nothing.
    val running = service ?: return
    ServiceCompat.stopForeground(running, ServiceCompat.STOP_FOREGROUND_REMOVE)
    running.stopSelf()
  }

  fun emitWarm(type: String) {
    // Warm events always go out under the fixed id warm-poll:native, the same window id that
    // onTimeout removes. With no listener set, the call does nothing.
    eventListener?.invoke("warm-poll:native", type)
  }

  fun setEventListener(listener: (id: String, type: String) -> Unit) {
    eventListener = listener
  }

  fun clearEventListener() {
    eventListener = null
  }
}
