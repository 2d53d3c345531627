/*
 * Registers a native module named AnonWindowLayout that exposes WindowLayoutView as a view
 * emitting onFoldChange events.
 */
package com.calrarel.anon.windowlayout

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AnonWindowLayoutModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("AnonWindowLayout")

        View(WindowLayoutView::class) {
            Events("onFoldChange")
        }
    }
}
