package com.android.studio.ml

/** Turns failures of model requests into errors to show to the user. */
interface ErrorHandler {
  /** The kind of request that failed. */
  enum class ErrorSource {
    CompleteCode,
    GenerateCode,
    TransformCode,
    Unknown,
  }

  /** The user-facing error for [t], or null if this handler does not know it. */
  fun convertExceptionToModelError(t: Throwable, errorSource: ErrorSource = ErrorSource.Unknown): ModelError?
}
