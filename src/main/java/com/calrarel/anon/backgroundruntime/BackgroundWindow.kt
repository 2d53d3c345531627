package com.calrarel.anon.backgroundruntime

/**
 * One piece of background work the foreground service keeps alive. [fraction] (0..1) and [label]
 * come from updateProgress; until then the card shows [subtitle] and an indeterminate bar.
 */
data class BackgroundWindow(
  val id: String,
  val title: String,
  val subtitle: String?,
  val kind: String?,
  val label: String?,
  val fraction: Double?,
)
