/*
 * Robolectric tests for the AnonWindowLayout view: the view is mounted as JavaScript would mount
 * it, WindowLayoutInfo is published through the window testing rule, and the onFoldChange events
 * it sends are checked. The view sends nothing until layout has run and sends null when there is
 * no fold. When several features are present it reports the separating fold, in dp relative to its
 * own position in the window. The same layout is not sent twice while the view stays attached, but
 * after it is detached and re-attached the same fold is sent again.
 */
package com.calrarel.anon.windowlayout

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.window.layout.FoldingFeature.Orientation
import androidx.window.layout.FoldingFeature.State
import androidx.window.testing.layout.FoldingFeature
import androidx.window.testing.layout.TestWindowLayoutInfo
import androidx.window.testing.layout.WindowLayoutInfoPublisherRule
import com.calrarel.anon.AppHarness
import com.calrarel.anon.AppHarness.idle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WindowLayoutViewTest {
  /**
   * Replaces the window layout tracker so each test decides which folding features the window
   * reports.
   */
  @get:Rule val publisher = WindowLayoutInfoPublisherRule()
  private val events = mutableListOf<Map<String, Any?>>()

  /** JS mounting <AnonWindowLayout onFoldChange={...}/> in the running app. */
  private fun mount(activity: Activity): View =
    AppHarness.expo.createView("AnonWindowLayout", mapOf("onFoldChange" to { event: Map<String, Any?> -> events += event })).also {
      // Added to the activity's content with MATCH_PARENT in both directions, so layout gives the
      // view a real position in the window.
      activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(it, ViewGroup.LayoutParams(-1, -1))
    }

  /**
   * Fold bounds are window pixels, so the view's window origin is subtracted and the result
   * divided by density. For example, at density 2.0 a fold whose left edge is 540 px into the
   * window, with the view at window x 0, gives x 270.0. The other fields are fixed and match only
   * the half-opened vertical folds these tests publish.
   */
  private fun expected(view: View, fold: androidx.window.layout.FoldingFeature): Map<String, Any?> {
    val origin = IntArray(2).also(view::getLocationInWindow)
    val density = view.resources.displayMetrics.density
    val bounds = fold.bounds
    return mapOf(
      "fold" to mapOf(
        "bounds" to mapOf(
          "x" to (bounds.left - origin[0]) / density, "y" to (bounds.top - origin[1]) / density,
          "width" to bounds.width() / density, "height" to bounds.height() / density,
        ),
        "orientation" to "vertical", "state" to "half-opened", "isSeparating" to true, "occlusion" to "none",
      ),
    )
  }

  @Test
  fun foldChangesAreReportedInDpRelativeToTheView() {
    val activity = AppHarness.launch().get()
    val view = mount(activity)
    publisher.overrideWindowLayoutInfo(TestWindowLayoutInfo(emptyList()))
    idle()
    // A second layout with nothing changed adds no event, so the list still holds the single null.
    view.requestLayout()
    idle()
    assertEquals(listOf(mapOf("fold" to null)), events)

    val fold = FoldingFeature(activity, state = State.HALF_OPENED, orientation = Orientation.VERTICAL)
    publisher.overrideWindowLayoutInfo(TestWindowLayoutInfo(listOf(fold)))
    // The same fold is published twice, yet only one event follows.
    publisher.overrideWindowLayoutInfo(TestWindowLayoutInfo(listOf(fold)))
    idle()
    assertEquals(listOf(mapOf("fold" to null), expected(view, fold)), events)

    val parent = view.parent as ViewGroup
    parent.removeView(view)
    // Detaching and re-attaching the view makes the same fold count as new, so publishing it again
    // adds a third event equal to the second.
    parent.addView(view)
    publisher.overrideWindowLayoutInfo(TestWindowLayoutInfo(listOf(fold)))
    idle()
    assertEquals(expected(view, fold), events.last())
    assertEquals(3, events.size)
  }

  @Test
  fun aSeparatingFoldIsPreferredAndNothingIsSentBeforeLayout() {
    val activity = AppHarness.launch().get()
    val flat = FoldingFeature(activity, state = State.FLAT, orientation = Orientation.HORIZONTAL)
    val separating = FoldingFeature(activity, state = State.HALF_OPENED, orientation = Orientation.VERTICAL)
    val view = mount(activity)
    publisher.overrideWindowLayoutInfo(TestWindowLayoutInfo(listOf(flat, separating)))
    // Nothing is sent before idle() lets layout run.
    assertEquals(emptyList<Any>(), events)
    idle()
    // Only the half-opened separating fold is reported; the flat one is passed over.
    assertEquals(listOf(expected(view, separating)), events)
  }
}
