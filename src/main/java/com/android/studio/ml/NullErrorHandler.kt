package com.android.studio.ml

/** [ErrorHandler] that never converts an exception into a model error. */
object NullErrorHandler : ErrorHandler {
  /**
   * Always returns null; a return type of Nothing? admits no other value.
   */
  override fun convertExceptionToModelError(
    t: Throwable,
    errorSource: ErrorHandler.ErrorSource,
  ): Nothing? = null
}
