/*
 * Maps failures from back-end calls onto the ModelError values the assistant reports. A null
 * result means nothing is shown to the user. Service JSON errors are split by their status, other
 * I/O failures become a network error, and anything else becomes a generic error.
 */
package com.google.tools.intellij.aiplugin

import com.android.studio.ml.ErrorHandler
import com.android.studio.ml.ModelError
import com.android.tools.idea.studiobot.Status
import com.google.api.client.googleapis.json.GoogleJsonResponseException
import com.google.tools.intellij.aiplugin.util.status
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/** Turns the back end's failures into the errors shown to the user; cancellation shows nothing. */
class AiPluginErrorHandler : ErrorHandler {
  /**
   * Branch order matters here. GoogleJsonResponseException is an IOException, so its branch must
   * come before the IOException one, or every service error would be reported as UNAVAILABLE.
   */
  override fun convertExceptionToModelError(t: Throwable, errorSource: ErrorHandler.ErrorSource): ModelError? =
    when (t) {
      is CancellationException, is EmptySuggestionException, is NoSuggestionsException -> null
      is GoogleJsonResponseException ->
        when (t.status()) {
          Status.UNAUTHENTICATED -> ModelError.Unauthenticated
          Status.RESOURCE_EXHAUSTED -> ModelError.ServerSideRateLimit
          else -> ModelError.Network(t.statusCode.toString(), t.details?.message ?: t.statusMessage)
        }
      is IOException -> ModelError.Network("UNAVAILABLE", t.message)
      else -> ModelError.Generic(t.message ?: t.javaClass.simpleName)
    }
}
