/*
 * Tracks the window's folding feature while the hosting lifecycle is at least STARTED, and reports
 * it to JavaScript as a map whose bounds are converted from pixels to density-independent units
 * relative to this view. Attaching registers a global layout listener and launches a window-layout
 * collector. Both feed emitLayout: the collector after each layout update, the listener after each
 * layout pass. emitLayout drops any event equal to the last one sent. Detaching cancels the
 * collector and clears the cached feature and event, so a reattached view sends its first event
 * again.
 */
package com.calrarel.anon.windowlayout

import android.annotation.SuppressLint
import android.content.Context
import android.view.ViewTreeObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Emits the folding feature reported by `androidx.window` through `onFoldChange`,
 * with its bounds given in density-independent units relative to this view.
 */
@SuppressLint("ViewConstructor")
class WindowLayoutView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onFoldChange by EventDispatcher()

  private var subscription: Job? = null
  /**
   * Fold last chosen by the collector; null when none is reported, which emitLayout sends as a
   * null fold.
   */
  private var feature: FoldingFeature? = null
  /**
   * Last map sent; Map equality compares nested values, so repeated identical layouts produce one
   * event.
   */
  private var lastEvent: Map<String, Any?>? = null
  /**
   * Reused buffer that getLocationInWindow fills with the view's x and y.
   */
  private val origin = IntArray(2)
  private val layoutListener =
      ViewTreeObserver.OnGlobalLayoutListener {
        emitLayout()
      }

  private fun emitLayout() {
    // Skips an unmeasured view; the layout listener calls again once the view has a size.
    if (width == 0 || height == 0) return
    val fold =
        feature?.let {
          // Subtracting the view's window origin makes the bounds relative to this view. For
          // example, a left edge of 1080 px, an origin x of 0 and a density of 2.625 give an x of
          // about 411.4.
          getLocationInWindow(origin)
          val bounds = it.bounds
          val density = resources.displayMetrics.density
          mapOf(
              "bounds" to
                  mapOf(
                      "x" to (bounds.left - origin[0]) / density,
                      "y" to (bounds.top - origin[1]) / density,
                      "width" to bounds.width() / density,
                      "height" to bounds.height() / density,
                  ),
              "orientation" to
                  if (it.orientation == FoldingFeature.Orientation.VERTICAL) {
                    "vertical"
                  } else {
                    "horizontal"
                  },
              "state" to
                  if (it.state ==
                      FoldingFeature.State.HALF_OPENED
                  ) {
                    "half-opened"
                  } else {
                    "flat"
                  },
              "isSeparating" to it.isSeparating,
              "occlusion" to
                  if (it.occlusionType ==
                      FoldingFeature.OcclusionType.FULL
                  ) {
                    "full"
                  } else {
                    "none"
                  },
          )
        }
    val event = mapOf("fold" to fold)
    if (event != lastEvent) {
      lastEvent = event
      onFoldChange(event)
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Without an activity or a view-tree lifecycle owner, neither the listener nor the collector
    // is set up.
    val activity = appContext.currentActivity ?: return
    val owner = findViewTreeLifecycleOwner() ?: return
    viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    subscription =
        owner.lifecycleScope.launch {
          // Collection is cancelled when the lifecycle drops below STARTED and restarts on return,
          // so updates arrive only in that state.
          owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity).collect { info ->
              // Prefer a separating or fully occluding fold, else the first fold reported.
              feature = info.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull { it.isSeparating || it.occlusionType == FoldingFeature.OcclusionType.FULL } ?: info.displayFeatures.filterIsInstance<FoldingFeature>().firstOrNull()
              emitLayout()
            }
          }
        }
  }

  override fun onDetachedFromWindow() {
    viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
    subscription?.cancel()
    subscription = null
    // Resetting lastEvent ensures the next attach emits even if the fold has not changed.
    feature = null
    lastEvent = null
    super.onDetachedFromWindow()
  }
}
