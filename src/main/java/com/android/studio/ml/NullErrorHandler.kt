package com.android.studio.ml

import androidx.compose.runtime.internal.StabilityInferred

/** [ErrorHandler] that never converts an exception into a model error. */
@StabilityInferred(parameters = 1)
object NullErrorHandler : ErrorHandler {
  /**
   * Always returns null; a return type of Nothing? admits no other value.
   */
  override fun convertExceptionToModelError(
    t: Throwable,
    errorSource: ErrorHandler.ErrorSource,
  ): Nothing? = null
}
