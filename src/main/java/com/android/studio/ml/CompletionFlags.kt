package com.android.studio.ml

/** Optional features of a [CompletionModel]; each is off unless the model turns it on. */
interface CompletionFlags {
  /** Whether requests should carry related files (open, recent, nearby) as extra context. */
  val isFileContextEnabled: Boolean
    get() = false
}
