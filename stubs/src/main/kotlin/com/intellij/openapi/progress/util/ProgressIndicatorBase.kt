// Stand-in for the IntelliJ Platform's ProgressIndicatorBase (host, not served): a plain indicator on the jar's base.
package com.intellij.openapi.progress.util

/** A progress indicator that keeps its text, fraction and cancelled state. */
open class ProgressIndicatorBase @JvmOverloads constructor(reusable: Boolean = false) : AbstractProgressIndicatorExBase(reusable)
