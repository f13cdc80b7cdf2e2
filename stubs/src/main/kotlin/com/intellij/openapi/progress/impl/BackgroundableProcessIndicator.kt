// Stand-in for the IntelliJ Platform's BackgroundableProcessIndicator (host, not served): only the members this plug-in calls.
package com.intellij.openapi.progress.impl

import com.intellij.openapi.progress.util.ProgressIndicatorBase
import com.intellij.openapi.project.Project

/** The indicator of a background task of [project]; its title is the indicator's text. */
open class BackgroundableProcessIndicator(
  val project: Project?,
  val title: String,
  val cancelButtonText: String?,
  val backgroundStopTooltip: String?,
  val isCancellable: Boolean,
) : ProgressIndicatorBase() {
  init {
    text = title
  }
}
